/*
 * Drives GameUi's dialogs inside the running MIDlet, which is started once for the class and
 * brought to the village with Fire. Each test opens a dialog while holding GameCanvas.lock. It
 * then sends keys through Painted and checks GameUi's flags, GameScreen's state and the text of
 * the painted frame. All tests run against the same game, so each one closes the dialogs it opened
 * before the next test begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameUi's dialogs (UI screen 58) in the running game: over the state, yes/no, Fire, save and restore, texts. */
public class DialogTest {

    @BeforeClass
    public static void village() throws Exception {
        Emulator.start("GloftIAPM");
        // The pause lets the language list come up before Fire picks its first entry.
        Thread.sleep(300);
        Painted.press(-5);
        assertTrue(Painted.until(() -> GameScreen.gameState == GameScreen.ST_VILLAGE));
    }

    @Test
    public void aDialogRunsOverTheVillageAndClosesOnFire() throws Exception {
        // Holding the lock keeps the frame loop from updating or painting while the dialog is
        // being set up.
        synchronized (GameCanvas.lock) {
            GameUi.showDialog(0, 3194);
        }
        String f = Painted.frame();
        // The level label comes before the dialog text in the frame, so the dialog is drawn over
        // the village's interface rather than in place of it.
        assertTrue(f, f.indexOf("Level 1") >= 0 && f.indexOf("Level 1") < f.indexOf("Gifts sent to your neighbours!"));
        int cursor = GameScreen.cursorX;
        // Outside a dialog, the right key moves the village cursor, so an unchanged cursorX shows
        // that the open dialog took the key.
        Painted.press(-4);
        assertEquals("the dialog takes the keys", cursor, GameScreen.cursorX);
        assertTrue(GameUi.isActive());
        Painted.press(-5);
        assertFalse(GameUi.isActive());
        assertFalse(Painted.frame().contains("Gifts sent"));
        assertEquals(GameScreen.ST_VILLAGE, GameScreen.gameState);
    }

    @Test
    public void leftAndRightToggleYesNoAndFireActsOnYesOnly() throws Exception {
        synchronized (GameCanvas.lock) {
            GameUi.showConfirm(3447, null);
        }
        assertFalse("No is chosen first", GameUi.yesSelected);
        // Starting from No, left selects Yes and right selects No again; Fire on No only closes
        // the dialog.
        Painted.press(-3);
        assertTrue(GameUi.yesSelected);
        Painted.press(-4);
        assertFalse(GameUi.yesSelected);
        Painted.press(-5);
        assertFalse("No only closes", GameUi.isActive());
        synchronized (GameCanvas.lock) {
            GameUi.showConfirm(3447, null);
        }
        // Either arrow flips the choice, so one right press from the initial No selects Yes. Fire
        // then runs the confirmed action, which opens the gifts message, and resets yesSelected to
        // false.
        Painted.press(-4);
        Painted.press(-5);
        assertFalse("Fire resets the choice", GameUi.yesSelected);
        assertTrue(GameUi.isActive() && Painted.frame().contains("Gifts sent to your neighbours!"));
        Painted.press(-5);
        assertFalse(GameUi.isActive());
    }

    @Test
    public void theMenuPutAsideUnderItsConfirmationComesBackAsItWas() throws Exception {
        // Key -7 opens the menu and down moves to its second entry. Fire then opens that entry's
        // confirmation as screen type 1, in place of the menu's type 7.
        Painted.press(-7);
        Painted.press(-2);
        Painted.press(-5);
        assertEquals(1, GameUi.screenType);
        assertTrue(Painted.frame().contains("Send a gift to every neighbour?"));
        // Fire on the default No closes the confirmation and brings back the menu that was set
        // aside.
        Painted.press(-5);
        assertTrue(GameUi.isActive());
        assertEquals("the menu is back", 7, GameUi.screenType);
        // Fire again reopens the same confirmation, which shows that the menu's cursor stayed on
        // the entry it was left at.
        Painted.press(-5);
        assertEquals("on the entry it was left at", 1, GameUi.screenType);
        // No closes the confirmation, then key -6 closes the restored menu.
        Painted.press(-5);
        Painted.press(-6);
        assertFalse(GameUi.isActive());
        // A save followed by a restore, with no dialog open, must not open one.
        synchronized (GameCanvas.lock) {
            GameUi.saveDialog();
            GameUi.restoreDialog();
        }
        assertFalse("nothing open, nothing saved", GameUi.isActive());
    }

    @Test
    public void placeholdersAreFilled() throws Exception {
        synchronized (GameCanvas.lock) {
            // Requests 1234 more than the current value of stat 5, so the message shows a
            // shortfall of 1234, printed with a thousands separator as 1,234.
            GameUi.requestStat(1, 5, GameUi.stats[5] + 1234);
        }
        String f = Painted.frame();
        assertTrue(f, f.contains("You need 1,234 more food. Go and get some?"));
        Painted.press(-5);
        synchronized (GameCanvas.lock) {
            // Gives descriptions[0] a timestamp 86,400,000 ms (one day) before currentTime(), so
            // checkNeighborTimer finds the time run out and shows the neighbour's gift message.
            GameScreen.descriptions[0] = "0," + (GameScreen.currentTime() - 86400000L) + ",0,0,";
            GameUi.checkNeighborTimer(1, null);
        }
        f = Painted.frame();
        assertTrue(f, f.contains("Anna sent you a gift!"));
        Painted.press(-5);
        assertFalse(GameUi.isActive());
    }
}
