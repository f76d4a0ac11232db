/*
 * Combines three jobs in one type. Instances animate a sequence of cells from a TiledMapLayer
 * model: update advances the frame by elapsed time and render paints it to GameCanvas.graphics.
 * The static sound members keep one MMAPI Player per channel. Callers post requests into a
 * per-channel circular int queue (queueSoundEvent, stopChannel), and updateChannels drains it,
 * then steps volume, tempo and MIDI controller fades; it runs either from a background thread in
 * run() or from resumeUpdate. The static renderer members keep one int state row per layer in
 * spriteStates, paint only the newly visible map tiles into a circular back buffer, record dirty
 * rectangles and copy the view to the screen in up to four pieces. allocate must run before the
 * sound calls and initRenderer before the layer calls, since they create the arrays the rest
 * index.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Sprite animation instance, sound playback engine and a small software tile-map renderer.
 *
 * This class owns multiple responsibilities:
 * 
 * - Frame animation of the cells of a {@link TiledMapLayer} (one instance per animation).
 *
 * - Music and sample playback via MMAPI (Manager/Player/MIDIControl).
 *
 * - Per-channel volume, tempo and MIDI controller fades
 *
 * - A lightweight tile-map renderer (scrolling, back buffer, dirty rectangles, scaling).
 */

final class SoundEngine implements Runnable {
	
    /**
     * Builds an idle instance with no model; allocate uses one as the Runnable of the sound
     * thread.
     */
    SoundEngine() {
        reset();
    }

    /**
     * Places the animation and attaches its model; setModel leaves no sequence selected, so
     * nothing draws until setAnim picks one.
     */
    SoundEngine(TiledMapLayer model, int posX, int posY) {
        reset();
        this.x = posX;
        this.y = posY;
        setModel(model);
    }

    /**
     * Resets animation playback state
     * to default values.
     */
    final void reset() {
        x = 0;
        y = 0;
        // A sequence index of -1 means idle: render, update, getFrameCell and isCycleComplete all
        // check for it first.
        sequenceIndex = -1;
        frameIndex = 0;
        model = null;
        flipBits = 0;
        currTime = 0;
        // Default of a single pass; setAnim overwrites it with loop - 1.
        loopsLeft = 1;
        
        paletteIdx = -1;
        // Starting as complete makes the next setAnim restart even when it asks for the same
        // sequence index.
        cycleComplete = true;
        if (Config.FADE_EFFECT) {
            // -1 turns off the fade effect in render.
            fade = -1;
        }
    }

    /**
     * Phải gọi hàm này trước khi setAnim !!!
     */
    final void setModel(TiledMapLayer model) {
        // setAnim reads model.getAnimCount, so the model has to be in place before any animation
        // is chosen.
        this.model = model;
        if (this.model != null) {
            // setAnim(-1, -1) passes its checks (the index is only tested against the upper bound)
            // and selects no sequence: setFrame returns -1 without touching the frame, and
            // loopsLeft becomes -2.
            setAnim(-1, -1);
        } else {
            // Without a model only the sequence is cleared; frame, timer and loop count keep their
            // old values.
            sequenceIndex = -1;
        }
    }

    /**
     * Sets this animation to begin iterating through the specified animation.
     *
     * @param animIndex Animation index to start playing
     * @param loop Number of loops to iterate through the animation. -1 makes
     * the animation loop infinitely.
     */
    final void setAnim(int animIndex, int loop) {

        // The preconditions are an attached model, an index below the model's animation count and
        // a nonzero loop value; each violation is reported through GameCanvas.failBadAnimation.
        if (model == null) {
            GameCanvas.failBadAnimation();
        }

        if (animIndex >= model.getAnimCount()) {
            GameCanvas.failBadAnimation();
        }

        if (loop == 0) {
            GameCanvas.failBadAnimation();
        }

        // Restarts only when the last run finished or another sequence is requested, so calling
        // again with the running sequence every tick keeps its frame and remaining loops.
        if (cycleComplete || (animIndex != this.sequenceIndex)) {
            this.sequenceIndex = animIndex;
            // frameDuration is the length in ms of one unit of the model's per-frame duration,
            // taken from the global frame rate.
            this.frameDuration = frameIntervalMs;
            setFrame(0);
            // loopsLeft counts the repeats after the current pass. loop 1 gives 0 (play once, then
            // complete), loop 3 gives 2, and loop -1 gives -2, which update never lowers, so the
            // sequence repeats forever.
            this.loopsLeft = loop - 1;
            cycleComplete = false;
        }

    }

    /**
     * Jumps within the current sequence, wrapping with the frame count (6 in a 4-frame sequence
     * gives 2), and restarts the frame timer; returns the frame used, or -1 with nothing changed
     * when no sequence is set.
     */
    final int setFrame(int frame) {
        if (sequenceIndex < 0) {
            return -1;
        }
        frame %= getFrameCount();
        frameIndex = frame;
        currTime = 0;
        return frame;
    }

    /**
     * Picks a frame through GameCanvas.randomInt with the sequence's frame count as the upper
     * argument and restarts the frame timer.
     */
    final void setRandomFrame() {
        frameIndex = GameCanvas.randomInt(0, getFrameCount());
        currTime = 0;
    }

    /**
     * Returns the tile id that the model stores for the current sequence and frame, or -1 when
     * there is no model or no sequence.
     */
    final int getFrameCell() {
        if (model == null || sequenceIndex == -1) {
            return -1;
        }
        return this.model.getTileIdAt(sequenceIndex, frameIndex);
    }

    // maps an orientation code to the transform bits used by the layer
    final void setFlip(int orientation) {
        // Codes 0 to 3 swap their two low bits (1 becomes 2, 2 becomes 1, 0 and 3 stay the same),
        // while codes 4 to 7 keep bit 2 and toggle bit 0 (4 becomes 5, 6 becomes 7). Any other
        // code leaves flipBits unchanged.
        switch (orientation) {
            case 0:
                flipBits = 0;
                break;
            case 1:
                flipBits = 2;
                break;
            case 2:
                flipBits = 1;
                break;
            case 3:
                flipBits = 3;
                break;
            case 4:
                flipBits = 5;
                break;
            case 5:
                flipBits = 4;
                break;
            case 6:
                flipBits = 7;
                break;
            case 7:
                flipBits = 6;
                break;
            default:                
                break;
        }
    }

    /**
     * Number of frames in the current sequence, or -1 when none is selected; reports a bad
     * animation if no model is attached.
     */
    private int getFrameCount() {
        if (model == null) {
            GameCanvas.failBadAnimation();
        }
        if (this.sequenceIndex >= 0) {
            return this.model.getFrameCount(this.sequenceIndex);
        }
        return -1;
    }

    /**
     * Display time of the current frame in ms, as the model's duration value times frameDuration:
     * a value of 3 with a frameDuration of 50 gives 150 ms. It is 0 when idle.
     */
    private int getFrameRenderTime() {
        if (sequenceIndex >= 0) {
            return this.model.getFrameDuration(this.sequenceIndex, frameIndex) * frameDuration;
        }
        return 0;
    }

    /**
     * Idle counts as finished. A negative loopsLeft (endless looping) is checked before the flag,
     * so such an animation is never reported as finished.
     */
    final boolean isCycleComplete() {
        if (sequenceIndex < 0) {
            return true;
        }
        if (loopsLeft < 0) {
            return false;
        }
        return cycleComplete;
    }

    final void render() {
        if (sequenceIndex < 0) {
            return;
        }
        // A finished one-shot animation keeps its last frame, and it is drawn only when
        // Config.SKIP_IDLE_CHECK is set.
        if (Config.SKIP_IDLE_CHECK || !cycleComplete) {            
            boolean pushed = false;
            // A fade value other than -1 and 100 turns on the scaling slot with the fade as its
            // parameter, but only when that slot isn't already on; pushed records that this call
            // must clear it afterwards.
            if (Config.FADE_EFFECT && fade != -1 && fade != 100 && !GameCanvas.isFlagSet(SCALE_SLOT)) {
                pushed = true;
                GameCanvas.enableEffect(SCALE_SLOT);
                GameCanvas.setEffectParam(fade);
            }
            // A palette override is swapped into the model only for this draw, then the previous
            // palette is put back, so later draws of the same model use its own palette again.
            if (paletteIdx != -1) {
                int oldPal = this.model.getCurrentPalette();
                this.model.setCurrentPalette(paletteIdx);
                this.model.paintCellTransform(GameCanvas.graphics, this.sequenceIndex, frameIndex, x, y, flipBits);
                this.model.setCurrentPalette(oldPal);
            } else {
                this.model.paintCellTransform(GameCanvas.graphics, this.sequenceIndex, frameIndex, x, y, flipBits);
            }
            // Clears the render flag bits only when this call turned the effect on, leaving an
            // effect set by an outer caller in place.
            if (Config.FADE_EFFECT && pushed) {
                GameCanvas.renderFlags &= ~0xcd7e0;
            }
        }
    }

    /**
     * currTime holds the time already spent on the current frame. While it covers the frame's
     * display time, the excess carries into the next frame, so one call can skip several frames:
     * frames of 100 ms and currTime 250 advance two frames and leave 50 ms. deltaT is added only
     * after stepping, so each call's time takes effect on the next call.
     */
    final void update(int deltaT) {
        if (!cycleComplete && sequenceIndex >= 0) {
            int cycleTime = getFrameRenderTime();
            // A zero display time would pass the loop test on every pass; with SKIP_ZERO_PERIOD
            // such a frame stops the stepping here instead.
            if (Config.SKIP_ZERO_PERIOD && cycleTime == 0) {
                return;
            }
            while (currTime >= cycleTime) {
                currTime -= cycleTime;
                if (frameIndex < (this.model.getFrameCount(this.sequenceIndex) - 1)) {
                    frameIndex++;
                } else {
                    // At the last frame: with no repeats left the cycle ends and the last frame
                    // stays shown, a positive count is used up one pass at a time, and a negative
                    // count restarts from frame 0 without changing.
                    if (loopsLeft == 0) {
                        cycleComplete = true;
                        break;
                    }
                    if (loopsLeft > 0) {
                        loopsLeft--;
                    }
                    frameIndex = 0;
                }
                cycleTime = getFrameRenderTime();
                if (Config.SKIP_ZERO_PERIOD && cycleTime == 0) {
                    break;
                }
            }
            currTime += deltaT;
        }
    }

    /**
     * Wraps a queue slot index into 0..QUEUE_SIZE-1 by adding or subtracting the size, so negative
     * values land in range too: with a size of 8, -1 becomes 7 and 9 becomes 1.
     */
    private final static int wrapIndex(int i) {
        while (i >= Config.QUEUE_SIZE) {
            i -= Config.QUEUE_SIZE;
        }
        while (i < 0) {
            i += Config.QUEUE_SIZE;
        }
        return i;
    }

    /**
     * eventQueue gives each channel QUEUE_SIZE records of EVT_SLOTS ints: type, sound index,
     * priority, volume and loops. With a size of 8 and 5 slots, channel 2 slot 3 starts at 2*40 +
     * 3*5 = 95.
     */
    private final static int queueOffset(int ch, int slot) {
        return ch * Config.QUEUE_SIZE * EVT_SLOTS + slot * EVT_SLOTS;
    }

    /**
     * synchronized because the update thread removes records while game code adds them.
     */
    private static synchronized void enqueueEvent(int ch, int type, int soundIdx, int order, int volume, int looping) {
        // Requests made before allocate or after release are dropped.
        if (!ready) return;
        int head = queueHead[ch], count = queueCount[ch];
        // The new record goes into the slot after the newest one, at head plus count wrapped.
        int insertIdx = wrapIndex(head + count);
        // drops queued events of the same type that the new one supersedes
        for (int i = 0; i < count; i++) {
            int oldIdx = queueOffset(ch, wrapIndex(insertIdx - i - 1));
            // A queued record of the same type is blanked. Start and prep records are blanked only
            // when their priority value is at least the new one's, so a queued request with a
            // lower value survives. Blanked records still occupy their slots and count until they
            // are dequeued, and updateChannels ignores them.
            if (eventQueue[oldIdx] == type && (type != EVT_START_PLAYER && type != EVT_PREP_PLAYER || eventQueue[oldIdx + 2] >= order)) {
                eventQueue[oldIdx] = EVT_NONE;
            }
        }
        int ptr = queueOffset(ch, insertIdx);
        eventQueue[ptr] = type;
        eventQueue[++ptr] = soundIdx;
        eventQueue[++ptr] = order;
        eventQueue[++ptr] = volume;
        eventQueue[++ptr] = looping;
        // The count grows by one; the head moves only in dequeueEvent.
        queueCount[ch]++;
    }

    /**
     * Copies the oldest record into out[0..4] and writes the count before removal into
     * out[EVT_SLOTS], so out[5] > 0 tells the caller that out holds a valid record.
     */
    private static synchronized void dequeueEvent(int ch, int[] out) {
        out[EVT_SLOTS] = queueCount[ch];
        if (queueCount[ch] > 0) {
            int src = queueOffset(ch, queueHead[ch]);
            System.arraycopy(eventQueue, src, out, 0, EVT_SLOTS);
            queueHead[ch] = wrapIndex(queueHead[ch] + 1);
            queueCount[ch]--;
        }
    }

