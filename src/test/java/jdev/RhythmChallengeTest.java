package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RhythmChallengeTest {
    @Test
    public void theFreeRhythmChallengeIsLostOnAMissedBeatAndItsWinOpensCatching() throws Exception {
        GameScene game = Phone.newGame();
        game.stats[3] = 60;
        int gold = game.stats[0];
        Phone.goOut();
        Phone.touch(-1, -3, -2, -3); // river, supermarket, sports ground, the concert hall left of it
        Phone.play(() -> game.challenge != null);
        GameStage rhythm = game.challenge;
        assertEquals(2, rhythm.mode);
        assertEquals(1, rhythm.level);
        assertEquals(gold, game.stats[0]); // free
        assertTrue(Phone.waitFor(3, () -> rhythm.headSprite != null));
        assertEquals(0, rhythm.phase); // still counting down
        rhythm.headSprite.finished = true; // a beat comes round with the dog standing
        assertTrue(rhythm.sideSprite.checkHit());
        assertEquals(0, rhythm.headSprite.overlayFrame); // the miss is marked at once
        rhythm.headSprite.overlayFrame = -1;
        assertTrue(Phone.waitFor(3, () -> rhythm.phase == 1));
        // no jump when the beat comes round: lost
        Phone.play(() -> game.challenge == null && game.panel == null && !Phone.dialog());
        assertFalse(rhythm.ending);
        assertEquals(1, game.accessSlot(0, 0, 0, false));

        int fame = game.stats[1];
        Phone.touch(-5);
        Phone.play(() -> game.challenge != null && game.challenge.phase == 1);
        GameStage again = game.challenge;
        again.partB = 100; // a hundred beats
        Phone.play(() -> game.stats[1] == fame + 5 && !Phone.dialog());
        assertEquals(1, game.ranks[2]);
        assertTrue(again.ending);
        assertEquals(2, game.accessSlot(0, 10, 0, false));
        assertEquals(2, game.accessSlot(0, 0, 0, false)); // catching is open now

        game.accessSlot(0, 10, 1, true); // the concert hall once more: stage 2 runs to 200 beats
        game.stats[3] = 60;
        Phone.touch(-5);
        Phone.play(() -> game.challenge != null && game.challenge.phase == 1);
        GameStage second = game.challenge;
        assertEquals(2, second.level);
        second.hits = -1000; // missed beats don't end it here
        second.partB = 126;
        assertTrue(Phone.waitFor(10, () -> second.partB > 128));
        second.partB += 68;
        Phone.play(() -> game.stats[1] == fame + 10 && !Phone.dialog());
        assertTrue(second.ending);
        assertEquals(200, second.partB);
        assertEquals(2, game.ranks[2]);

        game.stats[0] = 100;
        Phone.touch(-4, -2); // the sports ground, the playground below it
        Phone.play(() -> game.challenge != null);
        assertEquals(3, game.challenge.mode);
        assertEquals(3, game.challenge.level);
    }
}
