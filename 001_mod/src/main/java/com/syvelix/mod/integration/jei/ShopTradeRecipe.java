/*
 * Immutable display data for one shop trade in JEI. The five-argument constructor wraps single
 * stacks in one-element lists and sets iconOnly to false.
 */
package com.syvelix.mod.integration.jei;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record ShopTradeRecipe(List<ItemStack> inputs, List<ItemStack> outputs,
                               String tradeLabel, String detail, String category,
                               boolean iconOnly) {

    public ShopTradeRecipe(ItemStack input, ItemStack output,
                           String tradeLabel, String detail, String category) {
        this(List.of(input), List.of(output), tradeLabel, detail, category, false);
    }
}
