package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Server &rarr; client: the character's quest log. The client's side panel simply
 * mirrors this &mdash; it owns no progress of its own.
 */
public class QuestSync {
    public static final String TYPE = "QUEST_SYNC";
    public String type = TYPE;
    public List<Entry> entries = new ArrayList<>();

    public QuestSync() {}

    /**
     * Keeps the caller's list as given, so passing null replaces the empty default.
     */
    public QuestSync(List<Entry> entries) {
        this.entries = entries;
    }

    /** One quest line: its name and a render-ready line per stage it drives. */
    public static class Entry {
        public String slug;
        /** Display name. */
        public String name;
        /** Render-ready objective text, one per stage the quest drives. */
        public List<String> objectiveLines = new ArrayList<>();
        /**
         * Live counts parallel to {@link #objectiveLines}, and the
         * {@link #targets} each must reach &mdash; so the panel can draw progress.
         */
        public List<Integer> counts = new ArrayList<>();
        /**
         * Index i of counts and targets belongs to objectiveLines index i. The three lists must be
         * filled together and kept the same length.
         */
        public List<Integer> targets = new ArrayList<>();
        /** Whether every stage of this quest is met, as decided by the server. */
        public boolean readyToTurnIn;
    }
}
