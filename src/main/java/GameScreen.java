/*
 * Runs the menus, saved progress and splash sequence around the game engine on a Java ME canvas.
 * createMainScreen builds the shared menu items and screens. onAction then routes each pick by
 * object identity, either to a dialog, a settings change or startGame, which hands control to an
 * engine made by createMode for the current gameMode. Progress lives in static fields
 * (currentLevel, maxLevel, score, levelFlags and the best scores), which recordScore and
 * handleCode update and which loadState and saveState carry through a record in a fixed field
 * order. The paint methods draw the menu backdrop, frames, high-score text and a two-stage splash
 * that updateSplash advances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclass of GameCanvasBase that supplies the screens, actions, persistence and painting hooks
 * its base class calls; most progress fields are static, so they are shared by every instance and
 * read from static helpers such as recordScore.
 */
public final class GameScreen extends GameCanvasBase
{
    private MenuItem playCmd;
    private MenuItem exitCmd;
    private MenuItem controlsCmd;
    private MenuItem howToPlayCmd;
    private MenuItem highScoresCmd;
    private MenuItem arcadeCmd;
    private MenuItem restartLevelCmd;
    private MenuItem rootBackItem;
    private MenuItem pauseBackItem;
    private MenuItem playMenuBackItem;
    private MenuItem chooseLevelCmd;
    private MenuItem startOverCmd;
    private MenuItem selectCmd;
    private MenuItem confirmCmd;
    private TextWrapper playMenu;
    private MenuItem newGameCmd;
    private MenuItem newGameYesCmd;
    private MenuItem continueCmd;
    /**
     * Best result of mode 1, -1 until a result is recorded; the high-score screen prints it only
     * when above 0.
     */
    private static int  bestArcadeScore     = -1;
    /**
     * Best running campaign score, -1 until set; above 0 it is printed and also makes the
     * high-score screen offer the statistics item.
     */
    private static int  bestScore     = -1;
    private TextWrapper highScoresScreen;
    private MenuItem quitToMenuCmd;
    private MenuItem resumeCmd;
    private MenuItem quitYesItem;
    private MenuItem exitYesItem;
    private MenuItem settingsCmd;
    private TextWrapper settingsScreen;
    private TextWrapper pauseSettingsScreen;
    private MenuItem settingsBackCmd;
    private MenuItem soundList;
    private MenuItem languageList;
    private MenuItem aboutCmd;
    /**
     * Dialog whose target item, when picked, shows pendingText; it is matched by identity in
     * onAction, so it must be the screen that makeDialog just returned.
     */
    private TextWrapper currentScreen;
    private MenuItem statisticsCmd;
    private MenuItem hintCmd;
    /**
     * Set by any settings change and read when the settings screen is left, so the settings record
     * is written only when something was changed.
     */
    private boolean settingsChanged;
    public static String[]              labels;
    public static String[]              tips;
    /**
     * 0 uses ClassicMode with Engine.levelTileset, and 1 (entered from arcadeCmd) uses GameLevel
     * with Engine.gameLevelArea; it also picks the layout in applyLayout and the frame style in
     * paintOverlay.
     */
    static int                  gameMode = 0;
    /**
     * 0 means the run started from a chosen level (selectedLevel), and 2 means a campaign run
     * started from currentLevel; recordScore advances progress only in mode 2.
     */
    static int                  selectionMode;
    /**
     * Incremented once per paintScreen call and used by paintItem to blink the highlighted
     * language entry.
     */
    private static int frameCounter;
    private static TileMap              menuBackground;
    /**
     * Grows by one on each menu backdrop paint; taken modulo menuScrollWidth, it gives the scroll
     * offset.
     */
    private static int menuScroll;
    private static int menuScrollWidth;
    /**
     * Text shown when the current dialog's target item is picked: help, statistics or a trial
     * message.
     */
    private String pendingText;
    private TextWrapper tempScreen;
    private TextWrapper messageScreen;
    private TextWrapper levelSelectScreen;
    /**
     * Level index taken from the picked level-select entry; it is the first level of that entry's
     * world.
     */
    private int selectedLevel;
    /**
     * Zero on a fresh or reset save; recordScore sets bit 1 on the first campaign result, and
     * rebuildMenu offers Continue only while it is nonzero.
     */
    static int levelFlags;
    /**
     * Next campaign level to play, zero-based; recordScore sets it to the finished level plus one,
     * so it can equal levelCount() once the last level is done.
     */
    private static int currentLevel;
    /**
     * Highest level reached; never lowered by resetScore, and maxLevel + 1 (capped at
     * levelCount()) is the number of unlocked levels.
     */
    private static int maxLevel;
    /**
     * Running campaign total that recordScore adds each bonus to, compared against bestScore.
     */
    static int score;
    private int splashStart;
    /**
     * Stage of the splash: 0 loads images, 1 shows the logo, 2 shows the progress bar;
     * updateSplash moves it forward and paintSplash draws by it.
     */
    private int splashState;
    private Image splashImage;
    private Image splashBorder;
    /**
     * One colour per row of the four-row progress bar in paintSplash; barEmptyColors is indexed
     * the same way for the unfilled part.
     */
    private static final int[] barFillColors = {
        0xbfbbc1, 0xbfbbc1, 0xbfbbc1, 0xbfbbc1
    };
    private static final int[] barEmptyColors = {
        0,0,0,0
    };

    /**
     * The first TextWrapper is not kept; tempScreen is created here so createMainScreen can later
     * set its target.
     */
    public GameScreen()
    {

        new TextWrapper(0, 0);
        tempScreen = new TextWrapper(0, 0);

    }

    protected final void initScreen()
    {
        // Clears campaign progress before the state switch, while maxLevel and the best scores
        // stay as they are.
        resetScore();
        setState(1);
        // Prepares the background cache with argument 8, then loads the menu area and syncs the
        // cache, so menuBackground has its image before it is sized.
        TileMap.initBgCache(8);
        menuBackground = TileMap.loadArea(Engine.menuArea);
        TileMap.syncBgCache();
        menuBackground.setDrawArea(GameCanvasBase.screenWidth, GameCanvasBase.screenHeight, 4, 1);
        // A quarter of the view width is the wrap period of the scrolling menu backdrop; endGame
        // repeats the same setup to restore it.
        menuScrollWidth = menuBackground.viewWidth / 4;
    }

