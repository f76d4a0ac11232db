/*
 * Checks the focus screen that appears when Fire lands on a villager or animal. It also checks the
 * rule that a storage building adds its storage to the progress of villagers and animals within
 * three tiles of it. The display tests work in the shared running village: they move the cursor
 * onto an object and press Fire. The drawing test installs a Recorder as the canvas's Graphics to
 * capture strings and small filled boxes. Rule tests replace GameObject.bucketHeads with fresh
 * buckets holding only their own objects, and the @After method puts the village's buckets back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import org.junit.After;
import org.junit.Test;

/** Issue 6: the focus screen of a villager or animal, and the storage buildings give within 3 tiles. */
public class FocusAndStorageTest {

    /** Keeps the strings and counts the 6x6 boxes (the parts' cells) that are drawn. */
    static class Recorder extends Graphics {
        /**
         * Starts with a bar, so every recorded string sits between two bars and can be matched
         * exactly as |text|.
         */
        final StringBuffer text = new StringBuffer("|");
        int parts;
        public void setColor(int c) {}
        public void setFont(Font f) {}
        public void drawRect(int x, int y, int w, int h) {}
        /**
         * Only 6x6 fills are counted; fills of any other size are ignored.
         */
        public void fillRect(int x, int y, int w, int h) { if (w == 6 && h == 6) parts++; }
        public void drawString(String s, int x, int y, int a) { text.append(s).append('|'); }
    }

    /**
     * The village's bucket array, held while a rule test uses its own; null when nothing is
     * swapped out.
     */
    private static GameObject[] villageBuckets;

    /** One MIDlet per JVM (a second start builds no new game): the tests share it. */
    private static void startVillage() throws Exception {
        // A negative gameState is taken to mean no game has been started in this JVM. Only then is
        // the MIDlet started and the language list passed with Fire.
        if (GameScreen.gameState < 0) {
            Emulator.start("GloftIAPM");
            Thread.sleep(300);
            Emulator.press(-5);
        }
        waitFor(GameScreen.ST_VILLAGE);
        GameObject.bucketHeads[4] = null; // no wandering creature takes the Fire
        Thread.sleep(100);
    }

    /** Rule tests use their own objects; the village's come back after. */
    private static void ownBuckets() throws Exception {
        startVillage();
        villageBuckets = GameObject.bucketHeads;
        // Eight empty buckets; put() fills only buckets 2 and 3, so recomputeProgress sees only
        // the test's objects.
        GameObject.bucketHeads = new GameObject[8];
    }

    @After
    public void giveBack() {
        // Restores only after ownBuckets swapped the array, then clears the field so a later test
        // cannot restore a stale array.
        if (villageBuckets != null) GameObject.bucketHeads = villageBuckets;
        villageBuckets = null;
    }

