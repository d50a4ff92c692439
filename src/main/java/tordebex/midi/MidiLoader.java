/*
 * Reads a Standard MIDI File into MidiTrack, Bpm and MidiTimer objects. The constructor parses the
 * sequence and hashes the file bytes to find or create its MidiSettings entry. Every event then
 * goes through either the format 0 handler, which groups notes by channel, or the format 1
 * handler, which groups them by track and channel; both end with cleanupTracks. Tempo events are
 * appended to bpmList, with a default when none exist. That list, the resolution and the stored
 * tempo factor configure the MidiTimer. A read error or another format sets failed, which
 * initFailed reports.
 */
package tordebex.midi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.LinkedList;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import tordebex.control.Controller;
import tordebex.control.MidiTimer;
import tordebex.control.SlidePanel;
import tordebex.settings.MidiSettings;
import tordebex.settings.MidiTrackSettings;
import tordebex.settings.Settings;

public class MidiLoader
{
    private Sequence sequence;

    private MidiTimer midiTimer;

    private LinkedList<MidiTrack> midiTracks;
    private LinkedList<Bpm> bpmList;

    /**
     * When true, midiTimer stays null, and after a read error midiTracks and bpmList do too.
     */
    private Boolean failed = false;
    private long ticks;
    private int tpb;
    private int midiFormat;
    private int midiSettingsIndex;

    /**
     * Loads the MIDI file
     * 
     * @param controller
     *            the Controller object
     * @param slidePanel
     *            the SlidePanel object
     * @param settings
     *            the Settings object
     * @param file
     *            File
     */
    public MidiLoader(Controller controller, SlidePanel slidePanel,
            Settings settings, File file)
    {
        String md5Checksum = "";

        try
        {
            this.sequence = MidiSystem.getSequence(file);
            // Any exception from parsing, reading the format or hashing marks the load as failed
            // and skips everything below.
            this.midiFormat = MidiSystem.getMidiFileFormat(file).getType();
            md5Checksum = this.getMD5Checksum(file);
        } catch (Exception e)
        {
            this.failed = true;
        }

        if (!this.failed)
        {
            // Only the hex MD5 of the content is passed, so the lookup does not depend on the file
            // path. A result of -1 is handled below.
            this.midiSettingsIndex = settings.lookupForFile(md5Checksum);

            Track[] tracks = this.sequence.getTracks();
            this.ticks = this.sequence.getTickLength();
            this.tpb = this.sequence.getResolution();
            // Created before the format handlers, since they append tempo changes to it while
            // scanning.
            this.bpmList = new LinkedList<Bpm>();

            if (this.midiFormat == 0)
            {
                this.handleMidiFormat0(tracks);
            }

            else if (this.midiFormat == 1)
            {
                this.handleMidiFormat1(tracks);
            }

            else
            {
                // Other formats, such as type 2, are rejected. The default tempo is still added
                // below, but no timer is built.
                this.failed = true;
            }

            // Without a Set Tempo event the file plays at the standard's 120 bpm (500000
            // microseconds per quarter note) from tick 0.
            if (this.bpmList.isEmpty())
            {
                try
                {
                    this.setTempoChange(new MetaMessage(0x51, new byte[] { 0x07,
                            (byte) 0xA1, 0x20 }, 3), 0);
                } catch (InvalidMidiDataException e)
                {
                    // Type 0x51 with three bytes is always valid.
                }
            }

            if (!this.failed)
            {
                // The first time this content is seen, a new settings entry is appended. One track
                // setting is added per remaining MidiTrack, in midiTracks order, using the name,
                // instrument and volume left by cleanupTracks.
                if (this.midiSettingsIndex == -1)
                {
                    this.midiSettingsIndex = settings
                            .addMidiSettings(new MidiSettings(md5Checksum, 0,
                                    100, false, false));
                    LinkedList<MidiTrackSettings> midiTrackSettings = settings
                            .getMidiSettings(this.midiSettingsIndex)
                            .getMidiTrackSettings();

                    for (MidiTrack m : this.midiTracks)
                    {
                        midiTrackSettings.add(new MidiTrackSettings(m.getName(),
                                m.getInstrument(), m.getVolume(), true, false));
                    }
                }
                // Calculate the beats per minute factor of the beats per minute
                // object
                float factor = settings.getMidiSettings()
                        .get(this.midiSettingsIndex).getBeatsPerMinuteFactor() / 100f;

                // Built only after the tempo list is complete, including any default entry.
                this.midiTimer = new MidiTimer(controller, slidePanel, this.bpmList,
                        this.tpb, factor);
            }
        }
    }

