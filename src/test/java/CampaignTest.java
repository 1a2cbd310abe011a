/*
 * Drives the campaign through Phone key presses. One test flies level 0 to its goal and follows
 * the results overlay and the stage screen until level 1 plays. The other fires a shot into a wall
 * tile, then kills nine flyers to check the kept drops.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class CampaignTest {
    @Test
    public void levelZeroFlownToItsGoalEndsTheWorldWithResultsThenTheStageThenLevelOne() throws Exception {
        // After newCampaign the level-start message is open (overlayMode 1) and the world is as
        // wide as the tile map; the right soft key closes it.
        GameEngine game = Phone.newCampaign();
        assertEquals(1, game.overlayMode);
        assertEquals(game.tileMap.pixelWidth, game.worldWidth);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, game.overlayMode);

        Phone.hold('3', () -> game.x >> 16 > 440);
        Phone.hold('8', () -> game.overlayMode == 2);
        assertEquals(GameScreen.labels[4], Engine.lines[3]);
        assertEquals(String.valueOf(game.killCount), Engine.lineValues[3]);

        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> game.overlayMode == 3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Engine.level == 1 && game.playMode == 2);
    }

    @Test
    public void aShotBreaksAWallTileWithOneImpactAndTheNinthDropIsNotKept() throws Exception {
        ClassicMode game = (ClassicMode) Phone.newCampaign();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Field effects = ClassicMode.class.getDeclaredField("effectMask");
        effects.setAccessible(true);
        int before = Integer.bitCount(effects.getInt(game));
        // Row-major cell (22, 5); the shot starts at that tile's centre with zero velocity, so one
        // update hits it, clears the tile and sets one more effect bit.
        int cell = 22 + 5 * game.tileMap.columns;
        game.updateProjectile(game.spawnProjectile(1, 1, 22 * 16 + 8, 5 * 16 + 8, 0, 0));
        assertEquals(0, game.tileMap.tileIndices[cell]);
        assertEquals(before + 1, Integer.bitCount(effects.getInt(game)));

        // Nine type-16 flyers with flags 2 << 2 are each killed in one hit; only eight pickups are
        // kept.
        for (int k = 0; k < 9; k++) {
            SpriteData rec = new SpriteData();
            rec.type = 16;
            rec.flags = 2 << 2;
            rec.spriteSet = 18;
            rec.stats = (byte) GameEngine.lookupStats(16);
            game.spawnFlyer(rec);
            assertTrue(game.damageFlyer(game.flyerCount - 1, 1000));
        }
        Field pickups = ClassicMode.class.getDeclaredField("pickupCount");
        pickups.setAccessible(true);
        assertEquals(8, pickups.getInt(game));
    }
}
