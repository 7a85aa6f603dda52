package com.syvelix.mod.util;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 自适应缩放字体工具类
 * 当文本宽度超出最大宽度时，自动缩小字号以适配宽度
 */
public class FontUtil {

    /**
     * 计算自适应缩放比例
     * @param font Minecraft 字体
     * @param text 文本内容
     * @param maxWidth 最大显示宽度
     * @return 缩放比例 (1.0=正常大小, <1.0=缩小)
     */
    public static float getAutoFitScale(Font font, String text, int maxWidth) {
        // The scale shrinks the text to fit, e.g. 200 px into 150 px gives 0.75. A maxWidth of 0
        // or less turns scaling off.
        int w = font.width(text);
        if (w > maxWidth && maxWidth > 0) {
            return (float) maxWidth / w;
        }
        return 1.0f;
    }

    /**
     * 自适应缩放绘制文本（左对齐）
     * @param g GuiGraphics 渲染上下文
     * @param font Minecraft 字体
     * @param text 文本内容
     * @param x X 坐标（左对齐位置）
     * @param y Y 坐标
     * @param maxWidth 最大宽度，超过则自动缩放
     * @param color 文本颜色 (ARGB)
     */
    public static void drawAutoFitText(GuiGraphics g, Font font, String text,
                                        int x, int y, int maxWidth, int color) {
        int w = font.width(text);
        if (w > maxWidth && maxWidth > 0) {
            float scale = (float) maxWidth / w;
            // Translate comes before scale so the text's origin stays at (x, y); the text is then
            // drawn at 0,0. Push and pop keep the transform from leaking into later draws.
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(scale, scale, 1.0f);
            g.drawString(font, text, 0, 0, color, false);
            g.pose().popPose();
        } else {
            g.drawString(font, text, x, y, color, false);
        }
    }

    /**
     * 自适应缩放绘制文本（支持 Component，用于已翻译文本）
     */
    public static void drawAutoFitText(GuiGraphics g, Font font, Component text,
                                        int x, int y, int maxWidth, int color) {
        // The Component is drawn as plain text from getString, so its styling is not carried over.
        drawAutoFitText(g, font, text.getString(), x, y, maxWidth, color);
    }

    /**
     * 自适应缩放绘制文本（居中对齐）
     * @param centerX 组件中心 X 坐标
     */
    public static void drawAutoFitCentered(GuiGraphics g, Font font, String text,
                                            int centerX, int y, int maxWidth, int color) {
        int w = font.width(text);
        if (w > maxWidth && maxWidth > 0) {
            float scale = (float) maxWidth / w;
            // Centering uses the scaled width, e.g. width 200 at scale 0.75 gives 150, so the left
            // edge is at centerX - 75.
            int scaledW = (int) (w * scale);
            g.pose().pushPose();
            g.pose().translate(centerX - scaledW / 2, y, 0);
            g.pose().scale(scale, scale, 1.0f);
            g.drawString(font, text, 0, 0, color, false);
            g.pose().popPose();
        } else {
            g.drawString(font, text, centerX - w / 2, y, color, false);
        }
    }

    /**
     * 自适应缩放绘制文本居中（支持 Component）
     */
    public static void drawAutoFitCentered(GuiGraphics g, Font font, Component text,
                                            int centerX, int y, int maxWidth, int color) {
        drawAutoFitCentered(g, font, text.getString(), centerX, y, maxWidth, color);
    }
}
