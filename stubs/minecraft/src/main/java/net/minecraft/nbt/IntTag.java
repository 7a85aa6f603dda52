// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.IntTag: an NBT int (SNBT: the number).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private static final IntTag[] CACHE = new IntTag[1153];

    static {
        for (int i = 0; i < CACHE.length; i++) {
            CACHE[i] = new IntTag(i - 128);
        }
    }

    public static IntTag valueOf(int data) {
        return data >= -128 && data <= 1024 ? CACHE[data + 128] : new IntTag(data);
    }

    private final int data;

    IntTag(int data) {
        this.data = data;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return String.valueOf(data);
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntTag other && data == other.data;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(data);
    }
}
