/*
 * Starts TordeBex through Program in a temporary home and checks it as a user would see it. It
 * captures the 3D view, sends mouse events to the canvas, saves settings and restarts in the same
 * home, and answers the dialog shown when the soundbank download fails. Each test keeps its
 * Program in the field so the @After method closes it. The settings test closes its first instance
 * itself and stores the second.
 */
package tordebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tordebex.Program.control;
import static tordebex.Program.dialog;
import static tordebex.Program.onEdt;
import static tordebex.Program.pixels;
import static tordebex.Program.waitFor;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The start, the soundbank check, the view and the settings kept.
 */
public class StartTest {
	/**
	 * JUnit builds a new StartTest for each test, so this starts as null every time.
	 */
	private Program program;

	@After
	public void close() throws Exception {
		// Still null when the Program constructor threw, since the assignment never happened.
		if (program != null)
			program.close();
	}

	@Test
	public void startsWithTheKeyboardDrawnAndKeysOutsideTheRangeFaded() throws Exception {
		program = new Program(Program.CONF + "firstKey = \"39\"\nlastKey = \"50\"\n");
		assertTrue(program.frame.isShowing());
		assertNotNull(program.controller.getGL());
		// button() fails the test on its own when no button's icon ends in icons/<name>.png, so
		// each lookup already proves the button exists.
		for (String icon : new String[] { "play", "pause", "stop", "repeat", "load", "settings", "onoff", "startplay",
				"rewind", "ff", "endplay" })
			assertNotNull(program.button(icon));

		// Camera centres on key 44: the keys there are white, the keys at the left edge faded.
		BufferedImage view = program.view();
		// Both counts use the bottom 40 rows; near white means all three channels above 240. The
		// first strip is 60 pixels wide around the centre, the second is the left tenth.
		int w = view.getWidth(), h = view.getHeight();
		assertTrue(pixels(view, w / 2 - 30, w / 2 + 30, h - 40, h, c -> c[0] > 240 && c[1] > 240 && c[2] > 240) > 100);
		assertEquals(0, pixels(view, 0, w / 10, h - 40, h, c -> c[0] > 240 && c[1] > 240 && c[2] > 240));
	}

	/** Sends the canvas a mouse event, as the window system hands it on. */
	private void mouse(int id, int x, int y) throws Exception {
		Component canvas = program.canvas();
		// A wheel event carries x as its wheel rotation, at the fixed point 300,200; other events
		// put x,y under a pressed left button.
		onEdt(() -> canvas.dispatchEvent(id == MouseEvent.MOUSE_WHEEL
				? new MouseWheelEvent(canvas, id, 0, 0, 300, 200, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, x)
				: new MouseEvent(canvas, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	public void dragPansOrTiltsAndTheWheelZooms() throws Exception {
		program = new Program(Program.CONF);
		float pan = program.controller.getCamera().getXPosition();
		float angle = program.controller.getSettings().getAngle();

		// Five sampling events and the deciding one do not move the camera, the next does.
		mouse(MouseEvent.MOUSE_PRESSED, 300, 200);
		// Each step moves 4 pixels right and 1 down, so x is 324 after the sixth while y stays
		// near the press.
		for (int i = 1; i <= 6; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, 300 + 4 * i, 201);
		assertEquals(pan, program.controller.getCamera().getXPosition(), 0.001f);
		// This drag is 44 pixels right of the press; the test expects the pan to grow by 2.0 and
		// the angle to stay.
		mouse(MouseEvent.MOUSE_DRAGGED, 344, 200);
		mouse(MouseEvent.MOUSE_RELEASED, 344, 200);
		assertEquals(pan + 2.0f, program.controller.getCamera().getXPosition(), 0.001f);
		assertEquals(angle, program.controller.getSettings().getAngle(), 0.001f);

		mouse(MouseEvent.MOUSE_PRESSED, 344, 200);
		// Here the drag runs 3 pixels down per step with x off by 1, ending 28 below the press;
		// only the angle may change.
		for (int i = 1; i <= 6; i++)
			mouse(MouseEvent.MOUSE_DRAGGED, 345, 200 + 3 * i);
		mouse(MouseEvent.MOUSE_DRAGGED, 345, 228);
		mouse(MouseEvent.MOUSE_RELEASED, 345, 228);
		assertEquals(angle + 3.0f, program.controller.getSettings().getAngle(), 0.001f);
		assertEquals(pan + 2.0f, program.controller.getCamera().getXPosition(), 0.001f);

		// A rotation of 2 must give 0.9 and then -80 must give 3.5; both are absolute values, so
		// they depend on the zoom a fresh home starts with.
		mouse(MouseEvent.MOUSE_WHEEL, 2, 0);
		assertEquals(0.9f, program.controller.getSettings().getZoomFactor(), 0.001f);
		mouse(MouseEvent.MOUSE_WHEEL, -80, 0);
		assertEquals(3.5f, program.controller.getSettings().getZoomFactor(), 0.001f);
	}

	@Test
	public void settingsSavedOnCloseComeBackOnTheNextStart() throws Exception {
		program = new Program(Program.CONF);
		// Set through the camera but read back through the settings after the restart.
		program.controller.getCamera().setAngle(45f);
		program.controller.getCamera().setZoomFactor(2f);
		onEdt(() -> program.frame.setSize(700, 500));
		// Settings learn the new width only after the resize event, so saving earlier could store
		// the old size.
		waitFor(() -> program.controller.getSettings().getWindowWidth() == 700, "the new size is seen");
		program.controller.getSettings().saveSettings();
		File home = program.home;
		program.close();

		// The same home means the same .TordeBex/app.conf is read.
		program = new Program(home);
		assertEquals(45f, program.controller.getSettings().getAngle(), 0.001f);
		assertEquals(2f, program.controller.getSettings().getZoomFactor(), 0.001f);
		assertEquals(700, program.frame.getWidth());
		assertEquals(500, program.frame.getHeight());
	}

	@Test
	public void aFailedSoundbankDownloadAsksAndNeverRemindsAgain() throws Exception {
		File audio = new File(System.getProperty("java.home"), "lib/audio");
		// Runs only when neither soundbank file is in the JRE's lib/audio.
		Assume.assumeFalse(new File(audio, "soundbank.gm").exists() || new File(audio, "soundbank-deluxe.gm").exists());
		File home = Program.home("");
		Program[] started = new Program[1];
		// The start runs on its own thread so this one can find and answer the dialog while the
		// start waits.
		Thread start = new Thread(() -> {
			try {
				started[0] = new Program(home);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions; on failure started[0] stays null.
				throw new RuntimeException(e);
			}
		});
		start.start();

		// No network here: the download fails and the dialog asks.
		JDialog question = dialog("Installation of Soundbank failed");
		onEdt(() -> control(question, JCheckBox.class, "Never remind me again").doClick());
		onEdt(() -> control(question, javax.swing.JButton.class, "OK").doClick());
		start.join(30000);
		program = started[0];
		program.controller.getSettings().saveSettings();
		// Ticking the box must leave the same downloadSoundbank line that CONF writes.
		assertTrue(program.conf().contains("downloadSoundbank = \"false\""));
		assertFalse(question.isShowing());
	}
}
