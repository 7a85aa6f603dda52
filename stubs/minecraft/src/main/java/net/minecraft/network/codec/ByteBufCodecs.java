// Stand-in for Minecraft 1.21.1's net.minecraft.network.codec.ByteBufCodecs: basic stream codecs.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Utf8String;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
        (buf, s) -> Utf8String.write(buf, s, 32767), buf -> Utf8String.read(buf, 32767));

    /** A value sent as the binary NBT its codec makes. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of((buf, value) -> {
            // Failures throw IllegalStateException here; the real codec throws Netty's
            // EncoderException and DecoderException.
            Tag tag = codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(
                message -> new IllegalStateException("Failed to encode: " + message + " " + value));
            try {
                NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, buf -> {
            Tag tag;
            try {
                tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.create(2097152L));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return codec.parse(NbtOps.INSTANCE, tag).getOrThrow(
                message -> new IllegalStateException("Failed to decode: " + message + " " + tag));
        });
    }
}
