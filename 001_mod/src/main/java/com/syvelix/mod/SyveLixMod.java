/*
 * Sets up the mod: the constructor hooks the mod's registries, lifecycle listeners and the event
 * class onto the mod and game buses. At server start it loads global config and then per-world
 * data, picks global or per-world shop config and pricing, and installs an IEconomy that delegates
 * to SyveLixEconomy and pushes the new balance to the client after each change. At server stop it
 * clears the loaded sell-box registry and saves every store.
 */
package com.syvelix.mod;

import com.mojang.logging.LogUtils;
import com.syvelix.mod.api.IEconomy;
import com.syvelix.mod.api.SyveLixEconomyAPI;
import com.syvelix.mod.block.SyveLixBlockEntity;
import com.syvelix.mod.command.ModCommands;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.gui.GuiTheme;
import com.syvelix.mod.integration.CuriosIntegration;
import com.syvelix.mod.integration.TabIntegration;
import com.syvelix.mod.playershop.PlayerShopRegistry;
import com.syvelix.mod.registry.ModBlockEntities;
import com.syvelix.mod.registry.ModBlocks;
import com.syvelix.mod.registry.ModCreativeTabs;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.registry.ModMenuTypes;
import com.syvelix.mod.registry.ModSoundEvents;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;

@Mod(SyveLixMod.MODID)
public class SyveLixMod {
    public static final String MODID = "syvelix";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registry and setup listeners go on the mod bus; command, server lifecycle and gameplay
     * events go on the NeoForge game bus.
     */
    public SyveLixMod(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenuTypes.MENUS.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);
        PlayerShopRegistry.init(modEventBus);
        ModSoundEvents.register(modEventBus);

        modEventBus.addListener(this::onCommonSetup);
        modEventBus.addListener(this::onRegisterCapabilities);
        modEventBus.addListener(this::onRegisterPayloads);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
        // Passing the class object subscribes its static @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(SyveLixEvents.class);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork runs the body on the main thread after the parallel setup phase.
        event.enqueueWork(() -> {
            CuriosIntegration.registerMoneyCurio();
            GuiTheme.load();
            LOGGER.info("SyveLix mod common setup complete");
        });
    }

    private void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so the sell box exposes the same item handler from every
        // face; returning null means no handler for any other entity.
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.SELL_BOX.get(),
            (blockEntity, side) -> {
                if (blockEntity instanceof SyveLixBlockEntity syveLix) {
                    return syveLix.getItemHandler();
                }
                return null;
            }
        );
    }

    private void onRegisterPayloads(net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent event) {
        com.syvelix.mod.network.ModPayloads.register(event);
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        ModCommands.register(event.getDispatcher());
    }

    private void onServerStarting(ServerStartingEvent event) {
        Path configDir = FMLPaths.CONFIGDIR.get();
        Path worldDir = event.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).toAbsolutePath();

        // 先从 config/ 加载全局的定价和商店商品配置
        SyveLixConfig.init(configDir);
        // Global pricing is loaded first, and loadPricingPerWorld later replaces it when prices
        // are not global.
        SyveLixConfig.loadPricing();

        com.syvelix.mod.shop.ShopConfig.init(configDir);

        // 初始化存档路径并加载待领取余额
        SyveLixConfig.initPerWorld(worldDir);
        SyveLixConfig.loadPending();

        if (!SyveLixConfig.isGlobalShopConfig()) {
            // ShopConfig.init(configDir) already ran, so this switches the shop config to the
            // world folder only when it is not global.
            com.syvelix.mod.shop.ShopConfig.initPerWorld(worldDir);
        }

        // 非全局价格时改用存档目录中的定价
        if (!SyveLixConfig.isGlobalPrices()) {
            SyveLixConfig.loadPricingPerWorld(worldDir);
        }

        com.syvelix.mod.playershop.PlayerShopConfig.initPerWorld(worldDir);
        SyveLixEconomy.initPerWorld(worldDir);
        com.syvelix.mod.shop.TradeLimitTracker.initPerWorld(worldDir);

        // Reads do not touch the client, but every write sends the balance afterwards so the
        // client display stays current.
        SyveLixEconomyAPI.set(new IEconomy() {
            @Override
            public int getBalance(net.minecraft.server.level.ServerPlayer player) {
                return SyveLixEconomy.getBalance(player);
            }
            @Override
            public boolean hasBalance(net.minecraft.server.level.ServerPlayer player, int amount) {
                return SyveLixEconomy.hasBalance(player, amount);
            }
            @Override
            public void addBalance(net.minecraft.server.level.ServerPlayer player, int amount) {
                SyveLixEconomy.addBalance(player, amount);
                com.syvelix.mod.network.ModPayloads.sendBalanceToPlayer(player);
            }
            @Override
            public boolean deductBalance(net.minecraft.server.level.ServerPlayer player, int amount) {
                // The balance is resent whether or not the deduction succeeded.
                boolean r = SyveLixEconomy.deductBalance(player, amount);
                com.syvelix.mod.network.ModPayloads.sendBalanceToPlayer(player);
                return r;
            }
            @Override
            public boolean tryDeductBalance(net.minecraft.server.level.ServerPlayer player, int amount) {
                boolean r = SyveLixEconomy.tryDeductBalance(player, amount);
                com.syvelix.mod.network.ModPayloads.sendBalanceToPlayer(player);
                return r;
            }
            @Override
            public void setBalance(net.minecraft.server.level.ServerPlayer player, int amount) {
                SyveLixEconomy.setBalance(player, amount);
                com.syvelix.mod.network.ModPayloads.sendBalanceToPlayer(player);
            }
            @Override
            public String formatMoney(int amount) {
                return SyveLixEconomy.formatMoney(amount);
            }
        });
    }

    private void onServerStarted(ServerStartedEvent event) {
        TabIntegration.onServerStarted(event.getServer());
    }

    /**
     * Unlike the periodic save in SyveLixEvents, this also saves TradeLimitTracker, and the
     * sell-box registry is cleared before the stores are saved.
     */
    private void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        TabIntegration.onServerStopped();
        com.syvelix.mod.block.SyveLixBlockEntity.clearLoadedRegistry();
        SyveLixConfig.flushSavePending();
        SyveLixConfig.flushSavePricing();
        SyveLixEconomy.flushSave();
        com.syvelix.mod.playershop.PlayerShopConfig.flushSave();
        com.syvelix.mod.shop.TradeLimitTracker.flushSave();
        com.syvelix.mod.shop.ShopConfig.flushSave();
    }
}
