package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JumpChallengeTest {
    @Test
    public void thePaidJumpChallengeIsRefusedLostAndWon() throws Exception {
        GameScene game = Phone.newGame();
        game.stats[3] = 60;
        game.stats[0] = 10;
        Phone.goOut();
        Phone.touch(-1, -3, -2); // up to the river, left to the supermarket, down to the sports ground
        Phone.play(() -> game.panel == null && game.cursor.state[10] == 0 && !Phone.dialog());
        assertNull(game.challenge); // too poor: refused
        assertEquals(10, game.stats[0]);

        game.stats[0] = 100;
        Phone.touch(-5);
        Phone.play(() -> game.challenge != null);
        GameStage jump = game.challenge;
        assertEquals(1, jump.mode);
        assertEquals(1, jump.level);
        assertEquals(80, game.stats[0]);
        assertTrue(Phone.waitFor(3, () -> jump.phase == 1)); // after the countdown, the runner runs
        Phone.press('5');
        assertTrue(Phone.waitFor(1, () -> jump.sideSprite.mode == 2)); // a jump
        // not jumping again, it runs into obstacles: three hits lose
        Phone.play(() -> game.challenge == null && game.panel == null && !Phone.dialog());
        assertEquals(3, jump.hits);
        assertEquals(0, game.ranks[0]);

        int fame = game.stats[1];
        Phone.touch(-5);
        Phone.play(() -> game.challenge != null && game.challenge.phase == 1);
        GameStage again = game.challenge;
        jumpEachBar(again);
        assertEquals(0, again.hits);
        Phone.play(() -> game.stats[1] == fame + 5 && !Phone.dialog()); // a win gives 5 fame
        assertTrue(again.ending);
        assertEquals(1, game.ranks[0]);
        assertNull(game.panel);
        assertTrue(game.stats[0] >= 60 + 5); // the gold reward after the win

        game.ranks[0] = 0; // stage 1 again, its ten bars set 75 px apart: the smallest gap
        Phone.touch(-5);
        Phone.play(() -> game.challenge != null);
        GameStage close = game.challenge;
        for (int i = 1; i < close.items.size(); i++)
            ((Sprite) close.items.elementAt(i)).y = ((Sprite) close.items.elementAt(0)).y - 75 * i;
        jumpEachBar(close);
        assertEquals(0, close.hits);
    }

    /** Plays the stage to its end, jumping whenever the next bar is 34 to 37 px above the runner. */
    private static void jumpEachBar(GameStage stage) throws Exception {
        assertTrue(Phone.waitFor(60, () -> {
            int d = Integer.MAX_VALUE;
            for (Object o : stage.items)
                if (((Sprite) o).kind == 1 && ((Sprite) o).y < stage.sideSprite.y) d = Math.min(d, stage.sideSprite.y - ((Sprite) o).y);
            if (stage.sideSprite.mode == 1 && d >= 34 && d <= 37) Phone.press('5');
            return stage.over;
        }));
    }
}
