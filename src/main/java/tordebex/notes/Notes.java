package tordebex.notes;

import java.util.LinkedList;

import javax.media.opengl.GL;

import tordebex.control.Controller;
import tordebex.midi.MidiLoader;
import tordebex.midi.MidiNote;
import tordebex.settings.Constants;
import tordebex.settings.Settings;

/**
 * The falling notes of the loaded file: builds the Blocks for its tracks and drives them with the
 * notes tick, which runs 7 beats behind the timer. Before a file is loaded only the lines show.
 */
public class Notes {
	private static final int NUM_KEYS = 88;
	/** Black keys of the octave from C, as Piano's MODEL_OCTAVE places its "flatnote" models. */
	private static final boolean[] FLAT_OCTAVE = {false, true, false, true, false, false, true, false, true, false, true, false};

	private Controller controller;
	private Settings settings;
	private Blocks blocks;
	private long lastTick = 0;

	public Notes(Controller controller, Settings settings) {
		this.controller = controller;
		this.settings = settings;
	}

	/**
	 * x of a key, as Piano and Camera place it.
	 */
	private float getPosition(int key) {
		if (key < 3)
			return Constants.POS_START[key];
		return Constants.POS_OCTAVE[(key - 3) % 12] + ((key - 3) / 12) * 14.559999f;
	}

	private Boolean isFlatnote(int key) {
		if (key < 3)
			return key == 1;
		return FLAT_OCTAVE[(key - 3) % 12];
	}

	private Boolean isUseable(int key) {
		return settings.getFirstKey() <= key && key <= settings.getLastKey();
	}

	/**
	 * Velocity 0 releases the key. Keys pressed while no file is loaded are ignored.
	 */
	public synchronized void sendKey(int key, int velocity) {
		if (blocks == null)
			return;
		if (velocity > 0)
			blocks.setKeyPressed(key);
		else
			blocks.setKeyReleased(key);
	}

	/**
	 * Needs controller.getMidiLoader() to be the new loader already, as Blocks reads it. A block
	 * that is 7 beats long (refTicks) is 70 GL units long, as Controller.tickToGL counts.
	 */
	public synchronized void setNotes(MidiLoader midiLoader) {
		int tracks = midiLoader.getMidiTracks().size();
		float refTicks = 7 * midiLoader.getTicksPerBeat();
		blocks = new Blocks(controller, settings, NUM_KEYS, tracks);
		for (int track = 0; track < tracks; track++) {
			for (MidiNote midiNote : midiLoader.getMidiTracks().get(track).getMidiNotes()) {
				int key = midiNote.getKey();
				if (key >= 0 && key < NUM_KEYS)
					blocks.addNote(midiNote, key, track, refTicks, isFlatnote(key), getPosition(key));
			}
		}
	}

	/**
	 * A tick smaller than the last one runs the blocks in reverse, as while rewinding or after a
	 * jump back on the slider; a jump (from the slider) needs nothing more, as Blocks sees it
	 * through controller.isSliding().
	 */
	public synchronized void setTick(long tick, boolean jump) {
		if (blocks == null)
			return;
		LinkedList<Boolean> audio = new LinkedList<Boolean>();
		LinkedList<Boolean> visual = new LinkedList<Boolean>();
		for (int track = 0; track < blocks.getNumTracks(); track++) {
			audio.add(controller.isAudioOn(track));
			visual.add(controller.isVisualOn(track));
		}
		blocks.setCurrentTick(tick);
		blocks.setCurrentPosition(70 + controller.tickToGL(tick));
		blocks.setReverse(tick < lastTick);
		blocks.setAwaitNotes(settings.isAwaitNotesOn());
		blocks.setMarkKeys(settings.isMarkKeysOn());
		blocks.setLastVisibleTick(controller.glToTick(controller.getCamera().getVisibleArea()));
		for (int key = 0; key < blocks.getNumKeys(); key++) {
			for (int track = 0; track < blocks.getNumTracks(); track++) {
				blocks.updateBlocks(key, track, audio.get(track), visual.get(track));
			}
		}
		blocks.handleLateCleanup();
		blocks.handleKeyPressed(visual, audio);
		lastTick = tick;
	}

	/**
	 * Thin lines on the note plane at the left edge of each C, from the keyboard to the end of
	 * the visible area.
	 */
	public void showLines() {
		GL gl = controller.getGL();
		float end = -controller.getCamera().getVisibleArea();
		gl.glDisable(GL.GL_LIGHTING);
		gl.glColor4f(0.45f, 0.45f, 0.45f, 1f);
		gl.glBegin(GL.GL_LINES);
		for (int key = 3; key < NUM_KEYS; key += 12) {
			gl.glVertex3f(getPosition(key), -1f, 0f);
			gl.glVertex3f(getPosition(key), -1f, end);
		}
		gl.glEnd();
		gl.glEnable(GL.GL_LIGHTING);
	}

	/**
	 * Blocks of tracks whose Visual is on; keys outside the first to last key are drawn faded.
	 */
	public void showNotes() {
		Blocks blocks = this.blocks;
		if (blocks == null)
			return;
		for (int track = 0; track < blocks.getNumTracks(); track++) {
			if (controller.isVisualOn(track)) {
				for (int key = 0; key < blocks.getNumKeys(); key++) {
					blocks.showBlocks(key, track, isUseable(key), controller.isAudioOn(track), true, settings.isMarkKeysOn());
				}
			}
		}
	}
}
