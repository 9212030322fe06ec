package com.syvofen.gm.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Row layout for the activity-pose picker: one row per fixed activity
 * ({@code attack, block, cast, hit, die}) — a row whose activity already has a
 * generated asset is annotated "(regenerate)", one without is "(new)" — plus a
 * trailing "[Esc] Cancel", and the mapping of a pressed row back to its
 * activity id. Pure functions of the activity-asset map alone.
 */
final class ActivityPosePicker {

    private ActivityPosePicker() {}

    /** The fixed activity set, in menu order. */
    static final List<String> ACTIVITIES = List.of("attack", "block", "cast", "hit", "die");

    /**
     * The row labels, in menu order: each activity, annotated "(regenerate)"
     * when {@code activityAssets} already has an entry for it, "(new)"
     * otherwise, then a trailing "[Esc] Cancel". Pure.
     */
    static String[] lines(Map<String, String> activityAssets) {
        List<String> out = new ArrayList<>();
        for (String key : ACTIVITIES) {
            // A null map is treated as empty, so every row reads "(new)".
            boolean exists = activityAssets != null && activityAssets.containsKey(key);
            out.add(key + (exists ? "  (regenerate)" : "  (new)"));
        }
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    /** The activity id a {@link #lines} menu press maps to, or null for
     *  Cancel/out-of-range. Pure — same mapping as the row order above. */
    static String activityForRow(int row) {
        // The row index equals the list index because lines() puts no header before the
        // activities. The Cancel row sits at ACTIVITIES.size() and maps to null, as does any other
        // row outside the list.
        return (row < 0 || row >= ACTIVITIES.size()) ? null : ACTIVITIES.get(row);
    }
}
