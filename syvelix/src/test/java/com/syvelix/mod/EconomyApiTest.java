/*
 * Calls the public economy and placeholder APIs the way another mod would, directly on the server
 * players of a running Game, and checks the results through commands, the HUD and the
 * pending-earnings file. It also follows earnings from a sell box whose owner is offline at sell
 * time: they are kept in syvelix_pending.json and paid only after the owner logs in and moves.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvelix.mod.api.IEconomy;
import com.syvelix.mod.api.SyveLixEconomyAPI;
import com.syvelix.mod.api.SyveLixPlaceholderEvent;
import com.syvelix.mod.api.SyveLixPlaceholders;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The economy and placeholder APIs other mods call, and offline earnings. */
class EconomyApiTest {
    @TempDir
    Path run;

    private static void has(List<String> out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), "missing " + line + " in " + out);
    }

    @Test
    void anotherModChangesBalancesThroughTheEconomyApi() throws Exception {
        Game game = Game.start(run);
        // Alex equips the money item so the HUD later shows the balance that the API changes.
        game.run("login Bob", "login Alex", "give syvelix:money", "useitem");
        ServerPlayer alex = game.host.player("Alex");
        ServerPlayer bob = game.host.player("Bob");
        IEconomy eco = SyveLixEconomyAPI.get();
        assertNotNull(eco);

        eco.addBalance(alex, 100);
        eco.addBalance(alex, -10);
        eco.setBalance(bob, 30);
        assertFalse(eco.tryDeductBalance(alex, 150));
        // The checks below find Alex at 60, not 50: addBalance(-10) leaves 100 unchanged, the 150
        // deduction fails, and the 40 deduction gives 60.
        assertTrue(eco.tryDeductBalance(alex, 40));
        // Bob's 30 cannot cover 31, so deductBalance refuses and he keeps exactly 30.
        assertFalse(eco.deductBalance(bob, 31));
        assertTrue(eco.hasBalance(bob, 30));
        assertEquals("1,234,567", eco.formatMoney(1_234_567));
        game.host.drain();
        Thread.sleep(600); // the balance HUD looks for the worn money item at most every 500 ms
        // the balance went to Alex's client: the HUD of the worn money item shows it
        List<String> out = game.run("hud", "/syvelix money", "as Bob", "/syvelix money");
        has(out, "[Alex] * text (24,9) #FFFFFF \"60\"", "[Alex] 余额: 60", "[Bob] 余额: 30");

        eco.setBalance(bob, -5);
        // A negative set is clamped, so the balance reads 0.
        assertEquals(0, eco.getBalance(bob));
        game.stop();
    }

    @Test
    void placeholdersAreResolvedByTheBuiltInHandlerAndByOtherMods() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "/syvelix eco give Alex 75");
        // The listener fills %rank% only when no handler has set a value yet.
        NeoForge.EVENT_BUS.addListener(SyveLixPlaceholderEvent.class, ev -> {
            if (!ev.hasValue() && ev.getPlaceholder().equals("rank")) ev.setValue("Gold");
        });
        ServerPlayer alex = game.host.player("Alex");
        // %sellboxmoney% and %syvelix_money% both become the balance of 75, while the unknown
        // %other% and the lone % sign stay as written.
        assertEquals("Gold: 75 = 75, %other% 100%",
            SyveLixPlaceholders.resolve("%rank%: %sellboxmoney% = %syvelix_money%, %other% 100%", alex));
        // Without a player nothing is resolved.
        assertEquals("%sellboxmoney%", SyveLixPlaceholders.resolve("%sellboxmoney%", null));
        has(game.run("/syvelix money"), "[Alex] 余额: 75");
        game.stop();
    }

    @Test
    void earningsOfAnOfflineOwnerArePaidAfterLoginAndAMove() throws Exception {
        Game game = Game.start(run);
        // Diamonds priced 5 go through the hopper into Alex's opened sell box, 20 × 5 = 100 coins
        // of earnings.
        game.run("login Alex op", "give minecraft:diamond 20", "/syvelix handset 5", "give syvelix:sell_box",
            "hold 1", "place 2 64 2", "use 2 64 2", "close", "hold 0", "hopper 2 64 2",
            "login Bob", "logout Alex", "time 23990", "tick 20");
        // The clock is set 10 ticks before the day wraps and 20 ticks run while Alex is offline,
        // so the 100 are parked in the pending file.
        String pending = Files.readString(run.resolve("world/config/SyveLix/syvelix_pending.json"));
        assertTrue(pending.contains(": 100"), pending);

        List<String> out = game.run("login Alex", "tick 5", "/syvelix money");
        // Logging in alone does not pay out.
        assertFalse(out.stream().anyMatch(l -> l.contains("Offline earnings")), out.toString());
        has(out, "[Alex] 余额: 0");
        out = game.run("tp 5 64 5", "tick 1", "/syvelix money", "tp 6 64 6", "tick 1");
        has(out, "[Alex] (action bar) Offline earnings: 100 coins", "[Alex] 余额: 100");
        // The first move pays the 100; the second move pays nothing more.
        assertEquals(1, out.stream().filter(l -> l.contains("Offline earnings")).count(), out.toString());
        game.stop();
        // After payment the pending file is saved as an empty JSON object.
        assertEquals("{}", Files.readString(run.resolve("world/config/SyveLix/syvelix_pending.json")).strip());
    }
}
