/*
 * Client-side shop screen that draws a category list on the left and a searchable, scrollable item
 * grid on the right using only rectangle fills and text. setData replaces the category, category
 * list, entries and balance from a server payload. init derives every layout field from the screen
 * size and a scale factor, and render, mouseClicked and mouseScrolled all read those fields, so
 * init must run before them. Clicking a category asks the server for that category, and clicking a
 * grid cell opens a trade confirmation screen that keeps this screen as its parent.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.shop.network.ShopDataPayload;
import com.syvelix.mod.shop.network.ShopOpenPayload;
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
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Main shop screen — two-panel layout.
 * Left: categories. Right: search bar + product grid.
 * No external background images — only GuiGraphics.fill().
 */
public class ModernShopScreen extends Screen {
    private final GuiTheme T = GuiTheme.get();

    // Package-private for ModernTradeConfirmScreen access
    String currentCategory = "";
    /**
     * Category names in display order; setData replaces this list with a fresh copy of the
     * payload's list.
     */
    private List<String> categories = new ArrayList<>();
    private List<ShopEntry> currentEntries = new ArrayList<>();
    private int balance = 0;

    private EditBox searchBox;
    /**
     * Holds the search text lowercased and trimmed by the search box responder, so the filter can
     * match against lowercased display names.
     */
    private String searchQuery = "";
    /**
     * Counts whole grid rows hidden above the first visible row; a new search or category click
     * resets it to 0 and mouseScrolled clamps it.
     */
    private int scrollOffset = 0;
    private boolean editMode = false;
    private float scale;

    // Layout fields
    private int left, top, panelW, panelH;
    private int leftPanelW;
    private int rightX, rightW;
    private int catStartY, catEndY;
    private int catScrollOffset = 0;
    private int gridStartX, gridStartY, gridW, gridH;
    private int cellW, cellH;

    public ModernShopScreen() {
        super(Component.literal("Shop"));
    }

    /**
     * Copies the payload lists into new ArrayLists so the screen owns its data; the search text
     * and scroll offset are left unchanged.
     */
    public void setData(ShopDataPayload payload) {
        this.currentCategory = payload.category();
        this.categories = new ArrayList<>(payload.categories());
        this.currentEntries = new ArrayList<>(payload.entries());
        this.balance = payload.balance();
    }

    @Override
    protected void init() {
        super.init();
        if (minecraft == null) minecraft = Minecraft.getInstance();
        if (font == null) font = Minecraft.getInstance().font;
        this.scale = (float) ShopUI.getScale(height);

        // Panel size grows with scale but has a floor, e.g. scale 1.0 gives 440x280, while scale
        // 0.8 gives 352x224, which the floors raise to 380x260.
        this.panelW = Math.max(380, Math.round(440 * scale));
        this.panelH = Math.max(260, Math.round(280 * scale));
        this.left = (this.width - panelW) / 2;
        this.top = (this.height - panelH) / 2;

        // The left panel gets a scaled fixed width and the right panel takes the rest of panelW,
        // e.g. 110 and 330 at scale 1.0.
        this.leftPanelW = Math.round(110 * scale);
        this.rightX = left + leftPanelW;
        this.rightW = panelW - leftPanelW;

        // Search box
        int searchH = Math.round(20 * scale);
        // The box uses the same rectangle that renderSearchBox fills and frames, and it has no
        // border so only that custom frame shows.
        this.searchBox = new EditBox(font, rightX + 10, top + 8,
                rightW - 24, searchH, Component.literal(""));
        this.searchBox.setBordered(false);
        this.searchBox.setMaxLength(64);
        // Resetting the scroll on each edit keeps a shorter filtered list from starting past its
        // last row.
        this.searchBox.setResponder(s -> {
            this.searchQuery = s.toLowerCase().trim();
            this.scrollOffset = 0;
        });
        addRenderableWidget(searchBox);

        // Category area
        this.catStartY = top + 36;
        // Category rows stop 40 pixels above the panel bottom, leaving room for the Create button
        // drawn at top + panelH - 32.
        this.catEndY = top + panelH - 40;

        // Grid
        this.gridStartX = rightX + 8;
        this.gridStartY = top + 36;
        this.cellW = Math.round(48 * scale);
        this.cellH = Math.round(52 * scale);
        this.gridW = rightW - 16;
        // gridH is only used to centre the "No items" text; grid rows are clipped against top +
        // panelH - 8 instead.
        this.gridH = panelH - 44;
    }

