/*
 * Shows a centred popup with four stacked buttons. Three open the item picker, command or XP entry
 * screen for the given category, passing on the same parent and category name so each can return
 * there, and the last goes back to the parent. The layout is rebuilt in init from the shop scale
 * factor, so it follows window resizes.
 */
package com.syvelix.mod.shop;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// 添加选择界面
public class AddItemTypeScreen extends Screen {
    private final ShopScreen parentScreen;
    private final String categoryName;
    private int popupW = 280;
    private int popupH = 200;

    public AddItemTypeScreen(ShopScreen parent, String categoryName) {
        super(Component.literal("选择添加类型"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void init() {
        double s = ShopUI.getScale(height);
        popupW = (int) Math.round(280 * s);
        popupH = (int) Math.round(200 * s);
        int px = (width - popupW) / 2;
        int py = (height - popupH) / 2;
        int bw = (int) Math.round(160 * s);
        int bh = (int) Math.round(28 * s);
        int gap = (int) Math.round(12 * s);
        int totalBtnH = 3 * bh + 2 * gap;
        // At scale 1 the buttons are 28 high with 12-pixel gaps, so the column of four is 108 + 40
        // = 148 tall. That gives startY = py + (200 - 148) / 2 = py + 26, which centres the column
        // vertically in the popup.
        int startY = py + (popupH - (totalBtnH + bh + gap)) / 2;
        int cx = px + (popupW - bw) / 2;

        addRenderableWidget(new ShopButton(cx, startY, bw, bh, Component.literal("物品"), b -> {
            minecraft.setScreen(new ShopItemPickerScreen(parentScreen, categoryName));
        }));
        addRenderableWidget(new ShopButton(cx, startY + bh + gap, bw, bh, Component.literal("指令"), b -> {
            minecraft.setScreen(new AddCommandScreen(parentScreen, categoryName));
        }));
        addRenderableWidget(new ShopButton(cx, startY + 2 * (bh + gap), bw, bh, Component.literal("经验"), b -> {
            minecraft.setScreen(new AddXpScreen(parentScreen, categoryName));
        }));
        addRenderableWidget(new ShopButton(cx, startY + 3 * (bh + gap), bw, bh, Component.literal("返回"), b -> {
            minecraft.setScreen(parentScreen);
        }));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key code. Escape returns to the parent shop screen instead of
        // closing the GUI.
        if (keyCode == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
