package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hiddenTheGameStandsStillAndShownAgainItRedraws() throws Exception {
        GameScene game = Phone.newGame();
        Phone.canvas.hideNotify();
        Thread.sleep(100);
        int ticks = game.flagWords[0];
        Thread.sleep(500);
        assertEquals(ticks, game.flagWords[0]);
        Phone.canvas.showNotify();
        assertEquals(127, game.dirtyFlags);
        assertTrue(Phone.waitFor(1, () -> game.flagWords[0] > ticks));
    }
}
