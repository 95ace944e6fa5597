/*
 * Walks the home menu that the left soft key (-6) opens. Submenus open as children linked to the
 * root through parent, and each right soft key (-7) steps back one level until the menu closes.
 * Entries of type -1 are locked. The trick bar is style 0 and the root is style 1. The reward
 * entry turns the combo into fame.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HomeMenuTest {
    /**
     * A menu counts as ready only while it is neither opening nor closing, so the waits check this
     * before sending the next key.
     */
    static boolean ready(GameScene game) {
        return game.menu != null && !game.menu.opening && !game.menu.closing;
    }

    @Test
    public void theMenuTreeOpensSubmenusLocksEntriesAndClosesWithTheRightSoftKey() throws Exception {
        GameScene game = Phone.newGame();
        Phone.press(-6);
        assertTrue(Phone.waitFor(2, () -> ready(game)));
        MenuList root = game.menu;
        assertEquals(1, root.style);
        assertEquals(-1, root.getType(1)); // tricks need the training book (item 28)
        Phone.press(-2);
        assertEquals(2, root.selected);
        assertEquals("出门、保存和其他。", game.popupText);
        Phone.press(-5);
        // Waiting for a menu other than root keeps the check from passing while the root is still
        // the current menu.
        assertTrue(Phone.waitFor(2, () -> ready(game) && game.menu != root));
        assertSame(root, game.menu.parent);
        assertEquals(8, game.menu.itemCount());
        Phone.press(-7); // back to the parent
        assertTrue(Phone.waitFor(2, () -> ready(game) && game.menu == root));
        Phone.press(-7);
        assertTrue(Phone.waitFor(2, () -> game.menu == null));

        game.flagCounts[28] = 1;
        Phone.menu(1); // tricks: a bar of four, fame-locked beyond fame 1
        assertTrue(Phone.waitFor(2, () -> ready(game)));
        assertEquals(0, game.menu.style);
        // With the training book owned, the first trick has type 9 while the second stays locked
        // at -1.
        assertEquals(9, game.menu.getType(0));
        assertEquals(-1, game.menu.getType(1));
        Phone.press(-7);
        // Closing the trick bar returns to the root, which is style 1.
        assertTrue(Phone.waitFor(2, () -> ready(game) && game.menu.style == 1));
        Phone.press(-7);
        assertTrue(Phone.waitFor(2, () -> game.menu == null));

        Phone.menu(2, 2); // the dog's card
        assertTrue(Phone.waitFor(2, () -> game.panel != null && game.panel.kind == 0));
        Phone.press(-5);
        assertTrue(Phone.waitFor(2, () -> game.panel == null));

        game.combo = 7; // tricks earned a combo: the reward takes it as fame
        int fame = game.stats[1];
        Phone.menu(2, 5);
        Phone.play(() -> game.combo == 0 && !Phone.dialog());
        assertEquals(fame + 7, game.stats[1]);
    }
}
