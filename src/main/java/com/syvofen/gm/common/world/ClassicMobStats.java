/*
 * Pulls display values out of a text mob block. parse splits it into lines and treats a first line
 * ending in '~' as an old-style race line. It then reads later lines by fixed token positions
 * through lineTokens, token and safeInt, which yield empty or null instead of failing on short or
 * malformed input. Dice tokens become DiceExpr values with a computed range and average, and
 * labelsFor gathers every present field into an ordered label map for display.
 */
package com.syvofen.gm.common.world;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display-only parser for a Circle-style mobile block.
 */
public final class ClassicMobStats {
    /**
     * Matches count, 'd' or 'D', sides and an optional signed bonus, such as "3d8+20" or "2D6-1".
     */
    private static final Pattern DICE = Pattern.compile("(\\d+)[dD](\\d+)([+-]\\d+)?");

    public String raceName;
    public Integer alignment;
    public Integer gold;
    public Integer hitroll;
    public Integer armorClass;
    public int[] saves;
    public DiceExpr hpDice;
    public DiceExpr manaDice;
    public DiceExpr damageDice;
    public String damageType;
    public String position;
    public String defaultPosition;
    public String sex;
    public Integer height;
    public Integer weight;
    public String size;
    public Map<String, String> labels = new LinkedHashMap<>();

    public static ClassicMobStats parse(String body) {
        var s = new ClassicMobStats();
        // Null or blank input yields an instance with every field null and an empty labels map.
        if (body == null || body.isBlank()) return s;
        var lines = body.split("\\R");
        // i is the index of the first stats line, moved to 1 when a race line precedes it.
        int i = 0;
        // A first line ending in '~' carries the race name (old-style block).
        boolean oldstyle = lines.length > 0 && lines[0].strip().endsWith("~");
        if (oldstyle) {
            var race = lines[0].strip();
            // Drops the trailing '~', so "Human~" becomes "Human".
            s.raceName = race.substring(0, race.length() - 1);
            i = 1;
        }
        var statsA = lineTokens(lines, i);
        s.alignment = safeInt(statsA, 2);
        var statsB = lineTokens(lines, i + 1);
        s.hitroll = safeInt(statsB, 1);
        // Old-style layout: stats tokens 1 to 5 give hit roll, HP, mana and damage dice and damage
        // type. Line i+2 holds saves, line i+3 is not read, i+4 holds positions, sex and gold, and
        // i+5 holds height, weight and size.
        if (oldstyle) {
            s.hpDice = DiceExpr.parse(token(statsB, 2));
            s.manaDice = DiceExpr.parse(token(statsB, 3));
            s.damageDice = DiceExpr.parse(token(statsB, 4));
            s.damageType = token(statsB, 5);
            s.saves = savesOf(lineTokens(lines, i + 2));
            var posA = lineTokens(lines, i + 4);
            s.position = token(posA, 0);
            s.defaultPosition = token(posA, 1);
            s.sex = token(posA, 2);
            s.gold = safeInt(posA, 3);
            var sizeA = lineTokens(lines, i + 5);
            s.height = safeInt(sizeA, 0);
            s.weight = safeInt(sizeA, 1);
            s.size = token(sizeA, 2);
        } else {
            // New-style layout keeps hit roll at token 1 but puts armor class at token 2, HP and
            // damage dice at 3 and 4, and gold at the first token of the next line.
            s.armorClass = safeInt(statsB, 2);
            s.hpDice = DiceExpr.parse(token(statsB, 3));
            s.damageDice = DiceExpr.parse(token(statsB, 4));
            s.gold = safeInt(lineTokens(lines, i + 2), 0);
        }
        s.labels = labelsFor(s);
        return s;
    }

