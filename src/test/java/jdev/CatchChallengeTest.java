package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchChallengeTest {
    @Test
    public void threeMissedBallsLoseAndTheLastRoundWins() throws Exception {
        GameScene game = Phone.newGame();
        game.stats[3] = 60;
        game.stats[0] = 100;
        Phone.goOut();
        game.accessSlot(0, 0, 2, true); // as after the rhythm challenge is won
        Phone.touch(-1, -3, -2, -2); // river, supermarket, sports ground, the playground below it
        Phone.play(() -> game.challenge != null);
        GameStage game3 = game.challenge;
        assertEquals(3, game3.mode);
        assertEquals(1, game3.level);
        assertEquals(3, game3.items.size() / 2 - 1); // stage 1: three rounds from text block 0
        assertEquals(70, game.stats[0]);
        assertEquals(4, GameScene.integerSqrt(16)); // the balls' paths are solved with it
        assertTrue(Phone.waitFor(3, () -> game3.phase == 1));
        Phone.press('5');
        assertEquals(2, game3.sideSprite.mode); // the catcher reaches out
        Phone.play(() -> game.challenge == null && game.panel == null && !Phone.dialog());
        assertEquals(3, game3.hits);
        assertFalse(game3.ending);

        int fame = game.stats[1];
        Phone.touch(-5);
        Phone.play(() -> game.challenge != null && game.challenge.phase == 1);
        GameStage again = game.challenge;
        again.round = again.items.size() / 2 - 1; // the last round
        Phone.play(() -> game.stats[1] == fame + 5 && !Phone.dialog());
        assertTrue(again.ending);
        assertEquals(1, game.ranks[2]);

        game.ranks[2] = 9; // stage 10: every fourth round throws three balls, on a pattern drawn at random
        game.stats[0] = 100;
        Phone.touch(-5);
        Phone.play(() -> game.challenge != null && game.challenge.phase == 1);
        GameStage late = game.challenge;
        assertEquals(10, late.level);
        assertTrue(Phone.waitFor(60, () -> {
            late.hits = 0; // misses don't end it here
            late.round = 3; // every next round throws three balls
            return late.rightSprite.speed == 1 && late.extraB != null && late.extraB.mode == 1; // pattern 3: all three in the air
        }));
    }
}
