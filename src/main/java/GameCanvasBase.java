import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas and its loop thread: splash and loading, menu screens (TextWrapper) driven by keys,
 * the game loop around the current Engine, typed codes, and the saved records.
 */
public abstract class GameCanvasBase extends Canvas implements Runnable
{
    static int screenWidth;
    static int screenHeight;
    static Engine engine;
    /** UI strings of the current language; trialMessages/trialTitles and languageNames are per language. */
    static String[] texts;
    static String[] trialMessages;
    static String[] trialTitles;
    static String[] languageNames;
    /** The language index; -1 until chosen. */
    static byte languageIndex = -1;
    static int languageCount;
    static String helpText;
    /** Template of the statistics text (see Strings.format). */
    static Object statsTemplate;
    /** Play time in ms, new records, games started: kept in record 0. */
    static long elapsed;
    static int newRecords;
    static int gamesStarted;
    /** Record 0 has unsaved changes. */
    static boolean dirty;
    /** The trial build: fixed, nothing turns it off. */
    static final boolean trialMode = true;
    static int splashTick;
    /** Key waiting for the menus; the message box clears it. */
    static int pendingKey;
    static final Stats stats = new Stats();
    static boolean running = true;

    /** Records 1..4 of this store hold the states of modes 0..3. */
    private static final String STORE = "gamedata";
    private static GameCanvasBase canvas;
    private static long frameStart;
    private static final long startTime = System.currentTimeMillis();

    /** 0 splash, 1 menus, 3 playing. */
    int state;
    TextWrapper rootScreen;
    TextWrapper pauseMenu;
    /** Screen on display; null while playing. */
    TextWrapper currentBox;

    /** Typed code after '*': value and digit count (-1 = not typing); a finished one waits in ready*. */
    private int code;
    private int digits = -1;
    private volatile int readyCode;
    private volatile int readyDigits;

    /** Counts new records for the statistics. */
    static class Stats
    {
        void add(int n)
        {
            newRecords += n;
            dirty = true;
        }
    }

    GameCanvasBase()
    {
        canvas = this;
    }

    // ---------------------------------------------------------------- hooks

    protected abstract void initScreen();

    protected abstract boolean handleCode(int code, int digits);

    public abstract void onAction(MenuItem item, TextWrapper screen);

    protected abstract TextWrapper createMainScreen();

    protected abstract void loadState(int mode, DataInputStream in);

    protected abstract void saveState(int mode, DataOutputStream out);

    protected abstract void loadData(DataInputStream in);

    protected abstract void loadRecords(DataInputStream in);

    protected abstract void paintOverlay(TextWrapper screen);

    protected abstract Engine createMode();

    protected abstract void releaseImages();

    protected abstract boolean updateSplash();

    protected abstract void paintSplash();

    protected abstract void paintTitle();

    protected TextWrapper createRootWidget()
    {
        rootScreen = createMainScreen();
        return rootScreen;
    }

    protected void paintItem(TextWrapper screen, MenuItem item, int mode)
    {
        item.draw(GMIDlet.graphics, mode);
    }

    // ---------------------------------------------------------------- loop

