// Stand-in for Minecraft 1.21.1's net.minecraft.network.RegistryFriendlyByteBuf: a FriendlyByteBuf that also carries
// the registries (used to decode registry-aware payloads).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        // registryAccess is ignored here; Minecraft keeps it and returns it from registryAccess().
        super(source);
    }
}
