package com.syvelix.mod.gui;

/**
 * Modern flat theme: translucent dark navy panels with blue accents,
 * larger layout and rounded corners.
 */
public class ModernTheme extends GuiTheme {

    /**
     * GuiTheme's field initializers run before this body, so each assignment here overrides a base
     * default. Every field is assigned here; a field later added to GuiTheme keeps its base dark
     * value in this theme until it is set here too.
     */
    public ModernTheme() {
        // ═══════ Screen & panel ═══════
        screenBackground    = 0x80000000;   // half-transparent black dimming
        // Alpha 0xE6 is 230/255, about 90% opaque, so whatever lies behind shows faintly.
        mainPanelBg         = 0xE61A1F2E;   // dark navy panel
        leftPanelBg         = 0xE6141828;   // category / sidebar panel bg
        // Alpha 0xF0 is 240/255, about 94%, slightly more solid than the panels.
        popupBg             = 0xF01E2236;   // qty popup bg
        accentStripe        = 0xFF4A90D9;   // blue accent
        panelDivider        = 0xFF2A3050;   // subtle divider line
        separatorLine       = 0xFF3A4060;   // horizontal rule

        // ═══════ Buttons ═══════
        btnBorder           = 0xFF4A90D9;   // blue border
        btnBgNormal         = 0xCC2A3050;   // slate button bg
        btnBgHovered        = 0x664A90D9;   // blue hover fill
        // Kept without an alpha byte as in the base class, while every other text color here
        // carries 0xFF.
        btnText             = 0xFFFFFF;     // white text
        btnBgGreenNormal    = 0xCC1E3A2A;   // dark green button bg
        btnBgGreenHovered   = 0x664CAF50;   // green hover

        // ═══════ Categories ═══════
        catBorder           = 0xFF4A90D9;   // blue border
        catSelectedFill     = 0x444A90D9;   // selected blue fill
        catHoveredFill      = 0x22FFFFFF;   // hover white fill
        catText             = 0xFFB0B8C8;   // light gray-blue text
        catTitleText        = 0xFFFFFFFF;   // white section title
        myShopLabel         = 0xFF4CAF50;   // green label

        // ═══════ Item grid cells ═══════
        cellBorder          = 0xFF3A4060;   // slate cell border
        cellSelectedFill    = 0x444A90D9;   // selected cell blue fill
        cellHoveredFill     = 0x33FFFFFF;   // hover white overlay
        // Fully opaque (alpha 0xFF), whereas the base value uses 0x88.
        cellInInventory     = 0xFF4CAF50;   // green

        // ═══════ Add slots ═══════
        addSlotBorder       = 0xFF3A4060;   // slate border
        addSlotText         = 0xFF4CAF50;   // green label
        addSlotBgNormal     = 0xCC1E2236;   // dark navy bg
        addSlotBgHovered    = 0x664CAF50;   // green hover

        // ═══════ Text ═══════
        textPrimary         = 0xFFFFFFFF;   // white
        textSecondary       = 0xFFB0B8C8;   // light gray-blue
        textMuted           = 0xFF7080A0;   // muted blue-gray
        textHint            = 0xFF5A6A8A;   // dim blue-gray
        textDisabled        = 0xFF4A5A7A;   // very dim blue-gray
        textTitle           = 0xFFFFFFFF;   // white title
        textPrice           = 0xFF4CAF50;   // green price
        textTotal           = 0xFFFFC107;   // amber total
        textTradeType       = 0xFF90CAF9;   // light blue trade type
        textCategoryName    = 0xFFB0B8C8;   // light gray-blue category label
        textModeLabel       = 0xFF90CAF9;   // trade mode text
        textMatchMode       = 0xFFCE93D8;   // light purple match mode
        textLocked          = 0xFF4CAF50;   // green locked purchase qty
        textInInventory     = 0xFF81C784;   // light green inventory label
        textError           = 0xFFEF5350;   // red error text

        // ═══════ Fun slots ═══════
        slotBagBorder       = 0xFFFFC107;   // amber bag border
        slotReceiptBorder   = 0xFFCE93D8;   // light purple receipt border
        slotInnerFill       = 0xFF1E2236;   // dark navy inner fill
        slotLabelText       = 0xFFB0B8C8;   // light gray-blue label

        // ═══════ Inputs ═══════
        inputBorderFocused  = 0xFF4A90D9;   // blue border when focused
        inputBorderUnfocused= 0xFF3A4060;   // slate border

        // ═══════ Scrollbar ═══════
        scrollbarTrack      = 0x801E2236;   // dark navy track
        scrollbarThumb      = 0xCC4A90D9;   // blue thumb

        // ═══════ Context menu ═══════
        ctxMenuBg           = 0xF01E2236;   // dark navy
        ctxMenuBorder       = 0xFF4A90D9;   // blue border
        ctxMenuItemHover    = 0x444A90D9;   // blue hover fill

        // ═══════ Balance ═══════
        balanceBorder       = 0xFF4A90D9;   // blue border
        balanceText         = 0xFFFFC107;   // amber balance

        // ═══════ My Shop stock indicators ═══════
        stockInColor        = 0x504CAF50;   // green in-stock overlay
        stockOutColor       = 0x50EF5350;   // red out-of-stock overlay

        // ═══════ Search bar ═══════
        searchText          = 0xFFFFFFFF;   // white search text
        searchCursor        = 0xFFFFFFFF;   // white cursor

        // ═══════ Item list ═══════
        nbtBoxOuter         = 0xFF0E1018;   // near-black toggle border
        nbtBoxInner         = 0xFF1E2236;   // dark navy toggle fill
        infoPanelBg         = 0x661E2236;   // translucent navy info panel
        itemListBg          = 0xE6141828;   // same as sidebar panel bg

        // ═══════ Strong match toggle ═══════
        strictMatchOn       = 0x664CAF50;   // green — ON
        strictMatchOff      = 0x443A4060;   // slate — OFF

        // ═══════ Barter overlay on dropdown ═══════
        barterLockedBorder  = 0xFF4CAF50;   // green locked border
        barterDisabledBorder= 0xFF4A5A7A;   // dim blue-gray disabled border

        // ═══════ Quest overlay ═══════
        questGroupBg        = 0xE61E2236;   // dark navy group header
        // Quest hovers are translucent (0x44) here, while the base quest colors are all opaque.
        questGroupHover     = 0x444A90D9;   // blue hover fill
        questChapterBg      = 0xE61A1E30;   // chapter header
        questChapterHover   = 0x444A90D9;   // blue hover fill
        questItemHover      = 0x444A90D9;   // blue hover fill

        // ═══════ Dimensions ═══════
        titleFontScale      = 1.2f;
        tradeTypeScale      = 0.8f;
        qtyTextScale        = 0.7f;

        // Panel dimensions — wider for modern layout
        basePanelWidth      = 440;
        basePanelHeight     = 280;
        baseLeftPanelWidth  = 110;
        // Twice the base category height of 14.
        baseCategoryHeight  = 28;

        // Grid
        gridCols            = 8;
        gridRows            = 4;
        // Spacing grows from 44x48 to 50x56 while the grid stays 8 by 4, so 8 columns span 400
        // instead of 352.
        baseGridSpacingX    = 50;
        baseGridSpacingY    = 56;
        scrollbarWidth      = 4;
        cellGap             = 3;
        // The base radius is 2; 0 would give square corners.
        cornerRadius        = 4;          // modern rounded corners
    }
}
