/*
 * Exposes each player's economy balance to the TAB plugin as a placeholder, using reflection so
 * the mod runs without TAB installed. The static block resolves the TAB API handles and sets
 * tabLoaded only if all are found. onServerStarted stores the server and registers the
 * placeholders once; onServerStopped clears both so a later server start registers them again. The
 * placeholder function looks the player up on the stored server each time it is evaluated.
 */
package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class TabIntegration {

    private static boolean tabLoaded = false;
    /**
     * Guards against registering twice while the same server is running.
     */
    private static boolean registered = false;
    /**
     * Volatile because the placeholder function reads it on whatever thread evaluates the
     * placeholder, while start and stop write it.
     */
    private static volatile MinecraftServer server;

    private static Method tabApiGetInstance;
    private static Method tabApiGetPlaceholderManager;
    private static Method registerPlayerPlaceholder;
    private static Method tabPlayerGetUniqueId;

    static {
        try {
            Class<?> tabApiClass = Class.forName("me.neznamy.tab.api.TabAPI");
            Class<?> placeholderManagerClass = Class.forName("me.neznamy.tab.api.placeholder.PlaceholderManager");
            Class<?> tabPlayerClass = Class.forName("me.neznamy.tab.api.TabPlayer");

            tabApiGetInstance = tabApiClass.getMethod("getInstance");
            tabApiGetPlaceholderManager = tabApiClass.getMethod("getPlaceholderManager");
            registerPlayerPlaceholder = placeholderManagerClass.getMethod("registerPlayerPlaceholder",
                    String.class, int.class, java.util.function.Function.class);
            tabPlayerGetUniqueId = tabPlayerClass.getMethod("getUniqueId");

            tabLoaded = true;
            SyveLixMod.LOGGER.info("TAB integration loaded successfully");
        } catch (Exception e) {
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
        server = null;
        registered = false;
    }
    
    private static void registerPlaceholders() {
        // If the TAB API returns null, registered stays false; since only onServerStarted calls
        // this, no automatic retry follows.
        if (!tabLoaded || registered) return;
        
        try {
            Object tabApi = tabApiGetInstance.invoke(null);
            if (tabApi == null) {
                SyveLixMod.LOGGER.warn("TAB API not initialized yet, %sellboxmoney% not registered");
                return;
            }
            Object placeholderManager = tabApiGetPlaceholderManager.invoke(tabApi);

            // Resolves a TAB player to the online server player and returns their balance, 0 if unavailable
            java.util.function.Function<Object, Object> balanceFunction = player -> {
                try {
                    UUID uuid = (UUID) tabPlayerGetUniqueId.invoke(player);
                    // Copied to a local so a concurrent onServerStopped cannot null it between the
                    // check and the player lookup.
                    MinecraftServer s = server;
                    if (s == null) return 0;
                    ServerPlayer sp = s.getPlayerList().getPlayer(uuid);
                    // Players not online on this server show 0, as does any reflection or economy
                    // failure.
                    if (sp == null) return 0;
                    return SyveLixEconomy.getBalance(sp);
                } catch (Exception e) {
                    return 0;
                }
            };

            // The same function is registered under two identifiers so either spelling shows the
            // balance; 1000 is passed as TAB's refresh value.
            registerPlayerPlaceholder.invoke(placeholderManager, "%sellboxmoney%", 1000, balanceFunction);
            registerPlayerPlaceholder.invoke(placeholderManager, "%sellbox_money%", 1000, balanceFunction);
            
            registered = true;
            SyveLixMod.LOGGER.info("Registered %sellboxmoney% placeholder with TAB");
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to register TAB placeholders", e);
        }
    }
}
