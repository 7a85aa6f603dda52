/*
 * A button that paints its own flat look: a filled body, a one-pixel border and a centred label
 * with a shadow, using colours fixed per instance. The short constructor passes default colours to
 * the full one. On hover the fill switches to hoverColor and the border to the theme's
 * textPrimary, which is read from GuiTheme.get() on every draw.
 */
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
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.bgColor = bgColor;
        this.hoverColor = hoverColor;
        this.borderColor = borderColor;
        this.textColor = textColor;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GuiTheme T = GuiTheme.get();
        int bg = this.isHovered ? hoverColor : bgColor;
        int border = this.isHovered ? T.textPrimary : borderColor;

        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), bg);

        g.fill(getX(), getY(), getX() + getWidth(), getY() + 1, border);
        g.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), border);
        g.fill(getX(), getY(), getX() + 1, getY() + getHeight(), border);
        g.fill(getX() + getWidth() - 1, getY(), getX() + getWidth(), getY() + getHeight(), border);

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int textW = font.width(getMessage().getString());
        int textX = getX() + (getWidth() - textW) / 2;
        // Vertical centring assumes 8-pixel text, so a 20-high button puts the label 6 pixels
        // below its top. Horizontal centring measures the message, so text wider than the button
        // starts left of its edge.
        int textY = getY() + (getHeight() - 8) / 2;
        g.drawString(font, getMessage().getString(), textX, textY, textColor, true);
    }
}
