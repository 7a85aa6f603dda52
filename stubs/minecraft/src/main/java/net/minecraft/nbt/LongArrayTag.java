// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.LongArrayTag: an NBT array of long (SNBT: [L;...]).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<? extends Number> data) {
        this.data = new long[data.size()];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = data.get(i).longValue();
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (long value : data) {
            output.writeLong(value);
        }
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public String getAsString() {
        StringBuilder builder = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(data[i]).append('L');
        }
        return builder.append(']').toString();
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public LongTag get(int index) {
        return LongTag.valueOf(data[index]);
    }

    @Override
    public LongTag set(int index, LongTag tag) {
        long old = data[index];
        data[index] = tag.getAsLong();
        return LongTag.valueOf(old);
    }

    @Override
    public void add(int index, LongTag tag) {
        insert(index, tag.getAsLong());
    }

    private void insert(int index, long value) {
        if (index < 0 || index > data.length) {
            throw new IndexOutOfBoundsException(index);
        }
        long[] grown = new long[data.length + 1];
        System.arraycopy(data, 0, grown, 0, index);
        grown[index] = value;
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        data = grown;
    }

    @Override
    public LongTag remove(int index) {
        long old = data[index];
        long[] shrunk = new long[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return LongTag.valueOf(old);
    }

    @Override
    public boolean setTag(int index, Tag tag) {
        if (tag instanceof NumericTag numeric) {
            data[index] = numeric.getAsLong();
            return true;
        }
        return false;
    }

    @Override
    public boolean addTag(int index, Tag tag) {
        if (tag instanceof NumericTag numeric) {
            insert(index, numeric.getAsLong());
            return true;
        }
        return false;
    }

    @Override
    public byte getElementType() {
        return TAG_LONG;
    }

    @Override
    public void clear() {
        data = new long[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
