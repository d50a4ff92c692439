package tordebex.midi;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

/**
 * the Object to send Messages to Java Midi
 */

public class MidiOutput implements Transmitter {

	private MidiDevice midiSequencer;
	private Receiver midiOut;

	/**
	 * Constructor, opens the given midiDevice
	 */

	public MidiOutput(MidiDevice.Info midiDevice) {
		try {
			midiSequencer = MidiSystem.getMidiDevice(midiDevice);
			midiSequencer.open();
		} catch (MidiUnavailableException e) {
			// If open fails, the later send methods do nothing, because they check isOpen.
			System.out.println("MIDI sequencer not available");
		}
		if (midiSequencer != null) {
			try {
				midiOut = midiSequencer.getReceiver();
				ShortMessage resetController = new ShortMessage();
				// reset all controllers on channel 0
				try {
					// Controller 121 is Reset All Controllers. The values are fixed and in range,
					// so the ignored exception does not occur.
					resetController.setMessage(ShortMessage.CONTROL_CHANGE, 0,
							121, 0);
				} catch (Exception e) {
				}
				// A timestamp of -1 means the message carries no time stamp.
				midiOut.send(resetController, -1);
				// set channel 0 to acoustic grand piano
				ShortMessage shortMessage = new ShortMessage();
				try {
					shortMessage.setMessage(ShortMessage.PROGRAM_CHANGE, 0, 0,
							0);
				} catch (InvalidMidiDataException e) {
				}
				midiOut.send(shortMessage, -1);
			} catch (MidiUnavailableException e) {
				System.out
						.println("cannot connect the MIDI sequencer to MidiOutput");
			}
		}

	}

	/**
	 * close the connections to the Synthesizer
	 */
	@Override
	public void close() {
		// Notes are silenced first, while the device is still open. allNotesOff sends nothing once
		// it is closed.
		allNotesOff();
		if (midiOut != null){
			midiOut.close();
		}
		if (midiSequencer != null && midiSequencer.isOpen()){
			midiSequencer.close();
		}
	}

	@Override
	public Receiver getReceiver() {
		return midiOut;
	}

	@Override
	public void setReceiver(Receiver receiver) {
		// Later messages go to the new receiver, but only while midiSequencer is open.
		midiOut = receiver;
	}

	/**
	 * stops all notes from every channel
	 */
	public void allNotesOff() {

		// Covers all 16 MIDI channels, 0 to 15. Controller 123 is All Notes Off.
		for (int i = 0; i < 16; i++) {
			// ShutUp Message
			ShortMessage noteoff = new ShortMessage();
			// try to set the message to noteoff for the assigned channel.
			try {
				noteoff.setMessage(ShortMessage.CONTROL_CHANGE, i, 123, 0);
			} catch (Exception e) {
			}
			// send the ShutUp Message to the Synthesizer if a
			// MidiDevice/Sequencer
			// was chosen.
			if (midiOut != null && midiSequencer != null
					&& midiSequencer.isOpen()) {
				midiOut.send(noteoff, -1);
			}
		}
	}

	/**
	 * stops all notes from a particular channel
	 */
	public void allNotesOff(int channel) {
		// ShutUp Message
		ShortMessage noteoff = new ShortMessage();
		// try to set the message to noteoff for the assigned channel.
		try {
			noteoff.setMessage(ShortMessage.CONTROL_CHANGE, channel, 123, 0);
		} catch (Exception e) {
		}
		// send the ShutUp Message to the Synthesizer if a MidiDevice/Sequencer
		// was chosen.
		if (midiOut != null && midiSequencer != null && midiSequencer.isOpen()) {
			midiOut.send(noteoff, -1);
		}
	}

	/**
	 * stops a particular note on a particular channel
	 */
	public void noteOff(ShortMessage midiMessage) {
		// ShutUp Message
		ShortMessage noteOff = new ShortMessage();
		// try to set the message to noteoff for the assigned channel.
		try {
			// Note off on the same channel and key as the given message, with velocity 0.
			noteOff.setMessage(ShortMessage.NOTE_OFF, midiMessage.getChannel(),
					midiMessage.getData1(), 0);
		} catch (Exception e) {
		}
		// send the ShutUp Message to the Synthesizer
		if (midiOut != null && midiSequencer != null && midiSequencer.isOpen()) {
			midiOut.send(noteOff, -1);
		}
	}

	/**
	 * sends a message directly to the Synthesizer
	 */
	public void send(MidiMessage midiMessage) {
		// Dropped silently when no device is open.
		if (midiOut != null && midiSequencer != null && midiSequencer.isOpen()) {
			midiOut.send(midiMessage, -1);
		}
	}
}
