/*
 * Declares the mod's two container menu types in a deferred register under the "syvelix"
 * namespace. The suppliers resolve only after MENUS has been attached to the mod event bus and
 * registration has run.
 */
package com.syvelix.mod.registry;

import com.syvelix.mod.gui.SyveLixMenu;
import com.syvelix.mod.shop.ShopMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "syvelix");

    /**
     * IMenuTypeExtension.create takes a constructor that also receives a FriendlyByteBuf, so the
     * server can send extra data when the menu opens.
     */
    public static final Supplier<MenuType<SyveLixMenu>> SELL_BOX = MENUS.register("sell_box",
            () -> IMenuTypeExtension.create(SyveLixMenu::new));

    public static final Supplier<MenuType<ShopMenu>> SHOP = MENUS.register("shop",
            () -> IMenuTypeExtension.create(ShopMenu::new));
}
