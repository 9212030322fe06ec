/*
 * Shows a column of single-line hint rows, each in its own color, with an optional wrapping notice
 * beneath them. sync() compares the incoming lines, colors and notice with copies kept from the
 * last rebuild and rebuilds the rows only when one of them differs. On every call it then resizes
 * each row cell to the window's inner width. build() resets those copies to empty, so the first
 * sync after it rebuilds unless there is nothing to show.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import java.util.Arrays;
import java.util.Objects;

final class ControlsPanel extends HudPanel {

    /**
     * These are preset row tints; a row whose color is not UiTheme.HINT_TEXT gets its own label
     * style in that color.
     */
    static final Color AGGRESSIVE_TEXT = new Color(0.90f, 0.30f, 0.25f, 1f);
    static final Color RECALL_TEXT = new Color(0.65f, 0.75f, 0.55f, 1f);
    static final Color VERTICAL_EXIT_TEXT = new Color(0.60f, 0.70f, 0.55f, 1f);

    private Table rows;
    private Label[] hintLabels = new Label[0];
    private String[] lines = new String[0];
    private Color[] colors = new Color[0];
    private Label noticeLabel;
    private String notice;

    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
              String[] hintLines, Color[] hintColors, String notice) {
        super.sync(stage, skin, theme, win);
        // Rebuild only when the lines, their colors or the notice change.
        boolean noticeChanged = !Objects.equals(notice, this.notice);
        // Arrays.equals compares element by element with equals, so a caller can pass fresh arrays
        // each frame without forcing a rebuild.
        if (!Arrays.equals(hintLines, lines)
            || !Arrays.equals(hintColors, colors)
            || noticeChanged) {
            rebuildRows(skin, theme, hintLines, hintColors, notice);
        }
        // Keep the rows at the current inner width
        float innerW = PanelMetrics.innerWidth(win.w, theme.pad());
        for (Label label : hintLabels) {
            rows.getCell(label).width(innerW);
        }
        // noticeLabel is null when no notice is shown, so its cell is sized only when the label
        // exists.
        if (noticeLabel != null) {
            rows.getCell(noticeLabel).width(innerW);
        }
    }

    @Override
    void build(Window w, Skin skin, UiTheme theme) {
        w.pad(theme.pad());
        rows = new Table();
        rows.top().left();
        w.add(rows).grow();
        hintLabels = new Label[0];
        lines = new String[0];
        colors = new Color[0];
        noticeLabel = null;
        notice = null;
    }

    private void rebuildRows(Skin skin, UiTheme theme, String[] hintLines, Color[] hintColors,
                             String notice) {
        rows.clearChildren();
        // The hud-hint font feeds the tinted row styles; ellipsis keeps
        // every row on one line.
        BitmapFont font = skin.get("hud-hint", Label.LabelStyle.class).font;
        // hintColors must hold at least as many entries as hintLines, because it is indexed by the
        // same i.
        hintLabels = new Label[hintLines.length];
        for (int i = 0; i < hintLines.length; i++) {
            // Rows in UiTheme.HINT_TEXT share the skin's hud-hint style;
            // only tinted rows get a fresh style
            Label label = hintColors[i].equals(UiTheme.HINT_TEXT)
                ? new Label(hintLines[i], skin, "hud-hint")
                : new Label(hintLines[i], new Label.LabelStyle(font, hintColors[i]));
            label.setEllipsis(true);
            rows.add(label).left().row();
            hintLabels[i] = label;
        }
        boolean hasNotice = notice != null && !notice.isEmpty();
        if (hasNotice) {
            noticeLabel = new Label(notice, skin, "hud-notice");
            // Wrap the notice rather than clip it, so the whole text stays visible
            noticeLabel.setWrap(true);
            rows.add(noticeLabel).left().padTop(theme.smallGap()).row();
        } else {
            noticeLabel = null;
        }
        // Clones are kept so that a caller who reuses and edits its own arrays still registers as
        // a change on the next sync.
        this.lines = hintLines.clone();
        this.colors = hintColors.clone();
        this.notice = notice;
    }
}
