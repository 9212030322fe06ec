package com.syvofen.gm.client;

import java.util.List;

/** Pure selection-move helper for picker rows. */
final class PickerListNav {
    private PickerListNav() {}

    /** Move to the previous ({@code delta=-1}) or next ({@code delta=1}) row id by
     *  position in {@code ids}, clamped to the list edges. If nothing is selected,
     *  the first row is chosen; an empty list yields null. */
    static String moveSelection(List<String> ids, String currentId, int delta) {
        // A null ids list throws NullPointerException.
        if (ids.isEmpty()) return null;
        // An id not in the list counts as no selection, so the first row is chosen whatever the
        // delta.
        int current = currentId == null ? -1 : ids.indexOf(currentId);
        if (current < 0) return ids.get(0);
        // Clamps at the ends rather than wrapping, unlike PanelMetrics.moveMenuIndex; a larger
        // delta is clamped too.
        int next = Math.max(0, Math.min(ids.size() - 1, current + delta));
        return ids.get(next);
    }
}
