// Stand-in for the JSR-135 interface javax.microedition.media.control.MIDIControl, which the served
// MicroEmulator jar lacks: only the member SoundEngine calls. No player of the host hands one out.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * JSR-135 also declares constants such as NOTE_ON, absent here.
 */
public interface MIDIControl extends Control {
    void shortMidiEvent(int type, int data1, int data2);
}