    /**
     * Handles a typed code packed as 4 bits per digit, with digits giving the count. Returning
     * true marks it as consumed. The top nibble is code >>> (digits*4-4); for 3 digits and 0x912,
     * that is 0x912 >>> 8 = 9, which selects the level jump.
     */
    protected final boolean handleCode(int code, int digits)
    {
        // Код с префиксом 9: номер уровня в двоично-десятичной записи
        if ((code >>> digits * 4 - 4) == 9)
        {
            int packed;
            // Decodes the low 4*digits-4 bits as two BCD digits, tens then units, and makes them
            // zero-based. Example with 3 digits: 0x912 gives packed 0x12, so 1*10+2-1 = 11. The
            // result is clamped to [0, levelCount()-1], so 0x900 (level "00") becomes 0 rather
            // than -1.
            currentLevel = GameUtil.clamp(((packed = code & (1 << digits * 4 - 4) - 1) >> 4 & 15) * 10 + (packed & 15) - 1, 0, levelCount() - 1);
            // Raising maxLevel makes the jumped-to level count as unlocked for the level list and
            // for findOrderIndex.
            maxLevel = Math.max(maxLevel, currentLevel);
            return true;
        }
        
        // Apart from the level-jump prefix above, only 2-digit codes are handled. Codes of other
        // lengths are reported as not consumed.
        if (digits  !=  2) return false;
        
        // Case labels are the packed value in decimal: 34 is 0x22 (digits 2,2), 17 is 0x11 and 121
        // is 0x79.
        switch (code)
        {
            case 34:
            case 68:
            case 69:
            case 84:
            case 85:
            case 86:
            case 87:
                // These codes reach the engine only in state 3; in any other state they are
                // dropped but still reported as consumed.
                if (super.state == 3)
                {
                    GameCanvasBase.engine.onEvent(code);
                }
                break;

                
            case 17:
                // Progress is saved before the quit request, so nothing since the last save is
                // lost.
                saveAll();
                GMIDlet.quit();
                break;

                
            case 121:
                // Jumps to the last level of the current mode's list and unlocks it, as the
                // prefix-9 path does.
                currentLevel = levelCount() - 1;
                maxLevel = Math.max(maxLevel, currentLevel);
                break;
                
        }
        // Any 2-digit code ends here as consumed, including codes matched by no case.
        return true;
    }

    protected final TextWrapper createRootWidget()
    {
        TextWrapper root = super.createRootWidget();
        root.flags = root.flags | 1;
        return root;
    }

