// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientGamePacketListener: what the client
// does with each packet the server sends it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/**
 * Minecraft declares handleCustomPayload on ClientCommonPacketListener and has many more handlers
 * here.
 */
public interface ClientGamePacketListener extends PacketListener {
    void handleCustomPayload(ClientboundCustomPayloadPacket packet);

    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleSetTitleText(ClientboundSetTitleTextPacket packet);

    void handleSetSubtitleText(ClientboundSetSubtitleTextPacket packet);

    void handleSetTitlesAnimation(ClientboundSetTitlesAnimationPacket packet);

    void handleBlockEntityData(ClientboundBlockEntityDataPacket packet);

    void handleSoundEvent(ClientboundSoundPacket packet);

    void handleOpenScreen(ClientboundOpenScreenPacket packet);

    void handleContainerClose(ClientboundContainerClosePacket packet);

    void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet);
}
