package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.ai.BodyPlan;
import com.syvofen.gm.common.ai.BodyPlanKeywords;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A rough body-plan classification of a room occupant, derived from the
 * {@link OccupantView} fields ({@code typeKey}, {@code kind}, {@code bodyPlan},
 * {@code label}).
 *
 * <p>The order: the {@code obscured:<shape>} marker decodes exactly; else OBJECT
 * for a {@code kind==object} row; else HUMANOID for a {@code kind==player} row;
 * else the {@code bodyPlan} when present; else a keyword match on the label or
 * typeKey, then the {@code npc:<race>} code, then a stable split on the typeKey
 * hash.
 */
public enum OccupantShape {
    HUMANOID, BEAST, AVIAN, SERPENTINE, INSECTOID, AQUATIC, AMORPHOUS,
    ELEMENTAL, SWARM, INCORPOREAL, CONSTRUCT, PLANT, OBJECT;

    /** Body plan → rendered shape. */
    private static final Map<BodyPlan, OccupantShape> BY_BODY_PLAN = buildBodyPlanShapes();

    /** Lowercase words that imply a humanoid when found in a label or typeKey. */
    private static final Set<String> HUMANOID_WORDS = Set.of(
            "man", "men", "woman", "women", "boy", "girl", "child", "lady", "lord",
            "king", "queen", "prince", "princess", "peasant", "villager", "citizen",
            "cityguard", "guard", "guardsman", "mayor", "soldier", "knight", "warrior",
            "archer", "bowman", "ranger", "hunter", "thief", "assassin", "rogue",
            "captain", "sailor", "pirate", "merchant", "vendor", "shopkeeper",
            "storekeeper", "innkeeper", "bartender", "waitress", "waiter", "cook",
            "baker", "butcher", "farmer", "beggar", "jeweler", "tailor", "alchemist",
            "blacksmith", "weaponsmith", "smith", "armourer", "armorer", "printer",
            "postmaster", "gravedigger", "graverobber", "scribe", "sage", "librarian",
            "trainer", "apprentice", "master", "curator", "priest", "priestess",
            "cleric", "healer", "monk", "druid", "paladin", "wizard", "witch", "mage",
            "sorcerer", "sorceress", "warlock", "necromancer", "illusionist",
            "summoner", "binder", "executioner", "judge", "prisoner", "vampire",
            "zombie", "ghoul", "skeleton", "mummy", "demon", "hag", "knave", "bully",
            "elf", "dwarf", "dwarven", "gnome", "halfling", "hobbit", "pixie", "orc",
            "ogre", "troll", "goblin", "hobgoblin", "gith", "githyanki");

    /** Race code from an {@code npc:<code>} typeKey → shape: 0-8 are humanoid,
     *  9-14 beast. */
    private static final Map<Integer, OccupantShape> RACE_CODE_SHAPE = Map.ofEntries(
            Map.entry(0, HUMANOID), Map.entry(1, HUMANOID), Map.entry(2, HUMANOID),
            Map.entry(3, HUMANOID), Map.entry(4, HUMANOID), Map.entry(5, HUMANOID),
            Map.entry(6, HUMANOID), Map.entry(7, HUMANOID), Map.entry(8, HUMANOID),
            Map.entry(9, BEAST), Map.entry(10, BEAST), Map.entry(11, BEAST),
            Map.entry(12, BEAST), Map.entry(13, BEAST), Map.entry(14, BEAST));

    /** Classify a room occupant (see class doc for the order). */
    public static OccupantShape classify(OccupantView occ) {
        // The obscured marker is checked before kind, so an obscured player or object still shows
        // the marked shape.
        OccupantShape obscured = fromObscuredTypeKey(occ.typeKey);
        if (obscured != null) return obscured;
        if ("object".equals(occ.kind)) return OBJECT;
        if ("player".equals(occ.kind)) return HUMANOID; // players are humanoid by definition
        // A present bodyPlan ends the search. An unmapped plan becomes HUMANOID through of()
        // rather than falling through to the keywords.
        if (occ.bodyPlan != null) return of(occ.bodyPlan);
        return mobShape(occ.label, occ.typeKey);
    }

    /** Map a body plan to a rendered shape; null or unmapped → HUMANOID. */
    public static OccupantShape of(BodyPlan plan) {
        OccupantShape shape = plan != null ? BY_BODY_PLAN.get(plan) : null;
        return shape != null ? shape : HUMANOID;
    }