    /**
     * Dispatches every menu pick. The checks run in order, and the first match returns. Some
     * branches rewrite item (level-select picks become the screen's target, and start-over or
     * new-game picks become newGameYesCmd and then confirmCmd), so later branches handle them.
     * Screen-flag checks come before any item identity check.
     */
    public final void onAction(MenuItem item, TextWrapper screen)
    {
        if (item == null) return;

        // On a screen with flag 4096 set, picking an item selects the language by position,
        // then applies and saves it.
        if ((screen.flags & 4096) != 0)
        {
            // The language is the picked item's position in the list, stored in the shared
            // languageIndex.
            languageIndex = item.index;
            // Writes the settings record (saveState mode 0), which includes the new language byte.
            saveRecord(0);
            loadLanguage();
            // Screens are laid out again after the new strings load, then the root menu is shown.
            relayoutScreens();
            showScreen(rootScreen);
            return;
        }

        if ((screen.flags & 8192) != 0)
        {
            // On a screen with flag 8192 set, any item past the first fires setOption (2,1). The
            // first item just returns.
            if (item.index > 0)
            {
                GMIDlet.setOption(2, 1);
            }
            return;
        }

        if ((item == aboutCmd))
        {
            // The help text waits in pendingText until the dialog's selectCmd is picked, which the
            // currentScreen branch below turns into showText.
            pendingText = GameCanvasBase.helpText;
            currentScreen = makeDialog(selectCmd, super.rootScreen, GameCanvasBase.texts[26]);
            showScreen(currentScreen);
            return;
        }
        
        if (item == statisticsCmd)
        {
            // Unsaved settings are flushed first, so the statistics text reflects the stored
            // values.
            if (dirty)
            {
                saveRecord(0);
            }
            // The statistics text is built from shared Strings fields that are set just before
            // format runs; format gets the best score and the current language's name.
            int best = bestScore;
            String languageName = GameCanvasBase.languageNames[GameCanvasBase.languageIndex];

            Strings.template = GameCanvasBase.statsTemplate;
            Strings.playTime = GameCanvasBase.elapsed;
            Strings.newRecords = GameCanvasBase.newRecords;
            Strings.gamesStarted = GameCanvasBase.gamesStarted;
            pendingText = Strings.format(best, languageName);
            currentScreen = makeDialog(selectCmd, super.rootScreen, texts[56]);
            showScreen(this.currentScreen);
            return;
        }
        
        // This check must come before the selectCmd branch, because selectCmd is also the
        // level-select target; here it shows pendingText instead of starting a game.
        if ((screen == currentScreen) && (item == currentScreen.target))
        {
            showText(pendingText);
            return;
        }
        
        if (item == resumeCmd)
        {
            resumeGame();
            return;
        }
        
        
        if (item == howToPlayCmd)
        {
            // The back item depends on the calling screen, so leaving How to Play returns to the
            // pause menu during a game and to the root menu otherwise.
            showHowToPlay(screen != super.pauseMenu ? rootBackItem : pauseBackItem);
            return;
        }
        
        if (item == controlsCmd)
        {
            showControls(screen != super.pauseMenu ? rootBackItem : pauseBackItem);
            return;
        }
        
        
        if (item == exitCmd)
        {
            // Exit asks first; its confirm item is exitYesItem, handled just below.
            showScreen(makeDialog(exitYesItem, super.rootScreen, texts[34]));
            return;
        }
        
        
        if (item == exitYesItem)
        {
            saveAndQuit();
            return;
        }
        
        
        if (item == quitToMenuCmd)
        {
            // The quit-to-menu dialog returns to the pause menu when declined; quitYesItem ends
            // the game.
            showScreen(makeDialog(quitYesItem, super.pauseMenu, GameCanvasBase.texts[11]));
            return;
        }
        
        
        if (item == quitYesItem)
        {
            Engine.wakeFlag = 3;
            // endGame restores the menu backdrop and decides between the root and high-score
            // screens.
            endGame();
            return;
        }

        if (item == settingsCmd)
        {
                // Syncs both selectors with the current values before the settings screen opens.
                // settingsChanged is cleared so that only later changes trigger saveRecord(0).
                if (languageList != null)
                {
                    languageList.setValue(GameCanvasBase.languageIndex);
                }
                // The sound selector shows option 2, the same option that picking soundList writes
                // back.
                soundList.setValue(GMIDlet.getOption(2));
                settingsChanged = false;

                // With no engine the main settings screen opens, and during a game the pause
                // version, which has no language selector.
                if (engine == null)
                {
                    showScreen(settingsScreen);
                    return;
                }
                showScreen(pauseSettingsScreen);
                return;
        }
        
        
        if (item == null)
        {
            settingsChanged = true;
            GMIDlet.setOption(1, item.getValue());
            return;
        }
        
        
        if (item == soundList)
        {
            settingsChanged = true;
            GMIDlet.setOption(2, soundList.getValue());
            return;
        }
        

        if (item == languageList)
        {
            settingsChanged = true;
            // The selector value is cast to byte for languageIndex, and the language reloads at
            // once so the settings screen shows the new strings.
            GameCanvasBase.languageIndex = (byte) languageList.getValue();
            loadLanguage();
            relayoutScreens();
            return;
        }
        
        
        if (item == null)
        {
            settingsChanged = true;
            GMIDlet.setOption(5, item.getValue());
            return;
        }
        
        
        if (item == settingsBackCmd)
        {
            // Settings apply through saveRecord(0) only when one of them was changed.
            if (settingsChanged)
            {
                saveRecord(0);
            }
            
            // The selector value is set back to 0 on leaving; the next visit restores it from
            // languageIndex before the screen shows.
            if (languageList != null)
            {
                languageList.value = 0;
            }
            
            // The back target follows the same engine test used on entry, so it returns to the
            // menu the settings were opened from.
            if (engine == null)
            {
                showScreen(super.rootScreen);
                return;
            }
            showScreen(super.pauseMenu);
            return;
        }


        if (item == highScoresCmd)
        {
            // The high-scores screen offers the statistics item only once a best score exists.
            highScoresScreen.target = (bestScore > 0 ? statisticsCmd : null);
            showScreen(highScoresScreen);
            return;
        }


        if (item == restartLevelCmd)
        {
            // These three checks do not exclude one another: a later match overwrites Engine.level
            // set by an earlier one before the restart.
            if (gameMode == 1)
            {
                Engine.level = 0;
            }
            
            if (selectionMode == 0)
            {
                Engine.level = selectedLevel;
            }
            
            if (selectionMode == 2)
            {
                Engine.level = findOrderIndex(currentLevel);
            }
            startGame();
            return;
        }
        


        if (item == playCmd)
        {
            gameMode = 0;
            // The play menu is rebuilt each time, so Continue appears only when levelFlags and
            // currentLevel allow it.
            rebuildMenu();
            showScreen(playMenu);
            return;
        }
        
        
        if (item == arcadeCmd)
        {
            // Mode 1 is started from level 0 with selectionMode 0; applyLayout then switches the
            // pause menus to the mode-1 spacing and fonts.
            gameMode = 1;
            selectionMode = 0;
            Engine.level = 0;
            Engine.modeIndex = 0;
            startGame();
            applyLayout();
            return;
        }
        
        
        if (item == chooseLevelCmd)
        {
            // Lists one entry per run of equal Engine.levelWorld values among the unlocked levels;
            // each entry's index is the first level of its run, and its label is labels[id + 8].
            // Example: levelWorld {0,0,1,1,1,2} with maxLevel 3 gives 4 unlocked levels and
            // entries with indices 0 and 2.
            Vector items;
            int size = (items = levelSelectScreen.items).size();
            int unlockedCount = Math.min(maxLevel + 1, levelCount());
            // The list is rebuilt, and its selection reset, only when its entry count differs from
            // the unlocked level count; otherwise it is shown as it was.
            if (size != unlockedCount)
            {
                items.removeAllElements();
                int lastId = -1;
                
                for (int idx = 0; idx < unlockedCount; idx++)
                {
                    int id;
                    if ((id = Engine.levelWorld[idx]) != lastId)
                    {
                        lastId = id;
                        MenuItem item1;
                        (item1 = GameCanvasBase.createItem(labels[id + 0x8])).selectedFont = 4;
                        item1.normalFont = 4;
                        item1.index = (byte) idx;
                        levelSelectScreen.items.addElement(item1);
                    }
                }
            // The highlight goes to the entry whose run holds selectedLevel.
            for (int pos = 0; pos < items.size(); pos++)
            {
                // Entries are in ascending index order, so the last match wins: with entries at 0
                // and 2 and selectedLevel 3, the selection ends at position 1.
                if (((MenuItem) items.elementAt(pos)).index <= selectedLevel)
                {
                    levelSelectScreen.selection = pos;
                }
            }
            levelSelectScreen.relayout();
            }
            showScreen(levelSelectScreen);
            return;
        }
        
        
        if (screen == levelSelectScreen)
        {
            // The back item starts nothing here.
            if (item == levelSelectScreen.backItem)
            {
                return;
            }

            // The picked entry's index becomes selectedLevel; -1 stops the pick, and any other
            // value is passed on as the screen's target item (selectCmd) to start the game.
            selectedLevel = item.index;
            if (selectedLevel == -1)
            {
                return;
            }
            item = levelSelectScreen.target;
        }
        
        if (item == selectCmd)
        {
            gameMode = 0;
            selectionMode = 0;
            // A chosen-level run starts at selectedLevel with selectionMode 0, so recordScore will
            // not change campaign progress.
            Engine.level = selectedLevel;
            Engine.modeIndex = 0;
            startGame();
            return;
        }
        
        
        // startOverCmd, and newGameCmd when continueCmd is not offered, fall through to
        // newGameYesCmd: a full reset, then a start from level 0.
        if (item == startOverCmd)
        {
            item = newGameYesCmd;
        }
        
        
        if (item == newGameCmd && !playMenu.items.contains(continueCmd))
        {
            item = newGameYesCmd;
        }
        
        if (item == newGameYesCmd)
        {
                // A confirmed new game clears progress and rebuilds the play menu, which then
                // drops Continue; item becomes confirmCmd so the start path below runs.
                resetScore();
                rebuildMenu();
                item = confirmCmd;
        }
        
        // newGameCmd with continueCmd offered asks for confirmation first. The dialog's confirm
        // item is newGameYesCmd.
        if (item != confirmCmd && item != continueCmd)
        {
            if (item == newGameCmd)
            {
                showScreen(makeDialog(newGameYesCmd, playMenu, GameCanvasBase.texts[40]));
            }
            return;
        }
        
        // In trial mode, starting past level index 2 shows the trial message instead of a game.
        if (trialMode && currentLevel > 2)
        {
            showMessage();
            return;
        }
        gameMode = 0;
        selectionMode = 2;
        // A campaign run starts at the first unlocked level of currentLevel's world, so Continue
        // restarts that world from its start.
        Engine.level = findOrderIndex(currentLevel);
        Engine.modeIndex = 0;
        startGame();
    }

