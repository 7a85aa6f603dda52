// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NbtAccounterException: NBT read past its size or depth limit.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
