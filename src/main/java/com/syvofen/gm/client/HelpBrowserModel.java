package com.syvofen.gm.client;

import com.syvofen.gm.common.help.AdminHelp;
import com.syvofen.gm.common.help.HelpTopic;
import com.syvofen.gm.common.help.HelpTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Display model / controller for the help-browser overlay. Owns visibility
 * filtering, the flattened <i>visible</i> expanded rows, the selection cursor,
 * tree expansion and backing out, with no libGDX types, so it can be tested
 * without a GL context.
 *
 * <p>The selection cursor is held as a <b>topic id</b> (not a row index) so the
 * highlight stays on the same topic when ancestors expand or collapse.</p>
 *
 * <p>When {@link #query()} is non-blank the left pane shows a <b>flat</b> list of
 * matching topics ({@link #matchRows()}) while {@link #expanded} keeps the tree
 * state. Clearing the query restores the tree view ({@code visibleRows}) and
 * expands the ancestors of {@link #selectedId} so it stays visible.</p>
 */
final class HelpBrowserModel {

    /** A flattened visible-tree node: a topic, its indent depth, whether it has
     * visible children and whether it is currently expanded. */
    static final class Row {
        final HelpTopic topic;
        final int depth;
        final boolean hasChildren;
        final boolean expanded;

        Row(final HelpTopic topic, final int depth, final boolean hasChildren, final boolean expanded) {
            this.topic = topic;
            this.depth = depth;
            this.hasChildren = hasChildren;
            this.expanded = expanded;
        }
    }

    private final HelpTree tree;

    /** Whether the viewer is an admin. */
    private boolean isAdmin;

    /** Conditions the viewer currently satisfies (gates topics that require them). */
    private Set<String> enabledConditions;

    /** Expanded topic ids (roots start collapsed). Kept across {@link #setQuery}
     * so clearing the query restores the tree shape. */
    private final LinkedHashSet<String> expanded = new LinkedHashSet<>();

    /** The selected topic id, or {@code null} when the view is empty. Persists
     * across {@link #setQuery}. */
    private String selectedId;

    /** Live search text. Blank ⇒ tree mode; non-blank ⇒ flat match mode. */
    private String query = "";

    /**
     * Open over {@code tree} for the given admin flag + conditions: roots start
     * collapsed, selection lands on the first visible row.
     */
    static HelpBrowserModel open(final HelpTree tree, final boolean isAdmin, final boolean recallEnabled,
            final boolean hasVerticalExit) {
        // A fresh model has nothing expanded, so the rows here are exactly the visible roots.
        final HelpBrowserModel model = new HelpBrowserModel(tree);
        model.setGates(isAdmin, recallEnabled, hasVerticalExit);
        final List<Row> rows = model.visibleRows();
        if (!rows.isEmpty()) {
            model.selectedId = rows.get(0).topic.id;
        }
        return model;
    }

    /**
     * Open with a fixed tree state: expand the first visible root only, select the
     * first row under that root when present, otherwise select the root itself.
     */
    static HelpBrowserModel openDeterministic(final HelpTree tree, final boolean isAdmin,
            final boolean recallEnabled, final boolean hasVerticalExit) {
        final HelpBrowserModel model = open(tree, isAdmin, recallEnabled, hasVerticalExit);
        // Right after open() nothing is expanded, so these rows are the visible roots only.
        final List<Row> roots = model.visibleRows();
        if (roots.isEmpty()) {
            return model;
        }
        final Row first = roots.get(0);
        if (first.hasChildren) {
            model.expanded.add(first.topic.id);
            final List<Row> after = model.visibleRows();
            // Pre-order puts a parent's children directly after it, so index 1 is the root's first
            // visible child. For example, roots A and B, with A holding a1 and a2, give the rows
            // A, a1, a2, B, and a1 is selected.
            if (after.size() > 1) {
                model.selectedId = after.get(1).topic.id;
            } else {
                model.selectedId = first.topic.id;
            }
        }
        // else the first root is a leaf — open() already selected it.
        return model;
    }

    HelpBrowserModel(final HelpTree tree) {
        this.tree = Objects.requireNonNull(tree, "tree");
        // Starts with an empty condition set so visibility checks never see null before setGates
        // runs.
        this.enabledConditions = Set.of();
    }

    /**
     * Re-apply the admin flag + conditions, prune any expanded topic that is now
     * hidden, and re-validate the selection cursor against the new visible set.
     */
    void setGates(final boolean isAdmin, final boolean recallEnabled, final boolean hasVerticalExit) {
        this.isAdmin = isAdmin;
        // HelpPanel.lines builds the same condition names from the same flags. Keep the two in
        // step so the flat text and the tree gate topics alike.
        final LinkedHashSet<String> enabled = new LinkedHashSet<>();
        if (recallEnabled) {
            enabled.add("recallEnabled");
        }
        if (hasVerticalExit) {
            enabled.add("hasVerticalExit");
        }
        this.enabledConditions = Collections.unmodifiableSet(enabled);
        // Prune before validating the selection, because visibleRows reads expanded and the cursor
        // must be checked against the pruned tree.
        pruneExpansion();
        if (isSearchMode()) {
            ensureSearchSelectionValid();
        } else {
            ensureSelectionValid();
        }
    }

    HelpTree tree() {
        return tree;
    }

    boolean isAdmin() {
        return isAdmin;
    }

    Set<String> enabledConditions() {
        return enabledConditions;
    }

    Set<String> expandedIds() {
        // Returns a snapshot copy, so later expand or collapse calls do not show through to
        // callers.
        return Collections.unmodifiableSet(new LinkedHashSet<>(expanded));
    }

    String selectedId() {
        return selectedId;
    }

    String query() {
        return query;
    }

    /** {@code true} while there is non-blank search text (flat match list). */
    boolean isSearchMode() {
        // A whitespace-only query counts as blank and keeps tree mode.
        return !query.trim().isEmpty();
    }

    /**
     * Update the search query. With a non-blank query the cursor is clamped into
     * the match list. On leaving search mode {@link #expanded} is untouched and the
     * cursor stays on the same topic with its ancestors expanded.
     */
    void setQuery(final String text) {
        // Captured before the update so only a search-to-tree transition reveals the selection.
        // Going from "" to "  " does nothing.
        final boolean wasSearch = isSearchMode();
        // Null is normalised to "" so isSearchMode never sees null.
        this.query = text == null ? "" : text;
        if (isSearchMode()) {
            ensureSearchSelectionValid();
        } else if (wasSearch) {
            revealSelectedInTree();
        }
    }

    /** Clears the query. */
    void clearQuery() {
        setQuery("");
    }

    /** The currently selected topic, or {@code null} when none is selected. */
    HelpTopic selectedTopic() {
        return selectedId == null ? null : tree.byId(selectedId);
    }

    /**
     * Index of the selected row inside {@link #leftPaneRows()}, or {@code -1} when
     * the selected id is not currently shown (hidden under a collapsed ancestor in
     * tree mode, or not matching in search mode).
     */
    int selectedIndex() {
        final List<Row> rows = leftPaneRows();
        if (selectedId == null) {
            return -1;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (selectedId.equals(rows.get(i).topic.id)) {
                return i;
            }
        }
        return -1;
    }

    /** Rows for the left pane: tree {@link #visibleRows()} or flat {@link #matchRows()}. */
    List<Row> leftPaneRows() {
        return isSearchMode() ? matchRows() : visibleRows();
    }

    /**
     * The flattened visible rows of the tree view in pre-order. Hidden topics are
     * filtered; an expanded parent shows its visible descendants; a collapsed
     * parent shows none.
     */
    List<Row> visibleRows() {
        final List<Row> out = new ArrayList<>();
        for (final HelpTopic root : tree.visibleRoots(isAdmin, enabledConditions)) {
            walkVisibleExpanded(root, 0, out);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Flat substring-match rows (no tree nesting). Empty when the query is blank or
     * nothing matches.
     */
    List<Row> matchRows() {
        if (!isSearchMode()) {
            return List.of();
        }
        // Trimmed and lower-cased once, because topicMatches expects a lower-case needle. For
        // example, " Map " becomes "map" and matches the title "World Map".
        final String needle = query.trim().toLowerCase(Locale.ROOT);
        final List<Row> out = new ArrayList<>();
        for (final HelpTopic topic : tree.walkVisible(isAdmin, enabledConditions)) {
            if (topicMatches(topic, needle)) {
                // Match rows are flat: depth 0 and no expansion state.
                out.add(new Row(topic, 0, false, false));
            }
        }
        return Collections.unmodifiableList(out);
    }

    /** True when {@code topic} matches {@code needleLower} in its title or any
     * keyword (substring match, no body search). */
    static boolean topicMatches(final HelpTopic topic, final String needleLower) {
        // An empty needle matches nothing, so a blank query never lists every topic.
        if (topic == null || needleLower == null || needleLower.isEmpty()) {
            return false;
        }
        if (topic.title != null && topic.title.toLowerCase(Locale.ROOT).contains(needleLower)) {
            return true;
        }
        if (topic.keywords != null) {
            for (final String kw : topic.keywords) {
                if (kw != null && kw.toLowerCase(Locale.ROOT).contains(needleLower)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Move the selection cursor by {@code delta} on the active left pane (tree
     * {@link #visibleRows()} or search {@link #matchRows()}), stepping via
     * {@link PanelMetrics#moveMenuIndex}. No-op on an empty pane; a selection not
     * in the pane snaps to its first row.
     */
    void moveSelection(final int delta) {
        final List<Row> rows = leftPaneRows();
        if (rows.isEmpty()) {
            return;
        }
        final int idx = selectedIndex();
        // A selection hidden under a collapsed ancestor, or missing from the matches, snaps to the
        // first row instead of stepping.
        if (idx < 0) {
            selectedId = rows.get(0).topic.id;
            return;
        }
        // Whether the cursor wraps or clamps at the ends is decided by PanelMetrics.moveMenuIndex.
        selectedId = rows.get(PanelMetrics.moveMenuIndex(idx, delta, rows.size())).topic.id;
    }

    /**
     * Open / expand the selected row. No-op in search mode. In tree mode a collapsed
     * parent is expanded; an already expanded parent moves the selection to its
     * first visible child.
     */
    void openOrExpand() {
        if (isSearchMode()) {
            return;
        }
        final Row row = selectedRow();
        if (row == null) {
            return;
        }
        if (!row.hasChildren) {
            return; // leaves have nothing to expand
        }
        // The first press on a collapsed parent only expands it. The cursor stays on the parent.
        if (!row.expanded) {
            expanded.add(row.topic.id);
            return;
        }
        // The second press descends. It uses the same filter as the tree rows, so the child it
        // picks is a shown row.
        final List<HelpTopic> kids = playerVisibleChildren(row.topic.id);
        if (!kids.isEmpty()) {
            selectedId = kids.get(0).id;
        }
    }

    /**
     * Collapse the selected row when expanded; otherwise move the selection up to
     * its parent when one exists. No-op in search mode.
     */
    void backOut() {
        if (isSearchMode()) {
            return;
        }
        final Row row = selectedRow();
        if (row == null) {
            return;
        }
        // Collapsing wins over moving up. From an expanded child, one press collapses it and the
        // next goes to its parent.
        if (row.expanded) {
            expanded.remove(row.topic.id);
            return;
        }
        final String parentId = row.topic.parentId;
        // A null or blank parentId marks a root, so nothing moves. An unknown parent id is
        // ignored.
        if (parentId != null && !parentId.isBlank() && tree.byId(parentId) != null) {
            selectedId = parentId;
        }
    }

    /**
     * Select the active-pane row at {@code index}, and in tree mode toggle its
     * expansion when the row has children. No-op when the index is out of range.
     */
    void activateRow(final int index) {
        final List<Row> rows = leftPaneRows();
        if (index < 0 || index >= rows.size()) {
            return;
        }
        final Row row = rows.get(index);
        selectedId = row.topic.id;
        // In search mode, activation only selects.
        if (isSearchMode() || !row.hasChildren) {
            return; // search mode has no tree activation; leaves only re-select
        }
        if (expanded.contains(row.topic.id)) {
            expanded.remove(row.topic.id);
        } else {
            expanded.add(row.topic.id);
        }
    }

    /** Expand {@code id} when it names a known topic. */
    void expand(final String id) {
        if (id != null && tree.byId(id) != null) {
            expanded.add(id);
            // Expanding only adds rows. This call picks the first row when nothing is selected.
            ensureSelectionValid();
        }
    }

    /** Move the selection cursor to a specific topic id when it is a visible tree row. */
    void select(final String id) {
        if (id == null) {
            return;
        }
        // Only tree rows count. In search mode, an id shown as a match but hidden in the tree is
        // ignored.
        for (final Row row : visibleRows()) {
            if (id.equals(row.topic.id)) {
                this.selectedId = id;
                return;
            }
        }
        // Not currently visible — ignored.
    }

    private Row selectedRow() {
        final int idx = selectedIndex();
        if (idx < 0) {
            return null;
        }
        // A non-negative index came from the same leftPaneRows state, so get() is in range.
        return leftPaneRows().get(idx);
    }

    /** Clamp search selection into the match list; default to the first match. */
    private void ensureSearchSelectionValid() {
        final List<Row> matches = matchRows();
        if (matches.isEmpty()) {
            // With no matches the previous selection is kept, so clearing the query can reveal it
            // again.
            return;
        }
        if (selectedId != null) {
            for (final Row row : matches) {
                if (selectedId.equals(row.topic.id)) {
                    return;
                }
            }
        }
        selectedId = matches.get(0).topic.id;
    }

    /** After clearing search, expand the ancestors of {@link #selectedId} so the
     * selection is visible in the tree. */
    private void revealSelectedInTree() {
        if (selectedId == null) {
            ensureSelectionValid();
            return;
        }
        final HelpTopic topic = tree.byId(selectedId);
        // An unknown or now-hidden selection falls back to the first visible row.
        if (topic == null || !HelpTree.isVisible(topic, isAdmin, enabledConditions)) {
            ensureSelectionValid();
            return;
        }
        String parentId = topic.parentId;
        // Climbs until it reaches a root (null or blank parent) or an unknown id, expanding every
        // ancestor on the way. The ancestors stay expanded afterwards.
        while (parentId != null && !parentId.isBlank()) {
            final HelpTopic parent = tree.byId(parentId);
            if (parent == null) {
                break;
            }
            expanded.add(parentId);
            parentId = parent.parentId;
        }
        // The topic can still be absent, for example when it or an ancestor is filtered out of the
        // tree rows. In that case fall back to the first row.
        if (selectedIndex() < 0) {
            ensureSelectionValid();
        }
    }

    /** Pre-order walk of visible topics, descending only into expanded ones. */
    private void walkVisibleExpanded(final HelpTopic topic, final int depth, final List<Row> out) {
        if (!HelpTree.isVisible(topic, isAdmin, enabledConditions)) {
            return; // hidden — never rendered, never focusable
        }
        // Skipping here also drops the topic's whole subtree from the tree rows.
        if (AdminHelp.isConsoleBranchTopic(tree, topic)) {
            return; // console-branch articles are not shown in the tree
        }
        final List<HelpTopic> kids = playerVisibleChildren(topic.id);
        // Counts only player-visible children, so a parent whose children are all filtered out
        // renders as a leaf.
        final boolean hasKids = !kids.isEmpty();
        final boolean isExp = expanded.contains(topic.id);
        out.add(new Row(topic, depth, hasKids, isExp));
        if (isExp) {
            for (final HelpTopic child : kids) {
                walkVisibleExpanded(child, depth + 1, out);
            }
        }
    }

    /** Visible children minus console-branch articles. */
    private List<HelpTopic> playerVisibleChildren(final String parentId) {
        final List<HelpTopic> gated = tree.visibleChildrenOf(parentId, isAdmin, enabledConditions);
        final List<HelpTopic> out = new ArrayList<>();
        for (final HelpTopic child : gated) {
            if (!AdminHelp.isConsoleBranchTopic(tree, child)) {
                out.add(child);
            }
        }
        return out;
    }

    /** Drop any expanded id that is no longer visible (admin/condition changed). */
    private void pruneExpansion() {
        // Only unknown or hidden ids are dropped. Ids under a collapsed ancestor keep their
        // expansion.
        expanded.removeIf(id -> {
            final HelpTopic t = tree.byId(id);
            return t == null || !HelpTree.isVisible(t, isAdmin, enabledConditions);
        });
    }

    /**
     * Tree-mode rule: keep the selection if it is a visible row, otherwise take the first row, or
     * null when the tree is empty. Unlike the search variant, an empty view clears the selection.
     */
    private void ensureSelectionValid() {
        final List<Row> rows = visibleRows();
        if (rows.isEmpty()) {
            selectedId = null;
            return;
        }
        if (selectedId != null) {
            for (final Row row : rows) {
                if (selectedId.equals(row.topic.id)) {
                    return;
                }
            }
        }
        selectedId = rows.get(0).topic.id;
    }
}
