/*
 * Answers a client's request to open the player shop market by sending back a snapshot of every
 * registered player shop as one PlayerShopDataPayload. For each shop the snapshot holds its name,
 * item list, stock counts and the owner's display name. The work runs on the server thread, and
 * the stock cache in SyveLixEvents is refreshed before it is read. The requesting player always
 * gets an entry, which is an empty placeholder if they own no shop.
 */
package com.syvelix.mod.playershop.network;

import com.syvelix.mod.SyveLixEvents;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerShopOpenPayload(BlockPos marketPos) implements CustomPacketPayload {
    public static final Type<PlayerShopOpenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_open"));
    /**
     * The wire format carries only the block position.
     */
    public static final StreamCodec<FriendlyByteBuf, PlayerShopOpenPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, PlayerShopOpenPayload::marketPos,
            PlayerShopOpenPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerShopOpenPayload payload, IPayloadContext context) {
        // enqueueWork moves the handler onto the main server thread, so the config, the player
        // list and the level are read there instead of on the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server-side player gets an answer.
            if (!(player instanceof ServerPlayer serverPlayer))
                return;

            java.util.Map<java.util.UUID, PlayerShopConfig.PlayerShopInfo> allShops = PlayerShopConfig.getAllShops();
            java.util.Map<java.util.UUID, String> shopNames = new java.util.LinkedHashMap<>();
            java.util.Map<java.util.UUID, java.util.List<ShopEntry>> shopItems = new java.util.LinkedHashMap<>();
            java.util.Map<java.util.UUID, java.util.Map<String, Integer>> stockCounts = new java.util.LinkedHashMap<>();

            java.util.UUID requestUuid = serverPlayer.getUUID();
            java.util.Map<java.util.UUID, String> ownerNames = new java.util.LinkedHashMap<>();
            // A requester with no shop gets an empty name, item list and stock map, placed first
            // in these insertion-ordered maps.
            if (!allShops.containsKey(requestUuid)) {
                shopNames.put(requestUuid, "");
                shopItems.put(requestUuid, new java.util.ArrayList<>());
                stockCounts.put(requestUuid, new java.util.LinkedHashMap<>());
            }
            // If the requester owns a shop, the loop puts the same key again, which keeps its
            // first position in the LinkedHashMap.
            ownerNames.put(requestUuid, serverPlayer.getName().getString());

            // 刷新库存缓存（确保和 SyveLix 一致）
            Level level = serverPlayer.level();
            // The cache refresh is skipped if the player's level is not a ServerLevel, and the
            // counts then come from the existing cache.
            if (level instanceof ServerLevel sl) {
                SyveLixEvents.refreshStockCache(sl);
            }
            // 从 SyveLixEvents 缓存获取所有商铺的 stock（和 SyveLix 数据一致）
            java.util.Map<java.util.UUID, java.util.Map<String, Integer>> cached = SyveLixEvents.getCachedStocks();

            for (var entry : allShops.entrySet()) {
                java.util.UUID ownerUuid = entry.getKey();
                PlayerShopConfig.PlayerShopInfo info = entry.getValue();
                shopNames.put(ownerUuid, info.shopName());
                // The items are copied into a new list, so the payload does not hold the config's
                // own list.
                shopItems.put(ownerUuid, new java.util.ArrayList<>(info.items()));

                // A shop with no cached stock gets its own empty map.
                java.util.Map<String, Integer> stock = cached.getOrDefault(ownerUuid, new java.util.LinkedHashMap<>());
                stockCounts.put(ownerUuid, stock);

                // 发送玩家名（优先在线玩家，其次 UUID 缓存）
                String ownerName = null;
                // An online owner's live name is used first; otherwise the name comes from the
                // server's profile cache.
                ServerPlayer onlinePlayer = serverPlayer.getServer().getPlayerList().getPlayer(ownerUuid);
                if (onlinePlayer != null) {
                    ownerName = onlinePlayer.getName().getString();
                } else {
                    java.util.Optional<com.mojang.authlib.GameProfile> profile = serverPlayer.getServer()
                            .getProfileCache().get(ownerUuid);
                    if (profile.isPresent())
                        ownerName = profile.get().getName();
                }
                // If neither lookup finds a name, the first 8 characters of the UUID are shown,
                // for example "123e4567" from "123e4567-e89b-12d3-a456-426614174000".
                ownerNames.put(ownerUuid, ownerName != null ? ownerName : ownerUuid.toString().substring(0, 8));
            }

            // 缓存中未加载的商铺主人
            java.util.Set<java.util.UUID> unloadedOwners = SyveLixEvents.getCachedUnloadedOwners();

            // The reply goes only to the player who asked.
            PacketDistributor.sendToPlayer(serverPlayer, new PlayerShopDataPayload(
                    shopNames, shopItems, stockCounts, unloadedOwners, ownerNames));
        });
    }
}
