/*
 * Opens the chosen MIDI input device and registers itself as the receiver of that device's
 * transmitter. Every incoming message therefore reaches send, which passes each ShortMessage on to
 * the Controller. Failures are only printed and leave the fields null, which close tolerates;
 * close releases the transmitter before the device.
 */
package tordebex.midi;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

import tordebex.control.Controller;

/** Handles the MIDI messages from a connected MIDI keyboard */
public class MidiInput implements Receiver
{
    private MidiDevice midiKeyboard;

    private Controller controller;
    private Transmitter transmitter;

    /**
     * Initialise all objects for use
     * 
     * @param controller
     *            Controller
     * @param midiDevice
     *            the MIDI device to listen to
     */
    public MidiInput(Controller controller, MidiDevice.Info midiDevice)
    {
        this.controller = controller;

        try
        {
            this.midiKeyboard = MidiSystem.getMidiDevice(midiDevice);

            // The device is opened before its transmitter is requested. If getMidiDevice itself
            // throws, midiKeyboard stays null and the connection step is skipped.
            this.midiKeyboard.open();
        } catch (MidiUnavailableException e)
        {
            System.out.println("MIDI keyboard not available");
        }

        if (this.midiKeyboard != null)
        {
            try
            {
                this.transmitter = this.midiKeyboard.getTransmitter();
                this.transmitter.setReceiver(this);
            } catch (MidiUnavailableException e)
            {
                System.out
                        .println("cannot connect the MIDI keyboard to the MidiKeyboardHandler");
            }
        }
    }

    public void close()
    {
        if (this.transmitter != null)
        {
            this.transmitter.close();
        }
        if (this.midiKeyboard != null)
        {
            this.midiKeyboard.close();
        }
    }

    public void send(MidiMessage midiMessage, long time_stamp)
    {
        // Meta and system exclusive messages are dropped; only ShortMessage instances, such as
        // note and control events, reach the Controller.
        if (midiMessage instanceof ShortMessage)
        {
            this.controller.send((ShortMessage) midiMessage);
        }
    }
}
