package com.syvelix.mod.shop;

import com.syvelix.mod.gui.GuiTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ModernButton extends Button {
    private final int bgColor;
    private final int hoverColor;
    private final int borderColor;
    private final int textColor;

    public ModernButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        this(x, y, width, height, message, onPress,
                0xFF2A3050,  // 默认背景 — 深灰蓝
                0x664A90D9,  // 默认悬停 — 半透明蓝
                0xFF4A90D9,  // 默认边框
                0xFFFFFF);   // 默认文字
    }

    public ModernButton(int x, int y, int width, int height, Component message,
                        OnPress onPress, int bgColor, int hoverColor, int borderColor, int textColor) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.bgColor = bgColor;
        this.hoverColor = hoverColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GuiTheme T = GuiTheme.get();
        int bg = this.f_93622_ ? hoverColor : bgColor;
        int border = this.f_93622_ ? T.textPrimary : borderColor;

        g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), bg);

        g.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + 1, border);
        g.m_280509_(m_252754_(), m_252907_() + m_93694_() - 1, m_252754_() + m_5711_(), m_252907_() + m_93694_(), border);
        g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + m_93694_(), border);
        g.m_280509_(m_252754_() + m_5711_() - 1, m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), border);

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        int textW = font.m_92895_(m_6035_().getString());
        int textX = m_252754_() + (m_5711_() - textW) / 2;
        int textY = m_252907_() + (m_93694_() - 8) / 2;
        g.m_280056_(font, m_6035_().getString(), textX, textY, textColor, true);
    }
}
