package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.AppearanceFeature;
import com.syvofen.gm.common.ai.ArtVersion;
import com.syvofen.gm.common.ai.BodyPlan;
import com.syvofen.gm.common.ai.Material;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.ai.SizeClass;
import com.syvofen.gm.common.ai.VisualEffect;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.Role;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.LiveInstanceView;
import com.syvofen.gm.common.protocol.MobTemplateView;
import com.syvofen.gm.common.world.ActivityScheduleEntry;
import com.syvofen.gm.common.world.ClassicMobStats;
import com.syvofen.gm.common.world.DamageModifier;
import com.syvofen.gm.common.world.DamageType;
import com.syvofen.gm.common.world.NpcActivity;
import com.syvofen.gm.common.world.NpcBehavior;
import com.syvofen.gm.common.world.NpcStatOverride;
import com.syvofen.gm.common.world.PatrolRoute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/** Builds the modal's rows and produces the admin mutation commands — pure, no GL. */
final class MobEditDialog {

    /** A row's interactivity. Header rows (section titles + a few notices) render in a
     *  muted tone and are skipped by focus traversal — arrowing down a long sheet lands
     *  only on the fields you can actually act on. */
    enum RowKind { HEADER, FIELD }

    /** What (if any) program affordance a row carries: open the viewer for an existing
     *  program, remove it, or open the add prompt. NONE for ordinary field rows. */
    enum ProgramAction { NONE, EDIT, DELETE, ADD }

    /** The trigger vocabulary offered in the add-program prompt; the UI never offers a
     *  free-text trigger. */
    static final String[] PROGRAM_TRIGGERS = {
        "greet_prog", "all_greet_prog", "speech_prog", "rand_prog",
        "fight_prog", "hitprcnt_prog", "give_prog", "entry_prog",
        "exit_prog", "death_prog", "quest_offer_prog", "quest_turnin_prog",
    };

    /** A deliberately generous cap — programs can legitimately be long scripts. */
    static final int PROGRAM_SCRIPT_MAX_LEN = 8000;

    /** What (if any) schedule/patrol affordance a row carries. */
    enum ScheduleAction { NONE, ENTRY, ADD_ENTRY, CLEAR_SCHEDULE, SET_PATROL, CLEAR_PATROL }

    /** The activity choices offered in the schedule-entry picker. NONE is included so an
     *  operator can close a gap (set no scripted activity for a window). */
    static final NpcActivity[] SCHEDULE_ACTIVITIES = {
        NpcActivity.SLEEP, NpcActivity.SIT, NpcActivity.WORK, NpcActivity.DRINK, NpcActivity.NONE };

    // Row indices of the editable identity and stat rows.
    static final int ROW_KEYWORDS = 4;
    static final int ROW_SHORT_DESCR = 5;
    static final int ROW_LONG_DESCR = 6;
    static final int ROW_DESCRIPTION = 7;
    /**
     * Row 8 is the Stats header, so the stat rows start at 9. The same counting gives ROW_KEYWORDS
     * = 4 after the Identity header, Id, Slug and Area.
     */
    static final int ROW_LEVEL = 9;
    static final int ROW_RACE = 10;
    static final int ROW_CHAR_CLASS = 11;
    static final int ROW_ROLE = 12;
    static final int ROW_BOSS_MULTIPLIER = 13;
    // The Appearance section's rows.
    static final int ROW_BODY_PLAN = 30;
    /**
     * ROW_BODY_PLAN is 30 because rows() appends rows 0–14 through the stats note, 9 derived-stat
     * rows (15–23), 5 more stat rows (24–28) and the Appearance header (29). The rows from
     * material to preview follow in appearanceRows order, so any row added or removed above them
     * shifts every constant here.
     */
    static final int ROW_MATERIAL = 31;
    static final int ROW_SIZE = 32;
    static final int ROW_FEATURES = 33;
    static final int ROW_EFFECTS = 34;
    static final int ROW_PALETTE = 35;
    static final int ROW_TEXTURE = 36;
    static final int ROW_CLEAR_APPEARANCE = 37;
    static final int ROW_PREVIEW_ART_PROMPT = 38;

    /** Upper bounds for the inline text fields. */
    static final int KEYWORDS_MAX_LEN = 200;
    static final int SHORT_DESCR_MAX_LEN = 200;
    static final int LONG_DESCR_MAX_LEN = 2000;
    static final int DESCRIPTION_MAX_LEN = 4000;

    /** Appearance free-text field cap. Palette + texture only — enums cycle and
     *  features/effects toggle, so they need no free-text cap. */
    static final int APPEARANCE_TEXT_MAX_LEN = 200;

    /** Status label for an unstated appearance enum. */
    static final String UNSTATED = "(unstated)";

    /** Label for an enum-override select whose (None) item is selected — no operator
     *  override is set, so the value comes from the slug hash. */
    static final String NO_OVERRIDE_LABEL = "(hashed from slug)";
    /** Step the boss multiplier is nudged by, clamped to the band [0.1,10.0]. */
    static final double BOSS_MULTIPLIER_STEP = 0.5;
    static final double BOSS_MULTIPLIER_MIN = 0.1;
    static final double BOSS_MULTIPLIER_MAX = 10.0;

    /** Label of the always-present "Give item..." row. */
    static final String GIVE_ITEM_LABEL = "Give item...";

    /** The rendered modal rows with their kinds — section titles and notices are
     *  {@link RowKind#HEADER}; every other row is a {@link RowKind#FIELD}. */
    static final class Rows {
        final String[] lines;
        final RowKind[] kinds;
        /** Resolved art entries, in row order. */
        final List<RawSheetEntries.Entry> artEntries;
        /** rowIndex → index into {@link #artEntries}, or -1. */
        final int[] artEntryIndex;
        /** rowIndex → (parallel to {@link #programActions}) index into the program list, or -1. */
        final int[] programIndex;
        /** rowIndex → the program affordance for that row (EDIT/DELETE on a program's lines,
         *  ADD on the add row), or NONE for ordinary field/header rows. Parallel to
         *  {@link #programIndex}, which names WHICH program the EDIT/DELETE targets. */
        final ProgramAction[] programActions;
        /** rowIndex → index into the live spawn-gear list whose row to remove, or -1.
         *  Only gear rows carry an entry. */
        final int[] gearEntryIndex;
        /** The row index of the always-present "Give item..." row — opens the object picker
         *  instead of editing a label. Always ≥ 0 (the row renders even when the gear list
         *  is empty). */
        final int giveItemRow;
        /** rowIndex → (parallel to {@link #scheduleEntryIndex}) the schedule/patrol affordance
         *  for that row, or NONE. ENTRY rows also carry the entry index in
         *  {@link #scheduleEntryIndex} so EDIT targets the right entry. */
        final ScheduleAction[] scheduleActions;
        /** rowIndex → index into the live schedule entry list for an ENTRY row, or -1. */
        final int[] scheduleEntryIndex;

        Rows(String[] lines, RowKind[] kinds, List<RawSheetEntries.Entry> artEntries,
                int[] artEntryIndex, int[] programIndex, ProgramAction[] programActions,
                int[] gearEntryIndex, int giveItemRow,
                ScheduleAction[] scheduleActions, int[] scheduleEntryIndex) {
            // Stores the arrays as given, without copying. rows() builds each one with exactly
            // lines.length entries, all indexed by row.
            this.lines = lines;
            this.kinds = kinds;
            this.artEntries = artEntries;
            this.artEntryIndex = artEntryIndex;
            this.programIndex = programIndex;
            this.programActions = programActions;
            this.gearEntryIndex = gearEntryIndex;
            this.giveItemRow = giveItemRow;
            this.scheduleActions = scheduleActions;
            this.scheduleEntryIndex = scheduleEntryIndex;
        }

        /** The first focusable (FIELD) row, or -1 when there is none. */
        int firstFocusable() {
            for (int i = 0; i < kinds.length; i++) if (kinds[i] == RowKind.FIELD) return i;
            return -1;
        }

