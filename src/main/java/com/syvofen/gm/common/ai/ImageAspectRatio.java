package com.syvofen.gm.common.ai;

import java.util.List;

/**
 * Aspect ratio choices for image generation.
 *
 * <p>Each constant carries its wire token (e.g. {@code "3:2"}), its width and height, a short
 * human label, and example uses. {@link #AUTO} leaves the shape to the model.
 */
public enum ImageAspectRatio {

    /** Rings, amulets, gems, potions, coins, small trinkets, icons. */
    SQUARE_1_1("1:1", 1, 1, "Ring / amulet / coin",
            List.of("rings", "amulets", "gems", "potions", "coins", "small trinkets", "icons")),

    /** Shields, books, framed portraits, tomes. */
    PORTRAIT_3_4("3:4", 3, 4, "Shield / book",
            List.of("shields", "books", "framed portraits", "tomes")),

    /** Tables, crates, most room props, wide-ish objects. */
    LANDSCAPE_4_3("4:3", 4, 3, "Table / prop",
            List.of("tables", "crates", "most room props", "wide-ish objects")),

    /** Skyboxes, backdrops, wide vistas (portrait). */
    PORTRAIT_9_16("9:16", 9, 16, "Full scene / skybox",
            List.of("skyboxes", "backdrops", "wide vistas")),

    /** Skyboxes, backdrops, wide vistas (landscape). */
    LANDSCAPE_16_9("16:9", 16, 9, "Full scene / skybox",
            List.of("skyboxes", "backdrops", "wide vistas")),

    /** Statues, standing NPCs, tall banners. */
    PORTRAIT_2_3("2:3", 2, 3, "Standing figure",
            List.of("statues", "standing NPCs", "tall banners")),

    /** Scenery, and the v3 mob base sheet (3:2). */
    LANDSCAPE_3_2("3:2", 3, 2, "Scene / base sheet",
            List.of("scenery", "the v3 mob base sheet (3:2)")),

    /** Niche ultra-tall shape, rarely needed for items. */
    PORTRAIT_9_19_5("9:19.5", 9, 19.5, "Niche ultra-tall",
            List.of("rarely needed for items", "extreme banners", "columns")),

    /** Niche ultra-wide shape, rarely needed for items. */
    LANDSCAPE_19_5_9("19.5:9", 19.5, 9, "Niche ultra-wide",
            List.of("rarely needed for items", "extreme banners", "columns")),

    /**
     * This shares its label and examples with PORTRAIT_9_19_5. Only the wire token tells the two
     * apart.
     */
    PORTRAIT_9_20("9:20", 9, 20, "Niche ultra-tall",
            List.of("rarely needed for items", "extreme banners", "columns")),

    /**
     * This shares its label and examples with LANDSCAPE_19_5_9, differing only in the wire token.
     */
    LANDSCAPE_20_9("20:9", 20, 9, "Niche ultra-wide",
            List.of("rarely needed for items", "extreme banners", "columns")),

    /** Staves, wands, spears, torches, doors, pillars. */
    PORTRAIT_1_2("1:2", 1, 2, "Staff / wand / door",
            List.of("staves", "wands", "spears", "torches", "doors", "pillars")),

    /** Chests, benches, carts, coffins, wide banners. */
    LANDSCAPE_2_1("2:1", 2, 1, "Chest / bench",
            List.of("chests", "benches", "carts", "coffins", "wide banners")),

    /** Let the model choose. */
    AUTO("auto", Double.NaN, Double.NaN, "Let the model choose",
            List.of("when unsure — the provider picks a shape"));

    private final String wire;
    private final double width;
    private final double height;
    private final String shortDesc;
    private final List<String> examples;

    /**
     * Width and height are doubles so that 19.5 fits. AUTO stores NaN for both.
     */
    ImageAspectRatio(String wire, double width, double height, String shortDesc, List<String> examples) {
        this.wire = wire;
        this.width = width;
        this.height = height;
        this.shortDesc = shortDesc;
        this.examples = examples;
    }

    /** The wire token for this ratio. */
    public String wire() {
        return wire;
    }

    /**
     * The numeric aspect ratio (width / height). NaN for {@link #AUTO}, which has no fixed shape.
     */
    public double numeric() {
        // For 9:19.5 this gives about 0.4615. AUTO's NaN / NaN stays NaN, so callers must test
        // with Double.isNaN.
        return width / height;
    }

    /** Short, human shape label (e.g. "Ring / amulet / coin", "Chest / bench"). */
    public String shortDesc() {
        return shortDesc;
    }

    /** Example uses for this shape. */
    public List<String> examples() {
        // The lists come from List.of and cannot be modified.
        return examples;
    }

    /**
     * Resolve a wire token (case-insensitive) to an enum constant, or {@code null} for a
     * null/blank/unknown value.
     */
    public static ImageAspectRatio parse(String value) {
        if (value == null) {
            return null;
        }
        // Surrounding whitespace is ignored, so " 3:2 " resolves to LANDSCAPE_3_2.
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // The scan returns the first equal token. Wire tokens must stay unique for parse to reach
        // every constant.
        for (ImageAspectRatio r : values()) {
            if (r.wire.equalsIgnoreCase(trimmed)) {
                return r;
            }
        }
        return null;
    }
}
