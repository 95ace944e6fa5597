package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TravelTest {
    @Test
    public void placesTouchedAreListedAndTravelledTo() throws Exception {
        GameScene game = Phone.newGame();
        Phone.menu(2, 3, 2); // other, places, shops: the pet shop from the intro
        assertTrue(Phone.waitFor(2, () -> HomeMenuTest.ready(game)));
        assertEquals(1, game.menu.itemCount());
        assertEquals("宠物店", game.menu.getLabel(0));
        Phone.press(-5);
        assertTrue(Phone.waitFor(5, () -> game.panel != null && game.panel.kind == 1));
        CardScene shop = game.panel;
        Phone.play(() -> shop.started && !shop.menu.opening); // past the shop's welcome
        Phone.press(-7);
        // after the shop the pointer takes the dog home
        Phone.play(() -> game.phase == 0 && game.accessFlag(0, 0, false) == 4 && game.panel == null);
        assertEquals(1, game.accessFlag(2, 0, false));
        assertEquals(45, game.stats[3]); // travelling costs no energy, but 10 of the day's time
        assertEquals(10, game.stats[2]);
    }
}
