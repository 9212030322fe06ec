package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.syvofen.gm.common.character.EquipSlot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Floating panel that shows the player's character sheet (name,
 * race / class / level, vitals, attributes, equipment) as a
 * {@link Stage}-mounted {@link Window}.
 *
 * <p>Layout: identity lines at top, an optional alignment gauge,
 * vital bars with numeric readouts, stat tiles, an optional
 * attribute-axis list, a paper-doll equipment grid laid out around
 * a centre figure, then conditions / location lines. A "[Esc] Close"
 * hint sits at the bottom, outside the scrolling content.</p>
 */
final class CharacterSheetPanel {

    private static final float PANEL_W = 600.0f;
    private static final float PANEL_H = 900.0f;
    /**
     * Equipment grid sizing. Single-slot chips (head / about / body
     * / etc.) take a full column; paired chips (neck 1 / neck 2)
     * fit two narrow chips side-by-side per column. Row height is
     * shared so the paper doll keeps a clean rectilinear shape.
     */
    private static final float CHIP_W = 110.0f;
    private static final float CHIP_W_PAIR = 54.0f;
    private static final float CHIP_H = 28.0f;
    /** Minimum visible width for the always-on scrollbar gutter
     *  ({@code fadeScrollBars(false)}). Keeps content away from the
     *  right edge so nothing ever sits under a scrollbar. */
    private static final float SCROLL_BAR_FLOOR = 22.0f;
    private static final float BAR_H = 16.0f;
    private static final float ALIGN_BAR_H = 10.0f;
    private static final float TILE_H = 56.0f;

    private Skin skin;
    private Window window;
    /**
     * Everything laid out inside {@link #window} sits in this table
     * so the identity / vitals / attributes / equipment block can
     * exceed the panel height without spilling off the top or
     * bottom of the screen — the table is wrapped in a
     * {@link ScrollPane} that hooks the wheel and draggable
     * scrollbar for free.
     */
    private Table content;
    private ScrollPane scrollPane;
    private Label hintLabel;
    private boolean added;

    /**
     * Refresh the panel's labels from {@code dialog.view()} and
     * attach the window to {@code stage} if it isn't attached yet.
     *
     * @param stage   the screen-parallel {@link Stage} the panel
     *                lives on.
     * @param skin    the active skin.
     * @param theme   active {@link UiTheme}.
     * @param dialog  the model dialog whose view drives the panel.
     * @param stageW  current stage width in resolved pixels.
     * @param stageH  current stage height in resolved pixels.
     */
    void sync(Stage stage, Skin skin, UiTheme theme, CharacterSheetDialog dialog,
                     float stageW, float stageH) {
        // A skin swap or the first call builds new chrome. rebuildWindow hides the old window,
        // which resets added, so the new window is attached further down in this same call.
        if (skin != this.skin || window == null) {
            rebuildWindow(skin, theme);
        }
        final CharacterSheetDialog.View v = dialog.view();
        // Content is rebuilt on every call, not only when the chrome is rebuilt.
        rebuildContent(skin, theme, v);

        final float pad = theme.padLarge();
        // Shared clamp (PanelMetrics.clampPanelWidth).
        final float w = PanelMetrics.clampPanelWidth(PANEL_W * theme.scale, stageW, pad);
        // Height is capped to the stage less padding on both sides and floored at zero. For
        // example, at scale 1 with stageH 700 and pad 12, this gives min(900, 676) = 676.
        final float h = Math.min(PANEL_H * theme.scale, Math.max(0.0f, stageH - pad * 2.0f));
        window.setSize(w, h);
        // Rounding keeps the centred window on whole-pixel coordinates.
        window.setPosition(Math.round((stageW - w) / 2.0f), Math.round((stageH - h) / 2.0f));

        // Pin the table + each row's cell explicitly to the visible
        // scroll-pane inner width so growX() doesn't propagate a pref
        // that exceeds the panel and force a horizontal scrollbar.
        final float gutter = (scrollPane.getStyle().vScrollKnob != null)
                ? Math.max(scrollPane.getStyle().vScrollKnob.getMinWidth(), SCROLL_BAR_FLOOR)
                : 0.0f;
        // Inner width is the window width less its padding and the scrollbar gutter. Every cell is
        // pinned to this same value, so content rows never ask for more width than the viewport
        // shows.
        final float innerW = PanelMetrics.scrollableInnerWidth(w, pad, gutter);
        content.setWidth(innerW);
        // Only actors added through a cell have one, and getCell returns null for the rest, hence
        // the null check.
        for (Actor a : content.getChildren()) {
            com.badlogic.gdx.scenes.scene2d.ui.Cell<?> c = content.getCell(a);
            if (c != null) c.width(innerW);
        }
        // Size and cell widths changed after the content was rebuilt, so the layout must run
        // again.
        window.invalidateHierarchy();

        if (!added) {
            stage.addActor(window);
            added = true;
        }
        // This runs on every sync, not only on first attach, so the sheet stays above other stage
        // actors.
        window.toFront();
    }

