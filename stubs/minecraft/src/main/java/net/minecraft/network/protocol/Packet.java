// Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.Packet: a message handled by a listener on the
// other side of the (here loopback) connection.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
