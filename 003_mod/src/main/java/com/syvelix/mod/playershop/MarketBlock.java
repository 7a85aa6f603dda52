package com.syvelix.mod.playershop;

import com.syvelix.mod.network.ModNetwork;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class MarketBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING =
            HorizontalDirectionalBlock.f_54117_;

    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 16, 16);

    public MarketBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_((BlockState) ((BlockState) this.f_49792_.m_61090_()).m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING});
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return (BlockState) this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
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
        return new MarketBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                      InteractionHand hand, BlockHitResult hitResult) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.m_7702_(pos);
        if (!(be instanceof MarketBlockEntity market)) {
            return InteractionResult.SUCCESS;
        }

        if (player.m_6144_()) {
            // Sneaking: open the market inventory (only the owner, or anyone if unowned)
            if (market.getOwner() != null && !market.getOwner().equals(player.m_20148_())) {
                player.m_5661_(
                        Component.m_237110_("message.syvelix.not_owner_break", new Object[]{market.getOwnerName()}),
                        true);
                return InteractionResult.FAIL;
            }
            level.m_5594_(null, pos, SoundEvents.f_11725_, SoundSource.BLOCKS, 1f, 1f);
            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (id, inv, p) -> new MarketMenu(id, inv, market),
                    market.getDisplayName());
            NetworkHooks.openScreen((ServerPlayer) player, provider, pos);
            return InteractionResult.SUCCESS;
        }

        // Right-click: set owner on first use then open PlayerShopScreen
        if (market.getOwner() == null) {
            market.setOwner(player.m_20148_());
            market.setOwnerName(player.m_7755_().getString());
            market.m_6596_();
        }

        if (!market.getOwner().equals(player.m_20148_())) {
            // Not the owner — show owner name
            String ownerName = market.getOwnerName();
            if (ownerName == null || ownerName.isEmpty()) {
                ownerName = market.getOwner().toString().substring(0, 8);
            }
            player.m_5661_(
                    Component.m_237115_("message.syvelix.not_owner")
                            .m_7220_(Component.m_237113_(" "))
                            .m_7220_(Component.m_237110_("message.syvelix.owner_is", ownerName)),
                    true);
            return InteractionResult.FAIL;
        }

        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> (ServerPlayer) player),
                new ModNetwork.OpenPlayerShopScreenPacket(pos));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof Container container) {
                Containers.m_19002_(level, pos, container);
            }
            super.m_6810_(state, level, pos, newState, movedByPiston);
        }
    }
}
