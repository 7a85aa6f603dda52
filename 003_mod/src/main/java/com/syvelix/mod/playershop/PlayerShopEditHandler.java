/*
 * Applies one shop-edit packet from a player to the stored shop data. First it picks whose shop to
 * change, then it rejects add and edit actions that involve a blacklisted item or barter item.
 * Finally it dispatches on the action string to the matching PlayerShopConfig mutator. Those
 * mutators only raise the dirty flag, and the data reaches disk when PlayerShopConfig.flushSave
 * runs.
 */
package com.syvelix.mod.playershop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerShopEditHandler {

    /**
     * An empty or unparsable string yields null, meaning the entry has no NBT, instead of raising
     * an error.
     */
    private static CompoundTag parseNbt(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return TagParser.m_129359_(s); } catch (Exception ignored) { return null; }
    }

    private static ShopEntry buildItemEntry(ModNetwork.PlayerShopEditPacket msg) {
        // A quantity of 0 or below becomes 1.
        return ShopEntry.itemWithNbt(msg.itemId(), msg.tradeType(), msg.price(),
                msg.quantity() > 0 ? msg.quantity() : 1, msg.customName(),
                parseNbt(msg.nbt()), msg.strictMatch());
    }

    private static ShopEntry buildBarterEntry(ModNetwork.PlayerShopEditPacket msg) {
        // A barter entry has price 0 and trade type SELL. The packet's price becomes the quantity
        // of the item received and its quantity becomes the barter item quantity, each raised to
        // at least 1. For example, price 4 with quantity 0 gives 4 items for 1 barter item.
        return new ShopEntry(msg.itemId(), ShopEntry.TradeType.SELL, 0, "barter", "", false,
                msg.price() > 0 ? msg.price() : 1, msg.customName(), msg.barterItemId(),
                msg.quantity() > 0 ? msg.quantity() : 1, null, null,
                parseNbt(msg.nbt()), msg.strictMatch(),
                parseNbt(msg.barterNbt()), msg.barterStrictMatch());
    }

    public static void handle(ServerPlayer player, ModNetwork.PlayerShopEditPacket msg) {
        UUID uuid = player.m_20148_();
        UUID targetUUID = uuid;
        // Defaults to the sender's own shop. The packet's owner is used only when it differs, the
        // sender passes m_20310_(2) and ShopConfig.isAdminEditEnabled() is true; otherwise the
        // sender's own shop is edited without any message.
        if (msg.targetOwner() != null && !msg.targetOwner().equals(uuid)
                && player.m_20310_(2) && ShopConfig.isAdminEditEnabled()) {
            targetUUID = msg.targetOwner();
        }
        String action = msg.action();
        // A prefix match, so every action that starts with add or edit is checked against the
        // blacklist, including the barter variants.
        if (action.startsWith("add") || action.startsWith("edit")) {
            if (PlayerShopBlacklist.isBlacklisted(msg.itemId())) {
                // The player is told the item is blacklisted, and the method returns before
                // anything changes.
                player.m_213846_(Component.m_237113_("\u00a7c该物品已被管理员加入黑名单"));
                return;
            }
            if (msg.barterItemId() != null && PlayerShopBlacklist.isBlacklisted(msg.barterItemId())) {
                player.m_213846_(Component.m_237113_("\u00a7c该物品已被管理员加入黑名单"));
                return;
            }
        }
        // An action that matches no case changes nothing.
        switch (action) {
            case "add_item" -> {
                // A price below 1 is dropped without a message. The barter cases skip this check
                // because buildBarterEntry sets price to 0.
                if (msg.price() < 1) return;
                PlayerShopConfig.addItem(targetUUID, buildItemEntry(msg));
            }
            case "edit_item" -> {
                if (msg.price() < 1) return;
                PlayerShopConfig.updateItem(targetUUID, msg.index(), buildItemEntry(msg));
            }
            case "add_barter_item" -> {
                // Without a barter item id, nothing is added.
                if (msg.barterItemId() != null) PlayerShopConfig.addItem(targetUUID, buildBarterEntry(msg));
            }
            case "edit_barter_item" -> {
                if (msg.barterItemId() != null) PlayerShopConfig.updateItem(targetUUID, msg.index(), buildBarterEntry(msg));
            }
            case "remove_item" -> PlayerShopConfig.removeItem(targetUUID, msg.index());
            case "copy_item" -> {
                PlayerShopConfig.PlayerShopInfo info = PlayerShopConfig.getShop(targetUUID);
                if (msg.index() >= 0 && msg.index() < info.items().size()) {
                    // Appends the same ShopEntry instance to the end of the list rather than next
                    // to the original. This is possible because the record is not copied.
                    PlayerShopConfig.addItem(targetUUID, info.items().get(msg.index()));
                }
            }
            case "move_item_up" -> PlayerShopConfig.moveItemUp(targetUUID, msg.index());
            case "move_item_down" -> PlayerShopConfig.moveItemDown(targetUUID, msg.index());
            // The new name comes from the packet's customName field.
            case "set_name" -> PlayerShopConfig.setShopName(targetUUID, msg.customName());
        }
    }
}
