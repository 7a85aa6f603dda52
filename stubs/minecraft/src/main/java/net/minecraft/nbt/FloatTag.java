// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.FloatTag: an NBT float (SNBT: the number followed by 'f').
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    public static final FloatTag ZERO = new FloatTag(0.0f);

    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        // Here -0.0f keeps its sign; Minecraft's test, data == 0.0F, returns ZERO for it.
        return Float.floatToRawIntBits(data) == 0 ? ZERO : new FloatTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeFloat(data);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data + "f";
    }

    @Override
    public long getAsLong() {
        return (long) Math.floor(data);
    }

    @Override
    public int getAsInt() {
        return (int) Math.floor(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FloatTag other && Float.compare(data, other.data) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(data);
    }
}
