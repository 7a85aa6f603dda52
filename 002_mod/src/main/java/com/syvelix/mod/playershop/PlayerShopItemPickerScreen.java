/*
 * Client screen that builds one player-shop listing and sends it to the server as a
 * PlayerShopEditPayload, either a money sale (item, price, quantity) or a barter (offer item for
 * goods item, each with its own quantity). init rebuilds the full item list from the item
 * registry, prefills state from an existing entry when editing, and lays out every widget from the
 * scale factor sf. The grid, the one-row strip below it and the inventory picker all write into
 * selectedItem or secondSelectedItem. In barter mode, selectingSecond, the two lock flags and the
 * two saved quantity strings share the single qty box between the two sides. confirm reads that
 * state, sends the payload and returns to the parent screen.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.playershop.network.PlayerShopEditPayload;
import com.syvelix.mod.shop.PlayerInventoryPickerScreen;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.ShopUI;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemSortUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Item picker screen for player shop.
 * Left: searchable item grid + JEI row.
 * Right: info panel (selected item info, quantity).
 */
public class PlayerShopItemPickerScreen extends Screen {

    /**
     * UI scale factor from ShopUI.getScale(height). Nearly every size in init and render is a base
     * pixel value multiplied by it and rounded, so sizes grow and shrink with the window height.
     */
    private float sf;

    // Layout
    private int panelLeft, panelTop, panelW, panelH;
    /**
     * Horizontal centre of the panel; the confirm and cancel buttons are placed symmetrically
     * around it.
     */
    private int cx;
    private EditBox searchBox;
    private int searchX, searchY, searchW, searchH;
    private int bpBtnX, bpBtnY, bpBtnW, bpBtnH;
    /**
     * gridRows is the number of visible rows; the grid always has COLS columns, so one screen of
     * the grid holds COLS * gridRows items.
     */
    private int gridX, gridTop, gridRows;
    private int cellW, cellH;
    private static final int COLS = 9;
    private int gridW, gridH;

    // Info panel (right side) — fills remaining space
    private int infoLeft, infoTop, infoW, infoH;

    // JEI row
    private int jeiTop, jeiH;
    /**
     * Width and height of one cell in the strip below the grid; each slot is one pixel wider than
     * this to leave a gap.
     */
    private int jeiItemW;
    private int jeiItemH;
    /**
     * Index into filteredItems of the first item shown in the strip. Scrolling and rendering clamp
     * it so the strip stays full whenever there are enough items.
     */
    private int jeiOffset = 0;

    // Mode bar
    private int modeBarY, modeBtnH;
    /**
     * Bounds of the price field on the right of the mode bar. In render they double as the area of
     * the outline and placeholder drawn around the borderless EditBox.
     */
    private int priceBoxX, priceBoxY, priceBoxW, priceBoxH;
    private EditBox priceBox;
    private int modeSellBtnX, modeBuyBtnX;
    /**
     * Nominal width of a mode button, used to centre the sell label and to place the custom-name
     * box.
     */
    private int modeBtnW;

    // Custom name box
    private EditBox customNameBox;
    /**
     * Outline bounds of the custom-name field; the EditBox itself is inset inside them.
     */
    private int customNameX, customNameY, customNameW, customNameH;

    // Barter state
    private boolean barterMode = false;  // item-for-item trade mode
    /**
     * In barter mode selectedItem holds the offer and this field holds the goods. Both must be
     * non-null before confirm will send anything.
     */
    private Item secondSelectedItem = null;  // goods item (right side)
    private boolean selectingSecond = false;  // false=selecting offer, true=selecting goods
    private boolean offerLocked = false;      // offer qty locked
    private boolean goodsLocked = false;      // goods qty locked
    /**
     * Quantities are kept as raw strings because they are swapped in and out of the single qty box
     * when the active side changes; they are only parsed and clamped in confirm.
     */
    private String barterOfferQty = "1";     // locked/backed-up offer qty
    private String barterGoodsQty = "1";     // locked/backed-up goods qty

    // Scrollbar drag state
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse Y and scroll offset captured when a drag on the scrollbar thumb starts. mouseDragged
     * measures the total movement from this point rather than adding small steps.
     */
    private int dragStartMouseY;
    private int dragStartOffset;

    // Qty box + confirm button
    private EditBox qtyBox;
    /**
     * Bounds of the quantity field at the bottom of the info panel; the confirm and unlock buttons
     * sit to its right at the same Y.
     */
    private int qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH;
    private ShopButton qtyConfirmBtn;  // locks the quantity
    private ShopButton unlockBtn;      // unlocks the quantity
    /**
     * Shared geometry of the bottom row that holds the add/edit confirm button and the cancel
     * button.
     */
    private int confirmBtnX, backBtnX, btnRowY, btnW, btnH;

    // Colors
    private static final int SEP_COLOR     = 0xFF555555;

    // State
    private String searchQuery = "";
    /**
     * Current sort order of the grid; the sort button cycles it with next() and applyFilter
     * re-sorts using it.
     */
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.NAME;
    private final PlayerShopScreen parentScreen;
    private final BlockPos marketPos;
    /**
     * A negative value means a new entry is being added. Otherwise it is the index sent with the
     * edit action so the server knows which entry to replace.
     */
    private final int editIndex;  // -1 = add, >=0 = edit
    private final ShopEntry editEntry;  // prefill source for edit mode
    /**
     * allItems is every registry item except air, built once by rebuildItems. filteredItems is the
     * searched and sorted view that the grid, the strip, the scrollbar and scrollToItem all index
     * into.
     */
    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>();
    private net.minecraft.world.item.Item selectedItem;
    /**
     * Index in filteredItems of the first visible grid cell. Every path that sets it leaves a
     * multiple of COLS, so the grid always starts at the beginning of a row.
     */
    private int scrollOffset = 0;

    // Trade type (defaults to sell)
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.SELL;

    /**
     * Cached per-item data: nameLower is used for name matching and sorting, and pinyin is built
     * from the same display name when the list is built.
     */
    private record ItemInfo(Item item, ResourceLocation id, Component name, String nameLower, String pinyin) {}

    /**
     * Add mode: no entry index and no prefill source.
     */
    public PlayerShopItemPickerScreen(PlayerShopScreen parent) {
        this(parent, -1, null);
    }

