/*
 * Client-side handlers for server packets: each static handler uses enqueueWork to run its work on
 * the client main thread, then marks the packet handled at once, before that work has run. The
 * message handlers play a mod sound and post a translated line. The data handlers push fresh lists
 * into a ShopScreen, PlayerShopScreen or QuestPickerScreen, but only when that screen is the one
 * held in f_91080_. The open handlers build new screens, quest names also go into the shared
 * ModNetwork.questNameCache, and shop categories are handed to JEIIntegration.
 */
package com.syvelix.mod.network;

import com.syvelix.mod.gui.PricingScreen;
import com.syvelix.mod.integration.JEIIntegration;
import com.syvelix.mod.playershop.PlayerShopScreen;
import com.syvelix.mod.registry.ModSounds;
import com.syvelix.mod.shop.QuestPickerScreen;
import com.syvelix.mod.shop.ShopMenu;
import com.syvelix.mod.shop.ShopScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-side handlers for packets received from the server.
 */
public class ClientPacketHandler {

    /**
     * Plays the DIE sound and shows the message only while f_91074_ is non-null, but passes null
     * to m_91152_ in every case.
     */
    static void handleCloseScreen(ModNetwork.CloseScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5496_((SoundEvent) ModSounds.DIE.get(), 1.0f, 1.0f);
                mc.f_91074_.m_5661_(Component.m_237115_(msg.messageKey()), false);
            }
            mc.m_91152_(null);
        });
        // Called straight after enqueueing, so the packet counts as handled even though the lambda
        // may not have run yet; every handler here follows this order.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Same sound-and-message flow as handleCloseScreen but with the GOOD sound, and it leaves the
     * current screen untouched.
     */
    static void handleActionMessage(ModNetwork.ActionMessagePacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5496_((SoundEvent) ModSounds.GOOD.get(), 1.0f, 1.0f);
                mc.f_91074_.m_5661_(Component.m_237115_(msg.messageKey()), false);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    static void handleShopData(ModNetwork.ShopDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            // If another screen or none is open, the update is dropped; nothing keeps it for a
            // ShopScreen opened later.
            if (currentScreen instanceof ShopScreen shopScreen) {
                shopScreen.updateData(msg.category(), msg.entries(), msg.balance(),
                    msg.categories(), msg.usedCounts());
            }
        });
        ctx.get().setPacketHandled(true);
    }

    static void handleOpenShopScreen(ModNetwork.OpenShopScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                // The menu is built locally with container id 0 from the f_91074_ inventory; when
                // f_91074_ is null, neither the screen nor the ShopOpenPacket is created.
                mc.m_91152_(new ShopScreen(new ShopMenu(0, mc.f_91074_.m_150109_()), mc.f_91074_.m_150109_(), Component.m_237115_("gui.shop.title")));
                // Tell the server the shop screen was opened
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopOpenPacket(""));
            }
        });
        ctx.get().setPacketHandled(true);
    }

    static void handlePlayerShopData(ModNetwork.PlayerShopDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            // As with shop data, the lists reach only a PlayerShopScreen that is already open.
            if (currentScreen instanceof PlayerShopScreen screen) {
                screen.updateData(msg.shopNames(), msg.shopItems(), msg.stockCounts(), msg.unloadedOwners(), msg.ownerNames());
            }
        });
        ctx.get().setPacketHandled(true);
    }

    static void handleOpenPlayerShopScreen(ModNetwork.OpenPlayerShopScreenPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                mc.m_91152_(new PlayerShopScreen(msg.marketPos()));
            }
        });
        ctx.get().setPacketHandled(true);
    }

    static void handleOpenPricing(ModNetwork.OpenPricingPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Unlike the other open handlers, this one makes no null check on f_91074_.
        ctx.get().enqueueWork(() -> Minecraft.m_91087_().m_91152_(new PricingScreen()));
        ctx.get().setPacketHandled(true);
    }

    static void handleSyncQuestList(ModNetwork.SyncQuestListPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Refresh the client-side questNameCache
            ModNetwork.questNameCache.clear();
            // Clearing first drops quests missing from the new list; if a questId repeats, the
            // later entry's name wins. The cache is refreshed even when no picker is open.
            for (ModNetwork.SyncQuestListPacket.QuestEntry qe : msg.quests()) {
                ModNetwork.questNameCache.put(qe.questId(), qe.questName());
            }
            // Forward to QuestPickerScreen if open
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof QuestPickerScreen qps) {
                qps.onQuestData(msg.quests());
            }
        });
        ctx.get().setPacketHandled(true);
    }

    static void handleSyncAllShopEntries(ModNetwork.SyncAllShopEntriesPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Runs whatever screen is open and passes the category list straight to JEIIntegration.
        ctx.get().enqueueWork(() -> JEIIntegration.onShopEntriesUpdated(msg.categories()));
        ctx.get().setPacketHandled(true);
    }
}
