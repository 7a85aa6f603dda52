/*
 * A form for adding or editing one command entry in a shop category. It has text fields for the
 * command, price, custom name and icon item id, a toggle for OP permission, and a button that
 * opens an item picker to choose the icon. Saving sends a ShopEditPacket to the server and returns
 * to the parent ShopScreen. A non-negative editIndex switches the title and makes save send
 * "edit_command"; a non-null editEntry prefills the fields. Setup computes every coordinate, and
 * the draw method reads them. Values chosen in the picker reach the form through the pending
 * fields, which setup applies after it rebuilds the widgets.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class AddCommandScreen extends Screen {

    /**
     * Pixel metrics and row coordinates, all derived in setup from the height-based scale and
     * reused by the draw method, so widget positions and drawn frames stay aligned.
     */
    private float scale;
    private int panelLeft, panelTop, panelW, panelH;
    private int cx, fieldW, boxH, btnH, btnW;
    private int commandBoxY, commandLabelY;
    private int priceBoxY, priceLabelY;
    private int opBtnY;
    private int iconBoxY, iconLabelY;
    private int nameBoxY, nameLabelY;
    private int saveBtnX, backBtnX, btnRowY;

    private final ShopScreen parentScreen;
    private final String categoryName;
    /**
     * -1 (from the short constructor) means add mode; any value >= 0 means edit mode, and save
     * sends it as the index.
     */
    private final int editIndex;
    /**
     * May be null; each prefill checks this for null separately from editIndex, so an edit index
     * with a null entry gives the edit title over empty fields.
     */
    private final ShopEntry editEntry;

    private EditBox commandBox;
    private EditBox priceBox;
    private EditBox iconBox;
    private EditBox nameBox;
    private boolean requireOp = false;

    // Pending data from picker return
    private String pendingFormCommand;
    private String pendingFormPrice;
    private String pendingFormName;
    private String pendingFormIcon;
    private boolean pendingFormRequireOp;
    /**
     * Set only by the picker callback and cleared once setup has restored the values, so the stash
     * applies to a single rebuild.
     */
    private boolean hasPendingForm;

    public AddCommandScreen(ShopScreen parent, String categoryName) {
        this(parent, categoryName, -1, null);
    }

    public AddCommandScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.m_237113_(editIndex >= 0 ? "编辑指令" : "添加指令"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;
        this.scale = (float) ShopUI.getScale(this.f_96544_);

        this.boxH = Math.round(16 * this.scale);
        this.btnH = Math.round(18 * this.scale);
        this.btnW = Math.round(60 * this.scale);

        // Width is at most 320*scale and screen width minus 20, but never below 260; for example,
        // a 250-wide screen gives maxW 230, so panelW is 260 and panelLeft is (250-260)/2 = -5.
        int maxW = Math.min(this.f_96543_ - 20, Math.round(320 * this.scale));
        this.panelW = Math.max(260, maxW);
        this.panelLeft = (this.f_96543_ - this.panelW) / 2;
        this.cx = this.panelLeft + this.panelW / 2;

        int pad = Math.round(15 * this.scale);
        this.fieldW = this.panelW - pad * 2;

        int titleAreaH = Math.round(24 * this.scale);
        int rowGap = Math.round(6 * this.scale);
        int fieldH = this.boxH + Math.round(14 * this.scale);
        int opRowH = Math.round(4 * this.scale) + this.btnH;
        int bottomRowH = this.btnH + Math.round(10 * this.scale);

        // At scale 1 the content is 24+30*3+6+22+28 = 170, so the height is 178 after the +8; it
        // is raised to the 200 floor and becomes 210 after the final +10.
        int totalContentH = titleAreaH + fieldH * 3 + rowGap + opRowH + bottomRowH;
        int maxPanelH = this.f_96544_ - 15;
        this.panelH = Math.min(Math.round(totalContentH) + 8, maxPanelH);
        this.panelH = Math.max(this.panelH, Math.round(200 * this.scale)) + 10;

        // The panel sits 15 px above centre but at least 10 from the top; if its bottom would pass
        // height-5 it is pulled up, and the 10 floor still wins when the panel is taller than the
        // screen.
        this.panelTop = Math.max(10, (this.f_96544_ - this.panelH) / 2 - 15);
        if (this.panelTop + this.panelH > this.f_96544_ - 5) {
            this.panelTop = this.f_96544_ - 5 - this.panelH;
            this.panelTop = Math.max(10, this.panelTop);
        }

        // === Row positions ===
        int curY = this.panelTop + Math.round(8 * this.scale);

        curY += Math.round(16 * this.scale);
        this.commandLabelY = curY;

        curY += Math.round(12 * this.scale);
        this.commandBoxY = curY;

        curY += this.boxH + Math.round(8 * this.scale);
        this.priceLabelY = curY;

        curY += Math.round(12 * this.scale);
        this.priceBoxY = curY;

        curY += this.boxH + Math.round(8 * this.scale);
        this.opBtnY = curY;

        curY += this.btnH + Math.round(8 * this.scale);
        this.nameLabelY = curY;

        curY += Math.round(12 * this.scale);
        this.nameBoxY = curY;

        curY += this.boxH + Math.round(8 * this.scale);
        this.iconLabelY = curY;

        curY += Math.round(12 * this.scale);
        this.iconBoxY = curY;

        curY += this.boxH + Math.round(10 * this.scale);
        this.btnRowY = curY;

        int lx = this.panelLeft + pad;

        // === Command EditBox ===
        commandBox = new EditBox(this.f_96547_, lx + Math.round(2 * this.scale), this.commandBoxY + 1,
            this.fieldW - Math.round(4 * this.scale), this.boxH - 2, Component.m_237113_(""));
        commandBox.m_94182_(false);
        commandBox.m_94199_(256);
        if (editEntry != null) {
            // For command entries the command text comes from extraData, and save sends it back in
            // the same position of the packet.
            commandBox.m_94144_(editEntry.extraData());
        }
        this.m_142416_(commandBox);

        // === Price EditBox (left) ===
        int priceW = Math.round(80 * this.scale);
        priceBox = new EditBox(this.f_96547_, lx + Math.round(2 * this.scale), this.priceBoxY + 1,
            priceW - Math.round(4 * this.scale), this.boxH - 2, Component.m_237113_(""));
        priceBox.m_94182_(false);
        // The filter accepts only digit strings, including the empty string, so no sign or letters
        // can be typed; an empty box still reaches save, where parsing fails.
        priceBox.m_94153_(s -> s.matches("\\d*"));
        if (editEntry != null) {
            priceBox.m_94144_(String.valueOf(editEntry.price()));
        }
        this.m_142416_(priceBox);

        // === OP permission toggle button ===
        requireOp = (editEntry != null) && editEntry.requireOp();
        this.m_142416_(new ShopButton(lx, opBtnY, Math.round(120 * scale), btnH,
            Component.m_237113_("OP权限: " + (requireOp ? "是" : "否")), btn -> {
            requireOp = !requireOp;
            btn.m_93666_(Component.m_237113_("OP权限: " + (requireOp ? "是" : "否")));
        }));

        // === Pick item for icon button (next to OP button) ===
        int pickerBtnX = lx + Math.round(120 * scale) + Math.round(4 * scale);
        int pickerBtnW = Math.round(100 * scale);
        this.m_142416_(new ShopButton(pickerBtnX, opBtnY, pickerBtnW, btnH,
            Component.m_237113_("选择物品作为贴图"), btn -> {
            if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
            // The picker gets this screen and a callback that only stashes the current field
            // values and the picked item's registry key. The widgets are rebuilt before the values
            // are shown again, so it does not write to them directly.
            f_96541_.m_91152_(new PlayerInventoryPickerScreen(this, stack -> {
                // Remember current form fields so init can restore them
                pendingFormCommand = commandBox.m_94155_();
                pendingFormPrice = priceBox.m_94155_();
                pendingFormName = nameBox.m_94155_();
                pendingFormRequireOp = requireOp;
                pendingFormIcon = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                hasPendingForm = true;
            }));
        }));

        // === Custom name EditBox ===
        nameBox = new EditBox(this.f_96547_, lx + Math.round(2 * this.scale), this.nameBoxY + 1,
            this.fieldW - Math.round(4 * this.scale), this.boxH - 2, Component.m_237113_(""));
        nameBox.m_94182_(false);
        nameBox.m_94199_(64);
        if (editEntry != null) {
            nameBox.m_94144_(editEntry.customName());
        }
        this.m_142416_(nameBox);

        // === Icon EditBox ===
        iconBox = new EditBox(this.f_96547_, lx + Math.round(2 * this.scale), this.iconBoxY + 1,
            this.fieldW - Math.round(4 * this.scale), this.boxH - 2, Component.m_237113_(""));
        iconBox.m_94182_(false);
        iconBox.m_94199_(256);
        if (editEntry != null) {
            iconBox.m_94144_(editEntry.itemId().toString());
        } else {
            // In add mode the icon defaults to the command block.
            iconBox.m_94144_("minecraft:command_block");
        }
        this.m_142416_(iconBox);

        // === Buttons ===
        this.saveBtnX = this.cx - btnW - Math.round(6 * this.scale);
        this.backBtnX = this.cx + Math.round(6 * this.scale);

        this.m_142416_(new ShopButton(this.saveBtnX, btnRowY, btnW, btnH, Component.m_237113_("保存"), btn -> save()));
        this.m_142416_(new ShopButton(this.backBtnX, btnRowY, btnW, btnH, Component.m_237113_("返回"), btn -> {
            if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
            // Going back discards the form without sending anything.
            this.f_96541_.m_91152_(parentScreen);
        }));

        // If returning from picker with pending form data, restore it
        if (hasPendingForm) {
            commandBox.m_94144_(pendingFormCommand);
            priceBox.m_94144_(pendingFormPrice);
            iconBox.m_94144_(pendingFormIcon);
            nameBox.m_94144_(pendingFormName);
            requireOp = pendingFormRequireOp;
            // Update OP button text
            for (var w : this.m_6702_()) {
                if (w instanceof ShopButton sb && sb.m_6035_().getString().startsWith("OP权限")) {
                    sb.m_93666_(Component.m_237113_("OP权限: " + (requireOp ? "是" : "否")));
                }
            }
            hasPendingForm = false;
        }
    }

    private void save() {
        // Save returns silently, staying on this screen, when the trimmed command is empty or the
        // price will not parse as an int, e.g. "" or "99999999999".
        String cmd = commandBox.m_94155_().trim();
        if (cmd.isEmpty()) return;
        int price;
        try {
            price = Integer.parseInt(priceBox.m_94155_());
            if (price < 0) price = 0;
        } catch (NumberFormatException e) {
            return;
        }

        // If the icon text does not parse and the call yields null, the command block id is used
        // instead.
        ResourceLocation icon = ResourceLocation.m_135820_(iconBox.m_94155_().trim());
        if (icon == null) icon = new ResourceLocation("minecraft:command_block");

        if (f_96541_ == null) f_96541_ = Minecraft.m_91087_();
        String action = (editIndex >= 0) ? "edit_command" : "add_command";
        // Add mode sends index 0.
        int idx = (editIndex >= 0) ? editIndex : 0;
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.ShopEditPacket(
            action, categoryName, cmd, "", price,
            idx, requireOp, icon.toString(), 1,
            nameBox.m_94155_().trim(), "", 1
        ));
        // The parent is shown and refreshFromConfig is called right after sending, without waiting
        // for any server reply.
        f_96541_.m_91152_(parentScreen);
        parentScreen.refreshFromConfig();
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The whole screen is covered with translucent black (alpha 0xC0).
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0000000);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
        if (this.f_96547_ == null) this.f_96547_ = Minecraft.m_91087_().f_91062_;

        // The panel and its one-pixel orange top line are drawn first, then the widgets via super,
        // and then the title, frames and labels, so those appear over the widgets.
        fillRoundedRect(guiGraphics, this.panelLeft, this.panelTop, this.panelW, this.panelH, 0xFF333333);
        guiGraphics.m_280509_(this.panelLeft + 2, this.panelTop,
            this.panelLeft + this.panelW - 2, this.panelTop + 1, 0xFFFFAA00);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        FontUtil.drawAutoFitCentered(guiGraphics, this.f_96547_, this.f_96539_.getString(), this.cx,
            this.panelTop + Math.round(8 * this.scale), this.panelW - 10, 0xFFFFAA);

        // This must match pad in setup (15*scale) so the labels and frames line up with the edit
        // boxes.
        int lx = this.panelLeft + Math.round(15 * this.scale);

        // Command
        drawStyledBox(guiGraphics, lx, this.commandBoxY, this.fieldW, this.boxH, commandBox.m_93696_());
        FontUtil.drawAutoFitText(guiGraphics, this.f_96547_, "指令 (不含/):", lx,
            this.commandLabelY, this.fieldW, 0xFFFFFF);

        // Price
        int priceW = Math.round(80 * this.scale);
        drawStyledBox(guiGraphics, lx, this.priceBoxY, priceW, this.boxH, priceBox.m_93696_());
        FontUtil.drawAutoFitText(guiGraphics, this.f_96547_, "价格:", lx,
            this.priceLabelY, this.fieldW, 0xFFFFFF);

        // Icon
        drawStyledBox(guiGraphics, lx, this.iconBoxY, this.fieldW, this.boxH, iconBox.m_93696_());
        FontUtil.drawAutoFitText(guiGraphics, this.f_96547_, "图标物品ID:", lx,
            this.iconLabelY, this.fieldW, 0xFFFFFF);

        // Custom name
        drawStyledBox(guiGraphics, lx, this.nameBoxY, this.fieldW, this.boxH, nameBox.m_93696_());
        FontUtil.drawAutoFitText(guiGraphics, this.f_96547_, "自定义名称:", lx,
            this.nameLabelY, this.fieldW, 0xFFFFFF);
        // The grey hint shows only while the name box is empty and unfocused.
        if (nameBox.m_94155_().isEmpty() && !nameBox.m_93696_()) {
            FontUtil.drawAutoFitText(guiGraphics, this.f_96547_, "可选，留空则默认显示指令",
                lx + Math.round(6 * this.scale), this.nameBoxY + Math.round(3 * this.scale),
                this.fieldW - Math.round(12 * this.scale), 0x777777);
        }
    }

    /**
     * Draws four 1-pixel edges, stopping 2 px short of each corner. The colour is brighter when
     * focused, and both colours use alpha 0x55.
     */
    private void drawStyledBox(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        guiGraphics.m_280509_(x + 2, y, x + w - 2, y + 1, col);
        guiGraphics.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, col);
        guiGraphics.m_280509_(x, y + 2, x + 1, y + h - 2, col);
        guiGraphics.m_280509_(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        // A click that no widget handled removes focus from every edit box, so clicking empty
        // space ends text entry.
        if (!handled) {
            for (var w : this.m_6702_()) {
                if (w instanceof EditBox eb) eb.m_93692_(false);
            }
        }
        return handled;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape (GLFW code 256) returns to the parent without saving, the same as the back
        // button.
        if (keyCode == 256) {
            if (this.f_96541_ == null) this.f_96541_ = Minecraft.m_91087_();
            this.f_96541_.m_91152_(parentScreen);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Two overlapping rectangles, one narrowed by 2 px and one shortened by 2 px, leave a 2x2
     * notch at each corner to suggest rounded corners.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x + 2, y, x + w - 2, y + h, color);
        g.m_280509_(x, y + 2, x + w, y + h - 2, color);
    }
}