    /**
     * Removes the tracks without notes and sorts the remaining ones. Tracks
     * without a volume get a standard value of 63, and tracks without an
     * instrument (other than channel 10) get instrument 0.
     */
    private void cleanupTracks()
    {
        // Removing at i shifts the next track into slot i, so i is decremented to examine it. Kept
        // tracks have their events sorted.
        int i;
        for (i = 0; i < this.midiTracks.size(); i++)
        {
            if (this.midiTracks.get(i).getMidiNotes().size() == 0)
            {
                this.midiTracks.remove(i);
                i--;
            } else
            {
                this.midiTracks.get(i).sortElements();
            }
        }

        for (i = 0; i < this.midiTracks.size(); i++)
        {
            // -1 means setControlChange found no channel volume controller for this track.
            if (this.midiTracks.get(i).getVolume() == -1)
            {
                this.midiTracks.get(i).setVolume(63);
            }

            // 128 is outside the program range 0 to 127 and marks that no program change was
            // recorded. Channel index 9 keeps it.
            if (this.midiTracks.get(i).getInstrument() == 128 &&
                    this.midiTracks.get(i).getChannel() != 9)
            {
                this.midiTracks.get(i).setInstrument(0);
            }
        }
    }

    private byte[] createMD5Checksum(File file) throws Exception
    {
        // The file is digested in 1024-byte chunks. A read of 0 bytes adds nothing, and the loop
        // ends only when read returns -1.
        byte[] buffer = new byte[1024];
        InputStream is = new FileInputStream(file);
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        int i;
        do
        {
            i = is.read(buffer);

            if (i > 0)
            {
                md5.update(buffer, 0, i);
            }
        } while (i != -1);
        is.close();

        return md5.digest();
    }

    // Search for the next note message with the same note and channel
    private MidiNote createNote(MidiMessage midiMessage, long startTick, Track track, int pos)
    {
        // Scans forward for the first note-off or note-on with the same key and channel at any
        // velocity, so a re-struck key also ends the earlier note. Setting i to track.size() stops
        // at the first match. A note-on at tick 480 matched at 960 gives a note from 480 to 960.
        // With no match, or a match at the same tick, endTick equals startTick and null drops the
        // note.
        long endTick = startTick;

        for (int i = pos + 1; i < track.size(); i++)
        {
            MidiEvent midiEvent = track.get(i);
            MidiMessage message = midiEvent.getMessage();

            if (this.isEqualNote((ShortMessage) midiMessage, message))
            {
                endTick = midiEvent.getTick();

                i = track.size();
            }
        }

        if (startTick != endTick)
        {
            return new MidiNote(startTick, endTick, midiMessage);
        }

        return null;
    }

    /**
     * @return the bpmList
     */
    public LinkedList<Bpm> getBpmList()
    {
        return this.bpmList;
    }

    /**
     * @return the ticks
     */
    public long getEndTick()
    {
        return this.ticks;
    }

    private String getMD5Checksum(File file) throws Exception
    {
        byte[] md5 = this.createMD5Checksum(file);
        String result = "";

        for (int i = 0; i < md5.length; i++)
        {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading one,
            // zero-padding each byte. For example 0x0A becomes "10a" and then "0a", so the 16-byte
            // digest yields 32 characters.
            result += Integer.toString((md5[i] & 0xff) + 0x100, 16)
                    .substring(1);
        }
        return result;
    }

    /**
     * @return the midiTracks
     */
    public LinkedList<MidiTrack> getMidiTracks()
    {
        return this.midiTracks;
    }

    /**
     * @return the tpb
     */
    public int getTicksPerBeat()
    {
        return this.tpb;
    }

