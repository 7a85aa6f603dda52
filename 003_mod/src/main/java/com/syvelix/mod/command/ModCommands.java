/*
 * Registers the /syvelix command tree with Brigadier and implements each subcommand against the
 * static config, economy, shop and blacklist stores. Each executor reads its arguments or the
 * sender's held stack and changes shared state through SyveLixConfig, ShopConfig,
 * PlayerShopConfig, PlayerShopBlacklist or SyveLixEconomy. It then pushes the new state to clients
 * through ModNetwork before replying. The help and shop-ranking pages share one paging scheme,
 * with clickable links that rerun the same command with a neighbouring page. Three broadcast
 * helpers send shop settings, the blacklist and the admin-edit flag to every online player, and
 * several commands reuse them to keep clients in step with the server.
 */
package com.syvelix.mod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.syvelix.mod.api.SyveLixPlaceholders;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.SDMShopIntegration;
import com.syvelix.mod.network.ModNetwork;
import com.syvelix.mod.playershop.PlayerShopBlacklist;
import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.shop.SyveLixEconomy;
import com.syvelix.mod.shop.ShopConfig;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * All members are static, and none of these commands exist until register is called with the
 * server's dispatcher. The private helpers are reached only through the executors it installs.
 */
public class ModCommands {

    // 命令帮助数据 [用法, 描述, 权限等级, 条件标签]
    private static final String[][] HELP_DATA = {
        {"help [page]", "查看指令帮助", "0", ""},
        {"handprice", "查询手中物品的收购价", "0", ""},
        {"getselltime", "查看当前自动售货机出货时间", "2", ""},
        {"leaderboard <page>", "查看经济排行榜", "2", ""},
        {"money", "查看自己余额（占位符 %sellboxmoney%）", "0", ""},
        {"sell", "直接按收购价出售手中物品", "0", ""},
        {"adminshop open", "打开管理员商店GUI", "0", "shop"},
        {"shoplist [page]", "查看玩家商店排行榜", "0", ""},
        {"handset <price>", "设置手中物品的收购价", "2", ""},
        {"handsetnbt <price>", "按手中物品 NBT 精确设置收购价（如酒品质）", "2", ""},
        {"handremove", "移除手中物品的收购价", "2", ""},
        {"handremovenbt", "移除手中物品的 NBT 精确收购价", "2", ""},
        {"delnbt", "清空所有 NBT 精确收购价", "2", ""},
        {"editpricing", "打开物品定价GUI", "2", ""},
        {"adminshop edit", "切换管理员商店编辑模式", "2", "shop"},
        {"adminshop <true/false>", "SDMShop经济下启用/禁用管理员商店", "2", "sdm"},
        {"eco give <player> <amount>", "给予玩家金钱", "2", ""},
        {"eco set <player> <amount>", "设置玩家金钱", "2", ""},
        {"SDMShop <true/false>", "切换SDMShop经济(true)或内置经济(false)", "2", ""},
        {"setselltime <tick>", "设置自动售货机出货时间", "2", ""},
        {"reload", "重载所有配置", "2", ""},
        {"blacklist add", "将手中物品加入黑名单", "2", ""},
        {"blacklist add <item>", "将指定物品加入黑名单", "2", ""},
        {"blacklist remove <item>", "从黑名单移除物品", "2", ""},
        {"blacklist list", "查看黑名单列表", "2", ""},
        {"playershop edit", "切换玩家商店编辑模式", "2", ""},
    };

    /**
     * Page size shared by the help listing and the shop ranking; with 25 visible help rows this
     * gives ceil(25 / 5) = 5 pages.
     */
    private static final int PER_PAGE = 5;

    /** 去除 Minecraft 颜色代码（§X） */
    private static String stripColor(String s) {
        // The pattern drops each section sign together with the one character after it, so
        // "§7/syvelix" becomes "/syvelix". The result is used only to measure printable length
        // when centring the help footer.
        return s.replaceAll("§.", "");
    }

