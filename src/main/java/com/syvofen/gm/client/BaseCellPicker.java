package com.syvofen.gm.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the five symbolic base cells, offered as a pick list with a
 * trailing cancel line.
 */
final class BaseCellPicker {

    private BaseCellPicker() {}

    static final List<String> CELLS =
            List.of("front", "front-side", "side", "back-side", "back");

    static String[] lines() {
        List<String> out = new ArrayList<>(CELLS);
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    static String cellForRow(int row) {
        // A row's index is its position in CELLS. The cancel row (5) and any out-of-range row
        // return null.
        return row >= 0 && row < CELLS.size() ? CELLS.get(row) : null;
    }
}
