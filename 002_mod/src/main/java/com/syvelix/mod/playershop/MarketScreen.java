/*
 * Draws the market's client screen from the vanilla 54-slot chest texture, then paints framed
 * backgrounds for the receipt book slot and bag slot in the right part of the last container row.
 * Short labels appear inside those slots, and a tooltip on hover, only while the menu reports the
 * matching slot empty. The indices of these two slots come from the block entity's constants.
 */
package com.syvelix.mod.playershop;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MarketScreen extends AbstractContainerScreen<MarketMenu> {

    private static final ResourceLocation CONTAINER_BACKGROUND =
        ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    private static final int CONTAINER_ROWS = 6;

    public MarketScreen(MarketMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // 222 pixels fits the title bar, six rows of slots and the player's inventory. The
        // inventory label sits at 222 - 94 = 128.
        this.imageHeight = 222;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Title bar and 6 container rows (125px) from generic_54.png top
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y, 0, 0, this.imageWidth, CONTAINER_ROWS * 18 + 17);

        // Player inventory: 3 rows + gap + hotbar = 96px from y 126
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + CONTAINER_ROWS * 18 + 17, 0, 126, this.imageWidth, 96);

        // Receipt book slot (right side)
        int receiptX = x + 8 + 7 * 18;
        // Column 7 of the last row: 8 + 7 * 18 = 134 pixels from the left and 18 + 5 * 18 = 108
        // from the top. The bag slot uses column 8, at 152.
        int receiptY = y + 18 + (CONTAINER_ROWS - 1) * 18;
        // A one-pixel coloured frame around the 16-pixel slot, then a dark fill inside it.
        guiGraphics.fill(receiptX - 1, receiptY - 1, receiptX + 17, receiptY + 17, 0xFFBB00FF);
        guiGraphics.fill(receiptX, receiptY, receiptX + 16, receiptY + 16, 0xFF2D2D2D);

        // Receipt hint (only when empty)
        if (!this.menu.getSlot(MarketBlockEntity.RECEIPT_BOOK_SLOT).hasItem()) {
            Component receiptLabel = Component.translatable("gui.syvelix.market_receipt_slot");
            int textW = this.font.width(receiptLabel);
            // Shrinks the label so it fits a width of 14 pixels but never enlarges it. A 28-pixel
            // label gets scale 0.5 and is centred on the slot's middle, 8 pixels in.
            float scale = Math.min(1.0f, 14f / textW);
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(receiptX + 8 - (textW * scale) / 2f, receiptY + 12, 0);
            guiGraphics.pose().scale(scale, scale, 1.0f);
            guiGraphics.drawString(this.font, receiptLabel, 0, 0, 0xFFAAAAAA);
            guiGraphics.pose().popPose();
        }

        // Bag slot (right side)
        int bagX = x + 8 + 8 * 18;
        // Same row as the receipt slot, one column to the right.
        int bagY = y + 18 + (CONTAINER_ROWS - 1) * 18;
        guiGraphics.fill(bagX - 1, bagY - 1, bagX + 17, bagY + 17, 0xFFFFD700);
        guiGraphics.fill(bagX, bagY, bagX + 16, bagY + 16, 0xFF2D2D2D);

        // Bag hint (only when empty)
        if (!this.menu.getSlot(MarketBlockEntity.BAG_SLOT).hasItem()) {
            Component bagLabel = Component.translatable("gui.syvelix.market_bag_slot");
            int textW = this.font.width(bagLabel);
            // Same fitting rule as the receipt label, scaled to at most 14 pixels wide and centred
            // in the slot.
            float scale = Math.min(1.0f, 14f / textW);
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(bagX + 8 - (textW * scale) / 2f, bagY + 12, 0);
            guiGraphics.pose().scale(scale, scale, 1.0f);
            guiGraphics.drawString(this.font, bagLabel, 0, 0, 0xFFAAAAAA);
            guiGraphics.pose().popPose();
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Runs after the slot tooltips so that the extra hints below are drawn on top of
        // everything else.
        this.renderTooltip(guiGraphics, mouseX, mouseY);

        // leftPos and topPos match the centred origin that renderBg computes, so these hover boxes
        // line up with the painted slots. The inclusive bounds cover a 17-pixel square.
        int receiptX = this.leftPos + 8 + 7 * 18;
        int receiptY = this.topPos + 18 + (CONTAINER_ROWS - 1) * 18;
        if (mouseX >= receiptX && mouseX <= receiptX + 16 && mouseY >= receiptY && mouseY <= receiptY + 16
                && !this.menu.getSlot(MarketBlockEntity.RECEIPT_BOOK_SLOT).hasItem()) {
            guiGraphics.renderTooltip(this.font,
                Component.translatable("gui.syvelix.market_receipt_slot"), mouseX, mouseY);
        }

        int bagX = this.leftPos + 8 + 8 * 18;
        int bagY = this.topPos + 18 + (CONTAINER_ROWS - 1) * 18;
        if (mouseX >= bagX && mouseX <= bagX + 16 && mouseY >= bagY && mouseY <= bagY + 16
                && !this.menu.getSlot(MarketBlockEntity.BAG_SLOT).hasItem()) {
            guiGraphics.renderTooltip(this.font,
                Component.translatable("gui.syvelix.market_bag_slot"), mouseX, mouseY);
        }
    }
}
