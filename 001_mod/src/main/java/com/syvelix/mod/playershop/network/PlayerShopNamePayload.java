/*
 * Carries a shop name from client to server with a market position and an optional target player
 * UUID, and applies the name on the server. The codec writes the name, then the position, then a
 * presence flag followed by the UUID only when one is set. The handler moves to the server's work
 * queue and stores the name under either the target player or the sender.
 */
package com.syvelix.mod.playershop.network;

import com.syvelix.mod.playershop.PlayerShopConfig;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerShopNamePayload(String shopName, BlockPos marketPos, UUID targetUuid) implements CustomPacketPayload {
    /**
     * Registration key for this payload, which both sides must agree on for routing.
     */
    public static final CustomPacketPayload.Type<PlayerShopNamePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_name"));

    public static final StreamCodec<FriendlyByteBuf, PlayerShopNamePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, PlayerShopNamePayload::shopName,
            BlockPos.STREAM_CODEC, PlayerShopNamePayload::marketPos,
            StreamCodec.of((buf, uuid) -> {
                // The flag lets a null target travel; the reader checks it before reading a UUID
                // and yields null when it is false.
                buf.writeBoolean(uuid != null);
                if (uuid != null) buf.writeUUID(uuid);
            }, buf -> buf.readBoolean() ? buf.readUUID() : null), PlayerShopNamePayload::targetUuid,
            PlayerShopNamePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerShopNamePayload payload, IPayloadContext context) {
        // Deferred so the name change happens on the server thread rather than the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server-side player can rename a shop; any other context does nothing.
            if (player instanceof ServerPlayer sp) {
                // An op in admin edit mode names the shop shown on the screen
                boolean isAdminTarget = payload.targetUuid() != null
                        && !payload.targetUuid().equals(sp.getUUID())
                        && sp.hasPermissions(2)
                        && PlayerShopConfig.isAdminEditMode();
                // Any non-admin case writes to the sender, including a null target or a target
                // equal to the sender's own UUID.
                PlayerShopConfig.setShopName(isAdminTarget ? payload.targetUuid() : sp.getUUID(), payload.shopName());
            }
        });
    }
}
