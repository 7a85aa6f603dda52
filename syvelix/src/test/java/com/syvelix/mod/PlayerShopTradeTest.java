/*
 * Tests trades with another player's market through the `PlayerShopSteps` helpers. Before each
 * test Alex stocks 6 diamonds and 2 gold ingots and lists two diamonds for 50 and a barter of 3
 * emeralds for one gold ingot, and Bob places his own market. The tests check the goods, balances,
 * the last page of the receipt book in Alex's market, and shop stats. They cover capping at the
 * stock, payment to an offline seller on return, offer items dropped at the market when no slot is
 * free, and refusals that move nothing.
 */
package com.syvelix.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvelix.mod.playershop.MarketBlockEntity;
import com.syvelix.mod.playershop.PlayerShopConfig;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.WrittenBookContent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlayerShopTradeTest extends PlayerShopSteps {
    /** Alex's shop: 6 diamonds and 2 gold ingots in the stock; a pair of diamonds for 50, 3 emeralds for a gold ingot. */
    @BeforeEach
    void alexsShop() throws Exception {
        place("syvelix:stock", ALEX_STOCK);
        stockUp(ALEX_STOCK, "minecraft:diamond", 6, false);
        stockUp(ALEX_STOCK, "minecraft:gold_ingot", 2, false);
        openShop(ALEX_MARKET);
        listForMoney("minecraft:diamond", 50, 2, null);
        listBarter("minecraft:emerald", 3, "minecraft:gold_ingot");
        run("close", "as Bob");
        place("syvelix:market", BOB_MARKET);
    }

    private MarketBlockEntity alexMarket() {
        return (MarketBlockEntity) game.host.server().overworld().getBlockEntity(ALEX_MARKET);
    }

    /**
     * Takes the receipt book from Alex's market and reads its last page. The test expects a
     * written book in that slot, since a missing component would leave `book` null.
     */
    private String lastReceipt() {
        WrittenBookContent book = alexMarket().getItem(MarketBlockEntity.RECEIPT_BOOK_SLOT)
            .get(DataComponents.WRITTEN_BOOK_CONTENT);
        return book.pages().get(book.pages().size() - 1).raw().getString();
    }

    @Test
    void buyingFromAnOnlineSellerMovesGoodsMoneyReceiptAndStats() throws Exception {
        run("as Alex", "/syvelix eco give Bob 200", "as Bob");
        // One unit is two diamonds for 50, so Bob goes from 200 to 150 and Alex from 0 to 50.
        assertShown(trade(BOB_MARKET, "Alex", "minecraft:diamond", "×1"), "[Bob] Purchase successful!");
        assertEquals(2, count(game.host.player("Bob"), "minecraft:diamond"));
        assertEquals(150, balance("Bob"));
        assertEquals(50, balance("Alex"));
        assertTrue(lastReceipt().contains("Bob 从 Market - Alex 购买了 Diamond x1，消耗 50 金币"), lastReceipt());
        assertEquals(new PlayerShopConfig.ShopStats(50, 1), PlayerShopConfig.getStats(game.host.player().getUUID()));
    }

    @Test
    void barterSwapsTheOfferForGoodsUpToTheStock() throws Exception {
        run("give minecraft:emerald 12");
        // Ten units are asked for, but the stock holds only 2 gold ingots. Bob gives 2 × 3 = 6 of
        // his 12 emeralds, keeps 6, and the 6 go into Alex's market.
        assertShown(trade(BOB_MARKET, "Alex", "minecraft:gold_ingot", "×10"), "[Bob] Trade successful!");
        ServerPlayer bob = game.host.player("Bob");
        assertEquals(2, count(bob, "minecraft:gold_ingot"));
        assertEquals(6, count(bob, "minecraft:emerald"));
        assertTrue(alexMarket().getItem(0).is(item("minecraft:emerald")));
        assertEquals(6, alexMarket().getItem(0).getCount());
        assertTrue(lastReceipt().contains("用 Emerald x6 换取了 Gold Ingot x2"), lastReceipt());
        assertEquals(0, balance("Bob"));
    }

    @Test
    void anOfferThatFitsNowhereWhileTheSellerIsAwayStaysAtTheMarket() throws Exception {
        for (Container box : List.of(alexMarket(), (Container) game.host.server().overworld().getBlockEntity(ALEX_STOCK))) {
            // In the market only the slots below the receipt book slot hold goods. In the stock
            // every slot counts.
            int goodsSlots = box instanceof MarketBlockEntity ? MarketBlockEntity.RECEIPT_BOOK_SLOT : box.getContainerSize();
            for (int i = 0; i < goodsSlots; i++) {
                if (box.getItem(i).isEmpty()) box.setItem(i, new ItemStack(item("minecraft:dirt"), 64));
            }
        }
        run("logout Alex", "as Bob", "give minecraft:emerald 3");
        assertShown(trade(BOB_MARKET, "Alex", "minecraft:gold_ingot", "×1"), "[Bob] Trade successful!");
        assertEquals(1, count(game.host.player("Bob"), "minecraft:gold_ingot"));
        assertEquals(0, count(game.host.player("Bob"), "minecraft:emerald"));
        // With every goods slot full and Alex offline, Bob's 3 emeralds are left in the world near
        // the market, where Alex picks them up.
        assertShown(run("login Alex", "tp 3 64 3", "pickup"), "[Alex] * picked up 3 minecraft:emerald (Emerald)");
    }

    @Test
    void anOfflineSellersEarningsArePaidWhenTheyComeBack() throws Exception {
        run("as Alex", "/syvelix eco give Bob 500", "logout Alex", "as Bob");
        // Ten units are asked for, but 6 diamonds make 3 units of 2, so Bob pays 3 × 50 = 150 and
        // keeps 350.
        assertShown(trade(BOB_MARKET, "Alex", "minecraft:diamond", "×10"), "[Bob] Purchase successful!");
        assertEquals(6, count(game.host.player("Bob"), "minecraft:diamond"));
        assertEquals(350, balance("Bob"));

        run("login Alex op", "tp 1 64 1");
        // The 150 is paid out within two ticks of Alex logging back in.
        assertShown(run("tick 2"), "[Alex] (action bar) Offline earnings: 150 coins");
        assertEquals(150, balance("Alex"));
    }

    @Test
    void aTradeFailsWithoutMoneyStockOrOfferItemsAndMovesNothing() throws Exception {
        run("as Alex", "/syvelix eco give Bob 40", "as Bob");
        // 40 is below the 50 of one unit, and Bob has no emeralds for the barter.
        assertShown(trade(BOB_MARKET, "Alex", "minecraft:diamond", "×1"), "[Bob] Not enough money.");
        assertShown(trade(BOB_MARKET, "Alex", "minecraft:gold_ingot", "×1"), "[Bob] Not enough items.");

        run("as Alex", "/syvelix eco give Bob 500", "as Bob");
        trade(BOB_MARKET, "Alex", "minecraft:diamond", "×10");
        // The first ×10 bought all 3 units. After that even one more unit is refused, and the
        // totals show 540 − 150 = 390 for Bob and 150 for Alex.
        assertShown(trade(BOB_MARKET, "Alex", "minecraft:diamond", "×1"), "[Bob] Not enough stock.");
        assertEquals(6, count(game.host.player("Bob"), "minecraft:diamond"));
        assertEquals(0, count(game.host.player("Bob"), "minecraft:gold_ingot"));
        assertEquals(540 - 150, balance("Bob"));
        assertEquals(150, balance("Alex"));
    }
}
