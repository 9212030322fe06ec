/*
 * Wire message carrying the account's session rows, with the TYPE string copied into each instance
 * so the receiver can tell it from other messages.
 */
package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server &rarr; client: the account's sessions.
 */
public class SessionListSync {
    public static final String TYPE = "SESSION_LIST_SYNC";
    public String type = TYPE;

    /**
     * Starts empty so a message built with the no-argument constructor has a list rather than
     * null; the other constructor replaces it with the caller's list.
     */
    public List<SessionEntry> sessions = new ArrayList<>();

    public SessionListSync() {}

    public SessionListSync(List<SessionEntry> sessions) {
        this.sessions = sessions;
    }
}
