/*
 * Runs one play mode on top of GameEngine. updateScene advances one update: dialog, results or
 * stage handling while overlayMode is nonzero, otherwise the player, every actor pool,
 * projectiles, camera, goal and boss in a fixed order. paintWorld and paintFrame then draw sky,
 * background, map, pools, effects, HUD and overlays. startLevel and enterStage load a map and
 * derive fixed-point speeds from the Engine tables, and spawnActors fills the mostly static pools
 * from the map's objects. clearActors and respawnPlayer reset those pools. Player and most actor
 * positions are 16.16 fixed point, so a shift by 16 gives pixels, and playMode selects
 * player-followed (1), path-scrolled (2) or stage (3) behaviour.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClassicMode extends GameEngine
{
    private int tutorialKeys;
    /**
     * Tutorial stage, 0 when no tutorial runs. startLevel sets 1, and updatePlayer moves it 1, 2,
     * 3, 4, 5, 0 in playMode 2 and 1, 7, 8, 9, 0 otherwise. drawTutorialHint shows arrows in steps
     * 2, 4 and 7.
     */
    private int tutorialStep;
    /**
     * Player state read by updatePlayer: 1 under control, 0 waiting on phaseTimer before 1, 2
     * after health reaches 0, 3 flying after launchToward, 4 sinking after that flight, 5 falling
     * without power, 6 frozen on a pad and 7 playing the pad exit animation.
     */
    private int playerState;
    /**
     * Countdown in updates shared by playerState 0, 2 and 3; each of those states reads and
     * decrements it, so only one use is live at a time.
     */
    private int phaseTimer;
    private int lastInput;
    /**
     * Updates for which Engine.keysHeld has kept the value stored in lastInput; it goes back to 0
     * whenever the held mask changes.
     */
    private int inputHeldFrames;
    /**
     * Engine.tick of the last shot and of the last bomb; a new one needs more than shotDelay or
     * bombDelay ticks since then.
     */
    private int lastShotTick;
    private int lastBombTick;
    /**
     * Power in 16.16 fixed point. It drains by powerDrain in playerState 1, recharges on a
     * checkpoint's floor and is reset to 2002 << 16 on respawn. At 0 the player drops into
     * playerState 5.
     */
    private int power;
    private int powerCap;
    /**
     * Health from 0 to 100; damagePlayer clamps it into that range and starts playerState 2 when
     * it reaches 0.
     */
    private int health;
    /**
     * Engine.tick until which the player sprite and the health icon blink; -1 means no blink.
     */
    private int hitFlashUntil;
    /**
     * Projectile kind fired in playMode 2. Respawn sets 4, and pickup kind 0 raises it by one up
     * to 6.
     */
    private int weaponLevel;
    /**
     * In playMode 1 this is set while turn animation 7 plays. It is also set during the powerless
     * fall and on launches in playMode 2. While set, shooting is blocked and the following camera
     * centres on the player.
     */
    private boolean dashing;
    /**
     * In playMode 2 the player fires automatically while this is set; sprite palette 1 marks it.
     */
    private boolean aiming;
    /**
     * Beam contact found by drawHazards while painting. updatePlayer applies beamDamage on the
     * following update, so beam damage trails the drawn frame by one update.
     */
    private boolean touchingBeam;
    private int beamDamage;
    /**
     * Animation drawn over the player while health is 50 or less; updateDamageOverlay chooses
     * which one.
     */
    private Buffer damageOverlay;
    private Buffer invulnerableSprite;
    /**
     * Engine.tick until which damagePlayer ignores damage that got past the shield, and drawPlayer
     * shows invulnerableSprite.
     */
    private int invulnerableUntil;
    private Buffer shieldSprite;
    /**
     * Damage absorbed before health. drawPlayer shows the shield only while this is above 0;
     * respawn sets -1.
     */
    private int shieldPoints;
    /**
     * Horizontal sky offset, cameraX / skyParallax, updated only while skyParallax is above 0.
     */
    private int scrollX;
    private int skyParallax;
    /**
     * Vertical position of the sky band relative to the map top: map height less screen height,
     * and in enterStage also less the stage's sky rows.
     */
    private int mapOffsetY;
    /**
     * Colours filled above and below the sky band. A skyBottomColor of -1 with no background layer
     * makes the sky tile the whole view instead.
     */
    private int skyTopColor;
    private int skyBottomColor;
    private Image skyImage;
    /**
     * Horizontal offset of the background layer, half of cameraX, so it scrolls at half the map's
     * speed.
     */
    private int backgroundScroll;
    private TileMap backgroundLayer;
    /**
     * Camera behaviour in updateCamera: 0 follows the player with per-update step limits, 1 moves
     * along the map path, 2 holds until findTargetActor returns null, 4 marks the path's end. 3,
     * set for stages, matches no case, so the camera stays put apart from clamping.
     */
    private int cameraMode;
    /**
     * Pixels moved along the path per update in cameraMode 1; path nodes lower or raise it
     * relative to the level's base speed.
     */
    private int cameraSpeed;
    /**
     * Current path node and distance past it; followPath turns the pair into a position and may
     * move on to later nodes.
     */
    private int cameraNode;
    private int cameraNodeOffset;
    /**
     * Pixels the camera really moved in x during the last updateCamera, after clamping. In
     * playMode 2 the player's velX gains this amount so the player keeps pace with the scroll, and
     * bombs take it as their x speed.
     */
    private int cameraDeltaX;
    /**
     * Largest camera move per update in cameraMode 0, in pixels; startLevel sets 12 and 8, and
     * launchToward lowers them to 8 and 4.
     */
    private int cameraStepX;
    private int cameraStepY;
    /**
     * Charges, kind (-1 for none), HUD blink end tick and icon of the held special. fireSpecial
     * spends charges and clears the others when none remain.
     */
    private int specialCharges;
    private int specialKind;
    private int specialBlinkUntil;
    private Buffer specialIcon;
    /**
     * Height of the black bars drawn by drawHud during playerState 3 and 4.
     */
    private int letterboxHeight;
    /**
     * Per-mode tuning filled by startLevel from the Engine mode tables; speeds and power rates are
     * 16.16 fixed point, the two delays are ticks.
     */
    private int shotDelay;
    private int bombDelay;
    private int scrollSpeed;
    private int moveSpeed;
    private int dashSpeed;
    private int powerCapDrain;
    private int powerRecharge;
    private int powerDrain;
    /**
     * Decorative animations from type 0 map objects, up to 40; they are only drawn.
     */
    private static Buffer[] bgEffects = new Buffer[40];
    private int bgEffectCount;
    /**
     * Type 28 to 31 map objects. State 2 plays the death animation, after which the entry is
     * removed from the pool.
     */
    private static SpriteData[] enemies = new SpriteData[32];
    private int enemyCount;
    /**
     * Parallel arrays for up to 8 pickups: kind passed to triggerAbility, lifetime countdown (0
     * until first seen) and sprite.
     */
    private static int[] pickupKinds = new int[8];
    private static int[] pickupTimers = new int[8];
    private static Buffer[] pickups = new Buffer[8];
    private int pickupCount;
    /**
     * Hazard animation ids, four per direction for eight directions, read as dir * 4 + phase: +0
     * for waiting state 3, +1 for state 4 with the beam on, +2 while breaking in state 1, +3 once
     * broken in state 0.
     */
    private static final byte[] frameTable = {
        0, 1, 14, 15, 2, 3, 14, 15, 4, 5, 14, 15, 6, 7, 16, 17,
        8, 9, 16, 17, 10, 11, 16, 17, 12, 13, 18, 19, 12, 13, 18, 19
    };
    /**
     * Parallel arrays for up to 30 beam hazards. State 3 counts down to state 4, which draws a
     * damaging beam and counts back to 3. When health runs out, state 1 plays the break animation
     * and state 0 stays inert.
     */
    private static int hazardCount;
    private static byte[] hazardStates = new byte[30];
    private static int[] hazardHealth = new int[30];
    private static int[] hazardTimers = new int[30];
    private static byte[] hazardDirs = new byte[30];
    private static Buffer[] hazardAnims = new Buffer[30];
    private static SpriteData[] hazardActors = new SpriteData[30];
    /**
     * Beam segment sprites shared by all hazards. They are created on the first spawnActors call
     * and advanced once per paint while any hazard exists.
     */
    private Buffer horizontalBeam;
    private Buffer verticalBeam;
    private Buffer diagonalBeam;
    /**
     * Type 27 objects that loop through animations 0, 1 and 2; they only hurt on contact.
     */
    private static int patrollerCount;
    private static SpriteData[] patrollers = new SpriteData[30];
    /**
     * Checkpoints, collected once per level in spawnActors. activeCheckpoint indexes this array,
     * -1 when none is active. It picks the respawn point and, in playMode 2, the start of the
     * spawn window.
     */
    private static final SpriteData[] checkpoints = new SpriteData[8];
    private static int checkpointCount;
    private static int activeCheckpoint = -1;
    /**
     * Goal object (type 33) and its sprite. updateGoal launches the player toward portalAnim and
     * completes the level once the goal area is reached.
     */
    private Buffer portalAnim;
    private SpriteData goalActor;
    /**
     * Up to 32 particle effects. Slot i is in use while bit i of effectMask is set, and effectMask
     * -1 means every slot is taken.
     */
    private static final int[] effectX = new int[32];
    private static final int[] effectY = new int[32];
    private static final int[] effectStart = new int[32];
    private static final int[] effectDuration = new int[32];
    private static final Buffer[] effectAnims = new Buffer[32];
    private int effectMask;
    /**
     * Turrets (types 42 to 44), chasers (types 45 to 49 and the boss side parts) and jump pads
     * (type 50), each packed from index 0 with its count.
     */
    private static SpriteData[] turrets = new SpriteData[10];
    private int turretCount;
    private static int chaserCount;
    private static SpriteData[] chasers = new SpriteData[20];
    private static int padCount;
    private static SpriteData[] pads = new SpriteData[10];
    /**
     * Start offsets of the score digits in font image 7, measured once on the first drawHud.
     */
    private static int[] digitStarts;
    /**
     * Scripted objects of types 34 and 35 that run during a stage; updateScene moves and removes
     * them.
     */
    private int sceneItemCount;
    private static SpriteData[] sceneItems = new SpriteData[40];
    /**
     * Holds the goal while the boss fight runs, so updateGoal does nothing until the boss is
     * beaten.
     */
    private SpriteData savedGoal;
    /**
     * Boss body, its two side parts and the beam target, picked out of type 52 objects by sprite
     * set.
     */
    private SpriteData bossBody;
    private SpriteData bossLeft;
    private SpriteData bossRight;
    private SpriteData bossBeam;
    /**
     * Boss phase 0 to 5 in updateBoss. bossTimer starts at 300 as the beam's hit points and is
     * reused as the burst count in phase 4; bossAttackTimer spaces strikes and bursts.
     */
    private int bossPhase;
    private int bossTimer;
    private int bossAttackTimer;

    /**
     * Shows label flagBit only the first time its bit is set in GameScreen.levelFlags, so bit n
     * and label n go together. flagBit 19 sets 1 << 19 and shows labels[19] once per set of flags.
     */
    private void raiseOnce(int flagBit)
    {
        if ((GameScreen.levelFlags & 1 << flagBit) == 0)
        {
            GameScreen.levelFlags |= 1 << flagBit;
            showDialog(flagBit);
        }
    }

    /**
     * overlayMode 1 stops gameplay; updateScene then feeds keys to Engine.handleKey until it
     * returns false.
     */
    private void showDialog(int labelIndex)
    {
        Engine.show(GameScreen.labels[labelIndex]);
        overlayMode = 1;
    }

    /**
     * Returns v as given; positions in this mode need no wrapping.
     */
    protected final int wrapX(int v)
    {
        return v;
    }

    /**
     * World x to view x, by subtracting the camera's left edge.
     */
    protected final int toLocalX(int v)
    {
        return v - cameraX;
    }

    protected final int difference(int a, int b)
    {
        return a - b;
    }

    /**
     * Handles numbered key actions: 34 toggles invincibility and refills power and health, 68 and
     * 69 save and load the position, 81 toggles aiming, 85 grants special kind 5, 86 finishes the
     * level. 84 and all other values do nothing.
     */
    public final void onKeyAction(int key)
    {
        switch (key)
        {
            case 34:
                invincible = !invincible;
                // 655294464 is 9999 << 16, well above the 2002 << 16 that checkpoints recharge to.
                power = 655294464;
                powerCap = 655294464;
                health = 100;
                hitFlashUntil = -1;
                return;
            case 68:
            {
                byte[] buf = new byte[6];
                // Pixel coordinates are stored, not fixed point, so the record is three 16-bit
                // values at offsets 0, 2 and 4, six bytes in all.
                GameUtil.writeShort(buf, 0, x >> 16);
                GameUtil.writeShort(buf, 2, y >> 16);
                GameUtil.writeShort(buf, 4, activeCheckpoint);
                GameUtil.saveRecord("save", buf, 0);
                return;
            }
            case 69:
            {
                byte[] buf = GameUtil.loadRecord("save", 0);
                if (buf != null)
                {
                    short px = GameUtil.readShort(buf, 0);
                    short py = GameUtil.readShort(buf, 2);
                    activeCheckpoint = GameUtil.readShort(buf, 4);
                    // respawnPlayer puts the player at the checkpoint or the level start and
                    // respawns actors. The loaded position is applied only afterwards, since
                    // respawnPlayer writes x and y itself.
                    respawnPlayer();
                    x = px << 16;
                    y = py << 16;
                    // In playMode 2 the path camera is placed again from the newly loaded x.
                    if (playMode == 2) snapCameraToPath();
                }
                break;
            }
            case 81:
                aiming = !aiming;
                // Palette 1 marks aiming on the player sprite.
                playerSprite.palette = aiming ? (byte) 1 : (byte) 0;
                return;
            case 84:
                return;
            case 85:
                triggerAbility(5);
                return;
            case 86:
                completeLevel();
                return;
            default:
                break;
        }
    }

    protected final boolean isIdle()
    {
        return overlayMode == 0;
    }

    /**
     * Clears this mode's score, deaths and kills before the base class resets its own counters.
     */
    public final void resetCounters()
    {
        Engine.score = 0;
        deathCount = 0;
        killCount = 0;
        super.resetCounters();
    }

    /**
     * Sets up a level from the Engine tables: map and sky, scroll mode, speeds, player sprite and
     * state, effect sprites, actors and camera, then runs beginScene and one updateScene. It may
     * instead hand over to an intro stage.
     */
    protected final void startLevel()
    {
        tutorialStep = 0;
        // The tutorial runs only when option 6 is 1 and the level is 0 or Engine.tutorialLevel.
        if (GMIDlet.getOption(6) == 1 && (Engine.level == 0 || Engine.level == Engine.tutorialLevel))
        {
            tutorialStep = 1;
            tutorialKeys = 0;
        }
        invincible = false;
        // First start of level 0 with selection mode 2 while playMode is still 0: level becomes -1
        // and stage 7 plays. When it ends, advanceLevel(false) raises the level to 0 and calls
        // startLevel again, and because playMode is then 3 this branch is skipped.
        if (Engine.level == 0 && playMode == 0
                && GameScreen.selectionMode == 2)
        {
            Engine.level = -1;
            enterStage(7);
            soundEvent = 1;
            return;
        }
        // The effect arrays are static, so their Buffers are created on the first start only and
        // reused afterwards.
        if (effectAnims[0] == null)
            for (int i = 0; i < effectAnims.length; i++)
                effectAnims[i] = new Buffer();
        Engine.resetInput();
        Engine.keysHeld = 0;
        Image chrome = GMIDlet.images[16];
        // The view is the screen minus a HUD strip whose height comes from image 16.
        hudHeight = chrome.getHeight();
        viewWidth = GameCanvasBase.screenWidth;
        viewHeight = GameCanvasBase.screenHeight - hudHeight;
        int level = Engine.level;
        this.playMode = 1;
        this.cameraMode = 0;
        // levelScroll's sign is the scroll direction and its size the path speed. 0 gives playMode
        // 1 with the player-following camera; any other value gives playMode 2 with the path
        // camera starting at levelPathStart.
        this.scrollDirection = Engine.levelScroll[level];
        this.cameraSpeed = Math.abs(this.scrollDirection);
        if (this.cameraSpeed != 0)
        {
            this.playMode = 2;
            this.cameraMode = 1;
            this.cameraNodeOffset = 0;
            this.cameraNode = Engine.levelPathStart[level];
        }
        this.cameraStepX = 12;
        this.cameraStepY = 8;
        loadLevelAssets(Engine.levelTileset[level], Engine.levelBackground[level],
                Engine.levelSky[level]);
        this.skyParallax = Engine.levelParallax[level];
        // Sky offset: a 480 px map on a 320 px screen gives 160.
        this.mapOffsetY = this.tileMap.pixelHeight - GameCanvasBase.screenHeight;
        this.skyTopColor = Engine.levelSkyTop[level];
        this.skyBottomColor = Engine.levelSkyBottom[level];
        this.tickRate = 10;
        this.prepareMap(true);
        // modeIndex picks a column of the Engine mode tables: 0 for playMode 1, 1 for playMode 2.
        Engine.modeIndex = playMode == 1 ? 0 : 1;
        int mode = Engine.modeIndex;
        // Speed tables hold hundredths of a pixel per update and power tables tenths. modeMove 150
        // gives (150 << 16) / 100 = 98304, which is 1.5 px; modeRecharge 5 gives (5 << 16) / 10 =
        // 32768, which is 0.5.
        this.scrollSpeed = (Engine.modeScroll[mode] << 16) / 100;
        this.moveSpeed = (Engine.modeMove[mode] << 16) / 100;
        this.dashSpeed = (Engine.modeDash[mode] << 16) / 100;
        // 39321 is about 0.6 in 16.16 fixed point.
        this.powerCapDrain = 39321;
        this.powerRecharge = (Engine.modeRecharge[mode] << 16) / 10;
        this.powerDrain = (Engine.modeDrain[mode] << 16) / 10;
        this.shotDelay = Engine.modeShotDelay[mode];
        this.bombDelay = Engine.modeBombDelay[mode];
        // Power does not drain while the camera scrolls along a path.
        if (this.playMode == 2) this.powerDrain = 0;
        this.wakeRange = 16383;
        this.sleepRange = 16383;
        this.cullRange = 16383;
        this.playerState = 1;
        this.dashing = false;
        // Start tile coordinates become 16.16 pixels. The multiplication binds before the shift,
        // so tile 10 with 16 px tiles gives 160 << 16.
        this.x = Engine.levelStartX[Engine.level] * this.tileMap.tileSize << 16;
        this.y = Engine.levelStartY[Engine.level] * this.tileMap.tileSize << 16;
        // Sprite set 9 serves playMode 2 and set 28 playMode 1.
        this.playerSprite = Buffer.cache[9];
        if (this.playMode == 1) this.playerSprite = Buffer.cache[28];
        this.playerSprite.visible = true;
        this.playerSprite.palette = 0;
        this.playerSprite.flip = 0;
        this.playerSprite.flash = 0;
        this.playerSprite.setAnimation(1);
        this.damageOverlay = Buffer.cache[20];
        this.damageOverlay.stop();
        this.invulnerableSprite = Buffer.cache[44];
        this.invulnerableSprite.flash = 0;
        this.invulnerableSprite.setAnimation(0);
        this.shieldSprite = Buffer.cache[43];
        this.shieldSprite.flash = 1;
        this.shieldSprite.setAnimation(0);
        this.health = 100;
        this.hitFlashUntil = -1;
        this.powerCap = 655294464;
        if (invincible) this.power = 655294464;
        this.hitSparkAnim = Buffer.cache[11];
        this.hitSparkAnim.playAnimation(0);
        this.bombAnim = Buffer.cache[19];
        this.bombAnim.playAnimation(0);
        this.explosionAnim = Buffer.cache[12];
        this.explosionAnim.playAnimation(0);
        // A new Buffer on sprite set 12 rather than the cached one, so it plays animation 1
        // without changing explosionAnim.
        this.smallExplosionAnim = new Buffer(12);
        this.smallExplosionAnim.playAnimation(1);
        this.smokeAnim = Buffer.cache[13];
        this.smokeAnim.playAnimation(0);
        // Starts the animations of cache entries 38 to 41, which triggerAbility later shows as
        // special icons in the HUD.
        Buffer.cache[39].playAnimation(0);
        Buffer.cache[38].playAnimation(0);
        Buffer.cache[40].playAnimation(0);
        Buffer.cache[41].playAnimation(0);
        // Reset before respawnPlayer so the player starts at the level start and spawnActors
        // collects this map's checkpoints afresh.
        activeCheckpoint = -1;
        checkpointCount = 0;
        respawnPlayer();
        updateCamera();
        Engine.keysPressed = 0;
        Engine.lastKey = 0;
        this.overlayMode = 0;
        // An intro message for this level, when one is found, is shown as a dialog before play
        // begins.
        int intro = Engine.findIndex(2, Engine.level, 0);
        if (intro != -1)
        {
            Engine.show(intro);
            this.overlayMode = 1;
        }
        beginScene();
        updateScene();
    }

    /**
     * Loads a map, an optional background layer and an optional sky image (-1 means none for
     * either), sizes the world from the map and puts the camera at 0, 0.
     */
    private void loadLevelAssets(int tileset, int background, int sky)
    {
        skyImage = null;
        tileMap = null;
        backgroundLayer = null;
        TileMap.resetRefCounts();
        tileMap = TileMap.loadArea(tileset);
        if (background != -1)
            backgroundLayer = TileMap.loadArea(background);
        TileMap.syncBgCache();
        tileMap.setDrawArea(viewWidth, viewHeight, 2, 1);
        cameraX = 0;
        cameraY = 0;
        worldWidth = tileMap.viewWidth / 2;
        worldHeight = tileMap.pixelHeight;
        if (background != -1)
        {
            backgroundScroll = 0;
            // Enough background copies to span the world plus one: a 960 px world and a 400 px
            // layer give 960 / 400 + 1 = 3.
            int columns = worldWidth / backgroundLayer.pixelWidth + 1;
            backgroundLayer.setDrawArea(viewWidth, backgroundLayer.pixelHeight, columns, 1);
        }
        if (sky != -1)
            skyImage = GameUtil.loadImage("/sky" + sky);
    }

    /**
     * One game update. overlayMode 1 (dialog), 2 (results) and 3 (stage) are handled here and
     * return early; 0 runs each gameplay updater in a fixed order and then clears the one-shot
     * input.
     */
    protected final void updateScene()
    {
        switch (this.overlayMode)
        {
            case 1:
                // Gameplay resumes once Engine.handleKey returns false for the latest key.
                if (!Engine.handleKey(Engine.lastKey))
                    this.overlayMode = 0;
                return;
            case 2:
                // On the results screen only a confirm key moves on, and allowStage true lets a
                // stage be inserted before the next level.
                if (Engine.isConfirm(Engine.lastKey))
                {
                    advanceLevel(true);
                }
                return;
            case 3:
                // During a stage a skip key ends it at once; otherwise keys go to Engine.handleKey
                // and are then cleared so they reach nothing else.
                if (Engine.isSkip(Engine.lastKey))
                {
                    advanceLevel(false);
                    return;
                }
                Engine.handleKey(Engine.lastKey);
                Engine.keysPressed = 0;
                Engine.lastKey = 0;
                // The stage camera follows its path; cameraMode 4 means the path is over, so the
                // stage ends.
                updateCamera();
                if (cameraMode == 4)
                {
                    sceneItemCount = 0;
                    advanceLevel(false);
                    return;
                }
                for (int i = 0; i < sceneItemCount; i++)
                {
                    SpriteData item = sceneItems[i];
                    Buffer sprite = item.sprite;
                    byte itemState = item.state;
                    sprite.update();
                    boolean keep;
                    switch (itemState)
                    {
                        // Scene item states: 0 counts timer down, 1 follows a path, 2 plays a
                        // one-off animation, 3 is removed.
                        case 0:
                            if (--item.timer < 0)
                            {
                                // An item with a path starts moving. The first node's behaviour
                                // sets the step: 1 px for behaviour 1, 4 px for 2, 2 px otherwise.
                                // The step is stored in timer, which state 1 no longer needs as a
                                // countdown.
                                if (item.pathStart >= 0)
                                {
                                    int step = 2;
                                    int behavior = tileMap.nodeFlags[item.pathStart] & 0x3f;
                                    if (behavior == 1) step = 1;
                                    if (behavior == 2) step = 4;
                                    item.state = 1;
                                    item.timer = (short) step;
                                    item.pathNode = item.pathStart;
                                    item.pathOffset = 0;
                                    keep = true;
                                    break;
                                }
                                // A type 35 item without a path hands its action to Engine.start
                                // and is removed.
                                if (item.type == 35)
                                {
                                    Engine.start(item.action, 65);
                                    keep = false;
                                    break;
                                }
                                // Otherwise the item plays animation action and is removed when
                                // that stops, or is removed at once when action is -1.
                                item.state = 3;
                                if (item.action != -1)
                                {
                                    sprite.playAnimation(item.action);
                                    item.state = 2;
                                }
                            }
                            keep = true;
                            break;
                        case 1:
                            if (followPath(tileMap, item.pathNode, item.pathOffset))
                            {
                                item.pathNode = pathResultNode;
                                // The offset moves on by the step held in timer.
                                item.pathOffset = (short) (pathResultOffset + item.timer);
                                sprite.posX = (short) pathResultX;
                                sprite.posY = (short) pathResultY;
                                keep = true;
                                break;
                            }
                            // An item with flag value 2 ends the whole stage when its path runs
                            // out.
                            if ((item.flags & 2) != 0)
                            {
                                sceneItemCount = 0;
                                advanceLevel(false);
                                keep = true;
                                break;
                            }
                            item.state = 3;
                            if (item.action != -1)
                            {
                                sprite.playAnimation(item.action);
                                item.state = 2;
                                keep = true;
                                break;
                            }
                            keep = false;
                            break;
                        case 2:
                            if (!sprite.isAnimating())
                            {
                                item.state = 3;
                                keep = false;
                                break;
                            }
                            keep = true;
                            break;
                        case 3:
                            keep = false;
                            break;
                        default:
                            keep = true;
                            break;
                    }
                    if (!keep)
                    {
                        // pass the count before decrementing; the last entry is swapped into slot i
                        GameUtil.removeSwap(sceneItems, sceneItemCount--, i--);
                    }
                }
                return;
            default:
                break;
        }
        // Updaters run in this order each gameplay update. updateCamera comes after all movers, so
        // the cameraDeltaX that updatePlayer reads is from the previous update.
        updatePlayer();
        updateStrikes();
        updateCheckpoints();
        updateTurrets();
        updateHazards();
        updatePatrollers();
        updateEnemies();
        updateWalkers();
        updateGroundActors();
        updateChasers();
        updatePads();
        updateFlyers();
        updateShots();
        updateItems();
        updatePickups();
        updateCamera();
        updateGoal();
        updateBoss();
        // Keys are one-shot: they are cleared only after every updater has seen them.
        Engine.keysPressed = 0;
        Engine.lastKey = 0;
    }

    /**
     * Moves the player one update. Tutorial steps may mask keys and change state, playerState sets
     * velocity, shooting and animation, then the position is moved, clamped and tested against
     * tiles, projectiles, actors, beams and pickups.
     */
    private void updatePlayer()
    {
        if (this.overlayMode != 0)
        {
            Engine.keysPressed = 0;
            Engine.keysHeld = 0;
        }
        // Counts updates with an unchanged held mask; the tutorial takes a direction only after it
        // has been held more than 4 updates.
        inputHeldFrames++;
        if (Engine.keysHeld != lastInput)
        {
            lastInput = Engine.keysHeld;
            inputHeldFrames = 0;
        }
        boolean moveUp = (Engine.keysHeld & 0x10) != 0;
        boolean moveDown = (Engine.keysHeld & 0x20) != 0;
        boolean moveLeft = (Engine.keysHeld & 4) != 0;
        boolean moveRight = (Engine.keysHeld & 8) != 0;
        // hasPower is taken before the tutorial steps, and tutorialStep 8 forces it true for the
        // rest of this update.
        boolean hasPower = power > 0;
        switch (tutorialStep)
        {
            // Step 1 waits for the intro dialog to close, then makes the player invincible, stops
            // scroll and drain, and keeps existing flyers and ground actors from firing by raising
            // their cooldowns to 32767.
            case 1:
                if (this.overlayMode == 0)
                {
                    invincible = true;
                    this.scrollSpeed = 0;
                    this.powerDrain = 0;
                    for (int i = 0; i < flyerCount; i++)
                        flyers[i].cooldown = 32767;
                    for (int i = 0; i < groundActorCount; i++)
                        groundActors[i].cooldown = 32767;
                    aiming = false;
                    this.playerSprite.palette = 0;
                    if (playMode == 2)
                    {
                        tutorialStep = 2;
                        // tutorialKeys holds the directions still to practise, as key bits: 48 is
                        // 0x10|0x20 (up and down) and 12 is 4|8 (left and right). Each bit clears
                        // once that key is held, and the lesson ends when tutorialKeys reaches 0.
                        tutorialKeys = 48;
                        showDialog(20);
                        break;
                    }
                    // In playMode 1 the world is cut to one view width until step 8 ends, which
                    // keeps both the player and the camera on the first screen.
                    this.worldWidth = this.viewWidth;
                    tutorialStep = 7;
                    tutorialKeys = 12;
                    showDialog(25);
                }
                break;
            case 2:
            {
                // Holding up for 5 updates with tutorialKeys 48 leaves 48 & ~0x10 = 32.
                if (inputHeldFrames > 4)
                    tutorialKeys &= ~Engine.keysHeld;
                Engine.keysPressed = 0;
                // Step 2 practises vertical moves only, so horizontal input and key presses are
                // dropped.
                moveRight = false;
                moveLeft = false;
                if (tutorialKeys == 0)
                {
                    aiming = true;
                    this.playerSprite.palette = 1;
                    tutorialStep = 3;
                }
                // The first target actor is held back from firing during the lesson.
                SpriteData tgt = findTargetActor();
                if (tgt != null) tgt.cooldown = 32767;
                break;
            }
            case 3:
                Engine.keysPressed = 0;
                moveRight = false;
                moveLeft = false;
                // Step 3 ends once no flagged target actor remains; aiming was switched on at the
                // end of step 2.
                if (findTargetActor() == null)
                {
                    tutorialStep = 4;
                    tutorialKeys = 12;
                    showDialog(21);
                }
                break;
            case 4:
            {
                if (inputHeldFrames > 4)
                    tutorialKeys &= ~Engine.keysHeld;
                Engine.keysPressed = 0;
                moveDown = false;
                moveUp = false;
                if (tutorialKeys == 0)
                {
                    tutorialStep = 5;
                    tutorialKeys = 12;
                    showDialog(22);
                }
                SpriteData tgt = findTargetActor();
                if (tgt != null) tgt.cooldown = 32767;
                break;
            }
            case 5:
                if (findTargetActor() == null)
                    tutorialStep = 0;
                break;
            case 7:
                if (inputHeldFrames > 4)
                    tutorialKeys &= ~Engine.keysHeld;
                Engine.keysPressed = 0;
                moveDown = false;
                moveUp = false;
                if (tutorialKeys == 0)
                {
                    tutorialStep = 8;
                    showDialog(26);
                    // Power starts at 499 << 16, below the 500 under which drawHud blinks the
                    // power bar, and powerDrain 1 switches the bar to its draining colours.
                    power = 32702464;
                    powerDrain = 1;
                }
                break;
            case 8:
                hasPower = true;
                // Power cannot drop below 1.0 here, so the player does not fall; step 8 ends once
                // checkpoint recharge lifts power above 1001 << 16.
                power = Math.max(65536, power);
                if (power > 65601536)
                {
                    tutorialStep = 9;
                    showDialog(27);
                    // The full world width and the following camera come back for step 9.
                    this.cameraMode = 0;
                    this.worldWidth = this.tileMap.viewWidth / 2;
                }
                break;
            case 9:
                // Step 9 ends when the target actors are gone; the player is then launched to a
                // point 3 sprite heights above the portal.
                if (findTargetActor() == null)
                {
                    tutorialStep = 0;
                    int kick = 3 * this.playerSprite.boundsHeight();
                    launchToward(portalAnim.posX, portalAnim.posY - kick);
                    showDialog(29);
                }
                break;
            default:
                break;
        }
        // flash is cleared every update and set again by damagePlayer, so it lasts one frame per
        // hit.
        this.playerSprite.flash = 0;
        switch (playerState)
        {
            case 0:
                if (phaseTimer-- < 0)
                    playerState = 1;
                break;
            case 1:
            {
                // With no power the player starts the powerless fall (playerState 5) and is back
                // in control once power returns.
                if (!hasPower)
                {
                    dashing = true;
                    playerState = 5;
                    this.playerSprite.playAnimation(9);
                    break;
                }
                // Velocity is rebuilt from the keys each update, so the player stops when keys are
                // released, apart from the scroll added below.
                velX = 0;
                velY = 0;
                // Both drains stop at 0 instead of going negative.
                power = Math.max(0, power - powerDrain);
                powerCap = Math.max(0, powerCap - powerCapDrain);
                // A special fires on key code 48 or on mapped key 12, and only while one is held,
                // that is while specialKind is not -1.
                if (specialKind != -1
                        && (Engine.lastKey == 48
                        || Engine.lastKey == GMIDlet.keyCodes[12]))
                    fireSpecial();
                if (moveUp && hasPower)
                    velY = -moveSpeed;
                if (moveDown)
                    velY = moveSpeed;
                // Right wins when both sides are held. In playMode 1, pressing against the facing
                // starts turn animation 7 and sets dashing, and the flip happens half way through
                // that turn.
                if (moveRight)
                {
                    velX = dashSpeed;
                    if (!dashing && playMode == 1)
                    {
                        if (this.playerSprite.flip == 1)
                        {
                            dashing = true;
                            this.playerSprite.playAnimation(7);
                        }
                        else
                            this.playerSprite.flip = 0;
                    }
                }
                else if (moveLeft)
                {
                    velX = -dashSpeed;
                    if (!dashing && playMode == 1)
                    {
                        if (this.playerSprite.flip == 0)
                        {
                            dashing = true;
                            this.playerSprite.playAnimation(7);
                        }
                        else
                            this.playerSprite.flip = 1;
                    }
                }
                // playMode 2 carries the player with the camera's x move, shifted into fixed
                // point; playMode 1 adds the constant scrollSpeed to velY.
                if (playMode == 2)
                    velX += this.cameraDeltaX << 16;
                else
                    velY += scrollSpeed;
                boolean dropBomb = false;
                boolean shoot;
                int shotDy = 0;
                int shotKind;
                // playMode 2: key state 1 drops a bomb, and while aiming a shot of kind
                // weaponLevel with y speed 1 fires whenever shotDelay allows. playMode 1: key
                // state 1 fires kind 4 along x. No shot fires during a turn.
                if (playMode == 2)
                {
                    dropBomb = Engine.keysPressed == 1;
                    shoot = aiming && !dashing;
                    shotDy = 1;
                    shotKind = weaponLevel;
                }
                else
                {
                    shoot = Engine.keysPressed == 1 && !dashing;
                    shotKind = 4;
                }
                // Bombs and shots are limited separately, by bombDelay and shotDelay ticks
                // since the last one.
                if (dropBomb
                        && Engine.tick - lastBombTick >
                        bombDelay)
                {
                    lastBombTick = Engine.tick;
                    // The bomb starts at the player's bottom edge, with x speed equal to the
                    // camera's last move and y speed projectileSpeeds[1].
                    spawnProjectile(1, 1, x >> 16,
                            (y >> 16) + this.playerSprite.boundsBottom(), this.cameraDeltaX,
                            projectileSpeeds[1]);
                    soundEvent = 9;
                }
                if (shoot && Engine.tick - lastShotTick >
                        shotDelay)
                {
                    lastShotTick = Engine.tick;
                    int bx = x >> 16;
                    int by = y >> 16;
                    // The shot starts at the sprite's point 2 in x and point 3 in y; its x speed
                    // is negated when the sprite has flip 1.
                    int ox = bx + pointX(this.playerSprite, 2, 0);
                    int oy = by + pointY(this.playerSprite, 3, 0);
                    int speed = projectileSpeeds[shotKind];
                    if (this.playerSprite.flip == 1)
                        speed = -speed;
                    spawnProjectile(shotKind, 1, ox, oy, speed, shotDy);
                }
                break;
            }
            case 2:
                // After health reaches 0 the death animation plays, then the sprite hides and
                // phaseTimer, 8 from damagePlayer, counts down over ten more updates. The respawn
                // costs 600 score, floored at 0, and counts one death. Returning skips movement
                // and collisions.
                if (!this.playerSprite.isAnimating())
                {
                    this.playerSprite.visible = false;
                    if (phaseTimer-- < 0)
                    {
                        Engine.score = Math.max(0, Engine.score - 600);
                        deathCount++;
                        respawnPlayer();
                        return;
                    }
                }
                this.playerSprite.update();
                return;
            case 3:
                // Flight keeps the velocity from launchToward for phaseTimer updates, then sinks
                // at half moveSpeed for one update and at full moveSpeed in state 4.
                if (phaseTimer-- <= 0)
                {
                    playerState = 4;
                    velX = 0;
                    velY = moveSpeed / 2;
                }
                break;
            case 4:
                velY = moveSpeed;
                break;
            case 5:
            {
                // Control returns as soon as power is above 0 again, for example after recharging
                // on a checkpoint.
                if (hasPower)
                {
                    dashing = false;
                    playerState = 1;
                    break;
                }
                velY = moveSpeed;
                // flip is 0 during the first half of the fall animation's frames and 1 during the
                // second half.
                int frame = this.playerSprite.currentFrame();
                int half = this.playerSprite.frameCount() / 2;
                this.playerSprite.flip = frame < half ? (byte) 0 : (byte) 1;
                break;
            }
            case 6:
                // On a pad (6) or leaving one (7) only the animation runs; updatePads moves the
                // player, and state 7 hands back control when animation 11 has ended.
                this.playerSprite.update();
                return;
            case 7:
                this.playerSprite.update();
                if (!this.playerSprite.isAnimating())
                    playerState = 1;
                return;
            default:
                break;
        }
        if (playMode == 1)
        {
            // Palette 1 for 4 ticks after a shot marks the shot on the sprite.
            int since = Engine.tick - lastShotTick;
            this.playerSprite.palette = since < 4 ? (byte) 1 : (byte) 0;
            if (dashing)
            {
                if (this.playerSprite.isAnimating())
                {
                    // The sprite flips at the turn's middle frame, and dashing ends with the turn
                    // animation.
                    if (this.playerSprite.currentFrame() == this.playerSprite.frameCount() / 2)
                        this.playerSprite.flip ^= 1;
                }
                else
                {
                    dashing = false;
                    this.playerSprite.setAnimation(1);
                }
            }
            else if (velX == 0)
                setAnimIfChanged(this.playerSprite, 1, 6);
            else
                setAnimIfChanged(this.playerSprite, 2, 5);
        }
        else
        {
            // Moving against the scroll direction uses the brake pair (8, 9), moving with it under
            // forward input the pair (2, 5), anything else the idle pair (1, 6).
            boolean forward;
            boolean braking;
            if (scrollDirection > 0)
            {
                forward = moveRight;
                braking = velX < 0;
            }
            else
            {
                forward = moveLeft;
                braking = velX > 0;
            }
            if (velX != 0)
            {
                if (braking)
                    setAnimIfChanged(this.playerSprite, 8, 9);
                else if (forward)
                    setAnimIfChanged(this.playerSprite, 2, 5);
                else
                    setAnimIfChanged(this.playerSprite, 1, 6);
            }
            else
                setAnimIfChanged(this.playerSprite, 1, 6);
        }
        int tile = this.tileMap.tileSize;
        int halfTile = tile / 2;
        this.x += velX;
        this.y += velY;
        // playMode 1 keeps x one tile inside the world and y between -boundsTop and the world
        // bottom. playMode 2 keeps the player inside the camera view, one tile from the sides and
        // half a tile from top and bottom. Addition binds before the shift, so each whole sum is
        // shifted.
        if (playMode == 1)
        {
            this.x = GameUtil.clamp(this.x, tile << 16,
                    this.worldWidth - tile << 16);
            this.y = GameUtil.clamp(this.y,
                    -this.playerSprite.boundsTop() << 16, this.worldHeight << 16);
        }
        else
        {
            this.x = GameUtil.clamp(this.x, this.cameraX + tile << 16,
                    this.cameraX + this.viewWidth - tile << 16);
            this.y = GameUtil.clamp(this.y, this.cameraY + halfTile << 16,
                    this.cameraY + this.viewHeight - halfTile << 16);
        }
        this.playerSprite.update();
        int px = x >> 16;
        int py = y >> 16;
        int left = px + this.playerSprite.boundsLeft();
        int top = py + this.playerSprite.boundsTop();
        int right = px + this.playerSprite.boundsRight() - 1;
        int bottom = py + this.playerSprite.boundsBottom() - 1;
        // findHit returns 0 for no contact, otherwise flag bits with the tile index in the low 16
        // bits.
        int hitBits = this.tileMap.findHit(left, top, right, bottom, true);
        if (hitBits != 0)
        {
            // During a launch (states 3 and 4) tile contact is ignored and the remaining contact
            // checks are skipped.
            if (this.playerState == 3 || this.playerState == 4)
                return;
            // Without power any tile contact deals 100 damage.
            if (!hasPower)
                damagePlayer(100);
            else
            {
                // Flag 0x800000 keeps y at most 2 px above the bottom of the hit tile's row: tile
                // index 50 in a 20-column map with 16 px tiles is row 2, so y is held at 16 * 3 -
                // 2 = 46.
                if ((hitBits & 0x800000) != 0)
                {
                    int tileIndex = hitBits & 0xffff;
                    int row = tileIndex / this.tileMap.columns;
                    int floor = this.tileMap.tileSize * (row + 1) - 2;
                    this.y = Math.min(this.y, floor << 16);
                }
                if ((hitBits & 0xf0000) != 0)
                    damagePlayer(5);
                else if ((hitBits & 0x100000) != 0)
                    damagePlayer(5);
            }
            // Flags in 0x1f0000 undo twice this update's move, so the player ends one velocity
            // step behind where it started, and velocity stops.
            if ((hitBits & 0x1f0000) != 0)
            {
                this.x -= 2 * this.velX;
                this.y -= 2 * this.velY;
                this.velX = 0;
                this.velY = 0;
            }
        }
        // Contact checks run in a fixed order, and most branches end the update on a hit, so the
        // later checks, including beams and pickups, run only when nothing earlier returned.
        int i = hitProjectile(this.playerSprite, px, py, 6);
        if (i != -1)
        {
            damagePlayer(projectileDamage[projectileType[i]]);
            killProjectile(i);
            return;
        }
        i = hitActor(this.playerSprite, px, py, playMode == 1);
        if (i != -1)
        {
            int dmg = Engine.contactDamage[actors[i].stats];
            // Path scrolling quarters contact damage: 20 becomes 5.
            if (playMode == 2)
                dmg /= 4;
            damagePlayer(dmg);
            damageActor(i, dmg);
            return;
        }
        i = findHitIndex(turrets, turretCount, this.playerSprite, px, py);
        if (i != -1)
        {
            damagePlayer(Engine.contactDamage[turrets[i].stats]);
            return;
        }
        i = hitGroundActor(this.playerSprite, px, py);
        if (i != -1)
        {
            short dmg = Engine.contactDamage[groundActors[i].stats];
            damagePlayer(dmg);
            damageGroundActor(i, dmg);
        }
        i = hitFlyer(this.playerSprite, px, py);
        if (i != -1)
        {
            short dmg = Engine.contactDamage[flyers[i].stats];
            damagePlayer(dmg);
            damageFlyer(i, dmg);
            return;
        }
        i = findHitIndex(patrollers, patrollerCount, this.playerSprite, px, py);
        if (i != -1)
        {
            damagePlayer(Engine.contactDamage[patrollers[i].stats]);
            return;
        }
        int enemyHit = -1;
        // Enemies in state 1 or 2 no longer hurt on contact.
        for (int e = 0; e < enemyCount; e++)
        {
            SpriteData enemy = enemies[e];
            if (enemy.state != 1 && enemy.state != 2
                    && Buffer.collides(this.playerSprite, px, py, enemy.sprite, 0, 0))
            {
                enemyHit = e;
                break;
            }
        }
        if (enemyHit != -1)
        {
            short dmg = Engine.contactDamage[enemies[enemyHit].stats];
            damagePlayer(dmg);
            damageEnemy(enemyHit, dmg);
            return;
        }
        // touchingBeam and beamDamage come from the last drawHazards.
        if (this.touchingBeam)
            damagePlayer(this.beamDamage);
        int pickupHit = -1;
        for (int p = 0; p < pickupCount; p++)
        {
            if (Buffer.collides(this.playerSprite, px, py, pickups[p], 0, 0))
            {
                pickupHit = p;
                break;
            }
        }
        if (pickupHit != -1)
        {
            triggerAbility(pickupKinds[pickupHit]);
            removePickup(pickupHit);
        }
    }

    /**
     * Uses one charge of the held special: kind 4 a homing shot, 5 a projectile that bursts when
     * it expires, 6 a three-way spread, 7 a strike through castStrike.
     */
    private void fireSpecial()
    {
        soundEvent = 8;
        int bx = x >> 16;
        int by = y >> 16;
        switch (specialKind)
        {
            case 4:
            {
                // The homing shot's x speed is the player's pixel x speed, or 5 px toward the
                // facing side when the player is not moving.
                int sx = velX >> 16;
                if (sx == 0)
                    sx = this.playerSprite.flip == 0 ? 5 : -5;
                int index = spawnProjectile(10, 1, bx, by, sx, 0);
                if (index == -1)
                    return;
                // Steering at once locks the nearest target on the shot's side.
                steerProjectile(index);
                break;
            }
            case 5:
                // The projectile's x speed is scrollDirection and its y speed projectileSpeeds[9].
                spawnProjectile(9, 1, bx, by + this.playerSprite.boundsBottom(), scrollDirection,
                        projectileSpeeds[9]);
                break;
            case 6:
            {
                // Three shots from the sprite's point 2 with y speeds 0 and plus or minus vx / 3;
                // vx 9 gives 3 and -3. vx is negated when the level scrolls left.
                int vx = projectileSpeeds[11];
                int ox = bx + pointX(this.playerSprite, 2, 0);
                if (scrollDirection < 0)
                    vx = -vx;
                spawnProjectile(11, 1, ox, by, vx, 0);
                spawnProjectile(11, 1, ox, by, vx, vx / 3);
                spawnProjectile(11, 1, ox, by, vx, -vx / 3);
                break;
            }
            case 7:
                castStrike(bx, by, 16, Integer.MAX_VALUE);
                break;
            default:
                break;
        }
        // The charge is spent only after a shot is made. When kind 4's spawnProjectile returns -1,
        // the early return keeps specialCharges unchanged.
        if (--specialCharges <= 0)
        {
            specialIcon = null;
            specialKind = -1;
        }
    }

    /**
     * Tests each checkpoint area against the player: touching one makes it the respawn point, and
     * standing at its bottom edge recharges power.
     */
    private void updateCheckpoints()
    {
        for (int i = 0; i < checkpointCount; i++)
        {
            SpriteData checkpoint = checkpoints[i];
            Buffer sprite = checkpoint.sprite;
            byte checkpointState = checkpoint.state;
            sprite.update();
            // tileMap.areas holds four shorts per area: x, y, width and height.
            int areaIndex = 4 * checkpoint.area;
            short[] areas = tileMap.areas;
            short ax = areas[areaIndex];
            short ay = areas[areaIndex + 1];
            short aw = areas[areaIndex + 2];
            short ah = areas[areaIndex + 3];
            // The test rectangle is a quarter taller than the area: height 40 tests 50.
            if (Buffer.collidesRect(playerSprite, x >> 16, y >> 16, ax, ay, aw, ah + ah / 4))
            {
                int floor = ay + ah << 16;
                // At or below the area's bottom edge the player is held on it and power recharges
                // by powerRecharge per update. Power is capped at 131203072, which is 2002 << 16,
                // the same 2002 drawHud uses as the bar maximum.
                if (y >= floor)
                {
                    y = floor;
                    power = Math.min(131203072, power + powerRecharge);
                }
                if (checkpointState != 1)
                {
                    checkpoint.state = 1;
                    activeCheckpoint = i;
                    sprite.setAnimation(1);
                    if (playMode == 2)
                        spawnActors();
                }
            }
        }
    }

    /**
     * Turrets wait until shouldActivate passes, then follow their path from pathStart at least 1
     * px per update; at the path's end they go back to waiting.
     */
    private void updateTurrets()
    {
        for (int i = 0; i < turretCount; i++)
        {
            SpriteData turret = turrets[i];
            Buffer sprite = turret.sprite;
            byte turretState = turret.state;
            byte stats = turret.stats;
            sprite.visible = true;
            switch (turretState)
            {
                case 0:
                    if (shouldActivate(turret, sprite, 0, 0))
                    {
                        turret.state = 1;
                        turret.pathNode = turret.pathStart;
                        turret.pathOffset = 0;
                    }
                    continue;
                case 1:
                    if (followPath(tileMap, turret.pathNode, turret.pathOffset))
                    {
                        int step = Math.max(1, Engine.statSpeed[stats] >> 16);
                        turret.pathNode = pathResultNode;
                        turret.pathOffset = (short) (pathResultOffset + step);
                        sprite.posX = (short) pathResultX;
                        sprite.posY = (short) pathResultY;
                        break;
                    }
                    turret.state = 0;
                    break;
                default:
                    break;
            }
            sprite.update();
            hitProjectile(sprite, 0, 0, 1);
        }
    }

    /**
     * Runs each hazard's timer cycle and takes player shots; hazards in state 0 are skipped
     * entirely.
     */
    private void updateHazards()
    {
        for (int i = 0; i < hazardCount; i++)
        {
            byte hazardState = hazardStates[i];
            byte dir = hazardDirs[i];
            Buffer anim = hazardAnims[i];
            SpriteData actor = hazardActors[i];
            anim.visible = true;
            switch (hazardState)
            {
                case 0:
                    continue;
                case 1:
                    anim.update();
                    // After the break animation the hazard stays in state 0 with its broken
                    // animation.
                    if (!anim.isAnimating())
                    {
                        hazardStates[i] = 0;
                        anim.setAnimation(frameTable[dir * 4 + 3]);
                    }
                    continue;
                case 3:
                    anim.update();
                    // State 3 waits; when the timer runs out the hazard switches on for
                    // statFireTime updates, with a sound only when on screen.
                    if (--hazardTimers[i] < 0)
                    {
                        short activeTime = Engine.statFireTime[actor.stats];
                        hazardStates[i] = 4;
                        hazardTimers[i] = activeTime;
                        anim.setAnimation(frameTable[dir * 4 + 1]);
                        if (isVisible(anim, 0, 0))
                            soundEvent = 10;
                    }
                    break;
                case 4:
                    anim.update();
                    if (--hazardTimers[i] < 0)
                    {
                        short idleTime = Engine.statReload[actor.stats];
                        hazardStates[i] = 3;
                        hazardTimers[i] = idleTime;
                        anim.setAnimation(frameTable[dir * 4]);
                    }
                    break;
                default:
                    break;
            }
            // A hit that leaves health above 0 hides the sprite for one frame as a blink; at 0 or
            // below the break animation starts. The projectile is consumed either way.
            int hit = hitProjectile(anim, 0, 0, 1);
            if (hit != -1)
            {
                int dmg = projectileDamage[projectileType[hit]];
                hazardHealth[i] -= dmg;
                if (hazardHealth[i] <= 0)
                {
                    hazardStates[i] = 1;
                    anim.setAnimation(frameTable[dir * 4 + 2]);
                }
                else
                    anim.visible = false;
                killProjectile(hit);
            }
        }
    }

    /**
     * Patrollers loop: wait a varied reload time, play animation 1, then 2, then idle on 0.
     */
    private void updatePatrollers()
    {
        for (int i = 0; i < patrollerCount; i++)
        {
            SpriteData patroller = patrollers[i];
            byte patrollerState = patroller.state;
            Buffer anim = patroller.sprite;
            anim.update();
            switch (patrollerState)
            {
                case 0:
                    if (--patroller.timer < 0)
                    {
                        patroller.timer = (short) GameUtil.vary(Engine.statReload[patrollers[i].stats], 30);
                        patroller.state = 1;
                        anim.setAnimation(1);
                    }
                    break;
                case 1:
                    if (!anim.isAnimating())
                    {
                        patroller.state = 2;
                        anim.setAnimation(2);
                    }
                    break;
                case 2:
                    if (!anim.isAnimating())
                    {
                        patroller.state = 0;
                        anim.setAnimation(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enemies in state 1 are kept, state 2 plays the death animation and is then removed, all
     * others take kill-zone and projectile hits.
     */
    private void updateEnemies()
    {
        for (int i = 0; i < enemyCount; i++)
        {
            SpriteData enemy = enemies[i];
            Buffer anim = enemy.sprite;
            byte enemyState = enemy.state;
            anim.visible = true;
            boolean keep;
            switch (enemyState)
            {
                case 1:
                    keep = true;
                    break;
                case 2:
                    anim.update();
                    if (!anim.isAnimating())
                    {
                        enemy.state = 1;
                        keep = false;
                        break;
                    }
                    keep = true;
                    break;
                default:
                {
                    if (touchesKillZone(anim, 0, 0))
                        damageEnemy(i, 100);
                    // Any projectile touching an enemy is consumed, but only owner 1 projectiles
                    // deal damage.
                    int hit = hitProjectile(anim, 0, 0, -1);
                    if (hit != -1)
                    {
                        if (projectileOwner[hit] == 1)
                            damageEnemy(i, projectileDamage[projectileType[hit]]);
                        killProjectile(hit);
                    }
                    keep = true;
                    break;
                }
            }
            if (!keep)
                GameUtil.removeSwap(enemies, enemyCount--, i--);
        }
    }

    /**
     * Entries for which updateChaser returns false leave the pool; the count and index are
     * adjusted so the entry moved into slot i is updated next.
     */
    private void updateChasers()
    {
        for (int i = 0; i < chaserCount; i++)
        {
            if (!updateChaser(i))
                GameUtil.removeSwap(chasers, chaserCount--, i--);
        }
    }

    /**
     * Updates one chaser and returns false when it should leave the pool. States: 0 gone, 1 dying,
     * 2 waiting for activation, 3 resetting to active, 4 active, 5 following a path. On-screen
     * chasers fire at the player when in range and ready.
     */
    private boolean updateChaser(int index)
    {
        SpriteData actor = chasers[index];
        Buffer sprite = actor.sprite;
        byte chaserState = actor.state;
        byte stats = actor.stats;
        int ax = actor.posX >> 16;
        int ay = actor.posY >> 16;
        sprite.visible = true;
        sprite.flash = 0;
        int sightRange = Engine.statSightRange[stats];
        int fireRange = Engine.statFireRange[stats];

        // 49 aims sideways, 50 fires upwards, anything else aims straight at the player
        int aimMode = 2;
        if (sprite.spriteSet == 50)
            aimMode = 1;
        if (sprite.spriteSet == 49)
            aimMode = 0;

        int dy = (y >> 16) - ay;
        int dx = (x >> 16) - ax;
        int distSq = dx * dx + dy * dy;
        // Flag value 2 lets a chaser fire from any side, as in aim mode 2.
        boolean canSee = (actor.flags & 2) != 0;
        switch (aimMode)
        {
            case 0:
                canSee |= sprite.flip == 0 ? dx > 0 : dx < 0;
                break;
            case 1:
                canSee |= dy < 0;
                break;
            case 2:
                canSee = true;
                break;
            default:
                break;
        }
        // Squared distances avoid a square root: a sight range of 50 means distSq below 2500.
        boolean inSight = distSq < sightRange * sightRange;
        boolean inFireRange = distSq < fireRange * fireRange;

        sprite.update();

        switch (chaserState)
        {
            case 0:
                return false;
            case 1:
                if (!sprite.isAnimating())
                {
                    actor.state = 0;
                    return false;
                }
                return true;
            case 2:
                if (shouldActivate(actor, sprite, ax, ay))
                {
                    actor.state = 4;
                    // The first shot comes after about a third of the reload time, varied by
                    // GameUtil.vary.
                    actor.cooldown = (short) GameUtil.vary(Engine.statReload[stats] / 3, 30);
                    if (actor.pathStart != -1)
                    {
                        actor.state = 5;
                        actor.pathNode = actor.pathStart;
                        actor.pathOffset = 0;
                    }
                    sprite.visible = false;
                }
                return true;
            case 3:
                // State 3 always returns to 4. The timer becomes 10 when the player is out of
                // sight and alertFlag is not negative, otherwise statFireTime with animation 0.
                if (!inSight && actor.alertFlag >= 0)
                {
                    actor.state = 4;
                    actor.timer = 10;
                    break;
                }
                actor.state = 4;
                actor.timer = Engine.statFireTime[stats];
                sprite.setAnimation(0);
                break;
            case 5:
            {
                short node = actor.pathNode;
                if (followPath(tileMap, node, actor.pathOffset))
                {
                    // On reaching a new node its behaviour can change firing: 4 fires now with
                    // full reload, 5 holds fire for 16383 updates, 6 fires now with half reload.
                    boolean crossed = node != pathResultNode;
                    int step = Math.max(2, Engine.statSpeed[stats] >> 16);
                    actor.pathNode = pathResultNode;
                    actor.pathOffset = (short) (pathResultOffset + step);
                    actor.posX = pathResultX << 16;
                    actor.posY = pathResultY << 16;
                    if (crossed)
                    {
                        int bhv = tileMap.nodeFlags[pathResultNode] & 0x3f;
                        if (bhv == 4)
                        {
                            actor.cooldown = 0;
                            actor.reload = Engine.statReload[actor.stats];
                            break;
                        }
                        if (bhv == 5)
                        {
                            actor.cooldown = 16383;
                            actor.reload = 16383;
                            break;
                        }
                        if (bhv == 6)
                        {
                            actor.cooldown = 0;
                            actor.reload = (short) (Engine.statReload[actor.stats] / 2);
                        }
                    }
                    break;
                }
                // When the path ends, a chaser with an area stays active where it is; one without
                // is removed on the next update.
                if (actor.area >= 0)
                {
                    actor.state = 4;
                    break;
                }
                actor.state = 0;
                break;
            }
            default:
                break;
        }

        boolean visible = isVisible(sprite, ax, ay);
        // The cooldown counts down only while the chaser is on screen.
        boolean ready = visible && --actor.cooldown < 0;

        if (visible && canSee && inFireRange && ready)
        {
            short kind = Engine.statProjectile[stats];
            int speed = projectileSpeeds[kind];
            // Aim is scaled to the projectile speed with integer division: speed 6 toward dx 30,
            // dy 40 gives dist 50 and speeds 3 and 4, before the jitter. dist is at least 1, so a
            // player on the chaser causes no division by zero.
            int dist = Math.max(1, GameUtil.sqrt(distSq));
            int aimX = dx + GameUtil.randomRange(-2, 2);
            int aimY = dy + GameUtil.randomRange(-2, 2);
            int speedX = speed * aimX / dist;
            int speedY = speed * aimY / dist;
            int cx = ax;
            int cy = ay;
            // Side aim fires straight along x toward the player, up aim straight up, and aim mode
            // 2 starts the shot at the sprite's box values 0 and 1.
            switch (aimMode)
            {
                case 0:
                    cx += pointX(sprite, 2, 0);
                    speedX = dx > 0 ? speed : -speed;
                    speedY = 0;
                    break;
                case 1:
                    cy += pointY(sprite, 1, 0);
                    speedX = 0;
                    speedY = -speed;
                    break;
                case 2:
                    cx += sprite.boxValue(0);
                    cy += sprite.boxValue(1);
                    break;
                default:
                    break;
            }
            // The shot starts one step beyond the muzzle and belongs to owner 2.
            spawnProjectile(kind, 2, cx + speedX, cy + speedY, speedX, speedY);
            actor.cooldown = (short) GameUtil.vary(actor.reload, 30);
            sprite.playAnimation(1);
        }

        if (!sprite.isAnimating())
            sprite.playAnimation(0);

        // Kill-zone contact deals 100; otherwise at most one projectile hit is applied per update.
        if (touchesKillZone(sprite, actor.posX >> 16, actor.posY >> 16))
        {
            damageChaser(index, 100);
        }
        else
        {
            int hitIdx = hitProjectile(sprite, actor.posX >> 16, actor.posY >> 16, 1);
            if (hitIdx != -1)
            {
                int dmg = projectileDamage[projectileType[hitIdx]];
                killProjectile(hitIdx);
                damageChaser(index, dmg);
            }
        }
        return true;
    }

    /**
     * Pads move the player from triggerArea to the top-left corner of area. A negative area index
     * falls back to area 0.
     */
    private void updatePads()
    {
        for (int i = 0; i < padCount; i++)
        {
            SpriteData pad = pads[i];
            Buffer anim = pad.sprite;
            byte padState = pad.state;
            short[] areas = tileMap.areas;
            int from = Math.max(0, 4 * pad.triggerArea);
            short ax = areas[from];
            short ay = areas[from + 1];
            short aw = areas[from + 2];
            short ah = areas[from + 3];
            // Only the player's origin point is tested against the trigger area.
            boolean inside = GameUtil.pointInRect(x >> 16, y >> 16, ax, ay, aw, ah);
            anim.update();
            switch (padState)
            {
                case 0:
                    if (inside)
                    {
                        // Entering a pad freezes the player (playerState 6, during which
                        // updatePlayer only animates). The jump happens on a later update, once
                        // the pad has finished its animation and returned to state 0 and the
                        // player's exit animation is done.
                        if (playerState != 6)
                        {
                            pad.state = 1;
                            anim.setAnimation(1);
                            velX = 0;
                            velY = 0;
                            playerState = 6;
                            playerSprite.playAnimation(10);
                            break;
                        }
                        if (!playerSprite.isAnimating())
                        {
                            int to = Math.max(0, 4 * pad.area);
                            short tx = areas[to];
                            short ty = areas[to + 1];
                            x = tx << 16;
                            y = ty << 16;
                            playerState = 7;
                            playerSprite.playAnimation(11);
                        }
                    }
                    break;
                case 1:
                    if (!anim.isAnimating())
                    {
                        pad.state = 0;
                        anim.setAnimation(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A pickup's lifetime starts only once it is first on screen: timer 0 means unseen, then it is
     * removed when the countdown from 80 passes below 0.
     */
    private void updatePickups()
    {
        for (int i = 0; i < pickupCount; i++)
        {
            if (pickupTimers[i] == 0)
            {
                if (isVisible(pickups[i], 0, 0))
                    pickupTimers[i] = 80;
            }
            else if (--pickupTimers[i] < 0)
            {
                removePickup(i);
                // removePickup moves the last pickup into slot i, so i is checked again.
                i--;
            }
        }
    }

    /**
     * Does nothing while there is no goal or goalLocks is above 0. Touching the trigger area
     * launches the player toward the portal, and the player's origin inside the goal area ends the
     * level.
     */
    private void updateGoal()
    {
        if (goalActor == null || goalLocks > 0) return;
        SpriteData goal = goalActor;
        if (goal.triggerArea != -1 && playerState != 3
                && playerState != 4 && overlapsArea(goal.triggerArea, this.playerSprite,
                x >> 16, y >> 16))
        {
            int kick = 3 * this.playerSprite.boundsHeight();
            launchToward(portalAnim.posX, portalAnim.posY - kick);
        }
        if (pointInArea(goal.area, x >> 16, y >> 16))
        {
            completeLevel();
        }
    }

    /**
     * Boss fight: phase 0 waits for the body to appear, 1 and 2 are two rounds of destroying both
     * side chasers, 3 lets shots hit the beam target, 4 plays explosions, 5 has flown the player
     * to the beam and restored the goal.
     */
    private void updateBoss()
    {
        if (bossBody == null) return;
        Buffer bodySprite = bossBody.sprite;
        switch (bossPhase)
        {
            case 0:
                if (isVisible(bossBody.sprite, 0, 0))
                {
                    // The side parts join the chaser pool, and the goal is put aside until phase
                    // 5.
                    bossPhase = 1;
                    addChaser(bossLeft);
                    addChaser(bossRight);
                    savedGoal = goalActor;
                    goalActor = null;
                }
                break;

            case 1:
            {
                // A part in state 0 has been destroyed. Palette 1 or 2 shows which one is down,
                // and both down starts the second round with the parts re-added using the stats
                // row of type 49 and sprite set 67.
                boolean leftOpen = bossLeft.state == 0;
                boolean rightOpen = bossRight.state == 0;
                if (leftOpen && rightOpen)
                {
                    bodySprite.palette = 3;
                    bossPhase = 2;
                    int statsRow = lookupStats(49);
                    bossLeft.stats = (byte) statsRow;
                    bossRight.stats = (byte) statsRow;
                    addChaser(bossLeft);
                    addChaser(bossRight);
                    bossLeft.sprite.load(67);
                    bossRight.sprite.load(67);
                }
                else if (leftOpen)
                    bodySprite.palette = 1;
                else if (rightOpen)
                    bodySprite.palette = 2;
                break;
            }

            case 2:
            {
                boolean leftOpen = bossLeft.state == 0;
                boolean rightOpen = bossRight.state == 0;
                if (leftOpen && rightOpen)
                {
                    bodySprite.palette = 4;
                    bossPhase = 3;
                    bossAttackTimer = 10;
                }
                break;
            }

            case 3:
            {
                Buffer beamSprite = bossBeam.sprite;
                beamSprite.flash = 0;
                // Each hit on the beam adds 150 score and subtracts its damage from bossTimer, 300
                // at spawn; below 0 the beam is down.
                int hit = hitProjectile(beamSprite, 0, 0, 1);
                if (hit != -1)
                {
                    Engine.score += 150;
                    int dmg = projectileDamage[projectileType[hit]];
                    killProjectile(hit);
                    bossTimer -= dmg;
                    beamSprite.flash = 1;
                    if (bossTimer < 0)
                    {
                        bossPhase = 4;
                        bossTimer = 20;
                        bossAttackTimer = 10;
                        emitBurst(beamSprite.posX, beamSprite.posY);
                        aiming = false;
                        playerSprite.palette = 0;
                        break;
                    }
                }
                // Touching a kill zone in phase 3 deals 100 and ends the boss update.
                if (touchesKillZone(playerSprite, x >> 16, y >> 16))
                {
                    damagePlayer(100);
                    Engine.keysPressed = 0;
                    Engine.lastKey = 0;
                    return;
                }
                // A strike is cast only when none is active and the timer has lapsed, and then 32
                // updates apart; castStrike gets the beam's x relative to the camera.
                if (strikeCount == 0 && bossAttackTimer-- < 0)
                {
                    bossAttackTimer = 30;
                    int dx = beamSprite.posX - cameraX;
                    castStrike(beamSprite.posX, beamSprite.posY, 6, dx);
                }
                break;
            }

            case 4:
            {
                // Once bossAttackTimer is negative it stays negative, so after the first 11
                // updates a burst appears every update within 50 px of the beam. bossTimer counts
                // 20 down to -1, giving 22 bursts before phase 5.
                if (bossAttackTimer-- < 0)
                {
                    Buffer beamSprite = bossBeam.sprite;
                    emitBurst(GameUtil.randomRange(beamSprite.posX - 50, beamSprite.posX + 50),
                            GameUtil.randomRange(beamSprite.posY - 50, beamSprite.posY + 50));
                    if (bossTimer-- < 0)
                    {
                        bossPhase = 5;
                        launchToward(beamSprite.posX, beamSprite.posY);
                        goalActor = savedGoal;
                    }
                }
                break;
            }

            case 5:
                Engine.keysPressed = 0;
                Engine.lastKey = 0;
                return;
            default:
                break;
        }
        // Touching the body costs 5 for each update of overlap.
        if (Buffer.collides(playerSprite, x >> 16, y >> 16, bodySprite, 0, 0))
        {
            damagePlayer(5);
        }
    }

    /**
     * Moves the camera for cameraMode, clamps it to the world, records the move in cameraDeltaX
     * and updates the sky and background offsets.
     */
    private void updateCamera()
    {
        int camX = cameraX;
        int camY = cameraY;
        switch (cameraMode)
        {
            case 0:
            {
                // The player sits a third of the view from the side it faces: with viewWidth 240
                // and flip 0 the target left edge is x - 80, with flip 1 x - 160, and while
                // dashing the player is centred.
                int tx = x >> 16;
                if (dashing)
                    tx = tx - viewWidth / 2;
                else if (playerSprite.flip == 1)
                    tx = tx - (viewWidth << 1) / 3;
                else
                    tx = tx - viewWidth / 3;
                int ty = (y >> 16) - viewHeight / 2;
                int dx = tx - camX;
                int dy = ty - camY;
                // Each update the camera moves at most cameraStepX/Y pixels, unless the gap is a
                // full view or more, in which case it jumps at once.
                if (Math.abs(dx) < viewWidth) dx = GameUtil.clamp(dx, -cameraStepX, cameraStepX);
                if (Math.abs(dy) < viewHeight) dy = GameUtil.clamp(dy, -cameraStepY, cameraStepY);
                camX += dx;
                camY += dy;
                break;
            }
            case 1:
                cameraDeltaX = 0;
                // The camera moves cameraSpeed px along the path. On entering a new node,
                // behaviour 1 slows it by 30% and behaviour 2 speeds it up by 50% of the base
                // speed, at least 1 px either way, so base 4 gives 3 or 6. Behaviour 3 holds the
                // camera until no target actor remains.
                cameraNodeOffset += cameraSpeed;
                if (followPath(tileMap, cameraNode, cameraNodeOffset))
                {
                    boolean triggered = cameraNode != pathResultNode;
                    cameraNode = pathResultNode;
                    cameraNodeOffset = pathResultOffset;
                    camX = pathResultX - viewWidth / 2;
                    camY = pathResultY - viewHeight / 2;
                    if (triggered)
                    {
                        int behavior = tileMap.nodeFlags[cameraNode] & 0x3f;
                        int speed = Math.abs(scrollDirection);
                        if (behavior == 1)
                        {
                            cameraSpeed = speed - Math.max(1, speed * 30 / 100);
                            break;
                        }
                        if (behavior == 2)
                        {
                            cameraSpeed = speed + Math.max(1, speed * 50 / 100);
                            break;
                        }
                        if (behavior == 3)
                        {
                            cameraMode = 2;
                        }
                    }
                    break;
                }
                // At the path's end the camera stops for good; during a stage updateScene then
                // moves on.
                cameraMode = 4;
                break;
            case 2:
                if (findTargetActor() == null) cameraMode = 1;
                break;
            default:
                break;
        }
        // cameraDeltaX becomes new minus old camera x after clamping, so it is 0 while the camera
        // is held at the world edge.
        cameraDeltaX = cameraX;
        cameraX = GameUtil.clamp(camX, 0, worldWidth - viewWidth);
        cameraY = GameUtil.clamp(camY, 0, tileMap.pixelHeight - viewHeight);
        cameraDeltaX = cameraX - cameraDeltaX;
        if (skyParallax > 0) scrollX = cameraX / skyParallax;
        backgroundScroll = cameraX / 2;
    }

    /**
     * Returns the first flyer, ground actor or chaser with flag value 2 that is not in state 0, 1
     * or 2, or null. The tutorial and cameraMode 2 wait on it.
     */
    private SpriteData findTargetActor()
    {
        for (int i = 0; i < flyerCount; i++)
        {
            SpriteData actor = flyers[i];
            byte actorState = actor.state;
            if (actorState == 0 || actorState == 2 || actorState == 1) continue;
            if ((actor.flags & 2) == 0) continue;
            return actor;
        }
        for (int i = 0; i < groundActorCount; i++)
        {
            SpriteData actor = groundActors[i];
            byte actorState = actor.state;
            if (actorState == 0 || actorState == 2 || actorState == 1) continue;
            if ((actor.flags & 2) == 0) continue;
            return actor;
        }
        for (int i = 0; i < chaserCount; i++)
        {
            SpriteData actor = chasers[i];
            byte actorState = actor.state;
            if (actorState == 0 || actorState == 2 || actorState == 1) continue;
            if ((actor.flags & 2) == 0) continue;
            return actor;
        }
        return null;
    }

    /**
     * Applies a pickup: 0 raises weaponLevel up to 6, 1 gives a 30 point shield, 2 refills health
     * with a blink, 3 gives 100 ticks of invulnerability, 4 to 7 give a special with its HUD icon
     * and a one-time dialog. Kinds 4 to 6 carry 3 charges, kind 7 one.
     */
    private void triggerAbility(int kind)
    {
        switch (kind)
        {
            case 0:
                weaponLevel = Math.min(weaponLevel + 1, 6);
                return;
            case 1:
                shieldPoints = 30;
                return;
            case 2:
                health = 100;
                hitFlashUntil = Engine.tick + 10;
                updateDamageOverlay();
                return;
            case 3:
                invulnerableUntil = Engine.tick + 100;
                return;
            case 4:
                specialCharges = 3;
                specialKind = kind;
                specialIcon = Buffer.cache[38];
                specialBlinkUntil = Engine.tick + 10;
                raiseOnce(19);
                return;
            case 5:
                specialCharges = 3;
                specialKind = kind;
                specialIcon = Buffer.cache[39];
                specialBlinkUntil = Engine.tick + 10;
                raiseOnce(18);
                return;
            case 6:
                specialCharges = 3;
                specialKind = kind;
                specialIcon = Buffer.cache[40];
                specialBlinkUntil = Engine.tick + 10;
                raiseOnce(17);
                return;
            case 7:
                specialCharges = 1;
                specialKind = kind;
                specialIcon = Buffer.cache[41];
                specialBlinkUntil = Engine.tick + 10;
                raiseOnce(16);
                break;
            default:
                break;
        }
    }

    /**
     * Flies the player in a straight line at dashSpeed toward the target and switches the camera
     * to following mode.
     */
    private void launchToward(int targetX, int targetY)
    {
        letterboxHeight = 0;
        aiming = false;
        this.playerSprite.palette = 0;
        int ox = x >> 16;
        int oy = y >> 16;
        int dx = targetX - ox;
        int dy = targetY - oy;
        int dist = GameUtil.distance(dx, dy);
        // Targets closer than 4 px skip the flight and go straight to playerState 4.
        if (dist < 4)
        {
            playerState = 4;
            return;
        }
        // Velocity is dashSpeed split along the direction, and frames is the flight time: 120 px
        // at dashSpeed 3 << 16 gives (120 << 16) / (3 << 16) = 40 updates.
        int vx = dashSpeed * dx / dist;
        int vy = dashSpeed * dy / dist;
        int frames = (dist << 16) / dashSpeed;
        playerState = 3;
        phaseTimer = frames;
        velX = vx;
        velY = vy;
        if (playMode == 2)
        {
            dashing = true;
        }
        // The camera switches to free follow with smaller steps so it trails the flight more
        // slowly.
        cameraMode = 0;
        cameraStepX = 8;
        cameraStepY = 4;
    }

    /**
     * loopAnim is the steady animation and leadInAnim a lead-in. If neither is showing,
     * leadInAnim starts. When leadInAnim has finished, loopAnim loops. With (1, 6), animation 6
     * plays once, then 1 continues.
     */
    private static void setAnimIfChanged(Buffer actor, int loopAnim, int leadInAnim)
    {
        int animId = actor.currentAnimation();
        if (animId != loopAnim)
        {
            if (animId != leadInAnim)
            {
                actor.setAnimation(leadInAnim);
                return;
            }
            if (!actor.isAnimating())
                actor.playAnimation(loopAnim);
        }
    }

    /**
     * Applies damage: a shield absorbs first, then invulnerability, invincibility or a dead player
     * block the rest, and health reaching 0 starts playerState 2.
     */
    private void damagePlayer(int rawDamage)
    {
        if (shieldPoints > 0)
        {
            // Shield 30 against 10 damage leaves shield 20 and nothing passes; against 40, 10
            // passes and the shield drops to -10. The shield is spent even during invulnerability,
            // since it is checked first.
            int remaining = rawDamage - shieldPoints;
            shieldPoints -= rawDamage;
            if (remaining <= 0)
                return;
            rawDamage = remaining;
        }
        if (Engine.tick < invulnerableUntil)
            return;
        if (invincible)
            return;
        if (health <= 0)
            return;
        this.playerSprite.flash = 1;
        health = GameUtil.clamp(health - rawDamage, 0, 100);
        hitFlashUntil = Engine.tick + 10;
        updateDamageOverlay();
        if (health > 0)
            return;
        this.playerSprite.flash = 0;
        playerState = 2;
        phaseTimer = 8;
        this.playerSprite.setAnimation(4);
        damageOverlay.stop();
        soundEvent = 7;
    }

    private void updateDamageOverlay()
    {
        if (health > 50) { damageOverlay.stop(); return; }
        // Health 50 or less picks animation 2 - health / 16, with the quotient clamped to 0..2:
        // health 50 gives 0, 20 gives 1, 10 gives 2.
        int level = GameUtil.clamp(health / 16, 0, 2);
        damageOverlay.playAnimation(2 - level);
    }

    /**
     * Puts the player back at the active checkpoint's centre or the level start with full stats,
     * clears projectiles and actors, spawns actors again and resets the camera.
     */
    private void respawnPlayer()
    {
        int spawnX;
        int spawnY;
        if (activeCheckpoint != -1)
        {
            int areaIndex = 4 * checkpoints[activeCheckpoint].area;
            short[] areas = this.tileMap.areas;
            short sx = areas[areaIndex];
            short sy = areas[areaIndex + 1];
            short bw = areas[areaIndex + 2];
            short bh = areas[areaIndex + 3];
            // A checkpoint area at 100, 40 sized 20 by 30 gives spawn point 110, 55.
            spawnX = sx + bw / 2;
            spawnY = sy + bh / 2;
        }
        else
        {
            spawnX = Engine.levelStartX[Engine.level] * this.tileMap.tileSize;
            spawnY = Engine.levelStartY[Engine.level] * this.tileMap.tileSize;
        }
        x = spawnX << 16;
        y = spawnY << 16;
        dashing = false;
        playerState = 1;
        phaseTimer = 0;
        power = 131203072;
        health = 100;
        hitFlashUntil = -1;
        damageOverlay.stop();
        this.playerSprite.visible = true;
        this.playerSprite.setAnimation(1);
        // In playMode 2 the player respawns aiming and facing the scroll direction.
        if (playMode == 2)
        {
            aiming = true;
            this.playerSprite.palette = 1;
            this.playerSprite.flip = scrollDirection > 0 ? (byte) 0 : (byte) 1;
        }
        // Specials, shield, invulnerability and effects are cleared, and the weapon returns to
        // kind 4.
        specialIcon = null;
        specialBlinkUntil = -1;
        specialKind = -1;
        shieldPoints = -1;
        invulnerableUntil = -1;
        weaponLevel = 4;
        effectMask = 0;
        clearProjectiles();
        clearActors();
        spawnActors();
        // playMode 2 places the path camera on the player's position; playMode 1 puts the camera
        // at 0, 0 for updateCamera to move from.
        if (playMode == 2)
        {
            snapCameraToPath();
            cameraMode = 1;
            return;
        }
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Finds the path node for the player's x, falling back to the level's start node, measures the
     * offset along the scroll direction and centres the camera on the resulting path point.
     */
    private void snapCameraToPath()
    {
        int playerPixelX = x >> 16;
        int startNode = Engine.levelPathStart[Engine.level];
        cameraNode = findPathNode(tileMap, playerPixelX, startNode);
        if (cameraNode == -1)
            cameraNode = startNode;
        // Offsets grow with the scroll: right scroll uses x - nodeX, left scroll uses nodeX - x.
        if (Engine.levelScroll[Engine.level] >= 0)
            cameraNodeOffset = playerPixelX - tileMap.nodeX[cameraNode];
        else
            cameraNodeOffset = tileMap.nodeX[cameraNode] - playerPixelX;
        cameraSpeed = Math.abs(Engine.levelScroll[Engine.level]);
        cameraDeltaX = 0;
        if (followPath(tileMap, cameraNode, cameraNodeOffset))
        {
            cameraNode = pathResultNode;
            cameraNodeOffset = pathResultOffset;
            int camX = pathResultX - viewWidth / 2;
            int camY = pathResultY - viewHeight / 2;
            cameraX = GameUtil.clamp(camX, 0, worldWidth - viewWidth);
            cameraY = GameUtil.clamp(camY, 0, tileMap.pixelHeight - viewHeight);
        }
    }

    /**
     * Called when a projectile ends. Kind 9 bursts into five kind 1 projectiles 10 px apart from
     * ex - 20 to ex + 20, with x speeds -2 to 2 and y speed projectileSpeeds[1]; other kinds leave
     * a particle when on screen.
     */
    protected final void expireProjectile(int index)
    {
        int ex = projectileX[index];
        int ey = projectileY[index];
        int subtype = projectileType[index];
        if (subtype == 9)
        {
            int vy = projectileSpeeds[1];
            int vx = -2;
            int px = ex - 20;
            for (int i = 0; i < 5; i++)
            {
                spawnProjectile(1, 1, px, ey, vx, vy);
                vx++;
                px += 10;
            }
            spawnParticle(54, 2, ex, ey, -1);
            return;
        }
        if (isOnScreen(projectileSprites[index], ex - cameraX, ey - (cameraY - hudHeight)))
            spawnParticle(21, 0, ex, ey, -1);
    }

    /**
     * Moves one projectile: tile contact first, then off-screen removal, movement and animation,
     * then steering for kinds 8 and 10.
     */
    protected final void updateProjectile(int index)
    {
        Buffer proj = projectileSprites[index];
        int px = projectileX[index];
        int py = projectileY[index];
        int vx = projectileVelX[index];
        int vy = projectileVelY[index];
        int subtype = projectileType[index];
        int owner = projectileOwner[index];

        int hitBits = collideMap(proj, px, py, vx > 0);
        if ((hitBits & 0x1f0000) != 0)
        {
            // When only flag 0x100000 of the tile flags is set, a player projectile clears that
            // tile to index 0 unless 0x200000 is set too.
            if ((hitBits & 0xf0000) == 0 && (hitBits & 0x100000) != 0)
            {
                killProjectile(index);
                if (owner == 1 && (hitBits & 0x200000) == 0)
                {
                    int tile = hitBits & 0xffff;
                    tileMap.tileIndices[tile] = 0;
                }
                return;
            }
            killProjectile(index);
            return;
        }
        // In playMode 2 player projectiles leaving the view are removed through
        // super.killProjectile, which skips this class's particle.
        if (owner == 1 && playMode == 2 && !isVisible(proj, px, py))
        {
            super.killProjectile(index);
            return;
        }

        int nx = px + vx;
        int ny = py + vy;
        projectileX[index] = nx;
        projectileY[index] = ny;

        proj.update();

        if (subtype == 8)
        {
            // Kind 8 re-aims every 8 ticks of its life, is removed when hitProjectile finds a
            // projectile touching it, and dies on a kill zone.
            if (((Engine.tick - projectileSpawnTick[index]) & 7) == 7)
                steerProjectile(index);
            if (hitProjectile(proj, nx, ny, 1) != -1)
            {
                killProjectile(index);
                return;
            }
            if (touchesKillZone(proj, nx, ny))
                killProjectile(index);
            return;
        }
        if (subtype == 10)
        {
            // Kind 10 re-aims every 4 ticks of its life.
            if (((Engine.tick - projectileSpawnTick[index]) & 3) == 3)
                steerProjectile(index);
        }
    }

    /**
     * Points a projectile at its target at its own speed. Kind 10 picks the nearest visible flyer
     * or ground actor on the side of its x speed, measured from the player, and keeps it; other
     * kinds aim at the player. A target behind the motion (negative dot product) or exactly at the
     * projectile leaves the velocity unchanged.
     */
    private void steerProjectile(int index)
    {
        int px = projectileX[index];
        int py = projectileY[index];
        int type = projectileType[index];
        int dx = projectileVelX[index];
        int dy = projectileVelY[index];
        int playerX = x >> 16;
        int playerY = y >> 16;
        if (type == 10)
        {
            SpriteData tracked = projectileTargets[index];
            if (tracked == null)
            {
                SpriteData best = null;
                int bestDist = Integer.MAX_VALUE;
                // side is the sign bit of the x speed; a target qualifies when tx - playerX has
                // the same sign bit, so x speed 0 counts as rightward.
                int side = dx & 0x80000000;
                for (int i = 0; i < flyerCount; i++)
                {
                    SpriteData tgt = flyers[i];
                    int tx = tgt.posX >> 16;
                    int ty = tgt.posY >> 16;
                    if (((tx - playerX) & 0x80000000) != side) continue;
                    if (!isVisible(tgt.sprite, tx, ty)) continue;
                    int dist = GameUtil.distanceBetween(playerX, playerY, tx, ty);
                    if (dist < bestDist)
                    {
                        bestDist = dist;
                        best = tgt;
                    }
                }
                for (int i = 0; i < groundActorCount; i++)
                {
                    SpriteData tgt = groundActors[i];
                    int tx = tgt.posX >> 16;
                    int ty = tgt.posY >> 16;
                    if (((tx - playerX) & 0x80000000) != side) continue;
                    if (!isVisible(tgt.sprite, tx, ty)) continue;
                    int dist = GameUtil.distanceBetween(playerX, playerY, tx, ty);
                    if (dist < bestDist)
                    {
                        bestDist = dist;
                        best = tgt;
                    }
                }
                tracked = best;
                if (best == null) return;
                projectileTargets[index] = tracked;
            }
            playerX = tracked.posX >> 16;
            playerY = tracked.posY >> 16;
        }
        int ddx = playerX - px;
        int ddy = playerY - py;
        int dot = dx * ddx + dy * ddy;
        if (dot < 0) return;
        int mag = GameUtil.sqrt(ddx * ddx + ddy * ddy);
        if (mag == 0) return;
        int speed = projectileSpeeds[type];
        // Speed 8 toward a target 30 right and 40 down gives 8 * 30 / 50 = 4 and 8 * 40 / 50 = 6.
        projectileVelX[index] = speed * ddx / mag;
        projectileVelY[index] = speed * ddy / mag;
    }

    protected final boolean damageFlyer(int index, int damage)
    {
        boolean hit = super.damageFlyer(index, damage);
        if (hit)
        {
            SpriteData actor = flyers[index];
            // Same drop encoding as damageChaser: bits above 1 hold the type plus one.
            int dropIdx = actor.flags >> 2;
            if (dropIdx > 0)
            {
                spawnDropped(dropIdx - 1, actor.posX >> 16, actor.posY >> 16);
            }
        }
        return hit;
    }

    /**
     * Returns true when the enemy dies. While health stays above 0 the sprite hides for one frame;
     * otherwise the enemy enters state 2 with its last animation and a burst. No score is added
     * here.
     */
    private boolean damageEnemy(int index, int dmg)
    {
        SpriteData e = enemies[index];
        Buffer sprite = e.sprite;
        e.health -= dmg;
        if (e.health > 0)
        {
            sprite.visible = false;
            return false;
        }
        e.state = 2;
        sprite.setAnimation(sprite.animationCount() - 1);
        emitBurst(sprite.posX, sprite.posY);
        return true;
    }

    private void spawnDropped(int type, int startX, int startY)
    {
        Buffer sprite = null;
        switch (type)
        {
            case 0: sprite = new Buffer(34); break;
            case 1: sprite = new Buffer(35); break;
            case 2: sprite = new Buffer(36); break;
            case 3: sprite = new Buffer(37); break;
            case 4: sprite = new Buffer(38); break;
            case 5: sprite = new Buffer(39); break;
            case 6: sprite = new Buffer(40); break;
            case 7: sprite = new Buffer(41); break;
            default: break;
        }

        if (sprite == null || pickupCount == pickups.length) return;
        sprite.posX = (short) startX;
        sprite.posY = (short) startY;
        sprite.setAnimation(0);

        // At most 8 pickups can exist at once; a drop past that is not spawned. Type 0..7 maps to animation 34..41, and any other
        // type spawns nothing.
        pickupKinds[pickupCount] = type;
        pickups[pickupCount] = sprite;
        pickupTimers[pickupCount] = 0;
        pickupCount++;
    }

    /**
     * Moves the last pickup into index so the arrays stay packed; order is not kept.
     */
    private void removePickup(int index)
    {
        pickupCount--;
        if (index != pickupCount)
        {
            pickupKinds[index] = pickupKinds[pickupCount];
            pickupTimers[index] = pickupTimers[pickupCount];
            pickups[index] = pickups[pickupCount];
        }
    }

    /**
     * Finishes a level: clears effects, projectiles and actors, then at a world's end fills the
     * results lines and waits in overlayMode 2, otherwise goes straight to advanceLevel.
     */
    private void completeLevel()
    {
        boolean fullGame = GameScreen.selectionMode == 2;
        Engine.resetInput();
        effectMask = 0;
        clearProjectiles();
        clearActors();
        int lastLevel = Engine.levelTileset.length - 1;
        // A world ends on the last level or when the next level has a different levelWorld.
        boolean worldEnds = Engine.level == lastLevel;
        if (!worldEnds && Engine.level >= 0
                && Engine.level < lastLevel)
            worldEnds = Engine.levelWorld[Engine.level] != Engine.levelWorld[Engine.level + 1];
        if (worldEnds)
        {
            Engine.lineCount = 0;
            boolean isBonus = Engine.level == lastLevel;
            // After the last level in full-game mode the results show label 2 wrapped to 90% of
            // the screen width; otherwise the world number and name, kills, deaths and score.
            if (fullGame && isBonus)
            {
                String[] lines = TextWrapper.wrap(
                        GameScreen.labels[2], 90 * GameCanvasBase.screenWidth / 100, 3);
                for (int i = 0; i < lines.length; i++)
                {
                    Engine.lines[Engine.lineCount] = lines[i];
                    Engine.lineValues[Engine.lineCount] = null;
                    Engine.lineCount++;
                }
                Engine.lines[Engine.lineCount] = null;
                Engine.lineValues[Engine.lineCount] = null;
                Engine.lineCount++;
            }
            else
            {
                int world = Engine.levelWorld[Engine.level];
                Engine.lines[Engine.lineCount] = GameCanvasBase.texts[52] + " " + (world + 1);
                Engine.lineValues[Engine.lineCount] = null;
                Engine.lineCount++;
                Engine.lines[Engine.lineCount] = GameScreen.labels[world + 8];
                Engine.lineValues[Engine.lineCount] = null;
                Engine.lineCount++;
                Engine.lines[Engine.lineCount] = null;
                Engine.lineValues[Engine.lineCount] = null;
                Engine.lineCount++;
                Engine.lines[Engine.lineCount] = GameScreen.labels[4];
                Engine.lineValues[Engine.lineCount] = String.valueOf(killCount);
                Engine.lineCount++;
                Engine.lines[Engine.lineCount] = GameScreen.labels[7];
                Engine.lineValues[Engine.lineCount] = String.valueOf(deathCount);
                Engine.lineCount++;
                Engine.lines[Engine.lineCount] = null;
                Engine.lineValues[Engine.lineCount] = null;
                Engine.lineCount++;
                Engine.lines[Engine.lineCount] = GameCanvasBase.texts[35];
                Engine.lineValues[Engine.lineCount] = String.valueOf(
                        Engine.score);
                Engine.lineCount++;
            }
            // Full-game mode adds a total of GameScreen.score plus this world's score.
            if (fullGame)
            {
                Engine.lines[Engine.lineCount] = GameCanvasBase.texts[39];
                Engine.lineValues[Engine.lineCount] = String.valueOf(
                        GameScreen.score
                        + Engine.score);
                Engine.lineCount++;
            }
            overlayMode = 2;
            if (fullGame)
            {
                // The score is submitted and counters cleared so the next world starts from 0,
                // while GameScreen.score keeps the running sum.
                GameScreen.recordScore(Engine.level, Engine.score);
                Engine.score = 0;
                deathCount = 0;
                killCount = 0;
            }
        }
        else
        {
            advanceLevel(true);
        }
    }

    /**
     * Moves on after a level or stage. Trial mode stops from level 2 on, full-game mode may insert
     * a stage when allowStage is true, and the last level or a world change outside full-game mode
     * ends play through Engine.wake(1); otherwise the next level starts.
     */
    private void advanceLevel(boolean allowStage)
    {
        boolean fullGame = GameScreen.selectionMode == 2;
        if (GameCanvasBase.trialMode && Engine.level >= 2)
        {
            Engine.wake(1);
            return;
        }
        // Only in game mode 2 and when moving on from a level, levelNextStage can insert a
        // cutscene stage. That stage later calls back with allowStage false.
        if (allowStage && fullGame)
        {
            int stage = Engine.levelNextStage[Engine.level];
            if (stage != -1)
            {
                enterStage(stage);
                return;
            }
        }
        int lastLevel = Engine.levelTileset.length - 1;
        if (Engine.level == lastLevel)
        {
            Engine.wake(1);
            return;
        }
        // Math.max keeps index 0 when level is -1 after the intro stage: levelWorld[0] is compared
        // with itself, so no world end is seen there.
        boolean worldEnds = Engine.levelWorld[Math.max(
                0, Engine.level)] != Engine.levelWorld[Engine.level + 1];
        if (worldEnds && !fullGame)
        {
            Engine.wake(1);
            return;
        }
        Engine.level++;
        startLevel();
    }

    /**
     * Empties every pool and reference and sets all map objects to state 0 so spawnActors can
     * spawn them again. Checkpoints stay collected because checkpointCount is left as it is.
     */
    private void clearActors()
    {
        turretCount = 0;
        hazardCount = 0;
        patrollerCount = 0;
        itemCount = 0;
        goalLocks = 0;
        actorCount = 0;
        groundActorCount = 0;
        flyerCount = 0;
        bgEffectCount = 0;
        pickupCount = 0;
        enemyCount = 0;
        padCount = 0;
        chaserCount = 0;
        goalActor = null;
        portalAnim = null;
        sceneItemCount = 0;
        bossBody = null;
        bossBeam = null;
        bossLeft = null;
        bossRight = null;
        bossPhase = 0;
        SpriteData[] entries;
        if (tileMap != null && (entries = tileMap.objects) != null)
        {
            for (int gi = 0; gi < entries.length; gi++)
            {
                entries[gi].state = 0;
            }
        }
    }

    /**
     * Creates runtime objects from the map's objects by type. In playMode 1 every object spawns;
     * in playMode 2 only those whose spawnX falls in a window from the current point to half a
     * screen past the next checkpoint ahead, and updateCheckpoints calls this again when a new
     * checkpoint is reached.
     */
    private void spawnActors()
    {
        if (horizontalBeam == null)
        {
            horizontalBeam = new Buffer(25);
            horizontalBeam.setAnimation(0);
            verticalBeam = new Buffer(25);
            verticalBeam.setAnimation(1);
            diagonalBeam = new Buffer(25);
            diagonalBeam.setAnimation(2);
        }
        SpriteData[] pts = tileMap.objects;
        short[] areas = tileMap.areas;
        // Checkpoints are collected only while checkpointCount is 0. startLevel zeroes it, so
        // respawns keep the same list and activeCheckpoint indexes stay valid.
        if (checkpointCount == 0)
        {
            for (int i = 0; i < pts.length; i++)
            {
                SpriteData pt = pts[i];
                if (pt.type != 2) continue;
                Buffer sprite = pt.createSprite();
                pt.state = 0;
                pt.sprite = sprite;
                checkpoints[checkpointCount] = pt;
                checkpointCount++;
            }
        }
        int spawnMinX = 0;
        int spawnMaxX = Integer.MAX_VALUE;
        if (playMode == 2)
        {
            // Scrolling right on a 240 px screen with the active checkpoint at spawnX 500 gives
            // testX 620; a next checkpoint at 1200 gives edgeX 1320, so objects with spawnX 620 to
            // 1320 spawn. With none ahead the window runs to the world edge.
            int lookahead = GameCanvasBase.screenWidth / 2;
            lookahead = scrollDirection > 0 ? lookahead : -lookahead;
            int testX = x >> 16;
            if (activeCheckpoint != -1)
                testX = checkpoints[activeCheckpoint].spawnX + lookahead;
            int edgeX = scrollDirection < 0 ? 0 : worldWidth;
            int bestDist = Integer.MAX_VALUE;
            int bestIndex = -1;
            for (int i = 0; i < checkpointCount; i++)
            {
                if (i == activeCheckpoint) continue;
                Buffer sprite = checkpoints[i].sprite;
                int dist = scrollDirection > 0 ? sprite.posX - testX : testX - sprite.posX;
                if (dist >= 0 && dist < bestDist)
                {
                    bestDist = dist;
                    bestIndex = i;
                }
            }
            if (bestIndex != -1)
                edgeX = checkpoints[bestIndex].spawnX + lookahead;
            spawnMinX = Math.min(testX, edgeX);
            spawnMaxX = Math.max(testX, edgeX);
        }
        for (int i = 0; i < pts.length; i++)
        {
            SpriteData pt = pts[i];
            if (pt.spawnX >= spawnMinX && pt.spawnX <= spawnMaxX)
            {
                short areaX = 0;
                short areaW = -1;
                short areaId = pt.area;
                // Objects with no valid area get areaW -1.
                if (areaId >= 0 && areaId < areas.length / 4)
                {
                    areaX = areas[areaId * 4];
                    areaW = areas[areaId * 4 + 2];
                }
                // Each object in the window gets its stats row from lookupStats by type before its
                // case runs.
                pt.stats = (byte) lookupStats(pt.type);
                switch (pt.type)
                {
                    case 0:
                    {
                        Buffer fx = pt.createSprite();
                        if (fx.animationCount() != 0)
                        {
                            bgEffects[bgEffectCount] = fx;
                            // Only decoration sprites that have animations are kept.
                            bgEffectCount++;
                        }
                        break;
                    }
                    case 3:
                    {
                        Buffer sprite = pt.createSprite();
                        // Platforms move between the area's left and right edges; without an area
                        // the range is 0 to -1.
                        spawnPlatform(sprite, sprite.posX, sprite.posY, areaX,
                                areaX + areaW);
                        break;
                    }
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    {
                        // direction is halved, and value 6 is refined by the flip bit into 6 or 7.
                        int dir = pt.loopMode / 2;
                        if (dir == 6)
                            dir += pt.flip;
                        Buffer anim = pt.createSprite();
                        hazardStates[hazardCount] = 3;
                        hazardActors[hazardCount] = pt;
                        hazardAnims[hazardCount] = anim;
                        hazardDirs[hazardCount] = (byte) dir;
                        // Hazards start with statHealth hit points and wait pad updates before
                        // their first beam.
                        hazardHealth[hazardCount] = Engine.statHealth[pt.stats];
                        hazardTimers[hazardCount] = pt.pad;
                        anim.setAnimation(frameTable[dir * 4]);
                        hazardCount++;
                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Objects already spawned or destroyed keep a nonzero state and are
                        // skipped until clearActors resets them.
                        if (pt.state == 0)
                            spawnActor(pt);
                        break;
                    case 12:
                    case 13:
                    case 14:
                        spawnGroundActor(pt);
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        if (pt.state == 0)
                            spawnFlyer(pt);
                        break;
                    case 27:
                    {
                        Buffer actor = pt.createSprite();
                        short reload = Engine.statReload[pt.stats];
                        pt.state = 0;
                        // Patrollers start by waiting a varied reload time.
                        pt.timer = (short) GameUtil.vary(reload, 30);
                        pt.sprite = actor;
                        actor.setAnimation(0);
                        patrollers[patrollerCount] = pt;
                        patrollerCount++;
                        break;
                    }
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    {
                        pt.state = 0;
                        pt.health = Engine.statHealth[pt.stats];
                        pt.sprite = pt.createSprite();
                        enemies[enemyCount] = pt;
                        enemyCount++;
                        break;
                    }
                    case 33:
                    {
                        goalActor = pt;
                        portalAnim = pt.createSprite();
                        break;
                    }
                    case 34:
                    case 35:
                    {
                        sceneItems[sceneItemCount] = pt;
                        pt.state = 0;
                        pt.sprite = pt.createSprite();
                        // Scene items wait pad updates before they start.
                        pt.timer = pt.pad;
                        sceneItemCount++;
                        break;
                    }
                    case 42:
                    case 43:
                    case 44:
                    {
                        Buffer sprite = pt.createSprite();
                        pt.state = 0;
                        pt.sprite = sprite;
                        turrets[turretCount] = pt;
                        turretCount++;
                        break;
                    }
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                        addChaser(pt);
                        break;
                    case 50:
                    {
                        pads[padCount] = pt;
                        pt.state = 0;
                        Buffer sprite = pt.createSprite();
                        sprite.playAnimation(0);
                        pt.sprite = sprite;
                        padCount++;
                        break;
                    }
                    case 51:
                    {
                        // Placed pickups: sprite sets 34 to 41 become drop types 0 to 7.
                        switch (pt.spriteSet)
                        {
                            case 34:
                                spawnDropped(0, pt.spawnX, pt.spawnY);
                                break;
                            case 35:
                                spawnDropped(1, pt.spawnX, pt.spawnY);
                                break;
                            case 36:
                                spawnDropped(2, pt.spawnX, pt.spawnY);
                                break;
                            case 37:
                                spawnDropped(3, pt.spawnX, pt.spawnY);
                                break;
                            case 38:
                                spawnDropped(4, pt.spawnX, pt.spawnY);
                                break;
                            case 39:
                                spawnDropped(5, pt.spawnX, pt.spawnY);
                                break;
                            case 40:
                                spawnDropped(6, pt.spawnX, pt.spawnY);
                                break;
                            case 41:
                                spawnDropped(7, pt.spawnX, pt.spawnY);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 52:
                    {
                        switch (pt.spriteSet)
                        {
                            // Boss parts by sprite set: 64 the body, with 300 beam points put in
                            // bossTimer, 65 the beam target, 66 the side parts, the first one
                            // found becoming bossLeft.
                            case 64:
                                bossBody = pt;
                                bossBody.sprite = pt.createSprite();
                                bossBody.sprite.palette = 0;
                                bossTimer = 300;
                                break;
                            case 65:
                                bossBeam = pt;
                                bossBeam.sprite = pt.createSprite();
                                break;
                            case 66:
                                pt.stats = (byte) lookupStats(48);
                                if (bossLeft == null) bossLeft = pt;
                                else bossRight = pt;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    protected final void emitBurst(int x, int y)
    {
        spawnParticle(16, 4, x, y, -1);
        soundEvent = 5;
    }

    /**
     * Starts a particle in the lowest free effect slot, or does nothing when all 32 are busy.
     */
    private void spawnParticle(int animId, int action, int x, int y, int dur)
    {
        if (effectMask == -1)
            return;
        // take the lowest free slot of the effect mask
        int spriteIndex = GameUtil.bitIndex(GameUtil.lowestBit(~effectMask));
        effectMask |= 1 << spriteIndex;
        effectX[spriteIndex] = x;
        effectY[spriteIndex] = y;
        effectStart[spriteIndex] = Engine.tick;
        // effectDuration -1 means the slot is freed when the animation stops, not after a tick
        // count.
        effectDuration[spriteIndex] = -1;
        Buffer sprite = effectAnims[spriteIndex];
        sprite.load(animId);
        sprite.setAnimation(action);
    }

    /**
     * Starts an actor with full health and statSpeed in a random direction.
     */
    protected final void initActorStats(int index)
    {
        SpriteData actor = actors[index];
        byte statsRow = actor.stats;
        actor.health = Engine.statHealth[statsRow];
        actor.velX = GameUtil.randomSign()
                * Engine.statSpeed[statsRow];
    }

    /**
     * Updates one walker and returns false to remove it. States: 0 removed, 1 waits for activation
     * (then 2 with a path, else 3), 2 follows its path, 3 walks along x, 5 plays its death
     * animation.
     */
    protected final boolean updateActor(int index)
    {
        SpriteData actor = actors[index];
        byte actorState = actor.state;
        int px = actor.posX >> 16;
        int py = actor.posY >> 16;
        int speed = actor.velX;
        Buffer sprite = actor.sprite;
        byte statsRow = actor.stats;
        sprite.visible = true;
        switch (actorState)
        {
            case 0:
                return false;
            case 1:
                if (shouldActivate(actor, sprite, px, py))
                {
                    actor.state = 3;
                    if (actor.pathStart != -1)
                    {
                        actor.state = 2;
                        actor.pathNode = actor.pathStart;
                        actor.pathOffset = 0;
                    }
                    sprite.visible = false;
                }
                return true;
            case 2:
                if (followPath(tileMap, actor.pathNode, actor.pathOffset))
                {
                    int step = Math.max(2, Engine.statSpeed[statsRow] >> 16);
                    actor.pathNode = pathResultNode;
                    actor.pathOffset = (short) (pathResultOffset + step);
                    actor.posX = pathResultX << 16;
                    actor.posY = pathResultY << 16;
                    break;
                }
                actor.state = 0;
                break;
            case 3:
            {
                int nx = actor.posX + speed;
                // A solid cell ahead reverses the walker and steps it back: at 100 px moving +1
                // into a wall it turns and ends at 99.
                if (tileMap.getCellValue(nx >> 16, py) != 0)
                {
                    actor.velX = -speed;
                    nx -= speed * 2;
                }
                actor.posX = nx;
                break;
            }
            case 5:
                if (!sprite.isAnimating())
                    actor.state = 0;
                return true;
            default:
                break;
        }

        px = actor.posX >> 16;
        py = actor.posY >> 16;

        if (touchesKillZone(sprite, px, py))
        {
            damageActor(index, 100);
            return true;
        }

        int hit = hitProjectile(sprite, px, py, 1);
        if (hit != -1)
        {
            if (!damageActor(index, projectileDamage[projectileType[hit]]))
                sprite.visible = false;
            killProjectile(hit);
        }
        return true;
    }

    /**
     * In playMode 1 a kill also destroys other active actors close by, emits a burst and adds
     * score and a kill; in playMode 2 it returns right after the base class.
     */
    protected final boolean damageActor(int index, int damage)
    {
        if (!super.damageActor(index, damage))
            return false;
        if (playMode == 2)
            return true;

        SpriteData actor = actors[index];
        Buffer anim = actor.sprite;
        // A 10 px wide actor gives sz 30, so the blast covers a 60 by 60 square centred on it.
        int sz = 3 * Math.max(anim.boundsRight() - anim.boundsLeft(), anim.boundsHeight());
        int expX = (actor.posX >> 16) - sz;
        int expY = (actor.posY >> 16) - sz;
        int expW = sz * 2;
        int expH = sz * 2;

        // the blast also destroys other active actors nearby
        for (int j = 0; j < actorCount; j++)
        {
            SpriteData other = actors[j];
            byte otherState = other.state;
            if (otherState != 0 && otherState != 5 && otherState != 1
                    && GameUtil.pointInRect(other.posX >> 16, other.posY >> 16, expX, expY, expW, expH))
                damageActor(j, 100);
        }

        emitBurst(actor.posX >> 16, actor.posY >> 16);
        Engine.score += Engine.statScore[actor.stats];
        killCount++;
        return true;
    }

    /**
     * Adds a chaser at its spawn point in state 2, waiting, with full health, zeroed timers and a
     * hidden sprite.
     */
    private static void addChaser(SpriteData chaser)
    {
        chasers[chaserCount] = chaser;
        chaser.state = 2;
        chaser.posX = chaser.spawnX << 16;
        chaser.posY = chaser.spawnY << 16;
        chaser.velX = 0;
        chaser.velY = 0;
        chaser.timer = 0;
        chaser.cooldown = 0;
        chaser.reload = (short) GameUtil.vary(
                Engine.statReload[chaser.stats], 30);
        chaser.health = Engine.statHealth[chaser.stats];
        Buffer sprite = chaser.createSprite();
        sprite.posX = 0;
        sprite.posY = 0;
        sprite.visible = false;
        sprite.palette = 0;
        sprite.playAnimation(0);
        chaser.sprite = sprite;
        chaserCount++;
    }

    /**
     * Returns true on a kill: the chaser enters state 1 with animation 2, bursts, and drops type
     * flags >> 2 minus 1 when that field is above 0. A survivor flashes if its sprite has flash
     * frames and otherwise hides for a frame.
     */
    private boolean damageChaser(int i, int damage)
    {
        SpriteData chaser = chasers[i];
        Buffer sprite = chaser.sprite;
        chaser.health -= damage;
        if (chaser.health > 0)
        {
            if (sprite.flashFrameCount() > 0)
                sprite.flash = 1;
            else
                sprite.visible = false;
            return false;
        }
        chaser.state = 1;
        sprite.setAnimation(2);
        emitBurst(chaser.posX >> 16, chaser.posY >> 16);
        int dropType = chaser.flags >> 2;
        if (dropType > 0)
            spawnDropped(dropType - 1, chaser.posX >> 16,
                    chaser.posY >> 16);
        return true;
    }

    /**
     * Draws pool entries whose state differs from skipState at world position minus the camera;
     * the view top is cameraY - hudHeight so the world starts below the HUD.
     */
    private void drawActors(SpriteData[] pool, int count, int skipState)
    {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameCanvasBase.screenWidth,
                GameCanvasBase.screenHeight);
        int viewLeft = cameraX;
        int viewTop = cameraY - hudHeight;
        for (int i = 0; i < count; i++)
        {
            SpriteData actor = pool[i];
            if (actor.state == skipState) continue;
            Buffer sprite = actor.sprite;
            int screenX = (actor.posX >> 16) - viewLeft;
            int screenY = (actor.posY >> 16) - viewTop;
            if (isOnScreen(sprite, screenX, screenY))
                sprite.draw(screenX, screenY);
        }
    }

    /**
     * Draws a projectile facing its x motion. Sprite set 13 picks one of 17 animations, 8 +
     * GameUtil.angle / 8 clamped to -8..8, from its y speed against its absolute x speed.
     */
    protected final void drawProjectile(int i)
    {
        int viewTop = cameraY - hudHeight;
        int sx = projectileX[i] - cameraX;
        int sy = projectileY[i] - viewTop;
        Buffer sprite = projectileSprites[i];
        if (!isOnScreen(sprite, sx, sy))
            return;
        int dirX = projectileVelX[i];
        int dirY = projectileVelY[i];
        sprite.flip = dirX > 0 ? (byte) 0 : (byte) 1;
        if (sprite.spriteSet == 13)
        {
            sprite.playAnimation(8 + GameUtil.clamp((byte) GameUtil.angle(dirY, Math.abs(dirX)) / 8, -8, 8));
        }
        sprite.draw(sx, sy);
    }

    /**
     * Every removal through this class leaves a particle at the projectile's position.
     */
    protected final void killProjectile(int i)
    {
        spawnParticle(16, 3, projectileX[i], projectileY[i], -1);
        super.killProjectile(i);
    }

    /**
     * Draws the HUD strip: power bar and icon left of centre, health bar and icon right of it, a
     * six-digit score frame below, special charge icons, and the letterbox bars during flight.
     */
    protected final void drawHud()
    {
        int fullW = GameCanvasBase.screenWidth;
        int fullH = GameCanvasBase.screenHeight;
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, fullW, fullH);

        if (digitStarts == null)
        {
            Image font = GMIDlet.images[7];
            digitStarts = GameUtil.measureGlyphs(font,
                    font.getWidth() / 11);
        }
        int centerX = fullW / 2;
        Image hudBar = GMIDlet.images[15];
        Image digitFont = GMIDlet.images[7];
        // Nine times digitStarts[1], rounded up to a multiple of 4: 63 becomes 64.
        int scoreFrameW = (9 * digitStarts[1] + 3) & ~3;

        Image hudBase = GMIDlet.images[16];
        GameUtil.drawTiledRect(0, 0, fullW, hudHeight, hudBase);
        g.setClip(0, 0, fullW, fullH);

        Image powerIcons = GMIDlet.images[6];
        Image healthIcons = GMIDlet.images[5];
        // Icon images hold two frames side by side, the second shown while a bar blinks. With a
        // 240 px screen and 20 px frames the power icon is at 88, bars are 76 px wide, the power
        // bar starts at 10, the health icon at 130 and the health bar at 152.
        int barSrcW = powerIcons.getWidth() / 2;
        int barSrcH = powerIcons.getHeight();
        int halfIcon = barSrcW / 2;

        int powerIconX = centerX - halfIcon - barSrcW - 2;
        int barW = powerIconX - 2 - halfIcon;
        int powerBarX = powerIconX - 2 - barW;
        Engine.drawThreeSlice(hudBar, powerBarX, 2, barW, barSrcH);
        int iconSrcX = barSrcW;
        // While power >> 16 is below 500 the power bar is hidden one update in four. iconSrcX then
        // selects the second half of the icon strip. A bar without drain (powerDrain 0) uses its
        // own colour set.
        if (!((Engine.tick & 3) == 0 && power >> 16 < 500))
        {
            iconSrcX = 0;
            if (powerDrain == 0)
                drawBar(g, powerBarX + 3, 5, barW - 6, barSrcH - 6,
                        8421504, power >> 16, 2002, 5263440, 10526880);
            else
                drawBar(g, powerBarX + 3, 5, barW - 6, barSrcH - 6,
                        10616832, power >> 16, 2002, 8519680, 16755118);
        }
        GameUtil.drawRegionAt(g, powerIcons, iconSrcX, 0,
                barSrcW, barSrcH, powerIconX,
                2, 20);

        int healthIconX = centerX + halfIcon;
        int healthBarX = healthIconX + barSrcW + 2;
        Engine.drawThreeSlice(hudBar, healthBarX, 2, barW, barSrcH);
        iconSrcX = barSrcW;
        // Health blinks every fourth tick while hitFlashUntil lies ahead.
        if (!(Engine.tick < hitFlashUntil && (Engine.tick & 3) == 0))
        {
            iconSrcX = 0;
            drawBar(g, healthBarX + 3, 5, barW - 6,
                    barSrcH - 6, 2600199, health, 100,
                    2592007, 5111160);
        }
        GameUtil.drawRegionAt(g, healthIcons, iconSrcX, 0,
                barSrcW, barSrcH, healthIconX,
                2, 20);

        // The score goes into six characters pre-filled with '0'.
        for (int i = 0; i < 6; i++)
            Engine.textBuffer[i] = '0';
        int digitXCenter = fullW / 2;
        int digitY = hudHeight - 2 - 1 - barSrcH;
        int digitYCenter = digitY + barSrcH / 2;
        Engine.drawThreeSlice(hudBar, digitXCenter - scoreFrameW / 2, digitY, scoreFrameW, barSrcH);
        GameUtil.formatNumber(Engine.score, 10, Engine.textBuffer, 6);
        GameUtil.drawNumber(digitFont, digitStarts, 48, Engine.textBuffer, 6,
                digitXCenter, digitYCenter, 3, 1);

        if (specialIcon != null
                && !(Engine.tick < specialBlinkUntil && (Engine.tick & 3) == 0))
        {
            int cw = specialIcon.boxValue(0);
            int iw = specialIcon.boxValue(2);
            int ih = specialIcon.boxValue(3);
            // Charge icons run from the left edge, each placed iw - cw + 2 px after the last.
            int ix = 0 - cw + 2;
            int iy = hudHeight - ih - 2;
            g.setClip(0, 0, fullW, fullH);
            for (int i = 0; i < specialCharges; i++)
            {
                specialIcon.draw(ix, iy);
                ix += iw - cw + 2;
            }
        }
        if (playerState == 3
                || playerState == 4)
        {
            // While flying (playerState 3 or 4) the bars grow 2 px per drawn frame, up to 50 px.
            // launchToward resets them to 0.
            letterboxHeight = Math.min(letterboxHeight + 2, 50);
            g.setClip(0, 0, fullW, fullH);
            g.setColor(0);
            g.fillRect(0, 0, fullW, letterboxHeight);
            g.fillRect(0, fullH - letterboxHeight, fullW, letterboxHeight);
        }
    }

    /**
     * Fills a bar in proportion to value / maxVal, capped at barW: 1001 of 2002 in 70 px fills 35
     * px. It then outlines the fill and, when wider than 1 px, adds a line in borderB.
     */
    private static void drawBar(Graphics g, int bx, int by, int barW, int barH, int fg, int value, int maxVal, int borderA, int borderB)
    {
        int w = Math.min(barW, value * barW / maxVal);
        g.setClip(bx, 5, barW, barH);
        g.setColor(fg);
        g.fillRect(bx, 5, w, barH);
        g.setColor(borderA);
        g.drawRect(bx, 5, w - 1, barH - 1);
        if (w > 1)
        {
            g.setColor(borderB);
            g.drawLine(bx + 1, 7, bx + w - 2,
                    7);
        }
    }

    /**
     * Paints the world back to front: sky, background layer, map, then object pools, player,
     * effects, strikes and tutorial arrows. Stage mode draws only decorations and scene items.
     */
    protected final void paintWorld()
    {
        Graphics g = GMIDlet.graphics;
        int fullW = GameCanvasBase.screenWidth;
        int fullH = GameCanvasBase.screenHeight;
        g.setClip(0, 0, fullW, fullH);
        if (skyImage != null)
        {
            // With no background layer and skyBottomColor -1 the sky tiles the whole view;
            // otherwise one band sits at mapOffsetY, moves with cameraY and has solid colours
            // above and below.
            boolean pinToTop = backgroundLayer == null && skyBottomColor == -1;
            int tileW = skyImage.getWidth();
            int tileH = skyImage.getHeight();
            int top;
            int bandH;
            if (pinToTop)
            {
                top = hudHeight;
                bandH = viewHeight;
            }
            else
            {
                top = hudHeight + mapOffsetY - cameraY;
                bandH = tileH;
            }
            // scrollX is cameraX / skyParallax, so the sky moves slower than the map by that
            // factor.
            GameUtil.drawImageTiled(-(scrollX % tileW), top, 0, top, viewWidth, bandH,
                    skyImage, 0, 0, tileW, tileH);
            g.setClip(0, hudHeight, fullW, viewHeight);
            if (!pinToTop)
            {
                int bottom = fullH - (top + bandH);
                if (top > 0)
                {
                    g.setColor(skyTopColor);
                    g.fillRect(0, 0, fullW, top);
                }
                if (bottom > 0)
                {
                    g.setColor(skyBottomColor);
                    g.fillRect(0, top + bandH, fullW, bottom);
                }
            }
        }
        if (backgroundLayer != null)
        {
            // The background layer's bottom lines up with the map's bottom.
            int parallaxY = hudHeight
                    + tileMap.pixelHeight
                    - backgroundLayer.pixelHeight
                    - cameraY;
            g.translate(0, parallaxY);
            backgroundLayer.draw(backgroundScroll, 0);
            g.translate(0, -parallaxY);
        }
        // The map is shifted down by hudHeight so it sits under the HUD.
        g.translate(0, hudHeight);
        tileMap.draw(cameraX, cameraY);
        g.translate(0, -hudHeight);

        if (playMode == 3)
        {
            drawAnimations(bgEffects, bgEffectCount);
            drawActors(sceneItems, sceneItemCount, -1);
            return;
        }

        drawAnimations(bgEffects, bgEffectCount);
        drawActors(checkpoints, checkpointCount, -1);
        drawAnimations(pickups, pickupCount);
        drawPortal();
        drawBoss();
        drawHazards();
        drawActors(patrollers, patrollerCount, -1);
        drawActors(enemies, enemyCount, 1);
        drawActors(turrets, turretCount, -1);
        drawWalkers();
        drawGroundActors();
        drawChasers();
        drawActors(pads, padCount, -1);
        drawFlyers();
        drawShots();
        drawItems();
        drawPlayer();
        drawEffects();
        drawStrikes();
        drawTutorialHint();
    }

    /**
     * Paints the overlay for overlayMode: 1 the HUD and Engine.render under a dimmed screen with
     * two labels, 2 the HUD and results, 3 Engine.render with one label, otherwise the HUD, screen
     * effects and soft keys.
     */
    protected final void paintFrame()
    {
        int screenW = GameCanvasBase.screenWidth;
        int screenH = GameCanvasBase.screenHeight;
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, screenW, screenH);
        switch (overlayMode)
        {
            case 1:
                drawHud();
                Engine.render();
                GameUtil.dimScreen(3, 0);
                GameUtil.drawLabel(
                        GameCanvasBase.texts[32],
                        GameCanvasBase.texts[53]);
                return;

            case 2:
                drawHud();
                Engine.drawResults();
                GameUtil.drawLabel(
                        GameCanvasBase.texts[32],
                        null);
                return;

            case 3:
                Engine.render();
                GameUtil.drawLabel((String) null,
                        GameCanvasBase.texts[53]);
                return;

            default:
                drawHud();
                Engine.updateEffects();
                drawSoftKeys();
                return;
        }
    }

    /**
     * Draws hazards and, for those in state 4 whose area overlaps the view, their beams as 20 px
     * segments. Each segment is also tested against the player, which sets touchingBeam and sums
     * beamDamage for updatePlayer.
     */
    private void drawHazards()
    {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameCanvasBase.screenWidth,
                GameCanvasBase.screenHeight);
        beamDamage = 0;
        touchingBeam = false;
        for (int i = 0; i < hazardCount; i++)
        {
            byte at = hazardStates[i];
            int viewLeft = cameraX;
            int viewTop = cameraY - hudHeight;
            SpriteData actor = hazardActors[i];
            Buffer sprite = hazardAnims[i];
            if (isOnScreen(sprite, -viewLeft, -viewTop)) sprite.draw(-viewLeft, -viewTop);
            if (at == 4)
            {
                int areaIndex = 4 * actor.area;
                short[] areas = tileMap.areas;
                short lx = areas[areaIndex];
                short ly = areas[areaIndex + 1];
                short lw = areas[areaIndex + 2];
                short lh = areas[areaIndex + 3];
                if (GameUtil.rectsOverlap(viewLeft, viewTop, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight, lx, ly, lw, lh))
                {
                    int px = x >> 16;
                    int py = y >> 16;
                    int wx = 0;
                    int wy = 0;
                    int stepX = 0;
                    int stepY = 0;
                    int segmentCount = 0;
                    Buffer beam = null;
                    switch (hazardDirs[i])
                    {
                        case 0:
                            beam = verticalBeam;
                            wx = lx + lw / 2;
                            wy = ly + lh - beam.boundsBottom();
                            stepX = 0;
                            stepY = -20;
                            // An area 100 px tall gives 5 segments.
                            segmentCount = lh / 20;
                            break;
                        case 1:
                            beam = diagonalBeam;
                            beam.flip = 1;
                            wx = lx + lw;
                            wy = ly + lh;
                            stepX = -20;
                            stepY = -20;
                            segmentCount = lh / 20;
                            break;
                        case 2:
                            beam = diagonalBeam;
                            beam.flip = 0;
                            wx = lx;
                            wy = ly + lh;
                            stepX = 20;
                            stepY = -20;
                            segmentCount = lh / 20;
                            break;
                        case 3:
                            beam = verticalBeam;
                            wx = lx + lw / 2;
                            wy = ly - beam.boundsTop();
                            stepX = 0;
                            stepY = 20;
                            segmentCount = lh / 20;
                            break;
                        case 4:
                            beam = diagonalBeam;
                            beam.flip = 0;
                            wx = lx + lw - beam.boxValue(2);
                            wy = ly - beam.boxValue(1);
                            stepX = -20;
                            stepY = 20;
                            segmentCount = lh / 20;
                            break;
                        case 5:
                            beam = diagonalBeam;
                            beam.flip = 1;
                            wx = lx + beam.boxValue(2);
                            wy = ly - beam.boxValue(1);
                            stepX = 20;
                            stepY = 20;
                            segmentCount = lh / 20;
                            break;
                        case 6:
                            beam = horizontalBeam;
                            beam.flip = 0;
                            wx = lx;
                            wy = ly + lh / 2;
                            stepX = 20;
                            stepY = 0;
                            segmentCount = lw / 20;
                            break;
                        case 7:
                            beam = horizontalBeam;
                            beam.flip = 1;
                            wx = lx + lw;
                            wy = ly + lh / 2;
                            stepX = -20;
                            stepY = 0;
                            segmentCount = lw / 20;
                            break;
                        default:
                            break;
                    }
                    boolean beamHit = false;
                    for (int hit = 0; hit < segmentCount; hit++)
                    {
                        beam.draw(wx - viewLeft, wy - viewTop);
                        beamHit |= Buffer.collides(playerSprite, px, py, beam, wx, wy);
                        wx += stepX;
                        wy += stepY;
                    }
                    if (beamHit)
                    {
                        beamDamage += Engine.contactDamage[actor.stats];
                    }
                    touchingBeam |= beamHit;
                }
            }
        }
        // Beam sprites advance once per paint, not once per segment or hazard.
        if (hazardCount > 0)
        {
            horizontalBeam.update();
            verticalBeam.update();
            diagonalBeam.update();
        }
    }

    /**
     * Draws the player, skipped every fourth tick while hit-flashing, then the damage overlay,
     * invulnerability aura and shield on top.
     */
    private void drawPlayer()
    {
        if (Engine.tick < hitFlashUntil
                && (Engine.tick & 3) == 0)
            return;
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth,
                GameCanvasBase.screenHeight);
        int viewLeft = cameraX;
        int viewTop = cameraY - hudHeight;
        int rx = (x >> 16) - viewLeft;
        int ry = (y >> 16) - viewTop;
        playerSprite.draw(rx, ry);
        if (damageOverlay.isAnimating())
        {
            damageOverlay.flip = playerSprite.flip;
            damageOverlay.draw(rx, ry);
            damageOverlay.update();
        }
        if (Engine.tick < invulnerableUntil)
        {
            int remaining = invulnerableUntil - Engine.tick;
            // In the last 20 ticks of invulnerability the aura is hidden whenever bit 2 of the
            // remaining count is clear, two ticks in four.
            boolean blink = remaining < 20
                    && (remaining & 2) == 0;
            if (!blink)
            {
                invulnerableSprite.draw(rx, ry);
                invulnerableSprite.update();
            }
        }
        if (shieldPoints > 0)
        {
            shieldSprite.draw(rx, ry);
            shieldSprite.update();
        }
    }

    /**
     * Draws active effects and frees each slot whose animation has stopped, or whose duration has
     * passed when one is set.
     */
    private void drawEffects()
    {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth,
                GameCanvasBase.screenHeight);
        int remaining = effectMask;
        for (int i = 0; i < 32 && remaining != 0; i++, remaining >>>= 1)
        {
            if ((remaining & 1) == 0) continue;
            Buffer sprite = effectAnims[i];
            int dt = Engine.tick - effectStart[i];
            int len = effectDuration[i];

            boolean done;
            if (len == -1)
            {
                done = !sprite.isAnimating();
            }
            else
            {
                done = dt > len;
            }

            if (done)
            {
                effectMask &= ~(1 << i);
                continue;
            }

            int viewLeft = cameraX;
            int viewTop = cameraY - hudHeight;
            int sx = effectX[i] - viewLeft;
            int sy = effectY[i] - viewTop;
            if (isOnScreen(sprite, sx, sy))
                sprite.draw(sx, sy);
            sprite.update();
        }
    }

    /**
     * The beam target is drawn only in phase 3, while it can be hit.
     */
    private void drawBoss()
    {
        if (bossBody == null) return;
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        Buffer bsprite = bossBody.sprite;
        int viewLeft = cameraX;
        int viewTop = cameraY - hudHeight;
        bsprite.draw(-viewLeft, -viewTop);
        bsprite.update();
        bsprite = bossBeam.sprite;
        if (bossPhase == 3)
        {
            bsprite.draw(-viewLeft, -viewTop);
            bsprite.update();
        }
    }

    private void drawPortal()
    {
        Buffer sprite = portalAnim;
        if (sprite == null) return;
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth,
                GameCanvasBase.screenHeight);
        int viewLeft = cameraX;
        int viewTop = cameraY - hudHeight;
        if (isOnScreen(sprite, -viewLeft, -viewTop))
            sprite.draw(-viewLeft, -viewTop);
        sprite.update();
    }

    /**
     * Index of the first pool entry whose sprite touches the player, or -1.
     */
    private static int findHitIndex(SpriteData[] pool, int count, Buffer player, int px, int py)
    {
        for (int i = 0; i < count; i++)
        {
            if (Buffer.collides(player, px, py, pool[i].sprite, 0, 0))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips waiting chasers in state 2. An on-screen chaser with flag value 2 also gets a
     * half-screen-wide health gauge just under the HUD.
     */
    private void drawChasers()
    {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameCanvasBase.screenWidth,
                GameCanvasBase.screenHeight);
        int viewLeft = cameraX;
        int viewTop = cameraY - hudHeight;
        for (int i = 0; i < chaserCount; i++)
        {
            SpriteData actor = chasers[i];
            if (actor.state == 2) continue;
            Buffer sprite = actor.sprite;
            int screenX = (actor.posX >> 16) - viewLeft;
            int screenY = (actor.posY >> 16) - viewTop;
            if (isOnScreen(sprite, screenX, screenY))
            {
                sprite.draw(screenX, screenY);
                if ((actor.flags & 2) != 0)
                {
                    short hp = actor.health;
                    short maxHp = Engine.statHealth[actor.stats];
                    int bw = GameCanvasBase.screenWidth / 2;
                    g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
                    GameUtil.drawGauge(g, (GameCanvasBase.screenWidth - bw) / 2, hudHeight + 3, bw, 6,
                            20480, 5111160, hp, maxHp);
                }
            }
        }
    }

    /**
     * Arrows blink on ticks with bit 4 set, four on and four off, and stay hidden while a message
     * is showing.
     */
    private void drawTutorialHint()
    {
        if (tutorialStep == 0)
            return;
        if ((Engine.tick & 4) == 0
                || Engine.currentMessage != -1)
            return;
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        int viewLeft = cameraX;
        int viewTop = cameraY - hudHeight;
        int px = (x >> 16) - viewLeft;
        int py = (y >> 16) - viewTop;
        switch (tutorialStep)
        {
            case 2:
            case 4:
            case 7:
                // Each arrow matches a bit still set in tutorialKeys (4 left, 8 right, 0x10 up,
                // 0x20 down), so an arrow goes away as soon as its direction has been practised.
                if ((tutorialKeys & 4) != 0)
                    Engine.drawIcon(px + playerSprite.boundsLeft() - 4, py, 1, 10);
                if ((tutorialKeys & 8) != 0)
                    Engine.drawIcon(px + playerSprite.boundsRight() + 4, py, 0, 6);
                if ((tutorialKeys & 0x10) != 0)
                    Engine.drawIcon(px, py + playerSprite.boundsTop() - 4, 2, 33);
                if ((tutorialKeys & 0x20) != 0)
                    Engine.drawIcon(px, py + playerSprite.boundsBottom() + 4, 3, 17);
                break;
            default:
                break;
        }
    }

    /**
     * These sprites carry world positions, so they are drawn at minus the view origin.
     */
    private void drawAnimations(Buffer[] list, int count)
    {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        int viewLeft = cameraX;
        int viewTop = cameraY - hudHeight;
        for (int i = 0; i < count; i++)
        {
            Buffer sprite = list[i];
            if (isOnScreen(sprite, -viewLeft, -viewTop))
                sprite.draw(-viewLeft, -viewTop);
            sprite.update();
        }
    }

    /**
     * Runs a stage: clears play, uses the full screen with no HUD, loads the stage map, centres
     * the camera horizontally at the bottom, then either follows the stage path or, when the start
     * node has no links, stays fixed on that node.
     */
    private void enterStage(int stage)
    {
        Engine.resetInput();
        effectMask = 0;
        clearProjectiles();
        clearActors();
        overlayMode = 3;
        playMode = 3;
        cameraMode = 3;
        scrollDirection = 0;
        cameraSpeed = 0;
        hudHeight = 0;
        viewWidth = GameCanvasBase.screenWidth;
        viewHeight = GameCanvasBase.screenHeight - hudHeight;
        loadLevelAssets(Engine.stageTileset[stage], Engine.stageBackground[stage], Engine.stageSky[stage]);
        // Sky offset: map height, less stageSkyRow tiles, less the screen height.
        mapOffsetY = tileMap.pixelHeight - Engine.stageSkyRow[stage] * tileMap.tileSize - GameCanvasBase.screenHeight;
        skyTopColor = Engine.stageSkyTop[stage];
        skyBottomColor = Engine.stageSkyBottom[stage];
        backgroundScroll = 0;
        cameraX = Math.max(0, worldWidth / 2 - GameCanvasBase.screenWidth / 2);
        cameraY = Math.max(0, worldHeight - GameCanvasBase.screenHeight);
        int start = Engine.stagePathStart[stage];
        if (start != -1)
        {
            cameraMode = 1;
            cameraNodeOffset = 0;
            cameraNode = start;
            scrollDirection = 2;
            cameraSpeed = scrollDirection;
            if (tileMap.linkCount[start] == 0)
            {
                cameraMode = 3;
                short nx = tileMap.nodeX[start];
                short ny = tileMap.nodeY[start];
                cameraX = Math.max(0, nx - viewWidth / 2);
                cameraY = Math.max(0, ny - viewHeight / 2);
            }
        }
        prepareMap(true);
        spawnActors();
    }

    /**
     * Releases the map's background image and data only when keep is false.
     */
    protected final void prepareMap(boolean keep)
    {
        if (!keep)
        {
            tileMap.bgImage = null;
            tileMap.release();
        }
    }
}
