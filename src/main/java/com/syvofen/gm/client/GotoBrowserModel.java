/*
 * Holds the goto browser's state: the area list, a room catalog keyed by room id, the search
 * query, the selected area and room, the fetched room detail, and a status note. Server responses
 * enter through applyCatalog and applyDetail, and user input through setQuery, selectArea and
 * selectRoom. Mutators that can hide the current pick run ensureAreaSelection before
 * ensureRoomSelection, because room filtering depends on the selected area. Filtered lists are
 * recomputed on every call rather than cached. A blank query shows every area; otherwise an area
 * is shown when it, or any room in it, matches.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.GotoBrowseSync;
import com.syvofen.gm.common.world.AreaRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Headless selection + filtering for the goto browser &mdash; areas and rooms share one search box.
 */
final class GotoBrowserModel {

    /**
     * Insertion order here is the room display order; putting an existing id again keeps that id's
     * original position.
     */
    private final Map<String, GotoBrowseSync.RoomEntry> roomsById = new LinkedHashMap<>();
    private List<AreaRegistry.Entry> areas = List.of();

    private String query = "";
    private String selectedAreaSlug;
    private String selectedRoomId;
    /**
     * Cleared whenever the selected room changes, so a stale detail is never kept under a new
     * selection.
     */
    private GotoBrowseSync.RoomDetail detail;
    private String statusNote;
    /**
     * The first visible area is selected through setAreas; no room is selected yet.
     */
    static GotoBrowserModel open(List<AreaRegistry.Entry> areas) {
        GotoBrowserModel model = new GotoBrowserModel();
        model.setAreas(areas);
        return model;
    }

    void setAreas(List<AreaRegistry.Entry> areas) {
        // Null is treated as an empty list.
        this.areas = areas != null ? List.copyOf(areas) : List.of();
        ensureAreaSelection();
    }

    void applyCatalog(GotoBrowseSync sync) {
        // A failed or missing response keeps the existing catalog and only sets the note, with a
        // fallback text when the response has none.
        if (sync == null || !"OK".equals(sync.status)) {
            this.statusNote = sync != null && sync.note != null ? sync.note : "Could not load rooms.";
            return;
        }
        this.statusNote = null;
        List<GotoBrowseSync.RoomEntry> incoming = sync.rooms != null ? sync.rooms : List.of();
        // An area-scoped response replaces only rooms whose areaSlug equals it, ignoring case, and
        // keeps the rest. The rooms added back move to the end of the display order.
        if (sync.areaSlug != null && !sync.areaSlug.isBlank()) {
            String slug = sync.areaSlug;
            roomsById.entrySet().removeIf(en -> en.getValue() != null
                    && slug.equalsIgnoreCase(nullSafe(en.getValue().areaSlug)));
            for (GotoBrowseSync.RoomEntry e : incoming) {
                // Entries without an id are dropped; for duplicate ids the later entry wins.
                if (e != null && e.roomId != null) {
                    roomsById.put(e.roomId, e);
                }
            }
        } else {
            // An unscoped response replaces the whole catalog.
            roomsById.clear();
            for (GotoBrowseSync.RoomEntry e : incoming) {
                if (e != null && e.roomId != null) {
                    roomsById.put(e.roomId, e);
                }
            }
        }
        // New rooms can make a hidden area visible or drop the selected room, so both selections
        // are rechecked.
        ensureAreaSelection();
        ensureRoomSelection();
    }

    void applyDetail(GotoBrowseSync sync) {
        // Unlike applyCatalog, a failure without its own note leaves the status note unchanged.
        if (sync == null || !"OK".equals(sync.status)) {
            if (sync != null && sync.note != null) {
                this.statusNote = sync.note;
            }
            return;
        }
        if (sync.detail == null) {
            return;
        }
        // The detail is accepted when nothing is selected, or when either the detail's roomId or
        // the response's roomId equals the selection. Example: selection "a", detail id "b",
        // response id "a" is accepted.
        if (selectedRoomId != null && !selectedRoomId.equals(sync.detail.roomId)
                && (sync.roomId == null || !selectedRoomId.equals(sync.roomId))) {
            return;
        }
        this.detail = sync.detail;
        this.statusNote = null;
    }

