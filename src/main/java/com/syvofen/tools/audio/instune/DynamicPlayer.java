package com.syvofen.tools.audio.instune;

/**
 * "Dynamic" play-style engine. Each lane plays one pad row at a time,
 * picked only from the rows that lane actually has notes on in the
 * {@code pads} grid. Rows without notes for a lane are skipped.
 *
 * How the lane combination evolves:
 * <ul>
 *   <li>Intro: every lane is set to each content row in turn (in
 *       {@link PlayStyle#rowOrder}, or top to bottom), or to its nearest
 *       row when it has no notes on that one. Each row is held for
 *       {@code playsPerRow} plays; in between, single random steps
 *       may occur.</li>
 *   <li>When the intro rows are exhausted and {@code autoAdvance} is set,
 *       the engine becomes autonomous; otherwise the intro starts over.</li>
 *   <li>Autonomous: every {@code fullResetCadence} plays, lanes that are
 *       off come back on at their last row. Otherwise each play, with
 *       probability {@code stepProbability}, either moves one lane one
 *       step along its row list or hops one lane to another of its rows.
 *       Every content row is then kept covered by at least one lane.</li>
 *   <li>A lane only steps off while more than {@code minTracksPlaying}
 *       lanes are on.</li>
 * </ul>
 */
public final class DynamicPlayer {

    /**
     * Read once at class load from the system property instune.trace; set with
     * -Dinstune.trace=true to print the lane state to stdout.
     */
    private static final boolean TRACE = Boolean.getBoolean("instune.trace");

    private final Project project;
    private final PlayStyle style;
    private final java.util.Random rng;
    private final Clip[][] library;

    private final int numLanes;
    private final int numRows;
    /** tiers[lane] = rows (pads sections) that lane has notes on, in ascending row order. */
    private final java.util.List<Integer>[] tiers;
    /** Row visit order for the intro. */
    private final java.util.List<Integer> introRows;

    /** Current row per lane (-1 = lane off). */
    private final int[] laneRow;
    /** Most recent row a lane played at, used as the landing spot when it comes back on. */
    private final int[] lastOnRow;

    /** Index into introRows of the current row; -1 once the intro is complete. */
    private int introPos;
    /** Plays spent on the current row/state. When it reaches playsPerRow, advance. */
    private int playsInRowCycle;
    /** Total plays since startup; drives periodic full-resets. */
    private long totalPlays;

    public DynamicPlayer(Project project, PlayStyle style, Long seed) {
        this.project = project;
        // A null style falls back to the stock defaults rather than failing later on field reads.
        this.style = style != null ? style : PlayStyle.dynamicDefault();
        this.rng = seed != null ? new java.util.Random(seed) : new java.util.Random();
        this.library = project.buildLibrary();

        this.numLanes = project.lanes == null ? 0 : project.lanes.size();
        // Always at least 1, so row 0 exists and can fall back to the bar arrangement when there
        // are no pads.
        this.numRows = computeNumRows(project);
        boolean[][] laneRowHas = computeLaneRowHas();
        this.tiers = computeTiers(laneRowHas);

        this.laneRow = new int[numLanes];
        this.lastOnRow = new int[numLanes];
        java.util.Arrays.fill(laneRow, -1);
        for (int lane = 0; lane < numLanes; lane++) {
            // Gives every lane with content a landing row before it has ever played, so forceAllOn
            // has somewhere to put it; lanes without content keep -1.
            lastOnRow[lane] = tiers[lane].isEmpty() ? -1 : tiers[lane].get(0);
        }

        this.introRows = computeIntroRows(laneRowHas);
        this.introPos = 0;
        this.playsInRowCycle = 0;
        this.totalPlays = 0;

        // Seed the first content row before any output plays.
        if (!introRows.isEmpty()) {
            // With no content rows every lane stays off, and advance takes the autonomous branch
            // from the first play.
            setAllOnToRow(introRows.get(0));
        }
        if (TRACE) logState("start");
    }

