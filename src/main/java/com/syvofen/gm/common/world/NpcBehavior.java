package com.syvofen.gm.common.world;

import java.util.EnumSet;
import java.util.Set;

/**
 * Named NPC behaviour/action flags, each bound to a fixed bit of a behaviour
 * bitvector so the flags can be decoded from and encoded back to raw bits.
 */
public enum NpcBehavior {
    /**
     * Bits are not contiguous: 0, 3, 4, 22 and 29 have no flag, so decode ignores them and
     * encode(decode(bits)) loses them.
     */
    SENTINEL(1), SCAVENGER(2), AGGRESSIVE(5), STAY_AREA(6), WIMPY(7),
    PET(8), TRAIN(9), PRACTICE(10), IMMORTAL(11), DEADLY(12),
    POLYSELF(13), META_AGGR(14), GUARDIAN(15), RUNNING(16), NOWANDER(17),
    MOUNTABLE(18), MOUNTED(19), SCHOLAR(20), SECRETIVE(21), MOBINVIS(23),
    NOASSIST(24), AUTONOMOUS(25), PACIFIST(26), NOATTACK(27), ANNOYING(28),
    PROTOTYPE(30);

    private final int bit;

    NpcBehavior(int bit) { this.bit = bit; }

    public int bit() { return bit; }
    /**
     * 1L keeps the shift in long range, so any bit up to 63 is valid.
     */
    public long mask() { return 1L << bit; }

    public static EnumSet<NpcBehavior> decode(long bits) {
        EnumSet<NpcBehavior> set = EnumSet.noneOf(NpcBehavior.class);
        for (NpcBehavior b : values()) {
            if ((bits & b.mask()) != 0) set.add(b);
        }
        return set;
    }

    public static long encode(Set<NpcBehavior> behaviors) {
        long bits = 0L;
        // A null set encodes to 0.
        if (behaviors != null) for (NpcBehavior b : behaviors) bits |= b.mask();
        return bits;
    }
}
