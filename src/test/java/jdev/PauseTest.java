/*
 * Checks that hideNotify stops the tick counter flagWords[0] and that showNotify starts it again
 * and sets all seven low dirty bits (127). Calling startApp again leaves the canvas unhidden and
 * still ticking.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void hiddenTheGameStandsStillAndShownOrStartedAgainItRunsOn() throws Exception {
        GameScene game = Phone.newGame();
        Phone.canvas.hideNotify();
        // The short sleep lets a tick that is already under way finish before the count is read.
        Thread.sleep(100);
        int ticks = game.flagWords[0];
        Thread.sleep(500);
        assertEquals(ticks, game.flagWords[0]);
        Phone.canvas.showNotify();
        assertEquals(127, game.dirtyFlags);
        assertTrue(Phone.waitFor(1, () -> game.flagWords[0] > ticks));

        ((CatMID) MIDletBridge.getCurrentMIDlet()).startApp(); // as the host does on restoring its window
        Thread.sleep(500);
        assertFalse((Boolean) Phone.get(Phone.canvas, "hidden"));
        int later = game.flagWords[0];
        assertTrue(Phone.waitFor(1, () -> game.flagWords[0] > later));
    }
}
