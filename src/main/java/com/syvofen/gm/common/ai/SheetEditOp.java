package com.syvofen.gm.common.ai;

import java.util.ArrayList;
import java.util.List;

/** A pixel edit on a rendered sheet: either a {@code rekey} of key colours or an {@code erase} at given points. */
public class SheetEditOp {
    public static final String REKEY = "rekey";
    public static final String ERASE = "erase";

    /** Default colour radius for {@code erase}. */
    public static final int DEFAULT_ERASE_TOLERANCE = 32;

    public String op;
    public List<String> keyColors = new ArrayList<>();
    /**
     * Boxed, so rekey() may store null here; rekey() never sets the two fringe fields, which stay
     * null.
     */
    public Integer tolerance;
    public Integer fringeTolerance;
    public Integer fringeDilationPasses;
    public List<Point> points = new ArrayList<>();
    /** Colour radius for {@code erase}. */
    public int eraseTolerance = DEFAULT_ERASE_TOLERANCE;

    public static SheetEditOp rekey(List<String> keyColors, Integer tolerance) {
        SheetEditOp op = new SheetEditOp();
        op.op = REKEY;
        if (keyColors != null) {
            // A null list keeps the empty default; a given list is stored as is, not copied.
            op.keyColors = keyColors;
        }
        op.tolerance = tolerance;
        return op;
    }

    public static SheetEditOp erase(List<Point> points, int tolerance) {
        SheetEditOp op = new SheetEditOp();
        op.op = ERASE;
        if (points != null) {
            op.points = points;
        }
        // A primitive int, so erase() always replaces the default of 32 with the given tolerance.
        op.eraseTolerance = tolerance;
        return op;
    }

    public static final class Point {
        public int x;
        public int y;

        public Point() {
        }

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
