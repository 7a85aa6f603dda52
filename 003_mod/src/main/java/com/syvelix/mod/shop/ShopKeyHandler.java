/*
 * Opens the shop on the client when the shop key is pressed and then notifies the server with a
 * ShopOpenPacket. register must be called with the key mapping; until then every key event returns
 * early. The screen opens only after the server config has been received, and not when the SDMShop
 * economy is active without the shop override.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.integration.SDMShopIntegration;
import com.syvelix.mod.network.ModNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * 客户端快捷键处理器
 */
public class ShopKeyHandler {

    private static final String KEY_NAME = "key.syvelix.shop";
    private static KeyMapping shopKey;

    public static void register(KeyMapping keyMapping) {
        shopKey = keyMapping;
        MinecraftForge.EVENT_BUS.addListener(ShopKeyHandler::onKeyInput);
    }

    public static KeyMapping getShopKey() {
        return shopKey;
    }

    private static void onKeyInput(InputEvent.Key event) {
        if (shopKey == null) return;
        // Continues only when the mapping reports a press; other key events are ignored.
        if (!shopKey.m_90859_()) return;

        Minecraft mc = Minecraft.m_91087_();
        // Does nothing while no local player exists or while any other screen is already open.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;

        // 等待配置同步完成
        if (!ModNetwork.clientConfigSynced) return;

        // SDMShop经济模式下禁用商店（除非开启覆盖）
        if (SDMShopIntegration.isLoaded() && ModNetwork.clientSdmEnabled && !ModNetwork.clientShopOverride) {
            mc.f_91074_.m_5661_(Component.m_237113_("SDMShop经济模式下商店已禁用"), true);
            return;
        }

        // The client-side menu uses window id 0 and is built locally. Its openCategory and
        // handleTrade do nothing here because the player is not a ServerPlayer.
        mc.m_91152_(new ShopScreen(
            new ShopMenu(0, mc.f_91074_.m_150109_()),
            mc.f_91074_.m_150109_(),
            Component.m_237115_("gui.shop.title")
        ));

        // 通知服务端商店已打开
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopOpenPacket(""));
    }
}
