package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * One stat-bar row realized as scene2d actors: a bordered bar (border, track
 * and a two-part fill, lighter on top and darker below) with the
 * caption/value text overlaying it.
 */
final class BarRowActors {
    final Group group = new Group();
    private final Image border;
    private final Image track;
    private final Image fillTop;
    private final Image fillBottom;
    private final Table textRow;
    private final Label captionLabel;
    private final Label valueLabel;

    BarRowActors(Skin skin) {
        border = new Image(skin.getDrawable("white"));
        track = new Image(skin.getDrawable("white"));
        fillTop = new Image(skin.getDrawable("white"));
        fillBottom = new Image(skin.getDrawable("white"));
        captionLabel = new Label("", skin, "hud-bar-label");
        valueLabel = new Label("", skin, "hud-bar-label");
        textRow = new Table();
        textRow.add(captionLabel).left().growX();
        textRow.add(valueLabel).right();

        // Children draw in the order they are added, so the text row, added last, stays above the
        // fills.
        group.addActor(border);
        group.addActor(track);
        group.addActor(fillTop);
        group.addActor(fillBottom);
        group.addActor(textRow);
    }

    /**
     * Reposition, recolor and refill every child of this group from
     * {@code bar}; its x/y are converted to this group's parent space via
     * winX/winY.
     */
    void apply(GraphicalMudClient.BarRow bar, float winX, float winY) {
        // The bar coordinates are in window space. Subtracting winX and winY makes them relative
        // to the group's parent.
        group.setBounds(bar.x - winX, bar.y - winY, bar.w, bar.h);

        // The border extends one pixel past each edge, and the track covers all of it except that
        // rim.
        border.setBounds(-1, -1, bar.w + 2, bar.h + 2);
        border.setColor(UiTheme.PANEL_BORDER.r, UiTheme.PANEL_BORDER.g, UiTheme.PANEL_BORDER.b, bar.alpha);

        track.setBounds(0, 0, bar.w, bar.h);
        track.setColor(UiTheme.BAR_TRACK.r, UiTheme.BAR_TRACK.g, UiTheme.BAR_TRACK.b, bar.alpha);

        // Two halves: top half lighter, bottom half darker.
        float fillW = Math.max(0f, bar.w * bar.frac);
        float halfH = bar.h / 2f;
        fillTop.setBounds(0, halfH, fillW, bar.h - halfH);
        fillTop.setColor(PanelMetrics.lighten(bar.r, 0.2f), PanelMetrics.lighten(bar.g, 0.2f),
                         PanelMetrics.lighten(bar.b, 0.2f), bar.alpha);
        fillBottom.setBounds(0, 0, fillW, halfH);
        fillBottom.setColor(PanelMetrics.darken(bar.r, 0.35f), PanelMetrics.darken(bar.g, 0.35f),
                            PanelMetrics.darken(bar.b, 0.35f), bar.alpha);

        captionLabel.setText(bar.label);
        // The labels take the bar's alpha, so the whole row fades together.
        captionLabel.getColor().a = bar.alpha;
        valueLabel.setText(bar.value);
        valueLabel.getColor().a = bar.alpha;
        textRow.setBounds(0, 0, bar.w, bar.h);
        // Changed text can change label widths, so the table has to lay itself out again.
        textRow.invalidateHierarchy();
    }
}
