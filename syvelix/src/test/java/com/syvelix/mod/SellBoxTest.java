/*
 * Tests the sell box end to end: the first right-click claims the box, only its owner opens it,
 * slots 52 and 53 take only a written book and a coin bag, the daily sale pays for priced stacks
 * and writes receipts, an offline owner's money is kept in the pending file, and a hopper can fill
 * the box. Clicks are computed from a slot's index on the 960 x 540 screen. Sales are triggered by
 * moving the world clock to the next day's sell time.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sell box: claim, open, fill, the daily sale, hoppers. */
class SellBoxTest {
    /**
     * Each test starts its Game in its own temporary directory.
     */
    @TempDir
    Path run;

    /** The mod keeps the last sale day per dimension for the whole process, so each sale here is on a later day. */
    private static long day = 0;

    /** Console lines that make the next day's sale happen (sell time 1000, then the receipt is sent). */
    private static String[] nextSale() {
        // day is static and only ever grows, so each call moves to a later day than any earlier
        // call in this class, even across tests. A day is 24000 ticks, so day 2 sets the time to
        // 49000, which is the sell time of 1000 on that day.
        day++;
        return new String[] {"/syvelix setselltime 1000", "time " + (day * 24000 + 1000), "tick 2"};
    }

    /**
     * The box grid has 9 columns of 18-pixel slots from 400,177; slot 52 is column 7, row 5, which
     * is 526,267 as the screens print it.
     */
    private static String box(int slot) {
        return "click " + (400 + 18 * (slot % 9)) + " " + (177 + 18 * (slot / 9));
    }

    /**
     * Hotbar slots share the same 18-pixel column spacing on the row at y 356.
     */
    private static String hotbar(int col) {
        return "click " + (400 + 18 * col) + " 356";
    }

