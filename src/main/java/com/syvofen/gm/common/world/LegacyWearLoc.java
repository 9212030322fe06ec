package com.syvofen.gm.common.world;

import com.syvofen.gm.common.character.EquipSlot;

/**
 * {@code WEAR_*} equipment locations; the declaration order is the numeric code.
 *
 * <p>Eighteen map onto an {@link EquipSlot}; {@link #FLOAT}, {@link #EARS} and
 * {@link #EYES} have no slot.
 */
public enum LegacyWearLoc {
    /**
     * Code 0 maps to HOLD, as does code 17, so a slot does not map back to one location.
     */
    LIGHT(EquipSlot.HOLD),
    FINGER_L(EquipSlot.FINGER_1),
    FINGER_R(EquipSlot.FINGER_2),
    NECK_1(EquipSlot.NECK_1),
    NECK_2(EquipSlot.NECK_2),
    BODY(EquipSlot.BODY),
    HEAD(EquipSlot.HEAD),
    LEGS(EquipSlot.LEGS),
    FEET(EquipSlot.FEET),
    HANDS(EquipSlot.HANDS),
    ARMS(EquipSlot.ARMS),
    SHIELD(EquipSlot.SHIELD),
    ABOUT(EquipSlot.ABOUT),
    WAIST(EquipSlot.WAIST),
    WRIST_L(EquipSlot.WRIST_1),
    WRIST_R(EquipSlot.WRIST_2),
    WIELD(EquipSlot.WIELD),
    HOLD(EquipSlot.HOLD),
    /**
     * Codes 18 to 20 have no slot, so slotForCode returns null for them, just as it does for codes
     * outside 0 to 20.
     */
    FLOAT(null),
    EARS(null),
    EYES(null);

    private final EquipSlot slot;

    LegacyWearLoc(EquipSlot slot) {
        this.slot = slot;
    }

    /**
     * The engine slot this location maps onto, or {@code null} for the three
     * locations without one.
     */
    public EquipSlot slot() {
        return slot;
    }

    /** The location for a numeric code, or {@code null} when the code is unknown. */
    public static LegacyWearLoc fromCode(int code) {
        LegacyWearLoc[] all = values();
        return (code >= 0 && code < all.length) ? all[code] : null;
    }

    /** The slot for a numeric code, or {@code null} for an unknown code or one without a slot. */
    public static EquipSlot slotForCode(int code) {
        LegacyWearLoc loc = fromCode(code);
        return loc == null ? null : loc.slot;
    }
}
