package tordebex.midi;

import javax.sound.midi.MetaMessage;

/** Handles the beats per minute changes */
public class Bpm
{
    private long tick;
    private int bpm;

    /**
     * Creates a new Bpm object
     * 
     * @param metaMessage
     *            the metamessage
     * @param tick
     *            tick when the message is sent
     */
    public Bpm(MetaMessage metaMessage, long tick)
    {
        this.tick = tick;

        // Tempo data is a 24-bit big-endian count of microseconds per quarter note. Three bytes
        // are read.
        byte[] data = metaMessage.getData();
        long mpqn = 0;
        mpqn |= ((long) (data[0] & 0xFF)) << 16;
        mpqn |= ((long) (data[1] & 0xFF)) << 8;
        mpqn |= ((long) (data[2] & 0xFF));

        // A zero would divide by zero below. 500000 gives 120 bpm; 0 becomes 1 and gives 60000000.
        if (mpqn <= 0L)
        {
            mpqn = 1L;
        }

        this.bpm = Math.round(60000000.0f / mpqn);
    }

    /**
     * Gets the tick
     * 
     * @return the tick
     */
    public long getTick()
    {
        return this.tick;
    }

    /**
     * Gets the BPM
     * 
     * @return the bpm
     */
    public int getBpm()
    {
        return this.bpm;
    }
}
