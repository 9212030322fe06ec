package com.syvofen.gm.common.protocol;

/**
 * Server &rarr; client: one area's song. Carries both outcomes &mdash; the song data
 * when {@link #available}, or the answer that the area has no song.
 */
public class SongData {
    public static final String TYPE = "SONG_DATA";
    public String type = TYPE;

    /** The area asked for. */
    public String areaSlug;
    /** The song's hash; null when unavailable. */
    public String hash;
    /** Base64 of the song bytes; null when {@link #available} is false. */
    public String data;
    /** {@code false} = the server has no song for this area. */
    public boolean available;

    public static SongData of(String areaSlug, String hash, String base64) {
        SongData d = new SongData();
        d.areaSlug = areaSlug;
        d.hash = hash;
        d.data = base64;
        // Availability follows the payload alone, so a hash with null data still reads as
        // unavailable.
        d.available = base64 != null;
        return d;
    }

    /**
     * hash and data stay null.
     */
    public static SongData unavailable(String areaSlug) {
        SongData d = new SongData();
        d.areaSlug = areaSlug;
        d.available = false;
        return d;
    }
}
