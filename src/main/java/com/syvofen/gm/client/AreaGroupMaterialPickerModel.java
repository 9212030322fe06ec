package com.syvofen.gm.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Pure state holder for the per-surface-group material picker. Operates solely
 * on a saved-template name list, with a search query and a selected name.
 */
final class AreaGroupMaterialPickerModel {

    private final List<String> all;
    private String query = "";
    private String selectedName;

    private AreaGroupMaterialPickerModel(List<String> all, String initialSelectedName) {
        // List.copyOf rejects null names, which lets filteredNames call toLowerCase without a null
        // check.
        this.all = List.copyOf(all);
        this.selectedName = initialSelectedName;
    }

    /**
     * Open with the current name (already stripped of the {@code "tpl:"}
     * prefix), or {@code null} for "no template".
     */
    static AreaGroupMaterialPickerModel open(List<String> templateNames, String currentTemplateName) {
        List<String> names = templateNames != null ? templateNames : List.of();
        // A current name that is missing from the list opens with no selection, so confirm starts
        // disabled.
        String selected = currentTemplateName != null && names.contains(currentTemplateName)
                ? currentTemplateName : null;
        return new AreaGroupMaterialPickerModel(names, selected);
    }

    String query() { return query; }

    void setQuery(String text) {
        this.query = text != null ? text : "";
        // A selection hidden by the new filter is cleared, so confirm can never commit an unseen
        // name.
        ensureSelectionVisible();
    }

    void clearQuery() { setQuery(""); }

    boolean isSearchMode() { return !query.trim().isEmpty(); }

    /** Currently-highlighted template name (or {@code null}). */
    String selectedName() { return selectedName; }

    /** Set {@code name} as the selection (blank clears it). Returns true if changed. */
    boolean select(String name) {
        // Blank names clear the selection. The name is not checked against the list.
        String next = name != null && !name.isBlank() ? name : null;
        if (Objects.equals(selectedName, next)) return false;
        selectedName = next;
        return true;
    }

    /** Filtered template names for the list pane. */
    List<String> filteredNames() {
        // Case-insensitive substring match. Locale.ROOT keeps the lowercasing independent of the
        // user's locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        // An empty query returns the unmodifiable full list itself, not a copy.
        if (q.isEmpty()) return all;
        List<String> out = new ArrayList<>();
        for (String name : all) {
            if (name.toLowerCase(Locale.ROOT).contains(q)) out.add(name);
        }
        return out;
    }

    private void ensureSelectionVisible() {
        if (selectedName == null) return;
        if (!filteredNames().contains(selectedName)) selectedName = null;
    }

    /** What the confirm button would commit, or {@code null}. */
    String confirmName() { return selectedName; }
}
