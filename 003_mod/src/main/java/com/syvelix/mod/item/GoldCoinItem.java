package com.syvelix.mod.item;

import com.syvelix.mod.network.ModNetwork;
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
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack coins = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19090_(coins);

        if (player.m_6144_()) {
            // Consume all coins in hand → add their count to sell box balance
            int amount = coins.m_41613_();
            coins.m_41774_(amount);
            SyveLixEconomy.addBalance((ServerPlayer) player, amount);
            ModNetwork.sendBalanceToPlayer((ServerPlayer) player);
            player.m_5661_(
                Component.m_237110_("message.syvelix.coin_used", amount), true);
            return InteractionResultHolder.m_19090_(coins);
        }

        // Regular right-click → show leaderboard
        SyveLixEconomy.sendLeaderboard((ServerPlayer) player, 1);
        return InteractionResultHolder.m_19090_(coins);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.syvelix.gold_coin")
            .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.syvelix.gold_coin_shift")
            .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.syvelix.gold_coin_right")
            .m_130940_(ChatFormatting.GRAY));
    }
}
