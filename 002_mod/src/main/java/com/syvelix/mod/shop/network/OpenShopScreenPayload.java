/*
 * An empty custom packet payload registered under the syvelix open_shop_screen id; it carries no
 * fields, so its arrival alone is the whole message.
 */
package com.syvelix.mod.shop.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenShopScreenPayload() implements CustomPacketPayload {

    public static final Type<OpenShopScreenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "open_shop_screen")
    );

    /**
     * Encoding writes no bytes and decoding reads none, returning a fresh empty instance each
     * time.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenShopScreenPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {},
            buf -> new OpenShopScreenPayload()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
