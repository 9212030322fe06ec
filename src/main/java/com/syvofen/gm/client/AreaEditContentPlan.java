package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.world.SurfaceRecipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure row content for {@link AreaEditPanel}: the flat list of rows (one per
 * line) with their kinds and field/tag metadata, so they can be exercised
 * without a Stage. {@link AreaEditPanel} does the actual widget work.
 */
final class AreaEditContentPlan {

    /** Kind of an area-edit row: a non-focusable header or a focusable field row. */
    enum RowKind { HEADER, FIELD }

    /**
     * What a field row edits. {@link #NAME}/{@link #RESET_MSG}/{@link #SCALE}
     * are scalar-area fields; the rest are per-surface-group fields (the group's
     * tag id rides alongside in {@link Rows#tagIds}).
     */
    enum Field { NAME, RESET_MSG, SCALE, MATERIAL, HUE, ROUGHNESS, GROUP_SCALE, SHAPE, ROTATION, COUNT, RENAME }

    /** Flattened row list ready to render; {@code kinds.length} rows total. */
    static final class Rows {
        final String[] lines;
        final RowKind[] kinds;
        /** Per-row field, or null for a HEADER. */
        final Field[] fields;
        /** Per-row tag id for group-scoped rows, else null. */
        final String[] tagIds;

        Rows(String[] lines, RowKind[] kinds, Field[] fields, String[] tagIds) {
            this.lines = lines; this.kinds = kinds; this.fields = fields; this.tagIds = tagIds;
        }

        /** First FIELD row index, or -1 if none. */
        int firstFocusable() {
            for (int i = 0; i < kinds.length; i++) if (kinds[i] == RowKind.FIELD) return i;
            return -1;
        }

        /** Next FIELD row strictly past {@code from} in {@code delta} direction (wraps). */
        int nextFocusable(int from, int delta) {
            int n = kinds.length;
            // An empty row list has nothing to land on, so -1 is returned and callers may end up
            // holding -1 as the focus.
            if (n == 0) return -1;
            // A negative start is treated as row 0, so the first row checked is 0 + delta.
            int idx = from < 0 ? 0 : from;
            for (int step = 0; step < n; step++) {
                // Java's % keeps the sign of the dividend, so n is added back to wrap negatives.
                // For example, idx 0, delta -1, n 5 gives ((-1 % 5) + 5) % 5 = 4, the last row.
                idx = ((idx + delta) % n + n) % n;
                if (kinds[idx] == RowKind.FIELD) return idx;
            }
            // Reached only when no row is a FIELD. If from itself is the only field, the loop
            // returns it on the n-th step.
            return from;
        }
    }

    private AreaEditContentPlan() { /* utility */ }

