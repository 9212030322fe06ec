package com.syvofen.gm.client.audio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AudioCacheTest {

    @Test
    void materializedWavReadsBackWithTheRenderedLengthAndRate(@TempDir Path dir) throws Exception {
        Path wav = new AudioCache(dir).materialize(SfxRecipes.HIT);
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav.toFile())) {
            AudioFormat f = in.getFormat();
            assertEquals(SfxRecipes.HIT.render().length, in.getFrameLength());
            assertEquals(44100f, f.getSampleRate());
            assertEquals(16, f.getSampleSizeInBits());
            assertEquals(1, f.getChannels());
        }
    }
}
