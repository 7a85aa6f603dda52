/*
 * Makes an item that, on use, either shows the player's balance or equips itself. It goes to a
 * Curios slot through CuriosIntegration when that integration reports it is loaded, and otherwise
 * to an empty head slot. getEquipmentSlot and the head fallback in use both point at HEAD, and the
 * tooltip picks its second line with the same loaded check.
 */
package com.syvelix.mod.item;

import com.syvelix.mod.integration.CuriosIntegration;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Money item — when right-clicked, equips itself to the HEAD slot,
 * or to a Curios slot if Curios is loaded.
 */
public class MoneyItem extends Item {

    public MoneyItem(Properties properties) {
        super(properties);
    }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        // Reports HEAD as the slot this stack belongs in, matching the fallback equip path in use.
        return EquipmentSlot.HEAD;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Shift + right-click → show balance to player
        if (player.isShiftKeyDown()) {
            // The balance lookup, the message and the cooldown happen only on the server, but both
            // sides return consume.
            if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
                int balance = SyveLixEconomy.getBalance(serverPlayer);
                // The false flag puts the balance in chat rather than on the action bar.
                player.displayClientMessage(
                    Component.translatable("message.syvelix.balance", balance), false);
                // 10 second (200 tick) cooldown on the money item
                player.getCooldowns().addCooldown(this, 200);
            }
            return InteractionResultHolder.consume(stack);
        }

        // Normal right-click — equip to curios if loaded, else head slot
        if (CuriosIntegration.isLoaded()) {
            // Equipping is tried only on the server, so the client always gets pass here, as does
            // a failed attempt.
            if (!level.isClientSide && CuriosIntegration.tryEquipToCurios(player, stack)) {
                return InteractionResultHolder.success(stack);
            }
            return InteractionResultHolder.pass(stack);
        }

        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (helmet.isEmpty()) {
            if (!level.isClientSide) {
                // The whole stack is copied into the head slot and the hand stack is emptied, so a
                // stack of 3 moves all 3 items.
                player.setItemSlot(EquipmentSlot.HEAD, stack.copy());
                stack.setCount(0);
            }
            return InteractionResultHolder.success(stack);
        }

        // An occupied head slot is left alone and the click passes.
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.syvelix.money").withStyle(ChatFormatting.GREEN));
        if (CuriosIntegration.isLoaded()) {
            tooltip.add(Component.translatable("tooltip.syvelix.money_curios")
                .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.translatable("tooltip.syvelix.money_head")
                .withStyle(ChatFormatting.AQUA));
        }
    }
}
