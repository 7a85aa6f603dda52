/*
 * Modal confirmation for one shop entry, opened from the shop grid, where the player picks a
 * quantity by typing or with preset buttons. Confirm sends a TradePayload to the server and
 * returns to the parent shop screen, while Cancel returns without sending. init and render compute
 * the same popup geometry from the screen size, so widgets and the drawn popup line up only while
 * both calculations stay in step. quantityCache feeds the live total in render.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.shop.network.TradePayload;
import com.syvelix.mod.util.ItemIcons;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Modal trade confirmation overlay with quantity presets. */
public class ModernTradeConfirmScreen extends Screen {
    private final GuiTheme T = GuiTheme.get();
    private final ModernShopScreen parentScreen;
    private final ShopEntry entry;
    private EditBox quantityBox;
    /**
     * Last positive integer the responder parsed from the box; text that is empty, non-numeric or
     * not positive leaves the previous value in place.
     */
    private int quantityCache = 1;
    private float scale;

    public ModernTradeConfirmScreen(ModernShopScreen parent, ShopEntry entry) {
        super(Component.literal("Trade Confirm"));
        this.parentScreen = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        super.init();
        if (minecraft == null) minecraft = Minecraft.getInstance();
        if (font == null) font = Minecraft.getInstance().font;
        // The inner Math.min keeps scale at or below 0.7, e.g. height 240 gives (240 - 48) / 300 =
        // 0.64.
        this.scale = Math.min(1.5f, (float) Math.min(0.7, (height - 48) / 300.0));

        // The popup takes 60% of the width, capped at 220, and 60% of the height minus 48, capped
        // at 200; the vertical centre also leaves out the bottom 48 pixels.
        int popupW = Math.min(220, (int)(width * 0.6));
        int popupH = Math.min(200, (int)((height - 48) * 0.6));
        int cx = width / 2;
        int cy = (height - 48) / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        int boxW = (int)(80 * scale);
        int boxH = (int)(16 * scale);
        // The preset buttons only call setValue on this box, and its responder then updates
        // quantityCache, so the box text stays the single input.
        quantityBox = new EditBox(font, left + (int)(60 * scale), top + (int)(56 * scale),
                boxW, boxH, Component.literal("1"));
        quantityBox.setBordered(false);
        quantityBox.setValue("1");
        quantityBox.setResponder(s -> {
            try { int v = Integer.parseInt(s); if (v > 0) quantityCache = v; }
            catch (NumberFormatException ignored) {}
        });
        addRenderableWidget(quantityBox);

        // Preset buttons sit in one row below the quantity box, spaced 43 * scale apart, with the
        // wider ×999 button last.
        int qtyBtnY = top + (int)(56 * scale) + boxH + (int)(10 * scale);
        int btnStartX = left + (int)(15 * scale);
        int btnWSmall = (int)(40 * scale);
        int btnWMed = (int)(50 * scale);
        int btnShortH = (int)(16 * scale);

        addRenderableWidget(new ModernButton(btnStartX, qtyBtnY, btnWSmall, btnShortH, Component.literal("×1"),
                btn -> quantityBox.setValue("1")));
        addRenderableWidget(new ModernButton(btnStartX + (int)(43 * scale), qtyBtnY, btnWSmall, btnShortH, Component.literal("×10"),
                btn -> quantityBox.setValue("10")));
        addRenderableWidget(new ModernButton(btnStartX + (int)(86 * scale), qtyBtnY, btnWSmall, btnShortH, Component.literal("×64"),
                btn -> quantityBox.setValue("64")));
        addRenderableWidget(new ModernButton(btnStartX + (int)(129 * scale), qtyBtnY, btnWMed, btnShortH, Component.literal("×999"),
                btn -> quantityBox.setValue("999")));

        // totalY matches the y where render draws the total, and the Confirm/Cancel row is placed
        // relative to it.
        int totalY = top + popupH - (int)(22 * scale);
        int btnH = (int)(20 * scale);
        int btnWBig = (int)(70 * scale);
        
        // Confirm/Cancel row sits just above the total line
        int confirmY = totalY - btnH - (int)(5 * scale);

        addRenderableWidget(new ModernButton(left + (int)(30 * scale), confirmY, btnWBig, btnH,
                Component.literal("Confirm"), btn -> confirmTrade()));
        addRenderableWidget(new ModernButton(left + (int)(120 * scale), confirmY, btnWBig, btnH,
                Component.literal("Cancel"), btn -> minecraft.setScreen(parentScreen)));
    }

