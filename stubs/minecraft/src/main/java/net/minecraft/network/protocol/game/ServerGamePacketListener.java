// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerGamePacketListener: what the server does
// with each packet a client sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;

public interface ServerGamePacketListener extends PacketListener {
    void handleCustomPayload(ServerboundCustomPayloadPacket packet);

    void handleContainerClick(ServerboundContainerClickPacket packet);

    void handleContainerClose(ServerboundContainerClosePacket packet);

    void handleUseItemOn(ServerboundUseItemOnPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);
}
