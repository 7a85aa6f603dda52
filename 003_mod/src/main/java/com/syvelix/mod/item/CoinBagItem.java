package com.syvelix.mod.item;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.util.List;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Coin Bag — stores up to 10,000,000 gold coins.
 *
 * Interactions:
 *   Right-click              → takes up to 64 gold coins out of the bag
 *   Shift + Right-click      → moves all coins in the bag to the sell-box balance
 *   Hold bag + right-click a slot with gold coins → absorb coins into bag
 *   Hold bag + right-click an empty slot          → take up to 64 coins out into that slot
 *   Right-click the bag with gold coins on cursor → absorb coins into bag
 */
public class CoinBagItem extends Item {

    /**
     * Upper bound enforced by addCoins and both slot-click paths; getCoins does not clamp what is
     * read back.
     */
    public static final int MAX_CAPACITY = 10_000_000;

    public CoinBagItem(Properties props) {
        super(props);
    }

    /** Read the coin count stored in this bag. */
    public static int getCoins(ItemStack bag) {
        // A bag with no tag at all reads as 0 coins.
        CompoundTag tag = bag.m_41783_();
        return tag != null ? tag.m_128451_("coins") : 0;
    }

    /** Write coin count to NBT. */
    public static void setCoins(ItemStack bag, int amount) {
        // Zero and negative amounts take this path, so only positive counts are ever written under
        // "coins".
        if (amount <= 0) {
            bag.m_41749_("coins");
        } else {
            bag.m_41784_().m_128405_("coins", amount);
        }
    }

    /** Free space remaining in the bag. */
    public static int getFreeSpace(ItemStack bag) {
        // Not clamped: a stored count above MAX_CAPACITY yields a negative result.
        return MAX_CAPACITY - getCoins(bag);
    }

    /**
     * Absorb up to {@code amount} coins into the bag.
     * @return how many were actually absorbed
     */
    public static int addCoins(ItemStack bag, int amount) {
        // Absorbed never exceeds the free space, so current + absorbed stays at or below
        // MAX_CAPACITY and cannot overflow. Example: 9,999,990 stored, 64 offered, so 10 are
        // absorbed. A negative amount writes nothing but is returned as is.
        int current = getCoins(bag);
        int space = MAX_CAPACITY - current;
        int absorbed = Math.min(amount, space);
        if (absorbed > 0) {
            setCoins(bag, current + absorbed);
        }
        return absorbed;
    }

    // ── Right-click in hand ───────────────────────────────────────────────
    // Shift + right-click → move all coins in the bag to the sell-box balance.
    // Right-click (no shift)  → take up to 64 coins out of the bag.

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bag = player.m_21120_(hand);
        int coins = getCoins(bag);

        // When level.f_46443_ is set, the bag is returned untouched and nothing below runs.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(bag);

        if (player.m_6144_()) {
            // Shift + right-click → deposit all bag coins into the balance
            if (coins > 0 && player instanceof ServerPlayer sp) {
                SyveLixEconomy.addBalance(sp, coins);
                ModNetwork.sendBalanceToPlayer(sp);
                setCoins(bag, 0);
                player.m_5661_(
                    Component.m_237110_("message.syvelix.bag_used", coins), true);
            }
        } else {
            // Right-click → take up to 64 gold coins out of the bag
            int take = Math.min(coins, 64);
            // Example: 100 in the bag gives 64 out and 36 left; 10 in the bag gives 10 out and
            // empties it.
            if (take > 0) {
                setCoins(bag, coins - take);
                ItemStack coin = new ItemStack(ModItems.GOLD_COIN.get(), take);
                // The bag is already reduced, so the coin stack goes through m_36176_ whenever
                // m_36356_ returns false.
                if (!player.m_36356_(coin)) {
                    player.m_36176_(coin, false);
                }
                player.m_5661_(
                    Component.m_237110_("message.syvelix.bag_take", take), true);
            }
        }

