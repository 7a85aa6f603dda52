/*
 * Server-side handlers for the mod's sell box, market and stock blocks. A shift-left-click lets
 * the owner pick up one of these blocks, claiming it first if it has no owner. Level ticks drive a
 * once-per-day auto-sell, a balance push to players, periodic config flushes and a stock cache
 * rebuild. Login and logout sell the player's own sell boxes near them, and login also pays out
 * pending offline earnings. The static counters and caches are shared by all levels;
 * refreshStockCache replaces both caches as a whole, so the getters return whichever snapshot was
 * built last.
 */
package com.syvelix.mod;

import com.syvelix.mod.block.SyveLixBlockEntity;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.VSSIntegration;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Core event handlers: shift+left-click to break, auto-sell, player sync.
 */
@EventBusSubscriber(modid = SyveLixMod.MODID)
public class SyveLixEvents {

    /**
     * Keyed by dimension id; a missing entry reads as -1, so the first qualifying tick in each
     * dimension sells even on day 0.
     */
    private static final Map<String, Long> lastSellDayByLevel = new HashMap<>();
    /**
     * The three tick counters advance only on overworld ticks, so their intervals are measured in
     * overworld ticks.
     */
    private static int vssSyncTick = 0;
    private static int flushTick = 0;
    private static int stockCacheTick = 0;
    /**
     * Owner UUID to item registry key to total count, summed over that owner's stock blocks.
     */
    private static Map<UUID, Map<String, Integer>> cachedStocks = new HashMap<>();
    /**
     * Owners whose market was never scanned, or who have a scanned market with an unloaded
     * neighbouring chunk.
     */
    private static Set<UUID> cachedUnloadedOwners = new HashSet<>();

    /**
     * Returns the live map reference, not a copy; after the next refresh it is no longer the
     * current cache.
     */
    public static Map<UUID, Map<String, Integer>> getCachedStocks() {
        return cachedStocks;
    }

    public static Set<UUID> getCachedUnloadedOwners() {
        return cachedUnloadedOwners;
    }

    /**
     * Acts only on server-side shift-clicks; each of the three block types gets the same
     * claim-then-break handling, and non-owners fall through with the event left uncancelled.
     */
    @SubscribeEvent
    static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (!event.getEntity().isShiftKeyDown()) return;

        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockEntity be = level.getBlockEntity(pos);

