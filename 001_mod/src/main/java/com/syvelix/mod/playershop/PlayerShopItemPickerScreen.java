/*
 * Lets a player choose the item for a player-shop listing, either priced in money or as a barter
 * of one item for another, and sends the result to the server as a PlayerShopEditPayload. init
 * builds the item list from the item registry, restores an edited entry once, and lays out every
 * region in a virtual coordinate space scaled by sf; render and the mouse handlers divide screen
 * coordinates by sf to work in that space. The grid, the quick-pick row, the inventory picker and
 * the info panel all write into shared selection fields (selectedItem, secondSelectedItem and
 * their stacks). confirm reads those fields, sends the payload and returns to the parent screen.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.playershop.network.PlayerShopEditPayload;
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
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 玩家商店商品选择界面。
 * 左侧物品网格 + 右侧信息面板 + 底部操作栏，支持金钱模式与以物易物模式。
 */
public class PlayerShopItemPickerScreen extends Screen {

    /**
     * Theme colours, read once when the screen is constructed; the panel, cell and scrollbar fills
     * below come from it.
     */
    private final GuiTheme T = GuiTheme.get();
    /**
     * Scale from virtual layout units to screen pixels, set in init and clamped to 0.55–2.5; the
     * layout fields hold virtual units, and screen positions are found by multiplying by this
     * value (see v2s).
     */
    private float sf;

    // ===== 布局尺寸 =====
    private int panelLeft, panelTop, panelW, panelH;
    /**
     * Horizontal centre of the panel, used to place the confirm and cancel buttons symmetrically
     * around it.
     */
    private int cx;

    // ── Fixed elements ──
    private EditBox searchBox;
    private int searchX, searchY, searchW, searchH;
    private int bpBtnX, bpBtnY, bpBtnW, bpBtnH; // 背包按钮

    // ── Left column: Item grid (增高方向) ──
    private int gridX, gridTop, gridRows, cellW, cellH, gridW, gridH;
    /**
     * Grid column count; scrollOffset moves in steps of this many items so the first visible index
     * always starts a row.
     */
    private static final int COLS = 9;

    // ── Right column: Info panel (与网格同高同顶) ──
    private int infoLeft, infoTop, infoW, infoH;

    // ── JEI row (快捷选择行，独立一行) ──
    private int jeiTop, jeiH, jeiItemW, jeiItemH;
    private int jeiOffset = 0; // JEI 横向滚动偏移（以物品个数为单位）

    // ── Bottom mode bar (模式选择行，独立一行) ──
    private int modeBarY, modeBtnH;
    private int priceBoxX, priceBoxY, priceBoxW, priceBoxH;
    private EditBox priceBox;
    private int modeSellBtnX, modeBuyBtnX, modeBtnW;
    private int matchBtnX, matchBtnW; // 精确匹配开关

    // ── 自定义名称输入框（出售模式和交易模式共用） ──
    private EditBox customNameBox;
    private int customNameX, customNameY, customNameW, customNameH;

    // ── Bottom button row (底部按钮行，独立一行) ──
    private int btnRowY;
    private int btnW, btnH;

    // ===== 以物易物 =====
    private boolean barterMode = false;
    private Item secondSelectedItem; // 交易模式: 商品
    private boolean selectingSecond = false; // false=选开价物品, true=选目标商品
    /**
     * Once a side is locked, grid and quick-pick clicks no longer change that side's item, and the
     * info panel shows its saved quantity; onUnlock clears only the side being edited.
     */
    private boolean offerLocked = false;
    private boolean goodsLocked = false;
    private ItemStack selectedStack; // 出售模式: 主商品完整ItemStack（含NBT组件）
    private ItemStack goodsStack;    // 交易目标商品 ItemStack（含NBT）
    private ItemStack offerStack;    // 交易开价物品 ItemStack（含NBT）
    private boolean strictMatch = false; // false=模糊匹配(仅ID), true=精确匹配(含NBT)
    private boolean barterOfferStrict = false; // 交易开价物品是否严格NBT匹配
    private boolean barterGoodsStrict = false; // 交易目标物品是否严格NBT匹配
    private ItemStack gridHoverStack = ItemStack.EMPTY; // 网格悬停物品（用于 tooltip）
    /**
     * Saved quantity text for the offer side; the single qtyBox shows either this or
     * barterGoodsQty depending on selectingSecond, so the box value is written back here before
     * the side changes.
     */
    private String barterOfferQty = "1";
    private String barterGoodsQty = "1";

    // ===== 排序 =====
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.NAME;

    // ── 滚动条拖动 ──
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse Y and scrollOffset captured when a scrollbar drag starts; mouseDragged measures the
     * whole drag from these instead of adding up per-event deltas.
     */
    private int dragStartMouseY;
    private int dragStartScroll;

    // ── 数量输入框（交易模式和出售模式共用） ──
    private EditBox qtyBox;
    private int qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH;
    private ShopButton qtyConfirmBtn;
    private ShopButton unlockBtn;
    private int confirmBtnX, backBtnX; // 底部按钮坐标

    // ── 分割线颜色 ──
    private static final int SEP_COLOR = 0xFF555555;

    /**
     * Screen returned to on cancel, on key code 256 or after confirm; the market position is
     * copied from it at construction.
     */
    private final PlayerShopScreen parentScreen;
    private final BlockPos marketPos;
    /**
     * Index of the entry being edited, or -1 for a new one; it chooses both the title and the add
     * or edit action sent to the server.
     */
    private final int editIndex;
    /**
     * Entry whose values are restored on the first init; null for a new listing.
     */
    private final ShopEntry editEntry;
    /**
     * Set by the first init that restores editEntry, so later inits (window resize or returning
     * from the inventory picker) keep the user's changes instead of reloading the entry.
     */
    private boolean prefilled = false;
    /**
     * Passed unchanged into every payload; the two shorter constructors leave it null.
     */
    private final java.util.UUID targetUuid;

    // ===== 数据 =====
    private String searchQuery = "";
    /**
     * Every registry item except air, rebuilt on each init; filteredItems is the searched and
     * sorted view that the grid, the quick-pick row and all scroll math index into.
     */
    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>(); // 经过搜索过滤的物品
    /**
     * In money mode the item being listed; in barter mode the offer side.
     */
    private Item selectedItem;
    /**
     * Index in filteredItems of the top-left grid cell, kept a multiple of COLS and within
     * 0..maxScrollOffset().
     */
    private int scrollOffset = 0;
    /**
     * Restored from an edited entry; new listings stay SELL, and the barter payload always sends
     * SELL regardless of this field.
     */
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.SELL; // 出售/收购模式

    /**
     * Opens the picker for a new listing: editIndex -1, no entry and no target UUID.
     */
    public PlayerShopItemPickerScreen(PlayerShopScreen parent) {
        this(parent, -1, null, null);
    }

    /**
     * Opens the picker on an existing entry without a target UUID.
     */
    public PlayerShopItemPickerScreen(PlayerShopScreen parent, int editIndex, ShopEntry editEntry) {
        this(parent, editIndex, editEntry, null);
    }

    /**
     * Main constructor; the title key depends only on whether editIndex is non-negative.
     */
    public PlayerShopItemPickerScreen(PlayerShopScreen parent, int editIndex, ShopEntry editEntry, java.util.UUID targetUuid) {
        super(Component.translatable(editIndex >= 0 ? "gui.syvelix.edit_item" : "gui.syvelix.select_item"));
        this.parentScreen = parent;
        this.marketPos = parent.getMarketPos();
        this.editIndex = editIndex;
        this.editEntry = editEntry;
        this.targetUuid = targetUuid;
    }

