import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The world shared by both game modes: the player, the map and camera, projectiles, three actor
 * pools, moving items and strikes. Positions of the player and of pool members are 16.16 fixed
 * point; projectiles, items and strikes are in pixels. Each frame runs the mode's updateScene
 * from onFrame, so a paused game stays frozen while a menu redraws it.
 */
public abstract class GameEngine extends Engine {
    /** Per projectile type: speed in px per update, damage, lifetime in updates, sprite set. */
    static final int[] projectileSpeeds = {0, 3, 4, 4, 6, 7, 8, 3, 3, 3, 6, 6, 4, 4};
    /**
     * All four tables are indexed by projectile type. Type 0 is the dead-slot marker, so its
     * entries are never used for a live shot.
     */
    static final short[] projectileDamage = {0, 20, 10, 20, 10, 15, 20, 10, 10, 0, 30, 10, 10, 10};
    static final int[] projectileLifetimes = {0, 40, 60, 60, 30, 30, 30, 60, 60, 12, 40, 30, 60, 40};
    private static final byte[] projectileSets = {13, 19, 13, 13, 53, 53, 53, 13, 13, 19, 53, 53, 13, 13};

    /** Projectile slots; type 0 marks a dead slot, removed at the end of updateShots. */
    static final Buffer[] projectileSprites = new Buffer[32];
    static final int[] projectileX = new int[32];
    static final int[] projectileY = new int[32];
    static final int[] projectileVelX = new int[32];
    static final int[] projectileVelY = new int[32];
    static final int[] projectileType = new int[32];
    static final int[] projectileOwner = new int[32];
    static final int[] projectileSpawnTick = new int[32];
    static final SpriteData[] projectileTargets = new SpriteData[32];
    /**
     * Static: the slots are shared by every engine and outlive one until clearProjectiles empties
     * them.
     */
    private static int shotCount;

    static {
        for (int i = 0; i < projectileSprites.length; i++) {
            // The sprites are made once; a spawn only loads another set into its slot's sprite.
            projectileSprites[i] = new Buffer();
        }
    }

    int x;
    int y;
    int velX;
    int velY;
    Buffer playerSprite;
    TileMap tileMap;
    int cameraX;
    int cameraY;
    int hudHeight;
    int viewWidth;
    int viewHeight;
    int worldWidth;
    int worldHeight;
    /** 0 play, 1 message box, 2 results, 3 cutscene. */
    int overlayMode;
    boolean invincible;
    /** The sound asked for this update; played and cleared after the step. */
    int soundEvent;
    int killCount;
    int deathCount;
    /** Live flagged targets; the goal and exits work only while this is 0 or less. */
    int goalLocks;
    /** Number of moving items; cleared with the pool counts when a level is set up. */
    int itemCount;
    int scrollDirection;
    /** 0 fresh engine, 1 free flight, 2 path, 3 cutscene stage. */
    int playMode;
    int tickRate;
    int wakeRange = 32;
    int sleepRange;
    int cullRange;
    Buffer hitSparkAnim;
    Buffer bombAnim;
    Buffer explosionAnim;
    Buffer smallExplosionAnim;
    Buffer smokeAnim;

    SpriteData[] actors = new SpriteData[32];
    int actorCount;
    SpriteData[] groundActors = new SpriteData[32];
    int groundActorCount;
    SpriteData[] flyers = new SpriteData[32];
    int flyerCount;

    /** Moving items: a sprite that patrols between two x limits. */
    private final Buffer[] items = new Buffer[16];
    private final int[] itemMin = new int[16];
    private final int[] itemMax = new int[16];
    private final int[] itemStep = new int[16];

    /** Strikes: horizontal beams that destroy what they touch for a few updates. */
    private final int[] strikeLeft = new int[4];
    private final int[] strikeRight = new int[4];
    private final int[] strikeY = new int[4];
    private final int[] strikeHalf = new int[4];
    private final int[] strikeEnd = new int[4];
    int strikeCount;

    short pathResultNode;
    int pathResultOffset;
    int pathResultX;
    int pathResultY;

    protected abstract void startLevel();

    protected abstract void updateScene();

    public abstract void onKeyAction(int key);

    protected abstract boolean isIdle();

    protected abstract void updateProjectile(int index);

