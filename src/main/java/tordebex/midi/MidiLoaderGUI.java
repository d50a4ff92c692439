/*
 * Swing panel that asks the user for a file, builds a MidiLoader from it and, once loading
 * succeeds, fills itself with a file row, an options row and one MidiTrackGUI per loaded track.
 * The tempo, checkbox and per-track changes are sent to the Controller, and the settings are read
 * from the midi settings entry picked by the loader's settings index. The panel stays hidden until
 * a load succeeds. openFileDialog must succeed once before the other public methods are used,
 * because midiTracks, spinnerTempo and both checkboxes are created only there.
 */
package tordebex.midi;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tordebex.TordeBex;
import tordebex.control.Controller;
import tordebex.control.SlidePanel;
import tordebex.settings.Constants;
import tordebex.settings.Settings;

public class MidiLoaderGUI extends JPanel {
	private static final long serialVersionUID = -101768350270394237L;

	private MidiLoader midiLoader;
	private Controller controller;
	private LinkedList<MidiTrackGUI> midiTracks;
	private JSpinner spinnerTempo;
	/**
	 * Holds this panel so that the anonymous listeners in FilePanel can pass it as the dialog
	 * parent.
	 */
	private MidiLoaderGUI midiLoaderGUI;
	private JCheckBox checkBoxAwaitNote;
	private JCheckBox checkBoxMarkKey;

	/**
	 * Counts how many track panels use one color index; instances sort from fewest users to most.
	 */
	private class ColorOccurence implements Comparable<ColorOccurence> {

		private int color;
		private int occurence = 0;

		public ColorOccurence(int color) {
			this.color = color;
		}

		public void addOccurence() {
			occurence++;
		}

		public int getOccurence() {
			return occurence;
		}

		public int getColor() {
			return color;
		}

		@Override
		public int compareTo(ColorOccurence colorOccurence) {
			// Counts never exceed the number of tracks, so this subtraction stays far from int
			// overflow.
			return occurence - colorOccurence.getOccurence();
		}

	}

	/**
	 * Makes the first successful load skip controller.resetMidiLoaderDialog, while every later
	 * load calls it.
	 */
	private Boolean initialStart = true;
	private SlidePanel slidePanel;
	private Settings settings;

	public MidiLoaderGUI(Controller controller, TordeBex tordeBex,
			SlidePanel slidePanel, Settings settings) {
		this.controller = controller;
		this.slidePanel = slidePanel;
		this.settings = settings;

		midiLoaderGUI = this;

		setLayout(new GridBagLayout());

		setVisible(false);

		// If the user cancels or the load fails, the panel stays hidden and empty and midiTracks
		// stays null.
		openFileDialog(tordeBex);
	}

	// **************************************************
	// * open the File dialog
	// **************************************************

	private void openFileDialog(Component parent) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(controller.getSettings().getFileDir());

		if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			// The chosen directory is saved before loading, so it is remembered even when the file
			// then fails to load.
			controller.getSettings().setFileDir(
					fileChooser.getCurrentDirectory());

			midiLoader = new MidiLoader(controller, slidePanel,
					controller.getSettings(), fileChooser.getSelectedFile()
							.getAbsoluteFile());

