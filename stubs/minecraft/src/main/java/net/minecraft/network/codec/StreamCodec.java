// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.StreamCodec: how a value is written to and read from a
// network buffer.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Pairs an encoder with a decoder. `of` joins two lambdas, and `unit` always decodes one fixed
 * instance and throws on encoding any value not equal to it. Each `composite` writes the fields in
 * argument order through their getters, then reads them back in that same order and passes them to
 * the factory.
 */
public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return decoder.decode(buffer);
            }

            @Override
            public void encode(B buffer, V value) {
                encoder.encode(buffer, value);
            }
        };
    }

    static <B, V> StreamCodec<B, V> unit(V instance) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) {
                return instance;
            }

            @Override
            public void encode(B buffer, V value) {
                if (!value.equals(instance)) {
                    throw new IllegalStateException("Can't encode '" + value + "', expected '" + instance + "'");
                }
            }
        };
    }

    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                  Function<T1, C> factory) {
        return of((buf, v) -> codec1.encode(buf, getter1.apply(v)), buf -> factory.apply(codec1.decode(buf)));
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                      StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
                                                      BiFunction<T1, T2, C> factory) {
        return of((buf, v) -> {
            codec1.encode(buf, getter1.apply(v));
            codec2.encode(buf, getter2.apply(v));
        }, buf -> {
            T1 a = codec1.decode(buf);
            T2 b = codec2.decode(buf);
            return factory.apply(a, b);
        });
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                          StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
                                                          StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
                                                          Function3<T1, T2, T3, C> factory) {
        return of((buf, v) -> {
            codec1.encode(buf, getter1.apply(v));
            codec2.encode(buf, getter2.apply(v));
            codec3.encode(buf, getter3.apply(v));
        }, buf -> {
            T1 a = codec1.decode(buf);
            T2 b = codec2.decode(buf);
            T3 c = codec3.decode(buf);
            return factory.apply(a, b, c);
        });
    }

    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                              StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
                                                              StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
                                                              StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
                                                              Function4<T1, T2, T3, T4, C> factory) {
        return of((buf, v) -> {
            codec1.encode(buf, getter1.apply(v));
            codec2.encode(buf, getter2.apply(v));
            codec3.encode(buf, getter3.apply(v));
            codec4.encode(buf, getter4.apply(v));
        }, buf -> {
            T1 a = codec1.decode(buf);
            T2 b = codec2.decode(buf);
            T3 c = codec3.decode(buf);
            T4 d = codec4.decode(buf);
            return factory.apply(a, b, c, d);
        });
    }

    static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                                  StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
                                                                  StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
                                                                  StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
                                                                  StreamCodec<? super B, T5> codec5, Function<C, T5> getter5,
                                                                  Function5<T1, T2, T3, T4, T5, C> factory) {
        return of((buf, v) -> {
            codec1.encode(buf, getter1.apply(v));
            codec2.encode(buf, getter2.apply(v));
            codec3.encode(buf, getter3.apply(v));
            codec4.encode(buf, getter4.apply(v));
            codec5.encode(buf, getter5.apply(v));
        }, buf -> {
            T1 a = codec1.decode(buf);
            T2 b = codec2.decode(buf);
            T3 c = codec3.decode(buf);
            T4 d = codec4.decode(buf);
            T5 e = codec5.decode(buf);
            return factory.apply(a, b, c, d, e);
        });
    }

    static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(StreamCodec<? super B, T1> codec1, Function<C, T1> getter1,
                                                                      StreamCodec<? super B, T2> codec2, Function<C, T2> getter2,
                                                                      StreamCodec<? super B, T3> codec3, Function<C, T3> getter3,
                                                                      StreamCodec<? super B, T4> codec4, Function<C, T4> getter4,
                                                                      StreamCodec<? super B, T5> codec5, Function<C, T5> getter5,
                                                                      StreamCodec<? super B, T6> codec6, Function<C, T6> getter6,
                                                                      Function6<T1, T2, T3, T4, T5, T6, C> factory) {
        return of((buf, v) -> {
            codec1.encode(buf, getter1.apply(v));
            codec2.encode(buf, getter2.apply(v));
            codec3.encode(buf, getter3.apply(v));
            codec4.encode(buf, getter4.apply(v));
            codec5.encode(buf, getter5.apply(v));
            codec6.encode(buf, getter6.apply(v));
        }, buf -> {
            T1 a = codec1.decode(buf);
            T2 b = codec2.decode(buf);
            T3 c = codec3.decode(buf);
            T4 d = codec4.decode(buf);
            T5 e = codec5.decode(buf);
            T6 f = codec6.decode(buf);
            return factory.apply(a, b, c, d, e, f);
        });
    }
}
