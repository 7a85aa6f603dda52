package com.syvelix.mod.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Small helpers for drawing an item stack in a GUI.
 */
public class ItemIcons {

    private ItemIcons() {}

    /** Draw a stack at (x, y), using a seed derived from the position. */
    public static void render(GuiGraphics g, ItemStack stack, int x, int y) {
        // Seed is x + y * 64, so (10, 2) gives 138, while (64, 0) and (0, 1) both give 64.
        render(g, stack, x, y, x + y * 64);
    }

    /** Draw a stack's item texture at (x, y). */
    public static void render(GuiGraphics g, ItemStack stack, int x, int y, int seed) {
        g.renderItem(stack, x, y, seed);
    }
}
