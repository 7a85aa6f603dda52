/*
 * Client screen that collects a command, a digit-only price, an OP toggle, an optional display
 * name and an icon item id, then sends them to the server as an "add_command" ShopEditPayload for
 * the category it was opened with. init works out every position from a scale factor based on
 * screen height. It also rebuilds the edit boxes, copying in the text from the previous boxes.
 * render paints the panel and the frames behind the borderless boxes, then the widgets, then the
 * labels. Back, Escape and a successful save all return to the parent ShopScreen.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.shop.network.ShopEditPayload;
import com.syvelix.mod.util.FontUtil;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class AddCommandScreen extends Screen {
    /**
     * Scale factor from ShopUI.getScale for the current height; every pixel size in init and
     * render is a base value multiplied by it and rounded.
     */
    private float sf;
    private int panelLeft, panelTop, panelW, panelH, cx;
    private int fieldW, boxH, btnH, btnW;
    
    // Layout variables
    private int commandBoxY, commandLabelY;
    private int priceBoxY, priceLabelY;
    private int opBtnY;
    private int iconBoxY, iconLabelY;
    private int nameBoxY, nameLabelY;
    
    private int saveBtnX, backBtnX, btnRowY;
    
    /**
     * Screen shown again on Back, Escape or after a save; a save also calls its refreshFromConfig.
     */
    private final ShopScreen parentScreen;
    private final String categoryName;
    
    private EditBox commandBox, priceBox, iconBox, nameBox;
    /**
     * Kept as a field rather than rebuilt in init, so the OP choice survives a resize or a trip to
     * the item picker.
     */
    private boolean requireOp = false;

    public AddCommandScreen(ShopScreen parent, String categoryName) {
        super(Component.literal("添加指令"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
    }

    @Override
    protected void init() {
        super.init();
        sf = (float) ShopUI.getScale(height);
        
        boxH = Math.round(16 * sf);
        btnH = Math.round(18 * sf);
        btnW = Math.round(60 * sf);
        
        int maxW = Math.min(width - 20, Math.round(320 * sf));
        // Width is the smaller of the screen minus 20 and 320 scaled, but never under 260; with sf
        // 1, a 400 wide screen gives 320 and a 250 wide screen gives 260.
        panelW = Math.max(260, maxW);
        panelLeft = (width - panelW) / 2;
        cx = panelLeft + panelW / 2;
        
        int pad = Math.round(15 * sf);
        fieldW = panelW - pad * 2;
        
        // Calculate Content Height
        int titleAreaH = Math.round(24 * sf);
        // Title -> Gap -> 3 Fields -> Gap -> OP Row -> Gap -> Bottom Row
        int rowGap = Math.round(6 * sf);
        int fieldH = boxH + Math.round(14 * sf); // Box + Label
        
        // Row 3: OP + Picker (Side by Side)
        int opRowH = Math.round(4 * sf) + btnH; // Gap + Btn
        
        int bottomRowH = btnH + Math.round(10 * sf);
        // With sf 1 this sums 24 + 3×30 + 6 + 22 + 28 = 170, so panelH becomes 178 (capped at
        // height minus 15) and is then raised to the scaled minimum of 200.
        int totalContentH = titleAreaH + (fieldH * 3) + rowGap + opRowH + bottomRowH;
        
        int maxPanelH = height - 15;
        this.panelH = Math.min(Math.round(totalContentH) + 8, maxPanelH);
        this.panelH = Math.max(panelH, Math.round(200 * sf)); // Min 200
        
        // Offset up slightly
        panelTop = Math.max(10, (height - panelH) / 2 - 15);
        // The centred top is lifted 15 and kept at least 10; if the panel would then end within 5
        // of the bottom, it is moved up to end there, still not above 10.
        if (panelTop + panelH > height - 5) {
            panelTop = Math.max(10, height - 5 - panelH);
        }

        // Layout
        int curY = panelTop + Math.round(8 * sf);
        
        // Rows stack downward from here; with sf 1 and panel top T, the command label is at T+24
        // and its box at T+36, price at T+60/T+72, the OP row at T+96, name at T+122/T+134, icon
        // at T+158/T+170 and the button row at T+196.
        curY += Math.round(16 * sf); // Title Height
        
        // 1. Command
        commandLabelY = curY;
        curY += Math.round(12 * sf);
        commandBoxY = curY;
        curY += boxH + Math.round(8 * sf); // Gap
        
        // 2. Price
        priceLabelY = curY;
        curY += Math.round(12 * sf);
        priceBoxY = curY;
        curY += boxH + Math.round(8 * sf); // Gap
        
        // 3. OP Row
        // "OP权限: 是/否" + "选择物品作为贴图"
        opBtnY = curY;
        curY += btnH + Math.round(8 * sf); // Gap
        
        // 4. Name
        nameLabelY = curY;
        curY += Math.round(12 * sf);
        nameBoxY = curY;
        curY += boxH + Math.round(8 * sf); // Gap
        
        // 5. Icon (Texture)
        iconLabelY = curY;
        curY += Math.round(12 * sf);
        iconBoxY = curY;
        curY += boxH + Math.round(10 * sf); // Gap
        
        // 6. Buttons
        this.btnRowY = curY;
        
        // Init EditBoxes
        int lx = panelLeft + pad;
        // init runs again on each resize and whenever this screen is set again after the picker,
        // replacing all widgets. The old boxes' text is therefore read first and put into the new
        // boxes. On first open the icon defaults to the command block id.
        String prevCommand = commandBox != null ? commandBox.getValue() : "";
        String prevPrice = priceBox != null ? priceBox.getValue() : "";
        String prevName = nameBox != null ? nameBox.getValue() : "";
        String prevIcon = iconBox != null ? iconBox.getValue() : "minecraft:command_block";
        
        // 1. Command
        commandBox = new EditBox(this.font, lx + Math.round(2 * sf), commandBoxY + 1, fieldW - Math.round(4 * sf), boxH - 2, Component.literal(""));
        // Each box is drawn without its own border, inset 2 scaled px and 1px inside the frame
        // that render draws with drawStyledBox.
        commandBox.setBordered(false);
        commandBox.setMaxLength(256);
        commandBox.setValue(prevCommand);
        addRenderableWidget(commandBox);
        
        // 2. Price
        int priceW = Math.round(80 * sf);
        priceBox = new EditBox(this.font, lx + Math.round(2 * sf), priceBoxY + 1, priceW - Math.round(4 * sf), boxH - 2, Component.literal(""));
        priceBox.setBordered(false);
        // Only digits get in, so the field may be empty but never holds a sign; save must still
        // cope with empty or too-large numbers.
        priceBox.setFilter(s -> s.matches("\\d*"));
        priceBox.setValue(prevPrice);
        addRenderableWidget(priceBox);
        
        // 3. OP Button + Picker
        addRenderableWidget(new ShopButton(lx, opBtnY, Math.round(120 * sf), btnH, Component.literal("OP权限: " + (requireOp ? "是" : "否")), btn -> {
            // The label is only built from requireOp when init creates the button, so the click
            // rewrites it here.
            requireOp = !requireOp;
            btn.setMessage(Component.literal("OP权限: " + (requireOp ? "是" : "否")));
        }));
        
        int pickerBtnX = lx + Math.round(120 * sf) + Math.round(4 * sf);
        int pickerBtnW = Math.round(100 * sf);
        addRenderableWidget(new ShopButton(pickerBtnX, opBtnY, pickerBtnW, btnH, Component.literal("选择物品作为贴图"), btn -> {
            // Open the inventory item picker
            minecraft.setScreen(new PlayerInventoryPickerScreen(this, (stack) -> {
                // Manually update the icon box
                this.iconBox.setValue(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                minecraft.setScreen(this); // Return to this screen
            }));
        }));
        
        // 4. Name
        nameBox = new EditBox(this.font, lx + Math.round(2 * sf), nameBoxY + 1, fieldW - Math.round(4 * sf), boxH - 2, Component.literal(""));
        nameBox.setBordered(false);
        nameBox.setMaxLength(64);
        nameBox.setValue(prevName);
        addRenderableWidget(nameBox);
        
        // 5. Icon
        iconBox = new EditBox(this.font, lx + Math.round(2 * sf), iconBoxY + 1, fieldW - Math.round(4 * sf), boxH - 2, Component.literal(""));
        iconBox.setBordered(false);
        iconBox.setValue(prevIcon);
        addRenderableWidget(iconBox);
        
        // Bottom Buttons
        saveBtnX = cx - btnW - Math.round(6 * sf);
        backBtnX = cx + Math.round(6 * sf);
        
        addRenderableWidget(new ShopButton(saveBtnX, btnRowY, btnW, btnH, Component.literal("保存"), btn -> {
            save();
        }));
        
        addRenderableWidget(new ShopButton(backBtnX, btnRowY, btnW, btnH, Component.literal("返回"), btn -> minecraft.setScreen(parentScreen)));
    }
    
    private void save() {
        String cmd = commandBox.getValue().trim();
        // An empty or whitespace-only command makes save return silently with the screen left
        // open.
        if (cmd.isEmpty()) return;
        
        int price;
        try {
            // An empty field, or a number above Integer.MAX_VALUE, throws here and aborts the save
            // without a message.
            price = Integer.parseInt(priceBox.getValue());
            if (price < 0) price = 0;
        } catch (NumberFormatException e) {
            return;
        }
        
        // tryParse gives null for text that is not a valid resource location, and the command
        // block id is sent instead.
        ResourceLocation icon = ResourceLocation.tryParse(iconBox.getValue().trim());
        if (icon == null) icon = ResourceLocation.withDefaultNamespace("command_block");
        
        // Add command with requireOp flag and icon
        PacketDistributor.sendToServer(new ShopEditPayload("add_command", categoryName, cmd, "", price, 0, requireOp, icon.toString(), 1, nameBox.getValue().trim()));
        
        // Nothing here waits for the server to apply the payload before the parent is shown and
        // reloads.
        minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    // Disable default background rendering
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * The panel is filled first so the widgets from super.render land on top of it; frames and
     * labels come after so the widgets do not cover them.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw custom background
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        super.render(g, mouseX, mouseY, partialTick);
        
        FontUtil.drawAutoFitCentered(g, font, title.getString(), cx, panelTop + Math.round(8 * sf), panelW - 10, 0xFFFFAA);
        
        int lx = panelLeft + Math.round(15 * sf);
        
        // Command Label & Box
        drawStyledBox(g, lx, commandBoxY, fieldW, boxH, commandBox.isFocused());
        FontUtil.drawAutoFitText(g, font, "指令 (不含/):", lx, commandLabelY, fieldW, 0xFFFFFF);
        
        // Price Label & Box
        int priceW = Math.round(80 * sf);
        drawStyledBox(g, lx, priceBoxY, priceW, boxH, priceBox.isFocused());
        FontUtil.drawAutoFitText(g, font, "价格:", lx, priceLabelY, fieldW, 0xFFFFFF);
        
        // Icon Label & Box
        drawStyledBox(g, lx, iconBoxY, fieldW, boxH, iconBox.isFocused());
        FontUtil.drawAutoFitText(g, font, "图标物品ID:", lx, iconLabelY, fieldW, 0xFFFFFF);
        
        // Name Label & Box
        drawStyledBox(g, lx, nameBoxY, fieldW, boxH, nameBox.isFocused());
        FontUtil.drawAutoFitText(g, font, "自定义名称:", lx, nameLabelY, fieldW, 0xFFFFFF);
        
        // Hint for Name
        if (nameBox.getValue().isEmpty() && !nameBox.isFocused()) {
            // Placeholder only while the name is empty and unfocused; save sends the trimmed name
            // even when it is empty.
            FontUtil.drawAutoFitText(g, font, "可选，留空则默认显示指令", lx + Math.round(6 * sf), nameBoxY + Math.round(3 * sf), fieldW - Math.round(12 * sf), 0x777777);
        }
    }
    
    /**
     * Four 1px edges, each stopping 2px short of the corners so the box looks rounded; a focused
     * box uses a lighter translucent colour.
     */
    private void drawStyledBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // If no widget took the click, every edit box loses focus, so clicking empty panel space
        // ends typing.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (!handled) {
            for (net.minecraft.client.gui.components.events.GuiEventListener w : this.children()) {
                if (w instanceof net.minecraft.client.gui.components.EditBox eb) {
                    eb.setFocused(false);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int kc, int sc, int mod) {
        // 256 is GLFW's Escape key; it goes back to the parent instead of closing the GUI.
        if (kc == 256) { minecraft.setScreen(parentScreen); return true; }
        return super.keyPressed(kc, sc, mod);
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Two overlapping rectangles, one narrowed by 2 on each side and one shortened by 2, leave a
     * 2×2 gap at each corner.
     */
    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }
}
