// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundUseItemPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/**
 * Minecraft's packet also carries sequence and rotation.
 */
public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleUseItem(this);
    }
}
