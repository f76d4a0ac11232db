import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the village: a creature's turn at a wall, the free-cell list, the merging of dirty rectangles. */
public class VillageRulesTest {

    @BeforeClass
    public static void village() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        Emulator.press(-5);
        // Waits at most 5 s, 100 polls of 50 ms, and goes on even if the village is not reached.
        for (int i = 0; i < 100 && GameScreen.gameState != GameScreen.ST_VILLAGE; i++) Thread.sleep(50);
        Thread.sleep(300);
    }

    /** Every cell blocked except the '.' of the picture (rows are y, columns x), its top-left at tile (7, 4). */
    private static void map(String... rows) {
        Arrays.fill(GameScreen.physics, (byte) 1);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // Picture cell (x, y) is tile (7 + x, 4 + y) on a GRID_W-wide map.
                if (rows[y].charAt(x) == '.') GameScreen.physics[(4 + y) * GameScreen.GRID_W + 7 + x] = 0;
            }
        }
    }

    /** A creature walking north on tile (9, 5) (row 1, column 2 of the picture) takes one step: how it moved, its state. */
    private static String stepNorth() throws Exception {
        Creature c = Creature.create(503);
        GameObject.bucketHeads[4] = null;
        c.setTile(9, 5);
        c.alignToTileEdge();
        c.state = 2;
        Field d = Creature.class.getDeclaredField("direction");
        d.setAccessible(true);
        d.setInt(c, 4);
        int x = c.x, y = c.y, ms = GameCanvas.frameTime;
        // A 1000 ms frame makes this update take a step; restored at once so the game's timing is
        // unchanged.
        GameCanvas.frameTime = 1000;
        c.update();
        GameCanvas.frameTime = ms;
        return (c.x - x) + "," + (c.y - y) + " st" + c.state;
    }

    @Test
    public void turnsAtAWall() throws Exception {
        synchronized (GameCanvas.lock) {
            // a side with two free cells before turning back
            map("#####", "##...", "##.##", "##.##");
            // Tile (9, 4) ahead is blocked; to the east (10, 5) and (11, 5) are free, the west is
            // blocked.
            assertEquals("E", "2,-1 st2", stepNorth());
            // a dead end: back
            map("#####", "##.##", "##.##", "##.##");
            assertEquals("S", "2,1 st2", stepNorth());
            // only one free cell around: that one
            map("#####", "##..#", "#####");
            assertEquals("E", "2,-1 st2", stepNorth());
            // both sides free: either, never on into the wall or back
            map("#####", ".....", "##.##", "##.##");
            boolean w = false, e = false;
            for (int i = 0; i < 30; i++) {
                String s = stepNorth();
                assertTrue(s, s.equals("-2,1 st2") || s.equals("2,-1 st2"));
                w |= s.startsWith("-2");
                e |= s.startsWith("2");
            }
            assertTrue(w && e);
            // walled in: put on a free cell (its own or the one at (11, 5)), standing
            map("#####", "##.#.", "#####");
            String s = stepNorth();
            // (11, 5) is two tiles east of (9, 5): 32, -16 pixels, so one tile is 16 across and 8
            // up.
            assertTrue(s, s.equals("0,0 st1") || s.equals("32,-16 st1"));
        }
    }

    /** A creature of the action table walks at its own row's period (10000 / period: ms a step), not at the equip row of that index. */
    @Test
    public void actionCreaturesWalkAtTheirOwnPeriod() throws Exception {
        Field speed = Creature.class.getDeclaredField("speed");
        speed.setAccessible(true);
        synchronized (GameCanvas.lock) {
            GameObject creatures = GameObject.bucketHeads[4];
            for (int[] row : GameScreen.action) {
                // Step time in ms from the row's period, e.g. period 40 gives 250.
                assertEquals(10000 / row[5], speed.getInt(Creature.create(row[0])));
            }
            GameObject.bucketHeads[4] = creatures;
        }
    }

    @Test
    public void rewardsTakeDistinctFreeCells() {
        synchronized (GameCanvas.lock) {
            GameObject home = GameScreen.startObject;
            int[] flags = {1, 2, 4, 8, 64};
            // Cycles flags 1, 2, 4, 8, 64, so every cell is blocked except the three set to 0.
            for (int i = 0; i < GameScreen.physics.length; i++) GameScreen.physics[i] = (byte) flags[i % 5];
            // Cells (2, 3), (20, 10) and (5, 17) of a 24-wide grid, ascending (74, 260, 413) as
            // binarySearch needs.
            int[] free = {3 * 24 + 2, 10 * 24 + 20, 17 * 24 + 5};
            for (int f : free) GameScreen.physics[f] = 0;
            GameUi.spawnRewards();
            int n = 0;
            boolean[] used = new boolean[3];
            for (GameObject c = GameObject.bucketHead(4); c != null; c = c.nextObj, n++) {
                if (n == 0) {
                    // the tutorial's creature waits by the start building
                    assertEquals(501, c.objId);
                    assertEquals(home.tileX - 3, c.tileX);
                    assertEquals(home.tileY + 5, c.tileY);
                    continue;
                }
                int k = Arrays.binarySearch(free, c.tileY * 24 + c.tileX);
                assertTrue("on a free cell", k >= 0);
                assertFalse("not shared", used[k]);
                used[k] = true;
            }
            // the tutorial's one took a free cell too: the list ran out after three
            assertEquals(3, n);
        }
    }

    @Test
    public void overlappingDirtyRectsRepaintTheirUnion() {
        synchronized (GameCanvas.lock) {
            // Filled with magenta so every repainted pixel differs from 0xff00ff.
            Image buf = SoundEngine.spriteImages[0][0].image;
            Graphics g = buf.getGraphics();
            g.setColor(0xff00ff);
            g.fillRect(0, 0, buf.getWidth(), buf.getHeight());
            int vx = GameScreen.viewX, vy = GameScreen.viewY;
            // bank 21 cells are 44 x 40 from (-22, -32): a and b overlap at a corner, c is apart
            GameUi.resetDirtyRects();
            // From the view, a covers 38..82 across and 48..88 down, b covers 78..122 and 84..124,
            // c covers 228..272 and 168..208.
            GameUi.addDirtyRect(object(vx + 60, vy + 80));
            GameUi.addDirtyRect(object(vx + 100, vy + 116));
            GameUi.addDirtyRect(object(vx + 250, vy + 200));
            GameUi.flushDirtyRects();
            GameUi.resetDirtyRects();
            assertNotEquals("in a", 0xff00ff, pixel(buf, vx + 50, vy + 60));
            // (112, 56) and (44, 116) lie in neither a nor b, only in their bounding box 38..122,
            // 48..124.
            assertNotEquals("in their union only", 0xff00ff, pixel(buf, vx + 112, vy + 56));
            assertNotEquals("in their union only", 0xff00ff, pixel(buf, vx + 44, vy + 116));
            assertNotEquals("in c", 0xff00ff, pixel(buf, vx + 250, vy + 190));
            assertEquals("outside", 0xff00ff, pixel(buf, vx + 200, vy + 60));
            assertEquals("outside", 0xff00ff, pixel(buf, vx + 160, vy + 150));
            // Redraws the village over the magenta left in the buffer.
            GameScreen.requestRedraw();
        }
    }

    private static GameObject object(int x, int y) {
        GameObject o = new GameObject();
        o.spriteIndex = 21;
        o.frame = 0;
        o.setPosition(x, y);
        return o;
    }

    /** The back buffer is circular: world pixel (x, y) is kept at (x mod width, y mod height). */
    private static int pixel(Image buf, int x, int y) {
        int[] p = new int[1];
        buf.getRGB(p, 0, 1, x % buf.getWidth(), y % buf.getHeight(), 1, 1);
        return p[0] & 0xffffff;
    }
}
