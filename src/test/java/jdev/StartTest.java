/*
 * Checks the start screens and the title menu. Two -5 presses, made once the splash timer is below
 * 70, first drop the timer below 50 and then reach the title menu at state 100.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void aKeySkipsTheSplashScreensAndTheTitleMenuMoves() throws Exception {
        GameCanvas canvas = Phone.start();
        assertTrue(Phone.waitFor(3, () -> (Integer) Phone.get(canvas, "timer") < 70));
        Phone.press(-5);
        assertTrue((Integer) Phone.get(canvas, "timer") < 50);
        Phone.press(-5);
        assertTrue(Phone.waitFor(3, () -> Phone.sceneState() == 100));
        // frame set 1, frame 0, part 0 boxes the highlighted item
        assertEquals(0xFFF4C0, Phone.pixel(30, 180));
        Phone.press(-2);
        assertEquals(1, Phone.get(canvas, "scrollIndex"));
        // Starting from index 1, two -1 presses must leave scrollIndex at 5.
        Phone.press(-1, -1);
        assertEquals(5, Phone.get(canvas, "scrollIndex"));
    }
}
