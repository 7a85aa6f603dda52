/*
 * Client screen for browsing the player shops of one market block. On init it asks the server for
 * every shop's data, which arrives through updateShopData or updateData and fills a sorted owner
 * list on the left and a 6 by 4 item grid on the right. Selecting an owner reloads allEntries from
 * the shared allShops map, and filterEntries derives filteredEntries from it using the search
 * text. Rendering, clicks, scrolling and tooltips all recompute the same layout from the fields
 * that init sets. In the viewer's own shop the grid gets an extra add slot and a right-click edit
 * menu, whose actions go to the server as edit payloads followed by a fresh data request, plus a
 * name box with lock and clear buttons.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.playershop.network.PlayerShopEditPayload;
import com.syvelix.mod.playershop.network.PlayerShopNamePayload;
import com.syvelix.mod.playershop.network.PlayerShopOpenPayload;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.ShopUI;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class PlayerShopScreen extends Screen {

    /**
     * Position of the market block; it is sent with every open, name and edit payload and passed
     * to the trade and picker screens, so all requests from this screen refer to the same market.
     */
    private final BlockPos marketPos;

    /**
     * Base sizes at scale 1; init replaces them, so they only apply before the first init runs.
     */
    private int imageWidth = 420, imageHeight = 260;
    private int leftPanelW = 100;
    private int shopEntryHeight = 14;

    /**
     * Owner UUID mapped to that owner's shop info, replaced wholesale on each update;
     * onNamePayloadHandled swaps in a new info for a single owner without a full refresh.
     */
    private Map<UUID, PlayerShopConfig.PlayerShopInfo> allShops = new HashMap<>();
    /**
     * For each owner, item id text mapped to a stock count; getStockForEntry returns 0 when either
     * level is missing.
     */
    private Map<UUID, Map<String, Integer>> allStockCounts = new HashMap<>();
    /**
     * Owners reported as unloaded; the item tooltip adds a warning line when the selected owner is
     * in this set.
     */
    private Set<UUID> allUnloadedOwners = new HashSet<>();
    /**
     * Display order of the left list: the viewer's own shop first if present, then named shops,
     * then unnamed ones. Row positions are indices into it minus shopListScrollOffset.
     */
    private List<UUID> sortedShopKeys = new ArrayList<>();

    /**
     * Owner whose shop is shown. It stays null until the first data update picks the first sorted
     * key, and it is kept even when later data no longer contains it, in which case the grid is
     * empty.
     */
    private UUID currentShopOwner;
    /**
     * allEntries is the full item list of the selected shop, the list that edit indices refer to;
     * filteredEntries is the search-filtered copy the grid draws. Both are null before the first
     * refresh, which is why readers fall back from one to the other and check for null.
     */
    private List<ShopEntry> allEntries;
    private List<ShopEntry> filteredEntries;

    /**
     * Fallback balance, used only when the shared client balance in ModPayloads is negative.
     */
    private int balance;
    /**
     * The search field has no widget: its text is built by charTyped and trimmed by keyPressed,
     * and searchFocused decides whether keys go to it.
     */
    private String searchText = "";
    private boolean searchFocused;

    /**
     * Index of the first grid slot shown; scrolling moves it by GRID_COLS, and it resets to 0
     * whenever the search text or the selected shop changes.
     */
    private int scrollOffset = 0;
    /**
     * Index of the first visible owner in sortedShopKeys.
     */
    private int shopListScrollOffset = 0;

    /**
     * Set when a drag starts on the shop list thumb. The drag offset is computed from the mouse Y
     * and scroll offset recorded at that moment, and mouseReleased clears the flag.
     */
    private boolean isDraggingCatScrollbar = false;
    private int catDragStartMouseY, catDragStartOffset;

    /**
     * Fixed page shape: 6 columns by 4 rows gives 24 slots per page, the figure every grid scroll
     * calculation uses.
     */
    private static final int GRID_COLS = 6;
    private static final int GRID_ROWS = 4;
    /**
     * Cell pitch in pixels; init recomputes it from the scale and adds fixed padding, giving 46 by
     * 59 at scale 1.
     */
    private int gridSpacingX = 44, gridSpacingY = 48;
    private int topOffset = 0;

    /**
     * State of the right-click menu for one entry of the viewer's own shop; contextMenuIndex is
     * the entry's position in allEntries, not in the filtered list, and is -1 while the menu is
     * closed.
     */
    private boolean contextMenuOpen = false;
    private ShopEntry contextMenuEntry = null;
    private int contextMenuIndex = -1;
    private int contextMenuX = 0, contextMenuY = 0;

    /**
     * Rename controls, visible only while the viewer's own shop is selected.
     */
    private EditBox shopNameBox;
    private boolean shopNameBoxFocused;
    private ShopButton shopNameConfirmBtn;
    private ShopButton shopNameClearBtn;

    /**
     * Only stores the position; layout and the data request wait for init, which may run again on
     * resize and then rebuilds the name widgets and sends another open request.
     */
    public PlayerShopScreen(BlockPos marketPos) {
        super(Component.translatable("gui.syvelix.player_shop"));
        this.marketPos = marketPos;
    }

    @Override
    protected void init() {
        super.init();
        // Every size is scaled by the factor ShopUI derives from screen height and then clamped to
        // a minimum; at scale 1 the panel is 420 by 260, the left panel 100 wide and list rows 14
        // high.
        double scale = ShopUI.getScale(this.height);
        this.imageWidth = Math.max(200, (int) Math.round(420 * scale));
        this.imageHeight = Math.max(160, (int) Math.round(260 * scale));
        this.leftPanelW = Math.max(60, (int) Math.round(100 * scale));
        this.shopEntryHeight = Math.max(8, (int) Math.round(14 * scale));
        // The +2 and +11 padding is added after clamping, so even the smallest grid cell is 22 by
        // 35.
        this.gridSpacingX = Math.max(20, (int) Math.round(44 * scale)) + 2;
        this.gridSpacingY = Math.max(24, (int) Math.round(48 * scale)) + 11;
        int centeredTop = (this.height - this.imageHeight) / 2;
        // The top is the centred value unless that leaves less than 48 pixels below the panel, in
        // which case it moves up but not above 5. Example: height 300 with a 260 panel gives
        // centred 20 and 300-260-48 = -8, so max(5, -8) = 5 and min(20, 5) = 5.
        this.topOffset = Math.min(centeredTop, Math.max(5, this.height - this.imageHeight - 48));

        int left = (this.width - this.imageWidth) / 2;
        int top = this.topOffset;

        // The name box spans about three grid columns, 46*3-4 = 134 pixels at scale 1;
        // renderShopNameArea repeats this exact geometry to draw the frame, so both places must
        // change together.
        int nameBoxW = Math.max(60, this.gridSpacingX * 3 - 4);
        int nameBoxH = (int) Math.round(16 * scale);
        int nameBoxX = left + this.leftPanelW + 14;
        int nameBoxY = top + this.imageHeight - nameBoxH - 6;
        // The box is inset 2 scaled pixels inside that frame and has no border of its own, so the
        // hand-drawn frame in renderShopNameArea is its only outline.
        this.shopNameBox = new EditBox(this.font, nameBoxX + (int) Math.round(2 * scale), nameBoxY + 1,
                nameBoxW - (int) Math.round(4 * scale), nameBoxH - 2,
                Component.translatable("gui.syvelix.shop_name_hint"));
        this.shopNameBox.setBordered(false);
        // Names longer than 32 characters cannot be typed.
        this.shopNameBox.setMaxLength(32);
        this.shopNameBoxFocused = false;
        this.addRenderableWidget(this.shopNameBox);
        // Hidden until data shows the selected shop is the viewer's own; updateShopData and
        // selectShop toggle it together with both buttons.
        this.shopNameBox.setVisible(false);

        int confirmBtnW = Math.max(30, (int) Math.round(40 * scale));
        int confirmBtnH = nameBoxH;
        int confirmBtnX = nameBoxX + nameBoxW + (int) Math.round(4 * scale);
        int confirmBtnY = nameBoxY;
        // The lock button sends the trimmed box text to the server through confirmSetShopName.
        this.shopNameConfirmBtn = new ShopButton(confirmBtnX, confirmBtnY, confirmBtnW, confirmBtnH,
                Component.translatable("gui.syvelix.lock_name"), btn -> confirmSetShopName());
        this.shopNameConfirmBtn.visible = false;
        this.shopNameConfirmBtn.setTooltip(Tooltip.create(Component.translatable("gui.syvelix.lock_name_tooltip")));
        this.addRenderableWidget(this.shopNameConfirmBtn);

        // The clear button sits just right of the lock button and has the same size.
        int clearBtnX = confirmBtnX + confirmBtnW + (int) Math.round(2 * scale);
        this.shopNameClearBtn = new ShopButton(clearBtnX, confirmBtnY, confirmBtnW, confirmBtnH,
                Component.translatable("gui.syvelix.clear_name"), btn -> clearSetShopName());
        this.shopNameClearBtn.visible = false;
        this.shopNameClearBtn.setTooltip(Tooltip.create(Component.translatable("gui.syvelix.clear_name_tooltip")));
        this.addRenderableWidget(this.shopNameClearBtn);

        // The request is sent after the widgets exist, so the reply's updateShopData can set the
        // box value and visibility.
        requestAllShopData();
    }

    /**
     * The reply is handled outside this class and reaches the screen through updateShopData or
     * updateData.
     */
    private void requestAllShopData() {
        PacketDistributor.sendToServer(
                new PlayerShopOpenPayload(marketPos));
    }

    /**
     * Returns an empty string when there is no selection, no info for it, or a null name.
     */
    private String getShopCurrentName() {
        if (currentShopOwner == null) return "";
        var info = allShops.get(currentShopOwner);
        return info != null && info.shopName() != null ? info.shopName() : "";
    }

    /**
     * False when there is no local player or no selected shop; render and click paths call it
     * every time instead of caching, so it always follows the current selection.
     */
    private boolean isMyShop() {
        var myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;
        return myUuid != null && myUuid.equals(currentShopOwner);
    }

    /**
     * Copies the three maps into this screen's own collections, then rebuilds the owner order, the
     * selection and the current item list.
     */
    public void updateShopData(Map<UUID, PlayerShopConfig.PlayerShopInfo> shops,
                                Map<UUID, Map<String, Integer>> stockCounts,
                                Set<UUID> unloadedOwners) {
        this.allShops.clear();
        this.allShops.putAll(shops);
        this.allStockCounts.clear();
        this.allStockCounts.putAll(stockCounts);
        this.allUnloadedOwners.clear();
        this.allUnloadedOwners.addAll(unloadedOwners);

        var myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;

        sortedShopKeys.clear();
        List<UUID> named = new ArrayList<>();
        List<UUID> unnamed = new ArrayList<>();
        for (var entry : allShops.entrySet()) {
            // The viewer's own shop is left out here and added at the front below, so it appears
            // exactly once whatever its name.
            if (entry.getKey().equals(myUuid)) continue;
            if (entry.getValue() != null && entry.getValue().shopName() != null && !entry.getValue().shopName().isEmpty()) {
                named.add(entry.getKey());
            } else {
                unnamed.add(entry.getKey());
            }
        }
        // Named shops sort by one key: the pinyin of the name's first character, or that character
        // lowercased when PinyinUtil returns empty. Only the first character counts, so names
        // sharing it tie, and List.sort keeps tied owners in the HashMap's iteration order, which
        // is not fixed.
        named.sort(Comparator.comparing(uuid -> {
            String name = allShops.get(uuid).shopName();
            if (name != null && !name.isEmpty()) {
                String firstChar = name.substring(0, 1);
                String py = PinyinUtil.toPinyin(firstChar);
                return py.isEmpty() ? firstChar.toLowerCase() : py;
            }
            return "\uffff";
        }));
        // Unnamed shops sort by getPlayerName, which for an owner not loaded in the client level
        // falls back to the first 8 characters of the UUID.
        unnamed.sort(Comparator.comparing(uuid -> {
            String name = getPlayerName(uuid);
            return name.toLowerCase();
        }));

        if (myUuid != null && allShops.containsKey(myUuid)) {
            sortedShopKeys.add(myUuid);
        }
        sortedShopKeys.addAll(named);
        sortedShopKeys.addAll(unnamed);

        // A selection already made is kept across updates; only the first update picks a default,
        // and the viewer's own shop wins when it exists.
        if (currentShopOwner == null && !sortedShopKeys.isEmpty()) {
            currentShopOwner = sortedShopKeys.get(0);
        }

        // Neither scroll offset is reset here, so an update keeps the current page and list
        // position.
        refreshCurrentEntries();

        // The rename controls follow the refreshed selection; the box is overwritten with the
        // stored name, discarding any unsent typing.
        boolean mine = isMyShop();
        if (this.shopNameBox != null) {
            this.shopNameBox.setValue(getShopCurrentName());
            this.shopNameBox.setVisible(mine);
        }
        if (this.shopNameConfirmBtn != null) {
            this.shopNameConfirmBtn.visible = mine;
        }
        if (this.shopNameClearBtn != null) {
            this.shopNameClearBtn.visible = mine;
        }
    }

    /**
     * Copies the selected shop's items so replacing infos later does not change the grid; a
     * missing or null info gives an empty list, and filterEntries then reapplies the current
     * search.
     */
    private void refreshCurrentEntries() {
        if (currentShopOwner != null && allShops.containsKey(currentShopOwner)) {
            var info = allShops.get(currentShopOwner);
            allEntries = info != null ? new ArrayList<>(info.items()) : new ArrayList<>();
        } else {
            allEntries = new ArrayList<>();
        }
        filterEntries();
    }

    /**
     * Alternative input with names and items in separate maps: only owners present in shopItems
     * become shops, and an owner without a name gets an empty one, which places it among the
     * unnamed shops.
     */
    public void updateData(Map<UUID, String> shopNames, Map<UUID, List<ShopEntry>> shopItems,
                           Map<UUID, Map<String, Integer>> stockCounts, Set<UUID> unloadedOwners) {
        this.allStockCounts.clear();
        this.allStockCounts.putAll(stockCounts);
        this.allUnloadedOwners.clear();
        this.allUnloadedOwners.addAll(unloadedOwners);

        Map<UUID, PlayerShopConfig.PlayerShopInfo> shops = new HashMap<>();
        for (var entry : shopItems.entrySet()) {
            var uuid = entry.getKey();
            String name = shopNames.getOrDefault(uuid, "");
            shops.put(uuid, new PlayerShopConfig.PlayerShopInfo(name, entry.getValue()));
        }
        updateShopData(shops, stockCounts, unloadedOwners);
    }

    /**
     * The balance box still prefers ModPayloads.clientBalance whenever that is zero or more.
     */
    public void updateBalance(int bal) { this.balance = bal; }

    /**
     * Switching shops clears the search and returns the grid to its first page; the list scroll
     * position stays as it is.
     */
    private void selectShop(UUID uuid) {
        this.currentShopOwner = uuid;
        this.scrollOffset = 0;
        this.searchText = "";
        this.searchFocused = false;
        refreshCurrentEntries();
        boolean mine = isMyShop();
        if (this.shopNameBox != null) {
            this.shopNameBox.setValue(getShopCurrentName());
            this.shopNameBox.setVisible(mine);
            // Focus is cleared so keyPressed stops routing keys to the box after a switch.
            this.shopNameBox.setFocused(false);
        }
        if (this.shopNameConfirmBtn != null) {
            this.shopNameConfirmBtn.visible = mine;
        }
        if (this.shopNameClearBtn != null) {
            this.shopNameClearBtn.visible = mine;
        }
    }

    /**
     * Name lookup in four steps: the local player, any player loaded in the client level, the
     * shop's stored name, and finally the first 8 characters of the UUID text, such as 123e4567
     * for 123e4567-e89b-12d3-a456-426614174000.
     */
    private String getPlayerName(UUID uuid) {
        if (minecraft.player != null && minecraft.player.getUUID().equals(uuid))
            return minecraft.player.getName().getString();
        if (minecraft.level != null) {
            var p = minecraft.level.getPlayerByUUID(uuid);
            if (p != null) return p.getName().getString();
        }
        var info = allShops.get(uuid);
        if (info != null && info.shopName() != null && !info.shopName().isEmpty())
            return info.shopName();
        return uuid.toString().substring(0, 8);
    }

    /**
     * Only the viewer's own shop can be renamed. The text is trimmed, so a box holding only spaces
     * sends an empty name just as clear does; the box itself is updated later by
     * onNamePayloadHandled.
     */
    private void confirmSetShopName() {
        if (this.shopNameBox == null) return;
        if (!isMyShop()) return;
        String name = this.shopNameBox.getValue().trim();
        PacketDistributor.sendToServer(
                new PlayerShopNamePayload(name, marketPos));
    }

    /**
     * Empties the box at once, then sends an empty name to the server.
     */
    private void clearSetShopName() {
        if (this.shopNameBox == null) return;
        if (!isMyShop()) return;
        this.shopNameBox.setValue("");
        PacketDistributor.sendToServer(
                new PlayerShopNamePayload("", marketPos));
    }

    BlockPos getMarketPos() {
        return marketPos;
    }

    /**
     * Re-requests all data; the reply then flows through updateShopData exactly like the first
     * load.
     */
    public void refreshFromConfig() {
        requestAllShopData();
    }

    /**
     * The search is lowercased with Locale.ROOT; an entry stays when PinyinUtil.matches accepts
     * its display name or its item id text contains the search. An empty search copies allEntries
     * unchanged, and a null allEntries gives an empty list.
     */
    private void filterEntries() {
        String lower = searchText.toLowerCase(Locale.ROOT);
        if (searchText.isEmpty()) {
            filteredEntries = allEntries != null ? new ArrayList<>(allEntries) : new ArrayList<>();
        } else {
            filteredEntries = new ArrayList<>();
            if (allEntries != null) {
                for (ShopEntry e : allEntries) {
                    String name = e.getDisplayName().getString();
                    if (PinyinUtil.matches(name, lower) || e.itemId().toString().contains(lower)) {
                        filteredEntries.add(e);
                    }
                }
            }
        }
    }

    // ====================== Rendering ======================

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the custom background through the overridden renderBackground and
        // then the rename widgets, so everything below is drawn over them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int left = (this.width - this.imageWidth) / 2;
        int top = this.topOffset;

        // The parts draw in this order, so later ones overlap earlier ones.
        renderSearchBorder(guiGraphics, left, top);
        renderShopList(guiGraphics, left, top, mouseX, mouseY);
        renderItems(guiGraphics, left, top, mouseX, mouseY);
        renderBalance(guiGraphics, left, top, mouseX, mouseY);
        renderEditModeIndicator(guiGraphics, left, top);
        renderItemTooltips(guiGraphics, left, top, mouseX, mouseY);
        renderShopNameArea(guiGraphics, left, top, mouseX, mouseY);

        // The menu is raised 300 in depth so it covers item icons and the quantity labels, which
        // sit at 200.
        if (contextMenuOpen) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0, 0, 300);
            renderContextMenu(guiGraphics, mouseX, mouseY);
            guiGraphics.pose().popPose();
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the inherited background with the panel drawing below.
        renderBackground(guiGraphics);
    }

    public void renderBackground(GuiGraphics guiGraphics) {
        int left = (this.width - this.imageWidth) / 2;
        int top = this.topOffset;
        guiGraphics.fill(0, 0, this.width, this.height, 0);
        // The whole panel first, then the left column over it, then a one-pixel divider between
        // the two.
        fillRoundedRect(guiGraphics, left, top, this.imageWidth, this.imageHeight, 0xFF222222);
        fillRoundedRect(guiGraphics, left, top, this.leftPanelW, this.imageHeight, 0xFF2A2A2A);
        guiGraphics.fill(left + this.leftPanelW, top + 2, left + this.leftPanelW + 1,
                top + this.imageHeight - 2, 0xFF444444);
    }

    /**
     * Frame, placeholder, text and cursor of the search field are all drawn here from searchText
     * and searchFocused.
     */
    private void renderSearchBorder(GuiGraphics guiGraphics, int left, int top) {
        int sx = left + this.leftPanelW + 10;
        int sy = top + 11;
        int sw = this.imageWidth - this.leftPanelW - 24;
        int sh = 20;
        int col = searchFocused ? 0x55FFFFFF : 0x55AAAAAA;
        // Four edge strips leave 2-pixel gaps at the corners; the same pattern frames list rows,
        // the balance box and the name box.
        guiGraphics.fill(sx + 2, sy, sx + sw - 2, sy + 1, col);
        guiGraphics.fill(sx + 2, sy + sh - 1, sx + sw - 2, sy + sh, col);
        guiGraphics.fill(sx, sy + 2, sx + 1, sy + sh - 2, col);
        guiGraphics.fill(sx + sw - 1, sy + 2, sx + sw, sy + sh - 2, col);

        // The placeholder appears only while the field is empty and unfocused; a focused empty
        // field shows just the cursor.
        if (searchText.isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(guiGraphics, this.font,
                    Component.translatable("gui.syvelix.search_hint").getString(),
                    sx + 4, sy + 4, sw - 8, 0x777777);
        } else if (!searchText.isEmpty()) {
            FontUtil.drawAutoFitText(guiGraphics, this.font, searchText,
                    sx + 4, sy + 4, sw - 8, 0xFFFFFF);
        }

        if (searchFocused) {
            // The cursor sits after the full text width; that is always the edit point, because
            // editing only appends or removes the last character.
            int cursorX = sx + 4 + (searchText.isEmpty() ? 0 : font.width(searchText));
            guiGraphics.fill(cursorX, sy + 3, cursorX + 1, sy + sh - 3, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the own-shop label in the panel's bottom-right corner while the viewer's own shop is
     * selected.
     */
    private void renderEditModeIndicator(GuiGraphics guiGraphics, int left, int top) {
        var myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;
        if (myUuid != null && myUuid.equals(currentShopOwner)) {
            Component editLabel = Component.translatable("gui.syvelix.my_shop");
            int labW = font.width(editLabel);
            guiGraphics.drawString(font, editLabel,
                    left + this.imageWidth - labW - 6, top + this.imageHeight - 14, 0xFFFFAA00);
        }
    }

    private void renderShopList(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        Component title = Component.translatable("gui.syvelix.shop_list");
        int titleW = font.width(title);
        // The title is scaled by 1.3 about its top-left corner, so centring uses the scaled width:
        // a 40-pixel title in a 100-pixel panel becomes 52 wide and starts 24 pixels in.
        float titleScale = 1.3f;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(left + (this.leftPanelW - titleW * titleScale) / 2.0f, top + 13, 0);
        guiGraphics.pose().scale(titleScale, titleScale, 1.0f);
        guiGraphics.drawString(font, title, 0, 0, 0xFFAA00);
        guiGraphics.pose().popPose();

        // The list uses the band from 40 below the top to 60 above the bottom, with rows
        // shopEntryHeight + 4 apart; at scale 1 the band is 160 high and rows are 18 apart, so 8
        // rows fit.
        int catStartY = top + 40;
        int catEndY = top + this.imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (this.shopEntryHeight + 4));

        for (int i = this.shopListScrollOffset; i < sortedShopKeys.size() && i < this.shopListScrollOffset + maxVisible; i++) {
            int localIdx = i - this.shopListScrollOffset;
            int y = catStartY + localIdx * (this.shopEntryHeight + 4);
            UUID shopUuid = sortedShopKeys.get(i);

            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = this.leftPanelW - 10;
            int bgH = this.shopEntryHeight + 2;

            // While searching no row shows as selected, though the grid still shows the selected
            // shop's filtered items.
            boolean isSearching = !searchText.isEmpty();
            boolean hovered = mouseX >= bgX && mouseX <= bgX + bgW
                    && mouseY >= bgY && mouseY <= bgY + bgH;
            var myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;
            boolean selected = shopUuid.equals(currentShopOwner) && !isSearching;

            int borderColor = 0xFF4488FF;
            guiGraphics.fill(bgX + 2, bgY, bgX + bgW - 2, bgY + 1, borderColor);
            guiGraphics.fill(bgX + 2, bgY + bgH - 1, bgX + bgW - 2, bgY + bgH, borderColor);
            guiGraphics.fill(bgX, bgY + 2, bgX + 1, bgY + bgH - 2, borderColor);
            guiGraphics.fill(bgX + bgW - 1, bgY + 2, bgX + bgW, bgY + bgH - 2, borderColor);

            if (selected) {
                guiGraphics.fill(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, 0x444488FF);
            } else if (hovered) {
                guiGraphics.fill(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, 0x22FFFFFF);
            }

            var info = allShops.get(shopUuid);
            String label;
            int color;

            // The viewer's own shop always carries the own-shop label; other shops use their
            // stored name, else getPlayerName.
            if (myUuid != null && shopUuid.equals(myUuid)) {
                label = Component.translatable("gui.syvelix.my_shop").getString();
                color = 0xFFFFAA00;
            } else {
                if (info != null && info.shopName() != null && !info.shopName().isEmpty()) {
                    label = info.shopName();
                } else {
                    label = getPlayerName(shopUuid);
                }
                color = 0x88CCFF;
            }

            int textY = bgY + (bgH - font.lineHeight) / 2;
            FontUtil.drawAutoFitCentered(guiGraphics, this.font, label,
                    bgX + bgW / 2, textY, bgW - 4, color);

            // Hovering another player's named shop shows a tooltip of a fixed prefix plus the
            // owner's player name, since the row label shows only the shop name.
            if (hovered && myUuid != null && !shopUuid.equals(myUuid)
                    && info != null && info.shopName() != null && !info.shopName().isEmpty()) {
                String ownerLabel = "店主：" + getPlayerName(shopUuid);
                guiGraphics.renderTooltip(font, Component.literal(ownerLabel), mouseX, mouseY);
            }
        }

        renderShopListScrollbar(guiGraphics, left, catStartY, available, maxVisible);
    }

    /**
     * Nothing is drawn when every owner fits. The thumb's height is the visible share of the track
     * with a floor of 6, and its top moves over the rest of the track in proportion to the offset:
     * 20 shops with 8 visible give maxScroll 12 and a 160*8/20 = 64 pixel thumb, which at offset 6
     * sits 96*6/12 = 48 pixels down.
     */
    private void renderShopListScrollbar(GuiGraphics gui, int left, int trackTop, int trackH, int visibleCount) {
        int maxScroll = Math.max(0, sortedShopKeys.size() - visibleCount);
        if (maxScroll <= 0) return;

        int sbX = left + this.leftPanelW - 2;
        gui.fill(sbX, trackTop, sbX + 1, trackTop + trackH, 0x80333333);

        int thumbH = Math.max(6, trackH * visibleCount / Math.max(1, sortedShopKeys.size()));
        int thumbY = trackTop + (trackH - thumbH) * shopListScrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + 1, thumbY + thumbH, 0xCCAAAAAA);
    }

    /**
     * Slot i on the page goes to column (i - scrollOffset) % 6 and row (i - scrollOffset) / 6. In
     * the viewer's own shop one extra slot follows the last entry: with 5 entries, index 5 is the
     * add slot in column 5 of row 0.
     */
    private void renderItems(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return;

        int gridStartX = left + this.leftPanelW + 14;
        int gridStartY = top + 38;

        int totalItems = display.size();
        int extraSlot = isMyShop() ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

        // Another player's empty shop, no selection, or a search with no matches shows a prompt
        // instead of the grid.
        if (!isMyShop() && totalSlots == 0) {
            FontUtil.drawAutoFitText(guiGraphics, this.font,
                    Component.translatable("gui.syvelix.select_shop_prompt").getString(),
                    left + this.leftPanelW + 20, top + 50, this.imageWidth - this.leftPanelW - 40, 0x888888);
            return;
        }
        if (totalSlots == 0 && isMyShop()) {
            FontUtil.drawAutoFitText(guiGraphics, this.font,
                    Component.translatable("gui.syvelix.add_item_prompt").getString(),
                    left + this.leftPanelW + 20, top + 50, this.imageWidth - this.leftPanelW - 40, 0x888888);
            return;
        }

        for (int i = scrollOffset; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * this.gridSpacingX;
            int y = gridStartY + row * this.gridSpacingY;

            if (i >= totalItems) {
                renderAddSlot(guiGraphics, x, y, mouseX, mouseY);
                continue;
            }

            ShopEntry entry = display.get(i);
            int gap = 2;
            int bx = x + gap;
            int by = y + gap;
            int bw = this.gridSpacingX - gap * 2;
            int bh = this.gridSpacingY - gap * 2;
            guiGraphics.fill(bx, by, bx + bw, by + 1, 0xFF444444);
            guiGraphics.fill(bx, by + bh - 1, bx + bw, by + bh, 0xFF444444);
            guiGraphics.fill(bx, by, bx + 1, by + bh, 0xFF444444);
            guiGraphics.fill(bx + bw - 1, by, bx + bw, by + bh, 0xFF444444);

            // The hover test covers the whole cell including the gap, with inclusive edges, so a
            // point on a shared edge counts for both neighbouring cells.
            boolean hovered = mouseX >= x && mouseX <= x + this.gridSpacingX
                    && mouseY >= y && mouseY <= y + this.gridSpacingY;

            // The hover tint depends on stock: one colour for a positive count, another for zero
            // or an unknown count.
            int stock = getStockForEntry(shopOwner(), entry);
            int stainColor = stock > 0 ? 0x5044FF44 : 0x50FF4444;
            if (hovered) {
                guiGraphics.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, stainColor);
            }

            ItemStack stack = entry.createStack();
            // The 16-pixel icon is centred in the cell.
            guiGraphics.renderFakeItem(stack, x + (this.gridSpacingX - 16) / 2, y + (this.gridSpacingY - 16) / 2);

            int qty = entry.quantity();
            // A quantity of 1 shows no label. Larger ones are drawn at 0.6 scale near the icon's
            // lower right, right-aligned by subtracting the text width, and raised to depth 200 so
            // they sit above the icon.
            if (qty > 1) {
                String qtyStr = String.valueOf(qty);
                int qtyX = x + (this.gridSpacingX + 16) / 2 - font.width(qtyStr) + 7;
                int qtyY = y + (this.gridSpacingY + 16) / 2 - 4;
                guiGraphics.pose().pushPose();
                guiGraphics.pose().translate(0, 0, 200);
                guiGraphics.pose().translate(qtyX, qtyY, 0);
                guiGraphics.pose().scale(0.6f, 0.6f, 1f);
                guiGraphics.drawString(font, qtyStr, 0, 0, 0xFFFFFF);
                guiGraphics.pose().popPose();
            }

            // An entry counts as barter only when its type is barter and it has a barter item id;
            // otherwise it is priced in currency, labelled as selling in the viewer's own shop and
            // as buying elsewhere.
            boolean barter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
            String tradeStr;
            if (barter) {
                tradeStr = Component.translatable("gui.syvelix.barter_trade").getString();
            } else if (isMyShop()) {
                tradeStr = Component.translatable("gui.syvelix.sell_label").getString();
            } else {
                tradeStr = Component.translatable("gui.syvelix.buy_label").getString();
            }
            guiGraphics.pose().pushPose();
            float tradeScale = 0.85f;
            // The 0.85-scaled label is centred using its scaled width, truncated to an int.
            int tradeX = x + (this.gridSpacingX - (int) (font.width(tradeStr) * tradeScale)) / 2;
            int tradeY = y + 2;
            guiGraphics.pose().translate(tradeX, tradeY, 0);
            guiGraphics.pose().scale(tradeScale, tradeScale, 1.0f);
            guiGraphics.drawString(font, tradeStr, 0, 0, 0xFFFFAA);
            guiGraphics.pose().popPose();

            String priceStr;
            // Barter cells show the offered item's name, or ? when the offer stack is empty;
            // currency cells show the currency sign and the price.
            if (barter) {
                ItemStack offerStack = entry.createBarterOfferStack();
                priceStr = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
            } else {
                priceStr = "\u00A5" + entry.price();
            }
            FontUtil.drawAutoFitCentered(guiGraphics, this.font, priceStr,
                    x + this.gridSpacingX / 2, y + this.gridSpacingY - 10, this.gridSpacingX - 4, 0x88FF88);
        }

        renderItemScrollbar(guiGraphics, left, top, gridStartY);
    }

    private UUID shopOwner() { return currentShopOwner; }

    /**
     * Looks up the owner first, then the entry's item id text; any missing level yields 0, which
     * the grid and the tooltip treat as out of stock.
     */
    private int getStockForEntry(UUID owner, ShopEntry entry) {
        if (owner == null) return 0;
        var stocks = allStockCounts.get(owner);
        if (stocks == null) return 0;
        var stock = stocks.get(entry.itemId().toString());
        return stock != null ? stock : 0;
    }

    /**
     * Same slot arithmetic as renderItems. Example: 30 entries plus the add slot make 31 slots and
     * maxScroll 31-24 = 7, and with a 236-pixel track at scale 1 the thumb is 236*24/31 = 182
     * pixels after integer division.
     */
    private void renderItemScrollbar(GuiGraphics gui, int left, int top, int gridStartY) {
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems = display != null ? display.size() : 0;
        int extraSlot = isMyShop() ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int maxScroll = Math.max(0, totalSlots - visibleSlots);
        if (maxScroll <= 0) return;

        int trackTop = gridStartY;
        int trackH = GRID_ROWS * this.gridSpacingY;
        // The bar sits 3 pixels right of the last column; mouseClicked uses the same x.
        int sbX = left + this.leftPanelW + 14 + GRID_COLS * this.gridSpacingX + 3;
        gui.fill(sbX, trackTop, sbX + 3, trackTop + trackH, 0x80333333);

        int thumbH = Math.max(6, trackH * visibleSlots / totalSlots);
        int thumbY = trackTop + (trackH - thumbH) * scrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, 0xCCAAAAAA);
    }

    /**
     * Drawn for the slot after the last entry in the viewer's own shop, with a fainter border than
     * item cells and a fill that changes on hover.
     */
    private void renderAddSlot(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        int gap = 2;
        int bx = x + gap;
        int by = y + gap;
        int bw = this.gridSpacingX - gap * 2;
        int bh = this.gridSpacingY - gap * 2;

        boolean hovered = mouseX >= x && mouseX <= x + this.gridSpacingX
                && mouseY >= y && mouseY <= y + this.gridSpacingY;

        int bgColor = hovered ? 0xAA44AA44 : 0x88333333;

        guiGraphics.fill(bx, by, bx + bw, by + 1, 0x66444444);
        guiGraphics.fill(bx, by + bh - 1, bx + bw, by + bh, 0x66444444);
        guiGraphics.fill(bx, by, bx + 1, by + bh, 0x66444444);
        guiGraphics.fill(bx + bw - 1, by, bx + bw, by + bh, 0x66444444);
        guiGraphics.fill(bx + 1, by + 1, bx + bw - 1, by + bh - 1, bgColor);

        Component plus = Component.literal("+");
        int pw = font.width(plus);
        guiGraphics.drawString(font, plus, x + (this.gridSpacingX - pw) / 2,
                y + (this.gridSpacingY - font.lineHeight) / 2, 0x88FF88);
    }

    /**
     * Walks the same visible slots as renderItems and returns at the first hovered one, so at most
     * one tooltip is drawn per frame.
     */
    private void renderItemTooltips(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null) return;

        int gridStartX = left + this.leftPanelW + 14;
        int gridStartY = top + 38;
        int totalItems = display.size();
        int extraSlot = isMyShop() ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

        for (int i = scrollOffset; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * this.gridSpacingX;
            int y = gridStartY + row * this.gridSpacingY;

            if (mouseX >= x && mouseX <= x + this.gridSpacingX
                    && mouseY >= y && mouseY <= y + this.gridSpacingY) {
                if (i >= totalItems) {
                    guiGraphics.renderTooltip(font,
                            Component.translatable("gui.syvelix.add_item_tooltip"),
                            mouseX, mouseY);
                    return;
                }
                ShopEntry entry = display.get(i);
                entry.createStack();
                String itemName = entry.getDisplayName().getString();
                boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
                String preview;
                // A barter preview reads offer xN → goods xM with both counts floored at 1. A
                // currency preview omits the count when it is 1, so price 50 for 3 apples reads
                // ¥50 → Apple x3 and for one apple ¥50 → Apple.
                if (isBarter) {
                    String offerName = entry.createBarterOfferStack().isEmpty()
                            ? "?" : entry.createBarterOfferStack().getHoverName().getString();
                    int offerQ = Math.max(1, entry.barterItemQty());
                    int goodsQ = Math.max(1, entry.quantity());
                    preview = offerName + " x" + offerQ + " \u2192 " + itemName + " x" + goodsQ;
                } else {
                    int qty = entry.quantity();
                    preview = "\u00A5" + entry.price() + " \u2192 " + itemName + (qty > 1 ? " x" + qty : "");
                }
                List<Component> lines = new ArrayList<>(List.of(
                        entry.getDisplayName(),
                        Component.literal(preview).withStyle(ChatFormatting.GOLD)
                ));
                // Four stock cases: stock with the owner unloaded shows the count, an unloaded
                // note and an extra info line; stock alone shows the count; unloaded with no
                // counted stock shows only the note; otherwise out of stock.
                int stock = getStockForEntry(currentShopOwner, entry);
                boolean hasUnloaded = allUnloadedOwners.contains(currentShopOwner);
                if (stock > 0 && hasUnloaded) {
                    lines.add(Component.translatable("gui.syvelix.stock_tooltip", stock)
                            .withStyle(ChatFormatting.AQUA)
                            .append(Component.literal(" ").withStyle(ChatFormatting.RESET))
                            .append(Component.translatable("gui.syvelix.stock_unloaded").withStyle(ChatFormatting.RED)));
                    lines.add(Component.translatable("gui.syvelix.stock_loaded_info", stock).withStyle(ChatFormatting.GRAY));
                } else if (stock > 0) {
                    lines.add(Component.translatable("gui.syvelix.stock_tooltip", stock).withStyle(ChatFormatting.AQUA));
                } else if (hasUnloaded) {
                    lines.add(Component.translatable("gui.syvelix.stock_unloaded").withStyle(ChatFormatting.RED));
                } else {
                    lines.add(Component.translatable("gui.syvelix.no_stock").withStyle(ChatFormatting.RED));
                }
                guiGraphics.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * The shared client balance wins when it is zero or more; a negative value falls back to the
     * last updateBalance value.
     */
    private void renderBalance(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        int bal = ModPayloads.clientBalance;
        if (bal < 0) bal = this.balance;

        int balX = left + 4;
        int balY = top + this.imageHeight - 60;
        int balW = this.leftPanelW - 8;
        int balH = 30;

        int borderCol = 0x55FFD700;
        guiGraphics.fill(balX + 2, balY, balX + balW - 2, balY + 1, borderCol);
        guiGraphics.fill(balX + 2, balY + balH - 1, balX + balW - 2, balY + balH, borderCol);
        guiGraphics.fill(balX, balY + 2, balX + 1, balY + balH - 2, borderCol);
        guiGraphics.fill(balX + balW - 1, balY + 2, balX + balW, balY + balH - 2, borderCol);

        Component label = Component.translatable("gui.shop.balance");
        int labelW = font.width(label);
        guiGraphics.drawString(font, label, left + (this.leftPanelW - labelW) / 2,
                balY + 3, 0xFFD700);
        // Grouping separators come from the default locale, so 1234567 prints as ¥1,234,567 in an
        // English locale, and the text shrinks to fit the panel.
        Component amount = Component.literal("\u00A5" + String.format("%,d", bal));
        FontUtil.drawAutoFitCentered(guiGraphics, this.font, amount.getString(),
                left + this.leftPanelW / 2, balY + 15, this.leftPanelW - 12, 0xFFFFFF);
    }

    /**
     * Only the frame and the placeholder are drawn here; the box itself is a widget drawn by
     * super.render. The geometry repeats init's, recomputing the scale from the current height.
     */
    private void renderShopNameArea(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        if (!isMyShop() || this.shopNameBox == null) return;
        double scale = ShopUI.getScale(this.height);
        int nameBoxH = (int) Math.round(16 * scale);
        int nameBoxX = left + this.leftPanelW + 14;
        int nameBoxY = top + this.imageHeight - nameBoxH - 6;
        boolean focused = this.shopNameBox.isFocused();
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        int nameBoxW = Math.max(60, gridSpacingX * 3 - 4);
        guiGraphics.fill(nameBoxX + 2, nameBoxY, nameBoxX + nameBoxW - 2, nameBoxY + 1, col);
        guiGraphics.fill(nameBoxX + 2, nameBoxY + nameBoxH - 1, nameBoxX + nameBoxW - 2, nameBoxY + nameBoxH, col);
        guiGraphics.fill(nameBoxX, nameBoxY + 2, nameBoxX + 1, nameBoxY + nameBoxH - 2, col);
        guiGraphics.fill(nameBoxX + nameBoxW - 1, nameBoxY + 2, nameBoxX + nameBoxW, nameBoxY + nameBoxH - 2, col);
        if (this.shopNameBox.getValue().isEmpty() && !focused) {
            FontUtil.drawAutoFitText(guiGraphics, this.font,
                    Component.translatable("gui.syvelix.shop_name_placeholder").getString(),
                    nameBoxX + (int) Math.round(6 * scale), nameBoxY + (nameBoxH - font.lineHeight) / 2,
                    nameBoxW - (int) Math.round(12 * scale), 0x777777);
        }
    }

    // ====================== Mouse Handling ======================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open menu takes every click, whether it picks an option or closes the menu.
        if (contextMenuOpen) {
            handleContextMenuClick(mouseX, mouseY);
            return true;
        }

        int left = (this.width - this.imageWidth) / 2;
        int top = this.topOffset;

        // Search box
        int sx = left + this.leftPanelW + 10;
        // Click targets are tested in a fixed order: search field, list scrollbar, list rows, grid
        // cells, grid scrollbar, then the widgets through super. Any click outside the search
        // field unfocuses it before the other checks run.
        int sy = top + 11;
        int sw = this.imageWidth - this.leftPanelW - 24;
        int sh = 20;
        if (mouseX >= sx && mouseX <= sx + sw && mouseY >= sy && mouseY <= sy + sh) {
            searchFocused = true;
            return true;
        }
        searchFocused = false;

        // Shop list
        int catStartY = top + 40;
        int catEndY = top + this.imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (this.shopEntryHeight + 4));

        // The list scrollbar is one pixel wide. A click on the thumb starts a drag; a click
        // elsewhere on the track jumps to the proportional offset, so halfway down a 160-pixel
        // track with maxScroll 12 gives 6. The click is consumed even when the list cannot scroll.
        int catSbX = left + this.leftPanelW - 2;
        if (mouseX >= catSbX && mouseX < catSbX + 1
                && mouseY >= catStartY && mouseY < catStartY + available) {
            int catMaxScroll = Math.max(0, sortedShopKeys.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / Math.max(1, sortedShopKeys.size()));
                int oldThumbY = catStartY + (available - thumbH) * shopListScrollOffset / catMaxScroll;
                if (mouseY >= oldThumbY && mouseY <= oldThumbY + thumbH) {
                    isDraggingCatScrollbar = true;
                    catDragStartMouseY = (int) mouseY;
                    catDragStartOffset = shopListScrollOffset;
                } else {
                    shopListScrollOffset = (int) ((mouseY - catStartY) / available * catMaxScroll);
                    shopListScrollOffset = Math.max(0, Math.min(shopListScrollOffset, catMaxScroll));
                }
            }
            return true;
        }

        // Only the left button selects a row, but a click with any button over a row is consumed.
        for (int i = this.shopListScrollOffset; i < sortedShopKeys.size() && i < this.shopListScrollOffset + maxVisible; i++) {
            int localIdx = i - this.shopListScrollOffset;
            int y = catStartY + localIdx * (this.shopEntryHeight + 4);
            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = this.leftPanelW - 10;
            int bgH = this.shopEntryHeight + 2;
            if (mouseX >= bgX && mouseX <= bgX + bgW
                    && mouseY >= bgY && mouseY <= bgY + bgH) {
                UUID clicked = sortedShopKeys.get(i);
                if (button == 0) {
                    selectShop(clicked);
                }
                return true;
            }
        }

        // Item grid clicks
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        // On grid cells, a left click on the add slot opens the item picker, a left click on an
        // entry opens trade confirmation, and a right click in the viewer's own shop opens the
        // edit menu.
        if (display != null) {
            int gridStartX = left + this.leftPanelW + 14;
            int gridStartY = top + 38;
            int totalItems = display.size();
            int extraSlot = isMyShop() ? 1 : 0;
            int totalSlots = totalItems + extraSlot;
            int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

            for (int i = scrollOffset; i < endIndex; i++) {
                int col = (i - scrollOffset) % GRID_COLS;
                int row = (i - scrollOffset) / GRID_COLS;
                int x = gridStartX + col * this.gridSpacingX;
                int y = gridStartY + row * this.gridSpacingY;

                if (mouseX >= x && mouseX <= x + this.gridSpacingX
                        && mouseY >= y && mouseY <= y + this.gridSpacingY) {
                    if (i >= totalItems) {
                        if (button == 0) openAddItemPicker();
                    } else {
                        ShopEntry entry = display.get(i);
                        if (button == 0) {
                            openTradeConfirm(entry);
                        } else if (button == 1 && isMyShop()) {
                            // The menu needs the entry's index in the full list, because edit
                            // payloads address allEntries; indexOf returns the first equal entry,
                            // so with duplicate entries the first one's index is used.
                            int realIndex = allEntries != null ? allEntries.indexOf(entry) : -1;
                            if (realIndex >= 0) openContextMenu((int) mouseX, (int) mouseY, entry, realIndex);
                        }
                    }
                    return true;
                }
            }
        }

        // Item grid scrollbar
        int gridStartY = top + 38;
        // A grid scrollbar click jumps proportionally, then snaps down to a multiple of GRID_COLS:
        // with maxScroll 7, a click halfway gives 3.5, truncated to 3 and snapped to 0, while a
        // click at the bottom gives 6.
        int itemSbX = left + this.leftPanelW + 14 + GRID_COLS * this.gridSpacingX + 3;
        int itemTrackH = GRID_ROWS * this.gridSpacingY;
        List<ShopEntry> display2 = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems2 = display2 != null ? display2.size() : 0;
        int extraSlot2 = isMyShop() ? 1 : 0;
        int totalSlots2 = totalItems2 + extraSlot2;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int itemMaxScroll = Math.max(0, totalSlots2 - visibleSlots);
        if (mouseX >= itemSbX && mouseX < itemSbX + 3
                && mouseY >= gridStartY && mouseY < gridStartY + itemTrackH
                && itemMaxScroll > 0) {
            scrollOffset = (int) ((mouseY - gridStartY) / itemTrackH * itemMaxScroll);
            scrollOffset = Math.max(0, Math.min(scrollOffset, itemMaxScroll));
            scrollOffset = (scrollOffset / GRID_COLS) * GRID_COLS;
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Opens trade confirmation with this screen as parent, passing the entry, the market and the
     * selected owner; nothing happens without a selection or a local player.
     */
    private void openTradeConfirm(ShopEntry entry) {
        if (currentShopOwner == null || minecraft.player == null) return;
        UUID myUuid = minecraft.player.getUUID();
        if (myUuid.equals(currentShopOwner) && !isMyShop()) return;
        minecraft.setScreen(new PlayerTradeConfirmScreen(this, entry, marketPos, currentShopOwner));
    }

    /**
     * Only the viewer's own shop can open the picker to add an item.
     */
    private void openAddItemPicker() {
        if (!isMyShop() || minecraft.player == null) return;
        minecraft.setScreen(new PlayerShopItemPickerScreen(this));
    }

    /**
     * The click point becomes the menu's anchor; rendering and click handling clamp it onto the
     * screen.
     */
    private void openContextMenu(int mx, int my, ShopEntry entry, int index) {
        this.contextMenuEntry = entry;
        this.contextMenuIndex = index;
        this.contextMenuX = mx;
        this.contextMenuY = my;
        this.contextMenuOpen = true;
    }

    private void closeContextMenu() {
        this.contextMenuOpen = false;
        this.contextMenuEntry = null;
        this.contextMenuIndex = -1;
    }

    /**
     * Edit, copy and delete are always offered; move up is omitted for the first entry and move
     * down for the last, so the menu has three to five options.
     */
    private List<String> buildContextMenuOptions() {
        List<String> options = new ArrayList<>();
        options.add(Component.translatable("gui.syvelix.edit_item").getString());
        options.add(Component.translatable("gui.syvelix.copy").getString());
        options.add(Component.translatable("gui.syvelix.delete").getString());
        if (contextMenuIndex > 0) options.add(Component.translatable("gui.syvelix.move_up").getString());
        if (allEntries != null && contextMenuIndex >= 0 && contextMenuIndex < allEntries.size() - 1)
            options.add(Component.translatable("gui.syvelix.move_down").getString());
        return options;
    }

    /**
     * Geometry here must match renderContextMenu: width is the widest label plus 12, height is 12
     * per option plus 4, and the anchor is clamped 2 pixels inside the screen. A click outside
     * closes the menu; a click inside but in the 2-pixel margins above or below the options leaves
     * it open.
     */
    private void handleContextMenuClick(double mouseX, double mouseY) {
        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) { closeContextMenu(); return; }
        int optH = 12;
        int maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, font.width(opt));
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;
        int menuX = Math.min(contextMenuX, this.width - menuW - 2);
        int menuY = Math.min(contextMenuY, this.height - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        if (mouseX < menuX || mouseX > menuX + menuW || mouseY < menuY || mouseY > menuY + menuH) {
            closeContextMenu();
            return;
        }

        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            // Bounds are inclusive, so a point on the line between two options picks the upper
            // one.
            if (mouseY >= optY && mouseY <= optY + optH) {
                executeContextMenuAction(options.get(i));
                closeContextMenu();
                return;
            }
        }
    }

    /**
     * The chosen label is mapped back to an action by comparing it with the same translated
     * strings, so the labels have to differ from one another; the first matching comparison wins.
     */
    private void executeContextMenuAction(String action) {
        if (contextMenuEntry == null || contextMenuIndex < 0) return;
        String editLabel = Component.translatable("gui.syvelix.edit_item").getString();
        String copyLabel = Component.translatable("gui.syvelix.copy").getString();
        String delLabel = Component.translatable("gui.syvelix.delete").getString();
        String upLabel = Component.translatable("gui.syvelix.move_up").getString();
        String downLabel = Component.translatable("gui.syvelix.move_down").getString();

        if (action.equals(editLabel)) {
            // Edit sends nothing; it opens the picker preloaded with the entry and its index.
            minecraft.setScreen(new PlayerShopItemPickerScreen(this, contextMenuIndex, contextMenuEntry));
        } else {
            String act = null;
            if (action.equals(copyLabel)) act = "copy_item";
            else if (action.equals(delLabel)) act = "remove_item";
            else if (action.equals(upLabel)) act = "move_item_up";
            else if (action.equals(downLabel)) act = "move_item_down";
            // The other actions send one edit payload carrying the index and the entry's fields,
            // then request fresh data so the grid shows the server's result.
            if (act != null) {
                PacketDistributor.sendToServer(
                        new PlayerShopEditPayload(act, contextMenuIndex, contextMenuEntry.itemId(),
                                contextMenuEntry.price(), contextMenuEntry.quantity(),
                                contextMenuEntry.customName(), marketPos, contextMenuEntry.tradeType()));
                requestAllShopData();
            }
        }
    }

    private void renderContextMenu(GuiGraphics gui, int mouseX, int mouseY) {
        // Nothing draws without an entry, which closeContextMenu clears.
        if (!contextMenuOpen || contextMenuEntry == null) return;
        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) return;
        int optH = 12;
        int maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, font.width(opt));
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;
        int menuX = Math.min(contextMenuX, this.width - menuW - 2);
        int menuY = Math.min(contextMenuY, this.height - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);
        gui.fill(menuX, menuY, menuX + menuW, menuY + menuH, 0xCC222222);
        gui.fill(menuX, menuY, menuX + menuW, menuY + 1, 0xFF888888);
        gui.fill(menuX, menuY + menuH - 1, menuX + menuW, menuY + menuH, 0xFF888888);
        gui.fill(menuX, menuY, menuX + 1, menuY + menuH, 0xFF888888);
        gui.fill(menuX + menuW - 1, menuY, menuX + menuW, menuY + menuH, 0xFF888888);
        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            // Hover uses the same inclusive bounds as the click handler, so the highlighted option
            // is the one a click would pick.
            boolean hovered = mouseX >= menuX && mouseX <= menuX + menuW
                    && mouseY >= optY && mouseY <= optY + optH;
            if (hovered) gui.fill(menuX + 1, optY, menuX + menuW - 1, optY + optH, 0x444488FF);
            FontUtil.drawAutoFitText(gui, font, options.get(i), menuX + 6, optY + 2, menuW - 12, 0xFFFFFF);
        }
    }

    // ====================== Drawing Helpers ======================

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one inset horizontally and one vertically, leave each 2-by-2
        // corner unfilled.
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    // ====================== Keyboard / Scroll ======================

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the search field is focused every key is consumed: key 259 removes the last
        // character, refilters and returns to the first page, key 256 only unfocuses the field,
        // and any other key does nothing, so printable input arrives only through charTyped.
        if (searchFocused) {
            if (keyCode == 259) {
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    filterEntries();
                    scrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) {
                searchFocused = false;
                return true;
            }
            return true;
        }
        // A focused name box receives keys through the normal widget handling before the menu and
        // close checks.
        if (this.shopNameBox != null && this.shopNameBox.isFocused()) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // With the menu open, any key closes it.
        if (contextMenuOpen) {
            closeContextMenu();
            return true;
        }
        // Outside the search field, key 256 closes the screen directly.
        if (keyCode == 256) {
            minecraft.setScreen(null);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchFocused) {
            // Each typed character is appended, then the grid refilters and returns to its first
            // page.
            searchText = searchText + codePoint;
            filterEntries();
            scrollOffset = 0;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The offset moves by the mouse travel since the drag began, scaled from the free track
        // length to maxScroll: with a 160-pixel track, a 64-pixel thumb and maxScroll 12, dragging
        // 48 pixels adds 48/96*12 = 6.
        if (isDraggingCatScrollbar) {
            int catStartY = this.topOffset + 40;
            int catEndY = this.topOffset + this.imageHeight - 60;
            int available = catEndY - catStartY;
            int maxVisible = Math.max(1, available / (this.shopEntryHeight + 4));
            int catMaxScroll = Math.max(0, sortedShopKeys.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / Math.max(1, sortedShopKeys.size()));
                int trackH = available - thumbH;
                double delta = mouseY - catDragStartMouseY;
                int newOffset = catDragStartOffset + (int) (delta / trackH * catMaxScroll);
                this.shopListScrollOffset = Math.max(0, Math.min(newOffset, catMaxScroll));
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a list drag.
        isDraggingCatScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = (this.width - this.imageWidth) / 2;
        int top = this.topOffset;

        // Over the left panel the wheel moves the list one row per notch. The visible count here
        // comes from imageHeight - 115, which at scale 1 gives 145/18 = 8, the same 8 rows the
        // render band holds.
        if (mouseX >= left && mouseX <= left + this.leftPanelW) {
            int catVisible = Math.max(1, (this.imageHeight - 60 - 55) / (this.shopEntryHeight + 4));
            int maxCatScroll = Math.max(0, sortedShopKeys.size() - catVisible);
            if (scrollY < 0) this.shopListScrollOffset = Math.min(this.shopListScrollOffset + 1, maxCatScroll);
            else if (scrollY > 0) this.shopListScrollOffset = Math.max(0, this.shopListScrollOffset - 1);
            return true;
        }

        // Over the grid, including its scrollbar, each notch moves one row of GRID_COLS slots,
        // capped at maxScroll; from 0 with maxScroll 7, one notch down gives 6 and the next gives
        // min(12, 7) = 7.
        int itemAreaStartX = left + this.leftPanelW + 14;
        int itemAreaEndX = itemAreaStartX + GRID_COLS * this.gridSpacingX + 6;
        int itemAreaStartY = top + 38;
        int itemAreaEndY = itemAreaStartY + GRID_ROWS * this.gridSpacingY;

        if (mouseX >= itemAreaStartX && mouseX <= itemAreaEndX
                && mouseY >= itemAreaStartY && mouseY <= itemAreaEndY) {
            List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
            int total = display != null ? display.size() : 0;
            int extraSlot = isMyShop() ? 1 : 0;
            int maxScroll = Math.max(0, total + extraSlot - GRID_COLS * GRID_ROWS);
            if (scrollY < 0) {
                scrollOffset = Math.min(scrollOffset + GRID_COLS, maxScroll);
            } else if (scrollY > 0) {
                scrollOffset = Math.max(0, scrollOffset - GRID_COLS);
            }
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ====================== Name updates ======================

    void onNamePayloadHandled(UUID owner, String newName) {
        // Rebuilds the owner's info with the new name and the same items, ignoring owners with no
        // info; the owner list is not re-sorted here. The box is updated only for the selected
        // shop, with a null name shown as empty.
        var info = allShops.get(owner);
        if (info != null) {
            allShops.put(owner, new PlayerShopConfig.PlayerShopInfo(newName, info.items()));
        }
        if (currentShopOwner != null && currentShopOwner.equals(owner)) {
            if (this.shopNameBox != null) {
                this.shopNameBox.setValue(newName != null ? newName : "");
            }
        }
    }
}
