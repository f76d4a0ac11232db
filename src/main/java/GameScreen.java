/*
 * Builds the game on top of the engine canvas: the constructor copies the Commands tables, creates
 * the sprite banks, reads ui.txt layouts and the sound pack, and then startGame restores or starts
 * a village, builds the 24x24 isometric grid and places its objects. Each frame updateFrame gives
 * the language list, an open dialog or the level-up popup precedence before dispatching on
 * gameState, and paintFrame draws the matching screen with overlays on top. Shared static state
 * (tile flags in physics, lockedAreas, the camera viewX/viewY and the cursor) is read and changed
 * both here and by GameUi and the objects. Progress is kept in one record store record that
 * flushSave writes when dirtyBits is set and readRecordVersion and writeRecordHeader read back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game: states, tables, texts, UI layouts, the village map and camera, save, sound and tasks.
 */
public final class GameScreen extends GameCanvas {

    // game states
    static final int ST_VILLAGE = 0, ST_LANGUAGE = 1, ST_PICK = 2, ST_BREED = 6, ST_FOCUS = 8, ST_UNLOCK = 12, ST_FOUND = 15;

    // ---- tables (Commands)
    static int[][] itemTable, buildingTable, equip, action, rewardTable, levelTable, moveTable;
    static int[][] cellTable = new int[0][];
    static int[] startUnit = new int[2];
    static String[] itemNames;
    /**
     * One int per item row, zero-filled here; confirmPurchase passes a row's entry to Billing.buy
     * as the amount.
     */
    static int[] timestamps2;

    // ---- sprites, texts, UI layouts
    static TiledMapLayer[] sprites = new TiledMapLayer[206];
    /**
     * uiLayout[screen][element] holds the 16 fields of one ui.txt line; each screen's array grows
     * on demand and skipped element numbers stay null.
     */
    static short[][][] uiLayout = new short[59][][];
    /**
     * Text id to string for currentLanguage, replaced as a whole by loadStrings.
     */
    private static Hashtable texts = new Hashtable();
    static int currentLanguage;
    static int layerCount = Config.LAYER_SLOTS;
    static int frameScale = 1000 / Config.ANIM_FPS;
    /**
     * Colour table indexed by layout field 8; index 0 is used for text, 2 for highlights and the
     * cursor, 3 for panel fills, 6 for panel borders.
     */
    private static final int[] COLORS = {0xffffff, 0x000000, 0xffe040, 0x3a2a1a, 0x40a040, 0xc03030, 0x808080, 0x3060c0};

    // ---- map: tile flags 1 water, 2 locked area, 4 building, 8 villager or animal
    static final int GRID_W = 24, GRID_H = 24, AREA_SIZE = 8, AREAS_X = 3;
    /**
     * 24*8+16 = 208: tile (23, 0) has the smallest y, (0-23)*8+208 = 24, so the whole grid keeps
     * positive world y.
     */
    private static final int ORIGIN_Y = GRID_W * 8 + 16;
    /**
     * One byte of flags per tile, stored at ty*GRID_W+tx.
     */
    static byte[] physics;
    static boolean[] lockedAreas;
    /**
     * One value per 8x8-pixel cell of the ground layer, groundW cells per row, filled by
     * paintGround.
     */
    private static byte[] groundTiles;
    private static int groundW, groundH;

    // ---- camera (view = top-left of the screen in world pixels), cursor (cursorX, cursorY)
    static int viewX, viewY, lockMarkerX, lockMarkerY, cameraMinX, cameraMinY;
    /**
     * targetX -1 means no glide is in progress.
     */
    private static int targetX = -1, targetY, targetMs;
    static int cursorX, cursorY;
    /**
     * Scratch arrays reused to avoid allocating during frames.
     */
    static int[] cursorPosition = new int[2];
    static int[] boundsBuf = new int[4];
    static int[] tmpRect = new int[4];
    static int cursorX2, cursorY2, cursorX3;

    // ---- state
    static int gameState = -1;
    private static int prevState = -1;
    static int currentMode, countA = -1, countB = -1, activeVillage, selectedIndex, currentIndex, purchaseKind;
    static int activeTab = -1, selectionIndex, selectionCount, focusIndex = -1, unlockArea = -1;
    static int[] selectionEntries = new int[0];
    private static int selectionCols = 1;
    static GameObject activeDialog, activePlayer, startObject;
    private static GameObject hoverCreature, selectedBuilding;
    static boolean activeDialog2, autoPlay, isMoving2, menuReady, active = true, pendingFlag, busyFlag, actionDone;
    static boolean exitRequested, isEnabled, isAltScreen, isOverride, inviteOpen, bonusActive, ccMode, coinMode, altLayout;
    static int animFrame, animTotal, bonusScore, blinkCounter, fakeMsgCount;
    static int actionCounter, pendingArg = -1, pendingSlot = -1;
    static String label, lastKey2 = "";
    static long startTime = System.currentTimeMillis(), lastClickTime, lastUpdateTime, levelUpTime, goldAmount, foodTotal;
    private static int listMode, listIndex, menuIndex, timerLimit;
    static int secondsPlayed;
    private static int[] pickList = new int[0];
    /**
     * Each slot's state (slots[i][0]) as seen in the previous frame, so collectOffspring reacts to
     * a change once.
     */
    private static int[] slotSeen = new int[3];
    private static boolean noticeShown, started, menuSaved;
    /**
     * Set only while paintFrame runs, which lets drawScene tell whether it is called from inside a
     * paint.
     */
    private static Thread paintThread;

    // ---- neighbours: village 0 is the player's own, 1.. the NPC neighbours, then social friends
    static String[] descriptions;
    static long[][] dataTable;
    static String ownTimer;
    static String[] labels;
    /**
     * Village numbers: 0 own, 1..NEIGHBOURS the neighbours, friends from firstFriendIndex;
     * friendSlot -1 means none chosen.
     */
    static int firstNeighbourIndex = 1, firstFriendIndex, friendSlot = -1;
    private static final int NEIGHBOURS = 5;

    // ---- tasks
    private static int taskIndex, taskProgress;

    // ---- save
    private static final String STORE = "village";
    private static final int SAVE_VERSION = 1;
    /**
     * flushSave writes only when this is nonzero; every caller shown sets bit 16.
     */
    private static int dirtyBits;

    /**
     * Order matters: tables before sprite banks, banks before layouts, and startGame last because
     * it uses all of them.
     */
    public GameScreen(MIDlet midlet, Display display) {
        super(midlet, display);
        itemTable = Commands.items;
        buildingTable = Commands.buildings;
        equip = Commands.equips;
        action = Commands.actions;
        rewardTable = Commands.rewards;
        levelTable = GameUi.levelTable = Commands.levels;
        moveTable = Commands.moves;
        GameUi.costTable = Commands.areaCosts;
        timestamps2 = new int[itemTable.length];
        for (int i = 0; i < Commands.spriteBanks.length; i++) {
            sprites[Commands.spriteBanks[i][0]] = new TiledMapLayer(Commands.spriteBanks[i]);
        }
        loadLayouts();
        SoundEngine.allocate();
        // Inside one try, so a failure on any sound skips the rest but closeResource still runs
        // after the loop.
        try {
            openResource("/snd");
            for (int i = 0; i < 92; i++) {
                SoundEngine.loadSound("snd" + i, i, false);
            }
        } catch (Exception e) {
            log("sound: " + e);
        }
        closeResource();
        startGame();
    }

