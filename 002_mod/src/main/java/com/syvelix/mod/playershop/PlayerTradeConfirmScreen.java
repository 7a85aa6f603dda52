/*
 * Shows a popup over the player-shop screen that confirms buying or selling one shop entry at a
 * chosen quantity, then sends the trade to the server. init sizes the popup from the UI scale,
 * capped at 70% of the screen width and of the height left above a 48-pixel bottom strip, and
 * places the quantity box, preset buttons, item icon and confirm/cancel buttons; render recomputes
 * the same scale factor each frame so its drawings line up with those widgets. The quantity box
 * responder keeps quantityCache, which render uses for totals, while confirmTrade re-parses the
 * box text itself. Confirm, cancel and Escape all return to the parent screen.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.playershop.network.PlayerShopTradePayload;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.ShopUI;
import com.syvelix.mod.util.FontUtil;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class PlayerTradeConfirmScreen extends Screen {
    private final PlayerShopScreen parentScreen;
    private final ShopEntry entry;
    private final BlockPos marketPos;
    private final UUID shopOwnerUUID;
    /**
     * Initial sizes; init overwrites both from the current screen size before anything is drawn.
     */
    private int popupW = 220, popupH = 220;

    private EditBox quantityBox;
    /**
     * Last positive quantity typed; text that is empty, non-numeric or not above zero leaves it at
     * its previous value, so the totals shown keep that value.
     */
    private int quantityCache = 1;
    /**
     * Computed in init and read by render, so the icon box and its outline stay where init placed
     * them until the screen is re-initialised.
     */
    private int iconX, iconY, iconSize;

    public PlayerTradeConfirmScreen(PlayerShopScreen parent, ShopEntry entry,
                                   BlockPos marketPos, UUID shopOwnerUUID) {
        super(Component.translatable("gui.shop.trade_confirm"));
        this.parentScreen = parent;
        this.entry = entry;
        this.marketPos = marketPos;
        this.shopOwnerUUID = shopOwnerUUID;
    }

    @Override
    protected void init() {
        double scale = ShopUI.getScale(this.height);
        int baseW = (int)Math.round(220 * scale);
        int baseH = (int)Math.round(200 * scale);
        int maxW = (int)(this.width * 0.7);
        // 48 pixels at the bottom are left out of the usable height, and cy below centres the
        // popup in that reduced height.
        int maxH = (int)((this.height - 48) * 0.7);
        popupW = Math.min(baseW, maxW);
        popupH = Math.min(baseH, maxH);

        // sf is the smaller of the UI scale and the scale that fits the 220x200 base into the 70%
        // limits; e.g. scale 1.5 on a 400x300 screen gives maxW 280 and maxH 176, so sf = min(1.5,
        // 1.27, 0.88) = 0.88.
        float sf = Math.min((float)scale, Math.min(maxW / 220f, maxH / 200f));
        int cx = this.width / 2, cy = (this.height - 48) / 2;
        int left = cx - popupW / 2, top = cy - popupH / 2;
        int boxW = Math.round(80 * sf), boxH = Math.round(16 * sf);
        int btnWSmall = Math.round(40 * sf), btnWMed = Math.round(50 * sf), btnWBig = Math.round(70 * sf);
        int btnH = Math.round(20 * sf), btnShortH = Math.round(16 * sf);

        // Widget positions are offsets from the popup's top-left corner multiplied by sf; render
        // draws the box outline and its label at the same offsets.
        quantityBox = new EditBox(font, left + (int)(60 * sf), top + (int)(56 * sf), boxW, boxH,
            Component.translatable("gui.shop.quantity"));
        // Drawn without its own border because drawBox in render paints the outline.
        quantityBox.setBordered(false);
        quantityBox.setValue("1");
        // Keeps quantityCache in step with typing and with the preset buttons, which only change
        // the text.
        quantityBox.setResponder(s -> {
            try { int v = Integer.parseInt(s); if (v > 0) quantityCache = v; } catch (NumberFormatException ignored) {}
        });
        addRenderableWidget(quantityBox);

        // The preset row sits 10 scaled pixels below the quantity box.
        int qtyBtnY = top + (int)(56 * sf) + boxH + (int)(10 * sf);
        iconSize = Math.round(32 * sf);
        int btnStartX = left + (int)(15 * sf);
        // Buttons are spaced 43 scaled pixels apart, so the wider fourth one starts three steps
        // from the first.
        int fourthBtnX = btnStartX + (int)(43*3*sf);
        // The icon is centred horizontally over the ×999 button and vertically between the title
        // line and the preset row.
        iconX = fourthBtnX + (btnWMed - iconSize) / 2;
        int titleBottom = top + (int)(8 * sf) + font.lineHeight;
        int centerY = (titleBottom + qtyBtnY) / 2;
        iconY = centerY - iconSize / 2;

        addRenderableWidget(new ShopButton(btnStartX, qtyBtnY, btnWSmall, btnShortH,
            Component.literal("×1"), btn -> quantityBox.setValue("1")));
        addRenderableWidget(new ShopButton(btnStartX + (int)(43*sf), qtyBtnY, btnWSmall, btnShortH,
            Component.literal("×10"), btn -> quantityBox.setValue("10")));
        addRenderableWidget(new ShopButton(btnStartX + (int)(43*2*sf), qtyBtnY, btnWSmall, btnShortH,
            Component.literal("×64"), btn -> quantityBox.setValue("64")));
        addRenderableWidget(new ShopButton(fourthBtnX, qtyBtnY, btnWMed, btnShortH,
            Component.literal("×999"), btn -> quantityBox.setValue(String.valueOf(999))));

        // totalY is the same y at which render draws the total line, and the confirm row sits one
        // button height plus 5 scaled pixels above it.
        int totalY = top + popupH - (int)(22 * sf);
        int confirmY = totalY - btnH - (int)(5 * sf);
        addRenderableWidget(new ShopButton(left + (int)(30 * sf), confirmY, btnWBig, btnH,
            Component.translatable("gui.shop.confirm"), btn -> confirmTrade()));
        addRenderableWidget(new ShopButton(left + (int)(120 * sf), confirmY, btnWBig, btnH,
            Component.translatable("gui.shop.cancel"), btn -> minecraft.setScreen(parentScreen)));
    }

    /**
     * Parses the box text rather than using quantityCache, so blank, non-numeric or non-positive
     * text sends nothing and leaves the popup open.
     */
    private void confirmTrade() {
        try {
            int quantity = Integer.parseInt(quantityBox.getValue());
            if (quantity <= 0) return;
            // Barter entries send a unit price of 0
            int pricePerUnit = ("barter".equals(entry.entryType()) && entry.barterItemId() != null)
                ? 0 : entry.price();
            // Sends owner, item id, quantity, unit price and market position, then returns to the
            // parent screen only after the send.
            PacketDistributor.sendToServer(new PlayerShopTradePayload(
                shopOwnerUUID, entry.itemId(), quantity, pricePerUnit, marketPos
            ));
            minecraft.setScreen(parentScreen);
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Left empty so no background is painted behind the popup.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Draws back to front: panel, widgets via super.render, title, price line, icon with outline
     * and tooltip, quantity box outline and label, then the total.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int cx = this.width / 2, cy = (this.height - 48) / 2;
        int left = cx - popupW / 2, top = cy - popupH / 2;
        float maxSfW = (float)(this.width * 0.7) / 220f;
        float maxSfH = (float)((this.height - 48) * 0.7) / 200f;
        // Same formula as init, except the height limit is not truncated to an int before
        // dividing.
        float sf = Math.min((float)ShopUI.getScale(this.height), Math.min(maxSfW, maxSfH));

        fillRoundedRect(guiGraphics, left, top, popupW, popupH, 0xFF333333);
        // One-pixel orange line along the top edge, inset 2 pixels to match the notched corners of
        // the panel.
        guiGraphics.fill(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        // Widgets are drawn after the panel so they appear on top of it.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        String displayName = entry.getDisplayName().getString();

        // 判断物交物
        boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;

        // Barter titles show the goods count times the chosen quantity, e.g. 4 goods per trade at
        // quantity 3 shows x12; other entries show the translated buy title for a SELL entry and
        // the sell title for any other trade type.
        String titleStr;
        if (isBarter) {
            String offerName = entry.createBarterOfferStack().isEmpty() ? "?" : entry.createBarterOfferStack().getHoverName().getString();
            int offerQ = Math.max(1, entry.barterItemQty());
            int goodsQ = Math.max(1, entry.quantity());
            // 买入：「购买: 商品名 x{数量×quantityCache}」
            titleStr = "购买: " + displayName + " x" + (goodsQ * quantityCache);
        } else {
            boolean isSellTrade = entry.tradeType() == ShopEntry.TradeType.SELL;
            titleStr = isSellTrade
                ? Component.translatable("gui.syvelix.trade_buy_title", displayName).getString()
                : Component.translatable("gui.syvelix.trade_sell_title", displayName).getString();
        }
        // The title is centred and fitted to the popup width minus 10 pixels.
        FontUtil.drawAutoFitCentered(guiGraphics, font, titleStr, cx, top + (int)(8 * sf), popupW - 10, 0xFFFFAA);

        // 价格行
        if (!isBarter) {
            Component price = Component.translatable("gui.syvelix.trade_unit_price", String.valueOf(entry.price()));
            FontUtil.drawAutoFitText(guiGraphics, font, price.getString(), left + (int)(15 * sf), top + (int)(38 * sf), popupW - (int)(20 * sf), 0x88FF88);
        } else {
            // 物交物：替换为「单价: 标签 x数量」— 绿色信息行适配物交物语义
            int offerQ = Math.max(1, entry.barterItemQty());
            Component barterPrice = Component.literal("单价: " + entry.createBarterOfferStack().getHoverName().getString() + " x" + offerQ);
            FontUtil.drawAutoFitText(guiGraphics, font, barterPrice.getString(), left + (int)(15 * sf), top + (int)(38 * sf), popupW - (int)(20 * sf), 0x88FF88);
        }

        // The four fills draw a one-pixel grey outline around the iconSize square at the position
        // init computed.
        ItemStack itemStack = entry.createStack();
        guiGraphics.renderFakeItem(itemStack, iconX, iconY);
        guiGraphics.fill(iconX, iconY, iconX + iconSize, iconY + 1, 0xFF444444);
        guiGraphics.fill(iconX, iconY + iconSize - 1, iconX + iconSize, iconY + iconSize, 0xFF444444);
        guiGraphics.fill(iconX, iconY, iconX + 1, iconY + iconSize, 0xFF444444);
        guiGraphics.fill(iconX + iconSize - 1, iconY, iconX + iconSize, iconY + iconSize, 0xFF444444);
        // Edges count as inside, so the tooltip shows from iconX through iconX + iconSize
        // inclusive.
        if (mouseX >= iconX && mouseX <= iconX + iconSize && mouseY >= iconY && mouseY <= iconY + iconSize) {
            guiGraphics.renderTooltip(font, Component.literal(displayName), mouseX, mouseY);
        }

        int boxW = Math.round(80 * sf), boxH = Math.round(16 * sf);
        // The outline is brighter while the quantity box has focus.
        drawBox(guiGraphics, left + (int)(60 * sf), top + (int)(56 * sf), boxW, boxH, quantityBox.isFocused());
        Component qtyLabel = Component.translatable("gui.syvelix.quantity_label");
        FontUtil.drawAutoFitText(guiGraphics, font, qtyLabel.getString(), left + (int)(15 * sf), top + (int)(58 * sf), (int)(40 * sf), 0xFFFFFF);

        // 总价
        String totalStr;
        // Barter totals multiply the offered item count by the chosen quantity, e.g. 2 per trade
        // at quantity 5 gives x10; money totals multiply price by quantity with grouping
        // separators, e.g. 250 × 64 prints 16,000.
        if (isBarter) {
            int offerQ = Math.max(1, entry.barterItemQty());
            String offerName = entry.createBarterOfferStack().isEmpty() ? "?" : entry.createBarterOfferStack().getHoverName().getString();
            totalStr = "总价: " + offerName + " x" + (offerQ * quantityCache);
        } else {
            int total = entry.price() * quantityCache;
            totalStr = "总价: ¥" + String.format("%,d", total);
        }
        FontUtil.drawAutoFitCentered(guiGraphics, font, totalStr,
            cx, top + popupH - (int)(22 * sf), popupW - 20, 0xFFD700);
    }

    /** 点击输入框外区域时让输入框失去焦点 */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // If no widget took the click, every EditBox child loses focus, which also switches
        // drawBox to its unfocused colour.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (!handled) {
            // 点击了空白区域，让所有输入框失去焦点
            for (var child : children()) {
                if (child instanceof EditBox eb) {
                    eb.setFocused(false);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key; here it returns to the parent screen instead of the default
        // close.
        if (keyCode == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private void drawBox(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean focused) {
        // Draws four translucent one-pixel edges that stop 2 pixels short of each corner.
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        guiGraphics.fill(x + 2, y, x + w - 2, y + 1, col);
        guiGraphics.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        guiGraphics.fill(x, y + 2, x + 1, y + h - 2, col);
        guiGraphics.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    private void fillRoundedRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        // Two overlapping fills, one inset 2 pixels horizontally and one inset vertically, leave a
        // 2x2 notch at each corner.
        guiGraphics.fill(x + 2, y, x + w - 2, y + h, color);
        guiGraphics.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
