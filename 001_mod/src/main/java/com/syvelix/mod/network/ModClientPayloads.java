/*
 * Registers client-side handlers for server-to-client payloads when the mod's payload registration
 * event fires on the client. Each handler is stored in ModPayloads.clientHandlers under its
 * payload type id, casts the incoming payload to that type and runs its work through enqueueWork,
 * so screens are only touched on the client main thread. Payloads that open something create a
 * screen, while data payloads only update an already open screen of the matching type and are
 * otherwise dropped. The shop flow depends on this order: the open handler sets ShopScreen and
 * then sends ShopOpenPayload, so a ShopDataPayload that follows finds the screen in place.
 */
package com.syvelix.mod.network;

import com.syvelix.mod.gui.PricingScreen;
import com.syvelix.mod.playershop.PlayerShopScreen;
import com.syvelix.mod.playershop.network.OpenPlayerShopScreenPayload;
import com.syvelix.mod.playershop.network.PlayerShopDataPayload;
import com.syvelix.mod.registry.ModSoundEvents;
import com.syvelix.mod.shop.QuestPickerScreen;
import com.syvelix.mod.shop.ShopMenu;
import com.syvelix.mod.shop.ShopScreen;
import com.syvelix.mod.shop.network.OpenShopScreenPayload;
import com.syvelix.mod.shop.network.ShopDataPayload;
import com.syvelix.mod.shop.network.ShopOpenPayload;
import com.syvelix.mod.shop.network.SyncQuestListPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "syvelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ModClientPayloads {

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Closing shows a translated message and plays a sound, then clears the screen even when
        // there is no local player.
        ModPayloads.clientHandlers.put(ModPayloads.CloseScreenPayload.TYPE.id(), (payload, context) -> {
            context.enqueueWork(() -> {
                ModPayloads.CloseScreenPayload p = (ModPayloads.CloseScreenPayload) payload;
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    // Display the message received from server
                    mc.player.displayClientMessage(Component.translatable(p.messageKey()), false);
                    
                    // The sound is picked by substring: any key containing "success" plays GOOD,
                    // and every other key plays DIE.
                    if (p.messageKey().contains("success")) {
                        mc.player.playSound(ModSoundEvents.GOOD.get(), 1.0f, 1.0f);
                    } else {
                        mc.player.playSound(ModSoundEvents.DIE.get(), 1.0f, 1.0f);
                    }
                }
                mc.setScreen(null);
            });
        });

        // Opens the pricing screen without reading any data from the payload.
        ModPayloads.clientHandlers.put(PricingPayload.OpenPricingPayload.TYPE.id(), (payload, context) -> {
            context.enqueueWork(() -> Minecraft.getInstance().setScreen(new PricingScreen()));
        });

        ModPayloads.clientHandlers.put(OpenShopScreenPayload.TYPE.id(), (payload, context) -> {
            context.enqueueWork(() -> {
                OpenShopScreenPayload p = (OpenShopScreenPayload) payload;
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    // Builds a client-side ShopMenu with container id 0 around the local inventory
                    // before asking the server for data with a request that carries an empty
                    // string.
                    mc.setScreen(new ShopScreen(new ShopMenu(0, mc.player.getInventory()), mc.player.getInventory(), Component.translatable("gui.shop.title")));
                    PacketDistributor.sendToServer(new ShopOpenPayload(""));
                }
            });
        });

        ModPayloads.clientHandlers.put(ShopDataPayload.TYPE.id(), (payload, context) -> {
            context.enqueueWork(() -> {
                ShopDataPayload p = (ShopDataPayload) payload;
                Screen currentScreen = Minecraft.getInstance().screen;
                // Data that arrives while the shop screen is not open is discarded.
                if (currentScreen instanceof ShopScreen shopScreen) {
                    shopScreen.updateData(p.category(), p.entries(), p.balance(), p.categories(), p.usedCounts());
                }
            });
        });

        // ── Player Shop handlers ──────────────────────────────────────────────
        ModPayloads.clientHandlers.put(OpenPlayerShopScreenPayload.TYPE.id(), (payload, context) -> {
            context.enqueueWork(() -> {
                OpenPlayerShopScreenPayload p = (OpenPlayerShopScreenPayload) payload;
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    // The screen is bound to the market position carried by the payload.
                    mc.setScreen(new PlayerShopScreen(p.marketPos()));
                }
            });
        });

        ModPayloads.clientHandlers.put(PlayerShopDataPayload.TYPE.id(), (payload, context) -> {
            context.enqueueWork(() -> {
                PlayerShopDataPayload p = (PlayerShopDataPayload) payload;
                Screen currentScreen = Minecraft.getInstance().screen;
                // Same pattern as the shop: an update is applied only to an open PlayerShopScreen.
                if (currentScreen instanceof PlayerShopScreen screen) {
                    screen.updateData(p.shopNames(), p.shopItems(), p.stockCounts(), p.unloadedOwners(), p.ownerNames());
                }
            });
        });

        // ── Quest list handler ────────────────────────────────────────────────
        ModPayloads.clientHandlers.put(SyncQuestListPacket.TYPE.id(), (payload, context) -> {
            context.enqueueWork(() -> {
                SyncQuestListPacket p = (SyncQuestListPacket) payload;
                Screen currentScreen = Minecraft.getInstance().screen;
                // Quest groups go only to an open QuestPickerScreen and are ignored otherwise.
                if (currentScreen instanceof QuestPickerScreen questPicker) {
                    questPicker.onQuestData(p.groups());
                }
            });
        });
    }
}
