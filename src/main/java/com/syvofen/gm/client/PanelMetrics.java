package com.syvofen.gm.client;

/**
 * Pure layout math for the client's panels: layout math, clamps, and list-index
 * logic as LibGDX-free static functions. Every value here is a plain float/int the
 * renderer turns into a scene2d size or position, which is what makes these
 * headless-testable.
 */
public final class PanelMetrics {
    private PanelMetrics() {}

    /** Smallest panel body width any modal uses, so an empty widest line can't
     *  collapse the panel to nothing. */
    public static final float MIN_PANEL_W = 160;
    /** Text-entry field geometry: the base width the field scales from, and the
     *  width it stops growing at. */
    public static final float TEXT_ENTRY_BASE_W = 360;
    public static final float TEXT_ENTRY_MAX_W = 720;
    /** {@code maxLen} at/below which the field stays {@link #TEXT_ENTRY_BASE_W};
     *  {@link #TEXT_ENTRY_WIDE_LEN} at/above which it reaches {@link #TEXT_ENTRY_MAX_W}. */
    public static final int TEXT_ENTRY_SHORT_LEN = 100;
    public static final int TEXT_ENTRY_WIDE_LEN = 500;

    /** Panel body width = the widest content line plus its horizontal padding on both
     *  sides, floored at {@link #MIN_PANEL_W}. */
    public static float panelWidth(float widestLineWidth, float pad) {
        return Math.max(MIN_PANEL_W, widestLineWidth + 2 * pad);
    }

    /** Title-band height = the title label's line height plus the band's vertical pad
     *  top and bottom. */
    public static float titleBandHeight(float titleLineHeight, float pad) {
        return titleLineHeight + 2 * pad;
    }

    /** Width a panel is finally drawn at: the derived {@link #panelWidth} clamped to
     *  the window with a {@code pad} gutter each side. */
    public static float clampPanelWidth(float panelW, float windowW, float pad) {
        // Worked: panelW 900, window 800, pad 20 gives 760. The result can fall below MIN_PANEL_W,
        // and it is 0 once the window is narrower than both gutters.
        return Math.min(panelW, Math.max(0, windowW - 2 * pad));
    }

    /**
     * Width the single-line text-entry field should be.
     *
     * <p>Grows linearly from {@link #TEXT_ENTRY_BASE_W} at
     * {@link #TEXT_ENTRY_SHORT_LEN} chars to {@link #TEXT_ENTRY_MAX_W} at
     * {@link #TEXT_ENTRY_WIDE_LEN}, scaled by {@code scale}, then capped to
     * {@code stageW - 4 * pad} so it never spills past the gutter.
     */
    public static float textEntryFieldWidth(int maxLen, float scale, float stageW, float pad) {
        float span = TEXT_ENTRY_WIDE_LEN - TEXT_ENTRY_SHORT_LEN;
        // span is a float, so this is not integer division. Worked: maxLen 300 gives t 0.5.
        float t = (maxLen - TEXT_ENTRY_SHORT_LEN) / span;
        t = Math.max(0, Math.min(1, t));
        // Worked: t 0.5 at scale 1 gives 360 + 0.5 × 360 = 540. Any maxLen of 100 or less gives
        // 360 × scale. A negative scale collapses the width to 0.
        float w = (TEXT_ENTRY_BASE_W + t * (TEXT_ENTRY_MAX_W - TEXT_ENTRY_BASE_W)) * Math.max(0, scale);
        // The cap reserves two pads on each side.
        return Math.min(w, Math.max(0, stageW - 4 * pad));
    }

    /** Whether the field's derived width differs from what is currently applied. */
    public static boolean textEntryFieldWidthChanged(float computedW, float appliedW) {
        // Exact float comparison: any difference, however small, counts as a change.
        return computedW != appliedW;
    }

    /** Usable content width after subtracting both horizontal paddings (floored at 0). */
    public static float innerWidth(float panelW, float pad) {
        return Math.max(0, panelW - 2 * pad);
    }

