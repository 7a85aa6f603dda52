/*
 * End-to-end tests of admin-shop editing, run against a simulated game through the Game class and
 * the ShopSteps helpers. In each test an op turns on edit mode, opens the shop with key K and
 * clicks through the editing screens. Results are checked on screen and, after the game stops, in
 * the saved shop JSON. Each test uses a fresh temp directory and may seed the shop file with
 * writeShop before the game starts.
 */
package com.syvelix.mod;

import static com.syvelix.mod.ShopSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin shop: edit mode and every editing screen. */
class AdminShopEditTest {
    /**
     * JUnit creates a new directory for each test, so no shop or limit files carry over between
     * tests.
     */
    @TempDir
    Path run;

    /** The saved shop (after a stop): each category's entries as "item:price[:extra data]". */
    private Map<String, List<String>> savedShop() throws Exception {
        Map<String, List<Map<String, Object>>> raw = new Gson().fromJson(
            readFile(run.resolve("config/SyveLix/syvelix_shop.json")),
            new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
        // Keeps the file's category order; Map.equals in the assertions ignores order anyway.
        Map<String, List<String>> shop = new java.util.LinkedHashMap<>();
        raw.forEach((cat, entries) -> {
            List<String> list = new ArrayList<>();
            for (Map<String, Object> e : entries) {
                // For example, an xp entry with extra_data "7" becomes "experience_bottle:5:7"; an
                // entry without that key gets no suffix.
                String extra = e.get("extra_data") == null ? "" : ":" + e.get("extra_data");
                // Gson parses numbers as Double, so the price goes through Number.intValue to read
                // "100" rather than "100.0"; the "minecraft:" prefix is stripped.
                list.add(e.get("type").toString().replace("minecraft:", "") + ":" + ((Number) e.get("price")).intValue()
                    + extra);
            }
            shop.put(cat, list);
        });
        return shop;
    }

    @Test
    void anOpBuildsTheShopWithEveryKindOfEntry() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op");
        assertTrue(editModeOn(game).contains("[Alex] 管理员商店编辑模式已开启"));
        game.run("key K");
        assertTrue(has(game, "[编辑模式]"));
        addCategory(game, "方块");
        addCategory(game, "工具");
        assertEquals(List.of("方块", "工具"), categories(game));

        // First entry: a diamond bought for 100.
        clickText(game, "+");
        clickText(game, "物品");
        fill(game, 0, "diam");
        clickItem(game, "minecraft:diamond");
        fill(game, 1, "100");
        clickText(game, "确认添加");
        assertTrue(has(game, "¥100"));

        // A cobblestone entry in sell mode at price 2, with a custom name in field 2 and a
        // quantity of 4 in field 3.
        clickText(game, "+");
        clickText(game, "物品");
        fill(game, 0, "cobble");
        clickItem(game, "minecraft:cobblestone");
        clickText(game, "出售模式");
        fill(game, 1, "2");
        fill(game, 2, "圆石");
        fill(game, 3, "4");
        clickText(game, "确认添加");

        // A barter entry: three dirt are paid and two emeralds are received, with the preview
        // showing both sides.
        clickText(game, "+");
        clickText(game, "物品");
        clickText(game, "以钱易物");
        fill(game, 0, "dirt");
        clickItem(game, "minecraft:dirt");
        fill(game, 3, "3");
        clickText(game, "确定");
        fill(game, 0, "emerald");
        clickItem(game, "minecraft:emerald");
        fill(game, 3, "2");
        assertTrue(has(game, "Dirtx3 → Emeraldx2"));
        clickText(game, "确认添加");

        // A command entry at price 10; the click toggles the OP setting, which is saved as
        // require_op true.
        clickText(game, "+");
        clickText(game, "指令");
        fill(game, 0, "give @s minecraft:apple 2");
        fill(game, 1, "10");
        clickText(game, "OP权限: 否");
        fill(game, 2, "苹果礼包");
        clickText(game, "保存");

        // An xp entry: amount 7 in field 0, price 5, saved as "experience_bottle:5:7".
        clickText(game, "+");
        clickText(game, "经验");
        fill(game, 0, "7");
        fill(game, 1, "5");
        clickText(game, "保存");

        assertEquals("ShopScreen", screen(game));
        // Command and xp entries appear with command block and experience bottle icons; the barter
        // entry shows the emerald it gives.
        for (String id : List.of("diamond", "cobblestone", "emerald", "command_block", "experience_bottle")) {
            assertTrue(frame(game).findItem("minecraft:" + id).isPresent(), id);
        }
        game.stop();
        // "emerald:0:" means the barter entry is saved with price 0 and an empty extra_data; the
        // empty category is saved with no entries.
        assertEquals(Map.of("方块", List.of("diamond:100", "cobblestone:2", "emerald:0:", "command_block:10:give @s minecraft:apple 2",
            "experience_bottle:5:7"), "工具", List.of()), savedShop());
        // Fields that savedShop does not summarise are checked directly in the raw file text.
        String file = readFile(run.resolve("config/SyveLix/syvelix_shop.json"));
        assertTrue(file.contains("\"custom_name\": \"圆石\"") && file.contains("\"quantity\": 4")
            && file.contains("\"barter_item_id\": \"minecraft:dirt\"") && file.contains("\"barter_item_qty\": 3")
            && file.contains("\"require_op\": true") && file.contains("\"custom_name\": \"苹果礼包\""), file);
    }

