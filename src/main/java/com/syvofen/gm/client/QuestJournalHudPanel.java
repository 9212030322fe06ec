/*
 * Shows quest journal lines in a parchment HUD window as labels that wrap in a list that scrolls
 * only vertically. On each sync it reuses the labels, rebuilding them only when the line count
 * changes. It then restyles each label as quest-ready or hud-body and pins its width to the scroll
 * pane's inner width, so the text wraps to fit. A left press inside the window raises a flag that
 * consumeClick reads and clears. Mouse hover gives the scroll pane scroll focus, and leaving or
 * hiding releases it.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import java.util.List;

/**
 * HUD quest journal window using the {@code parchment} window style.
 * Quest rows wrap to the panel width and scroll when they overflow.
 */
final class QuestJournalHudPanel extends HudPanel {

    private ScrollPane scrollPane;
    private Table rowTable;
    /**
     * Holds one label per line of the last sync; build resets it to empty so the next sync refills
     * the new rowTable.
     */
    private Label[] rowLabels = new Label[0];
    /**
     * Set by the window's touch listener and read and cleared by consumeClick.
     */
    private boolean clickedSincePoll;

    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
              List<QuestJournalPanel.Line> lines) {
        super.sync(stage, skin, theme, win);
        // The labels are rebuilt only when the count changes; with the same count, the old labels
        // just get new text and style.
        if (lines.size() != rowLabels.length) {
            rebuildRows(skin, lines.size());
        }
        // The vertical knob's width is subtracted from the inner width, and counts as 0 when the
        // style has no knob.
        float scrollBarW = scrollPane.getStyle().vScrollKnob != null
            ? scrollPane.getStyle().vScrollKnob.getMinWidth() : 0f;
        float innerW = PanelMetrics.scrollableInnerWidth(win.w, theme.pad(), scrollBarW);
        for (int i = 0; i < lines.size(); i++) {
            QuestJournalPanel.Line line = lines.get(i);
            Label label = rowLabels[i];
            label.setStyle(skin.get(line.ready ? "quest-ready" : "hud-body", Label.LabelStyle.class));
            label.setText(line.text);
            // A fixed cell width makes each wrapping label compute its height against the pane's
            // inner width rather than its own preferred width.
            rowTable.getCell(label).width(innerW);
        }
    }

    /**
     * Reports whether any left press has happened since the previous call, then resets the flag,
     * so each press is reported once.
     */
    boolean consumeClick() {
        boolean result = clickedSincePoll;
        clickedSincePoll = false;
        return result;
    }

    @Override
    String windowStyleName() {
        return "parchment";
    }

    @Override
    void build(Window window, Skin skin, UiTheme theme) {
        window.getTitleLabel().setText("Quests");
        BitmapFont titleFont = window.getStyle().titleFont;
        window.padTop(PanelMetrics.titleBandHeight(titleFont.getLineHeight(), theme.pad()));
        window.padLeft(theme.pad());
        window.padRight(theme.pad());
        window.padBottom(theme.pad());
        // The window itself is not hit, but presses on its children still bubble up to the
        // listener below.
        window.setTouchable(Touchable.childrenOnly);
        clickedSincePoll = false;
        window.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (button == Input.Buttons.LEFT) {
                    clickedSincePoll = true;
                }
                // Returning false leaves the press unhandled, so the scroll pane still receives
                // it.
                return false;
            }
        });
        rowTable = new Table();
        rowTable.top().left();
        scrollPane = new ScrollPane(rowTable, skin);
        scrollPane.setFadeScrollBars(false);
        scrollPane.setTouchable(Touchable.enabled);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setOverscroll(false, false);
        // minSize(0) lets the pane shrink below its content's size, so overflow scrolls instead of
        // growing the window.
        window.add(scrollPane).grow().minSize(0);
        scrollPane.addListener(new InputListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                // A pointer of -1 is plain mouse movement with no button down; taking scroll focus
                // then lets the mouse wheel scroll this pane.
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
        // Reset so the next sync builds labels in the new rowTable, because the old labels
        // belonged to the discarded table.
        rowLabels = new Label[0];
    }

    @Override
    void hide() {
        // The stage is read before the base hide runs, and scroll focus is cleared afterwards only
        // if it still points at this pane.
        Stage stage = scrollPane != null ? scrollPane.getStage() : null;
        super.hide();
        if (stage != null && stage.getScrollFocus() == scrollPane) {
            stage.setScrollFocus(null);
        }
    }

    private void rebuildRows(Skin skin, int count) {
        rowTable.clearChildren();
        rowLabels = new Label[count];
        for (int i = 0; i < count; i++) {
            Label label = new Label("", skin, "hud-body");
            label.setWrap(true);
            rowTable.add(label).left().row();
            rowLabels[i] = label;
        }
    }
}
