/*
 * Carries a shop category to the client: its entries, a balance, the names of all categories, and
 * usage counts keyed by string. The encoder and decoder must keep the exact same field order,
 * because the stream holds no field tags. Optional values are sent either as a boolean flag
 * followed by the value, or as an empty string that stands for null.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.shop.ShopEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ShopDataPayload(String category, List<ShopEntry> entries, int balance, List<String> categories, Map<String, Integer> usedCounts) implements CustomPacketPayload {
    public static final Type<ShopDataPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "shop_data"));
    
    /**
     * The layout is the category, an entry count with each entry's fields, the balance, the
     * category names, and then the used-count pairs.
     */
    public static final StreamCodec<FriendlyByteBuf, ShopDataPayload> CODEC = StreamCodec.of((buf, p) -> {
        buf.writeUtf(p.category);
        buf.writeVarInt(p.entries.size());
        for (var e : p.entries) {
            buf.writeUtf(e.itemId().toString());
            buf.writeUtf(e.tradeType().name());
            buf.writeVarInt(e.price());
            buf.writeUtf(e.entryType());
            buf.writeUtf(e.extraData());
            buf.writeBoolean(e.requireOp());
            buf.writeVarInt(e.quantity());
            buf.writeUtf(e.customName());
            // A barter item is written only when it exists, after a presence flag.
            if (e.barterItemId() != null) { buf.writeBoolean(true); buf.writeUtf(e.barterItemId().toString()); } else { buf.writeBoolean(false); }
            buf.writeVarInt(e.barterItemQty());
            // When a quest id is present, a name string always follows it, with "" used for a null
            // name; the decoder then turns "" back into null.
            if (e.requiredQuestId() != null) { buf.writeBoolean(true); buf.writeLong(e.requiredQuestId()); buf.writeUtf(e.requiredQuestName() != null ? e.requiredQuestName() : ""); } else { buf.writeBoolean(false); }
            buf.writeBoolean(e.strictMatch());
            // A null NBT string is sent as "", so a real empty NBT string also arrives as null.
            buf.writeUtf(e.nbt() != null ? e.nbt() : "");
            buf.writeBoolean(e.barterOfferStrict());
            buf.writeUtf(e.barterOfferNbt() != null ? e.barterOfferNbt() : "");
            buf.writeBoolean(e.barterGoodsStrict());
            buf.writeVarInt(e.tradeLimit());
            buf.writeBoolean(e.limitPerPlayer());
        }
        // The balance is written after every entry, so the decoder can read it only once all the
        // entries have been consumed.
        buf.writeVarInt(p.balance);
        buf.writeVarInt(p.categories.size());
        for (String cat : p.categories) buf.writeUtf(cat);
        
        var used = p.usedCounts();
        buf.writeVarInt(used.size());
        // Each map entry is sent as a key string followed by a varint count.
        for (var e : used.entrySet()) { buf.writeUtf(e.getKey()); buf.writeVarInt(e.getValue()); }
    }, buf -> {
        String cat = buf.readUtf();
        int count = buf.readVarInt();
        List<ShopEntry> es = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // tryParse returns null for a malformed id instead of throwing; that null is handled
            // at the add below.
            ResourceLocation itemId = ResourceLocation.tryParse(buf.readUtf());
            // valueOf throws if the name does not match any TradeType constant on the receiving
            // side.
            ShopEntry.TradeType tt = ShopEntry.TradeType.valueOf(buf.readUtf());
            int pr = buf.readVarInt(); String et = buf.readUtf(), ed = buf.readUtf();
            boolean ro = buf.readBoolean(); int qty = buf.readVarInt(); String cn = buf.readUtf();
            boolean hasB = buf.readBoolean(); ResourceLocation bid = hasB ? ResourceLocation.tryParse(buf.readUtf()) : null;
            int bq = buf.readVarInt();
            // The quest name is read only when the quest flag is set, matching the encoder's
            // conditional write.
            boolean hasQuest = buf.readBoolean(); Long rqId = hasQuest ? buf.readLong() : null; String rqName = hasQuest ? buf.readUtf() : null;
            if (rqName != null && rqName.isEmpty()) rqName = null;
            
            boolean strictMatch = buf.readBoolean();
            String nbtStr = buf.readUtf();
            String realNbt = nbtStr.isEmpty() ? null : nbtStr;
            boolean barterOfferStrict = buf.readBoolean();
            String barterOfferNbtStr = buf.readUtf();
            String realOfferNbt = barterOfferNbtStr.isEmpty() ? null : barterOfferNbtStr;
            boolean barterGoodsStrict = buf.readBoolean();
            int tradeLimit = buf.readVarInt();
            boolean limitPerPlayer = buf.readBoolean();
            
            // An entry whose item id failed to parse is dropped, but all of its fields were
            // already read, so later entries stay aligned in the stream. As a result, the decoded
            // list can be shorter than count.
            if (itemId != null) es.add(new ShopEntry(itemId, tt, pr, et, ed, ro, qty, cn, bid, bq, rqId, rqName, strictMatch, realNbt, barterOfferStrict, realOfferNbt, barterGoodsStrict, tradeLimit, limitPerPlayer));
        }
        int bal = buf.readVarInt();
        int catCount = buf.readVarInt();
        List<String> cats = new ArrayList<>();
        for (int i = 0; i < catCount; i++) cats.add(buf.readUtf());
        
        int usedCount = buf.readVarInt();
        Map<String, Integer> used = new HashMap<>();
        // If a key repeats, the last value read replaces the earlier one in the HashMap.
        for (int i = 0; i < usedCount; i++) { String uk = buf.readUtf(); used.put(uk, buf.readVarInt()); }
        
        return new ShopDataPayload(cat, es, bal, cats, used);
    });
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
