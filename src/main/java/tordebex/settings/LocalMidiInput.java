/*
 * Receives MIDI from a chosen device while a settings dialog is open, so the user can set the
 * playable key range by playing it. Note-on messages with a velocity above 0 alternate between
 * setting the first key and the last key. Each one writes the key index into the settings and its
 * label, then moves the highlight to the label expected next.
 */
package tordebex.settings;

import java.awt.Color;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import tordebex.control.Controller;
import tordebex.midi.MidiInput;

class LocalMidiInput extends MidiInput {
	private JLabel firstKeyLabel;
	private JLabel lastKeyLabel;
	private JLabel firstKeyValue;
	private JLabel lastKeyValue;
	private int incomingEvent = 0;
	private JPanel panel;
	private JDialog dialog;
	private Controller controller;

	public LocalMidiInput(Controller controller, MidiDevice.Info midiDevice, JDialog dialog, JPanel panel,
			JLabel firstKeyLabel, JLabel firstKeyValue, JLabel lastKeyLabel, JLabel lastKeyValue){
		super(controller, midiDevice);
		this.controller = controller;
		this.panel = panel;
		this.dialog = dialog;
		this.firstKeyLabel = firstKeyLabel;
		this.lastKeyLabel = lastKeyLabel;
		this.firstKeyValue = firstKeyValue;
		this.lastKeyValue = lastKeyValue;
	}
	
	@Override
	public void send(MidiMessage message, long timeStamp) {
		if(message instanceof ShortMessage){
			ShortMessage m = (ShortMessage) message;
			// Note-on with velocity 0 is a release by MIDI convention and is ignored here, as are
			// all other commands.
			if(m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0){
				if(incomingEvent == 0){
					lastKeyLabel.setBackground((Color) UIManager.get("Slider.altTrackColor"));
					lastKeyLabel.setOpaque(true);
					// Subtracting 21 maps MIDI notes to key indices: note 21 is key 0 and note 108
					// is key 87.
					firstKeyValue.setText(Integer.toString(m.getData1()-21));
					controller.getSettings().setFirstKey(m.getData1()-21);
					firstKeyLabel.setOpaque(false);
				}
				else{
					firstKeyLabel.setBackground((Color) UIManager.get("Slider.altTrackColor"));
					firstKeyLabel.setOpaque(true);
					lastKeyValue.setText(Integer.toString(m.getData1()-21));
					controller.getSettings().setLastKey(m.getData1()-21);
					lastKeyLabel.setOpaque(false);
				}
				panel.revalidate();
				dialog.repaint();
				// Toggles between 0 and 1, so the third note played sets the first key again.
				incomingEvent = (incomingEvent + 1) % 2;
			}
		}
	}
}
