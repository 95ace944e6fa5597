/*
 * Opens the credits from the title menu, scrolls them one step and leaves, reading the canvas's
 * private fields by reflection through Phone.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class CreditsTest {
    @Test
    public void theLastTitleItemShowsTheScrollingCredits() throws Exception {
        GameCanvas canvas = Phone.title();
        // Key -1 and then fire open the last title item, the credits, which is scene state 5.
        Phone.press(-1, -5);
        assertTrue(Phone.waitFor(2, () -> Phone.sceneState() == 5));
        assertEquals(2, canvas.creditSprites.size());
        assertTrue((Integer) Phone.get(canvas, "maxScroll") > 0);
        Phone.press(-2);
        assertEquals(1, Phone.get(canvas, "scrollIndex"));
        Phone.press(-5);
        assertTrue(Phone.waitFor(2, () -> Phone.sceneState() == 100));
        // Leaving the credits empties the sprite list, so its size drops to 0.
        assertEquals(0, ((Vector) canvas.creditSprites).size());
    }
}
