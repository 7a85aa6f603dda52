/*
 * Bridges to the SDMShop economy and shop data purely through reflection, so the mod runs whether
 * or not SDMShop is present. A static initializer resolves the economy handles once, and
 * isEconomyReady then gates the balance operations, which fetch the economy object fresh and
 * invoke the functional objects it hands back. addMoney and removeMoney read the balance, change
 * it and write it back through setMoney, and sendLeaderboard ranks online players through
 * getMoney. getShopEntries separately probes SDMShop classes for entry lists, using
 * tryExtractEntries on tab objects, and converts each entry into a local ShopEntry.
 */
package com.syvelix.mod.integration;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.shop.ShopEntry;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Integration with SDM Shop Rework mod for economy management.
 * Returns silently when SDMShop is not installed.
 */
public class SDMShopIntegration {

    // Reflection handles to the SDMShop economy API
    private static Class<?> economyModuleClass;
    private static java.lang.reflect.Field economyField;
    private static java.lang.reflect.Method getMethod;
    private static java.lang.reflect.Method setMethod;
    private static java.lang.reflect.Method syncMethod;
    /**
     * Set only when the manager class, its economy field, the nested EconomyModule class and its
     * get, set and sync methods all resolve; if any of them is missing it stays false.
     */
    private static boolean classFound = false;

    static {
        // Try multiple possible class paths for EconomyManager
        String[] classPaths = {
            "net.sixik.sdmshoprework.economy.EconomyManager",
        };

        // Paths are tried in order, and the loop stops at the first one whose lookups all succeed;
        // a failure is logged at debug level and the next path is tried.
        for (String cp : classPaths) {
            try {
                Class<?> mgrClass = Class.forName(cp);
                economyField = mgrClass.getField("economy");
                economyModuleClass = Class.forName(cp + "$EconomyModule");
                getMethod = economyModuleClass.getMethod("get");
                setMethod = economyModuleClass.getMethod("set");
                syncMethod = economyModuleClass.getMethod("sync");
                classFound = true;
                SyveLixMod.LOGGER.info("SDMShop integration class found from {}", cp);
                break;
            } catch (Exception e) {
                SyveLixMod.LOGGER.debug("SDMShop class {} not found: {}", cp, e.getMessage());
            }
        }

        if (!classFound) {
            SyveLixMod.LOGGER.info("SDMShop mod not found, integration disabled");
        }
    }

