/*
 * Takes one shop edit request from a client and applies it on the server. A hand-written codec
 * writes and reads the record's seventeen fields in one fixed order. The shorter constructors fill
 * the trailing barter, strict and nbt fields with defaults. On the server, handle moves the work
 * to the main thread and ignores players below permission level 2. It then dispatches on the
 * action string to the ShopConfig calls and sends the affected category back to the sender as a
 * ShopDataPayload. The same fields mean different things per action: extraData can be an item id,
 * a new category name, a command text or an XP amount.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.TradeLimitTracker;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * 客户端 → 服务端：编辑商店
 * <ul>
 *   <li>add_category / remove_category / rename_category</li>
 *   <li>move_category_up / move_category_down</li>
 *   <li>add_item / remove_item / edit_item</li>
 *   <li>move_item_up / move_item_down</li>
 * </ul>
 */
public record ShopEditPayload(
        String action,
        String category,
        String extraData,
        String tradeType,
        int price,
        int index,
        boolean requireOp,
        String icon,
        int quantity,
        String customName,
        @Nullable String barterItemId,
        int barterItemQty,
        boolean strictMatch,
        @Nullable String nbt,
        boolean barterOfferStrict,
        @Nullable String barterOfferNbt,
        boolean barterGoodsStrict
) implements CustomPacketPayload {

    /**
     * Payload id syvelix:shop_edit, returned by type() so the network layer can route this record
     * to its codec and handler.
     */
    public static final Type<ShopEditPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "shop_edit"));

    /**
     * decode must read fields in exactly the order encode writes them; if one side changes alone,
     * every later field is read from the wrong bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, ShopEditPayload> CODEC = new StreamCodec<>() {
        @Override
        public ShopEditPayload decode(FriendlyByteBuf buf) {
            String action = buf.readUtf();
            String category = buf.readUtf();
            String extraData = buf.readUtf();
            String tradeType = buf.readUtf();
            // price, index and quantity travel as VarInts, so small values take one byte and
            // negative values take five.
            int price = buf.readVarInt();
            int index = buf.readVarInt();
            boolean requireOp = buf.readBoolean();
            String icon = buf.readUtf();
            int quantity = buf.readVarInt();
            String customName = buf.readUtf();
            // The three nullable strings arrive as plain UTF strings, with an empty string
            // standing for null; they are turned back into null below.
            String barterItemId = buf.readUtf();
            int barterItemQty = buf.readVarInt();
            boolean strictMatch = buf.readBoolean();
            String nbt = buf.readUtf();
            boolean barterOfferStrict = buf.readBoolean();
            String barterOfferNbt = buf.readUtf();
            boolean barterGoodsStrict = buf.readBoolean();
            // An empty string maps to null, so a client that sends a non-null but empty
            // barterItemId, nbt or barterOfferNbt is seen here as null.
            String realBarter = barterItemId.isEmpty() ? null : barterItemId;
            String realNbt = nbt.isEmpty() ? null : nbt;
            String realOfferNbt = barterOfferNbt.isEmpty() ? null : barterOfferNbt;
            return new ShopEditPayload(action, category, extraData, tradeType, price, index,
                    requireOp, icon, quantity, customName, realBarter, barterItemQty, strictMatch, realNbt,
                    barterOfferStrict, realOfferNbt, barterGoodsStrict);
        }

        @Override
        public void encode(FriendlyByteBuf buf, ShopEditPayload v) {
            buf.writeUtf(v.action);
            buf.writeUtf(v.category);
            buf.writeUtf(v.extraData);
            buf.writeUtf(v.tradeType);
            buf.writeVarInt(v.price);
            buf.writeVarInt(v.index);
            buf.writeBoolean(v.requireOp);
            buf.writeUtf(v.icon);
            buf.writeVarInt(v.quantity);
            buf.writeUtf(v.customName);
            // The string format has no null marker, so null goes out as an empty string and decode
            // restores it.
            buf.writeUtf(v.barterItemId != null ? v.barterItemId : "");
            buf.writeVarInt(v.barterItemQty);
            buf.writeBoolean(v.strictMatch);
            buf.writeUtf(v.nbt != null ? v.nbt : "");
            buf.writeBoolean(v.barterOfferStrict);
            buf.writeUtf(v.barterOfferNbt != null ? v.barterOfferNbt : "");
            buf.writeBoolean(v.barterGoodsStrict);
        }
    };

    /** 非援助交易工厂（barterItemId=null, barterItemQty=1, strict全false） */
    public ShopEditPayload(String action, String category, String extraData,
                           String tradeType, int price, int index,
                           boolean requireOp, String icon, int quantity, String customName) {
        // Plain-entry form: no barter item, barter quantity 1, nbt and offer nbt null, and all
        // three strict flags false.
        this(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName,
             (String)null, 1, false, null, false, null, false);
    }

    /** 援助工厂（barterItemQty 显式传入, strict全false） */
    public ShopEditPayload(String action, String category, String extraData,
                           String tradeType, int price, int index,
                           boolean requireOp, String icon, int quantity, String customName,
                           @Nullable String barterItemId, int barterItemQty) {
        // Barter form: takes the barter item and its quantity; nbt stays null and all strict flags
        // false.
        this(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName,
             barterItemId, barterItemQty, false, null, false, null, false);
    }

    /** 包含 strictMatch 和 nbt, barterOfferStrict/barterOfferNbt 默认 false/null */
    public ShopEditPayload(String action, String category, String extraData,
                           String tradeType, int price, int index,
                           boolean requireOp, String icon, int quantity, String customName,
                           @Nullable String barterItemId, int barterItemQty,
                           boolean strictMatch, @Nullable String nbt) {
        // Adds strictMatch and nbt; offer strictness and offer nbt default to false and null,
        // goods strictness to false.
        this(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName,
                barterItemId, barterItemQty, strictMatch, nbt, false, null, false);
    }

    /** 包含 barterOfferStrict/barterOfferNbt, barterGoodsStrict 默认 false */
    public ShopEditPayload(String action, String category, String extraData,
                           String tradeType, int price, int index,
                           boolean requireOp, String icon, int quantity, String customName,
                           @Nullable String barterItemId, int barterItemQty,
                           boolean strictMatch, @Nullable String nbt,
                           boolean barterOfferStrict, @Nullable String barterOfferNbt) {
        // Adds offer strictness and offer nbt; only barterGoodsStrict is left at its default of
        // false.
        this(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName,
                barterItemId, barterItemQty, strictMatch, nbt, barterOfferStrict, barterOfferNbt, false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server-side handler; every accepted action ends with the same reply packet unless an XP
     * amount fails to parse.
     */
    public static void handle(ShopEditPayload payload, IPayloadContext context) {
        // enqueueWork defers the lambda to the main thread, so ShopConfig and the player are
        // touched there and not on the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // A missing player or one below permission level 2 is dropped silently, with no reply.
            if (player == null || !player.hasPermissions(2)) return;

            // Category named in the reply; actions that create or rename a category point it at
            // the new name.
            String resultCategory = payload.category();

            switch (payload.action()) {
                case "add_category" -> {
                    ShopConfig.addCategory(payload.extraData());
                    resultCategory = payload.extraData();
                }
                // resultCategory keeps the removed name; if getCategory then returns null, the
                // reply carries an empty list.
                case "remove_category" -> {
                    ShopConfig.removeCategory(payload.category());
                }
                case "rename_category" -> {
                    ShopConfig.renameCategory(payload.category(), payload.extraData());
                    resultCategory = payload.extraData();
                }
                case "move_category_up" -> ShopConfig.moveCategoryUp(payload.category());
                case "move_category_down" -> ShopConfig.moveCategoryDown(payload.category());
                case "add_item" -> {
                    ResourceLocation itemId = ResourceLocation.tryParse(payload.extraData());
                    // tryParse returns null for an invalid id; then nothing is added, but the
                    // reply below is still sent.
                    if (itemId != null) {
                        // "sell" in any letter case gives SELL; every other text, including empty,
                        // gives BUY.
                        ShopEntry.TradeType type = "sell".equalsIgnoreCase(payload.tradeType())
                                ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
                        // Zero or negative quantities become 1, e.g. 0 → 1, -3 → 1, 5 → 5.
                        int qty = payload.quantity() > 0 ? payload.quantity() : 1;
                        // Built with kind "item", empty command text and requireOp false; price,
                        // custom name, strictMatch and nbt come from the payload.
                        ShopConfig.addItem(payload.category(),
                                new ShopEntry(itemId, type, payload.price(),
                                        "item", "", false, qty, payload.customName(),
                                        null, 1, null, null, payload.strictMatch(),
                                        payload.nbt()));
                    }
                }
                // Builds the same entry as add_item but hands it to updateItem at the given index
                // instead of appending.
                case "edit_item" -> {
                    ResourceLocation itemId = ResourceLocation.tryParse(payload.extraData());
                    if (itemId != null) {
                        ShopEntry.TradeType type = "sell".equalsIgnoreCase(payload.tradeType())
                                ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
                        int qty = payload.quantity() > 0 ? payload.quantity() : 1;
                        ShopConfig.updateItem(payload.category(), payload.index(),
                                new ShopEntry(itemId, type, payload.price(),
                                        "item", "", false, qty, payload.customName(),
                                        null, 1, null, null, payload.strictMatch(),
                                        payload.nbt()));
                    }
                }
                // For barter entries price carries the goods quantity and quantity carries the
                // offered item's quantity. Example: price 4, quantity 0 gives goodsQty 4 and
                // offerQty 1.
                case "add_barter_item", "edit_barter_item" -> {
                    ResourceLocation goodsId = ResourceLocation.tryParse(payload.extraData());
                    ResourceLocation offerId = payload.barterItemId() != null
                            ? ResourceLocation.tryParse(payload.barterItemId()) : null;
                    // Both ids must parse, and a null barterItemId counts as unparsed; otherwise
                    // nothing changes.
                    if (goodsId != null && offerId != null) {
                        int goodsQty = payload.price() > 0 ? payload.price() : 1;
                        int offerQty = payload.quantity() > 0 ? payload.quantity() : 1;
                        // Stored as SELL with price 0 and kind "barter"; strictMatch is passed as
                        // false here, while offer strictness, offer nbt and goods strictness come
                        // from the payload.
                        ShopEntry entry = new ShopEntry(goodsId, ShopEntry.TradeType.SELL, 0,
                                "barter", "", false, goodsQty, payload.customName(),
                                offerId, offerQty,
                                null, null, false, payload.nbt(),
                                payload.barterOfferStrict(), payload.barterOfferNbt(),
                                payload.barterGoodsStrict());
                        // One case label serves both actions; the action string alone picks
                        // replace at index or append.
                        if ("edit_barter_item".equals(payload.action())) {
                            ShopConfig.updateItem(payload.category(), payload.index(), entry);
                        } else {
                            ShopConfig.addItem(payload.category(), entry);
                        }
                    }
                }
                // extraData must be a decimal integer for the XP amount; price is passed as
                // ShopEntry.xp's second argument.
                case "edit_xp" -> {
                    int amount;
                    // return leaves the whole lambda, not just the switch, so a bad number also
                    // skips the reply packet.
                    try { amount = Integer.parseInt(payload.extraData()); }
                    catch (NumberFormatException e) { return; }
                    ShopConfig.updateItem(payload.category(), payload.index(),
                            ShopEntry.xp(amount, payload.price()));
                }
                case "remove_item" -> {
                    ShopConfig.removeItem(payload.category(), payload.index());
                }
                case "move_item_up" -> ShopConfig.moveItemUp(payload.category(), payload.index());
                case "move_item_down" -> ShopConfig.moveItemDown(payload.category(), payload.index());
                // extraData is the command text and icon names the displayed item; the type is
                // fixed to BUY and quantity to 1, while price and requireOp come from the payload.
                case "add_command" -> {
                    ResourceLocation iconRl = ResourceLocation.tryParse(payload.icon());
                    if (iconRl == null) {
                        // An icon that does not parse falls back to minecraft:command_block, so a
                        // command entry always has an icon id.
                        iconRl = ResourceLocation.withDefaultNamespace("command_block");
                    }
                    ShopEntry entry = new ShopEntry(iconRl,
                            ShopEntry.TradeType.BUY, payload.price(),
                            "command", payload.extraData(),
                            payload.requireOp(), 1,
                            payload.customName(), null, 1, null, null);
                    ShopConfig.addItem(payload.category(), entry);
                }
                // Same entry as add_command, passed to updateItem at the given index.
                case "edit_command" -> {
                    ResourceLocation iconRl = ResourceLocation.tryParse(payload.icon());
                    if (iconRl == null) {
                        iconRl = ResourceLocation.withDefaultNamespace("command_block");
                    }
                    ShopEntry entry = new ShopEntry(iconRl,
                            ShopEntry.TradeType.BUY, payload.price(),
                            "command", payload.extraData(),
                            payload.requireOp(), 1,
                            payload.customName(), null, 1, null, null);
                    ShopConfig.updateItem(payload.category(), payload.index(), entry);
                }
                // Same parsing as edit_xp; a non-numeric amount returns before anything is added
                // and no reply is sent.
                case "add_xp" -> {
                    int amount;
                    try { amount = Integer.parseInt(payload.extraData()); }
                    catch (NumberFormatException e) { return; }
                    ShopConfig.addItem(payload.category(),
                            ShopEntry.xp(amount, payload.price()));
                }
                case "copy_item" -> {
                    List<ShopEntry> cat = ShopConfig.getCategory(payload.category());
                    // The index must lie in [0, size): with three entries, 0 to 2 are accepted.
                    // Anything else, or a missing category, changes nothing.
                    if (cat != null && payload.index() >= 0 && payload.index() < cat.size()) {
                        ShopEntry original = cat.get(payload.index());
                        // The entry object found at that index is appended to the end of the same
                        // category.
                        ShopConfig.addItem(payload.category(), original);
                    }
                }
                case "copy_category" -> {
                    List<ShopEntry> source = ShopConfig.getCategory(payload.category());
                    if (source != null) {
                        // The copy's name is the source name plus the fixed suffix shown; the
                        // entries are then added one by one in source order.
                        String newName = payload.category() + " - 副本";
                        ShopConfig.addCategory(newName);
                        for (ShopEntry entry : source) {
                            ShopConfig.addItem(newName, entry);
                        }
                        // The reply switches to the copy, but only when the source category
                        // existed.
                        resultCategory = newName;
                    }
                }
                // Unknown actions change nothing but still get the reply below.
                default -> {
                }
            }

            // 发回数据
            if (player instanceof ServerPlayer sp) {
                // The reply holds resultCategory's entries (an empty list if none), the player's
                // balance, all category names and TradeLimitTracker.snapshotUsed for these
                // entries, this category and the player's UUID.
                List<ShopEntry> entries = ShopConfig.getCategory(resultCategory);
                int balance = SyveLixEconomy.getBalance(sp);
                PacketDistributor.sendToPlayer(sp,
                        new ShopDataPayload(resultCategory,
                                entries != null ? entries : List.of(),
                                balance,
                                ShopConfig.getCategoryNames(),
                                TradeLimitTracker.snapshotUsed(entries, resultCategory, sp.getUUID())));
            }
        });
    }
}
