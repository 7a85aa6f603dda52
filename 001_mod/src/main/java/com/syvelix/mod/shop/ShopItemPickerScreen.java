/*
 * Client screen where a shop editor picks an item for a shop category and sends it to the server
 * as an add or edit request. A request is either a money trade (one item, a price, a quantity, buy
 * or sell) or a barter of an offer item for a goods item. init builds the item list from the item
 * registry and applies the entry being edited once. It lays everything out in virtual units:
 * render scales them up by sf, and every mouse handler divides the pointer by sf. Selections come
 * from the grid, the strip below it or the inventory picker callback; confirm sends a
 * ShopEditPayload, shows the parent screen again and refreshes it.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.shop.network.ShopEditPayload;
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
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every position and size stored below is in virtual units, because render draws inside a pose
 * scaled by sf; multiply by sf to get the screen's own coordinates.
 */
public class ShopItemPickerScreen extends Screen {

    private final GuiTheme T = GuiTheme.get();
    // ── 倍率系统 ──
    private float sf; // scale factor

    // ── 布局参数 ──
    private int panelLeft, panelTop, panelW, panelH, cx;
    private EditBox searchBox;
    private int searchX, searchY, searchW, searchH;
    private int bpBtnX, bpBtnY, bpBtnW, bpBtnH;

    // ── 物品网格 ──
    private int gridX, gridTop, gridRows, cellW, cellH, gridW, gridH;
    /**
     * Grid width in cells. Grid scroll offsets are item indices kept as multiples of this value,
     * so one scroll step moves exactly one row.
     */
    private static final int COLS = 9;
    private int infoLeft, infoTop, infoW, infoH;
    private int jeiTop, jeiH, jeiItemW, jeiItemH;
    /**
     * Index of the first item shown in the one-row strip below the grid. It moves one item at a
     * time, unlike scrollOffset, and renderJeiRow clamps it every frame.
     */
    private int jeiOffset = 0;
    private int modeBarY, modeBtnW, modeBtnH;
    private int priceBoxX, priceBoxY, priceBoxW, priceBoxH;
    private EditBox priceBox;
    private int modeSellBtnX, modeBuyBtnX;
    private int matchBtnX, matchBtnW;
    private EditBox customNameBox;
    private int customNameX, customNameY, customNameW, customNameH;

    // ── 以物易物模式 ──
    private boolean barterMode = false;
    /**
     * Goods side of a barter. In barter mode selectedItem is the offer side; in money mode
     * selectedItem is the only item.
     */
    private Item secondSelectedItem;
    /**
     * Which barter side the grid, the strip and the shared quantity box act on: false is the
     * offer, true is the goods.
     */
    private boolean selectingSecond = false;
    /**
     * A locked side ignores grid and strip clicks. onQtyConfirm and confirm set a lock; onUnlock
     * and leaving barter mode clear it.
     */
    private boolean offerLocked = false;
    private boolean goodsLocked = false;
    /**
     * Raw quantity text for each side, kept while the shared qtyBox shows the other side. It is
     * parsed and clamped only in confirm.
     */
    private String barterOfferQty = "1";
    private String barterGoodsQty = "1";

    // 滚动条拖拽
    private boolean isDraggingScrollbar = false;
    /**
     * Pointer y and scroll offset taken when a thumb drag starts. mouseDragged measures movement
     * from these values instead of adding up deltas.
     */
    private int dragStartMouseY, dragStartOffset;

    // 数量输入（以钱易物共用）
    private EditBox qtyBox;
    private int qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH;
    private ShopButton qtyConfirmBtn;
    private ShopButton unlockBtn;

    // ── 按钮区 ──
    private int confirmBtnX, backBtnX;
    private int btnRowY, btnW, btnH;

    // ── 颜色 ──
    private static final int SEP_COLOR = 0xFF555555;
    // ── 状态 ──
    private String searchQuery = "";
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.NAME;
    private final ShopScreen parentScreen;
    private final String categoryName;
    /**
     * -1 when adding. Any non-negative value switches the title, the confirm label and the payload
     * action to the edit variants, and is sent as the index.
     */
    private final int editIndex;
    private final ShopEntry editEntry;
    /**
     * Guards the one-time copy of editEntry in init. init runs again on every resize, and without
     * this guard a resize would overwrite the user's changes with the stored entry.
     */
    private boolean editApplied = false;

    /**
     * Every registry item except air, rebuilt on each init. filteredItems is the searched and
     * sorted view that the grid, the strip and the scrollbar all index into.
     */
    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>();
    private Item selectedItem;
    /**
     * Optional stack with components for the money-mode item. It is only used while its item still
     * equals selectedItem; otherwise a fresh plain stack is used.
     */
    private ItemStack selectedStack;
    /**
     * Sent with money-mode entries. Inventory picks and variant selections set it; the match
     * button in the mode bar toggles it.
     */
    private boolean strictMatch = false;

    // 以物易物模式新增
    private ItemStack offerStack;
    /**
     * offerStack and goodsStack follow the same rule as selectedStack, one per barter side.
     * barterOfferStrict and barterGoodsStrict are the per-side match flags.
     */
    private ItemStack goodsStack;
    private boolean barterOfferStrict = false;
    private boolean barterGoodsStrict = false;
    /**
     * Cleared at the start of the grid pass in render, then set by whichever grid cell or strip
     * slot is under the pointer. It is drawn as a tooltip after the pose is popped.
     */
    private ItemStack gridHoverStack = ItemStack.EMPTY;

    /**
     * Index of the first grid item. After every change it is kept between 0 and maxScrollOffset
     * and snapped down to a multiple of COLS.
     */
    private int scrollOffset = 0;
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.BUY;