    // Handles the MIDI messages in case of MIDI format 0
    private void handleMidiFormat0(Track[] tracks)
    {
        // Sixteen tracks are created up front so a channel number is directly its list index.
        // Those left without notes are removed by cleanupTracks.
        this.midiTracks = new LinkedList<MidiTrack>();

        for (int i = 0; i < 16; i++)
        {
            this.midiTracks.add(new MidiTrack("Channel " + i, i));
        }

        for (Track t : tracks)
        {
            for (int i = 0; i < t.size(); i++)
            {
                MidiEvent midiEvent = t.get(i);
                MidiMessage mess = midiEvent.getMessage();
                int channel;
                MidiNote midiNote;

                // A note-on with velocity 0 fails isNoteOn and every later test, so it serves only
                // as a note end found by createNote. Track name events are ignored in this format.
                if (this.isNoteOn(mess))
                {
                    channel = ((ShortMessage) mess).getChannel();
                    midiNote = this.createNote(mess, midiEvent.getTick(), t, i);

                    if (midiNote != null)
                    {
                        this.midiTracks.get(channel).addMidiNote(midiNote);
                    }
                }

                else if (this.isInstrumentChange(mess))
                {
                    this.setInstrument(((ShortMessage) mess),
                            ((ShortMessage) mess).getChannel());
                }

                else if (this.isTempoChange(mess))
                {
                    this.setTempoChange(((MetaMessage) mess), midiEvent.getTick());
                }

                else if (this.isControlChange(mess))
                {
                    this.setControlChange(midiEvent.getTick(), mess,
                            ((ShortMessage) mess).getChannel());
                }
            }
        }
        this.cleanupTracks();
    }

    // Handles the MIDI messages in case of MIDI format 1
    private void handleMidiFormat1(Track[] tracks)
    {
        this.midiTracks = new LinkedList<MidiTrack>();

        // Counts the MidiTracks created across all file tracks and is the index the next one gets.
        int trackPos = 0;

        for (Track t : tracks)
        {
            MidiEvent midiEvent;
            MidiMessage mess;
            MidiNote midiNote;
            int channel;
            String name = null;

            // Marks where this file track's MidiTracks begin, so the name can be applied to all of
            // them after the scan.
            int trackStart = trackPos;

            // Maps a channel to its MidiTrack index for the current file track only, so one
            // channel used in two file tracks yields two MidiTracks. For example, channels 0 and 9
            // in the first track and channel 0 in the second give indices 0, 1 and 2.
            int translateChannels[] = new int[16];

            for (int i = 0; i < 16; i++)
            {
                translateChannels[i] = -1;
            }

            for (int j = 0; j < t.size(); j++)
            {
                midiEvent = t.get(j);
                mess = midiEvent.getMessage();

                if (this.isNoteOn(mess))
                {
                    channel = ((ShortMessage) mess).getChannel();

                    if (translateChannels[channel] == -1)
                    {
                        this.midiTracks.add(new MidiTrack(channel));
                        translateChannels[channel] = trackPos;
                        trackPos++;
                    }

                    midiNote = this.createNote(mess, midiEvent.getTick(), t, j);

                    if (midiNote != null)
                    {
                        this.midiTracks.get(translateChannels[channel])
                                .addMidiNote(midiNote);
                    }
                }

                else if (this.isInstrumentChange(mess))
                {
                    channel = ((ShortMessage) mess).getChannel();

                    if (translateChannels[channel] == -1)
                    {
                        this.midiTracks.add(new MidiTrack(channel));
                        translateChannels[channel] = trackPos;
                        trackPos++;
                    }

                    this.setInstrument(((ShortMessage) mess),
                            translateChannels[channel]);
                }

                else if (this.isTempoChange(mess))
                {
                    this.setTempoChange(((MetaMessage) mess), midiEvent.getTick());
                }

                else if (this.isTrackNameChange(mess))
                {
                    // Each name event overwrites the previous one, so the last name in the track
                    // wins. String(byte[]) decodes with the platform default charset.
                    name = new String(((MetaMessage) mess).getData());
                }

                else if (this.isControlChange(mess))
                {
                    channel = ((ShortMessage) mess).getChannel();

                    if (translateChannels[channel] == -1)
                    {
                        this.midiTracks.add(new MidiTrack(channel));
                        translateChannels[channel] = trackPos;
                        trackPos++;
                    }

                    this.setControlChange(midiEvent.getTick(), mess,
                            translateChannels[channel]);
                }
            }

            // Applied after the whole track is read, so a name event placed after the notes still
            // counts. A track without a name event passes null.
            for (int i = trackStart; i < trackPos; i++)
            {
                this.midiTracks.get(i).setTrackName(name);
            }
        }
        // Removing empty tracks waits until every file track is read, because translateChannels
        // indices point into the unpruned list.
        this.cleanupTracks();
    }