        /**
         * Sets the shared TextWrapper padding and the positions and item styles of both pause
         * screens for the current gameMode; it is called after a mode-1 start and in endGame once
         * gameMode is back to 0.
         */
        private void applyLayout()
        {

            if (gameMode == 1)
            {
                TextWrapper.paddingX = 0;
                TextWrapper.paddingY = 1;
                super.pauseMenu.posY = 52;
                pauseSettingsScreen.posY = 52;
                setItemStyles(super.pauseMenu, 1, 0, 1);
                setItemStyles(pauseSettingsScreen, 1, 0, 1);
                return;
            }



                TextWrapper.paddingX = 3;
                TextWrapper.paddingY = 3;
                super.pauseMenu.posY = 105;

                pauseSettingsScreen.posY = 105;
                setItemStyles(super.pauseMenu, 2, 2, 2);

                setItemStyles(pauseSettingsScreen, 3, 3, 2);
        }



        /**
         * Sets styleD and the selected font both to selectedFont. The layout is recalculated
         * once, after every item is updated.
         */
        private static void setItemStyles(TextWrapper screen, int selectedFont, int font, int pad)
        {
            // Every item on the screen gets the same styleD, pad and fonts.
            Vector vector;
            int n = (vector = screen.items).size();

            for (int n2 = 0; n2 < n; n2++)
            {
                    MenuItem menuItem;
                    (menuItem = (MenuItem) vector.elementAt(n2)).styleD = (byte) selectedFont;
                    menuItem.pad = (byte) pad;
                    menuItem.selectedFont = (byte) selectedFont;
                    menuItem.normalFont = (byte) font;
            }

            screen.relayout();
        }

        /**
         * Draws one menu item. Items on language screens (flag 4096) blink when highlighted, and
         * in gameMode 0 a tiled bar is drawn behind the highlighted item.
         */
        protected final void paintItem(TextWrapper screen, MenuItem item, int mode)
        {
            Graphics graphics = GMIDlet.graphics;
            // An item counts as highlighted only on screens with flag 0x20 and only when it is the
            // screen's selected item.
            int highlighted = (screen.flags & 0x20) != 0 && screen.selectedItem == item ? 1 : 0;
            if ((screen.flags & 4096) != 0)
            {
                // The highlighted language entry is hidden while bit 2 of frameCounter is 0:
                // frames 0 to 3 hide it and frames 4 to 7 draw it.
                if (highlighted != 0 && ((frameCounter & 4) == 0))
                {
                return;
                }
                item.draw(graphics, mode);
                return;
            }


            if (highlighted != 0 && (gameMode == 0))
            {
                    Graphics gc;
                    int dx;
                    int dy;
                    // The translation is undone for the bar and restored afterwards, so item.draw
                    // below runs with the original offset.
                    dx = (gc = GMIDlet.graphics).getTranslateX();
                    dy = gc.getTranslateY();
                    gc.translate(-dx, -dy);


                    Image image = GMIDlet.images[9];
                    Image imgBorder = GMIDlet.images[14];
                    int n2 = image.getHeight();
                    int h = TextRenderer.lineHeight(item.normalFont);
                    // The highlight is wider than the screen by two image heights minus 6, and
                    // 4 px taller than the text line.
                    int width = screen.width + n2 * 2 - 6;

                    // The bar is centred on the screen, starting 4 px above item.posY. Example:
                    // width 100, image height 10, screen 128 gives width 114 and x 7.
                    GameUtil.drawTiledRect((GameCanvasBase.screenWidth - width) / 2, item.posY - 2 - 2, width, h + 4, imgBorder);

                    // The clip is reset to the full screen after the bar is drawn, before the
                    // translation is restored.
                    gc.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                    gc.translate(dx, dy);

            }



                item.draw(graphics, mode);
            }

        /**
         * Draws from images[0], a strip of four equal tiles. Tile 2 sits right-aligned at midX - 1
         * and tile 3 left-aligned at midX + 1. The top and bottom flags only decide whether
         * anything is drawn at all.
         */
        public static void paintChoiceArrows(boolean right, boolean left, boolean top, boolean bottom)
        {

                if (right || left || top || bottom)
                {
                        Image image;
                        int tileW = (image = GMIDlet.images[0]).getWidth() / 4;
                        int tileH = image.getHeight();
                        Graphics gc = GMIDlet.graphics;
                        int midX = GameCanvasBase.screenWidth / 2;
                        int bottomY = GameCanvasBase.screenHeight - tileH - 1;


                        if (left)
                        {

                                GameUtil.drawRegionAt(gc, image, tileW * 2, 0, tileW, tileH, midX - 1, bottomY,
                                        Graphics.TOP | Graphics.RIGHT);
                        }

                        if (right)
                        {

                                // The right tile's y is screenHeight - tileH, one pixel lower than
                                // the left tile's bottomY.
                                GameUtil.drawRegionAt(gc, image, tileW * 3, 0, tileW, tileH, midX + 1, GameCanvasBase.screenHeight - tileH,
                                        Graphics.TOP | Graphics.LEFT);
                        }
                }
        }



    // -------------------------------------------------------------------------
    // Вспомогательные методы
    // -------------------------------------------------------------------------

    /** Сброс всех счётчиков уровня и очков */
    private static void resetScore()
    {
        // maxLevel and the best scores are not touched, so unlocked levels and records survive a
        // new game.
        currentLevel = 0;
        score = 0;
        levelFlags = 0;
    }

