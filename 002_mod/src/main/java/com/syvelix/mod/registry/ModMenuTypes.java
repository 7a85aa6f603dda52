/*
 * Registers three menu types, for the sell box, the shop and the stock screen. Each is made
 * through IMenuTypeExtension.create, so its constructor also receives the extra buffer data the
 * server sends when the menu opens.
 */
package com.syvelix.mod.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "syvelix");

    /**
     * Reusing the sell-box block's path is allowed because menus live in a separate registry.
     */
    public static final java.util.function.Supplier<MenuType<com.syvelix.mod.gui.SyveLixMenu>> SELL_BOX =
        MENUS.register("sell_box", 
            () -> IMenuTypeExtension.<com.syvelix.mod.gui.SyveLixMenu>create(com.syvelix.mod.gui.SyveLixMenu::new));

    public static final java.util.function.Supplier<MenuType<com.syvelix.mod.shop.ShopMenu>> SHOP =
        MENUS.register("shop", 
            () -> IMenuTypeExtension.<com.syvelix.mod.shop.ShopMenu>create(com.syvelix.mod.shop.ShopMenu::new));

    public static final java.util.function.Supplier<MenuType<com.syvelix.mod.playershop.StockMenu>> STOCK =
        MENUS.register("stock", 
            () -> IMenuTypeExtension.<com.syvelix.mod.playershop.StockMenu>create(com.syvelix.mod.playershop.StockMenu::new));
}