    /**
     * Build the flattened row list. {@code name}/{@code resetMsg} give the scalar
     * fields' live values, {@code scale} the area scale dial, {@code groups} maps
     * tag id → recipe while {@code counts} maps tag id → surface count (drives the
     * subtitle). Group rows are emitted in {@code groups} iteration order.
     */
    static Rows rows(String name, String resetMsg, int scale,
                     Map<String, SurfaceRecipe> groups, Map<String, Integer> counts) {
        List<String> lines = new ArrayList<>();
        List<RowKind> kinds = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        List<String> tagIds = new ArrayList<>();

        // This header must stay at index 0 with the three scalar fields right after it.
        // AreaEditDialog.FIRST_FIELD_ROW assumes that layout.
        addHeader(lines, kinds, fields, tagIds, "Area Settings");
        addField(lines, kinds, fields, tagIds, "Name: " + (name != null ? name : ""), Field.NAME, null);
        addField(lines, kinds, fields, tagIds, "Reset message: " + resetMsgPreview(resetMsg), Field.RESET_MSG, null);
        addField(lines, kinds, fields, tagIds, "Scale: " + scale, Field.SCALE, null);

        if (groups != null && !groups.isEmpty()) {
            addHeader(lines, kinds, fields, tagIds, "Surface Groups");
            for (Map.Entry<String, SurfaceRecipe> e : groups.entrySet()) {
                String tagId = e.getKey();
                // A null recipe is shown with default values so the group still gets its rows. The
                // map is not written back.
                SurfaceRecipe r = e.getValue() != null ? e.getValue() : new SurfaceRecipe();
                // A group with no entry in counts shows "0 surfaces". Only exactly 1 takes the
                // singular.
                int count = counts != null && counts.containsKey(tagId) ? counts.get(tagId) : 0;
                addHeader(lines, kinds, fields, tagIds,
                        tagId + " \u2014 " + count + (count == 1 ? " surface" : " surfaces"));
                addField(lines, kinds, fields, tagIds, "  Material: " + materialLabel(r), Field.MATERIAL, tagId);
                addField(lines, kinds, fields, tagIds, "  Hue: " + r.hue + "\u00b0", Field.HUE, tagId);
                addField(lines, kinds, fields, tagIds, "  Roughness: " + r.roughness, Field.ROUGHNESS, tagId);
                addField(lines, kinds, fields, tagIds, "  Scale: " + r.scale, Field.GROUP_SCALE, tagId);
                addField(lines, kinds, fields, tagIds, "  Shape: " + r.shape().id, Field.SHAPE, tagId);
                addField(lines, kinds, fields, tagIds, "  Rotation: " + r.rotation + "\u00b0", Field.ROTATION, tagId);
                addField(lines, kinds, fields, tagIds, "  Count: " + r.count, Field.COUNT, tagId);
                addField(lines, kinds, fields, tagIds, "  Rename to...", Field.RENAME, tagId);
            }
        } else {
            // With no groups the list ends with this single non-focusable header, leaving rows 1–3
            // as the only fields.
            addHeader(lines, kinds, fields, tagIds, "Surface Groups (none yet)");
        }
        // The four lists are only ever appended together by addHeader/addField, so the arrays
        // always have equal length and share row indices.
        return new Rows(lines.toArray(new String[0]), kinds.toArray(new RowKind[0]),
                fields.toArray(new Field[0]), tagIds.toArray(new String[0]));
    }

    /**
     * Count loaded surfaces grouped by tag id, for the given open area.
     * Walks each room's {@code surfaceTags} and counts the faces carrying each
     * tag, scoped to rooms whose {@code areaSlug} matches {@code areaSlug} — so
     * editing area A never bleeds in area B's surfaces.
     */
    static Map<String, Integer> affectedSurfaceCounts(Collection<RoomView> rooms, String areaSlug) {
        // LinkedHashMap keeps tag ids in the order they are first seen.
        Map<String, Integer> counts = new LinkedHashMap<>();
        // A missing or blank slug yields an empty map rather than counting every room.
        if (rooms == null || areaSlug == null || areaSlug.isBlank()) return counts;
        for (RoomView room : rooms) {
            if (room == null || room.surfaceTags == null) continue;
            // Calling equals on the non-null argument also skips rooms whose own areaSlug is null.
            if (!areaSlug.equals(room.areaSlug)) continue;
            // Each value is one tagged face, so a tag on several faces or in several rooms adds up
            // across all of them.
            for (String tagId : room.surfaceTags.values()) {
                if (tagId == null) continue;
                counts.merge(tagId, 1, Integer::sum);
            }
        }
        return counts;
    }

    private static void addHeader(List<String> lines, List<RowKind> kinds, List<Field> fields,
                                  List<String> tagIds, String line) {
        lines.add(line); kinds.add(RowKind.HEADER); fields.add(null); tagIds.add(null);
    }

    private static void addField(List<String> lines, List<RowKind> kinds, List<Field> fields,
                                 List<String> tagIds, String line, Field field, String tagId) {
        lines.add(line); kinds.add(RowKind.FIELD); fields.add(field); tagIds.add(tagId);
    }

    private static String resetMsgPreview(String resetMsg) {
        String preview = MobEditDialog.firstLinePreview(resetMsg);
        // A reset message with nothing to preview shows "(none)" rather than an empty label.
        return preview.isEmpty() ? "(none)" : preview;
    }

    private static String materialLabel(SurfaceRecipe r) {
        // The null check has to come before isTemplate() so an unset material reads as the sector
        // default.
        if (r.material == null) return "(sector default)";
        if (r.isTemplate()) return "tpl:" + r.templateName();
        return r.material;
    }
}
