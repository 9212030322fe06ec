package com.syvofen.gm.client.audio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * On-disk cache of a room song's compressed bytes. Files live at
 * {@code ~/.graphicalmud/song-cache/<areaSlug>-<hash>.instune}, so a
 * different hash is simply a cache miss and stale files never need
 * explicit invalidation.
 */
public class SongCache {

    private static final String EXT = ".instune";

    private final Path dir;

    public SongCache() {
        this(defaultDir());
    }

    /** Point the cache at a specific directory (e.g. a temp dir in tests). */
    public SongCache(Path dir) {
        this.dir = dir;
    }

    static Path defaultDir() {
        return Path.of(System.getProperty("user.home"), ".graphicalmud", "song-cache");
    }

    /** The file a given (room slug, cache key) maps to. */
    public Path fileFor(String areaSlug, String hash) {
        // For example, slug "docks" and hash "ab12" give docks-ab12.instune inside the cache
        // directory.
        return dir.resolve(areaSlug + "-" + hash + EXT);
    }

    /** Cached bytes for this room + hash, or {@code null} on a miss. */
    public byte[] load(String areaSlug, String hash) {
        // A null slug or hash counts as a miss, so no path is built from it.
        if (areaSlug == null || hash == null) return null;
        Path f = fileFor(areaSlug, hash);
        // A missing file, or a cache directory not yet created, is an ordinary miss.
        if (!Files.isRegularFile(f)) return null;
        try {
            return Files.readAllBytes(f);
        } catch (IOException e) {
            // An unreadable file is also treated as a miss, so callers only ever see bytes or
            // null.
            return null;
        }
    }

    /** Best-effort write — a failure just means the song is not cached. */
    public void save(String areaSlug, String hash, byte[] bytes) {
        if (areaSlug == null || hash == null || bytes == null) return;
        try {
            // The directory is created lazily on the first save; this does nothing if it already
            // exists.
            Files.createDirectories(dir);
            // An existing file for the same slug and hash is overwritten.
            Files.write(fileFor(areaSlug, hash), bytes);
        } catch (IOException ignored) {
            // non-fatal, the room song simply isn't cached
        }
    }
}
