/*
 * Tests GameUi's stats, levels and level-up popup in the running game, which is started once in
 * the village. One test collects rewards until level 2, reads GameUi's private popup fields by
 * reflection, and samples the particle array twice to see movement. The other two tests set stats
 * and statTargets directly while holding GameCanvas.lock and restore them in finally. They cover
 * caps, refused spends, several levels gained at once, and the level-50 limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;

/** Stats, experience and the level-up popup (issue 4), in the running game. */
public class LevelUpTest {

    @BeforeClass
    public static void startInVillage() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        Emulator.press(-5);
        waitFor(GameScreen.ST_VILLAGE, "gameState");
    }

    @Test
    public void xpFromTapsPastALevelOpensThePopupWithMovingParticlesAndFireClosesIt() throws Exception {
        synchronized (GameCanvas.lock) {
            // Collects up to 20 rewards from bucket 4's first creature, stopping as soon as
            // stats[0], the level, leaves 1.
            for (int k = 0; k < 20 && GameUi.stats[0] == 1; k++) {
                GameScreen.collectReward(GameObject.bucketHead(4));
            }
        }
        assertEquals(2, GameUi.stats[0]);
        waitFor(true, "levelUpOpen");
        // eventData[1] holds the new level; row level-1, column 3 of levelTable gives the text id
        // of its title.
        int[] event = (int[]) ui("eventData");
        assertEquals(2, event[1]);
        assertEquals("Settler", GameScreen.getText(GameUi.levelTable[event[1] - 1][3]));
        // unlocked at level 2: the animal of item row 2 and the building of row 1
        assertEquals(2, ui("entryCount"));
        assertArrayEquals(new int[] {0, 1}, copy((int[]) ui("entryKinds"), 2));
        assertArrayEquals(new int[] {2, 1}, copy((int[]) ui("entryIndexes"), 2));
        Thread.sleep(500);
        // Two snapshots taken 300 ms apart. A particle counts as active when slot 0 is 1 in both,
        // and as moved when slot 5 or slot 6 changed.
        int[][] before = particles();
        Thread.sleep(300);
        int[][] after = particles();
        int active = 0, moved = 0;
        for (int i = 0; i < before.length; i++) {
            if (before[i][0] == 1 && after[i][0] == 1) {
                active++;
                if (after[i][6] != before[i][6] || after[i][5] != before[i][5]) moved++;
            }
        }
        assertTrue("particles are spawned", active > 0);
        assertTrue("particles move", moved > 0);
        // Fire closes the popup and lastLevel becomes 2. secondsPlayed must then advance again, so
        // play is running.
        Emulator.press(-5);
        waitFor(false, "levelUpOpen");
        assertEquals(2, GameUi.lastLevel);
        assertEquals(GameScreen.ST_VILLAGE, GameScreen.gameState);
        int seconds = GameScreen.secondsPlayed;
        Thread.sleep(1200);
        assertTrue("play goes on", GameScreen.secondsPlayed > seconds);
    }

    @Test
    public void coinsAndGemsStopAtTheirCapsAndASpendPastTheBalanceIsRefused() {
        synchronized (GameCanvas.lock) {
            // statTargets is cloned and copied back in finally, so the shared game keeps its
            // values.
            int[] saved = (int[]) GameUi.statTargets.clone();
            try {
                // Worked caps: 999,999,990 + 100 stops at 999,999,999 for index 3, and 9,999,990 +
                // 100 stops at 9,999,999 for index 2. For index 5, MAX_VALUE - 5 + 100 would
                // overflow, and the result stops at Integer.MAX_VALUE instead.
                GameUi.statTargets[3] = 999999990;
                assertTrue(GameUi.changeStat(3, 100));
                assertEquals(999999999, GameUi.statTargets[3]);
                GameUi.statTargets[2] = 9999990;
                assertTrue(GameUi.changeStat(2, 100));
                assertEquals(9999999, GameUi.statTargets[2]);
                GameUi.statTargets[5] = Integer.MAX_VALUE - 5;
                assertTrue(GameUi.changeStat(5, 100));
                assertEquals(Integer.MAX_VALUE, GameUi.statTargets[5]);
                // Spending 6 from 5 returns false and leaves 5; spending exactly 5 succeeds and
                // reaches 0.
                GameUi.statTargets[2] = 5;
                assertFalse(GameUi.changeStat(2, -6));
                assertEquals(5, GameUi.statTargets[2]);
                assertTrue(GameUi.changeStat(2, -5));
                assertEquals(0, GameUi.statTargets[2]);
            } finally {
                System.arraycopy(saved, 0, GameUi.statTargets, 0, saved.length);
            }
        }
    }

    @Test
    public void xpRaisesSeveralLevelsAtOnceAndStopsAtLevel50() {
        synchronized (GameCanvas.lock) {
            int[] saved = (int[]) GameUi.stats.clone();
            int[] savedTargets = (int[]) GameUi.statTargets.clone();
            try {
                // Emptying the queue first makes the event counts below include only this test's
                // level-ups.
                GameUi.initEventQueue();
                setLevel(1, 0);
                // From level 1 with 0 xp, 20 + 30 + 45 reach level 4 and 7 xp is left over.
                assertTrue(GameUi.changeStat(1, 20 + 30 + 45 + 7));
                assertEquals(4, GameUi.stats[0]);
                assertEquals(7, GameUi.stats[1]);
                assertEquals("one level-up event per level", 3, GameUi.eventQueue.size());

                setLevel(49, 0);
                // The cost of level 49 plus 1000 reaches level 50 with one more event, and no
                // further levels follow.
                assertTrue(GameUi.changeStat(1, GameUi.getLevelCost(49) + 1000));
                assertEquals(50, GameUi.stats[0]);
                assertEquals(4, GameUi.eventQueue.size());
                int xp = GameUi.statTargets[1];
                assertTrue("xp at level 50 is taken but not counted", GameUi.changeStat(1, 500));
                assertEquals(50, GameUi.stats[0]);
                assertEquals(xp, GameUi.statTargets[1]);
                assertEquals(4, GameUi.eventQueue.size());
            } finally {
                GameUi.initEventQueue();
                System.arraycopy(saved, 0, GameUi.stats, 0, saved.length);
                System.arraycopy(savedTargets, 0, GameUi.statTargets, 0, saved.length);
            }
        }
    }

    private static void setLevel(int level, int xp) {
        // Sets level and xp in both arrays, so they agree before changeStat runs.
        GameUi.stats[0] = GameUi.statTargets[0] = level;
        GameUi.stats[1] = GameUi.statTargets[1] = xp;
    }

    /**
     * Copies each particle row while holding the lock, so later frames cannot change the snapshot.
     */
    private static int[][] particles() throws Exception {
        synchronized (GameCanvas.lock) {
            int[][] p = (int[][]) ui("particles");
            int[][] c = new int[p.length][];
            for (int i = 0; i < p.length; i++) c[i] = (int[]) p[i].clone();
            return c;
        }
    }

    private static int[] copy(int[] a, int n) {
        int[] c = new int[n];
        System.arraycopy(a, 0, c, 0, n);
        return c;
    }

    /**
     * Reads a private static field of GameUi by reflection.
     */
    private static Object ui(String name) throws Exception {
        Field f = GameUi.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void waitFor(Object value, String field) throws Exception {
        long until = System.currentTimeMillis() + 5000;
        // gameState is read from GameScreen and any other name from GameUi. The loop polls every
        // 50 ms for 5 s, and comparing with equals works for both boxed ints and booleans.
        Field f = (field.equals("gameState") ? GameScreen.class : GameUi.class).getDeclaredField(field);
        f.setAccessible(true);
        while (!value.equals(f.get(null)) && System.currentTimeMillis() < until) Thread.sleep(50);
        assertEquals(value, f.get(null));
    }
}
