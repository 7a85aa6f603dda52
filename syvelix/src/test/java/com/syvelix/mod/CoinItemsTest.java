/*
 * Exercises the mod's items and blocks through the test Game: the coin bag and gold coin moving
 * coins between inventory slots and the balance, price tooltips, owner-only pick-up of placed
 * blocks, and the creative tab contents. Inventory clicks use screen coordinates from hotbar, and
 * each test reads the chat, action bar and inventory lines that game.run returns. The balance side
 * is checked with /syvelix money and with the leaderboard a gold coin prints.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Coin bag, gold coin, price tooltips, owner pick-up and the creative tab. */
class CoinItemsTest {
    @TempDir
    Path run;

    /**
     * Fails with the whole output when any expected line is missing; the lines may appear in any
     * order.
     */
    private static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), "missing " + line + " in " + out);
    }

    /** The inventory screen's click point of hotbar slot i. */
    private static String hotbar(int i) {
        // Slots are 18 pixels apart from x 408, so slot 2 becomes "444 337".
        return (408 + 18 * i) + " 337";
    }

    @Test
    void coinBagStoresTakesOutAndDepositsGoldCoins() throws Exception {
        Game game = Game.start(run);
        // 100 coins fill hotbar 1 with 64 and hotbar 2 with 36; both stacks then go into the bag
        // in hotbar 0, one through the bag on the cursor and one through coins clicked onto the
        // bag.
        List<String> out = game.run("login Alex", "give syvelix:coin_bag", "give syvelix:gold_coin 100",
            "key key.inventory",
            "click " + hotbar(0), "click " + hotbar(1) + " right",   // the bag on the cursor takes in a slot's coins
            "click " + hotbar(0), "click " + hotbar(2), "click " + hotbar(0) + " right", // coins clicked onto the bag
            "close", "inv", "tooltip");
        has(out, "[Alex] (action bar) Put 64 gold coins into the coin bag",
            "[Alex] (action bar) Put 36 gold coins into the coin bag", "[Alex] * Coins: 100 / 10000000");
        // Both coin slots are empty afterwards, so no inventory line names them.
        assertFalse(out.stream().anyMatch(l -> l.contains("hotbar 1") || l.contains("hotbar 2")), out.toString());

        // A plain use takes out one stack of 64, a sneaking use deposits the remaining 36, and the
        // second sneaking use finds the bag empty, so only one deposit message appears.
        out = game.run("useitem", "sneak on", "useitem", "useitem", "/syvelix money", "inv");
        has(out, "[Alex] (action bar) Took 64 gold coins out of the coin bag",
            "[Alex] (action bar) Deposited 36 coins from the coin bag into your balance", "[Alex] 余额: 36",
            "[Alex] * hotbar 1: 64 syvelix:gold_coin (Gold Coin)");
        assertEquals(1, out.stream().filter(l -> l.contains("Deposited")).count(), out.toString());

        // the bag on the cursor, right-clicked on an empty slot, lets up to 64 coins out there
        out = game.run("sneak off", "key key.inventory", "click " + hotbar(0), "click " + hotbar(1) + " right",
            "click " + hotbar(5) + " right", "click " + hotbar(6) + " right", "click " + hotbar(0), "close", "inv");
        // The bag takes the 64 coins back from hotbar 1, then releases them into hotbar 5; hotbar
        // 6 stays empty because the bag is empty by then.
        has(out, "[Alex] (action bar) Took 64 gold coins out of the coin bag",
            "[Alex] * hotbar 5: 64 syvelix:gold_coin (Gold Coin)");
        assertFalse(out.stream().anyMatch(l -> l.contains("hotbar 6")), out.toString());
        game.stop();
    }

    @Test
    void goldCoinsShowTheLeaderboardOrPayTheHeldStackIntoTheBalance() throws Exception {
        Game game = Game.start(run);
        // 70 coins split into 64 in hotbar 0 and 6 in hotbar 1; a plain use prints the leaderboard
        // and a sneaking use deposits the held stack, so 64 and then 6 reach the balance and the
        // inventory empties.
        List<String> out = game.run("login Bob", "login Alex", "give syvelix:gold_coin 70", "tooltip", "useitem",
            "sneak on", "useitem", "/syvelix money", "hold 1", "useitem", "/syvelix money", "inv", "sneak off",
            "hold 0", "give syvelix:gold_coin", "useitem");
        has(out, "[Alex] * Sneak + right-click: deposit the stack into your balance",
            "[Alex]  ====== Balance Leaderboard ======", "[Alex] (action bar) Deposited 64 gold coins into your balance",
            "[Alex] 余额: 64", "[Alex] (action bar) Deposited 6 gold coins into your balance", "[Alex] 余额: 70",
            "[Alex] * inventory is empty");
        // The last leaderboard comes from the single coin used at the end, after both deposits, so
        // it ranks Alex at 70 above Bob at 0.
        int last = out.lastIndexOf("[Alex]  ====== Balance Leaderboard ======");
        assertTrue(out.get(last + 1).matches("\\[Alex\\] +1\\. +Alex +70"), out.toString());
        assertTrue(out.get(last + 2).matches("\\[Alex\\] +2\\. +Bob +0"), out.toString());
        game.stop();
    }

    @Test
    void pricedItemsShowUnitOrTotalPriceAndAnExactPriceWinsOverTheBasePrice() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "give minecraft:diamond 5", "tooltip", "/syvelix handset 7",
            "tooltip", "sneak on", "tooltip", "sneak off");
        // Before a price is set the tooltip is the item name alone, directly followed by the
        // handset confirmation.
        assertEquals(List.of("[Alex] * Diamond", "[Alex] Set the price of minecraft:diamond to 7."), out.subList(2, 4));
        // Sneaking switches the unit line to the stack total: 5 diamonds × 7 = 35.
        has(out, "[Alex] * Unit price: 7", "[Alex] * Hold Shift to see the total price", "[Alex] * Total price: 35");
        assertEquals("[Alex] * Diamond", out.get(out.indexOf("[Alex] * Total price: 35") - 1));

        // two coin bags: one holds coins (its components differ), the other is empty
        out = game.run("give syvelix:coin_bag 2", "give syvelix:gold_coin 10", "key key.inventory",
            "click " + hotbar(1), "click " + hotbar(3) + " right", "click " + hotbar(1), "close",
            "hold 2", "/syvelix handset 3", "hold 1", "/syvelix handsetnbt 9", "tooltip", "/syvelix handprice",
            "hold 2", "tooltip");
        // The bag holding 10 coins has the exact price 9, which wins over the base price 3 set on
        // the empty bag.
        has(out, "[Alex] * Coins: 10 / 10000000", "[Alex] * Unit price: 9",
            "[Alex] Price of syvelix:coin_bag [{\"minecraft:custom_data\":{coins:10}}]: 9");
        // The empty bag, without that custom data, falls back to the base price 3.
        assertEquals("[Alex] * Unit price: 3", out.get(out.size() - 2));
        game.stop();
    }

    @Test
    void ownersTakeTheirBlocksBackWithShiftLeftClickAndOthersCannot() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex", "give syvelix:sell_box", "give syvelix:market", "give syvelix:stock",
            "place 1 64 1", "hold 1", "place 3 64 1", "hold 2", "place 5 64 1", "hold 3",
            "use 1 64 1", "close", "use 3 64 1", "close", "use 5 64 1", "close",   // opened: Alex owns them
            "login Bob", "give syvelix:sell_box", "place 7 64 1", "sneak on");
        // Bob sneak-hits all three of Alex's blocks; none breaks and nothing drops.
        List<String> out = game.run("hit 1 64 1", "hit 3 64 1", "hit 5 64 1", "pickup");
        has(out, "[Bob] * nothing to pick up");
        for (int x : new int[] {1, 3, 5}) assertFalse(blockAt(game, x).equals("minecraft:air"), "block at " + x);

        game.run("as Alex", "hit 1 64 1");   // without sneaking nothing happens
        assertEquals("syvelix:sell_box", blockAt(game, 1));
        // Alex sneak-hits his three blocks and Bob's box at x 7, which Bob placed but never
        // opened; all four come back as items.
        out = game.run("sneak on", "hit 1 64 1", "hit 3 64 1", "hit 5 64 1", "hit 7 64 1", "pickup");
        has(out, "[Alex] * picked up 1 syvelix:sell_box (Sell Box)", "[Alex] * picked up 1 syvelix:market (Market)",
            "[Alex] * picked up 1 syvelix:stock (Stock)");
        // Two sell boxes: Alex's own and the one Bob placed.
        assertEquals(2, out.stream().filter("[Alex] * picked up 1 syvelix:sell_box (Sell Box)"::equals).count());
        for (int x : new int[] {1, 3, 5, 7}) assertEquals("minecraft:air", blockAt(game, x));
        game.stop();
    }

    private static String blockAt(Game game, int x) {
        // Reads the block straight from the server overworld at (x, 64, 1), the row where the
        // tests place blocks, and returns its registry id.
        return BuiltInRegistries.BLOCK.getKey(game.host.server().overworld().getBlockState(new BlockPos(x, 64, 1))
            .getBlock()).toString();
    }

    @Test
    void theCreativeTabHoldsTheModsItems() throws Exception {
        Game game = Game.start(run);
        // subList(1, 8) skips the first output line and keeps the tab header plus its six items in
        // tab order.
        assertEquals(List.of("[Alex] * SyveLix:", "[Alex] *   1 syvelix:sell_box (Sell Box)",
            "[Alex] *   1 syvelix:gold_coin (Gold Coin)", "[Alex] *   1 syvelix:money (Money)",
            "[Alex] *   1 syvelix:coin_bag (Coin Bag)", "[Alex] *   1 syvelix:market (Market)",
            "[Alex] *   1 syvelix:stock (Stock)"),
            game.run("login Alex", "creativetab syvelix:syvelix_tab").subList(1, 8));
        game.stop();
    }
}