    /** Parse the {@code obscured:<shape>} marker back to a shape; null when the
     *  key is absent or not in the enum. */
    private static OccupantShape fromObscuredTypeKey(String typeKey) {
        if (typeKey == null || !typeKey.startsWith("obscured:")) return null;
        try {
            // Case is folded with Locale.ROOT, so "obscured:beast" and "obscured:BEAST" both
            // decode. An unknown name throws and yields null.
            return OccupantShape.valueOf(
                    typeKey.substring("obscured:".length()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Best-guess shape for an unmarked entity: label/typeKey keyword → typeKey
     *  race code → typeKey hash. */
    private static OccupantShape mobShape(String label, String typeKey) {
        // Keyword first: the name is the strongest cue.
        OccupantShape byKeyword = keywordShape(label, typeKey);
        if (byKeyword != null) return byKeyword;

        // Then the race code from an npc:N typeKey.
        OccupantShape byRace = RACE_CODE_SHAPE.get(raceCodeOf(typeKey));
        if (byRace != null) return byRace;

        // Finally a stable split by the typeKey so the same mob always shows
        // the same shape.
        int hash = (typeKey != null ? typeKey.hashCode() : 0);
        // Testing the low bit works for negative hashes too, where hash % 2 could be -1.
        return (hash & 1) == 0 ? HUMANOID : BEAST;
    }

    /** Keyword shape, checking the label before the typeKey. Null when neither
     *  carries a shape signal. */
    private static OccupantShape keywordShape(String label, String typeKey) {
        OccupantShape byLabel = textShape(label);
        // The label is checked before the typeKey, so the name wins over a typeKey signal.
        if (byLabel != null) return byLabel;
        return textShape(typeKey);
    }

    /** Shape implied by one piece of text (the body-plan keywords via
     *  BodyPlanKeywords, then the humanoid words), or null. */
    private static OccupantShape textShape(String text) {
        BodyPlan plan = BodyPlanKeywords.match(text);
        // Body-plan keywords come before the humanoid words, so text matching both takes the body
        // plan.
        if (plan != null) return of(plan);
        // Only whole words match: "guardian" doesn't hit "guard", but "city-guard" and "guard2"
        // do.
        for (String word : words(text)) if (HUMANOID_WORDS.contains(word)) return HUMANOID;
        return null;
    }

    /** Lowercase alphabetic words of a string. */
    private static String[] words(String s) {
        // A leading separator yields an empty first word, which matches nothing in the set.
        return s == null || s.isBlank() ? new String[0]
                : s.toLowerCase(Locale.ROOT).split("[^a-z]+");
    }

    /** Parse the race code out of a typeKey like "npc:3" → 3, or -1 when
     *  absent/unparseable. */
    private static int raceCodeOf(String typeKey) {
        if (typeKey == null || !typeKey.startsWith("npc:")) return -1;
        try {
            // "npc:3" gives 3, while "npc:" or "npc:x" gives -1. "npc:-2" parses, but -2 is not in
            // the map.
            return Integer.parseInt(typeKey.substring("npc:".length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Each BodyPlan listed here maps to the shape of the same name. A plan left out of this map
     * classifies as HUMANOID through of().
     */
    private static Map<BodyPlan, OccupantShape> buildBodyPlanShapes() {
        Map<BodyPlan, OccupantShape> m = new EnumMap<>(BodyPlan.class);
        m.put(BodyPlan.HUMANOID, HUMANOID);
        m.put(BodyPlan.BEAST, BEAST);
        m.put(BodyPlan.AVIAN, AVIAN);
        m.put(BodyPlan.SERPENTINE, SERPENTINE);
        m.put(BodyPlan.INSECTOID, INSECTOID);
        m.put(BodyPlan.AQUATIC, AQUATIC);
        m.put(BodyPlan.AMORPHOUS, AMORPHOUS);
        m.put(BodyPlan.ELEMENTAL, ELEMENTAL);
        m.put(BodyPlan.SWARM, SWARM);
        m.put(BodyPlan.INCORPOREAL, INCORPOREAL);
        m.put(BodyPlan.CONSTRUCT, CONSTRUCT);
        m.put(BodyPlan.PLANT, PLANT);
        return m;
    }
}
