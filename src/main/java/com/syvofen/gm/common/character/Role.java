package com.syvofen.gm.common.character;

/**
 * Combat role, which biases a class's coefficients (hp/mana/move/attack/defense).
 * {@link #HYBRID} (all 1.0) is the neutral default.
 */
public enum Role {
    /**
     * Columns are hp, mana, move, attack, defense. StatEngine multiplies these by the class
     * weight, so a class mana weight of 1.0 gives 1.3 under CASTER and 0.5 under MELEE.
     */
    MELEE    (1.15, 0.50, 1.00, 1.10, 1.10),
    SKIRMISHER(0.95, 1.00, 1.20, 1.05, 0.95),
    CASTER   (0.85, 1.30, 1.00, 0.85, 0.90),
    HYBRID   (1.00, 1.00, 1.00, 1.00, 1.00);

    private final double hpWeight;
    private final double manaWeight;
    private final double moveWeight;
    private final double attackWeight;
    private final double defenseWeight;

    Role(double hp, double mana, double move, double attack, double defense) {
        this.hpWeight = hp;
        this.manaWeight = mana;
        this.moveWeight = move;
        this.attackWeight = attack;
        this.defenseWeight = defense;
    }

    public double hpWeight() {
        return hpWeight;
    }

    public double manaWeight() {
        return manaWeight;
    }

    public double moveWeight() {
        return moveWeight;
    }

    public double attackWeight() {
        return attackWeight;
    }

    public double defenseWeight() {
        return defenseWeight;
    }

    /**
     * The default role for a class: warriors/barbarians fight front-line (melee),
     * thieves move and strike (skirmisher), mages/psis focus mana (caster);
     * other classes default to hybrid.
     */
    public static Role forClass(CharClass cls) {
        // Any class not named here, including ones added later, falls to HYBRID. A null class
        // throws NullPointerException from the switch.
        switch (cls) {
            case WARRIOR:
            case BARBARIAN:
                return MELEE;
            case THIEF:
                return SKIRMISHER;
            case MAGE:
            case PSI:
                return CASTER;
            default:
                return HYBRID;
        }
    }
}
