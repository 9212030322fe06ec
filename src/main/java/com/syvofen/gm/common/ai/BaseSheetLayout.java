package com.syvofen.gm.common.ai;

/**
 * The 3×2 base-sheet layout: how to cut a base image into per-pose cells.
 *
 * <p>Cells are numbered row-major from 0 (top-left) to 5 (bottom-right). Cells
 * {@code 0..4} carry the base poses; cell {@value #RESERVED_INDEX} is reserved.
 */
public final class BaseSheetLayout {

    /** Grid columns. */
    public static final int COLUMNS = 3;

    /** Grid rows. */
    public static final int ROWS = 2;

    /** Total cells in the grid; only indices {@code 0..4} hold poses. */
    public static final int CELL_COUNT = COLUMNS * ROWS;

    /** The reserved cell, which holds no base pose. */
    public static final int RESERVED_INDEX = 5;

    /** The five base poses, with their cell indices. */
    public enum BaseFrame {
        /**
         * Each index must equal the pose's row-major cell. With 3 columns, FRONT through SIDE fill
         * the top row, and BACK_SIDE and BACK sit at bottom-left and bottom-centre.
         */
        FRONT(0),
        FRONT_SIDE(1),
        SIDE(2),
        BACK_SIDE(3),
        BACK(4);

        public final int index;

        BaseFrame(final int index) { this.index = index; }
    }

    /** Crop rectangle for one cell, in image pixels. */
    public static final class CellBounds {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        /**
         * The constructor is package-private, so bounds come only from cellBounds.
         */
        CellBounds(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private BaseSheetLayout() {}

    /** Crop rectangle of a single base pose on an {@code imgWidth × imgHeight} sheet. */
    public static CellBounds cellBounds(final BaseFrame frame, final int imgWidth, final int imgHeight) {
        return cellBounds(frame.index, imgWidth, imgHeight);
    }

    /** Crop rectangle of a cell by row-major index. */
    public static CellBounds cellBounds(final int index, final int imgWidth, final int imgHeight) {
        return cellBounds(index, imgWidth, imgHeight, null);
    }

    /** Crop rectangle of a base pose, with an optional bounds override. */
    public static CellBounds cellBounds(final BaseFrame frame, final int imgWidth, final int imgHeight,
                                        final CellBoundsOverride override) {
        return cellBounds(frame.index, imgWidth, imgHeight, override);
    }

    /** Crop rectangle of a cell by row-major index, with an optional bounds override. */
    public static CellBounds cellBounds(final int index, final int imgWidth, final int imgHeight,
                                        final CellBoundsOverride override) {
        // The resolver returns {x, y, width, height} in that order, matching the CellBounds
        // constructor. Neither RESERVED_INDEX nor an out-of-range index is rejected here.
        final int[] box = CellBoundsResolver.resolve(index, COLUMNS, ROWS, imgWidth, imgHeight, override);
        return new CellBounds(box[0], box[1], box[2], box[3]);
    }
}
