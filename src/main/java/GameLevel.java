import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel extends GameEngine {
    private static final int[] PALETTE = new int[] {
        16492722, 13041046, 15961067, 9633230, 10468348, 9041642,
        16487119, 9230586, 16492468, 16487119, 14743944, 16310920
    };
    private int fillColor;
    private int randIndex;
    private int flashUntil;
    private short[] regionData;
    private int phase;
    private int phaseTimer;
    private int facing;
    private int idleTicks;
    private int lastTickTime;
    private int energy;
    private int timeLeft;
    private int lives;
    private String[] statusLines;
    private Image bgImage;
    private int bulletDelay = 4;
    private int scrollSpeed;
    private int moveStep;
    private int turnStep;
    private int gravity;
    private int fallSpeed;
    private int drainRate;
    private int[] connData = new int[128];
    private int connCount;
    private int laneA;
    private int laneB;
    private int laneDir;
    private int moveTimer;
    private int[] trapState = new int[2];
    private int[] trapTile = new int[2];
    private byte[][] trapImage = new byte[2][];
    private int[] trapPhase = new int[2];
    private int trapCount;
    private int[] eventData = new int[150];
    private int eventCount;
    private int parity;
    private int evTimer;
    private int[] waypoints = new int[16];
    private int waypointCount;
    private int[] localTarget = new int[4];
    private int[] targetTile = new int[4];
    private int targetCount;
    private int activeTarget = -1;
    private int[] exitTiles = new int[4];
    private int exitCount;
    private boolean complete;
    private static int[] fillX = new int[16];
    private static int[] fillY = new int[16];
    private static int[] fillW = new int[16];
    private static int[] fillH = new int[16];
    private static int[] fillTiles = new int[16];
    private int fillCount;
    private int phaseCounter;

    @Override
    protected final void initState() {
        super.initState();
        effectId = 4;
    }

    @Override
    protected final boolean isIdle() {
        return state == 0;
    }

    @Override
    public final void onKey(int keyCode) {
        switch (keyCode) {
            case 34:
                godMode = !godMode;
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
    protected final void loadLevel() {
        godMode = false;
        Engine.resetEffects();
        int label = TextRenderer.lineHeight(0);
        hudHeight = (GMIDlet.images[1].getHeight() << 1) + (label + 4) + GMIDlet.images[3]
                .getHeight() + label;
        screenWidth = GameCanvasBase.screenWidth;
        viewHeight = GameCanvasBase.screenHeight - hudHeight;
        int levelIdx = Engine.frameCounter;
        Engine.resetEffects();
        int mapIdx = Engine.spriteIds[levelIdx];
        map = TileMap.loadArea(mapIdx);
        TileMap.syncBgCache();
        map.setDrawArea(screenWidth, viewHeight, 2, 1);
        wrapWidth = map.viewWidth / 2;
        mapViewHeight = map.viewHeight;
        regionData = map.regionData;
        laneDir = -1;
        fillColor = 1052688;
        bgImage = GameUtil.loadImage(mapIdx + 0);
        setFocus(true);
        Engine.bgFrame = 0;
        int worldIdx = Engine.bgFrame;
        // Percent values become 16.16 fixed point. For example, 50 gives 50 * 65536 / 100 = 32768,
        // which is half a pixel per tick.
        scrollSpeed = (Engine.tileLeft[worldIdx] << 16) / 100;
        moveStep = (Engine.tileTop[worldIdx] << 16) / 100;
        turnStep = (Engine.tileRight[worldIdx] << 16) / 100;
        // Fixed-point per-tick rates. 39321 (0.6) is taken from timeLeft, fallSpeed (20.0) is
        // added to energy inside an active trap, and drainRate 13107 (0.2) is taken from energy.
        gravity = 65536 * 3 / 5;
        fallSpeed = 65536 * 20;
        drainRate = 65536 / 5;
        phase = 0;
        phaseTimer = 20;
        // Positions are world pixels in 16.16 fixed point, starting at the level's spawn tile.
        playerX = Engine.spriteX[Engine.frameCounter] * map.tileSize << 16;
        playerY = Engine.spriteY[Engine.frameCounter] * map.tileSize << 16;
        facing = 0;
        player = Buffer.pool[1];
        player.side = 0;
        player.frame = 0;
        lives = 10;
        energy = 100 << 16;
        timeLeft = 9999 << 16;
        // Level index 2, or god mode, starts with 9999 energy, so the upward move is never blocked
        // by running out.
        if (godMode || Engine.frameCounter == 2) {
            energy = 9999 << 16;
        }
        flashBuf = Buffer.pool[3];
        flashBuf.setAnim(0);
        hitBuf = Buffer.pool[4];
        hitBuf.setAnim(0);
        effectBuf = new Buffer(4);
        effectBuf.setAnim(1);
        deathBuf = Buffer.pool[7];
        deathBuf.setAnim(0);
        exitBuf = Buffer.pool[4];
        exitBuf.setAnim(0);
        activeTarget = -1;
        targetCount = 0;
        connCount = 0;
        moveTimer = -30;
        eventCount = 0;
        evTimer = -60;
        waypointCount = 0;
        trapCount = 0;
        targetCount = 0;
        exitCount = 0;
        complete = false;
        auxCount = 0;
        godTimer = 0;
        farCount = 0;
        midCount = 0;
        nearCount = 0;
        fillCount = 0;
        int gridW = map.tileSize;
        // each region is five shorts: x, y, width, height, type
        int cells = regionData.length / 5;
        for (int gr = 0; gr < cells; gr++) {
            int ga = gr * 5;
            short gx = regionData[ga++];
            short gy = regionData[ga++];
            short gw = regionData[ga++];
            short gh = regionData[ga++];
            int gt = regionData[ga];
            byte[] bytes = Engine.soundData[gt >>> 8];
            switch (bytes[0]) {
                case 1: {
                    byte b0 = bytes[1];
                    byte b1 = bytes[2];
                    int target = map.getTileIndex(gx, gy);
                    // Each connector takes four ints: kind (b0 + 1), lane number, region index and
                    // the tile drawn when lit. The array holds 128 ints, so at most 32 connectors
                    // fit.
                    connData[(connCount << 2)] = (b0 + 1);
                    connData[(connCount << 2) + 1] = b1;
                    connData[(connCount << 2) + 2] = gr;
                    connData[(connCount << 2) + 3] = target;
                    connCount++;
                    break;
                }
                case 11: {
                    // On level index 2 these areas are cleared once and never blink. On other
                    // levels they are recorded so that update() can toggle them.
                    if (Engine.frameCounter == 2) {
                        map.fillRect(gx, gy, gw, gh, 0);
                    }
                    else {
                        fillX[fillCount] = gx;
                        fillY[fillCount] = gy;
                        fillW[fillCount] = gw;
                        fillH[fillCount] = gh;
                        int first = map.getTileIndex(gx, gy);
                        int second = map.getTileIndex(gx + gw - 1, gy + gh - 1);
                        // The corner tile values are packed as two bytes. update() reads only the
                        // low byte of each, so a value above 255 in the first corner loses its
                        // high bits there.
                        fillTiles[fillCount] = (first << 8) | (second & 0xFF);
                        fillCount++;
                    }
                    break;
                }
                case 3: {
                    int cx = gx * gridW + gridW / 2;
                    int cy = gy * gridW + gridW / 2;
                    waypoints[(waypointCount << 1)] = cx;
                    waypoints[(waypointCount << 1) + 1] = cy;
                    waypointCount++;
                    break;
                }
                case 4: {
                    // On level index 2 a type-4 region acts as an exit trigger instead of a
                    // sliding trap.
                    if (Engine.frameCounter == 2) {
                        addTrigger(gr);
                        break;
                    }
                    int fidx = gr;
                    trapState[trapCount] = 0;
                    trapTile[trapCount] = fidx;
                    int off = (fidx * 5);
                    short tx = regionData[off++];
                    short ty = regionData[off++];
                    short tw = regionData[off++];
                    short th = regionData[off];
                    // keep a copy of the trap's tiles so it can be redrawn while sliding
                    byte[] img = new byte[tw * th];
                    TileMap src = map;
                    byte[] dst = img;
                    short rh = th;
                    short rw = tw;
                    short ry = ty;
                    short rx = tx;
                    int cols = src.columns;
                    int di = 0;
                    int sr = (rx) + ((ry) * cols);
                    for (int yy = 0; yy < rh; yy++) {
                        for (int xx = 0; xx < rw; xx++) {
                            dst[di++] = src.tileIndices[sr + xx];
                        }
                        sr += cols;
                    }
                    trapImage[trapCount] = img;
                    trapCount++;
                    break;
                }
                case 5: {
                    int fidx = gr;
                    targetTile[targetCount] = fidx;
                    targetCount++;
                    break;
                }
                case 2: {
                    byte b0 = bytes[1];
                    byte b1 = bytes[2];
                    // A region one tile wide becomes a vertical line (dir 0), and one tile high
                    // becomes a horizontal line (dir 1). Anything else becomes two diagonals from
                    // its top corners. The second diagonal takes the opposite parity group (b1 ^
                    // 1), so the two alternate.
                    if (gw == 1) {
                        queueEvent(b0, b1, gr, 0, map.getTileIndex(gx, gy));
                    }
                    else if (gh == 1) {
                        queueEvent(b0, b1, gr, 1, map.getTileIndex(gx, gy));
                    }
                    else {
                        queueEvent(b0, b1, gr, 3, map.getTileIndex(gx, gy));
                        queueEvent(b0, b1 ^ 1, gr, 2, map.getTileIndex(gx + gw - 1, gy));
                    }
                    break;
                }
                case 6: {
                    if (Engine.frameCounter != 2) {
                        addTrigger(gr);
                    }
                    break;
                }
                case 7: {
                    if (Engine.frameCounter != 2) {
                        Buffer buf = new Buffer(8);
                        buf.setAnim(0);
                        addFx(buf, gridW * (gx + gw / 2), gridW * (gy + gh), gridW * gx, gridW * (gx + gw));
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Level index 2 starts with every event line cleared, both parity groups written with 0.
        // The queue is then emptied, so the timed toggling in update() never runs there.
        if (Engine.frameCounter == 2) {
            parity = 0;
            applyEvents(true);
            parity = 1;
            applyEvents(true);
            eventCount = 0;
        }
        SpriteData[] entities = map.records;
        for (int si = 0; si < entities.length; si++) {
            SpriteData spawn = entities[si];
            spawn.colorA = (byte) GameEngine.lookupFrame(spawn.type);
            switch (spawn.type) {
                case 53: {
                    initSpriteA(spawn);
                    break;
                }
                case 54: {
                    initSpriteB(spawn);
                    spawn.spriteRef.frame = 1;
                    break;
                }
                case 55: {
                    initSpriteC(spawn);
                    break;
                }
                default:
                    break;
            }
        }
        godTimer = 0;
        // The sound plays only on the first two levels.
        if (Engine.frameCounter < 2) {
            playSound(8);
        }
        flashUntil = 0;
        updateCamera();
        Engine.lastKeyCode = 0;
        Engine.pendingKey = 0;
        state = 0;
        phase = 0;
        phaseTimer = 20;
        buildHelpText();
        update();
    }

    @Override
    protected final void update() {
        switch (state) {
            case 1:
                // State 1 is a dialog that holds until handleKey returns false. State 2 is the
                // result screen, which waits for a confirm key. Neither advances gameplay.
                if (!Engine.handleKey(Engine.pendingKey)) {
                    state = 0;
                }
                return;
            case 2:
                if (Engine.isConfirmKey(Engine.pendingKey)) {
                    Engine.resume(1);
                }
                return;
            default:
                break;
        }
        int key = Engine.lastKeyCode;
        Engine.lastKeyCode = 0;
        Engine.pendingKey = 0;
        // While a menu is open, the key is consumed but the world is frozen.
        if (Engine.currentMenu != -1) {
            return;
        }
        int firePress = key;
        idleTicks++;
        if (firePress != 0) idleTicks = 0;
        // direction bits of the held keys
        boolean dirUp = (Engine.keyStates & 0x10) != 0;
        boolean dirDown = (Engine.keyStates & 0x20) != 0;
        boolean dirLeft = (Engine.keyStates & 4) != 0;
        boolean dirRight = (Engine.keyStates & 8) != 0;
        // The labelled block lets phase 2 (the respawn countdown) break out past clamping, tile
        // collision and item probes. Traps, timers and the camera still update below.
        collide: {
            switch (phase) {
                case 0:
                    // Phase 0 shows the help box. It lasts until the timer passes below zero, so
                    // 20 gives 22 ticks.
                    if (phaseTimer-- < 0) {
                        phase = 1;
                    }
                    break;
                case 1: {
                    // Both meters floor at 0. Upward movement needs energy, but downward and
                    // sideways movement do not.
                    energy = Math.max(0, energy - drainRate);
                    timeLeft = Math.max(0, timeLeft - gravity);
                    player.dirty = 1;
                    boolean moving = false;
                    if (dirUp && energy > 0) {
                        moving = true;
                        // Upward movement stops where the sprite's top bound would go above world
                        // y 0.
                        playerY = Math.max(-player.boundY() << 16, playerY - moveStep);
                        if (facing == 2) facing = 1;
                    }
                    if (dirDown) {
                        moving = true;
                        playerY += moveStep;
                        if (facing == 2) facing = 1;
                    }
                    if (dirLeft) {
                        moving = true;
                        playerX -= turnStep;
                        // Pressing against the current side sets facing 2 (turning). Pressing
                        // along it keeps facing 0 and flips the side only on the second idle tick
                        // after a key press.
                        if (player.side == 0) {
                            facing = 0;
                            if (idleTicks == 2) player.side = 1;
                        }
                        else {
                            facing = 2;
                            player.side = 1;
                        }
                    }
                    if (dirRight) {
                        moving = true;
                        playerX += turnStep;
                        if ((player.side == 1)) {
                            facing = 0;
                            if (idleTicks == 2) player.side = 0;
                        }
                        else {
                            facing = 2;
                            player.side = 0;
                        }
                    }
                    if (!moving && facing == 2) facing = 1;
                    // A constant downward drift applies every tick, capped at the bottom of the
                    // map view.
                    playerY += scrollSpeed;
                    playerY = Math.min(playerY, mapViewHeight << 16);
                    // Firing needs key code 1 and more than bulletDelay clock ticks since the last
                    // shot.
                    if (firePress == 1 && Engine.clocktimer - lastTickTime > bulletDelay) {
                        lastTickTime = Engine.clocktimer;
                        int bulletSpeed = GameEngine.speedTable[4];
                        int spread = 0;
                        if (player.side == 1) {
                            bulletSpeed = -bulletSpeed;
                        }
                        if (moving) spread = Math.abs(bulletSpeed) / 5;
                        int bulletId = 4;
                        // When facing 0 the shot is bullet type 1 with no horizontal speed, using
                        // speedTable[1] as its spread value.
                        if (facing == 0) {
                            bulletId = 1;
                            bulletSpeed = 0;
                            spread = GameEngine.speedTable[1];
                        }
                        effectId = 11;
                        spawnBullet(bulletId, 1, playerX >> 16, playerY >> 16, bulletSpeed, spread);
                    }
                    break;
                }
                case 2:
                    // After the countdown, the player respawns at the centre of the most recently
                    // reached target region, or at the level spawn if none has been reached.
                    // Energy is topped up to at least 200.
                    if (phaseTimer-- < 0) {
                        flashUntil = 0;
                        int sx;
                        int sy;
                        if (activeTarget != -1) {
                            int off = (targetTile[activeTarget] * 5);
                            short tx = regionData[off++];
                            short ty = regionData[off++];
                            short tw = regionData[off++];
                            short th = regionData[off];
                            sx = tx + tw / 2;
                            sy = ty + th / 2;
                        }
                        else {
                            sx = Engine.spriteX[Engine.frameCounter];
                            sy = Engine.spriteY[Engine.frameCounter];
                        }
                        playerX = sx * map.tileSize << 16;
                        playerY = sy * map.tileSize << 16;
                        phase = 0;
                        phaseTimer = 20;
                        facing = 0;
                        energy = Math.max(200 << 16, energy);
                        buildHelpText();
                    }
                    player.setAnim(facing);
                    player.update();
                    break collide;
                default:
                    break;
            }
            playerX = clampX(playerX);
            player.setAnim(facing);
            player.update();
            int pbx = playerX >> 16;
            int pby = playerY >> 16;
            int x1 = pbx + player.boundX();
            int y1 = pby + player.boundY();
            int x2 = pbx + player.boundW() - 1;
            int y2 = pby + player.boundH() - 1;
            // findHit packs flags in the high bits and the hit tile index in the low 16 bits.
            int mask = map.findHit(x1, y1, x2, y2, true);
            if (mask != 0) {
                if ((mask & 0xf0000) != 0) {
                    onHit();
                }
                else if ((mask & 0x100000) != 0) {
                    onHit();
                }
                else if ((mask & 0x400000) != 0) {
                    // Recover the tile's column and row, then find the first region containing it.
                    // A kind-2 region's value byte decides the result: 0 kills, 1 teleports to a
                    // random waypoint.
                    int ti = mask & 0xffff;
                    int px = ti % map.columns;
                    int py = ti / map.columns;
                    int bi = -1;
                    int count = regionData.length / 5;
                    for (int bri = 0; bri < count; bri++) {
                        int off = (bri * 5);
                        short bx = regionData[off++];
                        short by = regionData[off++];
                        short bw = regionData[off++];
                        short bh = regionData[off];
                        if (px >= bx && px < (bx + bw) && py >= by && py < (by + bh)) {
                            bi = bri;
                            break;
                        }
                    }
                    byte bv = -1;
                    if (bi != -1) {
                        int off = (bi * 5) + 4;
                        short tile = regionData[off];
                        byte[] bs = Engine.soundData[tile >>> 8];
                        if ((bs[0]) == 2) {
                            bv = bs[1];
                        }
                    }
                    if (bv == 0) {
                        onHit();
                    }
                    else if (bv == 1) {
                        // randomRange is given 0 to waypointCount - 1, so this branch expects at
                        // least one waypoint region.
                        int wp = GameUtil.randomRange(0, waypointCount - 1);
                        playerX = waypoints[(wp << 1)] << 16;
                        playerY = waypoints[(wp << 1) + 1] << 16;
                    }
                }
                else if ((mask & 0x800000) != 0) {
                    int ti = mask & 0xffff;
                    int row = ti / map.columns;
                    // This limits the player to 2 px above the bottom of the hit tile's row. For
                    // example, with tileSize 16 and row 3 the limit is 16 * 4 - 2 = 62.
                    int blocker = map.tileSize * (row + 1) - 2;
                    playerY = Math.min(playerY, blocker << 16);
                }
            }
            // Item probes are tried in order, and only the first hit is acted on each tick.
            int ia = probeA(player, pbx, pby, 6);
            if (ia != -1) {
                onHit();
                removeItem(ia);
            }
            else {
                ia = probeB(player, pbx, pby, false);
                if (ia != -1) {
                    onHit();
                    grabItem(ia, 1000);
                }
                else {
                    ia = probeC(player, pbx, pby);
                    if (ia != -1) {
                        onHit();
                        pressItem(ia, 1000);
                    }
                    else {
                        ia = probeD(player, pbx, pby);
                        if (ia != -1) {
                            onHit();
                            touchItem(ia, 1000);
                        }
                    }
                }
            }
        }
        // Trap states: 0 waiting, 3 sliding in, 1 active, 2 sliding out. Tile position is taken
        // from the player's top-left fixed-point origin.
        for (int i = 0; i < trapCount; i++) {
            int ti = i;
            int st = trapState[ti];
            int off = (trapTile[ti] * 5);
            short tx = regionData[off++];
            short ty = regionData[off++];
            short tw = regionData[off++];
            short th = regionData[off];
            int ts = map.tileSize;
            int col = (playerX >> 16) / ts;
            int row = (playerY >> 16) / ts;
            switch (st) {
                case 0:
                    if (GameUtil.inRect(col, row, tx, ty, tw, th)) {
                        // Entry starts the slide-in at offset 1. State 3 then counts the offset up
                        // to th before the trap becomes active.
                        trapState[ti] = 3;
                        trapPhase[ti] = 1;
                    }
                    break;
                case 1:
                    // While active, the trap refills energy by 20 per tick, up to 2002. Leaving is
                    // tested against the rect plus one row below, so standing just under the trap
                    // keeps it active.
                    energy = Math.min(2002 << 16, energy + fallSpeed);
                    if (!GameUtil.inRect(col, row, tx, ty, tw, th + 1)) {
                        trapState[ti] = 2;
                        trapPhase[ti] = th - 1;
                    }
                    break;
                case 3: {
                    int ph = trapPhase[ti];
                    map.fillRect(tx, ty, tw, th, 0);
                    // The stored image is drawn shifted down by ph rows, and only its top th - ph
                    // rows are written. At ph 0 the trap is complete, and at ph th nothing of it
                    // shows.
                    map.writeRect(tx, ty + ph, tw, th - ph, trapImage[ti]);
                    trapPhase[ti]++;
                    if (trapPhase[ti] == th) {
                        trapState[ti] = 1;
                    }
                    break;
                }
                case 2: {
                    int ph = trapPhase[ti];
                    map.fillRect(tx, ty, tw, th, 0);
                    map.writeRect(tx, ty + ph, tw, th - ph, trapImage[ti]);
                    trapPhase[ti]--;
                    if (trapPhase[ti] < 0) {
                        trapState[ti] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        for (int pi = 0; pi < exitCount; pi++) {
            // Exits work only while godTimer is not positive. On level index 1 they also need the
            // level to be marked complete.
            if (godTimer <= 0 && (Engine.frameCounter != 1 || complete) && isTriggered(exitTiles[pi])) {
                nextLevel();
            }
        }
        for (int ti = 0; ti < targetCount; ti++) {
            int locked = localTarget[ti];
            boolean done = isTriggered(targetTile[ti]);
            // Each target is claimed once. The latest claim becomes the respawn point.
            if (done && locked != 1) {
                localTarget[ti] = 1;
                activeTarget = ti;
            }
        }
        int timerSince = Engine.clocktimer - moveTimer;
        // Every 30 clock ticks, kind-2 connectors light the lane picked at random, and kind-1
        // connectors light the lane stepped by laneDir.
        if (timerSince >= 30) {
            moveTimer = Engine.clocktimer;
            laneA = GameUtil.randomRange(0, 3);
            // Adding 4 before the modulo keeps the result in 0..3 when laneDir is -1. For example,
            // (0 - 1 + 4) % 4 = 3.
            laneB = (laneB + laneDir + 4) % 4;
            for (int ci = 0; ci < connCount; ci++) {
                int type = connData[(ci << 2)];
                int dir = connData[(ci << 2) + 1];
                int target = connData[(ci << 2) + 2];
                int tile = connData[(ci << 2) + 3];
                int off = (target * 5);
                short tx = regionData[off++];
                short ty = regionData[off++];
                short tw = regionData[off++];
                short th = regionData[off];
                if (type == 2) {
                    int on = dir == laneA ? tile : 0;
                    map.fillRect(tx, ty, tw, th, on);
                }
                else if (type == 1) {
                    int on = dir == laneB ? tile : 0;
                    map.fillRect(tx, ty, tw, th, on);
                }
            }
        }
        if (eventCount != 0) {
            // Five ticks after a toggle, all lines of the current parity are cleared. At 60 ticks
            // the parity flips and that group is drawn. Both tests use exact differences from
            // evTimer.
            int dt = Engine.clocktimer - evTimer;
            if (dt == 5) {
                applyEvents(true);
            }
            else if (dt >= 60) {
                evTimer = Engine.clocktimer;
                parity ^= 1;
                applyEvents(false);
            }
        }
        updatePlatforms();
        updateMovers();
        updateLanes();
        updateDoors();
        updateTriggers();
        // Blinking areas toggle once every 4 clock ticks.
        if ((Engine.clocktimer & 3) == 3) {
            phaseCounter++;
            // swap the two tile values of each blinking area
            for (int i = 0; i < fillCount; i++) {
                int cx = fillX[i];
                int cy = fillY[i];
                int cw = fillW[i];
                int ch = fillH[i];
                int pair = fillTiles[i];
                int t0 = pair & 0xFF;
                int t1 = (pair >> 8) & 0xFF;
                // The two bytes swap each time, so every toggle turns tiles matching the low value
                // into the high value. The next toggle reverses this. Other tiles in the area are
                // left unchanged.
                fillTiles[i] = (t0 << 8) | (t1 & 0xFF);
                TileMap src = map;
                byte rv = (byte) t1;
                byte sv = (byte) t0;
                int rh = ch;
                int rw = cw;
                int ry = cy;
                int rx = cx;
                int cols = src.columns;
                int si = (rx) + ((ry) * cols);
                for (int yy = 0; yy < rh; yy++) {
                    for (int xx = 0; xx < rw; xx++) {
                        if (src.tileIndices[si + xx] == sv) {
                            src.tileIndices[si + xx] = rv;
                        }
                    }
                    si += cols;
                }
            }
        }
        updateCamera();
    }

    private void updateCamera() {
        cameraX = playerX >> 16;
        cameraX -= screenWidth / 2;
        // Horizontal wrap: adding wrapWidth keeps the modulo non-negative for offsets down to
        // -wrapWidth. Vertically the camera is clamped to the map instead.
        cameraX = (cameraX + wrapWidth) % wrapWidth;
        cameraY = playerY >> 16;
        cameraY -= viewHeight / 2;
        cameraY = Math.max(0, cameraY);
        cameraY = Math.min(map.viewHeight - viewHeight, cameraY);
        int c = 0;
        // While flashing, the background cycles through PALETTE every frame. Otherwise it is
        // black.
        if (Engine.clocktimer < flashUntil) {
            c = PALETTE[randIndex++ % PALETTE.length];
        }
        fillColor = c;
    }

    private void onHit() {
        // In god mode, hits neither cost a life nor start the respawn.
        if (godMode) return;
        effectId = 12;
        lives--;
        // Losing the last of 10 lives ends the game with the failure result (head 2).
        if (lives == 0) {
            showResult(2);
            state = 2;
            return;
        }
        phase = 2;
        phaseTimer = 12;
        facing = 4;
        if (facing == 0) facing = 3;
        // The maximum int keeps the flash running until the respawn in phase 2 resets flashUntil
        // to 0.
        flashUntil = 0x7fffffff;
    }

    private void buildHelpText() {
        int tw = GameCanvasBase.screenWidth * 80 / 100;
        StringBuffer sb = new StringBuffer();
        sb.append(GameScreen.labels[30]).append("\n");
        sb.append(GameScreen.labels[31]).append(" ").append(lives);
        statusLines = TextWrapper.wrap(sb.toString(), tw, 0);
    }

    @Override
    protected final void onCollide(int dx, int dy) {
        effectId = 12;
    }

    @Override
    protected final void updateEnemy(int idx) {
        Buffer e = GameEngine.enemies[idx];
        int ex = GameEngine.enemyX[idx];
        int ey = GameEngine.enemyY[idx];
        int evx = GameEngine.enemyVx[idx];
        int evy = GameEngine.enemyVy[idx];
        int kind = GameEngine.enemyState[idx];
        // Flag bits 0x1f0000 are passed to hitTest. The low 16 bits of the returned mask are a
        // tile index.
        int mask = hitTest(ex, ey, evx, evy, e.boundW(), e.boundH(), 2, 0x1f0000);
        if (mask != 0) {
            if ((mask & 0xf0000) != 0) {
                if ((mask & 0x400000) != 0) {
                    laneDir = -laneDir;
                }
            }
            else if ((mask & 0x100000) != 0) {
                int flag = GameEngine.enemyFlag[idx];
                removeItem(idx);
                if (flag == 1) {
                    flashUntil = Engine.clocktimer + 2;
                    // Hitting a tile with 0x200000 completes the level: 9999 points are added,
                    // kind-12 regions are cleared, a target under each one is claimed, random-lane
                    // connectors are disabled, and all event lines are cleared for good.
                    if ((mask & 0x200000) != 0) {
                        Engine.score += 9999;
                        complete = true;
                        int count = regionData.length / 5;
                        for (int ri = 0; ri < count; ri++) {
                            int off = (ri * 5);
                            short rx = regionData[off++];
                            short ry = regionData[off++];
                            short rw = regionData[off++];
                            short rh = regionData[off++];
                            int tile = regionData[off];
                            byte[] skd = Engine.soundData[tile >>> 8];
                            if ((skd[0]) == 12) {
                                map.fillRect(rx, ry, rw, rh, 0);
                                int tx = rx + rw / 2;
                                int ty = ry + rh / 2;
                                int s = -1;
                                for (int ti = 0; ti < targetCount; ti++) {
                                    int toff = (targetTile[ti] * 5);
                                    short trx = regionData[toff++];
                                    short try_ = regionData[toff++];
                                    short trw = regionData[toff++];
                                    short trh = regionData[toff];
                                    if (GameUtil.inRect(tx, ty, trx, try_, trw, trh)) {
                                        s = ti;
                                        break;
                                    }
                                }
                                int si = s;
                                if (s != -1) {
                                    localTarget[si] = 1;
                                    activeTarget = si;
                                }
                            }
                        }
                        for (int ci = 0; ci < connCount; ci++) {
                            int ks = connData[(ci << 2)];
                            if (ks == 2) {
                                // Setting the kind to 0 matches neither connector branch, so these
                                // regions stay as last drawn.
                                connData[(ci << 2)] = 0;
                            }
                        }
                        godTimer = 0;
                        parity = 0;
                        applyEvents(true);
                        parity = 1;
                        applyEvents(true);
                        eventCount = 0;
                        flashUntil = Engine.clocktimer + 40;
                        int sid = 9;
                        int h = Engine.findIndex(3, sid, 0);
                        if (h != -1) {
                            Engine.show(h);
                            // The dialog is entered only if Engine.findIndex finds entry 9.
                            // Otherwise play continues.
                            state = 1;
                        }
                    }
                    else {
                        int pos = mask & 0xffff;
                        // A flagged bullet hitting any other solid tile erases that single tile.
                        map.tileIndices[pos] = 0;
                    }
                }
            }
            GameEngine.enemyState[idx] = 0;
            return;
        }
        // Enemies wrap horizontally over the same width as the camera.
        GameEngine.enemyX[idx] = GameEngine.wrap(ex + evx, wrapWidth);
        GameEngine.enemyY[idx] = ey + evy;
        if (kind == 13) {
            int vy = GameEngine.speedTable[kind];
            int speed = vy;
            // home in on the player for the first half of its lifetime
            if ((Engine.clocktimer
                    - GameEngine.enemyTime[idx]) < ((GameEngine.delayTable)[kind] / 2)) {
                int ty = (playerY >> 16) + player.boundH() / 2;
                ty -= ey + evy;
                // The target is the player's vertical middle. Vertical speed is limited to
                // ±speedTable[13], so the homing turns no faster than its base speed.
                vy = GameUtil.clamp(ty, -speed, speed);
            }
            GameEngine.enemyVy[idx] = vy;
        }
    }

    private void queueEvent(int kind, int group, int region, int dir, int value) {
        // Events take five ints each. The 150-int array holds at most 30 events.
        eventData[(eventCount * 5)] = kind;
        eventData[(eventCount * 5) + 1] = group;
        eventData[(eventCount * 5) + 2] = region;
        eventData[(eventCount * 5) + 3] = dir;
        eventData[(eventCount * 5) + 4] = value;
        eventCount++;
    }

    private void applyEvents(boolean reset) {
        for (int i = 0; i < eventCount; i++) {
            int group = eventData[(i * 5) + 1];
            int target = eventData[(i * 5) + 2];
            int dir = eventData[(i * 5) + 3];
            int value = eventData[(i * 5) + 4];
            int off = (target * 5);
            short x = regionData[off++];
            short y = regionData[off++];
            short w = regionData[off++];
            short h = regionData[off];
            // Only lines in the current parity group are touched. With reset set, the line is
            // written with tile 0 instead of its value.
            if (group == parity) {
                if (reset) value = 0;
                int v = value;
                short hh = h;
                short ww = w;
                int yy = y;
                short xx = x;
                int cols = map.columns;
                short len = 0;
                int step = 0;
                // draw a line of tiles: 0 vertical, 1 horizontal, 2 and 3 diagonal
                switch (dir) {
                    case 3:
                        len = ww;
                        step = cols + 1;
                        break;
                    case 2:
                        len = ww;
                        // An up-right diagonal starts on the region's bottom row. For example,
                        // with 20 columns each step moves 1 - 20 = -19 indices, one column right
                        // and one row up.
                        step = 1 - cols;
                        yy += hh - 1;
                        break;
                    case 1:
                        len = ww;
                        step = 1;
                        break;
                    case 0:
                        len = hh;
                        step = cols;
                        break;
                    default:
                        break;
                }
                byte[] data = map.tileIndices;
                int pos = xx + (yy) * cols;
                // An unknown dir leaves len at 0, so nothing is written.
                for (int xx2 = 0; xx2 < len; xx2++) {
                    data[pos] = (byte) v;
                    pos += step;
                }
            }
        }
    }

    private void addTrigger(int idx) {
        exitTiles[exitCount] = idx;
        exitCount++;
    }

    private void nextLevel() {
        // Levels run at indexes 0 to 2. Finishing index 2 shows the success result instead of
        // loading another level.
        if (Engine.frameCounter < 2) {
            Engine.frameCounter++;
            loadLevel();
            return;
        }
        showResult(1);
        state = 2;
    }

    private void showResult(int head) {
        Engine.menuItemCount = 0;
        // Head 1 uses label 2 and anything else uses label 3. Rows with a null label act as
        // spacers.
        int text = head == 1 ? 2 : 3;
        String label = GameScreen.labels[text];
        Engine.menuLabels[Engine.menuItemCount] = label;
        Engine.menuValues[Engine.menuItemCount] = null;
        Engine.menuItemCount++;
        Engine.menuLabels[Engine.menuItemCount] = null;
        Engine.menuValues[Engine.menuItemCount] = null;
        Engine.menuItemCount++;
        Engine.menuLabels[Engine.menuItemCount] =
                GameScreen.labels[4];
        Engine.menuValues[Engine.menuItemCount] = String.valueOf(kills);
        Engine.menuItemCount++;
        Engine.menuLabels[Engine.menuItemCount] =
                GameScreen.labels[7];
        // This row shows lives lost, counted from the starting 10.
        Engine.menuValues[Engine.menuItemCount] = String.valueOf(10 - lives);
        Engine.menuItemCount++;
        Engine.menuLabels[Engine.menuItemCount] = null;
        Engine.menuValues[Engine.menuItemCount] = null;
        Engine.menuItemCount++;
        Engine.menuLabels[Engine.menuItemCount] =
                GameCanvasBase.texts[35];
        Engine.menuValues[Engine.menuItemCount] = String.valueOf(Engine.score);
        Engine.menuItemCount++;
        GameScreen.recordScore(Engine.frameCounter, Engine.score);
    }

    private void drawSpritePoint(Graphics g, int px, int py, int worldW, int worldH,
            int stepLeft, int stepCross, int stepXU, int stepYV) {
        // Convert a world point into minimap space: subtract the view offset (wrapped by mapX for
        // x), skip points outside the span, then scale to the minimap image size.
        px = mapX(px, stepLeft);
        py -= stepCross;
        if (GameUtil.inRect(px, py, 0, 0, stepXU, stepYV)) {
            g.fillRect(px * worldW / wrapWidth, py * worldH / mapViewHeight, 1, 1);
        }
    }

    private void drawSprites(Graphics g, SpriteData[] list, int count, int mode,
            int worldW, int worldH, int stepLeft, int stepCross, int stepXU, int stepYV) {
        for (int i = 0; i < count; i++) {
            SpriteData se = list[i];
            // Sprites with colorB 0 are left off the minimap.
            if (se.colorB == 0) continue;
            int ex = se.timeA >> 16;
            int ey = se.timeB >> 16;
            drawSpritePoint(g, ex, ey, worldW, worldH, stepLeft, stepCross, stepXU, stepYV);
        }
    }

    @Override
    protected final void paintWorld() {
        Graphics g = GMIDlet.screen;
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        g.setColor(fillColor);
        g.fillRect(0, hudHeight, screenWidth, viewHeight);
        g.translate(0, hudHeight);
        map.draw(cameraX, cameraY);
        g.translate(0, -hudHeight);
        paintBackground();
        paintSprites();
        paintEnemies();
        paintTriggers();
        paintHud();
        GameLevel me = this;
        GMIDlet.screen.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        // The player is always drawn at the horizontal screen centre, matching updateCamera. Its y
        // is converted from world to screen through cameraY and the HUD offset.
        me.player.draw(me.screenWidth / 2, (me.playerY >> 16) - (me.cameraY - me.hudHeight));
    }

    @Override
    protected final void paintMenu() {
        int width = GameCanvasBase.screenWidth;
        int height = GameCanvasBase.screenHeight;
        Graphics gfx = GMIDlet.screen;
        gfx.setClip(0, 0, width, height);
        switch (state) {
            case 1:
                paint();
                Engine.render();
                GameUtil.drawCursor(0, 0);
                GameUtil.drawDialog(0, GameCanvasBase.texts[32],
                        GameCanvasBase.texts[53]);
                return;
            case 2:
                Engine.drawTextBox();
                GameUtil.drawDialog(0, GameCanvasBase.texts[32], null);
                return;
            default:
                paint();
                Engine.updateEffects();
                drawOverlay();
                return;
        }
    }

    @Override
    protected final void paint() {
        int w = GameCanvasBase.screenWidth;
        int h = GameCanvasBase.screenHeight;
        Graphics g = GMIDlet.screen;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, hudHeight);
        Image main = GMIDlet.images[1];
        int mainH = main.getHeight();
        GameUtil.drawImageRegion(0, 0, w, mainH, main);
        g.setClip(0, 0, w, h);
        int y = mainH;
        int th = TextRenderer.lineHeight(0);
        TextRenderer.drawText(0, GameScreen.labels[32], w / 2 - 4, y, 24);
        TextRenderer.drawNumber(0, Engine.score, w / 2 + 4, y, 20);
        y += th + 4;
        int panelW = w / 3;
        Image panel = GMIDlet.images[3];
        Image buttons = GMIDlet.images[4];
        int barH = panel.getHeight();
        int barW = panel.getWidth();
        int panelX = w / 2 - panelW / 2;
        g.drawImage(panel, panelX, y, 24);
        g.drawImage(buttons, panelX + panelW, y, 20);
        // minimap area inside the panel frame
        int dhH = barH - 2;
        int dhW = panelW - 2;
        int dhY = y + 1;
        int dhX = panelX + 1;
        Image bg = bgImage;
        int bgW = bg.getWidth();
        int bgH = bg.getHeight();
        // The player's world position is scaled to background-image pixels. The minimap is then
        // centred on it, clamped at the top edge only.
        int viewX = (playerX >> 16) * bgW / wrapWidth;
        int viewY = (playerY >> 16) * bgH / mapViewHeight;
        int dstX = dhX;
        int srcY = Math.max(0, viewY - dhH / 2);
        int srcX = viewX - dhW / 2;
        int remainW = dhW;
        // The minimap's top-left, converted back to world units. drawSpritePoint uses this for the
        // same window.
        int offX = (srcX + bgW) % bgW * wrapWidth / bgW;
        int offY = srcY * mapViewHeight / bgH;
        int spanW = dhW * wrapWidth / bgW;
        int spanH = dhH * mapViewHeight / bgH;
        int drawH = Math.min(dhH, bgH - srcY);
        // the map wraps horizontally, so the minimap may need up to three pieces
        if (srcX < 0) {
            int sw = -srcX;
            GameUtil.drawTiled(g, bg, bgW - sw, srcY, sw, drawH, dstX, dhY, 20);
            dstX += sw;
            srcX = 0;
            remainW -= sw;
        }
        int sw = Math.min(remainW, bgW - srcX);
        GameUtil.drawTiled(g, bg, srcX, srcY, sw, drawH, dstX, dhY, 20);
        int restW = remainW - sw;
        int restX = dstX + sw;
        if (dhW > 0) {
            GameUtil.drawTiled(g, bg, 0, srcY, restW, drawH, restX, dhY, 20);
        }
        g.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        g.translate(dhX, dhY);
        g.setColor(0xffffff);
        drawSpritePoint(g, playerX >> 16, playerY >> 16, bgW, bgH, offX, offY, spanW, spanH);
        g.setColor(0xb9b9b9);
        drawSprites(g, farSprites, farCount, 0, bgW, bgH, offX, offY, spanW, spanH);
        drawSprites(g, midSprites, midCount, 0, bgW, bgH, offX, offY, spanW, spanH);
        drawSprites(g, nearSprites, nearCount, 0, bgW, bgH, offX, offY, spanW, spanH);
        g.translate(-dhX, -dhY);
        g.setClip(0, 0, w, h);
        int textX = (panelW - barW) / 2;
        TextRenderer.drawText(0, GameScreen.labels[34], textX, y, 17);
        TextRenderer.drawNumber(0, energy >> 16, textX, y + th, 17);
        textX = w - textX;
        TextRenderer.drawText(0, GameScreen.labels[33], textX, y, 17);
        TextRenderer.drawNumber(0, timeLeft >> 16, textX, y + th, 17);
        y += barH;
        TextRenderer.drawText(0, "NAVATRON", w / 2, y, 17);
        GameUtil.drawImageRegion(0, y + th, w, mainH, GMIDlet.images[2]);
        // The help box is drawn only during the phase-0 countdown at level start and after each
        // respawn.
        if (phase == 0) {
            int tw = GameCanvasBase.screenWidth * 80 / 100;
            int lh = TextRenderer.lineHeight(0);
            int th2 = lh * statusLines.length;
            int x = (w - tw) / 2;
            int ty = (h - th2) / 2 - lh * 2;
            Engine.drawFrameSprites(x, ty, tw, th2);
            g.setClip(0, 0, w, h);
            for (int i = 0; i < statusLines.length; i++) {
                TextRenderer.drawText(0, statusLines[i], w / 2, ty, 17);
                ty += lh;
            }
        }
    }

    @Override
    protected final void setFocus(boolean on) {
        if (!on) {
            // Losing focus drops the map's background image and releases the map. Gaining focus
            // does nothing here.
            map.bgImage = null;
            map.release();
        }
    }
}