    public void run()
    {
        try
        {
            // Saved settings load before the language check below. That check falls back to 0 for
            // any index out of range, including -1.
            loadRecord(0);
            DataInputStream in = open("/lang");
            languageNames = readStrings(null, in);
            trialMessages = readStrings(null, in);
            trialTitles = readStrings(null, in);
            in.close();
            languageCount = languageNames.length;
            if (languageIndex < 0 || languageIndex >= languageCount)
            {
                languageIndex = 0;
            }
            boolean loaded = false;
            while (true)
            {
                boolean done = updateSplash();
                paintSplash();
                flushScreen();
                // Loading runs once the progress bar is on screen.
                if (!loaded && (splashTick > 0 || done))
                {
                    // Runs once. It blocks, so loadAll ends by restarting frame pacing and the
                    // long load is not slept against.
                    loadAll();
                    loaded = true;
                }
                if (done)
                {
                    break;
                }
                pace();
            }
            releaseImages();
            initScreen();
            // Progress records for modes 1..3 load only after initScreen; mode 0 was loaded first
            // of all.
            for (int mode = 1; mode <= 3; mode++)
            {
                loadRecord(mode);
            }
            rootScreen = createRootWidget();
            // The start-up question (flag 8192): "no" then "yes", both lead on to the main menu,
            // and GameScreen.onAction takes the answer.
            TextWrapper question = createScreen();
            question.flags |= 8192;
            question.title = texts[21];
            for (int i = 0; i < 2; i++)
            {
                MenuItem answer = new MenuItem(3, 10 - i, rootScreen);
                answer.index = (byte) i;
                question.addItem(answer);
            }
            showScreen(question);
            while (running)
            {
                step();
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    private void loadAll() throws IOException
    {
        for (int i = 0; i < GMIDlet.images.length; i++)
        {
            GMIDlet.images[i] = Image.createImage("/u" + i);
        }
        loadLanguage();
        DataInputStream in = open("/d");
        loadRecords(in);
        in.close();
        resetTimer();
    }

    /** One frame: a typed code, then a game frame or a menu frame. */
    private void step()
    {
        // keyPressed writes readyCode before the volatile readyDigits, so once a count is seen
        // here its code is in place. The count is cleared before handling, so a new code can
        // arrive meanwhile.
        if (readyDigits > 0)
        {
            int n = readyDigits;
            readyDigits = 0;
            handleCode(readyCode, n);
        }
        if (state == 3 && engine != null && currentBox == null)
        {
            // Keys pressed while playing go straight to the engine. Clearing pendingKey keeps them
            // from acting on the next menu shown.
            pendingKey = 0;
            long start = System.currentTimeMillis();
            engine.update();
            // A true result from waitFrame ends the game and saves. Otherwise a pause raised
            // during the update opens the pause menu.
            if (Engine.waitFrame())
            {
                endGame();
            }
            else if (Engine.paused)
            {
                showScreen(pauseMenu);
            }
            // Only the time spent in the game update and wait counts as play time.
            elapsed += System.currentTimeMillis() - start;
            return;
        }
        int key = pendingKey;
        pendingKey = 0;
        if (key != 0)
        {
            handleSelection(currentBox, key);
            // The selection may have started a game, which leaves no screen to paint.
            if (currentBox == null)
            {
                return;
            }
        }
        paintScreen(currentBox);
        flushScreen();
        pace();
    }

    /** Sleeps out the rest of a ~12 fps frame. */
    private static void pace()
    {
        // 1000 / 12 is 83 ms per frame in integer math.
        long wait = frameStart + 1000 / 12 - System.currentTimeMillis();
        if (wait > 0)
        {
            try
            {
                Thread.sleep(wait);
            }
            catch (InterruptedException ex)
            {
            }
        }
        // Timing restarts after the sleep, so a slow frame is not made up by skipping later
        // sleeps.
        resetTimer();
    }

    /** Restarts frame pacing, e.g. after a blocking load. */
    static void resetTimer()
    {
        frameStart = System.currentTimeMillis();
    }

    int now()
    {
        // Milliseconds since the class loaded, truncated to int.
        return (int) (System.currentTimeMillis() - startTime);
    }

    void setState(int state)
    {
        this.state = state;
    }

    // ---------------------------------------------------------------- canvas

    protected void paint(Graphics g)
    {
        if (GMIDlet.frame != null)
        {
            g.drawImage(GMIDlet.frame, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Shows the off-screen frame. */
    static void flushScreen()
    {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** The role index i with GMIDlet.keyCodes[i] == keyCode (3 fire, 7 up, 8 down, 9 left, 10 right), else -1. */
    static int gameKey(int keyCode)
    {
        for (int i = 0; i < GMIDlet.keyCodes.length; i++)
        {
            // Role slots that hold 0 are unset, so a key code of 0 never matches one.
            if (keyCode != 0 && GMIDlet.keyCodes[i] == keyCode)
            {
                return i;
            }
        }
        return -1;
    }

    /** '*' starts a code, digits add hex nibbles, '#' ends it; other keys play or go to the menus. */
    protected void keyPressed(int keyCode)
    {
        if (keyCode == KEY_STAR)
        {
            // A new '*' always starts over and drops any digits typed so far.
            code = 0;
            digits = 0;
            return;
        }
        if (digits >= 0)
        {
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            {
                // Each decimal digit fills one hex nibble, so "*12#" gives 0x12, which is 18. Past
                // eight digits the first ones shift out.
                code = code << 4 | keyCode - KEY_NUM0;
                digits++;
                return;
            }
            // Any key other than a digit ends typing. Unless it is '#', it then acts as a normal
            // key below.
            int n = digits;
            digits = -1;
            if (keyCode == KEY_POUND)
            {
                readyCode = code;
                readyDigits = n;
                return;
            }
        }
        if (state == 3 && engine != null && currentBox == null)
        {
            // The engine gets the key at once. pendingKey is still set, but the loop clears it
            // while playing.
            engine.onKeyPressed(keyCode);
        }
        pendingKey = keyCode;
    }

    protected void keyReleased(int keyCode)
    {
        // Read once, since the loop thread can set engine to null between the test and the call.
        Engine e = engine;
        if (e != null)
        {
            e.onKeyReleased(keyCode);
        }
    }

    protected void hideNotify()
    {
        pauseGame();
    }

    /** Pauses a running game; the loop then shows the pause menu. */
    void pauseGame()
    {
        Engine e = engine;
        if (state == 3 && e != null && currentBox == null)
        {
            e.pause();
        }
    }

    // ---------------------------------------------------------------- game

    protected void startGame()
    {
        // The loading caption shows while the level's map and sprites load.
        paintTitle();
        flushScreen();
        engine = createMode();
        // With no engine the menus stay as they were.
        if (engine == null)
        {
            return;
        }
        engine.reset();
        engine.onStart();
        Engine.paused = false;
        gamesStarted++;
        setState(3);
        // With no screen on display, step runs the game.
        currentBox = null;
    }

    protected void endGame()
    {
        // Progress is saved on every game end.
        engine = null;
        Engine.paused = false;
        setState(1);
        saveAll();
    }

    /** Leaves the pause menu and goes on playing. */
    void resumeGame()
    {
        engine.resume();
        setState(3);
        currentBox = null;
    }

    // ---------------------------------------------------------------- screens

    TextWrapper createScreen()
    {
        TextWrapper screen = new TextWrapper(0, 0);
        screen.flags = 0x20;
        screen.owner = this;
        screen.posY = 70;
        return screen;
    }

    static MenuItem createItem(int textId, String[] table)
    {
        MenuItem item = new MenuItem(0, textId);
        item.table = table;
        return item;
    }

    static MenuItem createItem(String text)
    {
        return new MenuItem(text);
    }

    void showScreen(TextWrapper screen)
    {
        currentBox = screen;
        pendingKey = 0;
        if (screen != null)
        {
            // Items can sit on several screens, so their positions are set for this one.
            screen.relayout();
        }
    }

    /** A text screen in the small frame. */
    private TextWrapper textScreen(String title, String text, int font, MenuItem target, MenuItem back)
    {
        TextWrapper screen = createScreen();
        screen.flags |= 8;
        screen.target = target;
        screen.backItem = back;
        screen.setText(title, text, font);
        return screen;
    }

    /** A question: confirm is the action, Back returns to parent. */
    TextWrapper makeDialog(MenuItem confirm, TextWrapper parent, String text)
    {
        // Back is a type-3 item linked to parent, so choosing it shows parent again.
        return textScreen(null, text, 2, confirm, new MenuItem(3, 5, parent));
    }

    TextWrapper makeTextDialog(String text, MenuItem target, MenuItem back)
    {
        return textScreen(null, text, 2, target, back);
    }

    /** A scrolling text view; Back returns to the screen shown now. */
    void showText(String text)
    {
        // currentBox is read before showScreen replaces it, so Back leads to the screen that was
        // showing.
        showScreen(textScreen(null, text, 3, null, new MenuItem(3, 5, currentBox)));
    }

    /** The "how to play" page. */
    void showHowToPlay(MenuItem back)
    {
        showScreen(textScreen(texts[3], texts[43], 3, null, back));
    }

    /** The "controls" page. */
    void showControls(MenuItem back)
    {
        showScreen(textScreen(texts[2], texts[44], 3, null, back));
    }

    /** Leaves the application. */
    void saveAndQuit()
    {
        saveAll();
        GMIDlet.quit();
    }

    /** Up/down move or scroll, left/right change a choice, fire/5/left soft choose, right soft = Back. */
    protected void handleSelection(TextWrapper screen, int keyCode)
    {
        if (screen == null)
        {
            return;
        }
        int key = gameKey(keyCode);
        MenuItem item = screen.selectedItem;
        int n = screen.items.size();
        // The right soft key is tested first, so it means Back even when its code also matches
        // another role.
        if (keyCode == GMIDlet.keyCodes[12])
        {
            choose(screen, screen.backItem);
        }
        else if (key == 7 || key == 8 || keyCode == KEY_NUM2 || keyCode == KEY_NUM8)
        {
            int step = key == 7 || keyCode == KEY_NUM2 ? -1 : 1;
            if (screen.lines != null)
            {
                // A text that fits its frame keeps top at 0. Otherwise top stays within 0..(lines
                // - visible lines).
                int last = Math.max(0, screen.lines.length - screen.visibleLines());
                screen.top = Math.max(0, Math.min(last, screen.top + step));
            }
            else if (n > 0)
            {
                // Selection wraps: moving up from 0 goes to n - 1.
                screen.select((screen.selection + step + n) % n);
            }
        }
        else if (key == 9 || key == 10 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6)
        {
            if (item != null && item.values != null)
            {
                int value = item.value + (key == 9 || keyCode == KEY_NUM4 ? -1 : 1);
                // Choices do not wrap. A step past either end is ignored and the owner hears
                // nothing.
                if (value >= 0 && value < item.values.length)
                {
                    item.setValue(value);
                    screen.owner.onAction(item, screen);
                }
            }
        }
        else if (key == 3 || keyCode == KEY_NUM5 || keyCode == GMIDlet.keyCodes[11])
        {
            // Without a selected item, fire acts on the screen's target, which may be null.
            choose(screen, item != null ? item : screen.target);
        }
    }

    /** A type-3 item with a link opens it; the owner hears about every item. */
    private void choose(TextWrapper screen, MenuItem item)
    {
        if (item == null)
        {
            return;
        }
        // The link is shown before the owner is told, so a screen the owner shows in onAction
        // replaces it.
        if (item.type == 3 && item.link != null)
        {
            showScreen(item.link);
        }
        if (screen.owner != null)
        {
            screen.owner.onAction(item, screen);
        }
    }

    /** Frame and background, text, items, soft-key labels, choice arrows. */
    protected void paintScreen(TextWrapper screen)
    {
        if (screen == null)
        {
            return;
        }
        Graphics g = GMIDlet.graphics;
        paintOverlay(screen);
        // paintOverlay may leave a narrower clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = screen.posY;
        if (screen.title != null)
        {
            TextRenderer.drawText(2, screen.title, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += screen.titleHeight();
        }
        if (screen.lines != null)
        {
            int x = (screenWidth - screen.width) / 2 + TextWrapper.paddingX;
            int lh = TextRenderer.lineHeight(screen.font);
            int end = Math.min(screen.lines.length, screen.top + screen.visibleLines());
            for (int i = screen.top; i < end; i++)
            {
                TextRenderer.drawText(screen.font, screen.lines[i], x, y, Graphics.TOP | Graphics.LEFT);
                y += lh;
            }
        }
        for (int i = 0; i < screen.items.size(); i++)
        {
            MenuItem item = (MenuItem) screen.items.elementAt(i);
            paintItem(screen, item, item == screen.selectedItem ? 1 : 0);
        }
        // Item drawing may leave a narrower clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        MenuItem selected = screen.selectedItem;
        // With an item selected the left label is texts[6]; otherwise it names the target, if
        // there is one.
        String left = selected != null ? texts[6] : screen.target != null ? screen.target.label() : null;
        GameUtil.drawLabel(left, screen.backItem != null ? screen.backItem.label() : null);
        if (selected != null && selected.values != null)
        {
            GameScreen.paintChoiceArrows(selected.value < selected.values.length - 1, selected.value > 0, false, false);
        }
    }

    /** Re-lays out the menus after the texts changed. */
    void relayoutScreens()
    {
        rootScreen.relayout();
        pauseMenu.relayout();
        if (currentBox != null)
        {
            currentBox.relayout();
        }
    }

    // ---------------------------------------------------------------- data

    private DataInputStream open(String name)
    {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null)
        {
            throw new RuntimeException("missing resource " + name);
        }
        return new DataInputStream(in);
    }

    /** A string table: s16 count, then count UTF strings; old is refilled when the size matches. */
    static String[] readStrings(String[] old, DataInputStream in)
    {
        try
        {
            int n = in.readShort();
            // Refilling in place keeps existing references to the table pointing at the new
            // language's strings.
            String[] table = old != null && old.length == n ? old : new String[n];
            for (int i = 0; i < n; i++)
            {
                table[i] = in.readUTF();
            }
            return table;
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex.toString());
        }
    }

    /** Loads "/l<language>": texts, helpText, statsTemplate, then the owner's tables (loadData). */
    void loadLanguage()
    {
        try
        {
            DataInputStream in = open("/l" + languageIndex);
            texts = readStrings(texts, in);
            helpText = in.readUTF();
            statsTemplate = in.readUTF();
            loadData(in);
            in.close();
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex.toString());
        }
    }

    void saveAll()
    {
        for (int mode = 0; mode <= 3; mode++)
        {
            saveRecord(mode);
        }
    }

    /** Saves the settings record (mode 0) or a progress record. */
    void saveRecord(int mode)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            saveState(mode, new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Record ids start at 1 and setRecord needs an existing id, so empty records are added
            // until id mode + 1 exists.
            while (store.getNextRecordID() <= mode + 1)
            {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(mode + 1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            // A failed save is only printed, and the game goes on.
            ex.printStackTrace();
        }
    }

    /** loadState gets null when the record is missing or empty. */
    private void loadRecord(int mode)
    {
        byte[] data = null;
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // An id not yet handed out means there is no record, so getRecord is not called for
            // it.
            if (store.getNextRecordID() > mode + 1)
            {
                data = store.getRecord(mode + 1);
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
        // Empty records, such as those left by the padding in saveRecord, also count as missing.
        loadState(mode, data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data)));
    }
}
