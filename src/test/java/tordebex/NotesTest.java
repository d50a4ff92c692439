/*
 * Tests of playback as it shows in the 3D view and the output. A fresh Program from CONF is opened
 * before each test and closed after it. notesTick converts the timer's elapsed ticks into note
 * time by taking off LEAD_IN. Slider positions are computed from timer ticks with tickToSlider, so
 * note ticks get LEAD_IN added first.
 */
package tordebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tordebex.Program.control;
import static tordebex.Program.note;
import static tordebex.Program.onEdt;
import static tordebex.Program.pixels;
import static tordebex.Program.press;
import static tordebex.Program.track;
import static tordebex.Program.waitFor;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.sound.midi.ShortMessage;
import javax.swing.JCheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tordebex.control.MidiTimer;
import tordebex.control.PositionSliderUI;

/**
 * The falling notes during play, Await Note, a jump back and Repeat. The files run at 240 beats
 * per minute, 1920 ticks a second; the timer runs 3360 ticks (7 beats) ahead of the notes.
 */
public class NotesTest {
	/**
	 * At 240 bpm and 1920 ticks a second, a beat is 480 ticks, so 7 beats are 3360.
	 */
	private static final int LEAD_IN = 3360;
	private Program program;

	@Before
	public void start() throws Exception {
		program = new Program(Program.CONF);
	}

	@After
	public void close() throws Exception {
		program.close();
	}

	private MidiTimer timer() {
		return program.controller.getMidiLoader().getMidiTimer();
	}

	private long notesTick() {
		// A result of 960 means the notes have reached the note that starts at tick 960.
		return timer().getElapsedTicks() - LEAD_IN;
	}

	/** One note on key 60 at ticks 0, 960 and 1920. */
	private File repeatedNotes() throws Exception {
		// Each note lasts 800 ticks and leaves a gap of 160 before the next.
		return Program.midi(1, track("Melody", new int[] { 0, -240 }, note(0, 60, 0, 800), note(0, 60, 960, 1760),
				note(0, 60, 1920, 2720)));
	}

	@Test
	public void notesFallAndSoundDuringPlay() throws Exception {
		program.open(Program.midi(1,
				track("Melody", new int[] { 0, -240 }, note(0, 60, 0, 400), note(0, 62, 480, 880), note(0, 64, 960, 1360),
						note(0, 65, 1440, 1840)),
				track("Chords", note(1, 48, 960, 1800), note(1, 52, 960, 1800), note(1, 55, 960, 1800))));
		// Counts strongly blue pixels in one region of the view; before Visual is on, no blocks
		// are drawn, so none are found.
		int blue = pixels(program.view(), 0, 800, 0, 300, c -> c[2] > 150 && c[2] > c[0] + 80 && c[2] > c[1] + 40);
		assertEquals(0, blue);
		JCheckBox visual = control(program.row(0), JCheckBox.class, "Visual");
		onEdt(() -> visual.doClick());
		// Turning Visual on draws the melody's blocks in a blue colour, so more than 100 such
		// pixels appear.
		assertTrue(pixels(program.view(), 0, 800, 0, 300, c -> c[2] > 150 && c[2] > c[0] + 80 && c[2] > c[1] + 40) > 100);

		onEdt(() -> program.button("play").doClick());
		// Waits for the last note of each track to end.
		waitFor(() -> program.count(ShortMessage.NOTE_OFF, 0, 65) > 0 && program.count(ShortMessage.NOTE_OFF, 1, 55) > 0,
				"every note has sounded");
		int previous = -1;
		// Each melody note sounds once, and its Note On comes later in the sent list than the one
		// before it, in start-tick order.
		for (int key : new int[] { 60, 62, 64, 65 }) {
			assertEquals(1, program.count(ShortMessage.NOTE_ON, 0, key));
			int at = program.sent.indexOf(program.last(ShortMessage.NOTE_ON, 0, key));
			assertTrue(at > previous);
			previous = at;
		}
		for (int key : new int[] { 48, 52, 55 })
			assertEquals(1, program.count(ShortMessage.NOTE_ON, 1, key));
		waitFor(() -> program.slider().getValue() == program.slider().getMaximum(), "the end is reached");
		assertTrue(program.time().matches("\\d\\d:\\d\\d"));

		// Stop goes back to the start marker; Pause, stopped, steps half a beat.
		onEdt(() -> program.button("stop").doClick());
		assertEquals(0, program.slider().getValue());
		assertEquals("", program.time());
		onEdt(() -> program.button("pause").doClick());
		// 480 ticks are one beat here, so the thumb moves to half of tickToSlider(480), rounded.
		assertEquals(Math.round(program.controller.tickToSlider(480) / 2f), program.slider().getValue());
	}

