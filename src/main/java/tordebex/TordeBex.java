/*
 * Builds the main window: an OpenGL canvas with four-sample antialiasing, drawn by the
 * controller's GL core, and a control panel along the bottom. A drag on the canvas is first sorted
 * into horizontal or vertical from its first five movement samples. After that, it shifts the
 * camera's X position or changes its angle, and the mouse wheel changes zoom. Window size and
 * position are written into the controller's settings as they change, and on close the settings
 * are saved and MIDI notes are silenced.
 */
package tordebex;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.LinkedList;

import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.swing.JFrame;

import tordebex.control.ControlPanel;
import tordebex.control.Controller;

public class TordeBex extends JFrame implements WindowListener, ComponentListener {
	private static final long serialVersionUID = -1875366596758027498L;
	private Controller controller;
	private int mouseX, mouseY;
	/**
	 * Drag axis states: NOTSET until a drag has gathered enough samples, then fixed to one axis
	 * until the next press.
	 */
	private final int NOTSET = 0;
	private final int HORIZONTAL = 1;
	private final int VERTICAL = 2;
	private int direction = NOTSET;
	/**
	 * Per-drag axis samples, replaced on every mouse press, so a drag with no preceding press on
	 * the canvas would find it null.
	 */
	private LinkedList<Integer> directionList;
	int mouseButton;

	public TordeBex() {
		super("TordeBex");

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setLayout(new BorderLayout());

		// controller
		controller = new Controller(this);

		// glcapabilities for antialiasing
		GLCapabilities glc = new GLCapabilities();
		// Multisampling with four samples per pixel gives the antialiasing.
		glc.setSampleBuffers(true);
		glc.setNumSamples(4);

		// glcanvas
		GLCanvas glCanvas = new GLCanvas(glc);
		glCanvas.addGLEventListener(controller.getGLCore());

		// mouse listener
		glCanvas.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(final MouseEvent e) {
				int draggedX = e.getX();
				int draggedY = e.getY();

				// While the axis is unset, each drag event only records a sample and moves
				// nothing. The event after the fifth sample decides the axis, and that event
				// neither adds a sample nor moves the camera.
				if (direction == NOTSET) {
					if (directionList.size() == 5) {
						int hcounter = 0;
						for (final Integer i : directionList) {
							if (i == HORIZONTAL)
								hcounter++;
						}

						// Majority vote: 5 / 2.0 = 2.5 truncates to 2, so 3 or more horizontal
						// samples out of 5 give HORIZONTAL. For example, 3 horizontal and 2
						// vertical samples choose HORIZONTAL, while 2 and 3 choose VERTICAL.
						if (hcounter > (int) (directionList.size() / 2.0f)) {
							direction = HORIZONTAL;
						} else {
							direction = VERTICAL;
						}
					} else {
						// A step with equal X and Y distance counts as vertical.
						if (Math.abs(draggedX - mouseX) > Math.abs(draggedY
								- mouseY)) {
							directionList.add(HORIZONTAL);
						} else {
							directionList.add(VERTICAL);
						}
					}
				} else if (direction == HORIZONTAL) {
					// Each pixel of horizontal drag moves the camera X by 0.1, so 20 px to the
					// right adds 2.0.
					float oldX = controller.getCamera().getXPosition();
					int difference = e.getX() - mouseX;
					controller.getCamera().setXPosition(oldX + difference
							* 0.1f);
				} else {
					// The old angle is read from settings but the new one is written to the
					// camera. Each pixel adds 0.3, so a 10 px downward drag adds 3.0.
					float oldAngle = controller.getSettings().getAngle();
					int difference = e.getY() - mouseY;
					controller.getCamera().setAngle(oldAngle + difference
							* 0.3f);
				}
				// Storing the last position makes every delta relative to the previous event, and
				// this happens during sampling as well.
				mouseX = e.getX();
				mouseY = e.getY();
			}

			@Override
			public void mouseMoved(final MouseEvent e) {

			}

		});

		glCanvas.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(final MouseEvent e) {

			}

			@Override
			public void mouseEntered(final MouseEvent e) {
			}

			@Override
			public void mouseExited(final MouseEvent e) {
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				// Resetting here makes every press start a fresh axis decision.
				direction = NOTSET;
				directionList = new LinkedList<Integer>();
				mouseX = e.getX();
				mouseY = e.getY();
				if (e.getButton() == MouseEvent.BUTTON1) {
					mouseButton = MouseEvent.BUTTON1;
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					mouseButton = MouseEvent.BUTTON3;
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					mouseButton = -1;
				} else if (e.getButton() == MouseEvent.BUTTON3) {
					mouseButton = -1;
				}
				mouseX = e.getX();
				mouseY = e.getY();
			}

		});

		glCanvas.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(final MouseWheelEvent e) {
				// A wheel rotation of +1 lowers zoom by 1/20 = 0.05, and a negative rotation
				// raises it.
				controller.getCamera().setZoomFactor(
						controller.getSettings().getZoomFactor()
								- (e.getWheelRotation() / 20.0f));
			}
		});

		// adding components to window
		add(glCanvas, BorderLayout.CENTER);
		add(new ControlPanel(controller), BorderLayout.SOUTH);

		// listen for window events
		addWindowListener(this);
		addComponentListener(this);

		// setup window
		setSize(controller.getSettings().getWindowWidth(), controller
				.getSettings().getWindowHeight());
		setLocation(controller.getSettings().getWindowPosX(), controller
				.getSettings().getWindowPosY());
		setResizable(true);
		setVisible(true);
	}

	public void windowActivated(final WindowEvent we) {
	}

	public void windowClosed(final WindowEvent we) {
	}

	public void windowDeactivated(final WindowEvent we) {
	}

	public void windowDeiconified(final WindowEvent we) {
	}

	public void windowIconified(final WindowEvent we) {
	}

	public void windowOpened(final WindowEvent we) {
	}

	public void windowClosing(final WindowEvent we) {
		// Persist settings and turn off sounding notes before the frame's EXIT_ON_CLOSE ends the
		// program.
		controller.getSettings().saveSettings();
		if (controller.getSettings().getMidiOutput() != null) {
			controller.getSettings().getMidiOutput().allNotesOff();
		}
	}

	public void componentResized(final ComponentEvent e) {
		// Settings follow every resize, so the saved size is the last one seen.
		controller.getSettings().setWindowHeight(e.getComponent().getHeight());
		controller.getSettings().setWindowWidth(e.getComponent().getWidth());
	}

	public void componentMoved(final ComponentEvent e) {
		// When the window is at least as wide as its screen's bounds, X is stored as 0 instead of
		// its actual coordinate. Height and Y are handled the same way below.
		if (e.getComponent().getWidth() >= e.getComponent()
				.getGraphicsConfiguration().getBounds().getWidth()) {
			controller.getSettings().setWindowPosX(0);
		} else {
			controller.getSettings().setWindowPosX(e.getComponent().getX());
		}
		if (e.getComponent().getHeight() >= e.getComponent()
				.getGraphicsConfiguration().getBounds().getHeight()) {
			controller.getSettings().setWindowPosY(0);
		} else {
			controller.getSettings().setWindowPosY(e.getComponent().getY());
		}
	}

	public void componentShown(final ComponentEvent e) {
	}

	public void componentHidden(final ComponentEvent e) {
	}

	public static void main(final String[] args) {
		new TordeBex();
	}
}
