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
        this(id, playerInv,
                (StockBlockEntity) playerInv.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    // Server-side constructor
    public StockMenu(int id, Inventory playerInv, StockBlockEntity be) {
        super(PlayerShopRegistry.STOCK_MENU.get(), id);
        this.blockEntity = be;
        this.container = be;

        int rows = 6;
        int cols = 9;
        int extra = (rows - 4) * 18;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int slot = row * cols + col;
                int x = 8 + col * 18;
                int y = 18 + row * 18;
                this.m_38897_(new Slot(container, slot, x, y));
            }
        }

        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9,
                        8 + col * 18, 103 + row * 18 + extra));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 161 + extra));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(slotIndex);
        if (slot != null && slot.m_6657_()) {
            ItemStack slotStack = slot.m_7993_();
            itemstack = slotStack.m_41777_();

            if (slotIndex < 54) {
                if (!this.m_38903_(slotStack, 54, 90, true)) {
                    return ItemStack.f_41583_;
                }
            } else if (slotIndex >= 54 && slotIndex < 90) {
                if (!this.m_38903_(slotStack, 0, 54, false)) {
                    return ItemStack.f_41583_;
                }
            }

            if (slotStack.m_41619_()) {
                slot.m_269060_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }
        return itemstack;
    }

    @Override
    public boolean m_6875_(Player player) {
        return container.m_6542_(player);
    }

    public StockBlockEntity getBlockEntity() {
        return blockEntity;
    }
}
