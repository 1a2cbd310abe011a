/*
 * Checks GameUtil helpers and TextWrapper.wrap with small worked values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UtilRulesTest {
    @Test
    public void clampKeepsTheLowBoundWhenTheRangeIsEmpty() {
        // The empty range 0..-1 returns the low bound 0; 3 stays inside 0..9 and 12 becomes 9.
        assertEquals(0, GameUtil.clamp(5, 0, -1));
        assertEquals(3, GameUtil.clamp(3, 0, 9));
        assertEquals(9, GameUtil.clamp(12, 0, 9));
    }

    @Test
    public void rectanglesAreHalfOpenAndShortsKeepTheirSign() {
        // For the rectangle (0, 0, 2, 2), (0, 0) is inside and (2, 1) is outside, so the far edge
        // is excluded; -300 is written and read back with its sign.
        assertTrue(GameUtil.pointInRect(0, 0, 0, 0, 2, 2));
        assertFalse(GameUtil.pointInRect(2, 1, 0, 0, 2, 2));
        byte[] b = new byte[2];
        GameUtil.writeShort(b, 0, -300);
        assertEquals(-300, GameUtil.readShort(b, 0));
    }

    @Test
    public void removeSwapMovesTheLastEntryIntoTheGap() {
        String[] a = {"a", "b", "c"};
        // Removing index 0 of 3 moves "c" into slot 0 and leaves "b" in place.
        GameUtil.removeSwap(a, 3, 0);
        assertEquals("c", a[0]);
        assertEquals("b", a[1]);
    }

    @Test
    public void textBreaksAtNewlinesAndAtTheWidth() throws Exception {
        Phone.start();
        // At width 1000 lines break only at "\n"; at width 1 each word gets its own line, because
        // a word is never split.
        assertArrayEquals(new String[] {"a b", "c"}, TextWrapper.wrap("a b\nc", 1000, 3));
        assertArrayEquals(new String[] {"aaaa", "bbbb"}, TextWrapper.wrap("aaaa bbbb", 1, 3));
    }
}
