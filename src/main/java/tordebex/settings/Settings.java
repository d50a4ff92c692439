/*
 * Loads application settings and per-MIDI-file settings from a line-based conf file in the user's
 * home directory at construction, lets the rest of the program read and change them, and writes
 * everything back in saveSettings. Each line is an option name followed by a value in double
 * quotes. Per-file options attach to the most recent MD5 entry and track options to the most
 * recent trackName under it, so saveSettings must write them in the order the reader expects. The
 * class also owns the current MidiOutput and MidiInput and replaces them when the chosen device
 * differs from the recorded actual one. Per-file lookups use the index the controller's midi
 * loader holds into midiSettings.
 */
package tordebex.settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;
import java.util.Scanner;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;

import tordebex.control.Controller;
import tordebex.midi.MidiInput;
import tordebex.midi.MidiOutput;

/**
 * Holds the application and per-MIDI-file settings, reads them from ~/.TordeBex/app.conf on
 * construction and writes them back in saveSettings.
 */
public class Settings {
	
	// application settings
	
	private int windowWidth = 800;
	private int windowHeight = 550;
	private int windowPosX = 0;
	private int windowPosY = 0;
	private int firstKey = 0;
	private int lastKey = 87;
	private float angle = 70f;
	private float zoomFactor = 1f;
	private int midiKeyboardIndex;
	private int midiOutputIndex;
	private MidiOutput midiOutput;
	private MidiInput midiInput;
	/**
	 * Read once by the constructor and overwritten in full by saveSettings.
	 */
	private File confFile;
	/**
	 * Starts as the app directory and is replaced only when the conf file has a fileDir line.
	 */
	private File fileDir;
	/**
	 * One entry per MIDI file, matched by MD5 hash; this class only appends, so indices returned
	 * by lookupForFile and addMidiSettings keep pointing at the same entry.
	 */
	private LinkedList<MidiSettings> midiSettings;
	private Controller controller;
	/**
	 * The actual names are set by callers for the device in use and are compared in the handle
	 * methods to avoid reopening; the other two names are what gets saved to the conf file.
	 */
	private String actualMidiInputDevice = "not set";
	private String midiInputDevice = "not set";
	private String actualMidiOutputDevice = "not set";
	private String midiOutputDevice = "not set";
	private Boolean downloadSoundbank = true;
	
