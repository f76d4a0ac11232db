/**
 * Drives a wandering creature on the tile grid through a four-state machine: new, standing,
 * walking and hit. create reads speed and animation offsets from a spec-table row chosen by type,
 * builds the sprite and registers the object; update then runs once per frame, reacts to a hit
 * flag and moves the creature two pixels sideways and one pixel up or down per step period.
 * Walking headings come from chooseDirection, which probes up to two tiles ahead. The static
 * buffers validMoves, exitDirs, probeX and probeY are overwritten by each call, so their values
 * hold only right after the call that fills them.
 */
public final class Creature extends GameObject {
    /**
     * Directions 4..7 are switch labels only; DIR_NONE (-1) matches the -1 that chooseDirection
     * returns when no move exists.
     */
    private static final int DIR_N=4,DIR_E=5,DIR_W=6,DIR_S=7,DIR_NONE=-1;
    private static final int STATE_NEW=0,STATE_STAND=1,STATE_WALK=2,STATE_HIT=3;

    /**
     * speed is milliseconds of frame time per step: a spec period p gives 10000/p, e.g. period 125
     * gives 80 ms and period 200 gives 50 ms, so a larger period walks faster. tickAccum gathers
     * frameTime until it reaches speed.
     */
    private int direction,speed=80,tickAccum;
    /**
     * goalX/goalY are the pixel target of the neighbouring tile, -1 until set; firstAnim is the
     * base added to every sequence index.
     */
    private int goalX,goalY,firstAnim,walkDuration;
    /**
     * standStartTime and walkStartTime are also compared in STATE_HIT to pick the state to return
     * to.
     */
    private long standStartTime,turnTime,walkStartTime;
    private long lastHitTime;
    public int containerGroup=-1;
    /**
     * Scratch arrays shared by every instance; four slots because at most four directions are
     * tested.
     */
    private static int[] validMoves=new int[4];
    private static int[] exitDirs=new int[4];

    // =========================================================================
    // Factory
    // =========================================================================
    public static final Creature create(int objectType) {
        int cat = GameObject.categoryOf(objectType);
        // A negative category means the type is unknown, and null is returned instead of an
        // object.
        return cat >= 0 ? create(cat, objectType) : null;
    }

    /**
     * Only types 51 and 5 read a spec row (equip or action table): column 1 gives animBase, 2
     * firstAnim, 3 splitCol and 5 the step period; other types or missing rows keep speed 80.
     */
    public static final Creature create(int type, int templateId) {
        Creature obj=new Creature();
        obj.type=type; obj.objId=templateId;
        obj.spWidth=1; obj.spHeight=1; obj.category=2;

        int specRow=-1;
        if (type==51) {
            if ((specRow=GameUi.findRow(GameScreen.equip,templateId))>=0) {
                int period=GameScreen.equip[specRow][5];
                // A period of zero or less keeps the default speed and avoids dividing by zero.
                if (period>0) obj.speed=10000/period;
                obj.animBase=GameScreen.equip[specRow][1];
                obj.firstAnim=GameScreen.equip[specRow][2];
                obj.splitCol=GameScreen.equip[specRow][3];
            }
        } else if (type==5) {
            if ((specRow=GameUi.findRow(GameScreen.action,templateId))>=0) {
                if (GameScreen.action[specRow][5]>0) obj.speed=10000/GameScreen.action[specRow][5];
                obj.animBase=GameScreen.action[specRow][1];
                obj.firstAnim=GameScreen.action[specRow][2];
                obj.splitCol=GameScreen.action[specRow][3];
            }
        }

        obj.goalX=-1; obj.goalY=-1;
        // STATE_NEW makes the first update call startStanding, which sets the goal to the current
        // position.
        obj.state=STATE_NEW;
        obj.direction=randomDirection(); int frame=obj.standAnim(obj.direction);
        // Must follow the table lookup, because animBase selects the sprite sheet.
        obj.sprite=new SoundEngine(GameScreen.sprites[obj.animBase],0,0);
        // A count of -1 marks a looping animation; update reads sprite.loopsLeft below zero as
        // "still looping".
        obj.sprite.setAnim(frame,-1);
        obj.setActive(true);
        obj.setFlag(4);
        obj.updateLabelPos();
        GameObject.addToBucket(obj,4); return obj;
    }
    // =========================================================================
    // Random one of the four directions
    // =========================================================================
    private static int randomDirection() {
        // The upper bound is exclusive, as the index use in chooseDirection shows, so results are
        // 0..3 and each direction has one chance in four.
        switch (GameCanvas.randomInt(0,4)) {
            case 0:  return DIR_N;
            case 1:  return DIR_E;
            case 2:  return DIR_W;
            default: return DIR_S;
        }
    }

