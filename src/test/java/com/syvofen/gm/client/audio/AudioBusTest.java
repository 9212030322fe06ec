/*
 * Checks that AudioBus plays a synthesised footstep through libgdx. The sound is rendered, written
 * as a WAV into the AudioCache folder and loaded through Gdx.audio once, then replayed at gains
 * scaled by the master volume. The libgdx Audio and Sound interfaces are replaced by reflection
 * proxies that record what they receive. Gdx.files is the real desktop implementation, so the
 * cached WAV is actually read from disk.
 */
package com.syvofen.gm.client.audio;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.backends.lwjgl3.audio.Wav;
import com.badlogic.gdx.files.FileHandle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AudioBusTest {

    @AfterEach
    void noAudio() {
        // Gdx keeps these as static fields, so they are cleared after each test to keep the
        // proxies from reaching other tests.
        Gdx.audio = null;
        Gdx.files = null;
    }

    @Test
    void footstepIsSynthesisedCachedAndLoadedOnceAsAWavLibgdxReads(@TempDir Path dir) throws Exception {
        List<FileHandle> loaded = new ArrayList<>();
        List<Object> gains = new ArrayList<>();
        // A play call records its first argument, the volume, and returns sound id 1. Every other
        // Sound method returns null.
        Sound sound = (Sound) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Sound.class},
                (p, m, args) -> m.getName().equals("play") && gains.add(args[0]) ? 1L : null);
        // Each Audio call records its first argument as a FileHandle and hands back the recording
        // Sound.
        Gdx.audio = (Audio) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Audio.class},
                (p, m, args) -> loaded.add((FileHandle) args[0]) ? sound : null);
        Gdx.files = new Lwjgl3Files();
        AudioSettings settings = new AudioSettings();
        settings.master = 0.5f;
        AudioBus bus = new AudioBus(settings, new AudioCache(dir), false);

        String key = FootstepSfx.recipeKeyFor("forest", 0);
        bus.playSfx(key, 0.5f);
        bus.playSfx(key, 1f);

        // Master 0.5 halves each requested volume: 0.5 becomes 0.25 and 1 becomes 0.5.
        assertEquals(List.of(0.25f, 0.5f), gains);
        // Two plays but one load shows that the loaded Sound is reused between calls.
        assertEquals(1, loaded.size());
        try (Wav.WavInputStream wav = new Wav.WavInputStream(loaded.get(0))) {
            assertEquals(1, wav.channels);
            assertEquals(SfxSynth.SAMPLE_RATE, wav.sampleRate);
            // The data size is two bytes per rendered sample, which matches mono 16-bit PCM.
            assertEquals(SfxRecipes.byName(key).render().length * 2, wav.dataRemaining);
        }
    }
}
