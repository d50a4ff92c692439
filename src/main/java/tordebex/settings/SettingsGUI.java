/*
 * Builds the settings panel where the user picks a MIDI input and a MIDI output device from the
 * lists that Settings reports. For each direction the constructor builds display names and
 * preselects an entry by matching the saved device name through getIndexByName, falling back to
 * the last entry. It passes the chosen device to Settings and only then attaches listeners that
 * forward later selections. The keyboard-size button opens a modal dialog in which a
 * LocalMidiInput listens to the selected input, and its OK button hands that device back to
 * Settings.
 */
package tordebex.settings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.sound.midi.MidiDevice;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import tordebex.control.Controller;

/**
 * GUI of the Settings Dialog
 * 
 */
public class SettingsGUI extends JPanel {
	private static final long serialVersionUID = -6191203592281530330L;
	/**
	 * The index of each combo box entry equals the index into inDevices or outDevices, and the
	 * listeners rely on that to map a selection back to its MidiDevice.Info.
	 */
	private JComboBox inPortsBox, outPortsBox;
	private MidiDevice.Info[] inDevices, outDevices;
	private final Controller controller;
	private final Settings settings;
	/**
	 * Assigned when the size dialog is built and set to null again by that dialog's OK button.
	 */
	private JDialog midiKeyboardSizeDialog;