	public Settings(Controller controller){
		this.controller = controller;
		midiSettings = new LinkedList<MidiSettings>(); 
		// The resulting path is <home>/.TordeBex/app.conf; the directory is created when absent so
		// saveSettings can create the file inside it.
		String home = System.getProperty("user.home");
		String separator = System.getProperty("file.separator");
		File appDir = new File(home + separator + ".TordeBex");
		fileDir = appDir;
		confFile = new File(appDir + separator + "app.conf");
		if(!appDir.exists()){appDir.mkdir();}
		
		// load settings
		
		BufferedReader br = null;
		// A missing conf file makes FileInputStream throw, and the catch leaves every default in
		// place.
		try {
			br = new BufferedReader ( new InputStreamReader (new FileInputStream( confFile ) ) );
			String line;
			while ( (line = br.readLine()) != null ) {
				Scanner scanner = new Scanner(line);
				// The first whitespace-separated token is the option name; an empty line makes
				// next() throw, which ends loading for the rest of the file.
				String option = scanner.next();
				String value = "";
				// The value is the text between the first and second double quote, e.g. ` = "640"`
				// splits into [" = ", "640"] and gives "640"; with no quote, index 1 throws and
				// the value stays empty.
				try{value = scanner.nextLine().split("\"")[1];}catch(Exception e){}
				//options
				if(option.equals("downloadSoundbank")){
					// new Boolean gives true only for "true" in any letter case; every other value
					// gives false.
					downloadSoundbank = new Boolean(value);
				} else if(option.equals("fileDir")){
					fileDir = new File(value);
				} else if(option.equals("firstKey")){
					// A non-numeric or empty value throws NumberFormatException, which stops
					// reading but keeps values already applied.
					firstKey =  new Integer(value);
				} else if(option.equals("lastKey")){
					lastKey =  new Integer(value);
				} else if(option.equals("midiInput")){
					midiInputDevice =  value;
				} else if(option.equals("midiOutput")){
					midiOutputDevice =  value;
				} else if(option.equals("angle")){
					angle =  new Float(value);
				} else if(option.equals("zoomFactor")){
					zoomFactor =  new Float(value);
				} else if(option.equals("windowWidth")){
					windowWidth =  new Integer(value);
				} else if(option.equals("windowHeight")){
					windowHeight =  new Integer(value);
				} else if(option.equals("windowPosX")){
					windowPosX =  new Integer(value);
				} else if(option.equals("windowPosY")){
					windowPosY =  new Integer(value);
				
				// midi file options
				} else if(option.equals("MD5")){
					// An MD5 line opens a new per-file entry; later lines up to the next MD5 apply
					// to it through getLast.
					midiSettings.add(new MidiSettings(value));
				} else if(option.equals("BPM")){
					// If a per-file option comes before any MD5 line, getLast on the empty list
					// throws and loading stops.
					midiSettings.getLast().setBeatsPerMinuteFactor(new Integer(value));
				} else if(option.equals("keyboardTrack")){
					midiSettings.getLast().setKeyboardTrack(new Integer(value));
				} else if(option.equals("awaitNotes")){
					midiSettings.getLast().setAwaitNotesOn(new Boolean(value));
				} else if(option.equals("markKeys")){
					midiSettings.getLast().setMarkKeysOn(new Boolean(value));
				} else if(option.equals("trackName")){
					// A trackName line opens a new track entry, and the track options after it go
					// to that entry.
					midiSettings.getLast().addMidiTrackSetting(new MidiTrackSettings(value));
				} else if(option.equals("trackInstrument")){
					midiSettings.getLast().getMidiTrackSettings().getLast().setInstrument(new Integer(value));
				} else if(option.equals("trackVolume")){
					midiSettings.getLast().getMidiTrackSettings().getLast().setVolume(new Integer(value));
				} else if(option.equals("trackAudioOn")){
					midiSettings.getLast().getMidiTrackSettings().getLast().setAudioOn(new Boolean(value));
				} else if(option.equals("trackVisualOn")){
					midiSettings.getLast().getMidiTrackSettings().getLast().setVisualOn(new Boolean(value));
				} else if(option.equals("trackColor")){
					midiSettings.getLast().getMidiTrackSettings().getLast().setColor(new Integer(value));
				}
			}
			br.close();
			
		} catch (Exception e){
			// A line that ends loading still releases the file.
			if(br != null){try{br.close();}catch(Exception closeError){}}
		}
		
		// The check runs only while the flag is set: success clears it, and on failure the
		// reminder choice decides whether to try again next start.
		if(downloadSoundbank){
			SoundbankCheck soundbankCheck = new SoundbankCheck(controller);
			if(soundbankCheck.hasFailed()){
				downloadSoundbank = soundbankCheck.isRemindOn();
			} else {
				downloadSoundbank = false;
			}
		}
		
	}
	
