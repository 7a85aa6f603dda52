/*
 * Lets the user choose an item for a shop category and set its price, quantity, trade direction,
 * match rule and an optional custom name, then sends an add or edit request through ModNetwork and
 * returns to the parent ShopScreen. In barter mode the user chooses an offered item and a goods
 * item instead, each side with its own quantity, strict flag and lock. The setup method computes
 * every rectangle in a virtual coordinate space derived from a clamped scale factor sf. Drawing
 * scales the pose by sf, and each mouse handler divides incoming coordinates by sf, so layout,
 * drawing and hit tests share that one space. The registry item list is filtered and sorted into
 * filteredItems, which feeds both the scrolling 9-column grid and the one-row strip below it.
 * Selection state lives in fields written by the click handlers and the inventory callback, and
 * confirm() reads it once when the user commits.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;
import com.syvelix.mod.util.ItemSampleStacks;
import com.syvelix.mod.util.ItemSortUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 选择物品弹窗。
 *
 * 布局（基于虚拟坐标系，整体 0.55~2.5 倍缩放）：
 *   - 顶部：搜索框（左） + 排序/以物易物/"打开背包选取"按钮（右）
 *   - 左侧：9 列物品格（带滚动）
 *   - 右侧：上=物品展示，下=数量输入+确定+解锁按钮
 *   - 底部：一行 JEI 物品列表
 *   - 模式栏：出售/购买/严格匹配/自定义名/价格，最下方确定取消
 */
public class ShopItemPickerScreen extends Screen {

    /**
     * Theme colours for the panel, cells, scrollbar, info area and input borders, read throughout
     * drawing.
     */
    private final GuiTheme T = GuiTheme.get();

    // ── 缩放系统 ─────────────────────────────────────────────────────────────
    private float sf;

    // ── 面板布局 ─────────────────────────────────────────────────────────────
    private int panelLeft, panelTop, panelW, panelH;
    /**
     * Horizontal centre of the panel in virtual units; the bottom confirm and cancel pair is
     * centred on it.
     */
    private int cx;

    // 面板顶部搜索行（全宽）
    private EditBox searchBox;
    /**
     * Outline rectangle drawn around the search box; the EditBox itself sits 2 units inside it
     * horizontally and 1 unit vertically.
     */
    private int searchX, searchY, searchW, searchH;
    /**
     * Rectangle of the inventory-picker button, kept in fields because the tooltip check after the
     * pose is restored needs it.
     */
    private int bpBtnX, bpBtnY, bpBtnW, bpBtnH;

    // 物品格（左侧，9列）
    private int gridX, gridTop, gridRows, cellW, cellH;
    /**
     * Fixed column count; each change to the grid's scroll offset keeps it a multiple of this, so
     * the first visible item always starts a row.
     */
    private static final int COLS = 9;
    /**
     * gridH is first the space left above the fixed bottom area, then rounded down to a whole
     * number of rows.
     */
    private int gridW, gridH;

    // 物品展示（右上）
    private int infoLeft, infoTop, infoW, infoH;

    // JEI 行
    private int jeiTop, jeiH, jeiItemW, jeiItemH;
    /**
     * Index of the first item shown in the bottom strip; it moves one item per wheel notch, while
     * the grid moves a full row.
     */
    private int jeiOffset = 0;             // JEI 行滚动

    // 按钮行（价格+名称+模式）
    private int modeBarY, modeBtnH;
    /**
     * Price field rectangle; it is pinned to the right of the mode bar, and its left edge bounds
     * how far the match button and name field may extend.
     */
    private int priceBoxX, priceBoxY, priceBoxW, priceBoxH;
    /**
     * Accepts digits only, up to 9 characters, so the parse in confirm() cannot overflow an int.
     */
    private EditBox priceBox;
    /**
     * Sell and buy are drawn rectangles rather than widgets; the mouse handler hit-tests them
     * directly with these fields.
     */
    private int modeSellBtnX, modeBuyBtnX, modeBtnW;
    /**
     * Also hit-tested by hand; during setup its width may shrink to keep it clear of the price
     * box.
     */
    private int matchBtnX, matchBtnW;       // 购买模式按钮右侧的匹配按钮
    /**
     * Left null when the gap between the mode buttons and the price box is under 24 units, so
     * every use checks for null first.
     */
    private EditBox customNameBox;
    private int customNameX, customNameY, customNameW, customNameH;

    // ── 以物易物状态 ────────────────────────────────────────────────────────
    private boolean barterMode    = false;  // 是否开启以物易物
    /**
     * In barter mode this holds the goods side, while selectedItem holds the offered side.
     */
    private Item secondSelectedItem;        // 商品（出价物使用 selectedItem）
    /**
     * Decides which side grid, strip and inventory picks write to, and which saved quantity the
     * shared qtyBox shows.
     */
    private boolean selectingSecond = false; // false=选择出价物, true=选择商品
    /**
     * A locked side ignores grid and strip clicks. Sides are locked by the quantity confirm button
     * or confirm(), and unlocked by the unlock button or by leaving barter mode.
     */
    private boolean offerLocked = false;    // 出价已锁定
    private boolean goodsLocked = false;    // 商品已锁定
    /**
     * Quantities are kept as raw text so the one qtyBox can be swapped between sides; they are
     * only parsed and clamped to 1..9999 in confirm().
     */
    private String barterOfferQty = "1";   // 出价数量（跨选择期保持）
    private String barterGoodsQty = "1";   // 商品数量（跨选择期保持）
    // 拖动滚动条状态
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse Y and scrollOffset captured when a thumb drag starts; the drag handler derives each
     * new offset from the total distance moved since then.
     */
    private int dragStartMouseY;
    private int dragStartOffset;

    // 数量输入框（右侧商品展示下方）
    private EditBox qtyBox;
    /**
     * qtyBoxY also anchors the exchange preview line drawn one text line above the box.
     */
    private int qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH;
    /**
     * The confirm button locks the current barter side and moves to the other side; the unlock
     * button reopens the current side. Outside barter mode neither changes any state.
     */
    private ShopButton qtyConfirmBtn;
    private ShopButton unlockBtn;

    // 底部按钮
    private int confirmBtnX, backBtnX, btnRowY, btnW, btnH;

    // 分隔线颜色
    private static final int SEP_COLOR = 0xFF555555;

    // ── 状态 ─────────────────────────────────────────────────────────────────
    private String searchQuery = "";
    /**
     * Cycled by the sort button; applyFilter re-sorts the list with it.
     */
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.NAME;

    // ── 物品数据 ─────────────────────────────────────────────────────────────
    private final ShopScreen parentScreen;
    /**
     * Sent with every add or edit request to name the category the entry belongs to.
     */
    private final String categoryName;

    /**
     * Index of the entry being edited, or -1 for a new one; it picks the title, the confirm label,
     * the add or edit action string and the index sent.
     */
    private final int editIndex;
    private final ShopEntry editEntry;
    /**
     * Set the first time setup applies editEntry, so later runs of the setup method keep the
     * user's current choices instead of reloading the entry.
     */
    private boolean editApplied = false;

    /**
     * Every registry item except the air id, rebuilt on each setup; filteredItems is the searched
     * and sorted view that both the grid and the strip index into.
     */
    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>();

    /**
     * Outside barter mode this is the only chosen item; in barter mode it is the offered item.
     */
    private Item selectedItem;
    /**
     * Its tag is what a normal-mode request sends; when drawing, its icon is used only while its
     * item equals selectedItem.
     */
    private ItemStack selectedStack;
    /**
     * Normal-mode match rule sent to the server; inventory picks and tagged variant selections
     * turn it on, and the match button toggles it.
     */
    private boolean strictMatch = false;
    /**
     * Tagged stacks for the two barter sides; confirm() turns each tag into text and sends an
     * empty string when there is no stack or no tag.
     */
    private ItemStack offerStack;
    private ItemStack goodsStack;
    private boolean barterOfferStrict = false;
    private boolean barterGoodsStrict = false;
    /**
     * Item under the mouse in the grid or strip this frame; it is reset at the start of each grid
     * pass and drawn as a tooltip after the pose is restored, at unscaled mouse coordinates.
     */
    private ItemStack gridHoverStack = ItemStack.f_41583_;

    /**
     * First visible grid index, kept between 0 and the computed maximum and a multiple of COLS.
     */
    private int scrollOffset = 0;           // 物品格滚动

    /**
     * Defaults to BUY; barter requests do not read it and send "sell" in its place.
     */
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.BUY;

    /**
     * One entry of the item list, holding the lowercase display name, its pinyin form, and
     * searchLower, which joins the base and sample display names when they differ so that either
     * name matches a search.
     */
    private record ItemInfo(Item item, ResourceLocation id, Component name,
                            String nameLower, String pinyin, String searchLower,
                            @Nullable CompoundTag variantNbt,
                            ItemStack sample) {
        /**
         * Short form where the search text is just the lowercase name, with no variant tag and a
         * new stack of the item as the sample.
         */
        ItemInfo(Item item, ResourceLocation id, Component name, String nameLower, String pinyin) {
            this(item, id, name, nameLower, pinyin, nameLower, null, new ItemStack(item));
        }

        /**
         * Tag that, when present, is put onto a new stack for rendering and selection; null means
         * the plain item.
         */
        @Nullable
        public CompoundTag variantNbt() {
            return variantNbt;
        }
    }

    /**
     * New-entry form, with editIndex -1 and no entry to preload.
     */
    public ShopItemPickerScreen(ShopScreen parent, String categoryName) {
        this(parent, categoryName, -1, null);
    }

