/*
 * Flattens a quest sync into journal lines: each quest name, followed by its objectives indented
 * two spaces with count/target progress. Every line of a quest carries that quest's ready flag. A
 * null or empty sync yields the single line "No active quests.".
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.QuestSync;

import java.util.ArrayList;
import java.util.List;

/** Builds quest journal lines from server quest sync. */
final class QuestJournalPanel {

    /** One display row; {@code ready} when the row's quest is ready to turn in. */
    static final class Line {
        final String text;
        final boolean ready;

        Line(String text, boolean ready) {
            this.text = text;
            this.ready = ready;
        }
    }

    private QuestJournalPanel() {
    }

    static List<Line> lines(QuestSync sync) {
        List<Line> out = new ArrayList<>();
        if (sync == null || sync.entries.isEmpty()) {
            out.add(new Line("No active quests.", false));
            return out;
        }
        for (QuestSync.Entry entry : sync.entries) {
            out.add(new Line(entry.name, entry.readyToTurnIn));
            for (int i = 0; i < entry.objectiveLines.size(); i++) {
                // A missing count or target shows as 0; for example, objective "Slay wolves" with
                // counts [3] and no targets gives "  Slay wolves 3/0".
                int count = i < entry.counts.size() ? entry.counts.get(i) : 0;
                int target = i < entry.targets.size() ? entry.targets.get(i) : 0;
                out.add(new Line("  " + entry.objectiveLines.get(i) + " " + count + "/" + target,
                    entry.readyToTurnIn));
            }
        }
        return out;
    }
}
