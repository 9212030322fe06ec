package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.MobBrowseSync;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;

/** Immutable catalog snapshot, query, single-select target, and scope filter. */
final class MobBrowserModel {
    /** The kinds shown in the browser; every kind when none are given. */
    private final Set<MobBrowseSync.Kind> kindScope;
    /** Optional per-entry art-version filter; null = no filter. */
    private final IntPredicate artVersionFilter;

    private List<MobBrowseSync.Entry> catalog = List.of();
    private String query = "";
    private String selectedKey; // null = none checked
    private String statusNote;

    /** Opens the browser without an art-version filter. */
    static MobBrowserModel open(Set<MobBrowseSync.Kind> kindScope) {
        return open(kindScope, null);
    }

    /** Opens the browser with an art-version filter. */
    static MobBrowserModel open(Set<MobBrowseSync.Kind> kindScope, IntPredicate artVersionFilter) {
        return new MobBrowserModel(kindScope, artVersionFilter);
    }

    private MobBrowserModel(Set<MobBrowseSync.Kind> kindScope, IntPredicate artVersionFilter) {
        // Null or empty means every kind. The empty check is also required because EnumSet.copyOf
        // throws on an empty non-EnumSet collection.
        this.kindScope = (kindScope == null || kindScope.isEmpty())
                ? EnumSet.allOf(MobBrowseSync.Kind.class)
                : EnumSet.copyOf(kindScope);
        this.artVersionFilter = artVersionFilter;
    }

    void applyCatalog(MobBrowseSync sync) {
        // A failed or missing sync keeps the previous catalog and only sets the status note.
        if (sync == null || !"OK".equals(sync.status)) {
            statusNote = sync != null && sync.note != null ? sync.note : "Could not load targets.";
            return;
        }
        statusNote = null;
        catalog = sync.entries != null ? List.copyOf(sync.entries) : List.of();
        // The selection is cleared if the new catalog no longer shows it.
        ensureSelectionVisible();
    }

    /** Search query; a non-blank query enters search mode. */
    String query() {
        return query;
    }

    void setQuery(String text) {
        query = text != null ? text : "";
        // A query that hides the selected entry clears the selection.
        ensureSelectionVisible();
    }

    void clearQuery() {
        setQuery("");
    }

    boolean isSearchMode() {
        // A whitespace-only query is not search mode, matching the trim in filteredEntries.
        return !query.trim().isEmpty();
    }

    Set<MobBrowseSync.Kind> kindScope() {
        return kindScope;
    }

    /** Stable key for the single-select target row, or null. */
    String selectedKey() {
        return selectedKey;
    }

    /**
     * Single-selects a target; a blank key clears the selection.
     * Returns true when the selection changed.
     */
    boolean select(String key) {
        // Null and blank both clear the selection. The key is not checked against the catalog; an
        // unknown key just resolves to no entry.
        String next = (key != null && key.isBlank()) ? null : key;
        if (Objects.equals(selectedKey, next)) {
            return false;
        }
        selectedKey = next;
        return true;
    }

    MobBrowseSync.Entry selectedEntry() {
        return findSelected();
    }

    private MobBrowseSync.Entry findSelected() {
        if (selectedKey == null) {
            return null;
        }
        for (MobBrowseSync.Entry e : catalog) {
            // Only kind scope and art version are checked here, not the query.
            if (e != null && e.kind != null && kindScope.contains(e.kind) && passesArtVersion(e)
                    && selectedKey.equals(rowKey(e.kind, e.id))) {
                return e;
            }
        }
        return null;
    }

    private void ensureSelectionVisible() {
        if (selectedKey == null) {
            return;
        }
        for (MobBrowseSync.Entry e : filteredEntries()) {
            if (selectedKey.equals(rowKey(e.kind, e.id))) {
                return;
            }
        }
        selectedKey = null; // selection no longer in the filtered list
    }

    /** Stable per-row key: kind + id (avoids cross-kind id collisions). */
    static String rowKey(MobBrowseSync.Kind kind, String id) {
        // Example: NPC and "wolf" give "NPC:wolf". The kind must be non-null.
        return kind.name() + ":" + id;
    }

    String statusNote() {
        return statusNote;
    }

    /** Status banner text (errors). */
    void setStatusNote(String note) {
        statusNote = note;
    }

    /** Entries matching the query within the permitted kinds, in catalog order. */
    List<MobBrowseSync.Entry> filteredEntries() {
        // Matching is a case-insensitive substring test on id, slug or name. Locale.ROOT keeps
        // case mapping independent of the user's locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<MobBrowseSync.Entry> out = new ArrayList<>();
        for (MobBrowseSync.Entry e : catalog) {
            if (e == null || e.kind == null || !kindScope.contains(e.kind)
                    || !passesArtVersion(e)) {
                continue;
            }
            if (q.isEmpty() || matches(e, q)) {
                out.add(e);
            }
        }
        return out;
    }

    private boolean passesArtVersion(MobBrowseSync.Entry e) {
        return artVersionFilter == null || artVersionFilter.test(e.artVersion);
    }

    private static boolean matches(MobBrowseSync.Entry e, String q) {
        return contains(e.id, q) || contains(e.slug, q) || contains(e.name, q);
    }

    private static boolean contains(String field, String q) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(q);
    }

    /** The checked target's id, or null when nothing is checked. */
    String confirmId() {
        // Null when nothing is selected or the selection falls outside the scope or filter.
        MobBrowseSync.Entry selected = findSelected();
        return selected != null ? selected.id : null;
    }
}
