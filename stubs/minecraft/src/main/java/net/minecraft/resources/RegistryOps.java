// Stand-in for Minecraft 1.21.1's net.minecraft.resources.RegistryOps: a DynamicOps that also carries the
// registries, for codecs of registry-aware data.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> extends DelegatingOps<T> {
    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        // The registries are dropped here, unlike the real class, which keeps them for lookups.
        super(delegate);
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }
}
