import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite: one instance of a sprite set. The set data (images, modules, animations) is
 * shared with the set's entry in cache; position and animation state belong to the instance.
 */
public class Buffer {
    /**
     * One shared instance per set id, read from "/sprites".
     */
    static Buffer[] cache;

    public short posX;
    public short posY;
    /**
     * 1 draws the sprite mirrored about its origin.
     */
    public byte flip;
    /**
     * Image variant, image(palette).
     */
    public byte palette;
    /**
     * Non-zero draws the frame box filled white instead of the image.
     */
    public byte flash;
    public byte dirty;
    public byte pad;
    public byte loopMode;
    public boolean visible = true;
    public boolean selected;
    /**
     * The set id given to the constructor or load.
     */
    public int spriteSet;
    /**
     * Frame index within the current animation.
     */
    public int frameIndex;

    private Image[] images;
    /**
     * Six shorts per module: x, y, w, h in the image, then the offset of its top-left from the
     * origin.
     */
    private short[] modules;
    /**
     * Per animation: loop flag, ticks per frame, then one module id per frame.
     */
    private byte[][] anims;
    private int anim;
    private int tick;
    private boolean running;

    static {
        try {
            DataInputStream in = new DataInputStream(Buffer.class.getResourceAsStream("/sprites"));
            // Image ids are unsigned bytes, so 256 slots cover all of them. Each "/i<id>" file is
            // created once and shared by every set that lists it.
            Image[] loaded = new Image[256];
            cache = new Buffer[in.readShort()];
            for (int s = 0; s < cache.length; s++) {
                Buffer b = new Buffer();
                b.spriteSet = s;
                b.images = new Image[in.readUnsignedByte()];
                for (int i = 0; i < b.images.length; i++) {
                    int id = in.readUnsignedByte();
                    if (loaded[id] == null) {
                        loaded[id] = Image.createImage("/i" + id);
                    }
                    b.images[i] = loaded[id];
                }
                b.modules = new short[in.readUnsignedByte() * 6];
                for (int i = 0; i < b.modules.length; i++) {
                    b.modules[i] = in.readShort();
                }
                b.anims = new byte[in.readUnsignedByte()][];
                for (int a = 0; a < b.anims.length; a++) {
                    byte loop = in.readByte();
                    byte ticks = in.readByte();
                    // Two extra bytes hold the loop flag and ticks per frame ahead of the module
                    // ids, which is why frameCount subtracts 2.
                    byte[] frames = new byte[in.readUnsignedByte() + 2];
                    frames[0] = loop;
                    frames[1] = ticks;
                    in.readFully(frames, 2, frames.length - 2);
                    b.anims[a] = frames;
                }
                // Cache entries start on animation 0 so their own animation state is valid like
                // any instance's.
                b.setAnimation(0);
                cache[s] = b;
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * An empty sprite; it gets a set through load.
     */
    public Buffer() {
    }

    public Buffer(int set) {
        load(set);
    }

    /**
     * Switches to another set and restarts at its animation 0.
     */
    public void load(int set) {
        // The arrays are shared by reference with the cache entry, not copied. Writing into them
        // changes every sprite of the set.
        Buffer b = cache[set];
        images = b.images;
        modules = b.modules;
        anims = b.anims;
        spriteSet = set;
        setAnimation(0);
    }

    public void setOrigin(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    /**
     * Restarts the current animation at the given frame.
     */
    public void setFrameStart(int frame) {
        frameIndex = frame;
        tick = 0;
        running = true;
    }

    public void setAnimation(int a) {
        anim = a;
        setFrameStart(0);
    }

    /**
     * Like setAnimation, but leaves a running animation alone if it is already the current one.
     */
    public void playAnimation(int a) {
        if (a != anim || !running) {
            setAnimation(a);
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isAnimating() {
        return running;
    }

    /**
     * One animation tick. A looping animation wraps; a one-shot one holds its last frame and stops.
     */
    public void update() {
        // The tick is raised before the compare. With 3 ticks per frame the frame moves on every
        // third update; 1 or less moves it on every update.
        if (!running || ++tick < anims[anim][1]) {
            return;
        }
        tick = 0;
        if (frameIndex + 1 < frameCount()) {
            ++frameIndex;
        } else if (anims[anim][0] != 0) {
            frameIndex = 0;
        } else {
            // A one-shot animation keeps frameIndex on its last frame, so it still draws after
            // stopping.
            running = false;
        }
    }

    public int currentAnimation() {
        return anim;
    }

    public int animationCount() {
        return anims == null ? 0 : anims.length;
    }

    public int currentFrame() {
        return frameIndex;
    }

    public int frameCount() {
        return anims == null ? 0 : anims[anim].length - 2;
    }

    public int flashFrameCount() {
        return frameCount();
    }

    /**
     * Draws the current frame at (posX + x, posY + y).
     */
    public void draw(int x, int y) {
        if (!visible || anims == null) {
            return;
        }
        int m = module();
        int w = modules[m + 2];
        int h = modules[m + 3];
        Graphics g = GMIDlet.graphics;
        // x goes through the flip-aware left edge, while y uses the module offset as is. Example:
        // offset x -4 and width 10 give left -4 unflipped and -6 flipped.
        x += posX + boundsLeft();
        y += posY + modules[m + 5];
        if (flash != 0) {
            g.setColor(0xffffff);
            g.fillRect(x, y, w, h);
        } else {
            g.drawRegion(image(palette), modules[m], modules[m + 1], w, h,
                    flip == 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Box of the current frame relative to the origin, flip-aware; right and bottom are edges.
     */
    public int boundsLeft() {
        // Mirroring negates and swaps the edges: an unflipped right edge of 6 becomes a flipped
        // left edge of -6.
        return flip == 0 ? boxValue(0) : -boxValue(2);
    }

    public int boundsTop() {
        return boxValue(1);
    }

    public int boundsRight() {
        return flip == 0 ? boxValue(2) : -boxValue(0);
    }

    public int boundsBottom() {
        return boxValue(3);
    }

    public int boundsHeight() {
        return boxValue(3) - boxValue(1);
    }

    /**
     * Unflipped box element: 0 left, 1 top, 2 right, 3 bottom.
     */
    public int boxValue(int i) {
        int m = module();
        return i == 0 ? modules[m + 4] : i == 1 ? modules[m + 5]
                : i == 2 ? modules[m + 4] + modules[m + 2] : modules[m + 5] + modules[m + 3];
    }

    public int width() {
        return boxValue(2) - boxValue(0);
    }

    public int height() {
        return boundsHeight();
    }

    public int bottom() {
        return boundsBottom();
    }

    /**
     * The image for palette i; palettes past the set's images use image 0.
     */
    public Image image(int i) {
        return images[i < images.length ? i : 0];
    }

    /**
     * out = x, y, w, h of module i in the image.
     */
    public void region(int i, int[] out) {
        for (int k = 0; k < 4; k++) {
            // Here i is a module id that is scaled by 6, unlike the offset that module() returns.
            out[k] = modules[i * 6 + k];
        }
    }

    public void setFlip(byte p) {
        flip = p;
    }

    public static boolean collides(Buffer a, int ax, int ay, Buffer b, int bx, int by) {
        // a's box, placed at its origin plus (ax, ay), is handed to collidesRect as a plain
        // rectangle.
        return collidesRect(b, bx, by, a.posX + ax + a.boundsLeft(), a.posY + ay + a.boundsTop(), a.width(), a.height());
    }

    public static boolean collidesRect(Buffer a, int ax, int ay, int x, int y, int w, int h) {
        return GameUtil.rectsOverlap(a.posX + ax + a.boundsLeft(), a.posY + ay + a.boundsTop(), a.width(), a.height(), x, y, w, h);
    }

    /**
     * Offset of the current frame's module in modules.
     */
    private int module() {
        // The & 255 reads the module id unsigned, so ids run 0..255. The result is the index of
        // the module's first short.
        return (anims[anim][2 + frameIndex] & 255) * 6;
    }
}