    /** Sequence index of the standing animation for a direction. */
    private int standAnim(int direction) {
        // Sequence layout from firstAnim: +0..3 walk S, W, E, N; +4 hit; +5..8 stand S, W, E, N.
        // With firstAnim 10, standing north is sequence 18.
        switch (direction) {
            case DIR_N: return 8+firstAnim;  // N
            case DIR_E: return 7+firstAnim;  // E
            case DIR_W: return 6+firstAnim;  // W
            default:    return 5+firstAnim;  // S
        }
    }

    /** Sequence index of the walking animation for a direction. */
    private int walkAnim(int direction) {
        switch (direction) {
            case DIR_N: return 3+firstAnim;  // N
            case DIR_E: return 2+firstAnim;  // E
            case DIR_W: return 1+firstAnim;  // W
            default:    return 0+firstAnim;  // S
        }
    }

    // =========================================================================
    // Neighbouring tile in a direction
    // =========================================================================
    private static int probeX, probeY;
    /**
     * Results go to probeX/probeY; for DIR_NONE neither is written and the previous probe stays.
     */
    private static void probeNeighbour(int x,int y,int dir){
        switch(dir){
            case DIR_N: probeX=x; probeY=y-1; break;
            case DIR_S: probeX=x; probeY=y+1; break;
            case DIR_E: probeX=x+1; probeY=y; break;
            case DIR_W: probeX=x-1; probeY=y; break;
        }
    }

    // =========================================================================
    // Toggle flags 64 and 65536 and store the group
    // =========================================================================
    public final void setMode(boolean enabled, int behaviorParam) {
        // The group is stored whether or not the flags are set.
        containerGroup=behaviorParam;
        if(enabled){ setFlag(64); setFlag(65536); }
        else { clearFlag(64); clearFlag(65536); }
    }

    // =========================================================================
    public final void startStanding() {
        direction=randomDirection(); int frame=standAnim(direction);
        sprite.setAnim(frame,-1);
        // Setting the goal to the current position means the creature starts out already at its
        // goal.
        goalX=x; goalY=y;
        standStartTime=GameScreen.currentTime();
        state=STATE_STAND;
    }

    private void startHit() {
        // The hit sequence plays once (count 1), so isCycleComplete in STATE_HIT ends it.
        int frame=4+firstAnim;
        sprite.setAnim(frame,1);
        
        lastHitTime=GameScreen.currentTime();
        state=STATE_HIT;
    }

    private void startWalking(int dir) {
        this.direction=dir;
        aimAtNeighbour(direction);
        
        int base=walkAnim(direction);
        sprite.setAnim(base,-1);
        // Resetting turnTime restarts the three-second re-heading timer checked in STATE_WALK.
        turnTime=GameScreen.currentTime();
    }
    private void aimAtNeighbour(int dir) {
        // Goal is the pixel position of the neighbouring tile in that direction
        probeNeighbour(tileX, tileY, dir);
        
        goalX = GameScreen.tileCenterX(probeX, probeY);
        goalY = GameScreen.tileToPixelY(probeX, probeY);
    }

    private static boolean isWalkable(int x,int y) {
        // Tiles outside the grid count as blocked, like tiles with physics flag 79, so the grid
        // edge acts as a wall.
        return !(x<0||x>=GameScreen.getGridWidth()||y<0||y>=GameScreen.getGridHeight()||GameScreen.hasPhysicsFlag(x,y,79));
    }

