/*
 * Drives the game through an emulator: class setup presses Fire (-5) to leave the opening screen,
 * waits for the village state and runs two mission callbacks under GameCanvas.lock, after which
 * isTutorial is false. Tests either press keys, each followed by a 300 ms pause so the game can
 * react, or call GameUi slot methods directly under the lock. Slot state, in slots[n][0], goes 1
 * when unlocked, 2 while breeding, 3 once the breed time has passed and 4 once the cooldown has
 * also passed. Game state is shared, so tests start by resetting the slots and the village state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The breeding screen (state 6) and its three slots, with the tutorial finished. */
public class BreedScreenTest {

    @BeforeClass
    public static void startPastTheTutorial() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        Emulator.press(-5);
        while (GameScreen.gameState != GameScreen.ST_VILLAGE) Thread.sleep(50);
        synchronized (GameCanvas.lock) {
            GameScreen.checkMissionCallbacks(18, 501);
            GameScreen.checkMissionCallbacks(22, 2);
        }
        assertFalse(GameScreen.isTutorial());
    }

    static void key(int code) throws Exception {
        Emulator.press(code);
        Thread.sleep(300);
    }

    /** Yes or no, then Fire. */
    static void answer(boolean yes) throws Exception {
        // activeTab 2 is the yes choice; key -3 switches the choice only when it differs from the
        // wanted answer.
        if ((GameScreen.activeTab == 2) != yes) key(-3);
        key(-5);
    }

    static void reset() {
        synchronized (GameCanvas.lock) {
            GameUi.initSlots();
            GameScreen.changeState(GameScreen.ST_VILLAGE);
        }
    }

    static void gems(int n) {
        GameUi.stats[2] = n;
        GameUi.setStatTarget(2, n);
    }

    @Test
    public void slotLife() throws Exception {
        reset();
        gems(50);
        key(-7);
        key(-5); // menu: Breeding, the first time with the notice
        assertEquals(GameScreen.ST_BREED, GameScreen.gameState);
        key(-5);
        key(-4);
        key(-5);
        answer(true);
        assertEquals(1, GameUi.getSlotState(1));
        // Unlocking the second slot with 50 gems leaves a target of 21, so that unlock costs 29.
        assertEquals(21, GameUi.statTargets[2]);
        key(-5);
        assertEquals(GameScreen.ST_PICK, GameScreen.gameState);
        key(-5);
        assertEquals(GameScreen.ST_BREED, GameScreen.gameState);
        assertEquals(2, GameUi.getSlotState(1));
        // slots[n][1] holds the animal id of a slot, and indexOfItem gives its row in itemTable.
        int id = GameUi.slots[1][1], row = GameScreen.indexOfItem(id);
        GameObject animal = GameObject.findInAnyBucket(id);
        // Flag 64 stays set while the animal is in a slot and is cleared once it is taken out.
        assertTrue(animal.hasFlag(64));
        long left = GameUi.getSlotRemaining(1);
        Thread.sleep(1100);
        assertTrue(GameUi.getSlotRemaining(1) < left);
        int had = GameUi.ownedCounts[row];
        key(-5);
        answer(true);
        assertEquals(3, GameUi.getSlotState(1));
        assertEquals("breeding done: one more of the animal", had + 1, GameUi.ownedCounts[row]);
        // Finishing the breeding takes column 6 of the row in gems from the 21 left after the
        // unlock.
        assertEquals(21 - GameScreen.itemTable[row][6], GameUi.statTargets[2]);
        key(-5); // find it in the village
        assertEquals(GameScreen.ST_FOUND, GameScreen.gameState);
        assertTrue(animal.hasFlag(1024));
        Thread.sleep(500);
        animal.updateScreenPos();
        // The found animal must lie inside the 320 x 240 screen.
        assertTrue(animal.screenX > 0 && animal.screenX < 320 && animal.screenY > 0 && animal.screenY < 240);
        key(-5);
        assertTrue(GameScreen.gameState == 0 && !animal.hasFlag(1024));
        // Column 7 times 6000 ms is the cooldown; moving the start time back by it lets the
        // once-a-second tick reach state 4.
        GameUi.timers[1] -= GameScreen.itemTable[row][7] * 6000L;
        Thread.sleep(1200); // the once-a-second tick, screen closed
        assertEquals(4, GameUi.getSlotState(1));
        synchronized (GameCanvas.lock) {
            GameScreen.changeState(GameScreen.ST_BREED);
        }
        key(-4);
        key(-5);
        answer(false); // not again: take it out?
        answer(true);
        // Taking the animal out keeps the slot unlocked (state 1) with no animal (-1).
        assertEquals("1 -1", GameUi.slots[1][0] + " " + GameUi.slots[1][1]);
        assertFalse(animal.hasFlag(64));
    }

    @Test
    public void slotStatesAndTimers() {
        int id = GameScreen.itemTable[1][0];
        // Columns 5 and 7 of a row are the breed and cooldown times in units of 6000 ms.
        long breed = GameScreen.itemTable[1][5] * 6000L, cooldown = GameScreen.itemTable[1][7] * 6000L;
        synchronized (GameCanvas.lock) {
            GameUi.initSlots();
            assertEquals("1 0 0", GameUi.slots[0][0] + " " + GameUi.slots[1][0] + " " + GameUi.slots[2][0]);
            GameUi.startSlot(GameUi.findFreeSlot(), id);
            assertEquals(2, GameUi.getSlotState(0));
            assertTrue(GameUi.isSlotBusy(id));
            assertEquals(-1, GameUi.findFreeSlot());
            assertTrue(GameUi.getSlotRemaining(0) > breed - 1000 && GameUi.getSlotRemaining(0) <= breed);
            // Moving the start back by breed - 59000 leaves about 59 s, so formatTime starts with
            // "00:00:5".
            GameUi.timers[0] -= breed - 59000;
            GameUi.updateSlots();
            assertEquals(2, GameUi.getSlotState(0));
            assertEquals("00:00:5", GameUi.formatTime(GameUi.getSlotRemaining(0)).substring(0, 7));
            // 61 s more puts the slot about 2 s past the breed time, which gives state 3.
            GameUi.timers[0] -= 61000;
            GameUi.updateSlots();
            assertEquals(3, GameUi.getSlotState(0));
            // Elapsed time past breeding is now about cooldown - 58 s, still short of the
            // cooldown; the next 61 s passes it.
            GameUi.timers[0] -= cooldown - 60000;
            GameUi.updateSlots();
            assertEquals(3, GameUi.getSlotState(0));
            GameUi.timers[0] -= 61000;
            GameUi.updateSlots();
            assertEquals(4, GameUi.getSlotState(0));
        }
        // 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s.
        assertEquals("01:02:03", GameUi.formatTime(3723000));
    }

    @Test
    public void costsAndRefusalWithoutGems() throws Exception {
        reset();
        synchronized (GameCanvas.lock) {
            gems(98);
            GameScreen.changeState(GameScreen.ST_BREED);
        }
        key(-4);
        key(-4);
        key(-5);
        // With 98 gems the 99-gem unlock is refused: a dialog stays open, the target stays 98 and
        // the slot stays state 0.
        answer(true); // unlock the third slot: 99 gems
        assertTrue(GameUi.isActive());
        assertEquals(98, GameUi.statTargets[2]);
        assertEquals(0, GameUi.getSlotState(2));
        key(-5);
        assertFalse(GameUi.isActive());
        gems(99);
        key(-5);
        answer(true);
        assertEquals(1, GameUi.getSlotState(2));
        assertEquals(0, GameUi.statTargets[2]);
        synchronized (GameCanvas.lock) {
            GameUi.startSlot(2, GameScreen.itemTable[1][0]);
            GameUi.slots[2][0] = 4;
            // Setting the gems to column 8 of the row makes breeding again cost exactly all of
            // them, leaving 0.
            gems(GameScreen.itemTable[1][8]);
        }
        key(-5);
        answer(true); // breed again
        assertEquals(3, GameUi.getSlotState(2));
        assertEquals(0, GameUi.statTargets[2]);
    }

    @Test
    public void countBreedable() throws Exception {
        reset();
        int[] hits = GameUi.ownedCounts;
        synchronized (GameCanvas.lock) {
            hits[2] = 4; // grown
            hits[3] = 2; // in a slot
            GameUi.startSlot(0, GameScreen.itemTable[3][0]);
            // cellTable is replaced by one cell holding the id of row 1.
            GameScreen.cellTable = new int[][] {{GameScreen.itemTable[1][0]}};
            GameScreen.changeState(GameScreen.ST_BREED); // rows 0 (can breed) and 2 (grown) count
        }
        assertEquals(1, count("maturedCount"));
        assertEquals(1, count("breedableCount"));
        synchronized (GameCanvas.lock) {
            hits[0] = 1;
            hits[3] = 0;
            GameUi.initSlots();
        }
        key(-5); // an empty slot with none to breed: a dialog, not the list
        assertTrue(GameUi.isActive() && GameScreen.gameState == GameScreen.ST_BREED);
        assertEquals(0, count("breedableCount"));
        key(-5);
        synchronized (GameCanvas.lock) {
            hits[0] = 2;
            hits[2] = hits[3] = 0;
            GameScreen.cellTable = new int[0][];
        }
    }

    /**
     * Reads a private static int of GameUi through reflection.
     */
    static int count(String name) throws Exception {
        java.lang.reflect.Field f = GameUi.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }
}
