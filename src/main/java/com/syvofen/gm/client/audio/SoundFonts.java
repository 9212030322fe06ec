package com.syvofen.gm.client.audio;

import com.syvofen.tools.audio.instune.MidiEngine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Client-side SoundFont management. Two jobs:
 *
 * <ol>
 *   <li><b>Default.</b> Give {@link MidiEngine} a usable bank. We try, in order, the bundled
 *       {@code /soundfonts/default.sf2} resource and then a system SoundFont. Without one of
 *       these the JRE built-in bank may be empty → silent music.</li>
 *   <li><b>Choice.</b> The prefs dialog lists {@link #options()} — the
 *       reserved {@code -default-}/{@code -builtin-} plus every system bank
 *       {@link MidiEngine} can see — and {@link #applyToEngine}
 *       resolves the saved choice to a loaded bank.</li>
 * </ol>
 *
 * <p>The bundled default is extracted once to a temp file, which is deleted on JVM exit.
 */
public final class SoundFonts {

    /** Reserved pref value: load the default bank (bundled → system). */
    public static final String DEFAULT = "-default-";
    /** Reserved pref value: use the JRE-provided built-in bank. */
    public static final String BUILTIN = "-builtin-";

    /** Classpath resource of the bundled default SoundFont. */
    static final String BUNDLED_RESOURCE = "/soundfonts/default.sf2";

    private static final String TAG = "[music/soundfont] ";

    /**
     * Both fields are only touched inside the synchronized bundledDefault, so they are guarded by
     * the class lock.
     */
    private static boolean defaultExtractAttempted;
    private static File cachedDefault;

    private SoundFonts() {}

    /**
     * The dropdown values: {@link #DEFAULT} or {@link #BUILTIN} for the reserved modes, otherwise the
     * absolute path of a system SoundFont on the client's machine.
     */
    public static List<String> options() {
        List<String> out = new ArrayList<>();
        out.add(DEFAULT);
        out.add(BUILTIN);
        for (File f : MidiEngine.listSystemSoundbanks()) {
            String path = f.getAbsolutePath();
            // System paths are de-duplicated, and the two reserved values always stay first in the
            // list.
            if (!out.contains(path)) out.add(path);
        }
        return out;
    }

    /** Human-readable label for one dropdown value. */
    public static String label(String value) {
        // Null or blank gets the default label, matching how applyToEngine treats a null or blank
        // setting.
        if (value == null || value.isBlank() || DEFAULT.equals(value)) return "-default-";
        if (BUILTIN.equals(value)) return "built-in (system)";
        return new File(value).getName();
    }

    /**
     * Resolve {@code setting} (one of the dropdown values — {@link #DEFAULT}, {@link #BUILTIN}, or a file
     * path) into a loaded {@link MidiEngine}.
     */
    public static void applyToEngine(MidiEngine engine, String setting) {
        // An unset preference behaves exactly like an explicit DEFAULT.
        String s = (setting == null || setting.isBlank()) ? DEFAULT : setting;
        if (BUILTIN.equals(s)) {
            engine.useBuiltInSoundbank();
            System.out.println(TAG + "using the JRE built-in bank (" + engine.soundbankName() + ")");
            return;
        }
        if (!DEFAULT.equals(s)) {
            File chosen = new File(s); // a listed system bank path
            // The isFile check lets a saved path whose file has since gone fall through to the
            // default chain instead of failing.
            if (chosen.isFile() && engine.loadSoundbank(chosen)) {
                System.out.println(TAG + "loaded " + chosen.getName());
                return;
            }
            System.err.println(TAG + "could not load selected SoundFont '" + s + "' — falling back to default");
        }
        // Default: bundled bank first, then the system bank, then last-resort built-in.
        File bundled = bundledDefault();
        // If the bundled bank is missing or will not load, the system bank is tried next.
        if (bundled != null && engine.loadSoundbank(bundled)) {
            System.out.println(TAG + "loaded bundled default (FluidR3 GS)");
            return;
        }
        File system = MidiEngine.findSystemSoundbank();
        if (system != null && engine.loadSoundbank(system)) {
            System.out.println(TAG + "loaded system SoundFont " + system.getName());
            return;
        }
        // This is the last resort, so every path through this method leaves the engine with some
        // bank selected.
        engine.useBuiltInSoundbank();
        System.err.println(TAG + "no loadable SoundFont found — using the JRE built-in bank; "
                + "music will be SILENT if this JRE ships no default soundbank");
    }

    /**
     * The bundled default bank extracted to a temp file, memoised so the
     * copy happens once. Returns {@code null} if the resource is
     * missing or extraction fails.
     */
    static synchronized File bundledDefault() {
        // The flag is set before the attempt, so a failed extraction is never retried and later
        // calls return null straight away.
        if (defaultExtractAttempted) return cachedDefault;
        defaultExtractAttempted = true;
        try (InputStream in = SoundFonts.class.getResourceAsStream(BUNDLED_RESOURCE)) {
            if (in == null) {
                System.err.println(TAG + "bundled SoundFont resource " + BUNDLED_RESOURCE
                        + " is missing from the client");
                return null;
            }
            // A new temp file is used for each JVM; deleteOnExit removes it when the JVM shuts
            // down.
            File tmp = File.createTempFile("gm-soundfont-", ".sf2");
            tmp.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the file, and
            // Files.copy would otherwise throw FileAlreadyExistsException.
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            cachedDefault = tmp;
        } catch (IOException e) {
            System.err.println(TAG + "failed to unpack bundled SoundFont: " + e);
            cachedDefault = null;
        }
        return cachedDefault;
    }
}
