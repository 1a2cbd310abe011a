import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenMainMenuWhereDownMovesTheHighlight() throws Exception {
        GameScreen screen = Phone.atMenu();
        assertEquals(1, screen.state);
        assertTrue(screen.rootScreen.items.size() > 3);
        MenuItem first = Phone.selected();
        Phone.press(Phone.DOWN);
        assertNotSame(first, Phone.selected());
        Phone.press(Phone.UP);
        assertSame(first, Phone.selected());
    }
}
