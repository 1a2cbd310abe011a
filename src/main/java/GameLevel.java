/*
 * Runs one playable level on top of GameEngine. startLevel() loads the tile map for Engine.level,
 * sorts its five-short region records into typed tables (lane switches, blinking areas, waypoints,
 * sliding traps, targets, timed event lines, exits, platforms) and spawns actors from the map's
 * objects. updateScene() then advances every tick in a fixed order: the player's phase machine and
 * 16.16 fixed-point movement, tile and actor collisions, traps, exits, targets, lane and event
 * toggling, the actor updates, blinking, and finally the camera. A player shot that hits a
 * specially flagged tile completes the level. paintWorld(), paintFrame() and drawHud() draw the
 * scrolling view, the overlays and a HUD with score, energy, time and a horizontally wrapping
 * minimap, with overlayMode 0 for play, 1 for a message and 2 for the result screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends GameEngine {
    /**
     * Background colours cycled by updateCamera() while Engine.tick is below flashUntil.
     * paletteIndex moves one entry per camera update and wraps by modulo over these twelve values.
     */
    private static final int[] PALETTE = new int[] {
        16492722, 13041046, 15961067, 9633230, 10468348, 9041642,
        16487119, 9230586, 16492468, 16487119, 14743944, 16310920
    };
    /**
     * Colour painted behind the tile map by paintWorld(). Each camera update sets it to 0, or to
     * the next PALETTE entry while a flash is running.
     */
    private int fillColor;
    private int paletteIndex;
    /**
     * Tick before which the background flashes. onHit() sets it to Integer.MAX_VALUE, so the flash
     * lasts until the phase 2 respawn resets it to 0. Player shots set it 2 or 40 ticks ahead.
     */
    private int flashUntil;
    /**
     * Region records shared with the tile map, five shorts each in tile units. Every table below
     * that stores a region number reads that region's record at offset number times five.
     */
    private short[] regionData;
    /**
     * Player phase: 0 is a short pause with the help box shown, 1 is normal control, and 2 is the
     * respawn wait after a hit. phaseTimer counts down phases 0 and 2.
     */
    private int phase;
    private int phaseTimer;
    /**
     * Animation index given to playerSprite.playAnimation(). Movement code sets 0, 1 or 2, and
     * onHit() sets 4.
     */
    private int facing;
    /**
     * Counts updates since the last key press. updateScene() resets it to 0 on a press and
     * increments it first, so it reads 1 on the press tick and 2 one tick later, when a turn flips
     * the sprite.
     */
    private int idleTicks;
    /**
     * Tick of the last player shot. A new shot needs more than bulletDelay ticks since then, so
     * with bulletDelay 4 a shot is possible every fifth tick at most.
     */
    private int lastShotTick;
    /**
     * Energy and remaining time are 16.16 fixed point, like x and y, and the HUD shows them
     * shifted right by 16. Energy above zero is needed to move up.
     */
    private int energy;
    private int timeLeft;
    /**
     * Lives start at 10. showResult() reports 10 - lives as the number lost.
     */
    private int lives;
    private String[] helpLines;
    private Image bgImage;
    private int bulletDelay = 4;
    /**
     * Per-tick 16.16 rates built from per-mode table values given in hundredths. For example, 150
     * gives 150 * 65536 / 100 = 98304, which is 1.5 pixels a tick. scrollSpeed pushes the player
     * down every tick, moveStep is the vertical step and turnStep the horizontal step.
     */
    private int scrollSpeed;
    private int moveStep;
    private int turnStep;
    private int timeDrain;
    private int trapRefill;
    private int energyDrain;
    /**
     * Lane-switch regions, four ints each: switch type (kind byte plus one, so 1 or 2 is active
     * and 0 is disabled), lane, region number and the tile value written while the lane is on. The
     * array holds up to 32 switches.
     */
    private int[] connData = new int[128];
    private int connCount;
    /**
     * Lanes picked every 30 ticks: randomLane at random from 0 to 3, and steppedLane moved by
     * laneDir modulo 4. A projectile can reverse laneDir.
     */
    private int randomLane;
    private int steppedLane;
    private int laneDir;
    private int laneTick;
    /**
     * Up to two sliding traps. trapState is 0 idle, 3 sliding in, 1 active and 2 sliding out.
     * trapPhase is the current row offset, and trapImage holds the trap's saved tiles row by row.
     */
    private int[] trapState = new int[2];
    private int[] trapRegion = new int[2];
    private byte[][] trapImage = new byte[2][];
    private int[] trapPhase = new int[2];
    private int trapCount;
    /**
     * Timed event lines, five ints each (kind, group, region, direction, tile value), up to 30
     * lines. Only lines whose group equals parity are drawn or cleared by applyEvents().
     */
    private int[] eventData = new int[150];
    private int eventCount;
    private int parity;
    private int evTimer;
    /**
     * Pixel centres of up to eight waypoint tiles as x,y pairs. A line with effect 1 teleports the
     * player to one of them.
     */
    private int[] waypoints = new int[16];
    private int waypointCount;
    /**
     * Up to four target regions. A target is claimed once the player triggers it or a completing
     * shot uncovers it, and activeTarget, the last one claimed, becomes the respawn point.
     */
    private int[] targetClaimed = new int[4];
    private int[] targetRegion = new int[4];
    private int targetCount;
    private int activeTarget = -1;
    /**
     * Up to four exit regions. Triggering one calls nextLevel().
     */
    private int[] exitRegions = new int[4];
    private int exitCount;
    /**
     * Set by a completing shot. Exits on level index 1 work only once this is true.
     */
    private boolean complete;
    /**
     * Up to 16 blinking areas, kept in static arrays. blinkTiles packs the two tile values that
     * updateScene() swaps.
     */
    private static int[] blinkX = new int[16];
    private static int[] blinkY = new int[16];
    private static int[] blinkW = new int[16];
    private static int[] blinkH = new int[16];
    private static int[] blinkTiles = new int[16];
    private int blinkCount;
    /**
     * Incremented every fourth tick alongside the blinking.
     */
    private int phaseCounter;

    @Override
    protected final void resetCounters() {
        super.resetCounters();
        soundEvent = 4;
    }

    @Override
    protected final boolean isIdle() {
        // True only during normal play, with no message or result overlay.
        return overlayMode == 0;
    }

    @Override
    public final void onKeyAction(int keyCode) {
        // Key 34 toggles invincible and sets energy and time to 9999. Key 85 restores 10 lives
        // with 2000 energy and 9999 time. Key 86 advances the level. Key 84 and any other code do
        // nothing here.
        switch (keyCode) {
            case 34:
                invincible = !invincible;
                energy = 9999 << 16;
                timeLeft = 9999 << 16;
                return;
            case 84:
                return;
            case 85:
                lives = 10;
                energy = 2000 << 16;
                timeLeft = 9999 << 16;
                break;
            case 86:
                nextLevel();
                return;
            default:
                break;
        }
    }

    @Override
    protected final void startLevel() {
        invincible = false;
        Engine.resetEffects();
        int lineH = TextRenderer.lineHeight(0);
        // HUD height matches drawHud()'s layout: two strips of images[1]'s height, the score line
        // plus a 4-pixel gap, the panel image's height, and one more text line.
        hudHeight = (GMIDlet.images[1].getHeight() << 1) + (lineH + 4) + GMIDlet.images[3]
                .getHeight() + lineH;
        viewWidth = GameCanvasBase.screenWidth;
        // The play view takes the full width and the screen height left below the HUD.
        viewHeight = GameCanvasBase.screenHeight - hudHeight;
        Engine.resetEffects();
        int mapIdx = Engine.gameLevelArea[Engine.level];
        tileMap = TileMap.loadArea(mapIdx);
        TileMap.syncBgCache();
        tileMap.setDrawArea(viewWidth, viewHeight, 2, 1);
        // x positions wrap over worldWidth, which is half of the map's drawn width as set by
        // setDrawArea(..., 2, 1). The vertical extent is the full map height.
        worldWidth = tileMap.viewWidth / 2;
        worldHeight = tileMap.viewHeight;
        regionData = tileMap.regionData;
        // With laneDir -1 the stepped lane counts down: from 0 it goes to (0 - 1 + 4) % 4 = 3.
        laneDir = -1;
        fillColor = 1052688;
        bgImage = GameUtil.loadImage(mapIdx);
        // With true, the override at the end of this class does nothing.
        prepareMap(true);
        // The mode is always 0 here, so the three rates below come from the first entry of each
        // per-mode table.
        Engine.modeIndex = 0;
        int mode = Engine.modeIndex;
        scrollSpeed = (Engine.gameLevelScroll[mode] << 16) / 100;
        moveStep = (Engine.gameLevelMove[mode] << 16) / 100;
        turnStep = (Engine.gameLevelTurn[mode] << 16) / 100;
        // Fixed-point per-tick rates. 39321 (0.6) is taken from timeLeft, trapRefill (20.0) is
        // added to energy inside an active trap, and energyDrain 13107 (0.2) is taken from energy.
        timeDrain = 65536 * 3 / 5;
        trapRefill = 65536 * 20;
        energyDrain = 65536 / 5;
        phase = 0;
        phaseTimer = 20;
        // Start position is a tile coordinate. Multiplying by the tile size gives pixels, and the
        // shift by 16 converts to fixed point.
        x = Engine.gameLevelStartX[Engine.level] * tileMap.tileSize << 16;
        y = Engine.gameLevelStartY[Engine.level] * tileMap.tileSize << 16;
        facing = 0;
        playerSprite = Buffer.cache[1];
        playerSprite.flip = 0;
        playerSprite.frameIndex = 0;
        lives = 10;
        energy = 100 << 16;
        timeLeft = 9999 << 16;
        // God mode and level index 2 both start with 9999 energy instead of 100.
        if (invincible || Engine.level == 2) {
            energy = 9999 << 16;
        }
        hitSparkAnim = Buffer.cache[3];
        hitSparkAnim.playAnimation(0);
        bombAnim = Buffer.cache[4];
        bombAnim.playAnimation(0);
        explosionAnim = new Buffer(4);
        explosionAnim.playAnimation(1);
        smallExplosionAnim = Buffer.cache[7];
        smallExplosionAnim.playAnimation(0);
        smokeAnim = Buffer.cache[4];
        smokeAnim.playAnimation(0);
        activeTarget = -1;
        targetCount = 0;
        connCount = 0;
        // Negative start ticks make the elapsed-time checks in updateScene() pass early. For
        // example, at Engine.tick 0 the lanes update at once (0 - -30 = 30) and the events toggle
        // at once (0 - -60 = 60).
        laneTick = -30;
        eventCount = 0;
        evTimer = -60;
        waypointCount = 0;
        trapCount = 0;
        targetCount = 0;
        exitCount = 0;
        complete = false;
        itemCount = 0;
        goalLocks = 0;
        actorCount = 0;
        groundActorCount = 0;
        flyerCount = 0;
        blinkCount = 0;
        int tileSize = tileMap.tileSize;
        // each region is five shorts: x, y, width, height, type
        int regionCount = regionData.length / 5;
        // Each region's kind record decides which table receives it.
        for (int gr = 0; gr < regionCount; gr++) {
            int ga = gr * 5;
            short gx = regionData[ga++];
            short gy = regionData[ga++];
            short gw = regionData[ga++];
            short gh = regionData[ga++];
            int type = regionData[ga];
            // The high byte of the region type picks a record in Engine.regionKinds. Byte 0 is the
            // behaviour code switched on below, and bytes 1 and 2 are its parameters.
            byte[] bytes = Engine.regionKinds[type >>> 8];
            switch (bytes[0]) {
                case 1: {
                    byte b0 = bytes[1];
                    byte lane = bytes[2];
                    // The tile at the region's top-left corner becomes the value the switch writes
                    // over the whole region while its lane is on.
                    int tile = tileMap.getTileIndex(gx, gy);
                    connData[(connCount << 2)] = (b0 + 1);
                    connData[(connCount << 2) + 1] = lane;
                    connData[(connCount << 2) + 2] = gr;
                    connData[(connCount << 2) + 3] = tile;
                    connCount++;
                    break;
                }
                case 11: {
                    // On level index 2 these areas are cleared once and never blink. On other
                    // levels they are recorded so that updateScene() can toggle them.
                    if (Engine.level == 2) {
                        tileMap.fillRect(gx, gy, gw, gh, 0);
                    }
                    else {
                        blinkX[blinkCount] = gx;
                        blinkY[blinkCount] = gy;
                        blinkW[blinkCount] = gw;
                        blinkH[blinkCount] = gh;
                        int first = tileMap.getTileIndex(gx, gy);
                        int second = tileMap.getTileIndex(gx + gw - 1, gy + gh - 1);
                        // The corner tile values are packed as two bytes. updateScene() reads only the
                        // low byte of each, so a value above 255 in the first corner loses its
                        // high bits there.
                        blinkTiles[blinkCount] = (first << 8) | (second & 0xFF);
                        blinkCount++;
                    }
                    break;
                }
                case 3: {
                    // Centre of the region's top-left tile in pixels. For example, with a tile
                    // size of 16 and gx 3, cx is 3 * 16 + 8 = 56.
                    int cx = gx * tileSize + tileSize / 2;
                    int cy = gy * tileSize + tileSize / 2;
                    waypoints[(waypointCount << 1)] = cx;
                    waypoints[(waypointCount << 1) + 1] = cy;
                    waypointCount++;
                    break;
                }
                case 4: {
                    // On level index 2 a trap region serves as an exit instead.
                    if (Engine.level == 2) {
                        addExit(gr);
                        break;
                    }
                    trapState[trapCount] = 0;
                    trapRegion[trapCount] = gr;
                    int off = (gr * 5);
                    short tx = regionData[off++];
                    short ty = regionData[off++];
                    short tw = regionData[off++];
                    short th = regionData[off];
                    // keep a copy of the trap's tiles so it can be redrawn while sliding
                    byte[] img = new byte[tw * th];
                    int cols = tileMap.columns;
                    int di = 0;
                    // sr starts at the row-major index of the top-left tile and advances one map
                    // row per trap row.
                    int sr = tx + ty * cols;
                    for (int yy = 0; yy < th; yy++) {
                        for (int xx = 0; xx < tw; xx++) {
                            img[di++] = tileMap.tileIndices[sr + xx];
                        }
                        sr += cols;
                    }
                    trapImage[trapCount] = img;
                    trapCount++;
                    break;
                }
                case 5: {
                    // Targets start unclaimed. updateScene() claims one the first time the player
                    // triggers it.
                    targetRegion[targetCount] = gr;
                    targetClaimed[targetCount] = 0;
                    targetCount++;
                    break;
                }
                case 2: {
                    byte kind = bytes[1];
                    byte group = bytes[2];
                    // A region one tile wide becomes a vertical line (dir 0), and one tile high
                    // becomes a horizontal line (dir 1). Anything else becomes two diagonals from
                    // its top corners. The second diagonal takes the opposite parity group
                    // (group ^ 1), so the two alternate.
                    if (gw == 1) {
                        queueEvent(kind, group, gr, 0, tileMap.getTileIndex(gx, gy));
                    }
                    else if (gh == 1) {
                        queueEvent(kind, group, gr, 1, tileMap.getTileIndex(gx, gy));
                    }
                    else {
                        queueEvent(kind, group, gr, 3, tileMap.getTileIndex(gx, gy));
                        queueEvent(kind, group ^ 1, gr, 2, tileMap.getTileIndex(gx + gw - 1, gy));
                    }
                    break;
                }
                case 6: {
                    if (Engine.level != 2) {
                        addExit(gr);
                    }
                    break;
                }
                // Each platform region spawns a new Buffer centred on the region's bottom edge.
                // The last two arguments are its left and right pixel bounds.
                case 7: {
                    if (Engine.level != 2) {
                        Buffer buf = new Buffer(8);
                        buf.playAnimation(0);
                        spawnPlatform(buf, tileSize * (gx + gw / 2), tileSize * (gy + gh),
                                tileSize * gx, tileSize * (gx + gw));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Level index 2 starts with every event line cleared, both parity groups written with 0.
        // The queue is then emptied, so the timed toggling in updateScene() never runs there.
        if (Engine.level == 2) {
            parity = 0;
            applyEvents(true);
            parity = 1;
            applyEvents(true);
            eventCount = 0;
        }
        // Each map object gets its stats from its type. Types 53, 54 and 55 spawn the three actor
        // kinds, and any other type is only given stats.
        SpriteData[] entities = tileMap.objects;
        for (int si = 0; si < entities.length; si++) {
            SpriteData spawn = entities[si];
            // Casting to byte keeps only the low 8 bits of the stats value.
            spawn.stats = (byte) GameEngine.lookupStats(spawn.type);
            switch (spawn.type) {
                case 53: {
                    spawnActor(spawn);
                    break;
                }
                case 54: {
                    spawnGroundActor(spawn);
                    spawn.sprite.frameIndex = 1;
                    break;
                }
                case 55: {
                    spawnFlyer(spawn);
                    break;
                }
                default:
                    break;
            }
        }
        goalLocks = 0;
        // The level sound plays on level indices 0 and 1 only.
        if (Engine.level < 2) {
            playSound(8);
        }
        flashUntil = 0;
        updateCamera();
        // Pending input is cleared so a key from the previous level or screen does not act on the
        // first update.
        Engine.keysPressed = 0;
        Engine.lastKey = 0;
        overlayMode = 0;
        phase = 0;
        phaseTimer = 20;
        // The help text must be built before the first updateScene(), because drawHud() reads
        // helpLines while phase is 0.
        buildHelpText();
        updateScene();
    }

    @Override
    protected final void updateScene() {
        // While an overlay is open, gameplay stops. In mode 1, a key that handleKey() does not
        // consume closes the message. In mode 2, a confirm key wakes the engine with 1.
        switch (overlayMode) {
            case 1:
                if (!Engine.handleKey(Engine.lastKey)) {
                    overlayMode = 0;
                }
                return;
            case 2:
                if (Engine.isConfirm(Engine.lastKey)) {
                    Engine.wake(1);
                }
                return;
            default:
                break;
        }
        // The pressed key is read once and cleared, so each press acts on one update only. Held
        // keys are read from keysHeld below.
        int key = Engine.keysPressed;
        Engine.keysPressed = 0;
        Engine.lastKey = 0;
        // Gameplay pauses while an engine message is showing.
        if (Engine.currentMessage != -1) {
            return;
        }
        idleTicks++;
        if (key != 0) idleTicks = 0;
        // direction bits of the held keys
        boolean dirUp = (Engine.keysHeld & 0x10) != 0;
        boolean dirDown = (Engine.keysHeld & 0x20) != 0;
        boolean dirLeft = (Engine.keysHeld & 4) != 0;
        boolean dirRight = (Engine.keysHeld & 8) != 0;
        collide: {
            switch (phase) {
                case 0:
                    // The post-decrement means phase 1 begins on the 22nd call: the timer values
                    // 20 down to 0 each test false, then -1 tests true.
                    if (phaseTimer-- < 0) {
                        phase = 1;
                    }
                    break;
                case 1: {
                    // Energy and time drain every controlled tick and stop at 0, never going
                    // negative.
                    energy = Math.max(0, energy - energyDrain);
                    timeLeft = Math.max(0, timeLeft - timeDrain);
                    playerSprite.dirty = 1;
                    boolean moving = false;
                    if (dirUp && energy > 0) {
                        moving = true;
                        // Moving up is clamped so the sprite's top edge stays at pixel row 0 or
                        // below.
                        y = Math.max(-playerSprite.boundsTop() << 16, y - moveStep);
                        if (facing == 2) facing = 1;
                    }
                    if (dirDown) {
                        moving = true;
                        y += moveStep;
                        if (facing == 2) facing = 1;
                    }
                    if (dirLeft) {
                        moving = true;
                        x -= turnStep;
                        // Pressing left while facing right sets facing 0 and flips the sprite only
                        // when idleTicks is 2, one tick after the press. Holding left while
                        // already flipped sets facing 2. Right mirrors this.
                        if (playerSprite.flip == 0) {
                            facing = 0;
                            if (idleTicks == 2) playerSprite.flip = 1;
                        }
                        else {
                            facing = 2;
                            playerSprite.flip = 1;
                        }
                    }
                    if (dirRight) {
                        moving = true;
                        x += turnStep;
                        if ((playerSprite.flip == 1)) {
                            facing = 0;
                            if (idleTicks == 2) playerSprite.flip = 0;
                        }
                        else {
                            facing = 2;
                            playerSprite.flip = 0;
                        }
                    }
                    // Releasing every direction turns facing 2 into 1.
                    if (!moving && facing == 2) facing = 1;
                    // The player drifts down every tick and never passes worldHeight in pixels.
                    y += scrollSpeed;
                    y = Math.min(y, worldHeight << 16);
                    // Key code 1 fires. A shot goes left when the sprite is flipped, and gains a
                    // downward speed of a fifth of the horizontal speed while the player moves.
                    if (key == 1 && Engine.tick - lastShotTick > bulletDelay) {
                        lastShotTick = Engine.tick;
                        int bulletVx = GameEngine.projectileSpeeds[4];
                        int bulletVy = 0;
                        if (playerSprite.flip == 1) {
                            bulletVx = -bulletVx;
                        }
                        if (moving) bulletVy = Math.abs(bulletVx) / 5;
                        int bulletId = 4;
                        // When facing 0 the shot is bullet type 1 with no horizontal speed, using
                        // projectileSpeeds[1] as its vertical speed (bulletVy).
                        if (facing == 0) {
                            bulletId = 1;
                            bulletVx = 0;
                            bulletVy = GameEngine.projectileSpeeds[1];
                        }
                        soundEvent = 11;
                        spawnProjectile(bulletId, 1, x >> 16, y >> 16, bulletVx, bulletVy);
                    }
                    break;
                }
                case 2:
                    // The respawn waits for phaseTimer 12 to run out, which takes 14 calls. The
                    // player then reappears at the centre of the last claimed target, or at the
                    // level start, with at least 200 energy.
                    if (phaseTimer-- < 0) {
                        flashUntil = 0;
                        int sx;
                        int sy;
                        if (activeTarget != -1) {
                            int off = (targetRegion[activeTarget] * 5);
                            short tx = regionData[off++];
                            short ty = regionData[off++];
                            short tw = regionData[off++];
                            short th = regionData[off];
                            sx = tx + tw / 2;
                            sy = ty + th / 2;
                        }
                        else {
                            sx = Engine.gameLevelStartX[Engine.level];
                            sy = Engine.gameLevelStartY[Engine.level];
                        }
                        x = sx * tileMap.tileSize << 16;
                        y = sy * tileMap.tileSize << 16;
                        phase = 0;
                        phaseTimer = 20;
                        facing = 0;
                        energy = Math.max(200 << 16, energy);
                        buildHelpText();
                    }
                    // The sprite still animates during the respawn, but break collide skips
                    // movement wrapping and every collision check below.
                    playerSprite.playAnimation(facing);
                    playerSprite.update();
                    break collide;
                default:
                    break;
            }
            // x wraps over worldWidth before the player's bounding box is built in pixels.
            x = wrapX(x);
            playerSprite.playAnimation(facing);
            playerSprite.update();
            int pbx = x >> 16;
            int pby = y >> 16;
            int x1 = pbx + playerSprite.boundsLeft();
            int y1 = pby + playerSprite.boundsTop();
            int x2 = pbx + playerSprite.boundsRight() - 1;
            int y2 = pby + playerSprite.boundsBottom() - 1;
            // findHit returns flag bits with a tile index in the low 16 bits. 0xf0000 or 0x100000
            // costs a life, 0x400000 looks up the event line containing the tile, and 0x800000
            // blocks downward movement.
            int mask = tileMap.findHit(x1, y1, x2, y2, true);
            if (mask != 0) {
                if ((mask & 0xf0000) != 0) {
                    onHit();
                }
                else if ((mask & 0x100000) != 0) {
                    onHit();
                }
                else if ((mask & 0x400000) != 0) {
                    int ti = mask & 0xffff;
                    int col = ti % tileMap.columns;
                    int row = ti / tileMap.columns;
                    int hitRegion = -1;
                    // Finds the first region containing the tile's column and row. Only a region
                    // whose kind is an event line supplies an effect.
                    int count = regionData.length / 5;
                    for (int bri = 0; bri < count; bri++) {
                        int off = (bri * 5);
                        short bx = regionData[off++];
                        short by = regionData[off++];
                        short bw = regionData[off++];
                        short bh = regionData[off];
                        if (col >= bx && col < (bx + bw) && row >= by && row < (by + bh)) {
                            hitRegion = bri;
                            break;
                        }
                    }
                    byte effect = -1;
                    if (hitRegion != -1) {
                        int off = (hitRegion * 5) + 4;
                        short type = regionData[off];
                        byte[] bs = Engine.regionKinds[type >>> 8];
                        if ((bs[0]) == 2) {
                            effect = bs[1];
                        }
                    }
                    // Effect 0 costs a life. Effect 1 teleports the player to a waypoint chosen by
                    // randomRange over the waypoint indices.
                    if (effect == 0) {
                        onHit();
                    }
                    else if (effect == 1) {
                        int wp = GameUtil.randomRange(0, waypointCount - 1);
                        x = waypoints[(wp << 1)] << 16;
                        y = waypoints[(wp << 1) + 1] << 16;
                    }
                }
                else if ((mask & 0x800000) != 0) {
                    int ti = mask & 0xffff;
                    int row = ti / tileMap.columns;
                    // The player's y is held at two pixels above the top of the row below the hit
                    // tile. For example, with a tile size of 16 and row 5, that is 16 * 6 - 2 =
                    // 94.
                    int blocker = tileMap.tileSize * (row + 1) - 2;
                    y = Math.min(y, blocker << 16);
                }
            }
            // Projectiles, walkers, ground actors and flyers are checked in that order, and at
            // most one contact is handled per tick. A touched actor takes 1000 damage.
            int ia = hitProjectile(playerSprite, pbx, pby, 6);
            if (ia != -1) {
                onHit();
                killProjectile(ia);
            }
            else {
                ia = hitActor(playerSprite, pbx, pby, false);
                if (ia != -1) {
                    onHit();
                    damageActor(ia, 1000);
                }
                else {
                    ia = hitGroundActor(playerSprite, pbx, pby);
                    if (ia != -1) {
                        onHit();
                        damageGroundActor(ia, 1000);
                    }
                    else {
                        ia = hitFlyer(playerSprite, pbx, pby);
                        if (ia != -1) {
                            onHit();
                            damageFlyer(ia, 1000);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < trapCount; i++) {
            int st = trapState[i];
            int off = (trapRegion[i] * 5);
            short tx = regionData[off++];
            short ty = regionData[off++];
            short tw = regionData[off++];
            short th = regionData[off];
            int ts = tileMap.tileSize;
            // Traps compare against the tile that holds the player's position point, not the
            // bounding box.
            int col = (x >> 16) / ts;
            int row = (y >> 16) / ts;
            switch (st) {
                case 0:
                    // Entering an idle trap starts the slide-in at offset 1.
                    if (GameUtil.pointInRect(col, row, tx, ty, tw, th)) {
                        trapState[i] = 3;
                        trapPhase[i] = 1;
                    }
                    break;
                case 1:
                    // An active trap adds trapRefill to energy each tick, up to 2002. The player
                    // may stand one row below the area without triggering the slide-out, which
                    // starts at offset th - 1.
                    energy = Math.min(2002 << 16, energy + trapRefill);
                    if (!GameUtil.pointInRect(col, row, tx, ty, tw, th + 1)) {
                        trapState[i] = 2;
                        trapPhase[i] = th - 1;
                    }
                    break;
                case 3: {
                    int ph = trapPhase[i];
                    // Each slide step clears the area, then writes the first th - ph saved rows
                    // starting ph rows lower. For example, with th 3, step 1 draws rows 0 and 1 at
                    // ty + 1, step 2 draws row 0 at ty + 2, and then the trap becomes active.
                    tileMap.fillRect(tx, ty, tw, th, 0);
                    tileMap.writeRect(tx, ty + ph, tw, th - ph, trapImage[i]);
                    trapPhase[i]++;
                    if (trapPhase[i] >= th) {
                        trapState[i] = 1;
                    }
                    break;
                }
                case 2: {
                    int ph = trapPhase[i];
                    tileMap.fillRect(tx, ty, tw, th, 0);
                    tileMap.writeRect(tx, ty + ph, tw, th - ph, trapImage[i]);
                    // Sliding out runs the offsets back down to 0, which redraws the full saved
                    // image in place, then the trap returns to idle.
                    trapPhase[i]--;
                    if (trapPhase[i] < 0) {
                        trapState[i] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        for (int pi = 0; pi < exitCount; pi++) {
            // Exits work only while goalLocks is not positive. On level index 1 they also need the
            // level to be marked complete.
            if (goalLocks <= 0 && (Engine.level != 1 || complete)
                    && isTriggered(exitRegions[pi])) {
                nextLevel();
            }
        }
        for (int ti = 0; ti < targetCount; ti++) {
            int claimed = targetClaimed[ti];
            // A target is claimed only once, but activeTarget moves to the most recently claimed
            // one.
            boolean done = isTriggered(targetRegion[ti]);
            if (done && claimed != 1) {
                targetClaimed[ti] = 1;
                activeTarget = ti;
            }
        }
        // Every 30 ticks, type 2 switches light only the random lane and type 1 switches only the
        // stepped lane. Each switch region is filled with its tile when its lane matches and with
        // 0 otherwise.
        int timerSince = Engine.tick - laneTick;
        if (timerSince >= 30) {
            laneTick = Engine.tick;
            randomLane = GameUtil.randomRange(0, 3);
            steppedLane = (steppedLane + laneDir + 4) % 4;
            for (int ci = 0; ci < connCount; ci++) {
                int type = connData[(ci << 2)];
                int lane = connData[(ci << 2) + 1];
                int region = connData[(ci << 2) + 2];
                int tile = connData[(ci << 2) + 3];
                int off = (region * 5);
                short tx = regionData[off++];
                short ty = regionData[off++];
                short tw = regionData[off++];
                short th = regionData[off];
                if (type == 2) {
                    int on = lane == randomLane ? tile : 0;
                    tileMap.fillRect(tx, ty, tw, th, on);
                }
                else if (type == 1) {
                    int on = lane == steppedLane ? tile : 0;
                    tileMap.fillRect(tx, ty, tw, th, on);
                }
            }
        }
        if (eventCount != 0) {
            int dt = Engine.tick - evTimer;
            // After each parity flip, the new group's lines are drawn with their tile values,
            // cleared 5 ticks later, and the other group is drawn at tick 60. Each group is
            // therefore shown for 5 ticks out of every 120.
            if (dt == 5) {
                applyEvents(true);
            }
            else if (dt >= 60) {
                evTimer = Engine.tick;
                parity ^= 1;
                applyEvents(false);
            }
        }
        updateItems();
        updateWalkers();
        updateGroundActors();
        updateFlyers();
        updateShots();
        // Blinking runs when the tick's low two bits are both set, which is every fourth tick.
        if ((Engine.tick & 3) == 3) {
            phaseCounter++;
            // swap the two tile values of each blinking area
            for (int i = 0; i < blinkCount; i++) {
                int cx = blinkX[i];
                int cy = blinkY[i];
                int cw = blinkW[i];
                int ch = blinkH[i];
                int pair = blinkTiles[i];
                // Each step replaces tiles equal to the low byte with the high byte, then swaps
                // the bytes. For example, with corner values 5 and 9, the pair is 0x0509, so tiles
                // 9 become 5 and the pair becomes 0x0905. Next time, tiles 5 become 9.
                int t0 = pair & 0xFF;
                int t1 = (pair >> 8) & 0xFF;
                blinkTiles[i] = (t0 << 8) | (t1 & 0xFF);
                byte rv = (byte) t1;
                byte sv = (byte) t0;
                int cols = tileMap.columns;
                int si = cx + cy * cols;
                for (int yy = 0; yy < ch; yy++) {
                    for (int xx = 0; xx < cw; xx++) {
                        if (tileMap.tileIndices[si + xx] == sv) {
                            tileMap.tileIndices[si + xx] = rv;
                        }
                    }
                    si += cols;
                }
            }
        }
        updateCamera();
    }

    /**
     * Centres the view on the player and picks the flash colour.
     */
    private void updateCamera() {
        cameraX = x >> 16;
        cameraX -= viewWidth / 2;
        // Horizontal wrap: adding worldWidth keeps the modulo non-negative for offsets down to
        // -worldWidth. Vertically the camera is clamped to the map instead.
        cameraX = (cameraX + worldWidth) % worldWidth;
        cameraY = y >> 16;
        cameraY -= viewHeight / 2;
        cameraY = Math.max(0, cameraY);
        // The upper clamp is applied last, so a map shorter than the view gives a negative
        // cameraY.
        cameraY = Math.min(tileMap.viewHeight - viewHeight, cameraY);
        int c = 0;
        if (Engine.tick < flashUntil) {
            c = PALETTE[paletteIndex++ % PALETTE.length];
        }
        fillColor = c;
    }

    private void onHit() {
        // In god mode, during the respawn that a hit started, and once the game is lost, hits
        // neither cost a life nor start the respawn.
        if (invincible || phase == 2 || overlayMode == 2) return;
        soundEvent = 12;
        lives--;
        // The last life opens the loss result in overlay mode 2. Any other hit starts phase 2 with
        // a flash that lasts until the respawn.
        if (lives == 0) {
            showResult(2);
            overlayMode = 2;
            return;
        }
        phase = 2;
        phaseTimer = 12;
        facing = 4;
        if (facing == 0) facing = 3;
        flashUntil = Integer.MAX_VALUE;
    }

    private void buildHelpText() {
        // The help box is 80 percent of the screen width, and the same width is used when
        // drawHud() positions it.
        int tw = GameCanvasBase.screenWidth * 80 / 100;
        StringBuffer sb = new StringBuffer();
        sb.append(GameScreen.labels[30]).append("\n");
        // The text shows the lives left at the time it is built. startLevel() and the respawn
        // rebuild it.
        sb.append(GameScreen.labels[31]).append(" ").append(lives);
        helpLines = TextWrapper.wrap(sb.toString(), tw, 0);
    }

    @Override
    protected final void emitBurst(int dx, int dy) {
        soundEvent = 12;
    }

    @Override
    protected final void updateProjectile(int idx) {
        Buffer e = GameEngine.projectileSprites[idx];
        int ex = GameEngine.projectileX[idx];
        int ey = GameEngine.projectileY[idx];
        int evx = GameEngine.projectileVelX[idx];
        int evy = GameEngine.projectileVelY[idx];
        int kind = GameEngine.projectileType[idx];
        // hitTest receives the projectile's position, velocity and lower-right bounds. Any nonzero
        // mask ends the projectile at the end of this branch by setting its type to 0.
        int mask = hitTest(ex, ey, evx, evy, e.boundsRight(), e.boundsBottom(), 2, 0x1f0000);
        if (mask != 0) {
            if ((mask & 0xf0000) != 0) {
                if ((mask & 0x400000) != 0) {
                    // A projectile whose mask has both 0xf0000 bits and 0x400000 set reverses the
                    // stepped lane's direction.
                    laneDir = -laneDir;
                }
            }
            else if ((mask & 0x100000) != 0) {
                int owner = GameEngine.projectileOwner[idx];
                killProjectile(idx);
                if (owner == 1) {
                    // A player shot on a 0x100000 tile flashes the screen for 2 ticks. With
                    // 0x200000 also set it completes the level, and otherwise it erases the hit
                    // tile.
                    flashUntil = Engine.tick + 2;
                    if ((mask & 0x200000) != 0) {
                        // Completion adds 9999 points. It clears every kind-12 region and claims
                        // the target containing that region's centre as the respawn point. It
                        // disables random-lane switches by zeroing their type, clears both event
                        // groups and empties the queue. Finally it flashes for 40 ticks and shows
                        // the message found by findIndex(3, 9, 0) in overlay mode 1.
                        Engine.score += 9999;
                        complete = true;
                        int count = regionData.length / 5;
                        for (int ri = 0; ri < count; ri++) {
                            int off = (ri * 5);
                            short rx = regionData[off++];
                            short ry = regionData[off++];
                            short rw = regionData[off++];
                            short rh = regionData[off++];
                            int type = regionData[off];
                            byte[] regionKind = Engine.regionKinds[type >>> 8];
                            if ((regionKind[0]) == 12) {
                                tileMap.fillRect(rx, ry, rw, rh, 0);
                                int tx = rx + rw / 2;
                                int ty = ry + rh / 2;
                                int s = -1;
                                for (int ti = 0; ti < targetCount; ti++) {
                                    int toff = (targetRegion[ti] * 5);
                                    short targetX = regionData[toff++];
                                    short targetY = regionData[toff++];
                                    short targetW = regionData[toff++];
                                    short targetH = regionData[toff];
                                    if (GameUtil.pointInRect(tx, ty, targetX, targetY, targetW, targetH)) {
                                        s = ti;
                                        break;
                                    }
                                }
                                if (s != -1) {
                                    targetClaimed[s] = 1;
                                    activeTarget = s;
                                }
                            }
                        }
                        for (int ci = 0; ci < connCount; ci++) {
                            int connKind = connData[(ci << 2)];
                            if (connKind == 2) {
                                connData[(ci << 2)] = 0;
                            }
                        }
                        goalLocks = 0;
                        parity = 0;
                        applyEvents(true);
                        parity = 1;
                        applyEvents(true);
                        eventCount = 0;
                        flashUntil = Engine.tick + 40;
                        int h = Engine.findIndex(3, 9, 0);
                        if (h != -1) {
                            Engine.show(h);
                            overlayMode = 1;
                        }
                    }
                    else {
                        int pos = mask & 0xffff;
                        tileMap.tileIndices[pos] = 0;
                    }
                }
            }
            GameEngine.projectileType[idx] = 0;
            return;
        }
        // Projectiles wrap horizontally like the player but move freely in y.
        GameEngine.projectileX[idx] = GameEngine.wrap(ex + evx, worldWidth);
        GameEngine.projectileY[idx] = ey + evy;
        // Kind 13 homes on the player: its vertical speed becomes the clamped distance to the
        // player's middle. For example, with a base speed of 4 and the target 30 pixels below, vy
        // is 4.
        if (kind == 13) {
            int vy = GameEngine.projectileSpeeds[kind];
            int speed = vy;
            // home in on the player for the first half of its lifetime
            if ((Engine.tick
                    - GameEngine.projectileSpawnTick[idx]) < (GameEngine.projectileLifetimes[kind] / 2)) {
                int ty = (y >> 16) + playerSprite.boundsBottom() / 2;
                ty -= ey + evy;
                // The target is the player's vertical middle. Vertical speed is limited to
                // ±projectileSpeeds[13], so the homing turns no faster than its base speed.
                vy = GameUtil.clamp(ty, -speed, speed);
            }
            GameEngine.projectileVelY[idx] = vy;
        }
    }

    private void queueEvent(int kind, int group, int region, int dir, int value) {
        // Appends one five-int event record. The array holds 30 of them.
        eventData[(eventCount * 5)] = kind;
        eventData[(eventCount * 5) + 1] = group;
        eventData[(eventCount * 5) + 2] = region;
        eventData[(eventCount * 5) + 3] = dir;
        eventData[(eventCount * 5) + 4] = value;
        eventCount++;
    }

    /**
     * Draws or clears the lines of the current parity group only. With reset true each tile is
     * written as 0, and otherwise as the stored value.
     */
    private void applyEvents(boolean reset) {
        for (int i = 0; i < eventCount; i++) {
            int group = eventData[(i * 5) + 1];
            int region = eventData[(i * 5) + 2];
            int dir = eventData[(i * 5) + 3];
            int value = eventData[(i * 5) + 4];
            int off = (region * 5);
            short x = regionData[off++];
            short y = regionData[off++];
            short w = regionData[off++];
            short h = regionData[off];
            if (group == parity) {
                if (reset) value = 0;
                int yy = y;
                int cols = tileMap.columns;
                short len = 0;
                int step = 0;
                // draw a line of tiles: 0 vertical, 1 horizontal, 2 and 3 diagonal
                switch (dir) {
                    // Dir 3 starts at the top-left and steps down-right (cols + 1). Dir 2 starts
                    // at the bottom-left and steps up-right (1 - cols). Dir 1 runs along the top
                    // row and dir 0 down the left column. For example, with 20 columns, dir 3
                    // advances 21 entries per tile.
                    case 3:
                        len = w;
                        step = cols + 1;
                        break;
                    case 2:
                        len = w;
                        step = 1 - cols;
                        yy += h - 1;
                        break;
                    case 1:
                        len = w;
                        step = 1;
                        break;
                    case 0:
                        len = h;
                        step = cols;
                        break;
                    default:
                        break;
                }
                byte[] data = tileMap.tileIndices;
                int pos = x + yy * cols;
                for (int xx2 = 0; xx2 < len; xx2++) {
                    // Tile values are stored as bytes, so only the low 8 bits of value are kept.
                    data[pos] = (byte) value;
                    pos += step;
                }
            }
        }
    }

    private void addExit(int region) {
        // Up to four exits fit in exitRegions.
        exitRegions[exitCount] = region;
        exitCount++;
    }

    private void nextLevel() {
        // Level indices 0 and 1 advance to the next level and restart it. Level index 2 opens the
        // win result instead.
        if (Engine.level < 2) {
            Engine.level++;
            startLevel();
            return;
        }
        showResult(1);
        overlayMode = 2;
    }

    private void showResult(int head) {
        // Builds six result rows: a heading (labels[2] for a win, labels[3] for a loss), a blank
        // row, kills, lives lost, a blank row and the score. The score is then recorded for the
        // current level.
        Engine.lineCount = 0;
        int text = head == 1 ? 2 : 3;
        String label = GameScreen.labels[text];
        Engine.lines[Engine.lineCount] = label;
        Engine.lineValues[Engine.lineCount] = null;
        Engine.lineCount++;
        Engine.lines[Engine.lineCount] = null;
        Engine.lineValues[Engine.lineCount] = null;
        Engine.lineCount++;
        Engine.lines[Engine.lineCount] =
                GameScreen.labels[4];
        Engine.lineValues[Engine.lineCount] = String.valueOf(killCount);
        Engine.lineCount++;
        Engine.lines[Engine.lineCount] =
                GameScreen.labels[7];
        Engine.lineValues[Engine.lineCount] = String.valueOf(10 - lives);
        Engine.lineCount++;
        Engine.lines[Engine.lineCount] = null;
        Engine.lineValues[Engine.lineCount] = null;
        Engine.lineCount++;
        Engine.lines[Engine.lineCount] =
                GameCanvasBase.texts[35];
        Engine.lineValues[Engine.lineCount] = String.valueOf(Engine.score);
        Engine.lineCount++;
        GameScreen.recordScore(Engine.level, Engine.score);
    }

    private void drawSpritePoint(Graphics g, int px, int py, int mapW, int mapH,
            int offX, int offY, int spanW, int spanH) {
        // Convert a world point into minimap space: subtract the view offset (wrapped over
        // worldWidth by difference() for x), skip points outside the span, then scale to the
        // minimap image size.
        px = difference(px, offX);
        py -= offY;
        if (GameUtil.pointInRect(px, py, 0, 0, spanW, spanH)) {
            // Scales by worldWidth and worldHeight, not by the span. For example, with worldWidth
            // 1024 and a 64-pixel image, point 320 lands at 320 * 64 / 1024 = 20.
            g.fillRect(px * mapW / worldWidth, py * mapH / worldHeight, 1, 1);
        }
    }

    private void drawSprites(Graphics g, SpriteData[] list, int count, int mode,
            int mapW, int mapH, int offX, int offY, int spanW, int spanH) {
        for (int i = 0; i < count; i++) {
            SpriteData sprite = list[i];
            // Sprites with state 0 are left off the minimap.
            if (sprite.state == 0) continue;
            // Positions are 16.16 fixed point, so shifting by 16 gives pixels.
            int ex = sprite.posX >> 16;
            int ey = sprite.posY >> 16;
            drawSpritePoint(g, ex, ey, mapW, mapH, offX, offY, spanW, spanH);
        }
    }

    @Override
    protected final void paintWorld() {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // Fills the view area below the HUD, then draws the map shifted down by hudHeight.
        g.setColor(fillColor);
        g.fillRect(0, hudHeight, viewWidth, viewHeight);
        g.translate(0, hudHeight);
        tileMap.draw(cameraX, cameraY);
        g.translate(0, -hudHeight);
        drawItems();
        drawWalkers();
        drawGroundActors();
        drawFlyers();
        drawShots();
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // The camera centres the player horizontally, so the sprite is drawn at the view's centre
        // x. Its screen y is the world y minus cameraY plus hudHeight.
        playerSprite.draw(viewWidth / 2, (y >> 16) - (cameraY - hudHeight));
    }

    @Override
    protected final void paintFrame() {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // Mode 1 draws the HUD and engine view dimmed under a label. Mode 2 draws only the
        // results. Normal play draws the HUD, effects and soft keys.
        switch (overlayMode) {
            case 1:
                drawHud();
                Engine.render();
                GameUtil.dimScreen(0, 0);
                GameUtil.drawLabel(GameCanvasBase.texts[32],
                        GameCanvasBase.texts[53]);
                return;
            case 2:
                Engine.drawResults();
                GameUtil.drawLabel(GameCanvasBase.texts[32], null);
                return;
            default:
                drawHud();
                Engine.updateEffects();
                drawSoftKeys();
                return;
        }
    }

    @Override
    protected final void drawHud() {
        int w = GameCanvasBase.screenWidth;
        int h = GameCanvasBase.screenHeight;
        Graphics g = GMIDlet.graphics;
        g.setColor(0);
        // HUD layout from the top: a tiled strip, the score line, the panel with the minimap and
        // the energy and time readouts, a title line and a second tiled strip.
        g.fillRect(0, 0, viewWidth, hudHeight);
        Image main = GMIDlet.images[1];
        int mainH = main.getHeight();
        GameUtil.drawTiledRect(0, 0, w, mainH, main);
        g.setClip(0, 0, w, h);
        int y = mainH;
        int th = TextRenderer.lineHeight(0);
        TextRenderer.drawText(0, GameScreen.labels[32], w / 2 - 4, y,
                Graphics.TOP | Graphics.RIGHT);
        TextRenderer.drawNumber(0, Engine.score, w / 2 + 4, y, Graphics.TOP | Graphics.LEFT);
        y += th + 4;
        int panelW = w / 3;
        Image panel = GMIDlet.images[3];
        Image buttons = GMIDlet.images[4];
        int barH = panel.getHeight();
        int barW = panel.getWidth();
        int panelX = w / 2 - panelW / 2;
        // The panel image ends at panelX and the button image starts at panelX + panelW.
        g.drawImage(panel, panelX, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(buttons, panelX + panelW, y, Graphics.TOP | Graphics.LEFT);
        // minimap area inside the panel frame
        int miniH = barH - 2;
        int miniW = panelW - 2;
        int miniY = y + 1;
        int miniX = panelX + 1;
        Image bg = bgImage;
        int bgW = bg.getWidth();
        int bgH = bg.getHeight();
        // The player's position scaled into minimap image pixels. The window is centred on it
        // horizontally and starts at most half its height above it, never above row 0.
        int viewX = (this.x >> 16) * bgW / worldWidth;
        int viewY = (this.y >> 16) * bgH / worldHeight;
        int dstX = miniX;
        int srcY = Math.max(0, viewY - miniH / 2);
        int srcX = viewX - miniW / 2;
        int remainW = miniW;
        // offX and offY are the world pixel origin of the minimap window, and spanW and spanH are
        // the world size it covers. drawSpritePoint() uses them to map and cull points.
        int offX = (srcX + bgW) % bgW * worldWidth / bgW;
        int offY = srcY * worldHeight / bgH;
        int spanW = miniW * worldWidth / bgW;
        int spanH = miniH * worldHeight / bgH;
        int drawH = Math.min(miniH, bgH - srcY);
        // the map wraps horizontally, so the minimap may need up to three pieces
        if (srcX < 0) {
            int sw = -srcX;
            GameUtil.drawRegionAt(g, bg, bgW - sw, srcY, sw, drawH, dstX, miniY,
                    Graphics.TOP | Graphics.LEFT);
            dstX += sw;
            srcX = 0;
            remainW -= sw;
        }
        int sw = Math.min(remainW, bgW - srcX);
        GameUtil.drawRegionAt(g, bg, srcX, srcY, sw, drawH, dstX, miniY,
                Graphics.TOP | Graphics.LEFT);
        int restW = remainW - sw;
        int restX = dstX + sw;
        if (miniW > 0) {
            GameUtil.drawRegionAt(g, bg, 0, srcY, restW, drawH, restX, miniY,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        g.translate(miniX, miniY);
        g.setColor(0xffffff);
        // The player is a white dot, and every actor list is drawn in grey.
        drawSpritePoint(g, this.x >> 16, this.y >> 16, bgW, bgH, offX, offY, spanW, spanH);
        g.setColor(0xb9b9b9);
        drawSprites(g, actors, actorCount, 0, bgW, bgH, offX, offY, spanW, spanH);
        drawSprites(g, groundActors, groundActorCount, 0, bgW, bgH, offX, offY, spanW, spanH);
        drawSprites(g, flyers, flyerCount, 0, bgW, bgH, offX, offY, spanW, spanH);
        g.translate(-miniX, -miniY);
        g.setClip(0, 0, w, h);
        // The energy readout is centred at textX and the time readout at the mirrored position w -
        // textX.
        int textX = (panelW - barW) / 2;
        TextRenderer.drawText(0, GameScreen.labels[34], textX, y, Graphics.TOP | Graphics.HCENTER);
        TextRenderer.drawNumber(0, energy >> 16, textX, y + th, Graphics.TOP | Graphics.HCENTER);
        textX = w - textX;
        TextRenderer.drawText(0, GameScreen.labels[33], textX, y, Graphics.TOP | Graphics.HCENTER);
        TextRenderer.drawNumber(0, timeLeft >> 16, textX, y + th, Graphics.TOP | Graphics.HCENTER);
        y += barH;
        TextRenderer.drawText(0, "NAVATRON", w / 2, y, Graphics.TOP | Graphics.HCENTER);
        GameUtil.drawTiledRect(0, y + th, w, mainH, GMIDlet.images[2]);
        // During the start pause, the wrapped help lines are drawn centred in a framed box raised
        // two lines above the screen's middle.
        if (phase == 0) {
            int tw = GameCanvasBase.screenWidth * 80 / 100;
            int lh = TextRenderer.lineHeight(0);
            int th2 = lh * helpLines.length;
            int x = (w - tw) / 2;
            int ty = (h - th2) / 2 - lh * 2;
            Engine.drawFrameSprites(x, ty, tw, th2);
            g.setClip(0, 0, w, h);
            for (int i = 0; i < helpLines.length; i++) {
                TextRenderer.drawText(0, helpLines[i], w / 2, ty, Graphics.TOP | Graphics.HCENTER);
                ty += lh;
            }
        }
    }

    @Override
    protected final void prepareMap(boolean on) {
        if (!on) {
            tileMap.bgImage = null;
            tileMap.release();
        }
    }
}
