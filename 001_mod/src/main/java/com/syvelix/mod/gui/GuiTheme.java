/*
 * Holds one shared active GUI theme as a static instance of this class. Its public fields carry
 * the ARGB colors, text scales and base sizes that screens read through get(). Themes are built by
 * name from an insertion-ordered registry of factories, and setByName switches the theme and saves
 * its name to a JSON file under the config directory. load reads that file back and replaces the
 * current instance when the stored name is a registry key; when the file is absent it writes one
 * instead. Subclasses such as ModernTheme change the look by reassigning these fields in their
 * constructors.
 */
package com.syvelix.mod.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvelix.mod.SyveLixMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * GUI 皮肤配置系统。
 * 所有颜色、间距、尺寸通过此类统一管理，支持运行时切换。
 * 每个字段为非 final，方便子类覆盖默认值。
 */
public class GuiTheme {

    // ===== 皮肤注册表 =====
    @FunctionalInterface
    public interface ThemeFactory {
        /**
         * Called each time a theme is chosen by name, and the instance it returns becomes the
         * shared current theme.
         */
        GuiTheme create();
    }

    /**
     * Pretty printing only changes how save lays out the JSON on disk; load parses either layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // 当前皮肤实例
    private static GuiTheme current = new GuiTheme();
    /**
     * Registry key of the active theme and the value that save writes; set(GuiTheme) leaves it
     * unchanged.
     */
    private static String currentName = "default";

