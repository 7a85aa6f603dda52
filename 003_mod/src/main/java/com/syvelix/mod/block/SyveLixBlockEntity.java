/*
 * Implements a 54-slot sell box that turns priced stacks into coins for its owner and records each
 * sale. Items enter through the Container methods or through an IItemHandler that reads and writes
 * the same items list, and the insertion paths hold each count to the item's own limit and at most
 * 99. sellItems prices each stack through SyveLixConfig and fills a coin bag in slot 53 first. It
 * then credits the online owner's economy balance or the stored pending balance, appends a page to
 * the book in slot 52, and queues a title-and-chat receipt that flushPendingReceipts delivers
 * later. Two static maps shared by all instances track each owner's box position and the loaded
 * boxes per dimension, and the load, level and removal hooks keep them current.
 */
package com.syvelix.mod.block;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.item.CoinBagItem;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.registry.ModBlockEntities;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Serves both as the vanilla Container and, through getItemHandler, as a Forge item handler; both
 * views share the single items list, so a change made through either one is seen by the other.
 */
public class SyveLixBlockEntity extends BlockEntity implements Container {

    /** Canonical position of each sell box, keyed by owner. */
    public static final Map<UUID, BlockPos> SYVELIX_POSITIONS = new HashMap<>();

    /**
     * Loaded sell box registry — tracks loaded sell box positions per level
     * using the setLevel() and setRemoved() callbacks.
     */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> LOADED_BOXES =
            new HashMap<>();

    // ── Constants ──────────────────────────────────────────────────────
    private static final int CONTAINER_SIZE = 54;
    /**
     * Reserved for a coin bag: sellItems skips this slot when pricing and uses it as the first
     * payout target, and placing a coin bag here through the Container setter collects the pending
     * balance.
     */
    private static final int BAG_SLOT = 53;
    /**
     * Holds the receipt book that appendReceiptToBook rewrites after each sale; sanitizeStacks
     * only spreads overflow into slots below this index.
     */
    private static final int RECEIPT_BOOK_SLOT = 52;
    /**
     * Once the book already holds 100 pages, later sales still pay out but add no page.
     */
    private static final int MAX_BOOK_PAGES = 100;
    /** Block-level storage lock. Stored stacks never exceed this. */
    private static final int MAX_SAVEABLE_STACK = 99;

    /**
     * Every slot starts as the empty stack, and load replaces the whole list.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
    /**
     * Null until setOwner or a saved Owner tag supplies one; while it is null, sellItems does
     * nothing and any player may use the container.
     */
    private UUID owner = null;
    private String ownerName = "";

    /**
     * Built by initHandler in the constructor and built again after every load.
     */
    private ItemStackHandler itemHandler;

