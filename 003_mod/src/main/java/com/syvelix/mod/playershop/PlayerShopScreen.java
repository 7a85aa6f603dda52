/*
 * Client-side screen that lists the player shops at one market block in a left column and shows
 * the selected shop's items in an 8×4 grid on the right. It also has a search field, scrolling, a
 * balance panel and, for editable shops, a rename box and a right-click edit menu. m_7856_
 * computes the layout once from the screen size and stores it in fields. The render, click, drag
 * and scroll handlers each rebuild positions from those fields, so their geometry must stay in
 * step. m_7856_ also sends an open request; the reply comes in through updateData/updateShopData,
 * which rebuild the shop map, the sorted shop order and the entry lists that everything else
 * reads. Edits go out as packets carrying marketPos and, in admin mode, the target owner's UUID.
 * Context-menu edits are followed by a fresh data request.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.ShopKeyHandler;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;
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
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 玩家商店 GUI 界面（双面板布局 + 搜索 + 网格物品）
 */
public class PlayerShopScreen extends Screen {
    /** 主题配色 */
    private final GuiTheme T = GuiTheme.get();

    /**
     * Market block position sent with every open, rename and edit packet, and handed to child
     * screens through getMarketPos.
     */
    private final BlockPos marketPos;

    // ===== 尺寸 =====
    private int imageWidth = 420;
    private int imageHeight = 260;
    /**
     * Starting value only; m_7856_ overwrites imageWidth, imageHeight and leftPanelW with sizes
     * scaled to the screen.
     */
    private int leftPanelW = 100;

    // ===== 数据（多商店模式，所有商店在一个界面） =====
    private Map<UUID, PlayerShopConfig.PlayerShopInfo> allShops = new HashMap<>();
    /**
     * Stock per owner, keyed by item id alone or by "id|variant"; getStockForEntry sums or looks
     * up these keys.
     */
    private Map<UUID, Map<String, Integer>> allStockCounts = new HashMap<>();
    /**
     * Owners in this set get a red line in the item tooltip instead of the buyable/no-stock line,
     * whatever their stock count.
     */
    private Set<UUID> allUnloadedOwners = new HashSet<>();
    // 未命名商店的备用名称缓存（由服务端推送）
    private Map<UUID, String> ownerNames = new HashMap<>();
    /**
     * Row order of the left list: the local player's shop first, then named shops, then unnamed
     * ones. Row i of the list is sortedShopKeys.get(i).
     */
    private List<UUID> sortedShopKeys = new ArrayList<>(); // 排序后的商店 UUID 列表

    /**
     * Null until the first data arrives. After that it is kept across data updates, even if that
     * owner is no longer in the data.
     */
    private UUID currentShopOwner; // 当前选中的商店所有者 UUID
    /**
     * Fresh copy of the selected shop's items. Its indices are the ones sent to the server in edit
     * packets.
     */
    private List<ShopEntry> allEntries;
    /**
     * allEntries narrowed by searchText. The grid, tooltips and clicks index into this list, not
     * into allEntries.
     */
    private List<ShopEntry> filteredEntries;
    /**
     * Fallback balance, shown only while ModNetwork.clientBalance is negative.
     */
    private int balance;
    private String searchText = "";
    /**
     * Set by clicking inside the search rectangle and cleared by any other click or by Escape.
     * While set, the search field takes every key and character.
     */
    private boolean searchFocused;
    /**
     * Index of the first visible grid slot. The scroll handlers keep it a multiple of GRID_COLS,
     * so the grid starts at a row boundary.
     */
    private int scrollOffset = 0;
    private int shopListScrollOffset = 0; // 商店列表滚动
    // 左侧商店列表滚动条拖动状态
    private boolean isDraggingCatScrollbar = false;
    /**
     * Mouse Y and list offset captured when a drag on the list thumb starts; m_7979_ measures each
     * drag from these, not from the previous event.
     */
    private int catDragStartMouseY;
    private int catDragStartOffset;

    // ===== 网格（运行时缩放） =====
    private static final int GRID_COLS = 8;
    private static final int GRID_ROWS = 4;
    private int gridSpacingX = 44;
    private int gridSpacingY = 48;
    /**
     * Row height of the shop list. Each row takes shopEntryHeight + 4 pixels, which the render,
     * click, drag and scroll code all repeat.
     */
    private int shopEntryHeight = 14; // 商店条目高度（运行时缩放）
    /**
     * Top edge of the whole UI. Handlers use it directly, whereas the left edge is recomputed each
     * time as (f_96543_ - imageWidth) / 2.
     */
    private int topOffset = 0; // UI 顶边位置（整像素）

    // ===== 右键菜单 =====
    private boolean contextMenuOpen = false;
    private ShopEntry contextMenuEntry = null;
    /**
     * Index into allEntries, not filteredEntries, of the entry the menu acts on; -1 while the menu
     * is closed.
     */
    private int contextMenuIndex = -1;
    /**
     * Mouse position where the menu was opened. The drawing and hit-testing code both clamp this
     * to the screen in the same way.
     */
    private int contextMenuX, contextMenuY;

    // ===== 商店名编辑框（仅商店主可编辑，确认写入） =====
    private EditBox shopNameBox;
    private boolean shopNameBoxFocused;
    private ShopButton shopNameConfirmBtn; // 确认写入
    private ShopButton shopNameClearBtn; // 清除（刷空）名字
    // 底部命名区域坐标（运行时缩放）
    private int nameBoxX, nameBoxY, nameBoxW, nameBoxH, nameBoxInnerPad;

    /**
     * Only stores the market position; all layout and widget creation waits for m_7856_.
     */
    public PlayerShopScreen(BlockPos marketPos) {
        super(Component.m_237115_("gui.syvelix.player_shop"));
        this.marketPos = marketPos;
    }

    /**
     * Builds the layout from one scale factor: the smaller of height/(268+48) and width/(494+16),
     * clamped to 0.55–2.5. For a 960×540 screen: min(540/316, 960/510) = 1.709, giving leftPanelW
     * 171, shopEntryHeight 24, cell 75×82 plus padding = 77×93. The panel is then 171+14+616+12 =
     * 813 wide and 38+372+14 = 424 high. It then creates and registers the rename widgets and
     * requests shop data.
     */
    @Override
    protected void m_7856_() {
        // Fills in the client instance and the text renderer if they are still unset before
        // anything below measures text with f_96547_.
        if (this.f_96541_ == null)
            this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null)
            this.f_96547_ = Minecraft.m_91087_().f_91062_;
        super.m_7856_();

        // ===== 基于屏幕尺寸缩放 =====
        final int baseGridW = GRID_COLS * 46; // 368
        final int baseGridH = GRID_ROWS * 48; // 192
        final int baseImageW = 100 + 14 + baseGridW + 12;
        final int baseImageH = 38 + baseGridH + 14 + 24;

        double scale = Math.min((double) f_96544_ / (double) (baseImageH + 48),
                (double) f_96543_ / (double) (baseImageW + 16));
        // The clamp keeps cells usable on very small screens and stops the panel from growing
        // without limit on very large ones.
        scale = Math.max(0.55, Math.min(2.5, scale));

        // 将缩放后的整数尺寸分别赋值，确保布局间距合理
        this.leftPanelW = Math.max(60, (int) Math.round(100 * scale));
        int leftDividerW = 14; // 主面板内部分隔条宽度（与渲染一致）

        // 商店条目高度（和商品格子共享同一缩放因子）
        this.shopEntryHeight = Math.max(8, (int) Math.round(14 * scale));

        // 单元格最小尺寸，随缩放增长
        int minCellW = Math.max(20, (int) Math.round(44 * scale));
        // The floors (60, 8, 20, 24) protect the layout when the scale sits at its 0.55 minimum;
        // for example 44×0.55 = 24.2 rounds to 24, above the floor of 20.
        int minCellH = Math.max(24, (int) Math.round(48 * scale)); // let spacing grow with scale

        // 每个格子额外增加像素空间，使物品间距视觉上更宽（可调整）
        final int extraCellPadX = 2;
        final int extraCellPadY = 11; // 增大纵向间距
        // Grid pitch is the scaled cell size plus fixed padding, so vertical gaps stay 11 px wide
        // at any scale.
        gridSpacingX = minCellW + extraCellPadX;
        gridSpacingY = minCellH + extraCellPadY; // 纵向间距更大

