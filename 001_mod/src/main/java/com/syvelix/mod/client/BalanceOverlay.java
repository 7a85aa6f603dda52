/*
 * Draws the player's balance as a coin icon followed by the number in the top-left corner, on a
 * GUI layer registered above all others. Each frame, it reads the balance that ModPayloads holds
 * client-side. Whether the money item is equipped is stored in static fields shared across frames
 * and refreshed at most every 500 ms.
 */
package com.syvelix.mod.client;

import com.syvelix.mod.integration.CuriosIntegration;
import com.syvelix.mod.network.ModPayloads;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * 余额 HUD 叠加层 — 屏幕左上角显示硬币图标 + 余额。
 * 仅当 CuriosIntegration.hasMoneyEquipped 为真时渲染。
 */
@EventBusSubscriber(modid = "syvelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BalanceOverlay {

    private static final ResourceLocation COIN_ICON =
            ResourceLocation.fromNamespaceAndPath("syvelix", "textures/gui/coin.png");

    private static boolean cachedHasMoney = false;
    /**
     * Starting at 0 makes the first frame always run the equipped check.
     */
    private static long lastEquippedCheck = 0;

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("syvelix", "balance"),
                BalanceOverlay::render);
    }

    private static void render(GuiGraphics gui, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Only render if player has money passive equipped (rechecked at most every 500 ms)
        long now = System.currentTimeMillis();
        // Between checks, frames reuse cachedHasMoney, so equipping or unequipping the item can
        // take up to about 500 ms to show.
        if (now - lastEquippedCheck > 500) {
            lastEquippedCheck = now;
            cachedHasMoney = CuriosIntegration.hasMoneyEquipped(mc.player);
        }
        if (!cachedHasMoney) return;

        // Don't render when F3 debug screen is open
        if (mc.getDebugOverlay().showDebugScreen()) return;

        int balance = ModPayloads.clientBalance;
        if (balance < 0) return; // not yet received

        int iconSize = 16;
        int padding = 4;
        String text = String.valueOf(balance);

        // The icon sits at (4, 4). The text starts at x = 4 + 16 + 4 = 24 and y = 4 + (16 − 8) / 2
        // + 1 = 9, which roughly centres the 8-pixel font line beside the 16-pixel icon.
        int x = padding;
        int y = padding;

        // Icon
        gui.blit(COIN_ICON, x, y, 0, 0, iconSize, iconSize, iconSize, iconSize);

        // Number
        gui.drawString(mc.font, text, x + iconSize + padding, y + (iconSize - 8) / 2 + 1, 0xFFFFFF, true);
    }
}
