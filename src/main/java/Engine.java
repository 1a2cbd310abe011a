/*
 * Runs a fixed-rate game loop and shares its state through static fields: key callbacks fill
 * lastKey, keysPressed and keysHeld, and update() takes a clamped time step, then calls onFrame,
 * updateLogic and draw unless paused in between. loadData must run first, because it fills the
 * mode, stat, level, stage, trigger and message tables that the other methods index. Messages are
 * opened by start or show, placed by layout, drawn by render and advanced or closed by handleKey.
 * Floating score-style texts live in eight slots that updateEffects moves and draws each frame,
 * and the nine-slice and three-slice helpers draw boxes and bars.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most members are static, so every instance shares one loop clock, one input state and one
 * message box. Non-final hooks such as canPause, updateLogic, onFrame, drawBackground and onEvent
 * are the points a subclass can override.
 */
public class Engine {
    static int level;
    static int modeIndex;
    /**
     * Sum of clamped deltas in milliseconds; pause stores it in savedTime and resume puts it back.
     */
    private static int elapsedTime;
    /**
     * Counted up once per onFrame call and zeroed by reset.
     */
    static int tick;
    /**
     * Milliseconds since the previous update, clamped to 0..125.
     */
    static int deltaTime;
    private int savedTime;
    /**
     * Holds the low 32 bits of the system clock; int subtraction still gives the right gap when
     * those bits wrap, as long as the gap is under about 24 days.
     */
    private int lastTime;
    static int lastKey;   // Last pressed key code / 最后按下的键码
    static int keysPressed;   // Action index: 0=none, 1=center, 2=left, 3=right, 4=up, 5=down (keypad 5/4/6/2/8)
    static int keysHeld;   // Bitmask of held keys / 按住的按键位掩码
    /**
     * Set by wake, cleared by reset and reported by waitFrame as its return value.
     */
    static int wakeFlag;   // Wake flag / 唤醒标志
    static boolean paused;
    /**
     * Both values come from the first two signed bytes of the data stream.
     */
    static int menuArea;
    static int tutorialLevel;

    /**
     * Parallel arrays from loadData's first section; index i in each refers to the same record.
     */
    private static int[] tileIds;
    private static int[] tileFlags;
    static int[] gameLevelScroll;
    static int[] gameLevelMove;

    static int[] gameLevelTurn;
    static int[] gameLevelArea;

    /**
     * Read as unsigned shorts, so they range 0..65535.
     */
    static int[] gameLevelStartX;
    static int[] gameLevelStartY;
    /**
     * Mode table; all seven arrays share the mode index.
     */
    static int[] modeScroll;

    static int[] modeMove;
    static int[] modeDash;
    static int[] modeRecharge;
    static int[] modeDrain;
    /**
     * Stat table; all ten arrays share the stat row index.
     */
    static int[] statType;
    static int[] modeShotDelay;
    static int[] modeBombDelay;

    static int[] statSpeed;
    static int[] statSightRange;
    static int[] statFireRange;
    static short[] statProjectile;
    static short[] statFireTime;
    static short[] contactDamage;
    static short[] statReload;
    static short[] statHealth;
    static short[] statScore;

    /**
     * Level table; all twelve arrays share the level index.
     */
    static int[] levelWorld;
    static int[] levelScroll;
    static int[] levelTileset;
    static int[] levelPathStart;
    static int[] levelNextStage;
    static int[] levelSkyTop;
    static int[] levelSkyBottom;
    static int[] levelStartX;
    static int[] levelStartY;
    static int[] levelBackground;
    static int[] levelSky;
    static int[] levelParallax;

    /**
     * Stage table; all seven arrays share the stage index.
     */
    static int[] stageTileset;
    static int[] stageBackground;
    static int[] stageSky;
    static int[] stagePathStart;
    static int[] stageSkyTop;
    static int[] stageSkyBottom;
    static int[] stageSkyRow;

    /**
     * Each element holds a region kind's raw bytes exactly as read, with its own length.
     */
    static byte[][] regionKinds;
    /**
     * Trigger table scanned by findIndex; a (type, arg) pair maps to the message index in
     * triggerMessages.
     */
    private static int[] triggerTypes;
    private static int[] triggerArgs;
    private static int[] triggerMessages;
    /**
     * Message table: portrait entries used by type-0 messages, a tip offset, and per page a
     * speaker box index and a tip index.
     */
    private static int[] messageTypes;
    private static int[] messageTipOffsets;
    private static byte[][] messagePortraits;
    private static int[][] messagePageBoxes;
    private static int[][] messagePageTips;

    static int score;

    static char[] textBuffer;
    /**
     * Triples of (cache index, frame start, pad) read at entry*3, so its 15 values cover portrait
     * entries 0 to 4.
     */
    private static final int[] portraitTable;
    /**
     * -1 means no box is open; Integer.MAX_VALUE marks free text opened by show(String), which has
     * no table entry.
     */
    static int currentMessage = -1;
    /**
     * Counts down once per handleKey call; when it drops below zero the page advances as if
     * confirmed.
     */
    private static int textTimer;
    /**
     * Copied into textTimer each time a page loads, so every page gets the full duration.
     */
    private static int textDuration;
    /**
     * Page within the current table message, or -1 for free text so handleKey closes it instead of
     * looking up pages.
     */
    private static int textPage;
    private static boolean hasPortraits;
    private static boolean textBoxVisible;
    private static int portraitCount;
    private static int[] portraitX;
    private static int[] portraitY;

