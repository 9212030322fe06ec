/*
 * Immutable value model of a picker modal: panels of rows, a detail title with typed detail lines,
 * a status note, a query string and whether the primary action is enabled. Lists are taken through
 * List.copyOf, so later changes to the caller's lists do not reach the plan, and a null list or
 * null element throws. Every nested type defines equals and hashCode over all its fields, so two
 * plans built from the same data compare equal, letting a test assert a whole plan at once.
 */
package com.syvofen.gm.client;

import java.util.List;
import java.util.Objects;

/**
 * Pure, LibGDX-free content model for picker-style modals, so headless tests can
 * lock the list/detail structure without constructing Stage, Skin, or fonts.
 */
final class PickerContentPlan {
    private final List<Panel> panels;
    private final String detailTitle;
    private final List<DetailLine> detailLines;
    private final String statusNote;
    private final String query;
    private final boolean primaryEnabled;

    /** Pure list row: id + label + indent depth + selection state. */
    static final class Row {
        final String id;
        final String label;
        final int depth;
        final boolean selected;
        /**
         * Shorthand for a top-level row, at depth 0.
         */
        Row(String id, String label, boolean selected) {
            this(id, label, 0, selected);
        }
        Row(String id, String label, int depth, boolean selected) {
            this.id = id;
            this.label = label;
            this.depth = depth;
            this.selected = selected;
        }
        /**
         * Equality covers all four fields; id and label may be null and compare through
         * Objects.equals.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Row row)) return false;
            return depth == row.depth && selected == row.selected
                    && Objects.equals(id, row.id)
                    && Objects.equals(label, row.label);
        }
        @Override public int hashCode() {
            return Objects.hash(id, label, depth, selected);
        }
    }

    /** One listbox-like panel (tab or results). */
    static final class Panel {
        final String title;
        final String emptyText;
        final List<Row> rows;
        Panel(String title, String emptyText, List<Row> rows) {
            this.title = title;
            this.emptyText = emptyText;
            // The copy is unmodifiable and detached from the caller's list; a null rows list or
            // null row throws.
            this.rows = List.copyOf(rows);
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Panel panel)) return false;
            return Objects.equals(title, panel.title)
                    && Objects.equals(emptyText, panel.emptyText)
                    && Objects.equals(rows, panel.rows);
        }
        @Override public int hashCode() {
            return Objects.hash(title, emptyText, rows);
        }
    }

    /** Detail line kinds, drawable without LibGDX-only types. */
    enum DetailLineKind { HEADING, FIELD, BULLET, BLANK }

    static final class DetailLine {
        final String text;
        final DetailLineKind kind;

        DetailLine(String text, DetailLineKind kind) {
            // Null text becomes the empty string, so heading(null) equals heading("") and the
            // renderer never sees null text.
            this.text = text == null ? "" : text;
            // A null kind fails at once with a NullPointerException carrying the message "kind".
            this.kind = Objects.requireNonNull(kind, "kind");
        }

        static DetailLine heading(String text) { return new DetailLine(text, DetailLineKind.HEADING); }
        static DetailLine field(String text) { return new DetailLine(text, DetailLineKind.FIELD); }
        static DetailLine bullet(String text) { return new DetailLine(text, DetailLineKind.BULLET); }
        /**
         * A blank line always has empty text, so every blank line equals every other one.
         */
        static DetailLine blank() { return new DetailLine("", DetailLineKind.BLANK); }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DetailLine other)) return false;
            return kind == other.kind && Objects.equals(text, other.text);
        }
        @Override public int hashCode() {
            return Objects.hash(text, kind);
        }
    }

    /**
     * panels and detailLines must be non-null and hold no null elements; detailTitle, statusNote
     * and query may be null.
     */
    PickerContentPlan(List<Panel> panels,
                      String detailTitle,
                      List<DetailLine> detailLines,
                      String statusNote,
                      String query,
                      boolean primaryEnabled) {
        this.panels = List.copyOf(panels);
        this.detailTitle = detailTitle;
        this.detailLines = List.copyOf(detailLines);
        this.statusNote = statusNote;
        this.query = query;
        this.primaryEnabled = primaryEnabled;
    }

    /**
     * The returned lists are the unmodifiable copies made in the constructor, so callers cannot
     * change the plan through them.
     */
    List<Panel> panels() { return panels; }
    String detailTitle() { return detailTitle; }
    List<DetailLine> detailLines() { return detailLines; }
    String statusNote() { return statusNote; }
    String query() { return query; }
    boolean primaryEnabled() { return primaryEnabled; }

    /**
     * Compares all six fields, so plans differing only in status note or query are unequal.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PickerContentPlan that)) return false;
        return primaryEnabled == that.primaryEnabled
                && Objects.equals(panels, that.panels)
                && Objects.equals(detailTitle, that.detailTitle)
                && Objects.equals(detailLines, that.detailLines)
                && Objects.equals(statusNote, that.statusNote)
                && Objects.equals(query, that.query);
    }
    @Override public int hashCode() {
        return Objects.hash(panels, detailTitle, detailLines, statusNote, query, primaryEnabled);
    }
}
