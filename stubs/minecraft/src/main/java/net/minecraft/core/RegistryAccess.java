// Stand-in for Minecraft 1.21.1's net.minecraft.core.RegistryAccess: the registries of a level or server.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The registries every level and the server hand out: the built-in ones, frozen after loading. */
    Frozen BUILTIN = new Frozen() {
    };

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return lookupOrThrow(key);
    }

    interface Frozen extends RegistryAccess {
    }
}
