package com.syvofen.gm.client;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

/**
 * Desktop entry point for the graphical client.
 *
 * <p>Every mode launches through {@link #launchWithGlCascade}: the GL backends of
 * {@link GlBackend#plan} are tried in order, and when none opens a window the program relaunches
 * itself once with software rendering.</p>
 */
public final class DesktopLauncher {
    private DesktopLauncher() {}

    /** This class's fully-qualified name, passed as the main class of a relaunch. */
    private static final String MAIN_CLASS = DesktopLauncher.class.getName();

    /** MSAA sample count used when antialiasing is enabled. */
    private static final int MSAA_SAMPLES = 4;

    public static void main(String[] args) throws IOException {
        // Swatch sheet mode: hand the path to SwatchSheet and skip the client.
        String sheetPath = flagValue(args, "--swatches");
        // Swatch mode is checked before every other flag and never opens a client window.
        if (sheetPath != null) { SwatchSheet.main(new String[] { sheetPath }); return; }

        // The first argument, when present and not blank, overrides the resolved endpoint.
        String serverUri = arg(args, 0, ClientEndpoint.resolve());

        Function<String, String> env = System::getenv;

        // UI screenshot harness mode.
        String uiShotsDir = flagValue(args, "--ui-shots");
        if (uiShotsDir != null) {
            // Modes are tested in order: UI shots, then worldshots, then replay; only when none is
            // given does the normal client start.
            System.exit(launchWithGlCascade(env, "UI shots", uiShotsDir,
                    gl -> runUiShots(uiShotsDir, gl), () -> relaunchSoftware(args)));
            return;
        }

        // World screenshot harness mode.
        String worldShotsDir = flagValue(args, "--worldshots");
        if (worldShotsDir != null) {
            String outDir = flagValue(args, "--output-dir", "./worldshot-output");
            System.exit(launchWithGlCascade(env, "worldshots", worldShotsDir,
                    gl -> runWorldShots(worldShotsDir, outDir, gl), () -> relaunchSoftware(args)));
            return;
        }

        // Scripted-replay mode.
        String replayPath = flagValue(args, "--replay");
        if (replayPath != null) {
            String outDir = flagValue(args, "--output-dir", "./replay-output");
            System.exit(launchWithGlCascade(env, "replay", replayPath,
                    gl -> runReplay(replayPath, outDir, gl), () -> relaunchSoftware(args)));
            return;
        }

        System.exit(launchWithGlCascade(env, "client", serverUri, gl -> {
            run(serverUri, gl);
            return 0;
        }, () -> relaunchSoftware(args)));
    }

    /**
     * Launch one window role. A software-rendering child runs directly on GL20; otherwise the
     * backend plan is walked by {@link #runGlPlanCascade}.
     */
    static int launchWithGlCascade(
            Function<String, String> env, String role, String detail,
            ToIntFunction<Lwjgl3ApplicationConfiguration.GLEmulation> hardware,
            IntSupplier softwareRelaunch
    ) {
        // A software child runs directly on GL20 and never reaches the plan, so it cannot trigger
        // another software relaunch.
        if (GlBackend.isSoftwareChild(env)) {
            System.out.println(">> Starting " + role + " -> " + detail + "   [software-child]");
            return hardware.applyAsInt(Lwjgl3ApplicationConfiguration.GLEmulation.GL20);
        }
        return runGlPlanCascade(GlBackend.plan(env), role, detail, mode -> hardware.applyAsInt(glEmulation(mode)),
                softwareRelaunch, System::currentTimeMillis);
    }

