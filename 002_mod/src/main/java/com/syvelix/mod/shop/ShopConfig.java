/*
 * Keeps the shop catalogue as a static, ordered map from category name to a list of entries, and
 * mirrors it to a JSON file. init must run first to fix the file path and load it. Until then,
 * save does nothing and load falls back to an empty shop. Every mutator edits the shared map in
 * place, or swaps it for a reordered copy, and then sets the dirty flag. Nothing reaches disk
 * until flushSave is called. load and save use the same JSON keys, and save omits optional fields
 * whose values load would restore as defaults anyway.
 */
package com.syvelix.mod.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.syvelix.mod.SyveLixMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class ShopConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Path configPath;
    /**
     * A LinkedHashMap keeps the category order the player sees. The move methods below replace
     * this reference instead of mutating it.
     */
    private static Map<String, List<ShopEntry>> categories = new LinkedHashMap<>();

    /**
     * A plain static toggle with accessors; nothing in this class reads it.
     */
    private static boolean editMode = false;

    public static boolean isEditMode() { return editMode; }
    public static void setEditMode(boolean mode) { editMode = mode; }
    public static void toggleEditMode() { editMode = !editMode; }

    // ── Category management ──

    public static void addCategory(String name) {
        if (!categories.containsKey(name)) {
            categories.put(name, new ArrayList<>());
            dirty = true;
        }
    }

    public static void removeCategory(String name) {
        categories.remove(name);
        // Marks the config dirty even when the name was not present, so a no-op removal still
        // causes a rewrite on the next flush.
        dirty = true;
    }

    public static void renameCategory(String oldName, String newName) {
        if (!oldName.equals(newName) && !categories.containsKey(newName)) {
            // Removing the old key and putting the new one moves the category to the end of the
            // order. Renaming B in [A,B,C] to D yields [A,C,D]. A newName that already exists
            // makes the call do nothing.
            List<ShopEntry> entries = categories.remove(oldName);
            if (entries != null) {
                categories.put(newName, entries);
                dirty = true;
            }
        }
    }

    public static void moveCategoryUp(String name) {
        List<String> keys = new ArrayList<>(categories.keySet());
        int idx = keys.indexOf(name);
        if (idx <= 0) return;
        String prev = keys.get(idx - 1);
        List<ShopEntry> prevEntries = categories.get(prev);
        List<ShopEntry> curEntries = categories.get(name);
        // A LinkedHashMap cannot reorder its keys, so a fresh map is built with the two neighbours
        // swapped. Moving C up in [A,B,C] (idx 2) gives [A,C,B]. Maps obtained earlier from
        // getCategories keep the old order.
        LinkedHashMap<String, List<ShopEntry>> reordered = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            if (i == idx - 1) reordered.put(name, curEntries);
            else if (i == idx) reordered.put(prev, prevEntries);
            else reordered.put(keys.get(i), categories.get(keys.get(i)));
        }
        categories = reordered;
        dirty = true;
    }

    public static void moveCategoryDown(String name) {
        List<String> keys = new ArrayList<>(categories.keySet());
        int idx = keys.indexOf(name);
        // Both a missing name (-1) and the last category are ignored, so the i == idx + 1 branch
        // always has a real next key.
        if (idx < 0 || idx >= keys.size() - 1) return;
        String next = keys.get(idx + 1);
        List<ShopEntry> nextEntries = categories.get(next);
        List<ShopEntry> curEntries = categories.get(name);
        LinkedHashMap<String, List<ShopEntry>> reordered = new LinkedHashMap<>();
        for (int i = 0; i < keys.size(); i++) {
            if (i == idx) reordered.put(next, nextEntries);
            else if (i == idx + 1) reordered.put(name, curEntries);
            else reordered.put(keys.get(i), categories.get(keys.get(i)));
        }
        categories = reordered;
        dirty = true;
    }

    // ── Item management ──

    public static void addItem(String categoryName, ShopEntry entry) {
        // Adding to an unknown category creates it at the end of the order instead of failing.
        categories.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(entry);
        dirty = true;
    }

    public static void removeItem(String categoryName, int index) {
        List<ShopEntry> entries = categories.get(categoryName);
        // Out-of-range indexes and missing categories are silently ignored and leave the dirty
        // flag unchanged.
        if (entries != null && index >= 0 && index < entries.size()) {
            entries.remove(index);
            dirty = true;
        }
    }

    public static void updateItem(String categoryName, int index, ShopEntry newEntry) {
        List<ShopEntry> entries = categories.get(categoryName);
        if (entries != null && index >= 0 && index < entries.size()) {
            entries.set(index, newEntry);
            dirty = true;
        }
    }

    public static void moveItemUp(String categoryName, int index) {
        List<ShopEntry> entries = categories.get(categoryName);
        // Index 0 has no predecessor, so it returns here. The swap then exchanges positions
        // index-1 and index in the live list.
        if (entries == null || index <= 0 || index >= entries.size()) return;
        ShopEntry temp = entries.get(index - 1);
        entries.set(index - 1, entries.get(index));
        entries.set(index, temp);
        dirty = true;
    }

    public static void moveItemDown(String categoryName, int index) {
        List<ShopEntry> entries = categories.get(categoryName);
        // The last index has no successor; size-1 is the upper bound.
        if (entries == null || index < 0 || index >= entries.size() - 1) return;
        ShopEntry temp = entries.get(index + 1);
        entries.set(index + 1, entries.get(index));
        entries.set(index, temp);
        dirty = true;
    }

    // ── Persistence ──
    // Changes only set the dirty flag; flushSave() writes them to disk.

    private static volatile boolean dirty = false;

    public static void init(Path configDir) {
        // The file always sits in a SyveLix subfolder of the given directory. Loading runs
        // immediately.
        configPath = configDir.resolve("SyveLix").resolve("syvelix_shop.json");
        load();
    }

    /** Writes pending changes to disk if anything changed. */
    public static void flushSave() {
        // The flag is cleared before writing. If save then fails, the error is only logged and the
        // changes are not retried until another edit sets the flag again.
        if (dirty) { dirty = false; save(); }
    }

    public static void load() {
        categories.clear();
        // A missing file yields an empty shop. createDefault then writes it so the file exists
        // afterwards.
        if (configPath == null || !Files.exists(configPath)) {
            createDefault();
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            Type listType = new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType();
            Map<String, List<Map<String, Object>>> rawData = GSON.fromJson(reader, listType);
            // Gson returns null for an empty file; that case is treated like a missing file.
            if (rawData == null) {
                createDefault();
                return;
            }

            for (Map.Entry<String, List<Map<String, Object>>> entry : rawData.entrySet()) {
                String categoryName = entry.getKey();
                List<ShopEntry> entries = new ArrayList<>();
                for (Map<String, Object> item : entry.getValue()) {
                    String typeStr = (String) item.get("type");
                    var itemId = ResourceLocation.tryParse(typeStr);
                    // Entries whose type cannot be parsed are dropped individually while the rest
                    // of the category still loads.
                    if (itemId == null) continue;
                    // The trade type is matched case-insensitively: "buy" becomes BUY. An unknown
                    // value or a missing price throws, and the catch below then discards the
                    // entire shop rather than just that entry.
                    ShopEntry.TradeType tradeType = ShopEntry.TradeType.valueOf(((String) item.get("trade_type")).toUpperCase());
                    // JSON numbers deserialize as Double → must use Number + intValue(), not (Integer) cast
                    int price = ((Number) item.get("price")).intValue();
                    String entryType = item.containsKey("entry_type") ? (String) item.get("entry_type") : "item";
                    String extraData = item.containsKey("extra_data") ? (String) item.get("extra_data") : "";
                    // Using toString accepts both a JSON boolean true and the string "true". A
                    // missing key means false.
                    boolean requireOp = item.containsKey("require_op") && Boolean.parseBoolean(item.get("require_op").toString());
                    int qty = item.containsKey("quantity") ? ((Number) item.get("quantity")).intValue() : 1;
                    String cName = item.containsKey("custom_name") ? (String) item.get("custom_name") : "";
                    // Barter fields
                    net.minecraft.resources.ResourceLocation barterItemId = null;
                    if (item.containsKey("barter_item_id") && item.get("barter_item_id") != null) {
                        barterItemId = net.minecraft.resources.ResourceLocation.tryParse(item.get("barter_item_id").toString());
                    }
                    int barterItemQty = item.containsKey("barter_item_qty") ? ((Number) item.get("barter_item_qty")).intValue() : 1;
                    // Barter entries carry no extra data; all other entry types keep it as stored
                    String realExtra = "barter".equals(entryType) ? "" : extraData;
                    entries.add(new ShopEntry(itemId, tradeType, price, entryType, realExtra, requireOp, qty, cName, barterItemId, barterItemQty));
                }
                categories.put(categoryName, entries);
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure leaves an empty shop in memory but does not rewrite the
            // file. The stored JSON survives until an edit is flushed.
            com.syvelix.mod.SyveLixMod.LOGGER.error("Failed to load shop config, using an empty shop", e);
            categories = new LinkedHashMap<>();
        }
    }

    public static void save() {
        if (configPath == null) return;
        try {
            // Build a map that writes optional fields only when they differ from the defaults
            Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
            for (Map.Entry<String, List<ShopEntry>> entry : categories.entrySet()) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (ShopEntry shopEntry : entry.getValue()) {
                    Map<String, Object> itemMap = new LinkedHashMap<>();
                    itemMap.put("type", shopEntry.itemId().toString());
                    itemMap.put("trade_type", shopEntry.tradeType().name().toLowerCase());
                    itemMap.put("price", shopEntry.price());
                    // Only write quantity when it's not the default (1)
                    int qty = shopEntry.quantity();
                    // Quantities of 1 or less are not written, so load reads them back as 1.
                    if (qty > 1) itemMap.put("quantity", qty);
                    // Only write custom_name when it's set
                    if (!shopEntry.customName().isEmpty())
                        itemMap.put("custom_name", shopEntry.customName());
                    // Only write non-item entry fields
                    if (!"item".equals(shopEntry.entryType())) {
                        // Item entries store none of these three fields, so load restores
                        // entry_type "item", empty extra data and require_op false for them.
                        itemMap.put("entry_type", shopEntry.entryType());
                        itemMap.put("extra_data", shopEntry.extraData());
                        if (shopEntry.requireOp()) itemMap.put("require_op", true);
                    }
                    // Barter fields
                    if (shopEntry.barterItemId() != null) {
                        // The barter fields are written as a pair. load defaults barter_item_qty
                        // to 1 only when the key is absent.
                        itemMap.put("barter_item_id", shopEntry.barterItemId().toString());
                        itemMap.put("barter_item_qty", shopEntry.barterItemQty());
                    }
                    items.add(itemMap);
                }
                data.put(entry.getKey(), items);
            }
            Files.createDirectories(configPath.getParent());
            // The file is overwritten in place with pretty-printed JSON.
            try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            com.syvelix.mod.SyveLixMod.LOGGER.error("Failed to save shop config", e);
        }
    }

    private static void createDefault() {
        // A new map replaces the current one. save then writes it out as an empty JSON object when
        // a path is set.
        categories = new LinkedHashMap<>();
        save();
    }

    // ── Accessors ──

    public static Map<String, List<ShopEntry>> getCategories() {
        // This is the live map, so changes made through it bypass the dirty flag, and it is
        // replaced by the move methods and by a failed load. getCategoryNames returns a copy
        // instead.
        return categories;
    }

    @Nullable
    public static List<ShopEntry> getCategory(String name) {
        return categories.get(name);
    }

    public static List<String> getCategoryNames() {
        return new ArrayList<>(categories.keySet());
    }
}
