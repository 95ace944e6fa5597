package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
    /** Uses an item and plays on until its service has taken its 5 units of the day's time. */
    static void serve(GameScene game, int item) throws Exception {
        int time = game.stats[2];
        Phone.use(item);
        Phone.play(() -> game.stats[2] == time + 5 && !Phone.dialog());
    }

    @Test
    public void everyServiceOfTheItemsWorks() throws Exception {
        GameScene game = Phone.newGame();
        int[] items = {3, 5, 8, 11, 12, 13, 14, 15, 33, 36, 37, 62};
        for (int item : items) game.flagCounts[item] = 1;

        int strength = game.stats[6], fame = game.stats[1], energy = game.stats[7];
        serve(game, 5); // dumbbell: strength and a fame point, used up
        assertEquals(strength + 20, game.stats[6]);
        assertEquals(fame + 1, game.stats[1]);
        assertEquals(0, game.flagCounts[5]);
        serve(game, 3); // dog food: energy
        assertEquals(energy + 20, game.stats[7]);
        assertEquals(0, game.flagCounts[3]);
        serve(game, 8); // alarm clock: a longer day
        assertEquals(110, game.stats[4]);
        serve(game, 11); // energy drink: 80 energy for trips
        assertEquals(80, game.stats[5]);
        serve(game, 12); // coupon: exchanged for dog food
        assertEquals(0, game.flagCounts[12]);
        assertEquals(1, game.flagCounts[3]);
        serve(game, 13); // running shoes: trips cost no energy any more
        assertFalse((Boolean) Phone.get(game, "chargesEnergy"));

        Phone.use(15); // the golden cup needs 50 fame
        Phone.play(() -> "名气不够。".equals(game.popupText) && !Phone.dialog());
        assertEquals(1, game.flagCounts[15]);
        game.stats[1] = 60;
        serve(game, 15);
        assertEquals(300, game.stats[1]);
        serve(game, 14); // certificate: 5 fame
        assertEquals(305, game.stats[1]);
        game.stats[7] = 90;
        serve(game, 33); // a meal gives fame to a lively dog, and stays
        assertEquals(308, game.stats[1]);
        assertEquals(1, game.flagCounts[33]);

        serve(game, 37); // a song from the music box
        assertNotNull(game.music);
        serve(game, 62); // the frisbee trick
        assertEquals(2, game.cursor.state[2]);

        game.flagCounts[9] = 1;
        Phone.use(9); // a help book: its page from text block 17
        assertTrue(Phone.waitFor(2, () -> Phone.sceneState() == 1));
        assertEquals("照顾狗狗", Phone.canvas.wrappedText[0]);
        Phone.press(-7);
        assertTrue(Phone.waitFor(2, () -> Phone.sceneState() == 101));

        Phone.use(31); // a ball: the dog runs after it and catches it
        assertTrue(Phone.waitFor(2, () -> game.toy != null));
        assertEquals(2, game.toy.getMode());
        assertTrue(Phone.waitFor(20, () -> game.toy == null));
        assertEquals(56, game.cursor.state[7]);
    }
}
