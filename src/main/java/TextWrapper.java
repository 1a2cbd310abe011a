import java.util.Vector;

/**
 * A screen: a list of items (menu) or a block of text lines (dialog, text view), with an action
 * item (target, left soft key) and a back item (backItem, right soft key).
 */
public class TextWrapper
{
    static int paddingX = 3;
    static int paddingY = 3;

    int flags;
    MenuItem target;
    MenuItem backItem;
    GameCanvasBase owner;
    Vector items = new Vector();
    int selection;
    MenuItem selectedItem;
    /** Top of the content; width and height are the content box, set by relayout. */
    int posY;
    int width;
    int height;

    /** Text screens: heading, wrapped lines in font, first visible line. */
    String title;
    String[] lines;
    int font = 3;
    int top;

    TextWrapper(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    void addItem(MenuItem item)
    {
        items.addElement(item);
    }

    /** Makes item i (clamped) the selected one. */
    void select(int i)
    {
        int n = items.size();
        // With no items, min(i, -1) is -1 and max gives 0, so selection is 0 and selectedItem is
        // null.
        selection = Math.max(0, Math.min(i, n - 1));
        selectedItem = n > 0 ? (MenuItem) items.elementAt(selection) : null;
    }

    /** Sets the text of a text screen, wrapped to the box width. */
    void setText(String title, String text, int font)
    {
        this.title = title;
        this.font = font;
        // Same width relayout gives the box, less padding on both sides: a 176 pixel screen gives
        // 149 - 6 = 143.
        lines = wrap(text, GameCanvasBase.screenWidth * 85 / 100 - 2 * paddingX, font);
        top = 0;
        relayout();
    }

    int titleHeight()
    {
        // The heading is always font 2, plus 4 pixels of gap.
        return title == null ? 0 : TextRenderer.lineHeight(2) + 4;
    }

    int visibleLines()
    {
        return (height - titleHeight()) / TextRenderer.lineHeight(font);
    }

    /** Text screens are centred vertically; menus keep posY and stack their items below the title. */
    void relayout()
    {
        int screenW = GameCanvasBase.screenWidth;
        if (lines != null)
        {
            width = screenW * 85 / 100;
            int lh = TextRenderer.lineHeight(font);
            // Only as many lines as fit in the screen less 70 pixels are counted. A 208 pixel
            // screen with 16 pixel lines and no title gives 138 / 16 = 8 lines, height 128.
            height = titleHeight() + Math.min(lines.length, (GameCanvasBase.screenHeight - 70 - titleHeight()) / lh) * lh;
            posY = (GameCanvasBase.screenHeight - height) / 2;
            return;
        }
        int y = posY + paddingY + titleHeight();
        int w = screenW * 2 / 3;
        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = (MenuItem) items.elementAt(i);
            // Spacing uses the taller of the two fonts, so lines do not move when the highlight
            // changes.
            int f = TextRenderer.lineHeight(item.selectedFont) > TextRenderer.lineHeight(item.normalFont) ? item.selectedFont : item.normalFont;
            item.posY = y + item.pad;
            item.cacheWidth = (short) TextRenderer.stringWidth(f, item.label());
            w = Math.max(w, item.cacheWidth + 2 * paddingX);
            y += TextRenderer.lineHeight(f) + 2 * item.pad;
        }
        // The width is at least two thirds of the screen and at most the screen less 16.
        width = Math.min(w, screenW - 16);
        // An empty menu still gets an 80 pixel box.
        height = items.isEmpty() ? 80 : y + paddingY - posY;
        // Re-clamps the selection after items were added or removed.
        select(selection);
    }

    /** Breaks text into lines no wider than width; "\n" starts a new line. */
    static String[] wrap(String text, int width, int font)
    {
        Vector out = new Vector();
        int start = 0;
        while (true)
        {
            int end = text.indexOf('\n', start);
            String para = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int p = 0;
            // <= lets the last word, after the final space, be handled. An empty paragraph still
            // yields one empty line.
            while (p <= para.length())
            {
                int q = para.indexOf(' ', p);
                if (q < 0)
                {
                    q = para.length();
                }
                String word = para.substring(p, q);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word that is too wide on its own is never split; it stands alone on a line.
                if (line.length() > 0 && TextRenderer.stringWidth(font, joined) > width)
                {
                    out.addElement(line);
                    line = word;
                }
                else
                {
                    line = joined;
                }
                p = q + 1;
            }
            // Every paragraph adds at least one line, so "\n\n" keeps an empty line.
            out.addElement(line);
            if (end < 0)
            {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
