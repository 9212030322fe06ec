package com.syvofen.gm.common.music;

import java.util.List;
import java.util.Set;

/**
 * The deterministic "template ingredients" of an area's song: key, tempo,
 * mood and a handful of GM instrument programs, plus the seed that feeds the
 * {@code AreaSongBuilder} pattern generation. Every field is derived from
 * static area data by {@link AreaThemeResolver}; nothing here is free-form
 * text.
 */
public final class SongTheme {
    public final MusicalKey key;
    public final int tempoBpm;
    public final Set<Mood> mood;
    /** GM melodic programs (0-127), ordered by preference - the lead first. */
    public final List<Integer> instruments;
    /** Stable seed mixed into pattern generation, so each area reads as its
     *  own song. Same seed -> same song. */
    public final long seed;

    public SongTheme(MusicalKey key, int tempoBpm, Set<Mood> mood, List<Integer> instruments, long seed) {
        this.key = key;
        this.tempoBpm = tempoBpm;
        // Copies make the theme immutable and detached from the caller's collections; List.copyOf
        // and Set.copyOf reject null elements.
        this.mood = Set.copyOf(mood);
        // The lead program stays first, and AreaSongBuilder builds one melodic lane per entry in
        // this order.
        this.instruments = List.copyOf(instruments);
        this.seed = seed;
    }
}
