/*
 * Tests of MIDI input that run against a fresh Program built from CONF, which is closed after each
 * test. press feeds raw MIDI bytes (status, data1, data2) in as if played. waitFor polls a
 * condition and fails with its message. count and last look at the messages sent to the output.
 * onEdt runs code on the Swing thread. Piano key indexes are the MIDI note minus 21, so note 60 is
 * key 39.
 */
package tordebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static tordebex.Program.clickLater;
import static tordebex.Program.control;
import static tordebex.Program.dialog;
import static tordebex.Program.find;
import static tordebex.Program.note;
import static tordebex.Program.onEdt;
import static tordebex.Program.press;
import static tordebex.Program.track;
import static tordebex.Program.waitFor;

import java.util.List;

import javax.sound.midi.ShortMessage;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tordebex.midi.MidiOutput;
import tordebex.midi.MidiTrackGUI;

/**
 * The Settings dialog, the keyboard size and playing along on the MIDI keyboard.
 */
public class MidiInputTest {
	private Program program;

	@Before
	public void start() throws Exception {
		program = new Program(Program.CONF);
	}

	@After
	public void close() throws Exception {
		program.close();
	}

	private boolean marked(int key) {
		return program.controller.getPiano().isKeyMarked(key);
	}

	@Test
	public void playAlongGoesToTheKeyboardTracksChannelAndRow() throws Exception {
		// Status 144 is Note On on channel 0, and 128 further down is Note Off.
		press(144, 60, 100);
		waitFor(() -> marked(39), "middle C is pressed with no file loaded");
		// Even with no file loaded, the played note is passed on to the output on channel 0.
		assertEquals(1, program.count(ShortMessage.NOTE_ON, 0, 60));
		press(128, 60, 0);
		waitFor(() -> !marked(39), "middle C is released");

		// In track, an array such as {0, -240} is a tempo of 240 bpm at tick 0, as MidiLoaderTest
		// checks; note takes channel, key, start tick and end tick. Left plays on channel 3.
		program.open(Program.midi(1, track("Right", new int[] { 0, -240 }, note(0, 60, 0, 400)),
				track("Left", note(3, 48, 0, 960))));
		MidiTrackGUI left = program.row(1);
		// Left is row 1, so the keyboard track becomes 1.
		onEdt(() -> control(left, JRadioButton.class, "Keyboard").doClick());
		assertEquals(1, program.controller.getCurrentMidiSettings().getKeyboardTrack());

		// Note 62 is key 41. It is sent on the keyboard track's channel 3 with the played
		// velocity, 90.
		press(144, 62, 90);
		waitFor(() -> marked(41), "D is pressed");
		assertEquals(90, program.last(ShortMessage.NOTE_ON, 3, 62).getData2());
		press(128, 62, 0);
		waitFor(() -> !marked(41), "D is released");
		assertEquals(1, program.count(ShortMessage.NOTE_OFF, 3, 62));

		// Program and volume changes show in the keyboard track's row.
		press(192, 5, 0);
		press(176, 7, 90);
		List<JSpinner> spinners = find(left, JSpinner.class, s -> true);
		// The volume message is sent last, so once the row shows it, the instrument change has
		// been handled too. Spinner 0 is the instrument and spinner 1 is the volume, in the order
		// the row adds them.
		waitFor(() -> spinners.get(1).getValue().equals(90), "the row shows the volume");
		assertEquals(5, spinners.get(0).getValue());
		assertEquals(5, program.controller.getCurrentMidiSettings().getMidiTrackSettings().get(1).getInstrument());
		assertEquals(90, program.controller.getCurrentMidiSettings().getMidiTrackSettings().get(1).getVolume());
		// Row 0 keeps 63, the volume a track gets when its file sets none.
		assertEquals(63, find(program.row(0), JSpinner.class, s -> true).get(1).getValue());

		// Pitch bend and channel pressure with a first data byte of 7 are no volume change.
		press(224, 7, 64);
		press(208, 7, 0);
		// An empty task on the Swing thread lets the work queued by those messages run before the
		// checks below.
		onEdt(() -> {
		});
		assertEquals(90, spinners.get(1).getValue());
		assertEquals(90, program.controller.getCurrentMidiSettings().getMidiTrackSettings().get(1).getVolume());
	}

	@Test
	public void setMidiKeyboardSizeTakesTheNextTwoKeys() throws Exception {
		onEdt(() -> program.controller.handleSettings());
		// Clicked later because the size dialog is awaited next; opened directly here, it would
		// block the test.
		clickLater(control(dialog("Settings"), JButton.class, "Set MIDI Keyboard Size"));
		JDialog size = dialog("Set size of your MIDI Keyboard");

		press(144, 30, 100);
		// Note 30 becomes key 9 and note 90 becomes key 69, each minus 21.
		waitFor(() -> program.controller.getSettings().getFirstKey() == 9, "the first key is taken");
		press(144, 90, 100);
		waitFor(() -> program.controller.getSettings().getLastKey() == 69, "the last key is taken");
		// Keys pressed while the size is being set are not shown as played.
		assertFalse(marked(9));
		assertEquals(2, find(size, JLabel.class, l -> l.getText().equals("9") || l.getText().equals("69")).size());

		onEdt(() -> control(size, JButton.class, "OK").doClick());
		press(144, 60, 100);
		waitFor(() -> marked(39), "the keyboard plays again");
		program.controller.getSettings().saveSettings();
		// The saved configuration holds both keys on adjacent lines.
		assertTrue(program.conf().contains("firstKey = \"9\"\nlastKey = \"69\""));
	}

	@Test
	public void theSettingsDialogChoosesTheDevices() throws Exception {
		onEdt(() -> program.controller.handleSettings());
		JDialog settings = dialog("Settings");
		List<JComboBox> boxes = find(settings, JComboBox.class, b -> true);
		// The first box selects the input device and the second the output device.
		assertEquals("Stand-in keyboard", boxes.get(0).getSelectedItem());
		MidiOutput output = program.controller.getSettings().getMidiOutput();

		onEdt(() -> {
			boxes.get(1).setSelectedItem("Gervill");
			boxes.get(0).setSelectedItem("Real Time Sequencer");
		});
		// Choosing another output device replaces the MidiOutput object.
		assertNotSame(output, program.controller.getSettings().getMidiOutput());
		assertEquals("Gervill", program.controller.getSettings().getMidiOutputDevice());
		press(144, 60, 100);
		Thread.sleep(200);
		// With the input switched away, a press no longer marks middle C within 200 ms.
		assertFalse(marked(39));

		onEdt(() -> control(settings, JButton.class, "Refresh Devices").doClick());
		JDialog refreshed = dialog("Settings");
		List<JComboBox> shown = find(refreshed, JComboBox.class, b -> true);
		// The rebuilt dialog keeps both selections.
		assertEquals("Real Time Sequencer", shown.get(0).getSelectedItem());
		assertEquals("Gervill", shown.get(1).getSelectedItem());
		program.controller.getSettings().saveSettings();
		assertTrue(program.conf().contains("midiInput = \"Real Time Sequencer\"\nmidiOutput = \"Gervill\""));
	}
}
