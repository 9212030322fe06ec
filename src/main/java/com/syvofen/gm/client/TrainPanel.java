package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.TrainListSync;

import java.util.ArrayList;
import java.util.List;

/** The trainer's stat-raise list: the display lines and, per row, which attribute the row may
 *  raise. Row 0 is the gold header, row 1 the first "== axis ==" header, row 2 the first
 *  attribute. */
final class TrainPanel {
    /** What one row exposes: the attribute it raises. */
    static final class RowAction {
        final String attribute;
        RowAction(String attribute) { this.attribute = attribute; }
    }

    private TrainPanel() {}

    /** The panel body: gold header, axis headers (emitted once per axis run), one row per
     *  attribute (rows at the cap show "(max)" instead of the cost), and the close footer line. */
    static String[] lines(TrainListSync sync, long gold) {
        List<String> out = new ArrayList<>();
        out.add("Your gold: " + gold);
        String axis = null;
        for (TrainListSync.Line l : sync.attributes) {
            // A header is added whenever the axis differs from the previous line. Attributes of
            // one axis must be contiguous, or the header repeats.
            if (!l.axis.equals(axis)) {
                axis = l.axis;
                out.add("== " + axis + " ==");
            }
            out.add(l.atCap ? "  " + l.label + ": " + l.value + " (max)"
                : "  " + l.label + ": " + l.value + " — " + l.cost + "g");
        }
        out.add("[Esc] Close");
        return out.toArray(new String[0]);
    }

    /** What a row click does: a raise on attribute rows that are not at the cap; null on every
     *  other row. */
    static RowAction actionFor(TrainListSync sync, int row) {
        // The row numbering must match lines() exactly. With two axes of one attribute each: row 0
        // is gold, 1 header, 2 attribute, 3 header, 4 attribute.
        int r = 1; // row 0 is the gold header
        String axis = null;
        for (TrainListSync.Line l : sync.attributes) {
            if (!l.axis.equals(axis)) {
                axis = l.axis;
                if (row == r) return null; // an axis header row
                r++;
            }
            if (row == r) return l.atCap ? null : new RowAction(l.attribute);
            r++;
        }
        // Rows past the list, including the close footer, have no action.
        return null;
    }
}
