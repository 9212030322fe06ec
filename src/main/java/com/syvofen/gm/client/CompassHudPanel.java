/*
 * Draws a compass dial with a heading pointer rotated by yaw, plus four clickable cardinal
 * letters, and forwards a letter click as a direction. build() creates the dial actor and the
 * letter labels. sync() must then run each frame to store the yaw and radius that drawDial reads,
 * restyle letters whose direction has an exit, and place each letter on its CompassGeometry hit
 * box. A letter click also sets a flag that consumeClick() reports once and then clears.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.syvofen.gm.common.world.Direction;

import java.util.function.Consumer;
import java.util.function.Predicate;

final class CompassHudPanel extends HudPanel {

    /**
     * Index order ties each entry in letters to its direction, and the loops in build() and sync()
     * both walk this array.
     */
    private static final Direction[] CARDINALS = {
        Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };

    private final ShapeRenderer shapes;
    private final Consumer<Direction> onDirection;

    private ShapeActor dial;
    private final Label[] letters = new Label[CARDINALS.length];
    private Label.LabelStyle normalStyle;
    private Label.LabelStyle exitStyle;

    private boolean clickedSincePoll;
    /**
     * Both radius and yaw are stored by sync() and read by drawDial(), so the dial shows the
     * geometry from the most recent sync.
     */
    private float radius;
    private float yaw;

    CompassHudPanel(ShapeRenderer shapes, Consumer<Direction> onDirection) {
        this.shapes = shapes;
        this.onDirection = onDirection;
    }

    /** Repositions the dial and letters from this frame's geometry. */
    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
              float yawDeg, Predicate<Direction> hasExit, boolean clickable) {
        super.sync(stage, skin, theme, win);
        this.yaw = yawDeg;
        // The center sits at 55% of the height, the same point drawDial computes from the dial's
        // bounds of (0, 0, win.w, win.h), so the letters line up with the circle.
        float cx = win.w / 2f;
        float cy = win.h * 0.55f;
        // The radius is 32% of the shorter side, capped by the theme; for example, a 200×150
        // window gives 150 × 0.32 = 48 unless the cap is smaller.
        this.radius = Math.min(theme.compassRadiusCap(), Math.min(win.w, win.h) * 0.32f);

        dial.setBounds(0, 0, win.w, win.h);
        for (int i = 0; i < CARDINALS.length; i++) {
            Direction d = CARDINALS[i];
            Label label = letters[i];
            label.setStyle(hasExit.test(d) ? exitStyle : normalStyle);
            // Letters only take clicks while the compass is clickable.
            label.setTouchable(clickable ? Touchable.enabled : Touchable.disabled);
            label.setAlignment(Align.center);
            // Each label is sized to its whole hit box with centered text, so the glyph sits in
            // the middle of the box and the enlarged area around it still takes the click.
            float[] box = CompassGeometry.hitBox(d, cx, cy, radius, theme.scale);
            label.setSize(box[2], box[3]);
            label.setPosition(box[0], box[1]);
        }
    }

    boolean consumeClick() {
        boolean result = clickedSincePoll;
        clickedSincePoll = false;
        return result;
    }

    @Override
    void build(Window w, Skin skin, UiTheme theme) {
        // Transparent window.
        w.setBackground((Drawable) null);
        // childrenOnly: letters receive clicks but the dead center falls
        // through to the world.
        w.setTouchable(Touchable.childrenOnly);

        clickedSincePoll = false;
        normalStyle = skin.get("compass-letter", Label.LabelStyle.class);
        exitStyle = skin.get("compass-letter-exit", Label.LabelStyle.class);

        dial = new ShapeActor(shapes, this::drawDial);
        dial.setTouchable(Touchable.disabled);
        w.addActor(dial);

        for (int i = 0; i < CARDINALS.length; i++) {
            Direction d = CARDINALS[i];
            // Exit tint is applied in sync() by swapping the label's style.
            Label label = new Label(code(d), normalStyle);
            label.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Left button only.
                    if (button != Input.Buttons.LEFT) return false;
                    clickedSincePoll = true;
                    onDirection.accept(d);
                    return true; // consume the click
                }
            });
            w.addActor(label);
            letters[i] = label;
        }
    }

    private void drawDial(ShapeRenderer s, float x, float y, float w, float h) {
        float cx = x + w / 2f;
        float cy = y + h * 0.55f;
        s.begin(ShapeRenderer.ShapeType.Filled);
        s.setColor(0.18f, 0.18f, 0.22f, 1f);
        s.circle(cx, cy, radius);
        // Heading pointer — a triangle from the center to the rim, rotated by yaw.
        float tipX = cx + radius * MathUtils.sinDeg(yaw);
        float tipY = cy + radius * MathUtils.cosDeg(yaw);
        // The two back corners sit at half the radius, 140° either side of the tip, which gives a
        // narrow arrowhead.
        float blX = cx + radius * 0.5f * MathUtils.sinDeg(yaw + 140f);
        float blY = cy + radius * 0.5f * MathUtils.cosDeg(yaw + 140f);
        float brX = cx + radius * 0.5f * MathUtils.sinDeg(yaw - 140f);
        float brY = cy + radius * 0.5f * MathUtils.cosDeg(yaw - 140f);
        s.setColor(0.9f, 0.5f, 0.3f, 1f);
        s.triangle(tipX, tipY, blX, blY, brX, brY);
        s.end();
    }

    /**
     * Any direction other than the first three maps to W, matching the default case in
     * CompassGeometry.anchor.
     */
    private static String code(Direction d) {
        return switch (d) {
            case NORTH -> "N";
            case SOUTH -> "S";
            case EAST -> "E";
            default -> "W";
        };
    }
}
