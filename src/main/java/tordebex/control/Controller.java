/*
 * Coordinates MIDI playback, the on-screen piano, the falling-note view, the MIDI output and the
 * Swing dialogs, acting as the hub that the panels and the MIDI loader call into. The loaded
 * MidiLoader supplies the timer, tracks and tick data, and the per-file MidiSettings entry
 * selected by its index holds volume, instrument, tempo and display state per track. Positions are
 * converted between three scales (ticks, slider units and GL units), and the playable span is the
 * file length plus seven beats of lead-in. The ControlPanel and SlidePanel must be registered, and
 * initPiano called, before playback methods run, because most of them dereference those fields
 * without checks.
 */
package tordebex.control;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.LinkedList;

import javax.media.opengl.GL;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSlider;

import tordebex.TordeBex;
import tordebex.gl.Camera;
import tordebex.gl.GLCore;
import tordebex.midi.MidiControl;
import tordebex.midi.MidiLoader;
import tordebex.midi.MidiLoaderGUI;
import tordebex.midi.MidiTrack;
import tordebex.notes.Notes;
import tordebex.piano.Piano;
import tordebex.settings.MidiSettings;
import tordebex.settings.Settings;
import tordebex.settings.SettingsGUI;

/**
 * Holds playback state shared by all UI callbacks; each method reads or changes the same flags and
 * the single current midiLoader.
 */
public class Controller {

  private Camera            camera;
  private ControlPanel      controlPanel;
  private GL                gl;
  private GLCore            glCore;
  private JDialog           midiLoaderDialog;
  private JScrollPane       midiLoaderScroll;
  /**
   * Channel that live keyboard input is rewritten to in send(), and the channel its volume and
   * program changes are applied to in the loader GUI.
   */
  private int               midiKeyboardChannel = 0;
  private JDialog           settingsDialog;
  private MidiLoader        midiLoader;
  private MidiLoaderGUI     midiLoaderGUI;
  private Notes             notes;
  private TordeBex          tordeBex;
  private Piano             piano;
  private Settings          settings;
  private SettingsGUI       settingsGUI;
  private SlidePanel        slidePanel;

  /**
   * The user's intent to play, kept apart from whether the timer is actually running, so seeking
   * and dragging can stop the timer and later restore playback.
   */
  private Boolean           playMode      = false;
  private Boolean           repeat        = false;
  /**
   * True while the position is being changed by slideTo, so other code can tell a jump from normal
   * timer progress.
   */
  private Boolean           slide         = false;
  /**
   * Last tick passed to updateControlMessages, or the timer's tick after initNotes; a smaller new
   * tick means playback moved backwards.
   */
  private long              elapsedTicks;

  /**
   * Remembers that a drag is in progress so the release branch of slideTo(JSlider) runs its repeat
   * check and restart only once per drag.
   */
  private Boolean           adjustSlider  = false;

  /**
   * Settings is built first because SettingsGUI, GLCore, Camera and Notes all receive it or this
   * controller; the piano stays null until initPiano supplies a GL context.
   */
  public Controller(TordeBex tordeBex) {
    this.tordeBex = tordeBex;

    settings = new Settings(this);
    settingsGUI = new SettingsGUI(this, settings);
    glCore = new GLCore(this);
    gl = glCore.getGL();
    camera = new Camera(settings);
    notes = new Notes(this, settings);
  }

