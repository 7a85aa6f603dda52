/*
 * End-to-end tests of the admin shop that drive a game started over a temporary run directory,
 * using the `ShopSteps` helpers. Before each test the shop file is written with two categories,
 * and most tests open the shop with key K. A trade then goes through the confirm screen, and the
 * test checks chat output, balance, inventory and experience. A trade that succeeds or fails
 * closes the screen, so tests press K again before the next trade. The error cases cover these:
 * not enough money or items, a free entry asked for in a huge amount, global and per-player
 * limits, an op-only command, and an entry deleted while a buyer sits on the confirm screen.
 */
package com.syvelix.mod;

import static com.syvelix.mod.ShopSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin shop: trading through the confirm screen, and the error paths the server checks. */
class AdminShopTradeTest {
    /** The components of a book named "Lucky", as the item picker stores them for a strict entry. */
    private static final String LUCKY = "{\"minecraft:custom_name\":\"{\\\"text\\\":\\\"Lucky\\\"}\"}";

    /**
     * A fresh directory for each test, so shop files, balances and trade-limit counts from one
     * test never reach another.
     */
    @TempDir
    Path run;

    /**
     * Runs before every test. `aFreeEntryIsNotBoughtMoreThanAHundredStacksAtOnce` then writes over
     * the shop with its own single entry before starting the game.
     */
    @BeforeEach
    void writeTheShop() throws Exception {
        // The entries cover a plain buy, a sell of 4 per unit, a barter of 3 dirt for 2 emeralds,
        // a command run as the player, an op command, an xp entry, a limit shared by everyone, a
        // per-player limit and a strict-match book. `%s` receives LUCKY passed through Gson, so
        // "nbt" holds a quoted JSON string with the components inside, not a nested object.
        writeShop(run, """
            {"商店": [
              {"type": "minecraft:diamond", "trade_type": "buy", "price": 100},
              {"type": "minecraft:cobblestone", "trade_type": "sell", "price": 2, "quantity": 4},
              {"type": "minecraft:emerald", "trade_type": "sell", "price": 0, "quantity": 2, "entry_type": "barter",
               "extra_data": "", "barter_item_id": "minecraft:dirt", "barter_item_qty": 3},
              {"type": "minecraft:command_block", "trade_type": "buy", "price": 10, "entry_type": "command",
               "extra_data": "give @s minecraft:apple 2", "custom_name": "苹果礼包"},
              {"type": "minecraft:paper", "trade_type": "buy", "price": 3, "entry_type": "command",
               "extra_data": "time set 6000", "require_op": true, "custom_name": "白天"},
              {"type": "minecraft:experience_bottle", "trade_type": "buy", "price": 5, "entry_type": "xp", "extra_data": "7"},
              {"type": "minecraft:gold_ingot", "trade_type": "buy", "price": 1, "trade_limit": 2},
              {"type": "minecraft:iron_ingot", "trade_type": "buy", "price": 1, "trade_limit": 1, "limit_per_player": true},
              {"type": "minecraft:book", "trade_type": "buy", "price": 7, "strict_match": true, "nbt": %s}],
             "工具": [{"type": "minecraft:iron_pickaxe", "trade_type": "buy", "price": 50, "custom_name": "钻石镐子",
               "trade_limit": 1}]}""".formatted(new Gson().toJson(LUCKY)));
    }

