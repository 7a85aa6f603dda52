/*
 * Popup that edits one shop entry's trade limit. It opens with the entry's current mode and count,
 * lets the player pick one of three limit modes and type a count, and on confirm sends the
 * category, entry index, count and per-player flag to the server before returning to the parent
 * shop screen. The mode buttons, the count box and the selection frame share state through mode
 * and modeButtons, whose slots follow the enum's declaration order. Layout scales a 260 by 190
 * design size by the factor ShopUI.getScale gives for the screen height, and the drawing method
 * repeats the box geometry computed when the widgets are built.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SetItemLimitScreen extends Screen {

    /**
     * Design size of the popup in unscaled pixels; every offset below (52, 92, 136 and so on) is
     * measured in this space and multiplied by the scale.
     */
    private static final int DESIGN_W = 260;
    private static final int DESIGN_H = 190;

    private final ShopScreen parentScreen;
    private final String categoryName;
    /**
     * A negative value here is sent to the server as 0 by confirm.
     */
    private final int editIndex;
    /**
     * Limit the entry had when the screen opened, or 0 without an entry; used to refill the box
     * when a limited mode is chosen while it is empty.
     */
    private final int initialLimit;

    public enum LimitMode {
        UNLIMITED("无限"),
        GLOBAL("全体限制"),
        PER_PLAYER("单人限制");

        private final String label;
        LimitMode(String label) { this.label = label; }
        public String label() { return label; }

        /**
         * hasLimit wins over perPlayer: (false, true) still yields UNLIMITED, so an entry whose
         * limit is off opens in that mode.
         */
        public static LimitMode of(boolean hasLimit, boolean perPlayer) {
            if (!hasLimit) return UNLIMITED;
            return perPlayer ? PER_PLAYER : GLOBAL;
        }
    }

    /**
     * Scaled popup size, recomputed whenever the widgets are rebuilt and read by the drawing code
     * to place the background.
     */
    private int popupW = DESIGN_W;
    private int popupH = DESIGN_H;

    private EditBox limitBox;
    private LimitMode mode;
    /**
     * One slot per LimitMode, indexed by ordinal; drawSelectedMark looks buttons up this way, so
     * the loop that fills it must follow LimitMode.values() order.
     */
    private final AbstractWidget[] modeButtons = new AbstractWidget[3];

    public SetItemLimitScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.m_237113_("数量限制"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        // A missing entry opens as UNLIMITED with an initial limit of 0.
        this.initialLimit = editEntry == null ? 0 : editEntry.tradeLimit();
        this.mode = LimitMode.of(
                editEntry != null && editEntry.hasTradeLimit(),
                editEntry != null && editEntry.limitPerPlayer());
    }

    @Override
    protected void m_7856_() {
        // Fills the two inherited fields from Minecraft.m_91087_() when they are null, so the
        // EditBox below always gets a font.
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        // Example: with a scale of 1.5 the popup becomes 390 by 285 and is centred, so top is half
        // the screen height minus 142.
        double scale = ShopUI.getScale(this.f_96544_);
        this.popupW = (int) Math.round(DESIGN_W * scale);
        this.popupH = (int) Math.round(DESIGN_H * scale);

        int cx = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - popupH / 2;

        float sf = (float) scale;

        // Limit count input box
        int boxW = Math.round(90 * sf);
        int boxH = Math.round(16 * sf);
        int boxX = cx - boxW / 2;
        // The count box sits 52 design pixels below the popup top; the drawing method repeats this
        // 90 by 16 geometry to frame the box, so both places must change together.
        int boxY = top + (int) (52 * sf);
        limitBox = new EditBox(this.f_96547_, boxX, boxY, boxW, boxH, Component.m_237113_("0"));
        limitBox.m_94182_(false);
        // The filter admits only ASCII digit strings, including the empty one, so the only texts
        // parseInt can still reject are an empty box or a number beyond int range.
        limitBox.m_94153_(text -> text.matches("\\d*"));
        // A limit of 0 leaves the box empty; applyModeToBox then keeps it empty for UNLIMITED or
        // fills in 1 for a limited mode.
        if (initialLimit > 0) {
            limitBox.m_94144_(String.valueOf(initialLimit));
        }
        // Must run after limitBox is assigned, because applyModeToBox returns early while the box
        // is null.
        applyModeToBox();
        this.m_142416_(limitBox);

        // 3 mode buttons side by side
        int btnH = Math.round(20 * sf);
        int modeBtnW = Math.round(70 * sf);
        int modeGap = Math.round(10 * sf);
        // Example at scale 1.5: three 105-wide buttons with two 15-pixel gaps form a 345-wide
        // group starting 172 pixels left of centre.
        int modeGroupW = modeBtnW * 3 + modeGap * 2;
        int modeStartX = cx - modeGroupW / 2;
        int modeY = top + (int) (92 * sf);

        var modes = LimitMode.values();
        for (int i = 0; i < modes.length; i++) {
            LimitMode m = modes[i];
            // Each button's handler captures its own loop-local mode, so a click selects that mode
            // and not the last one iterated.
            modeButtons[i] = new ShopButton(modeStartX + i * (modeBtnW + modeGap), modeY, modeBtnW, btnH,
                    Component.m_237113_(m.label()), b -> selectMode(m));
            this.m_142416_(modeButtons[i]);
        }

        // Cancel and Confirm buttons
        int btnW = Math.round(70 * sf);
        int btnGap = Math.round(20 * sf);
        int groupW = btnW * 2 + btnGap;
        int btnStartX = cx - groupW / 2;
        int btnY = top + (int) (136 * sf);
        this.m_142416_(new ShopButton(btnStartX, btnY, btnW, btnH,
                Component.m_237113_("取消"), b -> this.f_96541_.m_91152_(this.parentScreen)));
        this.m_142416_(new ShopButton(btnStartX + btnW + btnGap, btnY, btnW, btnH,
                Component.m_237113_("确认"), b -> confirm()));
    }

    private void selectMode(LimitMode m) {
        this.mode = m;
        applyModeToBox();
    }

    /**
     * UNLIMITED passes false to m_94186_ and m_93692_ and empties the box; the limited modes pass
     * true to m_94186_ and refill an empty box with the opening limit or 1, so switching to
     * UNLIMITED and back discards a typed count.
     */
    private void applyModeToBox() {
        if (limitBox == null) return;
        if (mode == LimitMode.UNLIMITED) {
            limitBox.m_94186_(false);
            limitBox.m_94144_("");
            limitBox.m_93692_(false);
        } else {
            limitBox.m_94186_(true);
            if (limitBox.m_94155_().isEmpty()) {
                limitBox.m_94144_(String.valueOf(initialLimit > 0 ? initialLimit : 1));
            }
        }
    }

    /**
     * An empty box or a digit string beyond int range makes parseInt throw, and the screen then
     * stays open with nothing sent. A typed 0 is raised to 1, so a limited mode never sends 0, the
     * value UNLIMITED sends.
     */
    private void confirm() {
        int limit;
        if (this.mode == LimitMode.UNLIMITED) {
            limit = 0;
        } else {
            try {
                limit = Integer.parseInt(limitBox.m_94155_());
            } catch (NumberFormatException e) {
                return;
            }
            if (limit < 1) limit = 1;
        }
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.SetEntryLimitPacket(
                categoryName, Math.max(0, editIndex), limit, this.mode == LimitMode.PER_PLAYER));
        this.f_96541_.m_91152_(this.parentScreen);
        this.parentScreen.refreshFromConfig();
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Covers the whole screen with translucent black behind the popup.
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0000000);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        int cx = this.f_96543_ / 2;
        int left = cx - popupW / 2;
        int top = this.f_96544_ / 2 - popupH / 2;

        // Scale is fetched again rather than stored, so it must match the value used when the
        // widgets were built for the frame to line up with the box.
        float s = (float) ShopUI.getScale(this.f_96544_);

        // popup background
        fillRoundedRect(guiGraphics, left, top, popupW, popupH, 0xFF333333);
        guiGraphics.m_280509_(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        // Title
        FontUtil.drawAutoFitCentered(guiGraphics, this.f_96547_, this.f_96539_.getString(),
                cx, top + (int)(12 * s), popupW - 20, 0xFFFFAA);

        // Description
        FontUtil.drawAutoFitCentered(guiGraphics, this.f_96547_, "不限次数则可无限交易",
                cx, top + (int)(30 * s), popupW - 20, 0xAAAAAA);

        // Label
        FontUtil.drawAutoFitCentered(guiGraphics, this.f_96547_, "次数:",
                cx, top + (int)(38 * s), popupW - 20, 0xFFFFFF);

        // Widgets are drawn after the text and before the box frame and selection mark, so those
        // two overlay the widgets.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // EditBox border
        int boxW = Math.round(90 * s);
        int boxH = Math.round(16 * s);
        int boxX = cx - boxW / 2;
        int boxY = top + (int)(52 * s);
        // The frame is bright only when the mode is limited and m_93696_ is true; drawBox picks
        // among three colours.
        boolean editable = mode != LimitMode.UNLIMITED;
        drawBox(guiGraphics, boxX, boxY, boxW, boxH, editable && limitBox.m_93696_(), editable);

        // Active mode border
        if (mode != LimitMode.UNLIMITED) {
            drawSelectedMark(guiGraphics, mode);
        }
    }

    private void drawSelectedMark(GuiGraphics guiGraphics, LimitMode selected) {
        // The mode's ordinal indexes modeButtons; the null check covers drawing before the buttons
        // exist.
        int index = selected.ordinal();
        if (index < 0 || index >= modeButtons.length) return;
        AbstractWidget button = modeButtons[index];
        if (button == null) return;
        int col = 0xFFFFFFAA;
        int pad = 2;
        // draw a rectangle outline around the selected button
        guiGraphics.m_280509_(button.m_252754_() - pad, button.m_252907_() - pad, button.m_252754_() + button.m_5711_() + pad, button.m_252907_() - pad + 1, col);
        guiGraphics.m_280509_(button.m_252754_() - pad, button.m_252907_() + button.m_93694_(), button.m_252754_() + button.m_5711_() + pad, button.m_252907_() + button.m_93694_() + pad, col);
        guiGraphics.m_280509_(button.m_252754_() - pad, button.m_252907_() - pad, button.m_252754_() - pad + 1, button.m_252907_() + button.m_93694_() + pad, col);
        guiGraphics.m_280509_(button.m_252754_() + button.m_5711_(), button.m_252907_() - pad, button.m_252754_() + button.m_5711_() + pad, button.m_252907_() + button.m_93694_() + pad, col);
    }

    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused, boolean editable) {
        // Dim white when not editable, solid white when focused, dim grey otherwise.
        int col = !editable ? 0x55FFFFFF : (focused ? 0xFFFFFFFF : 0x55AAAAAA);
        // Each edge is 1 pixel thick and stops 2 pixels before the corners, giving the frame
        // clipped corners.
        g.m_280509_(x + 2, y, x + w - 2, y + 1, col);
        g.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.m_280509_(x, y + 2, x + 1, y + h - 2, col);
        g.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one inset 2 pixels horizontally and one inset 2 vertically,
        // leave each 2 by 2 corner unfilled to suggest rounding.
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks that no child widget handles drop focus from every EditBox on the screen, so
        // clicking empty space ends typing.
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (!handled) {
            for (GuiEventListener listener : this.m_6702_()) {
                if (listener instanceof EditBox editBox) {
                    editBox.m_93692_(false);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 returns to the parent screen without confirming and reports the key as
        // consumed.
        if (keyCode == 256) {
            this.f_96541_.m_91152_(this.parentScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }
}
