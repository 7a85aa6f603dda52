// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.CompoundTag: named NBT values, with Minecraft's typed getters
// (0, "", false or an empty tag when a key is missing or has another type) and SNBT text ({key:value,...}).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Keys keep insertion order here; Minecraft backs a new compound with a HashMap, so its
        // key order and write order follow hashing instead.
        this(new LinkedHashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            Tag tag = entry.getValue();
            // An EndTag value is skipped here; Minecraft writes its id 0 anyway, which ends the
            // compound early when it is read back.
            if (tag.getId() != TAG_END) {
                output.writeByte(tag.getId());
                output.writeUTF(entry.getKey());
                tag.write(output);
            }
        }
        output.writeByte(TAG_END);
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Stores the tag under the key and returns the tag it replaced, or null. */
    public Tag put(String key, Tag value) {
        if (value == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, value);
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    /** Stores the UUID as an int array of four, as Minecraft does. */
    public void putUUID(String key, UUID value) {
        tags.put(key, NbtUtils.createUUID(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    /** The tag under the key, or null. */
    public Tag get(String key) {
        return tags.get(key);
    }

    /** The id of the tag under the key, or 0 (TAG_END) when there is none. */
    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Whether the key holds a tag of that type; TAG_ANY_NUMERIC (99) matches any number tag. */
    public boolean contains(String key, int type) {
        int id = getTagType(key);
        if (id == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.getAsIntArray().length == 4;
    }

    /** The UUID stored under the key; throws IllegalArgumentException when it is not a UUID. */
    public UUID getUUID(String key) {
        return NbtUtils.loadUUID(get(key));
    }

    public byte getByte(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric.getAsByte() : 0;
    }

    public int getInt(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric.getAsInt() : 0;
    }

    public long getLong(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric.getAsLong() : 0L;
    }

    public float getFloat(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric.getAsFloat() : 0.0f;
    }

    public double getDouble(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric.getAsDouble() : 0.0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag string ? string.getAsString() : "";
    }

    /** The compound under the key, or a new empty one (not stored) when there is none. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The list under the key if it is empty or holds elements of that type; otherwise a new empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list) {
            if (!list.isEmpty() && list.getElementType() != elementType) {
                return new ListTag();
            }
            return list;
        }
        return new ListTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    /** A deep copy. */
    @Override
    public CompoundTag copy() {
        Map<String, Tag> copied = new LinkedHashMap<>();
        tags.forEach((key, value) -> copied.put(key, value.copy()));
        return new CompoundTag(copied);
    }

    /** SNBT with the keys sorted, as Minecraft writes it: {a:1,b:"x","odd key":[I;1,2]}. */
    @Override
    public String getAsString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder("{");
        for (String key : keys) {
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(handleEscape(key)).append(':').append(tags.get(key).toString());
        }
        return builder.append('}').toString();
    }

    /** The key as SNBT writes it: bare when it only has letters, digits and ._+-, quoted otherwise. */
    static String handleEscape(String key) {
        return SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key);
    }

    @Override
    public String toString() {
        return getAsString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
