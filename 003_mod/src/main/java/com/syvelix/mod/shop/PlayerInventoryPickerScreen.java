/*
 * Shows the player's inventory as a scrollable grid of 9 columns and 4 visible rows, and hands the
 * clicked stack to a callback. The setup method reads the scale from the screen height, snapshots
 * the non-empty inventory stacks, and derives the panel, grid and back-button positions.
 * Rendering, click hit-testing and the tooltip pass all map list indices to cells with the same
 * arithmetic, driven by the shared scrollOffset. Picking an item, pressing the back button or
 * pressing key code 256 all switch the client back to parentScreen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.util.FontUtil;
import com.syvelix.mod.util.ItemIcons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 从玩家背包选择物品的图形界面.
 * 9列网格展示背包物品（主背包 + 快捷栏），支持滚动，点击选中后通过回调返回。
 */
public class PlayerInventoryPickerScreen extends Screen {

    private final Screen parentScreen;
    /**
     * Receives the picked stack. It may be null, in which case a click on an item only returns to
     * parentScreen.
     */
    private final Consumer<ItemStack> onSelect;

    /**
     * Rebuilt from scratch in the setup method, so it reflects the inventory as it was when the
     * screen was last set up, not live changes.
     */
    private List<ItemStack> inventoryItems = new ArrayList<>();
    /**
     * Index of the first item drawn in the grid. Scrolling moves it in steps of COLS, clamped to 0
     * and to size minus 36.
     */
    private int scrollOffset = 0;

    private static final int COLS = 9;
    private static final int ROWS = 4;
    private int cellW = 20;
    private int cellH = 20;
    /**
     * UI scale taken from ShopUI for the current screen height. Every pixel size in the layout is
     * multiplied by it.
     */
    private float sf;
    private static final float ITEM_ZOOM = 1.5f;

    private int gridLeft, gridTop;
    private int panelLeft, panelTop, panelW, panelH;

