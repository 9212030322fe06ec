package com.syvofen.gm.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Reusable modal "searchable picker" shell. This class owns the {@link Window}
 * + query field + N list panes + a selection detail pane + footer
 * {@link FooterAction}s, and every subclass supplies only its content via
 * {@link PickerContentPlan} and the list-row callback.
 *
 * <p><b>Two-phase model</b>:
 * <ol>
 *   <li><b>Plan</b>: the caller produces a {@link PickerContentPlan}
 *       from the model state and theme scale.</li>
 *   <li><b>Sync</b> ({@link #syncPlan}): builds the {@link Window} once, creates
 *       the N list panes + detail pane once, and from then on just populates /
 *       clears them in place. Rows are rebuilt only when the plan OR the theme
 *       scale actually changes ({@link #needsRebuild}) — an unchanged plan at
 *       the same scale is a no-op.</li>
 * </ol>
 *
 * <p><b><em>n</em>-pane layout:</b>
 * <ul>
 *   <li>N side-by-side list panes; pane <em>i</em> gets
 *       {@code paneWeights[i]} of the inner body width.</li>
 *   <li>ONE detail pane on the right, taking the remaining width.</li>
 * </ul>
 *
 * <p><b>Subclass contract</b> is the required {@link #onRowActivated} plus the
 * constructor-supplied chrome strings. Optional hooks:
 * {@link #footerActionEnabled}, {@link #detailLinePadBottom}.
 *
 * <p><b>{@link #detailLinePadBottom}:</b> vertical gap (scaled px) after each
 * wrap-label line in the detail column. The default is
 * {@code pad * 0.4f} for {@link PickerContentPlan.DetailLineKind#HEADING}, else
 * {@code pad * 0.25f}. Override to tighten. Override
 * {@link #footerActionEnabled} to soft-disable buttons ({@link TextButton#setDisabled}).
 *
 * <p>The shell never reads the query except through the {@code onQueryTyped}
 * callback the host wires to its model.
 */
abstract class SearchablePickerOverlay {

    /** Window title and fixed window footprint (design px); the shell re-sizes + re-centers each sync. */
    private final String windowTitle;
    private final float panelW;
    private final float panelH;

    /** Fraction of the inner body width given to each list pane.
     *  Length = pane count; the detail pane takes what remains. */
    private final float[] paneWeights;

    private final String searchPlaceholder;
    private final int queryMaxLen;

    /** Footer action buttons, in row order. Each has a stable index so the
     *  subclass can identify a clicked action via {@link #consumeFooterAction}. */
    private final List<FooterAction> footerActions;
    private final String closeButtonLabel;

    /** One footer action button (label + consumable requested flag). */
    private static final class FooterAction {

        String label;

        private boolean requested;

        FooterAction(String label) {
            this.label = Objects.requireNonNull(label, "label");
        }

        boolean consumeRequested() {
            boolean r = requested;
            requested = false;
            return r;
        }
    }

    private final Vector2 tmpCoords = new Vector2();

    private Skin skin;
    private Window window;
    private TextField queryField;
    private Table bodyTable;
    /** Inner table per list pane; rows are populated in place. */
    private Table[] paneTables;
    /** Scroll pane per list pane; sized to its panel column. */
    private ScrollPane[] paneScrolls;
    /** Inner table for the selection detail pane; rows are populated in place. */
    private Table detailTable;
    private ScrollPane detailScroll;
    private TextButton[] footerButtons;
    private TextButton closeButton;

    /** Last stage we were added to; fallback for clearing focus in {@link #hide()}. */
    private Stage lastStage;
    /** The plan the current rows were built from; fuels the {@link #needsRebuild} diff. */
    private PickerContentPlan builtPlan;
    /** Scale the current rows were built at; fuels the {@link #needsRebuild} diff. */
    private float builtScale = Float.NaN;

    /** Query sink the host wires to its model field on every keystroke. */
    private java.util.function.Consumer<String> onQueryTyped;

    private boolean added;
    private boolean closeRequested;

    /**
     * @param windowTitle        the modal window title
     * @param panelW             fixed panel width (design px)
     * @param panelH             fixed panel height (design px)
     * @param paneWeights        fraction of the body width for each list pane (length = pane count)
     * @param searchPlaceholder  query field placeholder text
     * @param footerActionLabels labels for the footer action buttons, in row order
     * @param closeButtonLabel   label for the Close button
     * @param queryMaxLen        max query field length
     */
    SearchablePickerOverlay(String windowTitle,
                            float panelW,
                            float panelH,
                            float[] paneWeights,
                            String searchPlaceholder,
                            List<String> footerActionLabels,
                            String closeButtonLabel,
                            int queryMaxLen) {
        this.windowTitle = windowTitle;
        this.panelW = panelW;
        this.panelH = panelH;
        // Copy the weights so a caller changing its own array later cannot change the pane layout.
        this.paneWeights = paneWeights.clone();
        this.searchPlaceholder = searchPlaceholder;
        this.queryMaxLen = queryMaxLen;
        this.footerActions = new ArrayList<>();
        for (String label : footerActionLabels) {
            // Footer indices follow the order of footerActionLabels; a null label throws here, at
            // construction.
            this.footerActions.add(new FooterAction(label));
        }
        this.closeButtonLabel = closeButtonLabel;
    }

    // --- Subclass hooks -----------------------------------------------------

    /** A list row was activated (clicked). {@code paneIndex} is the
     *  zero-based list pane (0 = leftmost); {@code rowId} is the row's opaque id. */
    abstract void onRowActivated(int paneIndex, String rowId);

    /** Whether footer action {@code i} is currently enabled. Default: always. */
    boolean footerActionEnabled(int i, PickerContentPlan plan) {
        return true;
    }

    /**
     * Gap (scaled px) below a wrapped detail line. Override to tighten; see class docs.
     *
     * @param kind the line's kind (HEADING vs TEXT)
     * @param theme the theme whose scale drives spacing
     * @return bottom padding in scaled px
     */
    float detailLinePadBottom(PickerContentPlan.DetailLineKind kind, UiTheme theme) {
        // For example, pad 8 gives 3.2 px under a HEADING line and 2.0 px under any other line.
        return theme.pad() * (kind == PickerContentPlan.DetailLineKind.HEADING ? 0.4f : 0.25f);
    }

    /** Consume footer action {@code i}'s pressed flag. */
    final boolean consumeFooterAction(int i) {
        // Returns true at most once per press, because the flag is cleared as it is read.
        return footerActions.get(i).consumeRequested();
    }

    /** Mark footer action {@code i} as requested (for hit-test driven activation). */
    final void requestFooterAction(int i) {
        footerActions.get(i).requested = true;
    }

    /** Update the label of footer action {@code i}. */
    final void setFooterActionLabel(int i, String label) {
        FooterAction fa = footerActions.get(i);
        fa.label = Objects.requireNonNull(label, "label");
        // Before the first sync the buttons do not exist yet; the stored label is what the button
        // picks up when the window is built.
        if (footerButtons != null && i < footerButtons.length && footerButtons[i] != null) {
            footerButtons[i].setText(label);
        }
    }

    // --- Sync: plan -> window (in-place, two-phase) -------------------------

    /**
     * Reconcile the overlay to {@code plan} via the two-phase Sync step.
     *
     * <ol>
     *   <li>Populate each list pane / detail pane IN PLACE — rebuild their rows
     *       (clear + repopulate) ONLY when {@code plan} differs from the built plan OR
     *       {@code theme.scale != builtScale}; an unchanged plan at the same
     *       scale is a no-op so nothing flickers on a no-op tick.</li>
     *   <li>Update the footer button disabled flags (cheap, every sync).</li>
     *   <li>Resize the {@link Window} to the panel footprint (× scale) + re-center.</li>
     *   <li>Re-pin column widths under the current display scale.</li>
     *   <li>Add the window to {@code stage} on first show; set keyboard focus
     *       to the query field.</li>
     * </ol>
     *
     * @param stage          stage to add/show this overlay on
     * @param skin           libGDX {@link Skin}
     * @param theme          resolved UI theme
     * @param plan           the plan built from current state at {@code theme.scale}
     * @param query          the model's current query
     * @param onQueryTyped   callback the host wires to its model field
     * @param clearModelQuery runnable the host wires to clear its model field on
     *                       first show
     * @param stageW         current stage width (for centering + clamp)
     * @param stageH         current stage height (for centering + clamp)
     */
    final void syncPlan(Stage stage,
                        Skin skin,
                        UiTheme theme,
                        PickerContentPlan plan,
                        String query,
                        java.util.function.Consumer<String> onQueryTyped,
                        Runnable clearModelQuery,
                        float stageW,
                        float stageH) {
        Objects.requireNonNull(plan, "plan");
        this.onQueryTyped = onQueryTyped;

        // The window is rebuilt on the first sync or when a different Skin instance is passed.
        // rebuildWindow hides a shown window first, so the first-show block below adds it again.
        if (skin != this.skin || window == null) {
            rebuildWindow(skin, theme);
        }

        // Only re-seed the query field text when the model query diverges from
        // what's in the box: an empty model query clears the box, otherwise the
        // model query is copied in only when the box is empty.
        if (queryField != null) {
            String cur = queryField.getText();
            // query must be non-null. When the box already holds text and the model sends a
            // different non-empty query, the box is left alone, so text being typed is never
            // overwritten by a model value that lags behind.
            if (!cur.equals(query)) {
                if (query.isEmpty()) {
                    queryField.setText("");
                } else if (queryField.getText().isEmpty()) {
                    queryField.setText(query);
                    // Put the cursor after the seeded text so further typing appends to it.
                    queryField.setCursorPosition(query.length());
                }
            }
        }

        // Two-phase: rebuild rows ONLY when the plan or the display scale
        // actually changed. An unchanged plan at the same scale is a no-op.
        if (needsRebuild(plan, builtPlan, theme.scale, builtScale)) {
            rebuildContent(skin, theme, plan);
            builtPlan = plan;
            builtScale = theme.scale;
        }

        // Footer buttons' disabled flags reflect the current plan; update every sync.
        for (int i = 0; i < footerButtons.length; i++) {
            footerButtons[i].setDisabled(!footerActionEnabled(i, plan));
        }

        // Re-fit the window to the panel footprint, clamped to the surface.
        float pad = theme.padLarge();
        float panelWpx = PanelMetrics.clampPanelWidth(panelW * theme.scale, stageW, pad);
        // The height is clamped to the stage minus pad on both edges. For example, 500 design px
        // at scale 1.5 is 750; with stageH 700 and pad 16 the limit is 668, so the height is 668.
        // It never goes below 0.
        float panelHpx = Math.min(panelH * theme.scale, Math.max(0f, stageH - pad * 2f));
        window.setSize(panelWpx, panelHpx);
        // Rounding keeps the window on whole pixels.
        window.setPosition(Math.round((stageW - panelWpx) / 2f), Math.round((stageH - panelHpx) / 2f));

        // Re-pin column widths for the current panel width.
        float bodyInner = PanelMetrics.scrollableInnerWidth(panelWpx, pad, 0f);
        float[] paneW = new float[paneWeights.length];
        float used = 0f;
        for (int i = 0; i < paneWeights.length; i++) {
            // For example, bodyInner 600 with weights {0.3, 0.3} gives 180 per pane and leaves 240
            // for the detail pane. If the weights sum to more than 1, the detail width clamps to
            // 0.
            paneW[i] = bodyInner * paneWeights[i];
            used += paneW[i];
        }
        float detailW = Math.max(0f, bodyInner - used);
        for (int i = 0; i < paneScrolls.length; i++) {
            Cell<ScrollPane> pc = bodyTable.getCell(paneScrolls[i]);
            if (pc != null) {
                // minSize(0) lets a pane shrink below its content's preferred size instead of
                // widening the body.
                pc.width(paneW[i]).minSize(0f);
            }
            // Pin each row's cell width to the pane width minus a fixed
            // scrollbar reserve and the row's own padding.
            pinRowWidths(paneTables[i], paneW[i]);
        }
        Cell<ScrollPane> dc = bodyTable.getCell(detailScroll);
        if (dc != null) {
            dc.width(detailW).minSize(0f);
        }
        // Pin the detail rows' width to the detail pane inner width.
        float detailFillW = Math.max(0f, detailW - scrollBarReserve(detailScroll) - theme.pad());
        for (Actor c : detailTable.getChildren()) {
            Cell<?> cell = detailTable.getCell(c);
            if (cell != null) {
                cell.width(detailFillW);
            }
        }

        // The new cell widths take effect only on the next layout pass, so that pass is forced
        // here.
        window.invalidateHierarchy();

        lastStage = stage;
        // On first show the search always starts empty: both the box and the host's model query
        // are cleared, even if a query was seeded above.
        if (!added) {
            if (queryField != null) {
                queryField.setText("");
                if (clearModelQuery != null) {
                    clearModelQuery.run();
                }
            }
            stage.addActor(window);
            added = true;
        }
        // This runs every sync, so the window stays above actors added to the stage after it.
        window.toFront();
        if (queryField != null) {
            stage.setKeyboardFocus(queryField);
        }
    }

    // --- HUD integration (hit-test + close handshake) -----------------------

    /** True if HUD-space {@code (hudX, hudY)} lies inside the overlay window. */
    final boolean contains(float hudX, float hudY) {
        // A hidden or never-built overlay contains no point.
        if (!added || window == null) {
            return false;
        }
        return TextMenuOverlay.pointInBounds(
                hudX,
                hudY,
                window.getX(),
                window.getY(),
                window.getWidth(),
                window.getHeight());
    }

    /** True if HUD-space {@code (hudX, hudY)} lies over the footer Close button. */
    final boolean closeControlContains(float hudX, float hudY) {
        if (!added || closeButton == null) {
            return false;
        }
        // Converts the button's local origin to its bottom-left corner in stage space. This
        // assumes HUD space and stage space coincide. tmpCoords is reused, so no vector is
        // allocated per call.
        closeButton.localToStageCoordinates(tmpCoords.set(0f, 0f));
        return TextMenuOverlay.pointInBounds(
                hudX,
                hudY,
                tmpCoords.x,
                tmpCoords.y,
                closeButton.getWidth(),
                closeButton.getHeight());
    }

    /**
     * Predicate: should the overlay close this tick? Kept static so the intent
     * is unit-testable.
     */
    static boolean shouldClose(boolean closeRequested,
                               boolean leftJustPressed,
                               boolean overWindow,
                               boolean overCloseControl) {
        // A pending close request wins regardless of the pointer state. Otherwise only a fresh
        // left press can close, and TextMenuOverlay decides which press does.
        return closeRequested || (leftJustPressed
                && TextMenuOverlay.shouldCloseOnLeftClick(overWindow, overCloseControl));
    }

    /**
     * Predicate: does the current sync need to rebuild the list rows?
     * True whenever the plan differs from the last built one OR the display
     * scale changed.
     */
    static boolean needsRebuild(PickerContentPlan plan,
                                PickerContentPlan builtPlan,
                                float scale,
                                float builtScale) {
        // This depends on PickerContentPlan.equals comparing content; an equal plan at the same
        // scale skips the rebuild.
        return !plan.equals(builtPlan) || scale != builtScale;
    }

    /** Consume the close-requested flag. */
    final boolean consumeCloseRequested() {
        boolean r = closeRequested;
        closeRequested = false;
        return r;
    }

    /** Mark this overlay for close. */
    final void requestClose() {
        closeRequested = true;
    }

    /** True when the overlay is attached to the stage. */
    final boolean isShowing() {
        return added;
    }

    /**
     * Detach the overlay window from the stage and reset the pending flags and
     * the last-built plan. Does NOT clear the host's model query field.
     */
    final void hide() {
        // Even when the overlay was never shown, stale close and footer requests are dropped so
        // they cannot fire on the next show.
        if (!added) {
            closeRequested = false;
            for (FooterAction fa : footerActions) {
                fa.requested = false;
            }
            return;
        }
        // Drop scroll and keyboard focus still held by this overlay's panes
        // and query field.
        Stage st = window.getStage() != null ? window.getStage() : lastStage;
        for (ScrollPane sp : paneScrolls) {
            clearScrollFocus(st, sp);
        }
        clearScrollFocus(st, detailScroll);
        if (st != null && queryField != null && st.getKeyboardFocus() == queryField) {
            st.setKeyboardFocus(null);
        }
        window.remove();
        added = false;
        closeRequested = false;
        for (FooterAction fa : footerActions) {
            fa.requested = false;
        }
        // Clearing the built state makes the next show rebuild all rows from scratch.
        onQueryTyped = null;
        builtPlan = null;
        builtScale = Float.NaN;
    }

    /**
     * Clear the live query field text (no-op if not built or already empty).
     */
    final void clearSearchField() {
        if (queryField != null && !queryField.getText().isEmpty()) {
            queryField.setText("");
        }
    }

    // --- Internals ----------------------------------------------------------

    /** (Re)create the root window + query field + panes (one-time per skin). */
    private void rebuildWindow(Skin skin, UiTheme theme) {
        // Hide before replacing the window so the old window leaves the stage; added becomes
        // false, so the next sync adds the new one.
        if (added) {
            hide();
        }
        this.skin = skin;
        this.builtPlan = null;
        this.builtScale = Float.NaN;

        // The skin must define the "parchment" window style and the "menu-title-band" drawable;
        // Skin throws on a missing name.
        window = new Window(windowTitle, skin, "parchment");
        window.setMovable(false);
        // The window is non-modal, so input outside it still reaches other actors; outside clicks
        // are handled through shouldClose instead.
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
        window.pad(theme.padLarge());

        queryField = new TextField("", skin);
        queryField.setMessageText(searchPlaceholder);
        queryField.setMaxLength(queryMaxLen);
        queryField.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // hide clears onQueryTyped, so typing while detached is not forwarded.
                if (onQueryTyped != null) {
                    onQueryTyped.accept(queryField.getText());
                }
            }
        });

        int n = paneWeights.length;
        paneTables = new Table[n];
        paneScrolls = new ScrollPane[n];

        bodyTable = new Table();
        for (int i = 0; i < n; i++) {
            Table t = new Table();
            t.top().left();
            paneTables[i] = t;
            ScrollPane sp = scrollPaneOf(t, skin);
            paneScrolls[i] = sp;
            Cell<ScrollPane> c = bodyTable.add(sp).growY().minSize(0f);
            // Gaps go only between list panes; the last list pane sits flush against the detail
            // pane.
            if (i < n - 1) {
                c.padRight(theme.pad() * 0.5f);
            }
        }
        detailTable = new Table();
        detailTable.top().left();
        detailScroll = scrollPaneOf(detailTable, skin);
        bodyTable.add(detailScroll).growY().minSize(0f);

        window.add(queryField).growX().padBottom(theme.pad()).row();
        window.add(bodyTable).grow().minSize(0f).row();

        // Footer: one left-aligned row with the footer action buttons followed
        // by Close. Each footer button reports its press through a stable index.
        Table footer = new Table();
        footerButtons = new TextButton[footerActions.size()];
        for (int i = 0; i < footerActions.size(); i++) {
            TextButton b = new TextButton(footerActions.get(i).label, skin);
            final int idx = i;
            b.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Only left presses count. The disabled flag is the one set on the most recent
                    // sync. Returning true claims the touch.
                    if (button != Input.Buttons.LEFT || footerButtons[idx].isDisabled()) {
                        return false;
                    }
                    // The press is only recorded here; the subclass acts on it later through
                    // consumeFooterAction.
                    footerActions.get(idx).requested = true;
                    return true;
                }
            });
            footerButtons[i] = b;
            footer.add(b).padRight(theme.pad());
        }
        closeButton = new TextButton(closeButtonLabel, skin);
        closeButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (button != Input.Buttons.LEFT) {
                    return false;
                }
                // Close only raises a flag; the host reads it through consumeCloseRequested and
                // calls hide itself.
                closeRequested = true;
                return true;
            }
        });
        footer.add(closeButton).left();
        window.add(footer).left().padTop(theme.pad());
    }

    /**
     * Clear and repopulate the list panes + detail pane from {@code plan}.
     * Selected rows are checked and scrolled into view, and detail lines wrap
     * at the pane width. Called only when {@link #needsRebuild} is true.
     */
    private void rebuildContent(Skin skin, UiTheme theme, PickerContentPlan plan) {
        for (Table pt : paneTables) {
            pt.clearChildren();
        }
        detailTable.clearChildren();

        // Rows are 24 design px tall, for example 36 px at scale 1.5.
        float lineH = 24f * theme.scale;

        // List panes — one per panel, in panel order.
        List<PickerContentPlan.Panel> panels = plan.panels();
        // Extra plan panels are ignored, and panes without a plan panel stay empty.
        for (int i = 0; i < paneTables.length && i < panels.size(); i++) {
            Actor selected = fillListPane(paneTables[i], skin, theme, panels.get(i), lineH, i);
            scrollRowIntoView(paneTables[i], paneScrolls[i], selected);
        }

        // Selection detail pane.
        if (plan.detailTitle() != null) {
            Label title = new Label(plan.detailTitle(), skin, "title");
            title.setWrap(true);
            detailTable.add(title).growX().left().padBottom(theme.pad()).row();
        }
        if (plan.statusNote() != null && !plan.statusNote().isBlank()) {
            Label note = new Label(plan.statusNote(), skin, "hint");
            note.setWrap(true);
            detailTable.add(note).growX().left().padBottom(theme.pad()).row();
        }
        for (PickerContentPlan.DetailLine line : plan.detailLines()) {
            boolean heading = line.kind == PickerContentPlan.DetailLineKind.HEADING;
            // Empty text is rendered as a single space, so a blank detail line still takes up a
            // line.
            String text = line.text.isEmpty() ? " " : line.text;
            Label lbl = heading ? new Label(text, skin, "title") : new Label(text, skin);
            lbl.setWrap(true);
            lbl.setAlignment(Align.topLeft);
            detailTable.add(lbl).growX().left().padBottom(detailLinePadBottom(line.kind, theme)).row();
        }
    }

    /**
     * Populate one list pane from its {@link PickerContentPlan.Panel}. Returns
     * the selected row actor (or {@code null}) so the caller can scroll it into
     * view. An empty panel renders {@link PickerContentPlan.Panel#emptyText}.
     */
    private Actor fillListPane(Table pt, Skin skin, UiTheme theme, PickerContentPlan.Panel panel,
                               float lineH, final int paneIndex) {
        Actor selected = null;
        if (panel.title != null && !panel.title.isBlank()) {
            Label title = new Label(panel.title, skin, "title");
            pt.add(title).growX().left().padBottom(theme.pad() * 0.5f).row();
        }
        if (panel.rows.isEmpty()) {
            Label empty = new Label(panel.emptyText, skin, "hint");
            empty.setWrap(true);
            pt.add(empty).growX().left().pad(theme.pad()).row();
            return null;
        }
        for (final PickerContentPlan.Row row : panel.rows) {
            TextButton b;
            try {
                // If the skin lacks a "menu-row" TextButton style, Skin throws and the row falls
                // back to the default style.
                b = new TextButton(row.label, skin, "menu-row");
            } catch (Exception ex) {
                b = new TextButton(row.label, skin);
            }
            b.getLabel().setAlignment(Align.left);
            b.getLabel().setEllipsis(true);
            b.setChecked(row.selected);
            if (row.selected) {
                // If several rows are marked selected, only the last one is scrolled into view.
                selected = b;
            }
            final String rowId = row.id;
            b.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    onRowActivated(paneIndex, rowId);
                }
            });
            // Depth indent: a fixed per-level padding plus the theme pad, so the
            // tree reads nested without bespoke per-level styles.
            float indent = theme.pad() + row.depth * (16f * theme.scale);
            pt.add(b).growX().height(lineH).left().padLeft(indent).padRight(theme.pad()).row();
        }
        return selected;
    }

    private static void scrollRowIntoView(Table pt, ScrollPane sp, Actor row) {
        if (row == null) {
            return;
        }
        // Lay out the table first so the row's position is current before scrolling; the row is
        // then centered vertically only.
        pt.layout();
        sp.scrollTo(row.getX(), row.getY(), row.getWidth(), row.getHeight(), false, true);
    }

    private static ScrollPane scrollPaneOf(Table inner, Skin skin) {
        ScrollPane sp = new ScrollPane(inner, skin);
        sp.setFadeScrollBars(false);
        // Only vertical scrolling is allowed, so rows must fit the pane width; pinRowWidths
        // enforces that.
        sp.setScrollingDisabled(true, false);
        sp.setOverscroll(false, false);
        installScrollFocus(sp);
        return sp;
    }

    /**
     * Pin each row's cell width to the pane width minus a fixed scrollbar
     * reserve and the row's own left/right padding, so labels wrap instead of
     * running past the panel edge.
     */
    private static void pinRowWidths(Table pt, float paneW) {
        if (pt == null) {
            return;
        }
        // This is a fixed 22 px reserve, unlike scrollBarReserve, which uses the knob width with
        // 22 as a floor.
        float scrollBarW = 22f;
        float treeInner = Math.max(0f, paneW - scrollBarW);
        for (Actor child : pt.getChildren()) {
            Cell<?> c = pt.getCell(child);
            if (c == null) {
                continue;
            }
            // For example, paneW 180 with pads 40 and 8 gives a row width of 180 − 22 − 48 = 110.
            float rowW = Math.max(0f, treeInner - c.getPadLeft() - c.getPadRight());
            c.width(rowW);
        }
    }

    /** Approximate width the vertical scrollbar occupies on {@code pane}, in px. */
    private static float scrollBarReserve(ScrollPane pane) {
        if (pane == null || pane.getStyle() == null || pane.getStyle().vScrollKnob == null) {
            return 0f;
        }
        // The reserve is never less than 22 px, even when the knob drawable is narrower.
        return Math.max(pane.getStyle().vScrollKnob.getMinWidth(), 22f);
    }

    private static void installScrollFocus(ScrollPane pane) {
        pane.addListener(new InputListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                // Pointer −1 marks mouse hover rather than touch. Hovering a pane gives it scroll
                // focus, so the wheel scrolls the pane under the cursor.
                if (pointer == -1) {
                    event.getStage().setScrollFocus(pane);
                }
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                // Focus is released only if this pane still holds it, so focus another pane has
                // taken is not cleared.
                if (pointer == -1 && event.getStage().getScrollFocus() == pane) {
                    event.getStage().setScrollFocus(null);
                }
            }
        });
    }

    private static void clearScrollFocus(Stage stage, ScrollPane pane) {
        if (stage != null && pane != null && stage.getScrollFocus() == pane) {
            stage.setScrollFocus(null);
        }
    }
}
