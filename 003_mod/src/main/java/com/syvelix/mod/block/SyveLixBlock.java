/*
 * Defines a full-cube, horizontally facing block that carries a SyveLixBlockEntity and opens a
 * SyveLixMenu for its owner. On the server, the first player to use it without sneaking becomes
 * the owner, with UUID and name stored on the entity. Later uses by anyone else show the owner's
 * name and fail. When the block is replaced by a different block, the entity's container contents
 * drop at its position before the parent removal runs.
 */
package com.syvelix.mod.block;

import com.mojang.serialization.MapCodec;
import com.syvelix.mod.gui.SyveLixMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SyveLixBlock extends BaseEntityBlock {

    /**
     * Builds the block from its Properties alone through the constructor, and codec() returns it.
     */
    public static final MapCodec<SyveLixBlock> CODEC = simpleCodec(SyveLixBlock::new);

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** 碰撞体积 — 全格 */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 16, 16);

    public SyveLixBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default; getStateForPlacement always sets FACING when a player places
        // the block.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * Example: a player looking east places the block with FACING west.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Player faces toward FACING; model front (+Z geometry) must face the player → +Z toward FACING.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SyveLixBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                      Player player, BlockHitResult hitResult) {
        // The client returns at once, so ownership and menu logic run only on the server side.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.getBlockEntity(pos);
        // If the entity at pos is missing or of another type, nothing opens but SUCCESS is still
        // returned.
        if (be instanceof SyveLixBlockEntity syveLix) {
            // 蹲下右键不打开 GUI
            if (player.isShiftKeyDown()) {
                // Returning PASS before the owner check means a sneaking first user does not claim
                // ownership.
                return InteractionResult.PASS;
            }

            // 第一次交互时记录主人 UUID + 玩家名
            if (syveLix.getOwner() == null) {
                syveLix.setOwner(player.getUUID());
                syveLix.setOwnerName(player.getName().getString());
                // setChanged marks the entity as modified so the new owner fields are saved with
                // it.
                syveLix.setChanged();
            }

            // 仅主人可以打开
            if (!syveLix.getOwner().equals(player.getUUID())) {
                String ownerName = syveLix.getOwnerName();
                if (ownerName == null || ownerName.isEmpty()) {
                    // With no stored name, the first 8 characters of the UUID string are shown,
                    // which is its first hex group.
                    ownerName = syveLix.getOwner().toString().substring(0, 8);
                }
                player.displayClientMessage(Component.translatable("message.syvelix.owner_is", ownerName), true);
                // FAIL stops here, so non-owners neither hear the open sound nor get the menu.
                return InteractionResult.FAIL;
            }

            level.playSound(null, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 1f, 1f);

            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (id, inv, p) -> new SyveLixMenu(id, inv, syveLix),
                    syveLix.getDisplayName()
            );
            ((ServerPlayer) player).openMenu(provider, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only runs when the block type really changes; a state change within the same block keeps
        // the entity and its items.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            // Contents drop only if the entity implements Container.
            if (be instanceof Container container) {
                Containers.dropContents(level, pos, container);
            }
            super.onRemove(state, level, pos, newState, isMoving);
        }
    }
}
