/*
 * Shows a centred popup over the shop screen where the player confirms a trade for one entry,
 * chooses a quantity by typing or with quick buttons, and sends a TradePayload to the server. init
 * lays out the input box, four quick-quantity buttons and the confirm and cancel buttons using a
 * scale factor capped by the screen size, and stores the icon rectangle. render recomputes that
 * factor every frame and draws the panel, title, unit price, item icon with tooltip, and running
 * total around the widgets. The quantity box's responder keeps quantityCache in step with the last
 * positive number typed, and render uses it for totals, while confirmTrade parses the box text
 * again. Cancel, Escape and a sent trade all return to the parent screen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.shop.network.TradePayload;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 交易确认弹窗（自适应尺寸 + 物品icon + 快捷数量按钮）
 */
public class TradeConfirmScreen extends Screen {

    /**
     * Screen restored on cancel, on Escape or after sending; it is also asked for the entry's
     * category when the payload is built.
     */
    private final ShopScreen parentScreen;
    private final ShopEntry entry;
    private EditBox quantityBox;
    /**
     * Last positive quantity parsed from the box; starts at 1 to match the box's initial text, and
     * stays unchanged when the text is empty, non-numeric or not positive.
     */
    private int quantityCache = 1;
    /**
     * Defaults before init; init replaces both with the scaled and capped size.
     */
    private int popupW = 220;
    private int popupH = 220;

    // 物品 icon 渲染区域
    private int iconX, iconY, iconSize;

