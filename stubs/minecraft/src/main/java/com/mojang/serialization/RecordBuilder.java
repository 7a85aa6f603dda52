// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.RecordBuilder): collects the fields of a map
// being encoded, with any errors, and merges them into a prefix.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default DataResult<T> build(DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(String key, E input, Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), input));
    }

    /** The usual builder: the fields in insertion order, merged into the prefix by the ops. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();
        private Supplier<String> errors;

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.put(key, value);
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            return add(DataResult.success(key), value);
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            withErrorsFrom(key);
            withErrorsFrom(value);
            Optional<T> k = key.resultOrPartial();
            Optional<T> v = value.resultOrPartial();
            if (k.isPresent() && v.isPresent()) {
                entries.put(k.get(), v.get());
            }
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> {
                Supplier<String> previous = errors;
                errors = previous == null ? e.messageSupplier() : () -> previous.get() + "; " + e.message();
            });
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> merged = ops.mergeToMap(prefix, MapLike.forMap(entries, ops));
            if (errors == null) {
                return merged;
            }
            Supplier<String> message = errors;
            if (merged instanceof DataResult.Error<T> mergeError) {
                return DataResult.error(() -> message.get() + "; " + mergeError.message());
            }
            return DataResult.error(message, merged.result().get());
        }
    }
}
