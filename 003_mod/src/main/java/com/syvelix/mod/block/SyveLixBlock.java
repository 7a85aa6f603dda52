package com.syvelix.mod.block;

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
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class SyveLixBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /** 碰撞体积 — 全格 */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 16, 16);

    public SyveLixBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Player faces toward FACING; model front (+Z geometry) must face the player → +Z toward FACING.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SyveLixBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                      Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.m_7702_(pos);
        if (be instanceof SyveLixBlockEntity syveLix) {
            // 蹲下右键不打开 GUI
            if (player.m_6144_()) {
                return InteractionResult.PASS;
            }

            // 第一次交互时记录主人 UUID + 玩家名
            if (syveLix.getOwner() == null) {
                syveLix.setOwner(player.m_20148_());
                syveLix.setOwnerName(player.m_7755_().getString());
                syveLix.m_6596_();
            }

            // 仅主人可以打开
            if (!syveLix.getOwner().equals(player.m_20148_())) {
                String ownerName = syveLix.getOwnerName();
                if (ownerName == null || ownerName.isEmpty()) {
                    ownerName = syveLix.getOwner().toString().substring(0, 8);
                }
                player.m_5661_(Component.m_237110_("message.syvelix.owner_is", ownerName), true);
                return InteractionResult.FAIL;
            }

            level.m_5594_(null, pos, SoundEvents.f_11725_, SoundSource.BLOCKS, 1f, 1f);

            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (id, inv, p) -> new SyveLixMenu(id, inv, syveLix),
                    syveLix.getDisplayName()
            );
            NetworkHooks.openScreen((ServerPlayer) player, provider, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof Container container) {
                Containers.m_19002_(level, pos, container);
            }
            super.m_6810_(state, level, pos, newState, isMoving);
        }
    }
}
