package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DayEndTest {
    @Test
    public void usingUpTheDaysTimeEndsTheDay() throws Exception {
        GameScene game = Phone.newGame();
        game.flagCounts[52] = 1; // the piggy bank pays 50 a night
        int gold = game.stats[0], strength = game.stats[6], energy = game.stats[7];
        game.stats[3] = 0;
        game.stats[2] = game.stats[4];
        // the next time the dog stops or sets off, the day is over
        assertTrue(Phone.waitFor(20, () -> game.cursor.state[10] == 5 && game.cursor.state[7] == 51));
        Phone.play(() -> game.stats[2] == 0 && !Phone.dialog() && game.cursor.state[10] != 5);
        assertEquals(60, game.stats[3]);
        assertEquals(gold + 50, game.stats[0]);
        assertEquals(Math.max(0, strength - 50), game.stats[6]);
        assertEquals(energy - 15, game.stats[7]);
    }
}
