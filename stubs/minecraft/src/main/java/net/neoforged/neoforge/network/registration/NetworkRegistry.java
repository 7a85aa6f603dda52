// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.registration.NetworkRegistry: the registered payload
// types; encodes a payload to bytes with its codec and decodes and handles it on the other side.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                               @Nullable IPayloadHandler<T> clientHandler,
                                                               @Nullable IPayloadHandler<T> serverHandler) {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, @Nullable IPayloadHandler<T> clientHandler,
            @Nullable IPayloadHandler<T> serverHandler) {
        if (REGISTRATIONS.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        REGISTRATIONS.put(type.id(), new Registration<>(codec, clientHandler, serverHandler));
    }

    /** A payload in transit: its id and the bytes its codec wrote. */
    public record Encoded(ResourceLocation id, byte[] bytes) {
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> Encoded encode(T payload, boolean toClient) {
        ResourceLocation id = payload.type().id();
        Registration<T> reg = (Registration<T>) REGISTRATIONS.get(id);
        if (reg == null || (toClient ? reg.clientHandler : reg.serverHandler) == null) {
            throw new IllegalStateException("Payload " + id + " may not be sent " + (toClient ? "to the client" : "to the server"));
        }
        // Encodes against the built-in registries only; in NeoForge the connection supplies the
        // buffer with the session's registry access, which also holds datapack registries.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILTIN);
        reg.codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new Encoded(id, bytes);
    }

    /** Reads a payload back from the bytes its codec wrote; all bytes must be read. */
    public static CustomPacketPayload decode(Encoded encoded) {
        Registration<?> reg = REGISTRATIONS.get(encoded.id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(encoded.bytes()), RegistryAccess.BUILTIN);
        CustomPacketPayload payload = reg.codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + encoded.id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return payload;
    }

    /** Runs the handler this side registered for the payload. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void handle(T payload, boolean onClient, IPayloadContext context) {
        Registration<T> reg = (Registration<T>) REGISTRATIONS.get(payload.type().id());
        IPayloadHandler<T> handler = onClient ? reg.clientHandler : reg.serverHandler;
        if (handler == null) throw new IllegalStateException("No " + (onClient ? "client" : "server") + " handler for " + payload.type().id());
        handler.handle(payload, context);
    }
}