        // 计算基于格子的面板尺寸（考虑内边距和间隙）
        int computedImageW = leftPanelW + leftDividerW + (GRID_COLS * gridSpacingX) + 12;
        // Same terms as baseImageW/baseImageH but with the scaled pitch. The 24 px extra in
        // baseImageH only feeds the scale factor, not the final height.
        int computedImageH = 38 + (GRID_ROWS * gridSpacingY) + 14;

        this.imageWidth = Math.max(200, computedImageW);
        this.imageHeight = Math.max(160, computedImageH);

        // 居中偏上：使用最终 imageHeight 计算 top，使整个 UI 在屏幕中间偏上
        int centeredTop = (f_96544_ - imageHeight) / 2;
        // The UI is centred unless that would leave less than 48 px below it. Example: height 540,
        // panel 424 gives centred 58 and limit max(5, 68) = 68, so the top stays at 58.
        this.topOffset = Math.min(centeredTop, Math.max(5, f_96544_ - imageHeight - 48));

        int left = (f_96543_ - imageWidth) / 2;
        int top = topOffset;
        // 命名框：从右侧面板物品区域左侧开始
        this.nameBoxW = Math.max(60, gridSpacingX * 3 - 4); // 覆盖右侧前三列区域

        // 使用字体行高计算命名框高度
        this.nameBoxH = Math.max(9 + 4, (int) Math.round(16 * scale));
        this.nameBoxX = left + leftPanelW + leftDividerW;
        this.nameBoxY = top + imageHeight - nameBoxH - 6;
        this.nameBoxInnerPad = Math.max(2, (int) Math.round(3 * scale));

        // 名字输入框（使用字体行高，保证位置与字体一致）
        this.shopNameBox = new EditBox(this.f_96547_, nameBoxX + nameBoxInnerPad,
                nameBoxY + (nameBoxH - f_96547_.f_92714_) / 2, nameBoxW - nameBoxInnerPad * 2, f_96547_.f_92714_,
                Component.m_237115_("gui.syvelix.shop_name_hint"));
        this.shopNameBox.m_94182_(false);
        this.shopNameBox.m_94199_(32); 
        this.shopNameBoxFocused = false;
        // Registered through m_142416_ with the base screen, which draws it and routes input to
        // it. It starts hidden; updateShopData and selectShop switch it on only when isMyShop
        // holds.
        m_142416_(shopNameBox);
        this.shopNameBox.m_94194_(false); // 初始不可见，根据商店主身份动态开关

        // 确认写入按钮（右侧）
        int confirmBtnW = Math.max(30, (int)Math.round(40 * scale));
        int confirmBtnH = nameBoxH;
                int confirmBtnX = nameBoxX + nameBoxW + (int)Math.round(4 * scale);
        int confirmBtnY = nameBoxY;
        // Writes the trimmed name box text through confirmSetShopName. It starts hidden and is
        // toggled together with the box.
        this.shopNameConfirmBtn = new ShopButton(confirmBtnX, confirmBtnY, confirmBtnW, confirmBtnH,
                Component.m_237115_("gui.syvelix.lock_name"), btn -> confirmSetShopName());
        this.shopNameConfirmBtn.f_93624_ = false; // 初始不可见，根据商店主身份动态开关
        this.shopNameConfirmBtn.m_257544_(Tooltip.m_257550_(
                Component.m_237115_("gui.syvelix.lock_name_tooltip")));
        m_142416_(shopNameConfirmBtn);

        // 清除按钮：清空商店名（并发送空名字写入请求）
        int clearBtnX = confirmBtnX + confirmBtnW + (int)Math.round(2 * scale);
        // Sends an empty name through clearSetShopName. It sits 2 scaled px right of the confirm
        // button.
        this.shopNameClearBtn = new ShopButton(clearBtnX, confirmBtnY, confirmBtnW, confirmBtnH, Component.m_237115_("gui.syvelix.clear_name"), btn -> clearSetShopName());
        this.shopNameClearBtn.f_93624_ = false; // 初始不可见，根据商店主身份动态开关
        this.shopNameClearBtn.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.syvelix.clear_name_tooltip")));
        m_142416_(shopNameClearBtn);

