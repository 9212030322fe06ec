package com.syvofen.gm.client.audio;

import java.util.function.Supplier;

/**
 * One generated sound: a versioned name for the cache/bus and a generator
 * producing PCM samples. Bumping a recipe's version makes the cache render a
 * new WAV for it; other recipes keep their cached files.
 *
 * <p>Encoding to WAV happens at the cache layer ({@code AudioCache}).
 */
public record SfxRecipe(String name, int version, Supplier<float[]> generator) {

    /**
     * Each call runs the generator again; AudioCache calls it only on a cache miss.
     */
    public float[] render() {
        return generator.get();
    }
}
