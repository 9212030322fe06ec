package com.syvofen.gm.common.world;

/**
 * A world's day/night calendar: a {@code dayMillis} period anchored at
 * {@code epochMillis}. The fraction of a day elapsed derives
 * dawn/day/dusk/night and a continuous sunlight intensity.
 *
 * <p>Intensity is zero at night, ramps up smoothly at dawn, is full by day,
 * and ramps down smoothly at dusk. Fractions: night {@code [0,.2)}, dawn
 * {@code [.2,.3)}, day {@code [.3,.7)}, dusk {@code [.7,.8)}, night
 * {@code [.8,1)}.
 */
public final class WorldClock {

    /** Discrete sky phase. */
    public enum Phase { NIGHT, DAWN, DAY, DUSK }

    /** Default day length: 30 real minutes. */
    public static final long DEFAULT_DAY_MILLIS = 30L * 60_000L;

    private final long epochMillis;
    private final long dayMillis;

    public WorldClock(long epochMillis, long dayMillis) {
        this.epochMillis = epochMillis;
        // A zero or negative day length falls back to the default, which also keeps floorMod in
        // dayFraction from dividing by zero.
        this.dayMillis = dayMillis > 0 ? dayMillis : DEFAULT_DAY_MILLIS;
    }

    /** A default clock anchored at the epoch with a {@link #DEFAULT_DAY_MILLIS} day. */
    public static WorldClock defaults() {
        return new WorldClock(0L, DEFAULT_DAY_MILLIS);
    }

    public long epochMillis() {
        return epochMillis;
    }

    public long dayMillis() {
        return dayMillis;
    }

    /** Fraction of the day elapsed at {@code nowMillis}, in {@code [0, 1)}. */
    public double dayFraction(long nowMillis) {
        // floorMod stays in [0, dayMillis) even before the epoch. For example, epoch 0, day
        // 1800000 and now -60000 give 1740000, a fraction of about 0.967.
        long into = Math.floorMod(nowMillis - epochMillis, dayMillis);
        return (double) into / (double) dayMillis;
    }

    /** Continuous sunlight intensity in {@code [0, 1]} at {@code nowMillis}. */
    public double sunIntensity(long nowMillis) {
        double f = dayFraction(nowMillis);
        if (f < 0.20 || f >= 0.80) return 0.0;                 // night
        // For example, f = 0.25 gives t = 0.5 and an intensity of 0.5. At f = 0.30 the day branch
        // returns 1.0, which equals smoothstep(1), so the curve has no jump.
        if (f < 0.30) return smoothstep((f - 0.20) / 0.10);    // dawn ramp up
        if (f < 0.70) return 1.0;                              // day
        // This mirrors the dawn ramp: f = 0.75 gives 0.5, and f = 0.80 reaches 0 just as night
        // begins.
        return smoothstep((0.80 - f) / 0.10);                  // dusk ramp down
    }

    /** Integer hour of day, {@code 0..23}, at {@code nowMillis}. */
    public int hour(long nowMillis) {
        double f = dayFraction(nowMillis);
        // For example, f = 0.5 gives hour 12. The modulo keeps the result within 0..23 even if the
        // product comes out at exactly 24.
        return ((int) (f * 24.0)) % 24;
    }

    /** Discrete {@link Phase} at {@code nowMillis}. */
    public Phase phase(long nowMillis) {
        double f = dayFraction(nowMillis);
        // These thresholds must match sunIntensity so that phase and light level agree.
        if (f < 0.20 || f >= 0.80) return Phase.NIGHT;
        if (f < 0.30) return Phase.DAWN;
        if (f < 0.70) return Phase.DAY;
        return Phase.DUSK;
    }

    /** Clamped cubic smoothstep on {@code t} in {@code [0,1]}. */
    private static double smoothstep(double t) {
        // The clamp lets callers pass a t slightly outside [0,1] without overshooting.
        double c = t < 0 ? 0 : (t > 1 ? 1 : t);
        return c * c * (3 - 2 * c);
    }
}
