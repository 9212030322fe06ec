package com.syvofen.gm.client;

import com.syvofen.gm.common.help.AdminHelp;
import com.syvofen.gm.common.help.HelpTopic;
import com.syvofen.gm.common.help.HelpTree;
import com.syvofen.gm.common.world.AreaRegistry;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.Sector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Row tables for the admin menus: the root verb list (loaded from the help
 * corpus) and the fixed sub-menu option tables, with pure functions that lay
 * out each menu's rows and resolve a pressed row back to the verb or value it
 * stands for.
 */
final class AdminMenu {

    private AdminMenu() {}

    /**
     * One option of an admin menu: the verb it stands for, the row label, and
     * an optional hover tooltip ({@code null} when the row has none).
     */
    static final class Verb {
        final String verb;
        final String label;
        final String tooltip;

        Verb(String verb, String label) {
            this(verb, label, null);
        }

        Verb(String verb, String label, String tooltip) {
            this.verb = verb;
            this.label = label;
            this.tooltip = tooltip;
        }

    }

    /**
     * The root admin menu options, in display order, sourced from the help
     * corpus's {@code admin.commands} group (see {@link #loadVerbsFromCorpus}).
     */
    static final List<Verb> VERBS = loadVerbsFromCorpus();

    /** Row index of the "Type a raw command ..." entry, right after the verbs. */
    static final int VERB_RAW_ROW = VERBS.size();

    /**
     * This runs while the class initializes VERBS. A title-less child throws there, and the class
     * can't be used until the corpus is fixed.
     */
    private static List<Verb> loadVerbsFromCorpus() {
        return verbsFromTree(AdminHelp.defaultTree());
    }

    /**
     * Pure: one {@link Verb} per topic that is a direct child of
     * {@code admin.commands}, in order — both {@code verb} and {@code label}
     * from {@code title}, {@code tooltip} from {@link #tooltipFromBody}.
     * Throws if a child topic has no title.
     */
    static List<Verb> verbsFromTree(HelpTree tree) {
        List<Verb> out = new ArrayList<>();
        for (HelpTopic t : tree.childrenOf("admin.commands")) {
            if (t.title == null || t.title.isBlank()) {
                throw new IllegalStateException(
                        "admin.commands child topic missing title: " + t.id);
            }
            // The verb is the topic title itself, the same text as the label. So verbFor returns
            // exactly what the row shows.
            String verb = t.title;
            out.add(new Verb(verb, t.title, tooltipFromBody(t)));
        }
        // The result is an unmodifiable copy, so VERBS and VERB_RAW_ROW can't drift apart after
        // class initialization.
        return List.copyOf(out);
    }

    /**
     * Every non-blank line of {@code t}'s body, stripped and joined with
     * newlines. Returns null for a null topic or if every line is blank.
     */
    static String tooltipFromBody(HelpTopic t) {
        if (t == null) return null;
        t.ensureLists();
        List<String> lines = new ArrayList<>();
        for (String ln : t.body) {
            // Null and blank lines are dropped and the rest stripped. For example, a body of ["
            // Teleports you. ", "", null] gives "Teleports you.".
            if (ln != null && !ln.isBlank()) lines.add(ln.strip());
        }
        return lines.isEmpty() ? null : String.join("\n", lines);
    }

    /** The admin verb labels + the trailing special rows, in display order —
     *  the root admin menu's {@code lines}. */
    static String[] verbLines() {
        List<String> out = new ArrayList<>();
        for (Verb v : VERBS) { out.add(v.label); }
        out.add("Type a raw command ...");
        out.add("[Esc] Close");
        return out.toArray(new String[0]);
    }

    /** Parallel hover tips for {@link #verbLines} (null = no tooltip for
     *  that row): each verb row's own tooltip and null for the two special
     *  trailing rows (Type a raw command / Close). */
    static String[] verbTooltips() {
        List<String> out = new ArrayList<>();
        for (Verb v : VERBS) { out.add(v.tooltip); }
        // This list must stay index-aligned with verbLines(). Any row added there needs a matching
        // entry here at the same position, or the tooltips shift onto the wrong rows.
        out.add(null);   // Type a raw command ...
        out.add(null);   // [Esc] Close
        return out.toArray(new String[0]);
    }

    /** The verb a root admin-menu press maps to, or null for the special
     *  rows (Type a raw command ... / Close) — pure, the same index mapping
     *  {@link #verbLines} uses. */
    static String verbFor(int row) {
        // Rows at VERBS.size() and beyond return null. The caller tells the raw-command row apart
        // from Close by comparing against VERB_RAW_ROW.
        return (row < 0 || row >= VERBS.size()) ? null : VERBS.get(row).verb;
    }

