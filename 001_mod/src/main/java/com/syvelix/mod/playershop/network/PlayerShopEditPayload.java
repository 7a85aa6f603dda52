/*
 * Carries a client request to change a player shop and applies it on the server. The record holds
 * an action name, an entry index, item and barter fields, an optional target owner and match
 * options; the shorter constructors fill the rest with defaults (no barter item, barter count 1,
 * no target, non-strict matching, no NBT). The codec writes the fields in a fixed order, with
 * presence flags for nullable ids and empty strings for null NBT. handle queues work that picks
 * which owner's shop to change, either the sender's or, for an operator in admin edit mode, the
 * target's, and then dispatches on the action name to PlayerShopConfig add, update, remove, copy
 * and move calls.
 */
package com.syvelix.mod.playershop.network;

import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * index is read only by the edit, remove, copy and move actions, and marketPos is encoded but not
 * read by handle. For barter actions handle reinterprets price and quantity, as described where
 * the barter entry is built.
 */
public record PlayerShopEditPayload(String action, int index,
                                    ResourceLocation itemId, int price, int quantity, String customName,
                                    BlockPos marketPos,
                                    ShopEntry.TradeType tradeType,
                                    ResourceLocation barterItemId,
                                    int barterItemQty,
                                    UUID targetUuid,
                                    boolean strictMatch,
                                    String nbt,
                                    boolean barterOfferStrict,
                                    String barterOfferNbt,
                                    boolean barterGoodsStrict) implements CustomPacketPayload {

    /**
     * Plain item form: no barter item, barter count 1, no target owner, non-strict matching and no
     * NBT.
     */
    public PlayerShopEditPayload(String action, int index,
                                 ResourceLocation itemId, int price, int quantity, String customName,
                                 BlockPos marketPos, ShopEntry.TradeType tradeType) {
        this(action, index, itemId, price, quantity, customName, marketPos, tradeType, null, 1, null, false, null, false, null, false);
    }

    public PlayerShopEditPayload(String action, int index,
                                 ResourceLocation itemId, int price, int quantity, String customName,
                                 BlockPos marketPos, ShopEntry.TradeType tradeType, ResourceLocation barterItemId, int barterItemQty) {
        this(action, index, itemId, price, quantity, customName, marketPos, tradeType, barterItemId, barterItemQty, null, false, null, false, null, false);
    }

    /**
     * Barter form that also names a target owner; matching options stay off and NBT stays null.
     */
    public PlayerShopEditPayload(String action, int index,
                                 ResourceLocation itemId, int price, int quantity, String customName,
                                 BlockPos marketPos, ShopEntry.TradeType tradeType, ResourceLocation barterItemId, int barterItemQty, UUID targetUuid) {
        this(action, index, itemId, price, quantity, customName, marketPos, tradeType, barterItemId, barterItemQty, targetUuid, false, null, false, null, false);
    }

    /**
     * Non-barter form with a target owner and goods matching options; barter item stays null with
     * count 1.
     */
    public PlayerShopEditPayload(String action, int index,
                                 ResourceLocation itemId, int price, int quantity, String customName,
                                 BlockPos marketPos, ShopEntry.TradeType tradeType,
                                 UUID targetUuid, boolean strictMatch, String nbt) {
        this(action, index, itemId, price, quantity, customName, marketPos, tradeType, null, 1, targetUuid, strictMatch, nbt, false, null, false);
    }

    /**
     * goodsNbt fills the nbt component while strictMatch is fixed to false; the barter offer
     * options are passed through.
     */
    public PlayerShopEditPayload(String action, int index,
                                 ResourceLocation itemId, int price, int quantity, String customName,
                                 BlockPos marketPos, ShopEntry.TradeType tradeType, ResourceLocation barterItemId, int barterItemQty, UUID targetUuid,
                                 String goodsNbt, boolean barterOfferStrict, String barterOfferNbt, boolean barterGoodsStrict) {
        this(action, index, itemId, price, quantity, customName, marketPos, tradeType, barterItemId, barterItemQty, targetUuid, false, goodsNbt, barterOfferStrict, barterOfferNbt, barterGoodsStrict);
    }
    /**
     * Channel identifier "syvelix:player_shop_edit", which must match on client and server.
     */
    public static final CustomPacketPayload.Type<PlayerShopEditPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_edit"));

    public static final StreamCodec<FriendlyByteBuf, PlayerShopEditPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.action());
                buf.writeVarInt(payload.index());
                // itemId, customName and marketPos have no presence flag, so the reader always
                // expects a value for each.
                buf.writeResourceLocation(payload.itemId());
                buf.writeVarInt(payload.price());
                buf.writeVarInt(payload.quantity());
                buf.writeUtf(payload.customName());
                buf.writeBlockPos(payload.marketPos());
                // Sent by enum name; the reader's valueOf throws if the name is unknown on the
                // receiving side.
                buf.writeUtf(payload.tradeType().name());
                if (payload.barterItemId() != null) {
                    buf.writeBoolean(true);
                    buf.writeResourceLocation(payload.barterItemId());
                } else {
                    buf.writeBoolean(false);
                }
                buf.writeVarInt(payload.barterItemQty());
                // The target is a presence flag followed by its two 64-bit halves; the reader
                // rebuilds it with new UUID(most, least).
                buf.writeBoolean(payload.targetUuid() != null);
                if (payload.targetUuid() != null) {
                    buf.writeLong(payload.targetUuid().getMostSignificantBits());
                    buf.writeLong(payload.targetUuid().getLeastSignificantBits());
                }
                buf.writeBoolean(payload.strictMatch());
                // A null NBT is sent as "" and read back as null, so an empty NBT string also
                // arrives as null.
                buf.writeUtf(payload.nbt() != null ? payload.nbt() : "");
                buf.writeBoolean(payload.barterOfferStrict());
                buf.writeUtf(payload.barterOfferNbt() != null ? payload.barterOfferNbt() : "");
                buf.writeBoolean(payload.barterGoodsStrict());
            },
            buf -> {
                String action = buf.readUtf();
                int index = buf.readVarInt();
                ResourceLocation itemId = buf.readResourceLocation();
                int price = buf.readVarInt();
                int quantity = buf.readVarInt();
                String customName = buf.readUtf();
                BlockPos mp = buf.readBlockPos();
                ShopEntry.TradeType tt = ShopEntry.TradeType.valueOf(buf.readUtf());
                boolean hasBarter = buf.readBoolean();
                ResourceLocation barterId = hasBarter ? buf.readResourceLocation() : null;
                int barterQty = buf.readVarInt();
                boolean hasTarget = buf.readBoolean();
                UUID target = hasTarget ? new UUID(buf.readLong(), buf.readLong()) : null;
                boolean strictMatch = buf.readBoolean();
                String nbt = buf.readUtf();
                String realNbt = nbt.isEmpty() ? null : nbt;
                boolean barterOfferStrict = buf.readBoolean();
                String barterOfferNbt = buf.readUtf();
                String realOfferNbt = barterOfferNbt.isEmpty() ? null : barterOfferNbt;
                boolean barterGoodsStrict = buf.readBoolean();
                return new PlayerShopEditPayload(action, index, itemId, price, quantity, customName, mp, tt, barterId, barterQty, target, strictMatch, realNbt, barterOfferStrict, realOfferNbt, barterGoodsStrict);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Server-side entry point; it reads only the payload and the sending player, and all shop
     * changes go through PlayerShopConfig.
     */
    public static void handle(PlayerShopEditPayload payload, IPayloadContext context) {
        // enqueueWork runs the body on the main game thread rather than the network thread, so the
        // PlayerShopConfig calls do not run concurrently with game logic.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server player is acted on; on any other player the request is ignored.
            if (player instanceof ServerPlayer sp) {
                // All three conditions are needed to edit someone else's shop: a target that is
                // not the sender, permission level 2 or higher, and admin edit mode enabled. For
                // example, an operator sending another player's UUID while admin mode is off ends
                // up editing their own shop.
                boolean isAdminTarget = payload.targetUuid() != null
                        && !payload.targetUuid().equals(sp.getUUID())
                        && sp.hasPermissions(2)
                        && PlayerShopConfig.isAdminEditMode();

                // Every action below works on this uuid, so a non-admin request with a target
                // still changes only the sender's shop.
                UUID uuid = isAdminTarget ? payload.targetUuid() : sp.getUUID();

                // An action string with no matching case falls through and changes nothing.
                switch (payload.action()) {
                    case "add_item" -> {
                        // return leaves only the queued lambda; the sender gets a red chat message
                        // and no entry is added.
                        if (PlayerShopConfig.isItemBlacklisted(payload.itemId())) {
                            sp.sendSystemMessage(Component.literal("§c该物品已被管理员加入黑名单，无法添加为商品"));
                            return;
                        }
                        // Prices below 1 are raised to 1, for example 0 or -5 become 1; quantities
                        // of 0 or less likewise become 1 on the next line.
                        int price = Math.max(1, payload.price());
                        // Builds a plain "item" entry with empty extra data, requireOp false, no
                        // barter item (count 1) and no quest requirement.
                        ShopEntry entry = new ShopEntry(payload.itemId(), payload.tradeType(), price, "item", "", false, payload.quantity() > 0 ? payload.quantity() : 1, payload.customName(), (ResourceLocation) null, 1, null, null, payload.strictMatch(), payload.nbt());
                        PlayerShopConfig.addItem(uuid, entry);
                    }
                    case "edit_item" -> {
                        if (PlayerShopConfig.isItemBlacklisted(payload.itemId())) {
                            sp.sendSystemMessage(Component.literal("§c该物品已被管理员加入黑名单，无法添加为商品"));
                            return;
                        }
                        int price = Math.max(1, payload.price());
                        ShopEntry entry = new ShopEntry(payload.itemId(), payload.tradeType(), price, "item", "", false, payload.quantity() > 0 ? payload.quantity() : 1, payload.customName(), (ResourceLocation) null, 1, null, null, payload.strictMatch(), payload.nbt());
                        // Same checks and entry as add_item, but replaces the entry at index
                        // instead of appending a new one.
                        PlayerShopConfig.updateItem(uuid, payload.index(), entry);
                    }
                    case "add_barter_item" -> {
                        // Without a barter item both barter actions do nothing and send no
                        // message.
                        if (payload.barterItemId() != null) {
                            // Both the goods item and the item asked in exchange are checked
                            // against the blacklist.
                            if (PlayerShopConfig.isItemBlacklisted(payload.itemId()) || PlayerShopConfig.isItemBlacklisted(payload.barterItemId())) {
                                sp.sendSystemMessage(Component.literal("§c该物品已被管理员加入黑名单，无法添加为商品"));
                                return;
                            }
                            // For barter entries price holds the goods count and quantity holds
                            // the barter item count; the stored price is 0 and the trade type is
                            // forced to SELL. For example, price 3 and quantity 0 give 3 goods for
                            // 1 barter item. strictMatch is fixed to false here.
                            ShopEntry barter = new ShopEntry(payload.itemId(), ShopEntry.TradeType.SELL, 0, "barter", "", false, payload.price() > 0 ? payload.price() : 1, payload.customName(), payload.barterItemId(), payload.quantity() > 0 ? payload.quantity() : 1, null, null, false, payload.nbt(), payload.barterOfferStrict(), payload.barterOfferNbt(), payload.barterGoodsStrict());
                            PlayerShopConfig.addItem(uuid, barter);
                        }
                    }
                    case "edit_barter_item" -> {
                        if (payload.barterItemId() != null) {
                            if (PlayerShopConfig.isItemBlacklisted(payload.itemId()) || PlayerShopConfig.isItemBlacklisted(payload.barterItemId())) {
                                sp.sendSystemMessage(Component.literal("§c该物品已被管理员加入黑名单，无法添加为商品"));
                                return;
                            }
                            ShopEntry barter = new ShopEntry(payload.itemId(), ShopEntry.TradeType.SELL, 0, "barter", "", false, payload.price() > 0 ? payload.price() : 1, payload.customName(), payload.barterItemId(), payload.quantity() > 0 ? payload.quantity() : 1, null, null, false, payload.nbt(), payload.barterOfferStrict(), payload.barterOfferNbt(), payload.barterGoodsStrict());
                            // Same barter entry as the add case, written over the entry at index.
                            PlayerShopConfig.updateItem(uuid, payload.index(), barter);
                        }
                    }
                    case "remove_item" -> PlayerShopConfig.removeItem(uuid, payload.index());
                    case "copy_item" -> {
                        // The index is bounds-checked here against the shop's current item list,
                        // and the existing entry is passed to addItem as the copy.
                        PlayerShopConfig.PlayerShopInfo info = PlayerShopConfig.getShop(uuid);
                        if (payload.index() >= 0 && payload.index() < info.items().size()) {
                            PlayerShopConfig.addItem(uuid, info.items().get(payload.index()));
                        }
                    }
                    // Reordering is delegated entirely to PlayerShopConfig with the raw index.
                    case "move_item_up" -> PlayerShopConfig.moveItemUp(uuid, payload.index());
                    case "move_item_down" -> PlayerShopConfig.moveItemDown(uuid, payload.index());
                }
            }
        });
    }
}
