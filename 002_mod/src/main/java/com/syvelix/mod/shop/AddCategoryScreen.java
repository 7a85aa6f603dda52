/*
 * Shows a small centered dialog for naming a new shop category, sized from
 * ShopUI.getScale(height). init computes every position once and stores it in fields that render
 * reads back, so the two must change together. The add button trims the name and sends an
 * add_category ShopEditPayload only when the name is non-empty, then returns to the parent
 * ShopScreen and refreshes it. Cancel and Escape return without sending anything.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class AddCategoryScreen extends Screen {
    private float sf;
    private int panelLeft, panelTop, panelW, panelH, cx;
    private int nameBoxX, nameBoxY, nameBoxW, boxH;
    private int labelY, addBtnX, backBtnX, btnRowY;
    private int btnW, btnH;
    private final ShopScreen parentScreen;
    private EditBox nameBox;

    public AddCategoryScreen(ShopScreen parent) {
        super(Component.translatable("\u6dfb\u52a0\u5206\u7c7b"));
        this.parentScreen = parent;
    }

    @Override
    protected void init() {
        super.init();
        sf = (float) ShopUI.getScale(height);
        
        boxH = Math.round(16 * sf);
        btnH = Math.round(18 * sf);
        btnW = Math.round(60 * sf);
        
        // Width example: a 400-wide screen at scale 1 gives min(380, 260) = 260; the 200 floor
        // applies only when the screen or scale is smaller.
        int maxW = Math.min(width - 20, Math.round(260 * sf));
        panelW = Math.max(200, maxW);
        panelLeft = (width - panelW) / 2;
        cx = panelLeft + panelW / 2;
        
        int pad = Math.round(15 * sf);
        nameBoxW = panelW - pad * 2;
        
        // Calculate Content Height
        int titleAreaH = Math.round(24 * sf);
        int labelH = Math.round(14 * sf);
        int bottomH = btnH + Math.round(12 * sf);
        // Title -> Label -> Box -> Gap -> Buttons
        int totalContentH = titleAreaH + labelH + Math.round(4 * sf) + boxH + Math.round(12 * sf) + bottomH;
        
        // At scale 1 the content sums to 24 + 14 + 4 + 16 + 12 + 30 = 100, which the 120 floor
        // below raises to 120.
        int maxPanelH = height - 15;
        this.panelH = Math.min(Math.round(totalContentH), maxPanelH);
        this.panelH = Math.max(panelH, Math.round(120 * sf)); // Min 120
        
        // Centers vertically, but never above y 10; if the panel still runs past five pixels from
        // the bottom, it is pulled up, again stopping at 10.
        panelTop = Math.max(10, (height - panelH) / 2);
        if (panelTop + panelH > height - 5) {
            panelTop = Math.max(10, height - 5 - panelH);
        }

        // Layout positions
        int curY = panelTop + Math.round(8 * sf);
        
        // Title height
        curY += Math.round(16 * sf);
        
        // Label
        labelY = curY;
        curY += Math.round(12 * sf);
        
        // Name Box
        nameBoxX = panelLeft + pad;
        nameBoxY = curY;
        
        // At scale 1 the label row sits at panelTop + 24, the box at panelTop + 36 and the buttons
        // at panelTop + 64.
        curY += boxH + Math.round(12 * sf);
        
        // Buttons
        this.btnRowY = curY;
        
        // Name box
        nameBox = new EditBox(this.font, nameBoxX + Math.round(2 * sf), nameBoxY + 1, nameBoxW - Math.round(4 * sf), boxH - 2, Component.literal(""));
        // The built-in border is off because render draws its own focus-colored frame around the
        // field.
        nameBox.setBordered(false);
        nameBox.setValue(""); // Initial value
        addRenderableWidget(nameBox);
        
        // Buttons
        addBtnX = cx - btnW - Math.round(6 * sf);
        // The two buttons sit symmetrically about the panel center, with a 12-scaled-pixel gap
        // between them.
        backBtnX = cx + Math.round(6 * sf);
        
        addRenderableWidget(new ShopButton(addBtnX, btnRowY, btnW, btnH, Component.literal("\u6dfb\u52a0"), btn -> {
            String name = nameBox.getValue().trim();
            if (!name.isEmpty()) {
                PacketDistributor.sendToServer(new ShopEditPayload("add_category", "", name, "", 0, -1, false, "", 1, ""));
            }
            // The parent is shown and refreshed even when nothing was sent, so an empty name
            // simply closes the dialog.
            minecraft.setScreen(parentScreen);
            parentScreen.refreshFromConfig();
        }));
        
        addRenderableWidget(new ShopButton(backBtnX, btnRowY, btnW, btnH, Component.translatable("gui.shop.cancel"), btn -> minecraft.setScreen(parentScreen)));
    }

    // Disable default background rendering
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw custom background
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        // Widgets draw over the panel fill; the title, label and box frame are drawn after them.
        super.render(g, mouseX, mouseY, partialTick);
        
        FontUtil.drawAutoFitCentered(g, font, title.getString(), cx, panelTop + Math.round(8 * sf), panelW - 10, 0xFFFFAA);
        
        int pad = Math.round(15 * sf);
        
        // Draw Label "名称:"
        FontUtil.drawAutoFitText(g, font, "名称:", panelLeft + pad, labelY, nameBoxW, 0xFFFFFF);
        
        // Draw Box Background
        int lx = nameBoxX;
        int by = nameBoxY;
        // The frame is four 1-pixel edges that stop 2 pixels short of each corner, and it is
        // brighter while the field has focus.
        int col = nameBox.isFocused() ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(lx + 2, by, lx + nameBoxW - 2, by + 1, col);
        g.fill(lx + 2, by + boxH - 1, lx + nameBoxW - 2, by + boxH, col);
        g.fill(lx, by + 2, lx + 1, by + boxH - 2, col);
        g.fill(lx + nameBoxW - 1, by + 2, lx + nameBoxW, by + boxH - 2, col);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // When no widget takes the click, every edit box loses focus, so clicking empty space ends
        // typing.
        if (!handled) {
            // Defocus all edit boxes
            for (net.minecraft.client.gui.components.events.GuiEventListener w : this.children()) {
                if (w instanceof net.minecraft.client.gui.components.EditBox eb) {
                    eb.setFocused(false);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Goes back to the parent rather than closing, and consumes the key so the default handler
        // does not close the screen.
        if (keyCode == 256) { // ESC
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping rectangles, one narrowed and one shortened by 2 pixels on each side,
        // leave a 2-by-2 notch at each corner to suggest rounding.
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