    /**
     * The title key depends on whether an entry index is given. The market position is read from
     * the parent once and sent with every payload.
     */
    public PlayerShopItemPickerScreen(PlayerShopScreen parent, int editIndex, ShopEntry editEntry) {
        super(Component.translatable(editIndex >= 0 ? "gui.syvelix.edit_item" : "gui.syvelix.select_item"));
        this.parentScreen = parent;
        this.marketPos = parent.getMarketPos();
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    /**
     * Runs each time the screen is initialised, so widgets and positions are recomputed from the
     * current width, height and scale.
     */
    @Override
    protected void init() {
        super.init();
        // Must run before the prefill below, because the prefill looks items up in allItems by id.
        rebuildItems();

        // Prefill for edit mode
        if (editEntry != null) {
            // Find selected item by ID
            for (ItemInfo info : allItems) {
                // Ids are compared with equals on ResourceLocation. If the entry's item is not in
                // the registry, selectedItem stays null.
                if (info.id.equals(editEntry.itemId())) {
                    selectedItem = info.item;
                    break;
                }
            }
            // A money entry keeps the trade type stored on it; later only the normal branch of
            // confirm sends this value.
            tradeType = editEntry.tradeType();
            // Prefill barter state
            if ("barter".equals(editEntry.entryType()) && editEntry.barterItemId() != null) {
                // For barter entries itemId is the goods and barterItemId is the offer. This
                // overrides the selectedItem chosen by the loop above.
                barterMode = true;
                // Find first item (offer)
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.barterItemId())) {
                        selectedItem = info.item;
                        break;
                    }
                }
                // Find goods item (itemId = goods)
                for (ItemInfo info : allItems) {
                    if (info.id.equals(editEntry.itemId())) {
                        secondSelectedItem = info.item;
                        break;
                    }
                }
                // Prefill quantities and lock states
                barterOfferQty = String.valueOf(Math.max(1, editEntry.barterItemQty()));
                barterGoodsQty = String.valueOf(Math.max(1, editEntry.quantity()));
                offerLocked = true;
                goodsLocked = true;
                selectingSecond = false;
            }
        }

        // Every size below depends on this scale, so it is read before any layout is computed.
        sf = (float) ShopUI.getScale(height);

        // Example with sf = 1 and a width of 854: min(834, 440) = 440, and panelW stays 440
        // because it is above the 340 floor.
        int maxW = Math.min(width - 20, Math.round(440 * sf));
        // Ensure minimum width so grid doesn't eat the info panel
        panelW = Math.max(340, maxW);
        panelLeft = (width - panelW) / 2;
        cx = panelLeft + panelW / 2;

        panelTop = 24;
        // The panel height is the smaller of "down to 5 px above the bottom" and "height minus 48
        // * sf".
        panelH = Math.min(height - panelTop - 5, height - (int)(48 * sf));  // leave 5px at bottom

        // Grid cell size
        cellW = Math.round(20 * sf);
        // Each cell is 20 * sf square; render centres a 16 px item icon inside it.
        cellH = Math.round(20 * sf);

        // Grid width and position
        gridW = COLS * cellW;
        int gridPadL = Math.round(10 * sf);
        gridX = panelLeft + gridPadL;

        // Search box (compact)
        searchH = Math.round(18 * sf);
        searchY = panelTop + Math.round(14 * sf);
        searchX = gridX;
        searchW = gridW;
        // The search EditBox is drawn without a border and inset by this amount, so the outline
        // drawn in render frames the text.
        int searchBoxInset = Math.round(2 * sf);

        // Open inventory button
        bpBtnH = searchH;
        String bpText = Component.translatable("gui.syvelix.open_inventory_pick").getString();
        bpBtnW = this.font.width(bpText) + Math.round(12 * sf);
        // The inventory button is right-aligned to the panel with a 10 * sf margin; the barter and
        // sort buttons are laid out leftwards from it.
        bpBtnX = panelLeft + panelW - bpBtnW - Math.round(10 * sf);
        bpBtnY = searchY;

        searchBox = new EditBox(this.font, searchX + searchBoxInset, searchY + 1,
                searchW - searchBoxInset * 2, searchH - 2, Component.literal(""));
        searchBox.setBordered(false);
        searchBox.setMaxLength(64);
        // Each change to the search text lowercases and trims the query and sends both views back
        // to their start before re-filtering.
        searchBox.setResponder(q -> {
            searchQuery = q.toLowerCase().trim();
            scrollOffset = 0;
            jeiOffset = 0;
            applyFilter();
        });
        addRenderableWidget(searchBox);

        // Open inventory button (clickable via ShopButton)
        addRenderableWidget(new ShopButton(bpBtnX, bpBtnY, bpBtnW, bpBtnH, Component.literal(bpText), btn -> {
            // The picker screen receives this screen as its return target and calls
            // selectFromInventory with the chosen stack.
            Minecraft.getInstance().setScreen(new PlayerInventoryPickerScreen(this, this::selectFromInventory));
        }));

        // Barter mode toggle button (to the left of inventory button)
        String barterLbl = barterMode
                ? Component.translatable("gui.syvelix.barter_mode").getString()
                : Component.translatable("gui.syvelix.money_mode").getString();
        // The width is measured from the barter label even when the money label is shown, so the
        // button does not resize when it is toggled.
        int barterBW = this.font.width(Component.translatable("gui.syvelix.barter_mode").getString()) + Math.round(12 * sf);
        int barterBX = bpBtnX - barterBW - Math.round(4 * sf);
        addRenderableWidget(new ShopButton(barterBX, searchY, barterBW, searchH, Component.literal(barterLbl), btn -> {
            // Save current qty before toggling
            if (barterMode) {
                // When leaving barter mode, the qty box text is first saved to whichever side is
                // active, so switching back restores it.
                String curQty = qtyBox != null ? qtyBox.getValue() : "1";
                if (selectingSecond) barterGoodsQty = curQty;
                else barterOfferQty = curQty;
            }
            barterMode = !barterMode;
            // Going back to money mode clears the side selection and both locks, but keeps the two
            // chosen items and the saved quantities.
            if (!barterMode) {
                selectingSecond = false;
                offerLocked = false;
                goodsLocked = false;
            }
            btn.setMessage(Component.literal(barterMode
                ? Component.translatable("gui.syvelix.barter_mode").getString()
                : Component.translatable("gui.syvelix.money_mode").getString()));
        }));

        // Sort toggle button (to the left of barter button)
        String sortLbl = Component.translatable("gui.syvelix.sort_label",
                sortMode.getDisplayName()).getString();
        int sortBW = this.font.width(sortLbl) + Math.round(12 * sf);
        int sortBX = barterBX - sortBW - Math.round(4 * sf);
        addRenderableWidget(new ShopButton(sortBX, bpBtnY, sortBW, bpBtnH, Component.literal(sortLbl), btn -> {
            // Cycles to the next sort mode, rewrites the label, and re-sorts; the scroll position
            // is clamped inside applyFilter.
            sortMode = sortMode.next();
            btn.setMessage(Component.literal(Component.translatable("gui.syvelix.sort_label",
                    sortMode.getDisplayName()).getString()));
            applyFilter();
        }));

        // Grid area — top section for item grid
        int sep1Y = searchY + searchH + Math.round(4 * sf);
        // The grid starts just under the separator line drawn below the search row.
        gridTop = sep1Y + Math.round(2 * sf);

        // Info panel — fills remaining space to the right of the grid
        infoLeft = gridX + gridW + Math.round(8 * sf);
        // The info panel takes all remaining width up to the panel's right margin, so its width
        // changes with panelW.
        infoW = (panelLeft + panelW - Math.round(10 * sf)) - infoLeft;
        infoTop = gridTop;

        // Calculate grid height: leave room for JEI + mode bar + split buttons + separators
        int jeiRowH = Math.round(24 * sf);
        int modeBarH = Math.round(20 * sf);
        int btnRowH = Math.round(22 * sf);
        // Total height reserved under the grid for the strip, mode bar, button row and their gaps.
        int bottomFixed = Math.round(4 * sf) + jeiRowH + Math.round(4 * sf) + modeBarH + Math.round(4 * sf) + btnRowH + Math.round(4 * sf) - 23;
        int maxGridBottom = panelTop + panelH - bottomFixed;
        gridH = maxGridBottom - gridTop - Math.round(2 * sf);
        // Integer division gives the number of whole rows that fit, then two are removed; the
        // result is at least 1. For example, a height of 230 with 20 px cells gives 11 - 2 = 9
        // rows.
        gridRows = Math.max(1, gridH / cellH - 2);  // deduct 2 rows of empty space
        // The height is snapped down to whole rows, so the scissor area and scrollbar match the
        // visible cells exactly.
        gridH = gridRows * cellH;
        // The info panel is exactly as tall as the grid, so its bottom lines up with the last grid
        // row.
        infoH = gridH;

        // JEI row
        jeiTop = gridTop + gridH + Math.round(4 * sf);
        // Row height of the strip; items are centred vertically inside it.
        jeiH = Math.round(22 * sf);
        jeiItemW = Math.round(20 * sf);
        jeiItemH = Math.round(20 * sf);

        // Mode bar (price settings) — uses full panel width
        int sep2Y = jeiTop + jeiH + Math.round(2 * sf);
        // The mode bar sits below the strip and its separator, and spans the full panel width.
        modeBarY = sep2Y + Math.round(2 * sf);
        modeBtnH = Math.round(18 * sf);
        modeBtnW = Math.round(60 * sf);
        String modeLabel = Component.translatable("gui.syvelix.mode_label").getString() + ":";
        int modeLabelW = this.font.width(modeLabel);
        int modeLabelX = panelLeft + Math.round(10 * sf);
        // The sell label starts 8 * sf after the "mode:" text, whose width depends on the
        // translation.
        modeSellBtnX = modeLabelX + modeLabelW + Math.round(8 * sf);

        // Price box
        priceBoxW = Math.round(90 * sf);
        priceBoxH = modeBtnH;
        // The price box is right-aligned to the panel with the same 10 * sf margin as the
        // inventory button.
        priceBoxX = panelLeft + panelW - priceBoxW - Math.round(10 * sf);
        priceBoxY = modeBarY;
        priceBox = new EditBox(this.font, priceBoxX + Math.round(2 * sf), priceBoxY + 1,
                priceBoxW - Math.round(4 * sf), priceBoxH - 2, Component.literal(""));
        priceBox.setBordered(false);
        // The digit-only filter and 9-character limit keep any accepted value within int range (at
        // most 999,999,999), so the parse in confirm fails only on empty text.
        priceBox.setMaxLength(9);
        priceBox.setFilter(s -> s.matches("\\d*"));
        // Prefill price for edit mode
        if (editEntry != null) {
            // In edit mode the stored price is shown; in add mode the box starts empty and shows a
            // placeholder.
            priceBox.setValue(String.valueOf(editEntry.price()));
        }
        addRenderableWidget(priceBox);

        // Custom name box — small EditBox to the left of price box
        int modeRight = modeBuyBtnX + modeBtnW;
        // The custom-name box is at least 50 px wide and at most 90 * sf, and sits 4 * sf to the
        // left of the price box.
        customNameW = Math.max(50, Math.min(priceBoxX - modeRight - Math.round(8 * sf), Math.round(90 * sf)));
        customNameX = priceBoxX - customNameW - Math.round(4 * sf);
        customNameY = modeBarY;
        customNameH = modeBtnH;
        customNameBox = new EditBox(this.font, customNameX + Math.round(2 * sf), customNameY + 1,
                customNameW - Math.round(4 * sf), customNameH - 2, Component.literal(""));
        customNameBox.setBordered(false);
        customNameBox.setMaxLength(64);
        addRenderableWidget(customNameBox);

        // Quantity box + unlock button + confirm button — bottom of info panel
        qtyBoxW = Math.round(56 * sf);
        qtyBoxH = priceBoxH;
        // The qty row sits 4 * sf above the bottom of the info panel, and the preview line is
        // drawn just above it.
        qtyBoxY = infoTop + infoH - qtyBoxH - Math.round(4 * sf);

        // Calculate layout from right to left: unlockBtn -> confirmBtn -> qtyBox -> qtyLabel
        int qtyBtnW = Math.round(32 * sf);
        int unlockBtnW = Math.round(32 * sf);
        int gap = Math.round(3 * sf);
        int rightPad = Math.round(4 * sf);

        // Unlock button at the right
        int unlockBtnX = infoLeft + infoW - unlockBtnW - rightPad;
        // Confirm button (locks quantity)
        int qtyCfmX = unlockBtnX - gap - qtyBtnW;
        // Qty box
        qtyBoxX = qtyCfmX - gap - qtyBoxW;

        qtyBox = new EditBox(this.font, qtyBoxX + Math.round(2 * sf), qtyBoxY + 1,
                qtyBoxW - Math.round(4 * sf), qtyBoxH - 2, Component.literal(""));
        qtyBox.setBordered(false);
        // Only digits are accepted, and at most 4 of them, so a typed quantity is never above
        // 9999.
        qtyBox.setFilter(s -> s.matches("\\d*"));
        qtyBox.setMaxLength(4);
        // Prefill qty for edit mode
        if (barterMode) {
            // In barter mode the box shows the saved quantity of the side currently being chosen;
            // in money edit mode it shows the stored quantity, raised to at least 1.
            qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
        } else if (editEntry != null) {
            qtyBox.setValue(String.valueOf(Math.max(1, editEntry.quantity())));
        }
        addRenderableWidget(qtyBox);

        // Confirm button (lock quantity)
        qtyConfirmBtn = new ShopButton(qtyCfmX, qtyBoxY, qtyBtnW, qtyBoxH,
                Component.translatable("gui.syvelix.confirm"), btn -> {
                    // The lock button has effect only in barter mode; onQtyConfirm does nothing in
                    // money mode.
                    onQtyConfirm();
                });
        addRenderableWidget(qtyConfirmBtn);

        // Unlock button (clear lock to reselect)
        unlockBtn = new ShopButton(unlockBtnX, qtyBoxY, unlockBtnW, qtyBoxH,
                Component.translatable("gui.syvelix.unlock"), btn -> {
                    // Only the active side is unlocked; the other side keeps its lock.
                    onUnlock();
                });
        addRenderableWidget(unlockBtn);

        // Reset lock state on init
        offerLocked = false;
        // This runs after the edit prefill, so every init leaves both barter sides unlocked.
        goodsLocked = false;

        // Split buttons row
        int sep3Y = modeBarY + modeBtnH + Math.round(2 * sf);
        btnRowY = sep3Y + Math.round(2 * sf);
        btnW = Math.round(65 * sf);
        btnH = Math.round(18 * sf);
        int btnGap = Math.round(12 * sf);
        // Example with sf = 1: btnW = 65 and btnGap = 12, so confirm spans cx-71 to cx-6 and
        // cancel spans cx+6 to cx+71.
        confirmBtnX = cx - btnW - btnGap / 2;
        backBtnX = cx + btnGap / 2;
        String confirmText = Component.translatable(editIndex >= 0 ? "gui.syvelix.confirm_edit" : "gui.syvelix.confirm_add").getString();
        addRenderableWidget(new ShopButton(confirmBtnX, btnRowY, btnW, btnH, Component.literal(confirmText), btn -> confirm()));
        addRenderableWidget(new ShopButton(backBtnX, btnRowY, btnW, btnH, Component.translatable("gui.syvelix.cancel"), btn -> {
            // Cancel sends nothing and returns straight to the parent screen.
            this.minecraft.setScreen(parentScreen);
        }));
    }

    /** Scroll grid to show the given item. No-op if item is already visible. */
    private void scrollToItem(Item item) {
        // Nothing happens for null or for an item that the current filter hides.
        if (item == null) return;
        int idx = -1;
        for (int i = 0; i < filteredItems.size(); i++) {
            if (filteredItems.get(i).item == item) { idx = i; break; }
        }
        if (idx < 0) return;
        // Because scrollOffset is always a multiple of COLS, dividing by COLS gives the first
        // visible row.
        int visibleStart = scrollOffset / COLS;
        int visibleRows = gridRows;
        int visibleEnd = visibleStart + visibleRows;

        int itemRow = idx / COLS;
        if (itemRow < visibleStart) {
            scrollOffset = itemRow * COLS;
        } else if (itemRow >= visibleEnd) {
            // Scrolling down puts the item in the last visible row. Example: index 50 with 5 rows
            // visible from row 0 is in row 5, so the offset becomes (5 - 5 + 1) * 9 = 9 and rows 1
            // to 5 are shown.
            scrollOffset = (itemRow - visibleRows + 1) * COLS;
        }
        int maxOff = maxScrollOffset();
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOff));
        // After clamping, the offset is snapped back to the start of a row.
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    /** Largest grid offset, rounded up to a full row so the last items can be shown. */
    private int maxScrollOffset() {
        // Example: 100 items and 5 rows show 45 at a time, so over = 55 and (55 + 8) / 9 * 9 = 63.
        // Offset 63 then shows indices 63 to 99.
        int over = Math.max(0, filteredItems.size() - COLS * gridRows);
        return (over + COLS - 1) / COLS * COLS;
    }

    /**
     * The empty override means the screen adds no backdrop of its own; the rounded panel drawn in
     * render is the only background.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    private void onQtyConfirm() {
        // An empty box counts as a quantity of "1".
        String val = qtyBox != null ? qtyBox.getValue() : "1";
        if (val.isEmpty()) val = "1";

        if (barterMode) {
            // Barter mode: lock current qty, switch to selecting the other item
            if (selectingSecond) {
                barterGoodsQty = val;
                goodsLocked = true;
            } else {
                barterOfferQty = val;
                offerLocked = true;
            }
            // Once both sides are locked the active side stays as it is. Otherwise the focus moves
            // to the other side and its saved quantity is loaded into the box.
            if (offerLocked && goodsLocked) return;  // both done
            selectingSecond = !selectingSecond;
            if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
        }
    }

    /** Unlock: clear the lock so user can reselect item and re-enter qty. */
    private void onUnlock() {
        // In money mode there are no locks, so unlocking is ignored.
        if (!barterMode) return;
        String curQty = qtyBox != null ? qtyBox.getValue() : "1";
        if (selectingSecond) {
            barterGoodsQty = curQty;
            goodsLocked = false;
        } else {
            barterOfferQty = curQty;
            offerLocked = false;
        }
        if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
    }

    /**
     * Callback for the inventory picker. In barter mode it fills the goods slot only while the
     * goods side is active; otherwise it fills the offer or money item.
     */
    public void selectFromInventory(ItemStack stack) {
        if (stack.isEmpty()) return;
        if (barterMode && selectingSecond) {
            secondSelectedItem = stack.getItem();
        } else {
            selectedItem = stack.getItem();
        }
        scrollToItem(stack.getItem());
        // Clearing the search makes the chosen item findable again in the unfiltered grid.
        if (searchBox != null) searchBox.setValue("");
    }

    private boolean isItemInPlayerInventory(net.minecraft.world.item.Item item) {
        // With no client player, no item is marked as owned.
        if (this.minecraft.player == null) return false;
        // Only the main inventory list is scanned, stopping at the first non-empty stack of the
        // same item.
        for (ItemStack s : this.minecraft.player.getInventory().items) {
            if (!s.isEmpty() && s.getItem() == item) return true;
        }
        return false;
    }

    private void confirm() {
        // Pressing confirm also locks the active side with the current text, so there is no need
        // to press the small lock button first.
        if (barterMode) {
            // Save current qty to the corresponding side
            String cur = qtyBox != null ? qtyBox.getValue() : "1";
            if (selectingSecond) {
                barterGoodsQty = cur;
                goodsLocked = true;
            } else {
                barterOfferQty = cur;
                offerLocked = true;
            }
            // Validate barter
            if (selectedItem == null || secondSelectedItem == null) return;
            int offerQty, goodsQty;
            // Non-numbers become 1 and values are clamped to 1 to 9999. For example "0" becomes 1,
            // and an empty string fails to parse and becomes 1.
            try { offerQty = Integer.parseInt(barterOfferQty); if (offerQty < 1) offerQty = 1; if (offerQty > 9999) offerQty = 9999; } catch (NumberFormatException e) { offerQty = 1; }
            try { goodsQty = Integer.parseInt(barterGoodsQty); if (goodsQty < 1) goodsQty = 1; if (goodsQty > 9999) goodsQty = 9999; } catch (NumberFormatException e) { goodsQty = 1; }
            ResourceLocation offerId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(selectedItem);
            ResourceLocation goodsId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(secondSelectedItem);
            String cName = customNameBox != null ? customNameBox.getValue().trim() : "";
            String action = editIndex >= 0 ? "edit_barter_item" : "add_barter_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            // The barter payload carries the goods id and quantity, the offer quantity, the custom
            // name and the market position, with the trade type fixed at SELL and the offer id and
            // quantity added at the end.
            PacketDistributor.sendToServer(new PlayerShopEditPayload(
                    action, idx, goodsId, goodsQty, offerQty, cName, marketPos,
                    ShopEntry.TradeType.SELL, offerId, offerQty));
        } else {
            // Normal mode
            if (selectedItem == null) return;
            int price;
            // Negative prices are raised to 0. An empty price box makes the parse throw, and the
            // method returns without sending or leaving the screen.
            try { price = Integer.parseInt(priceBox != null ? priceBox.getValue() : "0"); if (price < 0) price = 0; } catch (NumberFormatException e) { return; }
            int qty;
            try { qty = Integer.parseInt(qtyBox != null ? qtyBox.getValue() : "1"); if (qty < 1) qty = 1; if (qty > 9999) qty = 9999; } catch (NumberFormatException e) { qty = 1; }
            ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(selectedItem);
            String action = editIndex >= 0 ? "edit_item" : "add_item";
            int idx = editIndex >= 0 ? editIndex : -1;
            String cName = customNameBox != null ? customNameBox.getValue().trim() : "";
            // The money payload uses the "add_item" or "edit_item" action together with the trade
            // type kept from init.
            PacketDistributor.sendToServer(new PlayerShopEditPayload(
                    action, idx, id, price, qty, cName, marketPos, tradeType));
        }
        this.minecraft.setScreen(parentScreen);
        // The parent is made the current screen first and then asked to reload its entries.
        parentScreen.refreshFromConfig();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Panel
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        // Orange one-pixel accent along the top edge of the panel, inset 2 px to match the cut
        // corners.
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        // Floating title tab
        int tabW = this.font.width(this.title) + Math.round(16 * sf);
        int tabH = Math.round(14 * sf);
        int tabX = panelLeft + Math.round(10 * sf);
        // The tab is raised above the panel top by its height minus 2 * sf, so it overlaps the
        // panel's top edge.
        int tabY = panelTop - tabH + Math.round(2 * sf);
        fillRoundedRect(g, tabX, tabY, tabW, tabH + 1, 0xFF444444);
        // This strip in the panel colour covers the tab's bottom edge, so the tab looks joined to
        // the panel.
        g.fill(tabX + 2, tabY + tabH, tabX + tabW - 2, tabY + tabH + 1, 0xFF333333);
        g.drawString(this.font, this.title, tabX + (tabW - this.font.width(this.title)) / 2,
                tabY + (tabH - this.font.lineHeight) / 2 + 1, 0xFFFFAA);

        // Widgets are drawn after the panel background, so they appear on top of it. The outlines
        // and placeholder text drawn afterwards are layered over the borderless EditBoxes.
        super.render(g, mx, my, pt);

        // Search box
        boolean searchFocused = searchBox != null && searchBox.isFocused();
        drawBox(g, searchX, searchY, searchW, searchH, searchFocused);
        // The placeholder text is shown only while the box is empty and unfocused, so it never
        // overlaps typed text or the cursor.
        if (searchBox != null && searchBox.getValue().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(g, this.font, Component.translatable("gui.syvelix.search_items").getString(),
                    searchX + Math.round(6 * sf), searchY + Math.round(3 * sf), searchW - Math.round(12 * sf), 0x777777);
        }

        // Tooltip for open inventory button
        if (mx >= bpBtnX && mx <= bpBtnX + bpBtnW && my >= bpBtnY && my <= bpBtnY + bpBtnH)
            g.renderTooltip(this.font, Component.translatable("gui.syvelix.click_to_inventory"), mx, my);

        // Top separator above grid (visual separation)
        int sep1Y = searchY + searchH + Math.round(4 * sf);
        g.fill(panelLeft + 4, sep1Y, panelLeft + panelW - 4, sep1Y + 1, SEP_COLOR);

        // Grid
        g.enableScissor(gridX, gridTop, gridX + gridW, gridTop + gridH);
        // Only the visible window of filteredItems is drawn, stopping early on the last partial
        // screen.
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int i = scrollOffset; i < endIdx; i++) {
            int local = i - scrollOffset;
            int col = local % COLS;
            int row = local / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;
            boolean hovered = mx >= x && mx < x + cellW && my >= y && my < y + cellH;
            boolean sel = (filteredItems.get(i).item == selectedItem);
            // The selected cell gets a translucent blue fill and a hovered cell a faint white
            // fill; selection wins when both apply.
            if (sel) g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, 0x404488FF);
            else if (hovered) g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, 0x30FFFFFF);
            // Selected border
            if (sel) {
                int c = 0xFF4488FF;
                g.fill(x + 2, y, x + cellW - 2, y + 1, c);
                g.fill(x + 2, y + cellH - 1, x + cellW - 2, y + cellH, c);
                g.fill(x, y + 2, x + 1, y + cellH - 2, c);
                g.fill(x + cellW - 1, y + 2, x + cellW, y + cellH - 2, c);
            }
            // The 16 px icon is centred in the cell; with a 20 px cell it is inset by 2 px on each
            // side.
            g.renderFakeItem(new ItemStack(filteredItems.get(i).item), x + (cellW - 16) / 2, y + (cellH - 16) / 2);
            // Marker for items in player's inventory
            if (isItemInPlayerInventory(filteredItems.get(i).item))
                g.fill(x + cellW - 5, y + cellH - 5, x + cellW - 1, y + cellH - 1, 0x88FFAA00);
        }
        g.disableScissor();

        // Scrollbar for item grid
        int vis = COLS * gridRows;
        int max = maxScrollOffset();
        // The scrollbar is drawn only when there is more than one screen of items.
        if (max > 0) {
            int sbX = gridX + gridW + 2, sbW = 3;
            g.fill(sbX, gridTop, sbX + sbW, gridTop + gridH, 0x80333333);
            // The thumb height is proportional to the visible share, with a minimum of 6 px.
            // Example: a 100 px grid showing 45 of 100 items gives a 45 px thumb.
            int th = Math.max(6, (int)((double)gridH * vis / filteredItems.size()));
            // The thumb moves over the leftover track (gridH minus thumb height) in proportion to
            // scrollOffset / max.
            int ty = gridTop + (int)((double)(gridH - th) * scrollOffset / max);
            g.fill(sbX, ty, sbX + sbW, ty + th, 0xCCAAAAAA);
        }

        // Info panel background
        g.fill(infoLeft, infoTop, infoLeft + infoW, infoTop + infoH, 0x44222222);

        // Barter mode always draws the two-sided view, even when neither item has been chosen yet.
        if (barterMode) {
            // Split info panel in the middle — offer item left, goods item right
            renderBarterInfo(g);
        } else if (selectedItem != null) {
            ItemStack selStack = new ItemStack(selectedItem);
            int iconSize = Math.round(32 * sf);
            int iconX = infoLeft + (infoW - iconSize) / 2;
            int iconY = infoTop + Math.round(8 * sf);
            g.renderFakeItem(selStack, iconX, iconY);

            String customName = customNameBox != null ? customNameBox.getValue().trim() : "";
            // A non-blank custom name replaces the item's hover name in the preview, matching what
            // will be sent.
            String rawName = customName.isEmpty() ? selStack.getHoverName().getString() : customName;
            int nameY = iconY + iconSize + Math.round(6 * sf);
            int nameMaxW = infoW - Math.round(8 * sf);
            FontUtil.drawAutoFitCentered(g, this.font, rawName, infoLeft + infoW / 2, nameY, nameMaxW, 0x88CCFF);

            net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(selectedItem);
            String idStr = id.toString();
            int idY = nameY + Math.round(10 * sf);
            FontUtil.drawAutoFitCentered(g, this.font, idStr, infoLeft + infoW / 2, idY, infoW - Math.round(8 * sf), 0x888888);

            // In-inventory label
            int detailY = idY;
            // When the selected item is in the inventory, an extra owned line is drawn under the
            // id.
            if (isItemInPlayerInventory(selectedItem)) {
                String owned = Component.translatable("gui.syvelix.in_inventory").getString();
                FontUtil.drawAutoFitCentered(g, this.font, owned, infoLeft + infoW / 2, idY + Math.round(10 * sf), infoW - Math.round(8 * sf), 0x88FFAA);
                detailY = idY + Math.round(10 * sf);
            }
        } else {
            String hint = Component.translatable("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, this.font, hint, infoLeft + infoW / 2, infoTop + infoH / 2, infoW - Math.round(8 * sf), 0x777777);
        }

        // Price/barter preview above qty box
        int previewY = qtyBoxY - this.font.lineHeight - Math.round(2 * sf);
        String priceVal = priceBox != null ? priceBox.getValue() : "";
        String qtyVal = qtyBox != null ? qtyBox.getValue() : "1";
        if (barterMode) {
            // Preview: offer -> goods with quantities
            String offerName = selectedItem != null ? selectedItem.getName(new ItemStack(selectedItem)).getString() : "?";
            String goodsName = secondSelectedItem != null ? secondSelectedItem.getName(new ItemStack(secondSelectedItem)).getString() : "?";
            // Locked sides show their saved quantity
            String offerQtyStr = offerLocked ? "x" + barterOfferQty : "";
            String goodsQtyStr = goodsLocked ? "x" + barterGoodsQty : "";
            String curQtyStr = "x" + qtyVal;
            String preview;
            if (!selectingSecond) {
                // Currently selecting offer
                preview = offerName + curQtyStr + " \u2192 " + goodsName + goodsQtyStr;
            } else {
                // Selecting goods
                preview = offerName + offerQtyStr + " \u2192 " + goodsName + curQtyStr;
            }
            FontUtil.drawAutoFitText(g, this.font, preview, infoLeft + Math.round(4 * sf), previewY,
                    infoW - Math.round(8 * sf), 0xFFD700);
        } else if (selectedItem != null) {
            String itemName = selectedItem.getName(new ItemStack(selectedItem)).getString();
            // A quantity of 1 or an empty box adds no suffix. For example price "50" with qty "3"
            // gives a yen sign, 50, an arrow, the item name and "x3".
            String qtyStr = (!qtyVal.isEmpty() && !qtyVal.equals("1")) ? "x" + qtyVal : "";
            String preview = "\u00a5" + (priceVal.isEmpty() ? "0" : priceVal) + " \u2192 " + itemName + qtyStr;
            FontUtil.drawAutoFitText(g, this.font, preview, infoLeft + Math.round(4 * sf), previewY,
                    infoW - Math.round(8 * sf), 0xFFD700);
        }

        // Separator above JEI
        int sep2Y = jeiTop + jeiH + Math.round(2 * sf);
        g.fill(panelLeft + 4, sep2Y, panelLeft + panelW - 4, sep2Y + 1, SEP_COLOR);

        // Render JEI row
        renderJeiRow(g, mx, my);

        // Separator above mode bar
        int sep3Y = modeBarY + modeBtnH + Math.round(2 * sf);
        g.fill(panelLeft + 4, sep3Y, panelLeft + panelW - 4, sep3Y + 1, SEP_COLOR);

        // Mode bar
        int modeLabelX = panelLeft + Math.round(10 * sf);
        String modeLbl = Component.translatable("gui.syvelix.mode_label").getString() + ":";
        // Only the sell label is drawn in the mode bar, centred where the first mode button would
        // start.
        g.drawString(this.font, modeLbl, modeLabelX, modeBarY + (modeBtnH - this.font.lineHeight) / 2, 0xCCCCCC);

        // Sell label
        FontUtil.drawAutoFitCentered(g, this.font, Component.translatable("gui.syvelix.sell_label").getString(),
                modeSellBtnX + modeBtnW / 2, modeBarY + (modeBtnH - this.font.lineHeight) / 2, modeBtnW - 4, 0xFFFFFF);

        // Price box
        boolean priceFocused = priceBox != null && priceBox.isFocused();
        drawBox(g, priceBoxX, priceBoxY, priceBoxW, priceBoxH, priceFocused);
        if (priceBox != null && priceBox.getValue().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(g, this.font, Component.translatable("gui.syvelix.enter_price").getString(),
                    priceBoxX + Math.round(6 * sf), priceBoxY + Math.round(3 * sf),
                    priceBoxW - Math.round(12 * sf), 0x777777);
        }

        // Custom name box
        boolean nameFocused = customNameBox != null && customNameBox.isFocused();
        drawBox(g, customNameX, customNameY, customNameW, customNameH, nameFocused);
        if (customNameBox != null && customNameBox.getValue().isEmpty() && !nameFocused) {
            FontUtil.drawAutoFitText(g, this.font, Component.translatable("gui.syvelix.custom_name").getString(),
                    customNameX + Math.round(6 * sf), customNameY + Math.round(3 * sf),
                    customNameW - Math.round(12 * sf), 0x777777);
        }

        // Quantity box + label
        boolean qtyFocused = qtyBox != null && qtyBox.isFocused();
        // The label follows the active barter side, or is the plain quantity label in money mode.
        String qtyLabel = barterMode
            ? (selectingSecond
                ? Component.translatable("gui.syvelix.goods_qty").getString()
                : Component.translatable("gui.syvelix.offer_qty").getString())
            : Component.translatable("gui.syvelix.quantity_label").getString();
        int qtyLabelW = this.font.width(qtyLabel);
        // The label is right-aligned 4 * sf to the left of the qty box and auto-fitted into the
        // space between them.
        int qtyLabelX = qtyBoxX - qtyLabelW - Math.round(4 * sf);
        FontUtil.drawAutoFitText(g, this.font, qtyLabel, qtyLabelX, qtyBoxY + (qtyBoxH - this.font.lineHeight) / 2,
                qtyBoxX - qtyLabelX - Math.round(2 * sf), 0xCCCCCC);

        drawBox(g, qtyBoxX, qtyBoxY, qtyBoxW, qtyBoxH, qtyFocused);
        if (qtyBox != null && qtyBox.getValue().isEmpty() && !qtyFocused) {
            FontUtil.drawAutoFitText(g, this.font, Component.translatable("gui.syvelix.quantity_hint").getString(),
                    qtyBoxX + Math.round(6 * sf), qtyBoxY + Math.round(3 * sf),
                    qtyBoxW - Math.round(12 * sf), 0x777777);
        }

    }

    /** Render split info panel for barter mode — offer (left) and goods (right) */
    private void renderBarterInfo(GuiGraphics g) {
        // The info panel is split in two equal halves: the offer on the left and the goods on the
        // right.
        int half = infoW / 2;
        int iconSize = Math.round(24 * sf);
        int iconY = infoTop + Math.round(16 * sf);

        Item offerItem = selectedItem;
        Item goodsItem = secondSelectedItem;

        // Section labels — show lock status and selection state
        String offerLabel = offerLocked
            ? Component.translatable("gui.syvelix.offer_locked").getString()
            : (selectingSecond
                ? Component.translatable("gui.syvelix.offer").getString()
                : Component.translatable("gui.syvelix.offer_selecting").getString());
        String goodsLabel = goodsLocked
            ? Component.translatable("gui.syvelix.goods_locked").getString()
            : (!selectingSecond
                ? Component.translatable("gui.syvelix.goods").getString()
                : Component.translatable("gui.syvelix.goods_selecting").getString());
        // The active side's label is orange and the inactive side's label is grey.
        FontUtil.drawAutoFitCentered(g, font, offerLabel, infoLeft + half / 2, infoTop + Math.round(4 * sf), half - 4, selectingSecond ? 0x888888 : 0xFFAA00);
        FontUtil.drawAutoFitCentered(g, font, goodsLabel, infoLeft + half + half / 2, infoTop + Math.round(4 * sf), half - 4, selectingSecond ? 0xFFAA00 : 0x888888);

        // Offer (left)
        if (offerItem != null) {
            ItemStack s1 = new ItemStack(offerItem);
            int ix1 = infoLeft + (half - iconSize) / 2;
            g.renderFakeItem(s1, ix1, iconY);
            // Border: locked=green, active=blue, waiting=gray
            int borderCol = offerLocked ? 0xFF44FF44 : (selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix1, iconY, iconSize, borderCol);
            String name1 = offerItem.getName(s1).getString();
            int nameY1 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, font, name1, infoLeft + half / 2, nameY1, half - 4, offerLocked ? 0x88FF88 : (selectingSecond ? 0x888888 : 0x88CCFF));
            // Show qty under name if locked
            if (offerLocked) {
                String qtyStr = "x" + barterOfferQty;
                FontUtil.drawAutoFitCentered(g, font, qtyStr, infoLeft + half / 2, nameY1 + Math.round(8 * sf), half - 4, 0x88FF88);
            }
        } else {
            // An empty inactive side shows the locked hint, and an empty active side shows the
            // select hint.
            String hint = selectingSecond
                ? Component.translatable("gui.syvelix.locked").getString()
                : Component.translatable("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, font, hint, infoLeft + half / 2, iconY + iconSize / 2, half - 4, 0x777777);
        }

        // Arrow in middle
        String arrow = " \u2192 ";
        // The arrow is centred on the dividing line between the halves, level with the icons'
        // middle.
        int arrowX = infoLeft + half - font.width(arrow) / 2;
        int arrowY = iconY + iconSize / 2 - font.lineHeight / 2;
        g.drawString(font, arrow, arrowX, arrowY, 0xFFAA00);

        // Goods (right)
        if (goodsItem != null) {
            ItemStack s2 = new ItemStack(goodsItem);
            int ix2 = infoLeft + half + (half - iconSize) / 2;
            g.renderFakeItem(s2, ix2, iconY);
            // Border: locked=green, active=blue, waiting=gray
            int borderCol = goodsLocked ? 0xFF44FF44 : (!selectingSecond ? 0xFF888888 : 0xFF4488FF);
            drawItemBorderColor(g, ix2, iconY, iconSize, borderCol);
            String name2 = goodsItem.getName(s2).getString();
            int nameY2 = iconY + iconSize + 2;
            FontUtil.drawAutoFitCentered(g, font, name2, infoLeft + half + half / 2, nameY2, half - 4, goodsLocked ? 0x88FF88 : (!selectingSecond ? 0x888888 : 0x88CCFF));
            // Show qty under name if locked
            if (goodsLocked) {
                String qtyStr = "x" + barterGoodsQty;
                FontUtil.drawAutoFitCentered(g, font, qtyStr, infoLeft + half + half / 2, nameY2 + Math.round(8 * sf), half - 4, 0x88FF88);
            }
        } else {
            String hint = !selectingSecond
                ? Component.translatable("gui.syvelix.locked").getString()
                : Component.translatable("gui.syvelix.select_item_hint").getString();
            FontUtil.drawAutoFitCentered(g, font, hint, infoLeft + half + half / 2, iconY + iconSize / 2, half - 4, 0x777777);
        }
    }

    /** Draw a 1px border around an item icon with a custom color. */
    private void drawItemBorderColor(GuiGraphics g, int x, int y, int size, int color) {
        // The four fills are the top, bottom, left and right edges, each one pixel thick, covering
        // the full square.
        g.fill(x, y, x + size, y + 1, color);
        g.fill(x, y + size - 1, x + size, y + size, color);
        g.fill(x, y, x + 1, y + size, color);
        g.fill(x + size - 1, y, x + size, y + size, color);
    }

    /** Draw a 1px dark gray border around an item icon. */
    private void drawItemBorder(GuiGraphics g, int x, int y, int size) {
        int col = 0xFF444444;
        g.fill(x, y, x + size, y + 1, col);
        g.fill(x, y + size - 1, x + size, y + size, col);
        g.fill(x, y, x + 1, y + size, col);
        g.fill(x + size - 1, y, x + size, y + size, col);
    }

    /**
     * Does nothing when the filter matches nothing. Otherwise it draws as many slots as fit across
     * the panel.
     */
    private void renderJeiRow(GuiGraphics g, int mx, int my) {
        if (filteredItems.isEmpty()) return;
        int jeiStartX = panelLeft + Math.round(10 * sf);
        // Each slot takes jeiItemW + 1 px. With sf = 1 and a 440 px panel this gives (440 - 20) /
        // 21 = 20 slots.
        int maxInRow = (panelW - Math.round(20 * sf)) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);
        // Clamping here keeps the strip full after the filter shrinks the list; for example 25
        // items and 20 slots allow offsets 0 to 5.
        jeiOffset = Math.min(jeiOffset, Math.max(0, filteredItems.size() - maxInRow));
        jeiOffset = Math.max(0, jeiOffset);

        for (int i = 0; i < maxInRow && (jeiOffset + i) < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            boolean hover = mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH;
            boolean sel = (filteredItems.get(idx).item == selectedItem);
            if (sel) g.fill(x, y, x + jeiItemW, y + jeiItemH, 0x404488FF);
            else if (hover) g.fill(x, y, x + jeiItemW, y + jeiItemH, 0x30FFFFFF);
            // Mini border
            g.fill(x + 2, y, x + jeiItemW - 2, y + 1, 0x66444444);
            g.fill(x + 2, y + jeiItemH - 1, x + jeiItemW - 2, y + jeiItemH, 0x66444444);
            g.fill(x, y + 2, x + 1, y + jeiItemH - 2, 0x66444444);
            g.fill(x + jeiItemW - 1, y + 2, x + jeiItemW, y + jeiItemH - 2, 0x66444444);
            g.renderFakeItem(new ItemStack(filteredItems.get(idx).item), x + (jeiItemW - 16) / 2, y + (jeiItemH - 16) / 2);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets such as buttons and EditBoxes get the click first; the checks below run only
        // when no widget used it.
        if (super.mouseClicked(mx, my, button)) return true;

        // Grid click
        int endIdx = Math.min(scrollOffset + COLS * gridRows, filteredItems.size());
        for (int i = scrollOffset; i < endIdx; i++) {
            int col = (i - scrollOffset) % COLS;
            int row = (i - scrollOffset) / COLS;
            int x = gridX + col * cellW;
            int y = gridTop + row * cellH;
            if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
                net.minecraft.world.item.Item clicked = filteredItems.get(i).item;
                // In barter mode a click fills only the active side, and only while that side is
                // unlocked. Clicks on a locked side are consumed but change nothing.
                if (barterMode) {
                    if (selectingSecond) {
                        if (!goodsLocked) secondSelectedItem = clicked;
                    } else {
                        if (!offerLocked) selectedItem = clicked;
                    }
                } else {
                    // Right-click the selected item to deselect it
                    if (button == 1 && clicked == selectedItem) {
                        selectedItem = null;
                    } else {
                        selectedItem = clicked;
                    }
                }
                scrollToItem(clicked);
                return true;
            }
        }

        // Click on scrollbar
        int vis = COLS * gridRows;
        int max = maxScrollOffset();
        if (max > 0) {
            int sbX = gridX + gridW + 2, sbW = 3;
            if (mx >= sbX && mx < sbX + sbW && my >= gridTop && my < gridTop + gridH) {
                // Check if clicking on thumb — start drag
                int th = Math.max(6, (int)((double)gridH * vis / Math.max(1, filteredItems.size())));
                int oldThumbY = gridTop + (int)((double)(gridH - th) * scrollOffset / max);
                if (my >= oldThumbY && my <= oldThumbY + th) {
                    isDraggingScrollbar = true;
                    dragStartMouseY = (int)my;
                    dragStartOffset = scrollOffset;
                } else {
                    // Click on track: jump to clicked position
                    scrollOffset = (int)((my - gridTop) / gridH * max);
                    scrollOffset = Math.max(0, Math.min(scrollOffset, max));
                    scrollOffset = (scrollOffset / COLS) * COLS;
                }
                return true;
            }
        }

        // Barter mode: clicking info panel
        if (barterMode && mx >= infoLeft && mx < infoLeft + infoW && my >= infoTop && my < infoTop + infoH) {
            int half = infoW / 2;
            int iconSize = Math.round(24 * sf);
            int iconY = infoTop + Math.round(16 * sf);
            // The clickable item area covers the icon, the name line and room for the locked
            // quantity line.
            int itemBottom = iconY + iconSize + font.lineHeight + Math.round(12 * sf);
            boolean onLeftItem = mx >= infoLeft && mx < infoLeft + half && my >= iconY && my < itemBottom;
            boolean onRightItem = mx >= infoLeft + half && mx < infoLeft + infoW && my >= iconY && my < itemBottom;
            if (onLeftItem && selectedItem != null) {
                scrollToItem(selectedItem);
                return true;
            }
            if (onRightItem && secondSelectedItem != null) {
                scrollToItem(secondSelectedItem);
                return true;
            }
            // Switch between offer and goods side
            boolean newSelecting = mx >= infoLeft + infoW / 2;
            if (newSelecting != selectingSecond) {
                // Save current qty
                String curQty = qtyBox != null ? qtyBox.getValue() : "1";
                if (selectingSecond) barterGoodsQty = curQty;
                else barterOfferQty = curQty;
                selectingSecond = newSelecting;
                if (qtyBox != null) qtyBox.setValue(selectingSecond ? barterGoodsQty : barterOfferQty);
            }
            // In barter mode every click inside the info panel is consumed, even if it changes
            // nothing.
            return true;
        }

        // JEI row click
        boolean jeiClicked = clickJeiRow(mx, my, button);
        if (jeiClicked) return true;

        // Click info panel to scroll to selected item
        if (!barterMode && selectedItem != null
                && mx >= infoLeft && mx < infoLeft + infoW
                && my >= infoTop && my < infoTop + infoH) {
            scrollToItem(selectedItem);
            return true;
        }

        // Defocus edit boxes
        for (net.minecraft.client.gui.components.events.GuiEventListener w : this.children()) {
            // A click that hits nothing clears focus from every EditBox, so typed letters then go
            // to the search box via charTyped.
            if (w instanceof EditBox eb) eb.setFocused(false);
        }
        // Also defocus price box in barter mode
        if (barterMode && priceBox != null) priceBox.setFocused(false);
        return false;
    }

    /**
     * Uses the same slot geometry as renderJeiRow, so the click targets match what was drawn at
     * the current jeiOffset.
     */
    private boolean clickJeiRow(double mx, double my, int button) {
        if (filteredItems.isEmpty()) return false;
        int jeiStartX = panelLeft + Math.round(10 * sf);
        int maxInRow = (panelW - Math.round(20 * sf)) / (jeiItemW + 1);
        maxInRow = Math.max(1, maxInRow);

        for (int i = 0; i < maxInRow && (jeiOffset + i) < filteredItems.size(); i++) {
            int idx = jeiOffset + i;
            int x = jeiStartX + i * (jeiItemW + 1);
            int y = jeiTop + (jeiH - jeiItemH) / 2;
            if (mx >= x && mx < x + jeiItemW && my >= y && my < y + jeiItemH) {
                net.minecraft.world.item.Item clicked = filteredItems.get(idx).item;
                if (barterMode) {
                    if (selectingSecond) { if (!goodsLocked) secondSelectedItem = clicked; }
                    else { if (!offerLocked) selectedItem = clicked; }
                } else {
                    // Unlike the grid, a strip click in money mode always selects and never
                    // deselects.
                    selectedItem = clicked;
                }
                // Selecting from the strip also scrolls the grid to show the item.
                scrollToItem(clicked);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // While dragging, all drag events go to the scrollbar and none reach the widgets.
        if (isDraggingScrollbar) {
            int vis = COLS * gridRows;
            int max = maxScrollOffset();
            if (max > 0) {
                int th = Math.max(6, (int)((double)gridH * vis / Math.max(1, filteredItems.size())));
                int trackH = gridH - th;
                double delta = my - dragStartMouseY;
                // Mouse movement is scaled from track pixels to offset. Example: a 55 px track,
                // max 63, and 30 px down from offset 0 gives 34, snapped to 27.
                int newOffset = dragStartOffset + (int)(delta / trackH * max);
                scrollOffset = Math.max(0, Math.min(newOffset, max));
                scrollOffset = (scrollOffset / COLS) * COLS;
            }
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any release ends a scrollbar drag, wherever the pointer is.
        isDraggingScrollbar = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // The panel is split at its centre: the wheel over the left half scrolls the grid by one
        // row, and over the right half it moves the strip by one item.
        int halfW = panelLeft + panelW / 2;
        if (mx < halfW) {
            int max = maxScrollOffset();
            if (sy < 0) scrollOffset = Math.min(scrollOffset + COLS, max);
            else if (sy > 0) scrollOffset = Math.max(0, scrollOffset - COLS);
        } else {
            int maxInRow = (panelW - Math.round(20 * sf)) / (jeiItemW + 1);
            maxInRow = Math.max(1, maxInRow);
            // The strip offset is capped so the last slot never goes past the end of the list.
            if (sy < 0) jeiOffset = Math.min(jeiOffset + 1, Math.max(0, filteredItems.size() - maxInRow));
            else if (sy > 0) jeiOffset = Math.max(0, jeiOffset - 1);
        }
        // Wheel events are always consumed, so nothing behind this screen receives them.
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Focused search box handles its own input
        if (searchBox != null && searchBox.isFocused()) {
            return super.charTyped(codePoint, modifiers);
        }
        // Other edit boxes (price, custom name, qty) keep their own focus
        boolean otherFocused = (priceBox != null && priceBox.isFocused())
                || (customNameBox != null && customNameBox.isFocused())
                || (qtyBox != null && qtyBox.isFocused());
        if (otherFocused) {
            return super.charTyped(codePoint, modifiers);
        }
        // Forward letter/digit/space to search box even if unfocused
        if (Character.isLetterOrDigit(codePoint) || codePoint == ' ') {
            if (searchBox != null) {
                // setValue fires the search responder, which resets both scroll positions and
                // re-filters.
                searchBox.setValue(searchBox.getValue() + codePoint);
                // responder auto-calls applyFilter via setValue
            }
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Focused search box handles its own keys
        if (searchBox != null && searchBox.isFocused()) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // Other edit boxes keep their own focus
        boolean otherFocused = (priceBox != null && priceBox.isFocused())
                || (customNameBox != null && customNameBox.isFocused())
                || (qtyBox != null && qtyBox.isFocused());
        if (otherFocused) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // Escape closes
        if (keyCode == 256) {
            this.minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private void applyFilter() {
        String lower = searchQuery.toLowerCase();
        // An item matches when its id contains the query or PinyinUtil.matches accepts its
        // lowercased name; an empty query keeps every item. The result is then sorted by the
        // current sort mode.
        filteredItems = allItems.stream()
                .filter(info -> lower.isEmpty()
                        || info.id.toString().contains(lower)
                        || PinyinUtil.matches(info.nameLower, lower))
                .sorted(ItemSortUtil.comparator(sortMode, info -> info.id, info -> info.nameLower))
                .collect(java.util.stream.Collectors.toList());
        // This must follow the new filteredItems, because the maximum offset depends on its size;
        // a shorter list pulls the offset back into range on a row boundary.
        int max = maxScrollOffset();
        scrollOffset = Math.min(scrollOffset, max);
        scrollOffset = (scrollOffset / COLS) * COLS;
    }

    private void rebuildItems() {
        allItems.clear();
        // The registry is walked in its own order; applyFilter does the sorting.
        var reg = net.minecraft.core.registries.BuiltInRegistries.ITEM;
        for (var item : reg) {
            ResourceLocation id = reg.getKey(item);
            // Air is skipped because it has no icon to pick.
            if (id != null && !id.toString().equals("minecraft:air")) {
                String nameStr = item.getName(new ItemStack(item)).getString();
                allItems.add(new ItemInfo(item, id, item.getName(new ItemStack(item)), nameStr.toLowerCase(),
                        PinyinUtil.toPinyin(nameStr).toLowerCase()));
            }
        }
        applyFilter();
    }

    /**
     * The outline leaves 2 px gaps at each corner, so the box looks rounded; it is brighter when
     * the box is focused.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills, one inset horizontally and one inset vertically, leave the 2 px
     * corners empty and give a cut-corner rectangle.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
