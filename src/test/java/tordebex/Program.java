package tordebex;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.midi.Transmitter;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import tordebex.control.Controller;
import tordebex.control.PositionSliderUI;
import tordebex.control.SlidePanel;
import tordebex.midi.MidiTrackGUI;

/**
 * Test helper: TordeBex started as main starts it, with a home of its own, and what a user does
 * to it: the mouse, the buttons, the file chooser and the keys of the MIDI keyboard. The output
 * sends to a recorder.
 */
public class Program {
	public static final String CONF = "downloadSoundbank = \"false\"\nmidiInput = \"Stand-in keyboard\"\n";

	public final File home;
	public final TordeBex frame;
	public final Controller controller;
	public final List<ShortMessage> sent = new ArrayList<ShortMessage>();

	public Program(String conf) throws Exception {
		this(home(conf));
	}

	public Program(File home) throws Exception {
		this.home = home;
		System.setProperty("user.home", home.getPath());
		frame = new TordeBex();
		Field field = TordeBex.class.getDeclaredField("controller");
		field.setAccessible(true);
		controller = (Controller) field.get(frame);
		waitFor(() -> controller.getPiano() != null, "GL init creates the piano");
		record();
	}

	public static File home(String conf) throws Exception {
		File home = Files.createTempDirectory("tordebex").toFile();
		new File(home, ".TordeBex").mkdir();
		Files.writeString(new File(home, ".TordeBex/app.conf").toPath(), conf);
		return home;
	}

	public String conf() throws Exception {
		return Files.readString(new File(home, ".TordeBex/app.conf").toPath());
	}

	/** Sends what reaches the MIDI output to the list sent. */
	public void record() {
		controller.getSettings().getMidiOutput().setReceiver(new Receiver() {
			public void send(MidiMessage message, long timeStamp) {
				synchronized (sent) {
					sent.add((ShortMessage) message);
				}
			}

			public void close() {
			}
		});
	}

	public int count(int command, int channel, int data1) {
		synchronized (sent) {
			return (int) sent.stream().filter(m -> m.getCommand() == command && m.getChannel() == channel
					&& m.getData1() == data1).count();
		}
	}

	public ShortMessage last(int command, int channel, int data1) {
		synchronized (sent) {
			for (int i = sent.size() - 1; i >= 0; i--) {
				ShortMessage m = sent.get(i);
				if (m.getCommand() == command && m.getChannel() == channel && m.getData1() == data1)
					return m;
			}
		}
		return null;
	}

	public void close() throws Exception {
		if (controller.getMidiLoader() != null)
			onEdt(() -> controller.stopNotes());
		controller.getSettings().getMidiInput().close();
		controller.getSettings().getMidiOutput().close();
		onEdt(() -> frame.dispose());
	}

