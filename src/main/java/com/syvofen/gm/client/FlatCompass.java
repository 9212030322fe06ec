package com.syvofen.gm.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Flat compass: a horizontal heading strip with labeled marks.
 *
 * <p>{@link #marks(float, float)} computes which cardinal labels are visible in the strip for a
 * given player {@code yawDeg} and usable {@code stripW}, and where each label is anchored relative
 * to the strip's centre.
 */
public final class FlatCompass {
    private FlatCompass() {
    }

    /** The eight cardinal + intercardinal labels (clockwise from north at 0°). */
    static final String[] LABELS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** Visible field of view across the strip, in degrees. Labels beyond this hide. */
    public static final float FIELD_OF_VIEW = 180f;

    /** A draw-ready compass mark: the label plus its horizontal pixel offset from the strip's center. */
    public static final class Mark {
        public final String label;
        public final float offset;

        Mark(String label, float offset) {
            this.label = label;
            this.offset = offset;
        }
    }

    /**
     * The compass marks visible in the strip for the player's yaw, each with its centered pixel offset.
     * For a heading of {@code yawDeg} across strip width {@code stripW}, each label's angle relative
     * to the player is wrapped to (-180, 180]; marks within ±{@link #FIELD_OF_VIEW}/2° are returned with
     * {@code offset = relativeAngle * (stripW / FIELD_OF_VIEW)} — a negative offset sits left of center,
     * positive right. Marks outside the field of view are omitted. The returned list is in
     * {@link #LABELS} order.
     */
    public static List<Mark> marks(float yawDeg, float stripW) {
        // A 360 px strip gives 2 px per degree.
        float pxPerDeg = stripW / FIELD_OF_VIEW;
        float half = FIELD_OF_VIEW * 0.5f;
        List<Mark> out = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            // yawDeg uses the same clockwise-from-north degrees as LABELS. At yaw 90, E sits at 0,
            // N at -90 and S at +90, while W at 180 is dropped.
            float rel = wrap180(i * 45f - yawDeg);
            // The bound is inclusive, so with the 180° field, labels exactly 90° off still show at
            // the strip's edges.
            if (Math.abs(rel) <= half) {
                out.add(new Mark(LABELS[i], rel * pxPerDeg));
            }
        }
        return out;
    }

    /** Wrap an angle in degrees into the range (-180, 180]. */
    static float wrap180(float deg) {
        // Java's % keeps the sign of the dividend, hence the add-and-mod-again. For example, -90
        // becomes 270, which then wraps to -90.
        float d = ((deg % 360f) + 360f) % 360f;
        // 180 stays 180 and -180 maps to 180, so the range excludes -180.
        return d > 180f ? d - 360f : d;
    }
}
