// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtOps: DynamicOps over NBT tags. EndTag is the empty value;
// lists of only bytes, ints or longs become array tags; lists of mixed types wrap each element as {"":element};
// empty values are left out of maps.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private static final String WRAPPER_KEY = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            // This stub hands outOps a copy of the bytes; Minecraft wraps the tag's own array.
            case Tag.TAG_BYTE_ARRAY -> outOps.createByteList(ByteBuffer.wrap(((ByteArrayTag) input).getAsByteArray().clone()));
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_LIST -> convertList(outOps, input);
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(Arrays.stream(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(Arrays.stream(((LongArrayTag) input).getAsLongArray()));
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag numeric) {
            return DataResult.success(numeric.getAsNumber());
        }
        return DataResult.error(() -> "Not a number");
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag string) {
            return DataResult.success(string.getAsString());
        }
        return DataResult.error(() -> "Not a string");
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag)) {
            return DataResult.error(() -> "key is not a string: " + key, map);
        }
        CompoundTag result = shallowCopy(map);
        if (value != EndTag.INSTANCE) {
            result.put(key.getAsString(), value);
        }
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, MapLike<Tag> values) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        CompoundTag result = shallowCopy(map);
        List<Tag> missed = new ArrayList<>();
        values.entries().forEach(entry -> {
            Tag key = entry.getFirst();
            if (key instanceof StringTag) {
                if (entry.getSecond() != null && entry.getSecond() != EndTag.INSTANCE) {
                    result.put(key.getAsString(), entry.getSecond());
                }
            } else {
                missed.add(key);
            }
        });
        if (!missed.isEmpty()) {
            return DataResult.error(() -> "some keys are not strings: " + missed, result);
        }
        return DataResult.success(result);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        return mergeToMap(map, MapLike.forMap(values, this));
    }

    private static CompoundTag shallowCopy(Tag map) {
        CompoundTag result = new CompoundTag();
        if (map instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                result.put(key, compound.get(key));
            }
        }
        return result;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag compound) {
            return DataResult.success(compound.getAllKeys().stream()
                .map(key -> Pair.of(createString(key), compound.get(key))));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) {
                return key instanceof StringTag ? compound.get(key.getAsString()) : null;
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return compound.getAllKeys().stream().map(key -> Pair.of(createString(key), compound.get(key)));
            }

            @Override
            public String toString() {
                return "MapLike[" + compound + "]";
            }
        });
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(pair -> {
            if (!(pair.getFirst() instanceof StringTag key)) {
                throw new UnsupportedOperationException("Cannot create map with non-string key: " + pair.getFirst());
            }
            if (pair.getSecond() != null && pair.getSecond() != EndTag.INSTANCE) {
                result.put(key.getAsString(), pair.getSecond());
            }
        });
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof CollectionTag<?> collection) {
            return DataResult.success(elementsOf(collection).stream());
        }
        return DataResult.error(() -> "Not a list");
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        return collect(input.toList());
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer whole = input.duplicate().clear();
        byte[] bytes = new byte[whole.capacity()];
        whole.get(0, bytes, 0, bytes.length);
        return new ByteArrayTag(bytes);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            Tag value = compound.get(key);
            if (value != null) {
                return DataResult.success(value);
            }
            return DataResult.error(() -> "No element " + key + " in the map " + input);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    /** The elements of a list or array tag, with {"":element} wrappers of mixed lists undone. */
    private static List<Tag> elementsOf(CollectionTag<?> collection) {
        List<Tag> elements = new ArrayList<>(collection.size());
        boolean compounds = collection instanceof ListTag && collection.getElementType() == Tag.TAG_COMPOUND;
        for (Tag tag : collection) {
            elements.add(compounds ? unwrap((CompoundTag) tag) : tag);
        }
        return elements;
    }

    private static boolean isWrapper(CompoundTag compound) {
        return compound.size() == 1 && compound.contains(WRAPPER_KEY);
    }

    private static Tag unwrap(CompoundTag compound) {
        return isWrapper(compound) ? compound.get(WRAPPER_KEY) : compound;
    }

    /** The tag Minecraft makes of these elements: an array tag, a list of one type, or a list of wrappers. */
    private static Tag collect(List<Tag> elements) {
        if (elements.isEmpty()) {
            return new ListTag();
        }
        if (elements.stream().allMatch(tag -> tag instanceof ByteTag)) {
            byte[] bytes = new byte[elements.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = ((ByteTag) elements.get(i)).getAsByte();
            }
            return new ByteArrayTag(bytes);
        }
        if (elements.stream().allMatch(tag -> tag instanceof IntTag)) {
            return new IntArrayTag(elements.stream().mapToInt(tag -> ((IntTag) tag).getAsInt()).toArray());
        }
        if (elements.stream().allMatch(tag -> tag instanceof LongTag)) {
            return new LongArrayTag(elements.stream().mapToLong(tag -> ((LongTag) tag).getAsLong()).toArray());
        }
        byte type = elements.get(0).getId();
        boolean homogeneous = type != Tag.TAG_END && elements.stream().allMatch(tag -> tag.getId() == type
            && !(tag instanceof CompoundTag compound && isWrapper(compound)));
        ListTag list = new ListTag();
        for (Tag tag : elements) {
            if (homogeneous || tag instanceof CompoundTag compound && !isWrapper(compound)) {
                list.add(tag);
            } else {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_KEY, tag);
                list.add(wrapper);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
