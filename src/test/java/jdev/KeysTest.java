package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeysTest {
    /** Goes to the hut with the badges and fame it asks for, and takes the key it gives. */
    static void takeKey(GameScene game, int... badges) throws Exception {
        for (int badge : badges) game.flagCounts[badge] = 1;
        game.stats[1] = 20;
        Phone.goOut();
        Phone.touch(-1, -3, -2, -2, -3); // river, supermarket, sports ground, playground, the hut left of it
        Phone.play(() -> game.showingAnimation); // the key's animation, until the right soft key
        Phone.press(-7);
        Phone.play(() -> Phone.sceneState() == 100 && Phone.get(Phone.canvas, "popupLines") != null);
    }

    @Test
    public void keysFromTheHutEndTheGameAndBringTheAfterGameMenu() throws Exception {
        GameScene game = Phone.newGame();
        game.flagCounts[0] = 1; // a gem opens a challenge when a key is found
        int gold = game.stats[0];
        takeKey(game, 47);
        assertArrayEquals(new byte[]{1, 0, 0}, game.keys);
        assertEquals(1, game.unlocked[1]);
        assertEquals(1, game.flagCounts[28]); // the counters start over with a few gifts
        assertEquals(0, game.flagCounts[0]);
        assertEquals(gold, game.stats[0]);
        assertTrue(game.challengeMode); // the after-game menu
        assertEquals("继续游戏", ((String[]) Phone.get(Phone.canvas, "popupLines"))[0]);
        assertEquals(0xC050C0, Phone.pixel(88, 70)); // frame set 26

        Phone.press(-5); // continue: home again
        Phone.play(() -> game.phase == 0 && game.accessFlag(2, 0, false) == 1 && game.accessFlag(0, 0, false) == 4);
        game.keys[1] = 1;
        takeKey(game, 47, 48); // both badges: the third key
        assertArrayEquals(new byte[]{1, 1, 1}, game.keys);
        assertEquals(20, game.stats[1]);
    }
}
