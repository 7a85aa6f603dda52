/*
 * Server-side Forge event handlers for the mod's sell boxes, markets and stock blocks. A sneaking
 * left-click lets the owner pick one of these blocks up, and an unowned one is first claimed by
 * the clicker. Each level's end-of-tick runs a once-per-day auto-sell. Overworld ticks also drive
 * timed saves, a stock-count cache, balance sync, offline-earnings payout and curios restoration,
 * each through its own static counter. Login adds the player to the payout and curios queues that
 * the overworld tick later drains, and the stock cache is rebuilt in full and read through the two
 * static getters.
 */
package com.syvelix.mod;

import com.syvelix.mod.block.SyveLixBlockEntity;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.CuriosIntegration;
import com.syvelix.mod.item.SyveLixBlockItem;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.playershop.MarketBlockEntity;
import com.syvelix.mod.playershop.PlayerShopBlacklist;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.playershop.StockBlockEntity;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 销售箱自动出售的主要逻辑处理事件类。
 * 监听 Minecraft 的世界时间，在特定时间触发所有销售箱的自动出售操作。
 */
@Mod.EventBusSubscriber(modid = SyveLixMod.MODID)
public class SyveLixEvents {

    // 记录每个世界上次出售发生的游戏天数，用于防止在同一天内重复出售。
    private static final Map<String, Long> lastSellDayByLevel = new HashMap<>();

    // VSS/SDMShop 余额同步计数器，每 N 刻同步一次到各客户端
    private static int vssSyncTick = 0;

    // ---- flushSave 定时计数器 ----
    private static int flushTick = 0;

    // ---- 登录后待处理：离线收益入账与 curios 恢复 ----
    private static final Set<UUID> pendingNotifyPlayers = new HashSet<>();
    private static final Set<UUID> pendingCuriosRestore = new HashSet<>();
    /**
     * Counts restore calls per player; the entry is cleared on success, on giving up, or when the
     * player is no longer found online, so a returning player starts from zero again.
     */
    private static final Map<UUID, Integer> curiosRestoreAttempts = new HashMap<>();
    /**
     * With the 20-tick spacing used below, twenty attempts span roughly 400 overworld ticks before
     * the player is dropped from the queue.
     */
    private static final int MAX_CURIOS_RESTORE_ATTEMPTS = 20;
    /**
     * Baseline position set at login and refreshed at each check while unchanged; the
     * offline-earnings payout fires only once a check finds the player at a different block
     * position.
     */
    private static final Map<UUID, net.minecraft.core.BlockPos> lastPlayerPos = new HashMap<>();
    private static int curiosRestoreTick = 0;

    // ---- 定时库存缓存 ----
    private static Map<UUID, Map<String, Integer>> cachedStocks = new HashMap<>();

    /** 获取定时缓存的库存计算结果（每 100 刻刷新一次） */
    public static Map<UUID, Map<String, Integer>> getCachedStocks() { return cachedStocks; }
    /** 缓存的未加载市场拥有者集合（扫描时发现区块未加载的市场） */
    private static Set<UUID> cachedUnloadedOwners = new HashSet<>();
    /** 获取未加载市场拥有者集合 */
    public static Set<UUID> getCachedUnloadedOwners() { return cachedUnloadedOwners; }

    // ---- 潜行左键拆除 ----

    /** 潜行左键拆除自己拥有的销售箱、交易机或库存方块并掉落对应物品；无主方块先归属于点击者 */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Handled only on the logical server and only while the player is sneaking, so ordinary
        // left-clicks keep their normal behaviour.
        if (event.getLevel().f_46443_) return;
        if (!event.getEntity().m_6144_()) return;

        net.minecraft.world.level.Level level = event.getLevel();
        net.minecraft.core.BlockPos pos = event.getPos();
        net.minecraft.world.level.block.entity.BlockEntity be = level.m_7702_(pos);

