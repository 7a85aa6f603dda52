/*
 * Container screen for SyveLixMenu, drawn with the vanilla six-row chest texture. Two coloured
 * outlines mark the last two slots of the sixth container row, and each has its own hover tooltip.
 * When the screen opens for a creative-mode player, a button above the panel replaces this screen
 * with PricingScreen.
 */
package com.syvelix.mod.gui;

import com.syvelix.mod.shop.ShopButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class SyveLixScreen extends AbstractContainerScreen<SyveLixMenu> {

    private static final ResourceLocation CONTAINER_BACKGROUND =
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");

    private static final int CONTAINER_ROWS = 6;

    public SyveLixScreen(SyveLixMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // The height is 114 + 6*18 = 222 pixels, matching the six-row texture; the inventory label
        // sits 94 above the bottom, at 128.
        this.imageHeight = 114 + CONTAINER_ROWS * 18;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.isCreative()) {
            String label = "定价管理";
            int btnW = this.font.width(label) + 12;
            int btnH = 14;
            int buttonX = this.leftPos + this.imageWidth - btnW;
            // The button is right-aligned with the panel and sits 5 pixels above its top edge.
            // Creative mode is checked only in init.
            int buttonY = this.topPos - btnH - 5;
            this.addRenderableWidget(new ShopButton(
                    buttonX, buttonY, btnW, btnH,
                    Component.literal(label),
                    btn -> Minecraft.getInstance().setScreen(new PricingScreen())
            ));
        }
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        // The container part copies 6*18+17 = 125 texture rows, and the player-inventory part is
        // taken from texture v 126, 96 rows tall, directly below it.
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y, 0, 0, this.imageWidth, CONTAINER_ROWS * 18 + 17);
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y + CONTAINER_ROWS * 18 + 17,
                0, 126, this.imageWidth, 96);

        // On the 18-pixel slot grid starting at 8,18, x+152, y+108 is zero-based column 8 of row
        // 5. It gets a gold 1-pixel border around a dark fill; the receipt marker below uses
        // column 7 with a purple border.
        int bagX = x + 8 + 144;
        int bagY = y + 18 + 90;
        guiGraphics.fill(bagX - 1, bagY - 1, bagX + 17, bagY + 17, 0xFFFFD700);
        guiGraphics.fill(bagX, bagY, bagX + 16, bagY + 16, 0xFF2D2D2D);

        int receiptX = x + 8 + 126;
        int receiptY = y + 18 + 90;
        guiGraphics.fill(receiptX - 1, receiptY - 1, receiptX + 17, receiptY + 17, 0xFFBB00FF);
        guiGraphics.fill(receiptX, receiptY, receiptX + 16, receiptY + 16, 0xFF2D2D2D);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Item tooltips are drawn first and the slot-marker tooltips after them. leftPos and
        // topPos give the same origin renderBg computes, and the inclusive bounds make each hover
        // area 17 pixels square.
        this.renderTooltip(guiGraphics, mouseX, mouseY);

        int bagX = this.leftPos + 8 + 144;
        int bagY = this.topPos + 18 + 90;
        if (mouseX >= bagX && mouseX <= bagX + 16 && mouseY >= bagY && mouseY <= bagY + 16) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.syvelix.bag_slot"), mouseX, mouseY);
        }

        int receiptX = this.leftPos + 8 + 126;
        int receiptY = this.topPos + 18 + 90;
        if (mouseX >= receiptX && mouseX <= receiptX + 16 && mouseY >= receiptY && mouseY <= receiptY + 16) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.syvelix.receipt_slot"), mouseX, mouseY);
        }
    }
}
