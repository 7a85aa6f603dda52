/*
 * Client screen for editing item prices. It lists every registered item except air, each with its
 * price from ModPayloads.clientPrices. The user can filter by priced state, search by id or
 * pinyin-matched name, sort, and toggle rows into a selection. init builds the item list and the
 * widgets, and applyFilter rederives filteredItems from allItems whenever the search, filter or
 * sort changes. Drawing, clicks, dragging and the wheel all share scrollOffset, which is held
 * between 0 and filteredItems.size() minus VISIBLE_ROWS. Applying or deleting prices updates the
 * client map, sends the changed ids to the server in one SetPricesPayload, then rebuilds the list,
 * which also empties the selection.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.network.PricingPayload;
import com.syvelix.mod.shop.ShopButton;
import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemSortUtil;
import com.syvelix.mod.util.PinyinUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class PricingScreen extends Screen {
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 240;

    private static final int LIST_LEFT = 12;
    private static final int LIST_TOP = 66;
    private static final int LIST_WIDTH = 316;
    private static final int ROW_HEIGHT = 20;
    private static final int VISIBLE_ROWS = 7;
    /**
     * LIST_BOTTOM is 66 + 7 * 20 = 206, so the list viewport and the scrollbar track are 140
     * pixels tall, exactly seven rows.
     */
    private static final int LIST_BOTTOM = LIST_TOP + VISIBLE_ROWS * ROW_HEIGHT;

    private List<ItemInfo> allItems = new ArrayList<>();
    private List<ItemInfo> filteredItems = new ArrayList<>();
    /**
     * Selection is keyed by Item rather than by row index, so it survives refiltering and
     * resorting; rebuildItemList empties it.
     */
    private Set<Item> selectedItems = new HashSet<>();
    private String searchQuery = "";
    private ItemSortUtil.SortMode sortMode = ItemSortUtil.SortMode.FIRST_LETTER;
    private FilterMode filterMode = FilterMode.PRICED;
    /**
     * Index in filteredItems of the first visible row.
     */
    private int scrollOffset = 0;

    private EditBox searchBox;
    private EditBox priceBox;

    private static final int SCROLLBAR_WIDTH = 6;
    private int scrollbarTrackTop;
    private int scrollbarTrackHeight;
    private boolean isDraggingScrollbar = false;
    /**
     * Mouse Y and scrollOffset are captured when a thumb drag starts, and mouseDragged measures
     * total movement from them instead of adding up per-event deltas.
     */
    private int dragStartMouseY;
    private int dragStartScrollOffset;
    private float guiScale;

    private enum FilterMode { ALL, PRICED, UNPRICED }

    /**
     * Snapshot of one item taken in rebuildItemList. The price is fixed when the snapshot is made,
     * so the list must be rebuilt after prices change. nameLower is the precomputed lowercase key
     * used for search and sorting.
     */
    private record ItemInfo(
            Item item,
            ResourceLocation id,
            Component name,
            int price,
            String nameLower,
            String pinyin
    ) {}

    public PricingScreen() {
        super(Component.translatable("gui.syvelix.pricing_title"));
    }

    @Override
    protected void init() {
        super.init();
        // The item list is built before the widgets; because init runs again when the window is
        // resized, a resize also clears the selection.
        rebuildItemList();

        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - PANEL_HEIGHT) / 2;
        scrollbarTrackTop = cy + LIST_TOP;
        scrollbarTrackHeight = LIST_BOTTOM - LIST_TOP;

        // Scale used only to offset the placeholder text: the GUI-scaled height divided by 256,
        // clamped to 0.5..2. For a scaled height of 240 it is 0.9375.
        guiScale = this.getMinecraft().getWindow().getGuiScaledHeight() / 256.0F;
        if (guiScale < 0.5F) guiScale = 0.5F;
        if (guiScale > 2.0F) guiScale = 2.0F;

        int searchW = 160;
        int searchH = 16;
        // The borderless box sits inset by 2 and 1 pixels inside the 160x16 frame that drawBox
        // paints in render.
        searchBox = new EditBox(this.font, cx + LIST_LEFT + 2, cy + 26 + 1, 156, searchH - 2,
                Component.literal(""));
        searchBox.setBordered(false);
        searchBox.setMaxLength(64);
        // Every edit refilters through onSearchChanged, which also resets the scroll.
        searchBox.setResponder(this::onSearchChanged);
        addRenderableWidget(searchBox);

        int sortBtnY = cy + 24;
        int sortBtnH = 14;
        // The sort buttons sit just right of the 160-pixel search frame, with a 6-pixel gap.
        int sortBtnX = cx + LIST_LEFT + searchW + 6;
        addRenderableWidget(new ShopButton(sortBtnX, sortBtnY, 30, sortBtnH,
                Component.translatable("gui.syvelix.pricing_sort_id"), btn -> {
            sortMode = ItemSortUtil.SortMode.ID;
            applyFilter();
        }));
        addRenderableWidget(new ShopButton(sortBtnX + 34, sortBtnY, 60, sortBtnH,
                Component.translatable("gui.syvelix.pricing_sort_first_letter"), btn -> {
            sortMode = ItemSortUtil.SortMode.FIRST_LETTER;
            applyFilter();
        }));

        int filterBtnY = cy + 26 + searchH + 4;
        int filterBtnH = 14;
        addRenderableWidget(new ShopButton(cx + LIST_LEFT, filterBtnY, 50, filterBtnH,
                Component.translatable("gui.syvelix.pricing_filter_all"), btn -> {
            filterMode = FilterMode.ALL;
            applyFilter();
        }));
        addRenderableWidget(new ShopButton(cx + LIST_LEFT + 54, filterBtnY, 60, filterBtnH,
                Component.translatable("gui.syvelix.pricing_filter_priced"), btn -> {
            filterMode = FilterMode.PRICED;
            applyFilter();
        }));
        addRenderableWidget(new ShopButton(cx + LIST_LEFT + 118, filterBtnY, 60, filterBtnH,
                Component.translatable("gui.syvelix.pricing_filter_unpriced"), btn -> {
            filterMode = FilterMode.UNPRICED;
            applyFilter();
        }));

        int bottomY = cy + PANEL_HEIGHT - 26;
        int bottomX = cx + LIST_LEFT;
        int pw = 80;
        int ph = 16;
        int innerPadX = 2;
        int innerPadY = 1;
        priceBox = new EditBox(this.font, bottomX + innerPadX, bottomY + innerPadY,
                pw - innerPadX * 2, ph - innerPadY * 2, Component.literal("0"));
        priceBox.setBordered(false);
        // Nine characters keep any digit string within int range (999999999 at most), so parseInt
        // in applyPrices fails only on an empty box or a lone minus sign; the filter allows only
        // an optional leading minus followed by digits.
        priceBox.setMaxLength(9);
        priceBox.setFilter(s -> s.matches("-?\\d*"));
        addRenderableWidget(priceBox);

        int bx = bottomX + pw + 4;
        addRenderableWidget(new ShopButton(bx, bottomY, 50, 16,
                Component.translatable("gui.syvelix.pricing_apply"), btn -> applyPrices()));
        bx += 54;
        addRenderableWidget(new ShopButton(bx, bottomY, 60, 16,
                Component.translatable("gui.syvelix.pricing_clear_sel"), btn -> clearSelection()));
        bx += 64;
        addRenderableWidget(new ShopButton(bx, bottomY, 60, 16,
                Component.literal("删除定价"), btn -> deletePrices()));
        bx += 64;
        addRenderableWidget(new ShopButton(bx, bottomY, 50, 16,
                Component.literal("完成"), btn -> onClose()));
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - PANEL_HEIGHT) / 2;

        // The panel and input frames are painted first so that the widgets drawn afterwards appear
        // on top of them.
        this.renderBackground(gui, mouseX, mouseY, partialTick);

        gui.fill(cx, cy, cx + PANEL_WIDTH, cy + PANEL_HEIGHT, 0xFF333333);
        gui.fill(cx + 2, cy, cx + PANEL_WIDTH - 2, cy + 1, 0xFFFFAA00);

        FontUtil.drawAutoFitText(gui, this.font, this.title.getString(), cx + LIST_LEFT,
                cy + 8, 320, 0xFFFFAA);

        boolean searchFocused = searchBox != null && searchBox.isFocused();
        drawBox(gui, cx + LIST_LEFT, cy + 26, 160, 16, searchFocused);
        if (searchBox != null && searchBox.getValue().isEmpty() && !searchFocused) {
            FontUtil.drawAutoFitText(gui, this.font, Component.translatable("gui.syvelix.pricing_search").getString(),
                    cx + LIST_LEFT + Math.round(6 * guiScale), cy + 28 + Math.round(3 * guiScale), 148, 0x777777);
        }

        boolean priceFocused = priceBox != null && priceBox.isFocused();
        drawBox(gui, cx + LIST_LEFT, cy + PANEL_HEIGHT - 26, 80, 16, priceFocused);
        if (priceBox != null && priceBox.getValue().isEmpty() && !priceFocused) {
            FontUtil.drawAutoFitText(gui, this.font, "价格", cx + LIST_LEFT + Math.round(6 * guiScale),
                    cy + PANEL_HEIGHT - 24, 68, 0x777777);
        }

        // Widgets are rendered by this loop rather than by super.render, after the frames and
        // before the list.
        for (Renderable widget : renderables) {
            widget.render(gui, mouseX, mouseY, partialTick);
        }

        // Scissoring clips the rows to the list viewport.
        gui.enableScissor(cx + LIST_LEFT, cy + LIST_TOP, cx + LIST_LEFT + LIST_WIDTH, cy + LIST_BOTTOM);
        renderItemList(gui, cx, cy, mouseX, mouseY);
        gui.disableScissor();

        renderScrollbar(gui, cx, cy);

        int selCount = selectedItems.size();
        Component selText = Component.translatable("gui.syvelix.pricing_selected", selCount);
        FontUtil.drawAutoFitText(gui, this.font, selText.getString(), cx + LIST_LEFT + 260, cy + 48, 60,
                0xAAAAAA);
    }

    private void renderItemList(GuiGraphics gui, int cx, int cy, int mouseX, int mouseY) {
        int x = cx + LIST_LEFT;
        int y = cy + LIST_TOP;
        int endY = cy + LIST_BOTTOM;

        // The loop stops at the end of the filtered list or when the next row would pass endY, so
        // at most seven rows are drawn, starting at scrollOffset.
        for (int i = scrollOffset; i < filteredItems.size() && y + ROW_HEIGHT <= endY; i++, y += ROW_HEIGHT) {
            ItemInfo info = filteredItems.get(i);
            boolean hovered = mouseX >= x && mouseX < x + LIST_WIDTH && mouseY >= y && mouseY < y + ROW_HEIGHT;
            boolean selected = selectedItems.contains(info.item);

            if (hovered) {
                gui.fill(x, y, x + LIST_WIDTH, y + ROW_HEIGHT, 0x30FFFFFF);
            }

            String check = selected ? "\u2611" : "\u2610";
            FontUtil.drawAutoFitText(gui, this.font, check, x + 2, y + 4, 12, selected ? 0xFFFFAA : 0x888888);

            gui.renderFakeItem(new ItemStack(info.item), x + 18, y + 2);

            FontUtil.drawAutoFitText(gui, this.font, info.name.getString(), x + 38, y + 4, 236, 0xDDDDDD);

            // A price of zero or less shows as a grey dash, matching the UNPRICED filter.
            String priceStr = info.price > 0 ? String.valueOf(info.price) : "-";
            int priceColor = info.price > 0 ? 0xFFFFAA : 0x666666;
            // The price is right-aligned 4 pixels from the list's right edge.
            FontUtil.drawAutoFitText(gui, this.font, priceStr, x + LIST_WIDTH - this.font.width(priceStr) - 4,
                    y + 4, 60, priceColor);
        }
    }

    private void renderScrollbar(GuiGraphics gui, int cx, int cy) {
        int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
        // The scrollbar is hidden when all filtered items fit in seven rows.
        if (maxScroll <= 0) return;

        int sbX = cx + LIST_LEFT + LIST_WIDTH + 4;
        int totalHeight = LIST_BOTTOM - LIST_TOP;
        gui.fill(sbX, scrollbarTrackTop, sbX + SCROLLBAR_WIDTH,
                scrollbarTrackTop + totalHeight, 0x80333333);

        // Thumb height is proportional to the visible share, with a minimum of 12 pixels. With 70
        // items, maxScroll is 63, the thumb is 140*7/70 = 14 pixels, and it moves
        // (140-14)*offset/63, which is 2 pixels per row.
        int thumbHeight = Math.max(12, totalHeight * VISIBLE_ROWS / filteredItems.size());
        int thumbY = scrollbarTrackTop + (totalHeight - thumbHeight) * scrollOffset / maxScroll;
        gui.fill(sbX, thumbY, sbX + SCROLLBAR_WIDTH, thumbY + thumbHeight, 0xCCAAAAAA);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a click they consume never also toggles a row.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - PANEL_HEIGHT) / 2;
        int listX = cx + LIST_LEFT;
        int listY = cy + LIST_TOP;

        int sbX = cx + LIST_LEFT + LIST_WIDTH + 4;
        // The hit test uses the same track geometry as renderScrollbar.
        if (mouseX >= sbX && mouseX < sbX + SCROLLBAR_WIDTH
                && mouseY >= listY && mouseY < listY + (LIST_BOTTOM - LIST_TOP)) {
            int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
            if (maxScroll > 0) {
                int totalHeight = LIST_BOTTOM - LIST_TOP;
                int thumbHeight = Math.max(12, totalHeight * VISIBLE_ROWS / filteredItems.size());
                int thumbY = listY + (totalHeight - thumbHeight) * scrollOffset / maxScroll;
                // Pressing on the thumb starts a drag; pressing elsewhere on the track jumps
                // straight to that spot.
                if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
                    isDraggingScrollbar = true;
                    dragStartMouseY = (int) mouseY;
                    dragStartScrollOffset = scrollOffset;
                } else {
                    // The jump is proportional to the click position. A click 70 pixels down the
                    // 140-pixel track with maxScroll 63 gives (int) 31.5 = 31.
                    int ratio = (int) ((mouseY - listY) / (LIST_BOTTOM - LIST_TOP) * maxScroll);
                    scrollOffset = ratio;
                    scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
                }
                return true;
            }
        }

        if (mouseX >= listX && mouseX < listX + LIST_WIDTH
                && mouseY >= listY && mouseY < listY + (LIST_BOTTOM - LIST_TOP)) {
            // Row under the cursor: a point 45 pixels below the list top is row 45/20 = 2, offset
            // by scrollOffset.
            int idx = scrollOffset + (int) ((mouseY - listY) / ROW_HEIGHT);
            // Clicks below the last filtered row fall through and return false.
            if (idx >= 0 && idx < filteredItems.size()) {
                ItemInfo info = filteredItems.get(idx);
                if (selectedItems.contains(info.item)) {
                    selectedItems.remove(info.item);
                } else {
                    selectedItems.add(info.item);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a drag, wherever it happens.
        isDraggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDraggingScrollbar) {
            int cy = (this.height - PANEL_HEIGHT) / 2;
            int listY = cy + LIST_TOP;
            int totalHeight = LIST_BOTTOM - LIST_TOP;
            int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(12, totalHeight * VISIBLE_ROWS / filteredItems.size());
                int delta = (int) mouseY - dragStartMouseY;
                // Pixel movement is converted back to rows using the same thumb travel as
                // renderScrollbar. At 2 pixels per row, a 10-pixel drag moves 5 rows from the
                // starting offset.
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
        int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
        // The list moves one row per wheel notch, and a negative scrollY scrolls down. The event
        // is always consumed, wherever the pointer is.
        if (scrollY < 0) scrollOffset = Math.min(scrollOffset + 1, maxScroll);
        else if (scrollY > 0) scrollOffset = Math.max(0, scrollOffset - 1);
        return true;
    }

    private void onSearchChanged(String query) {
        // The query is lowercased and trimmed once here, so matchesSearch compares against
        // lowercase keys.
        searchQuery = query.toLowerCase().trim();
        scrollOffset = 0;
        applyFilter();
    }

    private void applyFilter() {
        // Filtering by price state and search happens before sorting, and the result replaces
        // filteredItems as a new list.
        filteredItems = allItems.stream()
                .filter(this::matchesFilter)
                .filter(this::matchesSearch)
                .sorted(ItemSortUtil.comparator(sortMode, info -> ((ItemInfo) info).id, info -> ((ItemInfo) info).nameLower))
                .collect(Collectors.toList());
        int maxScroll = Math.max(0, filteredItems.size() - VISIBLE_ROWS);
        // Clamping keeps the offset valid when a filter or sort change shrinks the list.
        scrollOffset = Math.min(scrollOffset, maxScroll);
    }

    private boolean matchesFilter(ItemInfo info) {
        return switch (filterMode) {
            case ALL -> true;
            case PRICED -> info.price > 0;
            // Non-positive prices count as unpriced, consistent with the clamp in applyPrices and
            // the zero written by deletePrices.
            case UNPRICED -> info.price <= 0;
        };
    }

    private boolean matchesSearch(ItemInfo info) {
        if (searchQuery.isEmpty()) return true;
        String idStr = info.id.toString();
        // A substring match on the full namespaced id wins first; otherwise the lowercase display
        // name is matched through PinyinUtil.
        if (idStr.toLowerCase().contains(searchQuery)) return true;
        if (PinyinUtil.matches(info.nameLower, searchQuery)) return true;
        return false;
    }

    private void rebuildItemList() {
        allItems.clear();
        if (selectedItems != null) selectedItems.clear();

        Registry<Item> registry = BuiltInRegistries.ITEM;
        for (Item item : registry) {
            ResourceLocation id = registry.getKey(item);
            // Air is excluded, so it can never be selected or priced.
            if (id == null || id.toString().equals("minecraft:air")) continue;
            Component name = item.getName(new ItemStack(item));
            String idStr = id.toString();
            // Items missing from the client map read as 0, which means unpriced.
            int price = ModPayloads.clientPrices.getOrDefault(idStr, 0);
            String nameStr = name.getString();
            allItems.add(new ItemInfo(item, id, name, price,
                    nameStr.toLowerCase(),
                    PinyinUtil.toPinyin(nameStr).toLowerCase()));
        }
        applyFilter();
    }

    private void applyPrices() {
        int price;
        try {
            price = Integer.parseInt(priceBox.getValue());
        } catch (NumberFormatException e) {
            // Nothing happens if the box is empty or holds only a minus sign.
            return;
        }
        if (selectedItems.isEmpty()) return;
        // A negative input is clamped to 0, which has the same effect as deleting the price.
        if (price < 0) price = 0;

        Map<String, Integer> priceMap = new HashMap<>();
        for (Item item : selectedItems) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id != null) {
                String idStr = id.toString();
                priceMap.put(idStr, price);
                // The client map is updated immediately so the rebuilt list shows the new prices
                // without waiting for the server.
                ModPayloads.clientPrices.put(idStr, price);
            }
        }

        if (!priceMap.isEmpty()) {
            PacketDistributor.sendToServer(new PricingPayload.SetPricesPayload(priceMap));
        }
        // The rebuild rereads prices into fresh snapshots and clears the selection.
        rebuildItemList();
    }

    private void deletePrices() {
        if (selectedItems.isEmpty()) return;
        Map<String, Integer> priceMap = new HashMap<>();
        for (Item item : selectedItems) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id != null) {
                String idStr = id.toString();
                // Deletion sends an explicit 0 for each id instead of removing the key.
                priceMap.put(idStr, 0);
                ModPayloads.clientPrices.put(idStr, 0);
            }
        }
        if (!priceMap.isEmpty()) {
            PacketDistributor.sendToServer(new PricingPayload.SetPricesPayload(priceMap));
        }
        rebuildItemList();
    }

    private void clearSelection() {
        selectedItems.clear();
    }

    /**
     * Draws an outline as four one-pixel strips, leaving 2-pixel gaps at the corners; it is
     * translucent white when focused and grey otherwise.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