    @Test
    void categoriesAreMovedCopiedRenamedAndDeleted() throws Exception {
        writeShop(run, """
            {"方块": [{"type": "minecraft:diamond", "trade_type": "buy", "price": 100}], "工具": []}""");
        Game game = Game.start(run);
        game.run("login Alex op");
        editModeOn(game);
        game.run("key K");
        // Moving forward puts the category one place earlier.
        menu(game, "工具", "向前移动");
        assertEquals(List.of("工具", "方块"), categories(game));
        menu(game, "工具", "编辑");
        assertEquals("EditCategoryScreen", screen(game));
        // The move down takes effect at once, and Cancel does not undo it, so the order switches
        // back.
        clickText(game, "下移");
        clickText(game, "Cancel");
        assertEquals(List.of("方块", "工具"), categories(game));

        // A copy is appended at the end under the name with " - 副本", holding the same entries.
        menu(game, "方块", "复制");
        assertEquals(List.of("方块", "工具", "方块 - 副本"), categories(game));
        clickText(game, "方块 - 副本");
        assertTrue(has(game, "¥100"));
        menu(game, "方块 - 副本", "删除");
        assertEquals(List.of("方块", "工具"), categories(game));

        // Renaming keeps the category's entries.
        menu(game, "方块", "编辑");
        fill(game, 0, "建材");
        clickText(game, "保存名称");
        clickText(game, "建材");
        assertTrue(has(game, "¥100"));
        menu(game, "工具", "编辑");
        clickText(game, "删除此分类");
        assertEquals(List.of("建材"), categories(game));
        game.stop();
        assertEquals(Map.of("建材", List.of("diamond:100")), savedShop());
    }

    @Test
    void entriesAreEditedCopiedMovedAndDeleted() throws Exception {
        writeShop(run, """
            {"方块": [{"type": "minecraft:diamond", "trade_type": "buy", "price": 100},
              {"type": "minecraft:emerald", "trade_type": "buy", "price": 5},
              {"type": "minecraft:experience_bottle", "trade_type": "buy", "price": 5, "entry_type": "xp", "extra_data": "7"},
              {"type": "minecraft:paper", "trade_type": "buy", "price": 1, "entry_type": "command", "extra_data": "say hi"}]}""");
        Game game = Game.start(run);
        game.run("login Alex op");
        editModeOn(game);
        game.run("key K");
        // Each entry kind opens its own edit screen: items open the item picker, xp opens
        // AddXpScreen and commands open AddCommandScreen.
        menu(game, "minecraft:diamond", "编辑");
        assertEquals("ShopItemPickerScreen", screen(game));
        fill(game, 1, "120");
        clickText(game, "确认修改");
        assertTrue(has(game, "¥120"));
        menu(game, "minecraft:experience_bottle", "编辑");
        assertEquals("AddXpScreen", screen(game));
        fill(game, 0, "9");
        clickText(game, "保存");
        menu(game, "minecraft:paper", "编辑");
        assertEquals("AddCommandScreen", screen(game));
        fill(game, 0, "say hello");
        clickText(game, "保存");
        menu(game, "minecraft:emerald", "复制");
        // the copy (last) is a record equal to the original: its own menu moves it, not the original
        List<GuiGraphics.Frame.Item> emeralds = frame(game).visibleItems().stream()
            .filter(i -> i.id().equals("minecraft:emerald")).toList();
        GuiGraphics.Frame.Item copy = emeralds.get(emeralds.size() - 1);
        // Right-clicking the last emerald opens the copy's menu, which has no "move back" option
        // because it is last.
        game.run("click " + copy.centerX() + " " + copy.centerY() + " right");
        assertFalse(has(game, "向后移动"));
        // Order before the delete is diamond, emerald, xp, copy, paper; removing the diamond gives
        // the expected saved list.
        clickText(game, "向前移动");
        menu(game, "minecraft:diamond", "删除");
        game.stop();
        assertEquals(Map.of("方块", List.of("emerald:5", "experience_bottle:5:9", "emerald:5", "paper:1:say hello")),
            savedShop());
    }

