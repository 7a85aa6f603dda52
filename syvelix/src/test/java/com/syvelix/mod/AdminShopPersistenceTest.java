/*
 * Checks that admin-shop data written during one Game run is read back when a new Game starts on
 * the same temporary run directory. Each test seeds files with writeShop or Files.writeString,
 * drives the game through text commands and the ShopSteps helpers, and calls stop before
 * inspecting files or restarting, so the checks see what the first run saved. Covered are the
 * category list, the remaining count of a limited entry, dropping a whole shop file that holds one
 * bad entry, and where a per-world shop is stored.
 */
package com.syvelix.mod;

import static com.syvelix.mod.ShopSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin shop: the shop and the trade-limit counts are the same after a restart. */
class AdminShopPersistenceTest {
    @TempDir
    Path run;

    @Test
    void theShopAndItsTradeCountsSurviveARestart() throws Exception {
        // One category with a gold ingot priced 1 and a trade_limit of 3, so the purchase of 2
        // below leaves exactly 1.
        writeShop(run, """
            {"方块": [{"type": "minecraft:gold_ingot", "trade_type": "buy", "price": 1, "trade_limit": 3}]}""");
        Game game = Game.start(run);
        game.run("login Alex op", "/syvelix eco give Alex 10");
        editModeOn(game);
        game.run("key K");
        addCategory(game, "工具");
        assertTrue(trade(game, "minecraft:gold_ingot", 2).contains("[Alex] Purchase successful!"));
        game.stop();
        assertTrue(Files.exists(run.resolve("world/config/SyveLix/syvelix_trade_limits.json")));

        game = Game.start(run);
        game.run("login Alex", "key K");
        // The seeded category comes first and the one added in edit mode second; both must come
        // back from disk.
        assertEquals(List.of("方块", "工具"), categories(game));
        hover(game, "minecraft:gold_ingot");
        assertTrue(shows(game, "总限量: 3  剩 1"));
        // With 1 left, a request for 2 is refused, so the server side restored the count as well
        // as the tooltip.
        assertTrue(trade(game, "minecraft:gold_ingot", 2).contains("[Alex] Not enough trades left for that quantity."));
        game.stop();
    }

    @Test
    void aShopFileWithABrokenEntryIsNotHalfLoaded() throws Exception {
        // The entry under the second category has no trade_type, unlike every other entry these
        // tests write.
        writeShop(run, """
            {"方块": [], "工具": [{"type": "minecraft:stone", "price": 1}]}""");
        Game game = Game.start(run);
        game.run("login Alex", "key K");
        // Not even the valid empty first category is loaded: the whole file is dropped, not the
        // bad entry alone.
        assertEquals(List.of(), categories(game));
        game.stop();
    }

    @Test
    void aShopPerWorldIsSavedInTheWorldFolder() throws Exception {
        Files.createDirectories(run.resolve("config/SyveLix"));
        // global_shop_config false makes the shop per world, so it should be saved under
        // world/config and not in the run-level config folder.
        Files.writeString(run.resolve("config/SyveLix/syvelix_config.json"), "{\"global_shop_config\": false}");
        Game game = Game.start(run);
        game.run("login Alex op");
        editModeOn(game);
        game.run("key K");
        addCategory(game, "世界");
        game.stop();
        assertTrue(readFile(run.resolve("world/config/SyveLix/syvelix_shop.json")).contains("世界"));
        assertFalse(readFile(run.resolve("config/SyveLix/syvelix_shop.json")).contains("世界"));

        game = Game.start(run);
        game.run("login Alex", "key K");
        assertEquals(List.of("世界"), categories(game));
        game.stop();
    }
}
