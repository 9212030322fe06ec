package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.syvofen.gm.common.protocol.OccupantShape;
import com.syvofen.gm.common.protocol.OccupantView;

/**
 * Builds the generic per-shape placeholder avatar for an occupant.
 *
 * <p>The shape comes from {@link OccupantShape#classify(OccupantView)}, so the same occupant always gets the same
 * beast/object/avian/serpentine/humanoid/amorphous silhouette. The caller supplies the base color; the shape adds
 * silhouette identity plus a simple top-to-bottom shading over that base. Pixel generation is pure +
 * headless-testable ({@link #pixels}); {@link #sprite} wraps it in a Pixmap-backed Texture.
 */
final class PlaceholderSpriteFactory {
    /** Square placeholder texture edge, in pixels. */
    static final int SIZE = 64;

    private PlaceholderSpriteFactory() {
    }

    /** The silhouette for an occupant. */
    static OccupantShape shapeFor(OccupantView occ) {
        return OccupantShape.classify(occ);
    }

    /** A {@link #SIZE}×{@link #SIZE} RGBA placeholder avatar for {@code shape} tinted {@code base}. Caller disposes. */
    static Texture sprite(OccupantShape shape, Color base) {
        int[] argb = pixels(shape, base);
        Pixmap pm = new Pixmap(SIZE, SIZE, Pixmap.Format.RGBA8888);
        for (int i = 0; i < argb.length; i++) {
            int px = argb[i];
            // The buffer is ARGB with alpha in the top byte, but Pixmap.drawPixel takes RGBA8888,
            // so alpha moves to the low byte. Index i is row-major, matching pixels(): i = 65 is x
            // = 1, y = 1.
            int a = (px >>> 24) & 0xff, r = (px >> 16) & 0xff, g = (px >> 8) & 0xff, b = px & 0xff;
            pm.drawPixel(i % SIZE, i / SIZE, (r << 24) | (g << 16) | (b << 8) | a);
        }
        // The Pixmap is only needed for the upload and its native memory is released here, so the
        // caller owns just the returned Texture.
        Texture tex = new Texture(pm);
        pm.dispose();
        return tex;
    }