    @Override
    protected void init() {
        super.init();
        // The list is rebuilt before restoring so the loops below can find the entry's items by
        // registry id; an id that is not found leaves the field null.
        rebuildItems();
        // 若编辑已有条目，恢复已选物品和模式
        if (editEntry != null && !prefilled) {
            // Set before restoring so later inits skip this whole block.
            prefilled = true;
            // Linear search by registry id; the first match wins.
            for (ItemInfo info : allItems) {
                if (info.id.equals(editEntry.itemId())) {
                    selectedItem = info.item;
                    break;
                }
            }
            tradeType = editEntry.tradeType();
            // 交易模式：恢复完整交易状态
            if ("barter".equals(editEntry.entryType()) && editEntry.barterItemId() != null) {
                barterMode = true;
                // 以物易物：selectedItem = 开价物品
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.barterItemId())) {
                        selectedItem = info.item;
                        break;
                    }
                }
                // secondSelectedItem = 目标商品
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.itemId())) {
                        secondSelectedItem = info.item;
                        break;
                    }
                }
                // Stored quantities below 1 are shown as 1.
                barterOfferQty = String.valueOf(Math.max(1, editEntry.barterItemQty()));
                barterGoodsQty = String.valueOf(Math.max(1, editEntry.quantity()));
                // 编辑模式：双方都已锁定，可修改后直接提交
                offerLocked = true;
                goodsLocked = true;
                selectingSecond = false;
                barterOfferStrict = editEntry.barterOfferStrict();
                barterGoodsStrict = editEntry.barterGoodsStrict();
                // 恢复 NBT（仅当含 NBT 标签时才创建变体 stack）
                if (minecraft.level != null) {
                    if (editEntry.barterOfferNbt() != null && selectedItem != null) {
                        net.minecraft.core.component.DataComponentPatch op =
                            ShopEntry.componentPatchFromJson(editEntry.barterOfferNbt(), minecraft.level.registryAccess());
                        // An empty patch leaves offerStack null, and the info panel then draws a
                        // plain stack of the item.
                        if (!op.isEmpty()) { ItemStack s = new ItemStack(selectedItem); s.applyComponents(op); offerStack = s; }
                    }
                    if (editEntry.nbt() != null && secondSelectedItem != null) {
                        net.minecraft.core.component.DataComponentPatch gp =
                            ShopEntry.componentPatchFromJson(editEntry.nbt(), minecraft.level.registryAccess());
                        if (!gp.isEmpty()) { ItemStack g = new ItemStack(secondSelectedItem); g.applyComponents(gp); goodsStack = g; }
                    }
                }
            } else {
                // Money-mode restore: only the strict flag and the optional component variant of
                // the listed item.
                strictMatch = editEntry.strictMatch();
                // 恢复 selectedStack（含 NBT 组件）—— 仅当含 NBT 标签时才创建变体
                if (editEntry.nbt() != null && selectedItem != null && minecraft.level != null) {
                    net.minecraft.core.component.DataComponentPatch patch =
                        ShopEntry.componentPatchFromJson(editEntry.nbt(), minecraft.level.registryAccess());
                    if (!patch.isEmpty()) {
                        ItemStack s = new ItemStack(selectedItem);
                        s.applyComponents(patch);
                        selectedStack = s;
                    }
                }
            }
        }

        // ===== 自适应缩放 =====
        sf = (float) Math.min(this.height / 460.0, this.width / 450.0);
        if (sf < 0.55f) sf = 0.55f;
        if (sf > 2.5f) sf = 2.5f;

        float vw = this.width / sf;
        float vh = this.height / sf;

        // Panel width is capped at 440 and floored at 240 virtual units, the floor applying even
        // when it exceeds vw − 10.
        panelW = (int) Math.min(vw - 10, 440);
        if (panelW < 240) panelW = 240;
        panelLeft = (int) ((vw - panelW) / 2);
        cx = panelLeft + panelW / 2;
        panelTop = 18;
            panelH = (int) (vh - panelTop - 5);
        if (panelH < 120) panelH = 120;

        // ══════════ Fixed top: Search bar + button ══════════
        cellW = 20;
        cellH = 20;
        gridW = COLS * cellW; // 9列宽度，固定不动
        // 搜索框和背包按钮：选项区左右边距为 10
        int gridPadL = 10;
        gridX = panelLeft + gridPadL;
        searchH = 18;
        searchY = panelTop + 14;
        // 搜索框从网格左边缘到网格右边缘，右侧留更多边距
        searchX = gridX;
        int searchBoxInset = 2;
        // 背包按钮（搜索框右侧，避免重叠）
        bpBtnH = searchH;
        String bpText = Component.translatable("gui.syvelix.open_inventory_pick").getString();
        bpBtnW = this.font.width(bpText) + 12;
        bpBtnX = panelLeft + panelW - bpBtnW - 10;
        bpBtnY = searchY;

        // 以物易物 + 排序按钮（自适应宽度，排列在背包按钮左侧）
        String barterLbl = barterMode
                ? Component.translatable("gui.syvelix.barter_mode").getString()
                : Component.translatable("gui.syvelix.money_mode").getString();
        // The mode button is sized from the barter-mode label even in money mode, so toggling its
        // label never needs a re-layout.
        int barterBW = this.font.width(Component.translatable("gui.syvelix.barter_mode").getString()) + 12;
        int barterBX = bpBtnX - barterBW - 4;
        // 排序按钮（自适应宽度，排列在模式按钮左侧）
        String sortLbl = Component.translatable("gui.syvelix.sort_label", sortMode.getDisplayName()).getString();
        int sortBW = this.font.width(sortLbl) + 12;
        int sortBX = barterBX - sortBW - 4;
        // 搜索框宽度 = 从 gridX 到排序按钮左边缘
        searchW = Math.min(gridW, Math.max(8, sortBX - searchX - 6));

        // 搜索框（网格左侧，文字垂直居中）
        searchBox = new EditBox(this.font, searchX + searchBoxInset, searchY + 1, searchW - searchBoxInset * 2, searchH - 2, Component.literal(""));
        searchBox.setBordered(false);
        searchBox.setMaxLength(64);
        // Each keystroke lowercases and trims the query, resets both scroll positions and
        // re-filters, so a new query always shows from the first row.
        searchBox.setResponder(q -> {
            searchQuery = q.toLowerCase().trim();
            scrollOffset = 0;
            jeiOffset = 0;
            applyFilter();
        });
        this.addRenderableWidget(searchBox);

        // The inventory picker receives this screen and selectFromInventory as its callback, so
        // its result lands in the same selection fields the grid uses.
        this.addRenderableWidget(new ShopButton(bpBtnX, bpBtnY, bpBtnW, bpBtnH,
                Component.literal(bpText), btn ->
                this.minecraft.setScreen(new PlayerInventoryPickerScreen(this, this::selectFromInventory))));

        // 以物易物按钮（搜索框右侧）
        this.addRenderableWidget(new ShopButton(barterBX, searchY, barterBW, searchH,
                Component.literal(barterLbl), btn -> {
                    // 切换前保存当前数量输入值
                    if (barterMode) {
                        // Before leaving barter mode, the quantity in the box is saved to
                        // whichever side is being edited, so switching back shows it again.
                        String curQty = qtyBox != null ? qtyBox.getValue() : "1";
                        if (selectingSecond) barterGoodsQty = curQty;
                        else barterOfferQty = curQty;
                    }
                    barterMode = !barterMode;
                    // Leaving barter mode drops both locks and returns to the offer side; the
                    // chosen items and saved quantities are kept.
                    if (!barterMode) { selectingSecond = false; offerLocked = false; goodsLocked = false; }
                    btn.setMessage(Component.literal(barterMode
                            ? Component.translatable("gui.syvelix.barter_mode").getString()
                            : Component.translatable("gui.syvelix.money_mode").getString()));
                }));

        // 排序按钮（模式按钮左侧，搜索框右侧）
        this.addRenderableWidget(new ShopButton(sortBX, bpBtnY, sortBW, bpBtnH,
                Component.literal(sortLbl), btn -> {
                    // Cycles the sort mode, relabels the button and re-sorts filteredItems through
                    // applyFilter rather than rebuilding allItems.
                    sortMode = sortMode.next();
                    btn.setMessage(Component.literal(Component.translatable("gui.syvelix.sort_label", sortMode.getDisplayName()).getString()));
                    applyFilter();
                }));


        // Must match the separator y that render recomputes from the same expression.
        int sep1Y = searchY + searchH + 4;
        gridTop = sep1Y + 2; // 顶部留 2px 间距
        infoLeft = gridX + gridW + 8;  // 信息面板紧接网格右侧
        infoW = panelLeft + panelW - 10 - infoLeft;  // 固定右边距 10
        infoTop = gridTop; // 与网格同顶
        // 底部固定区域：JEI + 模式栏 + 按钮行 + 间距，预留空间防重叠
        int jeiRowH = 24;
        int modeBarH = 20;
        int btnRowH = 22;
        // Fixed height reserved below the grid: 4 + 24 + 4 + 20 + 4 + 22 + 4 − 23 = 59 units.
        int bottomFixed = 4 + jeiRowH + 4 + modeBarH + 4 + btnRowH + 4 - 23;
        int maxGridBottom = panelTop + panelH - bottomFixed;
        gridH = maxGridBottom - gridTop - 2;
        // 计算完整行数（减去2行余量），向下取整到完整行
        gridRows = Math.max(1, gridH / cellH - 2);
        gridH = gridRows * cellH;
        // 信息面板与网格同高
        infoH = gridH;

        // ══════════ JEI Row ══════════
        jeiTop = gridTop + gridH + 4; // 网格底部 + 4px 间距（无 padding）
        jeiH = 22;
        jeiItemW = 20;
        jeiItemH = 20;

        // ══════════ Mode Bar ══════════
        int sep2Y = jeiTop + jeiH + 2;
        modeBarY = sep2Y + 2;
        modeBtnH = 18;
        modeBtnW = 60;

        // 计算模式标签宽度，按钮紧跟其后
        String modeLabel = Component.translatable("gui.syvelix.mode_label").getString() + ":";
        int modeLabelW = this.font.width(modeLabel);
        int modeLabelX = panelLeft + 10;
        // The sell label starts 8 units after the translated mode label, so its position depends
        // on the language.
        modeSellBtnX = modeLabelX + modeLabelW + 8;
        // 买入按钮已隐藏
        modeBuyBtnX = modeSellBtnX + modeBtnW + 4;

        // 精确匹配开关（商品选择页面 ↔ 价格输入框之间）
        matchBtnW = 66;
        matchBtnX = modeSellBtnX + modeBtnW + 6;

        // 价格输入框（右侧）
        priceBoxW = 90;
        priceBoxH = modeBtnH;
        priceBoxX = panelLeft + panelW - priceBoxW - 10;
        priceBoxY = modeBarY;
        // Text typed before a re-init is carried into the new box; only when there was no previous
        // box does the edited entry's price fill it.
        String prevPrice = priceBox != null ? priceBox.getValue() : null;
        priceBox = new EditBox(this.font, priceBoxX + 2, priceBoxY + 1, priceBoxW - 4, priceBoxH - 2, Component.literal(""));
        priceBox.setBordered(false);
        // Digits only and at most 9 of them, so any value fits in an int when confirm parses it.
        priceBox.setMaxLength(9);
        priceBox.setFilter(s -> s.matches("\\d*"));
        if (prevPrice != null) priceBox.setValue(prevPrice);
        else if (editEntry != null) priceBox.setValue(String.valueOf(editEntry.price()));
        this.addRenderableWidget(priceBox);

        // 确保匹配按钮不与价格输入框重叠
        int modeRight = matchBtnX + matchBtnW;
        // When the switch would run into the price box it shrinks to end 4 units before it, but
        // never below 30 wide.
        if (modeRight > priceBoxX - 4) {
            matchBtnW = Math.max(30, priceBoxX - 4 - matchBtnX);
            modeRight = matchBtnX + matchBtnW;
        }

        // 自定义名称输入框（模式按钮 和 价格输入框 中间）
        customNameW = Math.min(90, priceBoxX - 4 - modeRight);
        customNameX = priceBoxX - customNameW - 4;
        customNameY = modeBarY;
        customNameH = modeBtnH;
        String prevName = customNameBox != null ? customNameBox.getValue() : null;
        // The name box is created only when at least 24 units are available between the switch and
        // the price box.
        if (customNameW >= 24) {
            customNameBox = new EditBox(this.font, customNameX + 2, customNameY + 1, customNameW - 4, customNameH - 2, Component.literal(""));
            customNameBox.setBordered(false);
            customNameBox.setMaxLength(64);
            if (prevName != null) {
                customNameBox.setValue(prevName);
            } else if (editEntry != null && editEntry.customName() != null) {
                customNameBox.setValue(editEntry.customName());
            }
            this.addRenderableWidget(customNameBox);
        }

        // ── 数量输入框 + 确认按钮 + 解锁按钮（预览标签下方，自适应信息面板） ──
        qtyBoxW = 56;
        qtyBoxH = priceBoxH;
        // The quantity row sits 4 units above the info panel's bottom and is right-aligned: with
        // infoLeft 386 and infoW 232, the unlock button is at 582, the confirm button at 547 and
        // the box at 488.
        qtyBoxY = infoTop + infoH - qtyBoxH - 4; // 底部上方留 4px
        // 右端对齐：信息面板右端留 4px 边距
        int qtyBtnW = 32;
        int unlockBtnW = 32;
        int gap = 3;
        int rightPad = 4;
        int unlockBtnX = infoLeft + infoW - unlockBtnW - rightPad;
        int qtyCfmX = unlockBtnX - gap - qtyBtnW;
        qtyBoxX = qtyCfmX - gap - qtyBoxW;
        String prevQty = qtyBox != null ? qtyBox.getValue() : null;
        qtyBox = new EditBox(this.font, qtyBoxX + 2, qtyBoxY + 1, qtyBoxW - 4, qtyBoxH - 2, Component.literal(""));
        qtyBox.setBordered(false);
        // Digits only, at most 4, matching the 9999 cap confirm applies.
        qtyBox.setFilter(s -> s.matches("\\d*"));
        qtyBox.setMaxLength(4);
        // In barter mode the box is reloaded from the saved quantity of the side being edited, not
        // from the old box, because that text may belong to the other side.
        if (barterMode) {
            qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
        } else if (prevQty != null) {
            qtyBox.setValue(prevQty);
        } else if (editEntry != null) {
            qtyBox.setValue(String.valueOf(Math.max(1, editEntry.quantity())));
        }
        this.addRenderableWidget(qtyBox);
        qtyConfirmBtn = new ShopButton(qtyCfmX, qtyBoxY, qtyBtnW, qtyBoxH,
                Component.translatable("gui.syvelix.confirm"), btn -> onQtyConfirm());
        this.addRenderableWidget(qtyConfirmBtn);
        unlockBtn = new ShopButton(unlockBtnX, qtyBoxY, unlockBtnW, qtyBoxH,
                Component.translatable("gui.syvelix.unlock"), btn -> onUnlock());
        this.addRenderableWidget(unlockBtn);

        // 非编辑交易条目时默认未锁定
        if (!(editEntry != null && "barter".equals(editEntry.entryType()))) {
            offerLocked = false; goodsLocked = false;
        }

        // ══════════ Bottom Button Row ══════════
        int sep3Y = modeBarY + modeBtnH + 2;
        btnRowY = sep3Y + 2;
        btnW = 65;
        btnH = 18;
        // 居中按钮：确定 | 取消
        int btnGap = 12;
        // Buttons sit 6 units either side of cx: with cx 408 and width 65, confirm starts at 337
        // and back at 414.
        confirmBtnX = cx - btnW - btnGap / 2;
        backBtnX = cx + btnGap / 2;

        // 重新计算 panelH：到底部按钮 + 下边距
        panelH = btnRowY + btnH + 5 - panelTop;
        if (panelH < 120) panelH = 120;

        // Confirm button
        String confirmText = Component.translatable(editIndex >= 0 ? "gui.syvelix.confirm_edit" : "gui.syvelix.confirm_add").getString();
        this.addRenderableWidget(new ShopButton(confirmBtnX, btnRowY, btnW, btnH,
                Component.literal(confirmText), btn -> confirm()));

        // Back button
        this.addRenderableWidget(new ShopButton(backBtnX, btnRowY, btnW, btnH,
                Component.translatable("gui.syvelix.cancel"), btn -> this.minecraft.setScreen(parentScreen)));

        // 最终 panelH（用于 render 中的背景绘制）
        panelH = btnRowY + btnH + 5 - panelTop;
    }

    /**
     * Scrolls the grid by whole rows just far enough to bring the first filteredItems entry
     * holding the item into view; a null or filtered-out item changes nothing. Example: index 50
     * with 3 visible rows from offset 0 is row 5, past the last visible row 2, so scrollOffset
     * becomes (5 − 3 + 1) × 9 = 27 and rows 3 to 5 show.
     */
    private void scrollToItem(Item item) {
        if (item == null) return;
        int idx = -1;
        for (int i = 0; i < filteredItems.size(); i++) {
            if (filteredItems.get(i).item == item) { idx = i; break; }
        }
        if (idx < 0) return;
        // Scroll so the item is visible
        int row = idx / COLS;
        int scrollRow = scrollOffset / COLS;
        if (row < scrollRow) {
            scrollOffset = row * COLS;
        } else if (row >= scrollRow + gridRows) {
            scrollOffset = (row - gridRows + 1) * COLS;
        }
        // Clamp into the valid range and snap back to a row start.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
        scrollOffset = scrollOffset / COLS * COLS;
    }

    /**
     * Locks the side being edited with the box's quantity (empty counts as 1) and, unless both
     * sides are now locked, moves editing to the other side and loads its saved quantity. Example:
     * locking the offer while goods are unlocked switches the box to the goods side. In money mode
     * it changes nothing, since confirm reads qtyBox directly.
     */
    private void onQtyConfirm() {
        String val = qtyBox != null ? qtyBox.getValue() : "1";
        if (val.isEmpty()) val = "1";
        if (barterMode) {
            if (selectingSecond) {
                barterGoodsQty = val;
                goodsLocked = true;
            } else {
                barterOfferQty = val;
                offerLocked = true;
            }
            if (offerLocked && goodsLocked) return; // 两者都已确定，等待确认提交
            // 自动切换到另一侧
            selectingSecond = !selectingSecond;
            if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
        }
    }

    /**
     * Unlocks only the side being edited, keeping the typed quantity as that side's saved value;
     * the other side's lock is left as it is. Does nothing in money mode.
     */
    private void onUnlock() {
        if (!barterMode) return;
        // 暂存当前值并解除当前一侧的锁定
        String curQty = qtyBox != null ? qtyBox.getValue() : "1";
        if (selectingSecond) { barterGoodsQty = curQty; goodsLocked = false; }
        else { barterOfferQty = curQty; offerLocked = false; }
        if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
    }

    /**
     * Callback from the inventory picker: the exact stack is copied so its components are kept,
     * strict matching is switched on, and the stack fills the side being edited in barter mode or
     * the listed item otherwise. Unlike grid clicks it does not check the lock flags. Afterwards
     * the grid is scrolled to the item and the search text is cleared.
     */
    public void selectFromInventory(ItemStack stack) {
        if (stack.isEmpty()) return;
        strictMatch = true;
        if (barterMode) {
            if (selectingSecond) {
                barterGoodsStrict = true;
                secondSelectedItem = stack.getItem();
                goodsStack = stack.copy();
            } else {
                barterOfferStrict = true;
                selectedItem = stack.getItem();
                offerStack = stack.copy();
            }
        } else {
            selectedItem = stack.getItem();
            selectedStack = stack.copy();
        }
        scrollToItem(stack.getItem());
        if (searchBox != null) searchBox.setValue("");
    }

    /** 检查背包中是否有此物品（用于网格角标） */
    private boolean isItemInPlayerInventory(Item item) {
        if (this.minecraft.player == null) return false;
        for (ItemStack s : this.minecraft.player.getInventory().items) {
            if (!s.isEmpty() && s.getItem() == item) return true;
        }
        return false;
    }

    /**
     * Builds and sends the add or edit payload, then shows the parent and asks it to refresh. In
     * barter mode the box's quantity is first saved and locked for the side being edited, and it
     * returns without sending if either item is missing; in money mode it returns if no item is
     * selected or the price cannot be parsed.
     */
    private void confirm() {
        if (barterMode) {
            // 自动锁定当前活跃输入框的值
            String cur = qtyBox != null ? qtyBox.getValue() : "1";
            if (selectingSecond) { barterGoodsQty = cur; goodsLocked = true; }
            else { barterOfferQty = cur; offerLocked = true; }
            // 以物易物：两个物品均需选择
            if (selectedItem == null || secondSelectedItem == null) return;
            int offerQty, goodsQty;
            try {
                // Quantities are clamped to 1..9999, and unparseable text, including an empty
                // string, becomes 1; "0" also becomes 1.
                offerQty = Integer.parseInt(barterOfferQty);
                if (offerQty < 1) offerQty = 1;
                if (offerQty > 9999) offerQty = 9999;
            } catch (NumberFormatException e) { offerQty = 1; }
            try {
                goodsQty = Integer.parseInt(barterGoodsQty);
                if (goodsQty < 1) goodsQty = 1;
                if (goodsQty > 9999) goodsQty = 9999;
            } catch (NumberFormatException e) { goodsQty = 1; }
            net.minecraft.resources.ResourceLocation offerId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(selectedItem);
            net.minecraft.resources.ResourceLocation goodsId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(secondSelectedItem);
            // 自定义名称
            String cName = customNameBox != null ? customNameBox.getValue().trim() : "";
            String action = editIndex >= 0 ? "edit_barter_item" : "add_barter_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            // 目标商品 NBT
            String goodsNbtStr = null;
            if (this.minecraft.level != null && secondSelectedItem != null) {
                // A stored stack is serialized only if it still holds the selected item; otherwise
                // a fresh default stack of the item is serialized.
                ItemStack g = (goodsStack != null && goodsStack.getItem() == secondSelectedItem) ? goodsStack : new ItemStack(secondSelectedItem);
                goodsNbtStr = ShopEntry.componentPatchToJson(g.getComponentsPatch(), this.minecraft.level.registryAccess());
            }
            // 开价物品 NBT
            String offerNbtStr = null;
            if (this.minecraft.level != null && selectedItem != null) {
                ItemStack o = (offerStack != null && offerStack.getItem() == selectedItem) ? offerStack : new ItemStack(selectedItem);
                offerNbtStr = ShopEntry.componentPatchToJson(o.getComponentsPatch(), this.minecraft.level.registryAccess());
            }
            // Argument order: goods id, goodsQty, offerQty, custom name, market position, a fixed
            // SELL trade type, offer id, offerQty again, target UUID, goods components, offer
            // strictness, offer components, goods strictness.
            PacketDistributor.sendToServer(new PlayerShopEditPayload(action, idx,
                    goodsId, goodsQty, offerQty, cName, marketPos,
                    ShopEntry.TradeType.SELL, offerId, offerQty, targetUuid, goodsNbtStr, barterOfferStrict, offerNbtStr, barterGoodsStrict));
        } else {
            // 出售/收购模式
            if (selectedItem == null) return;
            // 获取价格
            String priceText = priceBox != null ? priceBox.getValue().trim() : "";
            int price;
            // An empty price means 1 and anything below 1 becomes 1; a parse failure returns
            // without sending or closing.
            if (priceText.isEmpty()) {
                price = 1; // 留空默认为1
            } else {
                try { price = Integer.parseInt(priceText); if (price < 1) price = 1; }
                catch (NumberFormatException e) { return; }
            }
            // 获取数量
            int qty;
            try {
                // Same 1..9999 clamp as barter, with empty or unparseable text treated as 1.
                qty = Integer.parseInt(qtyBox != null ? qtyBox.getValue() : "1");
                if (qty < 1) qty = 1; if (qty > 9999) qty = 9999;
            } catch (NumberFormatException e) { qty = 1; }
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(selectedItem);
            String action = editIndex >= 0 ? "edit_item" : "add_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            String cName = customNameBox != null ? customNameBox.getValue().trim() : "";
            // NBT 序列化
            String nbtStr = null;
            if (this.minecraft.level != null) {
                // Same rule as barter: the stored stack is used only while its item still matches
                // selectedItem.
                ItemStack src = (selectedStack != null && selectedStack.getItem() == selectedItem) ? selectedStack : new ItemStack(selectedItem);
                nbtStr = ShopEntry.componentPatchToJson(src.getComponentsPatch(), this.minecraft.level.registryAccess());
            }
            PacketDistributor.sendToServer(new PlayerShopEditPayload(action, idx, id, price, qty, cName, marketPos, tradeType, targetUuid, strictMatch, nbtStr));
        }
        // The parent is shown and refreshed straight after the payload is handed to the
        // distributor, without waiting for any reply.
        this.minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    // ===== 渲染 =====

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * Draws everything inside one scaled pose so virtual coordinates can be used, with the mouse
     * divided by sf to match; scissor and tooltips work in screen coordinates, so the grid clip
     * goes through v2s and tooltips use the saved smx/smy after popPose. Panel and title come
     * first, then widgets via super.render, then frames, grid, scrollbar, info panel, quick-pick
     * row and mode bar, and tooltips last so they overlay everything.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        int smx = mx, smy = my; // 保存屏幕坐标
        mx = (int) Math.round((double) mx / sf); my = (int) Math.round((double) my / sf); // 映射到虚拟坐标
        g.pose().pushPose();
        g.pose().scale(sf, sf, 1.0f);

        // 面板背景
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, T.popupBg);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, T.accentStripe);
        // 标题标签
        int tabW = this.font.width(this.title) + 16;
        int tabH = 14;
        int tabX = panelLeft + 10;
        int tabY = panelTop - tabH + 2;
        fillRoundedRect(g, tabX, tabY, tabW, tabH + 1, T.cellBorder);
        g.fill(tabX + 2, tabY + tabH, tabX + tabW - 2, tabY + tabH + 1, T.popupBg);
        g.drawString(this.font, this.title, tabX + (tabW - this.font.width(this.title)) / 2, tabY + (tabH - this.font.lineHeight) / 2 + 1, 0xFFFFAA);

        // Widgets were positioned in virtual units, so they are drawn under the same scale with
        // the mapped mouse position.
        super.render(g, mx, my, pt);

        // ── 搜索框 ──
        boolean searchFocused = searchBox != null && searchBox.isFocused();
        drawBox(g, searchX, searchY, searchW, searchH, searchFocused);
        // Placeholder text only while the box is empty and unfocused.
        if (searchBox != null && searchBox.getValue().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(g, this.font, Component.translatable("gui.syvelix.search_items").getString(),
                    searchX + 6, searchY + 3, searchW - 12, 0x777777);
        }

        // ── 分割线 1 ──
        int sep1Y = searchY + searchH + 4;
        g.fill(panelLeft + 4, sep1Y, panelLeft + panelW - 4, sep1Y + 1, SEP_COLOR);

        // ══════════ LEFT: Item Grid ══════════
        // 裁剪区域使用屏幕坐标
        g.enableScissor(v2s(gridX), v2s(gridTop), v2s(gridX + gridW), v2s(gridTop + gridH));
        // Cleared each frame; the grid or the quick-pick row sets it again when hovered, and the
        // tooltip at the end draws it.
        gridHoverStack = ItemStack.EMPTY;
        // Visible slice runs from scrollOffset for COLS × gridRows items, capped at the end of the
        // list.
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int i = scrollOffset; i < endIdx; i++) {
            int local = i - scrollOffset;
            int col = local % COLS;
            int row = local / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;

            boolean hovered = mx >= x && mx < x + cellW && my >= y && my < y + cellH;
            // Compared by Item only, so component differences in selectedStack do not affect the
            // highlight.
            boolean sel = filteredItems.get(i).item == selectedItem;

            if (sel) {
                g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, T.cellSelectedFill);
            } else if (hovered) {
                g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, T.cellHoveredFill);
            }
            // 选中：带圆角的主题色边框
            if (sel) {
                int c = T.catBorder;
                g.fill(x + 2, y, x + cellW - 2, y + 1, c);
                g.fill(x + 2, y + cellH - 1, x + cellW - 2, y + cellH, c);
                g.fill(x, y + 2, x + 1, y + cellH - 2, c);
                g.fill(x + cellW - 1, y + 2, x + cellW, y + cellH - 2, c);
            }
            // 物品图标（16×16 居中）— 优先使用 sample stack 保留 NBT
            ItemIcons.render(g, renderable(filteredItems.get(i)), x + (cellW - 16) / 2, y + (cellH - 16) / 2);
            if (hovered) {
                gridHoverStack = renderable(filteredItems.get(i)).copy();
            }
            // 背包中已有物品的角标（右下角）
            if (isItemInPlayerInventory(filteredItems.get(i).item)) {
                g.fill(x + cellW - 5, y + cellH - 5, x + cellW - 1, y + cellH - 1, T.cellInInventory);
            }
        }
        g.disableScissor();

        // ── 滚动条（仅当有超出可视范围的物品时显示） ──
        int vis = COLS * gridRows;
        // Thumb height is the visible fraction of the track, at least 6, and its y moves linearly
        // with scrollOffset / maxScroll. Example: 100 items, 5 rows (45 visible), gridH 100:
        // maxScroll = 63, thumbH = 45, and at the last position thumbY = gridTop + 55.
        int maxScroll = maxScrollOffset();
        if (maxScroll > 0) {
            int sbX = gridX + gridW + 2;
            int sbW = 3;
            // 滑道
            g.fill(sbX, gridTop, sbX + sbW, gridTop + gridH, T.scrollbarTrack);
            // 滑块
            int thumbH = Math.max(6, gridH * vis / filteredItems.size());
            int thumbY = gridTop + (gridH - thumbH) * scrollOffset / maxScroll;
            g.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, T.scrollbarThumb);
        }

        // ══════════ RIGHT: Info Panel (始终显示背景) ══════════
        g.fill(infoLeft, infoTop, infoLeft + infoW, infoTop + infoH, T.infoPanelBg);

        // Barter mode always uses the two-sided panel; money mode shows the selected item or a
        // hint.
        if (barterMode) {
            renderBarterInfo(g);
        } else if (selectedItem != null) {
            // Uses the stored variant only while it still matches selectedItem, the same rule
            // confirm applies, so the preview matches what is sent.
            ItemStack selStack = (selectedStack != null && selectedStack.getItem() == selectedItem)
                    ? selectedStack : new ItemStack(selectedItem);
            // 32×32 物品图标（居中）
            int iconSize = 32;
            int iconX = infoLeft + (infoW - iconSize) / 2;
            int iconY = infoTop + 8;
            ItemIcons.render(g, selStack, iconX, iconY);

            // 物品名称（自定义名称优先）
            String customName = customNameBox != null ? customNameBox.getValue().trim() : "";
            String rawName = customName.isEmpty() ? selStack.getHoverName().getString() : customName;
            int nameY = iconY + iconSize + 6;
            int nameMaxW = infoW - 8;
            FontUtil.drawAutoFitCentered(g, this.font, rawName, infoLeft + infoW / 2, nameY, nameMaxW, T.textCategoryName);

            // 完整 ID
            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(selectedItem);
            String idStr = id.toString();
            int idY = nameY + 10;
            FontUtil.drawAutoFitCentered(g, this.font, idStr, infoLeft + infoW / 2, idY, infoW - 8, 0x888888);

            // 物品状态标签
            int y = idY;
            // 背包中已有物品标记
            int detailY = y;
            if (isItemInPlayerInventory(selectedItem)) {
                String owned = Component.translatable("gui.syvelix.in_inventory").getString();
                FontUtil.drawAutoFitCentered(g, this.font, owned, infoLeft + infoW / 2, y + 10, infoW - 8, 0x88FFAA);
                detailY = y + 10;
            }
            // 匹配模式
            String matchStr = (strictMatch ? "严格匹配" : "ID相同") +
                    (selectedStack != null && selectedStack.getItem() == selectedItem && !selectedStack.getComponentsPatch().isEmpty() ? " (含NBT)" : "");
            FontUtil.drawAutoFitCentered(g, this.font, matchStr, infoLeft + infoW / 2, detailY + 10, infoW - 8, 0xFF88AA);
        } else {
            // 未选择物品时的提示
            String hint = Component.translatable("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, this.font, hint, infoLeft + infoW / 2, infoTop + infoH / 2, infoW - 8, 0x777777);
        }

        // ── 预览标签：数量输入框上方 ──
        int previewY = qtyBoxY - this.font.lineHeight - 2;
        String priceVal = priceBox != null ? priceBox.getValue() : "";
        String qtyVal = qtyBox != null ? qtyBox.getValue() : "1";
        if (barterMode) {
            String offerName = selectedItem != null ? selectedItem.getName(new ItemStack(selectedItem)).getString() : "?";
            String goodsName = secondSelectedItem != null ? secondSelectedItem.getName(new ItemStack(secondSelectedItem)).getString() : "?";
            // 当前输入侧显示实时输入值，另一侧锁定后显示保存值
            String offerQtyStr = offerLocked ? "x" + barterOfferQty : "";
            String goodsQtyStr = goodsLocked ? "x" + barterGoodsQty : "";
            String curQtyStr = "x" + qtyVal; // 当前输入框的实时值
            String preview;
            if (!selectingSecond) {
                // 当前在编辑 offer，实时显示；goods 显示保存值
                preview = offerName + curQtyStr + " → " + goodsName + goodsQtyStr;
            } else {
                // 当前在编辑 goods，offer 显示保存值；goods 实时显示
                preview = offerName + offerQtyStr + " → " + goodsName + curQtyStr;
            }
            FontUtil.drawAutoFitText(g, this.font, preview, infoLeft + 4, previewY, infoW - 8, 0xFFD700);
        } else if (selectedItem != null) {
            String itemName = selectedItem.getName(new ItemStack(selectedItem)).getString();
            // A quantity of 1 or an empty box is left out, and an empty price shows as 1 to match
            // confirm's default.
            String qtyStr = (!qtyVal.isEmpty() && !qtyVal.equals("1")) ? "x" + qtyVal : "";
            String preview = "\u00a5" + (priceVal.isEmpty() ? "1" : priceVal) + " → " + itemName + qtyStr;
            FontUtil.drawAutoFitText(g, this.font, preview, infoLeft + 4, previewY, infoW - 8, 0xFFD700);
        }

        // ══════════ JEI Row (独立一行) ══════════
        int sep2Y = jeiTop + jeiH + 2;
        g.fill(panelLeft + 4, sep2Y, panelLeft + panelW - 4, sep2Y + 1, SEP_COLOR);
        // renderJeiRow can also set gridHoverStack, so it runs before the tooltip check at the
        // end.
        renderJeiRow(g, mx, my);

        // ══════════ Mode Bar (独立一行) ══════════
        int sep3Y = modeBarY + modeBtnH + 2;
        g.fill(panelLeft + 4, sep3Y, panelLeft + panelW - 4, sep3Y + 1, SEP_COLOR);

        // 模式标签（带冒号）
        int modeLabelX = panelLeft + 10;
        String modeLbl = Component.translatable("gui.syvelix.mode_label").getString() + ":";
        g.drawString(this.font, modeLbl, modeLabelX, modeBarY + (modeBtnH - this.font.lineHeight) / 2, T.textMuted);

        // 出售模式标签（只读，居中文字）
        FontUtil.drawAutoFitCentered(g, this.font, Component.translatable("gui.syvelix.sell_label").getString(),
                modeSellBtnX + modeBtnW / 2, modeBarY + (modeBtnH - this.font.lineHeight) / 2, modeBtnW - 4, 0xFFFFFF);

        // 精确匹配开关（点击切换）
        if (!barterMode) {
            g.fill(matchBtnX, modeBarY, matchBtnX + matchBtnW, modeBarY + modeBtnH,
                    strictMatch ? T.strictMatchOn : T.strictMatchOff);
            String matchLbl = strictMatch ? "严格匹配" : "ID相同";
            FontUtil.drawAutoFitCentered(g, this.font, matchLbl, matchBtnX + matchBtnW / 2,
                    modeBarY + (modeBtnH - this.font.lineHeight) / 2, matchBtnW - 4, T.textPrimary);
        }

        // ── 价格输入框 ──
        boolean priceFocused = priceBox != null && priceBox.isFocused();
        drawBox(g, priceBoxX, priceBoxY, priceBoxW, priceBoxH, priceFocused);
        if (priceBox != null && priceBox.getValue().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(g, this.font, Component.translatable("gui.syvelix.enter_price").getString(),
                    priceBoxX + 6, priceBoxY + 3, priceBoxW - 12, 0x777777);
        }

        // ── 自定义名称输入框 ──
        boolean nameFocused = customNameBox != null && customNameBox.isFocused();
        // The name box is absent when the mode bar was too narrow to create it.
        if (customNameBox != null) drawBox(g, customNameX, customNameY, customNameW, customNameH, nameFocused);
        if (customNameBox != null && customNameBox.getValue().isEmpty() && !nameFocused) {
            FontUtil.drawAutoFitText(g, this.font, Component.translatable("gui.syvelix.custom_name").getString(),
                    customNameX + 6, customNameY + 3, customNameW - 12, 0x777777);
        }

        // ── 数量输入框 ──
        boolean qtyFocused = qtyBox != null && qtyBox.isFocused();
        String qtyLabel = barterMode
                ? (selectingSecond ? Component.translatable("gui.syvelix.goods_qty").getString() : Component.translatable("gui.syvelix.offer_qty").getString())
                : Component.translatable("gui.syvelix.quantity_label").getString();
        int qtyLabelW = this.font.width(qtyLabel);
        // 标签防溢出：自动缩小/截断到可用空间
        int qtyLabelX = Math.max(infoLeft + 2, qtyBoxX - qtyLabelW - 4);
        FontUtil.drawAutoFitText(g, this.font, qtyLabel, qtyLabelX,
                qtyBoxY + (qtyBoxH - this.font.lineHeight) / 2, qtyBoxX - qtyLabelX - 2, 0xCCCCCC);
        drawBox(g, qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH, qtyFocused);
        if (qtyBox != null && qtyBox.getValue().isEmpty() && !qtyFocused) {
            FontUtil.drawAutoFitText(g, this.font, Component.translatable("gui.syvelix.quantity_hint").getString(),
                    qtyBoxX + 6, qtyBoxY + 3, qtyBoxW - 12, 0x777777);
        }

        // Tooltips are drawn after the scale is popped so they use real screen coordinates at
        // normal size.
        g.pose().popPose();
        // 背包按钮 tooltip
        if (mx >= bpBtnX && mx <= bpBtnX + bpBtnW && my >= bpBtnY && my <= bpBtnY + bpBtnH) {
            g.renderTooltip(this.font, Component.translatable("gui.syvelix.click_to_inventory"), smx, smy);
        }

        if (!gridHoverStack.isEmpty()) {
            g.renderTooltip(this.font, gridHoverStack, smx, smy);
        }
    }

    /** 虚拟坐标转屏幕坐标 */
    private int v2s(double v) { return (int) Math.round(v * sf); }

    // ── 以物易物信息面板渲染 ──
    private void renderBarterInfo(GuiGraphics g) {
        // Splits the info panel into two halves, offer on the left and goods on the right, each
        // with a label, a 24-unit icon, the name, the match-mode text and, once locked, the saved
        // quantity. Colours show state: green when locked, blue or orange for the side being
        // edited, grey for the other side.
        int half = infoW / 2;
        int iconSize = 24;
        int iconY = infoTop + 16;

        // 开价物品 / 目标商品
        Item offerItem = selectedItem;
        Item goodsItem = secondSelectedItem;

        // 两侧标签
        String offerLabel = offerLocked ? Component.translatable("gui.syvelix.offer_locked").getString() : (selectingSecond ? Component.translatable("gui.syvelix.offer").getString() : Component.translatable("gui.syvelix.offer_selecting").getString());
        String goodsLabel = goodsLocked ? Component.translatable("gui.syvelix.goods_locked").getString() : (!selectingSecond ? Component.translatable("gui.syvelix.goods").getString() : Component.translatable("gui.syvelix.goods_selecting").getString());
        FontUtil.drawAutoFitCentered(g, this.font, offerLabel, infoLeft + half / 2, infoTop + 4, half - 4, selectingSecond ? 0x888888 : 0xFFAA00);
        FontUtil.drawAutoFitCentered(g, this.font, goodsLabel, infoLeft + half + half / 2, infoTop + 4, half - 4, selectingSecond ? 0xFFAA00 : 0x888888);

        // 左侧：开价物品
        if (offerItem != null) {
            int ix1 = infoLeft + (half - iconSize) / 2;
            ItemStack offerStackRender = (offerStack != null && offerStack.getItem() == offerItem) ? offerStack : new ItemStack(offerItem);
            ItemIcons.render(g, offerStackRender, ix1, iconY);
            int borderCol = offerLocked ? 0xFF44FF44 : (selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix1, iconY, iconSize, borderCol);
            String name1 = offerItem.getName(offerStackRender).getString();
            int nameY1 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, this.font, name1, infoLeft + half / 2, nameY1, half - 4, offerLocked ? 0x88FF88 : (selectingSecond ? 0x888888 : 0x88CCFF));
            // These y positions must match the bands mouseClicked uses for toggling strictness and
            // locating the grid.
            int offerModeY = nameY1 + this.font.lineHeight + 2;
            String offerMode = barterOfferStrict ? "严格NBT" : "物品ID";
            FontUtil.drawAutoFitCentered(g, this.font, offerMode, infoLeft + half / 2, offerModeY, half - 4, barterOfferStrict ? 0xFFD700 : 0x888888);
            if (offerLocked) {
                String qtyStr = "x" + barterOfferQty;
                FontUtil.drawAutoFitCentered(g, this.font, qtyStr, infoLeft + half / 2, offerModeY + this.font.lineHeight + 2, half - 4, 0x88FF88);
            }
        } else {
            // An empty offer side shows the locked hint while the goods side is being edited,
            // otherwise the select-item hint; the goods side mirrors this.
            String hint = selectingSecond ? Component.translatable("gui.syvelix.locked").getString() : Component.translatable("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, this.font, hint, infoLeft + half / 2, iconY + iconSize / 2, half - 4, 0x777777);
        }

        // 中间箭头
        String arrow = " → ";
        // The arrow is centred on the split line and vertically on the icons.
        int arrowX = infoLeft + half - this.font.width(arrow) / 2;
        int arrowY = iconY + iconSize / 2 - this.font.lineHeight / 2;
        g.drawString(this.font, arrow, arrowX, arrowY, 0xFFAA00);

        // 右侧：目标商品
        if (goodsItem != null) {
            int ix2 = infoLeft + half + (half - iconSize) / 2;
            ItemStack goodsStackRender = (goodsStack != null && goodsStack.getItem() == goodsItem) ? goodsStack : new ItemStack(goodsItem);
            ItemIcons.render(g, goodsStackRender, ix2, iconY);
            int borderCol = goodsLocked ? 0xFF44FF44 : (!selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix2, iconY, iconSize, borderCol);
            String name2 = goodsItem.getName(goodsStackRender).getString();
            int nameY2 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, this.font, name2, infoLeft + half + half / 2, nameY2, half - 4, goodsLocked ? 0x88FF88 : (!selectingSecond ? 0x888888 : 0x88CCFF));
            int goodsModeY = nameY2 + this.font.lineHeight + 2;
            String goodsMode = barterGoodsStrict ? "严格NBT" : "物品ID";
            FontUtil.drawAutoFitCentered(g, this.font, goodsMode, infoLeft + half + half / 2, goodsModeY, half - 4, barterGoodsStrict ? 0xFFD700 : 0x888888);
            if (goodsLocked) {
                String qtyStr = "x" + barterGoodsQty;
                FontUtil.drawAutoFitCentered(g, this.font, qtyStr, infoLeft + half + half / 2, goodsModeY + this.font.lineHeight + 2, half - 4, 0x88FF88);
            }
        } else {
            String hint = !selectingSecond ? Component.translatable("gui.syvelix.locked").getString() : Component.translatable("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, this.font, hint, infoLeft + half + half / 2, iconY + iconSize / 2, half - 4, 0x777777);
        }
    }

    /** 物品边框（自定义颜色） */
    private void drawItemBorderColor(GuiGraphics g, int x, int y, int size, int color) {
        // One-unit square outline of size × size at (x, y), drawn as four fills that overlap at
        // the corners.
        g.fill(x, y, x + size, y + 1, color);
        g.fill(x, y + size - 1, x + size, y + size, color);
        g.fill(x, y, x + 1, y + size, color);
        g.fill(x + size - 1, y, x + size, y + size, color);
    }

    /** 物品边框绘制（深灰色） */
    private void drawItemBorder(GuiGraphics g, int x, int y, int size) {
        drawItemBorderColor(g, x, y, size, 0xFF444444);
    }

    /**
     * Draws one horizontal strip of filteredItems starting at jeiOffset, with as many 20-unit
     * cells plus a 1-unit gap as fit in the panel width less 20; with panelW 440 that is 420 / 21
     * = 20 cells. jeiOffset is clamped so the strip stays full when there are enough items: with
     * 25 items the offset stops at 5.
     */
    private void renderJeiRow(GuiGraphics g, int mx, int my) {
        if (filteredItems.isEmpty()) return;
        int jeiStartX = panelLeft + 10;
        // 计算一行可容纳的物品数量
        int maxInRow = (panelW - 20) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);

        // JEI 横向滚动偏移自适应
        jeiOffset = Math.min(jeiOffset, Math.max(0, filteredItems.size() - maxInRow));
        jeiOffset = Math.max(0, jeiOffset);

        for (int i = 0; i < maxInRow && jeiOffset + i < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;

            boolean hover = mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH;
            boolean sel = filteredItems.get(idx).item == selectedItem;

            // 背景
            if (sel) {
                g.fill(x, y, x + jeiItemW, y + jeiItemH, 0x404488FF);
            } else if (hover) {
                g.fill(x, y, x + jeiItemW, y + jeiItemH, 0x30FFFFFF);
            }
            // 边框
            g.fill(x + 2, y, x + jeiItemW - 2, y + 1, 0x66444444);
            g.fill(x + 2, y + jeiItemH - 1, x + jeiItemW - 2, y + jeiItemH, 0x66444444);
            g.fill(x, y + 2, x + 1, y + jeiItemH - 2, 0x66444444);
            g.fill(x + jeiItemW - 1, y + 2, x + jeiItemW, y + jeiItemH - 2, 0x66444444);

            // 物品图标
            ItemIcons.render(g, renderable(filteredItems.get(idx)), x + (jeiItemW - 16) / 2, y + (jeiItemH - 16) / 2);
            if (hover) {
                // Hovering a quick-pick cell reuses the grid's tooltip field.
                gridHoverStack = renderable(filteredItems.get(idx)).copy();
            }
        }
    }

    // ===== 输入处理 =====

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Divides by sf first so widget hit tests and every manual region below work in virtual
        // units. Regions are tried in order: widgets, the strict-match switch, grid cells,
        // scrollbar, barter info panel, quick-pick row, money-mode info panel; the first hit
        // returns true. A click on none of them unfocuses every edit box.
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        if (super.mouseClicked(mx, my, button)) return true;

        // 精确匹配开关点击（商品选择页面）
        if (my >= modeBarY && my <= modeBarY + modeBtnH && !barterMode) {
            if (mx >= matchBtnX && mx <= matchBtnX + matchBtnW) {
                strictMatch = !strictMatch;
                return true;
            }
        }

        // ── 左侧：网格点击 ──
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int i = scrollOffset; i < endIdx; i++) {
            int col = (i - scrollOffset) % COLS;
            int row = (i - scrollOffset) / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;
            if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
                ItemInfo clickedInfo = filteredItems.get(i);
                Item clicked = clickedInfo.item;
                if (barterMode) {
                    if (selectingSecond) {
                        if (!goodsLocked) applySelection(clickedInfo, true);
                    } else {
                        if (!offerLocked) applySelection(clickedInfo, false);
                    }
                } else {
                    // 右键切换: 已选中再右键 → 取消选择
                    if (button == 1 && clicked == selectedItem) {
                        selectedItem = null;
                        selectedStack = null;
                    } else {
                        applySelection(clickedInfo, false);
                    }
                }
                // The clicked item is scrolled into view even when the selection did not change.
                scrollToItem(clicked);
                return true;
            }
        }

        // ── 滚动条拖动 ──
        int vis = COLS * gridRows;
        int maxScroll = maxScrollOffset();
        if (maxScroll > 0) {
            int sbX = gridX + gridW + 2;
            if (mx >= sbX && mx < sbX + 3 && my >= gridTop && my < gridTop + gridH) {
                // 计算滑块位置
                int thumbH = Math.max(6, (int)((double)gridH * vis / Math.max(1, filteredItems.size())));
                int oldThumbY = gridTop + (gridH - thumbH) * scrollOffset / maxScroll;
                // Grabbing the thumb starts a drag; clicking elsewhere on the track jumps
                // proportionally, so a click halfway down lands near half of maxScroll before
                // snapping down to a row start.
                if (my >= oldThumbY && my <= oldThumbY + thumbH) {
                    isDraggingScrollbar = true;
                    dragStartMouseY = (int) my;
                    dragStartScroll = scrollOffset;
                } else {
                    // 点击滑轨跳转
                    scrollOffset = (int)((my - gridTop) / (double)gridH * maxScroll);
                    scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
                    scrollOffset = scrollOffset / COLS * COLS;
                }
                return true;
            }
        }

        // ── 交易选择：点击物品名/图标定位网格 + 点击 NBT 模式按钮切换匹配 ──
        if (barterMode && mx >= infoLeft && mx < infoLeft + infoW && my >= infoTop && my < infoTop + infoH) {
            int half = infoW / 2;
            int iconSize = 24;
            int iconY = infoTop + 16;
            int nameY = iconY + iconSize + 2;
            int modeY = nameY + this.font.lineHeight + 2;
            int modeBottom = modeY + this.font.lineHeight;
            int itemBottom = modeBottom + 6;
            boolean onLeft = mx >= infoLeft && mx < infoLeft + half;
            boolean onRight = mx >= infoLeft + half && mx < infoLeft + infoW;
            // 点击 NBT 模式文字 → 切换严格/ID匹配
            if (my >= modeY && my < modeBottom) {
                if (onLeft && selectedItem != null) { barterOfferStrict = !barterOfferStrict; return true; }
                if (onRight && secondSelectedItem != null) { barterGoodsStrict = !barterGoodsStrict; return true; }
            }
            // 点击图标/名称区域 → 定位网格
            if (my >= iconY && my < itemBottom) {
                if (onLeft && selectedItem != null) { scrollToItem(selectedItem); return true; }
                if (onRight && secondSelectedItem != null) { scrollToItem(secondSelectedItem); return true; }
            }
            // 点击信息面板其它区域 → 切换选择目标
            boolean newSelecting = mx >= infoLeft + infoW / 2;
            if (newSelecting != selectingSecond) {
                // 切换前暂存当前数量
                String curQty = qtyBox != null ? qtyBox.getValue() : "1";
                if (selectingSecond) barterGoodsQty = curQty;
                else barterOfferQty = curQty;
                selectingSecond = newSelecting;
                if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
            }
            return true;
        }

        // ── JEI / 信息面板 → 定位网格 ──
        boolean jeiClicked = clickJeiRow(mx, my, button);
        if (jeiClicked) return true;
        if (!barterMode && selectedItem != null
                && mx >= infoLeft && mx < infoLeft + infoW
                && my >= infoTop && my < infoTop + infoH) {
            scrollToItem(selectedItem); return true;
        }

        // 取消失焦
        for (net.minecraft.client.gui.components.events.GuiEventListener w : this.children()) {
            if (w instanceof EditBox eb) eb.setFocused(false);
        }
        if (barterMode && priceBox != null) priceBox.setFocused(false);
        return false;
    }

    /**
     * Mirrors renderJeiRow's cell layout and applies the same selection rules as a grid click,
     * including the lock checks and right-click deselect; returns false when the click misses
     * every cell.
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
                ItemInfo clickedInfo = filteredItems.get(idx);
                Item clicked = clickedInfo.item;
                if (barterMode) {
                    if (selectingSecond) {
                        if (!goodsLocked) applySelection(clickedInfo, true);
                    } else {
                        if (!offerLocked) applySelection(clickedInfo, false);
                    }
                } else {
                    // 右键切换: 已选中再右键 → 取消选择
                    if (button == 1 && clicked == selectedItem) {
                        selectedItem = null;
                        selectedStack = null;
                    } else {
                        applySelection(clickedInfo, false);
                    }
                }
                scrollToItem(clicked);
                return true;
            }
        }
        return false;
    }

    /**
     * While dragging, maps the mouse's travel since the drag began onto the scroll range, with the
     * thumb's free travel (gridH − thumbH) standing for maxScroll. Example: free travel 55 and
     * maxScroll 63, a 27-unit drag gives 30 items, snapped down to 27.
     */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        if (isDraggingScrollbar) {
            int vis2 = COLS * gridRows;
            int maxScroll2 = maxScrollOffset();
            if (maxScroll2 > 0) {
                int thumbH2 = Math.max(6, (int)((double)gridH * vis2 / Math.max(1, filteredItems.size())));
                int trackH = gridH - thumbH2;
                double delta = my - dragStartMouseY;
                int newOffset = dragStartScroll + (int)(delta / trackH * maxScroll2);
                scrollOffset = Math.max(0, Math.min(newOffset, maxScroll2));
                scrollOffset = scrollOffset / COLS * COLS;
            }
            // Drags are consumed while the thumb is held, even if the list no longer overflows.
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    /**
     * Any button release ends a scrollbar drag before widgets see the event.
     */
    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        isDraggingScrollbar = false;
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        return super.mouseReleased(mx, my, button);
    }

    /**
     * The wheel left of the panel's centre line scrolls the grid by one row; right of it, the
     * quick-pick row moves by one item. A negative vertical amount moves forward, and the grid
     * limit is a row multiple so alignment holds. Only x is tested, so this applies anywhere on
     * screen, and the event is always consumed.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        mx = Math.round(mx / sf); my = Math.round(my / sf);
        int halfW = panelLeft + panelW / 2;
        if (mx < halfW) {
            // Grid scroll (9 items per row)
            int max = maxScrollOffset();
            if (sy < 0) scrollOffset = Math.min(scrollOffset + COLS, max);
            else if (sy > 0) scrollOffset = Math.max(0, scrollOffset - COLS);
        } else {
            // JEI scroll (1 item per tick)
            int maxInRow = (panelW - 20) / (jeiItemW + 1);
            maxInRow = Math.max(1, maxInRow);
            if (sy < 0) jeiOffset = Math.min(jeiOffset + 1, Math.max(0, filteredItems.size() - maxInRow));
            else if (sy > 0) jeiOffset = Math.max(0, jeiOffset - 1);
        }
        return true;
    }

    /**
     * With no edit box focused, letters, digits and spaces are appended to the search box, and
     * setValue then runs the search responder; other characters fall through to the default
     * handling.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // 若搜索框已聚焦，交给 EditBox 处理
        if (searchBox != null && searchBox.isFocused()) {
            return super.charTyped(codePoint, modifiers);
        }
        // 其他输入框聚焦时同样不拦截
        boolean otherFocused = (priceBox != null && priceBox.isFocused())
                || (customNameBox != null && customNameBox.isFocused())
                || (qtyBox != null && qtyBox.isFocused());
        if (otherFocused) return super.charTyped(codePoint, modifiers);
        // 未聚焦任何输入框时，字母数字直接输入搜索框
        if (Character.isLetterOrDigit(codePoint) || codePoint == ' ') {
            if (searchBox != null) {
                searchBox.setValue(searchBox.getValue() + codePoint);
            }
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * A focused edit box gets keys first; otherwise key code 256 returns to the parent without
     * sending anything.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 若搜索框聚焦，交给 EditBox 处理
        if (searchBox != null && searchBox.isFocused()) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // 其他输入框聚焦
        boolean otherFocused = (priceBox != null && priceBox.isFocused())
                || (customNameBox != null && customNameBox.isFocused())
                || (qtyBox != null && qtyBox.isFocused());
        if (otherFocused) return super.keyPressed(keyCode, scanCode, modifiers);

        if (keyCode == 256) {
            this.minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Returning false keeps the game running while the picker is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // ===== 数据类 =====

    private record ItemInfo(Item item, net.minecraft.resources.ResourceLocation id, Component name,
                            String nameLower, String pinyin, String searchLower,
                            net.minecraft.nbt.CompoundTag variantNbt,
                            ItemStack sample) {
    }

    // ===== 辅助 =====

    /** Largest grid offset, rounded up to a full row so the last items can be shown. */
    private int maxScrollOffset() {
        // Example: 100 items and 45 visible cells leave 55 over, rounded up to 63, so the last
        // view starts at 63 and shows items 63 to 99.
        int over = Math.max(0, filteredItems.size() - COLS * gridRows);
        return (over + COLS - 1) / COLS * COLS;
    }

    private void applyFilter() {
        // Keeps items whose registry id contains the query or whose combined search text
        // PinyinUtil.matches accepts; an empty query keeps all. The result is sorted by the
        // current sortMode using id and lowercased display name, and scrollOffset is clamped into
        // the new range and snapped to a row start.
        String lower = searchQuery.toLowerCase();
        filteredItems = allItems.stream()
                .filter(info -> lower.isEmpty()
                        || info.id.toString().contains(lower)
                        || PinyinUtil.matches(info.searchLower, lower))
                .sorted(ItemSortUtil.comparator(sortMode,
                        info -> info.id, info -> info.nameLower))
                .collect(Collectors.toList());
        int max = maxScrollOffset();
        scrollOffset = Math.min(scrollOffset, max);
        // Ensure scrollOffset is aligned
        scrollOffset = scrollOffset / COLS * COLS;
    }

    /**
     * Rebuilds allItems from every registered item except air, using the ItemSampleStacks snapshot
     * for a display stack where it has one and a plain stack otherwise. The search text joins the
     * plain name and the sample's name when they differ, so either one matches. Ends with
     * applyFilter so filteredItems follows the new list.
     */
    private void rebuildItems() {
        allItems.clear();
        Map<Item, ItemStack> samples = ItemSampleStacks.snapshot();
        var reg = BuiltInRegistries.ITEM;
        for (var item : reg) {
            var id = reg.getKey(item);
            if (id == null || id.toString().equals("minecraft:air")) continue;
            String nameStr = item.getName(new ItemStack(item)).getString();
            ItemStack sample = samples.get(item);
            if (sample == null || sample.isEmpty()) sample = new ItemStack(item);
            Component displayName = item.getName(sample);
            String displayStr = displayName.getString();
            String searchText = displayStr.equals(nameStr) ? displayStr : nameStr + " " + displayStr;
            allItems.add(new ItemInfo(item, id, displayName, displayStr.toLowerCase(),
                    PinyinUtil.toPinyin(displayStr).toLowerCase(), searchText.toLowerCase(), null, sample));
        }
        applyFilter();
    }

    /**
     * Writes a clicked entry into the goods side (second), the barter offer side or the money-mode
     * listing. With a variant tag it builds a stack carrying that tag as custom data and turns on
     * strict matching for that side; without one it stores ItemStack.EMPTY, which later
     * item-equality checks reject, so a plain stack of the item is used instead.
     */
    private void applySelection(ItemInfo info, boolean second) {
        Item clicked = info.item;
        ItemStack variantStack = ItemStack.EMPTY;
        if (info.variantNbt != null) {
            variantStack = new ItemStack(clicked);
            variantStack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.of(info.variantNbt.copy()));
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
    }

    /** 返回该条目用于渲染的 stack（变体物品保留其 NBT，原版物品使用共享 sample） */
    private ItemStack renderable(ItemInfo info) {
        // Both branches copy the sample, so callers may keep or change the returned stack.
        if (info.variantNbt != null) {
            ItemStack s = info.sample().copy();
            s.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    CustomData.of(info.variantNbt.copy()));
            return s;
        }
        return info.sample().copy();
    }

    /**
     * One-unit frame with its corners left open by 2 units; brighter when focused.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills, one inset 2 horizontally and one inset 2 vertically, leave 2 × 2
     * notches at the corners.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
