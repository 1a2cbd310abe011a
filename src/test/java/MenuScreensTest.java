/*
 * Tests menu screens in the running game: the sound option stored in the "gamedata" record store
 * and restored by loadState, the records screen reaching a text with the recorded best score, and
 * the trial stopping after level index 2 with a title page and a message page.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuScreensTest {
    @Test
    public void soundSettingIsSavedAndReadBackOnTheNextStart() throws Exception {
        GameScreen screen = Phone.atMenu();
        // Option 2 starts at 0; RIGHT on item 18 sets it to 1, and the right soft key returns to
        // the root screen with dirty cleared.
        GMIDlet.setOption(2, 0);
        Phone.pick(18);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GMIDlet.getOption(2));
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(screen.rootScreen, screen.currentBox);
        assertFalse(GameCanvasBase.dirty);

        // What the next start reads: record 0 of the store, through loadState.
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        // RecordStore ids start at 1, so id 1 is the first record; options[2] is zeroed so that a
        // 1 after loadState can only come from the saved bytes.
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        GMIDlet.options[2] = 0;
        screen.loadState(0, new DataInputStream(new ByteArrayInputStream(saved)));
        assertEquals(1, GMIDlet.getOption(2));
        GMIDlet.setOption(2, 0);
    }

    @Test
    public void recordsScreenOffersTheInfoTextOnceABestScoreExists() throws Exception {
        GameScreen screen = Phone.atMenu();
        GameScreen.selectionMode = 2;
        // selectionMode 2 with best score 4321 gives the records screen an action item; two FIREs
        // reach text that contains 4321.
        GameScreen.recordScore(0, 4321);
        Phone.pick(33);
        assertNotNull(screen.currentBox.target);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        String text = String.join(" ", screen.currentBox.lines);
        assertTrue(text, text.contains("4321"));
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void theTrialStopsTheCampaignAfterLevelIndexTwoWithItsMessage() throws Exception {
        GameScreen screen = Phone.atMenu();
        GameScreen.selectionMode = 2;
        // recordScore(2, 0) then endGame shows text starting like trialTitles[0]; FIRE turns to
        // text starting like trialMessages[0].
        GameScreen.recordScore(2, 0);
        screen.endGame();
        assertNotNull(screen.currentBox.target);
        assertTrue(String.join(" ", screen.currentBox.lines).startsWith(GameCanvasBase.trialTitles[0].substring(0, 5)));
        Phone.press(Phone.FIRE);
        assertTrue(String.join(" ", screen.currentBox.lines).startsWith(GameCanvasBase.trialMessages[0].substring(0, 5)));
        Phone.press(Phone.RIGHT_SOFT);
    }
}
