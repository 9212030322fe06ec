package com.syvofen.gm.common.protocol;

/**
 * One live session &mdash; times in wall-clock millis, and {@link #current} marking
 * the row that is this connection.
 */
public class SessionEntry {
    public String handle;
    /** Device label of the session. */
    public String deviceLabel;
    /**
     * Both times are wall-clock epoch milliseconds, so they compare directly with
     * System.currentTimeMillis().
     */
    public long createdAtMs;
    public long expiresAtMs;
    public boolean current;

    public SessionEntry() {}

    public SessionEntry(String handle, String deviceLabel, long createdAtMs, long expiresAtMs, boolean current) {
        this.handle = handle;
        this.deviceLabel = deviceLabel;
        this.createdAtMs = createdAtMs;
        this.expiresAtMs = expiresAtMs;
        this.current = current;
    }
}