    /**
     * Walk a {@link GlBackend#plan} in order, returning the result of the first step that runs. A
     * failure that {@link GlBackend#looksLikeContextFailure looks like a context failure} with more
     * steps left moves on to the next step; any other failure is rethrown. A
     * {@link GlBackend.Mode#SOFTWARE} step hands off to the software relaunch.
     */
    static int runGlPlanCascade(
            List<GlBackend.Mode> plan, String role, String detail,
            ToIntFunction<GlBackend.Mode> run,
            IntSupplier softwareRelaunch, LongSupplier clock
    ) {
        for (int i = 0; i < plan.size(); i++) {
            var step = plan.get(i);
            // A SOFTWARE step ends the walk; any steps listed after it never run.
            if (step == GlBackend.Mode.SOFTWARE) return softwareRelaunch.getAsInt();
            // Timed per step, so the failure check sees how long this attempt lived before it
            // threw.
            long start = clock.getAsLong();
            try {
                System.out.println(">> Starting " + role + " -> " + detail + "   [" + step.label + "]");
                return run.applyAsInt(step);
            } catch (Throwable t) {
                long lifetime = clock.getAsLong() - start;
                boolean more = i + 1 < plan.size();
                // The last step's failure, or a failure that does not look like a context failure,
                // propagates to the caller instead of being swallowed.
                if (!more || !GlBackend.looksLikeContextFailure(lifetime)) throw t;
                System.err.println("   [" + step.label + "] could not open a GL window ("
                        + t.getMessage() + "); trying next backend...");
            }
        }
        // Reached only for an empty plan: every other path returns or throws inside the loop.
        return 1;
    }

    private static void run(String serverUri, Lwjgl3ApplicationConfiguration.GLEmulation emulation) {
        SettingsConfig settings = SettingsConfig.loadDefault();

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("GraphicalMud - Darkhaven");
        if (settings.graphics.fullscreen) {
            config.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());
        } else {
            config.setWindowedMode(settings.graphics.windowWidth, settings.graphics.windowHeight);
        }
        config.useVsync(settings.graphics.vsync);
        config.setForegroundFPS(60);
        // Requests a GL 3.2 context over the chosen emulation.
        config.setOpenGLEmulation(emulation, 3, 2);

