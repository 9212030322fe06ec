package com.syvofen.gm.common.ai;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Converts a structured {@link MobAppearance} into an image-prompt fragment
 * pair (positive + negative) appended on top of a consistent house style for
 * creature and object art.
 *
 * <p>A dimension whose value is {@code null} contributes nothing, so the
 * composed prompt is derived only from fragments that were real inputs.
 */
public final class AppearancePrompt {

    /**
     * Maximum length of the composed positive prompt. Optional groups
     * (effects, size, texture, palette) are dropped whole, lowest-priority
     * first, until the prompt fits — never mid-sentence — so the style anchor
     * and negatives are always intact.
     */
    public static final int MAX_COMPOSED_CHARS = 800;

    /** One operator-supplied sentence fragment pair, already validated. */
    public record FragmentOverride(String positive, String negative) {}

    /**
     * Operator fragment overrides — override key → validated fragments. An
     * empty map (the default) leaves every prompt identical to the built-in
     * composition.
     */
    private static volatile Map<String, FragmentOverride> fragmentOverrides = Map.of();

    /** House style that leads the positive prompt of every composed creature. */
    private static final String BASE_STYLE =
            "high-resolution pixel art, crisp clean edges, cohesive but multi-hued palette, "
                    + "consistent top-down-friendly lighting, single centred subject on a plain "
                    + "transparent background, fantasy MUD aesthetic. Show the complete subject in "
                    + "full, from its very top to its very bottom, entirely within the frame with "
                    + "a little margin on every side and nothing cropped by an edge. "
                    + "NOT low-res Atari-style, NOT blurry, NOT photographic.";

    /**
     * Apply operator fragment overrides from raw override text.
     *
     * <p>Format: one {@code key=positive} entry per line (or {@code ;}),
     * keys being {@code category.VALUE} — {@code bodyPlan.HUMANOID},
     * {@code material.FLESH}, {@code feature.EYES}, {@code effect.GLOW},
     * {@code size.LARGE}. An optional {@code |negative} suffix replaces the
     * fragment's negative guidance too: {@code material.BONE=bare skull surface|no flesh}.
     * Unknown keys, blank values and blank positives are skipped.
     */
    public static void setFragmentOverrides(String raw) {
        // The whole map is swapped in one volatile write, and Map.copyOf makes it unmodifiable. A
        // compose running at the same time therefore sees either the old overrides or the new
        // ones, never a half-built map. Text that yields no valid entries clears every override.
        fragmentOverrides = Map.copyOf(parseFragmentOverrides(raw));
    }

    /**
     * Parse + validate the raw override text into a key→fragment map.
     */
    public static Map<String, FragmentOverride> parseFragmentOverrides(final String raw) {
        final Map<String, FragmentOverride> overrides = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return overrides;
        // Any run of CR, LF or ';' separates entries, so a fragment can never contain a semicolon.
        // For example, "size.TINY=a mote;effect.GLOW=faint light" yields two entries.
        for (final String line : raw.split("[\\r\\n;]+")) {
            final String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            // Only the first '=' splits, so the value itself may contain '='.
            final int eq = trimmed.indexOf('=');
            if (eq < 0) continue;
            final String key = trimmed.substring(0, eq).trim();
            final String value = trimmed.substring(eq + 1).trim();
            if (key.isEmpty() || value.isEmpty()) continue;
            if (!isKnownFragmentProperty(key)) {
                continue;
            }
            // Split on the first '|': positive before it, optional negative after.
            final int bar = value.indexOf('|');
            // Only the first '|' splits. For "material.BONE=bare skull|no flesh|no skin" the
            // negative is "no flesh|no skin", taken verbatim.
            final String positive = (bar < 0 ? value : value.substring(0, bar)).trim();
            final String negative = bar < 0 ? null : value.substring(bar + 1).trim();
            if (positive.isEmpty()) continue; // "|neg" with blank positive: drop it
            // A repeated key replaces the earlier entry, so the last line wins. The entry keeps
            // the position the key was first inserted at.
            overrides.put(key, new FragmentOverride(positive,
                    (negative == null || negative.isEmpty()) ? null : negative));
        }
        return overrides;
    }

