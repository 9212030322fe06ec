/*
 * Turns an AreaGroupMaterialPickerModel snapshot into fixed picker content: one row per filtered
 * template name with the current selection marked, a detail pane keyed on that selection, and a
 * confirm flag. of() reads the model once, and toPickerPlan() wraps the captured data in a
 * single-panel PickerContentPlan for the shared picker overlay.
 */
package com.syvofen.gm.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pure content plan for the per-surface-group material picker: a single-list
 * {@link PickerContentPlan} whose pane lists the saved template names, with a
 * detail pane showing the {@code "tpl:"}-prefixed value of the selection.
 */
final class AreaGroupMaterialPickerContentPlan {

    private final List<PickerContentPlan.Row> rows;
    private final String detailTitle;
    private final List<PickerContentPlan.DetailLine> detailLines;
    private final String query;
    private final boolean canConfirm;

    private AreaGroupMaterialPickerContentPlan(List<PickerContentPlan.Row> rows,
                                               String detailTitle,
                                               List<PickerContentPlan.DetailLine> detailLines,
                                               String query,
                                               boolean canConfirm) {
        // These copies keep the plan fixed once it is built. List.copyOf also rejects null
        // elements.
        this.rows = List.copyOf(rows);
        this.detailTitle = detailTitle;
        this.detailLines = List.copyOf(detailLines);
        this.query = query;
        this.canConfirm = canConfirm;
    }

    static AreaGroupMaterialPickerContentPlan of(AreaGroupMaterialPickerModel model) {
        Objects.requireNonNull(model, "model");
        List<PickerContentPlan.Row> rows = new ArrayList<>();
        for (String name : model.filteredNames()) {
            // The name serves as both the row id and the label. When the selection is null, no row
            // is marked, because equals(null) is false.
            rows.add(new PickerContentPlan.Row(name, name, name.equals(model.selectedName())));
        }

        List<PickerContentPlan.DetailLine> lines = new ArrayList<>();
        String title;
        if (model.selectedName() == null) {
            title = "Detail";
            lines.add(PickerContentPlan.DetailLine.field("Select a saved template."));
        } else {
            title = model.selectedName();
            lines.add(PickerContentPlan.DetailLine.field("tpl:" + model.selectedName()));
        }

        // Confirm is enabled only while a name is selected. The model clears a selection that the
        // query filters out, so a hidden template cannot be confirmed.
        return new AreaGroupMaterialPickerContentPlan(rows, title, lines, model.query(), model.confirmName() != null);
    }

    PickerContentPlan toPickerPlan() {
        PickerContentPlan.Panel panel = new PickerContentPlan.Panel(
                "Saved templates",
                "(no saved InsTex templates \u2014 press [L] on a group row to author one)",
                rows);
        return new PickerContentPlan(List.of(panel), detailTitle, detailLines, null, query, canConfirm);
    }
}
