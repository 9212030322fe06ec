/*
 * Shows a mob editor's rows in a scene2d window and keeps it in step with a MobEditDialog each
 * time sync is called. sync rebuilds the window when the skin changes or none exists yet, and
 * rebuilds the row actors only when the row kinds differ from those last built. It scrolls the
 * focused row into view when focus moves, then sizes and centres the window and refreshes every
 * row's text or control. A click on a button row stores the row for consumeClickedField and runs
 * the callback; stepper and select rows write straight into the dialog and also run it.
 */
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
import com.syvofen.gm.client.MobEditDialog.RowKind;
import com.syvofen.gm.client.MobEditDialog.Rows;

import java.util.Arrays;
import java.util.function.IntSupplier;

final class MobEditPanel {
    private static final float ROW_H = 22f;
    private static final float PANEL_W = 640f;

    private final Runnable onRowActivated;
    private Skin skin;
    private Window window;
    private Table rowTable;
    private ScrollPane scrollPane;
    private Label hintLabel;
    /**
     * Parallel arrays indexed by row; a non-null rowRefresh entry marks a control row, whose actor
     * is then always a Table.
     */
    Actor[] rowActors = new Actor[0];
    Runnable[] rowRefresh = new Runnable[0];
    /**
     * Row kinds the current actors were built for, compared by value in sync so unchanged layouts
     * keep their actors.
     */
    private RowKind[] builtKinds = new RowKind[0];
    private boolean added;
    /**
     * -1 means no button click is waiting to be read.
     */
    private int clickedField = -1;
    MobEditDialog dialog;
    /**
     * MIN_VALUE never equals a real row, so the first sync after a build always scrolls; both
     * rebuild methods reset it for that reason.
     */
    private int lastFocusedRow = Integer.MIN_VALUE;

    MobEditPanel(Runnable onRowActivated) {
        this.onRowActivated = onRowActivated;
    }

    void sync(Stage stage, Skin skin, UiTheme theme, String title,
              MobEditDialog dialog, float stageW, float stageH) {
        this.dialog = dialog;
        Rows rows = MobEditDialog.rows(dialog.template, dialog.live);
        int focusedRow = dialog.focusedRow;

        // The skin is compared by reference, so a different Skin instance rebuilds the whole
        // window.
        if (skin != this.skin || window == null) {
            rebuildWindow(skin, theme);
        }
        window.getTitleLabel().setText(title);
        if (!Arrays.equals(builtKinds, rows.kinds)) {
            rebuildRows(skin, theme, rows.kinds);
        }
        float rowH = ROW_H * theme.scale;
        // Packing the table and laying out the pane first makes the content height and scroll
        // limits current before scrollTo; the row's rectangle is centred vertically.
        if (focusedRow != lastFocusedRow) {
            lastFocusedRow = focusedRow;
            rowTable.pack();
            scrollPane.layout();
            scrollPane.scrollTo(0, rowTopY(rows.kinds, focusedRow, rowH, rowTable.getHeight()), 1, rowH, false, true);
        }
        float pad = theme.padLarge();
        float panelW = PanelMetrics.clampPanelWidth(PANEL_W * theme.scale, stageW, pad);
        // The panel fills the stage height minus the padding above and below, and never goes below
        // zero.
        float panelH = Math.max(0f, stageH - pad * 2f);
        window.setSize(panelW, panelH);
        // Rounded so the window sits on whole pixels.
        window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
        // Without a vertical knob drawable, no width is reserved for the scroll bar.
        float scrollBarW = scrollPane.getStyle().vScrollKnob != null
                ? scrollPane.getStyle().vScrollKnob.getMinWidth() : 0f;
        float innerW = PanelMetrics.scrollableInnerWidth(panelW, pad, scrollBarW);
        for (int i = 0; i < rowActors.length; i++) {
            Actor a = rowActors[i];
            if (rowRefresh[i] != null) {
                rowRefresh[i].run();
                Table t = (Table) a;
                // Control rows show focus with the skin's "selection" drawable; button rows show
                // it through their checked state.
                t.setBackground(i == focusedRow ? skin.getDrawable("selection") : null);
                rowTable.getCell(t).width(innerW);
            } else {
                String text = rows.lines[i];
                if (a instanceof TextButton b) {
                    b.setText(text);
                    b.setChecked(i == focusedRow);
                    rowTable.getCell(b).width(innerW);
                    // Fixing the label cell width as well lets the ellipsis cut long text at the
                    // row width.
                    b.getLabelCell().width(innerW);
                } else {
                    Label l = (Label) a;
                    l.setText(text);
                    rowTable.getCell(l).width(innerW);
                }
            }
        }
        // Cell widths changed above, so the layout must be redone.
        window.invalidateHierarchy();
        if (!added) {
            stage.addActor(window);
            added = true;
        }
        window.toFront();
    }

