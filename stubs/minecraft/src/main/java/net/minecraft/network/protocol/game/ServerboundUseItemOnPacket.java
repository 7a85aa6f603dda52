// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Minecraft's packet also carries a sequence number.
 */
public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hitResult) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleUseItemOn(this);
    }
}
