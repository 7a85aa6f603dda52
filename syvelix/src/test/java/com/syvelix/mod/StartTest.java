/*
 * Starts a server in a temporary run directory, drives players through text commands and checks
 * the chat lines they get back. One test gives a balance as op and restarts to see it kept; the
 * other checks that a non-op's give is refused and leaves the balance at zero.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path run;

    @Test
    void balanceGivenByAnOpIsShownAndSurvivesARestart() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "/syvelix help", "/syvelix eco give Alex 250", "/syvelix money");
        assertTrue(out.contains("[Alex] === SellBox指令 (1/5) ==="), out.toString());
        assertTrue(out.contains("[Alex] 已给予 Alex 250"), out.toString());
        assertTrue(out.contains("[Alex] 余额: 250"), out.toString());
        game.stop();

        // Starting again on the same run directory makes this half check the saved balance, not
        // the one held in memory.
        game = Game.start(run);
        out = game.run("login Alex", "/syvelix money");
        assertTrue(out.contains("[Alex] 余额: 250"), out.toString());
        game.stop();
    }

    @Test
    void aPlayerWhoIsNotOpCannotGiveMoney() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Bob", "/syvelix eco give Bob 100", "/syvelix money");
        assertTrue(out.contains("[Bob] Incorrect argument for command"), out.toString());
        // The balance line is the last output, after the refused give.
        assertEquals("[Bob] 余额: 0", out.get(out.size() - 1));
        game.stop();
    }
}
