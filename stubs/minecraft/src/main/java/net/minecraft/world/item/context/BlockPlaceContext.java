// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.context.BlockPlaceContext: where a held block would go.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.relativePos = context.getLevel().getBlockState(context.getClickedPos()).isAir()
            ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return relativePos;
    }

    /**
     * Only air counts as placeable here; Minecraft accepts any replaceable block, such as tall
     * grass.
     */
    public boolean canPlace() {
        return getLevel().getBlockState(relativePos).isAir();
    }
}
