package com.syvelix.mod.util;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Brew-level handling on plain Item stacks.
 *
 * Items with a brew level are detected via reflection (a public
 * getBrewLevel(ItemStack) method), and the level is written to the stack's NBT by key.
 */
public final class ItemVariantUtil {

    public static final String BREW_LEVEL_KEY = "BrewLevel";
    public static final int BREW_MAX_LEVEL = 6;

    /**
     * Indexed by level-1. Must keep BREW_MAX_LEVEL entries.
     */
    public static final String[] BREW_QUALITY_NAMES = {
            "难以下咽", "劣质", "普通", "优质", "精酿", "典藏"
    };

    private ItemVariantUtil() {}

    /**
     * Only checks that a public method with this signature exists, inherited ones included. It is
     * never invoked.
     */
    public static boolean hasBrewLevel(Item item) {
        try {
            item.getClass().getMethod("getBrewLevel", ItemStack.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Fresh stack of {@code item} carrying {@code level} (clamped to 0..6) as its BrewLevel. */
    public static ItemStack withBrewLevel(Item item, int level) {
        ItemStack stack = new ItemStack(item);
        // Clamped to 0..6, e.g. 9 becomes 6 and -2 becomes 0.
        stack.m_41784_().m_128405_(BREW_LEVEL_KEY, Math.max(0, Math.min(BREW_MAX_LEVEL, level)));
        return stack;
    }

    public static String brewQualityName(int level) {
        // Levels 1..6 map to indices 0..5. Level 0 or out-of-range returns "".
        if (level >= 1 && level <= BREW_MAX_LEVEL) return BREW_QUALITY_NAMES[level - 1];
        return "";
    }
}
