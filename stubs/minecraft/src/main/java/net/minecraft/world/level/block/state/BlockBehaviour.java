// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockBehaviour: block properties and the
// protected hooks the game calls through a block's states.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    /** A codec that makes the block from default properties (the stand-in never decodes blocks). */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    public static class Properties {
        float destroyTime;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            // Explosion resistance is ignored here; Minecraft keeps it as the block's blast
            // resistance.
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties noOcclusion() {
            // Changes nothing here; in Minecraft it marks the block as not occluding its
            // neighbours.
            return this;
        }
    }

    /** A state of a block: forwards the game's calls to the block's protected hooks. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean isAir() {
            // Only Blocks.AIR counts here; Minecraft also treats cave air and void air as air.
            return owner == net.minecraft.world.level.block.Blocks.AIR;
        }

        public boolean hasBlockEntity() {
            return owner instanceof net.minecraft.world.level.block.EntityBlock;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public void attack(Level level, BlockPos pos, Player player) {
            owner.attack(asState(), level, pos, player);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean moved) {
            owner.onPlace(asState(), level, pos, oldState, moved);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean moved) {
            owner.onRemove(asState(), level, pos, newState, moved);
        }

        protected abstract BlockState asState();
    }
}
