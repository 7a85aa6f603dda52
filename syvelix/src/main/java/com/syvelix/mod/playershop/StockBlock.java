package com.syvelix.mod.playershop;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 库存方块：玩家商店的仓库。第一次右键的玩家成为主人，主人右键打开 54 格库存（StockMenu），
 * 其他玩家被拒绝；方块被移除时掉落库存。
 */
public class StockBlock extends BaseEntityBlock {

    /**
     * The codec rebuilds the block from its properties alone, because the block has no fields of
     * its own.
     */
    public static final MapCodec<StockBlock> CODEC = simpleCodec(StockBlock::new);

    public StockBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StockBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hitResult) {
        // The client only reports success. Ownership and the menu are decided on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof StockBlockEntity stock)) {
            return InteractionResult.SUCCESS;
        }

        // 第一次交互时记录主人 UUID + 玩家名
        if (stock.getOwner() == null) {
            stock.setOwner(player.getUUID());
            stock.setOwnerName(player.getName().getString());
            // The new owner is marked for saving. Without this the first player's claim could be
            // lost when the chunk unloads.
            stock.setChanged();
            stock.sync();
        }

        // 仅主人可以打开（提示与市场方块相同）
        if (!stock.getOwner().equals(player.getUUID())) {
            String ownerName = stock.getOwnerName();
            if (ownerName == null || ownerName.isEmpty()) {
                // A UUID string is always 36 characters, so its first 8 characters always exist.
                // They stand in for the owner when no name was stored.
                ownerName = stock.getOwner().toString().substring(0, 8);
            }
            player.displayClientMessage(
                    Component.translatable("message.syvelix.not_owner")
                            .append(Component.literal(" "))
                            .append(Component.translatable("message.syvelix.owner_is", ownerName)),
                    true);
            return InteractionResult.FAIL;
        }

        // Passing null as the player means everyone nearby hears the sound, including the opener.
        level.playSound(null, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 1f, 1f);
        // The menu is given the block entity itself as its container.
        SimpleMenuProvider provider = new SimpleMenuProvider(
                (id, inv, p) -> new StockMenu(id, inv, stock),
                stock.getDisplayName());
        ((ServerPlayer) player).openMenu(provider, pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the block is replaced by a different block. A state change of
        // this same block keeps them.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof Container container) {
                // Contents drop before super.onRemove so the block entity is still there to read.
                Containers.dropContents(level, pos, container);
            }
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }
}
