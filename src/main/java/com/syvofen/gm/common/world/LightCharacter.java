package com.syvofen.gm.common.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The light character of a {@code LIGHT} item: its color, the rate its glow
 * flickers at, and how deep that flicker goes.
 *
 * <p>Effective values are read in this order:
 * <ol>
 *   <li>the value authored on the item; then</li>
 *   <li>the fixed per-slug seeds of this class; then</li>
 *   <li>the default torch seed ({@link #DEFAULT_COLOR}, {@link #DEFAULT_FLICKER_HZ},
 *   {@link #DEFAULT_FLICKER_DEPTH}).</li>
 * </ol>
 */
public final class LightCharacter {

    /** The default warm light color. */
    public static final String DEFAULT_COLOR = "#FF8C20";

    /** The default flicker rate in hertz. */
    public static final double DEFAULT_FLICKER_HZ = 10.0;

    /** The default flicker depth. */
    public static final double DEFAULT_FLICKER_DEPTH = 0.18;

    // Three seed tracks: torch (the default), lantern and magical glow.
    private static final Seed TORCH = new Seed(DEFAULT_COLOR, DEFAULT_FLICKER_HZ, DEFAULT_FLICKER_DEPTH);

    /**
     * Lantern: a steadier, slower flicker (1.5 Hz, depth 0.06) than the torch (10 Hz, depth 0.18).
     */
    private static final Seed LANTERN = new Seed("#FFD060", 1.5, 0.06);

    /**
     * Magical: the slowest and deepest flicker (0.6 Hz, depth 0.28).
     */
    private static final Seed MAGICAL = new Seed("#88BBFF", 0.6, 0.28);

    /** The seeds for individually listed slugs. */
    private static final Map<String, Seed> BY_SLUG = buildSlugSeeds();

    private LightCharacter() {
    }

    /**
     * Backfills a {@code LIGHT} item's missing character fields from its seed.
     * No-op for a null or non-light item; fields already set are kept.
     *
     * @param obj an item template
     */
    public static void applyDefaults(ObjectTemplate obj) {
        if (obj == null || obj.kind != ItemKind.LIGHT) {
            return;
        }
        Seed seed = seedFor(obj.slug);
        // A blank color counts as unset, the same test effectiveColor uses, so backfilled and
        // effective colors agree.
        if (obj.lightColor == null || obj.lightColor.isBlank()) {
            obj.lightColor = seed.color;
        }
        // Null means unset. An authored 0.0 is a real value and is kept.
        if (obj.lightFlickerHz == null) {
            obj.lightFlickerHz = seed.flickerHz;
        }
        if (obj.lightFlickerDepth == null) {
            obj.lightFlickerDepth = seed.flickerDepth;
        }
    }

    /** The item's color: the authored value, else the seeded or default hex. */
    public static String effectiveColor(ObjectTemplate obj) {
        if (obj != null && obj.lightColor != null && !obj.lightColor.isBlank()) {
            return obj.lightColor;
        }
        // A null item falls through to the torch seed.
        return seedFor(obj != null ? obj.slug : null).color;
    }

    /** The item's flicker rate in hertz: the authored value, else the seeded or default one. */
    public static double effectiveFlickerHz(ObjectTemplate obj) {
        if (obj != null && obj.lightFlickerHz != null) {
            return obj.lightFlickerHz;
        }
        return seedFor(obj != null ? obj.slug : null).flickerHz;
    }

    /** The item's flicker depth: the authored value, else the seeded or default one. */
    public static double effectiveFlickerDepth(ObjectTemplate obj) {
        if (obj != null && obj.lightFlickerDepth != null) {
            return obj.lightFlickerDepth;
        }
        return seedFor(obj != null ? obj.slug : null).flickerDepth;
    }

    /**
     * Picks one lit slug among a group of characters. The character with the
     * lexicographically smallest name wins, ties broken by the smallest slug,
     * so the result does not depend on iteration order.
     *
     * @param characterNameAndLitSlug each character's name mapped to the slug
     *                                of the lit item it carries
     * @return the winning slug, or {@code null} when the map is null, empty or
     *         no entry carries a slug
     */
    public static String winningLitSlug(Map<String, String> characterNameAndLitSlug) {
        if (characterNameAndLitSlug == null || characterNameAndLitSlug.isEmpty()) {
            return null;
        }
        return winningLitSlug(characterNameAndLitSlug.entrySet());
    }

    /**
     * Same election over name/slug entries directly. Null entries and entries
     * with a null or blank slug are skipped; a null name counts as empty.
     *
     * @param characterNameAndLitSlug each character's name paired with the slug of
     *                                the lit item it carries ({@code null} or
     *                                blank for one carrying none)
     * @return the winning slug, or {@code null} when nobody carries a light
     */
    public static String winningLitSlug(Iterable<Map.Entry<String, String>> characterNameAndLitSlug) {
        if (characterNameAndLitSlug == null) {
            return null;
        }
        String bestName = null;
        String bestSlug = null;
        for (Map.Entry<String, String> e : characterNameAndLitSlug) {
            if (e == null) {
                continue;
            }
            String slug = e.getValue();
            if (slug == null || slug.isBlank()) {
                continue;
            }
            // A null name reads as "", which sorts before every non-empty name, so a nameless
            // carrier wins.
            String name = e.getKey() != null ? e.getKey() : "";
            // The bestSlug null test must come first: bestName is still null on the first hit, and
            // compareTo(null) would throw. Comparison is case-sensitive, so "Zed" beats "alice".
            // For example, {bob=a.lamp, alice=b.torch} yields "b.torch".
            if (bestSlug == null || name.compareTo(bestName) < 0
                    || (name.equals(bestName) && slug.compareTo(bestSlug) < 0)) {
                bestName = name;
                bestSlug = slug;
            }
        }
        return bestSlug;
    }

    /** Seed lookup: the listed slugs, else the torch default. */
    static Seed seedFor(String slug) {
        if (slug == null || slug.isBlank()) {
            return TORCH;
        }
        // The slug match is exact and case-sensitive. "tull.oil_lamp" is not listed, so it gets
        // the torch seed.
        return BY_SLUG.getOrDefault(slug, TORCH);
    }

    private static Map<String, Seed> buildSlugSeeds() {
        // A repeated slug silently overwrites the earlier seed; the last put wins.
        Map<String, Seed> m = new LinkedHashMap<>();
        // Unlisted slugs get the torch default.
        // --- TORCH ---
        m.put("NDRK.torch", TORCH);
        m.put("ACAD.torch", TORCH);
        m.put("SEWE.small_stick", TORCH);
        m.put("HAON.long_grey_branch", TORCH);
        m.put("DVIL.long_white_stick", TORCH);
        // --- LANTERN ---
        m.put("TULL.oil_lamp", LANTERN);
        m.put("TULL.wax_candle", LANTERN);
        m.put("CATA.candlestick", LANTERN);
        m.put("GRAV.candlestick", LANTERN);
        m.put("SPEC.candelabra_with_six_black_candles", LANTERN);
        // --- MAGICAL ---
        m.put("ASPL.brightly_flaming_stone", MAGICAL);
        m.put("ACAD.eye_of_enlightenment", MAGICAL);
        m.put("NDRK.bright_ball_of_light", MAGICAL);
        m.put("SHAT.small_quill", MAGICAL);
        // Map.copyOf returns an unmodifiable map and does not keep insertion order.
        return Map.copyOf(m);
    }

    /** One light character seed. */
    record Seed(String color, double flickerHz, double flickerDepth) {
        Seed {
            // Only color can be null; the two rates are primitives.
            Objects.requireNonNull(color, "color");
        }
    }
}