    protected abstract void emitBurst(int x, int y);

    protected abstract void paintWorld();

    protected abstract void drawHud();

    protected abstract void paintFrame();

    protected abstract void prepareMap(boolean keep);

    /** Once per game, before the first level. */
    protected void resetCounters() {
        Engine.score = 0;
        killCount = 0;
        deathCount = 0;
        soundEvent = 0;
    }

    public void onStart() {
        resetCounters();
        startLevel();
    }

    protected void onFrame() {
        super.onFrame();
        // updateScene runs after Engine's own frame work on every frame.
        updateScene();
    }

    protected void updateLogic() {
        if (soundEvent != 0) {
            playSound(soundEvent);
            soundEvent = 0;
        }
    }

    protected void draw() {
        drawBackground();
        paintFrame();
    }

    protected void drawBackground() {
        paintWorld();
    }

    public void onEvent(int event) {
        onKeyAction(event);
    }

    /** The pause key pauses only while no box is open; in a box it turns the pages. */
    protected boolean canPause() {
        return isIdle();
    }

    protected void resume() {
        super.resume();
        // After a pause the map is prepared again, keeping its state (keep is true).
        prepareMap(true);
    }

    /** Runs at the end of level setup, before the first update. */
    protected final void beginScene() {
        Engine.resetEffects();
        strikeCount = 0;
    }

    /** A short tone per sound id, when sound is on in the settings (option 2). */
    protected final void playSound(int sound) {
        if (GMIDlet.getOption(2) == 0) {
            return;
        }
        try {
            // Plays tone 60 plus the sound id for 80 ms at volume 60. Devices without audio throw,
            // and the error is ignored.
            Manager.playTone(60 + sound, 80, 60);
        } catch (Throwable e) {
            // no audio on this device
        }
    }

    static int wrap(int v, int w) {
        // Works for negatives: wrap(-3, 100) is 97. w must be positive.
        return (v % w + w) % w;
    }

    static int lookupStats(int type) {
        for (int i = 0; i < statType.length; i++) {
            if (statType[i] == type) {
                return i;
            }
        }
        return -1;
    }

    // ---- horizontal wrap: the world repeats every worldWidth pixels unless a mode overrides ----

    protected int wrapX(int v) {
        // This is in 16.16, so the period is worldWidth << 16. worldWidth must stay below 32768
        // for that to fit an int.
        return wrap(v, worldWidth << 16);
    }

    protected int difference(int a, int b) {
        // This is in pixels, unlike wrapX. The result is in 0..worldWidth - 1.
        return wrap(a - b, worldWidth);
    }

    /** Screen x of a world x, taken on the nearer side of the wrap. */
    protected int toLocalX(int v) {
        int d = difference(v, cameraX);
        // Example: with worldWidth 1000 and viewWidth 240 the threshold is 620, so d 700 becomes
        // -300, left of the camera.
        return d > (worldWidth + viewWidth) / 2 ? d - worldWidth : d;
    }

    // ---- visibility ----

    /** Whether the sprite drawn at this screen offset shows in the view below the HUD. */
    protected final boolean isOnScreen(Buffer s, int dx, int dy) {
        return GameUtil.rectsOverlap(s.posX + dx + s.boundsLeft(), s.posY + dy + s.boundsTop(),
                s.width(), s.boundsHeight(), 0, hudHeight, viewWidth, viewHeight);
    }

    /** Whether the sprite at this world offset is in the camera's view. */
    protected final boolean isVisible(Buffer s, int wx, int wy) {
        // isOnScreen adds posX back, so it is taken off again after the wrap.
        return isOnScreen(s, toLocalX(s.posX + wx) - s.posX, wy - (cameraY - hudHeight));
    }

    /** A dormant object wakes once it comes within wakeRange pixels of the view. */
    protected final boolean shouldActivate(SpriteData rec, Buffer s, int wx, int wy) {
        int sx = toLocalX(s.posX + wx);
        int sy = s.posY + wy - cameraY;
        return sx > -wakeRange && sx < viewWidth + wakeRange
                && sy > -wakeRange && sy < viewHeight + wakeRange;
    }

    /** A muzzle point of the sprite: box value n, mirrored when the sprite is flipped. */
    protected final int pointX(Buffer s, int n, int offset) {
        int v = s.boxValue(n);
        return (s.flip == 1 ? -v : v) + offset;
    }

