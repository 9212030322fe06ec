package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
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
 * The art-generation dialog as a scene2d modal. The {@link ArtGenDialog} decides which fields exist and
 * runs every selection rule and the block composition; this class builds the LibGDX widgets from the
 * model, feeds the typed subject into it, and reports Generate / Cancel back to the screen.
 *
 * <p>Built lazily on first show and rebuilt when the dialog is reopened, hidden by detaching from the
 * stage. Its body scrolls, and each scroll pane claims scroll focus while hovered.
 */
final class ArtGenOverlay {

    /**
     * Unscaled width. It is multiplied by theme.scale and clamped to the stage in sync.
     */
    private static final float PANEL_W = 780f;

    /** Preferred rows for the scrollable editable subject field — the rest scrolls in the per-section ScrollPane. */
    private static final float SUBJECT_PREF_ROWS = 6f;
    private static final float CLAUSE_PREF_ROWS = 4f;
    private static final float ASSEMBLED_PREF_ROWS = 8f;

    /** Gesture hint shown at the end of the modal body. */
    static final String GESTURE_HINT =
            "Enter inserts a newline in Subject. Left/Right cycle aspect ratio when focus is not in Subject. "
          + "Generate to send, Esc to cancel.";

    private Skin skin;
    private Window window;
    private TextArea subjectArea;
    private TextArea styleArea;
    private TextArea layoutArea;
    private TextArea negativeArea;
    private TextArea assembledArea;
    private Label kindLabel;
    private Label ratioLabel;
    private Label appearanceLabel;
    private Label subjectCounter;
    private Label noteLabel;
    private Label layoutHeader;
    private Cell<ScrollPane> layoutCell;
    private ScrollPane bodyScroll;
    private TextButton generateButton;
    private TextButton cancelButton;

    /** Whether the dialog overlay (the {@link #window}) is currently attached to the stage. */
    private boolean added;

    /** The Generate gesture raised since the last consume, read by the screen after {@link #sync}. */
    private boolean generated;
    /** The cancel gesture raised since the last consume, read by the screen. */
    private boolean cancelled;

    /**
     * Fallback stage for hide when the body scroll pane is no longer attached to one.
     */
    private Stage lastStage;
    private String builtTitle = "";
    /**
     * MIN_VALUE starts as a sentinel, so before the first build no open counter equals builtSeq.
     */
    private int builtSeq = Integer.MIN_VALUE;
    private ArtGenDialog.Kind builtKind;
    private boolean builtRatioEditable;

