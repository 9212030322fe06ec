package com.syvofen.gm.common.ai;

import com.syvofen.gm.common.world.NpcTemplate;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Keyword classifier that turns an NPC's free-text shortDescr/keywords/description into a
 * {@link MobAppearance} override.
 *
 * <p>{@link BodyPlan} and {@link Material} are matched independently of each other.</p>
 */
public final class AppearanceClassifier {

    private AppearanceClassifier() {}

    /**
     * Returns the appearance override this element's text implies, or {@code null} if neither a body-plan
     * nor a material keyword matched. Features are the defaults for the matched body plan.
     */
    public static MobAppearance classify(NpcTemplate template) {
        // All fields are joined into one string, so a keyword in any of them counts.
        String text = matchText(template);

        // An explicit human/humanoid figure or form overrides whatever body plan matched.
        BodyPlan bodyPlan = BodyPlanKeywords.match(text);
        // Materials are tried in list order, so "lava puddle" gives LIQUID, because that rule
        // comes before FIRE.
        Material material = firstMatch(MATERIAL_RULES, text);
        // This runs after the keyword match, so it replaces any matched body plan, including a
        // null one.
        if (HUMANOID_OVERRIDE.matcher(text).find()) {
            bodyPlan = BodyPlan.HUMANOID;
        }

        // When only one of the two matched, the other stays null in the result.
        if (bodyPlan == null && material == null) return null;
        MobAppearance appearance = new MobAppearance();
        appearance.bodyPlan = bodyPlan;
        appearance.material = material;
        // Features follow the final body plan, so a humanoid override gets none, and a null plan
        // gets an empty set.
        appearance.features = defaultFeatures(bodyPlan);
        return appearance;
    }

    /** Lowercased {@code shortDescr}, {@code keywords} and {@code description}, space-separated. */
    private static String matchText(NpcTemplate template) {
        StringBuilder text = new StringBuilder();
        appendLower(text, template.shortDescr);
        appendLower(text, template.keywords);
        appendLower(text, template.description);
        return text.toString();
    }

    private static void appendLower(StringBuilder text, String field) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so lowercase triggers
        // match the same way on every machine.
        if (field != null) text.append(field.toLowerCase(Locale.ROOT)).append(' ');
    }

    /** Default features for a body plan: beasts get legs and a tail, everything else none. */
    private static EnumSet<AppearanceFeature> defaultFeatures(BodyPlan plan) {
        if (plan == BodyPlan.BEAST) return EnumSet.of(AppearanceFeature.LEGS, AppearanceFeature.TAIL);
        return EnumSet.noneOf(AppearanceFeature.class);
    }

    /** First matching rule wins. */
    private static <T> T firstMatch(List<Rule<T>> rules, String text) {
        for (Rule<T> rule : rules) {
            // find() accepts a trigger anywhere in the text, not only a match of the whole string.
            if (rule.pattern.matcher(text).find()) return rule.value;
        }
        return null;
    }

    private static final class Rule<T> {
        final T value;
        final Pattern pattern;

        Rule(T value, String... triggers) {
            this.value = value;
            pattern = wordBoundaryPattern(triggers);
        }
    }

    /**
     * Material triggers are built with the same pattern builder that BodyPlanKeywords uses for
     * body-plan keywords.
     */
    private static Pattern wordBoundaryPattern(String... phrases) {
        return BodyPlanKeywords.wordBoundaryPattern(phrases);
    }

    private static final Pattern HUMANOID_OVERRIDE =
            wordBoundaryPattern("humanoid figure", "humanoid form", "human figure", "human form");

    private static final List<Rule<Material>> MATERIAL_RULES = buildMaterialRules();

    private static List<Rule<Material>> buildMaterialRules() {
        List<Rule<Material>> rules = new ArrayList<>();
        rules.add(new Rule<>(Material.LIQUID, "puddle", "ooze", "slime", "acid", "mud"));
        rules.add(new Rule<>(Material.STONE, "rock", "pebble", "boulder", "granite"));
        rules.add(new Rule<>(Material.FIRE, "flame", "fire", "ember", "lava"));
        rules.add(new Rule<>(Material.ENERGY, "particle", "mote", "spark", "wisp", "energy"));
        rules.add(new Rule<>(Material.GAS, "mist", "cloud", "dust", "smoke", "eddy", "hurricane", "wind"));
        rules.add(new Rule<>(Material.BONE, "skeleton", "zombie", "undead"));
        return rules;
    }
}
