/*
 * Network payload carrying only a market block position, registered as
 * syvelix:open_player_shop_screen, whose codec writes and reads that position with the standard
 * BlockPos stream codec.
 */
package com.syvelix.mod.playershop.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenPlayerShopScreenPayload(BlockPos marketPos) implements CustomPacketPayload {

    public static final Type<OpenPlayerShopScreenPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "open_player_shop_screen"));

    public static final StreamCodec<FriendlyByteBuf, OpenPlayerShopScreenPayload> CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenPlayerShopScreenPayload::marketPos,
            OpenPlayerShopScreenPayload::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
