package com.syvofen.gm.client;

import com.syvofen.gm.common.help.HelpTopic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Content plan for the Help tree + detail pane. Computes every row label (the
 * tree-pane prefix: 3-space leaf indent or a {@code [+]}/{@code [-]} branch
 * glyph), the selected-row flag, the detail heading + body and the empty-pane
 * strings. {@link #of} takes the {@link HelpBrowserModel} and the
 * {@link KeyBindings} (for key-label tokens) and produces a value-comparable plan.
 *
 * <p>{@link #toPickerPlan()} adapts the plan to the shared
 * {@link SearchablePickerOverlay} layout.</p>
 *
 * <p>No libGDX types — pure model derivation only.</p>
 */
final class HelpContentPlan {

    /** Empty-tree hint when no help topics exist. */
    static final String NO_TOPICS = "No help topics available.";

    /** Empty-match hint when search has no matches. */
    static final String NO_MATCHES = "No matches.";

    /** Detail-pane stub when the selected topic has no body lines. */
    static final String CATEGORY_STUB = "(Category — expand or select a topic for details.)";

    /** One tree-list row: the prefixed resolved title, its depth and whether it is
     * the model's selected row. */
    static final class Row {
        final String label;
        final int depth;
        final boolean selected;

        Row(final String label, final int depth, final boolean selected) {
            this.label = label;
            this.depth = depth;
            this.selected = selected;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Row)) {
                return false;
            }
            final Row other = (Row) o;
            return depth == other.depth
                    && selected == other.selected
                    && Objects.equals(label, other.label);
        }

        @Override
        public int hashCode() {
            return Objects.hash(label, depth, selected);
        }
    }

    private final boolean searchMode;
    private final float scale;
    private final List<Row> rows;
    /** Empty-pane hint when {@link #rows} is empty; {@code null} when rows exist. */
    private final String leftEmpty;
    /** Right-pane heading (selected topic title), or {@code null} when no topic
     * is selected. */
    private final String detailHeading;
    /** Right-pane body lines; empty when the topic has no body. */
    private final List<String> detailLines;
    /** Detail hint — {@link #CATEGORY_STUB}, {@link #NO_TOPICS} or
     * {@link #NO_MATCHES}; {@code null} when the topic has body lines. */
    private final String detailNote;

    /**
     * Derive the content plan from the browser {@link HelpBrowserModel} + the
     * {@link KeyBindings}. Reads only.
     */
    static HelpContentPlan of(final HelpBrowserModel model, final KeyBindings bindings, final UiTheme theme) {
        Objects.requireNonNull(model, "model");
        final boolean search = model.isSearchMode();
        final List<HelpBrowserModel.Row> modelRows = model.leftPaneRows();
        // -1 means no row gets the selected flag.
        final int selected = model.selectedIndex();

        final List<Row> rows = new ArrayList<>(modelRows.size());
        for (int i = 0; i < modelRows.size(); i++) {
            final HelpBrowserModel.Row row = modelRows.get(i);
            // A topic with no title falls back to its id; key tokens are resolved in either case.
            final String title = HelpKeyLabelResolver.resolve(
                    row.topic.title != null ? row.topic.title : row.topic.id, bindings);
            // Search rows are flat, with no glyph prefix and depth 0.
            final String prefix = search ? "" : treePrefix(row);
            rows.add(new Row(prefix + title, search ? 0 : row.depth, i == selected));
        }

        String leftEmpty = null;
        if (rows.isEmpty()) {
            leftEmpty = search ? NO_MATCHES : NO_TOPICS;
        }

        final HelpTopic topic = model.selectedTopic();
        // With no selected topic there is no heading or body, and the detail note reuses the
        // empty-pane wording for the current mode.
        if (topic == null) {
            return new HelpContentPlan(search, theme.scale, rows, leftEmpty, null, List.of(),
                    search ? NO_MATCHES : NO_TOPICS);
        }

        final String heading = HelpKeyLabelResolver.resolve(
                topic.title != null ? topic.title : topic.id, bindings);
        final List<String> body = new ArrayList<>();
        // Null body lines are skipped. If no lines remain, the note becomes CATEGORY_STUB.
        if (topic.body != null) {
            for (final String line : topic.body) {
                if (line == null) {
                    continue;
                }
                body.add(HelpKeyLabelResolver.resolve(line, bindings));
            }
        }
        return new HelpContentPlan(search, theme.scale, rows, leftEmpty, heading, body,
                body.isEmpty() ? CATEGORY_STUB : null);
    }

    /**
     * A leaf gets three spaces and a branch gets a four-character glyph. For example, "   Map"
     * versus "[+] Combat".
     */
    static String treePrefix(final HelpBrowserModel.Row row) {
        if (!row.hasChildren) {
            return "   ";
        }
        return row.expanded ? "[-] " : "[+] ";
    }

    private HelpContentPlan(final boolean searchMode, final float scale,
            final List<Row> rows, final String leftEmpty,
            final String detailHeading, final List<String> detailLines, final String detailNote) {
        this.searchMode = searchMode;
        this.scale = scale;
        // rows is the fresh list built in of(), so it is wrapped without a copy.
        this.rows = Collections.unmodifiableList(rows);
        this.leftEmpty = leftEmpty;
        this.detailHeading = detailHeading;
        this.detailLines = Collections.unmodifiableList(new ArrayList<>(detailLines));
        this.detailNote = detailNote;
    }

    boolean searchMode() {
        return searchMode;
    }

    float scale() {
        return scale;
    }

    List<Row> rows() {
        return rows;
    }

    String leftEmpty() {
        return leftEmpty;
    }

    String detailHeading() {
        return detailHeading;
    }

    List<String> detailLines() {
        return detailLines;
    }

    String detailNote() {
        return detailNote;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HelpContentPlan)) {
            return false;
        }
        final HelpContentPlan other = (HelpContentPlan) o;
        // Float.compare matches the boxed-Float hashing in hashCode. NaN equals NaN, while 0.0 and
        // -0.0 differ.
        return searchMode == other.searchMode
                && Float.compare(scale, other.scale) == 0
                && rows.equals(other.rows)
                && Objects.equals(leftEmpty, other.leftEmpty)
                && Objects.equals(detailHeading, other.detailHeading)
                && detailLines.equals(other.detailLines)
                && Objects.equals(detailNote, other.detailNote);
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchMode, scale, rows, leftEmpty, detailHeading, detailLines, detailNote);
    }

    /**
     * Single-tree {@link SearchablePickerOverlay} adapter: left-pane tree rows (ids
     * are row indices, tree prefix baked into the label) + right-pane detail lines
     * as field lines.
     */
    PickerContentPlan toPickerPlan() {
        final List<PickerContentPlan.Row> pickerRows = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            final Row row = rows.get(i);
            // The row id is the row index as a string. HelpOverlay.onRowActivated parses it back
            // with Integer.parseInt, so it must stay a plain integer.
            pickerRows.add(new PickerContentPlan.Row(String.valueOf(i), row.label, row.depth, row.selected));
        }
        final PickerContentPlan.Panel treePanel = new PickerContentPlan.Panel(
                null, leftEmpty, pickerRows);
        final List<PickerContentPlan.DetailLine> lines = new ArrayList<>(detailLines.size());
        for (final String line : detailLines) {
            lines.add(PickerContentPlan.DetailLine.field(line));
        }
        // The note is shown only when there are no detail lines.
        final String note = detailLines.isEmpty() ? detailNote : null;
        return new PickerContentPlan(List.of(treePanel), detailHeading, lines,
                note, "", true);
    }
}
