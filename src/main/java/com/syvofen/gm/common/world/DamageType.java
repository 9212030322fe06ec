/*
 * Assigns each damage name a fixed bit position from 0 to 21 in a long shield mask. decode turns a
 * mask into the set of named types, and encode ORs a set back into a mask.
 */
package com.syvofen.gm.common.world;

import java.util.EnumSet;
import java.util.Set;

/** CircleMUD damage names tracked for preserved mob shield bitmasks. */
public enum DamageType {
    FIRE(0),
    COLD(1),
    ELECTRICITY(2),
    ENERGY(3),
    BLUNT(4),
    PIERCE(5),
    SLASH(6),
    ACID(7),
    POISON(8),
    DRAIN(9),
    SLEEP(10),
    CHARM(11),
    HOLD(12),
    NONMAGIC(13),
    PLUS1(14),
    PLUS2(15),
    PLUS3(16),
    PLUS4(17),
    PLUS5(18),
    PLUS6(19),
    MAGIC(20),
    PARALYSIS(21);

    private final int bit;

    DamageType(int bit) { this.bit = bit; }

    public int bit() { return bit; }

    /** This type's single bit within a shield mask. */
    public long mask() { return 1L << bit; }

    /**
     * Bits with no constant are ignored, so encode(decode(bits)) drops them; for example 0b101
     * decodes to FIRE and ELECTRICITY.
     */
    public static EnumSet<DamageType> decode(long bits) {
        var out = EnumSet.noneOf(DamageType.class);
        for (var t : values()) {
            if ((bits & t.mask()) != 0) out.add(t);
        }
        return out;
    }

    public static long encode(Set<DamageType> types) {
        long bits = 0;
        // A null set encodes as 0.
        if (types != null) {
            for (var t : types) bits |= t.mask();
        }
        return bits;
    }
}