    private static Buffer[] portraits;
    /**
     * Text box rectangle computed by layout and used by render; the border is drawn outside it.
     */
    private static int boxLeft;
    private static int boxTop;
    private static int boxWidth;
    private static int boxHeight;

    private static String[] wrappedLines;
    /**
     * Number of live effect slots; a slot is free when its timer is -1.
     */
    private static int effectCount;
    private static short[] effectPosX;
    private static short[] effectPosY;
    private static int[] effectTimers;
    private static int[] effectMaxTimers;
    private static Object[] effectTexts;
    /**
     * Scratch array that each Buffer.region call overwrites with four values passed straight on as
     * a source rectangle.
     */
    private static final int[] cornerBuf;

    /**
     * Number of rows drawResults draws from lines and lineValues; both arrays hold 8.
     */
    static int lineCount;
    static String[] lines;   // Results row labels / 结果行标签
    static String[] lineValues;   // Results row values / 结果行值

    static {
        textBuffer = new char[32];
        portraitTable = new int[]{57, 0, 0, 58, 0, 0, 59, 0, 0, 55, 0, 0, 56, 0, 0};

        // Four portrait slots, filled by start for type-0 messages.
        portraitX = new int[4];
        portraitY = new int[4];
        portraits = new Buffer[4];
        // Eight effect slots; the loops in updateEffects, addEffect and resetEffects use the same
        // count. New int arrays start at 0, not -1, so no slot is free for addEffect until
        // resetEffects has run.
        effectPosX = new short[8];
        effectPosY = new short[8];
        effectTimers = new int[8];
        effectMaxTimers = new int[8];
        effectTexts = new Object[8];
        cornerBuf = new int[4];
        lines = new String[8];
        lineValues = new String[8];
    }

    /**
     * Called when a key is pressed. Records the key code, maps it to an action index
     * and sets its bit in the key mask.
     * 在按下键时调用。记录键码，映射为动作索引并设置按键位掩码。
     */
    public final void onKeyPressed(int keyCode) {
        // Recorded before the pause check, so even the pause key is visible in lastKey.
        lastKey = keyCode;
        // Whether this key pauses depends on canPause, and returning here leaves keysPressed
        // and keysHeld untouched.
        if (keyCode == GMIDlet.keyCodes[11] && this.canPause()) {
            paused = true;
            return;
        }
        // Keypad 2, 4, 5, 6 and 8 map directly; every other code goes through gameKey, so corner
        // keys 1, 3, 7 and 9 get whatever action gameKey gives them while keyBit still gives them
        // two direction bits.
        int index;
        switch (keyCode) {
            case Canvas.KEY_NUM2:
                index = 4;
                break;
            case Canvas.KEY_NUM4:
                index = 2;
                break;
            case Canvas.KEY_NUM5:
                index = 1;
                break;
            case Canvas.KEY_NUM6:
                index = 3;
                break;
            case Canvas.KEY_NUM8:
                index = 5;
                break;
            default:
                switch (GameCanvasBase.gameKey(keyCode)) {
                    case 3:
                        index = 1;
                        break;
                    case 7:
                        index = 4;
                        break;
                    case 8:
                        index = 5;
                        break;
                    case 9:
                        index = 2;
                        break;
                    case 10:
                        index = 3;
                        break;
                    default:
                        index = 0;
                        break;
                }
                break;
        }

        // Each press overwrites keysPressed and a release never clears it; resetInput and
        // handleKey zero it once it has been used.
        keysPressed = index;
        int bit = keyBit(keyCode);
        // Bits accumulate across keys held together, e.g. holding 2 (16) and 6 (8) gives 24, the
        // same mask key 3 gives alone.
        keysHeld |= bit;
    }

    /**
     * Returning false lets the pause key through as a normal key press.
     */
    protected boolean canPause() {
        return true;
    }

    public final void onKeyReleased(int keyCode) {
        // Clears the same bits the press set, e.g. releasing 7 clears 36, both down and left.
        int bit = keyBit(keyCode);
        keysHeld &= ~bit;
    }

