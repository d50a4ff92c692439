/*
 * Stand-in MIDI keyboard (stubs/, see README): these machines have no MIDI keyboard, so this
 * provider gives Java Sound one input device, "Stand-in keyboard", that plays what is typed on
 * the program's standard input. Each line "STATUS DATA1 DATA2" in decimal becomes one
 * ShortMessage: "144 60 100" presses middle C on the first channel, "128 60 0" releases it.
 */
package stubs.keyboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StandInKeyboardProvider extends MidiDeviceProvider {
	private static final MidiDevice.Info INFO = new MidiDevice.Info("Stand-in keyboard", "TordeBex stubs",
			"MIDI keyboard fed from standard input", "1.0") {
	};
	private static final Keyboard KEYBOARD = new Keyboard();

	@Override
	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { INFO };
	}

	@Override
	public MidiDevice getDevice(MidiDevice.Info info) {
		if (info != INFO)
			throw new IllegalArgumentException("not this provider's device: " + info);
		return KEYBOARD;
	}

	private static class Keyboard implements MidiDevice {
		private final List<Transmitter> transmitters = new CopyOnWriteArrayList<Transmitter>();
		private volatile boolean open;
		private Thread reader;

		public Info getDeviceInfo() {
			return INFO;
		}

		/** The first open starts one thread that reads standard input for as long as the program runs. */
		public synchronized void open() {
			open = true;
			if (reader == null) {
				reader = new Thread(this::readLines, "Stand-in keyboard");
				reader.setDaemon(true);
				reader.start();
			}
		}

		private void readLines() {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			try {
				while ((line = in.readLine()) != null) {
					String[] data = line.trim().split("\\s+");
					try {
						ShortMessage message = new ShortMessage(Integer.parseInt(data[0]), Integer.parseInt(data[1]),
								Integer.parseInt(data[2]));
						if (open)
							for (Transmitter transmitter : transmitters)
								if (transmitter.getReceiver() != null)
									transmitter.getReceiver().send(message, -1);
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException | InvalidMidiDataException e) {
						System.out.println("Stand-in keyboard: not \"STATUS DATA1 DATA2\": " + line);
					}
				}
			} catch (IOException e) {
			}
		}

		/** Closing the device closes its transmitters. */
		public void close() {
			open = false;
			for (Transmitter transmitter : transmitters)
				transmitter.close();
		}

		public boolean isOpen() {
			return open;
		}

		public long getMicrosecondPosition() {
			return -1;
		}

		public int getMaxReceivers() {
			return 0;
		}

		public int getMaxTransmitters() {
			return -1;
		}

		public Receiver getReceiver() throws MidiUnavailableException {
			throw new MidiUnavailableException("the stand-in keyboard has no receivers");
		}

		public List<Receiver> getReceivers() {
			return List.of();
		}

		public Transmitter getTransmitter() {
			Transmitter transmitter = new Transmitter() {
				private Receiver receiver;

				public void setReceiver(Receiver receiver) {
					this.receiver = receiver;
				}

				public Receiver getReceiver() {
					return receiver;
				}

				public void close() {
					transmitters.remove(this);
				}
			};
			transmitters.add(transmitter);
			return transmitter;
		}

		public List<Transmitter> getTransmitters() {
			return List.copyOf(transmitters);
		}
	}
}