  /**
   * With reset true, hides any visible dialog, rebuilds the settings GUI and shows the new dialog;
   * with reset false the caller must make the dialog visible.
   */
  public void createSettingsDialog(Boolean reset) {
    if (reset) {
      if (settingsDialog != null) {
        if (settingsDialog.isVisible()) {
          settingsDialog.setVisible(false);
        }
      }
      settingsGUI = new SettingsGUI(this, settings);
    }
    settingsDialog = new JDialog(tordeBex, "Settings", false);
    settingsDialog.add(settingsGUI);
    settingsDialog.pack();
    settingsDialog.setLocation(settings.getWindowPosX(), settings.getWindowPosY());
    settingsDialog.addWindowListener(new WindowListener() {

      @Override
      public void windowActivated(WindowEvent event) {
      }

      @Override
      public void windowClosed(WindowEvent event) {
      }

      @Override
      public void windowClosing(WindowEvent event) {
        // Closing by the window frame only hides a non-modal JDialog, so the control panel is told
        // to update its settings toggle.
        controlPanel.settingsGUIClosed();
      }

      @Override
      public void windowDeactivated(WindowEvent event) {
      }

      @Override
      public void windowDeiconified(WindowEvent event) {
      }

      @Override
      public void windowIconified(WindowEvent event) {
      }

      @Override
      public void windowOpened(WindowEvent event) {
      }
    });
    if (reset) {
      settingsDialog.setVisible(true);
    }
  }

  public Camera getCamera() {
    return camera;
  }

  /**
   * Per-file settings are looked up by midiLoader.getMidiSettingsIndex(). Every accessor using this
   * lookup needs a loaded midiLoader, otherwise it throws NullPointerException.
   */
  public MidiSettings getCurrentMidiSettings() {
    return settings.getMidiSettings(midiLoader.getMidiSettingsIndex());
  }

  public GL getGL() {
    return gl;
  }

  public GLCore getGLCore() {
    return glCore;
  }

  public MidiLoader getMidiLoader() {
    return midiLoader;
  }

  public LinkedList<MidiTrack> getMidiTracks() {
    return midiLoader.getMidiTracks();
  }

  public Notes getNotes() {
    return notes;
  }

  public Piano getPiano() {
    return piano;
  }

  public TordeBex getTordeBex() {
    return tordeBex;
  }

  public Settings getSettings() {
    return settings;
  }

  public JDialog getSettingsDialog() {
    return settingsDialog;
  }

  /**
   * Chains glToTick and tickToSlider, so it needs both a loaded file and a registered slide panel.
   */
  public int glToSlider(float glPos) {
    long tick = glToTick(glPos);
    return tickToSlider(tick);
  }

  /**
   * Ten GL units per beat: with 480 ticks per beat, glPos 25 gives round(7*480*25/70) = 1200
   * ticks, two and a half beats.
   */
  public long glToTick(float glPos) {
    return Math.round(7 * midiLoader.getTicksPerBeat() * glPos / 70);
  }

  /**
   * Toggles the loader dialog; the first call builds the GUI and only creates a dialog if a file
   * is loaded by then.
   */
  public void handleMidiLoader() {
    if (midiLoaderDialog != null) {
      midiLoaderDialog.setLocation(settings.getWindowPosX(),
          settings.getWindowPosY());
      if (midiLoaderDialog.isVisible()) {
        midiLoaderDialog.setVisible(false);
      } else {
        midiLoaderDialog.setVisible(true);
      }
    } else {
      midiLoaderGUI = new MidiLoaderGUI(this, tordeBex, slidePanel, settings);
      // Without a loader no dialog exists, so the control panel is reset to closed and stopped,
      // and midiLoaderDialog stays null so the next call builds a fresh GUI.
      if (midiLoader != null) {
        resetMidiLoaderDialog();
      } else {
        controlPanel.midiLoaderGUIClosed();
        controlPanel.playStopped();
      }
    }
  }

  /**
   * Toggles visibility at the stored window position, creating the dialog lazily on first use.
   */
  public void handleSettings() {
    if (settingsDialog != null) {
      settingsDialog.setLocation(settings.getWindowPosX(),
          settings.getWindowPosY());
      if (settingsDialog.isVisible()) {
        settingsDialog.setVisible(false);
      } else {
        settingsDialog.setVisible(true);
      }
    } else {
      createSettingsDialog(false);
      settingsDialog.setVisible(true);
    }
  }

