package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

/**
 * One visible HUD panel rendered as a Scene2D {@link Window} pinned (not movable) at
 * its layout rect. Each subclass supplies only its contents via {@link #build}. Rebuilt
 * when the theme skin changes, added to the stage once, removed by {@link #hide}, and
 * click-through so the view underneath stays interactive.
 */
abstract class HudPanel {
    private Skin skin;
    private Window window;
    private boolean added;

    /** Positions at the layout rect for the current screen and (re)builds on a skin change. */
    void sync(Stage stage, Skin skin, UiTheme t, HudWindow win) {
        // Compared by identity, so any new Skin instance rebuilds the window even if it holds the
        // same styles; the null check covers the first sync.
        if (skin != this.skin || window == null) rebuild(skin, t);
        window.setBounds(win.x, win.y, win.w, win.h);
        window.invalidateHierarchy(); // propagate any dynamic label change to a packed size
        // The flag stops the window being added twice; hide and rebuild clear it, so the next sync
        // adds the current window again.
        if (!added) { stage.addActor(window); added = true; }
        // Runs on every sync so the panel stays above actors added to the stage after it.
        window.toFront();
    }

    /** Removes the panel from the stage while the player has it toggled off. */
    void hide() {
        if (added) { window.remove(); added = false; }
    }

    private void rebuild(Skin skin, UiTheme t) {
        if (added) hide(); // drop a stale window; it re-adds (from a fresh build) in sync
        this.skin = skin;
        // {@link #windowStyleName()} lets a panel choose a style other than the default "hud".
        window = new Window("", skin, windowStyleName());
        window.setMovable(false);
        window.setModal(false);
        window.setTouchable(Touchable.disabled); // click-through
        build(window, skin, t);
    }

    /** The Scene2D window style the panel frames with; default {@code "hud"}. */
    String windowStyleName() { return "hud"; }

    /** Fills {@code window} with the panel's (theme-agnostic) contents; called on build. */
    abstract void build(Window window, Skin skin, UiTheme t);
}
