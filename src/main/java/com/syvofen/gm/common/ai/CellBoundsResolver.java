package com.syvofen.gm.common.ai;

/**
 * Resolves the pixel bounds of one generation cell at extraction time — the runtime rule behind
 * {@link CellBoundsOverride}: frames are not always uniformly sized, so a cell may carry its own
 * rect instead of the grid slice.
 *
 * <p>Precedence, per cell {@code index}:
 * <ol>
 *   <li>a valid rect for {@code index} in {@code override} → use that stored fractional rect,
 *       scaled to this sheet's actual pixel size;</li>
 *   <li>otherwise → the uniform {@link GridSlice#bounds} cut — which is also what every cell gets
 *       when {@code override} is {@code null} or has no rect for the cell.</li>
 * </ol>
 */
final class CellBoundsResolver {

    private CellBoundsResolver() {}

    /**
     * Pixel bounds {@code {x, y, w, h}} for cell {@code index} (row-major) on a {@code columns} x
     * {@code rows} sheet whose image is {@code imgWidth} x {@code imgHeight} px. {@code override}
     * may be {@code null}.
     */
    static int[] resolve(int index, int columns, int rows, int imgWidth, int imgHeight, CellBoundsOverride override) {
        // A null override, or no rect stored for this index, both fall back to the grid.
        CellBoundsOverride.FractionalRect r = override == null ? null : override.cell(index);
        // An invalid stored rect is ignored silently rather than rejected.
        if (r == null || !r.isValid()) {
            return GridSlice.bounds(index, columns, rows, imgWidth, imgHeight);
        }
        // Stored fractions scale to this sheet's size: x 0.25 on a 1024 px image gives 256. No
        // index range check is made on this path.
        int x = (int) Math.round(r.x * imgWidth);
        int y = (int) Math.round(r.y * imgHeight);
        int w = (int) Math.round(r.width * imgWidth);
        int h = (int) Math.round(r.height * imgHeight);
        return new int[] {x, y, w, h};
    }
}
