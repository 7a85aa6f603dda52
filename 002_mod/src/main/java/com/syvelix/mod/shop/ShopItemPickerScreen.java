/*
 * Lets a player pick one item from the item registry (air excluded) and submit it as a new or
 * edited entry in a shop category, either as a priced trade or as an item-for-item barter.
 * rebuildItems fills allItems on each init, and applyFilter derives filteredItems from the search
 * text and sort mode. The nine-column grid and the single strip below it both draw and hit-test
 * against filteredItems, using the pixel fields computed in init. Clicks, the inventory picker
 * callback and the barter side toggle write selectedItem and secondSelectedItem, while per-side
 * quantity strings and lock flags share one quantity box. confirm packs that state into a
 * ShopEditPayload sent to the server and returns to the parent ShopScreen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemSortUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 物品选择界面
 * 
 * 布局：
 *   搜索栏 + 排序/以物易物/背包按钮
 *   ─ 分隔线 ─
 *   左侧9列物品网格 | 右侧物品信息与数量输入
 *   JEI快捷栏
 *   ─ 分隔线 ─
 *   [模式切换] [自定义物品名] [价格]
 *   ─ 分隔线 ─
 *   [确认] [取消]
 */
public class ShopItemPickerScreen extends Screen {

    /**
     * UI scale from ShopUI.getScale(height); almost every pixel size in init and render is a base
     * value times sf, rounded, so a change in window height rescales the whole layout.
     */
    private float sf;
    /**
     * Panel rectangle plus its horizontal centre cx; the confirm and cancel buttons are placed
     * symmetrically around cx.
     */
    private int panelLeft, panelTop, panelW, panelH, cx;
    private EditBox searchBox;
    private int searchX, searchY, searchW, searchH;
    /**
     * Kept as fields because render reuses them to hit-test the tooltip hover over the inventory
     * button.
     */
    private int bpBtnX, bpBtnY, bpBtnW, bpBtnH; // 背包按钮

    // 左侧物品网格 (9列)
    private int gridX, gridTop, gridRows;
    /**
     * Size of one grid cell; the 16px item icon is centred inside it, so with sf below 0.8 the
     * cell is smaller than the icon.
     */
    private int cellW, cellH;
    /**
     * Scroll offsets are counted in items, so moving one grid row means moving scrollOffset by
     * COLS.
     */
    private static final int COLS = 9;
    private int gridW, gridH;

    // 中部物品信息
    private int infoLeft, infoTop, infoW, infoH;

    // JEI快捷栏
    private int jeiTop, jeiH, jeiItemW, jeiItemH;
    /**
     * Index in filteredItems of the first item in the strip; it moves by single items, not rows,
     * and renderJeiRow clamps it to the list size every frame.
     */
    private int jeiOffset = 0;

    // 模式按钮 + 价格输入
    private int modeBarY, modeBtnH;
    /**
     * The sell/buy options are not widgets: render draws them and mouseClicked hit-tests them,
     * both from modeBarY, modeSellBtnX, modeBuyBtnX and modeBtnW.
     */
    private int priceBoxX, priceBoxY, priceBoxW, priceBoxH;
    private EditBox priceBox;
    private int modeSellBtnX, modeBuyBtnX, modeBtnW;

    // 自定义物品名称
    private EditBox customNameBox;
    private int customNameX, customNameY, customNameW, customNameH;
    
    // 以物易物模式
    private boolean barterMode = false;
    /**
     * Goods side of a barter. When editing it is loaded from the entry's itemId, and confirm sends
     * it as the goods id.
     */
    private Item secondSelectedItem = null; // 交易物品（买入/交换目标）
    /**
     * Chooses which barter side the shared quantity box, grid clicks, strip clicks and inventory
     * picks currently act on.
     */
    private boolean selectingSecond = false; // 是否正在选择交易物品（true=第二物品，false=第一物品）
    /**
     * While a side is locked, grid and strip clicks cannot change its item. onQtyConfirm and
     * confirm set the locks; onUnlock and leaving barter mode clear them.
     */
    private boolean offerLocked = false; // 出价是否已锁定（锁定后对应框变暗，不可修改）
    private boolean goodsLocked = false; // 商品是否已锁定
    /**
     * Per-side quantities are kept as strings because there is only one qtyBox; its text is copied
     * out to the side being left and copied in from the side being entered.
     */
    private String barterOfferQty = "1"; // 出价数量
    private String barterGoodsQty = "1"; // 商品需求数量
    /**
     * Drag state for the grid scrollbar thumb: the mouse Y and scrollOffset at press time;
     * mouseDragged measures from these, and mouseReleased ends the drag.
     */
    private boolean isDraggingScrollbar = false;
    private int dragStartMouseY, dragStartOffset;
    
    // 数量输入 + 解锁 + 确定按钮
    private EditBox qtyBox;
    /**
     * Position of the quantity box, which render also uses to place its label and the preview line
     * above it.
     */
    private int qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH;
    private ShopButton qtyConfirmBtn;    // 确定（切换选择模式）
    private ShopButton unlockBtn;        // 解锁（仅以物易物模式）

    // 确认/返回按钮
    private int confirmBtnX, backBtnX, btnRowY, btnW, btnH;

    /**
     * Colour shared by the three horizontal separators in render.
     */
    private static final int SEP_COLOR = 0xFF555555;

    // 搜索
    private String searchQuery = "";
    /**
     * Cycled by the sort button and passed to ItemSortUtil.comparator on each applyFilter.
     */
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.NAME;

    // 数据
    private record ItemInfo(Item item, ResourceLocation id, Component name, String nameLower, String pinyin) {}
    /**
     * Every registry item except air, in registry iteration order; filteredItems is the searched
     * and sorted view that every grid, strip and scroll calculation indexes.
     */
    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>();
    /**
     * In normal mode this is the entry's item. In barter mode it is the offer side, loaded from
     * barterItemId when editing.
     */
    private Item selectedItem;
    /**
     * Index in filteredItems of the first cell in the top-left of the grid.
     */
    private int scrollOffset = 0;
    /**
     * Only used in normal mode, where confirm sends its lowercase enum name as the trade type.
     */
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.BUY;

    /**
     * A negative editIndex means adding; otherwise it is the slot being edited, which is sent back
     * in the payload. editEntry supplies the prefill values.
     */
    private final ShopScreen parentScreen;
    private final String categoryName;
    private final int editIndex;
    private final ShopEntry editEntry;

    // ── 构造 ──────────────────────────────────────────────────────────
    public ShopItemPickerScreen(ShopScreen parent, String categoryName) {
        // Add mode: editIndex -1 and no entry, so the title, the confirm label and the payload
        // action all take their add branch.
        this(parent, categoryName, -1, null);
    }