    /**
     * Creates the per-channel arrays sized by MAX_CHANNELS, marks each channel as holding no sound
     * with an empty queue, sets ready and starts the update thread when THREADED; the other sound
     * methods return early or index these arrays, so this must run first.
     */
    static void allocate() {
        if (!Config.SOUND_ENABLED) return;
        int size = maxChannels;
        chn_guard = new Player[maxChannels];
        if (Config.CACHE_PLAYERS) {
            // Cache of prebuilt players, indexed by sound id.
            players = new Player[SOUND_SLOTS];
        }
        soundByChannel = new int[size];
        channelPriority = new int[size];
        channelState = new int[size];
        channelVolume = new int[size];
        channelLoops = new int[size];
        eventQueue = new int[size * Config.QUEUE_SIZE * EVT_SLOTS];
        queueHead = new int[size];
        queueCount = new int[size];
        // One slot more than a record, for the count written by dequeueEvent.
        currentEvent = new int[EVT_SLOTS + 1];
        if (Config.SOUND_FADES) {
            fadeStatusByChannel = new int[size * VOL_SLOTS_PER_CHN];
            tempoFadeByChannel = new int[size * VOL_SLOTS_PER_CHN];
            // Each player channel has 16 MIDI-channel controller records of CTL_SLOTS ints.
            midiControllerFadeStatusByChannel = new int[size * MIDI_CHANNEL_COUNT_MAX * CTL_SLOTS];
            controllerFadesByChannel = new int[size];
            inProgressByChannel = new boolean[size];
            

            for (int chn = 0; chn < size; chn++) {    
                controllerFadesByChannel[chn] = 0;    
                // Only the state slot of each volume and tempo record is set; its target and speed
                // slots start at 0 from array creation.
                fadeStatusByChannel[chn * VOL_SLOTS_PER_CHN] = S_IDLE;
                tempoFadeByChannel[chn * VOL_SLOTS_PER_CHN] = S_IDLE;        
                
                inProgressByChannel[chn] = false;      

                for (int ctrl = 0; ctrl < MIDI_CHANNEL_COUNT_MAX; ctrl++) {
                    int baseIndex = (chn * MIDI_CHANNEL_COUNT_MAX + ctrl) * CTL_SLOTS;
                    midiControllerFadeStatusByChannel[baseIndex] = S_IDLE;
                    // Each controller value starts at 127, the highest 7-bit MIDI data value.
                    midiControllerFadeStatusByChannel[baseIndex + CTL_IDX_VALUE] = 127;      
                }           
            }
            lastIdleMs = 0;
        }
        
        for (int i = 0; i < size; i++) {
            soundByChannel[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }    

        totalSounds = SOUND_SLOTS;
        soundData = new byte[SOUND_SLOTS][];
        soundType = new int[totalSounds];
        globalVolume = 100;
        // ready is set before the thread starts, so its first pass already works.
        ready = true;
        if (Config.THREADED) {
            eng = new SoundEngine();
            // run keeps looping while the static thread field is non-null; release clears the
            // field to end it.
            thread = new Thread(eng);
            thread.start();
        }
    }

    static void release() throws MediaException {
        if (!Config.SOUND_ENABLED) return;
        // silenceAll queues a stop on each channel and may run an update pass; stopPlayer then
        // releases each player directly, whatever the queue did.
        silenceAll();
        for (int chn = 0; chn < maxChannels; chn++) {
            stopPlayer(chn);
        }
        chn_guard = null;
        // ready is cleared before the arrays are nulled, so methods that check it return early
        // instead of touching nulled arrays.
        ready = false;
                
        for (int i = 0; i < totalSounds; i++) {
            soundData[i] = null;
        }
        
        soundData = null;
        soundType = null;
        
        // Cached players are closed here, because stopPlayer leaves players that have a cache
        // entry open.
        if (Config.CACHE_PLAYERS) {
            for (int i = 0; i < totalSounds; i++) {
                if (players[i] != null)
                    players[i].close();
                players[i] = null;
            }
        }
        soundByChannel = null;
        channelPriority = null;
        channelState = null;
        channelVolume = null;
        channelLoops = null;
        // Nulling thread ends run's loop after its current sleep.
        thread = null;
        eventQueue = null;
        queueHead = null;
        queueCount = null;
        currentEvent = null;
        if (Config.SOUND_FADES) {
            fadeStatusByChannel = null;
            tempoFadeByChannel = null;
            midiControllerFadeStatusByChannel = null;
            controllerFadesByChannel = null;
            
        }
        if (Config.DEBUG_GC) {
            System.gc();
        }
    }

    /**
     * Loads resource i through GameCanvas.loadBytes and keeps its bytes and resource type; s is
     * only logged. With CACHE_PLAYERS and preload, a Player is built at once and the bytes are
     * dropped, so hasSound then finds the player instead of the data.
     */
    static void loadSound(String s, int i, boolean preload) throws IOException, MediaException {
        if (!Config.SOUND_ENABLED) return;
        if (!ready) {
            return;
        }
        if (i < 0) {
            return;
        }
        GameCanvas.logMessage(s);
        byte[] data = GameCanvas.loadBytes(i);
        int type = GameCanvas.resourceType;
        // ready is checked again after the load, so a release during loading leaves the nulled
        // arrays untouched.
        if (!Config.SOUND_ENABLED || !ready) {
            return;
        }
        if (data == null || data.length <= 0) {
            return;
        }
        soundData[i] = data;
        soundType[i] = type;
        if (Config.CACHE_PLAYERS && preload) {
            players[i] = Manager.createPlayer(
                    new ByteArrayInputStream(
                    soundData[i]),
                    GameCanvas.getContentType(soundType[i]));
            soundData[i] = null;
        }
    }

    /**
     * Kiểm tra âm thanh id đã được nạp (dữ liệu hoặc player) hay chưa
     *
     * @param id ID file âm thanh
     * @return TRUE nếu soundData[id] hoặc players[id] khác null, ngược lại
     * trả về FALSE
     */
    static boolean hasSound(int id) {
        // Either stored bytes or a cached player count as loaded; ids past either array, or
        // missing arrays, report false.
        if (soundData != null && id < soundData.length && soundData[id] != null) {
            return true;
        }        
        if (players != null && id < players.length && players[id] != null) {
            return true;
        }
        return false;
    }

    static void unloadSound(int idx) {
        if (!Config.SOUND_ENABLED || !ready) return;
        if (idx < 0) {
            return;
        }
        // With caching, the cached player is closed and channels bound to this sound are marked
        // unrealized, so prepareChannel won't treat them as ready to reuse: its early return needs
        // a state other than CS_UNREALIZED.
        soundData[idx] = null;
        if (Config.CACHE_PLAYERS) {
            if (players != null)
                if (players[idx] != null) 
                    players[idx].close();
            players[idx] = null;
            for (int chn = 0; chn < maxChannels; chn++) {
                if (idx == getPlayingSound(chn)) {
                    channelState[chn] = CS_UNREALIZED;
                    chn_guard[chn] = null;  // prevents deallocating the closed player
                }
            }
        }
        if (Config.DEBUG_GC) {
            System.gc();
        }
    }

    /**
     * Posts a start request; a negative index or zero volume is ignored. loops 0 means endless,
     * since updateChannels turns it into setLoopCount(-1). The priority is compared in
     * enqueueEvent and prepareChannel.
     */
    static void queueSoundEvent(int chn, int idx, int loops, int volume, int priority) {
        if (!Config.SOUND_ENABLED) return;
        if (idx < 0 || volume == 0) return;
        enqueueEvent(chn, EVT_START_PLAYER, idx, priority, volume, loops);
    }

    /**
     * Queues a stop and at once cancels the channel's volume fade, tempo fade and all 16
     * controller fades, so later passes don't keep fading a stopped channel.
     */
    final static void stopChannel(int chn) {
        if (!Config.SOUND_ENABLED) return;
        enqueueEvent(chn, EVT_STOP_PLAYER, -1, -1, -1, -1);
        if (Config.SOUND_FADES) {
            if (Config.SOUND_FADES) {
                clearFade(chn);
                setTempoFade(S_IDLE, chn);
                for (int ctrl = 0; ctrl < MIDI_CHANNEL_COUNT_MAX; ctrl++) 
                    setControllerFade(S_IDLE, chn, ctrl);
            }
        }
    }

    /**
     * Binds sound idx to the channel, realizing and prefetching its player, and leaves the channel
     * CS_REALIZED for a following start. It does nothing when the channel is playing a sound with
     * a lower priority value, or already holds idx in any state but unrealized.
     */
    private static void prepareChannel(int chn, int idx, int priority) throws IOException, MediaException {
        if (!Config.SOUND_ENABLED) return;
        if (channelState[chn] == CS_STARTED && channelPriority[chn] < priority)
            return;
        if (soundByChannel[chn] == idx && channelState[chn] != CS_UNREALIZED)
            return;
        // The previous sound is remembered so that its cached player can be stopped after the
        // switch.
        int prev = soundByChannel[chn];
        stopPlayer(chn);
        // With caching, the channel takes the sound's prebuilt player; when there is none, a new
        // player is built from the stored bytes.
        if (Config.CACHE_PLAYERS) {
            chn_guard[chn] = null;
            if (Config.SOUND_ENABLED) {
                chn_guard[chn] = players[idx];
            }
        }
        if (chn_guard[chn] == null) {
            // With neither a player nor bytes, the channel stays unrealized after stopPlayer and
            // nothing is bound.
            if (soundData[idx] == null)
                return;
            chn_guard[chn] = Manager.createPlayer(new ByteArrayInputStream(soundData[idx]), GameCanvas.getContentType(soundType[idx]));
        }
        if (chn_guard[chn] == null)
            return;
        // realize and prefetch can throw MediaException; updateChannels catches it per record.
        chn_guard[chn].realize();
        chn_guard[chn].prefetch();
        channelState[chn] = CS_REALIZED;
        soundByChannel[chn] = idx;
        // With caching, the previous sound's cached player is also stopped when its state reads
        // 400.
        if (prev >= 0 && prev < totalSounds && Config.CACHE_PLAYERS) {
            int prevState = -1;
            if (Config.SOUND_ENABLED && ready) {
                prevState = (prev >= 0 && prev < totalSounds && players != null && players[prev] != null) ? players[prev].getState() : -1;
            }            
            if (prevState == 400) {
                players[prev].stop();
            }
        }
    }

    /**
     * Sets the global volume back to 100 and reapplies each channel's volume from its last start;
     * failures are ignored.
     */
    static void restoreVolumes() {
        if (!Config.SOUND_ENABLED) return;
        if (!ready) {
            return;
        }
        globalVolume = 100;
        try {
            for (int i = 0; i < maxChannels; i++) {
                setChannelVolume(i, channelVolume[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Turns the player's VolumeControl level back into the channel scale by dividing out
     * globalVolume: level 40 at global 50 gives 4000*100/5000 = 80. Returns 0 with no player or on
     * any exception, such as a missing control.
     */
    private static int getChannelVolume(int chn) {
        if (!Config.SOUND_ENABLED) return 0;
        if (!ready) {
            return 0;
        }
        try {
            if (chn_guard[chn] == null) {
                return 0;
            }
            return ((VolumeControl) chn_guard[chn].getControl("VolumeControl")).getLevel() * 100 * 100 / (globalVolume * 100);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Reverse of getChannelVolume: level = volume*global*100/10000, so 80 at global 50 gives 40.
     * Applied only with VOLUME_CONTROL.
     */
    private static void setChannelVolume(int chn, int volume) {
        if (!Config.SOUND_ENABLED || !ready) return;
        if (chn_guard[chn] == null) 
            return;
        try {
            if (chn_guard[chn] != null && Config.VOLUME_CONTROL) {
                ((VolumeControl) chn_guard[chn].getControl("VolumeControl")).setLevel(
                        volume * globalVolume * 100 / 10000);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Threaded: restarts the update thread if it has exited; after release the field is null, so
     * nothing restarts. Otherwise it runs one update pass right away.
     */
    static void resumeUpdate() {
        
        if (Config.THREADED) {
            if (thread != null && !thread.isAlive()) {
                thread = new Thread(eng);
                thread.start();
            }
        } else {
            updateChannels();
        }
    }

    /**
     * One pass over each channel: drains its queue, applying the records in order, then steps its
     * fades. With THREADED, a caller that finds updating set returns at once instead of running a
     * second pass.
     */
    private static void updateChannels() {        
        if (!Config.SOUND_ENABLED || !ready) return;
        if (Config.THREADED) {
            if (updating) return;
            updating = true;
        }
        
        for (int chn = 0; chn < maxChannels; chn++) {
            dequeueEvent(chn, currentEvent);
            if (currentEvent[EVT_SLOTS] > 0) {
                // A channel marked started whose player is no longer started (for example, it
                // finished) is first set back to realized, so prepareChannel's priority check
                // stops protecting it.
                if (channelState[chn] == CS_STARTED) {   
                    boolean started;
                    try {
                        started = isPlaying(chn);
                    } catch (Exception e) {
                        started = false;
                    }
                    if (!started)
                        channelState[chn] = CS_REALIZED;                      
                }
                // Records are applied in queue order until the queue is empty; an exception from
                // one record is swallowed so the remaining ones still run.
                while (currentEvent[EVT_SLOTS] > 0) {
                    try {
                        switch (currentEvent[0]) {                            
                            case EVT_PREP_PLAYER:
                                prepareChannel(chn, currentEvent[1], currentEvent[2]);
                                break;
                            case EVT_CLOSE_PLAYER: 
                                stopPlayer(chn);
                                break;
                            case EVT_START_PLAYER: 
                                {
                                    int i = currentEvent[1];
                                    int priority = currentEvent[2];
                                    int looping = currentEvent[4];
                                    int volume = currentEvent[3];
                                    // Start requests that arrive while the game is paused are
                                    // dropped, not kept for later.
                                    if (Config.SOUND_ENABLED && !GameCanvas.paused) {
                                        prepareChannel(chn, i, priority);
                                        // Starts only when prepareChannel left the channel
                                        // realized with a player. A request that loses to a
                                        // playing sound's priority, or asks for the sound already
                                        // playing there, leaves the state CS_STARTED and so starts
                                        // nothing.
                                        if (!GameCanvas.paused 
                                                && channelState[chn] == CS_REALIZED 
                                                && chn_guard[chn] != null) {
                                            // looping 0 asks for endless play (-1); other values
                                            // are passed to setLoopCount as they are.
                                            if (looping == 0) {
                                                chn_guard[chn].setLoopCount(-1);
                                            } else {
                                                chn_guard[chn].setLoopCount(looping);
                                            }
                                            if (Config.VOLUME_CONTROL) {
                                                ((VolumeControl) chn_guard[chn].getControl("VolumeControl")).setLevel(volume * globalVolume * 100 / 10000);
                                            }
                                            // RESET_MEDIA_TIME rewinds a reused player so it plays
                                            // from the beginning.
                                            if (Config.RESET_MEDIA_TIME) {
                                                chn_guard[chn].setMediaTime(0);
                                            }
                                            chn_guard[chn].start();
                                            channelState[chn] = CS_STARTED;
                                            channelVolume[chn] = volume;
                                            channelLoops[chn] = looping;
                                            channelPriority[chn] = priority;
                                            soundByChannel[chn] = i;                                            
                                        }
                                    }
                                }
                                break;    
                            case EVT_STOP_PLAYER: 
                                {
                                    // A stop keeps the player realized, so a later start of the
                                    // same sound can reuse it without rebuilding.
                                    int idx = chn;
                                    if (chn_guard[idx] != null) {
                                        chn_guard[idx].stop();
                                        channelState[idx] = CS_REALIZED;
                                    }
                                }
                                break;
                            case EVT_PAUSE_PLAYER: 
                                {
                                    int idx = chn; 
                                    // Pause and resume move only between CS_STARTED and CS_PAUSED,
                                    // so resuming a channel that was stopped or never started does
                                    // nothing.
                                    if (channelState[idx] == CS_STARTED && chn_guard[idx] != null) {
                                        chn_guard[idx].stop();
                                        channelState[idx] = CS_PAUSED;
                                    }
                                }
                                break;
                            case EVT_RESUME_PLAYER: 
                                {
                                    int idx = chn;
                                    if (channelState[idx] == CS_PAUSED && chn_guard[idx] != null) {
                                        chn_guard[idx].start();
                                        channelState[idx] = CS_STARTED;
                                     }
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }
                    dequeueEvent(chn, currentEvent);
                }
            }
            


            if (Config.SOUND_FADES) {
                int idx = chn;
                if (Config.SOUND_FADES) {
                    // The sum is zeroed right after use, so each channel gets ticks equal to
                    // GameCanvas.frameTime on each pass, not the wall time since the last pass. A
                    // negative sum is kept and that channel skips fading.
                    lastIdleMs += GameCanvas.frameTime;
                    if (lastIdleMs < 0) 
                        continue;
                    int ticks = lastIdleMs;
                    lastIdleMs = 0;
                    long mediaT;
                    // MMAPI media time is in microseconds. A time of at most ticks*1000 means the
                    // track has just started or looped, so inProgress asks for the held tempo and
                    // controller values to be sent again.
                    if ((mediaT = getMediaTime(idx)) >= 0) {
                        if (mediaT <= ticks * 1000) {    
                            inProgressByChannel[idx] = true;
                        }
                    }
                    try {
                        // Fades advance only while the player is started; a paused or stopped
                        // channel keeps its fade state for later.
                        if (!isPlaying(idx)) 
                            continue;
                    } catch (Exception e) {
                        continue;
                    }
                    int fadeOffset = idx * VOL_SLOTS_PER_CHN;
                    
                    // The volume moves toward the target by speed*ticks/1000 per pass (at least
                    // 1), clamped so it doesn't overshoot. Speed 50 with ticks 40 gives 2 per
                    // pass, so a fade from 80 toward 20 goes 78, 76 and so on.
                    if (fadeStatusByChannel[fadeOffset] != S_IDLE && fadeStatusByChannel[fadeOffset] != S_HOLD) {
                        int targetVolume = fadeStatusByChannel[fadeOffset + VOL_IDX_TARGET];
                        // Starting from the target means a failure below ends the fade, as if the
                        // target had been reached.
                        int currentVolume = targetVolume;

                        try {
                            int currFade = getChannelVolume(idx);
                            int delta = fadeStatusByChannel[fadeOffset + VOL_IDX_SPEED] * ticks / 1000;
                            if (delta < 1) delta = 1;
                            if (currFade < targetVolume) {
                                currentVolume = (targetVolume < (currFade + delta)) ? targetVolume : currFade + delta;
                            } else {
                                currentVolume = (targetVolume > (currFade - delta)) ? targetVolume : currFade - delta;
                            }

                            setChannelVolume(idx, currentVolume);
                        } catch (Exception e) {
                            currentVolume = targetVolume;
                        }

                        // Reaching the target clears the fade; S_FADE_STOP also queues a stop for
                        // the channel, and stopChannel clears the other fades.
                        if (currentVolume == targetVolume) {
                            if (fadeStatusByChannel[fadeOffset] == S_FADE_STOP) {
                                stopChannel(idx);
                            }
                            clearFade(idx);
                        }
                    }
                    
                    // The tempo fade uses the same clamped step. Within 500 of the target, or when
                    // getTempo returns -1, it switches to S_HOLD, which keeps the target for
                    // reapplying later.
                    if (tempoFadeByChannel[fadeOffset] != S_IDLE && tempoFadeByChannel[fadeOffset] != S_HOLD) {
                        int targetTempo = tempoFadeByChannel[fadeOffset + TEMP_IDX_TARGET];
                        int currentTempo = -1;
                        try {
                            currentTempo = getTempo(idx);

                            int delta = tempoFadeByChannel[fadeOffset + TEMP_IDX_SPEED] * ticks / 1000;
                            if (delta < 1) delta = 1;
                            currentTempo = (currentTempo < targetTempo ? 
                                (targetTempo < (currentTempo + delta) ? targetTempo : currentTempo + delta) : 
                                (targetTempo > (currentTempo - delta) ? targetTempo : currentTempo - delta));
                            setTempo(idx, currentTempo);
                        } catch (Exception e) {
                            setTempoFade(S_IDLE, idx);
                        }
                        int distance = (currentTempo - targetTempo) >= 0 ? (currentTempo - targetTempo) : (targetTempo - currentTempo);
                        if (currentTempo < 0 || distance < 500) {
                            setTempoFade(S_HOLD, idx);
                        }
                    } else if (inProgressByChannel[idx] && tempoFadeByChannel[fadeOffset] == S_HOLD) 
                    {
                        try {
                            int desiredTempo = tempoFadeByChannel[fadeOffset + TEMP_IDX_TARGET];
                            int currentTempo = getTempo(idx);
                            if (((currentTempo - desiredTempo) >= 0 ? (currentTempo - desiredTempo) : -(currentTempo - desiredTempo)) >= 500) {
                                setTempo(idx, desiredTempo);
                            }
                        } catch (Exception e) {
                        }
                    }
                    // controllerFadesByChannel has bit ctrl set for each MIDI channel with an
                    // active fade or oscillation. inProgress makes the loop visit all 16, so held
                    // values are resent after a restart.
                    if (controllerFadesByChannel[idx] != 0 || inProgressByChannel[idx]) {
                        for (int ctrl = 0; ctrl < MIDI_CHANNEL_COUNT_MAX; ctrl++) {
                            if ((controllerFadesByChannel[idx] & 1 << ctrl) != 0 || inProgressByChannel[idx]) {
                                // (idx << 4) + ctrl is idx*16 + ctrl, the same record layout that
                                // allocate uses for 16 MIDI channels.
                                int fadeOffset2 = ((idx << 4) + ctrl) * CTL_SLOTS;
                                int state;
                                switch (state = midiControllerFadeStatusByChannel[fadeOffset2]) {
                                    case S_HOLD:
                                        // A held controller resends its target only after the
                                        // track restarts; otherwise it is left alone.
                                        if (inProgressByChannel[idx]) {                                            
                                            int newVolume = midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_TARGET];
                                            try {                                        
                                                sendMidiControl(idx, ctrl, newVolume);                                      
                                            } catch(Exception e1) {
                                            }                                    
                                        }
                                        break;
                                    case S_FADING:
                                        {
                                            // Steps the controller value toward the target like
                                            // the volume fade. sendMidiControl stores the value,
                                            // and if sending fails the value jumps to the target
                                            // so the fade ends; reaching the target sets S_HOLD,
                                            // which clears the channel's bit.
                                            int targetValue = midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_TARGET];
                                            int currentValue = midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_VALUE];
                                            int delta = midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_SPEED] * ticks / 1000;
                                            if (delta < 1) delta = 1;                                
                                            
                                            currentValue = (currentValue < targetValue) ? (targetValue < (currentValue + delta) ? targetValue : currentValue + delta) : (targetValue > (currentValue - delta) ? targetValue : currentValue - delta);

                                            try {                                        
                                                sendMidiControl(idx, ctrl, currentValue);                                      
                                            } catch(Exception e1) {
                                                currentValue = targetValue;
                                            }                                            
                                            if (currentValue == targetValue) {                                            
                                                setControllerFade(S_HOLD, idx, ctrl);
                                            }
                                        }
                                        break;
                                    // oscillation: moves towards the target or towards 0 until its timer runs out
                                    case OSC_TO_TARGET:
                                    case OSC_TO_ZERO:
                                        {
                                            // The up phase heads for the stored target, the down
                                            // phase for 0; the value moves by the same clamped
                                            // step.
                                            int target = (state == OSC_TO_TARGET) ? midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_TARGET] : 0;                                        
                                            int curVal = midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_VALUE];                                            
                                            if (curVal != target) {
                                                int delta = midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_SPEED] * ticks / 1000;
                                                if (delta < 1) delta = 1;

                                                curVal = (curVal < target) ? (target < (curVal + delta) ? target : curVal + delta) : (target > (curVal - delta) ? target : curVal - delta);
                                                try {                                        
                                                    sendMidiControl(idx, ctrl, curVal);                                      
                                                } catch(Exception e1) {
                                                }                                            
                                            }
                                            // The phase timer counts down by ticks. When it runs
                                            // out, switchOscillation starts the opposite phase:
                                            // after a down phase comes the up phase, and after an
                                            // up phase the down phase.
                                            midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_TIMER] -= ticks;
                                            if (midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_TIMER] <= 0) {
                                                boolean toTarget = state == OSC_TO_ZERO;
                                                switchOscillation(toTarget, ctrl, idx);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                
                            }
                        }
                        // Cleared only after the controller pass; a channel skipped earlier
                        // because it wasn't playing keeps the flag for a later pass.
                        inProgressByChannel[idx] = false;
                    }
                }
            }      
        }    
        if (Config.THREADED) {
            updating = false;
        }
    }

    /**
     * Switches an oscillating controller to its other direction and draws a
     * new random duration for it.
     */
    private static void switchOscillation(boolean toTarget, int ctrl, int chn) {
        // Acts only on controllers that are oscillating; fading, held or idle controllers keep
        // their state. The new timer comes from GameCanvas.randomInt over that phase's min and
        // max+1.
        if (Config.SOUND_FADES) {
            int fadeOffset2 = ((chn << 4) + ctrl) * CTL_SLOTS;
            int state = midiControllerFadeStatusByChannel[fadeOffset2];
            if (state == OSC_TO_TARGET || state == OSC_TO_ZERO) {
                if (toTarget) {
                    midiControllerFadeStatusByChannel[fadeOffset2] = OSC_TO_TARGET;
                    midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_TIMER] = GameCanvas.randomInt(midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_UP_MIN], midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_UP_MAX] + 1);
                } else {
                    midiControllerFadeStatusByChannel[fadeOffset2] = OSC_TO_ZERO;
                    midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_TIMER] = GameCanvas.randomInt(midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_DOWN_MIN], midiControllerFadeStatusByChannel[fadeOffset2 + CTL_IDX_DOWN_MAX] + 1);
                }
            }
        }
    }

    

    @Override
    public void run() {
        // Each pass calls updateChannels and then sleeps 1000/THREAD_RATE ms, so a rate of 20
        // gives 50 ms; the loop ends once release sets thread to null.
        while (thread != null) {
            updateChannels();     
            try {
                Thread.sleep(1000 / Config.THREAD_RATE);
            } catch (Exception e) {}
        }
    }

    /**
     * Check if the player of a specified channel is playing the audio.
     *
     * @param chn The channel to check.
     * @return true if the specified player is playing.
     */
    protected static boolean isPlaying(int chn) {
        if (!Config.SOUND_ENABLED || !ready) return false;
        // Channels at or beyond maxChannels, or without a player, report not playing.
        if (chn >= maxChannels || chn_guard[chn] == null) {
            return false;
        }
        return (chn_guard[chn].getState() == Player.STARTED);
    }

    /**
     * Stops the player and deallocate it.
     *
     * @param chn The channel to stop and deallocate.
     */
    private static void stopPlayer(int chn) throws MediaException {                        
        if (!Config.SOUND_ENABLED || !ready) return;
        if (chn_guard[chn] != null) {
            chn_guard[chn].stop();
            chn_guard[chn].deallocate();
            // Players that have a cache entry stay open so they can be bound again; players built
            // from bytes, or on a channel with no sound, are closed.
            if (!Config.CACHE_PLAYERS || (soundByChannel[chn] < 0 || players[soundByChannel[chn]] == null)) {
                chn_guard[chn].close();
            }            
            chn_guard[chn] = null;
        }
        // The channel is marked unrealized and unbound even when it had no player.
        channelState[chn] = CS_UNREALIZED;
        soundByChannel[chn] = -1;        
    }

    /**
     * Stops the sound that is currently being played on all channels.
     */
    static void silenceAll() {
        for (int chn = 0; chn < maxChannels; chn++) {
            stopChannel(chn);
        }
        // stopChannel only queues the stops, so a pass is forced here: synchronously when not
        // threaded, and directly while paused in threaded mode.
        if (!Config.THREADED) {
            resumeUpdate();
        } else {
            if (GameCanvas.paused) {
                updateChannels();
            }
        }
    }

    /**
     * Returns the sound index bound to the channel, or -1 before allocate or after release.
     */
    static int getPlayingSound(int chn) {
        if (!ready) return -1;
        if (soundByChannel != null) {
            return soundByChannel[chn];
        }
        return -1;
    }

    private static long getMediaTime(int chn) {
        // Returns -1 when not ready or when the call fails, for example when the channel has no
        // player.
        if (!ready) return -1;
        long mediaTime = -1;
        try{
            mediaTime = chn_guard[chn].getMediaTime();
        } catch (Exception e) {            
        }
        return mediaTime;
    }    

    /**
     * Sends a channel volume (controller 7) event to the player of a channel,
     * if it supports MIDI.
     *
     * @param chn the player channel
     * @param ctl the MIDI channel
     * @param value the new MIDI channel volume
     */
    private static boolean sendMidiControl(int chn, int ctl, int value) {
        if (!ready) return false;
        boolean success = false;
        if (Config.SOUND_FADES) {
            // The value is stored in the controller record before sending, so fades continue from
            // it even when the player has no MIDIControl.
            int offset = (((chn << 4) + ctl) * CTL_SLOTS) + CTL_IDX_VALUE;
            midiControllerFadeStatusByChannel[offset] = value;
        }
        if (Config.MIDI_ENABLED) {
            MIDIControl midiC = (MIDIControl) chn_guard[chn].getControl("MIDIControl");
            if (midiC != null) {
                success = true;
                // 0xB0 | ctl is the MIDI control-change status byte for MIDI channel ctl (0 to
                // 15). A channel without a player throws here, and callers wrap the call in try.
                midiC.shortMidiEvent(0xB0 | ctl, 7, value);
            }
        }
        return success;
    }

    /**
     * Returns the TempoControl tempo, or -1 when not ready, when MIDI is off, when the control is
     * missing or when the call fails.
     */
    private static int getTempo(int chn) {
        if (!ready) return -1;
        if (Config.MIDI_ENABLED) {
            try {
                TempoControl tc = (TempoControl) chn_guard[chn].getControl("TempoControl");
                if (tc == null) 
                    return -1;
                return tc.getTempo();
            } catch (Exception e) {}
        }
        return -1;
    }

    /**
     * Unlike getTempo this doesn't catch exceptions; updateChannels wraps it.
     */
    private static boolean setTempo(int chn, int temp) {
        if (!ready) return false;
        if (Config.MIDI_ENABLED) {
            TempoControl tc = (TempoControl) chn_guard[chn].getControl("TempoControl");
            if (tc == null) 
                return false;
            tc.setTempo(temp);
            return true;
        }
        return false;
    }

    private static void clearFade(int chn) {
        if (Config.SOUND_FADES) {
            // Returns the channel's volume fade to idle with zero target and speed.
            int offset = chn * VOL_SLOTS_PER_CHN;
            fadeStatusByChannel[offset] = S_IDLE;
            fadeStatusByChannel[offset + VOL_IDX_TARGET] = 0;
            fadeStatusByChannel[offset + VOL_IDX_SPEED] = 0;
        }
    }

    private static void setTempoFade(int state, int chn) {
        if (Config.SOUND_FADES) {
            int offset = chn * VOL_SLOTS_PER_CHN;
            // S_HOLD keeps the target and speed, so the held branch in updateChannels can reapply
            // the target; any other state zeroes them.
            tempoFadeByChannel[offset] = state;
            if (state != S_HOLD) {
                tempoFadeByChannel[offset + TEMP_IDX_TARGET] = 0;
                tempoFadeByChannel[offset + TEMP_IDX_SPEED] = 0;
            }
        }
    }

    private static void setControllerFade(int state, int chn, int ctl) {
        if (Config.SOUND_FADES) {
            // Idle and hold clear the controller's bit and keep target and speed. Other states
            // zero target and speed and set the bit, so a caller starting a fade must write target
            // and speed after this call.
            int offset = ((chn << 4) + ctl) * CTL_SLOTS;
            midiControllerFadeStatusByChannel[offset] = state;
            if (state == S_IDLE || state == S_HOLD) 
                controllerFadesByChannel[chn] &= ~(1 << ctl);               
            else {
                midiControllerFadeStatusByChannel[offset + CTL_IDX_TARGET] = 0;
                midiControllerFadeStatusByChannel[offset + CTL_IDX_SPEED] = 0;
                controllerFadesByChannel[chn] |= (1 << ctl);
            }
        }
    }

    static void updateIfEnabled() {
        // With SAFE_SILENCE, silences each channel and swallows any error, running an extra pass
        // while paused in threaded mode.
        if (Config.SAFE_SILENCE) {
            try {
                silenceAll();
                if (Config.THREADED) {
                    if (GameCanvas.paused) {
                        updateChannels();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    static void initRenderer(final int viewWidth, final int viewHeight, final int tileWidth, final int tileHeight) {
        // tileSize keeps the view size in slots 0 and 1 and the tile width and height in slots 2
        // and 5. Each of layerSlots layers gets a 20-int state row and one image and graphics
        // slot.
        tileSize = new int[8];

        spriteStates = new int[layerSlots][20];
        spriteImages = new ImageHolder[layerSlots][1];
        spriteGraphics = new Graphics[layerSlots][1];
        // Tile arrays are skipped only for FREE_SCROLL with a non-positive tile size; spriteTiles
        // then stays null, which resetSprite checks.
        if (!Config.FREE_SCROLL || (tileWidth > 0 && tileHeight > 0)) {
            spriteTiles = new byte[layerSlots][2][];
            spriteRenderers = new TiledMapLayer[layerSlots];            

            tileSize[2] = tileWidth;            
            tileSize[4] = 0;
            tileSize[5] = tileHeight;
            tileSize[7] = 0;            
        }
        if (Config.DIRTY_RECTS) {
            // Each layer holds up to MAX_DIRTY_RECTS rectangles of x, y, w, h.
            dirtyRects = new int[layerSlots][dirtyRectsPerSprite][4];
        }
        tileSize[LE_SPRITE_W] = viewWidth;
        tileSize[LE_SPRITE_H] = viewHeight;
		// initSprite, resetSprite, paintSprites and invalidateSprite return early until this flag
		// is set.
		initialized = true;
    }

    private static boolean hasFlag(int idx, int f) {
        // Slot 15 of a state row holds the FLAG_ bitmask.
        if ((spriteStates[idx][15] & f) != 0) {
            return true;
        }
        return false;
    }

    private static void setFlag(int idx, int f, boolean on) {
        if (on) {
            spriteStates[idx][15] |= f;
            return;
        }
        spriteStates[idx][15] &= (~f);
    }

    /**
     * Binds a layer to a map. mapHeader gives the width and height in tiles as shorts at offsets 0
     * and 2, tileData holds one byte per cell row by row, and renderer draws the cells. It then
     * sizes the layer's back buffer; layer 0 owns the image and the other layers share it.
     */
    static void initSprite(int idx, byte[] mapHeader, byte[] tileData, TiledMapLayer renderer) {
        if (!initialized) 
            return;
        // false keeps the image slots, so layer 0 can reuse an existing buffer of the same size.
        resetSprite(idx, false);
        spriteStates[idx][S_ST_SCREEN_WIDTH] = 0;
        spriteStates[idx][S_ST_SCREEN_HEIGHT] = 0;
        spriteStates[idx][S_ST_SCREEN_WIDTH] = tileSize[LE_SPRITE_W];
        spriteStates[idx][S_ST_SCREEN_HEIGHT] = tileSize[LE_SPRITE_H];
        
        spriteTiles[idx][0] = tileData;
        spriteTiles[idx][1] = null;     // optional per-tile transform bits
        spriteStates[idx][S_ST_MAP_W] = GameCanvas.readShort(mapHeader, 0);
        spriteStates[idx][S_ST_MAP_H] = GameCanvas.readShort(mapHeader, 2);
        spriteStates[idx][S_ST_MAP_PIXEL_W] = spriteStates[idx][S_ST_MAP_W] * tileSize[2];
        // Map size in pixels is tiles times tile size: 40 by 30 tiles of 16 px give 640 by 480.
        spriteStates[idx][S_ST_MAP_PIXEL_H] = spriteStates[idx][S_ST_MAP_H] * tileSize[5];
        spriteRenderers[idx] = renderer;
        int srcW = tileSize[0];
        int srcH = tileSize[1];
        if (idx >= 0) {
            srcW = spriteStates[idx][S_ST_SCREEN_WIDTH];
            srcH = spriteStates[idx][S_ST_SCREEN_HEIGHT];
        }
        // back buffer: view size rounded up to whole tiles plus one extra tile
        int rm = srcW % tileSize[2];
        // The buffer width is the view width rounded down to whole tiles plus one tile, or two
        // when there was a remainder: a 176 px view with 16 px tiles gives 192, and a 180 px view
        // gives 176+32 = 208.
        spriteStates[idx][S_ST_TEX_SIZE_X] = srcW - rm + (1 + (rm != 0 ? 1 : 0)) * tileSize[2];        
        rm = srcH % tileSize[5];
        spriteStates[idx][S_ST_TEX_SIZE_Y] = srcH - rm + (1 + (rm != 0 ? 1 : 0)) * tileSize[5];
        
        if (idx == 0) {

            // Layer 0 builds a new image only when it has none or its size no longer matches the
            // buffer size; image creation errors are swallowed.
            if (spriteImages[idx][0] == null 
                    || spriteImages[idx][0].image.getWidth() != spriteStates[idx][S_ST_TEX_SIZE_X] 
                    || spriteImages[idx][0].image.getHeight() != spriteStates[idx][S_ST_TEX_SIZE_Y]
                    ) {
                try {
                    spriteImages[idx][0] = new ImageHolder(Image.createImage(spriteStates[idx][S_ST_TEX_SIZE_X], spriteStates[idx][S_ST_TEX_SIZE_Y]));
                    spriteGraphics[idx][0] = spriteImages[idx][0].image.getGraphics();
                } catch (Exception e) {
                }
            }
            if (Config.DIRTY_RECTS) {
                setFlag(idx, FLAG_BACKBUFF_MODIFIED, true);        
            }
            
            
        } else {
            // Other layers draw into layer 0's image, so layer 0 must be set up first or they get
            // null.
            spriteImages[idx][0] = spriteImages[0][0];
            spriteGraphics[idx][0] = spriteGraphics[0][0];
        }
        // FLAG_CACHE_FIT makes paintSprites draw through the back buffer instead of straight to
        // the screen.
        setFlag(idx, FLAG_CACHE_FIT, true);
        if (Config.DIRTY_RECTS && hasFlag(idx, FLAG_BACKBUFF_MODIFIED)) {
            setFlag(idx, FLAG_DIRTY_RECT, true);
        }
        
        // Buffered tile ranges of -1 make the first paint treat the view as changed and paint it.
        spriteStates[idx][S_ST_DIRTY_X1] = -1;
        spriteStates[idx][S_ST_DIRTY_Y1] = -1;
        spriteStates[idx][S_ST_DIRTY_X2] = -1;
        spriteStates[idx][S_ST_DIRTY_Y2] = -1;
        // paintSprites skips any layer whose scale slots aren't 1; a row that was reset but not
        // set up here holds 0 and is skipped.
        spriteStates[idx][S_ST_SCALE_X] = spriteStates[idx][S_ST_SCALE_Y] = 1;
        spriteStates[idx][S_ST_CAM_X] = spriteStates[idx][S_ST_CAM_Y] = 0;
        spriteStates[idx][S_ST_CLIP_X1] = spriteStates[idx][S_ST_CLIP_Y1] = 0;
        setFlag(idx, FLAG_CAM_WRAP_X, false);
        setFlag(idx, FLAG_FIXED_CAM_X, false);
        setFlag(idx, FLAG_CAM_WRAP_Y, false);
        setFlag(idx, FLAG_FIXED_CAM_Y, false);
        setFlag(idx, FLAG_FLIP_Y, false);
    }

    static void resetSprite(int spriteID) {
        resetSprite(spriteID, true);
    }

    private static void resetSprite(int spriteID, boolean resetImages) {
        if (!initialized) 
            return;    
        spriteStates[spriteID] = new int[20];
        if (resetImages) {
            spriteImages[spriteID] = new ImageHolder[1];
            spriteGraphics[spriteID] = new Graphics[1];
        }
        if (!Config.FREE_SCROLL || spriteTiles != null) {
            spriteTiles[spriteID] = new byte[2][];
            spriteRenderers[spriteID] = null;
        }
        if (Config.EXTRA_DATA && extraData != null && extraData[spriteID] != null) {
            int len = extraData[spriteID].length;
            for (int k = 0; k < len; k++) {
                extraData[spriteID][k] = null;
            }
            extraData[spriteID] = null;
        }
    }

    /**
     * Draws layer spriteID at screen x, y on g, or each layer in turn for -1. With FLAG_CACHE_FIT
     * it first updates the circular back buffer by painting only the tile rows and columns that
     * entered the view since the last call, then copies the view out of it; otherwise tiles go
     * straight to g.
     */
    static void paintSprites(Graphics g, int x, int y, int spriteID) {
        if (!initialized) 
            return;    
        if (spriteID == -1) {
            for (int i = 0; i < layerSlots; i++) {                
                paintSprites(g, x, y, i);
            }
            return;
        }
        
        // View size in map pixels at the current scale, a percentage: a 176 px view at scale 100
        // stays 176 and at 200 becomes 88. A zero result falls back to the renderer's view size.
        int texSizeX = (spriteStates[spriteID][S_ST_SCREEN_WIDTH] * 100) / scale;
        int texSizeY = (spriteStates[spriteID][S_ST_SCREEN_HEIGHT] * 100) / scale;
        if (texSizeX == 0) 
            texSizeX = spriteStates[spriteID][S_ST_SCREEN_WIDTH] = tileSize[LE_SPRITE_W];            
        if (texSizeY == 0) {
            spriteStates[spriteID][S_ST_SCREEN_HEIGHT] = tileSize[LE_SPRITE_H];
            texSizeY = spriteStates[spriteID][S_ST_SCREEN_HEIGHT];
        }
        int[] sh = spriteStates[spriteID];
        if (sh[S_ST_SCALE_X] != 1 || sh[S_ST_SCALE_Y] != 1) {
            // layers not set up by initSprite are skipped
            return;
        }
        
        int accX, accY;    
        // The camera plus the clip offset gives the map pixel at the view's top-left corner.
        accX = sh[S_ST_CAM_X] + sh[S_ST_CLIP_X1];
        accY = sh[S_ST_CAM_Y] + sh[S_ST_CLIP_Y1];

        if (hasFlag(spriteID, FLAG_CACHE_FIT)) {
            // The clip of g is saved so each copied piece can restore it before narrowing it.
            int clipX = 0, clipY = 0, clipW = 0, clipH = 0;
            // Lưu clip của g
            if (GameCanvas.hasClip(g)) {
                clipX = GameCanvas.clipX(g);
                clipY = GameCanvas.clipY(g);
                clipW = GameCanvas.clipW(g);
                clipH = GameCanvas.clipH(g);
            }
            
            if (Config.DIRTY_RECTS && hasFlag(spriteID, FLAG_DIRTY_RECT))  {
                // dirtyCount is shared by all layers and restarts here, so only this paint's
                // rectangles are collected.
                dirtyCount = 0;
            }

            if (Config.FREE_SCROLL && hasFlag(spriteID, FLAG_FREE_SCROLL))  {                
                updateScroll(spriteID);
            } else {
                Graphics gImg = spriteGraphics[spriteID][0];
                int vx = accX;
                int vy = accY;

                // Makes the division round down for negative positions: -5 with 16 px tiles
                // becomes -21/16 = -1 instead of 0.
                if (vx < 0) {
                    vx -= tileSize[2];
                }
                if (vy < 0) {
                    vy -= tileSize[5];
                }
                
                vx /= tileSize[2];
                vy /= tileSize[5];
                // Last tile column and row the buffer can hold from the view's first tile: a 192
                // px buffer holds 12 tiles, vx to vx+11.
                int vw = vx + sh[S_ST_TEX_SIZE_X] / tileSize[2] - 1;
                int vh = vy + sh[S_ST_TEX_SIZE_Y] / tileSize[5] - 1;
                
                // rows of tiles that became visible
                int first1 = 0, last1 = 0;
                // Compares the new row range vy..vh with the buffered one in DIRTY_Y1..Y2.
                // Scrolling up paints from vy to just above the old first row, no overlap paints
                // them all, and scrolling down paints from below the old last row to vh: old 3..14
                // and new 5..16 give rows 15..16.
                if (sh[S_ST_DIRTY_Y1] != vy || sh[S_ST_DIRTY_Y2] != vh) {
                    if (sh[S_ST_DIRTY_Y1] >= vy && sh[S_ST_DIRTY_Y2] >= vh) {
                        if (sh[S_ST_DIRTY_Y1] > vh) {
                            // Vẽ lại toàn bộ
                            first1 = vy;
                            last1 = vh;
                        } else {
                            first1 = vy;
                            last1 = sh[S_ST_DIRTY_Y1] - 1;
                        }
                    } else if (sh[S_ST_DIRTY_Y2] < vy) {   
                        // Vẽ lại toàn bộ
                        first1 = vy;
                        last1 = vh;
                    } else {    
                        first1 = sh[S_ST_DIRTY_Y2] + 1;
                        last1 = vh;
                    }
                }
                // columns of tiles that became visible, without the rows painted below
                if (sh[S_ST_DIRTY_X1] != vx || sh[S_ST_DIRTY_X2] != vw) {
                    // Same comparison for columns; the column strip is painted only over rows that
                    // the row strip below won't repaint.
                    int first1b, last1b;
                    if (sh[S_ST_DIRTY_X1] >= vx && sh[S_ST_DIRTY_X2] >= vw) {
                        if (sh[S_ST_DIRTY_X1] > vw) {
                            first1b = vx;
                            last1b = vw;
                        } else {
                            first1b = vx;
                            last1b = sh[S_ST_DIRTY_X1] - 1;
                        }
                    } else if (sh[S_ST_DIRTY_X2] < vx) {
                        first1b = vx;
                        last1b = vw;
                    } else {
                        first1b = sh[S_ST_DIRTY_X2] + 1;
                        last1b = vw;
                    }
                    // New rows at the top move the strip's first row down past them, and new rows
                    // at the bottom shorten it; when every row is new, s1 drops to -1 and the
                    // column strip is skipped.
                    int s1 = vh - vy;
                    int s2 = vy;
                    if (sh[S_ST_DIRTY_Y1] != vy || sh[S_ST_DIRTY_Y2] != vh) {
                        if (sh[S_ST_DIRTY_Y1] >= vy && sh[S_ST_DIRTY_Y2] >= vh) {
                            s1 -= last1 - first1 + 1;
                            s2 += last1 - first1 + 1;
                        } else {
                            s1 -= last1 - first1 + 1;
                        }
                    }
                    
                    if (s1 >= 0) {
                        paintRegion(gImg, spriteID, first1b, s2, last1b - first1b, s1, 0, 0);
                    }
                    
                    // The buffer's column range is recorded after painting, and the row range
                    // after the row strip.
                    sh[S_ST_DIRTY_X1] = vx;
                    sh[S_ST_DIRTY_X2] = vw;
                }
                if (sh[S_ST_DIRTY_Y1] != vy || sh[S_ST_DIRTY_Y2] != vh) {
                    // Row counts passed to paintRegion are last minus first, because it paints one
                    // more than the count.
                    paintRegion(gImg, spriteID, vx, first1, vw - vx, last1 - first1, 0, 0);
                    sh[S_ST_DIRTY_Y1] = vy;
                    sh[S_ST_DIRTY_Y2] = vh;
                }
            }
            
            // Chép vùng cắt của spriteSheet lên g
            if (g != null) {
                // Axes that don't wrap, have a fixed camera or free scroll are clamped to the map,
                // and the overflow moves the screen position instead: map 640 wide, view 176, accX
                // 500 is clamped to 464 and x is reduced by 36.
                if (!hasFlag(spriteID, FLAG_FREE_SCROLL | FLAG_FIXED_CAM_X | FLAG_CAM_WRAP_X)) {
                    // Không lặp tiles
                    if (accX < 0) {
                        x -= accX;
                        accX = 0;
                    } else if (accX > sh[S_ST_MAP_PIXEL_W] - texSizeX) {
                        x -= accX - (sh[S_ST_MAP_PIXEL_W] - texSizeX);
                        accX = sh[S_ST_MAP_PIXEL_W] - texSizeX;
                    }  
                } else {
                    // Wrapping axes bring negative positions into range by adding the buffer size,
                    // so the modulo below stays non-negative.
                    while (accX < 0) {
                        accX += sh[S_ST_TEX_SIZE_X];
                    }
                    
                }
                if (!hasFlag(spriteID, FLAG_FREE_SCROLL | FLAG_FIXED_CAM_Y | FLAG_CAM_WRAP_Y)) {
                    // Không lặp tiles
                    if (accY < 0) {
                        y -= accY;
                        accY = 0;
                    } else if (accY > sh[S_ST_MAP_PIXEL_H] - texSizeY) {
                        y -= accY - (sh[S_ST_MAP_PIXEL_H] - texSizeY);
                        accY = sh[S_ST_MAP_PIXEL_H] - texSizeY;
                    }  
                } else {
                    while (accY < 0) {
                        accY += sh[S_ST_TEX_SIZE_Y];
                    }
                }
                
                // Where the view starts and ends inside the circular buffer: buffer 192, accX 180
                // and view 176 give start 180 and end 356%192 = 164, so the view crosses the
                // buffer edge and is split.
                int startX = accX % sh[S_ST_TEX_SIZE_X];
                int startY = accY % sh[S_ST_TEX_SIZE_Y];
                int endX = (accX + texSizeX) % sh[S_ST_TEX_SIZE_X];
                int endY = (accY + texSizeY) % sh[S_ST_TEX_SIZE_Y];
                
                GameCanvas.restoreClip(g, clipX, clipY, clipW, clipH);
                // the buffer is circular: the visible part may be split into up to 4 pieces
                if (endX > startX) {
                    // When the end is past the start on both axes the view is one piece. Otherwise
                    // the wrapped part is read from buffer 0 and placed on screen right after the
                    // first part, at texSize minus end.
                    if (endY > startY) {
                        paintTileCell(g, spriteID, startX, startY, texSizeX, texSizeY, x, y, clipX, clipY, clipW, clipH);
                    } else {
                        paintTileCell(g, spriteID, startX, startY, texSizeX, texSizeY - endY, x, y, clipX, clipY, clipW, clipH);
                        GameCanvas.restoreClip(g, clipX, clipY, clipW, clipH);
                        paintTileCell(g, spriteID, startX, 0, texSizeX, endY, x, texSizeY - endY + y, clipX, clipY, clipW, clipH);
                    }
                } else if (endY > startY) {
                    paintTileCell(g, spriteID, startX, startY, texSizeX - endX, texSizeY, x, y, clipX, clipY, clipW, clipH);
                    GameCanvas.restoreClip(g, clipX, clipY, clipW, clipH);
                    paintTileCell(g, spriteID, 0, startY, endX, texSizeY, texSizeX - endX + x, y, clipX, clipY, clipW, clipH);
                } else {
                    paintTileCell(g, spriteID, startX, startY, texSizeX - endX, texSizeY - endY, x, y, clipX, clipY, clipW, clipH);
                    GameCanvas.restoreClip(g, clipX, clipY, clipW, clipH);
                    paintTileCell(g, spriteID, startX, 0, texSizeX - endX, endY, x, texSizeY - endY + y, clipX, clipY, clipW, clipH);
                    GameCanvas.restoreClip(g, clipX, clipY, clipW, clipH);
                    paintTileCell(g, spriteID, 0, startY, endX, texSizeY - endY, texSizeX - endX + x, y, clipX, clipY, clipW, clipH);
                    GameCanvas.restoreClip(g, clipX, clipY, clipW, clipH);
                    paintTileCell(g, spriteID, 0, 0, endX, endY, texSizeX - endX + x, texSizeY - endY + y, clipX, clipY, clipW, clipH);
                }
                GameCanvas.restoreClip(g, clipX, clipY, clipW, clipH);
            }
            return;
        }

        // no back buffer: tiles are drawn straight to g
        if (g != null) {
            // Same floor-rounded first tile as the cached path, now drawn straight to g.
            int vx = accX;
            int vy = accY;
            if (vx < 0) {
                vx -= tileSize[2];
            }
            if (vy < 0) {
                vy -= tileSize[5];
            }
            vx /= tileSize[2];
            vy /= tileSize[5];

            // Lấy ra có bao nhiêu ô gạch cần vẽ
            int vw = (texSizeX / tileSize[2]);
            // Partial tiles round the count up: 180/16 = 11, and 11*16 < 180 gives 12.
            if (vw * tileSize[2] < texSizeX) {
                // Coi ô gạch là làm tròn lên
                vw++;
            }
            int vh = (texSizeY / tileSize[5]);
            if (vh * tileSize[5] < texSizeY) {                   
                vh++;
            }
            // Screen position of the first tile: with accX 20 and 16 px tiles, vx = 1 lands at
            // 16-20 = -4 past x, so the partly hidden tile is cut by the clip.
            paintRegion(g, spriteID, vx, vy, vw, vh, vx * tileSize[2] - accX + x, vy * tileSize[5] - accY + y);
        }
    }
    
    
    /**
     * Draws a w by h piece of the layer's buffer at destX, destY by clipping to the piece and
     * drawing the whole image shifted by the source offset. It does nothing when the piece misses
     * the saved clip, and callers restore the saved clip before each piece.
     */
    private static void paintTileCell(Graphics g, int idx, int srcX, int srcY, int w, int h, int destX, int destY, int clipX, int clipY, int clipW, int clipH) {
        if (destX <= clipX + clipW && destY <= clipY + clipH && destX + w >= clipX && destY + h >= clipY) {
            GameCanvas.setClip(g, destX, destY, w, h);
            ImageHolder drawImg = spriteImages[idx][0];
            int drawX = destX - srcX;
            int drawY = destY - srcY;
            GameCanvas.drawImageHolder(g, drawImg, drawX, drawY);
        }
    }
        
    /**
     * Paints cols+1 columns and rows+1 rows of tiles from col, row into gImg. Wrapping axes take
     * columns and rows modulo the map; other axes drop tiles outside the map.
     */
    private static void paintRegion(Graphics gImg, int idx, int col, int row, int cols, int rows, int destX, int destY) {
        boolean cached = hasFlag(idx, FLAG_CACHE_FIT);
        boolean wrapX = hasFlag(idx, FLAG_CAM_WRAP_X);
        boolean wrapY = hasFlag(idx, FLAG_CAM_WRAP_Y);
        int mapW = spriteStates[idx][S_ST_MAP_W];
        int mapH = spriteStates[idx][S_ST_MAP_H];
        int tileW = tileSize[2];
        int tileH = tileSize[5];

        int area = mapW * mapH;
                
        if (cached) {
            // Cached layers map the tile position into the circular buffer: column 13 with 16 px
            // tiles in a 192 px buffer starts at 208%192 = 16, and a negative remainder is wrapped
            // up.
            destX = col * tileSize[2] % spriteStates[idx][S_ST_TEX_SIZE_X] + destX;
            destY = row * tileSize[5] % spriteStates[idx][S_ST_TEX_SIZE_Y] + destY;
            if (destX < 0) {
                destX = destX + spriteStates[idx][S_ST_TEX_SIZE_X];
            }
            if (destY < 0) {
                destY = destY + spriteStates[idx][S_ST_TEX_SIZE_Y];
            }
        }
        if (wrapX) {
            while (col < 0) {
                col += mapW;
            }
            while (col >= mapW) {
                col -= mapW;                
            }
            
        } else if (!hasFlag(idx, FLAG_FIXED_CAM_X)) {       // Nếu không bị wrap,
            if (col < 0) {                                  // bỏ các cột nằm ngoài bản đồ
                // Skipped columns move the destination right by their width and shrink the count;
                // in the cached buffer a start past its edge goes back to 0.
                destX -= col * tileW;
                cols += col;
                col = 0;
                if (cached)
                    if (destX >= spriteStates[idx][S_ST_TEX_SIZE_X]) {
                        destX = 0;
                    }
            }
            // Cuts the count so the last column, col+cols, is at most mapW-1.
            if (col + cols >= mapW) {
                cols = mapW - col - 1;
            }
            if (cols < 0) {
                return;
            }

        }
        if (wrapY) {
            while (row < 0) {
                row += mapH;
            }
            while (row >= mapH) {
                row -= mapH;
            }            
        } else if (!hasFlag(idx, FLAG_FIXED_CAM_Y)) {       // Kiểm tra có bị wrap ở trục Y không
            if (row < 0) {                                  // bỏ các hàng nằm ngoài bản đồ
                destY -= row * tileH;
                rows += row;
                row = 0;
                if (cached)
                    if (destY >= spriteStates[idx][S_ST_TEX_SIZE_Y]) {
                        destY = 0;
                    }
            }
            if (row + rows >= mapH) {
                // Same cut for rows: the last row is at most mapH-1, and a negative count means
                // nothing is visible.
                rows = mapH - row - 1;
            }
            if (rows < 0) {
                return;
            }
        }

        int curX = destX;
        int curY = destY;
        
        // The post-decrement test runs the loop rows+1 times, and the inner loop cols+1 times.
        while (rows-- >= 0) {
            curX = destX;
            int left = cols;
            int i = col;
            while (left-- >= 0) {
                int pos = i + row * mapW;
                // Positions past the map area are skipped, which can happen with a fixed camera
                // where rows aren't cut.
                if (pos < area) {
                    int clrValue = readTileByte(idx, 0, pos);
                    // Cells holding byte 0xff are not drawn.
                    if (clrValue != 0xff) {
                        int keyVal;
                        // The optional second plane gives per-cell key bits, passed to the
                        // renderer; without it every cell uses 0.
                        if (spriteTiles[idx][1] == null) {
                            keyVal = 0;
                        } else {
                            keyVal = readTileByte(idx, 1, pos);
                        }
                        // A scale other than 100 turns the scaling effect on around each cell draw
                        // and off after it.
                        if (scale != 100) {
                            GameCanvas.enableEffect(SCALE_SLOT);
                            GameCanvas.effectParams[SCALE_SLOT][1] = scale;
                            GameCanvas.setScaling(true);
                        }
                        // A renderer with no cells paints a colored cell from the tile value,
                        // sized to one tile.
                        if (spriteRenderers[idx].getCellCount() == 0) {                                                
                            spriteRenderers[idx].paintColoredCell(gImg, clrValue, curX, curY, keyVal, tileSize[2], tileSize[5]);
                        } else {
                            int tmpX = curX;
                            int tmpY = curY;
                            // Before paintCell, key bit 1 moves the origin right by a tile width,
                            // bit 2 down by a tile height, and bit 4 moves x by a tile height,
                            // back when bit 1 is set and forward otherwise.
                            if ((keyVal & 1) != 0) {
                                tmpX += tileW;
                            }
                            if ((keyVal & 2) != 0) 
                                tmpY += tileH;
                            if ((keyVal & 4) != 0) {
                                if ((keyVal & 1) != 0) 
                                    tmpX -= tileH;
                                else tmpX += tileH;
                            }
                            spriteRenderers[idx].paintCell(gImg, clrValue, tmpX, tmpY, keyVal);
                        }
                        if (scale != 100) {
                            GameCanvas.setScaling(false);
                            GameCanvas.disableEffect(SCALE_SLOT);
                        } 
                    }
                }
                curX += tileW;
                i++;
                // Khi đã paint xong 1 hàng tileMap
                if (i >= mapW) {     
                    // A wrapping map continues from column 0; otherwise the row ends at the map's
                    // right edge.
                    if (wrapX) {
                        i = 0;
                    } else {
                        break;
                    }
                }
                // In the cached buffer, x wraps to 0 at its right edge, so a strip that crosses
                // the edge continues at the buffer's left side.
                if (cached) {
                    if (curX >= spriteStates[idx][S_ST_TEX_SIZE_X]) {
                        curX = 0;
                    }
                }
            }
            curY += tileH;
            row++;
            // Khi đã paint xong 1 cột tileMap
            if (row >= mapH) {                
                // Past the last map row, a map that doesn't wrap stops; a wrapping one continues
                // from row 0, and the buffer's y wraps like x.
                if (!wrapY) {
                    break;
                }
                row = 0;
            }
            if (cached) {
                if (curY >= spriteStates[idx][S_ST_TEX_SIZE_Y]) {
                    curY = 0;
                }
            }
        }

        // Records the painted area in buffer coordinates. If the end position is past the start,
        // the strip didn't wrap and one piece runs from the start to the end; otherwise pieces run
        // from the start to the buffer edge and from 0 to the end, so x and y together give up to
        // four rectangles.
        if (Config.DIRTY_RECTS && hasFlag(idx, FLAG_DIRTY_RECT)) {
            int dx, dy, dw, dh;
            if (curX > destX) {
                dx = curX;
                dw = 0;
            } else {
                dx = spriteStates[idx][S_ST_TEX_SIZE_X];
                dw = curX;
            }
            if (curY > destY) {
                dy = curY;
                dh = 0;
            } else {
                dy = spriteStates[idx][S_ST_TEX_SIZE_Y];
                dh = curY;
            }
            // the painted area may wrap at the buffer edges: up to 4 rects
            for (int i = 0; i < 4; i++) {
                // Rectangles 1 and 3 need a wrapped x part and rectangles 2 and 3 a wrapped y
                // part; those with a zero-sized part are skipped.
                if ((i != 1 && i != 3) || dw != 0) {
                    if ((i != 2 && i != 3) || dh != 0) {
                        addDirtyRect(idx, 
                            (i != 0 && i != 2 ? 0 : destX), 
                            (i != 0 && i != 1 ? 0 : destY), 
                            (i != 0 && i != 2 ? dw : dx - destX), 
                            (i != 0 && i != 1 ? dh : dy - destY)
                            );
                    }
                }
            }
        }
    }
    
    /**
     * Appends x, y, w, h at the shared dirtyCount, which paintSprites resets.
     */
    private final static void addDirtyRect(final int idx, final int x, final int y, final int w, final int h) {
        if (Config.DIRTY_RECTS) {
            int[] dirty = dirtyRects[idx][dirtyCount];
            dirty[0] = x;
            dirty[1] = y;
            dirty[2] = w;
            dirty[3] = h;
            dirtyCount++;
        }
    }
    
    /**
     * Turns layer 0's dirty rectangles from buffer coordinates back into map coordinates and
     * merges them into one box in rect as x1, y1, x2, y2: the first sets it and the rest go
     * through GameCanvas.expandBounds. rect is untouched when there are none.
     */
    static void collectDirtyRects(int[] rect) {
        int rectCount;
        if (Config.DIRTY_RECTS && (rectCount = dirtyCount) > 0) {
            int sx = spriteStates[0][S_ST_TEX_SIZE_X];
            int sy = spriteStates[0][S_ST_TEX_SIZE_Y];
            int[] sh = spriteStates[0];
            int onX = sh[S_ST_CAM_X];
            int onY = sh[S_ST_CAM_Y];
            int tileW, tileH;
            // In free scroll the MAP_W and MAP_H slots act as the step the camera is snapped to,
            // as in updateScroll.
            if (Config.FREE_SCROLL && hasFlag(0, FLAG_FREE_SCROLL)) {
                tileW = sh[S_ST_MAP_W];
                tileH = sh[S_ST_MAP_H];
            } else {
                tileW = tileSize[2];
                tileH = tileSize[5];
            }
            // camSX is the camera rounded down to a tile and camEX where that point sits in the
            // buffer. A buffer x below camEX lies one buffer width further on in the map: camera
            // 100, tile 16, buffer 192 give camSX = camEX = 96, and buffer x 10 maps to 10+192 =
            // 202.
            int camOX = onX % tileW;
            int camOY = onY % tileH;
            if (camOX < 0) {
                camOX = tileW + camOX;
            }
            if (camOY < 0) {
                camOY = tileH + camOY;
            }
            int camSX = onX - camOX;
            int camSY = onY - camOY;
            int camEX;
            if (hasFlag(0, FLAG_FREE_SCROLL | FLAG_FIXED_CAM_X | FLAG_CAM_WRAP_X) && camSX < 0) {
                camEX = sh[S_ST_TEX_SIZE_X] + camSX % sh[S_ST_TEX_SIZE_X];
            } else {
                camEX = camSX % sh[S_ST_TEX_SIZE_X];
            }
            int camEY;
            if (hasFlag(0, FLAG_FREE_SCROLL | FLAG_FIXED_CAM_Y | FLAG_CAM_WRAP_Y) && camSY < 0) {
                camEY = sh[S_ST_TEX_SIZE_Y] + camSY % sh[S_ST_TEX_SIZE_Y];
            } else {
                camEY = camSY % sh[S_ST_TEX_SIZE_Y];
            }
            int[][] rects = dirtyRects[0];
            int[] dirty = rects[0];

            rect[0] = dirty[0] + camSX - camEX;
            if (dirty[0] < camEX) {
                rect[0] += sx;
            }
            rect[1] = dirty[1] + camSY - camEY;
            if (dirty[1] < camEY) {
                rect[1] += sy;
            }
            // The box is stored as end coordinates, not width and height.
            rect[2] = rect[0] + dirty[2];
            rect[3] = rect[1] + dirty[3];
            
            for (int i = 1; i < rectCount; i++) {                   
                dirty = rects[i];
                int rx1 = dirty[0] + camSX - camEX;
                if (dirty[0] < camEX) {
                    rx1 += sx;
                } 
                int ry1 = dirty[1] + camSY - camEY;
                if (dirty[1] < camEY) {
                    ry1 += sy;
                } 
                GameCanvas.expandBounds(rect, rx1, ry1, rx1 + dirty[2], ry1 + dirty[3]);
            }                
        }
    }
    
    /**
     * With FLAG_FLIP_Y, mirrors a y as map height minus view height minus y: map 480 and view 208
     * turn 0 into 272. Applying it twice gives the original value back.
     */
    private final static int flipY(int idx, int value) {
        if (hasFlag(idx, FLAG_FLIP_Y)) {
            return spriteStates[idx][S_ST_MAP_PIXEL_H] - tileSize[1] - value;
        }
        return value;
    }

    /**
     * Sets the camera, y going through the flip. Axes with a fixed camera are clamped to 0 and to
     * map size minus view size minus 1: map 640 and view 176 allow at most 463.
     */
    static final void setScroll(int idx, int x, int y) {
        spriteStates[idx][S_ST_CAM_X] = x;
        spriteStates[idx][S_ST_CAM_Y] = flipY(idx, y);
        if (hasFlag(idx, FLAG_FIXED_CAM_X)) {
            if (spriteStates[idx][S_ST_CAM_X] < 0) {
                spriteStates[idx][S_ST_CAM_X] = 0;
            } else if (spriteStates[idx][S_ST_CAM_X] + tileSize[0] >= spriteStates[idx][S_ST_MAP_PIXEL_W]) 
                spriteStates[idx][S_ST_CAM_X] = spriteStates[idx][S_ST_MAP_PIXEL_W] - tileSize[0] - 1;    
        }
        if (hasFlag(idx, FLAG_FIXED_CAM_Y)) {
            if (spriteStates[idx][S_ST_CAM_Y] < 0) {
                spriteStates[idx][S_ST_CAM_Y] = 0;
                return;
            }
            if (spriteStates[idx][S_ST_CAM_Y] + tileSize[1] >= spriteStates[idx][S_ST_MAP_PIXEL_H]) 
                spriteStates[idx][S_ST_CAM_Y] = spriteStates[idx][S_ST_MAP_PIXEL_H] - tileSize[1] - 1;   
        }
    }

    /**
     * Undoes the flip on layer 0's camera, so it returns the y given to setScroll unless that was
     * clamped.
     */
    final static int getScrollY() {
        if (hasFlag(0, FLAG_FLIP_Y)) {
            return spriteStates[0][S_ST_MAP_PIXEL_H] - tileSize[1] - spriteStates[0][S_ST_CAM_Y];
        }
        return spriteStates[0][S_ST_CAM_Y];
    }

    /**
     * Makes the back buffer of a layer be redrawn on the next paint.
     *
     * @param spriteID index of the layer
     */
    static void invalidateSprite(int spriteID) {
        if (!initialized) 
            return;    
        // In free scroll a DIRTY_X1 above 0 makes updateScroll refill the whole buffer; in tile
        // mode ranges of -1 make the next paint treat every row as new.
        if (Config.FREE_SCROLL && hasFlag(spriteID, FLAG_FREE_SCROLL))  {           
            spriteStates[spriteID][S_ST_DIRTY_X1] = 1;
        } else {         
            spriteStates[spriteID][S_ST_DIRTY_X1] = -1;            
            spriteStates[spriteID][S_ST_DIRTY_Y1] = -1;            
            spriteStates[spriteID][S_ST_DIRTY_X2] = -1;
            spriteStates[spriteID][S_ST_DIRTY_Y2] = -1;                
        }
    }

     /**
      * Draws a layer cell at map position x, y into layer 0's back buffer when that layer is
      * cached, or straight to the screen offset by the camera. The cached path draws once for each
      * dirty rectangle the cell's box overlaps, up to four times because the box may straddle the
      * buffer's wrap edges.
      */
     static final void paintLayer(TiledMapLayer layer, int cellIdx, int x, int y, int cellTransform) {    
        if (scale != 100) {
            GameCanvas.enableEffect(SCALE_SLOT);
            GameCanvas.effectParams[SCALE_SLOT][1] = scale;
            GameCanvas.setScaling(true);
        }
        if (hasFlag(0, FLAG_CACHE_FIT)) {
            // With dirty rectangles on and none recorded in this paint, the cell isn't drawn into
            // the buffer.
            if (!Config.DIRTY_RECTS || dirtyCount != 0) {
                int[] sh = spriteStates[0];
                // The cell's bounds relative to its anchor: x and y offsets, width and height.
                int hw = layer.getBoundsX(cellIdx);
                int th = layer.getBoundsY(cellIdx);
                int clmdw = layer.getBoundsWidth(cellIdx);
                int rd = layer.getBoundsHeight(cellIdx);
            
                // While the scaling slot is on, the bounds are scaled by its parameter as a
                // percentage.
                if (Config.FADE_EFFECT && GameCanvas.isFlagSet(SCALE_SLOT)) {
                    int sval = GameCanvas.effectParams[SCALE_SLOT][1];
                    hw = (hw * sval) / 100;
                    th = (th * sval) / 100;
                    clmdw = (clmdw * sval) / 100;
                    rd = (rd * sval) / 100;
                }
                
                // Bit 1 mirrors the box in x (offset 2 and width 10 become -12), bit 2 mirrors it
                // in y, and bit 4 turns it, taking the new x offset from the old y side and
                // swapping width and height.
                if ((cellTransform & 1) != 0) {
                    hw = -hw - clmdw;       
                }
                if ((cellTransform & 2) != 0) {
                    th = -th - rd;
                }
                if ((cellTransform & 4) != 0) {
                    int tmp = hw;
                    hw = -th - rd;
                    th = tmp;

                    // chuyen doi clm sang rd
                    clmdw += rd;
                    // Swaps width and height without a temporary: w+h, then w+h-h gives w, then
                    // w+h-w gives h.
                    rd = clmdw - rd;
                    clmdw -= rd;
                }
              
                int y_ = flipY(0, y);

                int accX2 = sh[S_ST_CAM_X];
                int accY2 = sh[S_ST_CAM_Y];
                int tileW, tileH;
                if (Config.FREE_SCROLL && hasFlag(0, FLAG_FREE_SCROLL)) {
                    tileW = sh[S_ST_MAP_W];
                    tileH = sh[S_ST_MAP_H];
                } else {
                    tileW = tileSize[2];
                    tileH = tileSize[5];
                }
                // The camera is rounded down to a tile the same way as in collectDirtyRects; camOX
                // and camOY are then the cell anchor relative to that tile-aligned camera.
                int origX = accX2 % tileW;
                int origY = accY2 % tileH;
                if (origX < 0) {
                    origX = tileW + origX;
                }
                if (origY < 0) {
                    origY = tileH + origY;
                }
                accX2 -= origX;
                accY2 -= origY;
                int camOX = x - accX2;
                int camOY = y_ - accY2;

                if (hasFlag(0, FLAG_FREE_SCROLL | FLAG_FIXED_CAM_X | FLAG_CAM_WRAP_X) && accX2 < 0) {
                    accX2 = sh[S_ST_TEX_SIZE_X] + accX2 % sh[S_ST_TEX_SIZE_X];
                }
                if (hasFlag(0, FLAG_FREE_SCROLL | FLAG_FIXED_CAM_Y | FLAG_CAM_WRAP_Y) && accY2 < 0) {
                    accY2 = sh[S_ST_TEX_SIZE_Y] + accY2 % sh[S_ST_TEX_SIZE_Y];
                }
                // position of the view origin inside the circular back buffer
                int offX = accX2 % sh[S_ST_TEX_SIZE_X];
                // endX and endY are the distances from that origin to the buffer's right and
                // bottom edges; view positions below them lie before the wrap, and the rest wrap
                // to the start of the buffer.
                int offY = accY2 % sh[S_ST_TEX_SIZE_Y];
                int endX = sh[S_ST_TEX_SIZE_X] - offX;
                int endY = sh[S_ST_TEX_SIZE_Y] - offY;

                Graphics g = spriteGraphics[0][0];
                int clipX = GameCanvas.clipX(g);
                int clipY = GameCanvas.clipY(g);
                int clipW = GameCanvas.clipW(g);
                int clipH = GameCanvas.clipH(g);
                int baseDirtyCount = 1;
                if (Config.DIRTY_RECTS) {
                    baseDirtyCount = dirtyCount;
                }
                int FIX_WIDTH = sh[S_ST_TEX_SIZE_X];
                int FIX_HEIGHT = sh[S_ST_TEX_SIZE_Y];
                // TiledMapLayer.savedW and savedH hold the buffer size during these draws, and the
                // previous values are put back afterwards.
                int preW = TiledMapLayer.savedW;
                int preH = TiledMapLayer.savedH;
                TiledMapLayer.savedW = FIX_WIDTH;
                TiledMapLayer.savedH = FIX_HEIGHT;
                
                // The cell's box relative to the tile-aligned camera: left and top, then right and
                // bottom.
                int endX2 = camOX + hw;
                int endY2 = camOY + th;
                int toX = endX2 + clmdw;
                int toY = endY2 + rd;

                for (int i = 0; i <= 0; i++) {
                    int sy = endX2;
                    int sx2 = endY2;
                    int sy2 = toX;
                    int sx3 = toY;
                    for (int j = 0; j <= 0; j++) {
                        int sx = sy;
                        int sy1 = sx2;
                        int dx = sy2;
                        int dy = sx3;

                       // Goes on only when the box overlaps the buffer's area.
                       if (sx <= FIX_WIDTH && dy >= 0 && dx >= 0 && sy1 <= FIX_HEIGHT) {
                           // Visits the dirty rectangles from last to first; without DIRTY_RECTS
                           // it runs once with no rectangle.
                           for (int id = baseDirtyCount; --id >= 0;) {
                                int[] sprects = null;
                                if (Config.DIRTY_RECTS) {
                                    sprects = dirtyRects[0][id];
                                    // Each dirty rectangle is moved from buffer coordinates to the
                                    // camera's frame by subtracting the origin and wrapping;
                                    // rectangles the cell box misses are skipped.
                                    int rectX = sprects[0] - offX;
                                    if (sprects[0] < offX) {
                                        rectX += sh[S_ST_TEX_SIZE_X];
                                    }
                                    if (sx >= rectX + sprects[2] || dx < rectX) {
                                        continue;
                                    }
                                    int rectY = sprects[1] - offY;
                                    if (sprects[1] < offY) {
                                        rectY += sh[S_ST_TEX_SIZE_Y];
                                    }
                                    if (sy1 >= rectY + sprects[3] || dy < rectY) 
                                        continue;
                                }
                               
                                // Each draw clips to one buffer region, from the origin to the
                                // edge for positions before the wrap and from 0 to the origin
                                // after it, and places the anchor there. Buffer 192, origin 150
                                // and anchor 60: unwrapped 210 is outside 150..191, and the
                                // wrapped position 60-42 = 18 is inside 0..149.
                                if (sx < endX) {
                                    if (sy1 < endY) {
                                        paintCellTransformed(g, layer, cellIdx, cellTransform, offX, offY, endX, endY, 
                                                    offX + sx - hw, 
                                                    offY + sy1 - th, 
                                                    clipX, clipY, clipW, clipH, sprects, false);
                                    }
                                    if (dy >= endY && offY != 0) {
                                        paintCellTransformed(g, layer, cellIdx, cellTransform, offX, 0, endX, offY, 
                                                    offX + sx - hw, 
                                                    sy1 - th - endY, 
                                                    clipX, clipY, clipW, clipH, sprects, false);
                                    }
                                }
                                if (dx >= endX && offX != 0) {
                                    if (sy1 < endY) {
                                        paintCellTransformed(g, layer, cellIdx, cellTransform, 0, offY, offX, endY, 
                                                sx - hw - endX, 
                                                offY + sy1 - th, 
                                                clipX, clipY, clipW, clipH, sprects, false);
                                    }
                                    if (dy >= endY && offY != 0) {
                                        paintCellTransformed(g, layer, cellIdx, cellTransform, 0, 0, offX, offY, 
                                                sx - hw - endX, 
                                                sy1 - th - endY, 
                                                clipX, clipY, clipW, clipH, sprects, false);
                                    }
                                }
                            }
                       }
                   }
                }
               // Puts back the clip of the buffer's graphics and the saved sizes of TiledMapLayer.
               GameCanvas.restoreClip(g, clipX, clipY, clipW, clipH);
               TiledMapLayer.savedW = preW;
               TiledMapLayer.savedH = preH;
            }
        } else        // no back buffer: the cell is drawn straight to the screen
    	{            
            // Without a back buffer the cell is drawn on the screen graphics at its map position
            // minus the camera.
            layer.paintCell(GameCanvas.graphics, cellIdx, x - spriteStates[0][S_ST_CAM_X],
            			  y - getScrollY(), cellTransform);
        }
        if (scale != 100) {
            GameCanvas.setScaling(false);
            GameCanvas.disableEffect(SCALE_SLOT);
        }
    }


    private static void paintCellTransformed(Graphics g, TiledMapLayer layer, int cellIdx, int cellTransform, int clipX, int clipY, int clipW, int clipH, int destX, int destY, int dx, int dy, int dw, int dh, int[] sprect, boolean specialTrans) {
        // Restores the saved clip of g, then sets the region clip and, with DIRTY_RECTS, the
        // dirty-rectangle clip through GameCanvas.setClip before drawing the cell.
        GameCanvas.restoreClip(g, dx, dy, dw, dh);
        GameCanvas.setClip(g, clipX, clipY, clipW, clipH);
        
        if (Config.DIRTY_RECTS) {
            GameCanvas.setClip(g, sprect[0], sprect[1], sprect[2], sprect[3]);
        }

        ((TiledMapLayer) layer).paintCell(g, cellIdx, destX, destY, cellTransform);
    }

    static void invalidateRect(int spriteID, int x, int y, int w, int h) {
        // Repaints the part of a cached layer's buffer that covers a changed map rectangle. Free
        // scroll clips the rectangle to the buffered area and fills it with the layer's color;
        // tile mode turns it into a tile range inside the buffered tiles and repaints those tiles.
        if (hasFlag(spriteID, FLAG_CACHE_FIT)) {
            if (Config.FREE_SCROLL && hasFlag(spriteID, FLAG_FREE_SCROLL)) {
                int[] sh = spriteStates[spriteID];
                int left = sh[S_ST_MAP_PIXEL_W];
                int top = sh[S_ST_MAP_PIXEL_H];
                int right = left + sh[S_ST_TEX_SIZE_X];
                int bottom = top + sh[S_ST_TEX_SIZE_Y];
                int endX = x + w;
                int endY = y + h;
                if (endY > top && bottom > y && endX > left && right > x) {
                    if (x < left) {
                        w -= left - x;
                        x = left;
                    }
                    if (y < top) {
                        h -= top - y;
                        y = top;
                    }
                    if (endX > right) {
                        w = right - x;
                    }
                    if (endY > bottom) {
                        h = bottom - y;
                    }
                    fillRect(spriteID, x, y, w, h);
                }
                return;
            }
            int[] sh = spriteStates[spriteID];
            // The buffered area in map pixels, from the first buffered tile and the buffer size.
            int left = sh[S_ST_DIRTY_X1] * tileSize[2];
            int top = sh[S_ST_DIRTY_Y1] * tileSize[5];
            int right = left + sh[S_ST_TEX_SIZE_X];
            int bottom = top + sh[S_ST_TEX_SIZE_Y];
            if (y + h > top && bottom > y && x + w > left && right > x) {
                int px = x;
                int py = y;
                // Rounds negative positions down before dividing, as in paintSprites.
                if (x < 0) {
                    px = x - tileSize[2];
                }
                if (y < 0) {
                    py = y - tileSize[5];
                }
                int firstCol = px / tileSize[2];
                int firstRow = py / tileSize[5];
                // Last tile touched by the rectangle: x 20, w 30 and 16 px tiles give columns 1 to
                // 3.
                int lastCol = (px + w - 1) / tileSize[2];
                int lastRow = (py + h - 1) / tileSize[5];
                if (firstCol < sh[S_ST_DIRTY_X1]) {
                    firstCol = sh[S_ST_DIRTY_X1];
                }
                if (firstRow < sh[S_ST_DIRTY_Y1]) {
                    firstRow = sh[S_ST_DIRTY_Y1];
                }
                if (lastCol > sh[S_ST_DIRTY_X2]) {
                    lastCol = sh[S_ST_DIRTY_X2];
                }
                if (lastRow > sh[S_ST_DIRTY_Y2]) {
                    lastRow = sh[S_ST_DIRTY_Y2];
                }
                paintRegion(spriteGraphics[spriteID][0], spriteID, firstCol, firstRow, lastCol - firstCol, lastRow - firstRow, 0, 0);
            }
        }
    }

    private static int readTileByte(int spriteID, int plane, int pos) {
        // The mask reads the tile byte as 0 to 255, so 0xff can be matched.
        return spriteTiles[spriteID][plane][pos] & 0xff;
    }
    
    private static void updateScroll(int idx) {
        // Free-scroll buffer update. Here MAP_PIXEL_W and MAP_PIXEL_H hold the map position of the
        // buffer's origin, and MAP_W and MAP_H the step used for rounding. If the view still
        // overlaps the buffered area and no full refill is asked for, only the strips uncovered on
        // one side in x and one side in y are filled; otherwise the whole buffer is refilled at
        // the view's rounded position.
        int[] sh = spriteStates[idx];
        int x = sh[S_ST_CAM_X];
        int y = sh[S_ST_CAM_Y];
        int viewW = tileSize[LE_SPRITE_W];
        int viewH = tileSize[LE_SPRITE_H];
        // origin of the area held by the buffer
        int rx = sh[S_ST_MAP_PIXEL_W];
        // The buffered area ends one buffer size past its origin.
        int ry = sh[S_ST_MAP_PIXEL_H];
        
        int endX = rx + sh[S_ST_TEX_SIZE_X];
        int endY = ry + sh[S_ST_TEX_SIZE_Y];

        int texW = sh[S_ST_MAP_W];
        int texH = sh[S_ST_MAP_H];

        int full = sh[S_ST_DIRTY_X1] > 0 ? 1 : 0;
        int xfix, yfix;

        xfix = x;
        // For a negative x, subtracting texW-1 makes the division below round down: -5 with a step
        // of 32 gives -36/32*32 = -32.
        if (x < 0) {        // map toa do nguoc
            xfix = x - (texW - 1);
        }
        yfix = y;
        if (y < 0) {
            yfix = y - (texH - 1);
        }

        if (full == 0 && GameCanvas.intersects(rx, ry, endX - 1, endY - 1, x, y, x + viewW - 1, y + viewH - 1)) {
            int fillX = 0, fillW = 0;
            if (x < rx) {
                // vùng mới lộ ra ở bên trái
                int cX = xfix / texW * texW;
                // The left strip runs from the rounded view x to the old origin, and the origin
                // moves left; fillX and fillW keep its width so the y strip below doesn't fill it
                // again.
                int cY = yfix / texH * texH;
                int cW = rx - cX;
                int cH = sh[S_ST_TEX_SIZE_Y];
                fillX = cW;
                fillW = cW;
                sh[S_ST_MAP_PIXEL_W] = cX;
                fillRect(idx, cX, cY, cW, cH);
            } else if (x + viewW >= endX) {
                int cY = yfix / texH * texH;
                // The right strip covers the part past the buffer end in whole steps plus one:
                // view end 300, buffer end 290 and step 32 give (10/32+1)*32 = 32.
                int cW = ((x + viewW - endX) / texW + 1) * texW;
                int cH = sh[S_ST_TEX_SIZE_Y];
                fillW = cW;
                sh[S_ST_MAP_PIXEL_W] = xfix / texW * texW;
                fillRect(idx, endX, cY, fillW, cH);
            }
            if (y < ry) {
                // The y strip starts after any left strip and is narrowed by the x strip's width.
                int cX = xfix / texW * texW + fillX;
                int cY = yfix / texH * texH;
                int cW = sh[S_ST_TEX_SIZE_X] - fillW;
                int cH = ry - cY;
                sh[S_ST_MAP_PIXEL_H] = cY;
                fillRect(idx, cX, cY, cW, cH);
            } else if (y + viewH >= endY) {
                int cX = xfix / texW * texW + fillX;
                int cW = sh[S_ST_TEX_SIZE_X] - fillW;
                int cH = ((y + viewH - endY) / texH + 1) * texH;
                sh[S_ST_MAP_PIXEL_H] = yfix / texH * texH;
                fillRect(idx, cX, endY, cW, cH);
            }        
            sh[S_ST_DIRTY_Y1] = 0;
            return;
        }
        // the view left the buffered area: refill all of it
        int cX = xfix / texW * texW;
        // Refills the whole buffer from the view's rounded position and makes that the new origin.
        int cY = yfix / texH * texH;
        fillRect(idx, cX, cY, sh[S_ST_TEX_SIZE_X], sh[S_ST_TEX_SIZE_Y]);
        sh[S_ST_MAP_PIXEL_W] = cX;
        sh[S_ST_MAP_PIXEL_H] = cY;
        if (full != 0) {
            // Clears the full-refill request set by invalidateSprite.
            sh[S_ST_DIRTY_X1] = 0;
        }
        sh[S_ST_DIRTY_Y1] = 1;
    }

    private static void fillRect(int idx, int x, int y, int w, int h) {
        // Fills a map rectangle of the circular buffer with the layer's fill color, splitting it
        // at the right and bottom edges into up to four pieces that wrap to 0, and records each
        // piece as a dirty rectangle.
        Graphics g = spriteGraphics[idx][0];
        g.setColor(spriteStates[idx][S_ST_FILL_COLOR]);
        int textW = spriteStates[idx][S_ST_TEX_SIZE_X];
        int textH = spriteStates[idx][S_ST_TEX_SIZE_Y];

        int dx = x % textW;
        if (dx < 0) {
            dx += textW;
        }
        int dy = y % textH;
        if (dy < 0) {
            dy += textH;
        }

        // the buffer is circular: parts beyond its edges wrap to 0
        if (dx + w > textW) {
            // Buffer 192 wide, x 180 and w 40 give 28 px at 0..27 and 12 px drawn at 180.
            int tmpW = dx + w - textW;
            int rectH = h;
            if (dy + h > textH) {
                int tmpH = dy + h - textH;
                GameCanvas.fillRectangle(g, 0, 0, tmpW, tmpH);
                addDirtyRect(idx, 0, 0, tmpW, tmpH);
                rectH = textH - dy;
            }
            GameCanvas.fillRectangle(g, 0, dy, tmpW, rectH);
            addDirtyRect(idx, 0, dy, tmpW, rectH);
            w = textW - dx;
        }

        if (dy + h > textH) {
            int tmpH = dy + h - textH;
            GameCanvas.fillRectangle(g, dx, 0, w, tmpH);
            addDirtyRect(idx, dx, 0, w, tmpH);
            h = textH - dy;
        }
        GameCanvas.fillRectangle(g, dx, dy, w, h);
        addDirtyRect(idx, dx, dy, w, h);

    }
    final static void setExtraData(int idx, byte[] data) {
        // Arrays are created on first use; resetSprite clears a layer's entry.
        if (Config.EXTRA_DATA) {
            if (extraData == null) {
                extraData = new byte[layerSlots][][];
            }
            if (extraData[idx] == null) {
                extraData[idx] = new byte[1][];
            }
            extraData[idx][0] = data;
        }
    }

    static int getSpriteValue(int pos) {
        // Raw access to a slot of layer 0's state row; pos is one of the S_ST_ indexes or slot 15.
        return spriteStates[0][pos];
    }

    // tileSize: 0/1 view size, 2/5 tile size
    private final static int LE_SPRITE_W = 0;
    private final static int LE_SPRITE_H = 1;
    private static int[] tileSize;

    // slots of spriteStates
    private static final int S_ST_SCALE_X = 0;
    private static final int S_ST_SCALE_Y = 1;
    /**
     * Map size in tiles; in free scroll these slots are used as the rounding step.
     */
    private static final int S_ST_MAP_W = 2;
    private static final int S_ST_MAP_H = 3;
    private static final int S_ST_FILL_COLOR = 4;
    /**
     * Map size in pixels in tile mode; in free scroll, the map position of the buffer's origin.
     */
    private static final int S_ST_MAP_PIXEL_W = 5;
    private static final int S_ST_MAP_PIXEL_H = 6;
    private static final int S_ST_TEX_SIZE_X = 7;                   // back buffer size
    private static final int S_ST_TEX_SIZE_Y = 8;
    /**
     * First and last tile column and row currently held by the back buffer, not the
     * dirty-rectangle list; -1 forces a full repaint, and in free scroll X1 above 0 asks for a
     * refill.
     */
    private static final int S_ST_DIRTY_X1 = 9;
    private static final int S_ST_DIRTY_Y1 = 10;
    private static final int S_ST_DIRTY_X2 = 11;
    private static final int S_ST_DIRTY_Y2 = 12;
    /**
     * Camera position in map pixels; the clip offsets below are added to it in paintSprites.
     */
    private static final int S_ST_CAM_X = 13;
    private static final int S_ST_CAM_Y = 14;
    private static final int S_ST_CLIP_X1 = 16;
    private static final int S_ST_CLIP_Y1 = 17;
	private static final int S_ST_SCREEN_WIDTH = 18;
    private static final int S_ST_SCREEN_HEIGHT = 19;
    /**
     * One 20-int state row per layer, indexed by the S_ST_ constants, with the flag bits in slot
     * 15.
     */
    static int[][] spriteStates;

    // bits in spriteStates[i][15]
    private static final int FLAG_CAM_WRAP_X = 0x001;
    /**
     * Wrap flags let the map repeat along that axis; fixed-camera flags clamp the camera to the
     * map in setScroll.
     */
    private static final int FLAG_CAM_WRAP_Y = 0x002;
    /**
     * Set by initSprite; marks layers that draw through the back buffer.
     */
    private static final int FLAG_CACHE_FIT = 0x004;
    private static final int FLAG_FLIP_Y = 0x008;
    private static final int FLAG_FIXED_CAM_X = 0x010;
    private static final int FLAG_FIXED_CAM_Y = 0x020;
    private static final int FLAG_BACKBUFF_MODIFIED = 0x040;
    private static final int FLAG_DIRTY_RECT = 0x080;
    private static final int FLAG_FREE_SCROLL = 0x100;

    // scaling slot of GameCanvas' flag stack
    private static final int SCALE_SLOT = 18;

    static ImageHolder[][] spriteImages;
    private static Graphics[][] spriteGraphics;
    private static byte[][][] spriteTiles;
    /**
     * Per-layer dirty rectangles in buffer coordinates, filled by paintRegion and fillRect.
     */
    private static int[][][] dirtyRects;
    private static final int dirtyRectsPerSprite = Config.MAX_DIRTY_RECTS;
    /**
     * Shared by all layers; restarted by paintSprites and read by collectDirtyRects and
     * paintLayer.
     */
    private static int dirtyCount;

    private static TiledMapLayer[] spriteRenderers;

    /**
     * Percentage; any value other than 100 turns the scaling effect on around each tile and cell
     * draw.
     */
    private static int scale = 100;
    private static byte[][][] extraData;
                
    private static boolean initialized = false;

    private static int layerSlots = Config.LAYER_SLOTS;                   // Số lượng layer tối đa của Engine

    // trạng thái của một animation
    int x;
    /**
     * Screen position where render draws the current frame.
     */
    int y;
    /**
     * Transform bits passed to paintCellTransform, set through setFlip.
     */
    int flipBits;
    TiledMapLayer model;
    int sequenceIndex;
    int frameIndex;
    /**
     * Time in ms already spent on the current frame, including carried excess.
     */
    private int currTime;
    /**
     * Length in ms of one unit of the model's frame duration.
     */
    private int frameDuration;
    int loopsLeft;
    private boolean cycleComplete;
    /**
     * Fade value used as the effect parameter in render; -1 and 100 mean none.
     */
    private int fade;
    /**
     * Palette used while drawing, or -1 to keep the model's own.
     */
    int paletteIdx;

    /**
     * Default length of one frame-duration unit, from the configured animation rate.
     */
    private static int frameIntervalMs = 1000 / Config.ANIM_FPS;

    static boolean soundFlag;

    private static SoundEngine eng;
    private static final int maxChannels = Config.MAX_CHANNELS;
    /**
     * Size of the per-sound arrays and of the player cache.
     */
    private static final int SOUND_SLOTS = 92;
    // player đang gắn với từng channel
    private static Player[] chn_guard;    
    // player tạo sẵn cho từng âm thanh
    private static Player[] players;
    /**
     * Fixed at SOUND_SLOTS by allocate; release loops up to it.
     */
    private static int totalSounds;
    // biến lưu trữ loại của âm thanh
    private static int[] soundType;
    // dữ liệu của từng âm thanh
    private static byte[][] soundData;
    // âm thanh đang gắn với từng channel
    private static int[] soundByChannel;
    // biến quản lý trạng thái
    private static int[] channelState;
    /**
     * A channel goes from unrealized to realized in prepareChannel, to started on a start record,
     * to paused or back to realized on pause or stop, and to unrealized in stopPlayer.
     */
    private static final int CS_UNREALIZED = 0;
    private static final int CS_REALIZED = 1;
    private static final int CS_STARTED = 2;                  // Bắt đầu
    private static final int CS_PAUSED = 3;
    // Biến lưu mức âm lượng của các channel
    private static int[] channelVolume;
    // Số lần lặp của âm thanh trên từng channel
    private static int[] channelLoops;
    // độ ưu tiên của âm thanh đang phát trên từng channel
    private static int[] channelPriority;
    // Kiểm tra framework có bật âm thanh hay không
    private static boolean ready;
    // Đối tượng dùng để lưu trữ sự kiện update của âm thanh
    private static int[] eventQueue;
    // Vị trí phần tử header trong queue
    private static int[] queueHead;                        
    // Kích thước của queue
    private static int[] queueCount;                        

    /**
     * Record types stored in slot 0 of each queue record; EVT_NONE marks a record blanked by
     * enqueueEvent.
     */
    private static final int EVT_NONE = 0;
    private static final int EVT_PREP_PLAYER = 1;
    private static final int EVT_CLOSE_PLAYER = 2;
    private static final int EVT_START_PLAYER = 3;
    private static final int EVT_STOP_PLAYER = 4;
    private static final int EVT_PAUSE_PLAYER = 5;
    private static final int EVT_RESUME_PLAYER = 6;
    /**
     * Ints per queue record: type, sound index, priority, volume and loops.
     */
    private static final int EVT_SLOTS = 5;

    /**
     * Fade states share the state slot with OSC_TO_TARGET and OSC_TO_ZERO below.
     */
    private static final int S_IDLE = 0;
    private static final int S_HOLD = 1;                        // đã đạt mục tiêu, giữ nguyên giá trị
    private static final int S_FADING = 2;
    private static final int S_FADE_STOP = 4;                   // fade rồi dừng channel

    /**
     * Holds EVT_SLOTS+1 ints: the record, then the count that dequeueEvent reports.
     */
    private static int[] currentEvent;                     // Sự kiện đang được update
    /**
     * Percentage applied over each channel's volume when it is set on the player.
     */
    private static int globalVolume;                  // Âm lượng tổng

    private static final int VOL_IDX_TARGET = 1;                       // Index của volume mục tiêu
    private static final int VOL_IDX_SPEED = 2;                       // Index của fade speed 
    /**
     * Also the record size of tempoFadeByChannel, which uses the same state, target and speed
     * layout.
     */
    private static final int VOL_SLOTS_PER_CHN = 3;             // chứa các thông tin index

    private static final int TEMP_IDX_TARGET = 1;
    private static final int TEMP_IDX_SPEED = 2;
    
    /**
     * Controller record: state, target, speed (units per second), current value, the min and max
     * ms of the up and down oscillation phases, and the phase timer.
     */
    private static final int CTL_IDX_TARGET = 1;
    private static final int CTL_IDX_SPEED = 2;
    private static final int CTL_IDX_VALUE = 3;
    private static final int CTL_IDX_UP_MIN = 4;
    private static final int CTL_IDX_UP_MAX = 5;
    private static final int CTL_IDX_DOWN_MIN = 6;
    private static final int CTL_IDX_DOWN_MAX = 7;
    private static final int CTL_IDX_TIMER = 8;
    private static final int CTL_SLOTS = 9;                     // Chứa các thông tin index
    /**
     * Controller records per player channel; the << 4 in the offset formulas matches it.
     */
    private static final int MIDI_CHANNEL_COUNT_MAX = 16;                  // Số lượng channel tối đa trong midi controller fade
    private static int[] fadeStatusByChannel;                // Trạng thái fade volume của channel
    private static int[] tempoFadeByChannel;                   // Trạng thái fade tempo của channel
    private static int[] midiControllerFadeStatusByChannel;                 // Trạng thái fade của MIDI Controller
    private static int[] controllerFadesByChannel;                     // Danh sách controller trong MIDI đang fade
    private static boolean[] inProgressByChannel;                  // cờ báo cần gửi lại giá trị cho MIDI Controller
    private static int lastIdleMs;                       // Số ms tích luỹ từ lần update fade trước
    
    /**
     * Oscillation states: moving toward the target, or toward 0, until the phase timer runs out.
     */
    private static final int OSC_TO_TARGET = 6;
    private static final int OSC_TO_ZERO = 7;

    private static Thread thread;                         // Thread gọi tới SoundEngine.run()
    /**
     * Set during a threaded pass so that an overlapping call to updateChannels returns at once.
     */
    private static boolean updating;                   // Cờ đánh dấu đang được update
}