    /** The editable room fields, in menu order. */
    private static final List<Verb> EDIT_ROOM_FIELDS = List.of(
            new Verb("name", "name <text>  — set the room's name"),
            new Verb("desc", "desc <text>  — set the room's description (linted)"),
            new Verb("sector", "sector  — set this room's sector"),
            new Verb("look-at", "look-at <keyword> <text>  — add/update a LOOK AT entry"),
            new Verb("look-at-del", "look-at-del <keyword>  — remove a LOOK AT entry"),
            new Verb("ambient", "ambient list|add|remove|clear  — this room's ambient lines"),
            new Verb("script", "script list|clear|<trigger> ...  — this room's script hooks"));

    /** The room field-edit menu's rows + a trailing Cancel. */
    static String[] editRoomFieldLines() {
        return closable(EDIT_ROOM_FIELDS, "[Esc] Cancel");
    }

    /** Alias of {@link #editRoomFieldLines}. */
    static String[] reditLines() { return editRoomFieldLines(); }

    /** The field verb a {@link #editRoomFieldLines} press maps to, or null
     *  for Cancel — pure, the same index mapping. */
    static String editRoomFieldFor(int row) {
        // Each option table's index is its row index because closable() adds only a trailing close
        // row. The Cancel row is at the table's size() and maps to null.
        return (row < 0 || row >= EDIT_ROOM_FIELDS.size()) ? null : EDIT_ROOM_FIELDS.get(row).verb;
    }

    /** Alias of {@link #editRoomFieldFor}. */
    static String reditFieldFor(int row) { return editRoomFieldFor(row); }

    /** The reload sub-menu options, in display order. */
    private static final List<Verb> RELOAD_OPTIONS = List.of(
            new Verb("area", "area  — reload the live world from its store"),
            new Verb("area-list", "area list  — list bundled areas & which are in the database"),
            new Verb("area-code", "area <code>  — re-import one area over the database (destructive)"),
            new Verb("config", "config  — re-read the Mongo config doc and apply live changes"));

    static String[] reloadLines() { return closable(RELOAD_OPTIONS, "[Esc] Cancel"); }

    /**
     * The verb values are keys, not typed words. "area" and "area-code" are distinct options even
     * though both labels start with "area".
     */
    static String reloadOptionFor(int row) {
        return (row < 0 || row >= RELOAD_OPTIONS.size()) ? null : RELOAD_OPTIONS.get(row).verb;
    }

    /** The generation sub-menu options, in display order. */
    private static final List<Verb> GENERATE_OPTIONS = List.of(
            new Verb("sprite", "sprite <slug> <desc>  — assign a generated NPC/item sprite"),
            new Verb("sheet", "sheet <slug> <desc>  — assign a generated sprite sheet (mobs only, v1/v2)"),
            new Verb("activity", "activity <slug> <desc>  — assign a generated activity sheet (mobs only, v1/v2)"),
            new Verb("base", "base <slug> <desc>  — generate/re-roll a v3 base sheet (mobs only)"),
            new Verb("pose", "pose <slug> <activity>  — regenerate one v3 activity pose (mobs only)"),
            new Verb("basecell", "basecell <slug> <cell>  — repair one v3 base-sheet cell (mobs only)"),
            new Verb("playerpose", "playerpose <player> [activity]  — generate an online player's activity pose(s)"),
            new Verb("skybox", "skybox <desc>  — generate a skybox for the current room"),
            new Verb("area", "area <code> [style]  — generate art for a whole area"),
            new Verb("area-force", "area <code> force ...  — regenerate art, even already-generated"));

    /** The generation sub-menu's rows + a trailing Cancel. */
    static String[] generateLines() { return closable(GENERATE_OPTIONS, "[Esc] Cancel"); }

    /**
     * "area-force" is its own key, separate from "area", although its label reads "area <code>
     * force".
     */
    static String generateOptionFor(int row) {
        return (row < 0 || row >= GENERATE_OPTIONS.size()) ? null : GENERATE_OPTIONS.get(row).verb;
    }

    /** The character-portrait sub-menu options, in display order. */
    private static final List<Verb> ART_OPTIONS = List.of(
            new Verb("player", "player <charName> <desc>  — assign a generated character portrait"),
            new Verb("clear", "clear <charName>  — remove a character's portrait"));

    /** The portrait sub-menu's rows + a trailing Cancel. */
    static String[] artLines() { return closable(ART_OPTIONS, "[Esc] Cancel"); }

    static String artOptionFor(int row) {
        return (row < 0 || row >= ART_OPTIONS.size()) ? null : ART_OPTIONS.get(row).verb;
    }


