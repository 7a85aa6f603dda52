/*
 * Seeds the saved theme file with purple before the server starts, then checks that the theme
 * command reports it and that the pricing editor draws its title in that colour. Switching to
 * light recolours only screens opened afterwards and is written to the file, while an unknown name
 * is refused and changes neither the current theme nor the file.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Themes. The theme file is read when the mod loads, i.e. at the first start in this JVM: one test only. */
class ThemeTest {
    @TempDir
    Path run;

    @Test
    void theThemeSavedLastTimeIsLoadedAndASwitchRecoloursScreensOpenedAfterIt() throws Exception {
        Path file = run.resolve("config/SyveLix/gui_theme.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"theme\": \"purple\"}");
        Game game = Game.start(run);

        List<String> out = game.run("login Alex op", "/syvelix theme", "creative on", "/syvelix editpricing", "screen");
        assertTrue(out.contains("[Alex] 当前主题: purple"), out.toString());
        assertTrue(out.contains("[Alex] 可用主题: default, modern, light, green, purple, orange"), out.toString());
        assertTrue(out.contains("[Alex] * text (322,158) #CC88FF \"Pricing\""), out.toString());

        out = game.run("/syvelix theme light", "screen", "close", "/syvelix editpricing", "screen");
        assertTrue(out.contains("[Alex] 主题已切换为: light"), out.toString());
        // Exactly one purple title line proves the dump taken right after the switch still shows
        // the old colour, and only the reopened editor uses the light one.
        assertEquals(1, out.stream().filter(l -> l.equals("[Alex] * text (322,158) #CC88FF \"Pricing\"")).count(),
            "the screen already open keeps its colours: " + out);
        assertTrue(out.contains("[Alex] * text (322,158) #444444 \"Pricing\""), out.toString());
        assertTrue(out.contains("[Alex] * text (334,184) #AAAAAA \"Search...\""), out.toString());
        assertTrue(Files.readString(file).contains("\"theme\": \"light\""), Files.readString(file));

        out = game.run("close", "/syvelix theme neon", "/syvelix theme");
        assertTrue(out.contains("[Alex] 未知主题: neon，可用: default, modern, light, green, purple, orange"), out.toString());
        assertTrue(out.contains("[Alex] 当前主题: light"), out.toString());
        // The file is checked again to show that the rejected name did not overwrite it.
        assertTrue(Files.readString(file).contains("\"theme\": \"light\""), Files.readString(file));
        game.stop();
    }
}
