// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: the client end of the
// connection. Sends packets to the server's listener and handles what the server sends.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.main.Console;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Client end of a loopback: send hands packets to the server listener through the connection,
 * encoding and decoding custom payloads on the way, while incoming handlers print text or open
 * menus.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final ServerGamePacketListener server;
    private final String playerName;

    public ClientPacketListener(Minecraft minecraft, Connection connection, ServerGamePacketListener server, String playerName) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.server = server;
        this.playerName = playerName;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        if (packet instanceof ServerboundCustomPayloadPacket custom) {
            NetworkRegistry.Encoded encoded = NetworkRegistry.encode(custom.payload(), false);
            connection.queueToServer(() -> server.handleCustomPayload(
                new ServerboundCustomPayloadPacket(NetworkRegistry.decode(encoded))));
        } else {
            Packet<ServerGamePacketListener> p = (Packet<ServerGamePacketListener>) packet;
            connection.queueToServer(() -> p.handle(server));
        }
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handle(packet.payload(), true, new IPayloadContext() {
            @Override
            public Player player() {
                return minecraft.player;
            }
        });
    }

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        Console.show(playerName, packet.overlay() ? "action bar" : "", packet.content());
    }

    @Override
    public void handleSetTitleText(ClientboundSetTitleTextPacket packet) {
        Console.show(playerName, "title", packet.text());
    }

    @Override
    public void handleSetSubtitleText(ClientboundSetSubtitleTextPacket packet) {
        Console.show(playerName, "subtitle", packet.text());
    }

    @Override
    public void handleSetTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
    }

    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        Console.println("[" + playerName + "] (sound) " + packet.sound().getLocation());
    }

    @Override
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        RegistryFriendlyByteBuf extra = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(packet.extraData()),
            minecraft.level.registryAccess());
        MenuScreens.create(packet.type(), minecraft, packet.containerId(), packet.title(), extra);
    }

    @Override
    public void handleContainerClose(ClientboundContainerClosePacket packet) {
        if (minecraft.player != null) minecraft.player.clientSideCloseContainer();
    }

    @Override
    public void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        // Only the carried-item id is handled, unlike Minecraft, which also fills inventory and
        // menu slots.
        if (minecraft.player != null && packet.containerId() == ClientboundContainerSetSlotPacket.CARRIED_ITEM) {
            minecraft.player.containerMenu.setCarried(packet.item());
        }
    }
}
