/*
 * One track's name, channel, instrument, volume and position value, plus its note and control
 * lists. Callers fill the lists through the add methods, then call sortElements to put both lists
 * in order.
 */
package tordebex.midi;

import java.util.Collections;
import java.util.LinkedList;

public class MidiTrack {

	private String trackName;
	private int instrument;
	private int channel;
	private int volume;
	private int controlPos;

	private LinkedList<MidiNote> midiNotes;
	private LinkedList<MidiControl> midiControls;

	public MidiTrack(String trackName, int channel) {
		midiNotes = new LinkedList<MidiNote>();
		midiControls = new LinkedList<MidiControl>();
		this.trackName = trackName;
		// 128 lies outside the 0–127 program range, and volume -1 is not a valid volume, so
		// neither can be mistaken for a real value.
		instrument = 128;
		this.channel = channel;
		volume = -1;
		controlPos = 0;
	}

	/**
	 * controlPos is not set here, but as an int field it already starts at 0, the same as in the
	 * other constructor.
	 */
	public MidiTrack(int channel) {
		midiNotes = new LinkedList<MidiNote>();
		midiControls = new LinkedList<MidiControl>();
		this.trackName = "Untitled";
		instrument = 128;
		this.channel = channel; 
		volume = -1;
	}

	// **************************************************
	// * Add MidiNotes to the Midilist
	// **************************************************

	public void addMidiNote(MidiNote midiNote) {
		// Appends in call order; nothing is ordered until sortElements runs.
		getMidiNotes().add(midiNote);
	}

	// **************************************************
	// * Add MidiControl to the Midilist
	// **************************************************

	public void addMidiControl(MidiControl midiControl) {
		getMidiControls().add(midiControl);
	}

	// **************************************************
	// * functions for getting LinkedLists
	// **************************************************

	public LinkedList<MidiNote> getMidiNotes() {
		// Returns the live list, so callers that change it change this track.
		return midiNotes;
	}

	public LinkedList<MidiControl> getMidiControls() {
		return midiControls;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public void setInstrument(int instrument) {
		this.instrument = instrument;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public String getName() {
		return trackName;
	}

	public int getInstrument() {
		return instrument;
	}

	public int getChannel() {
		return channel;
	}

	public int getVolume() {
		return volume;
	}

	public int getControlPos() {
		return controlPos;
	}

	public void setControlPos(int controlPos) {
		this.controlPos = controlPos;
	}

	// **************************************************
	// * sort the MidiNotes and MidiControls
	// **************************************************

	public void sortElements() {
		// Both sorts are stable, so elements with equal keys keep the order they were added in.
		Collections.sort(midiNotes);
		Collections.sort(midiControls);
	}
}