	@Test
	public void awaitNoteStopsTheTempoUntilTheWholeChordIsPlayed() throws Exception {
		program.open(Program.midi(1, track("Melody", new int[] { 0, -240 }, note(0, 72, 0, 400)),
				track("Chords", note(1, 48, 960, 1800), note(1, 52, 960, 1800), note(1, 55, 960, 1800))));
		JCheckBox audio = control(program.row(1), JCheckBox.class, "Audio");
		JCheckBox visual = control(program.row(1), JCheckBox.class, "Visual");
		JCheckBox awaitNote = control(program.midiLoader(), JCheckBox.class, "Await Note");
		onEdt(() -> {
			// Chords' Audio is turned off so the player supplies those notes; Visual makes its
			// blocks part of the wait.
			audio.doClick();
			visual.doClick();
			awaitNote.doClick();
		});
		onEdt(() -> program.button("play").doClick());
		waitFor(() -> program.controller.isBpmStopped(), "the tempo stops at the chord");
		long stoppedAt = notesTick();
		// The chord starts at tick 960; 40 ticks of slack allow for polling.
		assertEquals(960, stoppedAt, 40);

		press(144, 48, 100);
		press(144, 52, 100);
		Thread.sleep(300);
		assertTrue(program.controller.isBpmStopped());
		// Two of the three chord keys are not enough: the note time has not moved.
		assertEquals(stoppedAt, notesTick());
		press(144, 55, 100);
		waitFor(() -> !program.controller.isBpmStopped(), "the tempo goes on");
		// The third key releases the tempo, and note time moves more than 200 ticks past the stop.
		waitFor(() -> notesTick() > stoppedAt + 200, "the notes go on");
	}

	@Test
	public void aJumpBackOnTheSliderPlaysTheEarlierNotesAgain() throws Exception {
		program.open(repeatedNotes());
		onEdt(() -> program.button("play").doClick());
		waitFor(() -> program.count(ShortMessage.NOTE_ON, 0, 60) == 3, "the third note sounds");

		// Back to tick 100 of the notes, inside the first note: the blocks run back to it.
		program.clickSlider(program.controller.tickToSlider(LEAD_IN + 100), MouseEvent.BUTTON1);
		// Clicking the slider during play leaves the play mode set.
		assertTrue(program.controller.isPlayModeSet());
		long[] soundedAt = new long[1];
		waitFor(() -> {
			soundedAt[0] = notesTick();
			return program.count(ShortMessage.NOTE_ON, 0, 60) == 4;
		}, "the first note sounds again");
		// The first note ends at tick 800, so a fourth Note On before then comes from the first
		// note played again.
		assertTrue("sounded at " + soundedAt[0], soundedAt[0] < 800);

		// Paused, a drag moves the thumb with the pointer from where it was grabbed.
		onEdt(() -> program.button("pause").doClick());
		Thread.sleep(100);
		int x = program.sliderX(program.slider().getValue());
		program.dragSlider(x, x + 40);
		PositionSliderUI ui = (PositionSliderUI) program.slider().getUI();
		int value = program.slider().getValue();
		// The value may lie within 2 pixels of the 40-pixel drag.
		assertTrue("dragged to " + value, value >= ui.valueForXPosition(x + 38) && value <= ui.valueForXPosition(x + 42));
	}

	@Test
	public void repeatLoopsBetweenTheMarkersUntilTheSliderLeavesThem() throws Exception {
		program.open(repeatedNotes());
		// Markers at note ticks 480 and 1440, moved by LEAD_IN into timer ticks.
		int start = program.controller.tickToSlider(LEAD_IN + 480);
		int end = program.controller.tickToSlider(LEAD_IN + 1440);

		// The end position is set with a left click and endplay, the start with a right click, and
		// then Repeat is turned on before play.
		program.clickSlider(end, MouseEvent.BUTTON1);
		onEdt(() -> program.button("endplay").doClick());
		program.clickSlider(start, MouseEvent.BUTTON3);
		onEdt(() -> program.button("repeat").doClick());
		onEdt(() -> program.button("play").doClick());

		int wraps = 0, last = program.slider().getValue(), highest = 0;
		// Samples the slider every 5 ms for 2.5 seconds; a drop of more than 50 counts as one wrap
		// back to the start.
		for (long until = System.currentTimeMillis() + 2500; System.currentTimeMillis() < until; Thread.sleep(5)) {
			int value = program.slider().getValue();
			if (value < last - 50)
				wraps++;
			highest = Math.max(highest, value);
			last = value;
		}
		assertTrue("wrapped " + wraps + " times", wraps >= 2);
		// The thumb may pass the end marker by at most 100 slider units.
		assertTrue("reached " + highest + " of " + end, highest <= end + 100);

		program.clickSlider(end + 800, MouseEvent.BUTTON1);
		// A left click past the end marker turns Repeat off, and the repeat button stays on
		// screen.
		assertFalse(program.controller.isRepeatOn());
		assertTrue(program.button("repeat").isShowing());
	}
}
