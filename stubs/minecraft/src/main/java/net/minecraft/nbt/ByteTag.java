// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ByteTag: an NBT byte (SNBT: the number followed by 'b').
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private static final ByteTag[] CACHE = new ByteTag[256];
    public static final ByteTag ZERO;
    public static final ByteTag ONE;

    static {
        for (int i = 0; i < 256; i++) {
            CACHE[i] = new ByteTag((byte) (i - 128));
        }
        ZERO = valueOf((byte) 0);
        ONE = valueOf((byte) 1);
    }

    public static ByteTag valueOf(byte data) {
        return CACHE[data + 128];
    }

    public static ByteTag valueOf(boolean data) {
        return data ? ONE : ZERO;
    }

    private final byte data;

    ByteTag(byte data) {
        this.data = data;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(data);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data + "b";
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteTag other && data == other.data;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(data);
    }
}
