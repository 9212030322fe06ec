package com.syvofen.gm.common.ai;

import java.util.function.IntBinaryOperator;

/**
 * Health check for one grid cell of a sprite sheet — pure pixel math over an alpha lookup.
 */
public final class SheetCellHealth {

    /** Minimum alpha for a pixel to count as drawn. */
    public static final int OPAQUE_ALPHA = 128;

    /** A cell whose drawn pixels are below this share of its area is BLANK. */
    public static final double BLANK_SHARE = 0.02;

    /** An edge row/column just outside the cell counts as drawn when at least this share of it is opaque. */
    public static final double CLIPPED_EDGE_SHARE = 0.25;

    /**
     * Health of cell {@code (x, y, width, height)} of an image with dimensions {@code imgWidth} x
     * {@code imgHeight}, read through {@code alphaAt}. Pixels outside the image count as undrawn.
     */
    public static Status of(int x, int y, int width, int height,
                            int imgWidth, int imgHeight, IntBinaryOperator alphaAt) {
        // A cell with no area is BLANK outright; otherwise total would be zero or negative and the
        // share test below could never report it.
        if (width <= 0 || height <= 0) {
            return Status.BLANK;
        }
        long drawn = 0;
        // Multiplied as long so a very large cell cannot overflow int.
        long total = (long) width * (long) height;
        for (int py = y; py < y + height; py++) {
            for (int px = x; px < x + width; px++) {
                if (drawn(px, py, imgWidth, imgHeight, alphaAt)) {
                    drawn++;
                }
            }
        }
        // For a 64x64 cell, 4096 pixels times 0.02 is 81.92, so 81 or fewer drawn pixels make it
        // BLANK.
        if (drawn < BLANK_SHARE * (double) total) {
            return Status.BLANK;
        }
        // A well-filled row or column just outside the cell means the figure runs past its boundary.
        boolean clipped = rowIsDrawn(x, y - 1, width, imgWidth, imgHeight, alphaAt)
                || rowIsDrawn(x, y + height, width, imgWidth, imgHeight, alphaAt)
                || columnIsDrawn(x - 1, y, height, imgWidth, imgHeight, alphaAt)
                || columnIsDrawn(x + width, y, height, imgWidth, imgHeight, alphaAt);
        return clipped ? Status.CLIPPED : Status.OK;
    }

    private static boolean rowIsDrawn(int x, int y, int length, int imgWidth, int imgHeight,
                                      IntBinaryOperator alphaAt) {
        // A row outside the image never counts, so a cell flush with the top or bottom image edge
        // is never CLIPPED on that side.
        if (y < 0 || y >= imgHeight) {
            return false;
        }
        int hit = 0;
        for (int i = 0; i < length; i++) {
            if (drawn(x + i, y, imgWidth, imgHeight, alphaAt)) {
                hit++;
            }
        }
        // For a 64-pixel edge, at least 16 opaque pixels (0.25 of 64) mark it as drawn.
        return hit >= CLIPPED_EDGE_SHARE * length;
    }

    private static boolean columnIsDrawn(int x, int y, int length, int imgWidth, int imgHeight,
                                         IntBinaryOperator alphaAt) {
        // A column outside the image never counts, so a cell flush with the left or right image
        // edge is never CLIPPED on that side.
        if (x < 0 || x >= imgWidth) {
            return false;
        }
        int hit = 0;
        for (int i = 0; i < length; i++) {
            if (drawn(x, y + i, imgWidth, imgHeight, alphaAt)) {
                hit++;
            }
        }
        return hit >= CLIPPED_EDGE_SHARE * length;
    }

    private static boolean drawn(int x, int y, int imgWidth, int imgHeight,
                                 IntBinaryOperator alphaAt) {
        if (x < 0 || y < 0 || x >= imgWidth || y >= imgHeight) {
            return false;
        }
        return alphaAt.applyAsInt(x, y) >= OPAQUE_ALPHA;
    }

    public enum Status {
        OK,
        /** Too few drawn pixels in the cell. */
        BLANK,
        /** Drawn pixels fill an edge just outside the cell. */
        CLIPPED;
    }

    public static String label(Status status) {
        switch (status) {
            case BLANK: return "BLANK";
            case CLIPPED: return "CUT";
            // OK has no label, so callers get null for it.
            default: return null;
        }
    }
}
