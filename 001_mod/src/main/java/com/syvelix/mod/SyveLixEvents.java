/*
 * Wires server-side game events to the mod's shops and economy. Sneaking left-clicks let owners
 * claim and pick up the three shop block types. A per-level tick drives the daily auto-sell, the
 * periodic balance sync, disk flushing, the stock cache rebuild and the offline-earnings payout.
 * Login and logout handlers fill and clear the shared offline-tracking maps that the tick reads.
 * Counters and caches are static, so they are shared by every level.
 */
package com.syvelix.mod;

import com.syvelix.mod.block.SyveLixBlockEntity;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.playershop.MarketBlockEntity;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.playershop.StockBlockEntity;
import com.syvelix.mod.shop.SyveLixEconomy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Registered on the game event bus through the annotation, so every handler below is static and
 * all state lives in static fields.
 */
@EventBusSubscriber(modid = SyveLixMod.MODID)
public class SyveLixEvents {

    /**
     * Keyed by dimension id such as "minecraft:overworld", holding the last in-game day whose
     * auto-sell already ran there, so each dimension sells at most once per day.
     */
    private static final Map<String, Long> lastSellDayByLevel = new HashMap<>();
    /**
     * These three counters only advance during overworld ticks, so their thresholds count
     * overworld ticks, at 20 per second under normal tick rate.
     */
    private static int flushTick = 0;
    private static int stockCacheTick = 0;
    private static int balanceSyncTick = 0;

    // 玩家商店库存缓存（每5秒刷新一次）
    private static Map<UUID, Map<String, Integer>> cachedStocks = new HashMap<>();
    // 因区块未加载而未扫描的库存箱所属的店主（ownerUuid集合）
    private static Set<UUID> cachedUnloadedOwners = new HashSet<>();

    /**
     * Both getters return the live objects held at call time. refreshStockCache replaces them
     * wholesale rather than editing them, so a caller keeps whichever snapshot it fetched. Stock
     * maps are keyed by owner UUID, then by item key, giving counts.
     */
    public static Map<UUID, Map<String, Integer>> getCachedStocks() { return cachedStocks; }
    public static Set<UUID> getCachedUnloadedOwners() { return cachedUnloadedOwners; }

    @SubscribeEvent
    static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Runs only on the logical server and only while the player sneaks; any other left-click
        // falls through to normal handling.
        if (event.getLevel().isClientSide) return;
        if (!event.getEntity().isShiftKeyDown()) return;

        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockEntity be = level.getBlockEntity(pos);

