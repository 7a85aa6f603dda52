// Stand-in for Minecraft 1.21.1's net.minecraft.core.MappedRegistry (and DefaultedMappedRegistry when a default
// id is given): an insertion-ordered two-way map; frozen after registration like the real one.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    @Nullable
    private final ResourceLocation defaultId;
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public void register(ResourceLocation id, T value) {
        if (frozen) throw new IllegalStateException("Registry " + key.location() + " is frozen, can't add " + id);
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration in " + key.location() + ": " + id);
        // Unlike the game's registry, which throws for a null value or for a value that is already
        // registered, neither is checked here; a value registered under a second id makes getKey
        // return the later id.
        byId.put(id, value);
        byValue.put(value, id);
        // NeoForge's item add-callback: a block item becomes its block's item (Block.asItem, drops)
        if (value instanceof net.minecraft.world.item.BlockItem blockItem) {
            blockItem.registerBlocks(net.minecraft.world.item.Item.BY_BLOCK, blockItem);
        }
    }

    public void freeze() {
        frozen = true;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    @Nullable
    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? defaultId : id;
    }

    @Override
    @Nullable
    public T get(@Nullable ResourceLocation name) {
        T value = name == null ? null : byId.get(name);
        return value == null && defaultId != null ? byId.get(defaultId) : value;
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return name != null && byId.containsKey(name);
    }

    @Override
    public Iterator<T> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
