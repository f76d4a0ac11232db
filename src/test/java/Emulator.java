import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper (not a test): MicroEmulator's phone in this JVM, set up as org.microemu.app.Headless
 * does (its no-window context and memory RMS) with the host's 320x240 resizable device, so that
 * Image, RecordStore, Display and Manager.createPlayer work in JUnit tests, and MIDlets start
 * through the emulator's own start path. MIDlet classes come from the test's class loader, so a
 * test sees the started MIDlet's static state. Painting goes to an off-screen image (screen()).
 * A WAV player needs a Java Sound Clip: on a machine with no sound card createPlayer throws
 * IllegalArgumentException unless ALSA's null device is the default (ALSA_CONFIG_PATH).
 */
final class Emulator {
    private static Common common;
    private static volatile Throwable error; // the last error the emulator reported (it only logs them)

    private Emulator() {}

    /** Installs the emulator once per JVM; later calls do nothing. */
    static synchronized void setUp() {
        if (common != null) return;
        try {
            // Headless keeps its Common in a private field. Taking that field reuses Headless's
            // no-window setup.
            java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common c = (Common) f.get(new Headless());
            // The system class loader makes MIDlet classes come from the test's loader, so tests
            // see their statics.
            c.initParams(args("--usesystemclassloader", "--rms", "memory", "--resizableDevice", "320", "240"),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // The emulator only logs its errors. The last ERROR is kept here so that start() can
            // fail on it.
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    if (level == ERROR) error = t != null ? t : new IllegalStateException(title + ": " + text);
                }
            });
            // common is assigned last, so a setup that threw leaves it null and the next call
            // tries again.
            common = c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("MicroEmulator 2.0.4 Headless not as expected", e);
        }
    }

    /**
     * Starts midletClass as the host does (constructor, then startApp, here on the calling thread)
     * and returns it; the MIDlet running before is destroyed first (destroyApp(true)).
     */
    static synchronized MIDlet start(String midletClass) {
        setUp();
        // The error is cleared so that only errors from this start count.
        error = null;
        common.initParams(args("--usesystemclassloader", midletClass), null, J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // The class-name check catches the previous MIDlet still being the current one.
        if (error != null || m == null || !m.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MicroEmulator did not start " + midletClass, error);
        return m;
    }

    /**
     * Presses and releases a key as the emulator's keypad does (MIDP codes: -1 up, -2 down, -3 left,
     * -4 right, -5 fire, -6 left soft, -7 right soft, '0'..'9', '*', '#') and returns once the
     * current screen's keyPressed/keyReleased have run.
     */
    static void press(int keyCode) throws InterruptedException {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(keyCode);
        d.keyReleased(keyCode);
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the queued key events have been handled, so the latch marks them
        // done.
        d.getDisplay().callSerially(new Runnable() { public void run() { done.countDown(); } });
        // The method returns after at most 5 s, whether or not the latch was reached.
        done.await(5, TimeUnit.SECONDS);
    }

    /** What the phone's screen shows now (the last painted frame), or null before the first paint. */
    static BufferedImage screen() {
        // The display image is null until the first paint.
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    private static ArrayList<String> args(String... a) {
        return new ArrayList<String>(Arrays.asList(a));
    }
}
