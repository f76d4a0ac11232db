/*
 * Runs the game to the village, then pauses and resumes it through the emulator's MIDlet host. It
 * then exits through the game menu, checking the saved record, whether keys are read, the current
 * MIDlet and the seconds ticker. Each Painted.press waits 400 ms so the frame loop can read the
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pauses and resumes the game (pauseApp, startApp); Exit in the game menu asks; yes saves and ends the MIDlet. */
public class PauseExitTest {

    @Test
    public void pauseStopsTheLoopAndSavesResumeGoesOnExitEndsTheMidlet() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        Painted.press(-5);
        assertTrue(Painted.until(() -> GameScreen.gameState == GameScreen.ST_VILLAGE));
        // No record exists yet, so true after pauseApp shows that the pause wrote it.
        assertFalse(GameScreen.readRecordVersion(null));
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertTrue("pauseApp saved", GameScreen.readRecordVersion(null));
        int cursor = GameScreen.cursorX;
        // -4 moves the cursor only while the loop reads keys, so an unchanged cursorX shows the
        // loop is paused.
        Painted.press(-4);
        assertEquals("paused: the loop reads no key", cursor, GameScreen.cursorX);
        host.startApp();
        Painted.press(-4);
        assertTrue("resumed", GameScreen.cursorX != cursor);

        // Deleting the record means the later check passes only if exit writes it anew.
        RecordStore.deleteRecordStore("village");
        // -7 opens the menu and the three -2 presses move down to Exit.
        Painted.press(-7);
        Painted.press(-2);
        Painted.press(-2);
        Painted.press(-2);
        Painted.press(-5);
        assertTrue(Painted.frame().contains("Exit the game?"));
        Painted.press(-5);
        assertTrue("No (the default) comes back to the menu", Painted.frame().contains("Menu\nBreeding"));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GloftIAPM);
        assertTrue(GameCanvas.running);
        // Fire reopens the exit dialog, -4 moves to Yes, and fire confirms.
        Painted.press(-5);
        Painted.press(-4);
        Painted.press(-5);
        assertTrue(Painted.until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftIAPM)));
        assertFalse(GameCanvas.running);
        assertTrue("exit saved", GameScreen.readRecordVersion(null));
        int seconds = GameScreen.secondsPlayed;
        // 1.5 s is more than a second, so a running ticker would have raised secondsPlayed.
        Thread.sleep(1500);
        assertEquals("the ticker stopped", seconds, GameScreen.secondsPlayed);
    }
}
