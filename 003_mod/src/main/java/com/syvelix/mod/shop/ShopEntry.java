/*
 * Describes one shop offer: the item or icon, the buy or sell direction, unit price, the entry
 * kind ("item", "command", "xp" or "barter"), an optional barter item the player must hand over,
 * an optional quest requirement, NBT matching flags and a trade limit. The convenience
 * constructors and static factories fill the remaining fields with plain-item defaults: no barter
 * item, barter quantity 1, no NBT and no limit. createStack and createBarterOfferStack build item
 * templates from the registry and the stored NBT. matches and matchesOffer compare inventory
 * stacks against those templates, and getDisplayName and getBarterDisplay build labels from the
 * same templates.
 */
package com.syvelix.mod.shop;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 商品条目定义
 */
public record ShopEntry(
    ResourceLocation itemId,
    TradeType tradeType,
    int price,          // 单价
    String entryType,   // "item", "command", "xp", "barter"
    String extraData,   // command: 指令文本; xp: 经验值; barter: 空
    boolean requireOp,  // 是否需要OP等级4执行
    int quantity,        // 默认数量（BUY/SELL物品时）
    String customName,  // 自定义显示名字（空=使用默认名字）
    @Nullable ResourceLocation barterItemId, // 兑换对象物品ID（仅entryType="barter"时有效）
    int barterItemQty,   // 玩家需要提供的物品数量
    @Nullable Long requiredQuestId, // 需要完成的任务ID
    @Nullable String requiredQuestName, // 需要完成的任务名
    @Nullable CompoundTag nbt, // 物品NBT（null=不指定NBT）
    boolean strictMatch, // 是否精确匹配NBT（false=仅匹配物品种类，true=NBT完全一致）
    @Nullable CompoundTag barterNbt, // 兑换物品的 NBT（仅 barter：对方需提供物的 NBT）
    boolean barterStrictMatch, // 兑换对方物品是否严格 NBT 匹配（false＝仅物品种类）
    int tradeLimit, // 限购上限（0=不限购）
    boolean limitPerPlayer // true=每玩家独立计数，false=全服共享
) {

    /** 默认不限购 */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price, String entryType, String extraData,
                     boolean requireOp, int quantity, String customName,
                     @Nullable ResourceLocation barterItemId, int barterItemQty,
                     @Nullable Long requiredQuestId, @Nullable String requiredQuestName,
                     @Nullable CompoundTag nbt, boolean strictMatch,
                     @Nullable CompoundTag barterNbt, boolean barterStrictMatch) {
        // tradeLimit 0 with limitPerPlayer false is the unlimited state, so hasTradeLimit returns
        // false for every entry built here.
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName,
            barterItemId, barterItemQty, requiredQuestId, requiredQuestName, nbt, strictMatch,
            barterNbt, barterStrictMatch, 0, false);
    }

    /**
     * 极简构造：仅指定物品与单价，其余字段取普通物品默认值。
     */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price) {
        // Gives the same result as item(itemId, tradeType, price): kind "item", quantity 1, empty
        // custom name and no NBT.
        this(itemId, tradeType, price, "item", "", false, 1, "", null, 1,
            null, null, null, false, null, false, 0, false);
    }

    /** 不带barter参数的构造函数 */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price, String entryType, String extraData, boolean requireOp, int quantity, String customName) {
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName, null, 1, null, null, null, false, null, false, 0, false);
    }

    /** 带barter但不带nbt的构造函数 */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price, String entryType, String extraData,
                     boolean requireOp, int quantity, String customName,
                     @Nullable ResourceLocation barterItemId, int barterItemQty,
                     @Nullable Long requiredQuestId, @Nullable String requiredQuestName) {
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName,
            barterItemId, barterItemQty, requiredQuestId, requiredQuestName, null, false, null, false, 0, false);
    }

    /** 带nbt但无barterNbt的构造函数 */
    public ShopEntry(ResourceLocation itemId, TradeType tradeType, int price, String entryType, String extraData,
                     boolean requireOp, int quantity, String customName,
                     @Nullable ResourceLocation barterItemId, int barterItemQty,
                     @Nullable Long requiredQuestId, @Nullable String requiredQuestName,
                     @Nullable CompoundTag nbt, boolean strictMatch) {
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName,
            barterItemId, barterItemQty, requiredQuestId, requiredQuestName, nbt, strictMatch, null, false, 0, false);
    }

    /** 复制并设置限购（副本） */
    public ShopEntry withTradeLimit(int limit, boolean perPlayer) {
        // Negative limits are clamped to 0, which means unlimited; for example withTradeLimit(-5,
        // true) stores 0 and hasTradeLimit is false. The nbt and barterNbt tag objects are shared
        // with this entry, not duplicated.
        return new ShopEntry(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName,
            barterItemId, barterItemQty, requiredQuestId, requiredQuestName, nbt, strictMatch,
            barterNbt, barterStrictMatch, Math.max(0, limit), perPlayer);
    }

    public boolean hasTradeLimit() {
        // Only a positive value counts as a limit, so 0 and any negative value passed through the
        // canonical constructor both mean unlimited.
        return tradeLimit > 0;
    }

    public enum TradeType { BUY, SELL }

    /**
     * 创建普通物品条目
     */
    public static ShopEntry item(ResourceLocation itemId, TradeType tradeType, int price) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, 1, "", null, 1, null, null, null, false, null, false, 0, false);
    }

    public static ShopEntry item(ResourceLocation itemId, TradeType tradeType, int price, int quantity) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, quantity, "", null, 1, null, null, null, false, null, false, 0, false);
    }

    public static ShopEntry item(ResourceLocation itemId, TradeType tradeType, int price, int quantity, String customName) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, quantity, customName, null, 1, null, null, null, false, null, false, 0, false);
    }

    /**
     * 创建带NBT的物品条目
     */
    public static ShopEntry itemWithNbt(ResourceLocation itemId, TradeType tradeType, int price, int quantity, String customName, @Nullable CompoundTag nbt, boolean strictMatch) {
        // Goes through the 16-argument constructor, so the barter NBT is null and the trade limit
        // stays at 0.
        return new ShopEntry(itemId, tradeType, price, "item", "", false, quantity, customName, null, 1, null, null, nbt, strictMatch, null, false);
    }

    /**
     * 创建barter交换条目：用 offerItem 换取 goodsItem
     */
    public static ShopEntry barter(ResourceLocation goodsItemId, int goodsQty, ResourceLocation offerItemId, int offerQty, String customName) {
        // A barter entry is stored as SELL with price 0. The goods use itemId and quantity, and
        // the item the player must hand over uses barterItemId and barterItemQty.
        return new ShopEntry(goodsItemId, TradeType.SELL, 0, "barter", "", false, goodsQty, customName, offerItemId, offerQty, null, null, null, false, null, false, 0, false);
    }

    /**
     * 创建带 NBT 的 barter 条目：商品侧与索要物侧均可指定 NBT。
     */
    public static ShopEntry barterWithNbt(ResourceLocation goodsItemId, int goodsQty, @Nullable CompoundTag goodsNbt,
                                          ResourceLocation offerItemId, int offerQty, @Nullable CompoundTag offerNbt,
                                          String customName, boolean goodsStrictMatch, boolean offerStrictMatch) {
        return new ShopEntry(goodsItemId, TradeType.SELL, 0, "barter", "", false, goodsQty, customName,
            offerItemId, offerQty, null, null, goodsNbt, goodsStrictMatch, offerNbt, offerStrictMatch, 0, false);
    }

    /**
     * 创建指令条目：icon 作为显示图标
     */
    public static ShopEntry command(String command, int price, boolean requireOp, ResourceLocation icon) {
        // itemId holds only the display icon. The command text goes into extraData without a
        // leading slash, because getDisplayName adds the slash.
        return new ShopEntry(icon, TradeType.BUY, price, "command", command, requireOp, 1, "", null, 1, null, null, null, false, null, false, 0, false);
    }

    public static ShopEntry command(String command, int price, boolean requireOp, ResourceLocation icon, String customName) {
        return new ShopEntry(icon, TradeType.BUY, price, "command", command, requireOp, 1, customName, null, 1, null, null, null, false, null, false, 0, false);
    }

    /**
     * 创建经验购买条目：花费金币换经验
     */
    public static ShopEntry xp(int xpAmount, int price) {
        // The XP amount is kept as a decimal string in extraData. handleTrade parses it back, and
        // getDisplayName shows it as it is stored.
        return new ShopEntry(new ResourceLocation("experience_bottle"), TradeType.BUY, price, "xp", String.valueOf(xpAmount), false, 1, "", null, 1, null, null, null, false, null, false, 0, false);
    }

    public boolean isBarter() {
        // Both conditions are needed: an entry typed "barter" with a null barterItemId is not a
        // barter here. handleTrade applies the same test, so such an entry falls through to its
        // price-based branches.
        return "barter".equals(entryType) && barterItemId != null;
    }

    /**
     * 创建ItemStack（带正确数量）
     */
    public ItemStack createStack() {
        Item item = (Item) BuiltInRegistries.f_257033_.m_7745_(itemId);
        ItemStack stack = new ItemStack(item);
        if (nbt != null) {
            // The tag is duplicated before "Count" is removed, so the stored nbt is left
            // unchanged. The stack's count then comes only from quantity, never from the tag.
            CompoundTag tag = nbt.m_6426_();
            tag.m_128473_("Count");
            stack.m_41751_(tag);
        }
        // A quantity of 0 or less leaves the stack at the count of 1 it was created with.
        if (quantity > 1) {
            stack.m_41764_(quantity);
        }
        return stack;
    }

    /**
     * 判断一个 ItemStack 是否匹配此条目（物品种类 + 可选 NBT）。
     */
    public boolean matches(ItemStack stack) {
        // Null and empty stacks never match, so empty slots add nothing in the inventory scans in
        // handleTrade.
        if (stack == null || stack.m_41619_()) return false;
        ItemStack template = createStack();
        // The item type is checked first. Without strictMatch, a stack of the right item matches
        // whatever tag it carries.
        if (!stack.m_150930_(template.m_41720_())) return false;
        if (!strictMatch) return true;
        // The strict comparison is against the template, which carries nbt without "Count". When
        // nbt is null the template has no tag, so a strict match requires an untagged stack.
        return ItemStack.m_150942_(stack, template);
    }

    /**
     * barter：与商品条目一致，使用 item + 可选 NBT 生成「玩家需提交」的物品模板（数量 barterItemQty）。
     */
    public ItemStack createBarterOfferStack() {
        if (barterItemId == null) {
            // Without a barter item there is no offer template, so an empty stack is returned.
            return ItemStack.f_41583_;
        }
        Item item = (Item) BuiltInRegistries.f_257033_.m_7745_(barterItemId);
        ItemStack stack = new ItemStack(item);
        if (barterNbt != null) {
            CompoundTag tag = barterNbt.m_6426_();
            tag.m_128473_("Count");
            stack.m_41751_(tag);
        }
        // A barterItemQty of 0 or less is treated as 1. For example, 0 produces a single-item
        // template.
        int q = Math.max(1, barterItemQty);
        if (q > 1) {
            stack.m_41764_(q);
        }
        return stack;
    }

    /** 判断背包堆叠是否与 barter 索要物条件一致 */
    public boolean matchesOffer(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        ItemStack template = createBarterOfferStack();
        if (!stack.m_150930_(template.m_41720_())) return false;
        // This mirrors matches, but uses barterNbt and barterStrictMatch in place of the
        // goods-side fields.
        if (!barterStrictMatch) return true;
        return ItemStack.m_150942_(stack, template);
    }

    private String barterOfferDisplayName() {
        ItemStack offerStack = createBarterOfferStack();
        if (offerStack.m_41619_()) {
            // An empty offer template, which occurs when no barter item is set, is shown as "?".
            return "?";
        }
        return offerStack.m_41786_().getString();
    }

    public Component getDisplayName() {
        // A custom name overrides the label for every entry kind.
        if (!customName.isEmpty()) {
            return Component.m_237113_(customName);
        }
        if ("command".equals(entryType)) {
            // Command entries show their command text with a slash; for example, extraData "spawn"
            // is shown as "/spawn".
            return Component.m_237113_("/" + extraData);
        }
        if ("xp".equals(entryType)) {
            // The XP label inserts extraData unchanged, so "100" becomes "经验瓶 (100 XP)".
            return Component.m_237113_("经验瓶 (" + extraData + " XP)");
        }
        // Item and barter entries fall back to the name of the built stack, which reflects any
        // name stored in the NBT.
        ItemStack stack = createStack();
        return stack.m_41786_();
    }

    /**
     * 获取兑换显示：「对方物品 x数量 → 商品名 x数量」。
     */
    public Component getBarterDisplay() {
        // Uses the same barter test as isBarter and returns an empty component for anything else.
        if (!isBarter()) return Component.m_237119_();
        String goodsName = getDisplayName().getString();
        String offerName = barterOfferDisplayName();
        // Both quantities are clamped to at least 1, as handleTrade does. For example, 3 offered
        // for 1 goods item reads "<offer> x3 → <goods> x1".
        int goodsQ = Math.max(1, quantity);
        int offerQ = Math.max(1, barterItemQty);
        String text = offerName + " x" + offerQ + " → " + goodsName + " x" + goodsQ;
        return Component.m_237113_(text);
    }

    /**
     * barter item ID (nullable)
     */
    @Nullable
    public ResourceLocation barterItemId() { return barterItemId; }

    @Nullable
    public Long requiredQuestId() { return requiredQuestId; }

    @Nullable
    public String requiredQuestName() { return requiredQuestName; }

    /**
     * The stored tag itself is returned, so a caller that edits it changes this entry's templates.
     */
    @Nullable
    public CompoundTag nbt() { return nbt; }

    @Nullable
    public CompoundTag barterNbt() { return barterNbt; }
}