    private static void waitFor(int state) throws InterruptedException {
        // Polls every 20 ms for up to 5 s. The final assert makes a timeout fail with the state
        // actually reached.
        for (long end = System.currentTimeMillis() + 5000; GameScreen.gameState != state && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(state, GameScreen.gameState);
    }

    private static void fireOn(GameObject o) throws Exception {
        // Places the cursor on the object's tile with the game's own tile-to-pixel conversions,
        // then waits so the frame loop sees the new position before Fire.
        GameScreen.cursorX = GameScreen.tileCenterX(o.tileX, o.tileY);
        GameScreen.cursorY = GameScreen.tileToPixelY(o.tileX, o.tileY);
        Thread.sleep(60);
        Emulator.press(-5);
    }

    /**
     * Builds a bare square object of the given type and size at a tile. Type 3, the storage
     * building in these tests, goes into bucket 3; every other type goes into bucket 2.
     */
    private static GameObject put(int type, int tx, int ty, int size) {
        GameObject o = new GameObject();
        o.type = type;
        o.tileW = o.tileH = size;
        o.setTile(tx, ty);
        GameObject.addToBucket(o, type == 3 ? 3 : 2);
        return o;
    }

    private static int yellowAround(int x, int y) {
        BufferedImage s = Emulator.screen();
        int n = 0;
        // Counts pixels of exactly 0xffe040 in a 48x26 box, x-24..x+23 by y-12..y+13. The box must
        // lie on the screen image, or getRGB throws.
        for (int i = x - 24; i < x + 24; i++) for (int j = y - 12; j < y + 14; j++) if ((s.getRGB(i, j) & 0xffffff) == 0xffe040) n++;
        return n;
    }

    @Test
    public void fireOnAnAnimalShowsItsFocusScreenAndFireOrSoftKeyReturns() throws Exception {
        startVillage();
        GameObject sheep = GameObject.findInBucket(2, 2);
        // Progress is reset and then raised by 50, so the focus screen starts from a known value.
        sheep.resetProgress();
        sheep.addProgress(50);
        fireOn(sheep);
        waitFor(GameScreen.ST_FOCUS);
        assertSame(sheep, GameScreen.activePlayer);
        Recorder g = new Recorder();
        GameCanvas.paused = true; // the loop paints nothing meanwhile
        // Lets any frame already being painted finish before the Recorder is installed.
        Thread.sleep(150);
        synchronized (GameCanvas.lock) {
            // Painting while holding the lock, with the Recorder as the canvas graphics, captures
            // only what drawFocusScreen draws.
            GameCanvas.graphics = g;
            GameUi.drawFocusScreen();
        }
        GameCanvas.paused = false;
        String t = g.text.toString();
        // The name and the production rate are drawn as separate strings.
        assertTrue(t, t.contains("|Sheep|") && t.contains("|12 every 2m|"));
        assertEquals("its picture's four parts", 4, g.parts);
        // Both Fire and key -7 leave the focus screen for the village.
        Emulator.press(-5);
        waitFor(GameScreen.ST_VILLAGE);
        fireOn(sheep);
        waitFor(GameScreen.ST_FOCUS);
        Emulator.press(-7);
        waitFor(GameScreen.ST_VILLAGE);
    }

    @Test
    public void theStartBuildingRaisesANearbyVillagerAndFireOnItShowsTheValue() throws Exception {
        startVillage();
        // The start building is the type-101 object in bucket 3, and the villager is the type-1
        // object in bucket 2.
        GameObject home = GameObject.findInBucket(101, 3), villager = GameObject.findInBucket(1, 2);
        for (GameObject o = GameObject.bucketHead(2); o != null; o = o.nextObj) o.setTile(o.tileX + 100, o.tileY); // out of reach
        home.setTile(9, 9);
        home.alignToTileEdge();
        villager.setTile(13, 9); // three tiles right of the building's tiles 9..10
        villager.alignToTileEdge();
        // With only this villager in reach, recomputing gives it a progress of 5 from the start
        // building.
        GameUi.recomputeProgress();
        assertEquals(5, villager.getProgress());
        GameScreen.cursorX = home.x; // the cursor on the building, the view centred on it
        GameScreen.cursorY = home.y;
        GameScreen.viewX = home.x - 160;
        GameScreen.viewY = home.y - 120;
        // The villager's label position on screen is its world position minus the view origin,
        // plus its labelPos offset.
        int lx = villager.x - GameScreen.viewX + villager.labelPos[0], ly = villager.y - GameScreen.viewY + villager.labelPos[1];
        Thread.sleep(150);
        // No yellow value is drawn at the label before Fire.
        assertEquals(0, yellowAround(lx, ly));
        // Fire on the building keeps the village state and draws the value in yellow at the
        // villager.
        fireOn(home);
        Thread.sleep(200);
        assertEquals(GameScreen.ST_VILLAGE, GameScreen.gameState);
        assertTrue("the value is drawn at the villager", yellowAround(lx, ly) > 0);
    }

    @Test
    public void storageReachesVillagersAndAnimalsWithinThreeTiles() throws Exception {
        ownBuckets();
        put(3, 10, 10, 2).storage = 20; // tiles 10..11 of the open middle area
        GameObject[] near = {put(2, 7, 10, 1), put(1, 14, 14, 1), put(2, 11, 7, 1), // 3 tiles left, right + down, up
                put(2, 6, 10, 1), put(1, 15, 11, 1), put(2, 11, 15, 1), put(51, 9, 9, 1)}; // 4 tiles away; no villager
        // Storage 20 reaches only the first three objects; those four tiles away and the type-51
        // object get 0. refreshProgress on a reset object must give the same value as
        // recomputeProgress.
        GameUi.recomputeProgress();
        for (int i = 0; i < near.length; i++) {
            assertEquals(i < 3 ? 20 : 0, near[i].getProgress());
            near[i].resetProgress();
            GameUi.refreshProgress(near[i]);
            assertEquals(i < 3 ? 20 : 0, near[i].getProgress());
        }
    }

    @Test
    public void addingAndRemovingABuildingsStorage() throws Exception {
        ownBuckets();
        // a covers tiles 12..13 by 10..11, and c covers 8..9 by 5..6. both, at tile (10,8), is
        // within three tiles of each. onlyA, at (14,12), is within three of a but five tiles from
        // c.
        GameObject a = put(3, 12, 10, 2), c = put(3, 8, 5, 2), locked = put(3, 15, 12, 2);
        a.storage = 20;
        c.storage = 5;
        locked.storage = 7; // its tiles 16 lie in a locked area
        GameObject both = put(2, 10, 8, 1), onlyA = put(1, 14, 12, 1);
        GameUi.recomputeProgress();
        // 25 is a's 20 plus c's 5. onlyA gets only a's 20, because locked lies outside the open
        // area and adds nothing.
        assertEquals(25, both.getProgress());
        assertEquals(20, onlyA.getProgress());
        // applyStorage(a, false) removes a's 20 from everything in its reach (25 to 5, 20 to 0),
        // and applyStorage(a, true) adds it back.
        GameUi.applyStorage(a, false);
        assertEquals(5, both.getProgress());
        assertEquals(0, onlyA.getProgress());
        GameUi.applyStorage(a, true);
        assertEquals(25, both.getProgress());
        assertEquals(20, onlyA.getProgress());
        c.setFlag(262144); // not placed yet
        // With that flag set, recomputing leaves c out, so both drops from 25 to 20.
        GameUi.recomputeProgress();
        assertEquals(20, both.getProgress());
        assertFalse(locked.isInOpenArea());
        assertEquals(20, onlyA.getProgress());
    }
}
