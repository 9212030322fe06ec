package com.syvofen.tools.audio.instune;

import java.util.ArrayList;
import java.util.List;

/**
 * A minimal ABC-notation parser: it reads the header fields we act on
 * (L:, M:, V:) and the note letters of the body, and turns them into
 * {@link MidiEngine.TimedNote}s using the tune's own unit length and a
 * given tempo.
 *
 * <p>Deliberately small — notes, rests, octave marks and accidentals.
 */
public final class AbcTune {

  /** A single note (or rest) as written: pitch plus length in unit notes. */
  public static final class Note {
    /** MIDI pitch number, or negative for a rest. */
    public final int pitch;
    /** Length in unit-note widths (L: steps); 1.0 = one L: unit. */
    public final double durUnits;

    Note(int pitch, double durUnits) {
      this.pitch = pitch;
      this.durUnits = durUnits;
    }

    public boolean isRest() {
      return pitch < 0;
    }
  }

  /** One voice of the tune; a single-voice tune has exactly one. */
  public static final class Voice {
    public final String id;
    public final List<Note> notes = new ArrayList<>();

    Voice(String id) {
      this.id = id;
    }
  }

  private final List<Voice> voices = new ArrayList<>();
  private int meterNum = 4;
  private int meterDen = 4;
  private int unitNum = 1;
  private int unitDen = 8;

  public List<Voice> voices() {
    return voices;
  }

  public int meterNum() {
    return meterNum;
  }

  public int meterDen() {
    return meterDen;
  }

  /**
   * Parse an ABC tune, keeping every voice separate.
   *
   * <p>Music before any {@code V:} header (the common single-voice case)
   * lands in an implicit voice "1"; each {@code V:} switches the current
   * voice using ABC's own id (the first word of the header). ABC's inline
   * {@code [V:id]} field changes are not handled.
   */
  public static AbcTune parse(String abc) {
    AbcTune tune = new AbcTune();
    Voice current = null;
    // Splits on LF or CRLF; a lone CR does not end a line.
    for (String raw : abc.split("\\r?\\n")) {
      String line = stripComment(raw).trim();
      if (line.isEmpty()) {
        continue;
      }
      // Any line starting with a letter then a colon is taken as a header, never as music.
      if (line.length() >= 2 && Character.isLetter(line.charAt(0))
          && line.charAt(1) == ':') {
        char field = line.charAt(0);
        String value = line.substring(2).trim();
        switch (field) {
          case 'M':
            tune.parseMeter(value);
            break;
          case 'L':
            tune.parseUnit(value);
            break;
          case 'V':
            // Voices are found by id, so a repeated V: header appends to the existing voice
            // instead of starting a new one.
            current = tune.voiceFor(voiceId(value));
            break;
          default:
            break; // other headers (T:, K:, ...) are not needed here
        }
        continue;
      }
      // The implicit voice is made only when music appears, so header-only input yields no voices.
      if (current == null) {
        current = tune.voiceFor("1"); // single-voice file: implicit voice 1
      }
      parseMusic(line, current);
    }
    return tune;
  }

  /**
   * Lay out the tune as timed notes at a playback tempo. Each note carries
   * its voice index and the velocity given for that voice.
   *
   * @param bpm tempo in quarter-note beats per minute
   * @param velocityByVoice MIDI velocity per voice, indexed like {@link #voices()}
   */
  public List<MidiEngine.TimedNote> toTimedNotes(double bpm, int[] velocityByVoice) {
    // One L: unit, in quarter-note beats, then in seconds at this tempo.
    double unitQuarters = 4.0 * unitNum / unitDen;
    // bpm must be above zero. Example: L:1/8 gives 0.5 quarters, so at 120 bpm one unit lasts 0.25
    // s.
    double unitSec = 60.0 / bpm * unitQuarters;
    List<MidiEngine.TimedNote> out = new ArrayList<>();
    for (int vi = 0; vi < voices.size(); vi++) {
      Voice v = voices.get(vi);
      // A null or short velocity array falls back to 96 for the uncovered voices.
      int velocity = velocityByVoice != null && vi < velocityByVoice.length
          ? velocityByVoice[vi] : 96;
      // Every voice's clock starts at zero, so voices play in parallel.
      double t = 0;
      for (Note note : v.notes) {
        double dur = note.durUnits * unitSec;
        if (!note.isRest()) {
          out.add(new MidiEngine.TimedNote(vi, note.pitch, t, dur, velocity));
        }
        // Rests emit no note but still advance the clock.
        t += dur;
      }
    }
    return out;
  }

  private Voice voiceFor(String id) {
    for (Voice v : voices) {
      if (v.id.equals(id)) {
        return v;
      }
    }
    Voice v = new Voice(id);
    voices.add(v);
    return v;
  }

