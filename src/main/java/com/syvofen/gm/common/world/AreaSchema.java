package com.syvofen.gm.common.world;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Identity stamping for {@link Area} trees: fills in slugs and keywords, re-keys templates by
 * slug, then runs {@link AreaDecoder#decode} over the result.
 */
public final class AreaSchema {

    private AreaSchema() {}

    /**
     * Stamp identity + decode legacy fields in one pass. Adds the slug and keywords when
     * missing, stamps the area slug on every room/mob/item, re-keys mob and item templates by
     * their slug, and runs {@link AreaDecoder#decode}.
     *
     * @return the same area for chaining.
     */
    public static Area stampIdentity(Area area) {
        if (area == null) {
            return null;
        }
        // Keywords and slug are derived from the name only when missing, so a stored slug
        // survives.
        if (area.keywords == null || area.keywords.isEmpty()) {
            area.keywords = Slugs.keywords(area.name);
        }
        if (area.slug == null || area.slug.isEmpty()) {
            area.slug = Slugs.generate(area.name);
        }
        if (area.rooms != null) {
            for (var room : area.rooms.values()) {
                // Every room takes the current area slug, overwriting any previous value.
                room.areaSlug = area.slug;
            }
        }
        if (area.npcTemplates != null) {
            // Generate missing template slugs from each NPC's short description, falling
            // back to the map key when the description yields nothing.
            Map<String, Integer> usedSlugs = new HashMap<>();
            for (var entry : area.npcTemplates.entrySet()) {
                var mob = entry.getValue();
                mob.areaSlug = area.slug;
                if (mob.slug == null) {
                    mob.slug = templateSlug(area, mob.shortDescr, entry.getKey(), usedSlugs);
                }
                // The template id is always its slug.
                mob.id = mob.slug;
            }
            // Re-keying by slug keeps map order; two templates with the same slug leave only the
            // later one.
            Map<String, com.syvofen.gm.common.world.NpcTemplate> bySlug = new LinkedHashMap<>();
            for (var t : area.npcTemplates.values()) {
                bySlug.put(t.slug, t);
            }
            area.npcTemplates = bySlug;
        }
        if (area.objectTemplates != null) {
            // Same slug generation as for NPCs.
            Map<String, Integer> usedSlugs = new HashMap<>();
            for (var entry : area.objectTemplates.entrySet()) {
                var obj = entry.getValue();
                obj.areaSlug = area.slug;
                if (obj.slug == null) {
                    obj.slug = templateSlug(area, obj.shortDescr, entry.getKey(), usedSlugs);
                }
                obj.id = obj.slug;
            }
            Map<String, com.syvofen.gm.common.world.ObjectTemplate> bySlug = new LinkedHashMap<>();
            for (var t : area.objectTemplates.values()) {
                bySlug.put(t.slug, t);
            }
            area.objectTemplates = bySlug;
        }
        // Decoding runs after re-keying, so it walks the new slug-keyed maps.
        AreaDecoder.decode(area);
        return area;
    }

    /**
     * Template slug for an NPC/object that has no slug: {@code <AREA>.<words>}, where the prefix
     * is the upper-cased area slug (or id, or {@code AREA}) and the words come from the short
     * description without its article. Repeats get a numeric suffix ({@code _2}, {@code _3}, …).
     * When the description yields nothing, the map key is used instead.
     */
    static String templateSlug(Area area, String shortDescr, String mapKey, Map<String, Integer> usedSlugs) {
        // Slug "newdark" with "a rusty sword" gives "NEWDARK.rusty_sword", a second one
        // "NEWDARK.rusty_sword_2".
        String prefix = (area.slug != null && !area.slug.isEmpty())
                ? area.slug.toUpperCase(Locale.ROOT)
                : (area.id != null ? area.id.toUpperCase(Locale.ROOT) : "AREA");
        String base = stripArticle(shortDescr).toLowerCase(Locale.ROOT);
        // Runs of other characters collapse to one '_' and edge underscores go: "Bob's  Axe!"
        // gives "bob_s_axe".
        base = base.replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (base.isEmpty()) {
            // The map-key fallback is neither counted nor suffixed.
            return prefix + "." + mapKey;
        }
        String candidate = base;
        Integer count = usedSlugs.get(candidate);
        if (count == null) {
            usedSlugs.put(candidate, 1);
            return prefix + "." + candidate;
        }
        int next = count + 1;
        usedSlugs.put(candidate, next);
        return prefix + "." + candidate + "_" + next;
    }

    /** Strip a leading "a ", "an ", "the ", or "some " so the slug names the noun, not the article. */
    private static String stripArticle(String s) {
        if (s == null) return "";
        String t = s.trim();
        // Matched case-insensitively and only one article is removed: "The Rusty Sword" gives
        // "Rusty Sword".
        for (String article : new String[] {"some ", "the ", "an ", "a "}) {
            if (t.toLowerCase(Locale.ROOT).startsWith(article)) {
                return t.substring(article.length()).trim();
            }
        }
        return t;
    }

    /** The document id for an area — its slug, verbatim. */
    public static String docId(String slug) {
        return slug;
    }
}
