/*
 * Stores each player's shop, made of a name and an ordered list of ShopEntry trades, together with
 * per-player sales totals. Both live in static maps keyed by UUID and are saved as two
 * pretty-printed JSON files. init points both paths at the global config folder and loads them.
 * setWorldDir can then point them at the world's config/SyveLix folder and reload, which replaces
 * what init loaded. The mutators edit the maps and raise dirty flags, and flushSave writes only
 * the file whose flag is set. After a failed shop load, save writes nothing, so the unread file is
 * not overwritten.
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
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

public class PlayerShopConfig {

    /**
     * The items list is changed in place by addItem, removeItem, updateItem and the move methods.
     * Both getShop and load create it as an ArrayList.
     */
    public record PlayerShopInfo(String shopName, List<ShopEntry> items) {}

    public record ShopStats(long totalEarnings, long totalItemsSold) {}

    /**
     * LONG_OR_DOUBLE makes whole numbers in untyped JSON come back as Long instead of Double.
     * Price, quantity and quest id are then read through Number casts below.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private static Path configPath;
    private static Path statsPath;
    /**
     * The LinkedHashMap keeps owners in the order they were loaded or first created, which is also
     * the order save writes them.
     */
    private static final Map<UUID, PlayerShopInfo> playerShops = new LinkedHashMap<>();
    private static final Map<UUID, ShopStats> shopStats = new LinkedHashMap<>();

    private static volatile boolean dirtyShops = false;
    private static volatile boolean dirtyStats = false;
    /**
     * Set when load throws and cleared at the start of the next load. While it is true, save
     * returns without writing.
     */
    private static volatile boolean shopsLoadFailed = false;

    private static Path worldDir;

    public static void init(Path configDir) {
        configPath = configDir.resolve("SyveLix").resolve("syvelix_playershops.json");
        statsPath = configDir.resolve("SyveLix").resolve("syvelix_shopstats.json");
        load();
        loadStats();
    }

    public static void setWorldDir(Path worldDirPath) {
        worldDir = worldDirPath;
        // A null path is only recorded, and the paths and maps stay as init left them.
        if (worldDirPath != null) {
            Path worldConfigDir = worldDirPath.resolve("config").resolve("SyveLix");
            try {
                Files.createDirectories(worldConfigDir);
            } catch (IOException e) {
                // A failure here is only logged. save and saveStats create the directories again
                // before they write.
                SyveLixMod.LOGGER.error("Failed to create world config directory", e);
            }
            configPath = worldConfigDir.resolve("syvelix_playershops.json");
            statsPath = worldConfigDir.resolve("syvelix_shopstats.json");
            // Reloading clears both maps and fills them from the world's files, so any unflushed
            // change made under the global paths is lost.
            load();
            loadStats();
        }
    }

    // ---- Stats ----

    public static ShopStats getStats(UUID uuid) {
        // An unknown owner gets a new zero record that is not put into the map.
        return shopStats.getOrDefault(uuid, new ShopStats(0, 0));
    }

    public static Map<UUID, ShopStats> getAllStats() {
        return Collections.unmodifiableMap(shopStats);
    }

    public static void addEarnings(UUID uuid, int earnings, int itemsSold) {
        // merge either inserts the new record or sums it with the old one. For example, an old
        // record of (500, 10) plus earnings 120 and itemsSold 3 becomes (620, 13), with the int
        // arguments widened to long.
        shopStats.merge(uuid, new ShopStats(earnings, itemsSold),
                (old, val) -> new ShopStats(old.totalEarnings() + val.totalEarnings(), old.totalItemsSold() + val.totalItemsSold()));
        dirtyStats = true;
    }

    public static void loadStats() {
        // Cleared first, so a missing file leaves no stats at all.
        shopStats.clear();
        if (statsPath == null || !Files.exists(statsPath)) return;
        try (BufferedReader reader = Files.newBufferedReader(statsPath, StandardCharsets.UTF_8)) {
            // The expected shape is an object from uuid strings to objects that hold the keys
            // "earnings" and "items".
            Map<String, Map<String, Number>> raw = GSON.fromJson(reader,
                    new TypeToken<Map<String, Map<String, Number>>>(){}.getType());
            if (raw == null) return;
            for (var e : raw.entrySet()) {
                try {
                    UUID uuid = UUID.fromString(e.getKey());
                    // A missing key counts as 0, and a fractional value is truncated by longValue.
                    long earnings = e.getValue().getOrDefault("earnings", 0).longValue();
                    long items = e.getValue().getOrDefault("items", 0).longValue();
                    shopStats.put(uuid, new ShopStats(earnings, items));
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (IOException e) {
            // Only IOException is caught here. A Gson parse error is a RuntimeException and
            // reaches the caller instead.
            SyveLixMod.LOGGER.error("Failed to load shop stats", e);
        }
    }

    private static void saveStats() {
        if (statsPath == null) return;
        try {
            Map<String, Map<String, Number>> data = new LinkedHashMap<>();
            for (var e : shopStats.entrySet()) {
                Map<String, Number> s = new LinkedHashMap<>();
                // These key names match the keys loadStats reads back.
                s.put("earnings", e.getValue().totalEarnings());
                s.put("items", e.getValue().totalItemsSold());
                data.put(e.getKey().toString(), s);
            }
            Files.createDirectories(statsPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(statsPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save shop stats", e);
        }
    }

    // ---- Shops ----

    public static void load() {
        playerShops.clear();
        // Each load starts unblocked. Only an exception caught below sets the flag again.
        shopsLoadFailed = false;
        if (configPath == null || !Files.exists(configPath)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // Read into generic maps because each ShopEntry is built field by field below.
            Map<String, Map<String, Object>> rawData = GSON.fromJson(reader,
                    new TypeToken<Map<String, Map<String, Object>>>(){}.getType());
            if (rawData == null) return;

            for (Map.Entry<String, Map<String, Object>> rawEntry : rawData.entrySet()) {
                UUID uuid;
                try {
                    uuid = UUID.fromString(rawEntry.getKey());
                } catch (IllegalArgumentException e) {
                    SyveLixMod.LOGGER.warn("Invalid UUID in player shop config: {}", rawEntry.getKey());
                    continue;
                }

                Map<String, Object> shopData = rawEntry.getValue();
                // A missing shopName becomes an empty string.
                String shopName = shopData.containsKey("shopName") ? (String) shopData.get("shopName") : "";
                List<Map<String, Object>> itemsRaw = shopData.containsKey("items")
                        ? (List<Map<String, Object>>) shopData.get("items") : List.of();

                List<ShopEntry> items = new ArrayList<>();
                for (Map<String, Object> item : itemsRaw) {
                    // "type" holds the item id. When m_135820_ returns null, the entry is skipped.
                    ResourceLocation itemId = ResourceLocation.m_135820_((String) item.get("type"));
                    if (itemId == null) {
                        continue;
                    }
                    // trade_type defaults to "sell" and is upper-cased to match the enum constant,
                    // so "sell" maps to SELL. An unknown name throws IllegalArgumentException,
                    // which is caught below and marks the whole load as failed.
                    ShopEntry.TradeType tradeType = ShopEntry.TradeType.valueOf(
                            ((String) item.getOrDefault("trade_type", "sell")).toUpperCase());
                    // price has no default. If it is missing, the unboxing throws
                    // NullPointerException and the load is marked as failed.
                    int price = ((Number) item.get("price")).intValue();
                    String entryType = item.containsKey("entry_type") ? (String) item.get("entry_type") : "item";
                    String extraData = item.containsKey("extra_data") ? (String) item.get("extra_data") : "";
                    // require_op may be stored as a boolean or as a string, because both pass
                    // through toString and then parseBoolean.
                    boolean requireOp = item.containsKey("require_op") && Boolean.parseBoolean(item.get("require_op").toString());
                    // quantity defaults to 1. save leaves out any quantity of 1 or less, so a
                    // saved quantity of 0 reloads as 1.
                    int qty = item.containsKey("quantity") ? ((Number) item.get("quantity")).intValue() : 1;
                    String cName = item.containsKey("custom_name") ? (String) item.get("custom_name") : "";

                    ResourceLocation barterItemId = null;
                    if (item.containsKey("barter_item_id") && item.get("barter_item_id") != null) {
                        barterItemId = ResourceLocation.m_135820_(item.get("barter_item_id").toString());
                    }
                    int barterItemQty = item.containsKey("barter_item_qty")
                            ? ((Number) item.get("barter_item_qty")).intValue() : 1;

                    // Barter entries always load with empty extra data, whatever the file holds.
                    String realExtra = !"barter".equals(entryType) ? extraData : "";

                    Long questId = item.containsKey("required_quest_id")
                            ? ((Number) item.get("required_quest_id")).longValue() : null;
                    String questName = item.containsKey("required_quest_name")
                            ? (String) item.get("required_quest_name") : null;

                    CompoundTag nbt = null;
                    if (item.containsKey("nbt") && item.get("nbt") != null) {
                        // NBT text that cannot be parsed leaves nbt null but keeps the entry.
                        try { nbt = TagParser.m_129359_(item.get("nbt").toString()); } catch (Exception ignored) {}
                    }
                    boolean strictMatch = item.containsKey("strict_match")
                            && Boolean.parseBoolean(item.get("strict_match").toString());

                    CompoundTag barterNbt = null;
                    if (item.containsKey("barter_nbt") && item.get("barter_nbt") != null) {
                        try { barterNbt = TagParser.m_129359_(item.get("barter_nbt").toString()); } catch (Exception ignored) {}
                    }
                    boolean barterStrictMatch = item.containsKey("barter_strict_match")
                            && Boolean.parseBoolean(item.get("barter_strict_match").toString());

                    items.add(new ShopEntry(itemId, tradeType, price, entryType, realExtra, requireOp, qty, cName,
                            barterItemId, barterItemQty, questId, questName, nbt, strictMatch, barterNbt, barterStrictMatch));
                }

                playerShops.put(uuid, new PlayerShopInfo(shopName, items));
            }
        } catch (IOException | RuntimeException e) {
            // Any IOException or runtime error, such as a bad cast, an unknown trade type or a
            // missing price, stops reading. Shops read before the error stay in the map, but save
            // is blocked.
            shopsLoadFailed = true;
            SyveLixMod.LOGGER.error("Failed to load player shop config", e);
        }
    }

    public static void save() {
        // Blocked after a failed load, as well as before a path is set.
        if (configPath == null || shopsLoadFailed) {
            return;
        }

        try {
            Map<String, Map<String, Object>> data = new LinkedHashMap<>();

            for (Map.Entry<UUID, PlayerShopInfo> entry : playerShops.entrySet()) {
                Map<String, Object> shopData = new LinkedHashMap<>();
                shopData.put("shopName", entry.getValue().shopName());

                List<Map<String, Object>> items = new ArrayList<>();
                for (ShopEntry shopEntry : entry.getValue().items()) {
                    Map<String, Object> itemMap = new LinkedHashMap<>();
                    itemMap.put("type", shopEntry.itemId().toString());
                    // Lower-cased, the inverse of the toUpperCase in load.
                    itemMap.put("trade_type", shopEntry.tradeType().name().toLowerCase());
                    itemMap.put("price", shopEntry.price());
                    int qty = shopEntry.quantity();
                    // Written only above 1, which matches load's default of 1.
                    if (qty > 1) itemMap.put("quantity", qty);
                    if (!shopEntry.customName().isEmpty()) itemMap.put("custom_name", shopEntry.customName());
                    // entry_type, extra_data and require_op are written only for entries whose
                    // type is not "item". On load, missing keys become "item", an empty string and
                    // false.
                    if (!"item".equals(shopEntry.entryType())) {
                        itemMap.put("entry_type", shopEntry.entryType());
                        itemMap.put("extra_data", shopEntry.extraData());
                        if (shopEntry.requireOp()) itemMap.put("require_op", true);
                    }
                    if (shopEntry.barterItemId() != null) {
                        itemMap.put("barter_item_id", shopEntry.barterItemId().toString());
                        itemMap.put("barter_item_qty", shopEntry.barterItemQty());
                    }
                    if (shopEntry.requiredQuestId() != null) {
                        itemMap.put("required_quest_id", shopEntry.requiredQuestId());
                    }
                    if (shopEntry.requiredQuestName() != null) {
                        itemMap.put("required_quest_name", shopEntry.requiredQuestName());
                    }
                    if (shopEntry.nbt() != null) {
                        itemMap.put("nbt", shopEntry.nbt().toString());
                    }
                    if (shopEntry.strictMatch()) {
                        itemMap.put("strict_match", true);
                    }
                    if (shopEntry.barterNbt() != null) {
                        itemMap.put("barter_nbt", shopEntry.barterNbt().toString());
                    }
                    if (shopEntry.barterStrictMatch()) {
                        itemMap.put("barter_strict_match", true);
                    }
                    items.add(itemMap);
                }
                shopData.put("items", items);

                data.put(entry.getKey().toString(), shopData);
            }

            // Creates the target folder if it is missing, as needed after setWorldDir or on the
            // first run.
            Files.createDirectories(configPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save player shop config", e);
        }
    }

    public static PlayerShopInfo getShop(UUID uuid) {
        // The first access creates and stores an empty shop, so even a read adds the owner to the
        // map. The new shop is written at the next save.
        return playerShops.computeIfAbsent(uuid, k -> new PlayerShopInfo("", new ArrayList<>()));
    }

    public static void setShopName(UUID uuid, String name) {
        PlayerShopInfo info = getShop(uuid);
        // The record is immutable, so renaming replaces it with a new one that keeps the same
        // items list.
        playerShops.put(uuid, new PlayerShopInfo(name, info.items()));
        dirtyShops = true;
    }

    public static void addItem(UUID uuid, ShopEntry entry) {
        PlayerShopInfo info = getShop(uuid);
        // The entry is appended to the stored list itself, with no copy made.
        info.items().add(entry);
        dirtyShops = true;
    }

    public static void removeItem(UUID uuid, int index) {
        PlayerShopInfo info = getShop(uuid);
        // An index out of range is ignored without raising the dirty flag.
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
        // Index 0 cannot move up. For example, index 2 of [A, B, C] gives [A, C, B].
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
        // The last index cannot move down, which is why the bound is size minus 1.
        if (index >= 0 && index < items.size() - 1) {
            ShopEntry tmp = items.get(index);
            items.set(index, items.get(index + 1));
            items.set(index + 1, tmp);
            dirtyShops = true;
        }
    }

    public static void flushSave() {
        if (dirtyShops) {
            // As with the blacklist, the flag is cleared before writing. Shops and stats are
            // flushed independently of each other.
            dirtyShops = false;
            save();
        }
        if (dirtyStats) {
            dirtyStats = false;
            saveStats();
        }
    }

    public static Map<UUID, PlayerShopInfo> getAllShops() {
        // The map view is read-only, but the item lists inside each PlayerShopInfo can still be
        // changed.
        return Collections.unmodifiableMap(playerShops);
    }
}
