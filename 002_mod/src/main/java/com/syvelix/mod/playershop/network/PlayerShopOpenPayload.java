/*
 * Handles a client request to open the player shop at a market position by answering with a
 * snapshot of every player shop. The handler builds three maps keyed by owner UUID (names, item
 * lists, stock counts), refreshes the stock cache first so counts are current, and then sends them
 * in a PlayerShopDataPayload together with the set of owners the cache marks as unloaded. A
 * requester who owns no shop gets an empty placeholder entry, so the reply always includes them.
 */
package com.syvelix.mod.playershop.network;

import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerShopOpenPayload(BlockPos marketPos) implements CustomPacketPayload {

    public static final Type<PlayerShopOpenPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_open"));

    /**
     * Only the market position is encoded, so the request carries no other data.
     */
    public static final StreamCodec<FriendlyByteBuf, PlayerShopOpenPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, PlayerShopOpenPayload::marketPos,
            PlayerShopOpenPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerShopOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sp) {
                Map<UUID, com.syvelix.mod.playershop.PlayerShopConfig.PlayerShopInfo> allShops =
                        PlayerShopConfig.getAllShops();

                // LinkedHashMap keeps insertion order, so a requester placeholder added below
                // comes first, followed by shops in the iteration order of getAllShops.
                Map<UUID, String> shopNames = new LinkedHashMap<>();
                Map<UUID, List<ShopEntry>> shopItems = new LinkedHashMap<>();
                Map<UUID, Map<String, Integer>> stockCounts = new LinkedHashMap<>();
                UUID requestUuid = sp.getUUID();
                // With no shop of their own the requester gets an empty name, an empty item list
                // and an empty stock map, so the reply still holds an entry for them.
                if (!allShops.containsKey(requestUuid)) {
                    shopNames.put(requestUuid, "");
                    shopItems.put(requestUuid, new ArrayList<>());
                    stockCounts.put(requestUuid, new LinkedHashMap<>());
                }

                net.minecraft.world.level.Level level = sp.level();
                // The refresh needs a ServerLevel, and on any other level type the counts already
                // held in the cache are sent unchanged.
                if (level instanceof net.minecraft.server.level.ServerLevel sl) {
                    com.syvelix.mod.SyveLixEvents.refreshStockCache(sl);
                }

                Map<UUID, Map<String, Integer>> cached = com.syvelix.mod.SyveLixEvents.getCachedStocks();
                for (Map.Entry<UUID, com.syvelix.mod.playershop.PlayerShopConfig.PlayerShopInfo> entry : allShops.entrySet()) {
                    UUID ownerUuid = entry.getKey();
                    com.syvelix.mod.playershop.PlayerShopConfig.PlayerShopInfo info = entry.getValue();
                    shopNames.put(ownerUuid, info.shopName());
                    // Copies the item list, so the payload holds its own list rather than the one
                    // kept in the config info.
                    shopItems.put(ownerUuid, new ArrayList<>(info.items()));
                    // Owners missing from the cache get an empty stock map instead of null.
                    stockCounts.put(ownerUuid, cached.getOrDefault(ownerUuid, new LinkedHashMap<>()));
                }

                // Read after the refresh, so the unloaded-owner set is taken from the same cache
                // state as the stock counts.
                Set<UUID> unloadedOwners = com.syvelix.mod.SyveLixEvents.getCachedUnloadedOwners();
                PacketDistributor.sendToPlayer(sp,
                        new PlayerShopDataPayload(shopNames, shopItems, stockCounts, unloadedOwners));
            }
        });
    }
}
