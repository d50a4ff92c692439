/*
 * Keeps, per piano key and per MIDI track, a start-ordered list of note blocks, draws them as
 * OpenGL boxes moving along z toward the keyboard, and drives each note's side effects as playback
 * time passes. Each frame the caller sets the tick and scroll position, then calls updateBlocks
 * and showBlocks for each key and track. updateBlocks moves a per-list cursor (blockIndex) and an
 * active slot (currentBlock), and handleBlock turns the active block's timing into MIDI note
 * on/off, automatic key presses, key markers and pausing of the tempo. Blocks the user has played
 * correctly move to lateCleanList, where handleLateCleanup keeps shortening them until their
 * window closes. Each side effect is paired with a flag on the block, so cleanupBlock can undo
 * exactly what was done.
 */
package tordebex.notes;

import java.util.Collections;
import java.util.LinkedList;

import javax.media.opengl.GL;
import javax.sound.midi.ShortMessage;

import tordebex.control.Controller;
import tordebex.midi.MidiNote;
import tordebex.settings.Constants;
import tordebex.settings.MidiTrackSettings;
import tordebex.settings.Settings;

public class Blocks {
	/**
	 * One note box whose z origin is startpoint plus the shared scroll position; its flags record
	 * which side effects are currently active for the note.
	 */
	private class Block {
		/**
		 * Length factor applied once in the constructor: a note 70 units long is drawn 67.9 long.
		 */
		private float scale = .97f;
		private Boolean awaitedNote = false, highlightedNote = false,
				markedKey = false, playedNote = false,
				autoPressedKey = false, pressedKey = false,
				lateCleanup = false;
		/**
		 * Z of the front face relative to the block origin. It stays 0 until the block reaches the
		 * keyboard plane, then moves back toward -size[2], so the box shortens as it passes z=0.
		 */
		private float hit;
		private float[] size;
		private MidiNote midiNote;
		private float[] pos;
		private float startpoint;
		private GL gl;
		/**
		 * Per-track padding added on every side of the box: track 0 gets none and track 3 grows by
		 * 0.03 on each side, so boxes of different tracks on one key never share identical faces.
		 */
		private float tempscale;
	    private MidiTrackSettings midiTrack;

		public Block(GL gl, MidiTrackSettings midiTrack, int track, MidiNote midiNote, float[] pos,
				float[] size) {
			this.gl = gl;
			this.midiNote = midiNote;
			this.pos = pos;
			this.startpoint = pos[2];
			this.size = size;
			// Scales the caller's array in place; from here on the array belongs to this block.
			this.size[2] *= scale;
			this.hit = 0;
			this.tempscale = 0.01f * track;
			this.midiTrack = midiTrack;
		}

