package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the value line of an {@code #O body} to named fields for the item's {@link ItemKind}.
 * Pure and stateless.
 *
 * <p>Two forms are handled. The plain-integer form (e.g. {@code 3 8 5 2}) maps one integer per
 * slot, using the {@code slot} of each {@link ItemField}. The ROM form may carry quoted or other
 * non-integer tokens (e.g. {@code sword 2 6 'slash'}) and is decoded per kind by
 * {@link #decodeRom}.
 */
public final class ItemValues {

    private ItemValues() {}

    /**
     * Decode an item's value line into a field-name &rarr; value map. Returns an empty map when no
     * value line is present or {@code template} (or its kind) is null.
     */
    public static Map<String, Object> decode(ObjectTemplate template) {
        // The map keeps insertion order, so the fields come out in the order of kind.fields().
        Map<String, Object> fields = new LinkedHashMap<>();
        if (template == null || template.kind == null) {
            return fields;
        }
        String line = valueLineText(template);
        if (line == null) {
            return fields;
        }
        // ROM decoding is chosen before slot mapping because parseIntSlots would turn a word such
        // as sword into 0. Either a non-integer token on the value line or a non-integer first
        // token on the first line routes here.
        if (hasNonIntegerToken(line) || isRomBody(template)) {
            return decodeRom(template.kind, line);
        }
        // Only the first four tokens are read. Extra tokens are ignored, missing ones become 0,
        // and a field whose slot lies outside 0..3 is skipped below.
        int[] v = parseIntSlots(line, 4);
        for (ItemField f : template.kind.fields()) {
            int slot = f.slot();
            if (slot < 0 || slot >= v.length) {
                continue;
            }
            int raw = v[slot];
            // For BOOL fields any nonzero value is true. For example, -1 gives true and 0 gives
            // false.
            fields.put(f.name(), f.type() == ItemValueType.BOOL ? raw != 0 : raw);
        }
        return fields;
    }

    /**
     * The object's cost: the second token of the body's third line. Falls back to the template's
     * {@code cost} when the body or that token is missing; an unparsable token yields 0.
     */
    public static int cost(ObjectTemplate template) {
        if (template == null) {
            return 0;
        }
        Object body = template.raw == null ? null : template.raw.get("body");
        if (!(body instanceof String text)) {
            return template.cost;
        }
        // \R matches any line break, so LF and CRLF bodies split the same way.
        String[] lines = text.split("\\R");
        if (lines.length < 3) {
            return template.cost;
        }
        // For a third line of "10 250 P" the cost is 250. A present but unparsable second token
        // yields 0, not template.cost.
        String[] stats = lines[2].trim().split("\\s+");
        return stats.length >= 2 ? safeInt(stats[1]) : template.cost;
    }

    private static String valueLineText(ObjectTemplate template) {
        String[] lines = bodyLines(template);
        if (lines != null && lines.length >= 2) {
            // The value line is always the body's second line. A one-line body has no value line.
            return lines[1].trim();
        }
        return null;
    }

    /**
     * True for an {@code #O} body in ROM form: the first token of its first line is present and
     * not an integer.
     */
    public static boolean isRomBody(ObjectTemplate template) {
        String[] lines = bodyLines(template);
        if (lines == null || lines.length == 0) {
            return false;
        }
        String[] head = lines[0].trim().split("\\s+");
        // A blank first line trims to "", which splits to [""]. The isEmpty check keeps that from
        // counting as ROM form.
        if (head.length == 0 || head[0].isEmpty()) {
            return false;
        }
        return parseIntOrNull(head[0]) == null;
    }

    private static String[] bodyLines(ObjectTemplate template) {
        if (template.raw == null) {
            return null;
        }
        Object body = template.raw.get("body");
        return body instanceof String text ? text.split("\\R") : null;
    }

    /** True when the value line carries any non-empty token that is not an integer. */
    private static boolean hasNonIntegerToken(String line) {
        for (String tok : tokenizeRom(line)) {
            // A pair of empty quotes ('') produces an empty token. It is skipped here so it does
            // not force ROM decoding.
            if (parseIntOrNull(tok) == null && !tok.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // ── value-line parsing ──────────────────────────────────────────────────────

    /**
     * Split a ROM value line into tokens, honoring single quotes: a quoted run is one token,
     * stripped of its quotes, whitespace *inside* preserved ({@code 'slice and dice'} &rarr;
     * {@code slice and dice}); an unquoted word is split on whitespace and stops at a quote too
     * ({@code beast'slash} &rarr; {@code beast}, {@code slash}). Package-visible for unit tests.
     */
    static List<String> tokenizeRom(String line) {
        List<String> out = new ArrayList<>();
        if (line == null) {
            return out;
        }
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                // For example, 'magic missile with no closing quote becomes the single token magic
                // missile.
                if (end < 0) {                                   // unterminated quote → rest is the token
                    out.add(line.substring(i + 1).trim());
                    break;
                }
                // Empty quotes add an empty token. The decoders test isEmpty before storing such a
                // token.
                out.add(line.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            int start = i;                                        // unquoted run, stops at whitespace or a quote
            while (i < n && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '\'') {
                i++;
            }
            out.add(line.substring(start, i));
        }
        return out;
    }

    private static int[] parseIntSlots(String line, int count) {
        // An empty line splits to [""], and safeInt turns that into 0, so every slot is 0.
        String[] tok = line.trim().split("\\s+");
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = i < tok.length ? safeInt(tok[i]) : 0;
        }
        return v;
    }

    // ── ROM quoted-token decode ─────────────────────────────────────────────────

    /**
     * Decode a ROM-form value line into named fields for {@code kind}. Kinds without a mapping,
     * and lines missing a required number, give an empty map; any failure while decoding also
     * yields an empty map.
     */
    static Map<String, Object> decodeRom(ItemKind kind, String line) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (kind == null || line == null) {
            return fields;
        }
        List<String> tok = tokenizeRom(line);
        if (tok.isEmpty()) {
            return fields;
        }
        try {
            switch (kind) {
                case WEAPON:
                    // Tokens are class word, two integers, then an optional type. For example,
                    // sword 2 6 'slash' gives weaponClass 1, minDamage 2, maxDamage 12 and
                    // weaponType slash.
                    if (tok.size() >= 3) {
                        Integer diceNum = parseIntOrNull(tok.get(1));
                        Integer diceSize = parseIntOrNull(tok.get(2));
                        if (diceNum != null && diceSize != null) {
                            fields.put("condition", 0);
                            fields.put("minDamage", diceNum);
                            fields.put("maxDamage", diceNum * diceSize);
                            fields.put("weaponClass", romWeaponClass(tok.get(0)));
                            if (tok.size() >= 4 && !tok.get(3).isEmpty()) {
                                fields.put("weaponType", tok.get(3));
                            }
                        }
                    }
                    break;
                case ARMOR:
                    if (tok.size() >= 3) {
                        Integer pierce = parseIntOrNull(tok.get(0));
                        Integer bash = parseIntOrNull(tok.get(1));
                        Integer slash = parseIntOrNull(tok.get(2));
                        Integer exotic = tok.size() >= 4 ? parseIntOrNull(tok.get(3)) : null;
                        if (pierce != null && bash != null && slash != null) {
                            // base armor is the rounded mean of the armor values present
                            int sum = pierce + bash + slash + (exotic != null ? exotic : 0);
                            int count = 3 + (exotic != null ? 1 : 0);
                            fields.put("condition", 0);
                            fields.put("baseArmor", Math.round((float) sum / count));
                        }
                    }
                    break;
                case WAND:
                case STAFF:
                    if (tok.size() >= 3) {
                        Integer level = parseIntOrNull(tok.get(0));
                        Integer max = parseIntOrNull(tok.get(1));
                        Integer charges = parseIntOrNull(tok.get(2));
                        if (level != null && max != null && charges != null) {
                            fields.put("level", level);
                            fields.put("maxCharges", max);
                            fields.put("charges", charges);
                            if (tok.size() >= 4 && !tok.get(3).isEmpty()) {
                                fields.put("spell", tok.get(3));
                            }
                        }
                    }
                    break;
                case SCROLL:
                case POTION:
                case PILL:
                    if (!tok.isEmpty()) {
                        Integer level = parseIntOrNull(tok.get(0));
                        if (level != null) {
                            fields.put("level", level);
                            // Tokens 1 to 4 map to spell1 to spell4, and anything past token 4 is
                            // ignored. An empty token leaves its name unset, so spell3 may be
                            // present while spell2 is absent.
                            String[] names = {"spell1", "spell2", "spell3", "spell4"};
                            for (int i = 0; i < names.length; i++) {
                                int ti = i + 1;
                                if (ti < tok.size() && !tok.get(ti).isEmpty()) {
                                    fields.put(names[i], tok.get(ti));
                                }
                            }
                        }
                    }
                    break;
                case DRINK_CONTAINER:
                    if (tok.size() >= 2) {
                        Integer cap = parseIntOrNull(tok.get(0));
                        Integer amt = parseIntOrNull(tok.get(1));
                        if (cap != null && amt != null) {
                            fields.put("capacity", cap);
                            fields.put("amount", amt);
                            // Liquid is 0 when the third token is missing or its name is unknown.
                            fields.put("liquid", tok.size() >= 3 ? liquidIndex(tok.get(2)) : 0);
                            // Poisoned is true only when a fourth token exists and is a nonzero
                            // integer. A word there gives false.
                            fields.put("poisoned",
                                    tok.size() >= 4 && parseIntOrNull(tok.get(3)) != null
                                    && parseIntOrNull(tok.get(3)) != 0);
                        }
                    }
                    break;
                case LIGHT:
                    if (tok.size() >= 3) {
                        // Only the third token is read. The first two need not be integers.
                        Integer hours = parseIntOrNull(tok.get(2));
                        if (hours != null) {
                            fields.put("hours", hours);
                        }
                    }
                    break;
                default:
                    break;
            }
            return fields;
        } catch (RuntimeException ignored) {
            return new LinkedHashMap<>();
        }
    }

    /** Index of a liquid name in {@link LiquidTable}; an unknown name maps to 0. */
    private static int liquidIndex(String name) {
        int idx = LiquidTable.indexOf(name);
        // A negative index means the name was not found.
        return idx < 0 ? 0 : idx;
    }

    /**
     * The ROM {@code weapon_class} word → weapon class number, case-insensitively; an empty or
     * unrecognised word decodes as {@code exotic} (0).
     */
    private static int romWeaponClass(String classWord) {
        if (classWord == null || classWord.isEmpty()) {
            return 0;
        }
        // Locale.ROOT keeps case folding independent of the default locale. Mace and club share 4,
        // and polearm and staff share 8.
        return switch (classWord.strip().toLowerCase(Locale.ROOT)) {
            case "exotic"          -> 0;
            case "sword"           -> 1;
            case "dagger"          -> 2;
            case "spear"           -> 3;
            case "mace", "club"    -> 4;
            case "axe"             -> 5;
            case "flail"           -> 6;
            case "whip"            -> 7;
            case "polearm", "staff" -> 8;
            default                -> 0;
        };
    }

    // ── leaf helpers ────────────────────────────────────────────────────────────

    private static Integer parseIntOrNull(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Surrounding whitespace is tolerated. A value outside int range throws
            // NumberFormatException and gives null.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int safeInt(String s) {
        Integer v = parseIntOrNull(s);
        // Unparsable input and a literal 0 give the same result.
        return v == null ? 0 : v;
    }
}
