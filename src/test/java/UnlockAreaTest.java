/*
 * Buys locked village areas on the unlock screen by key presses against one running game. It
 * checks the price taken from GameUi.costTable at row maxIndex, the gems in slot 2 and coins in
 * slot 3 of stats and statTargets, and the area's state afterwards. Bought areas stay bought
 * between tests, so each test looks up the first area still locked. The last test calls openUnlock
 * directly over arrays it builds itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: a locked area is bought on the unlock screen for coins or gems. */
public class UnlockAreaTest {

    /** The MIDlet runs once per JVM (a second start would not build a new game); tests share it. */
    private static void startVillage() throws Exception {
        // A negative gameState is taken to mean the game has not started, so the start and the
        // first key happen only once per JVM.
        if (GameScreen.gameState < 0) {
            Emulator.start("GloftIAPM");
            Thread.sleep(300);
            Emulator.press(-5);
        }
        waitFor(GameScreen.ST_VILLAGE);
    }

    private static void waitFor(int state) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; GameScreen.gameState != state && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(state, GameScreen.gameState);
    }

    private static void press(int key) throws InterruptedException {
        Emulator.press(key);
        Thread.sleep(150);
    }

    /** Fire in the middle of the first locked area (areas bought by earlier tests stay bought). */
    private static int fireOnLockedArea() throws Exception {
        int area = 0;
        while (!GameScreen.lockedAreas[area]) area++;
        int tx = GameScreen.areaCentreCol(area), ty = GameScreen.areaCentreRow(area);
        GameObject.bucketHeads[4] = null; // no wandering creature takes the Fire
        // Puts the cursor on the area's centre tile, whose pixel position is computed from its
        // column and row.
        GameScreen.cursorX = GameScreen.tileCenterX(tx, ty);
        GameScreen.cursorY = GameScreen.tileToPixelY(tx, ty);
        Thread.sleep(100);
        Emulator.press(-5);
        waitFor(GameScreen.ST_UNLOCK);
        assertEquals(area, GameScreen.unlockArea);
        return area;
    }

    private static void money(int gems, int coins) {
        // Both the shown stat and its target are set, so each currency holds exactly the given
        // amount.
        GameUi.stats[2] = GameUi.statTargets[2] = gems;
        GameUi.stats[3] = GameUi.statTargets[3] = coins;
    }

    @Test
    public void buyingAnAreaWithGemsPlaysTheEffectThereAndOpensIt() throws Exception {
        startVillage();
        money(100, 0);
        int area = fireOnLockedArea();
        int tx = GameScreen.areaCentreCol(area), ty = GameScreen.areaCentreRow(area);
        // In a cost row, column 2 is the gem price and column 1 the coin price.
        int price = GameUi.costTable[GameUi.maxIndex][2];
        Emulator.press(-5); // the gems button is selected first
        boolean seen = false;
        // Polls every 5 ms until the village returns. Each time the effect exists, the area's
        // centre tile, relative to the view, must lie on the 320 × 240 screen.
        for (long end = System.currentTimeMillis() + 5000; GameScreen.gameState != GameScreen.ST_VILLAGE && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (GameUi.effect != null) {
                int sx = GameScreen.tileToPixelX(tx, ty) - GameScreen.viewX, sy = GameScreen.tileToPixelY(tx, ty) - GameScreen.viewY;
                assertTrue("the area is in view: " + sx + "," + sy, sx >= 0 && sx < 320 && sy >= 0 && sy < 240);
                seen = true;
            }
        }
        assertTrue("the effect played", seen);
        assertEquals(GameScreen.ST_VILLAGE, GameScreen.gameState);
        assertEquals(100 - price, GameUi.statTargets[2]);
        assertEquals(0, GameUi.statTargets[3]);
        assertFalse(GameScreen.lockedAreas[area]);
        // Physics flag 2 is cleared on the centre tile once the area opens.
        assertFalse("walkable", GameScreen.hasPhysicsFlag(tx, ty, 2));
        assertEquals(-1, GameScreen.unlockArea);
    }

    @Test
    public void eachCurrencyPaysItsOwnPriceFromTheRowOfMaxIndex() throws Exception {
        startVillage();
        money(100, 1000);
        fireOnLockedArea();
        int[] first = GameUi.costTable[GameUi.maxIndex];
        press(-4); // the coins button
        press(-5);
        waitFor(GameScreen.ST_VILLAGE);
        // The coin purchase takes first[1] coins and leaves gems untouched.
        assertEquals(1000 - first[1], GameUi.statTargets[3]);
        assertEquals(100, GameUi.statTargets[2]);
        int index = GameUi.maxIndex;
        fireOnLockedArea();
        // One more area bought raises maxIndex by one, and the next row costs more in both
        // currencies.
        assertEquals(index + 1, GameUi.maxIndex);
        int[] next = GameUi.costTable[GameUi.maxIndex];
        assertTrue(next[1] > first[1] && next[2] > first[2]);
        press(-5); // gems
        waitFor(GameScreen.ST_VILLAGE);
        assertEquals(100 - next[2], GameUi.statTargets[2]);
        assertEquals(1000 - first[1], GameUi.statTargets[3]);
    }

    @Test
    public void tooLittleMoneyOpensTheNotEnoughDialogAndTakesNothingAndBackLeaves() throws Exception {
        startVillage();
        int area = fireOnLockedArea();
        int[] row = GameUi.costTable[GameUi.maxIndex];
        // One short of each price, so both buttons fail.
        money(row[2] - 1, row[1] - 1);
        press(-5); // gems
        assertTrue(GameUi.isActive());
        press(-5); // OK closes the dialog
        assertFalse(GameUi.isActive());
        press(-4); // coins
        press(-5);
        assertTrue(GameUi.isActive());
        press(-5);
        // The dialog's OK leaves the unlock screen open and starts no effect.
        assertEquals(GameScreen.ST_UNLOCK, GameScreen.gameState);
        assertNull(GameUi.effect);
        press(-6); // back
        waitFor(GameScreen.ST_VILLAGE);
        assertTrue(GameScreen.lockedAreas[area]);
        assertEquals(row[2] - 1, GameUi.statTargets[2]);
        assertEquals(row[1] - 1, GameUi.statTargets[3]);
    }

    @Test
    public void maxIndexCountsTheAreasBoughtBeyondTheTwoOpenAtTheStart() {
        boolean[] village = GameScreen.lockedAreas;
        GameScreen.lockedAreas = new boolean[9];
        // With 0, 1 or 2 areas open the index is 0; each area opened beyond two adds one, so 8
        // open give 6.
        int[] expected = {0, 0, 0, 1, 2, 3, 4, 5, 6}; // 8 open: the last area takes the last row
        assertEquals(Commands.areaCosts.length - 1, expected[8]);
        for (int open = 0; open <= 8; open++) {
            // The first open areas are unlocked and the rest stay locked.
            for (int i = 0; i < 9; i++) GameScreen.lockedAreas[i] = i >= open; // true = locked
            GameUi.openUnlock();
            assertEquals(expected[open], GameUi.maxIndex);
        }
        // Puts the village's own array back for the tests that run later in the same JVM.
        GameScreen.lockedAreas = village;
    }
}
