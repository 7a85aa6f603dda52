/*
 * Client-to-server request that changes the sending player's own shop list. The codec writes
 * action, index, item id, price, quantity, custom name, market position, trade type name, an
 * optional barter id behind a presence flag and the barter quantity, and reads them back in that
 * order. handle runs the change on the server thread, takes the owner UUID from the connection's
 * player rather than from the payload, and dispatches on the action string to PlayerShopConfig;
 * unknown actions do nothing. The market position is decoded but handle does not read it.
 */
package com.syvelix.mod.playershop.network;

import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server. Edit/add/remove own shop items.
 * barterItemId/barterItemQty are used by 物交物 entries.
 */
public record PlayerShopEditPayload(
    String action,
    int index,
    ResourceLocation itemId,
    int price,
    int quantity,
    String customName,
    BlockPos marketPos,
    ShopEntry.TradeType tradeType,
    ResourceLocation barterItemId,
    int barterItemQty
) implements CustomPacketPayload {

    public static final Type<PlayerShopEditPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_edit"));

    public static final StreamCodec<FriendlyByteBuf, PlayerShopEditPayload> CODEC =
        StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.action());
                buf.writeVarInt(payload.index());
                buf.writeResourceLocation(payload.itemId());
                buf.writeVarInt(payload.price());
                buf.writeVarInt(payload.quantity());
                buf.writeUtf(payload.customName());
                buf.writeBlockPos(payload.marketPos());
                buf.writeUtf(payload.tradeType().name());
                // The presence flag lets a null barter id travel without writing a resource
                // location.
                buf.writeBoolean(payload.barterItemId() != null);
                if (payload.barterItemId() != null) {
                    buf.writeResourceLocation(payload.barterItemId());
                }
                buf.writeVarInt(payload.barterItemQty());
            },
            buf -> {
                String action = buf.readUtf();
                int index = buf.readVarInt();
                var itemId = buf.readResourceLocation();
                int price = buf.readVarInt();
                int quantity = buf.readVarInt();
                String customName = buf.readUtf();
                var mp = buf.readBlockPos();
                // valueOf throws for an unknown trade type name, failing the decode.
                var tt = ShopEntry.TradeType.valueOf(buf.readUtf());
                boolean hasBarter = buf.readBoolean();
                var barterId = hasBarter ? buf.readResourceLocation() : null;
                int barterQty = buf.readVarInt();
                return new PlayerShopEditPayload(action, index, itemId, price, quantity, customName, mp, tt, barterId, barterQty);
            }
        );

    /** 不带 barter 参数的构造函数 */
    public PlayerShopEditPayload(String action, int index, ResourceLocation itemId,
                                  int price, int quantity, String customName, BlockPos marketPos,
                                  ShopEntry.TradeType tradeType) {
        // Ordinary item edits get no barter item and a barter quantity of 1.
        this(action, index, itemId, price, quantity, customName, marketPos, tradeType, null, 1);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerShopEditPayload payload, IPayloadContext context) {
        // enqueueWork runs the edit on the server's main thread instead of the network thread.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server-side player is handled, and the shop edited is always the one keyed by
            // the sender's UUID.
            if (player instanceof ServerPlayer sp) {
                UUID uuid = sp.getUUID();
                switch (payload.action()) {
                    case "add_item" -> {
                        // A negative price or quantity drops the request without any change.
                        if (payload.price() >= 0 && payload.quantity() >= 0) {
                            var entry = ShopEntry.item(payload.itemId(), payload.tradeType(), payload.price(), payload.quantity(), payload.customName());
                            PlayerShopConfig.addItem(uuid, entry);
                        }
                    }
                    case "edit_item" -> {
                        if (payload.price() >= 0 && payload.quantity() >= 0) {
                            var entry = ShopEntry.item(payload.itemId(), payload.tradeType(), payload.price(), payload.quantity(), payload.customName());
                            PlayerShopConfig.updateItem(uuid, payload.index(), entry);
                        }
                    }
                    // Barter fields are remapped: price becomes the goods count and quantity the
                    // barter item count, each forced to at least 1, with stored price 0 and trade
                    // type SELL; e.g. price 0 and quantity 5 stores 1 goods for 5 barter items.
                    case "add_barter_item" -> {
                        // 物交物条目：itemId=目标商品, price=目标数量, quantity=交换物品数量, barterItemId=交换物品
                        if (payload.barterItemId() != null) {
                            var barter = new ShopEntry(payload.itemId(), ShopEntry.TradeType.SELL, 0, "barter", "", false,
                                payload.price() > 0 ? payload.price() : 1, payload.customName(),
                                payload.barterItemId(), payload.quantity() > 0 ? payload.quantity() : 1);
                            PlayerShopConfig.addItem(uuid, barter);
                        }
                    }
                    // Same mapping as add_barter_item, but replacing the entry at index.
                    case "edit_barter_item" -> {
                        if (payload.barterItemId() != null) {
                            var barter = new ShopEntry(payload.itemId(), ShopEntry.TradeType.SELL, 0, "barter", "", false,
                                payload.price() > 0 ? payload.price() : 1, payload.customName(),
                                payload.barterItemId(), payload.quantity() > 0 ? payload.quantity() : 1);
                            PlayerShopConfig.updateItem(uuid, payload.index(), barter);
                        }
                    }
                    case "remove_item" -> PlayerShopConfig.removeItem(uuid, payload.index());
                    case "copy_item" -> {
                        // Duplicate (including barter data)
                        var info = PlayerShopConfig.getShop(uuid);
                        // The index is checked against the current list, so an out-of-range index
                        // copies nothing; the existing entry object is appended again, barter
                        // fields included.
                        if (payload.index() >= 0 && payload.index() < info.items().size()) {
                            ShopEntry src = (ShopEntry) info.items().get(payload.index());
                            PlayerShopConfig.addItem(uuid, src);
                        }
                    }
                    // Reordering passes only the index; the index value is forwarded to
                    // PlayerShopConfig without being checked here.
                    case "move_item_up" -> PlayerShopConfig.moveItemUp(uuid, payload.index());
                    case "move_item_down" -> PlayerShopConfig.moveItemDown(uuid, payload.index());
                    default -> {}
                }
            }
        });
    }
}
