package com.syvofen.gm.common.character;

/**
 * Character race. Each race carries signed attribute modifiers applied on top of
 * the baseline.
 */
public enum Race {
    //          STR CON SPD END DEX ACC INT WIS PER FOCUS CHA PERS LCK WILL
    HUMAN    (  0,  0,  0,   0,  0,  0,  0, 0, 0, 0,  0, 0, 0, 0),
    /**
     * Rows follow the column header order, which is not BaseStat ordinal order. The constructor
     * places each argument by name.
     */
    ELF      ( -1, -1,  1,  -1,  1,  1,  1, 0, 1, 0,  0,-1, 0, 0),
    DWARF    (  1,  1, -1,   2, -1,  0, -1, 0, 0, 0, -1,-1, 0, 1),
    HALFLING ( -1,  0,  1,  -1,  2,  1,  0, 0, 0,-1,  0, 1, 1,-1),
    HALF_ELF (  0,  0,  0,   0,  0,  0,  1, 0, 1, 0,  1, 1,-1,-1),
    GNOME    ( -1, -1, -1,   0,  0,  0,  2, 1, 0, 2,  0, 0, 0, 0);

    /**
     * Sized to every BaseStat, so any stat the constructor does not assign stays 0.
     */
    private final int[] attributeMods = new int[BaseStat.values().length];

    Race(int str, int con, int spd, int end, int dex, int acc, int intel,
            int wis, int per, int focus, int cha, int pers, int lck, int will) {
        attributeMods[BaseStat.STR.ordinal()] = str;
        attributeMods[BaseStat.CON.ordinal()] = con;
        attributeMods[BaseStat.SPEED.ordinal()] = spd;
        attributeMods[BaseStat.ENDURANCE.ordinal()] = end;
        attributeMods[BaseStat.DEX.ordinal()] = dex;
        attributeMods[BaseStat.ACCURACY.ordinal()] = acc;
        attributeMods[BaseStat.INTEL.ordinal()] = intel;
        attributeMods[BaseStat.WIS.ordinal()] = wis;
        attributeMods[BaseStat.PERCEPTION.ordinal()] = per;
        attributeMods[BaseStat.FOCUS.ordinal()] = focus;
        attributeMods[BaseStat.CHA.ordinal()] = cha;
        attributeMods[BaseStat.PERSONALITY.ordinal()] = pers;
        attributeMods[BaseStat.LCK.ordinal()] = lck;
        attributeMods[BaseStat.WILL.ordinal()] = will;
    }

    /** Copy of the per-attribute signed modifiers, indexed by {@link BaseStat#ordinal()}. */
    public int[] attributeMods() {
        // StatEngine adds to the returned array in place. Cloning keeps that from changing the
        // shared enum constant.
        return attributeMods.clone();
    }
}