    /** Detach the window from the stage. Idempotent. */
    void hide() {
        if (!added) return;
        // Capture the stage BEFORE detaching, else getStage() goes null.
        final Stage host = scrollPane != null ? scrollPane.getStage() : null;
        window.remove();
        added = false;
        // Clear scroll focus when the panel closes, so a later open
        // doesn't inherit stale scroll focus from the dead pane.
        if (host != null && host.getScrollFocus() == scrollPane) {
            host.setScrollFocus(null);
        }
    }

    /** {@code true} while the panel is attached to the stage. */
    boolean isShowing() {
        return added;
    }

    /**
     * Snap the content {@link #scrollPane} to its bottom after a
     * forced layout pass.
     */
    void revealBottom() {
        if (scrollPane == null || content == null) return;
        // The content may have just been rebuilt, so layout is forced first. Without it, getMaxY
        // would still reflect the old content height.
        window.invalidateHierarchy();
        window.validate();
        scrollPane.layout();
        content.layout();
        scrollPane.setScrollY(scrollPane.getMaxY());
        // This moves the visual scroll to the target at once, skipping the pane's smoothing, so
        // the bottom shows on this frame.
        scrollPane.updateVisualScroll();
    }

    /**
     * Build (or rebuild on skin swap) the {@link Window} chrome —
     * padding, title, hint row, and the {@link ScrollPane} that
     * wraps the content table. The content table itself is
     * populated by {@link #rebuildContent}; splitting the two
     * lets {@link #sync} skip the chrome rebuild on routine
     * updates.
     */
    private void rebuildWindow(Skin skin, UiTheme theme) {
        // The old window must leave the stage before the fields are replaced. Otherwise it would
        // stay attached with no reference left to remove it.
        if (added) hide();
        this.skin = skin;
        this.window = new Window("Character", skin, "parchment");
        window.setMovable(false);
        window.setModal(false);
        window.getTitleLabel().setEllipsis(true);
        // Title band drawn from the skin's "menu-title-band" drawable.
        window.getTitleTable().setBackground(skin.getDrawable("menu-title-band"));
        window.pad(theme.padLarge());

        // Content table — every visual row added here. The scroll
        // pane takes the window's body (capped by PANEL_H) and clips
        // when content exceeds it. The hint row sits OUTSIDE the
        // scroll pane so the "[Esc] Close" line stays visible at the
        // window's bottom edge regardless of scroll position.
        content = new Table();
        // Anchor inner content to the top so a shorter-than-pane
        // table doesn't get centred vertically inside the scroll
        // viewport.
        content.top().left();
        scrollPane = new ScrollPane(content, skin);
        scrollPane.setFadeScrollBars(false);
        // Horizontal scroll off (content is sized to the viewport
        // width via width() pin in sync()), vertical scroll on,
        // no overscroll at the edges.
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        // grow() both axes so the pane fills the window's content
        // area; minSize(0) so the pane doesn't claim a desktop-
        // sized minimum that exceeds the panel on smaller screens.
        window.add(scrollPane).grow().minSize(0.0f).row();

        // Take scroll focus while the mouse (pointer -1) hovers the
        // pane so the wheel scrolls it; release it again on exit.
        scrollPane.addListener(new InputListener() {
            @Override public void enter(InputEvent event, float x, float y,
                    int pointer, Actor fromActor) {
                // Pointer -1 is the mouse moving with no button held. Touch and drag pointers
                // neither take nor release scroll focus here.
                if (pointer == -1) {
                    event.getStage().setScrollFocus(scrollPane);
                }
            }
            @Override public void exit(InputEvent event, float x, float y,
                    int pointer, Actor toActor) {
                // Focus is released only if this pane still holds it, so focus another actor has
                // taken is left alone.
                if (pointer == -1 && event.getStage().getScrollFocus() == scrollPane) {
                    event.getStage().setScrollFocus(null);
                }
            }
        });

        hintLabel = new Label("[Esc] Close", skin, "hint");
        window.add(hintLabel).left().padTop(theme.pad());
    }

