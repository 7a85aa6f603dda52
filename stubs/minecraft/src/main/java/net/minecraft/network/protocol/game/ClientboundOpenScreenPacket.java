// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket (with NeoForge's
// extra data for the client's menu factory).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] extraData)
    implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleOpenScreen(this);
    }
}
