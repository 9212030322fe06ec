package com.syvofen.gm.common.combat;

/**
 * Outcome of one saving d20 against a fixed DC: natural 1 never passes and
 * natural 20 always passes.
 */
public class SaveResult {
    /** The natural d20 roll. */
    public final int roll;

    /** The save modifier added to the roll. */
    public final int mod;

    /** The fixed DC the total was checked against. */
    public final int dc;

    /** True on a natural 20, or when {@code roll + mod >= dc} on any roll but a natural 1. */
    public final boolean success;

    /**
     * Values are stored as given; success is supplied by the caller and is not recomputed from
     * roll, mod and dc.
     */
    public SaveResult(int roll, int mod, int dc, boolean success) {
        this.roll = roll;
        this.mod = mod;
        this.dc = dc;
        this.success = success;
    }

}