    String query() {
        return query;
    }

    void setQuery(String text) {
        // Changing the query can move the area selection to the first visible area and clear the
        // room selection.
        this.query = text != null ? text : "";
        ensureAreaSelection();
        ensureRoomSelection();
    }

    void clearQuery() {
        setQuery("");
    }

    boolean isSearchMode() {
        // A whitespace-only query does not count as search mode.
        return !query.trim().isEmpty();
    }

    String selectedAreaSlug() {
        return selectedAreaSlug;
    }

    String selectedRoomId() {
        return selectedRoomId;
    }

    GotoBrowseSync.RoomDetail detail() {
        return detail;
    }

    String statusNote() {
        return statusNote;
    }

    void setStatusNote(String statusNote) {
        this.statusNote = statusNote;
    }

    /**
     * Blank is normalised to null and the comparison is case-sensitive. Returns false when nothing
     * changes; any change clears the room and the detail. The slug is stored as given, without
     * checking it against the area list.
     */
    boolean selectArea(String slug) {
        String next = slug;
        if (next != null && next.isBlank()) {
            next = null;
        }
        if (Objects.equals(selectedAreaSlug, next)) {
            return false;
        }
        selectedAreaSlug = next;
        selectedRoomId = null;
        detail = null;
        ensureRoomSelection();
        return true;
    }

    /**
     * When the room's catalog entry names an area, the area selection follows it. No ensure pass
     * runs here.
     */
    boolean selectRoom(String roomId) {
        String next = roomId;
        if (next != null && next.isBlank()) {
            next = null;
        }
        if (Objects.equals(selectedRoomId, next)) {
            return false;
        }
        selectedRoomId = next;
        detail = null;
        if (next != null) {
            GotoBrowseSync.RoomEntry e = roomsById.get(next);
            if (e != null && e.areaSlug != null) {
                selectedAreaSlug = e.areaSlug;
            }
        }
        return true;
    }

    /** {@code true} while the Rooms pane holds the selection. */
    boolean isRoomPaneActive() {
        // Once any room is picked, keyboard navigation moves within rooms instead of areas.
        return selectedRoomId != null;
    }

    /**
     * The selection id {@code delta} steps from the active pane's current pick, as computed by
     * {@link PickerListNav#moveSelection}. The caller applies it via {@link #selectArea} / {@link #selectRoom}.
     */
    String nextSelectionId(int delta) {
        // Ids come from the currently filtered lists, so navigation only reaches visible rows.
        return isRoomPaneActive()
                ? PickerListNav.moveSelection(roomIds(filteredRooms()), selectedRoomId, delta)
                : PickerListNav.moveSelection(areaIds(filteredAreas()), selectedAreaSlug, delta);
    }

    private static List<String> areaIds(List<AreaRegistry.Entry> areas) {
        List<String> ids = new ArrayList<>(areas.size());
        for (AreaRegistry.Entry a : areas) {
            ids.add(a.slug);
        }
        return ids;
    }

    private static List<String> roomIds(List<GotoBrowseSync.RoomEntry> rooms) {
        List<String> ids = new ArrayList<>(rooms.size());
        for (GotoBrowseSync.RoomEntry e : rooms) {
            ids.add(e.roomId);
        }
        return ids;
    }

