package com.syvofen.gm.common.ai;

/**
 * Computes the source-image rectangle a sprite lives in when a spritesheet is sliced on an NxM
 * grid. Pure and platform-free, so the rectangle math is unit-testable on its own.
 *
 * <p>Grid dimensions are authoritative — slicing is never content-detected. Edges split at
 * fractions of the image size rather than integer multiples of the cell size, so odd-sized
 * sheets slice with no drift and the cells tile the image exactly.
 *
 * <p>The grid is <strong>row-major</strong>: cell index {@code i} is column {@code i % columns}
 * of row {@code i / columns}, and indexes count from {@code 0} at the <em>top-left</em>
 * corner. Image coordinates here are top-left origin — no y-flip at this layer.
 */
final class GridSlice {

    private GridSlice() {}

    /**
     * The source rect for one cell.
     *
     * @return {@code {x, y, w, h}} in source-image pixels, top-left origin
     * @throws IllegalArgumentException if {@code index} is outside {@code [0, columns*rows)}
     */
    static int[] bounds(int index, int columns, int rows, int imgWidth, int imgHeight) {
        // With zero columns or rows the count is 0. Every index then throws here, before index %
        // columns could divide by zero.
        int cellCount = columns * rows;
        if (index < 0 || index >= cellCount) {
            throw new IllegalArgumentException(
                    "Cell index out of range 0.." + (cellCount - 1) + ": " + index);
        }

        int column = index % columns;
        int row = index / columns;

        // Edges are rounded separately, e.g. width 100 over 3 columns gives edges 0, 33, 67, 100
        // and widths 33, 34, 33. The last edge always lands on imgWidth.
        int x0 = fraction(imgWidth, column, columns);
        int x1 = fraction(imgWidth, column + 1, columns);
        int y0 = fraction(imgHeight, row, rows);
        int y1 = fraction(imgHeight, row + 1, rows);

        return new int[] {x0, y0, x1 - x0, y1 - y0};
    }

    /**
     * Fraction of {@code total} pixels at the given {@code numerator/denominator} step, rounded
     * to the nearest pixel, so the final boundary lands exactly on {@code total}.
     */
    private static int fraction(int total, int numerator, int denominator) {
        // Math.round rounds halves up; the long result always fits in int for real image sizes.
        return (int) Math.round(total * ((double) numerator / (double) denominator));
    }
}
