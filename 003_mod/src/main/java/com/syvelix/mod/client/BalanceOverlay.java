/*
 * Draws the synced balance as a coin icon plus number in the top-left corner after GUI overlay
 * rendering. It draws only when mc.f_91074_ is set, CuriosIntegration reports money equipped, the
 * HUD is shown and the balance is not negative.
 */
package com.syvelix.mod.client;

import com.syvelix.mod.integration.CuriosIntegration;
import com.syvelix.mod.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class BalanceOverlay {

    private static final ResourceLocation COIN_ICON = new ResourceLocation("syvelix", "textures/gui/coin.png");

    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        if (!CuriosIntegration.hasMoneyEquipped(mc.f_91074_)) return;
        // F1 (隐藏 HUD) 时不显示
        if (mc.f_91066_.f_92063_) return;

        int balance = ModNetwork.clientBalance;
        // A negative ModNetwork.clientBalance draws nothing.
        if (balance < 0) return;

        GuiGraphics gui = event.getGuiGraphics();
        int iconSize = 16;
        int padding = 4;

        String text = String.valueOf(balance);

        // With padding 4, the icon sits at (4,4) and the text at x = 4+16+4 = 24, y = 4+(16-8)/2+1
        // = 9.
        int x = padding;
        int y = padding;

        // 绘制内置金币贴图（固定 16×16）
        gui.m_280163_(COIN_ICON, x, y, 0, 0, iconSize, iconSize, iconSize, iconSize);

        // 文字（居中对齐图标）
        gui.m_280056_(mc.f_91062_, text, x + iconSize + padding, y + (iconSize - 8) / 2 + 1, 0xFFFFFF, true);
    }
}