    public TradeConfirmScreen(ShopScreen parent, ShopEntry entry) {
        super(Component.translatable("gui.shop.trade_confirm"));
        this.parentScreen = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        // The base layout is 220 by 200 at scale 1, capped at 70 percent of the width and of the
        // height minus a 48-pixel bottom strip. Example: width 400, height 248 and scale 1.5 give
        // 330 by 300 against caps of 280 by 140, so the popup is 280 by 140.
        double scale = ShopUI.getScale(this.height);

        int currentW = (int) Math.round(220 * scale);
        int currentH = (int) Math.round(200 * scale);
        int maxW = (int) (this.width * 0.7);
        int maxH = (int) ((this.height - 48) * 0.7);

        this.popupW = Math.min(currentW, maxW);
        this.popupH = Math.min(currentH, maxH);

        // s scales every control offset and size, and is also limited by the caps so controls fit
        // a shrunken popup; in the example above s = min(1.5, 1.27, 0.7) = 0.7.
        float s = (float) Math.min(scale, Math.min(
                maxW / 220.0, maxH / 200.0));

        int cx = this.width / 2;
        // The centre is taken over the height minus the bottom 48 pixels, the same area the caps
        // use.
        int cy = (this.height - 48) / 2;
        int x0 = cx - popupW / 2;
        int y0 = cy - popupH / 2;

        // 缩放后的控件尺寸
        int scaledInputW = Math.round(80 * s);
        int scaledInputH = Math.round(16 * s);
        int scaledSmallBtnW = Math.round(40 * s);
        int scaledMedBtnW = Math.round(50 * s);
        int scaledConfirmBtnW = Math.round(70 * s);
        int scaledBtnH = Math.round(20 * s);
        int scaledQuickH = Math.round(16 * s);

        // 数量输入框
        this.quantityBox = new EditBox(this.font, x0 + (int)(60 * s), y0 + (int)(56 * s), scaledInputW, scaledInputH, Component.translatable("gui.shop.quantity"));
        this.quantityBox.setBordered(false);
        this.quantityBox.setValue("1");
        // Updates quantityCache on each edit so the title and totals in render follow typing;
        // invalid text keeps the previous value.
        this.quantityBox.setResponder(text -> {
            try {
                int v = Integer.parseInt(text);
                if (v > 0) quantityCache = v;
            } catch (NumberFormatException ignored) {}
        });
        this.addRenderableWidget(this.quantityBox);

        // 快捷数量按钮行（×1 ×10 ×64 ×999）
        int quickBtnY = y0 + (int)(56 * s) + scaledInputH + (int)(10 * s);
        int scaledIconSize = Math.round(32 * s);
        // Kept in a field because render uses it to draw the icon border and to test tooltip
        // hover.
        this.iconSize = scaledIconSize;
        int quickBtnStartX = x0 + (int)(15 * s);
        // icon 与最后一个快捷按钮（×999）水平居中对齐
        int lastQuickBtnX = quickBtnStartX + (int)(129 * s); // 最后按钮的起始X
        // Centres the icon horizontally over the ×999 button, which starts 129*s from the row
        // start and is wider than the others; at s = 1 the icon starts 9 pixels into that 50-wide
        // button.
        this.iconX = lastQuickBtnX + (scaledMedBtnW - scaledIconSize) / 2;
        // icon 居中放在标题(y0+8+font.lineHeight)与快捷按钮(quickBtnY)之间
        int titleBottom = y0 + (int)(8 * s) + this.font.lineHeight;
        // Centres the icon vertically between the bottom of the title line and the quick-button
        // row.
        int iconCenterY = (titleBottom + quickBtnY) / 2;
        this.iconY = iconCenterY - scaledIconSize / 2;

        // ×1 ×10 ×64 ×999
        this.addRenderableWidget(new ShopButton(quickBtnStartX, quickBtnY, scaledSmallBtnW, scaledQuickH, Component.literal("×1"),
                b -> this.quantityBox.setValue("1")));
        // Buttons sit 43*s apart and are 40*s wide, leaving a 3*s gap; each one sets the box text,
        // which fires the responder and updates quantityCache.
        this.addRenderableWidget(new ShopButton(quickBtnStartX + (int)(43 * s), quickBtnY, scaledSmallBtnW, scaledQuickH, Component.literal("×10"),
                b -> this.quantityBox.setValue("10")));
        this.addRenderableWidget(new ShopButton(quickBtnStartX + (int)(86 * s), quickBtnY, scaledSmallBtnW, scaledQuickH, Component.literal("×64"),
                b -> this.quantityBox.setValue("64")));
        this.addRenderableWidget(new ShopButton(quickBtnStartX + (int)(129 * s), quickBtnY, scaledMedBtnW, scaledQuickH, Component.literal("×999"),
                b -> this.quantityBox.setValue(String.valueOf(999))));

        // 确认和取消按钮（底部）
        int totalAreaY = y0 + this.popupH - (int)(22 * s);
        // Confirm and cancel sit one button height plus 5*s above the total line, which render
        // draws at y0 + popupH - 22*s.
        int btnRow2Y = totalAreaY - scaledBtnH - (int)(5 * s);
        this.addRenderableWidget(new ShopButton(x0 + (int)(30 * s), btnRow2Y, scaledConfirmBtnW, scaledBtnH, Component.translatable("gui.shop.confirm"), b -> confirmTrade()));
        this.addRenderableWidget(new ShopButton(x0 + (int)(120 * s), btnRow2Y, scaledConfirmBtnW, scaledBtnH, Component.translatable("gui.shop.cancel"), b -> this.minecraft.setScreen(parentScreen)));
    }

