/*
 * Shows the local player's non-empty inventory stacks in a 9 by 4 grid and passes the clicked
 * stack to a callback supplied by the caller, then returns to the parent screen. init copies the
 * stacks into a list with no gaps and lays out a panel whose size follows the screen scale.
 * render, the tooltip pass and mouseClicked all map a list index to a cell through scrollOffset,
 * COLS and the cell size. mouseScrolled moves scrollOffset one row at a time.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.util.FontUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public class PlayerInventoryPickerScreen extends Screen {

    private final Screen parentScreen;
    /**
     * Receives a copy of the chosen stack; it may be null, and then clicking a cell only closes
     * the picker.
     */
    private final Consumer<ItemStack> onSelect;

    /**
     * Indices here count only non-empty stacks, so they are not inventory slot numbers.
     */
    private List<ItemStack> inventoryItems = new ArrayList<>();
    /**
     * List index of the entry drawn in the top-left cell.
     */
    private int scrollOffset = 0;

    private static final int COLS = 9, ROWS = 4;
    private int CELL_W = 20, CELL_H = 20;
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
        sf = (float) ShopUI.getScale(this.height);
        CELL_W = Math.round(20 * sf);
        CELL_H = Math.round(20 * sf);

        // Cleared first because init runs again on resize and would otherwise add every stack a
        // second time.
        inventoryItems.clear();
        if (this.minecraft.player != null) {
            for (ItemStack s : this.minecraft.player.getInventory().items) {
                // copy() hands the callback a snapshot that later inventory changes do not alter.
                if (!s.isEmpty()) inventoryItems.add(s.copy());
            }
        }

        int gridW = COLS * CELL_W;
        int gridH = ROWS * CELL_H;
        int pad = Math.round(12 * sf);
        panelW = gridW + pad * 2;
        // The parts, top to bottom, are the title band, a gap, the grid, a gap, the button and a
        // bottom margin. At sf 1 the grid is 180 by 80, the panel is 204 wide and 26 + 8 + 80 + 8
        // + 18 + 6 = 146 tall, and gridTop sits 32 below panelTop.
        panelH = Math.round(26 * sf) + Math.round(8 * sf) + gridH + Math.round(8 * sf) + Math.round(18 * sf) + Math.round(6 * sf);
        panelLeft = (this.width - panelW) / 2;
        panelTop = (this.height - panelH) / 2;
        gridLeft = panelLeft + pad;
        gridTop = panelTop + Math.round(26 * sf) + Math.round(6 * sf);

        // The back button is centred on the panel, 6 scaled pixels below the grid.
        this.addRenderableWidget(new ShopButton(
                panelLeft + panelW / 2 - (int)(30 * sf),
                gridTop + gridH + (int)(6 * sf),
                (int)(60 * sf), (int)(18 * sf),
                Component.literal("返回"),
                b -> this.minecraft.setScreen(parentScreen)));
    }

    /**
     * Draws nothing, so no screen background is painted behind the panel.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // 绘制面板背景
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        super.render(g, mx, my, pt);

        // 标题
        FontUtil.drawAutoFitCentered(g, this.font, this.title.getString(),
                panelLeft + panelW / 2, panelTop + (int)(6 * sf), panelW - 10, 0xFFFFAA);

        // 物品网格
        int startIdx = scrollOffset;
        // endIdx stops at 36 entries past the offset or at the end of the list, whichever comes
        // first.
        int vis = COLS * ROWS;
        int endIdx = Math.min(startIdx + vis, inventoryItems.size());

        for (int i = startIdx; i < endIdx; i++) {
            int local = i - startIdx;
            int col = local % COLS, row = local / COLS;
            int x = gridLeft + col * CELL_W, y = gridTop + row * CELL_H;
            // Half-open bounds, so a pixel on an edge shared by two cells belongs to only one of
            // them.
            boolean hovered = mx >= x && mx < x + CELL_W && my >= y && my < y + CELL_H;

            if (hovered) g.fill(x + 1, y + 1, x + CELL_W - 1, y + CELL_H - 1, 0x404488FF);
            // Four strips inside the cell, each stopping 2 pixels short of the corners, form the
            // cell border.
            g.fill(x + 2, y, x + CELL_W - 2, y + 1, 0xFF444444);
            g.fill(x + 2, y + CELL_H - 1, x + CELL_W - 2, y + CELL_H, 0xFF444444);
            g.fill(x, y + 2, x + 1, y + CELL_H - 2, 0xFF444444);
            g.fill(x + CELL_W - 1, y + 2, x + CELL_W, y + CELL_H - 2, 0xFF444444);

            ItemStack stack = inventoryItems.get(i);
            // Centres the 16-pixel item icon; in a 20-pixel cell it lands 2 pixels in.
            g.renderFakeItem(stack, x + (CELL_W - 16) / 2, y + (CELL_H - 16) / 2);
            if (stack.getCount() > 1) {
                String countStr = String.valueOf(stack.getCount());
                FontUtil.drawAutoFitText(g, this.font, countStr, x, y + CELL_H - 9, CELL_W - 1, 0xFFFFFF);
            }
        }

        // Tooltip
        for (int i = startIdx; i < endIdx; i++) {
            int local = i - startIdx;
            int col = local % COLS, row = local / COLS;
            int x = gridLeft + col * CELL_W, y = gridTop + row * CELL_H;
            if (mx >= x && mx < x + CELL_W && my >= y && my < y + CELL_H) {
                g.renderTooltip(this.font, inventoryItems.get(i), mx, my);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets such as the back button get the click before the grid does.
        if (super.mouseClicked(mx, my, button)) return true;
        int startIdx = scrollOffset;
        int vis = COLS * ROWS;
        int endIdx = Math.min(startIdx + vis, inventoryItems.size());

        for (int i = startIdx; i < endIdx; i++) {
            int local = i - startIdx;
            int col = local % COLS, row = local / COLS;
            int x = gridLeft + col * CELL_W, y = gridTop + row * CELL_H;
            if (mx >= x && mx < x + CELL_W && my >= y && my < y + CELL_H) {
                if (onSelect != null) onSelect.accept(inventoryItems.get(i));
                this.minecraft.setScreen(parentScreen);
                return true;
            }
        }
        // Clicks outside the widgets and the filled cells are not handled here.
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int vis = COLS * ROWS;
        int max = Math.max(0, inventoryItems.size() - vis);
        // Negative vertical scroll moves down one row of nine entries, clamped to the last offset
        // that still fills the grid. Example: with 40 items max is 4, so one notch down from 0
        // sets the offset to 4 rather than 9, and one notch up returns it to 0.
        if (sy < 0) scrollOffset = Math.min(scrollOffset + COLS, max);
        else if (sy > 0) scrollOffset = Math.max(0, scrollOffset - COLS);
        // The scroll counts as handled even when the offset did not change.
        return true;
    }

    @Override
    public boolean keyPressed(int kc, int sc, int mod) {
        if (kc == GLFW.GLFW_KEY_ESCAPE) {
            this.minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(kc, sc, mod);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
