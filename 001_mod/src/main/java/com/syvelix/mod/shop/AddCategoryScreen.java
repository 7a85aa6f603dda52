/*
 * Client screen where a player names a new shop category. init lays out a centred panel scaled by
 * ShopUI.getScale, with a borderless text field and Add and Cancel buttons. Add sends an
 * add_category edit to the server if the trimmed name is not empty, then goes back to the parent
 * ShopScreen and has it reload. Cancel and Escape go back without sending anything.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class AddCategoryScreen extends Screen {
    private final ShopScreen parentScreen;
    private EditBox nameBox;
    /**
     * The scale factor is taken from the screen height, and every size and position below is
     * recomputed in init each time the screen is sized.
     */
    private float sf;
    private int panelLeft, panelTop, panelW, panelH, cx;
    private int nameBoxX, nameBoxY, nameBoxW, boxH;
    private int labelY, addBtnX, backBtnX, btnRowY, btnW, btnH;

    public AddCategoryScreen(ShopScreen parent) {
        super(Component.translatable("添加分类"));
        this.parentScreen = parent;
    }

    @Override
    protected void init() {
        super.init();
        sf = (float) ShopUI.getScale(height);

        // 自适应布局
        boxH = Math.round(16 * sf);
        btnH = Math.round(18 * sf);
        btnW = Math.round(60 * sf);

        // Example: width 400 and sf 1 give min(380, 260) = 260. The 200 floor wins on screens
        // narrower than 220.
        int maxW = Math.min(width - 20, Math.round(260 * sf));
        panelW = Math.max(200, maxW);
        panelLeft = (width - panelW) / 2;
        cx = panelLeft + panelW / 2;

        int pad = Math.round(15 * sf);
        nameBoxW = panelW - pad * 2;

        // 计算面板高度
        int titleAreaH = Math.round(24 * sf);
        int labelH = Math.round(14 * sf);
        int bottomH = btnH + Math.round(12 * sf);
        // At sf 1 this is 24+14+4+16+12+(18+12) = 100, which the 120*sf floor below raises to 120.
        int totalContentH = titleAreaH + labelH + Math.round(4 * sf) + boxH + Math.round(12 * sf) + bottomH;
        int maxPanelH = height - 15;
        panelH = Math.min(Math.round(totalContentH), maxPanelH);
        panelH = Math.max(panelH, Math.round(120 * sf));
        // The panel is centred with a top margin of at least 10. The check below lifts it so its
        // bottom stays 5 above the screen edge, but the 10 margin still wins when the panel is
        // taller than the screen allows.
        panelTop = Math.max(10, (height - panelH) / 2);
        if (panelTop + panelH > height - 5) {
            panelTop = height - 5 - panelH;
            panelTop = Math.max(10, panelTop);
        }

        // curY walks down the panel to fix the rows in order: title, label, text field, then
        // buttons.
        int curY = panelTop + Math.round(8 * sf);
        curY += Math.round(16 * sf); // title

        labelY = curY;
        curY += Math.round(12 * sf); // label

        nameBoxY = curY;
        curY += boxH + Math.round(12 * sf); // name input + gap

        btnRowY = curY;

        // 分类名称输入框
        int lx = panelLeft + pad;
        // The field sits 2*sf in from the frame that render draws and 1 pixel inside it
        // vertically, so typed text does not touch the frame lines.
        nameBox = new EditBox(this.font, lx + Math.round(2 * sf), nameBoxY + 1, nameBoxW - Math.round(4 * sf), boxH - 2,
                Component.literal(""));
        // The built-in border is turned off because render draws a custom frame whose colour
        // depends on focus.
        nameBox.setBordered(false);
        nameBox.setValue("");
        addRenderableWidget(nameBox);

        // The two buttons sit mirrored about the panel centre, with a 12*sf gap between them.
        addBtnX = cx - btnW - Math.round(6 * sf);
        backBtnX = cx + Math.round(6 * sf);

        addRenderableWidget(
                new ShopButton(addBtnX, btnRowY, btnW, btnH, Component.literal("添加"), btn -> {
                    String name = nameBox.getValue().trim();
                    // A blank or whitespace-only name sends nothing but still closes the screen.
                    if (!name.isEmpty()) {
                        PacketDistributor.sendToServer(new ShopEditPayload("add_category", "", name, "",
                                0, -1, false, "", 1, ""));
                    }
                    // 关闭回到商店页
                    minecraft.setScreen(parentScreen);
                    // 刷新商店页
                    parentScreen.refreshFromConfig();
                }));

        addRenderableWidget(new ShopButton(backBtnX, btnRowY, btnW, btnH, Component.translatable("gui.shop.cancel"),
                btn -> {
                    minecraft.setScreen(parentScreen);
                }));
    }

    /**
     * The empty override turns off the default backdrop, so only the panel drawn in render is
     * visible.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // 不渲染背景
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // 面板背景
        this.fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);

        // 顶部高亮线
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        // Widgets are drawn after the panel fill so they appear on top of it, and the title and
        // label are drawn after them.
        super.render(g, mx, my, pt);

        // 标题
        FontUtil.drawAutoFitCentered(g, font, title.getString(), cx, panelTop + Math.round(8 * sf),
                panelW - 10, 0xFFFFAA);

        // 标签
        int lx = panelLeft + Math.round(15 * sf);
        FontUtil.drawAutoFitText(g, font, "名称:", lx, labelY, nameBoxW, 0xFFFFFF);

        // The frame is brighter while the field has focus, and both colours are translucent with
        // alpha 0x55.
        int col = nameBox.isFocused() ? 0x55FFFFFF : 0x55AAAAAA;
        // Four 1-pixel lines form the frame, leaving 2-pixel gaps at the corners to match the
        // rounded panel.
        g.fill(lx + 2, nameBoxY, lx + nameBoxW - 2, nameBoxY + 1, col);
        g.fill(lx + 2, nameBoxY + boxH - 1, lx + nameBoxW - 2, nameBoxY + boxH, col);
        g.fill(lx, nameBoxY + 2, lx + 1, nameBoxY + boxH - 2, col);
        g.fill(lx + nameBoxW - 1, nameBoxY + 2, lx + nameBoxW, nameBoxY + boxH - 2, col);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A click that no widget handles takes focus away from every text field.
        boolean handled = super.mouseClicked(mx, my, button);
        if (!handled) {
            for (GuiEventListener w : this.children()) {
                if (w instanceof EditBox eb) {
                    eb.setFocused(false);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key 256 is Escape. Handling it here returns to the parent shop screen instead of
        // closing all screens.
        if (keyCode == 256) { // Escape
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open, even in single-player.
        return false;
    }

    /**
     * Two overlapping fills, one 2 pixels narrower and one 2 pixels shorter, leave a 2-by-2 notch
     * at each corner that looks like a rounded edge.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
