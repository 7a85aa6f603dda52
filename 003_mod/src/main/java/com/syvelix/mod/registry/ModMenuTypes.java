/*
 * Registers two menu types under "syvelix": "sell_box" for SyveLixMenu and "shop" for ShopMenu.
 * Each is built with IForgeMenuType.create, so the menu constructor also receives the extra data
 * buffer sent when the menu is opened.
 */
package com.syvelix.mod.registry;

import com.syvelix.mod.gui.SyveLixMenu;
import com.syvelix.mod.shop.ShopMenu;

import java.util.function.Supplier;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "syvelix");

    public static final Supplier<MenuType<SyveLixMenu>> SELL_BOX =
        MENUS.register("sell_box", () -> IForgeMenuType.create(SyveLixMenu::new));

    public static final Supplier<MenuType<ShopMenu>> SHOP =
        MENUS.register("shop", () -> IForgeMenuType.create(ShopMenu::new));
}
