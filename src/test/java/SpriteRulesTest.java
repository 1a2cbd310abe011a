/*
 * Checks Buffer animation and bounds: animation 4 ends within 60 updates while 1 keeps running,
 * playAnimation of the running animation keeps its frame while setAnimation restarts at frame 0,
 * and flip 1 mirrors the bounds about x 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteRulesTest {
    @Test
    public void oneShotAnimationsEndLoopsGoOnAndPlayDoesNotRestart() throws Exception {
        Phone.start();
        Buffer b = new Buffer(9);
        b.setAnimation(4);
        for (int i = 0; i < 60 && b.isAnimating(); i++) {
            b.update();
        }
        assertFalse(b.isAnimating());
        b.setAnimation(1);
        for (int i = 0; i < 60; i++) {
            b.update();
        }
        assertTrue(b.isAnimating());
        b.setAnimation(4);
        b.update();
        int frame = b.currentFrame();
        b.playAnimation(4);
        assertEquals(frame, b.currentFrame());
        b.setAnimation(4);
        assertEquals(0, b.currentFrame());
    }

    @Test
    public void flipMirrorsTheBoxAboutTheOrigin() throws Exception {
        Phone.start();
        Buffer b = new Buffer(25);
        int left = b.boundsLeft();
        int right = b.boundsRight();
        b.flip = 1;
        // With flip, the left bound becomes -right and the right bound -left; boxValue(2) still
        // gives the unflipped right edge.
        assertEquals(-right, b.boundsLeft());
        assertEquals(-left, b.boundsRight());
        assertEquals(b.boxValue(2), right);
    }
}
