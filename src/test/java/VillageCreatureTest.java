import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** In the village the arrow keys move the cursor and the view follows; a reward creature walks the free cells and Fire taps it. */
public class VillageCreatureTest {

    @Test
    public void cursorViewCreatureWalksAndIsTapped() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        Emulator.press(-5);
        waitFor(5000, "village");
        GameObject home = GameScreen.startObject;
        assertTrue("the start building blocks its tiles", GameScreen.hasPhysicsFlag(home.tileX + 1, home.tileY, 4));
        // to the left edge of the map, then down along it: the view keeps following
        for (int i = 0; i < 40; i++) {
            Emulator.press(i < 16 ? -1 : i < 32 ? -3 : -2);
            Thread.sleep(80);
        }
        // Lets the view finish following the cursor before it is checked.
        Thread.sleep(700);
        int cx, cy;
        synchronized (GameCanvas.lock) {
            cx = GameScreen.pixelToTileX(GameScreen.cursorX, GameScreen.cursorY);
            cy = GameScreen.pixelToTileY(GameScreen.cursorX, GameScreen.cursorY);
            assertEquals(0, cx);
            assertTrue(cy > 4);
            assertEquals(0, GameScreen.viewX);
            // At the left edge the view stops at 0 across but stays centred on the cursor
            // vertically.
            assertEquals(GameScreen.cursorY - GameCanvas.screenHeight() / 2, GameScreen.viewY);
        }
        // a small map by the cursor: a corridor of the free tiles (0, cy - 1), (0, cy), (0, cy + 1)
        Creature c;
        synchronized (GameCanvas.lock) {
            // Value 1 blocks every cell; index ty * GRID_W is column 0 of row ty.
            java.util.Arrays.fill(GameScreen.physics, (byte) 1);
            for (int ty = cy - 1; ty <= cy + 1; ty++) {
                GameScreen.physics[ty * GameScreen.GRID_W] = 0;
            }
            GameObject.bucketHeads[4] = null;
            c = Creature.create(503);
            GameUi.placeRandomly(c, true);
        }
        boolean stood = false;
        int steps = 0, moves = 0, px = c.x, py = c.y, tx = c.tileX, ty = c.tileY;
        long until = System.currentTimeMillis() + 12000;
        // three tile changes in a corridor of three: it walked to an end and turned
        while (moves < 3 && System.currentTimeMillis() < until) {
            synchronized (GameCanvas.lock) {
                // Mask 79 is 1 | 2 | 4 | 8 | 64, every flag that makes a cell not free.
                assertFalse("on a free cell", GameScreen.hasPhysicsFlag(c.tileX, c.tileY, 79));
                assertEquals(c.tileX, GameScreen.pixelToTileX(c.x, c.y));
                assertEquals(c.tileY, GameScreen.pixelToTileY(c.x, c.y));
                int anim = c.sprite.sequenceIndex, dx = c.x - px, dy = c.y - py;
                // State 1 with a standing animation, 5 to 8, must be seen at least once.
                stood |= c.state == 1 && anim >= 5 && anim <= 8;
                // A walking step moves 2 px across and 1 px up or down; other position changes are
                // not counted.
                if ((dx == 2 || dx == -2) && (dy == 1 || dy == -1)) {
                    steps++;
                    // walking animation of the heading: S 0, W 1, E 2, N 3
                    assertEquals(dx > 0 ? (dy > 0 ? 0 : 2) : (dy > 0 ? 1 : 3), anim);
                }
                if (c.tileX != tx || c.tileY != ty) moves++;
                tx = c.tileX;
                ty = c.tileY;
                px = c.x;
                py = c.y;
            }
            Thread.sleep(10);
        }
        assertTrue("stood first", stood);
        assertTrue("walked and turned", moves >= 3 && steps > 8);

        int xp = GameUi.statTargets[1], gems = GameUi.statTargets[2];
        Emulator.press(-5);
        waitFor(1000, "hit");
        assertEquals(4, c.sprite.sequenceIndex);
        // One tap gives 5 experience in stat 1 and 1 gem in stat 2.
        assertEquals(xp + 5, GameUi.statTargets[1]);
        assertEquals(gems + 1, GameUi.statTargets[2]);
        assertEquals("the tap task is done", 1, GameScreen.getCurrentTaskIndex());
        int[] m = message(1);
        assertNotNull("+1 shown", m);
        int y0 = m[5];
        waitFor(1000, "hit over");
        Thread.sleep(100);
        // tapped again within 2 s: the reward comes but the hit does not restart
        Emulator.press(-5);
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            // For 500 ms neither the hit state 3 nor the hit animation 4 may come back.
            assertTrue(c.state != 3 && c.sprite.sequenceIndex != 4);
            Thread.sleep(10);
        }
        // Experience is paid for the second tap too: 5 + 5.
        assertEquals(xp + 10, GameUi.statTargets[1]);
        assertTrue("the +1 rises", m[5] < y0);
        Thread.sleep(1500);
        assertNull("and is gone", message(1));
    }

    private static void waitFor(long ms, String what) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < until) {
            // One poll serves every wait: "village" waits for the state, "hit" for head state 3,
            // anything else for it to leave 3.
            if (what.equals("village") ? GameScreen.gameState == GameScreen.ST_VILLAGE
                    : what.equals("hit") == (GameObject.bucketHead(4).state == 3)) return;
            Thread.sleep(5);
        }
        throw new AssertionError("no " + what);
    }

    /** The floating message showing value (GameUi's queue: age, set, frame, value, x, y, screen flag). */
    private static int[] message(int value) throws Exception {
        Field q = GameUi.class.getDeclaredField("messages"), items = GameUi.class.getDeclaredField("items");
        q.setAccessible(true);
        items.setAccessible(true);
        // Reads the private queue by reflection; entry index 3 holds the value shown.
        for (Object o : (Object[]) items.get(q.get(null))) {
            if (o != null && ((int[]) o)[3] == value) return (int[]) o;
        }
        return null;
    }
}
