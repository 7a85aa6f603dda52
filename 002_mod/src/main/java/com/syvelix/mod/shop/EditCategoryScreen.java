/*
 * Manages one shop category: rename it, move it up or down in the order, or delete it. Each action
 * sends a ShopEditPayload keyed by the category name. Rename and delete return to the parent
 * screen, while the move buttons leave this popup open so they can be pressed again. The footer
 * shows how many entries ShopConfig currently holds for the category.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// 编辑分类界面 - 重命名, 移动, 删除
public class EditCategoryScreen extends Screen {
    private final ShopScreen parentScreen;
    /**
     * This is the name at the time the popup opened. It stays the key for every payload and for
     * the title, even after a rename has been sent.
     */
    private final String categoryName;
    private EditBox nameBox;
    private int popupW = 240;
    private int popupH = 200;

    public EditCategoryScreen(ShopScreen parent, String categoryName) {
        super(Component.literal("编辑分类 - " + categoryName));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    @Override
    protected void init() {
        double s = ShopUI.getScale(height);
        popupW = (int) Math.round(240 * s);
        popupH = (int) Math.round(200 * s);
        int cx = width / 2, cy = height / 2;
        int px = cx - popupW / 2, py = cy - popupH / 2;

        nameBox = new EditBox(font, px + 60, py + 40, 140, 16, Component.literal("分类名称"));
        nameBox.setValue(categoryName);
        addRenderableWidget(nameBox);

        addRenderableWidget(new ShopButton(px + 30, py + 65, 80, 20, Component.literal("保存名称"), btn -> {
            // The typed name is trimmed first, so "  Tools " is compared and sent as "Tools".
            String newName = nameBox.getValue().trim();
            // A blank or unchanged name sends nothing, but the button still refreshes the parent
            // and closes the popup.
            if (!newName.isEmpty() && !newName.equals(categoryName)) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new ShopEditPayload("rename_category", categoryName, newName, "", 0, -1, false, "", 1, ""));
            }
            parentScreen.refreshFromConfig();
            minecraft.setScreen(parentScreen);
        }));
        addRenderableWidget(new ShopButton(px + 120, py + 65, 50, 20, Component.literal("上移"), btn -> {
            // Moves carry no new name and an index of -1. The screen is not changed, so the popup
            // stays open for repeated moves.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new ShopEditPayload("move_category_up", categoryName, "", "", 0, -1, false, "", 1, ""));
            parentScreen.refreshFromConfig();
        }));
        addRenderableWidget(new ShopButton(px + 175, py + 65, 50, 20, Component.literal("下移"), btn -> {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(new ShopEditPayload("move_category_down", categoryName, "", "", 0, -1, false, "", 1, ""));
            parentScreen.refreshFromConfig();
        }));
        addRenderableWidget(new ShopButton(px + 40, py + 95, 160, 20,
                Component.literal("删除此分类"), btn -> {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new ShopEditPayload("remove_category", categoryName, "", "", 0, -1, false, "", 1, ""));
            minecraft.setScreen(parentScreen);
            parentScreen.refreshFromConfig();
        }));
        addRenderableWidget(new ShopButton(px + 70, py + 135, 100, 20,
                Component.translatable("gui.shop.cancel"), btn -> minecraft.setScreen(parentScreen)));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int cx = width / 2, cy = height / 2;
        int px = cx - popupW / 2, py = cy - popupH / 2;

        guiGraphics.fill(0, 0, width, height, 0x00000000);
        fillRoundedRect(guiGraphics, px, py, popupW, popupH, 0xFF333333);
        guiGraphics.fill(px + 2, py, px + popupW - 2, py + 1, 0xFFFFAA00);

        // The title and labels are drawn after super.render so they appear above the widgets.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        FontUtil.drawAutoFitCentered(guiGraphics, font, "编辑分类", cx, py + 8, popupW - 10, 0xFFFFAA);
        FontUtil.drawAutoFitText(guiGraphics, font, "名称:", px + 15, py + 42, 40, 0xFFFFFF);

        // A category that ShopConfig does not know shows a count of 0 instead of dereferencing
        // null. When the category exists, the lookup runs twice each frame.
        int count = ShopConfig.getCategory(categoryName) != null ? ShopConfig.getCategory(categoryName).size() : 0;
        Component info = Component.literal("商品数: " + count);
        FontUtil.drawAutoFitCentered(guiGraphics, font, info.getString(), cx, py + popupH - 25, popupW - 20, 0x888888);
    }

    /**
     * Fills a narrowed and a shortened rectangle so the 2x2 corners stay empty, which gives the
     * popup rounded corners.
     */
    private void fillRoundedRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        guiGraphics.fill(x + 2, y, x + w - 2, y + h, color);
        guiGraphics.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape (GLFW key 256) goes back to the parent screen rather than closing the GUI.
        if (keyCode == 256) {
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
