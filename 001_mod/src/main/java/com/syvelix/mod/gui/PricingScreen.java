/*
 * Client-side editor for item prices, backed by the shared client price map in ModPayloads.
 * rebuildItemList makes one row per registered item and one row per map key of the form "id|snbt".
 * applyFilter narrows the current source list by filter mode and search text and sorts it into
 * filteredItems, which rendering and clicks both index into. Clicking a row toggles its key in
 * selectedKeys. Apply or delete then writes one price for every selected key to the local map,
 * sends a SetPricesPayload, and rebuilds, which also clears the selection. Variant keys added from
 * the inventory picker are tracked, and on close any still unpriced are removed.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.network.PricingPayload;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;
import com.syvelix.mod.util.ItemSortUtil;
import com.syvelix.mod.util.ItemVariantUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.network.PacketDistributor;

@SuppressWarnings("null")
public class PricingScreen extends Screen {
    /**
     * Theme is read once per screen instance; every fill and text colour below comes from it.
     */
    private final GuiTheme T = GuiTheme.get();
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 240;
    
    /**
     * Layout offsets are relative to the panel's top-left corner; LIST_BOTTOM works out to 66 + 20
     * * 7 = 206, so the list area is 140 pixels tall.
     */
    private static final int LIST_LEFT = 12;
    private static final int LIST_TOP = 66;
    private static final int LIST_WIDTH = 316;
    private static final int ROW_HEIGHT = 20;
    private static final int VISIBLE_ROWS = 7;
    private static final int LIST_BOTTOM = LIST_TOP + ROW_HEIGHT * VISIBLE_ROWS;
    
    /**
     * NBT does not filter rows itself; it switches applyFilter's source to nbtItems.
     */
    private enum FilterMode { ALL, PRICED, UNPRICED, NBT }
    
    /**
     * key is both the selection key and the price-map key: the plain registry id for ordinary
     * rows, or the whole "id|snbt" string for variant rows. nameLower feeds sorting and search
     * matching.
     */
    private record ItemInfo(Item item, ResourceLocation id, String key, Component name, int price,
            String nameLower, String pinyin, CompoundTag variantNbt, String nbtSnbt) {
        /**
         * Used for plain registry rows, which carry no variant compound or SNBT text.
         */
        ItemInfo(Item item, ResourceLocation id, String key, Component name, int price, String nameLower, String pinyin) {
            this(item, id, key, name, price, nameLower, pinyin, null, null);
        }
    }
    
    /**
     * allItems and nbtItems are refilled only by rebuildItemList; filteredItems is replaced
     * wholesale by each applyFilter call.
     */
    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> nbtItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>();

    /**
     * Selection is stored by key rather than by row index, so it survives filter, sort and scroll
     * changes. rebuildItemList empties it.
     */
    private Set<String> selectedKeys = new HashSet<>();

    /**
     * Shown only while the NBT filter is active; applyFilter sets its visibility.
     */
    private ShopButton pickBtn;

    /**
     * Reset and set during renderItemList each frame, then read later in the same render call to
     * choose a tooltip.
     */
    private ItemInfo hoveredItemInfo = null;
    private boolean hoveredIsNbtArea = false;

    private String searchQuery = "";
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.FIRST_LETTER;
    private FilterMode filterMode = FilterMode.PRICED;
    /**
     * Index of the first visible row in filteredItems, kept between 0 and size minus VISIBLE_ROWS.
     */
    private int scrollOffset = 0;

    private EditBox searchBox;
    private EditBox priceBox;

    private static final int SCROLLBAR_WIDTH = 6;
    /**
     * Set in init to cy + 66 and 140, the same as the list's top and height, so the drawn track
     * lines up with the hit test in mouseClicked.
     */
    private int scrollbarTrackTop;
    private int scrollbarTrackHeight;
    /**
     * Drag state: the scroll offset during a drag is computed from the press position, not
     * accumulated per event.
     */
    private boolean isDraggingScrollbar = false;
    private int dragStartMouseY = 0;
    private int dragStartScrollOffset = 0;
    /**
     * Used only to nudge placeholder text. For example, a scaled height of 240 gives 0.9375, and
     * round(6 * 0.9375) = 6 pixels.
     */
    private float sf;

    /**
     * Variant keys added through the inventory picker while this screen is open; onClose discards
     * those left without a positive price.
     */
    private final Set<String> sessionAddedKeys = new HashSet<>();
    
    public PricingScreen() {
        super(Component.translatable("gui.syvelix.pricing_title"));
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void init() {
        super.init();
        // Rebuilt first so the lists exist before any widget callback can run. Because selection
        // is cleared here, any later init call also drops the selection.
        rebuildItemList();
        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - PANEL_HEIGHT) / 2;
        // Matches LIST_TOP (66) and the list height (20 * 7 = 140).
        this.scrollbarTrackTop = cy + 66;
        this.scrollbarTrackHeight = 140;

        // 字体缩放系数（供文本绘制使用）
        this.sf = this.getMinecraft().getWindow().getGuiScaledHeight() / 256f;
        if (this.sf < 0.5f) this.sf = 0.5f;
        if (this.sf > 2.0f) this.sf = 2.0f;

        // 搜索框（无边框，由 ShopButton 风格外框包裹）
        int searchH = 16;
        // Placed 2 pixels inside the 160-wide frame that render draws with drawBox, since the box
        // itself is unbordered.
        this.searchBox = new EditBox(this.font, cx + LIST_LEFT + 2, cy + 26 + 1, LIST_WIDTH / 2 - 2, searchH - 2, Component.literal(""));
        this.searchBox.setBordered(false);
        this.searchBox.setMaxLength(64);
        // Every edit re-runs the filter through onSearchChanged.
        this.searchBox.setResponder(this::onSearchChanged);
        addRenderableWidget(searchBox);

        // 排序按钮
        int sortBtnH = 14;
        int sortBtnX = cx + LIST_LEFT + LIST_WIDTH / 2 + 8;
        // Sort buttons only change sortMode and refilter; the scroll offset is kept, clamped to
        // the new list.
        addRenderableWidget(new ShopButton(sortBtnX, cy + 24, 24, sortBtnH,
            Component.translatable("gui.syvelix.pricing_sort_id"), btn -> { sortMode = ItemSortUtil.SortMode.ID; applyFilter(); }));
        addRenderableWidget(new ShopButton(sortBtnX + 28, cy + 24, 48, sortBtnH,
            Component.translatable("gui.syvelix.pricing_sort_first_letter"), btn -> { sortMode = ItemSortUtil.SortMode.FIRST_LETTER; applyFilter(); }));
        // NBT 物品筛选下显示的"背包取物"按钮
        this.pickBtn = new ShopButton(sortBtnX + 80, cy + 24, 72, sortBtnH,
            Component.translatable("gui.syvelix.pricing_pick_inventory"), btn -> openInventoryPicker());
        // Hidden initially; the applyFilter call at the end of init sets its real visibility.
        this.pickBtn.visible = false;
        addRenderableWidget(this.pickBtn);

        // 筛选按钮（4 个小按钮）
        int filterRowY = cy + 46;
        int filterBtnH = 14;
        addRenderableWidget(new ShopButton(cx + LIST_LEFT, filterRowY, 50, filterBtnH,
            Component.translatable("gui.syvelix.pricing_filter_all"), btn -> { filterMode = FilterMode.ALL; applyFilter(); }));
        addRenderableWidget(new ShopButton(cx + LIST_LEFT + 54, filterRowY, 60, filterBtnH,
            Component.translatable("gui.syvelix.pricing_filter_priced"), btn -> { filterMode = FilterMode.PRICED; applyFilter(); }));
        addRenderableWidget(new ShopButton(cx + LIST_LEFT + 118, filterRowY, 60, filterBtnH,
            Component.translatable("gui.syvelix.pricing_filter_unpriced"), btn -> { filterMode = FilterMode.UNPRICED; applyFilter(); }));
        addRenderableWidget(new ShopButton(cx + LIST_LEFT + 182, filterRowY, 70, filterBtnH,
            Component.translatable("gui.syvelix.pricing_filter_nbt"), btn -> { filterMode = FilterMode.NBT; applyFilter(); }));

        // 价格输入框 + 操作按钮（全部 ShopButton）
        int bottomY = cy + PANEL_HEIGHT - 26;
        int gap = 4;
        this.priceBox = new EditBox(this.font, cx + LIST_LEFT + 2, bottomY + 1, 76, 14, Component.literal("0"));
        this.priceBox.setBordered(false);
        // Nine characters keep any accepted value inside int range: 999999999 is below 2147483647.
        this.priceBox.setMaxLength(9);
        // Accepts digits with an optional leading minus, including an empty string or a lone "-".
        // Those two parse-fail later, so applyPrices ignores them.
        this.priceBox.setFilter(s -> s.matches("-?\\d*"));
        addRenderableWidget(priceBox);

        // Buttons are chained left to right: the 80-pixel price frame, then a 4-pixel gap before
        // each button.
        int btnX = cx + LIST_LEFT + 80 + gap;
        addRenderableWidget(new ShopButton(btnX, bottomY, 50, 16,
            Component.translatable("gui.syvelix.pricing_apply"), btn -> applyPrices()));
        btnX += 50 + gap;
        addRenderableWidget(new ShopButton(btnX, bottomY, 60, 16,
            Component.literal("删除定价"), btn -> deletePrices()));
        btnX += 60 + gap;
        addRenderableWidget(new ShopButton(btnX, bottomY, 60, 16,
            Component.translatable("gui.syvelix.pricing_clear_sel"), btn -> clearSelection()));
        btnX += 60 + gap;
        addRenderableWidget(new ShopButton(btnX, bottomY, 50, 16,
            Component.literal("完成"), btn -> onClose()));

        // Runs after pickBtn exists, so its visibility matches the current filter mode.
        applyFilter();
    }
    
    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // Panel origin is recomputed every frame from the current size, using the same formula as
        // init and the mouse handlers.
        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - PANEL_HEIGHT) / 2;

        renderBackground(gui, mouseX, mouseY, partialTick);
        gui.fill(cx, cy, cx + PANEL_WIDTH, cy + PANEL_HEIGHT, T.popupBg);
        gui.fill(cx + 2, cy, cx + PANEL_WIDTH - 2, cy + 1, T.accentStripe);

        FontUtil.drawAutoFitText(gui, this.font, this.title.getString(), cx + LIST_LEFT, cy + 8, PANEL_WIDTH - 20, T.textTitle);

        // 搜索框外框
        boolean searchFocused = searchBox != null && searchBox.isFocused();
        // Frames are drawn before the widgets, so the unbordered edit boxes appear inside them.
        drawBox(gui, cx + LIST_LEFT, cy + 26, 160, 16, searchFocused);
        if (searchBox != null && searchBox.getValue().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(gui, this.font, Component.translatable("gui.syvelix.pricing_search").getString(),
                cx + LIST_LEFT + Math.round(6 * sf), cy + 28 + Math.round(3 * sf),
                148, T.textHint);
        }

        // 价格输入框外框
        boolean priceFocused = priceBox != null && priceBox.isFocused();
        drawBox(gui, cx + LIST_LEFT, cy + PANEL_HEIGHT - 26, 80, 16, priceFocused);
        // Placeholder shows only when the box is empty and unfocused, so it never overlaps typed
        // text or the cursor.
        if (priceBox != null && priceBox.getValue().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(gui, this.font, "价格", cx + LIST_LEFT + Math.round(6 * sf), cy + PANEL_HEIGHT - 24,
                68, T.textHint);
        }

        // 渲染所有控件
        for (Renderable widget : this.renderables) widget.render(gui, mouseX, mouseY, partialTick);

        // 渲染物品列表
        gui.enableScissor(cx + LIST_LEFT, cy + LIST_TOP, cx + LIST_LEFT + LIST_WIDTH, cy + LIST_BOTTOM);
        // Scissoring to the list rectangle keeps row contents from spilling outside the list area.
        renderItemList(gui, cx, cy, mouseX, mouseY);
        gui.disableScissor();

        // Drawn after the scissor is released because the track sits 4 pixels to the right of the
        // list area.
        renderScrollbar(gui, cx, cy);

        // 已选计数
        int selCount = selectedKeys.size();
        // Counts every selected key, including keys hidden by the current filter or search.
        Component selText = Component.translatable("gui.syvelix.pricing_selected", selCount);
        FontUtil.drawAutoFitText(gui, this.font, selText.getString(), cx + LIST_LEFT + LIST_WIDTH - 56, cy + 48, 60, T.textMuted);

        // 悬停自定义 NBT tooltip
        if (hoveredItemInfo != null && hoveredItemInfo.variantNbt() != null) {
            // Hovering the name area shows the raw compound text; hovering the icon shows the
            // tooltip of a stack rebuilt from that compound.
            if (hoveredIsNbtArea) {
                renderNbtBox(gui, this.font, hoveredItemInfo.variantNbt().toString(), mouseX, mouseY);
            } else {
                // Registry access is null when no level is loaded, and is passed on to the stack
                // builder either way.
                RegistryAccess registries = minecraft.level != null ? minecraft.level.registryAccess() : null;
                ItemStack tipStack = ItemVariantUtil.stackFromComponentsSnbt(hoveredItemInfo.item(), hoveredItemInfo.variantNbt(), registries);
                TooltipFlag flag = TooltipFlag.Default.NORMAL;
                @SuppressWarnings("deprecation")
                java.util.List<Component> tips = tipStack.getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player, flag);
                gui.renderComponentTooltip(this.font, tips, mouseX, mouseY);
            }
        }
    }

    @Override
    public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // 不绘制默认染色背景，改用主题背景色
        gui.fill(0, 0, this.width, this.height, T.screenBackground);
    }
    
    /**
     * Wraps text one character at a time. The character that pushes a line past 200 pixels stays
     * on that line, so lines can run slightly over 200; the 240-wide box leaves room for that.
     */
    private void renderNbtBox(GuiGraphics g, Font font, String snbt, int mouseX, int mouseY) {
        List<String> lines = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (char c : snbt.toCharArray()) {
            cur.append(c);
            if (font.width(cur.toString()) > 200) { lines.add(cur.toString()); cur.setLength(0); }
        }
        if (cur.length() > 0) lines.add(cur.toString());
        int lineH = font.lineHeight + 1;
        int boxW = 240;
        int boxH = lines.size() * lineH + 8;
        int boxX = mouseX + 8;
        // When the box would pass the right edge, it flips to the left of the cursor, clamped to x
        // = 2. The vertical check does the same against the bottom edge.
        if (boxX + boxW > this.width) boxX = Math.max(2, mouseX - boxW - 8);
        int boxY = mouseY + 6;
        if (boxY + boxH > this.height) boxY = Math.max(2, mouseY - boxH - 6);
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, T.nbtBoxOuter);
        g.fill(boxX + 1, boxY + 1, boxX + boxW - 1, boxY + boxH - 1, T.nbtBoxInner);
        int ty = boxY + 4;
        for (String line : lines) {
            g.drawString(font, line, boxX + 4, ty, T.textSecondary);
            ty += lineH;
        }
    }

    /**
     * Clears hover state first so a tooltip never outlives the frame in which its row was hovered.
     */
    private void renderItemList(GuiGraphics gui, int cx, int cy, int mouseX, int mouseY) {
        int y = cy + LIST_TOP;
        int endY = cy + LIST_BOTTOM;
        hoveredItemInfo = null;
        hoveredIsNbtArea = false;

        // The row must fit completely: with the list 140 tall, y + 20 <= endY admits exactly 7
        // rows.
        for (int i = scrollOffset; i < filteredItems.size() && y + ROW_HEIGHT <= endY; i++, y += ROW_HEIGHT) {
            ItemInfo info = filteredItems.get(i);
            boolean hovered = mouseX >= cx + LIST_LEFT && mouseX < cx + LIST_LEFT + LIST_WIDTH
                && mouseY >= y && mouseY < y + ROW_HEIGHT;
            boolean selected = selectedKeys.contains(info.key());

            if (hovered) {
                gui.fill(cx + LIST_LEFT, y, cx + LIST_LEFT + LIST_WIDTH, y + ROW_HEIGHT, T.cellHoveredFill);
                // Icon column (x offset 18 to 34) selects the item tooltip. From offset 38 onward
                // it selects the NBT box, but only for rows with SNBT text. The checkbox area and
                // the 4-pixel gap pick nothing.
                if (mouseX >= cx + LIST_LEFT + 18 && mouseX < cx + LIST_LEFT + 34) {
                    hoveredItemInfo = info;
                    hoveredIsNbtArea = false;
                } else if (info.nbtSnbt() != null && mouseX >= cx + LIST_LEFT + 38) {
                    hoveredItemInfo = info;
                    hoveredIsNbtArea = true;
                }
            }

            // 选择标记（基于像素按钮用 ☑/☐ 文字）
            String check = selected ? "☑" : "☐";
            FontUtil.drawAutoFitText(gui, this.font, check, cx + LIST_LEFT + 2, y + 4, 12, selected ? T.textTitle : T.textDisabled);

            // 物品图标与名称
            RegistryAccess registries = minecraft.level != null ? minecraft.level.registryAccess() : null;
            // The stack is rebuilt for every visible row every frame; a null variantNbt is passed
            // for plain rows.
            ItemStack render = ItemVariantUtil.stackFromComponentsSnbt(info.item(), info.variantNbt(), registries);
            ItemIcons.render(gui, render, cx + LIST_LEFT + 18, y + 2);
            FontUtil.drawAutoFitText(gui, this.font, info.name().getString(), cx + LIST_LEFT + 38, y + 4, LIST_WIDTH - 80, T.textSecondary);

            // 价格（自适应，避免遮挡）
            String priceStr = info.price() > 0 ? String.valueOf(info.price()) : "-";
            int priceColor = info.price() > 0 ? T.textPrice : T.textDisabled;
            // Right-aligned by measuring the string and placing it 4 pixels in from the list's
            // right edge.
            FontUtil.drawAutoFitText(gui, this.font, priceStr, cx + LIST_LEFT + LIST_WIDTH - this.font.width(priceStr) - 4, y + 4, 60, priceColor);
        }
    }

    private void renderScrollbar(GuiGraphics gui, int cx, int cy) {
        // Nothing is drawn when every row fits, that is, with 7 or fewer rows.
        int maxScroll = Math.max(0, currentListSize() - VISIBLE_ROWS);
        if (maxScroll <= 0) return;
        int sbX = cx + LIST_LEFT + LIST_WIDTH + 4;
        int totalHeight = LIST_BOTTOM - LIST_TOP;
        gui.fill(sbX, scrollbarTrackTop, sbX + SCROLLBAR_WIDTH, scrollbarTrackTop + totalHeight, T.scrollbarTrack);
        // With 50 rows the thumb is max(12, 140 * 7 / 50) = 19 pixels tall; with 1000 rows integer
        // division gives 0, so the minimum of 12 applies.
        int thumbHeight = Math.max(12, (totalHeight * VISIBLE_ROWS) / currentListSize());
        // With 50 rows, maxScroll is 43, so offset 43 puts the thumb at 121 pixels down and its
        // bottom at exactly 140.
        int thumbY = scrollbarTrackTop + ((totalHeight - thumbHeight) * scrollOffset) / maxScroll;
        gui.fill(sbX, thumbY, sbX + SCROLLBAR_WIDTH, thumbY + thumbHeight, T.scrollbarThumb);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 优先交给控件处理
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - PANEL_HEIGHT) / 2;
        int listX = cx + LIST_LEFT;
        int listY = cy + LIST_TOP;

        // 滚动条：拖动滑块或点击跳转
        int sbX = cx + LIST_LEFT + LIST_WIDTH + 4;
        if (mouseX >= sbX && mouseX < sbX + SCROLLBAR_WIDTH && mouseY >= listY && mouseY < listY + (LIST_BOTTOM - LIST_TOP)) {
            int maxScroll = Math.max(0, currentListSize() - VISIBLE_ROWS);
            if (maxScroll > 0) {
                int totalHeight = LIST_BOTTOM - LIST_TOP;
                int thumbHeight = Math.max(12, (totalHeight * VISIBLE_ROWS) / currentListSize());
                int thumbY = listY + ((totalHeight - thumbHeight) * scrollOffset) / maxScroll;
                // A press on the thumb starts a drag; a press elsewhere on the track jumps
                // proportionally.
                if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                    this.isDraggingScrollbar = true;
                    this.dragStartMouseY = (int) mouseY;
                    this.dragStartScrollOffset = scrollOffset;
                } else {
                    // Example: a click 70 pixels down a 140-pixel track with maxScroll 43 gives
                    // 0.5 * 43 = 21.5, truncated to 21.
                    scrollOffset = (int) ((mouseY - listY) / (LIST_BOTTOM - LIST_TOP) * maxScroll);
                    scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
                }
                // Returns only when the list can scroll. Otherwise the click falls through; it
                // still misses the list area, because the track starts 4 pixels past the list's
                // right edge.
                return true;
            }
        }

        // 列表项：点击切换选中
        if (mouseX >= listX && mouseX < listX + LIST_WIDTH && mouseY >= listY && mouseY < listY + (LIST_BOTTOM - LIST_TOP)) {
            // Example: a click 45 pixels below the list top is row 45 / 20 = 2, so idx is
            // scrollOffset + 2.
            int idx = scrollOffset + (int) ((mouseY - listY) / ROW_HEIGHT);
            if (idx >= 0 && idx < filteredItems.size()) {
                ItemInfo info = filteredItems.get(idx);
                String k = info.key();
                // Toggles membership, so clicking the same row again deselects it.
                if (selectedKeys.contains(k)) selectedKeys.remove(k);
                else selectedKeys.add(k);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a drag.
        this.isDraggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.isDraggingScrollbar) {
            int cx = (this.width - PANEL_WIDTH) / 2;
            int cy = (this.height - PANEL_HEIGHT) / 2;
            int listY = cy + LIST_TOP;
            int totalHeight = LIST_BOTTOM - LIST_TOP;
            int maxScroll = Math.max(0, currentListSize() - VISIBLE_ROWS);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(12, (totalHeight * VISIBLE_ROWS) / currentListSize());
                // Measured from the press point, so rounding error does not build up over many
                // drag events.
                int delta = (int) mouseY - dragStartMouseY;
                // Example: with 50 rows, (140 - 19) / 43 is about 2.81 pixels per row, so a
                // 28-pixel drag moves round(9.96) = 10 rows.
                double pixelsPerScroll = (double) (totalHeight - thumbHeight) / maxScroll;
                scrollOffset = dragStartScrollOffset + (int) Math.round(delta / pixelsPerScroll);
                scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, currentListSize() - VISIBLE_ROWS);
        // Moves one row per scroll event in either direction, clamped to 0..maxScroll, and always
        // consumes the event.
        if (scrollY < 0) scrollOffset = Math.min(scrollOffset + 1, maxScroll);
        else if (scrollY > 0) scrollOffset = Math.max(0, scrollOffset - 1);
        return true;
    }
    
    private void onSearchChanged(String query) {
        // The query is stored lowercased and trimmed, and the list returns to the top because the
        // result set changes.
        searchQuery = query.toLowerCase().trim();
        scrollOffset = 0;
        applyFilter();
    }
    
    private void applyFilter() {
        // The inventory picker is only reachable from the NBT view.
        if (pickBtn != null) pickBtn.visible = filterMode == FilterMode.NBT;
        List<ItemInfo> source = (filterMode == FilterMode.NBT) ? nbtItems : allItems;
        filteredItems = source.stream()
            .filter(this::matchesFilter)
            .filter(this::matchesSearch)
            .sorted(ItemSortUtil.comparator(sortMode, ItemInfo::id, ItemInfo::nameLower))
            .collect(Collectors.toList());
        // Clamps the kept offset so a shorter result list never starts past its last full page.
        int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
        scrollOffset = Math.min(scrollOffset, maxScroll);
    }
    
    private int currentListSize() {
        return filteredItems.size();
    }
    
    private boolean matchesFilter(ItemInfo info) {
        return switch (filterMode) {
            case ALL -> true;
            // Zero or negative prices count as unpriced, matching how deletePrices stores 0
            // instead of removing the key.
            case PRICED -> info.price() > 0;
            case UNPRICED -> info.price() <= 0;
            // Always passes, because the source was already switched to nbtItems.
            case NBT -> true;
        };
    }
    
    private boolean matchesSearch(ItemInfo info) {
        if (searchQuery.isEmpty()) return true;
        // Matches when the query is a substring of the lowercased registry id; otherwise it defers
        // to PinyinUtil.matches on nameLower.
        if (info.id().toString().toLowerCase().contains(searchQuery)) return true;
        if (PinyinUtil.matches(info.nameLower(), searchQuery)) return true;
        return false;
    }
    
    private void rebuildItemList() {
        allItems.clear();
        nbtItems.clear();
        // Selection is dropped on every rebuild, including the ones after apply, delete and
        // inventory pick.
        selectedKeys.clear();
        Registry<Item> registry = BuiltInRegistries.ITEM;
        for (Item item : registry) {
            ResourceLocation id = registry.getKey(item);
            // Skips items with no registry key, and air.
            if (id == null || id.toString().equals("minecraft:air")) continue;
            Component name = item.getName(new ItemStack(item));
            String idStr = id.toString();
            // Plain rows read the price under the bare id string; keys with a suffix are handled
            // by the loop below.
            int price = com.syvelix.mod.network.ModPayloads.clientPrices.getOrDefault(idStr, 0);
            String nameStr = name.getString();
            allItems.add(new ItemInfo(item, id, idStr, name, price,
                nameStr.toLowerCase(), PinyinUtil.toPinyin(nameStr).toLowerCase()));
        }
        
        // 构造 NBT 物品列表（从 clientPrices 中 key 含 | 的条目）
        for (java.util.Map.Entry<String, Integer> entry : com.syvelix.mod.network.ModPayloads.clientPrices.entrySet()) {
            String key = entry.getKey();
            int pipeIdx = key.indexOf('|');
            // Skips keys with no pipe, and keys whose pipe is the first character.
            if (pipeIdx <= 0) continue;
            // Splits at the first pipe only, so SNBT text containing '|' stays whole.
            String idStr = key.substring(0, pipeIdx);
            String snbt = key.substring(pipeIdx + 1);

            ResourceLocation nid = ResourceLocation.tryParse(idStr);
            // Entries whose id is not a registered item are skipped.
            if (nid == null || !registry.containsKey(nid)) continue;
            Item nitem = registry.get(nid);
            ItemStack nstack = new ItemStack(nitem);

            CompoundTag vnbt = null;
            if (!snbt.isEmpty()) {
                // If parsing fails, vnbt stays null: the row still lists, but shows no custom
                // tooltip and renders as the plain item.
                try { vnbt = net.minecraft.nbt.TagParser.parseTag(snbt); } catch (Exception ignored) {}
            }

            String baseName = nstack.getHoverName().getString();
            // Display text keeps the first 18 SNBT characters plus an ellipsis. The "§7" code
            // greys that suffix after the base name.
            String shortSnbt = snbt.length() > 18 ? snbt.substring(0, 18) + "…" : snbt;
            Component nbtName = Component.literal(baseName + " §7" + shortSnbt);
            // Stored in the nameLower slot, so sorting and search for variant rows also cover the
            // full SNBT text.
            String searchStr = (baseName + " " + snbt).toLowerCase();
            nbtItems.add(new ItemInfo(nitem, nid, key, nbtName, entry.getValue(),
                searchStr, PinyinUtil.toPinyin(baseName).toLowerCase(), vnbt, snbt));
        }
        applyFilter();
    }

    private void applyPrices() {
        int price;
        // An empty box or a lone "-" fails to parse, and nothing happens.
        try { price = Integer.parseInt(priceBox.getValue()); }
        catch (NumberFormatException e) { return; }
        if (selectedKeys.isEmpty()) return;
        // Negative input is clamped to 0, which has the same effect as deleting the price.
        if (price < 0) price = 0;

        Map<String, Integer> priceMap = new java.util.HashMap<>();
        for (String key : selectedKeys) {
            priceMap.put(key, price);
            // The local map is updated at once so the rebuild below shows the new prices without
            // waiting for the server.
            com.syvelix.mod.network.ModPayloads.clientPrices.put(key, price);
        }
        if (!priceMap.isEmpty()) PacketDistributor.sendToServer(new PricingPayload.SetPricesPayload(priceMap));
        rebuildItemList();
    }

    /**
     * Deleting writes 0 rather than removing the key. Variant keys therefore stay in the map and
     * still list in the NBT view, now shown as unpriced.
     */
    private void deletePrices() {
        if (selectedKeys.isEmpty()) return;
        Map<String, Integer> priceMap = new java.util.HashMap<>();
        for (String key : selectedKeys) {
            priceMap.put(key, 0);
            com.syvelix.mod.network.ModPayloads.clientPrices.put(key, 0);
        }
        if (!priceMap.isEmpty()) PacketDistributor.sendToServer(new PricingPayload.SetPricesPayload(priceMap));
        rebuildItemList();
    }

    private void clearSelection() {
        selectedKeys.clear();
    }

    private void openInventoryPicker() {
        // Passes this screen and onPickFromInventory as the callback that receives the chosen
        // stack.
        Minecraft.getInstance().setScreen(new com.syvelix.mod.shop.PlayerInventoryPickerScreen(
            this,
            this::onPickFromInventory
        ));
    }

    private void onPickFromInventory(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        int price;
        // Unlike applyPrices, unparsable input falls back to 0 here instead of aborting.
        try { price = Integer.parseInt(priceBox != null ? priceBox.getValue() : "0"); }
        catch (NumberFormatException e) { price = 0; }
        if (price < 0) price = 0;

        String idStr = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        RegistryAccess registries = minecraft.level != null ? minecraft.level.registryAccess() : null;
        // Without a level there is no registry access, so the key gets "{}" as its SNBT part.
        String snbt = registries != null ? ItemVariantUtil.brewNbtSnbt(stack, registries) : null;
        // Built as "id|snbt" so rebuildItemList's split at the first pipe recovers the id.
        String key = idStr + "|" + (snbt != null ? snbt : "{}");

        // Recorded so onClose can discard the key if it is still unpriced when the screen closes.
        sessionAddedKeys.add(key);
        com.syvelix.mod.network.ModPayloads.clientPrices.put(key, price);
        java.util.Map<String, Integer> m = new java.util.HashMap<>();
        m.put(key, price);
        // Sent immediately, even at price 0, so the server holds the key while the screen is open.
        PacketDistributor.sendToServer(new PricingPayload.SetPricesPayload(m));
        rebuildItemList();
    }

    /** 绘制 ShopButton 风格的输入框外框（无背景填充，1px 描边，四角留空） */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        // Both horizontal edges are inset 2 pixels and both vertical edges are shortened by 2 at
        // each end. For the 16-pixel-tall frames, the sides cover rows y+2 to y+13.
        int col = focused ? T.inputBorderFocused : T.inputBorderUnfocused;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    @Override
    public void onClose() {
        if (!sessionAddedKeys.isEmpty()) {
            java.util.List<String> deleteNbtKeys = new java.util.ArrayList<>();
            java.util.Map<String, Integer> deleteIdMap = new java.util.HashMap<>();
            for (String key : sessionAddedKeys) {
                Integer p = com.syvelix.mod.network.ModPayloads.clientPrices.get(key);
                // A session key is discarded when its price is missing or zero or below.
                if (p == null || p <= 0) {
                    com.syvelix.mod.network.ModPayloads.clientPrices.remove(key);
                    // Keys containing a pipe go to the dedicated NBT delete payload; any other key
                    // is zeroed through SetPricesPayload.
                    if (key.indexOf('|') >= 0) deleteNbtKeys.add(key);
                    else deleteIdMap.put(key, 0);
                }
            }
            if (!deleteNbtKeys.isEmpty()) PacketDistributor.sendToServer(new PricingPayload.DeleteNbtPricesPayload(deleteNbtKeys));
            if (!deleteIdMap.isEmpty()) PacketDistributor.sendToServer(new PricingPayload.SetPricesPayload(deleteIdMap));
            // Cleared so a second close call sends nothing more.
            sessionAddedKeys.clear();
        }
        // Falls back to the client singleton when the screen was never initialised, then returns
        // straight to the game instead of a parent screen.
        if (this.minecraft == null) this.minecraft = Minecraft.getInstance();
        this.minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