    /**
     * Wipe {@link #content} and rebuild its children from
     * {@code v}. Called by {@link #sync} on every refresh.
     * Splitting from {@link #rebuildWindow} keeps the chrome state
     * (size / position / scroll focus) intact across content
     * rebuilds.
     */
    private void rebuildContent(Skin skin, UiTheme theme, CharacterSheetDialog.View v) {
        // Children and their cells are dropped on every sync, so each refresh builds the rows from
        // scratch out of the current view.
        content.clearChildren();

        final float pad = theme.pad();
        final float barH = BAR_H * theme.scale;
        final float alignH = ALIGN_BAR_H * theme.scale;
        final float tileH = TILE_H * theme.scale;
        final Drawable white = skin.getDrawable("white");

        // Identity — name then one quiet class/race/level line. Labels are
        // explicitly LEFT-aligned (not just the table cell) so the name and
        // the class line share the same left edge — `content.left()` only
        // anchors the block as a whole, not each line's own text justification.
        Label name = new Label(v.name, skin, "title");
        name.setAlignment(Align.left);
        content.add(name).left().padBottom(pad * 0.5f).row();
        Label cls = new Label(v.raceClassLevel, skin);
        cls.setAlignment(Align.left);
        content.add(cls).left().padBottom(pad).row();

        // Alignment gauge — the alignment label, a bar filled to the
        // alignment fraction, and the signed numeric reading in one row.
        // Hidden entirely when the view has no alignment label. The bar
        // uses the XP-normal colour as its fill.
        if (!v.alignmentLabel.isEmpty()) {
            Table alignRow = new Table();
            Label alignName = new Label(v.alignmentLabel, skin);
            Label alignValue = new Label(v.alignmentSigned, skin);
            // Label, bar and number separated by the normal pad; the bar
            // takes the leftover width.
            alignRow.add(alignName).left().padRight(pad);
            alignRow.add(resourceBar(white, UiTheme.XP_NORMAL, v.alignmentFrac, alignH))
                    .growX().height(alignH).padRight(pad);
            alignRow.add(alignValue).right();
            content.add(alignRow).growX().padBottom(pad * 1.5f).row();
        }

        // Vitals — stacked label + bar pairs
        for (CharacterSheetDialog.VitalRow vitalRow : v.vitals) {
            content.add(vitalRow(skin, white, theme, vitalRow, barH))
                    .growX().padBottom(pad * 0.5f).row();
        }
        if (!v.regenLine.isEmpty()) {
            Label regen = new Label(v.regenLine, skin, "hint");
            content.add(regen).left().padBottom(pad * 1.5f).row();
        }

        // Stat tiles, side by side in one row
        if (!v.tiles.isEmpty()) {
            final Table tiles = new Table();
            final float gap = pad * 0.5f;
            for (int i = 0; i < v.tiles.size(); i++) {
                final CharacterSheetDialog.StatTile t = v.tiles.get(i);
                final Table cell = statTile(skin, white, theme, t);
                // Only tiles after the first get a left gap, so spacing sits between tiles and not
                // before the first.
                if (i > 0) tiles.add(cell).growX().height(tileH).padLeft(gap);
                else tiles.add(cell).growX().height(tileH);
            }
            content.add(tiles).growX().padBottom(pad * 1.5f).row();
        }

        // Core attributes — only when the view has any
        if (!v.axes.isEmpty()) {
            Label axesHeader = new Label("-- Core Attributes --", skin, "room-edit-subtitle");
            content.add(axesHeader).left().padTop(pad * 0.25f).padBottom(pad * 0.35f).row();
            for (CharacterSheetDialog.AxisRow ax : v.axes) {
                content.add(axisRow(skin, white, theme, ax))
                        .growX().padBottom(pad * 0.25f).row();
            }
        }

        // Equipment grid — 3 columns anchored around a centre
        // silhouette. Slots not laid out fall through to a flat
        // row below the grid so they're still visible.
        if (!v.equipChips.isEmpty()) {
            Label equipHeader = new Label("-- Equipment --", skin, "room-edit-subtitle");
            content.add(equipHeader).left().padTop(pad * 0.5f).padBottom(pad * 0.35f).row();
            content.add(paperDoll(skin, white, theme, v.equipChips))
                    .growX().padBottom(pad * 0.25f).row();
            if (v.showEmptySlotsHint) {
                Label hint = new Label("- EMPTY SLOTS -", skin, "hint");
                hint.setAlignment(Align.center);
                content.add(hint).growX().padBottom(pad * 0.35f).row();
            }
        }

        // Conditions / location footer lines
        if (!v.conditionsLine.isEmpty()) {
            Label cond = new Label(v.conditionsLine, skin, "hint");
            cond.setAlignment(Align.center);
            cond.setWrap(true);
            content.add(cond).growX().padTop(pad * 0.5f).padBottom(pad * 0.15f).row();
        }
        if (!v.locationLine.isEmpty()) {
            Label loc = new Label(v.locationLine, skin, "hint");
            loc.setAlignment(Align.center);
            content.add(loc).growX().padBottom(pad * 0.35f).row();
        }
    }