    /**
     * Parses the box text rather than quantityCache; non-numeric or non-positive text sends
     * nothing and keeps the popup open. The category sent is the parent's currentCategory.
     */
    private void confirmTrade() {
        try {
            int quantity = Integer.parseInt(quantityBox.getValue());
            if (quantity <= 0) return;
            // Barter entries with a barter item id send 0 as the price; other entries send price
            // times quantity, e.g. price 15 and quantity 64 send 960.
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                PacketDistributor.sendToServer(new TradePayload(
                        parentScreen.currentCategory, entry.itemId(),
                        entry.tradeType(), quantity, 0, entry.nbt()));
            } else {
                PacketDistributor.sendToServer(new TradePayload(
                        parentScreen.currentCategory, entry.itemId(),
                        entry.tradeType(), quantity, entry.price() * quantity, entry.nbt()));
            }
            minecraft.setScreen(parentScreen);
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Draws the popup, the title, the price line for non-barter entries, the icon, the quantity
     * label and the total, then calls super.render so the box and buttons draw on top.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Full screen background
        g.fill(0, 0, width, height, T.screenBackground);

        int popupW = Math.min(220, (int)(width * 0.6));
        int popupH = Math.min(200, (int)((height - 48) * 0.6));
        int cx = width / 2;
        int cy = (height - 48) / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        // Popup background
        fillRoundedRect(g, left, top, popupW, popupH, T.popupBg);
        g.fill(left + 2, top, left + popupW - 2, top + 1, T.accentStripe);

        // Title
        String titleStr;
        if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
            titleStr = "Barter - " + entry.getDisplayName().getString();
        } else {
            String tradeType = entry.tradeType() == ShopEntry.TradeType.BUY ? "Buy" : "Sell";
            titleStr = tradeType + " - " + entry.getDisplayName().getString();
        }
        drawCenteredText(g, font, titleStr, cx, top + (int)(8 * scale), T.textTitle);
        if (!"barter".equals(entry.entryType()) || entry.barterItemId() == null) {
            drawText(g, font, "Price: @" + entry.price(), left + (int)(15 * scale), top + (int)(38 * scale), T.textPrice);
        }

        // Item icon
        ItemStack stack = entry.createStack();
        // iconSize is only used to centre the icon horizontally; ItemIcons.render receives just
        // the position.
        int iconSize = (int)(32 * scale);
        int iconX = left + popupW / 2 - iconSize / 2;
        int iconY = top + (int)(24 * scale);
        ItemIcons.render(g, stack, iconX, iconY);

        // Quantity
        drawText(g, font, "Quantity:", left + (int)(15 * scale), top + (int)(58 * scale), T.textPrimary);

        // Total
        int total = entry.price() * quantityCache;
        // The total uses price times quantityCache, e.g. price 15 with a cached 10 shows "Total:
        // @150", and it sits at totalY from init.
        drawCenteredText(g, font, "Total: @" + String.format("%,d", total),
                cx, top + popupH - (int)(22 * scale), T.textTotal);

        super.render(g, mx, my, pt);
    }

    /**
     * The same corner-clipped fill as the shop screen: two overlapping rectangles leave each 2x2
     * corner empty.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    private void drawCenteredText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        int w = font.width(text);
        g.drawString(font, text, x - w / 2, y, color, true);
    }

    private void drawText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, true);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
