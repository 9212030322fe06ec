package com.syvofen.gm.common.character;

/**
 * One of the seven core stat axes (Force, Athletics, Precision, Cognition,
 * Awareness, Presence, Fate), each an average of two base attributes.
 */
public enum StatAxis {
    FORCE      ("Force",      BaseStat.STR,         BaseStat.CON),
    ATHLETICS  ("Athletics",  BaseStat.SPEED,       BaseStat.ENDURANCE),
    PRECISION  ("Precision",  BaseStat.DEX,         BaseStat.ACCURACY),
    COGNITION  ("Cognition",  BaseStat.INTEL,       BaseStat.WIS),
    AWARENESS  ("Awareness",  BaseStat.PERCEPTION,  BaseStat.FOCUS),
    PRESENCE   ("Presence",   BaseStat.CHA,         BaseStat.PERSONALITY),
    FATE       ("Fate",       BaseStat.LCK,         BaseStat.WILL);

    /** Display label ("Force"). */
    public final String label;
    /**
     * The two base stats averaged into this axis.
     */
    public final BaseStat first;
    public final BaseStat second;

    StatAxis(String label, BaseStat first, BaseStat second) {
        this.label = label;
        this.first = first;
        this.second = second;
    }

    /** This axis's score for a character, as an average of its two base stats. */
    public int score(Stats s) {
        // Float average with Math.round, so halves round up: 13 and 14 give 13.5, then 14.
        return Math.round((first.get(s) + second.get(s)) / 2f);
    }

    /**
     * This axis's score derived from a populated base-stat array indexed by
     * {@link BaseStat#ordinal()}, such as {@link StatEngine#effectiveAttributes}.
     */
    public int score(int[] attrs) {
        // The array must be indexed by BaseStat ordinal and hold every stat. Rounding matches the
        // Stats overload.
        return Math.round((attrs[first.ordinal()] + attrs[second.ordinal()]) / 2f);
    }
}
