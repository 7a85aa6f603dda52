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
        this(id, playerInventory, (MarketBlockEntity) playerInventory.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    public MarketMenu(int id, Inventory playerInventory, MarketBlockEntity be) {
        super(PlayerShopRegistry.MARKET_MENU.get(), id);
        this.blockEntity = be;
        this.container = be;

        int rows = 6;
        int cols = 9;
        int yOffset = (rows - 4) * 18;

        // 市场 6x9 槽位：最后两格为账本/钱袋特殊槽
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int slotIndex = row * cols + col;
                int x = 8 + col * 18;
                int y = 18 + row * 18;

                // 账本槽
                if (slotIndex == MarketBlockEntity.RECEIPT_BOOK_SLOT) {
                    this.m_38897_(new Slot(container, slotIndex, x, y) {
                        @Override
                        public boolean m_5857_(ItemStack stack) {
                            return stack.m_150930_(Items.f_42615_);
                        }
                    });
                }
                // 钱袋槽
                else if (slotIndex == MarketBlockEntity.BAG_SLOT) {
                    this.m_38897_(new Slot(container, slotIndex, x, y) {
                        @Override
                        public boolean m_5857_(ItemStack stack) {
                            return stack.m_150930_(ModItems.COIN_BAG.get());
                        }
                    });
                }
                // 普通主货槽
                else {
                    this.m_38897_(new Slot(container, slotIndex, x, y));
                }
            }
        }

        // 玩家背包 (27 格)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9,
                        8 + col * 18, 103 + row * 18 + yOffset));
            }
        }

        // 玩家快捷栏 (9 格)
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory, col,
                    8 + col * 18, 161 + yOffset));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int slotIndex) {
        ItemStack itemstack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(slotIndex);
        if (slot != null && slot.m_6657_()) {
            ItemStack existingItem = slot.m_7993_();
            itemstack = existingItem.m_41777_();
            if (slotIndex < 54) {
                // 从市场(0~53)Shift点击到玩家背包(54~89)
                if (!this.m_38903_(existingItem, 54, 90, true)) {
                    return ItemStack.f_41583_;
                }
            } else if (slotIndex >= 54 && slotIndex < 90) {
                // 从玩家背包(54~89)Shift点击到市场(0~53)
                if (!this.m_38903_(existingItem, 0, 54, false)) {
                    return ItemStack.f_41583_;
                }
            }
            if (existingItem.m_41619_()) slot.m_269060_(ItemStack.f_41583_);
            else slot.m_6654_();
        }
        return itemstack;
    }

    @Override
    public boolean m_6875_(Player player) {
        return this.container.m_6542_(player);
    }

    public MarketBlockEntity getBlockEntity() {
        return blockEntity;
    }
}
