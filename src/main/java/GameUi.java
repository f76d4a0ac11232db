/**
 * Holds static state plus per-frame update and draw code for several village screens, while
 * instances serve only as small growable lists (the nearby list, floating messages and the event
 * queue). Redraw regions are collected and merged, storage buildings add progress to nearby
 * villagers and animals, and units land on random free grid cells. Three breeding slots run a
 * timed state machine driven from the breed screen, and stats animate toward targets whose surplus
 * in stat 1 becomes queued level-up events. One modal dialog dispatches on its text id. The init
 * methods must run before code that reads the arrays they create.
 */
public final class GameUi implements Commands {
    /**
     * Backing array of the list; null until the first allocate or add, and only the first
     * itemCount entries are in use.
     */
    private Object[] items;
    private int itemCount;
    /**
     * Scratch rectangle that GameScreen.spanX fills in drawProgressBar; tmpBounds holds the clip
     * saved there so it can be restored.
     */
    private static int[] bounds = new int[4];
    private static int[] tmpBounds = new int[4];
    private static int seed = 1998696835;
    public static boolean isLoaded = false;
    public static boolean isReady = false;
    public static boolean languageChosen = false;
    /**
     * Capacity of the dirty-rectangle arrays; addDirtyRect drops any rectangle past this many
     * until the count is reset.
     */
    public static final int maxItems = Config.totalRounds;
    /**
     * Number of dirty rectangles recorded since the last reset; indexes the parallel arrays below.
     */
    public static int count = 0;
    /**
     * Parallel arrays indexed by rectangle number, where valid stays true only while a rectangle
     * has not been merged into an earlier one.
     */
    private static int[] lefts;
    private static int[] tops;
    private static int[] rights;
    private static int[] bottoms;
    private static boolean[] valid;
    /**
     * List of GameObjects refilled by collectNearby and read by drawNearbyLabels.
     */
    public static GameUi nearby;
    /**
     * Only the first freeCount entries are live; the array is null outside a
     * buildFreeCells/clearFreeCells pair.
     */
    private static int[] freeCells;
    private static int freeCount;
    /**
     * Three rows of {state, item id}; the code uses states 0 to 4, and the id is -1 whenever a
     * slot holds nothing. timers holds the matching start times in milliseconds.
     */
    public static int[][] slots;
    public static long[] timers;
    /**
     * Indexed by the item-table row from indexOfItem (76 rows). looks holds a per-row appearance
     * override, where -1 means fall back to column 14 of the item table.
     */
    public static int[] ownedCounts;
    public static int[] looks;
    /**
     * Counts computed by countBreedable and shown on the breed screen labels 6 and 7.
     */
    private static int maturedCount;
    private static int breedableCount;
    /**
     * Slot index taken from the selection while browsing the breed screen, -1 before it is read.
     */
    public static int selected;
    /**
     * Which confirm button is highlighted on the breed prompt: true for button 2, false for button
     * 4.
     */
    public static boolean breedYesSelected = true;
    private static boolean isDialogOpen = false;
    private static boolean isSelecting = false;
    private static int confirmButton = 0;
    /**
     * Prompt kind on the breed screen: 0 pays to move a state-0 slot to state 1, 1 pays to move a
     * state-2 slot straight to state 3, 2 pays to restart state 3 from state 4, and 3 empties the
     * slot; -1 when no prompt.
     */
    private static int action;
    /**
     * Six displayed values, with statTargets holding the values they move toward. Index 0 is the
     * level, index 1 counts toward levelCost, and indices 2, 3 and 5 are spent as costs.
     */
    public static int[] stats;
    public static int[] statTargets;
    /**
     * Column 1 is the amount of stat 1 needed to leave that level; column 3 is the text id shown
     * on the level-up screen.
     */
    public static int[][] levelTable;
    public static int levelCost;
    /**
     * Set to 3000 whenever stat 1 rises, to -1 by resetLevelCost, and lowered by reduceCooldown.
     */
    public static int cooldown;
    private static int hoverButton;
    /**
     * Up to ten entries shown on the level-up screen: kind 0 points at an item-table row, 1 at a
     * building-table row and 2 at a move-table row.
     */
    private static int[] entryKinds;
    private static int[] entryIndexes;
    private static int entryCount;
    private static SoundEngine[] sprites;
    /**
     * 120 rows of nine ints: active flag, frame timer, sprite index, animation, frame, x, y, x
     * velocity and y velocity.
     */
    private static int[][] particles;
    private static int spawnTimer;
    private static GameUi messages;
    private static boolean hasMessages;
    /**
     * Object shown on the focus screen, with focusPartPositions holding eight part offsets
     * captured by openFocus.
     */
    private static GameObject focus;
    private static int focusId;
    private static int choice;
    private static int[] focusPartPositions;
    public static boolean yesSelected = false;
    /**
     * Button in layout 58 that is highlighted and acted on by the dialog.
     */
    private static int buttonId;
    /**
     * Type of the previous dialog; opening any other type after type 5 resets a group of
     * GameScreen fields.
     */
    private static int lastScreen;
    /**
     * Current dialog type, or -1 once closeDialog has run.
     */
    public static int screenType;
    private static int extraTextId;
    private static int actionId;
    private static int hintId;
    private static int noteId;
    /**
     * When non-null, replaces {%0} in the dialog's main text; set by checkNeighborTimer and
     * cleared by closeDialog.
     */
    private static String textArg;
    private static int[] args;
    public static boolean isActive = false;
    public static boolean isDone = false;
    /**
     * Snapshot written by saveDialog and read back by restoreDialog; only one snapshot is kept.
     */
    private static int savedScreen;
    private static int savedAction;
    private static int[] savedArgs;
    private static boolean hasSaved;
    private static boolean savedDone;
    private static int savedHint, savedNote, savedExtra;
    /**
     * FIFO of int arrays whose element 0 is the event type (0 for level-up with the new level in
     * element 1, 1 for an unlock with its target in element 1).
     */
    public static GameUi eventQueue;
    /**
     * Frames to wait after an event is taken from the queue before the next one may open.
     */
    public static int eventDelay;
    public static int lastLevel;
    private static int eventType;
    private static int[] eventData;
    public static boolean levelUpOpen;
    public static boolean eventOpen;
    public static boolean levelUpDone;
    private static int[] tmpBounds2 = new int[4];
    /**
     * Row maxIndex gives the unlock cost: column 1 in stat 3, column 2 in stat 2, and column 0 is
     * passed to mission callback 2.
     */
    public static int[][] costTable;
    /**
     * Unlock animation, positioned in world pixels; drawEffect converts it to screen space only
     * while rendering.
     */
    public static SoundEngine effect;
    /**
     * Unlock screen phase: 0 while the purchase menu is shown, 1 while the unlock animation plays.
     */
    public static int phase;
    public static int selectedItem;
    public static int maxIndex;
    /**
     * True until the unlock sound has played once the animation reaches cell 3.
     */
    private static boolean pendingSpawn;
    /**
     * Milliseconds counted by the weather code: toward a 54000 ms roll while clear, and toward
     * 35000 ms while snowing, after which no new flakes spawn.
     */
    private static int snowTimer;
    private static boolean snowing;
    /**
     * 60 rows created on demand, each using index 0 as active flag, 2 and 3 as position, 4 and 5
     * as velocity and 6 as the y where the flake stops.
     */
    private static int[][] snowflakes;
    private static int snowSpawnTimer;

    /**
     * Replaces any previous contents with an empty array of the given capacity.
     */
    private void allocate(int i) {
        this.items = new Object[i];
        this.itemCount = 0;
    }

    /**
     * The second argument is both the initial capacity and the growth step: a full list of 10
     * grows to 20 when add is called with 10, copying the live entries.
     */
    private void add(Object obj, int i) {
        if (this.items == null) {
            allocate(i);
        } else if (this.itemCount >= this.items.length) {
            Object[] objArr = new Object[this.items.length + i];
            for (int i3 = 0; i3 < this.itemCount; i3++) {
                objArr[i3] = this.items[i3];
            }
            this.items = objArr;
        }
        this.items[this.itemCount++] = obj;
    }

    /**
     * Only overwrites an existing entry; an index at or beyond itemCount is ignored, so set never
     * extends the list.
     */
    private void set(Object obj, int i) {
        if (this.itemCount > i) {
            this.items[i] = obj;
        }
    }

    /**
     * Drops the array entirely, so the next add reallocates it.
     */
    private void clear() {
        this.items = null;
        this.itemCount = 0;
    }

    public final int size() {
        return this.itemCount;
    }

    /**
     * A null array is ignored rather than raising an error.
     */
    public static void fillInts(int[] iArr, int i) {
        if (iArr == null) {
            return;
        }
        for (int i2 = 0; i2 < iArr.length; i2++) {
            iArr[i2] = i;
        }
    }

    public static void fillBooleans(boolean[] zArr, boolean z) {
        if (zArr == null) {
            return;
        }
        for (int i = 0; i < zArr.length; i++) {
            zArr[i] = z;
        }
    }

    /**
     * Returns a copy ten entries longer, or a new ten-entry array when given null; the caller must
     * keep the returned array.
     */
    public static int[] grow(int[] iArr) {
        if (iArr == null) {
            return new int[10];
        }
        int[] iArr2 = new int[iArr.length + 10];
        for (int i = 0; i < iArr.length; i++) {
            iArr2[i] = iArr[i];
        }
        return iArr2;
    }

