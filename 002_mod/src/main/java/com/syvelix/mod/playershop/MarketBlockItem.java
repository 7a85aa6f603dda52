/*
 * Places the market block like any block item and adds five translated tooltip lines: a gold
 * heading, a yellow line and three grey lines.
 */
package com.syvelix.mod.playershop;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

public class MarketBlockItem extends BlockItem {

    public MarketBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.syvelix.market_1").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.syvelix.market_2").withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.syvelix.market_3").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.syvelix.market_4").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.syvelix.market_5").withStyle(ChatFormatting.GRAY));
    }
}
