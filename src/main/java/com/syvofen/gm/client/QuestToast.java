package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.QuestSync;

/**
 * Detects quest objective progress and completion by diffing successive server quest syncs.
 */
final class QuestToast {

    static final float DURATION = 3f;

    private QuestToast() {
    }

    /**
     * Compares a prior quest snapshot to a new one. Returns a toast message when a quest first
     * becomes ready to turn in, or when an objective count newly increases; else null.
     */
    static String diff(QuestSync previous, QuestSync updated) {
        if (previous == null || updated == null) {
            return null;
        }
        for (QuestSync.Entry entry : updated.entries) {
            QuestSync.Entry before = findBySlug(previous, entry.slug);
            if (before == null) {
                continue;
            }
            if (!before.readyToTurnIn && entry.readyToTurnIn) {
                return entry.name + " ready to turn in!";
            }
            // Only objective indexes present in both snapshots are compared.
            int steps = Math.min(entry.counts.size(), before.counts.size());
            for (int i = 0; i < steps; i++) {
                if (entry.counts.get(i) > before.counts.get(i)) {
                    // Falls back to the quest name when no objective line exists. The target falls
                    // back to the current count, for example "Wolves (3/3)".
                    String line = i < entry.objectiveLines.size() ? entry.objectiveLines.get(i) : entry.name;
                    int target = i < entry.targets.size() ? entry.targets.get(i) : entry.counts.get(i);
                    return line + " (" + entry.counts.get(i) + "/" + target + ")";
                }
            }
        }
        return null;
    }

    private static QuestSync.Entry findBySlug(QuestSync sync, String slug) {
        if (slug == null) {
            return null;
        }
        for (QuestSync.Entry entry : sync.entries) {
            if (slug.equals(entry.slug)) {
                return entry;
            }
        }
        return null;
    }

    /** Advances the toast timer by {@code delta}, clamping at zero so expiry is detectable. */
    static float tick(float ttl, float delta) {
        // For example, a ttl of 0.5 with a delta of 0.8 returns 0, not -0.3.
        float next = ttl - delta;
        return next > 0f ? next : 0f;
    }
}
