/*
 * Counts how many times each limited admin-shop entry has been traded, either per player or shared
 * across the server, in static in-memory maps. Every lookup and change goes through a string key
 * built from the category and the entry's saved fields. initPerWorld sets the file path and
 * reloads the counts. record and reset change the maps and set a dirty flag, and flushSave writes
 * the file only when that flag is set. Until initPerWorld has run, the path is null, so loading
 * and saving do nothing.
 */
package com.syvelix.mod.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.syvelix.mod.SyveLixMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * 管理员商店的限量计数：每个条目已交易的次数，按玩家（{@code entry.limitPerPlayer()}）或全服共享。
 *
 * <p>条目键 {@link #keyOf} 由分类和条目内容（会被保存的字段）组成，不含限量和前置任务字段，
 * 因此修改限量/任务、移动条目或按任务过滤后键不变。客户端用同一方法匹配服务器发来的已用次数。</p>
 *
 * <p>保存到 {@code <world>/config/SyveLix/syvelix_trade_limits.json}：
 * {@code {"shared": {键: 次数}, "per_player": {键: {UUID: 次数}}}}。</p>
 */
public final class TradeLimitTracker {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until initPerWorld runs; while it is null, load and save return without touching the
     * disk.
     */
    private static Path filePath;
    /** 全服共享计数：键 → 次数 */
    private static final Map<String, Integer> shared = new HashMap<>();
    /** 按玩家计数：键 → (玩家 → 次数) */
    private static final Map<String, Map<UUID, Integer>> perPlayer = new HashMap<>();
    /**
     * Set by record and reset, cleared by load and flushSave; volatile, so a change made on one
     * thread is seen by a thread that later reads the flag.
     */
    private static volatile boolean dirty = false;

    private TradeLimitTracker() {}

    // ===== 键（纯函数，客户端也使用） =====

    /** 某分类所有键的公共前缀；带长度，分类名互为前缀时也不会混淆。 */
    public static String keyPrefix(String category) {
        // For example, category "a|b" gives "3:a|b|" while category "a" gives "1:a|", so keys of
        // "a" can never start with the other category's prefix.
        return category.length() + ":" + category + "|";
    }

    /** 条目键：分类前缀 + 条目内容（只取 ShopConfig 会保存的字段，重启后不变）。 */
    public static String keyOf(String category, ShopEntry entry) {
        // Barter entries always put their NBT into the key, even without strict matching.
        boolean barter = "barter".equals(entry.entryType());
        StringBuilder sb = new StringBuilder(keyPrefix(category));
        // Fields are joined with ';' in a fixed order. A quantity below 1 is written as 1, so 0
        // and 1 give the same key, and extra data is left out for "item" entries.
        sb.append(entry.entryType()).append(';')
          .append(entry.tradeType().name()).append(';')
          .append(entry.itemId()).append(';')
          .append(entry.price()).append(';')
          .append(Math.max(1, entry.quantity())).append(';')
          .append("item".equals(entry.entryType()) ? "" : nz(entry.extraData())).append(';');
        // Written only when a barter item is set, e.g. "minecraft:dirtx3"; the next ';' is
        // appended either way, which keeps the field count fixed.
        if (entry.barterItemId() != null) {
            sb.append(entry.barterItemId()).append('x').append(entry.barterItemQty());
        }
        // Non-strict, non-barter entries that differ only in NBT therefore share one key and one
        // count.
        sb.append(';').append(entry.strictMatch() || barter ? nz(entry.nbt()) : "");
        sb.append(';').append(barter && entry.barterOfferStrict() ? nz(entry.barterOfferNbt()) : "");
        return sb.toString();
    }

    private static String nz(@Nullable String s) {
        return s != null ? s : "";
    }

    // ===== 查询 =====

    /** 该玩家在该条目上已用的次数（按玩家或共享）。 */
    private static int used(ShopEntry entry, String category, UUID playerId) {
        // The key is rebuilt on every call, so an entry whose saved fields change starts again
        // from 0.
        String key = keyOf(category, entry);
        if (entry.limitPerPlayer()) {
            Map<UUID, Integer> counts = perPlayer.get(key);
            // A key or player with no stored count reads as 0.
            return counts != null ? counts.getOrDefault(playerId, 0) : 0;
        }
        return shared.getOrDefault(key, 0);
    }

    /** 分类中有限量的条目对该玩家的已用次数（键 → 次数，只含大于 0 的），发给客户端。 */
    public static Map<String, Integer> snapshotUsed(@Nullable List<ShopEntry> entries, String category, UUID playerId) {
        Map<String, Integer> result = new HashMap<>();
        if (entries == null) return result;
        for (ShopEntry entry : entries) {
            if (!entry.hasTradeLimit()) continue;
            int n = used(entry, category, playerId);
            // Zero counts are left out, so the map lists only entries with at least one trade.
            if (n > 0) result.put(keyOf(category, entry), n);
        }
        return result;
    }

    /** 剩余可交易次数；不限量返回 Integer.MAX_VALUE。 */
    public static int remaining(ShopEntry entry, String category, UUID playerId) {
        if (!entry.hasTradeLimit()) return Integer.MAX_VALUE;
        // Clamped at 0: for example, limit 2 with 3 used gives 0, and limit 3 with 1 used gives 2.
        return Math.max(0, entry.tradeLimit() - used(entry, category, playerId));
    }

    // ===== 修改 =====

    /** 记录一次成交的次数。 */
    public static void record(ShopEntry entry, String category, ServerPlayer player, int times) {
        // Unlimited entries are never counted, and a zero or negative number of times is ignored.
        if (!entry.hasTradeLimit() || times <= 0) return;
        String key = keyOf(category, entry);
        if (entry.limitPerPlayer()) {
            // Adds to any existing count: 2 and then 1 gives 3.
            perPlayer.computeIfAbsent(key, k -> new HashMap<>()).merge(player.getUUID(), times, Integer::sum);
        } else {
            shared.merge(key, times, Integer::sum);
        }
        dirty = true;
    }

    /** 清零该条目的计数（共享和所有玩家），在修改限量后调用。 */
    public static void reset(ShopEntry entry, String category) {
        String key = keyOf(category, entry);
        // Both maps are cleared because the per-player setting may differ from when the counts
        // were recorded; each removal runs as its own statement.
        boolean changed = shared.remove(key) != null;
        changed |= perPlayer.remove(key) != null;
        if (changed) dirty = true;
    }

    // ===== 持久化 =====

    public static void initPerWorld(Path worldDir) {
        filePath = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_trade_limits.json");
        load();
    }

    private static void load() {
        // Cleared first, so a missing or unreadable file leaves empty counts rather than those of
        // a previously loaded world.
        shared.clear();
        perPlayer.clear();
        dirty = false;
        if (filePath == null || !Files.exists(filePath)) return;
        try (BufferedReader reader = Files.newBufferedReader(filePath, StandardCharsets.UTF_8)) {
            // Gson reads numbers held as Object as Double, so values are checked as Number and cut
            // with intValue; counts of 0 or less are dropped.
            Map<String, Map<String, Object>> raw = GSON.fromJson(reader,
                    new TypeToken<Map<String, Map<String, Object>>>(){}.getType());
            if (raw == null) return;
            Map<String, Object> sharedRaw = raw.get("shared");
            if (sharedRaw != null) {
                for (var e : sharedRaw.entrySet()) {
                    if (e.getValue() instanceof Number n && n.intValue() > 0) shared.put(e.getKey(), n.intValue());
                }
            }
            Map<String, Object> perPlayerRaw = raw.get("per_player");
            if (perPlayerRaw != null) {
                for (var e : perPlayerRaw.entrySet()) {
                    // A key whose value is not a JSON object is skipped.
                    if (!(e.getValue() instanceof Map<?, ?> players)) continue;
                    Map<UUID, Integer> counts = new HashMap<>();
                    for (var p : players.entrySet()) {
                        // A bad UUID is logged and skipped; the other players under the same key
                        // still load.
                        try {
                            if (p.getValue() instanceof Number n && n.intValue() > 0) {
                                counts.put(UUID.fromString(String.valueOf(p.getKey())), n.intValue());
                            }
                        } catch (IllegalArgumentException ignored) {
                            SyveLixMod.LOGGER.warn("Invalid UUID in trade limits: {}", p.getKey());
                        }
                    }
                    if (!counts.isEmpty()) perPlayer.put(e.getKey(), counts);
                }
            }
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to load trade limits", e);
        }
    }

    public static void flushSave() {
        if (dirty) {
            // The flag is cleared before writing, so a failed save is logged and not tried again
            // until another change sets it.
            dirty = false;
            save();
        }
    }

    private static void save() {
        if (filePath == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        // TreeMap sorts keys, which gives the file a stable order from one save to the next.
        data.put("shared", new TreeMap<>(shared));
        Map<String, Map<String, Integer>> players = new TreeMap<>();
        for (var e : perPlayer.entrySet()) {
            Map<String, Integer> counts = new TreeMap<>();
            // UUIDs are written as strings, the same form that load parses back.
            for (var p : e.getValue().entrySet()) counts.put(p.getKey().toString(), p.getValue());
            players.put(e.getKey(), counts);
        }
        data.put("per_player", players);
        try {
            Files.createDirectories(filePath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(filePath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save trade limits", e);
        }
    }
}
