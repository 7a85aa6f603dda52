// Stand-in for Minecraft 1.21.1's net.minecraft.network.PacketListener: one side of a connection.
package net.minecraft.network;

public interface PacketListener {
}
