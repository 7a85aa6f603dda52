/*
 * Serialises a snapshot of player shops for the network: names, entry lists and stock counts keyed
 * by owner UUID, plus a set of unloaded owners. The encoder writes four sections in fixed order,
 * each a VarInt count followed by its elements, and the decoder reads them back in the same order,
 * so any field added on one side must be added on the other at the same position. Maps are rebuilt
 * as LinkedHashMaps, keeping the sender's iteration order, while the owner set is rebuilt as an
 * unordered HashSet.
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

/** Shop names, items, stock counts and unloaded owners of player shops. */
public record PlayerShopDataPayload(
    Map<UUID, String> shopNames,
    Map<UUID, List<ShopEntry>> shopItems,
    Map<UUID, Map<String, Integer>> stockCounts,
    Set<UUID> unloadedOwners
) implements CustomPacketPayload {

    public static final Type<PlayerShopDataPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_data"));

    public static final StreamCodec<FriendlyByteBuf, PlayerShopDataPayload> CODEC =
        StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.shopNames.size());
                for (var entry : payload.shopNames.entrySet()) {
                    buf.writeUUID(entry.getKey());
                    buf.writeUtf(entry.getValue());
                }

                buf.writeVarInt(payload.shopItems.size());
                for (var entry : payload.shopItems.entrySet()) {
                    buf.writeUUID(entry.getKey());
                    var items = entry.getValue();
                    buf.writeVarInt(items.size());
                    for (var item : items) {
                        // Per-entry order: item id, trade type name, price, entry type, extra
                        // data, op flag, quantity, custom name, barter flag with optional barter
                        // id, then barter quantity; the reader mirrors it field for field.
                        buf.writeUtf(item.itemId().toString());
                        buf.writeUtf(item.tradeType().name());
                        buf.writeVarInt(item.price());
                        buf.writeUtf(item.entryType());
                        buf.writeUtf(item.extraData());
                        buf.writeBoolean(item.requireOp());
                        buf.writeVarInt(item.quantity());
                        buf.writeUtf(item.customName());
                        // 物交物专属字段
                        if (item.barterItemId() != null) {
                            buf.writeBoolean(true);
                            buf.writeUtf(item.barterItemId().toString());
                        } else {
                            buf.writeBoolean(false);
                        }
                        // The barter quantity is written for every entry, barter or not, and read
                        // back unconditionally.
                        buf.writeVarInt(item.barterItemQty());
                    }
                }

                buf.writeVarInt(payload.stockCounts.size());
                for (var entry : payload.stockCounts.entrySet()) {
                    buf.writeUUID(entry.getKey());
                    var stocks = entry.getValue();
                    buf.writeVarInt(stocks.size());
                    // Stock maps are keyed by string and hold one VarInt count per key.
                    for (var stock : stocks.entrySet()) {
                        buf.writeUtf(stock.getKey());
                        buf.writeVarInt(stock.getValue());
                    }
                }

                buf.writeVarInt(payload.unloadedOwners.size());
                for (UUID uid : payload.unloadedOwners) {
                    buf.writeUUID(uid);
                }
            },
            buf -> {
                int shopNamesSize = buf.readVarInt();
                // Insertion order matches the encoder's iteration order of the sent map.
                Map<UUID, String> shopNames = new LinkedHashMap<>();
                for (int i = 0; i < shopNamesSize; i++) {
                    shopNames.put(buf.readUUID(), buf.readUtf());
                }

                int shopItemsSize = buf.readVarInt();
                Map<UUID, List<ShopEntry>> shopItems = new LinkedHashMap<>();
                for (int i = 0; i < shopItemsSize; i++) {
                    UUID uuid = buf.readUUID();
                    int itemsSize = buf.readVarInt();
                    List<ShopEntry> items = new ArrayList<>();
                    for (int j = 0; j < itemsSize; j++) {
                        var itemId = ResourceLocation.tryParse(buf.readUtf());
                        // valueOf throws for a name not in TradeType, which fails decoding of the
                        // whole payload.
                        var tradeType = ShopEntry.TradeType.valueOf(buf.readUtf());
                        int price = buf.readVarInt();
                        String entryType = buf.readUtf();
                        String extraData = buf.readUtf();
                        boolean requireOp = buf.readBoolean();
                        int quantity = buf.readVarInt();
                        String customName = buf.readUtf();
                        // 物交物字段
                        boolean hasBarter = buf.readBoolean();
                        var barterItemId = hasBarter ? ResourceLocation.tryParse(buf.readUtf()) : null;
                        int barterItemQty = buf.readVarInt();
                        // Every field is read before this check, so the buffer stays aligned when
                        // an entry whose item id fails to parse is dropped; the rest of that
                        // shop's list is kept.
                        if (itemId != null) {
                            items.add(new ShopEntry(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName,
                                    barterItemId, barterItemQty));
                        }
                    }
                    shopItems.put(uuid, items);
                }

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

                int unloadedSize = buf.readVarInt();
                // A HashSet, so the order in which owners were sent is not kept.
                Set<UUID> unloadedOwners = new HashSet<>();
                for (int i = 0; i < unloadedSize; i++) {
                    unloadedOwners.add(buf.readUUID());
                }

                return new PlayerShopDataPayload(shopNames, shopItems, stockCounts, unloadedOwners);
            }
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
