// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.InventoryMenu: the player's own inventory screen
// menu (2x2 crafting grid kept as plain slots, armour, main inventory, hotbar, off-hand).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Lays out 46 slots: result 0, crafting grid 1-4, armour 5-8, main 9-35, hotbar 36-44, off-hand
 * 45. Unlike Minecraft, nothing is crafted, and the armour slots take any stack.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        SimpleContainer crafting = new SimpleContainer(5);
        addSlot(new Slot(crafting, 0, 154, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) addSlot(new Slot(crafting, 1 + j + i * 2, 98 + j * 18, 18 + i * 18));
        }
        for (int k = 0; k < 4; k++) addSlot(new Slot(inventory, 39 - k, 8, 8 + k * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean moved;
        // Never sends armour to its armour slot, unlike Minecraft.
        if (index < INV_SLOT_START) {
            moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        } else if (index < INV_SLOT_END) {
            moved = moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false);
        } else if (index < USE_ROW_SLOT_END) {
            moved = moveItemStackTo(stack, INV_SLOT_START, INV_SLOT_END, false);
        } else {
            moved = moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_END, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return stack.getCount() == copy.getCount() ? ItemStack.EMPTY : copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