    @Test
    void aTradeLimitSetInEditModeCountsTradesPerPlayer() throws Exception {
        writeShop(run, """
            {"方块": [{"type": "minecraft:gold_ingot", "trade_type": "buy", "price": 1}]}""");
        Game game = Game.start(run);
        // Each player gets 10 money; the op grants Bob's money while acting as Alex.
        game.run("login Alex op", "/syvelix eco give Alex 10", "login Bob", "as Alex", "/syvelix eco give Bob 10");
        editModeOn(game);
        game.run("key K");
        menu(game, "minecraft:gold_ingot", "交易限量");
        assertEquals("SetItemLimitScreen", screen(game));
        // A per-player limit of 2.
        clickText(game, "单人限制");
        fill(game, 0, "2");
        clickText(game, "确认");
        hover(game, "minecraft:gold_ingot");
        assertTrue(shows(game, "限量: 2  剩 2"));
        // Buying two uses up the whole limit.
        assertTrue(trade(game, "minecraft:gold_ingot", 2).contains("[Alex] Purchase successful!"));
        game.run("key K");
        // Clicking the sold-out item leaves the shop screen open.
        clickItem(game, "minecraft:gold_ingot");
        assertEquals("ShopScreen", screen(game));
        assertTrue(shows(game, "限量: 2  已售罄"));

        // without a limit anything goes; a new limit counts afresh
        menu(game, "minecraft:gold_ingot", "交易限量");
        // Without a limit, five purchases go through.
        clickText(game, "无限");
        clickText(game, "确认");
        assertTrue(trade(game, "minecraft:gold_ingot", 5).contains("[Alex] Purchase successful!"));
        game.run("key K");
        menu(game, "minecraft:gold_ingot", "交易限量");
        clickText(game, "单人限制");
        fill(game, 0, "3");
        clickText(game, "确认");
        hover(game, "minecraft:gold_ingot");
        // Neither the two earlier purchases nor the five unlimited ones count toward the new
        // limit.
        assertTrue(shows(game, "限量: 3  剩 3"));

        game.run("as Bob", "key K");
        // Bob's count is his own: he can buy all 3, and his balance drops from 10 to 7.
        assertTrue(trade(game, "minecraft:gold_ingot", 3).contains("[Bob] Purchase successful!"));
        assertTrue(game.run("/syvelix money").contains("[Bob] 余额: 7"));
        game.stop();
    }

    @Test
    void aPrerequisiteQuestIsPickedFromTheQuestList() throws Exception {
        writeShop(run, """
            {"方块": [{"type": "minecraft:diamond", "trade_type": "buy", "price": 100}]}""");
        Game game = Game.start(run);
        // Two quests in the same chapter, so the picker has to list both.
        game.run("login Alex op", "quest add 1A2B 主线 第一章 砍树", "quest add 3C4D 主线 第一章 挖矿");
        editModeOn(game);
        game.run("key K");
        menu(game, "minecraft:diamond", "前置任务");
        assertEquals("QuestPickerScreen", screen(game));
        assertTrue(has(game, "当前前置: 无"));
        clickText(game, "第一章");
        assertTrue(shows(game, "砍树") && shows(game, "挖矿"));
        // The search text "挖" hides the quest that does not match.
        fill(game, 0, "挖");
        assertFalse(shows(game, "砍树"));
        clickText(game, "挖矿");
        assertEquals("ShopScreen", screen(game));
        hover(game, "minecraft:diamond");
        assertTrue(shows(game, "前置任务: 挖矿"));

        menu(game, "minecraft:diamond", "前置任务");
        assertTrue(has(game, "当前前置: 挖矿"));
        // Clearing the prerequisite removes the tooltip line.
        clickText(game, "清除");
        hover(game, "minecraft:diamond");
        assertFalse(shows(game, "前置任务"));
        game.stop();
    }

