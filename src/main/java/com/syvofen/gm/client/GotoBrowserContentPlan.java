/*
 * Turns one snapshot of a GotoBrowserModel into immutable display content: a row for each filtered
 * area and room with a selected flag, a detail title and lines chosen by how much is known about
 * the selected room, the model's status note and query, and whether a room is picked. The factory
 * of builds everything in one pass. The result is then read through the accessors or converted by
 * toPickerPlan into a two-panel picker plan. equals and hashCode cover every field, so plans built
 * from identical model state compare equal.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.GotoBrowseSync;
import com.syvofen.gm.common.world.AreaRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pure content for {@link GotoBrowserOverlay} &mdash; area + room rows, detail, and
 * status copy.
 */
final class GotoBrowserContentPlan {

    private final List<PickerContentPlan.Row> areaRows;
    private final List<PickerContentPlan.Row> roomRows;
    private final String detailTitle;
    private final List<PickerContentPlan.DetailLine> detailLines;
    private final String statusNote;
    private final String query;
    private final boolean canGoto;

    private GotoBrowserContentPlan(List<PickerContentPlan.Row> areaRows, List<PickerContentPlan.Row> roomRows,
                                   String detailTitle, List<PickerContentPlan.DetailLine> detailLines,
                                   String statusNote, String query, boolean canGoto) {
        // List.copyOf takes unmodifiable snapshots, so later changes to the builder lists in of
        // cannot leak into a plan.
        this.areaRows = List.copyOf(areaRows);
        this.roomRows = List.copyOf(roomRows);
        this.detailTitle = detailTitle;
        this.detailLines = List.copyOf(detailLines);
        this.statusNote = statusNote;
        this.query = query;
        this.canGoto = canGoto;
    }

    static GotoBrowserContentPlan of(GotoBrowserModel model) {
        Objects.requireNonNull(model, "model");

        List<PickerContentPlan.Row> areas = new ArrayList<>();
        for (AreaRegistry.Entry a : model.filteredAreas()) {
            // Area label example: name "Docks" with code "DK" gives "Docks  (DK)"; the row id
            // stays the slug.
            String label = a.name + "  (" + a.code + ")";
            // The selection matches on slug or code, ignoring case, the same way the model looks
            // up its selected area, so a selection stored as a code still highlights its row.
            boolean sel = model.selectedAreaSlug() != null
                    && (model.selectedAreaSlug().equalsIgnoreCase(a.slug)
                    || model.selectedAreaSlug().equalsIgnoreCase(a.code));
            areas.add(new PickerContentPlan.Row(a.slug, label, sel));
        }

        List<PickerContentPlan.Row> rooms = new ArrayList<>();
        for (GotoBrowseSync.RoomEntry e : model.filteredRooms()) {
            // Room label: the name alone when it equals the id or the id is null, the id alone
            // when the name is null, otherwise both; name "Pier" with id "dk-3" gives "Pier
            // [dk-3]".
            String label = e.name != null ? e.name : e.roomId;
            if (e.roomId != null && e.name != null && !e.name.equals(e.roomId)) {
                label = e.name + "  [" + e.roomId + "]";
            }
            // Exact, case-sensitive id comparison, unlike the area match above.
            boolean sel = e.roomId != null && e.roomId.equals(model.selectedRoomId());
            rooms.add(new PickerContentPlan.Row(e.roomId, label, sel));
        }

        List<PickerContentPlan.DetailLine> lines = new ArrayList<>();
        GotoBrowseSync.RoomDetail detail = model.detail();
        GotoBrowseSync.RoomEntry entry = model.selectedRoomEntry();
        String title;
        // Four detail cases, tried in order: nothing selected gives a prompt; a fetched detail for
        // the same room gives the full view; a catalog entry with no matching detail gives a
        // partial view marked as loading; a selected id missing from the catalog gives only its id
        // and "Loading…".
        if (model.selectedRoomId() == null) {
            title = "Room detail";
            lines.add(PickerContentPlan.DetailLine.field("Select a room to see its name, description, and contents."));
        } else if (detail != null && model.selectedRoomId().equals(detail.roomId)) {
            title = detail.name != null ? detail.name : detail.roomId;
            lines.add(PickerContentPlan.DetailLine.field("Id:  " + nullSafe(detail.roomId)));
            if (detail.sector != null && !detail.sector.isBlank()) {
                lines.add(PickerContentPlan.DetailLine.field("Sector:  " + detail.sector));
            }
            lines.add(PickerContentPlan.DetailLine.blank());
            lines.add(PickerContentPlan.DetailLine.heading("Description"));
            String desc = detail.description != null && !detail.description.isBlank()
                    ? detail.description : "(no description)";
            lines.add(PickerContentPlan.DetailLine.field(desc));
            lines.add(PickerContentPlan.DetailLine.blank());
            // The three groups always appear in this order, each with its heading even when empty.
            appendGroup(lines, "Mobs", detail.mobs);
            appendGroup(lines, "Players", detail.players);
            appendGroup(lines, "Items", detail.items);
        } else if (entry != null) {
            title = entry.name != null ? entry.name : entry.roomId;
            lines.add(PickerContentPlan.DetailLine.field("Id:  " + nullSafe(entry.roomId)));
            if (entry.areaName != null) {
                lines.add(PickerContentPlan.DetailLine.field("Area:  " + entry.areaName));
            }
            lines.add(PickerContentPlan.DetailLine.blank());
            lines.add(PickerContentPlan.DetailLine.field("Loading contents…"));
        } else {
            // The title here is the raw selected id, since nothing else is known about the room.
            title = model.selectedRoomId();
            lines.add(PickerContentPlan.DetailLine.field("Loading…"));
        }

        // canGoto depends only on a room being selected, not on its detail having arrived.
        return new GotoBrowserContentPlan(
                areas,
                rooms,
                title,
                lines,
                model.statusNote(),
                model.query(),
                model.selectedRoomId() != null);
    }

