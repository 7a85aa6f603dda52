/*
 * Runs a slotless shop menu in which trades act directly on the player's inventory, balance and
 * experience. openCategory records the chosen category and, on the server, sends the client one
 * payload with that category's entries, the balance, all category names and a snapshot of used
 * trade limits. handleTrade checks entry types in a fixed order: barter, command, xp, then BUY or
 * SELL by trade type. Each balance change it makes is followed by a balance payload to the client.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.registry.ModMenuTypes;
import com.syvelix.mod.shop.network.ShopDataPayload;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Manages the shop menu logic and item data. */
public class ShopMenu extends AbstractContainerMenu {

    private final Player player;
    /**
     * Stays empty until openCategory runs; only the getter reads it.
     */
    private String currentCategory = "";

    /**
     * The buffer is not read; both constructors only capture the player so the trade code can tell
     * server from client.
     */
    public ShopMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.SHOP.get(), containerId);
        this.player = playerInv.player;
    }

    public ShopMenu(int containerId, Inventory playerInv) {
        super(ModMenuTypes.SHOP.get(), containerId);
        this.player = playerInv.player;
    }

    public String getCurrentCategory() {
        return currentCategory;
    }

    public void openCategory(String category) {
        this.currentCategory = category;
        List<ShopEntry> entries = ShopConfig.getCategory(category);
        // On the client the player is not a ServerPlayer, so only the category is stored and
        // nothing is sent.
        if (player instanceof ServerPlayer sp) {
            int balance = SyveLixEconomy.getBalance(sp);
            // A null category from ShopConfig becomes an empty list, so the client always receives
            // a list.
            PacketDistributor.sendToPlayer(sp,
                    new ShopDataPayload(category, entries != null ? entries : List.of(), balance, ShopConfig.getCategoryNames(), TradeLimitTracker.snapshotUsed(entries, category, sp.getUUID())));
        }
    }

    /** 处理交易请求，支持 BUY/SELL/command/xp/barter 五种类型。 */
    public void handleTrade(ShopEntry entry, int quantity) {
        if (!(player instanceof ServerPlayer sp)) return;
        // The command, xp and BUY branches charge this amount; barter ignores it and SELL computes
        // its own earnings; for example, price 5 times quantity 3 is 15.
        int totalPrice = entry.price() * quantity;

        // Barter（物物交换）：用物品换物品，不涉及余额
        if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
            // Both per-unit amounts are clamped to at least 1, so the division below never divides
            // by zero.
            int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
            int goodsQtyPerUnit = Math.max(1, entry.quantity());
            int needOffer = offerQtyPerUnit * quantity;

            // 创建 offer 物品模板，按物品类型匹配玩家物品栏中的实际物品。
            ItemStack offerTemplate = entry.createBarterOfferStack();
            Item offerItem = offerTemplate.getItem();
            int available = 0;
            // Offer items match by item type alone, unlike SELL, which uses matchesStack.
            for (ItemStack stack : sp.getInventory().items) {
                if (!stack.isEmpty() && stack.is(offerItem)) {
                    available += stack.getCount();
                }
            }

            int actualOffer = Math.min(needOffer, available);
            if (actualOffer <= 0) return;

            // 交换次数 = floor(实际可提供 / 每次所需)
            int actualUnits = actualOffer / offerQtyPerUnit;
            int actualGiveOffer = actualUnits * offerQtyPerUnit;
            int toRemove = actualGiveOffer;
            for (ItemStack stack : sp.getInventory().items) {
                if (toRemove <= 0) break;
                if (!stack.isEmpty() && stack.is(offerItem)) {
                    int r = Math.min(toRemove, stack.getCount());
                    stack.shrink(r);
                    toRemove -= r;
                }
            }

            // 给玩家目标物品（按交换次数乘以每次数量）
            ItemStack goodsStack = entry.createStack();
            // The name is set on the template, so every copied chunk carries it.
            if (!entry.customName().isEmpty()) {
                goodsStack.set(DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));
            }
            int maxGoodsStack = goodsStack.getMaxStackSize();
            int toGiveGoods = actualUnits * goodsQtyPerUnit;
            // Goods are split into chunks no larger than the item's max stack size before being
            // placed.
            while (toGiveGoods > 0) {
                int chunk = Math.min(toGiveGoods, maxGoodsStack);
                sp.getInventory().placeItemBackInInventory(goodsStack.copyWithCount(chunk));
                toGiveGoods -= chunk;
            }
            return;
        }

        // Command entries: deduct money and run command
        if ("command".equals(entry.entryType())) {
            // If the balance cannot cover totalPrice, the method stops; otherwise the new balance
            // is sent before the command runs.
            if (!SyveLixEconomy.tryDeductBalance(sp, totalPrice)) return;
            ModPayloads.sendBalanceToPlayer(sp);
            // With requireOp, extraData runs from the server's own source at permission level 4;
            // otherwise it runs as the player with the player's permissions.
            if (entry.requireOp()) {
                sp.getServer().getCommands().performPrefixedCommand(
                        sp.getServer().createCommandSourceStack().withPermission(4),
                        entry.extraData());
            } else {
                sp.getServer().getCommands().performPrefixedCommand(
                        sp.createCommandSourceStack(), entry.extraData());
            }
            return;
        }

        // XP entries: deduct money and give experience
        if ("xp".equals(entry.entryType())) {
            int xpPerBottle;
            // extraData holds XP points per unit; a value that does not parse stops the trade
            // before any money is taken.
            try {
                xpPerBottle = Integer.parseInt(entry.extraData());
            } catch (NumberFormatException e) {
                return; // corrupted config, skip
            }
            if (!SyveLixEconomy.tryDeductBalance(sp, totalPrice)) return;
            ModPayloads.sendBalanceToPlayer(sp);
            // Example: 7 points per bottle times quantity 4 gives 28 points.
            int totalXp = xpPerBottle * quantity;
            sp.giveExperiencePoints(totalXp);
            return;
        }

        if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            // As /give does, hand out at most 100 stacks at once
            if ((long) quantity * entry.quantity() > 100L * entry.createStack().getMaxStackSize()) return;
            if (!SyveLixEconomy.tryDeductBalance(sp, totalPrice)) return;

            // Send updated total balance to client
            ModPayloads.sendBalanceToPlayer(sp);

            // Create ItemStacks from template
            ItemStack template = entry.createStack();
            int totalItems = quantity * entry.quantity();
            if (!entry.customName().isEmpty()) {
                template.set(DataComponents.CUSTOM_NAME,
                        Component.literal(entry.customName()));
            }
            int maxStack = template.getMaxStackSize();
            int remaining = totalItems;
            // Items are handed out in chunks of at most maxStack, the same way as barter goods.
            while (remaining > 0) {
                int chunk = Math.min(remaining, maxStack);
                sp.getInventory().placeItemBackInInventory(template.copyWithCount(chunk));
                remaining -= chunk;
            }
        } else if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            // 出售按 quantity 缩放：每份需要 qtyPerUnit 个物品，最多出售 quantity 份
            int qtyPerUnit = Math.max(1, entry.quantity());
            // Example: 16 per unit and quantity 3 give needed 48; holding 40, toSell becomes 32,
            // so 2 units are paid and 8 items stay.
            int needed = quantity * qtyPerUnit;
            // 先统计玩家库存中所有可用数量并收集引用（用 matchesStack 应用 strict 模式）
            int available = 0;
            // The stacks found while counting are kept so removal touches only stacks that passed
            // matchesStack.
            java.util.List<ItemStack> refs = new java.util.ArrayList<>();
            RegistryAccess access = sp.registryAccess();
            for (ItemStack stack : sp.getInventory().items) {
                if (stack.isEmpty()) continue;
                if (entry.matchesStack(stack, access)) {
                    available += stack.getCount();
                    refs.add(stack);
                }
            }
            // 只扣除整份数量，不足一份的物品保留在玩家库存
            int toSell = (Math.min(needed, available) / qtyPerUnit) * qtyPerUnit;
            if (toSell <= 0) return;
            int toRemove = toSell;
            for (ItemStack stack : refs) {
                if (toRemove <= 0) break;
                int r = Math.min(toRemove, stack.getCount());
                stack.shrink(r);
                toRemove -= r;
            }
            // 收益：每份获得一次 price
            int actualQty = toSell / qtyPerUnit;
            int earned = entry.price() * actualQty;
            // A price of 0 earns nothing, so no balance update or payload is sent.
            if (earned > 0) {
                SyveLixEconomy.addBalance(sp, earned);
                ModPayloads.sendBalanceToPlayer(sp);
            }
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves an item.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always returns true, so validity checks never close the menu.
        return true;
    }
}
