package com.syvofen.gm.common.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renders per-cell slice bounds as (and parses them back from) a space-separated text form — a
 * value isomorphic to {@link CellBoundsOverride}. Cells are row-major; a cell with no override
 * rides as the reserved {@value #GRID} token, so each index lands on the right cell.
 */
public final class CellBoundsSpec {

    /** The cell-bounds literal that means "this cell used the uniform grid". */
    public static final String GRID = "grid";

    /** Decimal places kept in the text form. */
    private static final int PLACES = 6;

    private CellBoundsSpec() {}

    /**
     * The text form for {@code cells} (row-major), one token per cell separated by spaces, or
     * {@code ""} when {@code cells} is empty.
     */
    public static String format(List<CellBoundsOverride.FractionalRect> cells) {
        StringBuilder out = new StringBuilder();
        for (CellBoundsOverride.FractionalRect r : cells) {
            // The space goes only between tokens. A null cell still emits GRID, so token positions
            // stay aligned with cell indexes.
            if (out.length() > 0) out.append(' ');
            out.append(r == null ? GRID : formatRect(r));
        }
        return out.toString();
    }

    /** One rect as {@code x,y,w,h} rounded to {@value #PLACES} places, width/height clipped to
     *  the frame edge so a dragged-off-the-right cell stays a valid rect. */
    public static String formatRect(CellBoundsOverride.FractionalRect r) {
        double x = round(r.x);
        double y = round(r.y);
        // Width is clipped against the already-rounded x so that x + w never exceeds 1 in the
        // text. For example, x 0.9 with width 0.2 writes w 0.1.
        double w = Math.min(round(r.width), round(1.0 - x));
        double h = Math.min(round(r.height), round(1.0 - y));
        return num(x) + "," + num(y) + "," + num(w) + "," + num(h);
    }

    /** Inverse of {@link #format}: parses tokens back to a cells list (row-major, {@code grid} ->
     *  {@code null}). Returns {@code null} when any token is malformed or out of range. */
    public static List<CellBoundsOverride.FractionalRect> parse(String[] tokens) {
        List<CellBoundsOverride.FractionalRect> cells = new ArrayList<>();
        for (String token : tokens) {
            // Any case of "grid" is accepted, though format always writes lowercase.
            if (GRID.equalsIgnoreCase(token)) {
                cells.add(null);
                continue;
            }
            CellBoundsOverride.FractionalRect r = parseRect(token);
            // One bad token rejects the whole list; no partial list is returned.
            if (r == null) return null;
            cells.add(r);
        }
        return cells;
    }

    /** One {@code x,y,w,h} token -> a valid rect, or {@code null} when malformed / out of range. */
    private static CellBoundsOverride.FractionalRect parseRect(String token) {
        // split drops trailing empty strings, so "0.1,0.2,0.3," yields three parts and is
        // rejected.
        String[] parts = token.split(",");
        if (parts.length != 4) return null;
        double[] v = new double[4];
        for (int i = 0; i < 4; i++) {
            try {
                v[i] = Double.parseDouble(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        CellBoundsOverride.FractionalRect r =
                new CellBoundsOverride.FractionalRect(v[0], v[1], v[2], v[3]);
        return r.isValid() ? r : null;
    }

    /** Pixel rect -> box-relative 0..1 fractions. */
    public static CellBoundsOverride.FractionalRect toFraction(int x, int y, int w, int h,
            int boxW, int boxH) {
        // Double division never throws: a zero box size yields Infinity or NaN fractions.
        return new CellBoundsOverride.FractionalRect(
                x / (double) boxW, y / (double) boxH, w / (double) boxW, h / (double) boxH);
    }

    private static double round(double v) {
        double f = Math.pow(10, PLACES);
        // This rounds to six places, with halves going up: 0.1234567 becomes 0.123457.
        return Math.round(v * f) / f;
    }

    private static String num(double v) {
        // Locale.ROOT forces '.' as the decimal mark. A comma there would split the x,y,w,h token
        // apart.
        return String.format(Locale.ROOT, "%." + PLACES + "f", v);
    }
}