    /**
     * The ARGB8888 pixel buffer for {@code shape} on the {@link #SIZE}² grid, tinted {@code base}: brightness
     * falling off from top to bottom on the base color, dark-edged silhouette, transparent background.
     */
    static int[] pixels(OccupantShape shape, Color base) {
        // Alpha is pre-shifted into the top byte and ORed into every inside pixel. Background
        // cells stay 0, which is fully transparent.
        int a = alphaOf(shape) << 24;
        // Resolve the silhouette ONCE (it is expensive for unions of primitives) rather than re-evaluating the whole
        // shape body per pixel — and for 9 pixels per inside-test when edge-detecting.
        boolean[] in = new boolean[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            // Dividing by SIZE - 1 rather than SIZE puts the first and last pixel exactly on 0 and
            // 1 (y = 63 gives v = 1.0), so shapes span the whole grid.
            double v = y / (double) (SIZE - 1);
            for (int x = 0; x < SIZE; x++) in[y * SIZE + x] = inside(shape, x / (double) (SIZE - 1), v);
        }
        // Color components are 0..1 floats, scaled here to 0..255; for example 0.5 becomes 128.
        int br = Math.round(base.r * 255), bg = Math.round(base.g * 255), bb = Math.round(base.b * 255);
        int[] argb = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            double v = y / (double) (SIZE - 1);
            // Shade runs from 1.25 on the top row to 0.75 on the bottom, and is 1.0 (the base
            // color unchanged) at mid-height.
            double shade = 1.25 - 0.5 * v; // lighter top, darker bottom → varied tone
            for (int x = 0; x < SIZE; x++) {
                int idx = y * SIZE + x;
                if (!in[idx]) continue;
                // An edge pixel carries only alpha, so the outline is black at the shape's own
                // opacity.
                if (isEdge(in, x, y)) { argb[idx] = a; continue; } // dark outline ring
                // The clamp is needed because shade can exceed 1; any component above 204
                // saturates on the top row (204 × 1.25 = 255).
                int r = clampByte((int) Math.round(br * shade));
                int g = clampByte((int) Math.round(bg * shade));
                int b = clampByte((int) Math.round(bb * shade));
                argb[idx] = a | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /** True iff cell {@code (x,y)} is inside the shape but touches the outside within a 1-px ring (clamped at borders). */
    private static boolean isEdge(boolean[] in, int x, int y) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int nx = x + dx, ny = y + dy;
                // Neighbours off the grid count as outside, so a shape touching the border is
                // still outlined there.
                if (nx < 0 || ny < 0 || nx >= SIZE || ny >= SIZE || !in[ny * SIZE + nx]) return true;
            }
        }
        return false;
    }

    /** Incorporeal is drawn translucent (~55%); every solid shape fully opaque. */
    private static int alphaOf(OccupantShape shape) {
        // 140 / 255 is about 55% opacity.
        return shape == OccupantShape.INCORPOREAL ? 140 : 255;
    }

    /** True iff normalized (u,v)∈[0,1]² is inside {@code shape}. */
    private static boolean inside(OccupantShape shape, double u, double v) {
        switch (shape) {
            case OBJECT: return insideObject(u, v);
            case BEAST: return insideBeast(u, v);
            case AVIAN: return insideAvian(u, v);
            case SERPENTINE: return insideSerpentine(u, v);
            case INSECTOID: return insideInsectoid(u, v);
            case AQUATIC: return insideAquatic(u, v);
            case AMORPHOUS: return insideAmorphous(u, v);
            case ELEMENTAL: return insideElemental(u, v);
            case SWARM: return insideSwarm(u, v);
            case INCORPOREAL: return insideIncorporeal(u, v);
            case CONSTRUCT: return insideConstruct(u, v);
            case PLANT: return insidePlant(u, v);
            // Covers HUMANOID and any constant without its own case.
            default: return insideHumanoid(u, v);
        }
    }

    /** Head + tapered torso + two leg posts. */
    private static boolean insideHumanoid(double u, double v) {
        return inEllipse(u, v, 0.50, 0.16, 0.115, 0.130)
                || inTrapezoid(u, v, 0.28, 0.60, 0.24, 0.76, 0.32, 0.68)
                || inRect(u, v, 0.34, 0.46, 0.60, 0.95)
                || inRect(u, v, 0.54, 0.66, 0.60, 0.95);
    }

    /** Horizontal body + head + four legs + tail. */
    private static boolean insideBeast(double u, double v) {
        return inEllipse(u, v, 0.55, 0.55, 0.28, 0.15)
                || inEllipse(u, v, 0.83, 0.48, 0.13, 0.11)
                || inEllipse(u, v, 0.20, 0.53, 0.08, 0.05)
                || inRect(u, v, 0.32, 0.39, 0.68, 0.95)
                || inRect(u, v, 0.44, 0.51, 0.68, 0.95)
                || inRect(u, v, 0.60, 0.67, 0.68, 0.95)
                || inRect(u, v, 0.72, 0.79, 0.68, 0.95);
    }

    /** Inanimate rounded box. */
    private static boolean insideObject(double u, double v) {
        return inEllipse(u, v, 0.5, 0.32, 0.24, 0.09)
                || inRect(u, v, 0.26, 0.74, 0.32, 0.82);
    }

    /** Winged bird: head + body + two wings + tail. */
    private static boolean insideAvian(double u, double v) {
        return inEllipse(u, v, 0.50, 0.30, 0.075, 0.075)
                || inEllipse(u, v, 0.50, 0.55, 0.110, 0.190)
                || inTriangle(u, v, 0.44, 0.40, 0.44, 0.58, 0.04, 0.30)
                || inTriangle(u, v, 0.56, 0.40, 0.56, 0.58, 0.96, 0.30)
                || inTriangle(u, v, 0.42, 0.72, 0.58, 0.72, 0.50, 0.96);
    }

    /** Sinuous horizontal snake whose body tapers toward the right. */
    private static boolean insideSerpentine(double u, double v) {
        if (u >= 0.06 && u <= 0.94) {
            // The centre line starts at v = 0.68 and swings ±0.16. Over the 0.88-wide body the
            // phase advances 1.936π, just under one full wave.
            double cy = 0.68 + 0.16 * Math.sin((u - 0.06) * Math.PI * 2.2);
            // Half-thickness falls linearly from 0.075 at the head end to 0.0375 at u = 0.94.
            double t = 0.075 * (1.0 - 0.5 * (u - 0.06) / 0.88);
            if (Math.abs(v - cy) <= t) return true;
        }
        return inEllipse(u, v, 0.10, 0.68, 0.085, 0.070); // a small head at the thick end
    }

    /** Insect: head + thorax + abdomen + antennae + six legs. */
    private static boolean insideInsectoid(double u, double v) {
        if (inEllipse(u, v, 0.50, 0.26, 0.10, 0.08)) return true;   // head
        if (inEllipse(u, v, 0.50, 0.47, 0.13, 0.11)) return true;   // thorax
        if (inEllipse(u, v, 0.50, 0.74, 0.16, 0.16)) return true; // abdomen
        if (inSegment(u, v, 0.44, 0.20, 0.30, 0.05, 0.018)
                || inSegment(u, v, 0.56, 0.20, 0.70, 0.05, 0.018)) return true; // antennae
        // six legs, three per side, each slanting outward and down
        for (double y : new double[] {0.40, 0.52, 0.64}) {
            if (inSegment(u, v, 0.40, y, 0.10, y + 0.14, 0.020)) return true;
            if (inSegment(u, v, 0.60, y, 0.90, y + 0.14, 0.020)) return true;
        }
        return false;
    }

    /** Fish: body + tail + upper and lower fins. */
    private static boolean insideAquatic(double u, double v) {
        return inEllipse(u, v, 0.44, 0.55, 0.32, 0.16)
                || inTriangle(u, v, 0.72, 0.55, 0.98, 0.34, 0.98, 0.76)
                || inTriangle(u, v, 0.32, 0.42, 0.56, 0.42, 0.42, 0.18)
                || inTriangle(u, v, 0.34, 0.68, 0.54, 0.68, 0.40, 0.86);
    }

    /** Amorphous blob: ellipse body + offset blobs for organic lumps. */
    private static boolean insideAmorphous(double u, double v) {
        return inEllipse(u, v, 0.50, 0.76, 0.42, 0.19)
                || inEllipse(u, v, 0.42, 0.56, 0.24, 0.16)
                || inEllipse(u, v, 0.68, 0.62, 0.12, 0.09);
    }

    /** Elemental: a flame mass + two spires licking upward. */
    private static boolean insideElemental(double u, double v) {
        return inEllipse(u, v, 0.50, 0.78, 0.28, 0.15)
                || inTriangle(u, v, 0.24, 0.80, 0.76, 0.80, 0.54, 0.06)
                || inTriangle(u, v, 0.30, 0.80, 0.58, 0.80, 0.24, 0.36);
    }

    /** Swarm: the union of many small dots. */
    private static boolean insideSwarm(double u, double v) {
        for (double[] d : SWARM_DOTS) {
            if (inEllipse(u, v, d[0], d[1], d[2], d[2])) return true;
        }
        return false;
    }

    private static final double[][] SWARM_DOTS = {
            {0.50, 0.44, 0.075}, {0.34, 0.30, 0.055}, {0.66, 0.32, 0.050}, {0.28, 0.56, 0.050},
            {0.70, 0.58, 0.058}, {0.50, 0.68, 0.052}, {0.40, 0.16, 0.038}, {0.62, 0.14, 0.032},
            {0.16, 0.42, 0.036}, {0.84, 0.44, 0.034}, {0.34, 0.80, 0.036}, {0.62, 0.82, 0.032},
            {0.50, 0.92, 0.026}, {0.20, 0.70, 0.026}, {0.80, 0.72, 0.028}
    };

    /** Incorporeal: a ghostly head + a wispy robed body trailing into a ragged hem. */
    private static boolean insideIncorporeal(double u, double v) {
        if (inEllipse(u, v, 0.50, 0.26, 0.16, 0.15)) return true; // head
        // The u limits cap the robe at half-width 0.26, wider than halfW ever gets before the hem
        // (about 0.22 at v = 0.88).
        if (v < 0.26 || u < 0.24 || u > 0.76) return false;      // below the head, inside a widening band
        double halfW = 0.16 + 0.10 * (v - 0.26);                  // widens toward the hem (robe)
        // sin(9πu) gives 4.5 waves across the grid, so the hem wavers between v = 0.68 and 0.88.
        double taper = 0.78 + 0.10 * Math.sin(u * Math.PI * 9.0);  // ragged hem dips by horizontal wave
        return Math.abs(u - 0.5) <= halfW && v <= taper;
    }

    /** Construct: stacked rectangular blocks — head, neck, shoulders, torso, two arms and two legs. */
    private static boolean insideConstruct(double u, double v) {
        return inRect(u, v, 0.36, 0.64, 0.08, 0.26)               // head
                || inRect(u, v, 0.46, 0.54, 0.26, 0.32)           // neck
                || inRect(u, v, 0.16, 0.84, 0.32, 0.48)           // shoulders
                || inRect(u, v, 0.30, 0.70, 0.48, 0.72)           // torso
                || inRect(u, v, 0.16, 0.28, 0.48, 0.78)           // left arm
                || inRect(u, v, 0.72, 0.84, 0.48, 0.78)           // right arm
                || inRect(u, v, 0.30, 0.45, 0.72, 0.96)           // left leg
                || inRect(u, v, 0.55, 0.70, 0.72, 0.96);          // right leg
    }

    /** Plant: a leafy crown + trunk + two roots + two leaf tufts. */
    private static boolean insidePlant(double u, double v) {
        return inEllipse(u, v, 0.50, 0.28, 0.30, 0.22)            // leafy crown
                || inRect(u, v, 0.44, 0.56, 0.28, 0.86)          // trunk / stalk
                || inTriangle(u, v, 0.44, 0.72, 0.44, 0.86, 0.10, 0.94) // left root
                || inTriangle(u, v, 0.56, 0.72, 0.56, 0.86, 0.90, 0.94)  // right root
                || inEllipse(u, v, 0.30, 0.56, 0.13, 0.055)       // left leaf tuft
                || inEllipse(u, v, 0.70, 0.60, 0.13, 0.055);      // right leaf tuft
    }

    // ---- shape primitives (normalized, inclusive edges) ----

    private static boolean inEllipse(double u, double v, double cx, double cy, double rx, double ry) {
        // Normalized distance; the test is inclusive, so points on the boundary count as inside.
        double dx = (u - cx) / rx, dy = (v - cy) / ry;
        return dx * dx + dy * dy <= 1.0;
    }

    private static boolean inRect(double u, double v, double x0, double x1, double y0, double y1) {
        return u >= x0 && u <= x1 && v >= y0 && v <= y1;
    }

    private static boolean inTriangle(double u, double v, double ax, double ay, double bx, double by, double cx, double cy) {
        double d1 = sign(u, v, ax, ay, bx, by);
        double d2 = sign(u, v, bx, by, cx, cy);
        double d3 = sign(u, v, cx, cy, ax, ay);
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        // Inside or on an edge when the three cross products never disagree in sign. This holds
        // for either vertex winding order.
        return !(hasNeg && hasPos);
    }

    private static double sign(double u, double v, double ax, double ay, double bx, double by) {
        // The 2D cross product of (b - a) and (p - a); its sign tells which side of line a→b the
        // point lies on.
        return (bx - ax) * (v - ay) - (by - ay) * (u - ax);
    }

    /** Inside a thickened line segment (capsule): distance to (x0,y0)-(x1,y1) ≤ halfWidth. */
    private static boolean inSegment(double u, double v, double x0, double y0, double x1, double y1, double halfWidth) {
        double dx = x1 - x0, dy = y1 - y0;
        double len2 = dx * dx + dy * dy;
        // Projection parameter clamped to [0, 1], which gives round caps at both ends. A
        // zero-length segment becomes a disc around (x0, y0).
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((u - x0) * dx + (v - y0) * dy) / len2));
        double px = u - (x0 + t * dx), py = v - (y0 + t * dy);
        return px * px + py * py <= halfWidth * halfWidth;
    }

    /** Inside a horizontal trapezoid spanning v∈[y0,y1], width linearly interpolated left/right. */
    private static boolean inTrapezoid(double u, double v, double y0, double y1,
            double xl0, double xr0, double xl1, double xr1) {
        if (v < y0 || v > y1) return false;
        double t = (v - y0) / (y1 - y0);
        double xl = xl0 + (xl1 - xl0) * t;
        double xr = xr0 + (xr1 - xr0) * t;
        return u >= xl && u <= xr;
    }

    private static int clampByte(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
