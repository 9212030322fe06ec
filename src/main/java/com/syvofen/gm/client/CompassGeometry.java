package com.syvofen.gm.client;

import com.syvofen.gm.common.world.Direction;

final class CompassGeometry {

    static final float LETTER_HIT = 12f;

    private CompassGeometry() {}

    /** Label anchor for a face, around a dial centered at (cx, cy) with the
     *  given radius. */
    static float[] anchor(Direction d, float cx, float cy, float r, float scale) {
        switch (d) {
            case NORTH -> {
                // Offsets are unscaled pixels times scale. The north label sits 16 above the rim.
                return new float[]{cx - 4f * scale, cy + r + 16f * scale};
            }
            case SOUTH -> {
                return new float[]{cx - 4f * scale, cy - r - 4f * scale};
            }
            case EAST -> {
                return new float[]{cx + r + 6f * scale, cy + 5f * scale};
            }
            default -> {
                // Covers WEST and any other direction.
                return new float[]{cx - r - 16f * scale, cy + 5f * scale};
            }
        }
    }

    /** Expanded hit rect {x, y, w, h} around a face's letter, centered on
     *  the letter glyph rather than the label's bottom-left anchor. */
    static float[] hitBox(Direction d, float cx, float cy, float r, float scale) {
        float[] a = anchor(d, cx, cy, r, scale);
        // Moves from the label's bottom-left anchor to the glyph center. At scale 1 the box is 24
        // by 24.
        float gx = a[0] + 4f * scale;
        float gy = a[1] - 6f * scale;
        float hit = LETTER_HIT * scale;
        return new float[]{gx - hit, gy - hit, hit * 2f, hit * 2f};
    }
}
