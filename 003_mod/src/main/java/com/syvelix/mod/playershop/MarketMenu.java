/*
 * Menu for a market: its first 54 slots map one to one onto the block entity's slots, followed by
 * 27 player inventory slots and 9 hotbar slots. The server builds it from a block entity, while
 * the client rebuilds it from a block position read from the open-menu buffer. Shift-clicks move
 * stacks between menu range 0–53 and range 54–89, and validity is delegated to the block entity's
 * owner rule.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.registry.ModItems;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** 市场容器菜单：54 槽（6 排，含 2 个特殊槽）+ 标准 27 背包 + 9 快捷栏 */
public class MarketMenu extends AbstractContainerMenu {
    private final MarketBlockEntity blockEntity;
    private final Container container;

    public MarketMenu(int id, Inventory playerInventory, FriendlyByteBuf buf) {
        // Client-side constructor: it reads the position and casts the block entity found there,
        // so that position must hold a market.
        this(id, playerInventory, (MarketBlockEntity) playerInventory.player.level().getBlockEntity(buf.readBlockPos()));
    }

    public MarketMenu(int id, Inventory playerInventory, MarketBlockEntity be) {
        super(PlayerShopRegistry.MARKET_MENU.get(), id);
        this.blockEntity = be;
        this.container = be;

        int rows = 6;
        int cols = 9;
        // Extra downward shift of the player inventory for more than four container rows: (6 − 4)
        // × 18 = 36, putting inventory rows at y 139 and the hotbar at 197.
        int yOffset = (rows - 4) * 18;

        // 市场 6x9 槽位：最后两格为账本/钱袋特殊槽
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Menu slot index equals container slot index, so menu slots 52 and 53 are the
                // receipt and bag slots.
                int slotIndex = row * cols + col;
                int x = 8 + col * 18;
                int y = 18 + row * 18;

                // 账本槽
                if (slotIndex == MarketBlockEntity.RECEIPT_BOOK_SLOT) {
                    this.addSlot(new Slot(container, slotIndex, x, y) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                            // Limits manual placement to the same book item the block entity
                            // accepts in this slot.
                            return stack.is(Items.WRITTEN_BOOK);
                        }
                    });
                }
                // 钱袋槽
                else if (slotIndex == MarketBlockEntity.BAG_SLOT) {
                    this.addSlot(new Slot(container, slotIndex, x, y) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                            // Limits manual placement to the coin bag, matching the block entity's
                            // rule.
                            return stack.is(ModItems.COIN_BAG.get());
                        }
                    });
                }
                // 普通主货槽
                else {
                    this.addSlot(new Slot(container, slotIndex, x, y));
                }
            }
        }

        // 玩家背包 (27 格)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 are the three main rows; indices 0–8 are the hotbar added
                // below.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9,
                        8 + col * 18, 103 + row * 18 + yOffset));
            }
        }

        // 玩家快捷栏 (9 格)
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInventory, col,
                    8 + col * 18, 161 + yOffset));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(slotIndex);
        if (slot != null && slot.hasItem()) {
            ItemStack existingItem = slot.getItem();
            itemstack = existingItem.copy();
            // Menu indices 0–53 are the market, 54–80 the main inventory and 81–89 the hotbar.
            if (slotIndex < 54) {
                // 从市场(0~53)Shift点击到玩家背包(54~89)
                if (!this.moveItemStackTo(existingItem, 54, 90, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (slotIndex >= 54 && slotIndex < 90) {
                // 从玩家背包(54~89)Shift点击到市场(0~53)
                if (!this.moveItemStackTo(existingItem, 0, 54, false)) {
                    return ItemStack.EMPTY;
                }
            }
            // An emptied source slot is cleared and a partly moved one only marked changed. The
            // method returns the stack as it was before the move, or empty when nothing could
            // move.
            if (existingItem.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
        }
        return itemstack;
    }

    @Override
    public boolean stillValid(Player player) {
        // Delegates to the block entity, so only the owner, or anyone when there is no owner,
        // keeps the menu open.
        return this.container.stillValid(player);
    }

    public MarketBlockEntity getBlockEntity() {
        return blockEntity;
    }
}
