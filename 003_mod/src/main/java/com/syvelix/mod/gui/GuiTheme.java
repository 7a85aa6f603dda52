package com.syvelix.mod.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvelix.mod.SyveLixMod;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GUI visual theme for the SyveLix shop screen.
 * Properties are mutable; the active instance is returned by {@link #get()}.
 * Swap themes with {@link #set(GuiTheme)} or {@link #setByName(String)}.
 * Theme choice is persisted to {@code SyveLix/gui_theme.json} inside the config directory.
 *
 * Color format: 0xAARRGGBB  (same convention as Minecraft)
 */
public class GuiTheme {
    /**
     * Pretty printing keeps the saved file a readable one-key object such as {"theme": "modern"}.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ═══ Singleton ═══
    private static GuiTheme current = new GuiTheme();
    /**
     * Registry key of the active theme, and the only value save writes. It starts as "default",
     * which matches the instance built on the line above.
     */
    private static String currentName = "default";

    /**
     * Returns the live instance, so field changes made through it show at once and are lost on the
     * next theme switch.
     */
    public static GuiTheme get() {
        return current;
    }

    public static String getCurrentName() {
        return currentName;
    }

    /**
     * Swaps the instance only. currentName stays as it was and nothing is written, so the next
     * save still records the previous registry name.
     */
    public static void set(GuiTheme theme) {
        current = theme;
    }

    /** Activate a registered theme by name. */
    public static void setByName(String name) {
        // The name is lowercased for both lookup and storage, so "Modern" and "modern" pick the
        // same entry. An unknown name changes nothing and skips the save; a null name throws.
        ThemeFactory f = registry.get(name.toLowerCase());
        if (f != null) {
            // Every activation builds a fresh instance from its factory, so edits to the previous
            // instance do not carry over.
            current = f.create();
            currentName = name.toLowerCase();
            save();
        }
    }

    // ═══ Persistence ═══

    private static java.nio.file.Path configPath;

    /** Call once at mod init with the config directory. */
    public static void init(java.nio.file.Path configDir) {
        // The file lives at <configDir>/SyveLix/gui_theme.json; save creates the SyveLix folder
        // when it is missing.
        configPath = configDir.resolve("SyveLix").resolve("gui_theme.json");
        load();
    }

    /** Load saved theme preference from disk; writes the current choice if no file exists yet. */
    @SuppressWarnings("unchecked")
    public static void load() {
        // Before init, configPath is null, so save returns at once and load does nothing. A
        // missing file is created holding the current name.
        if (configPath == null || !java.nio.file.Files.exists(configPath)) {
            save();
            return;
        }
        try (java.io.BufferedReader r = java.nio.file.Files.newBufferedReader(configPath, java.nio.charset.StandardCharsets.UTF_8)) {
            // With the raw Map type Gson chooses the value types itself; "theme" is read back as
            // the name string written by save.
            Map<String, String> data = GSON.fromJson(r, Map.class);
            if (data != null && data.containsKey("theme")) {
                String name = data.get("theme");
                // The stored name is used exactly as written, without lowercasing; the keys
                // registered below are all lowercase.
                ThemeFactory f = registry.get(name);
                // An unknown or absent name leaves the current theme in place and does not rewrite
                // the file.
                if (f != null) {
                    current = f.create();
                    currentName = name;
                }
            }
        } catch (Exception e) {
            // Any failure, including malformed JSON, is logged and the current theme is kept.
            SyveLixMod.LOGGER.error("Failed to load GUI theme", e);
        }
    }

    /** Save current theme preference to disk. */
    public static void save() {
        if (configPath == null) return;
        try {
            // getParent is the SyveLix folder chosen in init.
            java.nio.file.Files.createDirectories(configPath.getParent());
            Map<String, String> data = new LinkedHashMap<>();
            data.put("theme", currentName);
            // Opening the writer truncates an existing file before the new content is written.
            try (java.io.BufferedWriter w = java.nio.file.Files.newBufferedWriter(configPath, java.nio.charset.StandardCharsets.UTF_8)) {
                GSON.toJson(data, w);
            }
        } catch (IOException e) {
            // Only I/O failures are caught here; other exceptions reach the caller.
            SyveLixMod.LOGGER.error("Failed to save GUI theme", e);
        }
    }

    // ═══ Theme Registry ═══

    @FunctionalInterface
    public interface ThemeFactory { GuiTheme create(); }

    /**
     * Insertion order is kept, so a listing built from getRegistry shows "default" first and
     * "orange" last.
     */
    private static final Map<String, ThemeFactory> registry = new LinkedHashMap<>();

    static {
        // "default" is simply the field defaults below, reached through ThemePresets.dark.
        registry.put("default",   ThemePresets::dark);
        registry.put("modern",    ModernTheme::new);
        registry.put("light",     ThemePresets::light);
        registry.put("green",     ThemePresets::green);
        registry.put("purple",    ThemePresets::purple);
        registry.put("orange",    ThemePresets::orange);
    }

    /** All registered theme names for UI listing. */
    public static Map<String, ThemeFactory> getRegistry() {
        // Returns the live map, not a copy; an entry put into it becomes reachable by setByName
        // and load.
        return registry;
    }

    // ═══════ Colors ═══════

    // ── Screen & panel ──
    public int screenBackground       = 0x00000000;  // transparent, no dimming
    public int mainPanelBg            = 0xFF222222;  // main panel fill (dark charcoal)
    public int leftPanelBg            = 0xFF2A2A2A;  // left sidebar fill
    public int popupBg                = 0xFF333333;  // popup fill
    public int accentStripe           = 0xFFFFAA00;  // gold accent
    public int panelDivider           = 0xFF444444;  // left/right panel divider
    public int separatorLine          = 0xFF555555;  // horizontal rule inside panels

    // ── Buttons ──
    public int btnBorder              = 0xFF4488FF;  // normal button border (blue)
    public int btnBgNormal            = 0x88333333;  // normal button bg
    /**
     * Alpha 0x44 is 68/255, about 27%.
     */
    public int btnBgHovered           = 0x44FFFFFF;  // normal button bg when hovered
    /**
     * Text colors in this class mostly omit the alpha byte (0xRRGGBB), while fills carry one;
     * ModernTheme writes the same white as 0xFFFFFFFF.
     */
    public int btnText                = 0xFFFFFF;    // button label text
    public int btnBgGreenNormal       = 0x88333333;  // green-variant button bg
    public int btnBgGreenHovered      = 0xAA44AA44;  // green-variant button bg hovered

    // ── Categories ──
    public int catBorder              = 0xFF4488FF;  // category button border (blue)
    public int catSelectedFill        = 0x444488FF;  // selected category bg fill
    public int catHoveredFill         = 0x22FFFFFF;  // hovered category bg fill
    public int catText                = 0x88CCFF;    // category button label
    public int catTitleText           = 0xFFAA00;    // section title
    public int myShopLabel            = 0xFFFFAA00;  // "My Shop" section header tag

    // ── Item grid cells ──
    public int cellBorder             = 0xFF444444;  // item cell border
    public int cellSelectedFill       = 0x404488FF;  // selected cell fill
    public int cellHoveredFill        = 0x30FFFFFF;  // cell hover bg
    public int cellInInventory        = 0x88FFAA00;  // orange overlay: already in inventory

    // ── Add slots ──
    public int addSlotBorder          = 0x66444444;  // "add product" slot border
    public int addSlotText            = 0x88FF88;    // "add product" slot label
    public int addSlotBgNormal        = 0x88333333;  // "add product" slot bg
    public int addSlotBgHovered       = 0xAA44AA44;  // "add product" slot bg hovered

    // ── Text ──
    public int textPrimary            = 0xFFFFFF;    // white primary text
    public int textSecondary          = 0xDDDDDD;    // light grey
    public int textMuted              = 0xAAAAAA;    // muted grey
    public int textHint               = 0x777777;    // dim hint text
    public int textDisabled           = 0x888888;    // disabled text
    public int textTitle              = 0xFFFFAA;    // pale yellow screen title
    public int textPrice              = 0x88FF88;    // green price text
    public int textTotal              = 0xFFD700;    // gold total amount
    public int textTradeType          = 0xFFFFAA;    // pale yellow trade type label
    public int textCategoryName       = 0x88CCFF;    // category name label
    public int textModeLabel          = 0xFFAA00;    // mode button text
    public int textMatchMode          = 0xFF88AA;    // match mode text color
    public int textLocked             = 0x88FF88;    // locked purchase quantity
    public int textInInventory        = 0x88FFAA;    // "already in inventory" label
    public int textError              = 0xFFFF4444;  // error message

    // ── Fun slots ──
    public int slotBagBorder          = 0xFFFFD700;  // coin bag slot border (gold)
    public int slotReceiptBorder      = 0xFFBB00FF;  // receipt slot border (purple)
    public int slotInnerFill          = 0xFF2D2D2D;  // inner coin/receipt slot fill
    public int slotLabelText          = 0xFFFFFFFF;  // slot label text

    // ── Inputs ──
    public int inputBorderFocused     = 0x55FFFFFF;  // text field border (focused)
    public int inputBorderUnfocused   = 0x55AAAAAA;  // text field border (unfocused)

    // ── Scrollbar ──
    public int scrollbarTrack         = 0x80333333;  // track background
    public int scrollbarThumb         = 0xCCAAAAAA;  // thumb

    // ── Context menu ──
    public int ctxMenuBg              = 0xCC222222;  // context menu background
    public int ctxMenuBorder          = 0xFF888888;  // context menu border
    public int ctxMenuItemHover       = 0x444488FF;  // hover fill

    // ── Balance ──
    public int balanceBorder          = 0x55FFD700;  // balance border
    public int balanceText            = 0xFFD700;    // balance amount text

    // ── My Shop stock indicators ──
    public int stockInColor           = 0x5044FF44;  // in-stock green overlay
    public int stockOutColor          = 0x50FF4444;  // out-of-stock red overlay

    // ── Search bar ──
    public int searchText             = 0xFFFFFF;    // search input text
    public int searchCursor           = 0xFFFFFFFF;  // cursor

    // ── Item list ──
    public int nbtBoxOuter            = 0xFF101010;  // NBT toggle border
    public int nbtBoxInner            = 0xFF2C2C2C;  // NBT toggle fill
    public int infoPanelBg            = 0x44222222;  // info panel background
    public int itemListBg             = 0xFF222222;  // item list background

    // ── Strong match toggle ──
    public int strictMatchOn          = 0x44FF8844;  // strict mode enabled fill
    public int strictMatchOff         = 0x44444444;  // strict mode disabled fill

    // ── Barter overlay on dropdown ──
    public int barterLockedBorder     = 0xFF44FF44;
    public int barterDisabledBorder   = 0xFF888888;

    // ── Quest overlay ──
    public int questGroupBg           = 0xFF2D2D2D;
    public int questGroupHover        = 0xFF444466;
    public int questChapterBg         = 0xFF262626;
    public int questChapterHover      = 0xFF3A3A5A;
    public int questItemHover         = 0xFF444488;

    // ═══════ Dimensions ═══════

    public float titleFontScale       = 1.3f;     // screen title font scale
    public float tradeTypeScale       = 0.85f;    // trade type label scale
    public float qtyTextScale         = 0.6f;      // number overlay scale

    /** Base layout dimensions */
    public int basePanelWidth         = 420;
    public int basePanelHeight        = 260;
    public int baseLeftPanelWidth     = 100;
    public int baseCategoryHeight      = 14;

    /** Base grid dimensions */
    public int gridCols               = 8;
    public int gridRows               = 4;
    public int baseGridSpacingX       = 44;
    public int baseGridSpacingY       = 48;
    public int scrollbarWidth         = 3;
    public int cellGap                = 2;

    /** Border corner radius for rounded rectangles (0 = square corners) */
    public int cornerRadius          = 2;
}
