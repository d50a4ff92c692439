/*
 * Builds one Swing row for one MIDI track and keeps it in step with that track's stored
 * MidiTrackSettings. The constructor reads the initial Audio, Visual, instrument and volume from
 * the settings, found through the loader's settings index and this row's track index. Each
 * control's listener forwards user changes to the Controller, or, for the Keyboard button, to the
 * MidiLoaderGUI. The public setters change controls from outside; changes made through the
 * checkboxes and spinners fire the same listeners as a user edit, so the controller is told either
 * way.
 */
package tordebex.midi;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tordebex.control.Controller;
import tordebex.settings.Constants;
import tordebex.settings.MidiTrackSettings;
import tordebex.settings.Settings;

/**
 * One row of the MIDI Loader: the settings of one track, shown from and written to its stored
 * MidiTrackSettings.
 */
public class MidiTrackGUI extends JPanel {
	private static final long serialVersionUID = 3541876524170951302L;

	private MidiTrack midiTrack;
	private MidiTrackSettings midiTrackSettings;
	private JCheckBox checkBoxAudio;
	private JCheckBox checkBoxVisual;
	private JLabel colorLabel;
	private JSpinner spinnerInstrument;
	private JSpinner spinnerVolume;
	private JRadioButton radioKeyboard;

	public MidiTrackGUI(final Controller controller, Settings settings, final MidiTrack midiTrack, final int index,
			final MidiLoaderGUI midiLoaderGUI) {
		this.midiTrack = midiTrack;
		// The index must lie inside the list of track settings for the current file; List.get
		// throws IndexOutOfBoundsException otherwise.
		midiTrackSettings = settings
				.getMidiSettings(controller.getMidiLoader().getMidiSettingsIndex())
				.getMidiTrackSettings().get(index);

		JLabel nameLabel = new JLabel(midiTrack.getName());
		// The width is fixed at 160 pixels and the height stays what the label itself needs.
		nameLabel.setPreferredSize(new Dimension(160, nameLabel.getPreferredSize().height));
		JLabel channelLabel = new JLabel("Channel " + midiTrack.getChannel());

		checkBoxAudio = new JCheckBox("Audio", midiTrackSettings.isAudioOn());
		checkBoxAudio.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Only the controller is told here; unlike the volume listener, this one does not
				// write midiTrackSettings itself.
				controller.setAudio(index, checkBoxAudio.isSelected());
			}
		});

		// The colour is picked when Visual is first turned on and kept from then on.
		colorLabel = new JLabel("    ");
		checkBoxVisual = new JCheckBox("Visual", midiTrackSettings.isVisualOn());
		checkBoxVisual.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (checkBoxVisual.isSelected()) {
					// A colour the track already has is reused, so switching Visual off and on
					// keeps it; only at -1 does the loader GUI choose one for this index.
					int color = getColor();
					if (color == -1)
						color = midiLoaderGUI.getColor(index);
					controller.setVisual(index, true, color);
				} else {
					controller.setVisual(index, false);
				}
				// Runs after the controller call, so the swatch shows the colour and Visual state
				// as they stand after that call.
				showColor();
			}
		});
		// Makes the swatch match the stored Visual state and colour before the user touches
		// anything.
		showColor();

		// 128 stands for no instrument, as in MidiTrack.
		spinnerInstrument = new JSpinner(new SpinnerNumberModel(midiTrackSettings.getInstrument(), 0, 128, 1));
		spinnerInstrument.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// The track's channel goes along with the value; the instrument is not written to
				// midiTrackSettings in this row.
				controller.setInstrument(index,
						midiTrack.getChannel(), (Integer) spinnerInstrument.getValue());
			}
		});

		spinnerVolume = new JSpinner(new SpinnerNumberModel(midiTrackSettings.getVolume(), 0, 127, 1));
		spinnerVolume.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int volume = (Integer) spinnerVolume.getValue();
				// The stored settings are updated before the controller is called.
				midiTrackSettings.setVolume(volume);
				controller.setVolume(index, volume);
			}
		});

		// The button is put in no ButtonGroup here, so other rows' buttons are cleared only by
		// calls to unsetKeyboard.
		radioKeyboard = new JRadioButton("Keyboard");
		radioKeyboard.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				midiLoaderGUI.setKeyboardToTrack(index);
			}
		});

		setLayout(new FlowLayout(FlowLayout.LEFT));
		add(nameLabel);
		add(channelLabel);
		add(checkBoxAudio);
		add(checkBoxVisual);
		add(colorLabel);
		add(new JLabel("Instrument:"));
		add(spinnerInstrument);
		add(new JLabel("Volume:"));
		add(spinnerVolume);
		add(radioKeyboard);
	}

	/**
	 * The track's colour index, -1 while it has none.
	 */
	public int getColor() {
		return midiTrackSettings.getColor();
	}

	private void showColor() {
		int color = getColor();
		// The background is painted only while Visual is on and a colour exists; otherwise the
		// label stays transparent and shows nothing. Colour c takes COLOREND entries 3c to 3c+2,
		// so colour 1 gives the triple at indices 3, 4 and 5.
		colorLabel.setOpaque(checkBoxVisual.isSelected() && color != -1);
		if (color != -1)
			colorLabel.setBackground(new Color(Constants.COLOREND[color * 3], Constants.COLOREND[color * 3 + 1],
					Constants.COLOREND[color * 3 + 2]));
		// Opacity and background do not repaint the label themselves.
		colorLabel.repaint();
	}

	public void setKeyboard() {
		// setSelected does not fire the ActionListener, so this never calls back into
		// setKeyboardToTrack.
		radioKeyboard.setSelected(true);
	}

	public void unsetKeyboard() {
		radioKeyboard.setSelected(false);
	}

	public void changeInstrument(int instrument) {
		// If the value differs, the spinner's change listener fires and controller.setInstrument
		// runs as for a user edit.
		spinnerInstrument.setValue(instrument);
	}

	public void changeVolume(int volume) {
		spinnerVolume.setValue(volume);
	}

	/**
	 * Back to what a new file gets: the file's own instrument and volume, Audio on, Visual off.
	 */
	public void resetMidiTrackSettings() {
		// Each setSelected that changes the state fires the item listener, so the controller hears
		// Audio on and Visual off; turning Visual off leaves the stored colour as it is.
		checkBoxAudio.setSelected(true);
		checkBoxVisual.setSelected(false);
		spinnerInstrument.setValue(midiTrack.getInstrument());
		spinnerVolume.setValue(midiTrack.getVolume());
	}
}
