// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.CustomData: free-form NBT on an item stack.
package net.minecraft.world.item.component;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /**
     * Saved as the compound itself in NBT; in other formats (JSON) as its SNBT text, so every tag type comes back
     * unchanged.
     */
    public static final Codec<CustomData> CODEC = Codec.of(CustomData::encode, CustomData::decode);

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    /** The stored compound itself; callers must not change it. */
    @Deprecated
    public CompoundTag getUnsafe() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData d && d.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }

    private static <T> DataResult<T> encode(CustomData data, DynamicOps<T> ops, T prefix) {
        if (ops.empty() instanceof Tag) return DataResult.success(NbtOps.INSTANCE.convertTo(ops, data.tag));
        // Minecraft's codec writes an object in such formats, not SNBT text; both read a compound
        // or an SNBT string back.
        return DataResult.success(ops.createString(data.tag.toString()));
    }

    private static <T> DataResult<Pair<CustomData, T>> decode(DynamicOps<T> ops, T input) {
        Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
        try {
            if (tag instanceof StringTag s) tag = TagParser.parseTag(s.getAsString());
        } catch (CommandSyntaxException e) {
            return DataResult.error(() -> "Invalid SNBT: " + e.getMessage());
        }
        if (!(tag instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + input);
        return DataResult.success(Pair.of(new CustomData(compound), input));
    }
}