    protected final int pointY(Buffer s, int n, int offset) {
        return s.boxValue(n) + offset;
    }

    // ---- map ----

    /** Map hit bits for the sprite's box at (px, py), scanning forward or backward. */
    protected final int collideMap(Buffer s, int px, int py, boolean forward) {
        px += s.posX;
        py += s.posY;
        // Right and bottom are edges, so 1 is taken off to get the last covered pixel.
        return tileMap.findHit(px + s.boundsLeft(), py + s.boundsTop(),
                px + s.boundsRight() - 1, py + s.boundsBottom() - 1, forward);
    }

    /** The first map hit with a bit of mask, for a w x h box moved by (vx, vy) in steps. */
    protected final int hitTest(int px, int py, int vx, int vy, int w, int h, int steps, int mask) {
        for (int i = 1; i <= steps; i++) {
            // Tests the box at each of the steps points along the move, ending at the full move. A
            // steps value of 0 tests nothing and returns 0.
            int bx = px + vx * i / steps;
            int by = py + vy * i / steps;
            int hit = tileMap.findHit(bx, by, bx + w - 1, by + h - 1, vx > 0);
            if ((hit & mask) != 0) {
                return hit;
            }
        }
        return 0;
    }

    /** Whether the player stands inside a map region (tile units). */
    protected final boolean isTriggered(int region) {
        short[] r = tileMap.regionData;
        // Region records are five shorts; the first four are the rectangle in tiles.
        int off = region * 5;
        int ts = tileMap.tileSize;
        return GameUtil.pointInRect((x >> 16) / ts, (y >> 16) / ts, r[off], r[off + 1], r[off + 2],
                r[off + 3]);
    }

    protected final boolean overlapsArea(int area, Buffer s, int px, int py) {
        short[] a = tileMap.areas;
        return Buffer.collidesRect(s, px, py, a[4 * area], a[4 * area + 1], a[4 * area + 2],
                a[4 * area + 3]);
    }

    protected final boolean pointInArea(int area, int px, int py) {
        short[] a = tileMap.areas;
        return GameUtil.pointInRect(px, py, a[4 * area], a[4 * area + 1], a[4 * area + 2],
                a[4 * area + 3]);
    }

    // ---- paths: each node leads along its first link; a node without links ends the path ----

    /**
     * Walks offset pixels on from node. Sets pathResult* to the node reached, the offset past it
     * and the position, or returns false when the path ends first.
     */
    protected final boolean followPath(TileMap m, int node, int offset) {
        // The guard allows one pass per node plus one, so a path that loops back ends with false
        // instead of running forever.
        for (int guard = m.nodeX.length; guard >= 0; guard--) {
            if (m.linkCount[node] == 0) {
                return false;
            }
            int next = m.extraData[m.dataStart[node]];
            int dx = m.nodeX[next] - m.nodeX[node];
            int dy = m.nodeY[next] - m.nodeY[node];
            int len = GameUtil.distance(dx, dy);
            // A zero-length segment never takes this branch, so offsets of 0 or more never divide
            // by zero.
            if (offset < len) {
                pathResultNode = (short) node;
                pathResultOffset = offset;
                // Example: with len 50, dx 30, dy 40 and offset 10, the point is a fifth of the
                // way, (6, 8) from the node.
                pathResultX = m.nodeX[node] + dx * offset / len;
                pathResultY = m.nodeY[node] + dy * offset / len;
                return true;
            }
            offset -= len;
            node = next;
        }
        return false;
    }

    /** The node, from start on, whose segment spans px; -1 if none does. */
    protected final int findPathNode(TileMap m, int px, int start) {
        int node = start;
        for (int guard = m.nodeX.length; guard >= 0 && m.linkCount[node] != 0; guard--) {
            int next = m.extraData[m.dataStart[node]];
            // The span is half-open: a px exactly on the far end belongs to the next segment.
            if (px >= Math.min(m.nodeX[node], m.nodeX[next])
                    && px < Math.max(m.nodeX[node], m.nodeX[next])) {
                return node;
            }
            node = next;
        }
        return -1;
    }

    // ---- projectiles ----

