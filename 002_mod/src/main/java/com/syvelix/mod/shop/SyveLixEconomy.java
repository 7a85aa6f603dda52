/*
 * Keeps whole-number money for each player. When the VSS integration is loaded and enabled in the
 * config, the work goes to that integration; otherwise balances live in a static UUID map that is
 * loaded from and saved to a binary file. init must run before load or save can reach the file.
 * Local changes mark the map dirty, and flushSave writes it only when something changed. The mode
 * is checked on every call, so the same methods serve both back ends. sendLeaderboard builds a
 * paged chat ranking of the players who are online.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.VSSIntegration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public class SyveLixEconomy {

    /**
     * Entries are kept positive: deductions and sets that reach zero remove the player, load skips
     * non-positive values, and a missing player reads as 0.
     */
    private static final ConcurrentHashMap<UUID, Integer> balances = new ConcurrentHashMap<>();
    /**
     * Null until init; it is set back to null when an unreadable file cannot be backed up, which
     * makes save do nothing.
     */
    private static Path balanceFile;
    /**
     * volatile, so a flag set on one thread is seen by whichever thread calls flushSave.
     */
    private static volatile boolean dirty = false;

    /**
     * Both conditions must hold; if either is false, every method falls back to the local map.
     */
    private static boolean isVssEnabled() {
        return VSSIntegration.isLoaded() && SyveLixConfig.isVssCurrencyEnabled();
    }

    public static void init(Path configDir) {
        balanceFile = configDir.resolve("SyveLix").resolve("syvelix_economy.dat");
        load();
    }

    public static int getBalance(ServerPlayer player) {
        if (isVssEnabled()) {
            return VSSIntegration.getMoney(player);
        }
        return balances.getOrDefault(player.getUUID(), 0);
    }

    public static boolean hasBalance(ServerPlayer player, int amount) {
        return getBalance(player) >= amount;
    }

    public static void addBalance(ServerPlayer player, int amount) {
        // Zero and negative amounts are ignored, so this method cannot subtract.
        if (amount <= 0) return;
        if (isVssEnabled()) {
            VSSIntegration.addMoney(player, amount);
            return;
        }
        UUID uuid = player.getUUID();
        // merge inserts the amount for a new player or adds it to the existing balance.
        balances.merge(uuid, amount, Integer::sum);
        dirty = true;
    }

    public static boolean deductBalance(ServerPlayer player, int amount) {
        // Non-positive amounts report success without changing anything.
        if (amount <= 0) return true;
        if (isVssEnabled()) {
            VSSIntegration.removeMoney(player, amount);
            return true;
        }
        UUID uuid = player.getUUID();
        int current = balances.getOrDefault(uuid, 0);
        // In local mode a balance never goes below zero: this returns false and leaves both the
        // balance and the dirty flag as they were.
        if (current < amount) return false;
        if (current == amount) {
            balances.remove(uuid);
        } else {
            balances.put(uuid, current - amount);
        }
        dirty = true;
        return true;
    }

    public static boolean tryDeductBalance(ServerPlayer player, int amount) {
        if (amount <= 0) return true;
        // hasBalance reads through getBalance, so this check runs in the VSS mode too before
        // deductBalance is called.
        if (!hasBalance(player, amount)) return false;
        return deductBalance(player, amount);
    }

    public static void setBalance(ServerPlayer player, int amount) {
        // Negative targets are clamped to 0, which in local mode removes the entry.
        if (amount < 0) amount = 0;

        if (isVssEnabled()) {
            VSSIntegration.setMoney(player, amount);
            return;
        }

        if (amount == 0) {
            balances.remove(player.getUUID());
        } else {
            balances.put(player.getUUID(), amount);
        }
        dirty = true;
    }

    public static void sendLeaderboard(ServerPlayer requester, int page) {
        if (isVssEnabled()) {
            VSSIntegration.sendLeaderboard(requester, page);
            return;
        }

        // Only players currently online are ranked.
        List<ServerPlayer> allPlayers = requester.server.getPlayerList().getPlayers();
        List<Map.Entry<String, Integer>> rankings = new ArrayList<>();

        for (ServerPlayer player : allPlayers) {
            int money = getBalance(player);
            rankings.add(new AbstractMap.SimpleEntry<>(player.getName().getString(), money));
        }

        // Sorts by money, highest first; List.sort is stable, so ties keep the player-list order.
        rankings.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        int pageSize = 8;
        // Example: 17 players give ceil(17 / 8) = 3 pages. A request for page 5 is clamped to 3
        // and shows only index 16, and page 0 or below becomes page 1. With no players totalPages
        // is still 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) rankings.size() / pageSize));
        int rawPage = Math.min(page, totalPages);
        if (rawPage < 1) rawPage = 1;
        int currentPage = rawPage;
        int start = (currentPage - 1) * pageSize;
        int end = Math.min(start + pageSize, rankings.size());

        // An empty message sent as a blank spacer line.
        requester.sendSystemMessage(Component.literal("")
                .withStyle(ChatFormatting.GOLD));

        MutableComponent header = Component.literal(" ====== ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.translatable("message.syvelix.leaderboard_title")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" ======")
                        .withStyle(ChatFormatting.GOLD));
        requester.sendSystemMessage(header);

        if (rankings.isEmpty()) {
            requester.sendSystemMessage(
                    Component.translatable("message.syvelix.leaderboard_empty")
                            .withStyle(ChatFormatting.GRAY));
        } else {
            int maxNameWidth = 0;
            for (int i = start; i < end; i++) {
                maxNameWidth = Math.max(maxNameWidth, rankings.get(i).getKey().length());
            }
            // The name column is as wide as the longest name on this page plus 2, capped at 20; a
            // longest name of 6 characters gives a width of 8. Longer names are not cut, so they
            // push their amount further right.
            maxNameWidth = Math.min(maxNameWidth + 2, 20);

            for (int i = start; i < end; i++) {
                Map.Entry<String, Integer> entry = rankings.get(i);

                // The rank is left-aligned in 4 characters, so "1." becomes "1.  ", followed by
                // the padded name and the amount.
                String sb = " " +
                        String.format("%-4s", (i + 1) + ".") +
                        String.format("%-" + maxNameWidth + "s", entry.getKey()) +
                        " " + entry.getValue();

                ChatFormatting color;
                // Colours follow the overall rank index, so only page 1 shows gold, white and red
                // for the top three.
                if (i == 0) {
                    color = ChatFormatting.GOLD;
                } else if (i == 1) {
                    color = ChatFormatting.WHITE;
                } else if (i == 2) {
                    color = ChatFormatting.RED;
                } else {
                    color = ChatFormatting.GRAY;
                }

                requester.sendSystemMessage(Component.literal(sb).withStyle(color));
            }
        }

        requester.sendSystemMessage(Component.literal(" ====*====*====*====")
                .withStyle(ChatFormatting.DARK_GRAY));

        // Navigation appears only when there is more than one page; clicking an arrow runs the
        // leaderboard command for the neighbouring page.
        if (totalPages > 1) {
            MutableComponent nav = Component.literal("");

            if (currentPage > 1) {
                nav = nav.append(
                        Component.literal(" << ")
                                .withStyle(ChatFormatting.GREEN)
                                .withStyle(style -> style.withClickEvent(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/syvelix leaderboard " + (currentPage - 1)
                                )))
                );
            }

            nav = nav.append(
                    Component.literal(" " + currentPage + "/" + totalPages + " ")
                            .withStyle(ChatFormatting.GRAY)
            );

            if (currentPage < totalPages) {
                nav = nav.append(
                        Component.literal(" >> ")
                                .withStyle(ChatFormatting.GREEN)
                                .withStyle(style -> style.withClickEvent(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/syvelix leaderboard " + (currentPage + 1)
                                )))
                );
            }

            requester.sendSystemMessage(nav);
        }

        requester.sendSystemMessage(
                Component.literal("")
                        .withStyle(ChatFormatting.GOLD));
    }

    public static String formatMoney(int amount) {
        if (isVssEnabled()) {
            return VSSIntegration.formatMoney(amount);
        }
        // Groups thousands using the default locale; in an English locale 1234567 becomes
        // "1,234,567".
        return String.format("%,d", amount);
    }

    private static void load() {
        // Cleared first, so a reload keeps no balances that are absent from the file.
        balances.clear();

        if (balanceFile == null || !Files.exists(balanceFile)) {
            return;
        }

        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(balanceFile)))) {
            // File layout: an int count, then for each entry the UUID's high and low longs and an
            // int balance, 20 bytes per entry.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                long mostSig = in.readLong();
                long leastSig = in.readLong();
                int balance = in.readInt();
                if (balance > 0) {
                    balances.put(new UUID(mostSig, leastSig), balance);
                }
            }
        } catch (IOException e) {
            // Entries read before the failure stay in the map. The file is copied aside under a
            // millisecond timestamp, so the next save, which rewrites the whole file from the map,
            // does not destroy the unreadable data.
            SyveLixMod.LOGGER.error("Failed to load economy data", e);
            try {
                Path backup = balanceFile.resolveSibling(
                        balanceFile.getFileName() + "." + System.currentTimeMillis() + ".bak");
                Files.copy(balanceFile, backup, StandardCopyOption.REPLACE_EXISTING);
                SyveLixMod.LOGGER.error("Unreadable economy data preserved at {}", backup);
            } catch (IOException copyError) {
                SyveLixMod.LOGGER.error("Could not preserve economy data; saving disabled", copyError);
                balanceFile = null;
            }
        }
    }

    public static void flushSave() {
        if (dirty) {
            // The flag is cleared before writing, so a change made during the save marks the map
            // dirty again and goes out on the next flush.
            dirty = false;
            save();
        }
    }

    private static void save() {
        if (balanceFile == null) return;
        try {
            // Creates the SyveLix folder on the first save.
            Files.createDirectories(balanceFile.getParent());
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(balanceFile)))) {
                // Writes the same layout that load reads, in the map's iteration order, which
                // carries no meaning.
                out.writeInt(balances.size());
                for (Map.Entry<UUID, Integer> entry : balances.entrySet()) {
                    out.writeLong(entry.getKey().getMostSignificantBits());
                    out.writeLong(entry.getKey().getLeastSignificantBits());
                    out.writeInt(entry.getValue());
                }
            }
        } catch (IOException e) {
            SyveLixMod.LOGGER.error("Failed to save economy data", e);
        }
    }
}
