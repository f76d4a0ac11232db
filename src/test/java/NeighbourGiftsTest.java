/*
 * Drives the running game by key presses to gift every neighbour whose stored time is at least a
 * day old, then checks which timer strings were rewritten. It also checks that timers are written
 * to and parsed back from the neighbour, own and friend slots. A timer string is comma-separated
 * longs, and its second field is a time in milliseconds. The tests write those strings under
 * GameCanvas.lock so the frame loop never sees them half-built. The helpers press a key and poll a
 * condition for up to 5 s, and read private static int fields by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import org.junit.Test;

/** Issue 10: "gift all" from the game menu, the neighbours' timer strings and their 24-hour rule. */
public class NeighbourGiftsTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the age a stored time must reach before a
     * neighbour is ready.
     */
    private static final long DAY = 86400000L;

    @Test
    public void giftAllFromTheMenuSendsToTheNeighboursWhoseDayHasPassed() throws Exception {
        SaveLoadTest.village();
        long now = GameScreen.currentTime();
        // Slot 1 is stamped 60000 ms later than the rest, so it is one minute short of DAY; every
        // other slot is exactly DAY old.
        String notYet = "0," + (now - DAY + 60000) + ",0,0,"; // a minute short of a day
        synchronized (GameCanvas.lock) {
            for (int i = 0; i < GameScreen.descriptions.length; i++) {
                GameScreen.descriptions[i] = i == 1 ? notYet : "0," + (now - DAY) + ",0,0,";
            }
        }
        giftAll();
        // 3194 is the answer dialog reached when gifts went out.
        assertEquals(3194, get(GameUi.class, "actionId"));
        // Every new stamp must lie between now and after, so after is read as soon as the gifting
        // ends.
        long after = GameScreen.currentTime();
        // A snapshot, so the second gift-all can be compared with what this one wrote.
        String[] sent = GameScreen.descriptions.clone();
        for (int i = 0; i < sent.length; i++) {
            if (i == 1) {
                assertEquals(notYet, sent[i]);
                continue;
            }
            long t = GameUi.parseTimes(sent[i])[1];
            assertTrue(t >= now && t <= after);
            // The neighbour's dataTable time minus the new stamp is accepted from 2 h up to, but
            // not including, 19 h.
            long message = GameScreen.dataTable[i][1] - t;
            assertTrue(message >= 2 * 3600000L && message < 19 * 3600000L);
        }
        press(-5, () -> GameUi.screenType == 7); // OK: back to the game menu
        press(-6, () -> !GameUi.isActive()); // the right soft key closes it
        giftAll();
        // Every slot was either just stamped or still a minute short, so no neighbour is ready,
        // the dialog is 16433 and no string changes.
        assertEquals("none ready", 16433, get(GameUi.class, "actionId"));
        assertArrayEquals(sent, GameScreen.descriptions);
    }

    @Test
    public void timerStringsRoundTripAndADayMustHavePassed() throws Exception {
        SaveLoadTest.village();
        synchronized (GameCanvas.lock) {
            // Four arbitrary fields, one of them negative; each must come back exactly as written,
            // trailing comma included.
            long[] t = {7, GameScreen.currentTime(), -3, 0};
            String s = "7," + t[1] + ",-3,0,";
            // Index 3 is stored one lower, in descriptions[2].
            GameUi.saveTimer(t, 3, false); // village 3 = third NPC neighbour
            assertEquals(s, GameScreen.descriptions[2]);
            assertArrayEquals(t, GameUi.parseTimes(GameScreen.descriptions[2]));
            GameUi.saveTimer(t, 0, false); // village 0 = the player's own
            assertEquals(s, GameScreen.ownTimer);
            GameUi.saveTimer(t, GameScreen.firstFriendIndex, false); // a friend goes to labels
            assertEquals(s, GameScreen.labels[1]);

            long now = GameScreen.currentTime();
            GameScreen.descriptions[0] = "0," + (now - DAY) + ",0,0,";
            GameScreen.descriptions[1] = "0," + (now - DAY + 60000) + ",0,0,";
            // isTimerExpired(1) reads descriptions[0], which is exactly DAY old and counts as
            // expired. isTimerExpired(2) reads descriptions[1], which is a minute short.
            assertTrue(GameUi.isTimerExpired(1));
            assertFalse(GameUi.isTimerExpired(2));
        }
    }

    /** Game menu, Gifts, confirm dialog 3447, Yes, then the answer dialog. */
    private static void giftAll() throws Exception {
        // -7 opens the menu and -2 moves to item 1. Fire opens confirm 3447. -3 moves the choice
        // until yesSelected, and the last fire gives the answer dialog.
        press(-7, () -> GameUi.isActive() && GameUi.screenType == 7 && GameScreen.menuReady);
        press(-2, () -> get(GameScreen.class, "menuIndex") == 1);
        press(-5, () -> GameUi.screenType == 1 && get(GameUi.class, "actionId") == 3447);
        press(-3, () -> GameUi.yesSelected);
        press(-5, () -> GameUi.screenType == 0);
    }

    private static void press(int key, Callable<Boolean> then) throws Exception {
        Emulator.press(key);
        // Polls every 20 ms for up to 5 s. The call after the loop decides, so a condition that
        // turns true on the last poll still passes.
        for (long until = System.currentTimeMillis() + 5000; !then.call() && System.currentTimeMillis() < until; ) {
            Thread.sleep(20);
        }
        assertTrue("after key " + key + ": state " + GameScreen.gameState + ", dialog " + GameUi.screenType, then.call());
    }

    /**
     * getInt(null) works only on static fields, which is all this test reads.
     */
    private static int get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }
}