    /** 发送帮助页面，根据权限过滤可见指令 */
    private static void sendHelpPage(CommandSourceStack source, int page) {
        // isOp uses the same m_6761_(2) check that gates the nodes marked OP in register, so rows
        // whose permission column is above 0 are hidden from senders who would fail those
        // requires.
        boolean isOp = source.m_6761_(2);
        // isSdmActive and shopAllowed repeat the conditions that the adminshop open and adminshop
        // <true/false> executors test. The "shop" and "sdm" rows are listed only when those
        // commands would accept the call. With the SDM currency off the shop is always allowed;
        // with it on, the override flag decides.
        boolean isSdmActive = SDMShopIntegration.isLoaded() && SyveLixConfig.isSdmCurrencyEnabled();
        boolean shopAllowed = !isSdmActive || SyveLixConfig.isShopOverrideEnabled();

        // 过滤可见指令
        List<String[]> visible = new java.util.ArrayList<>();
        // Rows are kept in HELP_DATA order, so the array order is the on-screen order across all
        // pages.
        for (String[] entry : HELP_DATA) {
            // The permission column is stored as text and parsed for each row. Only "0" rows
            // survive for non-OP senders, and a non-numeric value would throw
            // NumberFormatException.
            int needPerm = Integer.parseInt(entry[2]);
            if (!isOp && needPerm > 0) continue;
            // The length check lets a row omit the tag column; an empty tag means the row depends
            // only on permission.
            String tag = entry.length > 3 ? entry[3] : "";
            if ("shop".equals(tag) && !shopAllowed) continue;
            if ("sdm".equals(tag) && !isSdmActive) continue;
            visible.add(entry);
        }

        // Worked example: a non-OP sender sees help, handprice, money, sell, adminshop open and
        // shoplist, six rows, so totalPages is ceil(6 / 5) = 2. If the admin shop is blocked the
        // count drops to five and the single-page layout is used. Math.max keeps at least one
        // page.
        int total = visible.size();
        int totalPages = Math.max(1, (int) Math.ceil((double) total / PER_PAGE));
        // The page is clamped rather than rejected, so /syvelix help 99 with two pages shows page
        // 2. The lower clamp only matters for direct callers, because the help argument already
        // has a minimum of 1.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        // Every part is appended to one empty root message in order: title, rows, then footer or
        // navigation.
        MutableComponent msg = Component.m_237113_("");

        // Both this title choice and the footer choice test total against PER_PAGE. A list of
        // exactly five rows therefore gets the plain title and the centred footer, with no page
        // counter.
        if (total <= PER_PAGE) {
            // 全部显示在一页，不显示页码导航
            msg.m_7220_(Component.m_237113_("§6=== SellBox指令 ===\n"));
        } else {
            msg.m_7220_(Component.m_237113_("§6=== SellBox指令 (§e" + page + "/" + totalPages + "§6) ===\n"));
        }

        // 收集当前页条目，同时计算最大行宽（去色后）
        int maxLineLen = 0;
        // start and end are 0-based indices into visible. Page 2 of six rows gives start 5 and end
        // min(10, 6) = 6, a single row.
        int start = (page - 1) * PER_PAGE;
        int end = Math.min(start + PER_PAGE, total);

        // The first pass collects the page's rows and measures the widest command line so the
        // footer can be centred under them. The second pass builds the output.
        java.util.List<String[]> pageEntries = new java.util.ArrayList<>();
        for (int i = start; i < end; i++) {
            pageEntries.add(visible.get(i));
            String usage = visible.get(i)[0];
            // 去色后的纯文本长度：/syvelix 前缀 + 用法
            String lineStr = "/syvelix " + usage;
            // Length counts chars after colour removal; "/syvelix shoplist [page]" is 9 + 15 = 24.
            int len = stripColor(lineStr).length();
            if (len > maxLineLen) maxLineLen = len;
        }

        // Each row ends with its own newline inside its own styled part, so the hover and click
        // style applies to that row only.
        for (String[] entry : pageEntries) {
            String usage = entry[0];
            String desc = entry[1];
            // The hover shows the description. A click puts only the literal words into the chat
            // box, because the usage is cut at the first " [" and then at the first " <". For
            // example, "eco give <player> <amount>" suggests "/syvelix eco give" and "help [page]"
            // suggests "/syvelix help".
            MutableComponent line = Component.m_237113_("§7/syvelix " + usage + "\n")
                .m_130948_(Style.f_131099_
                    .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237113_("§a" + desc)))
                    .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                        "/syvelix " + usage.split(" \\[")[0].split(" <")[0])));
            msg.m_7220_(line);
        }

        if (total <= PER_PAGE) {
            // 单页：底部居中
            String footerText = "<<底部>>";
            // Padding is half the gap between the widest row and the footer's six characters,
            // floored at zero. With a widest row of 24 this is (24 - 6) / 2 = 9 spaces.
            int padding = Math.max(0, (maxLineLen - footerText.length()) / 2);
            msg.m_7220_(Component.m_237113_("§7" + " ".repeat(padding) + footerText + "\n"));
        } else {
            // 多页：不换行，上一页 | 下一页
            MutableComponent nav = Component.m_237113_("");
            // Each link reruns /syvelix help with the neighbouring page. At either end the label
            // is grey and has no click action, so clicking it does nothing.
            if (page > 1) {
                int prev = page - 1;
                nav.m_7220_(Component.m_237113_("§e<< 上一页")
                    .m_130948_(Style.f_131099_
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/syvelix help " + prev))));
            } else {
                nav.m_7220_(Component.m_237113_("§7<< 上一页"));
            }
            nav.m_7220_(Component.m_237113_(" §7| "));
            // The separator is added in every case, so both labels always appear even when one is
            // inactive.
            if (page < totalPages) {
                int next = page + 1;
                nav.m_7220_(Component.m_237113_("§e下一页 >>")
                    .m_130948_(Style.f_131099_
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/syvelix help " + next))));
            } else {
                nav.m_7220_(Component.m_237113_("§7下一页 >>"));
            }
            msg.m_7220_(nav);
        }

        // The whole page goes out as one message, so the title, styled rows and footer arrive as a
        // single chat entry.
        source.m_288197_(() -> msg, false);
    }

    /** 发送玩家商店排行榜到发送者 */
    private static void sendShopList(CommandSourceStack source, int page) {
        // The shop map drives the listing. A UUID present only in the stats map never appears,
        // while a shop with no stats is still listed.
        var allShops = PlayerShopConfig.getAllShops();
        var allStats = PlayerShopConfig.getAllStats();
        MinecraftServer server = source.m_81377_();

        // 按赚取额降序排序
        java.util.List<Object[]> entries = new java.util.ArrayList<>();
        for (var e : allShops.entrySet()) {
            var uuid = e.getKey();
            var info = e.getValue();
            // The default ShopStats(0, 0) gives a stat-less shop earnings of 0, so it ranks with
            // the other zero earners.
            var stats = allStats.getOrDefault(uuid, new PlayerShopConfig.ShopStats(0, 0));
            // A null or empty shop name is shown as a grey placeholder, so every row has a name
            // column.
            String shopName = (info.shopName() != null && !info.shopName().isEmpty())
                ? info.shopName() : "§7(未命名)";
            // The owner's name is looked up through the server's m_6846_() list. When that lookup
            // returns null, the first UUID group is shown instead: the eight hex digits before the
            // first dash.
            String playerName = server.m_6846_().m_11259_(uuid) != null
                ? server.m_6846_().m_11259_(uuid).m_7755_().getString()
                : uuid.toString().substring(0, 8);
            // Each row is an Object array of shop name, owner name, total earnings and items sold,
            // read back by index when sorting and printing.
            entries.add(new Object[]{shopName, playerName, stats.totalEarnings(), stats.totalItemsSold()});
        }
        // Sorts on index 2 in descending order by swapping the arguments to Long.compare, and the
        // cast requires totalEarnings() to yield a long. Ties keep map iteration order because
        // List.sort is stable.
        entries.sort((a, b) -> Long.compare((long) b[2], (long) a[2]));

        int total = entries.size();
        // Same paging arithmetic as the help page: 12 shops give ceil(12 / 5) = 3 pages, and an
        // empty map still yields one page with no rows.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / PER_PAGE));
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        MutableComponent msg = Component.m_237113_("");
        // Unlike the help page, the title always shows the page counter, even 1/1 when no shop
        // exists.
        msg.m_7220_(Component.m_237113_("§6=== 玩家商店排行榜 (§e" + page + "/" + totalPages + "§6) ===\n"));

        int start = (page - 1) * PER_PAGE;
        int end = Math.min(start + PER_PAGE, total);
        for (int i = start; i < end; i++) {
            Object[] e = entries.get(i);
            // The rank shown is i + 1 over the whole sorted list, so page 2 starts at rank 6
            // rather than restarting at 1.
            msg.m_7220_(Component.m_237113_("§7" + (i + 1) + ". §f" + e[0] + " §7- §f" + e[1]
                + " §7- 赚取: §a" + e[2] + " §7- 物品: §b" + e[3] + "\n"));
        }

        // Navigation appears only when there is more than one page. It mirrors the help links by
        // rerunning /syvelix shoplist with page - 1 or page + 1.
        if (totalPages > 1) {
            MutableComponent nav = Component.m_237113_("");
            if (page > 1) {
                nav.m_7220_(Component.m_237113_("§e<< 上一页")
                    .m_130948_(Style.f_131099_
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/syvelix shoplist " + (page - 1)))));
            } else {
                nav.m_7220_(Component.m_237113_("§7<< 上一页"));
            }
            nav.m_7220_(Component.m_237113_(" §7| "));
            if (page < totalPages) {
                nav.m_7220_(Component.m_237113_("§e下一页 >>")
                    .m_130948_(Style.f_131099_
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/syvelix shoplist " + (page + 1)))));
            } else {
                nav.m_7220_(Component.m_237113_("§7下一页 >>"));
            }
            msg.m_7220_(nav);
        }

        source.m_288197_(() -> msg, false);
    }

    /** 广播商店配置同步包到所有在线玩家（编辑模式按玩家区分） */
    private static void broadcastShopConfig(MinecraftServer server) {
        // All three flags are read once before the loop, so every player receives the same
        // currency and override values; only the edit field varies per player.
        boolean globalEditMode = ShopConfig.isEditMode();
        boolean sdm = SyveLixConfig.isSdmCurrencyEnabled();
        boolean override = SyveLixConfig.isShopOverrideEnabled();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // A player sees edit mode only when it is globally on and that player passes
            // m_20310_(2). Everyone else receives false even while an operator is editing.
            boolean playerEdit = globalEditMode && player.m_20310_(2);
            // A separate packet is built for each player because its edit field depends on that
            // player.
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new ModNetwork.SyncShopConfigPacket(sdm, override, playerEdit)
            );
        }
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root literal requires only m_6761_(0). Subcommands that add m_6761_(2) are hidden
        // from, and refused for, lower-level senders. Executors return 1 on success and 0 after
        // sending an error.
        dispatcher.register(
            Commands.m_82127_("syvelix")
                .requires(source -> source.m_6761_(0))

                // ===== /syvelix help [page] =====
                .then(Commands.m_82127_("help")
                    .executes(ctx -> {
                        // Without an argument the first page is shown.
                        sendHelpPage(ctx.getSource(), 1);
                        return 1;
                    })
                    .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            // The argument type rejects page 0 and below, and values past the last
                            // page are clamped inside sendHelpPage.
                            int page = IntegerArgumentType.getInteger(ctx, "page");
                            sendHelpPage(ctx.getSource(), page);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix leaderboard <page> (OP) =====
                .then(Commands.m_82127_("leaderboard")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("page", IntegerArgumentType.integer(1, 1000))
                        .executes(ctx -> {
                            // The argument type limits the page to 1..1000 before
                            // SyveLixEconomy.sendLeaderboard receives it along with the sending
                            // player.
                            int page = IntegerArgumentType.getInteger(ctx, "page");
                            com.syvelix.mod.shop.SyveLixEconomy.sendLeaderboard(
                                ctx.getSource().m_81375_(), page);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix money =====
                .then(Commands.m_82127_("money")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        // The balance text comes from resolving the %sellboxmoney% placeholder for
                        // this player, so this command shows the same string that placeholder
                        // produces.
                        String resolved = SyveLixPlaceholders.resolve(
                                "%sellboxmoney%", player);
                        ctx.getSource().m_288197_(() -> Component.m_237113_("余额: " + resolved), true);
                        return 1;
                    })
                )

                // ===== /syvelix sell =====
                .then(Commands.m_82127_("sell")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ItemStack held = player.m_21205_();
                        // An empty hand is reported as an error and nothing is credited.
                        if (held.m_41619_()) {
                            ctx.getSource().m_81352_(
                                Component.m_237115_("command.syvelix.no_item"));
                            return 0;
                        }
                        // getPrice takes the whole stack, and handprice uses the same lookup, so
                        // the price shown there is the price sold at here.
                        int price = SyveLixConfig.getPrice(held);
                        // A price of zero or below counts as unpriced, so an item removed by
                        // handremove (which stores 0) is refused here. The item's registry id is
                        // included in the error.
                        if (price <= 0) {
                            ctx.getSource().m_81352_(Component.m_237110_(
                                "command.syvelix.sell_no_price",
                                BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString()));
                            return 0;
                        }
                        // The whole stack is sold at once: a price of 3 and a count of 64 from
                        // m_41613_() credits 192.
                        int totalValue = price * held.m_41613_();
                        // The balance is credited and pushed to the client before the stack is
                        // changed. The reply reuses the totalValue and price computed above.
                        SyveLixEconomy.addBalance(player, totalValue);
                        ModNetwork.sendBalanceToPlayer(player);
                        player.m_21205_().m_41774_(held.m_41613_());
                        ctx.getSource().m_288197_(() -> Component.m_237110_(
                            "command.syvelix.sell_success",
                            totalValue, String.valueOf(price)), true);
                        return 1;
                    })
                )

                // ===== /syvelix handset <price> (OP) =====
                .then(Commands.m_82127_("handset")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("price", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ItemStack held = player.m_21205_();
                            if (held.m_41619_()) {
                                ctx.getSource().m_81352_(
                                    Component.m_237115_("command.syvelix.no_item"));
                                return 0;
                            }
                            Item item = held.m_41720_();
                            // Price 0 is accepted and makes the same setPrice(item, 0) call that
                            // handremove makes, so /syvelix handset 0 has the same effect as
                            // removing the price.
                            int price = IntegerArgumentType.getInteger(ctx, "price");
                            // The price is keyed by the held item type alone; unlike handsetnbt,
                            // the stack's tag data is not passed.
                            SyveLixConfig.setPrice(item, price);
                            // Every price change is followed by broadcastAllPrices so clients hold
                            // the updated table.
                            ModNetwork.broadcastAllPrices(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237110_("command.syvelix.price_set",
                                    BuiltInRegistries.f_257033_.m_7981_(item).toString(),
                                    String.valueOf(price)), true);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix handsetnbt <price> (OP) =====
                .then(Commands.m_82127_("handsetnbt")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("price", IntegerArgumentType.integer(0))
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ItemStack held = player.m_21205_();
                            if (held.m_41619_()) {
                                ctx.getSource().m_81352_(
                                    Component.m_237115_("command.syvelix.no_item"));
                                return 0;
                            }
                            // A stack whose m_41783_() is null has no tag data to key on, so the
                            // NBT-specific price is refused before anything is stored.
                            if (held.m_41783_() == null) {
                                ctx.getSource().m_81352_(
                                    Component.m_237115_("command.syvelix.no_nbt"));
                                return 0;
                            }
                            int price = IntegerArgumentType.getInteger(ctx, "price");
                            // setPriceNbt receives the whole stack, so the stored price can depend
                            // on its tag data. The reply echoes that data as text next to the item
                            // id.
                            SyveLixConfig.setPriceNbt(held, price);
                            ModNetwork.broadcastAllPrices(ctx.getSource().m_81377_());
                            String nbtStr = held.m_41783_() != null ? held.m_41783_().toString() : "";
                            ctx.getSource().m_288197_(() -> Component.m_237110_("command.syvelix.price_set_nbt",
                                    BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString(),
                                    nbtStr, String.valueOf(price)), true);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix handremove (OP) =====
                .then(Commands.m_82127_("handremove")
                    .requires(source -> source.m_6761_(2))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ItemStack held = player.m_21205_();
                        if (held.m_41619_()) {
                            ctx.getSource().m_81352_(
                                Component.m_237115_("command.syvelix.no_item"));
                            return 0;
                        }
                        Item item = held.m_41720_();
                        // Removal stores 0 for the item instead of deleting an entry, and the sell
                        // command treats 0 as unpriced.
                        SyveLixConfig.setPrice(item, 0);
                        ModNetwork.broadcastAllPrices(ctx.getSource().m_81377_());
                        ctx.getSource().m_288197_(() -> Component.m_237110_("command.syvelix.price_removed",
                                    BuiltInRegistries.f_257033_.m_7981_(item).toString()), true);
                        return 1;
                    })
                )

                // ===== /syvelix handremovenbt (OP) =====
                .then(Commands.m_82127_("handremovenbt")
                    .requires(source -> source.m_6761_(2))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ItemStack held = player.m_21205_();
                        if (held.m_41619_()) {
                            ctx.getSource().m_81352_(
                                Component.m_237115_("command.syvelix.no_item"));
                            return 0;
                        }
                        // The stack goes to removePriceNbt as is. When m_41783_() is null, the
                        // reply shows an empty string in place of the data.
                        SyveLixConfig.removePriceNbt(held);
                        ModNetwork.broadcastAllPrices(ctx.getSource().m_81377_());
                        String nbtStr = held.m_41783_() != null ? held.m_41783_().toString() : "";
                        ctx.getSource().m_288197_(() -> Component.m_237110_("command.syvelix.price_removed_nbt",
                                    BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString(),
                                    nbtStr), true);
                        return 1;
                    })
                )

                // ===== /syvelix delnbt (OP) =====
                .then(Commands.m_82127_("delnbt")
                    .requires(source -> source.m_6761_(2))
                    .executes(ctx -> {
                        // clearPricesNbt returns how many NBT prices it dropped, and that count is
                        // echoed back. Clients are resynced even when the count is 0.
                        int cleared = SyveLixConfig.clearPricesNbt();
                        ModNetwork.broadcastAllPrices(ctx.getSource().m_81377_());
                        ctx.getSource().m_288197_(() -> Component.m_237110_("command.syvelix.nbt_prices_cleared",
                                String.valueOf(cleared)), true);
                        return 1;
                    })
                )

                // ===== /syvelix handprice =====
                .then(Commands.m_82127_("handprice")
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        ItemStack held = player.m_21205_();
                        if (held.m_41619_()) {
                            ctx.getSource().m_81352_(
                                Component.m_237115_("command.syvelix.no_item"));
                            return 0;
                        }
                        // The price is reported exactly as returned, including 0 for unpriced
                        // items. The reply uses the false flag, not the true flag that
                        // state-changing commands pass.
                        int price = SyveLixConfig.getPrice(held);
                        ResourceLocation id = BuiltInRegistries.f_257033_
                            .m_7981_(held.m_41720_());
                        // An id of minecraft:air gets the same no-item message as an empty hand.
                        if (id.toString().equals("minecraft:air")) {
                            ctx.getSource().m_81352_(
                                Component.m_237115_("command.syvelix.no_item"));
                        } else {
                            ctx.getSource().m_288197_(() -> Component.m_237110_("command.syvelix.handprice",
                                    id.toString(), price), false);
                        }
                        return 1;
                    })
                )

                // ===== /syvelix setselltime <tick> (OP) =====
                .then(Commands.m_82127_("setselltime")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("tick", IntegerArgumentType.integer(0, 24000))
                        .executes(ctx -> {
                            // The argument type limits the tick to 0..24000, so out-of-range input
                            // is rejected before SELL_TIME changes; getselltime reads the same
                            // value back.
                            int tick = IntegerArgumentType.getInteger(ctx, "tick");
                            SyveLixConfig.SELL_TIME.set(tick);
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Auto-sell time set to tick " + tick),
                                true);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix getselltime (OP) =====
                .then(Commands.m_82127_("getselltime")
                    .requires(source -> source.m_6761_(2))
                    .executes(ctx -> {
                        int tick = SyveLixConfig.SELL_TIME.get();
                        ctx.getSource().m_288197_(() -> Component.m_237113_("Auto-sell time: tick " + tick),
                            true);
                        return 1;
                    })
                )

                // ===== /syvelix editpricing (OP) =====
                .then(Commands.m_82127_("editpricing")
                    .requires(source -> source.m_6761_(2))
                    .executes(ctx -> {
                        ServerPlayer player = ctx.getSource().m_81375_();
                        // The pricing screen opens only for a player whose m_7500_() is true.
                        // Otherwise an error is sent and no packet goes out.
                        if (!player.m_7500_()) {
                            ctx.getSource().m_81352_(
                                Component.m_237115_("command.syvelix.pricing_not_creative"));
                            return 0;
                        }
                        // The packet is built with no arguments and sent only to the executing
                        // player.
                        ModNetwork.CHANNEL.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new ModNetwork.OpenPricingPacket()
                        );
                        ctx.getSource().m_288197_(() -> Component.m_237115_(
                            "command.syvelix.pricing_opening"), false);
                        return 1;
                    })
                )

                // ===== /syvelix adminshop (OP) =====
                .then(Commands.m_82127_("adminshop")
                    .then(Commands.m_82127_("edit")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> {
                            // The toggle happens first and the state is read back afterwards, so
                            // both the broadcast and the reply reflect the new mode.
                            ShopConfig.toggleEditMode();
                            boolean mode = ShopConfig.isEditMode();
                            // 广播商店配置同步（含编辑模式状态，按玩家区分）
                            broadcastShopConfig(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(mode
                                ? "编辑模式已开启" : "编辑模式已关闭"), true);
                            return 1;
                        })
                    )
                    .then(Commands.m_82127_("open")
                        .executes(ctx -> {
                            // SDMShop 经济启用且未开启管理员商店时拒绝打开
                            if (SDMShopIntegration.isLoaded() && SyveLixConfig.isSdmCurrencyEnabled()
                                    && !SyveLixConfig.isShopOverrideEnabled()) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                    "SDMShop经济模式下管理员商店已禁用，使用 /syvelix adminshop true 启用"));
                                return 0;
                            }
                            // Any sender that passes the root requirement may open the shop once
                            // the gate above allows it. The packet goes only to that player.
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ModNetwork.CHANNEL.send(
                                PacketDistributor.PLAYER.with(() -> player),
                                new ModNetwork.OpenShopScreenPacket()
                            );
                            return 1;
                        })
                    )
                    // /syvelix adminshop <true/false> — 仅在 SDMShop 经济下可用
                    .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> {
                            // Both the integration and the SDM currency flag must be on, the same
                            // condition that makes the help page list this row.
                            if (!SDMShopIntegration.isLoaded() || !SyveLixConfig.isSdmCurrencyEnabled()) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                    "该指令仅在使用SDMShop经济时可用"));
                                return 0;
                            }
                            boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                            // The override is stored before broadcastShopConfig runs, because the
                            // broadcast reads it back from SyveLixConfig.
                            SyveLixConfig.setShopOverrideEnabled(enabled);
                            broadcastShopConfig(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                "管理员商店已" + (enabled ? "启用" : "禁用")), true);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix shoplist [page] =====
                .then(Commands.m_82127_("shoplist")
                    .executes(ctx -> {
                        // Without an argument the ranking starts at page 1; pages past the end are
                        // clamped inside sendShopList.
                        sendShopList(ctx.getSource(), 1);
                        return 1;
                    })
                    .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            int page = IntegerArgumentType.getInteger(ctx, "page");
                            sendShopList(ctx.getSource(), page);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix reload (OP) =====
                .then(Commands.m_82127_("reload")
                    .requires(source -> source.m_6761_(2))
                    .executes(ctx -> {
                        // Every store is reloaded before any broadcast, because
                        // broadcastAllPrices, broadcastBlacklist and broadcastAdminEdit read
                        // in-memory state at send time. Moving a broadcast earlier would send the
                        // state from before the reload.
                        SyveLixConfig.loadPricing();
                        // Shop definitions and stats load separately, and sendShopList pairs them
                        // only by UUID.
                        PlayerShopConfig.load();
                        PlayerShopConfig.loadStats();
                        ShopConfig.load();
                        PlayerShopBlacklist.reload();
                        ModNetwork.broadcastAllPrices(ctx.getSource().m_81377_());
                        broadcastBlacklist(ctx.getSource().m_81377_());
                        broadcastAdminEdit(ctx.getSource().m_81377_());
                        ctx.getSource().m_288197_(() -> Component.m_237113_("已重载所有配置"), true);
                        return 1;
                    })
                )

                // ===== /syvelix eco (OP) =====
                .then(Commands.m_82127_("eco")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("player", net.minecraft.commands.arguments.EntityArgument.m_91466_())
                            .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    ServerPlayer target = net.minecraft.commands.arguments.EntityArgument.m_91474_(
                                            ctx, "player");
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    // give adds the non-negative amount to the current balance,
                                    // while set below replaces it. Both then push the new balance
                                    // to the target's client.
                                    com.syvelix.mod.shop.SyveLixEconomy.addBalance(target, amount);
                                    ModNetwork.sendBalanceToPlayer(target);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("已给予 " + target.m_7755_().getString() +
                                            " " + SyveLixEconomy.formatMoneyStatic(amount)), true);
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("player", net.minecraft.commands.arguments.EntityArgument.m_91466_())
                            .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0))
                                .executes(ctx -> {
                                    ServerPlayer target = net.minecraft.commands.arguments.EntityArgument.m_91474_(
                                            ctx, "player");
                                    int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                    // The argument's lower bound of 0 allows setting a balance to
                                    // zero but not below.
                                    com.syvelix.mod.shop.SyveLixEconomy.setBalance(target, amount);
                                    ModNetwork.sendBalanceToPlayer(target);
                                    ctx.getSource().m_288197_(() -> Component.m_237113_("已设置 " + target.m_7755_().getString() +
                                            " 余额为 " + SyveLixEconomy.formatMoneyStatic(amount)), true);
                                    return 1;
                                })
                            )
                        )
                    )
                )

                // ===== /syvelix SDMShop <true/false> (OP) =====
                .then(Commands.m_82127_("SDMShop")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("value", BoolArgumentType.bool())
                        .executes(ctx -> {
                            boolean value = BoolArgumentType.getBool(ctx, "value");
                            // Switching to the SDM currency is refused when SDMShopIntegration is
                            // not loaded. Switching back with false is always allowed.
                            if (value && !SDMShopIntegration.isLoaded()) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                    "未安装SDMShop模组，无法切换到SDMShop经济系统"));
                                return 0;
                            }
                            // The currency flag is written before the override changes and before
                            // balances are resent, so sendBalanceToPlayer and broadcastShopConfig
                            // both see the new mode.
                            SyveLixConfig.setSdmCurrencyEnabled(value);
                            // 切换经济模式时自动同步开关状态：SDMShop=true → 禁用, =false → 启用
                            if (value) {
                                // Entering the SDM currency closes the admin shop until /syvelix
                                // adminshop true reopens it.
                                SyveLixConfig.setShopOverrideEnabled(false);
                            } else {
                                // Leaving the SDM currency sets the override back to true. While
                                // the currency is off, the help filter and adminshop open allow
                                // the shop whatever this flag holds.
                                SyveLixConfig.setShopOverrideEnabled(true);
                            }
                            MinecraftServer server = ctx.getSource().m_81377_();
                            // Every online player's balance is resent, because which balance is
                            // shown depends on the mode just changed.
                            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                                ModNetwork.sendBalanceToPlayer(p);
                            }
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "SDMShop经济已" + (value ? "启用" : "禁用") +
                                    "，使用 " + (value ? "SDMShop" : "SellBox内置") + " 经济系统"), true);
                            // Clients receive the new currency and override values through the
                            // per-player shop-config broadcast.
                            broadcastShopConfig(server);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix blacklist <action> =====
                .then(Commands.m_82127_("blacklist")
                    .requires(source -> source.m_6761_(2))
                    .then(Commands.m_82127_("add")
                        .executes(ctx -> {
                            // 默认添加手中物品
                            ServerPlayer player = ctx.getSource().m_81375_();
                            ItemStack held = player.m_21205_();
                            if (held.m_41619_()) {
                                ctx.getSource().m_81352_(
                                    Component.m_237113_("§c手中没有物品"));
                                return 0;
                            }
                            // The held stack's registry id is the blacklist key, and an id of
                            // minecraft:air is rejected as invalid.
                            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_());
                            if (id.toString().equals("minecraft:air")) {
                                ctx.getSource().m_81352_(
                                    Component.m_237113_("§c手中物品无效"));
                                return 0;
                            }
                            // A duplicate is reported as an error, so adding an item that is
                            // already listed returns 0 and sends no broadcast.
                            if (PlayerShopBlacklist.isBlacklisted(id)) {
                                ctx.getSource().m_81352_(
                                    Component.m_237113_("§c该物品已在黑名单中"));
                                return 0;
                            }
                            // broadcastBlacklist sends the full current set from getAsStringSet,
                            // not only the new id.
                            PlayerShopBlacklist.add(id);
                            broadcastBlacklist(ctx.getSource().m_81377_());
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                "§a已将 §e" + id + " §a加入黑名单"), true);
                            return 1;
                        })
                        .then(Commands.m_82129_("item", StringArgumentType.string())
                            .executes(ctx -> {
                                String itemStr = StringArgumentType.getString(ctx, "item");
                                // A null result from m_135820_ is treated as a malformed id
                                // string. Only a well-formed id that names an existing item gets
                                // past the next check.
                                ResourceLocation id = ResourceLocation.m_135820_(itemStr);
                                if (id == null) {
                                    ctx.getSource().m_81352_(
                                        Component.m_237113_("§c无效的物品ID格式"));
                                    return 0;
                                }
                                // 验证物品是否存在
                                if (!BuiltInRegistries.f_257033_.m_7804_(id)) {
                                    ctx.getSource().m_81352_(
                                        Component.m_237113_("§c物品 §e" + id + " §c不存在"));
                                    return 0;
                                }
                                if (PlayerShopBlacklist.isBlacklisted(id)) {
                                    ctx.getSource().m_81352_(
                                        Component.m_237113_("§c该物品已在黑名单中"));
                                    return 0;
                                }
                                PlayerShopBlacklist.add(id);
                                broadcastBlacklist(ctx.getSource().m_81377_());
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§a已将 §e" + id + " §a加入黑名单"), true);
                                return 1;
                            })
                        )
                    )
                    .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("item", StringArgumentType.string())
                            .executes(ctx -> {
                                String itemStr = StringArgumentType.getString(ctx, "item");
                                ResourceLocation id = ResourceLocation.m_135820_(itemStr);
                                if (id == null) {
                                    ctx.getSource().m_81352_(
                                        Component.m_237113_("§c无效的物品ID格式"));
                                    return 0;
                                }
                                // remove reports whether the id was present. No registry lookup is
                                // made here, so an id is removable even if no such item exists.
                                if (!PlayerShopBlacklist.remove(id)) {
                                    ctx.getSource().m_81352_(
                                        Component.m_237113_("§c该物品不在黑名单中"));
                                    return 0;
                                }
                                broadcastBlacklist(ctx.getSource().m_81377_());
                                ctx.getSource().m_288197_(() -> Component.m_237113_(
                                    "§a已将 §e" + id + " §a从黑名单移除"), true);
                                return 1;
                            })
                        )
                    )
                    .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            // An empty set gets a short reply and still returns 1, so listing
                            // nothing counts as success.
                            java.util.Set<ResourceLocation> all = PlayerShopBlacklist.getAll();
                            if (all.isEmpty()) {
                                ctx.getSource().m_288197_(() -> Component.m_237113_("§7黑名单为空"), false);
                                return 1;
                            }
                            MutableComponent msg = Component.m_237113_("§6=== 物品黑名单 ("
                                    + all.size() + ") ===\n");
                            int i = 0;
                            // Rows are numbered from 1 in the set's iteration order, and the title
                            // shows the set size.
                            for (ResourceLocation id : all) {
                                msg.m_7220_(Component.m_237113_("§7" + (i + 1) + ". §e" + id + "\n"));
                                i++;
                            }
                            ctx.getSource().m_288197_(() -> msg, false);
                            return 1;
                        })
                    )
                )

                // ===== /syvelix playershop edit (OP) =====
                .then(Commands.m_82127_("playershop")
                    .then(Commands.m_82127_("edit")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> {
                            // This flag is separate from the admin shop's edit mode toggled by
                            // adminshop edit. The new value is read back for the reply and the
                            // broadcast.
                            ShopConfig.toggleAdminEdit();
                            boolean enabled = ShopConfig.isAdminEditEnabled();
                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                enabled ? "§a管理员编辑模式已开启" : "§a管理员编辑模式已关闭"), true);
                            // Unlike broadcastShopConfig, every player receives the same flag
                            // value, with no per-player permission check.
                            broadcastAdminEdit(ctx.getSource().m_81377_());
                            return 1;
                        })
                    )
                )
        );
    }

    private static void broadcastBlacklist(MinecraftServer server) {
        // One payload built from getAsStringSet is shared by all recipients, so every player gets
        // the same snapshot, taken before the loop.
        ModNetwork.SyncBlacklistPacket payload =
            new ModNetwork.SyncBlacklistPacket(PlayerShopBlacklist.getAsStringSet());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                payload
            );
        }
    }

    private static void broadcastAdminEdit(MinecraftServer server) {
        // The flag is read once and the same packet object goes to each online player. It is sent
        // after playershop edit toggles the flag and after a reload.
        ModNetwork.SyncAdminEditPacket payload =
            new ModNetwork.SyncAdminEditPacket(ShopConfig.isAdminEditEnabled());
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                payload
            );
        }
    }

}
