/*
 * Filters object template entries by a case-insensitive substring match on slug, keywords or short
 * description, and builds the picker's menu lines: one per filtered entry, then a "Type slug..."
 * row and a cancel row. The row helpers map a selected index back against the same filtered list,
 * so callers must pass the list that produced the lines.
 */
package com.syvofen.gm.client;

import com.syvofen.gm.common.protocol.ObjectTemplateListSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ObjectTemplatePicker {
    static final String TYPE_SLUG_LABEL = "Type slug...";
    static final String CANCEL_LABEL = "[Esc] Cancel";

    private ObjectTemplatePicker() {
    }

    static List<ObjectTemplateListSync.Entry> filter(List<ObjectTemplateListSync.Entry> entries,
                                                     String query) {
        if (entries == null || entries.isEmpty()) return List.of();
        // A null query counts as empty; Locale.ROOT keeps case folding the same in every locale.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        // An empty query returns an unmodifiable copy of every entry.
        if (q.isEmpty()) return List.copyOf(entries);
        List<ObjectTemplateListSync.Entry> out = new ArrayList<>();
        for (ObjectTemplateListSync.Entry e : entries) {
            if (matches(e, q)) out.add(e);
        }
        return out;
    }

    private static boolean matches(ObjectTemplateListSync.Entry e, String q) {
        return contains(e.slug, q)
                || contains(e.keywords, q)
                || contains(e.shortDescr, q);
    }

    private static boolean contains(String field, String q) {
        // A null field never matches.
        return field != null && field.toLowerCase(Locale.ROOT).contains(q);
    }

    static String[] lines(List<ObjectTemplateListSync.Entry> filtered) {
        List<String> out = new ArrayList<>();
        if (filtered != null) {
            for (ObjectTemplateListSync.Entry e : filtered) out.add(formatEntry(e));
        }
        // The two fixed rows always come after the entries, even with an empty or null list.
        out.add(TYPE_SLUG_LABEL);
        out.add(CANCEL_LABEL);
        return out.toArray(new String[0]);
    }

    static String formatEntry(ObjectTemplateListSync.Entry e) {
        if (e == null) return "";
        String slug = e.slug != null ? e.slug : "";
        String descr = e.shortDescr != null ? e.shortDescr.trim() : "";
        if (descr.isEmpty()) return slug;
        // For example, description "a rusty sword" with slug "sword_rusty" gives "a rusty sword
        // (sword_rusty)".
        return descr + " (" + slug + ")";
    }

    static String slugForRow(List<ObjectTemplateListSync.Entry> filtered, int row) {
        // Null for indexes outside the entries or for a null entry.
        if (filtered == null || row < 0 || row >= filtered.size()) return null;
        ObjectTemplateListSync.Entry e = filtered.get(row);
        return e != null ? e.slug : null;
    }

    static boolean isTypeSlugRow(List<ObjectTemplateListSync.Entry> filtered, int row) {
        int n = filtered != null ? filtered.size() : 0;
        return row == n;
    }

    static boolean isCancelRow(List<ObjectTemplateListSync.Entry> filtered, int row) {
        int n = filtered != null ? filtered.size() : 0;
        // With 3 entries, rows 0 to 2 are entries, 3 is the type-slug row, and 4 or more or any
        // negative row is cancel.
        return row < 0 || row >= n + 1;
    }
}
