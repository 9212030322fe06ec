package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Search Players overlay: a searchable picker with one player list beside a read-only detail
 * pane, rendered from a {@link PlayerPickerContentPlan} derived from a {@link PlayerPickerModel}.
 */
final class PlayerPickerOverlay extends SearchablePickerOverlay {
    private static final float PANEL_W = 720f;
    private static final float PANEL_H = 480f;
    private static final float LIST_WEIGHT = 0.42f;
    private static final int QUERY_MAX_LEN = 40;

    /** Index of the player-list pane. */
    private static final int LIST_PANE = 0;
    /** Footer action slots. */
    private static final int CONFIRM_ACTION = 0;
    private static final int TYPE_ACTION = 1;

    private final Consumer<String> onPlayerSelected;

    PlayerPickerOverlay(String windowTitle, String confirmLabel, Consumer<String> onPlayerSelected) {
        // The footer labels are ordered to match CONFIRM_ACTION (0) and TYPE_ACTION (1).
        super(windowTitle, PANEL_W, PANEL_H, new float[]{LIST_WEIGHT}, "Search players or rooms\u2026",
                List.of(confirmLabel, "Type name\u2026"), "[Esc] Close", QUERY_MAX_LEN);
        this.onPlayerSelected = onPlayerSelected;
    }

    /** Render the model's current content, wiring query edits back into the model. */
    void sync(Stage stage, Skin skin, UiTheme theme, PlayerPickerModel model, float stageW, float stageH) {
        Objects.requireNonNull(model, "model");
        PlayerPickerContentPlan plan = PlayerPickerContentPlan.of(model);
        // The plan is rebuilt from the model on every sync, and query edits go straight back
        // through setQuery and clearQuery.
        syncPlan(stage, skin, theme, plan.toPickerPlan(), model.query(), model::setQuery, model::clearQuery,
                stageW, stageH);
    }

    @Override
    void onRowActivated(int paneIndex, String rowId) {
        // Only list-pane rows react. The row id is the player's name, and a null callback ignores
        // activation.
        if (paneIndex == LIST_PANE && onPlayerSelected != null) {
            onPlayerSelected.accept(rowId);
        }
    }

    /** Confirm is enabled only when the plan allows it; other footer actions are always enabled. */
    @Override
    boolean footerActionEnabled(int index, PickerContentPlan plan) {
        // Only the confirm slot is gated; every other index returns true.
        return index != CONFIRM_ACTION || plan.primaryEnabled();
    }

    boolean consumeConfirmRequested() {
        return consumeFooterAction(CONFIRM_ACTION);
    }

    boolean consumeTypeRequested() {
        return consumeFooterAction(TYPE_ACTION);
    }
}
