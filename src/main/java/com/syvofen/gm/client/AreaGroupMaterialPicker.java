package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Overlay that lists saved surface templates and lets the user pick one to
 * apply to the surface group being edited in {@link AreaEditPanel}.
 *
 * <p>Reuses the shared {@link SearchablePickerOverlay} shell with one list
 * column and a single confirm button.
 */
final class AreaGroupMaterialPicker extends SearchablePickerOverlay {

    private static final float PANEL_W = 560f;
    private static final float PANEL_H = 420f;

    private static final float LIST_WEIGHT = 0.55f;
    private static final int QUERY_MAX_LEN = 64;

    /** Single pane index — the saved-templates list. */
    private static final int LIST_PANE = 0;
    /** Single footer-button slot — the confirm "Select" button. */
    private static final int SELECT_ACTION = 0;

    private final Consumer<String> onTemplateSelected;

    AreaGroupMaterialPicker(Consumer<String> onTemplateSelected) {
        super(
                "Pick a saved template",
                PANEL_W, PANEL_H,
                new float[] {LIST_WEIGHT},
                "Search saved templates\u2026",
                List.of("Select"),
                "[Esc] Close",
                QUERY_MAX_LEN
        );
        this.onTemplateSelected = onTemplateSelected;
    }

    /** Sync the overlay's rows and detail pane to the model. */
    void sync(Stage stage, Skin skin, UiTheme theme,
              AreaGroupMaterialPickerModel model,
              float stageW, float stageH) {
        Objects.requireNonNull(model, "model");
        // The plan is rebuilt from the model on every sync, so the picker holds no list state of
        // its own.
        AreaGroupMaterialPickerContentPlan plan = AreaGroupMaterialPickerContentPlan.of(model);
        // The search field writes straight into the model, so setQuery can drop a selection that
        // the new filter hides.
        syncPlan(stage, skin, theme, plan.toPickerPlan(),
                model.query(), model::setQuery, model::clearQuery,
                stageW, stageH);
    }

    @Override
    void onRowActivated(int paneIndex, String rowId) {
        // Only the list pane exists, so any other pane index is ignored.
        if (paneIndex != LIST_PANE) return;
        // The row id is the template name itself, because the content plan builds each row with
        // the name as its id.
        if (onTemplateSelected != null) onTemplateSelected.accept(rowId);
    }

    @Override
    boolean footerActionEnabled(int index, PickerContentPlan plan) {
        // Only Select is gated on a selection. Any other footer index is always enabled.
        return index != SELECT_ACTION || plan.primaryEnabled();
    }

    /** @return {@code true} if the select button was pressed since the last call */
    boolean consumeSelectRequested() {
        return consumeFooterAction(SELECT_ACTION);
    }
}
