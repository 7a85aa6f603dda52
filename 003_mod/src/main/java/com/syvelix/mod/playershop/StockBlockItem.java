/*
 * Supplies the item form of the stock block and adds a fixed four-line tooltip to its hover text.
 */
package com.syvelix.mod.playershop;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class StockBlockItem extends BlockItem {

    public StockBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // The lines come from translation keys, so their text lives in language files; the first
        // is gold, the second yellow and the last two gray, whatever the stack or flag.
        tooltip.add(Component.translatable("tooltip.syvelix.stock_1").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.syvelix.stock_2").withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.syvelix.stock_3").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.syvelix.stock_4").withStyle(ChatFormatting.GRAY));
    }
}