    /**
     * Draws custom parts first and calls super.render last so the search box widget draws its text
     * on top of the custom frame.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Full screen background
        g.fill(0, 0, width, height, T.screenBackground);

        // Left panel
        fillRoundedRect(g, left, top, leftPanelW, panelH, T.leftPanelBg);

        // Right panel
        fillRoundedRect(g, rightX, top, rightW, panelH, T.mainPanelBg);

        // Divider between panels
        g.fill(rightX - 1, top + 4, rightX, top + panelH - 4, T.panelDivider);

        // Categories
        renderCategories(g, mouseX, mouseY);

        // Search box
        renderSearchBox(g);

        // Product grid
        renderGrid(g, mouseX, mouseY);

        // Balance
        renderBalance(g);

        // Money HUD (below the main panel)
        renderMoneyHud(g);

        // Let widgets render (edit box)
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Rows are catH tall with a 4 pixel gap; categories that would pass catEndY are not drawn,
     * since this list has no scrolling. The selected fill takes priority over the hover fill.
     */
    private void renderCategories(GuiGraphics g, int mx, int my) {
        // Title
        String title = "CATEGORIES";
        drawCenteredText(g, font, title, left + leftPanelW / 2, top + 10, T.catTitleText);

        g.fill(left + 8, top + 22, left + leftPanelW - 8, top + 23, T.separatorLine);

        // Category items
        int y = catStartY;
        int catH = Math.round(28 * scale);
        // This row layout must stay identical to the category loop in mouseClicked, or clicks
        // would hit a different category than the one drawn.
        for (int i = 0; i < categories.size() && y + catH <= catEndY; i++) {
            String cat = categories.get(i);
            boolean selected = cat.equals(currentCategory);
            boolean hovered = mx >= left + 4 && mx <= left + leftPanelW - 4 && my >= y && my <= y + catH;

            if (selected) {
                g.fill(left + 4, y, left + leftPanelW - 4, y + catH, T.catSelectedFill);
            } else if (hovered) {
                g.fill(left + 4, y, left + leftPanelW - 4, y + catH, T.catHoveredFill);
            }

            int iconX = left + 12;
            int textX = left + 28;
            int textColor = selected ? T.textPrimary : T.catText;

            // Category icon (tiny colored square)
            renderCategoryIcon(g, cat, iconX, y + (catH - 12) / 2);

            // Text
            drawText(g, font, cat, textX, y + (catH - 8) / 2, textColor);

            y += catH + 4;
        }

        // Add button
        int addBtnY = top + panelH - 32;
        int addBtnH = 22;
        boolean addHovered = mx >= left + 8 && mx <= left + leftPanelW - 8
                && my >= addBtnY && my <= addBtnY + addBtnH;
        g.fill(left + 8, addBtnY, left + leftPanelW - 8, addBtnY + addBtnH,
                addHovered ? T.btnBgGreenHovered : T.btnBgGreenNormal);
        drawCenteredText(g, font, "+ Create", left + leftPanelW / 2, addBtnY + 7, T.textPrice);
    }

    /**
     * Picks the icon colour from the lowercased category name; any name not listed falls back to
     * the default light blue.
     */
    private void renderCategoryIcon(GuiGraphics g, String cat, int x, int y) {
        int color = switch (cat.toLowerCase()) {
            case "culture" -> 0xFF8BC34A;
            case "chickens" -> 0xFFFFC107;
            case "animals" -> 0xFF795548;
            case "create" -> 0xFF4CAF50;
            default -> 0xFF90CAF9;
        };
        g.fill(x, y, x + 10, y + 10, color);
    }

