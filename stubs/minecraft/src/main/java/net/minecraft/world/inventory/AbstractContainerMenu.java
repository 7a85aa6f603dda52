// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.AbstractContainerMenu: the slots of an open
// container and the rules of clicking them (pick up, place, split, swap, shift-move, throw, clone).
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the slots and the cursor stack and applies each click straight to them. Unlike Minecraft,
 * broadcastChanges syncs nothing to the client, and there is no drag (quick craft) click type.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public void broadcastChanges() {
    }

    /** The menu closes: on the server, whatever is still on the cursor goes back into the player's inventory. */
    public void removed(Player player) {
        // Only puts the cursor stack back, unlike Minecraft, which drops it instead when the
        // server player is dead or disconnected.
        if (player instanceof net.minecraft.server.level.ServerPlayer && !carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (action == ClickAction.PRIMARY) {
                        player.drop(carried, true);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                ItemStack slotStack = slot.getItem();
                ItemStack carriedStack = getCarried();
                if (!tryItemClickBehaviourOverride(player, action, slot, slotStack, carriedStack)) {
                    if (slotStack.isEmpty()) {
                        if (!carriedStack.isEmpty()) {
                            int n = action == ClickAction.PRIMARY ? carriedStack.getCount() : 1;
                            setCarried(slot.safeInsert(carriedStack, n));
                        }
                    } else if (slot.mayPickup(player)) {
                        if (carriedStack.isEmpty()) {
                            int n = action == ClickAction.PRIMARY ? slotStack.getCount() : (slotStack.getCount() + 1) / 2;
                            Optional<ItemStack> taken = slot.tryRemove(n, Integer.MAX_VALUE, player);
                            taken.ifPresent(s -> {
                                setCarried(s);
                                slot.onTake(player, s);
                            });
                        } else if (slot.mayPlace(carriedStack)) {
                            if (ItemStack.isSameItemSameComponents(slotStack, carriedStack)) {
                                int n = action == ClickAction.PRIMARY ? carriedStack.getCount() : 1;
                                setCarried(slot.safeInsert(carriedStack, n));
                            } else if (carriedStack.getCount() <= slot.getMaxStackSize(carriedStack)) {
                                setCarried(slotStack);
                                slot.setByPlayer(carriedStack);
                            }
                        } else if (ItemStack.isSameItemSameComponents(slotStack, carriedStack)) {
                            Optional<ItemStack> taken = slot.tryRemove(slotStack.getCount(),
                                carriedStack.getMaxStackSize() - carriedStack.getCount(), player);
                            taken.ifPresent(s -> {
                                carriedStack.grow(s.getCount());
                                slot.onTake(player, s);
                            });
                        }
                    }
                    slot.setChanged();
                }
            }
        } else if (clickType == ClickType.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = slots.get(slotId);
            ItemStack invStack = inventory.getItem(button);
            ItemStack slotStack = slot.getItem();
            if (invStack.isEmpty() && slotStack.isEmpty()) return;
            if (invStack.isEmpty()) {
                if (slot.mayPickup(player)) {
                    inventory.setItem(button, slotStack);
                    slot.setByPlayer(ItemStack.EMPTY);
                    slot.onTake(player, slotStack);
                }
            } else if (slotStack.isEmpty()) {
                if (slot.mayPlace(invStack)) {
                    int max = slot.getMaxStackSize(invStack);
                    if (invStack.getCount() > max) {
                        slot.setByPlayer(invStack.split(max));
                    } else {
                        inventory.setItem(button, ItemStack.EMPTY);
                        slot.setByPlayer(invStack);
                    }
                }
            } else if (slot.mayPickup(player) && slot.mayPlace(invStack)) {
                int max = slot.getMaxStackSize(invStack);
                if (invStack.getCount() > max) {
                    slot.setByPlayer(invStack.split(max));
                    slot.onTake(player, slotStack);
                    if (!inventory.add(slotStack)) player.drop(slotStack, true);
                } else {
                    inventory.setItem(button, slotStack);
                    slot.setByPlayer(invStack);
                    slot.onTake(player, slotStack);
                }
            }
        } else if (clickType == ClickType.CLONE && player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        } else if (clickType == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int n = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
            if (!thrown.isEmpty()) player.drop(thrown, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clicked = slots.get(slotId);
            if (!carried.isEmpty() && (!clicked.hasItem() || !clicked.mayPickup(player))) {
                for (int pass = 0; pass < 2; pass++) {
                    // Always scans from the first slot forwards, unlike Minecraft, which scans
                    // from the last slot backwards when the button is not 0.
                    for (int i = 0; i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i++) {
                        Slot s = slots.get(i);
                        if (s.hasItem() && ItemStack.isSameItemSameComponents(s.getItem(), carried)
                            && s.mayPickup(player) && canTakeItemForPickAll(carried, s)) {
                            ItemStack st = s.getItem();
                            if (pass != 0 || st.getCount() != st.getMaxStackSize()) {
                                ItemStack taken = s.safeTake(st.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                                carried.grow(taken.getCount());
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean tryItemClickBehaviourOverride(Player player, ClickAction action, Slot slot, ItemStack slotStack,
                                                  ItemStack carriedStack) {
        if (carriedStack.getItem().overrideStackedOnOther(carriedStack, slot, action, player)) return true;
        return slotStack.getItem().overrideOtherStackedOnMe(slotStack, carriedStack, slot, action, player,
            createCarriedSlotAccess());
    }

    private SlotAccess createCarriedSlotAccess() {
        // Neither reads nor writes the cursor stack, unlike Minecraft, whose access gets and sets
        // the carried stack, so items that move stacks through it have no effect here.
        return new SlotAccess() {
        };
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack existing = slot.getItem();
                if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(stack, existing)) {
                    int total = existing.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(existing);
                    if (total <= max) {
                        stack.setCount(0);
                        existing.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (existing.getCount() < max) {
                        stack.shrink(max - existing.getCount());
                        existing.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
