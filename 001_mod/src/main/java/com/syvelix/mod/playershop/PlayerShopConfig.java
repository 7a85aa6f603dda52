/*
 * Keeps per-player shop listings, cumulative sales stats and an item-ID blacklist in static
 * in-memory collections, and persists each one to its own file in a SyveLix folder. Shops and
 * stats are stored as pretty-printed JSON through Gson, and the blacklist as plain text. One of
 * the two init methods must run first to set the three paths and load all the data; until then the
 * load and save methods return without touching disk. Mutators change only memory and raise a
 * volatile dirty flag for their data set, and flushSave writes just the sets whose flag is raised.
 * A failed shop load blocks later shop saves, so a file that could not be parsed is not replaced
 * by the partial in-memory data.
 */
package com.syvelix.mod.playershop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.shop.ShopEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Manages player-specific shop data.
 * Stores shops per player UUID, together with sales stats and the item blacklist.
 */
public class PlayerShopConfig {

    /**
     * The items list is an ArrayList that addItem, removeItem and the move methods edit in place,
     * so the record instance stays the same across item edits.
     */
    public record PlayerShopInfo(
            String shopName,
            List<ShopEntry> items
    ) {}

    /** 商店统计数据 */
    public record ShopStats(
            long totalEarnings,   // 累计收益
            long totalItemsSold   // 累计卖出件数
    ) {}

    /**
     * With LONG_OR_DOUBLE, untyped JSON numbers come back as Long when integral and as Double
     * otherwise. The loaders cast to Number and call intValue or longValue, so either form works,
     * and long quest IDs keep full precision.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    /**
     * The three paths stay null until init or initPerWorld runs, and every load and save checks
     * for that.
     */
    private static Path configPath;
    private static Path statsPath;
    private static Path blacklistPath;
    /**
     * LinkedHashMap keeps insertion order, so saved JSON lists players in the order they were
     * loaded or first added.
     */
    private static final Map<UUID, PlayerShopInfo> playerShops = new LinkedHashMap<>();
    private static final Map<UUID, ShopStats> shopStats = new LinkedHashMap<>();
    /**
     * Entries are the string form of item IDs, in namespace:path form.
     */
    private static final Set<String> blacklistedItems = new HashSet<>();

    // Dirty-flag deferred save — only write when something changed
    private static volatile boolean dirtyShops = false;
    private static volatile boolean dirtyStats = false;
    private static volatile boolean dirtyBlacklist = false;
    /**
     * Set when parsing the shop file throws; save refuses to write while it is true.
     */
    private static volatile boolean shopsLoadFailed = false;

    // OP admin edit mode
    private static boolean adminEditMode = false;

    /** Initialize with config directory and load data */
    public static void init(Path configDir) {
        // Loads in the order shops, stats, blacklist; each loader clears its collection first.
        configPath = configDir.resolve("SyveLix").resolve("syvelix_playershops.json");
        statsPath = configDir.resolve("SyveLix").resolve("syvelix_shopstats.json");
        blacklistPath = configDir.resolve("SyveLix").resolve("syvelix_blacklist.txt");
        load();
        loadStats();
        loadBlacklist();
    }

    /** Initialize per-world — paths live under the world's config/SyveLix directory */
    public static void initPerWorld(Path worldDir) {
        // Same three file names as init, but under the world folder. Calling it again replaces all
        // in-memory data with that world's files, so changes not yet written by flushSave are
        // lost.
        configPath = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_playershops.json");
        statsPath = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_shopstats.json");
        blacklistPath = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_blacklist.txt");
        load();
        loadStats();
        loadBlacklist();
    }

    // ===== Shop Stats =====

    public static ShopStats getStats(UUID uuid) {
        // Unknown players get a fresh zero record that is not stored, so the map holds only
        // players who have sold something.
        return shopStats.getOrDefault(uuid, new ShopStats(0, 0));
    }
    public static Map<UUID, ShopStats> getAllStats() { return Collections.unmodifiableMap(shopStats); }

    /**
     * The first sale inserts the values as given; later sales add to them. For example, stored
     * (100, 5) plus addEarnings(uuid, 30, 2) gives (130, 7). The int arguments are widened into
     * long totals.
     */
    public static void addEarnings(UUID uuid, int earnings, int itemsSold) {
        shopStats.merge(uuid, new ShopStats(earnings, itemsSold),
            (old, v) -> new ShopStats(old.totalEarnings() + v.totalEarnings(),
                                      old.totalItemsSold() + v.totalItemsSold()));
        dirtyStats = true;
    }