		/**
		 * Emits six quads, each with its normal, spanning from the back face at -size[2] to the
		 * front face at hit, all widened by tempscale.
		 */
		private void createBlock() {
			gl.glPushMatrix();
			gl.glBegin(GL.GL_QUADS);

			// vorne
	        gl.glNormal3f(0, 0, 1);
			gl.glVertex3f(0 - tempscale, 0 - tempscale, hit + tempscale);
			gl.glVertex3f(size[0] + tempscale, 0 - tempscale, hit + tempscale);
			gl.glVertex3f(size[0] + tempscale, size[1] + tempscale, hit + tempscale);
			gl.glVertex3f(0 - tempscale, size[1] + tempscale, hit + tempscale);

			// hinten
	        gl.glNormal3f(0, 0, -1);
            gl.glVertex3f(0 - tempscale, 0 - tempscale, -size[2] - tempscale);
            gl.glVertex3f(0 - tempscale, size[1] + tempscale, -size[2] - tempscale);
            gl.glVertex3f(size[0] + tempscale, size[1] + tempscale, -size[2] - tempscale);
            gl.glVertex3f(size[0] + tempscale, 0 - tempscale, -size[2] - tempscale);

			// oben
	        gl.glNormal3f(0, 1, 0);
            gl.glVertex3f(0 - tempscale, size[1] + tempscale, -size[2] - tempscale);
            gl.glVertex3f(0 - tempscale, size[1] + tempscale, hit + tempscale);
            gl.glVertex3f(size[0] + tempscale, size[1] + tempscale, hit + tempscale);
            gl.glVertex3f(size[0] + tempscale, size[1] + tempscale, -size[2] - tempscale);

			// unten
	        gl.glNormal3f(0, -1, 0);
            gl.glVertex3f(0 - tempscale, 0 - tempscale, -size[2] - tempscale);
            gl.glVertex3f(size[0] + tempscale, 0 - tempscale, -size[2] - tempscale);
            gl.glVertex3f(size[0] + tempscale, 0 - tempscale, hit + tempscale);
            gl.glVertex3f(0 - tempscale, 0 - tempscale, hit + tempscale);

			// rechts
	        gl.glNormal3f(1, 0, 0);
            gl.glVertex3f(size[0] + tempscale, 0 - tempscale, -size[2] - tempscale);
            gl.glVertex3f(size[0] + tempscale, size[1] + tempscale, -size[2] - tempscale);
            gl.glVertex3f(size[0] + tempscale, size[1] + tempscale, hit + tempscale);
            gl.glVertex3f(size[0] + tempscale, 0 - tempscale, hit + tempscale);

			// links
	        gl.glNormal3f(-1, 0, 0);
            gl.glVertex3f(0 - tempscale, 0 - tempscale, -size[2] - tempscale);
            gl.glVertex3f(0 - tempscale, 0 - tempscale, hit + tempscale);
            gl.glVertex3f(0 - tempscale, size[1] + tempscale, hit + tempscale);
            gl.glVertex3f(0 - tempscale, size[1] + tempscale, -size[2] - tempscale);

			gl.glEnd();
			gl.glPopMatrix();
		}
        private void drawBlock(Boolean useable) {
        	gl.glEnable ( GL.GL_BLEND );
        	gl.glBlendFunc ( GL.GL_SRC_ALPHA,  GL.GL_ONE_MINUS_SRC_ALPHA ) ;
        	gl.glEnable ( GL.GL_COLOR_MATERIAL );
        	
        	// Velocity 0..127 maps to 0..1 and interpolates each channel from COLORSTART to
        	// COLOREND for the track's color index: 127 gives the end color, 0 the start color and
        	// 64 about halfway.
        	float blend = midiNote.getVelocity() / 127f;
        	int color = midiTrack.getColor();
        	
        	float r = Constants.COLORSTART[color*3 + 0];
        	float g = Constants.COLORSTART[color*3 + 1];
        	float b = Constants.COLORSTART[color*3 + 2];
        	float radd = Constants.COLOREND[color*3 + 0];
        	float gadd = Constants.COLOREND[color*3 + 1];
        	float badd = Constants.COLOREND[color*3 + 2];
        	
                // Keys outside the playable range are drawn at 0.3 alpha; a highlighted playable
                // note is drawn red instead of in its track color.
                if (useable) {
                    if (highlightedNote) {
                        gl.glColor4f(1f, 0.2f, 0.2f, 0.7f);
                    } else {
                    	gl.glColor4f(r - (r-radd) * blend, g - (g-gadd) * blend, b - (b-badd) * blend, 1);
                    }
                } else {
                	gl.glColor4f(r - (r-radd) * blend, g - (g-gadd) * blend, b - (b-badd) * blend, .3f);
                }
            // Blocktyp
            createBlock();
            gl.glDisable ( GL.GL_COLOR_MATERIAL );
        	gl.glDisable ( GL.GL_BLEND );
        }
		public long getEndTick() {
			return midiNote.getEndTick();
		}
		/**
		 * Marker strength ramps over the half beat before the note. With 480 ticks per beat the
		 * half beat is 240, so 120 ticks before the start gives 0.5 and 240 ticks before gives 0;
		 * once the block reaches the keyboard the value is 1.
		 */
		public float getMarkValue(float position, long currentTick, int ticksPerBeat) {
			if (hasReachedKeyboard(position))
				return 1.0f;
			float halfBeat = ticksPerBeat/2f;
			return 1.0f - ((float)(midiNote.getStartTick() - currentTick) / halfBeat);
		}
		public ShortMessage getMidiMessage() {
			return (ShortMessage) midiNote.getMidiMessage();
		}
		public long getStartTick() {
			return midiNote.getStartTick();
		}
		public Boolean hasAutoPressedKey() {
			return autoPressedKey;
		}
		public Boolean hasAwaitedNote() {
			return awaitedNote;
		}
		public Boolean hasHighlightedNote() {
			return highlightedNote;
		}
		public Boolean hasLateCleanup() {
			return lateCleanup;
		}
		public Boolean hasMarkedKey() {
			return markedKey;
		}
		public Boolean hasPlayedNote() {
			return playedNote;
		}
		public Boolean hasPressedKey() {
			return pressedKey;
		}
		/**
		 * The block's z is startpoint plus position; a value of zero or above means its front has
		 * reached the keyboard plane.
		 */
		public Boolean hasReachedKeyboard(float position) {
			if (startpoint + position >= 0)
				return true;
			return false;
		}
		/**
		 * Clears all flags and the shortening without undoing their effects, which is why
		 * cleanupBlock undoes them before calling this.
		 */
		public void reset() {
			hit = 0;
			autoPressedKey = awaitedNote = lateCleanup = markedKey = false;
			playedNote = highlightedNote = pressedKey = false;
		}
		