    private void logState(String event) {
        StringBuilder sb = new StringBuilder();
        boolean inIntro = introPos >= 0 && introPos < introRows.size();
        sb.append("[instune.trace] play ").append(totalPlays)
                .append(inIntro ? " INTRO" : " AUTO").append(' ').append(event).append(" |");
        int on = 0;
        for (int lane = 0; lane < numLanes; lane++) {
            String name = project.lanes != null && lane < project.lanes.size()
                    ? project.lanes.get(lane).name : ("L" + lane);
            sb.append(' ').append(name).append('=')
                    .append(laneRow[lane] < 0 ? "off" : ("row" + laneRow[lane]));
            if (laneRow[lane] >= 0) on++;
        }
        sb.append("  (").append(on).append('/').append(numLanes).append(" on)");
        System.out.println(sb);
    }

    // ---- structure derivation ----

    private static int computeNumRows(Project p) {
        if (p.pads == null) return 1;
        int rows = 1;
        for (int[][] laneRows : p.pads) {
            if (laneRows != null) rows = Math.max(rows, laneRows.length);
        }
        return rows;
    }

    private int[] padBarsFor(int lane, int row) {
        if (project.pads != null && lane < project.pads.length
                && project.pads[lane] != null && row < project.pads[lane].length) {
            return project.pads[lane][row];
        }
        // Row 0 uses the arrangement only when the pad grid has no entry for this lane and row;
        // this lookup must match Project.arrangementFor.
        if (row == 0 && project.arrangement != null && lane < project.arrangement.length) {
            return project.arrangement[lane];
        }
        return null;
    }

    private boolean rowHasNotes(int lane, int row) {
        int[] bars = padBarsFor(lane, row);
        if (bars == null) return false;
        // Negative, out-of-range and empty variants count as silence, so a row of only those is
        // not a content row.
        for (int variant : bars) {
            if (variant >= 0 && lane < library.length && variant < library[lane].length
                    && !library[lane][variant].isEmpty()) return true;
        }
        return false;
    }

    private boolean[][] computeLaneRowHas() {
        boolean[][] laneRowHas = new boolean[numLanes][numRows];
        for (int lane = 0; lane < numLanes; lane++) {
            for (int row = 0; row < numRows; row++) {
                laneRowHas[lane][row] = rowHasNotes(lane, row);
            }
        }
        return laneRowHas;
    }

    @SuppressWarnings("unchecked")
    private java.util.List<Integer>[] computeTiers(boolean[][] laneRowHas) {
        java.util.List<Integer>[] tiers = new java.util.List[numLanes];
        for (int lane = 0; lane < numLanes; lane++) {
            java.util.List<Integer> rows = new java.util.ArrayList<>();
            for (int r = 0; r < numRows; r++) if (laneRowHas[lane][r]) rows.add(r);
            tiers[lane] = rows;
        }
        return tiers;
    }

    private java.util.List<Integer> computeIntroRows(boolean[][] laneRowHas) {
        // A row is part of the intro when SOME lane has notes on it.
        boolean[] any = new boolean[numRows];
        for (int lane = 0; lane < numLanes; lane++) {
            for (int r = 0; r < numRows; r++) if (laneRowHas[lane][r]) any[r] = true;
        }
        java.util.List<Integer> rows = new java.util.ArrayList<>();
        if (style.rowOrder != null) {
            for (int r : style.rowOrder) {
                // Out-of-range rows, rows without notes and repeats are dropped; rows left out of
                // rowOrder are neither visited in the intro nor covered later.
                if (r >= 0 && r < numRows && any[r] && !rows.contains(r)) rows.add(r);
            }
        } else {
            for (int r = 0; r < numRows; r++) if (any[r]) rows.add(r);
        }
        return rows;
    }

    /** Put every lane on {@code targetRow}, or on its nearest row with notes. */
    private void setAllOnToRow(int targetRow) {
        for (int lane = 0; lane < numLanes; lane++) {
            java.util.List<Integer> t = tiers[lane];
            if (t.isEmpty()) { laneRow[lane] = -1; continue; }
            // Ties go to the lower row because tiers are ascending and nearest only replaces on a
            // strictly smaller distance. Example: rows [1, 3] with target 2 give 1.
            int chosen = t.contains(targetRow) ? targetRow : nearest(t, targetRow);
            laneRow[lane] = chosen;
            lastOnRow[lane] = chosen;
        }
    }

