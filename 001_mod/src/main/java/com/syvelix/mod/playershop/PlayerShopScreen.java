/*
 * A client-side screen that lets a player browse the player-run shops of one market block, buy
 * from them, and edit the shop they are allowed to edit. init scales the layout to the window and
 * asks the server for every shop; updateData and updateShopData later fill the caches, build the
 * ordered shop list and pick a default shop. Each frame, render draws the shop list, balance, item
 * grid and tooltips from those caches. Clicks and keys either select shops and scroll, or open the
 * trade confirm and item picker screens, or open a context menu whose edit actions send payloads
 * and then re-request the data. The layout fields set in init are read again by every draw and
 * hit-test method, so what is drawn and what can be clicked line up.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.playershop.network.PlayerShopEditPayload;
import com.syvelix.mod.playershop.network.PlayerShopNamePayload;
import com.syvelix.mod.playershop.network.PlayerShopOpenPayload;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.ShopKeyHandler;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;
import com.syvelix.mod.util.ItemVariantUtil;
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
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class PlayerShopScreen extends Screen {
    /**
     * Theme fetched once when the screen object is built; every themed color used by the draw
     * methods is read from it.
     */
    private final GuiTheme T = GuiTheme.get();
    /**
     * Market block this screen belongs to. It is sent with the open request, every name and edit
     * payload, and it is handed to the trade confirm screen.
     */
    private final BlockPos marketPos;

    /**
     * Default sizes only; init overwrites all four from the scaled base layout before anything is
     * drawn.
     */
    private int imageWidth  = 420;
    private int imageHeight = 260;
    private int leftPanelW  = 100;
    private int shopEntryHeight = 14;

    // ── All shop data (received from server) ──
    private Map<UUID, PlayerShopConfig.PlayerShopInfo> allShops     = new HashMap<>();
    /**
     * Filled only by updateData. getPlayerName uses it as a fallback after the local player and
     * loaded players, so offline owners can still show a real name.
     */
    private Map<UUID, String>                          ownerNames   = new HashMap<>();
    /**
     * Stock per shop owner. Each inner key is either the plain item id or, for strict entries, the
     * item id plus a pipe and an NBT string; getStockForEntry builds the matching key.
     */
    private Map<UUID, Map<String, Integer>>            allStockCounts = new HashMap<>();
    /**
     * Owners with stock in unloaded chunks. Membership of the current owner adds a red line to the
     * item tooltip and suppresses the plain no-stock line.
     */
    private Set<UUID>                                  allUnloadedOwners = new HashSet<>();
    /** Sorted shop list: my shop first, then named shops by pinyin, then unnamed by player name */
    private List<UUID>                                 sortedShopKeys = new ArrayList<>();
    /** Currently selected/viewed shop */
    private UUID    currentShopOwner;
    /**
     * Copy of the selected shop's item list. Positions in this list are the indexes sent in edit
     * payloads and used for move up/down.
     */
    private List<ShopEntry> allEntries;
    /**
     * Search-filtered view of allEntries, holding the same entry objects. Grid slot indexes point
     * into this list, which is why a right-click looks the entry up again in allEntries.
     */
    private List<ShopEntry> filteredEntries;
    /**
     * Used only as a fallback when the shared client balance in ModPayloads is negative.
     */
    private int     balance;

    /**
     * Search text is kept here and edited by charTyped and keyPressed directly, not by an EditBox
     * widget.
     */
    private String  searchText     = "";
    private boolean searchFocused;

    /**
     * Counted in entries, not rows. The wheel moves it by GRID_COLS and scrollbar clicks snap it
     * to a row start, so it stays a multiple of GRID_COLS.
     */
    private int scrollOffset = 0;
    /**
     * Index of the first visible row in sortedShopKeys.
     */
    private int shopListScrollOffset = 0;

    /**
     * With GRID_ROWS this gives 32 visible slots per page, including the add slot when it is
     * shown.
     */
    private static final int GRID_COLS = 8;
    private static final int GRID_ROWS = 4;

    /**
     * Cell pitch including padding; init recomputes both values from the scale and adds fixed
     * extra pixels.
     */
    private int gridSpacingX = 44;
    private int gridSpacingY = 48;

    private int topOffset = 0; // leaves room below the panel

    /**
     * Context menu state. contextMenuIndex is a position in allEntries, and -1 means no entry;
     * closeContextMenu resets it to that.
     */
    private boolean     contextMenuOpen  = false;
    private ShopEntry   contextMenuEntry = null;
    private int         contextMenuIndex = -1;
    private int         contextMenuX     = 0;
    private int         contextMenuY     = 0;

    /**
     * Borderless EditBox for the shop name. Its frame and placeholder are drawn by
     * renderShopNameArea, and the widget itself is drawn by super.render.
     */
    private EditBox shopNameBox;
    private boolean shopNameBoxFocused;
    private ShopButton shopNameConfirmBtn;
    private ShopButton shopNameClearBtn;
    /**
     * Outer rectangle of the name box in screen pixels; the EditBox sits inside it, inset by
     * nameBoxInnerPad on each side.
     */
    private int nameBoxX;
    private int nameBoxY;
    private int nameBoxW;
    private int nameBoxH;
    private int nameBoxInnerPad;

    public PlayerShopScreen(BlockPos marketPos) {
        super(Component.translatable("gui.syvelix.player_shop"));
        this.marketPos = marketPos;
    }

    /**
     * Runs on open and again on every resize, so all layout is recomputed, the widgets are
     * re-created and the data is requested again each time.
     */
    @Override
    protected void init() {
        super.init();
        // Guards against init being reached before the base Screen has received the client and
        // font, since font is measured just below.
        if (minecraft == null) minecraft = Minecraft.getInstance();
        if (font == null)     font       = Minecraft.getInstance().font;
        // The unscaled design is 100 + 14 + 368 + 12 = 494 pixels wide and 38 + 192 + 14 + 24 =
        // 268 pixels tall; the scale fits that into the window.
        int baseLeftPanelW   = 100;
        int baseGridW        = 368;
        int baseGridH        = 4 * 48;
        int baseWidth        = baseLeftPanelW + 14 + baseGridW + 12;
        int baseHeight       = 38 + baseGridH + 14 + 24;
        // Picks the tighter of the height and width ratios, with margins of 48 and 16. For a 960
        // by 540 window: 540/316 ≈ 1.709 and 960/510 ≈ 1.882, so the scale is 1.709, which lies
        // inside the 0.55–2.5 clamp.
        double scale = Math.min((double) height / (double) (baseHeight + 48), (double) width / (double) (baseWidth + 16));
        scale = Math.max(0.55, Math.min(2.5, scale));
        // At scale 1.709: the left panel is round(170.9) = 171 and a shop row is 24. Cells are
        // round(75.2) + 2 = 77 wide and round(82.0) + 11 = 93 tall, giving a panel of 171 + 14 +
        // 616 + 12 = 813 by 38 + 372 + 14 = 424.
        leftPanelW      = Math.max(60, (int) Math.round(baseLeftPanelW * scale));
        shopEntryHeight = Math.max(8, (int) Math.round(14 * scale));
        gridSpacingX    = Math.max(20, (int) Math.round(44 * scale)) + 2;
        gridSpacingY    = Math.max(24, (int) Math.round(48 * scale)) + 11;
        imageWidth      = Math.max(200, leftPanelW + 14 + GRID_COLS * gridSpacingX + 12);
        imageHeight     = Math.max(160, 38 + GRID_ROWS * gridSpacingY + 14);
        // Centers the panel vertically unless that leaves less than 48 pixels below it, in which
        // case it moves up. For 540 − 424: centered is 58 and the bottom-gap limit is 68, so top
        // stays 58.
        int centeredTop = (height - imageHeight) / 2;
        topOffset = Math.min(centeredTop, Math.max(5, height - imageHeight - 48));
        int left = (width - imageWidth) / 2;
        int top  = topOffset;
        // 名字框宽度约为3个格子，不是leftPanel
        nameBoxW = Math.max(60, gridSpacingX * 3 - 4);
        // At least one text line plus 4 pixels tall, so the EditBox text always fits inside the
        // drawn frame.
        nameBoxH = Math.max(font.lineHeight + 4, (int) Math.round(16 * scale));
        nameBoxX = left + leftPanelW + 14;
        // Puts the name box on the panel's bottom edge, 6 pixels above it, starting at the grid's
        // left edge.
        nameBoxY = top + imageHeight - nameBoxH - 6;
        nameBoxInnerPad = Math.max(2, (int) Math.round(3 * scale));
        int nameTextY = nameBoxY + (nameBoxH - font.lineHeight) / 2;
        // The EditBox is exactly one font line tall and vertically centered in the taller frame,
        // so only its text area responds to clicks.
        shopNameBox = new EditBox(font,
                nameBoxX + nameBoxInnerPad, nameTextY,
                nameBoxW - nameBoxInnerPad * 2, font.lineHeight,
                Component.translatable("gui.syvelix.shop_name_hint"));
        shopNameBox.setBordered(false);
        // Limits names to 32 characters on the client side.
        shopNameBox.setMaxLength(32);
        shopNameBoxFocused = false;
        addRenderableWidget(shopNameBox);
        // Hidden until updateShopData or selectShop knows whether the viewer may edit the selected
        // shop.
        shopNameBox.setVisible(false);
        // Lock name confirm button — right of name box
        int confirmBtnW = Math.max(30, (int) Math.round(40 * scale));
        // The confirm and clear buttons share the name box height and top edge, so the three
        // controls form one row.
        int confirmBtnH = nameBoxH;
        int confirmBtnX = nameBoxX + nameBoxW + (int) Math.round(4 * scale);
        int confirmBtnY = nameBoxY;
        shopNameConfirmBtn = new ShopButton(confirmBtnX, confirmBtnY,
                confirmBtnW, confirmBtnH,
                Component.translatable("gui.syvelix.lock_name"),
                btn -> confirmSetShopName());
        // Same visibility rule as the name box; both buttons are shown only when isMyShop is true.
        shopNameConfirmBtn.visible = false;
        shopNameConfirmBtn.setTooltip(Tooltip.create(Component.translatable("gui.syvelix.lock_name_tooltip")));
        addRenderableWidget(shopNameConfirmBtn);
        // Clear button — right of confirm button
        int clearBtnX = confirmBtnX + confirmBtnW + (int) Math.round(2 * scale);
        shopNameClearBtn = new ShopButton(clearBtnX, confirmBtnY,
                confirmBtnW, confirmBtnH,
                Component.translatable("gui.syvelix.clear_name"),
                btn -> clearSetShopName());
        shopNameClearBtn.visible = false;
        shopNameClearBtn.setTooltip(Tooltip.create(Component.translatable("gui.syvelix.clear_name_tooltip")));
        addRenderableWidget(shopNameClearBtn);
        // The reply arrives later through updateData or updateShopData; until then the lists are
        // empty and the grid shows a prompt.
        requestAllShopData();
    }

    //  数据 ──
    /** Request all shop data from server */
    private void requestAllShopData() {
        // Sends only the market position; the server answers with the whole shop set for that
        // market.
        PacketDistributor.sendToServer(new PlayerShopOpenPayload(marketPos), new CustomPacketPayload[0]);
    }

    /** Get current shop's name from cached data */
    private String getShopCurrentName() {
        // Returns an empty string when nothing is selected, when the shop is not cached, or when
        // it has no name, so callers can pass the result straight to setValue.
        if (currentShopOwner == null) return "";
        PlayerShopConfig.PlayerShopInfo info = allShops.get(currentShopOwner);
        return (info != null && info.shopName() != null) ? info.shopName() : "";
    }

    /** Check if current player may edit the displayed shop (owner or admin edit) */
    private boolean isMyShop() {
        // Edit rights hold for the viewer's own shop, or for any selected shop when the client is
        // in admin edit mode and has permission level 2. Without a player both checks fail.
        UUID myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;
        if (myUuid != null && myUuid.equals(currentShopOwner)) return true;
        if (ModPayloads.clientAdminEdit && minecraft.player != null
                && minecraft.player.hasPermissions(2) && currentShopOwner != null) return true;
        return false;
    }

    /**
     * Returns null for the viewer's own shop and the owner's UUID only for an admin editing
     * someone else's shop. Payloads and picker screens use this value to tell the two cases apart.
     */
    private UUID getEditTargetUuid() {
        UUID myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;
        if (myUuid != null && myUuid.equals(currentShopOwner)) return null; // own shop
        if (ModPayloads.clientAdminEdit && minecraft.player != null
                && minecraft.player.hasPermissions(2) && currentShopOwner != null)
            return currentShopOwner; // admin editing other's shop
        return null;
    }

    /** Update shop data received from server */
    public void updateShopData(Map<UUID, PlayerShopConfig.PlayerShopInfo> shops,
                                Map<UUID, Map<String, Integer>> stockCounts,
                                Set<UUID> unloadedOwners) {
        // The maps are cleared and refilled rather than replaced, so the field objects stay the
        // same.
        allShops.clear();
        allShops.putAll(shops);
        allStockCounts.clear();
        allStockCounts.putAll(stockCounts);
        allUnloadedOwners.clear();
        allUnloadedOwners.addAll(unloadedOwners);
        // Build sorted shop keys: my shop first, then named by pinyin, then unnamed by player name
        UUID myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;
        sortedShopKeys.clear();
        List<UUID> named   = new ArrayList<>();
        List<UUID> unnamed = new ArrayList<>();
        for (Map.Entry<UUID, PlayerShopConfig.PlayerShopInfo> entry : allShops.entrySet()) {
            // The own shop is left out here and inserted at the head of the list further down.
            if (entry.getKey().equals(myUuid)) continue; // handled separately
            if (entry.getValue() != null && entry.getValue().shopName() != null
                    && !entry.getValue().shopName().isEmpty()) {
                named.add(entry.getKey());
            } else {
                unnamed.add(entry.getKey());
            }
        }
        // Named shops are ordered only by the pinyin of their first character, or by that
        // character in lower case when PinyinUtil returns nothing. Shops with the same key keep
        // the order in which the HashMap yielded them, because List.sort is stable.
        named.sort(Comparator.comparing(uuid -> {
            String name = allShops.get(uuid).shopName();
            if (name != null && !name.isEmpty()) {
                String firstChar = name.substring(0, 1);
                String py = PinyinUtil.toPinyin(firstChar);
                return py.isEmpty() ? firstChar.toLowerCase() : py;
            }
            return "\uFFFF";
        }));
        // Unnamed shops are ordered by the lower-cased owner name. getPlayerName may fall back to
        // the first 8 characters of the UUID, so owners with no cached name sort by that.
        unnamed.sort(Comparator.comparing(uuid -> {
            String name = getPlayerName(uuid);
            return name.toLowerCase();
        }));
        // The own shop comes first only if the server actually sent one for this player.
        if (myUuid != null && allShops.containsKey(myUuid)) sortedShopKeys.add(myUuid);
        sortedShopKeys.addAll(named);
        sortedShopKeys.addAll(unnamed);
        // Default to the first shop in the sorted list when nothing is selected
        if (currentShopOwner == null && !sortedShopKeys.isEmpty()) {
            currentShopOwner = sortedShopKeys.get(0);
        }
        refreshCurrentEntries();
        // Update shop name edit box for current shop
        boolean mine = isMyShop();
        if (shopNameBox != null) {
            shopNameBox.setValue(getShopCurrentName());
            shopNameBox.setVisible(mine);
        }
        if (shopNameConfirmBtn != null) shopNameConfirmBtn.visible = mine;
        if (shopNameClearBtn   != null) shopNameClearBtn.visible   = mine;
    }

    /** Refresh allEntries/filteredEntries from cached data for currentShopOwner */
    private void refreshCurrentEntries() {
        if (currentShopOwner != null && allShops.containsKey(currentShopOwner)) {
            PlayerShopConfig.PlayerShopInfo info = allShops.get(currentShopOwner);
            // A null info value still yields an empty list, so allEntries is never null after this
            // runs.
            allEntries = (info != null) ? new ArrayList<>(info.items()) : new ArrayList<>();
        } else {
            allEntries = new ArrayList<>();
        }
        filterEntries();
    }

    /** Rebuilds allShops from shopNames and shopItems. */
    public void updateData(Map<UUID, String> shopNames, Map<UUID, List<ShopEntry>> shopItems,
                            Map<UUID, Map<String, Integer>> stockCounts,
                            Set<UUID> unloadedOwners,
                            Map<UUID, String> ownerNames) {
        allStockCounts.clear();
        allStockCounts.putAll(stockCounts);
        allUnloadedOwners.clear();
        allUnloadedOwners.addAll(unloadedOwners);
        // ownerNames must be refreshed before updateShopData runs, because the unnamed-shop sort
        // reads names through getPlayerName.
        this.ownerNames.clear();
        this.ownerNames.putAll(ownerNames);
        // Build allShops from shopNames + shopItems
        Map<UUID, PlayerShopConfig.PlayerShopInfo> shops = new HashMap<>();
        for (Map.Entry<UUID, List<ShopEntry>> entry : shopItems.entrySet()) {
            UUID uuid = entry.getKey();
            String name = shopNames.getOrDefault(uuid, "");
            shops.put(uuid, new PlayerShopConfig.PlayerShopInfo(name, entry.getValue()));
        }
        updateShopData(shops, stockCounts, unloadedOwners);
    }

    /**
     * Stores the fallback balance; renderBalance shows it only when ModPayloads.clientBalance is
     * negative.
     */
    public void updateBalance(int bal) {
        this.balance = bal;
    }

    /** Select a shop by owner UUID */
    private void selectShop(UUID uuid) {
        currentShopOwner = uuid;
        scrollOffset     = 0;
        // searchText is cleared before refreshCurrentEntries, so the filter inside it sees an
        // empty query and copies every entry.
        searchText       = "";
        searchFocused    = false;
        refreshCurrentEntries();
        boolean mine = isMyShop();
        // The name box is unfocused, its text replaced with the new shop's name, and it is shown
        // only when the viewer may edit this shop.
        if (shopNameBox != null) {
            shopNameBox.setValue(getShopCurrentName());
            shopNameBox.setVisible(mine);
            shopNameBox.setFocused(false);
        }
        if (shopNameConfirmBtn != null) shopNameConfirmBtn.visible = mine;
        if (shopNameClearBtn   != null) shopNameClearBtn.visible   = mine;
    }

    /**
     * Looks the name up in order: the local player, any player loaded in the current level, the
     * server-sent ownerNames cache, and finally the first 8 characters of the UUID string.
     */
    private String getPlayerName(UUID uuid) {
        if (minecraft.player != null && minecraft.player.getUUID().equals(uuid))
            return minecraft.player.getName().getString();
        if (minecraft.level != null) {
            Player player = minecraft.level.getPlayerByUUID(uuid);
            if (player != null) return player.getName().getString();
        }
        String cached = ownerNames.get(uuid);
        if (cached != null && !cached.isEmpty()) return cached;
        return uuid.toString().substring(0, 8);
    }

    /**
     * Sends the trimmed text even when it is empty. The local cache is not touched here;
     * onNamePayloadHandled updates it when the response is handled.
     */
    private void confirmSetShopName() {
        if (shopNameBox == null) return;
        if (!isMyShop()) return;
        String name = shopNameBox.getValue().trim();
        PacketDistributor.sendToServer(new PlayerShopNamePayload(name, marketPos, getEditTargetUuid()), new CustomPacketPayload[0]);
    }
    /**
     * Clears the box locally at once and sends an empty name for the same shop target that
     * confirmSetShopName would use.
     */
    private void clearSetShopName() {
        if (shopNameBox == null) return;
        if (!isMyShop()) return;
        shopNameBox.setValue("");
        PacketDistributor.sendToServer(new PlayerShopNamePayload("", marketPos, getEditTargetUuid()), new CustomPacketPayload[0]);
    }

    /**
     * Package-visible accessor for the market position.
     */
    BlockPos getMarketPos() { return marketPos; }
    /**
     * Public entry point that simply re-sends the open request, so fresh data comes back through
     * updateData.
     */
    public void refreshFromConfig() { requestAllShopData(); }

    /**
     * The query is lower-cased with Locale.ROOT, so case folding does not depend on the client's
     * language. An entry matches when PinyinUtil accepts its display name or its item id contains
     * the query; for example, "diam" matches "minecraft:diamond".
     */
    private void filterEntries() {
        String lower = searchText.toLowerCase(Locale.ROOT);
        if (searchText.isEmpty()) {
            // An empty query yields a full copy of allEntries, or an empty list when allEntries is
            // still null.
            filteredEntries = (allEntries != null) ? new ArrayList<>(allEntries) : new ArrayList<>();
            return;
        }
        filteredEntries = new ArrayList<>();
        if (allEntries != null) {
            for (ShopEntry entry : allEntries) {
                String name = entry.getDisplayName().getString();
                if (PinyinUtil.matches(name, lower) || entry.itemId().toString().contains(lower))
                    filteredEntries.add(entry);
            }
        }
    }

    //  渲染 ──
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and the registered widgets first; the custom layers
        // follow, with tooltips after the grid so they cover it.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int left = (width - imageWidth) / 2;
        int top  = topOffset;
        renderSearchBorder(guiGraphics, left, top);
        renderShopList(guiGraphics, left, top, mouseX, mouseY);
        renderItems(guiGraphics, left, top, mouseX, mouseY);
        renderBalance(guiGraphics, left, top, mouseX, mouseY);
        renderEditModeIndicator(guiGraphics, left, top);
        renderItemTooltips(guiGraphics, left, top, mouseX, mouseY);
        renderShopNameArea(guiGraphics, left, top, mouseX, mouseY);
        if (contextMenuOpen) {
            guiGraphics.pose().pushPose();
            // Lifts the menu to z 300 so it covers the item icons and the quantity labels, which
            // are drawn at z 200.
            guiGraphics.pose().translate(0.0f, 0.0f, 300.0f);
            renderContextMenu(guiGraphics, mouseX, mouseY);
            guiGraphics.pose().popPose();
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Routes the framework's background call to the single-argument version, which paints the
        // dimmed screen and the panels.
        this.renderBackground(guiGraphics);
    }

    public void renderBackground(GuiGraphics guiGraphics) {
        int left = (width  - imageWidth)  / 2;
        int top  = topOffset;
        // Dims the whole screen, draws the main panel and the left panel over it, then a one-pixel
        // divider between the two.
        guiGraphics.fill(0, 0, width, height, T.screenBackground);
        fillRoundedRect(guiGraphics, left, top, imageWidth, imageHeight, T.mainPanelBg);
        fillRoundedRect(guiGraphics, left, top, leftPanelW, imageHeight, T.leftPanelBg);
        guiGraphics.fill(left + leftPanelW, top + 2, left + leftPanelW + 1, top + imageHeight - 2, T.panelDivider);
    }

    private void renderSearchBorder(GuiGraphics guiGraphics, int left, int top) {
        // The search box spans the grid area from 10 pixels right of the left panel to 14 pixels
        // before the panel's right edge. mouseClicked repeats these numbers for its hit test.
        int sx = left + leftPanelW + 10;
        int sy = top  + 11;
        int sw = imageWidth  - leftPanelW - 24;
        int sh = 20;
        int col = searchFocused ? T.inputBorderFocused : T.inputBorderUnfocused;
        // Four one-pixel edges, with the top and bottom shortened by 2 pixels at each end, so the
        // corners look rounded.
        guiGraphics.fill(sx + 2, sy,        sx + sw - 2, sy + 1,      col);
        guiGraphics.fill(sx + 2, sy+sh - 1, sx + sw - 2, sy + sh,    col);
        guiGraphics.fill(sx,     sy + 2,    sx + 1,      sy+sh - 2, col);
        guiGraphics.fill(sx+sw-1,sy + 2,    sx + sw,     sy+sh - 2, col);
        // The hint shows only when the box is empty and unfocused; a focused empty box shows just
        // the cursor.
        if (searchText.isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(guiGraphics, font,
                    Component.translatable("gui.syvelix.search_hint").getString(),
                    sx + 4, sy + 4, sw - 8, 0x777777);
        } else if (!searchText.isEmpty()) {
            FontUtil.drawAutoFitText(guiGraphics, font, searchText, sx + 4, sy + 4, sw - 8, 0xFFFFFF);
        }
        if (searchFocused) {
            // The cursor always sits after the last character, since the text can only be typed or
            // deleted at the end.
            int cursorX = sx + 4 + (searchText.isEmpty() ? 0 : font.width(searchText));
            guiGraphics.fill(cursorX, sy + 3, cursorX + 1, sy + sh - 3, 0xFFFFFFFF);
        }
    }

    private void renderEditModeIndicator(GuiGraphics guiGraphics, int left, int top) {
        // The label appears only on the viewer's own shop, not while an admin edits another
        // player's shop.
        UUID myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;
        if (myUuid == null || !myUuid.equals(currentShopOwner)) return;
        Component editLabel = Component.translatable("gui.syvelix.my_shop");
        int labW = font.width(editLabel);
        guiGraphics.drawString(font, editLabel,
                left + imageWidth - labW - 6, top + imageHeight - 14,
                0xFFFFAA00);
    }

    //  商店列表 ─

    private void renderShopList(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        Component title = Component.translatable("gui.syvelix.shop_list");
        int titleW = font.width(title);
        float titleScale = 1.3f; // 放大1.3倍
        guiGraphics.pose().pushPose();
        // Centers the title using its width after the 1.3 scale, then scales around that
        // translated origin so the scaled text stays centered.
        guiGraphics.pose().translate(left + (leftPanelW - titleW * titleScale) / 2.0f, top + 13, 0);
        guiGraphics.pose().scale(titleScale, titleScale, 1.0f);
        guiGraphics.drawString(font, title, 0, 0, T.catTitleText);
        guiGraphics.pose().popPose();
        // The list runs from 40 pixels below the top to 60 pixels above the bottom, where the
        // balance box starts. With the default 260 height and 14-pixel rows that is 160 / 18 = 8
        // visible rows.
        int catStartY = top + 40;
        int catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (shopEntryHeight + 4));
        for (int i = shopListScrollOffset; i < sortedShopKeys.size() && i < shopListScrollOffset + maxVisible; ++i) {
            int y = catStartY + (i - shopListScrollOffset) * (shopEntryHeight + 4);
            UUID shopUuid = sortedShopKeys.get(i);
            int bgX = left + 5, bgY = y - 1, bgW = leftPanelW - 10, bgH = shopEntryHeight + 2;
            boolean isSearching = !searchText.isEmpty();
            boolean hovered  = mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH;
            UUID myUuid = minecraft.player != null ? minecraft.player.getUUID() : null;
            // The selection highlight is hidden while a search is active, so only the hover fill
            // shows then.
            boolean selected = shopUuid.equals(currentShopOwner) && !isSearching;
            int borderColor = 0xFF4488FF;
            guiGraphics.fill(bgX + 2, bgY,          bgX + bgW - 2, bgY + 1,          borderColor);
            guiGraphics.fill(bgX + 2, bgY + bgH - 1, bgX + bgW - 2, bgY + bgH,       borderColor);
            guiGraphics.fill(bgX,     bgY + 2,       bgX + 1,     bgY + bgH - 2,    borderColor);
            guiGraphics.fill(bgX + bgW - 1, bgY + 2, bgX + bgW,  bgY + bgH - 2,     borderColor);
            if (selected) {
                guiGraphics.fill(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, T.catSelectedFill);
            } else if (hovered) {
                guiGraphics.fill(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, T.catHoveredFill);
            }
            // Display content: my shop shows the my_shop label, others show custom name or player name
            PlayerShopConfig.PlayerShopInfo info = allShops.get(shopUuid);
            String label;
            int color;
            // The own shop always shows the my-shop label, even if it has a custom name; other
            // shops show their name or else the owner's name.
            if (myUuid != null && shopUuid.equals(myUuid)) {
                // My shop — always show the my_shop label
                label = Component.translatable("gui.syvelix.my_shop").getString();
                color = T.myShopLabel;
            } else {
                // Other shops — show custom name if set, otherwise player name
                if (info != null && info.shopName() != null && !info.shopName().isEmpty())
                    label = info.shopName();
                else
                    label = getPlayerName(shopUuid);
                color = T.catText;
            }
            int textY = bgY + (bgH - font.lineHeight) / 2;
            FontUtil.drawAutoFitCentered(guiGraphics, font, label, bgX + bgW / 2, textY, bgW - 4, color);
            // Hovering a row shows a tooltip with a literal prefix and the owner's name, so custom
            // shop names can still be traced to a player.
            if (hovered && myUuid != null) {
                String ownerLabel = "店主：" + getPlayerName(shopUuid);
                guiGraphics.renderTooltip(font, Component.literal(ownerLabel), mouseX, mouseY);
            }
        }
        renderShopListScrollbar(guiGraphics, left, catStartY, available, maxVisible);
    }

    private void renderShopListScrollbar(GuiGraphics gui, int left, int trackTop, int trackH, int visibleCount) {
        // No bar is drawn when every row fits. Example: 20 shops and 8 visible rows give a maximum
        // scroll of 12. The thumb is 160 × 8 / 20 = 64 pixels tall, and at offset 6 it sits (160 −
        // 64) × 6 / 12 = 48 pixels down the track.
        int maxScroll = Math.max(0, sortedShopKeys.size() - visibleCount);
        if (maxScroll <= 0) return;
        int sbX = left + leftPanelW - 2;
        gui.fill(sbX, trackTop, sbX + 1, trackTop + trackH, T.scrollbarTrack);
        int thumbH = Math.max(6, trackH * visibleCount / Math.max(1, sortedShopKeys.size()));
        int thumbY = trackTop + (trackH - thumbH) * shopListScrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + 1, thumbY + thumbH, T.scrollbarThumb);
    }

    //  商品 ──

    private void renderItems(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // filterEntries always leaves filteredEntries set once data arrives; before that both
        // lists are null and nothing is drawn.
        List<ShopEntry> display = (filteredEntries != null) ? filteredEntries : allEntries;
        if (display == null) return;
        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top  + 38;
        int totalItems = display.size();
        // When the viewer may edit, one extra add slot follows the last item, so an empty editable
        // shop still has one slot to click.
        int extraSlot  = isMyShop() ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int endIndex   = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);
        // A non-editable shop with nothing to show gets a select prompt. An editable one always
        // has at least the add slot, so the second prompt below is reached only with zero slots.
        if (!isMyShop() && totalSlots == 0) {
            FontUtil.drawAutoFitText(guiGraphics, font,
                    Component.translatable("gui.syvelix.select_shop_prompt").getString(),
                    left + leftPanelW + 20, top + 50, imageWidth - leftPanelW - 40, 0x888888);
            return;
        }
        if (totalSlots == 0 && isMyShop()) {
            FontUtil.drawAutoFitText(guiGraphics, font,
                    Component.translatable("gui.syvelix.add_item_prompt").getString(),
                    left + leftPanelW + 20, top + 50, imageWidth - leftPanelW - 40, 0x888888);
            return;
        }
        for (int i = scrollOffset; i < endIndex; ++i) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x   = gridStartX + col * gridSpacingX;
            int y   = gridStartY + row * gridSpacingY;
            // Any index past the last real item is the add slot.
            if (i >= totalItems) {
                renderAddSlot(guiGraphics, x, y, mouseX, mouseY);
                continue;
            }
            ShopEntry entry = display.get(i);
            {
                int gap    = 2;
                int bx     = x + gap;
                int by_    = y + gap;
                int bw     = gridSpacingX - gap * 2;
                int bh     = gridSpacingY - gap * 2;
                guiGraphics.fill(bx, by_,        bx + bw,       by_ + 1,      T.cellBorder);
                guiGraphics.fill(bx, by_+bh - 1, bx + bw,       by_ + bh,     T.cellBorder);
                guiGraphics.fill(bx, by_,        bx + 1,        by_ + bh,     T.cellBorder);
                guiGraphics.fill(bx+bw - 1, by_, bx + bw,       by_ + bh,     T.cellBorder);
                boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX
                               && mouseY >= y && mouseY <= y + gridSpacingY;
                // On hover the cell is tinted green when the owner has stock for this entry and
                // red when the stock is zero or unknown.
                int stock = getStockForEntry(shopOwner(), entry);
                int stainColor = stock > 0 ? 0x5044FF44 : 0x50FF4444;
                if (hovered) {
                    guiGraphics.fill(bx + 1, by_ + 1, bx + bw - 1, by_ + bh - 1, stainColor);
                }
            }
            // Uses the level's registry access when a level is loaded, so the stack is built with
            // the full registries; otherwise it uses the overload without arguments.
            ItemStack stack = minecraft.level != null
                    ? entry.createStack(minecraft.level.registryAccess())
                    : entry.createStack();
            ItemIcons.render(guiGraphics, stack,
                    x + (gridSpacingX - 16) / 2, y + (gridSpacingY - 16) / 2);
            int qty = entry.quantity();
            // Quantities above 1 are drawn at 0.6 scale near the icon's lower right, raised to z
            // 200 so the item icon does not cover them.
            if (qty > 1) {
                String qtyStr  = String.valueOf(qty);
                int qtyX = x + (gridSpacingX + 16) / 2 - font.width(qtyStr) + 7;
                int qtyY = y + (gridSpacingY + 16) / 2 - 4;
                guiGraphics.pose().pushPose();
                guiGraphics.pose().translate(0, 0, 200);
                guiGraphics.pose().translate(qtyX, qtyY, 0);
                guiGraphics.pose().scale(0.6f, 0.6f, 1.0f);
                guiGraphics.drawString(font, qtyStr, 0, 0, 0xFFFFFF);
                guiGraphics.pose().popPose();
            }
            // An entry counts as barter only when its type is "barter" and it also has a barter
            // item id; otherwise the label reads sell for the editor and buy for everyone else.
            boolean barter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
            String tradeStr;
            if (barter) tradeStr = Component.translatable("gui.syvelix.barter_trade").getString();
            else if (isMyShop()) tradeStr = Component.translatable("gui.syvelix.sell_label").getString();
            else tradeStr = Component.translatable("gui.syvelix.buy_label").getString();
            guiGraphics.pose().pushPose();
            float tradeScale = 0.85f;
            int tradeX = x + (gridSpacingX - (int)(font.width(tradeStr) * tradeScale)) / 2;
            int tradeY = y + 2;
            guiGraphics.pose().translate(tradeX, tradeY, 0);
            guiGraphics.pose().scale(tradeScale, tradeScale, 1.0f);
            guiGraphics.drawString(font, tradeStr, 0, 0, 0xFFFFAA);
            guiGraphics.pose().popPose();
            String priceStr;
            if (barter) {
                ItemStack offerStack = minecraft.level != null
                        ? entry.createBarterOfferStack(minecraft.level.registryAccess())
                        : entry.createBarterOfferStack();
                // Barter cells show the name of the item asked in exchange, or "?" when its stack
                // is empty; other cells show the price with a yen sign.
                priceStr = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
            } else {
                priceStr = "¥" + entry.price();
            }
            FontUtil.drawAutoFitCentered(guiGraphics, font, priceStr,
                    x + gridSpacingX / 2, y + gridSpacingY - 10, gridSpacingX - 4, T.textPrice);
        }
        renderItemScrollbar(guiGraphics, left, top, gridStartY);
    }

    private UUID shopOwner() { return currentShopOwner; }

    /**
     * For non-strict entries the key is just the item id string. For strict ones it is the id, a
     * pipe and the SNBT from ItemVariantUtil, or "{}" when that is null. Barter entries check the
     * goods stack and their own strict flag instead. Missing maps or keys yield 0.
     */
    private int getStockForEntry(UUID owner, ShopEntry entry) {
        if (owner == null) return 0;
        Map<String, Integer> stocks = allStockCounts.get(owner);
        if (stocks == null) return 0;
        boolean isBarter = entry.isBarter();
        boolean strict = isBarter ? entry.barterGoodsStrict() : entry.strictMatch();
        if (!strict) {
            Integer stock = stocks.get(entry.itemId().toString());
            return stock != null ? stock : 0;
        }
        // Strict matching needs registries to build the template stack, so without a loaded level
        // the stock reads as 0.
        if (minecraft.level == null) return 0;
        RegistryAccess registries = minecraft.level.registryAccess();
        ItemStack template = isBarter ? entry.createBarterGoodsStack(registries) : entry.createStack(registries);
        String snbt = ItemVariantUtil.brewNbtSnbt(template, registries);
        Integer stock = stocks.get(entry.itemId().toString() + "|" + (snbt != null ? snbt : "{}"));
        return stock != null ? stock : 0;
    }

    private void renderItemScrollbar(GuiGraphics gui, int left, int top, int gridStartY) {
        // Same slot count as renderItems. Example: 40 items plus the add slot are 41 slots, which
        // is ceil(41/8) = 6 rows, so 2 rows can scroll off and the maximum offset is 16.
        List<ShopEntry> display = (filteredEntries != null) ? filteredEntries : allEntries;
        int totalItems  = display != null ? display.size() : 0;
        int extraSlot   = isMyShop() ? 1 : 0;
        int totalSlots  = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int maxRow  = Math.max(0, (int)Math.ceil(totalSlots / (double)GRID_COLS) - GRID_ROWS);
        int maxScroll = maxRow * GRID_COLS;
        if (maxScroll <= 0) return;
        int trackTop = gridStartY;
        int trackH   = GRID_ROWS * gridSpacingY;
        int sbX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 3;
        gui.fill(sbX, trackTop, sbX + 3, trackTop + trackH, T.scrollbarTrack);
        // The thumb covers 4 of the 6 total rows in that example, and its position is scaled by
        // scrollOffset over the maximum offset.
        int thumbH = Math.max(6, trackH * GRID_ROWS / Math.max(1, maxRow + GRID_ROWS));
        int thumbY = trackTop + (trackH - thumbH) * scrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + 3, thumbY + thumbH, T.scrollbarThumb);
    }

    /**
     * The add slot uses the same cell inset as item cells, drawn with fixed colors, a greener fill
     * on hover and a centered plus sign.
     */
    private void renderAddSlot(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        int gap = 2;
        int bx  = x + gap;
        int by_ = y + gap;
        int bw  = gridSpacingX - gap * 2;
        int bh  = gridSpacingY - gap * 2;
        boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX
                       && mouseY >= y && mouseY <= y + gridSpacingY;
        int bgColor = hovered ? 0xAA44AA44 : 0x88333333;
        guiGraphics.fill(bx, by_,        bx + bw,      by_ + 1,    0x66444444);
        guiGraphics.fill(bx, by_+bh - 1, bx + bw,      by_ + bh,   0x66444444);
        guiGraphics.fill(bx, by_,        bx + 1,       by_ + bh,   0x66444444);
        guiGraphics.fill(bx+bw - 1, by_, bx + bw,      by_ + bh,   0x66444444);
        guiGraphics.fill(bx + 1, by_ + 1, bx + bw - 1, by_ + bh - 1, bgColor);
        Component plus = Component.literal("+");
        int pw = font.width(plus);
        guiGraphics.drawString(font, plus,
                x + (gridSpacingX - pw) / 2, y + (gridSpacingY - font.lineHeight) / 2,
                T.addSlotText);
    }

    private void renderItemTooltips(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        List<ShopEntry> display = (filteredEntries != null) ? filteredEntries : allEntries;
        if (display == null) return;
        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top  + 38;
        int totalItems = display.size();
        int extraSlot  = isMyShop() ? 1 : 0;
        int totalSlots = totalItems + extraSlot;
        int endIndex   = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);
        // Walks the same visible slots as renderItems and stops after the first cell under the
        // mouse. Cell bounds include both edges, so on a shared border the earlier cell wins.
        for (int i = scrollOffset; i < endIndex; ++i) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x   = gridStartX + col * gridSpacingX;
            int y   = gridStartY + row * gridSpacingY;
            if (mouseX < x || mouseX > x + gridSpacingX || mouseY < y || mouseY > y + gridSpacingY) continue;
            if (i >= totalItems) {
                guiGraphics.renderTooltip(font,
                        Component.translatable("gui.syvelix.add_item_tooltip"),
                        mouseX, mouseY);
            } else {
                ShopEntry entry = display.get(i);
                ItemStack stack = minecraft.level != null
                        ? entry.createStack(minecraft.level.registryAccess())
                        : entry.createStack();
                String itemName = entry.getDisplayName().getString();
                // Barter previews use a minimum of 1 for both quantities, so a zero quantity still
                // reads as x1; purchases show the quantity only when it is above 1.
                boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
                String preview;
                if (isBarter) {
                    ItemStack offerStack = minecraft.level != null
                            ? entry.createBarterOfferStack(minecraft.level.registryAccess())
                            : entry.createBarterOfferStack();
                    String offerName = offerStack.isEmpty() ? "?" : offerStack.getHoverName().getString();
                    int offerQ = Math.max(1, entry.barterItemQty());
                    int goodsQ = Math.max(1, entry.quantity());
                    preview = offerName + " x" + offerQ + " → " + itemName + " x" + goodsQ;
                } else {
                    int qty = entry.quantity();
                    preview = "¥" + entry.price() + " → " + itemName + (qty > 1 ? " x" + qty : "");
                }
                List<Component> lines = new ArrayList<>(List.of(
                        entry.getDisplayName(),
                        Component.literal(preview).withStyle(ChatFormatting.GOLD)
                ));
                int stock          = getStockForEntry(currentShopOwner, entry);
                // Stock, loaded and unloaded lines can appear together. The plain no-stock line is
                // added only when stock is zero and the owner has no unloaded-chunk stock.
                boolean hasUnloaded = allUnloadedOwners.contains(currentShopOwner);
                lines.add(Component.translatable("gui.syvelix.stock_tooltip", stock).withStyle(ChatFormatting.AQUA));
                if (stock > 0) {
                    lines.add(Component.literal("处于加载区块可购买").withStyle(ChatFormatting.GREEN));
                }
                if (hasUnloaded) {
                    lines.add(Component.literal("处于未加载区块无法购买").withStyle(ChatFormatting.RED));
                }
                if (stock <= 0 && !hasUnloaded) {
                    lines.add(Component.translatable("gui.syvelix.no_stock").withStyle(ChatFormatting.RED));
                }
                guiGraphics.renderTooltip(font, lines, Optional.empty(), mouseX, mouseY);
            }
            return;
        }
    }

    //  余额 ─

    private void renderBalance(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // The shared client balance wins whenever it is zero or more; the local balance field is
        // shown only while it is negative.
        int bal    = ModPayloads.clientBalance >= 0 ? ModPayloads.clientBalance : balance;
        int balX   = left + 4;
        int balY   = top  + imageHeight - 60;
        int balW   = leftPanelW - 8;
        int balH   = 30;
        int borderCol = 0x55FFD700;
        guiGraphics.fill(balX + 2, balY,          balX + balW - 2, balY + 1,         borderCol);
        guiGraphics.fill(balX + 2, balY + balH - 1, balX + balW - 2, balY + balH,    borderCol);
        guiGraphics.fill(balX,     balY + 2,       balX + 1,       balY + balH - 2, borderCol);
        guiGraphics.fill(balX + balW - 1, balY + 2, balX + balW,  balY + balH - 2,  borderCol);
        Component label = Component.translatable("gui.shop.balance");
        int labelW = font.width(label);
        guiGraphics.drawString(font, label, left + (leftPanelW - labelW) / 2, balY + 3, 0xFFD700);
        // "%,d" groups digits using the default locale, for example 1234567 becomes 1,234,567 with
        // English formatting.
        Component amount = Component.literal("¥" + String.format("%,d", bal));
        FontUtil.drawAutoFitCentered(guiGraphics, font, amount.getString(),
                left + leftPanelW / 2, balY + 15, leftPanelW - 12, 0xFFFFFF);
    }

    //  商店名称区 ─

    private void renderShopNameArea(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // Draws only the frame and the placeholder; the EditBox text and the two buttons are drawn
        // by super.render as widgets.
        if (!isMyShop()) return;
        if (shopNameBox == null || nameBoxW <= 0) return;
        boolean focused = shopNameBox.isFocused();
        // Border
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        guiGraphics.fill(nameBoxX + 2, nameBoxY,           nameBoxX + nameBoxW - 2, nameBoxY + 1,          col);
        guiGraphics.fill(nameBoxX + 2, nameBoxY + nameBoxH - 1, nameBoxX + nameBoxW - 2, nameBoxY + nameBoxH, col);
        guiGraphics.fill(nameBoxX,     nameBoxY + 2,       nameBoxX + 1,     nameBoxY + nameBoxH - 2,     col);
        guiGraphics.fill(nameBoxX + nameBoxW - 1, nameBoxY + 2, nameBoxX + nameBoxW, nameBoxY + nameBoxH - 2, col);
        if (shopNameBox.getValue().isEmpty() && !focused) {
            FontUtil.drawAutoFitText(guiGraphics, font,
                    Component.translatable("gui.syvelix.shop_name_placeholder").getString(),
                    nameBoxX + nameBoxInnerPad, nameBoxY + (nameBoxH - font.lineHeight) / 2,
                    nameBoxW - nameBoxInnerPad * 2, 0x777777);
        }
    }

    //  输入 ──
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the menu is open every click goes to it, and nothing underneath receives the
        // click.
        if (contextMenuOpen) { handleContextMenuClick(mouseX, mouseY); return true; }
        int left = (width  - imageWidth)  / 2;
        int top  = topOffset;
        // Search box
        int sx = left + leftPanelW + 10;
        int sy = top  + 11;
        int sw = imageWidth - leftPanelW - 24;
        int sh = 20;
        // Hit areas are tested in drawing order: search box, list scrollbar, list rows, grid, grid
        // scrollbar, then widgets. Any click that misses the search box unfocuses it.
        if (mouseX >= sx && mouseX <= sx + sw && mouseY >= sy && mouseY <= sy + sh) {
            searchFocused = true; return true;
        }
        searchFocused = false;
        // Shop list scrollbar
        int catStartY = top + 40, catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (shopEntryHeight + 4));
        int catSbX = left + leftPanelW - 2;
        // The list scrollbar's hit area is one pixel wide, matching the drawn track.
        if (mouseX >= catSbX && mouseX < catSbX + 1 && mouseY >= catStartY && mouseY < catStartY + available) {
            int catMaxScroll = Math.max(0, sortedShopKeys.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / Math.max(1, sortedShopKeys.size()));
                int oldThumbY = catStartY + (available - thumbH) * shopListScrollOffset / catMaxScroll;
                // Pressing on the thumb starts a drag that mouseDragged continues. Elsewhere on
                // the track the list jumps proportionally: a click 40 percent down with a maximum
                // of 12 gives int(4.8) = 4.
                if (mouseY >= oldThumbY && mouseY <= oldThumbY + thumbH) {
                    isDraggingCatScrollbar = true;
                    catDragStartMouseY = (int)mouseY;
                    catDragStartOffset = shopListScrollOffset;
                } else {
                    shopListScrollOffset = (int)((mouseY - catStartY) / available * catMaxScroll);
                    shopListScrollOffset = Math.max(0, Math.min(shopListScrollOffset, catMaxScroll));
                }
            }
            return true;
        }
        // Shop list items
        for (int i = shopListScrollOffset; i < sortedShopKeys.size() && i < shopListScrollOffset + maxVisible; ++i) {
            int y = catStartY + (i - shopListScrollOffset) * (shopEntryHeight + 4);
            int bgX = left + 5, bgY = y - 1, bgW = leftPanelW - 10, bgH = shopEntryHeight + 2;
            if (mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH) {
                UUID clicked = sortedShopKeys.get(i);
                // Only the left button selects a shop, but a click with any button on a row is
                // consumed.
                if (button == 0) selectShop(clicked);
                return true;
            }
        }
        // Goods grid
        List<ShopEntry> display = (filteredEntries != null) ? filteredEntries : allEntries;
        if (display != null) {
            int gridStartX = left + leftPanelW + 14;
            int gridStartY = top  + 38;
            int totalItems = display.size();
            int extraSlot  = isMyShop() ? 1 : 0;
            int totalSlots = totalItems + extraSlot;
            int endIndex   = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);
            for (int i = scrollOffset; i < endIndex; ++i) {
                int col = (i - scrollOffset) % GRID_COLS;
                int row = (i - scrollOffset) / GRID_COLS;
                int x   = gridStartX + col * gridSpacingX;
                int y   = gridStartY + row * gridSpacingY;
                if (mouseX >= x && mouseX <= x + gridSpacingX && mouseY >= y && mouseY <= y + gridSpacingY) {
                    if (i >= totalItems) {
                        if (button == 0) openAddItemPicker();
                    } else {
                        ShopEntry entry = display.get(i);
                        if (button == 0) {
                            openTradeConfirm(entry);
                        } else if (button == 1 && isMyShop()) {
                            // The filtered grid index is not an allEntries index, so the real
                            // position is found by reference identity; filteredEntries holds the
                            // same objects, so the search always finds it.
                            int realIndex = -1;
                            for (int k = 0; allEntries != null && k < allEntries.size(); ++k)
                                if (allEntries.get(k) == entry) { realIndex = k; break; }
                            if (realIndex >= 0) openContextMenu((int)mouseX, (int)mouseY, entry, realIndex);
                        }
                    }
                    return true;
                }
            }
        }
        // Item grid scrollbar
        int gridStartY = top + 38;
        int itemSbX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 3;
        int itemTrackH = GRID_ROWS * gridSpacingY;
        // Recompute max scroll for the item scrollbar
        List<ShopEntry> display2 = (filteredEntries != null) ? filteredEntries : allEntries;
        int totalItems2 = display2 != null ? display2.size() : 0;
        int extraSlot2  = isMyShop() ? 1 : 0;
        int totalSlots2 = totalItems2 + extraSlot2;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int itemMaxRow  = Math.max(0, (int)Math.ceil(totalSlots2 / (double)GRID_COLS) - GRID_ROWS);
        int itemMaxScroll = itemMaxRow * GRID_COLS;
        if (mouseX >= itemSbX && mouseX < itemSbX + 3
                && mouseY >= gridStartY && mouseY < gridStartY + itemTrackH
                && itemMaxScroll > 0) {
            // Jumps in proportion to the click and then snaps down to a row start. With a maximum
            // of 16, a click 70 percent down gives 11, which snaps to 8.
            scrollOffset = (int)((mouseY - gridStartY) / itemTrackH * itemMaxScroll);
            scrollOffset = Math.max(0, Math.min(scrollOffset, itemMaxScroll));
            scrollOffset = (scrollOffset / GRID_COLS) * GRID_COLS;
            return true;
        }
        // Reached only when no custom area matched, which is how clicks get to the name box and
        // its buttons.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void openTradeConfirm(ShopEntry entry) {
        // Opens the trade confirm screen with this screen as parent, passing the entry, the market
        // and the selected owner.
        if (currentShopOwner == null || minecraft.player == null) return;
        UUID myUuid = minecraft.player.getUUID();
        if (myUuid.equals(currentShopOwner) && !isMyShop()) return;
        minecraft.setScreen(new PlayerTradeConfirmScreen(this, entry, marketPos, currentShopOwner));
    }

    private void openAddItemPicker() {
        if (!isMyShop() || minecraft.player == null) return;
        // Index -1 and a null entry ask the picker to add a new item; the edit target tells it
        // whose shop to change.
        minecraft.setScreen(new PlayerShopItemPickerScreen(this, -1, null, getEditTargetUuid()));
    }

    private void openContextMenu(int mx, int my, ShopEntry entry, int index) {
        contextMenuEntry = entry;
        contextMenuIndex = index;
        contextMenuX     = mx;
        contextMenuY     = my;
        contextMenuOpen  = true;
    }

    private void closeContextMenu() {
        contextMenuOpen  = false;
        contextMenuEntry = null;
        contextMenuIndex = -1;
    }

    /**
     * Edit, copy and delete are always offered. Move up is added only after the first entry and
     * move down only before the last, based on positions in allEntries, so the menu has 3 to 5
     * rows.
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
     * Rebuilds the same geometry as renderContextMenu so clicks match what is drawn. The menu is
     * kept 2 pixels inside the screen. A click outside closes it; a click inside but on no option
     * row leaves it open.
     */
    private void handleContextMenuClick(double mouseX, double mouseY) {
        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) { closeContextMenu(); return; }
        int optH = 12, maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, font.width(opt));
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;
        int menuX = Math.min(contextMenuX, width  - menuW - 2);
        int menuY = Math.min(contextMenuY, height - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);
        if (mouseX < menuX || mouseX > menuX + menuW || mouseY < menuY || mouseY > menuY + menuH) {
            closeContextMenu(); return;
        }
        for (int i = 0; i < options.size(); ++i) {
            int optY = menuY + 2 + i * optH;
            // Row bounds include both edges, so a click on the line between two options runs the
            // upper one.
            if (mouseY >= optY && mouseY <= optY + optH) {
                executeContextMenuAction(options.get(i));
                closeContextMenu();
                return;
            }
        }
    }

    /**
     * Actions are identified by comparing the chosen text with the translated labels. Edit reopens
     * the picker on this entry; the others send an edit payload with an action code and the
     * entry's fields, then request fresh data.
     */
    private void executeContextMenuAction(String action) {
        if (contextMenuEntry == null || contextMenuIndex < 0) return;
        String editLabel = Component.translatable("gui.syvelix.edit_item").getString();
        String copyLabel = Component.translatable("gui.syvelix.copy").getString();
        String delLabel  = Component.translatable("gui.syvelix.delete").getString();
        String upLabel   = Component.translatable("gui.syvelix.move_up").getString();
        String downLabel = Component.translatable("gui.syvelix.move_down").getString();
        if (action.equals(editLabel)) {
            minecraft.setScreen(new PlayerShopItemPickerScreen(this, contextMenuIndex, contextMenuEntry, getEditTargetUuid()));
        } else {
            String act = null;
            if (action.equals(copyLabel))      act = "copy_item";
            else if (action.equals(delLabel))  act = "remove_item";
            else if (action.equals(upLabel))   act = "move_item_up";
            else if (action.equals(downLabel)) act = "move_item_down";
            if (act != null) {
                UUID tgt = getEditTargetUuid();
                PacketDistributor.sendToServer(
                        new PlayerShopEditPayload(act, contextMenuIndex,
                                contextMenuEntry.itemId(), contextMenuEntry.price(),
                                contextMenuEntry.quantity(), contextMenuEntry.customName(),
                                marketPos, contextMenuEntry.tradeType(), null, 1, tgt),
                        new CustomPacketPayload[0]
                );
                // The grid updates only when the server's reply to this request arrives, not from
                // local changes.
                requestAllShopData();
            }
        }
    }

    private void renderContextMenu(GuiGraphics gui, int mouseX, int mouseY) {
        if (!contextMenuOpen || contextMenuEntry == null) return;
        List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) return;
        int optH = 12, maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, font.width(opt));
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;
        int menuX = Math.min(contextMenuX, width  - menuW - 2);
        int menuY = Math.min(contextMenuY, height - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);
        gui.fill(menuX,         menuY,         menuX + menuW,     menuY + menuH,     T.ctxMenuBg);
        gui.fill(menuX,         menuY,         menuX + menuW,     menuY + 1,         T.ctxMenuBorder);
        gui.fill(menuX,         menuY + menuH - 1, menuX + menuW, menuY + menuH,     T.ctxMenuBorder);
        gui.fill(menuX,         menuY,         menuX + 1,         menuY + menuH,     T.ctxMenuBorder);
        gui.fill(menuX + menuW - 1, menuY,     menuX + menuW,     menuY + menuH,     T.ctxMenuBorder);
        for (int i = 0; i < options.size(); ++i) {
            int optY = menuY + 2 + i * optH;
            boolean hovered = mouseX >= menuX && mouseX <= menuX + menuW
                           && mouseY >= optY   && mouseY <= optY + optH;
            if (hovered) gui.fill(menuX + 1, optY, menuX + menuW - 1, optY + optH, T.ctxMenuItemHover);
            FontUtil.drawAutoFitText(gui, font, options.get(i), menuX + 6, optY + 2, menuW - 12, 0xFFFFFF);
        }
    }

    /**
     * Two overlapping rectangles leave each corner's 2 by 2 pixel square unpainted, giving a
     * cut-corner outline.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x+2,y,x+w-2,y+h, color);
        g.fill(x,y+2,x+w,y+h-2, color);
    }

    //  键盘 / 鼠标 ─
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Checks run in a fixed order. A focused search field swallows every key, so Escape only
        // unfocuses it and the toggle keys do not close the screen. A focused name box gets keys
        // through super. An open menu closes on any key. Otherwise the inventory or shop key, or
        // Escape, closes the screen.
        Minecraft mc = Minecraft.getInstance();
        KeyMapping inventoryKey = mc.options.keyInventory;
        KeyMapping shopKey      = ShopKeyHandler.getShopKey();
        boolean isToggleKey = (inventoryKey != null && inventoryKey.matches(keyCode, scanCode))
                           || (shopKey      != null && shopKey.matches(keyCode, scanCode));
        if (searchFocused) {
            // Backspace removes the last character, re-filters and returns the grid to its first
            // page; on an empty query it does nothing else.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    filterEntries();
                    scrollOffset = 0;
                }
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { searchFocused = false; return true; }
            return true;
        }
        if (shopNameBox != null && shopNameBox.isFocused()) {
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (contextMenuOpen) { closeContextMenu(); return true; }
        if (isToggleKey) { minecraft.setScreen(null); return true; }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { minecraft.setScreen(null); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Every typed character is appended to the query while search is focused, and the grid is
        // reset to its first page after re-filtering.
        if (searchFocused) {
            searchText = searchText + codePoint;
            filterEntries();
            scrollOffset = 0;
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Drag state set when mouseClicked hits the shop-list thumb and cleared on any mouse release.
     */
    private boolean isDraggingCatScrollbar = false;
    private int catDragStartMouseY;
    private int catDragStartOffset;

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Moves the list by the drag distance over the free track length, measured from where the
        // drag started. With a 160-pixel track and a 64-pixel thumb, dragging 24 pixels with a
        // maximum of 12 gives 24 / 96 × 12 = 3 rows.
        if (isDraggingCatScrollbar) {
            int catStartY = topOffset + 40, catEndY = topOffset + imageHeight - 60;
            int available = catEndY - catStartY;
            int maxVisible = Math.max(1, available / (shopEntryHeight + 4));
            int catMaxScroll = Math.max(0, sortedShopKeys.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, available * maxVisible / Math.max(1, sortedShopKeys.size()));
                int trackH = available - thumbH;
                double delta = mouseY - catDragStartMouseY;
                int newOffset = catDragStartOffset + (int)(delta / trackH * catMaxScroll);
                shopListScrollOffset = Math.max(0, Math.min(newOffset, catMaxScroll));
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a list-scrollbar drag.
        isDraggingCatScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = (width  - imageWidth)  / 2;
        int top  = topOffset;
        // Scrolling anywhere over the left panel's width moves the shop list one row per notch; a
        // negative scrollY moves down, clamped between 0 and the maximum.
        if (mouseX >= left && mouseX <= left + leftPanelW) {
            int catVisible  = Math.max(1, (imageHeight - 60 - 55) / (shopEntryHeight + 4));
            int maxCatScroll = Math.max(0, sortedShopKeys.size() - catVisible);
            if (scrollY < 0.0) shopListScrollOffset = Math.min(shopListScrollOffset + 1, maxCatScroll);
            else if (scrollY > 0.0) shopListScrollOffset = Math.max(0, shopListScrollOffset - 1);
            return true;
        }
        int itemTop = top + 38;
        // The grid's wheel area reaches 6 pixels past the last column, so scrolling over the item
        // scrollbar also scrolls the grid.
        int itemGridEndX = left + leftPanelW + 14 + GRID_COLS * gridSpacingX + 6;
        int itemGridEndY = itemTop + GRID_ROWS * gridSpacingY;
        if (mouseX >= left + leftPanelW + 14 && mouseX <= itemGridEndX
                && mouseY >= itemTop && mouseY <= itemGridEndY) {
            List<ShopEntry> display = (filteredEntries != null) ? filteredEntries : allEntries;
            int total = display != null ? display.size() : 0;
            int extraSlot  = isMyShop() ? 1 : 0;
            int totalSlots = total + extraSlot;
            int maxRow  = Math.max(0, (int)Math.ceil(totalSlots / (double)GRID_COLS) - GRID_ROWS);
            int maxScroll = maxRow * GRID_COLS;
            // Each notch moves one whole row of GRID_COLS entries, clamped between 0 and the last
            // page's start.
            if (scrollY < 0.0) scrollOffset = Math.min(scrollOffset + GRID_COLS, maxScroll);
            else if (scrollY > 0.0) scrollOffset = Math.max(0, scrollOffset - GRID_COLS);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Update cached shop name from a name payload response */
    void onNamePayloadHandled(UUID owner, String newName) {
        // Update cached shop name
        PlayerShopConfig.PlayerShopInfo info = allShops.get(owner);
        if (info != null) {
            allShops.put(owner, new PlayerShopConfig.PlayerShopInfo(newName, info.items()));
        }
        // The name box is refreshed only when the renamed shop is the one on screen; a null name
        // shows as empty text.
        if (currentShopOwner != null && currentShopOwner.equals(owner)) {
            // Update edit box if this is the current shop
            if (shopNameBox != null) {
                shopNameBox.setValue(newName != null ? newName : "");
            }
        }
    }
}
