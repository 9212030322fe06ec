package com.syvofen.gm.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure builder for the occupant interaction menu — the list of rows shown
 * when the player interacts with another creature or object in the room.
 * Kept free of UI types so a headless test can drive it with plain data.
 */
final class OccupantMenu {
    private OccupantMenu() {}

    enum Row {
        EDIT, REGEN_ART, APPEARANCE, PREVIEW_ART_PROMPT, INSPECT,
        SHEET, ACTIVITY, GENERATE_BASE, REGEN_POSE, VIEW_RAW_SHEETS, DELETE, CLOSE
    }

    /**
     * Parallel arrays: lines[i] is the label for kinds[i], so a selected index maps to its kind
     * through kinds.
     */
    static final class Rows {
        final String[] lines;
        final Row[] kinds;
        Rows(String[] lines, Row[] kinds) { this.lines = lines; this.kinds = kinds; }
        /** Index of the row of a kind, or -1 if absent. */
        int rowFor(Row kind) {
            for (int i = 0; i < kinds.length; i++) if (kinds[i] == kind) return i;
            return -1;
        }
    }

    /**
     * Build the menu for an occupant.
     * {@code artVersion} 3 switches a mob from the whole-sheet regen rows to the
     * base-sheet / single-pose rows.
     * {@code hasAssetId} gates the Delete row;
     * {@code isMob} gates the mob-specific rows (Appearance, Preview art prompt, sheet rows);
     * {@code isAdmin} gates the debug rows (Inspect, View raw sheets).
     * @return the row labels, paired with a {@link Row} marker per entry.
     */
    static Rows rows(int artVersion, boolean hasAssetId, boolean isMob, boolean isAdmin) {
        List<String> lines = new ArrayList<>();
        List<Row> kinds = new ArrayList<>();
        lines.add("[1] Edit");           kinds.add(Row.EDIT);
        lines.add("[2] Regenerate art"); kinds.add(Row.REGEN_ART);
        // Numbers after the two fixed rows follow insertion order, so a hidden row shifts the
        // digit of every later row. Use rowFor to find a row by kind, not by its number.
        int n = 3;
        if (isMob) {
            lines.add("[" + n + "] Appearance");           kinds.add(Row.APPEARANCE); n++;
            lines.add("[" + n + "] Preview art prompt");   kinds.add(Row.PREVIEW_ART_PROMPT); n++;
        }
        // Admin rights alone add nothing; a non-mob never gets Inspect or View raw sheets.
        if (isAdmin && isMob) {
            lines.add("[" + n + "] Inspect");              kinds.add(Row.INSPECT); n++;
        }
        // Whole-sheet regen rows are for non-v3 mobs; v3 mobs get
        // Generate base sheet / Regenerate one pose instead.
        boolean isV3 = isMob && artVersion == 3;
        // isV3 implies isMob, so a mob gets exactly one of the two sheet-row pairs and a non-mob
        // gets neither.
        if (isMob && !isV3) {
            lines.add("[" + n + "] Regenerate sheet (fixed ratio)"); kinds.add(Row.SHEET); n++;
            lines.add("[" + n + "] Regenerate activity sheet (fixed ratio)"); kinds.add(Row.ACTIVITY); n++;
        }
        if (isV3) {
            lines.add("[" + n + "] Generate base sheet");  kinds.add(Row.GENERATE_BASE); n++;
            lines.add("[" + n + "] Regenerate one pose");  kinds.add(Row.REGEN_POSE);   n++;
        }
        if (isAdmin && isMob) {
            lines.add("[" + n + "] View raw sheets");      kinds.add(Row.VIEW_RAW_SHEETS); n++;
        }
        if (hasAssetId) { lines.add("[" + n + "] Delete"); kinds.add(Row.DELETE); n++; }
        // Close is unnumbered and always last, whatever flags are set.
        lines.add("[Esc] Close");
        kinds.add(Row.CLOSE);
        return new Rows(lines.toArray(new String[0]), kinds.toArray(new Row[0]));
    }
}
