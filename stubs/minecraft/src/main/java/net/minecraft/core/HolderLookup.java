// Stand-in for Minecraft 1.21.1's net.minecraft.core.HolderLookup: what save/load code is handed to reach the
// registries; here it reaches the built-in ones.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
