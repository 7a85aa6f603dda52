/*
 * Builds the preset themes that GuiTheme's static registry creates by name. Each method starts
 * from a new GuiTheme, which already holds the dark default colours and all layout dimensions, and
 * overwrites only the colour fields it lists. Every call returns a fresh mutable instance, so each
 * activation through GuiTheme.setByName or load gets its own object. None of these presets assigns
 * a dimension field, so all keep the 420×260 panel and 8×4 grid, while ModernTheme widens them.
 */
package com.syvelix.mod.gui;

/**
 * Predefined GUI themes.  Shares {@link GuiTheme} field list.
 *
 * To add a new theme: create a new factory method and register it in
 * {@link GuiTheme#registry}.
 */
public class ThemePresets {

    /** Default dark theme — the original look. */
    public static GuiTheme dark() {
        // Returns the defaults unchanged. It is registered as "default", the same name GuiTheme
        // holds before any saved choice is loaded.
        GuiTheme t = new GuiTheme();
        return t;
    }

    /** Light theme — same layout, inverted colors. */
    public static GuiTheme light() {
        GuiTheme t = new GuiTheme();
        // panels
        t.screenBackground       = 0x00000000;  // keep transparent — no darkening
        t.mainPanelBg            = 0xFFE8E8E8;
        t.leftPanelBg            = 0xFFDEDEDE;
        t.popupBg                = 0xFFF0F0F0;
        t.accentStripe           = 0xFF2266CC;
        t.panelDivider           = 0xFFBBBBBB;
        t.separatorLine          = 0xFF999999;
        // buttons
        t.btnBorder              = 0xFF2266CC;
        t.btnBgNormal            = 0x88CCCCCC;
        // Hover fills change from translucent white to translucent black. 0x44000000 is alpha 0x44
        // (68 of 255, about 27%) over black, so hovering darkens the light panel instead of
        // lightening it.
        t.btnBgHovered           = 0x44000000;
        t.btnText                = 0x222222;
        // categories
        t.catBorder              = 0xFF2266CC;
        t.catSelectedFill        = 0x442266CC;
        t.catHoveredFill         = 0x22000000;
        t.catText                = 0xFF2266CC;
        t.catTitleText           = 0xFF884400;
        // cells
        t.cellBorder             = 0xFFBBBBBB;
        t.cellSelectedFill       = 0x442266CC;
        t.cellHoveredFill        = 0x30000000;
        // text
        t.textPrimary            = 0x222222;
        t.textSecondary          = 0x444444;
        t.textMuted              = 0x777777;
        t.textHint               = 0xAAAAAA;
        t.textTitle              = 0xFF444444;
        t.textPrice              = 0xFF008800;
        t.textTotal              = 0xFFCC8800;
        t.textTradeType          = 0xFF444444;
        t.textCategoryName       = 0xFF2266CC;
        // slots
        t.slotBagBorder          = 0xFFCC8800;
        t.slotReceiptBorder      = 0xFF9944CC;
        t.slotInnerFill          = 0xFFD0D0D0;
        t.slotLabelText          = 0xFF333333;
        // inputs
        t.inputBorderFocused     = 0x882266CC;
        t.inputBorderUnfocused   = 0x88999999;
        // scrollbar
        t.scrollbarTrack         = 0x80CCCCCC;
        t.scrollbarThumb         = 0xCC888888;
        // context menu
        t.ctxMenuBg              = 0xDDF0F0F0;
        t.ctxMenuBorder          = 0xFF999999;
        t.ctxMenuItemHover       = 0x442266CC;
        // balance
        t.balanceBorder          = 0x55CC8800;
        t.balanceText            = 0xFFCC8800;
        // Fields not assigned here keep their dark defaults on the light panels. Examples are
        // myShopLabel 0xFFFFAA00, cellInInventory 0x88FFAA00, the add-slot colours, the stock
        // overlays and the quest colours.
        return t;
    }

    /** Green theme — accents in green, rest dark. */
    public static GuiTheme green() {
        // Keeps the default text and input colours, so textPrimary stays 0xFFFFFF, and tints only
        // panels, borders, fills and accents.
        GuiTheme t = new GuiTheme();
        t.catTitleText    = 0xFF88CC44;
        t.textPrice       = 0xFF88FF88;
        t.textTotal       = 0xFFCCDD44;
        t.btnBorder       = 0xFF44AA44;
        t.btnBgNormal     = 0x88224422;
        t.btnBgHovered    = 0x4444AA44;
        // btnBgGreenNormal now equals btnBgNormal (0x88224422), so the green button variant
        // differs from a plain button only when hovered: 0xAA44AA44 against 0x4444AA44.
        t.btnBgGreenNormal = 0x88224422;
        t.btnBgGreenHovered = 0xAA44AA44;
        t.catBorder       = 0xFF44AA44;
        t.catHoveredFill  = 0x2244AA44;
        t.catText         = 0xFF88DD88;
        t.accentStripe    = 0xFF44AA44;
        t.textTitle       = 0xFF88DD88;
        t.textCategoryName = 0xFF88DD88;
        // Dark green panel fills with full alpha 0xFF, in the role the default 0xFF222222 charcoal
        // has.
        t.mainPanelBg     = 0xFF1A2E1A;
        t.leftPanelBg     = 0xFF1E331E;
        t.popupBg         = 0xFF223322;
        t.slotBagBorder   = 0xFFCCDD44;
        t.panelDivider    = 0xFF336633;
        t.separatorLine   = 0xFF447744;
        t.cellBorder      = 0xFF336633;
        t.catSelectedFill = 0x4444AA44;
        t.cellSelectedFill = 0x4444AA44;
        t.cellHoveredFill = 0x3044AA44;
        t.balanceBorder   = 0x55CCDD44;
        t.balanceText     = 0xFFCCDD44;
        t.slotReceiptBorder = 0xFFCC44CC;
        // The slot inner fill reuses the leftPanelBg value 0xFF1E331E. purple() and orange() do
        // the same with their own sidebar colours.
        t.slotInnerFill   = 0xFF1E331E;
        t.scrollbarTrack  = 0x80224422;
        t.scrollbarThumb  = 0xCC44AA44;
        t.ctxMenuBg       = 0xCC1A2E1A;
        t.ctxMenuBorder   = 0xFF44AA44;
        t.ctxMenuItemHover = 0x4444AA44;
        return t;
    }

