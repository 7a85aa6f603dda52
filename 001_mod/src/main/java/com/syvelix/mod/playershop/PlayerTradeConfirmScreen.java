/*
 * Shows a popup on the client that confirms one trade with a player's shop. The popup holds a
 * quantity box, preset quantity buttons and confirm/cancel buttons, and draws the item icon with
 * its unit and total price. init sizes the popup from a scale factor and places the widgets.
 * render works out the same geometry again so the drawn frame and text line up with those widgets.
 * The box's responder feeds quantityCache, which the displayed totals read. Confirming sends a
 * PlayerShopTradePayload to the server and returns to the parent shop screen.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.playershop.network.PlayerShopTradePayload;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.shop.ShopEntry;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class PlayerTradeConfirmScreen extends Screen {
    private final GuiTheme T = GuiTheme.get();

    /**
     * Placeholder sizes that init overwrites; render reads them to position the frame.
     */
    private int popupW = 220;
    private int popupH = 220;

    private final PlayerShopScreen parentScreen;
    private final ShopEntry entry;
    private final BlockPos marketPos;
    private final UUID shopOwnerUUID;
    private EditBox quantityBox;
    /**
     * Holds the last positive quantity typed, so the title and totals stay steady while the box
     * holds empty or invalid text.
     */
    private int quantityCache = 1;

    /**
     * Icon geometry is computed in init and only read in render.
     */
    private int iconX, iconY, iconSize;

    public PlayerTradeConfirmScreen(PlayerShopScreen parent, ShopEntry entry, BlockPos marketPos, UUID shopOwnerUUID) {
        super(Component.translatable("gui.shop.trade_confirm"));
        this.parentScreen = parent;
        this.entry = entry;
        this.marketPos = marketPos;
        this.shopOwnerUUID = shopOwnerUUID;
    }

    @Override
    protected void init() {
        double scale = com.syvelix.mod.shop.ShopUI.getScale(this.height);
        int baseW = (int) Math.round(220 * scale);
        int baseH = (int) Math.round(200 * scale);
        int maxW = (int) (this.width * 0.7);
        // The 48 px at the bottom are left out of both the size cap and the vertical centre, which
        // is (height - 48) / 2.
        int maxH = (int) ((this.height - 48) * 0.7);
        popupW = Math.min(baseW, maxW);
        popupH = Math.min(baseH, maxH);

        // sf is the smaller of the UI scale and the factors that fit the 220x200 design inside the
        // caps. For example, with width 400 and height 248 the caps are 280 and 140, so sf =
        // min(scale, 1.27, 0.7), which is at most 0.7.
        float sf = (float) Math.min(scale, Math.min(maxW / 220.0f, maxH / 200.0f));

        int cx = this.width / 2;
        int cy = (this.height - 48) / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        int boxW = Math.round(80 * sf);
        int boxH = Math.round(16 * sf);
        int btnWSmall = Math.round(40 * sf);
        int btnWMed = Math.round(50 * sf);
        int btnWBig = Math.round(70 * sf);
        int btnH = Math.round(20 * sf);
        int btnShortH = Math.round(16 * sf);

        // The box is unbordered; render draws its outline with drawBox at the same coordinates.
        quantityBox = new EditBox(this.font, left + (int) (60 * sf), top + (int) (56 * sf), boxW, boxH, Component.translatable("gui.shop.quantity"));
        quantityBox.setBordered(false);
        quantityBox.setValue("1");
        // Only values that parse and are above zero update the cache, so "0", "-3" or "abc" keep
        // the previous value.
        quantityBox.setResponder(s -> {
            try { int v = Integer.parseInt(s); if (v > 0) quantityCache = v; } catch (NumberFormatException ignored) {}
        });
        addRenderableWidget(quantityBox);

        // 快捷按钮行
        int qtyBtnY = top + (int) (56 * sf) + boxH + (int) (10 * sf);
        iconSize = Math.round(32 * sf);
        // 首个快捷按钮(×1)左边界，与 quantity label(left+15) 左对齐
        int btnStartX = left + (int) (15 * sf);
        // 129 = 3 × 43, so the fourth button keeps the 43-unit spacing of the first three.
        int fourthBtnX = btnStartX + (int) (129 * sf);
        // 图标水平居中于 ×999 按钮
        iconX = fourthBtnX + (btnWMed - iconSize) / 2;
        // 图标上下居中于标题行（top+8sf）与快捷按钮行（qtyBtnY）之间
        int titleBottom = top + (int) (8 * sf) + font.lineHeight;
        // Example: a title bottom at 30 and a button row at 90 give a centre of 60, and with a 32
        // px icon iconY is 44.
        int centerY = (titleBottom + qtyBtnY) / 2;
        iconY = centerY - iconSize / 2;

        addRenderableWidget(new ShopButton(btnStartX, qtyBtnY, btnWSmall, btnShortH, Component.literal("×1"), btn -> quantityBox.setValue("1")));
        addRenderableWidget(new ShopButton(btnStartX + (int) (43 * sf), qtyBtnY, btnWSmall, btnShortH, Component.literal("×10"), btn -> quantityBox.setValue("10")));
        addRenderableWidget(new ShopButton(btnStartX + (int) (86 * sf), qtyBtnY, btnWSmall, btnShortH, Component.literal("×64"), btn -> quantityBox.setValue("64")));
        addRenderableWidget(new ShopButton(fourthBtnX, qtyBtnY, btnWMed, btnShortH, Component.literal("×999"), btn -> quantityBox.setValue(String.valueOf(999))));

        // 确认/取消按钮位于总价行上方
        int totalY = top + popupH - (int) (22 * sf);
        // Confirm and cancel sit 5 units above the total line, which render draws at top + popupH
        // - 22·sf.
        int confirmY = totalY - btnH - (int) (5 * sf);
        addRenderableWidget(new ShopButton(left + (int) (30 * sf), confirmY, btnWBig, btnH, Component.translatable("gui.shop.confirm"), btn -> confirmTrade()));
        // Cancel returns to the parent screen without sending anything.
        addRenderableWidget(new ShopButton(left + (int) (120 * sf), confirmY, btnWBig, btnH, Component.translatable("gui.shop.cancel"), btn -> minecraft.setScreen(parentScreen)));
    }

    /**
     * The quantity is parsed from the box text, not taken from quantityCache. Non-numeric or
     * non-positive text returns quietly and keeps the popup open.
     */
    private void confirmTrade() {
        try {
            int quantity = Integer.parseInt(quantityBox.getValue());
            if (quantity <= 0) return;
            // Barter entries that have an offer item send a unit price of 0; every other entry
            // sends entry.price().
            int pricePerUnit = "barter".equals(entry.entryType()) && entry.barterItemId() != null ? 0 : entry.price();
            PacketDistributor.sendToServer(
                new PlayerShopTradePayload(shopOwnerUUID, entry.itemId(), quantity, pricePerUnit, marketPos)
            );
            // The screen switches back right after sending and does not wait for a server reply.
            minecraft.setScreen(parentScreen);
        } catch (NumberFormatException ignored) {}
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        int cx = this.width / 2;
        int cy = (this.height - 48) / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        float maxSfW = (float) (this.width * 0.7) / 220.0f;
        float maxSfH = (float) ((this.height - 48) * 0.7) / 200.0f;
        // The scale is recomputed from the current size so that text offsets follow the widget
        // layout from init.
        float sf = (float) Math.min(com.syvelix.mod.shop.ShopUI.getScale(this.height), Math.min(maxSfW, maxSfH));

        fillRoundedRect(g, left, top, popupW, popupH, T.popupBg);
        // A 1 px accent line along the top edge, inset 2 px to match the cut corners.
        g.fill(left + 2, top, left + popupW - 2, top + 1, T.accentStripe);

        // Widgets are drawn before the labels and icon, so the text below paints over them.
        super.render(g, mx, my, pt);

        String displayName = entry.getDisplayName().getString();
        boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;

        // 标题
        String titleStr;
        if (isBarter) {
            // The registry-aware factory is used when a level is loaded; otherwise the no-argument
            // version is used.
            ItemStack offerStack = minecraft.level != null ? entry.createBarterOfferStack(minecraft.level.registryAccess()) : entry.createBarterOfferStack();
            String offerName = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
            int offerQ = Math.max(1, entry.barterItemQty());
            int goodsQ = Math.max(1, entry.quantity());
            // The title shows goods per unit times the quantity; for example, entry quantity 4
            // with quantity 3 gives "x12". Zero or negative goods counts are raised to 1.
            titleStr = "购买: " + displayName + " x" + (goodsQ * quantityCache);
        } else {
            boolean isSellTrade = entry.tradeType() == ShopEntry.TradeType.SELL;
            // SELL entries use the trade_buy_title key, and every other trade type uses
            // trade_sell_title.
            titleStr = isSellTrade ? Component.translatable("gui.syvelix.trade_buy_title", displayName).getString() : Component.translatable("gui.syvelix.trade_sell_title", displayName).getString();
        }
        com.syvelix.mod.util.FontUtil.drawAutoFitCentered(g, font, titleStr, cx, top + (int) (8 * sf), popupW - 10, T.textTitle);

        // 单价
        if (!isBarter) {
            Component price = Component.translatable("gui.syvelix.trade_unit_price", String.valueOf(entry.price()));
            com.syvelix.mod.util.FontUtil.drawAutoFitText(g, font, price.getString(), left + (int) (15 * sf), top + (int) (38 * sf), popupW - (int) (20 * sf), T.textPrice);
        } else {
            int offerQ = Math.max(1, entry.barterItemQty());
            Component barterPrice = Component.literal("单价: " + (minecraft.level != null ? entry.createBarterOfferStack(minecraft.level.registryAccess()) : entry.createBarterOfferStack()).getHoverName().getString() + " x" + offerQ);
            // For barter entries the unit line names the offer item and its count, which is at
            // least 1.
            com.syvelix.mod.util.FontUtil.drawAutoFitText(g, font, barterPrice.getString(), left + (int) (15 * sf), top + (int) (38 * sf), popupW - (int) (20 * sf), 0x88FF88);
        }

        // 图标
        ItemStack itemStack = minecraft.level != null ? entry.createStack(minecraft.level.registryAccess()) : entry.createStack();
        com.syvelix.mod.util.ItemIcons.render(g, itemStack, iconX, iconY);
        // 边框
        g.fill(iconX, iconY, iconX + iconSize, iconY + 1, T.cellBorder);
        g.fill(iconX, iconY + iconSize - 1, iconX + iconSize, iconY + iconSize, T.cellBorder);
        g.fill(iconX, iconY, iconX + 1, iconY + iconSize, T.cellBorder);
        g.fill(iconX + iconSize - 1, iconY, iconX + iconSize, iconY + iconSize, T.cellBorder);
        // Tooltip
        if (mx >= iconX && mx <= iconX + iconSize && my >= iconY && my <= iconY + iconSize) {
            // The entry's custom name is applied to a copy, so itemStack itself is not changed.
            ItemStack tooltipStack = itemStack.copy();
            if (!entry.customName().isEmpty()) tooltipStack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));
            if (!tooltipStack.isEmpty()) g.renderTooltip(font, tooltipStack, mx, my);
            else g.renderTooltip(font, Component.literal(displayName), mx, my);
        }

        // 数量标签 + 输入框
        int boxW = Math.round(80 * sf);
        int boxH = Math.round(16 * sf);
        // The outline colour changes while the box has focus.
        drawBox(g, left + (int) (60 * sf), top + (int) (56 * sf), boxW, boxH, quantityBox.isFocused());
        Component qtyLabel = Component.translatable("gui.syvelix.quantity_label");
        com.syvelix.mod.util.FontUtil.drawAutoFitText(g, font, qtyLabel.getString(), left + (int) (15 * sf), top + (int) (58 * sf), (int) (40 * sf), T.textPrimary);

        // 总价
        String totalStr;
        if (isBarter) {
            int offerQ = Math.max(1, entry.barterItemQty());
            ItemStack offerStack = minecraft.level != null ? entry.createBarterOfferStack(minecraft.level.registryAccess()) : entry.createBarterOfferStack();
            String offerName = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
            // Example: an offer of 2 per unit with quantity 5 shows "x10".
            totalStr = "总价: " + offerName + " x" + (offerQ * quantityCache);
        } else {
            int total = entry.price() * quantityCache;
            // Example: price 25 with quantity 64 gives 1600, formatted with grouping as "¥1,600".
            totalStr = "总价: ¥" + String.format("%,d", total);
        }
        com.syvelix.mod.util.FontUtil.drawAutoFitCentered(g, font, totalStr, cx, top + popupH - (int) (22 * sf), popupW - 20, T.textTotal);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // When no widget handles the click, every EditBox loses focus, which also switches the
        // outline back to the unfocused colour.
        boolean handled = super.mouseClicked(mx, my, button);
        if (!handled) {
            for (net.minecraft.client.gui.components.events.GuiEventListener w : this.children()) {
                if (w instanceof EditBox eb) eb.setFocused(false);
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape key; it returns to the parent screen instead of closing
        // all screens.
        if (keyCode == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Each edge stops 2 px short of the corners, leaving the corners open to match the popup's cut
     * corners.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? T.inputBorderFocused : T.inputBorderUnfocused;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping rectangles fill everything except a 2x2 square at each corner.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
