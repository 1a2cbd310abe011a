import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the five UI fonts, drawn into GMIDlet.graphics with a dark shadow. 0 small, 1 small
 * bold highlight, 2 medium bold heading, 3 medium body, 4 large bold.
 */
public class TextRenderer
{
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE)
    };
    /**
     * Indexed like fonts; only font 1, the highlight, is drawn yellow.
     */
    private static final int[] colors = {0xffffff, 0xffe060, 0xffffff, 0xffffff, 0xffffff};

    static int lineHeight(int font)
    {
        return fonts[font].getHeight();
    }

    static int stringWidth(int font, String s)
    {
        return fonts[font].stringWidth(s);
    }

    /** The anchor is a Graphics anchor (TOP|HCENTER = 17 etc.). */
    static void drawText(int font, String s, int x, int y, int anchor)
    {
        // A null text draws nothing, so callers may pass missing labels.
        if (s == null)
        {
            return;
        }
        Graphics g = GMIDlet.graphics;
        g.setFont(fonts[font]);
        // The black copy is drawn first, one pixel right and down, so the coloured text lands on
        // top of its shadow.
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(colors[font]);
        g.drawString(s, x, y, anchor);
    }

    static void drawNumber(int font, int value, int x, int y, int anchor)
    {
        drawText(font, String.valueOf(value), x, y, anchor);
    }
}
