/*
 * Block entity for a player market: 54 slots, where slots 0–51 hold stock and earnings, slot 52 a
 * receipt book and slot 53 a coin bag, plus an owner UUID and display name. One item list backs
 * both the vanilla Container/WorldlyContainer methods and a NeoForge ItemStackHandler, so changes
 * made through either are seen by both. Server code calls depositEarnedItem to add earnings and
 * writeReceipt to append a page to the book. Saving, loading and client sync all go through the
 * same saveAdditional tag, with stacks capped at 99.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.registry.ModItems;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class MarketBlockEntity extends BlockEntity implements WorldlyContainer {

    /**
     * Slot layout: indices 0–51 are general storage; the two special slots sit at the top of the
     * range.
     */
    static final int CONTAINER_SIZE = 54;
    public static final int BAG_SLOT = 53;
    public static final int RECEIPT_BOOK_SLOT = 52;
    // Item stacks are saved with at most 99 items
    private static final int MAX_SAVEABLE_STACK = 99;

    /**
     * Shared by the handler and the Container methods; loadAdditional replaces this list with a
     * fresh one.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    /**
     * Null means unowned; stillValid then lets any player use the container.
     */
    private UUID owner;
    private String ownerName = "";
    /**
     * Built in the constructor and rebuilt after loading; every override reads the outer items
     * list on each call rather than keeping its own storage.
     */
    private ItemStackHandler itemHandler;

    public MarketBlockEntity(BlockPos pos, BlockState state) {
        super(PlayerShopRegistry.MARKET_BLOCK_ENTITY.get(), pos, state);
        this.initHandler();
    }

    @Override
    public void onLoad() {
        super.onLoad();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }

    /**
     * The anonymous handler redirects storage to the outer items list and reports each change
     * through setChanged on the block entity.
     */
    private void initHandler() {
        this.itemHandler = new ItemStackHandler(CONTAINER_SIZE) {
            @Override
            protected void onContentsChanged(int slot) {
                MarketBlockEntity.this.setChanged();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // isItemValid allows the bag and the book in their slots, but insertItem and
                // extractItem below still refuse both slots.
                if (slot == BAG_SLOT) {
                    return stack.is(ModItems.COIN_BAG.get());
                }
                if (slot == RECEIPT_BOOK_SLOT) {
                    return stack.is(Items.WRITTEN_BOOK);
                }
                return true;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                // Out-of-range slots read as empty instead of throwing.
                if (slot < 0 || slot >= MarketBlockEntity.this.items.size()) {
                    return ItemStack.EMPTY;
                }
                return MarketBlockEntity.this.items.get(slot);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                if (slot >= 0 && slot < MarketBlockEntity.this.items.size()) {
                    MarketBlockEntity.this.items.set(slot, stack);
                    this.onContentsChanged(slot);
                }
            }

            @Override
            public int getSlots() {
                return CONTAINER_SIZE;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (slot == RECEIPT_BOOK_SLOT || slot == BAG_SLOT) {
                    return stack;
                }
                if (slot < 0 || slot >= MarketBlockEntity.this.items.size()) {
                    return stack;
                }
                // An empty slot takes a copy of the whole incoming stack; otherwise the stack only
                // merges when item and components match.
                ItemStack existing = MarketBlockEntity.this.items.get(slot);
                if (existing.isEmpty()) {
                    if (!simulate) {
                        MarketBlockEntity.this.items.set(slot, stack.copy());
                        this.onContentsChanged(slot);
                    }
                    return ItemStack.EMPTY;
                }
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    // Example: existing 90, incoming 20, limit 99 gives canInsert 9, so 9 are
                    // added and a stack of 11 is returned.
                    int canInsert = Math.min(stack.getCount(), this.getSlotLimit(slot) - existing.getCount());
                    if (canInsert > 0) {
                        if (!simulate) {
                            existing.grow(canInsert);
                            this.onContentsChanged(slot);
                        }
                        ItemStack remaining = stack.copy();
                        remaining.shrink(canInsert);
                        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
                    }
                }
                // Reached when items differ or the slot is full; the caller gets its stack back
                // unchanged.
                return stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (slot == RECEIPT_BOOK_SLOT || slot == BAG_SLOT) {
                    return ItemStack.EMPTY;
                }
                if (slot < 0 || slot >= MarketBlockEntity.this.items.size()) {
                    return ItemStack.EMPTY;
                }
                ItemStack existing = MarketBlockEntity.this.items.get(slot);
                if (existing.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                // Example: asking for 64 from a slot of 10 extracts 10; the shrunk slot is then
                // replaced with EMPTY.
                int toExtract = Math.min(amount, existing.getCount());
                // The returned stack is a copy, so simulate mode leaves the slot untouched.
                ItemStack extracted = existing.copy();
                extracted.setCount(toExtract);
                if (!simulate) {
                    existing.shrink(toExtract);
                    if (existing.isEmpty()) {
                        MarketBlockEntity.this.items.set(slot, ItemStack.EMPTY);
                    }
                    this.onContentsChanged(slot);
                }
                return extracted;
            }

            @Override
            public int getSlotLimit(int slot) {
                return MAX_SAVEABLE_STACK;
            }
        };
    }

    @Nullable
    public IItemHandler getItemHandler() {
        return this.itemHandler;
    }

    public UUID getOwner() {
        return this.owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public void setOwnerName(String name) {
        this.ownerName = name;
    }

    /**
     * Appends " - name" to the translated block name when an owner name is set; otherwise returns
     * the plain name.
     */
    public Component getDisplayName() {
        Component base = Component.translatable("block.syvelix.market");
        if (this.ownerName != null && !this.ownerName.isEmpty()) {
            return Component.literal("").append(base).append(Component.literal(" - " + this.ownerName));
        }
        return base;
    }

    /**
     * Server only; does nothing for an empty stack. Fills slots 0–51 in order, placing into empty
     * slots and merging into matching ones, and drops whatever does not fit as an item entity
     * above the block.
     */
    public void depositEarnedItem(ItemStack stack) {
        if (this.level == null || this.level.isClientSide || stack.isEmpty()) return;
        // Works on a copy so the caller's stack is never shrunk.
        ItemStack remaining = stack.copy();
        for (int i = 0; i < RECEIPT_BOOK_SLOT; i++) {
            ItemStack slotStack = this.items.get(i);
            if (slotStack.isEmpty()) {
                // split takes up to 99 and leaves the rest in remaining. Example: 250 items into
                // empty slots gives 99, 99, then 52.
                this.items.set(i, remaining.split(MAX_SAVEABLE_STACK));
                if (!remaining.isEmpty()) continue;
                this.setChanged();
                this.sync();
                return;
            }
            if (ItemStack.isSameItemSameComponents(slotStack, remaining)) {
                int canInsert = Math.min(remaining.getCount(), MAX_SAVEABLE_STACK - slotStack.getCount());
                if (canInsert > 0) {
                    slotStack.grow(canInsert);
                    remaining.shrink(canInsert);
                    if (remaining.isEmpty()) {
                        this.setChanged();
                        this.sync();
                        return;
                    }
                }
            }
        }
        // Every slot was tried; earlier slots may have been filled, so changes are saved and
        // synced before the leftover is dropped.
        this.setChanged();
        this.sync();
        // Centred on the block and one block up, so the drop appears on top of the market.
        Containers.dropItemStack(this.level, this.worldPosition.getX() + 0.5, this.worldPosition.getY() + 1.0, this.worldPosition.getZ() + 0.5, remaining);
    }

    /**
     * Server only. Builds a page from the current local time, the player name and the receipt
     * text, then replaces slot 52 with a new written book holding the earlier pages plus the new
     * one.
     */
    public void writeReceipt(String playerName, String receiptText) {
        if (this.level == null || this.level.isClientSide) return;

        // LocalDateTime.toString starts with yyyy-MM-ddTHH:mm; the first 16 characters with T
        // turned into a space give minute precision.
        String time = LocalDateTime.now().toString().substring(0, 16).replace("T", " ");
        MutableComponent page = Component.literal("交易收据");
        page = page.append(Component.literal("\n时间: " + time));
        page = page.append(Component.literal("\n玩家: " + playerName));
        page = page.append(Component.literal("\n详情: " + receiptText));

        List<Filterable<Component>> pages = new ArrayList<>();
        ItemStack existing = this.items.get(RECEIPT_BOOK_SLOT);
        // Pages are carried over only from a written book with content; anything else in the slot
        // is replaced by a book holding just the new page.
        if (!existing.isEmpty() && existing.is(Items.WRITTEN_BOOK)) {
            var existingContent = existing.get(DataComponents.WRITTEN_BOOK_CONTENT);
            if (existingContent != null) {
                pages = new ArrayList<>(existingContent.pages());
            }
        }

        // Holds the book at 100 pages by dropping the oldest page before adding the new one.
        if (pages.size() >= 100) {
            pages.remove(0);
        }
        pages.add(Filterable.passThrough(page));

        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        // Title, author, generation 0, the page list, and resolved set to true.
        WrittenBookContent content = new WrittenBookContent(
                Filterable.passThrough("市场收据"),
                "市场",
                0,
                pages,
                true
        );
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, content);
        this.items.set(RECEIPT_BOOK_SLOT, book);

        // Only marks the entity dirty; unlike depositEarnedItem, no block update is sent here.
        this.setChanged();
    }

    public void sync() {
        if (this.level != null && !this.level.isClientSide) {
            // Flag 3 combines neighbour notification with sending the update to clients, which
            // then use getUpdatePacket/getUpdateTag.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, this.items, registries);
        // With no owner the key is left out, and loadAdditional then keeps whatever owner the
        // entity already had.
        if (this.owner != null) {
            tag.putUUID("Owner", this.owner);
        }
        tag.putString("OwnerName", this.ownerName);
    }

    @Override
    public void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list ensures slots missing from the tag load as empty instead of keeping old
        // stacks.
        this.items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        if (tag.hasUUID("Owner")) {
            this.owner = tag.getUUID("Owner");
        }
        // getString yields an empty string when the key is missing, so ownerName never becomes
        // null here.
        this.ownerName = tag.getString("OwnerName");
        // Rebuilds the handler against the newly assigned list.
        this.initHandler();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reuses the save format, so clients get items, owner and name in full.
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        // True only when every one of the 54 slots is empty.
        return this.items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return this.items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack result = ContainerHelper.removeItem(this.items, slot, amount);
        if (!result.isEmpty()) {
            this.setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Removes the stack without calling setChanged.
        return ContainerHelper.takeItem(this.items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        this.items.set(slot, stack);
        // The stored object is the same one being clamped, so the slot ends up holding at most 99.
        if (stack.getCount() > this.getMaxStackSize()) {
            stack.setCount(this.getMaxStackSize());
        }
        this.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Unowned markets pass for everyone and skip the distance check; owned ones need the owner
        // within range.
        if (this.owner == null) return true;
        return this.owner.equals(player.getUUID()) && Container.stillValidBlockEntity(this, player);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == BAG_SLOT) return stack.is(ModItems.COIN_BAG.get());
        if (slot == RECEIPT_BOOK_SLOT) return stack.is(Items.WRITTEN_BOOK);
        return true;
    }

    /**
     * Slots 0–51, shared by every face, so automation never reaches the book or bag slots.
     */
    private static final int[] SLOTS_FOR_FACE = new int[RECEIPT_BOOK_SLOT];
    static {
        for (int i = 0; i < RECEIPT_BOOK_SLOT; i++) {
            SLOTS_FOR_FACE[i] = i;
        }
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return SLOTS_FOR_FACE;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        // Both special slots are refused even though they are not in SLOTS_FOR_FACE, guarding
        // callers that pass slot indices directly.
        if (slot == BAG_SLOT || slot == RECEIPT_BOOK_SLOT) return false;
        return this.canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        if (slot == BAG_SLOT || slot == RECEIPT_BOOK_SLOT) return false;
        return true;
    }

    @Override
    public void clearContent() {
        // Sets every slot to EMPTY while keeping the list size at 54.
        this.items.clear();
        this.setChanged();
    }

    @Override
    public int getMaxStackSize() {
        // Matches the 99 cap used by the handler and by depositEarnedItem.
        return MAX_SAVEABLE_STACK;
    }
}
