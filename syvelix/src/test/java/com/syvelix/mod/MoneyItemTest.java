/*
 * Checks the money item without Curios or the other mods. Right-click wears it on the head, where
 * it brings up a balance HUD, and a sneaking right-click tells the balance at most once per
 * cooldown. A second test checks what a client receives at login and afterwards: prices, balance
 * and the shop's edit-mode flag.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvelix.mod.shop.SyveLixEconomy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Without the other mods (Curios absent): the money item worn on the head and its balance
 * HUD, and what a client gets at login.
 */
@Tag("without-mods")
class MoneyItemTest {
    @TempDir
    Path run;

    private static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), "missing " + line + " in " + out);
    }

    /** The HUD after the balance overlay had time to look at the worn item again (it does so every 500 ms). */
    private static List<String> hud(Game game) throws Exception {
        // 600 ms outlasts the 500 ms period, so the overlay has checked the worn item at least
        // once.
        Thread.sleep(600);
        return game.run("hud");
    }

    private static String hudBalance(String name, int balance) {
        return "[" + name + "] * text (24,9) #FFFFFF \"" + balance + "\"";
    }

    @Test
    void moneyIsWornOnTheHeadShowsTheBalanceHudAndTellsTheBalanceWithACooldown() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "/syvelix eco give Alex 123", "give syvelix:money 2", "tooltip");
        has(out, "[Alex] * Right-click: wear on your head");
        // Holding the money is not enough: the HUD has only its frame line until the item is worn.
        assertEquals(List.of("[Alex] * hud 960x540"), hud(game));

        out = game.run("useitem", "inv");
        // Armor slot 39 is the head; the second item stays in hotbar slot 1.
        has(out, "[Alex] * armor 39: 1 syvelix:money (Money)", "[Alex] * hotbar 1: 1 syvelix:money (Money)");
        has(hud(game), hudBalance("Alex", 123), "[Alex] * texture (4,4 16x16) syvelix:textures/gui/coin.png");
        has(game.run("/syvelix eco give Alex 7", "hud"), hudBalance("Alex", 130));

        // the head is taken: the second one stays in the hand
        has(game.run("hold 1", "useitem", "inv"), "[Alex] * hotbar 1 (held): 1 syvelix:money (Money)");

        // Three sneaking uses within 199 ticks tell the balance once; one more tick, 200 in all,
        // ends the cooldown.
        out = game.run("sneak on", "useitem", "useitem", "tick 199", "useitem");
        assertEquals(1, out.stream().filter("[Alex] Balance: 130"::equals).count(), out.toString());
        has(game.run("tick 1", "useitem"), "[Alex] Balance: 130");

        // taken off the head (inventory screen: head slot to an empty slot), the HUD is gone
        game.run("sneak off", "key key.inventory", "click 408 203", "click 480 337", "close");
        assertEquals(List.of("[Alex] * hud 960x540"), hud(game));
        game.stop();
    }

    @Test
    void aClientGetsPricesBalanceAndShopFlagsAtLoginAndTheBalanceEverySecond() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "give minecraft:diamond", "/syvelix handset 7", "/syvelix eco give Alex 42",
            "give syvelix:money", "hold 1", "useitem");
        game.stop();
        // Written while the game is stopped, so the price reaches clients from the file at the
        // next start.
        Files.writeString(run.resolve("config/SyveLix/syvelix_prices.json"), "{\"prices\":{\"minecraft:diamond\":9}}");

        game = Game.start(run);
        List<String> out = game.run("login Bob", "give minecraft:diamond", "tooltip");
        has(out, "[Bob] * Unit price: 9");
        // Alex turns edit mode on, then logs out; Bob, who is not op, gets a shop screen without
        // the edit-mode marker.
        game.run("login Alex op", "/syvelix adminshop edit", "logout Alex", "tick 20");
        out = game.run("key K", "screen", "close");
        has(out, "[Bob] * screen ShopScreen \"Admin Shop\" 960x540");
        assertFalse(out.stream().anyMatch(l -> l.contains("[编辑模式]")), out.toString());

        out = game.run("login Alex op", "key K", "screen", "close");
        // Back in, Alex sees the marker, so edit mode outlived his logout.
        has(out, "[Alex] * text (836,468) #FF4444 \"[编辑模式]\"");
        has(hud(game), hudBalance("Alex", 42));

        // Changed on the server without a command: the HUD keeps 42 until the next 20 ticks have
        // passed, then shows 50.
        SyveLixEconomy.addBalance(game.host.player("Alex"), 8);
        has(game.run("hud"), hudBalance("Alex", 42));
        has(game.run("tick 20", "hud"), hudBalance("Alex", 50));
        game.stop();
    }
}
