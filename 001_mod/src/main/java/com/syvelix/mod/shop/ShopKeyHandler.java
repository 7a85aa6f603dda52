/*
 * Opens the shop from a client key press. register stores the key mapping and subscribes
 * onKeyInput to the event bus, and until it is called the handler does nothing. A press opens the
 * shop only if the player is in a world with no screen open, server config has synced, and VSS
 * mode does not block the shop. It then shows a local ShopScreen and notifies the server with a
 * ShopOpenPayload.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.integration.VSSIntegration;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.shop.network.ShopOpenPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Handles shop key input on client side. */
public class ShopKeyHandler {

    private static KeyMapping shopKey;

    public static void register(KeyMapping keyMapping) {
        shopKey = keyMapping;
        NeoForge.EVENT_BUS.addListener(ShopKeyHandler::onKeyInput);
    }

    public static KeyMapping getShopKey() {
        return shopKey;
    }

    private static void onKeyInput(InputEvent.Key event) {
        if (shopKey == null) return;
        // consumeClick takes one queued press, so each press is handled once.
        if (!shopKey.consumeClick()) return;

        Minecraft mc = Minecraft.getInstance();
        // Requiring no open screen keeps the key from replacing an open GUI or firing while typing
        // in chat.
        if (mc.player == null || mc.screen != null) return;

        // Wait for config sync
        if (!ModPayloads.clientConfigSynced) return;

        // VSS mode: block shop unless the shop override is enabled
        if (VSSIntegration.isLoaded() && ModPayloads.clientVssEnabled && !ModPayloads.clientShopOverride) {
            // Shows the message on the action bar (second argument true) instead of in chat, then
            // aborts.
            mc.player.displayClientMessage(Component.literal("\u0056\u0053\u0053\u7ecf\u6d4e\u6a21\u5f0f\u4e0b\u5546\u5e97\u5df2\u7981\u7528"), true);
            return;
        }

        // The screen is shown at once on a client-side menu with container id 0, and the server is
        // only notified afterwards.
        ShopMenu menu = new ShopMenu(0, mc.player.getInventory());
        ShopScreen screen = new ShopScreen(menu, mc.player.getInventory(), Component.translatable("gui.shop.title"));
        mc.setScreen(screen);

        // Notify server to open shop
        PacketDistributor.sendToServer(new ShopOpenPayload(""));
    }
}
