/*
 * Block item for the market whose only added behavior is a six-line translated tooltip: the first
 * line is gold, the second yellow and the rest gray.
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

/** 玩家市场物品，附带 Tooltip 说明 */
public class MarketBlockItem extends BlockItem {

    public MarketBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Lines are added in key order 1, 2, 3, 6, 4, 5, so the market_6 text appears fourth, while
     * the level and tooltip flag are not used.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        tooltipComponents.add(Component.m_237115_("tooltip.syvelix.market_1").m_130940_(ChatFormatting.GOLD));
        tooltipComponents.add(Component.m_237115_("tooltip.syvelix.market_2").m_130940_(ChatFormatting.YELLOW));
        tooltipComponents.add(Component.m_237115_("tooltip.syvelix.market_3").m_130940_(ChatFormatting.GRAY));
        tooltipComponents.add(Component.m_237115_("tooltip.syvelix.market_6").m_130940_(ChatFormatting.GRAY));
        tooltipComponents.add(Component.m_237115_("tooltip.syvelix.market_4").m_130940_(ChatFormatting.GRAY));
        tooltipComponents.add(Component.m_237115_("tooltip.syvelix.market_5").m_130940_(ChatFormatting.GRAY));
    }
}