    @Test
    void onlyOpsEditTheShop() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op", "login Bob");
        // A non-op's edit command is rejected at argument parsing.
        assertTrue(game.run("/syvelix adminshop edit").contains("[Bob] Incorrect argument for command"));
        game.run("as Alex");
        editModeOn(game);
        game.run("key K");
        addCategory(game, "方块");

        // the server checks too: another op takes Alex's op while his add-category screen is open
        clickText(game, "+ 添加分类");
        fill(game, 0, "工具");
        // A second op joins and removes Alex's op before he confirms; the server refuses the add.
        game.run("login Carol op", "/deop Alex", "as Alex");
        clickText(game, "添加");
        assertEquals(List.of("方块"), categories(game));

        // A non-op sees the category but none of the edit-mode controls.
        game.run("as Bob", "key K");
        assertEquals(List.of("方块"), categories(game));
        assertFalse(has(game, "[编辑模式]") || has(game, "+ 添加分类") || has(game, "+"));
        game.stop();
    }

    @Test
    void incompleteInputsSendNothing() throws Exception {
        Game game = Game.start(run);
        game.run("login Alex op");
        editModeOn(game);
        game.run("key K");
        // An empty category name adds nothing.
        addCategory(game, "");
        assertEquals(List.of(), categories(game));
        addCategory(game, "方块");

        clickText(game, "+");
        clickText(game, "指令");
        // A command entry with only a price, and then with a non-numeric price, stays on its
        // screen.
        fill(game, 1, "5");
        clickText(game, "保存");
        assertEquals("AddCommandScreen", screen(game));
        fill(game, 0, "say hi");
        fill(game, 1, "abc");
        clickText(game, "保存");
        assertEquals("AddCommandScreen", screen(game));
        clickText(game, "返回");

        clickText(game, "+");
        clickText(game, "经验");
        // An xp entry with no amount stays on its screen.
        fill(game, 1, "5");
        clickText(game, "保存");
        assertEquals("AddXpScreen", screen(game));
        clickText(game, "返回");

        clickText(game, "+");
        clickText(game, "物品");
        // Confirming without a chosen item stays in the picker.
        clickText(game, "确认添加");
        assertEquals("ShopItemPickerScreen", screen(game));
        clickText(game, "取消");
        assertEquals("ShopScreen", screen(game));
        assertTrue(frame(game).visibleItems().isEmpty());
        game.stop();
        assertEquals(Map.of("方块", List.of()), savedShop());
    }

    @Test
    void thePickerSortsAndTakesAnItemWithItsComponentsFromTheInventory() throws Exception {
        writeShop(run, "{\"方块\": []}");
        Game game = Game.start(run);
        game.run("login Alex op", "give minecraft:book[custom_name='\"Lucky\"']", "give minecraft:book",
            "/syvelix eco give Alex 20");
        editModeOn(game);
        game.run("key K");
        clickText(game, "+");
        clickText(game, "物品");
        // The default order and the name order put different items at index 3.
        assertEquals("minecraft:writable_book", frame(game).visibleItems().get(3).id());
        clickText(game, "排序:名称");
        assertTrue(has(game, "排序:ID"));
        assertEquals("minecraft:bread", frame(game).visibleItems().get(3).id());

        clickText(game, "打开背包选取");
        assertEquals("PlayerInventoryPickerScreen", screen(game));
        clickItem(game, "minecraft:book");
        // Picking from the inventory keeps the book's custom name and turns on strict matching.
        assertTrue(has(game, "严格匹配 (含NBT)") && has(game, "Lucky"));
        fill(game, 1, "7");
        clickText(game, "确认添加");
        assertTrue(trade(game, "minecraft:book", 1).contains("[Alex] Purchase successful!"));
        String held = game.run("inv").get(0);
        // The bought book keeps its components and stacks with the held one, making 2.
        assertTrue(held.startsWith("[Alex] * hotbar 0 (held): 2 minecraft:book") && held.endsWith("(Lucky)"), held);
        game.stop();
    }
}
