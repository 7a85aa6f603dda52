package com.syvelix.mod.item;

import com.syvelix.mod.integration.CuriosIntegration;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraftforge.common.capabilities.ICapabilityProvider;

import org.jetbrains.annotations.Nullable;

/**
 * Money item that can be worn in a helmet or a Curios slot — does NOT open any inventory.
 *
 * Equipment slot resolution:
 *   - Curios loaded     → try to equip to a curio slot on right-click, stay in hand otherwise
 *   - Curios NOT loaded → equip to the empty head slot
 *
 * Shift+Right-click  → show sell-box balance chat message
 */
public class MoneyItem extends Item {

    public MoneyItem(Properties props) {
        super(props);
    }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) {
        // Always HEAD, whether or not Curios is loaded.
        return EquipmentSlot.HEAD;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Shift is checked first, so sneaking never equips the item.
        if (player.m_6144_()) {
            // Shift+Right-click → show balance
            if (!level.f_46443_ && player instanceof ServerPlayer sp) {
                // Runs only on the server with a ServerPlayer. Any other player gets the same
                // result with no message or cooldown.
                int balance = SyveLixEconomy.getBalance(sp);
                player.m_5661_(Component.m_237110_("message.syvelix.balance", balance), false);
                // 200-tick item cooldown
                player.m_36335_().m_41524_(this, 200);
            }
            return InteractionResultHolder.m_19096_(stack);
        }

        // Normal right-click → equip
        if (CuriosIntegration.isLoaded()) {
            // Curios is installed — try to equip to a curio slot; never fall back to armor
            if (!level.f_46443_) {
                // The result follows tryEquipToCurios: m_19090_ when it succeeds, m_19098_ when it
                // does not.
                boolean equipped = CuriosIntegration.tryEquipToCurios(player, stack);
                return equipped
                    ? InteractionResultHolder.m_19090_(stack)
                    : InteractionResultHolder.m_19098_(stack);
            }
            // With f_46443_ set, this branch always returns m_19098_.
            return InteractionResultHolder.m_19098_(stack);
        } else {
            // No Curios — fall back to vanilla head armor slot
            ItemStack existing = player.m_6844_(EquipmentSlot.HEAD);
            // An occupied head slot is never replaced; the item stays in hand.
            if (existing.m_41619_()) {
                if (!level.f_46443_) {
                    // The stack placed on the head is m_41777_ of the held stack, taken before the
                    // held stack is set to 0.
                    player.m_8061_(EquipmentSlot.HEAD, stack.m_41777_());
                    stack.m_41764_(0);
                }
                // Both sides return m_19090_ here, but the head slot and stack change only when
                // f_46443_ is not set.
                return InteractionResultHolder.m_19090_(stack);
            } else {
                return InteractionResultHolder.m_19098_(stack);
            }
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.syvelix.money").m_130940_(ChatFormatting.GREEN));
        // The second line depends on whether Curios is loaded, matching the equip branch above.
        if (CuriosIntegration.isLoaded()) {
            tooltip.add(Component.m_237115_("tooltip.syvelix.money_curios").m_130940_(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.m_237115_("tooltip.syvelix.money_head").m_130940_(ChatFormatting.AQUA));
        }
    }

    /**
     * Attach the Curios capability provider to this item.
     * Falls back to the default provider if no Curios provider is available.
     */
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // A null provider from CuriosIntegration means the superclass provider is used.
        ICapabilityProvider provider = CuriosIntegration.createCurioProvider(stack);
        return provider != null ? provider : super.initCapabilities(stack, nbt);
    }
}
