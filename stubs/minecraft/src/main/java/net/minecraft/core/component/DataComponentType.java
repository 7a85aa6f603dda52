// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentType: a kind of item data, with the
// codec that saves it.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import org.jetbrains.annotations.Nullable;

public final class DataComponentType<T> {
    @Nullable
    private final Codec<T> codec;

    private DataComponentType(@Nullable Codec<T> codec) {
        this.codec = codec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public Codec<T> codecOrThrow() {
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    @Override
    public String toString() {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }

    public static class Builder<T> {
        @Nullable
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            // With no codec set this builds a transient type, whereas the game's builder throws
            // unless a network codec was given.
            return new DataComponentType<>(codec);
        }
    }
}
