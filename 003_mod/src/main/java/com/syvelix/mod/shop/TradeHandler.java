/*
 * Carries out one shop trade for a server player, given an entry and a unit count. It picks a path
 * by entry type: command, xp, barter, and then buy or sell by trade type. Money changes go through
 * SyveLixEconomy, and ModNetwork.sendBalanceToPlayer follows each change. Refusals close the
 * screen with a message key. A barter entry with a null barterItemId falls through to the buy/sell
 * handling.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class TradeHandler {

    public static void executeTrade(ServerPlayer player, ShopEntry entry, int quantity) {
        // A zero or negative quantity ends the trade before any price is computed, and no message
        // is sent.
        if (quantity <= 0) return;
        int totalPrice;
        try {
            // multiplyExact throws on int overflow. For example, a price of 1,000,000 times a
            // quantity of 5,000 is refused with the not-enough-money message instead of being
            // charged as a wrapped value.
            totalPrice = Math.multiplyExact(entry.price(), quantity);
        } catch (ArithmeticException e) {
            ModNetwork.sendCloseScreen(player, "message.syvelix.not_enough_money");
            return;
        }

        // The balance is deducted before extraData is run as a command, so nothing runs when the
        // deduction fails.
        if ("command".equals(entry.entryType())) {
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModNetwork.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModNetwork.sendBalanceToPlayer(player);
            // When requireOp is set, the command runs with a source built from the server source
            // through m_81325_(4). Otherwise it runs with the player's own source.
            if (entry.requireOp()) {
                player.m_20194_().m_129892_().m_230957_(player.m_20194_().m_129893_().m_81325_(4), entry.extraData());
            } else {
                player.m_20194_().m_129892_().m_230957_(player.m_20203_(), entry.extraData());
            }
            return;
        }

        if ("xp".equals(entry.entryType())) {
            int xpPerBottle;
            // A non-numeric extraData ends the trade before any charge, and no message is sent.
            try { xpPerBottle = Integer.parseInt(entry.extraData()); } catch (NumberFormatException e) { return; }
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModNetwork.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModNetwork.sendBalanceToPlayer(player);
            // The product is computed as a long and clamped to the int range. For example,
            // 2,000,000 × 2,000 becomes Integer.MAX_VALUE.
            player.m_6756_((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, (long) xpPerBottle * quantity)));
            return;
        }

        if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
            // Both per-unit counts have a floor of 1, so a zero or negative configured value still
            // means one item per unit.
            int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
            int goodsQtyPerUnit = Math.max(1, entry.quantity());
            int needOffer = offerQtyPerUnit * quantity;

            int available = 0;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (entry.matchesOffer(stack)) available += stack.m_41613_();
            }
            // Partial barters are allowed. With 3 offered per unit and a quantity of 4, 12 items
            // are needed. If 7 are held, 2 units are traded, 6 items are removed and 1 is kept. If
            // fewer than one unit is held, nothing is exchanged and no message is sent.
            int actualOffer = Math.min(needOffer, available);
            if (actualOffer <= 0) {
                ModNetwork.sendCloseScreen(player, "message.syvelix.not_enough_items");
                return;
            }

            // Only whole units are traded; leftover offer items stay in the inventory
            int actualUnits = actualOffer / offerQtyPerUnit;
            int actualGiveOffer = actualUnits * offerQtyPerUnit;

            int toRemove = actualGiveOffer;
            // The inventory is walked in order, taking up to the remaining amount from each
            // matching stack until the whole-unit total has been removed.
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (toRemove <= 0) break;
                if (entry.matchesOffer(stack)) {
                    int r = Math.min(toRemove, stack.m_41613_());
                    stack.m_41774_(r);
                    toRemove -= r;
                }
            }

            ItemStack goodsStack = entry.createStack();
            if (!entry.customName().isEmpty()) {
                goodsStack.m_41714_(Component.m_237113_(entry.customName()));
            }
            int maxGoodsStack = goodsStack.m_41741_();
            int toGiveGoods = actualUnits * goodsQtyPerUnit;
            // Goods are added in chunks no larger than maxGoodsStack. For example, 150 items with
            // a maximum of 64 arrive as 64, 64 and 22.
            while (toGiveGoods > 0) {
                int chunk = Math.min(toGiveGoods, maxGoodsStack);
                player.m_150109_().m_150079_(goodsStack.m_255036_(chunk));
                toGiveGoods -= chunk;
            }
            return;
        }

        if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            int totalItems;
            try {
                totalItems = Math.multiplyExact(quantity, entry.quantity());
            } catch (ArithmeticException e) {
                ModNetwork.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            // As /give does, hand out at most 100 stacks at once
            if (totalItems > 100 * entry.createStack().m_41741_()) {
                ModNetwork.sendCloseScreen(player, "message.syvelix.trade_not_found");
                return;
            }
            // The charge comes only after both checks, so a refused order costs nothing.
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModNetwork.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModNetwork.sendBalanceToPlayer(player);

            ItemStack template = entry.createStack();
            if (!entry.customName().isEmpty()) {
                template.m_41714_(Component.m_237113_(entry.customName()));
            }
            int maxStack = template.m_41741_();
            while (totalItems > 0) {
                int chunk = Math.min(totalItems, maxStack);
                player.m_150109_().m_150079_(template.m_255036_(chunk));
                totalItems -= chunk;
            }
        } else if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            int qtyPerUnit = Math.max(1, entry.quantity());
            int needed = quantity * qtyPerUnit;
            int available = 0;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (entry.matches(stack)) available += stack.m_41613_();
            }
            // The amount is rounded down to whole units. With 10 needed, 4 per unit and 9 held,
            // the minimum is 9, which gives 2 units and 8 items sold.
            int toSell = (Math.min(needed, available) / qtyPerUnit) * qtyPerUnit;
            if (toSell <= 0) {
                ModNetwork.sendCloseScreen(player, "message.syvelix.not_enough_items");
                return;
            }
            int toRemove = toSell;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (toRemove <= 0) break;
                if (entry.matches(stack)) {
                    int r = Math.min(toRemove, stack.m_41613_());
                    stack.m_41774_(r);
                    toRemove -= r;
                }
            }
            int actualQty = toSell / qtyPerUnit;
            // Payment counts only the units actually removed. A non-positive total leaves the
            // balance alone and sends nothing.
            int earned = entry.price() * actualQty;
            if (earned > 0) {
                SyveLixEconomy.addBalance(player, earned);
                ModNetwork.sendBalanceToPlayer(player);
            }
        }
    }
}
