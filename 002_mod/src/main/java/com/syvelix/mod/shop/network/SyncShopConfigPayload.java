/*
 * Sends three shop settings as booleans: whether the VSS currency is used, whether the shop
 * override is on, and whether edit mode is active. The record only holds these values together
 * with their type id and codec.
 */
package com.syvelix.mod.shop.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncShopConfigPayload(boolean vssCurrencyEnabled, boolean shopOverrideEnabled, boolean editMode) implements CustomPacketPayload {
    public static final Type<SyncShopConfigPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "sync_shop_config")
    );

    /**
     * Each boolean is encoded as one byte through its own StreamCodec, in record order, so the
     * payload is always three bytes; the cast unboxes the composite's Boolean value.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncShopConfigPayload> CODEC = StreamCodec.composite(
            StreamCodec.of((buf, value) -> buf.writeBoolean((Boolean) value), buf -> buf.readBoolean()),
            SyncShopConfigPayload::vssCurrencyEnabled,
            StreamCodec.of((buf, value) -> buf.writeBoolean((Boolean) value), buf -> buf.readBoolean()),
            SyncShopConfigPayload::shopOverrideEnabled,
            StreamCodec.of((buf, value) -> buf.writeBoolean((Boolean) value), buf -> buf.readBoolean()),
            SyncShopConfigPayload::editMode,
            SyncShopConfigPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
