/*
 * Keeps a vitals window's actors in step with per-frame data. build creates the header row, chip
 * row and chip styles once, and must run before sync, which dereferences them. Each sync then
 * resizes the bar and chip actor arrays when the incoming lists change length, refills the header
 * text from VitalsHeader and LitLightIndicator, and positions rows inside the window. Between
 * calls, the two arrays hold one actor per last-seen bar and effect.
 */
package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.List;

/**
 * Vitals panel: header row (level + gold), bar rows, and effect chips.
 */
final class VitalsHudPanel extends HudPanel {
    private Window window;
    private Table headerRow;
    private Label headerLeftLabel;
    private Label headerRightLabel;
    /**
     * Starts empty so the first sync with any bars triggers rebuildBars; afterwards its length
     * always equals the last bars list size.
     */
    private BarRowActors[] barActors = new BarRowActors[0];
    private Table chipRow;
    private Label.LabelStyle chipBeneficialStyle;
    private Label.LabelStyle chipHarmfulStyle;
    private Label[] chipLabels = new Label[0];

    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win,
              List<GraphicalMudClient.BarRow> bars, boolean show_header,
              int level, boolean sneaking, boolean running, boolean resting, boolean lit_torch,
              Integer lit_item_remaining_hours, long gold,
              List<GraphicalMudClient.EffectChip> effects, float effects_row_y) {
        super.sync(stage, skin, theme, win);
        // Actors are rebuilt only when the count changes, so same-sized lists reuse existing rows
        // and just reapply data.
        if (bars.size() != barActors.length) {
            rebuildBars(skin, bars.size());
        }
        headerRow.setVisible(show_header);
        if (show_header) {
            headerLeftLabel.setText(VitalsHeader.vitalsHeaderLeft(level, sneaking, running, resting)
                + LitLightIndicator.label(lit_torch, lit_item_remaining_hours));
            headerRightLabel.setText(gold + "g");
            // Header sits one bar row below the window top. At scale 1 with win.h 150: y = 150 -
            // (14 + 8) = 128, and width = win.w - 16, floored at 0 for narrow windows.
            headerRow.setBounds(theme.pad(), win.h - theme.barRow(),
                Math.max(0f, win.w - theme.padLarge()), theme.barH());
            headerRow.invalidateHierarchy();
        }
        for (int i = 0; i < bars.size(); i++) {
            // Index i is in range because the array was just resized to bars.size(); the window
            // origin is handed to each row.
            barActors[i].apply(bars.get(i), win.x, win.y);
        }
        syncChips(theme, win, effects, effects_row_y);
    }

    private void syncChips(UiTheme theme, HudWindow win,
                           List<GraphicalMudClient.EffectChip> effects, float effects_row_y) {
        if (effects.size() != chipLabels.length) {
            rebuildChips(effects.size());
        }
        // An empty effect list hides the row and the early return skips restyling and bounds.
        chipRow.setVisible(!effects.isEmpty());
        if (effects.isEmpty()) {
            return;
        }
        for (int i = 0; i < effects.size(); i++) {
            GraphicalMudClient.EffectChip chip = effects.get(i);
            Label label = chipLabels[i];
            label.setStyle(chip.beneficial ? chipBeneficialStyle : chipHarmfulStyle);
            label.setText(EffectChipRow.label(chip.name, chip.remainingSeconds));
        }
        // Invalidating before setBounds makes getPrefWidth reflect the freshly set chip texts.
        chipRow.invalidateHierarchy();
        // effects_row_y arrives in stage space; subtracting win.y makes it window-local, e.g. 300
        // - 200 = 100.
        chipRow.setBounds(theme.pad(), effects_row_y - win.y, chipRow.getPrefWidth(), theme.barH());
    }

    @Override
    void build(Window w, Skin skin, UiTheme theme) {
        this.window = w;
        headerRow = new Table();
        headerLeftLabel = new Label("", skin, "hud-bar-label");
        headerRightLabel = new Label("", skin, "hud-bar-label");
        headerRow.add(headerLeftLabel).left().growX();
        headerRow.add(headerRightLabel).right();
        w.addActor(headerRow);
        // Reset so the next sync rebuilds bar rows into this newly built window.
        barActors = new BarRowActors[0];

        TextureRegionDrawable white = (TextureRegionDrawable) skin.getDrawable("white");
        BitmapFont chip_font = skin.get("hud-bar-label", Label.LabelStyle.class).font;
        chipBeneficialStyle = chipStyle(chip_font, white, UiTheme.EFFECT_BENEFICIAL);
        chipHarmfulStyle = chipStyle(chip_font, white, UiTheme.EFFECT_HARMFUL);
        chipRow = new Table();
        chipRow.left();
        w.addActor(chipRow);
        chipLabels = new Label[0];
    }

    private static Label.LabelStyle chipStyle(BitmapFont font, TextureRegionDrawable white, Color tint) {
        Label.LabelStyle style = new Label.LabelStyle(font, UiTheme.EFFECT_CHIP_TEXT);
        BaseDrawable bg = (BaseDrawable) white.tint(tint);
        // Horizontal chip padding is a fixed 8 pixels and does not follow the theme scale.
        bg.setLeftWidth(8f);
        bg.setRightWidth(8f);
        style.background = bg;
        return style;
    }

    private void rebuildBars(Skin skin, int count) {
        for (BarRowActors ba : barActors) {
            // Old groups are detached from the window before the array is replaced, so stale rows
            // never linger.
            ba.group.remove();
        }
        barActors = new BarRowActors[count];
        for (int i = 0; i < count; i++) {
            BarRowActors ba = new BarRowActors(skin);
            window.addActor(ba.group);
            barActors[i] = ba;
        }
    }

    private void rebuildChips(int count) {
        chipRow.clearChildren();
        chipLabels = new Label[count];
        for (int i = 0; i < count; i++) {
            // The beneficial style is only a placeholder; syncChips assigns the real style every
            // frame.
            Label label = new Label("", chipBeneficialStyle);
            chipRow.add(label).padRight(6f);
            chipLabels[i] = label;
        }
    }
}
