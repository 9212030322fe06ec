package com.syvofen.gm.common.world;

/**
 * A single block of time in an NPC's daily routine: during in-game hours [startHour, endHour),
 * the NPC performs a given {@link NpcActivity}. A block with startHour == endHour is treated
 * as always active.
 */
public class ActivityScheduleEntry {
    public int startHour, endHour;
    public NpcActivity activity;
    /** Optional room for this block; null leaves the block without one. */
    public String roomId;

    public ActivityScheduleEntry() {
    }

    public ActivityScheduleEntry(int startHour, int endHour, NpcActivity activity) {
        this.startHour = startHour;
        this.endHour = endHour;
        this.activity = activity;
    }

    public ActivityScheduleEntry(int startHour, int endHour, NpcActivity activity, String roomId) {
        this.startHour = startHour;
        this.endHour = endHour;
        this.activity = activity;
        this.roomId = roomId;
    }

    /** True if {@code hour} falls inside this block, wrapping past midnight when startHour > endHour. */
    public boolean matches(int hour) {
        // Equal bounds match every hour, e.g. 5 to 5.
        if (startHour == endHour) return true;
        // A same-day block from 9 to 17 matches 9 through 16, but not 17.
        if (startHour < endHour) return hour >= startHour && hour < endHour;
        // The block wraps past midnight, so 22 to 6 matches 22, 23 and 0 through 5.
        return hour >= startHour || hour < endHour;
    }
}
