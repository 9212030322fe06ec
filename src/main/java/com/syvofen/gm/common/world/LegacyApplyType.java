package com.syvofen.gm.common.world;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Translates the numeric {@code #O A} apply-type codes of legacy area bodies into the
 * neutral {@link ItemApply} kinds. Pure data mapping, no game logic. Codes not listed here
 * are not decoded.
 */
public final class LegacyApplyType {

    /**
     * Codes 6 to 11, 15, 16, 26 to 30 and anything above 31 are unmapped, so kindForCode returns
     * null for them.
     */
    private static final Map<Integer, ItemApply> CODES = new LinkedHashMap<>();

    static {
        CODES.put(1, ItemApply.STR);
        CODES.put(2, ItemApply.DEX);
        CODES.put(3, ItemApply.INTEL);
        CODES.put(4, ItemApply.WIS);
        CODES.put(5, ItemApply.CON);
        CODES.put(12, ItemApply.MAX_MANA);
        CODES.put(13, ItemApply.MAX_HP);
        CODES.put(14, ItemApply.MAX_MOVE);
        CODES.put(17, ItemApply.ARMOR_CLASS);
        CODES.put(18, ItemApply.HITROLL);
        CODES.put(19, ItemApply.DAMROLL);
        CODES.put(20, ItemApply.SAVE_POISON);
        CODES.put(21, ItemApply.SAVE_ROD);
        CODES.put(22, ItemApply.SAVE_PARALYSIS);
        CODES.put(23, ItemApply.SAVE_BREATH);
        CODES.put(24, ItemApply.SAVE_SPELL);
        CODES.put(25, ItemApply.CHA);
        CODES.put(31, ItemApply.LCK);
    }

    private LegacyApplyType() {}

    /** Map an apply-type code to a neutral {@link ItemApply}, or {@code null} if unknown. */
    public static ItemApply kindForCode(int code) {
        return CODES.get(code);
    }

    /**
     * Parse {@code #O} body {@code A} code/value pairs into item effects, mapping each code to a
     * neutral {@link ItemApply} and summing duplicate effects. An unparsable or unmapped pair is
     * skipped.
     */
    public static Map<ItemApply, Integer> decodeBody(String body) {
        Map<ItemApply, Integer> applies = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return applies;
        }
        String[] lines = body.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            // Stripping lets an A line with trailing whitespace still match.
            if (!"A".equals(lines[i].strip())) {
                continue;
            }
            // An A on the last line has no pair line, and nothing can follow it.
            if (i + 1 >= lines.length) {
                break;
            }
            // The code/value pair is on the line after A. Only its first two tokens are read.
            String[] tok = lines[i + 1].trim().split("\\s+");
            if (tok.length < 2) {
                continue;
            }
            Integer code = parseIntOrNull(tok[0]);
            Integer value = parseIntOrNull(tok[1]);
            if (code == null || value == null) {
                continue;
            }
            ItemApply apply = kindForCode(code);
            if (apply != null) {
                // Duplicates are summed. For example, A 18 2 and A 18 3 give HITROLL 5.
                applies.merge(apply, value, Integer::sum);
            }
        }
        return applies;
    }

    private static Integer parseIntOrNull(String s) {
        try {
            // Input comes from a trimmed split, so it is never null. An empty string throws and
            // gives null.
            return Integer.valueOf(s.strip());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
