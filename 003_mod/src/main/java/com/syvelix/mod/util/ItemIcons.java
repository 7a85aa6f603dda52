/*
 * Draws an ItemStack at a screen position and passes a seed through to GuiGraphics.
 */
package com.syvelix.mod.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * Renders item icons (block/item models).
 */
public class ItemIcons {

    private ItemIcons() {}

    public static void render(GuiGraphics g, ItemStack stack, int x, int y) {
        // The default seed is built from the position: x=10, y=2 gives 138.
        render(g, stack, x, y, x + y * 64);
    }

    public static void render(GuiGraphics g, ItemStack stack, int x, int y, int seed) {
        g.m_280256_(stack, x, y, seed);
    }
}
