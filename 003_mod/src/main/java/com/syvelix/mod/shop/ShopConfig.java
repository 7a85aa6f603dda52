/*
 * Holds the shop's categories in memory as an ordered map from category name to a list of
 * ShopEntry, and persists them to a pretty-printed JSON file. init or setWorldDir chooses the file
 * path and then calls load, which rebuilds the map from disk or saves an empty map when there is
 * no file. The edit methods change the map in place and mark it dirty instead of writing, so a
 * later flushSave is what writes those edits out; save can also be called directly. The edit-mode
 * and admin-edit flags are static toggles that this class only stores. All state is static and
 * shared by every caller.
 */
package com.syvelix.mod.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.syvelix.mod.SyveLixMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Manages the shop JSON config file.
 * Format: { "main": [ {"type":"minecraft:diamond", "trade_type":"buy", "price":100}, ... ] }
 */
public class ShopConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path configPath;
    /**
     * Insertion order is both the display order and the order written to the file, and the move
     * methods rely on it; moves, createDefault and a failed load replace this object, so a
     * reference taken from getCategories before such a call goes stale.
     */
    private static Map<String, List<ShopEntry>> categories = new LinkedHashMap<>();
    private static boolean editMode = false;

    public static boolean isEditMode() { return editMode; }
    public static void setEditMode(boolean mode) { editMode = mode; }
    public static void toggleEditMode() { editMode = !editMode; }

    private static boolean adminEditEnabled = false;

    public static boolean isAdminEditEnabled() { return adminEditEnabled; }
    public static void toggleAdminEdit() { adminEditEnabled = !adminEditEnabled; }

    // --- CRUD for editing ---

    public static void addCategory(String name) {
        // A duplicate name is ignored and does not mark the config dirty.
        if (!categories.containsKey(name)) { categories.put(name, new ArrayList<>()); dirty = true; }
    }
    public static void removeCategory(String name) {
        // Marks dirty even when the name is absent; the category's items are dropped with it.
        categories.remove(name); dirty = true;
    }
    public static void renameCategory(String oldName, String newName) {
        // Refusing a taken name means a rename never overwrites another category.
        if (oldName.equals(newName) || categories.containsKey(newName)) return;
        var entries = categories.remove(oldName);
        if (entries != null) {
            // Removing and re-putting appends the key to the end, so a renamed category moves to
            // the last position.
            categories.put(newName, entries);
            dirty = true;
        }
    }
    public static void moveCategoryUp(String name) {
        // Keys are copied to a list so positions can be looked up by index.
        var keys = new ArrayList<>(categories.keySet());
        int idx = keys.indexOf(name);
        if (idx <= 0) return; // already first or not found
        String key = name;
        String prev = keys.get(idx - 1);
        // Rebuild map swapping these two
        var prevEntries = categories.get(prev);
        var curEntries = categories.get(key);
        // A LinkedHashMap has no positional insert, so it is rebuilt with the two slots swapped;
        // for keys [A,B,C] and name C, idx is 2, slot 1 gets C and slot 2 gets B, giving [A,C,B].
        var newMap = new LinkedHashMap<String, List<ShopEntry>>();
        for (int i = 0; i < keys.size(); i++) {
            if (i == idx - 1) newMap.put(key, curEntries);
            else if (i == idx) newMap.put(prev, prevEntries);
            else newMap.put(keys.get(i), categories.get(keys.get(i)));
        }
        categories = newMap;
        dirty = true;
    }

    public static void moveCategoryDown(String name) {
        var keys = new ArrayList<>(categories.keySet());
        int idx = keys.indexOf(name);
        if (idx < 0 || idx >= keys.size() - 1) return; // not found or already last
        String key = name;
        String next = keys.get(idx + 1);
        var nextEntries = categories.get(next);
        var curEntries = categories.get(key);
        var newMap = new LinkedHashMap<String, List<ShopEntry>>();
        for (int i = 0; i < keys.size(); i++) {
            // Mirror of moveCategoryUp: for [A,B,C] and name A, idx is 0, giving [B,A,C].
            if (i == idx) newMap.put(next, nextEntries);
            else if (i == idx + 1) newMap.put(key, curEntries);
            else newMap.put(keys.get(i), categories.get(keys.get(i)));
        }
        categories = newMap;
        dirty = true;
    }
    public static void addItem(String categoryName, ShopEntry entry) {
        // An unknown category is created on the fly and lands at the end of the order.
        categories.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(entry); dirty = true;
    }
    public static void removeItem(String categoryName, int index) {
        var list = categories.get(categoryName);
        // An unknown category or out-of-range index is ignored silently and dirty stays unchanged.
        if (list != null && index >= 0 && index < list.size()) {
            list.remove(index); dirty = true;
        }
    }
    public static void updateItem(String categoryName, int index, ShopEntry newEntry) {
        var list = categories.get(categoryName);
        if (list != null && index >= 0 && index < list.size()) {
            list.set(index, newEntry); dirty = true;
        }
    }
    public static void moveItemUp(String categoryName, int index) {
        var list = categories.get(categoryName);
        // Index 0 has no predecessor, so it is a no-op, as is any out-of-range index.
        if (list == null || index <= 0 || index >= list.size()) return;
        var temp = list.get(index - 1);
        list.set(index - 1, list.get(index));
        list.set(index, temp);
        dirty = true;
    }
    public static void moveItemDown(String categoryName, int index) {
        var list = categories.get(categoryName);
        // The last index has no successor, so it is a no-op.
        if (list == null || index < 0 || index >= list.size() - 1) return;
        var temp = list.get(index + 1);
        list.set(index + 1, list.get(index));
        list.set(index, temp);
        dirty = true;
    }

    public static void init(Path configDir) {
        // load runs at once, so any unsaved in-memory edits are replaced by the file contents.
        configPath = configDir.resolve("SyveLix").resolve("syvelix_shop.json");
        load();
    }

    public static void setWorldDir(Path worldDir) {
        if (worldDir == null) return;
        // A null world dir keeps the previous path and skips the reload.
        configPath = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_shop.json");
        load();
    }

    /** Flush pending save if dirty. */
    public static void flushSave() {
        // dirty is cleared before writing; save logs its own I/O errors, so a failed write still
        // leaves dirty false.
        if (dirty) { dirty = false; save(); }
    }

    // --- Load / Save ---

    /** Loads all categories from the config file; optional fields fall back to defaults. */
    public static void load() {
        // Clearing first keeps the old categories from mixing with the loaded ones.
        categories.clear();
        // With no path, createDefault only empties the map, because save returns early; with a
        // path, it writes an empty JSON object.
        if (configPath == null || !Files.exists(configPath)) {
            createDefault();
            return;
        }
        try (var reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // With Object values, Gson reads JSON numbers as Double, which is why numeric fields
            // below are cast to Number and narrowed.
            var root = GSON.<Map<String, List<Map<String, Object>>>>fromJson(reader,
                    new TypeToken<Map<String, List<Map<String, Object>>>>(){}.getType());
            // An empty file parses to a null root.
            if (root == null) { createDefault(); return; }
            for (var historyEntry : root.entrySet()) {
                var items = new ArrayList<ShopEntry>();
                for (var item : historyEntry.getValue()) {
                    var typeStr = (String) item.get("type");
                    var itemId = ResourceLocation.m_135820_(typeStr);
                    // An entry whose id does not parse is skipped rather than failing the whole
                    // load.
                    if (itemId == null) continue;
                    // The stored value is upper-cased to match the enum constant; an unknown or
                    // missing trade_type throws, and the outer catch then abandons the whole load.
                    var tradeType = ShopEntry.TradeType.valueOf(((String) item.get("trade_type")).toUpperCase());
                    // price is required; a missing one throws and the outer catch abandons the
                    // load.
                    var price = ((Number) item.get("price")).intValue();
                    // Absent optional fields take defaults: entry type item, empty extra data and
                    // custom name, requireOp false, quantity 1.
                    var entryType = item.containsKey("entry_type") ? (String) item.get("entry_type") : "item";
                    var extraData = item.containsKey("extra_data") ? (String) item.get("extra_data") : "";
                    // Parsing via toString accepts both a JSON boolean and the string "true".
                    var requireOp = item.containsKey("require_op") ? Boolean.parseBoolean(item.get("require_op").toString()) : false;
                    var quantity = item.containsKey("quantity") ? ((Number) item.get("quantity")).intValue() : 1;
                    var customName = item.containsKey("custom_name") ? (String) item.get("custom_name") : "";
                    // Barter fields
                    ResourceLocation barterItemId = null;
                    if (item.containsKey("barter_item_id") && item.get("barter_item_id") != null) {
                        // If the barter id fails to parse, the entry is still kept with a null
                        // barter id.
                        barterItemId = ResourceLocation.m_135820_(item.get("barter_item_id").toString());
                    }
                    int barterItemQty = item.containsKey("barter_item_qty") ? ((Number) item.get("barter_item_qty")).intValue() : 1;
                    // Barter entries never keep extra_data, even if the file has one.
                    String realExtra = "barter".equals(entryType) ? "" : extraData;

                    // Quest requirement
                    Long questId = item.containsKey("required_quest_id") ? ((Number) item.get("required_quest_id")).longValue() : null;
                    // Quest id and name stay null when absent, which save treats as no
                    // requirement.
                    String questName = item.containsKey("required_quest_name") ? (String) item.get("required_quest_name") : null;

                    // NBT fields
                    CompoundTag nbt = null;
                    if (item.containsKey("nbt") && item.get("nbt") != null) {
                        // Malformed NBT text is dropped and the entry loads without NBT.
                        try { nbt = TagParser.m_129359_(item.get("nbt").toString()); }
                        catch (Exception e) { /* ignore */ }
                    }
                    boolean strictMatch = item.containsKey("strict_match") ? Boolean.parseBoolean(item.get("strict_match").toString()) : false;
                    CompoundTag barterNbt = null;
                    if (item.containsKey("barter_nbt") && item.get("barter_nbt") != null) {
                        try { barterNbt = TagParser.m_129359_(item.get("barter_nbt").toString()); }
                        catch (Exception e) { /* ignore */ }
                    }
                    boolean barterStrictMatch = item.containsKey("barter_strict_match") ? Boolean.parseBoolean(item.get("barter_strict_match").toString()) : false;
                    // A missing trade_limit becomes 0.
                    int tradeLimit = item.containsKey("trade_limit") ? ((Number) item.get("trade_limit")).intValue() : 0;
                    boolean limitPerPlayer = item.containsKey("limit_per_player") ? Boolean.parseBoolean(item.get("limit_per_player").toString()) : false;

                    // Arguments are positional, so this order must match the ShopEntry
                    // constructor.
                    items.add(new ShopEntry(itemId, tradeType, price, entryType, realExtra, requireOp, quantity, customName, barterItemId, barterItemQty, questId, questName, nbt, strictMatch, barterNbt, barterStrictMatch, tradeLimit, limitPerPlayer));
                }
                categories.put(historyEntry.getKey(), items);
            }

            if (categories.isEmpty()) {
                // A file holding an empty object gets one empty category under a fixed default
                // name; it exists only in memory until an edit marks the config dirty.
                categories.put("默认商店", new ArrayList<>());
            }
        } catch (IOException | RuntimeException e) {
            SyveLixMod.LOGGER.error("Failed to load shop config, keeping existing file untouched", e);
            // After any read error or bad field the map is left empty and the file is not
            // rewritten.
            categories = new LinkedHashMap<>();
        }
    }

    /**
     * volatile makes a change to the flag visible to other threads.
     */
    private static volatile boolean dirty = false;

    /** Writes all categories to the config file immediately. */
    public static void save() {
        // Without a path, which init or setWorldDir sets, nothing is written.
        if (configPath == null) return;
        try {
            var data = new LinkedHashMap<String, List<Map<String, Object>>>();
            for (var entry : categories.entrySet()) {
                var items = new ArrayList<Map<String, Object>>();
                for (var se : entry.getValue()) {
                    var map = new LinkedHashMap<String, Object>();
                    map.put("type", se.itemId().toString());
                    // Lower-cased here and upper-cased again in load, so the enum name
                    // round-trips.
                    map.put("trade_type", se.tradeType().name().toLowerCase());
                    map.put("price", se.price());
                    int qty = se.quantity();
                    // Only a quantity above 1 is written, so 0 or a negative quantity reloads as
                    // 1.
                    if (qty > 1) map.put("quantity", qty);
                    if (!se.customName().isEmpty()) map.put("custom_name", se.customName());
                    // entry_type, extra_data and require_op are written only for non-item entries,
                    // so requireOp on a plain item entry is not persisted.
                    if (!"item".equals(se.entryType())) {
                        map.put("entry_type", se.entryType());
                        map.put("extra_data", se.extraData());
                        if (se.requireOp()) map.put("require_op", true);
                    }
                    // Barter fields — written for ALL item types
                    if (se.barterItemId() != null) {
                        // barter_item_qty is written only together with a barter id.
                        map.put("barter_item_id", se.barterItemId().toString());
                        map.put("barter_item_qty", se.barterItemQty());
                    }
                    // Quest requirement
                    if (se.requiredQuestId() != null) map.put("required_quest_id", se.requiredQuestId());
                    // Optional fields are omitted when null or false so that load's defaults
                    // restore them.
                    if (se.requiredQuestName() != null) map.put("required_quest_name", se.requiredQuestName());
                    // NBT fields
                    if (se.nbt() != null) map.put("nbt", se.nbt().toString());
                    if (se.strictMatch()) map.put("strict_match", true);
                    if (se.barterNbt() != null) map.put("barter_nbt", se.barterNbt().toString());
                    if (se.barterStrictMatch()) map.put("barter_strict_match", true);
                    // Trade limit
                    if (se.hasTradeLimit()) {
                        // trade_limit is written only when hasTradeLimit is true, and
                        // limit_per_player only inside that case.
                        map.put("trade_limit", se.tradeLimit());
                        if (se.limitPerPlayer()) map.put("limit_per_player", true);
                    }
                    items.add(map);
                }
                data.put(entry.getKey(), items);
            }
            // Creates the SyveLix folder on first save.
            Files.createDirectories(configPath.getParent());
            // newBufferedWriter truncates an existing file, so the whole file is rewritten on each
            // save.
            try (var writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            // Only I/O errors are caught and logged; the in-memory map is unaffected.
            SyveLixMod.LOGGER.error("Failed to save shop config", e);
        }
    }

    private static void createDefault() {
        // A new empty map replaces the old one, and save then writes an empty JSON object.
        categories = new LinkedHashMap<>();
        save();
    }

    /**
     * Returns the live map, so changes made through it bypass the dirty flag.
     */
    public static Map<String, List<ShopEntry>> getCategories() { return categories; }

    /**
     * Returns the live list for that category, or null when the name is unknown.
     */
    @Nullable
    public static List<ShopEntry> getCategory(String name) { return categories.get(name); }

    /**
     * A copy, so callers can hold it while categories change.
     */
    public static List<String> getCategoryNames() { return new ArrayList<>(categories.keySet()); }
}