  /**
   * Called once per loaded file; rewinds the position slider, starts the new timer's thread and
   * captures its starting tick as the baseline for control-message replay.
   */
  private void initNotes() {
    slidePanel.resetPosSlider();

    Thread midiTimerThread = new Thread(midiLoader.getMidiTimer());
    midiTimerThread.start();
    midiLoader.getMidiTimer().initTimer();

    elapsedTicks = midiLoader.getMidiTimer().getElapsedTicks();
    // Sends each track's stored channel volume to the output as soon as the file is ready.
    setVolume();
  }

  /**
   * Replaces the GL handle from the constructor with the one passed in and builds the piano on it;
   * until this runs, piano is null.
   */
  public void initPiano(GL gl) {
    this.gl = gl;
    piano = new Piano(this, gl);
  }

  public Boolean isAudioOn(int track) {
    return settings.getMidiSettings()
        .get(midiLoader.getMidiSettingsIndex()).getMidiTrackSettings().get(track)
        .isAudioOn();
  }

  /**
   * A tempo factor of exactly zero means the timer was halted through stopBpm rather than stopped.
   */
  public Boolean isBpmStopped() {
    if (midiLoader.getMidiTimer().getBeatsPerMinuteFactor() == 0F) {
      return true;
    } else {
      return false;
    }
  }

  public Boolean isMidiLoaderOn() {
    if (midiLoaderDialog != null) {
      return midiLoaderDialog.isVisible();
    } else {
      return false;
    }
  }

  public Boolean isPlayModeSet() {
    return playMode;
  }

  public Boolean isRepeatOn() {
    return repeat;
  }

  public Boolean isSettingsOn() {
    if (settingsDialog != null) {
      return settingsDialog.isVisible();
    } else {
      return false;
    }
  }

  public Boolean isSliding() {
    return slide;
  }

  public Boolean isVisualOn(int track) {
    return settings.getMidiSettings()
        .get(midiLoader.getMidiSettingsIndex()).getMidiTrackSettings().get(track)
        .isVisualOn();
  }

  /**
   * Reads playMode before stopNotes clears it, so a file loaded during playback starts playing
   * again once it is set up.
   */
  public void loadNotes(MidiLoader midiLoader) {
    Boolean play = false;
    if (playMode) {
      play = true;
    }
    if (this.midiLoader != null) {
      // Stops and rewinds the previous file and sends its reset messages before the loader
      // reference is replaced.
      stopNotes();
    }
    this.midiLoader = midiLoader;
    notes.setNotes(midiLoader);
    initNotes();
    if (play) {
      playNotes();
    }
  }

  /**
   * When the timer is already stopped, a second pause steps forward by half a beat instead. With
   * 480 ticks per beat, a total span of 12640 ticks and a slider maximum of 1000,
   * tickToSlider(480) is 38, so the slider moves 19 units.
   */
  public void pauseNotes() {
    playMode = false;
    controlPanel.playStopped();

    if (midiLoader != null) {
      if (midiLoader.getMidiTimer().isRunning() == false) {
        slidePanel.getPositionSlider().setValue(
            slidePanel.getPositionSlider().getValue() + 
            Math.round(tickToSlider(midiLoader.getTicksPerBeat()) / 2F));
        slideTo(slidePanel.getPositionSlider().getValue());
      } else {
        // Stopping the timer leaves sounding notes held, so the output and the piano keys are
        // silenced explicitly.
        midiLoader.getMidiTimer().stopTimer();
        if (settings.getMidiOutput() != null) {
          settings.getMidiOutput().allNotesOff();
        }
        piano.releaseAllKeys();
      }
    }
  }

  public void playNotes() {
    if (midiLoader != null) {
      // At the very end of the span (end tick plus the seven-beat lead-in), playback first rewinds
      // to the start marker through stopNotes.
      if (midiLoader.getMidiTimer().getElapsedTicks() == midiLoader
          .getEndTick() + 7 * midiLoader.getTicksPerBeat()) {
        stopNotes();
      }
      if (midiLoader.getMidiTimer().isRunning() == false) {
        playMode = true;
        controlPanel.playStarted();
        midiLoader.getMidiTimer().startTimer();
      }
    }
  }

