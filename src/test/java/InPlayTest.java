/*
 * Checks in-play overlays through key presses: the two-page level-start message lets ticks run
 * while the player stays put, the pause menu halts ticks and its quit item returns to the main
 * menu, and the skip key closes a paged message.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class InPlayTest {
    @Test
    public void levelStartMessageTurnsTwoPagesWhileTheWorldWaits() throws Exception {
        GameEngine game = Phone.newCampaign();
        assertEquals(1, game.overlayMode);
        int tick = Engine.tick;
        int x = game.x;
        // The first FIRE turns the page: the overlay stays 1 and the tick advances while x does
        // not change; the second FIRE closes it.
        Phone.press(Phone.FIRE);
        assertEquals(1, game.overlayMode);
        assertTrue(Engine.tick > tick);
        assertEquals(x, game.x);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.overlayMode);
    }

    @Test
    public void pauseMenuQuitEndsTheGameAndShowsTheMainMenu() throws Exception {
        GameScreen screen = Phone.screen;
        GameEngine game = Phone.newCampaign();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertSame(screen.pauseMenu, screen.currentBox);
        int tick = Engine.tick;
        // While the pause menu is current, 300 ms pass without a tick.
        Thread.sleep(300);
        assertEquals(tick, Engine.tick);
        Phone.pick(4);
        Phone.press(Phone.FIRE);
        assertNull(GameCanvasBase.engine);
        assertSame(screen.rootScreen, screen.currentBox);
    }

    @Test
    public void theSkipKeyClosesAPagedMessageOnTheCallItsTimerRunsOut() throws Exception {
        Phone.atMenu();
        Field pages = Engine.class.getDeclaredField("messagePageBoxes");
        pages.setAccessible(true);
        int[][] pageBoxes = (int[][]) pages.get(null);
        int message = 0;
        // Uses the first message with at least two page boxes; key 0 is taken, and keyCodes[12]
        // returns false and clears currentMessage to -1.
        while (pageBoxes[message].length < 2) {
            message++;
        }
        Engine.start(message, 0);
        assertTrue(Engine.handleKey(0));
        assertFalse(Engine.handleKey(GMIDlet.keyCodes[12]));
        assertEquals(-1, Engine.currentMessage);
    }
}
