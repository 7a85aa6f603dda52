/*
 * Places a block and can carry owner data. saveOwnerNBT stores the owner's UUID and name in the
 * stack's custom-data component, inside a "BlockEntityTag" compound. The tooltip adds four
 * translated sell-box lines.
 */
package com.syvelix.mod.item;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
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
        // copyTag works on a copy, so the stored component stays unchanged until the set call at
        // the end.
        CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // If "BlockEntityTag" is missing, this returns an empty compound. If it exists, its other
        // keys are kept and only the two owner keys are overwritten.
        CompoundTag tag = root.getCompound("BlockEntityTag");
        tag.putString("OwnerUUID", uuid.toString());
        tag.putString("OwnerName", name);
        // This put is needed because a compound created for a missing key is not yet attached to
        // root.
        root.put("BlockEntityTag", tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.syvelix.sell_box_1").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("tooltip.syvelix.sell_box_2").withStyle(ChatFormatting.YELLOW));
        tooltip.add(Component.translatable("tooltip.syvelix.sell_box_3").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.syvelix.sell_box_4").withStyle(ChatFormatting.GRAY));
    }
}