    /**
     * Build or rebuild the dialog when the model just opened (or the kind/skin changed), feed the model
     * each frame's text, then show or hide it on the stage.
     */
    void sync(Stage stage, Skin skin, UiTheme theme, ArtGenDialog model, int openSeq,
              float stageW, float stageH) {
        // A closed model only detaches the window. The widgets are kept until the next rebuild.
        if (!model.isOpen()) {
            hide();
            return;
        }
        // Rebuild on a skin change, a fresh open (title or the open counter changed), or a kind/ratio-row change.
        boolean rebuild = skin != this.skin || window == null
                || openSeq != builtSeq
                || !model.title.equals(builtTitle)
                || model.kind != builtKind
                || model.ratioEditable != builtRatioEditable;
        // A rebuild seeds the Subject field from model.subject, which was mirrored last frame, so
        // typed text survives a skin or kind change.
        if (rebuild) {
            rebuild(skin, theme, model, openSeq);
        }

        // Mirror the typed subject into the model, clamped to the per-asset cap. Preview blocks are only
        // re-set when their text actually changed.
        if (subjectArea != null) {
            // Clamps the widget as well as the model, so the field, the counter and the model all
            // hold the same text. The text is re-read after setText so the model gets exactly what
            // the field shows.
            String live = subjectArea.getText();
            if (live != null && live.length() > model.maxLen) {
                subjectArea.setText(live.substring(0, model.maxLen));
                live = subjectArea.getText();
            }
            model.setSubject(live);
            // Updated after setSubject, so the count reflects the clamped text.
            setLabelTextIfChanged(subjectCounter, model.subjectCounter());
        }
        // ratioLabel is null when the ratio row was not built (ratioEditable false at build time).
        if (ratioLabel != null && model.ratioEditable) {
            setLabelTextIfChanged(ratioLabel, "Aspect ratio: " + model.ratioLabel());
        }
        // The if-changed setters skip setText when the text is equal, so unchanged blocks are not
        // re-laid out every frame.
        setAreaTextIfChanged(styleArea, model.styleClause());
        // Layout contract is shown only when the kind has one (SHEET/ACTIVITY/BASE) — hide the whole read-only
        // block for a single sprite / object so the modal doesn't show an empty section.
        if (layoutArea != null) {
            String layout = model.layoutClause();
            boolean hasLayout = layout != null && !layout.isBlank();
            layoutHeader.setVisible(hasLayout);
            layoutArea.setVisible(hasLayout);
            showLayoutPane(hasLayout, theme);
            if (hasLayout) {
                setAreaTextIfChanged(layoutArea, layout);
            }
        }
        setAreaTextIfChanged(negativeArea, model.negativeClause());
        setAreaTextIfChanged(assembledArea, model.assembledPrompt());
        if (appearanceLabel != null) {
            setLabelTextIfChanged(appearanceLabel, String.join("\n", model.appearanceLines()));
        }
        if (kindLabel != null) {
            setLabelTextIfChanged(kindLabel, "Kind: " + model.kindLabel());
        }
        if (noteLabel != null) {
            setLabelTextIfChanged(noteLabel, model.serverScopesNote());
        }

        // ── Geometry (height-capped, scrolled internally) ────────────────────
        float pad = theme.padLarge();
        float panelW = PanelMetrics.clampPanelWidth(PANEL_W * theme.scale, stageW, pad);
        // The height is 85% of the stage, at least 360 * scale, and never more than the stage
        // minus padding on both sides. For example, with scale 1 and pad 10: stageH 600 gives 510,
        // and stageH 300 gives 280.
        float panelH = Math.min(Math.max(360f * theme.scale, stageH * 0.85f), stageH - pad * 2);
        window.setSize(panelW, panelH);
        // Centred on the stage, rounded to whole units.
        window.setPosition(Math.round((stageW - panelW) / 2f), Math.round((stageH - panelH) / 2f));
        window.invalidateHierarchy();

        lastStage = stage;
        boolean firstShow = !added;
        if (firstShow) {
            // The window is added only once per show. toFront runs every frame so actors added
            // later stay behind it.
            stage.addActor(window);
            added = true;
        }
        window.toFront();
        // Focus the Subject field on open OR rebuild — a theme rebind still rebuilds; stage focus may be lost.
        if (firstShow || rebuild) {
            // Focus is forced only on first show or rebuild. Otherwise clicking another widget
            // would be overridden every frame.
            stage.setKeyboardFocus(subjectArea);
        }
    }

    void hide() {
        if (!added) {
            return;
        }
        // The stage is captured before window.remove(), because after detaching getStage on the
        // body no longer reports it.
        Stage stage = bodyScroll != null ? bodyScroll.getStage() : lastStage;
        window.remove();
        added = false;
        if (stage != null) {
            // Clears focus only if this dialog's widgets hold it, so focus owned by other actors
            // is left alone.
            if (stage.getKeyboardFocus() == subjectArea) {
                stage.setKeyboardFocus(null);
            }
            if (stage.getScrollFocus() == bodyScroll) {
                stage.setScrollFocus(null);
            }
        }
    }

    /** True (once) if Generate was pressed since the last call. */
    boolean consumeGenerated() {
        // Read-and-clear: a click between two screen reads is reported exactly once.
        boolean g = generated;
        generated = false;
        return g;
    }

    /** True (once) if Cancel was pressed since the last call. */
    boolean consumeCancelled() {
        boolean c = cancelled;
        cancelled = false;
        return c;
    }

    /** The live subject text from the Subject field. */
    String subject() {
        return subjectArea == null ? "" : subjectArea.getText();
    }

    /** True when Subject currently owns stage keyboard focus (Enter / arrows belong to TextArea there). */
    boolean subjectHasKeyboardFocus() {
        if (subjectArea == null) {
            return false;
        }
        var stage = subjectArea.getStage();
        return stage != null && stage.getKeyboardFocus() == subjectArea;
    }

