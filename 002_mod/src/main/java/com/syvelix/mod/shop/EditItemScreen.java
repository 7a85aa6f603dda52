/*
 * Adds a shop entry when constructed with a null entry, or edits the entry at itemIndex otherwise.
 * init creates an item-id box, a price box and a buy/sell toggle, prefilled from the original
 * entry when editing. saveItem validates these and sends an add_item or edit_item ShopEditPayload;
 * a delete button is built only when editing. render draws the frame, box outlines and labels
 * around the widgets, and mouseClicked clears edit-box focus on clicks that no widget handles.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

// 编辑商品条目界面 - 物品ID, 价格, 类型, 保存/删除/取消
public class EditItemScreen extends Screen {
    private final ShopScreen parentScreen;
    private final String categoryName;
    private final int itemIndex;
    private final ShopEntry originalEntry;
    /**
     * Derived from a null entry. It chooses the title, the save action, the index that is sent,
     * and whether the delete button is built.
     */
    private final boolean isAdding;
    private EditBox idBox;
    private EditBox priceBox;
    /**
     * New entries start as BUY. init overwrites this from the original entry when editing, and the
     * toggle button flips it.
     */
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.BUY;
    private int popupW = 240;
    private int popupH = 200;

    public EditItemScreen(ShopScreen parent, String categoryName, int itemIndex, ShopEntry entry) {
        super(Component.literal(entry == null ? "添加商品" : "编辑商品"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.itemIndex = itemIndex;
        this.originalEntry = entry;
        this.isAdding = (entry == null);
    }

    @Override
    protected void init() {
        double s = ShopUI.getScale(height);
        popupW = (int) Math.round(240 * s);
        popupH = (int) Math.round(172 * s);
        int cx = width / 2, cy = height / 2;
        int px = cx - popupW / 2, py = cy - popupH / 2 - 5;

        // 物品ID输入框
        idBox = new EditBox(font, px + 60, py + 40, 150, 16, Component.literal("物品ID"));
        idBox.setBordered(false);
        // New entries start with the "minecraft:" namespace already typed, so only the path needs
        // adding.
        idBox.setValue(originalEntry != null ? originalEntry.itemId().toString() : "minecraft:");
        addRenderableWidget(idBox);

        // 价格输入框
        priceBox = new EditBox(font, px + 60, py + 90, 80, 16, Component.literal("价格"));
        priceBox.setBordered(false);
        priceBox.setValue(originalEntry != null ? String.valueOf(originalEntry.price()) : "1");
        addRenderableWidget(priceBox);

        // 类型切换按钮
        if (originalEntry != null) tradeType = originalEntry.tradeType();
        // The button keeps its generic caption until first pressed. Each press flips tradeType
        // between BUY and SELL and relabels the button with the current type.
        addRenderableWidget(new ShopButton(px + 60, py + 115, 100, 20, Component.literal("购买/出售"), btn -> {
            tradeType = (tradeType == ShopEntry.TradeType.BUY) ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
            btn.setMessage(Component.literal(tradeType == ShopEntry.TradeType.BUY ? "当前: 购买" : "当前: 出售"));
        }));

        // 保存按钮
        addRenderableWidget(new ShopButton(px + 30, py + 150, 60, 20, Component.literal("保存"), btn -> {
            saveItem();
        }));

        // 删除按钮（仅编辑时显示）
        if (!isAdding) {
            addRenderableWidget(new ShopButton(px + 100, py + 150, 50, 20, Component.literal("删除"), btn -> {
                // Delete sends the index given at construction with no item id, then returns to
                // the parent.
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new ShopEditPayload("remove_item", categoryName, "", "", 0, itemIndex, false, "", 1, ""));
                minecraft.setScreen(parentScreen);
                parentScreen.refreshFromConfig();
            }));
        }

        // 取消按钮
        addRenderableWidget(new ShopButton(px + 160, py + 150, 50, 20,
                Component.translatable("gui.shop.cancel"), btn -> minecraft.setScreen(parentScreen)));
    }

    private void saveItem() {
        String idStr = idBox.getValue().trim();
        // tryParse returns null for text that is not a valid resource location. In that case
        // nothing is sent and the popup stays open.
        ResourceLocation itemId = ResourceLocation.tryParse(idStr);
        if (itemId == null) return;

        int price;
        // This box has no digit filter, so letters or an empty box fail here and cancel the save.
        // A negative price is clamped, so "-5" is sent as 0.
        try { price = Integer.parseInt(priceBox.getValue().trim()); if (price < 0) price = 0; }
        catch (NumberFormatException e) { return; }

        String action = isAdding ? "add_item" : "edit_item";
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new ShopEditPayload(action, categoryName, itemId.toString(), tradeType.name().toLowerCase(), price,
                        isAdding ? -1 : itemIndex, false, "", 1, ""));
        minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {

        int cx = width / 2, cy = height / 2;
        int px = cx - popupW / 2, py = cy - popupH / 2;

        // 透明遮罩 + 暗色背景 + 金色顶边
        guiGraphics.fill(0, 0, width, height, 0x00000000);
        fillRoundedRect(guiGraphics, px, py, popupW, popupH, 0xFF333333);
        guiGraphics.fill(px + 2, py, px + popupW - 2, py + 1, 0xFFFFAA00);

        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // 标题
        String titleStr = isAdding ? "添加商品" : "编辑商品";
        FontUtil.drawAutoFitCentered(guiGraphics, font, titleStr, cx, py + 8, popupW - 10, 0xFFFFAA);

        // 输入框边框
        drawBox(guiGraphics, px + 60, py + 40, 150, 16, idBox.isFocused());
        drawBox(guiGraphics, px + 60, py + 90, 80, 16, priceBox.isFocused());

        // 标签
        FontUtil.drawAutoFitText(guiGraphics, font, "物品ID:", px + 15, py + 42, 40, 0xFFFFFF);
        FontUtil.drawAutoFitText(guiGraphics, font, "价格:", px + 15, py + 92, 40, 0xFFFFFF);
        FontUtil.drawAutoFitText(guiGraphics, font, "类型:", px + 15, py + 117, 40, 0xFFFFFF);
    }


    /**
     * Draws a focus-coloured one-pixel outline with two-pixel gaps at each corner, so the
     * borderless edit box gets a rounded border.
     */
    private void drawBox(GuiGraphics g, int bx, int by, int bw, int bh, boolean f) {
        int c = f ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(bx + 2, by, bx + bw - 2, by + 1, c);
        g.fill(bx + 2, by + bh - 1, bx + bw - 2, by + bh, c);
        g.fill(bx, by + 2, bx + 1, by + bh - 2, c);
        g.fill(bx + bw - 1, by + 2, bx + bw, by + bh - 2, c);
    }

    /**
     * The two overlapping fills leave the 2x2 corners bare, which rounds the popup's corners.
     */
    private void fillRoundedRect(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        guiGraphics.fill(x + 2, y, x + w - 2, y + h, color);
        guiGraphics.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        // A click that no widget consumed unfocuses both boxes, so their outlines switch to the
        // unfocused colour.
        if (!handled) {
            for (GuiEventListener child : this.children()) {
                if (child instanceof EditBox eb) {
                    eb.setFocused(false);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape (GLFW 256) returns to the parent instead of closing every screen.
        if (keyCode == 256) {
            minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
