/*
 * Stores a 54-slot shop stock inventory in a block entity and exposes the same item list two ways:
 * as a vanilla Container for menus, and through an ItemStackHandler for NeoForge item transfer,
 * with both reading and writing the items field directly. The handler and setItem hold each stack
 * to the smaller of 99 and the item's own maximum, while sanitizeStacks trims anything above 99 on
 * load and before every save or client sync. A static map records, on the server only, which
 * position holds the stock for each owner UUID; it is filled on load, on setOwner and when owner
 * data is read, and cleared on removal. Items and owner data reach clients through the update tag,
 * which sync triggers.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.SyveLixMod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class StockBlockEntity extends BlockEntity implements Container {

    /**
     * Holds one stock position per owner UUID, so a later registration for the same owner replaces
     * the earlier one; as a ConcurrentHashMap it can be read while another thread writes.
     */
    public static final Map<java.util.UUID, BlockPos> STOCK_POSITIONS = new ConcurrentHashMap<>();

    /**
     * 54 slots match the six rows of nine that StockMenu lays out.
     */
    private static final int CONTAINER_SIZE = 54;
    /**
     * Upper bound for any stored stack, even for items whose own maximum is larger; stackLimit
     * lowers it further to the item's own maximum.
     */
    private static final int MAX_SAVEABLE_STACK = 99;

    private NonNullList<ItemStack> items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
    private java.util.UUID owner = null;
    private String ownerName = "";
    private ItemStackHandler itemHandler;

    public StockBlockEntity(BlockPos pos, BlockState state) {
        super(PlayerShopRegistry.STOCK_BLOCK_ENTITY.get(), pos, state);
        initHandler();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server registers, so client copies of this block add no entries; owner stays
        // null until it is set or loaded.
        if (owner != null && this.level != null && !this.level.isClientSide) {
            STOCK_POSITIONS.put(owner, this.worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // The entry is removed only while it still points at this block, so removing an older
        // stock does not erase the position of a newer one registered by the same owner.
        if (owner != null && (this.level == null || !this.level.isClientSide)
                && STOCK_POSITIONS.get(owner) == this.worldPosition) {
            STOCK_POSITIONS.remove(owner);
        }
        super.setRemoved();
    }

    private void initHandler() {
        // Every override reads the outer items field rather than the handler's own storage, so the
        // Container view and the handler view see the same slots.
        this.itemHandler = new ItemStackHandler(CONTAINER_SIZE) {
            @Override
            protected void onContentsChanged(int slot) {
                // Marks the block entity dirty so the change is saved with the world.
                setChanged();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return true;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                if (slot < 0 || slot >= items.size()) {
                    return ItemStack.EMPTY;
                }
                return items.get(slot);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                if (slot < 0 || slot >= items.size()) {
                    return;
                }
                // Clamped so that callers setting slots directly cannot store more than stackLimit
                // allows.
                items.set(slot, clampStack(stack));
                onContentsChanged(slot);
            }

            @Override
            public int getSlots() {
                return CONTAINER_SIZE;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (slot < 0 || slot >= items.size() || stack.isEmpty()) {
                    return stack;
                }

                // Per-slot capacity for this item, e.g. 16 for an item that stacks to 16, or 64
                // for an ordinary item.
                int maxWeStillCanHold = stackLimit(stack);
                ItemStack existing = items.get(slot);

                // Inserting 80 of a 64-stacking item into an empty slot stores 64 and returns a
                // remainder of 16; in simulate mode the slot is left untouched but the same
                // remainder is returned.
                if (existing.isEmpty()) {
                    int limit = Math.min(stack.getCount(), maxWeStillCanHold);
                    if (limit <= 0) {
                        return stack;
                    }
                    if (!simulate) {
                        items.set(slot, stack.copyWithCount(limit));
                        onContentsChanged(slot);
                    }
                    return limit >= stack.getCount() ?
                            ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - limit);
                }

                // Only the same item with the same components merges: 40 stored plus 30 offered
                // with a limit of 64 grows the slot by 24 and returns 6, while a full slot gives
                // limit 0 and falls through to return the whole stack.
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    int limit = Math.min(stack.getCount(), maxWeStillCanHold - existing.getCount());
                    if (limit > 0) {
                        if (!simulate) {
                            existing.grow(limit);
                            onContentsChanged(slot);
                        }
                        // Works on a copy so the caller's stack is never shrunk.
                        ItemStack remaining = stack.copy();
                        remaining.shrink(limit);
                        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
                    }
                }

                return stack;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (slot < 0 || slot >= items.size()) {
                    return ItemStack.EMPTY;
                }

                ItemStack stack = items.get(slot);
                if (stack.isEmpty()) {
                    return ItemStack.EMPTY;
                }

                // Asking for more than is present takes what is there; an amount of 0 gives an
                // empty result.
                int extract = Math.min(amount, stack.getCount());
                ItemStack result = stack.copy();
                result.setCount(extract);

                if (!simulate) {
                    stack.shrink(extract);
                    // A drained slot gets the shared EMPTY stack instead of a zero-count stack.
                    if (stack.isEmpty()) {
                        items.set(slot, ItemStack.EMPTY);
                    }
                    onContentsChanged(slot);
                }

                return result;
            }

            @Override
            public int getSlotLimit(int slot) {
                return MAX_SAVEABLE_STACK;
            }
        };
    }

    /**
     * Caps the item's own max stack size at 99 and never returns less than 1.
     */
    private static int stackLimit(ItemStack stack) {
        return Math.max(1, Math.min(MAX_SAVEABLE_STACK, stack.getMaxStackSize()));
    }

    /**
     * A stack within the limit comes back unchanged; otherwise a copy is cut down, e.g. 200 of a
     * 64-stacking item becomes 64 and the rest is discarded.
     */
    private static ItemStack clampStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return stack;
        }
        int limit = stackLimit(stack);
        return stack.getCount() > limit ? stack.copyWithCount(limit) : stack;
    }

    /**
     * Splits any over-sized stacks into empty slots or matching stacks with room;
     * whatever still doesn't fit is logged and dropped.
     */
    private void sanitizeStacks() {
        // Compares only against 99, not against the item's own maximum, so a 70-count stack of a
        // 64-stacking item passes untouched.
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty() || stack.getCount() <= MAX_SAVEABLE_STACK) {
                continue;
            }

            // For a slot holding 250, 99 stay and excess starts at 151; the first empty slot found
            // gets 99 and the next one gets 52.
            int excess = stack.getCount() - MAX_SAVEABLE_STACK;
            items.set(slot, stack.copyWithCount(MAX_SAVEABLE_STACK));

            // Scans every other slot, including ones already processed, and stops once the excess
            // has been placed.
            for (int other = 0; other < items.size() && excess > 0; other++) {
                if (other == slot) {
                    continue;
                }
                ItemStack target = items.get(other);
                if (target.isEmpty()) {
                    int move = Math.min(excess, MAX_SAVEABLE_STACK);
                    items.set(other, stack.copyWithCount(move));
                    excess -= move;
                } else if (ItemStack.isSameItemSameComponents(target, stack)
                        && target.getCount() < MAX_SAVEABLE_STACK) {
                    int move = Math.min(excess, MAX_SAVEABLE_STACK - target.getCount());
                    target.grow(move);
                    excess -= move;
                }
            }

            // The log reports the count from before trimming.
            if (excess > 0) {
                SyveLixMod.LOGGER.error(
                        "Stock at {} had an unsaveable stack of {} x{}; {} item(s) could not be "
                                + "stored and were dropped",
                        worldPosition,
                        stack.getItem(),
                        stack.getCount(),
                        excess);
            }
        }
    }

    /**
     * Returns the handler built in the constructor or by the latest load.
     */
    @Nullable
    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    public java.util.UUID getOwner() {
        return owner;
    }

    public void setOwner(java.util.UUID owner) {
        this.owner = owner;
        // Registers before the block has a level, or on the server; a null owner clears the field
        // but leaves any existing map entry in place.
        if (owner != null && (this.level == null || !this.level.isClientSide)) {
            STOCK_POSITIONS.put(owner, this.worldPosition);
        }
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        net.minecraft.network.chat.Component base =
                net.minecraft.network.chat.Component.translatable("block.syvelix.stock");
        // With an owner name, the title is the translated block name followed by a dash and that
        // name; with a null or empty name, only the block name is shown.
        if (ownerName != null && !ownerName.isEmpty()) {
            return net.minecraft.network.chat.Component.literal("")
                    .append(base)
                    .append(net.minecraft.network.chat.Component.literal(" - " + ownerName));
        }
        return base;
    }

    /** Push an update packet to clients watching this block. */
    public void sync() {
        // Flag 3 notifies neighbours and sends the change to clients, so watching players receive
        // getUpdatePacket with the full data from getUpdateTag.
        if (this.level != null && !this.level.isClientSide) {
            // Server syncs to clients via block entity update packet.
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    @Override
    public void loadAdditional(CompoundTag pTag, HolderLookup.Provider registries) {
        super.loadAdditional(pTag, registries);
        // A fresh empty list means slots missing from the tag end up empty instead of keeping
        // stale contents.
        items = NonNullList.withSize(CONTAINER_SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(pTag, items, registries);
        sanitizeStacks(); // salvage any over-sized stacks
        if (pTag.hasUUID("Owner")) {
            owner = pTag.getUUID("Owner");
            // Same rule as setOwner: register when there is no level yet, or on the server.
            if (this.level == null || !this.level.isClientSide) {
                STOCK_POSITIONS.put(owner, this.worldPosition);
            }
        }
        // getString yields an empty string when the key is missing.
        ownerName = pTag.getString("OwnerName");
        initHandler();
    }

    @Override
    protected void saveAdditional(CompoundTag pTag, HolderLookup.Provider registries) {
        super.saveAdditional(pTag, registries);
        // Trimming happens on the live list, so a save can also move excess items into other
        // slots.
        sanitizeStacks();
        ContainerHelper.saveAllItems(pTag, items, registries);
        // A missing Owner key on load keeps whatever owner is already in the field.
        if (owner != null) {
            pTag.putUUID("Owner", owner);
        }
        pTag.putString("OwnerName", ownerName);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full saved state, every slot and the owner included, so
        // building it also runs sanitizeStacks on the server.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // ClientboundBlockEntityDataPacket.create builds its payload from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public int getContainerSize() {
        return CONTAINER_SIZE;
    }

    @Override
    public boolean isEmpty() {
        // Reports empty only when all 54 slots are empty.
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public ItemStack removeItem(int index, int amount) {
        // Marks the block dirty only when something was actually taken.
        ItemStack result = ContainerHelper.removeItem(items, index, amount);
        if (!result.isEmpty()) {
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        // Empties the slot without calling setChanged.
        return ContainerHelper.takeItem(items, index);
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        // Clamped to the item's own limit, just like the handler's setStackInSlot.
        items.set(index, clampStack(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // Any player may use an unowned stock; once it is owned, only the owner, still within
        // reach of the block, keeps the menu open.
        if (owner == null) {
            return true;
        }
        return owner.equals(player.getUUID())
                && Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // NonNullList.clear resets each slot to EMPTY and keeps all 54 entries.
        items.clear();
        setChanged();
    }

    @Override
    public int getMaxStackSize() {
        // Container-wide limit matching the handler's slot limit; item-specific limits come from
        // clampStack.
        return MAX_SAVEABLE_STACK;
    }
}