  /**
   * Sends Reset All Controllers (controller 0x79) on each track's channel and sets each track's
   * control position to 0, so updateControlMessages replays controls from the start.
   */
  public void resetControlMessages() {
    for (int i = 0; i < getMidiTracks().size(); i++) {
      ShortMessage resetController = new ShortMessage();
      int channel = getMidiTracks().get(i).getChannel();

      try {
        resetController.setMessage(ShortMessage.CONTROL_CHANGE, channel, 0x79, 0);
      } catch (Exception e) {
      }
      if (settings.getMidiOutput() != null) {
        settings.getMidiOutput().getReceiver().send(resetController, -1l);
      }

      // Runs even without an output, so replay state stays consistent after the output is
      // attached.
      getMidiTracks().get(i).setControlPos(0);
    }
    
  }

  /**
   * Rebuilds the loader dialog around the current GUI, sizing the scroll pane to at most 300
   * pixels high.
   */
  public void resetMidiLoaderDialog() {
    if (midiLoaderDialog != null) {
      midiLoaderDialog.setVisible(false);
    }
    midiLoaderDialog = new JDialog(tordeBex, "MIDI Loader", false);
    midiLoaderScroll = new JScrollPane(midiLoaderGUI);
    midiLoaderDialog.add(midiLoaderScroll);
    midiLoaderDialog.addWindowListener(new WindowListener() {

      @Override
      public void windowActivated(WindowEvent event) {
      }

      @Override
      public void windowClosed(WindowEvent event) {
      }

      @Override
      public void windowClosing(WindowEvent event) {
        controlPanel.midiLoaderGUIClosed();
      }

      @Override
      public void windowDeactivated(WindowEvent event) {
      }

      @Override
      public void windowDeiconified(WindowEvent event) {
      }

      @Override
      public void windowIconified(WindowEvent event) {
      }

      @Override
      public void windowOpened(WindowEvent event) {
      }
    });
    midiLoaderScroll
        .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    // First pack with the scrollbar forced on, to measure the content's natural size.
    midiLoaderDialog.pack();
    int height = midiLoaderScroll.getSize().height;
    int width = midiLoaderScroll.getSize().width;
    // Short content, for example 220 pixels: the bar becomes as-needed, the dialog is repacked and
    // the preferred size keeps height 220 with the new width. Taller content is capped at 300 and
    // scrolls.
    if (height < 300) {
      midiLoaderScroll
          .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      midiLoaderDialog.pack();
      midiLoaderScroll.setPreferredSize(new Dimension(
          midiLoaderScroll.getSize().width, height));
    } else {
      midiLoaderScroll.setPreferredSize(new Dimension(width, 300));
    }
    midiLoaderDialog.pack();
    midiLoaderDialog.setLocation(settings.getWindowPosX(),
        settings.getWindowPosY());
    midiLoaderDialog.setVisible(true);
  }

  /**
   * Order matters: the controller reset comes first and clears instrument and volume, which the
   * next two calls send again.
   */
  public void resetMidiMessages() {
    resetControlMessages();
    setInstruments();
    setVolume();
  }

  /**
   * Restarts the timer only when the user had chosen to play, for example after a seek that
   * stopped it.
   */
  public void resumePlaying() {
    if (playMode) {
      midiLoader.getMidiTimer().startTimer();
    }
  }