    /**
     * Draws the search box background and a 1 pixel frame around the EditBox area; the placeholder
     * shows only when the box is empty and unfocused.
     */
    private void renderSearchBox(GuiGraphics g) {
        int x = rightX + 10;
        int y = top + 8;
        int w = rightW - 24;
        int h = Math.round(20 * scale);

        // Search box background (same color as left panel)
        g.fill(x, y, x + w, y + h, T.leftPanelBg);

        // Border color depends on focus state
        boolean focused = searchBox != null && searchBox.isFocused();
        int borderTop = focused ? T.inputBorderFocused : T.inputBorderUnfocused;
        g.fill(x, y, x + w, y + 1, borderTop);
        g.fill(x, y + h - 1, x + w, y + h, borderTop);
        g.fill(x, y, x + 1, y + h, borderTop);
        g.fill(x + w - 1, y, x + w, y + h, borderTop);

        // Placeholder
        if (searchBox != null && searchBox.getValue().isEmpty() && !focused) {
            drawText(g, font, "What are you looking for?", x + 8, y + 6, T.textHint);
        }
    }

    /**
     * Lays entries out row by row in as many columns as fit. For example, gridW 314 and cellW 48
     * give 314 / 56 = 5 columns, and startX centres them: (314 - 280 + 8) / 2 = 21 pixels in from
     * gridStartX.
     */
    private void renderGrid(GuiGraphics g, int mx, int my) {
        List<ShopEntry> filtered = getFilteredEntries();

        if (filtered.isEmpty()) {
            drawCenteredText(g, font, "No items", gridStartX + gridW / 2, gridStartY + gridH / 2, T.textDisabled);
            return;
        }

        int cols = Math.max(1, gridW / (cellW + 8));
        int startX = gridStartX + (gridW - cols * (cellW + 8) + 8) / 2;
        int y = gridStartY;

        for (int i = 0; i < filtered.size(); i++) {
            int col = i % cols;
            // Rows scrolled above the top are skipped; the first cell whose bottom passes top +
            // panelH - 8 ends the loop, because all later indexes lie in the same row or lower
            // ones.
            int row = i / cols - scrollOffset;
            if (row < 0) continue;
            int x = startX + col * (cellW + 8);
            int cy = y + row * (cellH + 8);

            if (cy + cellH > top + panelH - 8) break; // Don't overflow

            renderCell(g, filtered.get(i), x, cy, mx, my);
        }
    }

    /**
     * Draws one grid cell: a hover-dependent fill, a 1 pixel border, the item icon centred at the
     * top, a Buy or Sell label and the price.
     */
    private void renderCell(GuiGraphics g, ShopEntry entry, int x, int y, int mx, int my) {
        boolean hovered = mx >= x && mx <= x + cellW && my >= y && my <= y + cellH;

        // Cell background (same as left panel — unified background)
        g.fill(x, y, x + cellW, y + cellH, hovered ? T.cellHoveredFill : T.leftPanelBg);

        // Cell border (subtle)
        g.fill(x, y, x + cellW, y + 1, T.cellBorder);
        g.fill(x, y + cellH - 1, x + cellW, y + cellH, T.cellBorder);
        g.fill(x, y, x + 1, y + cellH, T.cellBorder);
        g.fill(x + cellW - 1, y, x + cellW, y + cellH, T.cellBorder);

        // Item icon (centered top)
        ItemStack stack = entry.createStack();
        // iconSize is only used to centre the icon, e.g. cellW 48 gives 32 and iconX = x + 8;
        // ItemIcons.render receives only the position.
        int iconSize = Math.min(32, cellW - 8);
        int iconX = x + (cellW - iconSize) / 2;
        int iconY = y + 4;
        ItemIcons.render(g, stack, iconX, iconY);

        // Trade type text (orange for Sell)
        String label = entry.tradeType() == ShopEntry.TradeType.BUY ? "Buy" : "Sell";
        // Any trade type other than BUY is labelled Sell and drawn in orange.
        int labelColor = entry.tradeType() == ShopEntry.TradeType.BUY ? T.textPrice : 0xFFFF9800;
        drawCenteredText(g, font, label, x + cellW / 2, y + cellH - 18, labelColor);

        // Price (bottom)
        String priceStr = "@" + entry.price();
        drawCenteredText(g, font, priceStr, x + cellW / 2, y + cellH - 8, T.textTotal);
    }

