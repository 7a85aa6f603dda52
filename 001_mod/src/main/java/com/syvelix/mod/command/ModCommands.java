/*
 * Registers the /syvelix command tree on a Brigadier dispatcher and implements its handlers for
 * selling held items, setting buy prices, balances, shop modes, the item blacklist, config reload
 * and GUI themes. register builds the tree; each executor reads its arguments or the sender's
 * main-hand stack, calls into SyveLixConfig, SyveLixEconomy, ShopConfig or PlayerShopConfig,
 * pushes the changed state to clients, then replies in chat. Price edits are followed by
 * broadcastAllPrices, balance edits by sendBalanceToPlayer, and mode or currency switches by
 * broadcastShopConfig, so open client screens match the server. The help list and the player-shop
 * ranking share PER_PAGE and the same clamp-then-navigate page layout.
 */
package com.syvelix.mod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.syvelix.mod.api.SyveLixPlaceholders;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.VSSIntegration;
import com.syvelix.mod.network.ModPayloads;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;
import com.syvelix.mod.shop.network.OpenShopScreenPayload;
import com.syvelix.mod.shop.network.SyncShopConfigPayload;
import com.syvelix.mod.util.ItemVariantUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * All members are static; the state these commands change lives in the config and economy classes
 * they call, not in this class.
 */
public class ModCommands {

    /**
     * Rows of {usage, description, permission level, tag} shown by sendHelpPage. This table only
     * decides what help lists; the requires clauses in register decide who may run a command. A
     * tag of "shop" hides the row when the admin shop is disabled under VSS currency, and "vss"
     * shows the row only while VSS currency is active. The level is parsed with Integer.parseInt,
     * so each third cell must stay a decimal integer string.
     */
    private static final String[][] HELP_DATA = {
        {"help [page]",              "查看指令帮助",                 "0", ""},
        {"handprice",                "查询手中物品的收购价",          "0", ""},
        {"getselltime",              "查看当前自动售货机出货时间",    "2", ""},
        {"leaderboard <page>",       "查看经济排行榜",               "2", ""},
        {"money",                    "查看自己的余额（占位符 %sellboxmoney%）", "0", ""},
        {"sell",                     "直接按收购价出售手中物品",      "0", ""},
        {"adminshop open",           "打开管理员商店GUI",             "0", "shop"},
        {"shoplist [page]",          "查看玩家商店排行榜",            "0", ""},
        {"handset <price>",          "设置手中物品的收购价",          "2", ""},
        {"handsetnbt <price>",       "按手中物品 NBT 精确设置收购价（如酒品质）", "2", ""},
        {"handremove",               "移除手中物品的收购价",          "2", ""},
        {"handremovenbt",            "移除手中物品的 NBT 精确收购价", "2", ""},
        {"delnbt",                   "清除全部 NBT 精确收购价",       "2", ""},
        {"editpricing",              "打开物品定价GUI",               "2", ""},
        {"adminshop edit",           "切换管理员商店编辑模式",        "2", "shop"},
        {"adminshop <true/false>",   "VSS经济下启用/禁用管理员商店",   "2", "vss"},
        {"playershop edit",          "切换玩家商店管理员编辑模式(可编辑他人商店)", "2", ""},
        {"blacklist add <item>",     "将物品加入黑名单(禁止上架)",    "2", ""},
        {"blacklist remove <item>", "将物品从黑名单移除", "2", ""},
        {"blacklist list",           "查看黑名单列表",                "2", ""},
        {"eco give <player> <amount>", "给予玩家金钱",              "2", ""},
        {"eco set <player> <amount>",  "设置玩家金钱",              "2", ""},
        {"ViScriptShop <true/false>", "切换VSS经济(true)或内置经济(false)", "2", ""},
        {"setselltime <tick>",       "设置自动售货机出货时间",        "2", ""},
        {"reload",                   "重载所有配置",                 "2", ""},
        {"theme [name]",             "查看/切换GUI主题",             "0", ""},
    };

    /**
     * Rows per chat page for both the help list and the shop ranking.
     */
    private static final int PER_PAGE = 5;

    /**
     * Removes each section sign together with the one character after it, so "§6abc" becomes
     * "abc"; used to measure text width without counting formatting codes.
     */
    private static String stripColor(String s) {
        return s.replaceAll("§.", "");
    }