  /**
   * Routes live keyboard input: notes light the view and piano, volume and program changes update
   * the loader GUI, then the message is moved to midiKeyboardChannel and played.
   */
  public void send(ShortMessage midiMessage) {
    // note on - note off
    if (midiMessage.getCommand() == ShortMessage.NOTE_ON
        || midiMessage.getCommand() == ShortMessage.NOTE_OFF) {
      // MIDI note 21 (A0) becomes key index 0, so note 60 becomes index 39. Note-off and note-on
      // with velocity 0 both pass their velocity through.
      int key = midiMessage.getData1() - 21;
      int velocity = midiMessage.getData2();
      if (notes != null) {
        notes.sendKey(key, velocity);
      }
      if (piano != null) {
        piano.sendKey(key, velocity, false);
      }
    }
    // volume
    if (midiMessage.getCommand() == ShortMessage.CONTROL_CHANGE
        && midiMessage.getData1() == 7) {
      if (midiLoader != null) {
        midiLoaderGUI.setVolume(midiKeyboardChannel, midiMessage.getData2());
      }
      // instrument
    } else if (midiMessage.getCommand() == ShortMessage.PROGRAM_CHANGE) {
      if (midiLoader != null) {
        midiLoaderGUI
            .setInstrument(midiKeyboardChannel, midiMessage.getData1());
      }
    }
    // Rewrites the channel in place; if setMessage rejects the data, the exception is ignored and
    // the message keeps its old contents.
    try {
      midiMessage.setMessage(midiMessage.getCommand(), midiKeyboardChannel,
          midiMessage.getData1(), midiMessage.getData2());
    } catch (Exception e) {
    }
    if (settings.getMidiOutput() != null) {
      settings.getMidiOutput().send(midiMessage);
    }
  }

  public void setAudio(int track, Boolean audioOn) {
    settings.getMidiSettings().get(
        midiLoader.getMidiSettingsIndex()).getMidiTrackSettings().get(track)
        .setAudioOn(audioOn);
  }

  /**
   * Stores the await-notes flag for the current file; turning it off restores the timer's tempo
   * from the stored percentage, since waiting may have changed it.
   */
  public void setAwaitNote(Boolean awaitNotesOn) {
    settings.getMidiSettings().get(midiLoader.getMidiSettingsIndex())
        .setAwaitNotesOn(awaitNotesOn);
    if (awaitNotesOn == false) {
      midiLoader
          .getMidiTimer()
          .updateBpm(
              settings.getMidiSettings().get(
                  midiLoader.getMidiSettingsIndex()).getBeatsPerMinuteFactor() / 100F);
    }
  }

  public void registerControlPanel(ControlPanel controlPanel) {
    this.controlPanel = controlPanel;
  }

  public void registerSlidePanel(SlidePanel slidePanel) {
    this.slidePanel = slidePanel;
  }

  /**
   * Pressing starts a seek of 3 and runs the timer even when paused; releasing ends the seek and
   * stops the timer again unless in play mode. Await-notes is suspended while seeking and restored
   * only if the GUI box is checked.
   */
  public void setFastForward(Boolean fastForward) {
    if (midiLoader != null) {
      if (fastForward) {
        if (settings.isAwaitNotesOn()) {
          setAwaitNote(false);
        }
        midiLoader.getMidiTimer().seek(true, 3);
        if (midiLoader.getMidiTimer().isRunning() == false) {
          midiLoader.getMidiTimer().startTimer();
        }
      } else {
        if (midiLoaderGUI.isAwaitNotesChecked()) {
          setAwaitNote(true);
        }
        midiLoader.getMidiTimer().seek(false, 3);
        if (playMode == false) {
          midiLoader.getMidiTimer().stopTimer();
        }
      }
    }
  }

  /**
   * Looks up the stored instrument and the track's channel, then applies both through the
   * three-argument overload.
   */
  public void setInstrument(int track) {
    int instrument = settings
        .getMidiSettings().get(midiLoader.getMidiSettingsIndex()).getMidiTrackSettings()
        .get(track).getInstrument();
    int channel = midiLoader.getMidiTracks().get(track).getChannel();
    setInstrument(track, channel, instrument);
  }

  /**
   * The value is always stored; 128 lies outside the MIDI program range 0 to 127, so no program
   * change is sent for it.
   */
  public void setInstrument(int track, int channel, int instrument) {
    settings.getMidiSettings().get(
        midiLoader.getMidiSettingsIndex()).getMidiTrackSettings().get(track)
        .setInstrument(instrument);
    if (instrument != 128) {
      ShortMessage programChange = new ShortMessage();
      try {
        programChange.setMessage(ShortMessage.PROGRAM_CHANGE, channel, instrument, 0);
        if (settings.getMidiOutput() != null) {
          settings.getMidiOutput().getReceiver().send(programChange, -1l);
        }
      } catch (InvalidMidiDataException e) {
      }
    }
  }

