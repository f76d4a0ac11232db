// Stand-in for the JSR-135 interface javax.microedition.media.control.TempoControl, which the served
// MicroEmulator jar lacks: only the members SoundEngine calls. No player of the host hands one out.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Here it extends Control alone; JSR-135's TempoControl extends RateControl.
 */
public interface TempoControl extends Control {
    int getTempo();

    int setTempo(int millitempo);
}