    /** Reads the save (or starts a new village), builds the map and places the objects. */
    static void startGame() {
        // All GameUi state is reset before the save is read, so a restart begins from clean
        // counters.
        GameUi.initStats();
        GameUi.initSlots();
        GameUi.initOwnedCounts();
        GameUi.initMessages();
        GameUi.initEventQueue();
        GameUi.initDirtyRects();
        // A fresh bucket array drops any objects of an earlier run.
        GameObject.bucketHeads = new GameObject[8];
        lockedAreas = new boolean[AREAS_X * AREAS_X];
        for (int i = 0; i < lockedAreas.length; i++) {
            // Only areas 1 (top middle) and 4 (centre) start open.
            lockedAreas[i] = i != 4 && i != 1;
        }
        descriptions = new String[NEIGHBOURS];
        dataTable = new long[NEIGHBOURS][2];
        long day = 86400000L;
        for (int i = 0; i < NEIGHBOURS; i++) {
            // Each neighbour starts with a comma-separated description whose second field is one
            // day before now.
            descriptions[i] = "0," + (currentTime() - day) + ",0,0,";
        }
        ownTimer = "0,0,0,0,";
        // Friends are numbered after the NPC neighbours, from 6.
        firstFriendIndex = NEIGHBOURS + 1;
        taskIndex = 0;
        taskProgress = 0;
        boolean loaded = GameUi.loadRecord();
        if (!loaded) {
            // With no save the village starts with two each of the first two item rows and the
            // language list is shown first.
            GameUi.ownedCounts[0] = 2;
            GameUi.ownedCounts[1] = 2;
            gameState = ST_LANGUAGE;
        } else {
            gameState = ST_VILLAGE;
        }
        GameUi.resetLevelCost();
        // Runs after loadRecord so the texts follow whatever currentLanguage holds by then;
        // itemNames is rebuilt from them.
        loadStrings(currentLanguage);
        buildMap();
        SoundEngine.initRenderer(screenWidth(), screenHeight(), 8, 8);
        // Layer 0 gets a 4-byte header of ground width and height as big-endian 16-bit values,
        // then the cells, drawn with bank 0.
        SoundEngine.initSprite(0, new byte[]{(byte) (groundW >> 8), (byte) groundW, (byte) (groundH >> 8), (byte) groundH}, groundTiles, sprites[0]);
        GameUi.spawnStartUnit(false);
        // the start building's storage counts only when all its tiles lie in open areas (isInOpenArea)
        GameObject start = startObject;
        // Moves the start object to random tiles until all its tiles are open and its anchor tile
        // has none of the bits 1, 2, 4, 8 and 64; the cursor follows it.
        while (start != null && (!start.isInOpenArea() || hasPhysicsFlag(start.tileX, start.tileY, 79))) {
            start.setTile(randomInt(0, GRID_W), randomInt(0, GRID_H));
            start.alignToTileEdge();
            setCursor(start.x, start.y);
        }
        // Flags every tile the start object covers as building: i / tileW is the row, i % tileW
        // the column, so a 2x2 object at (5, 6) marks tiles (5,6), (6,6), (5,7) and (6,7).
        for (int i = 0; start != null && i < start.tileW * start.tileH; i++) {
            physics[(start.tileY + i / start.tileW) * GRID_W + start.tileX + i % start.tileW] |= 4;
        }
        // One placed object per owned animal or villager of every item row.
        for (int r = 0; r < itemTable.length; r++) {
            for (int n = GameUi.ownedCounts[r]; n > 0; n--) {
                placeItem(r);
            }
        }
        GameUi.spawnRewards();
        GameUi.recomputeProgress();
        // Seeds the previous-state copy so slots already growing when the game loads are not
        // counted as new offspring.
        for (int i = 0; i < slotSeen.length; i++) {
            slotSeen[i] = GameUi.slots[i][0];
        }
        setCursor(cursorX, cursorY);
        centreView(cursorX, cursorY);
        // Set last: updateFrame, paintFrame and tickSecond do nothing until everything above is
        // ready.
        started = true;
    }

    /**
     * Tries up to 200 random tiles and uses the first with none of the bits 1, 2, 4, 8 and 64; if
     * all miss, nothing is placed and nothing is reported. The object shows a fixed cell (column
     * 13 of bank column 12), gets four part sprites when column 16 holds a bank, and marks only
     * its own tile with flag 8.
     */
    private static void placeItem(int row) {
        for (int tries = 0; tries < 200; tries++) {
            int tx = randomInt(0, GRID_W), ty = randomInt(0, GRID_H);
            if (!hasPhysicsFlag(tx, ty, 79)) {
                GameObject o = new GameObject();
                o.type = itemTable[row][2];
                o.objId = itemTable[row][0];
                o.spriteIndex = itemTable[row][12];
                o.frame = itemTable[row][13];
                for (int i = 0; i < 4 && itemTable[row][16] >= 0; i++) {
                    o.parts[i] = new SoundEngine(sprites[itemTable[row][16]], 0, 0);
                    o.parts[i].setAnim(i < 2 ? 2 : 0, -1);
                }
                o.setLook(GameUi.getLook(o.objId));
                o.setTile(tx, ty);
                o.alignToTileEdge();
                o.updateLabelPos();
                o.setActive(true);
                GameObject.addToBucket(o, 2);
                physics[ty * GRID_W + tx] |= 8;
                return;
            }
        }
    }

    // =========================================================================
    // Resources: start unit, texts, layouts
    // =========================================================================
    static void loadResourceData() {
        byte[] b = loadBytes(0);
        if (b != null) {
            startUnit[0] = readShort(b, 0);
            startUnit[1] = readShort(b, 2);
        }
    }

