/*
 * Keeps a gold-coin count inside the bag stack's custom-data tag under the key "coins" and moves
 * coins between that count, the player's balance and gold-coin item stacks. All reads go through
 * getCoins and all writes go through setCoins, which rebuilds the component each time, so every
 * interaction path shares one stored number bounded by MAX_CAPACITY. Using the bag in hand either
 * credits the whole count through SyveLixEconomy or pays out up to 64 coin items. In inventory
 * screens, a right-click with the bag on a slot, or with coins onto the bag, absorbs or releases
 * coins. The in-hand mutations run only on the server, while the slot-click overrides change
 * stacks on whichever side runs them and send their messages from the server only.
 */
package com.syvelix.mod.item;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Coin bag: stores gold-coin counts as a data component.
 *
 * - Right-click air          → take coins out (1–64 per click, added to inventory)
 * - Shift + right-click      → dump entire bag into balance + clear the bag
 * - Hover over gold coin slot + right-click → absorb coins from that slot, up to the bag's capacity
 */
public class CoinBagItem extends Item {

    /**
     * Upper bound enforced by addCoins and by both absorb paths; setCoins itself does not clamp,
     * so its callers keep the count within this value.
     */
    public static final int MAX_CAPACITY = 10_000_000;

    public CoinBagItem(Properties properties) {
        super(properties);
    }

    // ── Coin data helpers ─────────────────────────────────────────────────────

    public static int getCoins(ItemStack stack) {
        // A stack with no custom data reads as 0, and getInt also yields 0 when the "coins" key is
        // absent, which is how an emptied bag reads after setCoins removes the key.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 0;
        return data.getUnsafe().getInt("coins");
    }

    public static void setCoins(ItemStack stack, int amount) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // The component's tag is copied and a fresh CustomData is set instead of editing in place,
        // which keeps any other keys already in the tag.
        CompoundTag tag = data.copyTag();
        // Zero or a negative amount removes the key entirely instead of storing 0.
        if (amount <= 0) {
            tag.remove("coins");
        } else {
            tag.putInt("coins", amount);
        }
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static int getFreeSpace(ItemStack stack) {
        // Example: with 9,999,990 stored this returns 10.
        return MAX_CAPACITY - getCoins(stack);
    }

    /** Add up to {@code amount} coins, respecting capacity. Returns the amount actually added. */
    public static int addCoins(ItemStack stack, int amount) {
        int current = getCoins(stack);
        // Example: with 9,999,950 stored and an amount of 100, actual is 50, so the bag ends at
        // 10,000,000 and 50 is returned; a full bag gives 0 and nothing is written.
        int actual = Math.min(amount, MAX_CAPACITY - current);
        if (actual > 0) setCoins(stack, current + actual);
        return actual;
    }

    // ── Right-click in hand ───────────────────────────────────────────────────

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack bagStack = player.getItemInHand(hand);
        int coins = getCoins(bagStack);

        // On the client the click just reports success so the hand animates; every change below
        // happens on the server.
        if (level.isClientSide) return InteractionResultHolder.success(bagStack);

        if (player.isShiftKeyDown()) {
            // Shift+right-click → deposit all stored coins into balance and empty the bag
            if (coins > 0 && player instanceof ServerPlayer sp) {
                SyveLixEconomy.addBalance(sp, coins);
                ModPayloads.sendBalanceToPlayer(sp);
                setCoins(bagStack, 0);
                player.displayClientMessage(
                    Component.translatable("message.syvelix.bag_used", coins), true);
            }
            return InteractionResultHolder.success(bagStack);
        }

