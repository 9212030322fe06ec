/*
 * Checks that AudioSettings saves and loads its volumes and mute flag as a JSON file, and that
 * effectiveGain combines them. A muted setting gives zero, and otherwise the master volume scales
 * the channel volume.
 */
package com.syvofen.gm.client.audio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AudioSettingsTest {

    @Test
    void volumesAndMuteSaveAndLoadAndMuteSilencesTheChannels(@TempDir Path dir) {
        // The gm folder does not exist yet, so save has to create the parent directories.
        Path file = dir.resolve("gm").resolve("audio.json");
        AudioSettings s = new AudioSettings();
        s.master = 0.8f;
        s.music = 0.5f;
        s.muted = true;
        s.save(file);

        AudioSettings back = AudioSettings.loadFrom(file);
        assertEquals(0f, back.effectiveGain(AudioSettings.Channel.MUSIC));
        assertEquals(0f, back.effectiveGain(AudioSettings.Channel.SFX));
        back.muted = false;
        // Unmuted, music is master 0.8 times music 0.5, which gives 0.4. SFX kept its default and
        // yields the master's 0.8.
        assertEquals(0.4f, back.effectiveGain(AudioSettings.Channel.MUSIC), 1e-6);
        assertEquals(0.8f, back.effectiveGain(AudioSettings.Channel.SFX), 1e-6);
    }

    @Test
    void anUnreadableFileLoadsTheDefaults(@TempDir Path dir) throws Exception {
        // Truncated JSON must not throw: loadFrom falls back to the defaults, which are full gain
        // and unmuted.
        Path file = Files.writeString(dir.resolve("audio.json"), "{\"master\": ");
        AudioSettings s = AudioSettings.loadFrom(file);
        assertEquals(1f, s.effectiveGain(AudioSettings.Channel.MUSIC));
        assertFalse(s.muted);
    }
}
