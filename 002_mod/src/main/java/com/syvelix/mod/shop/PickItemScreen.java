/*
 * Lets a shop editor pick an item from the first 36 slots of the local player's inventory, set a
 * price and a buy or sell mode, and send an add-item edit for one shop category to the server.
 * init sizes the popup from the screen height and captures the inventory stacks. render and
 * mouseClicked both work out the slot grid from the same popup geometry. A click stores the
 * clicked stack's registry id and display name, and saveItem reads that selection together with
 * the price box. Save, cancel and Escape all return to the parent shop screen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class PickItemScreen extends Screen {

    /**
     * These popup and slot sizes are the values for scale 1; init overwrites them from the screen
     * height, so they only match the layout after init has run.
     */
    private int POPUP_W = 360;
    private int POPUP_H = 290;
    private static final int INV_COLS = 9;
    private int INV_SLOT_SIZE = 24;
    private final ShopScreen parentScreen;
    private final String categoryName;

    /**
     * Stays null until a non-empty slot is clicked, and saveItem sends nothing while it is null.
     */
    private ResourceLocation selectedItemId;
    private String selectedItemName = "";
    private EditBox priceBox;
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.BUY;

    private ItemStack[] inventoryItems;

    public PickItemScreen(ShopScreen parent, String categoryName) {
        super(Component.literal("添加商品"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    @Override
    protected void init() {
        // Recomputed on every init, including after a resize. Example: a scale of 1.5 gives a 540
        // by 435 popup and 36-pixel slots.
        double scale = ShopUI.getScale(this.height);
        POPUP_W = (int) Math.round(360 * scale);
        POPUP_H = (int) Math.round(290 * scale);
        INV_SLOT_SIZE = (int) Math.round(24 * scale);

        int cx = this.width / 2;
        int cy = this.height / 2;
        int left = cx - POPUP_W / 2;
        int top = cy - POPUP_H / 2;

        LocalPlayer player = Minecraft.getInstance().player;
        // Holds the stacks at indices 0 to 35 of the inventory item list as they are when the
        // screen opens; with no player every entry stays null, which render and mouseClicked treat
        // as empty.
        inventoryItems = new ItemStack[36];
        if (player != null) {
            for (int i = 0; i < 36; i++) {
                inventoryItems[i] = player.getInventory().items.get(i);
            }
        }

        // 价格输入
        priceBox = new EditBox(this.font, left + 55, top + 175, 100, 16,
                Component.literal("价格"));
        // Starts at 1, so saving straight after picking an item sends a price of 1.
        priceBox.setValue("1");
        this.addRenderableWidget(priceBox);

        // 类型切换按钮
        this.addRenderableWidget(new ShopButton(
                left + 55, top + 200, 100, 20,
                Component.literal("购买/出售"),
                b -> {
                    // Each press flips between BUY and SELL and relabels the button with the new
                    // mode; until the first press the button shows the neutral label even though
                    // the mode already starts as BUY.
                    tradeType = tradeType == ShopEntry.TradeType.BUY
                            ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
                    b.setMessage(Component.literal(
                            tradeType == ShopEntry.TradeType.BUY ? "当前: 购买" : "当前: 出售"));
                }));

        // 确认 / 取消
        this.addRenderableWidget(new ShopButton(
                left + 70, top + 235, 60, 20,
                Component.literal("保存"),
                b -> saveItem()));

        this.addRenderableWidget(new ShopButton(
                left + 150, top + 235, 60, 20,
                Component.translatable("gui.shop.cancel"),
                b -> this.minecraft.setScreen(parentScreen)));
    }

    /**
     * Returns without sending, and leaves the popup open, when no item is picked or the trimmed
     * price text is not a whole number; negative prices are clamped, so "-5" sends 0.
     */
    private void saveItem() {
        if (selectedItemId == null) return;
        int price;
        try {
            price = Integer.parseInt(priceBox.getValue().trim());
            if (price < 0) price = 0;
        } catch (NumberFormatException e) {
            return;
        }

        // The trade type is sent as lower-case text, "buy" or "sell"; the arguments after the
        // price are fixed values for this add action.
        PacketDistributor.sendToServer(new ShopEditPayload(
                "add_item", categoryName,
                selectedItemId.toString(), tradeType.name().toLowerCase(),
                price, -1, false, "", 1, ""));

        this.minecraft.setScreen(parentScreen);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int cx = this.width / 2;
        int cy = this.height / 2;
        int left = cx - POPUP_W / 2;
        int top = cy - POPUP_H / 2;

        guiGraphics.fill(0, 0, this.width, this.height, 0x00000000);

        // 绘制弹窗背景
        fillRoundedRect(guiGraphics, left, top, POPUP_W, POPUP_H, 0xFF333333);
        // A 1-pixel orange line along the top edge, inset 2 pixels to line up with the notched
        // corners of the background.
        guiGraphics.fill(left + 2, top, left + POPUP_W - 2, top + 1, 0xFFFFAA00);

        // 绘制 widgets
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // 标题
        FontUtil.drawAutoFitCentered(guiGraphics, this.font, "从背包选择物品", cx, top + 8, POPUP_W - 10, 0xFFFFAA);

        // 绘制物品栏
        int slotStartX = left + (POPUP_W - INV_COLS * (INV_SLOT_SIZE + 2)) / 2;
        int slotStartY = top + 26;

        for (int i = 0; i < 36; i++) {
            int col = i % INV_COLS;
            int row = i / INV_COLS;
            int sx = slotStartX + col * (INV_SLOT_SIZE + 2);
            int sy = slotStartY + row * (INV_SLOT_SIZE + 2);

            boolean hovered = mouseX >= sx && mouseX <= sx + INV_SLOT_SIZE
                    && mouseY >= sy && mouseY <= sy + INV_SLOT_SIZE;

            ItemStack stack = (inventoryItems != null) ? inventoryItems[i] : ItemStack.EMPTY;
            boolean isEmpty = stack == null || stack.isEmpty();

            // 槽位背景
            guiGraphics.fill(sx, sy, sx + INV_SLOT_SIZE, sy + INV_SLOT_SIZE, 0x66444444);

            // 物品
            if (!isEmpty) {
                // The item is drawn 4 pixels in from the slot corner whatever the slot size.
                guiGraphics.renderItem(stack, sx + 4, sy + 4);
            }

            // 选中高亮
            boolean isSelected = (selectedItemId != null && !isEmpty && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(selectedItemId));

            // Selection takes priority over hover; both overlays reach 1 pixel beyond the slot and
            // are drawn after the item, so they tint it.
            if (isSelected) {
                guiGraphics.fill(sx - 1, sy - 1, sx + INV_SLOT_SIZE + 1, sy + INV_SLOT_SIZE + 1, 0xAAFFAA00);
            } else if (hovered && !isEmpty) {
                guiGraphics.fill(sx - 1, sy - 1, sx + INV_SLOT_SIZE + 1, sy + INV_SLOT_SIZE + 1, 0x66FFFFFF);
            }
        }

        // 显示当前选中物品名称
        FontUtil.drawAutoFitText(guiGraphics, this.font, "选中: " + selectedItemName,
                left + 10, top + 155, POPUP_W - 20, 0xFFD700);

        // 标签
        FontUtil.drawAutoFitText(guiGraphics, this.font, "价格:", left + 15, top + 177, POPUP_W - 20, 0xFFFFFF);
        FontUtil.drawAutoFitText(guiGraphics, this.font, "类型:", left + 15, top + 202, POPUP_W - 20, 0xFFFFFF);

        // 提示
        FontUtil.drawAutoFitText(guiGraphics, this.font, "请在背包中选择一个物品", left + 15, top + POPUP_H - 20, POPUP_W - 30, 0x888888);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int cx = this.width / 2;
        int cy = this.height / 2;
        int left = cx - POPUP_W / 2;
        int top = cy - POPUP_H / 2;

        int slotStartX = left + (POPUP_W - INV_COLS * (INV_SLOT_SIZE + 2)) / 2;
        int slotStartY = top + 26;

        for (int i = 0; i < 36; i++) {
            int col = i % INV_COLS;
            int row = i / INV_COLS;
            int sx = slotStartX + col * (INV_SLOT_SIZE + 2);
            int sy = slotStartY + row * (INV_SLOT_SIZE + 2);

            // Bounds are inclusive on both sides, as in the hover test in render; the 2-pixel gap
            // keeps neighbouring slots from overlapping.
            if (mouseX >= sx && mouseX <= sx + INV_SLOT_SIZE
                    && mouseY >= sy && mouseY <= sy + INV_SLOT_SIZE) {
                ItemStack stack = (inventoryItems != null) ? inventoryItems[i] : ItemStack.EMPTY;
                if (stack != null && !stack.isEmpty()) {
                    selectedItemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                    selectedItemName = stack.getHoverName().getString();
                }
                // A click on any slot is consumed, even on an empty one, which keeps the current
                // selection and stops the click from reaching the widgets.
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Two overlapping rectangles, one inset 2 pixels horizontally and one inset vertically, leave
     * a 2 by 2 gap at each corner that reads as a rounded corner.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape goes back to the parent shop screen rather than closing the whole GUI.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.minecraft.setScreen(parentScreen);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the popup is open.
        return false;
    }
}
