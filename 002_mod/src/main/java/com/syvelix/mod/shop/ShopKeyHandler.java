/*
 * Listens for client key input and opens the shop screen when the registered key is pressed.
 * register must be called with the key mapping before any press is handled. On each key event, one
 * queued click is consumed. The screen opens only when a player exists, no other screen is
 * showing, server config has arrived, and the shop is not disabled by the integration's economy
 * mode. After opening the screen locally, it notifies the server.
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

public class ShopKeyHandler {

    private static final String KEY_NAME = "key.syvelix.shop";
    private static KeyMapping shopKey;

    public static void register(KeyMapping keyMapping) {
        shopKey = keyMapping;
        NeoForge.EVENT_BUS.addListener(ShopKeyHandler::onKeyInput);
    }

    private static void onKeyInput(InputEvent.Key event) {
        // consumeClick runs before the other checks, so a press made while a screen is open, or
        // before config arrives, is used up rather than kept for later.
        if (shopKey != null && shopKey.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.screen == null) {
                // Config not received yet → block
                if (!ModPayloads.clientConfigSynced) return;
                // VSS economy mode disables the shop unless the shop override is set
                if (VSSIntegration.isLoaded() && ModPayloads.clientVssEnabled && !ModPayloads.clientShopOverride) {
                    mc.player.displayClientMessage(
                            Component.literal("VSS经济模式下商店已禁用"), true);
                    return;
                }
                mc.setScreen(new ShopScreen(new ShopMenu(0, mc.player.getInventory()), mc.player.getInventory(), Component.translatable("gui.shop.title")));
                // The server is told only after the local screen is opened; the payload's string
                // is empty.
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new ShopOpenPayload(""));
            }
        }
    }
}