    /** Returns the new slot, or -1 when all are in use. Positions in px, velocity per update. */
    protected final int spawnProjectile(int type, int owner, int px, int py, int vx, int vy) {
        if (shotCount == projectileSprites.length) {
            return -1;
        }
        // Live slots are packed at the front, so the next free slot is always shotCount.
        int i = shotCount++;
        projectileType[i] = type;
        projectileOwner[i] = owner;
        projectileX[i] = px;
        projectileY[i] = py;
        projectileVelX[i] = vx;
        projectileVelY[i] = vy;
        // Lifetime counts from this tick.
        projectileSpawnTick[i] = Engine.tick;
        projectileTargets[i] = null;
        Buffer s = projectileSprites[i];
        s.load(projectileSets[type]);
        s.setAnimation(0);
        s.flip = vx < 0 ? (byte) 1 : (byte) 0;
        return i;
    }

    protected final void clearProjectiles() {
        shotCount = 0;
    }

    /** Marks the slot dead; safe to call more than once. */
    protected void killProjectile(int i) {
        projectileType[i] = 0;
    }

    /** The first live projectile whose owner has a bit of mask and that touches the sprite. */
    protected final int hitProjectile(Buffer s, int px, int py, int mask) {
        for (int i = 0; i < shotCount; i++) {
            if (projectileType[i] != 0 && (projectileOwner[i] & mask) != 0
                    && Buffer.collides(s, px, py, projectileSprites[i], projectileX[i], projectileY[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Called when a projectile's lifetime runs out, before it is removed. */
    protected void expireProjectile(int i) {
    }

    protected void drawProjectile(int i) {
        Buffer s = projectileSprites[i];
        int sx = toLocalX(projectileX[i]);
        int sy = projectileY[i] - (cameraY - hudHeight);
        if (isOnScreen(s, sx, sy)) {
            s.draw(sx, sy);
        }
    }

    protected final void updateShots() {
        for (int i = 0; i < shotCount; i++) {
            int type = projectileType[i];
            if (type == 0) {
                continue;
            }
            // expireProjectile sees the slot while it is still live; the type is cleared
            // afterwards.
            if (Engine.tick - projectileSpawnTick[i] >= projectileLifetimes[type]) {
                expireProjectile(i);
                projectileType[i] = 0;
            } else {
                // updateProjectile may kill slots. Packing waits until after this loop, so indices
                // stay fixed meanwhile.
                updateProjectile(i);
            }
        }
        // Dead slots are closed up in order; their sprites move to the free end of the pool.
        int live = 0;
        for (int i = 0; i < shotCount; i++) {
            if (projectileType[i] == 0) {
                continue;
            }
            // Sprites are swapped, not copied, so every slot keeps its own Buffer.
            Buffer s = projectileSprites[live];
            projectileSprites[live] = projectileSprites[i];
            projectileSprites[i] = s;
            projectileX[live] = projectileX[i];
            projectileY[live] = projectileY[i];
            projectileVelX[live] = projectileVelX[i];
            projectileVelY[live] = projectileVelY[i];
            projectileType[live] = projectileType[i];
            projectileOwner[live] = projectileOwner[i];
            projectileSpawnTick[live] = projectileSpawnTick[i];
            projectileTargets[live] = projectileTargets[i];
            live++;
        }
        shotCount = live;
    }

    protected final void drawShots() {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        for (int i = 0; i < shotCount; i++) {
            drawProjectile(i);
        }
    }

    // ---- actor pools. Walkers: 0 removed, 1 dormant, 2 on a path, 3 patrolling, 5 dying.
    // ---- Ground actors and flyers: 0 removed, 1 dormant, 2 dying, 3 active.

    private void join(SpriteData rec) {
        rec.state = 1;
        // Records keep the spawn point in pixels; the live position is 16.16.
        rec.posX = rec.spawnX << 16;
        rec.posY = rec.spawnY << 16;
        rec.health = Engine.statHealth[rec.stats];
        rec.cooldown = Engine.statReload[rec.stats];
        Buffer s = rec.createSprite();
        // The sprite's own origin stays 0. Its position is passed to draw and collide as an
        // offset.
        s.posX = 0;
        s.posY = 0;
        s.setAnimation(0);
        rec.sprite = s;
        if ((rec.flags & 2) != 0) {
            // Flag 2 marks a goal target; die takes it off again.
            goalLocks++;
        }
    }

    protected final void spawnActor(SpriteData rec) {
        join(rec);
        actors[actorCount] = rec;
        // actorCount++ passes the new walker's index before counting it.
        initActorStats(actorCount++);
    }

    protected final void spawnGroundActor(SpriteData rec) {
        join(rec);
        groundActors[groundActorCount++] = rec;
    }

    protected final void spawnFlyer(SpriteData rec) {
        join(rec);
        flyers[flyerCount++] = rec;
    }

    protected void initActorStats(int i) {
        actors[i].velX = Engine.statSpeed[actors[i].stats];
    }

    /** Default walker: wakes near the view, patrols until a wall turns it, takes player shots. */
    protected boolean updateActor(int i) {
        SpriteData a = actors[i];
        Buffer s = a.sprite;
        s.visible = true;
        s.update();
        switch (a.state) {
            case 0:
                return false;
            case 1:
                if (shouldActivate(a, s, a.posX >> 16, a.posY >> 16)) {
                    a.state = 3;
                }
                return true;
            case 5:
                if (!s.isAnimating()) {
                    a.state = 0;
                }
                return true;
            default:
                int nx = a.posX + a.velX;
                // A non-zero map cell ahead turns the walker around, and it does not move on that
                // update.
                if (tileMap.getCellValue(wrapX(nx) >> 16, a.posY >> 16) != 0) {
                    a.velX = -a.velX;
                } else {
                    a.posX = wrapX(nx);
                }
                break;
        }
        takeHits(a, 0, i);
        return true;
    }

    protected final void updateWalkers() {
        for (int i = 0; i < actorCount; i++) {
            if (!updateActor(i)) {
                // removeSwap gets the count before the decrement, and i-- visits index i again.
                GameUtil.removeSwap(actors, actorCount--, i--);
            }
        }
    }

    /** Subtracts health; at 0 the walker plays its last animation and dies. */
    protected boolean damageActor(int i, int damage) {
        SpriteData a = actors[i];
        a.health -= damage;
        if (a.health > 0) {
            return false;
        }
        die(a, 5);
        return true;
    }

    protected final boolean damageGroundActor(int i, int damage) {
        return damagePool(groundActors[i], damage);
    }

    protected boolean damageFlyer(int i, int damage) {
        return damagePool(flyers[i], damage);
    }

    private void die(SpriteData a, int dyingState) {
        a.state = (byte) dyingState;
        // The last animation is the death one; the dying state ends once it stops.
        a.sprite.setAnimation(a.sprite.animationCount() - 1);
        if ((a.flags & 2) != 0) {
            goalLocks--;
        }
    }

    private boolean damagePool(SpriteData a, int damage) {
        a.health -= damage;
        if (a.health > 0) {
            // A non-lethal hit hides the sprite for one frame. The next update shows it again, so
            // it blinks.
            a.sprite.visible = false;
            return false;
        }
        die(a, 2);
        emitBurst(a.posX >> 16, a.posY >> 16);
        // Score, burst and kill count come only from ground actors and flyers; damageActor gives
        // none of them.
        Engine.score += Engine.statScore[a.stats];
        Engine.addEffect("+" + Engine.statScore[a.stats], toLocalX(a.posX >> 16),
                (a.posY >> 16) - cameraY + hudHeight, 12);
        killCount++;
        return true;
    }

    /** Strikes and player shots hitting pool member a (pool 0 walkers, 1 ground, 2 flyers). */
    private void takeHits(SpriteData a, int pool, int i) {
        int px = a.posX >> 16;
        int py = a.posY >> 16;
        int damage = 0;
        if (touchesKillZone(a.sprite, px, py)) {
            // A strike deals 100 and takes the place of any projectile hit in the same update.
            damage = 100;
        } else {
            // Mask 1 picks player shots. Pool members fire with owner 2, so their own shots miss
            // them.
            int hit = hitProjectile(a.sprite, px, py, 1);
            if (hit == -1) {
                return;
            }
            damage = projectileDamage[projectileType[hit]];
            // The shot is spent, so it hits only one target.
            killProjectile(hit);
        }
        if (pool == 0) {
            damageActor(i, damage);
        } else if (pool == 1) {
            damageGroundActor(i, damage);
        } else {
            damageFlyer(i, damage);
        }
    }

    protected final void updateGroundActors() {
        groundActorCount = updatePool(groundActors, groundActorCount, 1);
    }

    protected final void updateFlyers() {
        flyerCount = updatePool(flyers, flyerCount, 2);
    }

    /**
     * Ground actors stand and flyers close in on the player; both fire their stat projectile at
     * the player every reload while it is in fire range and they are in view.
     */
    private int updatePool(SpriteData[] pool, int count, int kind) {
        for (int i = 0; i < count; i++) {
            SpriteData a = pool[i];
            Buffer s = a.sprite;
            s.visible = true;
            s.update();
            int px = a.posX >> 16;
            int py = a.posY >> 16;
            switch (a.state) {
                case 0:
                    GameUtil.removeSwap(pool, count--, i--);
                    continue;
                case 1:
                    if (shouldActivate(a, s, px, py)) {
                        a.state = 3;
                    }
                    continue;
                case 2:
                    if (!s.isAnimating()) {
                        a.state = 0;
                    }
                    continue;
                default:
                    break;
            }
            int dx = difference(x >> 16, px);
            // Takes the shortest way round, so dx ends up within -worldWidth/2..worldWidth/2.
            if (dx > worldWidth / 2) {
                dx -= worldWidth;
            }
            int dy = (y >> 16) - py;
            if (kind == 2) {
                int step = Engine.statSpeed[a.stats];
                a.posX = wrapX(a.posX + (dx > 0 ? step : dx < 0 ? -step : 0));
                // Flyers move each axis separately, so they can go diagonally at up to step px on
                // both axes.
                a.posY += dy > 0 ? step : dy < 0 ? -step : 0;
                s.flip = dx < 0 ? (byte) 1 : (byte) 0;
            }
            int range = Engine.statFireRange[a.stats];
            // The cooldown counts down only while the player is in range and the actor is in view;
            // out of range it holds.
            if (isVisible(s, px, py) && dx * dx + dy * dy < range * range && --a.cooldown < 0) {
                a.cooldown = (short) GameUtil.vary(Engine.statReload[a.stats], 30);
                int type = Engine.statProjectile[a.stats];
                // At least 1, so a shooter sitting on the player does not divide by zero.
                int dist = Math.max(1, GameUtil.distance(dx, dy));
                int speed = projectileSpeeds[type];
                // Example: speed 4, dx 30, dy 40 and dist 50 give a velocity of (2, 3) after
                // truncation.
                spawnProjectile(type, 2, px, py, speed * dx / dist, speed * dy / dist);
            }
            takeHits(a, kind, i);
        }
        return count;
    }

    protected final int hitActor(Buffer s, int px, int py, boolean dormantToo) {
        for (int i = 0; i < actorCount; i++) {
            SpriteData a = actors[i];
            // Removed and dying walkers never collide; dormant ones collide only when asked.
            if (a.state != 0 && a.state != 5 && (dormantToo || a.state != 1)
                    && Buffer.collides(s, px, py, a.sprite, a.posX >> 16, a.posY >> 16)) {
                return i;
            }
        }
        return -1;
    }

    protected final int hitGroundActor(Buffer s, int px, int py) {
        return hitPool(groundActors, groundActorCount, s, px, py);
    }

    protected final int hitFlyer(Buffer s, int px, int py) {
        return hitPool(flyers, flyerCount, s, px, py);
    }

    private static int hitPool(SpriteData[] pool, int count, Buffer s, int px, int py) {
        for (int i = 0; i < count; i++) {
            SpriteData a = pool[i];
            // Only active members (state 3) collide.
            if (a.state >= 3 && Buffer.collides(s, px, py, a.sprite, a.posX >> 16, a.posY >> 16)) {
                return i;
            }
        }
        return -1;
    }

    private void drawPool(SpriteData[] pool, int count) {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        for (int i = 0; i < count; i++) {
            SpriteData a = pool[i];
            // Dying members still draw, so their death animation shows.
            if (a.state > 1) {
                int sx = toLocalX(a.posX >> 16);
                int sy = (a.posY >> 16) - (cameraY - hudHeight);
                if (isOnScreen(a.sprite, sx, sy)) {
                    a.sprite.draw(sx, sy);
                }
            }
        }
    }

    protected final void drawWalkers() {
        drawPool(actors, actorCount);
    }

    protected final void drawGroundActors() {
        drawPool(groundActors, groundActorCount);
    }

    protected final void drawFlyers() {
        drawPool(flyers, flyerCount);
    }

    // ---- moving items ----

    /** The sprite, placed at (px, py), moves 1 px per update between minX and maxX. */
    protected final void spawnPlatform(Buffer s, int px, int py, int minX, int maxX) {
        // A full table drops the item without notice.
        if (itemCount == items.length) {
            return;
        }
        s.posX = (short) px;
        s.posY = (short) py;
        items[itemCount] = s;
        itemMin[itemCount] = minX;
        itemMax[itemCount] = maxX;
        itemStep[itemCount++] = 1;
    }

    protected final void updateItems() {
        for (int i = 0; i < itemCount; i++) {
            Buffer s = items[i];
            s.update();
            // When max is not above min, the item stays put but still animates.
            if (itemMax[i] > itemMin[i]) {
                int nx = s.posX + itemStep[i];
                // At a limit the item turns and flips, and it does not move on that update.
                if (nx < itemMin[i] || nx > itemMax[i]) {
                    itemStep[i] = -itemStep[i];
                    s.flip ^= 1;
                } else {
                    s.posX = (short) nx;
                }
            }
        }
    }

    protected final void drawItems() {
        GMIDlet.graphics.setClip(0, 0, GameCanvasBase.screenWidth, GameCanvasBase.screenHeight);
        for (int i = 0; i < itemCount; i++) {
            Buffer s = items[i];
            // These offsets move the sprite from its world x to its screen x; y only shifts by
            // camera and HUD.
            int dx = toLocalX(s.posX) - s.posX;
            int dy = hudHeight - cameraY;
            if (isOnScreen(s, dx, dy)) {
                s.draw(dx, dy);
            }
        }
    }

    // ---- strikes ----

    /** A beam halfHeight px above and below py, reaching reach px to each side of px. */
    protected final void castStrike(int px, int py, int halfHeight, int reach) {
        if (strikeCount == strikeEnd.length) {
            return;
        }
        int i = strikeCount++;
        // Beams do not wrap; they are cut at 0 and at worldWidth.
        strikeLeft[i] = reach >= px ? 0 : px - reach;
        strikeRight[i] = reach >= worldWidth ? worldWidth : Math.min(worldWidth, px + reach);
        strikeY[i] = py;
        strikeHalf[i] = halfHeight;
        // A beam lasts 12 ticks.
        strikeEnd[i] = Engine.tick + 12;
    }

    protected final void updateStrikes() {
        for (int i = 0; i < strikeCount; i++) {
            if (Engine.tick >= strikeEnd[i]) {
                // The last strike moves into slot i, which is then checked again.
                strikeCount--;
                strikeLeft[i] = strikeLeft[strikeCount];
                strikeRight[i] = strikeRight[strikeCount];
                strikeY[i] = strikeY[strikeCount];
                strikeHalf[i] = strikeHalf[strikeCount];
                strikeEnd[i] = strikeEnd[strikeCount];
                i--;
            }
        }
    }

    protected final boolean touchesKillZone(Buffer s, int px, int py) {
        for (int i = 0; i < strikeCount; i++) {
            if (Buffer.collidesRect(s, px, py, strikeLeft[i], strikeY[i] - strikeHalf[i],
                    strikeRight[i] - strikeLeft[i], strikeHalf[i] * 2)) {
                return true;
            }
        }
        return false;
    }

    protected final void drawStrikes() {
        Graphics g = GMIDlet.graphics;
        // Beams draw only in the view below the HUD.
        g.setClip(0, hudHeight, viewWidth, viewHeight);
        for (int i = 0; i < strikeCount; i++) {
            // The colour alternates on each tick.
            g.setColor((Engine.tick & 1) == 0 ? 0xffffff : 0x80e0ff);
            g.fillRect(toLocalX(strikeLeft[i]), strikeY[i] - strikeHalf[i] - cameraY + hudHeight,
                    strikeRight[i] - strikeLeft[i], strikeHalf[i] * 2);
        }
    }
}
