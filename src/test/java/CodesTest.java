/*
 * Checks typed codes, each sent as '*', the digits and '#': "902" with levelFlags 1 and two menu
 * picks starts level 1 in ClassicMode, and "44" and "45" store and restore the player's pixel x.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CodesTest {
    @Test
    public void typedLevelJumpThenContinueStartsThatLevel() throws Exception {
        Phone.atMenu();
        GameScreen.levelFlags = 1;
        Phone.type("902");
        Phone.pick(42);
        Phone.pick(32);
        Phone.waitFor(() -> Phone.engine() != null && Phone.engine().playMode != 0);
        assertEquals(1, Engine.level);
        assertTrue(Phone.engine() instanceof ClassicMode);
    }

    @Test
    public void savedPositionIsLoadedBack() throws Exception {
        GameEngine game = Phone.newCampaign();
        Phone.press(Phone.RIGHT_SOFT);
        int saved = game.x >> 16;
        // "44" comes before the move and "45" after it, so x returns over 30 pixels to the stored
        // column.
        Phone.type("44");
        Phone.hold(Phone.RIGHT, () -> game.x >> 16 > saved + 30);
        Phone.type("45");
        assertEquals(saved, game.x >> 16);
    }
}
