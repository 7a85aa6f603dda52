/*
 * Carries a snapshot of player shops from one side to the other as a single payload: per-owner
 * shop names, shop entry lists, stock counts, the set of unloaded owners and owner display names.
 * The codec writes the five collections in a fixed order, each one prefixed by a VarInt element
 * count, and the reader must consume them in exactly that order and field layout. Nullable entry
 * fields travel either behind a presence boolean or as an empty string that the reader turns back
 * into null. Decoded maps are LinkedHashMaps, so their iteration order follows the order in which
 * the writer emitted the entries.
 */
package com.syvelix.mod.playershop.network;

import com.syvelix.mod.shop.ShopEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The five collections are keyed by owner UUID independently; the codec does not require an owner
 * to appear in every map, so a reader must handle an owner present in one map and absent from
 * another.
 */
public record PlayerShopDataPayload(Map<UUID, String> shopNames,
                                    Map<UUID, List<ShopEntry>> shopItems,
                                    Map<UUID, Map<String, Integer>> stockCounts,
                                    Set<UUID> unloadedOwners,
                                    Map<UUID, String> ownerNames) implements CustomPacketPayload {
    /**
     * Channel identifier "syvelix:player_shop_data"; it must be the same on both sides for the
     * payload to be routed to this codec.
     */
    public static final Type<PlayerShopDataPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_data"));

    /**
     * Writer and reader must stay in lockstep: every field added, removed or reordered in one
     * lambda must be mirrored in the other, or every field after it is read from the wrong bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, PlayerShopDataPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // 先序列化 shopNames
                buf.writeVarInt(payload.shopNames.size());
                for (Map.Entry<UUID, String> entry : payload.shopNames.entrySet()) {
                    buf.writeUUID(entry.getKey());
                    buf.writeUtf(entry.getValue());
                }
                
                // 序列化 shopItems
                buf.writeVarInt(payload.shopItems.size());
                for (Map.Entry<UUID, List<ShopEntry>> entry : payload.shopItems.entrySet()) {
                    buf.writeUUID(entry.getKey());
                    List<ShopEntry> items = entry.getValue();
                    buf.writeVarInt(items.size());
                    for (ShopEntry item : items) {
                        // The item id goes out as plain text; the reader parses it with tryParse,
                        // so a malformed id comes back as null rather than throwing.
                        buf.writeUtf(item.itemId().toString());
                        // The trade type is sent by enum constant name and read back with valueOf,
                        // which throws IllegalArgumentException if the receiver has no constant of
                        // that name.
                        buf.writeUtf(item.tradeType().name());
                        buf.writeVarInt(item.price());
                        buf.writeUtf(item.entryType());
                        buf.writeUtf(item.extraData());
                        buf.writeBoolean(item.requireOp());
                        buf.writeVarInt(item.quantity());
                        buf.writeUtf(item.customName());
                        // Presence flag first, then the id only when present, so a null barter
                        // item costs a single boolean on the wire.
                        if (item.barterItemId() != null) {
                            buf.writeBoolean(true);
                            buf.writeUtf(item.barterItemId().toString());
                        } else {
                            buf.writeBoolean(false);
                        }
                        buf.writeVarInt(item.barterItemQty());
                        buf.writeBoolean(item.strictMatch());
                        // A null NBT string is written as "", and the reader maps "" back to null;
                        // an NBT value that was already empty therefore also arrives as null.
                        buf.writeUtf(item.nbt() != null ? item.nbt() : "");
                        buf.writeBoolean(item.barterOfferStrict());
                        buf.writeUtf(item.barterOfferNbt() != null ? item.barterOfferNbt() : "");
                        buf.writeBoolean(item.barterGoodsStrict());
                        // The quest id and quest name share one presence flag; the name is written
                        // only alongside an id, and a null name is sent as "".
                        if (item.requiredQuestId() != null) {
                            buf.writeBoolean(true);
                            buf.writeLong(item.requiredQuestId());
                            buf.writeUtf(item.requiredQuestName() != null ? item.requiredQuestName() : "");
                        } else {
                            buf.writeBoolean(false);
                        }
                    }
                }

                // 序列化 stockCounts
                buf.writeVarInt(payload.stockCounts.size());
                for (Map.Entry<UUID, Map<String, Integer>> entry : payload.stockCounts.entrySet()) {
                    buf.writeUUID(entry.getKey());
                    Map<String, Integer> stocks = entry.getValue();
                    buf.writeVarInt(stocks.size());
                    for (Map.Entry<String, Integer> stock : stocks.entrySet()) {
                        buf.writeUtf(stock.getKey());
                        buf.writeVarInt(stock.getValue());
                    }
                }
                
                // 序列化 unloadedOwners
                buf.writeVarInt(payload.unloadedOwners.size());
                for (UUID uid : payload.unloadedOwners) {
                    buf.writeUUID(uid);
                }

                // 序列化 ownerNames
                buf.writeVarInt(payload.ownerNames.size());
                for (Map.Entry<UUID, String> entry : payload.ownerNames.entrySet()) {
                    buf.writeUUID(entry.getKey());
                    buf.writeUtf(entry.getValue());
                }
            },
            buf -> {
                // 反序列化 shopNames
                int shopNamesSize = buf.readVarInt();
                // LinkedHashMap keeps owners in wire order; a repeated UUID would overwrite the
                // earlier value, leaving the last one.
                Map<UUID, String> shopNames = new LinkedHashMap<>();
                for (int i = 0; i < shopNamesSize; i++) {
                    shopNames.put(buf.readUUID(), buf.readUtf());
                }
                
                // 反序列化 shopItems
                int shopItemsSize = buf.readVarInt();
                Map<UUID, List<ShopEntry>> shopItems = new LinkedHashMap<>();
                for (int i = 0; i < shopItemsSize; i++) {
                    UUID uuid = buf.readUUID();
                    int itemsSize = buf.readVarInt();
                    List<ShopEntry> items = new ArrayList<>();
                    for (int j = 0; j < itemsSize; j++) {
                        // All fields of the entry are read before validity is checked at the
                        // itemId null test, so a bad id never desynchronises the stream.
                        ResourceLocation itemId = ResourceLocation.tryParse(buf.readUtf());
                        ShopEntry.TradeType tradeType = ShopEntry.TradeType.valueOf(buf.readUtf());
                        int price = buf.readVarInt();
                        String entryType = buf.readUtf();
                        String extraData = buf.readUtf();
                        boolean requireOp = buf.readBoolean();
                        int quantity = buf.readVarInt();
                        String customName = buf.readUtf();
                        boolean hasBarter = buf.readBoolean();
                        // The barter id string is read only when the flag is set, matching the
                        // writer's conditional write.
                        ResourceLocation barterItemId = hasBarter ? ResourceLocation.tryParse(buf.readUtf()) : null;
                        int barterItemQty = buf.readVarInt();
                        boolean strictMatch = buf.readBoolean();
                        String nbtStr = buf.readUtf();
                        String realNbt = nbtStr.isEmpty() ? null : nbtStr;
                        boolean barterOfferStrict = buf.readBoolean();
                        String barterOfferNbtStr = buf.readUtf();
                        String realOfferNbt = barterOfferNbtStr.isEmpty() ? null : barterOfferNbtStr;
                        boolean barterGoodsStrict = buf.readBoolean();
                        boolean hasQuest = buf.readBoolean();
                        // The id is read before the name, matching the writer; with no quest flag
                        // neither is read and both stay null.
                        Long requiredQuestId = hasQuest ? buf.readLong() : null;
                        String requiredQuestName = hasQuest ? buf.readUtf() : null;
                        // Restores the null that the writer encoded as an empty name.
                        if (requiredQuestName != null && requiredQuestName.isEmpty()) requiredQuestName = null;
                        // An entry whose id failed to parse is dropped, so the decoded list can be
                        // shorter than the count that was written and later entries move to lower
                        // indexes.
                        if (itemId != null) {
                            items.add(new ShopEntry(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName, barterItemId, barterItemQty, requiredQuestId, requiredQuestName, strictMatch, realNbt, barterOfferStrict, realOfferNbt, barterGoodsStrict));
                        }
                    }
                    // The owner is stored even when every entry was dropped, giving an empty list
                    // instead of a missing key.
                    shopItems.put(uuid, items);
                }
                
                // 反序列化 stockCounts
                int stockCountsSize = buf.readVarInt();
                Map<UUID, Map<String, Integer>> stockCounts = new LinkedHashMap<>();
                for (int i = 0; i < stockCountsSize; i++) {
                    UUID uuid = buf.readUUID();
                    int stocksSize = buf.readVarInt();
                    Map<String, Integer> stocks = new LinkedHashMap<>();
                    for (int j = 0; j < stocksSize; j++) {
                        stocks.put(buf.readUtf(), buf.readVarInt());
                    }
                    stockCounts.put(uuid, stocks);
                }
                
                // 反序列化 unloadedOwners
                int unloadedSize = buf.readVarInt();
                // HashSet does not keep wire order and collapses duplicate UUIDs into one element.
                Set<UUID> unloadedOwners = new HashSet<>();
                for (int i = 0; i < unloadedSize; i++) {
                    unloadedOwners.add(buf.readUUID());
                }

                // 反序列化 ownerNames
                int ownerNamesSize = buf.readVarInt();
                Map<UUID, String> ownerNames = new LinkedHashMap<>();
                for (int i = 0; i < ownerNamesSize; i++) {
                    ownerNames.put(buf.readUUID(), buf.readUtf());
                }

                return new PlayerShopDataPayload(shopNames, shopItems, stockCounts, unloadedOwners, ownerNames);
            }
    );

    /**
     * Returns the shared TYPE constant so the network layer picks this codec for the payload.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
