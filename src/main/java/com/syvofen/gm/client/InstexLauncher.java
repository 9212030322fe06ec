package com.syvofen.gm.client;

import com.syvofen.tools.graphics.instex.store.v1.Recipe;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Hands a {@link Recipe seed} off to InsTex and opens InsTex on it.
 *
 * <h3>How the client finds InsTex</h3>
 * The client never imports an InsTex class. It treats InsTex as a separate process,
 * resolving the launch command in this order:
 * <ol>
 *   <li>{@code -Dinstex.cmd} / {@code INSTEX_CMD} — a full whitespace-separated command
 *       (e.g. {@code /usr/bin/instex}, or a native binary path);</li>
 *   <li>{@code -Dinstex.jar} / {@code INSTEX_JAR} — a path to an {@code InsTex.jar}, run as
 *       {@code java -jar <path>};</li>
 *   <li>the installed copy at {@link #defaultInstallPath ~}{@code /.graphicalmud/tools/InsTex.jar};</li>
 *   <li>an {@code InsTex.jar} sitting in the running app's own directory;</li>
 *   <li>{@code java -jar InsTex.jar} last, relative to the working directory.</li>
 * </ol>
 *
 * <h3>How the seed reaches InsTex</h3>
 * The launcher writes the seed to a file in {@link #store()} and launches InsTex with that
 * file's path as the last argument.
 */
public class InstexLauncher {

    /** Where seeds are staged before launch. */
    private final RecipeTemplateStore store;
    /** full launch command minus the file argument, resolved once on construction */
    private final List<String> baseCommand;

    public InstexLauncher(RecipeTemplateStore store) {
        this(store, defaultBaseCommand());
    }

    /** Launcher with an explicit base command — a full InsTex launch minus the file argument. */
    public InstexLauncher(RecipeTemplateStore store, List<String> baseCommand) {
        this.store = store;
        // Snapshots the command; later changes to the caller's list do not affect launches, and
        // null elements are rejected here.
        this.baseCommand = List.copyOf(baseCommand);
    }

    /** The store the launcher stages seeds into. */
    public RecipeTemplateStore store() {
        return store;
    }

    /** Writes the seed to the store and returns its path. */
    public Path stage(String name, Recipe seed) {
        return store.save(name, seed);
    }

    /** The full command InsTex would be launched with for {@code file} — exposed so resolution is testable. */
    public List<String> command(Path file) {
        // A fresh list on each call leaves the base command untouched; the file path is always the
        // last argument.
        List<String> cmd = new ArrayList<>(baseCommand);
        cmd.add(file.toString());
        return cmd;
    }

    /**
     * Stages the seed and launches InsTex on it, inheriting the client's console so InsTex's own
     * output shows up there. Returns once the startup grace period passes.
     *
     * <p>A process that cannot be started, or that exits with a non-zero code within the grace
     * period, is surfaced as an {@link IOException} carrying the command that was tried and
     * install hints.
     */
    public Process launch(String name, Recipe seed) throws IOException {
        Path file = stage(name, seed);
        List<String> cmd = command(file);
        try {
            // start() throws IOException when the command cannot be run; that case and an early
            // non-zero exit both reach the catch below.
            Process process = new ProcessBuilder(cmd).inheritIO().start();
            requireStartedUp(process);
            return process;
        } catch (IOException e) {
            // The original exception is kept as the cause, with the attempted command and setup
            // hints added to the message.
            throw new IOException(e.getMessage()
                    + "\nCommand tried: " + String.join(" ", cmd)
                    + "\nInstall InsTex: build example-org/InsTex with `mvn -Pdist package` and"
                    + " copy target/InsTex.jar to " + defaultInstallPath() + " (checked automatically)."
                    + "\nOr point elsewhere with -Dinstex.cmd / INSTEX_CMD (full command)"
                    + " or -Dinstex.jar / INSTEX_JAR (path to jar).", e);
        }
    }

    /** How long to give a launched process to die on its own before calling it a working launch. */
    private static final long STARTUP_GRACE_MILLIS = 500L;

    /**
     * If the process is still running once the grace window passes, it started. Exiting inside
     * the window with a non-zero code is raised as an {@link IOException}.
     */
    static void requireStartedUp(Process process) throws IOException {
        try {
            // waitFor returns false while the process is still running, so a process alive after
            // the grace window passes. An exit with code 0 inside the window also passes.
            if (process.waitFor(STARTUP_GRACE_MILLIS, TimeUnit.MILLISECONDS)
                    && process.exitValue() != 0) {
                throw new IOException("InsTex exited immediately (code " + process.exitValue() + ").");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for InsTex to start.", e);
        }
    }

    /** the resolved launch command with no file appended — see the class doc for the order */
    static List<String> defaultBaseCommand() {
        return defaultBaseCommand(runningAppDirectory());
    }

    /** {@link #defaultBaseCommand()} with the running app's directory passed in. */
    static List<String> defaultBaseCommand(Path appDir) {
        String cmd = config("instex.cmd", "INSTEX_CMD");
        if (cmd != null && !cmd.isBlank()) {
            List<String> parts = new ArrayList<>();
            // Split on runs of whitespace, so instex.cmd cannot carry a path containing spaces;
            // instex.jar keeps inner spaces because it is passed as one argument.
            for (String part : cmd.trim().split("\\s+")) parts.add(part);
            return parts;
        }
        String jar = config("instex.jar", "INSTEX_JAR");
        if (jar != null && !jar.isBlank()) return List.of("java", "-jar", jar.trim());
        Path installed = defaultInstallPath();
        // Checked once, at construction, so a jar installed later is used only by a new launcher.
        if (Files.isRegularFile(installed)) return List.of("java", "-jar", installed.toString());
        // Null when the code location cannot be resolved; this step is then skipped.
        if (appDir != null) {
            Path bundled = appDir.resolve("InsTex.jar");
            if (Files.isRegularFile(bundled)) return List.of("java", "-jar", bundled.toString());
        }
        // Not checked for existence; a missing jar shows up only when the launch fails.
        return List.of("java", "-jar", "InsTex.jar");
    }

    /** Where {@code InsTex.jar} is (expected to be) installed — under the user's home. */
    static Path defaultInstallPath() {
        return Path.of(System.getProperty("user.home"), ".graphicalmud", "tools", "InsTex.jar");
    }

    /**
     * The directory the running client's code lives in: the parent of the jar, or the classes
     * directory itself. {@code null} when it cannot be resolved.
     */
    static Path runningAppDirectory() {
        try {
            CodeSource source = InstexLauncher.class.getProtectionDomain().getCodeSource();
            if (source == null) return null;
            Path location = Path.of(source.getLocation().toURI());
            // From a jar the location is the jar file, so its parent is used; from a classes
            // directory the location is the directory itself.
            return Files.isRegularFile(location) ? location.getParent() : location;
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    /** System property first, then the environment variable. */
    private static String config(String sysProp, String envVar) {
        String value = System.getProperty(sysProp);
        // A system property that is set but empty still wins over the environment variable, and
        // the isBlank check then skips that whole step.
        return value != null ? value : System.getenv(envVar);
    }
}
