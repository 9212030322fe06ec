package com.syvofen.gm.client;

/**
 * The transient "LEVEL N!" splash that fires when a sync first shows a higher level than
 * the last one seen. All pieces of the trigger are pure functions.
 */
final class LevelUpBanner {

    /** how long the banner floats before it fades — long enough to take in */
    static final float DURATION = 3.0f;

    private LevelUpBanner() { }

    /**
     * True when {@code newLevel} is a rise over {@code previousLevel}. A non-positive
     * previous level means "not tracked yet", so the first sync after it rebaselines
     * instead of announcing a level nobody earned this session.
     */
    static boolean triggered(int previousLevel, int newLevel) {
        // Example: 5 then 6 triggers; 0 then 6 does not; a drop in level never triggers.
        return previousLevel > 0 && newLevel > previousLevel;
    }

    /** The banner line, e.g. "LEVEL 6!". */
    static String text(int level) {
        return "LEVEL " + level + "!";
    }

    /** One fade frame: the remaining time, floored at zero. */
    static float tick(float ttl, float delta) {
        float next = ttl - delta;
        // Floors at exactly 0, so tick(0.1, 0.25) returns 0 and a banner never has negative time
        // left.
        return next > 0 ? next : 0;
    }
}
