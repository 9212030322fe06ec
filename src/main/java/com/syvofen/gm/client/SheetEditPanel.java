/*
 * Builds and refreshes a fixed scene2d window for hand-editing a sheet, with a re-key column and
 * an erase column. Each button and stepper forwards to one of the constructor callbacks, so the
 * panel holds no edit values of its own, only widget references. The caller passes the current
 * values to sync. sync rebuilds every widget on first use or when the Skin instance changes. It
 * then rewrites labels, swatches and button states, sizes and centres the window near the stage
 * bottom, and adds it to the stage once. hide detaches the window, and the next sync re-adds it.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * Owns the sheet-edit UI: a fixed two-column window with a removable key-colour swatch row, tolerance
 * and fringe steppers, an erase-seed readout, Apply/Undo buttons and a mode toggle. {@link #sync}
 * rebuilds the whole window whenever the skin changes, then refills the widgets from the live menu state.
 */
final class SheetEditPanel {

    private final Runnable onToggleMode;
    /**
     * Receives the swatch's index in the keyColorHex list passed to the most recent sync.
     */
    private final IntConsumer onRemoveColor;
    /**
     * The stepper callbacks receive -1 or +1 per click; the panel itself applies no range limits.
     */
    private final IntConsumer onToleranceDelta;
    private final IntConsumer onFringeToleranceDelta;
    private final IntConsumer onFringeDilationDelta;
    private final IntConsumer onEraseToleranceDelta;
    private final Runnable onUndoSeed;
    private final Runnable onApplyRekey;
    private final Runnable onApplyErase;

    /**
     * Skin the current widgets were built with; sync compares it by identity to decide whether to
     * rebuild.
     */
    private com.badlogic.gdx.scenes.scene2d.ui.Skin skin;
    private Window window;
    private Label modeLabel;
    private Table swatchRow;
    private Label toleranceLabel;
    private Label fringeToleranceLabel;
    private Label fringeDilationLabel;
    private TextButton applyRekeyButton;
    private Label rekeyReasonLabel;
    private Label eraseSeedsLabel;
    private Label eraseToleranceLabel;
    private TextButton applyEraseButton;
    private Label hintLabel;
    /**
     * Whether the window is attached to the stage; keeps sync from adding it twice and lets hide
     * and rebuild remove it only when present.
     */
    private boolean added;

    SheetEditPanel(Runnable onToggleMode,
            IntConsumer onRemoveColor,
            IntConsumer onToleranceDelta,
            IntConsumer onFringeToleranceDelta,
            IntConsumer onFringeDilationDelta,
            IntConsumer onEraseToleranceDelta,
            Runnable onUndoSeed,
            Runnable onApplyRekey,
            Runnable onApplyErase) {
        this.onToggleMode = onToggleMode;
        this.onRemoveColor = onRemoveColor;
        this.onToleranceDelta = onToleranceDelta;
        this.onFringeToleranceDelta = onFringeToleranceDelta;
        this.onFringeDilationDelta = onFringeDilationDelta;
        this.onEraseToleranceDelta = onEraseToleranceDelta;
        this.onUndoSeed = onUndoSeed;
        this.onApplyRekey = onApplyRekey;
        this.onApplyErase = onApplyErase;
    }