    /**
     * Always adds the heading, then an "(none)" placeholder for a null or empty list. Null entries
     * are skipped, so a list holding only nulls yields a heading with no bullets.
     */
    private static void appendGroup(List<PickerContentPlan.DetailLine> lines, String heading,
                                    List<GotoBrowseSync.ContentEntry> entries) {
        lines.add(PickerContentPlan.DetailLine.heading(heading));
        if (entries == null || entries.isEmpty()) {
            lines.add(PickerContentPlan.DetailLine.bullet("  (none)"));
            return;
        }
        for (GotoBrowseSync.ContentEntry e : entries) {
            if (e == null) {
                continue;
            }
            // Entry label example: label "rat" with slug "rat-1" gives "  • rat  (rat-1)"; a blank
            // label becomes "(unnamed)".
            String label = e.label != null && !e.label.isBlank() ? e.label : "(unnamed)";
            if (e.slug != null && !e.slug.isBlank()) {
                lines.add(PickerContentPlan.DetailLine.bullet("  • " + label + "  (" + e.slug + ")"));
            } else {
                lines.add(PickerContentPlan.DetailLine.bullet("  • " + label));
            }
        }
    }

    private static String nullSafe(String s) {
        return s != null ? s : "";
    }

    List<PickerContentPlan.Row> areaRows() {
        return areaRows;
    }

    List<PickerContentPlan.Row> roomRows() {
        return roomRows;
    }

    String detailTitle() {
        return detailTitle;
    }

    /**
     * Builds a new list of plain text on each call and drops the line kinds, so callers that need
     * headings or bullets must use toPickerPlan.
     */
    List<String> detailLines() {
        List<String> out = new ArrayList<>(detailLines.size());
        for (PickerContentPlan.DetailLine line : detailLines) {
            out.add(line.text);
        }
        return out;
    }

    String statusNote() {
        return statusNote;
    }

    String query() {
        return query;
    }

    boolean canGoto() {
        return canGoto;
    }

    /**
     * The area panel comes first and the room panel second; GotoBrowserOverlay reads pane indices
     * 0 and 1 in that order.
     */
    PickerContentPlan toPickerPlan() {
        PickerContentPlan.Panel areaPanel = new PickerContentPlan.Panel(
                "Areas", "(no matching areas)", areaRows);
        PickerContentPlan.Panel roomPanel = new PickerContentPlan.Panel(
                "Rooms", "(no matching rooms)", roomRows);
        return new PickerContentPlan(List.of(areaPanel, roomPanel),
                detailTitle, detailLines, statusNote, query, canGoto);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){return true;}
        if (!(o instanceof GotoBrowserContentPlan that)){return false;}
        return canGoto == that.canGoto
                && Objects.equals(areaRows, that.areaRows)
                && Objects.equals(roomRows, that.roomRows)
                && Objects.equals(detailTitle, that.detailTitle)
                && Objects.equals(detailLines, that.detailLines)
                && Objects.equals(statusNote, that.statusNote)
                && Objects.equals(query, that.query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(areaRows, roomRows, detailTitle, detailLines, statusNote, query, canGoto);
    }
}
