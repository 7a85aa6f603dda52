/*
 * Receives a client's trade request, matches it against the server's shop configuration, and
 * carries out the trade on the server thread. The codec moves the six record fields over the
 * network. handle picks a ShopEntry by item, trade type, NBT and a unit price taken from the
 * client's total, then gates it on price overflow and quest prerequisites before calling
 * executeTrade. executeTrade branches on the entry type (command, xp, barter) and then on BUY or
 * SELL, takes or pays money through SyveLixEconomy, and ends each path with a close-screen message
 * key. settle records trade-limit usage and resends the category to every online player.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Client-to-server trade request; totalPrice is used only to derive the unit price when matching
 * an entry, while the amount charged or paid is recomputed from the entry's own price.
 */
public record TradePayload(
        String category,
        ResourceLocation itemId,
        ShopEntry.TradeType tradeType,
        int quantity,
        int totalPrice,
        @Nullable String nbt
) implements CustomPacketPayload {

    public static final Type<TradePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("syvelix", "trade"));

    /**
     * A null nbt is written as an empty string, and an empty string reads back as null, so an nbt
     * of "" arrives as null.
     */
    private static final StreamCodec<FriendlyByteBuf, String> NULLABLE_STRING =
            StreamCodec.of(
                    (buf, v) -> buf.writeUtf(v != null ? v : ""),
                    buf -> { String s = buf.readUtf(); return s.isEmpty() ? null : s; });

    /**
     * The field order here must match the record constructor's argument order; quantity and
     * totalPrice are sent as variable-length ints.
     */
    public static final StreamCodec<FriendlyByteBuf, TradePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,           TradePayload::category,
                    ResourceLocation.STREAM_CODEC,        TradePayload::itemId,
                    ByteBufCodecs.fromCodec(ShopEntry.TradeType.CODEC), TradePayload::tradeType,
                    StreamCodec.of(
                            (buf, v) -> buf.writeVarInt(v),
                            buf -> buf.readVarInt()),     TradePayload::quantity,
                    StreamCodec.of(
                            (buf, v) -> buf.writeVarInt(v),
                            buf -> buf.readVarInt()),     TradePayload::totalPrice,
                    NULLABLE_STRING,                      TradePayload::nbt,
                    TradePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }


    public static void handle(TradePayload payload, IPayloadContext context) {
        // Work is queued onto the main server thread so the config, inventory and balance are all
        // touched there rather than on the network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof net.minecraft.server.level.ServerPlayer sp)) return;
            // Rejecting zero or negative quantities here also keeps the division below from
            // dividing by zero.
            if (payload.quantity() <= 0) {
                ModPayloads.sendCloseScreen(sp, "message.syvelix.trade_not_found");
                return;
            }

            ShopEntry entry = null;
            List<ShopEntry> entries = ShopConfig.getCategory(payload.category());
            if (entries != null) {
                // Integer division truncates, e.g. totalPrice 250 with quantity 3 gives 83, so
                // only an entry priced 83 matches.
                int clientUnit = payload.totalPrice() / payload.quantity();
                for (ShopEntry e : entries) {
                    // A request with NBT matches only a strictMatch entry whose nbt string is
                    // identical; a request without NBT matches only an entry with no nbt.
                    boolean nbtOk = payload.nbt() == null
                            ? e.nbt() == null
                            : (e.strictMatch() && payload.nbt().equals(e.nbt()));
                    if (e.itemId().equals(payload.itemId())
                            && e.tradeType() == payload.tradeType()
                            && e.price() == clientUnit
                            && nbtOk) {
                        entry = e;
                        break;
                    }
                }
            }
            // No exact match: use a plain entry unless a strict-match entry exists for this item
            if (entry == null && payload.nbt() == null) {
                // This fallback ignores the price, but it is skipped entirely when any
                // strict-match entry exists for the same item and trade type, so such a request
                // then fails.
                boolean hasStrictSameItem = false;
                if (entries != null) {
                    for (ShopEntry e : entries) {
                        if (e.itemId().equals(payload.itemId())
                                && e.tradeType() == payload.tradeType()
                                && e.strictMatch()) {
                            hasStrictSameItem = true;
                            break;
                        }
                    }
                }
                if (!hasStrictSameItem && entries != null) {
                    for (ShopEntry e : entries) {
                        if (e.itemId().equals(payload.itemId())
                                && e.tradeType() == payload.tradeType()
                                && e.nbt() == null) {
                            entry = e;
                            break;
                        }
                    }
                }
            }
            // The long cast checks that price times quantity fits in an int before executeTrade
            // multiplies them as ints; because && binds tighter than ||, the quest check applies
            // only to entries with a prerequisite and only outside edit mode.
            if (entry == null || (long) entry.price() * payload.quantity() > Integer.MAX_VALUE
                    || entry.hasPrerequisite() && !ShopConfig.isEditMode()
                    && !com.syvelix.mod.integration.FTBQuestsIntegration.isQuestCompleted(sp, entry.requiredQuestId())) {
                ModPayloads.sendCloseScreen(sp, "message.syvelix.trade_not_found");
                return;
            }

            executeTrade(sp, payload.category(), entry, payload.quantity());
        });
    }

    /**
     * Sends the category to every online player, not just sp, each with their own balance and
     * used-limit snapshot; when FTB Quests is loaded and edit mode is off, entries whose quest
     * that player has not completed are filtered out. An unknown category sends nothing.
     */
    private static void resendShopData(net.minecraft.server.level.ServerPlayer sp, String category) {
        List<ShopEntry> entries = ShopConfig.getCategory(category);
        if (entries == null) return;
        var cats = ShopConfig.getCategoryNames();
        for (net.minecraft.server.level.ServerPlayer p :
                sp.getServer().getPlayerList().getPlayers()) {
            List<ShopEntry> target = entries;
            if (!ShopConfig.isEditMode() && com.syvelix.mod.integration.FTBQuestsIntegration.isLoaded()) {
                target = entries.stream()
                        .filter(e -> !e.hasPrerequisite()
                                || com.syvelix.mod.integration.FTBQuestsIntegration.isQuestCompleted(p,
                                        e.requiredQuestId()))
                        .toList();
            }
            PacketDistributor.sendToPlayer(p,
                    new ShopDataPayload(category, target, SyveLixEconomy.getBalance(p),
                            cats, com.syvelix.mod.shop.TradeLimitTracker.snapshotUsed(target, category, p.getUUID())));
        }
    }

    private static void settle(net.minecraft.server.level.ServerPlayer sp, String category,
                               ShopEntry entry, int limitRecordTimes) {
        // Only limited entries with a positive count are recorded; limitRecordTimes is the number
        // of units actually traded, which for barter and sell can be lower than the number
        // requested.
        if (!entry.hasTradeLimit() || limitRecordTimes <= 0) return;
        com.syvelix.mod.shop.TradeLimitTracker.record(entry, category, sp, limitRecordTimes);
        resendShopData(sp, category);
    }

    /**
     * Takes an already-resolved entry and checks the trade limit before anything else; every
     * branch that moves money or items calls settle before closing the screen with its success
     * key.
     */
    public static void executeTrade(net.minecraft.server.level.ServerPlayer player,
                                     String category, ShopEntry entry, int quantity) {
        int totalPrice = entry.price() * quantity;

        if (entry.hasTradeLimit()) {
            int remaining = com.syvelix.mod.shop.TradeLimitTracker.remaining(entry, category, player.getUUID());
            // Remaining is per player UUID, e.g. 2 left with quantity 3 sends
            // trade_limit_remaining and changes nothing, while 0 left sends trade_limit_reached.
            if (quantity > remaining) {
                ModPayloads.sendCloseScreen(player,
                        remaining <= 0 ? "message.syvelix.trade_limit_reached" : "message.syvelix.trade_limit_remaining");
                return;
            }
        }

        if ("command".equals(entry.entryType())) {
            // The balance is deducted before the command runs, so a failed payment runs nothing;
            // the price scales with quantity, but the command in extraData runs once.
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModPayloads.sendBalanceToPlayer(player);
            // With requireOp the command runs from the server's source at permission level 4;
            // otherwise it runs with the player's own source and permissions.
            if (entry.requireOp()) {
                player.getServer().getCommands().performPrefixedCommand(
                        player.getServer().createCommandSourceStack().withPermission(4),
                        entry.extraData());
            } else {
                player.getServer().getCommands().performPrefixedCommand(
                        player.createCommandSourceStack(), entry.extraData());
            }
            settle(player, category, entry, quantity);
            ModPayloads.sendCloseScreen(player, "message.syvelix.trade_success");

        } else if ("xp".equals(entry.entryType())) {
            int xpPerBottle;
            // extraData holds XP points per unit, e.g. 10 with quantity 5 gives 50 points; parsing
            // happens before deduction, so a non-number returns without charging.
            try { xpPerBottle = Integer.parseInt(entry.extraData()); }
            catch (NumberFormatException e) { return; }
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModPayloads.sendBalanceToPlayer(player);
            player.giveExperiencePoints(xpPerBottle * quantity);
            settle(player, category, entry, quantity);
            ModPayloads.sendCloseScreen(player, "message.syvelix.buy_success");

        } else if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
            // Barter costs no money; per-unit offer and goods counts are floored at 1.
            int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
            int goodsQtyPerUnit = Math.max(1, entry.quantity());
            int needOffer = offerQtyPerUnit * quantity;

            net.minecraft.world.item.ItemStack offerTemplate = entry.createBarterOfferStack(player.registryAccess());
            offerTemplate.getItem();

            // Only the main inventory item list is counted and searched, so matching offer items
            // in other slots are not used.
            int available = 0;
            for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
                if (entry.matchesOffer(stack, player.registryAccess())) {
                    available += stack.getCount();
                }
            }
            // Partial fills are allowed, e.g. 3 offer items per unit, quantity 4 (need 12) and 10
            // held gives actualOffer 10, actualUnits 3, removes 9 and leaves 1.
            int actualOffer = Math.min(needOffer, available);
            // Holding less than one unit's worth of offer items ends the trade with nothing
            // removed.
            if (actualOffer < offerQtyPerUnit) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_items");
                return;
            }
            int actualUnits = actualOffer / offerQtyPerUnit;
            int actualGiveOffer = actualUnits * offerQtyPerUnit;

            // Only whole units are taken; the leftover offer items stay in the inventory
            int toRemove = actualGiveOffer;
            for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
                if (toRemove <= 0) break;
                if (entry.matchesOffer(stack, player.registryAccess())) {
                    int r = Math.min(toRemove, stack.getCount());
                    stack.shrink(r);
                    toRemove -= r;
                }
            }

            net.minecraft.world.item.ItemStack goodsStack = entry.createBarterGoodsStack(player.registryAccess());
            if (!entry.customName().isEmpty()) {
                goodsStack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));
            }
            // Goods are handed over in chunks no larger than the item's max stack size, so an
            // unstackable item goes out one per copy.
            int maxGoodsStack = goodsStack.getMaxStackSize();
            int toGiveGoods = actualUnits * goodsQtyPerUnit;
            while (toGiveGoods > 0) {
                int chunk = Math.min(toGiveGoods, maxGoodsStack);
                player.getInventory().placeItemBackInInventory(goodsStack.copyWithCount(chunk));
                toGiveGoods -= chunk;
            }

            // Only the units actually bartered count against the trade limit.
            settle(player, category, entry, actualUnits);
            ModPayloads.sendCloseScreen(player, "message.syvelix.barter_success");

        } else if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            // As /give does, hand out at most 100 stacks at once
            if ((long) quantity * entry.quantity() > 100L * entry.createStack(player.registryAccess()).getMaxStackSize()) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.trade_not_found");
                return;
            }
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModPayloads.sendBalanceToPlayer(player);

            net.minecraft.world.item.ItemStack template = entry.createStack(player.registryAccess());
            // totalItems counts individual items, i.e. units bought times the items each unit
            // holds.
            int totalItems = quantity * entry.quantity();

            if (!entry.customName().isEmpty()) {
                template.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));
            }

            int maxStack = template.getMaxStackSize();
            while (totalItems > 0) {
                int chunk = Math.min(totalItems, maxStack);
                player.getInventory().placeItemBackInInventory(template.copyWithCount(chunk));
                totalItems -= chunk;
            }
            settle(player, category, entry, quantity);
            ModPayloads.sendCloseScreen(player, "message.syvelix.buy_success");

        } else if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            // Selling also allows partial fills, e.g. 8 per unit, quantity 5 (need 40) and 30 held
            // gives toSell 24 and actualQty 3.
            int qtyPerUnit = Math.max(1, entry.quantity());
            int needed = quantity * qtyPerUnit;

            int available = 0;
            for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
                if (entry.matchesStack(stack, player.registryAccess())) {
                    available += stack.getCount();
                }
            }
            int toSell = (Math.min(needed, available) / qtyPerUnit) * qtyPerUnit;
            // Holding less than one unit's worth ends the trade before any items are removed.
            if (toSell <= 0) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_items");
                return;
            }
            int toRemove = toSell;
            for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
                if (toRemove <= 0) break;
                if (entry.matchesStack(stack, player.registryAccess())) {
                    int r = Math.min(toRemove, stack.getCount());
                    stack.shrink(r);
                    toRemove -= r;
                }
            }
            int actualQty = toSell / qtyPerUnit;
            int earned = entry.price() * actualQty;
            // With a price of 0 no balance update is sent, but the units sold are still recorded
            // by settle.
            if (earned > 0) {
                SyveLixEconomy.addBalance(player, earned);
                ModPayloads.sendBalanceToPlayer(player);
            }
            settle(player, category, entry, actualQty);
            ModPayloads.sendCloseScreen(player, "message.syvelix.sell_success");
        }
    }
}
