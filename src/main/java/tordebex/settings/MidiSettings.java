/*
 * Holds the settings saved for one MIDI file, identified by its hash string. These are the
 * keyboard track, a tempo factor, two on/off flags and an ordered list of per-track settings that
 * callers add to one at a time.
 */
package tordebex.settings;

import java.util.LinkedList;

public class MidiSettings {
	private String md5Hash;
	private int keyboardTrack;
	private int bpmFactor;
	private Boolean awaitNotes;
	private Boolean markKeys;
	
	private LinkedList<MidiTrackSettings> midiTrackSettings;
	
	/**
	 * Leaves both Boolean flags null and the ints at 0 until the setters run, so callers that
	 * unbox the flags need them set first.
	 */
	public MidiSettings(String md5Hash){
		this.md5Hash = md5Hash;
		midiTrackSettings = new LinkedList<MidiTrackSettings>();
	}
	
	public MidiSettings(String md5Hash, int keyboardTrack, int bpmFactor, Boolean awaitNotes, Boolean markKeys){
		this.md5Hash = md5Hash;
		this.keyboardTrack = keyboardTrack;
		this.bpmFactor = bpmFactor;
		this.awaitNotes = awaitNotes;
		this.markKeys = markKeys;

		midiTrackSettings = new LinkedList<MidiTrackSettings>();
	}
	
	public String getMD5Hash(){
		return this.md5Hash;
	}
	
	public int getKeyboardTrack(){
		return this.keyboardTrack;
	}
	
	public int getBeatsPerMinuteFactor(){
		return bpmFactor;
	}
	
	public Boolean isAwaitNotesOn(){
		return awaitNotes;
	}	

	public Boolean isMarkKeysOn(){
		return markKeys;
	}
	
	public void setMD5Hash(String md5Hash){
		this.md5Hash = md5Hash;
	}
	
	public void setKeyboardTrack(int keyboardTrack){
		this.keyboardTrack = keyboardTrack;
	}
	
	public void setBeatsPerMinuteFactor(int bpmFactor){
		this.bpmFactor = bpmFactor;
	}
	
	public void setAwaitNotesOn(Boolean awaitNotes){
		this.awaitNotes = awaitNotes;
	}
	
	public void setMarkKeysOn(Boolean markKeys){
		this.markKeys = markKeys;
	}
	
	public void addMidiTrackSetting(MidiTrackSettings midiTrackSetting){
		midiTrackSettings.add(midiTrackSetting);
	}
	
	/**
	 * Returns the held list itself, so changes made through it change these settings.
	 */
	public LinkedList<MidiTrackSettings> getMidiTrackSettings(){
		return this.midiTrackSettings;
	}
}
