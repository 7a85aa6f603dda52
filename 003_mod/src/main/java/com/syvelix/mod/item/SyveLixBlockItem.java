package com.syvelix.mod.item;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class SyveLixBlockItem extends BlockItem {

    public SyveLixBlockItem(Block block, Properties props) {
        super(block, props);
    }

    /**
     * Writes owner data into the item's BlockEntityTag NBT.
     */
    public static void saveOwnerNBT(ItemStack stack, UUID uuid, String name) {
        CompoundTag tag = stack.m_41698_("BlockEntityTag");
        tag.m_128359_("OwnerUUID", uuid.toString());
        tag.m_128359_("OwnerName", name);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.syvelix.sell_box_1").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("tooltip.syvelix.sell_box_2").m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("tooltip.syvelix.sell_box_3").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.syvelix.sell_box_4").m_130940_(ChatFormatting.GRAY));
    }
}
