/*
 * Button subclass that draws itself from flat rectangles and text instead of the inherited look: a
 * 1-pixel blue border with clipped corners, a background that lightens while m_274382_ is true,
 * and the label centred in both directions.
 */
package com.syvelix.mod.shop;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Lightweight replacement for Button.Builder-created buttons.
 * Uses custom rendering: border, background and centred text, no sprite loading.
 */
public class ShopButton extends Button {

    public ShopButton(int x, int y, int w, int h, Component message, OnPress onPress) {
        super(x, y, w, h, message, onPress, f_252438_);
    }

    @Override
    protected void m_87963_(GuiGraphics guiGraphics,
                             int mouseX, int mouseY, float partialTick) {
        // Custom rendering: border, background and text, no sprite lookup
        int borderColor = 0xFF4488FF;
        // Both colours carry partial alpha, so the background blends with whatever lies beneath
        // the button.
        int bgColor = m_274382_() ? 0x44FFFFFF : 0x88333333;

        guiGraphics.m_280509_(m_252754_() + 2, m_252907_(), m_252754_() + m_5711_() - 2, m_252907_() + 1, borderColor);
        guiGraphics.m_280509_(m_252754_() + 2, m_252907_() + m_93694_() - 1, m_252754_() + m_5711_() - 2, m_252907_() + m_93694_(), borderColor);
        guiGraphics.m_280509_(m_252754_(), m_252907_() + 2, m_252754_() + 1, m_252907_() + m_93694_() - 2, borderColor);
        guiGraphics.m_280509_(m_252754_() + m_5711_() - 1, m_252907_() + 2, m_252754_() + m_5711_(), m_252907_() + m_93694_() - 2, borderColor);
        guiGraphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + m_5711_() - 1, m_252907_() + m_93694_() - 1, bgColor);

        Component msg = m_6035_();
        // Centring uses the label's measured pixel width and a fixed 8-pixel text height: a
        // 20-high button places its text 6 pixels below the top.
        int textW = Minecraft.m_91087_().f_91062_.m_92852_(msg);
        guiGraphics.m_280430_(Minecraft.m_91087_().f_91062_, msg,
                m_252754_() + (m_5711_() - textW) / 2,
                m_252907_() + (m_93694_() - 8) / 2,
                0xFFFFFF);
    }
}