        // 销售箱
        if (be instanceof SyveLixBlockEntity syveLix) {
            Player player = event.getEntity();
            // An unowned box is claimed by the clicker and marked changed, so the ownership test
            // right after passes and the first sneaking clicker can remove it.
            if (syveLix.getOwner() == null) {
                syveLix.setOwner(player.m_20148_());
                syveLix.setOwnerName(player.m_7755_().getString());
                syveLix.m_6596_();
            }
            // Non-owners return without cancelling, leaving the click to normal handling.
            if (!syveLix.getOwner().equals(player.m_20148_())) return;

            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            net.minecraft.world.level.block.Block block = state.m_60734_();
            // Owner data is read before the block is removed, because removal discards the block
            // entity that holds it.
            java.util.UUID ownerUuid = syveLix.getOwner();
            String ownerNam = syveLix.getOwnerName();
            // The false flag stops the block dropping its own loot, so the single stack built
            // below is the only drop, carrying the owner UUID and name in its NBT.
            level.m_46961_(pos, false);
            net.minecraft.world.item.ItemStack dropStack = new net.minecraft.world.item.ItemStack(block);
            if (ownerUuid != null) {
                SyveLixBlockItem.saveOwnerNBT(dropStack, ownerUuid, ownerNam);
            }
            net.minecraft.world.level.block.Block.m_49840_(level, pos, dropStack);
            // Cancelling keeps the regular left-click handling from acting on the block that was
            // just removed.
            event.setCanceled(true);
            return;
        }

        // 交易机
        if (be instanceof MarketBlockEntity market) {
            Player player = event.getEntity();
            if (market.getOwner() == null) {
                market.setOwner(player.m_20148_());
                market.setOwnerName(player.m_7755_().getString());
                market.m_6596_();
            }
            if (!market.getOwner().equals(player.m_20148_())) return;

            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            net.minecraft.world.level.block.Block block = state.m_60734_();
            // Unlike the sell box, the market drops a plain block item with no owner data.
            level.m_46961_(pos, false);
            net.minecraft.world.level.block.Block.m_49840_(level, pos, new net.minecraft.world.item.ItemStack(block));
            event.setCanceled(true);
            return;
        }

        // 库存
        if (be instanceof StockBlockEntity stock) {
            Player player = event.getEntity();
            if (stock.getOwner() == null) {
                stock.setOwner(player.m_20148_());
                stock.setOwnerName(player.m_7755_().getString());
                stock.m_6596_();
            }
            if (!stock.getOwner().equals(player.m_20148_())) return;

            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            net.minecraft.world.level.block.Block block = state.m_60734_();
            // Stock blocks drop a plain block item as well, with no owner data attached.
            level.m_46961_(pos, false);
            net.minecraft.world.level.block.Block.m_49840_(level, pos, new net.minecraft.world.item.ItemStack(block));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // The START phase only flushes pending receipts on server levels; all sell and timer logic
        // runs in the END phase below.
        if (event.phase == TickEvent.Phase.START) {
            if (!event.level.m_5776_()) {
                SyveLixBlockEntity.flushPendingReceipts((net.minecraft.server.level.ServerLevel) event.level);
            }
            return;
        }

        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (event.level.m_5776_()) {
            return;
        }

        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) event.level;
        String dimId = level.m_46472_().m_135782_().toString();
        // Day index and time within the day come from the same value; for example 50,000 gives day
        // 2 and time 2,000.
        long day = level.m_46468_() / 24000L;
        long timeOfDay = level.m_46468_() % 24000L;
        long lastSellDay = lastSellDayByLevel.getOrDefault(dimId, -1L);

        // 检查是否到了出售时间（在当天的指定时刻）且今天尚未执行过出售
        if (day > lastSellDay && timeOfDay >= SyveLixConfig.SELL_TIME.get()) {
            // The day is stored before selling, so later ticks that day are skipped: with no entry
            // (-1) and a sell time of 1,000, time 50,000 sells and stores 2, and the next sale
            // waits for day 3 to reach 1,000. Keys are dimension ids, so each dimension keeps its
            // own record.
            lastSellDayByLevel.put(dimId, day);
            SyveLixMod.LOGGER.info("Auto-sell triggered at time {} in {}", timeOfDay, dimId);
            processSellBoxes(level);
        }

        // VSS/SDMShop 余额同步 — 每 20 刻（1 秒）
        if (dimId.equals("minecraft:overworld") && com.syvelix.mod.integration.SDMShopIntegration.isLoaded()
                && SyveLixConfig.isSdmCurrencyEnabled()) {
            // The counter advances only on overworld ticks with the integration loaded and
            // enabled, and each sync reaches only the players in the overworld, whose list is
            // iterated.
            vssSyncTick++;
            if (vssSyncTick >= 20) {
                vssSyncTick = 0;
                for (net.minecraft.server.level.ServerPlayer sp : level.m_6907_()) {
                    ModNetwork.sendBalanceToPlayer(sp);
                }
            }
        }

