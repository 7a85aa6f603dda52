/*
 * Boots the mod. The constructor registers deferred registries, network channels, the game event
 * handler class, server lifecycle listeners and the common config, and starts client setup only on
 * a physical client. Server start loads config-directory stores, then points pricing, shop,
 * pending and player-shop data at the world directory when one is known, and may switch to SDMShop
 * currency on first run. Server stop clears the loaded sell-box registry and writes every store,
 * including TradeLimitTracker, which the periodic save in SyveLixEvents does not touch.
 */
package com.syvelix.mod;

import com.mojang.logging.LogUtils;
import com.syvelix.mod.block.SyveLixBlockEntity;
import com.syvelix.mod.command.ModCommands;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.CuriosIntegration;
import com.syvelix.mod.integration.SDMShopIntegration;
import com.syvelix.mod.integration.TabIntegration;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.playershop.PlayerShopBlacklist;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.playershop.PlayerShopRegistry;
import com.syvelix.mod.registry.ModBlockEntities;
import com.syvelix.mod.registry.ModBlocks;
import com.syvelix.mod.registry.ModCreativeTabs;
import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.registry.ModMenuTypes;
import com.syvelix.mod.registry.ModSounds;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * 模组的主类。
 * 负责模组的初始化、生命周期事件监听、注册表注册以及网络和客户端启动。
 */
@Mod(SyveLixMod.MODID)
public class SyveLixMod {
    // 模组的唯一标识符。
    public static final String MODID = "syvelix";

    // 模组的主日志记录器。
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * 模组的构造函数，在 Forge 加载模组时由反射自动调用。
     * 注册事件总线、网络消息和各种生命周期监听器。
     */
    public SyveLixMod() {
        // 获取模组事件总线。
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // 注册方块、物品、方块实体、菜单、创造模式标签页和音效。
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenuTypes.MENUS.register(modEventBus);
        ModCreativeTabs.TABS.register(modEventBus);
        ModSounds.SOUNDS.register(modEventBus);

        PlayerShopRegistry.init(modEventBus);

        // Common setup is a mod-bus event; the curios registration inside it goes through
        // enqueueWork.
        modEventBus.addListener(this::onCommonSetup);

        ModNetwork.register();

        // Registering the class rather than an instance subscribes its static @SubscribeEvent
        // methods to the game event bus.
        MinecraftForge.EVENT_BUS.register(SyveLixEvents.class);

        // Command registration and server lifecycle events fire on the game bus, not the mod bus.
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarting);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(this::onServerStopped);

        // 注册模组配置文件。
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SyveLixConfig.SPEC,
                "SyveLix/syvelix-common.toml");

        // 如果当前是客户端，启动客户端专用的逻辑。
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Client-only code is constructed behind the dist check, so a dedicated server never
            // creates it.
            new SyveLixModClient(modEventBus);
        }
    }

    /** 公共代码初始化。 */
    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the curios registration to run serially on the main thread instead of
        // inside parallel mod setup.
        event.enqueueWork(() -> {
            CuriosIntegration.registerMoneyCurio();
            LOGGER.info("SyveLix mod common setup complete");
        });
    }

    // ---- 命令注册 ----

    /** 注册所有模组命令。 */
    private void onRegisterCommands(final RegisterCommandsEvent event) {
        ModCommands.register(event.getDispatcher());
    }

    // ---- 服务器生命周期 ----

    /** 服务器启动时注册路径依赖的模组模块初始化函数。 */
    private void onServerStarting(final ServerStartingEvent event) {
        // These three stores initialise from the config directory before any world path is known.
        java.nio.file.Path configDir = FMLPaths.CONFIGDIR.get().toFile().toPath();
        SyveLixConfig.init(configDir);
        ShopConfig.init(configDir);
        PlayerShopBlacklist.init(configDir);

        MinecraftServer server = event.getServer();
        java.nio.file.Path worldDir = null;
        if (server != null) {
            // worldDir stays null without a server, and each per-world branch below then falls
            // back to the config directory.
            worldDir = server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).toAbsolutePath();
        }

        // Global pricing loads from config; otherwise the world directory is used when known, with
        // config as the fallback.
        if (SyveLixConfig.isGlobalPricing()) {
            SyveLixConfig.loadPricing();
        } else if (worldDir != null) {
            SyveLixConfig.setWorldDir(worldDir);
        } else {
            SyveLixConfig.loadPricing();
        }

        // The shop moves to the world directory only when it is not global and a world path
        // exists.
        if (!SyveLixConfig.isGlobalShop() && worldDir != null) {
            ShopConfig.setWorldDir(worldDir);
        }

        if (worldDir != null) {
            SyveLixConfig.setWorldDir(worldDir);
        } else {
            // Pending balances load from config only when no world directory exists.
            SyveLixConfig.loadPending();
        }
        if (worldDir != null) {
            PlayerShopConfig.setWorldDir(worldDir);
        } else {
            PlayerShopConfig.init(configDir);
        }
        // The economy receives both paths and chooses between them itself.
        SyveLixEconomy.init(configDir, worldDir);
        if (worldDir != null) {
            com.syvelix.mod.shop.TradeLimitTracker.initPerWorld(worldDir);
        }

        // 首次安装 SDMShopRework 时自动启用 SDMShop 货币，禁用插件内置交易
        if (SDMShopIntegration.isLoaded() && !SyveLixConfig.isVssFlagFileExists()) {
            // Gated by the flag-file check above, so this applies only while that file does not
            // exist.
            SyveLixConfig.setSdmCurrencyEnabled(true);
            SyveLixConfig.setShopOverrideEnabled(false);
            LOGGER.info("SDMShopRework detected on fresh start — automatically enabled SDMShop economy, disabled built-in shop");
        }
    }

    private void onServerStarted(final ServerStartedEvent event) {
        TabIntegration.onServerStarted(event.getServer());
    }

    private void onServerStopped(final ServerStoppedEvent event) {
        // 通知 Tab 集成服务器已停止
        TabIntegration.onServerStopped();

        // 清空已加载销售箱缓存
        SyveLixBlockEntity.clearLoadedRegistry();

        // Final writes cover the same stores as the 600-tick save, plus TradeLimitTracker.
        SyveLixConfig.flushSavePending();
        SyveLixConfig.flushSavePricing();
        SyveLixEconomy.flushSave();
        PlayerShopConfig.flushSave();
        ShopConfig.flushSave();
        PlayerShopBlacklist.flushSave();
        com.syvelix.mod.shop.TradeLimitTracker.flushSave();
    }
}
