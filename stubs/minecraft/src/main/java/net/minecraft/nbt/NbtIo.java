// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtIo: Minecraft's binary NBT format on data streams
// (a tag id, for named roots an empty name, then the payload), for FriendlyByteBuf's writeNbt/readNbt.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class NbtIo {
    private NbtIo() {
    }

    /** Writes any tag without a name (the network form): its id, then its payload. */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            tag.write(output);
        }
    }

    /** Reads a tag written by writeAnyTag. */
    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        return readTagSafe(input, id, accounter);
    }

    /**
     * Any IOException or RuntimeException other than NbtAccounterException comes out of this stub
     * as a new IOException. Minecraft instead catches only IOException and rethrows it as
     * ReportedNbtException, a RuntimeException that carries a crash report.
     */
    private static Tag readTagSafe(DataInput input, byte id, NbtAccounter accounter) throws IOException {
        try {
            return readPayload(input, id, accounter);
        } catch (NbtAccounterException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            throw new IOException("Loading NBT data failed: " + e.getMessage(), e);
        }
    }

    private static Tag readPayload(DataInput input, byte id, NbtAccounter accounter) throws IOException {
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accountBytes(accounter, 9);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accountBytes(accounter, 10);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accountBytes(accounter, 12);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accountBytes(accounter, 16);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accountBytes(accounter, 12);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accountBytes(accounter, 16);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int length = input.readInt();
                accountBytes(accounter, 24 + (long) length);
                byte[] bytes = new byte[length];
                input.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_STRING: {
                accountBytes(accounter, 36);
                String text = input.readUTF();
                accountBytes(accounter, 2L * text.length());
                return StringTag.valueOf(text);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                try {
                    accountBytes(accounter, 37);
                    byte type = input.readByte();
                    int length = input.readInt();
                    if (type == Tag.TAG_END && length > 0) {
                        throw new IOException("Missing type on ListTag");
                    }
                    accountBytes(accounter, 4L * length);
                    List<Tag> elements = new ArrayList<>(Math.min(length, 512));
                    for (int i = 0; i < length; i++) {
                        elements.add(readPayload(input, type, accounter));
                    }
                    return new ListTag(elements, type);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                try {
                    accountBytes(accounter, 48);
                    CompoundTag compound = new CompoundTag();
                    byte type;
                    while ((type = input.readByte()) != Tag.TAG_END) {
                        String key = input.readUTF();
                        accountBytes(accounter, 28 + 2L * key.length());
                        Tag value = readPayload(input, type, accounter);
                        if (compound.put(key, value) == null) {
                            accountBytes(accounter, 36);
                        }
                    }
                    return compound;
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_INT_ARRAY: {
                int length = input.readInt();
                accountBytes(accounter, 24 + 4L * length);
                int[] ints = new int[length];
                for (int i = 0; i < length; i++) {
                    ints[i] = input.readInt();
                }
                return new IntArrayTag(ints);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = input.readInt();
                accountBytes(accounter, 24 + 8L * length);
                long[] longs = new long[length];
                for (int i = 0; i < length; i++) {
                    longs[i] = input.readLong();
                }
                return new LongArrayTag(longs);
            }
            default:
                throw new IOException("Invalid tag id: " + id);
        }
    }

    private static void accountBytes(NbtAccounter accounter, long bytes) {
        accounter.accountBytes(bytes);
    }
}
