/*
 * Draws SyveLixMenu on the vanilla 54-slot chest texture. It puts coloured frames behind the
 * receipt slot (menu index 52) and the coin-bag slot (53), and shows a translatable hint tooltip
 * over either slot while it is empty. m_7856_ also adds a pricing button that opens PricingScreen,
 * but only when the local player passes m_7500_. The slot pixel offsets here repeat SyveLixMenu's
 * arithmetic, so a layout change there needs the same change here.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.shop.ShopButton;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

@SuppressWarnings("null")
public class SyveLixScreen extends AbstractContainerScreen<SyveLixMenu> {
    private static final ResourceLocation CONTAINER_BACKGROUND = new ResourceLocation("minecraft:textures/gui/container/generic_54.png");
    private static final int CONTAINER_ROWS = 6;

    public SyveLixScreen(SyveLixMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // 6排 + 玩家背包3排 + 主手栏 = 222高度
        this.f_97727_ = 222; // 18(头部) + 108(6排) + 96(背包) = 222
        // 222 - 94 = 128. It is set after f_97727_ so that it follows that value.
        this.f_97731_ = this.f_97727_ - 94; // 玩家背包标签位置
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // 确保字体已初始化
        if (this.f_96541_ == null) {
            this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        }
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
        if (player != null && player.m_7500_()) {
            String label = "定价管理";
            int btnW = this.f_96547_.m_92895_(label) + 12;
            int btnH = 14;
            // Right-aligns the button with the panel edge. For a 40 px label, btnW is 52, so the
            // button starts at f_97735_ + f_97726_ - 52 and sits btnH + 5 = 19 px above f_97736_.
            int buttonX = this.f_97735_ + this.f_97726_ - btnW;
            int buttonY = this.f_97736_ - btnH - 5;
            this.m_142416_(new ShopButton(buttonX, buttonY, btnW, btnH,
                Component.m_237113_(label),
                (button) -> {
                    net.minecraft.client.Minecraft.m_91087_().m_91152_(new PricingScreen());
                }));
        }
    }

    @Override
    protected void m_7286_(net.minecraft.client.gui.GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Centres the panel from f_96543_ and f_96544_. With f_97727_ at 222 and f_96544_ at 480,
        // y = 129.
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;

        // 绘制容器部分（6排）
        guiGraphics.m_280218_(CONTAINER_BACKGROUND, x, y, 0, 0,
            this.f_97726_, 6 * 18 + 17);

        // 绘制玩家背包部分
        guiGraphics.m_280218_(CONTAINER_BACKGROUND, x, y + 6 * 18 + 17,
            0, 126, this.f_97726_, 96);

        // 货币袋槽视觉指示器（金色边框）
        int bagSlotX = x + 8 + 8 * 18;
        // Same cell as menu slot 53: column 8 and row 5 give offsets (152, 108) from the panel
        // origin.
        int bagSlotY = y + 18 + 5 * 18;
        // An 18×18 fill one pixel outside the slot, then a 16×16 inner fill, leaves a 1 px
        // coloured frame. The order matters because the second fill covers the first one's centre.
        guiGraphics.m_280509_(bagSlotX - 1, bagSlotY - 1, bagSlotX + 17, bagSlotY + 17, 0xFFFFD700);
        guiGraphics.m_280509_(bagSlotX, bagSlotY, bagSlotX + 16, bagSlotY + 16, 0xFF2D2D2D);

        // 交易单槽视觉指示器（紫色边框）
        int receiptSlotX = x + 8 + 7 * 18;
        int receiptSlotY = y + 18 + 5 * 18;
        guiGraphics.m_280509_(receiptSlotX - 1, receiptSlotY - 1, receiptSlotX + 17, receiptSlotY + 17, 0xFFBB00FF);
        guiGraphics.m_280509_(receiptSlotX, receiptSlotY, receiptSlotX + 16, receiptSlotY + 16, 0xFF2D2D2D);
    }

    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ == null) {
            this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        }
        // The parent render runs first, so the hint tooltips below are drawn on top of it.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);

        int bagSlotX = this.f_97735_ + 8 + 8 * 18;
        int bagSlotY = this.f_97736_ + 18 + 5 * 18;
        // Both ends of the bounds are inclusive, so the hover area is 17×17 px starting at the
        // slot's top-left corner.
        if (mouseX >= bagSlotX && mouseX <= bagSlotX + 16
            && mouseY >= bagSlotY && mouseY <= bagSlotY + 16) {
            // Passes 53, the index the menu gives the coin-bag slot, to m_38853_. The hint is
            // drawn only when that stack passes m_41619_.
            ItemStack bagStack = ((SyveLixMenu) this.f_97732_).m_38853_(53).m_7993_();
            if (bagStack.m_41619_()) {
                guiGraphics.m_280557_(this.f_96547_,
                    Component.m_237115_("gui.syvelix.bag_slot"), mouseX, mouseY);
            }
        }

        int receiptSlotX = this.f_97735_ + 8 + 7 * 18;
        int receiptSlotY = this.f_97736_ + 18 + 5 * 18;
        if (mouseX >= receiptSlotX && mouseX <= receiptSlotX + 16
            && mouseY >= receiptSlotY && mouseY <= receiptSlotY + 16) {
            // Same check with index 52, the written-book slot.
            ItemStack receiptStack = ((SyveLixMenu) this.f_97732_).m_38853_(52).m_7993_();
            if (receiptStack.m_41619_()) {
                guiGraphics.m_280557_(this.f_96547_,
                    Component.m_237115_("gui.syvelix.receipt_slot"), mouseX, mouseY);
            }
        }
    }
}
