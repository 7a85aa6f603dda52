/*
 * A screen that offers five theme choices as a vertical column of ModernButtons and draws a title
 * plus the name returned by GuiTheme.getCurrentName over a translucent fill. Each button's
 * callback passes a theme object to GuiTheme.set, passes a matching lowercase name to
 * GuiTheme.setByName, then calls m_91152_ with null.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.shop.ModernButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen for picking one of the GUI themes.
 */
public class ThemeSwitchScreen extends Screen {
    public ThemeSwitchScreen(){ super(Component.m_237113_("Theme Switcher")); }

    @Override
    protected void m_7856_(){
        super.m_7856_();
        // Both fields are filled from Minecraft.m_91087_() when still null, because the button
        // callbacks call m_91152_ on f_96541_ and the draw code measures text with f_96547_.
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        float scaleF = Math.max(0.8f, Math.min(2.0f, this.f_96544_ / 400.0f));
        int btnW = 120; int btnH=28; int gap=12;
        // The column is centered vertically: 5 buttons of 28 plus 4 gaps of 12 give totalH 188, so
        // with f_96544_ = 400 the first button sits at y 106 and each next one 40 lower; every
        // button starts 60 left of centerX.
        int totalH = 5*btnH + 4*gap; int startY=(this.f_96544_-totalH)/2; int centerX=this.f_96543_/2;
        this.m_142416_(new ModernButton(centerX-btnW/2, startY, btnW, btnH, Component.m_237113_("Default Dark"), b -> { GuiTheme.set(new GuiTheme()); GuiTheme.setByName("default"); this.f_96541_.m_91152_(null);}));
        this.m_142416_(new ModernButton(centerX-btnW/2, startY+(btnH+gap), btnW, btnH, Component.m_237113_("Modern"), b -> { GuiTheme.set(new ModernTheme()); GuiTheme.setByName("modern"); this.f_96541_.m_91152_(null);}));
        this.m_142416_(new ModernButton(centerX-btnW/2, startY+2*(btnH+gap), btnW, btnH, Component.m_237113_("Light"), b -> { GuiTheme.set(ThemePresets.light()); GuiTheme.setByName("light"); this.f_96541_.m_91152_(null);}));
        this.m_142416_(new ModernButton(centerX-btnW/2, startY+3*(btnH+gap), btnW, btnH, Component.m_237113_("Green"), b -> { GuiTheme.set(ThemePresets.green()); GuiTheme.setByName("green"); this.f_96541_.m_91152_(null);}));
        this.m_142416_(new ModernButton(centerX-btnW/2, startY+4*(btnH+gap), btnW, btnH, Component.m_237113_("Purple"), b -> { GuiTheme.set(ThemePresets.purple()); GuiTheme.setByName("purple"); this.f_96541_.m_91152_(null);}));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt){
        g.m_280509_(0,0,this.f_96543_,this.f_96544_,0xCC000000);
        // Each line is centered by subtracting its m_92895_ width from f_96543_ and halving; the
        // title sits at y 40 and the current-name line at y 60.
        String title = "Select Theme"; int tw=this.f_96547_.m_92895_(title); g.m_280056_(this.f_96547_, title, (this.f_96543_-tw)/2, 40, 0xFFFFFF, true);
        String current = GuiTheme.getCurrentName();
        String sel = "Current: " + current; int sw=this.f_96547_.m_92895_(sel); g.m_280056_(this.f_96547_, sel, (this.f_96543_-sw)/2, 60, 0xAAAAAA, true);
        super.m_88315_(g, mouseX, mouseY, pt);
    }

    @Override public boolean m_7043_(){ return false; }

    @Override public void m_7379_(){ if (this.f_96541_!=null) this.f_96541_.m_91152_(null); }
}
