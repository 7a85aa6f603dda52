/*
 * Applies one shop-edit request on the server, then replies to the same player with a fresh view
 * of the shop. handle returns early unless m_20310_(2) holds, then dispatches on the action string
 * to ShopConfig's mutators, which mark the config dirty without saving. Along the way it picks
 * resultCategory, the category the reply should show. The reply carries that category's entries,
 * the player's balance, all category names and a TradeLimitTracker usage snapshot. buildItemEntry
 * holds the packet parsing shared by the plain item add and edit actions.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side handler for shop edit packets.
 * All actions require OP level 2+.
 */
public class ShopEditHandler {

    /** Build an item ShopEntry from packet fields (handles quantity, customName, NBT). */
    private static ShopEntry buildItemEntry(ResourceLocation id, ShopEntry.TradeType type,
                                             ModNetwork.ShopEditPacket msg) {
        CompoundTag nbt = null;
        // Null or empty NBT text gives an entry without NBT; text that fails to parse is dropped
        // the same way.
        if (msg.nbt() != null && !msg.nbt().isEmpty()) {
            try { nbt = TagParser.m_129359_(msg.nbt()); } catch (Exception ignored) {}
        }
        // A quantity of 0 or less becomes 1.
        return ShopEntry.itemWithNbt(id, type, msg.price(),
                msg.quantity() > 0 ? msg.quantity() : 1, msg.customName(), nbt, msg.strictMatch());
    }