        if (be instanceof SyveLixBlockEntity syveLix) {
            var player = event.getEntity();
            // Claiming an unowned block before the owner check keeps getOwner non-null for the
            // equals call below.
            if (syveLix.getOwner() == null) {
                syveLix.setOwner(player.getUUID());
                syveLix.setOwnerName(player.getName().getString());
                syveLix.setChanged();
            }
            if (syveLix.getOwner().equals(player.getUUID())) {
                BlockState state = level.getBlockState(pos);
                net.minecraft.world.level.block.Block block = state.getBlock();
                // destroyBlock with false drops nothing, so popResource supplies exactly one item
                // of the block, and cancelling stops the normal break from also running.
                level.destroyBlock(pos, false);
                net.minecraft.world.level.block.Block.popResource(level, pos, new ItemStack(block));
                event.setCanceled(true);
            }
            return;
        }
        if (be instanceof com.syvelix.mod.playershop.MarketBlockEntity market) {
            var player = event.getEntity();
            if (market.getOwner() == null) {
                market.setOwner(player.getUUID());
                market.setOwnerName(player.getName().getString());
                market.setChanged();
            }
            if (market.getOwner().equals(player.getUUID())) {
                BlockState state = level.getBlockState(pos);
                net.minecraft.world.level.block.Block block = state.getBlock();
                level.destroyBlock(pos, false);
                net.minecraft.world.level.block.Block.popResource(level, pos, new ItemStack(block));
                event.setCanceled(true);
            }
            return;
        }
        if (be instanceof com.syvelix.mod.playershop.StockBlockEntity stock) {
            var player = event.getEntity();
            if (stock.getOwner() == null) {
                stock.setOwner(player.getUUID());
                stock.setOwnerName(player.getName().getString());
                stock.setChanged();
            }
            if (stock.getOwner().equals(player.getUUID())) {
                BlockState state = level.getBlockState(pos);
                net.minecraft.world.level.block.Block block = state.getBlock();
                level.destroyBlock(pos, false);
                net.minecraft.world.level.block.Block.popResource(level, pos, new ItemStack(block));
                event.setCanceled(true);
            }
            return;
        }
    }

    /**
     * Runs once per level per tick; the auto-sell applies to every server level, the other timers
     * only to the overworld.
     */
    @SubscribeEvent
    static void onLevelTick(net.neoforged.neoforge.event.tick.LevelTickEvent.Pre event) {
        if (event.getLevel().isClientSide()) return;

        ServerLevel level = (ServerLevel) event.getLevel();
        String dimId = level.dimension().location().toString();
        // With a day time of 50000, day is 2 and timeOfDay is 2000.
        long day = level.getDayTime() / 24000;
        long timeOfDay = level.getDayTime() % 24000;

        // Auto-sell timing
        long lastSellDay = lastSellDayByLevel.getOrDefault(dimId, -1L);
        // Sells at most once per day per dimension: with SELL_TIME 6000, the first tick of day 2
        // at or after 6000 records day 2, and later ticks skip until day 3 passes 6000.
        if (day > lastSellDay && timeOfDay >= SyveLixConfig.SELL_TIME.get()) {
            lastSellDayByLevel.put(dimId, day);
            SyveLixMod.LOGGER.info("Auto-sell triggered at time {} in {}", timeOfDay, dimId);
            processSellBoxes(level);
        }

        // Periodic VSS balance sync (every 1 second / 20 ticks)
        if (dimId.equals("minecraft:overworld") && VSSIntegration.isLoaded() && SyveLixConfig.isVssCurrencyEnabled()) {
            // Pushes balances about once a second; the counter does not advance while the VSS
            // currency is disabled.
            vssSyncTick++;
            if (vssSyncTick >= 20) {
                vssSyncTick = 0;
                for (var player : level.players()) {
                    com.syvelix.mod.network.ModPayloads.sendBalanceToPlayer(player);
                }
            }
        }

        // Periodic file flush (every 30 seconds / 600 ticks)
        if (dimId.equals("minecraft:overworld")) {
            flushTick++;
            // Flushes every 600 overworld ticks, writing the economy and the pending, pricing,
            // player shop and shop configs in that order.
            if (flushTick >= 600) {
                flushTick = 0;
                com.syvelix.mod.shop.SyveLixEconomy.flushSave();
                SyveLixConfig.flushSavePending();
                SyveLixConfig.flushSavePricing();
                PlayerShopConfig.flushSave();
                ShopConfig.flushSave();
            }

            // Refresh stock cache every 5 seconds
            stockCacheTick++;
            // Every 100 ticks; the refresh scans all server levels, not just the overworld passed
            // in.
            if (stockCacheTick >= 100) {
                stockCacheTick = 0;
                refreshStockCache(level);
            }
        }
    }

    /** Iterate sell boxes in chunks near a player, calling action for each. */
    private static void forEachSyveLixInPlayerChunks(ServerLevel level, ServerPlayer player,
                                                      java.util.function.Consumer<SyveLixBlockEntity> action) {
        // Covers a 21 by 21 chunk square centred on the player's chunk, skipping chunks that are
        // not loaded.
        int cx = player.chunkPosition().x;
        int cz = player.chunkPosition().z;
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                if (!level.hasChunk(cx + dx, cz + dz)) continue;
                LevelChunk chunk = level.getChunk(cx + dx, cz + dz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof SyveLixBlockEntity syveLix) {
                        action.accept(syveLix);
                    }
                }
            }
        }
    }

    /**
     * Sells every sell box within the same 21 by 21 chunk square around each player in this level,
     * whoever owns the box.
     */
    private static void processSellBoxes(ServerLevel level) {
        java.util.Set<LevelChunk> seen = new java.util.HashSet<>();
        for (ServerPlayer player : level.players()) {
            int cx = player.chunkPosition().x;
            int cz = player.chunkPosition().z;
            for (int dx = -10; dx <= 10; dx++) {
                for (int dz = -10; dz <= 10; dz++) {
                    if (!level.hasChunk(cx + dx, cz + dz)) continue;
                    LevelChunk chunk = level.getChunk(cx + dx, cz + dz);
                    // A chunk within range of several players is sold only once.
                    if (!seen.add(chunk)) continue; // already processed
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        if (be instanceof SyveLixBlockEntity syveLix) {
                            syveLix.sellItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends prices, balance and shop config to the joining player, then sells their nearby boxes
     * before paying pending earnings.
     */
    @SubscribeEvent
    static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // Re-sync all dynamic prices
            com.syvelix.mod.network.ModPayloads.sendAllPricesToPlayer(player);

            // Re-sync VSS balance
            com.syvelix.mod.network.ModPayloads.sendBalanceToPlayer(player);

            // Re-sync shop config + edit mode
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.syvelix.mod.shop.network.SyncShopConfigPayload(
                    SyveLixConfig.isVssCurrencyEnabled(),
                    SyveLixConfig.isShopOverrideEnabled(),
                    ShopConfig.isEditMode() && player.hasPermissions(2)));

            // Force-sell this player's sell boxes near them
            UUID playerUuid = player.getUUID();
            // The player's chunk coordinates are reused in every level, so boxes at those
            // coordinates in other dimensions are also sold.
            for (ServerLevel level : player.server.getAllLevels()) {
                forEachSyveLixInPlayerChunks(level, player, syveLix -> {
                    // Calling equals on the player's UUID makes boxes with a null owner simply
                    // fail the match.
                    if (playerUuid.equals(syveLix.getOwner())) {
                        syveLix.sellItems();
                    }
                });
            }

            // Deduct and pay pending offline earnings
            int finalPending = SyveLixConfig.getPendingBalance(playerUuid);
            // The pending amount is credited, then the same amount is deducted from pending, then
            // the new balance is resent.
            if (finalPending > 0) {
                player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("message.syvelix.offline_earnings"), false);
                SyveLixEconomy.addBalance(player, finalPending);
                SyveLixConfig.deductPendingBalance(playerUuid, finalPending);
                com.syvelix.mod.network.ModPayloads.sendBalanceToPlayer(player);
            }
        }
    }

    /**
     * Sells the leaving player's own boxes in range, across all levels, using the same chunk
     * coordinates in each.
     */
    @SubscribeEvent
    static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            for (ServerLevel level : player.server.getAllLevels()) {
                forEachSyveLixInPlayerChunks(level, player, syveLix -> {
                    if (syveLix.getOwner() != null && syveLix.getOwner().equals(player.getUUID())) {
                        syveLix.sellItems();
                    }
                });
            }
        }
    }

    /**
     * Scan loaded chunks for MarketBlockEntities and aggregate StockBlockEntity
     * contents by owner, caching the results.
     * Only scans chunks within range of any connected player.
     */
    public static void refreshStockCache(ServerLevel level) {
        // Build initial structure from all registered shops
        Map<UUID, PlayerShopConfig.PlayerShopInfo> allShops = PlayerShopConfig.getAllShops();
        // The LinkedHashMap keeps owners in the order of getAllShops.
        Map<UUID, Map<String, Integer>> stocks = new LinkedHashMap<>();
        // An owner counts as unscanned until one of their markets is scanned
        Set<UUID> unloadedOwners = new HashSet<>(allShops.keySet());
        // Every registered shop owner gets an empty map, so owners with no stock still appear with
        // no items.
        for (UUID uid : allShops.keySet()) {
            stocks.put(uid, new LinkedHashMap<>());
        }

        // Markets are deduplicated by position so a market in range of several players is scanned
        // once.
        Set<BlockPos> scannedMarkets = new HashSet<>();
        Set<LevelChunk> scannedChunks = new HashSet<>();

        // A radius of 16 gives a 33 by 33 chunk square per player.
        int playerRange = 16; // chunk radius around each player to scan
        for (ServerLevel sl : level.getServer().getAllLevels()) {
            for (ServerPlayer p : sl.players()) {
                // Shifting right by 4 turns block coordinates into chunk coordinates, so x = -17
                // gives chunk -2.
                int pcx = p.getBlockX() >> 4;
                int pcz = p.getBlockZ() >> 4;
                for (int dx = -playerRange; dx <= playerRange; dx++) {
                    for (int dz = -playerRange; dz <= playerRange; dz++) {
                        int tx = pcx + dx, tz = pcz + dz;
                        if (!sl.hasChunk(tx, tz)) continue;
                        LevelChunk chunk = sl.getChunk(tx, tz);
                        if (chunk == null) continue;
                        for (BlockEntity be : chunk.getBlockEntities().values()) {
                            if (!(be instanceof com.syvelix.mod.playershop.MarketBlockEntity market)) continue;
                            BlockPos mp = market.getBlockPos();
                            if (!scannedMarkets.add(mp)) continue; // already scanned

                            int mcx = mp.getX() >> 4, mcz = mp.getZ() >> 4;
                            UUID marketOwner = market.getOwner();
                            // Scanning any market clears its owner from the unscanned set, though
                            // an unloaded neighbour below can add it back.
                            unloadedOwners.remove(marketOwner);
                            // Visits the market's own chunk and its four edge neighbours; the sum
                            // test skips the four diagonals, giving five chunks.
                            for (int mx = -1; mx <= 1; mx++) {
                                for (int mz = -1; mz <= 1; mz++) {
                                    if (Math.abs(mx) + Math.abs(mz) > 1) continue;
                                    int sx = mcx + mx, sz = mcz + mz;
                                    if (!sl.hasChunk(sx, sz)) {
                                        if (marketOwner != null) unloadedOwners.add(marketOwner);
                                        continue;
                                    }
                                    LevelChunk sc = sl.getChunk(sx, sz);
                                    // A chunk next to two markets has its stock counted only once.
                                    if (sc == null || !scannedChunks.add(sc)) continue; // already scanned
                                    for (BlockEntity sbe : sc.getBlockEntities().values()) {
                                        if (!(sbe instanceof com.syvelix.mod.playershop.StockBlockEntity stock)) continue;
                                        UUID stockOwner = stock.getOwner();
                                        Map<String, Integer> ownerStocks = stocks.get(stockOwner);
                                        // Stock belongs to its own owner, not the market's; stock
                                        // whose owner has no registered shop is ignored.
                                        if (ownerStocks == null) continue;
                                        for (int i = 0; i < stock.getContainerSize(); i++) {
                                            var stack = stock.getItem(i);
                                            if (!stack.isEmpty()) {
                                                String key = net.minecraft.core.registries.BuiltInRegistries.ITEM
                                                    .getKey(stack.getItem()).toString();
                                                // Counts are summed per item key, so stacks of 64
                                                // and 10 of one item give 74.
                                                ownerStocks.merge(key, stack.getCount(), Integer::sum);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Both caches are replaced only after the whole scan, so readers never see a half-built
        // map.
        cachedStocks = stocks;
        cachedUnloadedOwners = unloadedOwners;
    }
}
