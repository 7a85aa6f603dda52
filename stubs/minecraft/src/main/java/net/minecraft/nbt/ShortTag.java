// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.ShortTag: an NBT short (SNBT: the number followed by 's').
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private static final ShortTag[] CACHE = new ShortTag[1153];

    static {
        for (int i = 0; i < CACHE.length; i++) {
            CACHE[i] = new ShortTag((short) (i - 128));
        }
    }

    public static ShortTag valueOf(short data) {
        return data >= -128 && data <= 1024 ? CACHE[data + 128] : new ShortTag(data);
    }

    private final short data;

    ShortTag(short data) {
        this.data = data;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeShort(data);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data + "s";
    }

    @Override
    public Number getAsNumber() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ShortTag other && data == other.data;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(data);
    }
}