    void hide() {
        if (!added) return;
        // The stage is read before remove, since a removed actor no longer reports its stage.
        Stage s = scrollPane != null ? scrollPane.getStage() : null;
        window.remove();
        added = false;
        // Scroll focus is cleared only if this pane holds it, so another actor's focus stays
        // untouched.
        if (s != null && s.getScrollFocus() == scrollPane) {
            s.setScrollFocus(null);
        }
    }

    /**
     * Returns the row clicked since the last call, or -1, and clears it so each click is handled
     * once.
     */
    int consumeClickedField() {
        int field = clickedField;
        clickedField = -1;
        return field;
    }

    /**
     * Returns the bottom edge, in the table's y-up coordinates, of the given row's slot, assuming
     * every row is rowH tall and each header after the first has the 0.3 rowH gap from
     * rebuildRows; an out-of-range row returns the content top. Example: kinds HEADER, FIELD,
     * HEADER, FIELD with row 3, rowH 20 and contentH 200 gives an offset of 20+20+6+20 = 66, so
     * 200-66-20 = 114.
     */
    static float rowTopY(RowKind[] kinds, int row, float rowH, float contentH) {
        if (kinds == null || row < 0 || row >= kinds.length) {
            return contentH;
        }
        float offsetFromTop = 0f;
        for (int i = 0; i <= row; i++) {
            // A header's top gap counts for the row itself too, so a focused header scrolls to its
            // text, not its gap.
            if (i > 0 && kinds[i] == RowKind.HEADER) {
                offsetFromTop += rowH * 0.3f;
            }
            if (i < row) {
                offsetFromTop += rowH;
            }
        }
        return contentH - offsetFromTop - rowH;
    }

