/*
 * Tests of opening MIDI files and of the per-track rows. Each test builds its own Program, and the
 * shared After closes it. Files are made with Program.midi, whose first argument is the file
 * format. Tracks are given as a name, raw events and notes: {tick, -bpm} is a tempo, {tick,
 * status, data1, data2} is a channel message. Rows are read back as MidiTrackGUI panels, and
 * stored values through the current MidiSettings.
 */
package tordebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tordebex.Program.control;
import static tordebex.Program.find;
import static tordebex.Program.note;
import static tordebex.Program.onEdt;
import static tordebex.Program.track;
import static tordebex.Program.waitFor;

import java.io.File;
import java.nio.file.Files;

import javax.sound.midi.ShortMessage;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Test;

import tordebex.midi.MidiLoader;
import tordebex.midi.MidiNote;
import tordebex.midi.MidiTrack;
import tordebex.midi.MidiTrackGUI;
import tordebex.settings.Constants;
import tordebex.settings.MidiTrackSettings;

/**
 * Opening a file, and the track rows of the MIDI Loader.
 */
public class MidiLoaderTest {
	private Program program;

	@After
	public void close() throws Exception {
		program.close();
	}

	private static File twoTracks() throws Exception {
		// Right sets 240 bpm, program 5 and volume 100 (controller 7) on channel 0 and plays notes
		// 60 and 64. Left plays note 48 on channel 1.
		return Program.midi(1, track("Right", new int[] { 0, -240 }, new int[] { 0, 0xC0, 5, 0 },
				new int[] { 0, 0xB0, 7, 100 }, note(0, 60, 0, 400), note(0, 64, 480, 900)),
				track("Left", note(1, 48, 0, 960)));
	}

	private MidiTrackSettings trackSettings(int track) {
		return program.controller.getCurrentMidiSettings().getMidiTrackSettings().get(track);
	}

	private static JSpinner spinner(MidiTrackGUI row, int which) {
		// Index 0 is the instrument spinner and 1 the volume spinner, as MidiTrackGUI adds them.
		return find(row, JSpinner.class, s -> true).get(which);
	}

	@Test
	public void opensFormat0And1FilesAndRefusesOthers() throws Exception {
		program = new Program(Program.CONF);
		File text = File.createTempFile("tordebex", ".mid");
		Files.writeString(text.toPath(), "not a MIDI file");
		program.open(text);
		// A file that is not MIDI loads nothing, so the loader stays null.
		assertNull(program.controller.getMidiLoader());

		program.open(Program.midi(1, track("Right", new int[] { 0, -240 }, new int[] { 960, -120 },
				new int[] { 0, 0xC0, 5, 0 }, new int[] { 0, 0xB0, 7, 100 }, note(0, 60, 0, 400), note(0, 64, 480, 900)),
				track("Left", note(1, 48, 0, 960))));
		MidiLoader loader = program.controller.getMidiLoader();
		// The two tempo events become two entries, each with its bpm and tick.
		assertEquals(2, loader.getBpmList().size());
		assertEquals(240, loader.getBpmList().get(0).getBpm());
		assertEquals(120, loader.getBpmList().get(1).getBpm());
		assertEquals(960, loader.getBpmList().get(1).getTick());
		MidiTrack right = loader.getMidiTracks().get(0), left = loader.getMidiTracks().get(1);
		assertEquals("Right", right.getName());
		assertEquals(0, right.getChannel());
		assertEquals(5, right.getInstrument());
		assertEquals(100, right.getVolume());
		MidiNote second = right.getMidiNotes().get(1);
		assertEquals(2, right.getMidiNotes().size());
		// Note 64 is key 43, note minus 21, four keys above middle C's 39.
		assertEquals(39 + 4, second.getKey());
		assertEquals(480, second.getStartTick());
		assertEquals(900, second.getEndTick());
		assertEquals("Left", left.getName());
		assertEquals(1, left.getChannel());
		// Left sends no controller 7, so it gets the volume 63.
		assertEquals(63, left.getVolume());
		assertEquals(2, find(program.midiLoader(), MidiTrackGUI.class, r -> true).size());

		// A format 0 file has one track, which is split by channel into tracks named "Channel n":
		// channel 0 (notes 60 and 62) first, then channel 2.
		program.open(Program.midi(0, track(new int[] { 0, -100 }, note(0, 60, 0, 480), note(2, 40, 0, 960),
				note(0, 62, 480, 960))));
		loader = program.controller.getMidiLoader();
		assertEquals(100, loader.getBpmList().get(0).getBpm());
		assertEquals(2, loader.getMidiTracks().size());
		assertEquals("Channel 0", loader.getMidiTracks().get(0).getName());
		assertEquals(2, loader.getMidiTracks().get(0).getMidiNotes().size());
		assertEquals("Channel 2", loader.getMidiTracks().get(1).getName());
		assertEquals(2, loader.getMidiTracks().get(1).getChannel());

		// No Set Tempo event: the standard's 120 bpm from tick 0.
		program.open(Program.midi(1, track("A", note(0, 60, 0, 960)), track("B", note(1, 48, 960, 1920))));
		loader = program.controller.getMidiLoader();
		assertEquals(1, loader.getBpmList().size());
		assertEquals(120, loader.getBpmList().get(0).getBpm());
		assertEquals(0, loader.getBpmList().get(0).getTick());

		// A bad file opened after a good one leaves the earlier loader in place.
		program.open(text);
		assertEquals(loader, program.controller.getMidiLoader());
	}