    /**
     * With a blank query this returns the stored unmodifiable list itself; otherwise it returns a
     * new list.
     */
    List<AreaRegistry.Entry> filteredAreas() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return areas;
        }
        List<AreaRegistry.Entry> out = new ArrayList<>();
        for (AreaRegistry.Entry a : areas) {
            // Example: query "pier" keeps area "Docks" visible when one of its rooms is named
            // "Pier", even though the area's own fields do not match.
            boolean match = areaMatches(a, q) || areaHasMatchingRoom(a, q);
            if (match) {
                out.add(a);
            }
        }
        return out;
    }

    List<GotoBrowseSync.RoomEntry> filteredRooms() {
        String q = query.trim().toLowerCase(Locale.ROOT);
        // A selected slug that matches no area gives null here, so rooms from all areas pass the
        // area filter.
        AreaRegistry.Entry selected = selectedAreaEntry();
        List<GotoBrowseSync.RoomEntry> out = new ArrayList<>();
        for (GotoBrowseSync.RoomEntry e : roomsById.values()) {
            if (e == null) {
                continue;
            }
            if (selected != null && !roomInArea(e, selected)) {
                continue;
            }
            if (!q.isEmpty() && !roomMatches(e, q)) {
                continue;
            }
            out.add(e);
        }
        return out;
    }

    private AreaRegistry.Entry selectedAreaEntry() {
        if (selectedAreaSlug == null) {
            return null;
        }
        for (AreaRegistry.Entry a : areas) {
            if (selectedAreaSlug.equalsIgnoreCase(a.slug)
                    || selectedAreaSlug.equalsIgnoreCase(a.code)) {
                return a;
            }
        }
        return null;
    }

    private static boolean roomInArea(GotoBrowseSync.RoomEntry e, AreaRegistry.Entry a) {
        // Slug and code are compared crosswise, ignoring case, so a room entry carrying either
        // form of the area id still matches. Missing fields become empty strings.
        return a.slug.equalsIgnoreCase(nullSafe(e.areaSlug))
                || a.code.equalsIgnoreCase(nullSafe(e.areaCode))
                || a.slug.equalsIgnoreCase(nullSafe(e.areaCode))
                || a.code.equalsIgnoreCase(nullSafe(e.areaSlug));
    }

    GotoBrowseSync.RoomEntry selectedRoomEntry() {
        return selectedRoomId != null ? roomsById.get(selectedRoomId) : null;
    }

    String confirmRoomId() {
        return selectedRoomId;
    }

    /**
     * True once any catalog response has loaded at least one room, from any area.
     */
    boolean hasCatalog() {
        return !roomsById.isEmpty();
    }

    /**
     * With no visible area, all selection is cleared. A current pick that is still visible (by
     * slug or code) is kept; otherwise the first visible area is picked and the room and detail
     * are cleared.
     */
    private void ensureAreaSelection() {
        List<AreaRegistry.Entry> visible = filteredAreas();
        if (visible.isEmpty()) {
            selectedAreaSlug = null;
            selectedRoomId = null;
            detail = null;
            return;
        }
        if (selectedAreaSlug != null) {
            for (AreaRegistry.Entry a : visible) {
                if (selectedAreaSlug.equalsIgnoreCase(a.slug)
                        || selectedAreaSlug.equalsIgnoreCase(a.code)) {
                    return;
                }
            }
        }
        selectedAreaSlug = visible.get(0).slug;
        selectedRoomId = null;
        detail = null;
    }

    /**
     * Never auto-selects a room; it only clears a selected room that is no longer visible.
     */
    private void ensureRoomSelection() {
        List<GotoBrowseSync.RoomEntry> visible = filteredRooms();
        if (visible.isEmpty()) {
            selectedRoomId = null;
            detail = null;
            return;
        }
        if (selectedRoomId != null) {
            for (GotoBrowseSync.RoomEntry e : visible) {
                if (selectedRoomId.equals(e.roomId)) {
                    return;
                }
            }
        }
        selectedRoomId = null;
        detail = null;
    }

    /**
     * Scans the whole catalog for each area, so filtering costs areas times rooms per call.
     */
    private boolean areaHasMatchingRoom(AreaRegistry.Entry a, String q) {
        for (GotoBrowseSync.RoomEntry e : roomsById.values()) {
            if (e == null || !roomInArea(e, a)) {
                continue;
            }
            if (roomMatches(e, q)) {
                return true;
            }
        }
        return false;
    }

    private static boolean areaMatches(AreaRegistry.Entry a, String q) {
        return contains(a.name, q) || contains(a.code, q) || contains(a.slug, q);
    }

    private static boolean roomMatches(GotoBrowseSync.RoomEntry e, String q) {
        return contains(e.name, q)
                || contains(e.roomId, q)
                || contains(e.areaName, q)
                || contains(e.areaCode, q)
                || contains(e.areaSlug, q);
    }

    /**
     * Only the field is lowercased; callers pass q already trimmed and lowercased with
     * Locale.ROOT.
     */
    private static boolean contains(String field, String q) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(q);
    }

    private static String nullSafe(String s) {
        return s != null ? s : "";
    }
}