    // Bits: 2=center, 4=left, 8=right, 16=up, 32=down; corner keys combine two directions.
    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:   // '1' -> up | left
                return 20;
            case Canvas.KEY_NUM2:   // '2' -> up
                return 16;
            case Canvas.KEY_NUM3:   // '3' -> up | right
                return 24;
            case Canvas.KEY_NUM4:   // '4' -> left
                return 4;
            case Canvas.KEY_NUM5:   // '5' -> center
                return 2;
            case Canvas.KEY_NUM6:   // '6' -> right
                return 8;
            case Canvas.KEY_NUM7:   // '7' -> down | left
                return 36;
            case Canvas.KEY_NUM8:   // '8' -> down
                return 32;
            case Canvas.KEY_NUM9:   // '9' -> down | right
                return 40;
            default:
                // Codes that are not keypad digits go through gameKey; an unknown code gives 0, so
                // setting or clearing it changes nothing.
                return switch (GameCanvasBase.gameKey(keyCode)) {
                    case 3 -> 2;
                    case 7 -> 16;
                    case 8 -> 32;
                    case 9 -> 4;
                    case 10 -> 8;
                    default -> 0;
                };
        }
    }

    /**
     * Pauses the game loop: clears the key mask and saves the elapsed time.
     * 暂停游戏循环：清除按键掩码并保存已经过时间。
     */
    protected final void pause() {
        paused = true;
        // Cleared so keys held when the pause began do not count as held afterwards.
        keysHeld = 0;
        this.savedTime = elapsedTime;
    }

    /**
     * Resumes the game loop and restores the saved elapsed time. / 继续游戏循环并恢复保存的时间。
     */
    protected void resume() {
        keysHeld = 0;
        // lastTime is reset to now so the first delta after resuming does not include the paused
        // time.
        elapsedTime = this.savedTime;
        this.lastTime = (int) System.currentTimeMillis();
        paused = false;
    }

    public void onEvent(int event) {
    }

    /**
     * Flushes the screen, then sleeps out the rest of an 83 ms frame (1000 / 12 in integer math);
     * e.g. a 30 ms flush leaves 53 ms of sleep. Returns whether wake has been called since the
     * last reset.
     */
    public static boolean waitFrame() {
        try {
            int start = (int) System.currentTimeMillis();
            GameCanvasBase.flushScreen();

            // about 12 frames per second / 约每秒12帧
            int remaining = 1000 / 12 - ((int) System.currentTimeMillis() - start);
            if (remaining > 0) {
                // Capped at one frame so a clock that steps backwards cannot make the sleep longer
                // than 83 ms.
                int delay = Math.min(1000 / 12, remaining);
                Thread.sleep(delay);
            } else {
                // With no time left in the frame it only yields, so a slow frame is not slowed
                // further.
                Thread.yield();
            }
        } catch (Exception e) {
        }

        if (wakeFlag != 0) {
            return true;
        } else {
            return false;
        }
    }

    final synchronized void update() {
        if (!paused) {
            int now = (int) System.currentTimeMillis();
            int elapsed = now - this.lastTime;
            this.lastTime = now;
            // A stall of 500 ms counts as only 125, and a backwards clock step counts as 0, so
            // game logic never sees a huge or negative step.
            deltaTime = GameUtil.clamp(elapsed, 0, 125);
            elapsedTime += deltaTime;
            this.onFrame();
            // paused is checked again after each step, so a pause raised inside onFrame or
            // updateLogic stops the rest of this frame.
            if (!paused) {
                this.updateLogic();
                if (!paused) {
                    this.draw();
                }
            }
        }
    }

    protected void updateLogic() {
    }

    public static void wake(int reason) {
        wakeFlag = 1;   // 设置唤醒标志
    }

    /**
     * Clears the wake flag and time state; lastTime is set to now so the first update after reset
     * gets a small delta.
     */
    public void reset() {
        wakeFlag = 0;
        this.lastTime = (int) System.currentTimeMillis();
        this.savedTime = 0;
        this.elapsedTime = 0;
        tick = 0;
    }

    public void onStart() {
    }

    /**
     * An override that does not call this stops tick from advancing.
     */
    protected void onFrame() {
        ++tick;
    }

    /**
     * Reads sections in a fixed order: second-mode speeds, second-mode levels, modes, stats,
     * levels, stages, region kinds, message triggers and messages. Each section is a signed short
     * count followed by fixed-size records, so the field order inside each loop must match the data
     * byte for byte.
     */
    public static void loadData(DataInputStream stream) {
        try {
            // The stream starts with two signed bytes; every section after it starts with a signed
            // short count.
            menuArea = stream.readByte();
            tutorialLevel = stream.readByte();

            short gameLevelModeCount;
            // A negative count makes the array allocation throw, which leaves loadData through
            // rethrowUnchecked.
            tileIds = new int[gameLevelModeCount = stream.readShort()];
            tileFlags = new int[gameLevelModeCount];
            gameLevelScroll = new int[gameLevelModeCount];
            gameLevelMove = new int[gameLevelModeCount];
            gameLevelTurn = new int[gameLevelModeCount];

            for (int i = 0; i < gameLevelModeCount; ++i) {
                // Record size 8 bytes: two signed bytes, then three signed shorts.
                tileIds[i] = stream.readByte();
                tileFlags[i] = stream.readByte();
                gameLevelScroll[i] = stream.readShort();
                gameLevelMove[i] = stream.readShort();
                gameLevelTurn[i] = stream.readShort();
            }

            short gameLevelCount;
            gameLevelArea = new int[gameLevelCount = stream.readShort()];
            gameLevelStartX = new int[gameLevelCount];
            gameLevelStartY = new int[gameLevelCount];

            for (int i = 0; i < gameLevelCount; ++i) {
                // Record size 5 bytes, all unsigned: one byte and two shorts.
                gameLevelArea[i] = stream.readUnsignedByte();
                gameLevelStartX[i] = stream.readUnsignedShort();
                gameLevelStartY[i] = stream.readUnsignedShort();
            }

            short modeCount;
            modeScroll = new int[modeCount = stream.readShort()];
            modeMove = new int[modeCount];
            modeDash = new int[modeCount];
            modeRecharge = new int[modeCount];
            modeDrain = new int[modeCount];
            modeShotDelay = new int[modeCount];
            modeBombDelay = new int[modeCount];

            for (int i = 0; i < modeCount; ++i) {
                // Record size 12 bytes: five signed shorts, then two unsigned bytes.
                modeScroll[i] = stream.readShort();
                modeMove[i] = stream.readShort();
                modeDash[i] = stream.readShort();
                modeRecharge[i] = stream.readShort();
                modeDrain[i] = stream.readShort();
                modeShotDelay[i] = stream.readUnsignedByte();
                modeBombDelay[i] = stream.readUnsignedByte();
            }

            short statCount;
            statType = new int[statCount = stream.readShort()];
            statSpeed = new int[statCount];
            statSightRange = new int[statCount];
            statFireRange = new int[statCount];
            statProjectile = new short[statCount];
            statFireTime = new short[statCount];
            contactDamage = new short[statCount];
            statReload = new short[statCount];
            statHealth = new short[statCount];
            statScore = new short[statCount];

            for (int i = 0; i < statCount; ++i) {
                // Record size 15 bytes; each read below must keep its width and order.
                statType[i] = stream.readByte();
                // Converts hundredths to 16.16 fixed point, e.g. a stored 150 becomes (150 << 16)
                // / 100 = 98304, which is 1.5.
                statSpeed[i] = (stream.readShort() << 16) / 100;
                // Ranges are scaled by 20 when loaded, so the stored values are 1/20 of the units
                // used at run time.
                statSightRange[i] = 20 * stream.readShort();
                statFireRange[i] = 20 * stream.readShort();
                statProjectile[i] = stream.readByte();
                statFireTime[i] = stream.readByte();
                contactDamage[i] = stream.readByte();
                statReload[i] = stream.readShort();
                // Read unsigned, so 0..255 fits the short with no sign change.
                statHealth[i] = (short) stream.readUnsignedByte();
                statScore[i] = stream.readShort();
            }

            short levelCount;
            levelWorld = new int[levelCount = stream.readShort()];
            levelScroll = new int[levelCount];
            levelTileset = new int[levelCount];
            levelPathStart = new int[levelCount];
            levelNextStage = new int[levelCount];
            levelSkyTop = new int[levelCount];
            levelSkyBottom = new int[levelCount];
            levelStartX = new int[levelCount];
            levelStartY = new int[levelCount];
            levelBackground = new int[levelCount];
            levelSky = new int[levelCount];
            levelParallax = new int[levelCount];

            for (int i = 0; i < levelCount; ++i) {
                // Record size 22 bytes; the last two fields are full 32-bit ints.
                levelWorld[i] = stream.readByte();
                // In the data the path start comes before the tileset, unlike the array order.
                levelScroll[i] = stream.readByte();
                levelPathStart[i] = stream.readUnsignedByte();
                levelTileset[i] = stream.readByte();
                levelStartX[i] = stream.readUnsignedShort();
                levelStartY[i] = stream.readUnsignedShort();
                levelBackground[i] = stream.readShort();
                levelSky[i] = stream.readShort();
                levelParallax[i] = stream.readByte();
                levelNextStage[i] = stream.readByte();
                levelSkyTop[i] = stream.readInt();
                levelSkyBottom[i] = stream.readInt();
            }

            short stageCount;
            stageTileset = new int[stageCount = stream.readShort()];
            stageBackground = new int[stageCount];
            stageSky = new int[stageCount];
            stageSkyRow = new int[stageCount];
            stagePathStart = new int[stageCount];
            stageSkyTop = new int[stageCount];
            stageSkyBottom = new int[stageCount];

            for (int i = 0; i < stageCount; ++i) {
                // Record size 15 bytes: three signed bytes, two signed shorts, two ints.
                stageTileset[i] = stream.readByte();
                stageBackground[i] = stream.readByte();
                stageSky[i] = stream.readByte();
                stageSkyRow[i] = stream.readShort();
                stagePathStart[i] = stream.readShort();
                stageSkyTop[i] = stream.readInt();
                stageSkyBottom[i] = stream.readInt();
            }

            // A region kind's length is also a signed short, so one kind can be at most 32767
            // bytes.
            regionKinds = new byte[stream.readShort()][];

            for (int i = 0; i < regionKinds.length; ++i) {
                byte[] data = new byte[stream.readShort()];
                // readFully throws at end of stream if fewer bytes remain than the stated length.
                stream.readFully(data);
                regionKinds[i] = data;
            }

            short triggerCount;
            triggerTypes = new int[triggerCount = stream.readShort()];
            triggerArgs = new int[triggerCount];
            triggerMessages = new int[triggerCount];

            for (int i = 0; i < triggerCount; ++i) {
                // Record size 3 bytes, all unsigned, so types, args and message indexes range
                // 0..255.
                triggerTypes[i] = stream.readUnsignedByte();
                triggerArgs[i] = stream.readUnsignedByte();
                triggerMessages[i] = stream.readUnsignedByte();
            }

            short messageCount;
            messageTypes = new int[messageCount = stream.readShort()];
            messageTipOffsets = new int[messageCount];
            messagePortraits = new byte[messageCount][];
            messagePageBoxes = new int[messageCount][];
            messagePageTips = new int[messageCount][];

            for (int i = 0; i < messageCount; ++i) {
                messageTypes[i] = stream.readUnsignedByte();
                messageTipOffsets[i] = stream.readUnsignedByte();
                // Each message record is a type byte, a tip offset, a byte array, then a page count
                // followed by (box, tip) index pairs.
                messagePortraits[i] = GameUtil.readBytes(stream);
                short pageCount = stream.readShort();
                messagePageBoxes[i] = new int[pageCount];
                messagePageTips[i] = new int[pageCount];

                for (int j = 0; j < pageCount; ++j) {
                    // Box and tip indexes are unsigned bytes, 0..255.
                    messagePageBoxes[i][j] = stream.readUnsignedByte();
                    messagePageTips[i][j] = stream.readUnsignedByte();
                }
            }

        } catch (Throwable thrown) {
            // Tables are assigned section by section, so when a read fails the earlier sections
            // keep their new data and later ones keep what they held before.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Order sets the layering: background, then floating texts, then the message box, then
     * soft-key labels on top.
     */
    protected void draw() {
        this.drawBackground();
        updateEffects();
        render();
        drawSoftKeys();
    }

    protected void drawBackground() {
    }

    protected final void drawSoftKeys() {
        // The clip is reset to the full screen because earlier drawing may have narrowed it.
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);

        if (currentMessage != -1) {
            String label = null;
            if (textBoxVisible) {
                // textBoxVisible is set to true by both start and show, so with a message open
                // this label is shown.
                label = GameCanvasBase.texts[53];
            }

            GameUtil.drawLabel(GameCanvasBase.texts[32], label);
        } else {
            // Without a message the image label is drawn, then the String overload is called with
            // nulls.
            GameUtil.drawLabel(GMIDlet.images[8], null);
            GameUtil.drawLabel((String) null, null);
        }
    }

    /**
     * The mode argument is not used; the result is the message of the first (type, arg) match, or
     * -1 if none matches.
     */
    public static int findIndex(int type, int arg, int mode) {
        // Linear scan in table order; triggerTypes is null until loadData has run.
        int count = triggerTypes.length;

        for (int i = 0; i < count; ++i) {
            if (triggerTypes[i] == type && triggerArgs[i] == arg) {
                return triggerMessages[i];
            }
        }

        return -1;
    }

    public static void show(int message) {
        // A duration of Integer.MAX_VALUE keeps the timer from running out in practice, so only
        // confirm or skip closes the message.
        start(message, Integer.MAX_VALUE);
    }

    public static void start(int message, int duration) {
        // Passing -1 closes any open message.
        if (message == -1) {
            currentMessage = -1;
        } else {
            // Pending and last key are cleared so a press made before the box opened is not taken
            // as input to it.
            GameCanvasBase.pendingKey = 0;
            lastKey = 0;
            int screenHeight = GameCanvasBase.screenHeight;
            currentMessage = message;
            textDuration = duration;
            hasPortraits = true;
            textBoxVisible = true;
            // Four thirds of font 3's line height, e.g. a 12 px line gives a 16 px gap at the
            // bottom of the screen.
            int margin = 4 * TextRenderer.lineHeight(3) / 3;
            int type = messageTypes[currentMessage];
            byte[] entries = messagePortraits[currentMessage];
            switch (type) {
                case 0:
                    int length;
                    hasPortraits = (length = entries.length) > 0;

                    // portraitX, portraitY and portraits hold 4 slots, so a type-0 message with
                    // more than 4 entries overflows them.
                    for (int i = 0; i < length; ++i) {
                        byte entry = entries[i];
                        // Each entry picks three table values, e.g. entry 2 reads indexes 6, 7 and
                        // 8.
                        int bufferIndex = portraitTable[entry * 3];
                        int frameStart = portraitTable[entry * 3 + 1];
                        int pad = portraitTable[entry * 3 + 2];
                        Buffer box = Buffer.cache[bufferIndex];
                        box.pad = (byte) pad;
                        box.setFrameStart(frameStart);
                        box.update();
                        // Each portrait's x is minus its width, and its y leaves the margin
                        // between its bottom and the screen bottom.
                        portraitX[i] = 0 - box.width();
                        portraitY[i] = screenHeight - box.height() - margin;
                        portraits[i] = box;
                    }

                    portraitCount = length;
                // Other types keep the portrait state from the last type-0 message, but
                // hasPortraits was set to true above.
                default:
            }

            textPage = 0;
            loadCurrent();
        }
    }

    private static void loadCurrent() {
        // The timer restarts for each page.
        textTimer = textDuration;
        int offset = messageTipOffsets[currentMessage];
        int boxIndex = messagePageBoxes[currentMessage][textPage];
        int tipIndex = messagePageTips[currentMessage][textPage];
        String[] tips = GameScreen.tips;
        // The tip text is at offset plus the page's tip index, e.g. offset 10 and tip 2 read
        // tips[12]; the box index becomes the speaker for layout.
        layout(boxIndex, tips[offset + tipIndex]);
    }

    public static void show(String text) {
        // With hasPortraits false, layout centres the box and ignores the speaker argument.
        hasPortraits = false;
        textBoxVisible = true;
        textTimer = Integer.MAX_VALUE;
        textDuration = Integer.MAX_VALUE;
        currentMessage = Integer.MAX_VALUE;
        textPage = -1;
        layout(0, text);
    }

    /**
     * Wraps text to 90% of the screen width and sizes the box to the line count. With portraits,
     * the box bottom sits 4 px below each portrait's bottom (the "- -4" adds 4), taking the
     * highest such top so it clears all portraits. Without them it is centred. The top is never
     * above y = 10.
     */
    private static void layout(int speaker, String text) {
        int screenWidth = GameCanvasBase.screenWidth;
        int screenHeight = GameCanvasBase.screenHeight;
        // Mode 1 uses font 0 and every other mode font 3; render and drawResults choose the same
        // way so measured and drawn sizes agree.
        int font = GameScreen.gameMode == 1 ? 0 : 3;
        // E.g. a 240 px screen gives a 216 px box, with boxLeft 12.
        boxWidth = screenWidth * 90 / 100;
        wrappedLines = TextWrapper.wrap(text, boxWidth, font);
        boxHeight = wrappedLines.length * TextRenderer.lineHeight(font);
        int i;
        Buffer box;
        if (hasPortraits) {
            // speaker indexes the portrait slots directly; any speaker other than 0 is measured
            // against slot 1 before the loop below.
            box = portraits[speaker];
            if (speaker == 0) {
                boxLeft = (screenWidth - boxWidth) / 2;
                boxTop = portraitY[0] + box.bottom() - boxHeight - -4;
            } else {
                boxLeft = (screenWidth - boxWidth) / 2;
                boxTop = portraitY[1] + box.bottom() - boxHeight - -4;
            }

            for (i = 0; i < portraitCount; ++i) {
                box = portraits[i];
                // Marks only the speaking portrait as selected.
                box.selected = i == speaker;
                boxTop = Math.min(boxTop, portraitY[i] + box.bottom() - boxHeight - -4);
            }
        } else {
            boxLeft = (screenWidth - boxWidth) / 2;
            // E.g. 3 lines of 14 px on a 320 px screen give a 42 px box at top (320 - 42) / 2 =
            // 139.
            boxTop = (screenHeight - boxHeight) / 2;
        }

        boxTop = Math.max(10, boxTop);
    }

    public static void render() {
        if (currentMessage != -1) {
            Graphics graphics = GMIDlet.graphics;
            int screenWidth = GameCanvasBase.screenWidth;
            int screenHeight = GameCanvasBase.screenHeight;
            int font = GameScreen.gameMode == 1 ? 0 : 3;
            // The box is drawn first, so portraits and text appear over it.
            drawBox(boxLeft, boxTop, boxWidth, boxHeight);
            int i;
            Buffer box;
            if (hasPortraits) {
                graphics.setClip(0, 0, screenWidth, screenHeight);

                for (i = 0; i < portraitCount; ++i) {
                    int left = portraitX[i];
                    int top = portraitY[i];
                    box = portraits[i];
                    box.draw(left, top);
                    // update is called after each draw, once per rendered frame for each portrait.
                    box.update();
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            int lineY = boxTop;
            // This local hides the static lineCount used by drawResults.
            int lineCount = wrappedLines.length;
            int lineHeight = TextRenderer.lineHeight(font);

            for (int line = 0; line < lineCount; ++line) {
                // The TOP|LEFT anchor starts each line at the box's left edge.
                TextRenderer.drawText(font, wrappedLines[line], boxLeft, lineY,
                        Graphics.TOP | Graphics.LEFT);
                lineY += lineHeight;
            }

        }
    }

    private static void drawBox(int x, int y, int width, int height) {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // Mode 1 draws the border from sprite regions; other modes use the nine-slice strip in
        // images[17].
        if (GameScreen.gameMode == 1) {
            drawFrameSprites(x, y, width, height);
        } else {
            Image image = GMIDlet.images[17];
            drawNineSlice(image, x, y, width, height);
        }

    }

    public static boolean handleKey(int keyCode) {
        if (currentMessage == -1) {
            return false;
        } else {
            // The skip key closes the box outright, even in the middle of a multi-page message.
            boolean pressed = textBoxVisible && keyCode == GMIDlet.keyCodes[12];
            if (pressed) {
                keysPressed = 0;
                lastKey = 0;
                GameCanvasBase.pendingKey = 0;
                currentMessage = -1;
            }

            pressed = isConfirm(keyCode);
            // A non-short-circuit OR so the timer counts down on every call, including calls where
            // a confirm key was pressed.
            if ((pressed | textTimer-- < 0) && currentMessage != -1) {
                keysPressed = 0;
                lastKey = 0;
                GameCanvasBase.pendingKey = 0;
                // Table messages step through pages, e.g. with 3 pages confirms move 0 to 1 to 2
                // and then close; free text closes on the first confirm.
                if (textPage >= 0) {
                    int lastPage = messagePageBoxes[currentMessage].length - 1;
                    if (textPage < lastPage) {
                        ++textPage;
                        loadCurrent();
                    } else {
                        currentMessage = -1;
                    }
                } else {
                    currentMessage = -1;
                }
            }

            // Returns true while a message stays open, so the caller can treat the key as used.
            if (currentMessage == -1) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Drops the pending key press as the message box does; held keys stay in keysHeld.
     */
    static void resetInput() {
        keysPressed = 0;
        lastKey = 0;
        GameCanvasBase.pendingKey = 0;
    }

    public static boolean isSkip(int keyCode) {
        // Same test handleKey uses to close a box at once.
        return keyCode == GMIDlet.keyCodes[12];
    }

    public static boolean isConfirm(int keyCode) {
        // The left soft key, fire and keypad 5 confirm, and they also advance text.
        return keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3]
                || keyCode == Canvas.KEY_NUM5;
    }

    /**
     * Advances and draws in one pass. Each live slot rises 1 px per call; with duration 10 it
     * rises on calls 1 to 9 and is freed on call 10 before it is drawn, so a duration of 0 is
     * freed without being shown.
     */
    public static void updateEffects() {
        if (effectCount == 0) {
            return;
        }

        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        int active = 0;

        int slot;
        for (slot = 0; slot < 8; ++slot) {
            if (effectTimers[slot] != -1) {
                int maxTime = effectMaxTimers[slot];
                ++effectTimers[slot];
                if (effectTimers[slot] < maxTime) {
                    --effectPosY[slot];
                    ++active;
                } else if (effectTimers[slot] >= maxTime) {
                    effectTimers[slot] = -1;
                }
            }
        }

        // Recounting live slots each call corrects effectCount after slots are freed.
        effectCount = active;

        for (slot = 0; slot < 8; ++slot) {
            if (effectTimers[slot] != -1) {
                short x = effectPosX[slot];
                short y = effectPosY[slot];
                Object target = effectTexts[slot];
                // Only String targets are drawn, centred on x from the top.
                if (target instanceof String) {
                    // Effects always use font 3, whatever the mode.
                    TextRenderer.drawText(3, (String) target, x, y,
                            Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

    }

    /**
     * Starts a floating text in a free slot at screen position (x, y), shown for duration frames;
     * with all 8 slots in use it is dropped.
     */
    static void addEffect(String text, int x, int y, int duration) {
        // Takes the lowest free slot; x and y are cast to short, so values outside -32768..32767
        // wrap.
        for (int slot = 0; slot < 8; ++slot) {
            if (effectTimers[slot] == -1) {
                effectTexts[slot] = text;
                effectPosX[slot] = (short) x;
                effectPosY[slot] = (short) y;
                effectTimers[slot] = 0;
                effectMaxTimers[slot] = duration;
                ++effectCount;
                return;
            }
        }
    }

    public static void resetEffects() {
        // Frees every slot and drops the text references; this must run once before addEffect can
        // find a free slot.
        effectCount = 0;

        for (int slot = 0; slot < 8; ++slot) {
            effectTimers[slot] = -1;
            effectTexts[slot] = null;
        }

    }

    /**
     * Builds a frame from nine regions of Buffer.cache[0]'s image: region 8 fills the centre, 1
     * and 6 run along the top and bottom, 3 and 4 along the left and right, and 2, 0, 7 and 5 are
     * the corners. Edges are filled before corners, so corners are drawn over them.
     */
    public static void drawFrameSprites(int x, int y, int width, int height) {
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);

        Buffer frame = Buffer.cache[0];
        frame.setOrigin(0, 0);
        Image image = frame.image(0);
        frame.region(8, cornerBuf);
        // The centre is inset by a third of region 8's width on each side and shortened by half
        // that inset, e.g. a 12 px wide region gives innerX = x + 4, innerWidth = width - 8 and
        // innerHeight = height - 2.
        int edge = cornerBuf[2] / 3;
        int innerX = x + edge;
        int innerWidth = width - edge * 2;
        int innerHeight = height - edge / 2;
        GameUtil.fillRegion(innerX, y, innerWidth, innerHeight, image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3]);
        frame.region(1, cornerBuf);
        edge = cornerBuf[3];
        GameUtil.fillRegion(innerX, y - edge, innerWidth, edge, image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3]);
        frame.region(6, cornerBuf);
        GameUtil.fillRegion(innerX, y + innerHeight, innerWidth, cornerBuf[3], image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3]);
        frame.region(3, cornerBuf);
        edge = cornerBuf[2];
        GameUtil.fillRegion(innerX - edge, y, edge, innerHeight, image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3]);
        frame.region(4, cornerBuf);
        GameUtil.fillRegion(innerX + innerWidth, y, cornerBuf[2], innerHeight, image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3]);
        frame.region(2, cornerBuf);
        // All four corners are offset by region 2's width and height.
        int cornerWidth = cornerBuf[2];
        int cornerHeight = cornerBuf[3];
        GameUtil.drawRegionAt(graphics, image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3], innerX - cornerWidth, y - cornerHeight, 0);
        frame.region(0, cornerBuf);
        GameUtil.drawRegionAt(graphics, image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3], innerX + innerWidth, y - cornerHeight, 0);
        frame.region(7, cornerBuf);
        GameUtil.drawRegionAt(graphics, image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3], innerX - cornerWidth, y + innerHeight, 0);
        frame.region(5, cornerBuf);
        GameUtil.drawRegionAt(graphics, image, cornerBuf[0], cornerBuf[1], cornerBuf[2], cornerBuf[3], innerX + innerWidth, y + innerHeight, 0);
    }

    /**
     * The image is a strip of nine equal tiles, each a ninth of the width and the full height: 0,
     * 1, 2 across the top, 3, 4, 5 through the middle and 6, 7, 8 along the bottom. The centre
     * tile fills exactly (x, y, width, height), and the border lies one tile outside it, e.g. 10
     * px tiles around a box at x = 12, 216 wide, cover x 2 to 238.
     */
    public static void drawNineSlice(Image image, int x, int y, int width, int height) {
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        int tileWidth = image.getWidth() / 9;
        int tileHeight = image.getHeight();
        int sideWidth = tileWidth;
        int sideHeight = tileHeight;
        int cornerWidth = tileWidth;
        int cornerHeight = tileHeight;
        GameUtil.fillRegion(x, y, width, height, image, tileWidth * 4, 0, tileWidth, tileHeight);
        GameUtil.fillRegion(x, y - sideHeight, width, sideHeight, image, tileWidth * 1, 0, tileWidth, tileHeight);
        GameUtil.fillRegion(x, y + height, width, sideHeight, image, tileWidth * 7, 0, tileWidth, tileHeight);
        GameUtil.fillRegion(x - sideWidth, y, sideWidth, height, image, tileWidth * 3, 0, tileWidth, tileHeight);
        GameUtil.fillRegion(x + width, y, sideWidth, height, image, tileWidth * 5, 0, tileWidth, tileHeight);
        GameUtil.drawRegionAt(graphics, image, tileWidth * 0, 0, tileWidth, tileHeight, x - cornerWidth, y - cornerHeight, 0);
        GameUtil.drawRegionAt(graphics, image, tileWidth * 2, 0, tileWidth, tileHeight, x + width, y - cornerHeight, 0);
        GameUtil.drawRegionAt(graphics, image, tileWidth * 6, 0, tileWidth, tileHeight, x - cornerWidth, y + height, 0);
        GameUtil.drawRegionAt(graphics, image, tileWidth * 8, 0, tileWidth, tileHeight, x + width, y + height, 0);
    }

    /**
     * The middle tile stretches between the end caps; the right cap is anchored TOP|RIGHT, so it
     * ends at x+width.
     */
    public static void drawThreeSlice(Image image, int x, int y, int width, int height) {
        Graphics graphics = GMIDlet.graphics;
        graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // The image holds three equal tiles: left cap, middle and right cap.
        int tileWidth = image.getWidth() / 3;
        int tileHeight = image.getHeight();
        // The middle fill takes the height argument, while the caps use the image height.
        GameUtil.fillRegion(x + tileWidth, y, width - tileWidth * 2, height, image, tileWidth * 1, 0, tileWidth, tileHeight);
        GameUtil.drawRegionAt(graphics, image, tileWidth * 0, 0, tileWidth, tileHeight, x, y,
                Graphics.TOP | Graphics.LEFT);
        GameUtil.drawRegionAt(graphics, image, tileWidth * 2, 0, tileWidth, tileHeight, x + width, y,
                Graphics.TOP | Graphics.RIGHT);
    }

    public static void drawIcon(int x, int y, int icon, int anchor) {
        Graphics graphics = GMIDlet.graphics;
        Image image = GMIDlet.images[18];
        // The image holds five icons side by side, so icon should be 0..4; e.g. a 100 px strip
        // gives 20 px icons, and icon 3 starts at x 60.
        int iconWidth = image.getWidth() / 5;
        GameUtil.drawRegionAt(graphics, image, iconWidth * icon, 0, iconWidth, image.getHeight(), x, y, anchor);
    }


    /**
     * Draws lineCount rows of lines and lineValues inside a panel 90% of the screen wide that runs
     * from y 45 to 40 px above the bottom, e.g. screen height 320 gives a 235 px tall panel.
     */
    static void drawResults() {
        Graphics graphics = GMIDlet.graphics;
        int screenWidth = GameCanvasBase.screenWidth;
        int screenHeight = GameCanvasBase.screenHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int panelWidth = screenWidth * 90 / 100;
        int panelX = (screenWidth - panelWidth) / 2;
        drawBox(panelX, 45, panelWidth, screenHeight - 45 - 40);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int font = GameScreen.gameMode == 1 ? 0 : 3;
        int lineHeight = TextRenderer.lineHeight(font);
        // Rows are anchored at their bottom edge, so the first row's baseline is one line below
        // the panel top and sits inside it.
        int lineY = lineHeight + 45;
        int left = panelX;
        int row = 0;

        while (row < lineCount) {
            String label = lines[row];
            String value = lineValues[row];
            // A null label skips drawing, but the row still takes up a line.
            if (label != null) {
                // A row without a value is centred; otherwise the label is
                // left-aligned and the value right-aligned, 3 px inside the panel.
                if (value == null) {
                    TextRenderer.drawText(font, label, screenWidth / 2, lineY,
                            Graphics.BOTTOM | Graphics.HCENTER);
                } else {
                    TextRenderer.drawText(font, label, left + 3, lineY,
                            Graphics.BOTTOM | Graphics.LEFT);
                    // E.g. on a 240 px screen the panel spans 12 to 228, so values end at x 225.
                    TextRenderer.drawText(font, value, left + panelWidth - 3, lineY,
                            Graphics.BOTTOM | Graphics.RIGHT);
                }
            }

            ++row;
            lineY += lineHeight;
        }

    }

    // Rethrows checked exceptions from the stream without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the checked exception is thrown unchanged
        // without a ClassCastException; the declared return type only lets callers write throw in
        // front of the call.
        throw (T) thrown;
    }
}
