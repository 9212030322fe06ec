package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.PlayerBrowseSync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Observable state for the Search Players overlay: the cached {@link PlayerBrowseSync} catalog,
 * the live query, and the current selection.
 *
 * <p>Selection tracks by <b>name</b> ({@link PlayerBrowseSync.PlayerEntry#name}), not a positional
 * index. A fresh open has no default selection, and a selection that falls out of the visible list
 * is dropped.
 */
final class PlayerPickerModel {
    /** Cached players keyed by name -- drives both the list and {@link #selectedEntry()}. */
    private final Map<String, PlayerBrowseSync.PlayerEntry> playersByName = new LinkedHashMap<>();
    private final boolean mutedFirst;
    private final boolean includeOffline;
    private String query = "";
    private String selectedName;
    private String statusNote;

    /**
     * Fresh open, empty query, no selection. {@code mutedFirst} floats muted players to the top of
     * the list; {@code includeOffline} widens the filter from online-only to all players.
     */
    static PlayerPickerModel open(boolean mutedFirst, boolean includeOffline) {
        return new PlayerPickerModel(mutedFirst, includeOffline);
    }

    private PlayerPickerModel(boolean mutedFirst, boolean includeOffline) {
        this.mutedFirst = mutedFirst;
        this.includeOffline = includeOffline;
    }

    /**
     * Seed the catalog from a browse response. On {@code OK} the cached list is rebuilt and the
     * status cleared; on a failed/missing load only the status is set.
     */
    void applyCatalog(PlayerBrowseSync sync) {
        // A failed or null response changes only the status note; the cached players and selection
        // stay as they were.
        if (sync == null || !"OK".equals(sync.status)) {
            statusNote = sync != null && sync.note != null ? sync.note : "Could not load players.";
            return;
        }
        statusNote = null;
        // Cleared before refilling, so players missing from the new catalog disappear.
        playersByName.clear();
        List<PlayerBrowseSync.PlayerEntry> incoming = sync.players != null ? sync.players : List.of();
        for (PlayerBrowseSync.PlayerEntry e : incoming) {
            // Null entries and null names are skipped. A repeated name overwrites the earlier
            // entry but keeps its first insertion position.
            if (e != null && e.name != null) {
                playersByName.put(e.name, e);
            }
        }
        // No default selection on a fresh catalog -- but if a selection from a prior catalog
        // survived and is still in view, keep it; otherwise clear it.
        ensureSelection();
    }

    String query() {
        return query;
    }

    boolean includeOffline() {
        return includeOffline;
    }

    /** Set the live query and reconcile the selection (a surviving match keeps it). */
    void setQuery(String text) {
        // Null becomes empty, so query.trim() elsewhere never throws.
        query = text != null ? text : "";
        ensureSelection();
    }

    /** Clear the query. */
    void clearQuery() {
        setQuery("");
    }

    /** True when a query filter is in effect. */
    boolean isSearchMode() {
        return !query.trim().isEmpty();
    }

    String selectedName() {
        return selectedName;
    }

    /** The selected player's full entry for the detail pane, or {@code null} when unselected/stale. */
    PlayerBrowseSync.PlayerEntry selectedEntry() {
        return selectedName != null ? playersByName.get(selectedName) : null;
    }

    String statusNote() {
        return statusNote;
    }

    /** Set (or clear) the footer status note. */
    void setStatusNote(String note) {
        statusNote = note;
    }

    /**
     * Select a player by name. A {@code null}/blank name clears the selection. Returns whether the
     * selection actually changed so the caller can avoid a needless detail rebuild.
     */
    boolean selectPlayer(String name) {
        String next = name;
        // Blank is normalized to null, so "  " and null both mean no selection.
        if (next != null && next.isBlank()) next = null;
        if (Objects.equals(selectedName, next)) return false;
        // The name isn't checked against the catalog; an unknown name is kept, and selectedEntry()
        // then returns null.
        selectedName = next;
        return true;
    }

    /** The chosen player name, or {@code null} when no player is selected. */
    String confirmName() {
        return selectedName;
    }

    /**
     * The visible, sorted player list: filtered by query and online/offline, sorted by name (or, when
     * {@code mutedFirst}, muted players first, each group by name). Null-safe so a partial entry can't
     * throw the render loop.
     */
    List<PlayerBrowseSync.PlayerEntry> filteredPlayers() {
        // Lowercased once with Locale.ROOT, matching the lowercasing in contains().
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<PlayerBrowseSync.PlayerEntry> out = new ArrayList<>();
        for (PlayerBrowseSync.PlayerEntry e : playersByName.values()) {
            if (e == null) continue;
            if (!includeOffline && !e.playing) continue;
            if (!q.isEmpty() && !matches(e, q)) continue;
            out.add(e);
        }
        // List.sort is stable, so names equal ignoring case keep catalog order.
        out.sort((a, b) -> {
            if (mutedFirst) {
                boolean am = a.isMuted();
                boolean bm = b.isMuted();
                if (am != bm) return am ? -1 : 1;
            }
            return nullSafe(a.name).compareToIgnoreCase(nullSafe(b.name));
        });
        return out;
    }

    /** True when the cached catalog holds at least one player. */
    boolean hasCatalog() {
        return !playersByName.isEmpty();
    }

    /** Drop the selection if it's no longer visible after a filter/catalog change. */
    private void ensureSelection() {
        if (selectedName == null) return;
        // Reconciles against the visible list, not the whole catalog, so a player hidden by the
        // query or offline filter loses the selection.
        for (PlayerBrowseSync.PlayerEntry e : filteredPlayers()) {
            if (selectedName.equals(e.name)) return;
        }
        selectedName = null;
    }

    private static boolean matches(PlayerBrowseSync.PlayerEntry e, String q) {
        return contains(e.name, q) || contains(e.roomName, q);
    }

    private static boolean contains(String field, String q) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(q);
    }

    private static String nullSafe(String s) {
        return s != null ? s : "";
    }
}
