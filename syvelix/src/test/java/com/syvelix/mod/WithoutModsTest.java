package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
