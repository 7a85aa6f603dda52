package com.syvelix.mod;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.ScreenActions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** Test helper for the admin shop tests: the shop file, and clicks on what the open screen drew. */
final class ShopSteps {
    private ShopSteps() {
    }

    /** Writes the global admin shop file an admin would edit before starting the server. */
    static void writeShop(Path run, String json) throws Exception {
        // Relative to the run directory; the ViScriptShop and no-mods tests write this same path
        // by hand, so it must match where the mod reads the shop file.
        Path file = run.resolve("config/SyveLix/syvelix_shop.json");
        // A fresh @TempDir has no config folder, and writeString fails without its parent.
        Files.createDirectories(file.getParent());
        Files.writeString(file, json, StandardCharsets.UTF_8);
    }

    static String readFile(Path file) throws Exception {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** The open screen's class name, or "none". */
    static String screen(Game game) {
        Screen screen = game.host.minecraft().screen;
        return screen == null ? "none" : screen.getClass().getSimpleName();
    }

    /**
     * Renders a new frame on every call, so each check sees the screen as it is after the last
     * command.
     */
    static GuiGraphics.Frame frame(Game game) {
        return ScreenActions.render(game.host.minecraft());
    }

    /** Whether the open screen shows a text exactly so. */
    static boolean has(Game game, String text) {
        return frame(game).visibleTexts().stream().anyMatch(t -> t.text().equals(text));
    }

    /** Whether a text or tooltip line contains the part. */
    static boolean shows(Game game, String part) {
        return frame(game).showsText(part);
    }

    /** The texts of the shop's category list (left panel, between its title and the balance), top to bottom. */
    static List<String> categories(Game game) {
        List<String> names = new ArrayList<>();
        for (GuiGraphics.Frame.Text t : frame(game).visibleTexts()) {
            // A text counts only if it lies inside the left panel's box and has the category
            // colour. Panel texts in other colours and same-coloured texts elsewhere are left out.
            // Order is the drawn order.
            if (t.x() < 240 && t.y() > 90 && t.y() < 400 && t.color() == 0xFF88CCFF) names.add(t.text());
        }
        return names;
    }

    static List<String> clickText(Game game, String text) throws Exception {
        return clickText(game, text, false);
    }

    /** Clicks the middle of the first drawn text equal to {@code text} (else the first containing it). */
    static List<String> clickText(Game game, String text, boolean right) throws Exception {
        List<GuiGraphics.Frame.Text> texts = frame(game).visibleTexts();
        // An exact match is tried first, so a short label such as "添加" is not taken for a longer
        // text that contains it, such as "+ 添加分类".
        GuiGraphics.Frame.Text t = texts.stream().filter(x -> x.text().equals(text)).findFirst()
            .or(() -> texts.stream().filter(x -> x.text().contains(text)).findFirst())
            .orElseThrow(() -> new AssertionError("no text \"" + text + "\" on " + screen(game)));
        return game.run("click " + t.centerX() + " " + t.centerY() + (right ? " right" : ""));
    }

    static List<String> clickItem(Game game, String id) throws Exception {
        return clickItem(game, id, false);
    }

    /** Clicks the first drawn icon of the item. */
    static List<String> clickItem(Game game, String id, boolean right) throws Exception {
        GuiGraphics.Frame.Item i = frame(game).findItem(id)
            .orElseThrow(() -> new AssertionError("no item " + id + " on " + screen(game)));
        return game.run("click " + i.centerX() + " " + i.centerY() + (right ? " right" : ""));
    }

    /** Clicks the n-th edit box of the open screen, clears it and types the text. */
    static List<String> fill(Game game, int n, String text) throws Exception {
        EditBox box = null;
        for (GuiEventListener child : game.host.minecraft().screen.children()) {
            // n counts down over edit boxes only, in children() order, and the box is taken when
            // it reaches 0. Later boxes never match because n is negative by then. With n = 1 the
            // second box is taken.
            if (child instanceof EditBox b && n-- == 0) box = b;
        }
        if (box == null) throw new AssertionError("no such edit box on " + screen(game));
        GuiGraphics.Frame.Widget w = frame(game).findWidget(box).orElseThrow();
        // The centre click focuses the box, and "press end" moves the cursor past the last
        // character so the backspaces below remove the whole value.
        List<String> out = new ArrayList<>(game.run("click " + (int) (w.x() + w.width() / 2) + " "
            + (int) (w.y() + w.height() / 2), "press end"));
        // One backspace per character of the current value; an empty box gets none.
        for (int i = box.getValue().length(); i > 0; i--) out.addAll(game.run("press backspace"));
        // An empty text leaves the box cleared and sends no "type".
        if (!text.isEmpty()) out.addAll(game.run("type " + text));
        return out;
    }

    /** Clicks an entry of the open shop, sets the quantity (unless 1) and confirms the trade. */
    static List<String> trade(Game game, String item, int quantity) throws Exception {
        clickItem(game, item);
        if (!screen(game).equals("TradeConfirmScreen")) throw new AssertionError("no confirm screen for " + item);
        // The quantity is the confirm screen's first edit box, and it is left as shown for 1.
        if (quantity != 1) fill(game, 0, String.valueOf(quantity));
        return clickText(game, "Confirm");
    }

    /** Moves the mouse over a drawn item (a scroll of 0), so the screen shows its tooltip. */
    static void hover(Game game, String id) throws Exception {
        GuiGraphics.Frame.Item i = frame(game).findItem(id).orElseThrow();
        // A zero scroll moves the pointer without scrolling anything, so the item under it gets
        // its tooltip drawn.
        game.run("scroll " + i.centerX() + " " + i.centerY() + " 0");
    }

    /** Adds a category through the edit mode's "+ 添加分类" screen. */
    static void addCategory(Game game, String name) throws Exception {
        clickText(game, "+ 添加分类");
        fill(game, 0, name);
        clickText(game, "添加");
    }

    /** Turns the shop's edit mode on (it is the server's, and stays as the last test left it). */
    static List<String> editModeOn(Game game) throws Exception {
        List<String> out = game.run("/syvelix adminshop edit");
        // The command toggles. If the first reply contains "已关闭", edit mode was already on and has
        // just been switched off, so a second call turns it back on.
        return out.stream().anyMatch(l -> l.contains("已关闭")) ? game.run("/syvelix adminshop edit") : out;
    }

    /** Right-clicks a shop cell (by item) or category (by text) and picks an option of its menu. */
    static List<String> menu(Game game, String itemOrCategory, String option) throws Exception {
        // Item ids carry a namespace colon, as in "minecraft:diamond". A category name containing
        // a colon would be looked up as an item.
        if (itemOrCategory.contains(":")) clickItem(game, itemOrCategory, true);
        else clickText(game, itemOrCategory, true);
        return clickText(game, option);
    }
}