    /**
     * Only stores the parent and edit target; widgets and layout are built in the setup method,
     * which may run more than once.
     */
    public ShopItemPickerScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.m_237113_(editIndex >= 0 ? "编辑物品" : "选择物品"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    /**
     * Builds the item list and applies an edit entry once. It then lays out every widget in
     * virtual units and registers it; later drawing and hit tests read the rectangles stored here.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Both fields are filled from Minecraft.m_91087_() when still null, because the layout
        // below measures label widths through f_96547_ straight away.
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        // Runs before the edit lookup below, because the entry's ids are resolved by scanning
        // allItems.
        rebuildItems();

        // 编辑模式：预选物品和类型
        if (editEntry != null && !editApplied) {
            editApplied = true;
            // Finds the entry's item by id; if no listed item has that id, selectedItem keeps its
            // previous value.
            for (ItemInfo ei : allItems) {
                if (ei.id.equals(editEntry.itemId())) { selectedItem = ei.item; break; }
            }
            tradeType = editEntry.tradeType();
            // A barter entry keeps the offered item under barterItemId and the goods under itemId,
            // so this branch overwrites the choice made above: selectedItem becomes the offer and
            // secondSelectedItem the goods.
            if ("barter".equals(editEntry.entryType()) && editEntry.barterItemId() != null) {
                // 以物易物编辑模式
                barterMode = true;
                for (ItemInfo ei : allItems) {
                    if (ei.id.equals(editEntry.barterItemId())) { selectedItem = ei.item; break; }
                }
                for (ItemInfo ei : allItems) {
                    if (ei.id.equals(editEntry.itemId())) { secondSelectedItem = ei.item; break; }
                }
                // Stored quantities below 1 are shown as 1. Both sides start locked, so grid
                // clicks cannot replace the loaded items until the user unlocks a side.
                barterOfferQty = String.valueOf(Math.max(1, editEntry.barterItemQty()));
                barterGoodsQty = String.valueOf(Math.max(1, editEntry.quantity()));
                offerLocked = true;
                goodsLocked = true;
                selectingSecond = false;
                barterOfferStrict = editEntry.barterStrictMatch();
                barterGoodsStrict = editEntry.strictMatch();
                // The stored tag is put onto a new stack of the resolved item; this is skipped
                // when the item id was not found.
                if (editEntry.barterNbt() != null && selectedItem != null) {
                    ItemStack stack = new ItemStack(selectedItem);
                    stack.m_41751_(editEntry.barterNbt().m_6426_());
                    offerStack = stack;
                }
                if (editEntry.nbt() != null && secondSelectedItem != null) {
                    ItemStack stack = new ItemStack(secondSelectedItem);
                    stack.m_41751_(editEntry.nbt().m_6426_());
                    goodsStack = stack;
                }
            } else {
                strictMatch = editEntry.strictMatch();
                if (editEntry.nbt() != null && selectedItem != null) {
                    ItemStack stack = new ItemStack(selectedItem);
                    stack.m_41751_(editEntry.nbt().m_6426_());
                    selectedStack = stack;
                }
            }
        }

        // ── 缩放系统（0.55 ~ 2.5 倍）──
        sf = (float) Math.min(this.f_96544_ / 460.0, this.f_96543_ / 450.0);
        // The factor just computed is the smaller of f_96544_/460 and f_96543_/450, then clamped
        // to 0.55..2.5; for example 920 and 1800 give 2.0 and 4.0, so sf is 2.0.
        if (sf < 0.55f) sf = 0.55f;
        if (sf > 2.5f) sf = 2.5f;

        // 以虚拟坐标为准布局（缩放前的逻辑坐标）
        float vw = this.f_96543_ / sf;
        // Virtual size is the real size divided by sf; with sf 2.0 the example above becomes a 900
        // by 460 layout area.
        float vh = this.f_96544_ / sf;

        // 面板尺寸（虚拟像素）
        panelW = (int) Math.min(vw - 10, 440);
        // Panel width is the virtual width minus 10, capped at 440 and never below 240; with a
        // virtual width of 900 it is 440, which puts panelLeft at 230.
        if (panelW < 240) panelW = 240;
        panelLeft = (int) ((vw - panelW) / 2f);
        cx = panelLeft + panelW / 2;
        panelTop = 18;
        // Provisional height, used only to size the grid; it is recomputed from the bottom button
        // row at the end of setup.
        panelH = (int) (vh - panelTop - 5);
        if (panelH < 120) panelH = 120;

        // ── 左侧（9列）──
        cellW = 20;
        cellH = 20;
        // 9 columns of 20 units make a 180-unit grid, which also caps the search box width.
        gridW = 9 * cellW;
        int gridPadL = 10;
        gridX = panelLeft + gridPadL;

        // 顶部行：搜索框（左） + 排序按钮 + 以物易物按钮 + 打开背包按钮（右）
        int topRowH = 18;
        searchH = topRowH;
        searchY = panelTop + 14;
        searchX = gridX;
        int searchBoxPadding = 2;

        // 右侧三个按钮：打开背包、以物易物、排序
        bpBtnH = topRowH;
        String bpTxt = "打开背包选取";
        // Each top-row button is its measured label width plus 12, leaving 6 units of margin on
        // each side. The three buttons are placed right to left with 4-unit gaps, starting 10
        // units inside the panel's right edge.
        bpBtnW = this.f_96547_.m_92895_(bpTxt) + 12;
        bpBtnX = panelLeft + panelW - bpBtnW - 10;
        bpBtnY = searchY;

        // 以物易物按钮
        String barterLabel = barterMode ? "以物易物" : "以钱易物";
        int barterBW = this.f_96547_.m_92895_("以物易物") + 12; // 固定宽度避免跳动
        int barterBX = bpBtnX - barterBW - 4;

        // 排序按钮
        String sortLabel = "排序:" + sortMode.getDisplayName();
        int sortBW = this.f_96547_.m_92895_(sortLabel) + 12;
        int sortBX = barterBX - sortBW - 4;

        // 搜索框宽度自适应
        searchW = Math.min(gridW, Math.max(8, sortBX - searchX - 6));
        // The search outline runs from the grid's left edge to 6 units before the sort button, but
        // is never wider than the grid or narrower than 8.
        searchBox = new EditBox(this.f_96547_, searchX + searchBoxPadding, searchY + 1,
                searchW - searchBoxPadding * 2, searchH - 2, Component.m_237113_(""));
        searchBox.m_94182_(false);
        searchBox.m_94199_(64);
        // On each edit the query is lowercased and trimmed, both scroll positions return to the
        // start, and the list is refiltered.
        searchBox.m_94151_(q -> { searchQuery = q.toLowerCase().trim(); scrollOffset = 0; jeiOffset = 0; applyFilter(); });
        this.m_142416_(searchBox);

        // 打开背包按钮
        this.m_142416_(new ShopButton(bpBtnX, bpBtnY, bpBtnW, bpBtnH, Component.m_237113_(bpTxt),
                b -> Minecraft.m_91087_().m_91152_(
                        new PlayerInventoryPickerScreen(this, this::selectFromInventory))));

        // Before toggling, the qtyBox text is saved into whichever barter side is being edited so
        // it is not lost. Leaving barter mode returns to the offer side with both locks cleared,
        // and the label is rewritten to match the new mode.
        this.m_142416_(new ShopButton(barterBX, searchY, barterBW, topRowH,
                Component.m_237113_(barterLabel), b -> {
            if (barterMode) {
                // 切换前保存当前输入的数量到 barter 状态
                String cur = qtyBox != null ? qtyBox.m_94155_() : "1";
                if (selectingSecond) barterGoodsQty = cur; else barterOfferQty = cur;
            }
            barterMode = !barterMode;
            if (!barterMode) {
                // 退出以物易物模式：重置选择阶段与锁定
                selectingSecond = false;
                offerLocked = false;
                goodsLocked = false;
            }
            b.m_93666_(Component.m_237113_(barterMode ? "以物易物" : "以钱易物"));
        }));

        // 排序按钮（以物易物按钮左侧）
        this.m_142416_(new ShopButton(sortBX, bpBtnY, sortBW, bpBtnH,
                Component.m_237113_(sortLabel), b -> {
            // Advances to the next sort mode, rewrites the label and re-sorts the filtered list in
            // place of the old order.
            sortMode = sortMode.next();
            b.m_93666_(Component.m_237113_("排序:" + sortMode.getDisplayName()));
            applyFilter();
        }));

        // ── 分隔线1 ──
        int sep1Y = searchY + searchH + 4;
        // The grid starts 2 units below the first separator, which is 4 units below the search
        // row; with panelTop 18 that gives searchY 32, the separator at 54 and gridTop 56.
        gridTop = sep1Y + 2;

        // ── 右侧展示区 ──
        infoLeft = gridX + gridW + 8;
        // The info area fills the space from 8 units right of the grid to 10 units inside the
        // panel's right edge, leaving room for the 3-unit scrollbar between them.
        infoW = (panelLeft + panelW - 10) - infoLeft;
        infoTop = gridTop;

        // 底部固定区域（JEI 行 + 模式栏 + 按钮行），先于网格高度计算
        int jeiRowH = 24;
        int modeBarH = 20;
        int btnRowH = 22;

        // Space reserved below the grid is 4+24+4+20+4+22+4 = 82 minus 23, so 59 units.
        int fixedBottomH = 4 + jeiRowH + 4 + modeBarH + 4 + btnRowH + 4 - 23;
        int sep1ToJeiGap = 4;
        // 网格底部留出固定高度给 JEI + 其余区域，避免网格撑得太长
        int maxGridBottom = panelTop + panelH - fixedBottomH;
        // Example: with panelH 437 and gridTop 56, the bottom limit is 18+437-59 = 396 and the raw
        // gridH is 338.
        gridH = maxGridBottom - gridTop - 2;
        // 可见行数减去两行
        gridRows = Math.max(1, gridH / cellH - 2);
        // 338/20 gives 16 whole rows, and dropping two leaves 14, so gridH snaps to 280; at least
        // one row is kept on very small screens.
        gridH = gridRows * cellH;
        // 右侧展示区等高
        infoH = gridH;

        // Continuing the example, the strip starts at 340, the mode bar at 366 and the bottom
        // buttons at 388.
        jeiTop = gridTop + gridH + sep1ToJeiGap;
        jeiH = 22;
        jeiItemW = 20;
        jeiItemH = 20;

        // ── 分隔线2 + 模式栏 ──
        int sep2Y = jeiTop + jeiH + 2;
        modeBarY = sep2Y + 2;
        modeBtnH = 18;
        modeBtnW = 60;

        // 计算布局：模式切换标签 → 出售/购买按钮 → 匹配按钮 → 名称 → 价格
        String modeLbl = "模式切换:";
        int modeLblW = this.f_96547_.m_92895_(modeLbl);
        int modeLblLeft = panelLeft + 10;
        // Mode buttons start 8 units right of the measured label and are each 60 units wide with
        // 4-unit gaps; the match button follows the buy button.
        int btnAreaX = modeLblLeft + modeLblW + 8;

        modeSellBtnX = btnAreaX;
        modeBuyBtnX = btnAreaX + modeBtnW + 4;
        // 严格匹配按钮：位于购买模式之后，仅非以物易物模式显示
        matchBtnW = 66;
        matchBtnX = modeBuyBtnX + modeBtnW + 4;

        // 价格输入框：固定宽度，右侧对齐
        priceBoxW = 90;
        priceBoxH = modeBtnH;
        // The price box is pinned 10 units inside the panel's right edge, and all other mode-bar
        // widths are fitted against it.
        priceBoxX = panelLeft + panelW - priceBoxW - 10;
        priceBoxY = modeBarY;
        priceBox = new EditBox(this.f_96547_, priceBoxX + 2, priceBoxY + 1, priceBoxW - 4, priceBoxH - 2,
                Component.m_237113_(""));
        priceBox.m_94182_(false);
        priceBox.m_94199_(9);
        // Rejects any text containing a non-digit, so the field never holds a sign; confirm()
        // reads an empty field as 0.
        priceBox.m_94153_(s -> s.matches("\\d*"));
        // When editing, the stored price is prefilled; new entries start empty.
        if (editEntry != null) priceBox.m_94144_(String.valueOf(editEntry.price()));
        this.m_142416_(priceBox);

        // 自定义名称区域：填满中间可用空间（模式按钮右侧 → 价格框左侧）
        int allowRight = priceBoxX - 4;
        // 匹配按钮越过价格框时缩减
        int modeBtnsRight = matchBtnX + matchBtnW;
        // If the match button would reach into the 4-unit gap before the price box, it shrinks to
        // fit, but keeps a width of at least 30.
        if (modeBtnsRight > allowRight) {
            matchBtnW = Math.max(30, allowRight - matchBtnX);
            modeBtnsRight = matchBtnX + matchBtnW;
        }
        // The name field takes at most 90 units of the remaining space, right-aligned against the
        // price box; with less than 24 units it is not created.
        customNameW = Math.min(90, allowRight - modeBtnsRight);
        customNameX = allowRight - customNameW;
        customNameY = modeBarY;
        customNameH = modeBtnH;
        if (customNameW >= 24) {
            customNameBox = new EditBox(this.f_96547_, customNameX + 2, customNameY + 1,
                    customNameW - 4, customNameH - 2, Component.m_237113_(""));
            customNameBox.m_94182_(false);
            customNameBox.m_94199_(64);
            if (editEntry != null && editEntry.customName() != null)
                customNameBox.m_94144_(editEntry.customName());
            this.m_142416_(customNameBox);
        }

        // ── 数量输入框（右侧商品展示下方，右对齐）──
        qtyBoxW = 56;
        qtyBoxH = priceBoxH;
        // The quantity row sits 4 units above the bottom of the info area.
        qtyBoxY = infoTop + infoH - qtyBoxH - 4;
        int qBtnW = 32;
        int uBtnW = 32;
        int qbGap = 3;
        // From right to left come the unlock button (32 wide), a 3-unit gap, the confirm button
        // (32), another 3-unit gap and the box (56). For example, with the info area's right edge
        // at 660, unlock starts at 624, confirm at 589 and the box at 530.
        int unlockBtnX = infoLeft + infoW - uBtnW - 4;      // 解锁按钮最右
        int qConfirmX = unlockBtnX - qbGap - qBtnW;         // 确定按钮次右
        qtyBoxX = qConfirmX - qbGap - qtyBoxW;              // 数量输入框最左
        qtyBox = new EditBox(this.f_96547_, qtyBoxX + 2, qtyBoxY + 1, qtyBoxW - 4, qtyBoxH - 2,
                Component.m_237113_(""));
        qtyBox.m_94182_(false);
        qtyBox.m_94153_(s -> s.matches("\\d*"));
        // At most 4 digits, so a typed quantity cannot exceed 9999.
        qtyBox.m_94199_(4);
        // 初始化：barter模式显示当前阶段的数量，普通模式显示数量
        if (barterMode) {
            // In barter mode the box shows the saved text for the active side. When editing a
            // normal entry it shows the stored quantity, with at least 1; for a new normal entry
            // it starts empty.
            qtyBox.m_94144_(selectingSecond ? barterGoodsQty : barterOfferQty);
        } else if (editEntry != null) {
            qtyBox.m_94144_(String.valueOf(Math.max(1, editEntry.quantity())));
        }
        this.m_142416_(qtyBox);
        // 确定按钮
        qtyConfirmBtn = new ShopButton(qConfirmX, qtyBoxY, qBtnW, qtyBoxH, Component.m_237113_("确定"),
                b -> onQtyConfirm());
        this.m_142416_(qtyConfirmBtn);
        // 解锁按钮
        unlockBtn = new ShopButton(unlockBtnX, qtyBoxY, uBtnW, qtyBoxH, Component.m_237113_("解锁"),
                b -> onUnlock());
        this.m_142416_(unlockBtn);
        // 非以物易物编辑时解除锁定
        if (editEntry == null || !"barter".equals(editEntry.entryType())) {
            // Runs on every setup, so both sides start unlocked unless a barter entry is being
            // edited.
            offerLocked = false;
            goodsLocked = false;
        }

        // ── 分隔线3 + 底部按钮 ──
        int sep3Y = modeBarY + modeBtnH + 2;
        btnRowY = sep3Y + 2;
        btnW = 65;
        btnH = 18;

        // 居中分区
        int totalBtnW = btnW * 2 + 12;
        // Two 65-unit buttons with a 12-unit gap, centred on cx.
        confirmBtnX = cx - totalBtnW / 2;
        backBtnX = confirmBtnX + btnW + 12;

        // Panel height is recomputed to end 5 units below the bottom buttons, for example
        // 388+18+5-18 = 393, replacing the provisional value; the minimum is 120.
        panelH = (btnRowY + btnH + 5) - panelTop;
        if (panelH < 120) panelH = 120;

        String confirmLabel = editIndex >= 0 ? "确认修改" : "确认添加";
        this.m_142416_(new ShopButton(confirmBtnX, btnRowY, btnW, btnH, Component.m_237113_(confirmLabel),
                b -> confirm()));
        // Cancel returns to the parent without sending anything.
        this.m_142416_(new ShopButton(backBtnX, btnRowY, btnW, btnH, Component.m_237113_("取消"),
                b -> f_96541_.m_91152_(parentScreen)));
    }

    // ── 滚动到选中物品 ─────────────────────────────────────────────────────

    private void scrollToItem(Item item) {
        // Scrolls the grid by the least amount needed to bring the item's row into view; it does
        // nothing when the item is null or absent from the current filtered list.
        if (item == null) return;
        int index = -1;
        for (int i = 0; i < filteredItems.size(); i++) {
            if (filteredItems.get(i).item == item) { index = i; break; }
        }
        if (index < 0) return;
        int visible = COLS * gridRows;
        int curRow = index / COLS;
        int scrollRow = scrollOffset / COLS;
        // An item above the view becomes the top row and one below becomes the bottom row; with 14
        // rows, index 200 is row 22, so the offset becomes (22-14+1)*9 = 81.
        if (curRow < scrollRow) {
            scrollOffset = curRow * COLS;
        } else if (curRow >= scrollRow + gridRows) {
            scrollOffset = (curRow - gridRows + 1) * COLS;
        }
        // Largest offset that still shows the last item: 200 items with 126 visible give
        // (200-126+8)/9*9 = 81. With fewer items than visible, the negative quotient truncates
        // toward zero and the max raises it to 0.
        int maxScroll = Math.max(0, (filteredItems.size() - visible + COLS - 1) / COLS * COLS);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    // ── 确定数量并锁定，切换到另一侧 ──────────────────────────────────

    private void onQtyConfirm() {
        // An empty box counts as 1. Outside barter mode nothing is stored, since normal quantities
        // are read directly in confirm().
        String raw = qtyBox != null ? qtyBox.m_94155_() : "1";
        if (raw.isEmpty()) raw = "1";
        // Locks the side being edited with its quantity. Once both sides are locked the view stays
        // where it is; otherwise it switches sides and loads the other side's saved text. For
        // example, confirming the offer with 3 while the goods side is unlocked stores "3", locks
        // the offer and shows the goods quantity.
        if (barterMode) {
            // 保存当前修改
            if (selectingSecond) { barterGoodsQty = raw; goodsLocked = true; }
            else { barterOfferQty = raw; offerLocked = true; }
            // 两者都已锁定：不切换选择
            if (offerLocked && goodsLocked) return;
            // 切换：出价 ↔ 商品
            selectingSecond = !selectingSecond;
            if (qtyBox != null) qtyBox.m_94144_(selectingSecond ? barterGoodsQty : barterOfferQty);
        }
    }

    // ── 解锁当前选择阶段的物品 ────────────────

    private void onUnlock() {
        // Only barter sides can be unlocked. The box text is stored as typed, even when empty, and
        // the same side stays active.
        if (!barterMode) return;
        // 保存当前数量，解锁当前物品
        String raw = qtyBox != null ? qtyBox.m_94155_() : "1";
        if (selectingSecond) {
            barterGoodsQty = raw;
            goodsLocked = false;
        } else {
            barterOfferQty = raw;
            offerLocked = false;
        }
        if (qtyBox != null) qtyBox.m_94144_(selectingSecond ? barterGoodsQty : barterOfferQty);
    }

    // ── 从背包选择 ────────────────────────────────────────────────────────

    public void selectFromInventory(ItemStack stack) {
        // Stacks for which m_41619_ is true are ignored. Otherwise the picked item and the stack
        // from m_41777_ fill the active barter side, or the normal selection, and that side's
        // strict flag is turned on.
        if (stack.m_41619_()) return;
        // Set even in barter mode, where confirm() sends the per-side flags in its place.
        strictMatch = true; // 背包选取默认严格匹配
        if (barterMode) {
            if (selectingSecond) {
                barterGoodsStrict = true;
                secondSelectedItem = stack.m_41720_();
                goodsStack = stack.m_41777_();
            } else {
                barterOfferStrict = true;
                selectedItem = stack.m_41720_();
                offerStack = stack.m_41777_();
            }
        } else {
            selectedItem = stack.m_41720_();
            selectedStack = stack.m_41777_();
        }
        // The scroll is computed against the current filter before the search text is cleared, so
        // an item hidden by the current query is not scrolled to.
        scrollToItem(stack.m_41720_());
        if (searchBox != null) searchBox.m_94144_("");
    }

    // ── 背包里是否已有该物品 ───────────────────────────────────────────────

    private boolean isItemInPlayerInventory(Item item) {
        // Returns false with no player; otherwise it looks for any stack in f_35974_, other than
        // one where m_41619_ is true, holding the item. It is called for each visible grid cell
        // every frame.
        if (this.f_96541_.f_91074_ == null) return false;
        for (ItemStack s : this.f_96541_.f_91074_.m_150109_().f_35974_) {
            if (!s.m_41619_() && s.m_41720_() == item) return true;
        }
        return false;
    }

    // ── 确认 ─────────────────────────────────────────────────────────────

    private void confirm() {
        // 以物易物模式
        if (barterMode) {
            // 保存当前输入的数量
            String rawAll = qtyBox != null ? qtyBox.m_94155_() : "1";
            // The box text is saved into the active side, and that side is locked before the
            // checks below, so a confirm that returns early still leaves it locked.
            if (selectingSecond) { barterGoodsQty = rawAll; goodsLocked = true; }
            else { barterOfferQty = rawAll; offerLocked = true; }

            // Both items are needed; otherwise nothing is sent and the screen stays open.
            if (selectedItem == null || secondSelectedItem == null) return;
            int offerQty, goodsQty;
            // Unparsable or empty text becomes 1, and values are clamped to 1..9999; for example
            // "0" becomes 1, and "12000" from a loaded entry becomes 9999.
            try { offerQty = Integer.parseInt(barterOfferQty); if (offerQty < 1) offerQty = 1; if (offerQty > 9999) offerQty = 9999; } catch (NumberFormatException e) { offerQty = 1; }
            try { goodsQty = Integer.parseInt(barterGoodsQty); if (goodsQty < 1) goodsQty = 1; if (goodsQty > 9999) goodsQty = 9999; } catch (NumberFormatException e) { goodsQty = 1; }
            ResourceLocation offerId = BuiltInRegistries.f_257033_.m_7981_(selectedItem);
            ResourceLocation goodsId = BuiltInRegistries.f_257033_.m_7981_(secondSelectedItem);
            String cName = customNameBox != null ? customNameBox.m_94155_().trim() : "";
            String action = editIndex >= 0 ? "edit_barter_item" : "add_barter_item";
            int finalIdx = editIndex >= 0 ? editIndex : -1;
            // Each tag is sent as the toString text of the tag from m_41783_, or as an empty
            // string when there is no stack or no tag.
            String goodsNbtStr = (goodsStack != null && !goodsStack.m_41619_() && goodsStack.m_41783_() != null)
                    ? goodsStack.m_41783_().toString() : "";
            String offerNbtStr = (offerStack != null && !offerStack.m_41619_() && offerStack.m_41783_() != null)
                    ? offerStack.m_41783_().toString() : "";
            // Compared with the normal-mode call below, the goods id fills the item position with
            // "sell" as the type, goodsQty sits in the price position, and offerQty fills both the
            // quantity position and the position after the offer id. Each side then sends its own
            // tag text and strict flag.
            ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                    action, categoryName, goodsId.toString(), "sell",
                    goodsQty, finalIdx, false, "",
                    offerQty, cName, offerId.toString(), offerQty,
                    goodsNbtStr, barterGoodsStrict, offerNbtStr, barterOfferStrict));
        }
        // 普通出售/购买模式
        else {
            if (selectedItem == null) return;
            // An empty price means 0 and a negative one is raised to 0; any other parse failure
            // returns without sending, which the digit filter and 9-character limit keep typed
            // input from causing.
            String priceStr = priceBox != null ? priceBox.m_94155_().trim() : "";
            if (priceStr.isEmpty()) priceStr = "0";
            int price;
            try { price = Integer.parseInt(priceStr); if (price < 0) price = 0; } catch (NumberFormatException e) { return; }
            int qty;
            try {
                String rawQty = qtyBox != null ? qtyBox.m_94155_() : "1";
                // Same 1..9999 clamp as in barter mode, with an empty or unparsable box giving 1.
                qty = Integer.parseInt(rawQty); if (qty < 1) qty = 1; if (qty > 9999) qty = 9999;
            } catch (NumberFormatException e) {
                qty = 1;
            }
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(selectedItem);
            String action = editIndex >= 0 ? "edit_item" : "add_item";
            int finalIdx = editIndex >= 0 ? editIndex : -1;
            String cName = customNameBox != null ? customNameBox.m_94155_().trim() : "";
            String nbtStr = (selectedStack != null && !selectedStack.m_41619_() && selectedStack.m_41783_() != null)
                    ? selectedStack.m_41783_().toString() : "";
            ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                    action, categoryName, id.toString(), tradeType.name().toLowerCase(),
                    price, finalIdx, false, "", qty, cName, null, 1, nbtStr, strictMatch));
        }

        // After sending, control returns to the parent, which is then asked to reload with
        // refreshFromConfig.
        f_96541_.m_91152_(parentScreen);
        parentScreen.refreshFromConfig();
    }

    // ── 渲染 ─────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partialTick) {
        // 保底获取 minecraft 与 font
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        // Same fallback as setup, in case drawing happens before setup has filled these fields.
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        // 背景遮罩（全屏，不受缩放影响）
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0000000);

        // ── 缩放变换：所有内容用虚拟坐标，Matrix缩放到实际渲染 ──
        int smx = mx; int smy = my; // 原始鼠标坐标用于 tooltip
        // 将鼠标坐标从实际屏幕转到虚拟坐标系（四舍五入避免偏差）
        mx = (int) Math.round((double) mx / sf);
        // Mouse values are divided by sf and rounded so the hit checks below use virtual units;
        // smx and smy keep the originals for tooltips drawn after the pose is restored.
        my = (int) Math.round((double) my / sf);
        // From here until the matching restore near the end, everything is drawn scaled by sf, so
        // the layout rectangles are used unchanged.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(sf, sf, 1.0f);

        // ── 主面板背景 ──
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, T.popupBg);

        // ── popup 顶部 accent 色带 ──
        g.m_280509_(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, T.accentStripe);

        // ── 页签风格标题 ──
        int tabW = this.f_96547_.m_92852_(this.f_96539_) + 16;
        int tabH = 14;
        int tabX = panelLeft + 10;
        int tabY = panelTop - tabH + 2;
        fillRoundedRect(g, tabX, tabY, tabW, tabH + 1, T.cellBorder);
        g.m_280509_(tabX + 2, tabY + tabH, tabX + tabW - 2, tabY + tabH + 1, T.popupBg); // 与下边框融合
        g.m_280430_(this.f_96547_, this.f_96539_, tabX + (tabW - this.f_96547_.m_92852_(this.f_96539_)) / 2, tabY + (tabH - this.f_96547_.f_92710_) / 2 + 1, 0xFFFFAA);

        // ── 子组件（在缩放矩阵内渲染） + 顶部搜索行 ──
        super.m_88315_(g, mx, my, partialTick);
        // Registered widgets have just been drawn with the virtual mouse position; the search
        // outline and placeholder go on top, the placeholder only when the box is empty and
        // unfocused.
        boolean searchFocused = searchBox != null && searchBox.m_93696_();
        drawBox(g, searchX, searchY, searchW, searchH, searchFocused);
        if (searchBox != null && searchBox.m_94155_().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(g, this.f_96547_, "搜索物品...", searchX + 6, searchY + 3, searchW - 12, 0x777777);
        }

        // ── 分隔线1 ──
        int sep1Y = searchY + searchH + 4;
        g.m_280509_(panelLeft + 4, sep1Y, panelLeft + panelW - 4, sep1Y + 1, SEP_COLOR);

        // ── 物品格（左侧）──
        g.m_280588_(v2s(gridX), v2s(gridTop), v2s(gridX + gridW), v2s(gridTop + gridH));
        // The clip rectangle is in real screen pixels, so the grid's virtual edges go through v2s.
        // The hover stack is cleared so that only an item hovered this frame gets a tooltip.
        gridHoverStack = ItemStack.f_41583_;
        // Draws at most COLS*gridRows items from scrollOffset on; with offset 81 and 200 items
        // that is indices 81..199.
        int visEnd = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int i = scrollOffset; i < visEnd; i++) {
            int localI = i - scrollOffset;
            int col = localI % COLS;
            int row = localI / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;

            // The selected fill takes precedence over the hover fill, and the selected outline
            // leaves its 2-unit corners open.
            boolean isHovered = mx >= x && mx < x + cellW && my >= y && my < y + cellH;
            boolean isSelected = (filteredItems.get(i).item == selectedItem);
            if (isSelected) {
                g.m_280509_(x + 1, y + 1, x + cellW - 1, y + cellH - 1, T.cellSelectedFill);
            } else if (isHovered) {
                g.m_280509_(x + 1, y + 1, x + cellW - 1, y + cellH - 1, T.cellHoveredFill);
            }

            // 选中描边边框
            if (isSelected) {
                int bc = T.catBorder;
                g.m_280509_(x + 2, y, x + cellW - 2, y + 1, bc);
                g.m_280509_(x + 2, y + cellH - 1, x + cellW - 2, y + cellH, bc);
                g.m_280509_(x, y + 2, x + 1, y + cellH - 2, bc);
                g.m_280509_(x + cellW - 1, y + 2, x + cellW, y + cellH - 2, bc);
            }

            ItemStack stack = renderable(filteredItems.get(i));
            ItemIcons.render(g, stack, x + (cellW - 16) / 2, y + (cellH - 16) / 2);

            // 记录 hover 物品（在 scissor 区域内才记录）
            if (isHovered) gridHoverStack = stack.m_41777_();

            // 背包已有该物品 → 右下角小角标
            if (isItemInPlayerInventory(filteredItems.get(i).item)) {
                // A 4-unit square in the cell's lower-right corner marks items the player already
                // carries.
                g.m_280509_(x + cellW - 5, y + cellH - 5, x + cellW - 1, y + cellH - 1, T.cellInInventory);
            }
        }

        // Ends the clip started above, before the scrollbar, which lies outside the grid, is
        // drawn.
        g.m_280618_();
        // hover 物品的 tooltip 在 popPose 之后统一渲染

        // ── 物品格滚动条 ──
        int totalRows = COLS * gridRows;
        // Uses the same maximum offset as scrollToItem. The 3-unit bar appears only when scrolling
        // is possible; the thumb height is visible/total of the track, at least 6. With gridH 280,
        // 126 visible and 200 items, the thumb is 176 and travels over 104 units.
        int maxOffs = Math.max(0, (filteredItems.size() - totalRows + COLS - 1) / COLS * COLS);
        if (maxOffs > 0) {
            int barX = gridX + gridW + 2;
            int barW = 3;
            g.m_280509_(barX, gridTop, barX + barW, gridTop + gridH, T.scrollbarTrack);
            int thumbH = Math.max(6, gridH * totalRows / filteredItems.size());
            int thumbY = gridTop + (gridH - thumbH) * scrollOffset / maxOffs;
            g.m_280509_(barX, thumbY, barX + barW, thumbY + thumbH, T.scrollbarThumb);
        }

        // ── 物品展示区（右侧）──
        g.m_280509_(infoLeft, infoTop, infoLeft + infoW, infoTop + infoH, T.infoPanelBg);

        // Barter mode draws both sides; otherwise the single selection is shown, or a hint when
        // nothing is chosen.
        if (barterMode) {
            renderBarterInfo(g);
        } else if (selectedItem != null) {
            // 使用带 NBT 的变体 stack 渲染图标
            ItemStack iconStack = (selectedStack != null && !selectedStack.m_41619_()
                    && selectedStack.m_41720_() == selectedItem) ? selectedStack : new ItemStack(selectedItem);
            // 图标居中
            int iconSize = 32;
            int iconX = infoLeft + (infoW - iconSize) / 2;
            int iconY = infoTop + 8;
            ItemIcons.render(g, iconStack, iconX, iconY);

            // A non-blank custom name is shown in place of the stack's own name, so the panel
            // reads as the entry will.
            String rawName = (customNameBox != null && !customNameBox.m_94155_().trim().isEmpty())
                    ? customNameBox.m_94155_().trim()
                    : iconStack.m_41786_().getString();
            int nameY = iconY + iconSize + 6;
            FontUtil.drawAutoFitCentered(g, this.f_96547_, rawName, infoLeft + infoW / 2, nameY, infoW - 8, T.textCategoryName);

            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(selectedItem);
            String idStr = id.toString();
            int detailY = nameY + 10;
            FontUtil.drawAutoFitCentered(g, this.f_96547_, idStr, infoLeft + infoW / 2, detailY, infoW - 8, 0x888888);

            // 显示是否已拥有
            if (isItemInPlayerInventory(selectedItem)) {
                detailY += 10;
                FontUtil.drawAutoFitCentered(g, this.f_96547_, "背包已拥有", infoLeft + infoW / 2, detailY, infoW - 8, 0x88FFAA);
            }

            // 类型标签
            detailY += 10;
            String typena = "交易模式: " + (tradeType == ShopEntry.TradeType.BUY ? "购买" : "出售");
            FontUtil.drawAutoFitCentered(g, this.f_96547_, typena, infoLeft + infoW / 2, detailY, infoW - 8, 0xFFAA00);

            // 匹配方式显示
            detailY += 10;
            // The tag suffix is added whenever selectedStack carries a tag from m_41783_, even
            // while strictMatch is off.
            String matchLabel = strictMatch ? "严格匹配" : "ID相同";
            if (selectedStack != null && !selectedStack.m_41619_() && selectedStack.m_41783_() != null)
                matchLabel += " (含NBT)";
            FontUtil.drawAutoFitCentered(g, this.f_96547_, matchLabel, infoLeft + infoW / 2, detailY, infoW - 8, 0xFF88AA);
        } else {
            String hint = "请选择一个物品";
            FontUtil.drawAutoFitCentered(g, this.f_96547_, hint, infoLeft + infoW / 2, infoTop + infoH / 2, infoW - 8, 0x777777);
        }

        // 在数量输入框上方显示兑换预览文本
        int previewY = qtyBoxY - this.f_96547_.f_92710_ - 2;
        // The preview line reads the price and quantity boxes live each frame, so it changes as
        // the user types.
        String previewPrice = priceBox != null ? priceBox.m_94155_() : "";
        String previewQtyStr = qtyBox != null ? qtyBox.m_94155_() : "1";
        if (barterMode) {
            String offName = selectedItem != null ? selectedItem.m_7626_(new ItemStack(selectedItem)).getString() : "?";
            String goodsName = secondSelectedItem != null ? secondSelectedItem.m_7626_(new ItemStack(secondSelectedItem)).getString() : "?";
            // 当前选择侧显示实时输入数量，另一侧锁定后显示保存的数量
            String offQtyStr = offerLocked ? "x" + barterOfferQty : "";
            String goodsQtyStr = goodsLocked ? "x" + barterGoodsQty : "";
            String activeQty = "x" + previewQtyStr;
            String preview;
            if (!selectingSecond) {
                preview = offName + activeQty + " → " + goodsName + goodsQtyStr;
            } else {
                preview = offName + offQtyStr + " → " + goodsName + activeQty;
            }
            FontUtil.drawAutoFitText(g, this.f_96547_, preview, infoLeft + 4, previewY, infoW - 8, 0xFFD700);
        } else if (selectedItem != null) {
            String priceVal = previewPrice.isEmpty() ? "0" : previewPrice;
            String itemName = selectedItem.m_7626_(new ItemStack(selectedItem)).getString();
            // The quantity suffix is left off when the box is empty or exactly "1".
            String qtyStr = (!previewQtyStr.isEmpty() && !previewQtyStr.equals("1")) ? "x" + previewQtyStr : "";
            String preview = "¥" + priceVal + " → " + itemName + qtyStr;
            FontUtil.drawAutoFitText(g, this.f_96547_, preview, infoLeft + 4, previewY, infoW - 8, 0xFFD700);
        }

        // ── 分隔线2 ──
        int sep2Y = jeiTop + jeiH + 2;
        g.m_280509_(panelLeft + 4, sep2Y, panelLeft + panelW - 4, sep2Y + 1, SEP_COLOR);

        // ── JEI 行 ──
        renderJeiRow(g, mx, my);

        // ── 分隔线3 + 模式栏 ──
        int sep3Y = modeBarY + modeBtnH + 2;
        g.m_280509_(panelLeft + 4, sep3Y, panelLeft + panelW - 4, sep3Y + 1, SEP_COLOR);

        // "模式切换:" 标签
        int modeLblX = panelLeft + 10;
        String modeLbl = "模式切换:";
        g.m_280488_(this.f_96547_, modeLbl, modeLblX, modeBarY + (modeBtnH - this.f_96547_.f_92710_) / 2, T.textMuted);

        // 模式按钮（小方块，带选中高亮）
        int activeMX = (tradeType == ShopEntry.TradeType.SELL) ? modeSellBtnX : modeBuyBtnX;
        // Highlights the current trade type; both labels are drawn in barter mode too, although
        // barter requests do not send the type.
        g.m_280509_(activeMX, modeBarY, activeMX + modeBtnW, modeBarY + modeBtnH, 0x444488FF);

        FontUtil.drawAutoFitCentered(g, this.f_96547_, "出售模式", modeSellBtnX + modeBtnW / 2, modeBarY + (modeBtnH - this.f_96547_.f_92710_) / 2, modeBtnW - 4, 0xFFFFFF);
        FontUtil.drawAutoFitCentered(g, this.f_96547_, "购买模式", modeBuyBtnX + modeBtnW / 2, modeBarY + (modeBtnH - this.f_96547_.f_92710_) / 2, modeBtnW - 4, 0xFFFFFF);

        // 严格匹配按钮（仅非以物易物模式显示）
        if (!barterMode) {
            // Drawn only outside barter mode, matching the check in the click handler that toggles
            // it.
            g.m_280509_(matchBtnX, modeBarY, matchBtnX + matchBtnW, modeBarY + modeBtnH,
                    strictMatch ? T.strictMatchOn : T.strictMatchOff);
            String matchLabel = strictMatch ? "严格匹配" : "ID相同";
            FontUtil.drawAutoFitCentered(g, this.f_96547_, matchLabel, matchBtnX + matchBtnW / 2,
                    modeBarY + (modeBtnH - this.f_96547_.f_92710_) / 2, matchBtnW - 4, T.textPrimary);
        }

        // 价格输入框
        boolean priceFocused = priceBox != null && priceBox.m_93696_();
        drawBox(g, priceBoxX, priceBoxY, priceBoxW, priceBoxH, priceFocused);
        if (priceBox != null && priceBox.m_94155_().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(g, this.f_96547_, "输入价格", priceBoxX + 6, priceBoxY + 3, priceBoxW - 12, 0x777777);
        }

        // 自定义名称输入框
        boolean nameFocused = customNameBox != null && customNameBox.m_93696_();
        if (customNameBox != null) drawBox(g, customNameX, customNameY, customNameW, customNameH, nameFocused);
        if (customNameBox != null && customNameBox.m_94155_().isEmpty() && !nameFocused) {
            FontUtil.drawAutoFitText(g, this.f_96547_, "自定义物品名", customNameX + 6, customNameY + 3, customNameW - 12, 0x777777);
        }

        // 数量输入框（带标签）
        boolean qtyFocused = qtyBox != null && qtyBox.m_93696_();
        String qtyLabel = barterMode ? (selectingSecond ? "商品数量:" : "出价数量:") : "数量:";
        int qtyLblW = this.f_96547_.m_92895_(qtyLabel);
        // The label is placed left of the box, but not left of infoLeft+2, and is fitted into
        // whatever width remains.
        int qtyLblX = Math.max(infoLeft + 2, qtyBoxX - qtyLblW - 4);
        FontUtil.drawAutoFitText(g, this.f_96547_, qtyLabel, qtyLblX, qtyBoxY + (qtyBoxH - this.f_96547_.f_92710_) / 2, qtyBoxX - qtyLblX - 2, 0xCCCCCC);
        drawBox(g, qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH, qtyFocused);
        if (qtyBox != null && qtyBox.m_94155_().isEmpty() && !qtyFocused) {
            FontUtil.drawAutoFitText(g, this.f_96547_, "数量", qtyBoxX + 6, qtyBoxY + 3, qtyBoxW - 12, 0x777777);
        }

        // Restores the pose; the tooltips below use the unscaled smx and smy. Their hover tests
        // are inclusive on the right and bottom edges, unlike the grid's.
        g.m_280168_().m_85849_();
        if (mx >= bpBtnX && mx <= bpBtnX + bpBtnW && my >= bpBtnY && my <= bpBtnY + bpBtnH)
            g.m_280557_(this.f_96547_, Component.m_237113_("点击进入背包选择"), smx, smy);
        if (!barterMode && mx >= matchBtnX && mx <= matchBtnX + matchBtnW && my >= modeBarY && my <= modeBarY + modeBtnH)
            g.m_280557_(this.f_96547_, Component.m_237113_("商品匹配方式：严格匹配需物品ID+NBT完全一致"), smx, smy);
        // 网格格位的 hover tooltip 需要在 popPose 之后使用原始坐标渲染
        if (!gridHoverStack.m_41619_()) {
            // Covers items hovered in either the grid or the strip, since both write
            // gridHoverStack.
            g.m_280153_(this.f_96547_, gridHoverStack, smx, smy);
        }
    }

    /**
     * Virtual-to-real conversion by multiplying by sf and rounding; for example gridX 240 at sf
     * 1.5 becomes 360.
     */
    private int v2s(double vx) {
        return (int) Math.round(vx * sf);
    }

    // ── 以物易物 UI 渲染 ────────────────────────────────────────────────
    private void renderBarterInfo(GuiGraphics g) {
        // Splits the info area into an offer half on the left and a goods half on the right. Each
        // half has a state label, a 24-unit icon outlined in a state colour, the name, a
        // match-rule line and, when locked, the saved quantity. The click handler recomputes these
        // same row offsets for its hotspots, so both must change together.
        int halfW = infoW / 2;
        int iconSz = 24;
        int iconTopY = infoTop + 16;
        // 绘制出价 / 商品标签（带锁定/选中指示）
        String offLabel = !offerLocked
                ? (selectingSecond ? "出价" : "出价 [选择中]")
                : "出价 [已锁定]";
        String goodsLabel = !goodsLocked
                ? (selectingSecond ? "商品 [选择中]" : "商品")
                : "商品 [已锁定]";
        // The active side's label is orange and the other side's is grey.
        FontUtil.drawAutoFitCentered(g, this.f_96547_, offLabel, infoLeft + halfW / 2, infoTop + 4, halfW - 4,
                selectingSecond ? 0x888888 : 0xFFAA00);
        FontUtil.drawAutoFitCentered(g, this.f_96547_, goodsLabel, infoLeft + halfW + halfW / 2, infoTop + 4, halfW - 4,
                selectingSecond ? 0xFFAA00 : 0x888888);

        // 左：出价物品
        Item offItem = selectedItem;
        Item goodsItem = secondSelectedItem;
        if (offItem != null) {
            int ix = infoLeft + (halfW - iconSz) / 2;
            // 使用带 NBT 的变体 stack 渲染图标
            ItemStack offStack = (offerStack != null && !offerStack.m_41619_()
                    && offerStack.m_41720_() == offItem) ? offerStack : new ItemStack(offItem);
            ItemIcons.render(g, offStack, ix, iconTopY);
            // 锁定为绿色边框；非当前选择侧为灰色；选择中为蓝色
            int bc = (offerLocked) ? 0xFF44FF44 : (selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix, iconTopY, iconSz, bc);
            String nm = offItem.m_7626_(offStack).getString();
            int nameY = iconTopY + iconSz + 2;
            FontUtil.drawAutoFitCentered(g, this.f_96547_, nm, infoLeft + halfW / 2, nameY, halfW - 4,
                    offerLocked ? 0x88FF88 : (selectingSecond ? 0x888888 : 0x88CCFF));
            // 出价严格匹配状态（名称下方）
            int modeY = nameY + this.f_96547_.f_92710_ + 2;
            String offMatchStr = barterOfferStrict ? "严格NBT" : "物品ID";
            FontUtil.drawAutoFitCentered(g, this.f_96547_, offMatchStr, infoLeft + halfW / 2, modeY, halfW - 4,
                    barterOfferStrict ? 0xFFD700 : 0x888888);
            // 已锁定：显示出价数量
            if (offerLocked) {
                String oqStr = "x" + barterOfferQty;
                FontUtil.drawAutoFitCentered(g, this.f_96547_, oqStr, infoLeft + halfW / 2, modeY + this.f_96547_.f_92710_ + 2, halfW - 4, 0x88FF88);
            }
        } else {
            // With no offered item, the hint depends only on which side is active, not on the lock
            // flags.
            String hint = selectingSecond ? "已锁定" : "选择物品";
            FontUtil.drawAutoFitCentered(g, this.f_96547_, hint, infoLeft + halfW / 2, iconTopY + iconSz / 2, halfW - 4, 0x777777);
        }

        // 中间 → 箭头
        String arrow = " → ";
        // The arrow is centred on the dividing line between the halves, level with the icon's
        // middle.
        g.m_280488_(this.f_96547_, arrow, infoLeft + halfW - this.f_96547_.m_92895_(arrow) / 2, iconTopY + iconSz / 2 - this.f_96547_.f_92710_ / 2, 0xFFAA00);

        // 右：商品物品
        if (goodsItem != null) {
            int ix = infoLeft + halfW + (halfW - iconSz) / 2;
            // 使用带 NBT 的变体 stack 渲染图标
            ItemStack goodsRenderStack = (goodsStack != null && !goodsStack.m_41619_()
                    && goodsStack.m_41720_() == goodsItem) ? goodsStack : new ItemStack(goodsItem);
            ItemIcons.render(g, goodsRenderStack, ix, iconTopY);
            int bc = (goodsLocked) ? 0xFF44FF44 : (!selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix, iconTopY, iconSz, bc);
            String nm = goodsItem.m_7626_(goodsRenderStack).getString();
            int nameY = iconTopY + iconSz + 2;
            FontUtil.drawAutoFitCentered(g, this.f_96547_, nm, infoLeft + halfW + halfW / 2, nameY, halfW - 4,
                    goodsLocked ? 0x88FF88 : (!selectingSecond ? 0x888888 : 0x88CCFF));
            // 商品严格匹配状态（名称下方）
            int modeY = nameY + this.f_96547_.f_92710_ + 2;
            String goodsMatchStr = barterGoodsStrict ? "严格NBT" : "物品ID";
            FontUtil.drawAutoFitCentered(g, this.f_96547_, goodsMatchStr, infoLeft + halfW + halfW / 2, modeY, halfW - 4,
                    barterGoodsStrict ? 0xFFD700 : 0x888888);
            // 已锁定：显示商品数量
            if (goodsLocked) {
                String gqStr = "x" + barterGoodsQty;
                FontUtil.drawAutoFitCentered(g, this.f_96547_, gqStr, infoLeft + halfW + halfW / 2, modeY + this.f_96547_.f_92710_ + 2, halfW - 4, 0x88FF88);
            }
        } else {
            // Mirrors the offer-side rule: the hint depends on which side is active, not on the
            // lock flag.
            String hint = !selectingSecond ? "已锁定" : "选择物品";
            FontUtil.drawAutoFitCentered(g, this.f_96547_, hint, infoLeft + halfW + halfW / 2, iconTopY + iconSz / 2, halfW - 4, 0x777777);
        }
    }

    // ── 绘制物品边框（指定颜色） ───────────────────────────────────────────
    private void drawItemBorderColor(GuiGraphics g, int x, int y, int size, int color) {
        // Closed one-unit square outline with the corners filled, unlike drawBox.
        g.m_280509_(x, y, x + size, y + 1, color);
        g.m_280509_(x, y + size - 1, x + size, y + size, color);
        g.m_280509_(x, y, x + 1, y + size, color);
        g.m_280509_(x + size - 1, y, x + size, y + size, color);
    }

    private void renderJeiRow(GuiGraphics g, int mx, int my) {
        // Draws nothing for an empty list, and leaves jeiOffset untouched in that case.
        if (filteredItems.isEmpty()) return;
        int jeiStartX = panelLeft + 10;
        int fullW = panelW - 20;
        // Each slot takes 21 units (20 plus a 1-unit gap), so a 440-wide panel fits 420/21 = 20
        // slots.
        int itemsPerJeiRow = fullW / (jeiItemW + 1);
        itemsPerJeiRow = Math.max(1, itemsPerJeiRow);
        // The offset is clamped here during drawing, so a shrunken list never leaves the strip
        // past its end; with 25 items and 20 slots the largest offset is 5.
        jeiOffset = Math.min(jeiOffset, Math.max(0, filteredItems.size() - itemsPerJeiRow));
        jeiOffset = Math.max(0, jeiOffset);

        for (int i = 0; i < itemsPerJeiRow && jeiOffset + i < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;

            boolean hover = mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH;
            boolean sel = filteredItems.get(idx).item == selectedItem;
            if (sel) g.m_280509_(x, y, x + jeiItemW, y + jeiItemH, 0x404488FF);
            else if (hover) g.m_280509_(x, y, x + jeiItemW, y + jeiItemH, 0x30FFFFFF);

            int bc = 0x66444444;
            g.m_280509_(x + 2, y, x + jeiItemW - 2, y + 1, bc);
            g.m_280509_(x + 2, y + jeiItemH - 1, x + jeiItemW - 2, y + jeiItemH, bc);
            g.m_280509_(x, y + 2, x + 1, y + jeiItemH - 2, bc);
            g.m_280509_(x + jeiItemW - 1, y + 2, x + jeiItemW, y + jeiItemH - 2, bc);

            ItemIcons.render(g, renderable(filteredItems.get(idx)), x + (jeiItemW - 16) / 2, y + (jeiItemH - 16) / 2);
            // The strip writes the shared hover stack, so its items get the same tooltip after the
            // pose is restored.
            if (hover) gridHoverStack = renderable(filteredItems.get(idx)).m_41777_();
        }
    }

    // ── 鼠标事件 ─────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // 坐标转虚拟空间（与 render 一致）
        mx = Math.round(mx / sf);
        my = Math.round(my / sf);
        // Coordinates were converted to virtual units just above, exactly as drawing does.
        // Registered widgets get the first chance because they were laid out in the same space.
        if (super.m_6375_(mx, my, button)) return true;

        // 模式按钮
        if (my >= modeBarY && my <= modeBarY + modeBtnH) {
            // Mode bar hit tests include both edges; sell and buy can be switched in barter mode
            // too.
            if (mx >= modeSellBtnX && mx <= modeSellBtnX + modeBtnW) {
                tradeType = ShopEntry.TradeType.SELL;
                return true;
            }
            if (mx >= modeBuyBtnX && mx <= modeBuyBtnX + modeBtnW) {
                tradeType = ShopEntry.TradeType.BUY;
                return true;
            }
            // 严格匹配（仅非以物易物）
            if (!barterMode && mx >= matchBtnX && mx <= matchBtnX + matchBtnW) {
                // Toggled only outside barter mode, where the button is visible.
                strictMatch = !strictMatch;
                return true;
            }
        }

        // 物品格点击
        int visEnd = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        // Repeats the drawing loop's cell geometry so a click maps to the same item that was drawn
        // there.
        for (int i = scrollOffset; i < visEnd; i++) {
            int col = (i - scrollOffset) % COLS;
            int row = (i - scrollOffset) / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;
            if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
                ItemInfo clickInfo = filteredItems.get(i);
                Item clickItem = clickInfo.item;
                // In barter mode the click writes to the active side only if that side is
                // unlocked. In normal mode, a right click (button 1) on the current item clears it
                // and any other click selects the item. Either way, the grid is then scrolled to
                // keep the item in view.
                if (barterMode) {
                    if (selectingSecond) {
                        if (!goodsLocked) applySelection(clickInfo, true);
                    } else {
                        if (!offerLocked) applySelection(clickInfo, false);
                    }
                } else {
                    // 右键点击已选中物品 -> 取消选中
                    if (button == 1 && clickItem == selectedItem) {
                        selectedItem = null;
                        selectedStack = null;
                    } else {
                        applySelection(clickInfo, false);
                    }
                }
                scrollToItem(clickItem);
                return true;
            }
        }

