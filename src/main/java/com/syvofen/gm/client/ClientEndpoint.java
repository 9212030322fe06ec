package com.syvofen.gm.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.function.Function;

/** Picks which server endpoint the desktop client connects to. Precedence:
 *  {@code GM_ENDPOINT}, then {@code GM_HOST}+{@code GM_PORT}, then the
 *  bundled {@code client.properties} default, then localhost. An unfiltered
 *  {@code ${...}} placeholder in the properties file is treated as unset.
 *  The path component is always normalised to at least {@code /}. */
public final class ClientEndpoint {

    /** Localhost default. */
    public static final String DEFAULT_ENDPOINT = "ws://localhost:7000";

    static final String RESOURCE = "/client.properties";
    static final String KEY = "gm.endpoint";

    private ClientEndpoint() {}

    /** Picks an endpoint using the live environment and bundled default. */
    public static String resolve() {
        return resolve(System::getenv, resourceDefault());
    }

    /** Environment tag derived from the endpoint's hostname
     *  ({@code localhost}/{@code 127.0.0.1} → {@code "local"}). */
    public static String env(String endpoint) {
        if (!nonBlank(endpoint)) return "local";
        try {
            // URI.create throws IllegalArgumentException on malformed input. getHost() is null
            // when there is no authority part.
            String host = URI.create(endpoint.trim()).getHost();
            if (!nonBlank(host)
                || "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) return "local";
            // Lower-cased so hostnames that differ only in case get the same tag.
            return host.toLowerCase();
        } catch (IllegalArgumentException e) {
            return "local";
        }
    }

    /** Package-private so it can be driven with a fake {@code env} lookup —
     *  we can't mutate the real process env from Java. */
    static String resolve(Function<String, String> env, String resourceDefault) {
        // Full websocket URL override.
        String endpoint = env.apply("GM_ENDPOINT");
        // GM_ENDPOINT wins over GM_HOST and GM_PORT.
        if (nonBlank(endpoint)) return withPath(endpoint.trim());

        // Host/port override. Each field independently defaults so one can be set without the other.
        String host = env.apply("GM_HOST");
        String port = env.apply("GM_PORT");
        if (nonBlank(host) || nonBlank(port)) {
            String h = nonBlank(host) ? host.trim() : "localhost";
            String p = nonBlank(port) ? port.trim() : "7000";
            return withPath("ws://" + h + ":" + p);
        }

        return withPath(
            usable(resourceDefault) ? resourceDefault.trim() : DEFAULT_ENDPOINT
        );
    }

    /** Reads {@code gm.endpoint} from the bundled resource; null on any I/O failure. */
    static String resourceDefault() {
        try (InputStream in = ClientEndpoint.class.getResourceAsStream(RESOURCE)) {
            if (in == null) return null;
            Properties props = new Properties();
            props.load(in);
            return props.getProperty(KEY);
        } catch (IOException ignored) {
            return null;
        }
    }

    /** Appends {@code /} when the URI has no path; otherwise returns it unchanged. */
    private static String withPath(String endpoint) {
        String path = URI.create(endpoint).getPath();
        if (path != null && !path.isEmpty()) return endpoint;
        return endpoint.endsWith("/") ? endpoint : endpoint + "/";
    }

    private static boolean usable(String s) {
        // Rejects a placeholder such as ${gm.endpoint} that was left unfiltered in the resource.
        return nonBlank(s) && !s.trim().startsWith("${");
    }

    private static boolean nonBlank(String s) {
        return s != null && !s.isBlank();
    }
}