    /**
     * @return the failed
     */
    public Boolean initFailed()
    {
        return this.failed;
    }

    private Boolean isControlChange(MidiMessage mess)
    {
        if (mess instanceof ShortMessage)
        {
            ShortMessage sm = (ShortMessage) mess;

            if (sm.getCommand() == ShortMessage.CONTROL_CHANGE)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    // Checks whether 2 MIDI messages hold the same note and the same channel
    private Boolean isEqualNote(ShortMessage refMess, MidiMessage mess)
    {
        if (mess instanceof ShortMessage)
        {
            ShortMessage sm = (ShortMessage) mess;

            // Note-off or note-on, either with any velocity.
            if (refMess.getData1() == sm.getData1() &&
                    refMess.getChannel() == sm.getChannel() &&
                    (sm.getCommand() == ShortMessage.NOTE_OFF ||
                    sm.getCommand() == ShortMessage.NOTE_ON))
            {
                return true;
            }

            return false;
        }

        return false;
    }

    public int getMidiSettingsIndex()
    {
        return this.midiSettingsIndex;
    }

    private Boolean isInstrumentChange(MidiMessage mess)
    {
        if (mess instanceof ShortMessage)
        {
            ShortMessage sm = (ShortMessage) mess;

            if (sm.getCommand() == ShortMessage.PROGRAM_CHANGE)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    private Boolean isNoteOn(MidiMessage mess)
    {
        if (mess instanceof ShortMessage)
        {
            ShortMessage sm = (ShortMessage) mess;

            // Velocity 0 is excluded because the MIDI standard treats it as note-off.
            if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    private Boolean isTempoChange(MidiMessage mess)
    {
        if (mess instanceof MetaMessage)
        {
            MetaMessage mm = (MetaMessage) mess;

            // Meta type 81 is 0x51, Set Tempo.
            if (mm.getType() == 81)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    private Boolean isTrackNameChange(MidiMessage mess)
    {
        if (mess instanceof MetaMessage)
        {
            MetaMessage mm = (MetaMessage) mess;

            // Meta type 3 is the sequence or track name event.
            if (mm.getType() == 3)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    private void setControlChange(long time, MidiMessage mess, int trackPos)
    {
        // Controller 7 is channel volume. Only the first one sets the track volume, and none is
        // kept as a MidiControl. Every other controller is stored with its tick.
        if (((ShortMessage) mess).getData1() == 7)
        {
            if (this.midiTracks.get(trackPos).getVolume() == -1)
            {
                this.midiTracks.get(trackPos).setVolume(
                        ((ShortMessage) mess).getData2());
            }
        }

        else
        {
            this.midiTracks.get(trackPos).addMidiControl(
                    new MidiControl(mess, time));
        }
    }

    private void setInstrument(ShortMessage sm, int trackPos)
    {
        int instrument = sm.getData1();

        // Only the first program change applies, while the instrument still holds the 128 marker.
        if (this.midiTracks.get(trackPos).getInstrument() == 128)
        {
            this.midiTracks.get(trackPos).setInstrument(instrument);
        }
    }

    private void setTempoChange(MetaMessage mess, long time)
    {
        // Appended in scan order without sorting, so in format 1 the order follows the file
        // tracks.
        this.bpmList.add(new Bpm(mess, time));
    }

    /**
     * @return the midiTimer
     */
    public MidiTimer getMidiTimer()
    {
        // Null when loading failed.
        return this.midiTimer;
    }
}
