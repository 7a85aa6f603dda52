/*
 * Draws the container screen for a 54-slot menu using the vanilla large chest texture, with the
 * player inventory below it. Slots 52 and 53 get colored frames in the background pass and their
 * own hover tooltips in render. renderTooltip suppresses the standard tooltip for those two slots,
 * so only one tooltip appears. Creative players with permission level 2 or above also get a button
 * above the panel that opens PricingScreen.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.shop.ShopButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * 货箱 GUI 界面。
 * 使用原版大箱子背景（6×9 格），玩家背包在下方。
 */
public class SyveLixScreen extends AbstractContainerScreen<SyveLixMenu> {

    /** 货箱背景贴图（6行×9列 = 54槽） */
    private static final ResourceLocation CONTAINER_BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    /** 货箱行数 */
    private static final int CONTAINER_ROWS = 6;

    public SyveLixScreen(SyveLixMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // 222 is 114 plus 6 rows of 18 pixels. It has to be set here, before init centers the
        // panel using topPos = (height - imageHeight) / 2.
        this.imageHeight = 222;  // 6行容器 + 玩家背包
        // Places the player inventory label 94 pixels above the panel's bottom edge, at y = 128
        // within the panel.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        // super.init runs first so leftPos and topPos are already centered when the pricing
        // button's position is derived from them.
        super.init();

        // These fallbacks make sure font is available for the width calculation below.
        if (minecraft == null) {
            minecraft = net.minecraft.client.Minecraft.getInstance();
        }
        if (font == null) {
            font = net.minecraft.client.Minecraft.getInstance().font;
        }

        // 仅创造模式 + OP 权限可见，位于 GUI 右上角外部
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        // Checked once per init, so a change of game mode or permission only shows or hides the
        // button the next time the screen initializes, for example after a resize.
        if (player != null && player.isCreative() && player.hasPermissions(2)) {
            String priceLabel = "定价管理";
            // Label width plus 6 pixels of padding on each side.
            int btnW = font.width(priceLabel) + 12;
            int btnH = 14;
            // With the default imageWidth of 176 and a 70-pixel-wide button, btnX is leftPos +
            // 106, so the button's right edge lines up with the panel's. btnY makes the 14-pixel
            // button end 5 pixels above the panel's top.
            int btnX = leftPos + imageWidth - btnW;  // 右对齐
            int btnY = topPos - btnH - 5;           // GUI 上方 5px
            this.addRenderableWidget(new ShopButton(btnX, btnY, btnW, btnH, Component.literal(priceLabel),
                    button -> net.minecraft.client.Minecraft.getInstance().setScreen(new PricingScreen())));
        }
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // The same centering as leftPos and topPos, recomputed from the screen size.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // 渲染货箱区域背景（上半部分：容器槽位）
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y,
                0, 0, this.imageWidth, 17 + CONTAINER_ROWS * 18);

