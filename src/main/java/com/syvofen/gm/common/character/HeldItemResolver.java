package com.syvofen.gm.common.character;

import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.ObjectTemplate;

import java.util.Locale;
import java.util.Map;

/**
 * Resolves the object a player refers to by slug or short-description keyword,
 * within their held items and their equipped slots.
 */
public final class HeldItemResolver {

    /**
     * Static helpers only; never instantiated.
     */
    private HeldItemResolver() {
    }

    /**
     * Returns the carried object template whose slug or short-description keyword
     * matches {@code arg}, or {@code null} when nothing carried matches. An exact
     * slug match wins; otherwise the keyword must identify carried objects
     * unambiguously — when carried items with different short descriptions both
     * match the keyword, resolution is ambiguous and this returns null.
     */
    public static ObjectTemplate resolve(Character character, Area area, String arg) {
        ObjectTemplate bySlug = bySlug(character, area, arg);
        // The slug lookup runs first, so an exact slug wins even when the same text also matches
        // other items' descriptions as a keyword.
        return bySlug != null ? bySlug : byKeyword(character, area, arg);
    }

    private static ObjectTemplate bySlug(Character character, Area area, String slug) {
        if (slug == null || !character.heldItemSlugs.contains(slug)) {
            return null;
        }
        // A held slug with no template in this area yields null here, and the same text is then
        // tried as a keyword.
        return area.objectTemplates.get(slug);
    }

    private static ObjectTemplate byKeyword(Character character, Area area, String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return null;
        }
        // Lower-casing with Locale.ROOT keeps matching independent of the JVM's default locale.
        String needle = keyword.toLowerCase(Locale.ROOT);
        ObjectTemplate match = null;
        for (String slug : character.heldItemSlugs) {
            ObjectTemplate template = area.objectTemplates.get(slug);
            // Held slugs with no template in the area, or templates with no short description, are
            // skipped rather than ending the search.
            if (template == null || template.shortDescr == null) {
                continue;
            }
            if (!template.shortDescr.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            // Copies sharing one short description (ignoring case) are not ambiguous, and the
            // first one found is kept. A second, different description returns null at once.
            if (match != null && !match.shortDescr.equalsIgnoreCase(template.shortDescr)) {
                return null;
            }
            if (match == null) {
                match = template;
            }
        }
        return match;
    }

    /**
     * Returns the template of an item the character is currently wearing, matched
     * by slug or short-description keyword. An exact slug match wins; otherwise
     * the keyword must identify equipped items unambiguously. Returns null when
     * nothing equipped matches, or when equipped items are ambiguous.
     */
    public static ObjectTemplate resolveEquipped(Character character, Area area, String arg) {
        ObjectTemplate bySlug = equippedBySlug(character, area, arg);
        return bySlug != null ? bySlug : equippedByKeyword(character, area, arg);
    }

    private static ObjectTemplate equippedBySlug(Character character, Area area, String slug) {
        // Scans every slot's value, so an item worn in any slot counts.
        if (slug == null || !character.equipment.containsValue(slug)) {
            return null;
        }
        return area.objectTemplates.get(slug);
    }

    private static ObjectTemplate equippedByKeyword(Character character, Area area, String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return null;
        }
        String needle = keyword.toLowerCase(Locale.ROOT);
        ObjectTemplate match = null;
        // Same matching and ambiguity rules as the held-item keyword search, applied to worn
        // items.
        for (String slug : character.equipment.values()) {
            ObjectTemplate template = area.objectTemplates.get(slug);
            if (template == null || template.shortDescr == null) {
                continue;
            }
            if (!template.shortDescr.toLowerCase(Locale.ROOT).contains(needle)) {
                continue;
            }
            if (match != null && !match.shortDescr.equalsIgnoreCase(template.shortDescr)) {
                return null;
            }
            if (match == null) {
                match = template;
            }
        }
        return match;
    }

    /** The slot currently holding the given object, or null when not worn. */
    public static EquipSlot equippedSlot(Character character, String slug) {
        for (Map.Entry<EquipSlot, String> entry : character.equipment.entrySet()) {
            // If one slug fills several slots, the first slot in the map's iteration order is
            // returned. A null slug matches nothing.
            if (entry.getValue().equals(slug)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
