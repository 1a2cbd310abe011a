/*
 * Replays the start-up sound question: FIRE on the first item leaves option 2 at 0, DOWN then FIRE
 * sets it to 1, and each returns to the root screen; then state 1, over three root items and DOWN
 * then UP moving the highlight away and back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenTheSoundQuestionThenMainMenuWhereDownMovesTheHighlight() throws Exception {
        GameScreen screen = Phone.atMenu();
        GMIDlet.setOption(2, 0);
        screen.showScreen(Phone.question);
        Phone.press(Phone.FIRE);
        assertEquals(0, GMIDlet.getOption(2));
        assertSame(screen.rootScreen, screen.currentBox);
        screen.showScreen(Phone.question);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, GMIDlet.getOption(2));
        assertSame(screen.rootScreen, screen.currentBox);
        GMIDlet.setOption(2, 0);

        assertEquals(1, screen.state);
        assertTrue(screen.rootScreen.items.size() > 3);
        MenuItem first = Phone.selected();
        Phone.press(Phone.DOWN);
        assertNotSame(first, Phone.selected());
        Phone.press(Phone.UP);
        assertSame(first, Phone.selected());
    }
}
