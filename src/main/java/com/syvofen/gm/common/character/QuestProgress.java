package com.syvofen.gm.common.character;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-character progress on one quest.
 */
public class QuestProgress {

    /** Whether the quest is still underway or has been completed. */
    public enum Status { ACTIVE, COMPLETED }

    /**
     * New progress starts ACTIVE. Completions is a separate counter, so one record can count the
     * quest being finished repeatedly.
     */
    public Status status = Status.ACTIVE;

    /** Counted progress per step, indexed by step position. */
    public List<Integer> stepCounts = new ArrayList<>();

    /** How many times the quest has been completed. */
    public int completions;
}