        int samples = settings.graphics.msaaEnabled ? MSAA_SAMPLES : 0;
        launchWithMsaaFallback(config, () -> new GraphicalMudClient(serverUri), samples);
    }

    /**
     * Launch with the requested MSAA sample count; when that launch dies quickly like a context
     * failure, retry once with no antialiasing.
     */
    private static void launchWithMsaaFallback(
            Lwjgl3ApplicationConfiguration config,
            Supplier<ApplicationListener> client, int samples
    ) {
        // Arguments are red, green, blue and alpha bits, 16-bit depth, no stencil, then the MSAA
        // sample count.
        config.setBackBufferConfig(8, 8, 8, 8, 16, 0, samples);
        long start = System.currentTimeMillis();
        try {
            new Lwjgl3Application(client.get(), config);
        } catch (Throwable t) {
            // With zero samples there is nothing left to drop, so any failure is rethrown.
            if (samples == 0 || !GlBackend.looksLikeContextFailure(System.currentTimeMillis() - start)) throw t;
            System.err.println("   " + samples + "x MSAA rejected by this GL backend (" + t.getMessage()
                    + "); retrying with no antialiasing...");
            config.setBackBufferConfig(8, 8, 8, 8, 16, 0, 0);
            // A fresh listener is built for the retry; a second failure propagates.
            new Lwjgl3Application(client.get(), config);
        }
    }

    /** Emulation for a plan step; anything other than GL30/31/32 maps to GL20. */
    static Lwjgl3ApplicationConfiguration.GLEmulation glEmulation(GlBackend.Mode mode) {
        switch (mode) {
            case GL30:
                return Lwjgl3ApplicationConfiguration.GLEmulation.GL30;
            case GL31:
                return Lwjgl3ApplicationConfiguration.GLEmulation.GL31;
            case GL32:
                return Lwjgl3ApplicationConfiguration.GLEmulation.GL32;
            default:
                return Lwjgl3ApplicationConfiguration.GLEmulation.GL20;
        }
    }

    /** Relaunch this program in a new JVM with Mesa software rendering and return its exit code. */
    private static int relaunchSoftware(String[] args) {
        String javaBin = GlBackend.javaBinary(System.getProperty("java.home"));
        String classpath = System.getProperty("java.class.path");
        List<String> cmd = GlBackend.softwareCommand(javaBin, classpath, MAIN_CLASS, args);
        System.out.println(">> No hardware GL backend opened a window; relaunching with software rendering...");
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
            // These variables are set only in the child's environment; this process is unchanged.
            pb.environment().put("GM_GL_RELAUNCHED", "1");
            pb.environment().put("LIBGL_ALWAYS_SOFTWARE", "true");
            pb.environment().put("__GLX_VENDOR_LIBRARY_NAME", "mesa");
            // Blocks until the child exits; its exit code becomes this process's exit code through
            // main.
            return pb.start().waitFor();
        } catch (IOException e) {
            System.err.println("Software relaunch failed: " + e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor cleared before reporting failure.
            Thread.currentThread().interrupt();
            return 1;
        }
    }

    private static int runUiShots(String outputDir, Lwjgl3ApplicationConfiguration.GLEmulation emulation) {
        Path out = Path.of(outputDir);

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("GraphicalMud - UI Shots");
        config.setWindowedMode(1366, 768);
        config.useVsync(false);
        config.setOpenGLEmulation(emulation, 3, 2);
        config.disableAudio(true);
        config.setBackBufferConfig(8, 8, 8, 8, 16, 0, 0);

        new Lwjgl3Application(new UiScreenHarness(out), config);
        // The Lwjgl3Application constructor runs the loop until the window closes, so the harness
        // exit code is read only after the run ends.
        return UiScreenHarness.exitCode();
    }

    private static int runWorldShots(String fixtureDir, String outputDir,
                                      Lwjgl3ApplicationConfiguration.GLEmulation emulation) {
        Path fixtures = Path.of(fixtureDir);
        Path out      = Path.of(outputDir);

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("GraphicalMud - World Shots");
        config.setWindowedMode(1366, 768);
        config.useVsync(false);
        config.setOpenGLEmulation(emulation, 3, 2);
        config.disableAudio(true);
        // No MSAA.
        config.setBackBufferConfig(8, 8, 8, 8, 16, 0, 0);

        new Lwjgl3Application(new WorldShotHarness(fixtures, out), config);
        return WorldShotHarness.exitCode();
    }

    /**
     * Replay mode: runs a replay script against the client. The first {@code connect} command in the
     * script supplies the launch endpoint.
     */
    private static int runReplay(String scriptPath, String outputDir,
                                  Lwjgl3ApplicationConfiguration.GLEmulation emulation) {
        ReplayScript script;
        try {
            script = new ReplayScript(Path.of(scriptPath));
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Failed to load replay script: " + e.getMessage());
            return 1;
        }

        String endpoint = ClientEndpoint.resolve();
        // Only the first connect command counts; with none, the resolved default endpoint is used.
        for (ReplayCommand c : script.commands()) {
            if (c instanceof ReplayCommand.Connect conn) {
                endpoint = conn.uri();
                break;
            }
        }

        ReplayDriver driver = new ReplayDriver(script.commands(), Path.of(outputDir));
        // A final copy is needed because endpoint is reassigned above and the lambda can capture
        // only effectively final locals.
        final String replayEndpoint = endpoint;

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("GraphicalMud - Replay");
        config.setWindowedMode(1366, 768);
        config.useVsync(false);
        config.setOpenGLEmulation(emulation, 3, 2);
        config.disableAudio(true);
        launchWithMsaaFallback(config, () -> {
            GraphicalMudClient client = new GraphicalMudClient(replayEndpoint);
            client.wireReplayDriver(driver);
            return client;
        }, MSAA_SAMPLES);

        return driver.exitCode();
    }

    /** Value of the option immediately following {@code flag}, or {@code null} when absent or last token. */
    static String flagValue(String[] args, String flag) {
        // Stops one short of the end, so a flag given as the last token has no value: ["--replay"]
        // gives null.
        for (int i = 0; i < args.length - 1; i++) {
            if (flag.equals(args[i])) return args[i + 1];
        }
        return null;
    }

    /** Value of the option following {@code flag}, or {@code fallback} when it is absent or last token. */
    static String flagValue(String[] args, String flag, String fallback) {
        String v = flagValue(args, flag);
        return v != null ? v : fallback;
    }

    /** i-th argument, or {@code fallback} when it is absent or blank. */
    static String arg(String[] args, int i, String fallback) {
        // A blank argument counts as absent and gives the fallback.
        return args.length > i && !args[i].isBlank() ? args[i] : fallback;
    }
}
