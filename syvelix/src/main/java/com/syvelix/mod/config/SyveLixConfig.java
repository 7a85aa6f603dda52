/*
 * Holds three groups of static state: global switches, buy prices, and the pending balances of
 * offline players. Each group is read from and written to its own JSON file through one shared
 * Gson. init must run first: it sets the settings path and the default price path and loads the
 * switches. initPerWorld points pending balances at the world folder, and loadPricingPerWorld does
 * the same for prices. Switch setters rewrite their file at once. Price edits and balance
 * deductions only set a dirty flag, which flushSavePricing or flushSavePending later turns into a
 * write. addPendingBalance writes immediately and undoes the change if the write fails.
 */
package com.syvelix.mod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.util.ItemVariantUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * SyveLix 配置：收购价、离线待领取余额和全局开关。
 *
 * <p>文件（与 ShopConfig / PlayerShopConfig 同目录，Gson 写出的 JSON）：</p>
 * <ul>
 *   <li>{@code <config>/SyveLix/syvelix_config.json}：出货时间、VSS 货币、商店开关、价格/商店是否全局</li>
 *   <li>{@code syvelix_prices.json}：全局时在 {@code <config>/SyveLix/}，按世界时在 {@code <world>/config/SyveLix/}；
 *       {@code "prices"} 按物品 id，{@code "nbt_prices"} 按 {@code "<物品id>|<components SNBT>"} 精确键</li>
 *   <li>{@code <world>/config/SyveLix/syvelix_pending.json}：离线玩家的待领取余额（UUID → 金额）</li>
 * </ul>
 */
public final class SyveLixConfig {

    /**
     * Pretty printing applies to all three files, and the same instance also parses them back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 默认出货时间：每天开始（tick 0，日出），即“隔夜结算、早上到账”。 */
    private static final int DEFAULT_SELL_TIME = 0;

    private SyveLixConfig() {}

    // ---- 全局开关 ----
    private static Path settingsPath;
    /**
     * Kept within 0 to 24000 by both setSellTime and loadSettings.
     */
    private static int sellTime = DEFAULT_SELL_TIME;
    private static boolean vssCurrencyEnabled = false;
    private static boolean shopOverrideEnabled = false;
    /**
     * No setter exists for globalPrices or globalShopConfig, so they change only through the
     * settings file; saveSettings writes them back unchanged.
     */
    private static boolean globalPrices = true;
    private static boolean globalShopConfig = true;

    // ---- 收购价 ----
    private static Path pricingPath;
    /** 基础价：物品 id → 单价（保留注册表里暂时不存在的 id，保存时不丢失） */
    private static final Map<String, Integer> prices = new HashMap<>();
    /** 精确价："<物品id>|<components SNBT>" → 单价 */
    private static final Map<String, Integer> nbtPrices = new HashMap<>();
    /**
     * Set by every price edit. Cleared by loadPricing and flushSavePricing.
     */
    private static volatile boolean dirtyPricing = false;

    // ---- 离线待领取余额 ----
    private static Path pendingPath;
    /**
     * Never holds a zero or negative amount. setPending removes such entries, loadPending skips
     * them, and addPendingBalance only ever stores a positive sum.
     */
    private static final ConcurrentHashMap<UUID, Integer> pendingBalances = new ConcurrentHashMap<>();
    private static volatile boolean dirtyPending = false;

    // ===== 初始化 =====

    /** 全局配置目录：读取开关，收购价默认使用 {@code <config>/SyveLix/syvelix_prices.json}。 */
    public static void init(Path configDir) {
        Path dir = configDir.resolve("SyveLix");
        settingsPath = dir.resolve("syvelix_config.json");
        pricingPath = dir.resolve("syvelix_prices.json");
        loadSettings();
    }

    /** 存档目录：待领取余额存到 {@code <world>/config/SyveLix/syvelix_pending.json}。 */
    public static void initPerWorld(Path worldDir) {
        // Sets only the path; loadPending has to be called afterwards to read the file.
        pendingPath = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_pending.json");
    }

    public static boolean isGlobalPrices() { return globalPrices; }
    public static boolean isGlobalShopConfig() { return globalShopConfig; }

    // ===== 开关 =====

    public static int getSellTime() { return sellTime; }

    public static void setSellTime(int tick) {
        // Clamps the tick: 30000 becomes 24000 and -5 becomes 0.
        sellTime = Math.max(0, Math.min(24000, tick));
        // Each switch setter rewrites the whole settings file immediately; there is no dirty flag
        // for switches.
        saveSettings();
    }

    public static boolean isVssCurrencyEnabled() { return vssCurrencyEnabled; }

