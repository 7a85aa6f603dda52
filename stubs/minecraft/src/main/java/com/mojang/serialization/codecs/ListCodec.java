// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.codecs.ListCodec): a list of values of one codec.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public record ListCodec<E>(Codec<E> elementCodec, int minSize, int maxSize) implements Codec<List<E>> {

    @Override
    public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
        if (input.size() < minSize || input.size() > maxSize) {
            return DataResult.error(() -> sizeMessage(input.size()));
        }
        List<T> elements = new ArrayList<>(input.size());
        Supplier<String> errors = null;
        for (E element : input) {
            DataResult<T> encoded = elementCodec.encodeStart(ops, element);
            if (encoded instanceof DataResult.Error<T> error) {
                Supplier<String> previous = errors;
                errors = previous == null ? error.messageSupplier() : () -> previous.get() + "; " + error.message();
            }
            encoded.resultOrPartial().ifPresent(elements::add);
        }
        DataResult<T> merged = ops.mergeToList(prefix, elements);
        if (errors == null) {
            return merged;
        }
        Supplier<String> message = errors;
        return merged.result().<DataResult<T>>map(value -> DataResult.error(message, value))
            .orElseGet(() -> DataResult.error(message));
    }

    @Override
    public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getStream(input).flatMap(stream -> {
            List<E> elements = new ArrayList<>();
            List<T> failed = new ArrayList<>();
            Supplier<String> errors = null;
            for (T value : (Iterable<T>) stream::iterator) {
                DataResult<Pair<E, T>> decoded = elementCodec.decode(ops, value);
                if (decoded instanceof DataResult.Error<Pair<E, T>> error) {
                    failed.add(value);
                    Supplier<String> previous = errors;
                    errors = previous == null ? error.messageSupplier() : () -> previous.get() + "; " + error.message();
                }
                decoded.resultOrPartial().ifPresent(pair -> elements.add(pair.getFirst()));
            }
            List<E> list = List.copyOf(elements);
            Pair<List<E>, T> result = Pair.of(list, ops.createList(failed.stream()));
            if (list.size() < minSize || list.size() > maxSize) {
                return DataResult.error(() -> sizeMessage(list.size()));
            }
            if (errors != null) {
                return DataResult.error(errors, result);
            }
            return DataResult.success(result);
        });
    }

    private String sizeMessage(int size) {
        return size < minSize
            ? "List is too short: " + size + ", expected range [" + minSize + "-" + maxSize + "]"
            : "List is too long: " + size + ", expected range [" + minSize + "-" + maxSize + "]";
    }

    @Override
    public String toString() {
        return "ListCodec[" + elementCodec + "]";
    }
}
