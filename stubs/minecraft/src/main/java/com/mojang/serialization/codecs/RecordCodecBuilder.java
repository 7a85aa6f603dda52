// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.codecs.RecordCodecBuilder): builds a MapCodec of
// a record from its fields, as in create(instance -> instance.group(a.forGetter(..), ..).apply(instance, Ctor::new)).
// Internally a builder is a list of fields (getter and MapCodec) and a function from their values to the result.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {

    public static final class Mu<O> implements K1 {
    }

    private record Field<O, A>(Function<O, A> getter, MapCodec<A> codec) {
        <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return codec.encode(getter.apply(input), ops, prefix);
        }
    }

    private final List<Field<O, ?>> fields;
    private final Function<Object[], F> combiner;

    private RecordCodecBuilder(List<Field<O, ?>> fields, Function<Object[], F> combiner) {
        this.fields = fields;
        this.combiner = combiner;
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static <O> Instance<O> instance() {
        return new Instance<>();
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, String name, Codec<F> fieldCodec) {
        return of(getter, fieldCodec.fieldOf(name));
    }

    @SuppressWarnings("unchecked")
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(List.of(new Field<>(getter, codec)), values -> (F) values[0]);
    }

    public static <O, F> RecordCodecBuilder<O, F> point(F instance) {
        return new RecordCodecBuilder<>(List.of(), values -> instance);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return build(builder.apply(instance())).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return build(builder.apply(instance()));
    }

    public static <O> MapCodec<O> build(App<Mu<O>, O> builderBox) {
        RecordCodecBuilder<O, O> builder = unbox(builderBox);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) {
                Object[] values = new Object[builder.fields.size()];
                Supplier<String> errors = null;
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> result = builder.fields.get(i).codec().decode(ops, input);
                    if (result instanceof DataResult.Error<?> error) {
                        Supplier<String> previous = errors;
                        errors = previous == null ? error.messageSupplier() : () -> previous.get() + "; " + error.message();
                    } else {
                        values[i] = result.result().get();
                    }
                }
                if (errors != null) {
                    return DataResult.error(errors);
                }
                return DataResult.success(builder.combiner.apply(values));
            }

            @Override
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                RecordBuilder<T> result = prefix;
                for (Field<O, ?> field : builder.fields) {
                    result = field.encode(input, ops, result);
                }
                return result;
            }

            @Override
            public String toString() {
                return "RecordCodec[" + builder.fields.stream().map(f -> f.codec().toString()).toList() + "]";
            }
        };
    }

    /** A builder of the parts' fields whose value is the function applied to the parts' values. */
    @SafeVarargs
    private static <O, R> RecordCodecBuilder<O, R> compose(Function<Object[], R> function, App<Mu<O>, ?>... boxes) {
        List<RecordCodecBuilder<O, ?>> parts = new ArrayList<>();
        List<Field<O, ?>> fields = new ArrayList<>();
        for (App<Mu<O>, ?> box : boxes) {
            RecordCodecBuilder<O, ?> part = (RecordCodecBuilder<O, ?>) box;
            parts.add(part);
            fields.addAll(part.fields);
        }
        return new RecordCodecBuilder<>(List.copyOf(fields), values -> {
            Object[] partValues = new Object[parts.size()];
            int position = 0;
            for (int i = 0; i < partValues.length; i++) {
                RecordCodecBuilder<O, ?> part = parts.get(i);
                int size = part.fields.size();
                partValues[i] = part.combiner.apply(Arrays.copyOfRange(values, position, position + size));
                position += size;
            }
            return function.apply(partValues);
        });
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements Applicative.Mu {
        }

        public <A> App<RecordCodecBuilder.Mu<O>, A> stable(A a) {
            return point(a);
        }

        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(
            App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(
            App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
            App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4> group(
            App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
            App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5> group(
            App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
            App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4,
            App<RecordCodecBuilder.Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5, T6> group(
            App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
            App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4,
            App<RecordCodecBuilder.Mu<O>, T5> t5, App<RecordCodecBuilder.Mu<O>, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }

        @Override
        public <A> App<RecordCodecBuilder.Mu<O>, A> point(A a) {
            return RecordCodecBuilder.point(a);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T, R> App<RecordCodecBuilder.Mu<O>, R> map(Function<? super T, ? extends R> function,
                                                         App<RecordCodecBuilder.Mu<O>, T> ts) {
            return compose(v -> function.apply((T) v[0]), ts);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T1, T2, R> App<RecordCodecBuilder.Mu<O>, R> apply2(
            BiFunction<T1, T2, R> function, App<RecordCodecBuilder.Mu<O>, T1> t1,
            App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return compose(v -> function.apply((T1) v[0], (T2) v[1]), t1, t2);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T1, T2, T3, R> App<RecordCodecBuilder.Mu<O>, R> apply3(
            Function3<T1, T2, T3, R> function, App<RecordCodecBuilder.Mu<O>, T1> t1,
            App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return compose(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2]), t1, t2, t3);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T1, T2, T3, T4, R> App<RecordCodecBuilder.Mu<O>, R> apply4(
            Function4<T1, T2, T3, T4, R> function, App<RecordCodecBuilder.Mu<O>, T1> t1,
            App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3,
            App<RecordCodecBuilder.Mu<O>, T4> t4) {
            return compose(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]), t1, t2, t3, t4);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T1, T2, T3, T4, T5, R> App<RecordCodecBuilder.Mu<O>, R> apply5(
            Function5<T1, T2, T3, T4, T5, R> function, App<RecordCodecBuilder.Mu<O>, T1> t1,
            App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3,
            App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5) {
            return compose(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]),
                t1, t2, t3, t4, t5);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T1, T2, T3, T4, T5, T6, R> App<RecordCodecBuilder.Mu<O>, R> apply6(
            Function6<T1, T2, T3, T4, T5, T6, R> function, App<RecordCodecBuilder.Mu<O>, T1> t1,
            App<RecordCodecBuilder.Mu<O>, T2> t2, App<RecordCodecBuilder.Mu<O>, T3> t3,
            App<RecordCodecBuilder.Mu<O>, T4> t4, App<RecordCodecBuilder.Mu<O>, T5> t5,
            App<RecordCodecBuilder.Mu<O>, T6> t6) {
            return compose(v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]),
                t1, t2, t3, t4, t5, t6);
        }
    }
}
