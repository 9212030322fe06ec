package com.syvofen.gm.common.character;

public enum CharClass {
    // primeAttr, hpWeight, manaWeight, moveWeight, attackWeight, defenseWeight
    WARRIOR  (BaseStat.STR,   1.3, 0.0, 1.0, 1.2, 1.2),
    THIEF    (BaseStat.DEX,   0.9, 0.3, 1.3, 1.0, 0.9),
    RANGER   (BaseStat.ACCURACY,  1.0, 0.6, 1.2, 1.1, 1.0),
    MAGE     (BaseStat.INTEL, 0.6, 1.5, 0.9, 0.7, 0.7),
    CLERIC   (BaseStat.WIS,   0.8, 1.3, 0.9, 0.8, 0.9),
    PSI      (BaseStat.FOCUS, 0.7, 1.4, 0.9, 0.8, 0.8),
    BARBARIAN(BaseStat.CON,   1.4, 0.0, 1.1, 1.2, 1.0);

    /** The stat this class is built around (e.g. a warrior's prime is STR). */
    private final BaseStat primeAttribute;
    private final double hpWeight,    manaWeight;
    private final double moveWeight,  attackWeight, defenseWeight;

    CharClass(BaseStat primeAttribute, double hp, double mana, double move, double attack, double defense) {
        this.primeAttribute = primeAttribute;
        hpWeight = hp; manaWeight = mana; moveWeight = move;
        attackWeight = attack; defenseWeight = defense;
    }

    public BaseStat primeAttribute() { return primeAttribute; }

    public double hpWeight()      { return hpWeight; }
    public double manaWeight()    { return manaWeight; }
    public double moveWeight()    { return moveWeight; }
    public double attackWeight()  { return attackWeight; }
    public double defenseWeight() { return defenseWeight; }

    /** Whether this class uses mana at all — true for any positive mana weight. */
    public boolean usesMana() {
        // A zero mana weight, as for WARRIOR and BARBARIAN, makes this false.
        return manaWeight > 0;
    }
}
