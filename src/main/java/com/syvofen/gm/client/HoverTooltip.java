/*
 * Keeps one non-touchable label on the stage that follows the pointer. sync rebuilds the label
 * when the skin changes, sets its text and colour, and gets its bounds from
 * PanelMetrics.tooltipBox using the pointer position and the label's preferred size. It adds the
 * label to the stage only once, while hide takes it off until the next sync.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;

/**
 * Mouse-following tooltip label. Positioning is pure {@link PanelMetrics#tooltipBox}.
 */
final class HoverTooltip {

    private Skin skin;
    private Label label;
    private boolean added;

    /** Shows {@code text} next to the mouse pointer and brings the label to the front. */
    void sync(Stage stage, Skin skin, UiTheme theme, String text, Color color, int screenH) {
        // The label style comes from the skin, so a new skin needs a new label; the first call
        // also lands here because label starts null.
        if (skin != this.skin || label == null) rebuild(skin);
        label.setColor(color);
        label.setText(text);
        label.setAlignment(Align.center);

        float mx = Gdx.input.getX();
        // Input reports y from the top edge while the stage measures from the bottom, so the
        // pointer y is flipped against screenH.
        float my = screenH - Gdx.input.getY();
        PanelMetrics.TooltipBox box =
                PanelMetrics.tooltipBox(mx, my, 14f * theme.scale, theme.tightGap(),
                        label.getPrefWidth(), label.getPrefHeight());
        label.setBounds(box.x(), box.y(), box.w(), box.h());

        if (!added) {
            stage.addActor(label);
            added = true;
        }
        label.toFront();
    }

    void hide() {
        if (added) {
            label.remove();
            added = false;
        }
    }

    private void rebuild(Skin skin) {
        // The old label leaves the stage before it is replaced, so added only ever describes the
        // current label.
        if (added) hide();
        this.skin = skin;
        label = new Label("", skin.get("hud-tooltip", Label.LabelStyle.class));
        label.setTouchable(Touchable.disabled);
    }
}
