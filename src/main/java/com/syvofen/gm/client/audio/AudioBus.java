package com.syvofen.gm.client.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;
import java.util.Map;

/**
 * The client's one-shot SFX player: a key resolves to a {@link SfxRecipe},
 * its cached WAV (generated on first miss) is decoded into a {@code Sound}
 * once and kept until {@link #disposeAll()}, and played with the effective
 * SFX channel gain. Each call plays a new voice, so overlapping sounds mix.
 *
 * <p>The bus is silent when {@code replayMode} is set or when
 * {@code Gdx.audio} is null; every sound call is then a no-op.
 */
public class AudioBus {

    private final AudioSettings settings;
    private final AudioCache cache;
    private final boolean enabled;
    /** Decoded-once SFX, keyed by {@link SfxRecipes} name. */
    private final Map<String, Sound> sounds = new HashMap<>();

    public AudioBus(AudioSettings settings, boolean replayMode) {
        this(settings, new AudioCache(), replayMode);
    }

    public AudioBus(AudioSettings settings, AudioCache cache, boolean replayMode) {
        this.settings = settings;
        this.cache = cache;
        // Gdx.audio is null when no audio backend is present. The flag is fixed here, so a bus
        // built silent stays silent for its lifetime.
        this.enabled = !replayMode && Gdx.audio != null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AudioSettings settings() {
        return settings;
    }

    /**
     * Play the SFX at the given gain, scaled by the SFX channel's effective
     * gain. Unknown keys are ignored.
     */
    public void playSfx(String key, float gain) {
        if (!enabled) {
            return;
        }
        SfxRecipe recipe = SfxRecipes.byName(key);
        if (recipe == null) {
            return;
        }
        // Decoding happens only on the first play of a key. If materialize throws, nothing is
        // stored in the map, so the next call retries.
        Sound sound = sounds.computeIfAbsent(key, name -> Gdx.audio.newSound(
                Gdx.files.absolute(cache.materialize(recipe).toString())));
        sound.play(gain * settings.effectiveGain(AudioSettings.Channel.SFX));
    }

    /**
     * Distance attenuation by grid distance: 1.0 on the player's own tile,
     * then {@code 1 / (1 + distance)}. Negative distances count as zero.
     */
    public static float attenuationFor(int gridDistance) {
        // Examples: distance 0 gives 1.0, distance 1 gives 0.5, distance 3 gives 0.25.
        return 1.0f / (1.0f + Math.max(0, gridDistance));
    }

    public void disposeAll() {
        for (Sound sound : sounds.values()) {
            sound.dispose();
        }
        // Clearing the map means a later playSfx decodes the sound again rather than reusing a
        // disposed one.
        sounds.clear();
    }
}
