/*
 * Defines a horizontally facing, full-cube market block whose MarketBlockEntity stores an owner
 * and holds the contents. On the server, a plain right-click claims an unowned market for the
 * clicker. For the owner only, it then sends an OpenPlayerShopScreenPayload carrying the block
 * position. A sneaking right-click instead opens a MarketMenu over the entity, for the owner or,
 * if the market is unowned, for anyone. When the block is replaced by a different block, any
 * Container contents are dropped into the world.
 */
package com.syvelix.mod.playershop;

import com.mojang.serialization.MapCodec;
import com.syvelix.mod.playershop.network.OpenPlayerShopScreenPayload;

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
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class MarketBlock extends BaseEntityBlock {

    /**
     * Built by simpleCodec from the properties-only constructor and returned from codec().
     */
    public static final MapCodec<MarketBlock> CODEC = simpleCodec(MarketBlock::new);

    public static final DirectionProperty FACING =
            HorizontalDirectionalBlock.FACING;

    /**
     * Box coordinates are in sixteenths of a block, so 0 to 16 on every axis covers one whole
     * block.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 16, 16);

    public MarketBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING});
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turns the block toward the placer: a player looking north gets a block whose FACING is
        // south.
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
        return new MarketBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                      BlockHitResult hitResult) {
        // The client only reports success; ownership checks and opening menus happen on the server
        // side of the same click.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.getBlockEntity(pos);
        // With no MarketBlockEntity at pos, the click is still consumed but does nothing.
        if (!(be instanceof MarketBlockEntity market)) {
            return InteractionResult.SUCCESS;
        }

        // Sneaking checks ownership without claiming, so an unowned market stays unowned and opens
        // for whoever sneaks; a non-owner gets the owner name in the action bar and FAIL.
        if (player.isShiftKeyDown()) {
            // Sneaking: open the market inventory (only the owner, or anyone if unowned)
            if (market.getOwner() != null && !market.getOwner().equals(player.getUUID())) {
                player.displayClientMessage(
                        Component.translatable("message.syvelix.not_owner_break", new Object[]{market.getOwnerName()}),
                        true);
                return InteractionResult.FAIL;
            }
            // A null player argument sends the sound to everyone nearby, the opener included.
            level.playSound(null, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 1f, 1f);
            // The menu factory wraps this entity, and pos is passed to openMenu along with the
            // provider; the ServerPlayer cast relies on this code running only server-side.
            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (id, inv, p) -> new MarketMenu(id, inv, market),
                    market.getDisplayName());
            ((ServerPlayer) player).openMenu(provider, pos);
            return InteractionResult.SUCCESS;
        }

        // Right-click: set owner on first use then open PlayerShopScreen
        if (market.getOwner() == null) {
            // The first right-click claims the market by storing the UUID and current name, and
            // setChanged marks the entity so the claim is saved.
            market.setOwner(player.getUUID());
            market.setOwnerName(player.getName().getString());
            market.setChanged();
        }

        // getOwner() cannot be null here, because an unowned market was claimed just above.
        if (!market.getOwner().equals(player.getUUID())) {
            // Not the owner — show owner name
            String ownerName = market.getOwnerName();
            if (ownerName == null || ownerName.isEmpty()) {
                // Without a stored name, the message falls back to the first 8 characters of the
                // UUID text, so 123e4567-e89b-... shows as 123e4567.
                ownerName = market.getOwner().toString().substring(0, 8);
            }
            player.displayClientMessage(
                    Component.translatable("message.syvelix.not_owner")
                            .append(Component.literal(" "))
                            .append(Component.translatable("message.syvelix.owner_is", ownerName)),
                    true);
            return InteractionResult.FAIL;
        }

        // Only the owner reaches this point; the position is sent to this player alone.
        PacketDistributor.sendToPlayer(
                (ServerPlayer) player,
                new OpenPlayerShopScreenPayload(pos));
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to the same block, such as a new FACING, skips this block, so contents drop
        // only when the block is really replaced or broken; super.onRemove is also called only on
        // this path.
        if (!state.is(newState.getBlock())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof Container container) {
                Containers.dropContents(level, pos, container);
            }
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }
}
