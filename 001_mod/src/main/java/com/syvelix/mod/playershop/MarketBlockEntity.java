/*
 * Holds a player market block: a 54-slot inventory whose slots 0–51 are general storage, slot 52 a
 * receipt written book, and slot 53 a coin bag. The inventory is one NonNullList seen through two
 * fronts: the vanilla WorldlyContainer methods (hoppers may use slots 0–51 only) and an
 * ItemStackHandler whose overrides read and write that same list. Stack sizes are kept at or below
 * 99 by clamping on set and by sanitizeStacks on load and save. A static map from owner UUID to
 * block position is filled on load and owner change and cleared on removal, so other code can find
 * a player's market. Server-side callers deposit earnings with depositEarnedItem and log sales
 * with writeReceipt.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.registry.ModItems;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class MarketBlockEntity extends BlockEntity implements WorldlyContainer {

    /**
     * Six rows of nine; the last two indices are the reserved receipt and bag slots.
     */
    static final int CONTAINER_SIZE = 54; // 6×9
    public static final int BAG_SLOT = 53;
    public static final int RECEIPT_BOOK_SLOT = 52;
    /**
     * Largest stack count ever saved to NBT. Oversized stacks are clamped to
     * this size before saving.
     */
    private static final int MAX_SAVEABLE_STACK = 99;

    // Static registry: maps owner UUID -> market BlockPos
    private static final Map<UUID, BlockPos> MARKET_POSITIONS = new ConcurrentHashMap<>();

    /**
     * Returns null when the owner has no loaded or registered market; one owner maps to one
     * position, so a later registration overwrites an earlier one.
     */
    public static BlockPos getMarketPos(UUID ownerUuid) {
        return MARKET_POSITIONS.get(ownerUuid);
    }

    /**
     * The entry is removed by owner alone, whatever position it points to.
     */
    public static void unregisterMarket(UUID ownerUuid) {
        MARKET_POSITIONS.remove(ownerUuid);
    }

    /**
     * This list is the single store for both the Container methods and the item handler;
     * loadAdditional replaces it, which is why the handler is rebuilt there.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    private UUID owner;
    private String ownerName = "";

    private ItemStackHandler itemHandler;

    /**
     * The handler is created here so getItemHandler is non-null from construction on.
     */
    public MarketBlockEntity(BlockPos pos, BlockState state) {
        super(PlayerShopRegistry.MARKET_BLOCK_ENTITY.get(), pos, state);
        initHandler();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The static map is not saved, so each load re-registers the owner, and put replaces any
        // stale position.
        if (owner != null) {
            MARKET_POSITIONS.put(owner, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // The entry is removed before super.setRemoved so a removed block is not returned by
        // getMarketPos.
        if (owner != null) {
            MARKET_POSITIONS.remove(owner);
        }
        super.setRemoved();
    }

    /**
     * Each override goes straight to the entity's items list rather than the handler's own
     * storage, so both fronts see the same stacks.
     */
    private void initHandler() {
        // Create the ItemStackHandler that properly handles slot logic
        this.itemHandler = new ItemStackHandler(CONTAINER_SIZE) {
            @Override
            protected void onContentsChanged(int slot) {
                // Every change made through the handler marks the block entity dirty so the chunk
                // gets saved.
                setChanged();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Enforcement: slot 53 only accepts coin bag; slot 52 only accepts written books
                if (slot == BAG_SLOT) {
                    return stack.is(ModItems.COIN_BAG.get());
                }
                if (slot == RECEIPT_BOOK_SLOT) {
                    return stack.is(Items.WRITTEN_BOOK);
                }
                return true; // Other slots accept any item
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                // An out-of-range slot gives EMPTY instead of throwing.
                if (slot < 0 || slot >= items.size()) {
                    return ItemStack.EMPTY;
                }
                return items.get(slot);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                if (slot >= 0 && slot < items.size()) {
                    // Direct sets are clamped to stackLimit but may target slots 52 and 53, unlike
                    // insertItem and extractItem.
                    items.set(slot, clampStack(stack));
                    onContentsChanged(slot);
                }
            }

            @Override
            public int getSlots() {
                return CONTAINER_SIZE;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Reject inserts into special slots (bag, receipt book) from external systems
                if (slot == RECEIPT_BOOK_SLOT || slot == BAG_SLOT) {
                    return stack;
                }
                if (slot < 0 || slot >= items.size() || stack.isEmpty()) {
                    return stack;
                }
                // The per-item limit caps the insert, so a 16-stacking item never exceeds 16 here
                // even though getSlotLimit reports 99.
                int limit = stackLimit(stack);
                ItemStack existing = items.get(slot);
                if (existing.isEmpty()) {
                    // For example, 80 items with a limit of 64 into an empty slot: 64 are placed
                    // and a copy of 16 is returned.
                    int put = Math.min(stack.getCount(), limit);
                    if (put <= 0) return stack;
                    if (!simulate) {
                        items.set(slot, stack.copyWithCount(put));
                        onContentsChanged(slot);
                    }
                    return put >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - put);
                }
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    // For example, 60 in the slot, a limit of 64 and 10 offered: canInsert is 4
                    // and 6 are returned; a full slot gives 0 or less and falls through.
                    int canInsert = Math.min(stack.getCount(), limit - existing.getCount());
                    if (canInsert > 0) {
                        if (!simulate) {
                            existing.grow(canInsert);
                            onContentsChanged(slot);
                        }
                        // The remainder is a copy, so the caller's stack is never changed, even
                        // when simulating.
                        ItemStack remaining = stack.copy();
                        remaining.shrink(canInsert);
                        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
                    }
                }
                // A different item, or a full matching slot, returns the whole stack unchanged.
                return stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                // Reject extraction from special slots (bag, receipt book) from external systems
                if (slot == RECEIPT_BOOK_SLOT || slot == BAG_SLOT) {
                    return ItemStack.EMPTY;
                }
                if (slot < 0 || slot >= items.size()) {
                    return ItemStack.EMPTY;
                }
                ItemStack existing = items.get(slot);
                if (existing.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                // Asking for more than the slot holds extracts the whole stack.
                int toExtract = Math.min(amount, existing.getCount());
                ItemStack extracted = existing.copy();
                extracted.setCount(toExtract);
                if (!simulate) {
                    existing.shrink(toExtract);
                    if (existing.isEmpty()) {
                        // An emptied stack is swapped for the shared EMPTY constant so later
                        // isEmpty checks and saving treat the slot as vacant.
                        items.set(slot, ItemStack.EMPTY);
                    }
                    onContentsChanged(slot);
                }
                return extracted;
            }

            @Override
            public int getSlotLimit(int slot) {
                // Reports 99 for every slot; the real per-item cap is enforced in insertItem
                // through stackLimit.
                return MAX_SAVEABLE_STACK;
            }
        };
    }

    /** Effective per-slot stack limit: respects the item's max stack size but never above {@link #MAX_SAVEABLE_STACK}. */
    private static int stackLimit(ItemStack stack) {
        // For example, a max stack size of 64 gives 64, of 16 gives 16; the outer max keeps the
        // limit at least 1.
        return Math.max(1, Math.min(MAX_SAVEABLE_STACK, stack.getMaxStackSize()));
    }

    /** Clamp a single stack to the safe saveable count. */
    private static ItemStack clampStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return stack;
        }
        int limit = stackLimit(stack);
        // The same instance is returned when it fits, and a reduced copy only when it is too
        // large.
        return stack.getCount() > limit ? stack.copyWithCount(limit) : stack;
    }

    /**
     * Clamps oversized stacks so they cannot corrupt the saved NBT on the next
     * write. Excess items overflow into empty slots or other slots holding the
     * same item; if none are available the surplus is dropped and an error is
     * logged.
     */
    private void sanitizeStacks() {
        // This threshold is MAX_SAVEABLE_STACK, not the item's own max, so a 70-count stack of a
        // 64-stacking item is left as is.
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty() || stack.getCount() <= MAX_SAVEABLE_STACK) {
                continue;
            }
            int original = stack.getCount();
            // For example, a stack of 250: the slot keeps 99, the excess is 151, the first free
            // slot gets 99 and the next one 52.
            int excess = original - MAX_SAVEABLE_STACK;
            items.set(i, stack.copyWithCount(MAX_SAVEABLE_STACK));
            // Spill the excess into empty slots or other slots holding the same item
            for (int j = 0; j < RECEIPT_BOOK_SLOT && excess > 0; j++) {
                if (j == i) continue;
                ItemStack target = items.get(j);
                if (target.isEmpty()) {
                    int put = Math.min(excess, MAX_SAVEABLE_STACK);
                    // Copying from the oversized stack keeps its components on the spilled part.
                    items.set(j, stack.copyWithCount(put));
                    excess -= put;
                } else if (ItemStack.isSameItemSameComponents(target, stack) && target.getCount() < MAX_SAVEABLE_STACK) {
                    int put = Math.min(excess, MAX_SAVEABLE_STACK - target.getCount());
                    target.grow(put);
                    excess -= put;
                }
            }
            // Whatever still cannot be placed is not spawned in the world; it is only logged and
            // lost.
            if (excess > 0) {
                SyveLixMod.LOGGER.error(
                        "Market at {} had an unsaveable stack of {} x{}; {} item(s) could not be stored and were dropped",
                        worldPosition, stack.getItem(), original, excess);
            }
        }
    }

    @Nullable
    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    // Owner management
    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        // Unregister old owner if present
        if (this.owner != null && !this.owner.equals(owner)) {
            MARKET_POSITIONS.remove(this.owner);
        }
        this.owner = owner;
        // Register new owner
        if (owner != null) {
            // worldPosition is fixed at construction, so registering here uses the block's real
            // position.
            MARKET_POSITIONS.put(owner, worldPosition);
        }
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String name) {
        this.ownerName = name;
    }

    public Component getDisplayName() {
        Component base = Component.translatable("block.syvelix.market");
        // With a name this gives the translated market name followed by " - " and the owner; with
        // a null or empty name only the base name is shown.
        if (ownerName != null && !ownerName.isEmpty()) {
            return Component.literal("").append(base).append(Component.literal(" - " + ownerName));
        }
        return base;
    }

    /// Deposits earned items into the first fitting slots (slots 0..51). Overflow is dropped.
    public void depositEarnedItem(ItemStack stack) {
        // Only the server deposits; empty input is ignored. This path caps at 99 per slot, not at
        // the item's own max stack size.
        if (level == null || level.isClientSide || stack.isEmpty()) return;
        int remaining = stack.getCount();
        // First pass: merge with existing partial stacks
        for (int i = 0; i < RECEIPT_BOOK_SLOT && remaining > 0; i++) {
            ItemStack slotStack = items.get(i);
            if (!slotStack.isEmpty()
                    && ItemStack.isSameItemSameComponents(slotStack, stack)
                    && slotStack.getCount() < MAX_SAVEABLE_STACK) {
                int put = Math.min(remaining, MAX_SAVEABLE_STACK - slotStack.getCount());
                slotStack.grow(put);
                remaining -= put;
            }
        }
        // Second pass: fill empty slots
        for (int i = 0; i < RECEIPT_BOOK_SLOT && remaining > 0; i++) {
            if (items.get(i).isEmpty()) {
                int put = Math.min(remaining, MAX_SAVEABLE_STACK);
                items.set(i, stack.copyWithCount(put));
                remaining -= put;
            }
        }
        setChanged();
        // This sends a block update, so clients receive the new contents through getUpdateTag.
        sync();
        if (remaining > 0) {
            SyveLixMod.LOGGER.error(
                    "Market at {} is full; {} x{} could not be stored", worldPosition, remaining, stack.getItem());
            // Leftovers are spawned as an item entity centered one block above the market.
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0,
                    worldPosition.getZ() + 0.5, stack.copyWithCount(remaining));
        }
    }

    /// Writes a purchase receipt to slot 52 as a timestamped Written Book.
    /// If the book already exists, a new page is appended (newest at the end). Once the
    /// book holds 100 pages, the oldest page is dropped to make room.
    public void writeReceipt(String playerName, String receiptText) {
        if (level == null || level.isClientSide) return;
        // toString starts with date, 'T' and hours:minutes, so the first 16 characters keep minute
        // precision with a space in place of 'T'.
        String time = LocalDateTime.now().toString().substring(0, 16).replace("T", " ");
        // The page is a header line followed by time, player name and detail lines, separated by
        // newlines.
        MutableComponent page = Component.literal("交易收据");
        page = page.append(Component.literal("\n时间: " + time));
        page = page.append(Component.literal("\n玩家: " + playerName));
        page = page.append(Component.literal("\n详情: " + receiptText));

        List<Filterable<Component>> pages = new ArrayList<>();
        ItemStack existing = items.get(RECEIPT_BOOK_SLOT);
        // Existing pages are copied into a mutable list; if the slot holds anything other than a
        // written book, it is replaced by a fresh one-page book.
        if (!existing.isEmpty() && existing.is(Items.WRITTEN_BOOK)) {
            WrittenBookContent existingContent = existing.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (existingContent != null) {
                pages = new ArrayList<>(existingContent.pages());
            }
        }
        // Cap at 100 pages — drop oldest pages (front of list) if at limit
        if (pages.size() >= 100) {
            pages.remove(0);
        }
        pages.add(Filterable.passThrough(page));

        // A new book with a fixed title and author, generation 0, is built each time and
        // overwrites slot 52.
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough("市场收据"),
                "市场",
                0,
                pages,
                true // resolved
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        items.set(RECEIPT_BOOK_SLOT, book);
        // Unlike depositEarnedItem, nothing here calls sync, so clients see the new book only on
        // the next update.
        setChanged();
    }

    public void sync() {
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            // UPDATE_ALL both notifies neighbours and sends the change to clients.
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Sanitizing runs on the live list before writing, so saving can move items between slots.
        sanitizeStacks();
        ContainerHelper.saveAllItems(tag, items, registries);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list makes slots missing from the tag load as empty instead of keeping old
        // contents.
        items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        sanitizeStacks();
        // When the tag has no owner, the current owner field is left unchanged.
        if (tag.hasUUID("Owner")) {
            owner = tag.getUUID("Owner");
            MARKET_POSITIONS.put(owner, worldPosition);
        }
        ownerName = tag.getString("OwnerName");
        // Rebuild the handler so it references the freshly-loaded item list.
        initHandler();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The client update tag carries the full inventory and owner fields, and building it also
        // runs sanitizeStacks.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's data comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // Inventory Implementation
    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // ContainerHelper splits off up to amount; the entity is marked dirty only when something
        // was removed.
        ItemStack result = ContainerHelper.removeItem(items, slot, amount);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // This takes the whole slot without marking the entity dirty.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The slot rule from canPlaceItem is not checked here; only the count is clamped.
        items.set(slot, clampStack(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // An unowned market is usable by anyone, with no distance check.
        if (owner == null) return true;
        // Only the owner may use the live inventory
        return owner.equals(player.getUUID()) && Container.stillValidBlockEntity(this, player);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Menus and hoppers consult these rules: the bag slot takes coin bags and the receipt slot
        // written books.
        if (slot == BAG_SLOT) {
            return stack.is(ModItems.COIN_BAG.get());
        }
        if (slot == RECEIPT_BOOK_SLOT) {
            return stack.is(Items.WRITTEN_BOOK);
        }
        return true;
    }

    // WorldlyContainer implementation for hopper access
    private static final int[] SLOTS_FOR_FACE = new int[RECEIPT_BOOK_SLOT]; // Slots 0-51 accessible from sides (excluding bag slot 53 and receipt slot 52)

    static {
        // The array holds 0 to 51, so any side exposes only the general slots.
        for (int i = 0; i < RECEIPT_BOOK_SLOT; i++) {
            SLOTS_FOR_FACE[i] = i;
        }
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The same array instance is returned for every side, so callers must not change it.
        return SLOTS_FOR_FACE;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        // Prevent hoppers from filling special slots (bag slot 53, receipt slot 52)
        if (slot == BAG_SLOT || slot == RECEIPT_BOOK_SLOT) {
            return false;
        }
        // For slots 0–51 this defers to canPlaceItem, which accepts any item there.
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Prevent hoppers from extracting from special slots
        return slot != BAG_SLOT && slot != RECEIPT_BOOK_SLOT;
    }

    @Override
    public void clearContent() {
        // Clearing empties every slot, including the book and bag, but leaves the owner
        // registration in place.
        items.clear();
        setChanged();
    }

    @Override
    public int getMaxStackSize() {
        // Vanilla container code treats this as the slot cap, further limited by each item's own
        // max stack size.
        return MAX_SAVEABLE_STACK;
    }

}
