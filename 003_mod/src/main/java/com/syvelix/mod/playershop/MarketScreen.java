/*
 * Client screen for the market menu that draws the vanilla 54-slot chest texture in two pieces and
 * highlights the receipt-book and coin-bag slots. Each of those slots gets a colored one-pixel
 * frame around a dark fill, plus a small scaled label and a hover tooltip while it is empty. Their
 * pixel positions are computed from row 5 and columns 7 and 8 using the menu's 8 + col × 18, 18 +
 * row × 18 layout, so a layout change must be made in both places.
 */
package com.syvelix.mod.playershop;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** 市场容器客户端界面：绘制 6x9 槽位 GUI */
public class MarketScreen extends AbstractContainerScreen<MarketMenu> {
    private static final ResourceLocation CONTAINER_BACKGROUND = new ResourceLocation("minecraft:textures/gui/container/generic_54.png");

    private static final int CONTAINER_ROWS = 6;

    public MarketScreen(MarketMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // 222 pixels tall: 114 for the title, borders and player inventory, plus 108 for six rows.
        // The inventory label sits 94 above the bottom, at y 128.
        this.f_97727_ = 114 + CONTAINER_ROWS * 18;
        this.f_97731_ = this.f_97727_ - 94;
    }

    /**
     * Falls back to the global client instance and its font when either field is still null after
     * the base init.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        }
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Centers the panel in the window, the same top-left corner the base class uses for slots.
        int x = (this.f_96543_ - this.f_97726_) / 2;
        int y = (this.f_96544_ - this.f_97727_) / 2;

        // 沿用原版 generic_54 贴图绘制槽位/边框。
        guiGraphics.m_280218_(CONTAINER_BACKGROUND, x, y, 0, 0, this.f_97726_, CONTAINER_ROWS * 18 + 17);
        // The second piece is the 96-pixel inventory section, taken from texture row 126 and
        // placed right under the 125-pixel top section (17 title pixels plus 6 × 18).
        guiGraphics.m_280218_(CONTAINER_BACKGROUND, x, y + CONTAINER_ROWS * 18 + 17, 0, 126, this.f_97726_, 96);

        // 账本槽背景（第6行第8列 -> row=5, col=7）
        int receiptSlotX = x + 8 + 7 * 18;
        // Row 5, column 7 is container slot 52: x + 134, y + 108, exactly where the menu puts that
        // slot.
        int receiptSlotY = y + 18 + 5 * 18;
        // 绘制紫色边框提示
        guiGraphics.m_280509_(receiptSlotX - 1, receiptSlotY - 1, receiptSlotX + 17, receiptSlotY + 17, 0xFFBB00FF);
        // The outer fill spans −1 to +17, so once this 16 × 16 dark square covers the slot area, a
        // one-pixel colored frame remains.
        guiGraphics.m_280509_(receiptSlotX, receiptSlotY, receiptSlotX + 16, receiptSlotY + 16, 0xFF2D2D2D);

        // The label is drawn only while the slot is empty.
        if (!this.f_97732_.m_38853_(MarketBlockEntity.RECEIPT_BOOK_SLOT).m_6657_()) {
            Component bookLabel = Component.m_237115_("gui.syvelix.market_receipt_slot");
            int w = this.f_96547_.m_92852_(bookLabel);
            // Shrinks the label to fit 14 pixels: a 28-pixel label scales to 0.5, and labels 14
            // pixels or narrower stay at 1.0.
            float scale = Math.min(1.0f, 14.0f / (float) w);
            guiGraphics.m_280168_().m_85836_();
            // Centers the scaled text on the slot's middle, x + 8, and sets it 12 pixels down,
            // near the slot's lower edge.
            guiGraphics.m_280168_().m_252880_(receiptSlotX + 8 - ((float) w * scale) / 2.0f, receiptSlotY + 12, 0);
            guiGraphics.m_280168_().m_85841_(scale, scale, 1.0f);
            guiGraphics.m_280430_(this.f_96547_, bookLabel, 0, 0, 0xFFAAAAAA);
            // Restores the saved transform so the scale does not affect later drawing.
            guiGraphics.m_280168_().m_85849_();
        }

        // 钱袋槽背景（第6行第9列 -> row=5, col=8）
        int bagSlotX = x + 8 + 8 * 18;
        // Column 8 is slot 53, 18 pixels right of the receipt slot.
        int bagSlotY = y + 18 + 5 * 18;
        // 绘制金色边框提示
        guiGraphics.m_280509_(bagSlotX - 1, bagSlotY - 1, bagSlotX + 17, bagSlotY + 17, 0xFFFFD700);
        guiGraphics.m_280509_(bagSlotX, bagSlotY, bagSlotX + 16, bagSlotY + 16, 0xFF2D2D2D);

        if (!this.f_97732_.m_38853_(MarketBlockEntity.BAG_SLOT).m_6657_()) {
            Component bagLabel = Component.m_237115_("gui.syvelix.market_bag_slot");
            int w2 = this.f_96547_.m_92852_(bagLabel);
            // Same fit-to-14-pixels scaling and centering as the receipt label.
            float scale2 = Math.min(1.0f, 14.0f / (float) w2);
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(bagSlotX + 8 - ((float) w2 * scale2) / 2.0f, bagSlotY + 12, 0);
            guiGraphics.m_280168_().m_85841_(scale2, scale2, 1.0f);
            guiGraphics.m_280430_(this.f_96547_, bagLabel, 0, 0, 0xFFAAAAAA);
            guiGraphics.m_280168_().m_85849_();
        }
    }

    /**
     * Repeats the init fallback before each frame, so the font used below is set.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        // Draws the hovered item's tooltip after the base render.
        this.m_280072_(guiGraphics, mouseX, mouseY);

        // 钱袋/账本槽 tooltip
        int receiptSlotX = this.f_97735_ + 8 + 7 * 18;
        int receiptSlotY = this.f_97736_ + 18 + 5 * 18;
        // The hit test includes both edges, so it spans 17 pixels. It fires only while the slot is
        // empty, so an occupied slot shows just its item's tooltip.
        if (mouseX >= receiptSlotX && mouseX <= receiptSlotX + 16 && mouseY >= receiptSlotY && mouseY <= receiptSlotY + 16 && !this.f_97732_.m_38853_(MarketBlockEntity.RECEIPT_BOOK_SLOT).m_6657_()) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("gui.syvelix.market_receipt_slot"), mouseX, mouseY);
        }
        int bagSlotX = this.f_97735_ + 8 + 8 * 18;
        int bagSlotY = this.f_97736_ + 18 + 5 * 18;
        // Same inclusive hit test and empty-slot condition for the bag slot one column to the
        // right.
        if (mouseX >= bagSlotX && mouseX <= bagSlotX + 16 && mouseY >= bagSlotY && mouseY <= bagSlotY + 16 && !this.f_97732_.m_38853_(MarketBlockEntity.BAG_SLOT).m_6657_()) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237115_("gui.syvelix.market_bag_slot"), mouseX, mouseY);
        }
    }
}
