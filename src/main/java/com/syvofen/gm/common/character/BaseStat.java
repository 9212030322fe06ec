/*
 * Ties each of the fourteen base stats to a display label, an axis and one field of a Stats block,
 * so callers can read or write a stat by constant instead of naming the field. The constants are
 * listed in axis pairs, and get and set map each constant to the same field.
 */
package com.syvofen.gm.common.character;

/**
 * The base stats, paired two per {@link StatAxis}.
 */
public enum BaseStat {
    STR("Strength"), CON("Constitution"),
    SPEED("Speed"), ENDURANCE("Endurance"),
    DEX("Dexterity"), ACCURACY("Accuracy"),
    INTEL("Intellect"), WIS("Wisdom"),
    PERCEPTION("Perception"), FOCUS("Focus"),
    CHA("Charisma"), PERSONALITY("Personality"),
    LCK("Luck"), WILL("Will");

    /**
     * Human-readable name, for example "Wisdom" for WIS; it is separate from the constant name.
     */
    public final String label;

    BaseStat(String label) {
        this.label = label;
    }

    /** The axis this stat belongs to. */
    public StatAxis axis() {
        // This switch expression has no default, so adding a constant without a case here stops
        // compilation.
        return switch (this) {
            case STR, CON -> StatAxis.FORCE;
            case SPEED, ENDURANCE -> StatAxis.ATHLETICS;
            case DEX, ACCURACY -> StatAxis.PRECISION;
            case INTEL, WIS -> StatAxis.COGNITION;
            case PERCEPTION, FOCUS -> StatAxis.AWARENESS;
            case CHA, PERSONALITY -> StatAxis.PRESENCE;
            case LCK, WILL -> StatAxis.FATE;
        };
    }

    /** Reads this stat off a Stats block. */
    public int get(Stats stats) {
        // Must stay in step with set: ACCURACY reads stats.accuracy here and writes that same
        // field below.
        return switch (this) {
            case STR -> stats.strength;
            case CON -> stats.constitution;
            case SPEED -> stats.speed;
            case ENDURANCE -> stats.endurance;
            case DEX -> stats.dexterity;
            case ACCURACY -> stats.accuracy;
            case INTEL -> stats.intellect;
            case WIS -> stats.wisdom;
            case PERCEPTION -> stats.perception;
            case FOCUS -> stats.focus;
            case CHA -> stats.charisma;
            case PERSONALITY -> stats.personality;
            case LCK -> stats.luck;
            case WILL -> stats.will;
        };
    }

    /** Writes this stat onto a Stats block. */
    public void set(Stats stats, int value) {
        // This is a switch statement, not an expression, so the compiler does not require a case
        // for every constant; a constant with no case would write nothing.
        switch (this) {
            case STR -> stats.strength = value;
            case CON -> stats.constitution = value;
            case SPEED -> stats.speed = value;
            case ENDURANCE -> stats.endurance = value;
            case DEX -> stats.dexterity = value;
            case ACCURACY -> stats.accuracy = value;
            case INTEL -> stats.intellect = value;
            case WIS -> stats.wisdom = value;
            case PERCEPTION -> stats.perception = value;
            case FOCUS -> stats.focus = value;
            case CHA -> stats.charisma = value;
            case PERSONALITY -> stats.personality = value;
            case LCK -> stats.luck = value;
            case WILL -> stats.will = value;
        }
    }
}