    /** Load stats from disk. */
    public static void loadStats() {
        // Clearing before the existence check means a missing file yields empty stats rather than
        // stale ones.
        shopStats.clear();
        if (statsPath == null || !Files.exists(statsPath)) return;
        try (BufferedReader reader = Files.newBufferedReader(statsPath, StandardCharsets.UTF_8)) {
            // Each player key maps to an object with "earnings" and "items" numbers, the same
            // layout saveStats writes.
            Map<String, Map<String, Number>> raw = GSON.fromJson(reader, new TypeToken<Map<String, Map<String, Number>>>(){}.getType());
            if (raw == null) return;
            for (var e : raw.entrySet()) {
                try {
                    // A malformed UUID throws IllegalArgumentException, which is caught just below
                    // and skips only that entry.
                    UUID uuid = UUID.fromString(e.getKey());
                    // Missing keys count as 0. A Double value such as 12.9 is truncated to 12 by
                    // longValue.
                    long earnings = e.getValue().getOrDefault("earnings", 0).longValue();
                    long items = e.getValue().getOrDefault("items", 0).longValue();
                    shopStats.put(uuid, new ShopStats(earnings, items));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to load shop stats", e);
        }
    }

    /** Save stats to disk. */
    private static void saveStats() {
        // No-op before init.
        if (statsPath == null) return;
        try {
            // Flattens each record into a string-keyed map so loadStats can read it back.
            Map<String, Map<String, Number>> data = new LinkedHashMap<>();
            for (var e : shopStats.entrySet()) {
                Map<String, Number> s = new LinkedHashMap<>();
                s.put("earnings", e.getValue().totalEarnings());
                s.put("items", e.getValue().totalItemsSold());
                data.put(e.getKey().toString(), s);
            }
            // Creates the SyveLix folder on the first save.
            Files.createDirectories(statsPath.getParent());
            // The default open options truncate the file, so each save rewrites it completely.
            try (BufferedWriter writer = Files.newBufferedWriter(statsPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save shop stats", e);
        }
    }

    // ===== Persistence =====

    public static void load() {
        // Resetting the failure flag lets a later successful reload re-enable saving.
        playerShops.clear();
        shopsLoadFailed = false;
        if (configPath == null || !Files.exists(configPath)) return;
        try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // Values arrive as Strings, Longs or Doubles, Booleans, and lists of maps, so every
            // field below is cast explicitly.
            Map<String, Map<String, Object>> rawData = GSON.fromJson(reader,
                new TypeToken<Map<String, Map<String, Object>>>(){}.getType());
            if (rawData == null) return;

            for (var rawEntry : rawData.entrySet()) {
                UUID uuid;
                // A bad key is logged and skipped while the other shops still load.
                try { uuid = UUID.fromString(rawEntry.getKey()); }
                catch (IllegalArgumentException e) {
                    SyveLixMod.LOGGER.warn("Invalid UUID in player shop config: {}", rawEntry.getKey());
                    continue;
                }

                Map<String, Object> shopData = rawEntry.getValue();
                // A missing name loads as an empty string.
                String shopName = shopData.containsKey("shopName") ? (String) shopData.get("shopName") : "";
                List<Map<String, Object>> itemsRaw = shopData.containsKey("items")
                    ? (List<Map<String, Object>>) shopData.get("items") : List.of();

                List<ShopEntry> items = new ArrayList<>();
                for (Map<String, Object> item : itemsRaw) {
                    // tryParse returns null for a malformed ID, which drops only that entry.
                    ResourceLocation itemId = ResourceLocation.tryParse((String) item.get("type"));
                    if (itemId == null) continue;
                    // trade_type defaults to "sell" and is upper-cased to match the enum constant,
                    // so "buy" becomes BUY. An unknown value throws, and the catch at the end then
                    // aborts the whole load and sets shopsLoadFailed.
                    ShopEntry.TradeType tradeType = ShopEntry.TradeType.valueOf(
                        ((String) item.getOrDefault("trade_type", "sell")).toUpperCase());
                    // price has no default; if it is missing, the resulting NullPointerException
                    // also fails the whole load.
                    int price = ((Number) item.get("price")).intValue();
                    String entryType = item.containsKey("entry_type")
                        ? (String) item.get("entry_type") : "item";
                    String extraData = item.containsKey("extra_data")
                        ? (String) item.get("extra_data") : "";
                    // Going through toString before parseBoolean accepts both a JSON boolean and
                    // the string "true".
                    boolean requireOp = item.containsKey("require_op")
                        && Boolean.parseBoolean(item.get("require_op").toString());
                    // Optional fields (Gson parses JSON numbers as Long or Double, hence the Number casts)
                    int qty = item.containsKey("quantity")
                        ? ((Number) item.get("quantity")).intValue() : 1;
                    String cName = item.containsKey("custom_name")
                        ? (String) item.get("custom_name") : "";
                    // Stays null when absent, and also when tryParse rejects the stored ID.
                    ResourceLocation barterItemId = null;
                    if (item.containsKey("barter_item_id") && item.get("barter_item_id") != null) {
                        barterItemId = ResourceLocation.tryParse(item.get("barter_item_id").toString());
                    }
                    int barterItemQty = item.containsKey("barter_item_qty")
                        ? ((Number) item.get("barter_item_qty")).intValue() : 1;
                    // Boxed Long; null means the entry has no quest requirement.
                    Long requiredQuestId = null;
                    if (item.containsKey("required_quest_id")
                            && item.get("required_quest_id") != null) {
                        requiredQuestId = ((Number) item.get("required_quest_id")).longValue();
                    }
                    String requiredQuestName = item.containsKey("required_quest_name")
                        ? (String) item.get("required_quest_name") : null;
                    boolean strictMatch = item.containsKey("strict_match")
                        && Boolean.parseBoolean(item.get("strict_match").toString());
                    String nbt = item.containsKey("nbt") && item.get("nbt") != null
                        ? (String) item.get("nbt") : null;
                    // Barter advanced fields
                    boolean barterOfferStrict = item.containsKey("barter_offer_strict")
                        && Boolean.parseBoolean(item.get("barter_offer_strict").toString());
                    String barterOfferNbt = item.containsKey("barter_offer_nbt")
                        && item.get("barter_offer_nbt") != null
                        ? (String) item.get("barter_offer_nbt") : null;
                    boolean barterGoodsStrict = item.containsKey("barter_goods_strict")
                        && Boolean.parseBoolean(item.get("barter_goods_strict").toString());
                    // Barter entries always get an empty extraData, whatever the file contains.
                    String realExtra = "barter".equals(entryType) ? "" : extraData;
                    items.add(new ShopEntry(itemId, tradeType, price, entryType, realExtra,
                                            requireOp,
                                            qty, cName,
                                            barterItemId, barterItemQty,
                                            requiredQuestId, requiredQuestName,
                                            strictMatch, nbt,
                                            barterOfferStrict, barterOfferNbt, barterGoodsStrict));
                }
                // Replaces any shop already held under this UUID.
                playerShops.put(uuid, new PlayerShopInfo(shopName, items));
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers Gson syntax errors and ClassCastException from fields
            // of the wrong type. Shops added before the failure stay in memory, but save is
            // blocked.
            shopsLoadFailed = true;
            SyveLixMod.LOGGER.error("Failed to load player shop config", e);
        }
    }

    public static void save() {
        // Skipping the write after a failed load keeps the unread file intact until a later load
        // succeeds.
        if (configPath == null || shopsLoadFailed) return;
        try {
            Map<String, Map<String, Object>> data = new LinkedHashMap<>();
            for (var entry : playerShops.entrySet()) {
                Map<String, Object> shopData = new LinkedHashMap<>();
                shopData.put("shopName", entry.getValue().shopName());
                List<Map<String, Object>> items = new ArrayList<>();
                for (ShopEntry shopEntry : entry.getValue().items()) {
                    Map<String, Object> itemMap = new LinkedHashMap<>();
                    itemMap.put("type", shopEntry.itemId().toString());
                    itemMap.put("trade_type", shopEntry.tradeType().name().toLowerCase());
                    // type, trade_type and price are always written; the optional fields that
                    // follow are written only when they differ from the defaults load applies.
                    itemMap.put("price", shopEntry.price());
                    // Optional fields — only save non-defaults
                    int qty = shopEntry.quantity();
                    // A quantity of 1 or less is omitted and reads back as 1.
                    if (qty > 1) {
                        itemMap.put("quantity", qty);
                    }
                    if (!shopEntry.customName().isEmpty()) {
                        itemMap.put("custom_name", shopEntry.customName());
                    }
                    // Non-item entries (including barter) — save entry type and extra data
                    if (!"item".equals(shopEntry.entryType())) {
                        // "item" entries omit these keys because load defaults them to "item" and
                        // "". require_op is therefore stored only for non-item entries.
                        itemMap.put("entry_type", shopEntry.entryType());
                        itemMap.put("extra_data", shopEntry.extraData());
                        if (shopEntry.requireOp()) {
                            itemMap.put("require_op", true);
                        }
                    }
                    // Barter items — save barter_item_id and barter_item_qty whenever set
                    if (shopEntry.barterItemId() != null) {
                        itemMap.put("barter_item_id", shopEntry.barterItemId().toString());
                        // The quantity is written only together with an ID.
                        itemMap.put("barter_item_qty", shopEntry.barterItemQty());
                    }
                    // Save strict/nbt for regular items and barter target items
                    if (shopEntry.strictMatch()) {
                        // For non-barter entries, nbt is saved only when strict matching is on.
                        itemMap.put("strict_match", true);
                        if (shopEntry.nbt() != null && !shopEntry.nbt().isEmpty()) {
                            itemMap.put("nbt", shopEntry.nbt());
                        }
                    }
                    // Save barter advanced fields (offer-side strict/nbt + goods-strict)
                    if ("barter".equals(shopEntry.entryType())) {
                        // Barter entries write nbt even without strict matching; if both branches
                        // run, the second put just rewrites the same value.
                        if (shopEntry.nbt() != null && !shopEntry.nbt().isEmpty()) {
                            itemMap.put("nbt", shopEntry.nbt());
                        }
                        if (shopEntry.barterOfferStrict()) {
                            itemMap.put("barter_offer_strict", true);
                            if (shopEntry.barterOfferNbt() != null
                                    && !shopEntry.barterOfferNbt().isEmpty()) {
                                itemMap.put("barter_offer_nbt", shopEntry.barterOfferNbt());
                            }
                        }
                        if (shopEntry.barterGoodsStrict()) {
                            itemMap.put("barter_goods_strict", true);
                        }
                    }
                    // Quest requirement
                    if (shopEntry.requiredQuestId() != null) {
                        // The quest name is stored only alongside an ID.
                        itemMap.put("required_quest_id", shopEntry.requiredQuestId());
                        if (shopEntry.requiredQuestName() != null) {
                            itemMap.put("required_quest_name", shopEntry.requiredQuestName());
                        }
                    }
                    items.add(itemMap);
                }
                shopData.put("items", items);
                data.put(entry.getKey().toString(), shopData);
            }
            // Creates the folder on the first save.
            Files.createDirectories(configPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) { SyveLixMod.LOGGER.error("Failed to save player shop config", e); }
    }

    // ===== Shop Data =====

    public static PlayerShopInfo getShop(UUID uuid) {
        // computeIfAbsent stores an empty shop even on plain reads, but it does not set
        // dirtyShops, so that shop reaches disk only with the next flagged change.
        return playerShops.computeIfAbsent(uuid, k -> new PlayerShopInfo("", new ArrayList<>()));
    }
    public static void setShopName(UUID uuid, String name) {
        PlayerShopInfo info = getShop(uuid);
        // Records are immutable, so the name change builds a new record around the same item list.
        playerShops.put(uuid, new PlayerShopInfo(name, info.items()));
        dirtyShops = true;
    }
    public static void addItem(UUID uuid, ShopEntry entry) {
        PlayerShopInfo info = getShop(uuid);
        // Adds to the shared list directly; no new record is needed.
        info.items().add(entry);
        dirtyShops = true;
    }
    public static void removeItem(UUID uuid, int index) {
        PlayerShopInfo info = getShop(uuid);
        // An out-of-range index is ignored and leaves the dirty flag unchanged.
        if (index >= 0 && index < info.items().size()) {
            info.items().remove(index);
            dirtyShops = true;
        }
    }
    public static void updateItem(UUID uuid, int index, ShopEntry entry) {
        PlayerShopInfo info = getShop(uuid);
        if (index >= 0 && index < info.items().size()) {
            info.items().set(index, entry);
            dirtyShops = true;
        }
    }

    public static void moveItemUp(UUID uuid, int index) {
        PlayerShopInfo info = getShop(uuid);
        List<ShopEntry> items = info.items();
        // Swaps with the previous slot, and index 0 is a no-op. For example, [A, B, C] with index
        // 2 becomes [A, C, B].
        if (index > 0 && index < items.size()) {
            ShopEntry tmp = items.get(index);
            items.set(index, items.get(index - 1));
            items.set(index - 1, tmp);
            dirtyShops = true;
        }
    }

    public static void moveItemDown(UUID uuid, int index) {
        PlayerShopInfo info = getShop(uuid);
        List<ShopEntry> items = info.items();
        // The last index is a no-op; for an empty list, size() - 1 is -1, so nothing matches.
        if (index >= 0 && index < items.size() - 1) {
            ShopEntry tmp = items.get(index);
            items.set(index, items.get(index + 1));
            items.set(index + 1, tmp);
            dirtyShops = true;
        }
    }

    // ===== Blacklist =====

    public static boolean isItemBlacklisted(ResourceLocation itemId) {
        // Matches on exact string form, so lines in the file must equal the ID's toString output.
        return blacklistedItems.contains(itemId.toString());
    }

    public static boolean addToBlacklist(ResourceLocation itemId) {
        // Set.add returns false for a duplicate, which leaves the dirty flag untouched.
        boolean added = blacklistedItems.add(itemId.toString());
        if (added) dirtyBlacklist = true;
        return added;
    }

    public static boolean removeFromBlacklist(ResourceLocation itemId) {
        boolean removed = blacklistedItems.remove(itemId.toString());
        if (removed) dirtyBlacklist = true;
        return removed;
    }

    public static Set<String> getBlacklistedItems() {
        // A read-only view that reflects later additions and removals.
        return Collections.unmodifiableSet(blacklistedItems);
    }

    /** Load blacklist from disk. One item ID per line. */
    public static void loadBlacklist() {
        // Lines are trimmed, and blank lines and lines starting with # are skipped.
        blacklistedItems.clear();
        if (blacklistPath == null || !Files.exists(blacklistPath)) return;
            try (BufferedReader reader = Files.newBufferedReader(blacklistPath, StandardCharsets.UTF_8)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        blacklistedItems.add(line);
                    }
                }
            } catch (IOException e) {
                SyveLixMod.LOGGER.error("Failed to load blacklist", e);
            }
            // Also runs after a read error, logging however many lines were read before it.
            SyveLixMod.LOGGER.info("Loaded {} blacklisted items", blacklistedItems.size());
    }

    private static void saveBlacklist() {
        if (blacklistPath == null) return;
        try {
            Files.createDirectories(blacklistPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(blacklistPath, StandardCharsets.UTF_8)) {
                // The header starts with #, so loadBlacklist skips it on the next load.
                writer.write("# SyveLix 物品黑名单 - 每行一个物品ID");
                writer.newLine();
                // HashSet iteration order means the file's line order is not kept across saves.
                for (String id : blacklistedItems) {
                    writer.write(id);
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save blacklist", e);
        }
    }

    // ===== Admin Edit Mode =====

    public static boolean isAdminEditMode() { return adminEditMode; }
    /**
     * Held only in memory and shared by every caller in the process; it is never saved.
     */
    public static void toggleAdminEditMode() { adminEditMode = !adminEditMode; }

    // ===== Deferred Flush =====

    /** Saves all pending dirty data to disk. */
    public static void flushSave() {
        // Each flag is cleared before its save runs, so a failed write, or a save skipped after a
        // failed load, is not retried until the next change raises the flag again.
        if (dirtyShops) { dirtyShops = false; save(); }
        if (dirtyStats) { dirtyStats = false; saveStats(); }
        if (dirtyBlacklist) { dirtyBlacklist = false; saveBlacklist(); }
    }

    public static Map<UUID, PlayerShopInfo> getAllShops() {
        // A read-only view; the PlayerShopInfo values and their item lists inside it are still the
        // live objects.
        return Collections.unmodifiableMap(playerShops);
    }
}
