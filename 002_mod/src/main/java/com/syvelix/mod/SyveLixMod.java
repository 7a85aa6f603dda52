/*
 * Common entry point for the mod. The constructor registers the deferred registries, mod-bus
 * listeners for setup, capabilities and network payloads, the COMMON config spec, and game-bus
 * listeners including SyveLixEvents. At server start each file-backed store is initialised from
 * the config directory and loaded. At server stop the same five stores are flushed, including any
 * changes made since the last periodic flush.
 */
package com.syvelix.mod;

import com.mojang.logging.LogUtils;
import com.syvelix.mod.block.SyveLixBlockEntity;
import com.syvelix.mod.command.ModCommands;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.CuriosIntegration;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.playershop.PlayerShopRegistry;
import com.syvelix.mod.registry.ModBlockEntities;
import com.syvelix.mod.registry.ModBlocks;
import com.syvelix.mod.registry.ModCreativeTabs;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.registry.ModMenuTypes;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

/**
 * Main mod entry point.
 *
 * Event listeners are registered via:
 * - Mod event bus: modEventBus.addListener(method)
 * - Game event bus: NeoForge.EVENT_BUS.register(class or instance)
 *   using @SubscribeEvent on static methods
 */
@Mod(SyveLixMod.MODID)
public class SyveLixMod {
    public static final String MODID = "syvelix";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The deferred registries are attached to the mod bus here in the constructor, before the
     * registry events that fill them are posted.
     */
    public SyveLixMod(IEventBus modEventBus, ModContainer modContainer) {
        // Register deferred registries
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenuTypes.MENUS.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);
        PlayerShopRegistry.init(modEventBus);

        // Mod lifecycle events (on mod event bus)
        modEventBus.addListener(this::onCommonSetup);

        // Capabilities (on mod event bus)
        modEventBus.addListener(this::onRegisterCapabilities);

        // Network payloads (on mod event bus)
        modEventBus.addListener(this::onRegisterPayloads);

        // Config
        modContainer.registerConfig(ModConfig.Type.COMMON, SyveLixConfig.SPEC);

        // Game events (on NeoForge default bus)
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
        // register with a class subscribes that class's static @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(SyveLixEvents.class);
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork runs the curio registration on the main thread after the parallel setup
        // phase.
        event.enqueueWork(() -> {
            CuriosIntegration.registerMoneyCurio();
            LOGGER.info("SyveLix mod common setup complete");
        });
    }

    private void onRegisterCapabilities(final RegisterCapabilitiesEvent event) {
        // Only the SELL_BOX block entity type exposes an item handler. The side argument is
        // ignored, so every face returns the same handler.
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.SELL_BOX.get(),
            (be, side) -> {
                if (be instanceof SyveLixBlockEntity syveLix) {
                    return syveLix.getItemHandler();
                }
                return null;
            }
        );
    }

    private void onRegisterPayloads(final RegisterPayloadHandlersEvent event) {
        com.syvelix.mod.network.ModPayloads.register(event);
    }

    private void onRegisterCommands(final RegisterCommandsEvent event) {
        ModCommands.register(event.getDispatcher());
    }

    private void onServerStarting(final ServerStartingEvent event) {
        // The config directory is handed to each store when the server starts, so every store
        // reloads its data on each start rather than at mod construction.
        SyveLixConfig.init(FMLPaths.CONFIGDIR.get());
        SyveLixConfig.loadPricing();
        SyveLixConfig.loadPending();
        ShopConfig.init(FMLPaths.CONFIGDIR.get());
        PlayerShopConfig.init(FMLPaths.CONFIGDIR.get());
        SyveLixEconomy.init(FMLPaths.CONFIGDIR.get());
    }

    private void onServerStopped(final ServerStoppedEvent event) {
        SyveLixConfig.flushSavePending();
        SyveLixConfig.flushSavePricing();
        SyveLixEconomy.flushSave();
        PlayerShopConfig.flushSave();
        ShopConfig.flushSave();
    }
}
