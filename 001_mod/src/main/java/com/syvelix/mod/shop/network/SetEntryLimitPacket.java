/*
 * Sets the trade limit of one shop entry, identified by category name and list index, for a client
 * with permission level 2. The handler runs on the main thread, replaces the stored entry with a
 * copy that carries the new limit and the per-player flag, and then resets that entry's usage
 * counts in TradeLimitTracker.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.TradeLimitTracker;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetEntryLimitPacket(String category, int index, int limit, boolean perPlayer) implements CustomPacketPayload {
    public static final Type<SetEntryLimitPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "set_entry_limit"));
    public static final StreamCodec<FriendlyByteBuf, SetEntryLimitPacket> CODEC = StreamCodec.of((buf, payload) -> {
        // The decoder reads the fields back in this same order: string, varint, varint, boolean.
        buf.writeUtf(payload.category); buf.writeVarInt(payload.index); buf.writeVarInt(payload.limit); buf.writeBoolean(payload.perPlayer);
    }, buf -> new SetEntryLimitPacket(buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SetEntryLimitPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            var player = context.player();
            if (player != null && player.hasPermissions(2)) {
                var entries = ShopConfig.getCategory(payload.category);
                // An unknown category or an out-of-range index makes the packet do nothing, with
                // no reply.
                if (entries != null && payload.index >= 0 && payload.index < entries.size()) {
                    var old = entries.get(payload.index);
                    // Negative limits clamp to zero; for example, -5 is stored as 0.
                    int limit = Math.max(0, payload.limit);
                    var updated = old.withTradeLimit(limit, payload.perPlayer);
                    ShopConfig.updateItem(payload.category, payload.index, updated);
                    // This runs after updateItem, so the tracker is reset against the entry as it
                    // is now stored.
                    TradeLimitTracker.reset(updated, payload.category);
                }
            }
        });
    }
}
