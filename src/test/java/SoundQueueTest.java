/*
 * Checks SoundEngine's per-channel event queue by reflection while the sound thread is out of the
 * way, so only the test calls updateChannels and dequeueEvent. All channels share one int array of
 * QUEUE_SIZE slots per channel, five ints per slot, used as a ring with a head and a count per
 * channel. queued() prints each waiting event as type:sound. The tests use channels 2 and 3. The
 * last test runs a producer thread against the test's own dequeuing, to show that each event
 * arrives exactly once and in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SoundEngine's per-channel event queue. The game is started (sounds loaded as at start), then the
 * sound thread is let go and updateChannels, the pass that thread runs, is called here, so that
 * what is queued can be read before it is played. Channels 2 and 3 are not used by the game.
 * Event types: 0 none (superseded), 3 start, 4 stop.
 */
public class SoundQueueTest {
    /**
     * STARTED is a channel state and FADING a fade status; both happen to be 2. IDLE is the fade
     * status 0.
     */
    private static final int STARTED = 2, FADING = 2, IDLE = 0;

    @BeforeClass
    public static void startGameStopSoundThread() throws Exception {
        Emulator.start("GloftIAPM");
        // The thread is taken out of the field and then joined for up to 5 s, before any test
        // runs.
        Thread t = (Thread) field("thread").get(null);
        field("thread").set(null, null);
        t.join(5000);
    }

    @Test
    public void newerStartSupersedesQueuedStartsOfLowerOrder() throws Exception {
        // The last argument is the order: a new start marks as none each queued start whose order
        // is greater than or equal to its own.
        SoundEngine.queueSoundEvent(2, 10, 1, 100, 2);
        SoundEngine.queueSoundEvent(2, 11, 1, 100, 1); // drops 10 (order 2 >= 1)
        SoundEngine.queueSoundEvent(2, 12, 1, 100, 2); // keeps 11 (order 1 < 2)
        SoundEngine.queueSoundEvent(2, 14, 1, 100, 2); // drops 12 (same order)
        assertEquals("0:10 3:11 0:12 3:14", queued(2));
        updateChannels();
        // 11 started; 14, of lower order, does not interrupt it
        assertEquals(11, SoundEngine.getPlayingSound(2));
        assertEquals(STARTED, ints("channelState")[2]);
        assertEquals("", queued(2));
    }

    @Test
    public void stopClearsFadesAndStopsTheChannel() throws Exception {
        SoundEngine.queueSoundEvent(3, 13, 0, 100, 1);
        updateChannels();
        assertEquals(STARTED, ints("channelState")[3]);
        int[] vol = ints("fadeStatusByChannel"), tempo = ints("tempoFadeByChannel");
        int[] ctl = ints("midiControllerFadeStatusByChannel"), ctlMask = ints("controllerFadesByChannel");
        // Volume and tempo fades use three ints per channel, so channel 3 starts at 9. Controller
        // fades use 16 controllers per channel, nine ints each, so c is controller 5 of channel 3.
        // Bit 5 of the mask flags that controller.
        int v = 3 * 3, c = (3 * 16 + 5) * 9;
        vol[v] = FADING; vol[v + 1] = 40; vol[v + 2] = 10;
        tempo[v] = FADING; tempo[v + 1] = 120000; tempo[v + 2] = 1000;
        ctl[c] = FADING; ctl[c + 1] = 60; ctl[c + 2] = 30; ctlMask[3] = 1 << 5;

        SoundEngine.stopChannel(3);
        SoundEngine.stopChannel(3); // a second stop supersedes the first
        // The first stop is marked none and the second is kept; both carry sound -1.
        assertEquals("0:-1 4:-1", queued(3));
        assertEquals("volume fade", IDLE, vol[v]);
        assertEquals(0, vol[v + 1] + vol[v + 2]);
        assertEquals("tempo fade", IDLE, tempo[v]);
        assertEquals(0, tempo[v + 1] + tempo[v + 2]);
        assertEquals("controller fade", IDLE, ctl[c]);
        assertEquals(0, ctlMask[3]);

        updateChannels();
        // After the pass the channel is not STARTED, yet getPlayingSound still reports 13.
        assertNotEquals(STARTED, ints("channelState")[3]);
        assertEquals("the stopped player stays on its channel", 13, SoundEngine.getPlayingSound(3));
    }

    @Test
    public void eventsQueuedWhileTheSoundThreadTakesThemArriveOnceInOrder() throws Exception {
        // 200000 events pass many times round a ring of QUEUE_SIZE slots, so head and count wrap
        // over and over.
        final int n = 200000;
        final int[] count = ints("queueCount");
        Thread game = new Thread() {
            public void run() {
                for (int i = 0; i < n; i++) {
                    while (count[2] >= Config.QUEUE_SIZE - 1) Thread.yield();
                    // Each order is higher than every earlier one, so no queued start meets the
                    // greater-or-equal rule for being dropped.
                    SoundEngine.queueSoundEvent(2, i, 1, 100, i); // rising order: none supersedes another
                }
            }
        };
        game.setDaemon(true);
        Method dequeue = SoundEngine.class.getDeclaredMethod("dequeueEvent", int.class, int[].class);
        dequeue.setAccessible(true);
        int[] event = new int[6];
        int next = 0;
        long until = System.currentTimeMillis() + 20000;
        game.start();
        while (next < n && System.currentTimeMillis() < until) {
            dequeue.invoke(null, 2, event);
            // Only dequeue calls that leave event[5] positive are counted, and each must carry the
            // next sound number in sequence.
            if (event[5] > 0) {
                assertEquals(next++, event[1]);
            }
        }
        // Fails if the 20 s limit ended the loop early.
        assertEquals(n, next);
        game.join(1000);
        assertEquals("", queued(2));
    }

    private static String queued(int ch) throws Exception {
        int[] q = ints("eventQueue");
        int head = ints("queueHead")[ch], n = ints("queueCount")[ch];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            // The slot offset is (channel × QUEUE_SIZE + ring position) × 5. For example, channel
            // 2, head QUEUE_SIZE - 1 and i = 1 wrap to position 0, giving 2 × QUEUE_SIZE × 5.
            int o = (ch * Config.QUEUE_SIZE + (head + i) % Config.QUEUE_SIZE) * 5;
            sb.append(i > 0 ? " " : "").append(q[o]).append(':').append(q[o + 1]);
        }
        return sb.toString();
    }

    private static void updateChannels() throws Exception {
        Method m = SoundEngine.class.getDeclaredMethod("updateChannels");
        m.setAccessible(true);
        m.invoke(null);
    }

    private static Field field(String name) throws Exception {
        Field f = SoundEngine.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) field(name).get(null);
    }
}
