/*
 * A client-side popup that confirms a trade for a quantity of one ShopEntry from another player's
 * shop. It is opened over a PlayerShopScreen and always goes back to it. The layout step sizes the
 * popup from the GUI scale and shrinks it to fit 70% of the usable area. Rendering recomputes the
 * same factor sf, so painted text lines up with the widgets. The quantity box feeds quantityCache,
 * which drives the live title and total, while confirmTrade reparses the box and sends one
 * PlayerShopTradePacket. Barter entries are shown in item counts and sent with a unit price of 0.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.ShopUI;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class PlayerTradeConfirmScreen extends Screen {
    /**
     * Overwritten on every layout pass; these starting values matter only before the first pass.
     */
    private int POPUP_W = 220;
    private int POPUP_H = 220;
    
    private final PlayerShopScreen parentScreen;
    private final ShopEntry entry;
    private final BlockPos marketPos;
    private final UUID shopOwnerUUID;
    
    private EditBox quantityBox;
    /**
     * Holds the last positive quantity parsed from the box. It keeps its old value while the text
     * is empty, zero, negative or not a number, so the title and total may show an earlier amount.
     */
    private int quantityCache = 1;

    /**
     * Set during layout and read by render, both for drawing the icon frame and for the tooltip
     * hover test.
     */
    private int iconX, iconY, iconSize;

    public PlayerTradeConfirmScreen(PlayerShopScreen parent, ShopEntry entry, BlockPos marketPos, UUID shopOwnerUUID) {
        super(Component.m_237115_("gui.shop.trade_confirm"));
        this.parentScreen = parent;
        this.entry = entry;
        this.marketPos = marketPos;
        this.shopOwnerUUID = shopOwnerUUID;
    }

    /**
     * Recomputes the popup size and rebuilds the quantity box and all six buttons for the current
     * screen size. Each widget position is an offset from the popup's top-left corner, multiplied
     * by sf.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        // 1. 按 GUI 缩放计算 popup 预设大小
        double scale = ShopUI.getScale(this.f_96544_);
        POPUP_W = (int) Math.round(220 * scale);
        POPUP_H = (int) Math.round(200 * scale);

        // 2. 若超出屏幕可用区域的 70% 则收缩
        double margin = 0.7;
        int maxW = (int)(this.f_96543_ * margin);
        int maxH = (int)((this.f_96544_ - 48) * margin);
        if (POPUP_W > maxW) POPUP_W = maxW;
        if (POPUP_H > maxH) POPUP_H = maxH;

        // sf is capped by the scale and by how far the 220×200 design fits the limits. For
        // example, at 480×270 and scale 1.0: maxW = 336, maxH = (270−48)×0.7 → 155, so POPUP_H
        // becomes 155 and sf = min(1.0, 1.527, 0.775) = 0.775.
        float sf = (float)Math.min(scale, Math.min((float)maxW / 220f, (float)maxH / 200f));

        int cx = this.f_96543_ / 2;
        int cy = (this.f_96544_ - 48) / 2;
        int left = cx - POPUP_W / 2;
        int top = cy - POPUP_H / 2;

        // 控件尺寸按 sf 缩放
        int boxW = Math.round(80 * sf);
        int boxH = Math.round(16 * sf);
        int btnWSmall = Math.round(40 * sf);
        int btnWMed = Math.round(50 * sf);
        int btnWBig = Math.round(70 * sf);
        int btnH = Math.round(20 * sf);
        int btnShortH = Math.round(16 * sf);

        quantityBox = new EditBox(this.f_96547_, left + (int)(60 * sf), top + (int)(56 * sf), boxW, boxH, 
                                 Component.m_237115_("gui.shop.quantity"));
        quantityBox.m_94182_(false);
        quantityBox.m_94144_("1");
        // Only positive integers update quantityCache; anything else is ignored and leaves the
        // previous value in place.
        quantityBox.m_94151_(s -> {
            try {
                int v = Integer.parseInt(s);
                if (v > 0) quantityCache = v;
            } catch (NumberFormatException ignored) {}
        });
        this.m_142416_(quantityBox);

        int qtyBtnY = top + (int)(56 * sf) + boxH + (int)(10 * sf);
        iconSize = Math.round(32 * sf);
        // 把图标放在第 4 个快捷按钮上方并居中（不与数量按钮重叠）
        int btnStartX = left + (int)(15 * sf);
        int btnSmallW = btnWSmall;
        int btnMedW = btnWMed;
        // This must match the 129·sf offset of the ×999 button further down, or the icon will no
        // longer sit above that button.
        int fourthBtnX = btnStartX + (int)(129 * sf);
        // icon X centered over fourth button
        iconX = fourthBtnX + (btnMedW - iconSize) / 2;
        // vertically center icon between title and quantity buttons
        int headerTop = top + (int)(8 * sf);
        int titleBottom = headerTop + 9; // title line height
        // With sf = 1: titleBottom = top+17 and qtyBtnY = top+56+16+10 = top+82, so the centre is
        // top+49 and iconY = top+33. The title height is fixed at 9 and is not scaled.
        int iconTargetCenter = (titleBottom + qtyBtnY) / 2;
        iconY = iconTargetCenter - iconSize / 2;

        // 快捷按钮：1, 10, 64, 999（保持 4 个按钮并间距一致）
        this.m_142416_(new ShopButton(btnStartX, qtyBtnY, btnSmallW, btnShortH, Component.m_237113_("×1"), btn -> quantityBox.m_94144_("1")));
        this.m_142416_(new ShopButton(btnStartX + (int)(43 * sf), qtyBtnY, btnSmallW, btnShortH, Component.m_237113_("×10"), btn -> quantityBox.m_94144_("10")));
        this.m_142416_(new ShopButton(btnStartX + (int)(86 * sf), qtyBtnY, btnSmallW, btnShortH, Component.m_237113_("×64"), btn -> quantityBox.m_94144_("64")));
        this.m_142416_(new ShopButton(btnStartX + (int)(129 * sf), qtyBtnY, btnMedW, btnShortH, Component.m_237113_("×999"), btn -> quantityBox.m_94144_(String.valueOf(999))));

        int totalY = top + POPUP_H - (int)(22 * sf);
        // 确保确认/取消按钮不与总价重叠，放在总价上方
        int confirmY = totalY - btnH - (int)(5 * sf);
        // With sf = 1 and POPUP_H = 200, the total line sits at top+178 and both buttons at
        // top+153, clear of the total.
        this.m_142416_(new ShopButton(left + (int)(30 * sf), confirmY, btnWBig, btnH, Component.m_237115_("gui.shop.confirm"), btn -> confirmTrade()));
        // Cancel goes back to the parent screen without sending anything.
        this.m_142416_(new ShopButton(left + (int)(120 * sf), confirmY, btnWBig, btnH, Component.m_237115_("gui.shop.cancel"), btn -> f_96541_.m_91152_(parentScreen)));
    }

    private void confirmTrade() {
        try {
            // Reads the box text itself, not quantityCache. Non-numeric, zero or negative input
            // sends nothing and leaves the popup open.
            int quantity = Integer.parseInt(quantityBox.m_94155_());
            if (quantity <= 0) return;

            // 物品兑换：价格为 0
            int pricePerUnit = "barter".equals(entry.entryType()) && entry.barterItemId() != null ? 0 : entry.price();
            // For a barter entry with a barter item set, the price sent per unit is 0. Otherwise
            // it is the entry's price. After sending, the popup returns to the parent screen.
            ModNetwork.CHANNEL.sendToServer(new ModNetwork.PlayerShopTradePacket(
                shopOwnerUUID, entry.itemId(), quantity, pricePerUnit, marketPos));
            f_96541_.m_91152_(parentScreen);
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Replaces the default background with one full-screen fill of the given colour.
     */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x00000000);
    }

    /**
     * Draws the panel first and the widgets over it, then the title, price, icon, quantity frame
     * and total on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        int cx = this.f_96543_ / 2;
        int cy = (this.f_96544_ - 48) / 2;
        int left = cx - POPUP_W / 2;
        int top = cy - POPUP_H / 2;

        // 按当前尺寸计算缩放系数
        double scale = ShopUI.getScale(this.f_96544_);
        double margin = 0.7;
        float maxSfW = (float)(this.f_96543_ * margin) / 220f;
        float maxSfH = (float)((this.f_96544_ - 48) * margin) / 200f;
        // Same formula as the layout step, except that the maxima are not truncated to ints first.
        // This can make the two sf values differ very slightly.
        float sf = (float)Math.min((float)scale, Math.min(maxSfW, maxSfH));

        fillRoundedRect(g, left, top, POPUP_W, POPUP_H, 0xFF333333);
        g.m_280509_(left + 2, top, left + POPUP_W - 2, top + 1, 0xFFFFAA00);

        super.m_88315_(g, mx, my, pt);

        String displayName = entry.getDisplayName().getString();
        Component confirmTitle;
        
        boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
        
        String titleStr;
        if (isBarter) {
            // 物品兑换：提示购买为输入数量 * 商品单次给予数量
            int offerQ = java.lang.Math.max(1, entry.barterItemQty());
            String offerName = entry.createBarterOfferStack().m_41619_() ? "?" : entry.createBarterOfferStack().m_41786_().getString();
            int goodsQ = java.lang.Math.max(1, entry.quantity());
            // The goods count shown is the per-trade quantity (at least 1) times quantityCache.
            // For example, quantity 4 with 10 typed shows x40.
            titleStr = "购买: " + displayName + " x" + (goodsQ * quantityCache);
        } else {
            boolean isSellTrade = entry.tradeType() == ShopEntry.TradeType.SELL;
            if (isSellTrade) {
                // BUY（向玩家购买）
                confirmTitle = Component.m_237110_("gui.syvelix.trade_buy_title", displayName);
            } else {
                // SELL（向玩家出售）
                confirmTitle = Component.m_237110_("gui.syvelix.trade_sell_title", displayName);
            }
            titleStr = confirmTitle.getString();
        }
        int titleY = top + (int)(8 * sf);
        FontUtil.drawAutoFitCentered(g, this.f_96547_, titleStr, cx, titleY, POPUP_W - 10, 0xFFFFAA);

        Component price;
        int priceY = top + (int)(38 * sf);
        if (!isBarter) {
            // 单价：普通物品
            price = Component.m_237110_("gui.syvelix.trade_unit_price", String.valueOf(entry.price()));
            FontUtil.drawAutoFitText(g, this.f_96547_, price.getString(), left + (int)(15 * sf), priceY, POPUP_W - (int)(20 * sf), 0x88FF88);
        } else {
            // 物品兑换：明确说明“单价”是指一次交易中消耗/获得的物品数量
            int offerQ = java.lang.Math.max(1, entry.barterItemQty());
            price = Component.m_237113_("单价: " + entry.createBarterOfferStack().m_41786_().getString() + " x" + offerQ);
            FontUtil.drawAutoFitText(g, this.f_96547_, price.getString(), left + (int)(15 * sf), priceY, POPUP_W - (int)(20 * sf), 0x88FF88);
        }

        // 物品图标及边框
        ItemStack itemStack = entry.createStack();
        ItemIcons.render(g, itemStack, iconX, iconY);
        g.m_280509_(iconX, iconY, iconX + iconSize, iconY + 1, 0xFF444444);
        g.m_280509_(iconX, iconY + iconSize - 1, iconX + iconSize, iconY + iconSize, 0xFF444444);
        g.m_280509_(iconX, iconY, iconX + 1, iconY + iconSize, 0xFF444444);
        g.m_280509_(iconX + iconSize - 1, iconY, iconX + iconSize, iconY + iconSize, 0xFF444444);
        
        // The hover test includes both edges, so it covers iconSize+1 pixels on each axis.
        if (mx >= iconX && mx <= iconX + iconSize && my >= iconY && my <= iconY + iconSize) {
            // The stack is copied before any custom name is applied, so the rename never reaches
            // the entry's own stack.
            ItemStack tooltipStack = itemStack.m_41777_();
            if (!entry.customName().isEmpty()) {
                tooltipStack.m_41714_(Component.m_237113_(entry.customName()));
            }
            // If the stack is empty, a plain text tooltip with the display name is shown instead.
            if (!tooltipStack.m_41619_()) {
                g.m_280153_(this.f_96547_, tooltipStack, mx, my);
            } else {
                g.m_280557_(this.f_96547_, Component.m_237113_(displayName), mx, my);
            }
        }

        int boxW = Math.round(80 * sf);
        int boxH = Math.round(16 * sf);
        // The frame is drawn by hand around the EditBox; its colour reflects the focus flag passed
        // in.
        drawBox(g, left + (int)(60 * sf), top + (int)(56 * sf), boxW, boxH, quantityBox.m_93696_());
        Component qtyLabel = Component.m_237115_("gui.syvelix.quantity_label");
        FontUtil.drawAutoFitText(g, this.f_96547_, qtyLabel.getString(), left + (int)(15 * sf), top + (int)(58 * sf), (int)(40 * sf), 0xFFFFFF);

        String totalStr;
        if (isBarter) {
            // 以“求购物品”作为总额以便辨识
            int offerQ = java.lang.Math.max(1, entry.barterItemQty());
            String offerName = entry.createBarterOfferStack().m_41619_() ? "?" : entry.createBarterOfferStack().m_41786_().getString();
            // A barter total is counted in the offered item. For example, barterItemQty 3 and
            // quantity 5 gives "offerName x15", and "?" stands in when the offer stack is empty.
            totalStr = "总价: " + offerName + " x" + (offerQ * quantityCache);
        } else {
            // This is an int product, so a large price times a large quantity wraps past
            // Integer.MAX_VALUE. For example, 250 × 64 is shown as ¥16,000.
            int total = entry.price() * quantityCache;
            totalStr = "总价: ¥" + String.format("%,d", total);
        }
        FontUtil.drawAutoFitCentered(g, this.f_96547_, totalStr, cx, top + POPUP_H - (int)(22 * sf), POPUP_W - 20, 0xFFD700);
    }

    /**
     * If no widget takes the click, every EditBox loses focus, so clicking empty space ends text
     * entry.
     */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        boolean handled = super.m_6375_(mx, my, button);
        if (!handled) {
            for (GuiEventListener widget : this.m_6702_()) {
                if (widget instanceof EditBox box) {
                    box.m_93692_(false);
                }
            }
        }
        return handled;
    }

    /**
     * ESC returns to the parent shop screen instead of closing all screens.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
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

    /**
     * Draws four one-pixel edges inset by 2 at each end, leaving the corners open.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.m_280509_(x + 2, y, x + w - 2, y + 1, col);
        g.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.m_280509_(x, y + 2, x + 1, y + h - 2, col);
        g.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills leave each 2×2 corner unpainted, which gives the panel its rounded
     * look.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }
}
