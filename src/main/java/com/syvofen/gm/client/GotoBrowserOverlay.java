/*
 * A goto overlay with an area pane and a room pane. On each sync it builds a fresh content plan
 * from the model and hands the plan's picker form, together with the model's query setters, to the
 * base overlay. Activated rows are routed by pane index to the area or room consumer, and the Go
 * footer action is enabled only when the picker plan's primaryEnabled holds.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Goto browser &mdash; two searchable panes, room detail, shared filter and close boxes.
 */
final class GotoBrowserOverlay extends SearchablePickerOverlay {

    /** Panel size and the width weights of the area and room panes. */
    private static final float PANEL_W = 960f;
    private static final float PANEL_H = 560f;
    /**
     * Relative width weights for the two panes, passed in pane order.
     */
    private static final float AREA_WEIGHT = 0.22f;
    private static final float ROOM_WEIGHT = 0.30f;
    private static final int QUERY_MAX_LEN = 64;

    /**
     * Pane indices follow the panel order built by GotoBrowserContentPlan.toPickerPlan.
     */
    private static final int AREA_PANE = 0;
    private static final int ROOM_PANE = 1;
    /**
     * Action indices follow the order of the footer labels passed to the superclass constructor.
     */
    private static final int GO_ACTION = 0;
    private static final int TYPE_ACTION = 1;

    private final Consumer<String> onAreaSelected;
    private final Consumer<String> onRoomSelected;

    GotoBrowserOverlay(Consumer<String> onAreaSelected,
                       Consumer<String> onRoomSelected) {
        super("Goto — area / room browser", PANEL_W, PANEL_H,
                new float[] {AREA_WEIGHT, ROOM_WEIGHT},
                "Search areas and rooms…",
                List.of("Go", "Type destination…"),
                "[Esc] Close",
                QUERY_MAX_LEN);
        this.onAreaSelected = onAreaSelected;
        this.onRoomSelected = onRoomSelected;
    }

    void sync(Stage stage, Skin skin, UiTheme theme, BitmapFont bodyFont, BitmapFont titleFont,
              GotoBrowserModel model, float stageW, float stageH) {
        Objects.requireNonNull(model, "model");
        // A fresh plan is built from the current model state on every sync.
        GotoBrowserContentPlan plan = GotoBrowserContentPlan.of(model);
        // Edits in the search box write straight into the model, which can change the area and
        // room selection before the next sync.
        syncPlan(stage, skin, theme, plan.toPickerPlan(), model.query(),
                model::setQuery, model::clearQuery, stageW, stageH);
    }

    @Override
    void onRowActivated(int paneIndex, String rowId) {
        // A null consumer means activations in that pane are ignored.
        if (paneIndex == AREA_PANE && onAreaSelected != null) {
            onAreaSelected.accept(rowId);
        } else if (paneIndex == ROOM_PANE && onRoomSelected != null) {
            onRoomSelected.accept(rowId);
        }
    }

    @Override
    boolean footerActionEnabled(int index, PickerContentPlan plan) {
        // Every footer action other than Go is always enabled.
        return index != GO_ACTION || plan.primaryEnabled();
    }

    /** Apply the label of the {@code Go} footer action. */
    void setConfirmLabel(String label) {
        setFooterActionLabel(GO_ACTION, label);
    }

    boolean consumeGotoRequested() {
        return consumeFooterAction(GO_ACTION);
    }

    boolean consumeTypeRequested() {
        return consumeFooterAction(TYPE_ACTION);
    }

}
