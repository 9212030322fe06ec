package com.syvofen.gm.common.world;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Decode helpers that translate the numeric and letter-form flag tokens of the legacy SMAUG and
 * ROM area formats into the referee-neutral enums.
 *
 * <p>{@link #flagWord(String)} accepts a numeric ({@code 4100}, {@code -123}) or a letter combo
 * ({@code "GTV"}); the decoders below share that helper rather than duplicate the parse.
 */
final class LegacyBitCodec {

    private LegacyBitCodec() {}

    // ── ROM act bit → NpcBehavior ────────────────────────────────────────────────────────────
    // Indexed by ROM bit position; null entries are bits that are not modeled.
    private static final NpcBehavior[] ROM_ACT_TO_BEHAVIOR = {
            null,                       // 0
            NpcBehavior.SENTINEL,       // 1
            NpcBehavior.SCAVENGER,      // 2
            null,                       // 3
            null,                       // 4
            NpcBehavior.AGGRESSIVE,     // 5
            NpcBehavior.STAY_AREA,      // 6
            NpcBehavior.WIMPY,          // 7
            NpcBehavior.PET,            // 8
            NpcBehavior.TRAIN,          // 9
            NpcBehavior.PRACTICE,       // 10
    };

    // ── ROM res/imm/vuln bit → DamageType ────────────────────────────────────────────────────
    // Indexed by ROM bit position; null entries are bits that are not modeled.
    private static final DamageType[] ROM_RIS_TO_DAMAGE_TYPE = {
            null,                       // 0
            DamageType.CHARM,           // 1
            DamageType.MAGIC,           // 2
            null,                       // 3
            DamageType.BLUNT,           // 4
            DamageType.PIERCE,          // 5
            DamageType.SLASH,           // 6
            DamageType.FIRE,            // 7
            DamageType.COLD,            // 8
            DamageType.ELECTRICITY,     // 9
            DamageType.ACID,            // 10
            DamageType.POISON,          // 11
            DamageType.DRAIN,           // 12
            null,                       // 13
            DamageType.ENERGY,          // 14
            null, null, null, null, null, // 15-19
    };

    // ── exit-flag bits ───────────────────────────────────────────────────────────────────────
    // EXIT_FLAG_BITS[i] is the EX_* bit position of the i-th ExitFlags constant;
    // TRAVERSAL_BITS[i] likewise for the i-th Traversal constant.
    private static final int[] EXIT_FLAG_BITS = {0,1,2,3,5,9,10,11,13,20,22,23,24,25};
    /**
     * Entries pair by position with Traversal.values(). They are disjoint from EXIT_FLAG_BITS, so
     * one EX_* word feeds both decoders. Each bit table needs at least one entry per constant of
     * its enum, or the decode loop runs past its end.
     */
    private static final int[] TRAVERSAL_BITS = {4,6,7,8,12};

    // ── ROOM_* bit → RoomFlag ────────────────────────────────────────────────────────────────
    // ROOM_FLAG_BITS[i] is the ROOM_* bit position of the i-th RoomFlag constant.
    private static final int[] ROOM_FLAG_BITS = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,
                                                 20,21,22,23,24,25,26,27,30};

    /**
     * The values() arrays are cached because values() returns a fresh array on each call.
     */
    private static final ExitFlags[] EXIT_FLAG_VALUES = ExitFlags.values();
    private static final Traversal[] TRAVERSAL_VALUES = Traversal.values();
    private static final RoomFlag[] ROOM_FLAG_VALUES = RoomFlag.values();

    /** Decode an exit {@code EX_*} flag word into the neutral {@link ExitFlags} set. */
    static EnumSet<ExitFlags> decodeExitFlags(long bits) {
        EnumSet<ExitFlags> out = EnumSet.noneOf(ExitFlags.class);
        for (int i = 0; i < EXIT_FLAG_VALUES.length; i++) {
            // For example, bits = 5 yields the 0th and 2nd ExitFlags constants, at bits 0 and 2.
            if ((bits & (1L << EXIT_FLAG_BITS[i])) != 0) out.add(EXIT_FLAG_VALUES[i]);
        }
        return out;
    }

    /** Decode the {@link Traversal} bits of an {@code EX_*} word — how an actor crosses this exit. */
    static EnumSet<Traversal> decodeTraversal(long bits) {
        EnumSet<Traversal> out = EnumSet.noneOf(Traversal.class);
        for (int i = 0; i < TRAVERSAL_VALUES.length; i++) {
            if ((bits & (1L << TRAVERSAL_BITS[i])) != 0) out.add(TRAVERSAL_VALUES[i]);
        }
        return out;
    }

    /**
     * Resolve a flag-word token to a 64-bit value:
     * <ul>
     *   <li>decimal: {@code "14"}, {@code "-123"}</li>
     *   <li>letter combos: {@code "A"}…{@code "Z"} = bits 0–25; {@code "a"}…{@code "z"} = bits 26–51;
     *       other characters are ignored</li>
     *   <li>{@code &}-joined parts, e.g. {@code "0&D&F"}, each resolved and OR-ed together</li>
     * </ul>
     * A null, blank or unparsable numeric token gives 0.
     */
    static long flagWord(String token) {
        if (token == null) return 0L;
        String t = token.strip();
        if (t.isEmpty()) return 0L;
        // "&"-joined tokens — resolve each side, OR the results.
        if (t.indexOf('&') >= 0) {
            long acc = 0L;
            for (String side : t.split("&")) acc |= flagWord(side);
            return acc;
        }
        // A leading digit/sign means a numeric token; hand it straight to Long.parseLong.
        char first = t.charAt(0);
        // A lone "-" or a "+5" falls through to letter form and yields 0. A digit-led mixed token
        // such as "12AB" fails the numeric parse and gives 0, not letter bits.
        if (Character.isDigit(first) || (first == '-' && t.length() > 1)) {
            try {
                return Long.parseLong(t);
            } catch (NumberFormatException ignored) {
                return 0L;
            }
        }
        // Letter form: each uppercase → bits 0–25; each lowercase → bits 26–51; anything else is skipped.
        long out = 0L;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // For example, "GTV" sets bits 6, 19 and 21, and "a" sets bit 26. "z" reaches bit 51,
            // which still fits in a long.
            if (c >= 'A' && c <= 'Z') out |= 1L << (c - 'A');
            else if (c >= 'a' && c <= 'z') out |= 1L << (26 + c - 'a');
        }
        return out;
    }

    /** Decode a {@code ROOM_*} bit word into the neutral {@link RoomFlag} set. */
    static EnumSet<RoomFlag> decodeRoomFlags(long bits) {
        EnumSet<RoomFlag> out = EnumSet.noneOf(RoomFlag.class);
        for (int i = 0; i < ROOM_FLAG_VALUES.length; i++) {
            // ROOM_FLAG_BITS skips bits 28 and 29, and the last RoomFlag constant maps to bit 30.
            if ((bits & (1L << ROOM_FLAG_BITS[i])) != 0) out.add(ROOM_FLAG_VALUES[i]);
        }
        return out;
    }

    /** Decode a ROM act bit word into the neutral {@link NpcBehavior} set this loader models. */
    static EnumSet<NpcBehavior> decodeRomActFlags(long bits) {
        EnumSet<NpcBehavior> out = EnumSet.noneOf(NpcBehavior.class);
        for (int i = 0; i < ROM_ACT_TO_BEHAVIOR.length; i++) {
            NpcBehavior b = ROM_ACT_TO_BEHAVIOR[i];
            // Array index equals act bit position, so only bits 0 to 10 are ever read.
            if (b != null && (bits & (1L << i)) != 0) out.add(b);
        }
        return out;
    }

    /** Convenience overload: resolves the act token with {@link #flagWord(String)} first. */
    static EnumSet<NpcBehavior> decodeRomActFlags(String actToken) {
        return decodeRomActFlags(flagWord(actToken));
    }

    /** Decode a ROM res/imm/vuln bit word into the {@link DamageType}s it covers. */
    static EnumSet<DamageType> decodeRomDamageTypes(long bits) {
        EnumSet<DamageType> out = EnumSet.noneOf(DamageType.class);
        for (int i = 0; i < ROM_RIS_TO_DAMAGE_TYPE.length; i++) {
            DamageType t = ROM_RIS_TO_DAMAGE_TYPE[i];
            // Bits 15 to 19 are null padding, and bits 20 and up are never read.
            if (t != null && (bits & (1L << i)) != 0) out.add(t);
        }
        return out;
    }

    /**
     * Build a damage-modifier map from ROM's resist/immune/vulnerable flag tokens; when a type
     * appears in more than one, {@link DamageModifier#stronger} picks the kept modifier.
     */
    static Map<DamageType, DamageModifier> mergeRomDamageFlags(String resToken, String immToken, String vulnToken) {
        Map<DamageType, DamageModifier> out = new EnumMap<>(DamageType.class);
        // A type found in several tokens keeps whichever modifier DamageModifier.stronger picks.
        // The merge order is vuln, then resist, then immune.
        applyRomDamage(out, decodeRomDamageTypes(flagWord(vulnToken)), DamageModifier.SUSCEPT);
        applyRomDamage(out, decodeRomDamageTypes(flagWord(resToken)), DamageModifier.RESIST);
        applyRomDamage(out, decodeRomDamageTypes(flagWord(immToken)), DamageModifier.IMMUNE);
        return out;
    }

    private static void applyRomDamage(Map<DamageType, DamageModifier> out, EnumSet<DamageType> types, DamageModifier mod) {
        for (DamageType t : types) out.merge(t, mod, DamageModifier::stronger);
    }

    /**
     * Apply an {@code EX_*} exit-flag bitvector to an {@link Exit}, setting its door flags,
     * door/locked/secret markers and traversal set. A null exit is ignored.
     */
    static void applyExitBits(Exit e, long bits) {
        if (e == null) return;
        EnumSet<ExitFlags> flags = decodeExitFlags(bits);
        // doorFlags is replaced, not merged, so a second call keeps only the last word.
        e.doorFlags = flags;
        // CLOSED, LOCKED or SECRET each mark the exit as a door even without IS_DOOR.
        e.door      = flags.contains(ExitFlags.IS_DOOR)
                || flags.contains(ExitFlags.CLOSED)
                || flags.contains(ExitFlags.LOCKED)
                || flags.contains(ExitFlags.SECRET);
        e.locked    = flags.contains(ExitFlags.LOCKED);
        // HIDDEN also counts as secret.
        e.secret    = flags.contains(ExitFlags.SECRET) || flags.contains(ExitFlags.HIDDEN);
        e.traversal = decodeTraversal(bits);
    }

}
