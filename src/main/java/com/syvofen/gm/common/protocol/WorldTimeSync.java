package com.syvofen.gm.common.protocol;

/**
 * Server → client: the current in-game time, as the clock's {@link #epochMillis} and the
 * {@link #dayMillis} day length.
 */
public class WorldTimeSync {
    public static final String TYPE = "WORLD_TIME_SYNC";

    public String type = TYPE;
    public long epochMillis;
    public long dayMillis;

    public WorldTimeSync() {
    }

    /**
     * Takes the clock reading first and the day length second, both in milliseconds.
     */
    public WorldTimeSync(long epochMillis, long dayMillis) {
        this.epochMillis = epochMillis;
        this.dayMillis = dayMillis;
    }
}
