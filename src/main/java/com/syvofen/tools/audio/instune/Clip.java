package com.syvofen.tools.audio.instune;

import java.util.Arrays;

/**
 * The step-sequencer model: which pattern cells are on and which are tied.
 * A pure grid with no Swing and no audio dependencies.
 *
 * <p>Rows are pitch indices ({@link #PITCHES} semitones, row
 * {@link #MIDDLE_C} is C4); columns are steps ({@link #STEPS}).
 * A cell is on or off — no velocity is modeled here.
 */
public final class Clip {

  /**
   * 36 rows give three octaves, C3 through B5.
   */
  public static final int STEPS = 16;
  public static final int OCTAVES = 3;
  public static final int PITCHES = 12 * OCTAVES;
  /** Row index of middle C (C4). */
  public static final int MIDDLE_C = 12;

  private static final String[] NOTE_NAMES =
      {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

  private final boolean[][] cells = new boolean[PITCHES][STEPS];
  /**
   * Ties sit in their own grid; set and toggle clear a tie when its cell goes off, but setTie can
   * still mark an off cell.
   */
  private final boolean[][] tieCells = new boolean[PITCHES][STEPS];

  public boolean isOn(int pitch, int step) {
    return inBounds(pitch, step) && cells[pitch][step];
  }

  public boolean isTie(int pitch, int step) {
    return inBounds(pitch, step) && tieCells[pitch][step];
  }

  public void set(int pitch, int step, boolean on) {
    if (inBounds(pitch, step)) {
      cells[pitch][step] = on;
      if (!on) tieCells[pitch][step] = false;
    }
  }

  public void setTie(int pitch, int step, boolean tie) {
    if (inBounds(pitch, step)) {
      tieCells[pitch][step] = tie;
    }
  }

  /** Toggle one cell; out-of-range coordinates are ignored. Returns the new state. */
  public boolean toggle(int pitch, int step) {
    // Out-of-range input returns false, the same as a cell turned off.
    if (!inBounds(pitch, step)) return false;
    cells[pitch][step] = !cells[pitch][step];
    if (!cells[pitch][step]) tieCells[pitch][step] = false;
    return cells[pitch][step];
  }

  public void clear() {
    for (boolean[] row : cells) Arrays.fill(row, false);
    for (boolean[] row : tieCells) Arrays.fill(row, false);
  }

  /**
   * Tie flags must match as well as notes; other must not be null.
   */
  public boolean sameNotesAs(Clip other) {
    for (int p = 0; p < PITCHES; p++) {
      for (int s = 0; s < STEPS; s++) {
        if (cells[p][s] != other.cells[p][s]) return false;
        if (tieCells[p][s] != other.tieCells[p][s]) return false;
      }
    }
    return true;
  }

  /** Independent copy. */
  public Clip copy() {
    Clip c = new Clip();
    for (int p = 0; p < PITCHES; p++) {
      // Copying row by row keeps the copy's arrays apart from this clip's.
      System.arraycopy(cells[p], 0, c.cells[p], 0, STEPS);
      System.arraycopy(tieCells[p], 0, c.tieCells[p], 0, STEPS);
    }
    return c;
  }

  /**
   * Tie flags alone do not make a clip non-empty.
   */
  public boolean isEmpty() {
    for (boolean[] row : cells) {
      for (boolean b : row) if (b) return false;
    }
    return true;
  }

  public int noteCount() {
    int n = 0;
    for (boolean[] row : cells) {
      for (boolean b : row) if (b) n++;
    }
    return n;
  }

  /** Letter name of a pitch row, e.g. 60 -> "C" (no octave). */
  public static String noteName(int pitch) {
    // The double modulo keeps negatives in range: -1 gives "B".
    return NOTE_NAMES[((pitch % 12) + 12) % 12];
  }

  public static int octaveNumber(int pitch) {
    // floorDiv rounds down, so row 11 gives octave 3 and row 24 gives 5.
    return 4 + Math.floorDiv(pitch - MIDDLE_C, 12); // MIDDLE_C pitch = C4 in this mapping
  }

  private static boolean inBounds(int pitch, int step) {
    return pitch >= 0 && pitch < PITCHES && step >= 0 && step < STEPS;
  }
}
