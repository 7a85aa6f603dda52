/*
 * Describes one shop listing, which is either decoded from data through CODEC or built by the
 * static factories, and turns it into item stacks and display text. The entryType string picks the
 * behaviour. "item" and "barter" use itemId as the goods. "command" and "xp" keep their payload in
 * extraData and use itemId only as an icon. Barter entries also carry the offered item and its
 * count in the two barter fields, and decoding passes through createEntry to turn the optional
 * barter id back into a nullable field.
 */
package com.syvelix.mod.shop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Neither price nor the two quantities are range-checked here; only createBarterOfferStack and
 * getBarterDisplay raise values below 1 to 1.
 */
public record ShopEntry(ResourceLocation itemId, TradeType tradeType, int price,
                        String entryType, String extraData, boolean requireOp,
                        int quantity, String customName,
                        @org.jetbrains.annotations.Nullable ResourceLocation barterItemId,
                        int barterItemQty) {

    /** Simple item entry, no barter. */
    public ShopEntry(final ResourceLocation itemId, final TradeType tradeType, final int price) {
        // These defaults match the codec's optional-field defaults, so an entry built this way
        // decodes back to an equal record.
        this(itemId, tradeType, price, "item", "", false, 1, "", null, 1);
    }

    /** Entry without barter fields. */
    public ShopEntry(final ResourceLocation itemId, final TradeType tradeType, final int price,
                     final String entryType, final String extraData, final boolean requireOp,
                     final int quantity, final String customName) {
        this(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName, null, 1);
    }

    public enum TradeType {
        BUY, SELL;

        public static final Codec<TradeType> CODEC =
                Codec.STRING.xmap(
                        s -> TradeType.valueOf(s.toUpperCase()),
                        Enum::name
                );
    }

    public static final Codec<ShopEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("type").forGetter(ShopEntry::itemId),
            TradeType.CODEC.fieldOf("trade_type").forGetter(ShopEntry::tradeType),
            Codec.INT.fieldOf("price").forGetter(ShopEntry::price),
            Codec.STRING.optionalFieldOf("entry_type", "item").forGetter(ShopEntry::entryType),
            Codec.STRING.optionalFieldOf("extra_data", "").forGetter(ShopEntry::extraData),
            Codec.BOOL.optionalFieldOf("require_op", false).forGetter(ShopEntry::requireOp),
            Codec.INT.optionalFieldOf("quantity", 1).forGetter(ShopEntry::quantity),
            Codec.STRING.optionalFieldOf("custom_name", "").forGetter(ShopEntry::customName),
            ResourceLocation.CODEC.optionalFieldOf("barter_item_id").forGetter(e -> Optional.ofNullable(e.barterItemId())),
            Codec.INT.optionalFieldOf("barter_item_qty", 1).forGetter(ShopEntry::barterItemQty)
    ).apply(instance, ShopEntry::createEntry));

    /** Codec for a list of entries. */
    public static final Codec<List<ShopEntry>> LIST_CODEC = Codec.list(CODEC);

    // ── Simple factory methods ──

    public static ShopEntry item(final ResourceLocation itemId, final TradeType tradeType, final int price) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, 1, "", null, 1);
    }

    public static ShopEntry item(final ResourceLocation itemId, final TradeType tradeType, final int price, final int quantity) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, quantity, "", null, 1);
    }

    public static ShopEntry item(final ResourceLocation itemId, final TradeType tradeType, final int price,
                                 final int quantity, final String customName) {
        return new ShopEntry(itemId, tradeType, price, "item", "", false, quantity, customName, null, 1);
    }

    // ── Barter factory ──

    public static ShopEntry barter(ResourceLocation goodsItemId, int goodsQty,
                                   ResourceLocation offerItemId, int offerQty, String customName) {
        // A barter is stored as SELL with price 0. itemId and quantity describe the goods
        // received, and the barter fields describe what the player hands over. If offerItemId is
        // null, isBarter returns false for the result.
        return new ShopEntry(goodsItemId, TradeType.SELL, 0, "barter", "", false, goodsQty, customName, offerItemId, offerQty);
    }

    // ── Command / XP factory methods ──

    public static ShopEntry command(String command, int price, boolean requireOp, ResourceLocation icon, String customName) {
        // getDisplayName puts a slash in front of extraData, so a command of "spawn" shows as
        // "/spawn".
        return new ShopEntry(icon, TradeType.BUY, price, "command", command, requireOp, 1, customName, null, 1);
    }

    public static ShopEntry xp(int xpAmount, int price) {
        // The amount is kept as a decimal string in extraData, so xp(30, 100) stores "30".
        return new ShopEntry(ResourceLocation.withDefaultNamespace("experience_bottle"),
                TradeType.BUY, price, "xp", String.valueOf(xpAmount), false, 1, "", null, 1);
    }

    // ── Helpers ──

    public boolean isBarter() {
        return "barter".equals(entryType) && barterItemId != null;
    }

    public ItemStack createStack() {
        // The goods item is looked up in the built-in item registry by id.
        var item = BuiltInRegistries.ITEM.get(itemId);
        var stack = new ItemStack(item);
        // A new stack already holds 1, so only larger quantities are set; 0 or a negative quantity
        // still yields a single item.
        if (quantity > 1) stack.setCount(quantity);
        return stack;
    }

    public ItemStack createBarterOfferStack() {
        if (barterItemId == null) return ItemStack.EMPTY;
        var item = BuiltInRegistries.ITEM.get(barterItemId);
        var stack = new ItemStack(item);
        // Clamping means a stored qty of 0 still produces one item.
        int q = Math.max(1, barterItemQty);
        if (q > 1) stack.setCount(q);
        return stack;
    }

    private String barterOfferDisplayName() {
        var offerStack = createBarterOfferStack();
        // "?" stands in for the offer name when there is no barter item.
        if (offerStack.isEmpty()) return "?";
        return offerStack.getHoverName().getString();
    }

    public Component getDisplayName() {
        // The order decides precedence: customName first, then the command or xp label, and the
        // item's own name last.
        if (!customName.isEmpty()) return Component.literal(customName);
        if ("command".equals(entryType)) return Component.literal("/" + extraData);
        if ("xp".equals(entryType)) return Component.literal("经验瓶 (" + extraData + " XP)");
        // Use Minecraft's built-in item name resolution
        return createStack().getHoverName();
    }

    /** Barter trade description, e.g. "钻石 x10 → 铁砧 x1" */
    public Component getBarterDisplay() {
        if (!isBarter()) return Component.empty();
        // Because the goods name comes from getDisplayName, customName replaces the goods item's
        // name in the barter text.
        var goodsName = getDisplayName().getString();
        var offerName = barterOfferDisplayName();
        // With quantity 0 and barterItemQty -2, both sides still render as "x1".
        int goodsQ = Math.max(1, quantity);
        int offerQ = Math.max(1, barterItemQty);
        var text = offerName + " x" + offerQ + " → " + goodsName + " x" + goodsQ;
        return Component.literal(text);
    }

    /**
     * Overriding the accessor lets the Nullable annotation appear on its return type.
     */
    @org.jetbrains.annotations.Nullable
    public ResourceLocation barterItemId() { return barterItemId; }

    // ── Internal ──

    private static ShopEntry createEntry(ResourceLocation itemId, TradeType tradeType, Integer price,
                                          String entryType, String extraData, Boolean requireOp,
                                          Integer quantity, String customName,
                                          Optional<ResourceLocation> barterItemId, Integer barterItemQty) {
        // Decoded boxed values are never null because every field is either required or has a
        // default, so unboxing them is fine.
        return new ShopEntry(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName,
                barterItemId.orElse(null), barterItemQty);
    }
}
