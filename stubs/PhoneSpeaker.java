/*
 * MidiSystem gets the one shared Speaker through this provider, and every message sent to its
 * receiver ends in send.
 */
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/*
 * Stand-in for the phone's speaker, for machines with no sound device: its one device is a
 * Synthesizer that is its own Receiver and prints a line for each note-on it receives.
 * Chosen with -Djavax.sound.midi.Synthesizer=PhoneSpeaker.
 */
public final class PhoneSpeaker extends MidiDeviceProvider
{
    private static final MidiDevice.Info info = new MidiDevice.Info("PhoneSpeaker", "stand-in", "phone speaker", "1") {};
    private static final Speaker speaker = new Speaker();

    public MidiDevice.Info[] getDeviceInfo()
    {
        return new MidiDevice.Info[] { info };
    }

    public MidiDevice getDevice(MidiDevice.Info i)
    {
        if(i != info) throw new IllegalArgumentException();
        return speaker;
    }

    private static final class Speaker implements Synthesizer, Receiver
    {
        public void send(MidiMessage message, long timeStamp)
        {
            if(!(message instanceof ShortMessage)) return;
            ShortMessage m = (ShortMessage) message;
            // In MIDI a note-on with velocity 0 acts as a note-off, so it prints nothing.
            if(m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0)
                System.out.println("note " + m.getData1() + " channel " + m.getChannel());
        }

        public MidiDevice.Info getDeviceInfo() { return info; }
        public void open() {}
        public void close() {}
        /**
         * Reports open even before open is called, unlike Java's own devices, which start closed.
         */
        public boolean isOpen() { return true; }
        public long getMicrosecondPosition() { return -1; }
        public int getMaxReceivers() { return -1; }
        public int getMaxTransmitters() { return 0; }
        public Receiver getReceiver() { return this; }
        public java.util.List<Receiver> getReceivers() { return java.util.Collections.<Receiver>singletonList(this); }
        public Transmitter getTransmitter() { return null; }
        public java.util.List<Transmitter> getTransmitters() { return java.util.Collections.<Transmitter>emptyList(); }
        public int getMaxPolyphony() { return 0; }
        public long getLatency() { return 0; }
        public MidiChannel[] getChannels() { return new MidiChannel[0]; }
        public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
        public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
        public boolean loadInstrument(Instrument instrument) { return false; }
        public void unloadInstrument(Instrument instrument) {}
        public boolean remapInstrument(Instrument from, Instrument to) { return false; }
        public Soundbank getDefaultSoundbank() { return null; }
        public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
        public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
        public boolean loadAllInstruments(Soundbank soundbank) { return false; }
        public void unloadAllInstruments(Soundbank soundbank) {}
        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }
        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {}
    }
}
