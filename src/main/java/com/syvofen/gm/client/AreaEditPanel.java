package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.Arrays;

/**
 * Editable area panel: a {@link ScrollPane} hosting a top-aligned content
 * {@link Table} whose cell widths are resized to the scroll-pane viewport,
 * with an editable field-row column, a hint line, and a scroll-to-focus helper.
 */
final class AreaEditPanel {

    /** Height of one field row, in unscaled units (scaled by the theme). */
    private static final float ROW_H = 22f;
    /** Base panel width, in unscaled units (scaled by the theme). */
    private static final float PANEL_W = 640f;

    private final Runnable onRowActivated;

    private Skin skin;
    private Window window;
    private Table rowTable;
    private ScrollPane scrollPane;
    private Label hintLabel;

    private Actor[] rowActors = new Actor[0];
    private AreaEditContentPlan.RowKind[] builtKinds = new AreaEditContentPlan.RowKind[0];
    private boolean added;
    /** Row clicked since the last {@link #consumeClickedField()} drain, or -1. */
    private int clickedField = -1;
    /** Sentinel forcing the focused-row scroll on the first focused sync. */
    private int lastFocusedRow = Integer.MIN_VALUE;

    AreaEditPanel(Runnable onRowActivated) { this.onRowActivated = onRowActivated; }

