/*
 * Starts the game, reaches the village and opens the menu with key -7, then checks the entries
 * listed in the frame. It also checks that up from the first entry wraps to Close, which closes
 * the menu. Finally, Fire on the first entry of the reopened menu, Breeding, closes the menu and
 * switches to the breeding state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game menu (dialog screen 7), opened by the village's left soft key: its entries and where they lead. */
public class GameMenuTest {

    @Test
    public void leftSoftKeyOpensTheMenuWhoseEntriesLeadOn() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        Painted.press(-5);
        assertTrue(Painted.until(() -> GameScreen.gameState == GameScreen.ST_VILLAGE));
        Painted.press(-7);
        assertTrue(GameUi.isActive());
        String f = Painted.frame();
        assertTrue(f, f.contains("Menu\nBreeding\nGifts\nLanguage\nExit\nClose\n"));
        Painted.press(-1);
        Painted.press(-5);
        assertFalse("up from the first entry wraps to Close", GameUi.isActive());
        assertEquals(GameScreen.ST_VILLAGE, GameScreen.gameState);
        Painted.press(-7);
        Painted.press(-5);
        assertFalse(GameUi.isActive());
        assertEquals("Breeding", GameScreen.ST_BREED, GameScreen.gameState);
    }
}
