// Stand-in for Minecraft 1.21.1's net.minecraft.core.RegistryAccess: the registries of a level or server.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The registries every level and the server hand out: the built-in ones, frozen after loading. */
    Frozen BUILTIN = new Frozen() {
    };

    interface Frozen extends RegistryAccess {
    }
}
