/*
 * Carries a client request to trade with a player shop and carries it out on the server thread.
 * CODEC encodes the record as a UUID, item id, two var-ints and a block position. handle checks
 * that the player can reach a loaded market block and finds the owner's stored entry that matches
 * the item id and unit price. It picks the market that holds the owner's goods, then dispatches to
 * handleBarter for item-for-item entries, handleSell for SELL entries (the player pays coins for
 * goods) or handleBuy otherwise (the player sells items to the owner). The handlers share
 * collectOwnerStocks and getShopDisplayName, write a receipt to the market and close the client
 * screen with a message key on most outcomes.
 */
package com.syvelix.mod.playershop.network;

import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.playershop.MarketBlockEntity;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.playershop.StockBlockEntity;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端→服务端：从玩家商店购买或出售物品。
 */
public record PlayerShopTradePayload(UUID shopOwnerUUID, ResourceLocation itemId, int quantity, int pricePerUnit, BlockPos marketPos) implements CustomPacketPayload {

    /**
     * Namespaced id "syvelix:player_shop_trade" that identifies this payload type; type() returns
     * this same instance.
     */
    public static final CustomPacketPayload.Type<PlayerShopTradePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_trade"));

    /**
     * Encodes and decodes fields in record order: owner UUID, item id, quantity and price as
     * var-ints, then the market position; decoding calls the canonical constructor with them. No
     * range is checked here, so handle rejects zero or non-positive totals itself.
     */
    public static final StreamCodec<FriendlyByteBuf, PlayerShopTradePayload> CODEC =
            StreamCodec.composite(
                    StreamCodec.of((buf, uuid) -> buf.writeUUID(uuid), buf -> buf.readUUID()), PlayerShopTradePayload::shopOwnerUUID,
                    ResourceLocation.STREAM_CODEC, PlayerShopTradePayload::itemId,
                    StreamCodec.of((buf, val) -> buf.writeVarInt(val), buf -> buf.readVarInt()), PlayerShopTradePayload::quantity,
                    StreamCodec.of((buf, val) -> buf.writeVarInt(val), buf -> buf.readVarInt()), PlayerShopTradePayload::pricePerUnit,
                    BlockPos.STREAM_CODEC, PlayerShopTradePayload::marketPos,
                    PlayerShopTradePayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs the whole trade inside enqueueWork so that the world, block entities and inventories
     * are only touched on the server main thread, never on the network thread.
     */
    public static void handle(PlayerShopTradePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A context without a ServerPlayer, or a player outside a ServerLevel, ends the
            // request silently with no reply.
            if (!(context.player() instanceof ServerPlayer buyer)) return;
            if (!(buyer.level() instanceof ServerLevel serverLevel)) return;

            // The loaded check comes before the block entity lookup, and canInteractWithBlock with
            // 1.0 extra range limits trades to a market the player could actually reach.
            if (!serverLevel.isLoaded(payload.marketPos())) return;
            if (!buyer.canInteractWithBlock(payload.marketPos(), 1.0)) return;
            BlockEntity be = buyer.level().getBlockEntity(payload.marketPos());
            // The position must hold a market; this is the block the player is using, which may
            // belong to someone other than the shop owner.
            if (!(be instanceof MarketBlockEntity market)) return;

            // The entry is looked up in the server's stored shop config for the owner, so the
            // client only chooses an entry by item id and exact unit price; a price that no longer
            // matches finds nothing and the request ends with no message.
            PlayerShopConfig.PlayerShopInfo shopInfo = PlayerShopConfig.getShop(payload.shopOwnerUUID());
            ShopEntry entry = null;
            for (ShopEntry e : shopInfo.items()) {
                if (!e.itemId().equals(payload.itemId()) || e.price() != payload.pricePerUnit()) continue;
                // The first entry matching itemId + price is taken, barter or not.
                if ("barter".equals(e.entryType())) {
                    entry = e;
                    break;
                } else if (!"barter".equals(e.entryType())) {
                    entry = e;
                    break;
                }
            }
            if (entry == null) return;

            // Find market where the items will be stored / taken from.
            // Fall back to seller's registered market when buyer's selection is from another shop.
            MarketBlockEntity sellerMarket = market;
            // A market whose owner differs from the requested shop owner (a null owner also
            // differs) is replaced by the owner's registered market; if that cannot be found the
            // player gets not_owner.
            if (!payload.shopOwnerUUID().equals(market.getOwner())) {
                sellerMarket = resolveMarket(serverLevel, payload.shopOwnerUUID());
                if (sellerMarket == null) {
                    ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_owner");
                    return;
                }
            }

            // Barter entries trade items for items; no money changes hands.
            // Quantity means number of trades, not coins.
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                // A barter entry without a barterItemId does not take this branch and falls
                // through to the coin trade below.
                handleBarter(payload, buyer, sellerMarket, entry, shopInfo);
                return;
            }
            // Normal trade: quantity × pricePerUnit → total price.
            // Guard against int overflow of the total price.
            long totalPriceLong = (long) payload.pricePerUnit() * payload.quantity();
            // Example: price 50 × quantity 100 = 5000 passes; price 100000 × quantity 30000 =
            // 3,000,000,000 exceeds Integer.MAX_VALUE and is dropped; a zero factor gives 0 and is
            // dropped too.
            if (totalPriceLong <= 0 || totalPriceLong > Integer.MAX_VALUE) return;
            int totalPrice = (int) totalPriceLong;
            // SELL means the owner sells to the player, who pays coins and receives goods; every
            // other trade type means the player sells items to the owner for coins.
            if (entry.tradeType() == ShopEntry.TradeType.SELL) {
                handleSell(payload, buyer, sellerMarket, entry, shopInfo, totalPrice);
            } else {
                handleBuy(payload, buyer, sellerMarket, entry, shopInfo, totalPrice);
            }
        });
    }

    /**
     * Barter trade: per unit the buyer hands over entry.barterItemQty() of the
     * offer item and receives entry.quantity() of the goods, taken from the
     * owner's StockBlockEntity inventories and the market slots. The number of
     * units is capped by what the buyer can offer and what the shop holds. The
     * offer items go into the market slots, then nearby owner stocks, then to the
     * owner (if online) or are left at the market, which drops what it cannot hold.
     */
    private static void handleBarter(PlayerShopTradePayload payload, ServerPlayer buyer,
                                     MarketBlockEntity market, ShopEntry entry,
                                     PlayerShopConfig.PlayerShopInfo shopInfo) {
        // Both per-unit counts are clamped to at least 1, so the divisions below never divide by
        // zero and an entry stored with 0 still trades one item per unit.
        final int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
        final int goodsQtyPerUnit = Math.max(1, entry.quantity());
        // A radius of 4 gives a 9 × 9 × 9 cube of 729 positions around the market; it is used only
        // when depositing offer items in step 9.
        final int SEARCH_RADIUS = 4;
        final BlockPos marketPos = market.getBlockPos();

        RegistryAccess regAccess = buyer.level().registryAccess();
        ItemStack offerTemplate = entry.createBarterOfferStack(regAccess);
        // An empty offer template means the entry has no usable offer item, so nothing is checked
        // or moved.
        if (offerTemplate.isEmpty()) return;

        // Goods template used to give received goods back to the buyer.
        ItemStack goodsTemplate = entry.createBarterGoodsStack(regAccess);
        Item goodsItem = goodsTemplate.getItem();
        if (goodsItem == null || goodsItem == Items.AIR) return;

        // 1) Check buyer has enough offer items.
        // Guard against overflow to negative ints.
        long needOfferLong = (long) offerQtyPerUnit * payload.quantity();
        // Example: 5 offer items per unit and quantity 10 need 50; the long product only guards
        // the range and is not used afterwards.
        if (needOfferLong <= 0 || needOfferLong > Integer.MAX_VALUE) return;
        int availableOffer = 0;
        // Only the main inventory item list is scanned, both here and when removing offer items,
        // so armor and offhand slots never count.
        for (ItemStack s : buyer.getInventory().items) {
            if (entry.matchesOffer(s, regAccess)) availableOffer += s.getCount();
        }
        // Example: 23 matching offer items at 5 per unit allow 4 units; the remaining 3 items are
        // not enough for a fifth.
        int maxOfferUnits = availableOffer / offerQtyPerUnit;
        if (maxOfferUnits <= 0) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_items");
            return;
        }

        // 2) Collect the owner's stocks once; reused for availability check and deduction.
        List<StockBlockEntity> ownerStocks = null;
        // ownerStocks stays null only when the level is not a ServerLevel; collectOwnerStocks
        // itself returns an empty list rather than null.
        if (buyer.level() instanceof ServerLevel sl) {
            ownerStocks = collectOwnerStocks(sl, payload.shopOwnerUUID(), marketPos);
        }
        if (ownerStocks == null) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
            return;
        }

        // 3) Availability: sum goods in owner's stock containers + general slots.
        int availableGoods = 0;
        for (StockBlockEntity stock : ownerStocks) {
            for (int i = 0; i < stock.getContainerSize(); i++) {
                ItemStack s = stock.getItem(i);
                if (entry.matchesBarterGoods(s, regAccess)) {
                    availableGoods += s.getCount();
                }
            }
        }
        // Only market slots with an index below RECEIPT_BOOK_SLOT count as general storage; the
        // receipt book slot and any later slots are never read or changed by trades.
        for (int i = 0; i < MarketBlockEntity.RECEIPT_BOOK_SLOT; i++) {
            ItemStack s = market.getItem(i);
            if (entry.matchesBarterGoods(s, regAccess)) availableGoods += s.getCount();
        }
        // Example: 30 matching goods at 8 per unit allow 3 units.
        int maxGoodsUnits = availableGoods / goodsQtyPerUnit;
        if (maxGoodsUnits <= 0) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
            return;
        }

        // 4) Trade amount = min(desired, buyer's offer capacity, shop's stock capacity).
        int actualUnits = Math.min(payload.quantity(), Math.min(maxOfferUnits, maxGoodsUnits));
        if (actualUnits <= 0) return;
        long needOfferActualLong = (long) offerQtyPerUnit * actualUnits;
        long needGoodsActualLong = (long) goodsQtyPerUnit * actualUnits;
        // Both products come from caps derived from int counts; the check keeps the following int
        // casts exact.
        if (needOfferActualLong > Integer.MAX_VALUE || needGoodsActualLong > Integer.MAX_VALUE) return;
        int needOfferActual = (int) needOfferActualLong;
        int needGoodsActual = (int) needGoodsActualLong;

        // 5) Remove goods from the shop: stocks first, then market slots.
        int toTakeGoods = needGoodsActual;
        // Goods are taken in the order collectOwnerStocks returned the stocks, then slot by slot,
        // each slot giving up min(remaining, its count).
        for (StockBlockEntity stock : ownerStocks) {
            for (int i = 0; i < stock.getContainerSize() && toTakeGoods > 0; i++) {
                ItemStack s = stock.getItem(i);
                if (entry.matchesBarterGoods(s, regAccess)) {
                    int take = Math.min(toTakeGoods, s.getCount());
                    stock.removeItem(i, take);
                    toTakeGoods -= take;
                }
            }
        }
        if (toTakeGoods > 0) {
            for (int i = 0; i < MarketBlockEntity.RECEIPT_BOOK_SLOT && toTakeGoods > 0; i++) {
                ItemStack s = market.getItem(i);
                if (entry.matchesBarterGoods(s, regAccess)) {
                    int take = Math.min(toTakeGoods, s.getCount());
                    market.removeItem(i, take);
                    toTakeGoods -= take;
                }
            }
        }
        // If we couldn't fully collect — shouldn't happen since availability was pre-checked
        // — return what we managed to pull as a safety net.
        if (toTakeGoods > 0 && buyer.level() instanceof ServerLevel sl2) {
            // Put back the items we already extracted.
            int taken = needGoodsActual - toTakeGoods;
            // The extracted goods are rebuilt from goodsTemplate and placed into empty or
            // same-item slots of freshly collected owner stocks, at most one max stack per empty
            // slot; the method then returns without trading and without a message to the buyer.
            ItemStack toReturn = goodsTemplate.copyWithCount(taken);
            int toPlace = taken;
            for (StockBlockEntity stock : collectOwnerStocks(sl2, payload.shopOwnerUUID(), marketPos)) {
                for (int i = 0; i < stock.getContainerSize() && toPlace > 0; i++) {
                    ItemStack slotItem = stock.getItem(i);
                    if (slotItem.isEmpty()) {
                        // Math.max(1, …) keeps the amount added to an empty slot positive, so
                        // toPlace always decreases.
                        int add = Math.min(toPlace, Math.max(1, toReturn.getMaxStackSize()));
                        stock.setItem(i, toReturn.copyWithCount(add));
                        toPlace -= add;
                    } else if (ItemStack.isSameItemSameComponents(slotItem, toReturn)) {
                        int canAdd = Math.min(Math.max(0, toReturn.getMaxStackSize() - slotItem.getCount()), toPlace);
                        if (canAdd > 0) {
                            slotItem.grow(canAdd);
                            stock.setItem(i, slotItem);
                            toPlace -= canAdd;
                        }
                    }
                }
            }
            return;
        }
        // Reaching this point means every needed good was removed, so the full amount is given.
        final int actualGivenGoods = needGoodsActual;

        // 6) Consume offer items from the buyer.
        int toRemoveOffer = needOfferActual;
        // Offer stacks are shrunk in place inside the inventory; a stack shrunk to zero empties
        // its slot.
        for (ItemStack s : buyer.getInventory().items) {
            if (toRemoveOffer <= 0) break;
            if (entry.matchesOffer(s, regAccess)) {
                int rm = Math.min(toRemoveOffer, s.getCount());
                s.shrink(rm);
                toRemoveOffer -= rm;
            }
        }
        int actualGiveOffer = needOfferActual - toRemoveOffer;
        if (actualGiveOffer <= 0) return;

        // 7) Give goods to buyer.
        ItemStack goodsAsStack = goodsTemplate.copy();
        // The entry's custom name is stamped on the goods handed over, in the same way handleSell
        // names its items.
        if (!entry.customName().isEmpty()) {
            goodsAsStack.set(DataComponents.CUSTOM_NAME,
                    Component.literal(entry.customName()));
        }
        // Push stackable chunks respecting max stack size.
        int maxGoodsStack = goodsAsStack.getMaxStackSize();
        int toGiveGoods = actualGivenGoods;
        // Example: 100 goods with max stack 64 are given as 64 then 36; placeItemBackInInventory
        // drops near the player whatever does not fit.
        while (toGiveGoods > 0) {
            int chunk = Math.min(toGiveGoods, maxGoodsStack);
            buyer.getInventory().placeItemBackInInventory(goodsAsStack.copyWithCount(chunk));
            toGiveGoods -= chunk;
        }

        // 8) Deposit offer items into the market block's general slots first.
        int toDeposit = actualGiveOffer;
        int offerMaxStack = offerTemplate.getMaxStackSize();
        // 使用 count=1 的 prototype 部署，避免累积提前产生的多堆叠
        if (offerTemplate.getCount() != 1) {
            offerTemplate = offerTemplate.copyWithCount(1);
        }
        ItemStack cleanOffer = offerTemplate.copy();
        // Example fill pass with max stack 64: a slot holding 60 takes 4 of a 10 deposit, the next
        // empty slot takes the other 6; slots with other items are skipped.
        for (int i = 0; i < MarketBlockEntity.RECEIPT_BOOK_SLOT && toDeposit > 0; i++) {
            ItemStack slot = market.getItem(i);
            if (slot.isEmpty()) {
                int add = Math.min(toDeposit, offerMaxStack);
                market.setItem(i, cleanOffer.copyWithCount(add));
                toDeposit -= add;
            } else if (ItemStack.isSameItemSameComponents(slot, cleanOffer)) {
                int canAdd = Math.min(offerMaxStack - slot.getCount(), toDeposit);
                if (canAdd > 0) {
                    slot.grow(canAdd);
                    market.setItem(i, slot);
                    toDeposit -= canAdd;
                }
            }
        }
        // The market is marked changed and synced once after the whole fill pass rather than once
        // per slot.
        market.setChanged();
        market.sync();

        // 9) Nearby owner StockBlockEntities as fallback.
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS && toDeposit > 0; dx++) {
            for (int dy = -SEARCH_RADIUS; dy <= SEARCH_RADIUS && toDeposit > 0; dy++) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS && toDeposit > 0; dz++) {
                    BlockPos pos = marketPos.offset(dx, dy, dz);
                    BlockEntity sbe = buyer.level().getBlockEntity(pos);
                    if (!(sbe instanceof StockBlockEntity stock)) continue;
                    // Only stocks owned by the shop owner receive offer items; other players'
                    // stocks in range are ignored.
                    if (!payload.shopOwnerUUID().equals(stock.getOwner())) continue;
                    for (int i = 0; i < stock.getContainerSize() && toDeposit > 0; i++) {
                        ItemStack existing = stock.getItem(i);
                        if (existing.isEmpty()) {
                            int add = Math.min(toDeposit, offerMaxStack);
                            stock.setItem(i, cleanOffer.copyWithCount(add));
                            toDeposit -= add;
                        } else if (ItemStack.isSameItemSameComponents(existing, cleanOffer)) {
                            int canAdd = Math.min(offerMaxStack - existing.getCount(), toDeposit);
                            if (canAdd > 0) {
                                existing.grow(canAdd);
                                stock.setItem(i, existing);
                                toDeposit -= canAdd;
                            }
                        }
                    }
                }
            }
        }

        // 10) Fallback: if nowhere to put the offer items, hand them to the owner if online.
        if (toDeposit > 0) {
            // The owner is looked up by UUID on the server's player list and is null when offline;
            // their inventory gets max-stack chunks, with overflow dropped at the owner by
            // placeItemBackInInventory.
            ServerPlayer shopOwner =
                    buyer.getServer().getPlayerList().getPlayer(payload.shopOwnerUUID());
            if (shopOwner != null) {
                while (toDeposit > 0) {
                    int chunk = Math.min(toDeposit, offerMaxStack);
                    shopOwner.getInventory().placeItemBackInInventory(cleanOffer.copyWithCount(chunk));
                    toDeposit -= chunk;
                }
            }
            // Owner offline → left at the market, which drops what it cannot hold.
            while (toDeposit > 0) {
                int chunk = Math.min(toDeposit, offerMaxStack);
                market.depositEarnedItem(cleanOffer.copyWithCount(chunk));
                toDeposit -= chunk;
            }
        }

        // 11) Transaction receipt (人名:买卖内容). Store offer item's display name.
        String offerName = cleanOffer.getHoverName().getString();
        String goodsName = entry.getDisplayName().getString();
        String shopName = getShopDisplayName(payload, shopInfo, market);
        // Fields in order: buyer name, shop name, offer item name with count, goods name with
        // count.
        String receiptText = String.format("%s 在 %s 用 %s x%d 换取了 %s x%d",
                buyer.getName().getString(), shopName, offerName, actualGiveOffer,
                goodsName, actualGivenGoods);
        market.writeReceipt(buyer.getName().getString(), receiptText);

        ModPayloads.sendCloseScreen(buyer, "message.syvelix.trade_success");
    }

    /**
     * Handles SELL entries, where the player pays coins and receives the owner's goods. It counts
     * matching stock in the owner's chunk stocks and the market, caps the units, charges the full
     * total, refunds undelivered units, removes and hands over items, pays the owner or their
     * pending balance, writes a receipt and records earnings.
     */
    private static void handleSell(PlayerShopTradePayload payload, ServerPlayer buyer, MarketBlockEntity market, ShopEntry entry, PlayerShopConfig.PlayerShopInfo shopInfo, int totalPrice) {
        final BlockPos sellMarketPos = market.getBlockPos();
        // Compute the per-unit item quantity and check how much stock we can actually deliver.
        int qtyPerUnit = Math.max(1, entry.quantity());
        int maxUnits = payload.quantity(); // units the buyer wants
        RegistryAccess regAccess = buyer.level().registryAccess();
        // Count available stock in the shop's stocks + market slots.
        int available = 0;
        // Stock is counted only for a ServerLevel; otherwise available stays 0 and the trade ends
        // with not_enough_stock.
        if (buyer.level() instanceof ServerLevel sl) {
            for (StockBlockEntity stock : collectOwnerStocks(sl, payload.shopOwnerUUID(), sellMarketPos)) {
                for (int i = 0; i < stock.getContainerSize(); i++) {
                    ItemStack s = stock.getItem(i);
                    if (s.isEmpty()) continue;
                    if (entry.matchesStack(s, regAccess)) available += s.getCount();
                }
            }
            for (int i = 0; i < MarketBlockEntity.RECEIPT_BOOK_SLOT; i++) {
                ItemStack s = market.getItem(i);
                if (s.isEmpty()) continue;
                if (entry.matchesStack(s, regAccess)) available += s.getCount();
            }
        }
        // Example: 5 units wanted, 8 items per unit, 30 in stock gives 3 units and needed = 24.
        int actualUnits = Math.min(maxUnits, available / qtyPerUnit);
        if (actualUnits <= 0) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
            return;
        }
        int needed = actualUnits * qtyPerUnit;
        // Charge the full requested price; undeliverable units are refunded below.
        if (!SyveLixEconomy.tryDeductBalance(buyer, totalPrice)) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_money");
            return;
        }
        ModPayloads.sendBalanceToPlayer(buyer);
        // Refund unused coins (units the buyer wanted but we couldn't deliver).
        int refundUnits = maxUnits - actualUnits;
        // Example: price 10, 5 wanted, 3 delivered: 50 is charged, 20 refunded, so the buyer pays
        // 30 net.
        if (refundUnits > 0) {
            int refund = payload.pricePerUnit() * refundUnits;
            SyveLixEconomy.addBalance(buyer, refund);
            ModPayloads.sendBalanceToPlayer(buyer);
        }

        // Consume `needed` items from stocks first then market slots.
        int remaining = needed;
        if (buyer.level() instanceof ServerLevel sl) {
            // The stocks are collected again after charging, in the same order used for counting.
            for (StockBlockEntity stock : collectOwnerStocks(sl, payload.shopOwnerUUID(), sellMarketPos)) {
                for (int i = 0; i < stock.getContainerSize() && remaining > 0; i++) {
                    ItemStack s = stock.getItem(i);
                    if (s.isEmpty()) continue;
                    if (entry.matchesStack(s, regAccess)) {
                        int take = Math.min(remaining, s.getCount());
                        stock.removeItem(i, take);
                        remaining -= take;
                    }
                }
            }
            if (remaining > 0) {
                for (int i = 0; i < MarketBlockEntity.RECEIPT_BOOK_SLOT && remaining > 0; i++) {
                    ItemStack s = market.getItem(i);
                    if (s.isEmpty()) continue;
                    if (entry.matchesStack(s, regAccess)) {
                        int take = Math.min(remaining, s.getCount());
                        market.removeItem(i, take);
                        remaining -= take;
                    }
                }
            }
        }

        // Give the buyer the items actually collected.
        int actualGiven = needed - remaining;
        // actualGiven equals needed unless the stock changed between the count and the removal.
        int toGive = actualGiven;
        ItemStack template = entry.createStack(regAccess);
        if (!entry.customName().isEmpty()) {
            template.set(DataComponents.CUSTOM_NAME,
                Component.literal(entry.customName()));
        }
        int maxStack = template.getMaxStackSize();
        // Items are handed over in chunks of at most the template's max stack size;
        // placeItemBackInInventory drops near the buyer anything that does not fit.
        while (toGive > 0) {
            int chunk = Math.min(toGive, maxStack);
            buyer.getInventory().placeItemBackInInventory(template.copyWithCount(chunk));
            toGive -= chunk;
        }

        // Pay the owner.
        int ownerCoins = payload.pricePerUnit() * actualUnits;
        // Example: 3 delivered units at price 10 pay the owner 30; an offline owner's coins are
        // added to the pending balance stored under their UUID.
        ServerPlayer shopOwner = buyer.getServer().getPlayerList().getPlayer(payload.shopOwnerUUID());
        if (shopOwner != null) {
            SyveLixEconomy.addBalance(shopOwner, ownerCoins);
            ModPayloads.sendBalanceToPlayer(shopOwner);
        } else {
            SyveLixConfig.addPendingBalance(payload.shopOwnerUUID(), ownerCoins);
        }

        // Write text receipt.
        String itemName = entry.getDisplayName().getString();
        String shopName = getShopDisplayName(payload, shopInfo, market);
        // The receipt shows delivered units, not the item count, together with the coins paid to
        // the owner.
        String receiptText = String.format("%s 从 %s 购买了 %s x%d，消耗 %d 金币",
                buyer.getName().getString(), shopName, itemName, actualUnits, ownerCoins);
        market.writeReceipt(buyer.getName().getString(), receiptText);

        // Record seller performance.
        PlayerShopConfig.addEarnings(payload.shopOwnerUUID(), ownerCoins, actualUnits);

        ModPayloads.sendCloseScreen(buyer, "message.syvelix.buy_success");
    }

    /**
     * Handles non-SELL entries, where the player sells items to the owner. The owner's live
     * balance, or their pending balance when offline, is charged before any items leave the
     * player. The player is then paid and the items are deposited at the market.
     */
    private static void handleBuy(PlayerShopTradePayload payload, ServerPlayer seller, MarketBlockEntity market, ShopEntry entry, PlayerShopConfig.PlayerShopInfo shopInfo, int totalPrice) {
        int needed = payload.quantity() * Math.max(1, entry.quantity());
        RegistryAccess regAccess = seller.level().registryAccess();
        int available = 0;
        for (ItemStack s : seller.getInventory().items) {
            if (s.isEmpty()) continue;
            if (entry.matchesStack(s, regAccess)) available += s.getCount();
        }
        // Example: 4 units of 16 need 64; with 50 held, toSell is 50, giving 3 whole units, and
        // only 48 items are taken.
        int toSell = Math.min(needed, available);
        if (toSell <= 0) {
            ModPayloads.sendCloseScreen(seller, "message.syvelix.not_enough_items");
            return;
        }
        int qtyPerUnit = Math.max(1, entry.quantity());
        int actualUnits = toSell / qtyPerUnit;
        if (actualUnits <= 0) {
            ModPayloads.sendCloseScreen(seller, "message.syvelix.not_enough_items");
            return;
        }
        // Only take whole units so no items are taken without payment.
        toSell = actualUnits * qtyPerUnit;
        // The payout is unit price × whole units, e.g. 3 units at 20 pay 60.
        int sellerPayout = payload.pricePerUnit() * actualUnits;
        ServerPlayer shopOwner = seller.getServer().getPlayerList().getPlayer(payload.shopOwnerUUID());
        boolean ownerCanPay;
        // An online owner pays from their live balance; an offline owner pays from the pending
        // balance kept under their UUID; a failure on either path ends with not_enough_money
        // before anything is taken from the seller.
        if (shopOwner != null) {
            ownerCanPay = SyveLixEconomy.tryDeductBalance(shopOwner, sellerPayout);
            if (ownerCanPay) ModPayloads.sendBalanceToPlayer(shopOwner);
        } else {
            ownerCanPay = SyveLixConfig.tryDeductPendingBalance(payload.shopOwnerUUID(), sellerPayout);
        }
        if (!ownerCanPay) {
            ModPayloads.sendCloseScreen(seller, "message.syvelix.not_enough_money");
            return;
        }

        int toRemove = toSell;
        // Items are removed only after the owner has paid, from the main inventory list in slot
        // order.
        for (ItemStack s : seller.getInventory().items) {
            if (toRemove <= 0) break;
            if (s.isEmpty()) continue;
            if (entry.matchesStack(s, regAccess)) {
                int r = Math.min(toRemove, s.getCount());
                s.shrink(r);
                toRemove -= r;
            }
        }
        // The seller is credited the same amount deducted from the owner.
        SyveLixEconomy.addBalance(seller, sellerPayout);
        ModPayloads.sendBalanceToPlayer(seller);
        // deposit stack equivalent to what we took
        ItemStack deposited = entry.createStack(regAccess);
        // Ensure the deposit count matches the sold amount (entry may have custom qty).
        deposited.setCount(toSell);
        // The deposit is one stack built from the entry's template with its count set to toSell,
        // so its components come from the entry rather than from the removed stacks.
        market.depositEarnedItem(deposited);
        // Write text receipt.
        String itemName = entry.getDisplayName().getString();
        String shopName = getShopDisplayName(payload, shopInfo, market);
        // The receipt shows whole units sold and the coins received.
        String receiptText = String.format("%s 向 %s 出售了 %s x%d，获得 %d 金币",
                seller.getName().getString(), shopName, itemName, actualUnits, sellerPayout);
        market.writeReceipt(seller.getName().getString(), receiptText);
        ModPayloads.sendCloseScreen(seller, "message.syvelix.sell_success");
    }

    /**
     * Look up the shop owner's registered market BE.
     * Returns null if the seller's market block is missing/unloaded.
     */
    private static MarketBlockEntity resolveMarket(ServerLevel sl, UUID ownerUuid) {
        // Try registered market position first (owner's actual market block).
        BlockPos sellerPos = MarketBlockEntity.getMarketPos(ownerUuid);
        // getMarketPos returns null when the owner has no registered market position; the caller
        // then replies with not_owner.
        if (sellerPos == null) return null;
        // Check every level that has the chunk loaded.
        for (ServerLevel lvl : sl.getServer().getAllLevels()) {
            // The shift by 4 converts block coordinates to chunk coordinates and floors negatives,
            // e.g. x = -1 gives chunk -1; every dimension is checked and the first one holding a
            // market owned by ownerUuid at that position wins.
            if (!lvl.hasChunk(sellerPos.getX() >> 4, sellerPos.getZ() >> 4)) continue;
            if (lvl.getBlockEntity(sellerPos) instanceof MarketBlockEntity m
                    && ownerUuid.equals(m.getOwner())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Resolve the human-readable shop name for receipt写入.
     * Prefer shopInfo.shopName(); falls back to the market block's display name.
     */
    private static String getShopDisplayName(
            PlayerShopTradePayload payload,
            PlayerShopConfig.PlayerShopInfo shopInfo,
            MarketBlockEntity market) {
        // A null or empty shop name falls back to the market's display name.
        if (shopInfo.shopName() != null && !shopInfo.shopName().isEmpty()) {
            return shopInfo.shopName();
        }
        return market.getDisplayName().getString();
    }

    /**
     * Walk loaded BlockEntities in the same chunk looking for StockBlockEntity whose
     * owner matches {@code ownerUuid}. Returns an empty list if none or chunk unloaded.
     */
    private static List<StockBlockEntity> collectOwnerStocks(
            ServerLevel sl, UUID ownerUuid, BlockPos marketPos) {
        // Only the single chunk holding the market is searched, so a stock at x = 16 next to a
        // market at x = 15 (chunk 1 against chunk 0) is excluded; the order follows the chunk's
        // block entity map.
        List<StockBlockEntity> result = new ArrayList<>();
        int mcx = marketPos.getX() >> 4;
        int mcz = marketPos.getZ() >> 4;
        // An unloaded chunk yields an empty list, which barter and sell treat as having no stock.
        if (!sl.hasChunk(mcx, mcz)) return result;
        LevelChunk chunk = sl.getChunk(mcx, mcz);
        if (chunk == null) return result;
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            if (be instanceof StockBlockEntity stock
                    && ownerUuid.equals(stock.getOwner())) {
                result.add(stock);
            }
        }
        return result;
    }
}
