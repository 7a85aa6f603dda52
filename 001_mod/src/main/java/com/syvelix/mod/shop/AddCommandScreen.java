/*
 * Lets the player build or edit a shop entry that runs a command. It collects the command text, a
 * digit-only price, an OP-permission toggle, an optional display name and an icon item id, then
 * sends them to the server as a ShopEditPayload with action add_command or edit_command. A
 * negative editIndex with a null editEntry means a new entry; otherwise init pre-fills every field
 * from editEntry. init lays out all rows top-down into the stored Y fields, and render reuses
 * those same fields to draw labels and outlines around the borderless edit boxes. Picking an icon
 * switches to an inventory picker, and the typed values are restored from the saved* fields when
 * init runs again on return.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class AddCommandScreen extends Screen {

    /**
     * Scale factor from ShopUI.getScale(height); every pixel size below is a base size multiplied
     * by it and rounded.
     */
    private float sf;
    private int panelLeft, panelTop, panelW, panelH, cx;
    private int fieldW, boxH, btnH, btnW;
    /**
     * Y coordinates computed in init and read by render; they stay valid until the next init, such
     * as after a resize.
     */
    private int commandBoxY, commandLabelY;
    private int priceBoxY, priceLabelY;
    private int opBtnY;
    private int iconBoxY, iconLabelY;
    private int nameBoxY, nameLabelY;
    private int saveBtnX, backBtnX, btnRowY;

    private final ShopScreen parentScreen;
    private final String categoryName;

    private EditBox commandBox;
    private EditBox priceBox;
    private EditBox iconBox;   // 图标物品ID
    private EditBox nameBox;   // 自定义名称
    /**
     * Current OP toggle; both the button label and the payload read it.
     */
    private boolean requireOp = false;

    /**
     * Index of the entry to replace; -1 selects the add flow and also picks the title.
     */
    private final int editIndex;
    private final ShopEntry editEntry;

    // 打开物品选择前保存的输入，返回后在 init 中恢复
    private String savedCmd;
    /**
     * savedCmd doubles as the flag that a restore is pending; the other saved fields are read only
     * when it is non-null.
     */
    private String savedPrice;
    private String savedName;
    private String savedIcon;
    private boolean savedOp;

    public AddCommandScreen(ShopScreen parent, String categoryName) {
        this(parent, categoryName, -1, null);
    }

    public AddCommandScreen(ShopScreen parent, String categoryName, int editIndex, ShopEntry editEntry) {
        super(Component.literal(editIndex >= 0 ? "编辑指令" : "添加指令"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.editIndex = editIndex;
        this.editEntry = editEntry;
    }

    @Override
    protected void init() {
        super.init();
        sf = (float) ShopUI.getScale(height);
        boxH = Math.round(16f * sf);
        btnH = Math.round(18f * sf);
        btnW = Math.round(60f * sf);
        // Panel width is at most 320 scaled px and 20 less than the screen, but never below 260,
        // so a screen narrower than 260 gets a wider panel. E.g. sf 1, width 400: maxW 320, panelW
        // 320, panelLeft 40, cx 200.
        int maxW = Math.min(width - 20, Math.round(320f * sf));
        panelW = Math.max(260, maxW);
        panelLeft = (width - panelW) / 2;
        cx = panelLeft + panelW / 2;

        int pad = Math.round(15f * sf);
        fieldW = panelW - pad * 2;

        // 精确计算所有内容所需高度
        int titleAreaH = Math.round(24f * sf);           // 标题 + 间距
        int fieldH = boxH + Math.round(14f * sf);         // 标签 + 输入框 每个字段
        int opRowH = Math.round(4f * sf) + btnH;          // OP按钮 + 间距
        int bottomRowH = btnH + Math.round(10f * sf);     // 底部按钮 + 间距
        // 总高 = 标题 + commandBox(标签+框) + priceBox(标签+框) + OP按钮 + 图标(标签+框) + 自定义名称(标签+框) + 底部按钮 + 上下边距
        int fieldRowH = Math.round(12f * sf) + boxH + Math.round(8f * sf); // 每个字段的纯高度
        // Four identical field rows plus the OP row and the bottom buttons. At sf 1: 24 + 4·36 +
        // 22 + 28 = 218, so panelH = min(236, height − 15), then raised to at least 200.
        int totalContentH = titleAreaH + fieldRowH * 4 + opRowH + bottomRowH;
        int maxPanelH = height - 15;
        panelH = Math.min(Math.round(totalContentH) + 18, maxPanelH);
        panelH = Math.max(panelH, Math.round(200f * sf));
        panelTop = (height - panelH) / 2;
        // E.g. height 300: (300 − 236) / 2 = 32, shifted up to 17; 17 + 236 = 253 stays within
        // 295, so the clamp below doesn't fire.
        panelTop = Math.max(10, panelTop - 15); // 稍微上移留出底部空间
        // 确保底部不超出屏幕
        if (panelTop + panelH > height - 5) {
            panelTop = height - 5 - panelH;
            panelTop = Math.max(10, panelTop);
        }

        // curY walks down the panel assigning each row's label and box Y in the order command,
        // price, OP buttons, name, icon, then save/back. At sf 1 with panelTop 17: command 41/53,
        // price 77/89, OP row 113, name 139/151, icon 175/187, buttons 213.
        int curY = panelTop + Math.round(8f * sf); // 标题

        // 指令区域
        curY += Math.round(16f * sf); // 标题文字高度
        commandLabelY = curY;
        curY += Math.round(12f * sf);
        commandBoxY = curY;
        curY += boxH + Math.round(8f * sf);

        // 价格区域
        priceLabelY = curY;
        curY += Math.round(12f * sf);
        priceBoxY = curY;
        curY += boxH + Math.round(8f * sf);

        // OP按钮区域
        opBtnY = curY;
        curY += btnH + Math.round(8f * sf);

        // 自定义名称区域
        nameLabelY = curY;
        curY += Math.round(12f * sf);
        nameBoxY = curY;
        curY += boxH + Math.round(8f * sf);

        // 图标物品区域
        iconLabelY = curY;
        curY += Math.round(12f * sf);
        iconBoxY = curY;
        curY += boxH + Math.round(10f * sf);

        btnRowY = curY;

        int lx = panelLeft + pad;
        // Boxes are borderless and inset 2 scaled px and 1 px inside the outline that
        // drawStyledBox paints in render, so their width and height shrink to match.
        commandBox = new EditBox(font, lx + Math.round(2f * sf), commandBoxY + 1,
                fieldW - Math.round(4f * sf), boxH - 2, Component.literal(""));
        commandBox.setBordered(false);
        commandBox.setMaxLength(256);
        if (editEntry != null) commandBox.setValue(editEntry.extraData());
        addRenderableWidget(commandBox);

        // 价格
        int priceW = Math.round(80f * sf);
        priceBox = new EditBox(font, lx + Math.round(2f * sf), priceBoxY + 1,
                priceW - Math.round(4f * sf), boxH - 2, Component.literal(""));
        priceBox.setBordered(false);
        // The filter admits only digits, including the empty string, so the box can never hold a
        // sign; an empty value is rejected later in save.
        priceBox.setFilter(s -> s.matches("\\d*"));
        if (editEntry != null) priceBox.setValue(String.valueOf(editEntry.price()));
        addRenderableWidget(priceBox);

        // OP按钮
        if (editEntry != null) requireOp = editEntry.requireOp();
        addRenderableWidget(new ShopButton(lx, opBtnY, Math.round(120f * sf), btnH,
                Component.literal("OP权限: " + (requireOp ? "是" : "否")),
                btn -> { requireOp = !requireOp; btn.setMessage(Component.literal("OP权限: " + (requireOp ? "是" : "否"))); }));

        // 选择物品按钮
        int pickerBtnX = lx + Math.round(120f * sf) + Math.round(4f * sf);
        int pickerBtnW = Math.round(100f * sf);
        addRenderableWidget(new ShopButton(pickerBtnX, opBtnY, pickerBtnW, btnH,
                Component.literal("选择物品作为贴图"),
                btn -> {
                    // Typed values are snapshotted because coming back re-runs init, which
                    // rebuilds every box. nameBox is created further down, but this lambda only
                    // runs on click, after init has finished.
                    savedCmd = commandBox.getValue();
                    savedPrice = priceBox.getValue();
                    savedName = nameBox.getValue();
                    savedOp = requireOp;
                    // Cleared so a picker closed without a choice leaves the icon box at whatever
                    // value init assigns.
                    savedIcon = null;
                    minecraft.setScreen(new PlayerInventoryPickerScreen(this, stack -> {
                        // Stores the registry id of the chosen stack's item, e.g.
                        // minecraft:diamond, for init to place in iconBox.
                        savedIcon = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                    }));
                }));

        // 自定义名称
        nameBox = new EditBox(font, lx + Math.round(2f * sf), nameBoxY + 1,
                fieldW - Math.round(4f * sf), boxH - 2, Component.literal(""));
        nameBox.setBordered(false);
        nameBox.setMaxLength(64);
        if (editEntry != null) nameBox.setValue(editEntry.customName());
        addRenderableWidget(nameBox);

        // 图标物品ID
        iconBox = new EditBox(font, lx + Math.round(2f * sf), iconBoxY + 1,
                fieldW - Math.round(4f * sf), boxH - 2, Component.literal(""));
        iconBox.setBordered(false);
        iconBox.setMaxLength(256);
        if (editEntry != null) iconBox.setValue(editEntry.itemId().toString());
        else iconBox.setValue("minecraft:command_block");
        addRenderableWidget(iconBox);

        // 恢复物品选择返回后的值
        if (savedCmd != null) {
            commandBox.setValue(savedCmd);
            priceBox.setValue(savedPrice);
            nameBox.setValue(savedName);
            requireOp = savedOp;
            if (savedIcon != null) iconBox.setValue(savedIcon);
            // 更新 OP 按钮标签
            for (var w : children()) {
                if (w instanceof ShopButton sb && sb.getMessage().getString().startsWith("OP权限:")) {
                    sb.setMessage(Component.literal("OP权限: " + (requireOp ? "是" : "否")));
                    break;
                }
            }
            savedCmd = null;
        }

        // 保存 / 返回 按钮
        saveBtnX = cx - btnW - Math.round(6f * sf);
        backBtnX = cx + Math.round(6f * sf);
        addRenderableWidget(new ShopButton(saveBtnX, btnRowY, btnW, btnH,
                Component.literal("保存"), btn -> save()));
        addRenderableWidget(new ShopButton(backBtnX, btnRowY, btnW, btnH,
                Component.literal("返回"), btn -> minecraft.setScreen(parentScreen)));
    }

    private void save() {
        // An empty or all-blank command aborts silently and leaves the screen open.
        String cmd = commandBox.getValue().trim();
        if (cmd.isEmpty()) return;
        int price;
        // Parsing fails for an empty box or for digits beyond int range, and then nothing is sent;
        // negatives are clamped to 0.
        try { price = Integer.parseInt(priceBox.getValue()); if (price < 0) price = 0; } catch (NumberFormatException e) { return; }

        // An unparseable icon id falls back to minecraft:command_block instead of blocking the
        // save.
        ResourceLocation icon = ResourceLocation.tryParse(iconBox.getValue().trim());
        if (icon == null) icon = ResourceLocation.withDefaultNamespace("command_block");

        String action = editIndex >= 0 ? "edit_command" : "add_command";
        // New entries send index 0 because editIndex is clamped; the action string tells the
        // server whether to add or replace.
        PacketDistributor.sendToServer(new ShopEditPayload(action, categoryName, cmd, "",
                price, Math.max(0, editIndex), requireOp, icon.toString(), 1, nameBox.getValue().trim()));

        minecraft.setScreen(parentScreen);
        // Called after switching back so the shop screen reloads its entries.
        parentScreen.refreshFromConfig();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // 空方法 — 不调用 super，阻止全局模糊效果，背景保持透明让 ShopScreen 透出
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) { // 使用 FontUtil 居中
        // Order matters: the panel goes first, then widgets via super.render, then the title,
        // labels and outlines on top.
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        super.render(g, mx, my, pt);

        // 标题居中（使用 FontUtil 自适应）
        FontUtil.drawAutoFitCentered(g, font, this.title.getString(), cx, panelTop + Math.round(8f * sf), panelW - 10, 0xFFFFAA);

        int lx = panelLeft + Math.round(15f * sf);

        drawStyledBox(g, lx, commandBoxY, fieldW, boxH, commandBox.isFocused());
        FontUtil.drawAutoFitText(g, font, "指令 (不含/):", lx, commandLabelY, fieldW, 0xFFFFFF);

        int priceW = Math.round(80f * sf);
        drawStyledBox(g, lx, priceBoxY, priceW, boxH, priceBox.isFocused());
        FontUtil.drawAutoFitText(g, font, "价格:", lx, priceLabelY, fieldW, 0xFFFFFF);

        drawStyledBox(g, lx, iconBoxY, fieldW, boxH, iconBox.isFocused());
        FontUtil.drawAutoFitText(g, font, "图标物品ID:", lx, iconLabelY, fieldW, 0xFFFFFF);

        drawStyledBox(g, lx, nameBoxY, fieldW, boxH, nameBox.isFocused());
        FontUtil.drawAutoFitText(g, font, "自定义名称:", lx, nameLabelY, fieldW, 0xFFFFFF);

        // 名称占位提示（使用自适应字体）
        if (nameBox.getValue().isEmpty() && !nameBox.isFocused()) {
            FontUtil.drawAutoFitText(g, font, "可选，留空则默认显示指令", lx + Math.round(6f * sf),
                    nameBoxY + Math.round(3f * sf), fieldW - Math.round(12f * sf), 0x777777);
        }
    }

    private void drawStyledBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        // The outline is brighter when focused; each edge stops 2 px short of the corners to
        // suggest rounding.
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    /**
     * A click that no widget handled drops focus from every edit box.
     */
    @Override public boolean mouseClicked(double mx, double my, int button) {
        boolean handled = super.mouseClicked(mx, my, button);
        if (!handled) for (var w : this.children())
            if (w instanceof EditBox eb) eb.setFocused(false);
        return handled;
    }

    @Override public boolean keyPressed(int kc, int sc, int mod) {
        // 256 is the GLFW Escape key; it returns to the shop screen instead of closing to the
        // game.
        if (kc == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(kc, sc, mod);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Two overlapping fills leave each 2×2 corner empty, giving a rounded look.
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
