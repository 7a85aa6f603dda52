// Stand-in for Mojang's DataFixerUpper (com.mojang.serialization.MapCodec): the codec a block's codec() returns
// (nothing in the stand-in game encodes or decodes blocks with it).
package com.mojang.serialization;

import java.util.function.Supplier;

public abstract class MapCodec<A> {
    /**
     * Only toString here; DataFixerUpper's unit codec decodes to the value and encodes nothing.
     */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public String toString() {
                return "UnitCodec[" + value.get() + "]";
            }
        };
    }
}
