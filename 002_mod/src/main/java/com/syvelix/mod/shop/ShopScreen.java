/*
 * Client-side shop window that draws a category list, a search box, a paged 6×4 item grid, the
 * player's balance and, in edit mode, add and edit controls, all sized from the scaled values
 * computed in init. Data arrives through updateData, which sets allEntries for the current
 * category, caches every category's entries in categoryCache and rebuilds filteredEntries.
 * Renderers and click handlers read filteredEntries when set and fall back to allEntries. Requests
 * go out as ShopOpenPayload for a category's contents and ShopEditPayload for edit actions. Grid
 * geometry is recomputed separately in rendering, tooltips, clicks and scrolling, so those copies
 * must change together.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.shop.network.ShopOpenPayload;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * 商店主界面 — 响应式缩放，悬停色变，余额金色，搜索有边框。
 */
public class ShopScreen extends Screen {

    /**
     * Defaults only; init replaces both with values scaled to the window height, never below 200
     * by 160.
     */
    private int imageWidth = 420;
    private int imageHeight = 260;

    /** 左侧分类面板宽度（随 GUI 缩放自适应） */
    private int leftPanelW = 100;
    /** 分类按钮高度（随 GUI 缩放自适应） */
    private int categoryHeight = 14;

    ShopMenu menu;
    Inventory playerInventory;

    /**
     * Category names in display order; replaced by updateData and empty until the first update, so
     * init sends no requests before then.
     */
    List<String> categories;
    /**
     * Selected category; null until the first update or when no categories exist, and ignored for
     * highlighting while a search is active.
     */
    String currentCategory;
    private List<ShopEntry> allEntries;    // 当前分类的原始列表（始终保持）
    private List<ShopEntry> filteredEntries; // 搜索过滤后的显示列表
    /**
     * Per-category entry lists, filled one category per updateData call and scanned in full by
     * filterEntries; init clears it before re-requesting every category.
     */
    private java.util.Map<String, java.util.List<ShopEntry>> categoryCache = new java.util.HashMap<>();
    private int balance;
    private String searchText = "";
    private boolean searchFocused = false;
    /**
     * Index of the first displayed grid slot; changed by the mouse wheel and scrollbar clicks and
     * reset to 0 whenever the displayed list changes.
     */
    private int scrollOffset = 0;

    /** 分类滚动偏移 */
    private int categoryScrollOffset = 0;
    /** 分类滚动条拖拽 */
    private boolean isDraggingCatScrollbar = false;
    /**
     * Mouse Y and categoryScrollOffset captured when a press lands on the category scrollbar
     * thumb; mouseDragged measures movement from these.
     */
    private int catDragStartMouseY;
    private int catDragStartOffset;

    /**
     * Together these give 24 visible slots; scroll steps and maximum offsets are all derived from
     * that product.
     */
    private static final int GRID_COLS = 6;
    private static final int GRID_ROWS = 4;

    /** 自适应格子尺寸（随 GUI 缩放调整） */
    private int gridSpacingX = 44;
    private int gridSpacingY = 48;
    /** 动态顶部偏移（背景上移时内容同步上移） */
    private int topOffset = 0;

    // 右键上下文菜单
    private boolean contextMenuOpen = false;
    private ShopEntry contextMenuEntry = null;
    /**
     * Position of contextMenuEntry inside allEntries, not inside the filtered list, and sent to
     * the server as the item index; -1 when the menu targets a category or is closed.
     */
    private int contextMenuIndex = -1;
    private String contextMenuCategory = null; // 非null表示右键分类
    /**
     * Point where the menu was requested; rendering and click handling both clamp it on screen the
     * same way.
     */
    private int contextMenuX, contextMenuY;

    /**
     * Starts with an empty category list; contents arrive later through updateData.
     */
    public ShopScreen(ShopMenu menu, Inventory playerInv, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInv;
        this.categories = new java.util.ArrayList<>();
    }

