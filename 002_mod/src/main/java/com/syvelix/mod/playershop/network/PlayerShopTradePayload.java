/*
 * Handles a client's request to trade with a player-run shop at a market block, carrying the owner
 * UUID, item id, unit count, unit price and market position over the network. handle runs on the
 * server thread and does several checks in order: the player must be in reach of a market block
 * entity, the owner's shop config must hold an entry with the same item id and price, and entries
 * that bring items into the market require the market to belong to that owner. It then dispatches
 * to handleBarter (item for item), handleSell (the player pays money for the owner's goods) or
 * handleBuy (the owner pays money for the player's items). Goods come from the owner's stock
 * blocks, which collectOwnerStocks finds around the market's chunk. Every path finishes by writing
 * a receipt into the market.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Counts are in units, and each unit is entry.quantity() items (at least 1). The item id and unit
 * price must match a configured entry exactly, or handle does nothing.
 */
public record PlayerShopTradePayload(
    UUID shopOwnerUUID,
    ResourceLocation itemId,
    int quantity,
    int pricePerUnit,
    BlockPos marketPos
) implements CustomPacketPayload {

    /**
     * Channel id for this payload, in the "syvelix" namespace; both sides must agree on it for the
     * payload to be recognised.
     */
    public static final CustomPacketPayload.Type<PlayerShopTradePayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "player_shop_trade"));

    /**
     * Fields are written in this order: UUID, item id, quantity and price as var-ints, then block
     * position. Decoding reads the same order into the record constructor, so reordering fields
     * breaks the exchange between client and server. Var-ints can carry zero or negative values,
     * so the positive-product checks in handle and handleBarter are what filter them.
     */
    public static final StreamCodec<FriendlyByteBuf, PlayerShopTradePayload> CODEC = StreamCodec.composite(
        StreamCodec.of((buf, uuid) -> buf.writeUUID(uuid), buf -> buf.readUUID()),
        PlayerShopTradePayload::shopOwnerUUID,
        ResourceLocation.STREAM_CODEC,
        PlayerShopTradePayload::itemId,
        StreamCodec.of((buf, v) -> buf.writeVarInt(v), buf -> buf.readVarInt()),
        PlayerShopTradePayload::quantity,
        StreamCodec.of((buf, v) -> buf.writeVarInt(v), buf -> buf.readVarInt()),
        PlayerShopTradePayload::pricePerUnit,
        BlockPos.STREAM_CODEC,
        PlayerShopTradePayload::marketPos,
        PlayerShopTradePayload::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerShopTradePayload payload, IPayloadContext context) {
        // The work touches the level, block entities and inventories, so it is queued onto the
        // main thread. Each early return before a trade method is called leaves the game
        // unchanged.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a server-side player can trade; for any other context the queued work does
            // nothing.
            if (!(player instanceof ServerPlayer buyer)) return;

            Level level = buyer.level();
            // The reach check allows 1.0 block beyond normal reach, so a client cannot trade with
            // a market it is not standing near.
            if (!buyer.canInteractWithBlock(payload.marketPos(), 1.0)) return;
            BlockEntity be = level.getBlockEntity(payload.marketPos());
            if (!(be instanceof MarketBlockEntity market)) return;

            // The entry is matched on both item id and price, so a client quoting an outdated
            // price finds no entry. The first match in list order wins.
            PlayerShopConfig.PlayerShopInfo shopInfo = PlayerShopConfig.getShop(payload.shopOwnerUUID());
            ShopEntry entry = null;
            for (ShopEntry e : shopInfo.items()) {
                if (e.itemId().equals(payload.itemId()) && e.price() == payload.pricePerUnit()) {
                    if ("barter".equals(e.entryType()) && "barter".equals(e.entryType())) {
                        entry = e;
                        break;
                    } else if (!"barter".equals(e.entryType())) {
                        entry = e;
                        break;
                    }
                }
            }
            // A missing entry ends the request without any message to the client.
            if (entry == null) return;
            // Items the shop takes in go into this market, so it must be the shop owner's
            if ((entry.tradeType() == ShopEntry.TradeType.BUY || "barter".equals(entry.entryType()))
                    && !payload.shopOwnerUUID().equals(market.getOwner())) {
                ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_owner");
                return;
            }

            // A barter entry with a null barterItemId does not stop here; it continues to the
            // money path, where its trade type picks sell or buy.
            if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                handleBarter(payload, buyer, market, entry, shopInfo);
                return;
            }

            // The product is taken in long so that large inputs cannot wrap around; for example,
            // 100000 × 100000 would overflow int. Totals of zero or less, or above
            // Integer.MAX_VALUE, abort.
            long totalPriceLong = (long) payload.pricePerUnit() * payload.quantity();
            if (totalPriceLong <= 0 || totalPriceLong > Integer.MAX_VALUE) return;
            int totalPrice = (int) totalPriceLong;

            // SELL means the shop sells to the player, who pays. Any other trade type is the
            // player selling to the shop, and the owner pays.
            if (entry.tradeType() == ShopEntry.TradeType.SELL) {
                handleSell(payload, buyer, market, entry, shopInfo, totalPrice);
            } else {
                handleBuy(payload, buyer, market, entry, shopInfo, totalPrice);
            }
        });
    }

    /**
     * Counts the offer items the buyer holds and the goods in the owner's stocks, then clamps the
     * requested units to both. It removes the goods from the stocks first, then the offer items
     * from the buyer. The buyer receives the goods, and the offer items go to the market, then to
     * nearby stocks, then to the owner. No money moves.
     */
    private static void handleBarter(PlayerShopTradePayload payload, ServerPlayer buyer, MarketBlockEntity market, ShopEntry entry, PlayerShopConfig.PlayerShopInfo shopInfo) {
        // Both per-unit amounts are floored at 1, so a zero or negative config value can never
        // cause a division by zero below.
        int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
        int goodsQtyPerUnit = Math.max(1, entry.quantity());
        // Half-width of the cube searched around the market for extra deposit space: offsets from
        // -4 to 4 on each axis, a 9×9×9 region.
        int r = 4;

        BlockPos marketPos = payload.marketPos();
        Level level = buyer.level();

        ItemStack offerTemplate = entry.createBarterOfferStack();
        if (offerTemplate.isEmpty()) return;
        Item offerItem = offerTemplate.getItem();
        ItemStack goodsTemplate = entry.createStack();
        Item goodsItem = goodsTemplate.getItem();
        if (goodsItem == null || goodsItem == Items.AIR) return;

        // Rejects requests whose total falls outside int range before any scanning. The totals
        // actually used are recomputed later from the clamped unit count.
        long needOfferLong = (long) offerQtyPerUnit * payload.quantity();
        if (needOfferLong <= 0 || needOfferLong > Integer.MAX_VALUE) return;

        int availableOffer = 0;
        // Only the main inventory list is counted; armour and offhand slots are ignored here and
        // in the removal loop.
        for (ItemStack s : buyer.getInventory().items) {
            if (!s.isEmpty() && s.is(offerItem)) availableOffer += s.getCount();
        }
        // Example: the buyer holds 7 offer items at 2 per unit, so 7 / 2 = 3 whole units can be
        // paid for.
        int maxOfferUnits = availableOffer / offerQtyPerUnit;
        if (maxOfferUnits <= 0) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_items");
            return;
        }

        List<StockBlockEntity> ownerStocks = null;
        if (level instanceof ServerLevel sl) {
            ownerStocks = collectOwnerStocks(sl, payload.shopOwnerUUID(), payload.marketPos());
        }
        // ownerStocks is null only when the level is not a ServerLevel. When no stocks are found,
        // collectOwnerStocks returns an empty list, which the goods check below catches.
        if (ownerStocks == null) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
            return;
        }

        int availableGoods = 0;
        for (StockBlockEntity stock : ownerStocks) {
            for (int i = 0; i < stock.getContainerSize(); i++) {
                ItemStack s = stock.getItem(i);
                if (!s.isEmpty() && s.is(goodsItem)) availableGoods += s.getCount();
            }
        }
        int maxGoodsUnits = availableGoods / goodsQtyPerUnit;
        if (maxGoodsUnits <= 0) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
            return;
        }

        // Example: 5 units requested, 3 affordable and 2 in stock gives 2 units. With 2 offer and
        // 4 goods per unit, that takes 4 offer items and hands over 8 goods.
        int actualUnits = Math.min(payload.quantity(), Math.min(maxOfferUnits, maxGoodsUnits));
        if (actualUnits <= 0) return;

        long needOfferActualLong = (long) offerQtyPerUnit * actualUnits;
        long needGoodsActualLong = (long) goodsQtyPerUnit * actualUnits;
        if (needOfferActualLong > Integer.MAX_VALUE || needGoodsActualLong > Integer.MAX_VALUE) return;
        int needOfferActual = (int) needOfferActualLong;
        int needGoodsActual = (int) needGoodsActualLong;

        // Goods are taken stock by stock, in the order collectOwnerStocks found them, until the
        // needed count is reached.
        int toTakeGoods = needGoodsActual;
        for (StockBlockEntity stock : ownerStocks) {
            for (int i = 0; i < stock.getContainerSize() && toTakeGoods > 0; i++) {
                ItemStack s = stock.getItem(i);
                if (!s.isEmpty() && s.is(goodsItem)) {
                    int take = Math.min(toTakeGoods, s.getCount());
                    stock.removeItem(i, take);
                    toTakeGoods -= take;
                }
            }
        }
        // Not enough goods could be taken: put back what was removed and abort
        if (toTakeGoods > 0) {
            // The removed goods are put back by rescanning the owner's stocks. They fill empty
            // slots or stacks with identical components, built from goodsTemplate so the returned
            // items carry the entry's components.
            if (level instanceof ServerLevel sl) {
                int taken = needGoodsActual - toTakeGoods;
                ItemStack toReturn = goodsTemplate.copyWithCount(taken);
                int toPlace = taken;
                List<StockBlockEntity> returnStocks = collectOwnerStocks(sl, payload.shopOwnerUUID(), payload.marketPos());
                for (StockBlockEntity stock : returnStocks) {
                    for (int i = 0; i < stock.getContainerSize() && toPlace > 0; i++) {
                        ItemStack slotItem = stock.getItem(i);
                        if (slotItem.isEmpty()) {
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
            }
            return;
        }
        // Reaching here means the full needGoodsActual was removed from stock, so the buyer
        // receives exactly that many.
        int actualGivenGoods = needGoodsActual;

        // Matching offer stacks are shrunk in main-inventory order; actualGiveOffer below records
        // how many were actually removed and is used for both the deposit and the receipt.
        int toRemoveOffer = needOfferActual;
        for (ItemStack s : buyer.getInventory().items) {
            if (toRemoveOffer <= 0) break;
            if (!s.isEmpty() && s.is(offerItem)) {
                int rm = Math.min(toRemoveOffer, s.getCount());
                s.shrink(rm);
                toRemoveOffer -= rm;
            }
        }
        int actualGiveOffer = needOfferActual - toRemoveOffer;
        if (actualGiveOffer <= 0) return;

        // The goods carry the entry's custom name when one is set. They are handed out in chunks
        // no larger than the max stack size, and placeItemBackInInventory drops whatever the
        // inventory cannot hold.
        ItemStack goodsAsStack = goodsTemplate.copy();
        if (!entry.customName().isEmpty()) goodsAsStack.set(DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));

        int maxGoodsStack = goodsAsStack.getMaxStackSize();
        int toGiveGoods = actualGivenGoods;
        while (toGiveGoods > 0) {
            int chunk = Math.min(toGiveGoods, maxGoodsStack);
            ItemStack give = goodsAsStack.copyWithCount(chunk);
            buyer.getInventory().placeItemBackInInventory(give);
            toGiveGoods -= chunk;
        }

        int toDeposit = actualGiveOffer;
        int offerMaxStack = offerTemplate.getMaxStackSize();
        // A single-count copy of the offer template is used to build every deposited stack, so new
        // stacks and the isSameItemSameComponents checks all use the same component set.
        if (offerTemplate.getCount() != 1) {
            offerTemplate = offerTemplate.copyWithCount(1);
        }
        ItemStack cleanOffer = offerTemplate.copy();

        // Deposit the offered items into the market first, then into nearby owner stocks
        for (int i = 0; i < 52 && toDeposit > 0; i++) {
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
        // The market's contents are final at this point, so it is marked for saving and synced
        // before the nearby stocks are filled.
        market.setChanged();
        market.sync();

        // Walks the cube around the market (x outer, then y, then z) and fills only stock blocks
        // owned by the shop owner. Block entities are read directly at each position, not through
        // collectOwnerStocks.
        for (int dx = -r; dx <= r && toDeposit > 0; dx++) {
            for (int dy = -r; dy <= r && toDeposit > 0; dy++) {
                for (int dz = -r; dz <= r && toDeposit > 0; dz++) {
                    BlockPos pos = marketPos.offset(dx, dy, dz);
                    BlockEntity stockBe = level.getBlockEntity(pos);
                    if (stockBe instanceof StockBlockEntity stock) {
                        if (payload.shopOwnerUUID().equals(stock.getOwner())) {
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
            }
        }

        // Whatever is left goes to the online owner, otherwise to the market, which drops what it cannot hold
        if (toDeposit > 0) {
            // getPlayer gives null when the owner is offline. When the owner is online, the first
            // loop hands over everything, so the market loop below runs only for an offline owner.
            ServerPlayer shopOwner = buyer.getServer().getPlayerList().getPlayer(payload.shopOwnerUUID());
            if (shopOwner != null) {
                while (toDeposit > 0) {
                    int chunk = Math.min(toDeposit, offerMaxStack);
                    ItemStack give = cleanOffer.copyWithCount(chunk);
                    shopOwner.getInventory().placeItemBackInInventory(give);
                    toDeposit -= chunk;
                }
            }
            while (toDeposit > 0) {
                int chunk = Math.min(toDeposit, offerMaxStack);
                ItemStack give = cleanOffer.copyWithCount(chunk);
                market.depositEarnedItem(give);
                toDeposit -= chunk;
            }
        }

        // The receipt records the buyer, the shop's display name, the offer item with the count
        // actually removed and the goods with the count given. It is filed under the buyer's name.
        String offerName = cleanOffer.getHoverName().getString();
        String goodsName = entry.getDisplayName().getString();
        String shopName = getShopDisplayName(payload, shopInfo, market);
        String receiptText = String.format("%s 在 %s 用 %s x%d 换取了 %s x%d",
            buyer.getName().getString(), shopName, offerName, actualGiveOffer, goodsName, actualGivenGoods);
        market.writeReceipt(buyer.getName().getString(), receiptText);
    }

    /**
     * The buyer is charged the full totalPrice up front. Goods are then taken from the owner's
     * stocks, and any units that could not be delivered are refunded at pricePerUnit. A delivery
     * of zero refunds everything and closes the screen.
     */
    private static void handleSell(PlayerShopTradePayload payload, ServerPlayer buyer, MarketBlockEntity market, ShopEntry entry, PlayerShopConfig.PlayerShopInfo shopInfo, int totalPrice) {
        if (!SyveLixEconomy.tryDeductBalance(buyer, totalPrice)) {
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_money");
            return;
        }
        ModPayloads.sendBalanceToPlayer(buyer);

        // Converts units into items; for example, 3 units at 4 items each is 12.
        int needed = payload.quantity() * Math.max(1, entry.quantity());
        int remaining = needed;
        // Outside a ServerLevel no stock is touched, so remaining stays equal to needed,
        // actualGiven becomes 0 and the whole price is refunded.
        if (buyer.level() instanceof ServerLevel sl) {
            List<StockBlockEntity> stocks = collectOwnerStocks(sl, payload.shopOwnerUUID(), payload.marketPos());
            int availableGoods = 0;
            for (StockBlockEntity stock : stocks) {
                for (int i = 0; i < stock.getContainerSize(); i++) {
                    ItemStack s = stock.getItem(i);
                    if (!s.isEmpty() && s.is(entry.createStack().getItem())) availableGoods += s.getCount();
                }
            }
            // Only whole units are charged for, so only whole units are taken
            needed = Math.min(needed, availableGoods / Math.max(1, entry.quantity()) * Math.max(1, entry.quantity()));
            // Example: 10 goods in stock at 4 per unit gives 10 / 4 * 4 = 8, so at most 8 items
            // are taken and the extra 2 stay in stock.
            remaining = needed;
            for (StockBlockEntity stock : stocks) {
                for (int i = 0; i < stock.getContainerSize() && remaining > 0; i++) {
                    ItemStack s = stock.getItem(i);
                    if (!s.isEmpty() && s.is(entry.createStack().getItem())) {
                        int take = Math.min(remaining, s.getCount());
                        stock.removeItem(i, take);
                        remaining -= take;
                    }
                }
            }
        }

        // actualGiven is the number of items actually removed from the stocks. When it is zero,
        // the charge is returned in full.
        int actualGiven = needed - remaining;
        if (actualGiven <= 0) {
            SyveLixEconomy.addBalance(buyer, totalPrice);
            ModPayloads.sendBalanceToPlayer(buyer);
            ModPayloads.sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
            return;
        }

        int qtyPerUnit = Math.max(1, entry.quantity());
        int actualUnits = actualGiven / qtyPerUnit;
        // Example: 3 units requested and 2 delivered gives refundUnits 1, so the buyer gets
        // pricePerUnit × 1 back.
        int refundUnits = payload.quantity() - actualUnits;
        if (refundUnits > 0) {
            int refund = payload.pricePerUnit() * refundUnits;
            SyveLixEconomy.addBalance(buyer, refund);
            ModPayloads.sendBalanceToPlayer(buyer);
        }

        // The owner earns only for delivered units. An offline owner's share is added to a pending
        // balance keyed by their UUID.
        int ownerPayout = payload.pricePerUnit() * actualUnits;
        ServerPlayer shopOwner = buyer.getServer().getPlayerList().getPlayer(payload.shopOwnerUUID());
        if (shopOwner != null) {
            SyveLixEconomy.addBalance(shopOwner, ownerPayout);
            ModPayloads.sendBalanceToPlayer(shopOwner);
        } else {
            SyveLixConfig.addPendingBalance(payload.shopOwnerUUID(), ownerPayout);
        }

        // A fresh stack from createStack is used for the handout, with the entry's custom name
        // applied when set; it is given in stacks of at most maxStack items.
        ItemStack template = entry.createStack();
        if (!entry.customName().isEmpty()) {
            template.set(DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));
        }
        int maxStack = template.getMaxStackSize();
        int toGive = actualGiven;
        while (toGive > 0) {
            int chunk = Math.min(toGive, maxStack);
            ItemStack give = template.copyWithCount(chunk);
            buyer.getInventory().placeItemBackInInventory(give);
            toGive -= chunk;
        }

        String itemName = entry.getDisplayName().getString();
        String shopName = getShopDisplayName(payload, shopInfo, market);
        String receiptText = String.format("%s 从 %s 购买了 %s x%d，消费 %d 金币",
            buyer.getName().getString(), shopName, itemName, actualUnits, ownerPayout);
        market.writeReceipt(buyer.getName().getString(), receiptText);

        // Records the payout and the unit count against the owner's shop earnings.
        PlayerShopConfig.addEarnings(payload.shopOwnerUUID(), ownerPayout, actualUnits);
    }

    /**
     * The player is the seller here. The owner's money is deducted before any item is removed, so
     * if the owner cannot pay, the seller keeps everything. The sold items go into the market
     * through depositEarnedItem.
     */
    private static void handleBuy(PlayerShopTradePayload payload, ServerPlayer seller, MarketBlockEntity market, ShopEntry entry, PlayerShopConfig.PlayerShopInfo shopInfo, int totalPrice) {
        // Example: 4 items per unit and 3 units requested gives 12 needed. With 10 held, toSell is
        // 10 and actualUnits is 2, so toSell is cut to 8 and the payout is 2 × pricePerUnit.
        int needed = payload.quantity() * Math.max(1, entry.quantity());
        int available = 0;
        for (ItemStack s : seller.getInventory().items) {
            if (!s.isEmpty() && s.is(entry.createStack().getItem())) {
                available += s.getCount();
            }
        }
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
        // Only whole units are paid for, so only whole units are taken
        toSell = actualUnits * qtyPerUnit;
        int sellerPayout = payload.pricePerUnit() * actualUnits;

        ServerPlayer shopOwner = seller.getServer().getPlayerList().getPlayer(payload.shopOwnerUUID());
        // An online owner pays from their live balance and gets a balance update. An offline owner
        // pays from their pending balance.
        boolean ownerCanPay;
        if (shopOwner != null) {
            ownerCanPay = SyveLixEconomy.tryDeductBalance(shopOwner, sellerPayout);
            if (ownerCanPay) {
                ModPayloads.sendBalanceToPlayer(shopOwner);
            }
        } else {
            ownerCanPay = SyveLixConfig.tryDeductPendingBalance(payload.shopOwnerUUID(), sellerPayout);
        }

        if (!ownerCanPay) {
            ModPayloads.sendCloseScreen(seller, "message.syvelix.not_enough_money");
            return;
        }

        // available was counted on this same tick, so this loop removes toSell items in
        // main-inventory order.
        int toRemove = toSell;
        for (ItemStack s : seller.getInventory().items) {
            if (toRemove <= 0) break;
            if (!s.isEmpty() && s.is(entry.createStack().getItem())) {
                int r = Math.min(toRemove, s.getCount());
                s.shrink(r);
                toRemove -= r;
            }
        }

        SyveLixEconomy.addBalance(seller, sellerPayout);
        ModPayloads.sendBalanceToPlayer(seller);

        // The deposit is built as one stack of toSell items; any splitting is left to
        // depositEarnedItem.
        ItemStack deposited = entry.createStack();
        deposited.setCount(toSell);
        market.depositEarnedItem(deposited);

        String itemName = entry.getDisplayName().getString();
        String shopName = getShopDisplayName(payload, shopInfo, market);
        String receiptText = String.format("%s 向 %s 出售了 %s x%d，获得 %d 金币",
            seller.getName().getString(), shopName, itemName, actualUnits, sellerPayout);
        market.writeReceipt(seller.getName().getString(), receiptText);
    }

    /**
     * Uses the configured shop name when it is non-null and non-empty; otherwise falls back to the
     * market block's display name.
     */
    private static String getShopDisplayName(PlayerShopTradePayload payload, PlayerShopConfig.PlayerShopInfo shopInfo, MarketBlockEntity market) {
        if (shopInfo.shopName() != null && !shopInfo.shopName().isEmpty()) {
            return shopInfo.shopName();
        }
        return market.getDisplayName().getString();
    }

    // Scans the market's chunk and its four direct neighbours in every loaded level for the owner's stock blocks
    private static List<StockBlockEntity> collectOwnerStocks(ServerLevel sl, UUID ownerUuid, BlockPos marketPos) {
        // The result is never null; with no matching stock blocks it is simply empty.
        List<StockBlockEntity> result = new ArrayList<>();
        Set<LevelChunk> scanned = new HashSet<>();
        // Shifting right by 4 turns block coordinates into chunk coordinates. The arithmetic shift
        // rounds negatives down, so block x = -1 lands in chunk -1.
        int mcx = marketPos.getX() >> 4;
        int mcz = marketPos.getZ() >> 4;
        for (ServerLevel level : sl.getServer().getAllLevels()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skipping the diagonals leaves five chunks: the centre plus its north, south,
                    // east and west neighbours.
                    if (Math.abs(dx) + Math.abs(dz) > 1) continue;
                    int tx = mcx + dx;
                    int tz = mcz + dz;
                    // Only chunks the level already holds are scanned, so getChunk is not asked to
                    // produce new ones.
                    if (!level.hasChunk(tx, tz)) continue;
                    LevelChunk chunk = level.getChunk(tx, tz);
                    if (chunk == null) continue;
                    // The set skips a chunk object that has already been scanned, so no stock
                    // block is added twice.
                    if (!scanned.add(chunk)) continue;
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        if (be instanceof StockBlockEntity stock && ownerUuid.equals(stock.getOwner())) {
                            result.add(stock);
                        }
                    }
                }
            }
        }
        return result;
    }
}
