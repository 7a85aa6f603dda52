/*
 * Client screen where a player picks an item for a shop entry and sends the result to the server.
 * Setup scales a fixed design layout to the window, builds the item list from the item registry,
 * and filters and sorts it by the search text. It lays out a search bar, a 9-column grid with
 * scrollbar, a details panel, a horizontal item strip, a mode bar and confirm/cancel buttons. In
 * money mode one item, a price, a quantity and a match flag are chosen. In barter mode an offer
 * slot and a goods slot each keep their own item, quantity, lock and match flag, and
 * selectingSecond decides which slot clicks edit. Render and mouse handlers divide screen
 * coordinates by sf, so they rely on the layout fields computed during setup; confirm sends a
 * PlayerShopEditPacket, returns to the parent screen and asks it to refresh.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.shop.PlayerInventoryPickerScreen;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;
import com.syvelix.mod.util.ItemSampleStacks;
import com.syvelix.mod.util.ItemSortUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家商店物品选择界面。
 */
public class PlayerShopItemPickerScreen extends Screen {

    /**
     * Theme is read once per screen instance; every fill and text colour below comes from it.
     */
    private final GuiTheme T = GuiTheme.get();

    /**
     * Set during setup from the window size and clamped to 0.55..2.5; render, scissor and all
     * mouse handlers divide or multiply by it to move between screen pixels and design units.
     */
    private float sf; // scale factor (1.0 = design at 460×450)

    // ── 窗口 ──────────────────────────────────────────────────
    private int panelLeft, panelTop, panelW, panelH, cx;
    /**
     * Shared colour for the three horizontal separator lines drawn in render.
     */
    private static final int SEP_COLOR = 0xFF555555; // 横线颜色

    // ── 搜索栏 ────────────────────────────────────────────────
    private EditBox searchBox;
    /**
     * Lower-cased, trimmed copy of the search box text, written by the box's responder and read by
     * applyFilter.
     */
    private String searchQuery = "";
    /**
     * Cycled by the sort button and handed to ItemSortUtil.comparator on every refilter.
     */
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.NAME;
    private int searchX, searchY, searchW, searchH;
    /**
     * Bounds are also reused in render to decide when to show the inventory-pick tooltip.
     */
    private int bpBtnX, bpBtnY, bpBtnW, bpBtnH; // 背包选取按钮

    // ── 物品网格 ──────────────────────────────────────────────
    private int gridX, gridTop, gridRows;  // gridTop = 网格顶部
    /**
     * Each grid cell is 20 design units square; the 16-unit icon is centred with a 2-unit margin.
     */
    private int cellW, cellH;
    /**
     * Every index-to-cell conversion divides by COLS, and scrollOffset is always floored to a
     * multiple of it so the first visible cell starts a row.
     */
    private static final int COLS = 9;
    /**
     * gridH is rounded down to whole rows in setup and drives scrollbar thumb size and track
     * mapping.
     */
    private int gridW, gridH; // 用于滚动条拖拽
    /**
     * Detail panel to the right of the grid; setup gives it the grid's top and height.
     */
    private int infoLeft, infoTop, infoW, infoH;

    // ── JEI 行 ────────────────────────────────────────────────
    private int jeiTop, jeiH;           // JEI 行区域
    /**
     * Strip slots are placed jeiItemW + 1 apart, so each slot uses 21 units of width.
     */
    private int jeiItemW, jeiItemH;     // JEI 槽位大小
    /**
     * Index into filteredItems of the first strip slot; the wheel moves it one item at a time,
     * search changes reset it to 0 and the strip renderer clamps it to the list size.
     */
    private int jeiOffset = 0;          // JEI 行水平滚动偏移（粗略）

    // ── 模式切换栏 ────────────────────────────────────────────
    private int modeBarY, modeBtnH;
    /**
     * Digits only, at most 9 characters; its text survives re-setup through prevPrice.
     */
    private EditBox priceBox;
    private int priceBoxX, priceBoxY, priceBoxW, priceBoxH;
    private EditBox customNameBox;
    private int customNameX, customNameY, customNameW, customNameH;
    /**
     * Only modeSellBtnX and modeBtnW are read outside setup, to centre the sell label.
     */
    private int modeSellBtnX, modeBuyBtnX, modeBtnW;
    /**
     * The match toggle is not a widget: render draws it and the mouse handler hit-tests this span.
     */
    private int matchBtnX, matchBtnW;

    // ── 物书交换模式 ──────────────────────────────────────────
    private boolean barterMode = false;
    /**
     * In money mode this is the single chosen item; in barter mode it is the offer item.
     */
    private Item selectedItem;         // 第一件（报价物品）
    private Item secondSelectedItem;   // 第二件（商品）
    /**
     * Active barter slot: false targets the offer, true the goods; grid clicks, the shared qty box
     * and the panel highlight all follow it.
     */
    private boolean selectingSecond = false;
    /**
     * A locked slot ignores grid and strip clicks; the qty confirm button sets the lock and the
     * unlock button clears it for the active slot.
     */
    private boolean offerLocked = false;
    private boolean goodsLocked = false;
    /**
     * Per-slot quantity strings; the one qtyBox is shared, so its text is saved into the old slot
     * and loaded from the new one whenever the active slot changes.
     */
    private String barterOfferQty = "1";
    private String barterGoodsQty = "1";
    /**
     * Money-mode stack that may carry a tag; confirm sends that tag as a string when it exists.
     */
    private ItemStack selectedStack = ItemStack.f_41583_;
    // 悬停的格子物品（用于 tooltip）
    private ItemStack hoveredStack = ItemStack.f_41583_;

    // 匹配模式
    private boolean strictMatch = false; // false=ID相同, true=物品ID+NBT一致
    // 物书交换的独立匹配模式
    private ItemStack offerStack = ItemStack.f_41583_;  // 报价物品的实际 ItemStack（含 NBT）
    /**
     * Goods stack with its tag; render uses it only while its item equals secondSelectedItem.
     */
    private ItemStack goodsStack = ItemStack.f_41583_;  // 商品的实际 ItemStack（含 NBT）
    /**
     * Sent with the packet as the per-side strictness; toggled by clicking the mode text in the
     * barter panel.
     */
    private boolean offerStrictMatch = false;  // 报价物品是否严格匹配
    private boolean goodsStrictMatch = false;  // 商品是否严格匹配

    // 滚动条拖拽
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse y and scroll offset captured when the thumb is grabbed; dragging recomputes from these
     * starting values rather than adding small steps.
     */
    private int dragStartMouseY;
    private int dragStartOffset;

    // ── 数量 + 操作按钮 ───────────────────────────────────────
    private EditBox qtyBox;
    /**
     * Qty row sits at the bottom of the detail panel, laid out right to left in setup.
     */
    private int qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH;
    /**
     * Both buttons are recreated on each setup and act only in barter mode.
     */
    private ShopButton qtyConfirmBtn;
    private ShopButton unlockBtn;

    // ── 按钮 ──────────────────────────────────────────────────
    private int confirmBtnX, backBtnX, btnRowY, btnW, btnH;

    // ── 数据 ──────────────────────────────────────────────────
    /** 编辑模式下商店条目所属玩家的UUID；添加模式下为 null */
    @Nullable
    private UUID editingOwnerUUID = null;

    /**
     * One entry per registry item, with lower-cased name, pinyin and search text computed once so
     * filtering does no string building per keystroke. rebuildItems passes null for variantNbt;
     * when it is non-null, renderable and applySelection attach it to the stack.
     */
    private record ItemInfo(net.minecraft.world.item.Item item, ResourceLocation id,
                            Component name, String nameLower, String pinyin,
                            String searchLower, @Nullable CompoundTag variantNbt, ItemStack sample) {
        /**
         * Short form uses the lower-case name as search text, no variant tag and a plain stack of
         * the item as sample.
         */
        ItemInfo(net.minecraft.world.item.Item item, ResourceLocation id, Component name,
                 String nameLower, String pinyin) {
            this(item, id, name, nameLower, pinyin, nameLower, null, new ItemStack(item));
        }

        public @Nullable CompoundTag variantNbt() {
            return variantNbt;
        }
    }

    /**
     * allItems holds every listed item; filteredItems is the searched and sorted view the grid,
     * strip and clicks index into; scrollOffset is the filteredItems index of the top-left grid
     * cell.
     */
    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>();
    private int scrollOffset = 0;

    /**
     * Defaults to SELL; only the edit prefill changes it here, and money-mode confirm sends it.
     */
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.SELL;
    /**
     * Target of confirm, cancel and the escape key.
     */
    private final PlayerShopScreen parentScreen;
    /**
     * Taken from the parent at construction and sent with every packet.
     */
    private final BlockPos marketPos;
    /**
     * -1 means add; 0 or more selects the edit actions and title and is sent as the entry index.
     */
    private final int editIndex;
    private final ShopEntry editEntry;
    /**
     * Setup runs again on every resize, so this flag limits the edit prefill to the first run and
     * keeps later changes by the user.
     */
    private boolean prefilled = false;

    /**
     * Add mode: no index and no entry to prefill.
     */
    public PlayerShopItemPickerScreen(PlayerShopScreen parent) {
        this(parent, -1, null);
    }