		public void resetSize() {
			hit = 0;
		}
		public void setAutoPressedKey(Boolean value) {
			autoPressedKey = value;
		}
		public void setAwaitedNote(Boolean value) {
			awaitedNote = value;
		}
		public void setHighlightedNote(Boolean value) {
			highlightedNote = value;
		}
		public void setLateCleanup(Boolean value) {
			lateCleanup = value;
		}
		public void setMarkedKey(Boolean value) {
			markedKey = value;
		}
		public void setPlayedNote(Boolean value) {
			playedNote = value;
		}
		public void setPressedKey(Boolean value) {
			pressedKey = value;
		}
		/**
		 * A block whose front has been pushed all the way to its back (fully played) is skipped;
		 * any other block is drawn at its scrolled z.
		 */
		public void showBlock(Boolean useable, float position) {
			if (hit != -size[2]) {
				gl.glPushMatrix();
				gl.glTranslatef(pos[0], pos[1], startpoint + position);
				drawBlock(useable);
				gl.glPopMatrix();
			}
		}
		/**
		 * Example: startpoint -100 and position 110 put the origin at z=10 and give hit -10, so
		 * the front face stays at z=0. For a block 8 long, hit is clamped to -8 and showBlock
		 * stops drawing it.
		 */
		public void updateSize(float position) {
			hit = - (startpoint + position);
			if (hit < -size[2])
				hit = -size[2];
		}
	}
	
	/**
	 * Pairs a block with its key and track so it can be sorted by start tick, ascending, or
	 * cleaned up later.
	 */
	private class SpecialBlock implements Comparable<SpecialBlock> {
		int key;
		int track;
		Block block;
		SpecialBlock(Block block, int key, int track) {
			this.block = block;
			this.key = key;
			this.track = track;
		}
		public int getKey() {
			return key;
		}
		public int getTrack() {
			return track;
		}
		public Block getBlock() {
			return block;
		}
		@Override
		public int compareTo(SpecialBlock other) {
			return (int) (block.getStartTick() - other.getBlock().getStartTick());
		}
	}
	private Controller controller;
	private Settings settings;
	/**
	 * Cursor per key and track into the matching list in blocks; setNext and setLast move it by
	 * one step at a time.
	 */
	private LinkedList<LinkedList<Integer>> blockIndex;
	private LinkedList<LinkedList<LinkedList<Block>>> blocks;
	/**
	 * Active block per key and track, or null when no note is being handled; it is usually the
	 * block at the cursor.
	 */
	private LinkedList<LinkedList<Block>> currentBlock;
	/**
	 * Blocks already played correctly by the user. They leave currentBlock so the cursor can move
	 * on, and are cleaned up from here once their time window closes.
	 */
	private LinkedList<SpecialBlock> lateCleanList; 
	private int numKeys, numTracks;
	private float currentPosition = 0;
	private long currentTick = 0, lastVisibleTick = 0;
	private Boolean isAwaitNotesOn, isMarkKeysOn, reverse = false;
	/**
	 * Lead-in window before a note starts, during which its key is marked and the block can become
	 * active: 480 ticks per beat gives 240, and 97 rounds to 49.
	 */
	private int halfBeat;
	private int ticksPerBeat;

