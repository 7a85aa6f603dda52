/*
 * Builds a snapshot of every player shop and sends it in one PlayerShopDataPacket to the player
 * who asked. It first refreshes the SyveLixEvents stock cache through the player's ServerLevel, so
 * the stock counts it reads afterwards are current. It then walks the PlayerShopConfig shop map
 * and copies each shop's name and items, attaches that owner's cached stock counts, and resolves a
 * display name for the owner. All maps are LinkedHashMaps, so the client sees entries in insertion
 * order.
 */
package com.syvelix.mod.playershop;

import com.mojang.authlib.GameProfile;
import com.syvelix.mod.SyveLixEvents;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.shop.ShopEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.network.PacketDistributor;

public class PlayerShopOpenHandler {
    public static void handle(ServerPlayer sp, BlockPos marketPos) {
        Map<UUID, PlayerShopConfig.PlayerShopInfo> allShops = PlayerShopConfig.getAllShops();
        
        // 构建各种数据 Map
        Map<UUID, String> shopNames = new LinkedHashMap<>();
        Map<UUID, List<ShopEntry>> shopItems = new LinkedHashMap<>();
        Map<UUID, Map<String, Integer>> stockCounts = new LinkedHashMap<>();
        Map<UUID, String> ownerNames = new LinkedHashMap<>();
        
        // 确保请求者自己也在 shopItems 中（即使商店为空）
        java.util.UUID requestUuid = sp.m_20148_();
        // A requester with no shop still gets empty name, item and stock entries, so the client
        // has a slot for them. A requester who does own a shop is filled in by the loop instead.
        // This placeholder gets no owner-name entry.
        if (!allShops.containsKey(requestUuid)) {
            // 创建一个空的商店信息
            shopNames.put(requestUuid, "");
            shopItems.put(requestUuid, new java.util.ArrayList<>());
            stockCounts.put(requestUuid, new java.util.LinkedHashMap<>());
        }
        
        // 刷新缓存，确保获取最新的库存数据
        if (sp.m_9236_() instanceof ServerLevel serverLevel) {
            SyveLixEvents.refreshStockCache(serverLevel);
        }
        
        // 从缓存中获取最新的在线玩家库存数据
        Map<UUID, Map<String, Integer>> cached = SyveLixEvents.getCachedStocks();
        // 使用 PlayerList 检查玩家是否真正在线（不仅仅是加载区块）
        PlayerList playerList = sp.m_20194_().m_6846_();
        
        for (Map.Entry<UUID, PlayerShopConfig.PlayerShopInfo> entry : allShops.entrySet()) {
            UUID ownerUuid = entry.getKey();
            PlayerShopConfig.PlayerShopInfo info = entry.getValue();
            
            // 商店信息
            shopNames.put(ownerUuid, info.shopName());
            // The item list is copied into a new ArrayList, so the packet carries its own list and
            // not the config's.
            shopItems.put(ownerUuid, new ArrayList<>(info.items()));
            // Owners missing from the stock cache get a fresh empty map, so every shop in the loop
            // has a stockCounts entry.
            stockCounts.put(ownerUuid, cached.getOrDefault(ownerUuid, new LinkedHashMap<>()));
            
            // 获取玩家名称
            net.minecraft.server.level.ServerPlayer player = playerList.m_11259_(ownerUuid);
            // An online owner's current name wins; otherwise the server's profile cache is tried,
            // and then a UUID prefix is used.
            if (player != null) {
                // 玩家在线，使用当前玩家名称
                ownerNames.put(ownerUuid, player.m_7755_().getString());
            } else {
                // 玩家离线，从 GameProfileCache 获取名称
                GameProfileCache cache = sp.m_20194_().m_129927_();
                if (cache != null) {
                    Optional<GameProfile> profile = cache.m_11002_(ownerUuid);
                    if (profile.isPresent()) {
                        ownerNames.put(ownerUuid, profile.get().getName());
                    } else {
                        // With no cached profile the name falls back to the first eight characters
                        // of the UUID string: 123e4567-e89b-… gives 123e4567.
                        ownerNames.put(ownerUuid, ownerUuid.toString().substring(0, 8));
                    }
                } else {
                    ownerNames.put(ownerUuid, ownerUuid.toString().substring(0, 8));
                }
            }
        }
        
        // 使用缓存的未加载区块商店 UUID
        Set<UUID> unloadedOwners = SyveLixEvents.getCachedUnloadedOwners();
        
        // The packet is addressed only to the requesting player, never broadcast.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), 
            new ModNetwork.PlayerShopDataPacket(shopNames, shopItems, stockCounts, unloadedOwners, ownerNames));
    }
}
