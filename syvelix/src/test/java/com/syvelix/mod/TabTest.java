/*
 * Checks that both balance placeholders are listed by the tab placeholder command and fill in each
 * player's own balance, also inside surrounding text, and that they still work after a server
 * restart.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabTest {
    @TempDir
    Path run;

    @Test
    void tabShowsEachPlayersBalanceThroughBothPlaceholders() throws Exception {
        Game game = Game.start(run);
        // The bare "placeholder" command lists what is registered; with a player and a text it
        // prints that text filled in for that player.
        List<String> out = game.run("login Alex op", "login Bob", "as Alex", "/syvelix eco give Alex 250",
            "/syvelix eco give Bob 40", "placeholder", "placeholder Alex %sellboxmoney%",
            "placeholder Bob Money: %sellbox_money% (%sellboxmoney%)");
        assertTrue(out.contains("[tab] %sellboxmoney% (player placeholder, refresh 1000 ms)"), out.toString());
        assertTrue(out.contains("[tab] %sellbox_money% (player placeholder, refresh 1000 ms)"), out.toString());
        assertTrue(out.contains("[tab] Alex: 250"), out.toString());
        assertTrue(out.contains("[tab] Bob: Money: 40 (40)"), out.toString());
        game.stop();
    }

    @Test
    void thePlaceholdersAreRegisteredAgainWhenTheServerStartsAgain() throws Exception {
        Game game = Game.start(run);
        // This start and stop only make the next start a restart; nothing happens in between.
        game.stop();
        game = Game.start(run);
        List<String> out = game.run("login Alex op", "/syvelix eco give Alex 75", "placeholder Alex %sellboxmoney%");
        assertTrue(out.contains("[tab] Alex: 75"), out.toString());
        game.stop();
    }
}
