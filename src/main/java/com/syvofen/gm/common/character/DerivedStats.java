package com.syvofen.gm.common.character;

/**
 * Vitals and combat values computed from stats: max pools, their regen rates, attack,
 * damage, defense and per-axis save modifiers.
 */
public class DerivedStats {
    public int maxHp;
    public int maxMana;
    public int maxMove;
    public int attack;
    public int damage;
    public int defense;
    /** hp regained per regen tick */
    public int hpRegen;
    /** mana regained per regen tick */
    public int manaRegen;
    /** move regained per regen tick */
    public int moveRegen;
    /** Per-axis save modifiers, index-aligned with StatAxis. */
    public int[] saveMods = new int[StatAxis.values().length];

    public DerivedStats() {
    }

    public DerivedStats(int maxHp, int maxMana, int maxMove, int attack, int damage, int defense,
                        int hpRegen, int manaRegen, int moveRegen) {
        // This form starts every save modifier at zero.
        this(maxHp, maxMana, maxMove, attack, damage, defense, hpRegen, manaRegen, moveRegen,
                new int[StatAxis.values().length]);
    }

    public DerivedStats(int maxHp, int maxMana, int maxMove, int attack, int damage, int defense,
                        int hpRegen, int manaRegen, int moveRegen, int[] saveMods) {
        this.maxHp = maxHp;
        this.maxMana = maxMana;
        this.maxMove = maxMove;
        this.attack = attack;
        this.damage = damage;
        this.defense = defense;
        this.hpRegen = hpRegen;
        this.manaRegen = manaRegen;
        this.moveRegen = moveRegen;
        // The array is kept as passed, not copied. If it is shorter than StatAxis.values(),
        // saveMod throws ArrayIndexOutOfBoundsException.
        this.saveMods = saveMods;
    }

    /** The save modifier for an axis. */
    public int saveMod(StatAxis axis) {
        return saveMods[axis.ordinal()];
    }
}