	@Test
	public void visualOnGivesNeighboursOwnColoursKeptAcrossARestart() throws Exception {
		program = new Program(Program.CONF);
		File file = Program.midi(1, track("A", new int[] { 0, -240 }, note(0, 60, 0, 400)),
				track("B", note(1, 62, 0, 400)), track("C", note(2, 64, 0, 400)));
		program.open(file);
		int[] colors = new int[3];
		for (int i = 0; i < 3; i++) {
			MidiTrackGUI row = program.row(i);
			onEdt(() -> control(row, JCheckBox.class, "Visual").doClick());
			colors[i] = row.getColor();
			// The index must name one of the colour triples; COLORSTART holds 8 of them, so 0 to
			// 7.
			assertTrue(colors[i] >= 0 && colors[i] < Constants.COLORSTART.length / 3);
			assertEquals(colors[i], trackSettings(i).getColor());
		}
		// Only neighbouring rows are required to differ; rows 0 and 2 may share a colour.
		assertNotEquals(colors[0], colors[1]);
		assertNotEquals(colors[1], colors[2]);

		// Off and on again keeps the colour.
		MidiTrackGUI first = program.row(0);
		onEdt(() -> control(first, JCheckBox.class, "Visual").doClick());
		assertFalse(program.controller.isVisualOn(0));
		// Turned on again, the track reuses its colour instead of drawing a new one.
		onEdt(() -> control(first, JCheckBox.class, "Visual").doClick());
		assertEquals(colors[0], first.getColor());

		program.controller.getSettings().saveSettings();
		// trackColor is written per track in the configuration; the check finds the third track's
		// value.
		assertTrue(program.conf().contains("trackColor = \"" + colors[2] + "\""));
		File home = program.home;
		program.close();
		// A new Program on the same home directory reads the saved configuration, so reopening the
		// file restores Visual and the colours.
		program = new Program(home);
		program.open(file);
		for (int i = 0; i < 3; i++) {
			assertTrue(control(program.row(i), JCheckBox.class, "Visual").isSelected());
			assertEquals(colors[i], program.row(i).getColor());
		}
	}

	@Test
	public void audioInstrumentAndVolumeReachTheOutputAndTheSettings() throws Exception {
		program = new Program(Program.CONF);
		program.open(twoTracks());
		MidiTrackGUI right = program.row(0), left = program.row(1);
		assertEquals(5, spinner(right, 0).getValue());
		assertEquals(100, spinner(right, 1).getValue());

		onEdt(() -> {
			// Left Audio off, then Right instrument 7 and volume 90, all in one Swing task.
			control(left, JCheckBox.class, "Audio").doClick();
			spinner(right, 0).setValue(7);
			spinner(right, 1).setValue(90);
		});
		assertFalse(program.controller.isAudioOn(1));
		assertEquals(7, trackSettings(0).getInstrument());
		assertEquals(90, trackSettings(0).getVolume());
		// Exactly one Program Change to 7 goes out on channel 0, and the last volume message
		// carries 90.
		assertEquals(1, program.count(ShortMessage.PROGRAM_CHANGE, 0, 7));
		assertEquals(90, program.last(ShortMessage.CONTROL_CHANGE, 0, 7).getData2());

		onEdt(() -> program.button("play").doClick());
		waitFor(() -> program.count(ShortMessage.NOTE_OFF, 0, 64) > 0, "the right hand has sounded");
		// With Audio off, Left's note 48 is never sent.
		assertEquals(0, program.count(ShortMessage.NOTE_ON, 1, 48));

		// Stop sends the instruments and volumes again.
		int programChanges = program.count(ShortMessage.PROGRAM_CHANGE, 0, 7);
		onEdt(() -> program.button("stop").doClick());
		assertEquals(programChanges + 1, program.count(ShortMessage.PROGRAM_CHANGE, 0, 7));
		assertEquals(90, program.last(ShortMessage.CONTROL_CHANGE, 0, 7).getData2());
	}

	@Test
	public void resetSettingsRestoresWhatANewFileGets() throws Exception {
		program = new Program(Program.CONF);
		program.open(twoTracks());
		MidiTrackGUI right = program.row(0), left = program.row(1);
		// Every per-track setting is changed away from its default, and the keyboard goes to Left.
		onEdt(() -> {
			control(right, JCheckBox.class, "Audio").doClick();
			control(right, JCheckBox.class, "Visual").doClick();
			spinner(right, 0).setValue(9);
			spinner(right, 1).setValue(20);
			control(left, JRadioButton.class, "Keyboard").doClick();
		});
		assertEquals(1, program.controller.getCurrentMidiSettings().getKeyboardTrack());

		// Mark Key is turned on just before the reset, so the check below shows that the reset
		// clears it.
		JCheckBox markKey = control(program.midiLoader(), JCheckBox.class, "Mark Key");
		JButton reset = control(program.midiLoader(), JButton.class, "Reset Settings");
		onEdt(() -> {
			markKey.doClick();
			reset.doClick();
		});
		// Right returns to the file's own values, instrument 5 and volume 100, with Audio on and
		// Visual off, and the spinner shows 100 again.
		assertTrue(trackSettings(0).isAudioOn());
		assertFalse(trackSettings(0).isVisualOn());
		assertEquals(5, trackSettings(0).getInstrument());
		assertEquals(100, trackSettings(0).getVolume());
		assertEquals(100, spinner(right, 1).getValue());
		// The keyboard track returns to 0, and only Right's Keyboard button stays selected.
		assertEquals(0, program.controller.getCurrentMidiSettings().getKeyboardTrack());
		assertTrue(control(right, JRadioButton.class, "Keyboard").isSelected());
		assertFalse(control(left, JRadioButton.class, "Keyboard").isSelected());
		assertFalse(program.controller.getSettings().isMarkKeysOn());
		// The tempo factor is back at 100.
		assertEquals(100, program.controller.getCurrentMidiSettings().getBeatsPerMinuteFactor());
	}
}
