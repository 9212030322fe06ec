package com.syvofen.gm.client;

import com.syvofen.gm.common.character.BaseStat;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.EquipSlot;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.StatAxis;
import com.syvofen.gm.common.protocol.CharacterSheetSync;
import com.syvofen.gm.common.protocol.InventorySync;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Model behind the Character Sheet dialog. Owns the latest
 * {@link CharacterSheetSync} plus the current condition and location values,
 * and exposes a read-only {@link View} with the formatted strings the dialog
 * renders.
 */
final class CharacterSheetDialog {

    /**
     * One vital row (HP / Mana / Move). Carries the caption pair plus a
     * fill fraction for the bar.
     */
    static final class VitalRow {
        final String caption;     // "HP" / "Mana" / "Move"
        final String value;       // "<cur> / <max>"
        final float fraction;     // 0..1 fill fraction
        final Kind kind;

        VitalRow(String caption, String value, float fraction, Kind kind) {
            this.caption = caption;
            this.value = value;
            this.fraction = fraction;
            this.kind = kind;
        }

        enum Kind { HP, MANA, MOVE }
    }

    /** One label/value stat tile (XP / Next / Attack / Defense). */
    static final class StatTile {
        final String label;
        final String value;

        StatTile(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * One axis row in the Stats panel: the axis label on the left, the two
     * backing base stats each shown as {@code "EFF (ROLLED)"} -- effective
     * first, rolled baseline in parens. When effective equals rolled the
     * parenthetical is suppressed so unmodified baselines read as a single
     * number.
     *
     * <p>{@code axisScore} carries {@code StatAxis.score(effective)}, and
     * {@code saveMod} carries the save modifier formatted with a leading +/- sign
     * (e.g. {@code "+7"} / {@code "-3"} / {@code "+0"}). Rendered as the second
     * line of the row.
     */
    static final class AxisRow {
        final String axisLabel;
        final String firstAbbr;
        final String firstValue;
        final String secondAbbr;
        final String secondValue;
        final int axisScore;
        final String saveMod;

        AxisRow(String axisLabel,
                String firstAbbr, String firstValue,
                String secondAbbr, String secondValue,
                int axisScore, String saveMod) {
            this.axisLabel = axisLabel;
            this.firstAbbr = firstAbbr;
            this.firstValue = firstValue;
            this.secondAbbr = secondAbbr;
            this.secondValue = secondValue;
            this.axisScore = axisScore;
            this.saveMod = saveMod;
        }

        /** Pre-formatted "STR 14 · DEX 10" line for direct rendering. */
        String statsLine() {
            // The separator is a middle dot, which matches the regen and conditions lines.
            return firstAbbr + " " + firstValue + " \u00b7 " + secondAbbr + " " + secondValue;
        }

        /** Pre-formatted second line: {@code "<score> \u00b7 save <mod>"}. */
        String scoreLine() {
            return axisScore + " \u00b7 save " + saveMod;
        }
    }

    /** Immutable snapshot the dialog needs to paint. */
    static final class View {
        final String name;
        final String raceClassLevel;   // "RACE Human  CLASS Warrior  LEVEL 3"
        /** Alignment kind label. */
        final String alignmentLabel;
        /** Signed alignment score. */
        final String alignmentSigned;
        /** 0..1 fraction for the alignment meter. */
        final float alignmentFrac;
        final List<VitalRow> vitals;
        final String regenLine;        // "Regen · HP +x · Mana +y · Move +z"
        final List<StatTile> tiles;
        final List<AxisRow> axes;      // Stats panel axes
        final List<EquipChip> equipChips;
        final boolean showEmptySlotsHint;
        /** {@code "Hunger 76 / 100 · Thirst 76 / 100 · Fullness 0 / 100 · Drunk 0 / 100"}. */
        final String conditionsLine;
        /** {@code "<area> / <room>"} (or empty). */
        final String locationLine;

        View(String name,
             String raceClassLevel,
             String alignmentLabel,
             String alignmentSigned,
             float alignmentFrac,
             List<VitalRow> vitals,
             String regenLine,
             List<StatTile> tiles,
             List<AxisRow> axes,
             List<EquipChip> equipChips,
             boolean showEmptySlotsHint,
             String conditionsLine,
             String locationLine) {
            this.name = name;
            this.raceClassLevel = raceClassLevel;
            this.alignmentLabel = alignmentLabel;
            this.alignmentSigned = alignmentSigned;
            this.alignmentFrac = alignmentFrac;
            this.vitals = vitals;
            this.regenLine = regenLine;
            this.tiles = tiles;
            this.axes = axes;
            this.equipChips = equipChips;
            this.showEmptySlotsHint = showEmptySlotsHint;
            this.conditionsLine = conditionsLine;
            this.locationLine = locationLine;
        }
    }

    /** One equipment slot's display state. */
    static final class EquipChip {
        final EquipSlot slot;
        final String slotLabel;
        final String text;        // item name, or the slot label when empty
        final boolean empty;

        EquipChip(EquipSlot slot, String slotLabel, String text, boolean empty) {
            this.slot = slot;
            this.slotLabel = slotLabel;
            this.text = text;
            this.empty = empty;
        }
    }

    /** Hint shown when no equipment slot is filled. */
    static final String EMPTY_SLOTS_HINT = "- EMPTY SLOTS -";

    /**
     * Serves both as the initial ceiling for every condition and as the fallback for a
     * non-positive ceiling.
     */
    static final int CONDITION_MAX = 100;

    /**
     * Stays null until setSheet is called. view() checks for null and returns the loading
     * placeholder.
     */
    private CharacterSheetSync sheet;

    // Latest condition snapshot, defaulted to a full bar (100/100) so the
    // dialog paints sensibly before the first setConditions call.
    private int hunger = CONDITION_MAX;
    private int maxHunger = CONDITION_MAX;
    private int thirst = CONDITION_MAX;
    private int maxThirst = CONDITION_MAX;
    private int fullness;
    private int maxFullness = CONDITION_MAX;
    private int drunk;
    private int maxDrunk = CONDITION_MAX;
    private String locationLine = "";

    void setSheet(CharacterSheetSync sheet) {
        // Only the reference is stored. A fresh View is built from it on each call to view().
        this.sheet = sheet;
    }

    /**
     * Push the latest hunger / thirst / fullness / drunk values and their
     * ceilings into the dialog.
     */
    void setConditions(int hunger, int maxHunger,
                       int thirst, int maxThirst,
                       int fullness, int maxFullness,
                       int drunk, int maxDrunk) {
        // Raw values are stored as given. Clamping and the ceiling fallback happen only when the
        // line is formatted.
        this.hunger = hunger;
        this.maxHunger = maxHunger;
        this.thirst = thirst;
        this.maxThirst = maxThirst;
        this.fullness = fullness;
        this.maxFullness = maxFullness;
        this.drunk = drunk;
        this.maxDrunk = maxDrunk;
    }

    /**
     * Push the current location line. A null string collapses to "".
     */
    void setLocation(String locationLine) {
        this.locationLine = locationLine != null ? locationLine : "";
    }

    CharacterSheetSync sheet() {
        return sheet;
    }

    boolean hasSheet() {
        return sheet != null;
    }

    /**
     * Snapshot the dialog's current state into a {@link View}. When no sheet
     * has been received yet, returns a placeholder "Loading…" view so the
     * dialog has something to render.
     */
    View view() {
        // Conditions and location are built before the sheet check, so the loading placeholder
        // still shows them.
        String conditionsLine = conditionsLine(hunger, maxHunger, thirst, maxThirst,
            fullness, maxFullness, drunk, maxDrunk);
        String location = locationLine != null ? locationLine : "";

        if (sheet == null) {
            // The placeholder centres the alignment meter at 0.5 and leaves lists empty. It passes
            // false for the empty-slots hint so the hint does not flash while loading.
            return new View("…", "Loading character sheet…",
                "", "", 0.5f,
                List.of(), "", List.of(), List.of(), List.of(),
                false, conditionsLine, location);
        }
        // The chips are built once and reused for the all-empty test, so the hint always agrees
        // with the chips shown.
        List<EquipChip> chips = equipChips(sheet);
        return new View(
            sheet.name != null ? sheet.name : "?",
            raceClassLevelLine(sheet.race, sheet.charClass, sheet.level),
            AlignmentLabel.label(sheet.alignment),
            AlignmentLabel.signedNumeric(sheet.alignment),
            AlignmentLabel.barFraction(sheet.alignment),
            vitalRows(sheet),
            regenLine(sheet),
            statTiles(sheet),
            axisRows(sheet),
            chips,
            allEmpty(chips),
            conditionsLine,
            location);
    }

    /** "RACE Human  CLASS Warrior  LEVEL 3" — title-cased enum names. */
    static String raceClassLevelLine(Race race, CharClass charClass, int level) {
        // A null race or class renders as "?" instead of failing.
        String raceWord = race != null ? titleCase(race.name()) : "?";
        String classWord = charClass != null ? titleCase(charClass.name()) : "?";
        return "RACE " + raceWord + "  CLASS " + classWord + "  LEVEL " + level;
    }

    /**
     * The vital rows. A mana row is included unless the class does not use
     * mana.
     */
    static List<VitalRow> vitalRows(CharacterSheetSync sheet) {
        List<VitalRow> out = new ArrayList<>(3);
        out.add(new VitalRow("HP",
            sheet.hp + " / " + sheet.maxHp,
            ResourceBar.fraction(sheet.hp, sheet.maxHp),
            VitalRow.Kind.HP));
        // Manaless classes skip the mana row; a null charClass keeps it.
        if (sheet.charClass == null || sheet.charClass.usesMana()) {
            out.add(new VitalRow("Mana",
                sheet.mana + " / " + sheet.maxMana,
                ResourceBar.fraction(sheet.mana, sheet.maxMana),
                VitalRow.Kind.MANA));
        }
        out.add(new VitalRow("Move",
            sheet.move + " / " + sheet.maxMove,
            ResourceBar.fraction(sheet.move, sheet.maxMove),
            VitalRow.Kind.MOVE));
        return out;
    }

    /** "Regen · HP +x · Mana +y · Move +z". */
    static String regenLine(CharacterSheetSync sheet) {
        return "Regen \u00b7 HP +" + sheet.hpRegen
            + " \u00b7 Mana +" + sheet.manaRegen
            + " \u00b7 Move +" + sheet.moveRegen;
    }

    /** Four tile rows — XP / Next / Attack / Defense, with thousand separators on the big numbers. */
    static List<StatTile> statTiles(CharacterSheetSync sheet) {
        List<StatTile> out = new ArrayList<>(4);
        out.add(new StatTile("XP", formatLong(sheet.xp)));
        out.add(new StatTile("NEXT", formatLong(xpToNext(sheet))));
        out.add(new StatTile("ATTACK", String.valueOf(sheet.attack)));
        out.add(new StatTile("DEFENSE", String.valueOf(sheet.defense)));
        return out;
    }

    /**
     * Build one chip per slot, in the order {@link EquipSlot#values()}
     * declares. Empty slots carry the slot's display label as their text.
     */
    static List<EquipChip> equipChips(CharacterSheetSync sheet) {
        Map<EquipSlot, InventorySync.WornItem> bySlot = wornBySlot(sheet);
        List<EquipChip> out = new ArrayList<>(EquipSlot.values().length);
        // Chips follow EquipSlot declaration order, one per slot, whether or not it is worn.
        for (EquipSlot slot : EquipSlot.values()) {
            String label = slotLabel(slot);
            InventorySync.WornItem worn = bySlot.get(slot);
            // A worn item with a null or empty name counts as an empty slot. Its chip then shows
            // the slot label.
            if (worn == null || worn.name == null || worn.name.isEmpty()) {
                out.add(new EquipChip(slot, label, label, true));
            } else {
                out.add(new EquipChip(slot, label, worn.name, false));
            }
        }
        return out;
    }

    /** True when every chip in the list is empty (so the dialog can collapse to a hint). */
    static boolean allEmpty(List<EquipChip> chips) {
        // A null or empty chip list counts as all-empty, so the hint is shown.
        if (chips == null || chips.isEmpty()) {
            return true;
        }
        for (EquipChip c : chips) {
            if (!c.empty) {
                return false;
            }
        }
        return true;
    }

    /** Uniform display label for a slot -- strips the paired-slot suffix. */
    static String slotLabel(EquipSlot slot) {
        if (slot == null) {
            return "?";
        }
        String name = slot.name();
        // Paired slots differ only by a trailing "_1" or "_2". Removing those two characters gives
        // both chips the same label.
        return (name.endsWith("_1") || name.endsWith("_2")) ? name.substring(0, name.length() - 2) : name;
    }

    /**
     * Format the four condition bars as a single line for the sheet footer.
     * Inputs are clamped to {@code [0, max]}; a non-positive max falls back
     * to 100.
     */
    static String conditionsLine(int hunger, int maxHunger,
                                 int thirst, int maxThirst,
                                 int fullness, int maxFullness,
                                 int drunk, int maxDrunk) {
        int hMax = positiveOrDefault(maxHunger);
        int tMax = positiveOrDefault(maxThirst);
        int fMax = positiveOrDefault(maxFullness);
        int dMax = positiveOrDefault(maxDrunk);
        return "Hunger " + clampCondition(hunger, hMax) + " / " + hMax
            + " \u00b7 Thirst " + clampCondition(thirst, tMax) + " / " + tMax
            + " \u00b7 Fullness " + clampCondition(fullness, fMax) + " / " + fMax
            + " \u00b7 Drunk " + clampCondition(drunk, dMax) + " / " + dMax;
    }

    /**
     * Format an area/room pair as a single label. Renders
     * {@code "<area> / <room>"} when both are present, whichever one is
     * present when only one is known, and {@code ""} when neither is.
     */
    static String locationLine(String areaName, String roomName) {
        // Whitespace-only names count as absent, and present names are trimmed. For example, area
        // "Town " with room "  " gives "Town".
        String area = blankToNull(areaName);
        String room = blankToNull(roomName);
        if (area != null && room != null) {
            return area + " / " + room;
        }
        if (room != null) {
            return room;
        }
        if (area != null) {
            return area;
        }
        return "";
    }

    /**
     * Map an area slug to a title-cased name for the location label.
     */
    static String prettyAreaName(String areaSlug) {
        if (areaSlug == null || areaSlug.isBlank()) {
            return "";
        }
        // Slugs go through the enum title-casing, so "dark_woods" becomes "Dark Woods".
        return titleCase(areaSlug);
    }

    private static Map<EquipSlot, InventorySync.WornItem> wornBySlot(CharacterSheetSync sheet) {
        Map<EquipSlot, InventorySync.WornItem> map = new EnumMap<>(EquipSlot.class);
        // A missing sheet or equipment list gives an empty map, so every chip comes out empty.
        if (sheet == null || sheet.equipment == null) {
            return map;
        }
        for (InventorySync.WornItem w : sheet.equipment) {
            if (w == null || w.slot == null) {
                continue;
            }
            // When two worn items name the same slot, the later one in the list wins.
            map.put(w.slot, w);
        }
        return map;
    }

    /**
     * Zero or negative ceilings fall back to 100. So maxHunger 0 renders as "x / 100" and never as
     * "x / 0".
     */
    private static int positiveOrDefault(int max) {
        return max > 0 ? max : CONDITION_MAX;
    }

    /**
     * Clamps into [0, max]. With max 100, 120 shows as 100 and -5 shows as 0.
     */
    private static int clampCondition(int value, int max) {
        if (value < 0) {
            return 0;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private static String blankToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Build one axis row per {@link StatAxis} for the Stats panel. Each
     * stat cell carries the {@code EFF (ROLLED)} breakdown so a modifier
     * shows up as {@code "14 (10)"}. Returns an empty list when the snapshot
     * carries fewer effective values than there are base stats.
     */
    static List<AxisRow> axisRows(CharacterSheetSync sheet) {
        int n = BaseStat.values().length;
        // Cells are read by BaseStat ordinal, so effective needs at least one slot per base stat.
        // A shorter array yields no rows at all instead of a partial panel.
        if (sheet == null || sheet.effective == null || sheet.effective.length < n) {
            return List.of();
        }
        int[] effective = sheet.effective;
        // A missing or short rolled array falls back to the effective values, so every cell
        // formats as a single number and no breakdown appears.
        int[] rolled = sheet.rolled != null && sheet.rolled.length >= n
            ? sheet.rolled
            : effective; // fall back to effective = no breakdown shown
        int[] saveMods = sheet.saveMods;
        List<AxisRow> out = new ArrayList<>(StatAxis.values().length);
        for (StatAxis ax : StatAxis.values()) {
            // The effective and rolled arrays must follow BaseStat declaration order, because each
            // axis looks up its two stats by ordinal.
            int effFirst = effective[ax.first.ordinal()];
            int rolFirst = rolled[ax.first.ordinal()];
            int effSecond = effective[ax.second.ordinal()];
            int rolSecond = rolled[ax.second.ordinal()];
            // Out-of-bounds guard: saveMods may be absent or short.
            int saveMod = saveMods != null && saveMods.length > ax.ordinal() ? saveMods[ax.ordinal()] : 0;
            out.add(new AxisRow(
                ax.label,
                shortLabel(ax.first), formatStatValue(effFirst, rolFirst),
                shortLabel(ax.second), formatStatValue(effSecond, rolSecond),
                ax.score(effective),
                formatSaveMod(saveMod)));
        }
        return out;
    }

    /**
     * The 3-letter short label used in axis rows.
     */
    static String shortLabel(BaseStat stat) {
        switch (stat) {
            case STR: return "STR";
            case CON: return "CON";
            case SPEED: return "SPD";
            case ENDURANCE: return "END";
            case DEX: return "DEX";
            case ACCURACY: return "ACC";
            case INTEL: return "INT";
            case WIS: return "WIS";
            case PERCEPTION: return "PER";
            case FOCUS: return "FOC";
            case CHA: return "CHA";
            case PERSONALITY: return "PRS";
            case LCK: return "LCK";
            case WILL: return "WIL";
            // Base stats without a short label fall back to their enum name.
            default: return stat.name();
        }
    }

    /**
     * Format an axis row cell -- just the effective value when it matches
     * the rolled baseline, {@code "EFF (ROLLED)"} when modifiers shift it.
     */
    static String formatStatValue(int effective, int rolled) {
        // Equal values print once, so unmodified stats do not show a redundant parenthetical.
        if (effective == rolled) {
            return String.valueOf(effective);
        }
        return effective + " (" + rolled + ")";
    }

    /**
     * Format a save modifier with a leading sign.
     * {@code formatSaveMod(7)} -> {@code "+7"}; {@code formatSaveMod(0)} -> {@code "+0"};
     * {@code formatSaveMod(-3)} -> {@code "-3"}.
     */
    static String formatSaveMod(int saveMod) {
        // Locale.ROOT keeps ASCII digits and signs. The "+" flag also signs zero, so 0 renders as
        // "+0".
        return String.format(Locale.ROOT, "%+d", saveMod);
    }

    /** XP still needed for the next level, never negative. */
    static long xpToNext(CharacterSheetSync sheet) {
        // The difference is taken in long. When xp already exceeds the threshold, the result is
        // clamped to 0. For example, xp 1200 with xpForNextLevel 1000 shows 0.
        long need = sheet.xpForNextLevel - sheet.xp;
        return need < 0 ? 0 : need;
    }

    /**
     * Title-case a SHOUTY_SNAKE enum name into a Title Case display string —
     * {@code "MAGIC_USER"} → {@code "Magic User"}.
     */
    static String titleCase(String enumName) {
        StringBuilder sb = new StringBuilder();
        // Leading, trailing or doubled underscores produce empty pieces, which are skipped. For
        // example, "MAGIC__USER" still becomes "Magic User", and "" becomes "".
        for (String word : enumName.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0)))
              .append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    private static String formatLong(long value) {
        // The grouping separator comes from Locale.ROOT, so 12345 always renders as "12,345"
        // whatever the user's locale.
        return String.format(Locale.ROOT, "%,d", value);
    }
}
