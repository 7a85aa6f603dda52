package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.ScreenActions;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Player shop tests start the host with Alex (an op) and Bob logged in, Alex in front, and act as a player does:
 * console actions and clicks on what the screen drew.
 */
abstract class PlayerShopSteps {
    static final BlockPos ALEX_MARKET = new BlockPos(2, 64, 2);
    static final BlockPos ALEX_STOCK = new BlockPos(3, 64, 2);
    static final BlockPos BOB_MARKET = new BlockPos(-2, 64, -2);

    @TempDir
    Path runDir;
    Game game;

    @BeforeEach
    void startWithTwoPlayers() throws Exception {
        game = Game.start(runDir);
        game.run("login Alex op", "login Bob", "as Alex");
    }

    @AfterEach
    void stopTheGame() throws Exception {
        game.stop();
    }

    static GuiGraphics.Frame frame() {
        return ScreenActions.lastFrame();
    }

    static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    List<String> run(String... lines) throws Exception {
        return game.run(lines);
    }

    /** Clicks the middle of the first drawn text containing {@code text}. */
    List<String> clickText(String text, boolean right) throws Exception {
        GuiGraphics.Frame.Text t = frame().findText(text)
            .orElseThrow(() -> new AssertionError("no \"" + text + "\" on " + Minecraft.getInstance().screen));
        return run("click " + t.centerX() + " " + t.centerY() + (right ? " right" : ""));
    }

    List<String> clickText(String text) throws Exception {
        return clickText(text, false);
    }

    /** Clicks the first drawn icon of the item. */
    List<String> clickItem(String id, boolean right) throws Exception {
        GuiGraphics.Frame.Item i = frame().findItem(id)
            .orElseThrow(() -> new AssertionError("no " + id + " on " + Minecraft.getInstance().screen));
        return run("click " + i.centerX() + " " + i.centerY() + (right ? " right" : ""));
    }

    /** Clicks a slot of the open container screen. */
    void clickSlot(int index) throws Exception {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        Slot slot = screen.getMenu().slots.get(index);
        run("click " + (screen.getGuiLeft() + slot.x + 8) + " " + (screen.getGuiTop() + slot.y + 8));
    }

    /** The slot of the open container screen showing the item in the player's own inventory. */
    static int inventorySlotOf(String id) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        for (Slot slot : screen.getMenu().slots) {
            if (slot.container instanceof Inventory && slot.getItem().is(item(id))) return slot.index;
        }
        throw new AssertionError("no " + id + " in the inventory");
    }

    /** Selects the first hotbar slot holding the item, or (id null) the last empty one. */
    void hold(String id) throws Exception {
        Inventory inv = game.host.player().getInventory();
        for (int i = 0; i < 9; i++) {
            int slot = id == null ? 8 - i : i;
            if (id == null ? inv.getItem(slot).isEmpty() : inv.getItem(slot).is(item(id))) {
                run("hold " + slot);
                return;
            }
        }
        throw new AssertionError("no hotbar slot for " + id);
    }

    void place(String id, BlockPos pos) throws Exception {
        run("give " + id);
        hold(id);
        run("place " + at(pos));
    }

    /** Opens the player shop screen from the player's market, placing the market first if it is not there. */
    void openShop(BlockPos market) throws Exception {
        if (game.host.player().level().getBlockState(market).isAir()) place("syvelix:market", market);
        run("close", "use " + at(market));
    }

    /** Puts items into a stock (or, sneaking, a market) block, shift-clicking them in from the inventory. */
    void stockUp(BlockPos block, String id, int count, boolean market) throws Exception {
        run("give " + id + " " + count);
        hold(null);
        run("sneak " + (market ? "on" : "off"), "use " + at(block), "sneak on");
        clickSlot(inventorySlotOf(id));
        run("sneak off", "close");
    }

    /** On the player shop screen showing the own shop: lists an item for money through the "+" cell's picker. */
    List<String> listForMoney(String id, int price, int quantity, String name) throws Exception {
        clickText("+");
        clickItem(id, false);
        clickText("Enter price");
        run("type " + price);
        if (quantity > 1) {
            clickText("Enter quantity");
            run("type " + quantity);
        }
        if (name != null) {
            clickText("Custom name");
            run("type " + name);
        }
        return clickText("Add");
    }

    /** On the player shop screen showing the own shop: lists a barter of {@code offerQty} offer items for one good. */
    List<String> listBarter(String offer, int offerQty, String goods) throws Exception {
        clickText("+");
        clickText("Money");
        clickItem(offer, false);
        clickText("Enter quantity");
        run("type " + offerQty);
        clickText("Confirm");
        clickItem(goods, false);
        return clickText("Add");
    }

    /** Names the shop shown on the player shop screen (the player's own) with its name box and "Set". */
    void nameShop(String name) throws Exception {
        clickText("Enter a shop name");
        run("type " + name);
        clickText("Set");
    }

    /** From the player's own market: picks a shop in the list, an entry, a quantity button and confirms. */
    List<String> trade(BlockPos ownMarket, String shop, String id, String quantityButton) throws Exception {
        openShop(ownMarket);
        clickText(shop);
        clickItem(id, false);
        clickText(quantityButton);
        return clickText("Confirm");
    }

    static int count(ServerPlayer player, String id) {
        int n = 0;
        for (ItemStack s : player.getInventory().items) if (s.is(item(id))) n += s.getCount();
        return n;
    }

    /** The player's balance as /syvelix money shows it (the player comes to the front). */
    int balance(String name) throws Exception {
        List<String> out = run("as " + name, "/syvelix money");
        for (String line : out) {
            if (line.startsWith("[" + name + "] 余额: ")) return Integer.parseInt(line.substring(line.indexOf(": ") + 2));
        }
        throw new AssertionError(out.toString());
    }

    static void assertShown(List<String> out, String line) {
        assertTrue(out.contains(line), () -> "expected " + line + " in " + out);
    }
}
