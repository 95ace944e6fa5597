/*
 * Checks the state Phone.newGame leaves after the intro: the two shop items and item 10 are owned,
 * and the gold is 200 less 20 and 30, which is 150.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void theIntroWalksThroughTheShopToHome() throws Exception {
        GameScene game = Phone.newGame();
        assertEquals(1, game.flagCounts[24]);
        assertEquals(1, game.flagCounts[31]);
        assertEquals(1, game.flagCounts[10]);
        assertEquals(200 - 20 - 30, game.stats[0]);
        // the pet shop was touched (15 energy), home is free
        assertEquals(45, game.stats[3]);
        assertEquals(1, game.achievements[20]);
        assertEquals(0, game.cursor.getMode());
    }
}
