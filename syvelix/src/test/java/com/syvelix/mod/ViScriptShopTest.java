/*
 * Exercises the switch between the mod's own balances and ViScriptShop money, using the "vss"
 * command to set or print a player's ViScriptShop balance. The tests cover what balances, the
 * leaderboard and the placeholder read while it is on, how the admin shop is refused until an op
 * allows it, who may flip the switch, what help lists, and that the setting survives a restart and
 * pays for a purchase.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViScriptShopTest {
    /**
     * Bob gets this each time the K key or the inventory click is refused.
     */
    private static final String REFUSED_BY_KEY = "[Bob] (action bar) VSS经济模式下商店已禁用";
    private static final String SHOP_OPEN = "[Bob] * screen ShopScreen \"Admin Shop\" 960x540";

    @TempDir
    Path run;

    @Test
    void whileOnEveryBalanceIsViScriptShopMoneyAndOffBringsSyveLixBalancesBack() throws Exception {
        Game game = Game.start(run);
        // Right after the switch, money reads Alex's ViScriptShop balance of 0 instead of the
        // earlier 250; the later give of 30 goes to ViScriptShop, so Bob's 500 ranks above Alex's
        // 30.
        List<String> out = game.run("login Alex op", "login Bob", "as Alex", "/syvelix eco give Alex 250",
            "/syvelix ViScriptShop true", "/syvelix money", "vss Bob 500", "/syvelix eco give Alex 30", "vss Alex",
            "/syvelix leaderboard 1", "placeholder Bob %sellboxmoney%");
        assertTrue(out.contains("[Alex] VSS经济已启用，使用 ViScriptShop 经济系统"), out.toString());
        assertTrue(out.contains("[Alex] 余额: 0"), out.toString());
        assertTrue(out.contains("[vss] Alex: 30"), out.toString());
        assertTrue(out.containsAll(List.of("[Alex]  1.  Bob    500", "[Alex]  2.  Alex   30")), out.toString());
        assertTrue(out.contains("[tab] Bob: 500"), out.toString());

        // Switching off shows 250 again while ViScriptShop keeps 30, so neither store was
        // overwritten.
        out = game.run("/syvelix ViScriptShop false", "/syvelix money", "vss Alex");
        assertTrue(out.contains("[Alex] 余额: 250"), out.toString());
        assertTrue(out.contains("[vss] Alex: 30"), out.toString());
        game.stop();
    }

    @Test
    void underViScriptShopTheAdminShopIsRefusedByKeyIconAndCommandUntilAnOpAllowsIt() throws Exception {
        Game game = Game.start(run);
        // The first allow command comes before the switch and is refused; Bob is then refused by
        // command, key and inventory click, so no screen opens.
        List<String> out = game.run("login Alex op", "login Bob", "as Alex", "/syvelix adminshop true",
            "/syvelix ViScriptShop true", "as Bob", "/syvelix adminshop open", "key K", "key key.inventory",
            "click 477 236", "screen");
        assertTrue(out.contains("[Alex] 该指令仅在使用VSS经济时可用"), out.toString());
        assertTrue(out.contains("[Bob] VSS经济模式下管理员商店已禁用，使用 /syvelix adminshop true 启用"), out.toString());
        assertTrue(out.stream().filter(REFUSED_BY_KEY::equals).count() == 2, out.toString());
        assertTrue(out.contains("[Bob] * no screen open"), out.toString());

        // Bob, not op, gets an argument error; once Alex allows it, the same three routes each
        // open the shop.
        out = game.run("/syvelix adminshop true", "as Alex", "/syvelix adminshop true", "as Bob", "key K", "screen",
            "close", "key key.inventory", "click 477 236", "screen", "close", "/syvelix adminshop open", "screen");
        assertTrue(out.contains("[Bob] Incorrect argument for command"), out.toString());
        assertTrue(out.contains("[Alex] 商店已启用"), out.toString());
        assertTrue(out.stream().filter(SHOP_OPEN::equals).count() == 3, out.toString());
        game.stop();
    }

    private static List<String> helpPages(Game game) throws Exception {
        return game.run("/syvelix help 1", "/syvelix help 2", "/syvelix help 3",
            "/syvelix help 4", "/syvelix help 5");
    }

    @Test
    void onlyOpsSwitchTheCurrencyAndHelpListsAdminshopOnlyWhileItIsOn() throws Exception {
        Game game = Game.start(run);
        // Bob tries the switch before Alex logs in, so help is read with it still off.
        List<String> out = new ArrayList<>(game.run("login Bob", "/syvelix ViScriptShop true", "login Alex op"));
        out.addAll(helpPages(game));
        assertTrue(out.contains("[Bob] Incorrect argument for command"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.contains("/syvelix adminshop <true/false>")), out.toString());

        game.run("/syvelix ViScriptShop true");
        out = helpPages(game);
        assertTrue(out.stream().anyMatch(l -> l.contains("/syvelix adminshop <true/false>")), out.toString());
        game.stop();
    }

    @Test
    void theSettingSurvivesARestartAndAPurchaseIsPaidWithViScriptShopMoney() throws Exception {
        Path shop = run.resolve("config/SyveLix/syvelix_shop.json");
        Files.createDirectories(shop.getParent());
        Files.writeString(shop, "{\"Tools\": [{\"type\": \"minecraft:diamond\", \"trade_type\": \"buy\", \"price\": 5}]}");
        Game game = Game.start(run);
        game.run("login Alex op", "/syvelix ViScriptShop true", "vss Bob 20");
        game.stop();

        game = Game.start(run);
        // Bob's first K press is refused because the setting came back after the restart; once
        // allowed, the clicks buy one diamond at 5, taking Bob's ViScriptShop money from 20 to 15.
        List<String> out = game.run("login Bob", "key K", "screen", "login Alex op", "/syvelix adminshop true", "as Bob",
            "key K", "click 292 138", "click 427 322", "inv", "vss Bob");
        assertTrue(out.contains(REFUSED_BY_KEY) && out.contains("[Bob] * no screen open"), out.toString());
        assertTrue(out.contains("[Bob] Purchase successful!"), out.toString());
        assertTrue(out.contains("[Bob] * hotbar 0 (held): 1 minecraft:diamond (Diamond)"), out.toString());
        assertTrue(out.contains("[vss] Bob: 15"), out.toString());
        game.stop();
    }
}
