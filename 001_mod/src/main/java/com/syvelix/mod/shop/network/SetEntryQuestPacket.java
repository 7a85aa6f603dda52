/*
 * Sets or clears the quest that a shop entry requires, where the entry is found by category name
 * and index, for a client with permission level 2. The packet carries only the quest id. On the
 * main thread, the server resolves the display name through FTBQuestsIntegration and stores a copy
 * of the entry with both values.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.integration.FTBQuestsIntegration;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetEntryQuestPacket(String category, int index, Long requiredQuestId) implements CustomPacketPayload {
    public static final Type<SetEntryQuestPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "set_entry_quest"));
    public static final StreamCodec<FriendlyByteBuf, SetEntryQuestPacket> CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeUtf(payload.category);
        buf.writeVarInt(payload.index);
        // A boolean presence flag comes before the long, because a null Long cannot be written
        // directly; if the flag is false, no id bytes follow.
        buf.writeBoolean(payload.requiredQuestId != null);
        if (payload.requiredQuestId != null) buf.writeLong(payload.requiredQuestId);
    }, buf -> {
        String cat = buf.readUtf();
        int idx = buf.readVarInt();
        // The decoder rebuilds null whenever the flag is false.
        Long qId = buf.readBoolean() ? buf.readLong() : null;
        return new SetEntryQuestPacket(cat, idx, qId);
    });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SetEntryQuestPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            var player = context.player();
            if (player != null && player.hasPermissions(2)) {
                List<ShopEntry> entries = ShopConfig.getCategory(payload.category);
                // Any unknown category or out-of-range index is silently ignored.
                if (entries != null && payload.index >= 0 && payload.index < entries.size()) {
                    var old = entries.get(payload.index);
                    // A null id clears the prerequisite, with both the id and the name set to
                    // null; otherwise the name comes from the server's quest data, not from the
                    // client.
                    String qName = payload.requiredQuestId != null ? FTBQuestsIntegration.getQuestNameById(payload.requiredQuestId) : null;
                    ShopConfig.updateItem(payload.category, payload.index, old.withPrerequisite(payload.requiredQuestId, qName));
                }
            }
        });
    }
}
