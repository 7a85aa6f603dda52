/*
 * Draws a custom-styled button that keeps the click handling and default narration of the standard
 * Button. It replaces only the rendering with a one-pixel border, a filled interior that changes
 * colour while hovered, and centred text.
 */
package com.syvelix.mod.shop;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ShopButton extends Button {

    public ShopButton(int x, int y, int w, int h, Component message, OnPress onPress) {
        super(x, y, w, h, message, onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        // Tech-style: thin border + semi-transparent fill + brightens on hover
        int borderColor = 0xFF4488FF;
        // isHovered() is evaluated on every render, so the fill swaps colour as soon as the
        // pointer enters or leaves the widget.
        int bgColor = isHovered() ? 0x44FFFFFF : 0x88333333;

        // Border
        gui.fill(getX() + 2, getY(), getX() + getWidth() - 2, getY() + 1, borderColor); // top
        gui.fill(getX() + 2, getY() + getHeight() - 1, getX() + getWidth() - 2, getY() + getHeight(), borderColor); // bottom
        // The edges stop 2 pixels short of each end, and the background below is inset by 1. The
        // outermost corner pixels stay empty, which gives chamfered corners. For example, with
        // width 20 the top edge spans x+2 to x+18.
        gui.fill(getX(), getY() + 2, getX() + 1, getY() + getHeight() - 2, borderColor);
        gui.fill(getX() + getWidth() - 1, getY() + 2, getX() + getWidth(), getY() + getHeight() - 2, borderColor);
        // Background
        gui.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, bgColor);

        // Text
        Component msg = getMessage();
        // The text is centred by measured width. The vertical offset assumes 8-pixel-tall text, so
        // a height of 20 places it at y+6.
        int textW = Minecraft.getInstance().font.width(msg);
        gui.drawString(Minecraft.getInstance().font, msg,
                getX() + (getWidth() - textW) / 2, getY() + (getHeight() - 8) / 2, 0xFFFFFF);
    }
}
