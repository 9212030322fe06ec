package com.syvofen.gm.common.ai;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The appearance schema for a mob: a flat, controlled-vocabulary token vector. Every field is
 * optional — any subset, or none, may be set; {@link #isEmpty()} reports the case where nothing
 * is set.
 */
public class MobAppearance {
    public BodyPlan bodyPlan;
    public Material material;
    /**
     * Both sets start empty rather than null, and isEmpty() calls them unguarded. Setting either
     * to null breaks that check.
     */
    public EnumSet<AppearanceFeature> features = EnumSet.noneOf(AppearanceFeature.class);
    public EnumSet<VisualEffect> effects = EnumSet.noneOf(VisualEffect.class);
    public SizeClass size;
    public String palette;
    public String texture;

    /**
     * Unrecognized token bucket: {@code field -> raw token(s)} that couldn't be mapped to the
     * vocabulary.
     */
    public Map<String, Object> raw = new LinkedHashMap<>();

    /** True when none of the vocabulary fields is set ({@link #raw} is not considered). */
    public boolean isEmpty() {
        // Because raw is excluded, an appearance that holds only unrecognized tokens still reports
        // empty.
        return bodyPlan == null
            && material == null
            && features.isEmpty()
            && effects.isEmpty()
            && size == null
            && palette == null
            && texture == null;
    }

    /**
     * A humanoid default: an appearance with only {@link BodyPlan#HUMANOID} set.
     */
    public static MobAppearance humanoidDefault() {
        // Every other field stays unset, and both sets stay empty.
        MobAppearance a = new MobAppearance();
        a.bodyPlan = BodyPlan.HUMANOID;
        return a;
    }
}
