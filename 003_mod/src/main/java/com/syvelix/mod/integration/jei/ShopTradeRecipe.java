/*
 * Carries one trade from ShopJeiPlugin to ShopTradeCategory. A priceAmount of 0 means the trade is
 * drawn unpriced.
 */
package com.syvelix.mod.integration.jei;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * JEI 配方数据类。
 */
public record ShopTradeRecipe(List<ItemStack> inputs, List<ItemStack> outputs,
        String tradeTypeLabel, String extraInfo, String categoryName,
        int priceAmount, boolean hideTooltip) {

    /** 便捷构造：单输入+单输出 */
    public ShopTradeRecipe(ItemStack input, ItemStack output,
            String tradeTypeLabel, String extraInfo, String categoryName,
            int priceAmount, boolean hideTooltip) {
        // Wraps each stack in a one-element list, so both sides count as non-empty when drawn.
        this(List.of(input), List.of(output), tradeTypeLabel, extraInfo,
             categoryName, priceAmount, hideTooltip);
    }
}