    // 皮肤注册表
    private static final Map<String, ThemeFactory> registry = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps insertion order, so iterating getRegistry yields the themes in
        // this order, starting with "default". Every key is lower case, which setByName depends on
        // because it lowercases its argument before the lookup.
        registry.put("default", ThemePresets::dark);
        registry.put("modern", ModernTheme::new);
        registry.put("light", ThemePresets::light);
        registry.put("green", ThemePresets::green);
        registry.put("purple", ThemePresets::purple);
        registry.put("orange", ThemePresets::orange);
    }

    /**
     * Returns the shared instance itself, so callers read its live fields rather than a snapshot.
     */
    public static GuiTheme get() {
        return current;
    }

    public static String getCurrentName() {
        return currentName;
    }

    /**
     * Returns the live map rather than a copy, so an entry put into it becomes selectable through
     * setByName and load.
     */
    public static Map<String, ThemeFactory> getRegistry() {
        return registry;
    }

    /**
     * Replaces only the active instance: currentName keeps its old value and nothing is written,
     * so a later save or a restart records the previous name.
     */
    public static void set(GuiTheme theme) {
        current = theme;
    }

    /**
     * Lookup ignores case: "Modern" and "MODERN" both resolve to the "modern" entry. An unknown
     * name leaves the theme, the name and the file untouched, and a null name throws
     * NullPointerException from toLowerCase.
     */
    public static void setByName(String name) {
        ThemeFactory factory = registry.get(name.toLowerCase());
        if (factory != null) {
            current = factory.create();
            currentName = name.toLowerCase();
            // Saving after currentName is updated is what lets load restore this choice on the
            // next start.
            save();
        }
    }

    // ===== 配置文件 =====
    private static Path getConfigPath() {
        // Resolves to gui_theme.json inside a SyveLix folder under the mod loader's config
        // directory.
        return FMLPaths.CONFIGDIR.get().resolve("SyveLix").resolve("gui_theme.json");
    }

    /**
     * On first run no file exists, so save writes the current name (initially "default") and the
     * built-in instance stays. Otherwise the file's "theme" value is looked up exactly as written,
     * with no lowercasing, so "Modern" in the file matches nothing and the current theme is kept.
     */
    public static void load() {
        Path path = getConfigPath();
        if (!Files.exists(path)) {
            save();
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson reads into a raw Map, so a JSON string comes back as a String. A non-string
            // "theme" value fails the String assignment below and ends up in the catch.
            Map<String, String> data = GSON.fromJson(reader, Map.class);
            if (data != null && data.containsKey("theme")) {
                String name = data.get("theme");
                ThemeFactory factory = registry.get(name);
                if (factory != null) {
                    current = factory.create();
                    currentName = name;
                }
            }
        } catch (Exception e) {
            // Any read, parse or cast failure is only logged, and current and currentName keep
            // whatever they held before.
            SyveLixMod.LOGGER.error("Failed to load GUI theme", e);
        }
    }

    /**
     * Replaces the whole file with a one-entry object such as {"theme": "modern"}.
     */
    public static void save() {
        Path path = getConfigPath();
        try {
            // Creates the SyveLix folder when it is missing and does nothing when it already
            // exists.
            Files.createDirectories(path.getParent());
            Map<String, String> data = new LinkedHashMap<>();
            data.put("theme", currentName);
            try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            // Write failures are logged and swallowed, so setByName still switches the theme in
            // memory even if the file could not be written.
            SyveLixMod.LOGGER.error("Failed to save GUI theme", e);
        }
    }

    // ===== 颜色 =====
    public int screenBackground = 0x00000000;     // 全屏背景透明，不遮盖

    /**
     * Colors are packed ARGB ints with alpha in the top byte: 0xFF222222 is opaque dark grey,
     * while screenBackground above has alpha 0 and is fully transparent.
     */
    public int mainPanelBg = 0xFF222222;          // 主面板总背景
    public int leftPanelBg = 0xFF2A2A2A;          // 左侧面板背景色
    public int popupBg = 0xFF333333;              // 弹窗背景色
    public int accentStripe = 0xFFFFAA00;         // 顶部彩色条
    public int panelDivider = 0xFF444444;         // 左右面板分隔线
    public int separatorLine = 0xFF555555;        // 区域分隔线（分类底部水平线）

    public int btnBorder = 0xFF4488FF;            // 蓝色按钮边框
    /**
     * Alpha 0x88 is 136 of 255, about 53 percent opaque, so whatever lies under a button shows
     * through.
     */
    public int btnBgNormal = 0x88333333;          // 蓝色按钮底色
    public int btnBgHovered = 0x44FFFFFF;         // 蓝色按钮 hover
    public int btnText = 0xFFFFFF;               // 按钮白色文字
    public int btnBgGreenNormal = 0x88333333;     // 绿色按钮底色
    public int btnBgGreenHovered = 0xAA44AA44;   // 绿色按钮 hover

    public int catBorder = 0xFF4488FF;            // 分类按钮边框
    public int catSelectedFill = 0x444488FF;      // 分类选中底色
    public int catHoveredFill = 0x22FFFFFF;       // 分类 hover 底色
    public int catText = 0x88CCFF;               // 分类文字色
    public int catTitleText = 0xFFAA00;           // 分类标题文字
    public int myShopLabel = 0xFFFFAA00;           // 我的商店标签

    public int cellBorder = 0xFF444444;           // 物品格子边框
    public int cellSelectedFill = 0x404488FF;      // 选中格子填充
    public int cellHoveredFill = 0x30FFFFFF;    // 悬停格子填充
    public int cellInInventory = 0x88FFAA00;      // 底层存货标记色

    public int addSlotBorder = 0x66444444;        // "＋"添加格子边框
    public int addSlotText = 0x88FF88;            // "＋"字体色
    public int addSlotBgNormal = 0x88333333;       // "＋"常态底色
    public int addSlotBgHovered = 0xAA44AA44;     // "＋"hover 底色

    public int textPrimary = 0xFFFFFF;            // 主要文字（白色）
    public int textSecondary = 0xDDDDDD;          // 次要文字（灰色）
    public int textMuted = 0xAAAAAA;              // 淡化文字（提示/说明）
    public int textHint = 0x777777;                // 极淡提示文字（物品ID等）
    public int textDisabled = 0x888888;            // 禁用文字（说明等）
    public int textTitle = 0xFFFFAA;              // 商店名称标题（浅黄）
    public int textPrice = 0x88FF88;               // 物品价格/价格范围（淡绿）
    public int textTotal = 0xFFD700;               // 总价/余额（金色）
    public int textTradeType = 0xFFFFAA;           // 交易类型文字（淡黄）
    public int textCategoryName = 0x88CCFF;       // 分类名称（淡青）
    public int textModeLabel = 0xFFAA00;           // 交易模式标签（橙色）
    public int textMatchMode = 0xFF88AA;           // 匹配模式（粉色）
    public int textLocked = 0x88FF88;              // 锁定状态（淡绿）
    public int textInInventory = 0x88FFAA;         // 在背包中（淡绿）
    public int textError = 0xFFFF4444;             // 错误文字（红色）

    public int slotBagBorder = 0xFFFFD700;            // 背包格子金色边框
    public int slotReceiptBorder = 0xFFBB00FF;        // 凭证格子紫色边框
    public int slotInnerFill = 0xFF2D2D2D;            // 格子内部填充（深灰）
    public int slotLabelText = 0xFFFFFFFF;            // 格子标签文字（白色）

    public int inputBorderFocused = 0x55FFFFFF;    // 输入框聚焦边框
    public int inputBorderUnfocused = 0x55AAAAAA; // 输入框常态边框

    public int scrollbarTrack = 0x80333333;       // 滚动条轨道
    public int scrollbarThumb = 0xCCAAAAAA;       // 滚动条滑块

    public int ctxMenuBg = 0xCC222222;             // 右键菜单背景
    public int ctxMenuBorder = 0xFF888888;        // 右键菜单边框
    public int ctxMenuItemHover = 0x444488FF;      // 右键菜单项 hover

    public int balanceBorder = 0x55FFD700;         // 余额框边框
    public int balanceText = 0xFFD700;             // 余额文字（金色）

    public int stockInColor = 0x5044FF44;          // 有货格子底色
    public int stockOutColor = 0x50FF4444;         // 缺货格子底色

    public int searchText = 0xFFFFFF;              // 搜索框文字
    public int searchCursor = 0xFFFFFFFF;          // 搜索框光标（白色）

    public int nbtBoxOuter = 0xFF101010;           // NBT 布框外边框
    public int nbtBoxInner = 0xFF2C2C2C;           // NBT 布框内填充

    public int infoPanelBg = 0x44222222;           // 信息面板背景
    public int itemListBg = 0xFF222222;            // 物品格子列表背景

    public int strictMatchOn = 0x44FF8844;         // 严格匹配开启色
    public int strictMatchOff = 0x44444444;         // 严格匹配关闭色

    public int barterLockedBorder = 0xFF44FF44;     // 易货锁定物品边框
    public int barterDisabledBorder = 0xFF888888;   // 易货未锁定分类边框

    public int questGroupBg = 0xFF2D2D2D;           // 任务/成就分组标题背景
    public int questGroupHover = 0xFF444466;         // 分组标题悬停
    public int questChapterBg = 0xFF262626;         // 子章节背景
    public int questChapterHover = 0xFF3A3A5A;      // 子章节悬停
    public int questItemHover = 0xFF444488;         // 任务物品悬停填充

    // ===== 文字缩放 =====
    public float titleFontScale = 1.3f;           // 标题字体缩放
    public float tradeTypeScale = 0.85f;          // 交易类型缩放
    public float qtyTextScale = 0.6f;             // 数量文字缩放

    // ===== 尺寸 =====
    public int basePanelWidth = 420;
    /**
     * The default panel is 420 by 260. ModernTheme widens it to 440 by 280 and doubles the
     * category row height from 14 to 28.
     */
    public int basePanelHeight = 260;
    public int baseLeftPanelWidth = 100;
    public int baseCategoryHeight = 14;

    /**
     * 6 columns by 4 rows make 24 grid cells, in both this theme and ModernTheme.
     */
    public int gridCols = 6;
    public int gridRows = 4;
    public int baseGridSpacingX = 44;
    public int baseGridSpacingY = 48;

    public int scrollbarWidth = 3;
    public int cellGap = 2;         // 格子间距
    /**
     * A radius of 0 gives square corners; ModernTheme uses 4.
     */
    public int cornerRadius = 2;    // 圆角半径（0=直角）
}
