/*
 * Registers the mod's four items under "syvelix": the sell box block item, the gold coin, the
 * money item and the coin bag. The block item reads ModBlocks.SELL_BOX inside its supplier, at
 * registration time. The money item comes from createMoneyItem, which picks its class by whether
 * the "curios" mod is loaded.
 */
package com.syvelix.mod.registry;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.item.CoinBagItem;
import com.syvelix.mod.item.GoldCoinItem;
import com.syvelix.mod.item.MoneyItem;
import com.syvelix.mod.item.SyveLixBlockItem;

import java.lang.reflect.Constructor;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "syvelix");
    
    public static final RegistryObject<SyveLixBlockItem> SELL_BOX = ITEMS.register("sell_box", 
        () -> new SyveLixBlockItem((Block) ModBlocks.SELL_BOX.get(), new Item.Properties().m_41487_(1)));
    
    public static final RegistryObject<GoldCoinItem> GOLD_COIN = ITEMS.register("gold_coin",
        () -> new GoldCoinItem(new Item.Properties()));
    
    // Built via createMoneyItem so it can be a Curios subclass when available
    public static final RegistryObject<Item> MONEY = ITEMS.register("money",
        () -> createMoneyItem());
    
    public static final RegistryObject<CoinBagItem> COIN_BAG = ITEMS.register("coin_bag",
        () -> new CoinBagItem(new Item.Properties().m_41487_(1)));

    /**
     * Loads CuriosMoneyItem by name through reflection, so this class has no compile-time link to
     * it. Any failure (missing class, no constructor taking Item.Properties, or a constructor that
     * throws) is logged, and the code falls through to a plain MoneyItem built with the same
     * properties.
     */
    private static Item createMoneyItem() {
        Item.Properties props = new Item.Properties().m_41487_(1);
        if (ModList.get().isLoaded("curios")) {
            try {
                Class<?> clazz = Class.forName("com.syvelix.mod.item.CuriosMoneyItem");
                Constructor<?> ctor = clazz.getConstructor(Item.Properties.class);
                return (Item) ctor.newInstance((Object) props);
            } catch (Exception e) {
                SyveLixMod.LOGGER.error("Failed to create CuriosMoneyItem, falling back", e);
            }
        }
        return new MoneyItem(props);
    }
}
