// Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceLocation: a namespaced id "namespace:path".
package net.minecraft.resources;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.jetbrains.annotations.Nullable;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = StreamCodec.of(
        (buf, id) -> new FriendlyByteBuf(buf).writeUtf(id.toString()),
        buf -> ResourceLocation.parse(new FriendlyByteBuf(buf).readUtf()));

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            // Minecraft throws ResourceLocationException here, not IllegalArgumentException;
            // tryParse catching IllegalArgumentException matches this stub only.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in ResourceLocation: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    public static ResourceLocation parse(String location) {
        int colon = location.indexOf(':');
        if (colon < 0) return withDefaultNamespace(location);
        String ns = colon == 0 ? DEFAULT_NAMESPACE : location.substring(0, colon);
        return fromNamespaceAndPath(ns, location.substring(colon + 1));
    }

    @Nullable
    public static ResourceLocation tryParse(String location) {
        try {
            return parse(location);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isValidNamespace(String ns) {
        if (ns.isEmpty()) return false;
        for (int i = 0; i < ns.length(); i++) {
            char c = ns.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    private static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    public String toLanguageKey(String type) {
        return type + "." + namespace + "." + path.replace('/', '.');
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int c = path.compareTo(other.path);
        return c != 0 ? c : namespace.compareTo(other.namespace);
    }
}