	public static void waitFor(BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting until " + what);
			Thread.sleep(20);
		}
	}

	public static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/** Clicks a button whose action may open a modal dialog, without waiting for it. */
	public static void clickLater(AbstractButton button) {
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> List<T> find(Container container, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && test.test((T) c))
				found.add((T) c);
			if (c instanceof Container)
				found.addAll(find((Container) c, type, test));
		}
		return found;
	}

	public static <T extends Component> T findIn(Container container, Class<T> type, Predicate<T> test) {
		List<T> found = find(container, type, test);
		if (found.isEmpty())
			fail("no " + type.getSimpleName() + " found");
		return found.get(0);
	}

	/** A button of the control bar, by the name of its icon. */
	public JButton button(String icon) {
		return findIn(frame, JButton.class,
				b -> b.getIcon() != null && b.getIcon().toString().endsWith("icons/" + icon + ".png"));
	}

	/** What the timer label of the control bar shows. */
	public String time() {
		return findIn(frame, SlidePanel.class, p -> true).getTimerLabel().getText();
	}

	public JSlider slider() {
		return findIn(frame, JSlider.class, s -> true);
	}

	public Component canvas() {
		return ((javax.media.opengl.GLCanvas) findIn(frame, javax.media.opengl.GLCanvas.class, c -> true)).getCanvas();
	}

	public static JDialog dialog(String title) throws Exception {
		JDialog[] dialog = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					dialog[0] = (JDialog) w;
			return dialog[0] != null;
		}, "dialog \"" + title + "\" shows");
		return dialog[0];
	}

	/** Opens a file as a user does: Load (or Open File in the MIDI Loader), then the file chooser. */
	public void open(File file) throws Exception {
		List<JButton> openFile = new ArrayList<JButton>();
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && "MIDI Loader".equals(((JDialog) w).getTitle()))
				openFile.addAll(find(w, JButton.class, b -> "Open File".equals(b.getText())));
		clickLater(openFile.isEmpty() ? button("load") : openFile.get(0));
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Container && !find((Container) w, JFileChooser.class, c -> true).isEmpty())
					chooser[0] = find((Container) w, JFileChooser.class, c -> true).get(0);
			return chooser[0] != null;
		}, "the file chooser shows");
		onEdt(() -> {
			chooser[0].setSelectedFile(file);
			chooser[0].approveSelection();
		});
		onEdt(() -> {
		});
	}

	public Container midiLoader() throws Exception {
		return dialog("MIDI Loader");
	}

	public MidiTrackGUI row(int track) throws Exception {
		return find(midiLoader(), MidiTrackGUI.class, r -> true).get(track);
	}

	public static <T extends AbstractButton> T control(Container in, Class<T> type, String text) {
		return findIn(in, type, b -> text.equals(b.getText()));
	}

	/** The x of the position slider where it shows value. */
	public int sliderX(int value) {
		JSlider slider = slider();
		PositionSliderUI ui = (PositionSliderUI) slider.getUI();
		int x = 0;
		for (int i = 0; i < slider.getWidth(); i++)
			if (Math.abs(ui.valueForXPosition(i) - value) < Math.abs(ui.valueForXPosition(x) - value))
				x = i;
		return x;
	}

	/** Clicks the position slider where it shows value, with the given mouse button. */
	public void clickSlider(int value, int button) throws Exception {
		JSlider slider = slider();
		int x = sliderX(value);
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		int px = x;
		onEdt(() -> {
			slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mask, px,
					slider.getHeight() / 2, 1, false, button));
			slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, px,
					slider.getHeight() / 2, 1, false, button));
		});
	}

	/** Presses the left button on the position slider at x, drags it to toX and releases it there. */
	public void dragSlider(int x, int toX) throws Exception {
		JSlider slider = slider();
		int y = slider.getHeight() / 2;
		onEdt(() -> {
			slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, toX, y, 0, false, MouseEvent.NOBUTTON));
			slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, toX,
					y, 1, false, MouseEvent.BUTTON1));
		});
	}

	/** Plays a key of the MIDI keyboard: what the device hands its transmitters' receivers. */
	public static void press(int status, int data1, int data2) throws Exception {
		MidiDevice keyboard = null;
		for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
			if (info.getName().equals("Stand-in keyboard"))
				keyboard = MidiSystem.getMidiDevice(info);
		for (Transmitter transmitter : keyboard.getTransmitters())
			transmitter.getReceiver().send(new ShortMessage(status, data1, data2), -1);
	}

	/** What the screen shows of the 3D view, after a few frames. */
	public BufferedImage view() throws Exception {
		Thread.sleep(300);
		Point at = canvas().getLocationOnScreen();
		return new Robot().createScreenCapture(new Rectangle(at.x, at.y, canvas().getWidth(), canvas().getHeight()));
	}

	/** Counts the pixels of the image whose colour passes the test, rgb as 0xRRGGBB. */
	public static int pixels(BufferedImage image, int x0, int x1, int y0, int y1, Predicate<int[]> test) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++) {
				int rgb = image.getRGB(x, y);
				if (test.test(new int[] { (rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255 }))
					n++;
			}
		return n;
	}

	/**
	 * A MIDI file of the given format, resolution 480; each track is a list of events: {tick,
	 * status, data1, data2} for short messages, {tick, -bpm} for a tempo, and a String for the
	 * track's name.
	 */
	public static File midi(int format, Object[]... tracks) throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		for (Object[] events : tracks) {
			Track track = sequence.createTrack();
			for (Object event : events) {
				if (event instanceof String) {
					byte[] name = ((String) event).getBytes();
					track.add(new MidiEvent(new MetaMessage(3, name, name.length), 0));
				} else {
					int[] e = (int[]) event;
					if (e.length == 2) {
						int mpqn = 60000000 / -e[1];
						track.add(new MidiEvent(new MetaMessage(81,
								new byte[] { (byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn }, 3), e[0]));
					} else {
						track.add(new MidiEvent(new ShortMessage(e[1], e[2], e[3]), e[0]));
					}
				}
			}
		}
		File file = File.createTempFile("tordebex", ".mid");
		MidiSystem.write(sequence, format, file);
		return file;
	}

	/** The note-on and note-off events of one note. */
	public static int[][] note(int channel, int key, int start, int end) {
		return new int[][] { { start, 0x90 | channel, key, 100 }, { end, 0x80 | channel, key, 0 } };
	}

	public static Object[] track(Object... parts) {
		List<Object> events = new ArrayList<Object>();
		for (Object part : parts) {
			if (part instanceof int[][])
				events.addAll(List.of((Object[]) part));
			else
				events.add(part);
		}
		return events.toArray();
	}
}
