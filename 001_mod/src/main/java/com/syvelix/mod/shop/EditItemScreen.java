/*
 * Lets the user add a new entry to a shop category or edit or delete an existing one, chosen by
 * whether the constructor received an entry. init builds the item-ID field, price field, buy/sell
 * toggle and action buttons from a height-derived scale, while render recomputes the same row
 * positions to draw labels and field frames, so the two must change together. saveItem checks the
 * input and sends an add_item or edit_item ShopEditPayload, and the delete button sends
 * remove_item. Saving, deleting, cancelling and Escape return to the parent ShopScreen; saving and
 * deleting also ask it to refresh.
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
import net.neoforged.neoforge.network.PacketDistributor;

public class EditItemScreen extends Screen {
    private float sf;
    private int panelLeft, panelTop, panelW, panelH;
    private int cx;

    private final ShopScreen parentScreen;
    private final String categoryName;
    /**
     * Position of the edited entry in its category; sent with edit and delete, replaced by -1 when
     * adding.
     */
    private final int itemIndex;
    private final ShopEntry originalEntry;
    /**
     * True when no entry was given; then the delete button is left out and saving sends add_item.
     */
    private final boolean isAdding;

    private EditBox idBox;
    private EditBox priceBox;
    /**
     * Starts as BUY, is overwritten by the entry's own type in init when editing, and is flipped
     * by the toggle button.
     */
    private ShopEntry.TradeType tradeType;

    public EditItemScreen(ShopScreen parent, String categoryName, int itemIndex, ShopEntry entry) {
        super(Component.literal(entry == null ? "添加商品" : "编辑商品"));
        this.parentScreen = parent;
        this.categoryName = categoryName;
        this.itemIndex = itemIndex;
        this.originalEntry = entry;
        this.isAdding = (entry == null);
        this.tradeType = ShopEntry.TradeType.BUY;
    }

    @Override
    protected void init() {
        sf = (float) ShopUI.getScale(this.height);
        int LABEL_HEIGHT = Math.round(12 * sf);
        int BOX_HEIGHT = Math.round(16 * sf);
        int BTN_HEIGHT = Math.round(18 * sf);
        int BTN_WIDTH = Math.round(60 * sf);

        int maxW = Math.min(this.width - 20, Math.round(280 * sf));
        panelW = Math.max(240, maxW);
        panelLeft = (this.width - panelW) / 2;
        cx = panelLeft + panelW / 2;

        int pad = Math.round(15 * sf);

        int rowGap = Math.round(6 * sf);
        // fieldH and btnRowH only feed the panel-height estimate; the real rows are placed step by
        // step below.
        int fieldH = LABEL_HEIGHT + BOX_HEIGHT + Math.round(4 * sf);
        int btnRowH = BTN_HEIGHT + Math.round(8 * sf);

        // At sf=1: fieldH=12+16+4=32 and btnRowH=18+8=26, so 24+96+6+18+6+26=176; adding 8 gives
        // 184, above the 180 floor.
        int totalContentH = Math.round(24 * sf) + 3 * fieldH + rowGap + BTN_HEIGHT + rowGap + btnRowH;
        int maxPanelH = this.height - 20;
        panelH = Math.min(Math.round(totalContentH) + Math.round(8 * sf), maxPanelH);
        panelH = Math.max(panelH, Math.round(180 * sf));
        panelTop = Math.max(10, (this.height - panelH) / 2 - 10);

        int lx = panelLeft + pad;
        int curY = panelTop + Math.round(24 * sf);

        // Each row is a label, a 2*sf gap, the box or button, then rowGap; render repeats this
        // walk to find label and frame positions.
        int labelY = curY;
        curY += LABEL_HEIGHT + Math.round(2 * sf);
        int idBoxY = curY;
        curY += BOX_HEIGHT + rowGap;

        int priceLabelY = curY;
        curY += LABEL_HEIGHT + Math.round(2 * sf);
        int priceBoxY = curY;
        curY += BOX_HEIGHT + rowGap;

        int tradeLabelY = curY;
        curY += LABEL_HEIGHT + Math.round(2 * sf);
        int tradeBtnY = curY;
        curY += BTN_HEIGHT + rowGap;

        int btnRowY = curY;

        int idFieldW = Math.round(150 * sf);
        idBox = new EditBox(this.font, lx + Math.round(60 * sf), idBoxY + 1, idFieldW, BOX_HEIGHT - 2, Component.literal("物品ID"));
        idBox.setBordered(false);
        // Allows IDs up to 256 characters; new entries start from the minecraft: namespace prefix.
        idBox.setMaxLength(256);
        idBox.setValue(originalEntry != null ? originalEntry.itemId().toString() : "minecraft:");
        this.addRenderableWidget(idBox);

        int priceFieldW = Math.round(80 * sf);
        priceBox = new EditBox(this.font, lx + Math.round(60 * sf), priceBoxY + 1, priceFieldW, BOX_HEIGHT - 2, Component.literal("价格"));
        priceBox.setBordered(false);
        // New items default to a price of 1.
        priceBox.setValue(originalEntry != null ? String.valueOf(originalEntry.price()) : "1");
        this.addRenderableWidget(priceBox);

        if (originalEntry != null) {
            tradeType = originalEntry.tradeType();
        }
        // The caption shows the current type only after the first click; before that it reads the
        // generic buy/sell label.
        this.addRenderableWidget(new ShopButton(lx + Math.round(60 * sf), tradeBtnY, Math.round(100 * sf), BTN_HEIGHT, Component.literal("购买/出售"), btn -> {
            tradeType = (tradeType == ShopEntry.TradeType.BUY) ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
            btn.setMessage(Component.literal(tradeType == ShopEntry.TradeType.BUY ? "当前: 购买" : "当前: 出售"));
        }));

        int saveBtnX = lx;
        int btnGap = Math.round(6 * sf);
        int deleteBtnX = saveBtnX + BTN_WIDTH + btnGap;
        // Save and delete sit at the left edge while cancel is aligned to the right inner padding.
        int cancelBtnX = panelLeft + panelW - pad - BTN_WIDTH;

        this.addRenderableWidget(new ShopButton(saveBtnX, btnRowY, BTN_WIDTH, BTN_HEIGHT, Component.literal("保存"), btn -> saveItem()));

        if (!isAdding) {
            this.addRenderableWidget(new ShopButton(deleteBtnX, btnRowY, BTN_WIDTH, BTN_HEIGHT, Component.literal("删除"), btn -> {
                PacketDistributor.sendToServer(new ShopEditPayload("remove_item", categoryName, "", "", 0, itemIndex, false, "", 1, ""));
                minecraft.setScreen(parentScreen);
                parentScreen.refreshFromConfig();
            }));
        }
        this.addRenderableWidget(new ShopButton(cancelBtnX, btnRowY, BTN_WIDTH, BTN_HEIGHT, Component.translatable("gui.shop.cancel"), btn -> minecraft.setScreen(parentScreen)));
    }

    /**
     * An unparseable ID or a non-numeric price leaves the screen open and sends nothing. An empty
     * price counts as 0 and a negative one is raised to 0, e.g. "-5" becomes 0; a value past int
     * range such as "3000000000" throws NumberFormatException and also aborts.
     */
    private void saveItem() {
        String idStr = idBox.getValue().trim();
        ResourceLocation itemId = ResourceLocation.tryParse(idStr);
        if (itemId == null) return;

        String priceText = priceBox.getValue().trim();
        int price = 0;
        if (!priceText.isEmpty()) {
            try {
                price = Integer.parseInt(priceText);
                if (price < 0) price = 0;
            } catch (NumberFormatException e) {
                return;
            }
        }

        String action = isAdding ? "add_item" : "edit_item";
        // Strict matching and the NBT string are carried over from the edited entry, so editing
        // keeps them; new items send false and null.
        boolean strictMatch = originalEntry != null && originalEntry.strictMatch();
        String nbtStr = originalEntry != null ? originalEntry.nbt() : null;

        // The trade type goes as its lowercase enum name, "buy" or "sell", and the index is -1 for
        // additions.
        ShopEditPayload payload = new ShopEditPayload(
                action,
                categoryName,
                itemId.toString(),
                tradeType.name().toLowerCase(),
                price,
                isAdding ? -1 : itemIndex,
                false,
                "",
                1,
                "",
                null,
                1,
                strictMatch,
                nbtStr
        );
        PacketDistributor.sendToServer(payload);
        minecraft.setScreen(parentScreen);
        parentScreen.refreshFromConfig();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // 不模糊背景
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        fillRoundedRect(g, panelLeft, panelTop, panelW, panelH, 0xFF333333);
        g.fill(panelLeft + 2, panelTop, panelLeft + panelW - 2, panelTop + 1, 0xFFFFAA00);

        super.render(g, mouseX, mouseY, partialTick);

        String titleStr = isAdding ? "添加商品" : "编辑商品";
        FontUtil.drawAutoFitCentered(g, this.font, titleStr, cx, panelTop + Math.round(8 * sf), panelW - 10, 0xFFFFAA);

        int pad = Math.round(15 * sf);
        int lx = panelLeft + pad;
        // These offsets must match the ones in init, or the labels and frames drift away from the
        // EditBoxes.
        int curY = panelTop + Math.round(24 * sf);
        int LABEL_HEIGHT = Math.round(12 * sf);
        int BOX_HEIGHT = Math.round(16 * sf);
        int rowGap = Math.round(6 * sf);

        int labelY = curY;
        curY += LABEL_HEIGHT + Math.round(2 * sf);
        int idBoxY = curY;
        curY += BOX_HEIGHT + rowGap;
        int priceLabelY = curY;
        curY += LABEL_HEIGHT + Math.round(2 * sf);
        int priceBoxY = curY;
        curY += BOX_HEIGHT + rowGap;
        int tradeLabelY = curY;
        curY += LABEL_HEIGHT + Math.round(2 * sf);

        FontUtil.drawAutoFitText(g, this.font, "物品ID:", lx, labelY, 60, 0xFFFFFF);
        // Frame widths 150*sf and 80*sf match the widths given to the EditBoxes in init.
        drawStyledBox(g, lx + Math.round(60 * sf), idBoxY, Math.round(150 * sf), BOX_HEIGHT, idBox.isFocused());

        FontUtil.drawAutoFitText(g, this.font, "价格:", lx, priceLabelY, 60, 0xFFFFFF);
        drawStyledBox(g, lx + Math.round(60 * sf), priceBoxY, Math.round(80 * sf), BOX_HEIGHT, priceBox.isFocused());

        FontUtil.drawAutoFitText(g, this.font, "类型:", lx, tradeLabelY, 60, 0xFFFFFF);
    }

    private void drawStyledBox(GuiGraphics g, int x, int y, int w, int h, boolean focused) {
        int col = focused ? 0x55FFFFFF : 0x55AAAAAA;
        g.fill(x + 2, y, x + w - 2, y + 1, col);
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        g.fill(x, y + 2, x + 1, y + h - 2, col);
        g.fill(x + w - 1, y + 2, x + w, y + h - 2, col);
    }

    private void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // If no widget took the click, every EditBox loses focus, so clicking empty space ends
        // text entry and dims the frames.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (!handled) {
            for (GuiEventListener w : this.children()) {
                if (w instanceof EditBox eb) eb.setFocused(false);
            }
        }
        return handled;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key; it returns to the shop screen instead of closing all screens.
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
