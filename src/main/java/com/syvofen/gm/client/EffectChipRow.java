package com.syvofen.gm.client;

/**
 * Timed-effect chip row helpers: a HUD row of "name Ns" chips, one per active timed effect. The
 * per-chip countdown policy lives here as static pure helpers: {@link #tick} (clamped subtract),
 * {@link #visible} (chip shown while remaining > 0), and the {@link #label} text. The geometry
 * ({@link #chipWidth} / {@link #chipXOffsets}) is likewise pure.
 */
final class EffectChipRow {
    private EffectChipRow() {
    }

    /** Horizontal padding inside a chip around its label text. */
    static final float CHIP_PAD_X = 8f;
    /** Gap between adjacent chips. */
    static final float CHIP_GAP = 6f;

    /**
     * The chip label for an effect: {@code "name <ceil-seconds>s"}.
     *
     * <p>The seconds are ceiled so a chip never reads {@code "0s"} while it still has time left.
     */
    static String label(String name, float remainingSeconds) {
        // Negative time reads as 0. For example, 2.1 reads "3s" and 0.0 reads "0s".
        int seconds = (int) Math.ceil(Math.max(0f, remainingSeconds));
        return name + " " + seconds + "s";
    }

    /**
     * Advance an effect's remaining time by {@code delta}, clamped at zero.
     */
    static float tick(float remainingSeconds, float delta) {
        float next = remainingSeconds - delta;
        // Never returns a negative value. A delta larger than the remaining time ends at 0, and a
        // negative delta adds time.
        return next > 0f ? next : 0f;
    }

    /** A chip is shown only while its remaining time is still positive. */
    static boolean visible(float remainingSeconds) {
        return remainingSeconds > 0f;
    }

    /** Width of a chip background given the label's measured text width plus inner padding. */
    static float chipWidth(float labelWidth) {
        return labelWidth + CHIP_PAD_X * 2f;
    }

    /**
     * Left-edge X positions for a row of chips laid left-to-right with {@link #CHIP_GAP} between
     * them, starting at {@code startX}. Returned array is parallel to {@code chipWidths}.
     */
    static float[] chipXOffsets(float[] chipWidths, float startX) {
        // The result has the same length as the input; empty in gives empty out.
        float[] offsets = new float[chipWidths.length];
        float x = startX;
        for (int i = 0; i < chipWidths.length; i++) {
            offsets[i] = x;
            // For example, widths {40, 50} with startX 10 give offsets {10, 56}.
            x += chipWidths[i] + CHIP_GAP;
        }
        return offsets;
    }
}
