/*
 * Lays out and draws a ShopTradeRecipe inside a 116x72 panel: an input slot at x 4 and an output
 * slot at x 70 on row 16, with an arrow between them. setRecipe adds slots only for non-empty
 * sides. draw works out the trade's shape from which sides are empty and from priceAmount, puts a
 * gold coin on the empty side of priced one-sided trades, writes amount labels at y 34, and
 * centres the title, extra line and category at y 4, 48 and 60.
 */
package com.syvelix.mod.integration.jei;

import com.syvelix.mod.registry.ModItems;
import com.syvelix.mod.util.ItemIcons;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public class ShopTradeCategory extends AbstractRecipeCategory<ShopTradeRecipe> {

    private final IDrawable arrow;

    /**
     * The label becomes a literal title, and the icon is a gold coin stack. 116 and 72 are the
     * width and height that getWidth returns for centring text.
     */
    public ShopTradeCategory(RecipeType<ShopTradeRecipe> type, String label, IGuiHelper guiHelper) {
        super(type,
              Component.m_237113_(label),
              guiHelper.createDrawableItemStack(new ItemStack(ModItems.GOLD_COIN.get())),
              116, 72);
        this.arrow = guiHelper.getRecipeArrow();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ShopTradeRecipe recipe, IFocusGroup focuses) {
        int inputX = 4;
        int outputX = 70;
        int slotY = 16;

        // An empty side gets no slot, so a buy recipe leaves the input position free for the coin
        // that draw paints there.
        if (!recipe.inputs().isEmpty()) {
            builder.addSlot(RecipeIngredientRole.INPUT, inputX, slotY)
                    .addItemStacks(recipe.inputs());
        }

        if (!recipe.outputs().isEmpty()) {
            IRecipeSlotBuilder slot = builder.addSlot(RecipeIngredientRole.OUTPUT, outputX, slotY)
                    .addItemStacks(recipe.outputs());
            // The callback runs on each tooltip JEI builds and trims it to the first line, so a
            // four-line tooltip keeps only its top line.
            if (recipe.hideTooltip()) {
                // 只保留 tooltip 第一行（物品名）
                slot.addTooltipCallback((view, tooltip) -> {
                    while (tooltip.size() > 1) {
                        tooltip.remove(tooltip.size() - 1);
                    }
                });
            }
        }
    }

    @Override
    public void draw(ShopTradeRecipe recipe, IRecipeSlotsView recipeSlotsView,
                     GuiGraphics guiGraphics, double mouseX, double mouseY) {
        Font font = Minecraft.m_91087_().f_91062_;
        boolean hasInput = !recipe.inputs().isEmpty();
        boolean hasOutput = !recipe.outputs().isEmpty();
        // Barter recipes carry 0, so they skip the priced branch and reach the item-for-item case.
        int price = recipe.priceAmount();

        int leftLabelY = 34;
        int rightLabelY = 34;

        // 带价格的商品：金币图标 + ¥标签（购买或出售）
        if (price > 0) {
            ItemStack coin = new ItemStack(ModItems.GOLD_COIN.get());
            // The value handed to m_41764_ is capped at 99. A price of 250 passes 99 while the
            // label still reads ¥250.
            coin.m_41764_(Math.min(price, 99));

            // A priced recipe with both sides filled, or with neither, matches neither case below,
            // so it gets no coin and no amount labels.
            if (hasOutput && !hasInput) {
                // 购买：金币在输入侧（¥xxx → 物品xN）
                ItemIcons.render(guiGraphics, coin, 4, 16);
                guiGraphics.m_280370_(font, coin, 4, 16);

                // Only the first stack's count is shown, even if the side holds several stacks.
                int qty = recipe.outputs().get(0).m_41613_();
                guiGraphics.m_280056_(font, "所需：¥" + price, 4, leftLabelY, 0xFFAA0000, false);
                guiGraphics.m_280056_(font, "所得：x" + qty, 70, rightLabelY, 0xFF008800, false);

            } else if (hasInput && !hasOutput) {
                // 出售：金币在输出侧（物品xN → ¥xxx）
                ItemIcons.render(guiGraphics, coin, 70, 16);
                guiGraphics.m_280370_(font, coin, 70, 16);

                int qty = recipe.inputs().get(0).m_41613_();
                guiGraphics.m_280056_(font, "所需：x" + qty, 4, leftLabelY, 0xFFAA0000, false);
                guiGraphics.m_280056_(font, "所得：¥" + price, 70, rightLabelY, 0xFF008800, false);
            }
        } else if (hasInput && hasOutput) {
            // 物品→物品（以物易物）：输入在左，输出在右
            int inputQty = recipe.inputs().get(0).m_41613_();
            int outputQty = recipe.outputs().get(0).m_41613_();
            guiGraphics.m_280056_(font, "所需：x" + inputQty, 4, leftLabelY, 0xFFAA0000, false);
            guiGraphics.m_280056_(font, "所得：x" + outputQty, 70, rightLabelY, 0xFF008800, false);
        } else if (hasOutput && !hasInput) {
            int qty = recipe.outputs().get(0).m_41613_();
            guiGraphics.m_280056_(font, "所需：0", 4, leftLabelY, 0xFFAA0000, false);
            guiGraphics.m_280056_(font, "所得：x" + qty, 70, rightLabelY, 0xFF008800, false);
        } else if (hasInput && !hasOutput) {
            int qty = recipe.inputs().get(0).m_41613_();
            guiGraphics.m_280056_(font, "所需：x" + qty, 4, leftLabelY, 0xFFAA0000, false);
            guiGraphics.m_280056_(font, "所得：0", 70, rightLabelY, 0xFF008800, false);
        }

        // 箭头
        arrow.draw(guiGraphics, 46, 16);

        // 标题：交易类型（购买/出售/以物易物）
        String tradeType = recipe.tradeTypeLabel();
        if (tradeType != null && !tradeType.isEmpty()) {
            MutableComponent text = Component.m_237113_(tradeType);
            int textWidth = font.m_92852_(text);
            // The text is centred across the panel: a text 40 px wide gives x = (116 - 40) / 2 =
            // 38, and odd leftovers round down.
            int x = (getWidth() - textWidth) / 2;
            guiGraphics.m_280614_(font, text, x, 4, 0xFF404040, false);
        }

        // 经验/额外信息（标题下方）
        String extraInfo = recipe.extraInfo();
        if (extraInfo != null && !extraInfo.isEmpty()) {
            MutableComponent text = Component.m_237113_(extraInfo);
            int textWidth = font.m_92852_(text);
            int x = (getWidth() - textWidth) / 2;
            // The extra line is centred the same way at y 48, below the slots and labels.
            guiGraphics.m_280614_(font, text, x, 48, 0xFF606060, false);
        }

        // 分类位置
        String categoryName = recipe.categoryName();
        if (categoryName != null && !categoryName.isEmpty()) {
            MutableComponent text = Component.m_237113_("位置：" + categoryName);
            int textWidth = font.m_92852_(text);
            int x = (getWidth() - textWidth) / 2;
            // The category line is centred at y 60, the last row of the 72-pixel panel.
            guiGraphics.m_280614_(font, text, x, 60, 0xFF808080, false);
        }
    }
}