        /** The next FIELD row stepping by {@code delta} from {@code from} (wrapping), or
         *  {@code from} when no other FIELD row exists. {@code from} may be -1 (as good as
         *  "before the top"), giving forward steps the first field. */
        int nextFocusable(int from, int delta) {
            int n = kinds.length;
            if (n == 0) return -1;
            // A -1 start is treated as row 0, and the first step moves off it. On a forward step,
            // row 1 is therefore the first row checked.
            int idx = (from < 0) ? 0 : from;
            // Runs at most n steps, so every row is probed once. If only the starting row is a
            // FIELD, the loop comes back to it and returns it.
            for (int step = 0; step < n; step++) {
                // Double modulo keeps negative steps in range. With n = 10, idx 0 and delta -1,
                // (-1 % 10 + 10) % 10 = 9.
                idx = ((idx + delta) % n + n) % n;
                if (kinds[idx] == RowKind.FIELD) return idx;
            }
            return from;
        }
    }

    MobTemplateView template;
    LiveInstanceView live;
    private final String roomId;
    private final Consumer<ClientCommand> send;

    /** Which row currently drives keyboard nudging (a FIELD row). -1 when the sheet
     *  has no focusable rows at all. Owned here so the nudge paths stay GL-free. */
    int focusedRow;
    /** In-flight draft buffers for the inline text fields, reset from the template on
     *  every refresh. */
    String draftKeywords;
    String draftShortDescr;
    String draftLongDescr;
    String draftDescription;

    /** The target room id this dialog was opened against — the admin commands carry it
     *  to the server. */
    String roomId() { return roomId; }

    MobEditDialog(MobTemplateView template, String roomId, Consumer<ClientCommand> send) {
        this(template, null, roomId, send);
    }

    /** @param live a selected LIVE instance resolved from this template, or {@code null}.
     *  Present → an extra "Live instance" sheet follows the field rows; absent → none. */
    MobEditDialog(MobTemplateView template, LiveInstanceView live, String roomId,
                  Consumer<ClientCommand> send) {
        this.roomId = roomId;
        this.send = send;
        this.template = template;
        this.live = live;
        resetDrafts();
        // Land focus on the first actual field — section headers stay display-only.
        this.focusedRow = rows(template, live).firstFocusable();
    }

    /** Move keyboard focus to the next (+1) / previous (-1) FIELD row, wrapping. Headers
     *  are skipped — the cursor never lands on a section title. */
    void moveFocus(int delta) {
        // Rebuilds the full row list on every move, so focus always reflects the current template
        // and live view.
        focusedRow = rows(template, live).nextFocusable(focusedRow, delta);
    }

    /** Replace the model view in place and drop any in-flight edit drafts so typed text
     *  never leaks into the next mob's editor. No live instance. */
    void refresh(MobTemplateView template) { refresh(template, null); }

    /** Replace the model view + resolved live instance in place and drop any in-flight
     *  edit drafts so typed text never leaks into the next mob's editor. {@code live} is
     *  {@code null} when no live instance follows this payload. */
    void refresh(MobTemplateView template, LiveInstanceView live) {
        this.template = template;
        this.live = live;
        resetDrafts();
        // Refresh re-renders the rows; keep the focus on a still-valid field row.
        Rows r = rows(template, live);
        // The row count changes between payloads (the live sheet appears or disappears, program,
        // gear or schedule counts shift). A focus index may then be past the end or sit on a
        // header, and either case falls back to the first field.
        if (focusedRow < 0 || focusedRow >= r.kinds.length
                || r.kinds[focusedRow] != RowKind.FIELD) {
            focusedRow = r.firstFocusable();
        }
    }

    private void resetDrafts() {
        // Drafts restart from the template's stored text, so any uncommitted typing is discarded
        // on every refresh.
        draftKeywords = template.keywords;
        draftShortDescr = template.shortDescr;
        draftLongDescr = template.longDescr;
        draftDescription = template.description;
    }

    void commitKeywords() {
        template.keywords = draftKeywords;
        // Slot order after the slug, as used across this class: keywords, short, long,
        // description, ratio, race, class, role, boss multiplier, level. Each single-column commit
        // fills only its own slot and leaves the rest null. The local template is updated before
        // sending, so the sheet shows the new text at once.
        send.accept(ClientCommand.editMob(roomId, template.slug, draftKeywords, null, null, null,
                null, null, null, null, null, null));
    }