	/**
	 * Create settings GUI
	 * 
	 * @param controller
	 * @param settings
	 */
	public SettingsGUI(Controller controller, Settings settings) {
		this.controller = controller;
		this.settings = settings;

		inDevices = settings.getMidiPorts(true);
		outDevices = settings.getMidiPorts(false);

		String[] desc;
		String[] inNames = new String[inDevices.length];
		for (int i = 0; i < inDevices.length; i++) {
			// A description with several comma-separated parts adds its last part in brackets, so
			// name "Port" with description "A, B" shows as "Port (B)". A one-part description
			// shows the name alone.
			desc = inDevices[i].getDescription().split(", ");
			if (desc.length > 1) {
				inNames[i] = inDevices[i].getName() + " (" + desc[desc.length - 1] + ")";
			} else {
				inNames[i] = inDevices[i].getName();
			}
		}

		String[] outNames = new String[outDevices.length];
		for (int i = 0; i < outDevices.length; i++) {
			desc = outDevices[i].getDescription().split(", ");
			if (desc.length > 1) {
				outNames[i] = outDevices[i].getName() + " (" + desc[desc.length - 1] + ")";
			} else {
				outNames[i] = outDevices[i].getName();
			}
		}

		// define layout
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// labels
		JLabel inPortsLabel = new JLabel("MIDI Keyboard");
		// box for selecting MIDI ports
		inPortsBox = new JComboBox(inNames);
		// search for saved device and set it
		int foundInDevice = getIndexByName(inDevices, settings.getMidiInputDevice());
		// A match passes the device to the one-argument handleMidiInputChange. The fallback takes
		// the last entry and uses the overload with false.
		if (foundInDevice != -1) {
			// update saved name
			settings.setActualMidiInputDevice(inNames[foundInDevice]);

			// Selecting before addItemListener means this preselection does not fire the listener,
			// so Settings receives the device only once.
			inPortsBox.setSelectedIndex(foundInDevice);
			// open device
			settings.handleMidiInputChange(inDevices[inPortsBox.getSelectedIndex()]);
		} else {
			// update saved name
			settings.setActualMidiInputDevice(inNames[inNames.length - 1]);

			inPortsBox.setSelectedIndex(inNames.length - 1);
			// open device
			settings.handleMidiInputChange(inDevices[inPortsBox.getSelectedIndex()], false);
		}
		inPortsBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Object comp = e.getSource();
				// A combo box fires DESELECTED for the old item and SELECTED for the new one, so
				// this filter gives one Settings call per change.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					MidiDevice.Info inDevice = inDevices[((JComboBox) comp).getSelectedIndex()];
					settings.handleMidiInputChange(inDevice);
				}
			}
		});

		JLabel outPortsLabel = new JLabel("MIDI Output");
		// box for selecting MIDI ports
		outPortsBox = new JComboBox(outNames);
		// search for saved device and set it
		int foundOutDevice = getIndexByName(outDevices, settings.getMidiOutputDevice());
		// Mirrors the input logic above: the saved output name or the last entry, and the same
		// pairing of overloads.
		if (foundOutDevice != -1) {
			// update saved name
			settings.setActualMidiOutputDevice(outNames[foundOutDevice]);

			outPortsBox.setSelectedIndex(foundOutDevice);
			// open device
			settings.handleMidiOutputChange(outDevices[outPortsBox.getSelectedIndex()]);
		} else {
			// update saved name
			settings.setActualMidiOutputDevice(outNames[outNames.length - 1]);

			outPortsBox.setSelectedIndex(outNames.length - 1);
			// open device
			settings.handleMidiOutputChange(outDevices[outPortsBox.getSelectedIndex()], false);
		}
		outPortsBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				Object comp = e.getSource();
				if (e.getStateChange() == ItemEvent.SELECTED) {
					MidiDevice.Info outDevice = outDevices[((JComboBox) comp).getSelectedIndex()];
					settings.handleMidiOutputChange(outDevice);
				}
			}
		});

		JButton refreshButton = new JButton("Refresh Devices");
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// refresh dialog content
				controller.createSettingsDialog(true);
			}
		});

		JButton setMidiKeyboardButton = new JButton("Set MIDI Keyboard Size");
		setMidiKeyboardButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setMidiKeyboardSize();
			}
		});

		// button panel, to keep buttons on same row
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(refreshButton);
		buttonPanel.add(setMidiKeyboardButton);

		// add rows to panel
		gbc.insets = new Insets(5, 5, 0, 5);
		// The label sits in the first column, and REMAINDER makes the combo box close the row.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.LINE_START;
		add(inPortsLabel, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(inPortsBox, gbc);

		gbc.insets = new Insets(0, 5, 0, 5);
		// RELATIVE makes the label the next-to-last cell, so the output box after it ends the
		// second row.
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		add(outPortsLabel, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(outPortsBox, gbc);

		// The button panel takes a full row and is centered, keeping both buttons together.
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(buttonPanel, gbc);
	}

	/**
	 * Open size MIDI Keyboard dialog
	 */
	private void setMidiKeyboardSize() {
		// dialog panel
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		// dialog
		midiKeyboardSizeDialog = new JDialog(controller.getSettingsDialog(),
				"Set size of your MIDI Keyboard", true);
		// labels
		JLabel firstKeyLabel = new JLabel("Press leftmost Key: ");
		// make label opaque so its background is painted
		firstKeyLabel.setOpaque(true);
		firstKeyLabel.setBackground((Color) UIManager.get("Slider.altTrackColor"));
		JLabel lastKeyLabel = new JLabel("Press rightmost Key: ");
		lastKeyLabel.setBackground((Color) UIManager.get("Slider.altTrackColor"));
		JLabel firstKeyValue = new JLabel("    ");
		JLabel lastKeyValue = new JLabel("    ");

		// OK button
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// close dialog
				midiKeyboardSizeDialog.setVisible(false);
				// After the dialog is hidden, the selected input is passed again to Settings
				// through the three-argument overload, with false and true.
				midiKeyboardSizeDialog = null;
				// open device and save settings
				MidiDevice.Info inDevice = inDevices[inPortsBox.getSelectedIndex()];
				settings.handleMidiInputChange(inDevice, false, true);
			}
		});

		// close old connection
		if (settings.getMidiInput() != null) {
			settings.getMidiInput().close();
		}
		// listen to currently selected device
		new LocalMidiInput(controller, inDevices[inPortsBox.getSelectedIndex()],
				midiKeyboardSizeDialog, panel, firstKeyLabel, firstKeyValue, lastKeyLabel,
				lastKeyValue);

		// The grid has two rows of label and value, with a 30-pixel gap before each value. Row 2
		// holds the OK button, which spans both columns.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.BOTH;
		panel.add(firstKeyLabel, constraints);

		constraints.gridx = 1;
		constraints.insets = new Insets(0, 30, 0, 0);
		panel.add(firstKeyValue, constraints);

		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridx = 0;
		constraints.gridy = 1;
		panel.add(lastKeyLabel, constraints);

		constraints.gridx = 1;
		constraints.insets = new Insets(0, 30, 0, 0);
		panel.add(lastKeyValue, constraints);

		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.weightx = 0.0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.gridwidth = 2;
		constraints.insets = new Insets(20, 0, 0, 0);
		panel.add(okButton, constraints);

		// add panel with layout
		midiKeyboardSizeDialog.add(panel);
		midiKeyboardSizeDialog.pack();
		midiKeyboardSizeDialog.setVisible(true);
	}

	/**
	 * Searches the index of a MIDI Device with the given name
	 * 
	 * @param midiDevice
	 *            Array of MIDI Device.Info
	 * @param midiDeviceName
	 *            Name of the MIDI Device to search
	 * 
	 * @return index of the device
	 */
	public int getIndexByName(MidiDevice.Info[] midiDevice, String midiDeviceName) {
		// use last entry as default
		if (midiDeviceName == null) {
			// A null name returns the last index, so with three devices the result is 2 and the
			// constructor preselects the last entry.
			return midiDevice.length - 1;
		}
		for (int i = 0; i < midiDevice.length; i++) {
			// Case-sensitive match on the raw device name, not the display name; the first
			// matching entry wins if names repeat.
			if (midiDeviceName.equals(midiDevice[i].getName())) {
				return i;
			}
		}
		// No match returns -1, which the constructor also resolves to the last entry.
		return -1;
	}
}
