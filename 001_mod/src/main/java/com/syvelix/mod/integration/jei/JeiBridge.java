/*
 * Lets other mod code push shop entries into JEI without a compile-time dependency on it. It
 * probes once for a JEI API class, caches the result, and then calls the plugin's static setter by
 * reflection.
 */
package com.syvelix.mod.integration.jei;

import com.syvelix.mod.shop.ShopEntry;

import java.util.List;

public class JeiBridge {

    private static boolean checked = false;
    private static boolean available = false;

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

    public static void updateShopRecipes(String category, List<ShopEntry> entries) {
        if (!isAvailable()) return;
        try {
            Class<?> pluginClass = Class.forName("com.syvelix.mod.integration.jei.ShopJeiPlugin");
            // Any reflection or invocation failure is swallowed, so a missing plugin class or an
            // error inside the setter leaves JEI's recipes unchanged.
            pluginClass.getMethod("setCategoryRecipes", String.class, List.class)
                    .invoke(null, category, entries);
        } catch (Exception ignored) {
        }
    }
}
