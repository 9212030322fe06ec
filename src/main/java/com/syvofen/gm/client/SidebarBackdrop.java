/*
 * Keeps two non-touchable backdrop images on a stage and sizes them on each sync: one for the
 * right sidebar starting at viewW, one for a left strip starting at x 0. Both are rebuilt when the
 * Skin instance changes and added to the stage once. They are pushed behind all other actors after
 * every sync, and hide removes them until the next sync.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

/**
 * Cached, non-touchable backdrop Images for the left and right sidebar columns, kept behind all other actors.
 */
final class SidebarBackdrop {

    private Skin skin;
    private Image right;
    private Image left;
    private boolean added;

    void sync(Stage stage, Skin skin, int viewW, int panelW, int h,
            boolean showRight, boolean showLeft, float leftW) {
        if (skin != this.skin || right == null) rebuild(skin);
        // A negative panelW becomes zero width, and the right image is then hidden by the check
        // below.
        right.setBounds(viewW, 0, Math.max(0, panelW), h);
        right.setVisible(showRight && panelW > 0);
        left.setBounds(0, 0, leftW, h);
        left.setVisible(showLeft && leftW > 0f);
        if (!added) {
            stage.addActor(right);
            stage.addActor(left);
            added = true;
        }
        right.toBack();
        left.toBack();
    }

    void hide() {
        if (added) {
            right.remove();
            left.remove();
            added = false;
        }
    }

    private void rebuild(Skin skin) {
        if (added) hide();
        this.skin = skin;
        right = new Image(skin.getDrawable("sidebar-backdrop"));
        right.setTouchable(Touchable.disabled);
        left = new Image(skin.getDrawable("sidebar-backdrop"));
        left.setTouchable(Touchable.disabled);
    }
}
