// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory: a player's 36 main slots (0-8 the
// hotbar), 4 armour slots (36-39) and the off-hand (40), with Minecraft's rules for adding stacks.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps a player's slots in three lists reached through one slot number (0-35 main, 36-39 armour,
 * 40 off-hand). Unlike Minecraft, setChanged here counts nothing and stillValid is always true,
 * where Minecraft's Inventory bumps a change counter and returns false once its player is removed.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;

    public final NonNullList<ItemStack> items;
    public final NonNullList<ItemStack> armor;
    public final NonNullList<ItemStack> offhand;
    private final List<NonNullList<ItemStack>> compartments;
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this(player, NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY), NonNullList.withSize(4, ItemStack.EMPTY),
            NonNullList.withSize(1, ItemStack.EMPTY));
    }

    /** The stand-in's client copy: the same slot lists as the server's inventory, seen by the client's player. */
    public Inventory(Player player, Inventory shared) {
        this(player, shared.items, shared.armor, shared.offhand);
    }

    private Inventory(Player player, NonNullList<ItemStack> items, NonNullList<ItemStack> armor, NonNullList<ItemStack> offhand) {
        this.player = player;
        this.items = items;
        this.armor = armor;
        this.offhand = offhand;
        this.compartments = List.of(items, armor, offhand);
    }

    public Component getDisplayName() {
        return Component.translatable("container.inventory");
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin)
            && destination.isStackable() && destination.getCount() < getMaxStackSize(destination);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        }
        return -1;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) slot = getFreeSlot();
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            existing = stack.copyWithCount(0);
            setItem(slot, existing);
        }
        int fits = Math.min(count, getMaxStackSize(existing) - existing.getCount());
        if (fits == 0) return count;
        existing.grow(fits);
        return count - fits;
    }

    /** Adds the stack where it fits; shrinks it by what was added. True when anything was added. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before;
        do {
            before = stack.getCount();
            stack.setCount(slot == -1 ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < before;
    }

    /** Puts the stack back where it fits and drops whatever is left at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == -1) slot = getFreeSlot();
            if (slot == -1) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            add(slot, stack.split(room));
        }
    }

    private NonNullList<ItemStack> compartmentOf(int slot) {
        if (slot < items.size()) return items;
        if (slot < items.size() + armor.size()) return armor;
        return offhand;
    }

    private int indexIn(int slot) {
        if (slot < items.size()) return slot;
        if (slot < items.size() + armor.size()) return slot - items.size();
        return slot - items.size() - armor.size();
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) if (!s.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        return compartmentOf(slot).get(indexIn(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        NonNullList<ItemStack> list = compartmentOf(slot);
        int i = indexIn(slot);
        return !list.get(i).isEmpty() ? list.get(i).split(amount) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= getContainerSize()) return ItemStack.EMPTY;
        NonNullList<ItemStack> list = compartmentOf(slot);
        int i = indexIn(slot);
        ItemStack stack = list.get(i);
        list.set(i, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return;
        compartmentOf(slot).set(indexIn(slot), stack);
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }

    public ListTag save(ListTag tag, HolderLookup.Provider registries) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            // Writes slot numbers 0-40 as they stand, unlike Minecraft, which writes armour as
            // 100-103 and the off-hand as 150; tags in Minecraft's layout lose their armour and
            // off-hand items when loaded here, as setItem ignores slots past 40.
            entry.putByte("Slot", (byte) i);
            tag.add(stack.save(registries, entry));
        }
        return tag;
    }

    public void load(ListTag tag, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag entry = tag.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            ItemStack.parse(registries, entry).ifPresent(s -> setItem(slot, s));
        }
    }
}
