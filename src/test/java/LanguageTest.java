/*
 * On the first language list, picks the second language, Français, with right then Fire, and
 * checks the village shows French texts. It then opens the menu and goes down two entries. It
 * accepts the confirmation there with left then Fire, which returns to the language list with a
 * French heading. Left then Fire picks English, after which the village and getText give English
 * strings again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language list (GameUi's key overlay driving Keys): the chosen language's texts are loaded and shown. */
public class LanguageTest {

    @Test
    public void francaisShowsFrenchTextsAndTheMenuLeadsBackToEnglish() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        assertTrue(Painted.frame().contains("English\nFran\u00e7ais\n"));
        Painted.press(-4);
        Painted.press(-5);
        assertTrue(Painted.until(() -> GameScreen.gameState == GameScreen.ST_VILLAGE));
        String f = Painted.frame();
        assertTrue(f, f.contains("Niveau 1") && f.contains("T\u00e2che : "));
        Painted.press(-7);
        Painted.press(-2);
        Painted.press(-2);
        Painted.press(-5);
        assertTrue(Painted.frame().contains("Changer de langue ?"));
        Painted.press(-3);
        Painted.press(-5);
        assertEquals(GameScreen.ST_LANGUAGE, GameScreen.gameState);
        f = Painted.frame();
        assertTrue(f, f.contains("Choisissez une langue\nEnglish\n"));
        Painted.press(-3);
        Painted.press(-5);
        assertTrue(Painted.until(() -> GameScreen.gameState == GameScreen.ST_VILLAGE));
        assertTrue(Painted.frame().contains("Level 1"));
        assertEquals("Change the language?", GameScreen.getText(3345));
    }
}
