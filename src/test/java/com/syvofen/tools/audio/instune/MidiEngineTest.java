/*
 * Checks the InsTune music tool from input through to rendered output. The demo and ABC tunes are
 * rendered to WAV files and measured for length and loudness, and a Project is saved and loaded.
 * Further tests check that DynamicPlayer repeats its choices for a given seed, that a lane's
 * octave changes the render, that a broken soundbank is refused and that ABC chord symbols stay
 * silent.
 */
package com.syvofen.tools.audio.instune;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MidiEngineTest {

    /**
     * JUnit injects a fresh folder for each test, so one test's WAV files never meet another's.
     */
    @TempDir Path dir;

    /** {seconds, peak |sample| of the 16-bit little-endian data}. */
    private static double[] lengthAndPeak(File wav) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            // The length in seconds is the frame count divided by frames per second.
            double sec = in.getFrameLength() / in.getFormat().getFrameRate();
            byte[] b = in.readAllBytes();
            int peak = 0;
            // Each byte pair is read low byte first as a signed 16-bit sample, and its absolute
            // value feeds the peak.
            for (int i = 0; i + 1 < b.length; i += 2) peak = Math.max(peak, Math.abs((short) ((b[i] & 0xff) | (b[i + 1] << 8))));
            return new double[] {sec, peak};
        }
    }

    @Test
    void demoRendersEightBarsTwiceAtOneTwenty() throws Exception {
        File out = dir.resolve("demo.wav").toFile();
        InsTune.main(new String[] {"--renderwav", out.getPath()});
        double[] wav = lengthAndPeak(out);
        assertEquals(32.0, wav[0], 0.01);   // 8 bars x 2 s x 2 plays
        assertTrue(wav[1] > 1000, "demo render is silent");
    }

    @Test
    void abcTuneRendersTwiceThrough() throws Exception {
        File out = dir.resolve("abc.wav").toFile();
        InsTune.renderAbc("X:1\nM:4/4\nL:1/8\nK:C\nCDEF GABc|c8|\n", out);
        double[] wav = lengthAndPeak(out);
        assertEquals(8.0, wav[0], 0.01);    // 16 eighths at 120 bpm = 4 s, played twice
        assertTrue(wav[1] > 1000, "abc render is silent");
    }

    @Test
    void abcTuneThatDoesNotParseIsReported() {
        File out = dir.resolve("bad.wav").toFile();
        // A note length too large for an int makes parsing throw before any file is written.
        assertThrows(NumberFormatException.class, () -> InsTune.renderAbc("C99999999999", out));
        assertFalse(out.exists());
    }

    /** Two lanes; lane 1 has content on pad rows 0 and 1, so the player has choices. */
    private static Project twoRowSong() {
        Project p = new Project();
        p.version = 2;
        p.bars = 2;
        p.lanes = new ArrayList<>();
        for (int t = 0; t < 2; t++) {
            Project.Lane lane = new Project.Lane();
            lane.name = "L" + t;
            lane.drums = t == 0;
            lane.program = 33;
            // The second loop ends at 19 * 16 + 4, the same pair 19, 4 that isOn checks after
            // loading.
            lane.loops = new int[][] {{0, 4 * 16 + 8}, {12 * 16, 19 * 16 + 4}};
            p.lanes.add(lane);
        }
        p.pads = new int[][][] {{{0, 0}, {1, -1}}, {{0, -1}, {1, 1}}};
        return p;
    }

    @Test
    void savedProjectOpensToTheSameArrangement() throws Exception {
        Project p = twoRowSong();
        // An arrangement entry of -1 must survive save and load like any other value.
        p.arrangement = new int[][] {{0, 1}, {-1, 1}};
        File f = dir.resolve("song.instune").toFile();
        p.save(f);
        Project back = Project.load(f);
        assertArrayEquals(p.arrangement, back.arrangement);
        assertArrayEquals(p.pads, back.pads);
        // After loading, lane 1 row 1 of the rebuilt library must still be on at 19, 4.
        assertTrue(back.buildLibrary()[1][1].isOn(19, 4));
    }

    @Test
    void dynamicPlayerChoiceIsFixedBySeed() {
        PlayStyle style = PlayStyle.dynamicDefault();
        // One play per row and no minimum of playing tracks leave the player many choices, so only
        // the shared seed keeps the two runs equal.
        style.playsPerRow = 1;
        style.minTracksPlaying = 0;
        // Two players built from equal projects with seed 42 must show the same arrangement before
        // each of 20 advances.
        DynamicPlayer a = new DynamicPlayer(twoRowSong(), style, 42L);
        DynamicPlayer b = new DynamicPlayer(twoRowSong(), style, 42L);
        for (int i = 0; i < 20; i++) {
            assertArrayEquals(a.currentArrangement(), b.currentArrangement(), "play " + i);
            a.advance();
            b.advance();
        }
    }

    @Test
    void laneOctaveOfTheProjectIsHeardInTheRender() throws Exception {
        Project p = twoRowSong();
        File low = dir.resolve("low.wav").toFile(), high = dir.resolve("high.wav").toFile();
        // Rendered at 120 with one play-through, the output lasts 4 seconds, as checked below.
        new MidiEngine().renderDynamic(p, new DynamicPlayer(p, null, 1L), 120, 1, low);
        // Only lane 1's octave changes between the two renders, so any difference in bytes comes
        // from it.
        p.lanes.get(1).octave = 2;
        new MidiEngine().renderDynamic(p, new DynamicPlayer(p, null, 1L), 120, 1, high);
        assertEquals(4.0, lengthAndPeak(high)[0], 0.01);
        assertFalse(Arrays.equals(Files.readAllBytes(low.toPath()), Files.readAllBytes(high.toPath())));
    }

    @Test
    void unreadableSoundbankLeavesTheBuiltInBank() throws Exception {
        File junk = dir.resolve("junk.sf2").toFile();
        Files.writeString(junk.toPath(), "RIFF not a soundfont");
        MidiEngine engine = new MidiEngine();
        // A file with a RIFF header that is not a soundfont is refused, and the engine keeps its
        // built-in bank.
        assertFalse(engine.loadSoundbank(junk));
        assertTrue(engine.soundbankName().startsWith("Built-in"));
    }

    @Test
    void abcChordSymbolsAreNotPlayed() {
        AbcTune tune = AbcTune.parse("X:1\nL:1/8\nK:C\n\"Am\"A2 \"G7\"G2|\n");
        // Quoted chord names such as Am and G7 are skipped, so only A2 and G2 become notes.
        assertEquals(2, tune.voices().get(0).notes.size(), "only the two melody notes sound");
    }
}
