import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: creates the game canvas once, holds the shared drawing state, the
 * images, the key table and the options block.
 */
public class GMIDlet extends MIDlet
{
    static GMIDlet midlet;
    /** Graphics of the off-screen frame; everything draws here, flushScreen shows it. */
    static Graphics graphics;
    /** UI images "/u0".."/u18", loaded during the splash. */
    static Image[] images = new Image[19];
    /**
     * Device key codes by role: [3] fire, [7] up, [8] down, [9] left, [10] right, [11] left soft
     * key, [12] right soft key (MicroEmulator default device).
     */
    static int[] keyCodes = {0, 0, 0, -5, 0, 0, 0, -1, -2, -3, -4, -6, -7};
    /** Options block, saved at the head of record 0: [2] sound, [6] tutorial (1 = on). */
    static byte[] options = {0, 0, 0, 0, 0, 0, 1, 0};

    static Image frame;
    private static GameScreen canvas;

    protected void startApp()
    {
        // The host calls startApp again after every pause. Only the first call builds the canvas,
        // frame and loop thread; later calls just show the canvas again.
        if (canvas == null)
        {
            midlet = this;
            canvas = new GameScreen();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            GameCanvasBase.screenWidth = canvas.getWidth();
            GameCanvasBase.screenHeight = canvas.getHeight();
            // Sized once, after full-screen mode is set, from the canvas size at that moment.
            frame = Image.createImage(GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            graphics = frame.getGraphics();
            new Thread(canvas).start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.saveAll();
        }
    }

    static int getOption(int id)
    {
        return options[id];
    }

    /** Sets an option; it is saved with record 0. */
    static void setOption(int id, int value)
    {
        options[id] = (byte) value;
        // The dirty flag makes the next save write the change with record 0.
        GameCanvasBase.dirty = true;
    }

    /** Stops the loop and leaves; the caller saves first. */
    static void quit()
    {
        // Clearing running ends the loop in GameCanvasBase.run after its current step.
        GameCanvasBase.running = false;
        midlet.notifyDestroyed();
    }

    /** Reads a PNG from a stream; len -1 means an int length prefix comes first. */
    static Image readImage(DataInputStream in, int len) throws IOException
    {
        if (len < 0)
        {
            len = in.readInt();
        }
        byte[] data = new byte[len];
        in.readFully(data);
        return Image.createImage(data, 0, len);
    }
}
