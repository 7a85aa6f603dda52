// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.codecs.UnboundedMapCodec): a map with any keys,
// each key written through its codec (the format must accept the result as a map key, e.g. a string).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public record UnboundedMapCodec<K, V>(Codec<K> keyCodec, Codec<V> elementCodec) implements Codec<Map<K, V>> {

    @Override
    public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
        RecordBuilder<T> builder = ops.mapBuilder();
        for (Map.Entry<K, V> entry : input.entrySet()) {
            builder.add(keyCodec.encodeStart(ops, entry.getKey()), elementCodec.encodeStart(ops, entry.getValue()));
        }
        return builder.build(prefix);
    }

    @Override
    public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getMap(input).flatMap(map -> decode(ops, map)).map(result -> Pair.of(result, input));
    }

    public <T> DataResult<Map<K, V>> decode(DynamicOps<T> ops, MapLike<T> input) {
        Map<K, V> read = new LinkedHashMap<>();
        Supplier<String> errors = null;
        for (Pair<T, T> entry : (Iterable<Pair<T, T>>) input.entries()::iterator) {
            DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
            DataResult<V> value = entry.getSecond() == null
                ? DataResult.error(() -> "Missing value for key " + entry.getFirst())
                : elementCodec.parse(ops, entry.getSecond());
            Optional<K> k = key.result();
            Optional<V> v = value.result();
            String problem = null;
            if (k.isPresent() && v.isPresent()) {
                if (read.containsKey(k.get())) {
                    problem = "Duplicate entry for key: '" + k.get() + "'";
                } else {
                    read.put(k.get(), v.get());
                }
            } else {
                problem = key.error().map(DataResult.Error::message).orElse("")
                    + (key.isError() && value.isError() ? "; " : "")
                    + value.error().map(DataResult.Error::message).orElse("");
            }
            if (problem != null) {
                String message = problem;
                Supplier<String> previous = errors;
                errors = previous == null ? () -> message : () -> previous.get() + "; " + message;
            }
        }
        Map<K, V> result = Collections.unmodifiableMap(read);
        return errors == null ? DataResult.success(result) : DataResult.error(errors, result);
    }

    @Override
    public String toString() {
        return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
    }
}
