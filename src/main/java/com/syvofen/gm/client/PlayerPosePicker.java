package com.syvofen.gm.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure helpers for the player-character pose menu (combat set + activity poses).
 */
final class PlayerPosePicker {

    static final String COMBAT_SET_LABEL = "Combat set (attack, block, hit)";

    private PlayerPosePicker() {
    }

    /** Menu rows: [combat set], then each activity, then [Esc] Cancel. */
    static String[] lines() {
        List<String> out = new ArrayList<>();
        out.add(COMBAT_SET_LABEL);
        out.addAll(ActivityPosePicker.ACTIVITIES);
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    /**
     * @param row 0 = combat set, 1..n = activity poses
     * @return activity id, empty string for combat set, or {@code null} if not an action row
     */
    static String activityForRow(int row) {
        // Row 0 returns an empty string rather than null so callers can tell the combat set apart
        // from a row with no action.
        if (row == 0) {
            return "";
        }
        // With n activities, rows 1..n map to activities; row n+1 (Cancel) and negative rows map
        // to null.
        int idx = row - 1;
        return idx >= 0 && idx < ActivityPosePicker.ACTIVITIES.size()
            ? ActivityPosePicker.ACTIVITIES.get(idx)
            : null;
    }
}
