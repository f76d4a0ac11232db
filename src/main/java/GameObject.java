/**
 * A placed object of the village: villager, animal, building or (through Creature) a reward creature.
 * Objects live in linked buckets (bucketHeads[b], nextObj): 2 villagers and animals, 3 buildings
 * with storage, 4 reward creatures. Position is kept in tiles and in world pixels (isometric map).
 */
public class GameObject {
    /**
     * startGame replaces the whole array, which drops every object of an earlier game.
     */
    public static GameObject[] bucketHeads = new GameObject[8];
    /**
     * A single shared cursor, so only one iteration over the buckets can run at a time.
     */
    private static int iterBucket;
    private static GameObject iterObj;
    private static int serial;

    public int animBase, category, frame = -1, id, objId, paletteId, screenX, screenY;
    public int spHeight, spWidth, splitCol, spriteIndex, state, storage, tileH = 1, tileW = 1, tileX, tileY, type, x, y;
    public int[] labelPos = new int[2];
    public int[] partPositions = new int[16];
    public SoundEngine[] parts = new SoundEngine[4];
    public SoundEngine sprite;
    public GameObject nextObj;
    private int flags, progress, group = -1;

    public GameObject() {
        // Ids start at 1 and are never reused.
        id = ++serial;
    }

    // ---------------------------------------------------------------- buckets and iteration
    public static GameObject bucketHead(int b) {
        return bucketHeads[b];
    }

    public static void addToBucket(GameObject o, int b) {
        // Cleared so that the appended object ends the list. Appending walks to the tail, which
        // keeps insertion order; drawScene paints in that order.
        o.nextObj = null;
        if (bucketHeads[b] == null) {
            bucketHeads[b] = o;
            return;
        }
        GameObject t = bucketHeads[b];
        while (t.nextObj != null) t = t.nextObj;
        t.nextObj = o;
    }

    public static GameObject findInBucket(int objId, int b) {
        for (GameObject o = bucketHeads[b]; o != null; o = o.nextObj) {
            // The first object with that objId wins.
            if (o.objId == objId) return o;
        }
        return null;
    }

    public static GameObject findInAnyBucket(int objId) {
        // Buckets are searched in index order, so a lower bucket shadows a higher one with the
        // same objId.
        for (int b = 0; b < bucketHeads.length; b++) {
            GameObject o = findInBucket(objId, b);
            if (o != null) return o;
        }
        return null;
    }

    private static void skipEmpty() {
        while (iterObj == null && ++iterBucket < bucketHeads.length) iterObj = bucketHeads[iterBucket];
    }

    public static void resetIterator() {
        iterBucket = 0;
        iterObj = bucketHeads[0];
        skipEmpty();
    }

    public static boolean isIteratorDone() {
        return iterObj == null;
    }

    /** Next object of the given type (-1 any) over all buckets, null when done. */
    public static GameObject nextMatching(int type) {
        // The cursor moves past o before o is returned, so the next call starts at the following
        // object.
        while (iterObj != null) {
            GameObject o = iterObj;
            iterObj = o.nextObj;
            skipEmpty();
            if (type < 0 || o.type == type) return o;
        }
        return null;
    }

    // ---------------------------------------------------------------- factories
    public static int categoryOf(int id) {
        // A row in equip wins over one in action; an id in neither gives -1.
        if (GameUi.findRow(GameScreen.equip, id) >= 0) return 51;
        if (GameUi.findRow(GameScreen.action, id) >= 0) return 5;
        return -1;
    }

    public static void setSpriteDest(SoundEngine s, int x, int y) {
        s.x = x;
        s.y = y;
    }

