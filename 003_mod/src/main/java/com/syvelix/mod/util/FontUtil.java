/*
 * Draws a string so it fits within a positive maxWidth. When the measured width w exceeds
 * maxWidth, the text is shrunk uniformly by maxWidth / w; otherwise it is drawn at full size. The
 * Component overloads pass getString() to the String versions.
 */
package com.syvelix.mod.util;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class FontUtil {

    public static float getAutoFitScale(Font font, String text, int maxWidth) {
        int w = font.m_92895_(text);
        // A maxWidth of zero or less turns fitting off, so the scale stays 1. For example, w=200
        // and maxWidth=100 give 0.5.
        if (w > maxWidth && maxWidth > 0) {
            return (float) maxWidth / w;
        }
        return 1.0f;
    }

    public static void drawAutoFitText(GuiGraphics g, Font font, String text, int x, int y, int maxWidth, int color) {
        int w = font.m_92895_(text);
        if (w > maxWidth && maxWidth > 0) {
            float scale = (float) maxWidth / w;
            g.m_280168_().m_85836_();
            // The text is drawn at 0,0 after the translate and scale, so the shrink is anchored at
            // x,y and the position itself is not scaled.
            g.m_280168_().m_252880_(x, y, 0);
            g.m_280168_().m_85841_(scale, scale, 1.0f);
            g.m_280488_(font, text, 0, 0, color);
            g.m_280168_().m_85849_();
        } else {
            g.m_280488_(font, text, x, y, color);
        }
    }

    public static void drawAutoFitText(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth, int color) {
        drawAutoFitText(g, font, text.getString(), x, y, maxWidth, color);
    }

    public static void drawAutoFitCentered(GuiGraphics g, Font font, String text, int centerX, int y, int maxWidth, int color) {
        int w = font.m_92895_(text);
        if (w > maxWidth && maxWidth > 0) {
            float scale = (float) maxWidth / w;
            // Centring uses the scaled width: w=200 and maxWidth=100 give scaledW=100, so drawing
            // starts at centerX-50.
            int scaledW = (int)(w * scale);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(centerX - scaledW / 2, y, 0);
            g.m_280168_().m_85841_(scale, scale, 1.0f);
            g.m_280488_(font, text, 0, 0, color);
            g.m_280168_().m_85849_();
        } else {
            g.m_280488_(font, text, centerX - w / 2, y, color);
        }
    }

    public static void drawAutoFitCentered(GuiGraphics g, Font font, Component text, int centerX, int y, int maxWidth, int color) {
        drawAutoFitCentered(g, font, text.getString(), centerX, y, maxWidth, color);
    }
}