        // 物品格滚动条拖拽检测
        int totalRows = COLS * gridRows;
        // Scrollbar clicks are only handled while scrolling is possible, using the same bar
        // rectangle as drawing.
        int maxOffs = Math.max(0, (filteredItems.size() - totalRows + COLS - 1) / COLS * COLS);
        if (maxOffs > 0) {
            int barX = gridX + gridW + 2;
            int barW = 3;
            if (mx >= barX && mx < barX + barW && my >= gridTop && my < gridTop + gridH) {
                int thumbH = Math.max(6, (int)((double)gridH * totalRows / Math.max(1, filteredItems.size())));
                int thumbY = gridTop + (gridH - thumbH) * scrollOffset / maxOffs;
                // 点在滑块上 -> 记录起始鼠标和偏移；点在轨道 -> 跳转到该位置
                if (my >= thumbY && my <= thumbY + thumbH) {
                    // A press on the thumb starts a drag that the drag handler follows until the
                    // button is released.
                    isDraggingScrollbar = true;
                    dragStartMouseY = (int) my;
                    dragStartOffset = scrollOffset;
                } else {
                    // A press on the track jumps proportionally: my is a double, so the ratio is a
                    // fraction. Clicking 140 below gridTop with gridH 280 and maxOffs 81 gives 40,
                    // which snaps to 36.
                    scrollOffset = (int)((my - gridTop) / gridH * maxOffs);
                    scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffs));
                    scrollOffset = (scrollOffset / COLS) * COLS;
                }
                return true;
            }
        }

        // 以物易物：点击右侧展示区 → 热区检测（模式标签 / 物品图标 / 边框）
        if (barterMode && mx >= infoLeft && mx < infoLeft + infoW
                && my >= infoTop && my < infoTop + infoH) {
            // These offsets copy the barter drawing layout, so each hotspot lines up with the row
            // it covers.
            int halfW = infoW / 2;
            int iconSz = 24;
            int iconTopY = infoTop + 16;
            int nameY = iconTopY + iconSz + 2;
            int modeY = nameY + this.f_96547_.f_92710_ + 2;
            int modeBottom = modeY + this.f_96547_.f_92710_;
            int detailBot = modeBottom + 6;
            boolean onOffer = mx >= infoLeft && mx < infoLeft + halfW;
            boolean onGoods = mx >= infoLeft + halfW && mx < infoLeft + infoW;

            // 精确热区：模式标签（物品ID/严格NBT）→ 切换匹配模式
            if (my >= modeY && my < modeBottom) {
                // Clicking a side's match-rule line toggles that side's strict flag, whether or
                // not the side is locked.
                if (onOffer && selectedItem != null) {
                    barterOfferStrict = !barterOfferStrict;
                    return true;
                }
                if (onGoods && secondSelectedItem != null) {
                    barterGoodsStrict = !barterGoodsStrict;
                    return true;
                }
            }
            // 图标/名称 → 物品格定位
            if (my >= iconTopY && my < detailBot) {
                // The icon, name and rule rows scroll the grid to that side's item.
                if (onOffer && selectedItem != null) {
                    scrollToItem(selectedItem);
                    return true;
                }
                if (onGoods && secondSelectedItem != null) {
                    scrollToItem(secondSelectedItem);
                    return true;
                }
            }
            // 其他区域（边框） → 直接切换：左→出价，右→商品
            boolean nowSelectingSecond = mx >= infoLeft + infoW / 2;
            // Switching sides saves the box text into the old side and loads the new side's saved
            // text, keeping both quantities intact.
            if (nowSelectingSecond != selectingSecond) {
                String rawAll = qtyBox != null ? qtyBox.m_94155_() : "1";
                if (selectingSecond) barterGoodsQty = rawAll; else barterOfferQty = rawAll;
                selectingSecond = nowSelectingSecond;
                if (qtyBox != null) qtyBox.m_94144_(selectingSecond ? barterGoodsQty : barterOfferQty);
            }
            // Any other press inside the info area is consumed here, so it never reaches the strip
            // or focus handling below.
            return true;
        }

        // JEI 点击
        boolean jeiHit = clickJeiRow(mx, my, button);
        if (jeiHit) return true;

        // 普通模式：点击右侧展示区 → 物品格定位
        if (!barterMode && selectedItem != null
                && mx >= infoLeft && mx < infoLeft + infoW
                && my >= infoTop && my < infoTop + infoH) {
            // In normal mode, a click on the info area scrolls the grid back to the selected item.
            scrollToItem(selectedItem);
            return true;
        }

        // 点击空白处取消所有 EditBox 焦点，避免输入框卡住
        for (GuiEventListener w : this.m_6702_()) {
            // An unhandled click removes focus from every EditBox returned by m_6702_, which lets
            // typed letters go to the search box again.
            if (w instanceof EditBox eb) eb.m_93692_(false);
        }
        if (barterMode && priceBox != null) priceBox.m_93692_(false);
        // Returns false so the click counts as unhandled.
        return false;
    }

    /** 处理 JEI 行的点击 */
    private boolean clickJeiRow(double mx, double my, int button) {
        // Uses the same slot geometry as renderJeiRow and the jeiOffset last clamped by drawing.
        if (filteredItems.isEmpty()) return false;
        int jeiStartX = panelLeft + 10;
        int fullW = panelW - 20;
        int itemsPerJeiRow = fullW / (jeiItemW + 1);
        itemsPerJeiRow = Math.max(1, itemsPerJeiRow);
        for (int i = 0; i < itemsPerJeiRow && jeiOffset + i < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            if (mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH) {
                ItemInfo clickInfo = filteredItems.get(idx);
                Item clickItem = clickInfo.item;
                if (barterMode) {
                    if (selectingSecond) {
                        if (!goodsLocked) {
                            applySelection(clickInfo, true);
                        }
                    } else {
                        if (!offerLocked) {
                            applySelection(clickInfo, false);
                        }
                    }
                } else {
                    // 普通模式：右键已选中物品 -> 取消选中
                    if (button == 1 && clickItem == selectedItem) {
                        selectedItem = null;
                        selectedStack = null;
                    } else {
                        applySelection(clickInfo, false);
                    }
                }
                scrollToItem(clickItem);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Converts to virtual units so the drag math matches the layout.
        mx = Math.round(mx / sf);
        my = Math.round(my / sf);
        // 拖动滚动条：拖动开始后跟随鼠标，允许超出边界
        if (isDraggingScrollbar) {
            // The new offset is the start offset plus distance moved divided by track length times
            // maxOffs, then clamped and snapped. Dragging 52 units on a 104-unit track with
            // maxOffs 81 adds 40, so starting from 0 it lands on 36.
            int totalRows = COLS * gridRows;
            int maxOffs = Math.max(0, (filteredItems.size() - totalRows + COLS - 1) / COLS * COLS);
            if (maxOffs > 0) {
                int thumbH = Math.max(6, (int)((double)gridH * totalRows / Math.max(1, filteredItems.size())));
                int trackH = gridH - thumbH;
                double relDelta = my - dragStartMouseY;
                int newOffset = dragStartOffset + (int)(relDelta / trackH * maxOffs);
                scrollOffset = Math.max(0, Math.min(newOffset, maxOffs));
                scrollOffset = (scrollOffset / COLS) * COLS;
            }
            // The drag is consumed even when the list no longer needs scrolling.
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // The drag ends before the release is forwarded with converted coordinates.
        isDraggingScrollbar = false;
        return super.m_6348_(Math.round(mx / sf), Math.round(my / sf), button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // 坐标转虚拟空间，确保左/右分界正确
        mx = Math.round(mx / sf);
        // Converts to virtual units so the left and right halves are split at the panel's real
        // centre.
        my = Math.round(my / sf);
        // 鼠标在面板左半 → 物品格滚动
        // 鼠标在面板右半 → JEI 滚动
        int halfW = panelLeft + panelW / 2;
        // Left of centre scrolls the grid one row per notch and right of it scrolls the strip one
        // item; a negative delta moves forward. Offset 72 with maximum 81 and delta -1 goes to 81.
        if (mx < halfW) {
            int totalRows = COLS * gridRows;
            int maxO = Math.max(0, (filteredItems.size() - totalRows + COLS - 1) / COLS * COLS);
            if (delta < 0) scrollOffset = Math.min(scrollOffset + COLS, maxO);
            else if (delta > 0) scrollOffset = Math.max(0, scrollOffset - COLS);
        } else {
            int fw = panelW - 20;
            int jer = fw / (jeiItemW + 1);
            jer = Math.max(1, jer);
            if (delta < 0) jeiOffset = Math.min(jeiOffset + 1, Math.max(0, filteredItems.size() - jer));
            else if (delta > 0) jeiOffset = Math.max(0, jeiOffset - 1);
        }
        // Always reports the wheel event as handled.
        return true;
    }

    // ── 键盘 ─────────────────────────────────────────────────────────────

    @Override
    public boolean m_5534_(char c, int m) {
        // A focused search box gets the character through the default handling.
        if (searchBox != null && searchBox.m_93696_()) return super.m_5534_(c, m);
        boolean anyFocused = (priceBox != null && priceBox.m_93696_())
                || (customNameBox != null && customNameBox.m_93696_())
                || (qtyBox != null && qtyBox.m_93696_());
        // With no field focused, letters, digits and spaces are appended to the search box, so
        // typing anywhere searches; other characters go to the default handling.
        if (!anyFocused) {
            if (Character.isLetterOrDigit(c) || c == ' ') {
                if (searchBox != null) searchBox.m_94144_(searchBox.m_94155_() + c);
                return true;
            }
        }
        return super.m_5534_(c, m);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mod) {
        if (searchBox != null && searchBox.m_93696_()) return super.m_7933_(key, scan, mod);
        boolean anyFocused = (priceBox != null && priceBox.m_93696_())
                || (customNameBox != null && customNameBox.m_93696_())
                || (qtyBox != null && qtyBox.m_93696_());
        if (anyFocused) return super.m_7933_(key, scan, mod);
        // With no field focused, key 256 returns to the parent without sending anything.
        if (key == 256) { // ESC
            if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
            f_96541_.m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(key, scan, mod);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // ── 内部方法 ─────────────────────────────────────────────────────────

    private void applyFilter() {
        // Keeps items whose id text contains the query or whose searchLower matches it through
        // PinyinUtil.matches; an empty query keeps everything. The result is sorted by
        // ItemSortUtil with id and lowercase name as keys.
        String q = searchQuery.toLowerCase();
        filteredItems = allItems.stream()
                .filter(info -> q.isEmpty()
                        || info.id.toString().contains(q)
                        || PinyinUtil.matches(info.searchLower, q))
                .sorted(ItemSortUtil.comparator(sortMode, i -> i.id, i -> i.nameLower))
                .collect(Collectors.toList());
        // The offset is only lowered and then snapped, so a shorter result never leaves the grid
        // past its end. During the first setup gridRows is still 0 here, so visible is 0.
        int visible = COLS * gridRows;
        int maxScroll = Math.max(0, (filteredItems.size() - visible + COLS - 1) / COLS * COLS);
        scrollOffset = Math.min(scrollOffset, maxScroll);
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    private void rebuildItems() {
        // Rebuilds allItems from the whole item registry, skipping a null id and minecraft:air.
        allItems.clear();
        // Sample stacks from ItemSampleStacks.snapshot are used for icons and display names; a
        // missing sample, or one where m_41619_ is true, falls back to a plain stack.
        Map<Item, ItemStack> samples = ItemSampleStacks.snapshot();
        var reg = BuiltInRegistries.f_257033_;
        for (Item item : reg) {
            ResourceLocation id = reg.m_7981_(item);
            if (id == null || id.toString().equals("minecraft:air")) continue;
            ItemStack baseStack = new ItemStack(item);
            String baseName = item.m_7626_(baseStack).getString();
            // 样本 stack 用于渲染和显示名字
            ItemStack sample = samples.get(item);
            if (sample == null || sample.m_41619_()) sample = new ItemStack(item);
            Component disp = item.m_7626_(sample);
            String dispStr = disp.getString();
            // Base name A and sample name B give "A B", so a search can match either name;
            // identical names are not repeated.
            String searchStr = dispStr.equals(baseName) ? dispStr : baseName + " " + dispStr;
            // The name, pinyin and search text come from the sample's display name, and each entry
            // built here gets a null variant tag.
            allItems.add(new ItemInfo(item, id, disp, dispStr.toLowerCase(),
                    PinyinUtil.toPinyin(dispStr).toLowerCase(), searchStr.toLowerCase(), null, sample));
        }
        applyFilter();
    }

    // ── 选择变体 ─────────────────────────────────────────────────────────
    private void applySelection(ItemInfo info, boolean isGoods) {
        // Writes the clicked entry into the goods side when isGoods is set, otherwise into the
        // barter offer or the normal selection. The side's stack is ItemStack.f_41583_ unless the
        // entry has a tag, in which case the tag goes onto a new stack and that side's strict flag
        // is turned on. Without a tag, the strict flag keeps its earlier value.
        Item clickItem = info.item;
        // 如果该变体有特定 NBT，提取为 stack 用于后续匹配
        ItemStack variantStack = ItemStack.f_41583_;
        if (info.variantNbt != null) {
            variantStack = new ItemStack(clickItem);
            variantStack.m_41751_(info.variantNbt.m_6426_());
        }
        if (isGoods) {
            secondSelectedItem = clickItem;
            goodsStack = variantStack;
            // 选中变体时自动开启严格匹配
            if (info.variantNbt != null) barterGoodsStrict = true;
        } else if (barterMode) {
            selectedItem = clickItem;
            offerStack = variantStack;
            if (info.variantNbt != null) barterOfferStrict = true;
        } else {
            selectedItem = clickItem;
            selectedStack = variantStack;
            // 选中变体时自动开启严格匹配
            if (info.variantNbt != null) strictMatch = true;
        }
    }

    /** 返回用于渲染的样本副本，有变体 NBT 时附加该 NBT */
    private ItemStack renderable(ItemInfo info) {
        // The tag is applied to the stack returned by m_41777_, not to the stored sample, so the
        // entry's sample is left as built.
        if (info.variantNbt != null) {
            ItemStack s = info.sample().m_41777_();
            s.m_41751_(info.variantNbt.m_6426_());
            return s;
        }
        return info.sample().m_41777_();
    }

    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        // Four one-unit edges with 2-unit gaps at each corner give a rounded look; the colour
        // follows focus.
        int color = focused ? T.inputBorderFocused : T.inputBorderUnfocused;
        g.m_280509_(x + 2, y, x + w - 2, y + 1, color);
        g.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + 1, y + h - 2, color);
        g.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, color);
    }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one inset 2 units horizontally and one inset 2 units
        // vertically, leave the 2x2 corners unpainted.
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }
}
