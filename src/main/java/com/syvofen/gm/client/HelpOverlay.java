package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.util.List;
import java.util.Objects;

/**
 * Help dialog: search row + tree|detail panes + hints row, built on the shared
 * {@link SearchablePickerOverlay}. The left pane is an indented tree list; the
 * right pane shows the selected topic's details.
 */
final class HelpOverlay extends SearchablePickerOverlay {

    private static final float PANEL_W = 780f;
    private static final float PANEL_H = 520f;
    private static final float LEFT_WEIGHT = 0.38f;
    private static final int QUERY_MAX_LEN = 64;
    private static final int TREE_PANE = 0;

    /** Model bound by the last {@link #sync}; receives tree row activations. */
    private HelpBrowserModel boundModel;

    HelpOverlay() {
        super("Help", PANEL_W, PANEL_H, new float[] { LEFT_WEIGHT },
                "Type to search...", List.of(), "[Esc] Close", QUERY_MAX_LEN);
    }

    /**
     * Synchronize the help dialog from the {@link HelpBrowserModel}.
     *
     * @param stage     host stage
     * @param skin      libGDX skin
     * @param theme     shared UI theme
     * @param bodyFont  body font
     * @param titleFont title font
     * @param model     browser model; selection persists across query changes
     * @param bindings  key bindings for {@code {key:…}} tokens
     * @param stageW    layout width
     * @param stageH    layout height
     */
    void sync(final Stage stage, final Skin skin, final UiTheme theme,
              final BitmapFont bodyFont, final BitmapFont titleFont,
              final HelpBrowserModel model, final KeyBindings bindings,
              final float stageW, final float stageH) {
        Objects.requireNonNull(model, "model");
        // Kept so row activations act on the model from the latest sync.
        this.boundModel = model;
        final HelpContentPlan plan = HelpContentPlan.of(model, bindings, theme);
        // Query edits go straight into the model, and the next sync rebuilds the plan from it.
        syncPlan(stage, skin, theme, plan.toPickerPlan(),
                model.query(), model::setQuery, model::clearQuery, stageW, stageH);
    }

    @Override
    void onRowActivated(final int paneIndex, final String rowId) {
        if (paneIndex == TREE_PANE && boundModel != null) {
            // rowId is the row index set in HelpContentPlan.toPickerPlan. activateRow ignores it
            // if the rows changed since the sync and it is out of range.
            boundModel.activateRow(Integer.parseInt(rowId));
        }
    }

    /** Half-pad detail line spacing (detail kind ignored — single-tree overlay). */
    @Override
    float detailLinePadBottom(
            final PickerContentPlan.DetailLineKind kind, final UiTheme theme) {
        // Half the theme pad, whatever the line kind.
        return theme.pad() * 0.5f;
    }
}
