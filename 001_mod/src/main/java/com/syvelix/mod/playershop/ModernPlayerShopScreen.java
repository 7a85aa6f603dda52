/*
 * Client-side screen that shows player shops in a left column and their goods as a searchable grid
 * on the right, plus the player's balance. setData must be called before display to fill the shop
 * list, the player's own shop name, the items and the balance. init computes a layout scaled to
 * the window height, which every render and click method reads. The search box's responder keeps
 * searchQuery up to date, and getFilteredItems applies it each frame. mouseClicked repeats
 * renderShopList's row arithmetic so that a click selects the same row that was drawn there.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.ShopUI;
import com.syvelix.mod.util.ItemIcons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Player shop screen with a shop list, item search and goods grid.
 */
public class ModernPlayerShopScreen extends Screen {
    
    private final GuiTheme T = GuiTheme.get();
    
    /**
     * Shops listed after the player's own shop. These rows map to selectedShopIndex values
     * 1..size.
     */
    private List<PlayerShopConfig.PlayerShopInfo> shops = new ArrayList<>();
    private List<ShopEntry> currentItems = new ArrayList<>();
    private String myShopName = "";
    private int balance = 0;
    
    /**
     * -1 means nothing is selected, 0 means the player's own shop, and i + 1 means shops.get(i).
     * Index 0 is reachable only when myShopName is non-empty.
     */
    private int selectedShopIndex = -1;
    
    private EditBox searchBox;
    private String searchQuery = "";
    
    // Layout
    private float scale;
    private int left, top, panelW, panelH;
    private int leftPanelW, rightX, rightW;
    private int catStartY, catEndY, gridStartX, gridStartY;
    private int gridW, gridH, cellW, cellH;
    
    public ModernPlayerShopScreen() {
        super(Component.literal("Player Shop"));
    }
    
    /**
     * Copies both lists, so later changes to the caller's lists do not show here. Only the first
     * entry of playerShopNames is used.
     */
    public void setData(List<PlayerShopConfig.PlayerShopInfo> shops,
                        List<String> playerShopNames,
                        List<ShopEntry> items,
                        int balance) {
        this.shops = new ArrayList<>(shops);
        this.currentItems = new ArrayList<>(items);
        this.balance = balance;
        // First player shop name is "my shop"
        this.myShopName = playerShopNames.isEmpty() ? "" : playerShopNames.get(0);
    }
    
    @Override
    protected void init() {
        super.init();
        
        if (this.minecraft == null) this.minecraft = Minecraft.getInstance();
        if (this.font == null) this.font = Minecraft.getInstance().font;
        
        // ShopUI supplies the scale. The panel has a floor of 380x260: at scale 0.8, 440*0.8 = 352
        // is raised to 380.
        scale = (float) ShopUI.getScale(height);
        panelW = Math.max(380, Math.round(440 * scale));
        panelH = Math.max(260, Math.round(280 * scale));
        left = (width - panelW) / 2;
        top = (height - panelH) / 2;
        
        leftPanelW = Math.round(110 * scale);
        rightX = left + leftPanelW;
        rightW = panelW - leftPanelW;
        
        // Search
        int searchH = Math.round(20 * scale);
        searchBox = new EditBox(font, rightX + 10, top + 8, rightW - 24, searchH, Component.literal(""));
        searchBox.setBordered(false);
        searchBox.setMaxLength(64);
        // Normalises the input, for example "  Dia " becomes "dia", so that getFilteredItems can
        // do a plain contains check against the lowercased names.
        searchBox.setResponder(s -> {
            searchQuery = s.toLowerCase().trim();
        });
        addRenderableWidget(searchBox);
        
        // Shop list (left)
        catStartY = top + 36;
        // The shop list stops 40 px above the panel bottom. Rows that would cross this line are
        // not drawn, and mouseClicked skips them too.
        catEndY = top + panelH - 40;
        
        // Goods grid (right)
        gridStartX = rightX + 8;
        gridStartY = top + 36;
        cellW = Math.round(48 * scale);
        cellH = Math.round(52 * scale);
        gridW = rightW - 16;
        // At scale 1 the panel is 440x280, leftPanelW is 110, rightW is 330 and gridW is 314.
        gridH = panelH - 44;
    }
    
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background
        g.fill(0, 0, width, height, T.screenBackground);
        