    /** The start unit: an animal/villager (bucket 2) or a building (bucket 3), from GameScreen.startUnit. */
    public static GameObject createSimple(boolean animal) {
        // With no sprite in the bank, frame stays -1 and drawScene skips the object. Only the
        // animal branch sets partBank, so buildings get no parts.
        GameObject o = new GameObject();
        int bank, anim, partBank = -1;
        if (animal) {
            int[] r = GameScreen.itemTable[GameScreen.indexOfItem(GameScreen.startUnit[0])];
            o.objId = r[0];
            o.type = r[2];
            o.tileW = r[3];
            o.tileH = r[4];
            bank = r[12];
            anim = r[13];
            partBank = r[16];
        } else {
            int[] r = GameScreen.buildingTable[GameUi.findRow(GameScreen.buildingTable, GameScreen.startUnit[1])];
            o.objId = r[0];
            o.type = 3;
            o.tileW = r[2];
            o.tileH = r[4];
            o.storage = r[5];
            bank = r[10];
            anim = r[11];
        }
        o.spriteIndex = o.animBase = bank;
        if (GameScreen.sprites[bank] != null) {
            o.sprite = new SoundEngine(GameScreen.sprites[bank], 0, 0);
            o.sprite.setAnim(anim, -1);
            o.frame = o.sprite.getFrameCell();
        }
        if (partBank >= 0 && GameScreen.sprites[partBank] != null) {
            for (int i = 0; i < 4; i++) {
                o.parts[i] = new SoundEngine(GameScreen.sprites[partBank], 0, 0);
                // Parts 0 and 1 play animation 2, and parts 2 and 3 play animation 0.
                o.parts[i].setAnim(i < 2 ? 2 : 0, -1);
            }
        }
        // Runs after the parts exist so that they take the same palette.
        if (animal) o.setLook(GameScreen.itemTable[GameScreen.indexOfItem(o.objId)][14]);
        o.loadPartPositions(anim);
        o.loadPartOffsets(anim);
        o.updateLabelPos();
        o.setFlag(4);
        addToBucket(o, animal ? 2 : 3);
        return o;
    }

    // ---------------------------------------------------------------- state
    public void addProgress(int n) {
        // GameUi resets and refills this through resetProgress and addProgress.
        progress += n;
    }

    public void resetProgress() {
        progress = 0;
    }

    /** Storage of the buildings near it, summed by GameUi through addProgress. */
    public int getProgress() {
        return progress;
    }

    /** Production efficiency in percent: the item's base efficiency plus the nearby storage. */
    public int getEfficiency() {
        // An objId missing from itemTable has base 0. A base of 20 with 15 of nearby storage gives
        // 35.
        int r = GameScreen.indexOfItem(objId);
        return (r >= 0 ? GameScreen.itemTable[r][11] : 0) + progress;
    }

    public int getStorage() {
        return storage;
    }

    public int getObjId() {
        return objId;
    }

    public boolean hasFlag(int bits) {
        // True when any of the given bits is set.
        return (flags & bits) != 0;
    }

    public void setFlag(int bits) {
        flags |= bits;
    }

    public void clearFlag(int bits) {
        flags &= ~bits;
    }

    public void setActive(boolean on) {
        if (on) setFlag(1);
        else clearFlag(1);
    }

    /** The found animal is drawn highlighted. */
    public void highlight() {
        setFlag(1024);
    }

    /** group >= 0: busy in that breeding group (flag 64); -1: free again. */
    public void setMode(int group) {
        // -1 also clears flag 64, which sets the object free.
        this.group = group;
        if (group >= 0) setFlag(64);
        else clearFlag(64);
    }

    public boolean isVillager() {
        return type == 1;
    }

    public boolean isAnimal() {
        return type == 2;
    }

    public boolean isDecor() {
        return type == 51;
    }

    public boolean isSnow() {
        return type == 5;
    }

    /** A villager or animal whose item produces nothing. */
    public boolean producesNothing() {
        // Objects of other types, and items missing from itemTable, count as producing something.
        if (type != 1 && type != 2) return false;
        int r = GameScreen.indexOfItem(objId);
        return r >= 0 && GameScreen.itemTable[r][10] == 0;
    }

    // ---------------------------------------------------------------- position
    /** True when none of its tiles lies in a locked area. */
    public boolean isInOpenArea() {
        // Tiles off the grid count as locked, because hasPhysicsFlag returns true there.
        for (int ty = tileY; ty < tileY + tileH; ty++) {
            for (int tx = tileX; tx < tileX + tileW; tx++) {
                if (GameScreen.hasPhysicsFlag(tx, ty, 2)) return false;
            }
        }
        return true;
    }

    public boolean overlaps(int tx, int ty, int w, int h) {
        // Half-open spans: an object at tileX 3 with tileW 2 covers columns 3 and 4.
        return tileX < tx + w && tx < tileX + tileW && tileY < ty + h && ty < tileY + tileH;
    }

