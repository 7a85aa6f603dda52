/*
 * Collects an XP-per-bottle amount and a price and sends them to the server as a ShopEditPayload,
 * either as a new entry or as a change to an existing one. An editIndex of -1 with a null entry
 * means adding. A non-negative index with an entry prefills both boxes and switches the action to
 * edit_xp. init builds the digit-only boxes and buttons, render draws the frame, labels and box
 * outlines around them, and save validates the input before returning to the parent.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

// 添加经验界面
public class AddXpScreen extends Screen {
    private final ShopScreen parentScreen;
    private final String categoryName;
    private EditBox xpBox;
    private EditBox priceBox;
    private int popupW = 260;
    private int popupH = 200;
    /**
     * Position of the edited entry within the category, or -1 when adding. It selects both the
     * title and the payload action.
     */
    private final int editIndex;
    private final ShopEntry editEntry;

    public AddXpScreen(ShopScreen parent, String categoryName) {
        this(parent, categoryName, -1, null);
    }

    public AddXpScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.literal(editIndex >= 0 ? "编辑经验" : "添加经验"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        double s = ShopUI.getScale(height);
        popupW = (int) Math.round(260 * s);
        popupH = (int) Math.round(200 * s);
        int cx = width / 2, cy = height / 2;
        int px = cx - popupW / 2, py = cy - popupH / 2;

        float ss = (float) s;
        int boxW = Math.round(80 * ss), boxH = Math.round(16 * ss);
        int btnW = Math.round(60 * ss), btnH = Math.round(20 * ss);

        xpBox = new EditBox(font, cx - boxW / 2, py + (int) (48 * ss), boxW, boxH, Component.literal("1"));
        xpBox.setBordered(false);
        // The filter rejects any edit that would leave a non-digit, so the box only ever holds an
        // empty string or a run of digits, never a sign.
        xpBox.setFilter(s2 -> s2.matches("\\d*"));
        if (editEntry != null) {
            // The amount is read back from the entry's extraData string. If that string is not an
            // int, the box is left empty.
            try { xpBox.setValue(String.valueOf(Integer.parseInt(editEntry.extraData()))); } catch (NumberFormatException ignored) {}
        }
        addRenderableWidget(xpBox);

        priceBox = new EditBox(font, cx - boxW / 2, py + (int) (86 * ss), boxW, boxH, Component.literal("1"));
        priceBox.setBordered(false);
        priceBox.setFilter(s2 -> s2.matches("\\d*"));
        if (editEntry != null) priceBox.setValue(String.valueOf(editEntry.price()));
        addRenderableWidget(priceBox);

        int bgap = Math.round(20 * ss);
        int btnGroupW = 2 * btnW + bgap;
        int bstartX = cx - btnGroupW / 2;
        int bY = py + (int) (130 * ss);
        addRenderableWidget(new ShopButton(bstartX, bY, btnW, btnH, Component.literal("保存"),
                btn -> save()));
        addRenderableWidget(new ShopButton(bstartX + btnW + bgap, bY, btnW, btnH, Component.literal("返回"),
                btn -> minecraft.setScreen(parentScreen)));
    }

    private void save() {
        int xpAmount;
        try {
            // An empty box, or a digit run too large for an int, throws here. save then returns
            // without sending and the popup stays open.
            xpAmount = Integer.parseInt(xpBox.getValue());
            // Zero is raised to 1, so typing "0" sends "1" and an entry never grants zero
            // experience per bottle.
            if (xpAmount < 1) xpAmount = 1;
        } catch (NumberFormatException e) { return; }
        int price;
        try {
            price = Integer.parseInt(priceBox.getValue());
            // A zero price is kept; only a negative one is clamped to 0.
            if (price < 0) price = 0;
        } catch (NumberFormatException e) { return; }

        String action = editIndex >= 0 ? "edit_xp" : "add_xp";
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new ShopEditPayload(action, categoryName, String.valueOf(xpAmount),
                        "", price, Math.max(0, editIndex), false, "", 1, ""));
        minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {

        int cx = width / 2, cy = height / 2;
        int px = cx - popupW / 2, py = cy - popupH / 2;

        // 弹窗背景
        fillRoundedRect(guiGraphics, px, py, popupW, popupH, 0xFF333333);
        guiGraphics.fill(px + 2, py, px + popupW - 2, py + 1, 0xFFFFAA00);

        float ss = (float) ShopUI.getScale(height);
        FontUtil.drawAutoFitCentered(guiGraphics, font, title.getString(), cx, py + (int) (8 * ss), popupW - 10, 0xFFFFAA);

        // 提示
        Component hint = Component.literal("此选项仅可设置购买经验瓶");
        FontUtil.drawAutoFitCentered(guiGraphics, font, hint.getString(), cx, py + (int) (22 * ss), popupW - 10, 0xAAAAAA);

        // Widgets are drawn after the popup fill so the boxes sit on top of it. The outlines and
        // labels follow so they overlay the borderless boxes.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // These sizes and offsets must match those used in init, or the outlines will not line up
        // with the edit boxes.
        int boxW = Math.round(80 * ss), boxH = Math.round(16 * ss);
        int boxX = cx - boxW / 2;
        drawBox(guiGraphics, boxX, py + (int) (48 * ss), boxW, boxH, xpBox.isFocused());
        drawBox(guiGraphics, boxX, py + (int) (86 * ss), boxW, boxH, priceBox.isFocused());

        FontUtil.drawAutoFitCentered(guiGraphics, font, "每瓶经验值:", cx, py + (int) (36 * ss), popupW - 20, 0xFFFFFF);
        FontUtil.drawAutoFitCentered(guiGraphics, font, "价格:", cx, py + (int) (74 * ss), popupW - 20, 0xFFFFFF);
    }

    /**
     * Draws a one-pixel outline whose edges stop two pixels short of each corner, in a colour that
     * depends on whether the box has focus.
     */
    private void drawBox(GuiGraphics g, int bx, int by, int bw, int bh, boolean f) {
        int c = f ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(bx + 2, by, bx + bw - 2, by + 1, c);
        g.fill(bx + 2, by + bh - 1, bx + bw - 2, by + bh, c);
        g.fill(bx, by + 2, bx + 1, by + bh - 2, c);
        g.fill(bx + bw - 1, by + 2, bx + bw, by + bh - 2, c);
    }

    /**
     * Two overlapping fills, one narrowed by 2 pixels horizontally and one vertically, leave each
     * 2x2 corner unpainted so the corners look rounded.
     */
    private void fillRoundedRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        guiGraphics.fill(x + 2, y, x + w - 2, y + h, color);
        guiGraphics.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // When no widget takes the click, every edit box loses focus. Clicking empty space
        // therefore hides the caret and switches drawBox to the unfocused colour.
        if (!handled) {
            for (GuiEventListener child : this.children()) {
                if (child instanceof EditBox eb) {
                    eb.setFocused(false);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
