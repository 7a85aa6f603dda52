/*
 * The main client shop screen. It has a left column of categories with a balance box, a right
 * panel with a search field and a scrollable item grid, and a money line below the panel. Category
 * names, entries and balance come in through setData or updateData. Each m_7856_ computes the
 * layout from a height-based scale, builds the search box and sends a ShopOpenPacket for
 * currentCategory. Rendering and the click handler walk the same geometry, so rows and cells are
 * clickable only where drawn, and any layout change must be made in both. Clicking a cell opens a
 * ModernTradeConfirmScreen for that entry.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.network.ModNetwork;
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

public class ModernShopScreen extends Screen {
    private final GuiTheme T = GuiTheme.get();

    String currentCategory = "";
    private List<String> categories = new ArrayList<>();
    private List<ShopEntry> currentEntries = new ArrayList<>();
    private int balance = 0;
    private EditBox searchBox;
    private String searchQuery = "";
    /**
     * This counts grid rows, not pixels: the first entry shown has index scrollOffset times the
     * column count.
     */
    private int scrollOffset = 0;
    private boolean editMode = false;

    private float scale;
    private int left, top, panelW, panelH;
    private int leftPanelW, rightX, rightW;
    private int catStartY, catEndY;
    private int gridStartX, gridStartY, gridW, gridH;
    private int cellW, cellH;

    public ModernShopScreen() {
        super(Component.m_237113_("Shop"));
    }

    /**
     * Replaces all shown data. The lists are copied into new ArrayLists, so later changes to the
     * caller's lists do not reach this screen; updateData does the same.
     */
    public void setData(String category, List<ShopEntry> entries, int balance, List<String> categories) {
        this.currentCategory = category;
        this.categories = new ArrayList<>(categories);
        this.currentEntries = new ArrayList<>(entries);
        this.balance = balance;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        this.scale = (float) ShopUI.getScale(this.f_96544_);

        // The panel grows with scale but never goes below 380 by 260. At scale 0.8 the width
        // rounds to 352 and is raised to 380.
        panelW = Math.max(380, Math.round(440f * scale));
        panelH = Math.max(260, Math.round(280f * scale));
        left = (this.f_96543_ - panelW) / 2;
        top = (this.f_96544_ - panelH) / 2;

        // The left column has no minimum; the right panel takes whatever width is left.
        leftPanelW = Math.round(110f * scale);
        rightX = left + leftPanelW;
        rightW = panelW - leftPanelW;

        int searchH = Math.round(20f * scale);
        searchBox = new EditBox(f_96547_, rightX + 10, top + 8, rightW - 24, searchH,
                Component.m_237113_(""));
        searchBox.m_94182_(false);
        searchBox.m_94199_(64);
        // Each text change stores a lowercased, trimmed query and goes back to the first row, so a
        // shorter result list is not left scrolled past its end.
        searchBox.m_94151_(s -> {
            searchQuery = s.toLowerCase().trim();
            scrollOffset = 0;
        });
        m_142416_(searchBox);

        catStartY = top + 36;
        catEndY = top + panelH - 40;
        gridStartX = rightX + 8;
        gridStartY = top + 36;
        cellW = Math.round(48f * scale);
        cellH = Math.round(52f * scale);
        gridW = rightW - 16;
        gridH = panelH - 44;

        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopOpenPacket(currentCategory));
    }

    // ==================== 渲染 ====================

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The order sets the layering: backgrounds and panels first, then the content, and the
        // widgets last through super. This puts the search box text over the frame that
        // renderSearchBox paints.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, T.screenBackground);

        // 左侧面板
        fillRoundedRect(g, left, top, leftPanelW, panelH, T.leftPanelBg);
        // 右侧面板
        fillRoundedRect(g, rightX, top, rightW, panelH, T.mainPanelBg);

        // 分隔线
        g.m_280509_(rightX - 1, top + 4, rightX, top + panelH - 4, T.panelDivider);

        // 类别列表
        renderCategories(g, mouseX, mouseY);

        // 搜索框
        renderSearchBox(g);

        // 商品网格
        renderGrid(g, mouseX, mouseY);

        // Balance 面板（左侧面板内底部）
        renderBalance(g);

        // Money HUD（面板下方）
        renderMoneyHud(g);

        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void renderCategories(GuiGraphics g, int mx, int my) {
        String title = "CATEGORIES";
        drawCenteredText(g, f_96547_, title, left + leftPanelW / 2, top + 10, T.catTitleText);
        g.m_280509_(left + 8, top + 22, left + leftPanelW - 8, top + 23, T.separatorLine);

        int y = catStartY;
        int catH = Math.round(28f * scale);
        // Rows are catH tall with a 4-pixel gap, and the loop stops before a row would pass
        // catEndY. At scale 1.0 with panelH 280, rows start at top+36, top+68 and so on, and six
        // fit; the next would end at top+256, past top+240. Further categories are neither drawn
        // nor clickable.
        for (int i = 0; i < categories.size() && y + catH <= catEndY; i++) {
            String cat = categories.get(i);
            // A selected row keeps the selected fill even when hovered; the hover fill applies
            // only to unselected rows.
            boolean selected = cat.equals(currentCategory);
            boolean hovered = mx >= left + 4 && mx <= left + leftPanelW - 4
                    && my >= y && my <= y + catH;

            if (selected) {
                g.m_280509_(left + 4, y, left + leftPanelW - 4, y + catH, T.catSelectedFill);
            } else if (hovered) {
                g.m_280509_(left + 4, y, left + leftPanelW - 4, y + catH, T.catHoveredFill);
            }

            int textX = left + 28;
            int textColor = selected ? T.textPrimary : T.catText;

            renderCategoryIcon(g, cat, left + 12, y + (catH - 12) / 2);
            drawText(g, f_96547_, cat, textX, y + (catH - 8) / 2, textColor);
            y += catH + 4;
        }

        // + Create 按钮
        int addBtnY = top + panelH - 32;
        int addBtnH = 22;
        boolean addHovered = mx >= left + 8 && mx <= left + leftPanelW - 8
                && my >= addBtnY && my <= addBtnY + addBtnH;
        g.m_280509_(left + 8, addBtnY, left + leftPanelW - 8, addBtnY + addBtnH,
                addHovered ? T.btnBgGreenHovered : T.btnBgGreenNormal);
        drawCenteredText(g, f_96547_, "+ Create", left + leftPanelW / 2, addBtnY + 7, T.textPrice);
    }

    /**
     * Picks the colour of a 10 by 10 square from the lowercased category name. Names outside the
     * four listed cases share the default colour.
     */
    private void renderCategoryIcon(GuiGraphics g, String cat, int x, int y) {
        int color;
        switch (cat.toLowerCase()) {
            case "culture" -> color = 0xFF8BC34A;
            case "chickens" -> color = 0xFFFFC107;
            case "animals" -> color = 0xFF795548;
            case "create" -> color = 0xFF4CAF50;
            default -> color = 0xFF90CAF9;
        }
        g.m_280509_(x, y, x + 10, y + 10, color);
    }

    private void renderSearchBox(GuiGraphics g) {
        int x = rightX + 10;
        int y = top + 8;
        int w = rightW - 24;
        int h = Math.round(20f * scale);

        g.m_280509_(x, y, x + w, y + h, T.leftPanelBg);
        boolean focused = searchBox != null && searchBox.m_93696_();
        g.m_280509_(x, y, x + w, y + 1, focused ? T.inputBorderFocused : T.inputBorderUnfocused);
        g.m_280509_(x, y + h - 1, x + w, y + h, focused ? T.inputBorderFocused : T.inputBorderUnfocused);
        g.m_280509_(x, y, x + 1, y + h, focused ? T.inputBorderFocused : T.inputBorderUnfocused);
        g.m_280509_(x + w - 1, y, x + w, y + h, focused ? T.inputBorderFocused : T.inputBorderUnfocused);

        // The hint shows only while the field is empty and unfocused, so it disappears as soon as
        // the box gains focus.
        if (searchBox != null && searchBox.m_94155_().isEmpty() && !focused) {
            drawText(g, f_96547_, "What are you looking for?", x + 8, y + 6, T.textHint);
        }
    }

    private void renderGrid(GuiGraphics g, int mx, int my) {
        List<ShopEntry> filtered = getFilteredEntries();
        if (filtered.isEmpty()) {
            drawCenteredText(g, f_96547_, "No items", gridStartX + gridW / 2, gridStartY + gridH / 2, T.textDisabled);
            return;
        }

        // Each column is a cell plus an 8-pixel gap, and the +8 drops the trailing gap when
        // centring. At scale 1.0, 314 / 56 gives 5 columns and 5 * 56 = 280, so startX is
        // gridStartX + (314 - 280 + 8) / 2, which is gridStartX + 21.
        int cols = Math.max(1, gridW / (cellW + 8));
        int startX = gridStartX + (gridW - cols * (cellW + 8) + 8) / 2;
        int y = gridStartY;

        // Starts at the first entry of row scrollOffset and subtracts scrollOffset from each row
        // number, so that row is drawn at gridStartY.
        for (int i = scrollOffset * cols; i < filtered.size(); i++) {
            int col = i % cols;
            int row = i / cols - scrollOffset;
            int x = startX + col * (cellW + 8);
            int cy = y + row * (cellH + 8);

            // Stops at the first cell whose bottom passes the inner bottom of the panel. At scale
            // 1.0 with panelH 280, rows are 60 apart and four fit: the fourth ends at top+268 and
            // the limit is top+272.
            if (cy + cellH > top + panelH - 8) break;

            renderCell(g, filtered.get(i), x, cy, mx, my);
        }
    }

    private void renderCell(GuiGraphics g, ShopEntry entry, int x, int y, int mx, int my) {
        boolean hovered = mx >= x && mx <= x + cellW && my >= y && my <= y + cellH;

        g.m_280509_(x, y, x + cellW, y + cellH, hovered ? T.cellHoveredFill : T.leftPanelBg);

        g.m_280509_(x, y, x + cellW, y + 1, T.cellBorder);
        g.m_280509_(x, y + cellH - 1, x + cellW, y + cellH, T.cellBorder);
        g.m_280509_(x, y, x + 1, y + cellH, T.cellBorder);
        g.m_280509_(x + cellW - 1, y, x + cellW, y + cellH, T.cellBorder);

        ItemStack stack = entry.createStack();
        // The size only centres the icon horizontally; at cellW 48 it is 32, which places the icon
        // 8 pixels in.
        int iconSize = Math.min(32, cellW - 8);
        int iconX = x + (cellW - iconSize) / 2;
        int iconY = y + 4;
        ItemIcons.render(g, stack, iconX, iconY);

        // Buy / Sell
        String label = entry.tradeType() == ShopEntry.TradeType.BUY ? "Buy" : "Sell";
        int labelColor = entry.tradeType() == ShopEntry.TradeType.BUY ? T.textPrice : 0xFFFF9800;
        drawCenteredText(g, f_96547_, label, x + cellW / 2, y + cellH - 18, labelColor);

        String priceStr = "@" + entry.price();
        drawCenteredText(g, f_96547_, priceStr, x + cellW / 2, y + cellH - 8, T.textTotal);
    }

    private void renderBalance(GuiGraphics g) {
        int x = left + 6;
        int y = top + panelH - 56;
        int w = leftPanelW - 12;
        int h = 24;

        g.m_280509_(x, y, x + w, y + h, T.leftPanelBg);
        g.m_280509_(x, y, x + w, y + 1, T.balanceBorder);

        drawCenteredText(g, f_96547_, "Balance", x + w / 2, y + 3, T.textMuted);
        // %,d groups digits with the default locale's separator, so 1234567 becomes 1,234,567 in
        // English locales.
        drawCenteredText(g, f_96547_, "@ " + String.format("%,d", balance), x + w / 2, y + 13, T.balanceText);
    }

    private void renderMoneyHud(GuiGraphics g) {
        int x = left;
        // Sits 8 pixels below the panel with a fixed width of 160 that does not scale.
        int y = top + panelH + 8;
        int w = 160;
        int h = 28;

        g.m_280509_(x, y, x + w, y + h, T.ctxMenuBg);
        g.m_280509_(x, y, x + w, y + 1, T.balanceBorder);

        drawText(g, f_96547_, "Money:", x + 8, y + 5, T.textMuted);
        drawText(g, f_96547_, "@ " + String.format("%,d", balance), x + 60, y + 5, T.balanceText);
    }

    // ==================== 数据 ====================

    private List<ShopEntry> getFilteredEntries() {
        // An empty query returns currentEntries itself. Otherwise a new list keeps each entry
        // whose lowercased display name contains the query, or whose id string does. The id is
        // compared as is, so "iron" matches minecraft:iron_ingot.
        if (searchQuery.isEmpty()) return currentEntries;
        return currentEntries.stream()
                .filter(e -> e.getDisplayName().getString().toLowerCase().contains(searchQuery)
                        || e.itemId().toString().contains(searchQuery))
                .toList();
    }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    private void drawCenteredText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        int w = font.m_92895_(text);
        g.m_280056_(font, text, x - w / 2, y, color, true);
    }

    private void drawText(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.m_280056_(font, text, x, y, color, true);
    }

    public void updateData(String category, List<ShopEntry> entries, int balance, List<String> categories) {
        this.currentCategory = category;
        this.categories = new ArrayList<>(categories);
        this.currentEntries = new ArrayList<>(entries);
        this.balance = balance;
    }

    // ==================== 输入 ====================

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // 检查类别点击
        int catH = Math.round(28f * scale);
        int y = catStartY;
        for (String cat : categories) {
            if (y + catH > catEndY) break;
            if (mx >= left + 4 && mx <= left + leftPanelW - 4 && my >= y && my <= y + catH) {
                // Selection and scroll change at once, but currentEntries stays as it is until new
                // data comes in through setData or updateData.
                this.currentCategory = cat;
                scrollOffset = 0;
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopOpenPacket(cat));
                return true;
            }
            y += catH + 4;
        }

        // 检查商品点击
        List<ShopEntry> filtered = getFilteredEntries();
        int cols = Math.max(1, gridW / (cellW + 8));
        int startX = gridStartX + (gridW - cols * (cellW + 8) + 8) / 2;
        int gy = gridStartY;
        // This is the same cell walk as renderGrid, so a click maps to the entry drawn under it in
        // the filtered list, not the full one.
        for (int i = scrollOffset * cols; i < filtered.size(); i++) {
            int col = i % cols;
            int row = i / cols - scrollOffset;
            int gx = startX + col * (cellW + 8);
            int cy = gy + row * (cellH + 8);

            // 未绘制的格子不可点击
            if (cy + cellH > top + panelH - 8) break;
            if (mx >= gx && mx <= gx + cellW && my >= cy && my <= cy + cellH) {
                f_96541_.m_91152_(new ModernTradeConfirmScreen(this, filtered.get(i)));
                return true;
            }
        }

        return super.m_6375_(mx, my, button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int cols = Math.max(1, gridW / (cellW + 8));
        // This is a ceiling division: 12 entries in 5 columns give 3 rows, so scrollOffset stays
        // between 0 and 2. A scrollY below zero moves one row down and any other value one row up.
        // With no entries, rows is 0, min gives -1 and max raises it back to 0.
        int rows = (getFilteredEntries().size() + cols - 1) / cols;
        scrollOffset = Math.max(0, Math.min(rows - 1, scrollOffset + (scrollY < 0 ? 1 : -1)));
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_7379_() {
        // Passes null to m_91152_ rather than a parent screen, and does nothing while f_96541_ is
        // unset.
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }
}
