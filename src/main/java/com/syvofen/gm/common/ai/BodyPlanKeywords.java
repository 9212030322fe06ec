package com.syvofen.gm.common.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Deterministic body-plan matching by name/description keyword.
 *
 * <p>When a mob's seed name ("Dire Spider") or description ("a great many-legged spider with
 * eight eyes") contains a known keyword, that keyword settles the body plan without any further
 * classification.
 *
 * <p>{@link #match(String)} returns the {@link BodyPlan}, or {@code null} when no entry in the
 * table fires. Entries are checked in table order and the first hit wins, so a "swarm of spiders"
 * is a {@link BodyPlan#SWARM} because the swarm list is checked before the insect list. Matching
 * uses regex {@code \b} word boundaries, so "eel" inside "eelgrass" does not fire.
 */
public final class BodyPlanKeywords {

    private BodyPlanKeywords() {
    }

    /**
     * Try to settle a body plan from {@code text} by keyword scan. Returns {@code null} when no
     * entry fires. Blank/null input always returns {@code null} (no keyword to scan).
     *
     * <p>Matching is case-insensitive and word-boundary-aware: "the bat-cave is dark" fires
     * BEAST, "Batman" doesn't (the word boundary excludes the substring). Entry order is
     * first-hit-wins; see class javadoc.
     */
    public static BodyPlan match(String text) {
        // Null and blank text both return null here, before any regex runs.
        if (text == null || text.isBlank()) return null;
        // Every trigger is lowercase and the pattern is compiled case-sensitive, so lowering the
        // input is what makes matching case-insensitive. Locale.ROOT keeps the result the same
        // under any default locale.
        String lower = text.toLowerCase(Locale.ROOT);
        for (Rule rule : RULES) {
            // find() accepts a hit anywhere in the text. The first rule in RULES order wins, and
            // later rules are never tried.
            if (rule.pattern.matcher(lower).find()) return rule.plan;
        }
        return null;
    }

    /**
     * One row of the keyword table: a body plan and the literal phrases that fire it, compiled
     * once to a single word-bounded {@link Pattern}.
     */
    private static final class Rule {
        final BodyPlan plan;
        final Pattern pattern;

        Rule(BodyPlan plan, String... triggers) {
            this.plan = plan;
            this.pattern = wordBoundaryPattern(triggers);
        }
    }

    /**
     * Build one case-sensitive {@link Pattern} that alternates every trigger phrase, each
     * wrapped in {@code \b…\b}. Phrases are {@link Pattern#quote quoted} so literal characters
     * (spaces, hyphens) survive verbatim.
     */
    static Pattern wordBoundaryPattern(String... phrases) {
        StringBuilder regex = new StringBuilder();
        for (String phrase : phrases) {
            // A separator goes only between alternatives. With no phrases the regex is empty, and
            // an empty pattern's find() succeeds on any text.
            if (regex.length() > 0) regex.append('|');
            // \b only bounds a phrase that starts and ends with a word character, which every
            // trigger here does. Inside a multi-word phrase like "cloud of bats", the spaces must
            // match literally.
            regex.append("\\b").append(Pattern.quote(phrase)).append("\\b");
        }
        return Pattern.compile(regex.toString());
    }

    /** Ordered precedence ladder: first hit wins. */
    private static final List<Rule> RULES = buildRules();

    private static List<Rule> buildRules() {
        // List order is the precedence. "dire wolf spider" is INSECTOID because insects come
        // before BEAST. "fire beetle" is INSECTOID too, ahead of ELEMENTAL. "cloud of bats" is
        // SWARM, while a bare "bat" falls through to BEAST.
        List<Rule> rules = new ArrayList<>();

        // Group / collective spawners: a "swarm of spiders" is SWARM, not INSECTOID. Catch the
        // collective word before any single-creature word could equally match.
        rules.add(new Rule(BodyPlan.SWARM,
                "swarm", "flock", "colony", "infestation",
                "cloud of insects", "cloud of bats", "cloud of gnats", "cloud of flies",
                "cloud of locusts", "cloud of bees", "cloud of wasps", "cloud of moths"));

        // Constructs — formed/fashioned rather than born.
        rules.add(new Rule(BodyPlan.CONSTRUCT,
                "golem", "construct", "automaton", "statue", "gargoyle", "scarecrow"));

        // Flora (the body is vegetation)
        rules.add(new Rule(BodyPlan.PLANT,
                "treant", "ent", "fungus", "mushroom", "vine", "shrub", "sapling", "bramble", "creeper"));

        // Multi-limbed invertebrates — checked before SERPENTINE.
        rules.add(new Rule(BodyPlan.INSECTOID,
                "spider", "beetle", "insect", "ant", "wasp", "hornet", "mantis",
                "centipede", "millipede", "scorpion", "roach", "cockroach", "locust",
                "grub", "termite", "tick", "flea"));

        // Legless vertebrates & kin
        rules.add(new Rule(BodyPlan.SERPENTINE,
                "snake", "serpent", "viper", "cobra", "python", "adder", "asp",
                "naga", "eel", "worm", "slug"));

        // Winged fliers that aren't reptiles (dragons fold into BEAST below)
        rules.add(new Rule(BodyPlan.AVIAN,
                "bird", "hawk", "eagle", "owl", "crow", "raven", "falcon", "vulture",
                "sparrow", "pigeon", "gull", "parrot",
                "harpy", "griffin", "gryphon", "hen", "chicken", "rooster", "goose", "phoenix"));

        // Fully aquatic
        rules.add(new Rule(BodyPlan.AQUATIC,
                "fish", "shark", "squid", "octopus", "kraken", "jellyfish", "dolphin",
                "whale", "crab", "lobster", "piranha", "turtle", "tortoise",
                "merman", "mermaid", "siren"));

        // Incorporeal / energy forms
        rules.add(new Rule(BodyPlan.INCORPOREAL,
                "ghost", "spectre", "specter", "wraith", "shade", "phantom", "phantasm",
                "spirit", "apparition", "poltergeist", "banshee", "revenant",
                "particle", "mote", "spark", "wisp", "energy"));

        // Beasts and mounts, including dragons and the basilisk
        rules.add(new Rule(BodyPlan.BEAST,
                "dragon", "wolf", "bear", "rat", "hound", "wolfhound", "bloodhound", "stray",
                "dog", "cat", "kitten", "horse", "warhorse", "mare", "stallion", "pony",
                "mule", "donkey", "camel", "elephant", "lion", "tiger", "leopard", "panther",
                "jackal", "hyena", "boar", "pig", "cow", "bull", "sheep", "goat", "deer",
                "stag", "fox", "rabbit", "squirrel", "mouse", "bat", "lizard", "frog", "toad",
                "beast", "mount", "steed",
                "wyrm", "wyrmling", "basilisk", "yeti", "nightmare"));

        // Masses & fluids
        rules.add(new Rule(BodyPlan.AMORPHOUS,
                "puddle", "ooze", "slime", "acid", "mud", "blob", "jelly", "pudding", "amoeba"));
        // Two ELEMENTAL rows and two AMORPHOUS rows are separate rungs. Each keeps its own
        // position in the ladder.
        rules.add(new Rule(BodyPlan.ELEMENTAL, "flame", "fire", "ember", "lava"));
        // A bare "cloud" lands here. "cloud of gnats" has already fired SWARM by this point.
        rules.add(new Rule(BodyPlan.ELEMENTAL, "mist", "cloud", "dust", "smoke", "eddy", "hurricane", "wind"));
        // Stone words rank last, so "rock golem" is CONSTRUCT and "lava rock" is ELEMENTAL.
        rules.add(new Rule(BodyPlan.AMORPHOUS, "rock", "pebble", "boulder", "granite"));

        return rules;
    }
}
