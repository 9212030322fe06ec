package com.syvofen.gm.client;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.syvofen.gm.common.world.Surface;

import java.util.EnumMap;
import java.util.function.Consumer;

/**
 * Picks the {@link Surface} an edit targets: one "tab"-styled button per surface, four to a row
 * (All, Walls, Floor, Ceiling / North, South, East, West), exactly one checked. A click reports the
 * picked surface; {@link #setTarget} only moves the check.
 */
final class SurfaceTargetSelector extends Table {

    private static final String[] LABELS = {"All", "Walls", "Floor", "Ceiling", "North", "South", "East", "West"};

    private final EnumMap<Surface, TextButton> buttons = new EnumMap<>(Surface.class);

    SurfaceTargetSelector(Skin skin, UiTheme theme, Surface initial, Consumer<Surface> onChange) {
        ButtonGroup<TextButton> group = new ButtonGroup<>();
        group.setMinCheckCount(1);
        group.setMaxCheckCount(1);
        add(new Label("Surface", skin)).left().colspan(4).padBottom(theme.tightGap());
        row();
        // LABELS follows Surface's declaration order.
        for (Surface surface : Surface.values()) {
            TextButton button = new TextButton(LABELS[surface.ordinal()], skin, "tab");
            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    onChange.accept(surface);
                }
            });
            group.add(button);
            buttons.put(surface, button);
            add(button).growX().uniformX();
            if (buttons.size() % 4 == 0) row();
        }
        setTarget(initial);
    }

    /** Checks {@code target}'s button without reporting a change. */
    void setTarget(Surface target) {
        buttons.get(target).setChecked(true);
    }
}