        // Normal right-click → take 1–64 coins out as gold coin items
        int toTake = Math.min(coins, 64);
        // Example: 150 stored pays out 64 and leaves 86, while 30 stored pays out 30 and leaves
        // the bag empty.
        if (toTake > 0) {
            setCoins(bagStack, coins - toTake);
            ItemStack coinStack = new ItemStack(ModItems.GOLD_COIN.get(), toTake);
            // Coins the inventory cannot hold are dropped at the player's feet instead of being
            // lost.
            if (!player.addItem(coinStack)) {
                player.drop(coinStack, false);
            }
            player.displayClientMessage(
                Component.translatable("message.syvelix.bag_take", toTake), true);
        }
        return InteractionResultHolder.success(bagStack);
    }

    // ── Hover-slot + right-click (inventory UI) ───────────────────────────────

    @Override
    public boolean overrideStackedOnOther(ItemStack bagStack, Slot slot, ClickAction action, Player player) {
        // Only right-clicks are handled; returning false lets the normal click behaviour run for
        // any other action.
        if (action != ClickAction.SECONDARY) return false;

        ItemStack slotStack = slot.getItem();

        // Absorb gold coins from slot into bag (up to capacity)
        if (!slotStack.isEmpty() && slotStack.is(ModItems.GOLD_COIN.get())) {
            int coins = getCoins(bagStack);
            int free = MAX_CAPACITY - coins;
            // Returning true even when nothing moves still consumes the click, so the bag is not
            // swapped into the slot.
            if (free <= 0) return true;
            // Example: 40 coins in the slot with 10 free space takes 10 and leaves 30 in the slot.
            int take = Math.min(slotStack.getCount(), free);
            if (take <= 0) return true;
            slotStack.shrink(take);
            setCoins(bagStack, coins + take);
            slot.setChanged();
            // The message is sent only from the server side, which shows it to the player once.
            if (!player.level().isClientSide) {
                player.displayClientMessage(
                    Component.translatable("message.syvelix.bag_absorbed", take), true);
            }
            return true;
        }

        // Right-click on empty slot → release 1–64 per click
        if (slotStack.isEmpty()) {
            int coins = getCoins(bagStack);
            if (coins <= 0) return true;
            int toRelease = Math.min(coins, 64);
            ItemStack released = new ItemStack(ModItems.GOLD_COIN.get(), toRelease);
            // This is checked before the count is lowered, so a slot that refuses coins leaves the
            // bag untouched and falls back to normal click handling.
            if (!slot.mayPlace(released)) return false;
            setCoins(bagStack, coins - toRelease);
            slot.set(released);
            slot.setChanged();
            if (!player.level().isClientSide) {
                player.displayClientMessage(
                    Component.translatable("message.syvelix.bag_take", toRelease), true);
            }
            return true;
        }

        return false;
    }

    /**
     * Cursor-carried gold coins right-clicked on the bag slot → absorb into bag (up to capacity).
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack bagStack, ItemStack other, Slot slot,
                                             ClickAction action, Player player, SlotAccess access) {
        // Here the bag sits in the slot and other is the stack on the cursor, which is shrunk in
        // place.
        if (!other.is(ModItems.GOLD_COIN.get())) return false;
        if (action != ClickAction.SECONDARY) return false;
        int coins = getCoins(bagStack);
        int free = MAX_CAPACITY - coins;
        if (free <= 0) return true;
        // Example: carrying 64 coins with 20 free takes 20 and leaves 44 on the cursor.
        int take = Math.min(other.getCount(), free);
        if (take <= 0) return true;
        other.shrink(take);
        setCoins(bagStack, coins + take);
        slot.setChanged();
        if (!player.level().isClientSide) {
            player.displayClientMessage(
                Component.translatable("message.syvelix.bag_absorbed", take), true);
        }
        return true;
    }

    // ── Tooltip ───────────────────────────────────────────────────────────────

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        int coins = getCoins(stack);
        // The current count and the capacity are passed as arguments to the translated line.
        tooltip.add(Component.translatable("tooltip.syvelix.coin_bag", coins, MAX_CAPACITY)
            .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.syvelix.coin_bag_right")
            .withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.syvelix.coin_bag_shift")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.syvelix.coin_bag_slot")
            .withStyle(ChatFormatting.GRAY));
    }
}
