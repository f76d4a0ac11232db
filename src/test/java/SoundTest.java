import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import javax.sound.sampled.Clip;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * In the running game a tap's sound and a menu sound reach a started Player on the effects channel,
 * music loops on its own channel, and pausing the MIDlet stops them. The host's players do not
 * report STARTED (getState), so the engine's own channel record and the player's Java Sound clip are read.
 */
public class SoundTest {
    private static final int STARTED = 2; // SoundEngine's channel state after Player.start()

    @Test
    public void tapAndMenuSoundsPlayAndPauseStopsThem() throws Exception {
        Emulator.start("GloftIAPM");
        Thread.sleep(300);
        Emulator.press(-5);
        waitFor("village", new Cond() { boolean ok() { return GameScreen.gameState == GameScreen.ST_VILLAGE; } });

        Emulator.press(-7);
        // Channel 1 carries effects and menu sounds. Channel 0 carries the music.
        waitFor("menu sound started", new Cond() { boolean ok() throws Exception {
            return SoundEngine.getPlayingSound(1) == 57 && state(1) == STARTED;
        } });
        // Kept to show that the tap's sound gets a new Player.
        Player menu = player(1);
        // The right soft key closes the menu again.
        Emulator.press(-6);

        GameObject c = GameObject.bucketHead(4);
        // The cursor is put on the first object of bucket 4. The pause lets the loop see it before
        // the tap.
        GameScreen.cursorX = c.x;
        GameScreen.cursorY = c.y;
        Thread.sleep(200);
        Emulator.press(-5);
        // the tap's sound (66), or the task sound (78) that a first tap also queues and that supersedes it
        waitFor("tap sound started", new Cond() { boolean ok() throws Exception {
            int s = SoundEngine.getPlayingSound(1);
            return (s == 66 || s == 78) && state(1) == STARTED;
        } });
        assertTrue("a new sound gets its own player", player(1) != menu && player(1) != null);

        GameScreen.playSoundTracked(8, 0);
        waitFor("music started", new Cond() { boolean ok() throws Exception {
            return SoundEngine.getPlayingSound(0) == 8 && state(0) == STARTED;
        } });
        // Read through reflection, because the host's players do not report STARTED.
        Clip music = clip(player(0));
        assertTrue("the looping music plays", music.isRunning());

        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor("pause stops the channels", new Cond() { boolean ok() throws Exception {
            return state(0) != STARTED && state(1) != STARTED;
        } });
        // Gives the clip time to stop after its channel has.
        Thread.sleep(100);
        assertFalse(music.isRunning());
    }

    private abstract static class Cond {
        abstract boolean ok() throws Exception;
    }

    private static void waitFor(String what, Cond c) throws Exception {
        long until = System.currentTimeMillis() + 10000; // closing a finished host player can take 2 s
        // The condition is checked before the time limit, so a condition already true passes even
        // after a slow step.
        while (!c.ok()) {
            assertTrue(what, System.currentTimeMillis() < until);
            Thread.sleep(20);
        }
    }

    private static Object field(Class<?> k, Object o, String name) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int state(int ch) throws Exception {
        return ((int[]) field(SoundEngine.class, null, "channelState"))[ch];
    }

    private static Player player(int ch) throws Exception {
        return ((Player[]) field(SoundEngine.class, null, "chn_guard"))[ch];
    }

    private static Clip clip(Player p) throws Exception {
        return (Clip) field(p.getClass(), p, "clip");
    }
}
