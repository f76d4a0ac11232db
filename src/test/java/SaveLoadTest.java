import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Issue 11: progress kept in the one RMS record and read back at start; another version is not read. */
public class SaveLoadTest {

    /**
     * Starts the game only the first time in this VM. A language list is passed with OK. Then it
     * waits up to 5 s for the village.
     */
    static void village() throws Exception {
        if (GameCanvas.instance == null) {
            Emulator.start("GloftIAPM");
            Thread.sleep(300);
        }
        if (GameScreen.gameState == GameScreen.ST_LANGUAGE) {
            Emulator.press(-5);
        }
        for (long until = System.currentTimeMillis() + 5000; GameScreen.gameState != GameScreen.ST_VILLAGE
                && System.currentTimeMillis() < until; ) {
            Thread.sleep(50);
        }
        assertEquals(GameScreen.ST_VILLAGE, GameScreen.gameState);
    }

    @Test
    public void progressComesBackWhenTheGameStartsAgain() throws Exception {
        village();
        // Read before the change, so the reloaded value must be exactly coins + 25.
        int coins = GameUi.statTargets[3];
        // Changes are made under the lock so no autosave writes them half-made.
        synchronized (GameCanvas.lock) {
            GameUi.changeStat(3, 25);
            GameUi.addOwned(4);
            GameUi.looks[1] = 2;
            GameUi.startSlot(0, 2);
            GameScreen.markCleared(0);
            // Village 2 is stored in descriptions[1] and village 0 in ownTimer, as asserted below.
            GameUi.saveTimer(new long[] {1, 2, 3, 4}, 2, true);
            GameUi.saveTimer(new long[] {5, 6, 7, 8}, 0, true);
            GameScreen.dataTable[1][1] = 1234L;
        }
        GameScreen.stopGame(); // destroyApp: saves and stops the threads
        // Gives the stopped threads time to end before the state is copied.
        Thread.sleep(1500);
        // The copies are taken after the save and compared with what the new start reads back.
        int[] hits = GameUi.ownedCounts.clone();
        int[][] slots = {GameUi.slots[0].clone(), GameUi.slots[1].clone(), GameUi.slots[2].clone()};
        long[] timers = GameUi.timers.clone();
        boolean[] areas = GameScreen.lockedAreas.clone();
        String[] neighbours = GameScreen.descriptions.clone();

        // the phone ends the MIDlet's VM; here its one static is cleared, then the host starts it again
        java.lang.reflect.Field f = GloftIAPM.class.getDeclaredField("gameDisplay");
        f.setAccessible(true);
        f.set(null, null);
        Emulator.start("GloftIAPM");

        assertEquals("the record was read: no language list", GameScreen.ST_VILLAGE, GameScreen.gameState);
        assertEquals(coins + 25, GameUi.stats[3]);
        // Both the shown value and its target come back as coins + 25.
        assertEquals(coins + 25, GameUi.statTargets[3]);
        assertArrayEquals(hits, GameUi.ownedCounts);
        assertEquals(1, GameUi.ownedCounts[3]);
        assertEquals(2, GameUi.looks[1]);
        assertArrayEquals(slots, GameUi.slots);
        assertEquals(2, GameUi.slots[0][0]);
        assertArrayEquals(timers, GameUi.timers);
        assertFalse(areas[0]);
        assertArrayEquals(areas, GameScreen.lockedAreas);
        assertArrayEquals(neighbours, GameScreen.descriptions);
        assertEquals("1,2,3,4,", GameScreen.descriptions[1]);
        assertEquals("5,6,7,8,", GameScreen.ownTimer);
        assertEquals(1234L, GameScreen.dataTable[1][1]);
    }

    @Test
    public void aRecordOfAnotherVersionIsNotRead() throws Exception {
        village();
        synchronized (GameCanvas.lock) { // the once-a-second autosave waits
            // Writes the record now with the current state, before the 7 coins are added.
            GameScreen.markDirty(16);
            GameScreen.flushSave();
            int coins = GameUi.statTargets[3];
            GameUi.changeStat(3, 7);
            byte[] b = record(null);
            // Changing one byte of the stored version makes it differ from the game's own, so
            // neither read may accept the record.
            b[3]++;
            record(b);
            assertFalse(GameScreen.readRecordVersion(null));
            assertFalse(GameUi.loadRecord());
            // A refused load leaves memory as it was, including the 7 added coins.
            assertEquals("nothing was read", coins + 7, GameUi.statTargets[3]);
            // Restoring the byte makes the record readable again. It holds the coins from before
            // the 7.
            b[3]--;
            record(b);
            assertTrue(GameUi.loadRecord());
            assertEquals(coins, GameUi.statTargets[3]);
        }
    }

    @Test
    public void aLanguageChosenFromTheMenuIsSavedAlone() throws Exception {
        village();
        synchronized (GameCanvas.lock) {
            // The record is saved first, so the language choice is all that changes in it.
            GameScreen.markDirty(16);
            GameScreen.flushSave();
        }
        // This assumes the languages are 0 and 1.
        int other = 1 - GameScreen.currentLanguage;
        Painted.press(-7);
        Painted.press(-2);
        Painted.press(-2);
        Painted.press(-5);
        Painted.press(-3);
        Painted.press(-5);
        assertEquals(GameScreen.ST_LANGUAGE, GameScreen.gameState);
        // The key that moves the list from the current language to the other one.
        Painted.press(other == 1 ? -4 : -3);
        Painted.press(-5);
        synchronized (GameCanvas.lock) {
            GameScreen.flushSave(); // the autosave
            // Memory is set back to the old language so that only loadRecord can bring back the
            // new one.
            GameScreen.currentLanguage = 1 - other;
            assertTrue(GameUi.loadRecord());
            assertEquals(other, GameScreen.currentLanguage);
        }
    }

    /** The game's one record (b == null) or writes b over it. */
    private static byte[] record(byte[] b) throws Exception {
        // false: the store must already exist. Record id 1 is the game's one record.
        RecordStore rs = RecordStore.openRecordStore("village", false);
        if (b == null) {
            b = rs.getRecord(1);
        } else {
            rs.setRecord(1, b, 0, b.length);
        }
        rs.closeRecordStore();
        return b;
    }
}
