/*
 * Keeps one BarRowActors per bar row inside a HUD window. sync forwards to the base panel,
 * rebuilds the actor array when the bar count changes, then applies each bar with the window's
 * position.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

import java.util.List;

/** HUD frame whose body is a group of bar rows, rebuilt whenever the
 *  number of bars changes. */
final class PartyHudPanel extends HudPanel {
    private Window window;
    private BarRowActors[] barActors = new BarRowActors[0];

    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
              List<GraphicalMudClient.BarRow> bars) {
        super.sync(stage, skin, theme, win);
        // Only a change in count rebuilds; an equal count reuses the existing actors and just
        // reapplies the bar data.
        if (bars.size() != barActors.length) {
            rebuildBars(skin, bars.size());
        }
        for (int i = 0; i < bars.size(); i++) {
            barActors[i].apply(bars.get(i), win.x, win.y);
        }
    }

    @Override void build(Window window, Skin skin, UiTheme theme) {
        this.window = window;
        barActors = new BarRowActors[0];
    }

    private void rebuildBars(Skin skin, int count) {
        // Old groups are detached before the array is replaced, and new groups join the window
        // stored by build, so build must run before the first rebuild.
        for (BarRowActors ba : barActors) ba.group.remove();
        barActors = new BarRowActors[count];
        for (int i = 0; i < count; i++) {
            BarRowActors ba = new BarRowActors(skin);
            window.addActor(ba.group);
            barActors[i] = ba;
        }
    }
}