    private static int nearest(java.util.List<Integer> tiers, int target) {
        // Precondition: the list is non-empty; callers check this first.
        int best = tiers.get(0);
        int bestDist = Math.abs(best - target);
        for (int row : tiers) {
            int d = Math.abs(row - target);
            if (d < bestDist) { best = row; bestDist = d; }
        }
        return best;
    }

    /** Full reset: every lane that is off and has content comes back on at its last row. */
    private void forceAllOn() {
        for (int lane = 0; lane < numLanes; lane++) {
            if (laneRow[lane] >= 0) continue;
            if (tiers[lane].isEmpty()) continue;
            laneRow[lane] = lastOnRow[lane] >= 0 ? lastOnRow[lane] : tiers[lane].get(0);
        }
    }

    private int onCount() {
        int n = 0;
        for (int r : laneRow) if (r >= 0) n++;
        return n;
    }

    /**
     * Single random move: one lane one step up or down its row list
     * (stepping down from its first row turns it OFF, guarded so more
     * than {@code minTracksPlaying} lanes must be on).
     */
    private void randomStep() {
        java.util.List<int[]> moves = new java.util.ArrayList<>(); // {lane, delta}
        for (int lane = 0; lane < numLanes; lane++) {
            java.util.List<Integer> t = tiers[lane];
            if (t.isEmpty()) continue;
            // An off lane gives idx -1, so its +1 move turns it on at its lowest row and it gets
            // no -1 move.
            int idx = t.indexOf(laneRow[lane]);
            if (idx + 1 < t.size()) moves.add(new int[]{lane, +1});
            if (idx >= 0) {
                boolean offMove = idx == 0;
                // Going off needs strictly more than minTracksPlaying lanes on. With a minimum of
                // 3, four lanes on allow it and three do not.
                if (!offMove || onCount() > style.minTracksPlaying) {
                    moves.add(new int[]{lane, -1});
                }
            }
        }
        if (moves.isEmpty()) return;
        // Every listed move is equally likely, so lanes with two possible moves are picked more
        // often.
        int[] m = moves.get(rng.nextInt(moves.size()));
        applyStep(m[0], m[1]);
    }

    private void applyStep(int lane, int delta) {
        java.util.List<Integer> t = tiers[lane];
        int idx = t.indexOf(laneRow[lane]);
        int ni = idx + delta;
        // Only stepping down from index 0 gives -1; lastOnRow keeps the old row so a later reset
        // brings the lane back there.
        laneRow[lane] = ni < 0 ? -1 : t.get(ni);
        if (laneRow[lane] >= 0) lastOnRow[lane] = laneRow[lane];
    }

    /**
     * Move a random active lane that has at least two rows onto a
     * different one of its rows. Keeps the number of active lanes
     * unchanged.
     */
    private void randomRowHop() {
        java.util.List<Integer> candidates = new java.util.ArrayList<>();
        for (int lane = 0; lane < numLanes; lane++) {
            if (laneRow[lane] >= 0 && tiers[lane].size() >= 2) candidates.add(lane);
        }
        if (candidates.isEmpty()) {
            // No active lane has another row to hop to -> step instead.
            randomStep();
            return;
        }
        int lane = candidates.get(rng.nextInt(candidates.size()));
        java.util.List<Integer> t = tiers[lane];
        int current = laneRow[lane];
        int next;
        // Ends because the lane has at least two distinct rows and its current row is one of them;
        // each draw succeeds with probability (n-1)/n.
        do { next = t.get(rng.nextInt(t.size())); } while (next == current);
        laneRow[lane] = next;
        lastOnRow[lane] = next;
    }

    // ---- per-play sequencing ----

    private boolean dueForFullReset() {
        // totalPlays is incremented before this check, so with cadence 4 resets fall on plays 4,
        // 8, 12. A cadence of 0 or below never resets.
        return style.fullResetCadence > 0 && totalPlays % style.fullResetCadence == 0;
    }

