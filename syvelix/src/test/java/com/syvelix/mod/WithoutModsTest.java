/*
 * Runs under the without-mods tag with the optional mods absent. It checks that the currency
 * switch is refused with a not-installed message, and that a saved switch and a quest requirement
 * in the shop file change neither balances nor shop entries.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

@Tag("without-mods")
class WithoutModsTest {
    @TempDir
    Path run;

    @Test
    void viScriptShopCurrencyIsRefusedWhenTheModIsAbsent() throws Exception {
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "/syvelix ViScriptShop true");
        assertTrue(out.contains("[Alex] ViScriptShop is not installed."), out.toString());
        game.stop();
    }

    @Test
    void questPrerequisitesAndASavedViScriptShopSettingChangeNothingWithoutTheirMods() throws Exception {
        Path config = run.resolve("config/SyveLix");
        Files.createDirectories(config);
        // Both this saved setting and the entry's required quest id would matter with the mods
        // present; here the give still shows in the mod's own balance and the diamond is still
        // drawn.
        Files.writeString(config.resolve("syvelix_config.json"), "{\"vss_currency\": true}");
        Files.writeString(config.resolve("syvelix_shop.json"),
            "{\"Tools\": [{\"type\": \"minecraft:diamond\", \"trade_type\": \"buy\", \"price\": 5, \"required_quest_id\": 6699}]}");
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "/syvelix eco give Alex 40", "/syvelix money", "key K", "screen");
        assertTrue(out.contains("[Alex] 余额: 40"), out.toString());
        assertTrue(out.contains("[Alex] * item (288,134) minecraft:diamond x1"), out.toString());
        game.stop();
    }
}
