package com.syvofen.gm.client;

import com.syvofen.gm.common.ai.BodyPlan;
import com.syvofen.gm.common.ai.DefaultArtSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure builders for the default-art menu: its screen labels, the row-to-action mapping and the
 * command args it dispatches. Slot keys come from {@link DefaultArtSlot#format()}.
 *
 * <p>GL-free and side-effect-free.</p>
 */
final class DefaultArtMenu {

    /** What a picked row asks the menu to do. */
    enum Action { TOGGLE_SCOPE, TOGGLE_PURPOSE, OPEN_BODY, OPEN_KINDS, OPEN_KIND_SLOT, GENERATE, CLEAR, NONE }

    /**
     * A picked row: the {@link Action} plus the body plan and kind it acts on. {@code bodyPlan} is
     * null for the scope/purpose toggles; {@code kind} is null for coarse slots.
     */
    static final class Pick {
        final Action action;
        final BodyPlan bodyPlan;
        final DefaultArtSlot.Kind kind;

        Pick(Action action) { this(action, null, null); }

        Pick(Action action, BodyPlan bodyPlan, DefaultArtSlot.Kind kind) {
            this.action = action; this.bodyPlan = bodyPlan; this.kind = kind;
        }
    }

    private DefaultArtMenu() {}

    // ---------------------------------------------------------------------------------------
    // Shared primitives
    // ---------------------------------------------------------------------------------------

    /** Lower-case display label for a {@link DefaultArtSlot.Purpose}; null -> {@code ""}. */
    static String purposeLabel(DefaultArtSlot.Purpose purpose) {
        return purpose == null ? "" : purpose.name().toLowerCase(Locale.ROOT);
    }

    /** Lower-case display label for a {@link BodyPlan}; null -> {@code ""}. */
    static String bodyPlanLabel(BodyPlan plan) {
        return plan == null ? "" : plan.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The asset id a table holds for {@code slot}, keyed by {@link DefaultArtSlot#format()} - or null
     * when the slot is empty / the table lacks the entry.
     */
    static String assetId(Map<String, String> table, DefaultArtSlot slot) {
        if (table == null || slot == null) return null;
        String id = table.get(slot.format());
        // A blank id counts as empty, so a slot mapped to "" or whitespace shows as empty and gets
        // Generate.
        return id == null || id.isBlank() ? null : id;
    }

    /** True iff the table holds an asset for {@code slot}. */
    static boolean isFilled(Map<String, String> table, DefaultArtSlot slot) {
        return assetId(table, slot) != null;
    }

    // ---------------------------------------------------------------------------------------
    // Top-level grid: two control toggles + one row per body plan
    // ---------------------------------------------------------------------------------------

    /** Heading for the top-level grid (scope being edited and purpose). */
    static String gridTitle(DefaultArtScope scope, DefaultArtSlot.Purpose purpose, String areaSlug) {
        String purposeBit = purposeLabel(purpose);
        if (scope == DefaultArtScope.AREA) {
            String where = (areaSlug == null || areaSlug.isBlank()) ? "area" : "area " + areaSlug;
            return "Default art — " + where + " / " + purposeBit;
        }
        return "Default art — global / " + purposeBit;
    }

    /**
     * Labels for the top-level grid: a scope toggle, a purpose toggle, then one row per body plan
     * showing the coarse slot's {@code [filled]/[empty]} mark plus which kind slots are filled. The
     * area toggle reads "nowhere" when no area is available.
     *
     * @param table the table for the current scope; null is treated as empty.
     */
    static String[] gridLines(DefaultArtScope scope, DefaultArtSlot.Purpose purpose, boolean areaAvailable,
                               String areaSlug, Map<String, String> table) {
        List<String> out = new ArrayList<>();
        if (scope == DefaultArtScope.AREA) {
            String label = (areaSlug == null || areaSlug.isBlank()) ? "(none)" : areaSlug;
            out.add("Scope: current area (" + label + ")  \u2014 switch to global");
        } else {
            // When no area is available this row still takes index 0, and pickGrid maps it to
            // NONE, so the row order stays fixed.
            out.add(areaAvailable ? "Scope: global  — switch to current area" : "Scope: global  (area disabled — nowhere)");
        }
        out.add("Purpose: " + purposeLabel(purpose) + "  — switch to " + purposeLabel(otherPurpose(purpose)));
        Map<String, String> safe = table == null ? Map.of() : table;
        // Body-plan rows start at index 2 in BodyPlan.values() order; pickGrid relies on that same
        // order to open the plan at row - 2.
        for (BodyPlan plan : BodyPlan.values()) {
            DefaultArtSlot coarse = DefaultArtSlot.of(purpose, plan);
            boolean filled = isFilled(safe, coarse);
            boolean fineNpc = isFilled(safe, DefaultArtSlot.of(purpose, plan, DefaultArtSlot.Kind.NPC));
            boolean fineObj = isFilled(safe, DefaultArtSlot.of(purpose, plan, DefaultArtSlot.Kind.OBJECT));
            StringBuilder extra = new StringBuilder();
            if (fineNpc || fineObj) {
                extra.append("  kinds:");
                if (fineNpc) extra.append(" npc");
                if (fineObj) extra.append(" object");
            }
            out.add(bodyPlanLabel(plan) + "  [" + (filled ? "filled" : "empty") + "]" + extra);
        }
        // The Close row sits at index 2 + plans.length, one past the last plan, so pickGrid maps
        // it to NONE.
        out.add("[Esc] Close");
        return out.toArray(new String[0]);
    }

    /**
     * Translate a grid row to its {@link Action}: row 0 toggles the scope (only when an area is
     * available), row 1 toggles the purpose, and each following row opens the body plan at that
     * index in {@link BodyPlan#values()}. Anything else is {@link Action#NONE}.
     */
    static Pick pickGrid(int row, boolean areaAvailable) {
        if (row == 0) return new Pick(areaAvailable ? Action.TOGGLE_SCOPE : Action.NONE);
        if (row == 1) return new Pick(Action.TOGGLE_PURPOSE);
        BodyPlan[] plans = BodyPlan.values();
        int idx = row - 2;
        if (idx < 0 || idx >= plans.length) return new Pick(Action.NONE);
        return new Pick(Action.OPEN_BODY, plans[idx], null);
    }

    // ---------------------------------------------------------------------------------------
    // Per-slot popup
    // ---------------------------------------------------------------------------------------

    /**
     * Labels for the per-slot popup: the actions that apply to this slot, a refine-by-kind row for a
     * coarse slot, info rows (the filling asset id, or where an empty fine slot falls through to),
     * then the back hint.
     */
    static String[] slotLines(DefaultArtSlot slot, Map<String, String> table) {
        List<String> out = new ArrayList<>();
        boolean filled = isFilled(table, slot);
        String id = assetId(table, slot);
        // Action rows come first and in this order (Generate or Re-roll, Clear only when filled,
        // then Refine); pickSlot counts rows the same way.
        if (filled) {
            out.add("Re-roll  (generate again; reuses prior ratio)");
            out.add("Clear");
        } else {
            out.add("Generate");
        }
        if (slot != null && slot.isCoarse()) {
            out.add("Refine by kind (npc | object) ...");
        }
        // isFilled already implies a non-null id, so the id check only guards the string
        // concatenation.
        if (filled && id != null) {
            out.add("Asset: " + id + "  (info only)");
        }
        // Read-only fall-through info for an empty fine (per-kind) slot.
        if (slot != null && !slot.isCoarse()) {
            // An empty fine slot reports the coarse slot when that is filled, else the silhouette;
            // a filled fine slot gets no fall-through row.
            boolean coarseFilled = isFilled(table, slot.coarse());
            if (!filled && coarseFilled) {
                out.add("Falls through to coarse " + slot.coarse().format() + "  (info only)");
            } else if (!filled) {
                out.add("Falls through to silhouette when coarse is empty  (info only)");
            }
        }
        out.add("[Esc] Back");
        return out.toArray(new String[0]);
    }

    /**
     * Translate a slot-popup row to its action, mirroring {@link #slotLines}: {@code 0} is GENERATE
     * (Generate on an empty slot, Re-roll on a filled one); on a filled slot {@code 1} is CLEAR; the
     * next row on a coarse slot is {@code OPEN_KINDS}. Info rows and Back are {@link Action#NONE}.
     */
    static Pick pickSlot(int row, DefaultArtSlot slot, Map<String, String> table) {
        if (slot == null) return new Pick(Action.NONE);
        boolean filled = isFilled(table, slot);
        int i = 0;
        // The counter advances only past rows that exist. A filled coarse slot gives 0 GENERATE, 1
        // CLEAR, 2 OPEN_KINDS; an empty coarse slot gives 0 GENERATE, 1 OPEN_KINDS.
        if (row == i++) return new Pick(Action.GENERATE, slot.bodyPlan(), slot.kind());
        if (filled && row == i++) return new Pick(Action.CLEAR, slot.bodyPlan(), slot.kind());
        // Fine slots never get OPEN_KINDS; the row it would take is the info or Back row, which is
        // NONE.
        if (slot.isCoarse() && row == i++) return new Pick(Action.OPEN_KINDS, slot.bodyPlan(), null);
        return new Pick(Action.NONE);
    }

    // ---------------------------------------------------------------------------------------
    // Refine-by-kind list
    // ---------------------------------------------------------------------------------------

    /**
     * Labels for the refine-by-kind popup: one row per {@link DefaultArtSlot.Kind} value with its fine
     * slot's fill mark and, when empty, where it falls through to; then the back hint.
     */
    static String[] kindLines(DefaultArtSlot.Purpose purpose, BodyPlan plan, Map<String, String> table) {
        List<String> out = new ArrayList<>();
        Map<String, String> safe = table == null ? Map.of() : table;
        // Row index equals the Kind's position in values(), which pickKind uses to pick the kind;
        // the Back row falls past the end and maps to NONE.
        for (DefaultArtSlot.Kind kind : DefaultArtSlot.Kind.values()) {
            DefaultArtSlot fine = DefaultArtSlot.of(purpose, plan, kind);
            boolean filled = isFilled(safe, fine);
            String fall = filled ? ""
                    : isFilled(safe, fine.coarse()) ? "  (falls through to coarse)" : "  (falls through to silhouette)";
            out.add(kind.name().toLowerCase(Locale.ROOT) + "  [" + (filled ? "filled" : "empty") + "]" + fall);
        }
        out.add("[Esc] Back");
        return out.toArray(new String[0]);
    }

    /**
     * Translate a kind-refine row to {@code OPEN_KIND_SLOT} for the kind at that index in
     * {@link DefaultArtSlot.Kind#values()}. Out-of-range is {@link Action#NONE}.
     */
    static Pick pickKind(int row, BodyPlan plan) {
        DefaultArtSlot.Kind[] kinds = DefaultArtSlot.Kind.values();
        if (row < 0 || row >= kinds.length) return new Pick(Action.NONE);
        return new Pick(Action.OPEN_KIND_SLOT, plan, kinds[row]);
    }

    /** Heading for the per-slot popup, naming the slot and the scope being edited. */
    static String slotTitle(DefaultArtSlot slot, DefaultArtScope scope, String areaSlug) {
        String key = slot == null ? "?" : slot.format();
        if (scope == DefaultArtScope.AREA) {
            String where = (areaSlug == null || areaSlug.isBlank()) ? "area" : "area " + areaSlug;
            return "Slot " + key + " (" + where + ")";
        }
        return "Slot " + key + " (global)";
    }

    /** Heading for the kind-refine popup, naming the coarse slot it refines. */
    static String kindsTitle(DefaultArtSlot.Purpose purpose, BodyPlan plan) {
        return purposeLabel(purpose) + ":" + bodyPlanLabel(plan) + " kinds";
    }

    /** Command args for generating a slot: the slot key, plus {@code area <slug>} in area scope. */
    static String generateArgs(DefaultArtSlot slot, DefaultArtScope scope, String areaSlug) {
        return withArea(slot.format(), scope, areaSlug);
    }

    /** Command args for clearing a slot: the slot key, plus {@code area <slug>} in area scope. */
    static String clearArgs(DefaultArtSlot slot, DefaultArtScope scope, String areaSlug) {
        return withArea(slot.format(), scope, areaSlug);
    }

    private static String withArea(String slotKey, DefaultArtScope scope, String areaSlug) {
        // Area scope with no usable slug yields the bare slot key, the same args as global scope.
        if (scope == DefaultArtScope.AREA && areaSlug != null && !areaSlug.isBlank()) {
            return slotKey + " area " + areaSlug;
        }
        return slotKey;
    }

    /** The opposite purpose for the grid toggle (BLANK <-> DARK). */
    static DefaultArtSlot.Purpose otherPurpose(DefaultArtSlot.Purpose purpose) {
        // Anything but DARK, null included, toggles to DARK.
        return purpose == DefaultArtSlot.Purpose.DARK ? DefaultArtSlot.Purpose.BLANK : DefaultArtSlot.Purpose.DARK;
    }

    /** The opposite scope for the grid toggle (GLOBAL <-> AREA). */
    static DefaultArtScope otherScope(DefaultArtScope scope) {
        return scope == DefaultArtScope.AREA ? DefaultArtScope.GLOBAL : DefaultArtScope.AREA;
    }

    /** True for the screens pushed over the grid (actions and kinds). */
    static boolean isDrillDown(DefaultArtScreen screen) {
        return screen == DefaultArtScreen.ACTIONS || screen == DefaultArtScreen.KINDS;
    }

    /**
     * Parse the text lines of a default-art table listing into the given maps. A {@code Global defaults}
     * header starts the global section, an {@code Area '<slug>' defaults} header the area section (its
     * slug goes into {@code areaSlugOut[0]}); each {@code key -> id} line is put into the current
     * section. Returns true when any header was seen.
     */
    static boolean parseAdminTableLines(List<String> lines, Map<String, String> globalOut, Map<String, String> areaOut,
                                        String[] areaSlugOut) {
        // With no lines or no global map, nothing is touched and the result is false.
        if (lines == null || globalOut == null) return false;
        boolean saw = false;
        Map<String, String> target = null;
        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.strip();
            if (line.startsWith("Global defaults")) {
                // A header clears its map, so a listing replaces the previous table instead of
                // merging into it.
                globalOut.clear();
                target = globalOut;
                saw = true;
                continue;
            }
            if (line.startsWith("Area '") && line.contains("' defaults")) {
                if (areaOut != null) {
                    areaOut.clear();
                }
                // Without an area map the area section's entries are skipped.
                target = areaOut;
                if (areaSlugOut != null && areaSlugOut.length > 0) {
                    // The slug is the text between the first two single quotes: "Area 'docks'
                    // defaults" gives "docks". Without a closing quote areaSlugOut keeps its old
                    // value.
                    int start = line.indexOf('\'') + 1;
                    int end = line.indexOf('\'', start);
                    if (start > 0 && end > start) {
                        areaSlugOut[0] = line.substring(start, end);
                    }
                }
                saw = true;
                continue;
            }
            // Entry lines before any header are dropped, as are blanks and the "(none)"
            // placeholder.
            if (target == null || "(none)".equals(line) || line.isEmpty()) continue;
            int arrow = line.indexOf("->");
            if (arrow < 0) continue;
            String key = line.substring(0, arrow).strip();
            // Splits at the first arrow, so "a -> b -> c" stores key "a" with id "b -> c".
            String id = line.substring(arrow + 2).strip();
            // Entries with an empty key or id are skipped instead of stored as blanks.
            if (!key.isEmpty() && !id.isEmpty()) {
                target.put(key, id);
            }
        }
        return saw;
    }

    /** Unmodifiable copy of a table; null or empty gives an empty map. */
    static Map<String, String> copyTable(Map<String, String> table) {
        if (table == null || table.isEmpty()) return Map.of();
        return Collections.unmodifiableMap(new LinkedHashMap<>(table));
    }
}
