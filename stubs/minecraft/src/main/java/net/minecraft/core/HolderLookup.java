// Stand-in for Minecraft 1.21.1's net.minecraft.core.HolderLookup: what save/load code is handed to reach the
// registries; here it reaches the built-in ones.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    interface Provider {
        default <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return BuiltInRegistries.byKey(key);
        }

        default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
        }
    }
}