    @Override
    protected void init() {
        super.init();
        double scale = ShopUI.getScale(this.height);
        // 响应式面板尺寸：随 GUI 缩放同比缩小（父类 Screen.init() 已初始化 width/height）
        this.imageWidth = Math.max(200, (int) Math.round(420 * scale));
        this.imageHeight = Math.max(160, (int) Math.round(260 * scale));
        this.leftPanelW = Math.max(60, (int) Math.round(100 * scale));
        this.categoryHeight = Math.max(8, (int) Math.round(14 * scale));
        this.gridSpacingX = Math.max(20, (int) Math.round(44 * scale)) + 2;
        this.gridSpacingY = Math.max(24, (int) Math.round(48 * scale)) + 11;
        // 背景电脑上移，内容不消失
        int centeredTop = (this.height - imageHeight) / 2;
        // Takes the smaller of the centred top and the top that leaves 48 px free below, but not
        // less than 5 unless the centred top is itself below 5. Example: height 240 and
        // imageHeight 160 give centred 40 and 240 − 160 − 48 = 32, so top is 32.
        this.topOffset = Math.min(centeredTop, Math.max(5, this.height - imageHeight - 48));

        if (!categories.isEmpty()) {
            // Keeps the selection valid after the category list changed, falling back to the first
            // category.
            if (currentCategory == null || !categories.contains(currentCategory)) {
                currentCategory = categories.get(0);
            }
            // 预请求所有分类数据到客户端缓存（跨分类搜索用）
            categoryCache.clear();
            for (String cat : categories) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new ShopOpenPayload(cat));
            }
        }
    }

    // ==================== 搜索过滤 ====================

    private void filterEntries() {
        // Lower-cased with the root locale so matching doesn't depend on the user's locale rules;
        // the same lower-cased query is also used for the item ID substring test.
        String lower = searchText.toLowerCase(java.util.Locale.ROOT);
        // 搜索：匹配显示名称（含拼音）和物品ID
        if (searchText.isEmpty()) {
            // An empty query shows a copy of the current category only, so changes to this list
            // never touch allEntries.
            filteredEntries = allEntries != null
                    ? new java.util.ArrayList<>(allEntries)
                    : new java.util.ArrayList<>();
        } else {
            // 跨分类搜索：从缓存中搜索所有分类的物品
            filteredEntries = new java.util.ArrayList<>();
            // A non-empty query ignores currentCategory and scans every cached category, so
            // results can include entries from other categories, in HashMap iteration order, which
            // is not defined.
            for (var catEntry : categoryCache.values()) {
                if (catEntry == null) continue;
                for (ShopEntry entry : catEntry) {
                    String name = entry.getDisplayName().getString();
                    if (PinyinUtil.matches(name, lower) || entry.itemId().toString().contains(lower)) {
                        filteredEntries.add(entry);
                    }
                }
            }
        }
    }

    // ==================== 渲染 ====================

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super.render runs first, so whatever it draws ends up under the panels drawn after it.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Horizontally centred, with the vertical position from topOffset; every input handler
        // recomputes left and top the same way.
        int left = (this.width - imageWidth) / 2;
        int top = topOffset;
        // 渲染顺序：搜索框边框 → 分类 → 物品网格 → 余额 → 编辑指示器 → tooltip → 右键菜单
        renderSearchBorder(guiGraphics, left, top);
        renderCategories(guiGraphics, left, top, mouseX, mouseY);
        renderItems(guiGraphics, left, top, mouseX, mouseY);
        renderBalance(guiGraphics, left, top, mouseX, mouseY);
        if (ModPayloads.clientEditMode) {
            renderEditModeIndicator(guiGraphics, left, top);
        }
        // 先渲染物品 tooltip
        renderItemTooltips(guiGraphics, left, top, mouseX, mouseY);
        // 最后渲染右键菜单（最上层）
        if (contextMenuOpen) {
            // Lifting the menu in z keeps it drawn over the item icons rendered earlier; popping
            // restores the matrix afterwards.
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0, 0, 300);
            renderContextMenu(guiGraphics, mouseX, mouseY);
            guiGraphics.pose().popPose();
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Routes the framework's background call to the panel drawing below instead of the default
        // background.
        renderBackground(guiGraphics);
    }

    public void renderBackground(GuiGraphics guiGraphics) {
        int left = (this.width - imageWidth) / 2;
        int top = topOffset;

        // 全屏透明填充
        guiGraphics.fill(0, 0, this.width, this.height, 0);

        // 电脑外框
        fillRoundedRect(guiGraphics, left, top, imageWidth, imageHeight, 0xFF222222);

        // 左侧分类面板
        fillRoundedRect(guiGraphics, left, top, leftPanelW, imageHeight, 0xFF2A2A2A);
        // One-pixel divider between the category panel and the item area, inset 2 px top and
        // bottom to match the notched corners.
        guiGraphics.fill(left + leftPanelW, top + 2, left + leftPanelW + 1, top + imageHeight - 2, 0xFF444444);
    }

    /** 搜索框边框 */
    private void renderSearchBorder(GuiGraphics guiGraphics, int left, int top) {
        // The same rectangle is hit-tested in mouseClicked to focus the box, so the two must stay
        // in sync.
        int sx = left + leftPanelW + 10;
        int sy = top + 11;
        int sw = imageWidth - leftPanelW - 24;
        // Height is fixed at 20 at every scale; each edge below stops 2 px short of the corners,
        // leaving them notched.
        int sh = 20;

        // 边框颜色：聚焦时半透明白色，未聚焦时半透明灰色
        int borderColor = searchFocused ? 0x55FFFFFF : 0x55AAAAAA;

        // 四边框
        guiGraphics.fill(sx + 2, sy, sx + sw - 2, sy + 1, borderColor);           // 上
        guiGraphics.fill(sx + 2, sy + sh - 1, sx + sw - 2, sy + sh, borderColor);  // 下
        guiGraphics.fill(sx, sy + 2, sx + 1, sy + sh - 2, borderColor);            // 左
        guiGraphics.fill(sx + sw - 1, sy + 2, sx + sw, sy + sh - 2, borderColor);  // 右

        // 搜索文本
        if (searchText.isEmpty() && !searchFocused) {
            // The placeholder shows only when the box is empty and unfocused; a focused empty box
            // shows just the cursor.
            FontUtil.drawAutoFitText(guiGraphics, this.font,
                    "没有钱？将有价格的物品放入出货箱以赚取货币~", sx + 4, sy + 4, sw - 8, 0x777777);
        } else if (!searchText.isEmpty()) {
            FontUtil.drawAutoFitText(guiGraphics, this.font, searchText, sx + 4, sy + 4, sw - 8, 0xFFFFFF);
        }

        // 光标
        if (searchFocused) {
            // The cursor sits after the full unscaled text width from font.width, while the text
            // itself is drawn by the auto-fit helper within sw − 8.
            int cursorX = sx + 4 + (searchText.isEmpty() ? 0 : this.font.width(searchText));
            guiGraphics.fill(cursorX, sy + 3, cursorX + 1, sy + sh - 3, 0xFFFFFFFF);
        }
    }

    /** 编辑模式指示器 */
    private void renderEditModeIndicator(GuiGraphics guiGraphics, int left, int top) {
        Component editLabel = Component.literal("[编辑模式]");
        // Right-aligned 6 px from the panel edge, 14 px above the bottom.
        int labW = this.font.width(editLabel);
        guiGraphics.drawString(this.font, editLabel,
                left + imageWidth - labW - 6, top + imageHeight - 14, 0xFFFF4444);
    }

    /** 分类面板（放大标题 + 分类按钮 + 添加分类按钮） */
    private void renderCategories(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        Component title = Component.translatable("gui.shop.categories");
        int titleW = this.font.width(title);
        float titleScale = 1.3f;
        guiGraphics.pose().pushPose();
        // Centres the title by its scaled width: titleW 40 at 1.3× is 52 px, so in a 100 px panel
        // it starts 24 px in.
        guiGraphics.pose().translate(left + (leftPanelW - titleW * titleScale) / 2f, top + 13, 0);
        guiGraphics.pose().scale(titleScale, titleScale, 1f);
        guiGraphics.drawString(this.font, title, 0, 0, 0xFFAA00);
        guiGraphics.pose().popPose();

        // The list runs from 40 px below the top to 60 px above the bottom, where the balance box
        // begins; rows are categoryHeight + 4 apart, so imageHeight 260 and categoryHeight 14 give
        // 160 / 18 = 8 visible rows.
        int catStartY = top + 40;
        int catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        // The row count never drops below 1, even when the panel is too short.
        int maxVisible = Math.max(1, available / (categoryHeight + 4));

        // Only the window starting at categoryScrollOffset is drawn; mouseClicked walks the same
        // window for hit-testing.
        for (int i = categoryScrollOffset; i < categories.size() && i < categoryScrollOffset + maxVisible; i++) {
            int localIdx = i - categoryScrollOffset;
            int y = catStartY + (localIdx) * (categoryHeight + 4);
            String cat = categories.get(i);
            // 外边线边框
            String catStr = cat;
            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = leftPanelW - 10;
            int bgH = categoryHeight + 2;
            // 搜索时所有分类视为未选中（高亮关闭）
            boolean isSearching = !searchText.isEmpty();
            // Row backgrounds leave a 2 px gap between neighbours, so these inclusive bounds never
            // match two rows at once.
            boolean hovered = mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH;
            boolean selected = cat.equals(currentCategory) && !isSearching;
            int borderColor = 0xFF4488FF;
            guiGraphics.fill(bgX + 2, bgY, bgX + bgW - 2, bgY + 1, borderColor);
            guiGraphics.fill(bgX + 2, bgY + bgH - 1, bgX + bgW - 2, bgY + bgH, borderColor);
            guiGraphics.fill(bgX, bgY + 2, bgX + 1, bgY + bgH - 2, borderColor);
            guiGraphics.fill(bgX + bgW - 1, bgY + 2, bgX + bgW, bgY + bgH - 2, borderColor);
            // The selection tint takes priority over the hover tint.
            if (selected) {
                guiGraphics.fill(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, 0x444488FF);
            } else if (hovered) {
                guiGraphics.fill(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, 0x22FFFFFF);
            }
            // 分类名称垂直居中
            int catTextW = this.font.width(catStr);
            // Vertically centres a 9 px line: with bgH 16 the text sits (16 − 9) / 2 = 3 px below
            // the row top.
            int textY = bgY + (bgH - 9) / 2; // 9=字体高度
            FontUtil.drawAutoFitCentered(guiGraphics, this.font, catStr, bgX + bgW / 2, textY, bgW - 4, 0x88CCFF);
        }

        // 分类滚动条
        renderCategoryScrollbar(guiGraphics, left, catStartY, available, maxVisible);

        // 编辑模式下渲染添加分类按钮
        if (ModPayloads.clientEditMode) {
            // The add-category button is 18 px tall and 28 px above the panel bottom; mouseClicked
            // tests the same rectangle to open AddCategoryScreen.
            int btnY = top + imageHeight - 28;
            int btnH = 18;
            // 半透明背景
            boolean hovered = mouseX >= left + 5 && mouseX <= left + leftPanelW - 5
                    && mouseY >= btnY && mouseY <= btnY + btnH;
            int btnColor = hovered ? 0xAA44AA44 : 0x88333333;
            guiGraphics.fill(left + 5, btnY, left + 5 + leftPanelW - 10, btnY + btnH, btnColor);
            Component addCat = Component.literal("+ 添加分类");
            int catW = this.font.width(addCat);
            FontUtil.drawAutoFitCentered(guiGraphics, this.font,
                    addCat.getString(), left + leftPanelW / 2, btnY + 5, leftPanelW - 14, 0x88FF88);
        }
    }

    /** 分类滚动条 */
    private void renderCategoryScrollbar(GuiGraphics gui, int left, int trackTop, int trackH, int visibleCount) {
        // Nothing is drawn when every category fits.
        int maxScroll = Math.max(0, categories.size() - visibleCount);
        if (maxScroll <= 0) return;
        int sbX = left + leftPanelW - 2;
        gui.fill(sbX, trackTop, sbX + 1, trackTop + trackH, 0x80333333);
        // Thumb length is the visible fraction of the track, at least 6 px, and its position is
        // proportional to the offset. Example: 20 categories, 8 visible and a 160 px track give
        // maxScroll 12 and a 64 px thumb; at offset 6 it sits (160 − 64) × 6 / 12 = 48 px down.
        int thumbH = Math.max(6, trackH * visibleCount / categories.size());
        int thumbY = trackTop + (trackH - thumbH) * categoryScrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + 1, thumbY + thumbH, 0xCCAAAAAA);
    }

    /** 商品网格 — 交易类型、数量角标与底部价格标签 */
    private void renderItems(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // filteredEntries is null only before the first filterEntries call; after that it is
        // always the list shown.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return;

        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;

        int totalItems = display.size();
        // Edit mode appends one extra slot after the entries for the add button.
        int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int startIndex = scrollOffset;
        // Example: scrollOffset 6 with 20 entries in edit mode gives 21 slots, so slots 6 to 20
        // are drawn, the last being the add slot.
        int endIndex = Math.min(startIndex + visibleSlots, totalSlots);

        // The empty-list message appears only outside edit mode; in edit mode the add slot alone
        // is shown.
        if (!ModPayloads.clientEditMode && totalSlots == 0) {
            FontUtil.drawAutoFitText(guiGraphics, this.font,
                    Component.translatable("gui.shop.no_items"),
                    left + leftPanelW + 20, top + 50, imageWidth - leftPanelW - 40, 0x888888);
            return;
        }

        for (int i = startIndex; i < endIndex; i++) {
            // Slots are placed relative to the scroll position: with scrollOffset 6, slot 13 lands
            // at column 1, row 1.
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;

            if (i >= totalItems) {
                // "+" 添加格子
                renderAddSlot(guiGraphics, x, y, mouseX, mouseY);
            } else {
                // 正常物品格
                ShopEntry entry = display.get(i);

                // 卡片贴近格子，缩小到格子内4px内边
                int gap = 2;
                // The card is inset 2 px on each side of its cell.
                int bx = x + gap, by = y + gap, bw = gridSpacingX - gap * 2, bh = gridSpacingY - gap * 2;

                // 边框（灰色，厚1像素）
                guiGraphics.fill(bx, by, bx + bw, by + 1, 0xFF444444);
                guiGraphics.fill(bx, by + bh - 1, bx + bw, by + bh, 0xFF444444);
                guiGraphics.fill(bx, by, bx + 1, by + bh, 0xFF444444);
                guiGraphics.fill(bx + bw - 1, by, bx + bw, by + bh, 0xFF444444);

                // 悬停高亮
                boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX
                        && mouseY >= y && mouseY <= y + gridSpacingY;
                // Hover uses the whole cell including the gap, with inclusive edges, so a pointer
                // exactly on a shared edge highlights two cells.
                if (hovered) {
                    guiGraphics.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, 0x44AAFF88);
                }

                // 物品图标
                ItemStack stack = entry.createStack();
                // Centres the 16 px icon in the cell.
                guiGraphics.renderFakeItem(stack, x + (gridSpacingX - 16) / 2, y + (gridSpacingY - 16) / 2);

                // 右下角标注数量（仅 quantity>1），使用 font 缩小渲染
                int qty = entry.quantity();
                if (qty > 1) {
                    String qtyStr = String.valueOf(qty);
                    // x = 格子右边缘 - 文字宽度
                    int qtyX = x + (gridSpacingX + 16) / 2 - this.font.width(qtyStr) + 7;
                    // y = 格子下边缘 - 偏移
                    int qtyY = y + (gridSpacingY + 16) / 2 - 4;
                    guiGraphics.pose().pushPose();
                    // The z lift keeps the count drawn over the item icon.
                    guiGraphics.pose().translate(0, 0, 200);
                    guiGraphics.pose().translate(qtyX, qtyY, 0);
                    guiGraphics.pose().scale(0.6f, 0.6f, 1.0f);
                    guiGraphics.drawString(this.font, qtyStr, 0, 0, 0xFFFFFF);
                    guiGraphics.pose().popPose();
                }

                // 交易类型 — 居中，字体缩小15%
                String tradeStr;
                // An entry counts as barter only when its type is "barter" and it names a barter
                // item; otherwise the label follows tradeType.
                if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                    tradeStr = "以物易物";
                } else {
                    tradeStr = entry.tradeType() == ShopEntry.TradeType.BUY ? "购买" : "出售";
                }
                guiGraphics.pose().pushPose();
                float tradeScale = 0.85f;
                // Centres on the scaled width: a 20 px label at 0.85 is 17 px wide, so it starts
                // (gridSpacingX − 17) / 2 into the cell.
                int tradeX = x + (gridSpacingX - (int) (font.width(tradeStr) * tradeScale)) / 2;
                int tradeY = y + 2;
                guiGraphics.pose().translate(tradeX, tradeY, 0);
                guiGraphics.pose().scale(tradeScale, tradeScale, 1.0f);
                guiGraphics.drawString(this.font, tradeStr, 0, 0, 0xFFFFAA);
                guiGraphics.pose().popPose();

                // 底部标签（居中横向，自适应宽度）
                String bottomStr;
                if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                    ItemStack offerStack = entry.createBarterOfferStack();
                    // Barter cells show the offered item's name instead of a price, or ? when that
                    // stack is empty.
                    bottomStr = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
                } else {
                    // Other entries show the price after the yen sign.
                    bottomStr = "\u00A5" + entry.price();
                }
                FontUtil.drawAutoFitCentered(guiGraphics, this.font, bottomStr,
                        x + gridSpacingX / 2, y + gridSpacingY - 10, gridSpacingX - 4, 0x88FF88);
            }
        }

        // 物品列表滚动条（仅可滚动时渲染）
        renderItemScrollbar(guiGraphics, left, top, gridStartY);
    }

    /** 物品列表滚动条（右侧） */
    private void renderItemScrollbar(GuiGraphics gui, int left, int top, int gridStartY) {
        // Repeats the slot count from renderItems, so the bar appears only when there are more
        // than 24 slots.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems = display != null ? display.size() : 0;
        int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int maxScroll = Math.max(0, totalSlots - visibleSlots);
        if (maxScroll <= 0) return;

        // 确定位置：网格右侧外边缘
        int trackTop = gridStartY;
        int trackH = GRID_ROWS * gridSpacingY;
        // Sits 3 px right of the last grid column; mouseClicked and mouseScrolled use the same x.
        int sbX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 3;

        // 滚动条背景
        gui.fill(sbX, trackTop, sbX + 3, trackTop + trackH, 0x80333333);
        // 滚动条滑块
        int thumbH = Math.max(6, trackH * visibleSlots / totalSlots);
        // Example at scale 1: the track is 4 × 59 = 236 px; 30 slots give maxScroll 6 and a thumb
        // of 236 × 24 / 30 = 188 px, which at offset 6 sits 48 px down.
        int thumbY = trackTop + (trackH - thumbH) * scrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xCCAAAAAA);
    }

    /** 渲染添加物品"+"格子 */
    private void renderAddSlot(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        int gap = 2;
        // Same 2 px inset card geometry as the entry cells.
        int bx = x + gap, by = y + gap, bw = gridSpacingX - gap * 2, bh = gridSpacingY - gap * 2;
        boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX
                && mouseY >= y && mouseY <= y + gridSpacingY;
        int bgColor = hovered ? 0xAA44AA44 : 0x88333333;

        // 半透明边框
        guiGraphics.fill(bx, by, bx + bw, by + 1, 0x66444444);
        guiGraphics.fill(bx, by + bh - 1, bx + bw, by + bh, 0x66444444);
        guiGraphics.fill(bx, by, bx + 1, by + bh, 0x66444444);
        guiGraphics.fill(bx + bw - 1, by, bx + bw, by + bh, 0x66444444);

        // 填充
        guiGraphics.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, bgColor);

        // "+" 号
        Component plus = Component.literal("+");
        int pw = this.font.width(plus);
        guiGraphics.drawString(this.font, plus,
                x + (gridSpacingX - pw) / 2, y + (gridSpacingY - 9) / 2, 0x88FF88);
    }

    /** 物品悬停 tooltip — 悬停时显示简述（价格 → 物品 数量） */
    private void renderItemTooltips(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // Recomputes the same slot window as renderItems so tooltips line up with the drawn cells.
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return;

        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;

        int totalItems = display.size();
        int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int startIndex = scrollOffset;
        int endIndex = Math.min(startIndex + visibleSlots, totalSlots);

        for (int i = startIndex; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;

            // The first matching cell wins and the method returns, so at most one tooltip is drawn
            // even where the inclusive bounds of neighbours touch.
            if (mouseX >= x && mouseX <= x + gridSpacingX
                    && mouseY >= y && mouseY <= y + gridSpacingY) {
                if (i >= totalItems) {
                    // "+" 位置 - 显示添加提示
                    guiGraphics.renderTooltip(this.font, Component.literal("添加商品"), mouseX, mouseY);
                } else {
                    ShopEntry entry = display.get(i);
                    ItemStack stack = entry.createStack();
                    int qty = entry.quantity();
                    String itemName = entry.getDisplayName().getString();

                    // 简述格式：价格 → 物品（数量>1时附加后缀）
                    String preview;
                    if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                        // 以物易物简述：物品A x数量 → 物品B x数量
                        String offerName = entry.createBarterOfferStack().isEmpty()
                                ? "?" : entry.createBarterOfferStack().getHoverName().getString();
                        // Quantities below 1 are shown as 1 in the barter line.
                        int offerQ = Math.max(1, entry.barterItemQty());
                        int goodsQ = Math.max(1, entry.quantity());
                        preview = offerName + " x" + offerQ + " → " + itemName + " x" + goodsQ;
                    } else {
                        // Example: price 50 and quantity 3 give ¥50 → name x3; a quantity of 1
                        // drops the suffix.
                        preview = "\u00A5" + entry.price() + " → " + itemName
                                + (qty > 1 ? " x" + qty : "");
                    }

                    // The first line repeats the display name; the second is the gold summary.
                    List<Component> tooltip = new java.util.ArrayList<>(List.of(
                            entry.getDisplayName(),
                            Component.literal(preview).withStyle(net.minecraft.ChatFormatting.GOLD)
                    ));
                    guiGraphics.renderTooltip(this.font, tooltip,
                            java.util.Optional.empty(), mouseX, mouseY);
                }
                return;
            }
        }
    }

    /** 余额 — 金色边框 + 余额标注 */
    private void renderBalance(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        int balX = left + 4;
        // The box starts at imageHeight − 60, the same line where the category list ends.
        int balY = top + imageHeight - 60;
        int balW = leftPanelW - 8;
        int balH = 30;

        // 金色边框
        int borderCol = 0x55FFD700;
        guiGraphics.fill(balX + 2, balY, balX + balW - 2, balY + 1, borderCol);
        guiGraphics.fill(balX + 2, balY + balH - 1, balX + balW - 2, balY + balH, borderCol);
        guiGraphics.fill(balX, balY + 2, balX + 1, balY + balH - 2, borderCol);
        guiGraphics.fill(balX + balW - 1, balY + 2, balX + balW, balY + balH - 2, borderCol);

        Component label = Component.translatable("gui.shop.balance");
        int labelW = this.font.width(label);
        guiGraphics.drawString(this.font, label,
                left + (leftPanelW - labelW) / 2, balY + 3, 0xFFD700);

        // String.format without a locale groups digits using the default locale, e.g. 1234567
        // shows as 1,234,567 under an English locale.
        Component amount = Component.literal("\u00A5" + String.format("%,d", balance));
        FontUtil.drawAutoFitCentered(guiGraphics, this.font, amount.getString(),
                left + leftPanelW / 2, balY + 15, leftPanelW - 12, 0xFFFFFF);
    }

    // ==================== 交互 ====================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 先处理上下文菜单
        if (contextMenuOpen) {
            // While the menu is open every click goes to it and nothing behind it reacts.
            handleContextMenuClick(mouseX, mouseY);
            return true;
        }

        int left = (this.width - imageWidth) / 2;
        int top = topOffset;

        // 搜索框点击 — 边框范围内聚焦
        int sx = left + leftPanelW + 10, sy = top + 11;
        int sw = imageWidth - leftPanelW - 24, sh = 20;
        // A click on the box focuses it and stops; any other click unfocuses it and continues
        // through the checks below.
        if (mouseX >= sx && mouseX <= sx + sw && mouseY >= sy && mouseY <= sy + sh) {
            searchFocused = true;
            return true;
        } else {
            searchFocused = false;
        }

        // 分类点击（含滚动条拖拽）
        int catStartY = top + 40;
        // Same list geometry as renderCategories.
        int catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (categoryHeight + 4));

        // 分类滚动条拖拽
        int catSbX = left + leftPanelW - 2;
        // The hit area is the 1 px scrollbar column over the list height; it consumes the click
        // even when there is nothing to scroll.
        if (mouseX >= catSbX && mouseX < catSbX + 1 && mouseY >= catStartY && mouseY < catStartY + available) {
            int catMaxScroll = Math.max(0, categories.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / categories.size());
                int oldThumbY = catStartY + (available - thumbH) * categoryScrollOffset / catMaxScroll;
                // A press on the thumb starts a drag handled in mouseDragged; a press elsewhere on
                // the track jumps there.
                if (mouseY >= oldThumbY && mouseY <= oldThumbY + thumbH) {
                    isDraggingCatScrollbar = true;
                    catDragStartMouseY = (int) mouseY;
                    catDragStartOffset = categoryScrollOffset;
                } else {
                    // mouseY is a double, so this is a fractional division: with a 160 px track
                    // and maxScroll 12, a click 80 px down gives offset 6.
                    categoryScrollOffset = (int) ((mouseY - catStartY) / available * catMaxScroll);
                    categoryScrollOffset = Math.max(0, Math.min(categoryScrollOffset, catMaxScroll));
                }
            }
            return true;
        }

        // 分类选择（仅可见范围内）
        for (int i = categoryScrollOffset; i < categories.size() && i < categoryScrollOffset + maxVisible; i++) {
            int localIdx = i - categoryScrollOffset;
            int y = catStartY + localIdx * (categoryHeight + 4);
            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = leftPanelW - 10;
            int bgH = categoryHeight + 2;
            if (mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH) {
                String clicked = categories.get(i);
                if (button == 0) {
                    // 左键切换分类（已选中且未搜索时不重复请求）
                    if (!clicked.equals(currentCategory) || !searchText.isEmpty()) {
                        currentCategory = clicked;
                        scrollOffset = 0;
                        searchText = "";
                        sendOpenRequest();
                    }
                } else if (button == 1 && ModPayloads.clientEditMode) {
                    // 编辑模式右键 — 分类上下文菜单
                    openCategoryContextMenu((int) mouseX, (int) mouseY, clicked);
                }
                return true;
            }
        }

        // 分类区域 + 添加分类按钮（编辑模式）
        if (ModPayloads.clientEditMode) {
            int btnY = top + imageHeight - 28;
            int btnH = 18;
            if (mouseX >= left + 5 && mouseX <= left + leftPanelW - 5
                    && mouseY >= btnY && mouseY <= btnY + btnH) {
                // Opens AddCategoryScreen, handing it this screen.
                net.minecraft.client.Minecraft.getInstance().setScreen(
                        new AddCategoryScreen(this));
                return true;
            }
        }

        // 物品点击
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        // Walks the same slot window as renderItems; only the left button opens the add screen or
        // the trade confirmation.
        if (display != null) {
            int gridStartX = left + leftPanelW + 14;
            int gridStartY = top + 38;

            int totalItems = display.size();
            int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
            int totalSlots = totalItems + extraSlot;
            int visibleSlots = GRID_COLS * GRID_ROWS;
            int startIndex = scrollOffset;
            int endIndex = Math.min(startIndex + visibleSlots, totalSlots);

            for (int i = startIndex; i < endIndex; i++) {
                int col = (i - scrollOffset) % GRID_COLS;
                int row = (i - scrollOffset) / GRID_COLS;
                int x = gridStartX + col * gridSpacingX;
                int y = gridStartY + row * gridSpacingY;

                if (mouseX >= x && mouseX <= x + gridSpacingX
                        && mouseY >= y && mouseY <= y + gridSpacingY) {

                    if (i >= totalItems) {
                        // "+" 添加格子 — 打开选择物品类型界面
                        if (button == 0) {
                            net.minecraft.client.Minecraft.getInstance().setScreen(
                                    new AddItemTypeScreen(this, currentCategory));
                        }
                    } else {
                        ShopEntry entry = display.get(i);
                        if (button == 0) {
                            openTradeConfirm(entry);
                        } else if (button == 1 && ModPayloads.clientEditMode) {
                            // 编辑模式右键 — 使用原始 allEntries 索引（搜索时 index ≠ 分类内真实索引）
                            int realIndex = allEntries != null ? allEntries.indexOf(entry) : -1;
                            // Search results from other categories aren't in allEntries, so
                            // indexOf gives -1 and no menu opens for them.
                            if (realIndex >= 0) {
                                openContextMenu((int) mouseX, (int) mouseY, entry, realIndex);
                            }
                        }
                    }
                    // Any click inside a visible cell is consumed, even with a button that
                    // triggers nothing.
                    return true;
                }
            }
        }

        // 物品滚动条点击跳转
        int gridStartY = top + 38;
        int itemSbX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 3;
        int itemTrackH = GRID_ROWS * gridSpacingY;
        List<ShopEntry> display2 = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems2 = display2 != null ? display2.size() : 0;
        int extraSlot2 = ModPayloads.clientEditMode ? 1 : 0;
        int totalSlots2 = totalItems2 + extraSlot2;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int itemMaxScroll = Math.max(0, totalSlots2 - visibleSlots);
        if (mouseX >= itemSbX && mouseX < itemSbX + 3 && mouseY >= gridStartY && mouseY < gridStartY + itemTrackH
                && itemMaxScroll > 0) {
            // Jumps proportionally, clamps, then rounds down to a whole row: maxScroll 10 with a
            // click halfway gives 5, which becomes 0.
            scrollOffset = (int) ((mouseY - gridStartY) / itemTrackH * itemMaxScroll);
            scrollOffset = Math.max(0, Math.min(scrollOffset, itemMaxScroll));
            // 对齐到行
            scrollOffset = scrollOffset / GRID_COLS * GRID_COLS;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void openTradeConfirm(ShopEntry entry) {
        net.minecraft.client.Minecraft.getInstance().setScreen(
                new TradeConfirmScreen(this, entry));
    }

    // ==================== 右键上下文菜单 ====================

    /** 打开物品上下文菜单 */
    private void openContextMenu(int mx, int my, ShopEntry entry, int index) {
        // Item menu: stores the entry and its allEntries index and clears the category target, so
        // executeContextMenuAction takes the item branch.
        this.contextMenuEntry = entry;
        this.contextMenuIndex = index;
        this.contextMenuCategory = null;
        this.contextMenuX = mx;
        this.contextMenuY = my;
        this.contextMenuOpen = true;
    }

    /** 打开分类上下文菜单 */
    private void openCategoryContextMenu(int mx, int my, String category) {
        // Category menu: a non-null contextMenuCategory is what selects the category branch in the
        // option builder and action handler.
        this.contextMenuEntry = null;
        this.contextMenuIndex = -1;
        this.contextMenuCategory = category;
        this.contextMenuX = mx;
        this.contextMenuY = my;
        this.contextMenuOpen = true;
    }

    /** 关闭上下文菜单 */
    private void closeContextMenu() {
        // Also resets the targets so a stale entry or category can't be acted on later.
        this.contextMenuOpen = false;
        this.contextMenuEntry = null;
        this.contextMenuIndex = -1;
        this.contextMenuCategory = null;
    }

    /** 构建右键菜单选项列表 */
    private List<String> buildContextMenuOptions() {
        // The first three options are always present; the move options depend on the target's
        // position. Labels double as the action keys matched in executeContextMenuAction, so
        // renaming one means renaming its case too.
        List<String> options = new java.util.ArrayList<>();
        options.add("编辑");
        options.add("复制");
        options.add("删除");

        if (contextMenuCategory != null) {
            // 分类菜单
            int idx = categories.indexOf(contextMenuCategory);
            // Example: with categories A, B, C, targeting A offers only move-back and C only
            // move-forward.
            if (idx > 0) options.add("向前移动");
            if (idx >= 0 && idx < categories.size() - 1) options.add("向后移动");
        } else {
            // 物品菜单
            if (contextMenuIndex > 0) options.add("向前移动");
            // Item positions are counted in allEntries: with 5 entries, index 4 offers only
            // move-forward.
            if (allEntries != null && contextMenuIndex >= 0 && contextMenuIndex < allEntries.size() - 1)
                options.add("向后移动");
        }
        return options;
    }

    /** 处理右键菜单点击 */
    private void handleContextMenuClick(double mouseX, double mouseY) {
        // Rebuilds the same options and rectangle as renderContextMenu, so what is clicked matches
        // what was drawn.
        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) {
            closeContextMenu();
            return;
        }

        int optH = 12;
        int maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, this.font.width(opt));
        // Width fits the longest label plus 6 px padding each side; each option row is 12 px.
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;

        // Clamped to keep the whole menu 2 px inside the screen: screen width 400, menuW 60 and
        // requested x 380 give 338.
        int menuX = Math.min(this.contextMenuX, this.width - menuW - 2);
        int menuY = Math.min(this.contextMenuY, this.height - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        // 点击菜单外关闭
        if (mouseX < menuX || mouseX > menuX + menuW || mouseY < menuY || mouseY > menuY + menuH) {
            // A click outside the menu only closes it; it is not passed on to the screen.
            closeContextMenu();
            return;
        }

        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            // Rows start 2 px below the menu top; with inclusive bounds a click on a boundary
            // picks the upper option.
            if (mouseY >= optY && mouseY <= optY + optH) {
                // The action runs before closing because closeContextMenu clears the targets the
                // action reads.
                executeContextMenuAction(options.get(i));
                closeContextMenu();
                return;
            }
        }
    }

    /** 执行右键菜单操作 */
    private void executeContextMenuAction(String action) {
        // Category actions send index -1; only the action name and category differ between these
        // sends.
        if (contextMenuCategory != null) {
            // 分类上下文菜单
            switch (action) {
                case "编辑" -> {
                    var mc = net.minecraft.client.Minecraft.getInstance();
                    mc.setScreen(new EditCategoryScreen(this, contextMenuCategory));
                }
                case "复制" -> {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new ShopEditPayload(
                                    "copy_category", contextMenuCategory, "", "", 0, -1, false, "", 1, ""));
                    // Re-requests the current category straight away, checking the categories list
                    // held now, which changes only when a later updateData brings the server's
                    // list.
                    refreshFromConfig();
                }
                case "删除" -> {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new ShopEditPayload(
                                    "remove_category", contextMenuCategory, "", "", 0, -1, false, "", 1, ""));
                    refreshFromConfig();
                }
                case "向前移动" -> {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new ShopEditPayload(
                                    "move_category_up", contextMenuCategory, "", "", 0, -1, false, "", 1, ""));
                    refreshFromConfig();
                }
                case "向后移动" -> {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new ShopEditPayload(
                                    "move_category_down", contextMenuCategory, "", "", 0, -1, false, "", 1, ""));
                    refreshFromConfig();
                }
            }
        } else if (contextMenuEntry != null && contextMenuIndex >= 0) {
            // 物品上下文菜单
            switch (action) {
                case "编辑" -> {
                    var mc = net.minecraft.client.Minecraft.getInstance();
                    // Entries of type "xp" open AddXpScreen and every other type opens
                    // ShopItemPickerScreen, both given the current category and the allEntries
                    // index.
                    if ("xp".equals(contextMenuEntry.entryType())) {
                        mc.setScreen(new AddXpScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                    } else {
                        mc.setScreen(new ShopItemPickerScreen(this, currentCategory, contextMenuIndex, contextMenuEntry));
                    }
                }
                case "复制" -> {
                    // Item actions send currentCategory and the allEntries index and request no
                    // refresh here.
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new ShopEditPayload(
                                    "copy_item", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""));
                }
                case "删除" -> {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new ShopEditPayload(
                                    "remove_item", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""));
                }
                case "向前移动" -> {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new ShopEditPayload(
                                    "move_item_up", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""));
                }
                case "向后移动" -> {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new ShopEditPayload(
                                    "move_item_down", currentCategory, "", "", 0, contextMenuIndex, false, "", 1, ""));
                }
            }
        }
    }

    /** 渲染右键上下文菜单 */
    private void renderContextMenu(GuiGraphics gui, int mouseX, int mouseY) {
        // Returns early when the menu is closed or has no target, so a half-set state draws
        // nothing.
        if (!contextMenuOpen) return;
        if (contextMenuCategory == null && contextMenuEntry == null) return;

        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) return;

        int optH = 12;
        int maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, this.font.width(opt));
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;

        // Same clamping as handleContextMenuClick.
        int menuX = Math.min(this.contextMenuX, this.width - menuW - 2);
        int menuY = Math.min(this.contextMenuY, this.height - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        gui.fill(menuX, menuY, menuX + menuW, menuY + menuH, 0xCC222222);
        gui.fill(menuX, menuY, menuX + menuW, menuY + 1, 0xFF888888);
        gui.fill(menuX, menuY + menuH - 1, menuX + menuW, menuY + menuH, 0xFF888888);
        gui.fill(menuX, menuY, menuX + 1, menuY + menuH, 0xFF888888);
        gui.fill(menuX + menuW - 1, menuY, menuX + menuW, menuY + menuH, 0xFF888888);

        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            boolean hovered = mouseX >= menuX && mouseX <= menuX + menuW
                    && mouseY >= optY && mouseY <= optY + optH;
            if (hovered) {
                // Hover uses the same inclusive row bounds as the click test.
                gui.fill(menuX + 1, optY, menuX + menuW - 1, optY + optH, 0x444488FF);
            }
            FontUtil.drawAutoFitText(gui, this.font, options.get(i),
                    menuX + 6, optY + 2, menuW - 12, 0xFFFFFF);
        }
    }

    // ==================== 通用输入 ====================

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one inset horizontally and one vertically, leave 2 × 2 px
        // notches at the corners.
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused search box takes every key, so keys that otherwise act on the screen do
        // nothing until it loses focus.
        if (searchFocused) {
            // Key 259 removes the last character and refilters; with an empty query it changes
            // nothing but is still consumed.
            if (keyCode == 259) {
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    filterEntries();
                    scrollOffset = 0;
                }
                return true;
            }
            // Key 256 only unfocuses the box here; pressed again once unfocused, it closes the
            // screen below.
            if (keyCode == 256) {
                searchFocused = false;
                return true;
            }
            return true; // 消费所有按键
        }
        // 右键菜单打开时任意按键先关闭菜单
        if (contextMenuOpen) {
            // With the menu open, any key just closes it.
            closeContextMenu();
            return true;
        }
        if (keyCode == 256) {
            // Closes the shop by clearing the current screen.
            this.minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchFocused) {
            // Each typed character refilters at once and returns to the first row, since an old
            // offset may exceed the shorter result list.
            searchText += codePoint;
            filterEntries();
            scrollOffset = 0;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Keeps the game running while the shop is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ==================== 拖拽与滚动 ====================

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Active only after a press on the category thumb in mouseClicked; movement is measured
        // from that press, not from the previous event.
        if (isDraggingCatScrollbar) {
            int catStartY = topOffset + 40;
            int catEndY = topOffset + imageHeight - 60;
            int available = catEndY - catStartY;
            int maxVisible = Math.max(1, available / (categoryHeight + 4));
            int catMaxScroll = Math.max(0, categories.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / categories.size());
                // Thumb travel range: 160 px available and a 64 px thumb leave 96 px, so a 48 px
                // drag with maxScroll 12 moves 6 rows.
                int trackH = available - thumbH;
                double delta = mouseY - catDragStartMouseY;
                int newOffset = catDragStartOffset + (int) (delta / trackH * catMaxScroll);
                categoryScrollOffset = Math.max(0, Math.min(newOffset, catMaxScroll));
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends a drag, whichever button.
        isDraggingCatScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = (this.width - imageWidth) / 2;
        int top = topOffset;

        // 分类区域滚动（可见数量与分类列表渲染保持一致）
        if (mouseX >= left && mouseX <= left + leftPanelW) {
            // Matches renderCategories, since imageHeight − 60 − 40 equals catEndY − catStartY.
            int catVisible = Math.max(1, (imageHeight - 60 - 40) / (categoryHeight + 4));
            int maxCatScroll = Math.max(0, categories.size() - catVisible);
            // Negative scrollY moves down one category per notch; the whole panel column counts,
            // not just the list rows.
            if (scrollY < 0) categoryScrollOffset = Math.min(categoryScrollOffset + 1, maxCatScroll);
            else if (scrollY > 0) categoryScrollOffset = Math.max(0, categoryScrollOffset - 1);
            return true;
        }

        // 物品区域滚动（含右侧滚动条区域）
        int itemAreaStartX = left + leftPanelW + 14;
        // The six extra pixels cover the scrollbar column at GRID_COLS × gridSpacingX + 3.
        int itemAreaEndX = itemAreaStartX + GRID_COLS * gridSpacingX + 6;
        int itemAreaStartY = top + 38;
        int itemAreaEndY = itemAreaStartY + GRID_ROWS * gridSpacingY;
        if (mouseX >= itemAreaStartX && mouseX <= itemAreaEndX && mouseY >= itemAreaStartY && mouseY <= itemAreaEndY) {
            List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
            int total = display != null ? display.size() : 0;
            int extraSlot = ModPayloads.clientEditMode ? 1 : 0;
            int maxScroll = Math.max(0, total + extraSlot - GRID_COLS * GRID_ROWS);
            // Moves one row per notch, capped at maxScroll, which need not be a multiple of 6: 28
            // slots give maxScroll 4, so one notch down from 0 lands on 4.
            if (scrollY < 0) scrollOffset = Math.min(scrollOffset + GRID_COLS, maxScroll);
            else if (scrollY > 0) scrollOffset = Math.max(0, scrollOffset - GRID_COLS);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    public void updateData(String category, List<ShopEntry> entries, int balance,
                           List<String> newCategories) {
        // Any update closes an open menu, whose stored index may no longer match the new list.
        closeContextMenu();
        this.categories = newCategories;
        // 只更新当前分类的物品列表，不清空缓存（跨分类搜索需要所有分类数据）
        if (currentCategory == null || category.equals(currentCategory)) {
            currentCategory = category;
            allEntries = entries;
            scrollOffset = 0;
        }
        this.balance = balance;
        // 合并到分类缓存
        categoryCache.put(category, entries);
        // Rebuilds the displayed list from the new data, keeping any active query.
        filterEntries();
    }

    /** 从服务端刷新分类和物品列表 */
    public void refreshFromConfig() {
        // Falls back to the first known category when the current one is gone, then asks the
        // server for it; with no categories nothing is sent.
        closeContextMenu();
        if (currentCategory == null || !categories.contains(currentCategory)) {
            currentCategory = categories.isEmpty() ? null : categories.get(0);
        }
        if (currentCategory != null) {
            sendOpenRequest();
        }
    }

    private void sendOpenRequest() {
        // Sends currentCategory as is; the callers here either set it or check it for null first.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new ShopOpenPayload(currentCategory));
    }
}
