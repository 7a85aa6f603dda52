/*
 * Covers the money item with the Curios integration: right-clicking puts it into a free curio
 * slot, and the client HUD shows the balance only while one is equipped. HUD checks go through
 * hudLater because the HUD refreshes on a real-time interval, not on game ticks.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CuriosTest {
    /**
     * The HUD text line the first test expects once its 120-coin balance is shown.
     */
    private static final String HUD_BALANCE = "[Alex] * text (24,9) #FFFFFF \"120\"";

    @TempDir
    Path run;

    /** The balance HUD looks again for the equipped money every 500 ms of real time. */
    private static List<String> hudLater(Game game) throws Exception {
        // 600 ms is longer than one 500 ms interval, so at least one refresh happens before the
        // read.
        Thread.sleep(600);
        return game.run("hud");
    }

    @Test
    void rightClickedMoneyGoesIntoACurioSlotAndTheHudShowsTheBalanceWhileItIsThere() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "curios", "/syvelix eco give Alex 120", "give syvelix:money",
            "hold 0", "tooltip");
        assertTrue(out.contains("[curios] registered curio items: syvelix:money"), out.toString());
        assertTrue(out.contains("[Alex] * Right-click: equip in the Curios money slot"), out.toString());
        // Holding the money with a balance of 120 is not enough; the HUD stays off until the item
        // is equipped.
        assertFalse(hudLater(game).contains(HUD_BALANCE));

        out = game.run("useitem", "inv", "curios Alex");
        assertTrue(out.contains("[Alex] * inventory is empty"), out.toString());
        assertTrue(out.contains("[curios] Alex: charm 0: 1 syvelix:money (Money)"), out.toString());
        out = hudLater(game);
        assertTrue(out.containsAll(List.of(HUD_BALANCE, "[Alex] * texture (4,4 16x16) syvelix:textures/gui/coin.png")),
            out.toString());

        game.run("curios Alex take charm");
        assertFalse(hudLater(game).contains(HUD_BALANCE));
        game.stop();
    }

    @Test
    void moneyFillsTheNextFreeCurioSlotAndStaysInHandWhenNoneIsFree() throws Exception {
        Game game = Game.start(run);
        // Three uses fill the charm slot, then the necklace slot; with no slot free, the third
        // money stays in hotbar 2.
        List<String> out = game.run("login Alex", "give syvelix:money 3", "hold 0", "useitem", "hold 1", "useitem",
            "hold 2", "useitem", "curios Alex", "inv");
        assertTrue(out.contains("[curios] Alex: charm 0: 1 syvelix:money (Money)"), out.toString());
        assertTrue(out.contains("[curios] Alex: necklace 0: 1 syvelix:money (Money)"), out.toString());
        assertTrue(out.contains("[Alex] * hotbar 2 (held): 1 syvelix:money (Money)"), out.toString());
        game.stop();
    }
}
