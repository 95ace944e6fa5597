/*
 * Saves a running game from the menu, then swaps in a fresh canvas so the next title start has to
 * load from the record store, and checks that gold and item counts come back. Start over is then
 * picked twice: the first time deletes every store and sets firstRun again. The second time runs
 * with no store left and still resets gold to 200. Each prompt is answered with -5, then the test
 * waits for scene state 100.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void aSavedGameContinuesAtTheNextStart() throws Exception {
        GameScene game = Phone.newGame();
        game.stats[0] = 1234;
        game.flagCounts[5] = 3;
        Phone.menu(2, 6); // other, save
        Phone.play(() -> Phone.asks("保存"));
        Phone.press(-5);
        assertTrue(Phone.waitFor(5, () -> Phone.sceneState() == 100));

        Phone.canvas = new GameCanvas(); // the next start reads the store
        Phone.title();
        GameScene next = Phone.game();
        assertFalse(next.firstRun);
        Phone.press(-5);
        // The loaded game must reach phase 0 with the dog at home before the restored values are
        // read.
        Phone.play(() -> next.phase == 0 && next.accessFlag(2, 0, false) == 1 && next.accessFlag(0, 0, false) == 4);
        assertEquals(1234, next.stats[0]);
        assertEquals(3, next.flagCounts[5]);
        assertEquals(1, next.flagCounts[24]);
        assertEquals(0, next.cursor.getMode()); // the dog, at home

        Phone.menu(2, 7); // other, start over: the save is deleted
        Phone.play(() -> Phone.asks("删除"));
        Phone.press(-5);
        assertTrue(Phone.waitFor(5, () -> Phone.sceneState() == 100));
        assertTrue(next.firstRun);
        assertNull(RecordStore.listRecordStores());

        Phone.newGame().stats[0] = 1234;
        Phone.menu(2, 7); // start over once more, with no store left to delete
        Phone.play(() -> Phone.asks("删除"));
        Phone.press(-5);
        assertTrue(Phone.waitFor(5, () -> Phone.sceneState() == 100));
        assertEquals(200, next.stats[0]);
    }
}
