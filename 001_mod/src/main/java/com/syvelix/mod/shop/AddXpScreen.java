/*
 * Editor for a shop entry that sells experience. Two digit-only boxes take the XP amount and the
 * price, and save sends them to the server as an add_xp or edit_xp ShopEditPayload, with the
 * amount as a decimal string. When editEntry is given, both boxes are pre-filled and the payload
 * carries editIndex. init places the widgets, while render recomputes the same popup rectangle and
 * offsets from the current scale to draw the panel, labels and box outlines, so an offset changed
 * in one must be changed in the other.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class AddXpScreen extends Screen {

    /**
     * Recomputed from the scale in init; render reads them to rebuild the popup rectangle.
     */
    private int popupW = 260;
    private int popupH = 200;

    private final ShopScreen parentScreen;
    private final String categoryName;
    private final int editIndex;
    private final ShopEntry editEntry;

    private EditBox xpBox;
    private EditBox priceBox;

    public AddXpScreen(ShopScreen parent, String categoryName) {
        this(parent, categoryName, -1, null);
    }

    public AddXpScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.literal(editIndex >= 0 ? "编辑经验" : "购买经验"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    @Override
    protected void init() {
        double scale = ShopUI.getScale(height);
        popupW = (int) Math.round(260 * scale);
        popupH = (int) Math.round(200 * scale);
        int cx = width / 2;
        int cy = height / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;
        float sf = (float) scale;
        int boxW = Math.round(80f * sf);
        int boxH = Math.round(16f * sf);
        int btnW = Math.round(60f * sf);
        int btnH = Math.round(20f * sf);

        // 经验值
        xpBox = new EditBox(font, cx - boxW / 2, top + (int)(48f * sf), boxW, boxH, Component.literal("1"));
        xpBox.setBordered(false);
        xpBox.setFilter(s -> s.matches("\\d*"));
        if (editEntry != null) {
            // extraData must be a plain integer; anything else leaves the box empty, and save then
            // refuses to send until a number is typed.
            try { xpBox.setValue(String.valueOf(Integer.parseInt(editEntry.extraData()))); }
            catch (NumberFormatException ignored) {}
        }
        addRenderableWidget(xpBox);

        // 价格
        priceBox = new EditBox(font, cx - boxW / 2, top + (int)(86f * sf), boxW, boxH, Component.literal("1"));
        priceBox.setBordered(false);
        priceBox.setFilter(s -> s.matches("\\d*"));
        if (editEntry != null) priceBox.setValue(String.valueOf(editEntry.price()));
        addRenderableWidget(priceBox);

        // 按钮
        int btnGap = Math.round(20f * sf);
        int btnGroupW = 2 * btnW + btnGap;
        // Centres save and back with a 20 scaled px gap; at scale 1 the group is 140 wide and
        // starts 70 left of centre.
        int btnStartX = cx - btnGroupW / 2;
        int btnY = top + (int)(130f * sf);
        addRenderableWidget(new ShopButton(btnStartX, btnY, btnW, btnH,
                Component.literal("保存"), btn -> save()));
        addRenderableWidget(new ShopButton(btnStartX + btnW + btnGap, btnY, btnW, btnH,
                Component.literal("返回"), btn -> minecraft.setScreen(parentScreen)));
    }

    private void save() {
        int xpAmount;
        // Empty input or a number beyond int range aborts without sending; amounts below 1 become
        // 1 and negative prices become 0.
        try { xpAmount = Integer.parseInt(xpBox.getValue()); if (xpAmount < 1) xpAmount = 1; } catch (NumberFormatException e) { return; }
        int price;
        try { price = Integer.parseInt(priceBox.getValue()); if (price < 0) price = 0; } catch (NumberFormatException e) { return; }

        String action = editIndex >= 0 ? "edit_xp" : "add_xp";
        PacketDistributor.sendToServer(new ShopEditPayload(action, categoryName,
                String.valueOf(xpAmount), "", price, Math.max(0, editIndex), false, "", 1, ""));

        minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 空方法 — 不调用 super，阻止全局模糊效果，背景保持透明
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        int cx = width / 2;
        int cy = height / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        // 背景
        fillRoundedRect(g, left, top, popupW, popupH, 0xFF333333);
        g.fill(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        // Offsets use the same (int) truncation as init, so the outlines drawn here line up with
        // the boxes placed there.
        float s = (float) ShopUI.getScale(height);
        FontUtil.drawAutoFitCentered(g, this.font, this.title.getString(), cx, top + (int)(8f * s), popupW - 10, 0xFFFFAA);
        Component hint = Component.literal("直接购买经验值，消耗金币");
        FontUtil.drawAutoFitCentered(g, this.font, hint.getString(), cx, top + (int)(22f * s), popupW - 10, 0xAAAAAA);

        // Widgets draw over the panel and title; the outlines and labels below go on top of them.
        super.render(g, mx, my, pt);

        // 输入框边框
        int boxW = Math.round(80f * s);
        int boxH = Math.round(16f * s);
        int boxX = cx - boxW / 2;
        drawBox(g, boxX, top + (int)(48f * s), boxW, boxH, xpBox.isFocused());
        drawBox(g, boxX, top + (int)(86f * s), boxW, boxH, priceBox.isFocused());

        // 标签文字（自适应字体）
        FontUtil.drawAutoFitCentered(g, this.font, "经验值:", cx, top + (int)(36f * s), popupW - 20, 0xFFFFFF);
        FontUtil.drawAutoFitCentered(g, this.font, "价格:", cx, top + (int)(74f * s), popupW - 20, 0xFFFFFF);
    }

    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        // The focused box outline is brighter; edges stop 2 px short of each corner.
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping fills leave the 2×2 corners unpainted, rounding the panel.
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // A click that no widget handles unfocuses both boxes.
        boolean handled = super.mouseClicked(mx, my, button);
        if (!handled) for (var w : this.children())
            if (w instanceof EditBox eb) eb.setFocused(false);
        return handled;
    }

    @Override public boolean keyPressed(int kc, int sc, int mod) {
        // Escape (key 256) goes back to the shop screen.
        if (kc == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(kc, sc, mod);
    }

    @Override
    public boolean isPauseScreen() { return false; }

}
