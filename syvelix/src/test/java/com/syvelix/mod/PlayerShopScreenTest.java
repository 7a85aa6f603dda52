/*
 * Drives the player shop screen as a player would, through the PlayerShopSteps helpers that send
 * console actions and click whatever the last drawn frame shows. It checks both what the frame
 * draws and the entries stored in PlayerShopConfig. The tests cover the shop list (own shop first,
 * balance, search, shop name), listing money and barter entries, the admin blacklist, and the
 * right-click entry menu. Each test begins in the fresh game that PlayerShopSteps starts, with
 * Alex in front.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvelix.mod.playershop.PlayerShopConfig;
import com.syvelix.mod.shop.ShopEntry;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

import org.junit.jupiter.api.Test;

class PlayerShopScreenTest extends PlayerShopSteps {
    /**
     * Reads Alex's entries from PlayerShopConfig by his UUID, so assertions see the stored order
     * and fields rather than the drawn screen; the index-based checks below rely on that order
     * following the order of listing.
     */
    private List<ShopEntry> alexEntries() {
        return PlayerShopConfig.getShop(game.host.player("Alex").getUUID()).items();
    }

    @Test
    void shopScreenShowsEveryShopOwnFirstWithEntriesStockBalanceSearchAndName() throws Exception {
        // A stock block holding six diamonds is what later makes the diamond entry report "Stock:
        // 6" to Bob.
        place("syvelix:stock", ALEX_STOCK);
        stockUp(ALEX_STOCK, "minecraft:diamond", 6, false);
        openShop(ALEX_MARKET);
        listForMoney("minecraft:diamond", 50, 1, null);
        nameShop("Alex Goods");
        // Alex, an op, gives Bob 300 coins, so Bob's screen has a known balance to show as ¥300.
        run("close", "/syvelix eco give Bob 300", "as Bob");

        openShop(BOB_MARKET);
        GuiGraphics.Frame f = frame();
        // Bob's own shop must be drawn above Alex's named shop; comparing the y positions of the
        // two texts checks the order.
        assertTrue(f.findText("My Shop").get().y() < f.findText("Alex Goods").get().y());
        assertTrue(f.showsText("¥300") && f.showsText("Enter a shop name"));
        clickText("Alex Goods");
        // Viewing someone else's shop shows its ¥50 entry but neither the name box nor the "+"
        // cell, which appear only on the viewer's own shop.
        assertTrue(frame().showsText("¥50") && !frame().showsText("Enter a shop name") && !frame().showsText("+"));
        clickItem("minecraft:diamond", true);
        // The tooltips are passed as the failure message, so a failing run shows what was drawn as
        // tooltips.
        assertTrue(frame().showsText("Stock: 6"), frame().tooltips.toString());

        clickText("Search...");
        run("type emer");
        assertFalse(frame().findItem("minecraft:diamond").isPresent());
        // Four backspaces remove "emer" before "dia" is typed, so the diamond reappears only
        // through the new search text.
        run("press backspace", "press backspace", "press backspace", "press backspace", "type dia");
        assertTrue(frame().findItem("minecraft:diamond").isPresent());

        run("as Alex");
        openShop(ALEX_MARKET);
        clickText("Clear");
        run("as Bob");
        openShop(BOB_MARKET);
        assertFalse(frame().showsText("Alex Goods"));
        // findText matches any drawn text containing "Alex", so once the custom name is cleared,
        // the list still shows an entry with the owner's name.
        assertTrue(frame().findText("Alex").isPresent());
    }

    @Test
    void ownerListsMoneyAndBarterEntriesFromTheItemGridAndTheInventory() throws Exception {
        openShop(ALEX_MARKET);
        listForMoney("minecraft:diamond", 50, 2, "Shiny");
        listBarter("minecraft:emerald", 3, "minecraft:gold_ingot");
        // The apple goes into Alex's inventory so that the picker's Inventory tab has something to
        // choose.
        run("give minecraft:apple");
        clickText("+");
        clickText("Inventory");
        clickItem("minecraft:apple", false);
        clickText("Enter price");
        run("type 5");
        clickText("Add");

        assertTrue(frame().showsText("¥50") && frame().showsText("Emerald") && frame().showsText("¥5"));
        List<ShopEntry> entries = alexEntries();
        assertEquals(3, entries.size());
        ShopEntry money = entries.get(0);
        // A grid pick gives entry type "item" with strictMatch false; quantity 2 and the custom
        // name "Shiny" come from the boxes filled by listForMoney.
        assertEquals("minecraft:diamond 50 2 Shiny item false", money.itemId() + " " + money.price() + " "
            + money.quantity() + " " + money.customName() + " " + money.entryType() + " " + money.strictMatch());
        ShopEntry barter = entries.get(1);
        // In a barter, the good is stored as itemId with quantity 1, and the offered items are
        // stored as barterItemId and barterItemQty.
        assertEquals("barter minecraft:gold_ingot 1 for minecraft:emerald 3", barter.entryType() + " "
            + barter.itemId() + " " + barter.quantity() + " for " + barter.barterItemId() + " " + barter.barterItemQty());
        // An item picked from the inventory is stored with strictMatch true, unlike the grid picks
        // above.
        assertEquals("minecraft:apple 5 true", entries.get(2).itemId() + " " + entries.get(2).price() + " "
            + entries.get(2).strictMatch());
    }

    @Test
    void blacklistedItemsAreRefusedAsGoodsAndAsBarterOffers() throws Exception {
        // The blacklist is given the bare name "emerald", yet it blocks minecraft:emerald as a
        // good and as a barter offer.
        run("/syvelix blacklist add emerald");
        openShop(ALEX_MARKET);
        // The exact console line Alex gets when a listing is refused; both listing paths below
        // must print it.
        String refused = "[Alex] 该物品已被管理员加入黑名单，无法添加为商品";
        assertShown(listForMoney("minecraft:emerald", 5, 1, null), refused);
        assertShown(listBarter("minecraft:emerald", 1, "minecraft:gold_ingot"), refused);
        // A refused listing must store nothing.
        assertTrue(alexEntries().isEmpty());

        run("/syvelix blacklist remove emerald");
        // The shop is reopened after the blacklist change before the same listing is tried again,
        // and this time it is stored.
        openShop(ALEX_MARKET);
        listForMoney("minecraft:emerald", 5, 1, null);
        assertEquals(1, alexEntries().size());
    }

    @Test
    void rightClickingAnEntryEditsCopiesMovesAndDeletesThatEntry() throws Exception {
        openShop(ALEX_MARKET);
        listForMoney("minecraft:diamond", 50, 1, null);
        listForMoney("minecraft:apple", 5, 1, null);
        clickItem("minecraft:diamond", true);
        clickText("Copy");
        List<GuiGraphics.Frame.Item> diamonds = frame().visibleItems().stream()
            .filter(i -> i.id().equals("minecraft:diamond")).toList();
        // The copy is appended after the existing entries, so the last drawn diamond icon is the
        // copy.
        GuiGraphics.Frame.Item copy = diamonds.get(diamonds.size() - 1);
        run("click " + copy.centerX() + " " + copy.centerY() + " right");
        // Only "Move Up" is offered, which confirms that the right-clicked copy is the last entry.
        assertTrue(frame().showsText("Move Up") && !frame().showsText("Move Down"));
        clickText("Edit Item");
        // The price box is found by its current text "50", because the edit form opens with the
        // copied price already filled in.
        GuiGraphics.Frame.Widget price = frame().widgets.stream()
            .filter(w -> w.widget() instanceof EditBox box && box.getValue().equals("50")).findFirst().get();
        run("click " + (int) (price.x() + price.width() / 2) + " " + (int) (price.y() + price.height() / 2),
            "press end", "press backspace", "press backspace", "type 70");
        clickText("Save");
        // The entries are now diamond 50, apple 5, diamond 70. Moving the apple down gives diamond
        // 50, diamond 70, apple. Moving the first drawn diamond (the 50) down gives diamond 70,
        // diamond 50, apple. Deleting the apple leaves the two diamonds asserted below.
        clickItem("minecraft:apple", true);
        clickText("Move Down");
        clickItem("minecraft:diamond", true);
        clickText("Move Down");
        clickItem("minecraft:apple", true);
        clickText("Delete");

        assertEquals(List.of("minecraft:diamond 70", "minecraft:diamond 50"),
            alexEntries().stream().map(e -> e.itemId() + " " + e.price()).toList());
    }
}
