package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptsTest {
    @Test
    public void theHomesTimerAsksQuestionsAndTheScriptsChangeTheWorld() throws Exception {
        Phone.title();
        Phone.press(-5);
        GameScene game = Phone.play(() -> Phone.asks("邻居"));
        assertEquals(1, game.accessFlag(2, 0, false));
        assertEquals(2, game.accessSlot(-1, 0, 0, false)); // the first visit's map data
        assertEquals(1 << 5, ((int[]) Phone.get(game, "bits"))[0]); // set as the walk left the world
        int gold = game.stats[0];
        Phone.press(-5); // yes: dog food, and a bowl on the floor
        Phone.play(() -> Phone.asks("今天"));
        assertEquals(1, game.flagCounts[3]);
        assertEquals(2, game.getLayerValue(6, 2, 0));
        assertArrayEquals(new String[]{"随便看看", "洗个澡", "找宝藏"}, (String[]) Phone.get(Phone.canvas, "menuOptions"));
        assertEquals("确定", Phone.canvas.softKeys[0]);
        Phone.press(-2, -2, -5); // look for treasure: 1000 gold
        Phone.play(() -> game.accessSlot(-1, 0, 0, false) == 3 && !Phone.dialog());
        assertEquals(gold + 1000, game.stats[0]);

        game.flagCounts[4] = 1;
        game.accessFlag(5, 1, true); // the map timer fires its lines again
        Phone.play(() -> Phone.asks("邻居"));
        Phone.press(-7); // no
        Phone.play(() -> Phone.asks("今天"));
        assertEquals(1, game.flagCounts[3]);
        Phone.press(-2, -5); // a bath takes the milk
        Phone.play(() -> game.flagCounts[4] == 0 && !Phone.dialog());

        Phone.goOut();
        assertEquals(0, game.getLayerValue(6, 10, 1));
        Phone.touch(-1, -3); // the supermarket's object tells of a new shop and shows it
        Phone.play(() -> game.panel != null && game.panel.started);
        assertEquals(9, game.getLayerValue(6, 10, 1));
        assertEquals(2, game.accessSlot(0, 6, 0, false));

        game.stats[0] = 5000;
        game.runScript(new int[]{1 << 28 | 6 << 20 | 100 << 10 | 497}, 1, 0, 0, null, null); // takes 3000 gold
        assertEquals(2000, game.stats[0]);
    }
}
