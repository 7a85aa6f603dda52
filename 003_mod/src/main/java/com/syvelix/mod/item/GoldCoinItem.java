/*
 * Handles the gold coin's right-click and tooltip. On the server, shift + right-click uses up the
 * whole held stack, adds its count to the player's sell-box balance through SyveLixEconomy, and
 * then sends the new balance to that player. A plain right-click asks SyveLixEconomy to send the
 * leaderboard, starting at page 1. The tooltip adds three translated lines.
 */
package com.syvelix.mod.item;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class GoldCoinItem extends Item {

    public GoldCoinItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack coins = player.getItemInHand(hand);
        // The client only reports success and changes nothing. The casts to ServerPlayer below
        // depend on this check, because only the server side goes past it.
        if (level.isClientSide) return InteractionResultHolder.success(coins);

        if (player.isShiftKeyDown()) {
            // Consume all coins in hand → add their count to sell box balance
            int amount = coins.getCount();
            // The amount is read before the shrink because the count is 0 afterwards. For example,
            // a stack of 37 becomes empty and 37 is added to the balance.
            coins.shrink(amount);
            SyveLixEconomy.addBalance((ServerPlayer) player, amount);
            // This runs after addBalance so the client gets the updated total.
            ModPayloads.sendBalanceToPlayer((ServerPlayer) player);
            player.displayClientMessage(
                Component.translatable("message.syvelix.coin_used", amount), true);
            return InteractionResultHolder.success(coins);
        }

        // Regular right-click → show leaderboard
        SyveLixEconomy.sendLeaderboard((ServerPlayer) player, 1);
        return InteractionResultHolder.success(coins);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.syvelix.gold_coin")
            .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.syvelix.gold_coin_shift")
            .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.syvelix.gold_coin_right")
            .withStyle(ChatFormatting.GRAY));
    }
}
