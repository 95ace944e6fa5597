/*
 * Picks the third title item, quit, which shows exit scene 102. The test then waits for the
 * canvas's finished flag and for CatMID's static instance field to become null.
 */
package jdev;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void quitShowsTheExitScreenThenEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.title();
        Phone.press(-2, -2, -5);
        assertTrue(Phone.waitFor(1, () -> Phone.sceneState() == 102));
        assertTrue(Phone.waitFor(3, () -> (Boolean) Phone.get(canvas, "finished")));
        java.lang.reflect.Field instance = CatMID.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertTrue(Phone.waitFor(1, () -> instance.get(null) == null));
        assertNull(instance.get(null));
    }
}
