/*
 * Builds the container menu for a stock block: 54 stock slots in six rows above the player's 27
 * inventory slots and 9 hotbar slots, with shift-clicks moving stacks between those two groups.
 * Both constructors end in the server-side one, which uses the block entity as the Container, so
 * menu slots edit its item list directly. Validity checks follow the block entity's owner rule.
 */
package com.syvelix.mod.playershop;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class StockMenu extends AbstractContainerMenu {

    private final StockBlockEntity blockEntity;
    private final Container container;

    // Client-side constructor
    public StockMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        // The opener must write the block position into the buffer, because the client looks up
        // the block entity at that position in its own level.
        this(id, playerInv,
                (StockBlockEntity) playerInv.player.level().getBlockEntity(buf.readBlockPos()));
    }

    // Server-side constructor
    public StockMenu(int id, Inventory playerInv, StockBlockEntity be) {
        super(PlayerShopRegistry.STOCK_MENU.get(), id);
        this.blockEntity = be;
        this.container = be;

        int rows = 6;
        int cols = 9;
        // The player inventory coordinates assume four container rows; each extra row adds 18
        // pixels, so six rows shift it down by 36.
        int extra = (rows - 4) * 18;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Menu slots 0-53 map straight onto stock slots 0-53 in row-major order.
                int slot = row * cols + col;
                int x = 8 + col * 18;
                int y = 18 + row * 18;
                this.addSlot(new Slot(container, slot, x, y));
            }
        }

        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9-35 are the main grid and become menu slots 54-80; the
                // hotbar indices 0-8 follow as menu slots 81-89.
                this.addSlot(new Slot(playerInv, col + row * 9 + 9,
                        8 + col * 18, 103 + row * 18 + extra));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 8 + col * 18, 161 + extra));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            itemstack = slotStack.copy();

            // Stock items go to menu slots 54-89, filled from the end so the hotbar is tried
            // before the main grid; player items go into stock slots 0-53 from the start.
            // Returning EMPTY when nothing moved tells the caller to stop.
            if (slotIndex < 54) {
                if (!this.moveItemStackTo(slotStack, 54, 90, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (slotIndex >= 54 && slotIndex < 90) {
                if (!this.moveItemStackTo(slotStack, 0, 54, false)) {
                    return ItemStack.EMPTY;
                }
            }

            // A drained source slot is cleared; otherwise it is only marked changed.
            if (slotStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return itemstack;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    public StockBlockEntity getBlockEntity() {
        return blockEntity;
    }
}
