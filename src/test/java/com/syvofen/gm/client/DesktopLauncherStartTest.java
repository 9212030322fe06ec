/*
 * Checks how the client picks its server address and how the launcher walks its list of OpenGL
 * modes, calling the static helpers directly with lookup functions standing in for the process
 * environment and a supplied clock.
 */
package com.syvofen.gm.client;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DesktopLauncherStartTest {

    @Test
    void endpointComesFromTheEnvironmentThenTheBundledProperties() {
        // GM_ENDPOINT wins over GM_HOST, is trimmed, and gains the trailing slash.
        assertEquals("ws://example.org:9000/", ClientEndpoint.resolve(
                Map.of("GM_ENDPOINT", " ws://example.org:9000 ", "GM_HOST", "other")::get, null));
        assertEquals("ws://box:7000/", ClientEndpoint.resolve(Map.of("GM_HOST", "box")::get, null));
        assertEquals("ws://localhost:7001/", ClientEndpoint.resolve(Map.of("GM_PORT", "7001")::get, null));
        // An unfiltered ${gm.endpoint} placeholder counts as unset and falls back to localhost
        // port 7000, the same result as with the bundled resource default.
        assertEquals("ws://localhost:7000/", ClientEndpoint.resolve(k -> null, "${gm.endpoint}"));
        assertEquals("ws://localhost:7000/", ClientEndpoint.resolve(k -> null, ClientEndpoint.resourceDefault()));
        assertEquals("x", DesktopLauncher.arg(new String[] {" "}, 0, "x"));
    }

    @Test
    void glCascadeMovesOnAfterAQuickContextFailureAndEndsInTheSoftwareRelaunch() {
        List<GlBackend.Mode> tried = new ArrayList<>();
        // The clock is pinned at 0, so each failure lands inside the context window; GL20 and GL32
        // are each tried once and the cascade then returns the software relaunch result, 42.
        int code = DesktopLauncher.runGlPlanCascade(GlBackend.plan(k -> null), "client", "test", mode -> {
            tried.add(mode);
            throw new IllegalStateException("no context");
        }, () -> 42, () -> 0L);
        assertEquals(42, code);
        assertEquals(List.of(GlBackend.Mode.GL20, GlBackend.Mode.GL32), tried);

        // A failure after the context window is not a context failure: it propagates.
        long[] now = {0};
        assertThrows(IllegalStateException.class, () -> DesktopLauncher.runGlPlanCascade(
                GlBackend.plan(k -> null), "client", "test", mode -> {
                    // Advancing by exactly the window length already counts as a late failure.
                    now[0] += GlBackend.CONTEXT_FAILURE_WINDOW_MS;
                    throw new IllegalStateException("crash");
                }, () -> 42, () -> now[0]));

        // With GM_SOFTWARE set to 0 the plan is SOFTWARE alone and GM_GL does not change it; a
        // GM_GL value is trimmed, and GL32-core maps to GL32.
        assertEquals(List.of(GlBackend.Mode.SOFTWARE), GlBackend.plan(Map.of("GM_SOFTWARE", "0", "GM_GL", "gl30")::get));
        assertEquals(List.of(GlBackend.Mode.GL32), GlBackend.plan(Map.of("GM_GL", " GL32-core ")::get));
    }
}