    /**
     * One vital row: fixed-width caption + flexible bar + right-
     * aligned numeric. Bar fill colour switches on the row kind
     * so HP / Mana / Stamina read differently at a glance.
     */
    private static Table vitalRow(Skin skin, Drawable white, UiTheme theme,
                                         CharacterSheetDialog.VitalRow row, float barH) {
        Table t = new Table();
        Label caption = new Label(row.caption, skin, "hud-bar-label");
        Label value = new Label(row.value, skin, "hud-bar-label");
        com.badlogic.gdx.graphics.Color fill = vitalColor(row.kind);
        // The caption column has a fixed scaled width, so bars in successive vital rows start at
        // the same x.
        t.add(caption).width(48.0f * theme.scale).left().padRight(theme.pad());
        t.add(resourceBar(white, fill, row.fraction, barH))
                .growX().height(barH).padRight(theme.pad());
        t.add(value).right();
        return t;
    }

    /**
     * Two-rectangle resource bar — a track plus a fill child
     * that fills a fraction of the track width. Used for the
     * vital bars and the alignment gauge.
     */
    private static Table resourceBar(Drawable white,
                                            com.badlogic.gdx.graphics.Color fillColor,
                                            float fraction, float barH) {
        final Image track = new Image(white);
        track.setColor(UiTheme.BAR_TRACK);
        final Image fill = new Image(white);
        fill.setColor(fillColor);
        // The fraction is clamped to [0, 1], so 1.3 draws a full bar and -0.2 an empty one.
        final float frac = Math.max(0.0f, Math.min(1.0f, fraction));
        Table holder = new Table() {
            // Track and fill are added as plain actors, not cells, so the table's layout does not
            // size them. They are placed by hand after each layout. For example, width 200 and
            // frac 0.25 give a 50-wide fill.
            @Override public void layout() {
                super.layout();
                float w = getWidth();
                float h = getHeight();
                track.setBounds(0.0f, 0.0f, w, h);
                fill.setBounds(0.0f, 0.0f, w * frac, h);
            }
            // Min and pref height are fixed to barH, because the holder has no cells from which to
            // derive a height.
            @Override public float getPrefHeight() { return barH; }
            @Override public float getMinHeight() { return barH; }
        };
        holder.addActor(track);
        holder.addActor(fill);
        return holder;
    }

