package com.syvofen.tools.audio.instune;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * A saved music project: song length in bars, tempo, arrangement and the
 * loop/variant library.
 *
 * Notation in the data:
 *  - A variant is a list of cells stored per lane; each cell encodes
 *    (cell / 16, cell % 16).
 *  - arrangement[lane][bar] = variant index, or -1 = lane is silent
 *    for that bar.
 */
public final class Project {

    /**
     * A file without a version field loads as version 1 and gets the +12 cell shift in
     * buildLibrary.
     */
    public int version = 1;
    public int bpm = 120;
    public int bars = 8;
    /** Key root pitch class 0-11 (0 = C .. 11 = B). */
    public int keyTonic = 0;
    /** Key mode: false = major, true = minor. */
    public boolean keyMinor = false;
    /** Bar-by-bar matrix into lanes[].loops (variant indices). */
    public int[][] arrangement;
    /** Row-based pad grid: pads[lane][row][bar] = variant index or -1.
     *  Without pads, row 0 falls back to the bar arrangement. */
    public int[][][] pads;
    /** Which pad row each lane has active. */
    public int[] activePad;
    public List<Lane> lanes;

    public static final class Lane {
        public String name;
        /** Whether this is a drum lane. */
        public boolean drums;
        public int program;
        public int octave;

        /** loops[variant] = flat list of cells. */
        public int[][] loops;
        /** ties[variant] = cells that are tied. null = none. */
        public int[][] ties;
    }

    private static ObjectMapper mapper() {
        return new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    }

    public void save(File f) throws IOException {
        // Indented output; saveCompact writes the same fields on one line.
        mapper().writeValue(f, this);
    }

    public void saveCompact(File f) throws IOException {
        // single-line, no pretty printing
        new ObjectMapper().writeValue(f, this);
    }

    public static Project load(File f) throws IOException {
        // Fields missing from the file keep their initializer values.
        return mapper().readValue(f, Project.class);
    }

    /**
     * Materialize the variant library into playable clips. Cells are
     * decoded as (cell / 16, cell % 16). Projects older than version 2
     * have the first coordinate of their cells and ties shifted by 12.
     */
    public Clip[][] buildLibrary() {
        int nLanes = lanes == null ? 0 : lanes.size();
        Clip[][] out = new Clip[nLanes][];
        // Example: cell 37 decodes to (2, 5) in version 2 and to (14, 5) in version 1.
        int v1shift = version < 2 ? 12 : 0;
        for (int l = 0; l < nLanes; l++) {
            Lane lane = lanes.get(l);
            int nv = lane.loops != null ? lane.loops.length : 0;
            Clip[] row = new Clip[nv];
            for (int v = 0; v < nv; v++) {
                Clip clip = new Clip();
                int[] cells = lane.loops[v];
                if (cells != null) {
                    for (int cell : cells) {
                        // Java division truncates toward zero and % keeps the sign, so a negative
                        // cell such as -1 gives (0, -1).
                        clip.set(cell / 16 + v1shift, cell % 16, true);
                    }
                }
                // A ties array shorter than loops leaves the remaining variants without ties.
                int[] tied = lane.ties != null && v < lane.ties.length
                        ? lane.ties[v] : null;
                if (tied != null) {
                    for (int cell : tied) {
                        clip.setTie(cell / 16 + v1shift, cell % 16, true);
                    }
                }
                row[v] = clip;
            }
            out[l] = row;
        }
        return out;
    }

    /** Build a full arrangement matrix from the current per-lane row
     *  selections (-1 = silent lane). */
    public int[][] arrangementFor(int[] rows) {
        int nLanes = lanes == null ? 0 : lanes.size();
        // Bars past the end of a source row stay -1. With bars 8 and a 6-entry pad row, bars 6 and
        // 7 are silent; longer rows are cut at bars.
        int[][] out = new int[nLanes][bars];
        for (int l = 0; l < nLanes; l++) {
            Arrays.fill(out[l], -1);
            // A rows array shorter than the lane list leaves the extra lanes silent.
            int row = rows != null && l < rows.length ? rows[l] : -1;
            if (row < 0) {
                continue;
            }
            // Must match DynamicPlayer.padBarsFor; otherwise a row the engine treats as having
            // content could render silent, or the reverse.
            int[] padBars = null;
            if (pads != null && l < pads.length && pads[l] != null
                    && row < pads[l].length) {
                padBars = pads[l][row];
            } else if (row == 0 && arrangement != null && l < arrangement.length) {
                padBars = arrangement[l];
            }
            if (padBars != null) {
                for (int b = 0; b < bars && b < padBars.length; b++) {
                    out[l][b] = padBars[b];
                }
            }
        }
        return out;
    }
}
