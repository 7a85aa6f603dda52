/*
 * Defines the "modern" skin as a GuiTheme subclass whose constructor overwrites the inherited
 * defaults. It brings in a navy palette, blue accents and green and gold highlights, plus larger
 * sizes, spacing and corner radius. The registry's ModernTheme::new entry builds it, and the theme
 * switch screen also builds it directly.
 */
package com.syvelix.mod.gui;

/**
 * 现代像素风 UI 皮肤。
 * 深色背景 + 蓝色强调色 + 圆角风格。
 */
public class ModernTheme extends GuiTheme {

    /**
     * Runs after GuiTheme's field initializers, so every assignment here replaces a default. Each
     * color, scale and size field of the base class is set below, several of them to the value the
     * base already has.
     */
    public ModernTheme() {
        // ===== 背景 =====
        screenBackground = 0x80000000;      // 半透明黑
        // Alpha 0xE6 is 230 of 255, about 90 percent opaque, unlike the fully opaque 0xFF222222
        // default.
        mainPanelBg = 0xE61A1F2E;           // 深蓝黑面板
        leftPanelBg = 0xE6141828;           // 稍深面板
        popupBg = 0xF01E2236;               // 弹窗深色

        // ===== 强调色 =====
        accentStripe = 0xFF4A90D9;          // 亮蓝
        panelDivider = 0xFF2A3050;          // 分隔蓝灰
        separatorLine = 0xFF3A4060;         // 分隔线

        // ===== 按钮 (现代风: 蓝色填充 + 白字) =====
        btnBorder = 0xFF4A90D9;             // 蓝色边框
        btnBgNormal = 0xCC2A3050;           // 深蓝底色
        btnBgHovered = 0x664A90D9;          // 亮蓝 hover
        btnText = 0xFFFFFF;
        btnBgGreenNormal = 0xCC1E3A2A;      // 深绿底色
        btnBgGreenHovered = 0x664CAF50;     // 亮绿 hover

        // ===== 分类按钮 =====
        catBorder = 0xFF4A90D9;
        catSelectedFill = 0x444A90D9;       // 蓝色选中
        catHoveredFill = 0x22FFFFFF;
        catText = 0xFFB0B8C8;               // 淡蓝灰文字
        catTitleText = 0xFFFFFFFF;

        // ===== 格子 =====
        cellBorder = 0xFF3A4060;            // 深蓝边框
        cellSelectedFill = 0x444A90D9;      // 蓝色选中
        cellHoveredFill = 0x33FFFFFF;       // 白色 hover

        // ===== 添加格子 =====
        addSlotBorder = 0xFF3A4060;
        addSlotText = 0xFF4CAF50;
        addSlotBgNormal = 0xCC1E2236;
        addSlotBgHovered = 0x664CAF50;

        // ===== 输入框 =====
        inputBorderFocused = 0xFF4A90D9;
        inputBorderUnfocused = 0xFF3A4060;

        // ===== 菜单/弹窗 =====
        ctxMenuBg = 0xF01E2236;
        ctxMenuBorder = 0xFF4A90D9;
        ctxMenuItemHover = 0x444A90D9;

        // ===== 余额框 =====
        balanceBorder = 0xFF4A90D9;
        balanceText = 0xFFFFC107;

        // ===== 严格匹配 =====
        strictMatchOn = 0x664CAF50;
        strictMatchOff = 0x443A4060;

        // ===== NBT 布框 =====
        nbtBoxOuter = 0xFF0E1018;
        nbtBoxInner = 0xFF1E2236;

        // ===== 文字 =====
        textPrimary = 0xFFFFFFFF;
        // Text colors here carry an explicit 0xFF alpha, so 0xFFB0B8C8 is the opaque form of the
        // same blue-grey used for catText.
        textSecondary = 0xFFB0B8C8;          // 统一为 catText 同色系
        textMuted = 0xFF7080A0;
        textHint = 0xFF5A6A8A;
        textDisabled = 0xFF4A5A7A;
        textTitle = 0xFFFFFFFF;
        textPrice = 0xFF4CAF50;             // 绿色
        textTotal = 0xFFFFC107;             // 金色
        textTradeType = 0xFF90CAF9;         // 淡蓝色
        textCategoryName = 0xFFB0B8C8;      // 统一蓝灰
        textModeLabel = 0xFF90CAF9;         // 统一淡蓝
        textMatchMode = 0xFFCE93D8;         // 淡紫色
        textLocked = 0xFF4CAF50;            // 绿色
        textInInventory = 0xFF81C784;       // 淡绿
        textError = 0xFFEF5350;             // 红色

        // ===== 槽位边框 =====
        slotBagBorder = 0xFFFFC107;
        slotReceiptBorder = 0xFFCE93D8;
        slotInnerFill = 0xFF1E2236;
        slotLabelText = 0xFFB0B8C8;      // 统一蓝灰

        // ===== 货柜专属 =====
        myShopLabel = 0xFF4CAF50;

        // ===== 库存/搜索 =====
        stockInColor = 0x504CAF50;
        stockOutColor = 0x50EF5350;
        scrollbarTrack = 0x801E2236;
        scrollbarThumb = 0xCC4A90D9;
        searchText = 0xFFFFFFFF;
        searchCursor = 0xFFFFFFFF;
        infoPanelBg = 0x661E2236;
        itemListBg = 0xE6141828;
        // Alpha rises from the default 0x88 to 0xFF, so this marker is drawn as fully opaque green
        // instead of a half-transparent orange.
        cellInInventory = 0xFF4CAF50;

        // ===== 易货 =====
        barterLockedBorder = 0xFF4CAF50;
        barterDisabledBorder = 0xFF4A5A7A;

        // ===== 任务/成就 =====
        questGroupBg = 0xE61E2236;
        questGroupHover = 0x444A90D9;
        questChapterBg = 0xE61A1E30;
        questChapterHover = 0x444A90D9;
        questItemHover = 0x444A90D9;

        // ===== 文字缩放 =====
        titleFontScale = 1.2f;
        tradeTypeScale = 0.8f;
        qtyTextScale = 0.7f;

        // ===== 尺寸 (大间距) =====
        basePanelWidth = 440;
        basePanelHeight = 280;
        baseLeftPanelWidth = 110;
        // Twice the default of 14, in line with the larger spacing of this skin.
        baseCategoryHeight = 28;

        gridCols = 6;
        gridRows = 4;
        // With the grid still 6 by 4, six columns at a spacing of 50 add up to 300 against 264
        // with the default 44. Four rows at 56 add up to 224 against 192.
        baseGridSpacingX = 50;
        baseGridSpacingY = 56;
        scrollbarWidth = 4;
        cellGap = 3;
        cornerRadius = 4;               // 现代风用圆角
    }
}