    /** Boxed stat readout — small label + bigger value. */
    private static Table statTile(Skin skin, Drawable white, UiTheme theme,
                                         CharacterSheetDialog.StatTile t) {
        Table box = new Table();
        // This cast assumes the skin's "white" drawable is a TextureRegionDrawable. Any other type
        // throws ClassCastException here and in axisRow and equipChip.
        box.setBackground(((TextureRegionDrawable) white)
                .tint(new com.badlogic.gdx.graphics.Color(0.22f, 0.18f, 0.12f, 0.85f)));
        box.pad(theme.pad());

        Label lab = new Label(t.label, skin, "hint");
        lab.setAlignment(Align.center);
        Label val = new Label(t.value, skin, "title");
        val.setAlignment(Align.center);

        box.add(lab).growX().center().row();
        box.add(val).growX().expandY().center();
        return box;
    }

    /** One core-attribute row: name (left), stats (right), score line below. */
    private static Table axisRow(Skin skin, Drawable white, UiTheme theme,
                                        CharacterSheetDialog.AxisRow ax) {
        Table box = new Table();
        box.setBackground(((TextureRegionDrawable) white)
                .tint(new com.badlogic.gdx.graphics.Color(0.20f, 0.16f, 0.11f, 0.80f)));
        box.pad(theme.pad() * 0.5f, theme.pad() * 0.65f, theme.pad() * 0.5f, theme.pad() * 0.65f);

        Table topRow = new Table();
        Label name = new Label(ax.axisLabel, skin);
        name.setAlignment(Align.left);
        Label stats = new Label(ax.statsLine(), skin);
        stats.setAlignment(Align.right);
        topRow.add(name).left().expandX();
        topRow.add(stats).right();

        Label score = new Label(ax.scoreLine(), skin, "hint");
        score.setAlignment(Align.right);

        box.add(topRow).growX().row();
        box.add(score).right().padTop(1.0f);
        return box;
    }

    /** Every slot the paper doll lays out. */
    static final EquipSlot[] LAID_OUT_SLOTS = {
            EquipSlot.HEAD, EquipSlot.ABOUT,
            EquipSlot.NECK_1, EquipSlot.NECK_2, EquipSlot.SHIELD,
            EquipSlot.ARMS, EquipSlot.WRIST_1, EquipSlot.WRIST_2,
            EquipSlot.BODY, EquipSlot.HANDS,
            EquipSlot.FINGER_1, EquipSlot.FINGER_2, EquipSlot.WIELD,
            EquipSlot.WAIST, EquipSlot.HOLD,
            EquipSlot.LEGS, EquipSlot.FEET,
    };

    /**
     * Residual definition: which chips did NOT fall into a known
     * paper-doll position. These are the "extra" chips we flat-row
     * under the silhouette. Anything not laid out is NOT subtracted
     * from the player's actual equipment — they're still equipped,
     * just less visual.
     */
    static List<CharacterSheetDialog.EquipChip> residualChips(
            List<CharacterSheetDialog.EquipChip> chips) {
        return residualChips(chips, EnumSet.copyOf(java.util.List.of(LAID_OUT_SLOTS)));
    }

