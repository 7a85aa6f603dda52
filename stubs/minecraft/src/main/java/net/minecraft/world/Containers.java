// Stand-in for Minecraft 1.21.1's net.minecraft.world.Containers: drops a container's contents into the world.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) Block.popResource(level, pos, stack.copy());
        }
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Splits by max stack size with no scatter, while the game splits into random 10 to 30
            // item pieces.
            level.addFreshEntity(new ItemEntity(level, x, y, z, stack.split(stack.getMaxStackSize())));
        }
    }
}