    /** The {@code force} scope picker options — regenerate mob/obj art, or both. */
    private static final List<Verb> FORCE_SCOPE_OPTIONS = List.of(
            new Verb("mobs", "mobs  — regenerate NPC art only"),
            new Verb("objects", "objects  — regenerate object art only"),
            new Verb("all", "all  — regenerate both mobs and objects"));

    static String[] forceScopeLines() { return closable(FORCE_SCOPE_OPTIONS, "[Esc] Cancel"); }

    static String forceScopeFor(int row) {
        return (row < 0 || row >= FORCE_SCOPE_OPTIONS.size()) ? null
                : FORCE_SCOPE_OPTIONS.get(row).verb;
    }

    /** The mob sub-menu options: activity, schedule, dark and appearance. */
    private static final List<Verb> MOB_SUB_VERBS = List.of(
            new Verb("activity", "activity  — set a live mob's current posture"),
            new Verb("schedule", "schedule  — add/clear an NPC template's daily routine"),
            new Verb("dark", "dark  — show/set/clear a template's dark silhouette override"),
            new Verb("appearance", "appearance  — show/set/clear a template's appearance override"));

    static String[] mobSubVerbLines() { return closable(MOB_SUB_VERBS, "[Esc] Cancel"); }

    static String mobSubVerbFor(int row) {
        return (row < 0 || row >= MOB_SUB_VERBS.size()) ? null
                : MOB_SUB_VERBS.get(row).verb;
    }

    /** Stat sub-menu options: this room, pick a room, pick a player, or type
     *  a room id / player name. */
    private static final List<Verb> STAT_OPTIONS = List.of(
            new Verb("this-room", "This room  — stat the room you're standing in"),
            new Verb("pick-room", "Pick room...  — browse for a room to stat"),
            new Verb("pick-player", "Pick player...  — browse for a player to stat"),
            new Verb("type", "Type...  — type a room id or player name"));

    static String[] statLines() { return closable(STAT_OPTIONS, "[Esc] Cancel"); }

    static String statOptionFor(int row) {
        return (row < 0 || row >= STAT_OPTIONS.size()) ? null : STAT_OPTIONS.get(row).verb;
    }

    /** The sector picker: each sector's terrain label in declaration order,
     *  plus a trailing {@code [Esc] Cancel}. */
    static String[] sectorLines() {
        List<String> out = new ArrayList<>();
        // The declaration order of Sector defines the row order here and in sectorFor. Reordering
        // the enum changes which row picks which sector.
        for (Sector s : Sector.values()) { out.add(s.terrain()); }
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    /** The {@link Sector} a {@link #sectorLines} press maps to, or null for
     *  Cancel/out-of-range — pure, the same index mapping. */
    static Sector sectorFor(int row) {
        Sector[] values = Sector.values();
        return (row < 0 || row >= values.length) ? null : values[row];
    }

    /** The direction picker: every {@link Direction} in declaration order,
     *  lowercased, + a trailing {@code [Esc] Cancel}. */
    static String[] directionLines() {
        List<String> out = new ArrayList<>();
        for (Direction d : Direction.values()) { out.add(d.name().toLowerCase(Locale.ROOT)); }
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    /** The lowercase direction name a {@link #directionLines} press maps to,
     *  or null for Cancel/out-of-range — pure, the same index mapping. */
    static String directionFor(int row) {
        Direction[] values = Direction.values();
        // Locale.ROOT keeps the lowercasing fixed. A locale-sensitive toLowerCase could turn 'I'
        // into a dotless i under some default locales.
        return (row < 0 || row >= values.length) ? null : values[row].name().toLowerCase(Locale.ROOT);
    }

    /** Area picker: one "name  (code)" row per area + a trailing Cancel. */
    static String[] areaLines(List<AreaRegistry.Entry> areas) {
        List<String> out = new ArrayList<>();
        for (AreaRegistry.Entry e : areas) { out.add(e.name + "  (" + e.code + ")"); }
        out.add("[Esc] Cancel");
        return out.toArray(new String[0]);
    }

    /** The {@link AreaRegistry.Entry} a {@link #areaLines} press maps to, or
     *  null for Cancel/out-of-range — pure, the same index mapping. */
    static AreaRegistry.Entry areaFor(List<AreaRegistry.Entry> areas, int row) {
        // The list must be the same one, in the same order, that was passed to areaLines.
        // Otherwise a press resolves to a different area than the one shown.
        return (row < 0 || row >= areas.size()) ? null : areas.get(row);
    }

    /** Build menu rows from an option table's labels plus a closing item. */
    private static String[] closable(List<Verb> options, String closeLabel) {
        // The close row is always last, at index options.size(), which every *For lookup maps to
        // null.
        List<String> out = new ArrayList<>();
        for (Verb v : options) { out.add(v.label); }
        out.add(closeLabel);
        return out.toArray(new String[0]);
    }
}
