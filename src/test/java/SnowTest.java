/*
 * Tests snow, whose state lives in GameUi's private static fields snowTimer, snowing and
 * snowflakes, read and written by reflection. Setting snowTimer to 54001 makes the next weather
 * update roll for snow, and 35001 is set before each check that snow ends. In a flake array, slot
 * 0 is 1 while the flake is live, slot 2 is its x and slot 3 its y. The first test runs the whole
 * game; the other two call updateWeather, updateSnow and drawSnow directly with a fixed frameTime.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Snow (issue 9): the start timer is shortened only here, by putting it past its 54 s. */
public class SnowTest {

    @Test
    public void snowStartsInTheVillageFallsAndStopsWhenTheLastFlakeHasLeft() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        Emulator.press(-5);
        // A roll can fail, so the timer is pushed past 54 s again every 100 ms, for up to 10 s,
        // until snow starts. The lock keeps the write from falling inside a frame.
        long until = System.currentTimeMillis() + 10000;
        while (!snowing() && System.currentTimeMillis() < until) {
            synchronized (GameCanvas.lock) {
                if (!snowing()) set("snowTimer", 54001);
            }
            Thread.sleep(100);
        }
        assertEquals(GameScreen.ST_VILLAGE, GameScreen.gameState);
        assertTrue(snowing());
        // 500 ms lets flakes appear before two samples taken 300 ms apart.
        Thread.sleep(500);
        int[] before = flakeYs();
        Thread.sleep(300);
        int[] after = flakeYs();
        int falling = 0;
        for (int i = 0; i < before.length; i++) {
            // Slots that were not live in the first sample hold MIN_VALUE and are skipped. A flake
            // counts as falling when its y grew.
            if (before[i] != Integer.MIN_VALUE && after[i] > before[i]) falling++;
        }
        assertTrue("flakes fall", falling > 0);
        synchronized (GameCanvas.lock) {
            set("snowTimer", 35001);
        }
        until = System.currentTimeMillis() + 10000;
        while (snowing() && System.currentTimeMillis() < until) Thread.sleep(100);
        assertFalse("snow stops once the last flake has left", snowing());
        assertNull(get("snowflakes"));
        // Ends the frame loop so the tests below can drive the weather alone.
        GameCanvas.running = false; // the other tests here call the weather alone
        Thread.sleep(200);
    }

    @Test
    public void afterEach54SecondsSnowStartsWithA30PercentChance() throws Exception {
        Config.logEnabled = false;
        // At 50 ms a frame, 1080 frames are exactly 54000 ms, so snow must not start until the
        // timer passes 54 s.
        GameCanvas.frameTime = 50;
        GameUi.stopSnow();
        for (int f = 0; f < 1080; f++) GameUi.updateWeather();
        assertFalse("not before 54 s", snowing());
        int starts = 0;
        for (int n = 0; n < 1000; n++) {
            set("snowTimer", 54001);
            GameUi.updateWeather();
            if (snowing()) {
                starts++;
                GameUi.stopSnow();
            } else {
                // A failed roll resets snowTimer to 0.
                assertEquals("a failed roll waits another 54 s", 0, get("snowTimer"));
            }
        }
        // 1000 rolls at 30 % expect 300, with a standard deviation of about 14.5 (√210). The band
        // 231 to 369 is roughly ±4.8 of those.
        assertTrue(starts + " of 1000", starts > 230 && starts < 370);
    }

    @Test
    public void aFlakeIsDrawnAndLeavesPastItsBottomOrTheRightEdge() throws Exception {
        Emulator.setUp();
        GameCanvas.frameTime = 100;
        while (!snowing()) {
            set("snowTimer", 54001);
            GameUi.updateWeather();
        }
        // Five updates of 100 ms each move the flakes before they are drawn.
        for (int f = 0; f < 5; f++) GameUi.updateSnow();
        int[][] flakes = (int[][]) get("snowflakes");
        Image img = Image.createImage(320, 240);
        GameCanvas.graphics = img.getGraphics();
        GameCanvas.graphics.setColor(0);
        // A black background means any white pixel comes from drawSnow.
        GameCanvas.graphics.fillRect(0, 0, 320, 240);
        GameUi.drawSnow();
        int[] rgb = new int[1];
        int a = -1, b = -1, drawn = 0;
        for (int i = 0; i < flakes.length; i++) {
            if (flakes[i] == null || flakes[i][0] != 1) continue;
            // Only flakes inside the 320-pixel width and at y ≥ 0 are checked for a white pixel.
            if (flakes[i][2] >= 0 && flakes[i][2] < 320 && flakes[i][3] >= 0) {
                img.getRGB(rgb, 0, 1, flakes[i][2], flakes[i][3], 1, 1);
                assertEquals("a white dot", 0xffffff, rgb[0] & 0xffffff);
                drawn++;
            }
            // Keeps the first two live flakes as a and b and marks every later one dead, so only a
            // and b decide when the snow ends.
            if (a < 0) a = i; else if (b < 0) b = i; else flakes[i][0] = 0;
        }
        assertTrue(drawn > 0 && b >= 0);
        set("snowTimer", 35001);
        // Slot 6 is the flake's bottom; a flake set exactly there stays live for one more update.
        flakes[a][3] = flakes[a][6];
        flakes[b][2] = GameCanvas.screenWidth() + 16;
        GameUi.updateSnow();
        assertEquals("on its bottom it still falls", 1, flakes[a][0]);
        assertEquals("past the right edge it is gone", 0, flakes[b][0]);
        assertTrue(snowing());
        // The next update takes a past its bottom. With both a and b gone, snowing turns false.
        GameUi.updateSnow();
        assertEquals(0, flakes[a][0]);
        assertFalse("the last flake gone ends the snow", snowing());
    }

    private static int[] flakeYs() throws Exception {
        synchronized (GameCanvas.lock) {
            int[][] f = (int[][]) get("snowflakes");
            int[] y = new int[f.length];
            for (int i = 0; i < f.length; i++) y[i] = f[i] != null && f[i][0] == 1 ? f[i][3] : Integer.MIN_VALUE;
            return y;
        }
    }

    private static boolean snowing() throws Exception {
        return ((Boolean) get("snowing")).booleanValue();
    }

    private static Object get(String name) throws Exception {
        Field f = GameUi.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, int value) throws Exception {
        Field f = GameUi.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }
}
