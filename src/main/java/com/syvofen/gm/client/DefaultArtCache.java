package com.syvofen.gm.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client-side in-memory cache of the default-art tables: a GLOBAL table and an AREA table for
 * one named area.
 *
 * <p>This is a pure value type with no GPU / input dependency; the menu reads it to mark slots
 * filled/empty.</p>
 */
final class DefaultArtCache {

    private Map<String, String> global = Map.of();
    private Map<String, String> area = Map.of();
    private String areaSlug;
    private boolean warmed;

    /** Replace the GLOBAL table. */
    void setGlobal(Map<String, String> table) {
        // Marks the cache warm even when the table is null or empty, so warmed means a sync
        // arrived, not that slots are filled.
        this.global = copy(table);
        this.warmed = true;
    }

    /**
     * Replace the AREA table for the named area. A null/blank slug drops the area scope back
     * to empty, clearing any stale per-area data.
     */
    void setArea(String slug, Map<String, String> table) {
        // A blank slug discards the incoming table too, so area() can never hold entries without a
        // slug.
        if (slug == null || slug.isBlank()) {
            this.areaSlug = null;
            this.area = Map.of();
        } else {
            this.areaSlug = slug;
            this.area = copy(table);
        }
        this.warmed = true;
    }

    /** Convenience: replace both tables in one shot. */
    void applyRoomSync(Map<String, String> globalTable, String syncAreaSlug, Map<String, String> areaTable) {
        setGlobal(globalTable);
        setArea(syncAreaSlug, areaTable);
    }

    /**
     * Splice an edit result into the cache.
     *
     * <p>The global table is applied when present. The area table is applied only when it names an
     * area AND no area is cached yet or that area matches the cached one, so a differing area never
     * overwrites the cached area's table.</p>
     */
    void applyRoomEdit(Map<String, String> globalTable, String editAreaSlug, Map<String, String> areaTable) {
        if (globalTable != null) setGlobal(globalTable);
        // When no area is cached yet, the edit's area is adopted and becomes the cached area from
        // here on.
        if (editAreaSlug != null && !editAreaSlug.isBlank() && areaTable != null
                && (areaSlug == null || areaSlug.equals(editAreaSlug))) {
            setArea(editAreaSlug, areaTable);
        }
    }

    /** GLOBAL slot-format -> asset-id table (empty until first warm). */
    Map<String, String> global() {
        return global;
    }

    /** AREA slot-format -> asset-id table for {@link #areaSlug()} (empty when not area-scoped). */
    Map<String, String> area() {
        return area;
    }

    /** The area slug the area table belongs to, or {@code null} when not area-scoped. */
    String areaSlug() {
        return areaSlug;
    }

    /** True once either table has been set at least once (even to an empty table). */
    boolean isWarmed() {
        return warmed;
    }

    /** The table for the given scope (AREA may be empty when not area-scoped). */
    Map<String, String> tableFor(DefaultArtScope scope) {
        // Any scope other than AREA, null included, reads the global table.
        return scope == DefaultArtScope.AREA ? area : global;
    }

    /**
     * Snapshots into a new insertion-ordered map, so later changes to the caller's map do not
     * reach the cache.
     */
    private static Map<String, String> copy(Map<String, String> table) {
        if (table == null || table.isEmpty()) return Map.of();
        return Collections.unmodifiableMap(new LinkedHashMap<>(table));
    }
}
