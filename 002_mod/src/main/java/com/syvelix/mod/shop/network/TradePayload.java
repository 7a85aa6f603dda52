/*
 * Takes a client's request to buy or sell in the shop, encodes its five fields over the network,
 * and on the server looks up the matching shop entry and carries out the trade. handle finds an
 * entry in the named category by item ID, trade type and a unit price worked out from the client's
 * total, then hands off to executeTrade. executeTrade branches first on the entry type (command,
 * xp or barter), otherwise on BUY or SELL. The branches change the player's balance through
 * SyveLixEconomy and the player's inventory, and resend the balance after each change.
 */
package com.syvelix.mod.shop.network;

import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端 -> 服务端：玩家在商店界面购买/出售物品
 */
public record TradePayload(String category, ResourceLocation itemId, ShopEntry.TradeType tradeType, int quantity, int totalPrice) implements CustomPacketPayload {

    /**
     * The channel ID "syvelix:trade"; type() returns it so the payload is routed to this record's
     * codec and handler.
     */
    public static final Type<TradePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("syvelix", "trade")
    );

    /**
     * Component order fixes the wire layout: category string, item ID, trade type through its
     * codec, then quantity and total price as var-ints, read back in the same order.
     */
    public static final StreamCodec<FriendlyByteBuf, TradePayload> CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8, TradePayload::category,
        ResourceLocation.STREAM_CODEC, TradePayload::itemId,
        ByteBufCodecs.fromCodec(ShopEntry.TradeType.CODEC), TradePayload::tradeType,
        StreamCodec.of(
            (buf, v) -> buf.writeVarInt(v),
            buf -> buf.readVarInt()
        ), TradePayload::quantity,
        StreamCodec.of(
            (buf, v) -> buf.writeVarInt(v),
            buf -> buf.readVarInt()
        ), TradePayload::totalPrice,
        TradePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TradePayload payload, IPayloadContext context) {
        // Runs the trade later through the context's work queue rather than directly in the packet
        // callback.
        context.enqueueWork(() -> {
            // Only a server-side player can trade; any other sender is ignored without reply.
            if (!(context.player() instanceof ServerPlayer serverPlayer)) return;

            // 通过物品ID + tradeType + 单价查找商品
            ShopEntry entry = null;
            // A null list (unknown category) leaves entry null, so nothing happens.
            List<ShopEntry> entries = ShopConfig.getCategory(payload.category());
            if (entries != null) {
                // Integer division: a total of 150 for 3 gives 50, and 160 for 3 also gives 53, so
                // only an entry priced at that truncated value will match.
                int unitPrice = payload.totalPrice() / payload.quantity();
                for (ShopEntry e : entries) {
                    // The first entry matching all three fields wins; later duplicates are never
                    // reached.
                    if (e.itemId().equals(payload.itemId()) && e.tradeType() == payload.tradeType() && e.price() == unitPrice) {
                        entry = e;
                        break;
                    }
                }
            }

            // 如果找不到匹配的商品配置，不进行交易
            if (entry == null) {
                return;
            }

            ShopEntry finalEntry = entry;
            // The client's totalPrice is not passed on; executeTrade recomputes the charge from
            // the entry's own price.
            executeTrade(serverPlayer, finalEntry, payload.quantity());
        });
    }

    public static void executeTrade(ServerPlayer player, ShopEntry entry, int quantity) {
        if (quantity <= 0) return;
        long totalPriceLong = (long) entry.price() * quantity;
        // Rejects products that overflow int: price 1,000,000 × quantity 3,000 is 3,000,000,000,
        // whose int cast differs, so the call returns silently.
        if (totalPriceLong != (int) totalPriceLong) return;
        int totalPrice = (int) totalPriceLong;

        if ("command".equals(entry.entryType())) {
            // Money is taken before the command runs; on failure the screen closes with a message
            // key and the command is skipped.
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModPayloads.sendBalanceToPlayer(player);

            // With requireOp the command text in extraData runs from the server's source at
            // permission level 4; otherwise it runs as the player with their own permissions.
            if (entry.requireOp()) {
                player.getServer().getCommands().performPrefixedCommand(
                    player.getServer().createCommandSourceStack().withPermission(4), entry.extraData());
            } else {
                player.getServer().getCommands().performPrefixedCommand(
                    player.createCommandSourceStack(), entry.extraData());
            }
        } else if ("xp".equals(entry.entryType())) {
            int xpPerBottle;
            // extraData holds XP per unit; a non-numeric value aborts before any charge.
            try { xpPerBottle = Integer.parseInt(entry.extraData()); } catch (NumberFormatException ex) { return; }

            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModPayloads.sendBalanceToPlayer(player);

            // For example 10 XP per bottle × 5 bought grants 50 experience points.
            player.giveExperiencePoints(xpPerBottle * quantity);
        } else if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
            // Barter takes items instead of money; the max(1, …) guards keep both per-unit counts
            // at least 1 so the division below cannot hit zero.
            int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
            int goodsQtyPerUnit = Math.max(1, entry.quantity());
            int needOffer = offerQtyPerUnit * quantity;

            ItemStack offerTemplate = entry.createBarterOfferStack();
            Item offerItem = offerTemplate.getItem();

            // 盘点玩家背包中提交物总量（按 Item 类型）
            int available = 0;
            // Counts only the main inventory list, matching by Item type alone.
            for (ItemStack stack : player.getInventory().items) {
                if (!stack.isEmpty() && stack.is(offerItem)) {
                    available += stack.getCount();
                }
            }
            int actualOffer = Math.min(needOffer, available);
            if (actualOffer <= 0) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_items");
                return;
            }

            // 按 offerQty 对齐单位数量，避免不足一单位的残留
            int actualUnits = actualOffer / offerQtyPerUnit;
            int actualGiveOffer = actualUnits * offerQtyPerUnit;

            // 从背包精确取走 actualGiveOffer，不足一单位的部分留在背包中
            int toRemove = actualGiveOffer;
            // Removes from the earliest slots first until the aligned amount is gone.
            for (ItemStack stack : player.getInventory().items) {
                if (toRemove <= 0) break;
                if (!stack.isEmpty() && stack.is(offerItem)) {
                    int r = Math.min(toRemove, stack.getCount());
                    stack.shrink(r);
                    toRemove -= r;
                }
            }

            // 发放收购目标物品
            ItemStack goodsStack = entry.createStack();
            if (!entry.customName().isEmpty()) {
                goodsStack.set(DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));
            }
            int maxGoodsStack = goodsStack.getMaxStackSize();
            int toGiveGoods = actualUnits * goodsQtyPerUnit;
            // Gives goods in chunks no larger than the item's max stack size.
            while (toGiveGoods > 0) {
                int chunk = Math.min(toGiveGoods, maxGoodsStack);
                player.getInventory().placeItemBackInInventory(goodsStack.copyWithCount(chunk));
                toGiveGoods -= chunk;
            }
        } else if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            // As /give does, hand out at most 100 stacks at once
            if ((long) quantity * entry.quantity() > 100L * entry.createStack().getMaxStackSize()) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.trade_not_found");
                return;
            }
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            ModPayloads.sendBalanceToPlayer(player);

            ItemStack template = entry.createStack();
            // Cannot overflow, since the cap above bounds it to 100 stacks.
            int totalItems = quantity * entry.quantity();
            // 注入自定义名称
            if (!entry.customName().isEmpty()) {
                template.set(DataComponents.CUSTOM_NAME, Component.literal(entry.customName()));
            }
            int maxStack = template.getMaxStackSize();
            while (totalItems > 0) {
                int stackCount = Math.min(totalItems, maxStack);
                player.getInventory().placeItemBackInInventory(template.copyWithCount(stackCount));
                totalItems -= stackCount;
            }
        } else if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            // Selling has no balance check; the player is paid after items are removed.
            int qtyPerUnit = Math.max(1, entry.quantity());
            int needed = quantity * qtyPerUnit;

            // 统计玩家背包中该物品的总数量
            int available = 0;
            for (ItemStack stack : player.getInventory().items) {
                // Matches by Item type only, so stacks with different names or data count the
                // same.
                if (!stack.isEmpty() && stack.is(entry.createStack().getItem())) {
                    available += stack.getCount();
                }
            }

            int toSell = Math.min(needed, available);
            if (toSell <= 0) {
                ModPayloads.sendCloseScreen(player, "message.syvelix.not_enough_items");
                return;
            }

            // 从背包中移除
            int toRemove = toSell;
            for (ItemStack stack : player.getInventory().items) {
                if (toRemove <= 0) break;
                if (!stack.isEmpty() && stack.is(entry.createStack().getItem())) {
                    int r = Math.min(toRemove, stack.getCount());
                    stack.shrink(r);
                    toRemove -= r;
                }
            }

            // 按实际出售数量计算收入
            int actualQty = toSell / qtyPerUnit;
            // Pays per whole unit sold: 32 items at 16 per unit and price 5 gives 2 × 5 = 10.
            int earned = entry.price() * actualQty;
            // With nothing earned, the balance and client are left untouched.
            if (earned > 0) {
                SyveLixEconomy.addBalance(player, earned);
                ModPayloads.sendBalanceToPlayer(player);
            }
        }

    }
}