  /**
   * Iterates over the stored track settings, so midiLoader's track list must have at least as many
   * entries.
   */
  public void setInstruments() {
    int tracks = settings.getMidiSettings().get(
        midiLoader.getMidiSettingsIndex()).getMidiTrackSettings().size();
    for (int i = 0; i < tracks; i++) {
      int instrument = settings
          .getMidiSettings().get(midiLoader.getMidiSettingsIndex())
          .getMidiTrackSettings().get(i).getInstrument();
      int channel = midiLoader.getMidiTracks().get(i).getChannel();
      setInstrument(i, channel, instrument);
    }
  }

  public void setMarkKey(Boolean markKeysOn) {
    settings.getMidiSettings().get(midiLoader.getMidiSettingsIndex())
        .setMarkKeysOn(markKeysOn);
  }

  public void setMidiKeyboard(int channel) {
    midiKeyboardChannel = channel;
  }

  public void setRepeatOn(Boolean repeatOn) {
    this.repeat = repeatOn;
  }

  public void setRewind(Boolean rewind) {
    setRewind(rewind, playMode);
  }

  /**
   * Rewind counterpart of setFastForward with seek step -3; playMode is cleared while rewinding
   * and restored on release from the argument.
   */
  public void setRewind(Boolean rewind,  Boolean playMode) {
    if (midiLoader != null) {
      if (rewind) {
        if (settings.isAwaitNotesOn()) {
          setAwaitNote(false);
        }
        // Clearing playMode here makes slider releases and resumePlaying leave the timer alone
        // during the rewind.
        this.playMode = false;
        midiLoader.getMidiTimer().seek(true, -3);
        if (midiLoader.getMidiTimer().isRunning()) {
          if (settings.getMidiOutput() != null) {
            settings.getMidiOutput().allNotesOff();
          }
          piano.releaseAllKeys();
        } else {
          midiLoader.getMidiTimer().startTimer();
        }
      } else {
        if (midiLoaderGUI.isAwaitNotesChecked()) {
          setAwaitNote(true);
        }
        this.playMode = playMode;
        if (this.playMode == false) {
          midiLoader.getMidiTimer().stopTimer();
        }
        // On release the timer is stopped before the seek ends when not playing, the reverse order
        // of the fast-forward release.
        midiLoader.getMidiTimer().seek(false, -3);
      }
    }
  }

  /**
   * The factor is a percentage, so 150 means 1.5 times the tempo. It is always stored, but applied
   * to the timer only if the tempo is not halted, so a stopped timer stays stopped until startBpm.
   */
  public void setTempo(int tempoFactor) {
    float factor = tempoFactor / 100F;
    settings.getMidiSettings().get(midiLoader.getMidiSettingsIndex())
        .setBeatsPerMinuteFactor(tempoFactor);
    if (!isBpmStopped()) {
      midiLoader.getMidiTimer().updateBpm(factor);
    }
  }

  public void setVisual(int track, Boolean visualOn) {
    settings.getMidiSettings().get(
        midiLoader.getMidiSettingsIndex()).getMidiTrackSettings().get(track)
        .setVisualOn(visualOn);
  }

  public void setVisual(int track, Boolean visualOn, int color) {
    settings.getMidiSettings().get(
        midiLoader.getMidiSettingsIndex()).getMidiTrackSettings().get(track)
        .setVisualOn(visualOn);
    getCurrentMidiSettings().getMidiTrackSettings().get(track).setColor(color);
  }

  /**
   * Sends channel volume for every track in the current settings entry.
   */
  public void setVolume() {
    int tracks = settings.getMidiSettings().get(
        midiLoader.getMidiSettingsIndex()).getMidiTrackSettings().size();
    for (int i = 0; i < tracks; i++) {
      setVolume(i);
    }
  }

  public void setVolume(int track) {
    int volume = settings
        .getMidiSettings().get(midiLoader.getMidiSettingsIndex()).getMidiTrackSettings()
        .get(track).getVolume();
    setVolume(track, volume);
  }

