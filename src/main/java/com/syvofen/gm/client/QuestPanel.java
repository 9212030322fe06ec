/*
 * Turns a quest offer sync into numbered dialog rows, one per line with its state text, followed
 * by a "[Esc] Close" row, and maps a row back to an accept or turn-in action. The row passed to
 * actionFor is a zero-based index into sync.lines, so the row printed as "[1]" is row 0.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.QuestOfferSync;

import java.util.ArrayList;
import java.util.List;

/** Builds quest dialog lines from server quest offer sync. */
final class QuestPanel {

    /**
     * Pairs the action chosen for a row with the slug of that row's quest.
     */
    static final class RowAction {
        final Action action;
        final String slug;

        RowAction(Action action, String slug) {
            this.action = action;
            this.slug = slug;
        }
    }

    enum Action {
        ACCEPT,
        TURN_IN
    }

    private QuestPanel() {
    }

    static String[] lines(QuestOfferSync sync) {
        List<String> out = new ArrayList<>();
        // With no lines the dialog shows one notice above the close row, and actionFor then
        // returns null for every row.
        if (sync.lines.isEmpty()) {
            out.add("No quests available.");
        } else {
            int n = 1;
            for (QuestOfferSync.Line line : sync.lines) {
                out.add("[" + n + "] " + line.name + " - " + stateText(line.state));
                n++;
            }
        }
        out.add("[Esc] Close");
        return out.toArray(new String[0]);
    }

    /** Returns the action for a visible row, or null for non-actionable rows. */
    static RowAction actionFor(QuestOfferSync sync, int row) {
        // Out-of-range rows return null, including the close row at index lines.size().
        if (row < 0 || row >= sync.lines.size()) {
            return null;
        }
        QuestOfferSync.Line line = sync.lines.get(row);
        switch (line.state) {
            case OFFER:
                return new RowAction(Action.ACCEPT, line.slug);
            case READY_TO_TURN_IN:
                return new RowAction(Action.TURN_IN, line.slug);
            // In-progress quests and any other state have no row action.
            default:
                return null;
        }
    }

    private static String stateText(QuestOfferSync.State state) {
        switch (state) {
            case OFFER:
                return "Available";
            case READY_TO_TURN_IN:
                return "Ready to turn in";
            case IN_PROGRESS:
                return "In Progress";
            default:
                // Any state other than the three handled here throws, so a new state must get a
                // label here before it reaches this method.
                throw new IllegalArgumentException("Unknown quest state: " + state);
        }
    }
}
