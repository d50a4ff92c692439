package tordebex.control;

import java.util.LinkedList;

import tordebex.midi.Bpm;
import tordebex.notes.Notes;

/**
 * A timer class, run an update for given SlidePanel and Controller
 * 
 * 
 */
public class MidiTimer implements Runnable
{
	private float bpm;
	private int bpmIndex = 0;
	private LinkedList<Bpm> bpmList;
	private Controller controller;
	private SlidePanel slidePanel;
	private float tps;
	private float bps;
	private int tpb;
	private long lastTime;
	private float viewTicks;
	private boolean running;
	private float elapsedTicks;
	private long stopTime;
	private float factor;
	private Notes notes;

	/**
	 * Create a Timer object
	 * 
	 * @param controller
	 * @param slidePanel
	 * @param bpmList
	 * @param tpb
	 * @param factor
	 */
	public MidiTimer(Controller controller, SlidePanel slidePanel,
			LinkedList<Bpm> bpmList, int tpb, float factor)
	{
		// The tempo factor scales every bpm read from the list, so 2 plays twice as fast and 0.5
		// half as fast.
		this.factor = factor;
		this.controller = controller;
		this.slidePanel = slidePanel;

		this.elapsedTicks = 0;
		this.notes = controller.getNotes();

		this.bpmList = bpmList; // bpm
		// bpmList must not be empty, and the run loop expects it sorted by tick. The first entry
		// gives the starting tempo.
		this.bpm = bpmList.get(0).getBpm(); // bpm
		this.tpb = tpb; // Ticks per quarternote (beat)
		// Example: bpm 120 and factor 1 give 2 beats per second; with tpb 480 that is 960 ticks
		// per second.
		this.bps = (factor * bpm / 60); // bpm * second/60 = bps
		this.tps = tpb * bps; // Ticks per second
		// elapsedTicks runs this far ahead of the sounding position. Notes and control messages
		// are fed elapsedTicks minus viewTicks.
		this.viewTicks = 7 * tpb; // look ahead by seven beats

		this.running = false;

	}

	public float getBeatsPerMinuteFactor()
	{
		return factor;
	}

	public long getElapsedTicks()
	{
		return (long) elapsedTicks;
	}

	public long getTicksPerBeat()
	{
		return Math.round(tpb);
	}

	/**
	 * Get the ticks per second
	 * 
	 * @return
	 */
	public long getTicksPerSecond()
	{
		return Math.round(tps);
	}

	/**
	 * Initialise the elapsedTicks, the lastTime, and the stopTime, and go back to the first tempo
	 */
	public void initTimer()
	{
		// stopTime is set as well, so a startTimer right after this adds a pause of about zero.
		this.lastTime = System.currentTimeMillis();
		this.stopTime = System.currentTimeMillis();
		this.elapsedTicks = 0;
		updateBpm();
	}