    private static void setAreaTextIfChanged(TextArea area, String next) {
        if (area == null) {
            return;
        }
        String want = next == null ? "" : next;
        String have = area.getText();
        if (have == null || !have.equals(want)) {
            area.setText(want);
        }
    }

    private static void setLabelTextIfChanged(Label label, String next) {
        if (label == null) {
            return;
        }
        String want = next == null ? "" : next;
        CharSequence have = label.getText();
        if (have == null || !have.toString().equals(want)) {
            label.setText(want);
        }
    }

    /** Construct the dialog's widgets from scratch, wiring each button to the pending-gesture flags. */
    private void rebuild(Skin skin, UiTheme theme, ArtGenDialog model, int openSeq) {
        // The old window is detached before being replaced. sync then re-adds the new one because
        // added is false again.
        if (added) {
            window.remove();
            added = false;
        }
        this.skin = skin;
        this.builtTitle = model.title;
        this.builtSeq = openSeq;
        this.builtKind = model.kind;
        this.builtRatioEditable = model.ratioEditable;
        // Pending gestures are cleared so a click on the discarded window is not reported against
        // the new one.
        generated = false;
        cancelled = false;

        window = new Window(model.title, skin, "menu");
        window.setMovable(false);
        window.setModal(false); // non-blocking to the stage beyond the panel; the text fields hold focus
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
        window.pad(theme.padLarge());

        Table body = new Table();
        body.defaults().left().growX();

        kindLabel = new Label("Kind: " + model.kindLabel(), skin, "room-edit-subtitle");
        kindLabel.setWrap(true);
        body.add(kindLabel).padBottom(theme.pad() * 0.5f).row();

        if (model.ratioEditable) {
            ratioLabel = new Label("Aspect ratio: " + model.ratioLabel(), skin, "default");
            ratioLabel.setWrap(true);
            body.add(ratioLabel).padBottom(theme.pad() * 0.5f).row();
            body.add(new Label("[Left]/[Right] cycle aspect ratio", skin, "hint")).padBottom(theme.pad()).row();
        } else {
            ratioLabel = null;
        }

        appearanceLabel = new Label(String.join("\n", model.appearanceLines()), skin, "hint");
        appearanceLabel.setWrap(true);
        appearanceLabel.setAlignment(Align.topLeft);
        body.add(new Label("Appearance (feeds style clause)", skin, "room-edit-subtitle")).padBottom(theme.pad() * 0.25f).row();
        body.add(appearanceLabel).padBottom(theme.pad()).row();

        body.add(new Label("Subject (builder description)", skin, "room-edit-subtitle")).padBottom(theme.pad() * 0.25f).row();
        subjectArea = new TextArea(model.subject == null ? "" : model.subject, skin);
        // Limits typed input. sync still clamps text that reaches the field another way.
        subjectArea.setMaxLength(model.maxLen);
        subjectArea.setPrefRows(SUBJECT_PREF_ROWS);
        ScrollPane subjectScroll = wrapArea(subjectArea, skin);
        // Fixed scaled height with minSize 0: the subject scrolls inside its own pane instead of
        // growing the body.
        body.add(subjectScroll).height(110f * theme.scale).minSize(0).padBottom(theme.pad() * 0.25f).row();

        subjectCounter = new Label(model.subjectCounter(), skin, "hint");
        body.add(subjectCounter).padBottom(theme.pad()).row();

        body.add(new Label("Style clause (read-only)", skin, "room-edit-subtitle")).padBottom(theme.pad() * 0.25f).row();
        styleArea = readOnlyArea(model.styleClause(), skin, CLAUSE_PREF_ROWS);
        body.add(wrapArea(styleArea, skin)).height(80f * theme.scale).minSize(0).padBottom(theme.pad()).row();

        layoutHeader = new Label("Layout contract (read-only)", skin, "room-edit-subtitle");
        body.add(layoutHeader).padBottom(theme.pad() * 0.25f).row();
        String layout = model.layoutClause();
        // The layout area is always built, even when empty, so sync can show it by toggling
        // visibility without a rebuild.
        layoutArea = readOnlyArea(layout == null ? "" : layout, skin, CLAUSE_PREF_ROWS);
        layoutCell = body.add(wrapArea(layoutArea, skin)).height(70f * theme.scale).minSize(0).padBottom(theme.pad());
        body.row();
        boolean hasLayout = layout != null && !layout.isBlank();
        layoutHeader.setVisible(hasLayout);
        layoutArea.setVisible(hasLayout);
        showLayoutPane(hasLayout, theme);

        body.add(new Label("Negative + chroma (read-only)", skin, "room-edit-subtitle")).padBottom(theme.pad() * 0.25f).row();
        negativeArea = readOnlyArea(model.negativeClause(), skin, CLAUSE_PREF_ROWS);
        body.add(wrapArea(negativeArea, skin)).height(70f * theme.scale).minSize(0).padBottom(theme.pad()).row();

        body.add(new Label("Assembled prompt sent to Grok (read-only)", skin, "room-edit-subtitle")).padBottom(theme.pad() * 0.25f).row();
        assembledArea = readOnlyArea(model.assembledPrompt(), skin, ASSEMBLED_PREF_ROWS);
        body.add(wrapArea(assembledArea, skin)).height(140f * theme.scale).minSize(0).padBottom(theme.pad()).row();

        noteLabel = new Label(model.serverScopesNote(), skin, "hint");
        noteLabel.setWrap(true);
        body.add(noteLabel).padBottom(theme.pad()).row();
        Label hint = new Label(GESTURE_HINT, skin, "hint");
        hint.setWrap(true);
        body.add(hint).row();

        bodyScroll = new ScrollPane(body, skin);
        bodyScroll.setFadeScrollBars(false);
        // The body scrolls vertically only, so wrapped labels take the panel width.
        bodyScroll.setScrollingDisabled(true, false);
        bodyScroll.setOverscroll(false, false);
        claimScrollFocusOnHover(bodyScroll);

        generateButton = new TextButton("Generate", skin);
        generateButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                generated = true;
            }
        });
        cancelButton = new TextButton("Cancel", skin);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                cancelled = true;
            }
        });

        Table buttons = new Table();
        buttons.add(generateButton).padRight(theme.pad());
        buttons.add(cancelButton);

        window.add(bodyScroll).grow().minSize(0).row();
        window.add(buttons).right().padTop(theme.pad());
    }

    private void showLayoutPane(boolean show, UiTheme theme) {
        ScrollPane pane = layoutCell.getActor();
        if (pane.isVisible() == show) {
            return;
        }
        pane.setVisible(show);
        layoutCell.height(show ? 70f * theme.scale : 0f).padBottom(show ? theme.pad() : 0f);
        layoutCell.getTable().invalidate();
    }

    private static TextArea readOnlyArea(String text, Skin skin, float prefRows) {
        TextArea area = new TextArea(text == null ? "" : text, skin);
        area.setPrefRows(prefRows);
        area.setDisabled(true);
        return area;
    }

    private static ScrollPane wrapArea(TextArea area, Skin skin) {
        ScrollPane pane = new ScrollPane(area, skin);
        pane.setFadeScrollBars(false);
        // Clause panes scroll on both axes.
        pane.setScrollingDisabled(false, false);
        pane.setOverscroll(false, false);
        claimScrollFocusOnHover(pane);
        return pane;
    }

    /**
     * While the mouse (pointer -1) hovers the pane it holds the stage's scroll focus; leaving releases it
     * if the pane still has it.
     */
    private static void claimScrollFocusOnHover(ScrollPane pane) {
        pane.addListener(new InputListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                // Pointer -1 is mouse hover with no touch. Touch pointers never claim scroll focus
                // here.
                if (pointer == -1) {
                    event.getStage().setScrollFocus(pane);
                }
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                // Releases focus only if this pane still holds it, so a pane that already took
                // focus over is not cleared.
                if (pointer == -1 && event.getStage().getScrollFocus() == pane) {
                    event.getStage().setScrollFocus(null);
                }
            }
        });
    }
}
