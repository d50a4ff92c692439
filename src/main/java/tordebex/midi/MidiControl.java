package tordebex.midi;

import javax.sound.midi.MidiMessage;

/** Handles the MIDI control change events */
public class MidiControl implements Comparable<MidiControl>
{
    long tick;
    private MidiMessage midiMessage;

    /**
     * Creates a new MidiControl object
     * 
     * @param midiMessage
     *            the MidiMessage
     * @param tick
     *            the start tick
     */
    public MidiControl(MidiMessage midiMessage, long tick)
    {
        this.tick = tick;
        this.midiMessage = midiMessage;
    }

    /**
     * Orders by tick, earliest first. Equal ticks compare as 0.
     */
    public int compareTo(MidiControl midiControl)
    {
        return (int) (this.tick - midiControl.getTick());
    }

    public MidiMessage getMidiMessage()
    {
        return this.midiMessage;
    }

    public long getTick()
    {
        return this.tick;
    }
}
