/*
 * Shows a centered, scaled panel for picking one stack from the local player's inventory. Init
 * snapshots copies of the non-empty main-inventory stacks into a list and computes the layout
 * fields. Render and the click handler both read those fields to map list indices onto a
 * nine-by-four grid, starting at scrollOffset. A grid click hands the copied stack to onSelect and
 * returns to the parent screen. Init must run before render or a click, because both depend on the
 * sizes it computes.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 从玩家背包中选择物品的界面。
 * 选择后通过 onSelect 回调返回物品副本。
 */
public class PlayerInventoryPickerScreen extends Screen {

    /**
     * Used twice: to enlarge the panel scale and to enlarge item icons inside each cell.
     */
    private static final float ZOOM = 1.5f;

    private final Screen parentScreen;
    private final Consumer<ItemStack> onSelect;

    /**
     * Holds copies, not live inventory stacks, so the picked stack the callback receives is
     * independent of the player's inventory.
     */
    private List<ItemStack> inventoryItems = new ArrayList<>();
    /**
     * Counts items, not rows. It moves by COLS per wheel notch and is clamped to the last full
     * page.
     */
    private int scrollOffset = 0;

    private static final int COLS = 9;
    private static final int ROWS = 4;
    private int cellW = 20;
    private int cellH = 20;
    private float sf;
    private int gridLeft, gridTop;
    private int panelLeft, panelTop, panelW, panelH;

    public PlayerInventoryPickerScreen(Screen parent, Consumer<ItemStack> onSelect) {
        super(Component.literal("选择背包物品"));
        this.parentScreen = parent;
        this.onSelect = onSelect;
    }

    @Override
    protected void init() {
        super.init();
        // The screen-height scale is multiplied by ZOOM, and every pixel size below is rounded
        // from it. For example, an sf of 1.5 gives 30-pixel cells.
        sf = (float) ShopUI.getScale(height) * ZOOM;
        cellW = Math.round(20 * sf);
        cellH = Math.round(20 * sf);

        // Init runs again when the window is resized, so the list is cleared first to avoid
        // duplicate entries. scrollOffset is not reset here.
        inventoryItems.clear();
        if (minecraft.player != null) {
            for (net.minecraft.world.item.ItemStack stack : minecraft.player.getInventory().items) {
                if (!stack.isEmpty()) {
                    inventoryItems.add(stack.copy());
                }
            }
        }

        int gridW = COLS * cellW;
        int gridH = ROWS * cellH;
        int pad = Math.round(12 * sf);
        panelW = gridW + pad * 2;
        // The panel height stacks a title band, a gap, the grid, a gap, the button row and a
        // bottom margin, each scaled separately.
        panelH = Math.round(26 * sf) + Math.round(8 * sf) + gridH + Math.round(8 * sf) + Math.round(18 * sf) + Math.round(6 * sf);
        panelLeft = (width - panelW) / 2;
        panelTop = (height - panelH) / 2;
        gridLeft = panelLeft + pad;
        gridTop = panelTop + Math.round(26 * sf) + Math.round(6 * sf);

        addRenderableWidget(new ShopButton(panelLeft + panelW / 2 - (int)(30 * sf), gridTop + gridH + (int)(6 * sf), (int)(60 * sf), (int)(18 * sf),
            Component.literal("返回"),
            b -> minecraft.setScreen(parentScreen)));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The panel is painted before super.render so the back button widget draws on top of it.
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        super.render(g, mouseX, mouseY, partialTick);

        FontUtil.drawAutoFitCentered(g, font, title.getString(), panelLeft + panelW / 2,
            panelTop + (int)(6 * sf), panelW - 10, 0xFFFFAA);

        // This window arithmetic also appears in the tooltip loop, mouseClicked and mouseScrolled,
        // so all of them must change together.
        int startIdx = scrollOffset;
        int vis = COLS * ROWS;
        int endIdx = Math.min(startIdx + vis, inventoryItems.size());

        // ── 物品格子 ──
        for (int i = startIdx; i < endIdx; i++) {
            int local = i - startIdx;
            // The local index is mapped row-major. For example, local 10 gives col 1 and row 1.
            int col = local % COLS;
            int row = local / COLS;
            int x = gridLeft + col * cellW;
            int y = gridTop + row * cellH;

            boolean hovered = mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + cellH;
            if (hovered) {
                g.fill(x + 1, y + 1, x + cellW - 1, y + cellH - 1, 0x404488FF);
            }
            g.fill(x + 2, y, x + cellW - 2, y + 1, 0xFF444444);
            g.fill(x + 2, y + cellH - 1, x + cellW - 2, y + cellH, 0xFF444444);
            g.fill(x, y + 2, x + 1, y + cellH - 2, 0xFF444444);
            g.fill(x + cellW - 1, y + 2, x + cellW, y + cellH - 2, 0xFF444444);

            net.minecraft.world.item.ItemStack stack = inventoryItems.get(i);
            g.pose().pushPose();
            g.pose().translate(x + cellW / 2.0f, y + cellH / 2.0f, 0);
            g.pose().scale(ZOOM, ZOOM, 1.0f);
            // The pose is centred on the cell and scaled by ZOOM, so drawing at -8,-8 centres the
            // 16-pixel icon.
            ItemIcons.render(g, stack, -8, -8, x + y * 64);
            g.pose().popPose();

            if (stack.getCount() > 1) {
                String countStr = String.valueOf(stack.getCount());
                // The count is right-aligned near the cell's bottom-right corner. For example,
                // with cellW 30 and a text width of 12, qtyX is x+18, so the text ends at x+30.
                int qtyX = x + (cellW + 16) / 2 - font.width(countStr) + 7;
                int qtyY = y  + (cellH + 16) / 2 - 4;
                g.pose().pushPose();
                g.pose().translate(0, 0, 200); // render in front of items
                g.pose().translate((float) qtyX, (float) qtyY, (float) 0);
                g.drawString(font, countStr, 0, 0, 0xFFFFFF, true);
                g.pose().popPose();
            }
        }

        // ── Tooltips（最后渲染确保不被遮挡） ──
        for (int i = startIdx; i < endIdx; i++) {
            int local = i - startIdx;
            int col = local % COLS;
            int row = local / COLS;
            int x = gridLeft + col * cellW;
            int y = gridTop + row * cellH;
            if (mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + cellH) {
                g.renderTooltip(font, inventoryItems.get(i), mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The back button gets the first chance at the click, before the grid hit-test.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        int startIdx = scrollOffset;
        int vis = COLS * ROWS;
        int endIdx = Math.min(startIdx + vis, inventoryItems.size());

        for (int i = startIdx; i < endIdx; i++) {
            int local = i - startIdx;
            int col = local % COLS;
            int row = local / COLS;
            int x = gridLeft + col * cellW;
            int y = gridTop + row * cellH;

            if (mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + cellH) {
                if (onSelect != null) onSelect.accept(inventoryItems.get(i));
                minecraft.setScreen(parentScreen);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int vis = COLS * ROWS;
        // With 50 items, max is 14. Scrolling down from 9 clamps to 14, so the window then starts
        // mid-row.
        int max = Math.max(0, inventoryItems.size() - vis);
        if (scrollY < 0) {
            scrollOffset = Math.min(scrollOffset +  COLS, max);
        } else if (scrollY > 0) {
            scrollOffset = Math.max(0, scrollOffset - COLS);
        }
        // The event is always consumed, even when there is nothing to scroll.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Two overlapping rectangles leave each 2-pixel corner unfilled, which approximates rounding.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
