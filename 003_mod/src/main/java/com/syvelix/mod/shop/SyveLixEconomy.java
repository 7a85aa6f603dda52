/*
 * Keeps each player's money as an integer per UUID in a static concurrent map, saved to a binary
 * data file, and exposes it both through the IEconomy instance registered by init and through
 * static ServerPlayer helpers that also push the new balance to the player. When the SDM Shop
 * integration is loaded and its currency is enabled in config, the ServerPlayer helpers route to
 * that integration while the UUID methods report 0 or refuse changes. init must run first to set
 * the file path and load data; each change marks the data dirty and flushSave writes only then.
 * Zero balances are removed rather than stored, and load skips non-positive ones.
 */
package com.syvelix.mod.shop;

import com.syvelix.mod.SyveLixMod;
import com.syvelix.mod.api.IEconomy;
import com.syvelix.mod.api.SyveLixEconomyAPI;
import com.syvelix.mod.config.SyveLixConfig;
import com.syvelix.mod.integration.SDMShopIntegration;
import com.syvelix.mod.network.ModNetwork;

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

public class SyveLixEconomy implements IEconomy {

    /**
     * Players with no entry read as 0 everywhere, which is why the mutators remove an entry
     * instead of storing 0.
     */
    private static final ConcurrentHashMap<UUID, Integer> balances = new ConcurrentHashMap<>();
    private static Path balanceFile;
    /**
     * Volatile so a change flagged on one thread is seen by whichever thread runs flushSave.
     */
    private static volatile boolean dirty = false;

    // ========== Configuration ==========

    private static boolean isVssEnabled() {
        // Checked on every call, so changing either condition switches every method's backend at
        // once.
        return SDMShopIntegration.isLoaded() && SyveLixConfig.isSdmCurrencyEnabled();
    }

    public static void init(Path configDir, Path worldDir) {
        // With a world directory the file lives under that world's config/SyveLix folder, giving
        // each world its own balances; otherwise it falls back to the shared config directory.
        if (worldDir != null) {
            balanceFile = worldDir.resolve("config").resolve("SyveLix").resolve("syvelix_economy.dat");
        } else {
            balanceFile = configDir.resolve("SyveLix").resolve("syvelix_economy.dat");
        }
        // Loading before registering means API callers only reach the map after the saved data is
        // in it.
        load();
        SyveLixEconomyAPI.set(new SyveLixEconomy());
    }

    // ========== IEconomy API (for external mods) ==========

    @Override
    public int getBalance(UUID playerId) {
        // In integration mode this overload reports 0 rather than consulting the integration,
        // which this class calls only with a ServerPlayer.
        if (isVssEnabled()) return 0;
        return balances.getOrDefault(playerId, 0);
    }

    /** Server-only: uses SDM Shop economy if enabled. */
    public static int getBalance(ServerPlayer player) {
        if (isVssEnabled()) return SDMShopIntegration.getMoney(player);
        return balances.getOrDefault(player.m_20148_(), 0);
    }

    @Override
    public boolean hasBalance(UUID playerId, int amount) {
        return getBalance(playerId) >= amount;
    }

