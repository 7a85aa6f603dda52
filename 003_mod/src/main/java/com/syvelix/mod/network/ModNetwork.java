/*
 * Defines the mod's single network channel and every message it carries, with each record's encode
 * and decode writing and reading the same fields in the same order. Server-to-client sync messages
 * store their payload in the static client* fields on the client's main thread. Client-to-server
 * requests are handled on the server thread after a null-sender check, and editing requests also
 * need the sender to pass m_20310_(2). Admin-shop trades end in executeTrade, while player-shop
 * trades go through PlayerShopTradePacket's helpers, which move items between inventories, stock
 * block entities and the market and adjust balances through SyveLixEconomy. register assigns the
 * numeric message ids in call order.
 */
package com.syvelix.mod.network;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.FTBQuestsIntegration;
import com.syvelix.mod.playershop.MarketBlockEntity;
import com.syvelix.mod.playershop.PlayerShopBlacklist;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.playershop.PlayerShopEditHandler;
import com.syvelix.mod.playershop.PlayerShopOpenHandler;
import com.syvelix.mod.playershop.StockBlockEntity;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.ShopEditHandler;
import com.syvelix.mod.shop.ShopEntry;
import com.syvelix.mod.shop.TradeLimitTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.jetbrains.annotations.Nullable;

public class ModNetwork {
    /**
     * The channel accepts a peer only when its version string equals this one, checked by both
     * equals predicates below for client and server, so changing the value makes builds with a
     * different string refuse the channel.
     */
    private static final String PROTOCOL_VERSION = "2";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("syvelix", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );
    private static int packetId = 0;

    /**
     * Client-side copy of the price table, keyed either by a plain item id string or by "id|snbt"
     * for NBT-specific prices, the same key form SetPricesPacket parses and sendAllPricesToPlayer
     * produces. SyncAllPricesPacket refills this same map instance rather than replacing it.
     */
    public static Map<String, Integer> clientPrices = new HashMap<>();
    /**
     * Holds -1 until the first SyncBalancePacket arrives, after which it mirrors the balance the
     * server last sent.
     */
    public static int clientBalance = -1;
    /**
     * Set true by either SyncAllPricesPacket or SyncShopConfigPacket and never reset anywhere in
     * this class.
     */
    public static boolean clientConfigSynced = false;
    public static boolean clientSdmEnabled = false;
    public static boolean clientShopOverride = false;
    public static boolean clientEditMode = false;
    /**
     * Swapped for the set decoded from SyncBlacklistPacket on each sync, so code holding the old
     * reference keeps the old contents.
     */
    public static Set<String> clientBlacklist = new HashSet<>();
    public static boolean clientAdminEditEnabled = false;

    public static final Map<Long, String> questNameCache = new HashMap<>();

    /**
     * Server-to-client message carrying the receiver's balance as one int.
     */
    public record SyncBalancePacket(int balance) {
        static void encode(SyncBalancePacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.balance);
        }

        static SyncBalancePacket decode(FriendlyByteBuf buf) {
            return new SyncBalancePacket(buf.m_130242_());
        }

        /**
         * The assignment is queued with enqueueWork so the client field is written on the main
         * thread rather than the network thread; the packet is marked handled immediately, before
         * the queued task runs.
         */
        static void handle(SyncBalancePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> clientBalance = msg.balance);
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server-to-client message with the full price table: a count followed by that many key and
     * price pairs.
     */
    public record SyncAllPricesPacket(Map<String, Integer> prices) {
        static void encode(SyncAllPricesPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.prices.size());
            for (Map.Entry<String, Integer> entry : msg.prices.entrySet()) {
                buf.m_130070_(entry.getKey());
                buf.m_130130_(entry.getValue());
            }
        }

