package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

/**
 * Multi-line script editor: a centred stage {@link Window} hosting a scrollable multiline
 * {@link TextArea}, a gesture hint and a labeled Save / Cancel pair.
 *
 * <p>The editor takes its content (title, text, length cap, optional read-only legacy preview,
 * section header and rejection message) from the {@link ScriptEditorDialog} model.</p>
 *
 * <p><b>No auto-save.</b> The caller consumes the one-shot {@link #consumeSaved()} /
 * {@link #consumeCancelled()} flags and acts on {@link #text()}.</p>
 *
 * <p>The Window is rebuilt only when the caller's open-seq advances, the title changes, the
 * legacy section toggles, or the Skin changes; per-frame {@link #sync} only re-reads the
 * counter / rejection feedback and re-fits.</p>
 */
final class ScriptEditorOverlay {

    /** Panel width (design px; theme-scaled). */
    private static final float PANEL_W = 720f;

    /** Preferred body height of the text area, in text rows. */
    private static final float AREA_PREF_ROWS = 14f;

    /** Hint shown below the counter. */
    static final String GESTURE_HINT =
        "Enter inserts a newline. Save to confirm, Esc to cancel.";

    private Skin skin;
    private Window window;
    private TextArea textArea;
    private ScrollPane scrollPane;
    private Label counterLabel;
    private Label rejectionLabel;
    private Label legacyLabel;
    private ScrollPane legacyScroll;
    private TextButton saveButton;
    private TextButton cancelButton;

    private boolean added;
    private boolean saved;
    private boolean cancelled;

    /** Last stage the overlay was added to — used for teardown when the scroll pane has no stage. */
    private Stage lastStage;

    /**
     * Fingerprint of the content the current Window was built for: title + the open-seq. The
     * open-seq participates so reopening the editor with an equal title still rebuilds and
     * loads fresh content.
     */
    private String builtTitle = "";
    /**
     * Starts below any real open-seq so the first sync always rebuilds, even with an empty title.
     */
    private int builtSeq = Integer.MIN_VALUE;

    /**
     * Reconcile the window to the model for this frame. Shows it when the model is open, hides
     * it when it is not; rebuilds on open-seq / title / legacy-toggle / Skin change; otherwise
     * only refreshes the counter + rejection label and re-fits the size/position so the window
     * tracks resolution changes.
     */
    void sync(Stage stage, Skin skin, UiTheme theme, ScriptEditorDialog model,
              int openSeq, float stageW, float stageH) {
        if (!model.isOpen()) {
            hide();
            return;
        }

        // Any of these forces a fresh Window. The legacy toggle is read from legacyLabel, which is
        // null whenever the current build had no legacy source, so a legacy source appearing or
        // vanishing between frames counts as a change.
        boolean rebuild = skin != this.skin || window == null
            || openSeq != builtSeq
            || !model.title.equals(builtTitle)
            || model.hasLegacySource() != (legacyLabel != null && legacyLabel.isVisible());

        if (rebuild) {
            rebuild(skin, theme, model, openSeq);
        }

        // Per-frame: enforce the cap on the live text, keep the counter + feedback in sync.
        if (textArea != null) {
            String live = textArea.getText();
            // Truncates to the cap and re-reads the text. For example, with maxLen 500 and 512
            // chars present, 12 chars are cut and the counter shows "500 / 500".
            if (live != null && live.length() > model.maxLen) {
                textArea.setText(live.substring(0, model.maxLen));
                live = textArea.getText();
            }
            counterLabel.setText((live == null ? 0 : live.length()) + " / " + model.maxLen);
        }
        if (model.hasRejection()) {
            rejectionLabel.setText(model.rejection);
            rejectionLabel.setVisible(true);
        } else {
            rejectionLabel.setText("");
            rejectionLabel.setVisible(false);
        }

        // Large editor: ~720 design px wide, most of the viewport tall, centred. The scroll
        // pane flexes to fill the remaining height.
        float pad = theme.padLarge();
        float panelW = PanelMetrics.clampPanelWidth(PANEL_W * theme.scale, stageW, pad);
        // Height is at least 280 design px or 70% of the stage, but never more than the stage
        // minus padding on both edges. Stage 1000 tall, scale 1, pad 20: max(280, 700) = 700,
        // min(700, 960) = 700. Stage 300 tall: max(280, 210) = 280, min(280, 260) = 260, so the
        // floor gives way to the stage.
        float panelH = Math.min(
            Math.max(280f * theme.scale, stageH * 0.70f),
            stageH - pad * 2f);
        window.setSize(panelW, panelH);
        // Rounded to whole pixels so the centred window sits on a pixel boundary.
        window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
        // Size changes every frame the stage resizes, so the layout must be redone against the new
        // bounds.
        window.invalidateHierarchy();

        lastStage = stage;
        if (!added) {
            stage.addActor(window);
            added = true;
        }
        // Keeps the editor above actors added to the stage after it.
        window.toFront();
        // Typing lands in the text area only while it owns the keyboard; hide() releases it.
        stage.setKeyboardFocus(textArea);
    }

    /** Close the editor and release keyboard + scroll focus. Safe/idempotent when not added. */
    void hide() {
        if (!added) {
            return;
        }
        // The scroll pane's stage is read before removal, with the last sync's stage as fallback
        // when the pane has none.
        Stage stage = scrollPane != null ? scrollPane.getStage() : lastStage;
        window.remove();
        added = false;
        if (stage != null) {
            // Only focus this editor holds is released, so focus owned by other widgets is left
            // alone.
            if (stage.getKeyboardFocus() == textArea) {
                stage.setKeyboardFocus(null);
            }
            // Either pane may hold scroll focus from hover; both are checked.
            if (stage.getScrollFocus() == scrollPane
                    || (legacyScroll != null && stage.getScrollFocus() == legacyScroll)) {
                stage.setScrollFocus(null);
            }
        }
    }

