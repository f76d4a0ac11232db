/*
 * Runs the game on two threads started by init: a frame loop, and a second thread built from
 * TickerThread, while the display's event thread delivers keys and paints. Each frame the loop
 * snapshots pending input, calls GameScreen.updateFrame under the shared lock, forces a repaint
 * whose paint calls GameScreen.paintFrame under the same lock, then clears the frame's input and
 * sleeps out the rest of the frame budget. Key and pointer events are collected under a separate
 * keyLock into pending masks, so game code sees each press during exactly one frame. It also
 * offers clip and translucent fill helpers, a 32-bit render flag word, and a reader for packed
 * binary resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The engine: frame loop, once-a-second tick, keys, clip/fill helpers, render flags, resource packs. */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor; static helpers such as screenWidth and repaintNow check it for null
     * before using the canvas.
     */
    static GameCanvas instance;
    static MIDlet midlet;
    static Display display;
    static Graphics graphics;
    static int exitCode;
    /**
     * Volatile because the loop thread reads it while other threads clear it; the loop ends at the
     * next check once it is false.
     */
    static volatile boolean running;
    /**
     * While set, the loop still turns key frames and sleeps but skips game updates and repaints.
     */
    static volatile boolean paused;
    /**
     * Length of the last whole frame in milliseconds, sleep included, clamped to 1..200 so time
     * steps are never zero and a long stall cannot make a huge jump.
     */
    static int frameTime = 1;
    static int renderFlags;
    static int resourceType;
    /**
     * One row per render flag bit; setEffectParam writes column 1 of the row of the flag enabled
     * last.
     */
    static int[][] effectParams = new int[32][2];
    /**
     * Bytes of the save read by readRecordVersion; readIntAt reads from here when passed null.
     */
    static byte[] recordData;
    /**
     * Serialises game code (frame update, once-a-second tick, pause and stop) against paint.
     */
    static final Object lock = new Object();

    /**
     * Position of the last pointer press, written under keyLock by the event thread.
     */
    static int pointerX, pointerY;
    static boolean pointerTapped;

    private static final Random rnd = new Random();
    /**
     * -1 until enableEffect is first called, so setEffectParam does nothing before that.
     */
    private static int lastFlag = -1;
    private static int fillColor;
    /**
     * Keyed by width, height and colour; entries are never removed, so each new size and colour
     * combination keeps its image for the rest of the run.
     */
    private static final Hashtable fillImages = new Hashtable(); // translucent fills by size and colour
    private static byte[] pack;
    /**
     * Parallel arrays with one entry per pack entry: where its data starts in pack, its byte
     * length and its type byte.
     */
    private static int[] packOffset, packLength, packType;

    // lock holder while it runs game code; paint skips the lock while that thread waits in repaintNow
    private static Thread holder;
    /**
     * True only while a thread that holds lock waits inside repaintNow; paint then must not take
     * lock, because that thread would wait for paint while paint waited for the lock.
     */
    private static volatile boolean paintUnlocked;

    // keys: bit k = game key k; "pending" collects presses until the next frame starts
    private static final Object keyLock = new Object();
    /**
     * Delay from a press to the first auto-repeat, and the interval between later repeats.
     */
    private static final int REPEAT_MS = 200;
    /**
     * held: keys now down; pendingMask/pendingKey: presses and the last key since the previous
     * frame began; pressMask/repeatMask/frameKey: what the current frame sees.
     */
    private static int held, pendingMask, pressMask, repeatMask, pendingKey, frameKey;
    private static boolean pendingPointer;
    /**
     * Next auto-repeat time per game key; 20 entries cover the codes 0..19 that toGameKey returns.
     */
    private static final long[] repeatAt = new long[20];

    GameCanvas(MIDlet m, Display d) {
        midlet = m;
        display = d;
        instance = this;
        setFullScreenMode(Config.fullScreenEnabled);
    }

    /**
     * running must be true before the loop thread starts, or its while test would end the loop at
     * once.
     */
    void init() {
        display.setCurrent(this);
        running = true;
        new Thread(this).start();
        new Thread(new TickerThread()).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // Input is snapshotted before the update so the whole frame works on one consistent
            // set of presses.
            beginKeyFrame(start);
            try {
                if (!paused) {
                    synchronized (lock) {
                        // Recorded so that repaintNow called from inside the update can tell paint
                        // to skip the lock this thread already holds.
                        holder = Thread.currentThread();
                        try {
                            GameScreen.updateFrame();
                        } finally {
                            holder = null;
                        }
                    }
                    // Outside the lock: serviceRepaints blocks until paint has run, and paint
                    // takes the lock itself.
                    repaint();
                    serviceRepaints();
                }
            } catch (RuntimeException e) {
                logMessage("frame: " + e);
                if (Config.logEnabled) e.printStackTrace();
            }
            // Runs even after a failed frame, so a press never stays visible for two frames.
            endKeyFrame();
            // Frame budget minus time used: at a frame rate of 20 the budget is 50 ms, so a 30 ms
            // frame sleeps 20 ms; Math.max guards against a zero rate.
            long wait = 1000 / Math.max(1, Config.frameRate) - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop.
                    running = false;
                }
            }
            frameTime = (int) Math.max(1, Math.min(200, System.currentTimeMillis() - start));
        }
    }

    protected void paint(Graphics g) {
        // See paintUnlocked: the thread holding lock is blocked in repaintNow, so it cannot touch
        // the game state while this paint reads it.
        if (paintUnlocked) {
            graphics = g;
            GameScreen.paintFrame();
        } else {
            synchronized (lock) {
                graphics = g;
                GameScreen.paintFrame();
            }
        }
    }

    /**
     * The once-a-second counterpart of the frame update, with the same lock and holder
     * bookkeeping, so repaintNow works from inside it too.
     */
    static void update() {
        synchronized (lock) {
            holder = Thread.currentThread();
            try {
                GameScreen.tickSecond();
            } finally {
                holder = null;
            }
        }
    }

    /**
     * Repaints at once and waits for it; when the caller holds lock, paint is told to skip
     * locking, and the flag is reset in finally so a failing paint cannot leave it set.
     */
    static void repaintNow() {
        if (instance == null) return;
        paintUnlocked = Thread.currentThread() == holder;
        try {
            instance.repaint();
            instance.serviceRepaints();
        } finally {
            paintUnlocked = false;
        }
    }

    // ---- keys ----

    private int toGameKey(int code) {
        if (code == Config.keyCodeUp) return 1;
        if (code == Config.keyCodeDown) return 2;
        if (code == Config.keyCodeLeft) return 3;
        if (code == Config.keyCodeRight) return 4;
        if (code == Config.keyCodeFire) return 5;
        if (code >= KEY_NUM0 && code <= KEY_NUM9) return 6 + code - KEY_NUM0;
        if (code == KEY_STAR) return 16;
        if (code == KEY_POUND) return 17;
        if (code == Config.keyCodeSoftLeft) return 18;
        if (code == Config.keyCodeSoftRight) return 19;
        int action;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            // getGameAction rejects codes that are not valid key codes; such keys are ignored.
            return 0;
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            default: return 0;
        }
    }

    protected void keyPressed(int code) {
        int k = toGameKey(code);
        if (k == 0) return;
        synchronized (keyLock) {
            held |= 1 << k;
            pendingMask |= 1 << k;
            pendingKey = k;
            // A fresh press restarts its repeat timer, which also lifts the hold-off set by
            // clearKeys.
            repeatAt[k] = System.currentTimeMillis() + REPEAT_MS;
        }
    }

    protected void keyReleased(int code) {
        int k = toGameKey(code);
        if (k == 0) return;
        synchronized (keyLock) {
            // Only held is cleared: a press and release inside one frame still reaches that frame
            // through pendingMask.
            held &= ~(1 << k);
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (keyLock) {
            pointerX = x;
            pointerY = y;
            pendingPointer = true;
        }
    }

    /**
     * Moves pending input into the frame's masks and computes repeats: a key held but not freshly
     * pressed repeats once its time has come. Pressed at t=0, repeatAt is 200; frames at 50, 100
     * and 150 see nothing, the frame at 200 sees a repeat and sets the next one for 400.
     */
    private static void beginKeyFrame(long now) {
        synchronized (keyLock) {
            pressMask = pendingMask;
            frameKey = pendingKey;
            pointerTapped = pendingPointer;
            pendingMask = pendingKey = 0;
            pendingPointer = false;
            repeatMask = 0;
            // Starts at 1 because game key 0 is never stored.
            for (int k = 1; k < repeatAt.length; k++) {
                if ((held & ~pressMask & (1 << k)) != 0 && now >= repeatAt[k]) {
                    repeatMask |= 1 << k;
                    repeatAt[k] = now + REPEAT_MS;
                }
            }
        }
    }

    private static void endKeyFrame() {
        synchronized (keyLock) {
            pressMask = repeatMask = frameKey = 0;
            pointerTapped = false;
        }
    }

    /**
     * Consumes the frame's key, so only the first caller in a frame gets it and later callers get
     * 0.
     */
    static int readKey() {
        synchronized (keyLock) {
            int k = frameKey;
            frameKey = 0;
            return k;
        }
    }

    /**
     * Fresh presses only; isKeyDown also counts auto-repeats of held keys.
     */
    static boolean wasKeyPressed(int k) {
        return (pressMask & (1 << k)) != 0;
    }

    static boolean isKeyDown(int k) {
        return ((pressMask | repeatMask) & (1 << k)) != 0;
    }

    /**
     * Drops this frame's input and stops repeats of keys still held until they are released and
     * pressed again; Long.MAX_VALUE keeps the now >= repeatAt test from ever passing.
     */
    static void clearKeys() {
        synchronized (keyLock) {
            pressMask = repeatMask = frameKey = 0;
            pointerTapped = false;
            for (int k = 1; k < repeatAt.length; k++) {
                if ((held & (1 << k)) != 0) repeatAt[k] = Long.MAX_VALUE; // no repeat until pressed again
            }
        }
    }

    /**
     * Also forgets held and pending keys; calling clearKeys while holding keyLock is fine because
     * Java locks are re-entrant.
     */
    static void resetKeys() {
        synchronized (keyLock) {
            clearKeys();
            held = pendingMask = pendingKey = 0;
            pendingPointer = false;
        }
    }

    // ---- graphics helpers ----

    static void setClip(Graphics g, int x, int y, int w, int h) {
        // clipRect intersects with the current clip, so nested calls only narrow it; restoreClip
        // replaces the clip outright.
        g.clipRect(x, y, w, h);
    }

    static void restoreClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int clipX(Graphics g) { return g.getClipX(); }
    static int clipY(Graphics g) { return g.getClipY(); }
    static int clipW(Graphics g) { return g.getClipWidth(); }
    static int clipH(Graphics g) { return g.getClipHeight(); }

    static boolean hasClip(Graphics g) {
        return g != null && g.getClipWidth() > 0 && g.getClipHeight() > 0;
    }

    static void fillRectangle(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawImageHolder(Graphics g, ImageHolder h, int x, int y) {
        if (h != null && h.image != null) g.drawImage(h.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void setFillColor(int argb) {
        fillColor = argb;
    }

    /**
     * Builds a w*h image filled with the ARGB fill colour once per size and colour and caches it,
     * so translucent fills cost one drawImage after the first; 0x80000000, for example, darkens by
     * half.
     */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        String key = w + "x" + h + "#" + fillColor;
        Image img = (Image) fillImages.get(key);
        if (img == null) {
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) rgb[i] = fillColor;
            img = Image.createRGBImage(rgb, w, h, true);
            fillImages.put(key, img);
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Edges are inclusive: rectangles that only share an edge still count as intersecting.
     */
    static boolean intersects(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        return ax1 <= bx2 && bx1 <= ax2 && ay1 <= by2 && by1 <= ay2;
    }

    /**
     * r holds {x1, y1, x2, y2} and only grows to take in the given box.
     */
    static void expandBounds(int[] r, int x1, int y1, int x2, int y2) {
        if (x1 < r[0]) r[0] = x1;
        if (y1 < r[1]) r[1] = y1;
        if (x2 > r[2]) r[2] = x2;
        if (y2 > r[3]) r[3] = y2;
    }

    static int screenWidth() {
        // getWidth can report 0 before the canvas is shown, so Config supplies the size then.
        int w = instance == null ? 0 : instance.getWidth();
        return w > 0 ? w : Config.screenWidth;
    }

    static int screenHeight() {
        int h = instance == null ? 0 : instance.getHeight();
        return h > 0 ? h : Config.screenHeight;
    }

    // ---- render flags ----

    static void enableEffect(int k) {
        renderFlags |= 1 << k;
        lastFlag = k;
    }

    static void disableEffect(int k) {
        renderFlags &= ~(1 << k);
    }

    static boolean isFlagSet(int k) {
        return (renderFlags & (1 << k)) != 0;
    }

    static void setEffectParam(int v) {
        if (lastFlag >= 0) effectParams[lastFlag][1] = v;
    }

    static void setScaling(boolean on) {
        if (on) enableEffect(18);
        else disableEffect(18);
    }

    // ---- resource packs ----

    static void openResource(String name) {
        closeResource();
        try {
            InputStream in = instance != null ? instance.getClass().getResourceAsStream(name)
                    : GameCanvas.class.getResourceAsStream(name);
            if (in == null) {
                logMessage("no resource " + name);
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            byte[] b = out.toByteArray();
            // Masked because readShort sign-extends; counts above 32767 would otherwise turn
            // negative.
            int count = readShort(b, 0) & 0xFFFF;
            packOffset = new int[count];
            packLength = new int[count];
            packType = new int[count];
            int off = 2;
            for (int i = 0; i < count; i++) {
                packType[i] = b[off] & 0xFF;
                packLength[i] = readIntAt(b, off + 1);
                packOffset[i] = off + 5;
                off += 5 + packLength[i];
            }
            // Assigned only after all offsets are built, so loadBytes never sees a half-read pack.
            pack = b;
        } catch (Exception e) {
            logMessage("bad resource " + name + ": " + e);
            closeResource();
        }
    }

    /**
     * Returns a copy of entry i, or null when no pack is open or i is out of range; the entry's
     * type is left in resourceType for getContentType.
     */
    static byte[] loadBytes(int i) {
        if (pack == null || i < 0 || i >= packOffset.length) return null;
        byte[] r = new byte[packLength[i]];
        System.arraycopy(pack, packOffset[i], r, 0, r.length);
        resourceType = packType[i];
        return r;
    }

    static void closeResource() {
        pack = null;
        packOffset = packLength = packType = null;
    }

    /**
     * Big-endian and signed: bytes 0xFF 0xFE give -2.
     */
    static int readShort(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    /**
     * Big-endian 32-bit read; a null array means the save bytes in recordData.
     */
    static int readIntAt(byte[] b, int off) {
        if (b == null) b = recordData;
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static String getContentType(int type) {
        switch (type) {
            case 1: return "audio/midi";
            case 2: return "audio/amr";
            case 3: return "audio/mpeg";
            default: return "audio/x-wav";
        }
    }

    // ---- misc ----

    static int randomInt(int a, int b) {
        if (b <= a) return a;
        return a + rnd.nextInt(b - a);
    }

    static void logMessage(String s) {
        if (Config.logEnabled) System.out.println(s);
    }

    static void failBadAnimation() {
        throw new IllegalStateException("animation used with no model or a bad index");
    }
}
