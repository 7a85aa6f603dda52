/*
 * Popup for managing one shop category of parentScreen: renaming it, moving it up or down, or
 * removing it. Each action button sends a ShopEditPacket whose action string names the operation
 * and whose second argument is the category name passed to the constructor, then calls
 * parentScreen.refreshFromConfig. Rename, remove and cancel also pass parentScreen to m_91152_.
 * The move buttons keep this popup open so they can be pressed repeatedly. m_88315_ draws the
 * scaled panel, the name box outline and a count of the category's entries read from ShopConfig.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class EditCategoryScreen extends Screen {
    private final ShopScreen parentScreen;
    /**
     * This name is fixed for the popup's life: after a rename it still holds the old name, and
     * every packet and the entry count use it.
     */
    private final String categoryName;

    private EditBox nameBox;

    private int popupW = 240;
    private int popupH = 200;

    public EditCategoryScreen(ShopScreen parent, String categoryName) {
        super(Component.m_237113_("编辑分类 - " + categoryName));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    @Override
    protected void m_7856_() {
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null) f_96547_ = Minecraft.m_91087_().f_91062_;
        double scale = ShopUI.getScale(f_96544_);
        popupW = (int) Math.round(240 * scale);
        // Only the panel size follows the scale; the widgets below use fixed pixel offsets from
        // top, so at scale 1.5 the panel grows to 360 by 300 while they keep their distances from
        // top.
        popupH = (int) Math.round(200 * scale);
        int cx = f_96543_ / 2, cy = f_96544_ / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        // 编辑名称
        nameBox = new EditBox(f_96547_, cx - 47, top + 44, 94, 11, Component.m_237113_("分类名称"));
        nameBox.m_94144_(categoryName);
        nameBox.m_94182_(false);
        m_142416_(nameBox);

        int btnH = 14, gap = 6;

        // 第一行：保存名称 + 上移 + 下移
        int btn1w = 54, btn2w = 34, btn3w = 34;
        int row1Total = btn1w + gap + btn2w + gap + btn3w;
        // The row is 54+6+34+6+34 = 134 wide, so it begins 67 left of cx.
        int row1StartX = cx - row1Total / 2;
        m_142416_(new ShopButton(row1StartX, top + 62, btn1w, btnH,
                Component.m_237113_("保存名称"),
                btn -> {
                    String newName = nameBox.m_94155_().trim();
                    if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
                    // Nothing is sent for a blank or unchanged name, but the refresh and the
                    // return to parentScreen still happen.
                    if (!newName.isEmpty() && !newName.equals(categoryName)) {
                        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                                "rename_category", categoryName,
                                newName, "", 0, -1, false, "", 1, "", "", 1));
                    }
                    parentScreen.refreshFromConfig();
                    f_96541_.m_91152_(parentScreen);
                }));
        m_142416_(new ShopButton(row1StartX + btn1w + gap, top + 62, btn2w, btnH,
                Component.m_237113_("上移"),
                btn -> {
                    if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
                    // A move leaves categoryName unchanged, so further presses target the same
                    // category.
                    ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                            "move_category_up", categoryName,
                            "", "", 0, -1, false, "", 1, "", "", 1));
                    parentScreen.refreshFromConfig();
                }));
        m_142416_(new ShopButton(row1StartX + btn1w + gap + btn2w + gap, top + 62, btn3w, btnH,
                Component.m_237113_("下移"),
                btn -> {
                    if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
                    ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                            "move_category_down", categoryName,
                            "", "", 0, -1, false, "", 1, "", "", 1));
                    parentScreen.refreshFromConfig();
                }));

        // 删除分类按钮
        int btn4w = 107;
        // Removal is sent on a single press; the 107-wide button is centred on cx.
        m_142416_(new ShopButton(cx - btn4w / 2, top + 80, btn4w, btnH,
                Component.m_237113_("删除此分类"),
                btn -> {
                    if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
                    ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                            "remove_category", categoryName,
                            "", "", 0, -1, false, "", 1, "", "", 1));
                    // Here m_91152_ runs before refreshFromConfig, the reverse of the order used
                    // by the rename button.
                    f_96541_.m_91152_(parentScreen);
                    parentScreen.refreshFromConfig();
                }));

        // 取消按钮
        int btn5w = 67;
        m_142416_(new ShopButton(cx - btn5w / 2, top + 98, btn5w, btnH,
                Component.m_237115_("gui.shop.cancel"),
                btn -> { if (f_96541_ == null) f_96541_ = Minecraft.m_91087_(); f_96541_.m_91152_(parentScreen); }));
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null) f_96547_ = Minecraft.m_91087_().f_91062_;
        int cx = f_96543_ / 2, cy = f_96544_ / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        // 背景板
        fillRoundedRect(guiGraphics, left, top, popupW, popupH, 0xFF333333);
        guiGraphics.m_280509_(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        // Children are drawn before the title, outline and labels, so those overlay them.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // 标题
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, "编辑分类", cx, top + 8,
                popupW - 10, 0xFFFFAA);

        // 文本框
        drawBox(guiGraphics, cx - 47, top + 44, 94, 11, nameBox.m_93696_());
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, "名称:", cx, top + 34, 100, 0xFFFFFF);

        // 商品计数
        int count = ShopConfig.getCategory(categoryName) != null ? ShopConfig.getCategory(categoryName).size() : 0;
        Component info = Component.m_237113_("商品数: " + count);
        // This is the only text placed from popupH, so it follows the scaled panel bottom: at
        // scale 1 it sits 175 below top.
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, info.getString(), cx, top + popupH - 25,
                popupW - 20, 0x888888);
    }

    /**
     * Same outline as in AddXpScreen: four translucent 1-pixel lines with the corners left open,
     * brighter when focused.
     */
    private void drawBox(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        guiGraphics.m_280509_(x + 2, y, x + w - 2, y + 1, col);
        guiGraphics.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, col);
        guiGraphics.m_280509_(x, y + 2, x + 1, y + h - 2, col);
        guiGraphics.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * The cross of two fills leaves a 2x2 gap at each corner so the panel looks rounded.
     */
    private void fillRoundedRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        guiGraphics.m_280509_(x + 2, y, x + w - 2, y + h, color);
        guiGraphics.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (!handled) {
            // An unhandled click calls m_93692_(false) on the name box, the only EditBox child.
            for (GuiEventListener child : m_6702_()) {
                if (child instanceof EditBox editBox) editBox.m_93692_(false);
            }
        }
        return handled;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 goes straight back to parentScreen without renaming and is not passed to
        // super.
        if (keyCode == 256) {
            if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
            f_96541_.m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
