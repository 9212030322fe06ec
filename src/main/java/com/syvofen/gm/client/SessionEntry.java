package com.syvofen.gm.client;

/**
 * One stored WebSocket session identity for rejoining.
 *
 * <p>Identity is {@code (env, username, character)}; {@code token} is an opaque
 * credential string.
 */
public final class SessionEntry {

    public String env;
    public String username;
    public String character;
    public String token;
    /** Time in ms at or after which the entry counts as expired; 0 = no expiry. */
    public long expiresAt;

    public SessionEntry() {}

    public SessionEntry(String env, String username, String character, String token, long expiresAt) {
        this.env = env;
        this.username = username;
        this.character = character;
        this.token = token;
        this.expiresAt = expiresAt;
    }

    public boolean isExpired(long nowMs) {
        // expiresAt 0 or below never expires. For example, expiresAt 1000 is expired at nowMs 1000
        // but not at 999.
        return expiresAt > 0L && nowMs >= expiresAt;
    }

    /** True when env, username and character all match. */
    public boolean sameIdentity(SessionEntry other) {
        // Nulls match nulls. token and expiresAt are not compared.
        return other != null
                && eq(env, other.env)
                && eq(username, other.username)
                && eq(character, other.character);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
