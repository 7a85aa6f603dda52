/*
 * Shows a popup over the shop where the player picks how many units of one ShopEntry to trade,
 * then sends a ModNetwork.TradePacket and returns to the ShopScreen it came from. m_7856_ computes
 * the scale factor and popup size, stores them in POPUP_W, POPUP_H and the icon fields, and adds
 * the quantity EditBox and buttons. m_88315_ reuses those fields to draw the panel, title, unit
 * price, icon and total. The EditBox responder feeds quantityCache so the displayed total follows
 * typing, while confirmTrade parses the box text again when sending.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class TradeConfirmScreen extends Screen {

    /**
     * These start at 220 but are overwritten in m_7856_, so drawing depends on layout having run
     * first.
     */
    private int POPUP_W = 220, POPUP_H = 220;
    private final ShopScreen parentScreen;
    private final ShopEntry entry;
    private EditBox quantityBox;
    /**
     * Holds the last positive integer typed into the box; text that does not parse, or parses to
     * zero or less, leaves the previous value in place.
     */
    private int quantityCache = 1;
    private int iconX, iconY, iconSize;

    public TradeConfirmScreen(ShopScreen parent, ShopEntry entry) {
        super(Component.m_237115_("gui.shop.trade_confirm"));
        this.parentScreen = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        }

        // The popup is 220x200 base units times the screen scale, capped at 70% of the width and
        // 70% of the height minus a 48-pixel band; with scale 1.5 on a 400x300 screen the base is
        // 330x300 and the caps are 280 and 176, so POPUP_W becomes 280 and POPUP_H 176.
        double scale = com.syvelix.mod.shop.ShopUI.getScale(this.f_96544_);
        int basePopupW = (int) Math.round(220.0 * scale);
        int basePopupH = (int) Math.round(200.0 * scale);
        int maxScreenW = (int) (this.f_96543_ * 0.70);
        int maxScreenH = (int) ((this.f_96544_ - 48) * 0.70);
        POPUP_H = Math.min(basePopupH, maxScreenH);
        POPUP_W = Math.min(basePopupW, maxScreenW);
        // sf shrinks every inner offset by the tighter of the scale and the cap ratios, so
        // children stay inside a capped popup; in the example above sf = min(1.5, 280/220,
        // 176/200) = 0.88.
        float sf = Math.min((float) scale, (float) Math.min(maxScreenW / 220.0, maxScreenH / 200.0));

        int cx = this.f_96543_ / 2;
        // The vertical centre leaves out the bottom 48 pixels, matching the 48 taken off the
        // height cap.
        int cy = (this.f_96544_ - 48) / 2;
        int pw = POPUP_W, ph = POPUP_H;
        int left = cx - pw / 2;
        int top = cy - ph / 2;

        int qtyW = Math.round(80f * sf), qtyH = Math.round(16f * sf);
        int bignum_small = Math.round(40f * sf), bignum_med = Math.round(50f * sf),
                bignum_large = Math.round(70f * sf), txtH = Math.round(20f * sf), bignumH = Math.round(16f * sf);
        this.quantityBox = new EditBox(this.f_96547_, left + (int)(60f*sf), top + (int)(56f*sf), qtyW, qtyH, Component.m_237115_("gui.shop.quantity"));
        this.quantityBox.m_94182_(false);
        this.quantityBox.m_94144_("1");
        // Only positive integers reach quantityCache; a NumberFormatException from partial or
        // empty text is ignored.
        this.quantityBox.m_94151_(s -> { try { int val = Integer.parseInt(s); if (val > 0) quantityCache = val; } catch (NumberFormatException ignored) {} });
        this.m_142416_(this.quantityBox);

        // The row of preset buttons sits 10 scaled units below the quantity box.
        int bignumY = top + (int)(56f*sf) + qtyH + (int)(10f*sf);
        this.iconSize = Math.round(32f * sf);
        int bn1x = left + (int)(15f*sf);
        int bn4x = bn1x + (int)(129f*sf);
        // Icon sits above the fourth quantity button, vertically centred between title and buttons
        this.iconX = bn4x + (bignum_med - iconSize) / 2;
        int titleY = top + (int)(8f*sf);
        // The title height is a fixed 9 pixels rather than scaled by sf, and titleY matches the y
        // where m_88315_ draws the title.
        int titleH = 9;
        int iconCenterY = ((titleY + titleH) + bignumY) / 2;
        this.iconY = iconCenterY - iconSize / 2;

        // Preset buttons only rewrite the box text; the responder then updates quantityCache, so
        // the total refreshes with no extra code.
        this.m_142416_(new ShopButton(bn1x, bignumY, bignum_small, bignumH, Component.m_237113_("×1"), b -> quantityBox.m_94144_("1")));
        this.m_142416_(new ShopButton(bn1x + (int)(43f*sf), bignumY, bignum_small, bignumH, Component.m_237113_("×10"), b -> quantityBox.m_94144_("10")));
        this.m_142416_(new ShopButton(bn1x + (int)(86f*sf), bignumY, bignum_small, bignumH, Component.m_237113_("×64"), b -> quantityBox.m_94144_("64")));
        this.m_142416_(new ShopButton(bn4x, bignumY, bignum_med, bignumH, Component.m_237113_("×999"), b -> quantityBox.m_94144_(String.valueOf(999))));

        // Action buttons sit txtH plus 5 scaled units above the line where m_88315_ draws the
        // total, keeping the two apart.
        int bottomY = top + ph - (int)(22f*sf);
        int by = bottomY - txtH - (int)(5f*sf);
        this.m_142416_(new ShopButton(left + (int)(30f*sf), by, bignum_large, txtH, Component.m_237115_("gui.shop.confirm"), b -> confirmTrade()));
        // Cancel returns to parentScreen without sending anything.
        this.m_142416_(new ShopButton(left + (int)(120f*sf), by, bignum_large, txtH, Component.m_237115_("gui.shop.cancel"), b -> this.f_96541_.m_91152_(parentScreen)));
    }

    /**
     * Reads the box text again instead of quantityCache, so non-numeric or non-positive text sends
     * nothing and keeps the popup open. Barter entries send 0 as the last TradePacket argument;
     * others send price times quantity, e.g. price 25 and quantity 10 send 250. The popup closes
     * only after a packet is sent.
     */
    private void confirmTrade() {
        try {
            int quantity = Integer.parseInt(quantityBox.m_94155_());
            if (quantity <= 0) return;

            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.TradePacket(
                        parentScreen.currentCategory, entry.itemId(), entry.tradeType(), quantity, 0));
            } else {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.TradePacket(
                        parentScreen.currentCategory, entry.itemId(), entry.tradeType(), quantity, entry.price() * quantity));
            }
            this.f_96541_.m_91152_(parentScreen);
        } catch (NumberFormatException ignored) {}
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x000000);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Falls back to the global Minecraft instance and its font in case drawing happens before
        // those fields are set.
        if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        }
        int cx = this.f_96543_ / 2;
        int cy = (this.f_96544_ - 48) / 2;
        int left = cx - POPUP_W / 2;
        int top = cy - POPUP_H / 2;

        // sf is recomputed each frame from the current screen size instead of being stored during
        // layout.
        float sf = Math.min((float) ShopUI.getScale(this.f_96544_),
                Math.min((float) (this.f_96543_ * 0.70) / 220.0f, (float) ((this.f_96544_ - 48) * 0.70) / 200.0f));
        // The panel is drawn before super draws the widgets so the box and buttons appear on top
        // of it; the accent line keeps the same 2-pixel inset as the corners.
        fillRoundedRect(g, left, top, POPUP_W, POPUP_H, 0xFF333333);
        g.m_280509_(left + 2, top, left + POPUP_W - 2, top + 1, 0xFFFFAA00);

        super.m_88315_(g, mx, my, pt);

        // Uses the same barter test as confirmTrade, so the labels match the packet variant that
        // would be sent.
        boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
        String displayName = entry.getDisplayName().getString();
        int qty = entry.quantity();
        String titleStr;
        if (isBarter) {
            String offerName = entry.createBarterOfferStack().m_41619_() ? "?" : entry.createBarterOfferStack().m_41786_().getString();
            int offerQ = Math.max(1, entry.barterItemQty());
            int goodsQ = Math.max(1, qty);
            // The barter title shows goods for the whole order, e.g. 2 goods per unit and
            // quantityCache 5 read x10.
            titleStr = "购买: " + displayName + " x" + (goodsQ * quantityCache);
        } else {
            String tradeType = entry.tradeType() == ShopEntry.TradeType.BUY ? "购买" : "出售";
            // The pack size is appended only when it exceeds 1.
            titleStr = tradeType + " - " + displayName + (qty > 1 ? " x" + qty : "");
        }
        Component title = Component.m_237113_(titleStr);
        FontUtil.drawAutoFitCentered(g, this.f_96547_, title.getString(), cx, top + (int)(8f*sf), POPUP_W - 10, 0xFFFFAA);

        if (!isBarter) {
            Component price = Component.m_237113_("单价: ¥" + entry.price());
            FontUtil.drawAutoFitText(g, this.f_96547_, price.getString(), left + (int)(15f*sf), top + (int)(38f*sf), POPUP_W - (int)(20f*sf), 0x88FF88);
        } else {
            int offerQ = Math.max(1, entry.barterItemQty());
            Component barterPrice = Component.m_237113_("单价: " + entry.createBarterOfferStack().m_41786_().getString() + " x" + offerQ);
            FontUtil.drawAutoFitText(g, this.f_96547_, barterPrice.getString(), left + (int)(15f*sf), top + (int)(38f*sf), POPUP_W - (int)(20f*sf), 0x88FF88);
        }

        ItemStack itemStack = entry.createStack();
        ItemIcons.render(g, itemStack, iconX, iconY);
        g.m_280509_(iconX, iconY, iconX + iconSize, iconY + 1, 0xFF444444);
        g.m_280509_(iconX, iconY + iconSize - 1, iconX + iconSize, iconY + iconSize, 0xFF444444);
        g.m_280509_(iconX, iconY, iconX + 1, iconY + iconSize, 0xFF444444);
        g.m_280509_(iconX + iconSize - 1, iconY, iconX + iconSize, iconY + iconSize, 0xFF444444);
        // The hover test includes both edges, so it also triggers one pixel past the icon's right
        // and bottom sides.
        if (mx >= iconX && mx <= iconX + iconSize && my >= iconY && my <= iconY + iconSize) {
            // A copy is renamed so customName affects only the tooltip; an empty stack falls back
            // to a text tooltip of displayName.
            var tooltipStack = itemStack.m_41777_();
            if (!entry.customName().isEmpty()) tooltipStack.m_41714_(Component.m_237113_(entry.customName()));
            if (!tooltipStack.m_41619_()) g.m_280153_(this.f_96547_, tooltipStack, mx, my);
            else g.m_280557_(this.f_96547_, Component.m_237113_(displayName), mx, my);
        }

        // The box outline turns brighter while m_93696_ reports true for the quantity box.
        drawBox(g, left + (int)(60f*sf), top + (int)(56f*sf), Math.round(80f*sf), Math.round(16f*sf), quantityBox.m_93696_());
        Component qtyLabel = Component.m_237113_("数量:");
        FontUtil.drawAutoFitText(g, this.f_96547_, qtyLabel.getString(), left + (int)(15f*sf), top + (int)(58f*sf), (int)(40f*sf), 0xFFFFFF);
        String totalStr;
        if (isBarter) {
            int offerQ = Math.max(1, entry.barterItemQty());
            String offerName = entry.createBarterOfferStack().m_41619_() ? "?" : entry.createBarterOfferStack().m_41786_().getString();
            // The barter total counts offer items, e.g. 3 per unit and quantityCache 5 give x15;
            // the money total is formatted with grouping separators, so 1234567 reads 1,234,567.
            totalStr = "总价: " + offerName + " x" + (offerQ * quantityCache);
        } else {
            int total = entry.price() * quantityCache;
            totalStr = "总价: ¥" + String.format("%,d", total);
        }
        FontUtil.drawAutoFitCentered(g, this.f_96547_, totalStr, cx, top + POPUP_H - (int)(22f*sf), POPUP_W - 20, 0xFFD700);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // When no child handles the click, m_93692_(false) is called on each EditBox.
        boolean result = super.m_6375_(mx, my, button);
        if (!result) {
            for (var w : this.m_6702_()) if (w instanceof EditBox eb) eb.m_93692_(false);
        }
        return result;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 always returns to parentScreen and reports the key as handled, without
        // sending a trade.
        if (keyCode == 256) { if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        } this.f_96541_.m_91152_(parentScreen); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Draws four one-pixel edges that stop two pixels short of each corner, in a translucent
     * colour.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.m_280509_(x+2, y, x+w-2, y+1, col); g.m_280509_(x+2, y+h-1, x+w-2, y+h, col);
        g.m_280509_(x, y+2, x+1, y+h-2, col); g.m_280509_(x+w-1, y+2, x+w, y+h-2, col);
    }

    /**
     * Two overlapping rectangles, each inset by 2 pixels on one axis, leave a 2x2 square unfilled
     * at every corner to suggest rounding.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color); g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }
}