    /** Returns true (and clears) if Save was clicked since the last call — one-shot. */
    boolean consumeSaved() {
        // Reading clears the flag, so one click is acted on once.
        boolean s = saved;
        saved = false;
        return s;
    }

    /** Returns true (and clears) if Cancel was clicked since the last call — one-shot. */
    boolean consumeCancelled() {
        boolean c = cancelled;
        cancelled = false;
        return c;
    }

    /** The current draft text (empty when no editor is built). */
    String text() {
        return textArea == null ? "" : textArea.getText();
    }

    private void rebuild(Skin skin, UiTheme theme, ScriptEditorDialog model, int openSeq) {
        // The added flag tracks only the current window, so the old one must leave the stage here
        // or it would stay there with nothing to remove it.
        if (added) {
            window.remove();
            added = false;
        }
        this.skin = skin;
        this.builtTitle = model.title;
        this.builtSeq = openSeq;
        // Drops clicks made on the discarded window so they are not reported against the newly
        // loaded content.
        saved = false;
        cancelled = false;

        window = new Window(model.title, skin, "menu");
        window.setMovable(false);
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
        window.pad(theme.padLarge());

        // Multiline editable body. setMaxLength caps typing; the per-frame clamp in sync() is
        // the backstop.
        textArea = new TextArea(model.text == null ? "" : model.text, skin);
        textArea.setMaxLength(model.maxLen);
        textArea.setPrefRows(AREA_PREF_ROWS);

        scrollPane = new ScrollPane(textArea, skin);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setScrollingDisabled(false, false);
        scrollPane.setOverscroll(false, false);
        claimScrollFocusOnHover(scrollPane);

        // Counter + rejection state: the counter is live; the rejection message comes from the
        // model and is only displayed here.
        counterLabel = new Label(model.counterLabel(), skin, "hint");
        rejectionLabel = new Label("", skin, "hint");
        rejectionLabel.setColor(1f, 0.5f, 0.45f, 1f);
        rejectionLabel.setWrap(true);
        rejectionLabel.setAlignment(Align.left);
        rejectionLabel.setVisible(false);

        // Labeled Save / Cancel.
        saveButton = new TextButton("Save", skin);
        saveButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                saved = true;
            }
        });
        cancelButton = new TextButton("Cancel", skin);
        cancelButton.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                cancelled = true;
            }
        });

        Table buttons = new Table();
        buttons.add(saveButton).padRight(theme.pad());
        buttons.add(cancelButton);

        // Optional read-only legacy preview — compact and scrolling so a long classic source
        // never starves the editable region (which takes layout priority via grow()).
        if (model.hasLegacySource()) {
            Label legacyHeader = new Label("Classic source (read-only)", skin,
                "room-edit-subtitle");
            legacyLabel = new Label(model.legacySource, skin, "hint");
            legacyLabel.setWrap(true);
            legacyLabel.setAlignment(Align.topLeft);

            Table legacyTable = new Table();
            legacyTable.add(legacyLabel).growX().left().top();
            legacyScroll = new ScrollPane(legacyTable, skin);
            legacyScroll.setFadeScrollBars(false);
            // Horizontal scrolling is off so the wrapped label is sized to the pane's width.
            legacyScroll.setScrollingDisabled(true, false);
            legacyScroll.setOverscroll(false, false);
            claimScrollFocusOnHover(legacyScroll);

            window.add(legacyHeader).left().padBottom(theme.pad() * 0.5f).row();
            // Compact cap so the preview yields space; the edit region below stays dominant.
            window.add(legacyScroll).growX()
                .height(80f * theme.scale)
                .minSize(0f).padBottom(theme.pad()).row();
        } else {
            // Nulled so the rebuild check in sync sees the legacy section as off.
            legacyLabel = null;
            legacyScroll = null;
        }

        // Optional section header naming the editable script.
        if (model.hasSectionHeader()) {
            Label editHeader = new Label(model.sectionHeader, skin, "room-edit-subtitle");
            window.add(editHeader).left().padBottom(theme.pad() * 0.5f).row();
        }

        // grow() gives the editable region all leftover height, and minSize(0) lets it shrink
        // below its 14-row preference when the panel is short.
        window.add(scrollPane).grow().minSize(0f).row();
        window.add(counterLabel).left().padTop(theme.pad()).row();
        window.add(new Label(GESTURE_HINT, skin, "hint")).left().row();
        window.add(rejectionLabel).growX().left().padTop(theme.pad() * 0.5f).row();
        window.add(buttons).right().padTop(theme.pad());
    }

    /**
     * Scroll-focus-on-hover: claims the stage's scroll focus while a mouse pointer
     * ({@code pointer == -1}) hovers the pane so the wheel scrolls its content, and releases
     * it on exit if the pane still holds it.
     */
    private static void claimScrollFocusOnHover(final ScrollPane pane) {
        pane.addListener(new InputListener() {
            @Override public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                if (pointer == -1) event.getStage().setScrollFocus(pane);
            }

            @Override public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                // Clears only its own claim, so moving between the two panes never wipes the focus
                // the other one just took.
                if (pointer == -1 && event.getStage().getScrollFocus() == pane) {
                    event.getStage().setScrollFocus(null);
                }
            }
        });
    }
}
