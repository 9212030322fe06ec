/*
 * A HUD window that draws the automap through a ShapeActor filling the window and reports pointer
 * activity through three callbacks. Each sync runs the base sync, then stores the map state that
 * drawMap reads when the actor draws, and sizes the actor to the window. pickView switches drawing
 * from the normal render to the pick-buffer render. A right-click also sets a flag that
 * consumeClick reads and clears.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.syvofen.gm.common.world.Direction;

import java.util.Map;

final class MinimapHudPanel extends HudPanel {
    /**
     * One renderer owned by this panel and handed to the actor created in each build.
     */
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final Runnable onRightClick;
    private final Runnable onHoverMoved;
    private final Runnable onHoverExit;

    private ShapeActor mapActor;
    private boolean clickedSincePoll;
    private AutoMap autoMap;
    private String currentRoomId;
    private Direction facing;
    private Map<String, Color> sectorColors;
    private boolean pickView;
    /** Live maze-subgrid nodes; null when none are supplied. */
    private Map<String, AutoMap.Node> mazeLocalNodes;

    MinimapHudPanel(Runnable onRightClick, Runnable onHoverMoved, Runnable onHoverExit) {
        this.onRightClick = onRightClick;
        this.onHoverMoved = onHoverMoved;
        this.onHoverExit = onHoverExit;
    }

    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
            AutoMap autoMap, String currentRoomId, Direction facing,
            Map<String, Color> sectorColors, boolean pickView) {
        // Passes null for the maze-subgrid nodes.
        sync(stage, skin, theme, win, autoMap, currentRoomId, facing,
            sectorColors, pickView, null);
    }

    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
            AutoMap autoMap, String currentRoomId, Direction facing,
            Map<String, Color> sectorColors, boolean pickView,
            Map<String, AutoMap.Node> mazeLocalNodes) {
        super.sync(stage, skin, theme, win);
        this.autoMap = autoMap;
        this.currentRoomId = currentRoomId;
        this.facing = facing;
        this.sectorColors = sectorColors;
        this.pickView = pickView;
        this.mazeLocalNodes = mazeLocalNodes;
        // Relies on build having created mapActor; the actor covers the window from its local
        // origin.
        mapActor.setBounds(0, 0, win.w, win.h);
    }

    /**
     * Read-and-clear: true once for each run of right-clicks since the previous call.
     */
    boolean consumeClick() {
        boolean result = clickedSincePoll;
        clickedSincePoll = false;
        return result;
    }

    @Override
    void build(Window window, Skin skin, UiTheme theme) {
        window.setTouchable(Touchable.enabled);
        // Clears any click left over from a previous window.
        clickedSincePoll = false;
        mapActor = new ShapeActor(shapes, this::drawMap);
        // The actor ignores hits, so touches land on the window, where the listener below is
        // attached.
        mapActor.setTouchable(Touchable.disabled);
        window.addActor(mapActor);
        window.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning false leaves other buttons unhandled. Returning true on a right-click
                // claims the touch, so its later events go to this listener.
                if (button != Input.Buttons.RIGHT) {
                    return false;
                }
                clickedSincePoll = true;
                onRightClick.run();
                return true;
            }

            @Override
            public boolean mouseMoved(InputEvent event, float x, float y) {
                onHoverMoved.run();
                // Returns false so the move is not marked handled.
                return false;
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                // Moving onto a child of the window still fires exit, so that case is ignored and
                // onHoverExit runs only when the pointer leaves the window; a null toActor counts
                // as leaving.
                if (toActor != null && toActor.isDescendantOf(event.getListenerActor())) {
                    return;
                }
                onHoverExit.run();
            }
        });
    }

    /**
     * Reads the fields stored by the latest sync when the actor draws.
     */
    private void drawMap(ShapeRenderer s, float x, float y, float w, float h) {
        if (pickView) {
            autoMap.renderPickBuffer(s, x, y, w, h, currentRoomId, sectorColors, mazeLocalNodes);
        } else {
            autoMap.render(s, x, y, w, h, currentRoomId, facing, sectorColors, mazeLocalNodes);
        }
    }
}