    public SyveLixBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SELL_BOX.get(), pos, blockState);
        initHandler();
    }

    // ── Registry Lifecycle ──────────────────────────────────────────────
    // These handle loading, unloading, and removal of sell box blocks.

    @Override
    public void onLoad() {
        // SYVELIX_POSITIONS is static and holds one position per owner, so each load re-registers
        // this box; the last box to load or be assigned wins.
        super.onLoad();
        if (this.owner != null) {
            SYVELIX_POSITIONS.put(this.owner, this.f_58858_);
        }
    }

    @Override
    public void m_142339_(Level level) {
        super.m_142339_(level);
        // Only levels whose f_46443_ flag is false are tracked, which matches the ServerLevel that
        // forEachLoadedSyveLix looks positions up with.
        if (level != null && !level.f_46443_) {
            LOADED_BOXES.computeIfAbsent(level.m_46472_(), k -> new HashSet<>()).add(this.f_58858_);
        }
    }

    /**
     * Drops this box from both static indexes before the superclass removal runs; a dimension's
     * set is deleted once it is empty, so LOADED_BOXES keeps no empty entries.
     */
    @Override
    public void m_7651_() {
        // Remove from cross-player index
        if (this.owner != null && SYVELIX_POSITIONS.get(this.owner) == this.f_58858_) {
            SYVELIX_POSITIONS.remove(this.owner);
        }
        // Remove from loaded registry
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            Set<BlockPos> set = LOADED_BOXES.get(this.f_58857_.m_46472_());
            if (set != null) {
                set.remove(this.f_58858_);
                if (set.isEmpty()) {
                    LOADED_BOXES.remove(this.f_58857_.m_46472_());
                }
            }
        }
        super.m_7651_();
    }

    /**
     * Iterates over all currently loaded sell boxes in a level,
     * dropping positions that no longer hold a sell box.
     */
    public static void forEachLoadedSyveLix(ServerLevel level,
                                            Consumer<SyveLixBlockEntity> action) {
        // An unknown dimension or an empty set ends the walk at once without calling the action.
        Set<BlockPos> set = LOADED_BOXES.get(level.m_46472_());
        if (set == null || set.isEmpty()) {
            return;
        }

        // Iterates over a copy so stale positions can be removed from the live set inside the loop
        // without breaking iteration.
        List<BlockPos> posList = new ArrayList<>(set);
        for (BlockPos pos : posList) {
            // Positions for which level.m_46749_ is false are skipped but kept, so such a box
            // stays registered for later walks.
            if (!level.m_46749_(pos)) {
                continue;
            }
            // A position whose block entity is no longer a sell box is dropped from the live set
            // instead of reaching the action.
            if (level.m_7702_(pos) instanceof SyveLixBlockEntity blockEntity) {
                action.accept(blockEntity);
            } else {
                // Stale reference detected (block removed but BE lingered) -> cleanup
                set.remove(pos);
            }
        }
        // Removes the dimension key once cleanup has emptied it.
        if (set.isEmpty()) {
            LOADED_BOXES.remove(level.m_46472_());
        }
    }

    /** Clears all loaded registry entries across all dimensions. */
    public static void clearLoadedRegistry() {
        // Empties the registry for every dimension at once; a box re-enters it only when it is
        // attached to a level again.
        LOADED_BOXES.clear();
    }

    private void initHandler() {
        // Each override reads and writes the outer items list instead of the handler's own stacks,
        // and every change goes through onContentsChanged, so the block entity is marked changed
        // through m_6596_.
        itemHandler = new ItemStackHandler(CONTAINER_SIZE) {
            @Override protected void onContentsChanged(int slot) {
                SyveLixBlockEntity.this.m_6596_();
            }
            // Any item is accepted in any slot, the bag and book slots included; the count limits
            // come from stackLimit.
            @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

            // ── insert/extract: operate on unified items ──
            @Override public ItemStack getStackInSlot(int slot) {
                // Out-of-range slots read as the empty stack instead of throwing.
                if (slot >= 0 && slot < items.size()) return items.get(slot);
                return ItemStack.f_41583_;
            }

            @Override public void setStackInSlot(int slot, ItemStack stack) {
                if (slot >= 0 && slot < items.size()) {
                    // Clamped in the same way as the Container setter, so this path cannot store
                    // more than stackLimit allows.
                    items.set(slot, clampStack(stack));
                    onContentsChanged(slot);
                }
            }

            @Override public int getSlots() { return CONTAINER_SIZE; }

            /**
             * insertItem: stores as much as the slot limit allows
             * and returns the overflow to the caller.
             */
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Returns the input unchanged for a bad slot or empty input. Example for an item
                // whose own limit is 64: an empty slot given 80 stores 64 and returns 16, and a
                // slot holding 60 of the same item given 10 grows to 64 and returns 6. A slot
                // holding a different item takes nothing. A simulated call computes the same
                // remainder without touching the slot.
                if (slot < 0 || slot >= items.size() || stack.m_41619_()) return stack;
                int handlerLimit = stackLimit(stack);
                ItemStack existing = items.get(slot);
                if (existing.m_41619_()) {
                    int canInsert = Math.min(stack.m_41613_(), handlerLimit);
                    if (canInsert <= 0) return stack;
                    if (!simulate) {
                        items.set(slot, stack.m_255036_(canInsert));
                        onContentsChanged(slot);
                    }
                    if (canInsert >= stack.m_41613_()) return ItemStack.f_41583_;
                    return stack.m_255036_(stack.m_41613_() - canInsert);
                }
                // Merges only when ItemStack.m_150942_ accepts the pair; the remainder is built
                // from a copy, so the caller's stack is not shrunk.
                if (ItemStack.m_150942_(existing, stack)) {
                    int limit = handlerLimit;
                    int canInsert = Math.min(stack.m_41613_(), limit - existing.m_41613_());
                    if (canInsert > 0) {
                        if (!simulate) {
                            existing.m_41769_(canInsert);
                            onContentsChanged(slot);
                        }
                        ItemStack remaining = stack.m_41777_();
                        remaining.m_41774_(canInsert);
                        return remaining.m_41619_() ? ItemStack.f_41583_ : remaining;
                    }
                }
                return stack;
            }

            /**
             * extractItem: does NOT trigger sellItems.
             */
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // A request larger than the stack is trimmed to what is present, and a drained
                // slot is reset to the empty stack so no zero-count stack stays stored.
                if (slot < 0 || slot >= items.size()) return ItemStack.f_41583_;
                ItemStack existing = items.get(slot);
                if (existing.m_41619_()) return ItemStack.f_41583_;
                int toExtract = Math.min(amount, existing.m_41613_());
                ItemStack extracted = existing.m_41777_();
                extracted.m_41764_(toExtract);
                if (!simulate) {
                    existing.m_41774_(toExtract);
                    if (existing.m_41619_()) items.set(slot, ItemStack.f_41583_);
                    onContentsChanged(slot);
                }
                return extracted;
            }

            // Reports the flat 99 cap for every slot, while insertItem also applies each item's
            // own maximum through stackLimit.
            @Override public int getSlotLimit(int slot) { return MAX_SAVEABLE_STACK; }
        };
    }

    /**
     * Effective per-item cap: the smaller of 99 and the item's own maximum, never below 1. An item
     * with a maximum of 16 gets 16, and one with 64 gets 64.
     */
    private static int stackLimit(ItemStack stack) {
        return Math.max(1, Math.min(MAX_SAVEABLE_STACK, stack.m_41741_()));
    }

    /**
     * Empty stacks and stacks within the limit come back as the same instance; a larger one is
     * replaced by stack.m_255036_(limit), and the extra count is discarded.
     */
    private static ItemStack clampStack(ItemStack stack) {
        if (stack.m_41619_()) return stack;
        int limit = stackLimit(stack);
        return stack.m_41613_() > limit ? stack.m_255036_(limit) : stack;
    }

    /**
     * Repairs counts above 99 that came from saved data; it runs on both load and save. Example: a
     * slot holding 250 keeps 99, and the other 151 go in ascending order into slots 0 to 51,
     * skipping the source. Empty slots take up to 99 each, and matching stacks are topped up to
     * 99.
     */
    private void sanitizeStacks() {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.m_41619_() && stack.m_41613_() > MAX_SAVEABLE_STACK) {
                int originalCount = stack.m_41613_();
                int excess = originalCount - MAX_SAVEABLE_STACK;
                items.set(i, stack.m_255036_(MAX_SAVEABLE_STACK));

                // Move any previously over-limited count into legal compatible slots.
                for (int j = 0; j < RECEIPT_BOOK_SLOT && excess > 0; j++) {
                    if (j == i) continue;
                    ItemStack other = items.get(j);
                    if (other.m_41619_()) {
                        int move = Math.min(excess, MAX_SAVEABLE_STACK);
                        items.set(j, stack.m_255036_(move));
                        excess -= move;
                    } else if (ItemStack.m_150942_(other, stack)
                            && other.m_41613_() < MAX_SAVEABLE_STACK) {
                        int move = Math.min(excess, MAX_SAVEABLE_STACK - other.m_41613_());
                        other.m_41769_(move);
                        excess -= move;
                    }
                }

                // Reached only when slots 0 to 51 lack empty or matching room for the whole
                // excess; the rest is logged and not stored.
                if (excess > 0) {
                    SyveLixMod.LOGGER.error(
                            "Sell box at {} had an unsaveable stack of {} x{}; {} item(s) could not be stored and were dropped",
                            f_58858_,
                            stack.m_41720_(),
                            originalCount,
                            excess);
                }
            }
        }
    }

    @Nullable public IItemHandler getItemHandler() { return itemHandler; }

    // ── Owner ──
    public UUID getOwner() { return owner; }

    /**
     * Also records this position as the owner's box in SYVELIX_POSITIONS; a null owner is stored
     * in the field but not registered.
     */
    public void setOwner(UUID owner) {
        this.owner = owner;
        if (owner != null) {
            SYVELIX_POSITIONS.put(owner, this.f_58858_);
        }
    }

    public String getOwnerName() { return ownerName; }
    public void setOwnerName(String name) { this.ownerName = name; }

    public Component getDisplayName() {
        // The balance appears in the name only when it is above zero; with no owner the plain name
        // is used.
        int pending = owner != null ? SyveLixConfig.getPendingBalance(owner) : 0;
        if (pending > 0) {
            return Component.m_237110_("block.syvelix.sell_box_with_balance", String.valueOf(pending));
        }
        return Component.m_237115_("block.syvelix.sell_box");
    }

    // ════════════════════════════════════════════════════════════════════
    //  Sell logic — coin bag first, then balance or pending balance (int coins)
    // ════════════════════════════════════════════════════════════════════

    public record SoldEntry(Component itemName, int count, int totalValue, ResourceLocation itemId) {}
    /**
     * Caps how many distinct item groups get a receipt line; the totals still count every sold
     * item.
     */
    private static final int MAX_RECEIPT_LINES = 8;
    private static final String RECEIPT_ICON = "📦 ";

    /**
     * Accumulates one item id's sold count and value in long fields, so totals across many stacks
     * cannot overflow before they are clamped to int for SoldEntry.
     */
    private static final class SoldGroup {
        final Component itemName;
        final ResourceLocation itemId;
        long count = 0;
        long value = 0;

        SoldGroup(Component itemName, ResourceLocation itemId) {
            this.itemName = itemName;
            this.itemId = itemId;
        }
    }

    /**
     * Runs only on a level whose f_46443_ flag is false and only for a box that has an owner.
     */
    public void sellItems() {
        if (f_58857_ == null || f_58857_.f_46443_) return;
        if (owner == null) return;

        Map<ResourceLocation, SoldGroup> soldGroups = new LinkedHashMap<>();
        long totalValue = 0;
        int totalCount = 0;
        List<Integer> soldSlots = new ArrayList<>();

        // Prices every slot except the coin bag slot; a stack with no positive price stays in the
        // box untouched.
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            if (i == BAG_SLOT) continue;
            ItemStack stack = items.get(i);
            if (stack.m_41619_()) continue;
            int price = SyveLixConfig.getPrice(stack);
            if (price <= 0) continue;

            // Multiplied as a long so a large stack cannot overflow: a price of 12 for 64 items
            // gives 768.
            long itemTotal = (long) price * stack.m_41613_();
            totalValue += itemTotal;
            totalCount += stack.m_41613_();

            // Groups by registry id, so the same item spread over several slots forms one receipt
            // line named after the first stack seen; LinkedHashMap keeps the order in which slots
            // were scanned.
            ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            SoldGroup group = soldGroups.get(itemId);
            if (group == null) {
                group = new SoldGroup(stack.m_41786_(), itemId);
                soldGroups.put(itemId, group);
            }
            group.count += stack.m_41613_();
            group.value += itemTotal;
            soldSlots.add(i);
        }
        // Nothing sellable means no payout, no receipt and no change to the box.
        if (totalValue <= 0 || totalCount <= 0) return;
        // The whole sale is refused instead of split when the sum cannot fit the int coin amounts
        // used below.
        if (totalValue > Integer.MAX_VALUE) {
            SyveLixMod.LOGGER.error("Sell box payout {} exceeds int limit, sale cancelled (items kept) @ {}", totalValue, this.f_58858_);
            return;
        }

        // Only the first eight groups become receipt lines.
        List<SoldEntry> receiptEntries = new ArrayList<>();
        for (SoldGroup group : soldGroups.values()) {
            if (receiptEntries.size() >= MAX_RECEIPT_LINES) break;
            receiptEntries.add(new SoldEntry(group.itemName,
                    (int) Math.min(group.count, Integer.MAX_VALUE),
                    (int) Math.min(group.value, Integer.MAX_VALUE),
                    group.itemId));
        }

        int totalValueInt = (int) totalValue;
        int toBag = 0;
        ItemStack bagStack = items.get(BAG_SLOT);
        boolean hasBag = !bagStack.m_41619_() && bagStack.m_150930_(ModItems.COIN_BAG.get());
        // The bag takes as much as fits under its 10000000 coin cap, and the rest becomes
        // toPending. Example: a bag holding 9999900 coins and a sale worth 250 give toBag 100 and
        // toPending 150; with no coin bag in slot 53, all 250 go to toPending.
        if (hasBag) {
            int bagCoins = CoinBagItem.getCoins(bagStack);
            int free = 10000000 - bagCoins;
            toBag = Math.min(totalValueInt, free);
        }
        int toPending = totalValueInt - toBag;

        Player ownerPlayer = f_58857_.m_46003_(owner);
        // The owner counts as online only when f_58857_.m_46003_(owner) returns a ServerPlayer.
        boolean ownerOnline = ownerPlayer instanceof ServerPlayer;

        // For an offline owner, the pending balance is saved before any item is removed, so a
        // failed save returns with every stack still in the box.
        if (!ownerOnline && toPending > 0) {
            if (!SyveLixConfig.addPendingBalance(owner, toPending)) {
                SyveLixMod.LOGGER.error("Pending balance save failed, sale cancelled (items kept) owner={} @ {}",
                        owner, f_58858_);
                return;
            }
        }

        // Remove the sold stacks
        for (int slot : soldSlots) {
            // Clears only the slots that were priced in the scan above.
            items.set(slot, ItemStack.f_41583_);
        }

        // Reads the bag's coins again at payout time and adds toBag on top of them.
        if (hasBag && toBag > 0) {
            int bagCoins = CoinBagItem.getCoins(bagStack);
            CoinBagItem.setCoins(bagStack, bagCoins + toBag);
        }

        ServerPlayer sp = ownerPlayer instanceof ServerPlayer sp2 ? sp2 : null;
        if (sp != null) {
            // For an online owner, the remainder goes straight to the economy balance, and the
            // client is then sent the new balance.
            if (toPending > 0) {
                SyveLixEconomy.addBalance(sp, toPending);
                ModNetwork.sendBalanceToPlayer(sp);
            }
            f_58857_.m_5594_(null, this.f_58858_, SoundEvents.f_11871_, SoundSource.PLAYERS, 0.5F, 1.2F);
            // Queues the receipt instead of sending it; flushPendingReceipts delivers it.
            sendOnlineReceipt(sp, receiptEntries, totalCount, totalValueInt, toBag, this.f_58858_);
        }

        // A book page is attempted for every completed sale, and the offline flag chooses the
        // payout wording.
        appendReceiptToBook(receiptEntries, totalValueInt, toBag, !ownerOnline);

        // Marks the entity changed, then sync requests a block update so clients see the emptied
        // slots.
        m_6596_();
        sync();
    }

    // ────────────────────────────────────────
    // Buffered receipt — merged per player, sent only to online players
    // ────────────────────────────────────────

    private static final Map<java.util.UUID, PendingReceipt> PENDING_RECEIPTS = new HashMap<>();

    /**
     * A merged receipt waiting for one player: groups keep first-seen order, bagPositions lists
     * each box that paid into a bag only once, and the long totals add up every sale since the
     * last flush.
     */
    private static final class PendingReceipt {
        final LinkedHashMap<ResourceLocation, SoldGroup> groups = new LinkedHashMap<>();
        final LinkedHashSet<BlockPos> bagPositions = new LinkedHashSet<>();
        long totalCount = 0;
        long totalValue = 0;

        /**
         * Applies the eight-line cap again after merging, so lines from later sales can be cut
         * while their amounts still count in the totals.
         */
        void sendTo(ServerPlayer player) {
            List<SoldEntry> merged = new ArrayList<>();
            for (SoldGroup group : groups.values()) {
                if (merged.size() >= MAX_RECEIPT_LINES) break;
                merged.add(new SoldEntry(group.itemName,
                        (int) Math.min(group.count, Integer.MAX_VALUE),
                        (int) Math.min(group.value, Integer.MAX_VALUE),
                        group.itemId));
            }
            sendReceiptToPlayer(player, merged, totalCount, totalValue, new ArrayList<>(bagPositions));
        }
    }

    /** Sends buffered receipts to players online on this level */
    public static void flushPendingReceipts(ServerLevel level) {
        // An entry whose player is found on this level is sent; one whose player is still in the
        // server's player list is kept for a flush on another level; any other entry is discarded.
        if (PENDING_RECEIPTS.isEmpty()) return;
        Iterator<Map.Entry<java.util.UUID, PendingReceipt>> it = PENDING_RECEIPTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<java.util.UUID, PendingReceipt> entry = it.next();
            java.util.UUID uuid = entry.getKey();
            Player p = level.m_46003_(uuid);
            if (p instanceof ServerPlayer sp) {
                // Removed before sending, so a receipt that fails to send is not retried.
                it.remove();
                sendPendingSafely(entry.getValue(), sp);
                continue;
            }
            // Player not on this level but may be online on another — keep entry
            if (level.m_7654_() != null) {
                var playerList = level.m_7654_().m_6846_();
                if (playerList.m_11259_(uuid) != null) continue;
            }
            // Player not found anywhere online — remove stale entry to prevent leak
            it.remove();
        }
    }

    /**
     * Catches any exception so that one failed receipt does not stop the flush loop from handling
     * the rest.
     */
    private static void sendPendingSafely(PendingReceipt pending, ServerPlayer sp) {
        try {
            pending.sendTo(sp);
        } catch (Exception e) {
            SyveLixMod.LOGGER.warn("Failed to send sell box receipt to {}",
                    sp.m_7755_().getString(), e);
        }
    }

    private static void sendOnlineReceipt(ServerPlayer player, List<SoldEntry> entries,
                                           int totalCount, int totalValue,
                                           int toBag, BlockPos boxPos) {
        // Merges this sale into the player's buffer by item id, so several sales before one flush
        // show as a single receipt.
        PendingReceipt pending = PENDING_RECEIPTS.computeIfAbsent(
                player.m_20148_(), k -> new PendingReceipt());
        // Merge entries into existing pending
        for (SoldEntry sold : entries) {
            SoldGroup group = pending.groups.get(sold.itemId());
            if (group == null) {
                group = new SoldGroup(sold.itemName(), sold.itemId());
                pending.groups.put(sold.itemId(), group);
            }
            group.count += sold.count();
            group.value += sold.totalValue();
        }
        pending.totalCount += totalCount;
        pending.totalValue += totalValue;
        // Records the box only when it paid into a coin bag; the set keeps the same box from
        // appearing twice.
        if (toBag > 0) pending.bagPositions.add(boxPos.m_7949_());
    }

    private static void sendReceiptToPlayer(ServerPlayer player, List<SoldEntry> entries,
                                             long totalCount, long totalValue,
                                             List<BlockPos> bagPositions) {
        Component titleMain = Component.m_237113_("✦ ")
                .m_7220_(Component.m_237113_("昨日收益"))
                .m_7220_(Component.m_237113_(" ✦"))
                .m_130940_(ChatFormatting.GREEN);
        Component titleSub = Component.m_237110_("message.syvelix.receipt_sold", totalCount)
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(Component.m_237115_("item.syvelix.gold_coin"))
                .m_7220_(Component.m_237113_(" x" + totalValue))
                .m_130940_(ChatFormatting.YELLOW);
        // Sets fade-in, stay and fade-out to 10, 60 and 15 ticks first, and the subtitle goes out
        // before the title text so both show together when the title appears.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 15));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(titleSub));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(titleMain));

        Component chat = buildReceiptChat(entries, totalValue, bagPositions, "message.syvelix.receipt_header");
        player.m_5661_(chat, false);
    }

    // ════════════════════════════════════════
    // Receipt chat formatting
    // ════════════════════════════════════════

    private record LineData(String left, String text, String right) {}

    /**
     * Builds each line twice, once as plain text for measuring and once as styled components for
     * sending; the widest plain line sets the width that the dashed header and footer are padded
     * to.
     */
    private static MutableComponent buildReceiptChat(List<SoldEntry> entries, long totalValue,
                                                      List<BlockPos> bagPositions, String headerKey) {
        List<String> contentStrs = new ArrayList<>();
        List<MutableComponent> contentComps = new ArrayList<>();

        for (SoldEntry entry : entries) {
            String itemName = entry.itemName().getString();
            // This plain string must match the styled line below in content, or the measured width
            // will differ from what the player sees.
            String lineStr = "※ " + itemName + " x" + entry.count() + "  ◆" + entry.totalValue();
            contentStrs.add(lineStr);
            MutableComponent comp = Component.m_237113_("※ ")
                    .m_130940_(ChatFormatting.GREEN)
                    .m_7220_(entry.itemName().m_6881_().m_130940_(ChatFormatting.GREEN))
                    .m_7220_(Component.m_237113_(" x" + entry.count()).m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("  ◆" + entry.totalValue()).m_130940_(ChatFormatting.YELLOW));
            contentComps.add(comp);
        }

        net.minecraft.world.item.ItemStack goldCoin =
                new net.minecraft.world.item.ItemStack(
                        com.syvelix.mod.registry.ModItems.GOLD_COIN.get());
        // The total line is measured with the coin name appended, in the same way as its styled
        // form.
        String totalStr = Component.m_237110_("message.syvelix.receipt_total",
                totalValue).getString() + " " + goldCoin.m_41786_().getString();
        contentStrs.add(totalStr);
        contentComps.add(Component.m_237110_("message.syvelix.receipt_total", totalValue)
                .m_130940_(ChatFormatting.YELLOW)
                .m_7220_(Component.m_237113_(" ").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(goldCoin.m_41786_().m_6881_()
                        .m_130940_(ChatFormatting.YELLOW)));

        if (!bagPositions.isEmpty()) {
            StringBuilder coordBuilder = new StringBuilder();
            for (BlockPos bagPos : bagPositions) {
                // Each position is written as x y z, with a separator between positions.
                if (coordBuilder.length() > 0) coordBuilder.append("、");
                coordBuilder.append(bagPos.m_123341_()).append(" ")
                           .append(bagPos.m_123342_()).append(" ")
                           .append(bagPos.m_123343_());
            }
            String coord = coordBuilder.toString();
            String bagStr = Component.m_237110_("message.syvelix.receipt_bag_deposit",
                    coord).getString();
            contentStrs.add(bagStr);
            contentComps.add(Component.m_237110_("message.syvelix.receipt_bag_deposit",
                    coord).m_130940_(ChatFormatting.GREEN));
        }

        int maxWidth = 0;
        for (String s : contentStrs) maxWidth = Math.max(maxWidth, visualWidth(s));

        Component headerTitle = Component.m_237113_("📦 ")
                .m_130938_(style -> style.m_131148_(TextColor.m_131266_(0xFFFFFF)))
                .m_7220_(Component.m_237115_(headerKey).m_130940_(ChatFormatting.GREEN));

        // The header is measured with the same prefix as headerTitle, so the dashes fit around it.
        LineData headerLine = centeredLine(
                "📦 " + Component.m_237115_(headerKey).getString(), maxWidth);
        // Empty text makes the footer a full row of dashes: a width of 30 needs 15 dashes, since
        // each counts as 2.
        LineData footerLine = centeredLine("", maxWidth);

        MutableComponent result = Component.m_237113_(headerLine.left)
                .m_130940_(ChatFormatting.GREEN)
                .m_7220_(headerTitle)
                .m_7220_(Component.m_237113_(headerLine.right).m_130940_(ChatFormatting.GREEN));
        for (MutableComponent line : contentComps) {
            result = result.m_7220_(Component.m_237113_("\n")).m_7220_(line);
        }
        result = result.m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_(footerLine.left + footerLine.text + footerLine.right)
                        .m_130940_(ChatFormatting.GREEN));
        return result;
    }

    /**
     * Approximates rendered width by counting characters in the CJK ideograph, CJK punctuation and
     * fullwidth ranges, and the em dash, as 2, and every other char as 1; a surrogate pair
     * therefore also counts 2.
     */
    private static int visualWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            w += (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3000 && c <= 0x303F)
                    || (c >= 0xFF00 && c <= 0xFFEF) || c == '\u2014' ? 2 : 1;
        }
        return w;
    }

    private static String repeatDash(int count) {
        return "\u2014".repeat(count);
    }

    /**
     * Splits the missing width into dashes, with the left half rounded down. Example: text of
     * width 10 and a target of 25 leave 15, which at 2 per dash gives 7 dashes, 3 on the left and
     * 4 on the right. Text already as wide as the target gets no dashes.
     */
    private static LineData centeredLine(String text, int targetWidth) {
        int textW = visualWidth(text);
        int needed = targetWidth - textW;
        if (needed <= 0) return new LineData("", text, "");
        int dashW = visualWidth("\u2014");
        int totalDashes = needed / dashW;
        if (totalDashes < 1) totalDashes = 1;
        int left = totalDashes / 2, right = totalDashes - left;
        return new LineData(repeatDash(left), text, repeatDash(right));
    }

    // ── Written book helpers ──
    private static String toChineseNumeral(int n) {
        // Only 1 to 99 are converted, so page 100 falls back to decimal digits. 1 to 9 come from
        // table d, and 10 is the tens character alone. 11 to 19 put that character before the
        // unit, and larger values put the tens digit before it; 23 becomes d[2], the tens
        // character and d[3], while 40 drops the unit.
        if (n < 1 || n > 99) return String.valueOf(n);
        String[] d = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        if (n <= 10) return n == 10 ? "十" : d[n];
        int t = n / 10, u = n % 10;
        if (t == 1) return "十" + d[u];
        return d[t] + "十" + (u == 0 ? "" : d[u]);
    }

    private void appendReceiptToBook(List<SoldEntry> entries, int totalValue,
                                       int toBag, boolean ownerOffline) {
        if (f_58857_ == null || f_58857_.f_46443_) return;

        MutableComponent pageComp = Component.m_237113_("收据" + toChineseNumeral(1));
        int pageNum = 1;
        ItemStack existingBook = items.get(RECEIPT_BOOK_SLOT);
        // An occupied slot holding anything other than Items.f_42615_ blocks the receipt entirely.
        if (!existingBook.m_41619_() && !existingBook.m_150930_(Items.f_42615_)) return;
        if (!existingBook.m_41619_() && existingBook.m_150930_(Items.f_42615_)) {
            CompoundTag tag = existingBook.m_41783_();
            if (tag != null && tag.m_128441_("pages")) {
                // Reads pages as a list of element type 8, matching the StringTag entries written
                // below; the new page number is one past the stored count.
                ListTag pages = tag.m_128437_("pages", 8);
                pageNum = pages.size() + 1;
                if (pageNum > MAX_BOOK_PAGES) return;
                pageComp = Component.m_237113_("收据" + toChineseNumeral(pageNum));
            }
        }

        // Keeps the first 16 characters of the ISO local time, the date plus hours and minutes,
        // and turns the T separator into a space.
        String time = LocalDateTime.now().toString().substring(0, 16).replace("T", " ");
        pageComp = pageComp.m_7220_(Component.m_237113_("\n时间: " + time));
        for (SoldEntry entry : entries) {
            pageComp = pageComp.m_7220_(Component.m_237113_("\n"))
                    .m_7220_(entry.itemName())
                    .m_7220_(Component.m_237113_(" x" + entry.count() + "  "))
                    .m_7220_(Component.m_237113_(String.valueOf(entry.totalValue())));
        }
        pageComp = pageComp.m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_("总收益 " + totalValue + " "))
                .m_7220_(new ItemStack(
                        com.syvelix.mod.registry.ModItems.GOLD_COIN.get()).m_41786_());
        String payoutLine;
        if (toBag > 0) {
            payoutLine = ownerOffline
                    ? "货币已存入钱袋，其余将于上线后存入余额"
                    : "货币已存入钱袋";
        } else {
            payoutLine = ownerOffline
                    ? "货币将于上线后存入余额"
                    : "货币已存入余额";
        }
        pageComp = pageComp.m_7220_(Component.m_237113_("\n"))
                .m_7220_(Component.m_237113_(payoutLine));

        // Starts from the stored page list when there is one, so earlier receipts carry over into
        // the new book.
        ListTag pages = new ListTag();
        if (!existingBook.m_41619_() && existingBook.m_150930_(Items.f_42615_)) {
            CompoundTag tag = existingBook.m_41783_();
            if (tag != null && tag.m_128441_("pages")) {
                pages = tag.m_128437_("pages", 8);
            }
        }
        // Each page is stored as a string serialised through Component.Serializer.
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(pageComp)));

        // A new book stack replaces the slot with the fixed title, author, resolved flag and full
        // page list; no other tag from the old book is copied.
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = book.m_41784_();
        tag.m_128359_("title", "收据");
        tag.m_128359_("author", "出货箱");
        tag.m_128344_("resolved", (byte) 1);
        tag.m_128365_("pages", pages);
        items.set(RECEIPT_BOOK_SLOT, book);
        m_6596_();
    }

    /**
     * Moves as much of the owner's pending balance as fits into the coin bag.
     */
    public boolean tryCollectWithCoinBag(ItemStack bagStack) {
        // Returns false with no owner, with an empty bag stack, on a level whose f_46443_ flag is
        // set, when no balance is pending, or when the bag already holds 10000000 coins.
        if (owner == null || bagStack.m_41619_()) return false;
        if (f_58857_ == null || f_58857_.f_46443_) return false;

        int pending = SyveLixConfig.getPendingBalance(owner);
        if (pending <= 0) return false;

        int bagCoins = CoinBagItem.getCoins(bagStack);
        int free = 10000000 - bagCoins;
        if (free <= 0) return false;

        // Requests at most the bag's free space and adds whatever deductPendingBalance returns.
        // Example: a pending balance of 500 and a bag holding 9999800 coins request 200.
        int toAdd = SyveLixConfig.deductPendingBalance(owner, free);
        if (toAdd <= 0) return false;

        CoinBagItem.setCoins(bagStack, bagCoins + toAdd);
        syncAllForPlayer(owner);

        Player p = f_58857_.m_46003_(owner);
        if (p instanceof ServerPlayer sp) {
            // The confirmation is sent only when the owner is found as a ServerPlayer on this
            // level.
            sp.m_5661_(Component.m_237110_("message.syvelix.bag_collected", toAdd), false);
        }
        return true;
    }

    public void sync() {
        // Acts only on a level whose f_46443_ flag is false, passing the current state as both old
        // and new.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public static void syncAllForPlayer(UUID playerUuid) {
        // No-op.
    }

    // ── Save / Load ──
    @Override public void m_142466_(CompoundTag tag) {
        // Replaces the items list before reading, so slots missing from the tag come back empty;
        // oversized counts are then repaired and the owner's position is registered again.
        super.m_142466_(tag);
        items = NonNullList.m_122780_(CONTAINER_SIZE, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);
        sanitizeStacks();
        if (tag.m_128403_("Owner")) {
            owner = tag.m_128342_("Owner");
            SYVELIX_POSITIONS.put(owner, this.f_58858_);
        }
        ownerName = tag.m_128461_("OwnerName");
        initHandler();
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Sanitises before writing, so no saved slot exceeds 99.
        sanitizeStacks();
        ContainerHelper.m_18973_(tag, items);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("OwnerName", ownerName);
    }

    /**
     * The update tag carries the full saved data, items and owner included.
     */
    @Override public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }

    @Nullable @Override public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    // ── Container interface ──
    @Override public int m_6643_() { return CONTAINER_SIZE; }
    @Override public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }

    /**
     * Marks the entity changed only when something was actually removed.
     */
    @Override public ItemStack m_7407_(int slot, int amount) {
        ItemStack result = ContainerHelper.m_18969_(items, slot, amount);
        if (!result.m_41619_()) m_6596_();
        return result;
    }

    @Override public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(items, slot); }

    /**
     * Clamps before storing; a coin bag placed in slot 53 then collects the owner's pending
     * balance at once.
     */
    @Override public void m_6836_(int slot, ItemStack stack) {
        ItemStack clamped = clampStack(stack);
        items.set(slot, clamped);
        m_6596_();
        // A coin bag placed in the bag slot collects the pending balance
        if (slot == BAG_SLOT && !clamped.m_41619_()
                && clamped.m_150930_(ModItems.COIN_BAG.get())) {
            tryCollectWithCoinBag(clamped);
        }
    }

    /**
     * With no owner any player passes; otherwise only the owner passes, and only when
     * Container.m_272074_ also accepts them.
     */
    @Override public boolean m_6542_(Player player) {
        if (owner == null) return true;
        return owner.equals(player.m_20148_()) && Container.m_272074_(this, player);
    }

    @Override public void m_6211_() { items.clear(); m_6596_(); }

    /** Block-level storage lock for all physical slots. */
    @Override public int m_6893_() { return MAX_SAVEABLE_STACK; }

    /**
     * Returns the live list, not a copy; writes through it skip clamping and change marking.
     */
    public NonNullList<ItemStack> getItems() { return items; }
}
