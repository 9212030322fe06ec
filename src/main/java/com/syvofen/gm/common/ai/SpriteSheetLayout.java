package com.syvofen.gm.common.ai;

/**
 * Names the cells of the sprite-sheet grid — which pose sits in which cell.
 *
 * Grid is 2 rows x 4 columns (left-to-right then top-to-bottom):
 *   Row 1: idle_front, idle_side, idle_back, attack
 *   Row 2: hit, block, dead, walk_side
 */
public final class SpriteSheetLayout {

    public static final int COLUMNS = 4;
    public static final int ROWS = 2;
    /**
     * 4 x 2 gives 8 cells; SheetLayoutPrompt writes these three values into the prompt text.
     */
    public static final int CELL_COUNT = COLUMNS * ROWS;

    public enum SpriteFrame {
        /**
         * The index is the row-major cell number described above. For example, WALK_SIDE at 7 sits
         * in the second row, fourth column.
         */
        IDLE_FRONT(0), IDLE_SIDE(1), IDLE_BACK(2), ATTACK(3),
        HIT(4), BLOCK(5), DEAD(6), WALK_SIDE(7);

        public final int index;

        SpriteFrame(int index) {
            this.index = index;
        }
    }

    /** Pixel rectangle of one cell in the sheet image. */
    public static final class CellBounds {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        /**
         * Package-private, so code outside this package gets instances only through cellBounds.
         */
        CellBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private SpriteSheetLayout() {
    }

    /** Bounds of a cell with no override. */
    public static CellBounds cellBounds(SpriteFrame frame, int imgWidth, int imgHeight) {
        return cellBounds(frame, imgWidth, imgHeight, null);
    }

    public static CellBounds cellBounds(int index, int imgWidth, int imgHeight) {
        return cellBounds(index, imgWidth, imgHeight, null);
    }

    /**
     * Delegates the cut math to {@link CellBoundsResolver#resolve}; {@code override} may be {@code null}.
     */
    public static CellBounds cellBounds(SpriteFrame frame, int imgWidth, int imgHeight,
                                        CellBoundsOverride override) {
        return cellBounds(frame.index, imgWidth, imgHeight, override);
    }

    /**
     * The index is passed on to CellBoundsResolver.resolve without a range check here.
     */
    public static CellBounds cellBounds(int index, int imgWidth, int imgHeight,
                                        CellBoundsOverride override) {
        // resolve returns {x, y, width, height}
        int[] b = CellBoundsResolver.resolve(index, COLUMNS, ROWS, imgWidth, imgHeight, override);
        return new CellBounds(b[0], b[1], b[2], b[3]);
    }
}