	/**
	 * Builds keys × tracks empty lists, with cursors at 0 and empty active slots; keys and tracks
	 * bound every index used later.
	 */
	public Blocks(Controller controller, Settings settings, int keys, int tracks) {
		this.controller = controller;
		this.settings = settings;
		this.numKeys = keys;
		this.numTracks = tracks;
		this.ticksPerBeat = controller.getMidiLoader().getTicksPerBeat();
		this.halfBeat = Math.round(controller.getMidiLoader().getTicksPerBeat()/2f);

		this.blocks = new LinkedList<LinkedList<LinkedList<Block>>>();
		this.blockIndex = new LinkedList<LinkedList<Integer>>();
		this.currentBlock = new LinkedList<LinkedList<Block>>();
		this.lateCleanList = new LinkedList<SpecialBlock>();
		
		
		for (int key = 0; key < numKeys; key++) {
			blocks.add(new LinkedList<LinkedList<Block>>());
			blockIndex.add(new LinkedList<Integer>());
			currentBlock.add(new LinkedList<Block>());
			for (int track = 0; track < numTracks; track++) {
				blocks.get(key).add(new LinkedList<Block>());
				blockIndex.get(key).add(new Integer(0));
				currentBlock.get(key).add(null);
			}
		}
	}
		
	/**
	 * Hands a correctly played block over to lateCleanList and switches its key marker off now.
	 * Clearing the active slot lets updateBlocks advance to the next note of that key and track.
	 */
	private void addBlockForLateCleanup(Block block, int key, int track) {
		if (block.hasMarkedKey()) {
			block.setMarkedKey(false);
            controller.getPiano().setKeyMarkerOff(key);
		}
		block.setLateCleanup(true);
		lateCleanList.add(new SpecialBlock(block, key, track));
		currentBlock.get(key).set(track, null);
	}

	/**
	 * Width and height depend on whether the key is flat. Length is 70 units per refTicks of
	 * duration, so 240 ticks with refTicks 480 give 35 before the 0.97 factor. The origin lies 70
	 * units plus the start tick's GL distance behind the keyboard. Notes are expected in start
	 * order per list, since the cursor and drawing walk each list in order.
	 */
	public void addNote(MidiNote midiNote, int key, int track, float refTicks, Boolean flatnote, float position) {
		float[] size = new float[3];
		
		if (flatnote) {
			size[0] = 1;
			size[1] = 2.6f;
		} else {
			size[0] = 2;
			size[1] = 2;
		}
		size[2] = 70 * (midiNote.getEndTick() - midiNote.getStartTick()) / refTicks;
		float[] pos = new float[3];
		pos[0] = position;
		pos[1] = -1;
		pos[2] = -(70 + controller.tickToGL(midiNote.getStartTick()));
 		MidiTrackSettings midiTrack = settings.getMidiSettings()
 				.get(controller.getMidiLoader().getMidiSettingsIndex()).getMidiTrackSettings().get(track);
		blocks.get(key).get(track).add(new Block(controller.getGL(), midiTrack, track, midiNote, pos, size));
	}
	/**
	 * Undoes each side effect the flags show as active: the key marker goes off, a MIDI note off
	 * is sent, and an automatic key press is released with velocity 0. Then the block is reset.
	 */
	private void cleanupBlock(Block block, int key, int track) {
		Boolean markedKey = block.hasMarkedKey(), playedNote = block.hasPlayedNote(), autoPressedKey = block.hasAutoPressedKey();
		
		if (markedKey)
			controller.getPiano().setKeyMarkerOff(key);
		if (playedNote)
			if (settings.getMidiOutput() != null)
				settings.getMidiOutput().noteOff(block.getMidiMessage());
		if (autoPressedKey)
            controller.getPiano().sendKey(key, 0, true);
		block.reset();
	}
	private Block getActual(int key, int track) {
		return blocks.get(key).get(track).get(blockIndex.get(key).get(track));
	}
	/**
	 * The boundary helpers return Long.MIN_VALUE or MAX_VALUE for a missing block, so comparisons
	 * with currentTick behave as if that block had already ended or not yet begun.
	 */
	private long getActualEndTick(int key, int track) {
		if (blockIndex.get(key).get(track) > -1)
			return blocks.get(key).get(track).get(blockIndex.get(key).get(track)).getEndTick();
		return Long.MIN_VALUE;
	}