	/**
	 * Returns true if running
	 * 
	 * @return
	 */
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Run the timer
	 */
	public void run()
	{

		while (true)
		{
			// The loop never returns. An interrupt only cuts one sleep short and is swallowed.
			try
			{
				// sleep for 10 ms // accuracy
				// of this program just
				// about 100 x per sec
				Thread.sleep(10);
			}
			catch (Exception e)
			{
			}
			if (running)
			{
				long currentTime = System.currentTimeMillis();

				// Time is measured from lastTime rather than assumed to be 10 ms, so a late wakeup
				// still advances by the real time passed.
				float elapsedTime = (float) (currentTime - lastTime) / 1000;

				float advanceTicks = elapsedTime * this.tps; // ticks_to_advance
				// = seconds *
				// ticks/seconds (tps)
				for (int i = bpmIndex + 1; i < bpmList.size(); i++)
				{
					// A tempo change takes effect when the sounding tick (elapsed minus lookahead)
					// reaches it. The scan stops at the first entry not yet reached. The whole
					// interval is then advanced at the new rate.
					if (bpmList.get(i).getTick() <= (elapsedTicks - viewTicks))
					{
						this.bpmIndex = i;
						this.bpm = bpmList.get(i).getBpm();
						this.bps = (factor * bpm / 60); // bpm * second/60 =
																						// bps
						this.tps = tpb * bps; // Ticks per second
						elapsedTime = (float) (currentTime - lastTime) / 1000;
						advanceTicks = elapsedTime * this.tps;
					}
					else
					{
						// Stop search
						i = bpmList.size();
					}
				}

				elapsedTicks += advanceTicks;

				if (controller.isRepeatOn())
				{
					if (((elapsedTicks) > controller.sliderToTick(slidePanel
							.getSliderEndMarker()))
							|| ((elapsedTicks) < controller
									.sliderToTick(slidePanel
											.getSliderStartMarker())))
					{
						controller.stopNotes();
						controller.playNotes();
					}
				}

				// elapsedTicks is kept between 0 and the end tick plus the lookahead.
				if (elapsedTicks < 0)
				{
					elapsedTicks = 0;
				}
				else if (elapsedTicks > (controller.getMidiLoader().getEndTick() + viewTicks))
				{
					elapsedTicks = (controller.getMidiLoader().getEndTick() + viewTicks);
				}

				slidePanel.setTime(bpmList, Math.round(elapsedTicks),
						tpb);
				notes.setTick(Math.round(elapsedTicks - viewTicks), false);
				controller.updateControlMessages(Math.round(elapsedTicks
						- viewTicks));
				// Example: slider maximum 1000, end tick plus lookahead 10000 and elapsedTicks
				// 2500 give slider value 250.
				slidePanel
						.getPositionSlider()
						.setValue(
								Math.round((slidePanel.getPositionSlider()
										.getMaximum() * elapsedTicks)
										/ (controller.getMidiLoader().getEndTick() + viewTicks)));
				
				// lastTime only moves while running. startTimer shifts it by the pause so stopped
				// time is not counted.
				lastTime = currentTime;
			}

		}
	}

	/**
	 * Speed up (true) or slow down (false) the tempo factor by factor
	 * 
	 * @param seek
	 * @param factor
	 */
	public void seek(boolean seek, float factor)
	{
		if (seek)
		{
			this.factor *= factor;
		}
		else
		{
			this.factor /= factor;
		}
		// Resetting to the first tempo entry lets the run loop walk forward through the changes
		// again at the new factor.
		updateBpm();
	}

	/**
	 * Set the elapsed ticks
	 * 
	 * @param ticks
	 */
	public void setElapsedTicks(float ticks)
	{
		// The tempo scan only moves forward from bpmIndex, so a jump backwards restarts it from
		// the first entry.
		if (ticks < this.elapsedTicks)
		{
			updateBpm();
		}
		this.elapsedTicks = ticks;
	}

	/**
	 * Start the timer (after stop...)
	 */
	public void startTimer()
	{
		if (running == false)
		{
			long stopDuration = System.currentTimeMillis() - stopTime;
			lastTime += stopDuration;
			running = true;
		}
	}

	/**
	 * Stop the timer
	 */
	public void stopTimer()
	{
		if (running == true)
		{
			running = false;
			stopTime = System.currentTimeMillis();

		}
	}

	/**
	 * Reset the bpm to the first entry of the list and recompute the tick rate
	 */
	public void updateBpm()
	{
		this.bpmIndex = 0;
		this.bpm = bpmList.get(bpmIndex).getBpm();
		this.bps = (factor * bpm / 60); // bpm * second/60 = bps
		this.tps = tpb * bps; // Ticks per second
	}

	/**
	 * Set the tempo factor, reset the bpm to the first entry of the list and
	 * recompute the tick rate
	 */
	public void updateBpm(float factor)
	{
		this.bpmIndex = 0;
		this.factor = factor;
		this.bpm = bpmList.get(bpmIndex).getBpm();
		this.bps = (factor * bpm / 60); // bpm * second/60 = bps
		this.tps = tpb * bps; // Ticks per second
	}

}