    /** Width a scrollable inner list may claim when a scroll bar is present —
     *  the content strip left after reserving {@code scrollBarWidth} for the bar. */
    public static float scrollableInnerWidth(float panelW, float pad, float scrollBarWidth) {
        return Math.max(0, innerWidth(panelW, pad) - scrollBarWidth);
    }

    /** Lighten a channel toward 1 by {@code amt}. */
    public static float lighten(float channel, float amt) {
        // Worked: channel 0.4 with amt 0.5 gives 0.7. amt 0 leaves the channel unchanged, and amt
        // 1 gives 1.
        return Math.min(1, channel + (1 - channel) * amt);
    }

    /** Darken a channel toward 0 by {@code amt}. */
    public static float darken(float channel, float amt) {
        // Worked: channel 0.4 with amt 0.5 gives 0.2.
        return Math.max(0, channel * (1 - amt));
    }

    /** Move a menu selection by {@code delta} over {@code count} rows, wrapping
     *  at both ends. */
    public static int moveMenuIndex(int index, int delta, int count) {
        int n = Math.max(1, count);
        // Java's % keeps the dividend's sign, hence the second modulo. Worked: index 0, delta -1,
        // count 5 gives (-1 + 5) % 5 = 4. A count of 0 or less is treated as 1, so the result is
        // 0.
        return ((index + delta) % n + n) % n;
    }

    /** Clamp a stored selection index into the live row count: 0 once the list
     *  empties, otherwise forced into {@code [0, count - 1]}. */
    public static int clampMenuIndex(int index, int count) {
        if (count <= 0) {
            return 0;
        }
        // A negative stored index becomes 0.
        return Math.max(0, Math.min(index, count - 1));
    }

    /** Resolve which row to commit this frame ({@code -1} for none): a mouse click
     *  on a row wins; otherwise Enter commits the currently-selected row
     *  ({@code selIndex}). */
    public static int resolveCommittedRow(int clickedRow, boolean enterPressed, int selIndex) {
        // A click wins even when Enter is pressed in the same frame.
        if (clickedRow >= 0) {
            return clickedRow;
        }
        return enterPressed ? selIndex : -1;
    }

    /** Index into {@code values} of the entry nearest {@code current}. */
    public static int closestIndex(float[] values, float current) {
        // An empty array returns 0. On a tie the earlier index is kept, since only a strictly
        // smaller difference replaces it.
        int best = 0;
        float bestDiff = Float.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            float diff = Math.abs(values[i] - current);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    /** Horizontal origin that centers a {@code contentW}-wide block on a
     *  {@code containerW}-wide container. */
    public static float centerX(float containerW, float contentW) {
        return (containerW - contentW) / 2;
    }

    /** Y that places a {@code height}-tall box so its TOP edge lands on {@code topY}
     *  (scene2d bottom-y from top-anchored y). */
    public static float bottomFromTop(float topY, float height) {
        return topY - height;
    }

    /** Bounds of a hover tooltip. */
    public record TooltipBox(float x, float y, float w, float h) {}

    /** Tooltip draw bounds for a cursor at ({@code cursorX}, {@code cursorY}):
     *  anchored {@code offset} px right of and below the cursor, with the content
     *  padded by {@code pad} on every side. */
    public static TooltipBox tooltipBox(float cursorX, float cursorY, float offset, float pad,
                                        float contentW, float contentH) {
        float anchorX = cursorX + offset;
        // Subtracting moves the anchor down in a y-up stage.
        float anchorY = cursorY - offset;
        // The box starts one pad left of and one pad above the anchor and hangs downward, so the
        // content itself begins at the anchor.
        return new TooltipBox(anchorX - pad, bottomFromTop(anchorY + pad, contentH + 2 * pad),
                contentW + 2 * pad, contentH + 2 * pad);
    }
}