        // The three branches are identical apart from the block entity type. An ownerless block is
        // first claimed by the clicking player, so the owner check right after passes and the
        // block is removed in the same click.
        if (be instanceof SyveLixBlockEntity syveLix) {
            Player player = event.getEntity();
            if (syveLix.getOwner() == null) {
                syveLix.setOwner(player.getUUID());
                syveLix.setOwnerName(player.getName().getString());
                syveLix.setChanged();
            }
            // A non-owner gets no claim, no removal and no cancel, so the click goes on to the
            // default behaviour.
            if (syveLix.getOwner().equals(player.getUUID())) {
                BlockState state = level.getBlockState(pos);
                Block block = state.getBlock();
                // destroyBlock with false drops nothing itself, and popResource then spawns
                // exactly one item of the block. Cancelling stops normal breaking from running as
                // well.
                level.destroyBlock(pos, false);
                Block.popResource(level, pos, new ItemStack(block));
                event.setCanceled(true);
            }
        } else if (be instanceof MarketBlockEntity market) {
            Player player = event.getEntity();
            if (market.getOwner() == null) {
                market.setOwner(player.getUUID());
                market.setOwnerName(player.getName().getString());
                market.setChanged();
            }
            if (market.getOwner().equals(player.getUUID())) {
                BlockState state = level.getBlockState(pos);
                Block block = state.getBlock();
                level.destroyBlock(pos, false);
                Block.popResource(level, pos, new ItemStack(block));
                event.setCanceled(true);
            }
        } else if (be instanceof StockBlockEntity stock) {
            Player player = event.getEntity();
            if (stock.getOwner() == null) {
                stock.setOwner(player.getUUID());
                stock.setOwnerName(player.getName().getString());
                stock.setChanged();
            }
            if (stock.getOwner().equals(player.getUUID())) {
                BlockState state = level.getBlockState(pos);
                Block block = state.getBlock();
                level.destroyBlock(pos, false);
                Block.popResource(level, pos, new ItemStack(block));
                event.setCanceled(true);
            }
        }
    }

    /**
     * Pre-tick runs once per level per server tick, so work not limited to the overworld below
     * repeats for every loaded dimension.
     */
    @SubscribeEvent
    static void onLevelTick(net.neoforged.neoforge.event.tick.LevelTickEvent.Pre event) {
        if (event.getLevel().isClientSide) return;
        ServerLevel level = (ServerLevel) event.getLevel();

        // 处理待发送的结算回执
        com.syvelix.mod.block.SyveLixBlockEntity.flushPendingReceipts(level);

        String dimId = level.dimension().location().toString();
        // Example: dayTime 50000 gives day 2 and timeOfDay 2000.
        long day = level.getDayTime() / 24000L;
        long timeOfDay = level.getDayTime() % 24000L;

        long lastSellDay = lastSellDayByLevel.getOrDefault(dimId, -1L);
        // If world time was set back below the recorded day, the stored day is ignored so the sale
        // can fire again on the earlier day.
        if (day < lastSellDay) lastSellDay = -1L;
        // Fires the first tick on a new day at which the time of day has reached the configured
        // sell time, then records the day so later ticks that day skip it.
        if (day > lastSellDay && timeOfDay >= SyveLixConfig.getSellTime()) {
            lastSellDayByLevel.put(dimId, day);
            SyveLixMod.LOGGER.info("Auto-sell triggered at time {} in {}", timeOfDay, dimId);
            processSellBoxes(level);
        }

        // 每秒自动同步经济余额给所有在线玩家（仅主世界执行一次）
        if (dimId.equals("minecraft:overworld")) {
            balanceSyncTick++;
            // With 20 overworld ticks per second this pushes balances about once a second. It
            // loops only over overworld players, so players in other dimensions are not included
            // here.
            if (balanceSyncTick >= 20) {
                balanceSyncTick = 0;
                for (ServerPlayer player : level.players()) {
                    ModPayloads.sendBalanceToPlayer(player);
                }
            }
        }

        // 每30秒将脏数据刷盘（仅主世界执行一次）
        if (dimId.equals("minecraft:overworld")) {
            flushTick++;
            // 600 overworld ticks is about 30 seconds; each config and economy store is asked to
            // write out its pending changes.
            if (flushTick >= 600) {
                flushTick = 0;
                SyveLixEconomy.flushSave();
                SyveLixConfig.flushSavePending();
                SyveLixConfig.flushSavePricing();
                PlayerShopConfig.flushSave();
                com.syvelix.mod.shop.ShopConfig.flushSave();
            }
            // 每5秒刷新玩家商店库存缓存
            stockCacheTick++;
            // 100 ticks is about 5 seconds. The refresh itself walks every level, so running it
            // only from the overworld avoids repeating it.
            if (stockCacheTick >= 100) {
                stockCacheTick = 0;
                refreshStockCache(level);
            }
        }

        // 检查离线补偿：玩家登录后一旦移动就自动转入
        checkPendingOfflineNotifications(level);
    }

    // 离线补偿通知追踪
    private static final java.util.Set<UUID> pendingOfflineNotify = new java.util.HashSet<>();
    /**
     * Filled at login and cleared at logout or on payout; pendingOfflineNotify holds the players
     * still waiting, and this map holds the block position each one logged in at.
     */
    private static final java.util.Map<UUID, BlockPos> playerLoginPos = new java.util.HashMap<>();

    /**
     * Called every tick for each level, but it only looks at that level's players. A tracked
     * player is paid on the first tick their block position differs from the login position, and
     * tracking ends then.
     */
    private static void checkPendingOfflineNotifications(ServerLevel level) {
        if (pendingOfflineNotify.isEmpty()) return;

        for (ServerPlayer player : level.players()) {
            UUID uuid = player.getUUID();
            if (!pendingOfflineNotify.contains(uuid)) continue;

            // 没有登录位置记录则放弃追踪
            BlockPos loginPos = playerLoginPos.get(uuid);
            // A player still in the pending set without a stored position stops being tracked and
            // gets nothing.
            if (loginPos == null) {
                pendingOfflineNotify.remove(uuid);
                playerLoginPos.remove(uuid);
                continue;
            }

            // 移动了 → 自动执行转入
            if (!player.blockPosition().equals(loginPos)) {
                pendingOfflineNotify.remove(uuid);
                playerLoginPos.remove(uuid);
                int pending = SyveLixConfig.getPendingBalance(uuid);
                int amount = 0;
                if (pending > 0) {
                    // The amount added to the balance is what deductPendingBalance reports as
                    // collected, which may differ from the requested pending value. Only a
                    // positive result is credited and synced.
                    int collected = SyveLixConfig.deductPendingBalance(uuid, pending);
                    if (collected > 0) {
                        com.syvelix.mod.shop.SyveLixEconomy.addBalance(player, collected);
                        com.syvelix.mod.network.ModPayloads.sendBalanceToPlayer(player);
                        amount = collected;
                    }
                }
                // Shown in the action bar even when nothing was collected, with amount left at 0.
                player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        "message.syvelix.offline_earnings", amount), true);
            }
        }
    }

    /**
     * Sells from every SyveLix block entity found in already-loaded chunks within 10 chunks of any
     * player, a 21 by 21 square. The seen set keeps overlapping squares of nearby players from
     * visiting one chunk twice.
     */
    private static void processSellBoxes(ServerLevel level) {
        java.util.Set<net.minecraft.world.level.chunk.LevelChunk> seen = new java.util.HashSet<>();
        for (ServerPlayer player : level.players()) {
            int cx = player.chunkPosition().x;
            int cz = player.chunkPosition().z;
            for (int dx = -10; dx <= 10; dx++) {
                for (int dz = -10; dz <= 10; dz++) {
                    // hasChunk keeps the scan to chunks already loaded, so the scan never loads or
                    // generates terrain.
                    if (level.hasChunk(cx + dx, cz + dz)) {
                        net.minecraft.world.level.chunk.LevelChunk chunk = level.getChunk(cx + dx, cz + dz);
                        if (seen.add(chunk)) {
                            for (BlockEntity be : chunk.getBlockEntities().values()) {
                                if (be instanceof SyveLixBlockEntity syveLix) {
                                    syveLix.sellItems();
                                }
                            }
                        }
                    }
                }
            }
        }
        // registry 作为补充，再遍历所有已加载的箱子
        SyveLixBlockEntity.forEachLoadedSyveLix(level, SyveLixBlockEntity::sellItems);
    }

    /**
     * On login the client receives prices, its balance and the shop flags. Each edit-mode flag is
     * sent as true only when that mode is on and the player has permission level 2 or higher.
     */
    @SubscribeEvent
    static void onPlayerLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ModPayloads.sendAllPricesToPlayer(player);
            ModPayloads.sendBalanceToPlayer(player);
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.syvelix.mod.shop.network.SyncShopConfigPayload(
                    SyveLixConfig.isVssCurrencyEnabled(),
                    SyveLixConfig.isShopOverrideEnabled(),
                    com.syvelix.mod.shop.ShopConfig.isEditMode() && player.hasPermissions(2),
                    com.syvelix.mod.playershop.PlayerShopConfig.isAdminEditMode() && player.hasPermissions(2)));

            // 离线期间结算通知：登录后记录位置，移动后转入离线收益
            UUID playerUuid = player.getUUID();
            // Starts offline-earnings tracking, which checkPendingOfflineNotifications completes
            // once the player moves.
            pendingOfflineNotify.add(playerUuid);
            playerLoginPos.put(playerUuid, player.blockPosition());
        }
    }

    @SubscribeEvent
    static void onPlayerLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entries here keeps a player who leaves without moving from being paid at
        // some later login position.
        if (event.getEntity() instanceof ServerPlayer player) {
            pendingOfflineNotify.remove(player.getUUID());
            playerLoginPos.remove(player.getUUID());
        }
    }

    /* ═══ 库存缓存刷新（扫描所有在线玩家附近区块中的商店） ═══ */

    public static void refreshStockCache(ServerLevel level) {
        Map<UUID, PlayerShopConfig.PlayerShopInfo> allShops = PlayerShopConfig.getAllShops();

        Map<UUID, Map<String, Integer>> stocks = new java.util.LinkedHashMap<>();
        // 店主在其商店被扫描到之前都算未扫描
        Set<UUID> unloadedOwners = new HashSet<>(allShops.keySet());
        for (UUID id : allShops.keySet()) {
            stocks.put(id, new java.util.LinkedHashMap<>());
        }

        Set<BlockPos> scannedMarkets = new HashSet<>();
        Set<net.minecraft.world.level.chunk.LevelChunk> scannedChunks = new HashSet<>();

        // ---- 玩家附近区块扫描（16区块） ----
        int playerRange = 16;
        // Covers players in every dimension, each with a 33 by 33 chunk square (range 16). The
        // shift by 4 turns a block coordinate into a chunk coordinate, for example block x 35
        // gives chunk 2.
        for (ServerLevel sl : level.getServer().getAllLevels()) {
            for (ServerPlayer p : sl.players()) {
                int pcx = p.getBlockX() >> 4;
                int pcz = p.getBlockZ() >> 4;
                for (int dx = -playerRange; dx <= playerRange; dx++) {
                    for (int dz = -playerRange; dz <= playerRange; dz++) {
                        int tx = pcx + dx;
                        int tz = pcz + dz;
                        if (!sl.hasChunk(tx, tz)) continue;
                        net.minecraft.world.level.chunk.LevelChunk chunk = sl.getChunk(tx, tz);
                        if (chunk == null) continue;
                        for (BlockEntity be : chunk.getBlockEntities().values()) {
                            if (!(be instanceof MarketBlockEntity market)) continue;
                            BlockPos mp = market.getBlockPos();
                            // Markets are deduplicated by block position so overlapping player
                            // squares count each market once.
                            if (!scannedMarkets.add(mp)) continue;

                            // 商店所在区块中的库存箱
                            int mcx = mp.getX() >> 4;
                            int mcz = mp.getZ() >> 4;
                            UUID marketOwner = market.getOwner();
                            unloadedOwners.remove(marketOwner);
                            // Stock boxes are read only from the chunk holding the market.
                            // scannedChunks stops two markets sharing a chunk from counting its
                            // boxes twice.
                            int sx = mcx, sz = mcz;
                            if (!sl.hasChunk(sx, sz)) {
                                // 区块不可达时标记店主为未扫描
                                if (marketOwner != null) unloadedOwners.add(marketOwner);
                            } else {
                                net.minecraft.world.level.chunk.LevelChunk sc = sl.getChunk(sx, sz);
                                if (sc != null && scannedChunks.add(sc)) {
                                    for (BlockEntity sbe : sc.getBlockEntities().values()) {
                                        if (sbe instanceof StockBlockEntity stock) {
                                            UUID stockOwner = stock.getOwner();
                                            // A box is counted under its own owner, not the
                                            // market's, and only if that owner has a registered
                                            // shop; other boxes are skipped.
                                            Map<String, Integer> ownerStocks = stocks.get(stockOwner);
                                            if (ownerStocks == null) continue;
                                            for (int i = 0; i < stock.getContainerSize(); i++) {
                                                ItemStack stack = stock.getItem(i);
                                                if (!stack.isEmpty()) {
                                                    String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                                                        .getKey(stack.getItem()).toString();
                                                    // Each stack is counted twice: once under the plain
                                                    // item id and once under "id|snbt", using "{}" when
                                                    // no variant string is returned. So 16 of one item
                                                    // adds 16 to both keys.
                                                    ownerStocks.merge(id, stack.getCount(), Integer::sum);
                                                    String snbt = com.syvelix.mod.util.ItemVariantUtil.brewNbtSnbt(stack, level.registryAccess());
                                                    ownerStocks.merge(id + "|" + (snbt != null ? snbt : "{}"), stack.getCount(), Integer::sum);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // 商店自身的物品栏
                            if (marketOwner != null) {
                                Map<String, Integer> ownerStocks = stocks.get(marketOwner);
                                if (ownerStocks != null) {
                                    // Only market slots below RECEIPT_BOOK_SLOT count, so the
                                    // receipt book slot and any slot after it are left out.
                                    for (int i = 0; i < MarketBlockEntity.RECEIPT_BOOK_SLOT; i++) {
                                        ItemStack stack = market.getItem(i);
                                        if (!stack.isEmpty()) {
                                            String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                                                .getKey(stack.getItem()).toString();
                                            ownerStocks.merge(id, stack.getCount(), Integer::sum);
                                            String snbt = com.syvelix.mod.util.ItemVariantUtil.brewNbtSnbt(stack, level.registryAccess());
                                            ownerStocks.merge(id + "|" + (snbt != null ? snbt : "{}"), stack.getCount(), Integer::sum);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

        // Replacing both references at once means readers see either the full old snapshot or the
        // full new one.
        cachedStocks = stocks;
        cachedUnloadedOwners = unloadedOwners;
    }
}
