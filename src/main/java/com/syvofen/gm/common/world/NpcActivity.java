package com.syvofen.gm.common.world;

/**
 * Activity an {@link ActivityScheduleEntry} assigns to an NPC for its time
 * window. {@code NONE} marks an entry with no activity.
 */
public enum NpcActivity {
    /**
     * NONE is left out of exported schedules, the same as a null activity.
     */
    NONE,
    SLEEP,
    SIT,
    WORK,
    DRINK
}
