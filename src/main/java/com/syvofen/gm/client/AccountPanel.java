package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.SessionEntry;
import com.syvofen.gm.common.protocol.SessionListSync;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Row layout for the Account screen. These pure functions lay out the rows
 * (a "Change password..." action, an "Appearance..." action, then one row per
 * live session — {@code <device label> — created <date> — expires <date>
 * [Revoke]} — with the current session flagged <em>(this device)</em> instead
 * of a revoke, plus a trailing "[Esc] Close"), and resolve a pressed row back
 * to an {@link Action}. Everything here is a pure function of the
 * {@link SessionListSync} plus the last change-password error.
 *
 * <p>The dates are formatted in UTC ({@code yyyy-MM-dd HH:mm}).
 */
final class AccountPanel {

    /**
     * Locale.ROOT keeps the digits and pattern independent of the JVM's default locale. The UTC
     * zone is required because an Instant carries no zone, so without withZone the date fields
     * can't be formatted. So the same session shows the same date on every client.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
                    .withZone(ZoneOffset.UTC);

    /** What one row resolves to when pressed. */
    enum Action { CHANGE_PASSWORD, APPEARANCE, REVOKE }

    /** A pressed row's action — for {@link Action#REVOKE}, the session's
     *  handle; null for the other actions. */
    static final class RowAction {
        final Action action;
        final String handle;

        RowAction(Action action, String handle) {
            this.action = action;
            this.handle = handle;
        }
    }

    private AccountPanel() {}

    /**
     * The row labels, in the menu's top-to-bottom order. A non-blank
     * {@code error} (the last change-password failure) becomes an unselectable
     * "! ..." line first so it reads like a prompt warning.
     */
    static String[] lines(SessionListSync sync, String error) {
        List<String> out = new ArrayList<>();
        if (error != null && !error.isBlank()) {
            out.add("! " + error);
        }
        out.add("Change password...");
        out.add("Appearance...");
        for (SessionEntry s : sync.sessions) {
            out.add("  " + sessionLine(s));
        }
        out.add("[Esc] Close");
        return out.toArray(new String[0]);
    }

    /** One session row: label, created/expires dates, and its current-device
     *  flag or (for every other session) the "[Revoke]" offer. */
    private static String sessionLine(SessionEntry s) {
        // A null or blank label falls back to "Unknown device" so the row never starts with an
        // empty name.
        String label = s.deviceLabel != null && !s.deviceLabel.isBlank()
                ? s.deviceLabel : "Unknown device";
        String tag = s.current ? " (this device)" : "  [Revoke]";
        return label
                + " — created " + STAMP.format(Instant.ofEpochMilli(s.createdAtMs))
                + " — expires " + STAMP.format(Instant.ofEpochMilli(s.expiresAtMs))
                + tag;
    }

    /**
     * The row a {@link #lines} menu press maps to: {@code Change password...}
     * at the top (after the optional error line), then {@code Appearance...},
     * then one row per session — the current session is <em>not</em> revocable
     * ({@code null}) — then Close ({@code null}). The current session's handle
     * is therefore never produced as a {@link Action#REVOKE} target. Pure —
     * takes the same inputs {@link #lines} did.
     */
    static RowAction actionFor(SessionListSync sync, String error, int row) {
        // The starting index must mirror lines(): a non-blank error adds one row on top and shifts
        // every later row down by one. Any change to the row order in lines() has to be made here
        // too.
        int i = (error != null && !error.isBlank()) ? 1 : 0;
        if (row == i) { return new RowAction(Action.CHANGE_PASSWORD, null); }
        if (row == ++i) { return new RowAction(Action.APPEARANCE, null); }
        ++i;
        for (SessionEntry s : sync.sessions) {
            if (row == i) {
                // A press on the current session yields null, so the client can never revoke its
                // own handle from this menu.
                return s.current ? null : new RowAction(Action.REVOKE, s.handle);
            }
            ++i;
        }
        // Reached for the Close row and for any out-of-range row, including negative ones, since
        // no counter value ever matches them.
        return null; // Close
    }
}