        static SyncAllPricesPacket decode(FriendlyByteBuf buf) {
            int size = buf.m_130242_();
            Map<String, Integer> map = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                map.put(buf.m_130277_(), buf.m_130242_());
            }
            return new SyncAllPricesPacket(map);
        }

        /**
         * Clearing before putAll means a price the server no longer lists disappears from the
         * client instead of lingering from an earlier sync.
         */
        static void handle(SyncAllPricesPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                clientConfigSynced = true;
                clientPrices.clear();
                clientPrices.putAll(msg.prices);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client-to-server message with the same wire layout as SyncAllPricesPacket, carrying prices
     * the sender wants stored.
     */
    public record SetPricesPacket(Map<String, Integer> prices) {
        static void encode(SetPricesPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.prices.size());
            for (Map.Entry<String, Integer> entry : msg.prices.entrySet()) {
                buf.m_130070_(entry.getKey());
                buf.m_130130_(entry.getValue());
            }
        }

        static SetPricesPacket decode(FriendlyByteBuf buf) {
            int size = buf.m_130242_();
            Map<String, Integer> map = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                map.put(buf.m_130277_(), buf.m_130242_());
            }
            return new SetPricesPacket(map);
        }

        static void handle(SetPricesPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null) return;
                // Both m_20310_(2) and m_7500_() must hold for the sender; otherwise the whole
                // message is dropped without any reply.
                if (!sp.m_20310_(2) || !sp.m_7500_()) return;

                for (Map.Entry<String, Integer> entry : msg.prices().entrySet()) {
                    String key = entry.getKey();
                    // A key containing '|' is split at its first pipe: the left side is an item id
                    // and the right side is SNBT for an NBT-specific price; a key without a pipe
                    // is a plain item id priced through setPrice.
                    int pipeIdx = key.indexOf('|');
                    if (pipeIdx >= 0) {
                        ResourceLocation nid = ResourceLocation.m_135820_(key.substring(0, pipeIdx));
                        // An id that doesn't parse or isn't in the item registry skips this key
                        // only; the loop continues with the remaining entries.
                        if (nid != null && BuiltInRegistries.f_257033_.m_7804_(nid)) {
                            String snbt = key.substring(pipeIdx + 1);
                            try {
                                // The SNBT is parsed into a compound tag and applied to a fresh
                                // stack of the item, and that stack is the key passed to
                                // setPriceNbt.
                                CompoundTag tag = TagParser.m_129359_(snbt);
                                ItemStack st = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(nid));
                                st.m_41751_(tag);
                                SyveLixConfig.setPriceNbt(st, entry.getValue());
                            } catch (Exception ignored) {}
                        }
                    } else {
                        ResourceLocation id = new ResourceLocation(key);
                        if (BuiltInRegistries.f_257033_.m_7804_(id)) {
                            Item item = BuiltInRegistries.f_257033_.m_7745_(id);
                            SyveLixConfig.setPrice(item, entry.getValue());
                        }
                    }
                }

                // A single broadcast after all entries are applied sends every online player the
                // complete updated table, not just the changed keys.
                MinecraftServer server = sp.m_20194_();
                if (server != null) broadcastAllPrices(server);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Carries no fields; on the client it is routed to ClientPacketHandler.handleOpenPricing, and
     * on a dedicated server the registered handler only marks it handled.
     */
    public record OpenPricingPacket() {
        static void encode(OpenPricingPacket msg, FriendlyByteBuf buf) {}

        static OpenPricingPacket decode(FriendlyByteBuf buf) {
            return new OpenPricingPacket();
        }
    }

    /**
     * Client-to-server request for one category of the admin shop; the reply is a ShopDataPacket
     * sent only to the requester.
     */
    public record ShopOpenPacket(String category) {
        static void encode(ShopOpenPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.category);
        }

        static ShopOpenPacket decode(FriendlyByteBuf buf) {
            return new ShopOpenPacket(buf.m_130277_());
        }

        static void handle(ShopOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null) return;
                List<String> cats = ShopConfig.getCategoryNames();
                String cat = msg.category();
                // An empty category name selects the first name from getCategoryNames; with no
                // categories at all the empty name is kept and looked up as is.
                if (cat.isEmpty() && !cats.isEmpty()) {
                    cat = cats.get(0);
                }
                List<ShopEntry> entries = ShopConfig.getCategory(cat);
                if (entries != null && !entries.isEmpty()) {
                    for (int i = 0; i < entries.size(); i++) {
                        ShopEntry e = entries.get(i);
                        // Entries that have a quest id but no quest name get the name from
                        // FTBQuestsIntegration and are rebuilt in place at the same index; a null
                        // or empty lookup leaves the entry unchanged.
                        if (e.requiredQuestId() != null && e.requiredQuestName() == null) {
                            String name = FTBQuestsIntegration.getQuestNameById(e.requiredQuestId());
                            if (name != null && !name.isEmpty()) {
                                e = new ShopEntry(e.itemId(), e.tradeType(), e.price(), e.entryType(), e.extraData(),
                                        e.requireOp(), e.quantity(), e.customName(), e.barterItemId(), e.barterItemQty(),
                                        e.requiredQuestId(), name, e.nbt(), e.strictMatch(), e.barterNbt(), e.barterStrictMatch());
                                entries.set(i, e);
                            }
                        }
                    }
                    // Only a sender passing m_20310_(2) while edit mode is on sees every entry;
                    // for everyone else entries tied to an uncompleted quest are filtered out of
                    // the list sent back.
                    boolean showAll = ShopConfig.isEditMode() && sp.m_20310_(2);
                    if (!showAll) {
                        List<ShopEntry> finalEntries = entries;
                        entries = entries.stream()
                                .filter(e -> e.requiredQuestId() == null || FTBQuestsIntegration.isQuestCompleted(sp, e.requiredQuestId()))
                                .collect(Collectors.toCollection(ArrayList::new));
                    }
                }
                // The reply bundles the category, the visible entries (or an empty list when the
                // category is missing), the sender's balance, all category names and the sender's
                // used trade counts.
                int balance = SyveLixEconomy.getBalance(sp);
                sendToPlayer(sp, new ShopDataPacket(cat, entries != null ? entries : List.of(), balance, cats,
                        TradeLimitTracker.snapshotUsed(entries, cat, sp.m_20148_())));
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client-to-server trade on the admin shop; the entry is located by category, item id, trade
     * type and unit price, since the message carries no entry index.
     */
    public record TradePacket(String category, ResourceLocation itemId, ShopEntry.TradeType tradeType, int quantity, int totalPrice) {
        static void encode(TradePacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.category);
            buf.m_130085_(msg.itemId);
            buf.m_130070_(msg.tradeType().name());
            buf.m_130130_(msg.quantity);
            buf.m_130130_(msg.totalPrice);
        }

        static TradePacket decode(FriendlyByteBuf buf) {
            String category = buf.m_130277_();
            ResourceLocation itemId = buf.m_130281_();
            ShopEntry.TradeType tradeType = ShopEntry.TradeType.valueOf(buf.m_130277_());
            int quantity = buf.m_130242_();
            int totalPrice = buf.m_130242_();
            return new TradePacket(category, itemId, tradeType, quantity, totalPrice);
        }

        static void handle(TradePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer serverPlayer = ctx.get().getSender();
                if (serverPlayer == null) return;

                ShopEntry entry = null;
                List<ShopEntry> entries = ShopConfig.getCategory(msg.category());
                // A missing category or a quantity of zero or less leaves entry null, and the
                // request is ignored without a reply.
                if (entries != null && msg.quantity() > 0) {
                    // The unit price is totalPrice divided by quantity with integer division, e.g.
                    // 150 over 3 gives 50, and 151 over 3 also gives 50; the first entry with the
                    // same item id, trade type and price 50 is used.
                    int price = msg.totalPrice() / msg.quantity();
                    for (ShopEntry e : entries) {
                        if (e.itemId().equals(msg.itemId())
                                && e.tradeType() == msg.tradeType()
                                && e.price() == price) {
                            entry = e;
                            break;
                        }
                    }
                }

                if (entry == null) return;
                // Entries needing a quest are refused unless the quest is completed, with the same
                // edit-mode and m_20310_(2) exception that ShopOpenPacket uses when choosing what
                // to display.
                if (entry.requiredQuestId() != null && !(ShopConfig.isEditMode() && serverPlayer.m_20310_(2))
                        && !FTBQuestsIntegration.isQuestCompleted(serverPlayer, entry.requiredQuestId())) return;

                // executeTrade recomputes the total from the entry's own price times quantity, so
                // the client's totalPrice only serves to pick the entry.
                executeTrade(serverPlayer, msg.category(), entry, msg.quantity());
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Sends the current contents of one category to every online player, each with their own
     * balance and used trade counts; does nothing if the category no longer exists.
     */
    static void resendShopData(ServerPlayer sp, String category) {
        List<ShopEntry> entries = ShopConfig.getCategory(category);
        if (entries == null) return;
        List<String> cats = ShopConfig.getCategoryNames();
        for (ServerPlayer p : sp.m_20194_().m_6846_().m_11314_()) {
            sendToPlayer(p, new ShopDataPacket(category, entries, SyveLixEconomy.getBalance(p), cats,
                    TradeLimitTracker.snapshotUsed(entries, category, p.m_20148_())));
        }
    }

    /** Records times successful trades toward a limited entry and pushes fresh data to all clients. */
    static void settle(ServerPlayer sp, String category, ShopEntry entry, int times) {
        // Entries without a trade limit, or zero settled units, skip both the tracker update and
        // the broadcast to all players.
        if (!entry.hasTradeLimit() || times <= 0) return;
        TradeLimitTracker.record(entry, category, sp, times);
        resendShopData(sp, category);
    }

    /**
     * Carries out an admin-shop trade for quantity units of entry. It branches on entryType
     * ("command", "xp", "barter" with a barter item id) and otherwise on BUY or SELL, and every
     * branch that completes ends with settle and an action message to the player.
     */
    public static void executeTrade(ServerPlayer player, String category, ShopEntry entry, int quantity) {
        int totalPrice = entry.price() * quantity;
        if (entry.hasTradeLimit()) {
            // The limit check runs before any branch, so command, xp, barter, buy and sell trades
            // all count against the same remaining amount.
            int remaining = TradeLimitTracker.remaining(entry, category, player.m_20148_());
            // A request above the remaining amount is refused as a whole rather than trimmed; e.g.
            // with 2 remaining and quantity 3 the player gets trade_limit_remaining, and with 0
            // remaining trade_limit_reached.
            if (quantity > remaining) {
                sendCloseScreen(player, remaining <= 0 ? "message.syvelix.trade_limit_reached" : "message.syvelix.trade_limit_remaining");
                return;
            }
        }

        // A command entry charges price times quantity but runs the command in extraData once per
        // trade; quantity only scales the charge and the units recorded by settle.
        if ("command".equals(entry.entryType())) {
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            sendBalanceToPlayer(player);
            // With requireOp the command runs from the source built by m_129893_().m_81325_(4);
            // otherwise it runs from the player's own m_20203_() source.
            if (entry.requireOp()) {
                player.m_20194_().m_129892_().m_230957_(
                        player.m_20194_().m_129893_().m_81325_(4),
                        entry.extraData()
                );
            } else {
                player.m_20194_().m_129892_().m_230957_(
                        player.m_20203_(),
                        entry.extraData()
                );
            }
            settle(player, category, entry, quantity);
            sendActionMessage(player, "message.syvelix.trade_success_command");
            return;
        }

        // An xp entry reads extraData as an integer per unit and passes the product to m_6756_,
        // e.g. extraData "7" with quantity 3 gives 21.
        if ("xp".equals(entry.entryType())) {
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            sendBalanceToPlayer(player);
            int xpPerBottle;
            try {
                xpPerBottle = Integer.parseInt(entry.extraData());
            } catch (NumberFormatException e) {
                return;
            }
            player.m_6756_(xpPerBottle * quantity);
            settle(player, category, entry, quantity);
            sendActionMessage(player, "message.syvelix.trade_success_buy");
            return;
        }

        if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
            // Both per-unit amounts are raised to at least 1, so the division for actualUnits
            // below never divides by zero.
            int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
            int goodsQtyPerUnit = Math.max(1, entry.quantity());
            int needOffer = offerQtyPerUnit * quantity;
            ItemStack offerTemplate = entry.createBarterOfferStack();

            // Sums every inventory stack in f_35974_ that matchesOffer accepts, across all slots
            // of that list.
            int available = 0;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (entry.matchesOffer(stack)) available += stack.m_41613_();
            }
            // The trade fills partly when the player lacks the full offer, e.g. 4 offer items per
            // unit and quantity 3 need 12; holding 10 gives actualOffer 10, actualUnits 2,
            // actualGiveOffer 8 and an excess of 2.
            int actualOffer = Math.min(needOffer, available);
            if (actualOffer <= 0) {
                sendCloseScreen(player, "message.syvelix.not_enough_items");
                return;
            }
            int actualUnits = actualOffer / offerQtyPerUnit;
            int actualGiveOffer = actualUnits * offerQtyPerUnit;

            // Take the whole offer; the part not covering a full unit is handed back below
            int toRemove = actualOffer;
            // Removal walks the same list in slot order, shrinking each matching stack with
            // m_41774_ until toRemove reaches zero.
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
                // A non-empty customName is written as given under the "CustomName" tag key of the
                // goods stack.
                goodsStack.m_41784_().m_128359_("CustomName", entry.customName());
            }
            // Goods are handed out in pieces no larger than m_41741_, e.g. 100 items with a limit
            // of 64 arrive as 64 and then 36.
            int toGiveGoods = actualUnits * goodsQtyPerUnit;
            int maxGoodsStack = goodsStack.m_41741_();
            while (toGiveGoods > 0) {
                int chunk = Math.min(toGiveGoods, maxGoodsStack);
                player.m_150109_().m_150079_(goodsStack.m_255036_(chunk));
                toGiveGoods -= chunk;
            }

            int excessOffer = actualOffer - actualGiveOffer;
            if (excessOffer > 0) player.m_150109_().m_150079_(offerTemplate.m_255036_(excessOffer));
            settle(player, category, entry, actualUnits);
            sendActionMessage(player, "message.syvelix.trade_success_barter");
            return;
        }

        if (entry.tradeType() == ShopEntry.TradeType.BUY) {
            // As /give does, hand out at most 100 stacks at once
            if ((long) quantity * entry.quantity() > 100L * entry.createStack().m_41741_()) {
                sendCloseScreen(player, "message.syvelix.trade_not_found");
                return;
            }
            // The charge is taken before any item is created, so a failed charge leaves the
            // inventory untouched.
            if (!SyveLixEconomy.tryDeductBalance(player, totalPrice)) {
                sendCloseScreen(player, "message.syvelix.not_enough_money");
                return;
            }
            sendBalanceToPlayer(player);

            ItemStack template = entry.createStack();
            int totalItems = quantity * entry.quantity();
            if (!entry.customName().isEmpty()) {
                template.m_41784_().m_128359_("CustomName", entry.customName());
            }
            int maxStack = template.m_41741_();
            while (totalItems > 0) {
                int chunk = Math.min(totalItems, maxStack);
                player.m_150109_().m_150079_(template.m_255036_(chunk));
                totalItems -= chunk;
            }
            settle(player, category, entry, quantity);
            sendActionMessage(player, "message.syvelix.trade_success_buy");
        } else if (entry.tradeType() == ShopEntry.TradeType.SELL) {
            // Sell requests are rounded down to whole units, e.g. 16 per unit and quantity 5 need
            // 80; holding 50 gives actualQty 3, so 48 items are taken, 2 stay, and the player
            // earns price times 3.
            int qtyPerUnit = Math.max(1, entry.quantity());
            int needed = quantity * qtyPerUnit;

            int available = 0;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (entry.matches(stack)) available += stack.m_41613_();
            }
            int toSell = Math.min(needed, available);
            int actualQty = toSell / qtyPerUnit;
            if (actualQty <= 0) {
                sendCloseScreen(player, "message.syvelix.not_enough_items");
                return;
            }
            toSell = actualQty * qtyPerUnit;

            int toRemoveSell = toSell;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (toRemoveSell <= 0) break;
                if (entry.matches(stack)) {
                    int r = Math.min(toRemoveSell, stack.m_41613_());
                    stack.m_41774_(r);
                    toRemoveSell -= r;
                }
            }

            int earned = entry.price() * actualQty;
            // A zero or negative total skips both addBalance and the balance sync, but the trade
            // is still settled and reported.
            if (earned > 0) {
                SyveLixEconomy.addBalance(player, earned);
                sendBalanceToPlayer(player);
            }
            settle(player, category, entry, actualQty);
            sendActionMessage(player, "message.syvelix.trade_success_sell");
        }
    }

    /**
     * Client-to-server edit request for the admin shop; the shorter constructors fill the newer
     * fields with null, 1, false, null and false.
     */
    public record ShopEditPacket(String action, String category, String extraData, String tradeType, int price, int index, boolean requireOp, String icon, int quantity, String customName, String barterItemId, int barterItemQty, @Nullable String nbt, boolean strictMatch, @Nullable String barterNbt, boolean barterStrictMatch) {
        public ShopEditPacket(String action, String category, String extraData, String tradeType, int price, int index, boolean requireOp, String icon, int quantity, String customName) { this(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName, null, 1, null, false, null, false); }
        public ShopEditPacket(String action, String category, String extraData, String tradeType, int price, int index, boolean requireOp, String icon, int quantity, String customName, String barterItemId, int barterItemQty) { this(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName, barterItemId, barterItemQty, null, false, null, false); }
        public ShopEditPacket(String action, String category, String extraData, String tradeType, int price, int index, boolean requireOp, String icon, int quantity, String customName, String barterItemId, int barterItemQty, @Nullable String nbt, boolean strictMatch) { this(action, category, extraData, tradeType, price, index, requireOp, icon, quantity, customName, barterItemId, barterItemQty, nbt, strictMatch, null, false); }
        static void encode(ShopEditPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.action); buf.m_130070_(msg.category); buf.m_130070_(msg.extraData);
            buf.m_130070_(msg.tradeType); buf.m_130130_(msg.price); buf.m_130130_(msg.index);
            buf.writeBoolean(msg.requireOp); buf.m_130070_(msg.icon); buf.m_130130_(msg.quantity);
            // Optional strings travel as empty strings and decode turns an empty string back into
            // null, so a null and an empty barter id, nbt or barterNbt arrive the same way.
            buf.m_130070_(msg.customName); buf.m_130070_(msg.barterItemId != null ? msg.barterItemId : ""); buf.m_130130_(msg.barterItemQty);
            buf.m_130070_(msg.nbt != null ? msg.nbt : "");
            buf.writeBoolean(msg.strictMatch);
            buf.m_130070_(msg.barterNbt != null ? msg.barterNbt : "");
            buf.writeBoolean(msg.barterStrictMatch);
        }
        public @Nullable String nbt() { return nbt; }
        static ShopEditPacket decode(FriendlyByteBuf buf) {
            String action = buf.m_130277_(); String category = buf.m_130277_(); String extraData = buf.m_130277_();
            String tradeType = buf.m_130277_(); int price = buf.m_130242_(); int index = buf.m_130242_();
            boolean requireOp = buf.readBoolean(); String icon = buf.m_130277_();
            int quantity = buf.m_130242_(); String customName = buf.m_130277_(); String barterItemId = buf.m_130277_(); int barterItemQty = buf.m_130242_();
            String nbt = buf.m_130277_();
            boolean strictMatch = buf.readBoolean();
            String barterNbt = buf.m_130277_();
            boolean barterStrictMatch = buf.readBoolean();
            return new ShopEditPacket(action, category, extraData, tradeType, price, index, requireOp, icon,
                quantity, customName, barterItemId.isEmpty() ? null : barterItemId, barterItemQty,
                nbt.isEmpty() ? null : nbt, strictMatch, barterNbt.isEmpty() ? null : barterNbt, barterStrictMatch);
        }
        public @Nullable String barterNbt() { return barterNbt; }
        /**
         * Only senders passing m_20310_(2) reach ShopEditHandler, which receives the decoded
         * message unchanged.
         */
        static void handle(ShopEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null || !sp.m_20310_(2)) return;
                ShopEditHandler.handle(sp, msg);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server-to-client view of one admin-shop category: its entries, the receiver's balance, all
     * category names and the receiver's used trade counts.
     */
    public record ShopDataPacket(String category, List<ShopEntry> entries, int balance, List<String> categories, Map<String, Integer> usedCounts) {
        static void encode(ShopDataPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.category);
            buf.m_130130_(msg.entries.size());
            for (ShopEntry e : msg.entries) {
                buf.m_130070_(e.itemId().toString());
                buf.m_130070_(e.tradeType().name());
                buf.m_130130_(e.price());
                buf.m_130070_(e.entryType());
                buf.m_130070_(e.extraData());
                buf.writeBoolean(e.requireOp());
                buf.m_130130_(e.quantity());
                buf.m_130070_(e.customName());
                // Optional values are each preceded by a presence boolean, and a quest name is
                // written only after a quest id, as an empty string when the name is null.
                if (e.barterItemId() != null) {
                    buf.writeBoolean(true);
                    buf.m_130070_(e.barterItemId().toString());
                } else {
                    buf.writeBoolean(false);
                }
                buf.m_130130_(e.barterItemQty());
                if (e.requiredQuestId() != null) {
                    buf.writeBoolean(true);
                    buf.writeLong(e.requiredQuestId());
                    buf.m_130070_(e.requiredQuestName() != null ? e.requiredQuestName() : "");
                } else {
                    buf.writeBoolean(false);
                }
                // Tags are sent as their string form and reparsed by decode; text that fails to
                // parse becomes a null tag on the receiving side instead of failing the packet.
                buf.m_130070_(e.nbt() != null ? e.nbt().toString() : "");
                buf.writeBoolean(e.strictMatch());
                buf.m_130070_(e.barterNbt() != null ? e.barterNbt().toString() : "");
                buf.writeBoolean(e.barterStrictMatch());
                // The limit fields come last in each entry, so any field added to the wire format
                // has to be inserted at the same point in encode and decode.
                buf.m_130130_(e.tradeLimit());
                buf.writeBoolean(e.limitPerPlayer());
            }
            buf.m_130130_(msg.balance);
            buf.m_130130_(msg.categories.size());
            for (String cat : msg.categories) buf.m_130070_(cat);
            Map<String, Integer> used = msg.usedCounts();
            buf.m_130130_(used.size());
            for (Map.Entry<String, Integer> ue : used.entrySet()) {
                buf.m_130070_(ue.getKey());
                buf.m_130130_(ue.getValue());
            }
        }

        /**
         * Reads fields in exactly the order encode writes them; an empty quest name becomes null
         * again, and entries are built with the constructor that includes tradeLimit and
         * limitPerPlayer.
         */
        static ShopDataPacket decode(FriendlyByteBuf buf) {
            String cat = buf.m_130277_();
            int count = buf.m_130242_();
            List<ShopEntry> es = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ResourceLocation itemId = new ResourceLocation(buf.m_130277_());
                ShopEntry.TradeType tt = ShopEntry.TradeType.valueOf(buf.m_130277_());
                int pr = buf.m_130242_();
                String et = buf.m_130277_();
                String ed = buf.m_130277_();
                boolean ro = buf.readBoolean();
                int qty = buf.m_130242_();
                String cn = buf.m_130277_();
                boolean hasB = buf.readBoolean();
                ResourceLocation bid = hasB ? new ResourceLocation(buf.m_130277_()) : null;
                int bq = buf.m_130242_();
                Long questId = buf.readBoolean() ? buf.readLong() : null;
                String questName = questId != null ? buf.m_130277_() : null;
                if (questName != null && questName.isEmpty()) questName = null;
                String nbtStr = buf.m_130277_();
                boolean strictMatch = buf.readBoolean();
                CompoundTag nbt = null;
                if (!nbtStr.isEmpty()) {
                    try { nbt = TagParser.m_129359_(nbtStr); } catch (Exception ignored) {}
                }
                String barterNbtStr = buf.m_130277_();
                boolean barterStrictMatch = buf.readBoolean();
                CompoundTag barterNbt = null;
                if (!barterNbtStr.isEmpty()) {
                    try { barterNbt = TagParser.m_129359_(barterNbtStr); } catch (Exception ignored) {}
                }
                int tradeLimit = buf.m_130242_();
                boolean limitPerPlayer = buf.readBoolean();
                es.add(new ShopEntry(itemId, tt, pr, et, ed, ro, qty, cn, bid, bq, questId, questName, nbt, strictMatch, barterNbt, barterStrictMatch, tradeLimit, limitPerPlayer));
            }
            int bal = buf.m_130242_();
            int catCount = buf.m_130242_();
            List<String> cats = new ArrayList<>();
            for (int i = 0; i < catCount; i++) cats.add(buf.m_130277_());
            int usedCount = buf.m_130242_();
            Map<String, Integer> usedCounts = new HashMap<>();
            for (int i = 0; i < usedCount; i++) {
                String usedKey = buf.m_130277_();
                usedCounts.put(usedKey, buf.m_130242_());
            }
            return new ShopDataPacket(cat, es, bal, cats, usedCounts);
        }
    }

    /**
     * Carries no fields; on the client it goes to ClientPacketHandler.handleOpenShopScreen, and on
     * a dedicated server it is only marked handled.
     */
    public record OpenShopScreenPacket() {
        static void encode(OpenShopScreenPacket msg, FriendlyByteBuf buf) {}

        static OpenShopScreenPacket decode(FriendlyByteBuf buf) {
            return new OpenShopScreenPacket();
        }
    }

    /**
     * Server-to-client settings as three booleans in fixed order; sendShopConfigToPlayer sets
     * editMode only for players passing m_20310_(2).
     */
    public record SyncShopConfigPacket(boolean sdmEnabled, boolean shopOverrideEnabled, boolean editMode) {
        static void encode(SyncShopConfigPacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.sdmEnabled);
            buf.writeBoolean(msg.shopOverrideEnabled);
            buf.writeBoolean(msg.editMode);
        }

        static SyncShopConfigPacket decode(FriendlyByteBuf buf) {
            return new SyncShopConfigPacket(buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
        }

        static void handle(SyncShopConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                clientConfigSynced = true;
                clientSdmEnabled = msg.sdmEnabled;
                clientShopOverride = msg.shopOverrideEnabled;
                clientEditMode = msg.editMode;
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request to open the player market at marketPos, passed to
     * PlayerShopOpenHandler with the position exactly as sent.
     */
    public record PlayerShopOpenPacket(BlockPos marketPos) {
        static void encode(PlayerShopOpenPacket msg, FriendlyByteBuf buf) {
            buf.m_130064_(msg.marketPos);
        }

        static PlayerShopOpenPacket decode(FriendlyByteBuf buf) {
            return new PlayerShopOpenPacket(buf.m_130135_());
        }

        static void handle(PlayerShopOpenPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null) return;
                PlayerShopOpenHandler.handle(sp, msg.marketPos());
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client-to-server trade with a player shop. The owner's entry is matched by item id and unit
     * price, then the trade goes to handleBarter, to handleSell when the entry is SELL (the sender
     * pays and takes goods from the owner's stock), or to handleBuy (the sender hands over items
     * and the owner pays).
     */
    public record PlayerShopTradePacket(UUID shopOwnerUUID, ResourceLocation itemId, int quantity, int pricePerUnit, BlockPos marketPos) {
        static void encode(PlayerShopTradePacket msg, FriendlyByteBuf buf) {
            buf.m_130077_(msg.shopOwnerUUID);
            buf.m_130085_(msg.itemId);
            buf.m_130130_(msg.quantity);
            buf.m_130130_(msg.pricePerUnit);
            buf.m_130064_(msg.marketPos);
        }

        static PlayerShopTradePacket decode(FriendlyByteBuf buf) {
            UUID uuid = buf.m_130259_();
            ResourceLocation itemId = buf.m_130281_();
            int quantity = buf.m_130242_();
            int pricePerUnit = buf.m_130242_();
            BlockPos marketPos = buf.m_130135_();
            return new PlayerShopTradePacket(uuid, itemId, quantity, pricePerUnit, marketPos);
        }

        static void handle(PlayerShopTradePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer buyer = ctx.get().getSender();
                if (buyer == null) return;

                Level level = buyer.m_9236_();
                BlockEntity be = level.m_7702_(msg.marketPos());
                // The position must hold a MarketBlockEntity and Container.m_272074_ must pass for
                // the sender; otherwise the message is dropped without a reply.
                if (!(be instanceof MarketBlockEntity market)) {
                    return;
                }
                if (!Container.m_272074_(market, buyer)) return;

                MarketBlockEntity sellerMarket = market;
                // When the market at the position belongs to someone other than shopOwnerUUID, the
                // owner's registered market is used instead, and it is the one that anchors the
                // stock search and receives deposits and receipts.
                if (!market.getOwner().equals(msg.shopOwnerUUID())) {
                    sellerMarket = resolveMarket((ServerLevel) level, msg.shopOwnerUUID());
                    if (sellerMarket == null) {
                        sendCloseScreen(buyer, "message.syvelix.not_owner");
                        return;
                    }
                }

                PlayerShopConfig.PlayerShopInfo shopInfo = PlayerShopConfig.getShop(msg.shopOwnerUUID());
                ShopEntry entry = null;
                // The first item in the owner's list whose id and price both match is taken,
                // whatever its entry type.
                for (ShopEntry e : shopInfo.items()) {
                    if (e.itemId().equals(msg.itemId()) && e.price() == msg.pricePerUnit()) {
                        if ("barter".equals(e.entryType())) {
                            entry = e;
                            break;
                        } else if (!"barter".equals(e.entryType())) {
                            entry = e;
                            break;
                        }
                    }
                }
                if (entry == null) return;

                if ("barter".equals(entry.entryType()) && entry.barterItemId() != null) {
                    handleBarter(msg, buyer, sellerMarket, entry, shopInfo);
                    return;
                }

                // The total is formed in long and refused when it is zero or less or above
                // Integer.MAX_VALUE, e.g. price 100000 times quantity 30000 is 3000000000 and is
                // dropped.
                long totalPriceLong = (long) msg.pricePerUnit() * msg.quantity();
                if (totalPriceLong <= 0 || totalPriceLong > Integer.MAX_VALUE) return;
                int totalPrice = (int) totalPriceLong;

                if (entry.tradeType() == ShopEntry.TradeType.SELL) {
                    handleSell(msg, buyer, sellerMarket, entry, shopInfo, totalPrice);
                } else {
                    handleBuy(msg, buyer, sellerMarket, entry, shopInfo, totalPrice);
                }
            });
            ctx.get().setPacketHandled(true);
        }

        /**
         * Looks up the single position stored for the owner in MARKET_POSITIONS and checks it in
         * every level whose chunk at x>>4, z>>4 passes m_7232_, e.g. x = -1 gives chunk -1 because
         * the shift rounds toward negative infinity; a market is returned only if its owner
         * matches.
         */
        private static MarketBlockEntity resolveMarket(ServerLevel level, UUID ownerUuid) {
            BlockPos pos = MarketBlockEntity.MARKET_POSITIONS.get(ownerUuid);
            if (pos == null) return null;
            for (ServerLevel sl : level.m_7654_().m_129785_()) {
                if (!sl.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) continue;
                BlockEntity be = sl.m_7702_(pos);
                if (be instanceof MarketBlockEntity market && ownerUuid.equals(market.getOwner())) {
                    return market;
                }
            }
            return null;
        }

        /**
         * Swaps the buyer's offer items for goods from the owner's stock. It counts what both
         * sides can supply, settles on the smallest unit count, takes the goods first, puts them
         * back if any are missing, then removes the offer, gives goods, and deposits the offer
         * into the market, nearby stocks and finally the owner.
         */
        private static void handleBarter(PlayerShopTradePacket msg, ServerPlayer buyer, MarketBlockEntity market, ShopEntry entry, PlayerShopConfig.PlayerShopInfo shopInfo) {
            int offerQtyPerUnit = Math.max(1, entry.barterItemQty());
            int goodsQtyPerUnit = Math.max(1, entry.quantity());
            // Half the side of the cube around the market searched for stock blocks that receive
            // offer items; 4 gives a 9 by 9 by 9 cube.
            int r = 4;

            Level level = buyer.m_9236_();
            ItemStack offerTemplate = entry.createBarterOfferStack();
            if (offerTemplate.m_41619_()) return;

            ItemStack goodsTemplate = entry.createStack();
            Item goodsItem = goodsTemplate.m_41720_();
            // A goods stack whose item is null or Items.f_41852_ ends the trade before anything is
            // counted.
            if (goodsItem == null || goodsItem == Items.f_41852_) return;

            long needOfferLong = (long) offerQtyPerUnit * msg.quantity();
            if (needOfferLong <= 0 || needOfferLong > Integer.MAX_VALUE) return;
            int availableOffer = 0;
            for (ItemStack stack : buyer.m_150109_().f_35974_) {
                if (entry.matchesOffer(stack)) availableOffer += stack.m_41613_();
            }
            // Units the buyer can pay for are whole units only, e.g. 9 offer items at 2 per unit
            // give 4.
            int maxOfferUnits = availableOffer / offerQtyPerUnit;
            if (maxOfferUnits <= 0) {
                sendCloseScreen(buyer, "message.syvelix.not_enough_items");
                return;
            }

            if (!(level instanceof ServerLevel sl)) {
                sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
                return;
            }
            // Goods are drawn only from the owner's stock blocks inside the market's own chunk,
            // while offer items are later deposited into stocks anywhere within r blocks of the
            // market.
            List<StockBlockEntity> ownerStocks = collectOwnerStocks(sl, market.m_58899_(), msg.shopOwnerUUID());
            int availableGoods = 0;
            for (StockBlockEntity stock : ownerStocks) {
                for (int i = 0; i < stock.m_6643_(); i++) {
                    ItemStack stack = stock.m_8020_(i);
                    if (!stack.m_41619_() && stack.m_150930_(goodsItem) && entry.matches(stack)) {
                        availableGoods += stack.m_41613_();
                    }
                }
            }
            int maxGoodsUnits = availableGoods / goodsQtyPerUnit;
            if (maxGoodsUnits <= 0) {
                sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
                return;
            }

            // The unit count is the smallest of the request and both supplies, e.g. request 5,
            // buyer able to pay for 4 and stock holding 30 goods at 10 per unit give 3 units.
            int actualUnits = Math.min(msg.quantity(), Math.min(maxOfferUnits, maxGoodsUnits));
            if (actualUnits <= 0) return;

            long needOfferActualLong = (long) offerQtyPerUnit * actualUnits;
            long needGoodsActualLong = (long) goodsQtyPerUnit * actualUnits;
            // Both totals are checked in long before the int casts, so a huge per-unit quantity
            // aborts instead of wrapping around.
            if (needOfferActualLong > Integer.MAX_VALUE || needGoodsActualLong > Integer.MAX_VALUE) return;
            int needOfferActual = (int) needOfferActualLong;
            int needGoodsActual = (int) needGoodsActualLong;

            int toTakeGoods = needGoodsActual;
            List<ItemStack> removedGoods = new ArrayList<>();
            for (StockBlockEntity stock : ownerStocks) {
                // Each taken amount is removed with m_7407_ and a copy sized to the taken count is
                // kept, so a shortfall can be put back below.
                for (int i = 0; i < stock.m_6643_() && toTakeGoods > 0; i++) {
                    ItemStack stack = stock.m_8020_(i);
                    if (!stack.m_41619_() && stack.m_150930_(goodsItem) && entry.matches(stack)) {
                        int take = Math.min(toTakeGoods, stack.m_41613_());
                        stock.m_7407_(i, take);
                        removedGoods.add(stack.m_255036_(take));
                        toTakeGoods -= take;
                    }
                }
            }
            // If stock ran short, the taken goods are returned by topping up matching slots, then
            // filling empty ones, and any remainder goes to the owner if online or else to the
            // buyer; the buyer's offer is never touched on this path.
            if (toTakeGoods > 0) {
                for (ItemStack toReturn : removedGoods) {
                    if (toReturn.m_41619_()) continue;
                    int toPlace = toReturn.m_41613_();
                    for (StockBlockEntity stock : ownerStocks) {
                        for (int i = 0; i < stock.m_6643_() && toPlace > 0; i++) {
                            ItemStack slotItem = stock.m_8020_(i);
                            if (!slotItem.m_41619_() && ItemStack.m_150942_(slotItem, toReturn)) {
                                int canAdd = Math.min(slotItem.m_41741_() - slotItem.m_41613_(), toPlace);
                                if (canAdd > 0) {
                                    slotItem.m_41769_(canAdd);
                                    stock.m_6836_(i, slotItem);
                                    toPlace -= canAdd;
                                }
                            }
                        }
                    }
                    for (StockBlockEntity stock : ownerStocks) {
                        for (int i = 0; i < stock.m_6643_() && toPlace > 0; i++) {
                            if (stock.m_8020_(i).m_41619_()) {
                                int add = Math.min(toPlace, toReturn.m_41741_());
                                stock.m_6836_(i, toReturn.m_255036_(add));
                                toPlace -= add;
                            }
                        }
                    }
                    if (toPlace > 0) {
                        ItemStack leftover = toReturn.m_255036_(toPlace);
                        ServerPlayer shopOwnerP = buyer.m_20194_().m_6846_().m_11259_(msg.shopOwnerUUID());
                        if (shopOwnerP != null) {
                            shopOwnerP.m_150109_().m_150079_(leftover);
                        } else {
                            buyer.m_150109_().m_150079_(leftover);
                        }
                    }
                }
                return;
            }
            int actualGivenGoods = needGoodsActual;

            int toRemoveOffer = needOfferActual;
            for (ItemStack stack : buyer.m_150109_().f_35974_) {
                if (toRemoveOffer <= 0) break;
                if (entry.matchesOffer(stack)) {
                    int rm = Math.min(toRemoveOffer, stack.m_41613_());
                    stack.m_41774_(rm);
                    toRemoveOffer -= rm;
                }
            }
            // Counts offer items actually removed from the buyer; this figure, not the requested
            // one, is what gets deposited and shown in the receipt.
            int actualGiveOffer = needOfferActual - toRemoveOffer;
            if (actualGiveOffer <= 0) return;

            ItemStack goodsAsStack = goodsTemplate.m_41777_();
            if (!entry.customName().isEmpty()) {
                goodsAsStack.m_41784_().m_128359_("CustomName", entry.customName());
            }
            int toGiveGoods = actualGivenGoods;
            int maxGoodsStack = goodsAsStack.m_41741_();
            while (toGiveGoods > 0) {
                int chunk = Math.min(toGiveGoods, maxGoodsStack);
                buyer.m_150109_().m_150079_(goodsAsStack.m_255036_(chunk));
                toGiveGoods -= chunk;
            }

            BlockPos sellerMarketPos = market.m_58899_();
            int toDeposit = actualGiveOffer;
            int offerMaxStack = offerTemplate.m_41741_();
            // The template is cut to a count of 1 before the copy, so cleanOffer only supplies
            // item and tag data and each deposit sets its own count.
            if (offerTemplate.m_41613_() != 1) {
                offerTemplate = offerTemplate.m_255036_(1);
            }
            ItemStack cleanOffer = offerTemplate.m_41777_();

            // The first 52 slot indices of the market are tried in order, filling empty slots with
            // up to offerMaxStack and topping up slots that m_150942_ accepts as the same item.
            for (int i = 0; i < 52 && toDeposit > 0; i++) {
                ItemStack slot = market.m_8020_(i);
                if (slot.m_41619_()) {
                    int add = Math.min(toDeposit, offerMaxStack);
                    market.m_6836_(i, cleanOffer.m_255036_(add));
                    toDeposit -= add;
                } else if (ItemStack.m_150942_(slot, cleanOffer)) {
                    int canAdd = Math.min(offerMaxStack - slot.m_41613_(), toDeposit);
                    if (canAdd > 0) {
                        slot.m_41769_(canAdd);
                        market.m_6836_(i, slot);
                        toDeposit -= canAdd;
                    }
                }
            }
            // The market is marked with m_6596_ and synced after its slots change, before the
            // overflow moves on to stock blocks.
            market.m_6596_();
            market.sync();

            // Remaining offer items go into stock blocks owned by the shop owner within the cube
            // around the market, using the same fill and top-up rule as the market slots.
            for (int dx = -r; dx <= r && toDeposit > 0; dx++) {
                for (int dy = -r; dy <= r && toDeposit > 0; dy++) {
                    for (int dz = -r; dz <= r && toDeposit > 0; dz++) {
                        BlockPos pos = sellerMarketPos.m_7918_(dx, dy, dz);
                        BlockEntity stockBe = level.m_7702_(pos);
                        if (stockBe instanceof StockBlockEntity stock) {
                            if (!msg.shopOwnerUUID().equals(stock.getOwner())) continue;
                            for (int i = 0; i < stock.m_6643_() && toDeposit > 0; i++) {
                                ItemStack existing = stock.m_8020_(i);
                                if (existing.m_41619_()) {
                                    int add = Math.min(toDeposit, offerMaxStack);
                                    stock.m_6836_(i, cleanOffer.m_255036_(add));
                                    toDeposit -= add;
                                } else if (ItemStack.m_150942_(existing, cleanOffer)) {
                                    int canAdd = Math.min(offerMaxStack - existing.m_41613_(), toDeposit);
                                    if (canAdd > 0) {
                                        existing.m_41769_(canAdd);
                                        stock.m_6836_(i, existing);
                                        toDeposit -= canAdd;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Anything still left goes into the owner's inventory when online; the
            // depositEarnedItem loop runs only when the owner is offline, since the inventory loop
            // brings toDeposit to zero.
            if (toDeposit > 0) {
                ServerPlayer shopOwner = buyer.m_20194_().m_6846_().m_11259_(msg.shopOwnerUUID());
                if (shopOwner != null) {
                    while (toDeposit > 0) {
                        int chunk = Math.min(toDeposit, offerMaxStack);
                        shopOwner.m_150109_().m_150079_(cleanOffer.m_255036_(chunk));
                        toDeposit -= chunk;
                    }
                }
                while (toDeposit > 0) {
                    int chunk = Math.min(toDeposit, offerMaxStack);
                    market.depositEarnedItem(cleanOffer.m_255036_(chunk));
                    toDeposit -= chunk;
                }
            }

            // The receipt line is built from the buyer's name, shop name, offer name and count,
            // and goods name and count, and stored on the market under the buyer's name.
            String offerName = cleanOffer.m_41786_().getString();
            String goodsName = entry.getDisplayName().getString();
            String shopName = getShopDisplayName(msg, shopInfo, market);
            String receiptText = String.format("%s 在 %s 用 %s x%d 换取了 %s x%d",
                    buyer.m_7755_().getString(), shopName, offerName, actualGiveOffer, goodsName, actualGivenGoods);
            market.writeReceipt(buyer.m_7755_().getString(), receiptText);

            sendActionMessage(buyer, "message.syvelix.trade_success_barter");
        }

        /**
         * Sells goods from the owner's stock to the sender. The full total is charged up front and
         * refunded in part or whole when stock can't cover the request, e.g. price 10 and quantity
         * 5 charge 50; with 3 units in stock the refund is 20 and the owner's payout 30.
         */
        private static void handleSell(PlayerShopTradePacket msg, ServerPlayer buyer, MarketBlockEntity market, ShopEntry entry, PlayerShopConfig.PlayerShopInfo shopInfo, int totalPrice) {
            if (!SyveLixEconomy.tryDeductBalance(buyer, totalPrice)) {
                sendCloseScreen(buyer, "message.syvelix.not_enough_money");
                return;
            }
            sendBalanceToPlayer(buyer);

            int qtyPerUnit = Math.max(1, entry.quantity());
            int availableCount = 0;
            // Outside a ServerLevel nothing is counted, so availableCount stays 0 and the whole
            // charge is refunded.
            if (buyer.m_9236_() instanceof ServerLevel sl) {
                for (StockBlockEntity stock : collectOwnerStocks(sl, market.m_58899_(), msg.shopOwnerUUID())) {
                    for (int i = 0; i < stock.m_6643_(); i++) {
                        ItemStack stack = stock.m_8020_(i);
                        if (entry.matches(stack)) availableCount += stack.m_41613_();
                    }
                }
            }
            int maxUnits = availableCount / qtyPerUnit;
            if (maxUnits <= 0) {
                SyveLixEconomy.addBalance(buyer, totalPrice);
                sendBalanceToPlayer(buyer);
                sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
                return;
            }
            int actualUnits = Math.min(msg.quantity(), maxUnits);
            int toTake = actualUnits * qtyPerUnit;

            int remaining = toTake;
            if (buyer.m_9236_() instanceof ServerLevel sl) {
                // The stock list is collected again for removal, walking the same chunk in the
                // same way as the counting pass.
                for (StockBlockEntity stock : collectOwnerStocks(sl, market.m_58899_(), msg.shopOwnerUUID())) {
                    for (int i = 0; i < stock.m_6643_() && remaining > 0; i++) {
                        ItemStack stack = stock.m_8020_(i);
                        if (entry.matches(stack)) {
                            int take = Math.min(remaining, stack.m_41613_());
                            stock.m_7407_(i, take);
                            remaining -= take;
                        }
                    }
                }
            }
            int actualGiven = toTake - remaining;
            if (actualGiven <= 0) {
                SyveLixEconomy.addBalance(buyer, totalPrice);
                sendBalanceToPlayer(buyer);
                sendCloseScreen(buyer, "message.syvelix.not_enough_stock");
                return;
            }

            int refundUnits = msg.quantity() - actualUnits;
            if (refundUnits > 0) {
                int refund = msg.pricePerUnit() * refundUnits;
                SyveLixEconomy.addBalance(buyer, refund);
                sendBalanceToPlayer(buyer);
            }

            int ownerPayout = msg.pricePerUnit() * actualUnits;
            // An online owner is paid at once and sent their balance; an offline owner's payout is
            // held with addPendingBalance under their UUID.
            ServerPlayer shopOwner = buyer.m_20194_().m_6846_().m_11259_(msg.shopOwnerUUID());
            if (shopOwner != null) {
                SyveLixEconomy.addBalance(shopOwner, ownerPayout);
                sendBalanceToPlayer(shopOwner);
            } else {
                SyveLixConfig.addPendingBalance(msg.shopOwnerUUID(), ownerPayout);
            }

            ItemStack template = entry.createStack();
            if (!entry.customName().isEmpty()) {
                template.m_41784_().m_128359_("CustomName", entry.customName());
            }
            // The buyer receives the items actually taken from stock, split into pieces no larger
            // than m_41741_.
            int toGive = actualGiven;
            int maxStack = template.m_41741_();
            while (toGive > 0) {
                int chunk = Math.min(toGive, maxStack);
                buyer.m_150109_().m_150079_(template.m_255036_(chunk));
                toGive -= chunk;
            }

            String itemName = entry.getDisplayName().getString();
            String shopName = getShopDisplayName(msg, shopInfo, market);
            String receiptText = String.format("%s 从 %s 购买了 %s x%d，消费 %d 金币",
                    buyer.m_7755_().getString(), shopName, itemName, actualUnits, ownerPayout);
            market.writeReceipt(buyer.m_7755_().getString(), receiptText);

            // The owner's recorded earnings grow by the payout and the number of units sold.
            PlayerShopConfig.addEarnings(msg.shopOwnerUUID(), ownerPayout, actualUnits);

            sendActionMessage(buyer, "message.syvelix.trade_success_buy");
        }

        /**
         * Buys items from the sender for the shop owner. The owner pays, the sender's matching
         * items are removed and paid for, and the items land in the market through
         * depositEarnedItem; e.g. 8 per unit, quantity 4 and 20 items held give 2 units, 16 items
         * and price times 2.
         */
        private static void handleBuy(PlayerShopTradePacket msg, ServerPlayer seller, MarketBlockEntity market, ShopEntry entry, PlayerShopConfig.PlayerShopInfo shopInfo, int totalPrice) {
            int qtyPerUnit = Math.max(1, entry.quantity());
            int available = 0;
            for (ItemStack stack : seller.m_150109_().f_35974_) {
                if (entry.matches(stack)) available += stack.m_41613_();
            }
            int maxUnits = available / qtyPerUnit;
            if (maxUnits <= 0) {
                sendCloseScreen(seller, "message.syvelix.not_enough_items");
                return;
            }
            int actualUnits = Math.min(msg.quantity(), maxUnits);
            int toSell = actualUnits * qtyPerUnit;
            int sellerPayout = msg.pricePerUnit() * actualUnits;

            boolean ownerCanPay;
            ServerPlayer shopOwner = seller.m_20194_().m_6846_().m_11259_(msg.shopOwnerUUID());
            if (shopOwner != null) {
                // The owner pays from their live balance when online or from the pending balance
                // when offline; if either fails, the sender gets not_enough_money and keeps their
                // items.
                ownerCanPay = SyveLixEconomy.tryDeductBalance(shopOwner, sellerPayout);
                if (ownerCanPay) sendBalanceToPlayer(shopOwner);
            } else {
                ownerCanPay = SyveLixConfig.tryDeductPendingBalance(msg.shopOwnerUUID(), sellerPayout);
            }
            if (!ownerCanPay) {
                sendCloseScreen(seller, "message.syvelix.not_enough_money");
                return;
            }

            // Items are removed only after the owner's payment succeeded, walking f_35974_ in slot
            // order.
            int toRemove = toSell;
            for (ItemStack stack : seller.m_150109_().f_35974_) {
                if (toRemove <= 0) break;
                if (entry.matches(stack)) {
                    int r = Math.min(toRemove, stack.m_41613_());
                    stack.m_41774_(r);
                    toRemove -= r;
                }
            }
            SyveLixEconomy.addBalance(seller, sellerPayout);
            sendBalanceToPlayer(seller);

            // All sold items go in as one stack whose count is set to toSell with m_41764_.
            ItemStack deposited = entry.createStack();
            deposited.m_41764_(toSell);
            market.depositEarnedItem(deposited);

            String itemName = entry.getDisplayName().getString();
            String shopName = getShopDisplayName(msg, shopInfo, market);
            String receiptText = String.format("%s 向 %s 出售了 %s x%d，获得 %d 金币",
                    seller.m_7755_().getString(), shopName, itemName, actualUnits, sellerPayout);
            market.writeReceipt(seller.m_7755_().getString(), receiptText);

            sendActionMessage(seller, "message.syvelix.trade_success_sell");
        }

        /**
         * Uses the configured shop name when it is non-empty, otherwise the market's own display
         * name.
         */
        private static String getShopDisplayName(PlayerShopTradePacket msg, PlayerShopConfig.PlayerShopInfo shopInfo, MarketBlockEntity market) {
            if (shopInfo.shopName() != null && !shopInfo.shopName().isEmpty()) {
                return shopInfo.shopName();
            }
            return market.getDisplayName().getString();
        }

        /**
         * Finds the owner's stock block entities only in the chunk holding the market, e.g. a
         * market at x 37, z -20 searches chunk 2, -2; an unloaded chunk yields an empty list.
         */
        private static List<StockBlockEntity> collectOwnerStocks(ServerLevel level, BlockPos sellerMarketPos, UUID ownerUuid) {
            List<StockBlockEntity> result = new ArrayList<>();
            int mcx = sellerMarketPos.m_123341_() >> 4;
            int mcz = sellerMarketPos.m_123343_() >> 4;
            if (!level.m_7232_(mcx, mcz)) return result;
            LevelChunk chunk = level.m_6325_(mcx, mcz);
            if (chunk == null) return result;
            for (BlockEntity be : chunk.m_62954_().values()) {
                if (be instanceof StockBlockEntity stock && ownerUuid.equals(stock.getOwner())) {
                    result.add(stock);
                }
            }
            return result;
        }
    }

    /**
     * Client-to-server rename of a player shop; targetOwner is optional and travels after a
     * presence boolean.
     */
    public record PlayerShopNamePacket(String shopName, BlockPos marketPos, @Nullable UUID targetOwner) {
        static void encode(PlayerShopNamePacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.shopName);
            buf.m_130064_(msg.marketPos);
            buf.writeBoolean(msg.targetOwner != null);
            if (msg.targetOwner != null) buf.m_130077_(msg.targetOwner);
        }

        static PlayerShopNamePacket decode(FriendlyByteBuf buf) {
            return new PlayerShopNamePacket(buf.m_130277_(), buf.m_130135_(), buf.readBoolean() ? buf.m_130259_() : null);
        }

        static void handle(PlayerShopNamePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null) return;
                // OP 管理模式：写入所选商店的名字
                boolean adminTarget = msg.targetOwner() != null && !msg.targetOwner().equals(sp.m_20148_())
                        && sp.m_20310_(2) && ShopConfig.isAdminEditEnabled();
                PlayerShopConfig.setShopName(adminTarget ? msg.targetOwner() : sp.m_20148_(), msg.shopName());
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server-to-client list of item id strings as a count followed by the ids.
     */
    public record SyncBlacklistPacket(Set<String> itemIds) {
        static void encode(SyncBlacklistPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.itemIds.size());
            for (String id : msg.itemIds) {
                buf.m_130070_(id);
            }
        }

        static SyncBlacklistPacket decode(FriendlyByteBuf buf) {
            int count = buf.m_130242_();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < count; i++) {
                ids.add(buf.m_130277_());
            }
            return new SyncBlacklistPacket(ids);
        }

        static void handle(SyncBlacklistPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                clientBlacklist = msg.itemIds;
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server-to-client flag mirrored into clientAdminEditEnabled.
     */
    public record SyncAdminEditPacket(boolean enabled) {
        static void encode(SyncAdminEditPacket msg, FriendlyByteBuf buf) {
            buf.writeBoolean(msg.enabled);
        }

        static SyncAdminEditPacket decode(FriendlyByteBuf buf) {
            return new SyncAdminEditPacket(buf.readBoolean());
        }

        static void handle(SyncAdminEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> clientAdminEditEnabled = msg.enabled);
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server-to-client dump of every admin-shop category. Each entry uses a shorter layout than
     * ShopDataPacket, with no tags, strict-match flags or limit fields, and decode builds entries
     * with the constructor that omits them.
     */
    public record SyncAllShopEntriesPacket(Map<String, List<ShopEntry>> categories) {
        static void encode(SyncAllShopEntriesPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.categories.size());
            for (Map.Entry<String, List<ShopEntry>> e : msg.categories.entrySet()) {
                buf.m_130070_(e.getKey());
                buf.m_130130_(e.getValue().size());
                for (ShopEntry s : e.getValue()) {
                    buf.m_130070_(s.itemId().toString());
                    buf.m_130070_(s.tradeType().name());
                    buf.m_130130_(s.price());
                    buf.m_130070_(s.entryType());
                    buf.m_130070_(s.extraData());
                    buf.writeBoolean(s.requireOp());
                    buf.m_130130_(s.quantity());
                    buf.m_130070_(s.customName());
                    if (s.barterItemId() != null) {
                        buf.writeBoolean(true);
                        buf.m_130070_(s.barterItemId().toString());
                    } else {
                        buf.writeBoolean(false);
                    }
                    buf.m_130130_(s.barterItemQty());
                    if (s.requiredQuestId() != null) {
                        buf.writeBoolean(true);
                        buf.writeLong(s.requiredQuestId());
                        buf.m_130070_(s.requiredQuestName() != null ? s.requiredQuestName() : "");
                    } else {
                        buf.writeBoolean(false);
                    }
                }
            }
        }

        static SyncAllShopEntriesPacket decode(FriendlyByteBuf buf) {
            int catCount = buf.m_130242_();
            // A LinkedHashMap keeps categories in the order they were encoded.
            Map<String, List<ShopEntry>> cats = new LinkedHashMap<>();
            for (int i = 0; i < catCount; i++) {
                String name = buf.m_130277_();
                int count = buf.m_130242_();
                List<ShopEntry> list = new ArrayList<>();
                for (int j = 0; j < count; j++) {
                    ResourceLocation itemId = new ResourceLocation(buf.m_130277_());
                    ShopEntry.TradeType tt = ShopEntry.TradeType.valueOf(buf.m_130277_());
                    int pr = buf.m_130242_();
                    String et = buf.m_130277_();
                    String ed = buf.m_130277_();
                    boolean ro = buf.readBoolean();
                    int qty = buf.m_130242_();
                    String cn = buf.m_130277_();
                    boolean hasB = buf.readBoolean();
                    ResourceLocation bid = hasB ? new ResourceLocation(buf.m_130277_()) : null;
                    int bq = buf.m_130242_();
                    Long questId = buf.readBoolean() ? buf.readLong() : null;
                    String questName = questId != null ? buf.m_130277_() : null;
                    if (questName != null && questName.isEmpty()) questName = null;
                    list.add(new ShopEntry(itemId, tt, pr, et, ed, ro, qty, cn, bid, bq, questId, questName));
                }
                cats.put(name, list);
            }
            return new SyncAllShopEntriesPacket(cats);
        }
    }

    /**
     * Client-to-server edit of a player shop; item ids go through m_130085_ and m_130281_ here
     * rather than as plain strings, and the optional barter id and target owner each follow a
     * presence boolean.
     */
    public record PlayerShopEditPacket(String action, int index, ResourceLocation itemId, int price, int quantity, String customName, BlockPos marketPos, ShopEntry.TradeType tradeType, ResourceLocation barterItemId, int barterItemQty, @Nullable UUID targetOwner, @Nullable String nbt, boolean strictMatch, @Nullable String barterNbt, boolean barterStrictMatch) {
        /**
         * The shorter constructor leaves both tag strings null and both strict flags false.
         */
        public PlayerShopEditPacket(String action, int index, ResourceLocation itemId, int price, int quantity, String customName, BlockPos marketPos, ShopEntry.TradeType tradeType, ResourceLocation barterItemId, int barterItemQty, @Nullable UUID targetOwner) { this(action, index, itemId, price, quantity, customName, marketPos, tradeType, barterItemId, barterItemQty, targetOwner, null, false, null, false); }
        static void encode(PlayerShopEditPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.action);
            buf.m_130130_(msg.index);
            buf.m_130085_(msg.itemId);
            buf.m_130130_(msg.price);
            buf.m_130130_(msg.quantity);
            buf.m_130070_(msg.customName);
            buf.m_130064_(msg.marketPos);
            buf.m_130070_(msg.tradeType().name());
            if (msg.barterItemId() != null) {
                buf.writeBoolean(true);
                buf.m_130085_(msg.barterItemId());
            } else {
                buf.writeBoolean(false);
            }
            buf.m_130130_(msg.barterItemQty);
            if (msg.targetOwner() != null) {
                buf.writeBoolean(true);
                buf.m_130077_(msg.targetOwner());
            } else {
                buf.writeBoolean(false);
            }
            buf.m_130070_(msg.nbt != null ? msg.nbt : "");
            buf.writeBoolean(msg.strictMatch);
            buf.m_130070_(msg.barterNbt != null ? msg.barterNbt : "");
            buf.writeBoolean(msg.barterStrictMatch);
        }

        @Nullable public UUID targetOwner() { return targetOwner; }

        public @Nullable String nbt() { return nbt; }

        static PlayerShopEditPacket decode(FriendlyByteBuf buf) {
            String action = buf.m_130277_();
            int index = buf.m_130242_();
            ResourceLocation itemId = buf.m_130281_();
            int price = buf.m_130242_();
            int quantity = buf.m_130242_();
            String customName = buf.m_130277_();
            BlockPos mp = buf.m_130135_();
            ShopEntry.TradeType tt = ShopEntry.TradeType.valueOf(buf.m_130277_());
            boolean hasBarter = buf.readBoolean();
            ResourceLocation barterId = hasBarter ? buf.m_130281_() : null;
            int barterQty = buf.m_130242_();
            boolean hasTarget = buf.readBoolean();
            UUID target = hasTarget ? buf.m_130259_() : null;
            String nbt = buf.m_130277_();
            boolean strictMatch = buf.readBoolean();
            String barterNbt = buf.m_130277_();
            boolean barterStrictMatch = buf.readBoolean();
            return new PlayerShopEditPacket(action, index, itemId, price, quantity, customName, mp, tt, barterId, barterQty, target,
                nbt.isEmpty() ? null : nbt, strictMatch, barterNbt.isEmpty() ? null : barterNbt, barterStrictMatch);
        }

        public @Nullable String barterNbt() { return barterNbt; }
        /**
         * No permission check is done here; PlayerShopEditHandler receives the sender and the
         * message as decoded.
         */
        static void handle(PlayerShopEditPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null) return;
                PlayerShopEditHandler.handle(sp, msg);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server-to-client snapshot of player shops in five sections: names, items, stock counts,
     * owners whose shops are unloaded, and owner names, each prefixed by its size.
     */
    public record PlayerShopDataPacket(Map<UUID, String> shopNames, Map<UUID, List<ShopEntry>> shopItems, Map<UUID, Map<String, Integer>> stockCounts, Set<UUID> unloadedOwners, Map<UUID, String> ownerNames) {
        static void encode(PlayerShopDataPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.shopNames.size());
            for (Map.Entry<UUID, String> entry : msg.shopNames.entrySet()) {
                buf.m_130077_(entry.getKey());
                buf.m_130070_(entry.getValue());
            }
            buf.m_130130_(msg.shopItems.size());
            for (Map.Entry<UUID, List<ShopEntry>> entry : msg.shopItems.entrySet()) {
                buf.m_130077_(entry.getKey());
                List<ShopEntry> items = entry.getValue();
                buf.m_130130_(items.size());
                // Player-shop entries carry no quest or limit fields; decode rebuilds them with
                // null quest id and name.
                for (ShopEntry item : items) {
                    buf.m_130070_(item.itemId().toString());
                    buf.m_130070_(item.tradeType().name());
                    buf.m_130130_(item.price());
                    buf.m_130070_(item.entryType());
                    buf.m_130070_(item.extraData());
                    buf.writeBoolean(item.requireOp());
                    buf.m_130130_(item.quantity());
                    buf.m_130070_(item.customName());
                    if (item.barterItemId() != null) {
                        buf.writeBoolean(true);
                        buf.m_130070_(item.barterItemId().toString());
                    } else {
                        buf.writeBoolean(false);
                    }
                    buf.m_130130_(item.barterItemQty());
                    buf.m_130070_(item.nbt() != null ? item.nbt().toString() : "");
                    buf.writeBoolean(item.strictMatch());
                    buf.m_130070_(item.barterNbt() != null ? item.barterNbt().toString() : "");
                    buf.writeBoolean(item.barterStrictMatch());
                }
            }
            buf.m_130130_(msg.stockCounts.size());
            for (Map.Entry<UUID, Map<String, Integer>> entry : msg.stockCounts.entrySet()) {
                buf.m_130077_(entry.getKey());
                Map<String, Integer> stocks = entry.getValue();
                buf.m_130130_(stocks.size());
                for (Map.Entry<String, Integer> stock : stocks.entrySet()) {
                    buf.m_130070_(stock.getKey());
                    buf.m_130130_(stock.getValue());
                }
            }
            buf.m_130130_(msg.unloadedOwners.size());
            for (UUID uid : msg.unloadedOwners) {
                buf.m_130077_(uid);
            }
            buf.m_130130_(msg.ownerNames.size());
            for (Map.Entry<UUID, String> entry : msg.ownerNames.entrySet()) {
                buf.m_130077_(entry.getKey());
                buf.m_130070_(entry.getValue());
            }
        }

        /**
         * Sections are read in the order encode writes them, and LinkedHashMaps keep each map in
         * the order it was encoded.
         */
        static PlayerShopDataPacket decode(FriendlyByteBuf buf) {
            int shopNamesSize = buf.m_130242_();
            Map<UUID, String> shopNames = new LinkedHashMap<>();
            for (int i = 0; i < shopNamesSize; i++) {
                shopNames.put(buf.m_130259_(), buf.m_130277_());
            }
            int shopItemsSize = buf.m_130242_();
            Map<UUID, List<ShopEntry>> shopItems = new LinkedHashMap<>();
            for (int i = 0; i < shopItemsSize; i++) {
                UUID uuid = buf.m_130259_();
                int itemsSize = buf.m_130242_();
                List<ShopEntry> items = new ArrayList<>();
                for (int j = 0; j < itemsSize; j++) {
                    ResourceLocation itemId = new ResourceLocation(buf.m_130277_());
                    ShopEntry.TradeType tradeType = ShopEntry.TradeType.valueOf(buf.m_130277_());
                    int price = buf.m_130242_();
                    String entryType = buf.m_130277_();
                    String extraData = buf.m_130277_();
                    boolean requireOp = buf.readBoolean();
                    int quantity = buf.m_130242_();
                    String customName = buf.m_130277_();
                    boolean hasBarter = buf.readBoolean();
                    ResourceLocation barterItemId = hasBarter ? new ResourceLocation(buf.m_130277_()) : null;
                    int barterItemQty = buf.m_130242_();
                    String nbtStr = buf.m_130277_();
                    boolean strictMatch = buf.readBoolean();
                    String barterNbtStr = buf.m_130277_();
                    boolean barterStrictMatch = buf.readBoolean();
                    CompoundTag nbt = null;
                    if (!nbtStr.isEmpty()) { try { nbt = TagParser.m_129359_(nbtStr); } catch (Exception ignored) {} }
                    CompoundTag barterNbt = null;
                    if (!barterNbtStr.isEmpty()) { try { barterNbt = TagParser.m_129359_(barterNbtStr); } catch (Exception ignored) {} }
                    items.add(new ShopEntry(itemId, tradeType, price, entryType, extraData, requireOp, quantity, customName, barterItemId, barterItemQty, null, null, nbt, strictMatch, barterNbt, barterStrictMatch));
                }
                shopItems.put(uuid, items);
            }
            int stockCountsSize = buf.m_130242_();
            Map<UUID, Map<String, Integer>> stockCounts = new LinkedHashMap<>();
            for (int i = 0; i < stockCountsSize; i++) {
                UUID uuid = buf.m_130259_();
                int stocksSize = buf.m_130242_();
                Map<String, Integer> stocks = new LinkedHashMap<>();
                for (int j = 0; j < stocksSize; j++) {
                    stocks.put(buf.m_130277_(), buf.m_130242_());
                }
                stockCounts.put(uuid, stocks);
            }
            int unloadedSize = buf.m_130242_();
            Set<UUID> unloadedOwners = new HashSet<>();
            for (int i = 0; i < unloadedSize; i++) {
                unloadedOwners.add(buf.m_130259_());
            }
            int ownerNamesSize = buf.m_130242_();
            Map<UUID, String> ownerNames = new LinkedHashMap<>();
            for (int i = 0; i < ownerNamesSize; i++) {
                ownerNames.put(buf.m_130259_(), buf.m_130277_());
            }
            return new PlayerShopDataPacket(shopNames, shopItems, stockCounts, unloadedOwners, ownerNames);
        }
    }

    /**
     * Carries the market position; the client side goes to
     * ClientPacketHandler.handleOpenPlayerShopScreen.
     */
    public record OpenPlayerShopScreenPacket(BlockPos marketPos) {
        static void encode(OpenPlayerShopScreenPacket msg, FriendlyByteBuf buf) {
            buf.m_130064_(msg.marketPos);
        }

        static OpenPlayerShopScreenPacket decode(FriendlyByteBuf buf) {
            return new OpenPlayerShopScreenPacket(buf.m_130135_());
        }
    }

    /**
     * Server-to-client quest list, each quest sent as a long id and three strings.
     */
    public record SyncQuestListPacket(List<SyncQuestListPacket.QuestEntry> quests) {
        public record QuestEntry(long questId, String questName, String chapterName, String chapterGroupName) {}
        static void encode(SyncQuestListPacket msg, FriendlyByteBuf buf) {
            buf.m_130130_(msg.quests.size());
            for (QuestEntry qe : msg.quests) {
                buf.writeLong(qe.questId);
                buf.m_130070_(qe.questName);
                buf.m_130070_(qe.chapterName);
                buf.m_130070_(qe.chapterGroupName);
            }
        }

        static SyncQuestListPacket decode(FriendlyByteBuf buf) {
            int size = buf.m_130242_();
            List<QuestEntry> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                long id = buf.readLong();
                String name = buf.m_130277_();
                String chapter = buf.m_130277_();
                String group = buf.m_130277_();
                list.add(new QuestEntry(id, name, chapter, group));
            }
            return new SyncQuestListPacket(list);
        }
    }

    public record RequestQuestListPacket(String category, int index) {
        static void encode(RequestQuestListPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.category);
            buf.m_130130_(msg.index);
        }

        static RequestQuestListPacket decode(FriendlyByteBuf buf) {
            return new RequestQuestListPacket(buf.m_130277_(), buf.m_130242_());
        }

        /**
         * Only senders passing m_20310_(2) get the list; when getAllQuests returns null they
         * receive a chat message instead.
         */
        static void handle(RequestQuestListPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null || !sp.m_20310_(2)) return;
                List<FTBQuestsIntegration.QuestInfo> quests = FTBQuestsIntegration.getAllQuests();
                if (quests == null) {
                    sp.m_213846_(Component.m_237113_("§cFTB Quests 未安装或无法获取任务列表"));
                    return;
                }
                List<SyncQuestListPacket.QuestEntry> entries = new ArrayList<>();
                for (FTBQuestsIntegration.QuestInfo qi : quests) {
                    entries.add(new SyncQuestListPacket.QuestEntry(qi.questId, qi.questName, qi.chapterName, qi.chapterGroupName));
                }
                sendToPlayer(sp, new SyncQuestListPacket(entries));
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request to attach a quest to an admin-shop entry at index, or detach it
     * when questId is null.
     */
    public record SetEntryQuestPacket(String category, int index, @Nullable Long questId) {
        static void encode(SetEntryQuestPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.category);
            buf.m_130130_(msg.index);
            buf.writeBoolean(msg.questId != null);
            if (msg.questId != null) buf.writeLong(msg.questId);
        }

        static SetEntryQuestPacket decode(FriendlyByteBuf buf) {
            String cat = buf.m_130277_();
            int idx = buf.m_130242_();
            Long qid = buf.readBoolean() ? buf.readLong() : null;
            return new SetEntryQuestPacket(cat, idx, qid);
        }

        static void handle(SetEntryQuestPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null || !sp.m_20310_(2)) return;
                java.util.List<ShopEntry> entries = ShopConfig.getCategory(msg.category);
                // An unknown category or an index outside the list ends the request silently.
                if (entries == null || msg.index < 0 || msg.index >= entries.size()) return;
                ShopEntry old = entries.get(msg.index);
                String questName = null;
                if (msg.questId != null) {
                    questName = FTBQuestsIntegration.getQuestNameById(msg.questId);
                }
                // The entry is rebuilt with every other field copied and the quest id and
                // looked-up name replaced; the name stays null when the id is null.
                ShopEntry updated = new ShopEntry(old.itemId(), old.tradeType(), old.price(), old.entryType(),
                    old.extraData(), old.requireOp(), old.quantity(), old.customName(), old.barterItemId(), old.barterItemQty(),
                    msg.questId, questName, old.nbt(), old.strictMatch(), old.barterNbt(), old.barterStrictMatch());
                ShopConfig.updateItem(msg.category, msg.index, updated);
                sp.m_213846_(Component.m_237113_(msg.questId != null ? "§a已设置前置任务" : "§a已清除前置任务"));
                // After the update every online player gets the category again with their own
                // balance and used counts.
                for (ServerPlayer player : sp.m_20194_().m_6846_().m_11314_()) {
                    sendToPlayer(player, new ShopDataPacket(msg.category, ShopConfig.getCategory(msg.category),
                        SyveLixEconomy.getBalance(player), ShopConfig.getCategoryNames(),
                        TradeLimitTracker.snapshotUsed(ShopConfig.getCategory(msg.category), msg.category, player.m_20148_())));
                }
            });
            ctx.get().setPacketHandled(true);
        }

        @org.jetbrains.annotations.Nullable
        public Long questId() { return questId; }
    }

    /**
     * Client-to-server request to set the trade limit of an admin-shop entry.
     */
    public record SetEntryLimitPacket(String category, int index, int limit, boolean perPlayer) {
        static void encode(SetEntryLimitPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.category);
            buf.m_130130_(msg.index);
            buf.m_130130_(msg.limit);
            buf.writeBoolean(msg.perPlayer);
        }

        static SetEntryLimitPacket decode(FriendlyByteBuf buf) {
            return new SetEntryLimitPacket(buf.m_130277_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
        }

        static void handle(SetEntryLimitPacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp == null || !sp.m_20310_(2)) return;
                java.util.List<ShopEntry> entries = ShopConfig.getCategory(msg.category);
                if (entries == null || msg.index < 0 || msg.index >= entries.size()) return;
                ShopEntry old = entries.get(msg.index);
                // A negative limit is stored as 0.
                ShopEntry updated = old.withTradeLimit(Math.max(0, msg.limit), msg.perPlayer);
                ShopConfig.updateItem(msg.category, msg.index, updated);
                // Counts are reset after every update, including one that sets the same limit
                // again.
                TradeLimitTracker.reset(updated, msg.category);
                sp.m_213846_(Component.m_237113_(updated.hasTradeLimit() ? "§a已设置交易限量" : "§a已取消交易限量"));
                for (ServerPlayer player : sp.m_20194_().m_6846_().m_11314_()) {
                    sendToPlayer(player, new ShopDataPacket(msg.category, ShopConfig.getCategory(msg.category),
                        SyveLixEconomy.getBalance(player), ShopConfig.getCategoryNames(),
                        TradeLimitTracker.snapshotUsed(ShopConfig.getCategory(msg.category), msg.category, player.m_20148_())));
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Carries no fields; the server answers by sending the sender's current balance.
     */
    public record RequestBalancePacket() {
        static void encode(RequestBalancePacket msg, FriendlyByteBuf buf) {}
        static RequestBalancePacket decode(FriendlyByteBuf buf) {
            return new RequestBalancePacket();
        }
        static void handle(RequestBalancePacket msg, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp != null) sendBalanceToPlayer(sp);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Server-to-client message key; on the client it goes to
     * ClientPacketHandler.handleCloseScreen.
     */
    public record CloseScreenPacket(String messageKey) {
        static void encode(CloseScreenPacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.messageKey);
        }

        static CloseScreenPacket decode(FriendlyByteBuf buf) {
            return new CloseScreenPacket(buf.m_130277_());
        }
    }

    /**
     * Server-to-client message key; on the client it goes to
     * ClientPacketHandler.handleActionMessage.
     */
    public record ActionMessagePacket(String messageKey) {
        static void encode(ActionMessagePacket msg, FriendlyByteBuf buf) {
            buf.m_130070_(msg.messageKey);
        }

        static ActionMessagePacket decode(FriendlyByteBuf buf) {
            return new ActionMessagePacket(buf.m_130277_());
        }
    }

    /**
     * Every server-to-client send in this class goes through here, addressed to a single player.
     */
    private static void sendToPlayer(ServerPlayer player, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /**
     * Plain item prices are keyed by registry id string, then NBT prices are added, so an NBT key
     * equal to a plain id string wins.
     */
    public static void sendAllPricesToPlayer(ServerPlayer player) {
        Map<Item, Integer> prices = SyveLixConfig.getAllPrices();
        Map<String, Integer> stringPrices = new HashMap<>();
        for (var entry : prices.entrySet()) {
            stringPrices.put(BuiltInRegistries.f_257033_.m_7981_(entry.getKey()).toString(), entry.getValue());
        }
        for (var entry : SyveLixConfig.getAllPricesNbt().entrySet()) {
            stringPrices.put(entry.getKey(), entry.getValue());
        }
        sendToPlayer(player, new SyncAllPricesPacket(stringPrices));
    }

    public static void sendBalanceToPlayer(ServerPlayer player) {
        int balance = SyveLixEconomy.getBalance(player);
        sendToPlayer(player, new SyncBalancePacket(balance));
    }

    public static void sendCloseScreen(ServerPlayer player, String messageKey) {
        sendToPlayer(player, new CloseScreenPacket(messageKey));
    }

    public static void sendActionMessage(ServerPlayer player, String messageKey) {
        sendToPlayer(player, new ActionMessagePacket(messageKey));
    }

    /**
     * Builds the same table as sendAllPricesToPlayer once and sends that one payload to every
     * online player.
     */
    public static void broadcastAllPrices(MinecraftServer server) {
        Map<String, Integer> stringPrices = new HashMap<>();
        for (var entry : SyveLixConfig.getAllPrices().entrySet()) {
            stringPrices.put(BuiltInRegistries.f_257033_.m_7981_(entry.getKey()).toString(), entry.getValue());
        }
        for (var entry : SyveLixConfig.getAllPricesNbt().entrySet()) {
            stringPrices.put(entry.getKey(), entry.getValue());
        }
        SyncAllPricesPacket payload = new SyncAllPricesPacket(stringPrices);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendToPlayer(player, payload);
        }
    }

    /**
     * The editMode flag combines the shop's edit mode with the player's own m_20310_(2) result, so
     * each player can receive a different value.
     */
    public static void sendShopConfigToPlayer(ServerPlayer player) {
        sendToPlayer(player, new SyncShopConfigPacket(
            SyveLixConfig.isSdmCurrencyEnabled(),
            SyveLixConfig.isShopOverrideEnabled(),
            ShopConfig.isEditMode() && player.m_20310_(2)
        ));
    }

    public static void sendBlacklistToPlayer(ServerPlayer player) {
        sendToPlayer(player, new SyncBlacklistPacket(PlayerShopBlacklist.getAsStringSet()));
    }

    public static void sendAdminEditToPlayer(ServerPlayer player) {
        sendToPlayer(player, new SyncAdminEditPacket(ShopConfig.isAdminEditEnabled()));
    }

    public static void sendAllShopEntriesToPlayer(ServerPlayer player) {
        sendToPlayer(player, new SyncAllShopEntriesPacket(ShopConfig.getCategories()));
    }

    /**
     * Any exception is logged rather than thrown, so a failure in the quest integration doesn't
     * reach the caller.
     */
    public static void sendQuestListToPlayer(ServerPlayer player) {
        try {
            List<FTBQuestsIntegration.QuestInfo> quests = FTBQuestsIntegration.getAllQuests();
            if (quests == null) {
                SyveLixMod.LOGGER.warn("sendQuestListToPlayer: getAllQuests returned null for player {}", player.m_7755_().getString());
                return;
            }
            List<SyncQuestListPacket.QuestEntry> entries = new ArrayList<>();
            for (FTBQuestsIntegration.QuestInfo qi : quests) {
                entries.add(new SyncQuestListPacket.QuestEntry(qi.questId, qi.questName, qi.chapterName, qi.chapterGroupName));
            }
            sendToPlayer(player, new SyncQuestListPacket(entries));
            SyveLixMod.LOGGER.debug("Sent {} quests to player {}", entries.size(), player.m_7755_().getString());
        } catch (Exception e) {
            SyveLixMod.LOGGER.error("sendQuestListToPlayer failed", e);
        }
    }

    /**
     * Registers each message with an id taken from a counter in call order, so both sides must run
     * the same sequence; adding a message at the end keeps earlier ids, inserting one shifts all
     * later ids.
     */
    public static void register() {
        int id = 0;

        CHANNEL.registerMessage(id++, SyncBalancePacket.class,
                SyncBalancePacket::encode,
                SyncBalancePacket::decode,
                SyncBalancePacket::handle);

        CHANNEL.registerMessage(id++, SyncAllPricesPacket.class,
                SyncAllPricesPacket::encode,
                SyncAllPricesPacket::decode,
                SyncAllPricesPacket::handle);

        // Client-only handlers are chosen from FMLEnvironment.dist; on a dedicated server each of
        // these messages gets a handler that only marks it handled.
        CHANNEL.registerMessage(id++, CloseScreenPacket.class,
                CloseScreenPacket::encode,
                CloseScreenPacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handleCloseScreen
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, ActionMessagePacket.class,
                ActionMessagePacket::encode,
                ActionMessagePacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handleActionMessage
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, ShopDataPacket.class,
                ShopDataPacket::encode,
                ShopDataPacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handleShopData
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, OpenShopScreenPacket.class,
                OpenShopScreenPacket::encode,
                OpenShopScreenPacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handleOpenShopScreen
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, SyncShopConfigPacket.class,
                SyncShopConfigPacket::encode,
                SyncShopConfigPacket::decode,
                SyncShopConfigPacket::handle);

        CHANNEL.registerMessage(id++, SyncBlacklistPacket.class,
                SyncBlacklistPacket::encode,
                SyncBlacklistPacket::decode,
                SyncBlacklistPacket::handle);

        CHANNEL.registerMessage(id++, SyncAdminEditPacket.class,
                SyncAdminEditPacket::encode,
                SyncAdminEditPacket::decode,
                SyncAdminEditPacket::handle);

        CHANNEL.registerMessage(id++, SyncAllShopEntriesPacket.class,
                SyncAllShopEntriesPacket::encode,
                SyncAllShopEntriesPacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handleSyncAllShopEntries
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, SyncQuestListPacket.class,
                SyncQuestListPacket::encode,
                SyncQuestListPacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handleSyncQuestList
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, PlayerShopDataPacket.class,
                PlayerShopDataPacket::encode,
                PlayerShopDataPacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handlePlayerShopData
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, OpenPlayerShopScreenPacket.class,
                OpenPlayerShopScreenPacket::encode,
                OpenPlayerShopScreenPacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handleOpenPlayerShopScreen
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, OpenPricingPacket.class,
                OpenPricingPacket::encode,
                OpenPricingPacket::decode,
                FMLEnvironment.dist.isClient()
                        ? ClientPacketHandler::handleOpenPricing
                        : (msg, ctx) -> ctx.get().setPacketHandled(true));

        CHANNEL.registerMessage(id++, SetPricesPacket.class,
                SetPricesPacket::encode,
                SetPricesPacket::decode,
                SetPricesPacket::handle);

        CHANNEL.registerMessage(id++, ShopOpenPacket.class,
                ShopOpenPacket::encode,
                ShopOpenPacket::decode,
                ShopOpenPacket::handle);

        CHANNEL.registerMessage(id++, TradePacket.class,
                TradePacket::encode,
                TradePacket::decode,
                TradePacket::handle);

        CHANNEL.registerMessage(id++, ShopEditPacket.class,
                ShopEditPacket::encode,
                ShopEditPacket::decode,
                ShopEditPacket::handle);

        CHANNEL.registerMessage(id++, PlayerShopOpenPacket.class,
                PlayerShopOpenPacket::encode,
                PlayerShopOpenPacket::decode,
                PlayerShopOpenPacket::handle);

        CHANNEL.registerMessage(id++, PlayerShopTradePacket.class,
                PlayerShopTradePacket::encode,
                PlayerShopTradePacket::decode,
                PlayerShopTradePacket::handle);

        CHANNEL.registerMessage(id++, PlayerShopNamePacket.class,
                PlayerShopNamePacket::encode,
                PlayerShopNamePacket::decode,
                PlayerShopNamePacket::handle);

        CHANNEL.registerMessage(id++, PlayerShopEditPacket.class,
                PlayerShopEditPacket::encode,
                PlayerShopEditPacket::decode,
                PlayerShopEditPacket::handle);

        CHANNEL.registerMessage(id++, RequestQuestListPacket.class,
                RequestQuestListPacket::encode,
                RequestQuestListPacket::decode,
                RequestQuestListPacket::handle);

        CHANNEL.registerMessage(id++, SetEntryQuestPacket.class,
                SetEntryQuestPacket::encode,
                SetEntryQuestPacket::decode,
                SetEntryQuestPacket::handle);

        CHANNEL.registerMessage(id++, SetEntryLimitPacket.class,
                SetEntryLimitPacket::encode,
                SetEntryLimitPacket::decode,
                SetEntryLimitPacket::handle);

        CHANNEL.registerMessage(id++, RequestBalancePacket.class,
                RequestBalancePacket::encode,
                RequestBalancePacket::decode,
                RequestBalancePacket::handle);

        // After the last registration id equals the number of messages registered, 26.
        SyveLixMod.LOGGER.info("SyveLix network packets registered ({} packets)", id);
    }
}
