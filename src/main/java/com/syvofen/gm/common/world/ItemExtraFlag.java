package com.syvofen.gm.common.world;

import java.util.EnumSet;
import java.util.Set;

/** Item extra flags, each bound to a bit of the extra-flags bitvector. */
public enum ItemExtraFlag {
    /**
     * Bits are given explicitly, so reordering the constants leaves encoded values unchanged. All
     * bits used are 0..25.
     */
    GLOW(0), HUM(1), DARK(2), LOCK(3), EVIL(4), INVIS(5), MAGIC(6),
    NODROP(7), BLESS(8), ANTI_GOOD(9), ANTI_EVIL(10), ANTI_NEUTRAL(11),
    NOREMOVE(12), INVENTORY(13),
    ANTI_MAGE(14), ANTI_WARRIOR(15), ANTI_THIEF(16), ANTI_CLERIC(17),
    STAFF_INVIS(18),
    ANTI_VAMPIRE(19),
    DEATHROT(20),
    HIDDEN(21),
    GROUNDROT(22),
    ANTI_RANGER(23), ANTI_ROGUE(24), ANTI_DRUID(25);

    private final int bit;
    ItemExtraFlag(int bit) { this.bit = bit; }
    public int bit() { return bit; }
    /**
     * The 1L keeps the shift in long range. For example, BLESS at bit 8 gives mask 256.
     */
    public long mask() { return 1L << bit; }

    /** Decodes a bitvector into the named set; bits without a flag are ignored. */
    public static EnumSet<ItemExtraFlag> decode(long bits) {
        // Bits 26 and above have no flag and are dropped, so encode(decode(bits)) keeps only the
        // named bits.
        EnumSet<ItemExtraFlag> out = EnumSet.noneOf(ItemExtraFlag.class);
        for (ItemExtraFlag f : values()) {
            if ((bits & f.mask()) != 0) {
                out.add(f);
            }
        }
        return out;
    }

    public static long encode(Set<ItemExtraFlag> flags) {
        // A null set encodes as 0.
        long bits = 0;
        if (flags != null) {
            for (ItemExtraFlag f : flags) {
                bits |= f.mask();
            }
        }
        return bits;
    }
}
