package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {
    @Test
    public void arrowsPickPlacesFireTouchesThemAndEmptyEnergyWalksHome() throws Exception {
        GameScene game = Phone.newGame();
        Phone.menu(2, 0); // other, go out
        assertTrue(Phone.waitFor(3, () -> game.phase == 1 && game.accessFlag(0, 0, false) == 4));
        assertEquals("家", game.popupText);
        assertEquals(10, game.cursor.state[1]);
        short cameraY = game.cameraBounds[7];
        Phone.press(-1); // up the road to the river, not visited yet: its name is masked
        assertEquals(3, game.cursor.state[1]);
        assertEquals("？？", game.popupText);
        assertNotEquals(cameraY, game.cameraBounds[7]);
        Phone.press(-3); // the nearest place to the left is the supermarket
        assertEquals(8, game.cursor.state[0]);
        Phone.press(-3, -3);
        assertEquals("宠物店", game.popupText);
        Phone.press(-2); // below the pet shop, the training ground
        assertEquals(10, game.cursor.state[1]);
        Phone.press(-1, -3, -5); // the hill: a reward, 15 energy
        Phone.play(() -> game.stats[3] == 30 && game.panel == null && game.cursor.state[10] == 0);
        assertEquals(1, game.achievements[18]);
        Phone.press(-5);
        Phone.play(() -> game.stats[3] == 15 && game.panel == null && game.cursor.state[10] == 0);
        Phone.press(-5);
        Phone.play(() -> game.stats[3] == 0 && game.panel == null && game.cursor.state[10] == 0);
        Phone.press(-5); // no energy left: a message, then the pointer takes the dog home
        Phone.play(() -> game.phase == 0);
        assertEquals(1, game.accessFlag(2, 0, false));
        assertEquals(0, game.stats[3]);
    }
}
