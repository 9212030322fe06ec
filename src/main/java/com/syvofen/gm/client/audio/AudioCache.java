package com.syvofen.gm.client.audio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Generated-SFX WAV cache at {@code ~/.graphicalmud/audio-cache/}.
 * The first use of a recipe renders and writes it; later uses read the
 * existing file. File names include the {@link SfxRecipe#version version},
 * so bumping a recipe's version makes it render into a new file.
 *
 * <p>A write failure is rethrown as an {@link UncheckedIOException}.
 */
public class AudioCache {

    private static final String EXT = ".wav";

    private final Path dir;

    public AudioCache() {
        this(defaultDir());
    }

    public AudioCache(Path dir) {
        this.dir = dir;
    }

    static Path defaultDir() {
        return Path.of(System.getProperty("user.home"), ".graphicalmud", "audio-cache");
    }

    /** The cache file for a recipe — whether or not it exists yet. */
    public Path fileFor(SfxRecipe recipe) {
        // Example: name "hit" at version 2 gives "hit-v2.wav" in the cache directory.
        return dir.resolve(recipe.name() + "-v" + recipe.version() + EXT);
    }

    /**
     * Ensure the recipe's WAV is on disk and return its path: returns the
     * existing file on a hit; on a miss renders the recipe, encodes it at
     * 44.1 kHz and writes it.
     */
    public Path materialize(SfxRecipe recipe) {
        Path file = fileFor(recipe);
        // A hit returns at once without rendering, and the file's contents are not examined.
        if (Files.isRegularFile(file)) {
            return file;
        }
        // Rendering runs before any directory or file is created, so a generator that throws
        // leaves nothing on disk.
        byte[] wav = WavCodec.encode(recipe.render(), 44100);
        try {
            // This is a no-op when the directory already exists.
            Files.createDirectories(dir);
            Files.write(file, wav);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
