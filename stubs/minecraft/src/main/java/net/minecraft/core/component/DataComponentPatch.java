// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentPatch: the changes a stack makes to its
// item's default data (set values, and removals saved as "!id"), with its codec.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = Codec.of(DataComponentPatch::encode, DataComponentPatch::decode);

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableSet(map.entrySet());
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> DataResult<T> encode(DataComponentPatch patch, DynamicOps<T> ops, T prefix) {
        Map<T, T> out = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
            DataComponentType type = e.getKey();
            if (type.isTransient()) continue;
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (e.getValue().isEmpty()) {
                out.put(ops.createString("!" + id), ops.emptyMap());
                continue;
            }
            DataResult<T> value = type.codecOrThrow().encodeStart(ops, e.getValue().get());
            if (value.result().isEmpty()) {
                return DataResult.error(() -> "Failed to encode component " + id + ": " + value.error().get().message());
            }
            out.put(ops.createString(id.toString()), value.result().get());
        }
        return ops.mergeToMap(prefix, out);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
        DataResult<java.util.stream.Stream<Pair<T, T>>> entries = ops.getMapValues(input);
        if (entries.result().isEmpty()) return DataResult.error(() -> "Not a map: " + input);
        Builder builder = builder();
        for (Pair<T, T> pair : (Iterable<Pair<T, T>>) entries.result().get()::iterator) {
            Optional<String> key = ops.getStringValue(pair.getFirst()).result();
            if (key.isEmpty()) return DataResult.error(() -> "Not a string key: " + pair.getFirst());
            String name = key.get();
            boolean removed = name.startsWith("!");
            ResourceLocation id = ResourceLocation.tryParse(removed ? name.substring(1) : name);
            DataComponentType type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            if (type == null) return DataResult.error(() -> "No component with type: " + name);
            if (removed) {
                builder.remove(type);
                continue;
            }
            // A transient type is not rejected here. A removal of one is accepted, and a value for
            // one makes codecOrThrow throw. The game's patch codec instead returns an error result
            // for a transient component.
            DataResult<?> value = type.codecOrThrow().parse(ops, pair.getSecond());
            if (value.result().isEmpty()) {
                return DataResult.error(() -> "Failed to decode component " + name + ": " + value.error().get().message());
            }
            builder.set(type, value.result().get());
        }
        return DataResult.success(Pair.of(builder.build(), input));
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
