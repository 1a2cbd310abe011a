import javax.microedition.lcdui.Display;

/** Starts the game once in MicroEmulator, headless, and works its keys as a player would. */
final class Phone {
    /**
     * Negative codes are the game keys; digits and '*' / '#' are passed as chars.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen screen;
    /** The start-up sound question. */
    static TextWrapper question;

    /** The game on its main menu, the start-up question answered "no"; the splash runs once per test JVM. */
    static synchronized GameScreen start() throws Exception {
        // Starting the MIDlet twice in one JVM is avoided; all tests share this one instance and
        // its statics.
        if (screen == null) {
            // The memory store keeps records only for this JVM. The system class loader makes test
            // code and the MIDlet share the same static fields.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "GMIDlet"});
            waitFor(() -> GMIDlet.midlet != null);
            screen = (GameScreen) Display.getDisplay(GMIDlet.midlet).getCurrent();
            // The sound question is the first box carrying flag 8192.
            waitFor(() -> screen.currentBox != null && (screen.currentBox.flags & 8192) != 0);
            question = screen.currentBox;
            // FIRE on the question answers "no", leaving sound off.
            press(FIRE);
            waitFor(() -> screen.currentBox == screen.rootScreen);
        }
        return screen;
    }

    /** Ends any game and shows the main menu again. */
    static GameScreen atMenu() throws Exception {
        start();
        if (GameCanvasBase.engine != null) {
            screen.endGame();
        }
        screen.showScreen(screen.rootScreen);
        return screen;
    }

    /** Presses and releases a key, and waits until the loop has taken it. */
    static void press(int key) throws Exception {
        screen.keyPressed(key);
        screen.keyReleased(key);
        // pendingKey 0 means the loop took the key; the extra sleep gives it time to act on it.
        waitFor(() -> GameCanvasBase.pendingKey == 0);
        Thread.sleep(100);
    }

    /** Types '*', the digits and '#'. */
    static void type(String digits) throws Exception {
        press('*');
        for (char c : digits.toCharArray()) {
            press(c);
        }
        press('#');
        // Extra time for the typed code to take effect before the caller checks it.
        Thread.sleep(200);
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, Check done) throws Exception {
        screen.keyPressed(key);
        try {
            waitFor(done);
        } finally {
            screen.keyReleased(key);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // Waits up to 30 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static MenuItem selected() {
        return screen.currentBox.selectedItem;
    }

    /** Moves the highlight to the item labelled texts[textId] and chooses it. */
    static void pick(int textId) throws Exception {
        String label = GameCanvasBase.texts[textId];
        for (int i = 0; !label.equals(selected().label()); i++) {
            // One press more than the item count allows for wrap-around; past that, the label is
            // missing.
            if (i > screen.currentBox.items.size()) {
                throw new AssertionError("no item " + label);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    static GameEngine engine() {
        return (GameEngine) GameCanvasBase.engine;
    }

    /** Play, New game (confirming over saved progress), skip the opening stage: level 0 starts. */
    static GameEngine newCampaign() throws Exception {
        atMenu();
        GMIDlet.setOption(6, 0);
        pick(42);
        pick(29);
        // With saved progress, a confirmation comes first and no engine exists yet; FIRE confirms.
        if (GameCanvasBase.engine == null) {
            press(FIRE);
        }
        waitFor(() -> engine() != null && engine().overlayMode == 3);
        // The right soft key skips the opening stage shown as overlay 3.
        press(RIGHT_SOFT);
        waitFor(() -> Engine.level == 0 && engine().playMode == 1);
        return engine();
    }
}
