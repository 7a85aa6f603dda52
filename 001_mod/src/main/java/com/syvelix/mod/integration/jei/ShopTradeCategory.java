/*
 * A JEI category that draws each ShopTradeRecipe in a 116x68 panel. setRecipe places one input
 * slot on the left and one output slot on the right. draw adds the arrow between them plus text
 * lines for the trade label, item-count totals, the optional detail and the shop category.
 * Icon-only recipes get an output tooltip reduced to the item's name.
 */
package com.syvelix.mod.integration.jei;

import com.syvelix.mod.registry.ModItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ShopTradeCategory extends AbstractRecipeCategory<ShopTradeRecipe> {

    /**
     * Shared with ShopJeiPlugin, which adds and hides recipes under this type.
     */
    public static final RecipeType<ShopTradeRecipe> TYPE =
            RecipeType.create("syvelix", "shop_trade", ShopTradeRecipe.class);

    private final IDrawable arrow;

    public ShopTradeCategory(IGuiHelper guiHelper) {
        super(
                TYPE,
                Component.literal("商店"),
                guiHelper.createDrawableItemStack(new ItemStack(ModItems.GOLD_COIN.get())),
                116,
                68);
        this.arrow = guiHelper.getRecipeArrow();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ShopTradeRecipe recipe,
                          IFocusGroup focuses) {
        List<ItemStack> inputs = recipe.inputs();
        List<ItemStack> outputs = recipe.outputs();

        int inputX = 4;
        int outputX = 70;
        int slotY = 18;

        // All input stacks go into a single slot. When there are several, JEI shows them as
        // alternatives in one slot rather than spreading them across several slots.
        if (!inputs.isEmpty()) {
            builder.addSlot(RecipeIngredientRole.INPUT, inputX, slotY)
                    .addItemStacks(inputs);
        }

        if (!outputs.isEmpty()) {
            var outputSlot = builder.addSlot(RecipeIngredientRole.OUTPUT, outputX, slotY)
                    .addItemStacks(outputs);
            // For icon-only recipes (command and xp entries), the tooltip is cleared and replaced
            // with just the displayed stack's hover name.
            if (recipe.iconOnly()) {
                outputSlot.setSlotName("icon")
                        .addRichTooltipCallback((view, tooltip) -> {
                            var stack = view.getDisplayedItemStack();
                            if (stack.isPresent()) {
                                tooltip.clear();
                                tooltip.add(stack.get().getHoverName());
                            }
                        });
            }
        }
    }

    @Override
    public void draw(ShopTradeRecipe recipe, IRecipeSlotsView recipeSlotsView,
                     GuiGraphics guiGraphics, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;

        arrow.draw(guiGraphics, 46, 18);

        if (recipe.tradeLabel() != null) {
            drawCentered(guiGraphics, font, recipe.tradeLabel(), 4, 0xFF808080);
        }

        // Totals sum the counts of every stack in the list. For example, a buy priced at 25 coins
        // shows 25 on the input side and the item's stack count on the output side.
        int totalInput = recipe.inputs().stream().mapToInt(ItemStack::getCount).sum();
        drawLeft(guiGraphics, font, "所需：" + totalInput, 4, 37, 0xFFAAAAAA);

        int totalOutput = recipe.outputs().stream().mapToInt(ItemStack::getCount).sum();
        drawLeft(guiGraphics, font, "所得：" + totalOutput, 70, 37, 0xFFAAAAAA);

        // When a detail line exists, it takes y 48 and pushes the category line down to 58. Both
        // lines stay below the totals drawn at y 37.
        if (recipe.detail() != null) {
            drawCentered(guiGraphics, font, recipe.detail(), 48, 0xFFAAAAAA);
            drawCentered(guiGraphics, font, "位置：" + recipe.category(), 58, 0xFF888888);
        } else {
            drawCentered(guiGraphics, font, "位置：" + recipe.category(), 48, 0xFF888888);
        }
    }

    private void drawCentered(GuiGraphics guiGraphics, Font font, String text, int y, int color) {
        int textWidth = font.width(Component.literal(text));
        // Centering uses integer division. For example, text 40 pixels wide in the 116-pixel panel
        // starts at x 38.
        int x = (getWidth() - textWidth) / 2;
        guiGraphics.drawString(font, text, x, y, color, false);
    }

    private void drawLeft(GuiGraphics guiGraphics, Font font, String text, int x, int y, int color) {
        guiGraphics.drawString(font, text, x, y, color, false);
    }
}
