/*
 * A concrete MIDI player that passes its slot count straight to MidiPlayer.
 */
package app.cache;

final class MidiTrackB extends MidiPlayer {
	MidiTrackB(int i) {
		super(i);
	}
}
