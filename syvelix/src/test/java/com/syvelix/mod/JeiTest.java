/*
 * Checks that the shop's trades reach JEI as recipes of the syvelix:shop_trade category, and that
 * the shop grid tells JEI which item is under the mouse. Before each test starts the game, one
 * category of five trades is written, one of each kind. The "jei" console lines then print the
 * category's cards and the lookups.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeiTest {
    @TempDir
    Path run;

    /** Buy, sell, barter, xp and command trades in one category; the grid shows them at x 288, 365, 442, 519, 596. */
    @BeforeEach
    void writeShop() throws Exception {
        Path shop = run.resolve("config/SyveLix/syvelix_shop.json");
        Files.createDirectories(shop.getParent());
        Files.writeString(shop, """
            {"Tools": [
              {"type": "minecraft:diamond", "trade_type": "buy", "price": 5},
              {"type": "minecraft:dirt", "trade_type": "sell", "price": 2, "quantity": 16},
              {"type": "minecraft:emerald", "trade_type": "buy", "price": 0, "entry_type": "barter",
               "barter_item_id": "minecraft:iron_ingot", "barter_item_qty": 3},
              {"type": "minecraft:experience_bottle", "trade_type": "buy", "price": 7, "entry_type": "xp",
               "extra_data": "30"},
              {"type": "minecraft:paper", "trade_type": "buy", "price": 9, "entry_type": "command",
               "extra_data": "give {player} minecraft:apple", "custom_name": "Apple voucher"}]}
            """);
    }

    @Test
    void theShopsTradesBecomeJeiRecipesAndADeletedTradeLeavesThem() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "/syvelix adminshop edit", "key K", "jei recipes syvelix:shop_trade");
        // One card for each of the five trades, each 116x68 with the gold coin as the category
        // icon.
        assertTrue(out.contains("[jei] syvelix:shop_trade \"商店\" (116x68, icon syvelix:gold_coin): 5 recipe(s) shown, 0 hidden"), out.toString());
        String diamond = "[jei]   output slot (70,18): 1 minecraft:diamond (Diamond)";
        // A buy card takes the price in gold coins and gives the item; the sell card takes 16 dirt
        // and gives 2 coins; the barter card takes 3 iron ingots; the xp card shows its extra_data
        // of 30 as the experience amount.
        assertTrue(out.containsAll(List.of(
            "[jei]   input slot (4,18): 5 syvelix:gold_coin (Gold Coin)", diamond,
            "[jei]   input slot (4,18): 16 minecraft:dirt (Dirt)", "[jei]   output slot (70,18): 2 syvelix:gold_coin (Gold Coin)",
            "[jei]   input slot (4,18): 3 minecraft:iron_ingot (Iron Ingot)", "[jei]   text (40,4): 以物易物",
            "[jei]   output \"icon\" slot (70,18): 1 minecraft:experience_bottle (Bottle o' Enchanting); tooltip: Bottle o' Enchanting",
            "[jei]   text (41,48): 30 经验", "[jei]   text (31,48): 位置：Tools")), out.toString());
        // The command card shows the entry's custom_name in place of the item's own name.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[jei]   output \"icon\" slot (70,18): 1 minecraft:paper")
            && l.endsWith("(Apple voucher); tooltip: Apple voucher")), out.toString());

        // the op deletes the diamond trade: the shop sends the category again and its cards are replaced
        out = game.run("click 292 138 right", "click 305 169", "jei recipes syvelix:shop_trade");
        // The old five cards are hidden and the four remaining trades are added anew, hence 4
        // shown and 5 hidden.
        assertTrue(out.contains("[jei] syvelix:shop_trade \"商店\" (116x68, icon syvelix:gold_coin): 4 recipe(s) shown, 5 hidden"), out.toString());
        assertFalse(out.contains(diamond), out.toString());
        game.run("/syvelix adminshop edit");
        game.stop();
    }

    @Test
    void theGridAnswersJeiWithTheItemUnderTheMouseButNotForCommandXpOrEmptySlots() throws Exception {
        Game game = Game.start(run);
        // The first two points fall on the diamond and dirt slots, the next two on the xp and
        // command slots, then one past the fifth slot and one off the grid.
        List<String> out = game.run("login Bob", "key K", "jei under 292 138", "jei under 370 150",
            "jei under 522 138", "jei under 600 138", "jei under 700 138", "jei under 100 300");
        assertTrue(out.contains("[jei] under (292,138): 1 minecraft:diamond (Diamond) (area 292,138 1x1)"), out.toString());
        // The diamond is a trade's output, so JEI offers its recipes (R), on the first card in
        // file order.
        assertTrue(out.contains("[jei]   recipes (R): syvelix:shop_trade #1"), out.toString());
        assertTrue(out.contains("[jei] under (370,150): 16 minecraft:dirt (Dirt) (area 370,150 1x1)"), out.toString());
        // Dirt is the sell trade's input, so JEI offers its uses (U), on the second card.
        assertTrue(out.contains("[jei]   uses (U): syvelix:shop_trade #2"), out.toString());
        // Command and xp slots answer nothing, just as the empty space past the grid and the point
        // off it do.
        for (String at : List.of("(522,138)", "(600,138)", "(700,138)", "(100,300)")) {
            assertTrue(out.contains("[jei] no ingredient under " + at), out.toString());
        }
        game.stop();
    }
}