        // Left panel: shop list
        fillRoundedRect(g, left, top, leftPanelW, panelH, T.leftPanelBg);
        
        // Right panel: goods
        fillRoundedRect(g, rightX, top, rightW, panelH, T.mainPanelBg);
        
        // Divider
        g.fill(rightX - 1, top + 4, rightX, top + panelH - 4, T.panelDivider);
        
        // Shop list
        renderShopList(g, mouseX, mouseY);
        
        // Search
        renderSearchBox(g);
        
        // Goods grid
        renderGrid(g, mouseX, mouseY);
        
        // Balance
        renderBalance(g);
        
        // Money indicator below the panel
        renderMoneyHud(g);
        
        // Called last so the widgets, including the EditBox text, draw over the custom frame
        // painted by renderSearchBox.
        super.render(g, mouseX, mouseY, partialTick);
    }
    
    private void renderShopList(GuiGraphics g, int mx, int my) {
        drawCenteredText(g, font, "SHOPS", left + leftPanelW / 2, top + 10, T.catTitleText);
        g.fill(left + 8, top + 22, left + leftPanelW - 8, top + 23, T.separatorLine);
        
        int y = catStartY;
        // Rows are catH tall and spaced catH + 4 apart. At scale 1 that is 28 and 32, and rows
        // start at top+36, +68, … +196: six rows before y + 28 would pass catEndY (top+240).
        int catH = Math.round(28 * scale);
        
        // My shop
        if (!myShopName.isEmpty()) {
            boolean sel = selectedShopIndex == 0;
            boolean hover = mx >= left + 4 && mx <= left + leftPanelW - 4 && my >= y && my <= y + catH;
            if (sel) {
                g.fill(left + 4, y, left + leftPanelW - 4, y + catH, T.catSelectedFill);
            } else if (hover) {
                g.fill(left + 4, y, left + leftPanelW - 4, y + catH, T.catHoveredFill);
            }
            renderShopIcon(g, "mine", left + 12, y + (catH - 10) / 2);
            drawText(g, font, myShopName, left + 28, y + (catH - 8) / 2, T.myShopLabel);
            y += catH + 4;
        }
        
        // Other shops
        for (int i = 0; i < shops.size() && y + catH <= catEndY; i++) {
            PlayerShopConfig.PlayerShopInfo shop = shops.get(i);
            // Offset by one because index 0 is reserved for the player's own shop.
            boolean sel = selectedShopIndex == i + 1;
            boolean hover = mx >= left + 4 && mx <= left + leftPanelW - 4 && my >= y && my <= y + catH;
            if (sel) {
                g.fill(left + 4, y, left + leftPanelW - 4, y + catH, T.catSelectedFill);
            } else if (hover) {
                g.fill(left + 4, y, left + leftPanelW - 4, y + catH, T.catHoveredFill);
            }
            renderShopIcon(g, "other", left + 12, y + (catH - 10) / 2);
            drawText(g, font, shop.shopName(), left + 28, y + (catH - 8) / 2, T.catText);
            y += catH + 4;
        }
        
        // Add shop button
        int addBtnY = top + panelH - 32;
        int addBtnH = 22;
        boolean addHover = mx >= left + 8 && mx <= left + leftPanelW - 8 && my >= addBtnY && my <= addBtnY + addBtnH;
        g.fill(left + 8, addBtnY, left + leftPanelW - 8, addBtnY + addBtnH, 
            addHover ? T.btnBgGreenHovered : T.btnBgGreenNormal);
        drawCenteredText(g, font, "+ New Shop", left + leftPanelW / 2, addBtnY + 7, T.textPrice);
    }
    
    private void renderShopIcon(GuiGraphics g, String type, int x, int y) {
        // Simple colored square icon
        int color;
        switch (type) {
            case "mine": color = T.myShopLabel; break;
            case "other": color = T.textCategoryName; break;
            default: color = T.textMuted;
        }
        g.fill(x, y, x + 10, y + 10, color);
    }
    
    private void renderSearchBox(GuiGraphics g) {
        int x = rightX + 10;
        int y = top + 8;
        int w = rightW - 24;
        int h = Math.round(20 * scale);
        
        g.fill(x, y, x + w, y + h, T.leftPanelBg);
        // The border colour follows the EditBox focus, because the widget itself is drawn without
        // a border.
        boolean focused = searchBox != null && searchBox.isFocused();
        g.fill(x, y, x + w, y + 1, focused ? T.inputBorderFocused : T.inputBorderUnfocused);
        g.fill(x, y + h - 1, x + w, y + h, focused ? T.inputBorderFocused : T.inputBorderUnfocused);
        g.fill(x, y, x + 1, y + h, focused ? T.inputBorderFocused : T.inputBorderUnfocused);
        g.fill(x + w - 1, y, x + w, y + h, focused ? T.inputBorderFocused : T.inputBorderUnfocused);
        
        // The hint text shows only while the box is empty and unfocused, so it never overlaps
        // typed text or the cursor.
        if (searchBox != null && searchBox.getValue().isEmpty() && !focused) {
            drawText(g, font, "What are you looking for?", x + 8, y + 6, T.textHint);
        }
    }
    
    private void renderGrid(GuiGraphics g, int mx, int my) {
        List<ShopEntry> filtered = getFilteredItems();
        
        if (filtered.isEmpty()) {
            drawCenteredText(g, font, "No items", gridStartX + gridW / 2, gridStartY + gridH / 2, T.textDisabled);
            return;
        }
        
        // Each cell takes cellW + 8. At scale 1 that gives 314 / 56 = 5 columns, and the max keeps
        // at least one column on a very narrow panel.
        int cols = Math.max(1, gridW / (cellW + 8));
        // The last cell has no trailing gap, so 8 is added back before halving. For example, (314
        // - 280 + 8) / 2 = 21 px left margin.
        int startX = gridStartX + (gridW - cols * (cellW + 8) + 8) / 2;
        
        int y = gridStartY;
        
        for (int i = 0; i < filtered.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int x = startX + col * (cellW + 8);
            int cy = y + row * (cellH + 8);
            
            // Items fill row by row, so the first cell that overflows starts a row that cannot
            // fit, and every later cell would overflow too. At scale 1, rows sit at +36, +96, +156
            // and +216; the next row, at +276, fails 276 + 52 > 272, so at most 20 items are
            // shown.
            if (cy + cellH > top + panelH - 8) break;
            
            renderCell(g, filtered.get(i), x, cy, mx, my);
        }
    }
    
    private void renderCell(GuiGraphics g, ShopEntry item, int x, int y, int mx, int my) {
        boolean hover = mx >= x && mx <= x + cellW && my >= y && my <= y + cellH;
        
        g.fill(x, y, x + cellW, y + cellH, hover ? T.cellHoveredFill : T.leftPanelBg);
        g.fill(x, y, x + cellW, y + 1, T.cellBorder);
        g.fill(x, y + cellH - 1, x + cellW, y + cellH, T.cellBorder);
        g.fill(x, y, x + 1, y + cellH, T.cellBorder);
        g.fill(x + cellW - 1, y, x + cellW, y + cellH, T.cellBorder);
        
        // Item icon
        ItemStack stack = item.createStack();
        // The icon is centred using a width of at most 32 px. With cellW 48, iconSize is 32 and
        // iconX is x + 8.
        int iconSize = Math.min(32, cellW - 8);
        int iconX = x + (cellW - iconSize) / 2;
        int iconY = y + 4;
        ItemIcons.render(g, stack, iconX, iconY);
        
        // Trade type and price
        String label = item.tradeType() == ShopEntry.TradeType.BUY ? "Buy" : "Sell";
        // BUY entries use the theme's price colour, while every other trade type uses a fixed
        // opaque colour literal.
        int labelColor = item.tradeType() == ShopEntry.TradeType.BUY ? T.textPrice : 0xFFFF9800;
        drawCenteredText(g, font, label, x + cellW / 2, y + cellH - 18, labelColor);
        String priceStr = "@" + item.price();
        drawCenteredText(g, font, priceStr, x + cellW / 2, y + cellH - 8, T.textTotal);
    }
    
    private void renderBalance(GuiGraphics g) {
        int x = left + 6;
        int y = top + panelH - 56;
        int w = leftPanelW - 12;
        int h = 24;
        
        g.fill(x, y, x + w, y + h, T.leftPanelBg);
        g.fill(x, y, x + w, y + 1, T.balanceBorder);
        
        drawCenteredText(g, font, "Balance", x + w / 2, y + 3, T.textMuted);
        // %,d groups digits by the default locale, e.g. 1234567 becomes "1,234,567" with an
        // English locale.
        drawCenteredText(g, font, "@ " + String.format("%,d", balance), x + w / 2, y + 13, T.balanceText);
    }
    
    private void renderMoneyHud(GuiGraphics g) {
        int x = left;
        int y = top + panelH + 8;
        int w = 160;
        int h = 28;
        
        g.fill(x, y, x + w, y + h, T.ctxMenuBg);
        g.fill(x, y, x + w, y + 1, T.balanceBorder);
        
        drawText(g, font, "Money:", x + 8, y + 5, T.textMuted);
        drawText(g, font, "@ " + String.format("%,d", balance), x + 60, y + 5, T.balanceText);
    }
    
    /**
     * With no query this returns the live currentItems list rather than a copy. Otherwise it
     * returns a new list.
     */
    private List<ShopEntry> getFilteredItems() {
        if (searchQuery.isEmpty()) {
            return currentItems;
        }
        return currentItems.stream().filter(item -> {
            ItemStack stack = item.createStack();
            // An item matches if the query occurs in its lowercased display name or in the string
            // form of its item id. For example, "diamond" matches by name or by an id such as
            // minecraft:diamond.
            return stack.getHoverName().getString().toLowerCase().contains(searchQuery)
                || item.itemId().toString().contains(searchQuery);
        }).toList();
    }
    
    // ── Rendering utilities ──
    
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles leave each corner's 2x2 pixel square unfilled, which gives a
        // roughly rounded outline.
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
    public boolean mouseClicked(double mx, double my, int button) {
        // Shop list clicks
        int catH = Math.round(28 * scale);
        // Walks the rows with the same start, height, spacing and catEndY limit as renderShopList,
        // so a hit lines up with the drawn row.
        int y = catStartY;
        
        if (!myShopName.isEmpty()) {
            if (mx >= left + 4 && mx <= left + leftPanelW - 4 && my >= y && my <= y + catH) {
                selectedShopIndex = 0;
                return true;
            }
            y += catH + 4;
        }
        
        for (int i = 0; i < shops.size() && y + catH <= catEndY; i++) {
            if (mx >= left + 4 && mx <= left + leftPanelW - 4 && my >= y && my <= y + catH) {
                selectedShopIndex = i + 1;
                return true;
            }
            y += catH + 4;
        }
        
        // Clicks outside the shop rows go to the default handling, which reaches widgets such as
        // the search box.
        return super.mouseClicked(mx, my, button);
    }
    
    @Override
    public boolean isPauseScreen() { return false; }
    
    @Override
    public void onClose() {
        // Setting the screen to null returns straight to the game and does not reopen any previous
        // screen.
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }
}
