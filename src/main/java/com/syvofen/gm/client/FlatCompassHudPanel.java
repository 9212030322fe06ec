package com.syvofen.gm.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.util.Collections;
import java.util.List;

/**
 * The flat heading strip as a {@link HudPanel}: a band showing the compass marks currently in view.
 *
 * <p>The band, its tick marks and the downward triangle cursor at the horizontal centre are drawn by a
 * {@link ShapeActor}; the mark labels are {@link Label}s placed over it and repositioned each sync. The
 * window itself has no background.</p>
 *
 * <p>{@link FlatCompass} does the band math (yaw to band offsets, which marks are in view); this class
 * projects its {@link FlatCompass.Mark} list onto actors.</p>
 */
final class FlatCompassHudPanel extends HudPanel {

    private final ShapeRenderer shapes;

    private ShapeActor strip;
    /**
     * One label per entry in FlatCompass.LABELS; sync fills them in list order and never shows
     * more marks than this, even if the visible list is longer.
     */
    private final Label[] marks = new Label[FlatCompass.LABELS.length];

    private Label.LabelStyle cardinalStyle;
    private Label.LabelStyle markStyle;
    /**
     * Copied from the theme on every sync. drawStrip reads it, so the band, ticks and cursor
     * follow the scale of the most recent sync.
     */
    private float scale;

    /** Marks currently in view (rebuilt each {@link #sync}, read by the strip painter). */
    private List<FlatCompass.Mark> visible = Collections.emptyList();

    FlatCompassHudPanel(ShapeRenderer shapes) {
        this.shapes = shapes;
    }

    /**
     * Re-project the current yaw onto the strip and place the mark labels; unused labels are hidden.
     */
    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win, float yawDeg) {
        super.sync(stage, skin, theme, win);
        scale = theme.scale;
        // Replaced as a whole list rather than edited in place, so the painter sees either the old
        // marks or the new ones.
        visible = FlatCompass.marks(yawDeg, win.w);

        // The strip spans the whole content box; the cursor is drawn into it by the ShapeActor.
        strip.setBounds(0, 0, win.w, win.h);

        // Mark offsets are relative to the band centre, so offset 0 sits under the cursor.
        // Example: win.w=400 puts cx at 200, and a 20-wide label at offset -50 lands at x=140.
        float cx = win.w / 2f;
        float midY = win.h / 2f;
        for (int i = 0; i < marks.length; i++) {
            Label label = marks[i];
            if (i >= visible.size()) {
                label.setVisible(false);
                continue;
            }
            FlatCompass.Mark m = visible.get(i);
            // Only the label's length picks the style; any one-character label gets the cardinal
            // style.
            boolean cardinal = m.label.length() == 1; // single-letter labels are the cardinals
            label.setStyle(cardinal ? cardinalStyle : markStyle);
            label.setText(m.label);
            // Measured after the style and text change so the centring uses the current glyph
            // widths. A label switching from a cardinal to a longer mark gets resized here.
            float lw = label.getPrefWidth();
            float lh = label.getPrefHeight();
            label.setSize(lw, lh);
            label.setPosition(cx + m.offset - lw / 2f, midY - lh / 2f);
            label.setVisible(true);
        }
    }

    /**
     * The (Drawable) cast picks the Drawable overload of setBackground; a bare null would match
     * the String overload too and not compile.
     */
    @Override
    void build(Window window, Skin skin, UiTheme theme) {
        // The band is drawn inside the window; no window background.
        window.setBackground((Drawable) null);

        cardinalStyle = skin.get("flat-compass-cardinal", Label.LabelStyle.class);
        markStyle = skin.get("flat-compass-mark", Label.LabelStyle.class);

        // Added before the labels. scene2d draws children in the order they were added, so the
        // labels paint over the band.
        strip = new ShapeActor(shapes, this::drawStrip);
        // The strip and labels take no input, so clicks reach whatever lies under the window.
        strip.setTouchable(Touchable.disabled);
        window.addActor(strip);

        // One label per possible mark (FlatCompass.LABELS.length).
        for (int i = 0; i < marks.length; i++) {
            // The style is only a starting value; sync sets the cardinal or mark style before a
            // label is shown.
            Label label = new Label("", markStyle);
            label.setTouchable(Touchable.disabled);
            window.addActor(label);
            marks[i] = label;
        }
    }

    /**
     * Draws in the actor's own box: (x, y) is its bottom-left corner, and top is y + h.
     */
    private void drawStrip(ShapeRenderer renderer, float x, float y, float w, float h) {
        // Blending is needed because the band colour has alpha 0.72. It is switched off again
        // after end() so later drawing is not blended.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        float top = y + h;
        float cx = x + w / 2f;

        renderer.begin(ShapeRenderer.ShapeType.Filled);

        // Band body + top/bottom rules.
        renderer.setColor(0.1f, 0.1f, 0.13f, 0.72f);
        renderer.rect(x, y, w, h);
        // One scaled unit thick. At scale 2 the rules and ticks are 2 px.
        float hairline = scale;
        renderer.setColor(0.3f, 0.3f, 0.38f, 0.9f);
        renderer.rect(x, top - hairline, w, hairline);
        renderer.rect(x, y, w, hairline);

        // Tick marks hanging from the top edge above each visible mark.
        renderer.setColor(0.45f, 0.45f, 0.52f, 1f);
        float tickH = 6f * scale;
        for (FlatCompass.Mark m : visible) {
            // Shifted left by half a unit and one hairline wide, so the tick is centred on the
            // mark. At scale 2 the tick spans cx+offset-1 to cx+offset+1.
            renderer.rect(cx + m.offset - 0.5f * scale, top - tickH, hairline, tickH);
        }

        // The cursor: a downward, filled triangle at the horizontal centre.
        renderer.setColor(0.95f, 0.75f, 0.35f, 1f);
        // 12 units wide at the top edge, with the apex 9 units below it, pointing down into the
        // band.
        renderer.triangle(cx - 6f * scale, top, cx + 6f * scale, top, cx, top - 9f * scale);

        // end() flushes the batched shapes, so it has to come before blending is disabled.
        renderer.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);
    }
}
