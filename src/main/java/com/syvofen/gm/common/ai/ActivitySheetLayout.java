package com.syvofen.gm.common.ai;

/**
 * The fixed 2x2 activity-sheet layout for the {@code activitysheet} asset kind.
 * Cells are in row-major order.
 */
public final class ActivitySheetLayout {

    public static final int COLUMNS = 2;
    public static final int ROWS = 2;
    /**
     * Four cells: 2 columns × 2 rows.
     */
    public static final int CELL_COUNT = COLUMNS * ROWS;

    /** The slots of an activity sheet, by cell index. */
    public enum ActivityFrame {
        /**
         * In row-major order, 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
         */
        SLEEP(0),
        SIT(1),
        WORK(2),
        DRINK(3);

        public final int index;
        ActivityFrame(int index) { this.index = index; }
    }

    /** A cell's pixel rectangle within the source sheet. */
    public static final class CellBounds {
        /**
         * These are pixel coordinates and sizes within the source image.
         */
        public final int x, y, width, height;
        CellBounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
        }
    }

    private ActivitySheetLayout() {}

    /** Cell bounds for a frame, delegating to {@link CellBoundsResolver}. */
    public static CellBounds cellBounds(ActivityFrame frame, int imgWidth, int imgHeight) {
        return cellBounds(frame.index, imgWidth, imgHeight);
    }

    public static CellBounds cellBounds(int index, int imgWidth, int imgHeight) {
        // This overload passes no override to the resolver.
        return cellBounds(index, imgWidth, imgHeight, null);
    }

    /** As {@link #cellBounds(ActivityFrame, int, int)} but with an optional {@code override}. */
    public static CellBounds cellBounds(ActivityFrame frame, int imgWidth, int imgHeight,
                                         CellBoundsOverride override) {
        return cellBounds(frame.index, imgWidth, imgHeight, override);
    }

    public static CellBounds cellBounds(int index, int imgWidth, int imgHeight, CellBoundsOverride override) {
        // The resolver returns {x, y, width, height} in that order, and the constructor call
        // depends on that order.
        int[] b = CellBoundsResolver.resolve(index, COLUMNS, ROWS, imgWidth, imgHeight, override);
        return new CellBounds(b[0], b[1], b[2], b[3]);
    }

}
