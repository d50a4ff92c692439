/*
 * Supplies the bottom toolbar: seven icon-only buttons and the slide panel in a single row. Button
 * clicks are forwarded to the controller for playback, repeat, the MIDI loader and settings
 * windows, and exit. Icons swap between a normal and an "_active" image to show state. Stop, pause
 * and on/off swap momentarily on left press and release, while repeat, load and settings swap on
 * each click. The public reset methods let other code return icons to their idle look. At
 * construction the panel registers itself and its slide panel with the controller.
 */
package tordebex.control;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ControlPanel extends JPanel implements ActionListener,
		MouseListener {
	private static final long serialVersionUID = -2122319809085500512L;
	private JButton onoffButton;
	private JButton playButton;
	private JButton stopButton;
	private JButton pauseButton;
	private JButton loadButton;
	private JButton repeatButton;
	private JButton settingsButton;
	private SlidePanel slidePanel;
	private Controller controller;
	/**
	 * Loads every icon from the classpath under icons/, so each named image must be present there.
	 */
	private ClassLoader cl;

	public ControlPanel(final Controller controller) {
		this.controller = controller;
		// slide panel
		slidePanel = new SlidePanel(controller);

		// register this in controller
		controller.registerControlPanel(this);
		// Both panels are registered with the controller before any buttons or layout are built.
		controller.registerSlidePanel(slidePanel);

		// empty border
		final Border empty = new EmptyBorder(0, 0, 0, 0);

		// resource loader
		cl = this.getClass().getClassLoader();

		// create buttons with icons
		onoffButton = new JButton();
		playButton = new JButton();
		stopButton = new JButton();
		pauseButton = new JButton();
		repeatButton = new JButton();
		loadButton = new JButton();
		settingsButton = new JButton();
		// No fill and an empty border leave only the icon visible, and making the buttons
		// non-focusable keeps clicks from taking keyboard focus.
		onoffButton.setContentAreaFilled(false);
		playButton.setContentAreaFilled(false);
		stopButton.setContentAreaFilled(false);
		pauseButton.setContentAreaFilled(false);
		repeatButton.setContentAreaFilled(false);
		loadButton.setContentAreaFilled(false);
		settingsButton.setContentAreaFilled(false);
		onoffButton.setIcon(new ImageIcon(cl.getResource("icons/onoff.png")));
		playButton.setIcon(new ImageIcon(cl.getResource("icons/play.png")));
		stopButton.setIcon(new ImageIcon(cl.getResource("icons/stop.png")));
		pauseButton.setIcon(new ImageIcon(cl.getResource("icons/pause.png")));
		repeatButton.setIcon(new ImageIcon(cl.getResource("icons/repeat.png")));
		loadButton.setIcon(new ImageIcon(cl.getResource("icons/load.png")));
		settingsButton.setIcon(new ImageIcon(cl
				.getResource("icons/settings.png")));
		onoffButton.setBorder(empty);
		playButton.setBorder(empty);
		stopButton.setBorder(empty);
		pauseButton.setBorder(empty);
		repeatButton.setBorder(empty);
		loadButton.setBorder(empty);
		settingsButton.setBorder(empty);
		onoffButton.setFocusable(false);
		playButton.setFocusable(false);
		stopButton.setFocusable(false);
		pauseButton.setFocusable(false);
		repeatButton.setFocusable(false);
		loadButton.setFocusable(false);
		settingsButton.setFocusable(false);
		// Each button feeds two listeners: actionPerformed runs the command, and the mouse
		// listener gives pressed-icon feedback.
		onoffButton.addActionListener(this);
		playButton.addActionListener(this);
		pauseButton.addActionListener(this);
		stopButton.addActionListener(this);
		repeatButton.addActionListener(this);
		loadButton.addActionListener(this);
		settingsButton.addActionListener(this);
		onoffButton.addMouseListener(this);
		playButton.addMouseListener(this);
		pauseButton.addMouseListener(this);
		stopButton.addMouseListener(this);
		repeatButton.addMouseListener(this);
		loadButton.addMouseListener(this);
		settingsButton.addMouseListener(this);

		// create layout
		setLayout(new GridBagLayout());
		// One row with weightx 0.2 per button and 1.0 for the slide panel, a total of 7 × 0.2 +
		// 1.0 = 2.4. Extra width therefore goes about 42% (1/2.4) to the slide panel and about 8%
		// (0.2/2.4) to each button.
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weighty = 1.0f;
		gbc.weightx = 0.2f;
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(playButton, gbc);
		gbc.gridx = 1;
		add(pauseButton, gbc);
		gbc.gridx = 2;
		add(stopButton, gbc);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridx = 3;
		gbc.weightx = 1.0f;
		add(slidePanel, gbc);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 4;
		gbc.weightx = 0.2f;
		add(repeatButton, gbc);
		gbc.gridx = 5;
		add(loadButton, gbc);
		gbc.gridx = 6;
		add(settingsButton, gbc);
		gbc.gridx = 7;
		add(onoffButton, gbc);

	}

	/**
	 * Puts the load button back to its idle icon without going through the controller.
	 */
	public void midiLoaderGUIClosed() {
		loadButton.setIcon(new ImageIcon(cl.getResource("icons/load.png")));
	}

	public void settingsGUIClosed() {
		settingsButton.setIcon(new ImageIcon(cl
				.getResource("icons/settings.png")));
	}

	/**
	 * Puts the repeat button back to its idle icon without changing the controller's repeat flag.
	 */
	public void repeatAborted() {
		repeatButton.setIcon(new ImageIcon(cl.getResource("icons/repeat.png")));
	}

	public void playStopped() {
		playButton.setIcon(new ImageIcon(cl.getResource("icons/play.png")));
	}

	public void playStarted() {
		playButton
				.setIcon(new ImageIcon(cl.getResource("icons/play_active.png")));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Object comp = e.getSource();
		if (comp instanceof JButton) {
			final JButton b = (JButton) comp;
			// Runs the same shutdown steps as closing the window, then exits with status 0.
			if (b == onoffButton) {
				controller.getSettings().saveSettings();
				if (controller.getSettings().getMidiOutput() != null) {
					controller.getSettings().getMidiOutput().allNotesOff();
				}
				System.exit(0);
			} else if (b == playButton) {
				// With no loader present, play first shows the active play icon. It then rewrites
				// the event's source to the load button and re-enters this method to run the load
				// branch, and it calls playNotes straight after that branch returns.
				if (controller.getMidiLoader() != null) {
					controller.playNotes();
				} else {
					playStarted();
					e.setSource(loadButton);
					actionPerformed(e);
					controller.playNotes();
				}
			} else if (b == pauseButton) {
				controller.pauseNotes();
			} else if (b == stopButton) {
				controller.stopNotes();
			} else if (b == repeatButton) {
				// The icon is chosen from the repeat state before the toggle, and then the flag is
				// flipped.
				if (controller.isRepeatOn()) {
					repeatButton.setIcon(new ImageIcon(cl
							.getResource("icons/repeat.png")));
					controller.setRepeatOn(false);
				} else {
					repeatButton.setIcon(new ImageIcon(cl
							.getResource("icons/repeat_active.png")));
					controller.setRepeatOn(true);
				}
			} else if (b == loadButton) {
				// load midi file
				if (controller.isMidiLoaderOn()) {
					loadButton.setIcon(new ImageIcon(cl
							.getResource("icons/load.png")));
					controller.handleMidiLoader();
				} else {
					loadButton.setIcon(new ImageIcon(cl
							.getResource("icons/load_active.png")));
					controller.handleMidiLoader();
				}
			} else if (b == settingsButton) {
				if (controller.isSettingsOn()) {
					settingsButton.setIcon(new ImageIcon(cl
							.getResource("icons/settings.png")));
					controller.handleSettings();
				} else {
					settingsButton.setIcon(new ImageIcon(cl
							.getResource("icons/settings_active.png")));
					controller.handleSettings();
				}
			}
		}
	}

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
		final Object comp = e.getSource();
		// Only a left-button press on on/off, stop or pause shows an active icon, and
		// mouseReleased restores the idle one.
		if (comp instanceof JButton && e.getButton() == MouseEvent.BUTTON1) {
			final JButton b = (JButton) comp;
			if (b == onoffButton) {
				onoffButton.setIcon(new ImageIcon(cl
						.getResource("icons/onoff_active.png")));
			} else if (b == stopButton) {
				stopButton.setIcon(new ImageIcon(cl
						.getResource("icons/stop_active.png")));
			} else if (b == pauseButton) {
				pauseButton.setIcon(new ImageIcon(cl
						.getResource("icons/pause_active.png")));
			}
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		final Object comp = e.getSource();
		if (comp instanceof JButton && e.getButton() == MouseEvent.BUTTON1) {
			final JButton b = (JButton) comp;
			if (b == onoffButton) {
				onoffButton
						.setIcon(new ImageIcon(cl.getResource("icons/onoff.png")));
			} else if (b == stopButton) {
				stopButton
						.setIcon(new ImageIcon(cl.getResource("icons/stop.png")));
			} else if (b == pauseButton) {
				pauseButton
						.setIcon(new ImageIcon(cl.getResource("icons/pause.png")));
			}
		}
	}
}