    public void setTile(int tx, int ty) {
        tileX = tx;
        tileY = ty;
    }

    public void alignToTileEdge() {
        // Tile (0, 0) lands at (16, 208).
        setPosition(GameScreen.tileCenterX(tileX, tileY), GameScreen.tileToPixelY(tileX, tileY));
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public void updateScreenPos() {
        screenX = x - GameScreen.viewX;
        screenY = y - GameScreen.viewY;
    }

    public void getBasePoint(int[] out) {
        out[0] = x;
        out[1] = y;
    }

    private TiledMapLayer bank() {
        // A running sprite's model wins over the static bank index.
        return sprite != null ? sprite.model : GameScreen.sprites[spriteIndex];
    }

    /** Label offset: centred above the top of the current cell. */
    public void updateLabelPos() {
        TiledMapLayer m = bank();
        int c = sprite != null ? sprite.getFrameCell() : frame;
        // With no bank or no cell, the label sits 16 px above the base point.
        if (m == null || c < 0) {
            labelPos[0] = 0;
            labelPos[1] = -16;
        } else {
            labelPos[0] = m.getBoundsX(c) + (m.getBoundsWidth(c) >> 1);
            labelPos[1] = m.getBoundsY(c) - 4;
        }
    }

    // ---------------------------------------------------------------- look
    /** New look: the sprite and its parts are painted with palette 'look'. */
    public void setLook(int look) {
        paletteId = look;
        if (sprite != null) sprite.paletteIdx = look;
        for (int i = 0; i < 4; i++) {
            if (parts[i] != null) parts[i].paletteIdx = look;
        }
    }

    /** Part i sits on a corner of the cell: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
    private void partsFrom(int anim, int f, int at) {
        // Writes eight ints from index 'at' as x, y pairs, one pair per corner.
        TiledMapLayer m = bank();
        if (m == null || anim < 0) return;
        // Cell of frame f of the animation; its bounds give the corners.
        int c = m.getTileIdAt(anim, f);
        for (int i = 0; i < 4; i++) {
            partPositions[at + 2 * i] = m.getBoundsX(c) + ((i & 1) == 0 ? 0 : m.getBoundsWidth(c));
            partPositions[at + 2 * i + 1] = m.getBoundsY(c) + (i < 2 ? 0 : m.getBoundsHeight(c));
        }
    }

    /** partPositions[8..15]: the part offsets for the first frame of 'anim'. */
    public void loadPartPositions(int anim) {
        partsFrom(anim, 0, 8);
    }

    /** partPositions[0..7]: the part offsets for the current frame of 'anim'. */
    public void loadPartOffsets(int anim) {
        // The sprite's frame is used only while it plays this same animation; otherwise frame 0 is
        // used.
        partsFrom(anim, sprite != null && sprite.sequenceIndex == anim ? sprite.frameIndex : 0, 0);
    }

    // ---------------------------------------------------------------- per frame
    public void tick(int ms) {
        if (sprite != null) {
            sprite.update(ms);
            frame = sprite.getFrameCell();
            // Creatures only set animBase: keep the bank index that GameUi measures with in step
            if (GameScreen.sprites[spriteIndex] != sprite.model && GameScreen.sprites[animBase] == sprite.model) spriteIndex = animBase;
        }
        for (int i = 0; i < 4; i++) {
            if (parts[i] != null) parts[i].update(ms);
        }
    }

    public void update() {
        tick(GameCanvas.frameTime);
    }

    /** Screen position, then sprite and parts placed there; 'offsets' also reloads the parts' offsets. */
    public void refresh(boolean offsets) {
        updateScreenPos();
        if (sprite != null) {
            // Offsets are reloaded before the parts are placed, so they follow the current frame.
            if (offsets) loadPartOffsets(sprite.sequenceIndex);
            setSpriteDest(sprite, screenX, screenY);
        }
        for (int i = 0; i < 4; i++) {
            // The parts sit at the object's screen position plus their corner offsets from
            // partPositions[0..7].
            if (parts[i] != null) setSpriteDest(parts[i], screenX + partPositions[2 * i], screenY + partPositions[2 * i + 1]);
        }
    }
}