    /** Alex (op) joins with two sell boxes in hotbar slot 0 and the given items in the next slots, places one at 2 64 2. */
    private static Game start(Path run, String... gives) throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "give syvelix:sell_box 2");
        // The extra gives fill the hotbar from slot 1, since slot 0 holds the two sell boxes; the
        // tests' hotbar(n) clicks rely on that order.
        game.run(gives);
        // The box is placed from hotbar slot 0 but is not used, so it stays unclaimed until
        // someone right-clicks it.
        game.run("place 2 64 2");
        return game;
    }

    @Test
    void theFirstRightClickClaimsTheBoxOnlyItsOwnerOpensItAndItemsMoveWithClicks() throws Exception {
        Game game = start(run);
        // Bob's right-click is the first on a box that Alex placed, so Bob becomes its owner.
        List<String> out = game.run("login Bob", "use 2 64 2", "screen");
        assertTrue(out.contains("[Bob] * screen SyveLixScreen \"Sell Box\" 960x540"), out.toString());
        out = game.run("close", "as Alex", "use 2 64 2", "screen");
        assertTrue(out.contains("[Alex] (action bar) Owner: Bob"), out.toString());
        assertTrue(out.contains("[Alex] * no screen open"), out.toString());

        game.run("as Bob", "give minecraft:diamond 5", "give minecraft:wheat 20", "use 2 64 2");
        // A plain click moves the 5 diamonds as one stack into slot 0, and a shift-click sends the
        // wheat to the next free slot, slot 1.
        out = game.run(hotbar(0), box(0), "sneak on", hotbar(1), "sneak off", "screen");
        assertTrue(out.contains("[Bob] * slot 0 (400,177) minecraft:diamond x5"), out.toString());
        assertTrue(out.contains("[Bob] * slot 1 (418,177) minecraft:wheat x20"), out.toString());
        // Shift-clicking slot 0 returns the diamonds to Bob's inventory, where they land in hotbar
        // slot 8, the last line that inv prints.
        out = game.run("sneak on", box(0), "sneak off", "close", "inv");
        assertEquals("[Bob] * hotbar 8: 5 minecraft:diamond (Diamond)", out.get(out.size() - 1));
        game.stop();
    }

    @Test
    void theReceiptSlotTakesOnlyAWrittenBookAndTheBagSlotOnlyACoinBag() throws Exception {
        Game game = start(run, "give minecraft:diamond 3", "give minecraft:written_book", "give syvelix:coin_bag");
        // The diamonds are refused by both slot 52 and slot 53, so they stay on the cursor.
        List<String> out = game.run("use 2 64 2", hotbar(1), box(52), box(53), "screen");
        assertTrue(out.contains("[Alex] * carried minecraft:diamond x3"), out.toString());
        // The diamonds go back to the hotbar; the coin bag is refused by slot 52 and taken by 53;
        // the book is refused by 53 (now full) and taken by 52.
        out = game.run(hotbar(1), hotbar(3), box(52), box(53), hotbar(2), box(53), box(52), "screen");
        assertTrue(out.contains("[Alex] * slot 52 (526,267) minecraft:written_book x1"), out.toString());
        assertTrue(out.contains("[Alex] * slot 53 (544,267) syvelix:coin_bag x1"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.contains("carried")), out.toString());
        game.stop();
    }

    @Test
    void theDailySaleSellsPricedStacksToTheOnlineOwnerWritesTheReceiptBookAndKeepsTheRest() throws Exception {
        Game game = start(run, "give minecraft:diamond 5", "give minecraft:wheat 20", "give minecraft:dirt 3");
        // Diamonds are priced at 10 and wheat at 2, while dirt has no price; all three stacks are
        // shift-clicked into the box.
        game.run("hold 1", "/syvelix handset 10", "hold 2", "/syvelix handset 2",
            "use 2 64 2", "sneak on", hotbar(1), hotbar(2), hotbar(3), "sneak off", "close");
        List<String> out = game.run(nextSale());
        assertTrue(out.contains("[Alex] (title) ✦ Daily Sale Complete ✦"), out.toString());
        // 5 × 10 + 20 × 2 = 90 coins for 25 items; the unpriced dirt is neither counted nor sold.
        assertTrue(out.contains("[Alex] (subtitle) Sold 25 items  Gold Coin x90"), out.toString());
        assertTrue(out.contains("[Alex] ※ Diamond x5  ◆50"), out.toString());
        assertTrue(out.contains("[Alex] ※ Wheat x20  ◆40"), out.toString());
        assertTrue(out.contains("[Alex] Total: 90 Gold Coin"), out.toString());
        assertEquals("[Alex] 余额: 90", game.run("/syvelix money").get(0));

        // After the sale, only the dirt and the receipt book remain in the box.
        out = game.run("use 2 64 2", "screen");
        assertTrue(out.contains("[Alex] * slot 2 (436,177) minecraft:dirt x3"), out.toString());
        assertTrue(out.contains("[Alex] * slot 52 (526,267) minecraft:written_book x1"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.contains("diamond") || l.contains("wheat")), out.toString());

        // Nothing more the same day; the next day's sale adds page two to the book.
        game.run("give minecraft:diamond 2", "sneak on", hotbar(1), "sneak off", "close");
        // A second sale on the same day does not run, even after 40 more ticks.
        assertFalse(game.run("tick 40").stream().anyMatch(l -> l.contains("Daily Sale")));
        game.run(nextSale());
        // The next day's sale of 2 more diamonds adds 2 × 10 = 20, making 110.
        assertEquals("[Alex] 余额: 110", game.run("/syvelix money").get(0));
        // box(52) puts the receipt book on the cursor and inv prints it last; it must hold both
        // receipt pages.
        out = game.run("use 2 64 2", box(52), "inv");
        String book = out.get(out.size() - 1);
        assertTrue(book.contains("收据一") && book.contains("收据二") && book.contains("货币已存入余额"), book);
        game.stop();
    }

    @Test
    void anOfflineOwnerIsPaidAfterLoginAndACoinBagInTheBagSlotIsFilledFirst() throws Exception {
        Game game = start(run, "give minecraft:diamond 5", "give syvelix:coin_bag");
        // Both boxes are now placed from slot 0. The first box gets 5 diamonds; the second gets 3
        // more diamonds and the coin bag in its bag slot 53.
        game.run("hold 1", "/syvelix handset 10", "hold 0", "place 4 64 2",
            "use 2 64 2", "sneak on", hotbar(1), "sneak off", "close",
            "give minecraft:diamond 3", "use 4 64 2", "sneak on", hotbar(0), "sneak off", hotbar(2), box(53), "close");
        game.run("login Bob", "logout Alex");
        game.run(nextSale());
        String pending = Files.readString(run.resolve("world/config/SyveLix/syvelix_pending.json"));
        // Alex is offline at sale time, so the first box's 5 × 10 = 50 coins are saved to the
        // pending file.
        assertTrue(pending.contains(": 50"), pending);

        // The balance is still 0 right after login and is paid only after the teleport and a tick.
        List<String> out = game.run("login Alex", "/syvelix money", "tp 6 64 6", "tick", "/syvelix money");
        assertTrue(out.contains("[Alex] 余额: 0"), out.toString());
        assertTrue(out.contains("[Alex] (action bar) Offline earnings: 50 coins"), out.toString());
        assertEquals("[Alex] 余额: 50", out.get(out.size() - 1));

        out = game.run("use 4 64 2", box(53), "inv");
        // The second box's 3 × 10 = 30 coins went into its coin bag, not into the pending file.
        assertTrue(out.get(out.size() - 1).contains("{coins:30}"), out.toString());
        game.stop();
    }

    @Test
    void anOfflineSaleWhosePendingBalanceCannotBeSavedKeepsTheItems() throws Exception {
        Game game = start(run, "give minecraft:diamond 5");
        game.run("hold 1", "/syvelix handset 10", "use 2 64 2", "sneak on", hotbar(1), "sneak off", "close",
            "login Bob", "logout Alex");
        Path pending = run.resolve("world/config/SyveLix/syvelix_pending.json");
        // With a directory where the pending file should be, the pending balance cannot be
        // written.
        Files.createDirectories(pending); // a folder where the file should be: saving fails
        game.run(nextSale());
        Files.delete(pending);
        List<String> out = game.run("login Alex", "tp 6 64 6", "tick", "/syvelix money", "use 2 64 2", "screen");
        assertTrue(out.contains("[Alex] 余额: 0"), out.toString());
        // When the pending balance could not be saved, the 5 diamonds remain in the box and Alex
        // gets no money.
        assertTrue(out.contains("[Alex] * slot 0 (400,177) minecraft:diamond x5"), out.toString());
        game.stop();
    }

    @Test
    void aCoinBagPutInTheBagSlotCollectsTheOwnersPendingEarnings() throws Exception {
        Game game = start(run, "give minecraft:diamond 4", "give syvelix:coin_bag");
        game.run("hold 1", "/syvelix handset 10", "use 2 64 2", "sneak on", hotbar(1), "sneak off", "close");
        game.run("login Bob", "logout Alex");
        game.run(nextSale());
        // Putting the coin bag into slot 53 collects the 4 × 10 = 40 pending coins; the second
        // click on 53 takes the bag back so inv can print its contents.
        List<String> out = game.run("login Alex", "use 2 64 2", hotbar(2), box(53), box(53), "inv");
        assertTrue(out.contains("[Alex] Your coin bag collected 40 coins from the sell box"), out.toString());
        assertTrue(out.get(out.size() - 1).contains("{coins:40}"), out.toString());
        game.stop();
        // After the bag collects, the owner's entry is gone and the pending file holds an empty
        // JSON object.
        assertEquals("{}", Files.readString(run.resolve("world/config/SyveLix/syvelix_pending.json")).strip());
    }

    @Test
    void aHopperFillsTheBoxThroughItsItemHandlerAndOnlyAClaimedBoxSells() throws Exception {
        Game game = start(run, "give minecraft:diamond 70");
        // 70 diamonds are held over the boxes: the first takes one 64-item stack, the second the
        // remaining 6, and the block at 3 64 2 offers no item handler.
        List<String> out = game.run("place 4 64 2", "hold 1", "/syvelix handset 1", "hopper 2 64 2",
            "hold 2", "hopper 4 64 2", "hopper 3 64 2");
        assertTrue(out.contains("[Alex] * hopper moved 64 into 2, 64, 2"), out.toString());
        assertTrue(out.contains("[Alex] * hopper moved 6 into 4, 64, 2"), out.toString());
        assertTrue(out.contains("[Alex] * no item handler at 3, 64, 2"), out.toString());

        // Only the box at 2 64 2 is claimed, by this right-click; the box at 4 64 2 stays
        // unclaimed.
        game.run("use 2 64 2", "close");
        out = game.run(nextSale());
        // At a price of 1, the claimed box sells all 64 diamonds for 64 coins.
        assertTrue(out.contains("[Alex] ※ Diamond x64  ◆64"), out.toString());
        out = game.run("use 4 64 2", "screen");
        // The unclaimed box is not sold and still holds its 6 diamonds.
        assertTrue(out.contains("[Alex] * slot 0 (400,177) minecraft:diamond x6"), out.toString());
        game.stop();
    }
}