    /**
     * classFound only says the classes exist, while the static economy instance can still be null,
     * so the balance operations check both and treat a reflective failure as not ready.
     */
    private static boolean isEconomyReady() {
        if (!classFound) return false;
        try {
            Object e = economyField.get(null);
            return e != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isLoaded() {
        return classFound;
    }

    /**
     * Returns 0 when SDMShop is absent, not ready or the read throws, so callers such as the
     * leaderboard cannot tell an empty balance from a failure; the long balance is narrowed to
     * int.
     */
    public static int getMoney(ServerPlayer player) {
        if (!isEconomyReady()) return 0;
        try {
            return (int) readMoney(player);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The player's SDMShop balance; a failed read throws instead of reading as zero. */
    private static long readMoney(ServerPlayer player) throws Exception {
        // get() returns a Function from player to Long, so the balance comes from applying that
        // function; a result that is not a Long fails the cast and throws to the caller.
        Object economy = economyField.get(null);
        Object getFunc = getMethod.invoke(economy);
        return (Long) ((java.util.function.Function) getFunc).apply(player);
    }

    /**
     * Non-positive amounts are ignored; otherwise the current balance plus amount is written back,
     * e.g. 120 plus 30 writes 150, and any exception leaves the balance untouched.
     */
    public static void addMoney(ServerPlayer player, int amount) {
        if (!isEconomyReady() || amount <= 0) return;
        try {
            long current = readMoney(player);
            setMoney(player, (int) current + amount);
        } catch (Exception e) {}
    }

    /**
     * Floors the result at zero, e.g. a balance of 50 minus 80 writes 0 rather than -30; failures
     * are swallowed and nothing is written.
     */
    public static void removeMoney(ServerPlayer player, int amount) {
        if (!isEconomyReady()) return;
        try {
            long current = readMoney(player);
            setMoney(player, Math.max(0, (int) current - amount));
        } catch (Exception e) {}
    }

    public static void setMoney(ServerPlayer player, int amount) {
        if (!isEconomyReady()) return;
        try {
            Object economy = economyField.get(null);
            // set() returns a BiConsumer of player and long balance, so the int amount is widened
            // before the call.
            Object setFunc = setMethod.invoke(economy);
            ((java.util.function.BiConsumer) setFunc).accept(player, (long) amount);
        } catch (Exception e) {}
    }

    /**
     * Only checks that the SDMShop classes exist; if the economy is not ready every player shows
     * 0. Only online players are ranked, sorted by balance descending, and ties keep player-list
     * order because List.sort is stable.
     */
    public static void sendLeaderboard(ServerPlayer requester, int page) {
        if (!isLoaded()) {
            requester.sendSystemMessage(Component.translatable("message.syvelix.sdm_not_found"));
            return;
        }

        try {
            var server = requester.server;
            List<ServerPlayer> allPlayers = server.getPlayerList().getPlayers();
            List<Map.Entry<String, Integer>> rankings = new ArrayList<>();
            for (ServerPlayer p : allPlayers) {
                int money = getMoney(p);
                rankings.add(new AbstractMap.SimpleEntry<>(p.getName().getString(), money));
            }
            rankings.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

            // Page is clamped into 1..totalPages: with 17 players totalPages = ceil(17/8) = 3,
            // page 5 becomes 3 with rows start=16 to end=17, and page 0 becomes 1. An empty
            // ranking still gives one page.
            int playersPerPage = 8;
            int totalPages = Math.max(1, (int) Math.ceil((double) rankings.size() / playersPerPage));
            int rawPage = Math.min(page, totalPages);
            if (rawPage < 1) rawPage = 1;
            int currentPage = rawPage;
            int start = (currentPage - 1) * playersPerPage;
            int end = Math.min(start + playersPerPage, rankings.size());

            requester.sendSystemMessage(Component.literal("").withStyle(ChatFormatting.GOLD));

            MutableComponent header = Component.literal(" ====== ").withStyle(ChatFormatting.GOLD)
                    .append(Component.translatable("message.syvelix.leaderboard_title").withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" ======").withStyle(ChatFormatting.GOLD));
            requester.sendSystemMessage(header);

            if (rankings.isEmpty()) {
                requester.sendSystemMessage(
                        Component.translatable("message.syvelix.leaderboard_empty").withStyle(ChatFormatting.GRAY));
            } else {
                // Column width is the longest name on this page plus 2, capped at 20; names of 6
                // and 10 characters give 12, and a longer name pushes the balance right rather
                // than being cut.
                int maxNameWidth = 0;
                for (int i = start; i < end; i++) {
                    maxNameWidth = Math.max(maxNameWidth, rankings.get(i).getKey().length());
                }
                maxNameWidth = Math.min(maxNameWidth + 2, 20);

                for (int i = start; i < end; i++) {
                    Map.Entry<String, Integer> entry = rankings.get(i);
                    // Rank numbers and colours use the global index i, so gold, white and red
                    // appear only for the top three on page 1.
                    String num = (i + 1) + ".";
                    String name = entry.getKey();
                    String balance = String.valueOf(entry.getValue());
                    String sb = " " + String.format("%-4s", num) +
                            String.format("%-" + maxNameWidth + "s", name) + " " + balance;

                    ChatFormatting color = switch (i) {
                        case 0 -> ChatFormatting.GOLD;
                        case 1 -> ChatFormatting.WHITE;
                        case 2 -> ChatFormatting.RED;
                        default -> ChatFormatting.GRAY;
                    };
                    requester.sendSystemMessage(Component.literal(sb).withStyle(color));
                }
            }

            requester.sendSystemMessage(
                    Component.literal(" ====*====*====*====").withStyle(ChatFormatting.DARK_GRAY));

            // Shown only when there are several pages; the arrows run the leaderboard command with
            // the adjacent page number when clicked and are left out on the first and last page.
            if (totalPages > 1) {
                MutableComponent nav = Component.literal("");
                if (currentPage > 1) {
                    MutableComponent prev = Component.literal(" << ").withStyle(ChatFormatting.GREEN)
                            .withStyle(style -> style.withClickEvent(
                                    new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                            "/syvelix leaderboard " + (currentPage - 1))));
                    nav = nav.append(prev);
                }
                nav = nav.append(Component.literal(" " + currentPage + "/" + totalPages + " ")
                        .withStyle(ChatFormatting.GRAY));
                if (currentPage < totalPages) {
                    MutableComponent next = Component.literal(" >> ").withStyle(ChatFormatting.GREEN)
                            .withStyle(style -> style.withClickEvent(
                                    new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                            "/syvelix leaderboard " + (currentPage + 1))));
                    nav = nav.append(next);
                }
                requester.sendSystemMessage(nav);
            }
            requester.sendSystemMessage(Component.literal("").withStyle(ChatFormatting.GOLD));
        } catch (Exception e) {
            // An exception mid-render is only logged, so the requester may already have received
            // part of the board.
            SyveLixMod.LOGGER.error("Failed to send leaderboard", e);
        }
    }

    /**
     * Groups digits with the default locale's separator, e.g. 1234567 becomes 1,234,567 under an
     * English locale.
     */
    public static String formatMoney(int amount) {
        return String.format("%,d", amount);
    }

    /**
     * Reads shop entries from SDM Shop Rework via reflection.
     * Scans the static fields of known SDMShop classes for shop entries.
     */
    public static List<ShopEntry> getShopEntries() {
        // Empty when SDMShop is absent or when the entry class or its getItem, getPrice or
        // getQuantity method cannot be resolved.
        List<ShopEntry> result = new ArrayList<>();
        if (!classFound) return result;

        // Get reflection references to SDM ShopEntry class
        Class<?> shopEntryClass = null;
        java.lang.reflect.Method getItemMethod = null;
        java.lang.reflect.Method getPriceMethod = null;
        java.lang.reflect.Method getQuantityMethod = null;

        try {
            shopEntryClass = Class.forName("net.sixik.sdmshoprework.shop.ShopEntry");
            getItemMethod = shopEntryClass.getMethod("getItem");
            getPriceMethod = shopEntryClass.getMethod("getPrice");
            getQuantityMethod = shopEntryClass.getMethod("getQuantity");
        } catch (Exception e) {
            SyveLixMod.LOGGER.warn("SDMShop ShopEntry class not found: {}", e.getMessage());
            return result;
        }

        try {
            // Known class names where SDMShop may store synced data
            String[] sourceClasses = {
                "net.sixik.sdmshoprework.SDMShopRework",
                "net.sixik.sdmshoprework.client.SDMShopClient",
                "net.sixik.sdmshoprework.shop.ShopManager",
                "net.sixik.sdmshoprework.shop.client.ShopClient",
                "net.sixik.sdmshoprework.SDMShopClient",
            };

            // Entries from all static fields of one class accumulate, and the scan stops after the
            // first class that produced any. Missing classes are skipped, but other exceptions,
            // such as a failed invoke, reach the outer catch and end the whole scan with whatever
            // was collected.
            for (String clsName : sourceClasses) {
                try {
                    Class<?> cls = Class.forName(clsName);
                    for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
                        if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                        f.setAccessible(true);
                        Object val = f.get(null);
                        if (val == null) continue;

                        // Scenario 1: Direct List<ShopEntry> field
                        if (val instanceof List<?> list && !list.isEmpty()) {
                            // A list whose first element is an SDMShop entry is converted whole as
                            // a flat entry list, and continue skips the tab scan for this field;
                            // only that first element is type-checked.
                            if (shopEntryClass.isInstance(list.get(0))) {
                                for (Object e : list) {
                                    ItemStack item = (ItemStack) getItemMethod.invoke(e);
                                    if (item != null && !item.isEmpty()) {
                                        int price = (int) getPriceMethod.invoke(e);
                                        int qty = (int) getQuantityMethod.invoke(e);
                                        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item.getItem());
                                        // Every imported entry becomes a BUY trade keyed by the
                                        // item's registry id, with quantities below 1 raised to 1.
                                        result.add(ShopEntry.item(itemId, ShopEntry.TradeType.BUY, price, Math.max(1, qty)));
                                    }
                                }
                                continue;
                            }
                        }

                        // Scenario 2: Map, List or array of tabs that hold entries
                        List<?> rawTabs = null;
                        // Otherwise the value is treated as a set of tabs: a Map gives its values,
                        // a List is used as is and an object array is wrapped, while any other
                        // value skips the field.
                        if (val instanceof Map) {
                            rawTabs = new ArrayList<>(((Map<?, ?>) val).values());
                        } else if (val instanceof List) {
                            rawTabs = (List<?>) val;
                        } else if (val.getClass().isArray()) {
                            rawTabs = Arrays.asList((Object[]) val);
                        }
                        if (rawTabs == null || rawTabs.isEmpty()) continue;

                        for (Object tab : rawTabs) {
                            List<?> entries = tryExtractEntries(tab, shopEntryClass);
                            if (entries == null || entries.isEmpty()) continue;

                            for (Object entry : entries) {
                                // Each entry is type-checked here, and null or empty items are
                                // skipped before the same conversion.
                                if (!shopEntryClass.isInstance(entry)) continue;
                                ItemStack item = (ItemStack) getItemMethod.invoke(entry);
                                if (item == null || item.isEmpty()) continue;

                                int price = (int) getPriceMethod.invoke(entry);
                                int qty = (int) getQuantityMethod.invoke(entry);
                                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item.getItem());
                                result.add(ShopEntry.item(itemId, ShopEntry.TradeType.BUY, price, Math.max(1, qty)));
                            }
                        }
                    }
                    if (!result.isEmpty()) {
                        SyveLixMod.LOGGER.info("Found SDMShop entries in class: {}", clsName);
                        break;
                    }
                } catch (ClassNotFoundException | LinkageError ce) {}
            }

