/*
 * Tests the player-shop commands and data through the `PlayerShopSteps` helpers.
 * `twoShopsThatEarned` builds two shops that each made one sale. The tests then check the
 * `/syvelix shoplist` ranking, `/syvelix playershop edit` for editing another player's shop, the
 * op-only blacklist commands, and that a shop file with a malformed entry is left as written. The
 * last test snapshots the shops and stats maps and the shoplist output, restarts the game, and
 * expects all of them, plus the blacklist and a working purchase, to come back unchanged.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvelix.mod.playershop.PlayerShopConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PlayerShopCommandsTest extends PlayerShopSteps {
    /** Alex sells diamonds at 10 (shop "Alex Goods"), Bob emeralds at 30 from his market; each buys one of the other. */
    private void twoShopsThatEarned() throws Exception {
        place("syvelix:stock", ALEX_STOCK);
        stockUp(ALEX_STOCK, "minecraft:diamond", 5, false);
        openShop(ALEX_MARKET);
        listForMoney("minecraft:diamond", 10, 1, null);
        nameShop("Alex Goods");
        run("/syvelix eco give Alex 100", "/syvelix eco give Bob 100", "as Bob");
        openShop(BOB_MARKET);
        listForMoney("minecraft:emerald", 30, 1, null);
        stockUp(BOB_MARKET, "minecraft:emerald", 3, true);
        assertShown(trade(BOB_MARKET, "Alex Goods", "minecraft:diamond", "×1"), "[Bob] Purchase successful!");
        run("as Alex");
        assertShown(trade(ALEX_MARKET, "Bob", "minecraft:emerald", "×1"), "[Alex] Purchase successful!");
    }

    @Test
    void shoplistRanksTheShopsByEarnings() throws Exception {
        twoShopsThatEarned();
        List<String> out = run("as Bob", "/syvelix shoplist");
        assertShown(out, "[Bob] === 玩家商店排行榜 (1/1) ===");
        // Bob ranks first with 30 over Alex's 10. Bob never named his shop, so the unnamed
        // placeholder is shown.
        int bobLine = out.indexOf("[Bob] 1. (未命名) - Bob - 赚取: 30 - 物品: 1");
        assertTrue(bobLine >= 0 && out.get(bobLine + 1).equals("[Bob] 2. Alex Goods - Alex - 赚取: 10 - 物品: 1"),
            out.toString());
        // With only one page (1/1), the test expects an argument of 5 to print the same lines.
        assertEquals(out, run("/syvelix shoplist 5"));
    }

    @Test
    void playershopEditLetsOnlyAnOpEditAnotherPlayersShop() throws Exception {
        run("as Bob");
        openShop(BOB_MARKET);
        nameShop("Bobs");
        // Bob is not an op, so the edit command is rejected as an unknown argument.
        assertShown(run("close", "/syvelix playershop edit"), "[Bob] Incorrect argument for command");

        run("as Alex");
        openShop(ALEX_MARKET);
        clickText("Bobs");
        // Without admin edit mode, Alex sees no "+" in Bob's shop.
        assertFalse(frame().showsText("+"));
        assertShown(run("close", "/syvelix playershop edit"), "[Alex] 管理员编辑模式已开启 - 可编辑他人商店");
        openShop(ALEX_MARKET);
        clickText("Bobs");
        listForMoney("minecraft:diamond", 7, 1, null);
        // With admin edit mode on, the listing made while viewing Bob's shop goes into Bob's
        // items, and Alex's own list stays empty.
        assertEquals(List.of("minecraft:diamond"), PlayerShopConfig.getShop(game.host.player("Bob").getUUID())
            .items().stream().map(e -> e.itemId().toString()).toList());
        assertTrue(PlayerShopConfig.getShop(game.host.player("Alex").getUUID()).items().isEmpty());
        openShop(ALEX_MARKET);
        nameShop("Alexs");
        openShop(ALEX_MARKET);
        clickText("Bobs");
        // Clear empties Bob's name, and renaming it does not touch Alex's own name set just
        // before.
        clickText("Clear");
        assertEquals("", PlayerShopConfig.getShop(game.host.player("Bob").getUUID()).shopName());
        nameShop("Bobs");
        assertEquals("Bobs", PlayerShopConfig.getShop(game.host.player("Bob").getUUID()).shopName());
        assertEquals("Alexs", PlayerShopConfig.getShop(game.host.player("Alex").getUUID()).shopName());

        assertShown(run("close", "/syvelix playershop edit"), "[Alex] 管理员编辑模式已关闭");
        openShop(ALEX_MARKET);
        clickText("Bobs");
        assertFalse(frame().showsText("+"));
    }

    @Test
    void blacklistCommandsAddListAndRemoveKnownItemsForOpsOnly() throws Exception {
        // A short id resolves to its full id, as the list below shows. A repeat add and an unknown
        // id are each reported, not added.
        assertShown(run("/syvelix blacklist add diamond"), "[Alex] 已将 diamond 加入黑名单");
        assertShown(run("/syvelix blacklist add diamond"), "[Alex] diamond 已在黑名单中");
        assertShown(run("/syvelix blacklist add no_such_item"), "[Alex] 物品不存在: no_such_item");
        List<String> list = run("/syvelix blacklist list");
        assertShown(list, "[Alex] === 物品黑名单 (1) ===");
        assertShown(list, "[Alex] - minecraft:diamond");
        // A non-op gets the generic argument error.
        assertShown(run("as Bob", "/syvelix blacklist add emerald"), "[Bob] Incorrect argument for command");
        assertShown(run("as Alex", "/syvelix blacklist remove diamond"), "[Alex] 已将 diamond 从黑名单移除");
        assertShown(run("/syvelix blacklist remove diamond"), "[Alex] diamond 不在黑名单中");
        assertShown(run("/syvelix blacklist list"), "[Alex] 黑名单为空");
    }

    @Test
    void aShopFileWithABrokenEntryIsNotWrittenOver() throws Exception {
        // Stops the running game so the file can be written before the next start reads it.
        game.stop();
        Path file = runDir.resolve("world/config/SyveLix/syvelix_playershops.json");
        Files.createDirectories(file.getParent());
        // A file whose entry has only a type and a trade type.
        String broken = """
            {"00000000-0000-0000-0000-00000000000a": {"shopName": "Old Goods",
              "items": [{"type": "minecraft:diamond", "trade_type": "sell"}]}}""";
        Files.writeString(file, broken);
        game = Game.start(runDir);
        run("login Bob");
        openShop(BOB_MARKET);
        nameShop("Bobs");
        // Renaming Bob's shop and letting 600 ticks pass gives the game a chance to save. The test
        // requires the file to remain exactly as written.
        run("tick 600");
        assertEquals(broken, Files.readString(file));
    }

    @Test
    void shopsStatsAndBlacklistAreTheSameAfterARestart() throws Exception {
        twoShopsThatEarned();
        openShop(ALEX_MARKET);
        listBarter("minecraft:emerald", 3, "minecraft:gold_ingot");
        run("close", "/syvelix blacklist add apple");
        List<String> shoplist = run("/syvelix shoplist");
        // Copies are taken because stopping the game comes next, and the comparison after the
        // restart needs the values from before it.
        Map<UUID, PlayerShopConfig.PlayerShopInfo> shops = new HashMap<>(PlayerShopConfig.getAllShops());
        Map<UUID, PlayerShopConfig.ShopStats> stats = new HashMap<>(PlayerShopConfig.getAllStats());
        game.stop();
        Path dir = runDir.resolve("world/config/SyveLix");
        assertTrue(Files.exists(dir.resolve("syvelix_playershops.json")) && Files.exists(dir.resolve("syvelix_shopstats.json")));
        assertTrue(Files.readString(dir.resolve("syvelix_blacklist.txt")).contains("minecraft:apple"));

        game = Game.start(runDir);
        assertEquals(shops, PlayerShopConfig.getAllShops());
        assertEquals(stats, PlayerShopConfig.getAllStats());
        run("login Alex op", "login Bob", "as Alex");
        assertEquals(shoplist, run("/syvelix shoplist"));
        assertShown(run("/syvelix blacklist list"), "[Alex] - minecraft:apple");
        run("as Bob");
        openShop(BOB_MARKET);
        clickText("Alex Goods");
        assertTrue(frame().showsText("¥10") && frame().showsText("Emerald"));
        assertShown(trade(BOB_MARKET, "Alex Goods", "minecraft:diamond", "×1"), "[Bob] Purchase successful!");
        // One diamond from `twoShopsThatEarned` plus the one bought after the restart.
        assertEquals(2, count(game.host.player("Bob"), "minecraft:diamond"));
    }
}
