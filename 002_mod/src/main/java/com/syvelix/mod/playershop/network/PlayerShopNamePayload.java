/*
 * Carries a shop name and a block position from client to server, where the name is stored under
 * the sending player's UUID through PlayerShopConfig. The codec writes the name as a UTF-8 string
 * followed by the position. The handler defers its work with enqueueWork before touching the
 * config.
 */
package com.syvelix.mod.playershop.network;

import com.syvelix.mod.playershop.PlayerShopConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端向服务端提交玩家商店名称
 */
public record PlayerShopNamePayload(String shopName, BlockPos marketPos) implements CustomPacketPayload {

    /**
     * Identifies this payload on the network channel, so the same id must be registered on client
     * and server.
     */
    public static final Type<PlayerShopNamePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_name"));

    /**
     * Fields are encoded and decoded in this order, name then position, so both sides must use the
     * same layout.
     */
    public static final StreamCodec<FriendlyByteBuf, PlayerShopNamePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PlayerShopNamePayload::shopName,
            BlockPos.STREAM_CODEC, PlayerShopNamePayload::marketPos,
            PlayerShopNamePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerShopNamePayload payload, IPayloadContext context) {
        // enqueueWork runs the update on the main game thread instead of the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a ServerPlayer has its name stored; for any other player type the payload is
            // ignored.
            if (player instanceof ServerPlayer sp) {
                PlayerShopConfig.setShopName(sp.getUUID(), payload.shopName());
            }
        });
    }
}
