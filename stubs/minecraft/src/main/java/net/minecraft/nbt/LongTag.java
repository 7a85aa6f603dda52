// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.LongTag: an NBT long (SNBT: the number followed by 'L').
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private static final LongTag[] CACHE = new LongTag[1153];

    static {
        for (int i = 0; i < CACHE.length; i++) {
            CACHE[i] = new LongTag(i - 128);
        }
    }

    public static LongTag valueOf(long data) {
        return data >= -128 && data <= 1024 ? CACHE[(int) data + 128] : new LongTag(data);
    }

    private final long data;

    LongTag(long data) {
        this.data = data;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeLong(data);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data + "L";
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongTag other && data == other.data;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(data);
    }
}
