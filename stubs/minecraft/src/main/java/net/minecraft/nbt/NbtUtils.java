// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtUtils: only the UUID helpers (a UUID is an int array of 4).
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID loadUUID(Tag tag) {
        // A null tag throws IllegalArgumentException naming TAG_End here, while Minecraft's
        // loadUUID calls tag.getType() first, so a null tag throws NullPointerException there.
        if (!(tag instanceof IntArrayTag array)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type " + tagTypeName(Tag.TAG_INT_ARRAY)
                + ", but found " + (tag == null ? tagTypeName(Tag.TAG_END) : tagTypeName(tag.getId())) + ".");
        }
        int[] ints = array.getAsIntArray();
        if (ints.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + ints.length + ".");
        }
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    /** The name Minecraft gives the type of tag with this id, e.g. "TAG_Int". */
    static String tagTypeName(int id) {
        return switch (id) {
            case Tag.TAG_END -> "TAG_End";
            case Tag.TAG_BYTE -> "TAG_Byte";
            case Tag.TAG_SHORT -> "TAG_Short";
            case Tag.TAG_INT -> "TAG_Int";
            case Tag.TAG_LONG -> "TAG_Long";
            case Tag.TAG_FLOAT -> "TAG_Float";
            case Tag.TAG_DOUBLE -> "TAG_Double";
            case Tag.TAG_BYTE_ARRAY -> "TAG_Byte_Array";
            case Tag.TAG_STRING -> "TAG_String";
            case Tag.TAG_LIST -> "TAG_List";
            case Tag.TAG_COMPOUND -> "TAG_Compound";
            case Tag.TAG_INT_ARRAY -> "TAG_Int_Array";
            case Tag.TAG_LONG_ARRAY -> "TAG_Long_Array";
            default -> "UNKNOWN_" + id;
        };
    }
}