    /**
     * Per-item data computed once so that filtering and sorting do no lookups. nameLower is a sort
     * key, pinyin holds the display name's pinyin, searchLower holds the text matched against the
     * query, and sample is the stack drawn in the grid.
     */
    private record ItemInfo(Item item, ResourceLocation id, Component name, String nameLower, String pinyin, String searchLower, CompoundTag variantNbt, ItemStack sample) {}
    public ShopItemPickerScreen(ShopScreen parent, String categoryName) {
        this(parent, categoryName, -1, null);
    }
    /**
     * When editEntry is given, its item, mode, quantities, price, name and components are copied
     * into the screen during the first init.
     */
    public ShopItemPickerScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.literal(editIndex >= 0 ? "编辑物品" : "选择物品"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    @Override
    protected void init() {
        super.init();

        // Rebuilt on every init, which also reapplies the current search text and sort mode to
        // filteredItems.
        rebuildItems();

        if (editEntry != null && !editApplied) {
            editApplied = true;
            for (ItemInfo info : allItems) {
                // The entry's item is found by comparing registry ids. If nothing matches,
                // selectedItem stays null and the screen opens with no selection.
                if (info.id.equals(editEntry.itemId())) { selectedItem = info.item; break; }
            }
            tradeType = editEntry.tradeType();
            // For a barter entry, barterItemId is the offer (selectedItem, left) and itemId is the
            // goods (secondSelectedItem, right). This overrides the match made just above.
            if ("barter".equals(editEntry.entryType()) && editEntry.barterItemId() != null) {
                barterMode = true;
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.barterItemId())) { selectedItem = info.item; break; }
                }
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.itemId())) { secondSelectedItem = info.item; break; }
                }
                // Stored quantities below 1 are shown as 1.
                barterOfferQty = String.valueOf(Math.max(1, editEntry.barterItemQty()));
                barterGoodsQty = String.valueOf(Math.max(1, editEntry.quantity()));
                // Both sides start locked, so grid clicks cannot replace the loaded items until
                // the user unlocks a side.
                offerLocked = true; goodsLocked = true; selectingSecond = false;
                barterOfferStrict = editEntry.barterOfferStrict();
                barterGoodsStrict = editEntry.barterGoodsStrict();
                // Component patches need the level's registry access. Without a level, or when a
                // patch is empty, the stack stays null and the plain item is shown and sent.
                if (minecraft.level != null) {
                    if (editEntry.barterOfferNbt() != null && selectedItem != null) {
                        var op = ShopEntry.componentPatchFromJson(editEntry.barterOfferNbt(), minecraft.level.registryAccess());
                        if (!op.isEmpty()) { ItemStack s = new ItemStack(selectedItem); s.applyComponents(op); offerStack = s; }
                    }
                    if (editEntry.nbt() != null && secondSelectedItem != null) {
                        var gp = ShopEntry.componentPatchFromJson(editEntry.nbt(), minecraft.level.registryAccess());
                        if (!gp.isEmpty()) { ItemStack g = new ItemStack(secondSelectedItem); g.applyComponents(gp); goodsStack = g; }
                    }
                }
            } else {
                strictMatch = editEntry.strictMatch();
                if (editEntry.nbt() != null && selectedItem != null && minecraft.level != null) {
                    var patch = ShopEntry.componentPatchFromJson(editEntry.nbt(), minecraft.level.registryAccess());
                    if (!patch.isEmpty()) { ItemStack s = new ItemStack(selectedItem); s.applyComponents(patch); selectedStack = s; }
                }
            }
        }
        // Fits a 450 by 460 virtual layout into the window, clamped to 0.55..2.5. For example, a
        // 920 by 900 window gives min(900/460, 920/450) = min(1.956, 2.044), so about 1.956.
        sf = (float) Math.min(height / 460.0, width / 450.0);
        if (sf < 0.55f) sf = 0.55f;
        if (sf > 2.5f) sf = 2.5f;

        // vw and vh are the window size in virtual units. The panel is centred, at most 440 wide
        // and at least 240.
        float vw = width / sf, vh = height / sf;
        panelW = (int) Math.min(vw - 10, 440);
        if (panelW < 240) panelW = 240;
        panelLeft = (int) ((vw - panelW) / 2f);
        cx = panelLeft + panelW / 2;
        panelTop = 18; // 留空间给标题标签
        // Provisional height used only to size the grid; once the rows below are placed, the panel
        // is shrunk to end just under the button row.
        panelH = (int) (vh - panelTop - 5);
        if (panelH < 120) panelH = 120;

        // 网格参数
        cellW = 20; cellH = 20;
        gridW = COLS * cellW;
        int gridPadL = 10;
        gridX = panelLeft + gridPadL;

        // 搜索框和背包按钮
        searchH = 18;
        searchY = panelTop + 14;
        searchX = gridX;
        int searchBoxInset = 2; // EditBox 内部边距
        bpBtnH = searchH;
        String bpText = "打开背包选取";
        bpBtnW = font.width(bpText) + 12;
        bpBtnX = panelLeft + panelW - bpBtnW - 10;
        bpBtnY = searchY;

        // 搜索栏右侧按钮（从右到左布局）
        String barterLbl = barterMode ? "以物易物" : "以钱易物";
        int barterBW = font.width("以物易物") + 12;
        int barterBX = bpBtnX - barterBW - 4;
        String sortLbl = "排序:" + sortMode.getDisplayName();
        int sortBW = font.width(sortLbl) + 12;
        int sortBX = barterBX - sortBW - 4;

        // The search box takes the space left of the sort button, at most the grid's width and at
        // least 8 units.
        searchW = Math.min(gridW, Math.max(8, sortBX - searchX - 6));
        searchBox = new EditBox(font, searchX + searchBoxInset, searchY + 1, searchW - searchBoxInset * 2, searchH - 2, Component.literal(""));
        searchBox.setBordered(false);
        searchBox.setMaxLength(64);
        // Typing lowercases and trims the query, returns both the grid and the strip to their
        // first item, and refilters. setValue calls made elsewhere trigger this too.
        searchBox.setResponder(q -> { searchQuery = q.toLowerCase().trim(); scrollOffset = 0; jeiOffset = 0; applyFilter(); });
        addRenderableWidget(searchBox);

        addRenderableWidget(new ShopButton(bpBtnX, bpBtnY, bpBtnW, bpBtnH, Component.literal(bpText),
                btn -> Minecraft.getInstance().setScreen(new PlayerInventoryPickerScreen(this, this::selectFromInventory))));
        addRenderableWidget(new ShopButton(barterBX, searchY, barterBW, searchH,
                Component.literal(barterLbl), btn -> {
            // Before leaving barter mode, the box text is saved for the active side so it returns
            // when barter mode is turned on again. Leaving resets the side and both locks but
            // keeps the chosen items.
            if (barterMode) {
                String curQty = qtyBox != null ? qtyBox.getValue() : "1";
                if (selectingSecond) barterGoodsQty = curQty; else barterOfferQty = curQty;
            }
            barterMode = !barterMode;
            if (!barterMode) { selectingSecond = false; offerLocked = false; goodsLocked = false; }
            btn.setMessage(Component.literal(barterMode ? "以物易物" : "以钱易物"));
        }));
        addRenderableWidget(new ShopButton(sortBX, bpBtnY, sortBW, bpBtnH, Component.literal(sortLbl),
                btn -> { sortMode = sortMode.next(); btn.setMessage(Component.literal("排序:" + sortMode.getDisplayName())); applyFilter(); }));

        // 分隔线1: 搜索栏底部
        int sep1Y = searchY + searchH + 4;
        gridTop = sep1Y + 2;

        // 右侧信息面板 (自动计算高度，填充剩余空间)
        int infoTopOffset = 0;
        infoLeft = gridX + gridW + 8;
        infoW = panelLeft + panelW - 10 - infoLeft;
        infoTop = gridTop + infoTopOffset;
        // infoH 在 gridH 确定后设置

        // JEI 物品列表（底部，占满面板宽度）
        int jeiRowH = 24;
        int modeBarH = 20;
        int btnRowH = 22;
        // 从底部向上分配空间
        // 底部预留: 4(分隔线) + jeiRowH + 4(分隔线) + modeBarH + 4(分隔线) + btnRowH + 4(底部边距)
        int bottomFixed = 4 + jeiRowH + 4 + modeBarH + 4 + btnRowH + 4;
        bottomFixed -= 23; // tighter calculation
        // gridH 填充剩余空间
        int maxGridBottom = panelTop + panelH - bottomFixed;
        // Worked example with a virtual height of 400: panelH is 377, maxGridBottom is 18+377-59 =
        // 336, gridH is 336-56-2 = 278, and gridRows is 278/20-2 = 11, so gridH is trimmed to 220.
        gridH = maxGridBottom - gridTop - 2;
        // Never fewer than one row, however small the window.
        gridRows = Math.max(1, gridH / cellH - 2);
        gridH = gridRows * cellH;
        infoH = gridH; // 信息面板和网格同高，填充主内容区
        // The strip, mode bar and button row stack under the grid. Continuing the example: jeiTop
        // is 280, modeBarY is 306 and btnRowY is 328.
        jeiTop = gridTop + gridH + 4;
        jeiH = 22;
        jeiItemW = 20; jeiItemH = 20;

        // 分隔线2: JEI底部
        int sep2Y = jeiTop + jeiH + 2;

        modeBarY = sep2Y + 2;
        modeBtnW = 60; modeBtnH = 18;
        // 模式切换按钮从模式栏左侧开始
        String modeLabel = "模式切换:";
        int modeLabelW = font.width(modeLabel);
        int modeLabelX = panelLeft + 10;
        int buttonStartX = modeLabelX + modeLabelW + 8;
        // The buy and sell buttons, and the match toggle after them, follow the label text from
        // left to right, 4 units apart.
        modeSellBtnX = buttonStartX;
        modeBuyBtnX = modeSellBtnX + modeBtnW + 4;
        matchBtnW = 66;
        matchBtnX = modeBuyBtnX + modeBtnW + 4;
        priceBoxW = 90; priceBoxH = modeBtnH;
        priceBoxX = panelLeft + panelW - priceBoxW - 10;
        priceBoxY = modeBarY;
        // Digits only, at most 9 characters, so any accepted text fits in an int (up to
        // 999,999,999). In barter mode the box stays visible but confirm does not read it.
        priceBox = new EditBox(font, priceBoxX + 2, priceBoxY + 1, priceBoxW - 4, priceBoxH - 2, Component.literal(""));
        priceBox.setBordered(false);
        priceBox.setMaxLength(9);
        priceBox.setFilter(s -> s.matches("\\d*"));
        if (editEntry != null) priceBox.setValue(String.valueOf(editEntry.price()));
        addRenderableWidget(priceBox);

        // 自定义物品名输入框（模式切换栏）
        int modeRight = matchBtnX + matchBtnW;
        // If the match toggle would run into the price box it is narrowed, but not below 30 units.
        // The custom name box then takes up to 90 units of the remaining gap and is not created
        // (stays null) when that gap is under 24.
        if (modeRight > priceBoxX - 4) {
            matchBtnW = Math.max(30, priceBoxX - 4 - matchBtnX);
            modeRight = matchBtnX + matchBtnW;
        }
        customNameW = Math.min(90, priceBoxX - 4 - modeRight);
        customNameX = priceBoxX - customNameW - 4;
        customNameY = modeBarY; customNameH = modeBtnH;
        if (customNameW >= 24) {
            customNameBox = new EditBox(font, customNameX + 2, customNameY + 1, customNameW - 4, customNameH - 2, Component.literal(""));
            customNameBox.setBordered(false);
            customNameBox.setMaxLength(64);
            if (editEntry != null && editEntry.customName() != null) customNameBox.setValue(editEntry.customName());
            addRenderableWidget(customNameBox);
        }

        // 数量输入框（信息面板底部，确定+解锁放在数量框右侧）
        qtyBoxW = 56; qtyBoxH = priceBoxH;
        // The quantity row sits at the bottom of the info panel and is laid out from the right
        // edge: unlock button, confirm button, then the box, 3 units apart.
        qtyBoxY = infoTop + infoH - qtyBoxH - 4;
        int qtyBtnW = 32;
        int unlockBtnW = 32;
        int gap = 3;  // 更紧凑的间距
        int rightPad = 4;
        // 计算从右向左的布局：数量框 → 确定 → 解锁
        int unlockBtnX = infoLeft + infoW - unlockBtnW - rightPad; // 解锁最右
        int qtyCfmX = unlockBtnX - gap - qtyBtnW;                  // 确定居中
        qtyBoxX = qtyCfmX - gap - qtyBoxW;                         // 数量框最左
        
        qtyBox = new EditBox(font, qtyBoxX + 2, qtyBoxY + 1, qtyBoxW - 4, qtyBoxH - 2, Component.literal(""));
        qtyBox.setBordered(false);
        qtyBox.setFilter(s -> s.matches("\\d*"));
        qtyBox.setMaxLength(4);
        // In barter mode the box shows the stored text of the active side; when editing a money
        // entry it shows the entry's quantity, at least 1.
        if (barterMode) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
        else if (editEntry != null) qtyBox.setValue(String.valueOf(Math.max(1, editEntry.quantity())));
        addRenderableWidget(qtyBox);
        qtyConfirmBtn = new ShopButton(qtyCfmX, qtyBoxY, qtyBtnW, qtyBoxH,
                Component.literal("确定"), btn -> onQtyConfirm());
        addRenderableWidget(qtyConfirmBtn);
        unlockBtn = new ShopButton(unlockBtnX, qtyBoxY, unlockBtnW, qtyBoxH,
                Component.literal("解锁"), btn -> onUnlock());
        addRenderableWidget(unlockBtn);
        
        // On every init, including a resize, both locks are cleared unless the screen is editing a
        // barter entry.
        if (editEntry != null && "barter".equals(editEntry.entryType())) {
            // 以物易物编辑：保留已锁定状态
        } else {
            offerLocked = false; goodsLocked = false;
        }

        // 分隔线3: 模式栏底部 → 收缩面板到内容实际高度
        int sep3Y = modeBarY + modeBtnH + 2;
        btnRowY = sep3Y + 2; btnW = 65; btnH = 18;
        int btnGap = 12;
        // Confirm and cancel are centred on the panel's middle with a 12-unit gap between them.
        confirmBtnX = cx - btnW - btnGap / 2;
        backBtnX = cx + btnGap / 2;
        // Shrinks the panel to end 5 units below the button row, but keeps at least 120 units.
        panelH = btnRowY + btnH + 5 - panelTop;
        if (panelH < 120) panelH = 120;
        String confirmText = (editIndex >= 0) ? "确认修改" : "确认添加";
        addRenderableWidget(new ShopButton(confirmBtnX, btnRowY, btnW, btnH,
                Component.literal(confirmText), btn -> confirm()));
        addRenderableWidget(new ShopButton(backBtnX, btnRowY, btnW, btnH,
                Component.literal("取消"), btn -> minecraft.setScreen(parentScreen)));

        // 最终面板高度: 收缩到底部按钮下方
        panelH = btnRowY + btnH + 5 - panelTop;
    }

    /**
     * Scrolls the grid the least amount that brings the item's row into view; items not in the
     * filtered list leave the offset alone. Example with 11 rows, offset 0 and the item at index
     * 120: row 13 is below visible rows 0..10, so the offset becomes (13-11+1)*9 = 27 and rows
     * 3..13 show.
     */
    private void scrollToItem(Item item) {
        if (item == null) return;
        int idx = -1;
        for (int i = 0; i < filteredItems.size(); i++) if (filteredItems.get(i).item == item) { idx = i; break; }
        if (idx < 0) return;
        int row = idx / COLS;
        int scrollRow = scrollOffset / COLS;
        if (row < scrollRow) scrollOffset = row * COLS;
        else if (row >= scrollRow + gridRows) scrollOffset = (row - gridRows + 1) * COLS;
        // Clamp to the valid range, then snap down to a row start.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    /**
     * Acts only in barter mode. It stores the box text for the active side (empty text counts as
     * 1) and locks that side. Unless both sides are now locked, it switches to the other side and
     * loads that side's text into the box.
     */
    private void onQtyConfirm() {
        String val = qtyBox != null ? qtyBox.getValue() : "1";
        if (val.isEmpty()) val = "1";
        if (barterMode) {
            if (selectingSecond) { barterGoodsQty = val; goodsLocked = true; }
            else { barterOfferQty = val; offerLocked = true; }
            if (offerLocked && goodsLocked) return;
            selectingSecond = !selectingSecond;
            if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
        }
    }

    /**
     * Saves the box text for the active side and unlocks it, so grid and strip clicks can change
     * that side again. The active side does not change.
     */
    private void onUnlock() {
        if (!barterMode) return;
        String curQty = qtyBox != null ? qtyBox.getValue() : "1";
        if (selectingSecond) { barterGoodsQty = curQty; goodsLocked = false; }
        else { barterOfferQty = curQty; offerLocked = false; }
        if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
    }

    /**
     * Callback from the inventory picker. A stack from the inventory carries its components, so
     * the target's match flag is set to strict and a copy of the stack is kept. strictMatch is set
     * even in barter mode, and clearing the search box afterwards refilters through its responder.
     */
    public void selectFromInventory(ItemStack stack) {
        if (stack.isEmpty()) return;
        strictMatch = true;
        if (barterMode) {
            if (selectingSecond) { barterGoodsStrict = true; secondSelectedItem = stack.getItem(); goodsStack = stack.copy(); }
            else { barterOfferStrict = true; selectedItem = stack.getItem(); offerStack = stack.copy(); }
        } else { selectedItem = stack.getItem(); selectedStack = stack.copy(); }
        scrollToItem(stack.getItem());
        if (searchBox != null) searchBox.setValue("");
    }

    /**
     * Checks the local player's main inventory list by item type only, ignoring components.
     * Returns false when there is no player.
     */
    private boolean isItemInPlayerInventory(Item item) {
        if (minecraft.player == null) return false;
        for (ItemStack s : minecraft.player.getInventory().items)
            if (!s.isEmpty() && s.getItem() == item) return true;
        return false;
    }

    /**
     * Builds and sends the add or edit request, then goes back to the parent screen. It returns
     * early without sending when a required item is missing or, in money mode, when the price does
     * not parse.
     */
    private void confirm() {
        if (barterMode) {
            // The current box text is stored for the active side and that side is locked, as if
            // its own confirm button had been pressed first.
            String cur = qtyBox != null ? qtyBox.getValue() : "1";
            if (selectingSecond) { barterGoodsQty = cur; goodsLocked = true; }
            else { barterOfferQty = cur; offerLocked = true; }
            if (selectedItem == null || secondSelectedItem == null) return;
            int offerQty;
            // Quantities are clamped to 1..9999, and unparseable text such as an empty string
            // becomes 1. For example, "0" is sent as 1.
            try { offerQty = Integer.parseInt(barterOfferQty); if (offerQty < 1) offerQty = 1; if (offerQty > 9999) offerQty = 9999; }
            catch (NumberFormatException e) { offerQty = 1; }
            int goodsQty;
            try { goodsQty = Integer.parseInt(barterGoodsQty); if (goodsQty < 1) goodsQty = 1; if (goodsQty > 9999) goodsQty = 9999; }
            catch (NumberFormatException e) { goodsQty = 1; }
            ResourceLocation offerId = BuiltInRegistries.ITEM.getKey(selectedItem);
            ResourceLocation goodsId = BuiltInRegistries.ITEM.getKey(secondSelectedItem);
            String cName = customNameBox != null ? customNameBox.getValue().trim() : "";
            String action = editIndex >= 0 ? "edit_barter_item" : "add_barter_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            // 序列化商品与出价物NBT（玩家背包选取=ItemStack自带NBT，动态模式=空stack无NBT）
            String goodsNbtStr = null;
            if (minecraft.level != null && secondSelectedItem != null) {
                // Each side's components are sent as JSON from its stored stack while that stack
                // still matches the chosen item; otherwise a fresh stack with an empty patch is
                // used. Without a level the JSON stays null.
                ItemStack g = (goodsStack != null && goodsStack.getItem() == secondSelectedItem) ? goodsStack : new ItemStack(secondSelectedItem);
                goodsNbtStr = ShopEntry.componentPatchToJson(g.getComponentsPatch(), minecraft.level.registryAccess());
            }
            String offerNbtStr = null;
            if (minecraft.level != null && selectedItem != null) {
                ItemStack o = (offerStack != null && offerStack.getItem() == selectedItem) ? offerStack : new ItemStack(selectedItem);
                offerNbtStr = ShopEntry.componentPatchToJson(o.getComponentsPatch(), minecraft.level.registryAccess());
            }
            // Barter requests always use the "sell" trade type, whatever the mode bar shows, and
            // carry both sides' ids, quantities, component JSON and strict flags.
            PacketDistributor.sendToServer(new ShopEditPayload(action, categoryName, goodsId.toString(),
                    "sell", goodsQty, idx, false, "", offerQty, cName,
                    offerId.toString(), offerQty, false, goodsNbtStr, barterOfferStrict, offerNbtStr, barterGoodsStrict));
        } else {
            if (selectedItem == null) return;
            String priceStr = priceBox != null ? priceBox.getValue().trim() : "";
            // An empty price box counts as 0. If parsing fails, the method returns without sending
            // or closing the screen.
            if (priceStr.isEmpty()) priceStr = "0";
            int price;
            try { price = Integer.parseInt(priceStr); if (price < 0) price = 0; }
            catch (NumberFormatException e) { return; }
            int qty;
            // The money-mode quantity follows the same 1..9999 clamp, with 1 as the fallback.
            try { qty = Integer.parseInt(qtyBox != null ? qtyBox.getValue() : "1"); if (qty < 1) qty = 1; if (qty > 9999) qty = 9999; }
            catch (NumberFormatException e) { qty = 1; }
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(selectedItem);
            String action = editIndex >= 0 ? "edit_item" : "add_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            String cName = customNameBox != null ? customNameBox.getValue().trim() : "";
            String nbtStr = null;
            if (minecraft.level != null) {
                ItemStack src = (selectedStack != null && selectedStack.getItem() == selectedItem) ? selectedStack : new ItemStack(selectedItem);
                nbtStr = ShopEntry.componentPatchToJson(src.getComponentsPatch(), minecraft.level.registryAccess());
            }
            PacketDistributor.sendToServer(new ShopEditPayload(action, categoryName, id.toString(),
                    tradeType.name().toLowerCase(), price, idx, false, "", qty, cName, null, 1, strictMatch, nbtStr));
        }
        // The parent is shown first and then asked to reload its entries.
        minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    // ═══════════════════════════════════════════════════════
    // 渲染
    // ═══════════════════════════════════════════════════════

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The raw pointer is kept for tooltips, which are drawn after the pose is popped. mx and
        // my become virtual units to match the stored layout; for example, with sf 2 a pointer at
        // 300,200 lands on the virtual point 150,100.
        int smx = mx, smy = my;
        mx = (int) Math.round(mx / (double) sf);
        my = (int) Math.round(my / (double) sf);
        g.pose().pushPose();
        g.pose().scale(sf, sf, 1f);
        // ── 面板背景 ──
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, T.popupBg);

        // A one-unit accent line along the panel's top edge, inset 2 units to match the notched
        // corners.
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, T.accentStripe);

        // Tab title above border
        int tabW = font.width(title) + 16;
        int tabH = 14;
        int tabX = panelLeft + 10;
        int tabY = panelTop - tabH + 2;
        fillRoundedRect(g, tabX, tabY, tabW, tabH + 1, T.cellBorder);
        g.fill(tabX + 2, tabY + tabH, tabX + tabW - 2, tabY + tabH + 1, T.popupBg);
        g.drawString(font, title, tabX + (tabW - font.width(title)) / 2, tabY + (tabH - font.lineHeight) / 2 + 1, 0xFFFFAA);
        // Widgets are drawn with the virtual pointer. The EditBoxes have no border, so their
        // outlines and placeholder text are drawn after this call.
        super.render(g, mx, my, pt);

        // 搜索框边框
        boolean searchFocused = searchBox != null && searchBox.isFocused();
        drawBox(g, searchX, searchY, searchW, searchH, searchFocused);
        // 搜索框提示
        if (searchBox != null && searchBox.getValue().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(g, font, "搜索物品...", searchX + 6, searchY + 3, searchW - 12, 0x777777);
        }

        // 分隔线1
        int sep1Y = searchY + searchH + 4;
        g.fill(panelLeft + 4, sep1Y, panelLeft + panelW - 4, sep1Y + 1, SEP_COLOR);

        // ── 物品网格 ──
        g.enableScissor(v2s(gridX), v2s(gridTop), v2s(gridX + gridW), v2s(gridTop + gridH));
        // Cleared here so that the grid pass and the strip pass can each set it for this frame.
        gridHoverStack = ItemStack.EMPTY;
        // Only the cells in the visible window are drawn, from scrollOffset up to COLS*gridRows
        // items later or the end of the list.
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int i = scrollOffset; i < endIdx; i++) {
            int local = i - scrollOffset;
            int col = local % COLS, row = local / COLS;
            int x = gridX + col * cellW, y = gridTop + row * cellH;

            boolean hovered = mx >= x && mx < x + cellW && my >= y && my < y + cellH;
            boolean sel = filteredItems.get(i).item == selectedItem;

            // 网格背景色
            if (sel)
                g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, T.cellSelectedFill);
            else if (hovered)
                g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, T.cellHoveredFill);

            // 网格边框 - 四边绘制（在scissor区域内可见）
            if (sel) {
                // The selection outline leaves 2 units open at each corner, the same style as
                // drawBox.
                int c = T.catBorder;
                g.fill(x + 2, y, x + cellW - 2, y + 1, c);     // 顶
                g.fill(x + 2, y + cellH - 1, x + cellW - 2, y + cellH, c); // 底
                g.fill(x, y + 2, x + 1, y + cellH - 2, c);     // 左
                g.fill(x + cellW - 1, y + 2, x + cellW, y + cellH - 2, c); // 右
            }

            ItemIcons.render(g, renderable(filteredItems.get(i)), x + (cellW - 16) / 2, y + (cellH - 16) / 2);
            if (hovered)
                gridHoverStack = renderable(filteredItems.get(i)).copy();
            // A 4 by 4 mark in the cell's bottom-right corner shows items the player already has
            // in the main inventory.
            if (isItemInPlayerInventory(filteredItems.get(i).item)) {
                g.fill(x + cellW - 5, y + cellH - 5, x + cellW - 1, y + cellH - 1, T.cellInInventory);
            }
        }
        g.disableScissor();

        // 滚动条
        int vis = COLS * gridRows;
        int maxScroll = maxScrollOffset();
        if (maxScroll > 0) {
            int sbX = gridX + gridW + 2, sbW = 3;
            g.fill(sbX, gridTop, sbX + sbW, gridTop + gridH, T.scrollbarTrack);
            int thumbH = Math.max(6, gridH * vis / filteredItems.size());
            int thumbY = gridTop + (gridH - thumbH) * scrollOffset / maxScroll;
            g.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, T.scrollbarThumb);
        }

        // ── 右侧信息面板 ──
        g.fill(infoLeft, infoTop, infoLeft + infoW, infoTop + infoH, T.infoPanelBg);
        // In barter mode the panel shows both sides; otherwise it shows details of the single
        // item, or a hint when nothing is chosen.
        if (barterMode) {
            renderBarterInfo(g);
        } else if (selectedItem != null) {
            // The stored stack is used only while it matches selectedItem, so a stale stack from
            // an earlier pick is never shown.
            ItemStack selStack = (selectedStack != null && selectedStack.getItem() == selectedItem)
                    ? selectedStack : new ItemStack(selectedItem);
            int iconSize = 32;
            int iconX = infoLeft + (infoW - iconSize) / 2;
            int iconY = infoTop + 8;
            ItemIcons.render(g, selStack, iconX, iconY);
            // 物品名称 — 自定义名称实时预览
            String customName = customNameBox != null ? customNameBox.getValue().trim() : "";
            // Text typed in the custom name box replaces the item's name right away in the
            // preview.
            String rawName = customName.isEmpty() ? selStack.getHoverName().getString() : customName;
            int nameY = iconY + iconSize + 6;
            int nameMaxW = infoW - 8;
            FontUtil.drawAutoFitCentered(g, font, rawName,
                    infoLeft + infoW / 2, nameY, nameMaxW, T.textCategoryName);
            // ID
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(selectedItem);
            String idStr = id.toString();
            int idY = nameY + 10;
            FontUtil.drawAutoFitCentered(g, font, idStr, infoLeft + infoW / 2, idY, infoW - 8, 0x888888);
            // 背包拥有
            int detailY = idY;
            if (isItemInPlayerInventory(selectedItem)) {
                String owned = "背包已拥有";
                FontUtil.drawAutoFitCentered(g, font, owned, infoLeft + infoW / 2, idY + 10, infoW - 8, 0x88FFAA);
                detailY = idY + 10;
            }
            // 交易模式标签
            String modeStr = "交易模式: " + (tradeType == ShopEntry.TradeType.BUY ? "购买" : "出售");
            FontUtil.drawAutoFitCentered(g, font, modeStr, infoLeft + infoW / 2, detailY + 10, infoW - 8, 0xFFAA00);
            // 匹配方式
            if (!barterMode) {
                // The match label gets an NBT suffix only when the stored stack matches
                // selectedItem and carries a non-empty component patch.
                String matchStr = (strictMatch ? "严格匹配" : "ID相同")
                        + (selectedStack != null && selectedStack.getItem() == selectedItem
                            && !selectedStack.getComponentsPatch().isEmpty()
                            ? " (含NBT)" : "");
                FontUtil.drawAutoFitCentered(g, font, matchStr, infoLeft + infoW / 2, detailY + 20, infoW - 8, 0xFF88AA);
            }
        } else {
            String hint = "请选择一个物品";
            FontUtil.drawAutoFitCentered(g, font, hint, infoLeft + infoW / 2, infoTop + infoH / 2, infoW - 8, 0x777777);
        }

        // 交易预览（数量框上方）
        int previewY = qtyBoxY -font.lineHeight - 2;
        String priceVal = priceBox != null ? priceBox.getValue() : "";
        String qtyVal = qtyBox != null ? qtyBox.getValue() : "1";
        if (barterMode) {
            String offerName = selectedItem != null ? selectedItem.getName(new ItemStack(selectedItem)).getString() : "?";
            String goodsName = secondSelectedItem != null ? secondSelectedItem.getName(new ItemStack(secondSelectedItem)).getString() : "?";
            String offerQtyStr = offerLocked ? "x" + barterOfferQty : "";
            String goodsQtyStr = goodsLocked ? "x" + barterGoodsQty : "";
            String curQtyStr = "x" + qtyVal;
            String preview;
            // The active side shows the live box text; the other side shows its stored quantity
            // only when it is locked. For example, with the offer active, the box at "3" and goods
            // locked at 2, the line reads "offer x3 → goods x2".
            if (!selectingSecond) {
                preview = offerName + curQtyStr + " → " + goodsName + goodsQtyStr;
            } else {
                preview = offerName + offerQtyStr + " → " + goodsName + curQtyStr;
            }
            FontUtil.drawAutoFitText(g, font, preview, infoLeft + 4, previewY, infoW - 8, 0xFFD700);
        } else if (selectedItem != null) {
            String itemName = selectedItem.getName(new ItemStack(selectedItem)).getString();
            // The quantity suffix is left out when it is empty or "1", and an empty price shows as
            // 0; for example, price empty and quantity 5 gives "¥0 → name x5".
            String qtyStr = (!qtyVal.isEmpty() && !qtyVal.equals("1")) ? "x" + qtyVal : "";
            String preview = "¥" + (priceVal.isEmpty() ? "0" : priceVal) + " → " + itemName + qtyStr;
            FontUtil.drawAutoFitText(g, font, preview, infoLeft + 4, previewY, infoW - 8, 0xFFD700);
        }

        // ── 分隔线2 + JEI物品列表 ──
        int sep2Y = jeiTop + jeiH + 2;
        g.fill(panelLeft + 4, sep2Y, panelLeft + panelW - 4, sep2Y + 1, SEP_COLOR);
        // The strip is drawn after the grid, so a hovered strip slot replaces any tooltip stack
        // the grid set.
        renderJeiRow(g, mx, my);

        // ── 分隔线3 + 模式栏 ──
        int sep3Y = modeBarY + modeBtnH + 2;
        g.fill(panelLeft + 4, sep3Y, panelLeft + panelW - 4, sep3Y + 1, SEP_COLOR);

        // 模式切换按钮
        int modeLabelX = panelLeft + 10;
        int buttonStartX = modeSellBtnX;
        String modeLbl = "模式切换:";
        g.drawString(font, modeLbl, modeLabelX, modeBarY + (modeBtnH - font.lineHeight) / 2, T.textMuted);

        // The highlight follows tradeType in both modes, although barter requests always send
        // "sell".
        int highlightX = tradeType == ShopEntry.TradeType.SELL ? modeSellBtnX : modeBuyBtnX;
        g.fill(highlightX, modeBarY, highlightX + modeBtnW, modeBarY + modeBtnH, 0x444488FF);
        FontUtil.drawAutoFitCentered(g, font, "出售模式", modeSellBtnX + modeBtnW / 2, modeBarY + (modeBtnH - font.lineHeight) / 2, modeBtnW - 4, 0xFFFFFF);
        FontUtil.drawAutoFitCentered(g, font, "购买模式", modeBuyBtnX + modeBtnW / 2, modeBarY + (modeBtnH - font.lineHeight) / 2, modeBtnW - 4, 0xFFFFFF);

        // The match toggle is drawn only in money mode; in barter mode each side's strict flag is
        // toggled in the info panel instead.
        if (!barterMode) {
            g.fill(matchBtnX, modeBarY, matchBtnX + matchBtnW, modeBarY + modeBtnH, strictMatch ? T.strictMatchOn : T.strictMatchOff);
            String matchLbl = strictMatch ? "严格匹配" : "ID相同";
            FontUtil.drawAutoFitCentered(g, font, matchLbl, matchBtnX + matchBtnW / 2, modeBarY + (modeBtnH - font.lineHeight) / 2, matchBtnW - 4, T.textPrimary);
        }

        // 价格 EditBox
        boolean priceFocused = priceBox != null && priceBox.isFocused();
        drawBox(g, priceBoxX, priceBoxY, priceBoxW, priceBoxH, priceFocused);
        if (priceBox != null && priceBox.getValue().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(g, font, "输入价格", priceBoxX + 6, priceBoxY + 3, priceBoxW - 12, 0x777777);
        }

        // 自定义名称 EditBox
        boolean nameFocused = customNameBox != null && customNameBox.isFocused();
        if (customNameBox != null) drawBox(g, customNameX, customNameY, customNameW, customNameH, nameFocused);
        if (customNameBox != null && customNameBox.getValue().isEmpty() && !nameFocused) {
            FontUtil.drawAutoFitText(g, font, "自定义物品名", customNameX + 6, customNameY + 3, customNameW - 12, 0x777777);
        }

        // 数量输入框标签（信息面板底部，数量框左侧）
        boolean qtyFocused = qtyBox != null && qtyBox.isFocused();
        // The label names the active barter side. It is placed left of the box but never left of
        // infoLeft+2, and its width is limited to the space before the box.
        String qtyLabel = barterMode ? (selectingSecond ? "商品数量:" : "出价数量:") : "数量:";
        int qtyLabelW = font.width(qtyLabel);
        int qtyLabelX = Math.max(infoLeft + 2, qtyBoxX - qtyLabelW - 4);
        FontUtil.drawAutoFitText(g, font, qtyLabel, qtyLabelX,
                qtyBoxY + (qtyBoxH - font.lineHeight) / 2, qtyBoxX - qtyLabelX - 2, 0xCCCCCC);
        drawBox(g, qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH, qtyFocused);
        if (qtyBox != null && qtyBox.getValue().isEmpty() && !qtyFocused) {
            FontUtil.drawAutoFitText(g, font, "数量", qtyBoxX + 6, qtyBoxY + 3, qtyBoxW - 12, 0x777777);
        }
        // ── Tooltips ──
        g.pose().popPose();
        if (mx >= bpBtnX && mx <= bpBtnX + bpBtnW && my >= bpBtnY && my <= bpBtnY + bpBtnH) {
            g.renderTooltip(font, Component.literal("点击进入背包选择"), smx, smy);
        }
        if (!barterMode && mx >= matchBtnX && mx <= matchBtnX + matchBtnW && my >= modeBarY && my <= modeBarY + modeBtnH) {
            g.renderTooltip(font, Component.literal("商品匹配方式：严格匹配需物品ID+NBT完全一致"), smx, smy);
        }
        if (!gridHoverStack.isEmpty()) {
            g.renderTooltip(font, gridHoverStack, smx, smy);
        }
    }

    // 逻辑坐标→屏幕坐标
    private int v2s(double v) { return (int) Math.round(v * sf); }

    /**
     * Draws the offer in the left half and the goods in the right half of the info panel, with a
     * centred arrow. Icon borders are green when locked, blue when active and grey otherwise. The
     * vertical positions used here are repeated in mouseClicked's barter hit tests, so a change to
     * one must be made in both.
     */
    private void renderBarterInfo(GuiGraphics g) {
        int half = infoW / 2;
        int iconSize = 24;
        int iconY = infoTop + 16;
        Item offerItem = selectedItem;
        Item goodsItem = secondSelectedItem;
        // 出价标签
        String offerLabel = offerLocked ? "出价 [已锁定]" : (selectingSecond ? "出价" : "出价 [选择中]");
        String goodsLabel = goodsLocked ? "商品 [已锁定]" : (!selectingSecond ? "商品" : "商品 [选择中]");
        FontUtil.drawAutoFitCentered(g, font, offerLabel,
                infoLeft + half / 2, infoTop + 4, half - 4, selectingSecond ? 0x888888 : 0xFFAA00);
        FontUtil.drawAutoFitCentered(g, font, goodsLabel,
                infoLeft + half + half / 2, infoTop + 4, half - 4, selectingSecond ? 0xFFAA00 : 0x888888);
        // 出价物品 icon
        if (offerItem != null) {
            int ix1 = infoLeft + (half - iconSize) / 2;
            // Falls back to a plain stack when the stored one no longer matches the item, the same
            // rule confirm uses.
            ItemStack offerStackRender = (offerStack != null && offerStack.getItem() == offerItem) ? offerStack : new ItemStack(offerItem);
            ItemIcons.render(g, offerStackRender, ix1, iconY);
            int borderCol = offerLocked ? 0xFF44FF44 : (selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix1, iconY, iconSize, borderCol);
            String name1 = offerItem.getName(offerStackRender).getString();
            int nameY1 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, font, name1,
                    infoLeft + half / 2, nameY1, half - 4, offerLocked ? 0x88FF88 : (selectingSecond ? 0x888888 : 0x88CCFF));
            // 严格匹配副标签
            int offerModeY = nameY1 + font.lineHeight + 2;
            String offerMode = barterOfferStrict ? "严格NBT" : "物品ID";
            FontUtil.drawAutoFitCentered(g, font, offerMode,
                    infoLeft + half / 2, offerModeY, half - 4, barterOfferStrict ? 0xFFD700 : 0x888888);
            // 显示已锁定的数量
            if (offerLocked) {
                String qtyStr = "x" + barterOfferQty;
                FontUtil.drawAutoFitCentered(g, font, qtyStr,
                        infoLeft + half / 2, offerModeY + font.lineHeight + 2, half - 4, 0x88FF88);
            }
        } else {
            String hint = selectingSecond ? "已锁定" : "选择物品";
            FontUtil.drawAutoFitCentered(g, font, hint, infoLeft + half / 2, iconY + iconSize / 2, half - 4, 0x777777);
        }
        // 箭头
        String arrow = " → ";
        // The arrow is centred on the line between the two halves, level with the middle of the
        // icons.
        int arrowX = infoLeft + half - font.width(arrow) / 2;
        int arrowY = iconY + iconSize / 2 - font.lineHeight / 2;
        g.drawString(font, arrow, arrowX, arrowY, 0xFFAA00);
        // 出货物品 icon
        if (goodsItem != null) {
            int ix2 = infoLeft + half + (half - iconSize) / 2;
            ItemStack goodsStackRender = (goodsStack != null && goodsStack.getItem() == goodsItem) ? goodsStack : new ItemStack(goodsItem);
            ItemIcons.render(g, goodsStackRender, ix2, iconY);
            int borderCol = goodsLocked ? 0xFF44FF44 : (!selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix2, iconY, iconSize, borderCol);
            String name2 = goodsItem.getName(goodsStackRender).getString();
            int nameY2 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, font, name2,
                    infoLeft + half + half / 2, nameY2, half - 4, goodsLocked ? 0x88FF88 : (!selectingSecond ? 0x888888 : 0x88CCFF));
            // 严格匹配副标签
            int goodsModeY = nameY2 + font.lineHeight + 2;
            String goodsMode = barterGoodsStrict ? "严格NBT" : "物品ID";
            FontUtil.drawAutoFitCentered(g, font, goodsMode,
                    infoLeft + half + half / 2, goodsModeY, half - 4, barterGoodsStrict ? 0xFFD700 : 0x888888);
            // 显示已锁定的数量
            if (goodsLocked) {
                String qtyStr = "x" + barterGoodsQty;
                FontUtil.drawAutoFitCentered(g, font, qtyStr,
                        infoLeft + half + half / 2, goodsModeY + font.lineHeight + 2, half - 4, 0x88FF88);
            }
        } else {
            String hint = !selectingSecond ? "已锁定" : "选择物品";
            FontUtil.drawAutoFitCentered(g, font, hint, infoLeft + half + half / 2, iconY + iconSize / 2, half - 4, 0x777777);
        }
    }

    /**
     * A one-unit square outline with solid corners, unlike drawBox, which leaves its corners open.
     */
    private void drawItemBorderColor(GuiGraphics g, int x, int y, int size, int color) {
        g.fill(x, y, x + size, y + 1, color);
        g.fill(x, y + size - 1, x + size, y + size, color);
        g.fill(x, y, x + 1, y + size, color);
        g.fill(x + size - 1, y, x + size, y + size, color);
    }

    /**
     * The same square outline as drawItemBorderColor, in a fixed dark grey.
     */
    private void drawItemBorder(GuiGraphics g, int x, int y, int size) {
        g.fill(x, y, x + size, y + 1, 0xFF444444);
        g.fill(x, y + size - 1, x + size, y + size, 0xFF444444);
        g.fill(x, y, x + 1, y + size, 0xFF444444);
        g.fill(x + size - 1, y, x + size, y + size, 0xFF444444);
    }

    /**
     * Draws as many filtered items as fit, 21 units each, starting at jeiOffset; a 440-wide panel
     * fits (440-20)/21 = 20. jeiOffset is clamped here on every frame so the row stays full when
     * the list is long enough; clickJeiRow uses the same geometry and relies on this clamp.
     */
    private void renderJeiRow(GuiGraphics g, int mx, int my) {
        if (filteredItems.isEmpty()) return;
        int jeiStartX = panelLeft + 10;
        int maxInRow = (panelW - 20) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);
        jeiOffset = Math.min(jeiOffset, Math.max(0, filteredItems.size() - maxInRow));
        jeiOffset = Math.max(0, jeiOffset);
        for (int i = 0; i < maxInRow && (jeiOffset + i) < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            boolean hover = mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH;
            // Only selectedItem is highlighted here, in both modes.
            boolean sel = filteredItems.get(idx).item == selectedItem;
            if (sel) g.fill(x, y, x + jeiItemW, y + jeiItemH, 0x404488FF);
            else if (hover) g.fill(x, y, x + jeiItemW, y + jeiItemH, 0x30FFFFFF);
            g.fill(x + 2, y, x + jeiItemW - 2, y + 1, 0x66444444);
            g.fill(x + 2, y + jeiItemH - 1, x + jeiItemW - 2, y + jeiItemH, 0x66444444);
            g.fill(x, y + 2, x + 1, y + jeiItemH - 2, 0x66444444);
            g.fill(x + jeiItemW - 1, y + 2, x + jeiItemW, y + jeiItemH - 2, 0x66444444);
            ItemIcons.render(g, renderable(filteredItems.get(idx)), x + (jeiItemW - 16) / 2, y + (jeiItemH - 16) / 2);
            if (hover) gridHoverStack = renderable(filteredItems.get(idx)).copy();
        }
    }

    // ═══════════════════════════════════════════════════════
    // 输入
    // ═══════════════════════════════════════════════════════

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Converting to virtual units first keeps widget hit tests in line with their virtual
        // positions. The checks then run in order: widgets, mode bar, grid, scrollbar, barter info
        // panel, strip, money info panel. The first match consumes the click.
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        if (super.mouseClicked(mx, my, button)) return true;
        // The buy and sell buttons react in barter mode too, but only money requests read
        // tradeType.
        if (my >= modeBarY && my <= modeBarY + modeBtnH) {
            if (mx >= modeSellBtnX && mx <= modeSellBtnX + modeBtnW) { tradeType = ShopEntry.TradeType.SELL; return true; }
            if (mx >= modeBuyBtnX && mx <= modeBuyBtnX + modeBtnW) { tradeType = ShopEntry.TradeType.BUY; return true; }
            if (!barterMode && mx >= matchBtnX && mx <= matchBtnX + matchBtnW) { strictMatch = !strictMatch; return true; }
        }
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int i = scrollOffset; i < endIdx; i++) {
            int col = (i - scrollOffset) % COLS, row = (i - scrollOffset) / COLS;
            int x = gridX + col * cellW, y = gridTop + row * cellH;
            if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
                ItemInfo clickedInfo = filteredItems.get(i);
                Item clicked = clickedInfo.item;
                if (barterMode) {
                    // In barter mode the click goes to the active side and is ignored while that
                    // side is locked.
                    if (selectingSecond) { if (!goodsLocked) applySelection(clickedInfo, true); }
                    else { if (!offerLocked) applySelection(clickedInfo, false); }
                } else {
                    // In money mode, a right-click on the selected item clears the selection; any
                    // other click selects the item.
                    if (button == 1 && clicked == selectedItem) { selectedItem = null; selectedStack = null; }
                    else applySelection(clickedInfo, false);
                }
                // scrollToItem leaves the offset alone here, because the clicked item is already
                // in view.
                scrollToItem(clicked);
                return true;
            }
        }
        // 可拖拽滚动条
        int vis = COLS * gridRows;
        int maxScroll = maxScrollOffset();
        // A press on the thumb starts a drag; a press elsewhere on the track jumps to that point.
        // Example with gridH 220, a press 110 units below gridTop and maxScroll 207: 0.5*207 =
        // 103.5, which truncates to 103 and snaps to row offset 99.
        if (maxScroll > 0) {
            int sbX = gridX + gridW + 2;
            if (mx >= sbX && mx < sbX + 3 && my >= gridTop && my < gridTop + gridH) {
                int thumbH = Math.max(6, (int)((double)gridH * vis / Math.max(1, filteredItems.size())));
                int oldThumbY = gridTop + (gridH - thumbH) * scrollOffset / maxScroll;
                if (my >= oldThumbY && my <= oldThumbY + thumbH) {
                    isDraggingScrollbar = true;
                    dragStartMouseY = (int)my;
                    dragStartOffset = scrollOffset;
                } else {
                    scrollOffset = (int) ((my - gridTop) / gridH * maxScroll);
                    scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
                    scrollOffset = (scrollOffset / COLS) * COLS;
                }
                return true;
            }
        }
        // The geometry here mirrors renderBarterInfo: 24-unit icons at infoTop+16, then the name
        // line, then the match sublabel line.
        if (barterMode && mx >= infoLeft && mx < infoLeft + infoW && my >= infoTop && my < infoTop + infoH) {
            int half = infoW / 2;
            int iconSize = 24;
            int iconY = infoTop + 16;
            int nameY = iconY + iconSize + 2;
            int modeY = nameY + font.lineHeight + 2;
            int modeBottom = modeY + font.lineHeight;
            int itemBottom = modeBottom + 6;
            boolean onLeft = mx >= infoLeft && mx < infoLeft + half;
            boolean onRight = mx >= infoLeft + half && mx < infoLeft + infoW;
            // 点击模式区域 → 切换严格匹配
            if (my >= modeY && my < modeBottom) {
                if (onLeft && selectedItem != null) { barterOfferStrict = !barterOfferStrict; return true; }
                if (onRight && secondSelectedItem != null) { barterGoodsStrict = !barterGoodsStrict; return true; }
            }
            // 点击图标区域 → 滚动到物品
            if (my >= iconY && my < itemBottom) {
                if (onLeft && selectedItem != null) { scrollToItem(selectedItem); return true; }
                if (onRight && secondSelectedItem != null) { scrollToItem(secondSelectedItem); return true; }
            }
            // 空白区域 → 切换选择侧（保存当前输入框数量）
            boolean newSelecting = mx >= infoLeft + infoW / 2;
            if (newSelecting != selectingSecond) {
                String curQty = qtyBox != null ? qtyBox.getValue() : "1";
                if (selectingSecond) barterGoodsQty = curQty;
                else barterOfferQty = curQty;
                selectingSecond = newSelecting;
                if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
            }
            // Every click inside the barter panel is consumed, even when nothing changes.
            return true;
        }
        boolean jeiClicked = clickJeiRow(mx, my, button);
        if (jeiClicked) return true;
        // 单品模式，点信息面板 → 滚动到最近选择
        if (!barterMode && selectedItem != null && mx >= infoLeft && mx < infoLeft + infoW && my >= infoTop && my < infoTop + infoH) {
            scrollToItem(selectedItem);
            return true;
        }
        // A click on empty space takes focus from every text box, which lets typed letters go to
        // the search box again through charTyped.
        for (GuiEventListener w : children()) {
            if (w instanceof EditBox eb) eb.setFocused(false);
        }
        if (barterMode && priceBox != null) priceBox.setFocused(false);
        return false;
    }

    /**
     * Same selection rules as the grid click, applied to the strip. It must use the same slot
     * geometry as renderJeiRow, including the 21-unit step and the vertical centring.
     */
    private boolean clickJeiRow(double mx, double my, int button) {
        if (filteredItems.isEmpty()) return false;
        int jeiStartX = panelLeft + 10;
        int maxInRow = (panelW - 20) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);
        for (int i = 0; i < maxInRow && (jeiOffset + i) < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            if (mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH) {
                ItemInfo clickedInfo = filteredItems.get(idx);
                Item clicked = clickedInfo.item;
                if (barterMode) {
                    if (selectingSecond) { if (!goodsLocked) applySelection(clickedInfo, true); }
                    else { if (!offerLocked) applySelection(clickedInfo, false); }
                } else {
                    if (button == 1 && clicked == selectedItem) { selectedItem = null; selectedStack = null; }
                    else applySelection(clickedInfo, false);
                }
                scrollToItem(clicked);
                return true;
            }
        }
        return false;
    }

    /**
     * While dragging, the offset follows the pointer's movement since the drag began, scaled by
     * the free track length. With trackH 148, a 30-unit move and maxScroll 207: 30/148*207 is
     * about 41.96, so 41 is added to the start offset and then snapped (from 0 to 36). Without a
     * drag, events go to the widgets in virtual units.
     */
    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        if (isDraggingScrollbar) {
            int vis = COLS * gridRows;
            int maxScroll = maxScrollOffset();
            if (maxScroll > 0) {
                int thumbH = Math.max(6, (int)((double)gridH * vis / Math.max(1, filteredItems.size())));
                int trackH = gridH - thumbH;
                double delta = my - dragStartMouseY;
                int newOffset = dragStartOffset + (int)(delta / trackH * maxScroll);
                scrollOffset = Math.max(0, Math.min(newOffset, maxScroll));
                scrollOffset = (scrollOffset / COLS) * COLS;
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends a scrollbar drag, wherever the pointer is.
        isDraggingScrollbar = false;
        return super.mouseReleased(Math.round(mx / sf), Math.round(my / sf), button);
    }

    /**
     * Scrolling left of the panel's centre moves the grid one row; scrolling at or right of the
     * centre moves the strip one item, even outside the panel. A negative sy scrolls down. Always
     * returns true.
     */
    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        int halfW = panelLeft + panelW / 2;
        if (mx < halfW) {
            int max = maxScrollOffset();
            if (sy < 0) scrollOffset = Math.min(scrollOffset + COLS, max);
            else if (sy > 0) scrollOffset = Math.max(0, scrollOffset - COLS);
        } else {
            int maxInRow = (panelW - 20) / (jeiItemW + 1);
            maxInRow = Math.max(1, maxInRow);
            if (sy < 0) jeiOffset = Math.min(jeiOffset + 1, Math.max(0, filteredItems.size() - maxInRow));
            else if (sy > 0) jeiOffset = Math.max(0, jeiOffset - 1);
        }
        return true;
    }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        // With no text box focused, letters, digits and spaces are added to the search box, whose
        // responder refilters; the search box does not gain focus.
        if (searchBox != null && searchBox.isFocused()) return super.charTyped(codePoint, modifiers);
        boolean otherFocused = (priceBox != null && priceBox.isFocused())
                || (customNameBox != null && customNameBox.isFocused())
                || (qtyBox != null && qtyBox.isFocused());
        if (otherFocused) return super.charTyped(codePoint, modifiers);
        if (Character.isLetterOrDigit(codePoint) || codePoint == ' ') {
            if (searchBox != null) searchBox.setValue(searchBox.getValue() + codePoint);
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // With a text box focused, keys go to it through the default handler.
        if (searchBox != null && searchBox.isFocused()) return super.keyPressed(keyCode, scanCode, modifiers);
        boolean otherFocused = (priceBox != null && priceBox.isFocused())
                || (customNameBox != null && customNameBox.isFocused())
                || (qtyBox != null && qtyBox.isFocused());
        if (otherFocused) return super.keyPressed(keyCode, scanCode, modifiers);
        // Escape (GLFW key code 256) goes back to the parent without sending, but only when no
        // text box has focus.
        if (keyCode == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps a single-player game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    // ═══════════════════════════════════════════════════════
    // 工具方法
    // ═══════════════════════════════════════════════════════

    /** Largest grid offset, rounded up to a full row so the last items can be shown. */
    private int maxScrollOffset() {
        // Example with 100 items and 11 rows (99 visible): over is 1 and the result is (1+8)/9*9 =
        // 9, so the last row can scroll into view.
        int over = Math.max(0, filteredItems.size() - COLS * gridRows);
        return (over + COLS - 1) / COLS * COLS;
    }

    /**
     * Keeps items whose id contains the query or whose search text matches it through PinyinUtil,
     * then sorts them by the current mode, keyed by id and lowercased name. The grid offset is
     * clamped and row-snapped here; jeiOffset is clamped later by renderJeiRow.
     */
    private void applyFilter() {
        String lower = searchQuery.toLowerCase();
        filteredItems = allItems.stream()
                .filter(info -> lower.isEmpty()
                        || info.id.toString().contains(lower)
                        || PinyinUtil.matches(info.searchLower, lower))
                .sorted(ItemSortUtil.comparator(sortMode, info -> info.id, info -> info.nameLower))
                .collect(Collectors.toList());
        int max = maxScrollOffset();
        scrollOffset = Math.min(scrollOffset, max);
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    /**
     * Fills allItems from the item registry, skipping air and entries without a key. The sample
     * comes from ItemSampleStacks when it holds a non-empty one, otherwise from a plain stack. The
     * search text contains both the plain name and the sample's name when they differ, for example
     * "a b" for plain "a" and sample "b".
     */
    private void rebuildItems() {
        allItems.clear();
        Map<Item, ItemStack> samples = ItemSampleStacks.snapshot();
        Registry<Item> reg = BuiltInRegistries.ITEM;
        for (Item item : reg) {
            ResourceLocation id = reg.getKey(item);
            if (id == null || id.toString().equals("minecraft:air")) continue;
            String nameStr = item.getName(new ItemStack(item)).getString();
            ItemStack sample = samples.get(item);
            if (sample == null || sample.isEmpty()) sample = new ItemStack(item);
            Component displayName = item.getName(sample);
            String displayStr = displayName.getString();
            String searchText = displayStr.equals(nameStr) ? displayStr : nameStr + " " + displayStr;
            // Entries built here carry no variant tag, so applySelection and renderable take their
            // plain branches for them.
            allItems.add(new ItemInfo(item, id, displayName, displayStr.toLowerCase(),
                    PinyinUtil.toPinyin(displayStr).toLowerCase(), searchText.toLowerCase(), null, sample));
        }
        applyFilter();
    }

    /**
     * Sends a clicked entry to the goods side when second is true, otherwise to the offer side in
     * barter mode or to the money item. The target stack gets a copy of the entry's variant tag as
     * custom data, or EMPTY when there is none; EMPTY fails the item-equality checks in render and
     * confirm, so the plain item is used. A variant also forces strict matching for that target.
     */
    private void applySelection(ItemInfo info, boolean second) {
        Item clicked = info.item;
        ItemStack variantStack = ItemStack.EMPTY;
        if (info.variantNbt != null) {
            variantStack = new ItemStack(clicked);
            variantStack.set(DataComponents.CUSTOM_DATA, CustomData.of(info.variantNbt.copy()));
        }
        if (second) {
            secondSelectedItem = clicked;
            goodsStack = variantStack;
            if (info.variantNbt != null) barterGoodsStrict = true;
        } else if (barterMode) {
            selectedItem = clicked;
            offerStack = variantStack;
            if (info.variantNbt != null) barterOfferStrict = true;
        } else {
            selectedItem = clicked;
            selectedStack = variantStack;
            if (info.variantNbt != null) strictMatch = true;
        }
        if (barterMode) return;
    }

    /**
     * Always returns a copy, so that applying variant data or handing the stack to a tooltip never
     * changes the cached sample.
     */
    private ItemStack renderable(ItemInfo info) {
        if (info.variantNbt != null) {
            ItemStack s = info.sample().copy();
            s.set(DataComponents.CUSTOM_DATA, CustomData.of(info.variantNbt.copy()));
            return s;
        }
        return info.sample().copy();
    }

    /**
     * A one-unit outline with 2-unit gaps at the corners, brighter when the box has focus.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills, one narrowed by 2 units on each side and one shortened by 2 units top
     * and bottom, leave a 2 by 2 notch at each corner.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
