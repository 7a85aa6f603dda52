// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CollectionTag: the common base of ListTag and the array tags.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {

    @Override
    public abstract T set(int index, T tag);

    @Override
    public abstract void add(int index, T tag);

    @Override
    public abstract T remove(int index);

    /** Replaces the element if the tag fits this collection; false otherwise. */
    public abstract boolean setTag(int index, Tag tag);

    /** Inserts the tag if it fits this collection; false otherwise. */
    public abstract boolean addTag(int index, Tag tag);

    public abstract byte getElementType();

    @Override
    public abstract CollectionTag<T> copy();

    @Override
    public String toString() {
        return getAsString();
    }
}