            // An empty result is only a warning and is returned as is, since SDMShop may not have
            // filled its data yet.
            if (result.isEmpty()) {
                SyveLixMod.LOGGER.warn("SDMShop entries not found - no data synced yet or structure mismatch");
                return result;
            }

            SyveLixMod.LOGGER.info("Loaded {} SDMShop entries via reflection", result.size());
        } catch (Exception e) {
            SyveLixMod.LOGGER.warn("Could not read SDMShop entries: {}", e.getMessage());
        }
        return result;
    }

    /**
     * Tries to extract a list of ShopEntry objects from a tab container.
     * Returns null if entries not found or not compatible.
     */
    private static List<?> tryExtractEntries(Object tab, Class<?> entryClass) {
        // Fields are found with getDeclaredField on the tab's own class, so inherited fields are
        // not seen, while the getters below use getMethod and find inherited public methods. A
        // candidate must hold a non-empty List whose first element is an entry; the first match
        // wins and any failed lookup moves on to the next name.
        Class<?> tabClass = tab.getClass();

        // Try common field names
        String[] entryFieldNames = {"entries", "shopEntries", "ENTRIES", "shopEntries", "entryList", "ITEM_ENTRIES"};
        for (String name : entryFieldNames) {
            try {
                java.lang.reflect.Field f = tabClass.getDeclaredField(name);
                f.setAccessible(true);
                Object val = f.get(tab);
                if (val instanceof List<?> list && !list.isEmpty() && entryClass.isInstance(list.get(0))) {
                    return list;
                }
            } catch (Exception e) {}
        }

        // Try common getter methods
        String[] getterNames = {"getEntries", "getShopEntries", "entries", "getEntryList"};
        for (String name : getterNames) {
            try {
                java.lang.reflect.Method m = tabClass.getMethod(name);
                Object val = m.invoke(tab);
                if (val instanceof List<?> list && !list.isEmpty() && entryClass.isInstance(list.get(0))) {
                    return list;
                }
            } catch (Exception e) {}
        }

        // The caller treats null the same as an empty list.
        return null;
    }
}