	private long getActualStartTick(int key, int track) {
		if (blockIndex.get(key).get(track) < blocks.get(key).get(track).size()) {
			return blocks.get(key).get(track).get(blockIndex.get(key).get(track)).getStartTick();
		}
		return Long.MAX_VALUE;
	}

	private long getLastEndTick(int key, int track) {
		if (blockIndex.get(key).get(track) > 0)
			return blocks.get(key).get(track).get(blockIndex.get(key).get(track) - 1).getEndTick();
		return Long.MIN_VALUE;
	}
	private long getNextStartTick(int key, int track) {
		if (blockIndex.get(key).get(track) + 1 < blocks.get(key).get(track).size())
			return blocks.get(key).get(track).get(blockIndex.get(key).get(track) + 1).getStartTick();
		return Long.MAX_VALUE;
	}

	public int getNumKeys() {
		return numKeys;
	}

	public int getNumTracks() {
		return numTracks;
	}
	
	/**
	 * Returns the offset from the cursor to the first block not yet ended. Going forward with the
	 * cursor at 3, blocks 3 and 4 ended and block 5 not gives 2. If none ahead has ended, it
	 * counts back over earlier blocks still unfinished, as after reverse play: blocks 2 and 1
	 * unfinished gives -2.
	 */
	private int getRemainingBlocks(int key, int track) {
		int pos = blockIndex.get(key).get(track);
		int max = blocks.get(key).get(track).size();
		int min = -1; 
		int ret = 0;
		for (int i = pos; i < max; i++) {
			if (currentTick >= blocks.get(key).get(track).get(i).getEndTick()) {
				ret++;
			} else {
			    i = max;
			}
		}
		if (ret == 0)
		for (int i = pos - 1; i > min; i--) {
			if (currentTick < blocks.get(key).get(track).get(i).getEndTick()) {
				ret--;
			} else {
			    i = min;
			}
		}
		return ret;
	}

	/**
	 * Chooses by time. After the end, the block is cleaned and released. Before the start, it is
	 * released if the previous note still sounds (and was not handed over) or the lead-in has not
	 * begun; otherwise only its key is marked and it is drawn at full length. During the note, all
	 * side effects are updated.
	 */
	private void handleBlock(Block block, int key, int track, Boolean isAudioOn, Boolean isVisualOn) {
		if (currentTick >= block.getEndTick()) {
			cleanupBlock(block, key, track);
			currentBlock.get(key).set(track, null);
		} else if (currentTick < block.getStartTick()) {
			Block lastBlock = null;
			if (blockIndex.get(key).get(track) > 0) {
				lastBlock = blocks.get(key).get(track).get(blockIndex.get(key).get(track) - 1);
			}
			if (((lastBlock != null && currentTick < lastBlock.getEndTick() && !lastBlock.hasLateCleanup()) ||
					currentTick < (block.getStartTick() - halfBeat))) {
				cleanupBlock(block, key, track);
				currentBlock.get(key).set(track, null);
			} else if (currentTick >= (block.getStartTick() - halfBeat)){
				handleMarkKeys(block, key, track, isVisualOn);				
				block.resetSize();
			}
		} else if (currentTick >= block.getStartTick()) {
			// Keys outside the playable range are played and pressed automatically even on
			// visual-only tracks, and never wait for the user.
			Boolean useable = isUseable(key); 
			//in blockzeit
			block.updateSize(currentPosition);
			handleAudio(block, isAudioOn, isVisualOn, useable);
			handleVisual(block, key, isAudioOn, isVisualOn, useable);
			handleMarkKeys(block, key, track, isVisualOn);
			if (useable)
				handleAwaitNotes(block, isAudioOn, isVisualOn);
		}
	}	