    // =========================================================================
    // Choose the next walking direction
    // =========================================================================
    private int chooseDirection(boolean mayKeepHeading) {
        // Returns the current heading unchanged, a perpendicular or reversed heading, a random
        // open heading, or -1 when no adjacent tile is walkable.
        int recentDir=direction;
        int tx=tileX, ty=tileY;

        boolean canN2=false;
        boolean canE2=false;
        boolean canW2=false;
        boolean canS2=false;

        int mCount=0, mCount2=0;
        // The current heading is never listed. validMoves gets headings whose next tile is
        // walkable; exitDirs gets those whose tile two steps away is walkable too. Heading E at
        // (5,5) with (5,4) and (5,3) open but (3,5) blocked and (4,5) open gives validMoves {N, W}
        // and exitDirs {N}.
        if(this.direction!=DIR_N&&isWalkable(tx,ty-1)){ validMoves[mCount++]=DIR_N; if(isWalkable(tx,ty-2)){ exitDirs[mCount2++]=DIR_N; canN2=true; } }
        if(this.direction!=DIR_E&&isWalkable(tx+1,ty)){ validMoves[mCount++]=DIR_E; if(isWalkable(tx+2,ty)){ exitDirs[mCount2++]=DIR_E; canE2=true; } }
        if(this.direction!=DIR_W&&isWalkable(tx-1,ty)){ validMoves[mCount++]=DIR_W; if(isWalkable(tx-2,ty)){ exitDirs[mCount2++]=DIR_W; canW2=true; } }
        if(this.direction!=DIR_S&&isWalkable(tx,ty+1)){ validMoves[mCount++]=DIR_S; if(isWalkable(tx,ty+2)){ exitDirs[mCount2++]=DIR_S; canS2=true; } }

        boolean shouldRandom=true;
        // The heading is kept when at most one two-tile exit exists, otherwise on a 50% draw; with
        // mayKeepHeading false a turn is always attempted.
        if(mayKeepHeading&&recentDir!=-1){
            if(mCount2<=1) shouldRandom=false;
            else if(GameCanvas.randomInt(0,1000)<500) shouldRandom=false;
        }

        if(shouldRandom){
            // Perpendicular headings with two tiles of room come first, by coin flip when both
            // qualify, then reversal; failing both, -1 falls through to the random pick below.
            switch(recentDir){
                case DIR_N: case DIR_S:
                    if(canW2&&canE2){ recentDir=DIR_W; if(GameCanvas.randomInt(0,100)<50) recentDir=DIR_E; }
                    else if(canW2) recentDir=DIR_W;
                    else if(canE2) recentDir=DIR_E;
                    else if(recentDir==DIR_N&&canS2) recentDir=DIR_S;
                    else if(recentDir==DIR_S&&canN2) recentDir=DIR_N;
                    else recentDir=-1;
                    break;
                case DIR_E: case DIR_W:
                    if(canN2&&canS2){ recentDir=DIR_N; if(GameCanvas.randomInt(0,100)<50) recentDir=DIR_S; }
                    else if(canN2) recentDir=DIR_N;
                    else if(canS2) recentDir=DIR_S;
                    else if(recentDir==DIR_E&&canW2) recentDir=DIR_W;
                    else if(recentDir==DIR_W&&canE2) recentDir=DIR_E;
                    else recentDir=-1;
                    break;
                case DIR_NONE: break;
            }
        }

        if(recentDir==-1){
            // Open corridors are preferred over single free tiles; if both lists are empty the
            // result stays -1.
            if(mCount2>0) recentDir=exitDirs[GameCanvas.randomInt(0,mCount2)];
            else if(mCount>0) recentDir=validMoves[GameCanvas.randomInt(0,mCount)];
        }
        return recentDir;
    }

