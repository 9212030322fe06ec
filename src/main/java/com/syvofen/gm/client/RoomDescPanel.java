/*
 * Shows a room's description and its exits line in a parchment-styled HUD window. build lays out a
 * top-left table with a wrapping body label above a wrapping exits label. Each sync pushes the new
 * text and body colour and resets both label widths to the window's inner width.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;

final class RoomDescPanel extends HudPanel {

    private Table content;
    private Label bodyLabel;
    private Label.LabelStyle bodyStyle;
    private Label exitsLabel;

    /** Pushes the room description in {@code bodyColor} and its exits line, sized to {@code win}. */
    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
              String description, Color bodyColor, String exitsLine) {
        super.sync(stage, skin, theme, win);

        // Mutating this colour affects only this label, because build gave bodyStyle its own Color
        // copy rather than the skin's shared style.
        bodyStyle.fontColor.set(bodyColor);

        boolean hasBody = description != null;
        bodyLabel.setVisible(hasBody);
        // Newlines become spaces, so line breaks come only from wrapping at the cell width; a null
        // description hides the label.
        bodyLabel.setText(hasBody ? description.replace("\n", " ") : "");

        boolean hasExits = exitsLine != null;
        exitsLabel.setVisible(hasExits);
        exitsLabel.setText(hasExits ? exitsLine : "");

        float innerW = PanelMetrics.innerWidth(win.w, theme.pad());
        // A wrapping label needs an explicit width; without resetting it here, a resized window
        // would keep lines wrapped to the old width.
        content.getCell(bodyLabel).width(innerW);
        content.getCell(exitsLabel).width(innerW);
    }

    @Override
    String windowStyleName() {
        return "parchment";
    }

    @Override
    void build(Window window, Skin skin, UiTheme theme) {
        window.pad(theme.pad());

        content = new Table();
        content.top().left();

        bodyStyle = new Label.LabelStyle(skin.get("hud-body", Label.LabelStyle.class).font, new Color(UiTheme.BODY_TEXT));
        bodyLabel = new Label("", bodyStyle);
        bodyLabel.setWrap(true);
        // growY gives the body any spare height, so the exits line sits below it at the bottom.
        content.add(bodyLabel).left().top().growY().row();

        exitsLabel = new Label("", skin, "hud-exits");
        exitsLabel.setWrap(true);
        content.add(exitsLabel).left().padTop(theme.smallGap()).row();

        window.add(content).grow();
    }
}
