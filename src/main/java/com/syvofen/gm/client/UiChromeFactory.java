package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/** Builds panel/button {@link NinePatchDrawable}s from a {@link Palette}: a filled frame with an
 *  outer rule, a bevel, an accent rule and corner studs, rendered into a pixmap. */
public final class UiChromeFactory {
    private UiChromeFactory() {}

    /** Pixel inset of the nine-patch border ring, in source (unscaled) pixels. */
    public static final int PANEL_INSET = 6;
    /** Pixel inset of the button frame, in source (unscaled) pixels. */
    public static final int BUTTON_INSET = 4;

    /** A frame's colors: flat interior fill, an outer rule, a one-pixel bevel (light along the
     *  top/left edges, dark along the bottom/right), and the accent used for the inner rule and studs. */
    public static final class Palette {
        public final Color fill;
        public final Color border;
        public final Color bevelLight;
        public final Color bevelDark;
        public final Color accent;

        public Palette(Color fill, Color border, Color bevelLight, Color bevelDark, Color accent) {
            this.fill = fill;
            this.border = border;
            this.bevelLight = bevelLight;
            this.bevelDark = bevelDark;
            this.accent = accent;
        }

        /** Derive a full palette from a fill and border color: the outer rule is the darkened border,
         *  the bevel shades are a lightened and a darkened fill, and the accent is the lightened border. */
        public static Palette from(Color fill, Color border) {
            // The outer rule is the border darkened by 0.35, so it is always at least as dark as
            // the border itself.
            return new Palette(fill,
                darken(border, 0.35f),
                lighten(fill, 0.35f),
                darken(fill, 0.55f),
                lighten(border, 0.45f));
        }
    }

    /** Frame in the theme's panel scrim and border colors. */
    public static Palette stone() {
        return Palette.from(UiTheme.PANEL_SCRIM, UiTheme.PANEL_BORDER);
    }

    /** Dark brown fill with a tan border. */
    public static Palette parchment() {
        return Palette.from(
            new Color(0.17f, 0.14f, 0.10f, 0.95f),
            new Color(0.42f, 0.34f, 0.22f, 1f));
    }

    /** Deep violet fill with a violet border. */
    public static Palette arcane() {
        return Palette.from(
            new Color(0.11f, 0.09f, 0.16f, 0.94f),
            new Color(0.42f, 0.30f, 0.62f, 1f));
    }

    /** Component-wise lighten toward white by {@code f} (0..1), alpha unchanged. */
    public static Color lighten(Color c, float f) {
        // Each channel moves the fraction f of the way to 1. For example, 0.2 lightened by 0.5
        // gives 0.6.
        return new Color(c.r + (1f - c.r) * f, c.g + (1f - c.g) * f, c.b + (1f - c.b) * f, c.a);
    }

    /** Component-wise darken toward black by {@code f} (0..1), alpha unchanged. */
    public static Color darken(Color c, float f) {
        // Each channel is scaled by 1 - f. For example, 0.8 darkened by 0.25 gives 0.6.
        return new Color(c.r * (1f - f), c.g * (1f - f), c.b * (1f - f), c.a);
    }

    /** Render the frame at its minimum size (inset ring plus a 1-px filled center), wrap it in a
     *  {@link NinePatch}, and register it as {@code name} on {@code skin}. */
    public static Drawable build(Skin skin, String name, Palette p, int inset) {
        // For example, PANEL_INSET 6 gives a 14×14 pixmap with a 2×2 center, and BUTTON_INSET 4
        // gives 10×10.
        int size = inset * 2 + 2; // inset ring + 1-px stretchable center
        Pixmap pm = renderFrame(p, size, size, inset);
        Texture tex = new Texture(pm);
        // The pixmap is freed once its pixels are uploaded to the texture.
        pm.dispose();
        skin.add(name + "-tex", tex, Texture.class); // backing texture: registry-owned, disposed on skin.dispose()
        // Corners stay inset px square, while the edges and center stretch.
        NinePatch patch = new NinePatch(tex, inset, inset, inset, inset);
        Drawable drawable = new NinePatchDrawable(patch);
        skin.add(name, drawable, Drawable.class);
        return drawable;
    }

    /** Draw the frame into a new {@code w}×{@code h} pixmap; the caller owns and disposes it. */
    public static Pixmap renderFrame(Palette p, int w, int h, int inset) {
        Pixmap pm = new Pixmap(w, h, Pixmap.Format.RGBA8888);
        // Overwrite pixels instead of blending.
        pm.setBlending(Pixmap.Blending.None);
        pm.setColor(p.fill);
        pm.fill();
        // Outer rule hugging the very edge.
        pm.setColor(p.border);
        // Outline only: a one-pixel ring on the outermost pixels.
        pm.drawRectangle(0, 0, w, h);
        // Bevel, one pixel inside the rule: light along top+left, dark along bottom+right.
        pm.setColor(p.bevelLight);
        pm.drawLine(1, 1, w - 2, 1);
        pm.drawLine(1, 1, 1, h - 2);
        pm.setColor(p.bevelDark);
        pm.drawLine(1, h - 2, w - 2, h - 2);
        pm.drawLine(w - 2, 1, w - 2, h - 2);
        // Accent inset rule.
        int a = Math.max(2, inset - 2);
        pm.setColor(p.accent);
        pm.drawRectangle(a, a, w - 2 * a, h - 2 * a);
        // 2×2 studs near each corner with a lit top-left pixel.
        int s = Math.max(2, inset / 2);
        stud(pm, p, s, s);
        // w - s mirrors s from the right edge; the same applies to h - s for the bottom.
        stud(pm, p, w - s, s);
        stud(pm, p, s, h - s);
        stud(pm, p, w - s, h - s);
        return pm;
    }

    private static void stud(Pixmap pm, Palette p, int cx, int cy) {
        pm.setColor(p.accent);
        pm.fillRectangle(cx - 1, cy - 1, 2, 2);
        pm.setColor(p.bevelLight);
        pm.drawPixel(cx - 1, cy - 1);
    }
}