    /** Перестроение меню уровней */
    private void rebuildMenu()
    {
        // The menu always holds New Game, Choose Level only outside trial mode, and Continue first
        // when the condition below holds.
        playMenu.items.removeAllElements();
        // Continue is offered only when progress exists and the saved level is still within range.
        if (levelFlags != 0 && (currentLevel < levelCount()))
        {
            playMenu.addItem(continueCmd);
        }
        playMenu.addItem(newGameCmd);
        if (!trialMode)
        {
            playMenu.addItem(chooseLevelCmd);
        }
        playMenu.relayout();
    }

    // -------------------------------------------------------------------------
    // Создание экранов
    // -------------------------------------------------------------------------

    /** Основной экран и меню паузы */
    protected final TextWrapper createMainScreen()
    {
        // Builds every shared menu item and screen; onAction and applyLayout compare against these
        // fields, so this must run before them.
        TextWrapper root = createScreen();

        root.flags |= 0x201;
        playCmd = GameCanvasBase.createItem(42, GameCanvasBase.texts);
        arcadeCmd = GameCanvasBase.createItem(1, labels);
        highScoresCmd = GameCanvasBase.createItem(33, GameCanvasBase.texts);
        settingsCmd = GameCanvasBase.createItem(18, GameCanvasBase.texts);
        controlsCmd = GameCanvasBase.createItem(2, GameCanvasBase.texts);
        howToPlayCmd = GameCanvasBase.createItem(3, GameCanvasBase.texts);
        exitCmd = GameCanvasBase.createItem(1, GameCanvasBase.texts);
        // The root's back item is exitCmd, which leads to the exit confirmation in onAction.
        root.backItem = exitCmd;
        root.addItem(playCmd);
        if (!trialMode)
        {
            // The item that starts mode 1 is offered only outside trial mode.
            root.addItem(arcadeCmd);
        }
        root.addItem(highScoresCmd);
        if (GameCanvasBase.helpText != null)
        {
            aboutCmd = GameCanvasBase.createItem(25, GameCanvasBase.texts);
            root.addItem(aboutCmd);
        }
        if (GameCanvasBase.statsTemplate != null)
        {
            // The statistics item is made only when a template exists, and it is not added to the
            // root; it appears as the high-score screen's target once bestScore is above 0.
            statisticsCmd = GameCanvasBase.createItem(55, labels);
        }
        root.addItem(settingsCmd);
        root.addItem(controlsCmd);
        root.addItem(howToPlayCmd);

        // Both settings screens add this same item object, so a change made on one shows on the
        // other.
        soundList = new MenuItem(0, new int[]{8, 7}, null);
        soundList.labelId = 22;
        soundList.selectedFont = 3;
        soundList.normalFont = 3;
        // A language selector exists only with more than one language; its values array has one
        // slot per language.
        if (languageCount > 1)
        {
            int[] values = new int[languageCount];
            for (int idx = 0; idx < languageCount; idx++)
            {
                values[idx] = 0;
            }
            languageList = new MenuItem(0, values, null);
            languageList.labelId = 19;
            languageList.selectedFont = 3;
            languageList.normalFont = 3;
        }

        resumeCmd = GameCanvasBase.createItem(14, GameCanvasBase.texts);
        restartLevelCmd = GameCanvasBase.createItem(36, GameCanvasBase.texts);
        quitToMenuCmd = GameCanvasBase.createItem(4, GameCanvasBase.texts);
        // quitYesItem and exitYesItem are built the same way but are distinct objects, so onAction
        // can tell the two confirmations apart by identity.
        quitYesItem = new MenuItem(0, 9, root);
        exitYesItem = new MenuItem(0, 9, root);
        new MenuItem(0, 9, root);
        new MenuItem(3, 17, root);
        rootBackItem = new MenuItem(3, 5, root);
        new MenuItem(3, 32, root);

        super.pauseMenu = createScreen();
        super.pauseMenu.flags |= 0x201;
        super.pauseMenu.addItem(resumeCmd);
        super.pauseMenu.addItem(restartLevelCmd);
        super.pauseMenu.addItem(settingsCmd);
        super.pauseMenu.addItem(controlsCmd);
        super.pauseMenu.addItem(quitToMenuCmd);
        super.pauseMenu.relayout();
        // Back item that returns to the pause menu; onAction passes it to the controls and help
        // screens when they are opened from there.
        pauseBackItem = new MenuItem(3, 5, super.pauseMenu);

        chooseLevelCmd = GameCanvasBase.createItem(27, GameCanvasBase.texts);
        GameCanvasBase.createItem(30, GameCanvasBase.texts);
        startOverCmd = GameCanvasBase.createItem(31, GameCanvasBase.texts);
        playMenu = createScreen();
        playMenu.flags |= 0x201;
        playMenu.backItem = rootBackItem;
        playMenu.owner = this;
        // Back item to the play menu, used by the level-select screen.
        playMenuBackItem = new MenuItem(3, 5, playMenu);
        continueCmd = GameCanvasBase.createItem(32, GameCanvasBase.texts);
        newGameCmd = GameCanvasBase.createItem(29, GameCanvasBase.texts);
        newGameYesCmd = GameCanvasBase.createItem(9, GameCanvasBase.texts);

        highScoresScreen = createScreen();
        highScoresScreen.flags |= 1;
        highScoresScreen.backItem = rootBackItem;
        highScoresScreen.target = null;
        highScoresScreen.owner = this;
        highScoresScreen.relayout();

        new MenuItem(0, 20);
        // selectCmd, confirmCmd and continueCmd share text 32 but are separate objects, and
        // onAction routes each one differently by identity.
        selectCmd = GameCanvasBase.createItem(32, GameCanvasBase.texts);
        confirmCmd = GameCanvasBase.createItem(32, GameCanvasBase.texts);
        // Two settings screens: the main one may hold the language selector, and the pause one
        // holds only sound.
        settingsScreen = createListScreen(false);
        pauseSettingsScreen = createListScreen(true);

        messageScreen = new TextWrapper(GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        messageScreen.owner = this;

        levelSelectScreen = createScreen();
        levelSelectScreen.flags |= 1;
        levelSelectScreen.backItem = playMenuBackItem;
        levelSelectScreen.target = selectCmd;
        levelSelectScreen.owner = this;

        // tempScreen was created in the constructor and only gets its target here.
        tempScreen.target = rootBackItem;
        root.relayout();
        return root;
    }

    /** Экран настроек со списками */
    private TextWrapper createListScreen(boolean forPause)
    {
        TextWrapper root = createScreen();
        
        // Flag 0x40 is added only on the screen that holds the language selector.
        root.flags |= 0x10001;
        root.addItem(soundList);
        if (!forPause && (languageCount > 1))
        {
            root.addItem(languageList);
            root.flags |= 0x40;
        }
        // Both list screens share a single settingsBackCmd.
        if (settingsBackCmd == null)
        {
            settingsBackCmd = new MenuItem(0, 5);
        }
        root.backItem = settingsBackCmd;
        root.owner = this;
        root.relayout();
        return root;
    }

    // -------------------------------------------------------------------------
    // Хранение состояния
    // -------------------------------------------------------------------------

    /** Загрузка состояния */
    protected final void loadState(int mode, DataInputStream stream)
    {
        // Mode 0 reads the settings record: options bytes, language byte, long elapsed, then two
        // ints. Modes 1 to 3 read the progress record: an unsigned short and five ints, 22 bytes.
        // The order must match saveState exactly.
        try
        {
            // A null stream loads nothing, so the current values stay in place.
            if (stream == null) return;
            switch (mode)
            {
                case 0:
                    stream.readFully(GMIDlet.options);
                    languageIndex = stream.readByte();
                    elapsed = stream.readLong();
                    newRecords = stream.readInt();
                    gamesStarted = stream.readInt();
                    return;

                case 1:
                case 2:
                case 3:
                    // Read as an unsigned short, so the stored level is 0 to 65535 and never
                    // negative.
                    currentLevel = stream.readUnsignedShort();
                    score = stream.readInt();
                    maxLevel = stream.readInt();
                    levelFlags = stream.readInt();
                    bestArcadeScore = stream.readInt();
                    bestScore = stream.readInt();
                    break;
            }
        }
        catch (Throwable ex)
        {
            // Any failure, checked or not, leaves through rethrow without wrapping.
            throw rethrow(ex);
        }
    }

    /** Сохранение состояния */
    protected final void saveState(int mode, DataOutputStream stream)
    {
        try
        {
            switch (mode)
            {
                case 0:
                    stream.write(GMIDlet.options);
                    stream.writeByte(GameCanvasBase.languageIndex);
                    // dirty is cleared as the settings record is written; it is what the
                    // statistics branch checks before saving.
                    dirty = false;
                    stream.writeLong(elapsed);
                    stream.writeInt(newRecords);
                    stream.writeInt(gamesStarted);
                    return;

                case 1:
                case 2:
                case 3:
                    // writeShort keeps only the low 16 bits, which loadState reads back unsigned.
                    stream.writeShort(currentLevel);
                    stream.writeInt(score);
                    stream.writeInt(maxLevel);
                    stream.writeInt(levelFlags);
                    stream.writeInt(bestArcadeScore);
                    stream.writeInt(bestScore);
                    break;
            }
        }
        catch (Throwable ex)
        {
            throw rethrow(ex);
        }
    }

    /** Загрузка строк */
    protected final void loadData(DataInputStream stream)
    {
        // Strings are read in the order labels then tips, the same order the stream holds them.
        labels = GameCanvasBase.readStrings(labels, stream);
        tips = GameCanvasBase.readStrings(tips, stream);
        // Clearing currentScreen means no older dialog can match the pending-text branch in
        // onAction.
        currentScreen = null;
    }

    /** Загрузка данных движка */
    protected final void loadRecords(DataInputStream stream)
    {
        Engine.loadData(stream);
    }

    // -------------------------------------------------------------------------
    // Отрисовка
    // -------------------------------------------------------------------------

    /** Отрисовка оверлейного экрана — рамка поверх игры */
    protected final void paintOverlay(TextWrapper screen)
    {
        int flags;
        // Screens with none of the bits 8, 16 and 32 set (mask 56) get no backdrop or frame.
        if (((flags = screen.flags) & 56) == 0)
        {
            return;
        }
        // Рисуем игровой фон
        if (GameCanvasBase.engine != null)
        {
            // During a game, the engine is updated and drawn behind the menu, so the pause menu
            // covers a live scene.
            GameCanvasBase.engine.updateLogic();
            GameCanvasBase.engine.drawBackground();
        }
        else
        {
            // Заливка
            Graphics graphics;
            (graphics = GMIDlet.graphics).setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            graphics.setColor(0x4a6b94);
            graphics.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            // Анимированный тайловый фон
            int idx = menuScroll % menuScrollWidth;
            menuBackground.draw(idx, 0);
            menuScroll++;
        }
        // Рисуем рамку меню
        int top = screen.posY - 3;
        int height = screen.height + 3;
        int width = screen.width + 3;
        int x = (GameCanvasBase.screenWidth - width) / 2;
        if (gameMode == 0)
        {
            int h1 = height;
            int w1 = width;
            int t1 = top;
            int x1 = x;
            // In gameMode 0, when bits 8 and 16 are both clear, the frame is stretched 52 px
            // upward and decorated, and images[13] sits at the top when flag 1 is set; otherwise a
            // plain images[10] frame is drawn.
            if ((flags & 24) == 0)
            {
                int y = t1 - 52;
                h1 += 52;
                Engine.drawNineSlice(GMIDlet.images[9], x1, y, w1, h1);
                Graphics graphics = GMIDlet.graphics;
                graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                Image image1;
                int halfW;
                int q;
                // The two images[11] pieces hang half their width outside both lower corners.
                halfW = (image1 = GMIDlet.images[11]).getWidth() / 2;
                graphics.drawImage(image1, x1 - halfW, y + h1 + halfW,
                        Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(image1, x1 + w1 + halfW, y + h1 + halfW,
                        Graphics.BOTTOM | Graphics.RIGHT);
                Image image2 = GMIDlet.images[12];
                int right = x1 + w1;
                q = image2.getWidth() / 2;
                graphics.drawImage(image2, right - q * 2, y + q * 3,
                        Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(image2, right - q * 5, y + q * 3 + 4,
                        Graphics.BOTTOM | Graphics.LEFT);
                if ((flags & 1) != 0)
                {
                    graphics.drawImage(GMIDlet.images[13], x1 + w1 / 2, 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
                return;
            }
            Engine.drawNineSlice(GMIDlet.images[10], x1, t1, w1, h1);
        }
        else
        {
            // Mode 1 draws sprite frames 3 px narrower than the screen box, centred.
            int w2 = screen.width - 3;

            Engine.drawFrameSprites((GameCanvasBase.screenWidth - w2) / 2, top, w2, height);
        }
    }

    /** Отрисовка экрана; для экрана рекордов — вывод рекордов */
    protected final void paintScreen(TextWrapper screen)
    {
        // Counted before the null check, so the blink timing keeps running even on frames without
        // a screen.
        frameCounter++;
        if (screen == null)
        {
            return;
        }
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        super.paintScreen(screen);
        // The high-score text is drawn over the base paint, starting 3 px above currentBox.
        if (screen == highScoresScreen)
        {
            GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            int y = currentBox.posY - 3;
            TextRenderer.drawText(2, GameCanvasBase.texts[33], GameCanvasBase.screenWidth / 2, y,
                    Graphics.TOP | Graphics.HCENTER);
            // Each row moves down by its line height plus 2; for the arcade row, the label and
            // number take two lines.
            int curY = y + (TextRenderer.lineHeight(2) + 2);
            int centerX = GameCanvasBase.screenWidth / 2;
            int lineH = TextRenderer.lineHeight(3);
            if (bestScore > 0)
            {
                TextRenderer.drawNumber(3, bestScore, centerX, curY,
                        Graphics.TOP | Graphics.HCENTER);
                curY += lineH + 2;
            }

            if (bestArcadeScore > 0)
            {
                TextRenderer.drawText(2, labels[1], centerX, curY, Graphics.TOP | Graphics.HCENTER);
                int y2 = curY + lineH;
                TextRenderer.drawNumber(3, bestArcadeScore, centerX, y2, Graphics.TOP | Graphics.HCENTER);
                curY = y2 + (lineH + 2);
            }
            // The hint line appears only when the statistics target was set on entry, that is when
            // bestScore was above 0.
            if (highScoresScreen.target != null)
            {
                curY += 2;
                TextRenderer.drawText(3, GameCanvasBase.texts[64], centerX, curY,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** Чёрный экран с подписью внизу */
    protected final void paintTitle()
    {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setColor(0);
        // Black fill with texts[16] anchored to the bottom-left corner, 1 px in.
        graphics.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        TextRenderer.drawText(3, GameCanvasBase.texts[16], 1, GameCanvasBase.screenHeight,
                Graphics.BOTTOM | Graphics.LEFT);
    }

    // -------------------------------------------------------------------------
    // Обработка выбора в списках
    // -------------------------------------------------------------------------

    protected final void handleSelection(TextWrapper screen, int keyCode)
    {
        // Selection handling is left entirely to the base class.
        super.handleSelection(screen, keyCode);
    }

    // -------------------------------------------------------------------------
    // Игра и прогресс
    // -------------------------------------------------------------------------

    /** Поиск позиции уровня в порядке прохождения */
    private static int findOrderIndex(int level)
    {
        // Returns the first unlocked level in the same world as level. Example: levelWorld
        // {0,0,1,1,1,2}, level 4, maxLevel 4 gives id 1 and result 2. When no unlocked level
        // matches, level is returned unchanged.
        int id = Engine.levelWorld[level];
        int unlockedCount = Math.min(maxLevel + 1, levelCount());
        for (int i = 0; i < unlockedCount; i++)
        {
            if (id == Engine.levelWorld[i])
                return i;
        }
        return level;
    }

    /** Создание нового движка игры по текущему режиму */
    protected final Engine createMode()
    {
        // Any gameMode other than 0 or 1 yields null.
        GameEngine engine = null;
        switch (gameMode)
        {
        case 0:
            engine = new ClassicMode();
            break;
        case 1:
            engine = new GameLevel();
            break;
        } 
        return engine;
    }

    /** Количество уровней в текущем режиме */
    private static int levelCount()
    {
        switch (gameMode)
        {
        case 0:
            return Engine.levelTileset.length;
        case 1:
            return Engine.gameLevelArea.length;
        }
        // An unknown mode counts as having no levels, so the clamp in handleCode gets an upper
        // bound of -1.
        return 0;
    }

    /** Запуск уровня */
    protected final void startGame()
    {
        // The menu backdrop's image reference is dropped and reference counts are reset before the
        // base class starts the level.
        menuBackground.bgImage = null;
        TileMap.resetRefCounts();
        super.startGame();
    }

    /** Завершение игры и возврат в меню */
    protected final void endGame()
    {
        // Rebuilds the menu backdrop the same way initScreen does, keeping only its background
        // index in the cache.
        menuBackground.bgImage = null;
        TileMap.resetRefCounts();
        TileMap.retainBg(menuBackground.bgIndex);
        TileMap.syncBgCache();
        menuBackground.setDrawArea(GameCanvasBase.screenWidth, GameCanvasBase.screenHeight, 4, 1);
        super.endGame();
        // A trial run that reached past level index 2 ends on the trial message instead of a menu.
        if (trialMode && currentLevel > 2)
        {
            showMessage();
            return;
        }
        // Признак "режим закончен" — следующий уровень уже за пределами списка
        boolean lastLevel = (selectionMode == 2 && (currentLevel >= levelCount())) ? true : false;
        gameMode = 0;  // возврат в главное меню
        applyLayout();
        if (lastLevel)
        {
            // A finished campaign goes through onAction's high-score branch, which also sets the
            // statistics target.
            onAction(highScoresCmd, super.rootScreen);
            return;
        }
        showScreen(super.rootScreen);
    }

    // -------------------------------------------------------------------------
    // Очки и сообщения
    // -------------------------------------------------------------------------

    /** Регистрация очков и обновление рекордов */
    public static void recordScore(int level, int bonus)
    {
        boolean newRecord = false;
        boolean newScore = false;
        if (gameMode == 1)
        {
            // Mode 1 keeps only the best value of Engine.score.
            if (Engine.score > bestArcadeScore)
            {
                bestArcadeScore = Engine.score;
                newRecord = true;
            }
        }
        else if (selectionMode == 2)
        {
            // The first campaign result marks the save as having progress, which enables Continue.
            if (levelFlags == 0)
                levelFlags |= 1;
            newScore = true;
            // currentLevel becomes the level after the finished one, so Continue resumes there and
            // maxLevel unlocks it.
            currentLevel = level + 1;
            maxLevel = Math.max(maxLevel, currentLevel);
            // The bonus adds to the running total, and bestScore only grows. newRecord is set here
            // too, so stats counts a new best score as well.
            if ((score += bonus) > bestScore)
            {
                bestScore = score;
                newRecord = true;
            }
        }
        // stats is incremented at most once per call, even when a campaign result also sets a new
        // best.
        if (newRecord || newScore)
        {
            stats.add(1);
        }
    }

    /** Показ диалога-сообщения */
    private void showMessage()
    {
        // Both strings are picked by the current language; the message text may be null.
        String text = trialMessages[languageIndex];
        String title = trialTitles[GameCanvasBase.languageIndex];

        if (text != null)
        {
            if (hintCmd == null)
            {
                // hintCmd is made once and reused; picking it in the dialog shows pendingText
                // through onAction.
                hintCmd = GameCanvasBase.createItem(32, GameCanvasBase.texts);
            }
            pendingText = text;
            currentScreen = makeTextDialog(title, hintCmd, rootBackItem);
            showScreen(currentScreen);
            return;
        }
        // Without message text, the dialog has only a title and a back item.
        showScreen(makeTextDialog(title, null, rootBackItem));
    }

    // -------------------------------------------------------------------------
    // Splash
    // -------------------------------------------------------------------------

    /** Выгрузка изображений splash */
    protected final void releaseImages()
    {
        splashImage = null;
        splashBorder = null;
    }

        /** Анимация splash: фон → лого → прогресс */
        protected final boolean updateSplash()
        {
            // Returns false while the splash is running and true when it is done; sinceStart is
            // measured in now() units from the last stage change.
            int sinceStart = now() - splashStart;

            switch (splashState)
            {
                case 0:
                    splashState = 1;

                    // загрузка splash картинки
                    InputStream in = getClass().getResourceAsStream("/lm");
                    try 
                    {
                        DataInputStream data =  new DataInputStream(in); 
                        splashImage = GMIDlet.readImage(data, -1);
                        splashBorder = GMIDlet.readImage(data, -1);
                    } 
                    catch (Exception ex) 
                    {
                    }
                    finally
                    {
                        try
                        {
                            in.close();
                        }
                        catch (Exception ex) 
                        {
                        }
                    }

                    // The timer is reset and splashStart re-read so the 4000-unit wait in stage 1
                    // starts after loading.
                    GameCanvasBase.resetTimer();
                    splashStart = now();
                    return false;

                case 1:
                    // Stage 1 lasts until more than 4000 now() units have passed.
                    if (sinceStart > 4000)
                    {
                        // The second splash image loads only when languageIndex is a valid index into
                        // languageNames. Otherwise the logo image carries on into stage 2.
                        if ((languageNames != null) && (languageIndex >= 0) && (languageIndex < languageNames.length))
                        {
                            splashImage = null;
                            splashBorder = null;

                            // The border is dropped here, so stage 2 draws only splashImage and
                            // the bar.
                            splashImage = GameUtil.loadImage("/splash");
                        }
                        splashState = 2;
                        GameCanvasBase.resetTimer();
                        splashStart = now();
                    }
                    return false;

                case 2:
                    // Each stage-2 update adds one tick; paintSplash fills the bar by splashTick /
                    // 20, so it is full after 20 ticks.
                    splashTick++;
                    GameCanvasBase.resetTimer();
                    // Stage 2 also ends after more than 4000 units; any other state returns true
                    // at once.
                    if (sinceStart > 4000)
                    {
                        return true;
                    }
                    return false;

                default:
                    return true;
                }
            }

    /** Отрисовка splash-экрана */
    protected final void paintSplash()
    {
        // Nothing is drawn while splashImage is null, whether during stage 0, after a failed load,
        // or after releaseImages.
        if (splashImage == null)
        {
            return;
        }
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        switch (splashState)
        {
        case 1:
        {
        // Stage 1 needs both images; the border is tiled across the top and bottom edges.
        if (splashImage == null || splashBorder == null)
            break;
        Graphics gc2;
        (gc2 = GMIDlet.graphics).setColor(0xffffff);
        gc2.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        gc2.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // Центральный логотип
        GMIDlet.graphics.drawImage(splashImage, GameCanvasBase.screenWidth / 2, GameCanvasBase.screenHeight / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        // Декоративная рамка сверху и снизу
        int height = splashBorder.getHeight();
        GameUtil.drawTiledRect(0, 0, GameCanvasBase.screenWidth, height, splashBorder);
        GameUtil.drawTiledRect(0, GameCanvasBase.screenHeight - height, GameCanvasBase.screenWidth, height, splashBorder);
        return;
        }
        case 2:
        {
        // Полоса прогресса загрузки
        if (splashImage != null)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
            graphics.drawImage(splashImage, GameCanvasBase.screenWidth / 2, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
        // The bar spans 80% of the width, and the fill is proportional to splashTick out of 20.
        // Example: width 240 gives full 192; tick 5 gives fill 48 and left 120 - 97 = 23.
        int full = 80 * GameCanvasBase.screenWidth / 100;
        int fill = Math.min(full, full * GameCanvasBase.splashTick / 20);
        int cx = GameCanvasBase.screenWidth / 2;
        int y = GameCanvasBase.screenHeight - 4;
        Graphics gc;
        (gc = GMIDlet.graphics).setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        int left = cx - (full + 2) / 2;
        y -= 6;
        gc.setColor(0);
        // A black 6 px backing box, 1 px larger than the bar on each side, sits under the four
        // coloured rows.
        gc.fillRect(left - 1, y - 1, full + 2, 6);
        for (int j = 0; j < 4; j++)
        {
            // A fill of 0 or 1 px draws no filled segment; the rest of each row takes the empty
            // colour.
            if (fill > 1)
            {
                gc.setColor(barFillColors[j]);
                gc.drawLine(left, y, left + fill - 1, y);
            }
            if (fill < full)
            {
                gc.setColor(barEmptyColors[j]);
                gc.drawLine(left + fill, y, left + full - 1, y);
            }
            y++;
        }
        break;
        }
        }
        }

    /**
     * Throws any Throwable unchecked: T is inferred as RuntimeException at each call, so checked
     * exceptions need no declaration. The method never returns, and the caller's throw satisfies
     * Java's flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
