package com.syvofen.gm.common.character;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A character's primary stats, from which {@link StatEngine#derive(Character)}
 * computes the combat-ready outputs.
 */
public class Stats {

    // The seven original primary stats keep their short JSON names. The
    // remaining attributes have no @JsonProperty, so they serialize under
    // their field name.
    @JsonProperty("str")
    public int strength = StatEngine.ATTRIBUTE_BASELINE;
    /**
     * Jackson reads and writes these under the quoted names. Changing a name stops stored JSON
     * under the old key from mapping to the field.
     */
    @JsonProperty("intel")
    public int intellect = StatEngine.ATTRIBUTE_BASELINE;
    @JsonProperty("wis")
    public int wisdom = StatEngine.ATTRIBUTE_BASELINE;
    @JsonProperty("dex")
    public int dexterity = StatEngine.ATTRIBUTE_BASELINE;
    @JsonProperty("con")
    public int constitution = StatEngine.ATTRIBUTE_BASELINE;
    @JsonProperty("cha")
    public int charisma = StatEngine.ATTRIBUTE_BASELINE;
    @JsonProperty("lck")
    public int luck = StatEngine.ATTRIBUTE_BASELINE;

    /**
     * Serialized under the field name itself, so renaming the field changes the JSON key.
     */
    public int speed = StatEngine.ATTRIBUTE_BASELINE;
    public int endurance = StatEngine.ATTRIBUTE_BASELINE;
    public int accuracy = StatEngine.ATTRIBUTE_BASELINE;
    public int perception = StatEngine.ATTRIBUTE_BASELINE;
    public int focus = StatEngine.ATTRIBUTE_BASELINE;
    public int personality = StatEngine.ATTRIBUTE_BASELINE;
    public int will = StatEngine.ATTRIBUTE_BASELINE;

    /**
     * Jackson can build through this constructor. Keys absent from the JSON leave those stats at
     * the baseline.
     */
    public Stats() {
    }

    /** The seven original primary stats; the other attributes default to {@link StatEngine#ATTRIBUTE_BASELINE}. */
    public Stats(int str, int intel, int wis, int dex, int con, int cha, int lck) {
        this.strength = str;
        this.intellect = intel;
        this.wisdom = wis;
        this.dexterity = dex;
        this.constitution = con;
        this.charisma = cha;
        this.luck = lck;
    }

    /** All fourteen stats explicitly: the seven original first, then the other attributes. */
    public Stats(int str, int intel, int wis, int dex, int con, int cha, int lck,
                 int spd, int end, int acc, int per, int foc, int pers, int wil) {
        // Argument order is the seven original stats, then spd, end, acc, per, foc, pers, wil.
        // This differs from both the Race column order and the field order.
        this(str, intel, wis, dex, con, cha, lck);
        this.speed = spd;
        this.endurance = end;
        this.accuracy = acc;
        this.perception = per;
        this.focus = foc;
        this.personality = pers;
        this.will = wil;
    }
}
