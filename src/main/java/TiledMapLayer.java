import javax.microedition.lcdui.Graphics;

/**
 * A sprite bank. The art is missing, so a bank is a placeholder built from a spec row
 * {bank, cells, anims, framesPerAnim, w, h, dx, dy, rgb}: every cell is a filled rectangle
 * (dx, dy, w, h) around the draw point, shaded by cell index, with a darker outline.
 * A bank with no cells is a colour bank: paintColoredCell fills plain colours (index 0..255).
 * Animation a has framesPerAnim frames; frame f shows cell (a * framesPerAnim + f) % cells.
 */
final class TiledMapLayer {
    /** Size of the back buffer SoundEngine is drawing into (saved/restored by SoundEngine). */
    static int savedW, savedH;

    private static final int PALETTES = 6;
    /**
     * When this effect slot's flag is set, its parameter [1] is a size percentage.
     */
    private static final int SCALE_SLOT = 18;

    private final int cells, anims, framesPerAnim, w, h, dx, dy, rgb;
    /** Number of shades per palette: the cells, or 256 colours for a colour bank. */
    private final int shades;
    private int palette;
    /** Shaded colours of every palette, [palette * shades + index]; null until allocated. */
    private int[] colors;
    private final int[] rect = new int[4];

    TiledMapLayer(int[] spec) {
        cells = spec[1];
        anims = spec[2];
        framesPerAnim = spec[3];
        w = spec[4];
        h = spec[5];
        dx = spec[6];
        dy = spec[7];
        rgb = spec[8];
        // A colour bank gets 256 shades, so any index masked with 0xFF has its own colour.
        shades = cells > 0 ? cells : 256;
    }

    /** Number of animations. */
    int getAnimCount() {
        return anims;
    }

    /** Number of cells (0 for a colour bank). */
    int getCellCount() {
        return cells;
    }

    int getFrameCount(int anim) {
        return framesPerAnim;
    }

    /** Every placeholder frame lasts one frame unit. */
    int getFrameDuration(int anim, int frame) {
        return 1;
    }

    int getTileIdAt(int anim, int frame) {
        // Example: with framesPerAnim 4 and 6 cells, anim 1 frame 3 gives (4 + 3) % 6 = 1.
        return (anim * framesPerAnim + frame) % shades;
    }

    int getBoundsX(int cell) {
        return dx;
    }

    int getBoundsY(int cell) {
        return dy;
    }

    int getBoundsWidth(int cell) {
        return w;
    }

    int getBoundsHeight(int cell) {
        return h;
    }

    int getCurrentPalette() {
        return palette;
    }

    void setCurrentPalette(int p) {
        // An out-of-range palette falls back to 0, which keeps colour lookups within PALETTES *
        // shades.
        palette = (p < 0 || p >= PALETTES) ? 0 : p;
    }

    boolean isReady() {
        return colors != null;
    }

    /** Builds the shaded colours of every palette. */
    void allocate() {
        // A colour bank needs 6 * 256 = 1536 entries.
        int[] c = new int[PALETTES * shades];
        for (int p = 0; p < PALETTES; p++) {
            int base = permute(rgb, p);
            for (int i = 0; i < shades; i++) {
                c[p * shades + i] = shade(base, i);
            }
        }
        colors = c;
    }

    void release() {
        colors = null;
    }

    /** Palette p is a hue variant: one of the six orders of the r, g, b channels. */
    private static int permute(int c, int p) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Palettes 0..2 rotate the channels 0..2 times, and 3..5 swap r and b first. Example: one
        // rotation turns (1, 2, 3) into (3, 1, 2).
        if (p >= 3) {
            int t = r;
            r = b;
            b = t;
        }
        for (int i = p % 3; i > 0; i--) {
            int t = r;
            r = b;
            b = g;
            g = t;
        }
        return (r << 16) | (g << 8) | b;
    }

    /** Brightness 60..140 percent, different for neighbouring indexes. */
    private static int shade(int c, int i) {
        // For i = 0..8, i * 7 % 9 gives 0,7,5,3,1,8,6,4,2, so f is
        // 60,130,110,90,70,140,120,100,80, repeating every 9. Brightening is clamped at 255.
        int f = 60 + (i * 7 % 9) * 10;
        int r = Math.min(255, ((c >> 16) & 0xFF) * f / 100);
        int g = Math.min(255, ((c >> 8) & 0xFF) * f / 100);
        int b = Math.min(255, (c & 0xFF) * f / 100);
        return (r << 16) | (g << 8) | b;
    }

    private int color(int index) {
        // The colours are built on first use if allocate was never called or release dropped them.
        if (colors == null) {
            allocate();
        }
        // Java's % keeps the sign, so negative indexes are wrapped: -1 with 6 shades gives 5.
        index %= shades;
        if (index < 0) {
            index += shades;
        }
        return colors[palette * shades + index];
    }

    private static int scale(int v) {
        // Example: a parameter of 150 turns 20 into 30, with integer division truncating.
        return GameCanvas.isFlagSet(SCALE_SLOT) ? v * GameCanvas.effectParams[SCALE_SLOT][1] / 100 : v;
    }

    /** out = {x1, y1, x2, y2} of a cell drawn at (x, y) with the transform and current scaling. */
    private void bounds(int[] out, int x, int y, int transform) {
        int bx = scale(dx), by = scale(dy), bw = scale(w), bh = scale(h);
        // Bit 1 mirrors across x and bit 2 across y, both before the bit 4 axis swap. Example: dx
        // 0, w 16 becomes -16.
        if ((transform & 1) != 0) {
            bx = -bx - bw;
        }
        if ((transform & 2) != 0) {
            by = -by - bh;
        }
        if ((transform & 4) != 0) {
            int t = bx;
            // A quarter turn: the y span, mirrored, becomes the x span, and the old x offset
            // becomes the y offset.
            bx = -by - bh;
            by = t;
            t = bw;
            bw = bh;
            bh = t;
        }
        out[0] = x + bx;
        out[1] = y + by;
        out[2] = out[0] + bw;
        out[3] = out[1] + bh;
    }

    void measureCell(int[] out, int anim, int frame, int x, int y, int transform) {
        bounds(out, x, y, transform);
    }

    void paintCell(Graphics g, int cell, int x, int y, int transform) {
        if (cell < 0) {
            return;
        }
        bounds(rect, x, y, transform);
        int rw = rect[2] - rect[0], rh = rect[3] - rect[1];
        // Scaling can shrink a cell to zero or negative size, and such a cell is skipped.
        if (rw <= 0 || rh <= 0) {
            return;
        }
        int c = color(cell);
        g.setColor(c);
        g.fillRect(rect[0], rect[1], rw, rh);
        // The outline is the fill at half brightness; the mask drops the bit each channel shifts
        // into its neighbour.
        g.setColor((c >> 1) & 0x7F7F7F);
        g.drawRect(rect[0], rect[1], rw - 1, rh - 1);
    }

    void paintCellTransform(Graphics g, int anim, int frame, int x, int y, int transform) {
        paintCell(g, getTileIdAt(anim, frame), x, y, transform);
    }

    /** Fills w x h at (x, y) with colour colorIndex of the current palette. */
    void paintColoredCell(Graphics g, int colorIndex, int x, int y, int transform, int w, int h) {
        // Only the size is scaled; the position is used as given and the transform is ignored.
        g.setColor(color(colorIndex & 0xFF));
        g.fillRect(x, y, scale(w), scale(h));
    }
}
