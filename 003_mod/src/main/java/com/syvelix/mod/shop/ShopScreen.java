/*
 * Draws and drives a client-side shop: a left column of category rows with its own scrollbar and a
 * balance box, a search box, and an 8-by-4 grid of entries with tooltips and a right-click edit
 * menu. Data arrives through updateData, which stores the category list, balance and per-category
 * trade-limit counts, caches each category's entries in categoryCache and re-runs filterEntries.
 * The render, tooltip, press and getEntryAt paths all read filteredEntries (falling back to
 * allEntries) and recompute the same grid geometry from scrollOffset, so a layout change has to be
 * made in each of them. Browsing shows only currentCategory, while a non-empty search matches
 * across every cached category and records each hit's category in entryCategory for limit lookups.
 * Selections and edits go to the server as ShopOpenPacket or ShopEditPacket through
 * ModNetwork.CHANNEL, and several actions switch to other screens that are handed this screen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.integration.JEIIntegration;
import com.syvelix.mod.integration.jei.JeiBridge;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps all view state in instance fields; layout sizes are derived from f_96543_ and f_96544_ in
 * m_7856_, and every hit test recomputes positions from those fields rather than storing
 * rectangles.
 */
public class ShopScreen extends Screen {

    private int imageWidth = 420;  // recomputed in init()
    private int imageHeight = 260; // recomputed in init()
    private int leftPanelW = 100;  // recomputed in init()
    private int categoryHeight = 14; // recomputed in init()
    ShopMenu menu;
    Inventory playerInventory;

    /**
     * Replaced wholesale by each updateData call and empty until then; its order sets both the
     * sidebar row order and the fallback category (index 0).
     */
    List<String> categories;
    /**
     * Category whose entries are held in allEntries; may be null until the first updateData call,
     * which then adopts the responding category.
     */
    String currentCategory;
    private List<ShopEntry> allEntries;       // items from server (current category)
    /**
     * Null until filterEntries first runs, and readers fall back to allEntries in that case; after
     * any filterEntries call it is never null.
     */
    private List<ShopEntry> filteredEntries;  // items after search filter
    /** 所有分类的浏览缓存：category → entries。用于跨分类搜索。 */
    private Map<String, List<ShopEntry>> categoryCache = new HashMap<>();
    /**
     * Overwritten by every server response, including replies for categories other than the
     * current one.
     */
    private int balance;
    /**
     * Appended to in m_5534_ and shortened by Backspace in m_7933_; empty means browse mode,
     * anything else makes filterEntries search all cached categories.
     */
    private String searchText = "";
    /**
     * While true, m_7933_ consumes every key and m_5534_ appends typed characters; set by pressing
     * inside the search box, cleared by pressing anywhere else or by ESC.
     */
    private boolean searchFocused;

    /**
     * Index of the first visible slot, not a row number; the wheel and scrollbar paths keep it a
     * multiple of GRID_COLS, and it resets to 0 whenever the list or search text changes.
     */
    private int scrollOffset = 0;
    /**
     * Index into categories of the first visible row, kept between 0 and categories.size() minus
     * the number of visible rows.
     */
    private int categoryScrollOffset = 0;

    // 分类滚动条拖拽状态
    private boolean isDraggingCatScrollbar = false;
    /**
     * Mouse y and offset captured when a thumb drag starts; m_7979_ measures from these instead of
     * per event, so truncation does not build up during a long drag.
     */
    private int catDragStartMouseY;
    private int catDragStartOffset;

    /**
     * The grid is fixed at 8 columns by 4 rows, so 32 slots are visible at once and only the cell
     * spacing scales with the screen.
     */
    private static final int GRID_COLS = 8;
    private static final int GRID_ROWS = 4;
    /**
     * Cell pitch in pixels including the fixed padding added in m_7856_; every slot, hover and hit
     * rectangle is gridSpacingX by gridSpacingY.
     */
    private int gridSpacingX = 44;
    private int gridSpacingY = 48;
    private int topOffset = 0; // 界面顶部与屏幕顶部的偏移（根据比例能缩放而动态更改）

    // Context menu state
    private boolean contextMenuOpen = false;
    private ShopEntry contextMenuEntry = null;  // non-null if right-clicking an item
    /**
     * Position of contextMenuEntry inside allEntries, sent to the server with item actions; -1
     * when the menu targets a category or is closed.
     */
    private int contextMenuIndex = -1;
    private String contextMenuCategory = null;  // non-null if right-clicking a category
    /**
     * Raw press position; the menu is clamped onto the screen each time it is drawn or hit-tested,
     * so these are not always its real corner.
     */
    private int contextMenuX = 0;
    private int contextMenuY = 0;

    // 限量追踪（服务器发来的已购数量，首次响应前为空）
    private Map<String, Integer> limitUsed = Map.of();

    // 搜索期间：每项商品缓存自己的"真实归属分类"（渲染/点击反查用）
    private final Map<ShopEntry, String> entryCategory = new IdentityHashMap<>();

    /**
     * Starts with an empty category list, so m_7856_ requests nothing until a category list has
     * come in through updateData.
     */
    public ShopScreen(ShopMenu menu, Inventory playerInv, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInv;
        this.categories = new ArrayList<>();
    }

    /**
     * Recomputes the layout from f_96543_ and f_96544_, then re-requests every known category.
     * Scale is the smaller of the two fit ratios, clamped to 0.55–2.5; with f_96544_ 316 and
     * f_96543_ 510 the scale is 1, giving leftPanelW 100, gridSpacingX 46, gridSpacingY 59,
     * imageWidth 494 and imageHeight 288.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Fills f_96541_ and f_96547_ from Minecraft.m_91087_() when still null, since text
        // drawing and measuring elsewhere rely on f_96547_.
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null) f_96547_ = Minecraft.m_91087_().f_91062_;

        // ── 动态尺寸根据屏幕大小 ──
        int baseGridW = 368;
        int baseGridH = 4 * 48;
        // Sizes at scale 1: 494 = 100 + 14 + 368 + 12 and 268 = 38 + 192 + 14 + 24; the extra 48
        // and 16 in the ratios leave margin around the panel.
        int baseWidth = 100 + 14 + baseGridW + 12;
        int baseHeight = 38 + baseGridH + 14 + 24;
        double scale = Math.min((double) f_96544_ / (baseHeight + 48), (double) f_96543_ / (baseWidth + 16));
        // With the lower clamp of 0.55 the panel can end up larger than a very small screen.
        scale = Math.max(0.55, Math.min(2.5, scale));

        // Each scaled size has a floor (60, 8, 20, 24) so text and icons keep room; the +2 and +11
        // are padding per cell that does not scale.
        leftPanelW = Math.max(60, (int) Math.round(100 * scale));
        categoryHeight = Math.max(8, (int) Math.round(14 * scale));
        gridSpacingX = Math.max(20, (int) Math.round(44 * scale)) + 2;
        gridSpacingY = Math.max(24, (int) Math.round(48 * scale)) + 11;
        // Width and height are built from the final cell pitch, so the 8 by 4 grid fills the grid
        // area exactly; both also have a minimum of 200 and 160.
        imageWidth = Math.max(200, leftPanelW + 14 + 8 * gridSpacingX + 12);
        imageHeight = Math.max(160, 38 + 4 * gridSpacingY + 14);

        // 垂直居中，留出底部 ~48px 按钮区域，确保按钮和说明不跑出屏幕
        int centeredTop = (f_96544_ - imageHeight) / 2;
        // Takes the smaller of the centred top and a top that leaves 48 px below the panel (that
        // second value floored at 5). With f_96544_ 316 and imageHeight 288, centredTop is 14 and
        // max(5, -20) is 5, so the panel starts at y 5.
        topOffset = Math.min(centeredTop, Math.max(5, f_96544_ - imageHeight - 48));

        // With no categories known, nothing is requested and currentCategory is left unchanged.
        if (!categories.isEmpty()) {
            // Falls back to the first category when the remembered one is null or no longer
            // listed.
            if (currentCategory == null || !categories.contains(currentCategory)) {
                currentCategory = categories.get(0);
            }
            // Cleared before re-requesting so categories that have disappeared drop out of search
            // results; until replies arrive, a search finds nothing.
            categoryCache.clear();
            // 预取所有分类，供跨分类搜索使用
            for (String cat : categories) {
                // One ShopOpenPacket per category; updateData caches whichever category it
                // receives and replaces the grid only for currentCategory.
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopOpenPacket(cat));
            }
        }
    }

    /**
     * Rebuilds filteredEntries and entryCategory from scratch. With empty search text it copies
     * allEntries and tags each entry with currentCategory; otherwise it scans every list in
     * categoryCache. Search results follow HashMap iteration order of categoryCache, not the
     * sidebar order.
     */
    private void filterEntries() {
        String lower = searchText.toLowerCase(Locale.ROOT);
        // Cleared first so tags from an earlier search never carry over into browse mode.
        entryCategory.clear();
        if (searchText.isEmpty()) {
            // A new list is always built, so a null allEntries yields an empty grid rather than a
            // null list.
            filteredEntries = allEntries != null ? new ArrayList<>(allEntries) : new ArrayList<>();
            // 未搜索时所有商品都归属当前分类
            if (allEntries != null && currentCategory != null) {
                for (ShopEntry e : allEntries) entryCategory.put(e, currentCategory);
            }
        } else {
            filteredEntries = new ArrayList<>();
            // Searches the cache, not allEntries, so a category whose reply has not yet arrived
            // contributes no results.
            for (var catEntry : categoryCache.entrySet()) {
                var catEntries = catEntry.getValue();
                if (catEntries == null) continue;
                for (ShopEntry entry : catEntries) {
                    // The query is lower-cased but the display name is passed to
                    // PinyinUtil.matches as it is; the id test is a plain substring check on the
                    // id's string form, e.g. "iron" matches any id containing "iron".
                    String name = entry.getDisplayName().getString();
                    // 双重匹配：名称（含拼音）+ ItemID
                    if (PinyinUtil.matches(name, lower)
                        || entry.itemId().toString().contains(lower)) {
                        filteredEntries.add(entry);
                        // IdentityHashMap keys by object, so two equal entries from different
                        // categories each keep their own category.
                        entryCategory.put(entry, catEntry.getKey());
                    }
                }
            }
        }
    }

