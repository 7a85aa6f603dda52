/*
 * Client-side shop screen that draws a left category panel, a search line, an 8×4 item grid and a
 * balance box, and turns clicks, keys and wheel scrolling into trade, edit and navigation actions.
 * It changes no shop data itself: it sends open and edit payloads to the server and refreshes only
 * when updateData delivers a category's entries, the balance, the category list and used
 * trade-limit counts. Each updateData result is cached per category, so search text can match
 * across every category received so far, and entryCategory records which category each match came
 * from for trade-limit lookups. Rendering and hit-testing recompute the same layout from fields
 * set in init, so the geometry in the render methods and the input handlers must change together.
 * In edit mode a virtual add slot, an add-category button and right-click context menus appear.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.integration.jei.JeiBridge;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.shop.network.RequestQuestListPacket;
import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.shop.network.ShopOpenPayload;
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

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class ShopScreen extends Screen {

    // 主题色
    private final GuiTheme T = GuiTheme.get();

    // Layout dimensions
    private int imageWidth = 420;
    /**
     * These defaults only matter before init runs; init recomputes all layout sizes from the
     * screen size.
     */
    private int imageHeight = 260;
    private int leftPanelW = 100;
    private int categoryHeight = 14;

    // Components
    ShopMenu menu;
    Inventory playerInventory;

    // State
    List<String> categories;
    /**
     * Category whose entries are held in allEntries and highlighted in the panel; stays null until
     * init or updateData picks one.
     */
    String currentCategory;
    /**
     * Entry list as last received for currentCategory. Positions in this list are the item indexes
     * sent in edit payloads and passed to the edit screens, so it must not be reordered locally.
     */
    private List<ShopEntry> allEntries;
    /**
     * filterEntries always assigns a fresh non-null list, so the fallback to allEntries in the
     * render and input methods only applies before the first filter run.
     */
    private List<ShopEntry> filteredEntries;  // null when no filter active
    /** 每个分类独立的物品列表，用于"全部搜索"跨分类 */
    private Map<String, List<ShopEntry>> categoryCache = new HashMap<>();
    /**
     * Last balance received through updateData; rendered with thousands grouping in renderBalance.
     */
    private int balance;
    /**
     * Built only through charTyped and backspace in keyPressed; any change triggers filterEntries
     * and resets the grid to the first row.
     */
    private String searchText = "";
    private boolean searchFocused;
    /**
     * Index of the entry shown in the top-left grid cell. Every path that changes it keeps it a
     * multiple of GRID_COLS (wheel moves by 8, scrollbar clicks snap, resets go to 0), so rows
     * never shift partway.
     */
    private int scrollOffset = 0;

    // Category scroll state
    private int categoryScrollOffset = 0; // index of first visible category
    /** 分类拖拽滚动条 */
    private boolean isDraggingCatScrollbar = false;
    /**
     * Mouse Y and offset captured when the thumb is pressed; mouseDragged moves relative to these
     * so the thumb does not jump to the cursor.
     */
    private int catDragStartMouseY;
    private int catDragStartOffset;

    // Item grid (8 columns × 4 rows = 32 visible slots)
    private static final int GRID_COLS = 8;
    private static final int GRID_ROWS = 4;
    /**
     * Cell pitch in pixels, recomputed in init; each cell's hit box, border, icon position and
     * labels are all derived from these two values.
     */
    private int gridSpacingX = 44;
    private int gridSpacingY = 48;

    /**
     * Top edge of the main panel; the left edge is recomputed everywhere as (width - imageWidth) /
     * 2.
     */
    private int topOffset = 0;

    // ===================== Context Menu =====================
    private boolean contextMenuOpen = false;
    /**
     * Set for item menus, null for category menus; together with contextMenuCategory it decides
     * which option list and which actions apply.
     */
    private ShopEntry contextMenuEntry = null;
    /**
     * Index of the clicked entry inside allEntries, not inside the filtered grid; -1 for category
     * menus.
     */
    private int contextMenuIndex = -1;
    private String contextMenuCategory = null;  // non-null when clicked on category
    /**
     * Cursor position at the right click; the menu is clamped on screen from here both when drawn
     * and when clicked.
     */
    private int contextMenuX = 0;
    private int contextMenuY = 0;

    // ===================== Trade Limit =====================
    private Map<String, Integer> limitUsed = Map.of();

    // Category index for each entry (used when searchText is active)
    private final Map<ShopEntry, String> entryCategory = new IdentityHashMap<>();

    /**
     * Only stores references; categories start empty, so nothing is shown or requested until
     * updateData supplies a list.
     */
    public ShopScreen(ShopMenu menu, Inventory playerInv, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInv;
        this.categories = new ArrayList<>();
    }

    @Override
    protected void init() {
        // Screen fields may not be set when init is reached, so minecraft and font fall back to
        // the global client instance before any layout uses font metrics.
        super.init();
        if (this.minecraft == null) {
            this.minecraft = Minecraft.getInstance();
        }
        if (this.font == null) {
            this.font = Minecraft.getInstance().font;
        }

        // Proportional sizing based on screen size
        // Base layout: left panel + grid + paddings
        int baseGridW = GRID_COLS * 44 + 16;
        int baseGridH = GRID_ROWS * 48;
        int baseWidth = 114 + baseGridW + 12;
        int baseHeight = 38 + baseGridH + 14 + 24;

        // Scale to fit the screen, clamped to [0.55, 2.5]
        double scale = Math.min(
            (double) this.height / (baseHeight + 48),
            (double) this.width / (baseWidth + 16)
        );
        scale = Math.max(0.55, Math.min(2.5, scale));

        // At scale 0.854 the panel becomes round(85.4) = 85 px and category rows round(11.96) = 12
        // px, with floors of 60 and 8 for very small windows.
        leftPanelW = Math.max(60, (int) Math.round(100.0 * scale));
        categoryHeight = Math.max(8, (int) Math.round(14.0 * scale));

        // ===== Grid adapts proportionally to scale =====
        // Default spacing is x=44,y=48 plus extra per-cell padding (x=46,y=59).
        int baseX = Math.max(20, (int) Math.round(44.0 * scale));
        int baseY = Math.max(24, (int) Math.round(48.0 * scale));
        gridSpacingX = baseX + 2;
        gridSpacingY = baseY + 11;

        // Panel size follows from the scaled cells: 85 + 14 + 8×40 + 12 = 431 wide and 38 + 4×52 +
        // 14 = 260 tall in the example. The 14 and 38 are the grid's left and top offsets that
        // every render and hit-test method repeats.
        imageWidth = Math.max(200, leftPanelW + 14 + GRID_COLS * gridSpacingX + 12);
        imageHeight = Math.max(160, 38 + GRID_ROWS * gridSpacingY + 14);

        // Center the entire GUI vertically on the screen
        int centeredTop = (this.height - imageHeight) / 2;
        // Centers the panel unless that leaves less than 48 px below it, then moves it up toward y
        // = 5, never below the centered position. Height 400 with panel 260: centered 70, max(5,
        // 92) = 92, result 70. Height 300: centered 20, max(5, -8) = 5, result 5.
        topOffset = Math.min(centeredTop, Math.max(5, this.height - imageHeight - 48));

        // Set default category
        if (!categories.isEmpty()) {
            // Runs on every init: a still-valid selection is kept, otherwise the first category is
            // chosen. Then the cross-category cache is cleared and one open request per category
            // is sent, so search covers all categories once their replies reach updateData.
            if (currentCategory == null || !categories.contains(currentCategory)) {
                currentCategory = categories.get(0);
            }
            categoryCache.clear();
            for (String cat : categories) {
                PacketDistributor.sendToServer(new ShopOpenPayload(cat));
            }
        }

        // Request quest list for prerequisite picker
        PacketDistributor.sendToServer(new RequestQuestListPacket());
    }

    // ===================== Helpers =====================

    private void filterEntries() {
        // Rebuilds filteredEntries and entryCategory together so every listed entry has a category
        // for trade-limit lookups. The lowercase form is computed once and used for both the
        // pinyin match and the item-id substring test.
        final String lower = searchText.toLowerCase(Locale.ROOT);
        entryCategory.clear();

        // No search text: the grid shows a copy of the current category's list, and each entry is
        // tagged with currentCategory. With no entries yet the grid gets an empty list.
        if (searchText.isEmpty()) {
            // Use current-category entries
            filteredEntries = (allEntries != null) ? new ArrayList<>(allEntries) : new ArrayList<>();
            if (allEntries != null && currentCategory != null) {
                for (ShopEntry e : allEntries) {
                    entryCategory.put(e, currentCategory);
                }
            }
        } else {
            // Search across ALL cached categories
            filteredEntries = new ArrayList<>();
            // Search spans every cached category in HashMap iteration order, so matches are
            // grouped by category but not in the panel's category order. Categories whose reply
            // has not arrived yet contribute nothing.
            for (var catEntry : categoryCache.entrySet()) {
                List<ShopEntry> catEntries = catEntry.getValue();
                if (catEntries == null) continue;
                for (ShopEntry entry : catEntries) {
                    String name = entry.getDisplayName().getString();
                    // An entry matches if PinyinUtil accepts its display name for the query or its
                    // full item id contains the lowercase query, e.g. "diamond" matches an id
                    // ending in ":diamond_sword".
                    if (PinyinUtil.matches(name, lower) || entry.itemId().toString().contains(lower)) {
                        filteredEntries.add(entry);
                        entryCategory.put(entry, catEntry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Get the category name for a given entry (used for trade operations).
     */
    String categoryOf(ShopEntry entry) {
        // Falls back to currentCategory for entries that filterEntries has not tagged, which may
        // still be null before any category is chosen.
        String cat = entryCategory.get(entry);
        return cat != null ? cat : currentCategory;
    }

    private void sendOpenRequest() {
        // Asks the server for the current category's data; nothing changes locally until
        // updateData is called with the reply.
        PacketDistributor.sendToServer(new ShopOpenPayload(currentCategory));
    }

    // ===================== Rendering =====================

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background via renderBackground
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Layers are drawn in order: search box, categories, grid, balance, edit badge, tooltips,
        // then the context menu, so later calls paint over earlier ones.
        int left = (this.width - imageWidth) / 2;
        int top = topOffset;

        // === Custom border for search area (no vanilla EditBox) ===
        renderSearchBorder(guiGraphics, left, top);
        // === Categories panel ===
        renderCategories(guiGraphics, left, top, mouseX, mouseY);
        // === Items grid ===
        renderItems(guiGraphics, left, top, mouseX, mouseY);
        // === Balance display ===
        renderBalance(guiGraphics, left, top, mouseX, mouseY);
        // === Edit mode indicator ===
        if (ModPayloads.clientEditMode) {
            renderEditModeIndicator(guiGraphics, left, top);
        }
        // === Item tooltips — render ON TOP of everything ===
        renderItemTooltips(guiGraphics, left, top, mouseX, mouseY);
        // === Context menu — render above tooltips ===
        if (contextMenuOpen) {
            // Pushing the menu 300 units forward in depth keeps it above tooltips and item icons
            // drawn earlier in the same frame.
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0, 0, 300);
            renderContextMenu(guiGraphics, mouseX, mouseY);
            guiGraphics.pose().popPose();
        }
    }

    /**
     * Delegates to the single-argument version so the screen paints its own tint and panels
     * instead of the default background.
     */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Override to suppress vanilla blurred background in super.render()
        renderBackground(guiGraphics);
    }

    /**
     * 全屏遮罩 + 主面板 + 左侧分类面板，按当前主题色绘制
     */
    public void renderBackground(GuiGraphics guiGraphics) {
        // Paints a full-screen tint, the main panel, the left panel over it and a 1 px divider at
        // the panel's right edge, all with the same left/top formula as render.
        int left = (this.width - imageWidth) / 2;
        int top = topOffset;
        // 全屏暗化背景（覆盖原版模糊）
        guiGraphics.fill(0, 0, this.width, this.height, T.screenBackground);
        // 主面板背景
        fillRoundedRect(guiGraphics, left, top, imageWidth, imageHeight, T.mainPanelBg);
        // 左侧分类面板背景
        fillRoundedRect(guiGraphics, left, top, leftPanelW, imageHeight, T.leftPanelBg);
        // 左面板分隔线
        guiGraphics.fill(left + leftPanelW, top + 2, left + leftPanelW + 1,
                top + imageHeight - 2, T.panelDivider);
    }

    /**
     * The box geometry here (x from the panel edge plus 10, y top + 11, height 20) is repeated in
     * mouseClicked's hit test and must stay identical.
     */
    private void renderSearchBorder(GuiGraphics guiGraphics, int left, int top) {
        int sx = left + leftPanelW + 10;
        int sy = top + 11;
        int sw = imageWidth - leftPanelW - 24;
        int sh = 20;
        int col = searchFocused ? T.inputBorderFocused : T.inputBorderUnfocused;
        // Draw bordered rectangle (no fill)
        guiGraphics.fill(sx + 2, sy, sx + sw - 2, sy + 1, col);        // top
        guiGraphics.fill(sx + 2, sy + sh - 1, sx + sw - 2, sy + sh, col); // bottom
        guiGraphics.fill(sx, sy + 2, sx + 1, sy + sh - 2, col);        // left
        guiGraphics.fill(sx + sw - 1, sy + 2, sx + sw, sy + sh - 2, col); // right
        // Draw text or placeholder on the search area
        if (searchText.isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(guiGraphics, font,
                    "没有钱？将有价格的物品放入出货箱以赚取货币~",
                    sx + 4, sy + 4, sw - 8, 0x777777);
        } else if (!searchText.isEmpty()) {
            FontUtil.drawAutoFitText(guiGraphics, font, searchText, sx + 4, sy + 4, sw - 8, 0xFFFFFF);
        }
        // Draw cursor when focused
        if (searchFocused) {
            // Cursor x is the start of the text plus the full unscaled text width, or the start
            // itself when empty.
            int cursorX = sx + 4 + (searchText.isEmpty() ? 0 : font.width(searchText));
            guiGraphics.fill(cursorX, sy + 3, cursorX + 1, sy + sh - 3, 0xFFFFFFFF);
        }
    }

    private void renderEditModeIndicator(GuiGraphics guiGraphics, int left, int top) {
        // Small "EDIT MODE" badge at bottom-right of the panel
        Component editLabel = Component.literal("[编辑模式]");
        int labW = font.width(editLabel);
        // Drawn 6 px from the right edge and 14 px above the bottom, inside the panel's
        // lower-right corner.
        guiGraphics.drawString(font, editLabel, left + imageWidth - labW - 6, top + imageHeight - 14, 0xFFFF4444);
    }

    private void renderCategories(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // "SHOP" title at top of left panel — scaled 1.3x bigger
        Component title = Component.translatable("gui.shop.categories");
        int titleW = font.width(title);
        float titleScale = 1.3f;
        guiGraphics.pose().pushPose();
        // Centers the scaled title by subtracting its width times 1.3 from the panel width before
        // translating, since the scale is applied after the translation.
        guiGraphics.pose().translate(left + (leftPanelW - titleW * titleScale) / 2f, top + 13, 0);
        guiGraphics.pose().scale(titleScale, titleScale, 1f);
        guiGraphics.drawString(font, title, 0, 0, 0xFFAA00);
        guiGraphics.pose().popPose();

        // Category list — adaptive rows per space available
        int catStartY = top + 40;
        int catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        // 根据可用空间计算可显示多少分类行
        int maxVisible = Math.max(1, available / (categoryHeight + 4));

        // Draws only the window from categoryScrollOffset up to maxVisible rows, stopping early
        // when the list runs out.
        for (int i = categoryScrollOffset; i < categories.size() && i < categoryScrollOffset + maxVisible; i++) {
            int localIdx = i - categoryScrollOffset;
            int y = catStartY + localIdx * (categoryHeight + 4);
            String cat = categories.get(i);
            // Category button area for hover detection
            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = leftPanelW - 10;
            int bgH = categoryHeight + 2;
            boolean isSearching = !searchText.isEmpty();
            boolean hovered = mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH;
            // While search text exists no category is marked selected, because the grid shows
            // results from all categories.
            boolean selected = cat.equals(currentCategory) && !isSearching;

            // Draw rounded-corner border (1px) — 按主题色
            int borderColor = T.catBorder;
            guiGraphics.fill(bgX + 2, bgY, bgX + bgW - 2, bgY + 1, borderColor);
            guiGraphics.fill(bgX + 2, bgY + bgH - 1, bgX + bgW - 2, bgY + bgH, borderColor);
            guiGraphics.fill(bgX, bgY + 2, bgX + 1, bgY + bgH - 2, borderColor);
            guiGraphics.fill(bgX + bgW - 1, bgY + 2, bgX + bgW, bgY + bgH - 2, borderColor);
            // Fill: selected takes precedence over hover
            if (selected) {
                guiGraphics.fill(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, T.catSelectedFill);
            } else if (hovered) {
                guiGraphics.fill(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, T.catHoveredFill);
            }

            // Text — 用Y居中避免对不上
            int textW = font.width(cat);
            // Centers the font line height within the row's background height so text sits in the
            // middle regardless of scale.
            int textY = bgY + (bgH - font.lineHeight) / 2;
            FontUtil.drawAutoFitCentered(guiGraphics, font, cat,
                    bgX + bgW / 2, textY, bgW - 4, T.catText);
        }

        // ===== 滚动条（分类） =====
        renderCategoryScrollbar(guiGraphics, left, catStartY, available, maxVisible);

        // 编辑模式下固定在左侧面板底部的「新建分类」按钮
        if (ModPayloads.clientEditMode) {
            // Fixed 28 px above the panel bottom, below the balance box; mouseClicked tests the
            // same rectangle to open the add-category screen.
            int btnY = top + imageHeight - 28;
            int btnH = 18;
            boolean hovered = mouseX >= left + 5 && mouseX <= left + leftPanelW - 5
                    && mouseY >= btnY && mouseY <= btnY + btnH;
            int btnColor = hovered ? 0xAA44AA44 : 0x88333333;
            guiGraphics.fill(left + 5, btnY, left + 5 + leftPanelW - 10, btnY + btnH, btnColor);
            Component addCat = Component.literal("+ 添加分类");
            int tw = font.width(addCat);
            FontUtil.drawAutoFitCentered(guiGraphics, font, addCat.getString(),
                    left + leftPanelW / 2, btnY + 5, leftPanelW - 14, T.addSlotText);
        }

    }

    private void renderCategoryScrollbar(GuiGraphics gui, int left, int trackTop, int trackH, int visibleCount) {
        // No scrollbar when everything fits. With 25 categories and 10 visible: maxScroll 15,
        // thumb 160×10/25 = 64 px, and the thumb travels the remaining 96 px in steps of
        // offset/15.
        int maxScroll = Math.max(0, categories.size() - visibleCount);
        if (maxScroll <= 0) return;
        // 扁平滚动条（轨道 + 滑块）
        int sbX = left + leftPanelW - 2;
        gui.fill(sbX, trackTop, sbX + 1, trackTop + trackH, T.scrollbarTrack);
        int thumbH = Math.max(6, trackH * visibleCount / categories.size());
        int thumbY = trackTop + (trackH - thumbH) * categoryScrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + 1, thumbY + thumbH, T.scrollbarThumb);
    }

    private void renderItems(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // Returns before drawing anything, including the scrollbar, when no entry list has arrived
        // yet.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return;

        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;
        int totalItems = display.size();

        // In edit mode, add a virtual "Add Item" slot at the end of the list
        int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        // Last index drawn is exclusive; with scrollOffset 8 and 20 slots, indexes 8 to 19 fill
        // the first 12 cells.
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

        // The empty message appears only outside edit mode; in edit mode the add slot alone is
        // drawn instead.
        if (!ModPayloads.clientEditMode && totalSlots == 0) {
            FontUtil.drawAutoFitText(guiGraphics, font, Component.translatable("gui.shop.no_items"),
                    left + leftPanelW + 20, top + 50, imageWidth - leftPanelW - 40, 0x888888);
            return;
        }

        for (int i = scrollOffset; i < endIndex; i++) {
            // Position comes from the index relative to the first visible slot: index 13 with
            // scrollOffset 8 is local slot 5, so column 5 of row 0.
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;

            // Any index past the real entries is the virtual add slot.
            if (i >= totalItems) {
                // Virtual "Add Item" slot — positioned at fixed grid spot
                renderAddSlot(guiGraphics, x, y, mouseX, mouseY);
                continue;
            }

            ShopEntry entry = display.get(i);

            // Item cell background — bordered rectangle only
            int gap = 2;
            int bx = x + gap;
            int by = y + gap;
            int bw = gridSpacingX - gap * 2;
            int bh = gridSpacingY - gap * 2;
            // Border rectangle only (no fill) — 按主题色
            guiGraphics.fill(bx, by, bx + bw, by + 1, T.cellBorder);          // top
            guiGraphics.fill(bx, by + bh - 1, bx + bw, by + bh, T.cellBorder); // bottom
            guiGraphics.fill(bx, by, bx + 1, by + bh, T.cellBorder);          // left
            guiGraphics.fill(bx + bw - 1, by, bx + bw, by + bh, T.cellBorder); // right
            // Inner hover highlight
            boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX
                    && mouseY >= y && mouseY <= y + gridSpacingY;
            if (hovered) {
                guiGraphics.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, 0x44AAFF88);
            }

            // Item icon — centered
            ItemStack stack = stackOf(entry);
            // The 16 px item icon is centered in the cell.
            ItemIcons.render(guiGraphics, stack, x + (gridSpacingX - 16) / 2, y + (gridSpacingY - 16) / 2);

            // Quantity — small, at the lower right of the icon
            int qty = entry.quantity();
            if (qty > 1) {
                String qtyStr = String.valueOf(qty);
                // Right-aligns the count near the icon's lower right: the text ends 7 px past the
                // icon's right edge before the 0.6 scale shrinks it toward its origin.
                int qtyX = x + (gridSpacingX + 16) / 2 - font.width(qtyStr) + 7;
                int qtyY = y + (gridSpacingY + 16) / 2 - 4;
                guiGraphics.pose().pushPose();
                // Pushed forward in depth so the count draws over the item icon.
                guiGraphics.pose().translate(0, 0, 200);
                guiGraphics.pose().translate(qtyX, qtyY, 0);
                guiGraphics.pose().scale(0.6f, 0.6f, 1f);
                guiGraphics.drawString(font, qtyStr, 0, 0, 0xFFFFFF);
                guiGraphics.pose().popPose();
            }

            // Trade type label above icon; for barter, show "以物易物" to distinguish from buy/cash
            String tradeStr;
            // The barter label needs both the barter type and a barter item id; otherwise the
            // label follows tradeType, with every non-BUY type shown as sell.
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) tradeStr = "以物易物";
            else tradeStr = entry.tradeType() == ShopEntry.TradeType.BUY ? "购买" : "出售";
            guiGraphics.pose().pushPose();
            float tradeScale = 0.85f;
            int tradeX = x + (gridSpacingX - (int)(font.width(tradeStr) * tradeScale)) / 2;
            int tradeY = y + 2;
            guiGraphics.pose().translate(tradeX, tradeY, 0);
            guiGraphics.pose().scale(tradeScale, tradeScale, 1f);
            guiGraphics.drawString(font, tradeStr, 0, 0, T.textTradeType);
            guiGraphics.pose().popPose();

            // Price or barter label at bottom
            String bottomStr;
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                // Builds the offered item with registry access when a level exists, and without it
                // otherwise; an empty stack shows as "?".
                ItemStack offerStack = minecraft.level != null
                        ? entry.createBarterOfferStack(minecraft.level.registryAccess())
                        : entry.createBarterOfferStack();
                bottomStr = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
            } else {
                bottomStr = "¥" + entry.price();
            }
            FontUtil.drawAutoFitCentered(guiGraphics, font, bottomStr,
                    x + gridSpacingX / 2, y + gridSpacingY - 10, gridSpacingX - 4, T.textPrice);
        }

        // ===== 物品格子扁平滚动条（位于 8 列网格右侧） =====
        renderItemScrollbar(guiGraphics, left, top, gridStartY);
    }

    private void renderItemScrollbar(GuiGraphics gui, int left, int top, int gridStartY) {
        // Recomputes the slot count independently of renderItems, including the add slot in edit
        // mode, so the scroll range matches what the grid can show.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems = display != null ? display.size() : 0;
        int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        // maxScroll is a whole number of rows so scrolling never stops mid-row
        int maxRow = Math.max(0, (int) Math.ceil(totalSlots / (double) GRID_COLS) - GRID_ROWS);
        int maxScroll = maxRow * GRID_COLS;
        if (maxScroll <= 0) return;
        // 扁平滚动条：紧贴网格右侧，高 = GRID_ROWS 行 = 4×gridSpacingY
        int gridH = GRID_ROWS * gridSpacingY;
        int trackTop = gridStartY;
        int trackH = gridH;
        // 定位在 8 列之后
        int sbX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 3;
        gui.fill(sbX, trackTop, sbX + 3, trackTop + trackH, T.scrollbarTrack);
        // 滑块
        int thumbH = Math.max(6, trackH * GRID_ROWS / Math.max(1, maxRow + GRID_ROWS));
        int thumbY = trackTop + (trackH - thumbH) * scrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, T.scrollbarThumb);
    }

    /**
     * Same cell geometry as a real entry, so the add slot lines up with the grid and shares its
     * hit box.
     */
    private void renderAddSlot(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        int gap = 2;
        int bx = x + gap;
        int by = y + gap;
        int bw = gridSpacingX - gap * 2;
        int bh = gridSpacingY - gap * 2;
        boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX
                && mouseY >= y && mouseY <= y + gridSpacingY;

        // Greener tint when hovered
        int bgColor = hovered ? 0xAA44AA44 : 0x88333333;

        // Border rectangle
        guiGraphics.fill(bx, by, bx + bw, by + 1, 0x66444444);                 // top
        guiGraphics.fill(bx, by + bh - 1, bx + bw, by + bh, 0x66444444);       // bottom
        guiGraphics.fill(bx, by, bx + 1, by + bh, 0x66444444);                 // left
        guiGraphics.fill(bx + bw - 1, by, bx + bw, by + bh, 0x66444444);       // right
        guiGraphics.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, bgColor);   // fill

        // Centered "+" sign
        Component plus = Component.literal("+");
        int pw = font.width(plus);
        guiGraphics.drawString(font, plus, x + (gridSpacingX - pw) / 2, y + (gridSpacingY - 9) / 2, T.addSlotText);
    }

    /**
     * 在所有物品和叠加层之后绘制鼠标悬停在上方的物品的工具提示——
     * 确保始终显示在物品图标上方。
     */
    private void renderItemTooltips(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // Walks the visible cells with the same geometry as renderItems and shows at most one
        // tooltip, returning after the first cell under the cursor.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return;
        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;
        int totalItems = display.size();
        int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);
        for (int i = scrollOffset; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;
            // Same inclusive bounds as the hover highlight, so the cell chosen here is the first
            // one in index order whose box contains the cursor.
            if (mouseX < x || mouseX > x + gridSpacingX
                    || mouseY < y || mouseY > y + gridSpacingY) continue;

            // Mouse is over this cell — render tooltip
            if (i >= totalItems) {
                guiGraphics.renderTooltip(font, Component.literal("添加商品"), mouseX, mouseY);
                return;
            }
            ShopEntry entry = display.get(i);
            ItemStack stack = stackOf(entry);
            int qty = entry.quantity();
            String itemName = entry.getDisplayName().getString();
            String preview;
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                ItemStack offerStack = minecraft.level != null
                        ? entry.createBarterOfferStack(minecraft.level.registryAccess())
                        : entry.createBarterOfferStack();
                String offerName = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
                // Both counts are floored at 1 so a barter line never reads "x0".
                int offerQ = Math.max(1, entry.barterItemQty());
                int goodsQ = Math.max(1, entry.quantity());
                // e.g. "Emerald x3 → Bread x2" for a barter giving 2 bread for 3 emeralds.
                preview = offerName + " x" + offerQ + " → " + itemName + " x" + goodsQ;
            } else if (entry.tradeType() == ShopEntry.TradeType.BUY) {
                // Player buys from shop: shows "¥price → item"
                preview = "¥" + entry.price() + " → " + itemName + (qty > 1 ? " x" + qty : "");
            } else {
                // Player sells to shop: shows "item → ¥price"
                preview = itemName + " → ¥" + entry.price() + (qty > 1 ? " x" + qty : "");
            }
            List<Component> lines = new ArrayList<>(List.of(
                    entry.getDisplayName(),
                    Component.literal(preview).withStyle(ChatFormatting.GOLD)));
            // Show prerequisite quest if set (edit mode only)
            if (entry.hasPrerequisite() && ModPayloads.clientEditMode) {
                String qName = entry.requiredQuestName() != null
                        ? entry.requiredQuestName()
                        : String.valueOf(entry.requiredQuestId());
                lines.add(Component.literal("前置任务: " + qName).withStyle(ChatFormatting.AQUA));
            }
            // 交易限量提示
            if (entry.hasTradeLimit()) {
                // Shows the limit with either the remaining count or the sold-out text, colored
                // red when exhausted and green otherwise; the label text depends on whether the
                // limit is per player.
                boolean done = isLimitExhausted(entry);
                String limitLabel = entry.limitPerPlayer() ? "限量: " : "总限量: ";
                String limitText = limitLabel + entry.tradeLimit()
                        + (done ? "  已售罄" : "  剩 " + limitRemaining(entry));
                lines.add(Component.literal(limitText).withStyle(
                        done ? ChatFormatting.RED : ChatFormatting.GREEN));
            }
            guiGraphics.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
            return;
        }
    }

    private void renderBalance(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // Box sits 60 px above the panel bottom, the same line where the category list stops.
        int balX = left + 4;
        int balY = top + imageHeight - 60;
        int balW = leftPanelW - 8;
        int balH = 30;

        // （仅保留边框）
        int borderCol = 0x55FFD700;
        guiGraphics.fill(balX + 2, balY, balX + balW - 2, balY + 1, borderCol);
        guiGraphics.fill(balX + 2, balY + balH - 1, balX + balW - 2, balY + balH, borderCol);
        guiGraphics.fill(balX, balY + 2, balX + 1, balY + balH - 2, borderCol);
        guiGraphics.fill(balX + balW - 1, balY + 2, balX + balW, balY + balH - 2, borderCol);

        // "Balance" label 居中
        Component label = Component.translatable("gui.shop.balance");
        int labelW = font.width(label);
        guiGraphics.drawString(font, label,
                left + (leftPanelW - labelW) / 2, balY + 3, T.balanceText);

        // "¥ balance" on second line 居中
        Component amount = Component.literal("¥" + String.format("%,d", balance));
        FontUtil.drawAutoFitCentered(guiGraphics, font, amount.getString(),
                left + leftPanelW / 2, balY + 15, leftPanelW - 12, 0xFFFFFF);
    }

    // ===================== Input =====================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // ===== Context menu（上下文菜单） =====
        if (contextMenuOpen) {
            // An open context menu consumes every click: inside it runs an option, outside it just
            // closes, and the click never reaches the rest of the screen.
            handleContextMenuClick(mouseX, mouseY);
            return true;
        }

        // Remaining checks run in a fixed order and each returns on a hit: search box, category
        // scrollbar, category rows, add-category button, grid cells, item scrollbar, then the
        // default handler.
        int left = (this.width - imageWidth) / 2;
        int top = topOffset;

        // ===== Search box click =====
        int sx = left + leftPanelW + 10;
        int sy = top + 11;
        int sw = imageWidth - leftPanelW - 24;
        int sh = 20;
        // Same rectangle as renderSearchBorder; clicking anywhere else removes focus before the
        // other checks run.
        if (mouseX >= sx && mouseX <= sx + sw && mouseY >= sy && mouseY <= sy + sh) {
            searchFocused = true;
            return true;
        }
        searchFocused = false;

        // ===== 分类滚动条点击/拖拽 =====
        int catStartY = top + 40;
        int catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (categoryHeight + 4));
        int catSbX = left + leftPanelW - 2;
        // The category scrollbar is a 1 px column at the panel's right edge, using the same row
        // math as renderCategories.
        if (mouseX >= catSbX && mouseX < catSbX + 1
                && mouseY >= catStartY && mouseY < catStartY + available) {
            int catMaxScroll = Math.max(0, categories.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / categories.size());
                int oldThumbY = catStartY + (available - thumbH) * categoryScrollOffset / catMaxScroll;
                // Pressing the thumb starts a drag; clicking elsewhere on the track jumps there.
                if (mouseY >= oldThumbY && mouseY <= oldThumbY + thumbH) {
                    isDraggingCatScrollbar = true;
                    catDragStartMouseY = (int) mouseY;
                    catDragStartOffset = categoryScrollOffset;
                } else {
                    // The click's fraction of the track maps to an offset: 40 px down a 160 px
                    // track with 15 steps gives 0.25 × 15 = 3.
                    categoryScrollOffset = (int) ((mouseY - catStartY) / available * catMaxScroll);
                    categoryScrollOffset = Math.max(0, Math.min(categoryScrollOffset, catMaxScroll));
                }
            }
            return true;
        }

        // ===== 分类点击/右键上下文菜单 =====
        for (int i = categoryScrollOffset; i < categories.size() && i < categoryScrollOffset + maxVisible; i++) {
            // Hit test matches renderCategories row for row, so only visible categories are
            // clickable.
            int localIdx = i - categoryScrollOffset;
            int y = catStartY + localIdx * (categoryHeight + 4);
            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = leftPanelW - 10;
            int bgH = categoryHeight + 2;
            if (mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH) {
                String clicked = categories.get(i);
                if (button == 0) {
                    // 左键：切换分类
                    if (!clicked.equals(currentCategory) || !searchText.isEmpty()) {
                        currentCategory = clicked;
                        scrollOffset = 0;
                        searchText = "";
                        sendOpenRequest();
                    }
                } else if (button == 1 && ModPayloads.clientEditMode) {
                    // 右键：打开分类上下文菜单（仅编辑模式）
                    openCategoryContextMenu((int) mouseX, (int) mouseY, clicked);
                }
                return true;
            }
        }

        // ===== 添加分类按钮（固定在左面板底部，仅编辑模式）=====
        if (ModPayloads.clientEditMode) {
            int btnY = top + imageHeight - 28;
            int btnH = 18;
            if (mouseX >= left + 5 && mouseX <= left + leftPanelW - 5
                    && mouseY >= btnY && mouseY <= btnY + btnH) {
                // Opens the add-category screen with this screen passed in as its parent.
                Minecraft.getInstance().setScreen(new AddCategoryScreen(this));
                return true;
            }
        }

        // ===== 物品格点击/右键上下文菜单 =====
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        // Grid clicks are skipped entirely until some entry list exists, then fall through to the
        // scrollbar check.
        if (display != null) {
            int gridStartX = left + leftPanelW + 14;
            int gridStartY = top + 38;
            int totalItems = display.size();
            int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
            int totalSlots = totalItems + extraSlot;
            int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);
            for (int i = scrollOffset; i < endIndex; i++) {
                int col = (i - scrollOffset) % GRID_COLS;
                int row = (i - scrollOffset) / GRID_COLS;
                int x = gridStartX + col * gridSpacingX;
                int y = gridStartY + row * gridSpacingY;
                if (mouseX >= x && mouseX <= x + gridSpacingX && mouseY >= y && mouseY <= y + gridSpacingY) {
                    if (i >= totalItems) {
                        // "添加商品"虚拟格子
                        if (button == 0) {
                            // The add slot opens the add-item flow for currentCategory; right
                            // clicks on it do nothing.
                            Minecraft.getInstance().setScreen(new AddItemTypeScreen(this, currentCategory));
                        }
                    } else {
                        ShopEntry entry = display.get(i);
                        if (button == 0) {
                            // 左键：打开交易确认（限量耗尽则禁止）
                            if (!isLimitExhausted(entry)) {
                                openTradeConfirm(entry);
                            }
                        } else if (button == 1 && ModPayloads.clientEditMode) {
                            // 右键：编辑模式下打开该物品的上下文菜单
                            int realIndex = -1;
                            for (int k = 0; allEntries != null && k < allEntries.size(); k++)
                                if (allEntries.get(k) == entry) { realIndex = k; break; }
                            if (realIndex >= 0) {
                                openContextMenu((int) mouseX, (int) mouseY, entry, realIndex);
                            }
                        }
                    }
                    return true;
                }
            }
        }

        // ===== 物品格滚动条点击 =====
        int gridStartY = top + 38;
        // The item scrollbar is 3 px wide and starts 3 px right of the last column, as in
        // renderItemScrollbar.
        int itemSbX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 3;
        int itemTrackH = GRID_ROWS * gridSpacingY;
        List<ShopEntry> display2 = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems2 = display2 != null ? display2.size() : 0;
        int extraSlot2 = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots2 = totalItems2 + extraSlot2;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        // maxScroll is a whole number of rows
        int itemMaxRow = Math.max(0, (int) Math.ceil(totalSlots2 / (double) GRID_COLS) - GRID_ROWS);
        int itemMaxScroll = itemMaxRow * GRID_COLS;
        if (mouseX >= itemSbX && mouseX < itemSbX + 3
                && mouseY >= gridStartY && mouseY < gridStartY + itemTrackH
                && itemMaxScroll > 0) {
            // Maps the click to an offset then snaps it down to a row start: 60% of a track with
            // maxScroll 16 gives 9, which snaps to 8.
            scrollOffset = (int) ((mouseY - gridStartY) / itemTrackH * itemMaxScroll);
            scrollOffset = Math.max(0, Math.min(scrollOffset, itemMaxScroll));
            // Snap to row alignment
            scrollOffset = (scrollOffset / GRID_COLS) * GRID_COLS;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void openTradeConfirm(ShopEntry entry) {
        // The confirm screen receives this screen and the entry; the trade itself happens there.
        Minecraft.getInstance().setScreen(new TradeConfirmScreen(this, entry));
    }

    // ===================== Context Menu =====================

    private void openContextMenu(int mx, int my, ShopEntry entry, int index) {
        // Item menus clear the category field, so buildContextMenuOptions and
        // executeContextMenuAction treat this as an item menu.
        contextMenuEntry = entry;
        contextMenuIndex = index;
        contextMenuCategory = null;
        contextMenuX = mx;
        contextMenuY = my;
        contextMenuOpen = true;
    }

    /** 打开分类右键上下文菜单 */
    private void openCategoryContextMenu(int mx, int my, String category) {
        // Category menus clear the entry and index, so only category actions and category moves
        // are offered.
        contextMenuEntry = null;
        contextMenuIndex = -1;
        contextMenuCategory = category;
        contextMenuX = mx;
        contextMenuY = my;
        contextMenuOpen = true;
    }

    /**
     * Resetting all four fields keeps a stale entry or category from being used by the next menu.
     */
    private void closeContextMenu() {
        contextMenuOpen = false;
        contextMenuEntry = null;
        contextMenuIndex = -1;
        contextMenuCategory = null;
    }

    private List<String> buildContextMenuOptions() {
        // Edit, copy and delete are always offered; items also get trade limit and prerequisite
        // entries. Move options appear only where a neighbour exists, e.g. the first item gets no
        // move-forward and the last gets no move-back.
        List<String> options = new ArrayList<>();
        // Common options
        options.add("编辑");
        options.add("复制");
        options.add("删除");
        // Trade limit: item operations only
        if (contextMenuCategory == null && contextMenuEntry != null) {
            options.add("交易限量");
        }
        // Prerequisite: only for non-category items
        if (contextMenuEntry != null) {
            options.add("前置任务");
        }
        // Move options
        if (contextMenuCategory != null) {
            // Category moves use the position in the current category list; a category no longer
            // in the list gets no move options.
            int idx = categories.indexOf(contextMenuCategory);
            if (idx > 0) options.add("向前移动");
            if (idx >= 0 && idx < categories.size() - 1) options.add("向后移动");
        } else {
            if (contextMenuIndex > 0) options.add("向前移动");
            if (allEntries != null && contextMenuIndex >= 0 && contextMenuIndex < allEntries.size() - 1)
                options.add("向后移动");
        }
        return options;
    }

    private void handleContextMenuClick(double mouseX, double mouseY) {
        // Rebuilds the option list and menu geometry exactly as renderContextMenu does, so a click
        // maps to the option drawn under it.
        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) { closeContextMenu(); return; }
        int optH = 12;
        int maxW = 0;
        for (String opt : options) {
            int tw = font.width(opt);
            if (tw > maxW) maxW = tw;
        }
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;

        // Keeps the menu 2 px inside the screen: a 60 px menu opened at x = 470 on a 480 px screen
        // is shifted to x = 418.
        int menuX = Math.min(contextMenuX, this.width - menuW - 2);
        int menuY = Math.min(contextMenuY, this.height - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        // Check if click is inside the menu
        if (mouseX < menuX || mouseX > menuX + menuW || mouseY < menuY || mouseY > menuY + menuH) {
            // Any click outside the menu only closes it; the click is not passed on.
            closeContextMenu();
            return; // Click outside closes menu
        }

        // Options are 12 px tall starting 2 px below the top; with inclusive bounds a click on a
        // shared boundary picks the upper option, and a click in the top margin matches none and
        // leaves the menu open.
        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            if (mouseY >= optY && mouseY <= optY + optH) {
                executeContextMenuAction(options.get(i));
                closeContextMenu();
                return;
            }
        }
    }

    private void executeContextMenuAction(String action) {
        // Actions are matched by the same label text that buildContextMenuOptions produced, so the
        // two lists of strings must stay identical.
        if (contextMenuCategory != null) {
            // ===== 分类操作 =====
            switch (action) {
                // Editing a category opens a separate screen that receives this screen and the
                // category name.
                case "编辑" -> Minecraft.getInstance().setScreen(new EditCategoryScreen(this, contextMenuCategory));
                case "复制" -> {
                    PacketDistributor.sendToServer(new ShopEditPayload(
                            "copy_category", contextMenuCategory, "", "", 0, -1, false, "", 1, ""));
                    // Each category action sends its edit payload with index -1 and then calls
                    // refreshFromConfig to re-request the current category.
                    refreshFromConfig();
                }
                case "删除" -> {
                    PacketDistributor.sendToServer(new ShopEditPayload(
                            "remove_category", contextMenuCategory, "", "", 0, -1, false, "", 1, ""));
                    refreshFromConfig();
                }
                case "向前移动" -> {
                    PacketDistributor.sendToServer(new ShopEditPayload(
                            "move_category_up", contextMenuCategory, "", "", 0, -1, false, "", 1, ""));
                    refreshFromConfig();
                }
                case "向后移动" -> {
                    PacketDistributor.sendToServer(new ShopEditPayload(
                            "move_category_down", contextMenuCategory, "", "", 0, -1, false, "", 1, ""));
                    refreshFromConfig();
                }
            }
        } else if (contextMenuEntry != null && contextMenuIndex >= 0) {
            // ===== 物品操作 =====
            switch (action) {
                case "编辑" -> {
                    // The edit screen is chosen by entry type: xp and command entries have their
                    // own editors, every other type uses the item picker.
                    if ("xp".equals(contextMenuEntry.entryType())) {
                        Minecraft.getInstance().setScreen(new AddXpScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                    } else if ("command".equals(contextMenuEntry.entryType())) {
                        Minecraft.getInstance().setScreen(new AddCommandScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                    } else {
                        Minecraft.getInstance().setScreen(new ShopItemPickerScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                    }
                }
                case "前置任务" -> {
                    Minecraft.getInstance().setScreen(new QuestPickerScreen(this, currentCategory, contextMenuIndex,
                            contextMenuEntry.requiredQuestId(), contextMenuEntry.requiredQuestName()));
                }
                case "交易限量" -> {
                    Minecraft.getInstance().setScreen(new SetItemLimitScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                }
                case "复制" -> {
                    // Item edits address the entry by its position in currentCategory; unlike the
                    // category actions these send the payload without calling refreshFromConfig.
                    PacketDistributor.sendToServer(new ShopEditPayload(
                            "copy_item", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""));
                }
                case "删除" -> {
                    PacketDistributor.sendToServer(new ShopEditPayload(
                            "remove_item", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""));
                }
                case "向前移动" -> {
                    PacketDistributor.sendToServer(new ShopEditPayload(
                            "move_item_up", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""));
                }
                case "向后移动" -> {
                    PacketDistributor.sendToServer(new ShopEditPayload(
                            "move_item_down", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""));
                }
            }
        }
    }

    private void renderContextMenu(GuiGraphics gui, int mouseX, int mouseY) {
        // Draws nothing unless a menu is open for an entry or a category.
        if (!contextMenuOpen) return;
        if (contextMenuCategory == null && contextMenuEntry == null) return;

        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) return;

        int optH = 12;
        int maxW = 0;
        for (String opt : options) {
            int tw = font.width(opt);
            if (tw > maxW) maxW = tw;
        }
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;

        // Position menu so it doesn't go off screen
        int menuX = Math.min(contextMenuX, this.width - menuW - 2);
        int menuY = Math.min(contextMenuY, this.height - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        // Menu background — solid panel
        gui.fill(menuX, menuY, menuX + menuW, menuY + menuH, T.ctxMenuBg);

        // Menu border — 平面边框
        gui.fill(menuX, menuY, menuX + menuW, menuY + 1, T.ctxMenuBorder);
        gui.fill(menuX, menuY + menuH - 1, menuX + menuW, menuY + menuH, T.ctxMenuBorder);
        gui.fill(menuX, menuY, menuX + 1, menuY + menuH, T.ctxMenuBorder);
        gui.fill(menuX + menuW - 1, menuY, menuX + menuW, menuY + menuH, T.ctxMenuBorder);

        // Options
        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            boolean hovered = mouseX >= menuX && mouseX <= menuX + menuW
                    && mouseY >= optY && mouseY <= optY + optH;
            if (hovered) {
                gui.fill(menuX + 1, optY, menuX + menuW - 1, optY + optH, T.ctxMenuItemHover);
            }
            FontUtil.drawAutoFitText(gui, font, options.get(i),
                    menuX + 6, optY + 2, menuW - 12, 0xFFFFFF);
        }
    }

    /** 圆角矩形填充（角落用像素近似） */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // 中心区域
        g.fill(x + 2, y,     x + w - 2, y + h,         color);
        // Two overlapping rectangles, one inset horizontally and one vertically, leave each 2×2
        // corner unfilled to suggest rounded corners.
        g.fill(x,     y + 2, x + w,     y + h - 2,     color);
    }

    // ===================== Keyboard =====================

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Toggle-close with inventory/shop key
        Minecraft mc = Minecraft.getInstance();
        // The toggle key is checked against both the inventory key and the shop key, but is acted
        // on only after the search and context-menu checks below.
        KeyMapping inventoryKey = mc.options.keyInventory;
        KeyMapping shopKey = ShopKeyHandler.getShopKey();
        boolean isToggleKey = (inventoryKey != null && inventoryKey.matches(keyCode, scanCode))
                || (shopKey != null && shopKey.matches(keyCode, scanCode));

        // While searching, every key is consumed so letters that are also bindings go into the
        // text; only backspace and escape act here, and typed characters arrive through charTyped.
        if (searchFocused) {
            if (keyCode == 259) { // GLFW_KEY_BACKSPACE
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    filterEntries();
                    scrollOffset = 0;
                }
                return true;
            }
            // Escape while searching only drops focus; a second press closes the screen.
            if (keyCode == 256) { // GLFW_KEY_ESCAPE
                searchFocused = false;
                return true;
            }
            // Ignore other shortcut keys while search is focused
            return true;
        }

        // Close context menu on any key press
        if (contextMenuOpen) {
            // Any key closes an open menu and is consumed, even the toggle key or escape.
            closeContextMenu();
            return true;
        }

        // Toggle close with inventory key
        if (isToggleKey) {
            // The inventory or shop key closes the screen when search is not focused.
            minecraft.setScreen(null);
            return true;
        }

        // ESC closes the shop
        if (keyCode == 256) { // GLFW_KEY_ESCAPE
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Each typed character is appended, the filter is rerun across categories and the grid
        // goes back to its first row.
        if (searchFocused) {
            searchText += codePoint;
            filterEntries();
            scrollOffset = 0;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The shop stays open without pausing the game.
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // 分类滚动条拖拽
        if (isDraggingCatScrollbar) {
            // Uses the same track and thumb math as mouseClicked, with topOffset in place of the
            // local top.
            int catStartY = topOffset + 40;
            int catEndY = topOffset + imageHeight - 60;
            int available = catEndY - catStartY;
            int maxVisible = Math.max(1, available / (categoryHeight + 4));
            int catMaxScroll = Math.max(0, categories.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / categories.size());
                int trackH = available - thumbH;
                double delta = mouseY - catDragStartMouseY;
                // Moves proportionally to the track length left after the thumb: a 160 px track
                // with a 64 px thumb leaves 96 px for 15 steps, so dragging 32 px adds 5.
                int newOffset = catDragStartOffset + (int)(delta / trackH * catMaxScroll);
                categoryScrollOffset = Math.max(0, Math.min(newOffset, catMaxScroll));
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends a category drag, whichever button was pressed.
        isDraggingCatScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input over the left panel scrolls categories by one, anywhere in the panel's
        // width; over the grid it scrolls by one full row.
        int left = (this.width - imageWidth) / 2;
        int top = topOffset;

        // 分类面板滚动
        if (mouseX >= left && mouseX <= left + leftPanelW) {
            // This visible count is computed from imageHeight with its own formula rather than the
            // rendering one.
            int catVisible = Math.max(1, (imageHeight - 60 - 55) / (categoryHeight + 4));
            int maxCatScroll = Math.max(0, categories.size() - catVisible);
            if (scrollY < 0) categoryScrollOffset = Math.min(categoryScrollOffset + 1, maxCatScroll);
            else if (scrollY > 0) categoryScrollOffset = Math.max(0, categoryScrollOffset - 1);
            return true;
        }

        // Item grid area, including the scrollbar on its right
        int itemAreaStartX = left + leftPanelW + 14;
        // Extends 6 px past the last column so wheel input over the scrollbar also scrolls the
        // grid.
        int itemAreaEndX = itemAreaStartX + GRID_COLS * gridSpacingX + 6;
        int itemAreaStartY = top + 38;
        int itemAreaEndY = itemAreaStartY + GRID_ROWS * gridSpacingY;
        if (mouseX >= itemAreaStartX && mouseX <= itemAreaEndX
                && mouseY >= itemAreaStartY && mouseY <= itemAreaEndY) {
            List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
            int total = display != null ? display.size() : 0;
            int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
            int totalSlots = total + extraSlot;
            // scrollOffset is a slot index that moves one row at a time
            int maxRow = Math.max(0, (int) Math.ceil(totalSlots / (double) GRID_COLS) - GRID_ROWS);
            int maxScroll = maxRow * GRID_COLS;
            // One notch moves exactly GRID_COLS slots, keeping scrollOffset on a row start, and
            // clamps to the last full page.
            if (scrollY < 0) scrollOffset = Math.min(scrollOffset + GRID_COLS, maxScroll);
            else if (scrollY > 0) scrollOffset = Math.max(0, scrollOffset - GRID_COLS);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ===================== Data Update =====================

    public void updateData(String category, List<ShopEntry> entries, int balance, List<String> newCategories) {
        // Convenience form with no used trade counts; counts for this category are then cleared
        // during the merge.
        updateData(category, entries, balance, newCategories, Map.of());
    }

    public void updateData(String category, List<ShopEntry> entries, int balance,
                           List<String> newCategories, java.util.Map<String, Integer> usedCounts) {
        // 数据更新时关闭上下文菜单，避免菜单浮在已刷新的格子上
        closeContextMenu();
        // The category list is always replaced by the received list, even when the entries belong
        // to another category.
        this.categories = newCategories;
        // 只在"分类确实是当前分类"（或尚未选择分类）时覆盖当前显示
        if (currentCategory == null || category.equals(currentCategory)) {
            // Only data for the displayed category, or the first data before any category is set,
            // replaces the grid and resets scrolling; other categories' replies just fill the
            // cache.
            this.currentCategory = category;
            this.allEntries = entries;
            this.scrollOffset = 0;
        }
        this.balance = balance;
        // 合并已用数量：保留其它分类的条目，只用本次 usedCounts 替换该分类的 key
        Map<String, Integer> merged = new HashMap<>(limitUsed);
        // Drops the old counts for this category by key prefix and adds the new ones, so counts of
        // other categories survive. With a null usedCounts the category's old counts are removed
        // and none added.
        String prefix = TradeLimitTracker.keyPrefix(category);
        merged.keySet().removeIf(k -> k.startsWith(prefix));
        if (usedCounts != null) {
            merged.putAll(usedCounts);
        }
        // After the counts, the entries are cached for search, the current view is refiltered and
        // the recipe view integration is updated with this category.
        limitUsed = merged;
        // Cache per-category for "全部" mode
        categoryCache.put(category, entries);
        // Re-filter current view (covers both "全部" and normal category)
        filterEntries();
        // Sync JEI recipe cards with current shop data
        JeiBridge.updateShopRecipes(category, entries);
    }

    /**
     * 判断该条目本地是否已达交易限量。
     */
    public boolean isLimitExhausted(ShopEntry entry) {
        // Untracked entries or entries without a limit are never exhausted. A used count missing
        // from the map counts as 0, so limit 5 with 5 used is exhausted and with 4 used is not.
        if (entry == null || !entry.hasTradeLimit()) return false;
        String cat = categoryOf(entry);
        if (cat == null) return false;
        String key = TradeLimitTracker.keyOf(cat, entry);
        return limitUsed.getOrDefault(key, 0) >= entry.tradeLimit();
    }

    /** 该条目可交易的剩余次数（用于悬停提示；不设限返回 -1） */
    public int limitRemaining(ShopEntry entry) {
        // Returns -1 when no limit applies and the full limit when no category is known; otherwise
        // limit 5 with 2 used gives 3, never below 0.
        if (entry == null || !entry.hasTradeLimit()) return -1;
        String cat = categoryOf(entry);
        if (cat == null) return entry.tradeLimit();
        String key = TradeLimitTracker.keyOf(cat, entry);
        return Math.max(0, entry.tradeLimit() - limitUsed.getOrDefault(key, 0));
    }

    @Nullable
    public ItemStack getItemAt(int screenX, int screenY) {
        // Finds the entry under a screen point with the grid's hit math; the add slot and command
        // or xp entries return null because they have no item to show.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return null;
        int left = (this.width - imageWidth) / 2;
        int top = topOffset;
        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;
        int totalItems = display.size();
        int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

        for (int i = scrollOffset; i < endIndex; i++) {
            if (i >= totalItems) continue;
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;
            if (screenX >= x && screenX <= x + gridSpacingX && screenY >= y && screenY <= y + gridSpacingY) {
                ShopEntry entry = display.get(i);
                String et = entry.entryType();
                if ("command".equals(et) || "xp".equals(et)) return null;
                return stackOf(entry);
            }
        }
        return null;
    }

    /** Helper: create stack with registryAccess when level is available */
    private static ItemStack stackOf(ShopEntry entry) {
        // Builds the display stack with registry access when a level is loaded and without it
        // otherwise.
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null ? entry.createStack(mc.level.registryAccess()) : entry.createStack();
    }

    public void refreshFromConfig() {
        // 操作前关闭上下文菜单，避免刷新后的网格上还浮着旧菜单
        closeContextMenu();
        // Repairs a selection that vanished from the category list before requesting data; with no
        // categories left nothing is requested and the grid keeps its old contents.
        if (currentCategory == null || !categories.contains(currentCategory)) {
            currentCategory = categories.isEmpty() ? null : categories.get(0);
        }
        if (currentCategory != null) {
            sendOpenRequest();
        }
    }


}
