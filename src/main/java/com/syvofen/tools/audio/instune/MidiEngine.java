package com.syvofen.tools.audio.instune;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Voices InsTune lanes through the JDK's software synthesizer: live, step by
 * step, or rendered offline into a WAV file without any audio device.
 *
 * Lane t plays on MIDI channel t (skipping the drum channel); a drum lane plays
 * on the drum channel 9. Clip rows map to MIDI keys so that row
 * {@link Clip#MIDDLE_C} is C4 (60), moved by the lane's octave. Drum rows use
 * {@link #DRUM_KEYS} first (row 0 kick, 1 snare, 2 closed hat...).
 */
public final class MidiEngine {

    /** The 128 General MIDI program names, indexed by program number. */
    public static final String[] GM_NAMES = {
        "Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
        "Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
        "Celesta", "Glockenspiel", "Music Box", "Vibraphone",
        "Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
        "Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ",
        "Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
        "Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
        "Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics",
        "Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
        "Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
        "Violin", "Viola", "Cello", "Contrabass",
        "Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
        "String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
        "Choir Aahs", "Voice Oohs", "Synth Choir", "Orchestra Hit",
        "Trumpet", "Trombone", "Tuba", "Muted Trumpet",
        "French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
        "Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax",
        "Oboe", "English Horn", "Bassoon", "Clarinet",
        "Piccolo", "Flute", "Recorder", "Pan Flute",
        "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
        "Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
        "Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
        "Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
        "Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
        "FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
        "FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
        "Sitar", "Banjo", "Shamisen", "Koto",
        "Kalimba", "Bagpipe", "Fiddle", "Shanai",
        "Tinkle Bell", "Agogo", "Steel Drums", "Woodblock",
        "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
        "Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet",
        "Telephone Ring", "Helicopter", "Applause", "Gunshot",
    };

    /** One note on an absolute timeline (seconds), on a MIDI channel. */
    public record TimedNote(int channel, int pitch, double startSec, double durSec, int velocity) {}

    /** GM percussion keys for the first drum rows: kick, snare, closed/open hat, clap, crash, ride, toms. */
    private static final int[] DRUM_KEYS = {36, 38, 42, 46, 39, 49, 51, 45, 47, 48, 50, 37};
    private static final int DRUM_CHANNEL = 9;
    private static final int VELOCITY = 100;
    /** Defaults for the lanes Drums, Bass, Pad, Chords, Melody, FX. */
    private static final int[] DEFAULT_PROGRAMS = {0, 33, 89, 0, 80, 98};
    private static final AudioFormat RENDER_FORMAT = new AudioFormat(44100f, 16, 2, true, false);
    private static final File[] SOUNDFONT_DIRS = {
        new File("/usr/share/sounds/sf2"), new File("/usr/share/soundfonts"),
        new File("/usr/local/share/sounds/sf2"), new File("/usr/local/share/soundfonts"),
    };

    /** Per-lane instrument state; lanes past the 15 melodic channels are not voiced. */
    private final boolean[] drums = new boolean[15];
    private final int[] programs = new int[15];
    private final int[] octaves = new int[15];

    /** A soundbank file loaded over the built-in one, or null for the built-in bank. */
    private volatile Soundbank bank;
    private volatile File bankFile;

    private Synthesizer liveSynth;
    private Receiver live;
    /** Keys sounding on the live output, [channel][key]. */
    private boolean[][] liveHeld = new boolean[16][128];

    public MidiEngine() {
        drums[0] = true;
        for (int t = 1; t < DEFAULT_PROGRAMS.length; t++) programs[t] = DEFAULT_PROGRAMS[t];
        octaves[1] = -1;
    }

    // ── Lanes ────────────────────────────────────────────────────────────

    public boolean isDrums(int lane) { return drums[lane]; }

    public int getProgram(int lane) { return programs[lane]; }

    public int getOctave(int lane) { return octaves[lane]; }

    public void setDrumKit(int lane) {
        drums[lane] = true;
        sendProgram(lane);
    }

    public void setProgram(int lane, int program) {
        drums[lane] = false;
        programs[lane] = program;
        sendProgram(lane);
    }

    public void setOctave(int lane, int octave) {
        octaves[lane] = octave;
    }

    private static int channel(int lane, boolean drum) {
        return drum ? DRUM_CHANNEL : (lane < DRUM_CHANNEL ? lane : lane + 1);
    }

    /** MIDI key for a clip row on a lane, or -1 when it falls outside 0..127. */
    private int key(int lane, int row) {
        int k = drums[lane] && row < DRUM_KEYS.length ? DRUM_KEYS[row]
                : 60 + row - Clip.MIDDLE_C + (drums[lane] ? 0 : 12 * octaves[lane]);
        return k >= 0 && k < 128 ? k : -1;
    }

    private void sendProgram(int lane) {
        if (live != null) programChange(live, lane);
    }

    private void programChange(Receiver rx, int lane) {
        send(rx, ShortMessage.PROGRAM_CHANGE, channel(lane, drums[lane]), drums[lane] ? 0 : programs[lane], 0, -1);
    }

    private static void send(Receiver rx, int command, int channel, int data1, int data2, long micros) {
        try {
            rx.send(new ShortMessage(command, channel, data1, data2), micros);
        } catch (InvalidMidiDataException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Voice one sixteenth: every lane's clip at (bar, sub) attacks its notes;
     * a tied note whose key is already sounding is held; keys that don't go on
     * sounding are released. Returns the keys sounding after this step.
     */
    private boolean[][] step(Receiver rx, long micros, boolean[][] held,
                             int bar, int sub, int[][] arrangement, Clip[][] library) {
        boolean[][] next = new boolean[16][128];
        for (int t = 0; t < arrangement.length && t < library.length && t < drums.length; t++) {
            int v = bar < arrangement[t].length ? arrangement[t][bar] : -1;
            if (v < 0 || v >= library[t].length) continue;
            Clip clip = library[t][v];
            int ch = channel(t, drums[t]);
            for (int row = 0; row < Clip.PITCHES; row++) {
                int k = key(t, row);
                if (!clip.isOn(row, sub) || k < 0 || next[ch][k]) continue;
                next[ch][k] = true;
                if (clip.isTie(row, sub) && held[ch][k]) continue;
                if (held[ch][k]) send(rx, ShortMessage.NOTE_OFF, ch, k, 0, micros);
                send(rx, ShortMessage.NOTE_ON, ch, k, VELOCITY, micros);
            }
        }
        release(rx, micros, held, next);
        return next;
    }

    /** Note-off for every key in {@code held} that is not in {@code keep}. */
    private static void release(Receiver rx, long micros, boolean[][] held, boolean[][] keep) {
        for (int ch = 0; ch < 16; ch++)
            for (int k = 0; k < 128; k++)
                if (held[ch][k] && !keep[ch][k]) send(rx, ShortMessage.NOTE_OFF, ch, k, 0, micros);
    }

    // ── Live output ──────────────────────────────────────────────────────

    /** Open the default synthesizer on the machine's audio output; false when there is none. */
    public boolean openLive() {
        if (live != null) return true;
        try {
            liveSynth = MidiSystem.getSynthesizer();
            liveSynth.open();
            Soundbank b = bank;
            if (b != null) liveSynth.loadAllInstruments(b);
            live = liveSynth.getReceiver();
            for (int t = 0; t < drums.length; t++) programChange(live, t);
            return true;
        } catch (Exception e) {
            closeLive();
            return false;
        }
    }

    public void closeLive() {
        if (liveSynth != null) liveSynth.close();
        liveSynth = null;
        live = null;
        liveHeld = new boolean[16][128];
    }

    public void allNotesOff() {
        if (live == null) return;
        for (int ch = 0; ch < 16; ch++) send(live, ShortMessage.CONTROL_CHANGE, ch, 123, 0, -1);
        liveHeld = new boolean[16][128];
    }

    /** Sound one sixteenth of the arrangement now; ignored while live output is closed. */
    public void playStep(int bar, int sub, int[][] arrangement, Clip[][] library) {
        if (live == null) return;
        liveHeld = step(live, -1, liveHeld, bar, sub, arrangement, library);
    }

    /** Master volume 0..1 as channel volume on every channel. */
    public void setVolume(float volume) {
        if (live == null) return;
        int v = Math.round(Math.max(0f, Math.min(1f, volume)) * 127);
        for (int ch = 0; ch < 16; ch++) send(live, ShortMessage.CONTROL_CHANGE, ch, 7, v, -1);
    }

    // ── Offline rendering ────────────────────────────────────────────────

    /** Render the arrangement, up to its last placed bar, {@code plays} times through. */
    public void renderWav(int[][] arrangement, Clip[][] library, int bpm, int plays, File out) throws Exception {
        int bars = 1;
        for (int[] row : arrangement)
            for (int b = 0; b < row.length; b++) if (row[b] >= 0) bars = Math.max(bars, b + 1);
        final int songBars = bars;
        double stepSec = 15.0 / bpm;
        render(out, plays * songBars * 16 * stepSec, rx -> {
            boolean[][] held = new boolean[16][128];
            for (int p = 0; p < plays; p++)
                held = playBars(rx, held, arrangement, library, songBars, p * songBars * 16, stepSec);
            return held;
        });
    }

    /** Render {@code plays} passes of the project, each pass picked by the dynamic player. */
    public void renderDynamic(Project project, DynamicPlayer player, int bpm, int plays, File out) throws Exception {
        for (int t = 0; project.lanes != null && t < project.lanes.size() && t < drums.length; t++) {
            Project.Lane lane = project.lanes.get(t);
            if (lane.drums) setDrumKit(t); else setProgram(t, lane.program);
            setOctave(t, lane.octave);
        }
        double stepSec = 15.0 / bpm;
        render(out, plays * project.bars * 16 * stepSec, rx -> {
            boolean[][] held = new boolean[16][128];
            for (int p = 0; p < plays; p++) {
                held = playBars(rx, held, player.currentArrangement(), player.library(),
                        project.bars, p * project.bars * 16, stepSec);
                player.advance();
            }
            return held;
        });
    }

    private boolean[][] playBars(Receiver rx, boolean[][] held, int[][] arrangement, Clip[][] library,
                                 int bars, int firstStep, double stepSec) {
        for (int s = 0; s < bars * 16; s++)
            held = step(rx, micros((firstStep + s) * stepSec), held, s / 16, s % 16, arrangement, library);
        return held;
    }

    /** Render timed notes; {@code programsByChannel} sets each channel's GM program. */
    public void renderTimeline(List<TimedNote> notes, Map<Integer, Integer> programsByChannel, File out) throws Exception {
        double end = 0;
        for (TimedNote n : notes) end = Math.max(end, n.startSec() + n.durSec());
        render(out, end, rx -> {
            for (Map.Entry<Integer, Integer> e : programsByChannel.entrySet())
                send(rx, ShortMessage.PROGRAM_CHANGE, e.getKey(), e.getValue(), 0, -1);
            // Offs sort before ons at the same instant, so a repeated key is re-attacked, not cut.
            List<long[]> events = new ArrayList<>();
            for (TimedNote n : notes) {
                events.add(new long[] {micros(n.startSec()), 1, n.channel(), n.pitch(), n.velocity()});
                events.add(new long[] {micros(n.startSec() + n.durSec()), 0, n.channel(), n.pitch(), 0});
            }
            events.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
            for (long[] e : events)
                send(rx, e[1] == 1 ? ShortMessage.NOTE_ON : ShortMessage.NOTE_OFF,
                        (int) e[2], (int) e[3], (int) e[4], e[0]);
            return new boolean[16][128];
        });
    }

    private static long micros(double sec) {
        return Math.round(sec * 1_000_000);
    }

    /**
     * Open the soft synthesizer on an audio stream instead of a line, let
     * {@code score} queue its timestamped messages (returning the keys still
     * held), and write {@code seconds} of the stream to a WAV file.
     */
    private void render(File out, double seconds, java.util.function.Function<Receiver, boolean[][]> score)
            throws Exception {
        Synthesizer synth = MidiSystem.getSynthesizer();
        // AudioSynthesizer is not exported by java.desktop; the JVM runs with
        // --add-exports java.desktop/com.sun.media.sound=ALL-UNNAMED.
        AudioInputStream stream = (AudioInputStream) Class.forName("com.sun.media.sound.AudioSynthesizer")
                .getMethod("openStream", AudioFormat.class, Map.class)
                .invoke(synth, RENDER_FORMAT, null);
        try {
            Soundbank b = bank;
            if (b != null) synth.loadAllInstruments(b);
            Receiver rx = synth.getReceiver();
            for (int t = 0; t < drums.length; t++) programChange(rx, t);
            boolean[][] held = score.apply(rx);
            release(rx, micros(seconds), held, new boolean[16][128]);
            long frames = Math.round(seconds * RENDER_FORMAT.getFrameRate());
            AudioSystem.write(new AudioInputStream(stream, RENDER_FORMAT, frames), AudioFileFormat.Type.WAVE, out);
        } finally {
            synth.close();
        }
    }

    // ── Soundbanks ───────────────────────────────────────────────────────

    /** The SoundFont files installed in the usual system folders, symlinks resolved, no repeats. */
    public static List<File> listSystemSoundbanks() {
        Map<String, File> found = new LinkedHashMap<>();
        for (File dir : SOUNDFONT_DIRS) {
            File[] files = dir.listFiles((d, n) -> n.toLowerCase().matches(".*\\.(sf2|dls)"));
            if (files == null) continue;
            Arrays.sort(files);
            for (File f : files) {
                File c = canonical(f);
                if (c.isFile()) found.putIfAbsent(c.getPath(), c);
            }
        }
        return new ArrayList<>(found.values());
    }

    /** The system's default General MIDI SoundFont (Debian's default-GM.sf2), else the first found, else null. */
    public static File findSystemSoundbank() {
        for (File dir : SOUNDFONT_DIRS) {
            File def = new File(dir, "default-GM.sf2");
            if (def.isFile()) return canonical(def);
        }
        List<File> all = listSystemSoundbanks();
        return all.isEmpty() ? null : all.get(0);
    }

    private static File canonical(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f;
        }
    }

    /** Load a SoundFont/DLS file for all later output; false (bank unchanged) when it can't be read. */
    public boolean loadSoundbank(File f) {
        Soundbank b;
        try {
            b = MidiSystem.getSoundbank(f);
        } catch (InvalidMidiDataException | IOException e) {
            return false;
        }
        synchronized (this) {
            Synthesizer s = liveSynth;
            if (s != null) {
                if (bank != null) s.unloadAllInstruments(bank);
                s.loadAllInstruments(b);
            }
            bank = b;
            bankFile = f;
        }
        return true;
    }

    /** Go back to the JDK's own General MIDI bank. */
    public synchronized void useBuiltInSoundbank() {
        Synthesizer s = liveSynth;
        if (s != null && bank != null) {
            s.unloadAllInstruments(bank);
            s.loadAllInstruments(s.getDefaultSoundbank());
        }
        bank = null;
        bankFile = null;
    }

    /** "Built-in GM" for the JDK's bank, else the loaded file's name. */
    public String soundbankName() {
        File f = bankFile;
        return f == null ? "Built-in GM" : f.getName();
    }
}
