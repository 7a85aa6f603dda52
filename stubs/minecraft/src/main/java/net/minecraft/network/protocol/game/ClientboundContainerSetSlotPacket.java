// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket (container
// id -1 sets the stack on the cursor).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack item) implements Packet<ClientGamePacketListener> {
    public static final int CARRIED_ITEM = -1;

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerSetSlot(this);
    }
}
