import javax.microedition.lcdui.Graphics;

/**
 * One entry of a screen. Type 3 with a link screen is a navigation item (Back); an item with
 * value texts is a choice whose value changes with left/right.
 */
public class MenuItem
{
    /**
     * Selects how the item behaves: 3 with a link screen is navigation, per the class comment.
     */
    int type;
    /** Label: fixed text, or table[textId]. */
    String text;
    String[] table;
    int textId;
    TextWrapper link;
    /** Choice values: text ids into texts, or languages (languageNames[value]) when an id is 0. */
    int[] values;
    int labelId;
    int value;
    /** Payload set by the owner (level index, position); -1 = none. */
    byte index = -1;
    /** Font when selected and when not; styleD is kept for the owner. */
    byte selectedFont = 2;
    byte normalFont = 2;
    byte styleD = 2;
    /** Space above and below the line. */
    byte pad = 2;
    short cacheWidth;
    /** Absolute y of the text top, set by TextWrapper.relayout. */
    int posY;

    MenuItem(int type, int textId, TextWrapper link)
    {
        this(type, textId);
        this.link = link;
    }

    MenuItem(int type, int textId)
    {
        this.type = type;
        this.textId = textId;
        // Keeps the array that is current at construction; label() reads this reference, so a
        // later reassignment of GameCanvasBase.texts does not reach this item.
        this.table = GameCanvasBase.texts;
    }

    MenuItem(int type, int[] values, TextWrapper link)
    {
        this.type = type;
        this.values = values;
        this.link = link;
    }

    MenuItem(String text)
    {
        this.text = text;
    }

    int getValue()
    {
        return value;
    }

    void setValue(int value)
    {
        this.value = value;
    }

    String label()
    {
        if (values != null)
        {
            // value must be a valid index into values. An id of 0 shows languageNames[value],
            // indexed by position rather than by id.
            int id = values[value];
            return GameCanvasBase.texts[labelId] + ": "
                    + (id == 0 ? GameCanvasBase.languageNames[value] : GameCanvasBase.texts[id]);
        }
        // A fixed text wins. Items built from a String have no table, so their text must not be
        // null.
        return text != null ? text : table[textId];
    }

    /** Mode 1 = selected. Centred on the screen at posY. */
    void draw(Graphics g, int mode)
    {
        // The label is rebuilt on every draw, so a changed value shows at once.
        TextRenderer.drawText(mode == 1 ? selectedFont : normalFont, label(), GameCanvasBase.screenWidth / 2, posY,
                Graphics.TOP | Graphics.HCENTER);
    }
}
