/*
 * Builds the container menu for a SyveLixBlockEntity by adding slots in a fixed order: the block's
 * 54 slots as a 6×9 grid (menu indices 0–53), then 27 player main-inventory slots (54–80) and 9
 * hotbar slots (81–89). Slot 52 accepts only written books and slot 53 only COIN_BAG.
 * quickMoveStack and SyveLixScreen both use these indices, so they depend on this order.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.block.SyveLixBlockEntity;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.registry.ModMenuTypes;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SyveLixMenu extends AbstractContainerMenu {
    private final SyveLixBlockEntity blockEntity;
    private final Container container;

    public SyveLixMenu(int syncId, Inventory playerInv, FriendlyByteBuf buf) {
        // Reads a block position from the buffer, casts the block entity at that position in the
        // player's level, and then builds the same layout as the direct constructor.
        this(syncId, playerInv, (SyveLixBlockEntity) playerInv.player.level().getBlockEntity(buf.readBlockPos()));
    }

    public SyveLixMenu(int syncId, Inventory playerInv, SyveLixBlockEntity be) {
        super(ModMenuTypes.SELL_BOX.get(), syncId);
        this.blockEntity = be;
        this.container = be;

        int containerRows = 6;
        int containerCols = 9;

        int y = 18;
        int row;
        // (6 - 4) * 18 = 36 px, two extra rows of 18 px, which moves the player rows down to
        // playerY 139 and hotbarY 197.
        int inventoryStartY = (containerRows - 4) * 18;

        // 货币袋 slot at index 53 (last slot), 交易单 slot at index 52
        for (row = 0; row < containerRows; ++row) {
            for (int col = 0; col < containerCols; ++col) {
                // Slots are indexed row by row. Row 5 at column 7 gives 52 at (134, 108), and
                // column 8 gives 53 at (152, 108), the last two cells of the bottom row.
                int slotIndex = row * containerCols + col;
                int slotX = 8 + col * 18;
                int slotY = y + row * 18;

                if (slotIndex == 52) {
                    // 交易单槽：只接受指定物品
                    this.addSlot(new Slot(container, slotIndex, slotX, slotY) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                            return stack.is(Items.WRITTEN_BOOK);
                        }
                    });
                } else if (slotIndex == 53) {
                    // 货币袋槽：只接受货币袋
                    this.addSlot(new Slot(container, slotIndex, slotX, slotY) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                            return stack.is((Item) ModItems.COIN_BAG.get());
                        }
                    });
                } else {
                    this.addSlot(new Slot(container, slotIndex, slotX, slotY));
                }
            }
        }

        int playerY = 103 + inventoryStartY;
        for (row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Reads player inventory indices 9–35 (col + row*9 + 9), so menu slot 54 maps to
                // inventory slot 9. The hotbar loop below maps menu slots 81–89 to inventory slots
                // 0–8.
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, playerY + row * 18));
            }
        }
        int hotbarY = 161 + inventoryStartY;
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(playerInv, col, 8 + col * 18, hotbarY));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Returns a copy of the stack from before the move, or EMPTY when nothing could be moved.
        ItemStack stack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            stack = slotStack.copy();
            if (slotIndex < 54) {
                // Sends block slots to the player range 54–89 (the end index 90 is exclusive). The
                // reverse flag fills from the end, so the hotbar is tried before the main
                // inventory.
                if (!this.moveItemStackTo(slotStack, 54, 90, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (slotIndex >= 54 && slotIndex < 90) {
                if (!this.moveItemStackTo(slotStack, 0, 54, false)) {
                    return ItemStack.EMPTY;
                }
            }
            // moveItemStackTo shrinks slotStack in place. An empty stack means everything moved
            // and the slot is cleared; otherwise the slot is only marked changed.
            if (slotStack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return stack;
    }

    @Override
    public boolean stillValid(Player player) {
        // Delegates to the block entity as a Container.
        return this.container.stillValid(player);
    }

    public SyveLixBlockEntity getBlockEntity() {
        return blockEntity;
    }
}
