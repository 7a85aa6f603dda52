/*
 * Lets the user rename, reorder or delete one shop category in a centred panel drawn over the
 * game, sending each change to the server as a ShopEditPayload keyed by the category's current
 * name. init lays out every widget from a height-derived scale factor and stores the panel and
 * name-field geometry in fields that render reuses to draw the background, frame and labels.
 * Saving, deleting, cancelling and Escape return to the parent ShopScreen; the move buttons keep
 * this screen open, and every button that sends an edit also asks the parent to refresh.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class EditCategoryScreen extends Screen {
    /**
     * Scale factor from ShopUI for the current screen height; every size in init and render is a
     * base pixel value times this, rounded.
     */
    private float sf;
    private int panelLeft, panelTop, panelW, panelH;
    private int cx;

    private final ShopScreen parentScreen;
    private final String categoryName;
    private EditBox nameBox;
    /**
     * Outer frame of the name field as drawn by drawStyledBox; the EditBox itself sits inside it.
     */
    private int nameBoxX, nameBoxY, nameBoxW, nameBoxH;

    public EditCategoryScreen(ShopScreen parent, String categoryName) {
        super(Component.literal("编辑分类 - " + categoryName));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    @Override
    protected void init() {
        sf = (float) ShopUI.getScale(this.height);
        int BOX_HEIGHT = Math.round(16 * sf);
        int BTN_HEIGHT = Math.round(18 * sf);

        // The panel is at most 280*sf wide and at most the screen width minus 20, but never under
        // 240; e.g. sf=1 on a 400-wide screen gives min(380, 280)=280, so panelLeft=60 and cx=200.
        int maxW = Math.min(this.width - 20, Math.round(280 * sf));
        panelW = Math.max(240, maxW);
        panelLeft = (this.width - panelW) / 2;
        cx = panelLeft + panelW / 2;

        int pad = Math.round(15 * sf);

        int rowGap = Math.round(6 * sf);
        // Sums the title offset, the name row, three button rows and their gaps; at sf=1 that is
        // 24+16+6+18+6+18+6+18+10=122.
        int totalContentH = Math.round(24 * sf) + BOX_HEIGHT + rowGap + BTN_HEIGHT + rowGap + BTN_HEIGHT + rowGap + BTN_HEIGHT + Math.round(10 * sf);
        int maxPanelH = this.height - 20;
        panelH = Math.min(Math.round(totalContentH) + Math.round(12 * sf), maxPanelH);
        // The 180*sf floor is applied after the height-20 cap, so it wins when both bind; at sf=1
        // the 134 from above is raised to 180.
        panelH = Math.max(panelH, Math.round(180 * sf));
        // Centres the panel vertically, lifted by 10 pixels, but keeps its top at least 10 pixels
        // from the screen edge.
        panelTop = Math.max(10, (this.height - panelH) / 2 - 10);

        int lx = panelLeft + pad;
        int curY = panelTop + Math.round(24 * sf);

        nameBoxX = lx + Math.round(60 * sf);
        nameBoxY = curY;
        nameBoxW = Math.round(140 * sf);
        nameBoxH = BOX_HEIGHT;
        // The field is inset 2*sf horizontally and 1 pixel vertically inside its frame and drawn
        // borderless, because render paints the frame itself.
        nameBox = new EditBox(this.font, nameBoxX + Math.round(2 * sf), nameBoxY + 1, nameBoxW - Math.round(4 * sf), BOX_HEIGHT - 2, Component.literal("分类名称"));
        nameBox.setBordered(false);
        nameBox.setValue(categoryName);
        this.addRenderableWidget(nameBox);
        curY += BOX_HEIGHT + rowGap;

        // Buttons are two thirds of their base width; at sf=1 the first row is 47+4+33+4+33=121
        // wide and starts at cx-60 so it is centred.
        float shrink = 2f / 3f;
        int btnGap = Math.round(4 * sf);
        int btnW1 = Math.round((70 * sf) * shrink);
        int btnW2 = Math.round((50 * sf) * shrink);
        int row1Total = btnW1 + btnGap + btnW2 + btnGap + btnW2;
        int row1Start = cx - row1Total / 2;
        int btnRow1Y = curY;

        this.addRenderableWidget(new ShopButton(row1Start, btnRow1Y, btnW1, BTN_HEIGHT, Component.literal("保存名称"), btn -> {
            String newName = nameBox.getValue().trim();
            // A blank or unchanged name sends nothing, yet the screen still returns to the parent.
            if (!newName.isEmpty() && !newName.equals(categoryName)) {
                PacketDistributor.sendToServer(new ShopEditPayload("rename_category", categoryName, newName, "", 0, -1, false, "", 1, ""));
            }
            parentScreen.refreshFromConfig();
            minecraft.setScreen(parentScreen);
        }));
        this.addRenderableWidget(new ShopButton(row1Start + btnW1 + btnGap, btnRow1Y, btnW2, BTN_HEIGHT, Component.literal("上移"), btn -> {
            // Moving keeps this screen open so the category can be shifted several steps in a row.
            PacketDistributor.sendToServer(new ShopEditPayload("move_category_up", categoryName, "", "", 0, -1, false, "", 1, ""));
            parentScreen.refreshFromConfig();
        }));
        this.addRenderableWidget(new ShopButton(row1Start + btnW1 + btnGap + btnW2 + btnGap, btnRow1Y, btnW2, BTN_HEIGHT, Component.literal("下移"), btn -> {
            PacketDistributor.sendToServer(new ShopEditPayload("move_category_down", categoryName, "", "", 0, -1, false, "", 1, ""));
            parentScreen.refreshFromConfig();
        }));
        curY += BTN_HEIGHT + rowGap;

        int deleteBtnW = Math.round((140 * sf) * shrink);
        this.addRenderableWidget(new ShopButton(cx - deleteBtnW / 2, curY, deleteBtnW, BTN_HEIGHT, Component.literal("删除此分类"), btn -> {
            PacketDistributor.sendToServer(new ShopEditPayload("remove_category", categoryName, "", "", 0, -1, false, "", 1, ""));
            minecraft.setScreen(parentScreen);
            parentScreen.refreshFromConfig();
        }));
        curY += BTN_HEIGHT + rowGap;

        int cancelBtnW = Math.round((100 * sf) * shrink);
        this.addRenderableWidget(new ShopButton(cx - cancelBtnW / 2, curY, cancelBtnW, BTN_HEIGHT, Component.translatable("gui.shop.cancel"), btn -> {
            minecraft.setScreen(parentScreen);
        }));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 不模糊背景
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        // The panel and its orange top line are painted before the widgets, and the title and
        // labels after, so text sits on top.
        super.render(g, mouseX, mouseY, partialTick);

        FontUtil.drawAutoFitCentered(g, this.font, "编辑分类", cx, panelTop + Math.round(8 * sf), panelW - 10, 0xFFFFAA);

        int pad = Math.round(15 * sf);

        FontUtil.drawAutoFitText(g, this.font, "名称:", panelLeft + pad, nameBoxY, 60, 0xFFFFFF);
        drawStyledBox(g, nameBoxX, nameBoxY, nameBoxW, nameBoxH, nameBox.isFocused());

        // getCategory may return null for a category that no longer exists, which shows a count of
        // 0.
        int count = ShopConfig.getCategory(categoryName) != null ? ShopConfig.getCategory(categoryName).size() : 0;
        Component info = Component.literal("商品数: " + count);
        FontUtil.drawAutoFitCentered(g, this.font, info.getString(), cx, panelTop + panelH - Math.round(20 * sf), panelW - 20, 0x888888);
    }

    /**
     * Draws four one-pixel edges, each stopping 2 pixels short of the corners, in a brighter
     * translucent colour while the field has focus.
     */
    private void drawStyledBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Two overlapping fills leave a 2×2 square empty at each corner, giving the panel clipped
     * corners.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key; it goes back to the shop screen rather than closing all
        // screens.
        if (keyCode == 256) {
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
