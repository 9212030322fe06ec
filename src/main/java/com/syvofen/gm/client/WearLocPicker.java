package com.syvofen.gm.client;

import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.world.LegacyWearLoc;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker for the wear position: row 0 = carried (no slot), the following rows =
 * every legacy wearloc code that maps to an {@link EquipSlot}.
 */
final class WearLocPicker {
    /** Label for row 0 (carry the item). */
    static final String CARRIED_LABEL = "Carried (in inventory)";

    private WearLocPicker() {}

    /** The legacy wearloc codes that have an {@link EquipSlot}, ascending (enum order). */
    private static final int[] MAPPED_CODES = mappedCodes();

    /**
     * Codes are enum ordinals, taken in enum order. lines() turns each one back into a constant
     * with fromCode().
     */
    private static int[] mappedCodes() {
        List<Integer> codes = new ArrayList<>();
        for (LegacyWearLoc loc : LegacyWearLoc.values()) {
            if (loc.slot() != null) {
                codes.add(loc.ordinal());
            }
        }
        int[] out = new int[codes.size()];
        for (int i = 0; i < codes.size(); i++) {
            out[i] = codes.get(i);
        }
        return out;
    }

    /** Picker lines: row 0 = carried, rows 1..N = mapped wearlocs, last row = cancel. */
    static String[] lines() {
        List<String> out = new ArrayList<>();
        out.add(CARRIED_LABEL);
        for (int code : MAPPED_CODES) {
            LegacyWearLoc loc = LegacyWearLoc.fromCode(code);
            EquipSlot slot = loc.slot();
            out.add(loc.name() + " → " + slot.name());
        }
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    /**
     * Chosen row -> wearloc code: -1 for carried, a legacy code for a mapped row,
     * null for cancel or an out-of-range row.
     */
    static Integer wearLocForRow(int row) {
        if (row == 0) {
            // -1 cannot clash with a code, since ordinals start at 0.
            return -1;
        }
        int idx = row - 1;
        // For example, with 5 mapped codes, rows 1..5 return codes, while row 6 (cancel) and any
        // negative row fall through to null.
        if (idx >= 0 && idx < MAPPED_CODES.length) {
            return MAPPED_CODES[idx];
        }
        return null;
    }
}
