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
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.syvelix.stock_1").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.syvelix.stock_2").m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.syvelix.stock_3").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.syvelix.stock_4").m_130940_(ChatFormatting.GRAY));
    }
}
