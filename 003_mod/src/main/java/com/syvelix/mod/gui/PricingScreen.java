/*
 * Client-side editor for a shared price table, keyed by registry id for plain items and by
 * "id|snbt" for tagged variants. On setup it copies every registered item except air, plus every
 * variant found in ModNetwork.clientPrices, into rows, then filters, searches and sorts them into
 * a scrolling, checkbox-style list. Apply, delete and the inventory picker write the new price
 * into clientPrices first, send the same entries to the server in one SetPricesPacket, then
 * rebuild every row. Rebuilding also empties the selection, so each batch edit leaves nothing
 * selected. Hover state is found while the list is drawn and used later in the same frame for the
 * tooltip.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;
import com.syvelix.mod.util.ItemSortUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class PricingScreen extends Screen {

    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 240;
    private static final int LIST_LEFT = 12;
    private static final int LIST_TOP = 66;
    private static final int LIST_WIDTH = 316;
    private static final int ROW_HEIGHT = 20;
    /**
     * The list area is LIST_BOTTOM - LIST_TOP = 206 - 66 = 140 pixels, exactly 7 rows of 20, so
     * VISIBLE_ROWS must change together with these three values.
     */
    private static final int VISIBLE_ROWS = 7;
    private static final int LIST_BOTTOM = 206;

    /**
     * NBT switches the source list to the variant rows; the other three modes filter the
     * plain-item rows by price.
     */
    private enum FilterMode { ALL, PRICED, UNPRICED, NBT }
    /**
     * The key field is the lookup key in clientPrices and selectedKeys: the bare id for plain
     * items, "id|snbt" for variants. For variants, nameLower holds the base name plus the full
     * SNBT, so search and sort see the tag text too.
     */
    private record ItemInfo(Item item, ResourceLocation id, String key, Component name, int price, String nameLower, String pinyin, @Nullable CompoundTag variantNbt, @Nullable String nbtSnbt) {
        /**
         * Plain-item form with no variant tag, so both NBT fields are null and the row never shows
         * a tooltip.
         */
        ItemInfo(Item item, ResourceLocation id, String key, Component name, int price, String nameLower, String pinyin) {
            this(item, id, key, name, price, nameLower, pinyin, null, null);
        }
    }

    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> nbtItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>();
    /**
     * Holds keys rather than rows, so a selection survives filter, search and sort changes;
     * rebuildItemList empties it.
     */
    private Set<String> selectedKeys = new HashSet<>();

    private ShopButton pickBtn;
    /**
     * Cleared and reset by renderItemList on every frame, then read by the tooltip code that runs
     * after the list in the same render pass.
     */
    private ItemInfo hoveredItemInfo;
    private boolean hoveredIsNbtArea;
    private String searchQuery = "";
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.FIRST_LETTER;
    /**
     * The screen opens showing only items whose price is above zero.
     */
    private FilterMode filterMode = FilterMode.PRICED;
    private int scrollOffset = 0;

    private EditBox searchBox;
    private EditBox priceBox;

    private static final int SCROLLBAR_WIDTH = 6;
    private int scrollbarTrackTop;
    private int scrollbarTrackHeight;
    private boolean isDraggingScrollbar;
    private int dragStartMouseY;
    private int dragStartScrollOffset;

    /**
     * Only used to offset the placeholder text inside the search and price boxes.
     */
    private float sf;

    public PricingScreen() {
        super(Component.m_237115_("gui.syvelix.pricing_title"));
    }

    /**
     * Lays out every widget relative to the panel's centred top-left corner (cx, cy). The item
     * lists are built first, so the first filter pass runs before pickBtn exists.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // 确保 minecraft 与 font 可用
        if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = net.minecraft.client.Minecraft.m_91087_().f_91062_;

        rebuildItemList();

        int cx = (this.f_96543_ - PANEL_WIDTH) / 2;
        int cy = (this.f_96544_ - PANEL_HEIGHT) / 2;

        // Store scrollbar track info
        this.scrollbarTrackTop = cy + LIST_TOP;
        // Always 140 pixels, the same height the click and drag code recompute from the constants.
        this.scrollbarTrackHeight = LIST_BOTTOM - LIST_TOP;

        // UI 缩放比例（根据 GUI 缩放计算）
        this.sf = (float) this.getMinecraft().m_91268_().m_85446_() / 256.0f;
        // A window value divided by 256 is clamped to 0.5..2.0, so a value of 1024 would give 4.0
        // and be cut to 2.0.
        if (this.sf < 0.5f) this.sf = 0.5f;
        if (this.sf > 2.0f) this.sf = 2.0f;

        // Search input
        int searchH = 16;
        this.searchBox = new EditBox(this.f_96547_, cx + LIST_LEFT + 2, cy + LIST_TOP - 40 + 1, 156, searchH - 2, Component.m_237113_(""));
        this.searchBox.m_94182_(false);
        this.searchBox.m_94199_(64);
        // Every edit re-runs the search from the top of the list.
        this.searchBox.m_94151_(this::onSearchChanged);
        this.m_142416_(this.searchBox);

        int sortBtnH = 14;
        int sortBtnX = cx + LIST_LEFT + 166;
        this.m_142416_(new ShopButton(sortBtnX, cy + LIST_TOP - 42, 24, sortBtnH, Component.m_237115_("gui.syvelix.pricing_sort_id"), btn -> {
            this.sortMode = ItemSortUtil.SortMode.ID;
            applyFilter();
        }));
        this.m_142416_(new ShopButton(sortBtnX + 28, cy + LIST_TOP - 42, 48, sortBtnH, Component.m_237115_("gui.syvelix.pricing_sort_first_letter"), btn -> {
            this.sortMode = ItemSortUtil.SortMode.FIRST_LETTER;
            applyFilter();
        }));
        this.pickBtn = new ShopButton(sortBtnX + 80, cy + LIST_TOP - 42, 72, sortBtnH, Component.m_237115_("gui.syvelix.pricing_pick_inventory"), btn -> openInventoryPicker());
        // The inventory picker button is only visible in NBT mode; applyFilter keeps this flag in
        // step whenever the mode changes.
        this.pickBtn.f_93624_ = (this.filterMode == FilterMode.NBT);
        this.m_142416_(pickBtn);

        // Filter buttons
        int filterRowY = cy + LIST_TOP - 20;
        int filterBtnH = 14;
        // Mode buttons keep the current scroll position; applyFilter only pulls it back when the
        // new list is shorter.
        this.m_142416_(new ShopButton(cx + LIST_LEFT, filterRowY, 50, filterBtnH, Component.m_237115_("gui.syvelix.pricing_filter_all"), btn -> {
            this.filterMode = FilterMode.ALL;
            applyFilter();
        }));
        this.m_142416_(new ShopButton(cx + LIST_LEFT + 54, filterRowY, 60, filterBtnH, Component.m_237115_("gui.syvelix.pricing_filter_priced"), btn -> {
            this.filterMode = FilterMode.PRICED;
            applyFilter();
        }));
        this.m_142416_(new ShopButton(cx + LIST_LEFT + 118, filterRowY, 60, filterBtnH, Component.m_237115_("gui.syvelix.pricing_filter_unpriced"), btn -> {
            this.filterMode = FilterMode.UNPRICED;
            applyFilter();
        }));
        this.m_142416_(new ShopButton(cx + LIST_LEFT + 182, filterRowY, 70, filterBtnH, Component.m_237115_("gui.syvelix.pricing_filter_nbt"), btn -> {
            this.filterMode = FilterMode.NBT;
            applyFilter();
        }));

        // Bottom bar
        int bottomY = cy + PANEL_HEIGHT - 26;
        int gap = 4;

        // 价格输入框（无自带边框，边框由 drawBox 绘制）
        this.priceBox = new EditBox(this.f_96547_, cx + LIST_LEFT + 2, bottomY + 1, 76, 14, Component.m_237113_("0"));
        this.priceBox.m_94182_(false);
        // Nine characters keep parseInt within int range: 999999999 fits, while a tenth digit
        // could overflow.
        this.priceBox.m_94199_(9);
        // Allows an optional leading minus and digits only; a lone "-" or empty text later fails
        // parseInt.
        this.priceBox.m_94153_(s -> s.matches("-?\\d*"));
        this.m_142416_(this.priceBox);

        int btnX = cx + LIST_LEFT + 80 + gap;
        this.m_142416_(new ShopButton(btnX, bottomY, 50, 16, Component.m_237115_("gui.syvelix.pricing_apply"), btn -> applyPrices()));
        btnX += 50 + gap;
        // Deleting writes price 0, which the list shows as "-" and counts as unpriced.
        this.m_142416_(new ShopButton(btnX, bottomY, 60, 16, Component.m_237113_("删除定价"), btn -> deletePrices()));
        btnX += 60 + gap;
        this.m_142416_(new ShopButton(btnX, bottomY, 60, 16, Component.m_237115_("gui.syvelix.pricing_clear_sel"), btn -> clearSelection()));
        btnX += 60 + gap;
        // Closes through the same method as the escape path, which clears the screen outright
        // rather than returning to a parent.
        this.m_142416_(new ShopButton(btnX, bottomY, 50, 16, Component.m_237113_("完成"), btn -> this.m_7379_()));
    }

    /**
     * Fills with a fully transparent colour, so the game behind the panel is not dimmed.
     */
    public void renderBackground(net.minecraft.client.gui.GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // 不渲染默认背景，只填充透明色
        gui.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x00000000);
    }

    /**
     * Draws in a fixed order: panel, title, input frames and placeholders, widgets, the clipped
     * list, scrollbar, selection count, then the tooltip. The tooltip goes last so it sits above
     * everything else.
     */
    @Override
    public void m_88315_(net.minecraft.client.gui.GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        int cx = (this.f_96543_ - PANEL_WIDTH) / 2;
        int cy = (this.f_96544_ - PANEL_HEIGHT) / 2;

        renderBackground(gui, mouseX, mouseY, partialTick);

        gui.m_280509_(cx, cy, cx + PANEL_WIDTH, cy + PANEL_HEIGHT, 0xFF333333);
        gui.m_280509_(cx + 2, cy, cx + PANEL_WIDTH - 2, cy + 1, 0xFFFFAA00);

        FontUtil.drawAutoFitText(gui, this.f_96547_, this.f_96539_.getString(), cx + LIST_LEFT, cy + 8, 320, 0xFFFFAA);

        // 搜索框边框 + 自动适应 placeholder
        boolean searchFocused = searchBox != null && searchBox.m_93696_();
        drawBox(gui, cx + LIST_LEFT, cy + LIST_TOP - 40, 160, 16, searchFocused);
        // The placeholder appears only while the box is empty and unfocused, so it disappears as
        // soon as the user clicks in.
        if (searchBox != null && searchBox.m_94155_().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(gui, this.f_96547_, Component.m_237115_("gui.syvelix.pricing_search").getString(),
                    cx + LIST_LEFT + Math.round(6 * sf), cy + LIST_TOP - 38 + Math.round(3 * sf),
                    148, 0x777777);
        }

        // 价格框边框 + 自动适应 placeholder
        boolean priceFocused = priceBox != null && priceBox.m_93696_();
        drawBox(gui, cx + LIST_LEFT, cy + PANEL_HEIGHT - 26, 80, 16, priceFocused);
        if (priceBox != null && priceBox.m_94155_().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(gui, this.f_96547_, "价格",
                    cx + LIST_LEFT + Math.round(6 * sf),
                    cy + PANEL_HEIGHT - 24,
                    68, 0x777777);
        }

        for (var widget : this.f_169369_) {
            widget.m_88315_(gui, mouseX, mouseY, partialTick);
        }

        // Render item list with clipping
        gui.m_280588_(cx + LIST_LEFT, cy + LIST_TOP, cx + LIST_LEFT + LIST_WIDTH, cy + LIST_BOTTOM);
        renderItemList(gui, cx, cy, mouseX, mouseY);
        gui.m_280618_();

        // Render scrollbar
        renderScrollbar(gui, cx, cy);

        // 始终显示已选数量
        int selCount = selectedKeys.size();
        Component selText = Component.m_237110_("gui.syvelix.pricing_selected", selCount);
        FontUtil.drawAutoFitText(gui, this.f_96547_, selText.getString(), cx + LIST_LEFT + 260, cy + LIST_TOP - 18, 60, 0xAAAAAA);

        // Item hover tooltip
        if (this.hoveredItemInfo != null && hoveredItemInfo.variantNbt() != null) {
            if (hoveredIsNbtArea) {
                // 悬停名称区域：显示NBT文本框（自动换行）
                renderNbtBox(gui, this.f_96547_, hoveredItemInfo.variantNbt().toString(), mouseX, mouseY);
            } else {
                // 悬停图标区域：显示物品tooltip（含NBT变体）
                ItemStack tipStack = new ItemStack(hoveredItemInfo.item());
                tipStack.m_41751_(hoveredItemInfo.variantNbt().m_6426_());
                var flag = net.minecraft.world.item.TooltipFlag.Default.f_256752_;
                var tips = tipStack.m_41651_(this.f_96541_.f_91074_, flag);
                gui.m_280666_(this.f_96547_, tips, mouseX, mouseY);
            }
        }

    }

    /**
     * Draws rows from scrollOffset down and records which row and zone the mouse is over. The
     * row's checkbox, icon, name and price are drawn at fixed x offsets from the list's left edge.
     */
    private void renderItemList(net.minecraft.client.gui.GuiGraphics gui, int cx, int cy, int mouseX, int mouseY) {
        int y = cy + LIST_TOP;
        int endY = cy + LIST_BOTTOM;
        this.hoveredItemInfo = null;
        this.hoveredIsNbtArea = false;

        // Stops at the end of the list or when the next 20-pixel row would pass the bottom, so at
        // most 7 rows are drawn.
        for (int i = scrollOffset; i < filteredItems.size() && y + ROW_HEIGHT <= endY; i++, y += ROW_HEIGHT) {
            ItemInfo info = filteredItems.get(i);
            boolean hovered = mouseX >= cx + LIST_LEFT && mouseX < cx + LIST_LEFT + LIST_WIDTH && mouseY >= y && mouseY < y + ROW_HEIGHT;
            boolean selected = selectedKeys.contains(info.key);

            if (hovered) {
                gui.m_280509_(cx + LIST_LEFT, y, cx + LIST_LEFT + LIST_WIDTH, y + ROW_HEIGHT, 0x30FFFFFF);
                // 区分：鼠标在图标区→图标tooltip；在名称区→NBT文本框
                if (mouseX >= cx + LIST_LEFT + 18 && mouseX < cx + LIST_LEFT + 34) {
                    // 图标区域 → 图标tooltip
                    this.hoveredItemInfo = info;
                    this.hoveredIsNbtArea = false;
                } else if (info.nbtSnbt() != null && mouseX >= cx + LIST_LEFT + 38) {
                    // 名称在NBT区域 → NBT文本框
                    this.hoveredItemInfo = info;
                    this.hoveredIsNbtArea = true;
                }
            }

            // Checkbox
            String check = selected ? "\u2611" : "\u2610";
            FontUtil.drawAutoFitText(gui, this.f_96547_, check, cx + LIST_LEFT + 2, y + 4, 12,
                    selected ? 0xFFFFAA : 0x888888);

            // Icon (with NBT 变体 if available)
            ItemStack render = new ItemStack(info.item);
            if (info.variantNbt() != null) render.m_41751_(info.variantNbt().m_6426_());
            ItemIcons.render(gui, render, cx + LIST_LEFT + 18, y + 2);

            // Name with auto-fit
            FontUtil.drawAutoFitText(gui, this.f_96547_, info.name.getString(), cx + LIST_LEFT + 38, y + 4, 236, 0xDDDDDD);

            // Price (right-aligned)
            String priceStr = info.price > 0 ? String.valueOf(info.price) : "-";
            int priceColor = info.price > 0 ? 0xFFFFAA : 0x666666;
            FontUtil.drawAutoFitText(gui, this.f_96547_, priceStr,
                    cx + LIST_LEFT + LIST_WIDTH - this.f_96547_.m_92895_(priceStr) - 4, y + 4,
                    60, priceColor);
        }
    }

    /** NBT文本框：按宽度自动换行 */
    private void renderNbtBox(net.minecraft.client.gui.GuiGraphics g, net.minecraft.client.gui.Font font,
                               String snbt, int mouseX, int mouseY) {
        // 自动换行
        java.util.List<String> lines = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // Wraps by adding one character at a time; a line is closed as soon as it exceeds 200
        // pixels, so each line can run slightly over 200, inside the 240-pixel box.
        for (char c : snbt.toCharArray()) {
            cur.append(c);
            if (font.m_92895_(cur.toString()) > 200) {
                lines.add(cur.toString());
                cur.setLength(0);
            }
        }
        // Keeps the trailing characters that never reached the width limit.
        if (cur.length() > 0) lines.add(cur.toString());

        int lineH = font.f_92710_ + 1;
        int boxW = 240;
        int boxH = lines.size() * lineH + 8;
        int boxX = mouseX + 8;
        // Flips the box to the left of the cursor if it would leave the screen, but never closer
        // than 2 pixels to the left edge.
        if (boxX + boxW > this.f_96543_) boxX = Math.max(2, mouseX - boxW - 8);
        int boxY = mouseY + 6;
        // Same flip vertically: above the cursor, clamped to at least 2 pixels from the top.
        if (boxY + boxH > this.f_96544_) boxY = Math.max(2, mouseY - boxH - 6);

        g.m_280509_(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF101010);
        g.m_280509_(boxX + 1, boxY + 1, boxX + boxW - 1, boxY + boxH - 1, 0xFF2C2C2C);

        int ty = boxY + 4;
        for (String line : lines) {
            g.m_280488_(font, line, boxX + 4, ty, 0xDDDDDD);
            ty += lineH;
        }
    }

    private void renderScrollbar(net.minecraft.client.gui.GuiGraphics gui, int cx, int cy) {
        int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
        // With 7 or fewer rows the whole list fits, so no scrollbar is drawn.
        if (maxScroll <= 0) return;

        int sbX = cx + LIST_LEFT + LIST_WIDTH + 4;
        int totalHeight = LIST_BOTTOM - LIST_TOP;

        gui.m_280509_(sbX, scrollbarTrackTop, sbX + SCROLLBAR_WIDTH, scrollbarTrackTop + totalHeight, 0x80333333);

        // The thumb height is the visible share of the track, at least 12 pixels. Example: 70 rows
        // gives 140 * 7 / 70 = 14; 100 rows gives 9, raised to 12.
        int thumbHeight = Math.max(12, totalHeight * VISIBLE_ROWS / filteredItems.size());
        // The thumb moves over the space left after its own height. With 70 rows, maxScroll is 63,
        // so each row of scroll moves it (140 - 14) / 63 = 2 pixels.
        int thumbY = scrollbarTrackTop + (totalHeight - thumbHeight) * scrollOffset / maxScroll;
        gui.m_280509_(sbX, thumbY, sbX + SCROLLBAR_WIDTH, thumbY + thumbHeight, 0xCCAAAAAA);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons and edit boxes are not also treated as row
        // clicks.
        if (super.m_6375_(mouseX, mouseY, button)) return true;

        int cx = (this.f_96543_ - PANEL_WIDTH) / 2;
        int cy = (this.f_96544_ - PANEL_HEIGHT) / 2;
        int listX = cx + LIST_LEFT;
        int listY = cy + LIST_TOP;

        // Scrollbar interaction
        int sbX = cx + LIST_LEFT + LIST_WIDTH + 4;
        if (mouseX >= sbX && mouseX < sbX + SCROLLBAR_WIDTH
                && mouseY >= listY && mouseY < listY + (LIST_BOTTOM - LIST_TOP)) {
            int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
            if (maxScroll > 0) {
                int totalHeight = LIST_BOTTOM - LIST_TOP;
                int thumbHeight = Math.max(12, totalHeight * VISIBLE_ROWS / filteredItems.size());
                int thumbY = listY + (totalHeight - thumbHeight) * scrollOffset / maxScroll;
                // A press on the thumb starts a drag anchored at the current mouse y and offset;
                // this gives the same thumb position the scrollbar drawing computes.
                if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                    this.isDraggingScrollbar = true;
                    this.dragStartMouseY = (int) mouseY;
                    this.dragStartScrollOffset = scrollOffset;
                } else {
                    // Click on track -> jump
                    this.scrollOffset = (int) ((mouseY - listY) / totalHeight * maxScroll);
                    this.scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
                }
                return true;
            }
        }

        // Item list: toggle selection of the clicked row
        if (mouseX >= listX && mouseX < listX + LIST_WIDTH && mouseY >= listY && mouseY < listY + (LIST_BOTTOM - LIST_TOP)) {
            // The row index is the scroll offset plus whole 20-pixel steps below the list top. The
            // size check below ignores clicks on empty space under the last row.
            int idx = scrollOffset + (int) ((mouseY - listY) / ROW_HEIGHT);
            if (idx >= 0 && idx < filteredItems.size()) {
                ItemInfo info = filteredItems.get(idx);
                if (selectedKeys.contains(info.key)) {
                    selectedKeys.remove(info.key);
                } else {
                    selectedKeys.add(info.key);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends a scrollbar drag before the default handling runs.
        isDraggingScrollbar = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            int cx = (this.f_96543_ - PANEL_WIDTH) / 2;
            int cy = (this.f_96544_ - PANEL_HEIGHT) / 2;
            int listY = cy + LIST_TOP;
            int totalHeight = LIST_BOTTOM - LIST_TOP;
            int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(12, totalHeight * VISIBLE_ROWS / filteredItems.size());
                int delta = (int) mouseY - dragStartMouseY;
                // Converts pixel movement into rows using the same thumb travel as drawing.
                // Example: 2 pixels per row, so dragging 10 pixels moves 5 rows from the start
                // offset.
                double pixelsPerScroll = (double) (totalHeight - thumbHeight) / maxScroll;
                // Measures from the drag start rather than adding per-event deltas, so rounding
                // does not build up during a long drag.
                this.scrollOffset = dragStartScrollOffset + (int) Math.round(delta / pixelsPerScroll);
                this.scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Each wheel event moves exactly one row whatever its size, clamped to 0..maxScroll, and
        // is always consumed.
        int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
        if (delta < 0) {
            scrollOffset = Math.min(scrollOffset + 1, maxScroll);
        } else if (delta > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        }
        return true;
    }

    // ==================== Data Management ====================

    private void onSearchChanged(String query) {
        // Lower-cased and trimmed once here, so matchesSearch compares against an already
        // normalised query.
        this.searchQuery = query.toLowerCase().trim();
        this.scrollOffset = 0;
        applyFilter();
    }

    /**
     * Rebuilds filteredItems from scratch on every mode, sort or search change, then keeps
     * scrollOffset within the new range.
     */
    private void applyFilter() {
        // pickBtn is null during the first pass, which runs from rebuildItemList before the
        // widgets exist.
        if (pickBtn != null) pickBtn.f_93624_ = (filterMode == FilterMode.NBT);
        // Apply filter mode
        List<ItemInfo> source = (filterMode == FilterMode.NBT) ? nbtItems : allItems;
        filteredItems = source.stream()
                .filter(this::matchesFilter)
                .filter(this::matchesSearch)
                .sorted(ItemSortUtil.comparator(sortMode, info -> info.id, info -> info.nameLower))
                .collect(Collectors.toList());

        // Clamp scroll
        int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
        scrollOffset = Math.min(scrollOffset, maxScroll);
    }

    /**
     * In NBT mode every variant passes, including ones set to 0, because deletion stores 0 rather
     * than removing the key.
     */
    private boolean matchesFilter(ItemInfo info) {
        return switch (filterMode) {
            case ALL -> true;
            case PRICED -> info.price > 0;
            case UNPRICED -> info.price <= 0;
            case NBT -> true;
        };
    }

    /**
     * Either the full id or the name check via PinyinUtil is enough to match; an empty query
     * matches every row.
     */
    private boolean matchesSearch(ItemInfo info) {
        if (searchQuery.isEmpty()) return true;
        if (info.id.toString().toLowerCase().contains(searchQuery)) return true;
        if (PinyinUtil.matches(info.nameLower, searchQuery)) return true;
        return false;
    }

    /**
     * Rebuilds both row lists from the item registry and the current clientPrices, so new prices
     * show without reopening the screen.
     */
    private void rebuildItemList() {
        allItems.clear();
        nbtItems.clear();
        // Clearing here means any change that rebuilds the lists also drops the whole selection.
        selectedKeys.clear();

        // 基础物品（无NBT）
        var registry = BuiltInRegistries.f_257033_;
        for (Item item : registry) {
            ResourceLocation id = registry.m_7981_(item);
            // Air is skipped, so it can never be priced from this list.
            if (id != null && !id.toString().equals("minecraft:air")) {
                ItemStack stack = new ItemStack(item);
                Component name = item.m_7626_(stack);
                String idStr = id.toString();
                // Items with no entry in clientPrices get 0 and fall under the unpriced filter.
                int price = ModNetwork.clientPrices.getOrDefault(idStr, 0);
                String nameStr = name.getString();
                allItems.add(new ItemInfo(item, id, idStr, name, price,
                        nameStr.toLowerCase(), PinyinUtil.toPinyin(nameStr).toLowerCase()));
            }
        }

        // NBT变体物品（从clientPrices中的"id|snbt"键重建）
        for (var entry : ModNetwork.clientPrices.entrySet()) {
            String key = entry.getKey();
            int pipeIdx = key.indexOf('|');
            // Skips keys with no pipe (index -1) and keys whose id part is empty (index 0).
            if (pipeIdx <= 0) continue;
            String idStr = key.substring(0, pipeIdx);
            String snbt = key.substring(pipeIdx + 1);
            ResourceLocation nid = ResourceLocation.m_135820_(idStr);
            // Keys whose id no longer parses or is not registered are silently dropped from the
            // list.
            if (nid != null && registry.m_7804_(nid)) {
                Item nitem = registry.m_7745_(nid);
                ItemStack nstack = new ItemStack(nitem);
                if (!snbt.isEmpty()) {
                    // An SNBT that fails to parse leaves the stack without a tag. The row is still
                    // listed under its raw key, but then has no variant tag for icon or tooltip.
                    try {
                        nstack.m_41751_(net.minecraft.nbt.TagParser.m_129359_(snbt));
                    } catch (Exception ignored) {}
                }
                String baseName = nstack.m_41786_().getString();
                // Only the first 18 characters of the SNBT go into the display name, followed by
                // an ellipsis; the full text stays in the key and the search string.
                String shortSnbt = snbt.length() > 18 ? snbt.substring(0, 18) + "…" : snbt;
                // The section-sign code 7 makes the shortened SNBT render in gray after the base
                // name.
                Component nbtName = Component.m_237113_(baseName + " \u00A77" + shortSnbt);
                String searchStr = (baseName + " " + snbt).toLowerCase();
                nbtItems.add(new ItemInfo(nitem, nid, key, nbtName,
                        entry.getValue(), searchStr,
                        PinyinUtil.toPinyin(baseName).toLowerCase(),
                        nstack.m_41783_(), snbt));
            }
        }
        applyFilter();
    }

    /**
     * Gives every selected key the typed price. It does nothing when the text is not a number or
     * nothing is selected.
     */
    private void applyPrices() {
        int price;
        try {
            // Empty text or a lone minus throws here and leaves every price unchanged.
            price = Integer.parseInt(priceBox.m_94155_());
        } catch (NumberFormatException e) {
            return;
        }
        if (selectedKeys.isEmpty()) return;
        // A negative entry is stored as 0, the same as deleting the price.
        if (price < 0) price = 0;
        // 先批量本地预览（clientPrices），再一次性发包
        java.util.Map<String, Integer> priceMap = new java.util.HashMap<>();
        for (String key : selectedKeys) {
            priceMap.put(key, price);
            // Updates the local table at once so the rebuilt list shows the new price before any
            // server reply.
            ModNetwork.clientPrices.put(key, price);
        }
        if (!priceMap.isEmpty()) {
            if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
            com.syvelix.mod.network.ModNetwork.CHANNEL.sendToServer(
                    new com.syvelix.mod.network.ModNetwork.SetPricesPacket(priceMap));
        }
        // Rebuilding re-reads prices and clears the selection.
        rebuildItemList();
    }

    private void deletePrices() {
        if (selectedKeys.isEmpty()) return;
        java.util.Map<String, Integer> priceMap = new java.util.HashMap<>();
        for (String key : selectedKeys) {
            // Zero is the "no price" marker across this screen: the list shows "-" and the
            // unpriced filter includes it.
            priceMap.put(key, 0);
            ModNetwork.clientPrices.put(key, 0);
        }
        if (!priceMap.isEmpty()) {
            if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
            com.syvelix.mod.network.ModNetwork.CHANNEL.sendToServer(
                    new com.syvelix.mod.network.ModNetwork.SetPricesPacket(priceMap));
        }
        rebuildItemList();
    }

    private void clearSelection() {
        selectedKeys.clear();
    }

    /** 打开背包选择器，点击物品后自动定价 */
    private void openInventoryPicker() {
        // Passes this screen as the picker's parent and a callback that prices whatever stack the
        // user picks.
        if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        this.f_96541_.m_91152_(new com.syvelix.mod.shop.PlayerInventoryPickerScreen(
                this, this::onPickFromInventory));
    }

    /** 背包选择回调：自动为选中物品定价 */
    private void onPickFromInventory(ItemStack stack) {
        // Empty or missing stacks are ignored, so closing the picker without a choice changes
        // nothing.
        if (stack == null || stack.m_41619_()) return;
        int price;
        try {
            // Unlike applyPrices, text that fails to parse here becomes price 0 instead of
            // cancelling.
            price = Integer.parseInt(priceBox != null ? priceBox.m_94155_() : "0");
        } catch (NumberFormatException e) { price = 0; }
        if (price < 0) price = 0;
        String idStr = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        // 如果有NBT，用 "id|nbt" 格式
        String key = stack.m_41783_() != null ? idStr + "|" + stack.m_41783_().toString() : idStr;
        com.syvelix.mod.network.ModNetwork.clientPrices.put(key, price);
        java.util.Map<String, Integer> priceMap = new java.util.HashMap<>();
        priceMap.put(key, price);
        if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        com.syvelix.mod.network.ModNetwork.CHANNEL.sendToServer(
                new com.syvelix.mod.network.ModNetwork.SetPricesPacket(priceMap));
        rebuildItemList();
    }

    /**
     * Draws four one-pixel edges with the corners inset by 2, giving a rounded-looking frame;
     * focused boxes get a brighter edge.
     */
    private void drawBox(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.m_280509_(x + 2, y, x + w - 2, y + 1, col);
        g.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.m_280509_(x, y + 2, x + 1, y + h - 2, col);
        g.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        // Setting no screen closes the editor straight back to the game instead of returning to
        // whatever opened it.
        this.f_96541_.m_91152_(null);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