    public static void handle(ServerPlayer player, ModNetwork.ShopEditPacket msg) {
        // Failing this check ends the call with no reply packet.
        if (!player.m_20310_(2)) return;

        // Default: stay in current category
        String resultCategory = msg.category();

        switch (msg.action()) {
            case "add_category" -> {
                ShopConfig.addCategory(msg.extraData());
                // The reply switches to the named category even when it already existed and
                // nothing was added.
                resultCategory = msg.extraData();
            }
            case "remove_category" -> {
                // resultCategory keeps the removed name, so the reply finds no entries and sends
                // an empty list.
                ShopConfig.removeCategory(msg.category());
            }
            case "rename_category" -> {
                ShopConfig.renameCategory(msg.category(), msg.extraData());
                // resultCategory becomes the new name whether or not renameCategory actually
                // renamed.
                resultCategory = msg.extraData();
            }
            case "move_category_up" -> {
                ShopConfig.moveCategoryUp(msg.category());
                // Stay in the moved category
            }
            case "move_category_down" -> {
                ShopConfig.moveCategoryDown(msg.category());
                // Stay in the moved category
            }
            case "add_item" -> {
                var itemId = ResourceLocation.m_135820_(msg.extraData());
                if (itemId != null) {
                    // Anything other than "sell" in any case, including null, becomes BUY.
                    var tradeType = "sell".equalsIgnoreCase(msg.tradeType()) ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
                    ShopConfig.addItem(msg.category(), buildItemEntry(itemId, tradeType, msg));
                }
            }
            case "edit_item" -> {
                var itemId = ResourceLocation.m_135820_(msg.extraData());
                if (itemId != null) {
                    var tradeType = "sell".equalsIgnoreCase(msg.tradeType()) ? ShopEntry.TradeType.SELL : ShopEntry.TradeType.BUY;
                    // updateItem ignores an unknown category or out-of-range index, and the reply
                    // is still sent.
                    ShopConfig.updateItem(msg.category(), msg.index(), buildItemEntry(itemId, tradeType, msg));
                }
            }
            case "add_barter_item", "edit_barter_item" -> {
                // Shared handler: add and edit build the same barter entry
                var goodsId = ResourceLocation.m_135820_(msg.extraData());
                // Both ids must parse, or nothing is added or changed.
                var offerId = msg.barterItemId() != null ? ResourceLocation.m_135820_(msg.barterItemId()) : null;
                if (goodsId != null && offerId != null) {
                    // For barter the price field carries the goods count and quantity carries the
                    // offered count; for example, price 0 and quantity 3 give goodsQty 1 and
                    // offerQty 3.
                    int goodsQty = msg.price() > 0 ? msg.price() : 1;
                    int offerQty = msg.quantity() > 0 ? msg.quantity() : 1;
                    // Parse NBT for both sides
                    CompoundTag goodsNbt = null;
                    if (msg.nbt() != null && !msg.nbt().isEmpty()) {
                        try { goodsNbt = TagParser.m_129359_(msg.nbt()); } catch (Exception ignored) {}
                    }
                    CompoundTag offerNbt = null;
                    if (msg.barterNbt() != null && !msg.barterNbt().isEmpty()) {
                        try { offerNbt = TagParser.m_129359_(msg.barterNbt()); } catch (Exception ignored) {}
                    }
                    var entry = ShopEntry.barterWithNbt(goodsId, goodsQty, goodsNbt,
                            offerId, offerQty, offerNbt, msg.customName(), msg.strictMatch(), msg.barterStrictMatch());
                    // The action name alone decides between replacing at index and appending.
                    if ("edit_barter_item".equals(msg.action())) {
                        ShopConfig.updateItem(msg.category(), msg.index(), entry);
                    } else {
                        ShopConfig.addItem(msg.category(), entry);
                    }
                }
            }
            case "edit_xp" -> {
                int xpAmount;
                // Non-numeric text returns from handle before the reply at the end, so the client
                // gets no update.
                try { xpAmount = Integer.parseInt(msg.extraData()); } catch (NumberFormatException e) { return; }
                ShopConfig.updateItem(msg.category(), msg.index(), ShopEntry.xp(xpAmount, msg.price()));
            }
            // Invalid indexes are ignored by ShopConfig, and the reply is still sent.
            case "remove_item" -> ShopConfig.removeItem(msg.category(), msg.index());
            case "move_item_up" -> ShopConfig.moveItemUp(msg.category(), msg.index());
            case "move_item_down" -> ShopConfig.moveItemDown(msg.category(), msg.index());
            case "add_command" -> {
                var iconId = ResourceLocation.m_135820_(msg.icon());
                // An icon that does not parse falls back to the command block id.
                if (iconId == null) iconId = new ResourceLocation("minecraft", "command_block");
                ShopConfig.addItem(msg.category(), ShopEntry.command(
                        msg.extraData(), msg.price(), msg.requireOp(), iconId, msg.customName()));
            }
            case "edit_command" -> {
                var eiconId = ResourceLocation.m_135820_(msg.icon());
                if (eiconId == null) eiconId = new ResourceLocation("minecraft", "command_block");
                ShopConfig.updateItem(msg.category(), msg.index(), ShopEntry.command(
                        msg.extraData(), msg.price(), msg.requireOp(), eiconId, msg.customName()));
            }
            case "add_xp" -> {
                int xpAmount;
                try { xpAmount = Integer.parseInt(msg.extraData()); } catch (NumberFormatException e) { return; }
                ShopConfig.addItem(msg.category(), ShopEntry.xp(xpAmount, msg.price()));
            }
            case "copy_item" -> {
                // Duplicate an item to the end of the current category
                var catList = ShopConfig.getCategory(msg.category());
                if (catList != null && msg.index() >= 0 && msg.index() < catList.size()) {
                    var original = catList.get(msg.index());
                    // The same entry object is appended again, not a copy.
                    ShopConfig.addItem(msg.category(), original);
                }
            }
            case "copy_category" -> {
                // Duplicate an entire category with all its items
                var source = ShopConfig.getCategory(msg.category());
                if (source != null) {
                    // If this name already exists, addCategory does nothing and the items are
                    // appended to that existing category.
                    String newName = msg.category() + " - 副本";
                    ShopConfig.addCategory(newName);
                    for (var entry : source) {
                        ShopConfig.addItem(newName, entry);
                    }
                    resultCategory = newName;
                }
            }
            default -> {}
        }

        // Send updated data back to the editor with their current balance
        var entries = ShopConfig.getCategory(resultCategory);
        // Balance is read after the edit, so the reply reflects the current account.
        int balance = SyveLixEconomy.getBalance(player);
        // The snapshot is keyed by category and the player's m_20148_ value; it receives entries
        // even when that is null, while the packet itself gets an empty list.
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ModNetwork.ShopDataPacket(resultCategory, entries != null ? entries : List.of(), balance, ShopConfig.getCategoryNames(),
                        TradeLimitTracker.snapshotUsed(entries, resultCategory, player.m_20148_())));
    }
}
