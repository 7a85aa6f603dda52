/*
 * Runs shop trades on the server for the player who opened this menu. openCategory records the
 * chosen category and sends one ShopDataPacket with that category's entries, the player's balance,
 * all category names and used trade limits. handleTrade carries out one trade on a ShopEntry: it
 * picks a path by entryType (barter, command or xp), and otherwise by tradeType (BUY or SELL).
 * Both methods act only when the held player is a ServerPlayer, so on a client instance they do
 * nothing. Every path that changes the balance through SyveLixEconomy then calls
 * sendBalanceToPlayer.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.registry.ModMenuTypes;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * 商店容器菜单
 */
public class ShopMenu extends AbstractContainerMenu {

    /**
     * Taken from the inventory's f_35978_ field; both trade methods test it with instanceof
     * ServerPlayer before acting.
     */
    private final Player player;
    /**
     * Empty until openCategory runs; handleTrade never reads it, so a trade is not checked against
     * the open category.
     */
    private String currentCategory = "";

    /**
     * The buffer argument is never read, so this constructor builds the same menu as the
     * two-argument one.
     */
    public ShopMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.SHOP.get(), id);
        this.player = playerInv.f_35978_;
    }

    public ShopMenu(int id, Inventory playerInv) {
        super(ModMenuTypes.SHOP.get(), id);
        this.player = playerInv.f_35978_;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    /**
     * 打开指定分类
     */
    public void openCategory(String category) {
        // Set before the ServerPlayer check, so a client-side menu also records the category even
        // though it sends nothing.
        this.currentCategory = category;
        List<ShopEntry> entries = ShopConfig.getCategory(category);
        if (player instanceof ServerPlayer serverPlayer) {
            int balance = SyveLixEconomy.getBalance(serverPlayer);
            // A null entries list is sent as an empty list, but the unmodified value, possibly
            // null, is what snapshotUsed receives.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new ModNetwork.ShopDataPacket(
                        category,
                        entries != null ? entries : List.of(),
                        balance,
                        ShopConfig.getCategoryNames(),
                        TradeLimitTracker.snapshotUsed(
                            entries, category, serverPlayer.m_20148_())
                    ));
        }
    }

    /**
     * 处理交易：兑换、指令、经验、买入或卖出
     */
    public void handleTrade(ShopEntry entry, int quantity) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Used only by the command, xp and BUY paths; for example, price 5 and quantity 3 deduct
        // 15.
        int totalPrice = entry.price() * quantity;

        if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
            // Per-unit amounts below 1 are raised to 1, which keeps the division by
            // offerQtyPerUnit below from dividing by zero.
            int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
            int goodsQtyPerUnit = Math.max(1, entry.quantity());
            int needOffer = offerQtyPerUnit * quantity;

            ItemStack offerTemplate = entry.createBarterOfferStack();

            int available = 0;
            for (ItemStack stack : serverPlayer.m_150109_().f_35974_) {
                if (entry.matchesOffer(stack)) {
                    available += stack.m_41613_();
                }
            }
            // Worked example: barterItemQty 3 and quantity 4 give needOffer 12; with 10 matching
            // items, actualOffer is 10, actualUnits 3, actualGiveOffer 9, and 1 item is refunded
            // later.
            int actualOffer = Math.min(needOffer, available);
            if (actualOffer <= 0) return;

            int actualUnits = actualOffer / offerQtyPerUnit;
            int actualGiveOffer = actualUnits * offerQtyPerUnit;

            // 先扣除全部可用的索要物，不足一份的部分稍后退回
            int toRemove = actualOffer;
            for (ItemStack stack : serverPlayer.m_150109_().f_35974_) {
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
            // Goods are paid only for whole units, so with 3 units of 20 the loop hands out 60
            // items in chunks no larger than m_41741_.
            int toGiveGoods = actualUnits * goodsQtyPerUnit;
            while (toGiveGoods > 0) {
                int chunk = Math.min(toGiveGoods, maxGoodsStack);
                ItemStack give = goodsStack.m_255036_(chunk);
                serverPlayer.m_150109_().m_150079_(give);
                // Any items still left in give after the inventory call are passed to m_36176_
                // rather than dropped from the trade.
                if (!give.m_41619_()) {
                    serverPlayer.m_36176_(give, false);
                }
                toGiveGoods -= chunk;
            }

            // Refund is built from the offer template with the leftover count and follows the same
            // inventory-then-m_36176_ path as the goods.
            int excessOffer = actualOffer - actualGiveOffer;
            if (excessOffer > 0) {
                ItemStack refund = offerTemplate.m_255036_(excessOffer);
                serverPlayer.m_150109_().m_150079_(refund);
                if (!refund.m_41619_()) {
                    serverPlayer.m_36176_(refund, false);
                }
            }
            return;
        }

        if ("command".equals(entry.entryType())) {
            // Deducting first means a failed payment returns before any command runs.
            if (!SyveLixEconomy.tryDeductBalance(serverPlayer, totalPrice)) {
                return;
            }
            // The new balance is sent before the command runs.
            ModNetwork.sendBalanceToPlayer(serverPlayer);

            if (entry.requireOp()) {
                // 以 OP 等级 4 的服务端身份执行指令
                serverPlayer.m_20194_().m_129892_().m_230957_(
                    serverPlayer.m_20194_().m_129893_().m_81325_(4),
                    entry.extraData()
                );
            } else {
                serverPlayer.m_20194_().m_129892_().m_230957_(
                    serverPlayer.m_20203_(),
                    entry.extraData()
                );
            }
            return;
        }

        if ("xp".equals(entry.entryType())) {
            int xpPerBottle;
            try {
                // extraData is parsed before the balance is touched, so a non-numeric value costs
                // the player nothing.
                xpPerBottle = Integer.parseInt(entry.extraData());
            } catch (NumberFormatException e) {
                return;
            }
            if (!SyveLixEconomy.tryDeductBalance(serverPlayer, totalPrice)) {
                return;
            }
            ModNetwork.sendBalanceToPlayer(serverPlayer);
            // Example: extraData "7" and quantity 5 give 35.
            int totalXp = xpPerBottle * quantity;
            serverPlayer.m_6756_(totalXp);
            return;
        }

        if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            // As /give does, hand out at most 100 stacks at once
            if ((long) quantity * entry.quantity() > 100L * entry.createStack().m_41741_()) {
                return;
            }
            if (!SyveLixEconomy.tryDeductBalance(serverPlayer, totalPrice)) {
                return;
            }
            ModNetwork.sendBalanceToPlayer(serverPlayer);

            // Safe to compute as int here because the check above bounds it by 100 times the max
            // stack size.
            int totalItems = quantity * entry.quantity();
            ItemStack template = entry.createStack();
            if (!entry.customName().isEmpty()) {
                template.m_41714_(Component.m_237113_(entry.customName()));
            }
            int maxStack = template.m_41741_();
            // 按最大堆叠数分批发放
            while (totalItems > 0) {
                int chunk = Math.min(totalItems, maxStack);
                ItemStack give = template.m_255036_(chunk);
                serverPlayer.m_150109_().m_150079_(give);
                if (!give.m_41619_()) {
                    serverPlayer.m_36176_(give, false);
                }
                totalItems -= chunk;
            }

        } else if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            int qtyPerUnit = Math.max(1, entry.quantity());
            // Example: 16 items per unit and quantity 3 need 48; with 40 matching items, toSell is
            // 32, actualQty 2, and the player earns price times 2.
            int needed = quantity * qtyPerUnit;

            int available = 0;
            for (ItemStack stack : serverPlayer.m_150109_().f_35974_) {
                if (entry.matches(stack)) {
                    available += stack.m_41613_();
                }
            }
            // 只出售完整的份数
            int toSell = Math.min(needed, available) / qtyPerUnit * qtyPerUnit;
            if (toSell <= 0) return;

            int toRemove = toSell;
            for (ItemStack stack : serverPlayer.m_150109_().f_35974_) {
                if (toRemove <= 0) break;
                if (entry.matches(stack)) {
                    int r = Math.min(toRemove, stack.m_41613_());
                    stack.m_41774_(r);
                    toRemove -= r;
                }
            }

            int actualQty = toSell / qtyPerUnit;
            int earned = entry.price() * actualQty;
            // With a zero price the items are still removed, but the balance is not changed or
            // resent.
            if (earned > 0) {
                SyveLixEconomy.addBalance(serverPlayer, earned);
                ModNetwork.sendBalanceToPlayer(serverPlayer);
            }
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returns the same stack for every index, so shift-clicking in this menu moves nothing.
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Returns true for any player with no further check.
        return true;
    }
}
