package com.syvofen.gm.common.world;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Languages a race/character speaks, each at a fixed LANG_* bit position of a language
 * bitvector.
 */
public enum Language {
    /**
     * Bit positions are explicit rather than ordinals, so the constants can be reordered. Each bit
     * must stay unique.
     */
    COMMON(0),
    ELVISH(1),
    DWARVEN(2),
    PIXIE(3),
    OGRE(4),
    ORCISH(5),
    TROLL(6),
    ANCIENT(7),
    GNOME(8),
    HALFLING(9),
    CLAN(10),
    OAK(11),
    ROGUE(12),
    DRUID(13),
    SILENT(14),
    MAGIC(15),
    THIEVES_CANT(16),
    GOD(17);

    private final int bit;

    Language(int bit) {
        this.bit = bit;
    }

    /** The LANG_* bit position. */
    public int bit() {
        return bit;
    }

    /** The LANG_* mask (1L shl bit). */
    public long mask() {
        return 1L << bit;
    }

    /** Decode a language bitvector into the set of languages it covers. */
    public static EnumSet<Language> decode(long bits) {
        EnumSet<Language> set = EnumSet.noneOf(Language.class);
        for (Language l : values()) {
            // Bits above 17 match no constant and are dropped. For example, decode(5) is {COMMON,
            // DWARVEN}.
            if ((bits & l.mask()) != 0) {
                set.add(l);
            }
        }
        return set;
    }

    /**
     * Encode a language set back into a LANG_* bitvector (inverse of {@link #decode};
     * null-safe). {@code encode(decode(v)) == v} for any vector whose bits are all
     * known {@code Language} bits.
     */
    public static long encode(Set<Language> langs) {
        long bits = 0;
        if (langs != null) {
            for (Language l : langs) {
                bits |= l.mask();
            }
        }
        return bits;
    }

    /**
     * Jackson deserializer for an {@code EnumSet<Language>}. Reads a LANG_* bitvector (number)
     * or an array of enum names, skipping unknown names; any other token gives an empty set.
     */
    public static final class SetDeserializer extends StdDeserializer<EnumSet<Language>> {
        public SetDeserializer() {
            // A generic type has no class literal, so the raw EnumSet class is passed.
            super(EnumSet.class);
        }

        @Override
        public EnumSet<Language> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonToken t = p.currentToken();
            if (t == JsonToken.VALUE_NUMBER_INT) {
                // An integer token is read as a bitvector, not as an index.
                return decode(p.getLongValue());
            }
            EnumSet<Language> set = EnumSet.noneOf(Language.class);
            // A null, string or object token gives an empty set instead of an error.
            if (t != JsonToken.START_ARRAY) {
                return set;
            }
            // Names must match constant names exactly, so "common" is skipped. A number inside the
            // array is read as its text and is also skipped.
            while (p.nextToken() != JsonToken.END_ARRAY) {
                try {
                    set.add(Language.valueOf(p.getText()));
                } catch (IllegalArgumentException ignored) {
                    // unknown language name — skip rather than fail the whole record
                }
            }
            return set;
        }
    }
}