  /**
   * Sends controller 7 (channel volume) on the track's channel; invalid data is ignored and the
   * output may be absent.
   */
  public void setVolume(int track, int volume) {
    ShortMessage volMessage = new ShortMessage();
    int channel = midiLoader.getMidiTracks().get(track).getChannel();
    try {
      volMessage.setMessage(ShortMessage.CONTROL_CHANGE, channel, 7, volume);
    } catch (Exception e) {
    }
    if (settings.getMidiOutput() != null) {
      settings.getMidiOutput().getReceiver().send(volMessage, -1l);
    }
  }

  /**
   * Chains sliderToTick and tickToGL, so it needs both a loaded file and a registered slide panel.
   */
  public float sliderToGL(int sliderPos) {
    return tickToGL(sliderToTick(sliderPos));
  }

  /**
   * Maps slider units onto end tick plus seven beats: with maximum 1000, end tick 9280 and 480
   * ticks per beat the span is 12640, so position 500 gives 6320.
   */
  public long sliderToTick(int sliderPos) {
    return Math.round((sliderPos / (float) slidePanel.getPositionSlider()
        .getMaximum())
        * (midiLoader.getEndTick() + 7 * midiLoader.getTicksPerBeat()));
  }

  /**
   * Jumps to a slider position without restarting the timer; callers decide whether playback
   * resumes.
   */
  public void slideTo(int sliderPos) {
    slide = true;
    if (midiLoader != null) {
      // Moving outside the start and end markers cancels repeat mode and tells the control panel.
      if (repeat
          && (sliderPos < slidePanel.getSliderStartMarker() || sliderPos > slidePanel
              .getSliderEndMarker())) {
        repeat = false;
        controlPanel.repeatAborted();
      }
      if (midiLoader.getMidiTimer().isRunning() == true) {
        piano.releaseAllKeys();
        if (settings.getMidiOutput() != null) {
          settings.getMidiOutput().allNotesOff();
        }

        midiLoader.getMidiTimer().stopTimer();
      }
      // The note view runs seven beats behind the timer; this lead-in is why slider zero maps to a
      // negative note tick.
      notes.setTick(sliderToTick(sliderPos) - 7 * midiLoader.getTicksPerBeat(),
          true);
      midiLoader.getMidiTimer().setElapsedTicks(sliderToTick(sliderPos));
      slidePanel.setTime(midiLoader.getBpmList(), sliderToTick(sliderPos),
          midiLoader.getTicksPerBeat());
    }
    slide = false;
  }

  /**
   * Handles a user drag: while adjusting, it stops sound once and keeps seeking to the thumb; on
   * release it checks the repeat markers and resumes if playing.
   */
  public void slideTo(JSlider positionSlider) {
    if (midiLoader != null) {
      if (positionSlider.getValueIsAdjusting()) {
        slide = true;
        adjustSlider = true;
        if (midiLoader.getMidiTimer().isRunning() == true) {
          piano.releaseAllKeys();
          if (settings.getMidiOutput() != null) {
            settings.getMidiOutput().allNotesOff();
          }
          midiLoader.getMidiTimer().stopTimer();
        }
        notes.setTick(sliderToTick(positionSlider.getValue())
            - 7 * midiLoader.getTicksPerBeat(), true);
        midiLoader.getMidiTimer().setElapsedTicks(
            sliderToTick(positionSlider.getValue()));
        slidePanel.setTime(midiLoader.getBpmList(),
            sliderToTick(positionSlider.getValue()),
            midiLoader.getTicksPerBeat());
      } else {
        // Release events arrive without a prior drag too, for example from programmatic value
        // changes, and this flag skips those.
        if (adjustSlider) {
          adjustSlider = false;

          if (repeat
              && (positionSlider.getValue() < slidePanel
                  .getSliderStartMarker() || positionSlider.getValue() > slidePanel
                  .getSliderEndMarker())) {
            repeat = false;
            controlPanel.repeatAborted();
          }
          if (playMode) {
            midiLoader.getMidiTimer().startTimer();
          }
          slide = false;
        }
      }
    }
  }

