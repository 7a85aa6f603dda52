/*
 * Sends four shop switches as four one-byte booleans, in record component order: VSS currency,
 * shop override, edit mode and admin edit mode.
 */
package com.syvelix.mod.shop.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 同步 Shop 配置开关状态（VSS、Shop 覆盖、编辑模式、管理员编辑模式）。
 */
public record SyncShopConfigPayload(
        boolean vssCurrencyEnabled,
        boolean shopOverrideEnabled,
        boolean editMode,
        boolean adminEditMode
) implements CustomPacketPayload {

    public static final Type<SyncShopConfigPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "sync_shop_config"));

    /**
     * Each inline codec writes and reads one boolean byte. composite runs them in the listed order
     * and passes the four values to the canonical constructor, so the order here must match the
     * record's.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncShopConfigPayload> CODEC =
            StreamCodec.composite(
                    StreamCodec.of((buf, v) -> buf.writeBoolean(v), buf -> buf.readBoolean()), SyncShopConfigPayload::vssCurrencyEnabled,
                    StreamCodec.of((buf, v) -> buf.writeBoolean(v), buf -> buf.readBoolean()), SyncShopConfigPayload::shopOverrideEnabled,
                    StreamCodec.of((buf, v) -> buf.writeBoolean(v), buf -> buf.readBoolean()), SyncShopConfigPayload::editMode,
                    StreamCodec.of((buf, v) -> buf.writeBoolean(v), buf -> buf.readBoolean()), SyncShopConfigPayload::adminEditMode,
                    SyncShopConfigPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
