/*
 * Exercises GameLevel and TileMap rules outside play: following paths between stage nodes,
 * distances across the seam of the wrapped world, which shots hit, a flagged flyer's kill
 * unlocking the goal, and a traced line stopping at the map edge.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EngineRulesTest {
    @Test
    public void pathsRunFromNodeToNodeAndEndAtANodeWithoutLinks() throws Exception {
        Phone.atMenu();
        TileMap stage = TileMap.loadArea(Engine.stageTileset[7]);
        GameLevel e = new GameLevel();
        int start = 2;
        // next is node 2's first link, read from extraData at its dataStart; len is the distance
        // between the two nodes.
        int next = stage.extraData[stage.dataStart[start]];
        int len = GameUtil.distance(stage.nodeX[next] - stage.nodeX[start], stage.nodeY[next] - stage.nodeY[start]);
        assertTrue(e.followPath(stage, start, 0));
        assertEquals(stage.nodeX[start], e.pathResultX);
        // Going len + 1 passes next by one, giving node next and offset 1; a distance of 100000
        // runs past the end of the path and returns false.
        assertTrue(e.followPath(stage, start, len + 1));
        assertEquals(next, e.pathResultNode);
        assertEquals(1, e.pathResultOffset);
        assertFalse(e.followPath(stage, start, 100000));
        // The midpoint between the nodes resolves to start, and x = -5 matches no node (-1).
        assertEquals(start, e.findPathNode(stage, (stage.nodeX[start] + stage.nodeX[next]) / 2, start));
        assertEquals(-1, e.findPathNode(stage, -5, start));
    }

    @Test
    public void theWrappedWorldMeasuresAcrossTheSeam() {
        GameLevel e = new GameLevel();
        e.worldWidth = 512;
        e.viewWidth = 176;
        // In a 512-wide world, -12 wraps to 500 and 8 is 20 from 500 (8 + 512 - 500); with the
        // camera at 500, x 8 is local 20 and 490 is local -10; 517 << 16 wraps to 5 << 16.
        e.cameraX = 500;
        assertEquals(500, GameEngine.wrap(-12, 512));
        assertEquals(20, e.difference(8, 500));
        assertEquals(20, e.toLocalX(8));
        assertEquals(-10, e.toLocalX(490));
        assertEquals(5 << 16, e.wrapX(517 << 16));
    }

    @Test
    public void shotsHitOnlyWhatTheirOwnerMayHitUntilKilled() throws Exception {
        Phone.atMenu();
        GameLevel e = new GameLevel();
        e.clearProjectiles();
        Buffer target = new Buffer(9);
        // Projectile i belongs to owner 2: a last argument of 1 finds no hit and 6 finds i; after
        // it is killed twice, -1 finds nothing.
        int i = e.spawnProjectile(2, 2, 100, 100, 0, 0);
        assertEquals(-1, e.hitProjectile(target, 100, 100, 1));
        assertEquals(i, e.hitProjectile(target, 100, 100, 6));
        e.killProjectile(i);
        e.killProjectile(i);
        assertEquals(-1, e.hitProjectile(target, 100, 100, -1));
        e.clearProjectiles();
    }

    @Test
    public void killingAFlaggedTargetUnlocksTheGoalAndScores() throws Exception {
        Phone.atMenu();
        GameLevel e = new GameLevel();
        e.worldWidth = 512;
        SpriteData rec = new SpriteData();
        rec.type = 16;
        // Flags 2 add one goal lock; damage 1 leaves the flyer alive, damage 5 kills it, removes
        // the lock, counts a kill, adds statScore[stats] and stops hits at its spawn point.
        rec.flags = 2;
        rec.spriteSet = 18;
        rec.stats = (byte) GameEngine.lookupStats(16);
        e.spawnFlyer(rec);
        assertEquals(1, e.goalLocks);
        int score = Engine.score;
        assertFalse(e.damageFlyer(0, 1));
        assertEquals(1, e.goalLocks);
        assertTrue(e.damageFlyer(0, 5));
        assertEquals(0, e.goalLocks);
        assertEquals(1, e.killCount);
        assertEquals(score + Engine.statScore[rec.stats], Engine.score);
        assertEquals(-1, e.hitFlyer(new Buffer(9), rec.spawnX, rec.spawnY));
    }

    @Test
    public void aLineTracedPastTheMapEdgeDoesNotHitCellsFromTheOtherSide() throws Exception {
        Phone.atMenu();
        TileMap map = TileMap.loadArea(Engine.levelTileset[0]);
        TileMap.syncBgCache();
        map.setDrawArea(176, 208, 2, 1);
        // row is the centre of tile row 11; the trace from x 8 to 300 returns 0xf0000 combined
        // with cell (12, 11), and the trace from column 60 to 80 returns 0.
        int row = 11 * 16 + 8;
        assertEquals(0xf0000 | (12 + 11 * map.columns), map.traceLine(8, row, 300, row));
        assertEquals(0, map.traceLine(60 * 16 + 8, row, 80 * 16 + 8, row));
    }
}