    private static Map<String, String> labelsFor(ClassicMobStats s) {
        // LinkedHashMap keeps labels in the order added here; absent or blank fields get no entry.
        var out = new LinkedHashMap<String, String>();
        putIfPresent(out, "Race", s.raceName);
        putIfPresent(out, "Alignment", s.alignment);
        putIfPresent(out, "Gold", s.gold);
        putIfPresent(out, "Hit roll", s.hitroll);
        putIfPresent(out, "Armor class", s.armorClass);
        if (s.saves != null) out.put("Saves", joinInts(s.saves));
        putDice(out, "HP dice", s.hpDice);
        putDice(out, "Mana dice", s.manaDice);
        putDice(out, "Damage dice", s.damageDice);
        putIfPresent(out, "Damage type", s.damageType);
        putIfPresent(out, "Position", s.position);
        putIfPresent(out, "Default position", s.defaultPosition);
        putIfPresent(out, "Sex", s.sex);
        putIfPresent(out, "Height", s.height);
        putIfPresent(out, "Weight", s.weight);
        putIfPresent(out, "Size", s.size);
        return out;
    }

    private static int[] savesOf(String[] acLine) {
        // An empty or missing line gives null, so no Saves label appears. Otherwise four slots are
        // filled, with missing or non-numeric tokens as 0, so "2 -1" gives [2, -1, 0, 0].
        if (acLine.length == 0) return null;
        var out = new int[4];
        for (int i = 0; i < out.length; i++) {
            var v = safeInt(acLine, i);
            out[i] = v != null ? v : 0;
        }
        return out;
    }

    private static String joinInts(int[] values) {
        var sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(values[i]);
        }
        return sb.toString();
    }

    private static void putIfPresent(Map<String, String> out, String label, String value) {
        if (value != null && !value.isBlank()) out.put(label, value);
    }

    private static void putIfPresent(Map<String, String> out, String label, Integer value) {
        if (value != null) out.put(label, String.valueOf(value));
    }

    private static void putDice(Map<String, String> out, String label, DiceExpr dice) {
        if (dice != null) out.put(label, dice.display());
    }

    private static String[] lineTokens(String[] lines, int index) {
        if (index < 0 || index >= lines.length) return new String[0];
        // Trimming first stops split from producing a leading empty token; blank or out-of-range
        // lines return an empty array.
        var trimmed = lines[index].trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    private static String token(String[] tokens, int i) {
        return i >= 0 && i < tokens.length ? tokens[i] : null;
    }

    private static Integer safeInt(String[] tokens, int i) {
        var t = token(tokens, i);
        if (t == null) return null;
        try {
            // Non-numeric or out-of-int-range tokens such as "5d" throw NumberFormatException and
            // come back as null.
            return Integer.parseInt(t.strip());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static final class DiceExpr {
        public String text;
        public Integer min;
        public Integer max;
        public Double avg;

        static DiceExpr parse(String token) {
            if (token == null || token.isBlank()) return null;
            var d = new DiceExpr();
            d.text = token;
            Matcher m = DICE.matcher(token.strip());
            // Text that does not match keeps its raw text with min, max and avg null, so display
            // shows it unchanged.
            if (!m.matches()) return d;
            int count = Integer.parseInt(m.group(1));
            int sides = Integer.parseInt(m.group(2));
            int bonus = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
            // For "3d8+20": min 3+20 = 23, max 24+20 = 44, avg 3*9/2.0+20 = 33.5. Zero sides
            // collapses all three to the bonus.
            if (sides > 0) {
                d.min = count + bonus;
                d.max = count * sides + bonus;
                d.avg = count * (1 + sides) / 2.0 + bonus;
            } else {
                d.min = bonus;
                d.max = bonus;
                d.avg = (double) bonus;
            }
            return d;
        }

        public String display() {
            if (avg == null) return text;
            return text + " (avg " + formatAvg(avg) + ")";
        }

        private static String formatAvg(double avg) {
            // Whole averages print without decimals ("2d6" shows "avg 7"), and others print with
            // one decimal and a '.' separator under Locale.ROOT.
            return avg == Math.rint(avg) ? Long.toString((long) avg) : String.format(Locale.ROOT, "%.1f", avg);
        }
    }
}
