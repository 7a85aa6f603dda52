// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.PacketDistributor: sends payloads over the
// connection of a player, or from the client to the server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) throw new IllegalStateException("Cannot send serverbound payloads without a connection");
        mc.getConnection().send(new ServerboundCustomPayloadPacket(payload));
        for (CustomPacketPayload p : payloads) mc.getConnection().send(new ServerboundCustomPayloadPacket(p));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        // Sends each payload alone; NeoForge bundles several clientbound payloads into one bundle
        // packet.
        for (CustomPacketPayload p : payloads) player.connection.send(new ClientboundCustomPayloadPacket(p));
    }
}