	/**
	 * Sends note on once while the track's audio is on, or while a visual track plays a key
	 * outside the range, and only in forward play mode without sliding. When any of those
	 * conditions changes, the matching note off is sent and the flag cleared, so the note can
	 * sound again.
	 */
	private void handleAudio(Block block, Boolean isAudioOn, Boolean isVisualOn, Boolean useable) {
		if (!block.hasPlayedNote() && (isAudioOn || (!useable && isVisualOn)) && !controller.isSliding() && controller.isPlayModeSet() && !reverse) {
				block.setPlayedNote(true);
				if (settings.getMidiOutput() != null) {
					settings.getMidiOutput().send(block.getMidiMessage());
				}
		} else if (block.hasPlayedNote() && (!isAudioOn && (useable || !isVisualOn) || controller.isSliding() ||  !controller.isPlayModeSet() || reverse)) {
			block.setPlayedNote(false);
			if (settings.getMidiOutput() != null) {
				settings.getMidiOutput().noteOff(block.getMidiMessage());
			}
		}
	}

	/**
	 * On a visual-only track with waiting on, the tempo stops when the note begins, so playback
	 * pauses until handleKeyPressed restarts it. It restarts here instead if the mode or track
	 * setting changes, sliding starts, or play reverses.
	 */
	private void handleAwaitNotes(Block block, Boolean isAudioOn, Boolean isVisualOn) {
		if (!block.hasAwaitedNote() && isAwaitNotesOn && !isAudioOn && isVisualOn && !controller.isSliding() && !reverse && !block.hasLateCleanup()) {
			block.setAwaitedNote(true);
			if (!controller.isBpmStopped())
				controller.stopBpm();
		} else if (block.hasAwaitedNote() && (isAudioOn || !isVisualOn || !isAwaitNotesOn || controller.isSliding() || reverse)) {
			block.setAwaitedNote(false);
			if (controller.isBpmStopped())
				controller.startBpm();
		}
	}

	/**
	 * Collects the active visual-only blocks on playable keys and sorts them by start. The chord
	 * is every block starting less than 20 ticks after the earliest, so an earliest start of 1000
	 * takes starts up to 1019. Only if every chord block has its key marked and pressed are they
	 * highlighted, handed to late cleanup, and a stopped tempo restarted.
	 */
	public void handleKeyPressed(LinkedList<Boolean> isVisualOn, LinkedList<Boolean> isAudioOn) {
		int firstKey = controller.getSettings().getFirstKey();
		int lastKey = controller.getSettings().getLastKey();
		LinkedList<SpecialBlock> currentNotes = new LinkedList<SpecialBlock>();
		
		for (int key = firstKey; key <= lastKey; key++) {
			for (int track = 0; track < numTracks; track++) {
				if (currentBlock.get(key).get(track) != null && isVisualOn.get(track) && !isAudioOn.get(track)) {
					currentNotes.add(new SpecialBlock(currentBlock.get(key).get(track), key, track));
				}
			}
		}
		
		if (!currentNotes.isEmpty()) {
			Collections.sort(currentNotes);
			int epsilon = 20;
			long max = currentNotes.getFirst().getBlock().getStartTick() + epsilon;			
			Boolean playedRelevantNotes = true;
			int pos = 0;
			for (int i = 0; i < currentNotes.size(); i++) {
				int key = currentNotes.get(i).getKey();
				Block block = currentNotes.get(i).getBlock();
				if (block.getStartTick() < max) {
					pos++;					
					// Any chord note that is not both marked and held stops the loop and leaves
					// the whole chord unplayed.
					if (!(controller.getPiano().isKeyMarked(key) && block.hasPressedKey())) {
						i = currentNotes.size();
						playedRelevantNotes = false;
					}
				} else {
					i = currentNotes.size();
				}
			}
			if (playedRelevantNotes) {				
				for (int i = 0; i < pos; i++) {
					Block block = currentNotes.get(i).getBlock();
					int key = currentNotes.get(i).getKey();
					int track = currentNotes.get(i).getTrack();
					block.setHighlightedNote(true);
					addBlockForLateCleanup(block, key, track);
				}
				if (isAwaitNotesOn && controller.isBpmStopped())
					controller.startBpm();
			}
		}
	}
	