    /** Residual chips given an explicit laid-out slot set. */
    static List<CharacterSheetDialog.EquipChip> residualChips(
            List<CharacterSheetDialog.EquipChip> chips, Set<EquipSlot> laidOut) {
        List<CharacterSheetDialog.EquipChip> out = new ArrayList<>();
        // A null list yields an empty result. Null chips and chips with a null slot are skipped,
        // and input order is kept.
        if (chips == null) return out;
        for (CharacterSheetDialog.EquipChip c : chips) {
            if (c == null || c.slot == null) continue;
            if (!laidOut.contains(c.slot)) out.add(c);
        }
        return out;
    }

    private static Table paperDoll(Skin skin, Drawable white, UiTheme theme,
                                          List<CharacterSheetDialog.EquipChip> chips) {
        // Index chips by slot so each position on the grid can
        // pull the right entry in O(1).
        Map<EquipSlot, CharacterSheetDialog.EquipChip> bySlot = new EnumMap<>(EquipSlot.class);
        // EnumMap rejects null keys, so every chip reaching here needs a slot. If two chips share
        // a slot, the later one wins, and the earlier one appears neither in the grid nor in the
        // residual row.
        for (CharacterSheetDialog.EquipChip c : chips) bySlot.put(c.slot, c);
        // Track which structured slots have been laid out so the
        // residual list (everything else) goes to the flat row
        // below. Slots not in the doll body fall through.
        EnumSet<EquipSlot> placed = EnumSet.noneOf(EquipSlot.class);

        final float chipW = CHIP_W * theme.scale;
        final float chipPair = CHIP_W_PAIR * theme.scale;
        final float chipH = CHIP_H * theme.scale;
        final float gap = theme.pad() * 0.35f;

        // Outer grid table — 3 columns:
        //
        //   row 0:    [ ]      [HEAD]     [ ]
        //   row 1:  [ABOUT]   [NECKS]   [SHIELD]
        //   row 2:  [ARMS]    [FIGURE]  [HANDS]
        //           [WRISTS]  [BODY]    [FINGERS]
        //   row 3:  [WIELD]   [WAIST]   [HOLD]
        //   row 4:    [ ]      [LEGS]     [ ]
        //   row 5:    [ ]      [FEET]     [ ]
        //
        // Row heights auto-fit because chips are content-sized;
        // the figure is a few small filled rectangles.
        Table grid = new Table();
        grid.center();

        // Row 0 — head sits directly above the figure's centre column.
        grid.add().width(chipW);
        grid.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.HEAD, placed), chipW))
                .width(chipW).height(chipH).pad(gap);
        grid.add().width(chipW);
        grid.row();

        // Row 1 — ABOUT body (left), NECK_1 + NECK_2 side by side
        // (centre), SHIELD (right). Pair sits in its own sub-cell
        // so it reads as "neck" rather than just stacking columns.
        grid.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.ABOUT, placed), chipW))
                .width(chipW).height(chipH).pad(gap);
        grid.add(pairChips(skin, white, theme,
                take(bySlot, EquipSlot.NECK_1, placed),
                take(bySlot, EquipSlot.NECK_2, placed),
                chipPair, chipH, gap)).width(chipW).height(chipH).pad(gap);
        grid.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.SHIELD, placed), chipW))
                .width(chipW).height(chipH).pad(gap);
        grid.row();

        // Row 2 — ARMS (with WRIST_1+WRIST_2 underneath) on left,
        // the figure silhouette with BODY underneath in the centre,
        // HANDS with FINGER_1+FINGER_2 underneath on right.
        Table armsCol = new Table();
        armsCol.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.ARMS, placed), chipW))
                .width(chipW).height(chipH).padBottom(gap * 0.5f).row();
        armsCol.add(pairChips(skin, white, theme,
                take(bySlot, EquipSlot.WRIST_1, placed),
                take(bySlot, EquipSlot.WRIST_2, placed),
                chipPair, chipH, gap))
                .width(chipW).height(chipH);
        Table figureCol = new Table();
        figureCol.add(silhouette(white, theme)).padBottom(gap * 0.5f).row();
        figureCol.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.BODY, placed), chipW))
                .width(chipW).height(chipH);
        Table handsCol = new Table();
        handsCol.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.HANDS, placed), chipW))
                .width(chipW).height(chipH).padBottom(gap * 0.5f).row();
        handsCol.add(pairChips(skin, white, theme,
                take(bySlot, EquipSlot.FINGER_1, placed),
                take(bySlot, EquipSlot.FINGER_2, placed),
                chipPair, chipH, gap))
                .width(chipW).height(chipH);

        grid.add(armsCol).top().pad(gap);
        grid.add(figureCol).top().pad(gap);
        grid.add(handsCol).top().pad(gap);
        grid.row();

        // Row 3 — WIELD, WAIST, HOLD spread across the grid. Legs +
        // feet follow as their own rows so the body reads
        // top-to-bottom instead of a single band.
        grid.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.WIELD, placed), chipW))
                .width(chipW).height(chipH).pad(gap);
        grid.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.WAIST, placed), chipW))
                .width(chipW).height(chipH).pad(gap);
        grid.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.HOLD, placed), chipW))
                .width(chipW).height(chipH).pad(gap);
        grid.row();

        // Row 4 — legs centred under the belt.
        grid.add().width(chipW);
        grid.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.LEGS, placed), chipW))
                .width(chipW).height(chipH).pad(gap);
        grid.add().width(chipW);
        grid.row();

        // Row 5 — feet as the anchor at the bottom of the figure.
        grid.add().width(chipW);
        grid.add(equipChip(skin, white, theme, take(bySlot, EquipSlot.FEET, placed), chipW))
                .width(chipW).height(chipH).pad(gap);
        grid.add().width(chipW);
        grid.row();

        // Residual — every chip whose slot wasn't laid out above.
        // Flat row centred under the paper doll so it doesn't claim
        // a fixed grid cell. Empty residual = no row is added.
        final List<CharacterSheetDialog.EquipChip> residual = residualChips(chips, placed);
        if (!residual.isEmpty()) {
            final Table extra = new Table();
            extra.center();
            // Only chips after the first get a left gap. colspan(3) centres the row under the full
            // grid width.
            for (int i = 0; i < residual.size(); i++) {
                final CharacterSheetDialog.EquipChip c = residual.get(i);
                if (i > 0) extra.add(equipChip(skin, white, theme, c, chipW))
                        .width(chipW).height(chipH).padLeft(gap);
                else extra.add(equipChip(skin, white, theme, c, chipW))
                        .width(chipW).height(chipH);
            }
            grid.add(extra).colspan(3).center().pad(gap).row();
        }

        return grid;
    }

    /** Mark {@code slot} as laid out in the doll body and return its chip (or {@code null}). */
    private static CharacterSheetDialog.EquipChip take(
            Map<EquipSlot, CharacterSheetDialog.EquipChip> bySlot,
            EquipSlot slot,
            Set<EquipSlot> placed) {
        // The slot is marked placed even when no chip exists for it. That keeps it out of the
        // residual row whether or not it is filled.
        placed.add(slot);
        return bySlot.get(slot);
    }

    /** Two narrow chips side-by-side, shown as one paired grid cell. */
    private static Table pairChips(Skin skin, Drawable white, UiTheme theme,
                                          CharacterSheetDialog.EquipChip a,
                                          CharacterSheetDialog.EquipChip b,
                                          float chipW, float chipH, float gap) {
        Table t = new Table();
        t.add(equipChip(skin, white, theme, a, chipW)).width(chipW).height(chipH).padRight(gap * 0.5f);
        t.add(equipChip(skin, white, theme, b, chipW)).width(chipW).height(chipH);
        return t;
    }

    /**
     * One equipment chip — a small tinted box with the chip text
     * inside. Empty slots render with a muted background and hint
     * style; filled slots use a brighter fill. Always returns a
     * Table (never null) so the paper-doll grid keeps its cells
     * stable; a null chip yields an empty table.
     */
    private static Table equipChip(Skin skin, Drawable white, UiTheme theme,
                                          CharacterSheetDialog.EquipChip chip,
                                          float chipW) {
        Table box = new Table();
        // A missing chip still returns an empty table, so its grid cell keeps the size the caller
        // pins.
        if (chip == null) return box;
        final com.badlogic.gdx.graphics.Color fill = chip.empty
                ? new com.badlogic.gdx.graphics.Color(0.18f, 0.15f, 0.11f, 0.45f)
                : new com.badlogic.gdx.graphics.Color(0.28f, 0.22f, 0.14f, 0.9f);
        box.setBackground(((TextureRegionDrawable) white).tint(fill));
        box.pad(theme.pad() * 0.25f, theme.pad() * 0.4f, theme.pad() * 0.25f, theme.pad() * 0.4f);
        Label lab = chip.empty
                ? new Label(chip.text, skin, "hint")
                : new Label(chip.text, skin);
        lab.setAlignment(Align.center);
        // setEllipsis truncates long item names with "..." so the
        // chip keeps its declared size. Inner width takes the cell
        // minus the horizontal pad so the truncation has somewhere
        // to bite.
        lab.setEllipsis(true);
        // The label width is the chip width less the 0.4 pad on each side, floored at 8. For
        // example, chipW 110 with pad 10 gives 102, and a paired 54 gives 46.
        final float innerW = Math.max(8.0f, chipW - theme.pad() * 0.8f);
        box.add(lab).width(innerW).center();
        // Subtle alpha on empty slots so the doll doesn't shout
        // "fully populated" — empty cells read as faint slots.
        box.setColor(chip.empty
                ? new com.badlogic.gdx.graphics.Color(1.0f, 1.0f, 1.0f, 0.55f)
                : com.badlogic.gdx.graphics.Color.WHITE);
        return box;
    }

    /**
     * Body silhouette in the centre of the paper doll — a head,
     * a torso and two legs as four small filled rects in a
     * darkened, translucent tint.
     */
    private static Table silhouette(Drawable white, UiTheme theme) {
        com.badlogic.gdx.graphics.Color body =
                UiChromeFactory.darken(new com.badlogic.gdx.graphics.Color(0.42f, 0.34f, 0.22f, 1.0f), 0.15f);
        // Alpha is set after darken, so the figure is always drawn at 0.55 opacity whatever darken
        // returns.
        body.a = 0.55f;
        float s = theme.scale;
        Table fig = new Table();
        fig.add(silhouetteBlock(white, body, 18.0f * s, 16.0f * s)).padBottom(2.0f * s).row();
        fig.add(silhouetteBlock(white, body, 28.0f * s, 36.0f * s)).padBottom(2.0f * s).row();
        Table legs = new Table();
        legs.add(silhouetteBlock(white, body, 10.0f * s, 22.0f * s)).padRight(4.0f * s);
        legs.add(silhouetteBlock(white, body, 10.0f * s, 22.0f * s));
        fig.add(legs);
        return fig;
    }

    private static Image silhouetteBlock(Drawable white,
                                                 com.badlogic.gdx.graphics.Color color,
                                                 float w, float h) {
        // Pref and min sizes are overridden so each block takes the given size, not the drawable's
        // own size.
        Image img = new Image(white) {
            @Override public float getPrefWidth() { return w; }
            @Override public float getPrefHeight() { return h; }
            @Override public float getMinWidth() { return w; }
            @Override public float getMinHeight() { return h; }
        };
        img.setColor(color);
        return img;
    }

    private static com.badlogic.gdx.graphics.Color vitalColor(CharacterSheetDialog.VitalRow.Kind k) {
        switch (k) {
            case HP: return UiTheme.HP_NORMAL;
            case MANA: return UiTheme.MANA_NORMAL;
            // Any kind other than HP or MANA gets the stamina colour. A null kind throws in the
            // switch.
            default: return UiTheme.STAMINA_NORMAL;
        }
    }

}
