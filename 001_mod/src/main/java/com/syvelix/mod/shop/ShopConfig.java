/*
 * Keeps the shop's categories of entries in one static, insertion-ordered map, lets callers add,
 * rename, reorder, update and remove them, and stores them as pretty-printed JSON. init or
 * initPerWorld must run first: each sets the file path and then loads. Until then save does
 * nothing and load only resets to an empty map. Each mutator that changes something sets a
 * volatile dirty flag, and flushSave writes the file only when that flag is set. Loading turns
 * each JSON object into a ShopEntry and fills in defaults for absent optional fields, while saving
 * writes those fields only when they differ from the default.
 */
package com.syvelix.mod.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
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

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class ShopConfig {

    /**
     * LONG_OR_DOUBLE makes untyped JSON numbers come back as Long when integral and Double
     * otherwise, so a price of 5 reads as Long 5 and a quest id keeps full long precision instead
     * of passing through Gson's default Double.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    /**
     * Stays null until init or initPerWorld runs; save returns early while it is null.
     */
    private static Path configPath;
    /**
     * Insertion order is the category display and file order; the move methods and createDefault
     * replace this map object, so a reference from getCategories can go stale.
     */
    private static Map<String, List<ShopEntry>> categories = new LinkedHashMap<>();
    /**
     * Held in memory only; neither save nor load touches it.
     */
    private static boolean editMode = false;

    public static boolean isEditMode() { return editMode; }
    public static void setEditMode(boolean mode) { editMode = mode; }
    public static void toggleEditMode() { editMode = !editMode; }

    // ---- CRUD ----

    public static void addCategory(String name) {
        // A duplicate name is ignored and does not mark the config dirty.
        if (!categories.containsKey(name)) {
            categories.put(name, new ArrayList<>());
            dirty = true;
        }
    }

    public static void removeCategory(String name) {
        // Marks dirty even when the name was absent, so the next flushSave still writes.
        categories.remove(name);
        dirty = true;
    }

    public static void renameCategory(String oldName, String newName) {
        // Refuses when the target exists so another category's entries are not overwritten; remove
        // then put moves the renamed category to the end, e.g. [A,B,C] renaming A to X gives
        // [B,C,X].
        if (oldName.equals(newName) || categories.containsKey(newName)) return;
        List<ShopEntry> entries = categories.remove(oldName);
        if (entries != null) {
            categories.put(newName, entries);
            dirty = true;
        }
    }

    public static void moveCategoryUp(String name) {
        // LinkedHashMap has no positional swap, so the whole map is rebuilt from a snapshot of its
        // keys.
        List<String> keys = new ArrayList<>(categories.keySet());
        int idx = keys.indexOf(name);
        // An index of -1 (unknown name) or 0 (already first) leaves the order unchanged.
        if (idx <= 0) return;
        String prev = keys.get(idx - 1);
        List<ShopEntry> prevEntries = categories.get(prev);
        List<ShopEntry> curEntries = categories.get(name);
        LinkedHashMap<String, List<ShopEntry>> reordered = new LinkedHashMap<>();
        // Trace for keys [A,B,C] moving C: idx is 2, so i=1 puts C, i=2 puts B, giving [A,C,B].
        for (int i = 0; i < keys.size(); i++) {
            if (i == idx - 1) {
                reordered.put(name, curEntries);
            } else if (i == idx) {
                reordered.put(prev, prevEntries);
            } else {
                reordered.put(keys.get(i), categories.get(keys.get(i)));
            }
        }
        categories = reordered;
        dirty = true;
    }

    public static void moveCategoryDown(String name) {
        List<String> keys = new ArrayList<>(categories.keySet());
        int idx = keys.indexOf(name);
        // Returns for an unknown name or one that is already last.
        if (idx < 0 || idx >= keys.size() - 1) return;
        String next = keys.get(idx + 1);
        List<ShopEntry> nextEntries = categories.get(next);
        List<ShopEntry> curEntries = categories.get(name);
        LinkedHashMap<String, List<ShopEntry>> reordered = new LinkedHashMap<>();
        // Trace for keys [A,B,C] moving A: idx is 0, so i=0 puts B, i=1 puts A, giving [B,A,C].
        for (int i = 0; i < keys.size(); i++) {
            if (i == idx) {
                reordered.put(next, nextEntries);
            } else if (i == idx + 1) {
                reordered.put(name, curEntries);
            } else {
                reordered.put(keys.get(i), categories.get(keys.get(i)));
            }
        }
        categories = reordered;
        dirty = true;
    }

    public static void addItem(String categoryName, ShopEntry entry) {
        // Creates a missing category on the fly, appended after the existing ones.
        categories.computeIfAbsent(categoryName, k -> new ArrayList<>()).add(entry);
        dirty = true;
    }

    public static void removeItem(String categoryName, int index) {
        List<ShopEntry> entries = categories.get(categoryName);
        // An unknown category or out-of-range index is silently ignored and leaves dirty
        // unchanged.
        if (entries != null && index >= 0 && index < entries.size()) {
            entries.remove(index);
            dirty = true;
        }
    }

    public static void updateItem(String categoryName, int index, ShopEntry newEntry) {
        List<ShopEntry> entries = categories.get(categoryName);
        if (entries != null && index >= 0 && index < entries.size()) {
            // Replaces the entry in place, so its position in the category is kept.
            entries.set(index, newEntry);
            dirty = true;
        }
    }

    public static void moveItemUp(String categoryName, int index) {
        List<ShopEntry> entries = categories.get(categoryName);
        // Index 0 is already on top; the upper bound also rejects indexes past the end.
        if (entries == null || index <= 0 || index >= entries.size()) return;
        ShopEntry temp = entries.get(index - 1);
        entries.set(index - 1, entries.get(index));
        entries.set(index, temp);
        dirty = true;
    }

    public static void moveItemDown(String categoryName, int index) {
        List<ShopEntry> entries = categories.get(categoryName);
        // For an empty list size()-1 is -1, so every index returns here; the last index cannot
        // move down.
        if (entries == null || index < 0 || index >= entries.size() - 1) return;
        ShopEntry temp = entries.get(index + 1);
        entries.set(index + 1, entries.get(index));
        entries.set(index, temp);
        dirty = true;
    }

    /** 初始化商店配置 */
    public static void init(Path configDir) {
        // Resolves to configDir/SyveLix/syvelix_shop.json and replaces the current categories with
        // its contents.
        configPath = configDir.resolve("SyveLix").resolve("syvelix_shop.json");
        load();
    }

    /** 按世界隔离商店配置 */
    public static void initPerWorld(Path worldDir) {
        // 存到 <worldDir>/config/SyveLix/syvelix_shop.json
        configPath = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_shop.json");
        // Call flushSave before this if pending edits must reach the previous file, because
        // configPath is replaced and the categories are reloaded.
        load();
    }

    /** 脏标记：有变更时置true */
    private static volatile boolean dirty = false;

    /** 有变更时保存 */
    public static void flushSave() {
        if (dirty) {
            // The flag is cleared before writing; if save then fails, the change is not retried
            // until another edit sets it again.
            dirty = false;
            save();
        }
    }

    public static void load() {
        // Clears in place first, so the map is empty if the read fails partway.
        categories.clear();
        // A missing file leads to createDefault, which writes an empty JSON object when a path is
        // set.
        if (configPath == null || !Files.exists(configPath)) {
            createDefault();
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            // The TypeToken keeps the generic type, so each category becomes a list of raw
            // key-value maps.
            Type type = new TypeToken<Map<String, List<Map<String, Object>>>>(){}.getType();
            Map<String, List<Map<String, Object>>> rawData = GSON.fromJson((Reader) reader, type);
            // An empty file makes Gson return null, which is handled like a missing file.
            if (rawData == null) {
                createDefault();
                return;
            }

            for (var entry : rawData.entrySet()) {
                String categoryName = entry.getKey();
                List<ShopEntry> entries = new ArrayList<>();
                for (var item : entry.getValue()) {
                    String typeStr = (String) item.get("type");
                    ResourceLocation itemId = ResourceLocation.tryParse(typeStr);
                    // An entry whose type string does not parse as a resource location is skipped
                    // rather than failing the whole load.
                    if (itemId == null) continue;
                    // trade_type is required and matched case-insensitively against enum names
                    // (save writes lowercase); an unknown name throws and empties the shop.
                    ShopEntry.TradeType tradeType = ShopEntry.TradeType.valueOf(((String)item.get("trade_type")).toUpperCase());
                    // Any Number works, and a fraction is truncated, e.g. 9.7 becomes 9.
                    int price = ((Number)item.get("price")).intValue();
                    String entryType = item.containsKey("entry_type") ? (String)item.get("entry_type") : "item";
                    String extraData = item.containsKey("extra_data") ? (String)item.get("extra_data") : "";
                    // Accepts a JSON boolean or the string "true" via toString; anything else, or
                    // absence, gives false.
                    boolean requireOp = item.containsKey("require_op") && Boolean.parseBoolean(item.get("require_op").toString());
                    // 可选字段，缺失时使用默认值
                    int qty = item.containsKey("quantity") ? ((Number)item.get("quantity")).intValue() : 1;
                    String cName = item.containsKey("custom_name") ? (String)item.get("custom_name") : "";
                    net.minecraft.resources.ResourceLocation barterItemId = null;
                    if (item.containsKey("barter_item_id") && item.get("barter_item_id") != null) {
                        barterItemId = net.minecraft.resources.ResourceLocation.tryParse(item.get("barter_item_id").toString());
                    }
                    int barterItemQty = item.containsKey("barter_item_qty") ? ((Number)item.get("barter_item_qty")).intValue() : 1;
                    // Kept only when the key is present and non-null, otherwise the entry has no
                    // quest requirement.
                    Long prereqQuestId = item.containsKey("required_quest_id") && item.get("required_quest_id") != null
                            ? ((Number)item.get("required_quest_id")).longValue() : null;
                    String prereqQuestName = item.containsKey("required_quest_name")
                            ? (String)item.get("required_quest_name") : null;
                    // NBT精确匹配字段
                    boolean strictMatch = item.containsKey("strict_match") && Boolean.parseBoolean(item.get("strict_match").toString());
                    String nbt = item.containsKey("nbt") && item.get("nbt") != null
                            ? (String) item.get("nbt") : null;
                    // 客户员交货物品的NBT匹配（barter类型专用）
                    boolean barterOfferStrict = item.containsKey("barter_offer_strict") && Boolean.parseBoolean(item.get("barter_offer_strict").toString());
                    String barterOfferNbt = item.containsKey("barter_offer_nbt") && item.get("barter_offer_nbt") != null
                            ? (String) item.get("barter_offer_nbt") : null;
                    // 客户员期望物品的NBT匹配（barter类型专用）
                    boolean barterGoodsStrict = item.containsKey("barter_goods_strict") && Boolean.parseBoolean(item.get("barter_goods_strict").toString());
                    // 限货字段
                    int tradeLimit = item.containsKey("trade_limit") ? ((Number)item.get("trade_limit")).intValue() : 0;
                    boolean limitPerPlayer = item.containsKey("limit_per_player") && Boolean.parseBoolean(item.get("limit_per_player").toString());
                    // barter条目不使用extraData，清空
                    String realExtra = "barter".equals(entryType) ? ""
                            : extraData;
                    // The nineteen values are positional, so their order must match the ShopEntry
                    // constructor.
                    entries.add(new ShopEntry(itemId, tradeType, price, entryType, realExtra, requireOp,
                            qty, cName, barterItemId, barterItemQty, prereqQuestId, prereqQuestName, strictMatch,
                            nbt, barterOfferStrict, barterOfferNbt, barterGoodsStrict, tradeLimit, limitPerPlayer));
                }
                categories.put(categoryName, entries);
            }

        } catch (IOException | RuntimeException e) {
            // Any IO or runtime failure, such as a wrong value type, missing price or unknown
            // trade type, leaves no categories, and the file on disk is left as it was.
            SyveLixMod.LOGGER.error("Failed to load shop config, no categories loaded", e);
            categories.clear();
        }
    }

    public static void save() {
        if (configPath == null) return;
        try {
            // LinkedHashMap keeps category order and a fixed key order within each item in the
            // written JSON.
            Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
            for (var entry : categories.entrySet()) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (ShopEntry shopEntry : entry.getValue()) {
                    var itemMap = new LinkedHashMap<String, Object>();
                    itemMap.put("type", shopEntry.itemId().toString());
                    itemMap.put("trade_type", shopEntry.tradeType().name().toLowerCase());
                    itemMap.put("price", shopEntry.price());
                    int qty = shopEntry.quantity();
                    // A quantity of 1 or less is not written, and load reads an absent quantity as
                    // 1.
                    if (qty > 1) itemMap.put("quantity", qty);
                    if (!shopEntry.customName().isEmpty()) itemMap.put("custom_name", shopEntry.customName());
                    // Plain "item" entries omit these keys, and load restores the defaults "item",
                    // "" and false.
                    if (!"item".equals(shopEntry.entryType())) {
                        itemMap.put("entry_type", shopEntry.entryType());
                        itemMap.put("extra_data", shopEntry.extraData());
                        if (shopEntry.requireOp()) itemMap.put("require_op", true);
                    }
                    // barter_item_qty is written only alongside an id; load otherwise defaults it
                    // to 1.
                    if (shopEntry.barterItemId() != null) {
                        itemMap.put("barter_item_id", shopEntry.barterItemId().toString());
                        itemMap.put("barter_item_qty", shopEntry.barterItemQty());
                    }
                    if (shopEntry.requiredQuestId() != null) {
                        itemMap.put("required_quest_id", shopEntry.requiredQuestId());
                        if (shopEntry.requiredQuestName() != null) {
                            itemMap.put("required_quest_name", shopEntry.requiredQuestName());
                        }
                    }
                    // The barter block below may put nbt again under the same key, and the value
                    // is identical, so the result does not change.
                    if (shopEntry.strictMatch()) {
                        itemMap.put("strict_match", true);
                        if (shopEntry.nbt() != null && !shopEntry.nbt().isEmpty()) {
                            itemMap.put("nbt", shopEntry.nbt());
                        }
                    }
                    // barter类型：保存客户员交货物品的NBT信息
                    if ("barter".equals(shopEntry.entryType())) {
                        // For barter entries nbt is written even when strictMatch is false.
                        if (shopEntry.nbt() != null && !shopEntry.nbt().isEmpty()) {
                            itemMap.put("nbt", shopEntry.nbt());
                        }
                        if (shopEntry.barterOfferStrict()) {
                            itemMap.put("barter_offer_strict", true);
                            if (shopEntry.barterOfferNbt() != null && !shopEntry.barterOfferNbt().isEmpty()) {
                                itemMap.put("barter_offer_nbt", shopEntry.barterOfferNbt());
                            }
                        }
                        if (shopEntry.barterGoodsStrict()) {
                            itemMap.put("barter_goods_strict", true);
                        }
                    }
                    // 限货字段
                    if (shopEntry.hasTradeLimit()) {
                        // limit_per_player is saved only together with a limit, so without one it
                        // reads back false.
                        itemMap.put("trade_limit", shopEntry.tradeLimit());
                        if (shopEntry.limitPerPlayer()) itemMap.put("limit_per_player", true);
                    }
                    items.add(itemMap);
                }
                data.put(entry.getKey(), items);
            }

            // Creates the SyveLix folder (and the world's config folder) on the first save.
            Files.createDirectories(configPath.getParent());
            // The writer truncates the existing file before Gson writes the whole map.
            try (BufferedWriter writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            // The failure is only logged; callers get no signal and the categories in memory stay
            // as they are.
            SyveLixMod.LOGGER.error("Failed to save shop config", e);
        }
    }

    private static void createDefault() {
        // Replaces the map object rather than clearing it, then writes the empty shop so the file
        // exists afterwards.
        categories = new LinkedHashMap<>();
        // 空数据，不添加硬编码默认条目
        save();
    }

    public static Map<String, List<ShopEntry>> getCategories() {
        // Returns the live map, so edits made through it do not set the dirty flag.
        return categories;
    }

    @Nullable
    public static List<ShopEntry> getCategory(String name) {
        // Returns null for an unknown category name.
        return categories.get(name);
    }

    public static List<String> getCategoryNames() {
        // A copy in current order, so changing the list does not reorder the shop.
        return new ArrayList<>(categories.keySet());
    }
}
