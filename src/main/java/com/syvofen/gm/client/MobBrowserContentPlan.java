/*
 * Turns a MobBrowserModel's current state into an immutable value for the picker. It builds one
 * row per filtered entry, in the model's order, and flags the row whose key equals the selected
 * key. It builds a detail title and lines for the selected entry, or a placeholder when none is
 * selected. It copies the status note and query, and sets canConfirm when the model reports a
 * confirm id. equals and hashCode cover every field, so plans built from identical state compare
 * equal. toPickerPlan wraps the rows in a single "Targets" panel.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.MobBrowseSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Display-only mapping of {@link MobBrowserModel} into a {@link PickerContentPlan}. */
final class MobBrowserContentPlan {
    private final List<PickerContentPlan.Row> rows;
    private final String detailTitle;
    private final List<PickerContentPlan.DetailLine> detailLines;
    private final String statusNote;
    private final String query;
    private final boolean canConfirm;

    private MobBrowserContentPlan(List<PickerContentPlan.Row> rows,
            String detailTitle, List<PickerContentPlan.DetailLine> detailLines,
            String statusNote, String query, boolean canConfirm) {
        // List.copyOf gives unmodifiable snapshots, so later changes to the builder lists cannot
        // reach the plan.
        this.rows = List.copyOf(rows);
        this.detailTitle = detailTitle;
        this.detailLines = List.copyOf(detailLines);
        this.statusNote = statusNote;
        this.query = query;
        this.canConfirm = canConfirm;
    }

    /** Derives a confirm-gating plan from model state (never mutates the model). */
    static MobBrowserContentPlan of(MobBrowserModel model) {
        Objects.requireNonNull(model, "model");
        List<PickerContentPlan.Row> rows = new ArrayList<>();
        for (MobBrowseSync.Entry e : model.filteredEntries()) {
            String key = MobBrowserModel.rowKey(e.kind, e.id);
            // With no selection, selectedKey is null and equals returns false, so no row is
            // flagged.
            boolean sel = key.equals(model.selectedKey());
            rows.add(new PickerContentPlan.Row(key, rowLabel(e), sel));
        }
        String title;
        List<PickerContentPlan.DetailLine> lines = new ArrayList<>();
        MobBrowseSync.Entry selected = model.selectedEntry();
        if (selected == null) {
            title = "Detail";
            lines.add(PickerContentPlan.DetailLine.field(
                    "Select a target to see its details."));
        } else {
            // The title falls back to the id when the name is null or blank.
            title = selected.name != null && !selected.name.isBlank() ? selected.name : selected.id;
            lines.add(PickerContentPlan.DetailLine.field("Slug:  " + nullSafe(selected.slug)));
            lines.add(PickerContentPlan.DetailLine.field("Kind:  " + kindLabel(selected.kind)));
            // A negative level or art version counts as absent, so the line is omitted; level -1
            // produces no Level line.
            if (selected.level >= 0) {
                lines.add(PickerContentPlan.DetailLine.field("Level:  " + selected.level));
            }
            if (selected.artVersion >= 0) {
                lines.add(PickerContentPlan.DetailLine.field(
                        "Art version:  " + selected.artVersion));
            }
            // Activity and room lines appear only for LIVE entries.
            if (selected.kind == MobBrowseSync.Kind.LIVE) {
                lines.add(PickerContentPlan.DetailLine.field(
                        "Activity:  " + nullSafe(selected.activity)));
                lines.add(PickerContentPlan.DetailLine.field(
                        "Room:  " + nullSafe(selected.roomId)));
            }
            lines.add(PickerContentPlan.DetailLine.field(
                    "Home area:  " + nullSafe(selected.homeArea)));
        }
        // canConfirm follows confirmId, which is non-null only when the selected key still matches
        // an entry in scope that passes the art-version filter.
        return new MobBrowserContentPlan(rows, title, lines, model.statusNote(),
                model.query(), model.confirmId() != null);
    }

    private static String rowLabel(MobBrowseSync.Entry e) {
        // For id "m12", a blank name, kind NPC and art version 3 the label is "m12 — m12  [NPC
        // v3]". A LIVE entry with room "r4" gets "  [Live @ r4]" instead, with no version tag.
        String name = e.name != null && !e.name.isBlank() ? e.name : e.id;
        String versionTag = e.artVersion >= 0 ? " v" + e.artVersion : "";
        String suffix = e.kind == MobBrowseSync.Kind.LIVE && e.roomId != null && !e.roomId.isBlank()
                ? "  [Live @ " + e.roomId + "]"
                : "  [" + kindLabel(e.kind) + versionTag + "]";
        return e.id + " — " + name + suffix;
    }

    /**
     * A null kind gives an empty label, and any constant not listed falls back to its enum name.
     */
    private static String kindLabel(MobBrowseSync.Kind kind) {
        if (kind == null) {
            return "";
        }
        switch (kind) {
            case NPC:
                return "NPC";
            case OBJECT:
                return "Object";
            case LIVE:
                return "Live";
            default:
                return kind.name();
        }
    }

    private static String nullSafe(String s) {
        // Null and blank values both display as "(none)".
        return s != null && !s.isBlank() ? s : "(none)";
    }

    List<PickerContentPlan.Row> rows() {
        return rows;
    }

    String detailTitle() {
        return detailTitle;
    }

    List<PickerContentPlan.DetailLine> detailLines() {
        return detailLines;
    }

    String statusNote() {
        return statusNote;
    }

    String query() {
        return query;
    }

    boolean canConfirm() {
        return canConfirm;
    }

    /** Adapts this plan to the generic picker chrome. */
    PickerContentPlan toPickerPlan() {
        PickerContentPlan.Panel panel = new PickerContentPlan.Panel(
                "Targets", "(no matching targets)", rows);
        return new PickerContentPlan(List.of(panel), detailTitle, detailLines,
                statusNote, query, canConfirm);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Pattern-matching instanceof binds the cast value as that.
        if (!(o instanceof MobBrowserContentPlan that)) {
            return false;
        }
        return canConfirm == that.canConfirm
                && Objects.equals(rows, that.rows)
                && Objects.equals(detailTitle, that.detailTitle)
                && Objects.equals(detailLines, that.detailLines)
                && Objects.equals(statusNote, that.statusNote)
                && Objects.equals(query, that.query);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares.
        return Objects.hash(rows, detailTitle, detailLines, statusNote, query, canConfirm);
    }
}
