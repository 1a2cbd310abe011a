import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: math, records, resources and drawing into GMIDlet.graphics.
 */
public final class GameUtil {
    private static final Random random = new Random();
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyz";

    private GameUtil() {
    }

    public static int clamp(int v, int lo, int hi) {
        // If lo > hi, lo is returned.
        return Math.max(lo, Math.min(v, hi));
    }

    /**
     * Big-endian short at off.
     */
    public static short readShort(byte[] data, int off) {
        // Masking the low byte stops sign extension; only the high byte gives the sign. Example:
        // 0x01, 0xFF gives 511.
        return (short) ((data[off] << 8) | (data[off + 1] & 255));
    }

    public static void writeShort(byte[] data, int off, int v) {
        // Only the low 16 bits of v are kept.
        data[off] = (byte) (v >> 8);
        data[off + 1] = (byte) v;
    }

    /**
     * Writes data as record slot + 1 of the store, creating the store and record if missing.
     * Errors are ignored.
     */
    public static void saveRecord(String store, byte[] data, int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            // Record IDs start at 1; filler copies of data are added until ID slot + 1 exists,
            // then it is overwritten.
            while (rs.getNextRecordID() <= slot + 1) {
                rs.addRecord(data, 0, data.length);
            }
            rs.setRecord(slot + 1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Record slot + 1 of the store, or null if it cannot be read.
     */
    public static byte[] loadRecord(String store, int slot) {
        try {
            // true creates an empty store if missing; a missing record then throws and yields
            // null.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] data = rs.getRecord(slot + 1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The image resource, or null if it cannot be loaded.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Minimap n, "/m" + n.
     */
    public static Image loadImage(int n) {
        return loadImage("/m" + n);
    }

    public static int readValue(DataInputStream in) throws IOException {
        return in.readInt();
    }

    /**
     * A byte array with a short length prefix.
     */
    public static byte[] readBytes(DataInputStream in) throws IOException {
        // The length is a signed short, so at most 32767 bytes.
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
    }

    /**
     * Rectangles given as edges; the first is half-open, the second inclusive.
     */
    public static boolean rectOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 <= r2 && l2 < r1 && t1 <= b2 && t2 < b1;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles that only touch at an edge do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Half-open: x <= px < x + w and y <= py < y + h.
     */
    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Inclusive at both ends.
     */
    public static int randomRange(int lo, int hi) {
        // hi must be at least lo, or nextInt gets a non-positive bound and throws.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static int randomSign() {
        // & 2 gives 0 or 2, so the result is -1 or 1.
        return (random.nextInt() & 2) - 1;
    }

    /**
     * base plus or minus up to pct percent of it.
     */
    public static int vary(int base, int pct) {
        // Example: vary(200, 10) gives 180..220.
        int d = Math.abs(base) * pct / 100;
        return base + randomRange(-d, d);
    }

    /**
     * Integer square root, rounded down.
     */
    public static int sqrt(int v) {
        int r = 0;
        // Starts at the highest even power of two in an int. A negative v never subtracts and
        // gives 0. Example: 10 gives 3.
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
        }
        return r;
    }

    public static int distance(int dx, int dy) {
        // dx and dy up to 32767 each keep the sum within int range.
        return sqrt(dx * dx + dy * dy);
    }

    public static int distanceBetween(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    /**
     * Direction of (x, y) in 256 units per turn, 0..255; 0 is +x, 64 is +y.
     */
    public static int angle(int y, int x) {
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // atan(t) ~ t * (32 + 11 * (1 - t)) units for 0 <= t <= 1, t = small / large in 1/256.
        int t = Math.min(ax, ay) * 256 / Math.max(ax, ay);
        int a = t * (32 * 256 + 11 * (256 - t)) / 65536;
        if (ay > ax) {
            a = 64 - a;
        }
        if (x < 0) {
            a = 128 - a;
        }
        // The final & 255 brings negatives back into 0..255; -32 becomes 224.
        if (y < 0) {
            a = -a;
        }
        return a & 255;
    }

    public static int lowestBit(int x) {
        // Example: 12 gives 4.
        return x & -x;
    }

    /**
     * Index of the highest set bit (of a single-bit value: its index); 0 for 0.
     */
    public static int bitIndex(int x) {
        int i = 0;
        // The unsigned shift lets negative x end the loop, returning 31.
        while ((x >>>= 1) != 0) {
            ++i;
        }
        return i;
    }

    /**
     * Removes a[i] by moving the last of count elements into its place.
     */
    public static void removeSwap(Object[] a, int count, int i) {
        a[i] = a[count - 1];
    }

    /**
     * Start x of each glyph of a strip of equal glyphs, plus the strip end.
     */
    public static int[] measureGlyphs(Image strip, int glyphW) {
        // The extra end entry lets glyphs[k + 1] - glyphs[k] give the width of the last glyph;
        // pixels past the last whole glyph are ignored.
        int[] starts = new int[strip.getWidth() / glyphW + 1];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = i * glyphW;
        }
        return starts;
    }

    /**
     * Writes v right-aligned into the first len chars of buf; leading chars are left as they are.
     */
    public static void formatNumber(int v, int radix, char[] buf, int len) {
        // v of 0 or below writes no digits.
        for (int i = len - 1; i >= 0 && v > 0; i--) {
            buf[i] = DIGITS.charAt(v % radix);
            v /= radix;
        }
    }

    /**
     * Draws len chars of buf with the glyph strip; glyph k is char firstChar + k.
     */
    public static void drawNumber(Image strip, int[] glyphs, int firstChar, char[] buf, int len,
            int x, int y, int anchor, int spacing) {
        // Spacing falls only between chars, not after the last. Each char must be within the
        // strip's glyph range.
        int w = spacing * (len - 1);
        for (int i = 0; i < len; i++) {
            int k = buf[i] - firstChar;
            w += glyphs[k + 1] - glyphs[k];
        }
        int h = strip.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < len; i++) {
            int k = buf[i] - firstChar;
            int gw = glyphs[k + 1] - glyphs[k];
            drawRegionAt(GMIDlet.graphics, strip, glyphs[k], 0, gw, h, x, y, Graphics.TOP | Graphics.LEFT);
            x += gw + spacing;
        }
    }

    /**
     * A bar filled value / max of its width over the back colour.
     */
    public static void drawGauge(Graphics g, int x, int y, int w, int h, int back, int fill, int value, int max) {
        g.setColor(back);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        // max of 0 is taken as 1 to avoid dividing by zero. Example: value 30, max 60, w 40 fills
        // 20 px.
        g.fillRect(x, y, clamp(value, 0, max) * w / Math.max(1, max), h);
    }

    public static void drawRegionAt(Graphics g, Image image, int sx, int sy, int sw, int sh, int dx, int dy, int anchor) {
        if (sw > 0 && sh > 0) {
            g.drawRegion(image, sx, sy, sw, sh, 0, dx, dy, anchor);
        }
    }

    /**
     * Fills the rectangle with copies of the source region.
     */
    public static void fillRegion(int dx, int dy, int dw, int dh, Image image, int sx, int sy, int sw, int sh) {
        drawImageTiled(dx, dy, dx, dy, dw, dh, image, sx, sy, sw, sh);
    }

    /**
     * Repeats the source region in both directions from (dx, dy) across the clip rectangle. The
     * previous clip is restored afterwards.
     */
    public static void drawImageTiled(int dx, int dy, int clipX, int clipY, int clipW, int clipH,
            Image image, int sx, int sy, int sw, int sh) {
        if (sw <= 0 || sh <= 0 || clipW <= 0 || clipH <= 0) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip, so tiles never spill past the caller's clip
        // either.
        g.clipRect(clipX, clipY, clipW, clipH);
        // The double % keeps the offset in 0..sw-1 even when clipX < dx, since Java's % can be
        // negative. Example: clipX 0, dx 5, sw 8 gives (-5 + 8) % 8 = 3, so x0 = -3.
        int x0 = clipX - ((clipX - dx) % sw + sw) % sw;
        int y0 = clipY - ((clipY - dy) % sh + sh) % sh;
        for (int y = y0; y < clipY + clipH; y += sh) {
            for (int x = x0; x < clipX + clipW; x += sw) {
                g.drawRegion(image, sx, sy, sw, sh, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Fills the rectangle with copies of the whole image.
     */
    public static void drawTiledRect(int x, int y, int w, int h, Image image) {
        drawImageTiled(x, y, x, y, w, h, image, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Soft-key labels in the bottom corners; null draws nothing on that side.
     */
    public static void drawLabel(String left, String right) {
        int y = GameCanvasBase.screenHeight - 1;
        if (left != null) {
            TextRenderer.drawText(3, left, 2, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right != null) {
            TextRenderer.drawText(3, right, GameCanvasBase.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * An image as the left label.
     */
    public static void drawLabel(Image left, String right) {
        if (left != null) {
            GMIDlet.graphics.drawImage(left, 2, GameCanvasBase.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        drawLabel((String) null, right);
    }

    /**
     * Darkens the bottom strip, one line of font plus n px high, so the soft-key labels drawn next
     * stay readable over the game.
     */
    public static void dimScreen(int font, int n) {
        int h = TextRenderer.lineHeight(font) + n;
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, GameCanvasBase.screenHeight - h, GameCanvasBase.screenWidth, h);
    }
}