    void sync(com.badlogic.gdx.scenes.scene2d.Stage stage, com.badlogic.gdx.scenes.scene2d.ui.Skin skin, UiTheme t,
            boolean eraseMode, List<String> keyColorHex, int tolerance, int fringeTolerance, int fringeDilationPasses,
            String rekeyDisabledReason,
            int eraseSeedCount, int eraseTolerance, float stageW, float stageH) {
        // A null window means sync has never run; a different Skin instance means all widgets are
        // recreated, since scene2d widgets take their styles from the skin when constructed.
        if (skin != this.skin || window == null) rebuild(skin, t);

        modeLabel.setText(eraseMode ? "Mode: Erase   [Tab] switch" : "Mode: Eyedropper / Re-key   [Tab] switch");

        // Swatches are recreated on every call so each button's captured index matches the current
        // list; e.g. after index 0 of three colours is removed, the remaining two become indices 0
        // and 1.
        swatchRow.clearChildren();
        for (int i = 0; i < keyColorHex.size(); i++) {
            swatchRow.add(swatchButton(skin, keyColorHex.get(i), i)).padRight(t.pad());
        }
        if (keyColorHex.isEmpty()) swatchRow.add(new Label("(click the image to pick a key colour)", skin, "hint"));

        toleranceLabel.setText("Tolerance: " + tolerance + "   [Left]/[Right]");
        fringeToleranceLabel.setText("Fringe tolerance: " + fringeTolerance);
        fringeDilationLabel.setText("Fringe passes: " + fringeDilationPasses);
        // Re-key needs at least one key colour and no blocking reason from the caller; the reason
        // label is shown only while a reason is given.
        boolean canRekey = !keyColorHex.isEmpty() && rekeyDisabledReason == null;
        setEnabled(applyRekeyButton, canRekey);
        rekeyReasonLabel.setText(rekeyDisabledReason == null ? "" : rekeyDisabledReason);
        rekeyReasonLabel.setVisible(rekeyDisabledReason != null);

        eraseSeedsLabel.setText(SheetEditPreview.eraseSeedsLabel(eraseSeedCount));
        eraseToleranceLabel.setText("Erase tolerance: " + eraseTolerance);
        // Erase is enabled only once at least one seed has been placed.
        setEnabled(applyEraseButton, eraseSeedCount > 0);

        // pack sizes the window to its content first; the width is then raised to at least 760
        // scaled units and passed to PanelMetrics to fit the stage. E.g. at scale 1 a packed width
        // of 600 becomes 760 before clamping.
        window.pack();
        float pad = t.pad();
        float panelW = PanelMetrics.clampPanelWidth(Math.max(window.getWidth(), 760f * t.scale), stageW, pad);
        window.setWidth(panelW);
        // Needed after setWidth so the nested tables lay out again for the new width.
        window.invalidateHierarchy();
        // Centres horizontally and sits pad above the stage bottom, since scene2d y grows upward;
        // e.g. stageW 1280 and panelW 760 give x 260. Rounding keeps the position on whole units.
        window.setPosition(Math.round((stageW - panelW) / 2f), Math.round(pad));
        if (!added) {
            stage.addActor(window);
            added = true;
        }
        // Raised on every sync so actors added after it do not cover it.
        window.toFront();
    }

    /**
     * Detaches the window but keeps the widgets, so a later sync with the same skin reuses them.
     */
    void hide() {
        if (added) {
            window.remove();
            added = false;
        }
    }

    // Marks the button disabled and also stops it from receiving touches; the click listeners check isDisabled too.
    private static void setEnabled(TextButton button, boolean enabled) {
        button.setDisabled(!enabled);
        button.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
    }