    /**
     * Draws a balance box 56 pixels above the panel bottom; %,d adds grouping separators for the
     * default locale, e.g. 1234567 becomes 1,234,567.
     */
    private void renderBalance(GuiGraphics g) {
        int x = left + 6;
        int y = top + panelH - 56;
        int w = leftPanelW - 12;
        int h = 24;

        // Balance background
        g.fill(x, y, x + w, y + h, T.leftPanelBg);
        g.fill(x, y, x + w, y + 1, T.balanceBorder);

        // Balance label
        drawCenteredText(g, font, "Balance", x + w / 2, y + 3, T.textMuted);

        // Balance amount
        drawCenteredText(g, font, "@ " + String.format("%,d", balance),
                x + w / 2, y + 13, T.balanceText);
    }

    /**
     * Draws a second, fixed-size balance readout just below the main panel; its 160x28 size does
     * not follow scale.
     */
    private void renderMoneyHud(GuiGraphics g) {
        // Money HUD below main panel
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
     * An empty query returns currentEntries itself. Otherwise it matches the query as a substring
     * of the lowercased display name or of the item id string, which is not lowercased, and
     * returns an unmodifiable list.
     */
    private List<ShopEntry> getFilteredEntries() {
        if (searchQuery.isEmpty()) return currentEntries;
        return currentEntries.stream()
                .filter(e -> {
                    String name = e.getDisplayName().getString().toLowerCase();
                    String id = e.itemId().toString();
                    return name.contains(searchQuery) || id.contains(searchQuery);
                })
                .toList();
    }

    /**
     * Two overlapping fills, one inset 2 pixels horizontally and one vertically, leave each 2x2
     * corner unpainted so the corners look cut off.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Use simple fills for rounded appearance
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    /**
     * Shifts x left by half the text width (integer division) so the text is centred on x, and
     * draws it with a shadow.
     */
    private void drawCenteredText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        int w = font.width(text);
        g.drawString(font, text, x - w / 2, y, color, true);
    }

    private void drawText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, true);
    }

    /**
     * Repeats the category and grid layout math from the render methods so the hit areas match
     * what is drawn; a layout change must be made in both places. Any mouse button triggers these
     * hits, and unhandled clicks fall through to super so the search box can take focus.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Check category clicks
        int catH = Math.round(28 * scale);
        int y = catStartY;
        for (String cat : categories) {
            if (y + catH > catEndY) break;
            if (mx >= left + 4 && mx <= left + leftPanelW - 4 && my >= y && my <= y + catH) {
                this.currentCategory = cat;
                this.scrollOffset = 0;
                PacketDistributor.sendToServer(new ShopOpenPayload(cat));
                return true;
            }
            y += catH + 4;
        }

        // Check grid clicks
        List<ShopEntry> filtered = getFilteredEntries();
        // Same column count and centring as renderGrid, so a click finds the same entry index that
        // was drawn at that spot.
        int cols = Math.max(1, gridW / (cellW + 8));
        int startX = gridStartX + (gridW - cols * (cellW + 8) + 8) / 2;
        int gy = gridStartY;

        for (int i = 0; i < filtered.size(); i++) {
            int col = i % cols;
            int row = i / cols - scrollOffset;
            if (row < 0) continue;
            int gx = startX + col * (cellW + 8);
            int cy = gy + row * (cellH + 8);
            // Cells that are not rendered cannot be clicked
            if (cy + cellH > top + panelH - 8) break;
            if (mx >= gx && mx <= gx + cellW && my >= cy && my <= cy + cellH) {
                minecraft.setScreen(new ModernTradeConfirmScreen(this, filtered.get(i)));
                return true;
            }
        }

        return super.mouseClicked(mx, my, button);
    }

    /**
     * Scrolls one grid row per wheel event in either direction. maxRow is the index of the last
     * row, e.g. 12 entries in 5 columns give 11 / 5 = 2; with 0 entries, -1 / 5 is 0 in Java, so
     * the offset stays 0.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int cols = Math.max(1, gridW / (cellW + 8));
        int maxRow = Math.max(0, (getFilteredEntries().size() - 1) / cols);
        this.scrollOffset = Math.min(maxRow, Math.max(0, scrollOffset + (scrollY < 0 ? 1 : -1)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Sets the screen to null, which returns straight to the game instead of going back to an
     * earlier screen.
     */
    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(null);
    }
}