	/**
	 * Keeps each handed-over block shortening while the tick lies between its lead-in and its end.
	 * Outside that window, including after a reverse or a jump, the block is cleaned up and
	 * removed, and the index steps back to visit the element that moved into slot i.
	 */
	public void handleLateCleanup() {
		for (int i = 0; i < lateCleanList.size(); i++) {
			SpecialBlock special = lateCleanList.get(i);
			if ((special.getBlock().getEndTick() > currentTick &&
					(special.getBlock().getStartTick() - halfBeat) <= currentTick)) {
				if (special.getBlock().getStartTick() <= currentTick)
					special.getBlock().updateSize(currentPosition);
				else 
					special.getBlock().resetSize();
			} else {
				cleanupBlock(special.getBlock(), special.getKey(), special.getTrack());
				lateCleanList.remove(i);
				i -= 1;
			}
		}
	}

	/**
	 * While marking is on, the track is visual, and play is forward without sliding, marks the key
	 * in the track's color with getMarkValue as its strength; otherwise turns off a marker this
	 * block had set.
	 */
	private void handleMarkKeys(Block block, int key, int track, Boolean isVisualOn) {
		if (isMarkKeysOn && isVisualOn && !controller.isSliding() && controller.isPlayModeSet() && !reverse) {
			block.setMarkedKey(true);
			float markValue = block.getMarkValue(currentPosition, currentTick, ticksPerBeat);
			int color = settings.getMidiSettings()
					.get(controller.getMidiLoader().getMidiSettingsIndex()).getMidiTrackSettings().get(track).getColor();
			controller.getPiano().setKeyMarker(key, color, markValue);
		} else if (block.hasMarkedKey() && (!isMarkKeysOn || !isVisualOn || controller.isSliding() || !controller.isPlayModeSet() || reverse)) {
			block.setMarkedKey(false);
            controller.getPiano().setKeyMarkerOff(key);
		}
	}

	/**
	 * Presses the on-screen key with the note's velocity (data byte 2) when the track sounds or
	 * the key is out of range, under the same play conditions; releases it with velocity 0 when
	 * they stop.
	 */
	private void handleVisual(Block block, int key, Boolean isAudioOn, Boolean isVisualOn, Boolean useable) {
		if (!block.hasAutoPressedKey() && (isAudioOn || !useable) && isVisualOn && !controller.isSliding() && controller.isPlayModeSet() && !reverse) {
				block.setAutoPressedKey(true);
                controller.getPiano().sendKey(key, block.getMidiMessage().getData2(), true);
		} else if (block.hasAutoPressedKey() && (!isAudioOn && useable || !isVisualOn || controller.isSliding() ||  !controller.isPlayModeSet() || reverse)) {
				block.setAutoPressedKey(false);
                controller.getPiano().sendKey(key, 0, true);
		}
	}
	
	public void setAwaitNotes(Boolean awaitNotes) {
		this.isAwaitNotesOn = awaitNotes;
	}

	/**
	 * Flags every active block of this key as pressed; handleKeyPressed then checks these flags.
	 */
	public void setKeyPressed(int key) {
		for (int track = 0; track < numTracks; track++) {
			Block block = currentBlock.get(key).get(track);
			if (block != null)
				block.setPressedKey(true);
		}
	}

	/**
	 * Release also drops the red highlight of handed-over blocks on this key, so they are drawn in
	 * track color for the rest of their time.
	 */
	public void setKeyReleased(int key) {
		for (Block block : currentBlock.get(key)) {
			if (block != null)
				block.setPressedKey(false);
		}
		for (SpecialBlock special : lateCleanList) {
			if (special.getKey() == key && special.getBlock().hasHighlightedNote()) {
				special.getBlock().setHighlightedNote(false);
			}
		}
	}
	
	public void setCurrentPosition(float position) {
		this.currentPosition = position;
	}

	public void setCurrentTick(long tick) {
		this.currentTick = tick;
	}

	private Block setLast(int key, int track) {
		if (blockIndex.get(key).get(track) > 0) {
			blockIndex.get(key).set(track, blockIndex.get(key).get(track) - 1);
			return blocks.get(key).get(track).get(blockIndex.get(key).get(track));
		}
		return null;
	}

