/*
 * Guards every JEI call behind a one-time check for a JEI API class, caching the answer in two
 * static flags. Each forwarding method returns early when JEI is absent; otherwise it finds
 * ShopJeiPlugin by name and reflectively invokes that class's static method of the same name, so
 * this class never names a JEI type itself.
 */
package com.syvelix.mod.integration.jei;

import com.syvelix.mod.shop.ShopEntry;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * JEI 可选依赖桥接层。 所有 JEI 相关调用通过此类中转，确保在无 JEI 环境下模组不会崩溃。
 */
public class JeiBridge {

    private static boolean checked = false;
    private static boolean available = false;

    /**
     * The lookup runs only on the first call and later calls return the cached flag, so an install
     * without JEI costs a single ClassNotFoundException.
     */
    public static boolean isAvailable() {
        if (!checked) {
            try {
                Class.forName("mezz.jei.api.IModPlugin");
                available = true;
            } catch (ClassNotFoundException e) {
                available = false;
            }
            checked = true;
        }
        return available;
    }

    /**
     * 刷新 SyveLix 全部商品到 JEI 配方列表。
     */
    public static void setSyveLixRecipes(String category, List<ShopEntry> entries) {
        if (!isAvailable()) {
            return;
        }
        try {
            // Any failure is dropped, so callers get no signal: that covers the class lookup, the
            // lookup by exact parameter types, and an exception thrown inside the invoked method.
            Class<?> pluginClass = Class.forName("com.syvelix.mod.integration.jei.ShopJeiPlugin");
            pluginClass.getMethod("setSyveLixRecipes", String.class, List.class)
                    .invoke(null, category, entries);
        } catch (Exception ignored) {
            // JEI 内部异常不传播
        }
    }

    public static void showRecipes(ItemStack stack) {
        if (!isAvailable()) {
            return;
        }
        try {
            Class<?> pluginClass = Class.forName("com.syvelix.mod.integration.jei.ShopJeiPlugin");
            pluginClass.getMethod("showRecipes", ItemStack.class).invoke(null, stack);
        } catch (Exception ignored) {
            // JEI 内部异常不传播
        }
    }

    public static void showUses(ItemStack stack) {
        if (!isAvailable()) {
            return;
        }
        try {
            Class<?> pluginClass = Class.forName("com.syvelix.mod.integration.jei.ShopJeiPlugin");
            pluginClass.getMethod("showUses", ItemStack.class).invoke(null, stack);
        } catch (Exception ignored) {
            // JEI 内部异常不传播
        }
    }
}