    void rebuildWindow(Skin skin, UiTheme theme) {
        if (added) {
            // The old window is taken off the stage before being replaced, so only one copy is
            // ever shown.
            hide();
        }
        this.skin = skin;
        clickedField = -1;
        window = new Window("Inspect Mob", skin, "menu");
        window.setMovable(false);
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
        window.pad(theme.padLarge());

        rowTable = new Table();
        rowTable.top().left();
        scrollPane = new ScrollPane(rowTable, skin);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        // grow fills the window, and minSize(0) lets the pane shrink below its content so it
        // scrolls instead of pushing the hint out.
        window.add(scrollPane).grow().minSize(0).row();

        scrollPane.addListener(new InputListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                // Pointer -1 marks mouse hover without a button pressed, so the wheel scrolls the
                // list while hovered without a click first.
                if (pointer == -1) {
                    event.getStage().setScrollFocus(scrollPane);
                }
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                if (pointer == -1 && event.getStage().getScrollFocus() == scrollPane) {
                    event.getStage().setScrollFocus(null);
                }
            }
        });

        hintLabel = new Label(
                "[Up/Down] Navigate  [Enter] Edit / Programs / View art  [Esc] Close",
                skin, "room-edit-hint");
        window.add(hintLabel).left().padTop(theme.pad());
        rowActors = new Actor[0];
        rowRefresh = new Runnable[0];
        // An empty kinds array makes the next sync rebuild the rows for any non-empty layout.
        builtKinds = new RowKind[0];
        lastFocusedRow = Integer.MIN_VALUE;
    }

    void rebuildRows(Skin skin, UiTheme theme, RowKind[] kinds) {
        rowTable.clearChildren();
        rowActors = new Actor[kinds.length];
        rowRefresh = new Runnable[kinds.length];
        float rowH = ROW_H * theme.scale;
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == RowKind.HEADER) {
                Label l = new Label("", skin, "room-edit-subtitle");
                // The first header gets no top padding; later headers get 0.3 rowH, matching
                // rowTopY.
                rowTable.add(l).left().padTop(i == 0 ? 0f : rowH * 0.3f).row();
                rowActors[i] = l;
                continue;
            }
            FormRows.Row controlRow = buildControlRow(i, skin, theme);
            if (controlRow != null) {
                // FormRows receives rowTable, and the container's cell is looked up in it to fix
                // the row height.
                rowTable.getCell(controlRow.container).height(rowH);
                rowActors[i] = controlRow.container;
                rowRefresh[i] = controlRow.refresh;
                continue;
            }
            // A final copy of the index is captured by the click listener.
            final int row = i;
            TextButton b = new TextButton("", skin, "menu-row");
            b.getLabel().setAlignment(Align.left);
            b.getLabel().setEllipsis(true);
            b.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    clickedField = row;
                    onRowActivated.run();
                }
            });
            rowTable.add(b).left().height(rowH).row();
            rowActors[i] = b;
        }
        // A copy is kept so later changes to the caller's array cannot alter the comparison in
        // sync.
        builtKinds = kinds.clone();
        // New actors need a fresh scroll to the focused row on the next sync.
        lastFocusedRow = Integer.MIN_VALUE;
    }

    /**
     * Builds the stepper or select control for the given row, or returns null when the row is a plain
     * button row. A changed value is applied at once and reported through the row-activated callback.
     */
    private FormRows.Row buildControlRow(int row, Skin skin, UiTheme theme) {
        // Rows are picked by fixed index: 9 to 13 and 30 to 32 have controls, every other row
        // falls back to a button.
        switch (row) {
            case 9 -> {
                return FormRows.stepperRow(rowTable, skin, theme, "Level",
                        () -> dialog.levelValue(),
                        delta -> applyControlChange(row, () -> dialog.nudgeLevel(delta)));
            }
            case 10 -> {
                IntSupplier raceIndex = () -> dialog.raceSelectIndex();
                return FormRows.selectRow(rowTable, skin, theme, "Race",
                        MobEditDialog.raceSelectItems(), false, raceIndex,
                        idx -> applySelectChange(row, idx, raceIndex,
                                () -> dialog.setRaceIndex(idx)));
            }
            case 11 -> {
                IntSupplier charClassIndex = () -> dialog.charClassSelectIndex();
                return FormRows.selectRow(rowTable, skin, theme, "Class",
                        MobEditDialog.charClassSelectItems(), false, charClassIndex,
                        idx -> applySelectChange(row, idx, charClassIndex,
                                () -> dialog.setCharClassIndex(idx)));
            }
            case 12 -> {
                IntSupplier roleIndex = () -> dialog.roleSelectIndex();
                return FormRows.selectRow(rowTable, skin, theme, "Role",
                        MobEditDialog.roleSelectItems(), false, roleIndex,
                        idx -> applySelectChange(row, idx, roleIndex,
                                () -> dialog.setRoleIndex(idx)));
            }
            case 13 -> {
                return FormRows.stepperRow(rowTable, skin, theme, "Boss multiplier",
                        () -> (float) dialog.bossMultiplierValue(),
                        delta -> applyControlChange(row, () -> dialog.nudgeBossMultiplier(delta)),
                        v -> dialog.bossMultiplierDisplay());
            }
            case 30 -> {
                IntSupplier bodyPlanIndex = () -> dialog.bodyPlanSelectIndex();
                return FormRows.selectRow(rowTable, skin, theme, "Body plan",
                        MobEditDialog.bodyPlanSelectItems(), false, bodyPlanIndex,
                        idx -> applySelectChange(row, idx, bodyPlanIndex,
                                () -> dialog.setBodyPlanIndex(idx)));
            }
            case 31 -> {
                IntSupplier materialIndex = () -> dialog.materialSelectIndex();
                return FormRows.selectRow(rowTable, skin, theme, "Material",
                        MobEditDialog.materialSelectItems(), false, materialIndex,
                        idx -> applySelectChange(row, idx, materialIndex,
                                () -> dialog.setMaterialIndex(idx)));
            }
            case 32 -> {
                IntSupplier sizeIndex = () -> dialog.sizeSelectIndex();
                return FormRows.selectRow(rowTable, skin, theme, "Size",
                        MobEditDialog.sizeSelectItems(), false, sizeIndex,
                        idx -> applySelectChange(row, idx, sizeIndex,
                                () -> dialog.setSizeIndex(idx)));
            }
            default -> {
                return null;
            }
        }
    }

    private void applyControlChange(int row, Runnable mutate) {
        // Focus moves to the edited row before the change, so the next sync highlights that row
        // and scrolls to it.
        dialog.focusedRow = row;
        mutate.run();
        onRowActivated.run();
    }

    private void applySelectChange(int row, int idx, IntSupplier currentIndex, Runnable commit) {
        // Re-selecting the current value changes nothing.
        if (idx == currentIndex.getAsInt()) return;
        applyControlChange(row, commit);
    }
}
