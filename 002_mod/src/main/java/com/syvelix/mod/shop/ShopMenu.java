/*
 * A shop menu with no slots. On the server it sends a category's entries, the player's balance and
 * all category names to the client, and it carries out trades. openCategory records the chosen
 * category and sends a ShopDataPayload. handleTrade checks the entry type in order: barter,
 * command, xp, then legacy BUY or SELL by tradeType. handleTrade does nothing unless the owner is
 * a ServerPlayer. Every path that changes the balance then sends the new balance to the player.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.registry.ModMenuTypes;
import com.syvelix.mod.shop.network.ShopDataPayload;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Shop menu without slots.
 * It sends shop data to the client and carries out trades on the server side.
 */
public class ShopMenu extends AbstractContainerMenu {
    /**
     * The menu owner. The instanceof ServerPlayer checks on this field are what limit payloads and
     * trades to the server side.
     */
    private final Player player;
    /**
     * Empty until openCategory stores a key. Only getCurrentCategory reads it back.
     */
    private String currentCategory = "";

    public ShopMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.SHOP.get(), id);
        // buf is the extra data passed by the menu provider; it is not read
        this.player = playerInv.player;
    }

    public ShopMenu(int id, Inventory playerInv) {
        super(ModMenuTypes.SHOP.get(), id);
        this.player = playerInv.player;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true, with no distance or block check, so the menu is never judged invalid.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to shift-click, so returning EMPTY reports that nothing
        // moved.
        return ItemStack.EMPTY;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    public void openCategory(String categoryKey) {
        this.currentCategory = categoryKey;
        List<ShopEntry> entries = ShopConfig.getCategory(categoryKey);
        // Send balance + shop data to client on server side
        if (player instanceof ServerPlayer serverPlayer) {
            int balance = SyveLixEconomy.getBalance(serverPlayer);
            // A null category lookup is sent as an empty list, so the payload never carries a null
            // entry list.
            PacketDistributor.sendToPlayer(serverPlayer, new ShopDataPayload(categoryKey, entries != null ? entries : java.util.List.of(), balance, ShopConfig.getCategoryNames()));
        }
    }

    public void handleTrade(ShopEntry entry, int quantity) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Unit price times units, for example 5 × 3 = 15. Only the command, xp and BUY paths use
        // it.
        int totalPrice = entry.price() * quantity;

        if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
            // Clamping both per-unit counts to at least 1 keeps the division that computes
            // actualUnits from dividing by zero.
            int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
            int goodsQtyPerUnit = Math.max(1, entry.quantity());
            int needOffer = offerQtyPerUnit * quantity;

            ItemStack offerTemplate = entry.createBarterOfferStack();
            Item offerItem = offerTemplate.getItem();

            int available = 0;
            for (ItemStack stack : serverPlayer.getInventory().items) {
                if (!stack.isEmpty() && stack.is(offerItem)) available += stack.getCount();
            }
            // Worked example with 4 offered per unit and quantity 3, so 12 are needed. If 10 are
            // held, then actualOffer = 10, actualUnits = 2 and actualGiveOffer = 8. All 10 are
            // removed below, and the 2 left over are handed back at the end.
            int actualOffer = Math.min(needOffer, available);
            // If the player holds none of the offer item, the trade changes nothing.
            if (actualOffer <= 0) return;
            int actualUnits = actualOffer / offerQtyPerUnit;
            int actualGiveOffer = actualUnits * offerQtyPerUnit;

            // remove offer items
            int toRemove = actualOffer;
            // This loop removes actualOffer, not actualGiveOffer. The partial-unit excess is taken
            // here and returned after the goods are given.
            for (ItemStack stack : serverPlayer.getInventory().items) {
                if (toRemove <= 0) break;
                if (!stack.isEmpty() && stack.is(offerItem)) {
                    int remove = Math.min(toRemove, stack.getCount());
                    stack.shrink(remove);
                    toRemove -= remove;
                }
            }

            // give goods (respect custom name and max stack size)
            ItemStack goodsStack = entry.createStack();
            if (!entry.customName().isEmpty()) {
                goodsStack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal(entry.customName()));
            }
            int maxGoodsStack = goodsStack.getMaxStackSize();
            // Goods scale with whole units only, so the example above gives 2 × goodsQtyPerUnit
            // items.
            int toGiveGoods = actualUnits * goodsQtyPerUnit;
            // Goods are handed over in pieces no larger than one max stack. For example, 70 items
            // with a max of 64 go out as 64 and then 6.
            while (toGiveGoods > 0) {
                int chunk = Math.min(toGiveGoods, maxGoodsStack);
                serverPlayer.getInventory().placeItemBackInInventory(goodsStack.copyWithCount(chunk));
                toGiveGoods -= chunk;
            }

            // return excess offer items
            int excessOffer = actualOffer - actualGiveOffer;
            if (excessOffer > 0) {
                ItemStack back = offerTemplate.copyWithCount(excessOffer);
                serverPlayer.getInventory().placeItemBackInInventory(back);
            }

        } else if ("command".equals(entry.entryType())) {
            // ===== Command type purchase =====
            if (!SyveLixEconomy.tryDeductBalance(serverPlayer, totalPrice)) {
                return;
            }
            // The new balance is sent after the deduction succeeds and before the command runs.
            ModPayloads.sendBalanceToPlayer(serverPlayer);
            // Execute command
            if (entry.requireOp()) {
                // Requires OP: use server-level permission 4 (highest)
                serverPlayer.getServer().getCommands().performPrefixedCommand(
                        serverPlayer.getServer().createCommandSourceStack().withPermission(4),
                        entry.extraData());
            } else {
                // Without requireOp, the command runs from the player's own command source, so the
                // player's own permission level applies.
                serverPlayer.getServer().getCommands().performPrefixedCommand(
                        serverPlayer.createCommandSourceStack(),
                        entry.extraData());
            }
        } else if ("xp".equals(entry.entryType())) {
            // ===== XP bottle purchase =====
            if (!SyveLixEconomy.tryDeductBalance(serverPlayer, totalPrice)) {
                return;
            }
            ModPayloads.sendBalanceToPlayer(serverPlayer);
            // Parse XP per bottle from extraData
            int xpPerBottle;
            try {
                // extraData holds the XP per bottle as a decimal integer. For example, 7 per
                // bottle with quantity 3 gives 21 points.
                xpPerBottle = Integer.parseInt(entry.extraData());
            } catch (NumberFormatException ex) {
                return;
            }
            int totalXp = xpPerBottle * quantity;
            serverPlayer.giveExperiencePoints(totalXp);
        } else if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            // ===== Normal legacy purchase =====
            // As /give does, hand out at most 100 stacks at once
            if ((long) quantity * entry.quantity() > 100L * entry.createStack().getMaxStackSize()) {
                return;
            }
            if (!SyveLixEconomy.tryDeductBalance(serverPlayer, totalPrice)) {
                return;
            }
            ModPayloads.sendBalanceToPlayer(serverPlayer);

            // Give items to player (respect quantity and max stack size)
            ItemStack template = entry.createStack();
            // Total items equal units times the entry's unit quantity, and they are handed out in
            // max-stack pieces like the barter goods.
            int totalItems = quantity * entry.quantity();
            if (!entry.customName().isEmpty()) {
                template.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal(entry.customName()));
            }
            int maxStack = template.getMaxStackSize();
            while (totalItems > 0) {
                int chunk = Math.min(totalItems, maxStack);
                serverPlayer.getInventory().placeItemBackInInventory(template.copyWithCount(chunk));
                totalItems -= chunk;
            }
        } else if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            // ===== Normal legacy sell = unit quantity × number of units =====
            int qtyPerUnit = Math.max(1, entry.quantity());
            int needed = quantity * qtyPerUnit;
            int available = 0;
            for (ItemStack stack : serverPlayer.getInventory().items) {
                if (!stack.isEmpty() && stack.is(entry.createStack().getItem())) {
                    available += stack.getCount();
                }
            }
            // Rounds down to whole units. For example, with 8 per unit and quantity 2, 16 are
            // needed; if 13 are held, 13 / 8 = 1 unit, so 8 items are sold and 5 remain.
            int toSell = (Math.min(needed, available) / qtyPerUnit) * qtyPerUnit;
            // Selling needs at least one full unit in the inventory.
            if (toSell <= 0) return;

            // Remove items
            int toRemove = toSell;
            // Removal stops once toSell is reached, so later matching stacks are left as they are.
            for (ItemStack stack : serverPlayer.getInventory().items) {
                if (toRemove <= 0) break;
                if (!stack.isEmpty() && stack.is(entry.createStack().getItem())) {
                    int remove = Math.min(toRemove, stack.getCount());
                    stack.shrink(remove);
                    toRemove -= remove;
                }
            }

            // Give money = price × number of units sold
            int actualQty = toSell / qtyPerUnit;
            // Pays per whole unit sold, so the example above earns one unit price.
            int earned = entry.price() * actualQty;
            // A zero or negative result skips the balance change and the balance update.
            if (earned > 0) {
                SyveLixEconomy.addBalance(serverPlayer, earned);
                ModPayloads.sendBalanceToPlayer(serverPlayer);
            }
        }
    }

}
