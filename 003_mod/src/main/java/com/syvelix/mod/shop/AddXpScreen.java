/*
 * Popup for creating or changing a shop entry that sells experience, opened from a ShopScreen for
 * one category. The constructor's editIndex picks the mode: -1 adds, and a non-negative index
 * edits, with editEntry prefilling the two digit-only boxes. m_7856_ sizes and places the widgets
 * by ShopUI.getScale. m_88315_ redraws the panel and the box outlines at the same scaled offsets.
 * save() turns the box texts into a ShopEditPacket sent to the server, then returns to
 * parentScreen; key code 256 and the second button return without sending anything.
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

public class AddXpScreen extends Screen {
    private final ShopScreen parentScreen;
    private final String categoryName;
    /**
     * A negative value means add mode; save() clamps it to at least 0, so add mode sends index 0
     * with action add_xp.
     */
    private final int editIndex;
    private final ShopEntry editEntry;

    private EditBox xpBox;
    private EditBox priceBox;

    /**
     * These start at the unscaled size and are overwritten in m_7856_; m_88315_ reads them to
     * place the panel.
     */
    private int popupW = 260;
    private int popupH = 200;

    public AddXpScreen(ShopScreen parent, String categoryName) {
        this(parent, categoryName, -1, null);
    }

    public AddXpScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.m_237113_(editIndex >= 0 ? "编辑经验" : "添加经验"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    @Override
    protected void m_7856_() {
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null) f_96547_ = Minecraft.m_91087_().f_91062_;
        double scale = ShopUI.getScale(f_96544_);
        // With a scale of 1.5 the popup is 390 by 300, and top sits 150 above the screen centre.
        popupW = (int) Math.round(260 * scale);
        popupH = (int) Math.round(200 * scale);
        int cx = f_96543_ / 2, cy = f_96544_ / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        // 经验值输入
        float sf = (float) scale;
        // Each size rounds the scaled float, so at 1.5 the boxes are 120 by 24 and the buttons 90
        // by 30 with a 30 gap; m_88315_ recomputes boxW and boxH the same way so its outlines
        // match the boxes.
        int boxW = Math.round(80 * sf), boxH = Math.round(16 * sf), btnW = Math.round(60 * sf), btnH = Math.round(20 * sf), gap = Math.round(20 * sf);
        xpBox = new EditBox(f_96547_, cx - boxW / 2, top + (int) (48 * sf), boxW, boxH, Component.m_237113_("1"));
        xpBox.m_94182_(false);
        // The filter accepts only ASCII digits or an empty string, so no sign can be typed, but an
        // overlong number can still fail parsing.
        xpBox.m_94153_(s -> s.matches("\\d*"));
        // 编辑模式：填入当前经验值
        if (editEntry != null) {
            // extraData holds the XP amount as text; if it does not parse, the box keeps its
            // default content.
            try { xpBox.m_94144_(String.valueOf(Integer.parseInt(editEntry.extraData()))); } catch (NumberFormatException ignored) {}
        }
        m_142416_(xpBox);

        // 价格输入
        priceBox = new EditBox(f_96547_, cx - boxW / 2, top + (int) (86 * sf), boxW, boxH, Component.m_237113_("1"));
        priceBox.m_94182_(false);
        priceBox.m_94153_(s -> s.matches("\\d*"));
        // 编辑模式：填入当前价格
        if (editEntry != null) {
            priceBox.m_94144_(String.valueOf(editEntry.price()));
        }
        m_142416_(priceBox);

        // 保存/返回按钮
        int btnGroupW = 2 * btnW + gap;
        // The save and back buttons are centred as one group: at scale 1 the group is 60+20+60 =
        // 140 wide and starts 70 left of cx.
        int btnStartX = cx - btnGroupW / 2;
        int btnY = top + (int) (130 * sf);
        m_142416_(new ShopButton(btnStartX, btnY, btnW, btnH, Component.m_237113_("保存"),
                btn -> save()));
        m_142416_(new ShopButton(btnStartX + btnW + gap, btnY, btnW, btnH, Component.m_237113_("返回"),
                btn -> { if (f_96541_ == null) f_96541_ = Minecraft.m_91087_(); f_96541_.m_91152_(parentScreen); }));
    }

    /**
     * Both boxes must parse as int. An empty box or a value above Integer.MAX_VALUE makes parseInt
     * throw, and the method returns with nothing sent and the popup still open.
     */
    private void save() {
        // 解析经验值（≥1）
        int xpAmount;
        try {
            xpAmount = Integer.parseInt(xpBox.m_94155_());
            // The digit filter already rules out negatives, so in practice this lifts 0 to 1.
            if (xpAmount < 1) xpAmount = 1;
        } catch (NumberFormatException e) {
            return;
        }
        // 解析价格（≥0）
        int price;
        try {
            price = Integer.parseInt(priceBox.m_94155_());
            if (price < 0) price = 0;
        } catch (NumberFormatException e) {
            return;
        }

        String action = editIndex >= 0 ? "edit_xp" : "add_xp";
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        // The XP amount travels as a string; the trailing arguments are the same constants for
        // both actions.
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                action, categoryName,
                String.valueOf(xpAmount), "",
                price, Math.max(0, editIndex), false, "", 1, "", "", 1
        ));
        f_96541_.m_91152_(parentScreen);
        parentScreen.refreshFromConfig();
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
        // A one-pixel orange strip along the top edge, inset by 2 to match the cut corners of
        // fillRoundedRect.
        guiGraphics.m_280509_(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        float s = (float) ShopUI.getScale(f_96544_);
        // 标题
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, f_96539_.getString(), cx, top + (int) (8 * s),
                popupW - 10, 0xFFFFAA);
        // 提示文字
        Component hint = Component.m_237113_("此选项仅可设置购买经验");
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, hint.getString(), cx, top + (int) (22 * s),
                popupW - 10, 0xAAAAAA);

        // Children are drawn after the panel so they sit on top of it, and before the outlines and
        // labels so those overlay the boxes.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // 输入框文本框
        int boxW = Math.round(80 * s), boxH = Math.round(16 * s), boxX = cx - boxW / 2;
        // The y offsets 48 and 86 must equal those used in m_7856_, or the outlines drift away
        // from the boxes.
        drawBox(guiGraphics, boxX, top + (int) (48 * s), boxW, boxH, xpBox.m_93696_());
        drawBox(guiGraphics, boxX, top + (int) (86 * s), boxW, boxH, priceBox.m_93696_());

        // 标签
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, "每瓶经验值:", cx, top + (int) (36 * s),
                popupW - 20, 0xFFFFFF);
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, "价格:", cx, top + (int) (74 * s),
                popupW - 20, 0xFFFFFF);
    }

    /**
     * Draws four 1-pixel lines, each stopping 2 pixels short of the corners. The 0x55 alpha keeps
     * the text beneath visible, and the lines are brighter when focused is true.
     */
    private void drawBox(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean focused) {
        // 纯透明输入框，只绘制四条边框线，不遮挡文字和光标
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        // 上边框
        guiGraphics.m_280509_(x + 2, y, x + w - 2, y + 1, col);
        // 下边框
        guiGraphics.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, col);
        // 左边框
        guiGraphics.m_280509_(x, y + 2, x + 1, y + h - 2, col);
        // 右边框
        guiGraphics.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills, one narrowed by 2 on each side and one shortened by 2 at top and
     * bottom, leave a 2x2 notch at every corner.
     */
    private void fillRoundedRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        guiGraphics.m_280509_(x + 2, y, x + w - 2, y + h, color);
        guiGraphics.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (!handled) {
            // When no child took the click, every EditBox gets m_93692_(false), so a click on
            // empty panel space applies it to both boxes.
            for (GuiEventListener child : m_6702_()) {
                if (child instanceof EditBox editBox) editBox.m_93692_(false);
            }
        }
        return handled;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // This key returns to parentScreen directly and reports the event as handled, so super
        // never sees it.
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