    /**
     * An index of 0 or more switches the title key to the edit variant.
     */
    public PlayerShopItemPickerScreen(PlayerShopScreen parent, int editIndex, ShopEntry editEntry) {
        super(Component.m_237115_(editIndex >= 0 ? "gui.syvelix.edit_item" : "gui.syvelix.select_item"));
        this.parentScreen = parent;
        this.marketPos = parent.getMarketPos();
        this.editIndex = editIndex;
        this.editEntry  = editEntry;
    }

    /** 设置被编辑条目所属玩家的UUID */
    public void setEditingOwnerUUID(@Nullable UUID uuid) {
        // Sent as the owner UUID in the packet; stays null in add mode.
        this.editingOwnerUUID = uuid;
    }

    /**
     * Runs on open and again on each resize: widgets are rebuilt from scratch, while the text of
     * the price, name and qty boxes is carried over through the prev* locals.
     */
    @Override
    protected void m_7856_() {
        // Fallback if Minecraft fields are null during GUI transitions.
        if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        }
        super.m_7856_();
        // Items must be loaded before the prefill, because it looks entries up by id in allItems.
        rebuildItems();

        // 编辑模式预填充
        if (editEntry != null && !prefilled) {
            // Set before filling so a later setup run skips this block.
            prefilled = true;
            // If the stored id is not in allItems, for example because it is blacklisted,
            // selectedItem stays null and the details panel shows the hint.
            for (ItemInfo info : allItems) {
                if (info.id.equals(editEntry.itemId())) { selectedItem = info.item; break; }
            }
            // The stored trade type replaces the SELL default.
            tradeType = editEntry.tradeType();
            // The stored tag is applied to a fresh stack so the details view and confirm see it.
            if (editEntry.nbt() != null && selectedItem != null) {
                selectedStack = new ItemStack(selectedItem);
                selectedStack.m_41751_(editEntry.nbt().m_6426_());
            }
            strictMatch = editEntry.strictMatch();
            // 物书交换模式预填充
            if ("barter".equals(editEntry.entryType()) && editEntry.barterItemId() != null) {
                barterMode = true;
                // 报价物品 = barterItemId（客户端带给服务端的物品）
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.barterItemId())) { selectedItem = info.item; break; }
                }
                // 商品 = itemId（客户端想要从商店得到的物品）
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.itemId())) { secondSelectedItem = info.item; break; }
                }
                // Math.max keeps a stored 0 or negative quantity from showing as anything below 1.
                barterOfferQty = String.valueOf(Math.max(1, editEntry.barterItemQty()));
                barterGoodsQty = String.valueOf(Math.max(1, editEntry.quantity()));
                // 编辑模式两个都预锁定
                offerLocked = true;
                // Both slots start locked, so grid clicks cannot replace either item until Unlock
                // is used.
                goodsLocked = true;
                selectingSecond = false;
                // 报价物品独立匹配
                if (editEntry.barterNbt() != null && selectedItem != null) {
                    offerStack = new ItemStack(selectedItem);
                    offerStack.m_41751_(editEntry.barterNbt().m_6426_());
                }
                // The offer side has its own strictness flag on the entry.
                offerStrictMatch = editEntry.barterStrictMatch();
                // 商品独立匹配
                if (editEntry.nbt() != null && secondSelectedItem != null) {
                    goodsStack = new ItemStack(secondSelectedItem);
                    goodsStack.m_41751_(editEntry.nbt().m_6426_());
                }
                // The goods side reuses the entry's main strictMatch flag.
                goodsStrictMatch = editEntry.strictMatch();
            }
        }

        // All design units; the pose matrix scales by sf, EditBox uses design coords directly.
        sf = (float) Math.min((double) f_96544_ / 460.0, (double) f_96543_ / 450.0);
        if (sf < 0.55f) sf = 0.55f;
        if (sf > 2.5f) sf = 2.5f;
        // Virtual width and height in design units, the space every position below uses.
        float vw = f_96543_ / sf, vh = f_96544_ / sf;

        // Example: vw 460 gives min(450, 440) = 440; narrow windows still get at least 240.
        panelW = (int) Math.min(vw - 10, 440);
        if (panelW < 240) panelW = 240;
        // With vw 460 and width 440 the panel starts at 10 and cx is 230.
        panelLeft = (int) ((vw - panelW) / 2f);
        cx = panelLeft + panelW / 2;
        panelTop = 18;
        // Provisional height; it is recomputed after the button row is placed.
        panelH = (int) (vh - panelTop - 5);
        if (panelH < 120) panelH = 120;

        cellW = 20; cellH = 20;
        gridW = COLS * cellW;
        int gridPadL = 10;
        gridX = panelLeft + gridPadL;
        // Grid width is 9 × 20 = 180, starting 10 units inside the panel.
        searchH = 18;
        // ── 搜索栏 + 背包选取按钮 + 物书交换切换按钮 ────────────
        searchY = panelTop + 14;
        searchX = gridX; // 搜索框从网格左边缘开始
        // Shrinks the EditBox inside the drawn frame so text does not touch the border.
        final int searchBoxInset = 2; // 控制搜索框内部留白
        bpBtnH = searchH;
        String bpText = Component.m_237115_("gui.syvelix.open_inventory_pick").getString();
        // Button widths follow the translated text plus 12 units of padding.
        bpBtnW = f_96547_.m_92895_(bpText) + 12;
        bpBtnX = panelLeft + panelW - bpBtnW - 10;
        bpBtnY = searchY;
        // 物书交换切换按钮（放在背包选取按钮左侧）
        String barterLbl = barterMode
                ? Component.m_237115_("gui.syvelix.barter_mode").getString()
                : Component.m_237115_("gui.syvelix.money_mode").getString();
        // Width is measured on the barter label whatever the current label is, so toggling modes
        // never needs a relayout.
        int barterBW = f_96547_.m_92895_(Component.m_237115_("gui.syvelix.barter_mode").getString()) + 12;
        int barterBX = bpBtnX - barterBW - 4;

        // 排序按钮（放在物书交换按钮左侧）
        String sortLbl = Component.m_237110_("gui.syvelix.sort_label", new Object[]{sortMode.getDisplayName()}).getString();
        int sortBW = f_96547_.m_92895_(sortLbl) + 12;
        // The sort button is laid out right to left, left of the barter toggle with a 4-unit gap.
        int sortBX = barterBX - sortBW - 4;

        // 搜索框从 searchX 到排序按钮左侧
        searchW = Math.min(gridW, Math.max(8, (sortBX - searchX) - 6));
        searchBox = new EditBox(f_96547_, searchX + searchBoxInset, searchY + 1, searchW - searchBoxInset * 2, searchH - 2, Component.m_237113_(""));
        searchBox.m_94182_(false);
        searchBox.m_94199_(64);
        // Every text change lower-cases and trims the query, resets both the grid and strip scroll
        // to 0 and refilters.
        searchBox.m_94151_(q -> { searchQuery = q.toLowerCase().trim(); scrollOffset = 0; jeiOffset = 0; applyFilter(); });
        m_142416_(searchBox);
        // The inventory picker receives selectFromInventory as its callback and this screen as the
        // one to return to.
        m_142416_(new ShopButton(bpBtnX, bpBtnY, bpBtnW, bpBtnH, Component.m_237113_(bpText),
            (btn) -> Minecraft.m_91087_().m_91152_(new PlayerInventoryPickerScreen(this, this::selectFromInventory))));
        // Leaving barter mode first stores the qty box text in the active slot; it then clears the
        // slot choice and both locks, so re-entering starts on the offer slot unlocked. Chosen
        // items stay set.
        m_142416_(new ShopButton(barterBX, searchY, barterBW, searchH, Component.m_237113_(barterLbl),
            (btn) -> {
                // 离开物书模式前保存当前 qty
                if (barterMode) {
                    String curQty = qtyBox != null ? qtyBox.m_94155_() : "1";
                    if (selectingSecond) barterGoodsQty = curQty; else barterOfferQty = curQty;
                }
                barterMode = !barterMode;
                if (!barterMode) {
                    selectingSecond = false;
                    offerLocked = false; goodsLocked = false;
                }
                // The label is swapped on the existing button because no relayout happens on
                // toggle.
                btn.m_93666_(Component.m_237113_(barterMode
                    ? Component.m_237115_("gui.syvelix.barter_mode").getString()
                    : Component.m_237115_("gui.syvelix.money_mode").getString()));
            }));
        // Cycles the sort mode, relabels the button and refilters; applyFilter then clamps the
        // scroll offset.
        m_142416_(new ShopButton(sortBX, bpBtnY, sortBW, bpBtnH, Component.m_237113_(sortLbl),
            (btn) -> {
                sortMode = sortMode.next();
                btn.m_93666_(Component.m_237113_(Component.m_237110_(
                    "gui.syvelix.sort_label", new Object[]{sortMode.getDisplayName()}).getString()));
                applyFilter();
            }));

        // ── 网格 + 详情面板 ────────────────────────────────
        int gridTopY = searchY + searchH + 4; // 分隔线 1 的 y 坐标
        // Grid starts 2 below the first separator line.
        gridTop = gridTopY + 2; // 留出顶部边缘线空间

        // The 8-unit gap leaves room for the 3-unit scrollbar drawn 2 units right of the grid.
        infoLeft = gridX + gridW + 8;
        infoW = panelLeft + panelW - 10 - infoLeft;

        infoTop = gridTop;
        int jeiRowH = 24;  // JEI 行高度
        // 底部固定高度: sep(4) + JEI行 + gap(4) + modeBar + gap(4) + btnRow + padding
        int modeBarH = 20;
        int btnRowH = 22;
        // The sum 4+24+4+20+4+22+4 minus 23 works out to 59 design units reserved below the grid.
        int bottomFixed = 4 + jeiRowH + 4 + modeBarH + 4 + btnRowH + 4 - 23;
        int maxGridBottom = panelTop + panelH - bottomFixed;
        gridH = maxGridBottom - gridTop - 2;
        // 按格子高度取整行数（少留两行）
        gridRows = Math.max(1, gridH / cellH - 2);
        gridH = gridRows * cellH;
        infoH = gridH; // info 与 grid 等高

        // JEI 行位置（在网格下方，分隔线 2 上方）
        jeiTop = gridTop + gridH + 4;
        jeiH = 22;
        jeiItemW = 20;
        jeiItemH = 20;

        // ── 模式切换栏 ──────────────────────────────────────
        int sep2Y = jeiTop + jeiH + 2;
        modeBarY = sep2Y + 2;
        modeBtnH = 18;
        modeBtnW = 60;
        // 出售 / 收购
        String modeLabel = Component.m_237115_("gui.syvelix.mode_label").getString() + ":";
        int modeLabelW = f_96547_.m_92895_(modeLabel);
        int modeLabelX = panelLeft + 10;
        modeSellBtnX = modeLabelX + modeLabelW + 8;
        modeBuyBtnX  = modeSellBtnX + modeBtnW + 4;
        // 匹配模式按钮（放在模式栏中间位置）
        matchBtnW = 66;
        matchBtnX = modeSellBtnX + modeBtnW + 6;
        // 金额输入框（右侧）
        priceBoxW = 90;
        priceBoxH = modeBtnH;
        priceBoxX = panelLeft + panelW - priceBoxW - 10;
        priceBoxY = modeBarY;
        // Keeps a typed price across re-setup; the edit entry's price is used only when no box
        // existed yet.
        String prevPrice = priceBox != null ? priceBox.m_94155_() : null;
        priceBox = new EditBox(f_96547_, priceBoxX + 2, priceBoxY + 1, priceBoxW - 4, priceBoxH - 2, Component.m_237113_(""));
        priceBox.m_94182_(false);
        // Nine digits always fit in an int, so confirm's parse fails only on empty or non-digit
        // text.
        priceBox.m_94199_(9); // 最多9位数字：999,999,999
        priceBox.m_94153_(s -> s.matches("\\d*"));
        if (prevPrice != null) priceBox.m_94144_(prevPrice);
        else if (editEntry != null) priceBox.m_94144_(String.valueOf(editEntry.price()));
        m_142416_(priceBox);
        // 自定义名称输入框（填充模式按钮与金额框之间的空间）
        int modeRight = matchBtnX + matchBtnW;
        // 确保匹配按钮不与价格框重叠：若空间不足则缩小
        if (modeRight > priceBoxX - 4) {
            matchBtnW = Math.max(30, priceBoxX - 4 - matchBtnX);
            modeRight = matchBtnX + matchBtnW;
        }
        // The name box fills the space between the toggle and the price box up to 90 units; under
        // 24 units no new box is created this run.
        customNameW = Math.min(90, priceBoxX - 4 - modeRight);
        customNameX = priceBoxX - customNameW - 4;
        customNameY = modeBarY;
        customNameH = modeBtnH;
        String prevName = customNameBox != null ? customNameBox.m_94155_() : null;
        if (customNameW >= 24) {
            customNameBox = new EditBox(f_96547_, customNameX + 2, customNameY + 1, customNameW - 4, customNameH - 2, Component.m_237113_(""));
            customNameBox.m_94182_(false);
            customNameBox.m_94199_(64);
            if (prevName != null) customNameBox.m_94144_(prevName);
            else if (editEntry != null && editEntry.customName() != null) customNameBox.m_94144_(editEntry.customName());
            m_142416_(customNameBox);
        }

        // ── 数量输入框 + 确认 + 解锁（在 info 面板底部，同一行）────
        qtyBoxW = 56;
        qtyBoxH = priceBoxH;
        // The row sits 4 units above the bottom of the detail panel.
        qtyBoxY = infoTop + infoH - qtyBoxH - 4;
        int qtyBtnW = 32;      // 确认按钮宽度
        int unlockBtnW = 32;    // 解锁按钮宽度（与确认按钮相同）
        int gap = 3;
        int rightPad = 4;
        // 从右往左排布：解锁 → 确认 → 数量框
        int unlockBtnX = infoLeft + infoW - unlockBtnW - rightPad;
        int qtyCfmX = unlockBtnX - gap - qtyBtnW;
        qtyBoxX = qtyCfmX - gap - qtyBoxW;
        String prevQty = qtyBox != null ? qtyBox.m_94155_() : null;
        qtyBox = new EditBox(f_96547_, qtyBoxX + 2, qtyBoxY + 1, qtyBoxW - 4, qtyBoxH - 2, Component.m_237113_(""));
        qtyBox.m_94182_(false);
        qtyBox.m_94153_(s -> s.matches("\\d*"));
        qtyBox.m_94199_(4); // 最多4位：9999
        // Barter mode loads the active slot's stored quantity; otherwise the previous text wins
        // over the edit entry's quantity.
        if (barterMode) qtyBox.m_94144_(selectingSecond ? barterGoodsQty : barterOfferQty);
        else if (prevQty != null) qtyBox.m_94144_(prevQty);
        else if (editEntry != null) qtyBox.m_94144_(String.valueOf(Math.max(1, editEntry.quantity())));
        m_142416_(qtyBox);
        qtyConfirmBtn = new ShopButton(qtyCfmX, qtyBoxY, qtyBtnW, qtyBoxH,
                Component.m_237115_("gui.syvelix.confirm"), (btn) -> onQtyConfirm());
        m_142416_(qtyConfirmBtn);
        // 解锁按钮
        unlockBtn = new ShopButton(unlockBtnX, qtyBoxY, unlockBtnW, qtyBoxH,
                Component.m_237115_("gui.syvelix.unlock"), (btn) -> onUnlock());
        m_142416_(unlockBtn);
        // 非物书编辑时清除锁定状态
        if (editEntry != null && "barter".equals(editEntry.entryType())) {
            // offerLocked / goodsLocked 已在前面的条目预填中设置为 true
        } else { offerLocked = false; goodsLocked = false; }

        // ── 确认 / 取消 ─────────────────────────────────────
        int sep3Y = modeBarY + modeBtnH + 2;
        // With modeBarY 366 the button row lands at 388.
        btnRowY = sep3Y + 2;
        btnW = 65;
        btnH = 18;
        int btnGap = 12;
        // Buttons sit symmetrically around cx: with cx 230, confirm at 159 and cancel at 236.
        confirmBtnX = cx - btnW - btnGap / 2;
        backBtnX    = cx + btnGap / 2;
        // Final panel height ends 5 below the button row, for example 388 + 18 + 5 - 18 = 393.
        panelH = btnRowY + btnH + 5 - panelTop;
        if (panelH < 120) panelH = 120;

        String confirmText = Component.m_237115_(
            editIndex >= 0 ? "gui.syvelix.confirm_edit" : "gui.syvelix.confirm_add").getString();
        m_142416_(new ShopButton(confirmBtnX, btnRowY, btnW, btnH,
            Component.m_237113_(confirmText), (btn) -> confirm()));
        m_142416_(new ShopButton(backBtnX, btnRowY, btnW, btnH,
            Component.m_237115_("gui.syvelix.cancel"),
            (btn) -> f_96541_.m_91152_(parentScreen)));
    }

    // ── 滚动位置追踪 ────────────────────────────────────────────
    /** 将网格滚动到包含目标物品的那一行（底部对齐，若已可见则不动） */
    private void scrollToItem(Item item) {
        // The item is searched for by identity in the current filtered list; nothing moves when it
        // is absent.
        if (item == null) return;
        int idx = -1;
        for (int i = 0; i < filteredItems.size(); i++)
            if (filteredItems.get(i).item == item) { idx = i; break; }
        if (idx < 0) return;
        // vis is the number of visible cells, for example 9 × 14 = 126.
        int vis = COLS * gridRows;
        int row = idx / COLS;
        int scrollRow = scrollOffset / COLS;
        // 如果目标行在当前可视行之上，滚到该行
        if (row < scrollRow) {
            scrollOffset = row * COLS;
        }
        // 如果目标行在底部以下，滚到使其出现在底部的位置
        else if (row >= scrollRow + gridRows) {
            scrollOffset = (row - gridRows + 1) * COLS;
        }
        // The upper bound size - vis need not be a multiple of 9, hence the floor to a whole row
        // on the next line.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, filteredItems.size() - vis)));
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    // ── 功能按钮回调 ─────────────────────────────────────────────
    private void onQtyConfirm() {
        // Empty text counts as 1; in money mode nothing happens, because confirm reads the box
        // directly.
        String val = qtyBox != null ? qtyBox.m_94155_() : "1";
        if (val.isEmpty()) val = "1";
        if (barterMode) {
            // Stores and locks the active slot; if the other slot is still unlocked, focus moves
            // to it and its stored quantity is loaded into the box.
            if (selectingSecond) { barterGoodsQty = val; goodsLocked = true; }
            else { barterOfferQty = val; offerLocked = true; }
            // 两个都锁定后不再切换（只能通过解锁恢复）
            if (offerLocked && goodsLocked) return;
            // 切换到下一个
            selectingSecond = !selectingSecond;
            if (qtyBox != null)
                qtyBox.m_94144_(selectingSecond ? barterGoodsQty : barterOfferQty);
        }
    }

    /**
     * Only the active slot is unlocked; the typed value is kept and focus does not move.
     */
    private void onUnlock() {
        if (!barterMode) return;
        String curQty = qtyBox != null ? qtyBox.m_94155_() : "1";
        if (selectingSecond) { barterGoodsQty = curQty; goodsLocked = false; }
        else { barterOfferQty = curQty; offerLocked = false; }
        if (qtyBox != null)
            qtyBox.m_94144_(selectingSecond ? barterGoodsQty : barterOfferQty);
    }

    /** 背包选取回调：直接设置当前选择物品并滚动到网格中对应位置 */
    public void selectFromInventory(ItemStack stack) {
        // Empty stacks are ignored.
        if (stack.m_41619_()) return;
        // 从玩家背包选取的物品默认使用严格匹配
        strictMatch = true;
        if (barterMode) {
            if (selectingSecond) {
                goodsStrictMatch = true;
                secondSelectedItem = stack.m_41720_();
                // The full stack is kept so its tag can be sent on confirm.
                goodsStack = stack.m_41777_();
            } else {
                offerStrictMatch = true;
                selectedItem = stack.m_41720_();
                offerStack = stack.m_41777_();
            }
        } else {
            selectedItem = stack.m_41720_();
            selectedStack = stack.m_41777_();
        }
        scrollToItem(stack.m_41720_());
        // Setting the text runs the search responder, which refilters and resets the scroll
        // positions.
        if (searchBox != null) searchBox.m_94144_(""); // 清空搜索以确保目标在网格中可见
    }

    /** 检查某物品是否已存在于玩家当前背包中 */
    private boolean isItemInPlayerInventory(net.minecraft.world.item.Item item) {
        // With no local player the answer is false.
        if (f_96541_.f_91074_ == null) return false;
        var inv = f_96541_.f_91074_.m_150109_();
        // Compares by item identity only, so tag and count are ignored; render calls this for
        // every visible cell each frame.
        for (ItemStack s : inv.f_35974_) {
            if (!s.m_41619_() && s.m_41720_() == item) return true;
        }
        return false;
    }

    /**
     * Reads the active inputs, clamps them and sends one edit packet; in both modes a missing item
     * returns early and the screen stays open.
     */
    private void confirm() {
        if (barterMode) {
            // 确保用户编辑的 qty text 被保存（即便是先点确认而未点锁定）
            String cur = qtyBox != null ? qtyBox.m_94155_() : "1";
            if (selectingSecond) { barterGoodsQty = cur; goodsLocked = true; }
            else { barterOfferQty = cur; offerLocked = true; }
            // 物书交换模式：必须选择两个物品
            if (selectedItem == null || secondSelectedItem == null) return;
            // Both quantities clamp to 1..9999 and unparseable text becomes 1, for example "" and
            // "0" both become 1.
            int offerQty, goodsQty;
            try {
                offerQty = Integer.parseInt(barterOfferQty);
                if (offerQty < 1) offerQty = 1;
                if (offerQty > 9999) offerQty = 9999;
            } catch (NumberFormatException e) { offerQty = 1; }
            try {
                goodsQty = Integer.parseInt(barterGoodsQty);
                if (goodsQty < 1) goodsQty = 1;
                if (goodsQty > 9999) goodsQty = 9999;
            } catch (NumberFormatException e) { goodsQty = 1; }
            var offerId = BuiltInRegistries.f_257033_.m_7981_(selectedItem);
            var goodsId = BuiltInRegistries.f_257033_.m_7981_(secondSelectedItem);
            String cName = customNameBox != null ? customNameBox.m_94155_().trim() : "";
            String action = editIndex >= 0 ? "edit_barter_item" : "add_barter_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            // The goods id goes in the item position, goodsQty in the position money mode uses for
            // price, offerQty in the quantity position and again as the barter quantity; the trade
            // type is fixed to SELL and absent tags are sent as "".
            ModNetwork.CHANNEL.sendToServer(new ModNetwork.PlayerShopEditPacket(
                action, idx, goodsId, goodsQty, offerQty, cName,
                marketPos, ShopEntry.TradeType.SELL, offerId, offerQty,
                editingOwnerUUID,
                (goodsStack != null && !goodsStack.m_41619_() && goodsStack.m_41783_() != null)
                    ? goodsStack.m_41783_().toString() : "",
                goodsStrictMatch,
                (offerStack != null && !offerStack.m_41619_() && offerStack.m_41783_() != null)
                    ? offerStack.m_41783_().toString() : "",
                offerStrictMatch));
        } else {
            // Empty price text becomes 1 and 0 becomes 1; any other parse failure returns without
            // sending.
            if (selectedItem == null) return;
            int price;
            try {
                String priceStr = priceBox != null ? priceBox.m_94155_() : "1";
                if (priceStr.trim().isEmpty()) priceStr = "1";
                price = Integer.parseInt(priceStr);
                if (price < 1) price = 1;
            } catch (NumberFormatException e) { return; }
            // The quantity clamps to 1..9999, and bad text becomes 1.
            int qty;
            try {
                qty = Integer.parseInt(qtyBox != null ? qtyBox.m_94155_() : "1");
                if (qty < 1) qty = 1;
                if (qty > 9999) qty = 9999;
            } catch (NumberFormatException e) { qty = 1; }
            var id = BuiltInRegistries.f_257033_.m_7981_(selectedItem);
            String action = editIndex >= 0 ? "edit_item" : "add_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            String cName = customNameBox != null ? customNameBox.m_94155_().trim() : "";
            // No barter item is sent and the barter quantity is 1; the tag string is "" when the
            // stack has none.
            ModNetwork.CHANNEL.sendToServer(new ModNetwork.PlayerShopEditPacket(
                action, idx, id, price, qty, cName, marketPos, tradeType, null, 1, editingOwnerUUID,
                (selectedStack != null && !selectedStack.m_41619_() && selectedStack.m_41783_() != null)
                    ? selectedStack.m_41783_().toString() : "", strictMatch, null, false));
        }
        // The parent screen is shown first and then asked to reload its entries.
        f_96541_.m_91152_(parentScreen);
        parentScreen.refreshFromConfig();
    }

    // ── 背景绘制 ────────────────────────────────────────────────

    @Override
    public void m_280273_(net.minecraft.client.gui.GuiGraphics guiGraphics) {
        // 不绘制默认背景
    }

    // ── 渲染 ──────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Same fallback as in setup, in case rendering starts before the fields are set.
        if (this.f_96541_ == null) {
            this.f_96541_ = Minecraft.m_91087_();
        }
        if (this.f_96547_ == null) {
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        }

        // Transform mouse coords to scaled design space
        int smx = mx, smy = my;
        // Mouse is converted to design units, for example 300 at sf 2.0 becomes 150; the originals
        // in smx/smy are kept for tooltips drawn after the scale is undone.
        mx = (int) Math.round((double) mx / sf);
        my = (int) Math.round((double) my / sf);

        // Scaled drawing region (design units)
        g.m_280168_().m_85836_();
        // The pose push and scale make everything up to the pop below draw in design units.
        g.m_280168_().m_85841_(sf, sf, 1.0f);

        // Panel background (with rounded corners)
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, T.popupBg);
        // Top accent stripe
        g.m_280509_(panelLeft+2, panelTop, panelLeft+panelW-2, panelTop+1, T.accentStripe);
        // ── 标题活动名称标签（左对齐，向上突出浮标）─────────────
        {
            // The title tab is 16 wider than the title text and rises 12 units above the panel
            // top.
            int tabW = f_96547_.m_92852_(this.f_96539_) + 16;
            int tabH = 14;
            int tabX = panelLeft + 10;
            int tabY = panelTop - tabH + 2;
            fillRoundedRect(g, tabX, tabY, tabW, tabH + 1, T.cellBorder); // 顶部圆角
            // 底部直角衔接微缺口
            g.m_280509_(tabX + 2, tabY + tabH, tabX + tabW - 2, tabY + tabH + 1, T.popupBg);
            g.m_280430_(f_96547_, this.f_96539_, tabX + (tabW - f_96547_.m_92852_(this.f_96539_)) / 2,
                    tabY + (tabH - f_96547_.f_92734_) / 2 + 1, T.textTitle);
        }

        // 子组件（含金额/名称/数量输入框 + 按钮，EditBox 手动绘制边框）
        super.m_88315_(g, mx, my, pt);

        // 搜索框
        boolean searchFocused = searchBox != null && searchBox.m_93696_();
        // EditBoxes are built without their own border, so frames are drawn here after the
        // widgets.
        drawBox(g, searchX, searchY, searchW, searchH, searchFocused);
        // Placeholder text shows only while the box is empty and unfocused.
        if (searchBox != null && searchBox.m_94155_().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(g, f_96547_,
                Component.m_237115_("gui.syvelix.search_items").getString(),
                searchX + 6, searchY + 3, searchW - 12, T.textHint);
        }

        // 分隔线 1 (搜索区 / 商品网格上方)
        int sep1Y = searchY + searchH + 4;
        g.m_280509_(panelLeft + 4, sep1Y, panelLeft + panelW - 4, sep1Y + 1, SEP_COLOR);

        // ── 商品网格 ────────────────────────────────────────
        // Enable scissor to clip items to grid bounds
        g.m_280588_(v2s(gridX), v2s(gridTop),
            v2s(gridX + gridW), v2s(gridTop + gridH));
        // hoveredStack is cleared each frame and refilled by the grid or strip loop; the scissor
        // above uses v2s because clipping works in screen pixels, not in scaled design units.
        hoveredStack = ItemStack.f_41583_;
        // Example: 14 rows and offset 81 show indices 81 up to 206, or fewer near the end of the
        // list.
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int i = scrollOffset; i < endIdx; i++) {
            // Example: i = 100 with offset 81 gives cell 19, which is column 1 of row 2.
            int col = (i - scrollOffset) % COLS;
            int row = (i - scrollOffset) / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;
            boolean hovered = mx >= x && mx < x + cellW && my >= y && my < y + cellH;
            // Identity compare; in barter mode only the offer item gets the highlight.
            boolean sel = filteredItems.get(i).item == selectedItem;

            // 选中/悬停填充
            if (sel) {
                g.m_280509_(x+1, y+1, x+cellW-1, y+cellH-1, T.cellSelectedFill);
            } else if (hovered) {
                g.m_280509_(x+1, y+1, x+cellW-1, y+cellH-1, T.cellHoveredFill);
            }
            // 选中时四条独立边框（高亮）
            if (sel) {
                // Four separate edges inset by 2 leave the corners open.
                int c = T.catBorder;
                g.m_280509_(x+2, y, x+cellW-2, y+1, c);                 // 上
                g.m_280509_(x+2, y+cellH-1, x+cellW-2, y+cellH, c);     // 下
                g.m_280509_(x, y+2, x+1, y+cellH-2, c);                 // 左
                g.m_280509_(x+cellW-1, y+2, x+cellW, y+cellH-2, c);    // 右
            }

            // 物品图标（居中）
            ItemIcons.render(g, renderable(filteredItems.get(i)), x + (cellW - 16) / 2, y + (cellH - 16) / 2);
            // Save hovered stack for tooltip (rendered outside scissor)
            if (hovered) hoveredStack = renderable(filteredItems.get(i)).m_41777_();

            // 已在背包：右下角标记
            if (isItemInPlayerInventory(filteredItems.get(i).item)) {
                // A 4×4 mark in the bottom-right corner flags items the player already carries.
                g.m_280509_(x + cellW - 5, y + cellH - 5, x + cellW - 1, y + cellH - 1, T.cellInInventory);
            }
        }
        // Ends clipping so the scrollbar and panels draw normally.
        g.m_280618_();

        // 网格滚动条（拖拽条）
        {
            // The scrollbar is drawn only when the list is longer than the visible cells.
            int vis = COLS * gridRows;
            int maxScroll = Math.max(0, filteredItems.size() - vis);
            if (maxScroll > 0) {
                int sbX = gridX + gridW + 2;
                int sbW = 3;
                // 轨道背景
                g.m_280509_(sbX, gridTop, sbX + sbW, gridTop + gridH, T.scrollbarTrack);
                // 拖拽条
                int thumbH = Math.max(6, gridH * vis / filteredItems.size());
                // Example: 900 items and 126 visible give maxScroll 774 and a 39-unit thumb;
                // offset 81 puts its top 241 × 81 / 774 = 25 units down the track.
                int thumbY = gridTop + (gridH - thumbH) * scrollOffset / maxScroll;
                g.m_280509_(sbX, thumbY, sbX + sbW, thumbY + thumbH, T.scrollbarThumb);
            }
        }

        // ── 商品详情面板 ────────────────────────────────────
        g.m_280509_(infoLeft, infoTop, infoLeft + infoW, infoTop + infoH, T.infoPanelBg);

        // Barter mode always shows the two-slot view, even with nothing chosen.
        if (barterMode) {
            // 物书交换模式：显示两侧物品对比
            renderBarterInfo(g);
        } else if (selectedItem != null) {
            // The tagged stack is used only when it matches the chosen item; otherwise a plain
            // stack is shown.
            ItemStack selStack = (selectedStack != null && !selectedStack.m_41619_()
                    && selectedStack.m_41720_() == selectedItem) ? selectedStack : new ItemStack(selectedItem);
            int iconSize = 32;
            int iconX = infoLeft + (infoW - iconSize) / 2;
            int iconY = infoTop + 8;
            ItemIcons.render(g, selStack, iconX, iconY);
            {
                String customName = customNameBox != null ? customNameBox.m_94155_().trim() : "";
                // A non-blank custom name previews in place of the stack name.
                String rawName = customName.isEmpty() ? selStack.m_41786_().getString() : customName;
                int nameY = iconY + iconSize + 6;
                // 动态缩放字号以适应面板宽度，防止名字被截断
                int nameMaxW = infoW - 8;
                FontUtil.drawAutoFitCentered(g, f_96547_,
                    rawName,
                    infoLeft + infoW / 2, nameY, nameMaxW, T.textCategoryName);

                ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(selectedItem);
                String idStr = id.toString();
                int idY = nameY + 10;
                FontUtil.drawAutoFitCentered(g, f_96547_, idStr, infoLeft + infoW / 2, idY, infoW - 8, T.textDisabled);
                // ── "已在背包中" 提示 ──
                int detailY = idY;
                if (isItemInPlayerInventory(selectedItem)) {
                    String owned = Component.m_237115_("gui.syvelix.in_inventory").getString();
                    FontUtil.drawAutoFitCentered(g, f_96547_, owned, infoLeft + infoW / 2, idY + 10, infoW - 8, T.textInInventory);
                    // Moves the match line down when the in-inventory line is shown, so the two
                    // lines do not overlap.
                    detailY = idY + 10;
                }
                // "(含NBT)" is appended when the shown stack has a tag.
                String matchStr = (strictMatch ? "严格匹配" : "ID相同") + (selStack.m_41783_() != null ? " (含NBT)" : "");
                FontUtil.drawAutoFitCentered(g, f_96547_, matchStr, infoLeft + infoW / 2, detailY + 10, infoW - 8, T.textMatchMode);
            }
        } else {
            String hint = Component.m_237115_("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, f_96547_, hint, infoLeft + infoW / 2, infoTop + infoH / 2, infoW - 8, T.textHint);
        }

        // ── 预览：格式 ¥金额 → 物品名称x数量 ────────────
        int previewY = qtyBoxY - f_96547_.f_92734_ - 2;
        String priceVal = priceBox != null ? priceBox.m_94155_() : "";
        String qtyVal = qtyBox != null ? qtyBox.m_94155_() : "1";
        if (barterMode) {
            // 物书交换预览：物品A数量 → 物品B数量
            String offerName = selectedItem != null ? selectedItem.m_7626_(new ItemStack(selectedItem)).getString() : "?";
            String goodsName = secondSelectedItem != null ? secondSelectedItem.m_7626_(new ItemStack(secondSelectedItem)).getString() : "?";
            // A locked slot shows its stored quantity; an unlocked slot shows none unless it is
            // the active one.
            String offerQtyStr = offerLocked ? "x" + barterOfferQty : "";
            String goodsQtyStr = goodsLocked ? "x" + barterGoodsQty : "";
            // 根据当前模式显示实时输入值（qty box）
            String curQtyStr = "x" + qtyVal;
            // Example: editing the offer with box "3" and goods locked at 5 gives "offer x3 →
            // goods x5".
            String preview = !selectingSecond
                ? offerName + curQtyStr + " → " + goodsName + goodsQtyStr
                : offerName + offerQtyStr + " → " + goodsName + curQtyStr;
            FontUtil.drawAutoFitText(g, f_96547_, preview, infoLeft + 4, previewY, infoW - 8, T.textTotal);
        } else if (selectedItem != null) {
            String itemName = selectedItem.m_7626_(new ItemStack(selectedItem)).getString();
            // No suffix for "1" or empty text, and an empty price shows as 1, the same defaults
            // confirm uses.
            String qtyStr = (!qtyVal.isEmpty() && !qtyVal.equals("1")) ? "x" + qtyVal : "";
            String preview = "¥" + (priceVal.isEmpty() ? "1" : priceVal) + " → " + itemName + qtyStr;
            FontUtil.drawAutoFitText(g, f_96547_, preview, infoLeft + 4, previewY, infoW - 8, T.textTotal);
        }

        // ── 分隔线 2（JEI 行下方） ─────────────────────────
        int sep2Y = jeiTop + jeiH + 2;
        // The separator matches sep2Y from setup, just below the strip.
        g.m_280509_(panelLeft + 4, sep2Y, panelLeft + panelW - 4, sep2Y + 1, SEP_COLOR);

        // ── JEI 行（水平横条） ─────────────────────────────
        renderJeiRow(g, mx, my);

        // ── 分隔线 3（模式栏下方） ─────────────────────────
        int sep3Y = modeBarY + modeBtnH + 2;
        g.m_280509_(panelLeft + 4, sep3Y, panelLeft + panelW - 4, sep3Y + 1, SEP_COLOR);

        // ── 模式切换栏（模式标签 + 匹配 + 价格 + 名称）───────
        int modeLabelX = panelLeft + 10;
        // 模式标签
        String modeLbl = Component.m_237115_("gui.syvelix.mode_label").getString() + ":";
        // The label is vertically centred in the 18-unit bar.
        g.m_280488_(f_96547_, modeLbl, modeLabelX, modeBarY + (modeBtnH - f_96547_.f_92734_) / 2, T.textMuted);

        // 出售 标签
        FontUtil.drawAutoFitCentered(g, f_96547_,
            Component.m_237115_("gui.syvelix.sell_label").getString(),
            modeSellBtnX + modeBtnW / 2, modeBarY + (modeBtnH - f_96547_.f_92734_) / 2, modeBtnW - 4, T.textPrimary);
        // 匹配模式按钮（物书交换模式下隐藏）
        if (!barterMode) {
            // Hidden in barter mode, where each side has its own toggle in the detail panel.
            g.m_280509_(matchBtnX, modeBarY, matchBtnX + matchBtnW, modeBarY + modeBtnH, strictMatch ? T.strictMatchOn : T.strictMatchOff);
            String matchLbl = strictMatch ? "严格匹配" : "ID相同";
            FontUtil.drawAutoFitCentered(g, f_96547_,
                matchLbl,
                matchBtnX + matchBtnW / 2, modeBarY + (modeBtnH - f_96547_.f_92734_) / 2, matchBtnW - 4, T.textPrimary);
        }
        // 手动绘制金额输入框边框和占位提示
        boolean priceFocused = priceBox != null && priceBox.m_93696_();
        drawBox(g, priceBoxX, priceBoxY, priceBoxW, priceBoxH, priceFocused);
        if (priceBox != null && priceBox.m_94155_().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(g, f_96547_,
                Component.m_237115_("gui.syvelix.enter_price").getString(),
                priceBoxX + 6, priceBoxY + 3, priceBoxW - 12, T.textHint);
        }
        // 手动绘制名称框边框和占位提示
        boolean nameFocused = customNameBox != null && customNameBox.m_93696_();
        // The name box may be missing when setup found too little room for it.
        if (customNameBox != null) {
            drawBox(g, customNameX, customNameY, customNameW, customNameH, nameFocused);
        }
        if (customNameBox != null && customNameBox.m_94155_().isEmpty() && !nameFocused) {
            FontUtil.drawAutoFitText(g, f_96547_,
                Component.m_237115_("gui.syvelix.custom_name").getString(),
                customNameX + 6, customNameY + 3, customNameW - 12, T.textHint);
        }
        // 数量框（确认/解锁按钮已作为 widget 在 init 中添加）
        // 数量标签（绘制在框的左侧）
        boolean qtyFocused = qtyBox != null && qtyBox.m_93696_();
        String qtyLabel = barterMode
            ? (selectingSecond
                ? Component.m_237115_("gui.syvelix.goods_qty").getString()
                : Component.m_237115_("gui.syvelix.offer_qty").getString())
            : Component.m_237115_("gui.syvelix.quantity_label").getString();
        int qtyLabelW = f_96547_.m_92895_(qtyLabel);
        // The label is right-aligned 4 units left of the qty box but never left of the panel edge
        // plus 2; drawAutoFitText fits it to the room left.
        int qtyLabelX = Math.max(infoLeft + 2, qtyBoxX - qtyLabelW - 4);
        FontUtil.drawAutoFitText(g, f_96547_, qtyLabel,
            qtyLabelX, qtyBoxY + (qtyBoxH - f_96547_.f_92734_) / 2, qtyBoxX - qtyLabelX - 2, T.textSecondary);
        // 手动绘制数量输入框边框和占位提示
        drawBox(g, qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH, qtyFocused);
        if (qtyBox != null && qtyBox.m_94155_().isEmpty() && !qtyFocused) {
            FontUtil.drawAutoFitText(g, f_96547_,
                Component.m_237115_("gui.syvelix.quantity_hint").getString(), qtyBoxX + 6, qtyBoxY + 3, qtyBoxW - 12, T.textHint);
        }

        // Undoes the scale; the tooltips below use the original screen coordinates.
        g.m_280168_().m_85849_();

        // ── 按钮 tooltip（渲染在最上层）────────────────────
        if (mx >= bpBtnX && mx <= bpBtnX + bpBtnW && my >= bpBtnY && my <= bpBtnY + bpBtnH) {
            g.m_280557_(f_96547_, Component.m_237115_("gui.syvelix.click_to_inventory"), smx, smy);
        }
        // ── 网格物品 Tooltip（渲染在最外层）────────────────
        if (!hoveredStack.m_41619_()) {
            g.m_280153_(f_96547_, hoveredStack, smx, smy);
        }
    }

    /**
     * Design units to screen pixels, rounded; for example 56 at sf 1.5 gives 84.
     */
    private int v2s(double v) { return (int) Math.round(v * sf); }

    // ── 物书交换模式渲染 ─────────────────────────────────────
    private void renderBarterInfo(GuiGraphics g) {
        // The panel is split into halves, offer on the left and goods on the right; the vertical
        // offsets here must match the hit tests in the mouse handler.
        int half = infoW / 2;
        int iconSize = 24, iconY = infoTop + 16;

        // A 侧
        Item offerItem = selectedItem;
        // B 侧
        Item goodsItem = secondSelectedItem;

        // 标签
        String offerLabel = offerLocked
            ? Component.m_237115_("gui.syvelix.offer_locked").getString()
            : (selectingSecond ? Component.m_237115_("gui.syvelix.offer").getString() : Component.m_237115_("gui.syvelix.offer_selecting").getString());
        String goodsLabel = goodsLocked
            ? Component.m_237115_("gui.syvelix.goods_locked").getString()
            : (!selectingSecond ? Component.m_237115_("gui.syvelix.goods").getString() : Component.m_237115_("gui.syvelix.goods_selecting").getString());
        // The active half's label uses the mode colour and the other half is dimmed.
        FontUtil.drawAutoFitCentered(g, f_96547_, offerLabel, infoLeft + half / 2, infoTop + 4, half - 4,
            selectingSecond ? T.textDisabled : T.textModeLabel);
        FontUtil.drawAutoFitCentered(g, f_96547_, goodsLabel, infoLeft + half + half / 2, infoTop + 4, half - 4,
            selectingSecond ? T.textModeLabel : T.textDisabled);

        // 物品图标
        if (offerItem != null) {
            int ix1 = infoLeft + (half - iconSize) / 2;
            // The tagged offer stack is shown only when it belongs to the current offer item.
            ItemStack offerStackRender = (offerStack != null && !offerStack.m_41619_()
                && offerStack.m_41720_() == offerItem) ? offerStack : new ItemStack(offerItem);
            ItemIcons.render(g, offerStackRender, ix1, iconY);
            // 锁定状态/选中背景边框
            int borderCol = offerLocked ? T.barterLockedBorder : (selectingSecond ? T.barterDisabledBorder : T.catBorder);
            drawItemBorderColor(g, ix1, iconY, iconSize, borderCol);
            String name1 = offerStackRender.m_41786_().getString();
            int nameY1 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, f_96547_, name1, infoLeft + half / 2, nameY1, half - 4, offerLocked ? T.textLocked : (selectingSecond ? T.textDisabled : T.textCategoryName));
            // 可点击的匹配模式标签
            int offerModeY = nameY1 + f_96547_.f_92734_ + 2;
            String offerMode = offerStrictMatch ? "严格NBT" : "物品ID";
            FontUtil.drawAutoFitCentered(g, f_96547_, offerMode, infoLeft + half / 2, offerModeY, half - 4, offerStrictMatch ? T.textTotal : T.textDisabled);
            // 已锁定：显示数量
            if (offerLocked) {
                // The quantity appears only once the slot is locked.
                String qtyStr = "x" + barterOfferQty;
                FontUtil.drawAutoFitCentered(g, f_96547_, qtyStr, infoLeft + half / 2, offerModeY + f_96547_.f_92734_ + 2, half - 4, T.textLocked);
            }
        } else {
            // An empty offer slot shows the locked text while the goods side is active, and the
            // selection hint otherwise.
            String hint = selectingSecond ? Component.m_237115_("gui.syvelix.locked").getString() : Component.m_237115_("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, f_96547_, hint, infoLeft + half / 2, iconY + iconSize / 2, half - 4, T.textHint);
        }

        // 中间分隔
        String arrow = " → ";
        // The arrow is centred on the split line.
        int arrowX = infoLeft + half - f_96547_.m_92895_(arrow) / 2;
        g.m_280488_(f_96547_, arrow, arrowX, iconY + iconSize / 2 - f_96547_.f_92734_ / 2, T.textModeLabel);

        if (goodsItem != null) {
            int ix2 = infoLeft + half + (half - iconSize) / 2;
            ItemStack goodsStackRender = (goodsStack != null && !goodsStack.m_41619_()
                && goodsStack.m_41720_() == goodsItem) ? goodsStack : new ItemStack(goodsItem);
            ItemIcons.render(g, goodsStackRender, ix2, iconY);
            // Same colour rules as the offer side, with the active test reversed.
            int borderCol = goodsLocked ? T.barterLockedBorder : (!selectingSecond ? T.barterDisabledBorder : T.catBorder);
            drawItemBorderColor(g, ix2, iconY, iconSize, borderCol);
            String name2 = goodsStackRender.m_41786_().getString();
            int nameY2 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, f_96547_, name2, infoLeft + half + half / 2, nameY2, half - 4, goodsLocked ? T.textLocked : (!selectingSecond ? T.textDisabled : T.textCategoryName));
            // 可点击的匹配模式标签
            int goodsModeY = nameY2 + f_96547_.f_92734_ + 2;
            String goodsMode = goodsStrictMatch ? "严格NBT" : "物品ID";
            FontUtil.drawAutoFitCentered(g, f_96547_, goodsMode, infoLeft + half + half / 2, goodsModeY, half - 4, goodsStrictMatch ? T.textTotal : T.textDisabled);
            if (goodsLocked) {
                String qtyStr = "x" + barterGoodsQty;
                FontUtil.drawAutoFitCentered(g, f_96547_, qtyStr, infoLeft + half + half / 2, goodsModeY + f_96547_.f_92734_ + 2, half - 4, T.textLocked);
            }
        } else {
            String hint = !selectingSecond ? Component.m_237115_("gui.syvelix.locked").getString() : Component.m_237115_("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, f_96547_, hint, infoLeft + half + half / 2, iconY + iconSize / 2, half - 4, T.textHint);
        }
    }

    /**
     * One-unit outline around a square icon area.
     */
    private void drawItemBorderColor(GuiGraphics g, int x, int y, int size, int color) {
        g.m_280509_(x, y, x+size, y+1, color);
        g.m_280509_(x, y+size-1, x+size, y+size, color);
        g.m_280509_(x, y, x+1, y+size, color);
        g.m_280509_(x+size-1, y, x+size, y+size, color);
    }

    /**
     * Grey variant of the outline.
     */
    private void drawItemBorder(GuiGraphics g, int x, int y, int size) {
        drawItemBorderColor(g, x, y, size, 0xFF444444);
    }

    /** 渲染 JEI 行（水平滚动） */
    private void renderJeiRow(GuiGraphics g, int mx, int my) {
        // An empty list draws nothing and leaves jeiOffset unchanged.
        if (filteredItems.isEmpty()) return;
        int jeiStartX = panelLeft + 10;
        // Example: panel width 440 fits (440 - 20) / 21 = 20 slots.
        int maxInRow = (panelW - 20) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);
        // 粗略：确保相对于 filteredItems 的滚动偏移量有效
        jeiOffset = Math.min(jeiOffset, Math.max(0, filteredItems.size() - maxInRow));
        jeiOffset = Math.max(0, jeiOffset);

        for (int i = 0; i < maxInRow && jeiOffset + i < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            // Each slot is centred vertically in the 22-unit row, 1 unit below jeiTop.
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            boolean hover = mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH;
            boolean sel = filteredItems.get(idx).item == selectedItem;

            if (sel) g.m_280509_(x, y, x + jeiItemW, y + jeiItemH, T.cellSelectedFill);
            else if (hover) g.m_280509_(x, y, x + jeiItemW, y + jeiItemH, T.cellHoveredFill);

            // 描边
            g.m_280509_(x+2, y, x+jeiItemW-2, y+1, 0x66444444);
            g.m_280509_(x+2, y+jeiItemH-1, x+jeiItemW-2, y+jeiItemH, 0x66444444);
            g.m_280509_(x, y+2, x+1, y+jeiItemH-2, 0x66444444);
            g.m_280509_(x+jeiItemW-1, y+2, x+jeiItemW, y+jeiItemH-2, 0x66444444);

            ItemIcons.render(g, renderable(filteredItems.get(idx)), x + (jeiItemW - 16) / 2, y + (jeiItemH - 16) / 2);
            // Strip hover also feeds the tooltip drawn after the pose pop.
            if (hover) hoveredStack = renderable(filteredItems.get(idx)).m_41777_();
        }
    }

    // ── 输入处理 ──────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first, in design units; the regions tried after them are the match
        // toggle, grid, scrollbar, barter panel, strip and money panel, in that order.
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        if (super.m_6375_(mx, my, button)) return true;
        // 匹配模式按钮
        if (my >= modeBarY && my <= modeBarY + modeBtnH) {
            // The toggle flips strictMatch and is ignored in barter mode.
            if (!barterMode && mx >= matchBtnX && mx <= matchBtnX + matchBtnW) { strictMatch = !strictMatch; return true; } // 点击匹配模式按钮切换严格/ID匹配
        }
        // 网格格子点击
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        // The hit test repeats render's cell geometry, so the clicked cell is the one drawn under
        // the mouse.
        for (int i = scrollOffset; i < endIdx; i++) {
            int col = (i - scrollOffset) % COLS;
            int row = (i - scrollOffset) / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;
            if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
                Item clicked = filteredItems.get(i).item;
                // A click on a locked barter slot changes nothing but still scrolls.
                if (barterMode) {
                    // 物书模式下，未锁定则允许选取
                    if (selectingSecond) {
                        if (!goodsLocked) applySelection(filteredItems.get(i), true);
                    } else {
                        if (!offerLocked) applySelection(filteredItems.get(i), false);
                    }
                } else {
                    // 非物书模式：右键同一物品 → 取消选择
                    if (button == 1 && clicked == selectedItem) {
                        selectedItem = null; selectedStack = null;
                    } else {
                        applySelection(filteredItems.get(i), false);
                    }
                }
                scrollToItem(clicked);
                return true;
            }
        }
        // 网格滚动条
        {
            int vis = COLS * gridRows;
            int maxScroll = Math.max(0, filteredItems.size() - vis);
            if (maxScroll > 0) {
                int sbX = gridX + gridW + 2;
                if (mx >= sbX && mx < sbX + 3 && my >= gridTop && my < gridTop + gridH) {
                    // Same thumb size as render; a press on the thumb starts a drag, and a press
                    // elsewhere on the track jumps there.
                    int thumbH = Math.max(6, (int)((double)gridH * vis / Math.max(1, filteredItems.size())));
                    int oldThumbY = gridTop + (gridH - thumbH) * scrollOffset / maxScroll;
                    if (my >= oldThumbY && my <= oldThumbY + thumbH) {
                        isDraggingScrollbar = true;
                        dragStartMouseY = (int) my;
                        dragStartOffset = scrollOffset;
                    } else {
                        // 点击轨道：跳转到点击位置
                        scrollOffset = (int)((my - gridTop) / (double) gridH * maxScroll);
                        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
                        scrollOffset = (scrollOffset / COLS) * COLS;
                    }
                    return true;
                }
            }
        }
        // 详情面板点击（物书模式）
        if (barterMode && mx >= infoLeft && mx < infoLeft + infoW && my >= infoTop && my < infoTop + infoH) {
            int half = infoW / 2;
            int iconSize = 24, iconY = infoTop + 16;
            // Same vertical offsets as renderBarterInfo, so this band covers the match-mode text.
            int modeY = iconY + iconSize + 2 + f_96547_.f_92734_ + 2;
            int modeBottom = modeY + f_96547_.f_92734_;
            int itemBottom = modeBottom + 6;
            // 点击匹配模式文字区域 → 切换严格/宽松模式
            boolean onLeft = mx >= infoLeft && mx < infoLeft + half;
            boolean onRight = mx >= infoLeft + half && mx < infoLeft + infoW;
            if (my >= modeY && my < modeBottom) {
                // The toggle needs an item on that side; otherwise the click falls through to the
                // checks below.
                if (onLeft && selectedItem != null) { offerStrictMatch = !offerStrictMatch; return true; }
                if (onRight && secondSelectedItem != null) { goodsStrictMatch = !goodsStrictMatch; return true; }
            }
            // 点击物品图标 → 跳转
            // 检查鼠标 y 是否在图标区域（从 iconY 到 itemBottom）
            if (my >= iconY && my < itemBottom) {
                if (onLeft && selectedItem != null) { scrollToItem(selectedItem); return true; }
                if (onRight && secondSelectedItem != null) { scrollToItem(secondSelectedItem); return true; }
            }
            // 其他点击切换激活栏位
            boolean newSelecting = mx >= infoLeft + infoW / 2;
            if (newSelecting != selectingSecond) {
                // 离开旧焦点前保存 qty box 当前值
                String curQty = qtyBox != null ? qtyBox.m_94155_() : "1";
                if (selectingSecond) barterGoodsQty = curQty;
                else barterOfferQty = curQty;
                selectingSecond = newSelecting;
                // 恢复新焦点值
                if (qtyBox != null)
                    qtyBox.m_94144_(selectingSecond ? barterGoodsQty : barterOfferQty);
            }
            return true;
        }
        // JEI 行点击
        boolean jeiClicked = clickJeiRow(mx, my, button);
        // Strip clicks run after the panel checks and use the same selection rules as the grid.
        if (jeiClicked) return true;
        // 详情面板点击（单物品模式）
        if (!barterMode && selectedItem != null && mx >= infoLeft && mx < infoLeft + infoW && my >= infoTop && my < infoTop + infoH) {
            // In money mode a click in the panel scrolls the grid back to the chosen item.
            scrollToItem(selectedItem); return true;
        }
        // 失焦
        for (var w : m_6702_()) { if (w instanceof EditBox eb) eb.m_93692_(false); }
        if (barterMode) {
            if (priceBox != null) priceBox.m_93692_(false);
        }

        // Unhandled clicks drop focus from every EditBox and report false.
        return false;
    }

    /**
     * Repeats renderJeiRow's slot geometry and uses the jeiOffset clamped at the last render.
     */
    private boolean clickJeiRow(double mx, double my, int button) {
        if (filteredItems.isEmpty()) return false;
        int jeiStartX = panelLeft + 10;
        int maxInRow = (panelW - 20) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);
        for (int i = 0; i < maxInRow && jeiOffset + i < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            if (mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH) {
                Item clicked = filteredItems.get(idx).item;
                if (barterMode) {
                    // 物书模式下，未锁定则允许选取
                    if (selectingSecond) {
                        if (!goodsLocked) applySelection(filteredItems.get(idx), true);
                    } else {
                        if (!offerLocked) applySelection(filteredItems.get(idx), false);
                    }
                } else if (button == 1 && clicked == selectedItem) {
                    selectedItem = null; selectedStack = null; // 取消重复选择
                } else {
                    applySelection(filteredItems.get(idx), false);
                }
                scrollToItem(clicked);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Mouse is converted to design units before the drag maths.
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        if (isDraggingScrollbar) {
            int vis = COLS * gridRows;
            int maxScroll = Math.max(0, filteredItems.size() - vis);
            if (maxScroll > 0) {
                int thumbH = Math.max(6, (int)((double) gridH * vis / Math.max(1, filteredItems.size())));
                // The movable distance is the track minus the thumb.
                int trackH = gridH - thumbH;
                double delta = my - dragStartMouseY;
                // Example: thumb 39, track 241, maxScroll 774 and a 60-unit drag add 192, so 81
                // becomes 273 and is floored to 270.
                int newOffset = dragStartOffset + (int)(delta / trackH * maxScroll);
                scrollOffset = Math.max(0, Math.min(newOffset, maxScroll));
                scrollOffset = (scrollOffset / COLS) * COLS;
            }
            // The drag consumes the event even when there is nothing left to scroll.
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Release always ends a drag, then is forwarded in design units.
        isDraggingScrollbar = false;
        return super.m_6348_(Math.round(mx / sf), Math.round(my / sf), button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        // The panel's centre line decides the target: the left side scrolls the grid one row per
        // notch, the right side moves the strip one item.
        int halfW = panelLeft + panelW / 2;
        if (mx < halfW) { // 面板左半部分 → 滚动网格
            int max = Math.max(0, filteredItems.size() - COLS * gridRows);
            // A negative delta moves down or right and a positive one up or left; the event is
            // always consumed.
            if (delta < 0) scrollOffset = Math.min(scrollOffset + COLS, max);
            else if (delta > 0) scrollOffset = Math.max(0, scrollOffset - COLS);
        } else { // 面板右半部分 → 滚动 JEI 行
            int maxInRow = (panelW - 20) / (jeiItemW + 1);
            maxInRow = Math.max(1, maxInRow);
            if (delta < 0) jeiOffset = Math.min(jeiOffset + 1, Math.max(0, filteredItems.size() - maxInRow));
            else if (delta > 0) jeiOffset = Math.max(0, jeiOffset - 1);
        }
        return true;
    }

    /** 字符输入 — 无输入框焦点时直接输入到搜索框 */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        // Focused boxes get characters normally; with no box focused, letters, digits and spaces
        // are appended to the search text, which runs the filter.
        if (searchBox != null && searchBox.m_93696_()) {
            return super.m_5534_(codePoint, modifiers);
        }
        boolean otherFocused = (priceBox != null && priceBox.m_93696_()) ||
                          (customNameBox != null && customNameBox.m_93696_()) ||
                          (qtyBox != null && qtyBox.m_93696_());
        if(otherFocused){
            return super.m_5534_(codePoint, modifiers);
        }
        // 无输入焦点 — 直接转发到搜索框实现任意位子打字搜索
        if ((Character.isLetterOrDigit(codePoint)) || codePoint == ' ') {
            if (searchBox != null) {
                searchBox.m_94144_(searchBox.m_94155_() + codePoint);
            }
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (searchBox != null && searchBox.m_93696_())
            return super.m_7933_(keyCode, scanCode, modifiers);
        // While any box has focus, keys go to it so escape does not close the screen.
        if ((priceBox != null && priceBox.m_93696_()) ||
                (customNameBox != null && customNameBox.m_93696_()) ||
                (qtyBox != null && qtyBox.m_93696_()))
            return super.m_7933_(keyCode, scanCode, modifiers);
        // Key code 256 with no box focused returns to the parent screen.
        if (keyCode == 256) { f_96541_.m_91152_(parentScreen); return true; }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override public boolean m_7043_() { return false; }

    private void applyFilter() {
        // An item matches when the query is empty, its id contains the query, or
        // PinyinUtil.matches accepts its search text.
        String lower = searchQuery.toLowerCase();
        filteredItems = allItems.stream()
            .filter(info -> lower.isEmpty()
                || info.id.toString().contains(lower)
                || PinyinUtil.matches(info.searchLower, lower))
            .sorted(ItemSortUtil.comparator(sortMode,
                    info -> info.id, info -> info.nameLower))
            .collect(Collectors.toList());
        // Clamps the scroll to the new list; for example shrinking to 50 items with 126 visible
        // resets the offset to 0.
        int vis = COLS * gridRows;
        int max = Math.max(0, filteredItems.size() - vis);
        scrollOffset = Math.min(scrollOffset, max);
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    /**
     * Rebuilds allItems from the item registry, skipping air and any id in
     * ModNetwork.clientBlacklist, then refilters.
     */
    private void rebuildItems() {
        allItems.clear();
        Map<Item, ItemStack> samples = ItemSampleStacks.snapshot();
        var reg = BuiltInRegistries.f_257033_;
        for (var item : reg) {
            var id = reg.m_7981_(item);
            if (id == null || id.toString().equals("minecraft:air")) continue;
            if (ModNetwork.clientBlacklist != null && ModNetwork.clientBlacklist.contains(id.toString())) continue;
            String nameStr = item.m_7626_(new ItemStack(item)).getString();
            // Uses the sample stack from ItemSampleStacks when one exists and is non-empty,
            // otherwise a plain stack.
            ItemStack sample = samples.get(item);
            if (sample == null || sample.m_41619_()) sample = new ItemStack(item);
            Component displayName = item.m_7626_(sample);
            String displayStr = displayName.getString();
            // When the sample's display name differs from the plain name, both go into the search
            // text so either can be found.
            String searchText = displayStr.equals(nameStr) ? displayStr : nameStr + " " + displayStr;
            // The pinyin and lower-case names are built from the sample's display name.
            allItems.add(new ItemInfo(item, id, displayName, displayStr.toLowerCase(),
                    PinyinUtil.toPinyin(displayStr).toLowerCase(), searchText.toLowerCase(), null, sample));
        }
        applyFilter();
    }

    /**
     * Sends the clicked entry to the goods slot, the barter offer slot or the money selection; a
     * variant tag, when present, also switches on strict matching for that slot.
     */
    private void applySelection(ItemInfo info, boolean second) {
        Item clicked = info.item;
        // With no variant tag the stored stack is empty, so render and confirm fall back to the
        // plain item.
        ItemStack variantStack = ItemStack.f_41583_;
        if (info.variantNbt != null) {
            variantStack = new ItemStack(clicked);
            variantStack.m_41751_(info.variantNbt.m_6426_());
        }
        if (second) { // 正在选取商品物品（物书模式第二个栏位）
            secondSelectedItem = clicked;
            goodsStack = variantStack;
            if (info.variantNbt != null) goodsStrictMatch = true;
        } else if (barterMode) { // 物书模式正在选取报价物品（第一个栏位）
            selectedItem = clicked;
            offerStack = variantStack;
            if (info.variantNbt != null) offerStrictMatch = true;
        } else { // 出售/收购模式：更新单一选择
            selectedItem = clicked;
            selectedStack = variantStack;
            if (info.variantNbt != null) strictMatch = true;
        }
    }

    /**
     * Builds the stack drawn for an entry from its sample, adding the variant tag when one is set.
     */
    private ItemStack renderable(ItemInfo info) {
        if (info.variantNbt != null) {
            ItemStack stack = info.sample().m_41777_();
            stack.m_41751_(info.variantNbt.m_6426_());
            return stack;
        }
        return info.sample().m_41777_();
    }

    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        // Edges start 2 units in from each corner, matching the notched panel shape.
        int col = focused ? T.inputBorderFocused : T.inputBorderUnfocused;
        g.m_280509_(x+2, y, x+w-2, y+1, col);
        g.m_280509_(x+2, y+h-1, x+w-2, y+h, col);
        g.m_280509_(x, y+2, x+1, y+h-2, col);
        g.m_280509_(x+w-1, y+2, x+w, y+h-2, col);
    }

    /** Fill a rectangle with 2px cut corners. */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // The two overlapping fills leave a 2×2 notch at each corner.
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }
}
