package com.syvofen.gm.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Pure decisions for the client's OpenGL-context auto-recovery. When the default context can't
 * be used the client walks, in order:
 *
 * <ol>
 *   <li>main launch   &rarr; {@link Mode#GL20}</li>
 *   <li>{@code GL20} retry &rarr; {@link Mode#GL32}    (an OpenGL 3.2 Core context)</li>
 *   <li>{@code GL32} retry &rarr; {@link Mode#SOFTWARE} (software rendering)</li>
 * </ol>
 *
 * No env var or LibGDX is touched here; the environment is passed in as a lookup function.
 *
 * <p>Only an auto launch walks the ladder. A forced launch ({@code GM_GL} / {@code GM_SOFTWARE})
 * runs exactly the requested tier &mdash; a forced {@code SOFTWARE} launch is distinct from the
 * {@linkplain #isSoftwareChild relaunched child}.
 */
public final class GlBackend {

    /**
     * Guard env var set on the relaunched software child.
     */
    public static final String RELAUNCHED_ENV = "GM_GL_RELAUNCHED";

    /**
     * A death faster than this after launch counts as a context failure.
     */
    static final long CONTEXT_FAILURE_WINDOW_MS = 5_000;

    /**
     * The concrete context request a launch runs under.
     */
    public enum Mode {
        /** Desktop GL 2.0 &mdash; the default. */
        GL20("default"),
        /** An OpenGL 3.0 context. */
        GL30("gl30"),
        /** An OpenGL 3.1 context. */
        GL31("gl31"),
        /** An OpenGL 3.2 Core Profile context. */
        GL32("gl32-core"),
        /** Software-rendered. */
        SOFTWARE("software");

        /** Short label for logging. */
        public final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    /**
     * The automatic fallback chain, in the order {@link #plan} returns it.
     */
    private static final List<Mode> AUTO_CHAIN =
            List.of(Mode.GL20, Mode.GL32, Mode.SOFTWARE);

    private GlBackend() {
    }

    /**
     * The single forced mode, or {@code null} for an auto launch. {@code GM_SOFTWARE}
     * sets {@link Mode#SOFTWARE} (checked first); otherwise {@code GM_GL} names it.
     * An unknown {@code GM_GL} falls back to {@link Mode#GL20}.
     */
    public static Mode forced(Function<String, String> env) {
        // GM_SOFTWARE wins over GM_GL, and any non-blank value counts, so even "0" or "false"
        // forces software.
        if (nonBlank(env.apply("GM_SOFTWARE"))) {
            return Mode.SOFTWARE;
        }
        String gl = env.apply("GM_GL");
        if (!nonBlank(gl)) {
            return null;
        }
        // Trimmed and lowercased with Locale.ROOT, so " GL30 " matches "gl30" whatever the default
        // locale's case rules are.
        return switch (gl.trim().toLowerCase(Locale.ROOT)) {
            case "software" -> Mode.SOFTWARE;
            case "gl30" -> Mode.GL30;
            case "gl31" -> Mode.GL31;
            case "gl32", "gl32-core" -> Mode.GL32;
            // Any other non-blank value, "default" included, forces GL20, so the launch gets no
            // fallback ladder rather than falling back to auto.
            default -> Mode.GL20;
        };
    }

    /**
     * The context-init plan for this launch: the forced mode alone, or {@link #AUTO_CHAIN}.
     */
    public static List<Mode> plan(Function<String, String> env) {
        Mode forced = forced(env);
        // Either branch returns an unmodifiable list, and AUTO_CHAIN is the one shared instance.
        return forced != null ? List.of(forced) : AUTO_CHAIN;
    }

    /**
     * Whether this process is the relaunched software child ({@link #RELAUNCHED_ENV} set).
     */
    public static boolean isSoftwareChild(Function<String, String> env) {
        // A blank value counts as unset, the same rule as for the force variables.
        return nonBlank(env.apply(RELAUNCHED_ENV));
    }

    /**
     * Whether a death {@code elapsedMs} after launch falls inside the context-failure window.
     */
    public static boolean looksLikeContextFailure(long elapsedMs) {
        // Strict bound: a death at exactly 5000 ms is not a context failure, and a negative
        // elapsed time always is.
        return elapsedMs < CONTEXT_FAILURE_WINDOW_MS;
    }

    /**
     * {@code java} under {@code javaHome}, with the {@code .exe} suffix on Windows
     * (detected from {@code os.name}).
     */
    public static String javaBinary(String javaHome) {
        // A missing os.name reads as "" and so as non-Windows; the test is a plain substring match
        // on "win".
        boolean windows = System.getProperty("os.name", "")
                .toLowerCase(Locale.ROOT).contains("win");
        return javaHome + File.separator + "bin" + File.separator + (windows ? "java.exe" : "java");
    }

    /**
     * The software child's argv: {@code <java> -cp <classpath> <mainClass> <args…>}.
     */
    public static List<String> softwareCommand(String javaBinary, String classpath,
                                               String mainClass, String[] args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(javaBinary);
        cmd.add("-cp");
        cmd.add(classpath);
        cmd.add(mainClass);
        // Arguments follow the main class verbatim and in order; an empty array yields exactly
        // four elements.
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    private static boolean nonBlank(String s) {
        return s != null && !s.isBlank();
    }
}