	/**
	 * Stored as an absolute tick counted from the current tick, so setCurrentTick has to run first
	 * in each frame; showBlocks draws only blocks starting before it.
	 */
	public void setLastVisibleTick(long tick) {
		this.lastVisibleTick = currentTick + tick;
	}

	public void setMarkKeys(Boolean markKeys) {
		this.isMarkKeysOn = markKeys;
	}

	/**
	 * The playable range is read from settings on each call and includes both ends.
	 */
	private Boolean isUseable(int key) {
		if ((controller.getSettings().getFirstKey() <= key) && (controller.getSettings().getLastKey() >= key))
			return true;
		else
			return false;
	}

	/**
	 * Advances the cursor, or returns null and leaves the cursor on the last block when none
	 * follows; setLast does the same backward and stops at 0.
	 */
	private Block setNext(int key, int track) {
		if (blockIndex.get(key).get(track) + 1 < blocks.get(key).get(track).size()) {
			blockIndex.get(key).set(track, blockIndex.get(key).get(track) + 1);
			return blocks.get(key).get(track).get(blockIndex.get(key).get(track));
		}
		return null;
	}

	public void setReverse(Boolean reverse) {
		this.reverse = reverse;
	}

	/**
	 * Draws from the first block not yet ended up to the first block that starts at or after
	 * lastVisibleTick.
	 */
	public void showBlocks(int key, int track, Boolean useable, Boolean audio, Boolean visual, Boolean markKeys) {
		if (blocks.get(key).get(track).size() == 0) {
			return;
		}
		int add = getRemainingBlocks(key, track);
		for (int i = blockIndex.get(key).get(track) + add; i < blocks.get(key).get(track).size(); i++) {
			if (blocks.get(key).get(track).get(i).getStartTick() < lastVisibleTick) {
				blocks.get(key).get(track).get(i).showBlock(useable, currentPosition);
			} else {
				//durchlaufen, bis keine Blöcke mehr in Sicht, dann abbrechen
			    i = blocks.get(key).get(track).size();
			}
		}
	}
	/**
	 * Forward: once the tick is inside the cursor block's half-beat lead-in, that block becomes
	 * active unless it has ended or was handed over. While the next block's lead-in has begun and
	 * the cursor block is finished or handed over, the cursor advances. Reverse: the cursor block
	 * becomes active if unfinished, and the cursor steps back while the previous block still ends
	 * after the tick.
	 */
	public void updateBlocks(int key, int track, Boolean audio, Boolean visual) {
		if (blocks.get(key).get(track).size() == 0) {
			return;
		}

		if (currentBlock.get(key).get(track) != null)
			handleBlock(currentBlock.get(key).get(track), key, track, audio, visual);

		if (currentBlock.get(key).get(track) == null) {
			if (!reverse && currentTick >= (getActualStartTick(key, track) - halfBeat)) {
				if (currentTick < getActualEndTick(key, track) && !getActual(key, track).hasLateCleanup()) {
					currentBlock.get(key).set(track, getActual(key, track));
				}
				while (currentTick >= (getNextStartTick(key, track) - halfBeat) && (currentTick >= getActualEndTick(key, track) || (getActual(key, track) != null && getActual(key, track).hasLateCleanup()))) {
					// Handed-over blocks are cleaned by handleLateCleanup instead, so they are
					// skipped here.
					if (currentBlock.get(key).get(track) != null &&
							!currentBlock.get(key).get(track).hasLateCleanup())
						cleanupBlock(currentBlock.get(key).get(track), key, track);
					currentBlock.get(key).set(track, setNext(key, track));
				}
				if (currentBlock.get(key).get(track) != null)
					handleBlock(currentBlock.get(key).get(track), key, track, audio, visual);
			} else if (reverse && (currentTick < getActualEndTick(key, track))) {
				currentBlock.get(key).set(track, getActual(key, track));
				while (currentTick < getLastEndTick(key, track)) {
					if (currentBlock.get(key).get(track) != null)
						cleanupBlock(currentBlock.get(key).get(track), key, track);
					currentBlock.get(key).set(track, setLast(key, track));
				}
				if (currentBlock.get(key).get(track) != null)
					handleBlock(currentBlock.get(key).get(track), key, track, audio, visual);
			}
		}
	}
}
