/*
 * Starts the real MIDlet through Emulator, checks that it opens on the language list, and after
 * Fire polls for up to 5 s for the village state. It then checks that a bucket-3 object of type
 * Commands.levels[51][0] and a creature in bucket 4 exist. Finally it checks that the creatures
 * move or animate, that secondsPlayed advances, and that the canvas is running and has painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The real MIDlet starts in the host, shows the language list, reaches the village and keeps running. */
public class GameStartTest {

    @Test
    public void startsShowsLanguagesThenRunsTheVillage() throws Exception {
        Emulator.start("GloftIAPM");
        assertEquals(GameScreen.ST_LANGUAGE, GameScreen.gameState);
        Thread.sleep(300);
        Emulator.press(-5);
        long until = System.currentTimeMillis() + 5000;
        while (GameScreen.gameState != GameScreen.ST_VILLAGE && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertEquals(GameScreen.ST_VILLAGE, GameScreen.gameState);
        assertNotNull(GameObject.findInBucket(Commands.levels[51][0], 3));
        assertNotNull(GameObject.bucketHead(4));
        String before = creatures();
        int seconds = GameScreen.secondsPlayed;
        boolean moved = false;
        // Samples every 50 ms, up to 50 times (about 2.5 s), until the creatures' fingerprint
        // changes.
        for (int i = 0; i < 50 && !moved; i++) {
            Thread.sleep(50);
            moved = !before.equals(creatures());
        }
        assertTrue("the frame loop runs the creatures", moved);
        // A 2.2 s wait spans at least two whole one-second ticks, wherever in the second it
        // starts.
        Thread.sleep(2200);
        assertTrue("the ticker ticks once a second", GameScreen.secondsPlayed >= seconds + 2);
        assertTrue(GameCanvas.running);
        assertNotNull(Emulator.screen());
    }

    /**
     * Fingerprints each creature in bucket 4 by x, y and sprite frame; two different results mean
     * one moved or changed frame.
     */
    private static String creatures() {
        StringBuffer sb = new StringBuffer();
        for (GameObject c = GameObject.bucketHead(4); c != null; c = c.nextObj) {
            sb.append(c.x).append(',').append(c.y).append(',').append(c.sprite.frameIndex).append(';');
        }
        return sb.toString();
    }
}