    private boolean rollStep() {
        // At 1.0 or above no random number is drawn, which changes the seeded sequence compared
        // with, say, 0.99. At 0 or below nothing ever steps.
        return style.stepProbability >= 1.0 || rng.nextDouble() < style.stepProbability;
    }

    /**
     * Advance the intro one row and put all lanes on it. After the last
     * row the engine goes autonomous when {@code autoAdvance} is set,
     * otherwise the intro starts over from its first row.
     */
    private void advanceIntroRow() {
        introPos++;
        if (introPos < introRows.size()) {
            setAllOnToRow(introRows.get(introPos));
        } else if (style.autoAdvance) {
            introPos = -1; // autonomous: settle into free choice
        } else {
            // introRows is non-empty here because this is only reached from the intro branch.
            introPos = 0;
            setAllOnToRow(introRows.get(introPos));
        }
    }

    public void advance() {
        totalPlays++;
        playsInRowCycle++;
        boolean inIntro = introPos >= 0 && introPos < introRows.size();

        if (inIntro) {
            // A row change takes precedence over a reset or a step on the same play. With
            // playsPerRow 4 and cadence 4, plays 4 and 8 change rows and never reset. A value of 1
            // or less changes rows on every play.
            if (playsInRowCycle >= style.playsPerRow) {
                advanceIntroRow();
                playsInRowCycle = 0;
            } else if (dueForFullReset()) {
                forceAllOn();
            } else if (rollStep()) {
                randomStep();
            }
        } else {
            if (dueForFullReset()) {
                forceAllOn();
            } else if (rollStep()) {
                if (rng.nextBoolean()) randomStep(); else randomRowHop();
            }
            // Every content row must keep at least one lane on it.
            ensureRowCoverage();
        }
    }

    /**
     * Cover every content row, taking an idle lane first, otherwise a
     * lane from a row that has two or more lanes on it.
     */
    private void ensureRowCoverage() {
        for (int row : introRows) {
            if (rowCovered(row)) continue;
            // An idle lane is tried first so coverage is added without moving a playing lane.
            int lane = firstCapableIdleLane(row);
            // The donor must share its row with at least one other lane, so its old row stays
            // covered.
            if (lane < 0) lane = laneFromAnOvercoveredRow(row);
            if (lane >= 0) {
                laneRow[lane] = row;
                lastOnRow[lane] = row;
            }
        }
        if (TRACE) logState(playsInRowCycle == 0 ? ">> PAD-COLUMN TRANSITION" : "step");
    }

    private boolean rowCovered(int row) {
        for (int r : laneRow) if (r == row) return true;
        return false;
    }

    /** A lane currently OFF whose rows include {@code row}. */
    private int firstCapableIdleLane(int row) {
        for (int lane = 0; lane < numLanes; lane++) {
            if (laneRow[lane] < 0 && tiers[lane].contains(row)) return lane;
        }
        return -1;
    }

    /** A lane on a row with 2+ lanes whose rows include {@code row}. */
    private int laneFromAnOvercoveredRow(int row) {
        for (int lane = 0; lane < numLanes; lane++) {
            if (laneRow[lane] >= 0 && laneRow[lane] != row
                    && tiers[lane].contains(row)
                    && countOnRow(laneRow[lane]) >= 2) return lane;
        }
        return -1;
    }

    private int countOnRow(int row) {
        int n = 0;
        for (int r : laneRow) if (r == row) n++;
        return n;
    }

    // ---- output ----

    public int[][] currentArrangement() {
        return project.arrangementFor(laneRow);
    }

    public Clip[][] library() {
        // Returns the array built in the constructor, so changes made by callers are seen here.
        return library;
    }

    /** Current row per lane (-1 = off), for status display. */
    public int[] laneRows() {
        // A copy, so callers cannot change the engine's state.
        return laneRow.clone();
    }

    public boolean isAutonomous() {
        // Only becomes true after the last intro row with autoAdvance set.
        return introPos < 0;
    }

    public long totalPlays() {
        return totalPlays;
    }
}
