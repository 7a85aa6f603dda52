/*
 * Shows a centred confirmation popup for one shop entry, lets the player set a quantity by typing
 * or with preset buttons, and sends a trade request to the server before returning to the shop
 * screen it came from. Widget setup and drawing each compute the same popup rectangle from the
 * screen size, so the two must change together. The quantity box feeds a cached value that is used
 * only for the live total, while confirming re-reads the box text itself.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.ItemIcons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ModernTradeConfirmScreen extends Screen {
    private final GuiTheme T = GuiTheme.get();
    private final ModernShopScreen parentScreen;
    private final ShopEntry entry;
    private EditBox quantityBox;
    /**
     * Holds the last positive integer typed in the box. It starts at 1 so the total is valid
     * before any input, and keeps its old value when the text is empty, zero, negative or not a
     * number.
     */
    private int quantityCache = 1;
    /**
     * Scale for inner offsets and widget sizes, set during widget setup and reused by drawing.
     */
    private float scale;

    public ModernTradeConfirmScreen(ModernShopScreen parent, ShopEntry entry) {
        super(Component.m_237113_("Trade Confirm"));
        this.parentScreen = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        // Only the 0.7 cap can bind, since it is below 1.5. A 248-pixel-high screen gives (248 -
        // 48) / 300 ≈ 0.67, and any height of 258 or more gives 0.7.
        this.scale = Math.min(1.5f, (float)Math.min(0.7, (double)(this.f_96544_ - 48) / 300.0));
        // The popup is 60% of the width up to 220 px, and 60% of the height minus a 48-px band up
        // to 200 px. It is centred in the area above that band.
        int popupW = Math.min(220, (int)((double)this.f_96543_ * 0.6));
        int popupH = Math.min(200, (int)((double)(this.f_96544_ - 48) * 0.6));
        int cx = this.f_96543_ / 2;
        int cy = (this.f_96544_ - 48) / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;
        int boxW = (int)(80.0f * this.scale);
        int boxH = (int)(16.0f * this.scale);
        this.quantityBox = new EditBox(this.f_96547_, left + (int)(60.0f * this.scale), top + (int)(56.0f * this.scale), boxW, boxH, Component.m_237113_("1"));
        this.quantityBox.m_94182_(false);
        this.quantityBox.m_94144_("1");
        // Bad or non-positive text is ignored here rather than rejected, so the box can hold any
        // string while the cache keeps the last good value.
        this.quantityBox.m_94151_(s -> {
            try {
                int v = Integer.parseInt(s);
                if (v > 0) {
                    this.quantityCache = v;
                }
            }
            catch (NumberFormatException e) {
            }
        });
        this.m_142416_(this.quantityBox);
        // The preset row sits 10 scaled units under the quantity box, and each preset only
        // rewrites the box text.
        int qtyBtnY = top + (int)(56.0f * this.scale) + boxH + (int)(10.0f * this.scale);
        int btnStartX = left + (int)(15.0f * this.scale);
        int btnWSmall = (int)(40.0f * this.scale);
        int btnWMed = (int)(50.0f * this.scale);
        int btnShortH = (int)(16.0f * this.scale);
        this.m_142416_(new ModernButton(btnStartX, qtyBtnY, btnWSmall, btnShortH, Component.m_237113_("x1"), btn -> this.quantityBox.m_94144_("1")));
        // The 43-unit step is the 40-unit button width plus a 3-unit gap; the last button is wider
        // for its longer label.
        this.m_142416_(new ModernButton(btnStartX + (int)(43.0f * this.scale), qtyBtnY, btnWSmall, btnShortH, Component.m_237113_("x10"), btn -> this.quantityBox.m_94144_("10")));
        this.m_142416_(new ModernButton(btnStartX + (int)(86.0f * this.scale), qtyBtnY, btnWSmall, btnShortH, Component.m_237113_("x64"), btn -> this.quantityBox.m_94144_("64")));
        this.m_142416_(new ModernButton(btnStartX + (int)(129.0f * this.scale), qtyBtnY, btnWMed, btnShortH, Component.m_237113_("x999"), btn -> this.quantityBox.m_94144_("999")));
        int totalY = top + popupH - (int)(22.0f * this.scale);
        int btnH = (int)(20.0f * this.scale);
        int btnWBig = (int)(70.0f * this.scale);
        // Confirm and Cancel sit just above the total line, which is 22 scaled units from the
        // popup bottom, the same y where the total is drawn.
        int confirmY = totalY - btnH - (int)(5.0f * this.scale);
        this.m_142416_(new ModernButton(left + (int)(30.0f * this.scale), confirmY, btnWBig, btnH, Component.m_237113_("Confirm"), btn -> this.confirmTrade()));
        this.m_142416_(new ModernButton(left + (int)(120.0f * this.scale), confirmY, btnWBig, btnH, Component.m_237113_("Cancel"), btn -> this.f_96541_.m_91152_(this.parentScreen)));
    }

    /**
     * Parses the box text rather than the cache, so a trade is sent only when the box itself holds
     * a positive integer. Otherwise the method returns and the popup stays open.
     */
    private void confirmTrade() {
        try {
            int quantity = Integer.parseInt(this.quantityBox.m_94155_());
            if (quantity <= 0) {
                return;
            }
            // A barter entry with a barter item sends 0 as the last packet value. Every other
            // entry sends price times quantity, e.g. price 12 with quantity 10 sends 120.
            if ("barter".equals(this.entry.entryType()) && this.entry.barterItemId() != null) {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.TradePacket(this.parentScreen.currentCategory, this.entry.itemId(), this.entry.tradeType(), quantity, 0));
            } else {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.TradePacket(this.parentScreen.currentCategory, this.entry.itemId(), this.entry.tradeType(), quantity, this.entry.price() * quantity));
            }
            // Goes back to the shop screen only after the packet has been handed to the channel.
            this.f_96541_.m_91152_(this.parentScreen);
        }
        catch (NumberFormatException e) {
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Dims the whole screen before the popup is drawn.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, this.T.screenBackground);
        // Must match the rectangle computed in widget setup, or the drawn popup and its widgets
        // drift apart.
        int popupW = Math.min(220, (int)((double)this.f_96543_ * 0.6));
        int popupH = Math.min(200, (int)((double)(this.f_96544_ - 48) * 0.6));
        int cx = this.f_96543_ / 2;
        int cy = (this.f_96544_ - 48) / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;
        this.fillRoundedRect(g, left, top, popupW, popupH, this.T.popupBg);
        g.m_280509_(left + 2, top, left + popupW - 2, top + 1, this.T.accentStripe);
        String titleStr;
        if ("barter".equals(this.entry.entryType()) && this.entry.barterItemId() != null) {
            titleStr = "Barter - " + this.entry.getDisplayName().getString();
        } else {
            String tradeType = this.entry.tradeType() == ShopEntry.TradeType.BUY ? "Buy" : "Sell";
            titleStr = tradeType + " - " + this.entry.getDisplayName().getString();
        }
        this.drawCenteredText(g, this.f_96547_, titleStr, cx, top + (int)(8.0f * this.scale), this.T.textTitle);
        // The unit price is shown only for non-barter entries, the same test that picks the priced
        // packet.
        if (!"barter".equals(this.entry.entryType()) || this.entry.barterItemId() == null) {
            this.drawText(g, this.f_96547_, "Price: @" + this.entry.price(), left + (int)(15.0f * this.scale), top + (int)(38.0f * this.scale), this.T.textPrice);
        }
        ItemStack stack = this.entry.createStack();
        int iconSize = (int)(32.0f * this.scale);
        int iconX = left + popupW / 2 - iconSize / 2;
        int iconY = top + (int)(24.0f * this.scale);
        ItemIcons.render(g, stack, iconX, iconY);
        this.drawText(g, this.f_96547_, "Quantity:", left + (int)(15.0f * this.scale), top + (int)(58.0f * this.scale), this.T.textPrimary);
        // Uses the cached quantity, so while the box text is invalid the total reflects the last
        // valid entry. For example, price 1500 and quantity 64 prints 96000 with the default
        // locale's digit grouping.
        int total = this.entry.price() * this.quantityCache;
        this.drawCenteredText(g, this.f_96547_, "Total: @" + String.format("%,d", total), cx, top + popupH - (int)(22.0f * this.scale), this.T.textTotal);
        // Widgets are drawn last so the box and buttons sit above the popup fill.
        super.m_88315_(g, mx, my, pt);
    }

    /**
     * Draws two overlapping rectangles, one inset 2 px horizontally and one inset 2 px vertically,
     * which leaves each 2×2 corner unfilled so the box looks rounded.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    /**
     * Centres the text by subtracting half its measured width from x.
     */
    private void drawCenteredText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        int w = font.m_92895_(text);
        g.m_280056_(font, text, x - w / 2, y, color, true);
    }

    private void drawText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.m_280056_(font, text, x, y, color, true);
    }

    public boolean m_7043_() {
        return false;
    }
}
