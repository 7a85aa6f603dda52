// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundContainerClickPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;

/**
 * Minecraft adds stateId, carriedItem and changedSlots fields.
 */
public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ClickType clickType)
    implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleContainerClick(this);
    }
}
