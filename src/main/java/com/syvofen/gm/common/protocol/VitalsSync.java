/*
 * Carries one snapshot of a character's vitals from server to client in public fields. The
 * constructors chain from shortest to longest, each filling the parameters it lacks with defaults
 * and passing on, until the nineteen-argument constructor assigns every value. Fields that no
 * constructor takes must be assigned after construction.
 */
package com.syvofen.gm.common.protocol;

/**
 * Server → client: the player's current HP / mana / move / gold / light and related status.
 */
public class VitalsSync {
    public static final String TYPE = "VITALS_SYNC";

    public String type = TYPE;
    public int hp, maxHp;
    public int mana, maxMana;
    public int move, maxMove;
    /** Whether this character is blessed. */
    public boolean blessed;
    /** Carried gold. */
    public long gold;
    /** True while the character has a lit light source. */
    public boolean litTorch;
    /** The name of whatever light is currently lit. */
    public String litItemName;
    /** Hours the lit light has left to burn. */
    public Integer litItemRemainingHours;
    /**
     * The nine-argument and shorter constructors set this to 1, with xp and xpForNextLevel both 0.
     */
    public int level;
    /** Total experience. */
    public long xp;
    public long xpForNextLevel;
    /** Hunger / thirst / fullness with their maximums; {@code fullnessCap} defaults to {@code maxFullness}. */
    public int hunger, maxHunger;
    public int thirst, maxThirst;
    public int fullness, maxFullness;
    public int fullnessCap;
    /**
     * No constructor sets these fields or litItemName and litItemRemainingHours, so they stay
     * false, null or 0 until assigned directly.
     */
    public boolean sneaking;
    public String movementStyle;
    /** True while resting. */
    public boolean resting;
    public int drunk, maxDrunk;

    /**
     * Leaves every number 0, every flag false and every string except type null.
     */
    public VitalsSync() {
    }

    /**
     * Passes blessed false, gold 0 and no lit light on to the next constructor.
     */
    public VitalsSync(int hp, int maxHp, int mana, int maxMana, int move, int maxMove) {
        this(hp, maxHp, mana, maxMana, move, maxMove, false, 0, false);
    }

    public VitalsSync(int hp, int maxHp, int mana, int maxMana, int move, int maxMove, boolean blessed, long gold) {
        this(hp, maxHp, mana, maxMana, move, maxMove, blessed, gold, false);
    }

    public VitalsSync(int hp, int maxHp, int mana, int maxMana, int move, int maxMove, boolean blessed, long gold, boolean litTorch) {
        // Starts the character at level 1 with 0 xp and 0 needed for the next level.
        this(hp, maxHp, mana, maxMana, move, maxMove, blessed, gold, litTorch, 1, 0, 0);
    }

    public VitalsSync(int hp, int maxHp, int mana, int maxMana, int move, int maxMove, boolean blessed, long gold, boolean litTorch,
                      int level, long xp, long xpForNextLevel) {
        // Zeroes hunger, thirst and fullness along with their maximums.
        this(hp, maxHp, mana, maxMana, move, maxMove, blessed, gold, litTorch, level, xp, xpForNextLevel, 0, 0, 0, 0, 0, 0);
    }

    public VitalsSync(int hp, int maxHp, int mana, int maxMana, int move, int maxMove, boolean blessed, long gold, boolean litTorch,
                      int level, long xp, long xpForNextLevel, int hunger, int maxHunger, int thirst, int maxThirst, int fullness, int maxFullness) {
        // Copies maxFullness into fullnessCap, so a maxFullness of 100 gives a cap of 100.
        this(hp, maxHp, mana, maxMana, move, maxMove, blessed, gold, litTorch, level, xp, xpForNextLevel,
                hunger, maxHunger, thirst, maxThirst, fullness, maxFullness, maxFullness);
    }

    /**
     * Every shorter constructor ends here; it assigns only the values passed in and leaves type at
     * TYPE.
     */
    public VitalsSync(int hp, int maxHp, int mana, int maxMana, int move, int maxMove, boolean blessed, long gold, boolean litTorch,
                      int level, long xp, long xpForNextLevel, int hunger, int maxHunger, int thirst, int maxThirst, int fullness, int maxFullness, int fullnessCap) {
        this.hp = hp; this.maxHp = maxHp; this.mana = mana; this.maxMana = maxMana;
        this.move = move; this.maxMove = maxMove; this.blessed = blessed;
        this.gold = gold; this.litTorch = litTorch;
        this.level = level; this.xp = xp; this.xpForNextLevel = xpForNextLevel;
        this.hunger = hunger; this.maxHunger = maxHunger;
        this.thirst = thirst; this.maxThirst = maxThirst;
        this.fullness = fullness; this.maxFullness = maxFullness; this.fullnessCap = fullnessCap;
    }
}
