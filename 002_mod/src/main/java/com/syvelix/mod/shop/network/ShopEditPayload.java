/*
 * Carries a shop-editing command from client to server and applies it to the shop configuration.
 * The codec writes and reads the record's fields in one fixed order, so encode and decode must
 * stay aligned when a field is added. On arrival, handle queues the work, rejects players below
 * permission level 2, and picks a ShopConfig change from the action string. It then sends the
 * sender a ShopDataPayload with the affected category's entries, their balance and the category
 * names.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEntry;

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
 * 商店编辑网络包。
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
        int quantity,       // 物品商品的数量
        String customName,   // 自定义显示名称
        @Nullable String barterItemId,  // 请求的兑换物品ID（物物交换用），add/edit_barter_item 时填充
        int barterItemQty
) implements CustomPacketPayload {
    // 便捷构造器（默认 barterItemId=null, barterItemQty=1）
    public ShopEditPayload(String action, String category, String extraData, String tradeType,
                            int price, int index, boolean requireOp, String icon, int quantity, String customName) {
        this(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName, null, 1);
    }

    /**
     * Channel id syvelix:shop_edit. The receiving side must register the payload under the same id
     * for it to be routed here.
     */
    public static final Type<ShopEditPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "shop_edit")
    );

    /**
     * Fields go out as UTF strings, VarInts and a boolean in declaration order. Decode reads them
     * back in exactly that order, so reordering either method alone corrupts every later field.
     */
    public static final StreamCodec<FriendlyByteBuf, ShopEditPayload> CODEC = new StreamCodec<>() {
        @Override
        public ShopEditPayload decode(FriendlyByteBuf buf) {
            String action = buf.readUtf();
            String category = buf.readUtf();
            String extraData = buf.readUtf();
            String tradeType = buf.readUtf();
            int price = buf.readVarInt();
            int index = buf.readVarInt();
            boolean requireOp = buf.readBoolean();
            String icon = buf.readUtf();
            int quantity = buf.readVarInt();
            String customName = buf.readUtf();
            // The barter id always occupies a slot on the wire, written as an empty string when
            // absent.
            String barterItemId = buf.readUtf();
            int barterItemQty = buf.readVarInt();
            // Turns the empty-string placeholder back into null. A non-null empty id sent by the
            // client therefore also arrives as null.
            String realBarter = barterItemId.isEmpty() ? null : barterItemId;
            return new ShopEditPayload(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName, realBarter, barterItemQty);
        }

        @Override
        public void encode(FriendlyByteBuf buf, ShopEditPayload value) {
            buf.writeUtf(value.action);
            buf.writeUtf(value.category);
            buf.writeUtf(value.extraData);
            buf.writeUtf(value.tradeType);
            buf.writeVarInt(value.price);
            buf.writeVarInt(value.index);
            buf.writeBoolean(value.requireOp);
            buf.writeUtf(value.icon);
            buf.writeVarInt(value.quantity);
            buf.writeUtf(value.customName);
            buf.writeUtf(value.barterItemId != null ? value.barterItemId : "");
            buf.writeVarInt(value.barterItemQty);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ShopEditPayload payload, final IPayloadContext context) {
        // Queued work runs later on the main game thread, so ShopConfig is not changed from the
        // network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Level 2 is the operator threshold. Callers below it are dropped silently and get no
            // refreshed data back.
            if (player == null || !player.hasPermissions(2)) return;

            // Names the category whose contents are pushed back afterwards. Cases that create or
            // rename a category point it at the new name.
            String resultCategory = payload.category();

            // An action string that matches no case changes nothing, but the current data is still
            // sent back.
            switch (payload.action()) {
                case "add_category" -> {
                    ShopConfig.addCategory(payload.extraData());
                    resultCategory = payload.extraData();
                }
                case "remove_category" -> {
                    ShopConfig.removeCategory(payload.category());
                }
                case "rename_category" -> {
                    ShopConfig.renameCategory(payload.category(), payload.extraData());
                    resultCategory = payload.extraData();
                }
                case "move_category_up" -> {
                    ShopConfig.moveCategoryUp(payload.category());
                }
                case "move_category_down" -> {
                    ShopConfig.moveCategoryDown(payload.category());
                }
                case "add_item" -> {
                    // A malformed item id makes tryParse return null, and the action is then
                    // ignored.
                    ResourceLocation id = ResourceLocation.tryParse(payload.extraData());
                    if (id != null) {
                        // Only "sell", in any letter case, gives SELL. Every other value,
                        // including an empty string, gives BUY.
                        ShopEntry.TradeType type = "sell".equalsIgnoreCase(payload.tradeType())
                                ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
                        // A quantity of zero or less is stored as 1. For example, quantity 0
                        // becomes 1, while 8 stays 8.
                        ShopConfig.addItem(payload.category(), ShopEntry.item(id, type, payload.price(),
                                payload.quantity() > 0 ? payload.quantity() : 1, payload.customName()));
                    }
                }
                case "edit_item" -> {
                    ResourceLocation id = ResourceLocation.tryParse(payload.extraData());
                    if (id != null) {
                        ShopEntry.TradeType type = "sell".equalsIgnoreCase(payload.tradeType())
                                ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
                        ShopConfig.updateItem(payload.category(), payload.index(),
                                ShopEntry.item(id, type, payload.price(),
                                payload.quantity() > 0 ? payload.quantity() : 1, payload.customName()));
                    }
                }
                case "add_barter_item", "edit_barter_item" -> {
                    // Both ids must parse. If either is missing or malformed, no entry is added or
                    // updated.
                    ResourceLocation goodsId = ResourceLocation.tryParse(payload.extraData());
                    ResourceLocation offerId = payload.barterItemId() != null
                            ? ResourceLocation.tryParse(payload.barterItemId()) : null;
                    if (goodsId != null && offerId != null) {
                        // 物物交换：价格字段暂存商品数量，数量字段存请求数量
                        int goodsQty = payload.price() > 0 ? payload.price() : 1;
                        int offerQty = payload.quantity() > 0 ? payload.quantity() : 1;
                        // Barter entries are stored as SELL with a money price of 0 and the
                        // "barter" marker. The offered item and its count go in the last two
                        // arguments.
                        ShopEntry entry = new ShopEntry(goodsId, ShopEntry.TradeType.SELL, 0, "barter", "", false,
                                goodsQty, payload.customName(), offerId, offerQty);
                        if ("edit_barter_item".equals(payload.action())) {
                            ShopConfig.updateItem(payload.category(), payload.index(), entry);
                        } else {
                            ShopConfig.addItem(payload.category(), entry);
                        }
                    }
                }
                case "edit_xp" -> {
                    int xpAmount;
                    // Non-numeric XP text returns from the whole queued task, so no refresh packet
                    // is sent in that case.
                    try { xpAmount = Integer.parseInt(payload.extraData()); } catch (NumberFormatException e) { return; }
                    ShopConfig.updateItem(payload.category(), payload.index(),
                            ShopEntry.xp(xpAmount, payload.price()));
                }
                case "remove_item" -> {
                    ShopConfig.removeItem(payload.category(), payload.index());
                }
                case "move_item_up" -> {
                    ShopConfig.moveItemUp(payload.category(), payload.index());
                }
                case "move_item_down" -> {
                    ShopConfig.moveItemDown(payload.category(), payload.index());
                }
                case "add_command" -> {
                    // Falls back to the vanilla command_block id when the icon text does not
                    // parse.
                    ResourceLocation icon = ResourceLocation.tryParse(payload.icon());
                    if (icon == null) icon = ResourceLocation.withDefaultNamespace("command_block");
                    ShopConfig.addItem(payload.category(), ShopEntry.command(payload.extraData(), payload.price(), payload.requireOp(), icon, payload.customName()));
                }
                case "add_xp" -> {
                    int xpAmount;
                    try { xpAmount = Integer.parseInt(payload.extraData()); } catch (NumberFormatException e) { return; }
                    ShopConfig.addItem(payload.category(), ShopEntry.xp(xpAmount, payload.price()));
                }
                case "copy_item" -> {
                    List<ShopEntry> cat = ShopConfig.getCategory(payload.category());
                    // The index is checked against the current list size first, so an out-of-range
                    // index does nothing here.
                    if (cat != null && payload.index() >= 0 && payload.index() < cat.size()) {
                        ShopEntry original = cat.get(payload.index());
                        // The same entry object from that index is appended to the end of the same
                        // category.
                        ShopConfig.addItem(payload.category(), original);
                    }
                }
                case "copy_category" -> {
                    List<ShopEntry> source = ShopConfig.getCategory(payload.category());
                    if (source != null) {
                        // The copy's name is the source name plus a fixed suffix. For example,
                        // "Tools" becomes "Tools - 副本".
                        String newName = payload.category() + " - 副本";
                        ShopConfig.addCategory(newName);
                        // Entries are appended one at a time in source order, so the copy keeps
                        // the original ordering.
                        for (ShopEntry entry : source) {
                            ShopConfig.addItem(newName, entry);
                        }
                        resultCategory = newName;
                    }
                }
            }

            // 推回更新后的商店数据
            if (player instanceof ServerPlayer sp) {
                // For remove_category this looks up the removed name. Whenever the lookup yields
                // null, an empty list is sent instead.
                List<ShopEntry> entries = ShopConfig.getCategory(resultCategory);
                // The current balance is included so the client's display stays in sync after the
                // edit.
                int balance = SyveLixEconomy.getBalance(sp);
                PacketDistributor.sendToPlayer(sp, new ShopDataPayload(resultCategory, entries != null ? entries : List.of(), balance, ShopConfig.getCategoryNames()));
            }
        });
    }
}