    public static void setVssCurrencyEnabled(boolean enabled) {
        vssCurrencyEnabled = enabled;
        saveSettings();
    }

    public static boolean isShopOverrideEnabled() { return shopOverrideEnabled; }

    public static void setShopOverrideEnabled(boolean enabled) {
        shopOverrideEnabled = enabled;
        saveSettings();
    }

    private static void loadSettings() {
        // Defaults are restored first, so a key missing from the file keeps its default rather
        // than a value from an earlier load.
        sellTime = DEFAULT_SELL_TIME;
        vssCurrencyEnabled = false;
        shopOverrideEnabled = false;
        globalPrices = true;
        globalShopConfig = true;
        if (settingsPath == null) return;
        if (!Files.exists(settingsPath)) {
            // A missing settings file is created holding the defaults.
            saveSettings();
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(settingsPath, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // A root that is not an object, such as an array, is ignored and every default stays.
            if (root == null || !root.isJsonObject()) return;
            JsonObject obj = root.getAsJsonObject();
            // A value of the wrong type makes getAs* throw and lands in the catch below. Keys read
            // before that point keep their file values; the rest stay at their defaults.
            if (obj.has("sell_time")) sellTime = Math.max(0, Math.min(24000, obj.get("sell_time").getAsInt()));
            if (obj.has("vss_currency")) vssCurrencyEnabled = obj.get("vss_currency").getAsBoolean();
            if (obj.has("shop_override")) shopOverrideEnabled = obj.get("shop_override").getAsBoolean();
            if (obj.has("global_prices")) globalPrices = obj.get("global_prices").getAsBoolean();
            if (obj.has("global_shop_config")) globalShopConfig = obj.get("global_shop_config").getAsBoolean();
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to load SyveLix config, using defaults", e);
        }
    }

    private static void saveSettings() {
        if (settingsPath == null) return;
        // The LinkedHashMap keeps the keys in this order in the written file.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sell_time", sellTime);
        data.put("vss_currency", vssCurrencyEnabled);
        data.put("shop_override", shopOverrideEnabled);
        data.put("global_prices", globalPrices);
        data.put("global_shop_config", globalShopConfig);
        try {
            Files.createDirectories(settingsPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(settingsPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save SyveLix config", e);
        }
    }

    // ===== 收购价 =====

    /** 单价：精确价（id|components SNBT）优先，其次基础价；无价格返回 0。 */
    public static int getPrice(ItemStack stack, HolderLookup.Provider registries) {
        if (stack == null || stack.isEmpty()) return 0;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // The exact price is looked up only when brewNbtSnbt gives a string. The key is built
        // exactly as exactKey builds it, for example "<id>|<snbt>". If that key has no positive
        // entry, the base price for the plain id is used, and 0 when neither exists.
        String snbt = ItemVariantUtil.brewNbtSnbt(stack, registries);
        if (snbt != null) {
            Integer exact = nbtPrices.get(id + "|" + snbt);
            if (exact != null && exact > 0) return exact;
        }
        return prices.getOrDefault(id, 0);
    }

    /** 设置基础价；price ≤ 0 删除该物品的基础价。 */
    public static void setPrice(Item item, int price) {
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        // Any price of zero or less deletes the entry, so getPrice then returns 0 for that item,
        // the same as for an item that was never priced.
        if (price > 0) {
            prices.put(id, price);
        } else {
            prices.remove(id);
        }
        // The flag is set even when nothing changed, for example when removing an id that had no
        // price.
        dirtyPricing = true;
    }

    /** 按手持物品的 components 设置精确价；price ≤ 0 删除。 */
    public static void setPriceNbt(ItemStack stack, int price, HolderLookup.Provider registries) {
        // exactKey gives null for an empty stack or when brewNbtSnbt gives no string; then nothing
        // happens and the dirty flag stays as it was.
        String key = exactKey(stack, registries);
        if (key != null) setPriceNbtKey(key, price);
    }

    /** 删除手持物品对应的精确价。 */
    public static void removePriceNbt(ItemStack stack, HolderLookup.Provider registries) {
        String key = exactKey(stack, registries);
        if (key != null) removePriceNbtKey(key);
    }

    /** 按 "<物品id>|<components SNBT>" 键设置精确价；price ≤ 0 删除；不含 | 的键忽略。 */
    public static void setPriceNbtKey(String key, int price) {
        // The '|' must come after at least one character: "|x" gives indexOf 0 and is ignored.
        // Only the separator is checked; the id part is not validated.
        if (key == null || key.indexOf('|') <= 0) return;
        if (price > 0) {
            nbtPrices.put(key, price);
        } else {
            nbtPrices.remove(key);
        }
        dirtyPricing = true;
    }

    public static void removePriceNbtKey(String key) {
        // Marks the prices dirty only when an entry was actually removed.
        if (key != null && nbtPrices.remove(key) != null) dirtyPricing = true;
    }

    /** 清空全部精确价，返回清除的条数。 */
    public static int clearPricesNbt() {
        // The size is taken before clearing, so the returned count is the number removed; with
        // nothing to clear, the flag is left alone.
        int count = nbtPrices.size();
        if (count > 0) {
            nbtPrices.clear();
            dirtyPricing = true;
        }
        return count;
    }

    /** 基础价（仅注册表中存在的物品）。 */
    public static Map<Item, Integer> getAllPrices() {
        Map<Item, Integer> result = new HashMap<>();
        for (var entry : prices.entrySet()) {
            // Ids that cannot be parsed, or that are not in the item registry, are left out of the
            // result. They stay in prices and are still saved.
            ResourceLocation id = ResourceLocation.tryParse(entry.getKey());
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                result.put(BuiltInRegistries.ITEM.get(id), entry.getValue());
            }
        }
        return result;
    }

    /** 精确价：键为 "<物品id>|<components SNBT>"。 */
    public static Map<String, Integer> getAllPricesNbt() {
        // Returns a copy, so callers cannot change the stored exact prices.
        return new HashMap<>(nbtPrices);
    }

    private static String exactKey(ItemStack stack, HolderLookup.Provider registries) {
        if (stack == null || stack.isEmpty()) return null;
        String snbt = ItemVariantUtil.brewNbtSnbt(stack, registries);
        if (snbt == null) return null;
        // Must match the key getPrice builds; string concatenation uses the same toString as
        // getPrice.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "|" + snbt;
    }

    /** 从当前使用的价格文件重新读取（按世界定价时为存档中的文件），未保存的改动被丢弃。 */
    public static void loadPricing() {
        // Clearing before reading drops unsaved edits, and a file that fails to parse leaves both
        // maps empty.
        prices.clear();
        nbtPrices.clear();
        dirtyPricing = false;
        if (pricingPath == null) return;
        if (!Files.exists(pricingPath)) {
            // A missing price file is created holding empty "prices" and "nbt_prices" objects.
            savePricing();
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(pricingPath, StandardCharsets.UTF_8)) {
            // The file must be an object of objects of numbers; any other shape throws into the
            // catch below.
            Map<String, Map<String, Number>> raw = GSON.fromJson(reader,
                    new TypeToken<Map<String, Map<String, Number>>>(){}.getType());
            if (raw == null) return;
            readPrices(raw.get("prices"), prices);
            readPrices(raw.get("nbt_prices"), nbtPrices);
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to load prices from {}", pricingPath, e);
        }
        // Logged even after a failed read, with the counts of what was kept.
        SyveLixMod.LOGGER.info("Loaded {} prices and {} exact (NBT) prices from {}",
                prices.size(), nbtPrices.size(), pricingPath);
    }

    private static void readPrices(Map<String, Number> raw, Map<String, Integer> into) {
        if (raw == null) return;
        for (var entry : raw.entrySet()) {
            if (entry.getValue() == null) continue;
            // intValue drops any fraction, so 12.9 becomes 12. Entries of zero or less are
            // skipped, just as setPrice would delete them.
            int price = entry.getValue().intValue();
            if (price > 0) into.put(entry.getKey(), price);
        }
    }

    /** 改用存档目录中的价格文件 {@code <world>/config/SyveLix/syvelix_prices.json}。 */
    public static void loadPricingPerWorld(Path worldDir) {
        // Repoints the price file and reloads it. Unsaved edits to the previous file are discarded
        // rather than written there.
        pricingPath = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_prices.json");
        loadPricing();
    }

    public static void flushSavePricing() {
        if (dirtyPricing) {
            // The flag is cleared before writing. A failed write is only logged and the flag stays
            // cleared, so those edits are written again only after a later change.
            dirtyPricing = false;
            savePricing();
        }
    }

    private static void savePricing() {
        if (pricingPath == null) return;
        Map<String, Object> data = new LinkedHashMap<>();
        // TreeMap copies sort the keys, so the file's order does not depend on hash order.
        data.put("prices", new TreeMap<>(prices));
        data.put("nbt_prices", new TreeMap<>(nbtPrices));
        try {
            Files.createDirectories(pricingPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(pricingPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save prices to {}", pricingPath, e);
        }
    }

    // ===== 离线待领取余额 =====

    public static int getPendingBalance(UUID uuid) {
        // A player with no entry has a balance of 0.
        return pendingBalances.getOrDefault(uuid, 0);
    }

    /**
     * 给离线玩家记入待领取余额并立即写盘。
     * 写盘失败（或金额溢出）时回滚并返回 false，调用方据此保留物品。
     */
    public static synchronized boolean addPendingBalance(UUID uuid, int amount) {
        // An amount of zero or less counts as success and changes nothing.
        if (amount <= 0) return true;
        int old = pendingBalances.getOrDefault(uuid, 0);
        // The sum is computed in long to catch overflow. For example, 2,147,483,000 plus 1,000
        // gives 2,147,484,000, which is above Integer.MAX_VALUE, so nothing is stored and false is
        // returned.
        if ((long) old + amount > Integer.MAX_VALUE) {
            SyveLixMod.LOGGER.error("Pending balance of {} would exceed int limit, {} not added", uuid, amount);
            return false;
        }
        // The map is updated before writing, so the file contains the new sum. If the write fails,
        // the old state is restored exactly: when the old balance was 0, the entry is removed
        // instead of being set to 0.
        pendingBalances.put(uuid, old + amount);
        if (!savePending()) {
            if (old == 0) {
                pendingBalances.remove(uuid);
            } else {
                pendingBalances.put(uuid, old);
            }
            return false;
        }
        // A successful write also clears dirtyPending, so any earlier unflushed deductions were
        // written with it.
        return true;
    }

    /** 最多扣除 amount，返回实际扣除的金额。 */
    public static synchronized int deductPendingBalance(UUID uuid, int amount) {
        // Takes at most what is there. For example, a balance of 30 asked for 50 gives 30 and
        // removes the entry. The change is only marked dirty, not written.
        if (amount <= 0) return 0;
        int old = pendingBalances.getOrDefault(uuid, 0);
        int taken = Math.min(old, amount);
        if (taken <= 0) return 0;
        setPending(uuid, old - taken);
        return taken;
    }

    /** 全额扣除：余额不足时不扣并返回 false。 */
    public static synchronized boolean tryDeductPendingBalance(UUID uuid, int amount) {
        if (amount <= 0) return true;
        int old = pendingBalances.getOrDefault(uuid, 0);
        // All or nothing: a balance of 30 asked for 50 returns false and is untouched.
        if (old < amount) return false;
        setPending(uuid, old - amount);
        return true;
    }

    private static void setPending(UUID uuid, int value) {
        // A balance that reaches zero is removed, which keeps the map free of zero entries.
        if (value <= 0) {
            pendingBalances.remove(uuid);
        } else {
            pendingBalances.put(uuid, value);
        }
        dirtyPending = true;
    }

    public static synchronized void loadPending() {
        // Balances are cleared first. With no path or no file, every player starts at 0.
        pendingBalances.clear();
        dirtyPending = false;
        if (pendingPath == null || !Files.exists(pendingPath)) return;
        try (BufferedReader reader = Files.newBufferedReader(pendingPath, StandardCharsets.UTF_8)) {
            Map<String, Number> raw = GSON.fromJson(reader, new TypeToken<Map<String, Number>>(){}.getType());
            if (raw == null) return;
            for (var entry : raw.entrySet()) {
                try {
                    // A null or non-positive amount is skipped. A bad UUID string throws
                    // IllegalArgumentException, which is caught for that entry alone, so the other
                    // entries still load.
                    int amount = entry.getValue() != null ? entry.getValue().intValue() : 0;
                    if (amount > 0) pendingBalances.put(UUID.fromString(entry.getKey()), amount);
                } catch (IllegalArgumentException e) {
                    SyveLixMod.LOGGER.warn("Invalid UUID in pending balances: {}", entry.getKey());
                }
            }
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("Failed to load pending balances", e);
        }
    }

    public static synchronized void flushSavePending() {
        if (dirtyPending) {
            // The flag is cleared before writing and set again if the write fails, so the next
            // flush tries again.
            dirtyPending = false;
            if (!savePending()) dirtyPending = true;
        }
    }

    /** 写出待领取余额，成功返回 true。 */
    private static boolean savePending() {
        // Returning false here makes addPendingBalance undo its change.
        if (pendingPath == null) {
            SyveLixMod.LOGGER.error("Pending balances have no file yet (world not loaded)");
            return false;
        }
        // Every caller of savePending is synchronized, so no other synchronized method of this
        // class changes the map while this sorted snapshot is built.
        Map<String, Integer> data = new TreeMap<>();
        for (var entry : pendingBalances.entrySet()) {
            data.put(entry.getKey().toString(), entry.getValue());
        }
        try {
            Files.createDirectories(pendingPath.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(pendingPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
            // Clearing the flag here marks earlier deductions as saved too, since the whole map
            // was written.
            dirtyPending = false;
            return true;
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save pending balances", e);
            return false;
        }
    }
}
