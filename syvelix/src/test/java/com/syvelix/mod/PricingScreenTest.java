/*
 * Tests the op pricing screen by clicking fixed positions on its 960 x 540 layout, and by reading
 * drawn text through the "screen" console action. Base prices, set per item, are told apart from
 * exact prices, which apply only to a stack with the same components (the custom-data diamond).
 * Results are checked on the server through handprice, on another client's tooltip, and in the
 * saved prices file. Other tests cover who can open the screen and whether a login sends both
 * kinds of price.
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

/** The pricing screen and the prices a login sends. */
class PricingScreenTest {
    /**
     * Each test starts its own Game in a fresh temporary directory, so prices saved by one test
     * never reach another.
     */
    @TempDir
    Path run;

    // Places on the pricing screen (960 x 540): filters, search and price boxes, buttons, list rows.
    private static final String ALL = "click 340 200";
    private static final String NBT = "click 530 200";
    private static final String SEARCH = "click 330 180";
    private static final String FROM_INVENTORY = "click 600 180";
    private static final String FIRST_PICKABLE = "click 335 215";
    private static final String PRICE = "click 330 370";
    private static final String APPLY = "click 420 370";
    private static final String DELETE = "click 480 370";
    private static final String DONE = "click 600 370";

    /**
     * List rows are 20 pixels apart, starting at y 225: row(0) clicks y 225 and row(1) clicks y
     * 245, just below the row texts drawn at y 220 and 240.
     */
    private static String row(int i) {
        return "click 400 " + (225 + 20 * i);
    }

    /**
     * A diamond carrying custom data, which separates an exact price from the diamond's base
     * price.
     */
    private static final String VARIANT = "minecraft:diamond[custom_data={BrewLevel:3}]";

    private static String last(List<String> out) {
        return out.get(out.size() - 1);
    }

    @Test
    void basePricesSetOnTheScreenChangeTheServerAndEveryClientsTooltips() throws Exception {
        Game game = Game.start(run);
        // Bob holds a plain diamond and Alex a diamond sword, so the new prices can be read from
        // both players' hands.
        game.run("login Bob", "give minecraft:diamond", "login Alex op", "give minecraft:diamond_sword", "creative on");
        // Searching "diamond" and selecting the first two rows lets a single Apply set 12 on both
        // items at once.
        List<String> out = game.run("/syvelix editpricing", ALL, SEARCH, "type diamond", row(0), row(1), PRICE, "type 12",
            APPLY, "screen");
        assertTrue(out.contains("[Alex] Opening the pricing screen..."), out.toString());
        assertTrue(out.contains("[Alex] * text (360,220) #DDDDDD \"Diamond\""), out.toString());
        // A selected row's price is drawn in green at x 622, once for each of the two rows.
        assertTrue(out.contains("[Alex] * text (622,220) #88FF88 \"12\""), out.toString());
        assertTrue(out.contains("[Alex] * text (622,240) #88FF88 \"12\""), out.toString());
        game.run(DONE);

        // "[{}]" is the stack's component list, empty for a plain item; the sword's price comes
        // from the second selected row.
        assertEquals("[Alex] Price of minecraft:diamond_sword [{}]: 12", last(game.run("/syvelix handprice")));
        // Bob's tooltip and handprice show 12 as well, so the price reached another client as well
        // as the server.
        out = game.run("as Bob", "tooltip", "/syvelix handprice");
        assertTrue(out.contains("[Bob] * Unit price: 12"), out.toString());
        assertEquals("[Bob] Price of minecraft:diamond [{}]: 12", last(out));
        game.stop();
        // After the game stops, the price is found in the saved prices file.
        assertTrue(Files.readString(run.resolve("config/SyveLix/syvelix_prices.json")).contains("\"minecraft:diamond_sword\": 12"));
    }

