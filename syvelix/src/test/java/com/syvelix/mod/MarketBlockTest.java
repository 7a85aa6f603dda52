/*
 * Tests the market and stock blocks of the player shop through the `PlayerShopSteps` game helpers.
 * They check that a placed market faces the player, and that a plain use opens the shop screen
 * while a sneaking use opens the 90-slot inventory. They check the owner checks for other players,
 * the item restrictions on the receipt and bag slots, and the stock screen. They also check that
 * only stock in the market's chunk is sold, with a notice when the seller's chunk is not loaded.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvelix.mod.playershop.MarketBlock;
import com.syvelix.mod.playershop.MarketBlockEntity;
import com.syvelix.mod.playershop.MarketScreen;
import com.syvelix.mod.playershop.PlayerShopScreen;
import com.syvelix.mod.playershop.StockScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class MarketBlockTest extends PlayerShopSteps {
    @Test
    void marketFacesThePlayerIsClaimedByItsFirstClickAndOpensOnlyForItsOwner() throws Exception {
        run("face north");
        place("syvelix:market", ALEX_MARKET);
        // Facing north, the market is placed facing back toward the player, so FACING is SOUTH.
        assertEquals(Direction.SOUTH,
            game.host.server().overworld().getBlockState(ALEX_MARKET).getValue(MarketBlock.FACING));

        run("use " + at(ALEX_MARKET));
        assertInstanceOf(PlayerShopScreen.class, Minecraft.getInstance().screen);
        assertTrue(frame().showsText("My Shop") && frame().showsText("Balance"));
        hold(null);
        run("close", "sneak on", "use " + at(ALEX_MARKET), "sneak off");
        MarketScreen inventory = assertInstanceOf(MarketScreen.class, Minecraft.getInstance().screen);
        // 54 slots in the market plus the 36 slots of the player inventory (27 main slots and 9
        // hotbar slots).
        assertEquals(54 + 36, inventory.getMenu().slots.size());
        run("close");

        assertShown(run("as Bob", "use " + at(ALEX_MARKET)), "[Bob] (action bar) You are not the owner. Owner: Alex");
        assertShown(run("sneak on", "use " + at(ALEX_MARKET)), "[Bob] (action bar) Only the owner (Alex) can open this.");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void marketSlot52TakesOnlyTheReceiptBookAndSlot53OnlyACoinBag() throws Exception {
        place("syvelix:market", ALEX_MARKET);
        run("give minecraft:diamond", "give syvelix:coin_bag");
        hold(null);
        run("sneak on", "use " + at(ALEX_MARKET), "sneak off");
        // The diamond is offered first to the bag slot and then to the receipt slot, and both must
        // refuse it. It lands in slot 0, and only then is the coin bag placed into the bag slot.
        clickSlot(inventorySlotOf("minecraft:diamond"));
        clickSlot(MarketBlockEntity.BAG_SLOT);
        clickSlot(MarketBlockEntity.RECEIPT_BOOK_SLOT);
        clickSlot(0);
        clickSlot(inventorySlotOf("syvelix:coin_bag"));
        clickSlot(MarketBlockEntity.BAG_SLOT);
        run("close");

        MarketBlockEntity market = (MarketBlockEntity) game.host.server().overworld().getBlockEntity(ALEX_MARKET);
        assertTrue(market.getItem(0).is(item("minecraft:diamond")));
        assertTrue(market.getItem(MarketBlockEntity.RECEIPT_BOOK_SLOT).isEmpty());
        assertTrue(market.getItem(MarketBlockEntity.BAG_SLOT).is(item("syvelix:coin_bag")));
    }

    @Test
    void stockBlockIsClaimedByItsFirstClickAndOpensOnlyForItsOwner() throws Exception {
        place("syvelix:stock", ALEX_STOCK);
        stockUp(ALEX_STOCK, "minecraft:diamond", 5, false);
        // Stocking up moves all 5 diamonds out of Alex's inventory.
        assertEquals(0, count(game.host.player(), "minecraft:diamond"));

        run("use " + at(ALEX_STOCK));
        StockScreen stock = assertInstanceOf(StockScreen.class, Minecraft.getInstance().screen);
        assertTrue(stock.getMenu().getSlot(0).getItem().is(item("minecraft:diamond")));
        assertEquals(5, stock.getMenu().getSlot(0).getItem().getCount());
        assertTrue(frame().showsText("Stock - Alex"));
        run("close");

        assertShown(run("as Bob", "use " + at(ALEX_STOCK)), "[Bob] (action bar) You are not the owner. Owner: Alex");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void onlyStockInTheMarketsChunkCountsForTheShop() throws Exception {
        // x = 20 lies in chunk column 1 (20 >> 4), outside the chunk that the test treats as the
        // market's, so its 6 diamonds must not count.
        BlockPos farStock = new BlockPos(20, 64, 2);
        place("syvelix:stock", ALEX_STOCK);
        place("syvelix:stock", farStock);
        stockUp(ALEX_STOCK, "minecraft:diamond", 4, false);
        run("tp 20 64 4");
        stockUp(farStock, "minecraft:diamond", 6, false);
        assertEquals(0, count(game.host.player(), "minecraft:diamond"));
        run("tp 0.5 64 0.5");
        openShop(ALEX_MARKET);
        listForMoney("minecraft:diamond", 10, 1, null);
        run("close", "/syvelix eco give Bob 100", "as Bob");

        openShop(BOB_MARKET);
        clickText("Alex");
        clickItem("minecraft:diamond", true);
        assertTrue(frame().showsText("Stock: 4"), frame().tooltips.toString());
        // Ten units are asked for but only the 4 in-chunk diamonds exist. Bob pays 4 × 10 = 40,
        // leaving 100 − 40 = 60.
        trade(BOB_MARKET, "Alex", "minecraft:diamond", "×10");
        assertEquals(4, count(game.host.player("Bob"), "minecraft:diamond"));
        assertEquals(60, balance("Bob"));

        // With Alex logged out and Bob far away, the shop reports the unloaded chunk
        // ("处于未加载区块无法购买") rather than "Out of stock".
        run("logout Alex", "tp 1000 64 1000");
        openShop(new BlockPos(1000, 64, 1002));
        clickText("Alex");
        clickItem("minecraft:diamond", true);
        assertTrue(frame().showsText("处于未加载区块无法购买") && !frame().showsText("Out of stock"), frame().tooltips.toString());
    }
}
