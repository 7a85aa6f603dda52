/*
 * A chooser popup for the kind of entry to add to a category: item, command or XP. Each choice
 * replaces this screen with its own form, passing along the same parent ShopScreen and category
 * name. A fourth button, or Escape, returns to the parent. Setup sizes and centres the four
 * stacked buttons.
 */
package com.syvelix.mod.shop;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AddItemTypeScreen extends Screen {

    /**
     * These are placeholder sizes; setup replaces both with scaled values.
     */
    private int popupW = 280;
    private int popupH = 200;
    private final ShopScreen parentScreen;
    private final String categoryName;

    public AddItemTypeScreen(ShopScreen parent, String categoryName) {
        super(Component.m_237113_("选择添加类型"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    @Override
    public boolean m_7043_() { return false; }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // A fully transparent fill, so no dimming is painted behind the buttons.
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x00000000);
    }

    @Override
    protected void m_7856_() {
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        double scale = ShopUI.getScale(this.f_96544_);
        popupW = (int) Math.round(280 * scale);
        popupH = (int) Math.round(200 * scale);

        int left = (this.f_96543_ - popupW) / 2;
        int top = (this.f_96544_ - popupH) / 2;

        int btnW = (int) Math.round(160 * scale);
        int btnH = (int) Math.round(28 * scale);
        int gap = (int) Math.round(12 * scale);
        int totalH = 3 * btnH + 2 * gap;
        // totalH covers three buttons and two gaps; the fourth button adds btnH+gap. At scale 1
        // the block is 148 tall, so startY is top+(200-148)/2 = top+26.
        int startY = top + (popupH - (totalH + btnH + gap)) / 2;
        int x = left + (popupW - btnW) / 2;

        this.m_142416_(new ShopButton(x, startY, btnW, btnH,
            Component.m_237113_("物品"), btn -> {
            if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
            // The form receives parentScreen rather than this chooser, so leaving the form returns
            // to the shop screen and skips this popup.
            f_96541_.m_91152_(new ShopItemPickerScreen(parentScreen, categoryName));
        }));

        this.m_142416_(new ShopButton(x, startY + btnH + gap, btnW, btnH,
            Component.m_237113_("指令"), btn -> {
            if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
            f_96541_.m_91152_(new AddCommandScreen(parentScreen, categoryName));
        }));

        this.m_142416_(new ShopButton(x, startY + 2 * (btnH + gap), btnW, btnH,
            Component.m_237113_("经验"), btn -> {
            if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
            f_96541_.m_91152_(new AddXpScreen(parentScreen, categoryName));
        }));

        this.m_142416_(new ShopButton(x, startY + 3 * (btnH + gap), btnW, btnH,
            Component.m_237113_("返回"), btn -> {
            if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
            f_96541_.m_91152_(parentScreen);
        }));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape (GLFW code 256) goes back to the parent screen.
        if (keyCode == 256) {
            if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
            this.f_96541_.m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
}