        // 渲染玩家背包区域背景（下半部分）
        int playerInvTop = 17 + CONTAINER_ROWS * 18;
        // The texture is drawn in two pieces. The first is texture rows 0 to 124 (17 + 6 × 18 =
        // 125 pixels) for the container. The second is 96 pixels starting at texture row 126 for
        // the player inventory, placed directly below at y + 125, so texture row 125 is skipped.
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + playerInvTop,
                0, 17 + CONTAINER_ROWS * 18 + 1, // 纹理 y = 126
                this.imageWidth, 96); // 高度 96

        // 绘制背包(slot 53)和凭证(slot 52)格子 - 彩色边框区分
        int slotSize = 16;
        int slotBorder = 1;
        // Column 8 and row 5 of the 9 × 6 grid, the bottom-right container cell: x + 8 + 144 = x +
        // 152 and y + 18 + 90 = y + 108. Each frame is a 1-pixel colored border drawn around a 16
        // × 16 dark fill that covers the slot picture from the texture.
        int bagX = x + 8 + 18 * 8;
        int bagY = y + 18 + 5 * 18;
        // 背包格子 - 金色边框
        guiGraphics.fill(bagX - slotBorder, bagY - slotBorder,
                bagX + slotSize + slotBorder, bagY + slotSize + slotBorder, 0xFFFFD700);
        guiGraphics.fill(bagX, bagY,
                bagX + slotSize, bagY + slotSize, 0xFF2D2D2D);
        // 凭证格子 - 紫色边框（区分）
        int receiptX = x + 8 + 18 * 7;
        // Column 7 of the same bottom row, one cell left of the bag slot.
        int receiptY = bagY;
        guiGraphics.fill(receiptX - slotBorder, receiptY - slotBorder,
                receiptX + slotSize + slotBorder, receiptY + slotSize + slotBorder, 0xFFBB00FF);
        guiGraphics.fill(receiptX, receiptY,
                receiptX + slotSize, receiptY + slotSize, 0xFF2D2D2D);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft == null) {
            minecraft = net.minecraft.client.Minecraft.getInstance();
        }
        if (font == null) {
            font = net.minecraft.client.Minecraft.getInstance().font;
        }

        // super.render also calls renderBg, so the colored frames sit under the slot items drawn
        // here.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Shows the standard tooltip for any hovered slot except 52 and 53, which the override
        // below skips.
        this.renderTooltip(guiGraphics, mouseX, mouseY);

        // 自定义背包/凭证格子 hover tooltip
        int bagX = this.leftPos + 8 + 18 * 8;
        int bagY = this.topPos + 18 + 5 * 18;
        // The bounds are inclusive at both ends, so the hover area is 17 pixels square, from bagX
        // to bagX + 16.
        if (mouseX >= bagX && mouseX <= bagX + 16 && mouseY >= bagY && mouseY <= bagY + 16) {
            ItemStack bagStack = this.menu.getSlot(53).getItem();
            // An empty slot shows a translatable hint naming the slot; a filled one shows the
            // item's full tooltip lines, as a normal slot would.
            if (bagStack.isEmpty()) {
                guiGraphics.renderTooltip(this.font, Component.translatable("gui.syvelix.bag_slot"), mouseX, mouseY);
            } else {
                // Item.TooltipContext.of needs minecraft.level, and the fallback at the top of
                // render makes sure minecraft is set.
                guiGraphics.renderComponentTooltip(this.font,
                        bagStack.getTooltipLines(Item.TooltipContext.of(this.minecraft.level), this.minecraft.player, TooltipFlag.Default.NORMAL),
                        mouseX, mouseY);
            }
        }
        int receiptX = this.leftPos + 8 + 18 * 7;
        int receiptY = this.topPos + 18 + 5 * 18;
        // The same inclusive 17-pixel test, applied to slot 52 at the receipt frame's position.
        if (mouseX >= receiptX && mouseX <= receiptX + 16 && mouseY >= receiptY && mouseY <= receiptY + 16) {
            ItemStack receiptStack = this.menu.getSlot(52).getItem();
            if (receiptStack.isEmpty()) {
                guiGraphics.renderTooltip(this.font, Component.translatable("gui.syvelix.receipt_slot"), mouseX, mouseY);
            } else {
                guiGraphics.renderComponentTooltip(this.font,
                        receiptStack.getTooltipLines(Item.TooltipContext.of(this.minecraft.level), this.minecraft.player, TooltipFlag.Default.NORMAL),
                        mouseX, mouseY);
            }
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // 凭证(52)和背包(53)格子的 tooltip 由 render 自行绘制，这里跳过
        if (this.hoveredSlot != null) {
            // index is the slot's position in the menu, so 52 and 53 are the two framed container
            // slots.
            int slotIdx = this.hoveredSlot.index;
            if (slotIdx == 52 || slotIdx == 53) {
                return;
            }
        }
        // Every other slot falls through to the vanilla tooltip.
        super.renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
