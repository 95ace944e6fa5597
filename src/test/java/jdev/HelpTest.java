/*
 * Opens help from the title menu, checks the heading on its first line, scrolls it and leaves.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpTextScrollsAndASoftKeyReturns() throws Exception {
        GameCanvas canvas = Phone.title();
        Phone.press(-2, -5);
        assertTrue(Phone.waitFor(2, () -> Phone.sceneState() == 1));
        assertEquals("游戏帮助", canvas.wrappedText[0]);
        // Each press of key -2 moves the scroll index by one, so two presses give 2.
        Phone.press(-2, -2);
        assertEquals(2, Phone.get(canvas, "scrollIndex"));
        Phone.press(-7);
        assertTrue(Phone.waitFor(2, () -> Phone.sceneState() == 100));
    }
}