    /**
     * Returns the index of the first non-null row whose element 0 equals the key, or -1 when none
     * matches.
     */
    public static int findRow(int[][] iArr, int i) {
        int length = iArr.length - 1;
        if (iArr != null) {
            for (int i4 = 0; i4 <= length; i4++) {
                if (iArr[i4] != null && iArr[i4][0] == i) {
                    return i4;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int encode(int i) {
        int i2 = seed;
        return i;
    }

    public static int decode(int i) {
        int i2 = seed;
        return i;
    }

    /**
     * Mode 1 maps one key per call to a Keys code (19 to 26, 3 or 10 to 23, 4 or 12 to 24, 5 or 11
     * to 25) and returns after the first match; mode 2 paints the list and, once a language is
     * chosen, rebuilds the screens and loads that language's strings.
     */
    public static void updateLanguageList(int i) {
        if (i == 1) {
            if (GameCanvas.wasKeyPressed(19)) {
                languageChosen = Keys.handleKey(26);
                return;
            } else if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
                languageChosen = Keys.handleKey(23);
                return;
            } else if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
                languageChosen = Keys.handleKey(24);
                return;
            } else if (GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(11)) {
                languageChosen = Keys.handleKey(25);
                return;
            }
        } else if (i == 2) {
            Keys.paint(GameCanvas.graphics);
            languageChosen = Keys.handleKey(0);
            if (languageChosen) {
                // Screens and menu banks must exist before loadStrings fills them for the chosen
                // language.
                GameScreen.initScreens();
                GameScreen.allocateMenuBanks();
                GameScreen.loadStrings(GameScreen.currentLanguage);
            }
        }
    }

    /**
     * Sets the shown text to string 252 when the list is visible, then returns to the village,
     * frees the menu banks and clears held keys so the closing keypress is not seen again.
     */
    public static void closeLanguageList() {
        if (Keys.isShown()) {
            Keys.setText(GameScreen.getText(252));
        }
        languageChosen = false;
        GameScreen.changeState(GameScreen.ST_VILLAGE);
        GameScreen.releaseMenuBanks();
        GameCanvas.resetKeys();
    }

    /**
     * Allocates the parallel rectangle arrays at maxItems entries and empties the list.
     */
    public static void initDirtyRects() {
        lefts = new int[maxItems];
        tops = new int[maxItems];
        rights = new int[maxItems];
        bottoms = new int[maxItems];
        valid = new boolean[maxItems];
        count = 0;
    }

    /**
     * Keeps the arrays and only forgets the recorded rectangles.
     */
    public static void resetDirtyRects() {
        count = 0;
    }

    public static void freeDirtyRects() {
        lefts = null;
        tops = null;
        rights = null;
        bottoms = null;
        valid = null;
        count = 0;
    }

    /**
     * Records the screen box of the object's current frame: its frame bounds offset by the
     * object's position, so x=100 with bounds x -8 and width 16 gives left 92 and right 108.
     */
    public static void addDirtyRect(GameObject oVar) {
        TiledMapLayer tiledMapLayer;
        int i;
        // Objects without a loaded sprite or with a negative frame have nothing drawn, so no
        // region is recorded.
        if ((tiledMapLayer = GameScreen.sprites[oVar.spriteIndex]) == null || (i = oVar.frame) == -1) {
            return;
        }
        if (i < 0) {
            return;
        }
        int i3 = oVar.x;
        int i4 = oVar.y;
        int i5 = i3 + tiledMapLayer.getBoundsX(i);
        int i6 = i4 + tiledMapLayer.getBoundsY(i);
        int i7 = i5 + tiledMapLayer.getBoundsWidth(i);
        int i8 = i6 + tiledMapLayer.getBoundsHeight(i);
        // A null flag array means the arrays were freed or never made; they are created on first
        // use.
        if (valid == null) {
            initDirtyRects();
        }
        // Past capacity the rectangle is dropped with no error.
        if (count < maxItems) {
            lefts[count] = i5;
            tops[count] = i6;
            rights[count] = i7;
            bottoms[count] = i8;
            valid[count] = true;
            count++;
        }
    }

    /**
     * Each still-valid rectangle absorbs every later valid rectangle that intersects it, growing
     * as it goes and marking absorbed ones invalid, then the union is invalidated on each layer.
     * Count and flags are left as they are, so resetDirtyRects starts the next batch.
     */
    public static void flushDirtyRects() {
        try {
            for (int i = 0; i < count; i++) {
                if (valid[i]) {
                    int i2 = lefts[i];
                    int i3 = tops[i];
                    int i4 = rights[i];
                    int i5 = bottoms[i];
                    for (int i6 = i + 1; i6 < count; i6++) {
                        if (valid[i6]) {
                            int i7 = lefts[i6];
                            int i8 = tops[i6];
                            int i9 = rights[i6];
                            int i10 = bottoms[i6];
                            // The test uses the box as grown so far, so one rectangle can pull in
                            // a chain of overlapping ones.
                            if (GameCanvas.intersects(i2, i3, i4, i5, i7, i8, i9, i10)) {
                                if (i7 < i2) {
                                    i2 = i7;
                                }
                                if (i8 < i3) {
                                    i3 = i8;
                                }
                                if (i9 > i4) {
                                    i4 = i9;
                                }
                                if (i10 > i5) {
                                    i5 = i10;
                                }
                                valid[i6] = false;
                            }
                        }
                    }
                    // Empty or inverted boxes are not sent to the layers.
                    if (i4 > i2 && i5 > i3) {
                        for (int i11 = 0; i11 < GameScreen.layerCount; i11++) {
                            SoundEngine.invalidateRect(i11, i2, i3, i4 - i2, i5 - i3);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Formats milliseconds as zero-padded HH:MM:SS, so 3723000 gives 01:02:03. Hours do not wrap
     * at 24: 90000000 gives 25:00:00, and 100 or more hours print three digits.
     */
    public static String formatTime(long j) {
        String str = "";
        int j2 = (int) (j / 1000L / 60L / 60L);
        int j3 = (int) (j / 1000L / 60L % 60L);
        int j4 = (int) (j / 1000L % 60L);
        if (j2 < 10) {
            str = new StringBuffer().append(str).append("0").append(j2).append(":").toString();
        } else {
            str = new StringBuffer().append(str).append(j2).append(":").toString();
        }
        if (j3 < 10) {
            str = new StringBuffer().append(str).append("0").append(j3).append(":").toString();
        } else {
            str = new StringBuffer().append(str).append(j3).append(":").toString();
        }
        if (j4 < 10) {
            str = new StringBuffer().append(str).append("0").append(j4).toString();
        } else {
            str = new StringBuffer().append(str).append(j4).toString();
        }
        return str;
    }

    /**
     * Clears the progress of every villager and animal in bucket 2 first, then lets each eligible
     * building in bucket 3 add its storage to them; clearing first keeps a second call from
     * counting storage twice.
     */
    public static void recomputeProgress() {
        for (GameObject oVar = GameObject.bucketHead(2); oVar != null; oVar = oVar.nextObj) {
            if (oVar.isAnimal() || oVar.isVillager()) {
                oVar.resetProgress();
            }
        }
        for (GameObject oVar2 = GameObject.bucketHead(3); oVar2 != null; oVar2 = oVar2.nextObj) {
            // Buildings carrying flag 262144 or lying outside an open area contribute nothing.
            if (!oVar2.hasFlag(262144) && oVar2.isInOpenArea()) {
                applyStorage(oVar2, true);
            }
        }
    }

    /**
     * Recomputes one villager or animal the same way recomputeProgress would, adding the storage
     * of each eligible building whose widened footprint it overlaps.
     */
    public static void refreshProgress(GameObject oVar) {
        if (oVar == null) {
            return;
        }
        if (oVar.isVillager() || oVar.isAnimal()) {
            oVar.resetProgress();
            for (GameObject oVar2 = GameObject.bucketHead(3); oVar2 != null; oVar2 = oVar2.nextObj) {
                // The footprint is widened by three tiles on each side: a 2x2 building at tile
                // (10,10) checks the 8x8 box starting at (7,7).
                if (!oVar2.hasFlag(262144) && oVar2.isInOpenArea() && oVar.overlaps(oVar2.tileX - 3, oVar2.tileY - 3, oVar2.tileW + 6, oVar2.tileH + 6)) {
                    oVar.addProgress(oVar2.getStorage());
                }
            }
        }
    }

    /**
     * Adds a building's storage to every villager or animal inside its widened footprint, or
     * subtracts it when z is false, so one building can be added or removed without a full
     * recompute.
     */
    public static void applyStorage(GameObject oVar, boolean z) {
        int i = oVar.getStorage();
        if (!z) {
            i = -i;
        }
        int i2 = oVar.tileX - 3;
        int i3 = oVar.tileY - 3;
        int i4 = oVar.tileW + 6;
        int i5 = oVar.tileH + 6;
        for (GameObject oVar3 = GameObject.bucketHeads[2]; oVar3 != null; oVar3 = oVar3.nextObj) {
            if ((oVar3.isVillager() || oVar3.isAnimal()) && oVar3.overlaps(i2, i3, i4, i5)) {
                oVar3.addProgress(i);
            }
        }
    }

    /**
     * Starts the nearby list with room for ten objects.
     */
    public static void initNearby() {
        nearby = new GameUi();
        nearby.allocate(10);
    }

    public static void freeNearby() {
        if (nearby != null) {
            nearby.clear();
            nearby = null;
        }
    }

    /**
     * Refills the nearby list with villagers and animals inside the same three-tile margin around
     * the given object, leaving out those for which producesNothing is true.
     */
    public static void collectNearby(GameObject oVar) {
        int i0 = oVar.tileX - 3;
        int i = oVar.tileY - 3;
        int i2 = oVar.tileW + 6;
        int i3 = oVar.tileH + 6;
        if (nearby == null) {
            initNearby();
        }
        // Resetting the count keeps the array, so old references past the count stay until
        // overwritten.
        nearby.itemCount = 0;
        for (GameObject oVar3 = GameObject.bucketHeads[2]; oVar3 != null; oVar3 = oVar3.nextObj) {
            if ((oVar3.isVillager() || oVar3.isAnimal()) && oVar3.overlaps(i0, i, i2, i3) && !oVar3.producesNothing()) {
                nearby.add(oVar3, 10);
            }
        }
    }

    /**
     * Needs collectNearby to have run first, since nearby is read without a null check; each label
     * is text 3216 with {%0} replaced by the object's progress, drawn at its label point on
     * screen.
     */
    public static void drawNearbyLabels() {
        int i = nearby.itemCount;
        for (int i2 = 0; i2 < i; i2++) {
            GameObject oVar = (GameObject) nearby.items[i2];
            if (oVar != null) {
                int progress = oVar.getProgress();
                oVar.updateScreenPos();
                int i3 = oVar.labelPos[0] + oVar.screenX;
                int i4 = oVar.labelPos[1] + oVar.screenY;
                String str = GameScreen.replaceFirst(GameScreen.getText(3216), "{%0}", GameScreen.formatNumber(progress));
                GameScreen.drawLabelOffset(GameCanvas.graphics, str, 7, 0, i3, i4);
            }
        }
    }

    private static void clearFreeCells() {
        freeCount = 0;
        freeCells = null;
    }

    // Free cells are stored as x * 10000 + y.
    private static void buildFreeCells() {
        // Sized to the whole grid so every cell fits; cells are scanned row by row, and any cell
        // for which hasPhysicsFlag(x, y, 79) is true is left out. The packing needs the grid
        // height to stay below 10000.
        freeCells = new int[GameScreen.getGridWidth() * GameScreen.getGridHeight()];
        freeCount = 0;
        for (int i = 0; i < GameScreen.getGridHeight(); i++) {
            for (int i2 = 0; i2 < GameScreen.getGridWidth(); i2++) {
                if (!GameScreen.hasPhysicsFlag(i2, i, 79)) {
                    freeCells[freeCount++] = (i2 * 10000) + i;
                }
            }
        }
    }

    /**
     * Swaps the last live cell into the removed position, so removal is constant time and the list
     * order is not kept.
     */
    private static void removeFreeCell(int i) {
        freeCells[i] = freeCells[freeCount - 1];
        freeCount--;
    }

    /**
     * One free-cell list serves all eight reward rows, and each spawn removes the cell it used, so
     * no two rewards share a cell. Column 4 of a row names the unlock it needs, with a negative
     * value meaning none.
     */
    public static void spawnRewards() {
        buildFreeCells();
        GameScreen.clearRewardCreatures();
        for (int i = 0; i < 8; i++) {
            boolean z = true;
            int i2 = GameScreen.rewardTable[i][4];
            if (i2 >= 0) {
                z = GameScreen.isUnlocked(i2);
            }
            if (z && freeCount > 0) {
                spawnUnit(GameScreen.rewardTable[i][0], false);
            }
        }
        clearFreeCells();
    }

    /**
     * With z true the method builds and clears its own free-cell list; with z false it uses and
     * consumes the caller's. Returns null when no free cell remains.
     */
    private static GameObject spawnUnit(int i, boolean z) {
        if (z) {
            buildFreeCells();
        }
        if (freeCount <= 0) {
            return null;
        }
        int b = GameCanvas.randomInt(0, freeCount);
        int i2 = freeCells[b] / 10000;
        int i3 = freeCells[b] % 10000;
        GameObject x = Creature.create(i);
        // In the tutorial the first reward creature is placed three tiles left of and five below
        // the object named by GameScreen.levelTable[51][0], yet a random cell is still consumed.
        if (GameScreen.isTutorial() && i == GameScreen.rewardTable[0][0]) {
            GameObject oVar = GameObject.findInAnyBucket(GameScreen.levelTable[51][0]);
            x.setTile(oVar.tileX - 3, oVar.tileY + 5);
        } else {
            x.setTile(i2, i3);
        }
        x.alignToTileEdge();
        removeFreeCell(b);
        if (z) {
            clearFreeCells();
        }
        return x;
    }

    /**
     * For each reward row unlocked by the given id whose creature is not found in bucket 4, spawns
     * it with a freshly built cell list.
     */
    public static void spawnMissing(int i) {
        for (int i2 = 0; i2 < 8; i2++) {
            if (GameScreen.rewardTable[i2][4] == i && GameObject.findInBucket(GameScreen.rewardTable[i2][0], 4) == null) {
                spawnUnit(GameScreen.rewardTable[i2][0], true);
            }
        }
    }

    /**
     * Moves the creature to a random free cell and starts it standing. With z true the list is
     * built and discarded here; with z false the caller's list loses the cell so later placements
     * avoid it.
     */
    public static void placeRandomly(Creature pVar, boolean z) {
        if (z) {
            buildFreeCells();
        }
        if (freeCount > 0) {
            int b = GameCanvas.randomInt(0, freeCount);
            pVar.setTile(freeCells[b] / 10000, freeCells[b] % 10000);
            pVar.alignToTileEdge();
            pVar.startStanding();
            if (!z) {
                removeFreeCell(b);
            }
        }
        if (z) {
            clearFreeCells();
        }
    }

    /**
     * Loads resource data from "/7" before scanning for free cells, then creates the start object
     * on a random cell, points the cursor and startObject at it, and gives it storage 5 when z is
     * false. Nothing is created when no cell is free.
     */
    public static void spawnStartUnit(boolean z) {
        GameCanvas.openResource("/7");
        GameScreen.loadResourceData();
        GameCanvas.closeResource();
        buildFreeCells();
        if (freeCount > 0) {
            GameObject createSimple = GameObject.createSimple(z);
            int b = GameCanvas.randomInt(0, freeCount);
            createSimple.setTile(freeCells[b] / 10000, freeCells[b] % 10000);
            createSimple.alignToTileEdge();
            createSimple.updateLabelPos();
            if (!z) {
                createSimple.storage = 5;
            }
            GameScreen.cursorX = createSimple.x;
            GameScreen.cursorY = createSimple.y;
            GameScreen.startObject = createSimple;
        }
        clearFreeCells();
    }

    /**
     * Walks every object and moves each snow or decor object overlapping the rectangle to its own
     * random free cell; such objects must be Creatures because of the cast.
     */
    public static void relocateInRect(int i, int i2, int i3, int i4) {
        buildFreeCells();
        GameObject oVar = null;
        GameObject.resetIterator();
        while (!GameObject.isIteratorDone()) {
            oVar = GameObject.nextMatching(-1);
            if (oVar != null && (oVar.isSnow() || oVar.isDecor()) && oVar.overlaps(i, i2, i3, i4)) {
                placeRandomly((Creature) oVar, false);
            }
        }
        clearFreeCells();
    }

    /**
     * Slot 0 starts in state 1 and the others in state 0, all holding no item.
     */
    public static void initSlots() {
        slots = new int[3][2];
        timers = new long[3];
        slots[0][0] = 1;
        for (int i = 0; i < 3; i++) {
            slots[i][1] = -1;
        }
    }

    public static void resetSlot(int i) {
        slots[i][0] = 1;
        slots[i][1] = -1;
    }

    public static int getSlotState(int i) {
        return slots[i][0];
    }

    /**
     * Moving a slot to state 1 also clears its item id.
     */
    private static void setSlotState(int i, int i2) {
        slots[i][0] = i2;
        if (i2 == 1) {
            slots[i][1] = -1;
        }
    }

    /**
     * Returns the slot holding the given item id in any state, or -1.
     */
    public static int findSlot(int i) {
        for (int i2 = 0; i2 < 3; i2++) {
            if (slots[i2][1] == i) {
                return i2;
            }
        }
        return -1;
    }

    /**
     * Returns the first slot in state 1, or -1 when none is.
     */
    public static int findFreeSlot() {
        for (int i = 0; i < 3; i++) {
            if (slots[i][0] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the item sits in a slot in state 2, 3 or 4, which keeps countBreedable from
     * offering it again.
     */
    public static boolean isSlotBusy(int i) {
        for (int i2 = 0; i2 < 3; i2++) {
            if (slots[i2][1] == i && (slots[i2][0] == 2 || slots[i2][0] == 3 || slots[i2][0] == 4)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the item in the slot in state 2 and stamps the start time; a negative index, such as -1
     * from findFreeSlot, is ignored.
     */
    public static void startSlot(int i, int i2) {
        if (i < 0) {
            return;
        }
        slots[i][0] = 2;
        slots[i][1] = i2;
        timers[i] = GameScreen.currentTime();
    }

    /**
     * Same as startSlot but for state 3, restarting the timer from now.
     */
    private static void startCooldown(int i, int i2) {
        if (i < 0) {
            return;
        }
        slots[i][0] = 3;
        slots[i][1] = i2;
        timers[i] = GameScreen.currentTime();
    }

    /**
     * Returns breed time left in milliseconds, clamped at zero, or -1 for an empty slot. With
     * column 5 at 30 the duration is 180000 ms; started at t and read at t+60000 it gives 120000.
     * In the tutorial the full duration is always returned.
     */
    public static long getSlotRemaining(int i) {
        if (slots[i][1] != -1) {
            long duration = getBreedDuration(slots[i][1]);
            long currentTime = GameScreen.currentTime();
            long j = (timers[i] + duration) - currentTime;
            if (GameScreen.isTutorial()) {
                j = duration;
            }
            if (j < 0) {
                j = 0;
            }
            return j;
        }
        return -1L;
    }

    /**
     * Same as getSlotRemaining but using column 7 of the item table; column 7 at 50 gives 300000
     * ms.
     */
    private static long getCooldownRemaining(int i) {
        if (slots[i][1] != -1) {
            int index = GameScreen.indexOfItem(slots[i][1]);
            long j3 = GameScreen.itemTable[index][7] * 60L * 1000L / 10L;
            long currentTime = GameScreen.currentTime();
            long j4 = (timers[i] + j3) - currentTime;
            if (j4 < 0) {
                j4 = 0;
            }
            if (GameScreen.isTutorial()) {
                j4 = j3;
            }
            return j4;
        }
        return -1L;
    }

    /**
     * Only runs in the first village. A state-2 slot past its breed time moves to state 3 with a
     * fresh cooldown timer, and a state-3 slot whose cooldown reads zero moves to state 4 with
     * sound 64.
     */
    public static void updateSlots() {
        if (!GameScreen.isFirstVillage()) {
            return;
        }
        long currentTime = GameScreen.currentTime();
        for (int i = 0; i < slots.length; i++) {
            int state = getSlotState(i);
            if (state == 2) {
                long duration = getBreedDuration(slots[i][1]);
                if (currentTime - timers[i] > duration) {
                    timers[i] = currentTime - timers[i] - duration;
                    slots[i][0] = 3;
                    startCooldown(i, slots[i][1]);
                }
            } else if (state == 3 && getCooldownRemaining(i) == 0) {
                GameScreen.playSound(64);
                setSlotState(i, 4);
            }
        }
    }

    /**
     * 76 rows, matching the item table rows indexOfItem returns; looks start at -1 so getLook
     * falls back to the table default.
     */
    public static void initOwnedCounts() {
        ownedCounts = new int[76];
        looks = new int[76];
        fillInts(looks, -1);
    }

    /**
     * Column 5 counts tenths of a minute: value times 60000 over 10 is 6000 ms per unit, so 25
     * gives 150000 ms. The long literal keeps the product from overflowing int.
     */
    private static long getBreedDuration(int i) {
        int index = GameScreen.indexOfItem(i);
        return GameScreen.itemTable[index][5] * 60L * 1000L / 10L;
    }

    /**
     * indexOfItem must return a valid row, or the array access fails.
     */
    public static void addOwned(int i) {
        int index = GameScreen.indexOfItem(i);
        ownedCounts[index]++;
    }

    public static void setOwned(int i) {
        ownedCounts[GameScreen.indexOfItem(i)] = 1;
    }

    public static int getOwnedCount(int i) {
        return ownedCounts[GameScreen.indexOfItem(i)];
    }

    /**
     * Returns the override from looks when set, otherwise column 14 of the item's row.
     */
    public static int getLook(int i) {
        int index = GameScreen.indexOfItem(i);
        int i2 = looks[index];
        if (i2 < 0) {
            i2 = GameScreen.itemTable[index][14];
        }
        return i2;
    }

    /**
     * Draws tile i2 fully, then tile i3 clipped to i6 percent of the bar's width, so a span of 80
     * at 25 percent shows 20 pixels. A negative percentage draws nothing and zero draws only the
     * background.
     */
    public static void drawProgressBar(int i, int i2, int i3, int i4, int i5, int i6) {
        if (i6 < 0) {
            return;
        }
        if (i6 == 0) {
            GameScreen.drawTile(GameCanvas.graphics, i, i2, false, i4, i5);
            return;
        }
        // spanX fills bounds, which the clip rectangle below reads, so it must run first.
        int spanX = (GameScreen.spanX(bounds, i, i3) * i6) / 100;
        GameScreen.drawTile(GameCanvas.graphics, i, i2, false, i4, i5);
        // The current clip is saved before narrowing and restored afterwards so later drawing is
        // not cut off.
        GameScreen.getClipRect(GameCanvas.graphics, tmpBounds);
        GameCanvas.setClip(GameCanvas.graphics, bounds[0] + i4, bounds[1] + i5, spanX, bounds[3] - bounds[1]);
        GameScreen.drawTile(GameCanvas.graphics, i, i3, false, i4, i5);
        GameScreen.setClipRect(GameCanvas.graphics, tmpBounds);
    }

    /**
     * Resets the breed screen to a three-entry selection on slot 0, with yes preselected only in
     * the tutorial, and closes any prompt.
     */
    public static void openBreedScreen() {
        GameScreen.initSelection(3, 3, 1);
        GameScreen.selectionIndex = 0;
        if (GameScreen.isTutorial()) {
            breedYesSelected = true;
        } else {
            breedYesSelected = false;
        }
        countBreedable();
        isSelecting = false;
        action = -1;
    }

    public static void openNotice() {
        isDialogOpen = true;
        GameScreen.changeState(GameScreen.ST_BREED);
    }

    public static void closeNotice() {
        isDialogOpen = false;
    }

    /**
     * True when any row of cellTable has the id in column 0; a null or empty table gives false.
     */
    public static boolean isInCells(int i) {
        if (GameScreen.cellTable == null || GameScreen.cellTable.length <= 0) {
            return false;
        }
        for (int i2 = 0; i2 < GameScreen.cellTable.length; i2++) {
            if (GameScreen.cellTable[i2][0] == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows owned four or more times count as matured; rows owned two or three times count as
     * breedable only if they are neither in cellTable nor busy in a slot. Counts 5, 3 (free) and 1
     * give one matured and one breedable.
     */
    private static void countBreedable() {
        maturedCount = 0;
        breedableCount = 0;
        for (int i = 0; i < ownedCounts.length; i++) {
            if (ownedCounts[i] >= 4) {
                maturedCount++;
            } else if (ownedCounts[i] >= 2 && !isInCells(GameScreen.itemTable[i][0]) && !isSlotBusy(GameScreen.itemTable[i][0])) {
                breedableCount++;
            }
        }
    }

    /**
     * Handles one of three modes in priority order (notice, confirm prompt, browsing), then
     * advances every slot timer. Always returns false.
     */
    public static boolean updateBreedScreen() {
        countBreedable();
        if (isDialogOpen) {
            // The notice closes on key 11 or 5.
            int h = GameCanvas.readKey();
            if (h == 11 || h == 5) {
                isDialogOpen = false;
                GameScreen.playSound(83);
            }
        } else if (isSelecting) {
            if (isSelecting) {
                int h2 = GameCanvas.readKey();
                // Direction keys swap yes and no, except in the tutorial where yes stays fixed.
                if (!GameScreen.isTutorial() && (h2 == 10 || h2 == 12 || h2 == 3 || h2 == 4)) {
                    breedYesSelected = !breedYesSelected;
                    GameScreen.playSound(90);
                }
                // The active tab mirrors the chosen button so the drawing code highlights the same
                // one.
                if (breedYesSelected) {
                    GameScreen.activeTab = 2;
                } else {
                    GameScreen.activeTab = 4;
                }
                confirmButton = GameScreen.activeTab;
                if (GameScreen.activeTab != -1 && (h2 == 11 || h2 == 5)) {
                    switch (GameScreen.activeTab) {
                        case 2: {
                            int i = 72;
                            if (action == 0) {
                                int cost = getActionCost();
                                // A failed charge leaves the balance untouched; requestStat then
                                // offers the shortfall and the failure sound 74 replaces 67.
                                if (!changeStat(2, -cost)) {
                                    requestStat(2, 2, cost);
                                    i = 74;
                                } else {
                                    i = 67;
                                    setSlotState(selected, 1);
                                }
                            } else if (action == 1) {
                                int cost2 = getActionCost();
                                if (!changeStat(2, -cost2)) {
                                    requestStat(2, 2, cost2);
                                    i = 74;
                                } else {
                                    i = 67;
                                    setSlotState(selected, 3);
                                    startCooldown(selected, slots[selected][1]);
                                    // Only this action marks the save dirty and flushes it at
                                    // once.
                                    GameScreen.markDirty(16);
                                    GameScreen.flushSave();
                                }
                            } else if (action == 2) {
                                int cost3 = getActionCost();
                                if (!changeStat(2, -cost3)) {
                                    requestStat(2, 2, cost3);
                                    i = 74;
                                } else {
                                    i = 67;
                                    GameScreen.playSound(62);
                                    setSlotState(selected, 3);
                                    startCooldown(selected, slots[selected][1]);
                                }
                            } else if (action == 3) {
                                GameScreen.playSound(61);
                                GameObject findInAnyBucket = GameObject.findInAnyBucket(slots[selected][1]);
                                setSlotState(selected, 1);
                                if (findInAnyBucket != null) {
                                    findInAnyBucket.clearFlag(64);
                                    findInAnyBucket.setMode(-1);
                                }
                            }
                            // The prompt closes after yes whatever the outcome of the charge.
                            isSelecting = false;
                            if (i >= 0) {
                                GameScreen.playSound(i);
                            }
                            break;
                        }
                        // Outside the tutorial, no on action 2 turns into the action 3 prompt
                        // instead of closing; any other no closes it. In the tutorial no leaves
                        // the prompt open.
                        case 4:
                            GameScreen.playSound(65);
                            if (!GameScreen.isTutorial()) {
                                if (action == 2) {
                                    action = 3;
                                    break;
                                }
                                isSelecting = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            // Browsing: the three-entry selection is rebuilt if another screen changed it, and the
            // tutorial keeps the cursor fixed.
            selected = -1;
            GameScreen.activeTab = GameScreen.pickButton(33, 17, 17);
            if (GameScreen.selectionCount != 3) {
                GameScreen.initSelection(3, 3, 1);
                GameScreen.selectionIndex = 0;
            }
            if (!GameScreen.isTutorial()) {
                GameScreen.moveSelection();
            }
            selected = GameScreen.selectionIndex;
            // Any tab other than the close button 17 is treated as the slot button 11.
            if (GameScreen.activeTab != 17) {
                GameScreen.activeTab = 11;
            }
            int h3 = GameCanvas.readKey();
            // Key 19 leaves to the village, except in the tutorial.
            if (h3 == 19 && !GameScreen.isTutorial()) {
                GameScreen.playSound(65);
                GameScreen.changeState(GameScreen.ST_VILLAGE);
            }
            if (h3 == 11 || h3 == 5 || h3 == 18) {
                // In the tutorial only the slot button responds.
                if (GameScreen.isTutorial() && GameScreen.activeTab != 11) {
                    return false;
                }
                int i2 = 83;
                switch (GameScreen.activeTab) {
                    case 11: {
                        int i3 = selected;
                        int state = slots[i3][0];
                        if (GameScreen.isTutorial() && state == 0) {
                            GameScreen.playSound(65);
                            return false;
                        }
                        // Slot state picks the response: 0 opens prompt 0, 1 opens the pick list
                        // or notice 3236 when nothing is breedable, 2 opens prompt 1, 3 jumps the
                        // view to the slot's object or shows notice 3436, and 4 opens prompt 2.
                        switch (state) {
                            case 0:
                                action = 0;
                                isSelecting = true;
                                break;
                            case 1:
                                if (breedableCount <= 0) {
                                    i2 = 65;
                                    pushDialogRaw(0, 3236, null);
                                    break;
                                }
                                GameScreen.activeDialog2 = true;
                                GameScreen.setListMode(1);
                                GameScreen.changeState(GameScreen.ST_PICK);
                                break;
                            case 2:
                                action = 1;
                                isSelecting = true;
                                break;
                            case 3: {
                                int i4 = selected;
                                GameObject findInBucket = GameObject.findInBucket(slots[i4][1], 2);
                                if (findInBucket != null) {
                                    GameScreen.activeDialog = findInBucket;
                                    GameScreen.playSound(66);
                                    GameScreen.activeDialog.highlight();
                                    // The object's base point fills cursorPosition, which the view
                                    // then glides to over 150 units.
                                    GameScreen.activeDialog.getBasePoint(GameScreen.cursorPosition);
                                    GameScreen.glideViewTo(150, GameScreen.cursorPosition[0], GameScreen.cursorPosition[1]);
                                    GameScreen.moveCursorTo(GameScreen.activeDialog);
                                    GameScreen.changeState(GameScreen.ST_FOUND);
                                    GameScreen.lastUpdateTime = System.currentTimeMillis();
                                    break;
                                }
                                pushDialogRaw(8, 3436, null);
                                break;
                            }
                            case 4:
                                action = 2;
                                isSelecting = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 17:
                        i2 = 65;
                        if (GameScreen.countA == 4 && GameScreen.activeVillage == 1) {
                            GameScreen.changeState(GameScreen.countA);
                            break;
                        }
                        GameScreen.changeState(GameScreen.ST_VILLAGE);
                        break;
                    default:
                        break;
                }
                if (i2 >= 0) {
                    GameScreen.playSound(i2);
                }
                GameScreen.activeTab = -1;
            }
        }
        // Runs whatever the mode, and unlike updateSlots is not limited to the first village:
        // finished breeding goes to state 3, finished cooldown to state 4, each with sound 64.
        for (int i5 = 0; i5 < slots.length; i5++) {
            int state2 = getSlotState(i5);
            if (state2 == 2) {
                if (getSlotRemaining(i5) <= 0) {
                    GameScreen.playSound(64);
                    setSlotState(i5, 3);
                    startCooldown(i5, slots[i5][1]);
                }
            } else if (state2 == 3 && getCooldownRemaining(i5) <= 0) {
                GameScreen.playSound(64);
                setSlotState(i5, 4);
            }
        }
        return false;
    }

    /**
     * Draws layout 33 once, skipping elements 9 to 12, then draws elements 9 to 14 for each slot,
     * then the prompt, tutorial pointer and notice overlays. The low 16 bits of an element's first
     * field give its kind: 3 label, 2 tile, 1 button.
     */
    public static void drawBreedScreen() {
        for (int i2 = 0; i2 < 19; i2++) {
            if (i2 < 9 || i2 > 12) {
                if ((GameScreen.uiLayout[33][i2][0] & 65535) == 3) {
                    String str = null;
                    switch (i2) {
                        case 6:
                            str = GameScreen.replaceFirstWithInt(GameScreen.getTileText(33, i2), "{%0}", maturedCount);
                            break;
                        case 7:
                            str = GameScreen.replaceFirstWithInt(GameScreen.getTileText(33, i2), "{%0}", breedableCount);
                            break;
                        default:
                            break;
                    }
                    GameScreen.drawLabelOffset(GameCanvas.graphics, str, 33, i2, 0, 0);
                } else if ((GameScreen.uiLayout[33][i2][0] & 65535) == 2) {
                    GameScreen.drawTile(GameCanvas.graphics, 33, i2, false, 0, 0);
                } else if ((GameScreen.uiLayout[33][i2][0] & 65535) == 1 && (i2 != 17 || !GameScreen.isTutorial())) {
                    GameScreen.drawTileOverlay(GameCanvas.graphics, 33, i2, GameScreen.activeTab == i2, false, 0, 0);
                }
            }
        }
        for (int i3 = 0; i3 < 3; i3++) {
            int i4 = i3;
            int state = slots[i3][0];
            // Each slot column is shifted 74 pixels right, so slot 2 draws at 148.
            int i5 = i4 * 74;
            for (int i6 = 9; i6 <= 14; i6++) {
                if ((GameScreen.uiLayout[33][i6][0] & 65535) == 3) {
                    String str2 = null;
                    switch (i6) {
                        case 12:
                            if (state == 0) {
                                str2 = GameScreen.getText(3223);
                                break;
                            } else if (state == 1) {
                                str2 = GameScreen.getText(3222);
                                break;
                            } else if (state == 2) {
                                str2 = GameScreen.getText(3225);
                                break;
                            } else if (state == 3) {
                                str2 = GameScreen.getText(3224);
                                break;
                            } else if (state == 4) {
                                str2 = GameScreen.getText(3226);
                                break;
                            } else {
                                break;
                            }
                        case 13:
                            if (state == 2) {
                                // State 2 shows the breed time left and state 3 the cooldown left;
                                // other states skip the timer label through continue.
                                str2 = formatTime(getSlotRemaining(i4));
                                break;
                            } else if (state == 3) {
                                long remaining = getCooldownRemaining(i4);
                                if (remaining == 0) {
                                    // Sound 64 plays on each drawn frame while the cooldown reads
                                    // zero.
                                    GameScreen.playSound(64);
                                }
                                str2 = formatTime(remaining);
                                break;
                            } else {
                                continue;
                            }
                        case 14:
                            if (state == 2 || state == 3 || state == 4) {
                                int i7 = slots[i4][1];
                                int i8 = 0;
                                while (true) {
                                    if (i8 >= GameScreen.itemTable.length) {
                                        break;
                                    } else if (GameScreen.itemTable[i8][0] == i7) {
                                        str2 = GameScreen.getText(GameScreen.itemTable[i8][15]);
                                        break;
                                    } else {
                                        i8++;
                                    }
                                }
                            } else {
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    if (i6 == 13) {
                        // focusIndex holds the slot index only while its timer label is drawn and
                        // goes back to -1 afterwards.
                        GameScreen.focusIndex = i4;
                    }
                    GameScreen.drawLabelOffset(GameCanvas.graphics, str2, 33, i6, i5, 0);
                    if (i6 == 13) {
                        GameScreen.focusIndex = -1;
                    }
                } else if ((GameScreen.uiLayout[33][i6][0] & 65535) == 2) {
                    // Element 10 shows a state graphic by setting field 7 to 37, 36, 35 or 34
                    // before it is drawn.
                    if (i6 == 10) {
                        if (state == 2) {
                            GameScreen.setTileField(33, i6, 7, 37);
                        } else if (state == 3) {
                            GameScreen.setTileField(33, i6, 7, 36);
                        } else if (state == 4) {
                            GameScreen.setTileField(33, i6, 7, 35);
                        } else {
                            GameScreen.setTileField(33, i6, 7, 34);
                        }
                    } else if (i6 == 9 && state == 0) {
                        GameScreen.drawTile(GameCanvas.graphics, 33, 15, false, i5, 0);
                        continue;
                    }
                    GameScreen.drawTile(GameCanvas.graphics, 33, i6, false, i5, 0);
                } else if ((GameScreen.uiLayout[33][i6][0] & 65535) == 1) {
                    // The slot is highlighted when it is selected with tab 11, or every slot is
                    // when tab 16 is active.
                    boolean z = selected == i4 && GameScreen.activeTab == 11 || GameScreen.activeTab == 16;
                    if (state == 0) {
                        GameScreen.drawTileOverlay(GameCanvas.graphics, 33, 16, z, false, i5, 0);
                    } else {
                        GameScreen.drawTileOverlay(GameCanvas.graphics, 33, 11, z, false, i5, 0);
                    }
                }
            }
        }
        // The prompt uses layout 58, with its text chosen by action and the cost filled into {%0}.
        if (isSelecting) {
            if (breedYesSelected) {
                confirmButton = 2;
            } else {
                confirmButton = 4;
            }
            drawBackdrop();
            GameScreen.drawMapRange(GameCanvas.graphics, 58, 0, 5, confirmButton, true);
            switch (action) {
                case 0: {
                    String b = GameScreen.replaceFirst(GameScreen.getText(3242), "{%0}", GameScreen.formatNumber(getActionCost()));
                    GameScreen.drawLabel(GameCanvas.graphics, b, 58, 1);
                    break;
                }
                case 1: {
                    String b2 = GameScreen.replaceFirst(GameScreen.getText(3240), "{%0}", GameScreen.formatNumber(getActionCost()));
                    GameScreen.drawLabel(GameCanvas.graphics, b2, 58, 1);
                    if (GameScreen.isTutorial()) {
                        GameScreen.computeBounds(GameScreen.boundsBuf, 58, 2);
                        GameScreen.drawPointer(GameScreen.boundsBuf[2], (GameScreen.boundsBuf[1] + GameScreen.boundsBuf[3]) / 2, 2);
                    }
                    break;
                }
                case 2: {
                    String b3 = GameScreen.replaceFirst(GameScreen.getText(3239), "{%0}", GameScreen.formatNumber(getActionCost()));
                    GameScreen.drawLabel(GameCanvas.graphics, b3, 58, 1);
                    break;
                }
                case 3: {
                    String text = GameScreen.getText(3229);
                    GameScreen.drawLabel(GameCanvas.graphics, text, 58, 1);
                    break;
                }
                default:
                    break;
            }
        }
        if (GameScreen.isTutorial() && !isSelecting) {
            GameScreen.computeBounds(GameScreen.boundsBuf, 33, 11);
            GameScreen.drawPointer(GameScreen.boundsBuf[2], (GameScreen.boundsBuf[1] + GameScreen.boundsBuf[3]) / 2, 2);
        }
        // The notice shows text 3227 when any slot is in state 0, otherwise text 3228.
        if (isDialogOpen) {
            GameScreen.drawDimOverlay();
            int i9 = -1;
            for (int i10 = 0; i10 < 3; i10++) {
                if (slots[i10][0] == 0) {
                    i9 = i10;
                    break;
                }
            }
            if (i9 >= 0) {
                GameScreen.drawEntry(1, 3, 3227, 20, 50);
                return;
            }
            GameScreen.drawEntry(1, 3, 3228, 20, 50);
        }
    }

    /**
     * Action 0 costs 29 for slot 1 and 99 for other slots; actions 1 and 2 read columns 6 and 8 of
     * the slot item's row. Returns -1 for other actions or an item id not in the table.
     */
    private static int getActionCost() {
        int i2 = -1;
        switch (action) {
            case 0:
                if (selected == 1) {
                    i2 = 29;
                } else {
                    i2 = 99;
                }
                break;
            case 1: {
                int i3 = selected;
                int i4 = slots[i3][1];
                for (int i5 = 0; i5 < GameScreen.itemTable.length; i5++) {
                    if (GameScreen.itemTable[i5][0] == i4) {
                        i2 = GameScreen.itemTable[i5][6];
                        return i2;
                    }
                }
                return i2;
            }
            case 2: {
                int i7 = selected;
                int i8 = slots[i7][1];
                for (int i9 = 0; i9 < GameScreen.itemTable.length; i9++) {
                    if (GameScreen.itemTable[i9][0] == i8) {
                        i2 = GameScreen.itemTable[i9][8];
                        return i2;
                    }
                }
                return i2;
            }
            default:
                break;
        }
        return i2;
    }

    /**
     * Both arrays start from Commands.startStats, so nothing animates at first.
     */
    public static void initStats() {
        stats = new int[6];
        statTargets = new int[6];
        for (int i = 0; i < 6; i++) {
            int i2 = Commands.startStats[i];
            stats[i] = i2;
            statTargets[i] = stats[i];
        }
    }

    public static int getStat(int i) {
        return stats[i];
    }

    public static int getLevel() {
        return stats[0];
    }

    public static void setStat(int i, int i2) {
        stats[i] = i2;
    }

    public static void setStatTarget(int i, int i2) {
        statTargets[i] = i2;
    }

    /**
     * Changes the target, not the displayed value. Gains are capped (stat 3 at 999999999, stat 2
     * at 9999999, others at Integer.MAX_VALUE) and spending fails without change when it would go
     * below zero. Gains to stat 1 are ignored at level 50.
     */
    public static boolean changeStat(int i, int i2) {
        int i3 = i2;
        if (i == 1 && getLevel() == 50) {
            return true;
        }
        if (i2 > 0) {
            int i4 = statTargets[i];
            int i5 = Integer.MAX_VALUE;
            if (i == 3) {
                i5 = 999999999;
            } else if (i == 2) {
                i5 = 9999999;
            }
            // Comparing against the room left avoids overflow: target 9999990 plus 20 in stat 2
            // stops at 9999999.
            if (i3 < i5 - i4) {
                statTargets[i] = i4 + i3;
            } else {
                statTargets[i] = i5;
            }
            // Stat 1 is turned into levels right away instead of animating, and restarts the
            // cooldown.
            if (i == 1) {
                stepStat(i);
                cooldown = 3000;
            }
            if (i == 3) {
                // Callback 16 receives the displayed stat 3, which does not yet include this gain.
                GameScreen.checkMissionCallbacks(16, stats[3]);
                GameScreen.checkMissionCallbacks(24, i3);
            }
            if (i == 5) {
                GameScreen.checkMissionCallbacks(23, i3);
            }
            return true;
        } else if (i2 < 0) {
            int i6 = statTargets[i];
            // Target 50 with a change of -60 fails and returns false; zero always succeeds.
            if (i3 < (-i6)) {
                return false;
            }
            statTargets[i] = i6 + i3;
            return true;
        } else {
            return true;
        }
    }

    /**
     * Compares the target, so money already earned but still animating counts.
     */
    public static boolean hasStat(int i, int i2) {
        return statTargets[i] >= i2;
    }

    /**
     * Meant to run each frame; stats 0 and 1 are skipped because stepStat(1) sets them directly.
     */
    public static void animateStats() {
        if (statTargets == null || stats == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            if (i != 1 && i != 0 && statTargets[i] != stats[i]) {
                stepStat(i);
            }
        }
    }

    public static void syncStats() {
        for (int i = 0; i < 6; i++) {
            stats[i] = statTargets[i];
        }
    }

    public static void syncStat(int i) {
        stats[i] = statTargets[i];
    }

    /**
     * Stat 1 converts its target into levels; stats 2 to 5 move the displayed value one step
     * toward the target, where the step is the largest power of ten below the gap (1 for gaps up
     * to 10).
     */
    private static void stepStat(int i) {
        int i2 = stats[i];
        int i3 = statTargets[i];
        if (i2 == i3) {
            return;
        }
        int abs = Math.abs(i3 - i2);
        switch (i) {
            case 1: {
                int am = stats[0];
                if (am < 50) {
                    levelCost = getLevelCost(am);
                    int i4 = i3;
                    boolean z = false;
                    // Each whole levelCost consumed raises the level and queues a level-up event.
                    // From level 3 with cost 100, a target of 250 and a level-4 cost of 120
                    // reaches level 5 with 30 left, queuing {0,4} and {0,5}.
                    while (i4 >= levelCost) {
                        i4 -= levelCost;
                        am++;
                        z = true;
                        pushEvent(new int[]{0, am});
                        GameScreen.markDirty(16);
                        // At level 50 stat 1 is pinned to the level-49 cost and the loop ends.
                        if (am < 50) {
                            levelCost = getLevelCost(am);
                            continue;
                        }
                        levelCost = getLevelCost(am - 1);
                        stats[1] = levelCost;
                        statTargets[1] = levelCost;
                        i4 = levelCost;
                        break;
                    }
                    if (z) {
                        // Level and its target are written directly so animateStats never steps
                        // them.
                        stats[0] = am;
                        statTargets[0] = am;
                        GameScreen.checkMissionCallbacks(22, am);
                        long uptime = GameScreen.currentTime();
                        if (GameScreen.lastClickTime <= 0) {
                            GameScreen.log(new StringBuffer().append("s_game_launchTime level up 1====").append(GameScreen.startTime).toString());
                            GameScreen.goldAmount += uptime - GameScreen.startTime;
                            GameScreen.foodTotal += uptime - GameScreen.startTime;
                        } else if (GameScreen.lastClickTime <= GameScreen.startTime) {
                            GameScreen.log(new StringBuffer().append("s_game_launchTime level up 2====").append(GameScreen.startTime).toString());
                            GameScreen.goldAmount += uptime - GameScreen.startTime;
                            GameScreen.foodTotal += uptime - GameScreen.startTime;
                        } else {
                            GameScreen.goldAmount += uptime - GameScreen.lastClickTime;
                            GameScreen.foodTotal += uptime - GameScreen.lastClickTime;
                        }
                        GameScreen.goldAmount = 0L;
                        GameScreen.foodTotal = 0L;
                        GameScreen.lastClickTime = uptime;
                    }
                    stats[1] = i4;
                    statTargets[1] = i4;
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {
                int i5 = 1;
                int i6 = 10;
                // Gap 345 gives step 100: 345 passes 10 and 100 but not 1000. The value then moves
                // 100 three times, 10 four times and 1 five times.
                while (abs > i6) {
                    i5 = i6;
                    i6 *= 10;
                }
                if (i3 < i2) {
                    i5 = -i5;
                }
                stats[i] = i2 + i5;
                return;
            }
            default:
                break;
        }
    }

    public static void resetLevelCost() {
        cooldown = -1;
        levelCost = getLevelCost(stats[0]);
    }

    /**
     * Levels of 50 and above use row 49, as the table ends there.
     */
    public static int getLevelCost(int i) {
        int i2 = i;
        if (i >= 50) {
            i2 = 49;
        }
        return levelTable[i2][1];
    }

    public static void reduceCooldown(int i) {
        cooldown -= i;
    }

    /**
     * Clears the level-up entries, sprites and particles, and releases every ready sprite among
     * the first 206 of GameScreen.sprites.
     */
    private static void releaseLevelUp() {
        entryKinds = null;
        entryIndexes = null;
        entryCount = 0;
        sprites = null;
        particles = null;
        for (int i = 0; i < 206; i++) {
            if (GameScreen.sprites[i] != null && GameScreen.sprites[i].isReady()) {
                GameScreen.sprites[i].release();
            }
        }
    }

    /**
     * Allocated on first use with room for ten; further entries are dropped.
     */
    private static void addEntry(int i, int i2) {
        if (entryKinds == null) {
            entryKinds = new int[10];
            entryIndexes = new int[10];
            entryCount = 0;
        }
        if (entryCount < 10) {
            entryKinds[entryCount] = i;
            entryIndexes[entryCount] = i2;
            entryCount++;
        }
    }

    /**
     * Picks a random animation and places the sprite between a quarter and three quarters of the
     * screen width (60 to 180 on a 240-pixel screen) and from an eighth to three quarters of the
     * height.
     */
    private static void randomizeSprite(SoundEngine soundEngine) {
        soundEngine.setAnim(GameCanvas.randomInt(0, 6), 1);
        int b = GameCanvas.randomInt(GameCanvas.screenWidth() >> 2, (GameCanvas.screenWidth() >> 2) * 3);
        int b2 = GameCanvas.randomInt(GameCanvas.screenHeight() >> 3, (GameCanvas.screenHeight() >> 2) * 3);
        soundEngine.x = b;
        soundEngine.y = b2;
    }

    public static void initMessages() {
        messages = new GameUi();
        messages.allocate(15);
        hasMessages = false;
    }

    public static void clearMessages() {
        messages.clear();
        messages = null;
        hasMessages = false;
    }

    // Message entry: age, frame set, frame, value, x, y, screen-space flag.
    public static void pushMessage(int i, int i2, int i3, int i4) {
        int i5 = -1;
        for (int i6 = 0; i6 < messages.itemCount; i6++) {
            if (messages.items[i6] == null) {
                i5 = i6;
                break;
            }
        }
        int[] iArr = new int[7];
        iArr[0] = 0;
        iArr[2] = 0;
        iArr[1] = 11;
        switch (i) {
            case 1:
                iArr[1] = 11;
                iArr[2] = 38;
                break;
            case 2:
                iArr[1] = 11;
                iArr[2] = 32;
                break;
            case 3:
                iArr[1] = 11;
                iArr[2] = 10;
                break;
            case 4:
                iArr[1] = 168;
                iArr[2] = 29;
                break;
            case 5:
                iArr[1] = 11;
                iArr[2] = 27;
                break;
            default:
                break;
        }
        iArr[3] = i2;
        iArr[4] = i3;
        iArr[5] = i4;
        iArr[6] = 0;
        if (i5 >= 0) {
            messages.set(iArr, i5);
        } else {
            messages.add(iArr, 15);
        }
        hasMessages = true;
    }

    /**
     * Ages each message by one per call up to 30, moving it up one pixel on odd ages (15 pixels in
     * all) and removing it at 30. hasMessages ends false once every slot is empty, which lets
     * update and draw skip the list.
     */
    public static void updateMessages() {
        if (hasMessages && messages != null) {
            int i = messages.itemCount;
            hasMessages = false;
            for (int i2 = 0; i2 < i; i2++) {
                int[] iArr = (int[]) messages.items[i2];
                if (iArr != null) {
                    hasMessages = true;
                    if (iArr[0] < 30) {
                        iArr[0]++;
                        if (iArr[0] % 2 != 0) {
                            iArr[5]--;
                        }
                    }
                    if (iArr[0] >= 30) {
                        messages.set(null, i2);
                    }
                }
            }
        }
    }

    /**
     * z true draws only screen-space messages (index 6 equal to 1); z false draws the rest.
     */
    public static void drawMessages(boolean z) {
        if (hasMessages && messages != null) {
            int i = messages.itemCount;
            for (int i2 = 0; i2 < i; i2++) {
                int[] iArr = (int[]) messages.items[i2];
                if (iArr != null) {
                    if (z && iArr[6] == 1) {
                        drawMessage(iArr);
                    } else if (!z && iArr[6] != 1) {
                        drawMessage(iArr);
                    }
                }
            }
        }
    }

    /**
     * World-space messages are shifted by the view; positive values get a "+" prefix while zero
     * and negatives are drawn as they are.
     */
    private static void drawMessage(int[] iArr) {
        if (iArr == null || iArr[0] >= 30) {
            return;
        }
        int i = iArr[4];
        int i2 = iArr[5];
        if (iArr[6] != 1) {
            i -= GameScreen.viewX;
            i2 -= GameScreen.viewY;
        }
        GameScreen.setTileField(38, 0, 5, iArr[1]);
        GameScreen.setTileField(38, 0, 7, iArr[2]);
        GameScreen.drawTile(GameCanvas.graphics, 38, 0, false, i, i2);
        String formatNumber = GameScreen.formatNumber(iArr[3]);
        if (iArr[3] > 0) {
            formatNumber = GameScreen.joinLabel("+", formatNumber);
        }
        GameScreen.drawLabelOffset(GameCanvas.graphics, formatNumber, 38, 1, i, i2);
    }

    /**
     * Places element 9 at half the screen width and centres element 10 on it: on a 480-pixel
     * screen with element 10 at 100 pixels wide, its x is 190.
     */
    public static void layoutFocusScreen() {
        GameScreen.setTileField(39, 7, 14, 0);
        GameScreen.setTileField(39, 8, 13, 0);
        int k = GameCanvas.screenWidth() >> 1;
        GameScreen.setTileField(39, 9, 2, k);
        GameScreen.setTileField(39, 9, 7, 0);
        GameScreen.setTileField(39, 9, 9, 1);
        GameScreen.setTileField(39, 10, 2, k - (GameScreen.getTileWidth(39, 10) >> 1));
    }

    /**
     * Saves entries 8 to 15 of the object's part positions, loads sequence 0, copies the loaded
     * entries into focusPartPositions and writes the saved ones back, so those entries of the
     * object's array end up as before.
     */
    public static void openFocus(GameObject oVar) {
        focusId = oVar.getObjId();
        focus = oVar;
        focusPartPositions = new int[8];
        for (int i = 8; i <= 15; i++) {
            focusPartPositions[i - 8] = focus.partPositions[i];
        }
        focus.loadPartPositions(0);
        for (int i2 = 8; i2 <= 15; i2++) {
            int i3 = focusPartPositions[i2 - 8];
            focusPartPositions[i2 - 8] = focus.partPositions[i2];
            focus.partPositions[i2] = i3;
        }
    }

    public static void exitFocus() {
        focusId = -1;
        focus = null;
        focusPartPositions = null;
    }

    /**
     * Any activation key forces choice 9, which returns to the village with sound 72; auto-play
     * also closes the screen and stops itself.
     */
    public static void updateFocusScreen() {
        int h = GameCanvas.readKey();
        choice = GameScreen.pickButtonRange(39, 0, 10, 0);
        if (h == 18 || h == 11 || h == 5) {
            choice = 9;
        }
        if (choice != -1 && (h == 18 || h == 11 || h == 5)) {
            int i = 83;
            switch (choice) {
                case 9:
                    i = 72;
                    GameScreen.changeState(GameScreen.ST_VILLAGE);
                    break;
                default:
                    break;
            }
            GameScreen.playSound(i);
        }
        if (GameScreen.autoPlay) {
            GameScreen.changeState(GameScreen.ST_VILLAGE);
            GameScreen.stopAutoPlay();
        }
    }

    /**
     * Label 4 shows the item name from column 15; label 5 shows efficiency times column 10 over
     * 100 and column 9 times 6000 ms. Efficiency 150 with column 10 at 20 shows 30; column 9 at 5
     * shows 30000 ms.
     */
    public static void drawFocusScreen() {
        int i2 = GameScreen.indexOfItem(focusId);
        for (int i3 = 0; i3 < 11; i3++) {
            if ((GameScreen.uiLayout[39][i3][0] & 65535) == 3) {
                String str = null;
                switch (i3) {
                    case 4:
                        str = GameScreen.replaceFirst(GameScreen.getTileText(39, i3), "{%0}", GameScreen.getText(GameScreen.itemTable[i2][15]));
                        break;
                    case 5:
                        str = GameScreen.replaceFirst(GameScreen.replaceFirst(GameScreen.getTileText(39, i3), "{%0}", GameScreen.formatNumber((focus.getEfficiency() * GameScreen.itemTable[i2][10]) / 100)), "{%1}",
                                GameScreen.formatDuration(GameScreen.itemTable[i2][9] * 6000L));
                        break;
                    default:
                        break;
                }
                GameScreen.drawLabelOffset(GameCanvas.graphics, str, 39, i3, 0, 0);
            } else if ((GameScreen.uiLayout[39][i3][0] & 65535) == 2) {
                if (i3 == 6) {
                    if (focus != null) {
                        int i5 = GameScreen.uiLayout[39][6][2];
                        int i6 = GameScreen.uiLayout[39][6][3];
                        // Item row 35 is moved down 38 pixels; other models taller than 85 pixels
                        // move down 25.
                        if (GameScreen.indexOfItem(focus.getObjId()) == 35) {
                            i6 += 38;
                        } else {
                            focus.parts[0].model.measureCell(GameScreen.tmpRect, 2, 0, 0, 0, 0);
                            if (GameScreen.tmpRect[3] - GameScreen.tmpRect[1] > 85) {
                                i6 += 25;
                            }
                        }
                        GameScreen.sprites[focus.spriteIndex].paintCellTransform(GameCanvas.graphics, 0, 0, i5, i6, 0);
                        int i7 = focus.paletteId;
                        // Four parts are drawn in the object's palette at the offsets from
                        // openFocus, with the first two using transform 2.
                        for (int i8 = 0; i8 < 4; i8++) {
                            SoundEngine soundEngine = focus.parts[i8];
                            if (soundEngine != null) {
                                soundEngine.model.setCurrentPalette(i7);
                                int currentPalette = soundEngine.model.getCurrentPalette();
                                soundEngine.model.setCurrentPalette(i7);
                                soundEngine.model.paintCellTransform(GameCanvas.graphics, i8 < 2 ? 2 : 0, 0, i5 + focusPartPositions[i8 << 1], i6 + focusPartPositions[1 + (i8 << 1)], 0);
                                soundEngine.model.setCurrentPalette(currentPalette);
                            }
                        }
                    }
                } else {
                    GameScreen.drawTile(GameCanvas.graphics, 39, i3, false, 0, 0);
                }
            } else if ((GameScreen.uiLayout[39][i3][0] & 65535) == 1) {
                GameScreen.drawTileOverlay(GameCanvas.graphics, 39, i3, choice == i3, false, 0, 0);
            }
        }
    }

    /**
     * showDialog opens a text dialog, pushDialog opens type 10 with ids from the array, and
     * showConfirm opens type 1 with arguments.
     */
    public static void showDialog(int i, int i2) {
        pushDialogRaw(i, i2, null);
    }

    public static void pushDialog(int[] iArr) {
        pushDialogRaw(10, -1, iArr);
    }

    public static void showConfirm(int i, int[] iArr) {
        pushDialogRaw(1, i, iArr);
    }

    private static void pushDialogRaw(int i, int i2, int[] iArr) {
        openDialog(i, i2, iArr, -1, -1);
    }

    /**
     * Opens a dialog, replacing any current one. Text-based types store the text id, and 3358
     * preselects yes; type 10 takes its extra, main and hint ids from the first three array
     * elements. Keys are cleared last so the opening keypress does not act on the new dialog.
     */
    public static void openDialog(int i, int i2, int[] iArr, int i3, int i4) {
        GameScreen.playSound(57);
        // Leaving a type-5 dialog for another type resets the GameScreen fields it used.
        if (i != 5 && lastScreen == 5) {
            GameScreen.isAltScreen = false;
            GameScreen.isOverride = false;
            GameScreen.cursorX2 = 0;
            GameScreen.cursorY2 = 0;
            GameScreen.inviteOpen = false;
            GameScreen.bonusActive = false;
            GameScreen.animFrame = 0;
            GameScreen.cursorX3 = 0;
            GameScreen.cameraMinX = 0;
            GameScreen.cameraMinY = 0;
            GameScreen.bonusScore = 0;
            GameScreen.animTotal = 0;
        }
        screenType = i;
        lastScreen = i;
        args = iArr;
        hintId = i3;
        noteId = i4;
        isActive = true;
        isDone = false;
        buttonId = -1;
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 8:
            case 9:
            case 12:
                actionId = i2;
                if (i2 == 3358) {
                    yesSelected = true;
                }
                break;
            case 6:
                GameScreen.lastKey2 = "";
                GameScreen.pendingFlag = true;
                GameScreen.active = false;
                break;
            case 7:
                GameScreen.menuReady = false;
                break;
            case 10:
                extraTextId = iArr[0];
                actionId = iArr[1];
                hintId = iArr[2];
                break;
            default:
                break;
        }
        GameCanvas.clearKeys();
    }

    /**
     * extraTextId is set after opening because openDialog does not reset it; id 3462 also adds
     * button 18 to the type-2 range.
     */
    public static void setScreenWithTitle(int i, int i2, int i3, int i4) {
        openDialog(i, i2, null, i3, i4);
        extraTextId = 3462;
    }

    /**
     * Clears every dialog field and key state, then restores the menu underneath.
     */
    public static void closeDialog() {
        screenType = -1;
        isActive = false;
        isDone = false;
        args = null;
        hintId = -1;
        noteId = -1;
        textArg = null;
        buttonId = -1;
        extraTextId = -1;
        GameScreen.clearKeys();
        GameScreen.restoreMenu();
    }

    public static boolean isActive() {
        return isActive;
    }

    /**
     * Snapshots only an active dialog and then closes it; a second call before restoreDialog
     * overwrites the snapshot.
     */
    public static void saveDialog() {
        if (isActive) {
            hasSaved = true;
            savedScreen = screenType;
            savedAction = actionId;
            savedArgs = args;
            savedDone = isDone;
            savedHint = hintId;
            savedNote = noteId;
            savedExtra = extraTextId;
        }
        closeDialog();
    }

    /**
     * Restores only when a snapshot exists and clears it either way; buttonId and textArg are not
     * part of the snapshot.
     */
    public static void restoreDialog() {
        if (hasSaved) {
            isActive = true;
            screenType = savedScreen;
            actionId = savedAction;
            args = savedArgs;
            isDone = savedDone;
            hintId = savedHint;
            noteId = savedNote;
            extraTextId = savedExtra;
        }
        hasSaved = false;
        savedScreen = 0;
        savedAction = 0;
        savedArgs = null;
        savedDone = false;
    }

    private static void drawBackdrop() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.setFillColor(1996488704);
        GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    /**
     * Picks the highlighted button from keys and the pointer, and on key 5 or 11 acts on actionId.
     * Returns true, and sets isDone, only when the chosen action leaves z2 true.
     */
    public static boolean updateDialog() {
        boolean z = false;
        switch (screenType) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
            case 10:
            case 12: {
                z = false;
                int i = 0;
                // Each type owns a range of layout-58 elements: type 8 uses 7 to 10, type 2 11 to
                // 17 (18 with extra text 3462), type 0 26 to 29, type 9 19 to 25, type 10 50 to
                // 55, type 12 56 to 59 and type 1 keeps 0 to 5.
                int i2 = 5;
                if (screenType == 8) {
                    i = 7;
                    i2 = 10;
                } else if (screenType == 2) {
                    i = 11;
                    i2 = 17;
                    if (extraTextId == 3462) {
                        i2 = 18;
                    }
                } else if (screenType == 0) {
                    i = 26;
                    i2 = 29;
                } else if (screenType == 9) {
                    i = 19;
                    i2 = 25;
                } else if (screenType == 10) {
                    i = 50;
                    i2 = 55;
                } else if (screenType == 12) {
                    i = 56;
                    i2 = 59;
                }
                buttonId = GameScreen.pickButton(58, i, i2);
                int h = GameCanvas.readKey();
                if (screenType == 8) {
                    if (h == 5 || h == 11) {
                        buttonId = 9;
                    }
                } else if (screenType == 2 || screenType == 1 || screenType == 9) {
                    // Yes/no dialogs toggle with direction keys, and the highlighted button
                    // follows yesSelected.
                    if (h == 3 || h == 4 || h == 10 || h == 12) {
                        yesSelected = !yesSelected;
                        GameScreen.playSound(90);
                    }
                    if (screenType == 2) {
                        if (yesSelected) {
                            buttonId = 12;
                        } else {
                            buttonId = 15;
                        }
                    } else if (screenType == 1) {
                        if (yesSelected) {
                            buttonId = 2;
                        } else {
                            buttonId = 4;
                        }
                    } else if (screenType == 9) {
                        if (yesSelected) {
                            buttonId = 20;
                        } else {
                            buttonId = 22;
                        }
                    }
                    // yesSelected is reset after an activation key, so a later yes/no dialog
                    // starts on no unless it preselects yes.
                    if (h == 5 || h == 11) {
                        yesSelected = false;
                    }
                } else if (screenType == 0) {
                    if (h == 5 || h == 11) {
                        buttonId = 28;
                    }
                } else if (screenType == 10) {
                    // Type 10 always targets button 52, and key 19 marks it done without an
                    // action.
                    buttonId = 52;
                    if (h == 19) {
                        isDone = true;
                        GameScreen.playSound(65);
                    }
                }
                if (buttonId != -1 && (h == 5 || h == 11)) {
                    // Nonzero when the pressed button is a yes or OK button; it picks sound 72, or
                    // 65 for other buttons, and gates the confirm actions below. Id 3086 skips 72
                    // because it plays 84 itself.
                    int i3 = (buttonId == 12 || buttonId == 2 || buttonId == 28 || buttonId == 9 || buttonId == 20 || buttonId == 52 || buttonId == 58) ? 1 : 0;
                    if (i3 != 0) {
                        if (actionId != 3086) {
                            GameScreen.playSound(72);
                        }
                    } else {
                        GameScreen.playSound(65);
                    }
                    boolean z2 = true;
                    // In the confirm group, break dispatch skips the z2 = false below so the
                    // dialog finishes; a plain break, as for yes on 15381 or 16425, falls through
                    // and leaves the dialog unfinished.
                    dispatch:
                    switch (screenType) {
                        // Acknowledge-only types act on any activation and always finish.
                        case 0:
                        case 8:
                        case 12:
                            switch (actionId) {
                                case 3175:
                                    if (!GameScreen.isEnabled) {
                                        GameScreen.isEnabled = true;
                                    }
                                    break;
                                case 3319:
                                case 3376:
                                case 3479:
                                case 3480:
                                case 3483:
                                case 3484:
                                case 3486:
                                case 3487:
                                    GameScreen.changeState(GameScreen.ST_VILLAGE);
                                    break;
                                case 3412:
                                case 3453:
                                case 3478:
                                case 3481:
                                case 3482:
                                case 3485:
                                    if (GameScreen.exitRequested) {
                                        GameScreen.exitRequested = false;
                                        break;
                                    }
                                    // When no exit was requested these ids switch GameScreen to
                                    // mode 5; a pending exit request is cleared instead.
                                    GameScreen.setMode(5);
                                    break;
                                case 3429:
                                    z2 = true;
                                    break;
                                case 4121:
                                    if (GameScreen.gameState == 3 && !GameScreen.isSoundActive(8)) {
                                        GameScreen.playSoundTracked(8, 0);
                                    }
                                    break;
                                case 16398:
                                    GameScreen.autoPlay = true;
                                    break;
                                case 16435:
                                    GameScreen.setState(2);
                                    break;
                                case 16436:
                                    if (GameScreen.selectedIndex == 7) {
                                        GameScreen.changeState(GameScreen.ST_VILLAGE);
                                        break;
                                    }
                                    GameScreen.setState(2);
                                    break;
                                case 16438:
                                    GameScreen.shutdown();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                        case 2:
                        case 9:
                        case 10:
                            switch (actionId) {
                                case 3086:
                                    if (i3 != 0) {
                                        GameScreen.playSound(84);
                                        GameScreen.finishActivePiece();
                                    }
                                    break dispatch;
                                case 3087:
                                    if (i3 != 0) {
                                        GameScreen.start(false, true);
                                    }
                                    break dispatch;
                                case 3088:
                                    if (i3 != 0) {
                                        GameScreen.start(true, true);
                                    }
                                    break dispatch;
                                case 3344:
                                case 3410:
                                    if (i3 != 0) {
                                        GameScreen.actionCounter = 8;
                                        GameScreen.pendingArg = 38;
                                        GameScreen.pendingSlot = -1;
                                        GameScreen.changeState(GameScreen.ST_VILLAGE);
                                        GameScreen.queueSlot(GameScreen.actionCounter, GameScreen.pendingArg, GameScreen.pendingSlot);
                                    }
                                    break dispatch;
                                case 3345:
                                    if (i3 != 0) {
                                        GameScreen.setState(1);
                                    }
                                    break dispatch;
                                case 3346:
                                    if (i3 != 0) {
                                        GameScreen.changeState(GameScreen.ST_VILLAGE);
                                        GameScreen.queueSlot(8, 38, -1);
                                    }
                                    break dispatch;
                                case 3358:
                                    if (i3 != 0) {
                                        if (GameScreen.activePlayer != null) {
                                            // Arguments are {look, cost in stat 3, cost in stat 2,
                                            // cost in stat 5}; only the first positive cost is
                                            // charged.
                                            int i4 = args[0];
                                            int i5 = args[1];
                                            int i6 = args[2];
                                            int i7 = args[3];
                                            if (i5 > 0) {
                                                changeStat(3, -i5);
                                            } else if (i6 > 0) {
                                                changeStat(2, -i6);
                                            } else if (i7 > 0) {
                                                changeStat(5, -i7);
                                            }
                                            int type = GameScreen.activePlayer.getObjId();
                                            int index = GameScreen.indexOfItem(type);
                                            // The new look is stored per item row so getLook
                                            // returns it, then the object's parts are reloaded for
                                            // its current sequence and the view glides to it.
                                            looks[index] = i4;
                                            GameScreen.activePlayer.setLook(i4);
                                            GameScreen.activePlayer.updateLabelPos();
                                            GameScreen.activePlayer.loadPartPositions(GameScreen.activePlayer.sprite.sequenceIndex);
                                            GameScreen.activePlayer.loadPartOffsets(GameScreen.activePlayer.sprite.sequenceIndex);
                                            GameScreen.activePlayer.getBasePoint(GameScreen.cursorPosition);
                                            GameScreen.glideViewTo(200, GameScreen.cursorPosition[0], GameScreen.cursorPosition[1]);
                                            GameScreen.checkMissionCallbacks(29, GameScreen.activePlayer.id);
                                            GameScreen.markDirty(16);
                                        }
                                        GameScreen.changeState(GameScreen.ST_VILLAGE);
                                    }
                                    break dispatch;
                                case 3360:
                                    if (i3 != 0) {
                                        GameScreen.shutdown();
                                    }
                                    break dispatch;
                                case 3364:
                                case 3366:
                                case 3367:
                                case 3413:
                                case 3475:
                                case 3476:
                                case 3477:
                                    if (i3 != 0) {
                                        GameScreen.confirmPurchase(GameScreen.currentIndex);
                                    }
                                    break dispatch;
                                case 3368:
                                case 3374:
                                    if (i3 != 0) {
                                        if (GameScreen.ccMode) {
                                            GameScreen.setTimerLimit(2);
                                        } else {
                                            GameScreen.changeState(GameScreen.ST_VILLAGE);
                                        }
                                    }
                                    break dispatch;
                                case 3369:
                                    if (i3 != 0) {
                                        GameScreen.confirmPurchase(GameScreen.currentIndex);
                                    }
                                    break dispatch;
                                case 3371:
                                    if (i3 != 0) {
                                        GameScreen.setMode(10);
                                    }
                                    break dispatch;
                                case 3411:
                                    if (i3 != 0) {
                                        GameScreen.busyFlag = true;
                                        GameCanvas.repaintNow();
                                        GameScreen.setMode(0);
                                        if (GameScreen.actionDone || GameScreen.currentMode > 0) {
                                            GameScreen.changeState(GameScreen.ST_VILLAGE);
                                        }
                                    }
                                    break dispatch;
                                case 3447:
                                    if (i3 != 0) {
                                        GameScreen.log("===========  Social_Gift_All  ==============");
                                        boolean z3 = false;
                                        // In online mode, each neighbour whose stamped time is 24
                                        // hours old is stamped now and given a next time a random
                                        // number of hours (randomInt(2, 19)) later; 5 hours gives
                                        // now plus 18000000 ms, which fits in an int.
                                        for (int i9 = 0; GameScreen.isOnlineMode() && i9 < GameScreen.descriptions.length; i9++) {
                                            long[] jArr = parseTimes(GameScreen.descriptions[i9]);
                                            if (GameScreen.currentTime() - jArr[1] >= 86400000L) {
                                                jArr[1] = GameScreen.currentTime();
                                                int b = GameCanvas.randomInt(2, 19);
                                                GameScreen.dataTable[i9][1] = jArr[1] + b * 60 * 60 * 1000;
                                                saveTimer(jArr, i9 + GameScreen.firstNeighbourIndex, false);
                                                z3 = true;
                                            }
                                        }
                                        // The follow-up dialog replaces this one, so z2 is cleared
                                        // to keep it open.
                                        if (z3) {
                                            GameScreen.log("===========  fake npc  ==============");
                                            GameScreen.markDirty(16);
                                            pushDialogRaw(0, 3194, null);
                                        } else {
                                            pushDialogRaw(0, 16433, null);
                                        }
                                        z2 = false;
                                    }
                                    break dispatch;
                                case 15381:
                                    if (i3 != 0) {
                                        pushDialogRaw(3, 0, null);
                                        break;
                                    }
                                    GameScreen.blinkCounter = -1;
                                    break dispatch;
                                case 16425:
                                    if (i3 != 0) {
                                        GameScreen.bonusScore = 0;
                                        if (GameScreen.fakeMsgCount != 0) {
                                            GameScreen.fakeMsgCount = 0;
                                            GameScreen.updateTimer();
                                            GameScreen.markDirty(16);
                                        }
                                        break;
                                    }
                                    break dispatch;
                                case 17452:
                                    if (i3 != 0) {
                                        GameScreen.requestRedraw();
                                    }
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                            z2 = false;
                            break;
                        default:
                            break;
                    }
                    if (z2) {
                        z = true;
                        isDone = true;
                    }
                }
                break;
            }
            // Type 7 finishes when the shared menu reports completion.
            case 7:
                if (GameScreen.updateMenu()) {
                    isDone = true;
                }
                break;
            default:
                break;
        }
        return z;
    }

    /**
     * Draws the backdrop, then the elements of the current type's range from layout 58, filling
     * labels by role: main text, hint, note or extra. Type 5 uses 26 to 30 but skips 28 and 29.
     * Types 3, 4 and 6 draw fixed notices.
     */
    public static void drawDialog() {
        drawBackdrop();
        switch (screenType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 8:
            case 9:
            case 10:
            case 12: {
                int i = 0;
                int i2 = 5;
                if (screenType == 8) {
                    i = 7;
                    i2 = 10;
                } else if (screenType == 2) {
                    i = 11;
                    i2 = 17;
                    if (extraTextId == 3462) {
                        i2 = 18;
                    }
                } else if (screenType == 0) {
                    i = 26;
                    i2 = 29;
                } else if (screenType == 5) {
                    i = 26;
                    i2 = 30;
                } else if (screenType == 9) {
                    i = 19;
                    i2 = 25;
                } else if (screenType == 10) {
                    i = 50;
                    i2 = 55;
                } else if (screenType == 12) {
                    i = 56;
                    i2 = 59;
                }
                for (int i3 = i; i3 <= i2; i3++) {
                    if (screenType != 5 || (i3 != 28 && i3 != 29)) {
                        if ((GameScreen.uiLayout[58][i3][0] & 65535) == 3) {
                            String str = null;
                            switch (i3) {
                                case 1:
                                case 8:
                                case 17:
                                case 25:
                                case 27:
                                case 51:
                                case 57:
                                    // Main-text labels take the text of actionId and fill
                                    // placeholders from args or the current item, and textArg is
                                    // applied last.
                                    str = GameScreen.getText(actionId);
                                    switch (actionId) {
                                        case 3086:
                                            str = GameScreen.replaceFirst(str, "{%0}", GameScreen.formatNumber(args[0]));
                                            break;
                                        case 3087:
                                        case 3088:
                                        case 3346:
                                            str = GameScreen.replaceFirst(str, "{%0}", GameScreen.formatNumber(args[0]));
                                            break;
                                        case 3364:
                                            // This text uses the {X} placeholder instead of {%0}.
                                            str = GameScreen.replaceFirst(str, "{X}", GameScreen.nullToEmpty(GameScreen.itemNames[GameScreen.currentIndex]));
                                            break;
                                        case 3366:
                                        case 3367:
                                        case 3413:
                                        case 3475:
                                        case 3476:
                                        case 3477: {
                                            str = GameScreen.replaceFirst(str, "{%0}", GameScreen.nullToEmpty(GameScreen.itemNames[GameScreen.currentIndex]));
                                            // Purchase kinds 9 and 13 append text 3370, kind 12
                                            // appends text 3473 and kind 11 fills {%1} with the
                                            // price and currency word.
                                            if (GameScreen.purchaseKind != 9 && GameScreen.purchaseKind != 13) {
                                                if (GameScreen.purchaseKind == 12) {
                                                    String text2 = GameScreen.getText(3473);
                                                    str = new StringBuffer().append(str).append(" ").append(text2).toString();
                                                    break;
                                                }
                                                if (GameScreen.purchaseKind == 11) {
                                                    String price = String.valueOf(GameScreen.timestamps2[GameScreen.currentIndex]);
                                                    String currency = GameScreen.coinMode ? "Coin" : "Cash";
                                                    str = GameScreen.replaceFirst(str, "{%1}", new StringBuffer().append(price).append(" ").append(currency).toString());
                                                }
                                                break;
                                            }
                                            String text = GameScreen.getText(3370);
                                            str = new StringBuffer().append(str).append(" ").append(text).toString();
                                            break;
                                        }
                                        case 3369:
                                            str = GameScreen.replaceFirst(str, "{%0}", GameScreen.nullToEmpty(GameScreen.itemNames[GameScreen.currentIndex]));
                                            break;
                                        case 3420:
                                        case 3421:
                                            str = GameScreen.label;
                                            break;
                                        case 3450:
                                        case 3451:
                                            // args[0] names an inner text whose {%0} takes
                                            // args[1]; the result fills the outer {%0}.
                                            str = GameScreen.replaceFirst(str, "{%0}", GameScreen.replaceFirst(GameScreen.getText(args[0]), "{%0}", GameScreen.formatNumber(args[1])));
                                            break;
                                        default:
                                            break;
                                    }
                                    if (textArg != null) {
                                        str = GameScreen.replaceFirst(str, "{%0}", textArg);
                                    }
                                    break;
                                case 3:
                                case 10:
                                case 13:
                                case 21:
                                case 29:
                                case 53:
                                case 59:
                                    if (hintId != -1) {
                                        str = GameScreen.getText(hintId);
                                    }
                                    break;
                                case 5:
                                case 16:
                                case 23:
                                    if (noteId != -1) {
                                        str = GameScreen.getText(noteId);
                                    }
                                    break;
                                case 18:
                                    if (extraTextId != -1) {
                                        str = GameScreen.getText(extraTextId);
                                    }
                                    break;
                                case 54:
                                    if (extraTextId != -1) {
                                        str = GameScreen.getText(extraTextId);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            GameScreen.drawLabel(GameCanvas.graphics, str, 58, i3);
                        } else if ((GameScreen.uiLayout[58][i3][0] & 65535) == 2) {
                            GameScreen.drawTile(GameCanvas.graphics, 58, i3, false, 0, 0);
                        } else if ((GameScreen.uiLayout[58][i3][0] & 65535) == 1) {
                            GameScreen.drawTileOverlay(GameCanvas.graphics, 58, i3, buttonId == i3, false, 0, 0);
                        }
                    }
                }
                // In tutorial task 9 while in state 3, a pointer marks element 2.
                if (GameScreen.getCurrentTaskIndex() == 9 && GameScreen.isState(3)) {
                    GameScreen.drawPointerAt(58, 2, 2);
                }
                return;
            }
            case 3:
                GameScreen.drawPleaseWait();
                return;
            case 4:
                GameScreen.drawExitNotice();
                return;
            case 6:
                GameScreen.drawConnecting();
                return;
            case 7:
                GameScreen.drawMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Room for eight events; updateEvents shrinks back to this when the queue empties after
     * growing.
     */
    public static void initEventQueue() {
        eventQueue = new GameUi();
        eventQueue.allocate(8);
        eventDelay = 0;
    }

    /**
     * initEventQueue must run first. stepStat calls this once for each level gained.
     */
    public static void pushEvent(int[] iArr) {
        eventQueue.add(iArr, 8);
    }

    /**
     * Waits while a dialog or event is open, or while coming from state 7 with countB set. Once
     * the delay runs out it opens the head event, shifts the queue left and waits two frames
     * before the next.
     */
    public static void updateEvents() {
        if (!isActive && !eventOpen) {
            if (GameScreen.wasState(7) && GameScreen.countB != -1) {
                return;
            }
            if (eventDelay <= 0) {
                if (eventQueue.itemCount > 0) {
                    int[] iArr = (int[]) eventQueue.items[0];
                    if (iArr != null) {
                        int i = iArr[0];
                        eventType = i;
                        eventData = iArr;
                        levelUpOpen = false;
                        eventOpen = true;
                        levelUpDone = false;
                        switch (i) {
                            case 0: {
                                GameScreen.playSound(78);
                                int i2 = iArr[1];
                                entryCount = 0;
                                int[][] iArr2 = GameScreen.itemTable;
                                for (int i3 = 0; i3 < iArr2.length; i3++) {
                                    // Entries list items whose column 1 and buildings whose column
                                    // 3 equal the new level and are not yet known, plus move row 0
                                    // when its column 3 matches.
                                    if (iArr2[i3][1] == i2 && !GameScreen.isItemKnown(iArr2[i3][0])) {
                                        addEntry(0, i3);
                                    }
                                }
                                int[][] iArr3 = GameScreen.buildingTable;
                                for (int i4 = 0; i4 < iArr3.length; i4++) {
                                    if (iArr3[i4][3] == i2 && !GameScreen.isBuildingKnown(iArr3[i4][0])) {
                                        addEntry(1, i4);
                                    }
                                }
                                if (GameScreen.moveTable[0][3] == i2) {
                                    addEntry(2, 0);
                                }
                                // Five ambient sprites and 120 particle rows, all from sprite 145,
                                // exist only while the level-up screen is open and are dropped by
                                // releaseLevelUp.
                                sprites = new SoundEngine[5];
                                for (int i5 = 0; i5 < sprites.length; i5++) {
                                    sprites[i5] = new SoundEngine(GameScreen.sprites[145], 0, 0);
                                    randomizeSprite(sprites[i5]);
                                    sprites[i5].setRandomFrame();
                                }
                                particles = new int[120][9];
                                spawnTimer = 0;
                                GameScreen.setTileField(40, 6, 14, 0);
                                GameScreen.setTileField(40, 7, 13, 0);
                                int k = GameCanvas.screenWidth() >> 1;
                                GameScreen.setTileField(40, 5, 2, k);
                                GameScreen.setTileField(40, 4, 2, k - (GameScreen.getTileWidth(40, 4) >> 1));
                                GameScreen.setTileField(40, 5, 7, 0);
                                GameScreen.setTileField(40, 5, 9, 1);
                                levelUpOpen = true;
                                break;
                            }
                            case 1:
                                GameScreen.playSound(81);
                                GameScreen.setUnlockTarget(iArr[1]);
                                GameScreen.changeState(GameScreen.ST_UNLOCK);
                                // Unlock events hand off to the unlock screen and close at once,
                                // so the queue can move on.
                                closeEvent();
                                break;
                            default:
                                break;
                        }
                    }
                    GameUi gameUi = eventQueue;
                    // Shifting keeps FIFO order; the last reference is left in place past the
                    // reduced count.
                    for (int i6 = 0; i6 < gameUi.itemCount - 1; i6++) {
                        gameUi.items[i6] = gameUi.items[i6 + 1];
                    }
                    gameUi.itemCount--;
                    eventDelay = 2;
                    return;
                }
                // An empty queue that grew past eight is reset to its starting capacity.
                if (eventQueue.items.length > 8) {
                    eventQueue.allocate(8);
                }
                return;
            }
            eventDelay--;
        }
    }

    public static void closeEvent() {
        eventType = -1;
        eventData = null;
        eventOpen = false;
        levelUpDone = false;
    }

    /**
     * Animates the level-up screen and handles closing. Ambient sprites restart at a new spot when
     * their cycle completes; particles move and animate, and new ones rise from below the screen.
     */
    public static void updateLevelUp() {
        switch (eventType) {
            case 0: {
                int h2 = GameCanvas.readKey();
                if (sprites != null) {
                    for (int i5 = 0; i5 < sprites.length; i5++) {
                        if (sprites[i5] != null && sprites[i5].sequenceIndex >= 0) {
                            if (sprites[i5].isCycleComplete()) {
                                randomizeSprite(sprites[i5]);
                            } else {
                                sprites[i5].update(GameCanvas.frameTime);
                            }
                        }
                    }
                }
                int i6 = 0;
                for (int i7 = 0; i7 < particles.length; i7++) {
                    if (particles[i7] != null && particles[i7][0] == 1) {
                        int i8 = particles[i7][5];
                        // Particles die once above -70 or more than 70 pixels beyond either side.
                        if (particles[i7][6] >= -70 && i8 >= -70 && i8 <= GameCanvas.screenWidth() + 70) {
                            int i10 = particles[i7][7];
                            int i11 = particles[i7][8];
                            // Velocities are pixels per second applied as if each frame took 20
                            // ms: -200 moves 4 pixels up, and a speed under 50 truncates to no
                            // motion.
                            particles[i7][5] += i10 * 20 / 1000;
                            particles[i7][6] += i11 * 20 / 1000;
                            i6++;
                            int spriteIndex = particles[i7][2];
                            int anim = particles[i7][3];
                            int frames = GameScreen.sprites[spriteIndex].getFrameCount(anim);
                            if (frames > 1) {
                                particles[i7][1] += GameCanvas.frameTime;
                                int frame = particles[i7][4];
                                int duration = GameScreen.sprites[spriteIndex].getFrameDuration(anim, frame % frames) * GameScreen.frameScale;
                                if (particles[i7][1] > duration) {
                                    particles[i7][4] = (frame + 1) % frames;
                                    particles[i7][1] -= duration;
                                }
                            }
                        } else {
                            particles[i7][0] = 0;
                        }
                    }
                }
                // More than 80 ms after the last spawn, one to three particles start just below
                // the screen with x speed from -100 to 100 and y speed from -100 to -250.
                if (spawnTimer > 80) {
                    int b = GameCanvas.randomInt(1, 4);
                    while (b-- > 0 && i6 < 120) {
                        for (int i12 = 0; i12 < particles.length; i12++) {
                            if (particles[i12][0] == 0) {
                                particles[i12][0] = 1;
                                particles[i12][1] = 0;
                                particles[i12][2] = 145;
                                particles[i12][3] = GameCanvas.randomInt(0, 6);
                                particles[i12][4] = 0;
                                particles[i12][5] = GameCanvas.randomInt(0, GameCanvas.screenWidth());
                                particles[i12][6] = GameCanvas.screenHeight() + 10;
                                particles[i12][7] = GameCanvas.randomInt(-100, 101);
                                particles[i12][8] = -GameCanvas.randomInt(100, 250);
                                break;
                            }
                        }
                        // The count rises even when no free row is found, which bounds the loop.
                        i6++;
                        spawnTimer = 0;
                    }
                } else {
                    spawnTimer += GameCanvas.frameTime;
                }
                hoverButton = GameScreen.pickButtonRange(40, 0, 12, 0);
                // Key 11 or 5 closes through button 5, and button 6 is never acted on.
                if (h2 == 11 || h2 == 5) {
                    hoverButton = 5;
                }
                if (hoverButton == 6) {
                    hoverButton = -1;
                }
                if (hoverButton != -1 && (h2 == 18 || h2 == 11 || h2 == 5)) {
                    int i13 = 83;
                    switch (hoverButton) {
                        case 5:
                            i13 = 72;
                            GameScreen.levelUpTime = GameScreen.currentTimeSeconds();
                            levelUpDone = true;
                            releaseLevelUp();
                            GameScreen.updateTimer();
                            break;
                        default:
                            break;
                    }
                    if (hoverButton == 5 || hoverButton == 6) {
                        // Records the level shown and runs the day checks once the screen is
                        // closed.
                        lastLevel = eventData[1];
                        GameScreen.checkDayEvents();
                    }
                    if (i13 >= 0) {
                        GameScreen.playSound(i13);
                    }
                }
                if (GameScreen.autoPlay) {
                    GameScreen.levelUpTime = GameScreen.currentTimeSeconds();
                    levelUpDone = true;
                    releaseLevelUp();
                    GameScreen.updateTimer();
                    GameScreen.stopAutoPlay();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Label 8 shows the levelTable text for the new level, label 9 appears only when entries exist
     * and label 12 shows the level number. Element 10 draws one icon per entry, then sprites and
     * particles are drawn on top.
     */
    public static void drawLevelUp() {
        switch (eventType) {
            case 0:
                for (int i = 0; i < 13; i++) {
                    if ((GameScreen.uiLayout[40][i][0] & 65535) == 3) {
                        String text = null;
                        switch (i) {
                            case 8: {
                                int row = eventData[1] - 1;
                                text = GameScreen.getText(levelTable[row][3]);
                                break;
                            }
                            case 9:
                                if (entryCount > 0) {
                                    break;
                                }
                                continue;
                            case 12:
                                text = GameScreen.replaceFirstWithInt(GameScreen.getTileText(40, i), "{%0}", eventData[1]);
                                break;
                            default:
                                break;
                        }
                        GameScreen.drawLabelOffset(GameCanvas.graphics, text, 40, i, 0, 0);
                    } else if ((GameScreen.uiLayout[40][i][0] & 65535) == 2) {
                        switch (i) {
                            case 10:
                                if (entryCount > 0) {
                                    // Icons are 45 pixels wide with 20-pixel gaps (65 apart),
                                    // centred with a 22-pixel shift: three entries give offsets
                                    // -65, 0 and 65.
                                    int i3 = -(45 * entryCount + 20 * (entryCount - 1) >> 1) + 22;
                                    for (int i4 = 0; i4 < entryCount; i4++) {
                                        int i5 = entryKinds[i4];
                                        int i6 = entryIndexes[i4];
                                        int i7 = i3 + i4 * 65;
                                        int i11 = i6;
                                        int i12 = i5;
                                        int i8 = -1;
                                        int i9 = 0;
                                        int i10 = -1;
                                        if (i12 == 0) {
                                            i8 = GameScreen.itemTable[i11][12];
                                            // Item icons are skipped when their sprite is not
                                            // loaded; their palette is switched to column 17 and
                                            // restored after drawing.
                                            if (GameScreen.sprites[i8] == null) {
                                                continue;
                                            }
                                            i9 = GameScreen.itemTable[i11][13];
                                            int i13 = GameScreen.itemTable[i11][17];
                                            i10 = GameScreen.sprites[i8].getCurrentPalette();
                                            GameScreen.sprites[i8].setCurrentPalette(i13);
                                        } else if (i12 == 1) {
                                            i8 = GameScreen.buildingTable[i11][10];
                                            i9 = GameScreen.buildingTable[i11][11];
                                        } else if (i12 == 2) {
                                            i8 = GameScreen.moveTable[i11][1];
                                            i9 = GameScreen.moveTable[i11][2];
                                        }
                                        if (i8 >= 0 && i9 >= 0) {
                                            GameScreen.setTileField(40, 11, 5, i8);
                                            GameScreen.setTileField(40, 11, 7, i9);
                                            GameScreen.drawTile(GameCanvas.graphics, 40, 10, false, i7, 0);
                                            GameScreen.computeBounds(GameScreen.tmpRect, 40, 11);
                                            // The icon is scaled to fit a 45 by 45 box using its
                                            // measured bounds.
                                            drawSprite(calcItemScale(45, 45, GameScreen.tmpRect), 40, 11, i7, 0, true);
                                        }
                                        if (i10 >= 0) {
                                            GameScreen.sprites[i8].setCurrentPalette(i10);
                                        }
                                    }
                                }
                                break;
                            case 11:
                                break;
                            default:
                                GameScreen.drawTile(GameCanvas.graphics, 40, i, false, 0, 0);
                                break;
                        }
                    } else if ((GameScreen.uiLayout[40][i][0] & 65535) == 1) {
                        GameScreen.drawTileOverlay(GameCanvas.graphics, 40, i, hoverButton == i, false, 0, 0);
                    }
                }
                if (sprites != null) {
                    for (int i16 = 0; i16 < sprites.length; i16++) {
                        if (sprites[i16] != null && sprites[i16].sequenceIndex >= 0) {
                            sprites[i16].render();
                        }
                    }
                }
                if (particles != null) {
                    for (int i17 = 0; i17 < particles.length; i17++) {
                        int i18;
                        if (particles[i17] != null && particles[i17][0] == 1 && (i18 = particles[i17][2]) >= 0) {
                            GameScreen.sprites[i18].paintCellTransform(GameCanvas.graphics, particles[i17][3], particles[i17][4], particles[i17][5], particles[i17][6], 0);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns on effect 18 with the given scale; endScale turns it off again.
     */
    public static void beginScale(int i) {
        GameCanvas.enableEffect(18);
        GameCanvas.effectParams[18][1] = i;
    }

    public static void endScale() {
        GameCanvas.disableEffect(18);
    }

    /**
     * Uses the width and height of a left, top, right, bottom rectangle.
     */
    public static int calcItemScale(int i, int i2, int[] iArr) {
        if (iArr == null || iArr.length < 4) {
            GameScreen.log("Error itemRect in Pfx_CalcGfxItemScale( int DesW, int DesH, int[] itemRect ) ");
        }
        return calcFitScale(i, i2, iArr[2] - iArr[0], iArr[3] - iArr[1]);
    }

    /**
     * Returns the percentage that fits a w by h size into the box while keeping its shape, never
     * enlarging: 90x60 into 45x45 gives min(50, 75) = 50. Non-positive sizes give 100, and the
     * result is at least 1.
     */
    public static int calcFitScale(int i, int i2, int i3, int i4) {
        int i5 = i3;
        int i6 = i4;
        if (i5 <= 0 || i6 <= 0) {
            return 100;
        }
        int i7 = 100;
        if (i5 > i) {
            i7 = (i * 100) / i5;
        }
        if (i6 > i2) {
            int i8 = (i2 * 100) / i6;
            if (i8 < i7) {
                i7 = i8;
            }
        }
        if (i7 <= 0) {
            i7 = 1;
        }
        return i7;
    }

    public static void drawItemIcon() {
        GameScreen.computeBounds(tmpBounds2, 14, 1);
        drawSprite(calcItemScale(110, 110, tmpBounds2), 14, 1, 0, 0, false);
    }

    public static void drawTileScaled(int i, int i2) {
        drawSprite(i, 16, i2, 0, 0, true);
    }

    /**
     * A scale of 100 draws without effect 18; when z is true, the sprite named by field 5 of the
     * element is loaded first if it is not ready.
     */
    public static void drawSprite(int i, int i2, int i3, int i4, int i5, boolean z) {
        if (i != 100) {
            GameCanvas.enableEffect(18);
            GameCanvas.effectParams[18][1] = i;
        }
        short s;
        if (z && (s = GameScreen.uiLayout[i2][i3][5]) >= 0 && GameScreen.sprites[s] != null && !GameScreen.sprites[s].isReady()) {
            GameScreen.sprites[s].allocate();
        }
        GameScreen.drawTile(GameCanvas.graphics, i2, i3, false, i4, i5);
        if (i != 100) {
            GameCanvas.disableEffect(18);
        }
    }

    /**
     * Converts the effect's world position to screen space with a 270-pixel horizontal shift only
     * for rendering, then puts the world position back so updates keep working in world space.
     */
    public static void drawEffect() {
        if (effect != null) {
            int x = effect.x;
            int y = effect.y;
            int i4 = x - GameScreen.viewX;
            int i5 = y - GameScreen.viewY;
            effect.x = i4 + 270;
            effect.y = i5;
            effect.render();
            effect.x = x;
            effect.y = y;
        }
    }

    /**
     * Uses the cost row at two less than the number of unlocked areas, floored at 0, so five
     * unlocked areas select row 3. The list offers buttons 6 and 12 with 6 selected.
     */
    public static void openUnlock() {
        phase = 0;
        selectedItem = -1;
        int i = 0;
        for (int i2 = 0; i2 < GameScreen.lockedAreas.length; i2++) {
            if (!GameScreen.lockedAreas[i2]) {
                i++;
            }
        }
        maxIndex = i - 2;
        if (maxIndex < 0) {
            maxIndex = 0;
        }
        selectedItem = 6;
        GameScreen.initList(new int[]{6, 12}, 2, 1);
    }

    /**
     * Key 19 selects the back button 2. Button 6 pays with stat 2 and button 12 with stat 3.
     * Returns whether anything is selected.
     */
    public static boolean updateUnlockMenu() {
        int h = GameCanvas.readKey();
        if (h == 19) {
            selectedItem = 2;
        }
        if (GameScreen.moveSelection()) {
            selectedItem = GameScreen.selectionEntries[GameScreen.selectionIndex];
        }
        boolean z = selectedItem != -1;
        if ((h == 18 || h == 11 || h == 5 || h == 19) && selectedItem != -1) {
            switch (selectedItem) {
                case 2:
                    GameScreen.playSound(65);
                    GameScreen.resetCursor();
                    GameScreen.changeState(GameScreen.ST_VILLAGE);
                    break;
                case 6:
                    purchaseUnlock(2);
                    break;
                case 12:
                    purchaseUnlock(1);
                    break;
                default:
                    break;
            }
        }
        return z;
    }

    /**
     * Option 1 charges column 1 in stat 3 and option 2 charges column 2 in stat 2; a cost of zero
     * or less is free. Success opens the area and starts the animation at its centre; failure
     * offers the shortfall and plays sound 74.
     */
    private static void purchaseUnlock(int i) {
        boolean z = false;
        int i2 = 83;
        int i3 = costTable[maxIndex][i];
        if (i3 <= 0) {
            z = true;
        } else if (i == 1) {
            z = changeStat(3, -i3);
            if (!z) {
                requestStat(2, 3, i3);
            } else {
                i2 = 67;
            }
        } else if (i == 2) {
            z = changeStat(2, -i3);
            if (!z) {
                requestStat(2, 2, i3);
            } else {
                i2 = 67;
            }
        }
        if (z) {
            GameScreen.lockedAreas[GameScreen.unlockArea] = false;
            phase = 1;
            effect = new SoundEngine(GameScreen.sprites[109], 0, 0);
            effect.setAnim(0, 1);
            int slotCol = GameScreen.areaCentreCol(GameScreen.unlockArea);
            int slotRow = GameScreen.areaCentreRow(GameScreen.unlockArea);
            int tileToPixelX = GameScreen.tileToPixelX(slotCol, slotRow);
            int tileToPixelY = GameScreen.tileToPixelY(slotCol, slotRow);
            effect.x = tileToPixelX;
            effect.y = tileToPixelY;
            GameScreen.snapViewTo(tileToPixelX, tileToPixelY);
            pendingSpawn = true;
        } else {
            i2 = 74;
        }
        if (i2 >= 0) {
            GameScreen.playSound(i2);
        }
    }

    /**
     * Phase 1 releases UI resources each frame, plays the unlock sound once when the effect
     * reaches cell 3, and at the end of the cycle clears the area, recomputes storage progress,
     * reports the mission and returns to the village.
     */
    public static void updateUnlock() {
        if (phase == 0) {
            updateUnlockMenu();
        } else if (phase == 1) {
            GameScreen.releaseUi();
            if (effect != null) {
                effect.update(GameCanvas.frameTime);
                if (pendingSpawn && effect.getFrameCell() >= 3) {
                    GameScreen.playSound(51);
                    pendingSpawn = false;
                }
                if (effect.isCycleComplete()) {
                    effect = null;
                    GameScreen.markCleared(GameScreen.unlockArea);
                    // Progress is recomputed because buildings in the newly opened area now count
                    // as being in an open area.
                    recomputeProgress();
                    GameScreen.isMoving2 = true;
                    GameScreen.changeState(GameScreen.ST_VILLAGE);
                    GameScreen.checkMissionCallbacks(2, costTable[maxIndex][0]);
                    GameScreen.unlockArea = -1;
                }
            }
        }
    }

    /**
     * Labels 8 and 14 show the stat-2 and stat-3 costs only when they are positive.
     */
    public static void drawUnlock() {
        int i;
        if (phase == 0) {
            for (int i2 = 0; i2 < 17; i2++) {
                if ((GameScreen.uiLayout[41][i2][0] & 65535) == 3) {
                    String str = null;
                    if (i2 == 8) {
                        int i3 = costTable[maxIndex][2];
                        if (i3 > 0) {
                            str = GameScreen.formatNumber(i3);
                        }
                    } else if (i2 == 14 && (i = costTable[maxIndex][1]) > 0) {
                        str = GameScreen.formatNumber(i);
                    }
                    GameScreen.drawLabelOffset(GameCanvas.graphics, str, 41, i2, 0, 0);
                } else if ((GameScreen.uiLayout[41][i2][0] & 65535) == 2) {
                    GameScreen.drawTile(GameCanvas.graphics, 41, i2, false, 0, 0);
                } else if ((GameScreen.uiLayout[41][i2][0] & 65535) == 1) {
                    GameScreen.drawTileOverlay(GameCanvas.graphics, 41, i2, selectedItem == i2, false, 0, 0);
                }
            }
        } else if (phase == 1) {
            GameScreen.drawScene();
        }
    }

    /**
     * Draws cell 30 of sprite 14 at the centre of a locked area, in screen space; indices out of
     * range and unlocked areas draw nothing.
     */
    public static void drawLockMarker(int i) {
        if (i >= 0 && i < GameScreen.lockedAreas.length && GameScreen.lockedAreas[i]) {
            int slotCol = GameScreen.areaCentreCol(i);
            int slotRow = GameScreen.areaCentreRow(i);
            GameScreen.setLockMarker(GameScreen.tileToPixelX(slotCol, slotRow), GameScreen.tileToPixelY(slotCol, slotRow));
            int i2 = GameScreen.lockMarkerX - GameScreen.viewX;
            int i3 = GameScreen.lockMarkerY - GameScreen.viewY;
            GameScreen.sprites[14].paintCell(GameCanvas.graphics, 30, i2, i3, 0);
        }
    }

    /**
     * While clear, counts frame time; after 54000 ms it rolls a 30 percent chance to start snow,
     * and either way the timer restarts, so the next roll comes 54 seconds later.
     */
    public static void updateWeather() {
        if (!snowing) {
            if (snowTimer > 54000) {
                snowTimer = 0;
                if (GameCanvas.randomInt(0, 100) < 30) {
                    snowTimer = 0;
                    snowSpawnTimer = 0;
                    snowing = true;
                    // Rows are left null and created when a flake first needs them.
                    snowflakes = new int[60][];
                    GameScreen.log("Weather Snow=======================");
                    return;
                }
                return;
            }
            snowTimer += GameCanvas.frameTime;
        }
    }

    public static void stopSnow() {
        snowSpawnTimer = 0;
        snowing = false;
        snowflakes = null;
        snowTimer = 0;
        GameScreen.log("End Snow=======================");
    }

    /**
     * Moves live flakes, and for 35000 ms after snow starts spawns one to three flakes after every
     * 80 ms; after that no flakes spawn, and snow stops once none are alive.
     */
    public static void updateSnow() {
        if (!snowing) {
            return;
        }
        boolean z = false;
        snowTimer += GameCanvas.frameTime;
        if (snowTimer > 35000) {
            z = true;
        }
        int i = 0;
        for (int i2 = 0; i2 < snowflakes.length; i2++) {
            if (snowflakes[i2] != null && snowflakes[i2][0] == 1) {
                int i3 = snowflakes[i2][2];
                // A flake dies once it passes its stop row in the lower half of the screen or
                // moves more than 15 pixels past the right edge.
                if (snowflakes[i2][3] <= snowflakes[i2][6] && i3 <= GameCanvas.screenWidth() + 15) {
                    int i4 = snowflakes[i2][4] + GameCanvas.randomInt(0, 3);
                    int i5 = snowflakes[i2][5];
                    // Sideways speed gets a random 0 to 2 added each frame; speeds are scaled as
                    // 20 ms per frame, so a fall speed of 150 moves 3 pixels.
                    snowflakes[i2][2] += i4 * 20 / 1000;
                    snowflakes[i2][3] += i5 * 20 / 1000;
                    i++;
                } else {
                    snowflakes[i2][0] = 0;
                }
            }
        }
        if (!z) {
            if (snowSpawnTimer > 80) {
                int b2 = GameCanvas.randomInt(1, 4);
                while (b2-- > 0 && i < 60) {
                    for (int i7 = 0; i7 < snowflakes.length; i7++) {
                        if (snowflakes[i7] == null) {
                            snowflakes[i7] = new int[7];
                        }
                        if (snowflakes[i7] != null) {
                            int[][] flakes = snowflakes;
                            if (flakes[i7][0] == 0) {
                                flakes[i7][0] = 1;
                                flakes[i7][2] = GameCanvas.randomInt(-20, GameCanvas.screenWidth());
                                flakes[i7][3] = -2;
                                flakes[i7][4] = GameCanvas.randomInt(0, 60);
                                flakes[i7][5] = GameCanvas.randomInt(100, 200);
                                flakes[i7][6] = GameCanvas.randomInt(GameCanvas.screenHeight() >> 1, GameCanvas.screenHeight());
                                snowSpawnTimer = 0;
                                i++;
                                break;
                            }
                        }
                    }
                }
                return;
            }
            snowSpawnTimer += GameCanvas.frameTime;
            return;
        }
        if (i <= 0) {
            stopSnow();
        }
    }

    /**
     * Fills a 2 by 2 square per live flake in the colour set before the loop.
     */
    public static void drawSnow() {
        if (!snowing) {
            return;
        }
        GameCanvas.graphics.setColor(16777215);
        for (int i = 0; i < snowflakes.length; i++) {
            if (snowflakes[i] != null && snowflakes[i][0] == 1) {
                GameCanvas.graphics.fillRect(snowflakes[i][2], snowflakes[i][3], 2, 2);
            }
        }
    }

    public static void tickWeather() {
    }

    /**
     * For village kinds above 4 the times come from description row kind minus 5 when none are
     * passed. Once 24 hours have passed since the stamped time, it stamps now, schedules the next
     * time 2 or more hours ahead, saves, and shows dialog 3159 naming the neighbour: kind 6 uses
     * row 1 and text 3286.
     */
    public static long[] checkNeighborTimer(int i, long[] lArr) {
        long[] jArr = lArr;
        int i2 = GameScreen.villageKind(i);
        if (jArr == null && i2 > 4) {
            jArr = parseTimes(GameScreen.descriptions[i2 - 4 - 1]);
        }
        long j = jArr[1];
        if (GameScreen.currentTime() - j >= 86400000L && i2 > 4) {
            jArr[1] = GameScreen.currentTime();
            long v = jArr[1];
            int b = GameCanvas.randomInt(2, 19);
            GameScreen.dataTable[i2 - 4 - 1][1] = v + b * 60 * 60 * 1000;
            saveTimer(jArr, i, true);
            textArg = GameScreen.getText(i2 + 3285 - 4 - 1);
            pushDialogRaw(0, 3159, null);
        }
        return jArr;
    }

    /**
     * True only for village kinds above 4 whose stamped time is at least 24 hours old.
     */
    public static boolean isTimerExpired(int i) {
        boolean z = false;
        int i2 = GameScreen.villageKind(i);
        if (i2 > 4) {
            long j = parseTimes(GameScreen.descriptions[i2 - 4 - 1])[1];
            if (GameScreen.currentTime() - j >= 86400000L) {
                z = true;
            }
        }
        return z;
    }

    public static boolean isSocialReady() {
        return false;
    }

    // Timers are stored as four comma-terminated longs.
    public static void saveTimer(long[] lArr, int i, boolean z) {
        String str = "";
        String key = new StringBuffer().append(i).append("neighbor_timer").toString();
        for (int i4 = 0; i4 <= 3; i4++) {
            str = new StringBuffer().append(str).append(lArr[i4]).append(",").toString();
        }
        int i5 = GameScreen.villageKind(i);
        if (i5 == 4) {
            GameScreen.ownTimer = str;
            if (z) {
                GameScreen.markDirty(16);
                return;
            }
        } else if (i5 > 4) {
            GameScreen.descriptions[i5 - 4 - 1] = str;
            if (z) {
                GameScreen.markDirty(16);
                return;
            }
        } else if (i5 == 1) {
            saveFriend(key, str, z);
            GameScreen.log(new StringBuffer().append("==========    Seshat_PutData going to save    =============").append(str).toString());
        }
    }

    /**
     * Reads the four longs in order; a null string gives four zeros. Fewer than four commas makes
     * substring throw, and a non-numeric field makes parseLong throw.
     */
    public static long[] parseTimes(String str) {
        long[] jArr = new long[4];
        int i = -1;
        for (int i2 = 0; str != null && i2 <= 3; i2++) {
            int start = i + 1;
            i = str.indexOf(",", start);
            jArr[i2] = Long.parseLong(str.substring(start, i));
        }
        return jArr;
    }

    /**
     * labels holds key, value pairs; returns the index of the value paired with the key, or -1.
     */
    public static int findFriendIndex(String str) {
        if (str != null && GameScreen.labels != null && GameScreen.labels.length > 1) {
            for (int i = 0; i < GameScreen.labels.length; i += 2) {
                if (GameScreen.labels[i] != null && GameScreen.labels[i].equals(str)) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Replaces the value of an existing key or puts a new pair in front of the list; with z true
     * the whole list is joined with "|" for the log.
     */
    private static void saveFriend(String str, String str2, boolean z) {
        GameScreen.log("==========    Social_Save_Friends_Timer    =============");
        int index = findFriendIndex(str);
        if (index != -1) {
            GameScreen.log(new StringBuffer().append("==========    Found index    =============").append(index).toString());
            GameScreen.labels[index] = str2;
        } else {
            GameScreen.log("==========    not find index    =============");
            int i2;
            if (GameScreen.labels == null) {
                i2 = 2;
            } else {
                i2 = GameScreen.labels.length + 2;
            }
            String[] strArr = new String[i2];
            strArr[0] = str;
            strArr[1] = str2;
            if (GameScreen.labels != null) {
                System.arraycopy(GameScreen.labels, 0, strArr, 2, GameScreen.labels.length);
            }
            GameScreen.labels = strArr;
        }
        if (z) {
            String str5 = "";
            for (int i3 = 0; i3 < GameScreen.labels.length; i3 += 2) {
                str5 = new StringBuffer().append(str5).append(GameScreen.labels[i3]).append("|").append(GameScreen.labels[i3 + 1]).append("|").toString();
            }
            GameScreen.log(new StringBuffer().append("==========    Seshat_PutData going to save    =============").append(str5).toString());
        }
    }

    public static boolean isSyncPending() {
        return false;
    }

    /**
     * Reads owned counts from offset 12, then looks, skips one 4-byte int, then slots two values
     * per row, then timers; returns false when the record version check fails.
     */
    public static boolean loadRecord() {
        if (!GameScreen.readRecordVersion(null)) {
            return false;
        }
        GameScreen.writeRecordHeader(null);
        GameCanvas.readIntAt(null, 8);
        int offset1 = GameScreen.readIntArray(ownedCounts, 1, null, 12);
        int offset2 = GameScreen.readIntArray(looks, 1, null, offset1);
        GameCanvas.readIntAt(null, offset2);
        offset2 += 4;
        int offset3 = GameScreen.readIntArray(slots, 2, null, offset2);
        GameScreen.readLongArray(timers, null, offset3);
        return true;
    }

    /**
     * Compares the displayed stat, not the target, and does nothing when it already covers the
     * cost. Otherwise the shortfall is offered: cost 500 with 320 held gives 180. The first
     * argument is used only for stat 5, as the dialog type.
     */
    public static void requestStat(int i, int i2, int i3) {
        if (stats[i2] >= i3) {
            return;
        }
        int i7 = i3 - stats[i2];
        int[] iArr = {i7};
        if (i2 == 2) {
            // With altLayout set, stats 2 and 3 start the level flow for the shortfall instead of
            // showing dialog 249 or 248.
            if (GameScreen.altLayout) {
                GameScreen.startLevel(false, false, i7);
                return;
            }
            pushDialogRaw(0, 249, iArr);
            return;
        }
        if (i2 == 3) {
            if (GameScreen.altLayout) {
                GameScreen.startLevel(true, false, i7);
                return;
            }
            pushDialogRaw(0, 248, iArr);
            return;
        }
        if (i2 == 5) {
            pushDialogRaw(i, 3346, iArr);
        }
    }
}
