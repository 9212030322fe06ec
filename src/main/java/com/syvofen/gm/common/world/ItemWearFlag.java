package com.syvofen.gm.common.world;

import java.util.EnumSet;
import java.util.Set;

/**
 * Where an item may be worn or wielded — ROM wear flags ({@code ITEM_WEAR_*}). Each constant's
 * bit position is its ordinal.
 */
public enum ItemWearFlag {
    /**
     * Each bit position is the constant's ordinal, so constants may only be appended. Inserting or
     * reordering them changes every decoded word. TAKE is bit 0 and FLOAT is bit 16.
     */
    TAKE, FINGER, NECK, BODY, HEAD, LEGS, FEET, HANDS, ARMS, SHIELD, ABOUT, WAIST, WRIST, WIELD, HOLD, NO_SAC, FLOAT;

    private final int bit;

    ItemWearFlag() {
        this.bit = ordinal();
    }

    /** The {@code ITEM_WEAR_*} bit position (in the ROM {@code wear_flags} word). */
    public int bit() {
        return bit;
    }

    /** The {@code ITEM_WEAR_*} mask (1L shl bit) — for testing a {@code wear_flags} word. */
    public long mask() {
        return 1L << bit;
    }

    /** Decode a ROM {@code wear_flags} word into the set of wear locations it grants. */
    public static EnumSet<ItemWearFlag> decode(long bits) {
        EnumSet<ItemWearFlag> set = EnumSet.noneOf(ItemWearFlag.class);
        for (ItemWearFlag f : values()) {
            // Bits 17 and up match no constant and are dropped, so encode(decode(w)) loses them.
            if ((bits & f.mask()) != 0) {
                set.add(f);
            }
        }
        return set;
    }

    /**
     * Encode a wear-location set back into a ROM {@code wear_flags} bit mask (inverse of
     * {@link #decode}); null-safe. {@code encode(decode(w)) == w} for any word whose bits are all
     * known {@code ItemWearFlag} bits.
     */
    public static long encode(Set<ItemWearFlag> flags) {
        long bits = 0;
        if (flags != null) {
            for (ItemWearFlag f : flags) {
                bits |= f.mask();
            }
        }
        return bits;
    }
}