  /** Voice id is the first word of a V: header, before any attribute list. */
  private static String voiceId(String value) {
    int sp = value.indexOf(' ');
    return sp > 0 ? value.substring(0, sp) : value;
  }

  private void parseMeter(String value) {
    int slash = value.indexOf('/');
    // A meter without a slash, such as M:C, leaves the previous meter; a non-numeric side falls
    // back to 4.
    if (slash > 0) {
      meterNum = intOr(value.substring(0, slash), 4);
      meterDen = intOr(value.substring(slash + 1), 4);
    }
  }

  private void parseUnit(String value) {
    int slash = value.indexOf('/');
    // L:1/16 gives 1 and 16; without a slash the previous unit length stays.
    if (slash > 0) {
      unitNum = intOr(value.substring(0, slash), 1);
      unitDen = intOr(value.substring(slash + 1), 8);
    }
  }

  private static String stripComment(String line) {
    // Everything after the first % is dropped, including in header values.
    int c = line.indexOf('%');
    return c >= 0 ? line.substring(0, c) : line;
  }

  /**
   * Read the ABC music body of one line into one voice. Handles accidentals,
   * octave marks and note/rest lengths; skips barlines, chord brackets and
   * decoration marks.
   */
  private static void parseMusic(String s, Voice v) {
    int i = 0;
    final int n = s.length();
    while (i < n) {
      char c = s.charAt(i);

      // skip quoted chord symbols and annotations up to the closing quote
      if (c == '"') {
        int close = s.indexOf('"', i + 1);
        i = close >= 0 ? close + 1 : n;
        continue;
      }

      // skip barlines, spaces, chord brackets, voice/field markers
      if (Character.isWhitespace(c) || c == '|' || c == '[' || c == ']' || c == ':') {
        i++;
        continue;
      }

      // accidentals run (^ sharp, _ flat, = natural) preceding a note
      int acc = 0; // semitone shift
      // Runs accumulate: ^^ is +2 and __ is -2, and = resets to 0. The shift applies to this note
      // only.
      while (i < n) {
        char a = s.charAt(i);
        if (a == '^') { acc++; i++; } else if (a == '_') { acc--; i++; }
        else if (a == '=') { acc = 0; i++; } else break;
      }
      // An accidental run at the end of the line with no note is discarded.
      if (i >= n) break;
      c = s.charAt(i);

      // a note letter A-G or a-g; otherwise rest or skip
      if ((c >= 'A' && c <= 'G') || (c >= 'a' && c <= 'g')) {
        int pitch = letterPitch(c);
        i++;
        // octave marks: ' raises, , lowers
        while (i < n && (s.charAt(i) == ',' || s.charAt(i) == '\'')) {
          // Example: c' is 84 and C, is 48.
          pitch += s.charAt(i) == '\'' ? 12 : -12;
          i++;
        }
        pitch += acc;
        double[] dr = readDuration(s, i);
        // Slot 1 carries the index after the length suffix.
        i = (int) dr[1];
        v.notes.add(new Note(pitch, dr[0]));
      } else if (c == 'z' || c == 'Z' || c == 'x') {
        i++;
        double[] dr = readDuration(s, i);
        i = (int) dr[1];
        v.notes.add(new Note(-1, dr[0]));
      } else {
        // Ties are skipped here, so a tied note sounds again.
        i++; // decorations, dashes, ties, etc. — ignored
      }
    }
  }

  /** MIDI number of the letter without octave marks (C..B = 60..71, c..b = 72..83). */
  private static int letterPitch(char c) {
    boolean lower = c >= 'a';
    char u = Character.toUpperCase(c);
    int[] semis = {9, 11, 0, 2, 4, 5, 7}; // A,B,C,D,E,F,G offset from C
    int base = lower ? 72 : 60; // c = C5 = 72; C = C4 = 60
    return base + semis[u - 'A'];
  }

  /** Parse the length suffix after a note: integer digits and/or a /d fraction. */
  private static double[] readDuration(String s, int i) {
    final int n = s.length();
    int j = i;
    StringBuilder num = new StringBuilder();
    while (j < n && Character.isDigit(s.charAt(j))) {
      num.append(s.charAt(j++));
    }
    int den = 1;
    if (j < n && s.charAt(j) == '/') {
      j++;
      StringBuilder d = new StringBuilder();
      while (j < n && Character.isDigit(s.charAt(j))) {
        d.append(s.charAt(j++));
      }
      // "/" alone halves. Examples: "3/2" is 1.5, "/4" is 0.25, "2" is 2. A digit run beyond int
      // range throws NumberFormatException.
      den = d.length() > 0 ? Integer.parseInt(d.toString()) : 2;
    }
    double dur = (num.length() > 0 ? Integer.parseInt(num.toString()) : 1);
    dur /= den;
    return new double[] {dur, j};
  }

  private static int intOr(String s, int fallback) {
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
