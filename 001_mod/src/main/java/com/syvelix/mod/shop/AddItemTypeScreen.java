/*
 * Small chooser offering three kinds of shop entry (item, command or experience) plus a back
 * button. Each choice opens the matching screen for categoryName and passes the ShopScreen as
 * parent, so those screens return straight to the shop rather than here. No panel is drawn: render
 * only draws the buttons, and popupW/popupH serve only to centre them.
 */
package com.syvelix.mod.shop;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AddItemTypeScreen extends Screen {

    private int popupW = 280;
    private int popupH = 200;

    private final ShopScreen parentScreen;
    private final String categoryName;

    public AddItemTypeScreen(ShopScreen parent, String categoryName) {
        super(Component.literal("选择添加类型"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 空方法 — 不调用 super，阻止全局模糊效果，背景保持透明
    }

    @Override
    protected void init() {
        double scale = ShopUI.getScale(height);
        popupW = (int) Math.round(280 * scale);
        popupH = (int) Math.round(200 * scale);
        int left = (width - popupW) / 2;
        int top = (height - popupH) / 2;
        int btnW = (int) Math.round(160 * scale);
        int btnH = (int) Math.round(28 * scale);
        int gap = (int) Math.round(12 * scale);
        int totalH = 3 * btnH + 2 * gap;
        // Centres four buttons: the three buttons and two gaps in totalH, plus one more button and
        // gap for back. At scale 1: 3·28 + 2·12 = 108, plus 40 gives 148, so startY = top + 26.
        int startY = top + (popupH - (totalH + btnH + gap)) / 2;
        int x = left + (popupW - btnW) / 2;

        addRenderableWidget(new ShopButton(x, startY, btnW, btnH,
                Component.literal("物品"), btn -> { minecraft.setScreen(new ShopItemPickerScreen(parentScreen, categoryName)); }));
        addRenderableWidget(new ShopButton(x, startY + btnH + gap, btnW, btnH,
                Component.literal("指令"), btn -> { minecraft.setScreen(new AddCommandScreen(parentScreen, categoryName)); }));
        addRenderableWidget(new ShopButton(x, startY + 2 * (btnH + gap), btnW, btnH,
                Component.literal("经验"), btn -> { minecraft.setScreen(new AddXpScreen(parentScreen, categoryName)); }));
        addRenderableWidget(new ShopButton(x, startY + 3 * (btnH + gap), btnW, btnH,
                Component.literal("返回"), btn -> { minecraft.setScreen(parentScreen); }));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape (GLFW 256) returns to the shop screen.
        if (keyCode == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

}
