/*
 * Draws the stock menu on the client with vanilla's 54-slot chest texture, sized for six container
 * rows above the player inventory. The background is copied in two pieces so the container area
 * and the inventory area line up with the slot positions StockMenu sets, and tooltips are drawn
 * after the normal render.
 */
package com.syvelix.mod.playershop;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class StockScreen extends AbstractContainerScreen<StockMenu> {

    // Vanilla's larger double-chest container texture (54-slot).
    private static final ResourceLocation CONTAINER_BACKGROUND =
            ResourceLocation.parse("minecraft:textures/gui/container/generic_54.png");
    private static final int CONTAINER_ROWS = 6;

    public StockScreen(StockMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // 114 pixels cover the title bar and the player inventory; with six 18-pixel rows the
        // height is 222, which puts the inventory label at 128.
        this.imageHeight = 114 + CONTAINER_ROWS * 18;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        // Falls back to the global client instance if the base class left these fields unset;
        // render repeats the same check.
        if (this.minecraft == null) {
            this.minecraft = Minecraft.getInstance();
        }
        if (this.font == null) {
            this.font = Minecraft.getInstance().font;
        }
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // i and j are the top-left corner that centres the image on screen.
        int i = (this.width - this.imageWidth) / 2;
        int j = (this.height - this.imageHeight) / 2;
        // 6-row container: rows + top bar (125)
        guiGraphics.blit(CONTAINER_BACKGROUND, i, j, 0, 0, this.imageWidth, 17 + CONTAINER_ROWS * 18);
        // Player inventory section, taken from the texture at v = 126
        guiGraphics.blit(CONTAINER_BACKGROUND, i, j + 17 + CONTAINER_ROWS * 18,
                0, 126, this.imageWidth, 96);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.minecraft == null) {
            this.minecraft = Minecraft.getInstance();
        }
        if (this.font == null) {
            this.font = Minecraft.getInstance().font;
        }
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn last, so the hovered slot's tooltip sits above the rest of the screen.
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
