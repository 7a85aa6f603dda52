/*
 * Registers the mod's four items under "syvelix": the sell box's block item plus the gold coin,
 * money and coin bag, with the last two capped at one per stack.
 */
package com.syvelix.mod.registry;

import com.syvelix.mod.item.CoinBagItem;
import com.syvelix.mod.item.GoldCoinItem;
import com.syvelix.mod.item.MoneyItem;
import com.syvelix.mod.item.SyveLixBlockItem;

import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("syvelix");

    /**
     * The block is fetched inside the factory, so it is resolved during item registration, which
     * NeoForge runs after blocks are registered.
     */
    public static final DeferredItem<SyveLixBlockItem> SELL_BOX =
        ITEMS.registerItem("sell_box",
            properties -> new SyveLixBlockItem(ModBlocks.SELL_BOX.get(), properties));

    public static final DeferredItem<GoldCoinItem> GOLD_COIN =
        ITEMS.registerItem("gold_coin", GoldCoinItem::new, new net.minecraft.world.item.Item.Properties());

    public static final DeferredItem<MoneyItem> MONEY =
        ITEMS.registerItem("money", MoneyItem::new, new net.minecraft.world.item.Item.Properties().stacksTo(1));

    public static final DeferredItem<CoinBagItem> COIN_BAG =
        ITEMS.registerItem("coin_bag", CoinBagItem::new, new net.minecraft.world.item.Item.Properties().stacksTo(1));
}
