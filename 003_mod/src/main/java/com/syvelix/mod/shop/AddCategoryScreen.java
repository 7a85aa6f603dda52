/*
 * Shows a dialog over a ShopScreen where the user types a new category name. m_7856_ lays out a
 * centered panel scaled by ShopUI.getScale, then places the edit box and two ShopButtons; m_88315_
 * draws the panel, title, label and a hand-drawn box border using the same stored coordinates.
 * Confirming sends an "add_category" ShopEditPacket to the server only when the trimmed name is
 * non-empty, then returns to the parent screen and refreshes it. Cancel and key 256 just return to
 * the parent.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AddCategoryScreen extends Screen {
    private final ShopScreen parentScreen;
    private EditBox nameBox;
    /**
     * Layout values are written in m_7856_ and read in m_88315_, so the border drawing depends on
     * nameBoxY, boxH and nameBoxW matching the edit box's own bounds.
     */
    private float sf;
    private int panelW, panelH, panelLeft, panelTop, cx;
    private int labelY, nameBoxY, nameBoxW;
    private int boxH;
    private int btnRowY;
    private int addBtnX, backBtnX, btnW, btnH;

    public AddCategoryScreen(ShopScreen parent) {
        super(Component.m_237115_("添加分类"));
        this.parentScreen = parent;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        sf = (float) ShopUI.getScale(this.f_96544_);
        boxH = Math.round(16 * sf);
        btnH = Math.round(18 * sf);
        btnW = Math.round(60 * sf);

        // Panel width: at least 200, otherwise the smaller of 260 scaled and screen width minus 20
        int maxW = Math.min(this.f_96543_ - 20, Math.round(260 * sf));
        // Example with sf = 1 and f_96543_ = 400: maxW = min(380, 260) = 260, so panelW = 260.
        // With f_96543_ = 150, maxW = 130, panelW stays 200 and panelLeft becomes (150 - 200) / 2
        // = -25.
        panelW = Math.max(200, maxW);
        panelLeft = (this.f_96543_ - panelW) / 2;
        cx = panelLeft + panelW / 2;

        // Compute panel height
        int pad = Math.round(15 * sf);
        nameBoxW = panelW - pad * 2;
        int titleAreaH = Math.round(24 * sf);
        int labelH = Math.round(14 * sf);
        int bottomH = btnH + Math.round(12 * sf);
        // At sf = 1 this is 24 + 14 + 4 + 16 + 12 + 30 = 100.
        int totalContentH = titleAreaH + labelH + Math.round(4 * sf) + boxH + Math.round(12 * sf) + bottomH;
        int maxPanelH = this.f_96544_ - 15;
        panelH = Math.min(Math.round(totalContentH), maxPanelH);
        // At sf = 1 the floor of 120 beats the content height of 100, so panelH = 120 unless
        // f_96544_ - 15 is smaller.
        panelH = Math.max(panelH, Math.round(120 * sf));
        // Example: f_96544_ = 240 and panelH = 120 give panelTop = 60.
        panelTop = Math.max(10, (this.f_96544_ - panelH) / 2);

        // If panel top + height exceeds screen, shift up
        if (panelTop + panelH > this.f_96544_ - 5) {
            panelTop = this.f_96544_ - 5 - panelH;
            panelTop = Math.max(10, panelTop);
        }

        // Layout elements
        int curY = panelTop + Math.round(8 * sf);
        curY += Math.round(16 * sf); // title area
        labelY = curY;
        curY += Math.round(12 * sf); // label height + gap
        nameBoxY = curY;
        curY += boxH + Math.round(12 * sf);
        btnRowY = curY;

        int lx = panelLeft + pad;
        // The edit box is inset 2·sf horizontally and 1 pixel vertically, so the border strips
        // drawn in m_88315_ surround it.
        nameBox = new EditBox(this.f_96547_, lx + Math.round(2*sf), nameBoxY + 1, nameBoxW - Math.round(4*sf), boxH - 2, Component.m_237113_(""));
        nameBox.m_94182_(false);
        nameBox.m_94144_("");
        this.m_142416_(nameBox);

        // The buttons sit 6·sf either side of cx. At sf = 1 with btnW 60, the add button spans cx
        // - 66 to cx - 6 and the cancel button spans cx + 6 to cx + 66.
        addBtnX = cx - btnW - Math.round(6 * sf);
        backBtnX = cx + Math.round(6 * sf);

        this.m_142416_(new ShopButton(addBtnX, btnRowY, btnW, btnH, Component.m_237113_("添加"), btn -> {
            String name = nameBox.m_94155_().trim();
            if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
            // A blank or whitespace-only name sends nothing, but the screen still returns to the
            // parent and refreshes it.
            if (!name.isEmpty()) {
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket("add_category", "", name, "", 0, -1, false, "", 1, "", "", 1));
            }
            this.f_96541_.m_91152_(parentScreen);
            parentScreen.refreshFromConfig();
        }));

        this.m_142416_(new ShopButton(backBtnX, btnRowY, btnW, btnH, Component.m_237115_("gui.shop.cancel"), btn -> {
            if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
            this.f_96541_.m_91152_(parentScreen);
        }));
    }

    /**
     * Fills the whole screen with color 0, in which every channel, alpha included, is zero.
     */
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        // Safety: ensure font and minecraft are available
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        // Panel background with rounded corners simulation
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        // A one-pixel orange strip along the top edge, inset 2 pixels to match the corners
        // fillRoundedRect leaves open.
        g.m_280509_(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        super.m_88315_(g, mx, my, pt);

        // Title
        FontUtil.drawAutoFitCentered(g, this.f_96547_, this.f_96539_.getString(), cx, panelTop + Math.round(8 * sf), panelW - 10, 0xFFFFAA);

        // Label
        int lx = panelLeft + Math.round(15 * sf);
        FontUtil.drawAutoFitText(g, this.f_96547_, "名称:", lx, labelY, nameBoxW, 0xFFFFFF);

        // EditBox border
        int col = nameBox.m_93696_() ? 0x55FFFFFF : 0x55AAAAAA;
        g.m_280509_(lx + 2, nameBoxY, lx + nameBoxW - 2, nameBoxY + 1, col);
        g.m_280509_(lx + 2, nameBoxY + boxH - 1, lx + nameBoxW - 2, nameBoxY + boxH, col);
        g.m_280509_(lx, nameBoxY + 2, lx + 1, nameBoxY + boxH - 2, col);
        g.m_280509_(lx + nameBoxW - 1, nameBoxY + 2, lx + nameBoxW, nameBoxY + boxH - 2, col);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        boolean handled = super.m_6375_(mx, my, button);
        // A click that no child handles calls m_93692_(false) on every EditBox in m_6702_().
        if (!handled) {
            for (net.minecraft.client.gui.components.events.GuiEventListener w : this.m_6702_()) {
                if (w instanceof EditBox eb) eb.m_93692_(false);
            }
        }
        return handled;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // ESC
            if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
            this.f_96541_.m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Two overlapping rectangles, one narrowed by 2 pixels on each side and one shortened by 2
     * pixels top and bottom, leave each 2×2 corner unfilled.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }
}
