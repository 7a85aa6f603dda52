/*
 * Runs the player-typed /syvelix commands in a Game and checks their chat replies, with some tests
 * restarting on the same directory to prove what was saved. Op-only commands are tried again as
 * the non-op Bob, whose attempts fail with the command parser's Incorrect argument message.
 * Covered are help paging, selling the held stack, base and exact (component) prices, the
 * auto-sell time, balances and the leaderboard, recovery from a damaged balance file, and reload
 * of the config files.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /syvelix commands typed by players. */
class EconomyCommandsTest {
    @TempDir
    Path run;

    /**
     * Fails with the full output when any expected line is absent.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), "missing " + line + " in " + out);
    }

    /**
     * True when at least one output line matches the whole regex, since String.matches anchors
     * both ends.
     */
    private static boolean matches(List<String> out, String regex) {
        return out.stream().anyMatch(l -> l.matches(regex));
    }

    @Test
    void helpPagesShowFiveRowsWithLinksAndOpRowsOnlyForOps() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "/syvelix help");
        int header = out.indexOf("[Alex] === SellBox指令 (1/5) ===");
        assertTrue(header >= 0, out.toString());
        // The five lines under the op's first header are all command rows.
        for (int i = 1; i <= 5; i++) assertTrue(out.get(header + i).startsWith("[Alex] /syvelix "), out.toString());
        // Text in [→...] marks a clickable command; page 1 has no previous-page link.
        assertEquals("[Alex] << 上一页 | 下一页 >>[→/syvelix help 2]", out.get(header + 6));

        // A page past the end shows the last page, 5, while page 0 fails the argument's minimum of
        // 1.
        out = game.run("/syvelix help 9", "/syvelix help 0");
        has(out, "[Alex] === SellBox指令 (5/5) ===", "[Alex] /syvelix eco set <player> <amount>",
            "[Alex] << 上一页[→/syvelix help 4] | 下一页 >>", "[Alex] Integer must not be less than 1, found 0");

        // Bob, not op, sees only 2 pages and no op command at all.
        out = game.run("login Bob", "/syvelix help", "/syvelix help 2");
        has(out, "[Bob] === SellBox指令 (1/2) ===", "[Bob] /syvelix sell",
            "[Bob] === SellBox指令 (2/2) ===", "[Bob] /syvelix theme [name]");
        assertFalse(out.stream().anyMatch(l -> l.contains("eco") || l.contains("handset") || l.contains("reload")), out.toString());
        game.stop();
    }

    @Test
    void sellPaysTheHeldStackAtItsPriceAndRefusesEmptyOrUnpricedHands() throws Exception {
        Game game = Game.start(run);
        // The first sell has an empty hand; the diamonds land in hotbar 0 and the emeralds in
        // hotbar 1, priced 7 and 20.
        List<String> out = game.run("login Alex op", "/syvelix sell",
            "give minecraft:diamond 10", "give minecraft:emerald 3", "/syvelix sell",
            "/syvelix handset 7", "hold 1", "/syvelix handset 20",
            "/syvelix sell", "hold 0", "/syvelix sell", "/syvelix money", "inv");
        // Totals: 3 emeralds × 20 = 60 and 10 diamonds × 7 = 70, a balance of 130 with both stacks
        // gone.
        has(out, "[Alex] You are not holding an item.", "[Alex] minecraft:diamond has no price and cannot be sold.",
            "[Alex] Sold for 60 coins (unit price 20).", "[Alex] Sold for 70 coins (unit price 7).",
            "[Alex] 余额: 130", "[Alex] * inventory is empty");

        out = game.run("login Bob", "give minecraft:diamond 2", "/syvelix sell", "/syvelix money");
        // Prices are global: Bob's 2 diamonds sell at 7 for 14.
        has(out, "[Bob] Sold for 14 coins (unit price 7).", "[Bob] 余额: 14");
        game.stop();
    }

    @Test
    void opsSetAndRemoveBaseAndExactPricesOfTheHeldItem() throws Exception {
        Game game = Game.start(run);
        // Bob logs in first so Alex is the acting player; the first handset and handprice run with
        // an empty hand.
        List<String> out = game.run("login Bob", "login Alex op", "/syvelix handset 5", "/syvelix handprice",
            "give minecraft:diamond 4", "/syvelix handprice", "/syvelix handset 5", "/syvelix handprice",
            "/syvelix handsetnbt 8", "/syvelix handprice", "/syvelix handremovenbt", "/syvelix handprice");
        assertEquals(2, out.stream().filter("[Alex] You are not holding an item."::equals).count(), out.toString());
        has(out, "[Alex] Price of minecraft:diamond [{}]: 0", "[Alex] Set the price of minecraft:diamond to 5.",
            "[Alex] Price of minecraft:diamond [{}]: 5",
            "[Alex] Set the price of minecraft:diamond with components {} to 8.",
            "[Alex] Price of minecraft:diamond [{}]: 8",
            "[Alex] Removed the price of minecraft:diamond with components {}.");
        // Removing the exact price falls back to the base price 5.
        assertEquals("[Alex] Price of minecraft:diamond [{}]: 5", out.get(out.size() - 1));

        out = game.run("/syvelix handsetnbt 8", "/syvelix delnbt", "/syvelix handprice",
            "/syvelix handremove", "/syvelix handprice", "/syvelix handset 6");
        // delnbt clears every exact price, here the 1 just set; handremove then drops the base
        // price to 0.
        has(out, "[Alex] 已清除 1 条 NBT 精确收购价", "[Alex] Price of minecraft:diamond [{}]: 5",
            "[Alex] Removed the price of minecraft:diamond.", "[Alex] Price of minecraft:diamond [{}]: 0");

        // every client got the new price; a player who is not op can read prices but not set them
        out = game.run("as Bob", "give minecraft:diamond", "tooltip", "/syvelix handprice", "/syvelix handset 1");
        // Bob's tooltip shows the 6 set by Alex, so the price reached his client.
        has(out, "[Bob] * Unit price: 6", "[Bob] Price of minecraft:diamond [{}]: 6",
            "[Bob] Incorrect argument for command");
        game.stop();

        game = Game.start(run);
        out = game.run("login Alex", "give minecraft:diamond", "/syvelix handprice");
        // The price of 6 survives a restart.
        has(out, "[Alex] Price of minecraft:diamond [{}]: 6");
        game.stop();
    }

    @Test
    void sellTimeIsSetAndReadByOpsAndKeptAcrossARestart() throws Exception {
        Game game = Game.start(run);
        // The time starts at tick 0, and 24001 exceeds the maximum of 24000.
        List<String> out = game.run("login Alex op", "/syvelix getselltime", "/syvelix setselltime 6000",
            "/syvelix getselltime", "/syvelix setselltime 24001", "login Bob", "/syvelix getselltime",
            "/syvelix setselltime 5");
        has(out, "[Alex] Auto-sell time: tick 0", "[Alex] Auto-sell time set to tick 6000",
            "[Alex] Auto-sell time: tick 6000", "[Alex] Integer must not be more than 24000, found 24001");
        // Both of Bob's sell-time commands are refused.
        assertEquals(2, out.stream().filter("[Bob] Incorrect argument for command"::equals).count(), out.toString());
        game.stop();

        game = Game.start(run);
        has(game.run("login Alex op", "/syvelix getselltime"), "[Alex] Auto-sell time: tick 6000");
        game.stop();
    }

    @Test
    void opsGiveAndSetBalancesThatTheLeaderboardRanksAndARestartKeeps() throws Exception {
        Game game = Game.start(run);
        // Bob's gives add up to 525 before the set makes it 40; Carl is not online, and -5 is
        // below the minimum of 0.
        List<String> out = game.run("login Alex op", "login Bob", "as Alex",
            "/syvelix eco give Bob 500", "/syvelix eco set Alex 1000", "/syvelix eco give Bob 25",
            "/syvelix eco set Bob 40", "/syvelix eco give Carl 5", "/syvelix eco give Bob -5",
            "/syvelix leaderboard 1");
        has(out, "[Alex] 已给予 Bob 500", "[Alex] 已设置 Alex 余额为 1,000", "[Alex] 已给予 Bob 25",
            "[Alex] 已设置 Bob 余额为 40", "[Alex] No player was found",
            "[Alex] Integer must not be less than 0, found -5", "[Alex]  ====== Balance Leaderboard ======");
        int first = out.indexOf("[Alex]  ====== Balance Leaderboard ======") + 1;
        // The leaderboard prints a plain 1000, while the set message used 1,000.
        assertTrue(out.get(first).matches("\\[Alex\\] +1\\. +Alex +1000"), out.toString());
        assertTrue(out.get(first + 1).matches("\\[Alex\\] +2\\. +Bob +40"), out.toString());

        out = game.run("as Bob", "/syvelix eco give Bob 5", "/syvelix leaderboard 1", "/syvelix money");
        // For Bob both eco give and leaderboard with a page are refused, and his 40 stays.
        assertEquals(2, out.stream().filter("[Bob] Incorrect argument for command"::equals).count(), out.toString());
        has(out, "[Bob] 余额: 40");
        game.stop();
        // The balances were written to the world folder when the game stopped.
        assertTrue(Files.size(run.resolve("world/config/SyveLix/syvelix_economy.dat")) > 4);

        game = Game.start(run);
        // Both balances are read back after the restart, Bob's before Alex logs in.
        out = game.run("login Bob", "/syvelix money", "login Alex op", "/syvelix money");
        has(out, "[Bob] 余额: 40", "[Alex] 余额: 1000");
        game.stop();
    }

    @Test
    void aDamagedBalanceFileIsCopiedAsideBeforeTheNextSaveWritesOverIt() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "/syvelix eco give Alex 250");
        game.stop();
        Path file = run.resolve("world/config/SyveLix/syvelix_economy.dat");
        byte[] whole = Files.readAllBytes(file);
        // Dropping the last 2 bytes damages the saved file.
        byte[] damaged = Arrays.copyOf(whole, whole.length - 2);
        Files.write(file, damaged);

        game = Game.start(run);
        // This run's save must first set the damaged file aside.
        game.run("login Alex op", "/syvelix eco give Alex 1");
        game.stop();
        List<Path> copies;
        try (Stream<Path> files = Files.list(file.getParent())) {
            copies = files.filter(f -> f.getFileName().toString().startsWith("syvelix_economy.dat.corrupt-")).toList();
        }
        // Exactly one copy with the corrupt- prefix, byte for byte the damaged file.
        assertEquals(1, copies.size(), copies.toString());
        assertArrayEquals(damaged, Files.readAllBytes(copies.get(0)));
    }

    @Test
    void reloadReadsPricesShopsStatsAndBlacklistFromTheirFiles() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "give minecraft:diamond 2", "/syvelix handset 7");
        Path dir = run.resolve("world/config/SyveLix");
        Files.createDirectories(dir);
        // The player shop and stats files are keyed by Alex's UUID string.
        String uuid = game.host.player().getStringUUID();
        // The file's price 9 differs from the 7 just set in memory, so handprice shows whether
        // reload ran.
        Files.writeString(run.resolve("config/SyveLix/syvelix_prices.json"),
            "{\"prices\":{\"minecraft:diamond\":9},\"nbt_prices\":{}}");
        Files.writeString(dir.resolve("syvelix_blacklist.txt"), "minecraft:stone\n");
        Files.writeString(dir.resolve("syvelix_playershops.json"), "{\"" + uuid + "\":{\"shopName\":\"AlexShop\",\"items\":[]}}");
        Files.writeString(dir.resolve("syvelix_shopstats.json"), "{\"" + uuid + "\":{\"earnings\":42,\"items\":3}}");

        List<String> out = game.run("/syvelix handprice", "/syvelix reload", "/syvelix handprice", "tooltip",
            "/syvelix blacklist list", "/syvelix shoplist");
        // Before reload the in-memory 7 still holds.
        assertEquals("[Alex] Price of minecraft:diamond [{}]: 7", out.get(0));
        // After reload the price, tooltip, blacklist and shop list all reflect the written files.
        has(out, "[Alex] 已重载所有配置", "[Alex] Price of minecraft:diamond [{}]: 9", "[Alex] * Unit price: 9",
            "[Alex] - minecraft:stone", "[Alex] 1. AlexShop - Alex - 赚取: 42 - 物品: 3");

        // Reload is op-only.
        has(game.run("login Bob", "/syvelix reload"), "[Bob] Incorrect argument for command");
        game.stop();
    }
}