        // ---- 仅在主世界执行（防止多维度重复执行） ----
        if (dimId.equals("minecraft:overworld")) {

            // ---- flushSave 定时 ----
            flushTick++;
            // 600 overworld ticks, 30 seconds at 20 ticks per second, between batch writes of the
            // economy, pending balances, pricing, player-shop, shop and blacklist data.
            if (flushTick >= 600) {
                flushTick = 0;
                SyveLixEconomy.flushSave();
                SyveLixConfig.flushSavePending();
                SyveLixConfig.flushSavePricing();
                PlayerShopConfig.flushSave();
                ShopConfig.flushSave();
                PlayerShopBlacklist.flushSave();
            }

            // ---- 定时库存缓存 ----
            stockCacheTick++;
            // The cache is rebuilt every 100 overworld ticks, so callers of getCachedStocks see
            // counts up to that old.
            if (stockCacheTick >= 100) {
                stockCacheTick = 0;
                refreshStockCache((net.minecraft.server.level.ServerLevel) event.level);
            }

            // ---- 每 10 刻检测玩家移动，发现离线收益 ----
            moveCheckTick++;
            // The counter resets only while the queue has entries, so a newly queued player is
            // checked on the first overworld tick after ten have passed.
            if (moveCheckTick >= 10 && !pendingNotifyPlayers.isEmpty()) {
                moveCheckTick = 0;
                var it = pendingNotifyPlayers.iterator();
                while (it.hasNext()) {
                    java.util.UUID uid = it.next();
                    net.minecraft.server.level.ServerPlayer p = level.m_7654_()
                            .m_6846_().m_11259_(uid);
                    // A player who is no longer online leaves the queue without any payout.
                    if (p == null) {
                        it.remove();
                        continue;
                    }
                    net.minecraft.core.BlockPos curPos = p.m_20183_();
                    net.minecraft.core.BlockPos lastPos = lastPlayerPos.get(uid);
                    // A player who has not moved since the last stored position stays queued and
                    // only has that position refreshed.
                    if (lastPos != null && !curPos.equals(lastPos)) {
                        int bal = SyveLixConfig.getPendingBalance(uid);
                        int amount = 0;
                        if (bal > 0) {
                            // The whole pending balance is requested, and only the amount the
                            // deduction reports is credited and synced; if 500 is pending but 0
                            // comes back, nothing is credited and the message shows 0.
                            int collected = SyveLixConfig.deductPendingBalance(uid, bal);
                            if (collected > 0) {
                                SyveLixEconomy.addBalance(p, collected);
                                ModNetwork.sendBalanceToPlayer(p);
                                amount = collected;
                            }
                        }
                        // The message is sent on this first movement even when nothing was
                        // collected, and the player then leaves the queue.
                        p.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                                "message.syvelix.offline_earnings", amount), false);
                        it.remove();
                        lastPlayerPos.remove(uid);
                    } else {
                        lastPlayerPos.put(uid, curPos);
                    }
                }
            }

            // ---- 每 20 刻尝试补恢复 MoneyItem 到 curios ----
            curiosRestoreTick++;
            if (curiosRestoreTick >= 20 && !pendingCuriosRestore.isEmpty()) {
                curiosRestoreTick = 0;
                var it = pendingCuriosRestore.iterator();
                while (it.hasNext()) {
                    java.util.UUID uid = it.next();
                    net.minecraft.server.level.ServerPlayer p = level.m_7654_()
                            .m_6846_().m_11259_(uid);
                    if (p == null) {
                        it.remove();
                        curiosRestoreAttempts.remove(uid);
                        continue;
                    }
                    // Calls happen with counts 0 through 19, twenty in all; a player found at
                    // count 20 is logged and dropped.
                    int attempts = curiosRestoreAttempts.getOrDefault(uid, 0);
                    if (attempts >= MAX_CURIOS_RESTORE_ATTEMPTS) {
                        SyveLixMod.LOGGER.warn("Gave up restoring MoneyItem to curios after {} attempts for player {}",
                                MAX_CURIOS_RESTORE_ATTEMPTS, p.m_7755_().getString());
                        it.remove();
                        curiosRestoreAttempts.remove(uid);
                        continue;
                    }
                    // The count is raised before the call, so a failed attempt still counts toward
                    // the limit.
                    curiosRestoreAttempts.put(uid, attempts + 1);
                    // A true result ends the retries for that player.
                    if (CuriosIntegration.restoreMoneyOnLogin(p)) {
                        it.remove();
                        curiosRestoreAttempts.remove(uid);
                    }
                }
            }
        }
    }

    /**
     * 处理并执行销售箱中物品的出售逻辑。
     */
    private static void processSellBoxes(net.minecraft.server.level.ServerLevel level) {
        // 遍历当前世界中的所有玩家，优先处理玩家周围活跃区块中的销售箱。
        java.util.Set<net.minecraft.world.level.chunk.LevelChunk> seen = new java.util.HashSet<>();
        // Each player contributes a 21 by 21 chunk square around their chunk coordinates; only
        // loaded chunks are visited, and the seen set stops a chunk shared by nearby players from
        // being processed twice in this pass.
        for (net.minecraft.server.level.ServerPlayer player : level.m_6907_()) {
            int cx = player.m_146902_().f_45578_;
            int cz = player.m_146902_().f_45579_;

            // 搜索玩家附近 10 个区块范围内的方块实体。
            for (int dx = -10; dx <= 10; dx++) {
                for (int dz = -10; dz <= 10; dz++) {
                    if (level.m_7232_(cx + dx, cz + dz)) {
                        net.minecraft.world.level.chunk.LevelChunk chunk = level.m_6325_(cx + dx, cz + dz);
                        if (seen.add(chunk)) {
                            // Every sell box among the chunk's block entities has sellItems called
                            // on it.
                            for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.m_62954_().values()) {
                                if (be instanceof SyveLixBlockEntity syveLix) {
                                    syveLix.sellItems();
                                }
                            }
                        }
                    }
                }
            }
        }

        // 同时也处理注册表中缓存的所有已加载销售箱。
        SyveLixBlockEntity.forEachLoadedSyveLix(level, SyveLixBlockEntity::sellItems);
    }

    // ---- 预处理账单入账：登录时预发送所有定价和账户数据 ----

    @SubscribeEvent
    public static void onPlayerLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // Only server player instances are handled.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // Queued for curios restoration, which the overworld tick retries every 20 ticks up to
            // the attempt limit.
            pendingCuriosRestore.add(player.m_20148_());
            // Pricing, balance, shop, blacklist, admin, quest and shop-entry snapshots are sent
            // immediately.
            ModNetwork.sendAllPricesToPlayer(player);
            ModNetwork.sendBalanceToPlayer(player);
            ModNetwork.sendShopConfigToPlayer(player);
            ModNetwork.sendBlacklistToPlayer(player);
            ModNetwork.sendAdminEditToPlayer(player);
            ModNetwork.sendQuestListToPlayer(player);
            ModNetwork.sendAllShopEntriesToPlayer(player);
            java.util.UUID playerUuid = player.m_20148_();
            // Queued for the offline-earnings payout, with the login position as baseline so the
            // payout waits until the player first moves.
            pendingNotifyPlayers.add(playerUuid);
            lastPlayerPos.put(playerUuid, player.m_20183_());
        }
    }

    /**
     * Counters used by onLevelTick above; both advance only on overworld ticks.
     */
    private static int stockCacheTick = 0;
    private static int moveCheckTick = 0;

    /** 定期刷新定期缓存，统计库存标签 */
    public static void refreshStockCache(net.minecraft.server.level.ServerLevel level) {
        // Registered shops keyed by owner UUID; only these owners receive counts.
        Map<java.util.UUID, com.syvelix.mod.playershop.PlayerShopConfig.PlayerShopInfo> allShops =
                com.syvelix.mod.playershop.PlayerShopConfig.getAllShops();
        Map<java.util.UUID, Map<String, Integer>> stocks = new LinkedHashMap<>();
        // 店主在其商店被扫描到之前都算未扫描
        Set<UUID> unloadedOwners = new HashSet<>(allShops.keySet());
        for (java.util.UUID uid : allShops.keySet()) {
            // An empty map per registered owner, so owners with no stock still appear in the
            // cache.
            stocks.put(uid, new LinkedHashMap<>());
        }

        // Markets are deduplicated by position, and chunks by identity so their stock blocks are
        // counted once.
        Set<BlockPos> scannedMarkets = new HashSet<>();
        Set<LevelChunk> scannedChunks = new HashSet<>();
        int playerRange = 16;

        // Players in every server level are used as scan centres; the level passed in serves only
        // to reach the server.
        for (net.minecraft.server.level.ServerLevel sl : level.m_7654_().m_129785_()) {
            for (net.minecraft.server.level.ServerPlayer p : sl.m_6907_()) {
                // Shifting block coordinates right by 4 gives chunk coordinates, for example -17
                // >> 4 = -2, and the loops cover a 33 by 33 chunk square.
                int pcx = p.m_146903_() >> 4;
                int pcz = p.m_146907_() >> 4;
                for (int dx = -playerRange; dx <= playerRange; dx++) {
                    for (int dz = -playerRange; dz <= playerRange; dz++) {
                        int tx = pcx + dx, tz = pcz + dz;
                        if (!sl.m_7232_(tx, tz)) continue;
                        LevelChunk chunk = sl.m_6325_(tx, tz);
                        if (chunk == null) continue;
                        for (BlockEntity be : chunk.m_62954_().values()) {
                            if (be instanceof com.syvelix.mod.playershop.MarketBlockEntity market) {
                                BlockPos mp = market.m_58899_();
                                // A market already reached through another player's range is
                                // skipped.
                                if (!scannedMarkets.add(mp)) continue;
                                int mcx = mp.m_123341_() >> 4, mcz = mp.m_123343_() >> 4;

                                // 市场拥有者
                                java.util.UUID marketOwner = market.getOwner();
                                // Finding a market marks its owner as scanned; an ownerless market
                                // has nothing to remove.
                                unloadedOwners.remove(marketOwner);

                                // 统计市场所在区块内库存方块的物品
                                int sx = mcx, sz = mcz;
                                // Only the market's own chunk is searched for stock blocks; if it
                                // is not loaded, the owner is marked unscanned again.
                                if (!sl.m_7232_(sx, sz)) {
                                    if (marketOwner != null) unloadedOwners.add(marketOwner);
                                } else {
                                    LevelChunk sc = sl.m_6325_(sx, sz);
                                    // Two markets sharing a chunk do not count that chunk's stock
                                    // blocks twice.
                                    if (sc != null && scannedChunks.add(sc)) {
                                        for (BlockEntity sbe : sc.m_62954_().values()) {
                                            if (sbe instanceof com.syvelix.mod.playershop.StockBlockEntity stock) {
                                                java.util.UUID stockOwner = stock.getOwner();
                                                Map<String, Integer> ownerStocks = stocks.get(stockOwner);
                                                // Stock blocks whose owner has no registered shop
                                                // are skipped.
                                                if (ownerStocks == null) continue;
                                                for (int i = 0; i < stock.m_6643_(); i++) {
                                                    net.minecraft.world.item.ItemStack stack = stock.m_8020_(i);
                                                    if (!stack.m_41619_()) {
                                                        // The key is the item's registry id, followed by "|"
                                                        // and the tag text when the stack has a tag, so one
                                                        // item with different tags is counted under separate
                                                        // keys.
                                                        String key = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                                                                .m_7981_(stack.m_41720_()).toString();
                                                        if (stack.m_41783_() != null) key += "|" + stack.m_41783_().toString();
                                                        // Counts for equal keys are summed across slots,
                                                        // stock blocks and markets.
                                                        ownerStocks.merge(key, stack.m_41613_(), Integer::sum);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // 统计市场本身物品（不含最后两个槽位）
                                if (marketOwner != null) {
                                    // Market contents count only toward an owner who has a
                                    // registered shop.
                                    Map<String, Integer> ownerStocks = stocks.get(marketOwner);
                                    if (ownerStocks != null) {
                                        // The last two slots are left out; with 11 slots, indices
                                        // 0 to 8 are counted, and a container with fewer than
                                        // three slots adds nothing.
                                        for (int i = 0; i < market.m_6643_() - 2; i++) {
                                            net.minecraft.world.item.ItemStack stack = market.m_8020_(i);
                                            if (!stack.m_41619_()) {
                                                String key = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                                                        .m_7981_(stack.m_41720_()).toString();
                                                if (stack.m_41783_() != null) key += "|" + stack.m_41783_().toString();
                                                ownerStocks.merge(key, stack.m_41613_(), Integer::sum);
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

        // Both caches are swapped for newly built objects only at the end, so readers never see a
        // half-built result and this method does not change maps handed out earlier.
        cachedStocks = stocks;
        cachedUnloadedOwners = unloadedOwners;
    }
}