    /**
     * The balance traces as 200 − 100 (diamond) + 4 (2 units of 4 cobblestone at 2) + 0 (barter) −
     * 10 (command) − 5 (xp) = 89, which the money query below checks.
     */
    @Test
    void buyingSellingBarteringCommandsAndXpGoThroughTheConfirmScreen() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "/syvelix eco give Alex 200", "give minecraft:cobblestone 8", "give minecraft:dirt 3",
            "key K");
        List<String> out = trade(game, "minecraft:diamond", 1);
        assertEquals(List.of("[Alex] Purchase successful!", "[Alex] (sound) syvelix:good"), out);
        // After a successful purchase no screen is open, which is why "key K" comes before each
        // following trade.
        assertEquals("none", screen(game));
        game.run("key K");
        assertTrue(has(game, "¥100"));
        assertTrue(trade(game, "minecraft:cobblestone", 2).contains("[Alex] Sold successfully!"));
        game.run("key K");
        assertTrue(trade(game, "minecraft:emerald", 1).contains("[Alex] Barter successful!"));
        game.run("key K");
        out = trade(game, "minecraft:command_block", 1);
        assertTrue(out.contains("[Alex] Gave 2 [Apple] to Alex") && out.contains("[Alex] Trade successful!"), out.toString());
        game.run("key K");
        assertTrue(trade(game, "minecraft:experience_bottle", 1).contains("[Alex] Purchase successful!"));

        // The xp entry's extra data "7" gives exactly the 7 points that vanilla needs to go from
        // level 0 to level 1.
        assertTrue(game.run("/xp query Alex levels").contains("[Alex] Alex has 1 experience levels"));
        assertTrue(game.run("/syvelix money").contains("[Alex] 余额: 89"));
        String inv = String.join("\n", game.run("inv"));
        assertTrue(inv.contains("1 minecraft:diamond") && inv.contains("2 minecraft:emerald")
            && inv.contains("2 minecraft:apple"), inv);
        // Both sold stacks are used up completely: 8 cobblestone for two units of 4, and 3 dirt
        // for one barter.
        assertFalse(inv.contains("cobblestone") || inv.contains("dirt"), inv);
        game.stop();
    }

    @Test
    void sellingAndBarteringTakeWholeUnitsOnly() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex", "give minecraft:cobblestone 10", "key K");
        // Three units would take 12 cobblestone but only 10 are held, so just two whole units
        // sell. That is 8 items for 2 × 2 = 4 coins, which leaves the 2 checked next.
        assertTrue(trade(game, "minecraft:cobblestone", 3).contains("[Alex] Sold successfully!"));
        assertTrue(game.run("inv").contains("[Alex] * hotbar 0 (held): 2 minecraft:cobblestone (Cobblestone)"));
        assertTrue(game.run("/syvelix money").contains("[Alex] 余额: 4"));
        game.run("key K");
        // With 2 cobblestone left, even one unit of 4 is refused, and the inventory and the
        // balance of 4 stay as they were.
        assertEquals(List.of("[Alex] Not enough items.", "[Alex] (sound) syvelix:die"),
            trade(game, "minecraft:cobblestone", 1));
        assertTrue(game.run("inv").contains("[Alex] * hotbar 0 (held): 2 minecraft:cobblestone (Cobblestone)"));
        assertTrue(game.run("/syvelix money").contains("[Alex] 余额: 4"));

        game.run("give minecraft:dirt 2", "key K");
        // Two dirt are fewer than the 3 one barter needs, so the dirt stays where it is.
        assertTrue(trade(game, "minecraft:emerald", 1).contains("[Alex] Not enough items."));
        assertTrue(String.join("\n", game.run("inv")).contains("2 minecraft:dirt"));
        game.run("give minecraft:dirt 5", "key K");
        // With 7 dirt, three units (9 dirt) are asked for, but only two whole units go through.
        // That uses 6 dirt, leaves 1, and gives 2 × 2 = 4 emeralds.
        assertTrue(trade(game, "minecraft:emerald", 3).contains("[Alex] Barter successful!"));
        String inv = String.join("\n", game.run("inv"));
        assertTrue(inv.contains("1 minecraft:dirt") && inv.contains("4 minecraft:emerald"), inv);
        game.stop();
    }

    @Test
    void withoutEnoughMoneyNothingIsBoughtAndTheScreenCloses() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "/syvelix eco give Alex 4");
        // All three prices (100, 10 and 5) are above the balance of 4. Each refusal must close the
        // screen and leave money, inventory and levels untouched.
        for (String item : List.of("minecraft:diamond", "minecraft:command_block", "minecraft:experience_bottle")) {
            game.run("key K");
            assertEquals(List.of("[Alex] Not enough money.", "[Alex] (sound) syvelix:die"), trade(game, item, 1));
            assertEquals("none", screen(game));
        }
        assertTrue(game.run("/syvelix money").contains("[Alex] 余额: 4"));
        assertTrue(game.run("inv").contains("[Alex] * inventory is empty"));
        assertTrue(game.run("/xp query Alex levels").contains("[Alex] Alex has 0 experience levels"));
        game.stop();
    }

    @Test
    void aFreeEntryIsNotBoughtMoreThanAHundredStacksAtOnce() throws Exception {
        // Replaces the shared shop with one free entry of 2 cobblestone per unit.
        writeShop(run, """
            {"商店": [{"type": "minecraft:cobblestone", "trade_type": "buy", "price": 0, "quantity": 2}]}""");
        Game game = Game.start(run);
        game.run("login Alex", "key K");
        // 1,100,000,000 units of 2 come to 2,200,000,000 items, which is beyond Integer.MAX_VALUE
        // (2,147,483,647). The test expects a refusal and an empty inventory.
        assertEquals(List.of("[Alex] That trade no longer exists.", "[Alex] (sound) syvelix:die"),
            trade(game, "minecraft:cobblestone", 1_100_000_000));
        assertTrue(game.run("inv").contains("[Alex] * inventory is empty"));
        game.stop();
    }

    @Test
    void tradeLimitsCountForEveryoneOrPerPlayer() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "/syvelix eco give Alex 100", "login Bob", "as Alex", "/syvelix eco give Bob 100",
            "key K");
        clickItem(game, "minecraft:gold_ingot");
        // Ten units at 1 each show a total of 10, but the shared limit is 2, so Confirm must
        // refuse.
        clickText(game, "×10");
        assertTrue(has(game, "总价: ¥10"));
        assertTrue(clickText(game, "Confirm").contains("[Alex] Not enough trades left for that quantity."));
        game.run("key K");
        assertTrue(trade(game, "minecraft:gold_ingot", 2).contains("[Alex] Purchase successful!"));
        game.run("key K");
        // With the shared limit used up, clicking the entry keeps the shop screen open instead of
        // opening the confirm screen.
        clickItem(game, "minecraft:gold_ingot");
        assertEquals("ShopScreen", screen(game));
        assertTrue(shows(game, "总限量: 2  已售罄"));
        assertTrue(trade(game, "minecraft:iron_ingot", 1).contains("[Alex] Purchase successful!"));

        game.run("as Bob", "key K");
        // The gold limit counts for every player, so Bob also finds it sold out. The per-player
        // iron limit still lets Bob buy his own one.
        clickItem(game, "minecraft:gold_ingot");
        assertEquals("ShopScreen", screen(game));
        assertTrue(trade(game, "minecraft:iron_ingot", 1).contains("[Bob] Purchase successful!"));

        // Bob waits on the confirm screen while Alex takes the last one
        game.run("key K");
        clickText(game, "工具");
        clickItem(game, "minecraft:iron_pickaxe");
        game.run("as Alex", "key K");
        clickText(game, "工具");
        assertTrue(trade(game, "minecraft:iron_pickaxe", 1).contains("[Alex] Purchase successful!"));
        game.run("as Bob");
        // Bob opened the confirm screen before Alex used the pickaxe's single trade, so the limit
        // is checked again at Confirm.
        assertEquals(List.of("[Bob] You have reached the trade limit for this item.", "[Bob] (sound) syvelix:die"),
            clickText(game, "Confirm"));
        // 100 minus the iron ingot's 1. The refused pickaxe at 50 cost Bob nothing.
        assertTrue(game.run("/syvelix money").contains("[Bob] 余额: 99"));
        game.stop();
    }

    @Test
    void commandEntriesRunAsThePlayerUnlessTheyNeedOp() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "login Bob", "as Alex", "/syvelix eco give Bob 20",
            "as Bob", "key K");
        // Bob is not an op, yet the op-only entry still sets the day time to 6000.
        assertTrue(trade(game, "minecraft:paper", 1).contains("[Bob] Trade successful!"));
        assertEquals(6000, game.host.server().overworld().getDayTime());
        game.run("key K");
        // This entry has no "require_op" flag, and the test expects Bob to get no apples from its
        // give command.
        trade(game, "minecraft:command_block", 1);
        assertTrue(game.run("inv").contains("[Bob] * inventory is empty"));
        game.stop();
    }

    @Test
    void aTradeWhoseEntryWasRemovedMeanwhileIsRefused() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "login Bob", "as Alex", "/syvelix eco give Bob 20", "as Bob", "key K");
        // Bob waits on the book's confirm screen while Alex deletes the entry in edit mode.
        clickItem(game, "minecraft:book");
        game.run("as Alex");
        editModeOn(game);
        game.run("key K");
        menu(game, "minecraft:book", "删除");
        assertFalse(frame(game).findItem("minecraft:book").isPresent());
        game.run("as Bob");
        assertEquals(List.of("[Bob] That trade no longer exists.", "[Bob] (sound) syvelix:die"),
            clickText(game, "Confirm"));
        // The refused trade takes none of Bob's 20.
        assertTrue(game.run("/syvelix money").contains("[Bob] 余额: 20"));
        game.stop();
    }

    @Test
    void anEntryFoundBySearchIsTradedInItsOwnCategory() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "/syvelix eco give Alex 100", "key K");
        // Switches categories and back before clicking the search prompt, so the search starts
        // from a category other than the pickaxe's own.
        clickText(game, "工具");
        clickText(game, "商店");
        clickText(game, "没有钱？将有价格的物品放入出货箱以赚取货币~");
        game.run("type zsgz");
        assertTrue(trade(game, "minecraft:iron_pickaxe", 1).contains("[Alex] Purchase successful!"));
        String inv = String.join("\n", game.run("inv"));
        // The entry's custom name is carried onto the bought item.
        assertTrue(inv.contains("1 minecraft:iron_pickaxe") && inv.endsWith("(钻石镐子)"), inv);
        game.run("key K");
        clickText(game, "工具");
        // The pickaxe's limit of 1 is now spent, so clicking it stays on the shop screen. This
        // shows the purchase made through search counted against the entry in 工具.
        clickItem(game, "minecraft:iron_pickaxe");
        assertEquals("ShopScreen", screen(game));
        game.stop();
    }
}