    // =========================================================================
    // Update
    // =========================================================================
    public final void update() {
        tick(GameCanvas.frameTime);
        
        // Flag 512 marks a hit; it is cleared at the end of update, so each hit is read in one
        // frame only.
        boolean wasHit=hasFlag(512);
        boolean hitThisFrame=false;
        if(wasHit) {
            // Cooldown: a new hit within 2 seconds does not restart the hit animation
            if(GameScreen.currentTime()-lastHitTime<2000){
                // Within 2000 ms of the last hit the animation is not restarted, but the reward
                // and mission callback below still run; lastHitTime changes only in startHit.
                wasHit=false;
            }
            hitThisFrame=true;
            GameScreen.collectReward(this);
            GameScreen.checkMissionCallbacks(18, objId);
        }

        switch(state){
            case STATE_NEW: {
                startStanding();
                break;
            }
            case STATE_STAND: {
                if(wasHit){ startHit(); break; }

                // Hold still while moving is reported and this is the first table entry
                if(GameScreen.isTutorial()) {
                    // In the tutorial, the creature whose objId matches the first equip row never
                    // leaves the standing state.
                    if(objId==GameScreen.equip[0][0]) break;
                }

                // Once the standing animation finishes, start walking
                int loopsRemaining = sprite.loopsLeft;
                // The looping stand (count -1) never completes this check; only the one-shot
                // replay set below makes loopsLeft non-negative, and when that replay finishes the
                // creature starts walking in its current direction.
                if (loopsRemaining >= 0 && sprite.isCycleComplete()) {
                    aimAtNeighbour(direction);
                    sprite.setAnim(walkAnim(direction), -1);
                    
                    walkStartTime = GameScreen.currentTime();
                    turnTime   = GameScreen.currentTime();
                    // Walk length is 8000 to 11999 ms before a stop becomes possible.
                    walkDuration      = GameCanvas.randomInt(8000, 12000);
                    state          = STATE_WALK;
                    break;
                }

                if (loopsRemaining < 0) {
                    // Occasionally replay the looping standing animation
                    boolean shouldLook = false;
                    // Time is measured from entering the standing state, and standStartTime is not
                    // reset by a replay.
                    long timeSinceLast = GameScreen.currentTime() - standStartTime;
                    if (timeSinceLast >= 3000) {
                        shouldLook = true; // always after 3 seconds
                    } else if (timeSinceLast >= 1500) {
                        shouldLook = (GameCanvas.randomInt(0, 1000) < 2); // 0.2% chance per update
                    }
                    
                    if (shouldLook) {
                        // Preserve their current row and frame
                        int currentSequence = sprite.sequenceIndex;
                        int currentFrame = sprite.frameIndex;

                        // Restart the same sequence once, then restore the frame
                        sprite.setAnim(-1, 1);
                        sprite.setAnim(currentSequence, 1); 
                        sprite.setFrame(currentFrame);
                    }
                }
                break;
            }
            case STATE_WALK: {
                if(wasHit){ startHit(); break; }

                tickAccum+=GameCanvas.frameTime;
                if(tickAccum>=speed) {
                    // The remainder is kept: with speed 80 and 95 ms gathered, one step is taken
                    // and 15 ms carry over. At most one step is taken per update.
                    tickAccum%=speed;
                    // Squared distance under 5 means within about two pixels, e.g. dx 2 and dy 1
                    // gives 5, not at goal, while dx 2 and dy 0 gives 4.
                    boolean atGoal=((goalX-x)*(goalX-x)+(goalY-y)*(goalY-y))<5;
                    probeNeighbour(tileX, tileY, this.direction);
                    // true when the tile ahead can be entered
                    boolean canGoAhead=isWalkable(probeX,probeY);

                    // If the goal lies on another tile than the current one, re-align
                    if(!atGoal && !canGoAhead) {
                        int gtx=GameScreen.pixelToTileX(goalX,goalY);
                        int gty=GameScreen.pixelToTileY(goalX,goalY);
                        // Blocked ahead with a goal on another tile means the goal can't be
                        // reached, so the creature is aligned and treated as arrived, forcing a
                        // new heading below.
                        if(gtx!=tileX||gty!=tileY) {
                            alignToTileEdge();
                            atGoal=true;
                        }
                    }

                    if(atGoal) {
                        if(!canGoAhead) {
                            int recentDir = chooseDirection(false); 
                            if(recentDir==DIR_NONE) {
                                // No walkable neighbour: the creature is repositioned and break
                                // skips movement for this step.
                                GameUi.placeRandomly(this,true);
                                break;
                            }
                            if(recentDir!=direction) alignToTileEdge();
                            startWalking(recentDir);
                        } else {
                            // At the goal with the way open, the goal advances one tile further.
                            aimAtNeighbour(direction);
                        }
                    }

                    if (canGoAhead) {
                        long tPatrol = GameScreen.currentTime() - walkStartTime;
                        long tStuck  = GameScreen.currentTime() - turnTime;

                        // Walked long enough: 50% chance to stop and stand
                        if (tPatrol > walkDuration) {
                            // Once walkDuration passes, each step has a 50% chance to stop, so
                            // stopping is checked again on every later step.
                            if (GameCanvas.randomInt(0, 100) < 50) {
                                int stand = standAnim(direction);
                                sprite.setAnim(stand, -1);
                                standStartTime = GameScreen.currentTime();
                                state = STATE_STAND;
                                break;
                            }
                        }

                        // After 3 seconds on the same heading, maybe pick another one
                        if (tStuck >= 3000 && atGoal) {
                            int recentDir = chooseDirection(true); 
                            if (recentDir != direction) alignToTileEdge();
                            startWalking(recentDir);
                        }
                    }
                    
                    // Step along the isometric direction
                    int nextPixelX = x; int nextPixelY = y;
                    // Each step is two pixels horizontally and one vertically, a 2:1 isometric
                    // diagonal.
                    switch (direction) {
                        case DIR_N: nextPixelX-=2; nextPixelY-=1; break;
                        case DIR_E: nextPixelX+=2; nextPixelY-=1; break;
                        case DIR_W: nextPixelX-=2; nextPixelY+=1; break;
                        case DIR_S: nextPixelX+=2; nextPixelY+=1; break;
                    }

                    // No direction: nothing to move
                    if (nextPixelX == x && nextPixelY == y) break;

                    int futureTx = GameScreen.pixelToTileX(nextPixelX, nextPixelY);
                    int futureTy = GameScreen.pixelToTileY(nextPixelX, nextPixelY);
                    boolean allow = true;

                    // Moves within the current tile are always allowed; walkability is checked
                    // only when a step crosses into a new tile.
                    if (futureTx != tileX || futureTy != tileY) {
                        if (!isWalkable(futureTx, futureTy)) allow = false;
                    }

                    if (allow) {
                        setPosition(nextPixelX, nextPixelY);
                        if (futureTx != tileX || futureTy != tileY) {
                            tileX = futureTx;
                            tileY = futureTy;
                        }
                    }
                }
                break;
            }
            case STATE_HIT: {

                if (sprite.isCycleComplete()) {
                    // Returns to whichever of standing or walking began more recently;
                    // walkStartTime is set only when leaving the standing state, not in
                    // startWalking.
                    if (standStartTime > walkStartTime) {
                        int frame = standAnim(direction);
                        sprite.setAnim(frame, -1);
                        state = STATE_STAND;
                    } else {
                        int frame = walkAnim(direction);
                        sprite.setAnim(frame, -1);
                        state = STATE_WALK;
                    }
                }
            }
            break;
        }

        // Hovering is skipped on hit frames and while flag 64 is set, which setMode(true, ...)
        // does.
        if(!hitThisFrame&&!hasFlag(64)) GameScreen.hoverIfNear(this);
        
        // Clear one-shot flags AFTER state machine
        clearFlag(512);
        clearFlag(256);
    }

    // =========================================================================
    // Update screen position and sprite placement
    // =========================================================================
    public final void refresh(boolean flag) {
        // The flag argument is ignored; the screen position is recomputed before the sprite is
        // placed.
        updateScreenPos();
        if(sprite!=null){ GameObject.setSpriteDest(sprite,screenX,screenY); }
    }
}