    /** Server-only. */
    public static boolean hasBalance(ServerPlayer player, int amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public boolean addBalance(UUID playerId, int amount) {
        // Non-positive amounts are a successful no-op; in integration mode the call returns false
        // and changes nothing.
        if (amount <= 0) return true;
        if (isVssEnabled()) return false;
        // merge creates the entry for a new player and adds to an existing one.
        balances.merge(playerId, amount, Integer::sum);
        dirty = true;
        return true;
    }

    /** Server-only: adds money and syncs to client. */
    public static void addBalance(ServerPlayer player, int amount) {
        // Unlike the UUID overload this one reports no result; in integration mode it forwards the
        // amount and still syncs the client.
        if (amount <= 0) return;
        if (isVssEnabled()) {
            SDMShopIntegration.addMoney(player, amount);
            ModNetwork.sendBalanceToPlayer(player);
            return;
        }
        UUID uuid = player.m_20148_();
        balances.merge(uuid, amount, Integer::sum);
        dirty = true;
        ModNetwork.sendBalanceToPlayer(player);
    }

    @Override
    public boolean deductBalance(UUID playerId, int amount) {
        if (amount <= 0) return true;
        if (isVssEnabled()) return false;
        int current = balances.getOrDefault(playerId, 0);
        // Insufficient funds leave the balance untouched; spending exactly everything removes the
        // entry so no zero is stored.
        if (current < amount) return false;
        if (current == amount) balances.remove(playerId);
        else balances.put(playerId, current - amount);
        dirty = true;
        return true;
    }

    /** Server-only: deducts money and syncs to client. */
    public static boolean deductBalance(ServerPlayer player, int amount) {
        if (amount <= 0) return true;
        // This branch calls removeMoney and returns true without checking funds here;
        // tryDeductBalance does that check before calling in.
        if (isVssEnabled()) {
            SDMShopIntegration.removeMoney(player, amount);
            ModNetwork.sendBalanceToPlayer(player);
            return true;
        }
        UUID uuid = player.m_20148_();
        int current = balances.getOrDefault(uuid, 0);
        if (current < amount) return false;
        if (current == amount) balances.remove(uuid);
        else balances.put(uuid, current - amount);
        dirty = true;
        ModNetwork.sendBalanceToPlayer(player);
        return true;
    }

    /** Server-only: check balance then deduct. */
    public static boolean tryDeductBalance(ServerPlayer player, int amount) {
        // Example: with a balance of 50, a request for 80 fails at hasBalance and nothing is
        // deducted, while a request for 50 removes the player's entry in the local branch.
        if (amount <= 0) return true;
        if (!hasBalance(player, amount)) return false;
        return deductBalance(player, amount);
    }

    @Override
    public boolean setBalance(UUID playerId, int amount) {
        // Negative targets are clamped to 0, and 0 removes the entry.
        if (amount < 0) amount = 0;
        if (isVssEnabled()) return false;
        if (amount == 0) balances.remove(playerId);
        else balances.put(playerId, amount);
        dirty = true;
        return true;
    }

    /** Server-only: sets balance and syncs to client. */
    public static void setBalance(ServerPlayer player, int amount) {
        if (amount < 0) amount = 0;
        if (isVssEnabled()) {
            SDMShopIntegration.setMoney(player, amount);
            ModNetwork.sendBalanceToPlayer(player);
            return;
        }
        if (amount == 0) balances.remove(player.m_20148_());
        else balances.put(player.m_20148_(), amount);
        dirty = true;
        ModNetwork.sendBalanceToPlayer(player);
    }

    @Override
    public void sendBalanceSync(ServerPlayer player) {
        ModNetwork.sendBalanceToPlayer(player);
    }

    @Override
    public String formatMoney(int amount) {
        return formatMoneyStatic(amount);
    }

    public static String formatMoneyStatic(int amount) {
        if (isVssEnabled()) return SDMShopIntegration.formatMoney(amount);
        // %,d inserts the default locale's grouping separator, so 1234567 prints as 1,234,567 in
        // an English locale.
        return String.format("%,d", amount);
    }

    @Override
    public boolean isAvailable() {
        return true; // SyveLixEconomy is always available
    }

    // ========== Leaderboard ==========

    public static void sendLeaderboard(ServerPlayer requester, int page) {
        if (isVssEnabled()) {
            SDMShopIntegration.sendLeaderboard(requester, page);
            return;
        }

        // Ranks only the players in the list reached through the requester's f_8924_ field,
        // highest balance first; balances of players not in that list are left out.
        List<ServerPlayer> allPlayers = requester.f_8924_.m_6846_().m_11314_();
        List<Map.Entry<String, Integer>> rankings = new ArrayList<>();
        for (ServerPlayer player : allPlayers) {
            int money = getBalance(player);
            rankings.add(new AbstractMap.SimpleEntry<>(player.m_7755_().getString(), money));
        }
        rankings.sort((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()));

        int pageSize = 8;
        // The page is clamped into 1..totalPages: 19 players give ceil(19/8) = 3 pages, a request
        // for page 5 shows page 3 with indices 16 to 18, and page 0 shows page 1.
        int totalPages = Math.max(1, (int) Math.ceil(rankings.size() / (double) pageSize));
        int rawPage = Math.min(page, totalPages);
        if (rawPage < 1) rawPage = 1;
        // A separate final copy, because rawPage is reassigned and the click-event lambdas below
        // can only capture a variable that is not.
        int currentPage = rawPage;
        int startIdx = (currentPage - 1) * pageSize;
        int endIdx = Math.min(startIdx + pageSize, rankings.size());

        requester.m_213846_(Component.m_237113_("").m_130940_(ChatFormatting.GOLD));

        MutableComponent title = Component.m_237113_(" ====== ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(Component.m_237115_("message.syvelix.leaderboard_title").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(" ======").m_130940_(ChatFormatting.GOLD));
        requester.m_213846_(title);

        if (rankings.isEmpty()) {
            requester.m_213846_(Component.m_237115_("message.syvelix.leaderboard_empty").m_130940_(ChatFormatting.GRAY));
        } else {
            int maxNameLen = 0;
            for (int i = startIdx; i < endIdx; i++) {
                maxNameLen = Math.max(maxNameLen, rankings.get(i).getKey().length());
            }
            // The name column is two characters wider than the longest name on this page, capped
            // at 20; longer names overflow the padding rather than being cut.
            maxNameLen = Math.min(maxNameLen + 2, 20);

            for (int i = startIdx; i < endIdx; i++) {
                Map.Entry<String, Integer> entry = rankings.get(i);
                // Rank numbers are left-aligned in a 4-character field, so rank 1 prints as "1."
                // followed by two spaces.
                String rankNum = String.format("%-4s", (i + 1) + ".");
                String name = String.format("%-" + maxNameLen + "s", entry.getKey());
                String money = String.valueOf(entry.getValue());
                String line = " " + rankNum + name + " " + money;

                ChatFormatting color;
                // Colours follow the absolute rank, so only page 1 shows the gold, white and red
                // top three.
                if (i == 0) color = ChatFormatting.GOLD;
                else if (i == 1) color = ChatFormatting.WHITE;
                else if (i == 2) color = ChatFormatting.RED;
                else color = ChatFormatting.GRAY;

                requester.m_213846_(Component.m_237113_(line).m_130940_(color));
            }
        }

        requester.m_213846_(Component.m_237113_(" ====*====*====*====").m_130940_(ChatFormatting.DARK_GRAY));

        // Navigation appears only with several pages; each arrow runs the leaderboard command for
        // the neighbouring page and is left out on the first or last page.
        if (totalPages > 1) {
            MutableComponent pageComp = Component.m_237113_("");
            if (currentPage > 1) {
                pageComp = pageComp.m_7220_(Component.m_237113_(" << ").m_130940_(ChatFormatting.GREEN)
                        .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/syvelix leaderboard " + (currentPage - 1)))));
            }
            pageComp = pageComp.m_7220_(Component.m_237113_(" " + currentPage + "/" + totalPages + " ").m_130940_(ChatFormatting.GRAY));
            if (currentPage < totalPages) {
                pageComp = pageComp.m_7220_(Component.m_237113_(" >> ").m_130940_(ChatFormatting.GREEN)
                        .m_130938_(s -> s.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/syvelix leaderboard " + (currentPage + 1)))));
            }
            requester.m_213846_(pageComp);
        }

        requester.m_213846_(Component.m_237113_("").m_130940_(ChatFormatting.GOLD));
    }

    // ========== Persistence ==========

    private static void load() {
        // Clearing first means a missing file or an unset path leaves the map empty rather than
        // holding earlier data.
        balances.clear();
        if (balanceFile == null || !Files.exists(balanceFile)) return;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(balanceFile)))) {
            // Layout: an int count, then that many records of two longs (UUID high and low bits)
            // and an int balance, as written by save.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                long mostSig = in.readLong();
                long leastSig = in.readLong();
                int balance = in.readInt();
                // Non-positive balances are dropped, keeping the rule that zero balances are not
                // stored.
                if (balance > 0) {
                    balances.put(new UUID(mostSig, leastSig), balance);
                }
            }
        } catch (IOException e) {
            // A truncated or unreadable file keeps the records read so far and is copied to a .bak
            // sibling, preserving its bytes before the next save overwrites the original.
            SyveLixMod.LOGGER.error("Failed to load economy data", e);
            try {
                Files.copy(balanceFile, balanceFile.resolveSibling(balanceFile.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                SyveLixMod.LOGGER.error("Failed to back up economy data", ex);
            }
        }
    }

    public static void flushSave() {
        if (dirty) {
            // dirty is cleared before writing, so a change made while save runs sets it again and
            // is written on the next flush.
            dirty = false;
            save();
        }
    }

    private static void save() {
        if (balanceFile == null) return;
        try {
            // Parent folders are created here because load only reads a file that already exists.
            Files.createDirectories(balanceFile.getParent());
            // Opening the stream overwrites the file in place, writing the same layout load reads.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(balanceFile)))) {
                out.writeInt(balances.size());
                for (var entry : balances.entrySet()) {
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
