/*
 * Client-side popup that asks how many units of one shop entry to trade, shows the unit and total
 * cost, and on confirm sends a TradePayload to the server. init sizes and places each widget from
 * a scale factor based on screen height, capped so the popup fits in 70% of the space above the
 * bottom 48 pixels. render recomputes the same geometry every frame to draw the panel, texts, icon
 * and frames around those widgets. The quantity box feeds quantityCache, which drives the live
 * totals, while confirm parses the box text itself. Confirm, Cancel and Escape all return to the
 * parent shop screen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.TradePayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class TradeConfirmScreen extends Screen {
    /**
     * Starting values only; init replaces both with the scaled, capped size.
     */
    private int popupW = 220, popupH = 220;
    private final ShopScreen parentScreen;
    private final ShopEntry entry;
    private EditBox quantityBox;
    /**
     * Last positive number typed into the quantity box; empty, non-numeric or non-positive text
     * leaves it unchanged, so totals keep the previous valid amount.
     */
    private int quantityCache = 1;
    // Item icon rendering
    private int iconX, iconY, iconSize;

    public TradeConfirmScreen(ShopScreen parent, ShopEntry entry) {
        super(Component.translatable("gui.shop.trade_confirm"));
        this.parentScreen = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        // The 220 by 200 design size is scaled by height: at height 920 the scale is 920 / 460 =
        // 2.0, giving 440 by 400 before the caps below.
        double scale = ShopUI.getScale(height);
        int baseW = (int) Math.round(220 * scale);
        int baseH = (int) Math.round(200 * scale);
        // Cap popup so it never exceeds 70% of available screen space
        int maxW = (int)(width * 0.70);
        int maxH = (int)((height - 48) * 0.70);
        // Worked cap: width 300 and height 460 give scale 1.0, maxW 210 and maxH 288, so the popup
        // is 210 wide and sf = min(1.0, 210/220, 288/200) ≈ 0.95.
        popupW = Math.min(baseW, maxW);
        popupH = Math.min(baseH, maxH);
        // If popup was capped, reduce scale for inner elements proportionally
        float sf = Math.min((float) scale, (float) Math.min(maxW / 220.0, maxH / 200.0));

        // Centred within the height minus a 48-pixel band at the bottom; render uses the same
        // formula so its drawing lines up with these widgets.
        int cx = width / 2;
        int cy = (height - 48) / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        // Inner sizes use sf rather than scale, so controls shrink along with a capped popup.
        int boxW = Math.round(80 * sf), boxH = Math.round(16 * sf);
        int btnWSmall = Math.round(40 * sf), btnWMed = Math.round(50 * sf), btnWBig = Math.round(70 * sf);
        int btnH = Math.round(20 * sf);
        int btnShortH = Math.round(16 * sf);

        // Quantity edit box
        quantityBox = new EditBox(font, left + (int)(60 * sf), top + (int)(56 * sf), boxW, boxH, Component.translatable("gui.shop.quantity"));
        // The built-in border is off because render draws its own frame with drawBox.
        quantityBox.setBordered(false);
        quantityBox.setValue("1");
        // Runs on every text change, including the quick buttons' setValue calls, keeping
        // quantityCache in step for render.
        quantityBox.setResponder(s -> {
            try {
                int v = Integer.parseInt(s);
                if (v > 0) quantityCache = v;
            } catch (NumberFormatException ignored) {}
        });
        addRenderableWidget(quantityBox);

        // Quantity quick buttons
        int qtyBtnY = top + (int)(56 * sf) + boxH + (int)(10 * sf);
        // Item icon placement
        iconSize = Math.round(32 * sf);
        int btnStartX = left + (int)(15 * sf);
        // At sf 1 the icon is 32 wide and the ×999 button 50, so iconX sits 9 pixels right of that
        // button's left edge.
        int fourthBtnX = btnStartX + (int)(129 * sf);
        // X centered on 4th quantity button (×999)
        iconX = fourthBtnX + (btnWMed - iconSize) / 2;
        // The title is drawn at top plus 8 scaled pixels, so its bottom is one font line below
        // that.
        int titleBottom = top + (int)(8 * sf) + font.lineHeight;
        int centerY = (titleBottom + qtyBtnY) / 2;
        // Y: center icon vertically between title bottom and qty buttons
        iconY = centerY - iconSize / 2;

        // Quick buttons only set the box text; the responder then updates quantityCache.
        addRenderableWidget(new ShopButton(btnStartX, qtyBtnY, btnWSmall, btnShortH, Component.literal("×1"), btn -> quantityBox.setValue("1")));
        addRenderableWidget(new ShopButton(btnStartX + (int)(43 * sf), qtyBtnY, btnWSmall, btnShortH, Component.literal("×10"), btn -> quantityBox.setValue("10")));
        addRenderableWidget(new ShopButton(btnStartX + (int)(86 * sf), qtyBtnY, btnWSmall, btnShortH, Component.literal("×64"), btn -> quantityBox.setValue("64")));
        // Fourth button — ×999
        addRenderableWidget(new ShopButton(fourthBtnX, qtyBtnY, btnWMed, btnShortH, Component.literal("×999"), btn -> quantityBox.setValue(String.valueOf(999))));

        // Confirm / Cancel
        int totalY = top + popupH - (int)(22 * sf);
        // Confirm and Cancel sit one button height plus a small gap above the total line, which
        // render draws at popupH minus 22 scaled pixels.
        int confirmY = totalY - btnH - (int)(5 * sf);
        addRenderableWidget(new ShopButton(left + (int)(30 * sf), confirmY, btnWBig, btnH, Component.translatable("gui.shop.confirm"), btn -> confirmTrade()));
        // Cancel reopens the parent screen without sending anything.
        addRenderableWidget(new ShopButton(left + (int)(120 * sf), confirmY, btnWBig, btnH, Component.translatable("gui.shop.cancel"), btn -> minecraft.setScreen(parentScreen)));
    }

    /**
     * Parses the box text rather than using quantityCache, so unparseable or non-positive text
     * sends nothing and keeps the popup open.
     */
    private void confirmTrade() {
        try {
            int quantity = Integer.parseInt(quantityBox.getValue());
            if (quantity <= 0) return;

            // Barter entries send 0 as the price field because their cost is in items; others send
            // unit price times quantity, e.g. 25 × 10 = 250.
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                // Barter trade
                PacketDistributor.sendToServer(new TradePayload(
                        parentScreen.currentCategory, entry.itemId(),
                        entry.tradeType(), quantity, 0));
            } else {
                // Normal legacy trade
                PacketDistributor.sendToServer(new TradePayload(
                        parentScreen.currentCategory, entry.itemId(),
                        entry.tradeType(), quantity, entry.price() * quantity));
            }
            // Returns to the parent screen as soon as the payload is sent, without waiting for a
            // reply.
            minecraft.setScreen(parentScreen);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Draws nothing, so the default screen background is skipped.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Geometry is recomputed from the current width and height with the same formulas as init
        // instead of being stored.
        int cx = width / 2;
        int cy = (height - 48) / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;
        float maxSfW = (float)(width * 0.70) / 220f;
        float maxSfH = (float)((height - 48) * 0.70) / 200f;
        float sf = Math.min((float) ShopUI.getScale(height), Math.min(maxSfW, maxSfH));
        // Background
        fillRoundedRect(g, left, top, popupW, popupH, 0xFF333333);
        // A one-pixel accent line on the top edge, inset 2 pixels to match the cut corners.
        g.fill(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        // Widgets are drawn after the panel so they sit on it, and the texts below are drawn over
        // them.
        super.render(g, mx, my, pt);

        // Title
        boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
        String displayName = entry.getDisplayName().getString();
        int qty = entry.quantity();
        String titleStr;
        // Barter titles show goods per unit times the current quantity, e.g. 4 per unit for 3
        // units shows x12; other titles show only the per-unit count, and only when it is above 1.
        if (isBarter) {
            String offerName = entry.createBarterOfferStack().isEmpty() ? "?" : entry.createBarterOfferStack().getHoverName().getString();
            int offerQ = Math.max(1, entry.barterItemQty());
            int goodsQ = Math.max(1, qty);
            titleStr = "购买: " + displayName + " x" + goodsQ * quantityCache;
        } else {
            String tradeType = entry.tradeType() == ShopEntry.TradeType.BUY ? "购买" : "出售";
            titleStr = tradeType + " - " + displayName + (qty > 1 ? " x" + qty : "");
        }
        net.minecraft.network.chat.Component title = net.minecraft.network.chat.Component.literal(titleStr);
        FontUtil.drawAutoFitCentered(g, font, title.getString(), cx, top + (int)(8 * sf), popupW - 10, 0xFFFFAA);

        // Unit price / Barter info
        if (!isBarter) {
            net.minecraft.network.chat.Component price = net.minecraft.network.chat.Component.literal("单价: ¥" + String.valueOf(entry.price()));
            FontUtil.drawAutoFitText(g, font, price.getString(), left + (int)(15 * sf), top + (int)(38 * sf), popupW - (int)(20 * sf), 0x88FF88);
        } else {
            int offerQ = Math.max(1, entry.barterItemQty());
            net.minecraft.network.chat.Component barterPrice = net.minecraft.network.chat.Component.literal("单价: " + entry.createBarterOfferStack().getHoverName().getString() + " x" + offerQ);
            FontUtil.drawAutoFitText(g, font, barterPrice.getString(), left + (int)(15 * sf), top + (int)(38 * sf), popupW - (int)(20 * sf), 0x88FF88);
        }

        // Item icon
        net.minecraft.world.item.ItemStack itemStack = entry.createStack();
        // Drawn at the position computed in init, with no count overlay.
        g.renderFakeItem(itemStack, iconX, iconY);
        // Subtle border to frame the item icon
        g.fill(iconX, iconY, iconX + iconSize, iconY + 1, 0xFF444444);
        g.fill(iconX, iconY + iconSize - 1, iconX + iconSize, iconY + iconSize, 0xFF444444);
        g.fill(iconX, iconY, iconX + 1, iconY + iconSize, 0xFF444444);
        g.fill(iconX + iconSize - 1, iconY, iconX + iconSize, iconY + iconSize, 0xFF444444);
        // Item tooltip on hover
        if (mx >= iconX && mx <= iconX + iconSize && my >= iconY && my <= iconY + iconSize) {
            // The tooltip shows only the entry's display name.
            g.renderTooltip(font, net.minecraft.network.chat.Component.literal(displayName), mx, my);
        }

        // Quantity box border
        int boxW = Math.round(80 * sf), boxH = Math.round(16 * sf);
        // Frames the exact rectangle given to the quantity box in init, brighter while the box has
        // focus.
        drawBox(g, left + (int)(60 * sf), top + (int)(56 * sf), boxW, boxH, quantityBox.isFocused());
        net.minecraft.network.chat.Component qtyLabel = net.minecraft.network.chat.Component.literal("数量:");
        FontUtil.drawAutoFitText(g, font, qtyLabel.getString(), left + (int)(15 * sf), top + (int)(58 * sf), (int)(40 * sf), 0xFFFFFF);

        // Total price
        String totalStr;
        // Barter total is offer items per unit times quantityCache, e.g. 3 per unit for 5 units
        // shows x15; the money total groups digits by the default locale, e.g. 12,800.
        if (isBarter) {
            int offerQ = Math.max(1, entry.barterItemQty());
            String offerName = entry.createBarterOfferStack().isEmpty() ? "?" : entry.createBarterOfferStack().getHoverName().getString();
            totalStr = "总价: " + offerName + " x" + offerQ * quantityCache;
        } else {
            int total = entry.price() * quantityCache;
            totalStr = "总价: ¥" + String.format("%,d", total);
        }
        FontUtil.drawAutoFitCentered(g, font, totalStr, cx, top + popupH - (int)(22 * sf), popupW - 20, 0xFFD700);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Let super handle widget clicks first
        boolean handled = super.mouseClicked(mx, my, button);
        // A click on empty space drops focus from the quantity box, so later key presses no longer
        // edit it.
        if (!handled) {
            // If not clicking a widget, unfocus EditBoxes
            for (net.minecraft.client.gui.components.events.GuiEventListener w : children()) {
                if (w instanceof net.minecraft.client.gui.components.EditBox eb) {
                    eb.setFocused(false);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            // Returns to the parent shop screen instead of closing all screens, and consumes the
            // key.
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * In singleplayer the game keeps running while the popup is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Four translucent edge lines with 2-pixel gaps at the corners, matching the panel's
     * cut-corner look.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills leave each 2 by 2 corner empty, giving a cut-corner panel.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
