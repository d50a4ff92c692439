/*
 * Swing panel holding a position slider over a 0–10000 range, four icon buttons and a timer label,
 * which turns mouse input into calls on the Controller. A left click moves the thumb, while a
 * right press and drag picks and moves the start or end marker and seeks the controller to it. The
 * start and end buttons drop a marker at the thumb, and rewind and fast-forward stay active only
 * while their buttons are held down. The marker setters keep start ≤ end in both the local fields
 * and PositionSliderUI, and setTime turns a MIDI tick and a tempo list into an mm:ss display, with
 * a countdown during the first seven beats.
 */
package tordebex.control;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

import tordebex.midi.Bpm;

/**
 * The SlidePanel is a JPanel used in TordeBex.
 * It creates the PositionSlider and Buttons and the connections between them.
 *
 */
public class SlidePanel extends JPanel implements ActionListener,
        MouseInputListener, ChangeListener {

    private static final long serialVersionUID = -2883433681228589162L;
    private JButton startplayButton, rewindButton, fastforwardButton,
            endplayButton;
    private JSlider posSlider;
    private PositionSliderUI posSliderUI;
    private JLabel timerLabel;
    private JPanel timerPanel;

    private Controller controller;
    private ClassLoader cl;

    /**
     * Set by a right press on the slider and cleared by a right release; mouseDragged moves
     * whichever marker is flagged, so at most one is expected to be true at a time.
     */
    private Boolean startMarkerClicked = false;
    private Boolean endMarkerClicked = false;
    /**
     * Play-mode flag from the controller, read on each rewind press and handed back on release; it
     * is null until the first rewind press.
     */
    private Boolean rewindPlayModeState;

    /**
     * Local copies of the marker values drawn by posSliderUI; the two setters below keep them
     * equal to the UI's values and keep start ≤ end.
     */
    private int sliderStartMarker;
    private int sliderEndMarker;

    public SlidePanel(Controller controller) {

        this.controller = controller;

        Border empty = new EmptyBorder(0, 0, 0, 0);
        // Class loader used to resolve every button icon, both the idle and the "_active" image,
        // from the classpath.
        cl = this.getClass().getClassLoader();


        /* Buttons */
        startplayButton = new JButton();
        rewindButton = new JButton();
        fastforwardButton = new JButton();
        endplayButton = new JButton();

        startplayButton.setContentAreaFilled(false);
        rewindButton.setContentAreaFilled(false);
        fastforwardButton.setContentAreaFilled(false);
        endplayButton.setContentAreaFilled(false);

        // Non-focusable buttons keep clicks from taking keyboard focus.
        startplayButton.setFocusable(false);
        rewindButton.setFocusable(false);
        fastforwardButton.setFocusable(false);
        endplayButton.setFocusable(false);

        startplayButton.setIcon(new ImageIcon(cl.getResource("icons/startplay.png")));
        rewindButton.setIcon(new ImageIcon(cl.getResource("icons/rewind.png")));
        fastforwardButton.setIcon(new ImageIcon(cl.getResource("icons/ff.png")));
        endplayButton.setIcon(new ImageIcon(cl.getResource("icons/endplay.png")));

        startplayButton.setBorder(empty);
        rewindButton.setBorder(empty);
        fastforwardButton.setBorder(empty);
        endplayButton.setBorder(empty);

        startplayButton.addActionListener(this);
        rewindButton.addActionListener(this);
        fastforwardButton.addActionListener(this);
        endplayButton.addActionListener(this);

        // Mouse listeners are needed as well as action listeners because rewind and fast-forward
        // act for as long as the button is held: press switches the mode on and release switches
        // it off.
        startplayButton.addMouseListener(this);
        rewindButton.addMouseListener(this);
        fastforwardButton.addMouseListener(this);
        endplayButton.addMouseListener(this);


        /* Label */
        timerPanel = new JPanel();
        timerLabel = new JLabel();
        timerLabel.setFont(new Font("Sans", Font.BOLD, 20));
        // The label is sized for the text "00:00" plus padding and then cleared, so the layout
        // keeps that room and does not shift when the time appears.
        timerLabel.setText("00:00");
        timerLabel.setPreferredSize(new Dimension(
                timerLabel.getPreferredSize().width + 6,
                timerLabel.getPreferredSize().height + 3));
        timerLabel.setText("");

        timerPanel.setLayout(new GridBagLayout());
        timerPanel.add(timerLabel, new GridBagConstraints());


        /* Slider */
        posSlider = new JSlider(JSlider.HORIZONTAL, 0, 10000, 0);
        posSliderUI = new PositionSliderUI();

        posSlider.setUI(posSliderUI);
        // Starts disabled, and the button and slider press handlers check isEnabled, so markers
        // and thumb stay fixed until something else enables the slider.
        posSlider.setEnabled(false);
        posSlider.addChangeListener(this);
        posSlider.addMouseListener(this);
        posSlider.addMouseMotionListener(this);
        // Must come after posSliderUI, timerLabel and controller are set, because the reset uses
        // all three.
        resetPosSlider();

        /* Design */
        setLayout(new GridBagLayout());


        GridBagConstraints gbc = new GridBagConstraints();
        gbc.ipady = 10;

        gbc.ipadx = 20; // left and rightspace
        // This weightx is replaced by 0.0 before the slider is added, so only the timer cell below
        // ends up with horizontal weight.
        gbc.weightx = 1.0;
        gbc.weighty = 1.0; // allows to grow in y moves the buttons when resized
        gbc.fill = GridBagConstraints.BOTH;
        // The slider spans all five columns of row 1 on row 0.
        gbc.gridwidth = 5;

        // Slider Panel
        gbc.gridx = 0;
        gbc.gridy = 0;

        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.CENTER;

        add(posSlider, gbc);

        // Button Panel
        gbc.gridwidth = 1;
        gbc.gridy = 1;

        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        add(rewindButton, gbc);

        gbc.gridx++;
        add(startplayButton, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        gbc.gridx++;
        // Only the timer cell has weightx 1.0, so it takes all extra width, and the rewind/start
        // pair and the end/fast-forward pair end up at opposite edges.
        gbc.weightx = 1.0;
        add(timerPanel, gbc);

        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx++;
        gbc.weightx = 0.0;
        add(endplayButton, gbc);

        gbc.gridx++;
        add(fastforwardButton, gbc);

    }

    @Override
    public void actionPerformed(ActionEvent e) {

        Object comp = e.getSource();


        if (comp instanceof JButton) {

            JButton b = (JButton) comp;

            // Sets the start marker at the thumb's value; if that lies past the end marker, the
            // setter pulls the end marker along.
            if (b == startplayButton && posSlider.isEnabled()) {
                setSliderStartMarker(posSlider.getValue());

            } else if (b == endplayButton && posSlider.isEnabled()) {
                setSliderEndMarker(posSlider.getValue());
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {

        Object comp = e.getSource();

        if (comp instanceof JButton) {

            JButton b = (JButton) comp;

            if (b == startplayButton) {
                startplayButton.setIcon(new ImageIcon(cl.getResource("icons/startplay_active.png")));

            } else if (b == rewindButton) {

                rewindButton.setIcon(new ImageIcon(cl.getResource("icons/rewind_active.png")));
                // Records whether play mode was on before rewinding, so that mouseReleased can
                // hand it back to the controller.
                rewindPlayModeState = controller.isPlayModeSet();
                controller.setRewind(true);

            } else if (b == fastforwardButton) {
                fastforwardButton.setIcon(new ImageIcon(cl.getResource("icons/ff_active.png")));
                controller.setFastForward(true);
            } else if (b == endplayButton) {
                endplayButton.setIcon(new ImageIcon(cl.getResource("icons/endplay_active.png")));
            }

        } else if (comp instanceof JSlider) {
            /**
             * --Left Click
             * moves the postion 
             */
            if (e.getButton() == MouseEvent.BUTTON1 && posSlider.isEnabled()) {

                // Left click jumps the thumb to the value under the pointer; setValue fires
                // stateChanged, which seeks the controller, and then the UI handles the press as a
                // track press.
                PositionSliderUI sliderUI = (PositionSliderUI) ((JSlider) comp).getUI();
                int pos = sliderUI.valueForXPosition(e.getX());
                ((JSlider) comp).setValue(pos);
                sliderUI.handlePressTrack(e);

                /**
                 * --Right Click
                 * moves the start- and endmarkers
                 * depending of the closer marker it distinguishes which
                 * marker is being used for moving
                 */
            } else if (e.getButton() == MouseEvent.BUTTON3 && posSlider.isEnabled()) {


                PositionSliderUI sliderUI = (PositionSliderUI) ((JSlider) comp).getUI();
                int pos = sliderUI.valueForXPosition(e.getX());


                int startMarkerDistance = Math.abs(sliderStartMarker - pos);
                int endMarkerDistance = Math.abs(sliderEndMarker - pos);
                // Tolerance is 2% of the maximum: 10000 / 100 × 2 = 200, so a click at 4150 with
                // the start marker at 4000 (distance 150) only selects the start marker.
                float tolerance = (((JSlider) comp).getMaximum() / 100f) * 2; // 2%
                int thumb = ((JSlider) comp).getValue();


                /*
                 * A click near a marker only selects that marker for dragging.
                 * Otherwise the marker to move is chosen from the click's
                 * position relative to the thumb and the markers.
                 */
                if (startMarkerDistance < tolerance) {
                    // In the near-marker cases nothing moves on the press itself; the marker only
                    // follows later drag events.
                    startMarkerClicked = true;
                } else if (endMarkerDistance < tolerance) {
                    endMarkerClicked = true;
                } else {

                    // Example with thumb 5000, start 2000 and end 8000: a click at 6000 is right
                    // of the thumb and the start is below the thumb, so the end marker is chosen;
                    // a click at 3000 is left of the thumb and the end is not below it, so the
                    // start marker is chosen.
                    if (thumb - pos < 0f) {
                        // click right of the thumb
                        if (sliderStartMarker >= thumb) {
                            if (pos > sliderEndMarker) {
                                endMarkerClicked = true;
                            } else {
                                startMarkerClicked = true;
                            }
                        } else {
                            endMarkerClicked = true;
                        }
                    } else {
                        // click left of or on the thumb
                        if (sliderEndMarker < thumb) {
                            if (pos <= sliderStartMarker) {
                                startMarkerClicked = true;
                            } else {
                                endMarkerClicked = true;
                            }
                        } else {
                            startMarkerClicked = true;
                        }
                    }

                    // The chosen marker jumps to the click and the controller seeks there; the
                    // start-marker setter may also push the end marker.
                    if (startMarkerClicked) {
                        setSliderStartMarker(pos);
                        controller.slideTo(pos);

                    } else {
                        if (endMarkerClicked) {
                            setSliderEndMarker(pos);
                            controller.slideTo(pos);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void mouseReleased(MouseEvent e) {

        Object comp = e.getSource();

        if (comp instanceof JButton) {

            JButton b = (JButton) comp;

            if (b == startplayButton) {
                startplayButton.setIcon(new ImageIcon(cl.getResource("icons/startplay.png")));

            } else if (b == rewindButton) {

                // Turns rewind off and passes back the play-mode state captured at press time.
                controller.setRewind(false, rewindPlayModeState);
                rewindButton.setIcon(new ImageIcon(cl.getResource("icons/rewind.png")));

            } else if (b == fastforwardButton) {
                controller.setFastForward(false);
                fastforwardButton.setIcon(new ImageIcon(cl.getResource("icons/ff.png")));
            } else if (b == endplayButton) {
                endplayButton.setIcon(new ImageIcon(cl.getResource("icons/endplay.png")));
            }
        } else if (comp instanceof JSlider) {

            // Marker moves during press and drag seek the controller to the marker, so releasing
            // the right button seeks back to the thumb's value before playing resumes.
            if (e.getButton() == MouseEvent.BUTTON3) {
                /*
                 * Releasing the right button resumes playing and
                 * deselects the markers
                 */
                controller.slideTo(posSlider.getValue());
                controller.resumePlaying();


                // Clearing both flags makes later drags, including left-button drags, leave the
                // markers alone.
                startMarkerClicked = false;
                endMarkerClicked = false;
            }
        }


    }

    @Override
    public void mouseDragged(MouseEvent e) {

        Object comp = e.getSource();

        if (comp instanceof JSlider) {

            /*
             * moves the marker selected by a right click
             */
            if (startMarkerClicked) {
                PositionSliderUI sliderUI = (PositionSliderUI) ((JSlider) comp).getUI();
                int pos = sliderUI.valueForXPosition(e.getX());
                setSliderStartMarker(pos);
                controller.slideTo(pos);

            } else if (endMarkerClicked) {
                PositionSliderUI sliderUI = (PositionSliderUI) ((JSlider) comp).getUI();
                int pos = sliderUI.valueForXPosition(e.getX());
                setSliderEndMarker(pos);
                controller.slideTo(pos);
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void stateChanged(ChangeEvent e) {

        Object comp = e.getSource();

        if (comp instanceof JSlider) {

            // Every value change, including ones made by setValue in code, is forwarded to the
            // controller with the slider itself.
            controller.slideTo((JSlider) comp);
        }

    }

    public void resetPosSlider() {
        // The start is set first, to 0, so neither setter has to push the other marker while the
        // full 0..maximum range is restored.
        setSliderStartMarker(0);
        setSliderEndMarker(posSlider.getMaximum());
        controller.slideTo(sliderStartMarker);
        // Since the slider already starts at 0, the controller is also moved explicitly, because
        // setValue may not fire a change event when the value stays the same.
        posSlider.setValue(0);
        timerLabel.setText("");
    }

    /**
     * Values are not clamped to the slider range; if the new end lies below the start, the start
     * is pulled down to it, so start 3000 with end set to 1000 leaves both at 1000.
     */
    private void setSliderEndMarker(int value) {
        posSliderUI.setEndMarker(value, posSlider);
        sliderEndMarker = value;

        if (sliderEndMarker < sliderStartMarker) {
            posSliderUI.setStartMarker(sliderEndMarker, posSlider);
            sliderStartMarker = sliderEndMarker;
        }
        posSlider.repaint();
    }

    /**
     * Mirror of setSliderEndMarker: a start beyond the end pushes the end up to the same value.
     */
    private void setSliderStartMarker(int value) {
        posSliderUI.setStartMarker(value, posSlider);
        sliderStartMarker = value;

        if (sliderStartMarker > sliderEndMarker) {
            posSliderUI.setEndMarker(sliderStartMarker, posSlider);
            sliderEndMarker = sliderStartMarker;
        }

        posSlider.repaint();
    }

    public int getSliderEndMarker() {
        return sliderEndMarker;
    }

    public int getSliderStartMarker() {
        return sliderStartMarker;
    }

    public JSlider getPositionSlider() {
        return posSlider;
    }

    /**
     * Ticks below 7 beats (tpb × 7) show a countdown; after that, those ticks are subtracted and
     * the remaining ticks are turned into seconds segment by segment, each segment timed at the
     * tempo of the entry where it begins.
     */
    public void setTime(LinkedList<Bpm> bpmList, long tick, int tpb) {

        if (tick >= tpb * 7) {
            tick -= tpb * 7;

            Boolean allDone = false;
            int i;
            float ticksPerSecond;
            float seconds = 0;


            // Example with tpb 480, 120 bpm at tick 0 and 60 bpm at tick 1920, and a shifted tick
            // of 2880: the first segment adds 1920 / 960 = 2 s, the loop ends, and the tail adds
            // (2880 − 1920) / 480 = 2 s, giving "00:04".
            for (i = 1; i < bpmList.size(); i++) {


                ticksPerSecond = (tpb * bpmList.get(i - 1).getBpm()) / 60f;

                if (tick < bpmList.get(i).getTick()) {

                    seconds += (tick - bpmList.get(i - 1).getTick()) / ticksPerSecond;

                    // Setting i to the list size ends the loop once the segment holding the tick
                    // has been counted.
                    i = bpmList.size();
                    allDone = true;

                } else {
                    seconds += (bpmList.get(i).getTick() - bpmList.get(i - 1).getTick()) / ticksPerSecond;
                }
            }

            // Reached when the tick lies at or past the last tempo change (or the list has a
            // single entry); getLast throws NoSuchElementException on an empty list.
            if (!allDone) {

                ticksPerSecond = (tpb * bpmList.getLast().getBpm()) / 60f;
                seconds += (tick - bpmList.getLast().getTick()) / ticksPerSecond;
            }

            // round seconds and compute
            int sec = Math.round(seconds) % 60;
            int min = (Math.round(seconds) - sec) / 60;

            NumberFormat n = NumberFormat.getIntegerInstance();
            n.setMinimumIntegerDigits(2);

            timerLabel.setText(n.format(min) + ":" + n.format(sec));

        } else {
            setTimeCountdown(tick, tpb);
        }
    }

    /**
     * The seven count-in beats are split into three equal parts: with tpb 480 each part is 1120
     * ticks, so ticks 0–1119 show "3...", 1120–2239 show "2..." and 2240–3359 show "1...".
     */
    private void setTimeCountdown(long tick, int tpb) {


        int allTicks = tpb * 7;
        float distance = allTicks / 3f;
        int wait = 3 - (int) Math.floor(tick / distance);

        timerLabel.setText(wait + "...");
    }

    public JLabel getTimerLabel() {
        return timerLabel;
    }
}
