import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Test helper (not a test): the texts a frame of the game draws, and key presses the frame loop has read. */
final class Painted {
    private Painted() {}

    /** The strings GameScreen.paintFrame draws now, one a line, painted off-screen under the frame lock. */
    static String frame() {
        final StringBuffer out = new StringBuffer();
        // The frame is painted into a 320x240 image. The drawString override records each text
        // before drawing it.
        J2SEMutableImage img = new J2SEMutableImage(320, 240);
        Graphics2D awt = (Graphics2D) ((BufferedImage) img.getImage()).getGraphics();
        awt.setClip(0, 0, 320, 240);
        J2SEDisplayGraphics g = new J2SEDisplayGraphics(awt, img) {
            public void drawString(String s, int x, int y, int anchor) {
                out.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        };
        // Under the lock the frame loop cannot paint or change state at the same time.
        // GameCanvas.graphics stays set to g afterwards.
        synchronized (GameCanvas.lock) {
            GameCanvas.graphics = g;
            GameScreen.paintFrame();
        }
        return out.toString();
    }

    /** Presses a MIDP key and lets the frame loop read it. */
    static void press(int keyCode) throws InterruptedException {
        Emulator.press(keyCode);
        // A fixed 400 ms gives the loop time to read the key. Nothing checks that it did.
        Thread.sleep(400);
    }

    /** Waits up to 5 s for the running game to make c true; returns c. */
    static boolean until(BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return c.getAsBoolean();
    }
}
