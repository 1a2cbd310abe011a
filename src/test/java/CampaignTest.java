import static org.junit.Assert.*;

import org.junit.Test;

public class CampaignTest {
    @Test
    public void levelZeroFlownToItsGoalEndsTheWorldWithResultsThenTheStageThenLevelOne() throws Exception {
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
}