	/**
	 * Linear search by hash; returns the list index or -1 when no entry matches.
	 */
	public int lookupForFile(String md5Hash){
		for(int i = 0; i < midiSettings.size(); i++){
			if(midiSettings.get(i).getMD5Hash().equals(md5Hash)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * With no file loaded there is no per-file entry, so false is returned.
	 */
	public Boolean isMarkKeysOn(){
		if(controller.getMidiLoader() != null){
			// The index from getMidiSettingsIndex points into midiSettings.
			return midiSettings.get(controller.getMidiLoader().getMidiSettingsIndex()).isMarkKeysOn();
		} else {
			return false;
		}
	}
	
	public Boolean isAwaitNotesOn(){
		if(controller.getMidiLoader() != null){
			return midiSettings.get(controller.getMidiLoader().getMidiSettingsIndex()).isAwaitNotesOn();
		} else {
			return false;
		}
	}
	
	/**
	 * No loaded-file check here: callers must have a midi loader, and track indexes the per-file
	 * track list in the order tracks were added.
	 */
	public Boolean isAudioOn(int track){
		return midiSettings.get(controller.getMidiLoader().getMidiSettingsIndex()).getMidiTrackSettings().get(track).isAudioOn();
	}
	
	public Boolean isVisualOn(int track){
		return midiSettings.get(controller.getMidiLoader().getMidiSettingsIndex()).getMidiTrackSettings().get(track).isVisualOn();
	}
	
	public int getFirstKey(){
		return firstKey;
	}
	
	public int getLastKey(){
		return lastKey;
	}
	
	public void setFirstKey(int firstKey){
		this.firstKey = firstKey;
	}
	
	public void setLastKey(int lastKey){
		this.lastKey = lastKey;
	}
	
	public int getMidiKeyboardIndex(){
		return midiKeyboardIndex;
	}
	
	public int getMidiOutputIndex(){
		return midiOutputIndex;
	}
	
	public File getFileDir(){
		return fileDir;
	}
	
	public void setFileDir(File fileDir){
		this.fileDir = fileDir;
	}
	
	/**
	 * input true keeps devices that can transmit, false keeps those that can receive; getMax*
	 * returns -1 for unlimited, which also passes the != 0 test. An exception stops enumeration
	 * and keeps what was collected.
	 */
	public MidiDevice.Info[] getMidiPorts(Boolean input){
		LinkedList<MidiDevice.Info> list = new LinkedList<MidiDevice.Info>();
		MidiDevice device;
		MidiDevice.Info[] devices;
		try{
			for(int i = 0; i < MidiSystem.getMidiDeviceInfo().length; i++){
				device = MidiSystem.getMidiDevice(MidiSystem.getMidiDeviceInfo()[i]);
				if((input && device.getMaxTransmitters() != 0) || (!input && device.getMaxReceivers() != 0)){
					list.add(MidiSystem.getMidiDeviceInfo()[i]);
				}
			}
		} catch (Exception e){}
		// Only entries whose name equals the directly preceding entry are dropped, e.g. names A,
		// A, B, A become A, B, A.
		String temp = null;
		for(int i = 0; i < list.size(); i++){
			if(list.get(i).getName().equals(temp)){
				list.remove(i);
				i--;
			}
			temp = list.get(i).getName();
		}
		devices = new MidiDevice.Info[list.size()];
		for(int i = 0; i < list.size(); i++){
			devices[i] = list.get(i);
		}
		return devices;
	}
	
	/**
	 * The returned index is what callers store to find this entry again.
	 */
	public int addMidiSettings(MidiSettings midiSettings){
		this.midiSettings.add(midiSettings);
		return this.midiSettings.size()-1;
	}
	
	/**
	 * Any exception while opening or writing is swallowed, so a save can fail silently.
	 */
	public void saveSettings(){
		try {
			BufferedWriter bw = new BufferedWriter ( new OutputStreamWriter ( new FileOutputStream( confFile ) ) );
			LinkedList<String> options = new LinkedList<String>();
			// Values are wrapped in double quotes so the constructor's split on the quote
			// character recovers them.
			options.add(new String("downloadSoundbank = \"" + downloadSoundbank + "\""));
			options.add(new String("firstKey = \"" + firstKey + "\""));
			options.add(new String("lastKey = \"" + lastKey + "\""));
			options.add(new String("fileDir = \"" + fileDir.toString() + "\""));
			options.add(new String("midiInput = \"" + midiInputDevice + "\""));
			options.add(new String("midiOutput = \"" + midiOutputDevice + "\""));
			options.add(new String("angle = \"" + angle + "\""));
			options.add(new String("zoomFactor = \"" + zoomFactor + "\""));
			options.add(new String("windowWidth = \"" + windowWidth + "\""));
			options.add(new String("windowHeight = \"" + windowHeight + "\""));
			options.add(new String("windowPosX = \"" + windowPosX + "\""));
			options.add(new String("windowPosY = \"" + windowPosY + "\""));
			// Per-file lines follow their MD5 line, and tracks are written in list order so
			// reading rebuilds the same track indices.
			for(MidiSettings m: midiSettings){
				options.add(new String("MD5 = \"" + m.getMD5Hash() + "\""));
				options.add(new String("BPM = \"" + m.getBeatsPerMinuteFactor() + "\""));
				options.add(new String("keyboardTrack = \"" + m.getKeyboardTrack() + "\""));
				options.add(new String("awaitNotes = \"" + m.isAwaitNotesOn() + "\""));
				options.add(new String("markKeys = \"" + m.isMarkKeysOn() + "\""));
				for(int i=0; i < m.getMidiTrackSettings().size(); i++){
					options.add(new String("trackName = \"" + m.getMidiTrackSettings().get(i).getTrackName() + "\""));
					options.add(new String("trackInstrument = \"" + m.getMidiTrackSettings().get(i).getInstrument() + "\""));
					options.add(new String("trackVolume = \"" + m.getMidiTrackSettings().get(i).getVolume() + "\""));
					options.add(new String("trackAudioOn = \"" + m.getMidiTrackSettings().get(i).isAudioOn() + "\""));
					options.add(new String("trackVisualOn = \"" + m.getMidiTrackSettings().get(i).isVisualOn() + "\""));
					// trackColor is written only for visible tracks, so a hidden track reloads
					// with the MidiTrackSettings default color.
					if(m.getMidiTrackSettings().get(i).isVisualOn()){
						options.add(new String("trackColor = \"" + m.getMidiTrackSettings().get(i).getColor() + "\""));
					}
				}
			}
			
			for(String s: options){
				bw.write(s);
				bw.write("\n");
				bw.flush();
			}
			bw.close();
		}catch(Exception e){}
	}
	
	public String getActualMidiOutputDevice(){
		return actualMidiOutputDevice;
	}
	
	public String getMidiInputDevice(){
		return midiInputDevice;
	}
	
	public String getMidiOutputDevice(){
		return midiOutputDevice;
	}
	
	public void setActualMidiInputDevice(String midiInputDevice){
		this.actualMidiInputDevice = midiInputDevice;
	}
	
	public void setActualMidiOutputDevice(String midiOutputDevice){
		this.actualMidiOutputDevice = midiOutputDevice;
	}
	
	public void setMidiOutputDevice(String midiOutputDevice){
		this.midiOutputDevice = midiOutputDevice;
	}
	
	public MidiSettings getMidiSettings(int index){
		return midiSettings.get(index);
	}
	
	public LinkedList<MidiSettings> getMidiSettings(){
		return midiSettings;
	}
	
	private void createMidiOutput(MidiDevice.Info midiOutputDevice){
		midiOutput = new MidiOutput(midiOutputDevice);
	}
	
	public MidiOutput getMidiOutput(){
		return midiOutput;
	}
	
	/**
	 * saveSettings true records the name for the conf file. The output is rebuilt only when the
	 * name differs from the actual name or no output exists; actualMidiOutputDevice itself is not
	 * updated here.
	 */
	public void handleMidiOutputChange(MidiDevice.Info midiDevice, Boolean saveSettings){
		String actualOutputDevice = getActualMidiOutputDevice();
		if(saveSettings){
			setMidiOutputDevice(midiDevice.getName());
		}
		if(!actualOutputDevice.equals(midiDevice.getName()) || midiOutput == null){
			if(controller.getMidiLoader() != null){
				// The timer is stopped before the old output is closed and restarted only after
				// the new one exists.
				controller.getMidiLoader().getMidiTimer().stopTimer();
			}
			if(midiOutput != null && midiOutput.getReceiver() != null){
				midiOutput.close();
			}
			createMidiOutput(midiDevice);
			if(controller.getMidiLoader() != null){
				// The controller's MIDI messages are reset so they are rebuilt for the new output.
				controller.resetMidiMessages();
			}
			// Play mode restarts the timer through the midi loader, so play mode is expected only
			// while a file is loaded.
			if(controller.isPlayModeSet()){
				controller.getMidiLoader().getMidiTimer().startTimer();
			}
		}
	}
	
	/**
	 * Saves the chosen device name as well as switching to it.
	 */
	public void handleMidiOutputChange(MidiDevice.Info midiDevice){
		handleMidiOutputChange(midiDevice, true);
	}
	
	public MidiInput getMidiInput(){
		return midiInput;
	}
	
	public void handleMidiInputChange(MidiDevice.Info midiDevice){
		handleMidiInputChange(midiDevice, true, false);
	}
	
	public void handleMidiInputChange(MidiDevice.Info midiDevice, Boolean saveSettings){
		handleMidiInputChange(midiDevice, saveSettings, false);
	}
	
	/**
	 * returnFromOptions forces a new MidiInput even when the device name is unchanged; the old
	 * input is closed first.
	 */
	public void handleMidiInputChange(MidiDevice.Info midiDevice, Boolean saveSettings, Boolean returnFromOptions){
		String actualInputDevice = actualMidiInputDevice;
		if(saveSettings){
			midiInputDevice = midiDevice.getName();
		}
		if(!actualInputDevice.equals(midiDevice.getName()) || midiInput == null || returnFromOptions){
			if(midiInput != null){
				midiInput.close();
			}
			midiInput = new MidiInput(controller, midiDevice);
		}
	}
	
	public void setWindowHeight(int windowHeight){
		this.windowHeight = windowHeight;
	}
	
	public void setWindowWidth(int windowWidth){
		this.windowWidth = windowWidth;
	}
	
	public int getWindowHeight(){
		return windowHeight;
	}
	
	public int getWindowWidth(){
		return windowWidth;
	}
	
	public void setWindowPosX(int windowPosX){
		this.windowPosX = windowPosX;
	}
	
	public void setWindowPosY(int windowPosY){
		this.windowPosY = windowPosY;
	}
	
	public int getWindowPosX(){
		return windowPosX;
	}
	
	public int getWindowPosY(){
		return windowPosY;
	}
	
	public void setAngle(float angle){
		this.angle = angle;
	}
	
	public float getAngle(){
		return angle;
	}
	
	public void setZoomFactor(float zoomFactor){
		this.zoomFactor = zoomFactor;
	}
	
	public float getZoomFactor(){
		return zoomFactor;
	}
	
}
