// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.Decoder): reads a value from a format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.function.Function;

/**
 * DataFixerUpper's Decoder also offers fieldOf, promotePartial, boxed and decoding from a Dynamic,
 * which this stub lacks.
 */
public interface Decoder<A> {
    /** The value read, paired with what remains of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <B> Decoder<B> map(Function<? super A, ? extends B> function) {
        Decoder<A> self = this;
        return new Decoder<>() {
            @Override
            public <T> DataResult<Pair<B, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).map(pair -> Pair.<B, T>of(function.apply(pair.getFirst()), pair.getSecond()));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    default <B> Decoder<B> flatMap(Function<? super A, ? extends DataResult<? extends B>> function) {
        Decoder<A> self = this;
        return new Decoder<>() {
            @Override
            public <T> DataResult<Pair<B, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair -> {
                    DataResult<? extends B> converted = function.apply(pair.getFirst());
                    return converted.map(b -> Pair.<B, T>of(b, pair.getSecond()));
                });
            }

            @Override
            public String toString() {
                return self + "[flatMapped]";
            }
        };
    }
}