    @Test
    void anExactPricePickedFromTheInventoryOverridesTheBasePriceUntilItIsDeleted() throws Exception {
        Game game = Game.start(run);
        // handset gives the diamond a base price of 12 before the screen is opened, so the exact
        // price can be checked against it.
        game.run("login Bob", "give " + VARIANT, "login Alex op", "give " + VARIANT, "give minecraft:diamond",
            "creative on", "/syvelix handset 12");
        // With the exact (NBT) filter, the price is typed first and the first stack offered from
        // the inventory, the custom-data diamond, then receives 30.
        List<String> out = game.run("/syvelix editpricing", NBT, PRICE, "type 30", FROM_INVENTORY, FIRST_PICKABLE,
            "screen");
        assertTrue(out.contains("[Alex] * text (622,220) #88FF88 \"30\""), out.toString());
        game.run(DONE);
        assertEquals("[Alex] Price of minecraft:diamond [{\"minecraft:custom_data\":{BrewLevel:3}}]: 30",
            last(game.run("/syvelix handprice")));
        // The plain diamond in hotbar slot 1 still has the base price of 12, so the exact price
        // applies only to the variant.
        assertEquals("[Alex] Price of minecraft:diamond [{}]: 12", last(game.run("hold 1", "/syvelix handprice")));
        out = game.run("as Bob", "tooltip");
        assertTrue(out.contains("[Bob] * Unit price: 30"), out.toString());

        // Deleting the exact price row sends the variant back to the base price of 12, on Alex's
        // handprice and on Bob's tooltip alike.
        game.run("as Alex", "/syvelix editpricing", NBT, row(0), DELETE, DONE);
        out = game.run("hold 0", "/syvelix handprice", "as Bob", "tooltip");
        assertTrue(out.contains("[Alex] Price of minecraft:diamond [{\"minecraft:custom_data\":{BrewLevel:3}}]: 12"),
            out.toString());
        assertTrue(out.contains("[Bob] * Unit price: 12"), out.toString());
        game.stop();
    }

    @Test
    void theScreenOpensFromTheSellBoxButtonAndACreativeOpsSneakClickOnly() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "give syvelix:sell_box", "place 2 64 2", "use 2 64 2");
        // Without creative mode, the sell box screen shows no pricing button; the string searched
        // for is that button's label.
        assertFalse(game.run("screen").stream().anyMatch(l -> l.contains("定价管理")), "survival: no pricing button");
        game.run("close", "sneak on", "use 2 64 2");
        assertEquals("[Alex] * no screen open", last(game.run("screen")));

        // A sneaking right-click on the sell box opens the pricing screen only for a creative op.
        game.run("creative on", "use 2 64 2");
        assertTrue(game.run("screen").contains("[Alex] * screen PricingScreen \"Pricing\" 960x540"));
        // Without sneaking, the sell box opens, and its pricing button at 540,147 leads to the
        // same screen.
        game.run("close", "sneak off", "use 2 64 2", "click 540 147");
        assertTrue(game.run("screen").contains("[Alex] * screen PricingScreen \"Pricing\" 960x540"));

        // Bob is not an op, so even in creative mode his sneaking right-click opens nothing.
        game.run("close", "login Bob", "creative on", "sneak on", "use 2 64 2");
        assertEquals("[Bob] * no screen open", last(game.run("screen")));
        game.stop();
    }

    @Test
    void onlyACreativeOpCanOpenTheScreenOrChangePrices() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Bob", "creative on", "/syvelix editpricing", "login Alex op",
            "/syvelix editpricing", "screen");
        // Bob is not an op, so the editpricing subcommand is rejected as an argument error rather
        // than with the creative-mode message.
        assertTrue(out.contains("[Bob] Incorrect argument for command"), out.toString());
        assertTrue(out.contains("[Alex] You must be in creative mode to edit prices."), out.toString());
        assertEquals("[Alex] * no screen open", last(out));

        // A screen left open after leaving creative mode: the server ignores its prices.
        game.run("give minecraft:diamond", "creative on", "/syvelix editpricing", "creative off",
            ALL, SEARCH, "type diamond", row(0), PRICE, "type 5", APPLY, DONE);
        // Apply and Done run after Alex left creative mode, so the server keeps the diamond's
        // price at 0.
        assertEquals("[Alex] Price of minecraft:diamond [{}]: 0", last(game.run("/syvelix handprice")));
        game.stop();
    }

    @Test
    void aPlayerWhoLogsInGetsTheExactPricesAsWellAsTheBasePrices() throws Exception {
        Game game = Game.start(run);
        // handsetnbt gives the held variant an exact price of 30, and handset gives wheat a base
        // price of 2, before Alex logs out.
        game.run("login Alex op", "give " + VARIANT, "/syvelix handsetnbt 30", "give minecraft:wheat", "hold 1",
            "/syvelix handset 2", "logout Alex");
        List<String> out = game.run("login Bob", "give " + VARIANT, "give minecraft:wheat", "tooltip", "hold 1", "tooltip");
        // Bob logs in after both prices were set, and his tooltips show both, so the login sync
        // carries exact and base prices.
        assertTrue(out.contains("[Bob] * Unit price: 30"), out.toString());
        assertTrue(out.contains("[Bob] * Unit price: 2"), out.toString());
        game.stop();
    }
}