    public ShopItemPickerScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        // Title text switches on editIndex alone, so an edit needs a non-negative index even if
        // editEntry is given.
        super(Component.literal(editIndex >= 0 ? "编辑物品" : "选择物品"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    // ── Init ──────────────────────────────────────────────────────────
    @Override
    protected void init() {
        super.init();
        // Must run before the prefill below, whose loops look items up in allItems.
        rebuildItems();
        
        if (editEntry != null) {
            for (ItemInfo info : allItems) {
                // Matched by ResourceLocation equality; if no registry item has that id,
                // selectedItem keeps its previous value, which is null on the first init.
                if (info.id.equals(editEntry.itemId())) {
                    selectedItem = info.item;
                    break;
                }
            }
            // Restores the stored trade type, so the mode highlight and the normal-mode confirm
            // start from the entry's value.
            tradeType = editEntry.tradeType();
            // 初始化以物易物编辑模式
            if ("barter".equals(editEntry.entryType()) && editEntry.barterItemId() != null) {
                // Barter prefill needs both entryType "barter" and a non-null barterItemId. It
                // reassigns selectedItem from barterItemId, replacing the itemId match made above.
                barterMode = true;
                // selectedItem = 要换走的物品（barterItemId）
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.barterItemId())) {
                        selectedItem = info.item;
                        break;
                    }
                }
                // secondSelectedItem = 想要获得的物品（itemId）
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.itemId())) {
                        secondSelectedItem = info.item;
                        break;
                    }
                }
                // Stored quantities below 1 are shown as "1"; for example a stored 0 becomes "1".
                barterOfferQty = String.valueOf(Math.max(1, editEntry.barterItemQty()));
                barterGoodsQty = String.valueOf(Math.max(1, editEntry.quantity()));
                // 出价与商品均标记为已锁定
                offerLocked = true;
                goodsLocked = true;
                selectingSecond = false; // 从第一物品开始编辑
            }
        }
        
        // Example with sf 1 and a 480px-wide screen: maxW = min(460, 440) = 440, panelW = 440 and
        // panelLeft = 20. panelW never drops below 340, even on screens narrower than that.
        sf = (float) ShopUI.getScale(height);
        int maxW = Math.min(width - 20, Math.round(440 * sf));
        panelW = Math.max(340, maxW);
        panelLeft = (width - panelW) / 2;
        cx = panelLeft + panelW / 2;
        panelTop = 24;
        // The panel stops at the smaller of 5px above the screen bottom and 48*sf above it; with
        // sf 1 and height 300 that is 252.
        panelH = Math.min(height - panelTop - 5, height - (int)(48 * sf));

        cellW = Math.round(20 * sf);
        cellH = Math.round(20 * sf);
        // Grid width is exactly nine cells; the search box uses the same width so both left edges
        // line up.
        gridW = COLS * cellW;
        int gridPadL = Math.round(10 * sf);
        gridX = panelLeft + gridPadL;

        // 搜索栏
        searchH = Math.round(18 * sf);
        // Search row sits 14*sf below the panel top; the inventory, barter and sort buttons share
        // this row, laid out right to left.
        searchY = panelTop + Math.round(14 * sf);
        searchX = gridX;
        searchW = gridW;
        int searchBoxInset = Math.round(2 * sf);
        
        // 背包按钮（放在面板右侧，与搜索栏同行）
        bpBtnH = searchH;
        String bpText = "打开背包选取";
        // Width comes from the label plus 12*sf padding, and the button is anchored 10*sf from the
        // panel's right edge.
        bpBtnW = font.width(bpText) + Math.round(12 * sf);
        bpBtnX = panelLeft + panelW - bpBtnW - Math.round(10 * sf);
        // The button opens PlayerInventoryPickerScreen with this screen and selectFromInventory as
        // the callback that receives the chosen stack.
        bpBtnY = searchY;
        
        // The EditBox is inset and unbordered because drawBox draws the visible outline around
        // searchX/searchY instead.
        searchBox = new EditBox(font, searchX + searchBoxInset, searchY + 1, searchW - searchBoxInset * 2, searchH - 2, Component.literal(""));
        searchBox.setBordered(false);
        searchBox.setMaxLength(64);
        // Each edit lowercases and trims the query, resets both the grid and strip offsets, then
        // refilters; the lowercasing is repeated inside applyFilter.
        searchBox.setResponder(q -> { searchQuery = q.toLowerCase().trim(); scrollOffset = 0; jeiOffset = 0; applyFilter(); });
        addRenderableWidget(searchBox);
        
        // 背包按钮
        addRenderableWidget(new ShopButton(bpBtnX, bpBtnY, bpBtnW, bpBtnH,
            Component.literal(bpText),
            btn -> Minecraft.getInstance().setScreen(new PlayerInventoryPickerScreen(this, this::selectFromInventory))));

        // ── 以物易物按钮（背包按钮左边）──
        String barterLbl = barterMode ? "以物易物" : "以钱易物";
        // Width is measured from one fixed label rather than the current one, so the button keeps
        // the same size when its label changes.
        int barterBW = font.width("以物易物") + Math.round(12 * sf);
        int barterBX = bpBtnX - barterBW - Math.round(4 * sf);
        // Toggles barter mode in place without rebuilding widgets; selectedItem and
        // secondSelectedItem survive the switch in both directions.
        addRenderableWidget(new ShopButton(barterBX, searchY, barterBW, searchH,
            Component.literal(barterLbl),
            btn -> {
                // 切换前：先保存当前输入框内容到对应的 barterOfferQty/barterGoodsQty
                if (barterMode) {
                    // Before leaving barter mode the box text is stored to the active side, so a
                    // later switch back reloads it through the side toggle.
                    String curQty = qtyBox != null ? qtyBox.getValue() : "1";
                    if (selectingSecond) {
                        // 正在编辑商品：保存商品数量（不修改锁定状态）
                        barterGoodsQty = curQty;
                    } else {
                        // 正在编辑出价：保存出价数量（不修改锁定状态）
                        barterOfferQty = curQty;
                    }
                    // 不自动执行确定/解锁，只是保存数据
                }
                // Leaving barter mode also resets the side to offer and clears both locks;
                // entering it changes nothing else.
                barterMode = !barterMode;
                // 退出以物易物时复位所有状态
                if (!barterMode) {
                    selectingSecond = false;
                    offerLocked = false;
                    goodsLocked = false;
                }
                // The label tracks the new mode, mirroring how init chose the initial label.
                btn.setMessage(Component.literal(barterMode ? "以物易物" : "以钱易物"));
            }));

        // 排序按钮（在以物易物按钮左边）
        String sortLbl = "排序:" + sortMode.getDisplayName();
        // Sort button width is fixed at init from the starting mode name; later names are set as
        // the message without resizing.
        int sortBW = font.width(sortLbl) + Math.round(12 * sf);
        int sortBX = barterBX - sortBW - Math.round(4 * sf);
        addRenderableWidget(new ShopButton(sortBX, bpBtnY, sortBW, bpBtnH,
            Component.literal(sortLbl),
            btn -> {
                // next() cycles the mode; applyFilter keeps scrollOffset where it is, only
                // clamping it to the new list.
                sortMode = sortMode.next();
                btn.setMessage(Component.literal("排序:" + sortMode.getDisplayName()));
                applyFilter();
            }));

        // 中间区域
        int sep1Y = searchY + searchH + Math.round(4 * sf);
        // The grid starts 2*sf below the first separator, which render redraws at the same sep1Y.
        gridTop = sep1Y + Math.round(2 * sf);

        infoLeft = gridX + gridW + Math.round(8 * sf);
        // The info area takes the remaining width to the panel's right padding, so it grows or
        // shrinks with panelW.
        infoW = panelLeft + panelW - Math.round(10 * sf) - infoLeft;
        infoTop = gridTop;

        // JEI快捷栏
        int jeiRowH = Math.round(24 * sf);
        int modeBarH = Math.round(20 * sf);
        int btnRowH = Math.round(22 * sf); // 确认/取消按钮行
        // 先扣除 JEI / 模式栏 / 按钮行所需空间后计算网格高度
        // 再额外扣除 23px，使底部区域整体上移
        int bottomFixed = Math.round(4 * sf) + jeiRowH + Math.round(4 * sf) + modeBarH + Math.round(4 * sf) + btnRowH + Math.round(4 * sf);
        // Example with sf 1 and height 300: bottomFixed = 4+24+4+20+4+22+4 = 82, minus 23 gives
        // 59, so maxGridBottom = 24+252-59 = 217.
        int bottomFixedUp = bottomFixed - 23;
        int maxGridBottom = panelTop + panelH - bottomFixedUp;
        gridH = maxGridBottom - gridTop - Math.round(2 * sf);
        // Continuing the example: gridTop 62 gives gridH = 217-62-2 = 153, 153/20 = 7 rows, minus
        // 2 leaves 5 rows, so gridH is snapped to 100. At least one row always remains.
        gridRows = Math.max(1, gridH / cellH - 2);
        gridH = gridRows * cellH;

        // infoH = gridH（信息区与网格同高）
        infoH = gridH;

        // JEI / modeBar / btnRow 依次紧接在网格下方
        jeiTop = gridTop + gridH + Math.round(4 * sf);
        // The strip is laid out from gridTop+gridH, so it moves whenever the row count changes; in
        // the example jeiTop is 166.
        jeiH = Math.round(22 * sf);
        jeiItemW = Math.round(20 * sf);
        jeiItemH = Math.round(20 * sf);

        // JEI ↔ 模式行：2px 间隔
        int sep2Y = jeiTop + jeiH + Math.round(2 * sf);
        // In the example sep2Y is 190 and modeBarY is 192.
        modeBarY = sep2Y + Math.round(2 * sf);
        modeBtnH = Math.round(18 * sf);
        modeBtnW = Math.round(60 * sf);
        
        String modeLabel = "模式切换:";
        int modeLabelW = font.width(modeLabel);
        int modeLabelX = panelLeft + Math.round(10 * sf);
        // The sell option starts after the measured width of the mode label plus 8*sf; render
        // draws the label at the same modeLabelX.
        int buttonStartX = modeLabelX + modeLabelW + Math.round(8 * sf);
        modeSellBtnX = buttonStartX;
        // The buy option follows 4*sf to the right; mouseClicked tests both spans against the same
        // fields.
        modeBuyBtnX = modeSellBtnX + modeBtnW + Math.round(4 * sf);

        priceBoxW = Math.round(90 * sf);
        priceBoxH = modeBtnH;
        // The price box is anchored to the panel's right edge on the mode row.
        priceBoxX = panelLeft + panelW - priceBoxW - Math.round(10 * sf);
        priceBoxY = modeBarY;
        
        // Inset inside the outline that render draws with drawBox.
        priceBox = new EditBox(font, priceBoxX + Math.round(2 * sf), priceBoxY + 1, priceBoxW - Math.round(4 * sf), priceBoxH - 2, Component.literal(""));
        priceBox.setBordered(false);
        // Digits only with at most 9 of them, so the largest input, 999999999, still parses as an
        // int in confirm.
        priceBox.setMaxLength(9);
        priceBox.setFilter(s -> s.matches("\\d*"));
        if (editEntry != null) {
            // In edit mode the stored price is prefilled; in add mode the box starts empty and
            // render shows a placeholder.
            priceBox.setValue(String.valueOf(editEntry.price()));
        }
        addRenderableWidget(priceBox);

        // 自定义物品名输入框（modeBtns 和 价格框 之间）
        int modeRight = modeBuyBtnX + modeBtnW;
        // Width is the free space between the buy option and the price box minus 8*sf, capped at
        // 90*sf and never below 50; on narrow panels the 50px floor can make it overlap the buy
        // option.
        customNameW = Math.max(50, Math.min(priceBoxX - modeRight - Math.round(8 * sf), Math.round(90 * sf)));
        customNameX = priceBoxX - customNameW - Math.round(4 * sf);
        customNameY = modeBarY;
        customNameH = modeBtnH;
        customNameBox = new EditBox(font, customNameX + Math.round(2 * sf), customNameY + 1, customNameW - Math.round(4 * sf), customNameH - 2, Component.literal(""));
        customNameBox.setBordered(false);
        customNameBox.setMaxLength(64);
        addRenderableWidget(customNameBox);

        // 数量框 + 确定 + 解锁 行（信息区底部）
        qtyBoxW = Math.round(56 * sf);
        // The quantity row matches the price box height and sits 4*sf above the bottom of the info
        // area; in the example qtyBoxY = 62+100-18-4 = 140.
        qtyBoxH = priceBoxH;
        qtyBoxY = infoTop + infoH - qtyBoxH - Math.round(4 * sf);
        int qtyBtnW = Math.round(32 * sf);
        int unlockBtnW = Math.round(32 * sf);
        int gap = Math.round(3 * sf);
        int rightPad = Math.round(4 * sf);
        // 解锁在最右，确定在解锁左边
        int unlockBtnX2 = infoLeft + infoW - unlockBtnW - rightPad;
        // Laid out right to left: unlock, then confirm, then the box, each separated by 3*sf.
        int qtyCfmX = unlockBtnX2 - gap - qtyBtnW;
        qtyBoxX = qtyCfmX - gap - qtyBoxW;

        qtyBox = new EditBox(font, qtyBoxX + Math.round(2 * sf), qtyBoxY + 1, qtyBoxW - Math.round(4 * sf), qtyBoxH - 2, Component.literal(""));
        qtyBox.setBordered(false);
        // Digits only and at most 4 characters, so typed quantities never exceed the 9999 clamp in
        // confirm.
        qtyBox.setFilter(s -> s.matches("\\d*"));
        qtyBox.setMaxLength(4);
        // In barter mode the box shows the active side's stored quantity. For a non-barter edit it
        // shows the entry quantity, at least 1, and in add mode it starts empty.
        if (barterMode) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
        else if (editEntry != null) qtyBox.setValue(String.valueOf(Math.max(1, editEntry.quantity())));
        addRenderableWidget(qtyBox);

        // Locks the current barter side and moves to the other side; in normal mode it does
        // nothing.
        qtyConfirmBtn = new ShopButton(qtyCfmX, qtyBoxY, qtyBtnW, qtyBoxH,
            Component.literal("确定"),
            btn -> onQtyConfirm());
        addRenderableWidget(qtyConfirmBtn);

        // Unlocks the current barter side; ignored outside barter mode.
        unlockBtn = new ShopButton(unlockBtnX2, qtyBoxY, unlockBtnW, qtyBoxH,
            Component.literal("解锁"),
            btn -> onUnlock());
        addRenderableWidget(unlockBtn);
        
        // 编辑模式：确定按钮本身表示锁定，不需要"已锁定"状态
        offerLocked = false;
        // Together with the line above, this clears both locks on every init, including right
        // after a barter edit prefill, so editing starts with both sides selectable while keeping
        // the loaded quantities.
        goodsLocked = false;

        // 底部确认/返回按钮
        int sep3Y = modeBarY + modeBtnH + Math.round(2 * sf);
        // The button row follows the mode row; in the example btnRowY = 192+18+2+2 = 214.
        btnRowY = sep3Y + Math.round(2 * sf);
        btnW = Math.round(65 * sf);
        btnH = Math.round(18 * sf);
        int btnGap = Math.round(12 * sf);
        // The confirm and cancel buttons sit on either side of cx with a 12*sf gap between them.
        confirmBtnX = cx - btnW - btnGap / 2;
        backBtnX = cx + btnGap / 2;

        // Cancel just returns to parentScreen without sending anything.
        String confirmText = editIndex >= 0 ? "确认修改" : "确认添加";
        addRenderableWidget(new ShopButton(confirmBtnX, btnRowY, btnW, btnH,
            Component.literal(confirmText), btn -> confirm()));
        addRenderableWidget(new ShopButton(backBtnX, btnRowY, btnW, btnH,
            Component.literal("取消"), btn -> minecraft.setScreen(parentScreen)));
    }

    // ── 定位到物品（滚动到其所在行）──────────────────────────────────
    private void scrollToItem(Item item) {
        // Scrolls the grid just enough to show an item; it does nothing for null or for an item
        // that is not in filteredItems.
        if (item == null) return;
        int idx = -1;
        for (int i = 0; i < filteredItems.size(); i++) {
            if (filteredItems.get(i).item == item) { idx = i; break; }
        }
        if (idx < 0) return;
        // Example with 5 rows, a long list and idx 57: row 6, so the view is pushed down to
        // scrollOffset = (6-5+1)*9 = 18 and rows 2 to 6 are shown. An item above the view instead
        // becomes the top row.
        int vis = COLS * gridRows;
        int row = idx / COLS;
        int scrollRow = scrollOffset / COLS;
        if (row < scrollRow) {
            scrollOffset = row * COLS;
        } else if (row >= scrollRow + gridRows) {
            scrollOffset = (row - gridRows + 1) * COLS;
        }
        // Clamped to the last full view and rounded down to a row start, so near the end of a
        // short list the target row can still end up just below the view.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, filteredItems.size() - vis)));
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    // ── 确定出价数量/商品数量 ────────────────────────────────────────
    private void onQtyConfirm() {
        // An empty box counts as "1"; the text is stored unparsed, and confirm parses and clamps
        // it later.
        String val = qtyBox != null ? qtyBox.getValue() : "1";
        if (val.isEmpty()) val = "1";
        // Example: on the offer side, confirm locks the offer and moves to the goods side showing
        // barterGoodsQty; confirming again locks the goods, and with both locked the side stays
        // where it is.
        if (barterMode) {
            if (selectingSecond) {
                barterGoodsQty = val;
                goodsLocked = true;
            } else {
                barterOfferQty = val;
                offerLocked = true;
            }
            // 出价和商品都已锁定时不再切换阶段
            if (offerLocked && goodsLocked) return;
            // 切换到另一阶段并填充数量，保持另一侧物品不变
            selectingSecond = !selectingSecond;
            // After the side flips, the box is refilled with the other side's stored quantity.
            if (qtyBox != null) {
                qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
            }
        }
    }

    // ── 解锁当前选择状态 ─────────────────────────────────────────────
    private void onUnlock() {
        // Unlocking only applies in barter mode; it stores the box text to the current side but
        // does not switch sides.
        if (!barterMode) return;
        // 解锁时只改变锁定状态，保存当前输入框中的数量到对应变量
        String curQty = qtyBox != null ? qtyBox.getValue() : "1";
        if (selectingSecond) {
            barterGoodsQty = curQty;
            goodsLocked = false;
        } else {
            barterOfferQty = curQty;
            offerLocked = false;
        }
        // 输入框显示当前阶段的数量
        if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
    }

    // ── 从背包选择物品回调 ────────────────────────────────────────────
    public void selectFromInventory(ItemStack stack) {
        // Empty stacks from the inventory picker are ignored.
        if (stack.isEmpty()) return;
        // 如果是以物易物模式，根据当前阶段设置不同的物品
        if (barterMode && selectingSecond) {
            // 第二阶段：设置想要的物品
            secondSelectedItem = stack.getItem();
        } else {
            // 第一阶段或非以物易物模式：设置要换出去/购买的物品
            selectedItem = stack.getItem();
        }
        // Scrolls the grid to the picked item, then clears the search text, which runs the search
        // responder and refilters.
        scrollToItem(stack.getItem());
        if (searchBox != null) searchBox.setValue("");
    }

    /**
     * Checks only the player's main inventory list; render calls this once per visible grid cell
     * and once for the selected item each frame.
     */
    private boolean isItemInPlayerInventory(Item item) {
        if (minecraft.player == null) return false;
        for (ItemStack s : minecraft.player.getInventory().items) {
            if (!s.isEmpty() && s.getItem() == item) return true;
        }
        return false;
    }

    // ── 确认 ──────────────────────────────────────────────────────────
    private void confirm() {
        // Barter submit: the box text is first stored into the current side and that side is
        // locked, so a quantity still being typed is not lost.
        if (barterMode) {
            // 提交前保存当前输入框的数量到对应的锁定变量
            String cur = qtyBox != null ? qtyBox.getValue() : "1";
            if (selectingSecond) { barterGoodsQty = cur; goodsLocked = true; }
            else { barterOfferQty = cur; offerLocked = true; }

            // 以物易物模式：检查两个物品和数量
            if (selectedItem == null || secondSelectedItem == null) return;
            // Quantities parse to the range 1..9999; text that does not parse, including an empty
            // string, becomes 1.
            int offerQty;
            try { offerQty = Integer.parseInt(barterOfferQty); if (offerQty < 1) offerQty = 1; if (offerQty > 9999) offerQty = 9999; }
            catch (NumberFormatException e) { offerQty = 1; }
            int goodsQty;
            try { goodsQty = Integer.parseInt(barterGoodsQty); if (goodsQty < 1) goodsQty = 1; if (goodsQty > 9999) goodsQty = 9999; }
            catch (NumberFormatException e) { goodsQty = 1; }
            // Offer and goods ids come from the item registry; the offer is selectedItem and the
            // goods is secondSelectedItem.
            ResourceLocation offerId = BuiltInRegistries.ITEM.getKey(selectedItem);
            ResourceLocation goodsId = BuiltInRegistries.ITEM.getKey(secondSelectedItem);
            // A blank custom name is sent as an empty string after trimming.
            String cName = customNameBox != null ? customNameBox.getValue().trim() : "";
            // The action string is chosen by editIndex; in add mode the index sent is -1.
            String action = editIndex >= 0 ? "edit_barter_item" : "add_barter_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            // The goods id travels with trade type "sell" and the goods quantity, and the offer id
            // and quantity follow at the end, in the order ShopEditPayload's constructor takes
            // them.
            PacketDistributor.sendToServer(new ShopEditPayload(
                action, categoryName, goodsId.toString(), "sell", goodsQty, idx, false, "",
                offerQty, cName, offerId.toString(), offerQty));
        } else {
            // Normal submit needs a selected item; without one the screen stays open and nothing
            // is sent.
            if (selectedItem == null) return;
            // A price that does not parse, including an empty box, aborts the submit and keeps the
            // screen open; negative values are raised to 0.
            int price; try { price = Integer.parseInt(priceBox != null ? priceBox.getValue() : "0"); if (price < 0) price = 0; }
            catch (NumberFormatException e) { return; }
            int qty;
            // Quantity is clamped to 1..9999 and falls back to 1 when it does not parse, so an
            // empty box sends 1.
            try { qty = Integer.parseInt(qtyBox != null ? qtyBox.getValue() : "1"); if (qty < 1) qty = 1; if (qty > 9999) qty = 9999; }
            catch (NumberFormatException e) { qty = 1; }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(selectedItem);
            String action = editIndex >= 0 ? "edit_item" : "add_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            String cName = customNameBox != null ? customNameBox.getValue().trim() : "";
            // The trade type travels as the lowercase enum name, matching the literal "sell" used
            // for barters.
            PacketDistributor.sendToServer(new ShopEditPayload(action, categoryName, id.toString(), tradeType.name().toLowerCase(), price, idx, false, "", qty, cName));
        }
        // Reached only after a packet is sent; the parent screen is shown again and asked to
        // reload from config.
        minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    // ── Render ────────────────────────────────────────────────────────
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * Draws the panel and title tab, then the widgets, then the outlines, placeholders, grid,
     * scrollbar, info area, preview line, strip and mode row on top of them. The empty
     * renderBackground above means nothing is drawn behind the panel.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Drawn as two overlapping rectangles whose 2px corner gaps read as rounded corners, with
        // a thin accent line along the top edge.
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        // 标题面板
        int tabW = font.width(title) + Math.round(16 * sf);
        // The title tab sits above panelTop and overlaps it by 2*sf; the strip drawn at its bottom
        // edge in the panel colour blends the tab into the panel.
        int tabH = Math.round(14 * sf);
        int tabX = panelLeft + Math.round(10 * sf);
        int tabY = panelTop - tabH + Math.round(2 * sf);
        fillRoundedRect(g, tabX, tabY, tabW, tabH + 1, 0xFF444444);
        g.fill(tabX + 2, tabY + tabH, tabX + tabW - 2, tabY + tabH + 1, 0xFF333333);
        g.drawString(font, title, tabX + (tabW - font.width(title)) / 2, tabY + (tabH - font.lineHeight) / 2 + 1, 0xFFFFAA);

        // Widgets render here, before the custom outlines and placeholders that follow, so those
        // are painted over the unbordered edit boxes.
        super.render(g, mx, my, pt);

        // 搜索框
        boolean searchFocused = searchBox != null && searchBox.isFocused();
        // The outline brightens while the box is focused; the placeholder shows only when the box
        // is empty and unfocused.
        drawBox(g, searchX, searchY, searchW, searchH, searchFocused);
        if (searchBox != null && searchBox.getValue().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(g, font, "搜索物品...", searchX + Math.round(6 * sf), searchY + Math.round(3 * sf), searchW - Math.round(12 * sf), 0x777777);
        }

        // 背包按钮tooltip
        if (mx >= bpBtnX && mx <= bpBtnX + bpBtnW && my >= bpBtnY && my <= bpBtnY + bpBtnH) {
            // The tooltip uses the inventory button rectangle stored in init as its hover area.
            g.renderTooltip(font, Component.literal("点击进入背包选择"), mx, my);
        }
        
        // 搜索/按钮行 / 网格区 分隔线
        int sep1Y = searchY + searchH + Math.round(4 * sf);
        g.fill(panelLeft + 4, sep1Y, panelLeft + panelW - 4, sep1Y + 1, SEP_COLOR);

        // ── 左侧：物品网格 ──
        g.enableScissor(gridX, gridTop, gridX + gridW, gridTop + gridH);
        // Only cells from scrollOffset to one full view later are drawn, and the scissor clips
        // anything that spills past the grid.
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int idx = scrollOffset; idx < endIdx; idx++) {
            int local = idx - scrollOffset;
            int col = local % COLS;
            int row = local / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;
            boolean hovered = mx >= x && mx < x + cellW && my >= y && my < y + cellH;
            // Selection compares Item identity against selectedItem, so in barter mode only the
            // offer item is highlighted in the grid.
            boolean sel = filteredItems.get(idx).item == selectedItem;
            if (sel) g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, 0x404488FF);
            else if (hovered) g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, 0x30FFFFFF);
            // 选中边框
            if (sel) {
                int c = 0xFF4488FF;
                g.fill(x + 2, y, x + cellW - 2, y + 1, c);
                g.fill(x + 2, y + cellH - 1, x + cellW - 2, y + cellH, c);
                g.fill(x, y + 2, x + 1, y + cellH - 2, c);
                g.fill(x + cellW - 1, y + 2, x + cellW, y + cellH - 2, c);
            }
            // Icons are centred in the cell assuming a 16px item icon.
            g.renderFakeItem(new ItemStack(filteredItems.get(idx).item), x + (cellW - 16) / 2, y + (cellH - 16) / 2);
            // A small corner marker flags items the player already holds.
            if (isItemInPlayerInventory(filteredItems.get(idx).item)) {
                g.fill(x + cellW - 5, y + cellH - 5, x + cellW - 1, y + cellH - 1, 0x88FFAA00);
            }
        }
        g.disableScissor();
        int vis = COLS * gridRows;
        // The scrollbar appears only when the list has more than one view; maxScroll counts items,
        // not rows.
        int maxScroll = Math.max(0, filteredItems.size() - vis);
        if (maxScroll > 0) {
            int sbX = gridX + gridW + 2;
            int sbW = 3;
            g.fill(sbX, gridTop, sbX + sbW, gridTop + gridH, 0x80333333);
            // Example: gridH 100, a view of 45 and 900 items gives 100*45/900 = 5, raised to the
            // 6px minimum; thumbY then moves over the remaining 94px as scrollOffset goes from 0
            // to maxScroll.
            int thumbH = Math.max(6, gridH * vis / filteredItems.size());
            int thumbY = gridTop + (gridH - thumbH) * scrollOffset / maxScroll;
            g.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, 0xCCAAAAAA);
        }

        // ── 中部：物品信息展示 ──
        // 信息框背景
        g.fill(infoLeft, infoTop, infoLeft + infoW, infoTop + infoH, 0x44222222);
        
        // 以物易物模式：显示两个物品和交换箭头
        if (barterMode) {
            // Barter mode always uses the two-sided layout, even when neither item is chosen.
            renderBarterInfo(g);
        } else if (selectedItem != null) {
            // The large icon is placed for a 32*sf slot, but renderFakeItem draws at 16px, so it
            // sits in the left part of that space.
            ItemStack selStack = new ItemStack(selectedItem);
            int iconSize = Math.round(32 * sf);
            int iconX = infoLeft + (infoW - iconSize) / 2;
            int iconY = infoTop + Math.round(8 * sf);
            g.renderFakeItem(selStack, iconX, iconY);
            
            String customName = customNameBox != null ? customNameBox.getValue().trim() : "";
            // A custom name typed in the name box replaces the item's hover name in this preview
            // only.
            String rawName = customName.isEmpty() ? selStack.getHoverName().getString() : customName;
            int nameY = iconY + iconSize + Math.round(6 * sf);
            int nameMaxW = infoW - Math.round(8 * sf);
            FontUtil.drawAutoFitCentered(g, font, rawName, infoLeft + infoW / 2, nameY, nameMaxW, 0x88CCFF);

            ResourceLocation id = BuiltInRegistries.ITEM.getKey(selectedItem);
            String idStr = id.toString();
            int idY = nameY + Math.round(10 * sf);
            FontUtil.drawAutoFitCentered(g, font, idStr, infoLeft + infoW / 2, idY, infoW - Math.round(8 * sf), 0x888888);

            int detailY = idY;
            // When the item is in the inventory an extra line is inserted and the trade-mode line
            // moves down by 10*sf.
            if (isItemInPlayerInventory(selectedItem)) {
                String owned = "背包已拥有";
                FontUtil.drawAutoFitCentered(g, font, owned, infoLeft + infoW / 2, idY + Math.round(10 * sf), infoW - Math.round(8 * sf), 0x88FFAA);
                detailY = idY + Math.round(10 * sf);
            }
            // The displayed mode follows tradeType, which the mode row clicks change.
            String modeStr = "交易模式: " + (tradeType == ShopEntry.TradeType.BUY ? "购买" : "出售");
            FontUtil.drawAutoFitCentered(g, font, modeStr, infoLeft + infoW / 2, detailY + Math.round(10 * sf), infoW - Math.round(8 * sf), 0xFFAA00);
        } else {
            String hint = "请选择一个物品";
            FontUtil.drawAutoFitCentered(g, font, hint, infoLeft + infoW / 2, infoTop + infoH / 2, infoW - Math.round(8 * sf), 0x777777);
        }

        // ── 已选物品预览（数量框上方一行）──
        int previewY = qtyBoxY - font.lineHeight - Math.round(2 * sf);
        // The preview line reads the live box texts every frame, so it updates as the user types.
        String priceVal = priceBox != null ? priceBox.getValue() : "";
        String qtyVal = qtyBox != null ? qtyBox.getValue() : "1";
        
        if (barterMode) {
            // 以物易物模式预览：[出价物品]xN → [商品]xM
            String offerName = selectedItem != null ? selectedItem.getName(new ItemStack(selectedItem)).getString() : "?";
            String goodsName = secondSelectedItem != null ? secondSelectedItem.getName(new ItemStack(secondSelectedItem)).getString() : "?";
            // 出价数量（仅锁定时显示）
            String offerQtyStr = offerLocked ? "x" + barterOfferQty : "";
            // 商品数量（仅锁定时显示）
            String goodsQtyStr = goodsLocked ? "x" + barterGoodsQty : "";
            // 当前正在编辑的数量
            String curQtyStr = "x" + qtyVal;
            
            String preview;
            // The side being edited shows the live box quantity; the other side shows its stored
            // quantity only when that side is locked.
            if (!selectingSecond) {
                // 正在编辑出价：显示 [出价xN] → [商品]
                preview = offerName + curQtyStr + " → " + goodsName + goodsQtyStr;
            } else {
                // 正在编辑商品：显示 [出价] → [商品xM]
                preview = offerName + offerQtyStr + " → " + goodsName + curQtyStr;
            }
            FontUtil.drawAutoFitText(g, font, preview, infoLeft + Math.round(4 * sf), previewY, infoW - Math.round(8 * sf), 0xFFD700);
        } else if (selectedItem != null) {
            // Normal preview: price, arrow and item name; a quantity suffix appears only when the
            // box holds something other than empty or "1".
            String itemName = selectedItem.getName(new ItemStack(selectedItem)).getString();
            // For example a quantity of 3 yields a suffix "x3", while 1 yields none.
            String qtyStr = !qtyVal.isEmpty() && !qtyVal.equals("1") ? "x" + qtyVal : "";
            String preview = "¥" + (priceVal.isEmpty() ? "0" : priceVal) + " → " + itemName + qtyStr;
            FontUtil.drawAutoFitText(g, font, preview, infoLeft + Math.round(4 * sf), previewY, infoW - Math.round(8 * sf), 0xFFD700);
        }

        // JEI ↔ 模式行：分隔线
        int sep2Y = jeiTop + jeiH + Math.round(2 * sf);
        // This separator is recomputed from jeiTop exactly as in init, so it lines up with the
        // mode row below it.
        g.fill(panelLeft + 4, sep2Y, panelLeft + panelW - 4, sep2Y + 1, SEP_COLOR);
        
        // ── 底部：JEI快捷栏 ──
        renderJeiRow(g, mx, my);

        // 模式行 ↔ 底部按钮：分隔线（依附于 modeBar 下方）
        int sep3Y = modeBarY + modeBtnH + Math.round(2 * sf);
        // This separator hangs 2*sf below the mode row, matching sep3Y in init.
        g.fill(panelLeft + 4, sep3Y, panelLeft + panelW - 4, sep3Y + 1, SEP_COLOR);

        // ── 模式切换按钮 ──
        int modeLabelX = panelLeft + Math.round(10 * sf);
        int buttonStartX = modeSellBtnX;
        
        String modeLbl = "模式切换:";
        g.drawString(font, modeLbl, modeLabelX, modeBarY + (modeBtnH - font.lineHeight) / 2, 0xCCCCCC);

        // Whichever option matches tradeType gets a tinted backing; the highlight is drawn even in
        // barter mode, where tradeType is not sent.
        int highlightX = tradeType == ShopEntry.TradeType.SELL ? modeSellBtnX : modeBuyBtnX;
        g.fill(highlightX, modeBarY, highlightX + modeBtnW, modeBarY + modeBtnH, 0x444488FF);

        // 按钮文字（自适应缩小）
        FontUtil.drawAutoFitCentered(g, font, "出售模式", modeSellBtnX + modeBtnW / 2, modeBarY + (modeBtnH - font.lineHeight) / 2, modeBtnW - 4, 0xFFFFFF);
        // Option labels are shrunk to fit modeBtnW minus 4.
        FontUtil.drawAutoFitCentered(g, font, "购买模式", modeBuyBtnX + modeBtnW / 2, modeBarY + (modeBtnH - font.lineHeight) / 2, modeBtnW - 4, 0xFFFFFF);

        // ── 价格输入框 ──
        boolean priceFocused = priceBox != null && priceBox.isFocused();
        // The price box gets the same outline and placeholder handling as the search box.
        drawBox(g, priceBoxX, priceBoxY, priceBoxW, priceBoxH, priceFocused);
        if (priceBox != null && priceBox.getValue().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(g, font, "输入价格", priceBoxX + Math.round(6 * sf), priceBoxY + Math.round(3 * sf), priceBoxW - Math.round(12 * sf), 0x777777);
        }

        // ── 自定义物品名输入框 ──
        boolean nameFocused = customNameBox != null && customNameBox.isFocused();
        drawBox(g, customNameX, customNameY, customNameW, customNameH, nameFocused);
        // The name box gets the same placeholder handling.
        if (customNameBox != null && customNameBox.getValue().isEmpty() && !nameFocused) {
            FontUtil.drawAutoFitText(g, font, "自定义物品名", customNameX + Math.round(6 * sf), customNameY + Math.round(3 * sf), customNameW - Math.round(12 * sf), 0x777777);
        }

        // ── 数量输入框（信息区底部）──
        boolean qtyFocused = qtyBox != null && qtyBox.isFocused();
        // 数量标签（以物易物模式区分"出价"/"商品"）
        String qtyLabel = barterMode
            ? (selectingSecond ? "商品数量:" : "出价数量:")
            : "数量:";
        // The label ends 4*sf left of the quantity box and is shrunk if it would not fit into the
        // space left of the box.
        int qtyLabelW = font.width(qtyLabel);
        int qtyLabelX = qtyBoxX - qtyLabelW - Math.round(4 * sf);
        // In the example the label's right edge sits at qtyBoxX minus 2*sf.
        FontUtil.drawAutoFitText(g, font, qtyLabel, qtyLabelX, qtyBoxY + (qtyBoxH - font.lineHeight) / 2, qtyBoxX - qtyLabelX - Math.round(2 * sf), 0xCCCCCC);
        drawBox(g, qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH, qtyFocused);
        if (qtyBox != null && qtyBox.getValue().isEmpty() && !qtyFocused) {
            FontUtil.drawAutoFitText(g, font, "数量", qtyBoxX + Math.round(6 * sf), qtyBoxY + Math.round(3 * sf), qtyBoxW - Math.round(12 * sf), 0x777777);
        }
    }

    // ── 以物易物信息区渲染 ───────────────────────────────────────────
    private void renderBarterInfo(GuiGraphics g) {
        // Splits the info area into halves, offer on the left and goods on the right, with an
        // arrow at the midline.
        int half = infoW / 2;
        int iconSize = Math.round(24 * sf);
        int iconY = infoTop + Math.round(16 * sf);

        // 左侧：第一物品（出价）
        Item offerItem = selectedItem;
        Item goodsItem = secondSelectedItem;

        // 标签
        String offerLabel = offerLocked ? "出价 [已锁定]" : (selectingSecond ? "出价" : "出价 [选择中]");
        // Labels show a side as locked, as being chosen, or neither; the active side's label is
        // drawn brighter.
        String goodsLabel = goodsLocked ? "商品 [已锁定]" : (!selectingSecond ? "商品" : "商品 [选择中]");
        FontUtil.drawAutoFitCentered(g, font, offerLabel, infoLeft + half / 2, infoTop + Math.round(4 * sf), half - 4, selectingSecond ? 0x888888 : 0xFFAA00);
        FontUtil.drawAutoFitCentered(g, font, goodsLabel, infoLeft + half + half / 2, infoTop + Math.round(4 * sf), half - 4, selectingSecond ? 0xFFAA00 : 0x888888);

        // 物品图标
        if (offerItem != null) {
            int ix1 = infoLeft + (half - iconSize) / 2;
            g.renderFakeItem(new ItemStack(offerItem), ix1, iconY);
            // Border colour: one colour when locked, a dim one when the other side is active, and
            // a highlight when this side is being chosen.
            int borderCol = offerLocked ? 0xFF44FF44 : (selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix1, iconY, iconSize, borderCol);
            String name1 = offerItem.getName(new ItemStack(offerItem)).getString();
            int nameY1 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, font, name1, infoLeft + half / 2, nameY1, half - 4, offerLocked ? 0x88FF88 : (selectingSecond ? 0x888888 : 0x88CCFF));
            // 已锁定时在物品名下方显示数量
            if (offerLocked) {
                String qtyStr = "x" + barterOfferQty;
                FontUtil.drawAutoFitCentered(g, font, qtyStr, infoLeft + half / 2, nameY1 + Math.round(8 * sf), half - 4, 0x88FF88);
            }
        } else {
            // With no offer item, the placeholder says it is locked while the goods side is active
            // and asks for a choice otherwise; the goods side mirrors this.
            String hint = selectingSecond ? "已锁定" : "选择物品";
            FontUtil.drawAutoFitCentered(g, font, hint, infoLeft + half / 2, iconY + iconSize / 2, half - 4, 0x777777);
        }

        // 交换箭头
        String arrow = " → ";
        // The arrow is centred on the midline at the icons' vertical centre.
        int arrowX = infoLeft + half - font.width(arrow) / 2;
        int arrowY = iconY + iconSize / 2 - font.lineHeight / 2;
        g.drawString(font, arrow, arrowX, arrowY, 0xFFAA00);

        // 右侧：第二物品（商品）
        if (goodsItem != null) {
            int ix2 = infoLeft + half + (half - iconSize) / 2;
            g.renderFakeItem(new ItemStack(goodsItem), ix2, iconY);
            // Same colour rules as the offer border, with the active test inverted.
            int borderCol = goodsLocked ? 0xFF44FF44 : (!selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix2, iconY, iconSize, borderCol);
            String name2 = goodsItem.getName(new ItemStack(goodsItem)).getString();
            int nameY2 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, font, name2, infoLeft + half + half / 2, nameY2, half - 4, goodsLocked ? 0x88FF88 : (!selectingSecond ? 0x888888 : 0x88CCFF));
            // 已锁定时在物品名下方显示数量
            if (goodsLocked) {
                String qtyStr = "x" + barterGoodsQty;
                FontUtil.drawAutoFitCentered(g, font, qtyStr, infoLeft + half + half / 2, nameY2 + Math.round(8 * sf), half - 4, 0x88FF88);
            }
        } else {
            // Mirror of the offer-side placeholder.
            String hint = selectingSecond ? "选择物品" : "已锁定";
            FontUtil.drawAutoFitCentered(g, font, hint, infoLeft + half + half / 2, iconY + iconSize / 2, half - 4, 0x777777);
        }
    }

    /**
     * Draws a one-pixel square outline with full corners in the given colour.
     */
    private void drawItemBorderColor(GuiGraphics g, int x, int y, int size, int color) {
        g.fill(x,         y,         x + size, y + 1,    color);
        g.fill(x,         y + size - 1, x + size, y + size, color);
        g.fill(x,         y,         x + 1,    y + size, color);
        g.fill(x + size - 1, y,      x + size, y + size, color);
    }

    /**
     * Same outline in a fixed dark grey.
     */
    private void drawItemBorder(GuiGraphics g, int x, int y, int size) {
        g.fill(x, y, x + size, y + 1, 0xFF444444);
        g.fill(x, y + size - 1, x + size, y + size, 0xFF444444);
        g.fill(x, y, x + 1, y + size, 0xFF444444);
        g.fill(x + size - 1, y, x + size, y + size, 0xFF444444);
    }

    /**
     * Draws one row of items starting at jeiOffset, with as many as fit across the panel, and
     * skips drawing when filteredItems is empty.
     */
    private void renderJeiRow(GuiGraphics g, int mx, int my) {
        if (filteredItems.isEmpty()) return;
        int jeiStartX = panelLeft + Math.round(10 * sf);
        // Example: panelW 440 and sf 1 give (440-20)/21 = 20 slots, each 20px wide with a 1px gap.
        int maxInRow = (panelW - Math.round(20 * sf)) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);
        
        // The offset is clamped so the last slots are filled whenever the list has at least
        // maxInRow items; for example 30 items allow offsets 0 to 10.
        jeiOffset = Math.min(jeiOffset, Math.max(0, filteredItems.size() - maxInRow));
        jeiOffset = Math.max(0, jeiOffset);
        
        for (int i = 0; i < maxInRow && jeiOffset + i < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            boolean hover = mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH;
            boolean sel = filteredItems.get(idx).item == selectedItem;
            if (sel) g.fill(x, y, x + jeiItemW, y + jeiItemH, 0x404488FF);
            else if (hover) g.fill(x, y, x + jeiItemW, y + jeiItemH, 0x30FFFFFF);
            g.fill(x + 2, y,              x + jeiItemW - 2, y + 1,          0x66444444);
            g.fill(x + 2, y + jeiItemH - 1, x + jeiItemW - 2, y + jeiItemH, 0x66444444);
            g.fill(x,     y + 2,          x + 1,            y + jeiItemH - 2, 0x66444444);
            g.fill(x + jeiItemW - 1, y + 2, x + jeiItemW, y + jeiItemH - 2, 0x66444444);
            g.renderFakeItem(new ItemStack(filteredItems.get(idx).item), x + (jeiItemW - 16) / 2, y + (jeiItemH - 16) / 2);
        }
    }

    /**
     * Clicks are tried in order: widgets, mode row, grid, scrollbar, barter info area, strip,
     * normal info area; a click outside all of them unfocuses every edit box.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets come first, so clicks on buttons and edit boxes never reach the custom areas
        // below.
        if (super.mouseClicked(mx, my, button)) return true;
        
        // 模式切换
        if (my >= modeBarY && my <= modeBarY + modeBtnH) {
            // Mode clicks are accepted in barter mode too, changing tradeType even though the
            // barter submit ignores it.
            if (mx >= modeSellBtnX && mx <= modeSellBtnX + modeBtnW) {
                tradeType = ShopEntry.TradeType.SELL; return true;
            }
            if (mx >= modeBuyBtnX && mx <= modeBuyBtnX + modeBtnW) {
                tradeType = ShopEntry.TradeType.BUY; return true;
            }
        }
        
        // 左侧物品网格点击
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        // Hit-tests only the visible cells, using the same cell arithmetic as render.
        for (int i = scrollOffset; i < endIdx; i++) {
            int col = (i - scrollOffset) % COLS;
            int row = (i - scrollOffset) / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;
            // In barter mode a click on a locked side is ignored for selection but still scrolls
            // to the clicked item.
            if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
                Item clicked = filteredItems.get(i).item;
                if (barterMode) {
                    if (selectingSecond) {
                        // 第二阶段：设置商品（若未锁定）
                        if (!goodsLocked) secondSelectedItem = clicked;
                    } else {
                        // 第一阶段：设置出价（若未锁定）
                        if (!offerLocked) selectedItem = clicked;
                    }
                } else {
                    // In normal mode a right click on the selected item clears the selection; any
                    // other click selects the item.
                    if (button == 1 && clicked == selectedItem) selectedItem = null;
                    else selectedItem = clicked;
                }
                scrollToItem(clicked);
                return true;
            }
        }
        
        // 滚动条
        int vis = COLS * gridRows;
        int maxScroll = Math.max(0, filteredItems.size() - vis);
        if (maxScroll > 0) {
            int sbX = gridX + gridW + 2;
            // The scrollbar hit area is the 3px track just right of the grid.
            if (mx >= sbX && mx < sbX + 3 && my >= gridTop && my < gridTop + gridH) {
                int thumbH = Math.max(6, (int)((double)gridH * vis / Math.max(1, filteredItems.size())));
                int oldThumbY = gridTop + (gridH - thumbH) * scrollOffset / maxScroll;
                // Pressing on the thumb starts a drag; pressing elsewhere on the track jumps
                // there.
                if (my >= oldThumbY && my <= oldThumbY + thumbH) {
                    isDraggingScrollbar = true;
                    dragStartMouseY = (int) my;
                    dragStartOffset = scrollOffset;
                } else {
                    // The jump maps the click's fraction of the track to maxScroll and rounds down
                    // to a row start; for example a click halfway down with maxScroll 90 gives
                    // offset 45.
                    scrollOffset = (int) (((my - gridTop) / gridH) * maxScroll);
                    scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
                    scrollOffset = (scrollOffset / COLS) * COLS;
                }
                return true;
            }
        }
        
        // 中部信息区点击：以物易物模式下切换选择阶段
        if (barterMode && mx >= infoLeft && mx < infoLeft + infoW && my >= infoTop && my < infoTop + infoH) {
            int half = infoW / 2;
            int iconSize = Math.round(24 * sf);
            int iconY = infoTop + Math.round(16 * sf);
            // The item hit area spans the icon, one text line and 12*sf below it, matching the
            // icon, name and quantity drawn by renderBarterInfo.
            int itemBottom = iconY + iconSize + font.lineHeight + Math.round(12 * sf);
            boolean onLeftItem = mx >= infoLeft && mx < infoLeft + half && my >= iconY && my < itemBottom;
            boolean onRightItem = mx >= infoLeft + half && mx < infoLeft + infoW && my >= iconY && my < itemBottom;
            
            if (onLeftItem && selectedItem != null) {
                // 点击左侧物品图标：定位到该物品
                scrollToItem(selectedItem);
                return true;
            }
            if (onRightItem && secondSelectedItem != null) {
                // 点击右侧物品图标：定位到该物品
                scrollToItem(secondSelectedItem);
                return true;
            }
            
            // A click elsewhere in the info area picks the side by half and switches to it, saving
            // and restoring box quantities without touching the locks; any click in the area is
            // consumed.
            boolean newSelecting = mx >= infoLeft + infoW / 2;
            if (newSelecting != selectingSecond) {
                // 切换阶段（不修改锁定状态）
                String curQty = qtyBox != null ? qtyBox.getValue() : "1";
                if (selectingSecond) barterGoodsQty = curQty;
                else barterOfferQty = curQty;
                selectingSecond = newSelecting;
                if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
            }
            return true;
        }

        // JEI快捷栏点击
        boolean jeiClicked = clickJeiRow(mx, my, button);
        // Strip clicks follow the same barter lock rules as grid clicks.
        if (jeiClicked) return true;
        
        // 右侧中部物品展示点击 - 定位到物品
        if (!barterMode && selectedItem != null && mx >= infoLeft && mx < infoLeft + infoW && my >= infoTop && my < infoTop + infoH) {
            // In normal mode a click on the info area scrolls the grid to the selected item.
            scrollToItem(selectedItem);
            return true;
        }

        // 失焦所有
        for (GuiEventListener w : children()) if (w instanceof EditBox eb) eb.setFocused(false);
        // This covers the price box again after the loop above, which already unfocused it as an
        // EditBox child.
        if (barterMode && priceBox != null) priceBox.setFocused(false);
        return false;
    }

    /**
     * Hit-tests the strip with the same slot arithmetic as renderJeiRow; in normal mode a click
     * always selects, with no right-click deselect.
     */
    private boolean clickJeiRow(double mx, double my, int button) {
        if (filteredItems.isEmpty()) return false;
        int jeiStartX = panelLeft + Math.round(10 * sf);
        
        // 点击物品快捷栏
        int maxInRow = (panelW - Math.round(20 * sf)) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);
        for (int i = 0; i < maxInRow && jeiOffset + i < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            if (mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH) {
                Item clicked = filteredItems.get(idx).item;
                if (barterMode) {
                    if (selectingSecond) {
                        if (!goodsLocked) secondSelectedItem = clicked;
                    } else {
                        if (!offerLocked) selectedItem = clicked;
                    }
                } else {
                    selectedItem = clicked;
                }
                scrollToItem(clicked);
                return true;
            }
        }
        return false;
    }

    /**
     * While a thumb drag is active, every drag event is consumed and moves the grid; other drags
     * go to the base screen.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (isDraggingScrollbar) {
            int vis = COLS * gridRows;
            int maxScroll = Math.max(0, filteredItems.size() - vis);
            if (maxScroll > 0) {
                int thumbH = Math.max(6, (int)((double)gridH * vis / Math.max(1, filteredItems.size())));
                int trackH = gridH - thumbH;
                double delta = my - dragStartMouseY;
                // Mouse travel is scaled from track length to maxScroll. Example: trackH 94,
                // maxScroll 90 and a 47px drag add 45 items, which rounds to a row start.
                int newOffset = dragStartOffset + (int) ((delta / trackH) * maxScroll);
                scrollOffset = Math.max(0, Math.min(newOffset, maxScroll));
                scrollOffset = (scrollOffset / COLS) * COLS;
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Any release ends a thumb drag, whatever button was used.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        isDraggingScrollbar = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Wheel input on the left half of the panel scrolls the grid by one row; on the right half
        // it scrolls the strip by one item, even when the pointer is over the info area.
        int halfW = panelLeft + panelW / 2;
        if (mx < halfW) {
            int max = Math.max(0, filteredItems.size() - COLS * gridRows);
            // The grid stops at max, which is not rounded to a row start, so the last step can
            // leave a partial row at the top.
            if (sy < 0) scrollOffset = Math.min(scrollOffset + COLS, max);
            else if (sy > 0) scrollOffset = Math.max(0, scrollOffset - COLS);
        } else {
            int maxInRow = (panelW - Math.round(20 * sf)) / (jeiItemW + 1);
            maxInRow = Math.max(1, maxInRow);
            if (sy < 0) jeiOffset = Math.min(jeiOffset + 1, Math.max(0, filteredItems.size() - maxInRow));
            else if (sy > 0) jeiOffset = Math.max(0, jeiOffset - 1);
        }
        // Wheel input is always consumed, including outside the panel.
        return true;
    }

    /**
     * When no edit box has focus, typed letters, digits and spaces go to the search box, which
     * refilters through its responder.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) return super.charTyped(codePoint, modifiers);
        boolean otherFocused = (priceBox != null && priceBox.isFocused())
            || (customNameBox != null && customNameBox.isFocused())
            || (qtyBox != null && qtyBox.isFocused());
        if (otherFocused) return super.charTyped(codePoint, modifiers);

        // Other characters, such as punctuation, fall through to the base screen when nothing is
        // focused.
        if (Character.isLetterOrDigit(codePoint) || codePoint == ' ') {
            if (searchBox != null) searchBox.setValue(searchBox.getValue() + codePoint);
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * While any edit box has focus, keys go to the widgets; otherwise this key code returns to the
     * parent screen without sending anything.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) return super.keyPressed(keyCode, scanCode, modifiers);
        boolean otherFocused = (priceBox != null && priceBox.isFocused())
            || (customNameBox != null && customNameBox.isFocused())
            || (qtyBox != null && qtyBox.isFocused());
        if (otherFocused) return super.keyPressed(keyCode, scanCode, modifiers);

        if (keyCode == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ── Data ──────────────────────────────────────────────────────────
    private void applyFilter() {
        // An item passes if the query is empty, if its registry id contains the query, or if
        // PinyinUtil.matches accepts its lowercase display name for the query.
        String lower = searchQuery.toLowerCase();
        filteredItems = allItems.stream()
                .filter(info -> lower.isEmpty()
                        || info.id.toString().contains(lower)
                        || PinyinUtil.matches(info.nameLower, lower))
                .sorted(ItemSortUtil.comparator(sortMode,
                        info -> info.id,
                        info -> info.nameLower))
                .collect(Collectors.toList());
        // After refiltering, the offset is clamped to the last full view and rounded down to a row
        // start; for example 50 results with a view of 45 leave max 5, which rounds to 0.
        int vis = COLS * gridRows; int max = Math.max(0, filteredItems.size() - vis);
        scrollOffset = Math.min(scrollOffset, max);
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    /**
     * Rebuilds the full item list from the registry on each init, then applies the current filter.
     */
    private void rebuildItems() {
        allItems.clear();
        // The cast gives a typed Registry view so getKey and iteration return Item types.
        @SuppressWarnings("unchecked") Registry<Item> reg = (Registry<Item>) BuiltInRegistries.ITEM;
        for (Item item : reg) {
            ResourceLocation id = reg.getKey(item);
            // Entries with no key and the air item are skipped, so neither can be selected or
            // submitted.
            if (id == null || id.toString().equals("minecraft:air")) continue;
            // The display name is resolved once here and reused for the lowercase search key and
            // the pinyin string.
            String nameStr = item.getName(new ItemStack(item)).getString();
            allItems.add(new ItemInfo(item, id,
                    item.getName(new ItemStack(item)),
                    nameStr.toLowerCase(),
                    PinyinUtil.toPinyin(nameStr).toLowerCase()));
        }
        applyFilter();
    }

    // ── Drawing ───────────────────────────────────────────────────────
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        // The outline is brighter when focused and leaves 2px gaps at each corner to look rounded.
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills, one inset horizontally and one vertically, leave 2px corner notches
     * that read as rounded corners.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