    /**
     * Lines are "id=text"; lines without '=' or starting with it are skipped, the text keeps
     * everything after the first '=', and an id that is not a number throws out of this method.
     */
    static void loadStrings(int language) {
        texts = new Hashtable();
        String[] lines = readLines("/lang" + language + ".txt");
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) {
                texts.put(Integer.valueOf(lines[i].substring(0, eq).trim()), lines[i].substring(eq + 1));
            }
        }
        currentLanguage = language;
        itemNames = new String[itemTable.length];
        for (int i = 0; i < itemTable.length; i++) {
            itemNames[i] = getText(itemTable[i][15]);
        }
    }

    /** The trimmed lines of a UTF-8 text resource (none when it is missing). */
    private static String[] readLines(String name) {
        String all = readText(name);
        java.util.Vector v = new java.util.Vector();
        for (int start = 0; all != null && start < all.length(); ) {
            int end = all.indexOf('\n', start);
            end = end < 0 ? all.length() : end;
            v.addElement(all.substring(start, end).trim());
            start = end + 1;
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    /**
     * Returns null both when the resource is missing and when reading or decoding fails.
     */
    private static String readText(String name) {
        try {
            InputStream in = GameScreen.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[512];
            for (int n; (n = r.read(buf)) > 0; ) {
                sb.append(buf, 0, n);
            }
            r.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each line that is not blank or a '#' comment has up to 18 space-separated ints: screen,
     * element and its 16 fields; runs of spaces are skipped and missing values stay 0. The screen
     * number must be below 59, and a line for an existing element replaces it.
     */
    private static void loadLayouts() {
        String[] lines = readLines("/ui.txt");
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int[] v = new int[18];
            int n = 0;
            for (int p = 0; p < line.length() && n < 18; ) {
                int q = line.indexOf(' ', p);
                if (q < 0) {
                    q = line.length();
                }
                if (q > p) {
                    v[n++] = Integer.parseInt(line.substring(p, q));
                }
                p = q + 1;
            }
            short[][] screen = uiLayout[v[0]];
            if (screen == null || screen.length <= v[1]) {
                // Grows the screen to element+1 entries, keeping earlier elements; elements in
                // between stay null.
                short[][] grown = new short[v[1] + 1][];
                if (screen != null) {
                    System.arraycopy(screen, 0, grown, 0, screen.length);
                }
                uiLayout[v[0]] = screen = grown;
            }
            screen[v[1]] = new short[16];
            for (int f = 0; f < 16; f++) {
                screen[v[1]][f] = (short) v[f + 2];
            }
        }
    }

    static String getText(int id) {
        String s = (String) texts.get(Integer.valueOf(id));
        // An unknown id gives an empty string, never null.
        return s == null ? "" : s;
    }

    static String getTileText(int screen, int el) {
        int id = uiLayout[screen][el][10];
        // Field 10 is the text id; a negative id means no text and yields null, which the drawing
        // code treats as nothing to draw.
        return id < 0 ? null : getText(id);
    }

    static String replaceFirst(String s, String key, String value) {
        // A null s or a missing key returns s unchanged.
        int i = s == null ? -1 : s.indexOf(key);
        if (i < 0) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, i)).append(value).append(s.substring(i + key.length())).toString();
    }

    static String replaceFirstWithInt(String s, String key, int value) {
        return replaceFirst(s, key, String.valueOf(value));
    }

    static String joinLabel(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Groups digits in threes from the right: for 1234567 commas go before index 1 and 4
     * (remaining lengths 6 and 3), giving "1,234,567"; -1500 gives "-1,500".
     */
    static String formatNumber(int n) {
        String digits = String.valueOf(Math.abs(n));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return n < 0 ? "-" + sb : sb.toString();
    }

    /**
     * Below a minute "59s", below an hour "2m 5s" for 125000 ms, above that "2h 2m" for 7320 s;
     * zero minutes or seconds are left out and seconds are dropped at the hour scale.
     */
    static String formatDuration(long ms) {
        long s = ms / 1000L;
        if (s < 60) {
            return s + "s";
        }
        if (s < 3600) {
            return (s / 60) + "m" + (s % 60 != 0 ? " " + (s % 60) + "s" : "");
        }
        return (s / 3600) + "h" + ((s / 60) % 60 != 0 ? " " + ((s / 60) % 60) + "m" : "");
    }

    static void log(String s) {
        logMessage(s);
    }

    // =========================================================================
    // Time
    // =========================================================================
    static long currentTime() {
        return System.currentTimeMillis();
    }

    static long currentTimeSeconds() {
        return currentTime() / 1000L;
    }

    /** Once a second (TickerThread): breeding timers, game clock and autosave. */
    static void tickSecond() {
        if (!started || paused) {
            return;
        }
        GameUi.updateSlots();
        secondsPlayed++;
        if (secondsPlayed % (Config.saveIntervalMs / 1000) == 0) {
            flushSave();
        }
    }

    // =========================================================================
    // Tables
    // =========================================================================
    static int indexOfItem(int id) {
        return GameUi.findRow(itemTable, id);
    }

    /**
     * Known means at least one owned.
     */
    static boolean isItemKnown(int id) {
        int i = indexOfItem(id);
        return i >= 0 && GameUi.ownedCounts[i] > 0;
    }

    static boolean isBuildingKnown(int id) {
        // Any building object in bucket 3 with that id.
        return GameObject.findInBucket(id, 3) != null;
    }

    // =========================================================================
    // Map
    // =========================================================================
    static int getGridWidth() {
        return GRID_W;
    }

    static int getGridHeight() {
        return GRID_H;
    }

    /**
     * Tiles outside the grid report every flag, so placement and movement treat the edge as
     * blocked.
     */
    static boolean hasPhysicsFlag(int x, int y, int mask) {
        if (x < 0 || y < 0 || x >= GRID_W || y >= GRID_H) {
            return true;
        }
        return (physics[y * GRID_W + x] & mask) != 0;
    }

    /**
     * Isometric projection: x = (tx+ty)*16, y = (ty-tx)*8+ORIGIN_Y; tile (0,0) is at (0, 208),
     * (1,0) at (16, 200), (0,1) at (16, 216), each diamond 32 wide and 16 high.
     */
    static int tileToPixelX(int tx, int ty) {
        return (tx + ty) * 16;
    }

    /**
     * tileToPixelX is the diamond's left corner; +16 is its centre, and with tileToPixelY it is
     * the point the cursor diamond is drawn around.
     */
    static int tileCenterX(int tx, int ty) {
        return tileToPixelX(tx, ty) + 16;
    }

    static int tileToPixelY(int tx, int ty) {
        return (ty - tx) * 8 + ORIGIN_Y;
    }

    /**
     * Inverse of the projection: px - 2*(py-208) equals 32*tx, so floor division by 32 gives the
     * tile column even inside the diamond.
     */
    static int pixelToTileX(int px, int py) {
        return floorDiv(px - 2 * (py - ORIGIN_Y), 32);
    }

    /**
     * Likewise px + 2*(py-208) equals 32*ty.
     */
    static int pixelToTileY(int px, int py) {
        return floorDiv(px + 2 * (py - ORIGIN_Y), 32);
    }

    /**
     * Rounds towards negative infinity, so a pixel just outside the grid maps to tile -1, not 0:
     * -1 gives -((1+31)/32) = -1.
     */
    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    static int areaOf(int tx, int ty) {
        // Only valid for tiles inside the grid: (10, 17) lies in area (17/8)*3 + 10/8 = 7.
        return (ty / AREA_SIZE) * AREAS_X + tx / AREA_SIZE;
    }

    /**
     * Centre tile of an area: area 4 has column 1*8+4 = 12 and row 12.
     */
    static int areaCentreCol(int area) {
        return (area % AREAS_X) * AREA_SIZE + AREA_SIZE / 2;
    }

    static int areaCentreRow(int area) {
        return (area / AREAS_X) * AREA_SIZE + AREA_SIZE / 2;
    }

    static boolean isUnlocked(int area) {
        return !lockedAreas[area];
    }

    /** The grid: a pond and trees (water flag), and the locked areas. */
    private static void buildMap() {
        physics = new byte[GRID_W * GRID_H];
        for (int ty = 0; ty < GRID_H; ty++) {
            for (int tx = 0; tx < GRID_W; tx++) {
                int f = 0;
                if ((tx >= 11 && tx <= 12 && ty >= 10 && ty <= 11) || (tx * 7 + ty * 13) % 29 == 0) {
                    f |= 1;
                }
                if (lockedAreas[areaOf(tx, ty)]) {
                    f |= 2;
                }
                physics[ty * GRID_W + tx] = (byte) f;
            }
        }
        // Ground size in 8-pixel cells, rounded up: ((24+24)*16+32)/8+1 = 101 columns and
        // (208+192+16)/8+1 = 53 rows.
        groundW = ((GRID_W + GRID_H) * 16 + 32) / 8 + 1;
        groundH = (ORIGIN_Y + GRID_H * 8 + 16) / 8 + 1;
        groundTiles = new byte[groundW * groundH];
        paintGround();
    }

    /** Layer 0 of the renderer: 8x8 colour cells following the diamond tiles under them. */
    private static void paintGround() {
        for (int cy = 0; cy < groundH; cy++) {
            for (int cx = 0; cx < groundW; cx++) {
                int px = cx * 8 + 4, py = cy * 8 + 4;
                int tx = pixelToTileX(px, py), ty = pixelToTileY(px, py);
                int c = 8;
                if (tx >= 0 && ty >= 0 && tx < GRID_W && ty < GRID_H) {
                    int f = physics[ty * GRID_W + tx];
                    c = (f & 2) != 0 ? 4 : (f & 1) != 0 ? 0 : (tx + ty & 1) == 0 ? 2 : 6;
                }
                groundTiles[cy * groundW + cx] = (byte) c;
            }
        }
    }

    /** An area is bought: its tiles become walkable and are drawn open. */
    static void markCleared(int area) {
        if (area < 0) {
            return;
        }
        lockedAreas[area] = false;
        for (int ty = 0; ty < GRID_H; ty++) {
            for (int tx = 0; tx < GRID_W; tx++) {
                if (areaOf(tx, ty) == area) {
                    physics[ty * GRID_W + tx] &= ~2;
                }
            }
        }
        paintGround();
        GameUi.spawnMissing(area);
        markDirty(16);
        requestRedraw();
    }

    // =========================================================================
    // Camera and cursor
    // =========================================================================
    private static void setCursor(int px, int py) {
        cursorX = px;
        cursorY = py;
    }

    /**
     * Centres on the point, then clamps so the view stays on the ground.
     */
    private static void centreView(int x, int y) {
        viewX = x - screenWidth() / 2;
        viewY = y - screenHeight() / 2;
        clampView();
    }

    /**
     * The maximum is the ground size minus the screen: 101 cells are 808 px, so on a
     * 240-pixel-wide screen viewX ranges 0..568; when the screen is wider the minimum of 0 wins.
     */
    private static void clampView() {
        int maxX = groundW * 8 - screenWidth(), maxY = groundH * 8 - screenHeight();
        viewX = Math.max(0, Math.min(viewX, maxX));
        viewY = Math.max(0, Math.min(viewY, maxY));
    }

    /** Moves the view at once so that (x, y) is at the centre. */
    static void snapViewTo(int x, int y) {
        centreView(x, y);
        targetX = -1;
    }

    /** Glides the view in about ms milliseconds until (x, y) is at the centre. */
    static void glideViewTo(int ms, int x, int y) {
        targetX = Math.max(0, x - screenWidth() / 2);
        targetY = Math.max(0, y - screenHeight() / 2);
        targetMs = Math.max(ms, 1);
    }

    /**
     * Each frame covers step/targetMs of the remaining distance and shortens the remaining time: a
     * 300 ms glide at 50 ms frames moves 1/6, then 1/5 of the rest, and so on; the last 2 pixels
     * are snapped, and targetMs stays at least 1 to avoid dividing by zero.
     */
    private static void followTarget() {
        if (targetX < 0) {
            return;
        }
        int step = Math.min(frameTime, targetMs);
        viewX += (targetX - viewX) * step / targetMs;
        viewY += (targetY - viewY) * step / targetMs;
        targetMs = Math.max(targetMs - step, 1);
        if (Math.abs(targetX - viewX) < 2 && Math.abs(targetY - viewY) < 2) {
            viewX = targetX;
            viewY = targetY;
            targetX = -1;
        }
        clampView();
    }

    static void setLockMarker(int x, int y) {
        lockMarkerX = x;
        lockMarkerY = y;
    }

    static void moveCursorTo(GameObject o) {
        o.getBasePoint(cursorPosition);
        setCursor(cursorPosition[0], cursorPosition[1]);
    }

    /**
     * Puts the cursor on the tile under the screen centre, clamped into the grid.
     */
    static void resetCursor() {
        int tx = pixelToTileX(viewX + screenWidth() / 2, viewY + screenHeight() / 2);
        int ty = pixelToTileY(viewX + screenWidth() / 2, viewY + screenHeight() / 2);
        tx = Math.max(0, Math.min(tx, GRID_W - 1));
        ty = Math.max(0, Math.min(ty, GRID_H - 1));
        setCursor(tileCenterX(tx, ty), tileToPixelY(tx, ty));
    }

    /** Empties the reward creatures' bucket before spawnRewards places a fresh set. */
    static void clearRewardCreatures() {
        GameObject.bucketHeads[4] = null;
    }

    static void setUnlockTarget(int area) {
        unlockArea = area;
    }

    // =========================================================================
    // States
    // =========================================================================
    static void changeState(int s) {
        prevState = gameState;
        if (gameState == ST_FOCUS && s != ST_FOCUS) {
            GameUi.exitFocus();
        }
        gameState = s;
        switch (s) {
            case ST_PICK:
                listIndex = 0;
                buildPickList();
                break;
            case ST_BREED:
                GameUi.openBreedScreen();
                break;
            case ST_FOCUS:
                GameUi.layoutFocusScreen();
                break;
            case ST_UNLOCK:
                GameUi.openUnlock();
                break;
            default:
                break;
        }
        requestRedraw();
    }

    static void setState(int s) {
        prevState = gameState;
        gameState = s;
    }

    static boolean isState(int s) {
        return gameState == s;
    }

    static boolean wasState(int s) {
        return prevState == s;
    }

    static void setMode(int mode) {
        currentMode = mode;
    }

    /** List mode of the animal list (state 2): 1 = the animals that can breed. */
    static void setListMode(int mode) {
        listMode = mode;
    }

    static void setTimerLimit(int limit) {
        timerLimit = limit;
    }

    static boolean isFirstVillage() {
        return activeVillage == 0;
    }

    static boolean isOnlineMode() {
        return Config.onlineEnabled && descriptions != null;
    }

    /** Per frame, from GameCanvas' loop. */
    static void updateFrame() {
        if (!started) {
            return;
        }
        GameUi.animateStats();
        GameUi.updateMessages();
        collectOffspring();
        if (gameState == ST_LANGUAGE) {
            if (GameUi.languageChosen) {
                GameUi.closeLanguageList();
            } else {
                GameUi.updateLanguageList(1);
            }
            return;
        }
        if (GameUi.isActive()) {
            GameUi.updateDialog();
            if (GameUi.isDone) {
                GameUi.closeDialog();
            }
            return;
        }
        if (GameUi.levelUpOpen) {
            GameUi.updateLevelUp();
            if (GameUi.levelUpDone) {
                GameUi.closeEvent();
                GameUi.levelUpOpen = false;
            }
            return;
        }
        switch (gameState) {
            case ST_VILLAGE:
                updateVillage();
                break;
            case ST_PICK:
                updatePickList();
                break;
            case ST_BREED:
                GameUi.updateBreedScreen();
                break;
            case ST_FOCUS:
                GameUi.updateFocusScreen();
                break;
            case ST_UNLOCK:
                GameUi.updateUnlock();
                break;
            case ST_FOUND:
                updateObjects();
                // The found screen ends on any key or 5 seconds after the last updateTimer, and
                // takes the highlight (flag 1024) off the found object.
                if (readKey() != 0 || currentTime() - lastUpdateTime > 5000) {
                    if (activeDialog != null) {
                        activeDialog.clearFlag(1024);
                    }
                    changeState(ST_VILLAGE);
                }
                break;
            default:
                break;
        }
    }

    /** A slot that leaves breeding (2) for growing (3) brings one more of its animal to the village. */
    private static void collectOffspring() {
        // Compares with last frame's state, so each 2-to-3 change adds the slot's item
        // (slots[i][1]) once; placeItem can fail to find a tile, in which case only the count
        // grows.
        for (int i = 0; i < GameUi.slots.length; i++) {
            if (slotSeen[i] == 2 && GameUi.slots[i][0] == 3) {
                GameUi.addOwned(GameUi.slots[i][1]);
                placeItem(indexOfItem(GameUi.slots[i][1]));
                markDirty(16);
                requestRedraw();
            }
            slotSeen[i] = GameUi.slots[i][0];
        }
    }

    /**
     * A purchase queued by queueSlot runs first, back in the village. The cursor moves one tile
     * per key, with digits 2, 8, 4 and 6 acting as arrows: up lowers ty, so on screen it goes to
     * the upper-left neighbour; from (5,5), right goes to (6,5).
     */
    private static void updateVillage() {
        updateObjects();
        GameUi.updateEvents();
        GameUi.updateWeather();
        GameUi.updateSnow();
        if (pendingArg >= 0) {
            queueSlot(-1, -1, -1);
        }
        int k = readKey();
        int tx = pixelToTileX(cursorX, cursorY), ty = pixelToTileY(cursorX, cursorY);
        int nx = tx, ny = ty;
        if (k == 1 || k == 8) {
            ny--;
        } else if (k == 2 || k == 14) {
            ny++;
        } else if (k == 3 || k == 10) {
            nx--;
        } else if (k == 4 || k == 12) {
            nx++;
        }
        // Moves off the grid are ignored; a move also drops the selected building and glides the
        // camera after the cursor.
        if ((nx != tx || ny != ty) && nx >= 0 && ny >= 0 && nx < GRID_W && ny < GRID_H) {
            setCursor(tileCenterX(nx, ny), tileToPixelY(nx, ny));
            selectedBuilding = null;
            glideViewTo(300, cursorX, cursorY);
        }
        if (k == 5 || k == 11) {
            // Fire (or digit 5) acts on the cursor's tile; the left soft key opens the game menu,
            // dialog 7.
            fireAtCursor(nx, ny);
        } else if (k == 18) {
            GameUi.openDialog(7, -1, null, -1, -1);
        }
    }

    /** Fire in the village: tap a creature, open a villager or animal, select a building, or buy an area. */
    private static void fireAtCursor(int tx, int ty) {
        if (hoverCreature != null) {
            hoverCreature.setFlag(512);
            hoverCreature = null;
            return;
        }
        for (GameObject o = GameObject.bucketHead(2); o != null; o = o.nextObj) {
            if (o.overlaps(tx, ty, 1, 1)) {
                activePlayer = o;
                GameUi.openFocus(o);
                playSound(66);
                changeState(ST_FOCUS);
                return;
            }
        }
        for (GameObject o = GameObject.bucketHead(3); o != null; o = o.nextObj) {
            if (o.overlaps(tx, ty, 1, 1)) {
                selectedBuilding = o;
                GameUi.collectNearby(o);
                playSound(83);
                return;
            }
        }
        int area = areaOf(tx, ty);
        if (lockedAreas[area]) {
            setUnlockTarget(area);
            changeState(ST_UNLOCK);
        }
    }

    /**
     * hoverCreature is cleared every frame, so a creature stays the Fire target only if
     * hoverIfNear is called for it again during this frame's updates. Creatures also have their
     * screen sprites placed; villagers, animals and buildings are drawn from world positions in
     * drawScene.
     */
    private static void updateObjects() {
        followTarget();
        hoverCreature = null;
        for (int b = 2; b <= 3; b++) {
            for (GameObject o = GameObject.bucketHead(b); o != null; o = o.nextObj) {
                o.update();
            }
        }
        for (GameObject o = GameObject.bucketHead(4); o != null; o = o.nextObj) {
            o.update();
            o.refresh(false);
        }
    }

    /** The animals that can breed (state 2): at least two of them, not in a cell, not busy. */
    private static void buildPickList() {
        int n = 0;
        int[] list = new int[itemTable.length];
        for (int i = 0; i < itemTable.length; i++) {
            int id = itemTable[i][0];
            if (listMode == 1 && GameUi.ownedCounts[i] >= 2 && !GameUi.isInCells(id) && !GameUi.isSlotBusy(id)) {
                list[n++] = i;
            }
        }
        pickList = new int[n];
        System.arraycopy(list, 0, pickList, 0, n);
    }

    /**
     * An empty list or the right soft key goes back to the breed screen. Moves wrap: with 3
     * entries, up from 0 gives (0+3-1)%3 = 2. Fire starts breeding the chosen item in slot
     * GameUi.selected and marks the first object of that id busy.
     */
    private static void updatePickList() {
        int k = readKey();
        if (pickList.length == 0 || k == 19) {
            activeDialog2 = false;
            playSound(65);
            setState(ST_BREED);
            return;
        }
        if (k == 1 || k == 8) {
            listIndex = (listIndex + pickList.length - 1) % pickList.length;
            playSound(90);
        } else if (k == 2 || k == 14) {
            listIndex = (listIndex + 1) % pickList.length;
            playSound(90);
        } else if (k == 5 || k == 11) {
            int id = itemTable[pickList[listIndex]][0];
            GameUi.startSlot(GameUi.selected, id);
            GameObject o = GameObject.findInAnyBucket(id);
            if (o != null) {
                o.setMode(GameUi.selected);
            }
            activeDialog2 = false;
            playSound(67);
            markDirty(16);
            setState(ST_BREED);
        }
    }

    // =========================================================================
    // Drawing
    // =========================================================================
    /** Per frame, from GameCanvas.paint: the current state, then the level-up popup and dialogs. */
    static void paintFrame() {
        Graphics g = graphics;
        if (!started) {
            return;
        }
        paintThread = Thread.currentThread();
        try {
            g.setClip(0, 0, screenWidth(), screenHeight());
            if (gameState == ST_LANGUAGE) {
                g.setColor(0x203020);
                g.fillRect(0, 0, screenWidth(), screenHeight());
                GameUi.updateLanguageList(2);
                return;
            }
            switch (gameState) {
                case ST_PICK:
                    drawScene();
                    drawDimOverlay();
                    drawPickList(g);
                    break;
                case ST_BREED:
                    drawScene();
                    drawDimOverlay();
                    GameUi.drawBreedScreen();
                    break;
                case ST_FOCUS:
                    GameUi.drawFocusScreen();
                    break;
                case ST_UNLOCK:
                    if (GameUi.phase == 0) {
                        drawScene();
                    }
                    GameUi.drawUnlock();
                    break;
                default:
                    drawScene();
                    break;
            }
            if (GameUi.levelUpOpen) {
                drawDimOverlay();
                GameUi.drawLevelUp();
            }
            if (GameUi.isActive()) {
                GameUi.drawDialog();
            }
        } finally {
            paintThread = null;
        }
    }

    /**
     * Draws the village: the map layer through SoundEngine's renderer (with the buildings, villagers and
     * animals painted into its back buffer where it is dirty), then creatures, markers, messages and HUD.
     * Called outside a paint (MIDlet.startApp after a pause), it resumes the loop and asks for a repaint.
     */
    static void drawScene() {
        // Outside a paint nothing is drawn; the loop is resumed and a repaint requested instead.
        if (paintThread != Thread.currentThread()) {
            paused = false;
            if (instance != null) {
                instance.repaint();
            }
            return;
        }
        Graphics g = graphics;
        // The map layer follows the camera.
        SoundEngine.setScroll(0, viewX, viewY);
        SoundEngine.paintSprites(null, 0, 0, 0);
        GameUi.flushDirtyRects();
        GameUi.resetDirtyRects();
        // Buildings (bucket 3) go first so villagers and animals (bucket 2) are painted over them.
        for (int b = 3; b >= 2; b--) {
            for (GameObject o = GameObject.bucketHead(b); o != null; o = o.nextObj) {
                if (o.frame >= 0 && sprites[o.spriteIndex] != null) {
                    SoundEngine.paintLayer(sprites[o.spriteIndex], o.frame, o.x, o.y, 0);
                }
            }
        }
        SoundEngine.paintSprites(g, 0, 0, 0);
        for (int i = 0; i < lockedAreas.length; i++) {
            GameUi.drawLockMarker(i);
        }
        for (GameObject o = GameObject.bucketHead(4); o != null; o = o.nextObj) {
            if (o.sprite != null) {
                o.sprite.render();
            }
        }
        for (int b = 2; b <= 3; b++) {
            for (GameObject o = GameObject.bucketHead(b); o != null; o = o.nextObj) {
                // blinkCounter advances once per highlighted object per paint, so the frame shows
                // for 5 counts and hides for the next 5.
                if (o.hasFlag(1024) && (blinkCounter++ / 5 & 1) == 0) {
                    o.updateScreenPos();
                    g.setColor(COLORS[2]);
                    g.drawRect(o.screenX - 14, o.screenY - 30, 28, 34);
                }
            }
        }
        if (gameState == ST_VILLAGE) {
            // The cursor is a 32x16 diamond around its tile's centre, in screen coordinates.
            int sx = cursorX - viewX, sy = cursorY - viewY;
            g.setColor(COLORS[2]);
            g.drawLine(sx - 16, sy, sx, sy - 8);
            g.drawLine(sx, sy - 8, sx + 16, sy);
            g.drawLine(sx + 16, sy, sx, sy + 8);
            g.drawLine(sx, sy + 8, sx - 16, sy);
            if (selectedBuilding != null) {
                GameUi.drawNearbyLabels();
            }
            // During the tutorial a pointer hangs above the creature whose id is the first row of
            // equip.
            GameObject guide = isTutorial() ? GameObject.findInBucket(equip[0][0], 4) : null;
            if (guide != null) {
                drawPointer(guide.screenX, guide.screenY - 20, 1);
            }
        }
        // Messages drawn with false go under the HUD, those with true over it.
        GameUi.drawMessages(false);
        GameUi.drawEffect();
        GameUi.drawSnow();
        drawHud(g);
        GameUi.drawMessages(true);
    }

    /**
     * A translucent top bar shows stats 0 and 1 with the level cost of stat 0 on the left and
     * stats 3, 2 and 5 on the right; in the village a bottom bar shows the current task's text
     * (column 4) put into text 220 at "{%0}", plus text 230.
     */
    private static void drawHud(Graphics g) {
        int w = screenWidth();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        setFillColor(0xa0000000);
        fillAlphaRect(g, 0, 0, w, f.getHeight() + 2);
        g.setColor(COLORS[0]);
        int[] st = GameUi.stats;
        g.drawString(getText(203) + " " + st[0] + "  " + getText(204) + " " + st[1] + "/" + GameUi.getLevelCost(st[0]), 2, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(getText(200) + " " + formatNumber(st[3]) + "  " + getText(201) + " " + formatNumber(st[2]) + "  " + getText(202) + " " + formatNumber(st[5]), w - 2, 1, Graphics.TOP | Graphics.RIGHT);
        if (gameState == ST_VILLAGE) {
            int y = screenHeight() - f.getHeight() - 2;
            fillAlphaRect(g, 0, y, w, f.getHeight() + 2);
            g.setColor(COLORS[0]);
            if (taskIndex < Commands.tasks.length) {
                g.drawString(replaceFirst(getText(220), "{%0}", getText(Commands.tasks[taskIndex][4])), 2, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(getText(230), w - 2, y + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * A 180-pixel box centred on the screen: a title row, then one row per entry with its name and
     * owned count, the chosen row framed.
     */
    private static void drawPickList(Graphics g) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int h = f.getHeight() + 6, w = 180, x = (screenWidth() - w) / 2, y = 40;
        g.setFont(f);
        g.setColor(COLORS[3]);
        g.fillRect(x, y, w, h * (pickList.length + 1) + 6);
        g.setColor(COLORS[0]);
        g.drawString(getText(231), x + w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < pickList.length; i++) {
            int ry = y + h * (i + 1);
            if (i == listIndex) {
                g.setColor(COLORS[2]);
                g.drawRect(x + 4, ry, w - 9, h - 2);
            }
            g.setColor(COLORS[0]);
            g.drawString(itemNames[pickList[i]] + " x" + GameUi.ownedCounts[pickList[i]], x + w / 2, ry + 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Half-transparent black over the whole screen.
     */
    static void drawDimOverlay() {
        setFillColor(0x80000000);
        fillAlphaRect(graphics, 0, 0, screenWidth(), screenHeight());
    }

    /**
     * Invalidates renderer layer 0 so the next drawScene repaints the map buffer.
     */
    static void requestRedraw() {
        SoundEngine.invalidateSprite(0);
    }

    /** Frees the sprite banks that the unlock screen's layout uses while its effect plays. */
    static void releaseUi() {
        short[][] screen = uiLayout[41];
        for (int i = 0; screen != null && i < screen.length; i++) {
            if (screen[i] != null && screen[i][5] >= 0 && sprites[screen[i][5]] != null && sprites[screen[i][5]].isReady()) {
                sprites[screen[i][5]].release();
            }
        }
    }

    // =========================================================================
    // UI layouts (see ui.txt): 0 kind, 2 x, 3 y, 4 w, 5 bank, 6 h, 7 cell, 8 colour, 9 anchor,
    // 10 text, 11 font, 13 dx, 14 dy
    // =========================================================================
    private static int left(short[] e, int dx) {
        return e[2] + e[13] + dx - (e[9] == 1 ? e[4] / 2 : 0);
    }

    /**
     * Size 2 is large bold, 1 medium, anything else small.
     */
    private static Font font(int size) {
        return Font.getFont(Font.FACE_SYSTEM, size == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                size == 2 ? Font.SIZE_LARGE : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    static void setTileField(int screen, int el, int field, int value) {
        uiLayout[screen][el][field] = (short) value;
    }

    static int getTileWidth(int screen, int el) {
        short[] e = uiLayout[screen][el];
        // A zero width with a valid bank and cell takes the cell's width.
        if (e[4] == 0 && e[5] >= 0 && sprites[e[5]] != null && e[7] >= 0) {
            return sprites[e[5]].getBoundsWidth(e[7]);
        }
        return e[4];
    }

    /** out = {x1, y1, x2, y2} of an element: its cell where it shows one, else its box. */
    static void computeBounds(int[] out, int screen, int el) {
        short[] e = uiLayout[screen][el];
        TiledMapLayer bank = e[5] >= 0 ? sprites[e[5]] : null;
        if (e[0] == 2 && bank != null && e[7] >= 0) {
            int x = e[2] + e[13], y = e[3] + e[14], c = e[7];
            out[0] = x + bank.getBoundsX(c);
            out[1] = y + bank.getBoundsY(c);
            out[2] = out[0] + bank.getBoundsWidth(c);
            out[3] = out[1] + bank.getBoundsHeight(c);
        } else {
            out[0] = left(e, 0);
            out[1] = e[3] + e[14];
            out[2] = out[0] + e[4];
            out[3] = out[1] + e[6];
        }
    }

    static int spanX(int[] out, int screen, int el) {
        computeBounds(out, screen, el);
        return out[2] - out[0];
    }

    static void getClipRect(Graphics g, int[] r) {
        r[0] = g.getClipX();
        r[1] = g.getClipY();
        r[2] = g.getClipWidth();
        r[3] = g.getClipHeight();
    }

    static void setClipRect(Graphics g, int[] r) {
        g.setClip(r[0], r[1], r[2], r[3]);
    }

    /** Draws any element; pictures show their cell (mirrored when flip) or a plain panel. */
    static void drawTile(Graphics g, int screen, int el, boolean flip, int dx, int dy) {
        short[] e = uiLayout[screen][el];
        if (e == null) {
            return;
        }
        if (e[0] == 1) {
            drawTileOverlay(g, screen, el, false, flip, dx, dy);
        } else if (e[0] == 3) {
            drawLabelOffset(g, null, screen, el, dx, dy);
        } else if (e[0] == 2) {
            if (e[5] >= 0 && sprites[e[5]] != null && e[7] >= 0) {
                sprites[e[5]].paintCell(g, e[7], e[2] + e[13] + dx, e[3] + e[14] + dy, flip ? 1 : 0);
            } else if (e[4] > 0) {
                g.setColor(COLORS[e[8]]);
                g.fillRect(left(e, dx), e[3] + e[14] + dy, e[4], e[6]);
                g.setColor(COLORS[6]);
                g.drawRect(left(e, dx), e[3] + e[14] + dy, e[4] - 1, e[6] - 1);
            }
        }
    }

    /** A button: its box, a yellow border when selected, its cell and label centred. */
    static void drawTileOverlay(Graphics g, int screen, int el, boolean selected, boolean flip, int dx, int dy) {
        short[] e = uiLayout[screen][el];
        int x = left(e, dx), y = e[3] + e[14] + dy;
        g.setColor(COLORS[e[8]]);
        g.fillRect(x, y, e[4], e[6]);
        g.setColor(selected ? COLORS[2] : COLORS[1]);
        g.drawRect(x, y, e[4] - 1, e[6] - 1);
        if (selected) {
            g.drawRect(x + 1, y + 1, e[4] - 3, e[6] - 3);
        }
        if (e[5] >= 0 && sprites[e[5]] != null && e[7] >= 0) {
            sprites[e[5]].paintCell(g, e[7], x + e[4] / 2, y + e[6] / 2, flip ? 1 : 0);
        }
        String s = getTileText(screen, el);
        if (s != null) {
            Font f = font(e[11]);
            g.setFont(f);
            g.setColor(COLORS[0]);
            g.drawString(s, x + e[4] / 2, y + (e[6] - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    static void drawLabel(Graphics g, String s, int screen, int el) {
        drawLabelOffset(g, s, screen, el, 0, 0);
    }

    /** A text element (its own text when s is null), wrapped to its width; the timer of focusIndex in yellow. */
    static void drawLabelOffset(Graphics g, String s, int screen, int el, int dx, int dy) {
        short[] e = uiLayout[screen][el];
        if (s == null) {
            s = getTileText(screen, el);
        }
        if (s == null || e == null) {
            return;
        }
        g.setColor(focusIndex >= 0 ? COLORS[2] : COLORS[e[8]]);
        drawWrapped(g, s, font(e[11]), e[2] + e[13] + dx, e[3] + e[14] + dy, e[4], e[9] == 1);
    }

    /**
     * Greedy wrapping: each line starts as the whole rest, then shrinks to the last space until it
     * fits, or by one character when no space is left, never below one character; a width of 0 or
     * less disables wrapping. "big red barn" too wide as a whole breaks at the space at 7 into
     * "big red" and "barn".
     */
    private static void drawWrapped(Graphics g, String s, Font f, int x, int y, int w, boolean centre) {
        g.setFont(f);
        while (s.length() > 0) {
            int n = s.length();
            while (w > 0 && n > 1 && f.substringWidth(s, 0, n) > w) {
                int sp = s.lastIndexOf(' ', n - 1);
                n = sp > 0 ? sp : n - 1;
            }
            g.drawString(s.substring(0, n), x, y, Graphics.TOP | (centre ? Graphics.HCENTER : Graphics.LEFT));
            s = s.substring(n).trim();
            y += f.getHeight();
        }
    }

    /** Draws the pictures and buttons of elements from..to (texts are the caller's when shapesOnly). */
    static void drawMapRange(Graphics g, int screen, int from, int to, int selected, boolean shapesOnly) {
        for (int i = from; i <= to; i++) {
            short[] e = uiLayout[screen][i];
            if (e == null || (shapesOnly && e[0] == 3)) {
                continue;
            }
            if (e[0] == 1) {
                drawTileOverlay(g, screen, i, i == selected, false, 0, 0);
            } else {
                drawTile(g, screen, i, false, 0, 0);
            }
        }
    }

    /** A framed box of the given text at (x, y), lines high. */
    static void drawEntry(int style, int lines, int textId, int x, int y) {
        Graphics g = graphics;
        Font f = font(style == 1 ? 1 : 0);
        int w = screenWidth() - 2 * x, h = lines * f.getHeight() + 8;
        g.setColor(COLORS[3]);
        g.fillRect(x, y, w, h);
        g.setColor(COLORS[2]);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(COLORS[0]);
        drawWrapped(g, getText(textId), f, x + w / 2, y + 4, w - 8, true);
    }

    /** The button of elements from..to under the pointer pressed in this frame, or -1. */
    static int pickButton(int screen, int from, int to) {
        return pickButtonRange(screen, from, to, 0);
    }

    /**
     * Only in a frame with a pointer tap, and only buttons (kind 1) count; bounds are shifted down
     * by dy, the first hit in element order wins, and indexes past the screen's end are not
     * tested.
     */
    static int pickButtonRange(int screen, int from, int to, int dy) {
        if (!pointerTapped) {
            return -1;
        }
        for (int i = from; i <= to && i < uiLayout[screen].length; i++) {
            short[] e = uiLayout[screen][i];
            if (e != null && e[0] == 1) {
                computeBounds(tmpRect, screen, i);
                if (pointerX >= tmpRect[0] && pointerX < tmpRect[2] && pointerY >= tmpRect[1] + dy && pointerY < tmpRect[3] + dy) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** A selection of count entries (selectionCount) in rows of cols, moved by the arrow keys. */
    static void initSelection(int count, int cols, int rows) {
        int[] t = new int[count];
        for (int i = 0; i < count; i++) {
            t[i] = i;
        }
        initList(t, cols, rows);
    }

    static void initList(int[] entries, int cols, int rows) {
        selectionEntries = entries;
        selectionCount = entries.length;
        selectionCols = Math.max(cols, 1);
        selectionIndex = 0;
    }

    /** Moves selectionIndex with the arrow keys; true when it moved in this frame. */
    static boolean moveSelection() {
        if (selectionCount <= 0) {
            return false;
        }
        int i = selectionIndex;
        if (wasKeyPressed(3) || wasKeyPressed(10)) {
            i--;
        } else if (wasKeyPressed(4) || wasKeyPressed(12)) {
            i++;
        } else if (wasKeyPressed(1) || wasKeyPressed(8)) {
            i -= selectionCols;
        } else if (wasKeyPressed(2) || wasKeyPressed(14)) {
            i += selectionCols;
        } else {
            return false;
        }
        selectionIndex = (i % selectionCount + selectionCount) % selectionCount;
        playSound(90);
        return true;
    }

    /** The tutorial pointer: a blinking arrow at (x, y) pointing 0 up, 1 down, 2 left, 3 right. */
    static void drawPointer(int x, int y, int dir) {
        Graphics g = graphics;
        int d = (int) (currentTime() / 150 % 4);
        int[] px = {0, 0, 1, -1}, py = {1, -1, 0, 0};
        int bx = x + px[dir] * (4 + d), by = y + py[dir] * (4 + d);
        g.setColor(COLORS[2]);
        g.fillTriangle(bx, by, bx + px[dir] * 10 + py[dir] * 6, by + py[dir] * 10 + px[dir] * 6,
                bx + px[dir] * 10 - py[dir] * 6, by + py[dir] * 10 - px[dir] * 6);
    }

    /**
     * Points at the element's right edge, halfway down.
     */
    static void drawPointerAt(int screen, int el, int dir) {
        computeBounds(boundsBuf, screen, el);
        drawPointer(boundsBuf[2], (boundsBuf[1] + boundsBuf[3]) / 2, dir);
    }

    /** Brings back the game menu put aside under a confirmation, once that one closes (not saveDialog's own close). */
    static void restoreMenu() {
        if (menuSaved) {
            menuSaved = false;
            GameUi.restoreDialog();
        }
    }

    // =========================================================================
    // Game menu (dialog screen 7): breeding, gifts, language, exit, close
    // =========================================================================
    static boolean updateMenu() {
        if (!menuReady) {
            // menuIndex is reset only the first time, since nothing here sets menuReady back to
            // false.
            menuReady = true;
            menuIndex = 0;
        }
        int k = readKey();
        if (k == 1 || k == 3 || k == 8 || k == 10) {
            menuIndex = (menuIndex + 4) % 5;
            playSound(90);
        } else if (k == 2 || k == 4 || k == 14 || k == 12) {
            menuIndex = (menuIndex + 1) % 5;
            playSound(90);
        } else if (k == 19) {
            playSound(65);
            return true;
        } else if (k == 5 || k == 11 || k == 18) {
            playSound(72);
            switch (menuIndex) {
                case 0:
                    if (!noticeShown) {
                        noticeShown = true;
                        GameUi.openNotice();
                    } else {
                        changeState(ST_BREED);
                    }
                    return true;
                case 1:
                case 3:
                    GameUi.saveDialog();
                    menuSaved = true;
                    GameUi.showConfirm(menuIndex == 1 ? 3447 : 3360, null);
                    return false;
                case 2:
                    GameUi.showConfirm(3345, null);
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Elements 1 and 2 are the background and title; buttons 3..7 follow menuIndex.
     */
    static void drawMenu() {
        drawTile(graphics, 7, 1, false, 0, 0);
        drawTile(graphics, 7, 2, false, 0, 0);
        for (int i = 0; i < 5; i++) {
            drawTileOverlay(graphics, 7, 3 + i, i == menuIndex, false, 0, 0);
        }
    }

    // dialog screens 3, 4 and 6: a wait message over the game
    static void drawPleaseWait() {
        // The dialog is closed as soon as the message is drawn once.
        drawEntry(1, 1, 3429, 40, 100);
        GameUi.closeDialog();
    }

    static void drawExitNotice() {
        drawEntry(1, 1, 3360, 40, 100);
    }

    static void drawConnecting() {
        drawEntry(1, 1, 3175, 40, 100);
    }

    /** Auto play stops (it closes the focus and level-up screens on its own). */
    static void stopAutoPlay() {
        autoPlay = false;
    }

    /** After a level-up: the neighbours whose gift day has come leave a message. */
    static void checkDayEvents() {
        fakeMsgCount = 0;
        for (int i = 0; i < dataTable.length; i++) {
            if (dataTable[i][1] > 0 && dataTable[i][1] <= currentTime()) {
                fakeMsgCount++;
            }
        }
    }

    static void updateTimer() {
        lastUpdateTime = currentTime();
    }

    static void initScreens() {
        loadLayouts();
    }

    static void allocateMenuBanks() {
        for (int i = 0; i < uiLayout[7].length; i++) {
            short[] e = uiLayout[7][i];
            if (e != null && e[5] >= 0 && sprites[e[5]] != null) {
                sprites[e[5]].allocate();
            }
        }
    }

    static void releaseMenuBanks() {
        for (int i = 0; i < uiLayout[7].length; i++) {
            short[] e = uiLayout[7][i];
            if (e != null && e[5] >= 0 && sprites[e[5]] != null) {
                sprites[e[5]].release();
            }
        }
    }

    // =========================================================================
    // Neighbours
    // =========================================================================
    /** Village index -> row kind: 4 own village, 5.. NPC neighbours (descriptions), 1 a social friend. */
    static int villageKind(int village) {
        if (village == 0) {
            return 4;
        }
        if (village > 0 && village <= descriptions.length) {
            return village + 4;
        }
        return village >= firstFriendIndex ? 1 : -1;
    }

    // =========================================================================
    // Purchases: the billing stand-in (stubs/Billing) never answers paid unless a test says so
    // =========================================================================
    static void startLevel(boolean coins, boolean confirmed, int amount) {
        if (Billing.buy(coins ? 3 : 2, amount)) {
            GameUi.changeStat(coins ? 3 : 2, amount);
            markDirty(16);
        } else {
            GameUi.showDialog(0, 3319);
        }
    }

    static void start(boolean coins, boolean confirmed) {
        startLevel(coins, confirmed, 0);
    }

    /**
     * The price is the item row's entry in timestamps2; success adds one owned of that item.
     */
    static void confirmPurchase(int index) {
        if (Billing.buy(1, timestamps2[index])) {
            GameUi.addOwned(itemTable[index][0]);
            markDirty(16);
        } else {
            GameUi.showDialog(0, 3319);
        }
    }

    /** A request to buy what is missing (e.g. food); played once the game is back in the village. */
    static void queueSlot(int kind, int item, int slot) {
        if (kind >= 0) {
            actionCounter = kind;
            pendingArg = item;
            pendingSlot = slot;
            return;
        }
        int amount = pendingArg;
        pendingArg = -1;
        startLevel(false, false, amount);
    }

    /** Finishes the placing of the start unit: its storage counts from now on. */
    static void finishActivePiece() {
        // Flag 262144 is cleared before recomputing, so the start object's storage is counted in
        // the new totals.
        if (startObject != null) {
            startObject.clearFlag(262144);
            GameUi.recomputeProgress();
            markDirty(16);
        }
    }

    // =========================================================================
    // Sound: effects on channel 1, tracked music on its own channel
    // =========================================================================
    static void playSound(int id) {
        // Effects always use channel 1, so a new effect goes through that one channel.
        SoundEngine.queueSoundEvent(1, id, 1, 100, 1);
    }

    static void playSoundTracked(int id, int channel) {
        SoundEngine.queueSoundEvent(channel, id, 0, 100, 2);
    }

    /**
     * True when any channel has this sound loaded and playing.
     */
    static boolean isSoundActive(int id) {
        for (int ch = 0; ch < Config.MAX_CHANNELS; ch++) {
            if (SoundEngine.getPlayingSound(ch) == id && SoundEngine.isPlaying(ch)) {
                return true;
            }
        }
        return false;
    }

    // =========================================================================
    // Tasks: the first Commands.TUTORIAL_TASKS are the tutorial
    // =========================================================================
    static int getCurrentTaskIndex() {
        return taskIndex;
    }

    static boolean isTutorial() {
        return taskIndex < Commands.TUTORIAL_TASKS;
    }

    /** Events: 2 area, 16 coins now, 18 creature tapped, 22 level, 23 food earned, 24 coins earned, 29 look. */
    static void checkMissionCallbacks(int event, int value) {
        if (taskIndex >= Commands.tasks.length || Commands.tasks[taskIndex][0] != event) {
            return;
        }
        int[] t = Commands.tasks[taskIndex];
        boolean done;
        if (event == 16 || event == 22) {
            done = value >= t[1];
        } else {
            taskProgress += (event == 23 || event == 24) ? value : 1;
            done = taskProgress >= Math.max(t[1], 1);
        }
        if (done) {
            taskIndex++;
            taskProgress = 0;
            markDirty(16);
            GameUi.changeStat(t[2], t[3]);
            GameUi.pushMessage(messageKind(t[2]), t[3], viewX + screenWidth() / 2, viewY + screenHeight() - 30);
            playSound(78);
            checkMissionCallbacks(22, GameUi.getLevel());
        }
    }

    private static int messageKind(int stat) {
        // Stat 3 gives message kind 1, stat 2 kind 2, stat 1 kind 3, any other stat kind 5.
        return stat == 3 ? 1 : stat == 2 ? 2 : stat == 1 ? 3 : 5;
    }

    /** A tapped creature gives its reward: the stat, its xp and a rising +N. */
    static void collectReward(GameObject c) {
        // Reward row: column 1 the stat, 2 its amount, 3 the xp added to stat 1; unknown creatures
        // give nothing.
        int r = GameUi.findRow(rewardTable, c.objId);
        if (r < 0) {
            return;
        }
        playSound(66);
        GameUi.changeStat(rewardTable[r][1], rewardTable[r][2]);
        GameUi.changeStat(1, rewardTable[r][3]);
        GameUi.pushMessage(messageKind(rewardTable[r][1]), rewardTable[r][2], c.x, c.y - 20);
        markDirty(16);
    }

    /** A creature next to the cursor is the one Fire taps. */
    static void hoverIfNear(GameObject c) {
        int tx = pixelToTileX(cursorX, cursorY), ty = pixelToTileY(cursorX, cursorY);
        // Near means within one tile on both axes, a 3x3 block around the cursor's tile; the last
        // creature checked wins.
        if (Math.abs(c.tileX - tx) <= 1 && Math.abs(c.tileY - ty) <= 1) {
            hoverCreature = c;
        }
    }

    // =========================================================================
    // Save: one RMS record. 0 version, 4 offset of the header block, 8 count, 12 ownedCounts, looks,
    // slot count, slots, timers; header block: language, stats, areas, tasks, neighbour timers.
    // =========================================================================
    static void markDirty(int bits) {
        dirtyBits |= bits;
    }

    /**
     * dirtyBits is cleared before writing, so a failed write stays unsaved until something marks
     * it dirty again. Looks and timers carry no count, so reading them depends on the arrays'
     * current lengths.
     */
    static void flushSave() {
        if (dirtyBits == 0 || GameUi.stats == null) {
            return;
        }
        dirtyBits = 0;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SAVE_VERSION);
            // Placeholder for the header offset, filled in below.
            out.writeInt(0);
            out.writeInt(GameUi.ownedCounts.length);
            for (int i = 0; i < GameUi.ownedCounts.length; i++) {
                out.writeInt(GameUi.ownedCounts[i]);
            }
            for (int i = 0; i < GameUi.looks.length; i++) {
                out.writeInt(GameUi.looks[i]);
            }
            out.writeInt(GameUi.slots.length);
            for (int i = 0; i < GameUi.slots.length; i++) {
                out.writeInt(GameUi.slots[i][0]);
                out.writeInt(GameUi.slots[i][1]);
            }
            for (int i = 0; i < GameUi.timers.length; i++) {
                out.writeLong(GameUi.timers[i]);
            }
            // Bytes written so far, which is where the header block starts.
            int header = out.size();
            out.writeInt(currentLanguage);
            for (int i = 0; i < 6; i++) {
                out.writeInt(GameUi.statTargets[i]);
            }
            for (int i = 0; i < lockedAreas.length; i++) {
                out.writeBoolean(lockedAreas[i]);
            }
            out.writeInt(taskIndex);
            out.writeInt(taskProgress);
            out.writeUTF(ownTimer);
            for (int i = 0; i < descriptions.length; i++) {
                out.writeUTF(descriptions[i]);
                out.writeLong(dataTable[i][1]);
            }
            byte[] b = bytes.toByteArray();
            // The header offset is patched big-endian into bytes 4..7 over the placeholder.
            b[4] = (byte) (header >> 24);
            b[5] = (byte) (header >> 16);
            b[6] = (byte) (header >> 8);
            b[7] = (byte) header;
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(b, 0, b.length);
                } else {
                    // The first record added to a new store gets id 1, so the save always lives in
                    // record 1.
                    rs.setRecord(1, b, 0, b.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            log("save: " + e);
        }
    }

    /** Reads the save (b == null: from the record store into recordData); true when its version is ours. */
    static boolean readRecordVersion(byte[] b) {
        if (b == null) {
            recordData = null;
            try {
                RecordStore rs = RecordStore.openRecordStore(STORE, true);
                if (rs.getNumRecords() > 0) {
                    recordData = rs.getRecord(1);
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                log("load: " + e);
            }
            b = recordData;
        }
        return b != null && b.length >= 12 && readIntAt(b, 0) == SAVE_VERSION;
    }

    /** Writes the header block of a record (null: the one just read) into the game. */
    static void writeRecordHeader(byte[] b) {
        if (b == null) {
            b = recordData;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // Jumps to the header offset stored in bytes 4..7.
            in.skip(readIntAt(b, 4));
            currentLanguage = in.readInt();
            for (int i = 0; i < 6; i++) {
                GameUi.setStat(i, in.readInt());
                // Targets equal the stats, so stat counters start at their saved values rather
                // than animating towards them.
                GameUi.statTargets[i] = GameUi.stats[i];
            }
            for (int i = 0; i < lockedAreas.length; i++) {
                lockedAreas[i] = in.readBoolean();
            }
            taskIndex = in.readInt();
            taskProgress = in.readInt();
            ownTimer = in.readUTF();
            for (int i = 0; i < descriptions.length; i++) {
                descriptions[i] = in.readUTF();
                dataTable[i][1] = in.readLong();
            }
        } catch (Exception e) {
            // On a read error the fields read so far keep their new values and the rest stay as
            // they were.
            log("load header: " + e);
        }
    }

    /** Reads ints into an int[] (dims 1) or int[][] (dims 2) from offset off; returns the offset after. */
    static int readIntArray(Object array, int dims, byte[] b, int off) {
        if (dims == 1) {
            int[] a = (int[]) array;
            for (int i = 0; i < a.length; i++, off += 4) {
                a[i] = readIntAt(b, off);
            }
            return off;
        }
        int[][] a = (int[][]) array;
        for (int i = 0; i < a.length; i++) {
            off = readIntArray(a[i], 1, b, off);
        }
        return off;
    }

    static int readLongArray(long[] a, byte[] b, int off) {
        for (int i = 0; i < a.length; i++, off += 8) {
            // The low word is masked so its sign bit does not fill the high 32 bits.
            a[i] = ((long) readIntAt(b, off) << 32) | (readIntAt(b, off + 4) & 0xffffffffL);
        }
        return off;
    }

    // =========================================================================
    // Pause, exit
    // =========================================================================
    /** MIDlet.pauseApp: the loop and the sounds stop until startApp redraws the scene. */
    void pauseGame() {
        // Under lock, so no frame or tick is halfway through; paused stops both game updates and
        // repaints, and the save is forced.
        synchronized (lock) {
            paused = true;
            SoundEngine.silenceAll();
            markDirty(16);
            flushSave();
        }
    }

    /** MIDlet.destroyApp: saves and stops the threads and the sound. */
    static void stopGame() {
        // Saves even when nothing is dirty. The loop ends after its current frame; sound is
        // released only by the first call, since running is false afterwards.
        synchronized (lock) {
            markDirty(16);
            flushSave();
            boolean wasRunning = running;
            running = false;
            try {
                if (wasRunning) {
                    SoundEngine.release();
                }
            } catch (Exception e) {
                log("release: " + e);
            }
        }
    }

    /** Exit from the game menu: ends the MIDlet. */
    static void shutdown() {
        // Saves and stops before the MIDlet reports itself destroyed.
        stopGame();
        midlet.notifyDestroyed();
    }
}
