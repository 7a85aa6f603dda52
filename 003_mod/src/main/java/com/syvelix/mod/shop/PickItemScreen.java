/*
 * Lets a shop editor pick an item from a snapshot of the player's first 36 inventory slots, set a
 * price and a buy or sell mode, and send an add-item edit for one category to the server. Widget
 * setup sizes the popup from a scale factor and copies the inventory. Drawing and click handling
 * then each recompute the same slot grid, so the two must stay identical. Clicking a filled slot
 * records the item's registry id and display name, which drawing uses for the highlight and the
 * selection label. Cancelling, key 256 and a successful save all return to the parent screen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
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

public class PickItemScreen extends Screen {

    /**
     * These defaults are the unscaled sizes; widget setup replaces them with scaled values.
     */
    private int popupW = 360;
    private int popupH = 290;

    private static final int INV_COLS = 9;
    /**
     * Side of one slot in pixels; slots are laid out on a pitch of this value plus 2.
     */
    private int invSlotSize = 24;

    private final ShopScreen parentScreen;
    private final String categoryName;

    /**
     * Stays null until a filled slot is clicked, and saving does nothing while it is null.
     */
    private ResourceLocation selectedItemId;
    private String selectedItemName = "";
    private EditBox priceBox;
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.BUY;
    private ItemStack[] inventoryItems;

    public PickItemScreen(ShopScreen parent, String categoryName) {
        super(Component.m_237113_("添加商品"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    @Override
    protected void m_7856_() {
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null) f_96547_ = Minecraft.m_91087_().f_91062_;
        // Only the popup and slot sizes are scaled; the price box and buttons below use fixed
        // pixel offsets from the popup corner.
        double scale = ShopUI.getScale(f_96544_);
        popupW = (int) Math.round(360 * scale);
        popupH = (int) Math.round(290 * scale);
        invSlotSize = (int) Math.round(24 * scale);

        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        // Copies the stacks in slots 0 to 35 once, so the grid shows the inventory as it was when
        // the widgets were built. With no player, every entry stays null and is drawn as empty.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        inventoryItems = new ItemStack[36];
        if (player != null) {
            for (int i = 0; i < 36; i++) {
                inventoryItems[i] = player.m_150109_().f_35974_.get(i);
            }
        }

        priceBox = new EditBox(f_96547_, left + 55, top + 175, 100, 16, Component.m_237113_("价格"));
        priceBox.m_94144_("1");
        m_142416_(priceBox);

        // Toggles between BUY and SELL. The label stays generic until the first click, after which
        // it names the current mode.
        m_142416_(new ShopButton(left + 55, top + 200, 100, 20, Component.m_237113_("购买/出售"),
                btn -> {
            tradeType = (tradeType == ShopEntry.TradeType.BUY) ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
            btn.m_93666_(Component.m_237113_(tradeType == ShopEntry.TradeType.BUY ? "当前: 购买" : "当前: 出售"));
        }));

        m_142416_(new ShopButton(left + 70, top + 235, 60, 20, Component.m_237113_("保存"), btn -> saveItem()));
        m_142416_(new ShopButton(left + 150, top + 235, 60, 20, Component.m_237115_("gui.shop.cancel"),
                btn -> { if (f_96541_ == null) f_96541_ = Minecraft.m_91087_(); f_96541_.m_91152_(parentScreen); }));
    }

    private void saveItem() {
        if (selectedItemId == null) return;
        int price;
        try {
            // The text is trimmed so surrounding spaces still parse. Negative prices become 0, and
            // non-numeric text cancels the save with the popup still open.
            price = Integer.parseInt(priceBox.m_94155_().trim());
            if (price < 0) price = 0;
        } catch (NumberFormatException e) { return; }
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();

        // The trade type is sent lower-cased, e.g. SELL becomes "sell". The remaining fixed
        // arguments are the same for every added item.
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                "add_item",
                categoryName,
                selectedItemId.toString(),
                tradeType.name().toLowerCase(),
                price,
                -1,
                false,
                "",
                1,
                "",
                "",
                1
        ));

        f_96541_.m_91152_(parentScreen);
    }

    /**
     * The fill colour has zero alpha, so this draw leaves whatever is behind the popup unchanged.
     */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0x00000000);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null) f_96547_ = Minecraft.m_91087_().f_91062_;

        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        fillRoundedRect(guiGraphics, left, top, popupW, popupH, 0xFF333333);
        guiGraphics.m_280509_(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        // Widgets are drawn before the title and the grid, so anything drawn after them can
        // overlay them.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, "从背包选择物品", cx, top + 8, popupW - 10, 0xFFFFAA);

        // Centres the 9-column grid. At scale 1 the pitch is 26 and the grid is 234 wide, so it
        // starts (360 - 234) / 2 = 63 px from the popup's left edge.
        int slotStartX = left + (popupW - INV_COLS * (invSlotSize + 2)) / 2;
        int slotStartY = top + 26;
        for (int i = 0; i < 36; i++) {
            int col = i % 9;
            int row = i / 9;
            int sx = slotStartX + col * (invSlotSize + 2);
            int sy = slotStartY + row * (invSlotSize + 2);

            // The bounds are inclusive on both sides, matching the click test.
            boolean hovered = mouseX >= sx && mouseX <= sx + invSlotSize && mouseY >= sy && mouseY <= sy + invSlotSize;
            ItemStack stack = (inventoryItems != null) ? inventoryItems[i] : ItemStack.f_41583_;
            boolean isEmpty = stack == null || stack.m_41619_();

            guiGraphics.m_280509_(sx, sy, sx + invSlotSize, sy + invSlotSize, 0x66444444);

            if (!isEmpty) {
                // The item icon is inset 4 px from the slot corner.
                guiGraphics.m_280480_(stack, sx + 4, sy + 4);
            }

            // Matches by item registry id, so every slot holding that item type is highlighted,
            // not only the one that was clicked.
            boolean isSelected = selectedItemId != null && !isEmpty &&
                    net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(selectedItemId);
            if (isSelected) {
                // The highlight is drawn after the item, so its translucent colour tints the icon.
                guiGraphics.m_280509_(sx - 1, sy - 1, sx + invSlotSize + 1, sy + invSlotSize + 1, 0xAAFFAA00);
            } else if (hovered && !isEmpty) {
                guiGraphics.m_280509_(sx - 1, sy - 1, sx + invSlotSize + 1, sy + invSlotSize + 1, 0x66FFFFFF);
            }
        }

        FontUtil.drawAutoFitText(guiGraphics, f_96547_, "选中: " + selectedItemName, left + 10, top + 155, popupW - 20, 0xFFD700);

        FontUtil.drawAutoFitText(guiGraphics, f_96547_, "\u4ef7\u683c:", left + 15, top + 177, popupW - 20, 0xFFFFFF);
        FontUtil.drawAutoFitText(guiGraphics, f_96547_, "\u7c7b\u578b:", left + 15, top + 202, popupW - 20, 0xFFFFFF);

        FontUtil.drawAutoFitText(guiGraphics, f_96547_, "请在背包中选择一个物品", left + 15, top + popupH - 20, popupW - 30, 0x888888);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        int slotStartX = left + (popupW - INV_COLS * (invSlotSize + 2)) / 2;
        int slotStartY = top + 26;

        for (int i = 0; i < 36; i++) {
            int col = i % 9;
            int row = i / 9;
            int sx = slotStartX + col * (invSlotSize + 2);
            int sy = slotStartY + row * (invSlotSize + 2);

            if (mouseX >= sx && mouseX <= sx + invSlotSize && mouseY >= sy && mouseY <= sy + invSlotSize) {
                ItemStack stack = (inventoryItems != null) ? inventoryItems[i] : ItemStack.f_41583_;
                if (stack != null && !stack.m_41619_()) {
                    selectedItemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
                    selectedItemName = stack.m_41786_().getString();
                }
                return true;
            }
        }

        // Clicks outside the grid go on to the widgets.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Same two-rectangle fill as the confirm popup, leaving each 2×2 corner empty.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key code 256 returns to the parent screen and consumes the key instead of passing it on
        // to the default handling.
        if (keyCode == 256) {
            if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
            f_96541_.m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
