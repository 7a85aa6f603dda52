// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl: the server end of a
// player's connection. Custom payloads are encoded with their registered codec when sent.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    private final Connection connection;
    private ClientGamePacketListener client;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    /** Ties this connection to the client's listener that handles what is sent. */
    public void setClient(ClientGamePacketListener client) {
        this.client = client;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        // With no client linked, the packet is dropped here, while the game's listener writes each
        // packet to its Connection.
        if (client == null) return;
        Packet<ClientGamePacketListener> p = (Packet<ClientGamePacketListener>) packet;
        if (packet instanceof ClientboundCustomPayloadPacket custom) {
            NetworkRegistry.Encoded encoded = NetworkRegistry.encode(custom.payload(), true);
            connection.queueToClient(() -> client.handleCustomPayload(
                new ClientboundCustomPayloadPacket(NetworkRegistry.decode(encoded))));
        } else if (packet instanceof ClientboundSystemChatPacket || packet instanceof ClientboundSetTitleTextPacket
            || packet instanceof ClientboundSetSubtitleTextPacket || packet instanceof ClientboundSoundPacket) {
            // What a client only shows is shown (printed) as it is sent, whichever player's client is in front.
            p.handle(client);
        } else {
            connection.queueToClient(() -> p.handle(client));
        }
    }

    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.payload(), false, new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }
        });
    }

    @Override
    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId != packet.containerId()) return;
        if (!player.containerMenu.stillValid(player)) return;
        int slot = packet.slotNum();
        if (slot != -999 && (slot < 0 || slot >= player.containerMenu.slots.size())) return;
        player.containerMenu.clicked(slot, packet.buttonNum(), packet.clickType(), player);
        player.containerMenu.broadcastChanges();
        send(new ClientboundContainerSetSlotPacket(ClientboundContainerSetSlotPacket.CARRIED_ITEM, 0,
            player.containerMenu.getCarried().copy()));
    }

    @Override
    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        // No reach or build-height check comes first here, unlike the game's handler.
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(packet.hand()), packet.hand(),
            packet.hitResult());
    }

    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        player.gameMode.useItem(player, player.level(), player.getItemInHand(packet.hand()), packet.hand());
    }

    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        // The packet's action is ignored, so item drops and hand swaps also reach block breaking
        // here, whereas the game switches on the action.
        player.gameMode.handleBlockBreakAction(packet.pos(), packet.direction());
    }

    @Override
    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        player.doCloseContainer();
    }
}
