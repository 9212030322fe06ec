package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.ProtocolJson;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Schema for the client settings file (~/.graphicalmud/settings.json). Owns all serialization to and
 * from disk. Fails open to hardcoded defaults.
 */
public final class SettingsConfig {

    /**
     * Public mutable fields because the mapper reads and writes them directly. Each field is one
     * top-level section of the file.
     */
    public KeyBindings keyBindings = new KeyBindings();
    public Graphics graphics = new Graphics();

    /** Schema version of the file. */
    public Integer version;

    /**
     * Notices produced while applying the saved key bindings on load. Runtime output only.
     */
    @JsonIgnore
    public List<String> loadNotices = new ArrayList<>();

    /** Graphics preferences. */
    public static final class Graphics {
        /** Multi-sample anti-aliasing. Default on. */
        public boolean msaaEnabled = true;
        /** UI scale override; 0 = auto. */
        public float uiScaleOverride = 0f;
        /** Open the client fullscreen. */
        public boolean fullscreen = false;
        /** Windowed-mode width in pixels. */
        public int windowWidth = 1366;
        /** Windowed-mode height in pixels. */
        public int windowHeight = 768;
        /** Synchronize to the display's refresh rate. */
        public boolean vsync = true;

        /** Reset graphics preferences to factory defaults. */
        public void resetToDefaults() {
            // These values must match the field initialisers above, so a reset equals a freshly
            // constructed Graphics.
            msaaEnabled = true;
            uiScaleOverride = 0f;
            fullscreen = false;
            windowWidth = 1366;
            windowHeight = 768;
            vsync = true;
        }
    }

    /** Path of the settings file. */
    public static Path settingsFile() {
        // This is a different directory from the one SessionStore uses.
        return Path.of(System.getProperty("user.home"), ".graphicalmud", "settings.json");
    }

    /** Load from the default location, fail open. */
    public static SettingsConfig loadDefault() {
        SettingsConfig cfg = new SettingsConfig();
        cfg.load(settingsFile());
        return cfg;
    }

    /** Read sections from {@code file} if it exists. */
    public void load(Path file) {
        // Notices are reset on every load so they never carry over from an earlier load.
        loadNotices = new ArrayList<>();
        try {
            if (Files.exists(file)) {
                // The whole file parses as a SettingsConfig, but only keyBindings, graphics and
                // version are taken from it.
                SettingsConfig loaded = ProtocolJson.mapper().readValue(
                        Files.readString(file), SettingsConfig.class);
                if (loaded != null) {
                    if (loaded.keyBindings != null) {
                        // A file with no version is passed as 0, letting applySaved treat it as
                        // older than any versioned file.
                        loadNotices = keyBindings.applySaved(loaded.keyBindings.keys, loaded.version != null ? loaded.version : 0);
                    }
                    if (loaded.graphics != null) {
                        // The graphics section is replaced wholesale. A missing section keeps the
                        // current values, and fields missing inside it keep the Graphics
                        // initialisers.
                        graphics = loaded.graphics;
                    }
                }
            }
            // The version is stamped current even when no file exists. It is skipped only when
            // reading or parsing threw.
            version = KeyBindings.CURRENT_VERSION;
        } catch (Exception e) {
            // Fail open: keep whatever was already loaded.
        }
    }

    /** Best-effort write to {@code file}. A save failure is swallowed. */
    public void save(Path file) {
        // The version is set before serialising, so every written file carries the current version.
        version = KeyBindings.CURRENT_VERSION;
        try {
            Path parent = file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // loadNotices is excluded from the output by @JsonIgnore.
            Files.writeString(file, ProtocolJson.mapper().writeValueAsString(this));
        } catch (Exception e) {
            // Non-fatal.
        }
    }
}