    void commitShortDescr() {
        template.shortDescr = draftShortDescr;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, draftShortDescr, null, null,
                null, null, null, null, null, null));
    }

    void commitLongDescr() {
        template.longDescr = draftLongDescr;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, null, draftLongDescr, null,
                null, null, null, null, null, null));
    }

    void commitDescription() {
        template.description = draftDescription;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, null, null, draftDescription,
                null, null, null, null, null, null));
    }

    // ---- Schedule / patrol ----------------------------------------------------------------
    //
    // The schedule is the WHOLE effective list; for multiple entries covering the same hour,
    // the first entry in list order wins. Every mutation updates the template's list and
    // sends the complete new list over the schedule command.

    /** Persist the given whole schedule list for this mob (replaces the stored list). */
    void commitSchedule(List<ActivityScheduleEntry> schedule) {
        // A null list is treated as empty. The template and the command each get their own copy,
        // so neither list aliases the caller's or the other's.
        template.schedule = new ArrayList<>(schedule != null ? schedule : List.of());
        send.accept(ClientCommand.editMobSchedule(roomId, template.slug,
                new ArrayList<>(template.schedule)));
    }

    /** Append one entry at the end of the list. Priority-by-list-order means a new entry
     *  gives way to earlier entries inside its window — see {@link #scheduleOverlapsEarlier}. */
    void addScheduleEntry(ActivityScheduleEntry entry) {
        // The new entry goes last, which gives it the lowest priority wherever its hours overlap
        // an earlier entry.
        List<ActivityScheduleEntry> next = new ArrayList<>(template.schedule);
        next.add(entry);
        commitSchedule(next);
    }

    /** Replace entry {@code index} with an edited copy (same list position, no re-priority). */
    void replaceScheduleEntry(int index, ActivityScheduleEntry entry) {
        // An index out of range is ignored, with nothing changed and nothing sent. The same
        // applies in deleteScheduleEntry.
        if (index < 0 || index >= template.schedule.size()) return;
        List<ActivityScheduleEntry> next = new ArrayList<>(template.schedule);
        next.set(index, entry);
        commitSchedule(next);
    }

    void deleteScheduleEntry(int index) {
        if (index < 0 || index >= template.schedule.size()) return;
        List<ActivityScheduleEntry> next = new ArrayList<>(template.schedule);
        next.remove(index);
        commitSchedule(next);
    }

    /** Clear the whole daily schedule. */
    void clearSchedule() {
        commitSchedule(List.of());
    }

    // ---- patrol route ----------------------------------------------------------------------

    /** Persist the given route. A null route or one with fewer than two waypoints CLEARS the
     *  mob's route (sent as an empty waypoints list); otherwise a copy is sent. */
    void commitPatrol(PatrolRoute route) {
        // A route with fewer than two waypoints is treated as none. One waypoint clears the route
        // just like null or an empty list.
        if (route == null || route.waypoints == null || route.waypoints.size() < 2) {
            template.patrolRoute = null;
            // Clearing the local verdict as well means no old "invalid" warning survives a cleared
            // route.
            template.patrolRouteValid = null;
            PatrolRoute clear = new PatrolRoute();   // empty waypoints => clears the route
            clear.waypoints = new ArrayList<>();
            send.accept(ClientCommand.editMobPatrol(roomId, template.slug, clear));
            return;
        }
        PatrolRoute copy = new PatrolRoute();
        // A missing mode defaults to LOOP before sending.
        copy.mode = route.mode != null ? route.mode : PatrolRoute.Mode.LOOP;
        // Copies the waypoint list, so later edits to the caller's route neither change the view
        // nor the sent command.
        copy.waypoints = new ArrayList<>(route.waypoints);
        // The validity verdict is unknown until the server reports it, so clear any stale value.
        template.patrolRoute = copy;
        template.patrolRouteValid = null;
        send.accept(ClientCommand.editMobPatrol(roomId, template.slug, copy));
    }

    void clearPatrol() {
        commitPatrol(null);
    }

    /** True when some hour is covered by BOTH the candidate and an existing entry (which,
     *  listed earlier, wins there). */
    static boolean scheduleOverlapsEarlier(List<ActivityScheduleEntry> existing,
                                           ActivityScheduleEntry candidate) {
        // Null inputs and null entries never count as overlapping.
        if (existing == null || candidate == null) return false;
        for (ActivityScheduleEntry e : existing) {
            if (e == null) continue;
            // Probes each of the 24 hours through matches() instead of comparing start and end, so
            // any window shape that matches() accepts is checked the same way.
            for (int hour = 0; hour < 24; hour++) {
                if (e.matches(hour) && candidate.matches(hour)) return true;
            }
        }
        return false;
    }

    /** Parse a comma-separated waypoint list into a loop route, preserving order.
     *  Blank tokens are dropped. */
    static PatrolRoute parsePatrolWaypoints(String csv) {
        PatrolRoute route = new PatrolRoute();
        route.mode = PatrolRoute.Mode.LOOP;
        if (csv == null || csv.isBlank()) return route;
        // "a, ,b" yields [a, b]; duplicates and order are kept. A blank string gives an empty
        // route, which commitPatrol treats as a clear.
        for (String part : csv.split(",")) {
            String id = part.trim();
            if (!id.isEmpty()) route.waypoints.add(id);
        }
        return route;
    }

    /** The picker labels for {@link #SCHEDULE_ACTIVITIES}, in the same order, followed by
     *  a cancel line. */
    static String[] activityPickerLines() {
        String[] lines = new String[SCHEDULE_ACTIVITIES.length + 1];
        for (int i = 0; i < SCHEDULE_ACTIVITIES.length; i++) {
            // Picker index i maps to SCHEDULE_ACTIVITIES[i]. The extra final index is the cancel
            // line.
            lines[i] = SCHEDULE_ACTIVITIES[i].name().toLowerCase(java.util.Locale.ROOT);
        }
        lines[SCHEDULE_ACTIVITIES.length] = "[Esc] Cancel";
        return lines;
    }

    /** Remove one authored spawn-gear entry by its index in the live list. */
    void commitRemoveGear(int gearIndex) {
        // An index out of range is ignored. The entry is named by its object slug on the wire, and
        // the local gear list is left for the server's next payload.
        if (gearIndex < 0 || gearIndex >= template.spawnGear.size()) return;
        MobTemplateView.GearEntry g = template.spawnGear.get(gearIndex);
        send.accept(ClientCommand.editMobGear(roomId, template.slug, "remove", g.objSlug, -1));
    }

    /** Add one authored spawn-gear entry from the object picker. */
    void commitGiveGear(String objSlug, int wearLoc) {
        // A null or blank slug sends nothing; otherwise the slug is trimmed before sending.
        if (objSlug == null || objSlug.isBlank()) return;
        send.accept(ClientCommand.editMobGear(roomId, template.slug, "add",
                objSlug.trim(), wearLoc));
    }

    /** Effective level: an operator pin wins, else the value the server resolved from the
     *  slug hash ({@code resolvedLevel}), else 1. */
    int levelValue() {
        // A level of 0 or less means no operator pin. The resolved level of 0 or less means the
        // server supplied none.
        return template.level > 0 ? template.level : (template.resolvedLevel > 0 ? template.resolvedLevel : 1);
    }

    /** Nudge the level override by {@code steps} (clamped to [1,60]) and send a
     *  {@code mob-edit} for that one column. */
    void nudgeLevel(int steps) {
        // Clamped to [1, 60]. With level 59, +5 gives 60. With no pin and resolvedLevel 12, +1
        // pins and sends 13.
        int next = Math.max(1, Math.min(60, levelValue() + steps));
        template.level = next;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, null, null, null,
                null, null, null, null, null, next));
    }

    /** Step the race override by {@code delta} through (hash baseline) → the races, and
     *  send that one column. The hash-baseline item sends the empty string. */
    void cycleRace(int delta) { setRaceIndex(raceSelectIndex() + delta); }

    /** Set the race override to the given SELECT item index (0 = none, 1.. = enum ordinal)
     *  and send that one column. */
    void setRaceIndex(int idx) {
        // The empty string for the baseline item is how an override column is cleared on the wire.
        // A null slot means the column is not part of this edit.
        Race chosen = enumSelectValue(Race.class, idx);
        ensureOverride().race = chosen;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, null, null, null,
                null, chosen == null ? "" : chosen.name(), null, null, null, null));
    }

    /** The SELECT item index the persisted race override maps to (0 = hash baseline). */
    int raceSelectIndex() {
        // Reads the override without creating it, so only showing the select never adds an empty
        // override block.
        return enumSelectIndex(overrideOrNull() != null ? overrideOrNull().race : null);
    }

    /** The race SELECT's item list: the hash baseline first, then the races. */
    static String[] raceSelectItems() { return enumSelectItems(Race.class, NO_OVERRIDE_LABEL); }

    /** Step the class override by {@code delta} through (hash baseline) → the classes,
     *  and send that one column. */
    void cycleCharClass(int delta) { setCharClassIndex(charClassSelectIndex() + delta); }

    void setCharClassIndex(int idx) {
        CharClass chosen = enumSelectValue(CharClass.class, idx);
        ensureOverride().charClass = chosen;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, null, null, null,
                null, null, chosen == null ? "" : chosen.name(), null, null, null));
    }

    int charClassSelectIndex() {
        return enumSelectIndex(overrideOrNull() != null ? overrideOrNull().charClass : null);
    }

    static String[] charClassSelectItems() {
        return enumSelectItems(CharClass.class, NO_OVERRIDE_LABEL);
    }

    /** Step the role override by {@code delta} through (hash baseline) → the roles, and
     *  send that one column. */
    void cycleRole(int delta) { setRoleIndex(roleSelectIndex() + delta); }

    void setRoleIndex(int idx) {
        Role chosen = enumSelectValue(Role.class, idx);
        ensureOverride().role = chosen;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, null, null, null,
                null, null, null, chosen == null ? "" : chosen.name(), null, null));
    }

    int roleSelectIndex() {
        return enumSelectIndex(overrideOrNull() != null ? overrideOrNull().role : null);
    }

    static String[] roleSelectItems() { return enumSelectItems(Role.class, NO_OVERRIDE_LABEL); }

    /** Effective boss multiplier for display — an operator pin wins, else the value the
     *  server resolved from the slug hash ({@code resolvedBossMultiplier}), else 1.0. */
    double bossMultiplierValue() {
        Double pinned = overrideOrNull() != null ? overrideOrNull().bossMultiplier : null;
        return pinned != null ? pinned
                : (template.resolvedBossMultiplier > 0.0 ? template.resolvedBossMultiplier : 1.0);
    }

    /** The effective boss multiplier formatted via {@link #formatBoss}. */
    String bossMultiplierDisplay() {
        return formatBoss(bossMultiplierValue());
    }

    /** Nudge the boss multiplier by {@code steps * BOSS_MULTIPLIER_STEP}, clamped to the
     *  [0.1,10.0] band, and send that one column. The value travels as a decimal string. */
    void nudgeBossMultiplier(int steps) {
        // From the resolved or default value, +2 steps turns 1.0 into 2.0. Stepping down from 0.5
        // gives 0.0, which is clamped to 0.1, and the next step up gives 0.6.
        double next = bossMultiplierValue() + steps * BOSS_MULTIPLIER_STEP;
        next = Math.max(BOSS_MULTIPLIER_MIN, Math.min(BOSS_MULTIPLIER_MAX, next));
        // Round to one decimal so float drift can never produce 1.7999999 on the wire.
        next = Math.round(next * 10.0) / 10.0;
        // The first nudge pins the value. A mob showing a hashed 1.0 gets an explicit 1.5 override
        // after one step up.
        ensureOverride().bossMultiplier = next;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, null, null, null,
                null, null, null, null, formatBoss(next), null));
    }

    /** The operator override block, or null when this mob carries none. Read-only
     *  accessor — never creates the block. */
    private NpcStatOverride overrideOrNull() {
        return template.statOverride;
    }

    /** The operator override block, created on first pin. */
    private NpcStatOverride ensureOverride() {
        // Created on the first pin only. A mob that is never pinned keeps a null override, and its
        // labels read as hashed from the slug.
        if (template.statOverride == null) template.statOverride = new NpcStatOverride();
        return template.statOverride;
    }

    /** Wrap {@code idx} into a select's item range of size {@code size} (floor-mod, so a
     *  negative never indexes out of range). */
    private static int wrapIndex(int idx, int size) { return ((idx % size) + size) % size; }

    /** SELECT index for an enum value: 0 = the hash baseline/(none), 1.. = ordinal+1. */
    private static <E extends Enum<E>> int enumSelectIndex(E current) {
        // Maps null to slot 0 and each constant to ordinal + 1, matching the item layout from
        // enumSelectItems.
        return (current == null) ? 0 : 1 + current.ordinal();
    }

    /** Enum value for a (wrapped) SELECT index: 0 → null, 1.. → constant ordinal+1. */
    private static <E extends Enum<E>> E enumSelectValue(Class<E> type, int idx) {
        E[] values = type.getEnumConstants();
        // Wraps into values.length + 1 items. With 5 constants and idx -1, the index wraps to 5,
        // the last constant, so cycling down from the baseline reaches the end of the list.
        int clamped = wrapIndex(idx, values.length + 1);
        return (clamped == 0) ? null : values[clamped - 1];
    }

    private static <E extends Enum<E>> String[] enumSelectItems(Class<E> type, String noneLabel) {
        E[] values = type.getEnumConstants();
        String[] items = new String[values.length + 1];
        items[0] = noneLabel;
        for (int i = 0; i < values.length; i++) items[i + 1] = values[i].name();
        return items;
    }

    /** Boss multiplier as display/wire text: whole values render with one decimal ("1.0"),
     *  fractional ones as-is ("1.5") — locale-independent. */
    private static String formatBoss(double value) {
        // Locale.ROOT keeps the dot as the decimal separator. Whole values get one decimal
        // ("2.0"); others use Double's own text ("1.5", "0.1"). The clamp to at most 10.0 keeps
        // them out of exponent notation.
        if (value == Math.rint(value)) return String.format(java.util.Locale.ROOT, "%.1f", value);
        return String.format(java.util.Locale.ROOT, "%s", value);
    }

    // ---- Appearance --------------------------------------------------------------------------
    //
    // A mob's descriptive look. Every appearance mutation composes the CURRENT appearance (or an
    // empty one for a first pin) with the one changed facet and sends the whole block, then
    // updates the local view in place so the sheet reflects the choice immediately. The
    // "(unstated)" select items clear a facet.

    /** Step the body plan by {@code delta} through (unstated) → the BodyPlan ordinals, wrapping. */
    void cycleBodyPlan(int delta) {
        // Works on a fresh copy from appearanceOrEmpty. A cycle on a mob with no appearance
        // creates a block with only this facet set.
        MobAppearance a = appearanceOrEmpty();
        a.bodyPlan = cycleEnum(BodyPlan.class, a.bodyPlan, delta);
        commitAppearance(a);
    }

    /** Step the material by {@code delta} through (unstated) → the Material ordinals, wrapping. */
    void cycleMaterial(int delta) {
        MobAppearance a = appearanceOrEmpty();
        a.material = cycleEnum(Material.class, a.material, delta);
        commitAppearance(a);
    }

    /** Step the size band by {@code delta} through (unstated) → the SizeClass ordinals, wrapping. */
    void cycleSize(int delta) {
        MobAppearance a = appearanceOrEmpty();
        a.size = cycleEnum(SizeClass.class, a.size, delta);
        commitAppearance(a);
    }

    /** SELECT index for the current body plan: 0 = unstated, 1.. = ordinal+1. */
    int bodyPlanSelectIndex() {
        return enumSelectIndex(template.appearance != null ? template.appearance.bodyPlan : null);
    }

    /** The body-plan SELECT's item list: unstated first, then the plans. */
    static String[] bodyPlanSelectItems() { return enumSelectItems(BodyPlan.class, UNSTATED); }

    /** Picking from the body-plan SELECT replaces the current appearance (the other facets kept)
     *  and re-sends — "(unstated)" CLEARS the body plan. */
    void setBodyPlanIndex(int idx) {
        MobAppearance a = appearanceOrEmpty();
        a.bodyPlan = enumSelectValue(BodyPlan.class, idx);
        commitAppearance(a);
    }

    /** SELECT index for the current material: 0 = unstated, 1.. = ordinal+1. */
    int materialSelectIndex() {
        return enumSelectIndex(template.appearance != null ? template.appearance.material : null);
    }

    /** The material SELECT's item list: unstated first, then the materials. */
    static String[] materialSelectItems() { return enumSelectItems(Material.class, UNSTATED); }

    void setMaterialIndex(int idx) {
        MobAppearance a = appearanceOrEmpty();
        a.material = enumSelectValue(Material.class, idx);
        commitAppearance(a);
    }

    /** SELECT index for the current size band: 0 = unstated, 1.. = ordinal+1. */
    int sizeSelectIndex() {
        return enumSelectIndex(template.appearance != null ? template.appearance.size : null);
    }

    /** The size SELECT's item list: unstated first, then the size bands. */
    static String[] sizeSelectItems() { return enumSelectItems(SizeClass.class, UNSTATED); }

    void setSizeIndex(int idx) {
        MobAppearance a = appearanceOrEmpty();
        a.size = enumSelectValue(SizeClass.class, idx);
        commitAppearance(a);
    }

    /** Toggle one exterior feature flag in/out of the set, then re-send. Empty set → no features. */
    void toggleFeature(AppearanceFeature feature) {
        if (feature == null) return;
        MobAppearance a = appearanceOrEmpty();
        // The copy from appearanceOrEmpty always has non-null feature and effect sets, so
        // contains/add/remove need no null check.
        if (a.features.contains(feature)) a.features.remove(feature);
        else a.features.add(feature);
        commitAppearance(a);
    }

    /** Toggle one visual effect flag in/out of the set, then re-send. Empty set → no effects. */
    void toggleEffect(VisualEffect effect) {
        if (effect == null) return;
        MobAppearance a = appearanceOrEmpty();
        if (a.effects.contains(effect)) a.effects.remove(effect);
        else a.effects.add(effect);
        commitAppearance(a);
    }

    /** Set (or clear, when blank) the palette free-text field and re-send. */
    void commitPalette(String palette) {
        MobAppearance a = appearanceOrEmpty();
        // Blank text stores null, so clearing the field unsets the palette instead of storing
        // whitespace.
        a.palette = blankToNull(palette);
        commitAppearance(a);
    }

    /** Set (or clear, when blank) the texture free-text field and re-send. */
    void commitTexture(String texture) {
        MobAppearance a = appearanceOrEmpty();
        a.texture = blankToNull(texture);
        commitAppearance(a);
    }

    /** Clear the whole appearance block: drops the local view's appearance, then sends the
     *  bare clear command. */
    void clearAppearance() {
        // Sends the dedicated clear command rather than an empty appearance block.
        template.appearance = null;
        send.accept(ClientCommand.editMobClearAppearance(roomId, template.slug));
    }

    // ---- Render ratio -------------------------------------------------------------------------

    /** Assign (or, on blank, clear) the mob's render ratio and send a {@code mob-edit
     *  ratio} carrying the name verbatim; a cleared ratio is sent as the empty string. */
    void commitRatio(String ratioWire) {
        // Only blank input is collapsed. Other text, including surrounding spaces, is stored and
        // sent as typed.
        String ratio = blankToNull(ratioWire);
        template.ratio = ratio;
        String wire = ratio == null ? "" : ratio;
        send.accept(ClientCommand.editMob(roomId, template.slug, null, null, null, null,
                wire, null, null, null, null, null));
    }

    /** Persist this whole appearance block for the selected mob and reflect it on the local
     *  view immediately. The block is COPIED on both sides of the send so the view and the
     *  held {@link com.syvofen.gm.common.protocol.ClientCommand} message never alias the
     *  dialog's working copy. */
    void commitAppearance(MobAppearance appearance) {
        // Copies before storing and again for the command. Later edits to the caller's block, the
        // view, or the queued message cannot reach one another.
        MobAppearance copy = copyAppearance(appearance);
        template.appearance = copy;
        // The whole block is sent, not just the changed facet, so every facet already in the view
        // is re-sent unchanged.
        send.accept(ClientCommand.editMobAppearance(roomId, template.slug, copyAppearance(copy)));
    }

    /** The current appearance as a fresh working copy (or a fresh empty one for a first pin),
     *  so edits and sends never share the view's block. */
    MobAppearance appearanceOrEmpty() {
        return copyAppearance(template.appearance);
    }

    /** Cycle an enum value through (none) → ordinal 0.. → (none), stepping by {@code delta}
     *  (floor-mod so a negative never indexes out of range). {@code current == null} is the
     *  (none) slot; the value at selector index {@code i + 1} is {@code type.getEnumConstants()[i]}. */
    static <E extends Enum<E>> E cycleEnum(Class<E> type, E current, int delta) {
        E[] values = type.getEnumConstants();
        // indexOf on the constant array gives the same position as ordinal() for enum constants.
        int idx = (current == null) ? 0 : (indexOf(values, current) + 1);
        int n = values.length + 1;                  // item 0 = (none), items 1.. = ordinals
        // n counts the (none) slot. For a 4-constant enum, n = 5, and stepping -1 from (none) at 0
        // lands on 4, the last constant.
        idx = ((idx + delta) % n + n) % n;
        return idx == 0 ? null : values[idx - 1];
    }

    /** Position of {@code value} in {@code values}, or -1 when absent. */
    private static <E extends Enum<E>> int indexOf(E[] values, E value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) return i;
        }
        return -1;
    }

    /** A deep-enough copy of an appearance block (its feature/effect sets are cloned) so the
     *  dialog's working copy never aliases the view's block. Null → a fresh empty block. */
    static MobAppearance copyAppearance(MobAppearance src) {
        MobAppearance copy = new MobAppearance();
        if (src == null) return copy;
        copy.bodyPlan = src.bodyPlan;
        copy.material = src.material;
        copy.features = src.features != null
                ? EnumSet.copyOf(src.features) : EnumSet.noneOf(AppearanceFeature.class);
        copy.effects = src.effects != null
                ? EnumSet.copyOf(src.effects) : EnumSet.noneOf(VisualEffect.class);
        copy.size = src.size;
        copy.palette = src.palette;
        copy.texture = src.texture;
        return copy;
    }

    /** Collapse blank to null so a cleared free-text field reads as unset. */
    private static String blankToNull(String s) { return (s == null || s.isBlank()) ? null : s; }

    /** Add a brand-new program to this mob. Each program command carries the CURRENT
     *  program count as an optimistic-concurrency guard and leaves the local view alone. */
    void commitAddProgram(String trigger, String argument, String script) {
        // The expected count is taken from the local view, and program commands never change that
        // view. Two commands sent before a refresh therefore carry the same count.
        int expected = (template.programs == null) ? 0 : template.programs.size();
        send.accept(ClientCommand.editMobAddProgram(roomId, template.slug, trigger, argument,
                script, expected));
    }

    /** Replace the program at {@code index} wholesale (trigger + argument + script). */
    void commitUpdateProgram(int index, String trigger, String argument, String script) {
        int expected = (template.programs == null) ? 0 : template.programs.size();
        send.accept(ClientCommand.editMobUpdateProgram(roomId, template.slug, index, trigger,
                argument, script, expected));
    }

    /** Remove the program at {@code index}. */
    void commitDeleteProgram(int index) {
        int expected = (template.programs == null) ? 0 : template.programs.size();
        send.accept(ClientCommand.editMobDeleteProgram(roomId, template.slug, index, expected));
    }

    /** Build the field rows for a read-projected mob — identity, stats, appearance, art,
     *  schedule/patrol, programs, spawn gear, classic stat block — each flagged as a
     *  HEADER/FIELD row so the renderer tones the section titles out and keyboard focus
     *  only lands on real fields, alongside the per-row metadata the commit paths and
     *  field focus need. Pure; unit-testable. No live instance → no live section. */
    static Rows rows(MobTemplateView view) {
        return rows(view, null);
    }

    /** As {@link #rows(MobTemplateView)}, with an extra "Live instance" sheet appended
     *  after the field rows when {@code live} is non-null (no header/section otherwise). */
    static Rows rows(MobTemplateView view, LiveInstanceView live) {
        List<String> lines = new ArrayList<>();
        List<RowKind> kinds = new ArrayList<>();
        // If two entries share an asset id, the later index wins in this map. Rows whose asset id
        // has no entry get no art mapping and read -1 in artEntryIndex.
        List<RawSheetEntries.Entry> artEntries = RawSheetEntries.build(view);
        Map<String, Integer> artEntryByAssetId = new HashMap<>();
        for (int i = 0; i < artEntries.size(); i++) artEntryByAssetId.put(artEntries.get(i).assetId, i);
        // Resolve once: every art row's stale marker keys off the RESOLVED version.
        int resolvedArtVersion = ArtVersion.resolve(view.artVersion, view.sheetAssetId);

        Map<Integer, Integer> artRowToEntry = new HashMap<>();
        Map<Integer, Integer> programRowToIndex = new HashMap<>();
        Map<Integer, ProgramAction> programRowToAction = new HashMap<>();
        Map<Integer, Integer> scheduleRowToIndex = new HashMap<>();
        Map<Integer, ScheduleAction> scheduleRowToAction = new HashMap<>();

        // Identity.
        header(lines, kinds, "-- Identity --");
        field(lines, kinds, "Id: " + nz(view.id));
        field(lines, kinds, "Slug: " + nz(view.slug));
        field(lines, kinds, "Area: " + nz(view.areaSlug));
        field(lines, kinds, "Keywords: " + nz(view.keywords));
        field(lines, kinds, "Short: " + nz(view.shortDescr));
        field(lines, kinds, "Long: " + nz(view.longDescr));
        field(lines, kinds, "Description: " + nz(view.description));

        // Stats. An unset override renders as "(hashed from slug)", with the resolved value
        // in brackets when the server supplied one.
        header(lines, kinds, "-- Stats --");
        field(lines, kinds, "Level: " + levelLabel(view));
        field(lines, kinds, "Race: " + overrideEnumLabel(
                view.statOverride != null ? view.statOverride.race : null, view.resolvedRace));
        field(lines, kinds, "Class: " + overrideEnumLabel(
                view.statOverride != null ? view.statOverride.charClass : null, view.resolvedCharClass));
        field(lines, kinds, "Role: " + overrideEnumLabel(
                view.statOverride != null ? view.statOverride.role : null, view.resolvedRole));
        field(lines, kinds, "Boss multiplier: " + bossLabel(view));
        // This note is a HEADER, so focus skips it, but it still takes row 14 and counts toward
        // every later index.
        header(lines, kinds, "Note: already-spawned instances keep their old spec until respawn");

        // Derived combat stats.
        derivedStatRows(lines, kinds, view.derivedStats);

        field(lines, kinds, "Race code: " + view.raceCode);
        field(lines, kinds, "Behaviors: " + namesOf(view.behaviors));
        field(lines, kinds, "Damage modifiers: " + damageModifiersOf(view.damageModifiers));
        field(lines, kinds, "Speaks: " + namesOf(view.speaks));
        field(lines, kinds, "Speaking: " + namesOf(view.speaking));

        // Appearance — body plan / material / size / features / effects / palette / texture,
        // plus the clear and preview action rows.
        header(lines, kinds, "-- Appearance --");
        // Always appends exactly nine rows, at indices 30–38, whether or not the appearance is
        // null. That fixed layout is what the ROW_BODY_PLAN..ROW_PREVIEW_ART_PROMPT constants rely
        // on.
        appearanceRows(lines, kinds, view.appearance);

        // Art directory. Stale markers come from the one resolved version.
        header(lines, kinds, "-- Art --");
        // From here on, the row count depends on the view (activity assets, schedule, programs,
        // gear). Later sections therefore record their rows in maps as they are appended rather
        // than in fixed constants.
        artField(lines, kinds, artRowToEntry, artEntryByAssetId, resolvedArtVersion, "Asset id", view.assetId, RawSheetEntries.Kind.SINGLE);
        artField(lines, kinds, artRowToEntry, artEntryByAssetId, resolvedArtVersion, "Sheet asset id", view.sheetAssetId, RawSheetEntries.Kind.SHEET);
        artField(lines, kinds, artRowToEntry, artEntryByAssetId, resolvedArtVersion, "Activity sheet asset id", view.activitySheetAssetId, RawSheetEntries.Kind.ACTIVITY_SHEET);
        artField(lines, kinds, artRowToEntry, artEntryByAssetId, resolvedArtVersion, "Base sheet asset id", view.baseSheetAssetId, RawSheetEntries.Kind.BASE_SHEET);
        field(lines, kinds, "Art version: v" + view.artVersion);
        field(lines, kinds, "Ratio: " + nz(view.ratio, "(default)"));
        activityAssetRows(lines, kinds, artRowToEntry, artEntryByAssetId, resolvedArtVersion, view.activityAssets);

        // Schedule / patrol — time-driven activity (priority = LIST ORDER, earlier entry wins
        // over a later one covering the same hour) and the authored patrol route.
        header(lines, kinds, "-- Schedule / Patrol --");
        scheduleRows(lines, kinds, scheduleRowToIndex, scheduleRowToAction, view.schedule);
        patrolRows(lines, kinds, scheduleRowToAction, view);

        // Programs — text programs attached to this mob. Edit opens the viewer; delete removes.
        header(lines, kinds, "-- Programs --");
        programRows(lines, kinds, programRowToIndex, programRowToAction, view.programs);

        // Spawns with — the authored starting kit. Every gear row removes; "Give item..." appends.
        header(lines, kinds, "-- Spawns with --");
        Map<Integer, Integer> gearRowToEntry = new HashMap<>();
        int giveItemRow = spawnGearRows(lines, kinds, gearRowToEntry, view.spawnGear, view.shopkeeper);

        // Classic stat block — not used by combat, so it is kept apart from the derived
        // stat rows above and says so in the header.
        header(lines, kinds, "-- Classic stat block (not used by combat) --");
        classicStatRows(lines, kinds, view.classicStats);

        // Raw stat block, verbatim.
        rawStatBlockRows(lines, kinds, view.rawStatBlock);

        liveInstanceRows(lines, kinds, live);

        // The index arrays are sized only after every row has been appended, so each recorded row
        // index is within bounds. Rows absent from the maps default to -1 or NONE.
        int[] artEntryIndex = new int[lines.size()];
        Arrays.fill(artEntryIndex, -1);
        for (Map.Entry<Integer, Integer> e : artRowToEntry.entrySet()) artEntryIndex[e.getKey()] = e.getValue();
        int[] gearEntryIndex = new int[lines.size()];
        Arrays.fill(gearEntryIndex, -1);
        for (Map.Entry<Integer, Integer> e : gearRowToEntry.entrySet()) gearEntryIndex[e.getKey()] = e.getValue();
        int[] programIndex = new int[lines.size()];
        Arrays.fill(programIndex, -1);
        ProgramAction[] programActions = new ProgramAction[lines.size()];
        Arrays.fill(programActions, ProgramAction.NONE);
        for (Map.Entry<Integer, Integer> e : programRowToIndex.entrySet()) programIndex[e.getKey()] = e.getValue();
        for (Map.Entry<Integer, ProgramAction> e : programRowToAction.entrySet()) programActions[e.getKey()] = e.getValue();
        int[] scheduleEntryIndex = new int[lines.size()];
        Arrays.fill(scheduleEntryIndex, -1);
        ScheduleAction[] scheduleActions = new ScheduleAction[lines.size()];
        Arrays.fill(scheduleActions, ScheduleAction.NONE);
        for (Map.Entry<Integer, Integer> e : scheduleRowToIndex.entrySet()) scheduleEntryIndex[e.getKey()] = e.getValue();
        for (Map.Entry<Integer, ScheduleAction> e : scheduleRowToAction.entrySet()) scheduleActions[e.getKey()] = e.getValue();
        // The art entries list is handed over as built, so artEntryIndex values index straight
        // into it.
        return new Rows(lines.toArray(new String[0]), kinds.toArray(new RowKind[0]), artEntries,
                artEntryIndex, programIndex, programActions, gearEntryIndex, giveItemRow,
                scheduleActions, scheduleEntryIndex);
    }

    private static void header(List<String> lines, List<RowKind> kinds, String text) {
        lines.add(text);
        kinds.add(RowKind.HEADER);
    }

    private static void field(List<String> lines, List<RowKind> kinds, String text) {
        lines.add(text);
        kinds.add(RowKind.FIELD);
    }

    private static void artField(List<String> lines, List<RowKind> kinds,
                                 Map<Integer, Integer> artRowToEntry,
                                 Map<String, Integer> artEntryByAssetId,
                                 int resolvedArtVersion,
                                 String label, String assetId, RawSheetEntries.Kind kind) {
        if (assetId == null || assetId.isBlank()) {
            // A missing asset id still takes a FIELD row, so the four art rows always occupy four
            // rows.
            field(lines, kinds, label + ": (none)");
            return;
        }
        // Captured before field() appends, so it is the index the new row will get.
        int row = lines.size();
        String suffix = RawSheetEntries.isActive(resolvedArtVersion, kind) ? "" : "  [stale]";
        field(lines, kinds, label + ": " + assetId + " (" + RawSheetEntries.layoutLabel(kind) + ")" + suffix);
        Integer entryIndex = artEntryByAssetId.get(assetId);
        if (entryIndex != null) artRowToEntry.put(row, entryIndex);
    }

    /** The Appearance section's rows: one labelled row per facet plus the two actions
     *  (clear / preview). Every row is a {@link RowKind#FIELD} so Up/Down can focus it; the
     *  handlers key off the ROW_* constants. An unstated facet reads "(unstated)"; a null
     *  appearance reads every facet unstated. */
    private static void appearanceRows(List<String> lines, List<RowKind> kinds,
                                       MobAppearance a) {
        field(lines, kinds, "Body plan: " + enumLabel(a != null ? a.bodyPlan : null));
        field(lines, kinds, "Material: " + enumLabel(a != null ? a.material : null));
        field(lines, kinds, "Size: " + enumLabel(a != null ? a.size : null));
        field(lines, kinds, "Features: " + namesOf(a != null ? a.features : null));
        field(lines, kinds, "Effects: " + namesOf(a != null ? a.effects : null));
        field(lines, kinds, "Palette: " + nz(a != null ? a.palette : null));
        field(lines, kinds, "Texture: " + nz(a != null ? a.texture : null));
        field(lines, kinds, "Clear appearance");
        field(lines, kinds, "Preview art prompt");
    }

    private static String enumLabel(Enum<?> value) {
        return value != null ? value.name() : UNSTATED;
    }

    private static void activityAssetRows(List<String> lines, List<RowKind> kinds,
                                          Map<Integer, Integer> artRowToEntry,
                                          Map<String, Integer> artEntryByAssetId,
                                          int resolvedArtVersion,
                                          Map<String, String> assets) {
        if (assets == null || assets.isEmpty()) {
            field(lines, kinds, "Activity assets: (none)");
            return;
        }
        // Activity entries are POSE layout records.
        String suffix = RawSheetEntries.isActive(resolvedArtVersion, RawSheetEntries.Kind.POSE) ? "" : "  [stale]";
        String layout = RawSheetEntries.layoutLabel(RawSheetEntries.Kind.POSE);
        for (Map.Entry<String, String> e : assets.entrySet()) {
            // A null asset value still renders a row but records no art mapping, so that row reads
            // -1 in artEntryIndex.
            if (e.getValue() == null) {
                field(lines, kinds, "Activity " + e.getKey() + ": " + e.getValue());
                continue;
            }
            int row = lines.size();
            field(lines, kinds, "Activity " + e.getKey() + ": " + e.getValue()
                    + " (" + layout + ")" + suffix);
            Integer entryIndex = artEntryByAssetId.get(e.getValue());
            if (entryIndex != null) artRowToEntry.put(row, entryIndex);
        }
    }

    /** The schedule block: one row per stored entry (recorded as an ENTRY row) plus the
     *  "Add schedule entry" / "Clear schedule" action rows; a note warns that overlapping
     *  windows resolve by list order (first wins). Entry rows render in stored order and
     *  index into {@link MobTemplateView#schedule} directly. */
    private static void scheduleRows(List<String> lines, List<RowKind> kinds,
                                     Map<Integer, Integer> scheduleRowToIndex,
                                     Map<Integer, ScheduleAction> scheduleRowToAction,
                                     List<ActivityScheduleEntry> schedule) {
        // This note is added as a FIELD row but gets no ScheduleAction, so it maps to NONE.
        field(lines, kinds, "Note: overlapping windows \u2014 first listed entry wins");
        if (schedule == null || schedule.isEmpty()) {
            field(lines, kinds, "Schedule: (none)");
        } else {
            for (int i = 0; i < schedule.size(); i++) {
                int entryRow = lines.size();
                field(lines, kinds, formatScheduleEntry(schedule.get(i)));
                // Entry rows render in stored order, so row → i indexes template.schedule
                // directly. That matches replaceScheduleEntry and deleteScheduleEntry.
                scheduleRowToIndex.put(entryRow, i);
                scheduleRowToAction.put(entryRow, ScheduleAction.ENTRY);
            }
        }
        int addRow = lines.size();
        field(lines, kinds, "Add schedule entry");
        scheduleRowToAction.put(addRow, ScheduleAction.ADD_ENTRY);
        int clearRow = lines.size();
        field(lines, kinds, "Clear schedule");
        scheduleRowToAction.put(clearRow, ScheduleAction.CLEAR_SCHEDULE);
    }

    /** One schedule line: "{start}-{end} {activity}" plus the room hint when the entry is
     *  scoped to a room. */
    static String formatScheduleEntry(ActivityScheduleEntry e) {
        if (e == null) return "Schedule: ?";
        String activity = e.activity != null
                ? e.activity.name().toLowerCase(java.util.Locale.ROOT) : "?";
        String room = (e.roomId == null || e.roomId.isBlank()) ? "" : " [" + e.roomId + "]";
        return e.startHour + "-" + e.endHour + " " + activity + room;
    }

    /** The patrol block: the route as "mode, N waypoints (A, B, C)" or "(none)", a warning
     *  when the server flagged the route invalid, a SENTINEL-vs-patrol conflict warning,
     *  plus "Set patrol route" / "Clear patrol route" action rows. */
    private static void patrolRows(List<String> lines, List<RowKind> kinds,
                                   Map<Integer, ScheduleAction> scheduleRowToAction,
                                   MobTemplateView view) {
        PatrolRoute patrol = view.patrolRoute;
        boolean hasRoute = patrol != null && patrol.waypoints != null && !patrol.waypoints.isEmpty();
        if (!hasRoute) {
            field(lines, kinds, "Patrol: (none)");
        } else {
            field(lines, kinds, "Patrol: " + patrol.mode.name() + ", "
                    + patrol.waypoints.size() + " waypoints ("
                    + String.join(", ", patrol.waypoints) + ")");
        }
        // Only an explicit false shows the warning. Null (not yet reported, or cleared by
        // commitPatrol) shows nothing.
        if (Boolean.FALSE.equals(view.patrolRouteValid)) {
            // A stored-but-invalid route is shown as a warning, not an error.
            field(lines, kinds, "Patrol warning: route has a non-adjacent hop (invalid)");
        }
        boolean sentinel = view.behaviors != null && view.behaviors.contains(NpcBehavior.SENTINEL);
        // Warns only when there are two or more waypoints, which is the same threshold
        // commitPatrol uses to keep a route.
        if (sentinel && hasRoute && patrol.waypoints.size() >= 2) {
            field(lines, kinds, "Patrol warning: SENTINEL conflicts with a patrol route");
        }
        int setRow = lines.size();
        field(lines, kinds, "Set patrol route");
        scheduleRowToAction.put(setRow, ScheduleAction.SET_PATROL);
        int clearRow = lines.size();
        field(lines, kinds, "Clear patrol route");
        scheduleRowToAction.put(clearRow, ScheduleAction.CLEAR_PATROL);
    }

    /** The Programs block: one EDIT row plus a DELETE row per program, then the "[+ Add
     *  program]" row. The EDIT row shows the program's trigger, argument and the first line
     *  of its script (or its preview when no script is present). */
    private static void programRows(List<String> lines, List<RowKind> kinds,
                                    Map<Integer, Integer> programRowToIndex,
                                    Map<Integer, ProgramAction> programRowToAction,
                                    List<MobTemplateView.ProgramView> programs) {
        if (programs == null || programs.isEmpty()) {
            field(lines, kinds, "Programs: (none)");
        } else {
            for (int i = 0; i < programs.size(); i++) {
                MobTemplateView.ProgramView p = programs.get(i);
                // Each program takes two rows, an EDIT row then a DELETE row, both mapped to the
                // same program index. With nothing above, program i's edit row is base + 2i.
                int editRow = lines.size();
                field(lines, kinds, programSummaryLine(p));
                programRowToIndex.put(editRow, i);
                programRowToAction.put(editRow, ProgramAction.EDIT);

                int deleteRow = lines.size();
                field(lines, kinds, "  Delete program");
                programRowToIndex.put(deleteRow, i);
                programRowToAction.put(deleteRow, ProgramAction.DELETE);
            }
        }
        // The add row carries ADD but no program index, so programIndex stays -1 there.
        int addRow = lines.size();
        field(lines, kinds, "[+ Add program]");
        programRowToAction.put(addRow, ProgramAction.ADD);
    }

    /** One program's summary line: its trigger + argument, then the first line of its script
     *  (preview when no script is present), or "(empty)". */
    static String programSummaryLine(MobTemplateView.ProgramView p) {
        String trigger = p.trigger != null ? p.trigger : "?";
        String arg = (p.argument == null || p.argument.isBlank()) ? "" : " " + p.argument;
        // A present script wins over the preview, even when the script is empty.
        String body = p.script != null ? p.script : p.preview;
        String preview = firstLinePreview(body);
        // The separator is an em dash, and the same line shape is kept with or without a preview.
        if (preview.isEmpty()) return "Program: " + trigger + arg + " — (empty)";
        return "Program: " + trigger + arg + " — " + preview;
    }

    /** The first line of a program body, trimmed and capped at 60 characters (ellipsis
     *  included). */
    static String firstLinePreview(String body) {
        if (body == null || body.isEmpty()) return "";
        int nl = body.indexOf('\n');
        String first = (nl < 0) ? body : body.substring(0, nl);
        // Stripping happens after the cut at the first newline, so a trailing carriage return from
        // CRLF text is dropped too.
        first = first.strip();
        final int max = 60;
        // The result is capped at 60 characters including the ellipsis. A 75-character first line
        // becomes 59 characters plus "…".
        if (first.length() > max) return first.substring(0, max - 1) + "…";
        return first;
    }

    /** The Spawns-with block: one row per authored gear entry plus the always-present
     *  "Give item..." row. Returns the give-item row index. A shopkeeper gets an inline
     *  note that authored gear will not appear at spawn. */
    private static int spawnGearRows(List<String> lines, List<RowKind> kinds,
                                     Map<Integer, Integer> gearRowToEntry,
                                     List<MobTemplateView.GearEntry> gear, boolean shopkeeper) {
        // The shopkeeper note comes before the gear rows and shifts them down by one.
        // gearRowToEntry records the actual row of each entry, so lookups stay correct.
        if (shopkeeper) {
            field(lines, kinds, "Note: shopkeeper — authored gear will not appear at spawn");
        }
        if (gear == null || gear.isEmpty()) {
            field(lines, kinds, "Spawns with: (none)");
        } else {
            for (int i = 0; i < gear.size(); i++) {
                MobTemplateView.GearEntry g = gear.get(i);
                int row = lines.size();
                field(lines, kinds, formatGearRow(g));
                gearRowToEntry.put(row, i);
            }
        }
        // Appended unconditionally, so giveItemRow is always a real row index, even with no gear.
        int giveRow = lines.size();
        field(lines, kinds, GIVE_ITEM_LABEL);
        return giveRow;
    }

    /** One gear row: "{command}  {slot}  {slug} — {name}" plus the server's warning, if any,
     *  and a trailing "[Remove]" marker. The slug is always shown. */
    static String formatGearRow(MobTemplateView.GearEntry g) {
        String cmd = g.command != null ? g.command : "?";
        // A blank slot renders as "carried". When there is no short description, the slug stands
        // in for it.
        String slot = (g.slot != null && !g.slot.isBlank()) ? g.slot : "carried";
        String slug = nz(g.objSlug);
        String descr = (g.shortDescr != null && !g.shortDescr.isBlank()) ? g.shortDescr : slug;
        String warn = (g.warning != null && !g.warning.isBlank()) ? "  [!] " + g.warning : "";
        return cmd + "  " + slot + "  " + slug + " — " + descr + warn + "  [Remove]";
    }

    /** The classic stat block rendered raw as "label: value" rows. Empty/absent → no rows. */
    private static void classicStatRows(List<String> lines, List<RowKind> kinds,
                                        ClassicMobStats stats) {
        // Rows follow the iteration order of the labels map.
        if (stats == null || stats.labels.isEmpty()) return;
        for (Map.Entry<String, String> e : stats.labels.entrySet()) {
            field(lines, kinds, e.getKey() + ": " + e.getValue());
        }
    }

    /** The raw stat block rendered verbatim, one row per line. Absent → a "(none)" row. */
    private static void rawStatBlockRows(List<String> lines, List<RowKind> kinds,
                                         String rawStatBlock) {
        if (rawStatBlock == null || rawStatBlock.isBlank()) {
            field(lines, kinds, "(none)");
            return;
        }
        // The -1 limit keeps trailing empty strings, so blank lines, including one after a final
        // newline, each get their own row.
        for (String line : rawStatBlock.split("\n", -1)) field(lines, kinds, line);
    }

    private static String nz(String s) { return nz(s, "(none)"); }

    private static String nz(String s, String fallback) {
        return (s == null || s.isBlank()) ? fallback : s;
    }

    /** Level row label: an explicit override shows bare; an unset override shows the value
     *  the server resolved from the slug hash, tagged so it reads as a placeholder. */
    private static String levelLabel(MobTemplateView view) {
        // Level 0 or less with no resolved value falls through to the raw stored level.
        if (view.level > 0) return String.valueOf(view.level);
        if (view.resolvedLevel > 0) return view.resolvedLevel + " (hashed from slug)";
        return String.valueOf(view.level);
    }

    /** Label for an enum override row: the pinned name when set, else "(hashed from slug)"
     *  followed by the resolved name in brackets when one is known. */
    private static String overrideEnumLabel(Enum<?> pinned, String resolvedName) {
        // A pin always wins over the resolved name. The resolved name only appears in brackets
        // when no pin is set.
        if (pinned != null) return pinned.name();
        if (resolvedName != null && !resolvedName.isBlank()) {
            return "(hashed from slug) [" + resolvedName + "]";
        }
        return NO_OVERRIDE_LABEL;
    }

    /** Boss multiplier row label: the pinned value, else the resolved value (or 1.0)
     *  tagged as a hash placeholder. */
    private static String bossLabel(MobTemplateView view) {
        // A pinned value shows bare; otherwise the resolved value (or 1.0) is tagged so it reads
        // as a placeholder. This is the same fallback chain as bossMultiplierValue.
        Double pinned = view.statOverride != null ? view.statOverride.bossMultiplier : null;
        if (pinned != null) return formatBoss(pinned);
        double resolved = view.resolvedBossMultiplier > 0.0 ? view.resolvedBossMultiplier : 1.0;
        return formatBoss(resolved) + " (hashed from slug)";
    }

    /** Append the "Live instance" sheet — read-only live state: identity, position/facing,
     *  label, aggressive, sneaking, HP, and alive/respawn-countdown status. No section is
     *  appended without a selected live instance. */
    private static void liveInstanceRows(List<String> lines, List<RowKind> kinds,
                                         LiveInstanceView live) {
        // Without a live view nothing is appended, not even the header. The live rows always come
        // last.
        if (live == null) return;
        header(lines, kinds, "-- Live instance --");
        field(lines, kinds, "Instance id: " + nz(live.instanceId));
        field(lines, kinds, "Room: " + nz(live.roomId));
        field(lines, kinds, "Position: " + live.tileX + ", " + live.tileY);
        field(lines, kinds, "Facing: " + (live.facing != null ? live.facing.name() : "(none)"));
        field(lines, kinds, "Label: " + nz(live.label));
        field(lines, kinds, "Aggressive: " + live.aggressive);
        field(lines, kinds, "Sneaking: " + live.sneaking);
        field(lines, kinds, "HP: " + liveHpLabel(live));
        field(lines, kinds, "Status: " + liveStatusLabel(live));
    }

    /** HP row: "hp / max_hp" when the live instance carries its HP (max ≥ 0), else
     *  "(unknown)". */
    static String liveHpLabel(LiveInstanceView live) {
        // A negative maxHp means the live view carries no HP, so "(unknown)" is shown.
        if (live == null || live.maxHp < 0) return "(unknown)";
        return live.hp + " / " + live.maxHp;
    }

    /** Status row: "alive", "dead", or "respawns in Ns" — the countdown is derived from
     *  the ABSOLUTE epoch-ms respawn timestamp against the wall clock at render time. */
    static String liveStatusLabel(LiveInstanceView live) {
        if (live == null || live.alive) return "alive";
        // A negative respawn time with the instance not alive means no respawn is scheduled.
        if (live.respawnAt < 0) return "dead";
        // Recomputed on every render from the absolute timestamp. Integer division truncates, so
        // 12 500 ms left shows 12s, and a past time shows 0s instead of a negative value.
        long secs = Math.max(0L, (live.respawnAt - System.currentTimeMillis()) / 1000L);
        return "respawns in " + secs + "s";
    }

    /** Append the derived stat rows ("HP: 104") and the regen rows. Null stats render
     *  every row as "(unknown)". */
    private static void derivedStatRows(List<String> lines, List<RowKind> kinds,
                                        DerivedStats d) {
        // Emits the same nine rows whether or not stats are present, so the row count before the
        // Appearance section stays fixed and the ROW_* appearance constants keep pointing at the
        // right rows.
        if (d == null) {
            field(lines, kinds, "HP: (unknown)");
            field(lines, kinds, "Mana: (unknown)");
            field(lines, kinds, "Move: (unknown)");
            field(lines, kinds, "Attack: (unknown)");
            field(lines, kinds, "Damage: (unknown)");
            field(lines, kinds, "Defence: (unknown)");
            field(lines, kinds, "HP regen: (unknown)");
            field(lines, kinds, "Mana regen: (unknown)");
            field(lines, kinds, "Move regen: (unknown)");
            return;
        }
        field(lines, kinds, "HP: " + d.maxHp);
        field(lines, kinds, "Mana: " + d.maxMana);
        field(lines, kinds, "Move: " + d.maxMove);
        field(lines, kinds, "Attack: " + d.attack);
        field(lines, kinds, "Damage: " + d.damage);
        field(lines, kinds, "Defence: " + d.defense);
        field(lines, kinds, "HP regen: " + d.hpRegen);
        field(lines, kinds, "Mana regen: " + d.manaRegen);
        field(lines, kinds, "Move regen: " + d.moveRegen);
    }

    /**
     * Names follow the collection's iteration order, which for an EnumSet is declaration order.
     */
    private static <E extends Enum<E>> String namesOf(Collection<E> set) {
        if (set == null || set.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (E e : set) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.name());
        }
        return sb.toString();
    }

    private static String damageModifiersOf(Map<DamageType, DamageModifier> map) {
        if (map == null || map.isEmpty()) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<DamageType, DamageModifier> e : map.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            // Each modifier renders as TYPE:MODIFIER, in the map's iteration order.
            sb.append(e.getKey().name()).append(':').append(e.getValue().name());
        }
        return sb.toString();
    }
}
