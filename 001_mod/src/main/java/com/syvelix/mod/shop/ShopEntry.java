/*
 * An immutable shop entry that describes one tradeable slot: an item bought or sold for a price, a
 * command run for a price, an XP purchase, or a barter of one item for another, chosen by the
 * entryType string. The shorter constructors and the static factories all end in the full
 * canonical constructor with defaults filled in, and the with-methods return copies that change
 * only the quest or limit fields. The stack builders turn an entry into ItemStack templates,
 * optionally adding components parsed from the JSON strings nbt and barterOfferNbt. The matches
 * methods compare inventory stacks against those same templates, so builders and matchers must
 * change together.
 */
package com.syvelix.mod.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 商店条目，支持物品、指令、经验瓶、物物交换（barter）四种类型。
 * 记录类，不可变数据载体。
 */
public record ShopEntry(
    ResourceLocation itemId,
    TradeType tradeType,
    int price,
    String entryType,
    String extraData,
    boolean requireOp,
    int quantity,
    String customName,
    @Nullable ResourceLocation barterItemId,
    int barterItemQty,
    @Nullable Long requiredQuestId,
    @Nullable String requiredQuestName,
    boolean strictMatch,
    @Nullable String nbt,
    boolean barterOfferStrict,
    @Nullable String barterOfferNbt,
    boolean barterGoodsStrict,
    int tradeLimit,
    boolean limitPerPlayer
) {
    /** 完整构造简写：无交易限额（tradeLimit=0）。 */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price, String entryType, String extraData,
            boolean requireOp, int quantity, String customName, @Nullable ResourceLocation barterItemId,
            int barterItemQty, @Nullable Long requiredQuestId, @Nullable String requiredQuestName,
            boolean strictMatch, @Nullable String nbt, boolean barterOfferStrict,
            @Nullable String barterOfferNbt, boolean barterGoodsStrict) {
        // Delegates to the canonical constructor with tradeLimit 0 and limitPerPlayer false, so
        // hasTradeLimit() is false for every entry built through this or the shorter constructors.
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName, barterItemId,
             barterItemQty, requiredQuestId, requiredQuestName, strictMatch, nbt,
             barterOfferStrict, barterOfferNbt, barterGoodsStrict,
             0, false);
    }

    /** 无限额简写 */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price) {
        // Defaults: entryType "item", empty extraData, no OP, quantity 1, empty customName, no
        // barter item with barter quantity 1, no quest, non-strict matching and no component JSON.
        this(itemId, tradeType, price, "item", "", false, 1, "", null, 1, null, null, false, null, false, null, false);
    }

    /** 无限额简写 */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price, String entryType, String extraData,
                     boolean requireOp, int quantity, String customName) {
        // Keeps the eight given values and turns off the barter, quest, strict and component
        // fields.
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName, null, 1, null, null,
             false, null, false, null, false);
    }

    /** 无限额简写 */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price, String entryType, String extraData,
                     boolean requireOp, int quantity, String customName, @Nullable ResourceLocation barterItemId,
                     int barterItemQty, @Nullable Long requiredQuestId, @Nullable String requiredQuestName) {
        // Keeps the barter and quest values but leaves every strict flag false and both JSON
        // fields null.
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName, barterItemId,
             barterItemQty, requiredQuestId, requiredQuestName, false, null, false, null, false);
    }

    /** 无限额简写（无 barter NBT 字段） */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price, String entryType, String extraData,
                     boolean requireOp, int quantity, String customName, @Nullable ResourceLocation barterItemId,
                     int barterItemQty, @Nullable Long requiredQuestId, @Nullable String requiredQuestName,
                     boolean strictMatch, @Nullable String nbt) {
        // Only the barter-side strict flags and barterOfferNbt take defaults here (false, null,
        // false).
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName, barterItemId,
             barterItemQty, requiredQuestId, requiredQuestName, strictMatch, nbt, false, null, false);
    }

    // ===== 便捷工厂方法 =====

    public static ShopEntry item(ResourceLocation itemId, TradeType tradeType, int price) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, 1, "", null, 1, null, null);
    }

    /**
     * quantity is the count per trade unit, and ShopMenu.handleTrade multiplies it by the
     * requested count: quantity 16 bought 3 times gives 48 items.
     */
    public static ShopEntry item(ResourceLocation itemId, TradeType tradeType, int price, int quantity) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, quantity, "", null, 1, null, null);
    }

    public static ShopEntry item(ResourceLocation itemId, TradeType tradeType, int price, int quantity,
                                 String customName) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, quantity, customName, null, 1, null, null);
    }

    /**
     * 创建物物交换条目。
     * @param goodsItemId 想要购买的物品 ID
     * @param goodsQty 每次交换获得的物品数量
     * @param offerItemId 玩家需要支付的物品 ID
     * @param offerQty 每次交换支付的数量
     * @param customName 自定义显示名（可空）
     */
    public static ShopEntry barter(ResourceLocation goodsItemId, int goodsQty,
                                   ResourceLocation offerItemId, int offerQty,
                                   String customName) {
        // The goods go in itemId and quantity and the offered item in barterItemId and
        // barterItemQty, with tradeType SELL and price 0. isBarter() is true only when offerItemId
        // is non-null.
        return new ShopEntry(goodsItemId, TradeType.SELL, 0, "barter", "", false, goodsQty,
                customName, offerItemId, offerQty, null, null);
    }

    public static ShopEntry command(String command, int price, boolean requireOp, ResourceLocation icon) {
        // The icon only sets the displayed item. The command text is stored in extraData, and
        // without a custom name getDisplayName shows it with a leading "/".
        return new ShopEntry(icon, TradeType.BUY, price, "command", command, requireOp, 1, "", null, 1, null, null);
    }

    public static ShopEntry xp(int xpAmount, int price) {
        // The XP amount is stored as a decimal string in extraData; handleTrade parses it back and
        // skips the trade if it is not an integer.
        return new ShopEntry(
                ResourceLocation.withDefaultNamespace("experience_bottle"),
                TradeType.BUY, price, "xp", String.valueOf(xpAmount), false, 1, "", null, 1,
                null, null);
    }

    /** Returns a copy of this entry with updated prerequisite quest fields. */
    public ShopEntry withPrerequisite(@Nullable Long questId, @Nullable String questName) {
        // Every other field, including the trade limit settings, is carried over unchanged.
        return new ShopEntry(itemId, tradeType, price, entryType, extraData, requireOp,
                quantity, customName, barterItemId, barterItemQty, questId, questName, strictMatch,
                nbt, barterOfferStrict, barterOfferNbt, barterGoodsStrict,
                tradeLimit, limitPerPlayer);
    }

    /** 简写：仅设置前置任务，任务名为 null */
    public ShopEntry withPrerequisite(@Nullable Long questId) {
        return new ShopEntry(itemId, tradeType, price, entryType, extraData, requireOp,
                quantity, customName, barterItemId, barterItemQty, questId, null, strictMatch,
                nbt, barterOfferStrict, barterOfferNbt, barterGoodsStrict,
                tradeLimit, limitPerPlayer);
    }

    /** Returns a copy of this entry with trade limit settings. limit=0 means unlimited. */
    public ShopEntry withTradeLimit(int limit, boolean perPlayer) {
        // Negative limits are clamped to 0, e.g. -5 becomes 0, which hasTradeLimit() treats as
        // unlimited.
        return new ShopEntry(itemId, tradeType, price, entryType, extraData, requireOp,
                quantity, customName, barterItemId, barterItemQty, requiredQuestId, requiredQuestName,
                strictMatch, nbt, barterOfferStrict, barterOfferNbt, barterGoodsStrict,
                Math.max(0, limit), perPlayer);
    }

    /** Whether this entry has trade limiting enabled. */
    public boolean hasTradeLimit() {
        return tradeLimit > 0;
    }

    /** Whether this entry has a prerequisite quest. */
    public boolean hasPrerequisite() {
        return requiredQuestId != null;
    }

    /** Whether this entry is a barter (物物交换) entry. */
    public boolean isBarter() {
        // Both tests are needed: an entry typed "barter" with a null barterItemId is not a barter,
        // and handleTrade's matching test sends such an entry to the BUY/SELL path.
        return "barter".equals(entryType) && barterItemId != null;
    }

    /** 创建 ItemStack 模板（不检查前置任务，由调用方负责）；不附加 nbt。 */
    public ItemStack createStack() {
        // This variant ignores nbt and customName, so the stack has only the item's default
        // components.
        Item item = BuiltInRegistries.ITEM.get(itemId);
        ItemStack stack = new ItemStack(item);
        // The count is only raised: a quantity of 0 or below leaves the stack at count 1.
        if (quantity > 1) {
            stack.setCount(quantity);
        }
        return stack;
    }

    /**
     * 创建带 NBT 的 ItemStack 模板。
     * <p>
     * 普通条目：strictMatch=true 时应用 componentPatchFromJson(nbt)，与 matchesStack() 的严格比较保持一致。
     * <p>
     * Barter 条目：是否应用 nbt 由 barterGoodsStrict 控制。
     */
    public ItemStack createStack(RegistryAccess access) {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        ItemStack stack = new ItemStack(item);
        // barter 条目按 barterGoodsStrict，普通条目按 strictMatch 决定是否附加 nbt
        boolean applyNbt = "barter".equals(entryType)
                ? (barterGoodsStrict && nbt != null)
                : (strictMatch && nbt != null);
        // With a null access no components are applied, and the template falls back to the plain
        // item.
        if (applyNbt && access != null) {
            DataComponentPatch patch =
                    componentPatchFromJson(nbt, access);
            // Unparseable or empty JSON yields an empty patch, which leaves the stack untouched.
            if (!patch.isEmpty()) {
                stack.applyComponents(patch);
            }
        }
        if (quantity > 1) {
            stack.setCount(quantity);
        }
        return stack;
    }

    /**
     * 检查候选 ItemStack 是否匹配商店模板。
     * <p>
     * - strictMatch=false: 仅比较物品类型
     * - strictMatch=true: 物品 + components 完全匹配（包括 modded 自定义 NBT）
     */
    public boolean matchesStack(ItemStack candidate, RegistryAccess access) {
        if (candidate == null || candidate.isEmpty()) return false;
        // The item type is checked first, so non-strict entries never parse JSON.
        if (!candidate.is(BuiltInRegistries.ITEM.get(itemId))) return false;
        if (!strictMatch) return true;
        // strict 模式：用 ItemStack.isSameItemSameComponents 比较物品与 components
        ItemStack template = createStack(access);
        // The comparison covers the item and its full component set but not the count, so the
        // template's quantity does not matter. A candidate with any extra or differing component
        // fails.
        return ItemStack.isSameItemSameComponents(candidate, template);
    }

    /** 将 DataComponentPatch 序列化为 JSON 字符串（使用 RegistryOps 处理自定义 component codec）。失败返回 null。 */
    @Nullable
    public static String componentPatchToJson(@Nullable DataComponentPatch patch,
                                              RegistryAccess access) {
        // Returns null for a null or empty patch, a null access, or an encoding failure, so
        // callers must read null as "no component data".
        if (patch == null || patch.isEmpty() || access == null) return null;
        try {
            RegistryOps<JsonElement> ops =
                    RegistryOps.create(JsonOps.INSTANCE, access);
            // RegistryOps lets component values that refer to registry entries be written with
            // their registry ids, which plain JsonOps cannot do.
            return DataComponentPatch.CODEC.encodeStart(ops, patch)
                    .result().map(JsonElement::toString).orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** 将 JSON 字符串解析为 DataComponentPatch。失败（含格式错误、未知 component key）返回空 patch。 */
    @Nullable
    public static DataComponentPatch componentPatchFromJson(@Nullable String json, RegistryAccess access) {
        // Every path returns a patch: EMPTY for null or empty JSON, a null access, a codec error,
        // or an exception from JsonParser on malformed text.
        if (json == null || json.isEmpty() || access == null) return DataComponentPatch.EMPTY;
        try {
            RegistryOps<JsonElement> ops =
                    RegistryOps.create(JsonOps.INSTANCE, access);
            return DataComponentPatch.CODEC.parse(ops, JsonParser.parseString(json))
                    .result().orElse(DataComponentPatch.EMPTY);
        } catch (Exception e) {
            return DataComponentPatch.EMPTY;
        }
    }

    /** 创建 barter 的 offer 物品堆（玩家需提供的物品，每次需 barterItemQty 数量）。 */
    public ItemStack createBarterOfferStack() {
        // No offer item gives EMPTY, and barterOfferDisplayName shows "?" for it.
        if (barterItemId == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(barterItemId);
        ItemStack stack = new ItemStack(item);
        // A barterItemQty of 0 or below counts as 1.
        int q = Math.max(1, barterItemQty);
        if (q > 1) stack.setCount(q);
        return stack;
    }

    /** 创建带 NBT 的 barter-offer 物品堆。barterOfferStrict=true 时应用 barterOfferNbt components。 */
    public ItemStack createBarterOfferStack(RegistryAccess access) {
        if (barterItemId == null) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(barterItemId);
        ItemStack stack = new ItemStack(item);
        // Offer components are applied only under barterOfferStrict with non-null JSON, the same
        // case in which matchesOffer compares components.
        if (barterOfferStrict && barterOfferNbt != null && access != null) {
            DataComponentPatch patch =
                    componentPatchFromJson(barterOfferNbt, access);
            if (!patch.isEmpty()) stack.applyComponents(patch);
        }
        int q = Math.max(1, barterItemQty);
        if (q > 1) stack.setCount(q);
        return stack;
    }

    /** 创建带 NBT 的 barter-goods 物品堆。 */
    public ItemStack createBarterGoodsStack(RegistryAccess access) {
        // Barter goods reuse the nbt field of ordinary entries but gate it on barterGoodsStrict
        // instead of strictMatch, like createStack(access) does for barter entries.
        Item item = BuiltInRegistries.ITEM.get(itemId);
        ItemStack stack = new ItemStack(item);
        boolean applyNbt = barterGoodsStrict && nbt != null;
        if (applyNbt && access != null) {
            DataComponentPatch patch =
                    componentPatchFromJson(nbt, access);
            if (!patch.isEmpty()) stack.applyComponents(patch);
        }
        if (quantity > 1) stack.setCount(quantity);
        return stack;
    }

    /** 匹配候选 ItemStack 与 barter 的 offer 物品规则（itemId + barterOfferStrict + barterOfferNbt）。 */
    public boolean matchesOffer(ItemStack candidate, RegistryAccess access) {
        if (candidate == null || candidate.isEmpty()) return false;
        if (barterItemId == null) return false;
        if (!candidate.is(BuiltInRegistries.ITEM.get(barterItemId))) return false;
        // A non-strict offer accepts any stack of the offer item, whatever its components.
        if (!barterOfferStrict) return true;
        ItemStack template = createBarterOfferStack(access);
        return ItemStack.isSameItemSameComponents(candidate, template);
    }

    /** 匹配候选 ItemStack 与 barter 的 goods 物品规则（itemId + barterGoodsStrict + nbt）。 */
    public boolean matchesBarterGoods(ItemStack candidate, RegistryAccess access) {
        if (candidate == null || candidate.isEmpty()) return false;
        if (!candidate.is(BuiltInRegistries.ITEM.get(itemId))) return false;
        // A non-strict barter accepts any stack of the goods item.
        if (!barterGoodsStrict) return true;
        ItemStack template = createBarterGoodsStack(access);
        return ItemStack.isSameItemSameComponents(candidate, template);
    }

    /** 获取 barter 的 offer 物品显示名。 */
    private String barterOfferDisplayName() {
        // Uses the component-free offer stack, so the name is the item's default hover name.
        ItemStack offerStack = createBarterOfferStack();
        if (offerStack.isEmpty()) return "?";
        return offerStack.getHoverName().getString();
    }

    public Component getDisplayName() {
        // customName must be non-null; every factory passes an empty string when there is none. A
        // non-empty custom name takes precedence over every entry type.
        if (!customName.isEmpty()) {
            return Component.literal(customName);
        }
        if ("command".equals(entryType)) {
            return Component.literal("/" + extraData);
        }
        if ("xp".equals(entryType)) {
            // The raw extraData text is appended after the XP label.
            return Component.literal("经验 xp" + extraData);
        }
        // Fallback for item and barter entries: the plain item's hover name.
        return createStack().getHoverName();
    }

    /** 获取物物交换的显示字符串，如 "钻石剑 x1 → 经验瓶 x32"。 */
    public Component getBarterDisplay() {
        // Non-barter entries get an empty component.
        if (!isBarter()) return Component.empty();
        // The goods name goes through getDisplayName, so a customName replaces the item name. With
        // an offer quantity of 32 and a goods quantity of 1, the text is "<offer> x32 → <goods>
        // x1", offer first.
        String goodsName = getDisplayName().getString();
        String offerName = barterOfferDisplayName();
        int goodsQ = Math.max(1, quantity);
        int offerQ = Math.max(1, barterItemQty);
        String text = offerName + " x" + offerQ + " → " + goodsName + " x" + goodsQ;
        return Component.literal(text);
    }

    public enum TradeType {
        BUY, SELL;
        /**
         * Decoding upper-cases first, so "buy" and "Buy" both give BUY. Unknown strings throw
         * IllegalArgumentException from valueOf, and encoding writes the enum name.
         */
        public static final Codec<TradeType> CODEC = Codec.STRING.xmap(
                s -> TradeType.valueOf(s.toUpperCase()),
                Enum::name
        );
    }
}
