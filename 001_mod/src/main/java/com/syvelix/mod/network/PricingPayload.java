/*
 * Defines the network messages used to edit item prices and the server handlers that apply them.
 * The set-prices key is either a plain item id or "itemId|SNBT components". The other keys are NBT
 * price keys, which are set or deleted. Each handler defers its work to the main thread through
 * enqueueWork. It acts only for a server player with permission level 2 in creative mode, writes
 * the changes into SyveLixConfig, and then calls ModPayloads.broadcastAllPrices. A request that
 * fails the permission check is dropped silently, with no reply.
 */
package com.syvelix.mod.network;

import com.syvelix.mod.config.SyveLixConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PricingPayload {

    /**
     * Both ids live under the "syvelix" namespace and become the payload Type keys below, so
     * sender and receiver must register the same paths.
     */
    public static final ResourceLocation SET_PRICES_ID = ResourceLocation.fromNamespaceAndPath("syvelix", "set_prices");
    public static final ResourceLocation OPEN_PRICING_ID = ResourceLocation.fromNamespaceAndPath("syvelix", "open_pricing");

    public record OpenPricingPayload() implements CustomPacketPayload {
        public static final Type<OpenPricingPayload> TYPE = new Type<>(OPEN_PRICING_ID);
        /**
         * The payload carries no fields, so the unit codec writes no bytes and decodes every
         * packet to this one shared instance.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenPricingPayload> CODEC = StreamCodec.unit(new OpenPricingPayload());
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record SetPricesPayload(Map<String, Integer> prices) implements CustomPacketPayload {
        public static final Type<SetPricesPayload> TYPE = new Type<>(SET_PRICES_ID);
        public static final StreamCodec<FriendlyByteBuf, SetPricesPayload> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    // Wire layout: a varint entry count, then for each entry a UTF key followed by
                    // a varint price; the decoder must read in exactly this order.
                    buf.writeVarInt(payload.prices.size());
                    for (Map.Entry<String, Integer> entry : payload.prices.entrySet()) {
                        buf.writeUtf(entry.getKey());
                        buf.writeVarInt(entry.getValue());
                    }
                },
                buf -> {
                    int size = buf.readVarInt();
                    // The count from the buffer is only the map's initial capacity; if a key
                    // repeats, put keeps the last value read.
                    Map<String, Integer> map = new HashMap<>(size);
                    for (int i = 0; i < size; i++) {
                        String key = buf.readUtf();
                        int value = buf.readVarInt();
                        map.put(key, value);
                    }
                    return new SetPricesPayload(map);
                }
        );
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void handleSetPrices(final SetPricesPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            var player = context.player();
            // The instanceof test already rejects null, so the separate null check adds nothing to
            // the result.
            if (player != null && player instanceof ServerPlayer serverPlayer) {
                // Both conditions are required: a level-2 operator in survival mode is refused,
                // just like a non-operator.
                if (!serverPlayer.hasPermissions(2) || !serverPlayer.isCreative()) return;

                MinecraftServer server = serverPlayer.getServer();
                if (server == null) return;
                RegistryAccess.Frozen registries = server.registryAccess();

                for (var entry : payload.prices().entrySet()) {
                    String key = entry.getKey();
                    // The key is split at the first '|': for example "minecraft:stick|{}" gives id
                    // "minecraft:stick" and component SNBT "{}".
                    int pipeIdx = key.indexOf('|');
                    if (pipeIdx >= 0) {
                        ResourceLocation nid = ResourceLocation.tryParse(key.substring(0, pipeIdx));
                        // A malformed or unregistered id skips this entry only; the rest of the
                        // map is still applied.
                        if (nid == null || !BuiltInRegistries.ITEM.containsKey(nid)) continue;
                        String snbt = key.substring(pipeIdx + 1);
                        // Any exception, such as bad SNBT from TagParser, discards just this entry
                        // and the loop continues.
                        try {
                            CompoundTag comps = TagParser.parseTag(snbt);
                            // This builds the tag shape ItemStack.parse expects, with the id and a
                            // "components" compound; an empty component tag is left out rather
                            // than written.
                            CompoundTag stTag = new CompoundTag();
                            stTag.putString("id", nid.toString());
                            if (!comps.isEmpty()) stTag.put("components", comps);
                            // If the stack cannot be decoded, the Optional is empty and the entry
                            // is dropped without any message.
                            Optional<ItemStack> parsed = ItemStack.parse(registries, stTag);
                            if (parsed.isPresent()) {
                                SyveLixConfig.setPriceNbt(parsed.get(), entry.getValue(), registries);
                            }
                        } catch (Exception ignored) {}
                    } else {
                        // A key without '|' is read as a bare item id, and its price is stored per
                        // Item with no component data.
                        ResourceLocation id = ResourceLocation.tryParse(key);
                        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                            Item item = BuiltInRegistries.ITEM.get(id);
                            SyveLixConfig.setPrice(item, entry.getValue());
                        }
                    }
                }
                // The broadcast runs once after all entries are applied, even if every entry was
                // skipped.
                ModPayloads.broadcastAllPrices(server);
            }
        });
    }


    // --- DeleteNbtPrices ---
    public record DeleteNbtPricesPayload(List<String> keys) implements CustomPacketPayload {
        /**
         * The path "delete_nbt_prices" must match on both sides for this type to be routed.
         */
        public static final Type<DeleteNbtPricesPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("syvelix", "delete_nbt_prices")
        );
        /**
         * Layout: a varint count followed by that many UTF strings, decoded in the same order into
         * a list.
         */
        public static final StreamCodec<FriendlyByteBuf, DeleteNbtPricesPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeVarInt(p.keys().size()); for (String k : p.keys()) buf.writeUtf(k); },
                buf -> { int s = buf.readVarInt(); List<String> l = new ArrayList<>(s); for (int i = 0; i < s; i++) l.add(buf.readUtf()); return new DeleteNbtPricesPayload(l); }
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void handleDeleteNbtPrices(final DeleteNbtPricesPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            var player = context.player();
            // Same gate as handleSetPrices: a server player with permission level 2 who is also in
            // creative mode.
            if (player == null || !(player instanceof ServerPlayer sp) || !sp.hasPermissions(2) || !sp.isCreative()) return;
            // Keys go to removePriceNbtKey exactly as received, with no trimming or validation.
            for (String key : payload.keys()) SyveLixConfig.removePriceNbtKey(key);
            MinecraftServer server = sp.getServer();
            if (server != null) ModPayloads.broadcastAllPrices(server);
        });
    }

    // --- SetNbtPrices ---
    public record SetNbtPricesPayload(Map<String, Integer> prices) implements CustomPacketPayload {
        public static final Type<SetNbtPricesPayload> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("syvelix", "set_nbt_prices")
        );
        /**
         * The wire layout is the same as SetPricesPayload: a varint count, then a UTF key and a
         * varint price for each entry.
         */
        public static final StreamCodec<FriendlyByteBuf, SetNbtPricesPayload> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeVarInt(p.prices().size()); for (var e : p.prices().entrySet()) { buf.writeUtf(e.getKey()); buf.writeVarInt(e.getValue()); } },
                buf -> { int s = buf.readVarInt(); Map<String, Integer> m = new HashMap<>(s); for (int i = 0; i < s; i++) m.put(buf.readUtf(), buf.readVarInt()); return new SetNbtPricesPayload(m); }
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void handleSetNbtPrices(final SetNbtPricesPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            var player = context.player();
            if (player == null || !(player instanceof ServerPlayer sp) || !sp.hasPermissions(2) || !sp.isCreative()) return;
            for (var entry : payload.prices().entrySet()) {
                // Empty keys are skipped and the others are trimmed before storing, so " a" and
                // "a" write the same entry, and whichever the map iterates last wins.
                if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                    SyveLixConfig.setPriceNbtKey(entry.getKey().trim(), entry.getValue());
                }
            }
            MinecraftServer server = sp.getServer();
            if (server != null) ModPayloads.broadcastAllPrices(server);
        });
    }

}
