/*
 * A Minecraft client popup where the user picks how often a shop entry may be traded (unlimited,
 * one shared limit, or a limit per player) and enters the count. The constructor takes the mode
 * and starting count from the entry being edited. init lays out an edit box, three mode buttons
 * and cancel/confirm buttons, scaled from a 260x190 design size. selectMode and applyModeToBox
 * keep the box in step with the chosen mode. confirm sends a SetEntryLimitPacket to the server,
 * switches back to the parent screen and calls its refreshFromConfig. render draws the panel,
 * texts, box outline and selection frame every frame, using the same position formulas as init.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.SetEntryLimitPacket;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class SetItemLimitScreen extends Screen {

    /**
     * Constant order matters: init builds one button per constant in declaration order, and
     * drawSelectedMark finds a button by its ordinal.
     */
    public enum LimitMode {
        UNLIMITED("无限"),
        GLOBAL("全体限制"),
        PER_PLAYER("单人限制");

        private final String label;
        LimitMode(String label) { this.label = label; }
        public String label() { return label; }

        /**
         * perPlayer only counts when hasLimit is true, so (false, true) gives UNLIMITED and (true,
         * false) gives GLOBAL.
         */
        public static LimitMode of(boolean hasLimit, boolean perPlayer) {
            if (!hasLimit) return UNLIMITED;
            return perPlayer ? PER_PLAYER : GLOBAL;
        }
    }

    /**
     * Sizes at scale 1; init and render multiply them by ShopUI.getScale of the screen height.
     */
    private static final int DESIGN_W = 260, DESIGN_H = 190;

    private final ShopScreen parentScreen;
    private final String categoryName;
    /**
     * Entry position inside the category; confirm raises negative values to 0 before sending.
     */
    private final int editIndex;

    /**
     * Scaled popup size, set in init and read by render to place the panel.
     */
    private int popupW = DESIGN_W, popupH = DESIGN_H;
    private EditBox limitBox;
    private LimitMode mode;
    private final int initialLimit;
    /**
     * One slot per LimitMode constant, filled in init; the loop there indexes this array with each
     * constant's position, so the array length must match the number of modes.
     */
    private final AbstractWidget[] modeButtons = new AbstractWidget[3];

    public SetItemLimitScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.literal("数量限制"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        // A null entry starts unlimited with a count of 0.
        this.mode = editEntry == null ? LimitMode.UNLIMITED :
                LimitMode.of(editEntry.hasTradeLimit(), editEntry.limitPerPlayer());
        this.initialLimit = editEntry == null ? 0 : editEntry.tradeLimit();
    }

    @Override
    protected void init() {
        double scale = ShopUI.getScale(this.height);
        // At scale 1.5 the popup is round(390) x round(285), centred on the screen.
        popupW = (int) Math.round(DESIGN_W * scale);
        popupH = (int) Math.round(DESIGN_H * scale);
        int cx = this.width / 2;
        int top = this.height / 2 - popupH / 2;
        float sf = (float) scale;

        int boxW = Math.round(90 * sf);
        int boxH = Math.round(16 * sf);
        int boxX = cx - boxW / 2;
        // Offsets are truncated while sizes are rounded; render repeats these exact expressions so
        // its outline lines up with the box.
        int boxY = top + (int)(52 * sf);

        limitBox = new EditBox(this.font, boxX, boxY, boxW, boxH, Component.literal("0"));
        // The built-in border is off because render draws its own outline with drawBox.
        limitBox.setBordered(false);
        // Only digit strings, including the empty one, get through, so the parse in confirm fails
        // only on an empty box or a number beyond int range.
        limitBox.setFilter(s -> s.matches("\\d*"));
        // A stored limit of 0 leaves the box empty here.
        if (initialLimit > 0) limitBox.setValue(String.valueOf(initialLimit));
        // Runs after the value is set, so UNLIMITED clears it and the limited modes fill in a
        // default if it is empty.
        applyModeToBox();
        addRenderableWidget(limitBox);

        int btnH = Math.round(20 * sf);
        int modeBtnW = Math.round(70 * sf);
        int modeGap = Math.round(10 * sf);
        // At scale 1 the group is 70*3 + 10*2 = 230 px wide and starts at cx - 115.
        int modeGroupW = modeBtnW * 3 + modeGap * 2;
        int modeStartX = cx - modeGroupW / 2;
        int modeY = top + (int)(92 * sf);

        LimitMode[] modes = LimitMode.values();
        for (int i = 0; i < modes.length; i++) {
            final LimitMode m = modes[i];
            modeButtons[i] = new ShopButton(modeStartX + i * (modeBtnW + modeGap), modeY, modeBtnW, btnH,
                    Component.literal(m.label()), b -> selectMode(m));
            addRenderableWidget(modeButtons[i]);
        }

        int btnW = Math.round(70 * sf);
        int btnGap = Math.round(20 * sf);
        int groupW = btnW * 2 + btnGap;
        int btnStartX = cx - groupW / 2;
        int btnY = top + (int)(136 * sf);
        addRenderableWidget(new ShopButton(btnStartX, btnY, btnW, btnH,
                Component.literal("取消"), b -> this.minecraft.setScreen(parentScreen)));
        addRenderableWidget(new ShopButton(btnStartX + btnW + btnGap, btnY, btnW, btnH,
                Component.literal("确认"), b -> confirm()));
    }

    private void selectMode(LimitMode m) {
        this.mode = m;
        applyModeToBox();
    }

    private void applyModeToBox() {
        // Returns early until init has created the box.
        if (limitBox == null) return;
        if (mode == LimitMode.UNLIMITED) {
            limitBox.setEditable(false);
            // Choosing UNLIMITED throws away the typed count. Switching back refills it with
            // initialLimit, or with 1 when initialLimit is 0.
            limitBox.setValue("");
            limitBox.setFocused(false);
        } else {
            limitBox.setEditable(true);
            if (limitBox.getValue().isEmpty()) limitBox.setValue(String.valueOf(initialLimit > 0 ? initialLimit : 1));
        }
    }

    /**
     * In a limited mode an empty or too-large value leaves the screen open with nothing sent, and
     * values below 1 such as "0" are raised to 1. Unlimited always sends a limit of 0 with the
     * per-player flag false.
     */
    private void confirm() {
        int limit;
        if (mode == LimitMode.UNLIMITED) {
            limit = 0;
        } else {
            try {
                limit = Integer.parseInt(limitBox.getValue());
            } catch (NumberFormatException e) {
                return;
            }
            if (limit < 1) limit = 1;
        }
        PacketDistributor.sendToServer(new SetEntryLimitPacket(categoryName, Math.max(0, editIndex), limit, mode == LimitMode.PER_PLAYER));
        this.minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int cx = this.width / 2;
        int left = cx - popupW / 2;
        int top = this.height / 2 - popupH / 2;
        float scale = (float) ShopUI.getScale(this.height);

        fillRoundedRect(guiGraphics, left, top, popupW, popupH, 0xFF333333);
        // One-pixel orange line on the top edge, inset 2 px to match the notched corners drawn by
        // fillRoundedRect.
        guiGraphics.fill(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        FontUtil.drawAutoFitCentered(guiGraphics, this.font, this.title.getString(), cx, top + (int)(12 * scale), popupW - 20, 0xFFFFAA);
        FontUtil.drawAutoFitCentered(guiGraphics, this.font, "不限次数则可无限交易", cx, top + (int)(30 * scale), popupW - 20, 0xAAAAAA);
        FontUtil.drawAutoFitCentered(guiGraphics, this.font, "次数:", cx, top + (int)(38 * scale), popupW - 20, 0xFFFFFF);

        // Widgets are drawn over the panel and texts; the box outline and selection frame come
        // after so they sit on top of the widgets.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int boxW = Math.round(90 * scale);
        int boxH = Math.round(16 * scale);
        int boxX = cx - boxW / 2;
        int boxY = top + (int)(52 * scale);
        boolean editable = mode != LimitMode.UNLIMITED;
        drawBox(guiGraphics, boxX, boxY, boxW, boxH, editable && limitBox.isFocused(), editable);

        // UNLIMITED has a button but never gets a frame.
        if (mode != LimitMode.UNLIMITED) drawSelectedMark(guiGraphics, mode, scale, top, cx);
    }

    /**
     * Draws a frame from four fills with 2 px padding; the top and left edges are 1 px thick,
     * while the bottom and right edges fill the whole 2 px pad.
     */
    private void drawSelectedMark(GuiGraphics guiGraphics, LimitMode sel, float scale, int top, int cx) {
        int idx = sel.ordinal();
        if (idx < 0 || idx >= modeButtons.length) return;
        AbstractWidget btn = modeButtons[idx];
        if (btn == null) return;
        int col = 0xFFFFFFAA;
        int pad = 2;
        guiGraphics.fill(btn.getX() - pad, btn.getY() - pad, btn.getX() + btn.getWidth() + pad, btn.getY() - pad + 1, col);
        guiGraphics.fill(btn.getX() - pad, btn.getY() + btn.getHeight(), btn.getX() + btn.getWidth() + pad, btn.getY() + btn.getHeight() + pad, col);
        guiGraphics.fill(btn.getX() - pad, btn.getY() - pad, btn.getX() - pad + 1, btn.getY() + btn.getHeight() + pad, col);
        guiGraphics.fill(btn.getX() + btn.getWidth(), btn.getY() - pad, btn.getX() + btn.getWidth() + pad, btn.getY() + btn.getHeight() + pad, col);
    }

    private void drawBox(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean focused, boolean editable) {
        // Dim white when the box can't be edited, bright white when focused, dim grey otherwise.
        int col = !editable ? 0x55FFFFFF : (focused ? 0xFFFFFFFF : 0x55AAAAAA);
        guiGraphics.fill(x + 2, y, x + w - 2, y + 1, col);
        guiGraphics.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        guiGraphics.fill(x, y + 2, x + 1, y + h - 2, col);
        guiGraphics.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills leave 2x2 px gaps at each corner, giving a rounded look.
     */
    private void fillRoundedRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        guiGraphics.fill(x + 2, y, x + w - 2, y + h, color);
        guiGraphics.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click that no widget handles removes focus from every edit box.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (!handled) {
            for (GuiEventListener listener : this.children()) {
                if (listener instanceof EditBox eb) eb.setFocused(false);
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key; it returns to the parent shop screen instead of closing
        // every screen.
        if (keyCode == 256) {
            this.minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