    /** {@code category.VALUE} where category is a prompt dimension and VALUE
     *  a real enum constant. */
    private static boolean isKnownFragmentProperty(final String key) {
        // The split is at the first '.', so "bodyPlan.HUMANOID.X" asks valueOf for "HUMANOID.X"
        // and is rejected. valueOf is case-sensitive, so "material.bone" is rejected too.
        final int dot = key.indexOf('.');
        if (dot < 0) return false;
        final String category = key.substring(0, dot);
        final String name = key.substring(dot + 1);
        try {
            // Only these five categories can be overridden. Palette and texture are free text and
            // take no override.
            switch (category) {
                case "bodyPlan" -> BodyPlan.valueOf(name);
                case "material" -> Material.valueOf(name);
                case "feature"  -> AppearanceFeature.valueOf(name);
                case "effect"   -> VisualEffect.valueOf(name);
                case "size"     -> SizeClass.valueOf(name);
                default -> { return false; }
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The fragment used for a table dimension: override positive or built-in. */
    private static String positiveFragment(final String key, final String builtin) {
        final FragmentOverride f = fragmentOverrides.get(key);
        return f != null ? f.positive() : builtin;
    }

    /** The fragment used for a table dimension: override negative (if set)
     *  or built-in. */
    private static String negativeFragment(final String key, final String builtin) {
        final FragmentOverride f = fragmentOverrides.get(key);
        // An override without a negative keeps the built-in negative. An override with a negative
        // adds one even where the table has none, such as bodyPlan.HUMANOID.
        return (f != null && f.negative() != null) ? f.negative() : builtin;
    }

    /**
     * Anatomy features stated as negatives for reduced-anatomy body plans
     * when the appearance does not list them.
     */
    private static final AppearanceFeature[] CANONICAL_FEATURES = {
            AppearanceFeature.FACE, AppearanceFeature.EYES, AppearanceFeature.MOUTH,
            AppearanceFeature.ARMS, AppearanceFeature.LEGS};

    /**
     * Body plans without a fixed face or limbs: each absent
     * {@link #CANONICAL_FEATURES} entry is explicitly negated so the model
     * does not add it.
     */
    private static final Set<BodyPlan> REDUCED_ANATOMY = EnumSet.of(
            BodyPlan.AMORPHOUS, BodyPlan.ELEMENTAL, BodyPlan.SWARM, BodyPlan.INCORPOREAL);

    /**
     * Effects and sizes have no negative tables. A dimension with no entry returns null, which
     * putIfPresent skips.
     */
    private static final Map<BodyPlan, String> BODY_PLAN_POSITIVE = new EnumMap<>(BodyPlan.class);
    private static final Map<BodyPlan, String> BODY_PLAN_NEGATIVE = new EnumMap<>(BodyPlan.class);
    private static final Map<Material, String> MATERIAL_POSITIVE = new EnumMap<>(Material.class);
    private static final Map<Material, String> MATERIAL_NEGATIVE = new EnumMap<>(Material.class);
    private static final Map<AppearanceFeature, String> FEATURE_POSITIVE = new EnumMap<>(AppearanceFeature.class);
    private static final Map<AppearanceFeature, String> FEATURE_NEGATIVE = new EnumMap<>(AppearanceFeature.class);
    private static final Map<VisualEffect, String> EFFECT_POSITIVE = new EnumMap<>(VisualEffect.class);
    private static final Map<SizeClass, String> SIZE_POSITIVE = new EnumMap<>(SizeClass.class);

    static {
        // === BodyPlan ===
        BODY_PLAN_POSITIVE.put(BodyPlan.HUMANOID,
                "a humanoid figure with a clear head, torso, two arms and two legs, "
                        + "standing upright and facing the viewer, feet resting at the bottom of the image, "
                        + "as a full-length figure");
        BODY_PLAN_POSITIVE.put(BodyPlan.BEAST,
                "a four-legged animal body, low and grounded, with a distinct head and tail");
        BODY_PLAN_POSITIVE.put(BodyPlan.AVIAN,
                "a bird-like body with feathered wings and a beaked head");
        BODY_PLAN_POSITIVE.put(BodyPlan.SERPENTINE,
                "a long, limbless serpentine body that moves by undulating along the ground");
        BODY_PLAN_POSITIVE.put(BodyPlan.INSECTOID,
                "a segmented insectoid body encased in a hard exoskeleton, with multiple jointed limbs");
        BODY_PLAN_POSITIVE.put(BodyPlan.AQUATIC,
                "a streamlined aquatic body built for swimming, with fins in place of limbs");
        BODY_PLAN_POSITIVE.put(BodyPlan.AMORPHOUS,
                "a shapeless mass with no fixed silhouette, resting on the ground");
        BODY_PLAN_POSITIVE.put(BodyPlan.ELEMENTAL,
                "a form made of animate elemental substance rather than flesh, its shape loose and shifting");
        BODY_PLAN_POSITIVE.put(BodyPlan.SWARM,
                "a cohesive swarm of many small creatures moving and shifting together as a single mass");
        BODY_PLAN_POSITIVE.put(BodyPlan.INCORPOREAL,
                "an insubstantial, translucent form with soft, undefined edges");
        BODY_PLAN_POSITIVE.put(BodyPlan.CONSTRUCT,
                "an artificial body assembled from inanimate parts rather than living tissue");
        BODY_PLAN_POSITIVE.put(BodyPlan.PLANT,
                "a body composed of living plant matter such as bark, vines or leaves");

        // HUMANOID, BEAST, AVIAN, INSECTOID and CONSTRUCT have no entry and contribute no
        // body-plan negative unless an override supplies one.
        BODY_PLAN_NEGATIVE.put(BodyPlan.SERPENTINE,
                "no arms, no legs, no upright stance");
        BODY_PLAN_NEGATIVE.put(BodyPlan.AQUATIC,
                "no legs, no upright stance");
        BODY_PLAN_NEGATIVE.put(BodyPlan.AMORPHOUS,
                "no head, no torso, no arms, no legs, no upright stance, not a person");
        BODY_PLAN_NEGATIVE.put(BodyPlan.ELEMENTAL,
                "not a person, no fixed humanoid proportions");
        BODY_PLAN_NEGATIVE.put(BodyPlan.SWARM,
                "not a single solid body, no humanoid proportions");
        BODY_PLAN_NEGATIVE.put(BodyPlan.INCORPOREAL,
                "no solid body, not opaque");
        BODY_PLAN_NEGATIVE.put(BodyPlan.PLANT,
                "no flesh, no fur");

        // === Material ===
        MATERIAL_POSITIVE.put(Material.FLESH,   "flesh-toned organic skin");
        MATERIAL_POSITIVE.put(Material.FUR,     "a body covered in thick fur");
        MATERIAL_POSITIVE.put(Material.SCALE,   "a body covered in overlapping scales");
        MATERIAL_POSITIVE.put(Material.CHITIN,  "a hard, glossy chitinous exoskeleton");
        MATERIAL_POSITIVE.put(Material.BONE,    "bare exposed bone as the visible surface");
        MATERIAL_POSITIVE.put(Material.STONE,   "a surface of rough, weathered stone");
        MATERIAL_POSITIVE.put(Material.METAL,   "a surface of worked or cast metal");
        MATERIAL_POSITIVE.put(Material.CRYSTAL, "a surface of faceted, semi-translucent crystal");
        MATERIAL_POSITIVE.put(Material.LIQUID,  "a body of viscous liquid that holds a loose, flowing shape");
        MATERIAL_POSITIVE.put(Material.FIRE,    "a body of living flame, brightest at the core");
        MATERIAL_POSITIVE.put(Material.GAS,     "a body of swirling, semi-transparent vapor");
        MATERIAL_POSITIVE.put(Material.ENERGY,  "a body of crackling, luminous raw energy");
        MATERIAL_POSITIVE.put(Material.WOOD,    "a surface of grained wood or bark");

        // FLESH, FUR, SCALE and CHITIN have no entry, so they add no material negative.
        MATERIAL_NEGATIVE.put(Material.BONE,    "no flesh, no skin");
        MATERIAL_NEGATIVE.put(Material.STONE,   "no flesh, no skin, no fur");
        MATERIAL_NEGATIVE.put(Material.METAL,   "no flesh, no skin, no fur");
        MATERIAL_NEGATIVE.put(Material.CRYSTAL, "no flesh, no skin, no fur");
        MATERIAL_NEGATIVE.put(Material.LIQUID,  "no flesh, no skin, no fur, no bone, no rigid solid parts");
        MATERIAL_NEGATIVE.put(Material.FIRE,    "no flesh, no skin, no fur, no bone, no rigid solid parts");
        MATERIAL_NEGATIVE.put(Material.GAS,     "no flesh, no skin, no fur, no bone, not opaque");
        MATERIAL_NEGATIVE.put(Material.ENERGY,  "no flesh, no skin, no fur, no bone, not a physical solid");
        MATERIAL_NEGATIVE.put(Material.WOOD,    "no flesh, no skin, no fur");

        // === AppearanceFeature ===
        FEATURE_POSITIVE.put(AppearanceFeature.FACE,     "a distinct face");
        FEATURE_POSITIVE.put(AppearanceFeature.EYES,     "the eyes are clearly visible");
        FEATURE_POSITIVE.put(AppearanceFeature.MOUTH,    "a distinct mouth");
        FEATURE_POSITIVE.put(AppearanceFeature.ARMS,     "arms are visible");
        FEATURE_POSITIVE.put(AppearanceFeature.LEGS,     "legs are visible");
        FEATURE_POSITIVE.put(AppearanceFeature.WINGS,    "wings are visible");
        FEATURE_POSITIVE.put(AppearanceFeature.TAIL,     "a tail is visible");
        FEATURE_POSITIVE.put(AppearanceFeature.HORNS,    "horns are visible");
        FEATURE_POSITIVE.put(AppearanceFeature.TENTACLES,"tentacles are visible");
        FEATURE_POSITIVE.put(AppearanceFeature.SHELL,    "a hard shell covers part of the body");

        // Negatives for the canonical features, used only for reduced-anatomy plans.
        FEATURE_NEGATIVE.put(AppearanceFeature.FACE,  "no face");
        FEATURE_NEGATIVE.put(AppearanceFeature.EYES,  "no eyes");
        FEATURE_NEGATIVE.put(AppearanceFeature.MOUTH, "no mouth");
        FEATURE_NEGATIVE.put(AppearanceFeature.ARMS,  "no arms");
        // Only the five CANONICAL_FEATURES have negatives. WINGS, TAIL and the rest are never
        // negated.
        FEATURE_NEGATIVE.put(AppearanceFeature.LEGS,  "no legs");

        // === VisualEffect ===
        EFFECT_POSITIVE.put(VisualEffect.GLOW,       "a soft magical glow emanates from the body");
        EFFECT_POSITIVE.put(VisualEffect.EMBERS,     "glowing embers drift from the body");
        EFFECT_POSITIVE.put(VisualEffect.DRIPS,      "liquid drips steadily from the body");
        EFFECT_POSITIVE.put(VisualEffect.SPARKS,     "small sparks crackle across the body");
        EFFECT_POSITIVE.put(VisualEffect.AURA,       "a visible aura surrounds the body");
        EFFECT_POSITIVE.put(VisualEffect.TRANSLUCENT,"the body is semi-translucent, faintly see-through");
        EFFECT_POSITIVE.put(VisualEffect.SMOKE,      "wisps of smoke curl from the body");

        // === SizeClass ===
        SIZE_POSITIVE.put(SizeClass.TINY,   "tiny in scale, no larger than a hand");
        SIZE_POSITIVE.put(SizeClass.SMALL,  "small in scale, notably smaller than a person");
        SIZE_POSITIVE.put(SizeClass.MEDIUM, "roughly person-sized in scale");
        SIZE_POSITIVE.put(SizeClass.LARGE,  "large in scale, towering over a person");
        SIZE_POSITIVE.put(SizeClass.HUGE,   "huge in scale, dwarfing a person");
    }

    private AppearancePrompt() {}

    /** Whether the body plan is one whose absent canonical features are negated. */
    public static boolean hasReducedAnatomy(final BodyPlan bodyPlan) {
        // A null body plan counts as full anatomy, so no feature negatives are added.
        return bodyPlan != null && REDUCED_ANATOMY.contains(bodyPlan);
    }

    /** Positive + negative prompt fragments for one creature. */
    public record Composed(String positive, String negative) {}

    /**
     * Compose the prompt fragments for the given appearance. Fragments appear in
     * a fixed, deterministic order (style anchor, body plan, material, palette,
     * texture, size, features — declaration order, effects last) so identical
     * input always yields an identical prompt string. Over-length prompts drop
     * whole groups, lowest priority first.
     *
     * <p>For any body plan in {@link #REDUCED_ANATOMY}, every
     * {@link #CANONICAL_FEATURES} entry missing from the appearance is stated as
     * a negative, so a model does not add it. Other plans get no feature
     * negatives.
     */
    public static Composed compose(final MobAppearance appearance) {
        // Empty appearance → universal full-figure house style only, no invented detail.
        if (appearance == null || appearance.isEmpty()) {
            // This string repeats BASE_STYLE plus a full-figure sentence. Editing BASE_STYLE does
            // not change it, so keep the two in step. No overrides apply on this path.
            return new Composed(
                    "high-resolution pixel art, crisp clean edges, cohesive but multi-hued palette, "
                            + "consistent top-down-friendly lighting, single centred subject on a plain "
                            + "transparent background, fantasy MUD aesthetic. Show the complete subject in "
                            + "full, from its very top to its very bottom, entirely within the frame with "
                            + "a little margin on every side and nothing cropped by an edge. "
                            + "If the subject is a creature, character or humanoid, draw the entire body head to toe "
                            + "\u2014 head, torso, arms, legs and feet all visible \u2014 standing upright and facing the viewer, "
                            + "feet resting at the bottom of the image, as a full-length figure. "
                            + "NOT low-res Atari-style, NOT blurry, NOT photographic.",
                    "no text, no watermark, no signature, no real-world brands or logos, no photorealism, "
                            + "no gore, no nudity, no modern/sci-fi objects, no portrait, no bust, no headshot, "
                            + "no close-up, no half-body or waist-up framing, nothing cut off by the edge of the image.");
        }

        // Insertion order is output order. The keys ("effect:", "size", "texture", "palette") are
        // also the handles enforceBudget removes by.
        final LinkedHashMap<String, String> positive = new LinkedHashMap<>();
        final LinkedHashMap<String, String> negative = new LinkedHashMap<>();
        // The base style leads the positive prompt; the base negative leads the negative.
        positive.put("base", BASE_STYLE);
        negative.put("base",
                "no text, no watermark, no signature, no real-world brands or logos, no photorealism, "
                        + "no gore, no nudity, no modern/sci-fi objects, no portrait, no bust, no headshot, "
                        + "no close-up, no half-body or waist-up framing, nothing cut off by the edge of the image.");

        // appearance.features and appearance.effects are dereferenced below without null checks,
        // so both must be non-null whenever the appearance is not empty.
        if (appearance.bodyPlan != null) {
            final String key = "bodyPlan." + appearance.bodyPlan.name();
            putIfPresent(positive, "bodyPlan", positiveFragment(key, BODY_PLAN_POSITIVE.get(appearance.bodyPlan)));
            putIfPresent(negative, "bodyPlan", negativeFragment(key, BODY_PLAN_NEGATIVE.get(appearance.bodyPlan)));
        }
        if (appearance.material != null) {
            final String key = "material." + appearance.material.name();
            putIfPresent(positive, "material", positiveFragment(key, MATERIAL_POSITIVE.get(appearance.material)));
            putIfPresent(negative, "material", negativeFragment(key, MATERIAL_NEGATIVE.get(appearance.material)));
        }

        putIfPresent(positive, "palette", describePalette(appearance.palette));
        putIfPresent(positive, "texture", describeTexture(appearance.texture));
        if (appearance.size != null)
            putIfPresent(positive, "size", positiveFragment("size." + appearance.size.name(), SIZE_POSITIVE.get(appearance.size)));

        // Positive features in declaration order. EYES without FACE gets a
        // dedicated sentence; an override still uses the plain feature.EYES key.
        final boolean eyesOverridesFace = appearance.features.contains(AppearanceFeature.EYES)
                && !appearance.features.contains(AppearanceFeature.FACE);
        // This iterates enum declaration order, not the set's order, so reordering
        // AppearanceFeature constants changes the prompt text.
        for (final AppearanceFeature f : AppearanceFeature.values()) {
            if (appearance.features.contains(f)) {
                final String builtin = (f == AppearanceFeature.EYES && eyesOverridesFace)
                        ? "glowing eyes suspended in the form, with no other facial features visible"
                        : FEATURE_POSITIVE.get(f);
                putIfPresent(positive, "feature:" + f, positiveFragment("feature." + f.name(), builtin));
            }
        }

        // A feature.X override's negative also replaces the "no X" line emitted here. A
        // positive-only override leaves that built-in "no X" in place.
        if (appearance.bodyPlan != null && REDUCED_ANATOMY.contains(appearance.bodyPlan)) {
            // These bodies have no fixed face or limbs, so every canonical
            // feature the appearance does not list is stated as a negative.
            for (final AppearanceFeature f : CANONICAL_FEATURES) {
                // A listed feature is never negated, even on a reduced-anatomy plan, so listing
                // FACE keeps "no face" out.
                if (! appearance.features.contains(f)) {
                    putIfPresent(negative, "featureAbsent:" + f,
                            negativeFragment("feature." + f.name(), FEATURE_NEGATIVE.get(f)));
                }
            }
        }

        // Effects follow the iteration order of appearance.effects, not enum order as features do.
        for (final VisualEffect e : appearance.effects) {
            putIfPresent(positive, "effect:" + e, positiveFragment("effect." + e.name(), EFFECT_POSITIVE.get(e)));
        }

        // Only the positive prompt is budgeted; the negative prompt has no length cap.
        enforceBudget(positive);
        // join drops exact duplicate strings only. For example, PLANT's "no flesh, no fur" and
        // WOOD's "no flesh, no skin, no fur" both survive, repeating "no flesh".
        return new Composed(join(positive.values()), join(negative.values()));
    }

    /**
     * Compose the prompt fragments for an inanimate object. The twin of
     * {@link #compose}: same groups, same {@link #MAX_COMPOSED_CHARS} budget,
     * same joiner, but without body plan or features. The base positive frames
     * a single item with no people or hands, and the base negative adds a ban
     * on people, humanoids, characters and faces. Null/empty appearance → the
     * bare object base.
     */
    public static Composed composeObject(final MobAppearance appearance) {
        // Body plan and features are ignored here. An appearance whose only set value is a body
        // plan yields just the object base.
        if (appearance == null || appearance.isEmpty()) {
            return new Composed(
                    "high-resolution pixel art, crisp clean edges, cohesive but multi-hued palette, "
                            + "consistent top-down-friendly lighting, single centred subject on a plain "
                            + "transparent background, fantasy MUD aesthetic. Show the complete subject in "
                            + "full, from its very top to its very bottom, entirely within the frame with "
                            + "a little margin on every side and nothing cropped by an edge. "
                            + "The subject is a single inanimate object or item, not a creature or character "
                            + "\u2014 render the item alone, centred, with no people, no characters and no hands "
                            + "holding or wielding it. "
                            + "NOT low-res Atari-style, NOT blurry, NOT photographic.",
                    "no text, no watermark, no signature, no real-world brands or logos, no photorealism, "
                            + "no gore, no nudity, no modern/sci-fi objects, no portrait, no bust, no headshot, "
                            + "no close-up, no half-body or waist-up framing, nothing cut off by the edge of the image."
                            + " No people, no humanoids, no characters, no faces.");
        }

        final LinkedHashMap<String, String> positive = new LinkedHashMap<>();
        final LinkedHashMap<String, String> negative = new LinkedHashMap<>();
        // Single-object framing; the base negative gains the persons ban.
        positive.put("base",
                "high-resolution pixel art, crisp clean edges, cohesive but multi-hued palette, "
                        + "consistent top-down-friendly lighting, single centred subject on a plain "
                        + "transparent background, fantasy MUD aesthetic. Show the complete subject in "
                        + "full, from its very top to its very bottom, entirely within the frame with "
                        + "a little margin on every side and nothing cropped by an edge. "
                        + "The subject is a single inanimate object or item, not a creature or character "
                        + "\u2014 render the item alone, centred, with no people, no characters and no hands "
                        + "holding or wielding it. "
                        + "NOT low-res Atari-style, NOT blurry, NOT photographic.");
        // This equals the creature base negative plus the persons ban. Keep the shared part in
        // step with compose.
        negative.put("base",
                "no text, no watermark, no signature, no real-world brands or logos, no photorealism, "
                        + "no gore, no nudity, no modern/sci-fi objects, no portrait, no bust, no headshot, "
                        + "no close-up, no half-body or waist-up framing, nothing cut off by the edge of the image."
                        + " No people, no humanoids, no characters, no faces.");

        if (appearance.material != null) {
            final String key = "material." + appearance.material.name();
            putIfPresent(positive, "material", positiveFragment(key, MATERIAL_POSITIVE.get(appearance.material)));
            putIfPresent(negative, "material", negativeFragment(key, MATERIAL_NEGATIVE.get(appearance.material)));
        }

        putIfPresent(positive, "palette", describePalette(appearance.palette));
        putIfPresent(positive, "texture", describeTexture(appearance.texture));
        if (appearance.size != null)
            putIfPresent(positive, "size", positiveFragment("size." + appearance.size.name(), SIZE_POSITIVE.get(appearance.size)));

        for (final VisualEffect e : appearance.effects) {
            putIfPresent(positive, "effect:" + e, positiveFragment("effect." + e.name(), EFFECT_POSITIVE.get(e)));
        }

        enforceBudget(positive);
        return new Composed(join(positive.values()), join(negative.values()));
    }

    /**
     * Drop positive groups if over the cap, lowest priority first: effects,
     * then size, then texture, then palette. Everything else (anchor, body
     * plan, material, features) is essential to the subject.
     */
    private static void enforceBudget(final LinkedHashMap<String, String> positive) {
        if (join(positive.values()).length() <= MAX_COMPOSED_CHARS) return;
        positive.keySet().removeIf(k -> k.startsWith("effect:"));
        if (join(positive.values()).length() <= MAX_COMPOSED_CHARS) return;
        positive.remove("size");
        if (join(positive.values()).length() <= MAX_COMPOSED_CHARS) return;
        // Texture goes first, then palette only if still over the cap. When the base, body plan,
        // material and features alone exceed MAX_COMPOSED_CHARS, the result stays over the cap.
        positive.remove("texture");
        if (join(positive.values()).length() <= MAX_COMPOSED_CHARS) return;
        positive.remove("palette");
    }

    private static void putIfPresent(final LinkedHashMap<String, String> fragments,
                                     final String key, final String value) {
        // Null or blank fragments, including a table with no entry, add no group at all.
        if (value != null && !value.isBlank()) fragments.put(key, value);
    }

    /** Space-joined, de-duplicated (LinkedHashSet preserves first-seen order). */
    private static String join(final Iterable<String> fragments) {
        final LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (final String f : fragments) unique.add(f);
        return String.join(" ", unique);
    }

    private static String describePalette(final String palette) {
        // The trimmed operator text is inserted verbatim after the fixed lead-in.
        return (palette == null || palette.isBlank())
                ? null : "a colour palette of " + palette.trim();
    }

    private static String describeTexture(final String texture) {
        return (texture == null || texture.isBlank())
                ? null : "a surface texture described as " + texture.trim();
    }
}
