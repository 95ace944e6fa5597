package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    static int price(GameScene game, int item) {
        return game.host.transferValue(game.costTable, item, 3, 0, null, false);
    }

    @Test
    public void shopsSellForGoldTheJunkShopBuysBackAndRewardsPay() throws Exception {
        GameScene game = Phone.newGame();
        Phone.goOut();
        CardScene shop = Phone.touch(-3); // left of home: the training ground
        assertEquals(1, shop.kind);
        assertTrue(Phone.waitFor(3, () -> shop.started && !shop.menu.opening));
        assertEquals(4, shop.menu.itemCount());
        int item = shop.menu.getImageId(shop.menu.selected);
        game.stats[0] = 100;
        Phone.press(-5);
        assertTrue(Phone.waitFor(2, () -> game.flagCounts[item] == 1));
        assertEquals(100 - price(game, item), game.stats[0]);

        game.stats[0] = price(game, item) - 1; // too poor
        Phone.press(-5);
        assertTrue(Phone.waitFor(2, Phone::dialog));
        // the message scrolls in over the open shop while it waits for its key
        assertTrue(Phone.waitFor(2, () -> game.popup != null && game.popup[5] < GameCanvas.screenWidth));
        Phone.press(-5);
        assertEquals(1, game.flagCounts[item]);

        game.stats[0] = 999;
        game.flagCounts[item] = 10; // ten is the most
        Phone.press(-5);
        assertTrue(Phone.waitFor(2, Phone::dialog));
        Phone.press(-5);
        assertEquals(10, game.flagCounts[item]);
        assertEquals(999, game.stats[0]);
        Phone.press(-7);
        assertTrue(Phone.waitFor(3, () -> game.panel == null && game.cursor.state[10] == 0));

        CardScene junk = Phone.touch(-1, -4); // up to the pet shop, right to the junk shop
        assertEquals(3, junk.kind);
        assertTrue(Phone.waitFor(2, () -> junk.menu != null && junk.menu.itemCount() > 0));
        int sold = junk.menu.getImageId(junk.menu.selected);
        int count = game.flagCounts[sold];
        Phone.press(-5);
        assertTrue(Phone.waitFor(2, () -> game.flagCounts[sold] == count - 1));
        assertEquals(999 + price(game, sold) / 4, game.stats[0]);
        Phone.press(-7);
        assertTrue(Phone.waitFor(3, () -> game.panel == null && game.cursor.state[10] == 0));

        game.stats[3] = 60;
        Phone.touch(-3, -3, -2); // left twice to the hill, down to the park: its object's object pays out: 5, 10, 100 or 10000 gold
        Phone.play(() -> game.panel == null && game.cursor.state[10] == 0);
        assertTrue(game.stats[0] >= 999 + price(game, sold) / 4 + 5);
    }
}
