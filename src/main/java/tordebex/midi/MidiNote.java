/*
 * A note held as its start and end ticks plus the message that started it, with velocity taken
 * from data2. Notes sort by start tick.
 */
package tordebex.midi;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

public class MidiNote implements Comparable<MidiNote> {

	long startTick;
	long endTick;
	int velocity;
	private MidiMessage midiMessage;

	public MidiNote(long startTick, long endTick, MidiMessage midiMessage) {
		this.startTick = startTick;
		this.endTick = endTick;
		this.midiMessage = midiMessage;
		// The message must be a ShortMessage, or this cast throws ClassCastException.
		this.velocity = ((ShortMessage) midiMessage).getData2();
	}

	public MidiMessage getMidiMessage() {
		return midiMessage;
	}

	public long getStartTick() {
		return startTick;
	}

	public long getEndTick() {
		return endTick;
	}

	public int getVelocity() {
		return velocity;
	}

	public int getKey() {
		// Shifts the MIDI note number so that 21, the lowest key of an 88-key piano, becomes key
		// 0; for example, 60 gives 39.
		return ((ShortMessage) midiMessage).getData1() - 21;
	}

	@Override
	public int compareTo(MidiNote midiNote) {
		// compare by start tick
		return (int) (startTick - midiNote.getStartTick());
	}
}