    /**
     * The button text is the hex plus an x marker, and the tint comes from the parsed channels; a
     * malformed hex keeps the default tint. A click passes index to onRemoveColor.
     */
    private TextButton swatchButton(com.badlogic.gdx.scenes.scene2d.ui.Skin skin, String hex, int index) {
        TextButton b = new TextButton(hex + "  x", skin);
        int[] rgb = SheetEditPreview.parseHex(hex);
        if (rgb != null) b.setColor(rgb[0] / 255f, rgb[1] / 255f, rgb[2] / 255f, 1f);
        b.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { onRemoveColor.accept(index); }
        });
        return b;
    }

    /**
     * Detaches any old window before replacing it so no stale copy stays on the stage; the calling
     * sync adds the new one. Labels start empty because sync fills them right after.
     */
    private void rebuild(com.badlogic.gdx.scenes.scene2d.ui.Skin skin, UiTheme t) {
        if (added) {
            window.remove();
            added = false;
        }
        this.skin = skin;
        window = new Window("Hand-edit sheet", skin, "menu");
        window.setMovable(false);
        window.setModal(false);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));

        // Mode header.
        modeLabel = new Label("", skin);
        TextButton modeButton = new TextButton("Switch mode", skin);
        modeButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { onToggleMode.run(); }
        });

        // Re-key column.
        swatchRow = new Table();
        toleranceLabel = new Label("", skin);
        Table toleranceRow = stepperRow(skin, t, toleranceLabel, onToleranceDelta);
        fringeToleranceLabel = new Label("", skin);
        Table fringeToleranceRow = stepperRow(skin, t, fringeToleranceLabel, onFringeToleranceDelta);
        fringeDilationLabel = new Label("", skin);
        Table fringeDilationRow = stepperRow(skin, t, fringeDilationLabel, onFringeDilationDelta);
        applyRekeyButton = new TextButton("Apply re-key", skin);
        applyRekeyButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                if (!applyRekeyButton.isDisabled()) onApplyRekey.run();
            }
        });
        rekeyReasonLabel = new Label("", skin, "hint");
        rekeyReasonLabel.setWrap(true);

        // Erase column.
        eraseSeedsLabel = new Label("", skin);
        eraseToleranceLabel = new Label("", skin);
        Table eraseToleranceRow = stepperRow(skin, t, eraseToleranceLabel, onEraseToleranceDelta);
        TextButton undoButton = new TextButton("Undo last seed", skin);
        undoButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { onUndoSeed.run(); }
        });
        applyEraseButton = new TextButton("Apply erase", skin);
        applyEraseButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                if (!applyEraseButton.isDisabled()) onApplyErase.run();
            }
        });

        // Static text; it is not updated by sync.
        hintLabel = new Label("[H] open/close   [Tab] mode   [Esc] close", skin, "hint");

        // Layout.
        float pad = t.pad();
        window.pad(t.padLarge());

        Table modeRow = new Table();
        modeRow.add(modeLabel).left().growX();
        modeRow.add(modeButton).right();

        Table rekeyCol = new Table();
        rekeyCol.top().left();
        rekeyCol.add(new Label("Re-key", skin, "title")).left().row();
        rekeyCol.add(swatchRow).left().padTop(pad).row();
        rekeyCol.add(toleranceRow).left().growX().padTop(pad).row();
        rekeyCol.add(fringeToleranceRow).left().growX().padTop(pad).row();
        rekeyCol.add(fringeDilationRow).left().growX().padTop(pad).row();
        rekeyCol.add(applyRekeyButton).left().padTop(pad).row();
        // The fixed width lets the wrapping reason label break long text over several lines
        // instead of widening the re-key column.
        rekeyCol.add(rekeyReasonLabel).left().growX().width(260f * t.scale).padTop(pad);

        Table eraseCol = new Table();
        eraseCol.top().left();
        eraseCol.add(new Label("Erase", skin, "title")).left().row();
        eraseCol.add(eraseSeedsLabel).left().padTop(pad).row();
        eraseCol.add(eraseToleranceRow).left().growX().padTop(pad).row();
        eraseCol.add(undoButton).left().padTop(pad).row();
        eraseCol.add(applyEraseButton).left().padTop(pad);

        Table body = new Table();
        // The two columns sit side by side, top-aligned and separated by the large pad.
        body.add(rekeyCol).top().left().padRight(t.padLarge());
        body.add(eraseCol).top().left();

        window.add(modeRow).growX().row();
        window.add(body).left().padTop(pad).row();
        window.add(hintLabel).left().padTop(pad);
    }

    /**
     * The value label grows to fill the row, followed by fixed-width minus and plus buttons that
     * call onDelta with -1 and +1.
     */
    private Table stepperRow(com.badlogic.gdx.scenes.scene2d.ui.Skin skin, UiTheme t, Label valueLabel,
                             IntConsumer onDelta) {
        Table row = new Table();
        TextButton minus = new TextButton("-", skin);
        minus.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { onDelta.accept(-1); }
        });
        TextButton plus = new TextButton("+", skin);
        plus.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) { onDelta.accept(1); }
        });
        row.add(valueLabel).left().growX();
        row.add(minus).width(32f * t.scale);
        row.add(plus).width(32f * t.scale);
        return row;
    }
}
