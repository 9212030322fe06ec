package com.syvofen.gm.common.music;

import com.syvofen.tools.audio.instune.Clip;
import com.syvofen.tools.audio.instune.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Builds an area's song from its {@link SongTheme}: at least two melodic
 * lanes on themed GM instruments plus a drum lane, assigned across 3
 * intensity rows. Row semantics are consistent across every area (0 =
 * sparse, 2 = dense) - only the instruments and exact note choices vary
 * by theme.
 * <p>
 * Everything here is pure and deterministic on the theme.
 */
public final class AreaSongBuilder {

    /**
     * Row count per lane; row 0 is the sparse intro, row 2 the full hook.
     */
    public static final int ROWS = 3;
    /** Bars in the arrangement. */
    private static final int BARS = 4;
    /** Minimum number of melodic lanes per area. */
    private static final int MIN_MELODIC_LANES = 2;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AreaSongBuilder() {
    }

    /** Major scale degrees (semitones above the tonic). */
    private static final int[] MAJOR_INTERVALS = {0, 2, 4, 5, 7, 9, 11};
    /** Natural minor scale degrees (semitones above the tonic). */
    private static final int[] MINOR_INTERVALS = {0, 2, 3, 5, 7, 8, 10};

    /** Scale degrees (indexes into the scale) that make up a triad. */
    private static final int[] CHORD_DEGREES = {0, 2, 4};

    /** Arpeggio shape as scale degrees - low, mid, high, then back down. */
    private static final int[] ARPEGGIO_DEGREES = {0, 2, 4, 2};

    /** Lowest pitch for scale-degree-shaped phrases. */
    private static final int SUPPORT_BAND_LOW = 12;

    /** Drum lane pitches for kick, snare and hi-hat. */
    private static final int DRUM_KICK = 0;
    private static final int DRUM_SNARE = 1;
    private static final int DRUM_HIHAT = 2;

    /**
     * Builds the song for one area from its theme. A theme with fewer
     * than {@link #MIN_MELODIC_LANES} melodic instruments has the last
     * one repeated (different seeds still give different variations) so
     * every area gets a real harmony line.
     */
    public static Project build(SongTheme theme) {
        // An empty instrument list gets a grand piano, then the last program is repeated up to two
        // melodic lanes; e.g. [73] becomes [73, 73].
        List<Integer> instruments = withMinimumLanes(theme.instruments);
        // Semitones 0-22 as a rising line: A major gives {9, 11, 13, 14, 16, 18, 20}, so each
        // degree sits above the one before it.
        int[] scale = scaleSemitones(theme.key);

        Project p = new Project();
        // Cells are written unshifted (drum rows 0-2 are kick, snare, hat), which is version 2.
        p.version = 2;
        p.bpm = theme.tempoBpm;
        p.bars = BARS;
        // Relies on PitchClass declaration order, where the ordinal is the semitone above C.
        p.keyTonic = theme.key.root.ordinal();
        p.keyMinor = theme.key.scale == Scale.MINOR;
        p.lanes = new ArrayList<>();

        for (int l = 0; l < instruments.size(); l++) {
            p.lanes.add(buildMelodicLane(theme.seed, l, instruments.get(l), scale));
        }
        // The drum lane is always last, after every melodic lane.
        p.lanes.add(buildDrumLane());

        int lanes = p.lanes.size();
        // The last dimension is bars per pad; the arraycopy below copies BARS entries, so it must
        // stay at least BARS.
        p.pads = new int[lanes][ROWS][4];
        p.arrangement = new int[lanes][4];
        p.activePad = new int[lanes];
        for (int l = 0; l < lanes; l++) {
            // each pad plays its own row in every bar; the arrangement
            // starts out as pad 0
            for (int r = 0; r < ROWS; r++) {
                // Pad r names row r in every bar; e.g. pad 2 is {2, 2, 2, 2}.
                Arrays.fill(p.pads[l][r], r);
            }
            p.activePad[l] = 0;
            System.arraycopy(p.pads[l][0], 0, p.arrangement[l], 0, BARS);
        }
        return p;
    }

    private static List<Integer> withMinimumLanes(List<Integer> instruments) {
        List<Integer> out = new ArrayList<>(instruments);
        if (out.isEmpty()) {
            out.add(GmInstrument.ACOUSTIC_GRAND_PIANO.program());
        }
        while (out.size() < MIN_MELODIC_LANES) {
            out.add(out.get(out.size() - 1));
        }
        return out;
    }

    private static int[] scaleSemitones(MusicalKey key) {
        int[] steps = key.scale == Scale.MINOR ? MINOR_INTERVALS : MAJOR_INTERVALS;
        int tonic = key.root.ordinal();
        int[] out = new int[steps.length];
        for (int i = 0; i < steps.length; i++) {
            // Rises from the tonic without wrapping; e.g. an A tonic (9) plus 7 gives 16.
            out[i] = tonic + steps[i];
        }
        return out;
    }

    /** Mixes the area seed with a (lane, row) salt, splitmix-style, so each
     *  lane/row draws an independent, stable random stream. */
    private static long subseed(long seed, int laneIndex, int row) {
        // Lane and row are offset by one so lane 0 and row 0 still mix in their constants; the
        // same seed, lane and row always give the same value.
        long x = seed;
        x ^= (laneIndex + 1L) * 0x9E3779B97F4A7C15L;
        x ^= (row + 1L) * 0xC2B2AE3D27D4EB4FL;
        x *= 0xBF58476D1CE4E5B9L;
        return x ^ (x >>> 31);
    }

