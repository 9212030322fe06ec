package com.syvofen.gm.client.audio;

import com.syvofen.gm.common.protocol.ProtocolJson;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The player's audio preferences: per-channel gains (0.0–1.0) and a mute,
 * applied multiplicatively — {@code effectiveGain(channel) = master × channel}
 * (zero while muted). Loaded/saved as JSON ({@code ~/.graphicalmud/audio.json});
 * gains are clamped when the effective gain is computed.
 *
 * <p>A missing or unreadable file yields defaults, and a failed save is
 * ignored.
 */
public class AudioSettings {

    public static final int CURRENT_VERSION = 1;

    public enum Channel { SFX, MUSIC }

    /**
     * save() always writes {@link #CURRENT_VERSION} here, whatever value was loaded.
     */
    public int version = CURRENT_VERSION;
    public float master = 1.0f;
    public float sfx = 1.0f;
    public float music = 1.0f;
    public boolean muted = false;
    /** Music synth soundfont, or the literal "-default-". */
    public String musicSoundfont = "-default-";

    /** The gain one channel's sounds should actually play at — zero when muted. */
    public float effectiveGain(Channel channel) {
        if (muted) {
            return 0f;
        }
        float channelGain = channel == Channel.MUSIC ? music : sfx;
        // Example: master 0.8 and sfx 1.5 give 0.8 × 1.0 = 0.8. A negative gain counts as 0.
        return clamp01(master) * clamp01(channelGain);
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    public static Path defaultFile() {
        return Path.of(System.getProperty("user.home"), ".graphicalmud", "audio.json");
    }

    public static AudioSettings loadFrom(Path file) {
        try {
            if (Files.exists(file)) {
                AudioSettings loaded = ProtocolJson.mapper().readValue(
                        Files.readString(file), AudioSettings.class);
                // readValue yields null for a JSON document that is just "null", and that case
                // also falls through to defaults.
                if (loaded != null) {
                    return loaded;
                }
            }
        } catch (Exception ignored) {
            // A bad audio file falls back to defaults.
        }
        // A missing file, a read error, a parse error and a null result all end here with fresh
        // defaults.
        return new AudioSettings();
    }

    public void save(Path file) {
        try {
            this.version = CURRENT_VERSION;
            Path parent = file.getParent();
            // getParent is null for a bare file name; then the file goes to the working directory
            // and no directory is created.
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, ProtocolJson.mapper().writeValueAsString(this));
        } catch (Exception ignored) {
            // Saving is best-effort.
        }
    }
}
