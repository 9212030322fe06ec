/*
 * Configures the searchable picker base as a single-pane target picker with Select and Type slug
 * footer actions. Each sync builds a fresh content plan from the model and passes the model's
 * setQuery and clearQuery as the query callbacks. Activating a row in the target pane forwards its
 * row id to onTargetSelected. Select is enabled only when the plan's primaryEnabled is true.
 * Callers poll footer clicks through the two consume methods.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Target picker overlay driven by a {@link MobBrowserModel}. */
final class MobBrowserOverlay extends SearchablePickerOverlay {
    private static final float PANEL_W = 760f;
    private static final float PANEL_H = 520f;
    private static final float TARGET_WEIGHT = 0.36f;
    private static final int QUERY_MAX_LEN = 64;
    /**
     * Index into the weights array, which has a single entry, so the target pane is pane 0.
     */
    private static final int TARGET_PANE = 0;
    /**
     * Select is index 0 and Type slug is index 1, matching the order of the footer labels passed
     * to super.
     */
    private static final int SELECT_ACTION = 0;
    private static final int TYPE_ACTION = 1;

    private final Consumer<String> onTargetSelected;

    MobBrowserOverlay(Consumer<String> onTargetSelected) {
        super("Pick a target", PANEL_W, PANEL_H,
                new float[] {TARGET_WEIGHT},
                "Search slug or name…",
                List.of("Select", "Type slug…"), "[Esc] Close",
                QUERY_MAX_LEN);
        this.onTargetSelected = onTargetSelected;
    }

    void sync(Stage stage, Skin skin, UiTheme theme, MobBrowserModel model, float stageW, float stageH) {
        Objects.requireNonNull(model, "model");
        MobBrowserContentPlan plan = MobBrowserContentPlan.of(model);
        syncPlan(stage, skin, theme, plan.toPickerPlan(), model.query(),
                model::setQuery, model::clearQuery, stageW, stageH);
    }

    @Override
    void onRowActivated(int paneIndex, String rowId) {
        // A null callback is allowed and turns row activation into a no-op.
        if (paneIndex == TARGET_PANE && onTargetSelected != null) {
            onTargetSelected.accept(rowId);
        }
    }

    @Override
    boolean footerActionEnabled(int index, PickerContentPlan plan) {
        // Only Select is gated; every other action is always enabled.
        return index != SELECT_ACTION || plan.primaryEnabled();
    }

    boolean consumeSelectRequested() {
        return consumeFooterAction(SELECT_ACTION);
    }

    boolean consumeTypeRequested() {
        return consumeFooterAction(TYPE_ACTION);
    }
}
