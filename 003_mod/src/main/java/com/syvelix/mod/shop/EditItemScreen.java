/*
 * A popup for adding a new shop item to a category or editing an existing one, working alongside
 * the ShopScreen passed in as parent. A null entry selects add mode. Otherwise the entry's id,
 * price and trade type fill the fields, and a delete button is added. Saving or deleting sends a
 * ModNetwork.ShopEditPacket, switches back to parentScreen with m_91152_ and calls its
 * refreshFromConfig. Cancel and Escape switch back without sending anything. m_7856_ sets popupW
 * and popupH from a height-based scale, and the render pass reuses them.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EditItemScreen extends Screen {
    /**
     * These are only starting values; m_7856_ replaces both with scaled ones, so scale 1.0 gives
     * 240 by 172.
     */
    private int popupW = 240;
    private int popupH = 200;

    private final ShopScreen parentScreen;
    private final String categoryName;
    private final int itemIndex;
    private final ShopEntry originalEntry;
    private final boolean isAdding;

    private EditBox idBox;
    private EditBox priceBox;
    private ShopEntry.TradeType tradeType = ShopEntry.TradeType.BUY;

    public EditItemScreen(ShopScreen parent, String categoryName, int itemIndex, ShopEntry entry) {
        super(Component.m_237113_(entry == null ? "添加商品" : "编辑商品"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.itemIndex = itemIndex;
        this.originalEntry = entry;
        this.isAdding = entry == null;
    }

    @Override
    protected void m_7856_() {
        // 确保 minecraft 和 font 不为 null
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        // Only the popup size scales. The widget positions below stay fixed pixel offsets from
        // left and top.
        double scale = ShopUI.getScale(this.f_96544_);
        popupW = (int) Math.round(240 * scale);
        popupH = (int) Math.round(172 * scale);

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2 - 5;

        // 物品ID输入框
        idBox = new EditBox(f_96547_, left + 60, top + 40, 150, 16,
                Component.m_237113_("物品ID"));
        idBox.m_94182_(false);
        // New items start with the namespace prefix already typed. Edits show the full existing
        // id.
        idBox.m_94144_(originalEntry != null ? originalEntry.itemId().toString() : "minecraft:");
        m_142416_(idBox);

        // 价格输入框
        priceBox = new EditBox(f_96547_, left + 60, top + 90, 80, 16,
                Component.m_237113_("价格"));
        priceBox.m_94182_(false);
        priceBox.m_94144_(originalEntry != null ? String.valueOf(originalEntry.price()) : "1");
        m_142416_(priceBox);

        // 交易类型（点击切换）
        if (originalEntry != null) tradeType = originalEntry.tradeType();
        m_142416_(new ShopButton(left + 60, top + 115, 100, 20,
                Component.m_237113_("购买/出售"), btn -> {
            // The label stays generic until the first press. Each press flips between BUY and SELL
            // and rewrites the label to the new value.
            tradeType = tradeType == ShopEntry.TradeType.BUY ?
                    ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
            btn.m_93666_(Component.m_237113_(tradeType == ShopEntry.TradeType.BUY ? "当前: 购买" : "当前: 出售"));
        }));

        // 保存按钮
        m_142416_(new ShopButton(left + 30, top + 150, 60, 20,
                Component.m_237113_("保存"), btn -> saveItem()));

        // 删除按钮（仅编辑模式显示）
        if (!isAdding) {
            m_142416_(new ShopButton(left + 100, top + 150, 50, 20,
                    Component.m_237113_("删除"), btn -> {
                if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
                // Only the action, categoryName and itemIndex come from this screen; the other
                // arguments are fixed constants, the same as in the save packet.
                ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                        "remove_item", categoryName, "", "",
                        0, itemIndex, false, "", 1, "", "", 1));
                f_96541_.m_91152_(parentScreen);
                parentScreen.refreshFromConfig();
            }));
        }

        // 取消按钮
        m_142416_(new ShopButton(left + 160, top + 150, 50, 20,
                Component.m_237115_("gui.shop.cancel"), btn -> {
            if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
            f_96541_.m_91152_(parentScreen);
        }));
    }

    /**
     * Both fields are checked before anything is sent. If m_135820_ returns null for the id, or
     * the price is not an int, the method returns quietly and the popup stays open. A negative
     * price is clamped, so "-5" is sent as 0. "abc" or "99999999999" throws NumberFormatException
     * and nothing is sent.
     */
    private void saveItem() {
        String idStr = idBox.m_94155_().trim();
        ResourceLocation itemId = ResourceLocation.m_135820_(idStr);
        if (itemId == null) return;

        int price;
        try {
            price = Integer.parseInt(priceBox.m_94155_().trim());
            if (price < 0) price = 0;
        } catch (NumberFormatException e) {
            return;
        }

        // Add sends add_item with index -1; edit sends edit_item with the stored itemIndex. The
        // trade type is sent as lowercase text, buy or sell.
        String action = isAdding ? "add_item" : "edit_item";

        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
                action, categoryName, itemId.toString(),
                tradeType.name().toLowerCase(), price,
                isAdding ? -1 : itemIndex, false, "", 1, "", "", 1));

        f_96541_.m_91152_(parentScreen);
        parentScreen.refreshFromConfig();
    }

    /**
     * Darkens the whole screen behind the popup with one translucent black fill.
     */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0000000);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        if (f_96547_ == null) f_96547_ = Minecraft.m_91087_().f_91062_;

        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        int left = cx - popupW / 2;
        int top = cy - popupH / 2;

        // The panel is filled before super draws the widgets so they sit on top. The title,
        // outlines and labels come after, so nothing covers them.
        fillRoundedRect(guiGraphics, left, top, popupW, popupH, 0xFF333333);
        guiGraphics.m_280509_(left + 2, top, left + popupW - 2, top + 1, 0xFFFFAA00);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        // 标题
        String titleStr = isAdding ? "添加商品" : "编辑商品";
        FontUtil.drawAutoFitCentered(guiGraphics, f_96547_, titleStr, cx, top + 8, popupW - 10, 0xFFFFAA);

        // 边框
        drawBox(guiGraphics, left + 60, top + 40, 150, 16, idBox.m_93696_());
        drawBox(guiGraphics, left + 60, top + 90, 80, 16, priceBox.m_93696_());

        // 标签
        FontUtil.drawAutoFitText(guiGraphics, f_96547_, "物品ID:", left + 15, top + 42, 40, 0xFFFFFF);
        FontUtil.drawAutoFitText(guiGraphics, f_96547_, "价格:", left + 15, top + 92, 40, 0xFFFFFF);
        FontUtil.drawAutoFitText(guiGraphics, f_96547_, "类型:", left + 15, top + 117, 40, 0xFFFFFF);
    }

    /**
     * Draws the four one-pixel edges of a w by h box. Top and bottom are inset by 2 and the sides
     * are shortened by 2, leaving the corners open.
     */
    private void drawBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.m_280509_(x + 2, y, x + w - 2, y + 1, col);
        g.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.m_280509_(x, y + 2, x + 1, y + h - 2, col);
        g.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * Imitates rounded corners with two overlapping fills, one inset 2 pixels horizontally and one
     * inset 2 vertically. Only the 2 by 2 corner squares stay unpainted; for w 240 the first fill
     * spans x+2 to x+238.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // When no widget takes the click, each EditBox gets m_93692_(false), so clicking empty
        // popup space drops text focus.
        boolean handled = super.m_6375_(mx, my, button);
        if (!handled) {
            for (var widget : m_6702_()) {
                if (widget instanceof EditBox eb) eb.m_93692_(false);
            }
        }
        return handled;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape returns to parentScreen without saving and consumes the key, so the default key
        // handling never sees it.
        if (keyCode == 256) { // Escape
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
