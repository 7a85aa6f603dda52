/*
 * Shows a dimmed backdrop, a title, a line naming the current theme and a centered column of five
 * buttons. Each button replaces the active GuiTheme with a new instance and closes the screen.
 * Switching goes through GuiTheme.set, so the choice applies in memory only.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.shop.ModernButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 皮肤切换界面。
 * 提供皮肤预设切换。
 */
public class ThemeSwitchScreen extends Screen {

    private float scale;

    public ThemeSwitchScreen() {
        super(Component.literal("Theme Switcher"));
    }

    @Override
    protected void init() {
        super.init();
        // These fallbacks make sure the button handlers and render have a minecraft and a font to
        // use.
        if (minecraft == null) minecraft = Minecraft.getInstance();
        if (font == null) font = Minecraft.getInstance().font;
        this.scale = Math.max(0.8f, Math.min(2.0f, this.height / 400.0f));

        int btnW = 120;
        int btnH = 28;
        int gap = 12;
        // Five 28-pixel buttons and four 12-pixel gaps make 188 pixels. On a 400-pixel-high screen
        // startY is (400 − 188) / 2 = 106, and button n sits at 106 + n × 40.
        int totalH = 5 * btnH + 4 * gap;
        int startY = (this.height - totalH) / 2;

        // Preset buttons
        this.addRenderableWidget(new ModernButton(
                width / 2 - btnW / 2, startY, btnW, btnH,
                Component.literal("Default Dark"),
                btn -> { GuiTheme.set(new GuiTheme()); minecraft.setScreen(null); }));

        // Each handler builds a fresh theme and then closes straight to the game with
        // setScreen(null).
        this.addRenderableWidget(new ModernButton(
                width / 2 - btnW / 2, startY + btnH + gap, btnW, btnH,
                Component.literal("Modern"),
                btn -> { GuiTheme.set(new ModernTheme()); minecraft.setScreen(null); }));

        this.addRenderableWidget(new ModernButton(
                width / 2 - btnW / 2, startY + 2 * (btnH + gap), btnW, btnH,
                Component.literal("Light"),
                btn -> { GuiTheme.set(ThemePresets.light()); minecraft.setScreen(null); }));

        this.addRenderableWidget(new ModernButton(
                width / 2 - btnW / 2, startY + 3 * (btnH + gap), btnW, btnH,
                Component.literal("Green"),
                btn -> { GuiTheme.set(ThemePresets.green()); minecraft.setScreen(null); }));

        // Purple theme
        this.addRenderableWidget(new ModernButton(
                width / 2 - btnW / 2, startY + 4 * (btnH + gap), btnW, btnH,
                Component.literal("Purple"),
                btn -> { GuiTheme.set(ThemePresets.purple()); minecraft.setScreen(null); }));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 渲染半透明背景
        guiGraphics.fill(0, 0, width, height, 0xCC000000);

        // 标题
        String title = "Select Theme";
        // The title is centered horizontally at y = 40 with a drop shadow.
        int titleW = font.width(title);
        guiGraphics.drawString(font, title, (width - titleW) / 2, 40, 0xFFFFFF, true);

        // 当前皮肤信息
        GuiTheme current = GuiTheme.get();
        // Only two cases are told apart: a ModernTheme instance, or an object whose class is
        // exactly GuiTheme. An instance of any other class reads as "Unknown".
        String currentName = "Unknown";
        if (current instanceof ModernTheme) currentName = "Modern";
        else if (current.getClass() == GuiTheme.class) currentName = "Default Dark";
        String info = "Current: " + currentName;
        int infoW = font.width(info);
        guiGraphics.drawString(font, info, (width - infoW) / 2, 60, 0xAAAAAA, true);

        // The buttons are drawn by super.render, after the overlay and the text.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Closing, for example with Escape, sets no screen and returns to the game.
        if (minecraft != null) minecraft.setScreen(null);
    }
}
