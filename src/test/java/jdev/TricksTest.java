/*
 * Checks the tricks menu. A dog with stats[6] at 5 queues nothing. At 50, three queued sits reach
 * phase 4 with combo 5, then cost 5 time and 5 of stats[6] and give one reward item.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TricksTest {
    static int rewardItems(GameScene game) {
        int n = 0;
        // Reward items are counted as the sum of the first 40 flag slots, so a single award raises
        // the total by exactly one.
        for (int i = 0; i < 40; i++) n += game.flagCounts[i];
        return n;
    }

    @Test
    public void threeQueuedTricksArePerformedForAComboAndARewardItem() throws Exception {
        GameScene game = Phone.newGame();
        game.flagCounts[28] = 1;
        game.stats[6] = 5; // too weak to learn
        Phone.menu(1, 0);
        Phone.play(() -> game.menu == null && !Phone.dialog());
        assertEquals(0, game.pendingMoves[0]);

        game.stats[6] = 50;
        int items = rewardItems(game), time = game.stats[2];
        Phone.menu(1, 0, 0, 0); // sit, three times
        assertTrue(Phone.waitFor(3, () -> game.cursor.getPhase() == 4));
        assertEquals(5, game.combo); // a phase's reward counts once
        assertTrue(Phone.waitFor(15, () -> game.stats[2] == time + 5 && game.cursor.getPhase() == 0));
        assertEquals(items + 1, rewardItems(game));
        assertEquals(45, game.stats[6]);
        assertEquals(0, game.statValues[4]);
    }
}