    public PlayerInventoryPickerScreen(Screen parent, Consumer<ItemStack> onSelect) {
        super(Component.m_237113_("选择背包物品"));
        this.parentScreen = parent;
        this.onSelect = onSelect;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Falls back to the global client instance and its font when the screen has not been given
        // them yet, because the code below dereferences both.
        if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        sf = (float) ShopUI.getScale(f_96544_);
        // At sf = 1 each cell is round(20 * 1 * 1.5) = 30 pixels square.
        cellW = Math.round(20 * sf * ITEM_ZOOM);
        cellH = Math.round(20 * sf * ITEM_ZOOM);

        // 获取玩家背包物品
        inventoryItems.clear();
        // With no player present the list stays empty and the grid draws nothing.
        if (this.f_96541_.f_91074_ != null) {
            for (ItemStack stack : this.f_96541_.f_91074_.m_150109_().f_35974_) {
                if (!stack.m_41619_()) {
                    inventoryItems.add(stack.m_41777_());
                }
            }
        }

        // 面板尺寸（9列 × 4行）
        int gridW = COLS * cellW;
        int gridH = ROWS * cellH;
        int pad = Math.round(12 * sf);
        panelW = gridW + pad * 2;
        // The height adds title, gap, grid, gap, button and bottom margin. At sf = 1 this is 26 +
        // 8 + 120 + 8 + 18 + 6 = 186.
        panelH = Math.round(26 * sf) + Math.round(8 * sf) + gridH + Math.round(8 * sf) + Math.round(18 * sf) + Math.round(6 * sf);
        // Centres the panel; integer division drops any odd pixel.
        panelLeft = (f_96543_ - panelW) / 2;
        panelTop = (f_96544_ - panelH) / 2;

        gridLeft = panelLeft + pad;
        gridTop = panelTop + Math.round(26 * sf) + Math.round(6 * sf);

        // 返回按钮
        int btnW = (int)(60 * sf), btnH = (int)(18 * sf);
        // The back button sits centred horizontally, 6 * sf below the grid's bottom edge.
        m_142416_(new ShopButton(panelLeft + panelW / 2 - btnW / 2, gridTop + gridH + (int)(6 * sf), btnW, btnH,
                Component.m_237113_("返回"), btn -> {
                    if (PlayerInventoryPickerScreen.this.f_96541_ == null) PlayerInventoryPickerScreen.this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
                    PlayerInventoryPickerScreen.this.f_96541_.m_91152_(parentScreen);
                }));
    }

    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Covers the whole screen with one translucent dark fill.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0000000);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        // 面板背景
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);

        // 金色顶边
        g.m_280509_(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        super.m_88315_(g, mx, my, pt);

        // 标题
        FontUtil.drawAutoFitCentered(g, this.f_96547_, f_96539_.getString(),
                panelLeft + panelW / 2, panelTop + (int)(6 * sf), panelW - 10, 0xFFFFAA);

        // 绘制物品网格
        int startIdx = scrollOffset;
        int vis = COLS * ROWS;
        // Clamps the visible range to the list end. With 5 items only indices 0 to 4 are drawn,
        // even though 36 cells would fit.
        int endIdx = Math.min(startIdx + vis, inventoryItems.size());

        for (int i = startIdx; i < endIdx; i++) {
            int local = i - startIdx;
            // The position within the page gives the cell. For example, local 10 gives col 1 and
            // row 1.
            int col = local % COLS;
            int row = local / COLS;
            int x = gridLeft + col * cellW;
            int y = gridTop + row * cellH;

            boolean hovered = mx >= x && mx < x + cellW && my >= y && my < y + cellH;

            // 悬停高亮
            if (hovered) {
                g.m_280509_(x + 1, y + 1, x + cellW - 1, y + cellH - 1, 0x404488FF);
            }

            // 格子边框
            g.m_280509_(x + 2, y, x + cellW - 2, y + 1, 0xFF444444);
            // The four one-pixel edges stop 2 pixels short of each corner, giving the border a
            // rounded look.
            g.m_280509_(x + 2, y + cellH - 1, x + cellW - 2, y + cellH, 0xFF444444);
            g.m_280509_(x, y + 2, x + 1, y + cellH - 2, 0xFF444444);
            g.m_280509_(x + cellW - 1, y + 2, x + cellW, y + cellH - 2, 0xFF444444);

            // 物品图标（放大居中）
            ItemStack stack = inventoryItems.get(i);
            int iconSize = 16;
            // 16 * 1.5 rounds to 24. With a 30-pixel cell the icon is inset (30 - 24) / 2 = 3
            // pixels on each side.
            int scaledSize = Math.round(iconSize * ITEM_ZOOM);
            int iconX = x + (cellW - scaledSize) / 2;
            int iconY = y + (cellH - scaledSize) / 2;
            // Push, translate, scale and pop keep the 1.5x zoom confined to this one icon, drawn
            // at a local 0,0.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(iconX, iconY, 0);
            g.m_280168_().m_85841_(ITEM_ZOOM, ITEM_ZOOM, 1.0f);
            ItemIcons.render(g, stack, 0, 0, x + y * 64);
            g.m_280168_().m_85849_();

            // 数量角标
            g.m_280370_(f_96547_, stack, iconX, iconY);
        }

        // Tooltip on hover
        for (int i = startIdx; i < endIdx; i++) {
            // A second pass after every cell is drawn, so the tooltip renders above all the icons.
            int local = i - startIdx;
            int col = local % COLS;
            int row = local / COLS;
            int x = gridLeft + col * cellW;
            int y = gridTop + row * cellH;
            if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
                g.m_280153_(f_96547_, inventoryItems.get(i), mx, my);
            }
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets such as the back button get the click first. Only an unhandled click is tested
        // against the grid.
        if (super.m_6375_(mx, my, button)) return true;

        int startIdx = scrollOffset;
        int vis = COLS * ROWS;
        int endIdx = Math.min(startIdx + vis, inventoryItems.size());

        for (int i = startIdx; i < endIdx; i++) {
            int local = i - startIdx;
            int col = local % COLS;
            int row = local / COLS;
            int x = gridLeft + col * cellW;
            int y = gridTop + row * cellH;
            if (mx >= x && mx < x + cellW && my >= y && my < y + cellH) {
                // The stack handed over is the copy snapshotted at setup, not a live inventory
                // slot.
                if (onSelect != null) onSelect.accept(inventoryItems.get(i));
                if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
                this.f_96541_.m_91152_(parentScreen);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        int vis = COLS * ROWS;
        // With 40 items, max = 40 - 36 = 4. One downward scroll sets the offset to min(0 + 9, 4) =
        // 4.
        int max = Math.max(0, inventoryItems.size() - vis);
        if (delta < 0) scrollOffset = Math.min(scrollOffset + COLS, max);
        else if (delta > 0) scrollOffset = Math.max(0, scrollOffset - COLS);
        return true;
    }

    @Override
    public boolean m_7933_(int kc, int sc, int mod) {
        // Key code 256 returns to parentScreen directly. Any other key goes to the default
        // handling.
        if (kc == 256) {
            if (this.f_96541_ == null) this.f_96541_ = net.minecraft.client.Minecraft.m_91087_();
            this.f_96541_.m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(kc, sc, mod);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Two overlapping fills, one inset 2 pixels horizontally and one inset 2 pixels vertically,
     * leave the four corners notched.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }
}
