package com.syvofen.gm.common.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-cell slice bounds of a sheet, row-major, as fractions of the image. A null entry means the
 * cell uses the uniform grid slice (see {@link CellBoundsResolver}).
 */
public class CellBoundsOverride {

    public List<FractionalRect> cells = new ArrayList<>();

    /** The rect stored for cell {@code index}, or null when none is (or the index is out of range). */
    public FractionalRect cell(int index) {
        return index >= 0 && index < cells.size() ? cells.get(index) : null;
    }

    /** A rect in image fractions: x and y from the top left, all in 0..1. */
    public static class FractionalRect {
        private static final double EPS = 1e-9;

        public double x;
        public double y;
        public double width;
        public double height;

        public FractionalRect() {}

        public FractionalRect(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /** Finite, with a positive size, and inside the unit square. */
        public boolean isValid() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(width) && Double.isFinite(height)
                    && x >= 0 && y >= 0 && width > 0 && height > 0
                    && x + width <= 1 + EPS && y + height <= 1 + EPS;
        }
    }
}
