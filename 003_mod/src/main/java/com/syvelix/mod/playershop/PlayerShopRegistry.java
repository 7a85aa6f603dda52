/*
 * Declares the player-shop content under the syvelix namespace: a market block and a stock block,
 * with a block entity type and a block item for each, plus three menu types, all held in
 * DeferredRegisters. Every entry is a lazy supplier, so nothing is built until Forge fires
 * registration on the mod event bus. That is why the suppliers may call MARKET_BLOCK.get() and the
 * like. init must run once with the mod bus before registration, or none of these objects exist.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.registry.ModCreativeTabs;

import java.util.function.Supplier;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class PlayerShopRegistry {
    
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "syvelix");
    
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "syvelix");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "syvelix");

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "syvelix");

    /**
     * The market and stock blocks use identical property chains, so a change made here affects
     * only the market block.
     */
    public static final RegistryObject<MarketBlock> MARKET_BLOCK = BLOCKS.register("market",
            () -> new MarketBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(-1.0F, 3600000.0F)
                    .m_60955_()));
    
    public static final RegistryObject<StockBlock> STOCK_BLOCK = BLOCKS.register("stock",
            () -> new StockBlock(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(-1.0F, 3600000.0F)
                    .m_60955_()));

    /**
     * Each block entity type is bound to its block by calling get() on the block's RegistryObject.
     * This works inside the supplier because Forge registers blocks before block entity types.
     */
    public static final Supplier<BlockEntityType<MarketBlockEntity>> MARKET_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("market",
                    () -> BlockEntityType.Builder.m_155273_(MarketBlockEntity::new, MARKET_BLOCK.get()).m_58966_(null));
    
    public static final Supplier<BlockEntityType<StockBlockEntity>> STOCK_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("stock",
                    () -> BlockEntityType.Builder.m_155273_(StockBlockEntity::new, STOCK_BLOCK.get()).m_58966_(null));

    /**
     * Block items wrap the registered block, so they also resolve it lazily inside their supplier
     * rather than at class load.
     */
    public static final RegistryObject<MarketBlockItem> MARKET_ITEM =
            ITEMS.register("market", () -> new MarketBlockItem(MARKET_BLOCK.get(), new Item.Properties()));
    
    public static final RegistryObject<StockBlockItem> STOCK_ITEM =
            ITEMS.register("stock", () -> new StockBlockItem(STOCK_BLOCK.get(), new Item.Properties()));

    /**
     * IForgeMenuType.create takes a factory that also receives the extra data buffer sent when a
     * menu is opened, so each constructor reference must fit that form.
     */
    public static final Supplier<MenuType<MarketMenu>> MARKET_MENU = MENUS.register("market",
            () -> IForgeMenuType.create(MarketMenu::new));

    public static final Supplier<MenuType<StockMenu>> STOCK_MENU = MENUS.register("stock",
            () -> IForgeMenuType.create(StockMenu::new));
    
    public static final Supplier<MenuType<PlayerShopMenu>> PLAYER_SHOP_MENU = MENUS.register("player_shop",
            () -> IForgeMenuType.create(PlayerShopMenu::new));

    /**
     * Attaches all four registers to the given bus. Without a given register, its entries are
     * never registered and their get() calls fail.
     */
    public static void init(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        ITEMS.register(modEventBus);
        MENUS.register(modEventBus);
        
        // Creative tab entries are handed over as suppliers, because building the ItemStack now
        // would call MARKET_ITEM.get() before items are registered.
        ModCreativeTabs.addToSyveLixTab(() -> new ItemStack(MARKET_ITEM.get()));
        ModCreativeTabs.addToSyveLixTab(() -> new ItemStack(STOCK_ITEM.get()));
    }
}
