package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeModeTest {
    @Test
    public void afterTheGameTheChallengesArePlayedForTitles() throws Exception {
        GameScene game = Phone.newGame();
        game.keys = new byte[]{1, 1, 1}; // as after the third key
        game.unlocked = new byte[]{1, 0, 0};
        Phone.menu(2, 6); // other, save
        Phone.play(() -> Phone.asks("保存"));
        Phone.press(-5);
        Phone.play(() -> Phone.sceneState() == 100 && Phone.get(Phone.canvas, "popupLines") != null);
        assertTrue(game.challengeMode);

        Phone.press(-2, -5); // the challenges
        assertTrue(Phone.waitFor(3, () -> game.accessFlag(0, 0, false) == 5));
        Phone.press(-2);
        assertEquals(1, game.selected);
        Phone.press(-5); // locked
        Phone.play(() -> "这个挑战还没有开放。".equals(game.popupText) && !Phone.dialog());
        assertNull(game.challenge);

        Phone.press(-1, -5); // the jump challenge, stage 7
        assertTrue(Phone.waitFor(3, () -> game.challenge != null));
        assertEquals(7, game.challenge.level);
        GameStage jump = game.challenge;
        Phone.play(() -> game.challenge == null); // runs into three obstacles
        assertEquals(3, jump.hits);
        assertEquals(jump.round, game.levels[0]); // the best result, shown as a title
        assertEquals("新手", game.host.getString(25, (game.levels[0] - 1) / 50));

        Phone.waitFor(3, () -> "选择挑战项目".equals(game.popupText));
        Thread.sleep(300); // keys pressed before the screen is back are dropped
        Phone.press(-7); // leave
        assertTrue(Phone.waitFor(3, () -> Phone.sceneState() == 100));
    }
}
