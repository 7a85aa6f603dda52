/*
 * Draws the Market Terminal container GUI on the vanilla six-row chest texture and adds two
 * specially framed slots, one for a receipt and one for a shop bag. renderBg paints the texture,
 * the coloured slot frames and a shrunken hint label inside each empty special slot. render then
 * draws the normal slot tooltips, except on those two slots, where renderTooltip is overridden to
 * stay silent. Instead it shows its own hint tooltip while a special slot is hovered and empty.
 * The slot indices come from MarketBlockEntity, and the pixel offsets must match where MarketMenu
 * places those slots.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.gui.GuiTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen for Market Terminal GUI.
 * 
 * Includes 2 special slots for receipt and shop bag.
 */
public class MarketScreen extends AbstractContainerScreen<MarketMenu> {
    
    private final GuiTheme T = GuiTheme.get();
    
    // Container background (6 rows)
    private static final ResourceLocation CONTAINER_BACKGROUND = 
            ResourceLocation.withDefaultNamespace("textures/gui/container/generic_54.png");
    
    private static final int CONTAINER_ROWS = 6;
    
    public MarketScreen(MarketMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // 222 is the height of the six-row chest texture. The inventory label then sits at 222 -
        // 94 = 128, just above the player inventory rows.
        this.imageHeight = 222;
        this.inventoryLabelY = this.imageHeight - 94;
    }
    
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Centres the panel in the window. This gives the same origin as leftPos/topPos, which
        // render uses for its hover checks.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        
        // Container panel — top portion (container rows)
        guiGraphics.blit(CONTAINER_BACKGROUND, x, y, 0, 0, this.imageWidth, 125);
        
        // Player inventory portion
        int bpY = y + 108 + 17;
        // The lower 96 rows are taken from texture row 126 onward and are placed directly under
        // the 125-row top blit at y + 125.
        guiGraphics.blit(CONTAINER_BACKGROUND, x, bpY, 0, 126, this.imageWidth, 96);

        // Draw 2 special slots
        // Slot 52: receipt slot
        int receiptX = x + 8 + 126;
        // Offsets follow the 18-px slot grid: 8 + 7*18 = 134 is column 7, and 18 + 5*18 = 108 is
        // row 5, the last container row. The bag slot below uses column 8 (8 + 8*18 = 152).
        int receiptY = y + 18 + 90;
        // The outer fill is 18 px wide, one pixel larger on each side than the 16-px inner fill,
        // which leaves a 1-px coloured frame.
        guiGraphics.fill(receiptX - 1, receiptY - 1, receiptX + 17, receiptY + 17, T.slotReceiptBorder);
        guiGraphics.fill(receiptX, receiptY, receiptX + 16, receiptY + 16, T.slotInnerFill);
        
        // The hint label is drawn only while the slot is empty, so a placed item is never covered
        // by text.
        if (!this.menu.getSlot(MarketBlockEntity.RECEIPT_BOOK_SLOT).hasItem()) {
            Component receiptLabel = Component.translatable("gui.syvelix.market_receipt_slot");
            int textW = this.font.width(receiptLabel);
            // Shrinks the label to fit 14 px but never enlarges it. For example, a 28-px-wide
            // label gets scale 0.5, while a 10-px label keeps scale 1.0.
            float scale = Math.min(1.0f, 14.0f / (float) textW);
            // The push/pop pair keeps the translate and scale local to this label, so later
            // drawing is unaffected.
            guiGraphics.pose().pushPose();
            // Centres the scaled text on the slot's middle (x + 8) and places it 12 px down, near
            // the slot's bottom edge.
            guiGraphics.pose().translate(receiptX + 8 - textW * scale / 2.0f, receiptY + 12, 0);
            guiGraphics.pose().scale(scale, scale, 1.0f);
            guiGraphics.drawString(this.font, receiptLabel, 0, 0, T.slotLabelText);
            guiGraphics.pose().popPose();
        }
        
        // Slot 53: shop bag slot — placed right of receipt slot
        int bagX = x + 8 + 144;
        int bagY = y + 18 + 90;
        guiGraphics.fill(bagX - 1, bagY - 1, bagX + 17, bagY + 17, T.slotBagBorder);
        guiGraphics.fill(bagX, bagY, bagX + 16, bagY + 16, T.slotInnerFill);
        
        if (!this.menu.getSlot(MarketBlockEntity.BAG_SLOT).hasItem()) {
            Component bagLabel = Component.translatable("gui.syvelix.market_bag_slot");
            int textW = this.font.width(bagLabel);
            float scale = Math.min(1.0f, 14.0f / (float) textW);
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(bagX + 8 - textW * scale / 2.0f, bagY + 12, 0);
            guiGraphics.pose().scale(scale, scale, 1.0f);
            guiGraphics.drawString(this.font, bagLabel, 0, 0, T.slotLabelText);
            guiGraphics.pose().popPose();
        }
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and slots first, so the hint tooltips below are
        // painted on top of everything.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
        
        // Draw tooltips for special slots when hovering
        int receiptX = this.leftPos + 8 + 126;
        int receiptY = this.topPos + 18 + 90;
        // The bounds are inclusive at both ends, so the hover area is 17 px square.
        if (mouseX >= receiptX && mouseX <= receiptX + 16 && mouseY >= receiptY && mouseY <= receiptY + 16) {
            if (!this.menu.getSlot(MarketBlockEntity.RECEIPT_BOOK_SLOT).hasItem()) {
                guiGraphics.renderTooltip(this.font, 
                    Component.translatable("gui.syvelix.market_receipt_slot"), mouseX, mouseY);
            }
        }
        int bagX = this.leftPos + 8 + 144;
        int bagY = this.topPos + 18 + 90;
        if (mouseX >= bagX && mouseX <= bagX + 16 && mouseY >= bagY && mouseY <= bagY + 16) {
            if (!this.menu.getSlot(MarketBlockEntity.BAG_SLOT).hasItem()) {
                guiGraphics.renderTooltip(this.font, 
                    Component.translatable("gui.syvelix.market_bag_slot"), mouseX, mouseY);
            }
        }
    }
    
    /**
     * Draw slot tooltips for hovered slots.
     * Skip rendering for the special slots (52-53).
     */
    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Skip tooltip for special slots to avoid double tooltip when hovering
        if (this.hoveredSlot != null && (this.hoveredSlot.index == MarketBlockEntity.RECEIPT_BOOK_SLOT
                || this.hoveredSlot.index == MarketBlockEntity.BAG_SLOT)) {
            // Suppresses the generic tooltip on the special slots so it cannot stack with the hint
            // tooltip that render draws.
            return;
        }
        super.renderTooltip(guiGraphics, mouseX, mouseY);
    }
}
