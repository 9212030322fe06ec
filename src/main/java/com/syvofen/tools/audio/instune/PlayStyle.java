package com.syvofen.tools.audio.instune;

/**
 * Configuration for the "dynamic" play style.
 *
 * playsPerRow: how many plays to hold each intro row before stepping to
 * the next one.
 *
 * autoAdvance: once the intro rows are done, switch to autonomous play;
 * when false, the intro starts over from its first row.
 *
 * minTracksPlaying: a lane only steps off while more than this many
 * lanes are on.
 *
 * fullResetCadence: every Nth play, lanes that are off come back on at
 * their last row. 0 = never.
 *
 * stepProbability: chance per play that a random single move occurs.
 * 0..1; 1.0 = every play.
 *
 * rowOrder: optional custom intro row order; null = top to bottom.
 */
public final class PlayStyle {

    public String name = "dynamic";
    public int playsPerRow = 4;
    public int minTracksPlaying = 3;
    public int fullResetCadence = 4;
    /**
     * At 1.0, rollStep draws no random number.
     */
    public double stepProbability = 1.0;
    public int[] rowOrder;
    public boolean autoAdvance = true;

    public static PlayStyle dynamicDefault() {
        return new PlayStyle();
    }

    /**
     * A new mapper is made on each call; nothing is shared between loads.
     */
    private static com.fasterxml.jackson.databind.ObjectMapper mapper() {
        return new com.fasterxml.jackson.databind.ObjectMapper();
    }

    public static PlayStyle load(java.io.File f) throws java.io.IOException {
        // The file is merged into a default instance, so fields left out of the file keep the
        // defaults above.
        return mapper().readerForUpdating(dynamicDefault()).readValue(f);
    }
}
