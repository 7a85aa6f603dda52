/*
 * Publishes each player's SyveLix balance to the TAB mod as a player placeholder, reaching TAB's
 * API only through reflection. The static initializer resolves the API methods once;
 * onServerStarted stores the server and registers the placeholder, and the registered function
 * later reads that stored server to find the player's balance, so after onServerStopped clears it
 * the placeholder reads 0.
 */
package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Integration with the TAB mod.
 * Registers the %sellboxmoney% placeholder showing a player's SyveLix balance.
 */
public class TabIntegration {
    private static boolean tabLoaded = false;
    private static boolean registered = false;
    /**
     * volatile so the placeholder function, whenever TAB calls it, sees the latest server set or
     * cleared by the lifecycle hooks.
     */
    private static volatile MinecraftServer server;
    private static Method tabApiGetInstance;
    private static Method tabApiGetPlaceholderManager;
    private static Method registerPlayerPlaceholder;
    private static Method tabPlayerGetUniqueId;

    static {
        // Catching Throwable also covers linkage errors from a missing or mismatched TAB, so any
        // failure just leaves the integration disabled.
        try {
            Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI");
            Class<?> placeholderManagerClass = Class.forName("me.neznamy.tab.api.placeholder.PlaceholderManager");
            Class<?> tabPlayerClass = Class.forName("me.neznamy.tab.api.TabPlayer");

            tabApiGetInstance = tabApiClass.getMethod("getInstance");
            tabApiGetPlaceholderManager = tabApiClass.getMethod("getPlaceholderManager");
            registerPlayerPlaceholder = placeholderManagerClass.getMethod(
                "registerPlayerPlaceholder", String.class, int.class, Function.class);
            tabPlayerGetUniqueId = tabPlayerClass.getMethod("getUniqueId");

            tabLoaded = true;
            SyveLixMod.LOGGER.info("TAB integration loaded successfully");
        } catch (Throwable e) {
            SyveLixMod.LOGGER.info("TAB mod not found, integration disabled");
            tabLoaded = false;
        }
    }

    public static boolean isLoaded() {
        return tabLoaded;
    }

    public static void onServerStarted(MinecraftServer server) {
        TabIntegration.server = server;
        registerPlaceholders();
    }

    public static void onServerStopped() {
        TabIntegration.server = null;
    }

    private static void registerPlaceholders() {
        // registered blocks repeats on later server starts, while a null API instance or a failure
        // leaves it false so the next start tries again.
        if (!tabLoaded || registered) return;

        try {
            Object tabApi = tabApiGetInstance.invoke(null);
            if (tabApi == null) {
                SyveLixMod.LOGGER.warn("TAB API not initialized yet, %sellboxmoney% not registered");
                return;
            }

            Object placeholderManager = tabApiGetPlaceholderManager.invoke(tabApi);

            // Placeholder: %sellboxmoney% - returns player's SyveLix money balance
            // Registered under both %sellboxmoney% and %sellbox_money%
            Function<Object, Object> balanceFunction = (tabPlayer) -> {
                // A missing server, an unknown player or a reflective failure yields 0 instead of
                // an exception.
                try {
                    UUID uuid = (UUID) tabPlayerGetUniqueId.invoke(tabPlayer);
                    MinecraftServer s = server;
                    if (s == null) return 0;
                    ServerPlayer sp = s.m_6846_().m_11259_(uuid);
                    if (sp == null) return 0;
                    return SyveLixEconomy.getBalance(sp);
                } catch (Exception e) {
                    return 0;
                }
            };

            // One function backs both placeholder names, so they always show the same value.
            registerPlayerPlaceholder.invoke(placeholderManager, "%sellboxmoney%", 1000, balanceFunction);
            registerPlayerPlaceholder.invoke(placeholderManager, "%sellbox_money%", 1000, balanceFunction);

            registered = true;
            SyveLixMod.LOGGER.info("Registered %sellboxmoney% placeholder with TAB");
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to register TAB placeholders", e);
        }
    }
}
