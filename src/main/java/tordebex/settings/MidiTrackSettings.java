/*
 * Stores one track's name, instrument, volume, colour and audio and visual switches as plain
 * fields with getters and setters.
 */
package tordebex.settings;

public class MidiTrackSettings {
	private String trackName;
	private int instrument;
	private int volume;
	/**
	 * Stays -1 until setColor runs, since neither constructor sets it.
	 */
	private int color = -1;
	private Boolean audio;
	private Boolean visual;
	
	/**
	 * Leaves instrument and volume at 0 and the audio and visual flags null until set.
	 */
	public MidiTrackSettings(String trackName){
		this.trackName = trackName;
	}
	
	public MidiTrackSettings(String trackName, int instrument, int volume, Boolean audio, Boolean visual){
		this.trackName = trackName;
		this.instrument = instrument;
		this.volume = volume;
		this.audio = audio;
		this.visual = visual;
	}

	public int getColor(){
		return this.color;
	}
	
	public String getTrackName(){
		return this.trackName;
	}
	
	public int getInstrument(){
		return this.instrument;
	}
	
	public int getVolume(){
		return this.volume;
	}
	
	public Boolean isAudioOn(){
		return this.audio;
	}
	
	public Boolean isVisualOn(){
		return this.visual;
	}
	
	public void setColor(int color){
		this.color = color;
	}
	
	public void setTrackName(String trackName){
		this.trackName = trackName;
	}
	
	public void setInstrument(int instrument){
		this.instrument = instrument;
	}
	
	public void setVolume(int volume){
		this.volume = volume;
	}
	
	public void setAudioOn(Boolean audio){
		this.audio = audio;
	}
	
	public void setVisualOn(Boolean visual){
		this.visual = visual;
	}
}
