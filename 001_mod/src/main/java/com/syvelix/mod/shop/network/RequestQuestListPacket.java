/*
 * Lets a client ask the server for the quest list using a payload that carries no data. On the
 * server's main thread, the handler replies only to a ServerPlayer with permission level 2 or
 * higher, sending a SyncQuestListPacket built from FTBQuestsIntegration.getAllQuests().
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.integration.FTBQuestsIntegration;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestQuestListPacket() implements CustomPacketPayload {
    public static final Type<RequestQuestListPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "request_quest_list")
    );
    /**
     * The payload has no fields, so the encoder writes no bytes and the decoder just builds a
     * fresh instance.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestQuestListPacket> CODEC = 
        StreamCodec.of((buf, payload) -> {}, buf -> new RequestQuestListPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RequestQuestListPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Senders that fail the check get no reply at all.
            if (context.player() instanceof ServerPlayer sp && sp.hasPermissions(2)) {
                PacketDistributor.sendToPlayer(sp, new SyncQuestListPacket(FTBQuestsIntegration.getAllQuests()));
            }
        });
    }
}