    /**
     * Filters HELP_DATA to the rows this sender may see, clamps the page, and sends one chat
     * message with a title, clickable command lines and either a centred footer or page
     * navigation.
     */
    private static void sendHelpPage(CommandSourceStack source, int page) {
        // Permission level 2 is the operator threshold used throughout register, so this one flag
        // decides whether any row with a nonzero level is shown.
        boolean isOp = source.hasPermission(2);
        boolean isVssActive = VSSIntegration.isLoaded() && SyveLixConfig.isVssCurrencyEnabled();
        // Same condition that makes adminshop open refuse: the admin shop is available unless VSS
        // currency is active without the override.
        boolean shopAllowed = !isVssActive || SyveLixConfig.isShopOverrideEnabled();

        List<String[]> visible = new ArrayList<>();
        for (String[] entry : HELP_DATA) {
            int needPerm = Integer.parseInt(entry[2]);
            // Only zero versus nonzero matters here; a row with level 2 and one with level 4 would
            // both be hidden from non-operators.
            if (!isOp && needPerm > 0) continue;
            // Rows with fewer than four cells are treated as untagged, so every such row passes
            // both tag checks below.
            String tag = entry.length > 3 ? entry[3] : "";
            if ("shop".equals(tag) && !shopAllowed) continue;
            if ("vss".equals(tag) && !isVssActive) continue;
            visible.add(entry);
        }

        int total = visible.size();
        // Ceiling division with a floor of one page, e.g. 12 visible rows give 3 pages and 0 rows
        // still give 1, so the clamps below never produce page 0.
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PER_PAGE));
        // Brigadier already rejects pages below 1, but the no-argument path passes 1 directly and
        // a too-high page such as 7 with 3 pages is pulled down to 3 here.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        MutableComponent msg = Component.literal("");

        // A single-page list gets a plain title; only multi-page lists show the current/total
        // counter.
        if (total <= PER_PAGE) {
            msg.append(Component.literal("§6=== SellBox指令 ===\n"));
        } else {
            msg.append(Component.literal("§6=== SellBox指令 (§e" + page + "/" + totalPages + "§6) ===\n"));
        }

        // Widest stripped "/syvelix usage" line on this page, used only to centre the single-page
        // footer.
        int maxLineLen = 0;
        // Slice bounds for the clamped page, e.g. page 3 of 12 rows gives start 10 and end 12;
        // with 0 rows start and end are both 0 and no lines are added.
        int start = (page - 1) * PER_PAGE;
        int end = Math.min(start + PER_PAGE, total);
        List<String[]> pageEntries = new ArrayList<>();
        for (int i = start; i < end; i++) {
            pageEntries.add(visible.get(i));
            String usage = visible.get(i)[0];
            String lineStr = "/syvelix " + usage;
            int len = stripColor(lineStr).length();
            if (len > maxLineLen) maxLineLen = len;
        }

        for (String[] entry : pageEntries) {
            String usage = entry[0];
            String desc = entry[1];

            // Each line shows the full usage on hover-free text, shows the description on hover,
            // and on click puts the bare command into the chat box without running it.
            MutableComponent line = Component.literal("§7/syvelix " + usage + "\n")
                .withStyle(Style.EMPTY
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                        Component.literal("§a" + desc)))
                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/syvelix " + usage.split(" \\[")[0].split(" <")[0])));

            msg.append(line);
        }

        if (total <= PER_PAGE) {
            String footerText = "<<底部>>";
            // Centres the footer under the widest line using Java char counts, e.g. a 35-char
            // widest line and a 6-char footer give (35 - 6) / 2 = 14 spaces; the Math.max keeps
            // padding at zero when the footer is wider.
            int padding = Math.max(0, (maxLineLen - footerText.length()) / 2);
            msg.append(Component.literal("§7" + " ".repeat(padding) + footerText + "\n"));
        } else {
            MutableComponent nav = Component.literal("");
            // Previous is clickable only when a lower page exists; on page 1 it is drawn grey with
            // no click event, so it never links to page 0.
            if (page > 1) {
                int prev = page - 1;
                nav.append(Component.literal("§e<< 上一页")
                    .withStyle(Style.EMPTY.withClickEvent(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/syvelix help " + prev))));
            } else {
                nav.append(Component.literal("§7<< 上一页"));
            }
            nav.append(Component.literal(" §7| "));
            // Next links to page + 1 only below the last page, which keeps clicks inside the range
            // the clamp above allows.
            if (page < totalPages) {
                int next = page + 1;
                nav.append(Component.literal("§e下一页 >>")
                    .withStyle(Style.EMPTY.withClickEvent(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/syvelix help " + next))));
            } else {
                nav.append(Component.literal("§7下一页 >>"));
            }
            msg.append(nav);
        }

        // The message is sent with logging off, so reading help is not echoed to other operators.
        source.sendSuccess(() -> msg, false);
    }

    /**
     * Ranks every player shop by total earnings and sends one page of the ranking to the sender,
     * reusing PER_PAGE and the same clamp and navigation layout as the help list.
     */
    private static void sendShopList(CommandSourceStack source, int page) {
        java.util.Map<java.util.UUID, com.syvelix.mod.playershop.PlayerShopConfig.PlayerShopInfo> allShops =
            com.syvelix.mod.playershop.PlayerShopConfig.getAllShops();
        java.util.Map<java.util.UUID, com.syvelix.mod.playershop.PlayerShopConfig.ShopStats> allStats =
            com.syvelix.mod.playershop.PlayerShopConfig.getAllStats();

        MinecraftServer server = source.getServer();
        // Each row is {shop name, owner name, earnings as Long, items sold as Long}; the sort
        // below casts index 2 to Long, so those positions must keep these types.
        List<Object[]> entries = new ArrayList<>();
        for (java.util.Map.Entry<java.util.UUID, com.syvelix.mod.playershop.PlayerShopConfig.PlayerShopInfo> e : allShops.entrySet()) {
            java.util.UUID uuid = e.getKey();
            com.syvelix.mod.playershop.PlayerShopConfig.PlayerShopInfo info = e.getValue();
            com.syvelix.mod.playershop.PlayerShopConfig.ShopStats stats =
                allStats.getOrDefault(uuid, new com.syvelix.mod.playershop.PlayerShopConfig.ShopStats(0L, 0L));
            // Null or empty shop names are shown as a grey placeholder.
            String shopName = (info.shopName() != null && !info.shopName().isEmpty()) ? info.shopName() : "§7(未命名)";
            // Offline owners are not looked up by profile; they show as the first 8 characters of
            // their UUID string.
            String playerName = server.getPlayerList().getPlayer(uuid) != null ?
                server.getPlayerList().getPlayer(uuid).getName().getString() : uuid.toString().substring(0, 8);
            entries.add(new Object[]{shopName, playerName, Long.valueOf(stats.totalEarnings()), Long.valueOf(stats.totalItemsSold())});
        }

        // Sort by total earnings, highest first
        entries.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));

        int total = entries.size();
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PER_PAGE));
        // Same clamp as the help list: with 0 shops there is still one page and the body is empty.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        MutableComponent msg = Component.literal("");
        // Unlike help, the ranking always shows the page counter, even on a single page.
        msg.append(Component.literal("§6=== 玩家商店排行榜 (§e" + page + "/" + totalPages + "§6) ===\n"));

        int start = (page - 1) * PER_PAGE;
        int end = Math.min(start + PER_PAGE, total);
        for (int i = start; i < end; i++) {
            Object[] e = entries.get(i);
            // The rank printed is i + 1 over the whole sorted list, so the first row of page 2
            // reads 6, not 1.
            msg.append(Component.literal("§7" + (i + 1) + ". §f" + e[0] +
                " §7- §f" + e[1] + " §7- 赚取: §a" + e[2] + " §7- 物品: §b" + e[3] + "\n"));
        }

        // Navigation appears only when there is more than one page; each arrow reruns shoplist
        // with the neighbouring page number.
        if (totalPages > 1) {
            MutableComponent nav = Component.literal("");
            if (page > 1) {
                nav.append(Component.literal("§e<< 上一页")
                    .withStyle(Style.EMPTY.withClickEvent(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/syvelix shoplist " + (page - 1)))));
            } else {
                nav.append(Component.literal("§7<< 上一页"));
            }
            nav.append(Component.literal(" §7| "));
            if (page < totalPages) {
                nav.append(Component.literal("§e下一页 >>")
                    .withStyle(Style.EMPTY.withClickEvent(
                        new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/syvelix shoplist " + (page + 1)))));
            } else {
                nav.append(Component.literal("§7下一页 >>"));
            }
            msg.append(nav);
        }

        source.sendSuccess(() -> msg, false);
    }

    /**
     * Builds the whole /syvelix tree in one register call. Each executor returns 1 on success and
     * 0 after sendFailure; getPlayerOrException throws a command exception when the sender is not
     * a player, which Brigadier reports, so player-only branches need no explicit console check.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("syvelix")
                .requires(source -> source.hasPermission(0))
                .then(Commands.literal("help")
                    .executes(ctx -> {
                        sendHelpPage(ctx.getSource(), 1);
                        return 1;
                    })
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            int page = IntegerArgumentType.getInteger(ctx, "page");
                            sendHelpPage(ctx.getSource(), page);
                            return 1;
                        })))
                .then(Commands.literal("leaderboard")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1, 1000))
                        .executes(ctx -> {
                            int page = IntegerArgumentType.getInteger(ctx, "page");
                            SyveLixEconomy.sendLeaderboard(ctx.getSource().getPlayerOrException(), page);
                            return 1;
                        })))
                .then(Commands.literal("money")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        // The balance is read through the placeholder resolver rather than from
                        // SyveLixEconomy directly, so this command shows exactly what
                        // %sellboxmoney% expands to.
                        String resolved = SyveLixPlaceholders.resolve("%sellboxmoney%", player);
                        // Passing true marks the reply for admin logging, so other operators see
                        // it as well.
                        ctx.getSource().sendSuccess(() -> Component.literal("余额: " + resolved), true);
                        return 1;
                    }))
                .then(Commands.literal("sell")
                    .executes(ctx -> {
                        // Sells the whole main-hand stack at its configured buy price, credits the
                        // seller and clears the stack.
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        ItemStack held = player.getMainHandItem();
                        if (held.isEmpty()) {
                            ctx.getSource().sendFailure(Component.translatable("command.syvelix.no_item"));
                            return 0;
                        }
                        // A price of 0 or below means no buy price, which is how handremove stores
                        // a removed price, so such items are refused here.
                        int price = SyveLixConfig.getPrice(held, ctx.getSource().getLevel().registryAccess());
                        if (price <= 0) {
                            ctx.getSource().sendFailure(Component.translatable("command.syvelix.sell_no_price", BuiltInRegistries.ITEM.getKey(held.getItem()).toString()));
                            return 0;
                        }
                        // The credit covers the whole stack, e.g. price 3 and 16 items give 48.
                        int totalValue = price * held.getCount();
                        SyveLixEconomy.addBalance(player, totalValue);
                        // The new balance is pushed to the client before the stack is removed, so
                        // the balance display updates with the sale.
                        ModPayloads.sendBalanceToPlayer(player);
                        // Shrinking by the full count empties the main-hand stack; this runs after
                        // the credit, so a failure in addBalance leaves the items in hand.
                        player.getMainHandItem().shrink(held.getCount());
                        ctx.getSource().sendSuccess(() ->
                            Component.translatable("command.syvelix.sell_success",
                                totalValue,
                                String.valueOf(price)),
                        true);
                        return 1;
                    }))
                .then(Commands.literal("handset")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.argument("price", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ItemStack held = player.getMainHandItem();
                            if (held.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("command.syvelix.no_item"));
                                return 0;
                            }
                            Item item = held.getItem();
                            int price = IntegerArgumentType.getInteger(ctx, "price");
                            SyveLixConfig.setPrice(item, price);
                            
                            // Every online client receives the full price table after the change,
                            // not only the sender.
                            ModPayloads.broadcastAllPrices(ctx.getSource().getServer());
                            
                            ctx.getSource().sendSuccess(() ->
                            Component.translatable("command.syvelix.price_set",
                                BuiltInRegistries.ITEM.getKey(item).toString(),
                                String.valueOf(price)),
                            true);
                            return 1;
                        })))
                .then(Commands.literal("handsetnbt")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.argument("price", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            ItemStack held = player.getMainHandItem();
                            if (held.isEmpty()) {
                                ctx.getSource().sendFailure(Component.translatable("command.syvelix.no_item"));
                                return 0;
                            }
                            // A null result means the stack has no variant data this price table
                            // can key on, so the command stops before storing anything.
                            String nbtStr = ItemVariantUtil.brewNbtSnbt(held, ctx.getSource().getLevel().registryAccess());
                            if (nbtStr == null) {
                                ctx.getSource().sendFailure(Component.translatable("command.syvelix.no_nbt"));
                                return 0;
                            }
                            int price = IntegerArgumentType.getInteger(ctx, "price");
                            // The price is stored against the held stack; the snbt string from
                            // above is only used in the reply.
                            SyveLixConfig.setPriceNbt(held, price, ctx.getSource().getLevel().registryAccess());

                            ModPayloads.broadcastAllPrices(ctx.getSource().getServer());

                            String finalNbt = nbtStr;
                            ctx.getSource().sendSuccess(() ->
                                Component.translatable("command.syvelix.price_set_nbt",
                                    BuiltInRegistries.ITEM.getKey(held.getItem()).toString(),
                                    finalNbt, String.valueOf(price)),
                            true);
                            return 1;
                        })))
                .then(Commands.literal("handremovenbt")
                    .requires(source -> source.hasPermission(2))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        ItemStack held = player.getMainHandItem();
                        if (held.isEmpty()) {
                            ctx.getSource().sendFailure(Component.translatable("command.syvelix.no_item"));
                            return 0;
                        }
                        SyveLixConfig.removePriceNbt(held, ctx.getSource().getLevel().registryAccess());

                        ModPayloads.broadcastAllPrices(ctx.getSource().getServer());

                        // The snbt is read after removal only for the reply text; a stack with no
                        // variant data shows an empty string instead of failing.
                        String nbtStr = ItemVariantUtil.brewNbtSnbt(held, ctx.getSource().getLevel().registryAccess());
                        String finalNbt = nbtStr != null ? nbtStr : "";
                        ctx.getSource().sendSuccess(() ->
                            Component.translatable("command.syvelix.price_removed_nbt",
                                BuiltInRegistries.ITEM.getKey(held.getItem()).toString(),
                                finalNbt),
                        true);
                        return 1;
                    }))
                .then(Commands.literal("delnbt")
                    .requires(source -> source.hasPermission(2))
                    .executes(ctx -> {
                        // Clears the whole variant-keyed price table and reports how many entries
                        // it held.
                        int removed = SyveLixConfig.clearPricesNbt();
                        ModPayloads.broadcastAllPrices(ctx.getSource().getServer());
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("已清除 " + removed + " 条 NBT 精确收购价"),
                        true);
                        return 1;
                    }))
                .then(Commands.literal("handremove")
                    .requires(source -> source.hasPermission(2))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        ItemStack held = player.getMainHandItem();
                        if (held.isEmpty()) {
                            ctx.getSource().sendFailure(Component.translatable("command.syvelix.no_item"));
                            return 0;
                        }
                        Item item = held.getItem();
                        SyveLixConfig.setPrice(item, 0);
                        
                        ModPayloads.broadcastAllPrices(ctx.getSource().getServer());
                        
                        ctx.getSource().sendSuccess(() ->
                            Component.translatable("command.syvelix.price_removed",
                                BuiltInRegistries.ITEM.getKey(item).toString()),
                        true);
                        return 1;
                    }))
                .then(Commands.literal("handprice")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        ItemStack handStack = player.getMainHandItem();
                        // Looked up before the empty-hand check; for an empty hand the result is
                        // unused.
                        int price = SyveLixConfig.getPrice(handStack, ctx.getSource().getLevel().registryAccess());
                        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ITEM.getKey(handStack.getItem());
                        // An empty main hand reports the air item, so matching its id detects an
                        // empty hand here.
                        if (id.toString().equals("minecraft:air")) {
                            ctx.getSource().sendFailure(Component.translatable("command.syvelix.no_item"));
                        } else {
                            // When the stack has variant data, its snbt is appended in brackets
                            // after the item id, e.g. an id followed by " [snbt]".
                            String nbtSuffix = (ItemVariantUtil.brewNbtSnbt(handStack, ctx.getSource().getLevel().registryAccess()) != null) ? " [" + ItemVariantUtil.brewNbtSnbt(handStack, ctx.getSource().getLevel().registryAccess()) + "]" : "";
                            String suffix = nbtSuffix;
                            ctx.getSource().sendSuccess(() ->
                                Component.translatable("command.syvelix.handprice",
                                    id.toString() + suffix, price),
                            false);
                        }
                        return 1;
                    }))
                .then(Commands.literal("setselltime")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.argument("tick", IntegerArgumentType.integer(0, 24000))
                        .executes(ctx -> {
                            int tick = IntegerArgumentType.getInteger(ctx, "tick");
                            // Only stores the tick; nothing is broadcast to clients.
                            SyveLixConfig.setSellTime(tick);
                            ctx.getSource().sendSuccess(() ->
                                Component.literal("Auto-sell time set to tick " + tick),
                            true);
                            return 1;
                        })))
                .then(Commands.literal("getselltime")
                    .requires(source -> source.hasPermission(2))
                    .executes(ctx -> {
                        int tick = SyveLixConfig.getSellTime();
                        ctx.getSource().sendSuccess(() ->
                            Component.literal("Auto-sell time: tick " + tick),
                        true);
                        return 1;
                    }))
                .then(Commands.literal("editpricing")
                    .requires(source -> source.hasPermission(2))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        // The pricing GUI is refused outside creative mode before any packet is
                        // sent.
                        if (!player.isCreative()) {
                            ctx.getSource().sendFailure(Component.translatable("command.syvelix.pricing_not_creative"));
                            return 0;
                        }
                        // Any exception from sending the open-screen packet is reported to the
                        // sender by class name and message, and the command returns 0 instead of
                        // propagating.
                        try {
                            player.connection.send(
                                new ClientboundCustomPayloadPacket(new com.syvelix.mod.network.PricingPayload.OpenPricingPayload())
                            );
                        } catch (Exception e) {
                            ctx.getSource().sendFailure(Component.literal("Error: " + e.getClass().getSimpleName() + " - " + e.getMessage()));
                            return 0;
                        }
                        ctx.getSource().sendSuccess(() ->
                            Component.translatable("command.syvelix.pricing_opening"),
                        false);
                        return 1;
                    }))
                .then(Commands.literal("adminshop")
                    .then(Commands.literal("edit")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> {
                            // Toggles first and then reads the mode back, so the reply and the
                            // broadcast both reflect the new state.
                            ShopConfig.toggleEditMode();
                            boolean mode = ShopConfig.isEditMode();
                            // Clients receive the new flag immediately; broadcastShopConfig grants
                            // it only to operators.
                            broadcastShopConfig(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() ->
                                Component.literal(mode ?
                                    "管理员商店编辑模式已开启" : "管理员商店编辑模式已关闭"),
                            true);
                            return 1;
                        }))
                    .then(Commands.literal("open")
                        .executes(ctx -> {
                            // Same three-part condition that hides the shop rows in help: blocked
                            // only when VSS is loaded, VSS currency is on and the override is off.
                            if (com.syvelix.mod.integration.VSSIntegration.isLoaded() &&
                                SyveLixConfig.isVssCurrencyEnabled() &&
                                !SyveLixConfig.isShopOverrideEnabled()) {
                                ctx.getSource().sendFailure(Component.literal("VSS经济模式下管理员商店已禁用，使用 /syvelix adminshop true 启用"));
                                return 0;
                            }
                            ServerPlayer player = ctx.getSource().getPlayerOrException();
                            // The server only asks the client to open its shop screen; the screen
                            // itself is built client-side.
                            PacketDistributor.sendToPlayer(player, new OpenShopScreenPayload());
                            return 1;
                        }))
                    .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> {
                            // The override only matters under VSS currency, so outside that mode
                            // the command fails and leaves the setting unchanged.
                            if (com.syvelix.mod.integration.VSSIntegration.isLoaded() && SyveLixConfig.isVssCurrencyEnabled()) {
                                boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                                SyveLixConfig.setShopOverrideEnabled(enabled);
                                // Clients need the new override flag because it decides whether
                                // their admin shop is reachable.
                                broadcastShopConfig(ctx.getSource().getServer());
                                ctx.getSource().sendSuccess(() ->
                                    Component.literal("商店已" + (enabled ? "启用" : "禁用")),
                                true);
                            } else {
                                ctx.getSource().sendFailure(Component.literal("该指令仅在使用VSS经济时可用"));
                                return 0;
                            }
                            return 1;
                        })))
                .then(Commands.literal("shoplist")
                    .executes(ctx -> {
                        // Shoplist with no argument shows page 1; the page argument rejects values
                        // below 1 and sendShopList clamps values above the last page.
                        sendShopList(ctx.getSource(), 1);
                        return 1;
                    })
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            int page = IntegerArgumentType.getInteger(ctx, "page");
                            sendShopList(ctx.getSource(), page);
                            return 1;
                        })))
                .then(Commands.literal("playershop")
                    .then(Commands.literal("edit")
                        .requires(source -> source.hasPermission(2))
                        .executes(ctx -> {
                            // Toggles whether operators may edit other players' shops, then reads
                            // the mode back for the reply and the broadcast.
                            com.syvelix.mod.playershop.PlayerShopConfig.toggleAdminEditMode();
                            boolean mode = com.syvelix.mod.playershop.PlayerShopConfig.isAdminEditMode();
                            broadcastShopConfig(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() ->
                                Component.literal(mode ?
                                    "管理员编辑模式已开启 - 可编辑他人商店" : "管理员编辑模式已关闭"),
                            true);
                            return 1;
                        })))
                .then(Commands.literal("blacklist")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("add")
                        .then(Commands.argument("item", StringArgumentType.word())
                            .executes(ctx -> {
                                String itemId = StringArgumentType.getString(ctx, "item");
                                // tryParse returns null instead of throwing on an invalid id,
                                // which is reported as a failure.
                                net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(itemId);
                                if (rl == null) {
                                    ctx.getSource().sendFailure(Component.literal("无效的物品ID: " + itemId));
                                    return 0;
                                }
                                // Only ids present in the item registry can be added, so typos do
                                // not enter the blacklist.
                                if (!BuiltInRegistries.ITEM.containsKey(rl)) {
                                    ctx.getSource().sendFailure(Component.literal("物品不存在: " + itemId));
                                    return 0;
                                }
                                // A false result means the id was already listed; that case still
                                // returns 1 but is not logged to operators.
                                if (PlayerShopConfig.addToBlacklist(rl)) {
                                    ctx.getSource().sendSuccess(() ->
                                        Component.literal("已将 " + itemId + " 加入黑名单"), true);
                                } else {
                                    ctx.getSource().sendSuccess(() ->
                                        Component.literal(itemId + " 已在黑名单中"), false);
                                }
                                return 1;
                            })))
                    .then(Commands.literal("remove")
                        .then(Commands.argument("item", StringArgumentType.word())
                            .executes(ctx -> {
                                String itemId = StringArgumentType.getString(ctx, "item");
                                // Removal skips the registry check, so ids of items no longer
                                // registered can still be taken off the list.
                                net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(itemId);
                                if (rl == null) {
                                    ctx.getSource().sendFailure(Component.literal("无效的物品ID: " + itemId));
                                    return 0;
                                }
                                if (PlayerShopConfig.removeFromBlacklist(rl)) {
                                    ctx.getSource().sendSuccess(() ->
                                        Component.literal("已将 " + itemId + " 从黑名单移除"), true);
                                } else {
                                    ctx.getSource().sendSuccess(() ->
                                        Component.literal(itemId + " 不在黑名单中"), false);
                                }
                                return 1;
                            })))
                    .then(Commands.literal("list")
                        .executes(ctx -> {
                            // An empty set gets a single line; otherwise the header shows the
                            // count followed by one line per id.
                            java.util.Set<String> list = PlayerShopConfig.getBlacklistedItems();
                            if (list.isEmpty()) {
                                ctx.getSource().sendSuccess(() -> Component.literal("黑名单为空"), false);
                            } else {
                                MutableComponent msg = Component.literal("§6=== 物品黑名单 (" + list.size() + ") ===\n");
                                for (String id : list) {
                                    msg.append(Component.literal("§7- §f" + id + "\n"));
                                }
                                ctx.getSource().sendSuccess(() -> msg, false);
                            }
                            return 1;
                        })))
                .then(Commands.literal("reload")
                    .requires(source -> source.hasPermission(2))
                    .executes(ctx -> {
                        // Reloads pricing, then the shop data, shop stats and blacklist, and only
                        // then broadcasts prices so clients receive the reloaded table.
                        com.syvelix.mod.config.SyveLixConfig.loadPricing();
                        com.syvelix.mod.playershop.PlayerShopConfig.load();
                        com.syvelix.mod.playershop.PlayerShopConfig.loadStats();
                        com.syvelix.mod.playershop.PlayerShopConfig.loadBlacklist();
                        // Shop config flags are not rebroadcast here; only the price table is sent
                        // to clients.
                        ModPayloads.broadcastAllPrices(ctx.getSource().getServer());
                        ctx.getSource().sendSuccess(() -> Component.literal("已重载所有配置"), true);
                        return 1;
                    }))
                .then(Commands.literal("eco")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    // EntityArgument.player resolves exactly one online player, so
                                    // selectors matching several players are rejected before this
                                    // runs.
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    // The amount is at least 0 and is added to the current
                                    // balance; eco set below replaces it instead.
                                    SyveLixEconomy.addBalance(target, amount);
                                    // The target's client, not the sender's, receives the updated
                                    // balance.
                                    ModPayloads.sendBalanceToPlayer(target);
                                    ctx.getSource().sendSuccess(() ->
                                        Component.literal("已给予 " + target.getName().getString() + " " + SyveLixEconomy.formatMoney(amount)),
                                    true);
                                    return 1;
                                }))))
                    .then(Commands.literal("set")
                        .then(Commands.argument("player", EntityArgument.player())
                            .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    SyveLixEconomy.setBalance(target, amount);
                                    ModPayloads.sendBalanceToPlayer(target);
                                    ctx.getSource().sendSuccess(() ->
                                        Component.literal("已设置 " + target.getName().getString() + " 余额为 " + SyveLixEconomy.formatMoney(amount)),
                                    true);
                                    return 1;
                                })))))
                .then(Commands.literal("ViScriptShop")
                    .requires(source -> source.hasPermission(2))
                    .then(Commands.argument("value", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // Switches the currency backend: true selects VSS currency and false
                            // the built-in economy.
                            boolean value = BoolArgumentType.getBool(ctx, "value");

                            // Only enabling depends on VSS being loaded; disabling is always
                            // allowed.
                            if (value && !com.syvelix.mod.integration.VSSIntegration.isLoaded()) {
                                ctx.getSource().sendFailure(Component.translatable("message.syvelix.vss_not_found"));
                                return 0;
                            }

                            SyveLixConfig.setVssCurrencyEnabled(value);
                            net.minecraft.server.MinecraftServer server = ctx.getSource().getServer();
                            // Every online player's displayed balance is resent, since the balance
                            // source has just changed for all of them.
                            for (net.minecraft.server.level.ServerPlayer p :
                                 server.getPlayerList().getPlayers()) {
                                ModPayloads.sendBalanceToPlayer(p);
                            }
                            ctx.getSource().sendSuccess(() ->
                                Component.literal("VSS经济已" + (value ? "启用" : "禁用") +
                                    "，使用 " + (value ? "ViScriptShop" : "SellBox内置") + " 经济系统"),
                            true);
                            // The shop config is rebroadcast last because admin shop availability
                            // depends on the VSS currency flag.
                            broadcastShopConfig(server);
                            return 1;
                        })))
                .then(Commands.literal("theme")
                    .executes(ctx -> {
                        CommandSourceStack source = ctx.getSource();
                        String current = com.syvelix.mod.gui.GuiTheme.getCurrentName();
                        source.sendSuccess(() -> Component.literal("§e当前主题: §f" + current), false);
                        source.sendSuccess(() -> Component.literal("§7可用主题: " + String.join(", ", com.syvelix.mod.gui.GuiTheme.getRegistry().keySet())), false);
                        source.sendSuccess(() -> Component.literal("§7使用 /theme <名称> 切换主题"), false);
                        return 1;
                    })
                    .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> {
                            for (String name : com.syvelix.mod.gui.GuiTheme.getRegistry().keySet()) {
                                builder.suggest(name);
                            }
                            return builder.buildFuture();
                        })
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            java.util.Map<String, com.syvelix.mod.gui.GuiTheme.ThemeFactory> registry = com.syvelix.mod.gui.GuiTheme.getRegistry();
                            // The typed name is lowercased before lookup and before setByName, so
                            // "DARK" is checked as "dark".
                            if (!registry.containsKey(name.toLowerCase())) {
                                ctx.getSource().sendFailure(Component.literal("§c未知主题: " + name + "，可用: " + String.join(", ", registry.keySet())));
                                return 0;
                            }
                            com.syvelix.mod.gui.GuiTheme.setByName(name.toLowerCase());
                            // The reply reads the current name back after switching rather than
                            // echoing the typed text.
                            ctx.getSource().sendSuccess(() -> Component.literal("§a主题已切换为: §f" + com.syvelix.mod.gui.GuiTheme.getCurrentName()), true);
                            return 1;
                        })))

        );
    }

    /**
     * Sends each online player the current shop flags. The VSS currency flag and the override are
     * the same for everyone, while both edit flags reach a player as true only when that player
     * has permission level 2, so non-operators never receive edit mode even when it is switched
     * on.
     */
    private static void broadcastShopConfig(net.minecraft.server.MinecraftServer server) {
        // The four flags are read once before the loop so every player receives the same snapshot.
        boolean globalEditMode = ShopConfig.isEditMode();
        boolean vss = SyveLixConfig.isVssCurrencyEnabled();
        boolean override = SyveLixConfig.isShopOverrideEnabled();
        boolean adminEdit = com.syvelix.mod.playershop.PlayerShopConfig.isAdminEditMode();
        for (net.minecraft.server.level.ServerPlayer player :
             server.getPlayerList().getPlayers()) {
            // Edit flags are only granted to operators
            boolean playerEdit = globalEditMode && player.hasPermissions(2);
            PacketDistributor.sendToPlayer(player, new SyncShopConfigPayload(vss, override, playerEdit, adminEdit && player.hasPermissions(2)));
        }
    }
}