    /** 从分类归属中获取当前商品归属（搜索时用 categoryCache 反查，非搜索用当前分类）。 */
    private String categoryOf(ShopEntry entry) {
        // Entries not tagged by the last filterEntries run fall back to currentCategory, which may
        // itself be null.
        String cat = entryCategory.get(entry);
        return cat != null ? cat : currentCategory;
    }

    /**
     * Requests only currentCategory; other categories keep their last cached data.
     */
    private void sendOpenRequest() {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopOpenPacket(currentCategory));
    }

    /**
     * Draws backgrounds, then super.m_88315_, then search box, categories, grid, balance, edit
     * badge and tooltips, with the context menu last so it covers everything. The panel is centred
     * horizontally in f_96543_ and placed at topOffset vertically.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Same null guard as m_7856_, since every text width below is measured with f_96547_.
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null) f_96547_ = Minecraft.m_91087_().f_91062_;

        int left = (this.f_96543_ - imageWidth) / 2;
        int top = this.topOffset;

        // Fullscreen fill with a transparent color (no dimming)
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0);

        // Main background (dark gray)
        fillRoundedRect(guiGraphics, left, top, imageWidth, imageHeight, 0xFF333333);

        // Left panel
        fillRoundedRect(guiGraphics, left, top, leftPanelW, imageHeight, 0xFF3A3A3A);

        // Divider line
        guiGraphics.m_280509_(left + leftPanelW, top + 2, left + leftPanelW + 1, top + imageHeight - 2, 0xFF555555);

        // Render widgets BEFORE custom drawing so drawn text paints on top
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // Order matters: tooltips come after the grid and balance so nothing is painted over them.
        renderSearchBorder(guiGraphics, left, top);
        renderCategories(guiGraphics, left, top, mouseX, mouseY);
        renderItems(guiGraphics, left, top, mouseX, mouseY);
        renderBalance(guiGraphics, left, top, mouseX, mouseY);

        // Edit mode indicator
        if (ModNetwork.clientEditMode) {
            renderEditModeIndicator(guiGraphics, left, top);
        }

        // Tooltips
        renderItemTooltips(guiGraphics, left, top, mouseX, mouseY);

        // Context menu (rendered last, on top, with pose translation to bring it to front)
        if (contextMenuOpen) {
            // Pushes the pose, lifts it 300 on z and pops afterwards, so the menu lands in front
            // of icons and tooltips without shifting anything else.
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
            renderContextMenu(guiGraphics, mouseX, mouseY);
            guiGraphics.m_280168_().m_85849_();
        }
    }

    /**
     * Draws the search box outline, its text and cursor. The box geometry here (sx = left +
     * leftPanelW + 10, sy = top + 11, width imageWidth - leftPanelW - 24, height 20) must match
     * the hit box in m_6375_.
     */
    private void renderSearchBorder(GuiGraphics guiGraphics, int left, int top) {
        int sx = left + leftPanelW + 10;
        int sy = top + 11;
        int sw = imageWidth - leftPanelW - 24;
        int sh = 20;

        // Draw a gray rounded border rectangle around the search area
        int col = searchFocused ? 0x55FFFFFF : 0x55AAAAAA;
        // Top edge
        guiGraphics.m_280509_(sx + 2, sy, sx + sw - 2, sy + 1, col);
        // Bottom edge
        guiGraphics.m_280509_(sx + 2, sy + sh - 1, sx + sw - 2, sy + sh, col);
        // Left edge
        guiGraphics.m_280509_(sx, sy + 2, sx + 1, sy + sh - 2, col);
        // Right edge
        guiGraphics.m_280509_(sx + sw - 1, sy + 2, sx + sw, sy + sh - 2, col);

        // Draw custom text over the search area (always on, on top of everything)
        if (searchText.isEmpty() && !searchFocused) {
            // The hint text shows only when the box is empty and unfocused; a focused empty box
            // shows just the cursor.
            FontUtil.drawAutoFitText(guiGraphics, f_96547_, "没有钱？将有价格的物品放入出货箱以赚取货币~",
                    sx + 4, sy + 4, sw - 8, 0x777777);
        } else if (!searchText.isEmpty()) {
            FontUtil.drawAutoFitText(guiGraphics, f_96547_, searchText, sx + 4, sy + 4, sw - 8, 0xFFFFFF);
        }

        // Cursor when focused
        if (searchFocused) {
            // Editing only happens at the end of the text, so the cursor goes right after the full
            // measured text width.
            int cursorX = sx + 4 + (searchText.isEmpty() ? 0 : f_96547_.m_92895_(searchText));
            guiGraphics.m_280509_(cursorX, sy + 3, cursorX + 1, sy + sh - 3, 0xFFFFFFFF);
        }
    }

    /**
     * Right-aligned 6 px from the panel edge and 14 px above its bottom; drawn only while
     * ModNetwork.clientEditMode is set.
     */
    private void renderEditModeIndicator(GuiGraphics guiGraphics, int left, int top) {
        Component editLabel = Component.m_237113_("[编辑模式]");
        int labW = f_96547_.m_92852_(editLabel);
        guiGraphics.m_280430_(f_96547_, editLabel,
            left + imageWidth - labW - 6, top + imageHeight - 14, 0xFFFF4444);
    }

    /**
     * Draws the title, the visible slice of rows starting at categoryScrollOffset, the scrollbar
     * and, in edit mode, the add-category button. Row geometry and maxVisible are computed the
     * same way in m_6375_ and m_6050_; imageHeight 288 and categoryHeight 14 give available 188
     * and maxVisible 188 / 18 = 10.
     */
    private void renderCategories(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // Title — vanilla scaled text (bigger, with shadow), auto-center horizontally
        Component title = Component.m_237115_("gui.shop.categories");
        int titleW = f_96547_.m_92852_(title);
        float titleScale = 1.3f;
        guiGraphics.m_280168_().m_85836_();
        // Centring uses the scaled title width; translate first, then scale, so text drawn at (0,
        // 0) grows rightward from the translated point.
        guiGraphics.m_280168_().m_252880_(left + (leftPanelW - titleW * titleScale) / 2f, top + 13, 0);
        guiGraphics.m_280168_().m_85841_(titleScale, titleScale, 1f);
        guiGraphics.m_280430_(f_96547_, title, 0, 0, 0xFFAA00);
        guiGraphics.m_280168_().m_85849_();

        // Category items (scrollable, clipped to viewport)
        int catStartY = top + 40;
        // The list ends 60 px above the bottom, the same y where renderBalance starts its box, so
        // the two never overlap.
        int catEndY = top + imageHeight - 60; // balance box starts here
        int available = catEndY - catStartY;
        // At least one row is shown even if the area is shorter than a row.
        int maxVisible = Math.max(1, available / (categoryHeight + 4));

        // Covers at most maxVisible rows from the offset and stops early at the end of the list.
        for (int i = categoryScrollOffset; i < categories.size() && i < categoryScrollOffset + maxVisible; i++) {
            int localIdx = i - categoryScrollOffset;
            int y = catStartY + localIdx * (categoryHeight + 4);
            String cat = categories.get(i);
            // Full-width category background
            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = leftPanelW - 10;
            int bgH = categoryHeight + 2;
            // 搜索中不高亮任何分类（搜索结果是所有分类的商品混合）
            boolean isSearching = !searchText.isEmpty();
            boolean hovered = mouseX >= bgX && mouseX <= bgX + bgW &&
                              mouseY >= bgY && mouseY <= bgY + bgH;
            // While searching no row is marked selected, although currentCategory keeps its value.
            boolean selected = cat.equals(currentCategory) && !isSearching;
            // Draw border (always visible)
            int borderColor = 0xFF4488FF;
            guiGraphics.m_280509_(bgX + 2, bgY, bgX + bgW - 2, bgY + 1, borderColor);     // top
            guiGraphics.m_280509_(bgX + 2, bgY + bgH - 1, bgX + bgW - 2, bgY + bgH, borderColor); // bottom
            guiGraphics.m_280509_(bgX, bgY + 2, bgX + 1, bgY + bgH - 2, borderColor);     // left
            guiGraphics.m_280509_(bgX + bgW - 1, bgY + 2, bgX + bgW, bgY + bgH - 2, borderColor); // right
            // 选中/悬停分类高亮填充
            if (selected) {
                guiGraphics.m_280509_(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, 0x444488FF);
            } else if (hovered) {
                guiGraphics.m_280509_(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, 0x22FFFFFF);
            }
            // Centres the text vertically in the row using f_92714_ as the text height.
            int textY = bgY + (bgH - f_96547_.f_92714_) / 2;
            FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, cat, bgX + bgW / 2, textY, bgW - 4,
                0x88CCFF);
        }

        // Category scrollbar (only when items overflow)
        renderCategoryScrollbar(guiGraphics, left, catStartY, available, maxVisible);

        // Edit mode: "+ Add Category" button at bottom of list
        if (ModNetwork.clientEditMode) {
            // Sits 28 px above the bottom, in the band below the balance box; m_6375_ tests the
            // same rectangle.
            int btnY = top + imageHeight - 28;
            int btnH = 18;
            boolean hovered = mouseX >= left + 5 && mouseX <= left + leftPanelW - 5
                && mouseY >= btnY && mouseY <= btnY + btnH;
            int btnColor = hovered ? 0xAA44AA44 : 0x88333333;
            guiGraphics.m_280509_(left + 5, btnY, left + 5 + leftPanelW - 10, btnY + btnH, btnColor);
            Component addCat = Component.m_237113_("+ 添加分类");
            FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, addCat.getString(),
                left + leftPanelW / 2, btnY + 5, leftPanelW - 14, 0x88FF88);
        }
    }

    /**
     * Hidden when all categories fit. Thumb height is the visible share of the track, at least 6
     * px, and its y moves linearly with categoryScrollOffset: 15 categories, 10 visible and a 188
     * px track give maxScroll 5 and a 125 px thumb, and offset 5 puts it at trackTop + 63.
     */
    private void renderCategoryScrollbar(GuiGraphics gui, int left, int trackTop, int trackH, int visibleCount) {
        int maxScroll = Math.max(0, categories.size() - visibleCount);
        if (maxScroll <= 0) return; // 无溢出，隐藏滚动条
        int sbX = left + leftPanelW - 2;
        gui.m_280509_(sbX, trackTop, sbX + 1, trackTop + trackH, 0x80333333);
        int thumbH = Math.max(6, trackH * visibleCount / categories.size());
        int thumbY = trackTop + (trackH - thumbH) * categoryScrollOffset / maxScroll;
        gui.m_280509_(sbX, thumbY, sbX + 1, thumbY + thumbH, 0xCCAAAAAA);
    }

    /**
     * Draws the 32 visible slots from scrollOffset, plus one trailing "+" slot in edit mode. Slot
     * i sits at column (i - scrollOffset) % 8 and row (i - scrollOffset) / 8, so with scrollOffset
     * 8, slot 13 lands at column 5, row 0.
     */
    private void renderItems(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // With neither list present nothing is drawn, not even the scrollbar.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return;

        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;

        int totalItems = display.size();
        int extraSlot = ModNetwork.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        // Caps the loop at the last real or "+" slot, so a short list leaves the rest of the grid
        // empty.
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

        // Empty state display
        if (!ModNetwork.clientEditMode && totalSlots == 0) {
            // Only reached outside edit mode, since the "+" slot makes totalSlots at least 1 in
            // edit mode.
            FontUtil.drawAutoFitText(guiGraphics, f_96547_, Component.m_237115_("gui.shop.no_items"),
                left + leftPanelW + 20, top + 50,
                imageWidth - leftPanelW - 40, 0x888888);
            return;
        }

        for (int i = scrollOffset; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;

            // Any index past the entries can only be the single "+" slot, because totalSlots adds
            // at most one.
            if (i >= totalItems) {
                // Edit mode: "+" add button in next available slot
                renderAddSlot(guiGraphics, x, y, mouseX, mouseY);
                continue;
            }

            ShopEntry entry = display.get(i);

            // Slot border
            int gap = 2;
            int bx = x + gap, by = y + gap;
            int bw = gridSpacingX - gap * 2, bh = gridSpacingY - gap * 2;
            guiGraphics.m_280509_(bx, by, bx + bw, by + 1, 0xFF444444);
            guiGraphics.m_280509_(bx, by + bh - 1, bx + bw, by + bh, 0xFF444444);
            guiGraphics.m_280509_(bx, by, bx + 1, by + bh, 0xFF444444);
            guiGraphics.m_280509_(bx + bw - 1, by, bx + bw, by + bh, 0xFF444444);

            // Hover highlight
            boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX &&
                              mouseY >= y && mouseY <= y + gridSpacingY;
            if (hovered) {
                guiGraphics.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, 0x44AAFF88);
            }

            // 物品图标
            ItemStack stack = entry.createStack();
            // The 16 by 16 icon is centred in the cell.
            ItemIcons.render(guiGraphics, stack, x + (gridSpacingX - 16) / 2, y + (gridSpacingY - 16) / 2);

            // 数量标识（物品右下方小字，"1" 不显示）
            int qty = entry.quantity();
            if (qty > 1) {
                String qtyStr = String.valueOf(qty);
                // The count is right-aligned near the icon's lower-right corner; the z shift of
                // 200 puts it above the icon and the 0.6 scale shrinks it around the translated
                // point.
                int qtyX = x + (gridSpacingX + 16) / 2 - f_96547_.m_92895_(qtyStr) + 7;
                int qtyY = y + (gridSpacingY + 16) / 2 - 4;
                guiGraphics.m_280168_().m_85836_();
                guiGraphics.m_280168_().m_252880_(0, 0, 200);
                guiGraphics.m_280168_().m_252880_(qtyX, qtyY, 0);
                guiGraphics.m_280168_().m_85841_(0.6f, 0.6f, 1f);
                guiGraphics.m_280488_(f_96547_, qtyStr, 0, 0, 0xFFFFFF);
                guiGraphics.m_280168_().m_85849_();
            }

            // Trade type tag (vanilla scaled small text)
            String tradeStr;
            // An entry is labelled as barter only when its type is "barter" and barterItemId is
            // set; all others show buy or sell from tradeType.
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                tradeStr = "以物易物";
            } else {
                tradeStr = entry.tradeType() == ShopEntry.TradeType.BUY ? "购买" : "出售";
            }
            guiGraphics.m_280168_().m_85836_();
            float tradeScale = 0.85f;
            int tradeX = x + (gridSpacingX - (int)(f_96547_.m_92895_(tradeStr) * tradeScale)) / 2;
            int tradeY = y + 2;  // 图标上面
            guiGraphics.m_280168_().m_252880_(tradeX, tradeY, 0);
            guiGraphics.m_280168_().m_85841_(tradeScale, tradeScale, 1f);
            guiGraphics.m_280488_(f_96547_, tradeStr, 0, 0, 0xFFFFAA);
            guiGraphics.m_280168_().m_85849_();

            // Price or barter item name (auto-fit to cell width, no cut-off)
            String bottomStr;
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                // 以物易物：显示对价物品名，方便玩家识别对价品
                ItemStack offerStack = entry.createBarterOfferStack();
                // An empty offer stack shows "?" instead of a name.
                bottomStr = offerStack.m_41619_() ? "?" : offerStack.m_41786_().getString();
            } else {
                // Buy and sell both show the price after the yen sign; the direction is given only
                // by the label above the icon.
                bottomStr = "¥" + entry.price();
            }
            FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, bottomStr,
                x + gridSpacingX / 2, y + gridSpacingY - 10, gridSpacingX - 4, 0x88FF88);
        }

        // ── Item scrollbar (独立滚动条，类似分类列表侧边) ──
        renderItemScrollbar(guiGraphics, left, top, gridStartY);
    }

    /**
     * 渲染物品网格右侧的滚动条 —— 有溢出时才显示。
     * 行粒度滚动，故以行为单位计算滚动范围。
     */
    private void renderItemScrollbar(GuiGraphics gui, int left, int top, int gridStartY) {
        // Counts slots as renderItems does. maxScroll rounds the overflow up to whole rows: 45
        // entries plus the edit slot make 46 slots, overflow 14, rounded to 16, so the last
        // position shows slots 16–47.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems = display != null ? display.size() : 0;
        int extraSlot = ModNetwork.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int overflow = totalSlots - visibleSlots;
        int maxScroll = overflow > 0 ? ((overflow + GRID_COLS - 1) / GRID_COLS) * GRID_COLS : 0;
        if (maxScroll <= 0) return; // 无溢出，隐藏滚动条

        int trackTop = gridStartY;
        int trackH = GRID_ROWS * gridSpacingY;
        // Three pixels right of the last column; m_6375_ uses the same itemSbX for its hit test.
        int sbX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 3;
        // 滚道
        gui.m_280509_(sbX, trackTop, sbX + 3, trackTop + trackH, 0x80333333);
        // 滑块
        int thumbH = Math.max(6, trackH * visibleSlots / totalSlots);
        // Track 236 (4 × 59) with 46 slots gives a thumb of 236 × 32 / 46 = 164 px, and
        // scrollOffset 8 of 16 moves it (236 - 164) × 8 / 16 = 36 px down.
        int thumbY = trackTop + (trackH - thumbH) * scrollOffset / maxScroll;
        gui.m_280509_(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xCCAAAAAA);
    }

    /**
     * Draws the edit-mode add slot with the same inset border as an item cell, a fill that
     * brightens on hover and a centred plus sign; m_6375_ opens AddItemTypeScreen for
     * currentCategory when it is left-pressed.
     */
    private void renderAddSlot(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        int gap = 2;
        int bx = x + gap, by = y + gap;
        int bw = gridSpacingX - gap * 2, bh = gridSpacingY - gap * 2;

        // Hover
        boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX &&
                          mouseY >= y && mouseY <= y + gridSpacingY;
        int bgColor = hovered ? 0xAA44AA44 : 0x88333333;

        // Border and background for add slot
        guiGraphics.m_280509_(bx, by, bx + bw, by + 1, 0x66444444);
        guiGraphics.m_280509_(bx, by + bh - 1, bx + bw, by + bh, 0x66444444);
        guiGraphics.m_280509_(bx, by, bx + 1, by + bh, 0x66444444);
        guiGraphics.m_280509_(bx + bw - 1, by, bx + bw, by + bh, 0x66444444);
        guiGraphics.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, bgColor);

        // + symbol
        Component plus = Component.m_237113_("+");
        int pw = f_96547_.m_92852_(plus);
        guiGraphics.m_280430_(f_96547_, plus, x + (gridSpacingX - pw) / 2, y + (gridSpacingY - f_96547_.f_92714_) / 2, 0x88FF88);
    }

    /**
     * Walks the visible slots as renderItems does and draws one tooltip for the first slot under
     * the mouse. Neighbouring slots share an edge pixel because the tests use <=, so a pointer on
     * that edge resolves to the earlier slot.
     */
    private void renderItemTooltips(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return;

        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;

        int totalItems = display.size();
        int extraSlot = ModNetwork.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

        for (int i = scrollOffset; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;

            if (mouseX >= x && mouseX <= x + gridSpacingX &&
                mouseY >= y && mouseY <= y + gridSpacingY) {
                if (i >= totalItems) {
                    // "+" slot tooltip
                    guiGraphics.m_280557_(f_96547_, Component.m_237113_("添加商品"), mouseX, mouseY);
                } else {
                    ShopEntry entry = display.get(i);
                    int qty = entry.quantity();
                    String itemName = entry.getDisplayName().getString();
                    String preview;
                    // Barter reads offer x count → goods x count with both counts floored at 1;
                    // buy reads price → goods and sell reads goods → price, omitting a count of 1.
                    if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                        // 以物易物：展示对价品→货物
                        String offerName = entry.createBarterOfferStack().m_41619_() ? "?" : entry.createBarterOfferStack().m_41786_().getString();
                        int offerQ = Math.max(1, entry.barterItemQty());
                        int goodsQ = Math.max(1, entry.quantity());
                        preview = offerName + " x" + offerQ + " → " + itemName + " x" + goodsQ;
                    } else if (entry.tradeType() == ShopEntry.TradeType.BUY) {
                        preview = "¥" + entry.price() + " → " + itemName + (qty > 1 ? " x" + qty : "");
                    } else {
                        preview = itemName + (qty > 1 ? " x" + qty : "") + " → ¥" + entry.price();
                    }
                    List<Component> lines = new ArrayList<>(List.of(
                        entry.getDisplayName(),
                        Component.m_237113_(preview).m_130940_(ChatFormatting.GOLD)
                    ));
                    // 编辑模式：展示前置任务名称
                    if (ModNetwork.clientEditMode && entry.requiredQuestId() != null) {
                        // Without a quest name the id is shown in upper-case hex, e.g. id 255
                        // shows as FF.
                        String qName = entry.requiredQuestName() != null ? entry.requiredQuestName() : ("任务 #" + Long.toHexString(entry.requiredQuestId()).toUpperCase());
                        lines.add(Component.m_237113_("前置任务：" + qName).m_130940_(ChatFormatting.DARK_GRAY));
                    }
                    // 限量信息：每人限量 / 总限量
                    if (entry.hasTradeLimit()) {
                        // Adds the per-player or total label, the limit, then either the sold-out
                        // text or the count from limitRemaining, coloured red or green to match.
                        boolean done = isLimitExhausted(entry);
                        String limitLabel = entry.limitPerPlayer() ? "限量: " : "总限量: ";
                        String limitText = limitLabel + entry.tradeLimit()
                            + (done ? "  已售罄" : "  剩 " + limitRemaining(entry));
                        lines.add(Component.m_237113_(limitText)
                            .m_130940_(done ? ChatFormatting.RED : ChatFormatting.GREEN));
                    }
                    // JEI 联动：同货物的其他兑换方式
                    List<ShopEntry> related = JEIIntegration.findRelatedEntries(entry);
                    // Each related entry from JEIIntegration.findRelatedEntries gets its own
                    // indented line in the same three formats, with ◆ before prices instead of the
                    // yen sign.
                    if (!related.isEmpty()) {
                        lines.add(Component.m_237113_(""));
                        lines.add(Component.m_237113_("—— 其他兑换方式 ——").m_130940_(ChatFormatting.GRAY));
                        for (ShopEntry r : related) {
                            String rItemName = r.getDisplayName().getString();
                            int rQty = Math.max(1, r.quantity());
                            if ("barter".equals(r.entryType()) && r.barterItemId() != null) {
                                String offerName = r.createBarterOfferStack().m_41619_() ? "?" : r.createBarterOfferStack().m_41786_().getString();
                                int oQ = Math.max(1, r.barterItemQty());
                                // 以物易物：先展示对价品身份，方便玩家对号入座
                                lines.add(Component.m_237113_("  " + offerName + " x" + oQ + " → " + rItemName + " x" + rQty)
                                    .m_130940_(ChatFormatting.DARK_AQUA));
                            } else if (r.tradeType() == ShopEntry.TradeType.BUY) {
                                lines.add(Component.m_237113_("  ◆" + r.price() + " → " + rItemName + (rQty > 1 ? " x" + rQty : ""))
                                    .m_130940_(ChatFormatting.DARK_AQUA));
                            } else {
                                lines.add(Component.m_237113_("  " + rItemName + (rQty > 1 ? " x" + rQty : "") + " → ◆" + r.price())
                                    .m_130940_(ChatFormatting.DARK_AQUA));
                            }
                        }
                    }
                    guiGraphics.m_280677_(f_96547_, lines, Optional.empty(), mouseX, mouseY);
                }
                // Stops after the first hit so at most one tooltip is drawn per call.
                break;
            }
        }
    }

    /**
     * The box starts at top + imageHeight - 60, where the category list ends. The amount uses
     * grouping separators from the default locale, e.g. 1234567 becomes ¥1,234,567 where commas
     * group digits.
     */
    private void renderBalance(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // 余额标签区域
        int balX = left + 4;
        int balY = top + imageHeight - 60;
        int balW = leftPanelW - 8;
        int balH = 30;

        // 绘制边框（金色半透明）
        int borderCol = 0x55FFD700;
        guiGraphics.m_280509_(balX + 2, balY, balX + balW - 2, balY + 1, borderCol);
        guiGraphics.m_280509_(balX + 2, balY + balH - 1, balX + balW - 2, balY + balH, borderCol);
        guiGraphics.m_280509_(balX, balY + 2, balX + 1, balY + balH - 2, borderCol);
        guiGraphics.m_280509_(balX + balW - 1, balY + 2, balX + balW, balY + balH - 2, borderCol);

        // 余额标签（金色）
        Component label = Component.m_237115_("gui.shop.balance");
        int labelW = f_96547_.m_92852_(label);
        guiGraphics.m_280430_(f_96547_, label, left + (leftPanelW - labelW) / 2, balY + 3, 0xFFD700);

        // 余额数值（auto-fit, 防止溢出）
        Component amount = Component.m_237113_("¥" + String.format("%,d", balance));
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, amount.getString(),
            left + leftPanelW / 2, balY + 15, leftPanelW - 12, 0xFFFFFF);
    }

    /**
     * Hit tests in priority order: an open context menu, the search box, the category scrollbar,
     * category rows, the add-category button, grid slots, the grid scrollbar, and only then
     * super.m_6375_. Each branch returns true once matched, so earlier regions shadow later ones.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Context menu takes priority
        if (contextMenuOpen) {
            // Any press while the menu is open is consumed; outside the menu it only closes it.
            handleContextMenuClick(mouseX, mouseY);
            return true;
        }

        int left = (this.f_96543_ - imageWidth) / 2;
        int top = this.topOffset;

        // Search area click
        int sx = left + leftPanelW + 10, sy = top + 11;
        int sw = imageWidth - leftPanelW - 24, sh = 20;
        if (mouseX >= sx && mouseX <= sx + sw && mouseY >= sy && mouseY <= sy + sh) {
            searchFocused = true;
            return true;
        }
        // A press anywhere outside the box drops focus before the other regions are tested.
        searchFocused = false;

        // Category clicks (handle scrolling with scrollbar drag)
        int catStartY = top + 40;
        int catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (categoryHeight + 4));

        // Category scrollbar hit test
        int catSbX = left + leftPanelW - 2;
        // The hit area is a single pixel wide, matching the drawn track.
        if (mouseX >= catSbX && mouseX < catSbX + 1 && mouseY >= catStartY && mouseY < catStartY + available) {
            int catMaxScroll = Math.max(0, categories.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / categories.size());
                int oldThumbY = catStartY + (available - thumbH) * categoryScrollOffset / catMaxScroll;
                // A press on the thumb starts a drag handled by m_7979_; a press elsewhere on the
                // track jumps there.
                if (mouseY >= oldThumbY && mouseY <= oldThumbY + thumbH) {
                    isDraggingCatScrollbar = true;
                    catDragStartMouseY = (int) mouseY;
                    catDragStartOffset = categoryScrollOffset;
                } else {
                    // mouseY is a double, so the fraction is floating point: with available 188
                    // and catMaxScroll 5, a press 94 px down gives (int)(0.5 × 5) = 2.
                    categoryScrollOffset = (int)((mouseY - catStartY) / available * catMaxScroll);
                    categoryScrollOffset = Math.max(0, Math.min(categoryScrollOffset, catMaxScroll));
                }
            }
            return true;
        }

        for (int i = categoryScrollOffset; i < categories.size() && i < categoryScrollOffset + maxVisible; i++) {
            int localIdx = i - categoryScrollOffset;
            int y = catStartY + localIdx * (categoryHeight + 4);
            int bgX = left + 5, bgY = y - 1, bgW = leftPanelW - 10, bgH = categoryHeight + 2;
            if (mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH) {
                String clicked = categories.get(i);
                if (button == 0) {
                    // 左键选择分类；同一分类也允许清空搜索恢复该分类浏览状态
                    if (!clicked.equals(currentCategory) || !searchText.isEmpty()) {
                        // Pressing the current category again still reloads it when a search is
                        // active, clearing the search text; filteredEntries is rebuilt only when
                        // filterEntries next runs.
                        currentCategory = clicked;
                        scrollOffset = 0;
                        searchText = "";
                        sendOpenRequest();
                    }
                } else if (button == 1 && ModNetwork.clientEditMode) {
                    // Right-press on a row acts only in edit mode, but the press is consumed
                    // either way.
                    openCategoryContextMenu((int) mouseX, (int) mouseY, clicked);
                }
                return true;
            }
        }

        // Edit mode: "+ Add Category" button click
        if (ModNetwork.clientEditMode) {
            int btnY = top + imageHeight - 28;
            int btnH = 18;
            if (mouseX >= left + 5 && mouseX <= left + leftPanelW - 5
                && mouseY >= btnY && mouseY <= btnY + btnH) {
                Minecraft.m_91087_().m_91152_(new AddCategoryScreen(this));
                return true;
            }
        }

        // Item slot clicks
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display != null) {
            int gridStartX = left + leftPanelW + 14;
            int gridStartY = top + 38;

            int totalItems = display.size();
            int extraSlot = ModNetwork.clientEditMode ? 1 : 0;
            int totalSlots = totalItems + extraSlot;
            int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

            for (int i = scrollOffset; i < endIndex; i++) {
                int col = (i - scrollOffset) % GRID_COLS;
                int row = (i - scrollOffset) / GRID_COLS;
                int x = gridStartX + col * gridSpacingX;
                int y = gridStartY + row * gridSpacingY;

                if (mouseX >= x && mouseX <= x + gridSpacingX &&
                    mouseY >= y && mouseY <= y + gridSpacingY) {
                    if (i >= totalItems) {
                        // "+" add button
                        if (button == 0) {
                            Minecraft.m_91087_().m_91152_(new AddItemTypeScreen(this, currentCategory));
                        }
                    } else {
                        ShopEntry entry = display.get(i);
                        // The limit check goes through categoryOf, so a search result is checked
                        // against its own category's counts; an exhausted entry consumes the press
                        // without opening the confirm screen.
                        if (button == 0) {
                            // 已达限量的商品不可点击
                            if (isLimitExhausted(entry)) return true;
                            openTradeConfirm(entry);
                        } else if (button == 1 && ModNetwork.clientEditMode) {
                            // The menu needs the entry's position in allEntries, found with
                            // indexOf; if the entry is not in the current category's list, no menu
                            // opens.
                            int realIndex = allEntries != null ? allEntries.indexOf(entry) : -1;
                            if (realIndex >= 0) {
                                openContextMenu((int) mouseX, (int) mouseY, entry, realIndex);
                            }
                        }
                    }
                    return true;
                }
            }
        }

        // 物品滚动条点击跳转（右侧竖向，参考分类滚动条）
        int gridStartY2 = top + 38;
        int itemSbX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 3;
        int itemTrackH = GRID_ROWS * gridSpacingY;
        List<ShopEntry> display2 = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems2 = display2 != null ? display2.size() : 0;
        int extraSlot2 = ModNetwork.clientEditMode ? 1 : 0;
        int totalSlots2 = totalItems2 + extraSlot2;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int overflow2 = totalSlots2 - visibleSlots;
        int itemMaxScroll = overflow2 > 0 ? ((overflow2 + GRID_COLS - 1) / GRID_COLS) * GRID_COLS : 0;
        if (mouseX >= itemSbX && mouseX < itemSbX + 3
            && mouseY >= gridStartY2 && mouseY < gridStartY2 + itemTrackH && itemMaxScroll > 0) {
            scrollOffset = (int)((mouseY - gridStartY2) / itemTrackH * itemMaxScroll);
            scrollOffset = Math.max(0, Math.min(scrollOffset, itemMaxScroll));
            scrollOffset = (scrollOffset / GRID_COLS) * GRID_COLS;
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Switches to TradeConfirmScreen, handing it this screen and the chosen entry.
     */
    private void openTradeConfirm(ShopEntry entry) {
        Minecraft.m_91087_().m_91152_(new TradeConfirmScreen(this, entry));
    }

    /**
     * Records the entry, its allEntries index and the press point and clears contextMenuCategory;
     * buildContextMenuOptions and executeContextMenuAction tell item and category menus apart by
     * which of the two is set.
     */
    private void openContextMenu(int mx, int my, ShopEntry entry, int index) {
        contextMenuEntry = entry;
        contextMenuIndex = index;
        contextMenuCategory = null;
        contextMenuX = mx;
        contextMenuY = my;
        contextMenuOpen = true;
    }

    /**
     * The category form: contextMenuEntry null and index -1, so only the category branch of the
     * actions can run.
     */
    private void openCategoryContextMenu(int mx, int my, String category) {
        contextMenuEntry = null;
        contextMenuIndex = -1;
        contextMenuCategory = category;
        contextMenuX = mx;
        contextMenuY = my;
        contextMenuOpen = true;
    }

    /**
     * Resets the target fields as well as the flag so a later menu never acts on a stale entry or
     * category.
     */
    private void closeContextMenu() {
        contextMenuOpen = false;
        contextMenuEntry = null;
        contextMenuIndex = -1;
        contextMenuCategory = null;
    }

    /** 构建当前右键菜单的选项列表 */
    private List<String> buildContextMenuOptions() {
        // The list order is the row order for both drawing and hit testing, so renderContextMenu
        // and handleContextMenuClick must build it from the same state. Move options appear only
        // when a neighbour exists, e.g. the first of three categories gets only the move-back
        // option.
        List<String> options = new ArrayList<>();
        options.add("编辑");
        options.add("复制");
        options.add("删除");
        // 商品专属按钮（交易限量、前置任务）：仅商品右键显示，分类右键/列表无商品时隐藏
        if (contextMenuCategory == null && contextMenuEntry != null) {
            options.add("交易限量");
        }
        if (contextMenuCategory == null && contextMenuEntry != null) {
            options.add("前置任务");
        }
        if (contextMenuCategory != null) {
            // indexOf gives -1 for a category no longer listed, which hides both move options.
            int idx = categories.indexOf(contextMenuCategory);
            if (idx > 0) options.add("向前移动");
            if (idx >= 0 && idx < categories.size() - 1) options.add("向后移动");
        } else {
            if (contextMenuIndex > 0) options.add("向前移动");
            if (allEntries != null && contextMenuIndex >= 0 && contextMenuIndex < allEntries.size() - 1) options.add("向后移动");
        }
        return options;
    }

    /**
     * Recomputes the menu rectangle as renderContextMenu does: width is the widest option plus 12,
     * height 12 per option plus 4, then it is pulled inside the screen with a 2 px margin. A press
     * outside closes the menu; a press on an option runs it and then closes.
     */
    private void handleContextMenuClick(double mouseX, double mouseY) {
        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) { closeContextMenu(); return; }
        int optH = 12;
        int maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, f_96547_.m_92895_(opt));
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;
        // E.g. a 60 px wide menu opened at x 500 on a 520 px wide screen starts at min(500, 458) =
        // 458.
        int menuX = Math.min(contextMenuX, this.f_96543_ - menuW - 2);
        int menuY = Math.min(contextMenuY, this.f_96544_ - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        if (mouseX < menuX || mouseX > menuX + menuW || mouseY < menuY || mouseY > menuY + menuH) {
            closeContextMenu();
            return;
        }

        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            // The 2 px padding above the first and below the last option matches no option, so a
            // press there leaves the menu open.
            if (mouseY >= optY && mouseY <= optY + optH) {
                // The action runs before closeContextMenu because it reads contextMenuEntry,
                // contextMenuIndex and contextMenuCategory.
                executeContextMenuAction(options.get(i));
                closeContextMenu();
                return;
            }
        }
    }

    /**
     * Dispatches by option label. Category actions send a ShopEditPacket naming the category and
     * then call refreshFromConfig; item actions either switch to an editor screen or send a
     * ShopEditPacket with currentCategory and contextMenuIndex.
     */
    private void executeContextMenuAction(String action) {
        // Category context menu actions
        if (contextMenuCategory != null) {
            switch (action) {
                case "编辑" -> {
                    Minecraft.m_91087_().m_91152_(new EditCategoryScreen(this, contextMenuCategory));
                }
                case "复制" -> {
                    ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                        "copy_category", contextMenuCategory, "", "", 0, -1, false, "", 1, ""
                    ));
                    refreshFromConfig();
                }
                case "删除" -> {
                    ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                        "remove_category", contextMenuCategory, "", "", 0, -1, false, "", 1, ""
                    ));
                    refreshFromConfig();
                }
                case "向前移动" -> {
                    ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                        "move_category_up", contextMenuCategory, "", "", 0, -1, false, "", 1, ""
                    ));
                    refreshFromConfig();
                }
                case "向后移动" -> {
                    ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                        "move_category_down", contextMenuCategory, "", "", 0, -1, false, "", 1, ""
                    ));
                    refreshFromConfig();
                }
            }
            return;
        }

        // Item context menu actions
        if (contextMenuEntry == null || contextMenuIndex < 0) return;

        // Item actions address the entry by currentCategory plus its index in allEntries.
        switch (action) {
            // The editor depends on entryType: "xp" and "command" have their own screens, and any
            // other type goes to ShopItemPickerScreen.
            case "编辑" -> {
                // Determine the appropriate editing screen based on entry type
                if ("xp".equals(contextMenuEntry.entryType())) {
                    Minecraft.m_91087_().m_91152_(new AddXpScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                } else if ("command".equals(contextMenuEntry.entryType())) {
                    Minecraft.m_91087_().m_91152_(new AddCommandScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                } else {
                    Minecraft.m_91087_().m_91152_(new ShopItemPickerScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                }
            }
            case "交易限量" -> {
                Minecraft.m_91087_().m_91152_(new SetItemLimitScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
            }
            case "复制" -> {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                    "copy_item", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""
                ));
            }
            case "删除" -> {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                    "remove_item", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""
                ));
            }
            case "前置任务" -> {
                Minecraft.m_91087_().m_91152_(new QuestPickerScreen(this, currentCategory, contextMenuIndex, contextMenuEntry != null ? contextMenuEntry.requiredQuestId() : null, contextMenuEntry != null ? contextMenuEntry.requiredQuestName() : null));
            }
            case "向前移动" -> {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                    "move_item_up", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""
                ));
            }
            case "向后移动" -> {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                    "move_item_down", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""
                ));
            }
        }
    }

    /**
     * Does nothing unless the menu is open with a target. Uses the same geometry as
     * handleContextMenuClick and highlights the option whose band contains the mouse.
     */
    private void renderContextMenu(GuiGraphics gui, int mouseX, int mouseY) {
        if (!contextMenuOpen) return;

        if (contextMenuCategory == null && contextMenuEntry == null) return;

        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) return;
        int optH = 12;

        int maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, f_96547_.m_92895_(opt));
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;
        int menuX = Math.min(contextMenuX, this.f_96543_ - menuW - 2);
        int menuY = Math.min(contextMenuY, this.f_96544_ - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        // Background
        gui.m_280509_(menuX, menuY, menuX + menuW, menuY + menuH, 0xCC222222);
        // Border
        gui.m_280509_(menuX, menuY, menuX + menuW, menuY + 1, 0xFF888888);
        gui.m_280509_(menuX, menuY + menuH - 1, menuX + menuW, menuY + menuH, 0xFF888888);
        gui.m_280509_(menuX, menuY, menuX + 1, menuY + menuH, 0xFF888888);
        gui.m_280509_(menuX + menuW - 1, menuY, menuX + menuW, menuY + menuH, 0xFF888888);

        // Options
        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            boolean hovered = mouseX >= menuX && mouseX <= menuX + menuW &&
                              mouseY >= optY && mouseY <= optY + optH;
            if (hovered) {
                gui.m_280509_(menuX + 1, optY, menuX + menuW - 1, optY + optH, 0x444488FF);
            }
            FontUtil.drawAutoFitText(gui, f_96547_, options.get(i), menuX + 6, optY + 2, menuW - 12, 0xFFFFFF);
        }
    }

    /**
     * Fills two overlapping rectangles, one inset 2 px left and right and one inset 2 px top and
     * bottom, leaving each 2 by 2 corner unfilled.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Approximate rounded rect: fill center + 2px inset edges
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    /**
     * Key order: a focused search box consumes every key (Backspace edits, ESC only unfocuses), an
     * open context menu closes on any key, the inventory or shop key and ESC close the screen with
     * m_91152_(null), and R or U ask JeiBridge about the hovered entry; anything else goes to
     * super.m_7933_.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        KeyMapping inventoryKey = f_96541_.f_91066_.f_92092_;
        // 自定义商店快捷键（经 ShopKeyHandler 注册；可能为 null，需判空）
        KeyMapping shopKey = ShopKeyHandler.getShopKey();
        // A key counts as a toggle when m_90832_ returns true on either mapping.
        boolean isToggleKey = (inventoryKey != null && inventoryKey.m_90832_(keyCode, scanCode))
                            || (shopKey != null && shopKey.m_90832_(keyCode, scanCode));

        if (searchFocused) {
            if (keyCode == 259) { // Backspace
                if (!searchText.isEmpty()) {
                    // Removes the last character, refilters and returns the grid to the top; on an
                    // empty box the key is still consumed.
                    searchText = searchText.substring(0, searchText.length() - 1);
                    filterEntries();
                    scrollOffset = 0;
                }
                return true;
            }
            // ESC 仅取消搜索框焦点；搜索中其他按键均被吞掉，不会误关界面
            if (keyCode == 256) { // ESC
                searchFocused = false;
                return true;
            }
            // Every other key is consumed while focused; typed characters arrive separately
            // through m_5534_.
            return true;
        }

        if (contextMenuOpen) {
            closeContextMenu();
            return true;
        }

        if (isToggleKey) {
            f_96541_.m_91152_(null);
            return true;
        }
        if (keyCode == 256) { // ESC
            f_96541_.m_91152_(null);
            return true;
        }
        // JEI: R = View Recipes, U = View Uses for hovered item
        if (JeiBridge.isAvailable() && (keyCode == 82 || keyCode == 85)) {
            // The pointer position read from f_91067_ is divided by m_85449_ before getEntryAt
            // compares it with slot positions.
            double mouseX = f_96541_.f_91067_.m_91589_() / (double) f_96541_.m_91268_().m_85449_();
            double mouseY = f_96541_.f_91067_.m_91594_() / (double) f_96541_.m_91268_().m_85449_();
            ShopEntry entry = getEntryAt(mouseX, mouseY);
            // With no entry under the pointer, R and U fall through to super.m_7933_.
            if (entry != null) {
                ItemStack stack = entry.createStack();
                if (keyCode == 82) {
                    JeiBridge.showRecipes(stack);
                } else {
                    JeiBridge.showUses(stack);
                }
                return true;
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * While the search box is focused each character is appended, the list refiltered and the grid
     * returned to the top; otherwise the character goes to the superclass.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (searchFocused) {
            searchText += codePoint;
            filterEntries();
            scrollOffset = 0;
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Acts only during a thumb drag started in m_6375_. New offset = start offset + movement /
     * free track × catMaxScroll, truncated and clamped: with 15 categories, 10 visible and
     * available 188, the thumb is 125 and the free track 63, so 25 px down adds (int)(25 / 63 × 5)
     * = 1.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingCatScrollbar) {
            // Uses topOffset directly; the horizontal position is irrelevant once a drag has
            // started.
            int catStartY = topOffset + 40;
            int catEndY = topOffset + imageHeight - 60;
            int available = catEndY - catStartY;
            int maxVisible = Math.max(1, available / (categoryHeight + 4));
            int catMaxScroll = Math.max(0, categories.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / categories.size());
                int trackH = available - thumbH;
                double delta = mouseY - catDragStartMouseY;
                int newOffset = catDragStartOffset + (int)(delta / trackH * catMaxScroll);
                categoryScrollOffset = Math.max(0, Math.min(newOffset, catMaxScroll));
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Any release ends a thumb drag, whichever button it was.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isDraggingCatScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * The category column is tested by x only, so the wheel anywhere in it scrolls categories one
     * row per notch. Inside the grid area, widened by 6 px to take in its scrollbar, it moves one
     * row of 8 slots, clamped to the same row-rounded maximum as the scrollbar.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int left = (this.f_96543_ - imageWidth) / 2;
        int top = this.topOffset;

        // 分类列表区域滚动（鼠标在分类边栏上时滚动分类）
        if (mouseX >= left && mouseX <= left + leftPanelW) {
            int catStartY = top + 40;
            int catEndY = top + imageHeight - 60;
            int catVisible = Math.max(1, (catEndY - catStartY) / (categoryHeight + 4));
            int maxCatScroll = Math.max(0, categories.size() - catVisible);
            // A negative delta moves down the list and a positive one moves up.
            if (delta < 0) categoryScrollOffset = Math.min(categoryScrollOffset + 1, maxCatScroll);
            else if (delta > 0) categoryScrollOffset = Math.max(0, categoryScrollOffset - 1);
            return true;
        }

        // 物品网格区域滚动
        int itemAreaStartX = left + leftPanelW + 14;
        int itemAreaEndX = itemAreaStartX + GRID_COLS * gridSpacingX + 6;
        int itemAreaStartY = top + 38;
        int itemAreaEndY = itemAreaStartY + GRID_ROWS * gridSpacingY;
        if (mouseX >= itemAreaStartX && mouseX <= itemAreaEndX &&
            mouseY >= itemAreaStartY && mouseY <= itemAreaEndY) {
            List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
            int total = display != null ? display.size() : 0;
            int extraSlot = ModNetwork.clientEditMode ? 1 : 0;
            int overflow = total + extraSlot - GRID_COLS * GRID_ROWS;
            int maxScroll = overflow > 0 ? ((overflow + GRID_COLS - 1) / GRID_COLS) * GRID_COLS : 0;
            // E.g. with maxScroll 16, successive downward steps go 0, 8, 16 and stop there.
            if (delta < 0) scrollOffset = Math.min(scrollOffset + GRID_COLS, maxScroll);
            else if (delta > 0) scrollOffset = Math.max(0, scrollOffset - GRID_COLS);
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * 根据鼠标坐标获取当前网格位置的商店条目（用于 JEI 快捷键）。
     * 命中区域为整个槽格；"+" 槽位不返回条目。
     */
    private ShopEntry getEntryAt(double mouseX, double mouseY) {
        // Repeats the slot walk of renderItems and m_6375_ with the current scrollOffset, so it
        // returns the entry a press at the same point would pick; null when no list exists or the
        // pointer is outside every slot.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return null;

        int left = (this.f_96543_ - imageWidth) / 2;
        int top = this.topOffset;
        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;

        int totalItems = display.size();
        int extraSlot = ModNetwork.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

        for (int i = scrollOffset; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;

            if (mouseX >= x && mouseX <= x + gridSpacingX &&
                mouseY >= y && mouseY <= y + gridSpacingY) {
                if (i < totalItems) {
                    return display.get(i);
                }
                return null;
            }
        }
        return null;
    }

    // ── Data update from server (called by network packet) ──

    /** @param category 响应分类。若与当前分类一致则更新主列表；否则仅缓存（后台预取） */
    public void updateData(String category, List<ShopEntry> entries, int balance, List<String> newCategories) {
        // Passes an empty count map, so a response through this overload clears the stored limit
        // counts for that category.
        updateData(category, entries, balance, newCategories, Map.of());
    }

    /**
     * Applies one server response: stores the category list and balance, replaces allEntries only
     * for the current (or first) category, rebuilds that category's limit counts, caches the
     * entries for search, refilters and hands the entries to JeiBridge. Replies for other
     * categories touch only the cache, limit counts, balance and category list.
     */
    public void updateData(String category, List<ShopEntry> entries, int balance, List<String> newCategories,
                           Map<String, Integer> usedCounts) {
        // Closed on every response because allEntries or the category list may change, which would
        // leave contextMenuIndex pointing at a different entry.
        closeContextMenu(); // 收到新数据时关闭右键菜单，防止残留
        this.categories = newCategories;
        // 更新当前分类视图（仅首次或响应当前分类时）
        if (currentCategory == null || category.equals(currentCategory)) {
            // When currentCategory is null the first response is adopted; category must not be
            // null, since equals is called on it.
            this.currentCategory = category;
            this.allEntries = entries;
            // The grid scroll resets only when the visible list is replaced, so replies for other
            // categories do not move it.
            this.scrollOffset = 0;
        }
        this.balance = balance;
        // 每次服务器响应都刷新限量快照（替换该分类条目，保留其他分类）
        Map<String, Integer> merged = new HashMap<>(this.limitUsed);
        String prefix = TradeLimitTracker.keyPrefix(category);
        // Removes every key with this category's prefix before adding the new counts, so counts
        // that vanished on the server vanish here while other categories' counts stay.
        merged.keySet().removeIf(k -> k.startsWith(prefix));
        if (usedCounts != null) merged.putAll(usedCounts);
        this.limitUsed = merged;
        // 始终缓存该分类的浏览数据（搜索需要所有分类的缓存）
        categoryCache.put(category, entries);
        // 按当前搜索词重新过滤
        filterEntries();
        // 将该分类的商店数据注册给 JEI
        JeiBridge.setSyveLixRecipes(category, entries);
    }

    /** 该条目是否已达交易限量；无限量时返回 false。 */
    public boolean isLimitExhausted(ShopEntry entry) {
        // Needs a category to build the key, and an entry with no known category counts as
        // available. With tradeLimit 3 and a stored count of 3 the result is true; a missing count
        // reads as 0.
        if (entry == null || !entry.hasTradeLimit()) return false;
        String cat = categoryOf(entry);
        if (cat == null) return false;
        String key = TradeLimitTracker.keyOf(cat, entry);
        return limitUsed.getOrDefault(key, 0) >= entry.tradeLimit();
    }

    /** 该条目的剩余交易次数，无限量返回 -1。 */
    public int limitRemaining(ShopEntry entry) {
        // Gives -1 without a limit and the full limit when no category is known; otherwise limit
        // minus used, never below 0, e.g. limit 5 with 2 used gives 3 and with 7 used gives 0.
        if (entry == null || !entry.hasTradeLimit()) return -1;
        String cat = categoryOf(entry);
        if (cat == null) return entry.tradeLimit();
        String key = TradeLimitTracker.keyOf(cat, entry);
        return Math.max(0, entry.tradeLimit() - limitUsed.getOrDefault(key, 0));
    }

    /** 编辑/复制/删除商品或分类后，发网络请求刷新当前分类的数据。 */
    public void refreshFromConfig() {
        // Closes the menu, makes sure currentCategory is still in the last received category list
        // (falling back to the first category or null) and requests it when one remains.
        closeContextMenu();
        if (currentCategory == null || !categories.contains(currentCategory)) {
            currentCategory = categories.isEmpty() ? null : categories.get(0);
        }
        if (currentCategory != null) {
            sendOpenRequest();
        }
    }
}