        return InteractionResultHolder.m_19090_(bag);
    }

    // ── Bag slot click interactions (inventory open) ──────────────────────

    /**
     * Right-click on the bag itself with gold coins on the cursor → absorb them into the bag.
     */
    @Override
    public boolean m_142305_(ItemStack bag, ItemStack cursor,
            Slot slot, ClickAction action, Player player, SlotAccess access) {
        // Returning false for anything but a secondary click with gold coins leaves the click to
        // other handling.
        if (!cursor.m_150930_(ModItems.GOLD_COIN.get())) return false;
        if (action != ClickAction.SECONDARY) return false;

        int coins = getCoins(bag);
        int space = MAX_CAPACITY - coins;
        // A full bag still returns true, so the click is consumed without moving anything.
        if (space <= 0) return true;
        // Example: 9,999,990 stored and 64 on the cursor gives 10 absorbed, leaving 54 on the
        // cursor.
        int absorb = Math.min(cursor.m_41613_(), space);
        if (absorb <= 0) return true;
        cursor.m_41774_(absorb);
        setCoins(bag, coins + absorb);
        slot.m_6654_();
        // The message is sent only when f_46443_ is not set; the stacks change either way.
        if (!player.m_9236_().f_46443_)
            player.m_5661_(
                Component.m_237110_("message.syvelix.bag_absorbed", absorb), true);
        return true;
    }

    /**
     * Right-click on a slot while carrying the bag.
     * If the target slot contains gold coins → absorb them into the bag.
     * If the target slot is empty            → take up to 64 coins out into that slot.
     */
    @Override
    public boolean m_142207_(ItemStack bag, Slot slot, ClickAction action, Player player) {
        // Only secondary clicks are handled; any other action returns false.
        if (action != ClickAction.SECONDARY) return false;

        ItemStack slotStack = slot.m_7993_();
        // A slot holding something other than gold coins falls through both branches and returns
        // false.
        if (!slotStack.m_41619_() && slotStack.m_150930_(ModItems.GOLD_COIN.get())) {
            // Right-clicking on a slot that holds gold coins → absorb them
            int coins = getCoins(bag);
            int space = MAX_CAPACITY - coins;
            // Full bag: the click is consumed and the slot is left as it was.
            if (space <= 0) return true;
            int absorb = Math.min(slotStack.m_41613_(), space);
            if (absorb <= 0) return true;
            slotStack.m_41774_(absorb);
            setCoins(bag, coins + absorb);
            slot.m_6654_();
            if (!player.m_9236_().f_46443_)
                player.m_5661_(
                    Component.m_237110_("message.syvelix.bag_absorbed", absorb), true);
            return true;
        } else if (slotStack.m_41619_()) {
            // Right-clicking empty slot → take coins out of bag into that slot
            int coins = getCoins(bag);
            // An empty bag still consumes the click, leaving the slot empty.
            if (coins <= 0) return true;
            // Same 64-coin cap as the in-hand take: 100 stored puts 64 in the slot and leaves 36.
            int give = Math.min(coins, 64);
            setCoins(bag, coins - give);
            slot.m_5852_(new ItemStack(ModItems.GOLD_COIN.get(), give));
            slot.m_6654_();
            if (!player.m_9236_().f_46443_)
                player.m_5661_(
                    Component.m_237110_("message.syvelix.bag_take", give), true);
            return true;
        }
        return false;
    }

    // ── Tooltip ──────────────────────────────────────────────────────────

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        int coins = getCoins(stack);
        // Shows the current count against MAX_CAPACITY.
        tooltip.add(Component.m_237110_("tooltip.syvelix.coin_bag", coins, MAX_CAPACITY)
            .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.syvelix.coin_bag_right")
            .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.syvelix.coin_bag_shift")
            .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.syvelix.coin_bag_slot")
            .m_130940_(ChatFormatting.GRAY));
    }
}