  /**
   * Reapplies the stored tempo percentage; together with stopBpm it pauses and resumes the timer
   * without stopping it.
   */
  public void startBpm() {
    midiLoader.getMidiTimer().updateBpm(
        getCurrentMidiSettings().getBeatsPerMinuteFactor() / 100F);
  }

  /**
   * A zero factor freezes timer progress while it keeps running; isBpmStopped detects this state.
   */
  public void stopBpm() {
    midiLoader.getMidiTimer().updateBpm(0F);
  }

  /**
   * Stops playback fully: halts and silences, rewinds to the start marker, resets MIDI state,
   * clears the time label and restores the stored tempo.
   */
  public void stopNotes() {
    playMode = false;
    controlPanel.playStopped();
    if (midiLoader != null) {
      if (midiLoader.getMidiTimer().isRunning()) {
        midiLoader.getMidiTimer().stopTimer();
        midiLoader.getMidiTimer().updateBpm();
        if (settings.getMidiOutput() != null) {
          settings.getMidiOutput().allNotesOff();
        }
        piano.releaseAllKeys();
      }

      // slideTo updates note view and timer; the slider value is then set to match, since slideTo
      // does not move the thumb.
      slideTo(slidePanel.getSliderStartMarker());
      slidePanel.getPositionSlider().setValue(slidePanel.getSliderStartMarker());
      resetMidiMessages();
    }
    slidePanel.getTimerLabel().setText("");
    if (midiLoader != null) {
      midiLoader
          .getMidiTimer()
          .updateBpm(
              settings.getMidiSettings().get(
                  midiLoader.getMidiSettingsIndex()).getBeatsPerMinuteFactor() / 100F);
    }
  }

  /**
   * Inverse of glToTick: with 480 ticks per beat, tick 960 gives 70*960/3360 = 20 GL units.
   */
  public float tickToGL(long tick) {
    return 70F * tick / (7 * midiLoader.getTicksPerBeat());
  }

  /**
   * Inverse of sliderToTick, rounded to the nearest slider unit: with a span of 12640 and maximum
   * 1000, tick 6320 gives 500.
   */
  public int tickToSlider(long tick) {
    return Math.round((tick / (float) (midiLoader.getEndTick() + 7 * midiLoader
        .getTicksPerBeat()))
        * slidePanel.getPositionSlider().getMaximum());
  }

  /**
   * Sends the control events of each track that fall at or before the given tick, resuming from
   * each track's saved position.
   */
  public void updateControlMessages(long ticks) {
    // Moving backwards resets all controllers and positions to 0, so events up to the new tick are
    // replayed from the start.
    if (ticks < elapsedTicks) {
      resetMidiMessages();
    }
    for (int i = 0; i < getMidiTracks().size(); i++) {
      // Stops at the first event later than the tick, which relies on each track's control list
      // being ordered by tick.
      for (int c = getMidiTracks().get(i).getControlPos(); c < getMidiTracks()
          .get(i).getMidiControls().size(); c++) {
        if (getMidiTracks().get(i).getMidiControls().get(c).getTick() <= ticks) {
          MidiMessage msg = getMidiTracks().get(i).getMidiControls().get(c)
              .getMidiMessage();
          if (settings.getMidiOutput() != null) {
            settings.getMidiOutput().getReceiver().send(msg, -1l);
          }
          getMidiTracks().get(i).setControlPos(c + 1);
          // "reset all controllers" wipes instrument and volume, so resend them
          if (((ShortMessage) msg).getData1() == 0x79) {
            setInstrument(i);
            setVolume(i);
          }
        } else {
          // Setting c to the size ends the inner loop; that event is sent on a later call once the
          // tick reaches it.
          c = getMidiTracks().get(i).getMidiControls().size();
        }
      }
    }
    // Becomes the baseline for detecting the next backward jump.
    elapsedTicks = ticks;
  }

}