        // Sent last so the widgets exist when data arrives. Until then the lists are empty and the
        // grid shows its prompt text.
        requestAllShopData();
    }

    /**
     * 请求所有商店数据
     */
    private void requestAllShopData() {
        // Fire-and-forget request; the screen is filled in only when updateData or updateShopData
        // is called later.
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.PlayerShopOpenPacket(marketPos));
    }

    /**
     * 当前选中商店的命名名称（供名字编辑框预填）
     */
    private String getShopCurrentName() {
        // Returns "" instead of null when nothing is selected or the shop has no name, so the name
        // box always gets a string.
        if (currentShopOwner == null) return "";
        PlayerShopConfig.PlayerShopInfo info = allShops.get(currentShopOwner);
        return (info != null && info.shopName() != null) ? info.shopName() : "";
    }

    /**
     * 当前选中商店是否可由本地玩家编辑（自己的商店，或管理模式下的 OP）
     */
    private boolean isMyShop() {
        // True for the local player's own shop. It is also true for any selected shop when
        // ModNetwork.clientAdminEditEnabled is set and the player passes the m_20310_(2) check.
        // This decides the add slot, the context menu, the rename widgets and the sell/buy label.
        UUID myUuid = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
        if (myUuid != null && myUuid.equals(currentShopOwner)) return true;
        // OP 管理模式：允许 OP 编辑他人商店
        if (ModNetwork.clientAdminEditEnabled && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.m_20310_(2) && currentShopOwner != null) {
            return true;
        }
        return false;
    }

    /**
     * 编辑目标 UUID：默认走自己的商店（null），
     * 管理模式下 OP 编辑他人商店时返回被编辑店主的 UUID。
     */
    @Nullable
    private UUID getEditingTargetUUID() {
        // Follows the same two branches as isMyShop but returns null for the own shop. null also
        // comes back when neither branch holds, which callers avoid by testing isMyShop first.
        UUID myUuid = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
        if (myUuid != null && myUuid.equals(currentShopOwner)) return null; // 自己的商店，走默认路径
        if (ModNetwork.clientAdminEditEnabled && f_96541_.f_91074_ != null
                && f_96541_.f_91074_.m_20310_(2) && currentShopOwner != null) {
            return currentShopOwner;
        }
        return null;
    }

    /**
     * 更新多商店数据
     */
    public void updateShopData(Map<UUID, PlayerShopConfig.PlayerShopInfo> shops,
                                Map<UUID, Map<String, Integer>> stockCounts,
                                Set<UUID> unloadedOwners) {
        // Clears and refills the maps in place, so the fields keep their own entries rather than
        // the caller's map objects.
        this.allShops.clear();
        this.allShops.putAll(shops);
        this.allStockCounts.clear();
        this.allStockCounts.putAll(stockCounts);
        this.allUnloadedOwners.clear();
        this.allUnloadedOwners.addAll(unloadedOwners);

        // 排序：玩家自己的商店置顶，其他有名字的按名字排序，未命名的按玩家名排序
        UUID myUuid = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
        this.sortedShopKeys.clear();

        List<UUID> named = new ArrayList<>();
        List<UUID> unnamed = new ArrayList<>();
        for (Map.Entry<UUID, PlayerShopConfig.PlayerShopInfo> entry : allShops.entrySet()) {
            // The own shop is skipped here and added at the head of the list below, so it never
            // appears twice.
            if (entry.getKey().equals(myUuid)) continue; // 自己的单独加到最前面
            if (entry.getValue() != null && entry.getValue().shopName() != null && !entry.getValue().shopName().isEmpty()) {
                named.add(entry.getKey());
            } else {
                unnamed.add(entry.getKey());
            }
        }
        // 有名字的按名字排序（支持中文拼音）
        named.sort(Comparator.comparing(uuid -> {
            String name = allShops.get(uuid).shopName();
            // Only names that passed the non-empty test above reach here, so this branch cannot
            // run.
            if (name == null || name.isEmpty()) return "\uFFFF"; // 理论上不会发生
            String firstChar = name.substring(0, 1);
            String py = PinyinUtil.toPinyin(firstChar);
            return py.isEmpty() ? firstChar.toLowerCase() : py;
        }));
        // 未命名的按玩家名排序
        unnamed.sort(Comparator.comparing(uuid -> getPlayerName(uuid).toLowerCase()));

        // 自己的商店置顶
        if (myUuid != null && allShops.containsKey(myUuid)) {
            sortedShopKeys.add(myUuid);
        }
        sortedShopKeys.addAll(named);
        sortedShopKeys.addAll(unnamed);

        // 如果没有选中商店，默认选中第一个（自己的或排序后第一个）
        if (this.currentShopOwner == null && !sortedShopKeys.isEmpty()) {
            this.currentShopOwner = sortedShopKeys.get(0);
        }

        // 更新当前商店的物品列表
        refreshCurrentEntries();

        // 命名编辑框：仅商店主可编辑
        boolean mine = isMyShop();
        if (shopNameBox != null) {
            shopNameBox.m_94144_(getShopCurrentName());
            shopNameBox.m_94194_(mine);
        }
        if (shopNameConfirmBtn != null) shopNameConfirmBtn.f_93624_ = mine;
        if (shopNameClearBtn != null) shopNameClearBtn.f_93624_ = mine;
    }

    /**
     * Copies the selected shop's items into a fresh list, or an empty one when no known shop is
     * selected, then reapplies the current search.
     */
    private void refreshCurrentEntries() {
        if (currentShopOwner != null && allShops.containsKey(currentShopOwner)) {
            PlayerShopConfig.PlayerShopInfo info = allShops.get(currentShopOwner);
            this.allEntries = info != null ? new ArrayList<>(info.items()) : new ArrayList<>();
        } else {
            this.allEntries = new ArrayList<>();
        }
        filterEntries();
    }

    /**
     * 接收服务端推送的商店数据，转换后交给 updateShopData。
     */
    public void updateData(Map<UUID, String> shopNames, Map<UUID, List<ShopEntry>> shopItems,
                            Map<UUID, Map<String, Integer>> stockCounts, Set<UUID> unloadedOwners,
                            Map<UUID, String> ownerNames) {
        // ownerNames is filled before updateShopData runs because the unnamed-shop sort calls
        // getPlayerName, which reads it. Only owners present in shopItems become shops; a missing
        // name becomes "" and puts the shop in the unnamed group.
        allStockCounts.clear(); allStockCounts.putAll(stockCounts);
        allUnloadedOwners.clear(); allUnloadedOwners.addAll(unloadedOwners);
        // 存入 ownerNames 作为未命名商店的备用名称源
        this.ownerNames.clear(); this.ownerNames.putAll(ownerNames);
        // 转换为 Map<UUID, PlayerShopInfo> 并调用原有方法
        Map<UUID, PlayerShopConfig.PlayerShopInfo> shops = new HashMap<>();
        for (var entry : shopItems.entrySet()) {
            UUID uuid = entry.getKey();
            String name = shopNames.getOrDefault(uuid, "");
            shops.put(uuid, new PlayerShopConfig.PlayerShopInfo(name, entry.getValue()));
        }
        // stockCounts and unloadedOwners are copied again inside updateShopData; the result is the
        // same.
        updateShopData(shops, stockCounts, unloadedOwners);
    }

    /**
     * Stored value is used only while ModNetwork.clientBalance is negative; see renderBalance.
     */
    public void updateBalance(int bal) {
        this.balance = bal;
    }

    /**
     * 切换到指定的商店
     */
    private void selectShop(UUID uuid) {
        // Switching shops resets the grid scroll and the search field but not the list scroll. The
        // name box and buttons then follow isMyShop for the new owner.
        this.currentShopOwner = uuid;
        this.scrollOffset = 0;
        this.searchText = "";
        this.searchFocused = false;
        refreshCurrentEntries();
        // 切换商店后同步命名编辑框
        boolean mine = isMyShop();
        if (shopNameBox != null) {
            shopNameBox.m_94144_(getShopCurrentName());
            shopNameBox.m_94194_(mine);
            shopNameBox.m_93692_(false);
        }
        if (shopNameConfirmBtn != null) shopNameConfirmBtn.f_93624_ = mine;
        if (shopNameClearBtn != null) shopNameClearBtn.f_93624_ = mine;
    }

    /**
     * 获取玩家名称（在线时取实体名，否则取缓存名，最后回退为截断 UUID）。
     */
    private String getPlayerName(UUID uuid) {
        // 先尝试从世界中找到在线玩家（优先客户端自己）
        if (f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20148_().equals(uuid)) {
            return f_96541_.f_91074_.m_7755_().getString();
        }
        if (f_96541_.f_91073_ != null) {
            Player player = f_96541_.f_91073_.m_46003_(uuid);
            if (player != null) {
                return player.m_7755_().getString();
            }
        }
        // 回退：从服务端推送的 ownerNames 获取玩家名
        String cached = ownerNames.get(uuid);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        // 最终回退：显示截断 UUID
        return uuid.toString().substring(0, 8);
    }

    /** 发送名字写入数据包（仅商店主可触发） */
    private void confirmSetShopName() {
        // isMyShop is checked again here although the button is hidden otherwise. A name that is
        // blank after trimming is sent as "", the same as clearing.
        if (shopNameBox == null) return;
        if (!isMyShop()) return;
        String name = shopNameBox.m_94155_().trim();
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.PlayerShopNamePacket(name, marketPos, getEditingTargetUUID()));
    }

    /** 清除商店名（把名字设为空字符串并发送到服务端） */
    private void clearSetShopName() {
        // Clears the box locally before sending, so the field is empty even before the server
        // confirms.
        if (shopNameBox == null) return;
        if (!isMyShop()) return;
        shopNameBox.m_94144_(""); // 清空输入框
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.PlayerShopNamePacket("", marketPos, getEditingTargetUUID()));
    }

    /**
     * 供子屏幕访问商店实体位置（用于编辑操作数据包）
     */
    BlockPos getMarketPos() { return marketPos; }

    /**
     * 从服务器重新请求数据
     */
    public void refreshFromConfig() {
        // Same request as m_7856_ sends, for child screens that changed data and need a reload.
        requestAllShopData();
    }

    /**
     * With no search, filteredEntries is a copy of allEntries. Otherwise an entry stays if
     * PinyinUtil.matches accepts its display name against the lowercased query, or its item id
     * string contains the query. Example: "dia" keeps an entry whose id is "minecraft:diamond".
     */
    private void filterEntries() {
        String lower = searchText.toLowerCase(Locale.ROOT);
        if (searchText.isEmpty()) {
            filteredEntries = allEntries != null ? new ArrayList<>(allEntries) : new ArrayList<>();
        } else {
            filteredEntries = new ArrayList<>();
            if (allEntries != null) {
                for (ShopEntry entry : allEntries) {
                    String name = entry.getDisplayName().getString();
                    if (PinyinUtil.matches(name, lower)
                            || entry.itemId().toString().contains(lower)) {
                        filteredEntries.add(entry);
                    }
                }
            }
        }
    }

    /**
     * Draws the widgets via super first, then the custom layers in a fixed order: search, list,
     * grid, balance, labels, tooltips, name border. Tooltips come after the grid so nothing paints
     * over them.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (f_96541_ == null)
            f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null)
            f_96547_ = Minecraft.m_91087_().f_91062_;
        // 先渲染所有按钮/EditBox
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        int left = (f_96543_ - imageWidth) / 2;
        int top = topOffset;

        // 在最后渲染自定义 UI 元素（绘制在按钮之上）
        renderSearchBorder(guiGraphics, left, top);
        renderShopList(guiGraphics, left, top, mouseX, mouseY);
        renderItems(guiGraphics, left, top, mouseX, mouseY);
        renderBalance(guiGraphics, left, top, mouseX, mouseY);
        renderEditModeIndicator(guiGraphics, left, top);
        renderItemTooltips(guiGraphics, left, top, mouseX, mouseY);
        renderShopNameArea(guiGraphics, left, top, mouseX, mouseY);
        
        // 渲染右键菜单（在所有内容之上，添加 z 轴偏移确保在最顶层）
        if (contextMenuOpen) {
            // The context menu is pushed 300 units forward in z so it covers item icons and
            // tooltips drawn earlier.
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(0, 0, 300);
            renderContextMenu(guiGraphics, mouseX, mouseY);
            guiGraphics.m_280168_().m_85849_();
        }
    }

    /**
     * Background layer: a full-screen fill, the full panel, then the left panel drawn over it, and
     * a 1 px divider at leftPanelW.
     */
    @Override
    public void m_280273_(GuiGraphics guiGraphics) {
        int left = (f_96543_ - imageWidth) / 2;
        int top = topOffset;

        // 全屏背景
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, T.screenBackground);

        // 分离式面板：左侧商店列表独立，右侧商品独立

        // 右侧主面板（整个）
        fillRoundedRect(guiGraphics, left, top, imageWidth, imageHeight, T.mainPanelBg);

        // 左侧列表区独立圆角框
        fillRoundedRect(guiGraphics, left, top, leftPanelW, imageHeight, T.leftPanelBg);

        // 分割线（从主面板顶部到底部）
        guiGraphics.m_280509_(left + leftPanelW, top + 2, left + leftPanelW + 1, top + imageHeight - 2, T.panelDivider);
    }

    /**
     * The search field is hand-drawn, not an EditBox. Its rectangle (leftPanelW+10, 11,
     * width−leftPanelW−24, 20) must match the hit test in m_6375_.
     */
    private void renderSearchBorder(GuiGraphics guiGraphics, int left, int top) {
        // 搜索框在右侧
        int sx = left + leftPanelW + 10;
        int sy = top + 11;
        int sw = imageWidth - leftPanelW - 24;
        int sh = 20;
        int col = searchFocused ? T.inputBorderFocused : T.inputBorderUnfocused;

        // 上下
        guiGraphics.m_280509_(sx + 2, sy, sx + sw - 2, sy + 1, col);
        guiGraphics.m_280509_(sx + 2, sy + sh - 1, sx + sw - 2, sy + sh, col);
        // 左右
        guiGraphics.m_280509_(sx, sy + 2, sx + 1, sy + sh - 2, col);
        guiGraphics.m_280509_(sx + sw - 1, sy + 2, sx + sw, sy + sh - 2, col);

        // 搜索文本
        if (searchText.isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(guiGraphics, this.f_96547_,
                Component.m_237115_("gui.syvelix.search_hint").getString(),
                sx + 4, sy + 4, sw - 8, 0x777777);
        } else if (!searchText.isEmpty()) {
            FontUtil.drawAutoFitText(guiGraphics, this.f_96547_, searchText, sx + 4, sy + 4, sw - 8, 0xFFFFFF);
        }

        // 光标
        if (searchFocused) {
            // The cursor sits at the full pixel width of searchText, measured without the auto-fit
            // scaling used to draw the text.
            int cursorX = sx + 4 + (searchText.isEmpty() ? 0 : f_96547_.m_92895_(searchText));
            guiGraphics.m_280509_(cursorX, sy + 3, cursorX + 1, sy + sh - 3, 0xFFFFFFFF);
        }
    }

    /**
     * Shows the label only for the player's own shop, not in admin mode, even though editing is
     * enabled there.
     */
    private void renderEditModeIndicator(GuiGraphics guiGraphics, int left, int top) {
        // 检查是否是自己的商店
        UUID myUuid = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
        if (myUuid != null && myUuid.equals(currentShopOwner)) {
            Component editLabel = Component.m_237115_("gui.syvelix.my_shop");
            int labW = f_96547_.m_92852_(editLabel);
            guiGraphics.m_280430_(f_96547_, editLabel, left + imageWidth - labW - 6, top + imageHeight - 14, 0xFFFFAA00);
        }
    }

    /**
     * 渲染左侧商店列表
     */
    private void renderShopList(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // 标题（放大绘制）
        Component title = Component.m_237115_("gui.syvelix.shop_list");
        int titleW = f_96547_.m_92852_(title);
        
        float titleScale = 1.3f;
        guiGraphics.m_280168_().m_85836_();
        // Centres the 1.3× title: the horizontal offset uses the scaled width, and drawing happens
        // at 0,0 after translate and scale.
        guiGraphics.m_280168_().m_252880_(left + (leftPanelW - titleW * titleScale) / 2f, top + 13, 0);
        guiGraphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
        guiGraphics.m_280430_(f_96547_, title, 0, 0, T.catTitleText);
        guiGraphics.m_280168_().m_85849_();

        // 商店列表区域（使用缩放后的条目高度与间距）
        int catStartY = top + 40;
        int catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (shopEntryHeight + 4));

        // Draws only the window from shopListScrollOffset to shopListScrollOffset + maxVisible;
        // local row index times the 4 px-gapped pitch gives y.
        for (int i = shopListScrollOffset; i < sortedShopKeys.size() && i < shopListScrollOffset + maxVisible; i++) {
            int localIdx = i - shopListScrollOffset;
            int y = catStartY + localIdx * (shopEntryHeight + 4);
            UUID shopUuid = sortedShopKeys.get(i);

            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = leftPanelW - 10;
            int bgH = shopEntryHeight + 2; // 缩放后的条目高度

            boolean isSearching = !searchText.isEmpty();
            boolean hovered = mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH;
            // 搜索模式下不显示选中高亮
            UUID myUuid = f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
            // While a search is active no row shows as selected, though the selection itself is
            // unchanged.
            boolean selected = shopUuid.equals(currentShopOwner) && !isSearching;

            int borderColor = 0xFF4488FF; // 蓝色边框

            // 边框（总是画框）
            guiGraphics.m_280509_(bgX + 2, bgY, bgX + bgW - 2, bgY + 1, borderColor);
            guiGraphics.m_280509_(bgX + 2, bgY + bgH - 1, bgX + bgW - 2, bgY + bgH, borderColor);
            guiGraphics.m_280509_(bgX, bgY + 2, bgX + 1, bgY + bgH - 2, borderColor);
            guiGraphics.m_280509_(bgX + bgW - 1, bgY + 2, bgX + bgW, bgY + bgH - 2, borderColor);

            // 内部填充（选中优先，其次悬停）
            if (selected) {
                guiGraphics.m_280509_(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, T.catSelectedFill);
            } else if (hovered) {
                guiGraphics.m_280509_(bgX + 2, bgY + 1, bgX + bgW - 2, bgY + bgH - 1, T.catHoveredFill);
            }

            // 商店名称（用自动适配保证不裁切）
            String label;
            int color;
            PlayerShopConfig.PlayerShopInfo info = allShops.get(shopUuid);
            // The own shop always shows the "my shop" label instead of its name; other shops show
            // their name, or the owner's name when unnamed.
            if (myUuid != null && shopUuid.equals(myUuid)) {
                label = Component.m_237115_("gui.syvelix.my_shop").getString();
                color = T.myShopLabel;
            } else {
                // 优先显示已命名的商店名，未命名则显示玩家名
                if (info != null && info.shopName() != null && !info.shopName().isEmpty()) {
                    label = info.shopName();
                } else {
                    label = getPlayerName(shopUuid);
                }
                color = T.catText;
            }
            // 文本在条目内垂直居中
            int textY = bgY + (bgH - f_96547_.f_92714_) / 2;
            FontUtil.drawAutoFitCentered(guiGraphics, this.f_96547_, label, bgX + bgW / 2, textY, bgW - 4, color);

            // 悬停提示显示店主名
            if (hovered && myUuid != null) {
                String ownerLabel = "店主：" + getPlayerName(shopUuid);
                guiGraphics.m_280557_(f_96547_, Component.m_237113_(ownerLabel), mouseX, mouseY);
            }
        }

        // 滚动指示器
        renderShopListScrollbar(guiGraphics, left, catStartY, available, maxVisible);
    }

    /**
     * Draws nothing when every shop fits. Example: 20 shops, 11 visible, 324 px track gives
     * maxScroll 9, thumb 324·11/20 = 178 px, and thumbY = trackTop + 146·offset/9.
     */
    private void renderShopListScrollbar(GuiGraphics gui, int left, int trackTop, int trackH, int visibleCount) {
        int maxScroll = Math.max(0, sortedShopKeys.size() - visibleCount);
        if (maxScroll <= 0) return;
        int sbX = left + leftPanelW - 2;
        gui.m_280509_(sbX, trackTop, sbX + 1, trackTop + trackH, T.scrollbarTrack);
        int thumbH = Math.max(6, (trackH * visibleCount) / Math.max(1, sortedShopKeys.size()));
        int thumbY = trackTop + (trackH - thumbH) * shopListScrollOffset / maxScroll;
        gui.m_280509_(sbX, thumbY, sbX + 1, thumbY + thumbH, T.scrollbarThumb);
    }

    /**
     * Slots are numbered from 0, with the add slot at index totalItems when editable. The visible
     * window is scrollOffset up to 32 slots on, placed row-major. Example: scrollOffset 8, i = 13
     * gives column 5, row 0.
     */
    private void renderItems(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null)
            return;

        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;

        int totalItems = display.size();
        int extraSlot = isMyShop() ? 1 : 0; // 可编辑时多出一个添加格
        int totalSlots = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS; // 32 slots visible at once
        int endIndex = Math.min(scrollOffset + visibleSlots, totalSlots);

        // Two empty states: with no items and no add slot a "select a shop" prompt shows; an
        // editable but empty shop has one slot but also returns early with the add prompt.
        if (!isMyShop() && totalSlots == 0) {
            // 没有商品且不可编辑 → 提示选择商店
            FontUtil.drawAutoFitText(guiGraphics, this.f_96547_,
                Component.m_237115_("gui.syvelix.select_shop_prompt").getString(),
                left + leftPanelW + 20, top + 50, imageWidth - leftPanelW - 40, 0x888888);
            return;
        } else if (totalSlots == 0 && isMyShop()) {
            // 可编辑但为空 → 显示添加提示
            FontUtil.drawAutoFitText(guiGraphics, this.f_96547_,
                Component.m_237115_("gui.syvelix.add_item_prompt").getString(),
                left + leftPanelW + 20, top + 50, imageWidth - leftPanelW - 40, 0x888888);
            return;
        }

        for (int i = scrollOffset; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;

            if (i >= totalItems) {
                renderAddSlot(guiGraphics, x, y, mouseX, mouseY);
            } else {
                ShopEntry entry = display.get(i);
                // draw cell border + subtle grid
                int gap = 2;
                // Cell frame is inset 2 px from the pitch, while the hover test uses the full
                // pitch, so the gaps between frames still count as the cell.
                int bx = x + gap, by = y + gap, bw = gridSpacingX - gap * 2, bh = gridSpacingY - gap * 2;
                guiGraphics.m_280509_(bx, by, bx + bw, by + 1, T.cellBorder);
                guiGraphics.m_280509_(bx, by + bh - 1, bx + bw, by + bh, T.cellBorder);
                guiGraphics.m_280509_(bx, by, bx + 1, by + bh, T.cellBorder);
                guiGraphics.m_280509_(bx + bw - 1, by, bx + bw, by + bh, T.cellBorder);

                boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX && mouseY >= y && mouseY <= y + gridSpacingY;
                // The hover fill uses the in-stock colour when stock is above 0 and the
                // out-of-stock colour otherwise; unhovered cells get no tint.
                int stock = getStockForEntry(shopOwner(), entry);
                int stainColor = stock > 0 ? T.stockInColor : T.stockOutColor;
                if (hovered) {
                    guiGraphics.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, stainColor);
                }

                // 物品图标
                ItemStack stack = entry.createStack();
                // Centres the 16 px icon within the cell pitch.
                ItemIcons.render(guiGraphics, stack, x + (gridSpacingX - 16) / 2, y + (gridSpacingY - 16) / 2);

                // 数量叠加（大于1时在图标右下角显示）
                int qty = entry.quantity();
                if (qty > 1) {
                    String qtyStr = String.valueOf(qty);
                    // Quantity text is drawn at 0.6 scale near the icon's lower right corner and
                    // pushed 200 in z so the icon cannot cover it.
                    int qtyX = x + (gridSpacingX + 16) / 2 - f_96547_.m_92895_(qtyStr) + 7;
                    int qtyY = y + (gridSpacingY + 16) / 2 - 4;
                    guiGraphics.m_280168_().m_85836_();
                    guiGraphics.m_280168_().m_252880_(0, 0, 200); // 确保数量叠加在图标之上
                    guiGraphics.m_280168_().m_252880_(qtyX, qtyY, 0);
                    guiGraphics.m_280168_().m_85841_(0.6f, 0.6f, 1.0f);
                    guiGraphics.m_280488_(f_96547_, qtyStr, 0, 0, 0xFFFFFF);
                    guiGraphics.m_280168_().m_85849_();
                }

                // 交易类型标签（以物易物 / 商店主视角"出售" / 顾客视角"购买"）
                boolean barter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
                String tradeStr;
                if (barter) {
                    tradeStr = Component.m_237115_("gui.syvelix.barter_trade").getString();
                } else if (isMyShop()) {
                    tradeStr = Component.m_237115_("gui.syvelix.sell_label").getString();
                } else {
                    tradeStr = Component.m_237115_("gui.syvelix.buy_label").getString();
                }
                
                guiGraphics.m_280168_().m_85836_();
                float tradeScale = 0.85f;
                int tradeX = x + (gridSpacingX - (int)(f_96547_.m_92895_(tradeStr) * tradeScale)) / 2;
                int tradeY = y + 2;
                guiGraphics.m_280168_().m_252880_(tradeX, tradeY, 0);
                guiGraphics.m_280168_().m_85841_(tradeScale, tradeScale, 1.0f);
                guiGraphics.m_280488_(f_96547_, tradeStr, 0, 0, T.textTradeType);
                guiGraphics.m_280168_().m_85849_();

                // 价格（以物易物时显示兑换物名称，自动适配宽度）
                String priceStr;
                if (barter) {
                    ItemStack offerStack = entry.createBarterOfferStack();
                    // Barter cells show the offered item's name, or "?" when that stack is empty;
                    // other cells show the price with a yen sign.
                    priceStr = offerStack.m_41619_() ? "?" : offerStack.m_41786_().getString();
                } else {
                    priceStr = "¥" + entry.price();
                }
                FontUtil.drawAutoFitCentered(guiGraphics, this.f_96547_, priceStr,
                        x + gridSpacingX / 2, y + gridSpacingY - 10, gridSpacingX - 4, T.textPrice);
            }
        }

        // 网格滚动条
        renderItemScrollbar(guiGraphics, left, top, gridStartY);
    }

    /**
     * Same value as currentShopOwner; renderItems reads stock through it.
     */
    private UUID shopOwner() { return currentShopOwner; }

    /**
     * 获取特定物品在特定商店的库存
     */
    private int getStockForEntry(UUID owner, ShopEntry entry) {
        if (owner == null) return 0;
        Map<String, Integer> stocks = allStockCounts.get(owner);
        if (stocks == null) return 0;
        // 模糊匹配条目（strictMatch=false 或 无NBT时）
        if (!entry.strictMatch() || entry.nbt() == null) {
            // 累加所有同 id 的库存（含子键变体）
            String idPrefix = entry.itemId().toString();
            int total = 0;
            for (Map.Entry<String, Integer> e : stocks.entrySet()) {
                String k = e.getKey();
                if (k.equals(idPrefix) || k.startsWith(idPrefix + "|")) {
                    total += e.getValue();
                }
            }
            return total;
        }
        // 精确匹配：查找精确子键
        String exactKey = entry.itemId().toString() + "|" + entry.nbt().toString();
        Integer exact = stocks.get(exactKey);
        return exact != null ? exact : 0;
    }

    /**
     * 渲染商品网格滚动条
     */
    private void renderItemScrollbar(GuiGraphics gui, int left, int top, int gridStartY) {
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        int totalItems = display != null ? display.size() : 0;
        int extraSlot = isMyShop() ? 1 : 0; // 管理模式下 OP 也可添加物品
        int totalSlots = totalItems + extraSlot;
        int visibleSlots = GRID_COLS * GRID_ROWS;
        int maxRow = Math.max(0, (int)Math.ceil(totalSlots / (double)GRID_COLS) - GRID_ROWS);
        int maxScroll = maxRow * GRID_COLS;
        if (maxScroll <= 0) return;
        int trackTop = gridStartY;
        int trackH = GRID_ROWS * gridSpacingY;
        // Placed 3 px right of the eighth column; the click test in m_6375_ and the scroll area's
        // 6 px margin depend on this x.
        int sbX = left + leftPanelW + 14 + 8 * gridSpacingX + 3;
        gui.m_280509_(sbX, trackTop, sbX + 3, trackTop + trackH, T.scrollbarTrack);
        int thumbH = Math.max(6, (trackH * GRID_ROWS) / Math.max(1, maxRow + GRID_ROWS));
        int thumbY = trackTop + (trackH - thumbH) * scrollOffset / maxScroll;
        gui.m_280509_(sbX, thumbY, sbX + 3, thumbY + thumbH, T.scrollbarThumb);
    }

    /**
     * Add slot uses the same 2 px inset frame as item cells, filled on hover, with a "+" centred
     * on the cell pitch.
     */
    private void renderAddSlot(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        int gap = 2;
        int bx = x + gap, by = y + gap, bw = gridSpacingX - gap * 2, bh = gridSpacingY - gap * 2;
        boolean hovered = mouseX >= x && mouseX <= x + gridSpacingX && mouseY >= y
                && mouseY <= y + gridSpacingY;
        int bgColor = hovered ? T.addSlotBgHovered : T.addSlotBgNormal;

        guiGraphics.m_280509_(bx, by, bx + bw, by + 1, T.addSlotBorder);
        guiGraphics.m_280509_(bx, by + bh - 1, bx + bw, by + bh, T.addSlotBorder);
        guiGraphics.m_280509_(bx, by, bx + 1, by + bh, T.addSlotBorder);
        guiGraphics.m_280509_(bx + bw - 1, by, bx + bw, by + bh, T.addSlotBorder);
        guiGraphics.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, bgColor);

        // "+" 文字
        Component plus = Component.m_237113_("+");
        int pw = f_96547_.m_92852_(plus);
        guiGraphics.m_280430_(f_96547_, plus, x + (gridSpacingX - pw) / 2, y + (gridSpacingY - f_96547_.f_92714_) / 2, T.addSlotText);
    }

    /**
     * Repeats the slot layout of renderItems and stops after the first hovered slot, so only one
     * tooltip is shown. The add slot gets a plain hint; items get name, trade preview and stock
     * lines.
     */
    private void renderItemTooltips(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display == null)
            return;

        int gridStartX = left + leftPanelW + 14;
        int gridStartY = top + 38;
        int totalItems = display.size();
        int extraSlot = isMyShop() ? 1 : 0; // 可编辑时多出一个添加格
        int totalSlots = totalItems + extraSlot;
        int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

        for (int i = scrollOffset; i < endIndex; i++) {
            int col = (i - scrollOffset) % GRID_COLS;
            int row = (i - scrollOffset) / GRID_COLS;
            int x = gridStartX + col * gridSpacingX;
            int y = gridStartY + row * gridSpacingY;

            if (mouseX >= x && mouseX <= x + gridSpacingX && mouseY >= y && mouseY <= y + gridSpacingY) {
                if (i >= totalItems) {
                    guiGraphics.m_280557_(f_96547_,
                            Component.m_237115_("gui.syvelix.add_item_tooltip"), mouseX, mouseY);
                } else {
                    ShopEntry entry = display.get(i);
                    ItemStack stack = entry.createStack();
                    
                    // 获取物品完整名称
                    String itemName = entry.getDisplayName().getString();
                    boolean isBarter = "barter".equals(entry.entryType()) && entry.barterItemId() != null;
                    String preview;
                    if (isBarter) {
                        // Barter preview reads "offer xN → goods xM"; both counts are raised to at
                        // least 1, so a stored 0 shows as x1.
                        String offerName = entry.createBarterOfferStack().m_41619_() ? "?" : entry.createBarterOfferStack().m_41786_().getString();
                        int offerQ = Math.max(1, entry.barterItemQty());
                        int goodsQ = Math.max(1, entry.quantity());
                        preview = offerName + " x" + offerQ + " → " + itemName + " x" + goodsQ;
                    } else {
                        int qty = entry.quantity();
                        // Price preview adds " xN" only when quantity is above 1.
                        preview = "¥" + entry.price() + " → " + itemName + (qty > 1 ? " x" + qty : "");
                    }
                    
                    List<Component> lines = new ArrayList<>(List.of(
                            entry.getDisplayName(),
                            Component.m_237113_(preview).m_130940_(ChatFormatting.GOLD)));
                    
                    // 添加库存信息
                    int stock = getStockForEntry(currentShopOwner, entry);
                    // The unloaded flag outranks the stock count: such shops show the unbuyable
                    // line even when stock is positive.
                    boolean hasUnloaded = allUnloadedOwners.contains(currentShopOwner);
                    lines.add(Component.m_237110_("gui.syvelix.stock_label",
                        stock).m_130940_(ChatFormatting.AQUA));
                    if (hasUnloaded) {
                        lines.add(Component.m_237115_("gui.syvelix.stock_unloaded_unbuyable")
                            .m_130940_(ChatFormatting.RED));
                    } else if (stock > 0) {
                        lines.add(Component.m_237115_("gui.syvelix.stock_loaded_buyable")
                            .m_130940_(ChatFormatting.GREEN));
                    } else {
                        lines.add(Component.m_237115_("gui.syvelix.no_stock")
                            .m_130940_(ChatFormatting.RED));
                    }
                    
                    guiGraphics.m_280677_(f_96547_, lines, Optional.empty(), mouseX, mouseY);
                }
                return;
            }
        }
    }

    /**
     * Prefers ModNetwork.clientBalance when it is 0 or more, otherwise the value from
     * updateBalance. "%,d" groups digits with the default locale's separator, e.g. 1234567 becomes
     * "1,234,567".
     */
    private void renderBalance(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        int bal = ModNetwork.clientBalance >= 0 ? ModNetwork.clientBalance : balance;

        // 余额面板 — 左侧面板底部，单一框
        int balX = left + 4;
        // Starts where the shop list area ends (60 px above the bottom), so the list never runs
        // into it.
        int balY = top + imageHeight - 60;
        int balW = leftPanelW - 8;
        int balH = 30;

        int borderCol = T.balanceBorder;
        guiGraphics.m_280509_(balX + 2, balY, balX + balW - 2, balY + 1, borderCol);
        guiGraphics.m_280509_(balX + 2, balY + balH - 1, balX + balW - 2, balY + balH, borderCol);
        guiGraphics.m_280509_(balX, balY + 2, balX + 1, balY + balH - 2, borderCol);
        guiGraphics.m_280509_(balX + balW - 1, balY + 2, balX + balW, balY + balH - 2, borderCol);

        // "余额" 标题 — 左侧面板内
        Component label = Component.m_237115_("gui.shop.balance");
        int labelW = f_96547_.m_92852_(label);
        guiGraphics.m_280430_(f_96547_, label, left + (leftPanelW - labelW) / 2, balY + 3, T.balanceText);

        // 金额
        Component amount = Component.m_237113_("¥" + String.format("%,d", bal));
        FontUtil.drawAutoFitCentered(guiGraphics, this.f_96547_, amount.getString(),
                left + leftPanelW / 2, balY + 15, leftPanelW - 12, T.textPrimary);
    }

    /**
     * Draws only the border and placeholder; the EditBox text itself is drawn by the super render
     * call. Nothing is drawn unless the shop is editable.
     */
    private void renderShopNameArea(GuiGraphics guiGraphics, int left, int top, int mouseX, int mouseY) {
        // 仅可编辑时显示命名编辑框边框
        if (!isMyShop() || shopNameBox == null || nameBoxW <= 0) return;
        boolean focused = shopNameBox.m_93696_();
        int col = focused ? T.inputBorderFocused : T.inputBorderUnfocused;
        guiGraphics.m_280509_(nameBoxX + 2, nameBoxY, nameBoxX + nameBoxW - 2, nameBoxY + 1, col);
        guiGraphics.m_280509_(nameBoxX + 2, nameBoxY + nameBoxH - 1, nameBoxX + nameBoxW - 2, nameBoxY + nameBoxH, col);
        guiGraphics.m_280509_(nameBoxX, nameBoxY + 2, nameBoxX + 1, nameBoxY + nameBoxH - 2, col);
        guiGraphics.m_280509_(nameBoxX + nameBoxW - 1, nameBoxY + 2, nameBoxX + nameBoxW, nameBoxY + nameBoxH - 2, col);
        // 自定义 placeholder（输入框为空且未聚焦时绘制）
        if (shopNameBox.m_94155_().isEmpty() && !focused) {
            FontUtil.drawAutoFitText(guiGraphics, this.f_96547_,
                    Component.m_237115_("gui.syvelix.shop_name_placeholder").getString(),
                    nameBoxX + nameBoxInnerPad, nameBoxY + (nameBoxH - f_96547_.f_92714_) / 2,
                    nameBoxW - nameBoxInnerPad * 2, T.textHint);
        }
    }

    /**
     * Click priority: an open context menu takes every click, then the search box, list scrollbar,
     * list rows, grid slots and grid scrollbar. Only clicks none of these claim reach super, which
     * passes them to the registered widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // 如果右键菜单打开，处理菜单点击
        if (contextMenuOpen) {
            handleContextMenuClick(mouseX, mouseY);
            return true;
        }

        int left = (f_96543_ - imageWidth) / 2;
        int top = topOffset;

        // 搜索框在右侧
        int sx = left + leftPanelW + 10;
        int sy = top + 11;
        int sw = imageWidth - leftPanelW - 24;
        int sh = 20;
        if (mouseX >= sx && mouseX <= sx + sw && mouseY >= sy && mouseY <= sy + sh) {
            searchFocused = true;
            return true;
        }
        // Any click outside the search box drops its focus before the other areas are tested.
        searchFocused = false;

        // 左侧商店列表区域（与 renderShopList 保持一致的缩放逻辑）
        int catStartY = top + 40;
        int catEndY = top + imageHeight - 60;
        int available = catEndY - catStartY;
        int maxVisible = Math.max(1, available / (shopEntryHeight + 4));

        // 左侧列表滚动条拖拽开始
        {
            int catSbX = left + leftPanelW - 2;
            if (mouseX >= catSbX && mouseX < catSbX + 1 && mouseY >= catStartY && mouseY < catStartY + available) {
                int catMaxScroll = Math.max(0, sortedShopKeys.size() - maxVisible);
                if (catMaxScroll > 0) {
                    int thumbH = Math.max(6, (available * maxVisible) / Math.max(1, sortedShopKeys.size()));
                    int oldThumbY = catStartY + (available - thumbH) * shopListScrollOffset / catMaxScroll;
                    if (mouseY >= oldThumbY && mouseY <= oldThumbY + thumbH) {
                        isDraggingCatScrollbar = true;
                        catDragStartMouseY = (int) mouseY;
                        catDragStartOffset = shopListScrollOffset;
                    } else {
                        // 点击滚动条轨道，跳转
                        shopListScrollOffset = (int)((mouseY - catStartY) / available * catMaxScroll);
                        shopListScrollOffset = Math.max(0, Math.min(shopListScrollOffset, catMaxScroll));
                    }
                }
                // Consumes the click even when the list does not scroll, so nothing behind the
                // scrollbar column reacts.
                return true;
            }
        }

        // 点击左侧商店列表中的商店
        for (int i = shopListScrollOffset; i < sortedShopKeys.size() && i < shopListScrollOffset + maxVisible; i++) {
            int localIdx = i - shopListScrollOffset;
            int y = catStartY + localIdx * (shopEntryHeight + 4);
            int bgX = left + 5;
            int bgY = y - 1;
            int bgW = leftPanelW - 10;
            int bgH = shopEntryHeight + 2;

            if (mouseX >= bgX && mouseX <= bgX + bgW && mouseY >= bgY && mouseY <= bgY + bgH) {
                UUID clicked = sortedShopKeys.get(i);
                // Only the left button switches shops, but any button on a row is consumed.
                if (button == 0) {
                    selectShop(clicked);
                }
                return true;
            }
        }

        // 点击物品格子（左键交易确认界面 / 右键上下文菜单）
        List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
        if (display != null) {
            int gridStartX = left + leftPanelW + 14;
            int gridStartY = top + 38;
            int totalItems = display.size();
            int extraSlot = isMyShop() ? 1 : 0; // 可编辑时多出一个添加格
            int totalSlots = totalItems + extraSlot;
            int endIndex = Math.min(scrollOffset + GRID_COLS * GRID_ROWS, totalSlots);

            for (int i = scrollOffset; i < endIndex; i++) {
                int col = (i - scrollOffset) % GRID_COLS;
                int row = (i - scrollOffset) / GRID_COLS;
                int x = gridStartX + col * gridSpacingX;
                int y = gridStartY + row * gridSpacingY;

                // Left button opens the add picker or the trade confirm screen; right button opens
                // the edit menu only on editable shops.
                if (mouseX >= x && mouseX <= x + gridSpacingX && mouseY >= y && mouseY <= y + gridSpacingY) {
                    if (i >= totalItems) {
                        // 添加按钮 — 左键打开拾取界面
                        if (button == 0) {
                            openAddItemPicker();
                        }
                    } else {
                        ShopEntry entry = display.get(i);
                        if (button == 0) {
                            // 左键 → 交易确认界面
                            openTradeConfirm(entry);
                        } else if (button == 1 && isMyShop()) {
                            // 右键 → 上下文菜单
                            int realIndex = allEntries != null ? allEntries.indexOf(entry) : -1;
                            if (realIndex >= 0) {
                                openContextMenu((int) mouseX, (int) mouseY, entry, realIndex);
                            }
                        }
                    }
                    return true;
                }
            }
        }

        // 右侧物品网格滚动条点击跳转
        {
            int gridStartY = top + 38;
            int itemSbX = left + leftPanelW + 14 + 8 * gridSpacingX + 3;
            int itemTrackH = GRID_ROWS * gridSpacingY;
            List<ShopEntry> display2 = filteredEntries != null ? filteredEntries : allEntries;
            int totalItems2 = display2 != null ? display2.size() : 0;
            int extraSlot2 = isMyShop() ? 1 : 0; // 可编辑时多出一个添加格
            int totalSlots2 = totalItems2 + extraSlot2;
            int visibleSlots = GRID_COLS * GRID_ROWS;
            int itemMaxRow = Math.max(0, (int)Math.ceil(totalSlots2 / (double)GRID_COLS) - GRID_ROWS);
            int itemMaxScroll = itemMaxRow * GRID_COLS;
            if (mouseX >= itemSbX && mouseX < itemSbX + 3 && mouseY >= gridStartY && mouseY < gridStartY + itemTrackH && itemMaxScroll > 0) {
                scrollOffset = (int)((mouseY - gridStartY) / itemTrackH * itemMaxScroll);
                scrollOffset = Math.max(0, Math.min(scrollOffset, itemMaxScroll));
                // 对齐到行首
                scrollOffset = (scrollOffset / GRID_COLS) * GRID_COLS;
                return true;
            }
        }

        // Reached only when no custom area handled the click, e.g. the rename box and buttons.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * 打开交易确认界面（购买/兑换前的二级确认）
     * @param entry 当前选中条目
     */
    private void openTradeConfirm(ShopEntry entry) {
        if (currentShopOwner != null && f_96541_.f_91074_ != null) {
            UUID myUuid = f_96541_.f_91074_.m_20148_();
            if (myUuid.equals(currentShopOwner) && !isMyShop()) {
                return;
            }
            f_96541_.m_91152_(new PlayerTradeConfirmScreen(this, entry, marketPos, currentShopOwner));
        }
    }

    /**
     * 打开添加物品拾取界面（补充商品）
     */
    private void openAddItemPicker() {
        if (isMyShop() && f_96541_.f_91074_ != null) {
            PlayerShopItemPickerScreen picker = new PlayerShopItemPickerScreen(this);
            picker.setEditingOwnerUUID(getEditingTargetUUID()); // 管理模式：传递目标商店UUID
            f_96541_.m_91152_(picker);
        }
    }

    /**
     * 开启右键菜单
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
     * 构建右键菜单选项列表（根据位置动态显示上移/下移）
     */
    private java.util.List<String> buildContextMenuOptions() {
        java.util.List<String> options = new java.util.ArrayList<>();
        options.add(Component.m_237115_("gui.syvelix.edit_item").getString()); // 0 编辑/覆盖
        options.add(Component.m_237115_("gui.syvelix.copy").getString());      // 1 复制
        options.add(Component.m_237115_("gui.syvelix.delete").getString());    // 2 删除
        if (contextMenuIndex > 0) {
            options.add(Component.m_237115_("gui.syvelix.move_up").getString()); // 上移
        }
        if (allEntries != null && contextMenuIndex >= 0 && contextMenuIndex < allEntries.size() - 1) {
            options.add(Component.m_237115_("gui.syvelix.move_down").getString()); // 下移
        }
        return options;
    }

    /**
     * 处理右键菜单点击（菜单外点击则关闭菜单）。
     */
    private void handleContextMenuClick(double mouseX, double mouseY) {
        java.util.List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) { closeContextMenu(); return; }

        int optH = 12;
        // 计算菜单宽度：根据最长选项文字
        int maxW = 0;
        for (String opt : options) {
            maxW = Math.max(maxW, f_96547_.m_92895_(opt));
        }
        int menuW = maxW + 12; // 左右各 6px 内边距
        int menuH = options.size() * optH + 4; // 上下各 2px 内边距
        int menuX = Math.min(contextMenuX, f_96543_ - menuW - 2);
        int menuY = Math.min(contextMenuY, f_96544_ - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        if (mouseX < menuX || mouseX > menuX + menuW || mouseY < menuY || mouseY > menuY + menuH) {
            closeContextMenu();
            return;
        }
        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            if (mouseY >= optY && mouseY <= optY + optH) {
                executeContextMenuAction(options.get(i));
                closeContextMenu();
                return;
            }
        }
    }

    /**
     * 根据所选菜单项文字执行对应动作（编辑界面，或发送复制/删除/移动数据包）
     */
    private void executeContextMenuAction(String action) {
        if (contextMenuEntry == null || contextMenuIndex < 0) return;
        String editLabel = Component.m_237115_("gui.syvelix.edit_item").getString();
        String copyLabel = Component.m_237115_("gui.syvelix.copy").getString();
        String delLabel = Component.m_237115_("gui.syvelix.delete").getString();
        String upLabel = Component.m_237115_("gui.syvelix.move_up").getString();
        String downLabel = Component.m_237115_("gui.syvelix.move_down").getString();

        if (action.equals(editLabel)) {
            PlayerShopItemPickerScreen picker = new PlayerShopItemPickerScreen(this, contextMenuIndex, contextMenuEntry);
            picker.setEditingOwnerUUID(getEditingTargetUUID()); // 传递管理模式上下文
            f_96541_.m_91152_(picker);
        } else {
            String act = action.equals(copyLabel) ? "copy_item"
                    : action.equals(delLabel) ? "remove_item"
                    : action.equals(upLabel) ? "move_item_up"
                    : action.equals(downLabel) ? "move_item_down" : null;
            if (act != null) {
                UUID tgt = getEditingTargetUUID();
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.PlayerShopEditPacket(
                        act, contextMenuIndex, contextMenuEntry.itemId(),
                        contextMenuEntry.price(), contextMenuEntry.quantity(), contextMenuEntry.customName(), marketPos,
                        contextMenuEntry.tradeType(), contextMenuEntry.barterItemId(),
                        contextMenuEntry.barterItemQty(),
                        tgt // 管理模式：操作目标商店UUID
                ));
                requestAllShopData();
            }
        }
    }

    /**
     * 渲染右键菜单
     */
    private void renderContextMenu(GuiGraphics gui, int mouseX, int mouseY) {
        if (!contextMenuOpen || contextMenuEntry == null) return;
        java.util.List<String> options = buildContextMenuOptions();
        if (options.isEmpty()) return;

        int optH = 12;
        int maxW = 0;
        for (String opt : options) maxW = Math.max(maxW, f_96547_.m_92895_(opt));
        int menuW = maxW + 12;
        int menuH = options.size() * optH + 4;
        int menuX = Math.min(contextMenuX, f_96543_ - menuW - 2);
        int menuY = Math.min(contextMenuY, f_96544_ - menuH - 2);
        menuX = Math.max(2, menuX);
        menuY = Math.max(2, menuY);

        gui.m_280509_(menuX, menuY, menuX + menuW, menuY + menuH, T.ctxMenuBg);
        gui.m_280509_(menuX, menuY, menuX + menuW, menuY + 1, T.ctxMenuBorder);
        gui.m_280509_(menuX, menuY + menuH - 1, menuX + menuW, menuY + menuH, T.ctxMenuBorder);
        gui.m_280509_(menuX, menuY, menuX + 1, menuY + menuH, T.ctxMenuBorder);
        gui.m_280509_(menuX + menuW - 1, menuY, menuX + menuW, menuY + menuH, T.ctxMenuBorder);

        for (int i = 0; i < options.size(); i++) {
            int optY = menuY + 2 + i * optH;
            boolean hovered = mouseX >= menuX && mouseX <= menuX + menuW && mouseY >= optY && mouseY <= optY + optH;
            if (hovered) gui.m_280509_(menuX + 1, optY, menuX + menuW - 1, optY + optH, T.ctxMenuItemHover);
            FontUtil.drawAutoFitText(gui, this.f_96547_, options.get(i), menuX + 6, optY + 2, menuW - 12, T.textPrimary);
        }
    }

    // ==========================================================
    //  Helpers
    // ==========================================================

    /** Filled rounded-rect by two overlapping rects. */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    /**
     * While the search field has focus it takes every key: Backspace removes the last char and
     * refilters from the top, Escape drops focus, other keys are swallowed. Otherwise the order
     * is: focused name box, open menu (closed by any key), then the inventory or shop key, or
     * Escape, closes the screen.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (f_96541_ == null)
            f_96541_ = Minecraft.m_91087_();

        // 物品栏键或商店键关闭 GUI
        KeyMapping inventoryKey = f_96541_.f_91066_.f_92092_;
        KeyMapping shopKey = ShopKeyHandler.getShopKey();
        boolean isToggleKey = (inventoryKey != null && inventoryKey.m_90832_(keyCode, scanCode))
                || (shopKey != null && shopKey.m_90832_(keyCode, scanCode));

        if (searchFocused) {
            // Removes one UTF-16 char; the grid scroll resets because the filtered list may now be
            // shorter.
            if (keyCode == 259) { // Backspace
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    filterEntries();
                    scrollOffset = 0;
                }
                return true;
            }
            if (keyCode == 256) { // Escape
                searchFocused = false;
                return true;
            }
            return true;
        }

        // 商店名字编辑框有焦点时，按键交给 EditBox 处理
        if (shopNameBox != null && shopNameBox.m_93696_()) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }

        if (contextMenuOpen) {
            closeContextMenu();
            return true;
        }

        if (isToggleKey) {
            f_96541_.m_91152_(null);
            return true;
        }

        if (keyCode == 256) { // Escape 也能关闭商店
            f_96541_.m_91152_(null);
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (searchFocused) {
            // Each typed character is added to the query and the grid jumps back to the first row,
            // since old offsets may lie past the shorter filtered list.
            searchText += codePoint;
            filterEntries();
            scrollOffset = 0;
            return true;
        }
        // 商店名字编辑框会自行捕获并渲染输入字符
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }

    // ==========================================================
    //  左侧列表滚动条拖拽
    // ==========================================================

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingCatScrollbar) {
            int catStartY = topOffset + 40;
            int catEndY = topOffset + imageHeight - 60;
            int available = catEndY - catStartY;
            int maxVisible = Math.max(1, available / (shopEntryHeight + 4));
            int catMaxScroll = Math.max(0, sortedShopKeys.size() - maxVisible);
            if (catMaxScroll > 0) {
                int thumbH = Math.max(6, (available * maxVisible) / Math.max(1, sortedShopKeys.size()));
                int trackH = available - thumbH;
                double delta = mouseY - catDragStartMouseY;
                int newOffset = catDragStartOffset + (int)((delta / trackH) * catMaxScroll);
                shopListScrollOffset = Math.max(0, Math.min(newOffset, catMaxScroll));
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        isDraggingCatScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int left = (f_96543_ - imageWidth) / 2;
        int top = topOffset;

        // 左侧商店列表滚动（可见数与 renderShopList 一致）
        if (mouseX >= left && mouseX <= left + leftPanelW) {
            int catVisible = Math.max(1, (imageHeight - 60 - 40) / (shopEntryHeight + 4));
            int maxCatScroll = Math.max(0, sortedShopKeys.size() - catVisible);
            if (delta < 0) {
                shopListScrollOffset = Math.min(shopListScrollOffset + 1, maxCatScroll);
            } else if (delta > 0) {
                shopListScrollOffset = Math.max(0, shopListScrollOffset - 1);
            }
            return true;
        }

        // 右侧物品网格区滚动
        int itemAreaStartX = left + leftPanelW + 14;
        int itemAreaEndX = itemAreaStartX + GRID_COLS * gridSpacingX + 6;
        int itemAreaStartY = top + 38;
        int itemAreaEndY = itemAreaStartY + GRID_ROWS * gridSpacingY;

        if (mouseX >= itemAreaStartX && mouseX <= itemAreaEndX
                && mouseY >= itemAreaStartY && mouseY <= itemAreaEndY) {
            List<ShopEntry> display = filteredEntries != null ? filteredEntries : allEntries;
            int total = display != null ? display.size() : 0;
            int extraSlot = isMyShop() ? 1 : 0; // 可编辑时多出一个添加格
            int totalSlots = total + extraSlot;
            int maxRow = Math.max(0, (int)Math.ceil(totalSlots / (double)GRID_COLS) - GRID_ROWS);
            int maxScroll = maxRow * GRID_COLS;

            if (delta < 0) {
                scrollOffset = Math.min(scrollOffset + GRID_COLS, maxScroll);
            } else if (delta > 0) {
                scrollOffset = Math.max(0, scrollOffset - GRID_COLS);
            }
            return true;
        }

        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * 名字更新成功后同步本地商店数据
     */
    void onNamePayloadHandled(UUID owner, String newName) {
        PlayerShopConfig.PlayerShopInfo info = allShops.get(owner);
        if (info != null) {
            allShops.put(owner, new PlayerShopConfig.PlayerShopInfo(newName, info.items()));
        }
        // 如果更新的是当前商店的名字，刷新编辑框
        if (currentShopOwner != null && currentShopOwner.equals(owner) && shopNameBox != null) {
            shopNameBox.m_94144_(newName != null ? newName : "");
        }
    }
}
