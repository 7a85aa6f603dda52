/*
 * Declares deferred registers under the syvelix namespace for blocks, block entities, items and
 * menus. They link the market and stock blocks, block entities, block items and menus through
 * suppliers that resolve only after registration. init must be called with the mod event bus for
 * the registers to fire; it also hooks capability registration and adds both block items to the
 * creative tab. Each block entity exposes its own item handler as a block capability on every
 * side.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.registry.ModCreativeTabs;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the player shop blocks, block entities, items and menus.
 * Items are added to the "SyveLix" creative tab via ModCreativeTabs.
 */
public class PlayerShopRegistry {

    /**
     * All four registers share one namespace, so entries become syvelix:market, syvelix:stock and
     * so on; the same path can be reused across different registries.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("syvelix");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "syvelix");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("syvelix");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "syvelix");

    // ── Blocks ──
    public static final DeferredBlock<MarketBlock> MARKET_BLOCK = BLOCKS.register("market", () ->
            new MarketBlock(BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3600000.0F) // unbreakable except by creative
                    .noOcclusion()));

    /**
     * Same properties as the market block: 3600000 resistance keeps explosions from destroying it,
     * and noOcclusion stops it from hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<StockBlock> STOCK_BLOCK = BLOCKS.register("stock", () ->
            new StockBlock(BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3600000.0F) // unbreakable except by creative
                    .noOcclusion()));

    // ── Block Entities ──
    public static final Supplier<BlockEntityType<MarketBlockEntity>> MARKET_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("market", () ->
                    BlockEntityType.Builder.of(MarketBlockEntity::new, MARKET_BLOCK.get()).build(null));

    /**
     * Each type is bound to its single valid block through a supplier resolved only when the
     * register fires; build is given null, meaning no data-fixer type.
     */
    public static final Supplier<BlockEntityType<StockBlockEntity>> STOCK_BLOCK_ENTITY =
            BLOCK_ENTITIES.register("stock", () ->
                    BlockEntityType.Builder.of(StockBlockEntity::new, STOCK_BLOCK.get()).build(null));

    // ── Items ──
    public static final DeferredItem<MarketBlockItem> MARKET_ITEM = ITEMS.registerItem("market", props ->
            new MarketBlockItem(MARKET_BLOCK.get(), props));

    /**
     * registerItem passes the item properties to the factory, and the block is fetched lazily
     * because blocks register before items.
     */
    public static final DeferredItem<StockBlockItem> STOCK_ITEM = ITEMS.registerItem("stock", props ->
            new StockBlockItem(STOCK_BLOCK.get(), props));

    // ── Menus (registered via IMenuTypeExtension, not direct constructors) ──
    public static final Supplier<MenuType<MarketMenu>> MARKET_MENU =
            MENUS.register("market", () -> IMenuTypeExtension.create(MarketMenu::new));

    /**
     * IMenuTypeExtension.create uses the constructor that takes a FriendlyByteBuf, so the client
     * can rebuild each menu from extra data sent with the open request, such as PlayerShopMenu's
     * market position.
     */
    public static final Supplier<MenuType<StockMenu>> STOCK_MENU =
            MENUS.register("stock", () -> IMenuTypeExtension.create(StockMenu::new));

    public static final Supplier<MenuType<PlayerShopMenu>> PLAYER_SHOP_MENU =
            MENUS.register("player_shop", () -> IMenuTypeExtension.create(PlayerShopMenu::new));

    public static void init(IEventBus modEventBus) {
        // Each register must be attached to the mod bus before its registration event fires, or
        // none of the suppliers above would ever resolve.
        BLOCKS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        ITEMS.register(modEventBus);
        MENUS.register(modEventBus);

        // Register item capability provider for block entities
        modEventBus.addListener(PlayerShopRegistry::onRegisterCapabilities);

        // Add block items to the SyveLix custom creative tab
        ModCreativeTabs.addToSyveLixTab(() -> new ItemStack(MARKET_ITEM.get()));
        // The suppliers defer stack creation until the tab is built, after the items exist.
        ModCreativeTabs.addToSyveLixTab(() -> new ItemStack(STOCK_ITEM.get()));
    }

    private static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // Register item handler for MarketBlockEntity
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                MARKET_BLOCK_ENTITY.get(),
                (be, side) -> {
                    // The side argument is ignored, so every face exposes the same handler; the
                    // instanceof check guards the cast and returns null, meaning no capability,
                    // for anything else.
                    if (be instanceof MarketBlockEntity market) {
                        return market.getItemHandler();
                    }
                    return null;
                }
        );

        // Register item handler for StockBlockEntity
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                STOCK_BLOCK_ENTITY.get(),
                (be, side) -> {
                    // Mirrors the market provider for stock block entities.
                    if (be instanceof StockBlockEntity stock) {
                        return stock.getItemHandler();
                    }
                    return null;
                }
        );
    }
}