    private static Project.Lane buildMelodicLane(long seed, int laneIndex, int program, int[] scale) {
        Project.Lane l = new Project.Lane();
        l.name = laneIndex == 0 ? "Lead" : "Harmony " + laneIndex;
        l.drums = false;
        l.program = program;
        // lead an octave up so it reads above its harmonies
        l.octave = laneIndex == 0 ? 1 : 0;
        l.loops = new int[ROWS][];
        l.ties = new int[ROWS][];

        for (int r = 0; r < ROWS; r++) {
            Clip clip = melodicClip(seed, laneIndex, r, scale);
            l.loops[r] = encodeOnCells(clip);
            l.ties[r] = encodeTieCells(clip);
        }
        return l;
    }

    private static Clip melodicClip(long seed, int laneIndex, int row, int[] scale) {
        Clip c = new Clip();
        Random rnd = new Random(subseed(seed, laneIndex, row));
        switch (row) {
            case 0 -> droneRow(c, laneIndex, scale);
            case 1 -> arpeggioRow(c, laneIndex, scale, rnd);
            default -> melodyRow(c, laneIndex, scale, rnd);
        }
        return c;
    }

    /** Sparse: one chord tone, picked by lane, held across the whole clip. */
    private static void droneRow(Clip c, int laneIndex, int[] scale) {
        // Lane 0 holds the root, lane 1 the third, lane 2 the fifth, and lane 3 wraps back to the
        // root.
        int degree = CHORD_DEGREES[laneIndex % CHORD_DEGREES.length];
        // The scale holds semitones 0-22, so phrase pitches stay in 12-34, inside the 0-35
        // range encodeCells scans.
        int pitch = SUPPORT_BAND_LOW + scale[degree % scale.length];
        // Step 0 is the onset and carries no tie; steps 1-15 are set and tied, so the note sounds
        // as one held tone.
        c.set(pitch, 0, true);
        for (int s = 1; s < 16; s++) {
            c.set(pitch, s, true);
            c.setTie(pitch, s, true); // held through the clip
        }
    }

    /** Medium: four arpeggio notes on every fourth step, rising or
     *  falling at random. */
    private static void arpeggioRow(Clip c, int laneIndex, int[] scale, Random rnd) {
        boolean descending = rnd.nextBoolean();
        for (int b = 0; b < BARS; b++) {
            int step = b * 4;
            // Descending reads the shape backwards: bar 0 takes index 3. This needs
            // ARPEGGIO_DEGREES to have at least BARS entries.
            int index = descending ? ARPEGGIO_DEGREES.length - 1 - b : b;
            // Each lane is shifted up one scale degree; e.g. lane 1 plays degrees {1, 3, 5, 3}.
            int degree = (ARPEGGIO_DEGREES[index] + laneIndex) % scale.length;
            c.set(SUPPORT_BAND_LOW + scale[degree], step, true);
        }
    }

    /** Full hook: a scale note on every other step with small stepwise
     *  wander. */
    private static void melodyRow(Clip c, int laneIndex, int[] scale, Random rnd) {
        // Lanes start two degrees apart: lane 0 on degree 0, lane 1 on 2, lane 4 on 8 % 7 = 1.
        int degree = (laneIndex * 2) % scale.length;
        for (int s = 0; s < 16; s += 2) {
            // The wander can push degree below zero; floorMod maps -1 to 6 instead of throwing.
            c.set(SUPPORT_BAND_LOW + scale[Math.floorMod(degree, scale.length)], s, true);
            degree += rnd.nextInt(5) - 2; // step up to two degrees, either way
        }
    }

    private static Project.Lane buildDrumLane() {
        Project.Lane l = new Project.Lane();
        l.name = "Drums";
        l.drums = true;
        l.program = 0;
        l.octave = 0;
        l.loops = new int[ROWS][];
        l.ties = new int[ROWS][];

        for (int r = 0; r < ROWS; r++) {
            Clip c = drumClip(r);
            l.loops[r] = encodeOnCells(c);
            l.ties[r] = encodeTieCells(c);
        }
        return l;
    }

    /** Kick/snare backbeat, plus hi-hat in the fullest row; the sparse
     *  intro has only the kick. */
    private static Clip drumClip(int row) {
        Clip c = new Clip();
        switch (row) {
            // Drum pitches 0-2 fall inside the 0-35 range encodeCells scans.
            case 0 -> hit(c, DRUM_KICK, 0, 8);
            case 1 -> {
                hit(c, DRUM_KICK, 0, 4, 8, 12);
                hit(c, DRUM_SNARE, 4, 12);
            }
            default -> {
                hit(c, DRUM_KICK, 0, 4, 8, 12);
                hit(c, DRUM_SNARE, 4, 12);
                hit(c, DRUM_HIHAT, 0, 2, 4, 6, 8, 10, 12, 14);
            }
        }
        return c;
    }

    private static void hit(Clip c, int pitch, int... steps) {
        for (int s : steps) c.set(pitch, s, true);
    }

    /** Encodes the note-on cells as {@code pitch * 16 + step}. */
    private static int[] encodeOnCells(Clip c) {
        return encodeCells(c, false);
    }

    /** Same encoding for the tie ("sustain") cells. */
    private static int[] encodeTieCells(Clip c) {
        return encodeCells(c, true);
    }

    private static int[] encodeCells(Clip c, boolean ties) {
        List<Integer> out = new ArrayList<>();
        // Only pitches 0-35 and steps 0-15 are encoded; cells come out pitch-major in ascending
        // order.
        for (int p = 0; p < 36; p++) {
            for (int s = 0; s < 16; s++) {
                if (ties ? c.isTie(p, s) : c.isOn(p, s)) {
                    // Unique because step is below 16; e.g. pitch 14 at step 3 encodes as 227.
                    out.add(p * 16 + s);
                }
            }
        }
        int[] cells = new int[out.size()];
        for (int i = 0; i < cells.length; i++) cells[i] = out.get(i);
        return cells;
    }
}
