// Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.DeferredHolder: a registry entry that is bound once
// its DeferredRegister has registered it.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
                                                               ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        // Looks the registry up again on every call and keeps nothing, whereas NeoForge's
        // DeferredHolder binds the registry holder once and reuses it afterwards.
        Registry<R> registry = BuiltInRegistries.<R>byKey(registryKey()).orElseThrow();
        if (!registry.containsKey(key.location())) {
            throw new NullPointerException("Trying to access unbound value: " + key);
        }
        return (T) registry.get(key.location());
    }

    @SuppressWarnings("unchecked")
    private ResourceKey<? extends Registry<R>> registryKey() {
        return (ResourceKey<? extends Registry<R>>) (ResourceKey<?>) ResourceKey.createRegistryKey(key.registry());
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
