import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The on-screen language list driven by GameUi.updateLanguageList: 23 previous entry, 24 next entry,
 * 25/26 choose, 0 no key. handleKey reports true once a language has been chosen
 * (GameScreen.currentLanguage is then set) until the list is shown again.
 */
final class Keys {
    /** Language names, index = language number. */
    private static final String[] NAMES = {"English", "Fran\u00e7ais"};

    /**
     * HIDDEN goes to SHOWN on a key or paint. SHOWN goes to CHOSEN on 25 or 26. CHOSEN goes to
     * REPORTED on the next call with code 0. REPORTED goes back to SHOWN on a key or paint.
     */
    private static final int HIDDEN = 0, SHOWN = 1, CHOSEN = 2, REPORTED = 3;

    private static int state = HIDDEN;
    private static int selected;
    private static String title = "Language";

    private Keys() {
    }

    /** Shows the list (first paint or key, or again after a reported choice). */
    private static void show() {
        if (state == HIDDEN || state == REPORTED) {
            state = SHOWN;
            // The list opens on the current language, and an out-of-range value falls back to the
            // first entry.
            selected = GameScreen.currentLanguage;
            if (selected < 0 || selected >= NAMES.length) {
                selected = 0;
            }
        }
    }

    static boolean handleKey(int code) {
        // A call with code 0 never opens the list; it only moves CHOSEN on to REPORTED.
        if (code != 0) {
            show();
        }
        if (state == SHOWN) {
            // Moves stop at both ends and do not wrap.
            if (code == 23 && selected > 0) {
                selected--;
            } else if (code == 24 && selected < NAMES.length - 1) {
                selected++;
            } else if (code == 25 || code == 26) {
                GameScreen.currentLanguage = selected;
                GameScreen.markDirty(16);
                state = CHOSEN;
            }
        } else if (code == 0 && state == CHOSEN) {
            state = REPORTED;
        }
        return state == CHOSEN || state == REPORTED;
    }

    /** True once the list has been shown (GameUi.closeLanguageList then retitles it in the chosen language). */
    static boolean isShown() {
        return state != HIDDEN;
    }

    static void setText(String s) {
        title = s;
    }

    static void paint(Graphics g) {
        // Painting also reopens the list after a reported choice, so only in CHOSEN is nothing
        // drawn.
        show();
        if (state != SHOWN) {
            return;
        }
        Font font = Font.getDefaultFont();
        int lineH = font.getHeight() + 4;
        int boxW = font.stringWidth(title);
        for (int i = 0; i < NAMES.length; i++) {
            boxW = Math.max(boxW, font.stringWidth(NAMES[i]));
        }
        boxW += 24;
        // Title plus one line per name, with 12 px padding: a 16 px font gives lineH 20 and, for
        // two names, boxH 72.
        int boxH = (NAMES.length + 1) * lineH + 12;
        int x = (Config.screenWidth - boxW) / 2;
        int y = (Config.screenHeight - boxH) / 2;
        int cx = Config.screenWidth / 2;
        g.setFont(font);
        g.setColor(0x202040);
        g.fillRect(x, y, boxW, boxH);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, boxW - 1, boxH - 1);
        g.drawString(title, cx, y + 4, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < NAMES.length; i++) {
            // Row i sits i + 1 lines below the title, and its highlight starts 2 px above the
            // text.
            int ly = y + 8 + (i + 1) * lineH;
            if (i == selected) {
                g.setColor(0xE0A020);
                g.fillRect(x + 4, ly - 2, boxW - 8, lineH);
                g.setColor(0x000000);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(NAMES[i], cx, ly, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