    void sync(Stage stage, Skin skin, UiTheme theme, String title,
              AreaEditContentPlan.Rows rows, int focusedRow, float stageW, float stageH) {
        // Widgets are tied to the skin they were built with, so a different Skin instance, or the
        // first sync, rebuilds the whole window.
        if (skin != this.skin || window == null) rebuildWindow(skin, theme);
        window.getTitleLabel().setText(title);

        // Widgets are rebuilt only when the row kind sequence changes. Text-only changes reuse the
        // existing labels and buttons.
        if (!Arrays.equals(builtKinds, rows.kinds)) rebuildRows(skin, theme, rows.kinds);

        // Scroll the focused row into view whenever focus changes.
        float rowH = ROW_H * theme.scale;
        // Scrolls only when focus has moved. The MIN_VALUE sentinel set on every rebuild forces
        // one scroll afterwards.
        if (focusedRow != lastFocusedRow) {
            lastFocusedRow = focusedRow;
            // Pack and layout first so rowTable's height and the pane's scroll range are current.
            // Otherwise rowTopY would use a stale contentH.
            rowTable.pack();
            scrollPane.layout();
            // The last flag centers the focused row vertically in the viewport. Horizontal
            // centering is off.
            scrollPane.scrollTo(0f,
                    rowTopY(rows.kinds, focusedRow, rowH, rowTable.getHeight()),
                    1f, rowH, false, true);
        }

        float pad = theme.padLarge();
        float panelW = PanelMetrics.clampPanelWidth(PANEL_W * theme.scale, stageW, pad);
        // Clamped at zero so a stage shorter than the padding gives no negative height.
        float panelH = Math.max(0f, stageH - pad * 2f);
        window.setSize(panelW, panelH);
        // Rounded to whole pixels so the panel text isn't drawn at fractional offsets.
        window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));

        // Pin every row to the scroll-pane viewport width (minus the scroll bar).
        float scrollBarW = scrollPane.getStyle().vScrollKnob != null
                ? scrollPane.getStyle().vScrollKnob.getMinWidth() : 0f;
        float innerW = PanelMetrics.scrollableInnerWidth(panelW, pad, scrollBarW);
        for (int i = 0; i < rowActors.length; i++) {
            String text = rows.lines[i];
            Actor actor = rowActors[i];
            // The cast is sound because rebuildRows made a TextButton for every FIELD and a Label
            // for every HEADER from these same kinds.
            if (actor instanceof TextButton button) {
                button.setText(text);
                button.setChecked(i == focusedRow);
                rowTable.getCell(button).width(innerW);
                button.getLabelCell().width(innerW);
            } else {
                Label label = (Label) actor;
                label.setText(text);
                rowTable.getCell(label).width(innerW);
            }
        }

        window.invalidateHierarchy();
        if (!added) { stage.addActor(window); added = true; }
        window.toFront();
    }

    void hide() {
        if (!added) return;
        // The stage is read before remove(), which detaches the pane from it.
        Stage stage = scrollPane != null ? scrollPane.getStage() : null;
        window.remove();
        added = false;
        // Release scroll focus iff we held it.
        if (stage != null && stage.getScrollFocus() == scrollPane) {
            stage.setScrollFocus(null);
        }
    }

    /** Drain the row clicked since the last call, or -1 if none. */
    int consumeClickedField() {
        int row = clickedField;
        clickedField = -1;
        return row;
    }

    /**
     * Panel-local Y (bottom-left) of the focused row's top edge for
     * {@link ScrollPane#scrollTo}'s topY. The inner column is top-aligned, so the
     * row top is {@code contentH - offsetFromTop - rowH}; the 0.3×rowH gap each
     * non-first group header carries is accounted so the top isn't over-scrolled.
     */
    static float rowTopY(AreaEditContentPlan.RowKind[] kinds, int row, float rowH, float contentH) {
        // An out-of-range row maps to contentH, which scrolls to the very top.
        if (kinds == null || row < 0 || row >= kinds.length) return contentH;
        float offsetFromTop = 0f;
        for (int i = 0; i <= row; i++) {
            // This gap must match the padTop in rebuildRows. For example, kinds [H,F,F,H,F], row
            // 4, rowH 22 gives offset 22·4 + 6.6 = 94.6. With contentH 200 the top Y is 200 − 94.6
            // − 22 = 83.4.
            if (i > 0 && kinds[i] == AreaEditContentPlan.RowKind.HEADER) offsetFromTop += rowH * 0.3f;
            if (i < row) offsetFromTop += rowH;
        }
        return contentH - offsetFromTop - rowH;
    }

    // --- widget construction ---

    private void rebuildWindow(Skin skin, UiTheme theme) {
        // The old window is taken off the stage before it is replaced, so it isn't left orphaned.
        if (added) hide();
        this.skin = skin;
        // A click recorded on the old buttons no longer refers to a live row.
        clickedField = -1;

        window = new Window("Edit Area", skin, "menu");
        window.setMovable(false);
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
        window.pad(theme.padLarge());

        rowTable = new Table();
        rowTable.top().left();

        scrollPane = new ScrollPane(rowTable, skin);
        scrollPane.setFadeScrollBars(false);
        // Horizontal scrolling is off because every row's width is pinned to the viewport in sync.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        window.add(scrollPane).grow().minSize(0f).row();

        // Mouse-wheel scrolling of the row view while the pointer is over the pane.
        scrollPane.addListener(new InputListener() {
            @Override public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                // Pointer -1 is a mouse move with no button pressed, so only hovering takes scroll
                // focus.
                if (pointer == -1) event.getStage().setScrollFocus(scrollPane);
            }
            @Override public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                if (pointer != -1) return;
                Stage stage = event.getStage();
                if (stage.getScrollFocus() == scrollPane) stage.setScrollFocus(null);
            }
        });

        hintLabel = new Label("[Up/Down] Navigate  [Enter] Edit  [Esc] Close", skin, "room-edit-hint");
        window.add(hintLabel).left().padTop(theme.pad());

        // The empty arrays make the next sync rebuild the rows into the new table. Empty row kinds
        // also match, which is fine because the new table is already empty.
        rowActors = new Actor[0];
        builtKinds = new AreaEditContentPlan.RowKind[0];
        lastFocusedRow = Integer.MIN_VALUE;
    }

    private void rebuildRows(Skin skin, UiTheme theme, AreaEditContentPlan.RowKind[] kinds) {
        rowTable.clearChildren();
        rowActors = new Actor[kinds.length];
        float rowH = ROW_H * theme.scale;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == AreaEditContentPlan.RowKind.HEADER) {
                Label label = new Label("", skin, "room-edit-subtitle");
                // The first header gets no gap, matching rowTopY, which skips i == 0.
                rowTable.add(label).left().padTop(i == 0 ? 0f : rowH * 0.3f).row();
                rowActors[i] = label;
            } else {
                final int row = i;
                TextButton button = new TextButton("", skin, "menu-row");
                button.getLabel().setAlignment(Align.left);
                // Ellipsize long labels to a single line so they can't blow out
                // the scroll-pane viewport.
                button.getLabel().setEllipsis(true);
                button.addListener(new ClickListener() {
                    @Override public void clicked(InputEvent event, float x, float y) {
                        // The row is recorded before the callback runs, so the callback can read
                        // it through consumeClickedField().
                        clickedField = row;
                        onRowActivated.run();
                    }
                });
                // .height only: the width is pinned per sync via getCell(button).width().
                rowTable.add(button).left().height(rowH).row();
                rowActors[i] = button;
            }
        }
        // Stores a copy so later changes to the caller's array can't make the kinds look
        // unchanged.
        builtKinds = kinds.clone();
        lastFocusedRow = Integer.MIN_VALUE;
    }
}