			// The old contents are removed only here, so a failed reload leaves the previous
			// file's panels in place.
			if (!midiLoader.initFailed()) {
				removeAll();
				// Runs before the child panels are built, because those panels read their settings
				// through controller.getMidiLoader().
				controller.loadNotes(midiLoader);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.fill = GridBagConstraints.BOTH;

				gbc.anchor = GridBagConstraints.WEST;
				gbc.weightx = 0;
				// First row: the file panel on the left, a spacer padded 70 pixels on each side,
				// then the option panel, which ends the row through REMAINDER.
				add(new FilePanel(fileChooser.getSelectedFile().getName()), gbc);
				gbc.anchor = GridBagConstraints.CENTER;
				gbc.insets = new Insets(0, 70, 0, 70);
				add(new JPanel(), gbc);
				gbc.insets = new Insets(0, 0, 0, 0);
				gbc.anchor = GridBagConstraints.EAST;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				add(new OptionPanel(), gbc);

				// gridwidth is still REMAINDER here, so each track panel gets a row of its own
				// below the first row.
				addMidiTrackPanels(gbc);

				revalidate();

				setVisible(true);

				controller.resetMidiMessages();
				if (!initialStart) {
					controller.resetMidiLoaderDialog();
				} else {
					initialStart = false;
				}
				slidePanel.getPositionSlider().setEnabled(true);
			}
		}
	}

	// **************************************************
	// * get a not occupied color for the track
	// **************************************************
	/*
	 * The goal of this method is find a color which was not used in the track
	 * before or after, if there is no possibility find a not occupied color or
	 * the least occupied color
	 */

	public int getColor(int track) {

		// All track Colors in an Array
		int[] colors = new int[midiTracks.size()];
		// Counts how many tracks use the respective color
		LinkedList<ColorOccurence> colorOccurence = new LinkedList<ColorOccurence>();
		// Add all colors to the list
		for (int i = 0; i < Constants.COLORSTART.length / 3; i++)
			colorOccurence.add(new ColorOccurence(i));
		// Fill colors[] and colorOccurence
		for (int i = 0; i < midiTracks.size(); i++) {
			// Save all color numbers in an array
			colors[i] = midiTracks.get(i).getColor();
			// A value of -1 means the track has no color yet, so it is not counted; any other
			// value must be below COLORSTART.length / 3 to index colorOccurence.
			if (colors[i] != -1) {
				// Count how often the color was used
				colorOccurence.get(colors[i]).addOccurence();
			}
		}
		// Sort following least occurence to most occurence
		Collections.sort(colorOccurence);
		// Be pointing on colorOccurence
		int index = 0;
		// If the color before was equal then skip a color
		if (track > 0 && colors[track - 1] == colorOccurence.get(index).getColor())
			index++;
		// If the color after was equal then skip a color
		if (track < midiTracks.size() - 1 && colors[track + 1] == colorOccurence.get(index).getColor())
			index++;
		// The color after may have moved the pointer onto the color before
		if (track > 0 && colors[track - 1] == colorOccurence.get(index).getColor())
			index++;
		// Collections.sort is stable, so tied counts keep ascending color order. For example, with
		// 3 colors and track colors [0, -1, 1, 2, 2, 1], asking for track 1 gives counts 1, 2 and
		// 2 and the order 0, 1, 2. Color 0 matches the previous track, so it is skipped; color 1
		// matches the next track, so it is skipped too. Color 2 is then checked against the
		// previous track again, which is 0, and 2 is returned.
		return colorOccurence.get(index).getColor();
	}

	/**
	 * Rebuilds midiTracks on every load, with list index i matching the loader's track i;
	 * getMidiChannel relies on this.
	 */
	private void addMidiTrackPanels(GridBagConstraints gbc) {
		midiTracks = new LinkedList<MidiTrackGUI>();
		gbc.fill = GridBagConstraints.NONE;
		gbc.weighty = 0;
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		for (int i = 0; i < midiLoader.getMidiTracks().size(); i++) {
			midiTracks.add(new MidiTrackGUI(controller, settings,
					midiLoader.getMidiTracks().get(i), i, this));

			gbc.anchor = GridBagConstraints.NORTHWEST;
			add(midiTracks.getLast(), gbc);
		}
		// A final filler with weight 1 takes up the spare space, so the track rows stay packed at
		// the top left.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		add(new JPanel(), gbc);

		// Restores the saved keyboard track; it must come after the loop because
		// setKeyboardToTrack walks midiTracks.
		setKeyboardToTrack(controller.getSettings()
				.getMidiSettings(controller.getMidiLoader().getMidiSettingsIndex())
				.getKeyboardTrack());
	}

	/**
	 * Top-left block: Open File and Reset Settings on one row, with a spacer closing the row, and
	 * the file name field on the next row.
	 */
	final class FilePanel extends JPanel {
		private static final long serialVersionUID = 9113542777459409375L;

		FilePanel(String fileString) {
			JButton fileOpenButton = new JButton("Open File");
			fileOpenButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Reopening rebuilds this same panel in place, and only if the new file loads.
					openFileDialog(midiLoaderGUI);
				}
			});

			JButton resetSettingsButton = new JButton("Reset Settings");
			resetSettingsButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					resetSettings();
				}
			});

			JTextField fileText = new JTextField(30);
			fileText.setText(fileString);

			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			add(fileOpenButton, gbc);
			add(resetSettingsButton, gbc);
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			add(new JPanel(), gbc);

			gbc.weightx = 0;
			gbc.insets = new Insets(0, 5, 5, 0);
			add(fileText, gbc);
		}

	}

	final class OptionPanel extends JPanel {
		private static final long serialVersionUID = -1440764926067542392L;

		OptionPanel() {
			checkBoxMarkKey = new JCheckBox("Mark Key");
			// Each checkbox gets its saved state before its listener is attached, so setting it up
			// does not call the controller.
			checkBoxMarkKey.setSelected(controller
					.getSettings()
					.getMidiSettings(controller.getMidiLoader().getMidiSettingsIndex())
					.isMarkKeysOn());
			checkBoxMarkKey.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (checkBoxMarkKey.isSelected()) {
						controller.setMarkKey(true);
					} else {
						controller.setMarkKey(false);
					}
				}
			});

			checkBoxAwaitNote = new JCheckBox("Await Note");
			checkBoxAwaitNote.setSelected(controller
					.getSettings()
					.getMidiSettings(controller.getMidiLoader().getMidiSettingsIndex())
					.isAwaitNotesOn());
			checkBoxAwaitNote.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (checkBoxAwaitNote.isSelected()) {
						controller.setAwaitNote(true);
					} else {
						controller.setAwaitNote(false);
					}
				}
			});

			int bpmvalue = controller
					.getSettings()
					.getMidiSettings(controller.getMidiLoader().getMidiSettingsIndex())
					.getBeatsPerMinuteFactor();
			// Tempo percent ranges from 1 to 200 in steps of 1; SpinnerNumberModel throws
			// IllegalArgumentException if the saved factor lies outside that range.
			SpinnerNumberModel model = new SpinnerNumberModel(new Integer(
					bpmvalue), new Integer(1), new Integer(200), new Integer(1));
			spinnerTempo = new JSpinner(model);
			spinnerTempo.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					controller.setTempo((Integer)spinnerTempo.getValue());
				}
			});

			// Right-to-left orientation makes the spinner, which is added first, sit at the right
			// edge with its label to its left.
			this.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			this.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.anchor = GridBagConstraints.EAST;
			gbc.weightx = 0;
			this.add(spinnerTempo, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			this.add(new JLabel("Beats per Minutes (in %): "), gbc);
			JPanel p = new JPanel(new FlowLayout());
			p.add(checkBoxAwaitNote, gbc);
			p.add(checkBoxMarkKey, gbc);
			this.add(p, gbc);
		}
	}

	/**
	 * Saves the track index in settings, routes the controller's keyboard to that track's channel
	 * and marks only that panel. track must be a valid index into the loader's tracks.
	 */
	public void setKeyboardToTrack(int track) {
		controller
				.getSettings()
				.getMidiSettings(controller.getMidiLoader().getMidiSettingsIndex())
				.setKeyboardTrack(track);
		controller.setMidiKeyboard(getMidiChannel(track));
		for (int i = 0; i < midiTracks.size(); i++)
			if (i == track)
				midiTracks.get(i).setKeyboard();
			else
				midiTracks.get(i).unsetKeyboard();
		revalidate();

	}

	/**
	 * Reads from the controller's loader; an index out of range throws IndexOutOfBoundsException.
	 */
	public int getMidiChannel(int track) {
		return controller.getMidiLoader().getMidiTracks().get(track)
				.getChannel();
	}

	/**
	 * Every track on the given channel is updated, since several tracks may share one channel.
	 */
	public void setInstrument(int channel, int instrument) {
		for (int i = 0; i < midiTracks.size(); i++) {
			if (getMidiChannel(i) == channel) {
				midiTracks.get(i).changeInstrument(instrument);
			}
		}
	}

	/**
	 * Like setInstrument: every track panel on that channel shows the new volume.
	 */
	public void setVolume(int channel, int volume) {
		for (int i = 0; i < midiTracks.size(); i++) {
			if (getMidiChannel(i) == channel) {
				midiTracks.get(i).changeVolume(volume);
			}
		}
	}

	/**
	 * Defaults are keyboard track 0, tempo 100 % and both options off. Track 0 requires at least
	 * one loaded track.
	 */
	public void resetSettings() {
		setKeyboardToTrack(0);
		// setValue and setSelected fire the listeners when the value changes, so the controller
		// gets the new tempo and option states too.
		spinnerTempo.setValue(new Integer(100));
		checkBoxMarkKey.setSelected(false);
		checkBoxAwaitNote.setSelected(false);
		for (MidiTrackGUI m : midiTracks)
			m.resetMidiTrackSettings();
	}

	/**
	 * Valid only after a successful load, since the checkbox is created in OptionPanel.
	 */
	public Boolean isAwaitNotesChecked() {
		return checkBoxAwaitNote.isSelected();
	}

}