    /** Purple theme. */
    public static GuiTheme purple() {
        // Follows green()'s pattern with purple fills and borders. It also overrides myShopLabel
        // and textModeLabel, which green() leaves at their defaults.
        GuiTheme t = new GuiTheme();
        t.mainPanelBg     = 0xFF1E1A2E;
        t.leftPanelBg     = 0xFF231E33;
        t.popupBg         = 0xFF282238;
        t.accentStripe    = 0xFFAA44CC;
        t.panelDivider    = 0xFF443366;
        t.separatorLine   = 0xFF554477;
        t.btnBorder       = 0xFFAA44CC;
        t.btnBgNormal     = 0x88332244;
        t.btnBgHovered    = 0x44AA44CC;
        t.btnBgGreenNormal = 0x88332244;
        t.btnBgGreenHovered= 0xAA8844CC;
        t.catBorder       = 0xFFAA44CC;
        t.catSelectedFill = 0x44AA44CC;
        t.catHoveredFill  = 0x22AA44CC;
        t.catText         = 0xFFCC88FF;
        t.catTitleText    = 0xFFCC8844;
        t.myShopLabel     = 0xFFCCAA44;
        t.cellBorder      = 0xFF443366;
        t.cellSelectedFill = 0x44AA44CC;
        t.cellHoveredFill = 0x30AA44CC;
        t.textTitle       = 0xFFCC88FF;
        t.textPrice       = 0xFF88CC88;
        t.textTotal       = 0xFFDDAA44;
        t.textCategoryName = 0xFFCC88FF;
        t.textModeLabel   = 0xFFCCAA44;
        t.slotBagBorder   = 0xFFDDAA44;
        t.slotReceiptBorder = 0xFFCC44AA;
        t.slotInnerFill   = 0xFF231E33;
        t.scrollbarTrack  = 0x80332244;
        t.scrollbarThumb  = 0xCCAA44CC;
        // Keeps the 0xCC alpha of the default 0xCC222222 and swaps in the main panel colour
        // 1E1A2E.
        t.ctxMenuBg       = 0xCC1E1A2E;
        t.ctxMenuBorder   = 0xFFAA44CC;
        t.ctxMenuItemHover = 0x44AA44CC;
        // Keeps the default alpha 0x55 (85 of 255, about 33%) and changes only the colour, as
        // green() and orange() do.
        t.balanceBorder   = 0x55DDAA44;
        t.balanceText     = 0xFFDDAA44;
        return t;
    }

    /** Orange theme. */
    public static GuiTheme orange() {
        // Sets the same fields as purple() except myShopLabel and textModeLabel, which stay at the
        // defaults 0xFFFFAA00 and 0xFFAA00.
        GuiTheme t = new GuiTheme();
        t.mainPanelBg     = 0xFF2E2218;
        t.leftPanelBg     = 0xFF332818;
        t.popupBg         = 0xFF382C20;
        t.accentStripe    = 0xFFCC6622;
        t.panelDivider    = 0xFF664433;
        t.separatorLine   = 0xFF775544;
        t.btnBorder       = 0xFFCC6622;
        t.btnBgNormal     = 0x88442211;
        t.btnBgHovered    = 0x44CC6622;
        t.btnBgGreenNormal = 0x88442211;
        t.btnBgGreenHovered= 0xAA886633;
        t.catBorder       = 0xFFCC6622;
        t.catSelectedFill = 0x44CC6622;
        t.catHoveredFill  = 0x22CC6622;
        t.catText         = 0xFFEEAA66;
        t.catTitleText    = 0xFFCCAA44;
        t.cellBorder      = 0xFF664433;
        t.cellSelectedFill = 0x44CC6622;
        t.cellHoveredFill = 0x30CC6622;
        t.textTitle       = 0xFFEEAA66;
        t.textPrice       = 0xFF88CC88;
        t.textTotal       = 0xFFDDCC44;
        t.textCategoryName = 0xFFEEAA66;
        t.slotBagBorder   = 0xFFDDCC44;
        t.slotReceiptBorder = 0xFFCC4488;
        t.slotInnerFill   = 0xFF332818;
        t.scrollbarTrack  = 0x80442211;
        t.scrollbarThumb  = 0xCCAA8866;
        t.ctxMenuBg       = 0xCC2E2218;
        t.ctxMenuBorder   = 0xFFCC6622;
        t.ctxMenuItemHover = 0x44CC6622;
        t.balanceBorder   = 0x55DDCC44;
        t.balanceText     = 0xFFDDCC44;
        return t;
    }
}
