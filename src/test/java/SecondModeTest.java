/*
 * Plays the second mode (gameMode 1) from level 0, as startLevelZero sets it up. One test moves,
 * fires until every shot has expired, then skips levels with "56" up to the results of the last
 * one and the stored best score. The other places the player on tiles to activate a trap and claim
 * each level's target. Both end the game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class SecondModeTest {
    @Test
    public void levelPlaysBulletsExpireAndTheLastLevelShowsResultsAndRecordsTheBest() throws Exception {
        GameEngine game = startLevelZero();
        assertTrue(game instanceof GameLevel);

        int x = game.x;
        // DOWN is held until y is nonzero after 30 ticks and RIGHT until x changes; FIRE until the
        // static shotCount is positive, then every shot must expire.
        Phone.hold(Phone.DOWN, () -> game.y != 0 && Engine.tick > 30);
        Phone.hold(Phone.RIGHT, () -> game.x != x);
        Field shots = GameEngine.class.getDeclaredField("shotCount");
        shots.setAccessible(true);
        Phone.hold(Phone.FIRE, () -> shots.getInt(null) > 0);
        Phone.waitFor(() -> shots.getInt(null) == 0);

        Phone.type("56");
        assertEquals(1, Engine.level);
        Phone.type("56");
        Phone.type("56");
        assertEquals(2, game.overlayMode);
        assertEquals(GameScreen.labels[2], Engine.lines[0]);
        Field best = GameScreen.class.getDeclaredField("bestArcadeScore");
        best.setAccessible(true);
        assertEquals(Engine.score, best.getInt(null));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvasBase.engine == null);
        GameScreen.gameMode = 0;
    }

    @Test
    public void aOneRowTrapTurnsActiveAndTheNextLevelsTargetIsClaimed() throws Exception {
        GameEngine game = startLevelZero();
        Field traps = GameLevel.class.getDeclaredField("trapState");
        Field target = GameLevel.class.getDeclaredField("activeTarget");
        traps.setAccessible(true);
        target.setAccessible(true);

        // With regionData[23] set to 1, standing on tile (15, 11) sets trapState[0] to 1; tile (2,
        // 4) claims target 0, and tile (3, 4) claims it again on level 1.
        game.tileMap.regionData[4 * 5 + 3] = 1;
        stayOnTile(game, 15, 11, () -> ((int[]) traps.get(game))[0] == 1);
        stayOnTile(game, 2, 4, () -> target.getInt(game) == 0);
        Phone.type("56");
        assertEquals(1, Engine.level);
        stayOnTile(game, 3, 4, () -> target.getInt(game) == 0);
        Phone.screen.endGame();
    }

    /** The second mode's level 0, started behind the trial as its own code starts it. */
    private static GameEngine startLevelZero() throws Exception {
        GameScreen screen = Phone.atMenu();
        // Mode, selection, level and modeIndex are set before startGame, which reads them.
        GameScreen.gameMode = 1;
        GameScreen.selectionMode = 0;
        Engine.level = 0;
        Engine.modeIndex = 0;
        screen.startGame();
        return Phone.engine();
    }

    /** Keeps the player at the centre of tile (col, row) until the check holds. */
    private static void stayOnTile(GameEngine game, int col, int row, Phone.Check done) throws Exception {
        // Every poll writes x and y again, at the tile centre in 16.16 fixed point, so the game
        // loop cannot move the player off the tile before the check holds.
        Phone.waitFor(() -> {
            game.x = (col * 16 + 8) << 16;
            game.y = (row * 16 + 8) << 16;
            return done.ok();
        });
    }
}
