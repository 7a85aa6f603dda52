/*
 * Checks that the admin shop can tie an entry to a quest, either added by console or listed in
 * config/ftbquests/quests.txt, and hide that entry from players who have not completed the quest.
 * Each test writes syvelix_shop.json into a fresh temporary run directory, starts the game through
 * Game, drives it with console lines and checks the printed lines. It then stops the game so the
 * shop file can be read back. Quest ids are hex in the quest list and decimal in the shop file.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtbQuestsTest {
    /**
     * Lines the console prints for the first grid slot, drawn at (288,134); clicks at (292,138)
     * land inside that slot.
     */
    private static final String DIAMOND = "* item (288,134) minecraft:diamond x1";
    private static final String BREAD = "* item (365,134) minecraft:bread x1";

    @TempDir
    Path run;

    /**
     * Resolved against the temporary run directory, so each test starts with its own shop file.
     */
    private Path shopFile() {
        return run.resolve("config/SyveLix/syvelix_shop.json");
    }

    private void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Matches a whole printed line, prefixed by the player's name in brackets.
     */
    private static boolean shows(List<String> out, String player, String line) {
        return out.contains("[" + player + "] " + line);
    }

    /** Whether the texts appear in this order, each in a line after the previous one's. */
    private static boolean inOrder(List<String> out, String... texts) {
        // Trace with out [a, b]: asking a then b finds a at 0 and b at 1, so the result is true;
        // asking b then a leaves at at 2 after b, so the search for a stops at the list's size and
        // returns false.
        int at = 0;
        for (String text : texts) {
            while (at < out.size() && !out.get(at).contains(text)) at++;
            // The post-increment moves the search past the line just matched, so one line can't
            // satisfy two texts.
            if (at++ == out.size()) return false;
        }
        return true;
    }

    @Test
    void anOpPicksAQuestAndTheEntryStaysHiddenFromOthersUntilTheyCompleteIt() throws Exception {
        write(shopFile(), """
            {"Tools": [{"type": "minecraft:diamond", "trade_type": "buy", "price": 5},
                       {"type": "minecraft:bread", "trade_type": "buy", "price": 3}]}""");
        Game game = Game.start(run);
        // Alex is op and right-clicks the diamond slot in edit mode; the two further clicks reach
        // the quest picker, which puts each group under a dashed header and indents each title
        // under its chapter.
        List<String> out = game.run("login Alex op", "login Bob", "as Alex",
            "quest add 1A2B Story \"Chapter One\" Find the cave", "quest add 3E4F Side Farming Plant wheat",
            "/syvelix adminshop edit", "/syvelix adminshop open", "click 292 138 right", "click 305 193",
            "click 300 186", "screen");
        assertTrue(out.contains("[Alex] * screen QuestPickerScreen \"选择前置任务\" 960x540"), out.toString());
        assertTrue(inOrder(out, "—Story—", "Chapter One", "   Find the cave", "—Side—", "Farming"), out.toString());

        // The click at y 202 picks quest 1A2B; Bob then opens the shop outside edit mode.
        out = game.run("click 300 202", "/syvelix adminshop edit", "close", "as Bob", "/syvelix adminshop open", "screen");
        // With the diamond hidden, bread moves up into the first slot at (288,134).
        assertTrue(shows(out, "Bob", "* item (288,134) minecraft:bread x1"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.contains("minecraft:diamond")), out.toString());

        // Completing the quest is enough once the shop is reopened: the diamond comes back.
        out = game.run("quest complete Bob 1A2B", "close", "/syvelix adminshop open", "screen");
        assertTrue(shows(out, "Bob", DIAMOND), out.toString());
        game.stop();
        // 1A2B in hex is 6699 in decimal (4096 + 2560 + 32 + 11), the form the entry stores.
        assertTrue(Files.readString(shopFile()).contains("\"required_quest_id\": 6699"));
    }

    @Test
    void aQuestInNoGroupIsPickedAndItsLongIdStillHidesTheEntryAfterARestart() throws Exception {
        write(shopFile(), """
            {"Tools": [{"type": "minecraft:diamond", "trade_type": "buy", "price": 5}]}""");
        // The group "-" puts the quest in no group, so the picker shows its chapter Deep with no
        // dashed header; sixteen hex digits led by 7 still fit a signed long.
        write(run.resolve("config/ftbquests/quests.txt"), "7A3F9C1B2D4E5F61 - Deep \"Dig deep\"\n");
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "/syvelix adminshop edit", "key K", "click 292 138 right",
            "click 305 193", "click 300 186", "screen");
        assertTrue(inOrder(out, "Deep", "   Dig deep"), out.toString());
        // The second edit command runs after the pick and before stopping, so the restarted game
        // reads the prerequisite from the file.
        game.run("click 300 202", "/syvelix adminshop edit");
        game.stop();

        // Bob never completed the quest, so the restarted game must still hide the entry from him.
        game = Game.start(run);
        out = game.run("login Bob", "key K", "screen");
        assertFalse(out.stream().anyMatch(l -> l.contains("minecraft:diamond")), out.toString());
        game.stop();
    }

    @Test
    void questNamesComeFromFtbQuestsAndAnUntitledQuestIsNamedByItsId() throws Exception {
        // the entry names its quest only by id: the name is filled in from FTB Quests when the shop is opened
        write(shopFile(), """
            {"Tools": [{"type": "minecraft:diamond", "trade_type": "buy", "price": 5, "required_quest_id": 6699}]}""");
        // 5A5A has a chapter but no title, so the picker lists it by its id.
        write(run.resolve("config/ftbquests/quests.txt"), "1A2B Story \"Chapter One\" Find the cave\n5A5A Story \"Chapter One\"\n");
        Game game = Game.start(run);
        // The scroll puts the mouse over the diamond slot, so the next screen dump includes its
        // tooltip with the quest name.
        List<String> out = game.run("login Alex op", "/syvelix adminshop edit", "/syvelix adminshop open",
            "scroll 292 138 0", "screen", "click 292 138 right", "click 305 193", "click 300 186", "screen");
        assertTrue(shows(out, "Alex", "* tooltip (292,138): \"Diamond\" | \"¥5 → Diamond\" | \"前置任务: Find the cave\""),
            out.toString());
        // Inside the picker the current prerequisite is shown by name above the list.
        assertTrue(shows(out, "Alex", "* text (280,126) #88FF88 \"当前前置: Find the cave\""), out.toString());
        assertTrue(inOrder(out, "   Find the cave", "   5A5A"), out.toString());
        game.run("/syvelix adminshop edit");
        game.stop();
        // The name filled in when the shop was opened is written back with the id.
        assertTrue(Files.readString(shopFile()).contains("\"required_quest_name\": \"Find the cave\""));
    }

    @Test
    void aPlayerWhoIsNoLongerOpGetsNoQuestListAndSetsNoPrerequisite() throws Exception {
        write(shopFile(), """
            {"Tools": [{"type": "minecraft:diamond", "trade_type": "buy", "price": 5}]}""");
        write(run.resolve("config/ftbquests/quests.txt"), "1A2B Story \"Chapter One\" Find the cave\n");
        Game game = Game.start(run);
        // Alex loses op while the picker is open, then picks and reopens the picker.
        List<String> out = game.run("login Alex op", "/syvelix adminshop edit", "key K", "click 292 138 right",
            "click 305 193", "click 300 186", "/deop Alex", "click 300 202", "click 292 138 right", "click 305 193",
            "screen");
        // The reopened picker only shows its waiting text and no quest title, so nothing can be
        // picked.
        assertTrue(shows(out, "Alex", "* text (283,169) #AAAAAA \"正在获取任务列表...\""), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.contains("Find the cave")), out.toString());
        // Alex is no longer op, so Carl, a new op, runs the edit command before the stop; the
        // saved file holds no prerequisite field.
        game.run("login Carl op", "/syvelix adminshop edit");
        game.stop();
        assertFalse(Files.readString(shopFile()).contains("required_quest"));
    }

    @Test
    void anUnknownQuestHidesNothingAndEditModeShowsEveryEntry() throws Exception {
        write(shopFile(), """
            {"Tools": [{"type": "minecraft:diamond", "trade_type": "buy", "price": 5, "required_quest_id": 6699},
                       {"type": "minecraft:bread", "trade_type": "buy", "price": 3, "required_quest_id": 1234567}]}""");
        write(run.resolve("config/ftbquests/quests.txt"), "1A2B Story \"Chapter One\" Find the cave\n");
        Game game = Game.start(run);
        List<String> out = game.run("login Alex op", "login Bob", "/syvelix adminshop open", "screen");
        assertTrue(shows(out, "Bob", "* item (288,134) minecraft:bread x1"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.contains("minecraft:diamond")), out.toString());

        // Edit mode turned on by Alex changes Bob's view too: every entry shows, whatever its
        // prerequisite.
        out = game.run("as Alex", "/syvelix adminshop edit", "as Bob", "close", "/syvelix adminshop open", "screen");
        assertTrue(shows(out, "Bob", DIAMOND) && shows(out, "Bob", BREAD), out.toString());
        // Alex runs the edit command again before stopping.
        game.run("as Alex", "/syvelix adminshop edit");
        game.stop();
    }
}