    /**
     * Parses the box text itself instead of using quantityCache, so a non-positive or unparsable
     * value sends nothing and leaves the popup open.
     */
    private void confirmTrade() {
        try {
            int quantity = Integer.parseInt(quantityBox.getValue());
            if (quantity > 0) {
                // Barter entries send a money amount of 0; other entries send unit price times
                // quantity, for example 25 × 64 = 1600.
                if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                    PacketDistributor.sendToServer(
                        new TradePayload(parentScreen.categoryOf(entry), entry.itemId(), entry.tradeType(),
                            quantity, 0, entry.nbt()));
                } else {
                    PacketDistributor.sendToServer(
                        new TradePayload(parentScreen.categoryOf(entry), entry.itemId(), entry.tradeType(),
                            quantity, entry.price() * quantity, entry.nbt()));
                }
                this.minecraft.setScreen(parentScreen);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        GuiTheme t = GuiTheme.get();
        int cx = this.width / 2;
        int cy = (this.height - 48) / 2;
        int x0 = cx - popupW / 2;
        int y0 = cy - popupH / 2;

        // Recomputes the same scale cap as init from the current size, here without truncating the
        // caps to int first.
        float maxSx = (float) (this.width * 0.7) / 220;
        float maxSy = (float) ((this.height - 48) * 0.7) / 200;
        float s = Math.min((float) ShopUI.getScale(this.height), Math.min(maxSx, maxSy));

        // The panel is drawn first so the widgets from super.render, and all text after it, appear
        // on top; the stripe is inset 2 pixels to match the clipped corners.
        fillRoundedRect(guiGraphics, x0, y0, popupW, popupH, t.popupBg);
        guiGraphics.fill(x0 + 2, y0, x0 + popupW - 2, y0 + 1, t.accentStripe);

        super.render(guiGraphics, mouseX, mouseY, partialTick);

        boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
        String displayName = entry.getDisplayName().getString();
        int qty = entry.quantity();
        // 标题：购买/出售 物品名 ×数量
        String titleStr;
        if (isBarter) {
            // The offer stack is built with the level's registries when a level exists, and
            // otherwise with the no-argument variant.
            net.minecraft.world.item.ItemStack offerStack = minecraft.level != null ? entry.createBarterOfferStack(minecraft.level.registryAccess()) : entry.createBarterOfferStack();
            String offerName = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
            int offerQ = Math.max(1, entry.barterItemQty());
            int goodsQ = Math.max(1, qty);
            // The barter title shows goods per trade times the chosen quantity; for example, 16
            // per trade with quantity 3 shows x48. Entry quantities below 1 count as 1.
            titleStr = "购买: " + displayName + " x" +(goodsQ * quantityCache);
        } else {
            String tradeType = entry.tradeType() == ShopEntry.TradeType.BUY ? "购买" : "出售";
            // Buy or sell prefix, with the per-trade quantity appended only when it is above 1.
            titleStr = tradeType + " - " + displayName + (qty > 1 ? " x" + qty : "");
        }
        Component title = Component.literal(titleStr);
        FontUtil.drawAutoFitCentered(guiGraphics, this.font, title.getString(), cx, y0 + (int)(8 * s), popupW - 10, t.textTitle);

        // 单价/兑换信息
        if (!isBarter) {
            Component price = Component.literal("单价: ¥" + entry.price());
            FontUtil.drawAutoFitText(guiGraphics, this.font, price.getString(), x0 + (int)(15 * s), y0 + (int)(38 * s), popupW - (int)(20 * s), t.textPrice);
        } else {
            // 单价：显示兑换的物品
            int offerQ = Math.max(1, entry.barterItemQty());
            Component barterPrice = Component.literal("单价: " + (minecraft.level != null ? entry.createBarterOfferStack(minecraft.level.registryAccess()) : entry.createBarterOfferStack()).getHoverName().getString() + " x" + offerQ);
            // The barter unit price names the offered item and how many of it one trade costs,
            // with a minimum of 1.
            FontUtil.drawAutoFitText(guiGraphics, this.font, barterPrice.getString(), x0 + (int)(15 * s), y0 + (int)(38 * s), popupW - (int)(20 * s), 0x88FF88);
        }

        // 渲染物品 icon
        Minecraft mc = Minecraft.getInstance();
        // Same registry fallback as the offer stack; an empty stack still gets a tooltip below,
        // using the display name.
        net.minecraft.world.item.ItemStack itemStack = mc.level != null ? entry.createStack(mc.level.registryAccess()) : entry.createStack();
        ItemIcons.render(guiGraphics, itemStack, iconX, iconY);

        // icon 边框
        guiGraphics.fill(iconX, iconY, iconX + iconSize, iconY + 1, t.cellBorder);
        // One-pixel border drawn just inside the icon square using the stored size.
        guiGraphics.fill(iconX, iconY + iconSize - 1, iconX + iconSize, iconY + iconSize, t.cellBorder);
        guiGraphics.fill(iconX, iconY, iconX + 1, iconY + iconSize, t.cellBorder);
        guiGraphics.fill(iconX + iconSize - 1, iconY, iconX + iconSize, iconY + iconSize, t.cellBorder);

        // icon tooltip
        if (mouseX >= iconX && mouseX <= iconX + iconSize && mouseY >= iconY && mouseY <= iconY + iconSize) {
            // Copied so that setting the custom name for the tooltip does not change the stack
            // rendered above.
            net.minecraft.world.item.ItemStack tipStack = itemStack.copy();
            if (!entry.customName().isEmpty()) {
                tipStack.set(DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));
            }
            if (!tipStack.isEmpty()) {
                guiGraphics.renderTooltip(this.font, tipStack, mouseX, mouseY);
            } else {
                // 物品为空的条目：显示商品名
                guiGraphics.renderTooltip(this.font, Component.literal(displayName), mouseX, mouseY);
            }
        }

        // 数量输入框边框
        int scaledInputW = Math.round(80 * s);
        int scaledInputH = Math.round(16 * s);
        // The border is drawn here because init turned off the box's own border; its colour
        // follows the box's focus.
        drawBox(guiGraphics, x0 + (int)(60 * s), y0 + (int)(56 * s), scaledInputW, scaledInputH, quantityBox.isFocused());
        Component qtyLabel = Component.literal("数量:");
        FontUtil.drawAutoFitText(guiGraphics, this.font, qtyLabel.getString(), x0 + (int)(15 * s), y0 + (int)(58 * s), (int)(40 * s), t.textPrimary);

        // 总价
        String totalStr;
        if (isBarter) {
            int offerQty = Math.max(1, entry.barterItemQty());
            // Total number of offered items needed; for example, 4 per trade at quantity 10 gives
            // 40.
            int totalQty = offerQty * quantityCache;
            ItemStack offerStack2 = minecraft.level != null ? entry.createBarterOfferStack(minecraft.level.registryAccess()) : entry.createBarterOfferStack();
            String offerName2 = offerStack2.isEmpty() ? "?" : offerStack2.getHoverName().getString();
            totalStr = "总价: " + offerName2 + " x" + totalQty;
        } else {
            int total = entry.price() * quantityCache;
            // Uses grouping separators, so 1600 prints as 1,600 in locales that group with commas.
            totalStr = "总价: ¥" + String.format("%,d", total);
        }
        FontUtil.drawAutoFitCentered(guiGraphics, this.font, totalStr, cx, y0 + popupH - (int)(22 * s), popupW - 20, t.textTotal);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // When no child takes the click, every EditBox loses focus, so clicking empty space ends
        // typing and drawBox switches back to the unfocused border colour.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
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
        // 256 is GLFW's Escape key code; pressing it returns to the parent shop screen instead of
        // the default close.
        if (keyCode == 256) {
            this.minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps single-player running while the popup is open.
        return false;
    }

    /**
     * One-pixel frame whose edges stop 2 pixels short of each corner, matching the clipped corners
     * of fillRoundedRect.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        GuiTheme t = GuiTheme.get();
        int borderColor = focused ? t.inputBorderFocused : t.inputBorderUnfocused;
        g.fill(x + 2, y,         x + w - 2, y + 1,     borderColor);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h,     borderColor);
        g.fill(x,     y + 2,     x + 1,     y + h - 2, borderColor);
        g.fill(x + w - 1, y + 2, x + w,     y + h - 2, borderColor);
    }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one inset horizontally and one vertically, leave a 2 by 2
        // gap at each corner to suggest rounding.
        g.fill(x + 2, y,         x + w - 2, y + h,     color);
        g.fill(x,     y + 2,     x + w,     y + h - 2, color);
    }
}
