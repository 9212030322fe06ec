package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.syvofen.gm.common.world.SurfaceRecipe;
import com.syvofen.tools.graphics.instex.headless.InstexHeadless;
import com.syvofen.tools.graphics.instex.store.v1.Layer;
import com.syvofen.tools.graphics.instex.store.v1.Recipe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Procedural, tileable textures generated in-process from instex {@link Recipe}s. The recipe graph
 * lives entirely in memory and is rasterized once per surface into a repeating {@link Texture}.
 * Recipe selection is by surface CLASS (floor / ceil / wall) and SECTOR, both taken from the
 * {@code class:sector} surface key, optionally overridden by a {@link SurfaceRecipe} tweak.
 * {@link #ready(String, SurfaceRecipe)} reports whether a key has a built texture;
 * {@link #surface(String, int, int, int)} builds it on the first call against a key. A build or
 * rasterize failure is caught inside the factory, cached as null for that key and logged once;
 * callers then get null and use their own solid-colour fallback.
 */
public class TextureFactory {

    /**
     * Used both as the recipe size and as the pixel layout in renderFrame, so the two always
     * agree.
     */
    private static final int SIZE = 128;

    private final RecipeTemplateStore templates;
    private Consumer<String> onTemplateMiss;

    /** Builds its own default {@link RecipeTemplateStore}. */
    public TextureFactory() {
        this(new RecipeTemplateStore());
    }

    /** @param templates the named-recipe store a surface tweak may refer to; a template that
     *                   cannot be loaded falls back to ordinary generation. */
    public TextureFactory(RecipeTemplateStore templates) {
        this.templates = templates;
    }

    /** The template store this factory resolves {@code SurfaceRecipe} templates against — the
     * SAME instance {@link #surface}/{@link #recipe} read from. */
    RecipeTemplateStore templates() {
        return templates;
    }

    /** Receives the sanitized id of a template that could not be loaded, just before the surface
     * falls back to ordinary generation. A no-op when null. */
    void setTemplateMissListener(Consumer<String> onTemplateMiss) {
        this.onTemplateMiss = onTemplateMiss;
    }

    /** The cached texture for the key, building it on the first call for an unseen key — or null
     *  on a build failure (cached as null, logged once, never retried). */
    public Texture surface(String key, int r, int g, int b) {
        return surface(key, r, g, b, null);
    }

    /** Tweak-aware overload — see {@link SurfaceRecipe}. The tweak's identity (via
     * {@link SurfaceRecipe#cacheSuffix}) joins the cache key, so an unseen tweak builds on the
     * first call and later calls are a hashmap hit. */
    public Texture surface(String key, int r, int g, int b, SurfaceRecipe tweak) {
        return surface(key, r, g, b, tweak, 0);
    }

    /** Animation-phase overload — {@code frameIndex} picks which of the surface's cached phase
     * frames to return ({@code floorMod}'d into range, so any integer clock works) for surfaces whose
     * {@link #animated(String, SurfaceRecipe)} is true; static surfaces have a single frame. The
     * whole frame set is built and cached on the first ask. */
    public Texture surface(String key, int r, int g, int b, SurfaceRecipe tweak, int frameIndex) {
        String cacheKey = cacheKeyFor(key, tweak);
        // Uses containsKey, not get, so a failed build cached as null counts as a hit and is never
        // rebuilt.
        Texture[] frames = cache.containsKey(cacheKey)
                ? cache.get(cacheKey)
                : buildAndCache(cacheKey, key, r, g, b, tweak);
        if (frames == null) {
            return null;
        }
        // floorMod keeps the index in range for negative clocks too: frameIndex -1 with 12 frames
        // returns frame 11.
        return frames[Math.floorMod(frameIndex, frames.length)];
    }

    /** True when the surface resolves to an animated material (lava). */
    public boolean animated(String key, SurfaceRecipe tweak) {
        return material(key, tweak) == Material.LAVA;
    }

    /** True when a successfully built texture is cached for the key and tweak. */
    public boolean ready(String key, SurfaceRecipe tweak) {
        // False both for a key never built and for one whose build failed.
        return cache.get(cacheKeyFor(key, tweak)) != null;
    }

    /** Cache-membership query — unlike {@link #ready}, also true for a failed build cached as null. */
    boolean isCached(String key, SurfaceRecipe tweak) {
        return cache.containsKey(cacheKeyFor(key, tweak));
    }

    /**
     * Evicts every cache entry built from the named template, adding the evicted frame arrays to
     * {@code disposedOut} for the caller to dispose. Returns how many entries were removed. A name
     * that sanitizes to empty removes nothing.
     */
    int invalidateTemplate(String templateId, List<Texture[]> disposedOut) {
        String id = RecipeTemplateStore.sanitize(templateId);
        // Stops an empty id from producing the marker "#tpl::" and evicting by it.
        if (id.isEmpty()) {
            return 0;
        }
        return invalidateMatching(templateCacheMarker(id), disposedOut);
    }

    /** Evicts every template-built entry. Same disposed-array contract as {@link #invalidateTemplate}. */
    int invalidateAllTemplates(List<Texture[]> disposedOut) {
        // The bare prefix matches the marker of every template id.
        return invalidateMatching("#tpl:", disposedOut);
    }

    private int invalidateMatching(String marker, List<Texture[]> disposedOut) {
        int removed = 0;
        Iterator<Map.Entry<String, Texture[]>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Texture[]> entry = it.next();
            // The marker may sit anywhere in the key because the tweak suffix is appended. Removal
            // goes through the iterator so the map can be modified during the walk.
            if (!entry.getKey().contains(marker)) {
                continue;
            }
            it.remove();
            removed++;
            Texture[] frames = entry.getValue();
            // Failed builds (null) are evicted as well, so the next request rebuilds them, but
            // there is nothing to dispose.
            if (frames != null && disposedOut != null) {
                disposedOut.add(frames);
            }
        }
        return removed;
    }

    /** The cache-key marker for a template id — {@code #tpl:<sanitizedId>:}; the trailing colon
     * keeps an id from matching another id it is a prefix of. */
    static String templateCacheMarker(String sanitizedId) {
        // Example: marker "#tpl:rock:" does not match the key segment "#tpl:rockwall:".
        return "#tpl:" + sanitizedId + ":";
    }

    /** The cache key for a surface under a tweak — the bare key when the tweak is neutral/absent,
     * else the key with the tweak's suffix appended. */
    static String cacheKeyFor(String key, SurfaceRecipe tweak) {
        // A neutral tweak shares the untweaked key, so both map to the same cached texture.
        return (tweak == null || tweak.isNeutral()) ? key : key + tweak.cacheSuffix();
    }

    /**
     * Keys are cacheKeyFor values. A null value records a failed build, as distinct from an absent
     * key.
     */
    private final java.util.Map<String, Texture[]> cache = new java.util.HashMap<>();

    /** Frames per animated surface; frame phases are spread over 0..99. */
    public static final int LAVA_FRAMES = 12;

    private Texture[] buildAndCache(String cacheKey, String key, int r, int g, int b, SurfaceRecipe tweak) {
        Texture[] frames;
        try {
            frames = build(key, r, g, b, tweak);
        } catch (Throwable t) {
            System.err.println("TEXTURE GEN FAILED: " + cacheKey + " (" + t + ") — using solid-colour fallback");
            frames = null;
        }
        // A null is stored on failure too, so the error is logged once per key rather than on
        // every frame.
        cache.put(cacheKey, frames);
        return frames;
    }

    /** One frame (static surface) or {@link #LAVA_FRAMES} frames (animated) — each a full
     *  rasterize with its own phase baked into the recipe. */
    private Texture[] build(String key, int r, int g, int b, SurfaceRecipe tweak) {
        int frameCount = animated(key, tweak) ? LAVA_FRAMES : 1;
        Texture[] frames = new Texture[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // Phases are spread evenly and truncated, never reaching 100. With 12 frames they are
            // 0, 8, 16, 25, 33, 41, 50, 58, 66, 75, 83, 91.
            int phase = frameCount == 1 ? 0 : i * 100 / frameCount;
            try {
                frames[i] = renderFrame(recipe(key, r, g, b, tweak, phase));
            } catch (Throwable t) {
                // Frames already uploaded would otherwise be lost with the failed build.
                for (int j = 0; j < i; j++) {
                    frames[j].dispose();
                }
                throw t;
            }
        }
        return frames;
    }

    private Texture renderFrame(Recipe recipe) {
        int[] argb = InstexHeadless.renderArgb(recipe);                      // 0xAARRGGBB, row-major
        Pixmap pixmap = new Pixmap(SIZE, SIZE, Pixmap.Format.RGBA8888);
        // Assumes the render is SIZE x SIZE and row-major. Index i maps to x = i % SIZE and y = i
        // / SIZE, so i = 130 lands at (2, 1).
        for (int i = 0; i < argb.length; i++) {
            int a = argb[i];
            // Example: ARGB 0x80FF2010 becomes RGBA 0xFF201080. The >>> keeps the alpha byte from
            // sign-extending, and Pixmap RGBA8888 takes colours in RRGGBBAA order.
            int rgba = ((a & 0xFFFFFF) << 8) | ((a >>> 24) & 0xFF);          // AARRGGBB -> RRGGBBAA
            pixmap.drawPixel(i % SIZE, i / SIZE, rgba);
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        // The Texture is created from the pixmap first and only then is the pixmap freed.
        // Disposing it earlier would leave the texture nothing to upload.
        pixmap.dispose();
        return texture;
    }

    /** Builds (does NOT render) the surface's instex recipe — the same graph the cache's miss
     *  path rasterizes. */
    public Recipe recipe(String key, int r, int g, int b) {
        return recipe(key, r, g, b, null);
    }

    /** Tweak-aware recipe build at phase 0. */
    Recipe recipe(String key, int r, int g, int b, SurfaceRecipe tweak) {
        return recipe(key, r, g, b, tweak, 0);
    }

    /** {@code phase} (0-99, forwarded to {@link #lava}) selects the animation frame. */
    public Recipe recipe(String key, int r, int g, int b, SurfaceRecipe tweak, int phase) {
        // A tweak naming a template is built from the template store; if it can't be loaded,
        // a miss is reported and ordinary generation below takes over.
        if (tweak != null && tweak.isTemplate()) {
            // A null result means the template could not be loaded, and generation continues below
            // with the same tweak.
            Recipe template = templateRecipe(tweak.templateName(), key, tweak);
            if (template != null) {
                return template;
            }
        }
        int rand = seedFor(key);
        String klass = surfaceClass(key);
        // The hue shift is applied to the base colour before any shade offsets are derived from
        // it.
        int[] c = tweak != null && tweak.hue != 0 ? hueShift(new int[]{r, g, b}, tweak.hue) : new int[]{r, g, b};

        Recipe recipe = new Recipe(key, SIZE, SIZE);
        switch (material(key, tweak)) {
            case WOOD -> wood(recipe, rand, c);
            case GRASS -> grass(recipe, rand, c);
            case LAVA -> lava(recipe, rand, c, phase);
            case ROCK -> rock(recipe, rand, c);
            case BRICK -> brick(recipe, rand, c);
            case WATER -> water(recipe, rand, c);
            default -> stone(recipe, rand, c, klass);
        }
        // A roughness of 50 leaves the layer colours as built. Contrast is applied only after all
        // layers exist, so it reaches every coloured layer.
        if (tweak != null && tweak.roughness != 50) {
            applyContrast(recipe, tweak.contrastFactor());
        }
        return recipe;
    }

    static int seedFor(String key) {
        // The remainder is taken before Math.abs, so the value is at most 99999 in size and abs
        // cannot overflow. The +1 keeps the seed in 1..100000 and never zero. Example:
        // "ab".hashCode() is 3105, giving seed 3106.
        return Math.abs(key.hashCode() % 100000) + 1;
    }

    /** Underlay material, overridable by {@link SurfaceRecipe#material}. */
    enum Material { STONE, WOOD, GRASS, LAVA, ROCK, BRICK, WATER }

    Material material(String key, SurfaceRecipe tweak) {
        if (tweak != null && tweak.material != null && !tweak.material.isEmpty()) {
            // The tweak's material is spliced in as the sector, so material(String) resolves it by
            // name. "wall:forest" with material "lava" becomes "wall:lava", giving LAVA. An
            // unknown name falls through to the class and sector rules for that spliced key.
            return material(surfaceClass(key) + ":" + tweak.material);
        }
        return material(key);
    }

    /**
     * Underlay material inferred from the key: a sector naming a material wins outright; otherwise
     * ceilings are stone, and the remaining sectors map to their typical material (forest walls are
     * wood, forest floors grass), with stone as the final fallback.
     */
    Material material(String key) {
        String klass = surfaceClass(key);
        String sector = sector(key);
        // Material-named sectors are checked before the ceiling rule, so "ceil:lava" is LAVA while
        // "ceil:city" is STONE.
        switch (sector) {
            case "wood":  return Material.WOOD;
            case "grass": return Material.GRASS;
            case "lava":  return Material.LAVA;
            case "rock":  return Material.ROCK;
            case "brick": return Material.BRICK;
            case "stone": return Material.STONE;
            case "water": return Material.WATER;
        }
        if ("ceil".equals(klass)) {
            return Material.STONE;
        }
        return switch (sector) {
            case "inside"      -> Material.WOOD;
            case "city"        -> Material.BRICK;
            case "field"       -> Material.GRASS;
            case "forest"      -> "wall".equals(klass) ? Material.WOOD : Material.GRASS;
            case "hills", "mountain", "underground", "oceanfloor", "desert" -> Material.ROCK;
            case "water_swim", "water_noswim", "underwater" -> Material.WATER;
            default            -> Material.STONE;
        };
    }

    /** The sector half of a surface key (empty when none was supplied). */
    private static String sector(String key) {
        // Only the first colon splits the key. A key without one has an empty sector and resolves
        // to STONE, while "a:b:c" has sector "b:c".
        int c = key.indexOf(':');
        return c < 0 ? "" : key.substring(c + 1);
    }

    /** Loads the named template, or records a miss and returns null (caller falls through to
     *  generation). The template's comment and size are set to this call's key and size, and the
     *  tweak's hue and roughness are applied on top. */
    private Recipe templateRecipe(String name, String key, SurfaceRecipe tweak) {
        Recipe template = templates.load(name);
        if (template == null) {
            if (onTemplateMiss != null) {
                String id = RecipeTemplateStore.sanitize(name);
                // The listener is never told about an id that sanitizes to empty.
                if (!id.isEmpty()) {
                    onTemplateMiss.accept(id);
                }
            }
            return null;
        }
        // Width and height are forced to SIZE because renderFrame lays out pixels assuming a SIZE
        // x SIZE render. The template path ignores r, g, b and phase, so every frame built from it
        // gets the same recipe.
        template.comment = key;
        template.width = SIZE;
        template.height = SIZE;
        if (tweak.hue != 0) {
            applyHue(template, tweak.hue);
        }
        // Contrast about each layer's own colour midpoints.
        if (tweak.roughness != 50) {
            applyContrast(template, tweak.contrastFactor());
        }
        return template;
    }

    /** Stone underlay with class-specific detail. */
    private static void stone(Recipe r, int rand, int[] c, String klass) {
        // Any class other than "ceil" or "floor", unknown ones included, gets the wall treatment.
        switch (klass) {
            case "ceil" -> {   // low-frequency, blurred
                r.layers.add(perlin(rand, 2, shade(c, +26), shade(c, -8), "NORMAL"));
                r.layers.add(perlin(rand * 9 + 3, 6, shade(c, +12), shade(c, -10), "OVERLAY"));
                r.layers.add(blur(2));
            }
            case "floor" -> {  // worn-in strata
                r.layers.add(strata(rand, 7, 2, 20, 45, 0, shade(c, +44), shade(c, -22), "NORMAL"));
                r.layers.add(perlin(rand * 11 + 7, 12, shade(c, +12), shade(c, -12), "SOFT_LIGHT"));
            }
            default -> {       // wall: strata bands
                r.layers.add(strata(rand, 8, 2, 22, 35, 0, shade(c, +34), shade(c, -30), "NORMAL"));
                r.layers.add(perlin(rand * 7 + 5, 11, shade(c, +12), shade(c, -14), "SOFT_LIGHT"));
            }
        }
    }

    /** Planks: grain rings with a touch of noise on top. */
    private static void wood(Recipe r, int rand, int[] c) {
        r.layers.add(woodGrain(rand, 10, 35, 0, 8, shade(c, -34), shade(c, +30), "NORMAL"));
        r.layers.add(perlin(rand * 5 + 1, 5, shade(c, +6), shade(c, -8), "SOFT_LIGHT"));
    }

    /** Ground cover: fine fbm blades, scattered darker patches, and lighter tip growth. */
    private static void grass(Recipe r, int rand, int[] c) {
        r.layers.add(fbm(rand, 120, 5, shade(c, +38), shade(c, -34), "NORMAL"));
        r.layers.add(perlin(rand * 9 + 2, 2, 7, shade(c, +26), shade(c, -30), "OVERLAY"));
        r.layers.add(perlin(rand * 3 + 5, 6, 6, shade(c, +10), shade(c, -12), "SOFT_LIGHT"));
        r.layers.add(blur(1));
    }

    /** 6x6 crust plates with glowing cracks; {@code phase} drives the animation. */
    private static void lava(Recipe r, int rand, int[] c, int phase) {
        // Example: base (200, 80, 40) gives hot (255, 105, 0) and crust (190, 22, 0) after
        // clamping.
        int[] hot = {clamp(c[0] + 115), clamp(c[1] + 25), clamp(c[2] - 55)};      // crack fill: hot orange-white
        int[] crust = {clamp(c[0] - 10), clamp(c[1] - 58), clamp(c[2] - 66)};     // plate fill: dark cooled crust
        r.layers.add(lavaCrust(rand, 6, 6, 35, 75, phase, hot, crust, "NORMAL"));
    }

    /** Rock: strata with worley fissures and light weathering. */
    private static void rock(Recipe r, int rand, int[] c) {
        r.layers.add(strata(rand, 10, 3, 30, 40, 0, shade(c, +34), shade(c, -30), "NORMAL"));
        r.layers.add(worley(rand * 3 + 1, 5, shade(c, +18), shade(c, -26), "OVERLAY"));
        r.layers.add(perlin(rand * 7 + 5, 3, 3, shade(c, +8), shade(c, -12), "SOFT_LIGHT"));
    }

    /** Brick: 6 columns × 8 rows in running bond, bricks lighter and mortar darker than the base
     *   tint. */
    private static void brick(Recipe r, int rand, int[] c) {
        r.layers.add(brickLattice(rand, 6, 8, 12, 50, shade(c, +18), shade(c, -55), "NORMAL"));
        r.layers.add(perlin(rand * 5 + 3, 5, shade(c, +10), shade(c, -12), "SOFT_LIGHT"));
    }

    /** Surface water: broad swells between a deeper and a brighter blue, with a finer overlay;
     *  blurred so the swells read as waves. */
    private static void water(Recipe r, int rand, int[] c) {
        // Example: base (100, 120, 140) gives deep (24, 90, 184) and shallow (48, 108, 216).
        int[] deep = {clamp(c[0] - 76), clamp(c[1] - 30), clamp(c[2] + 44)};
        int[] shallow = {clamp(c[0] - 52), clamp(c[1] - 12), clamp(c[2] + 76)};
        r.layers.add(perlin(rand, 32, 4, shallow, deep, "NORMAL"));
        r.layers.add(perlin(rand * 7 + 3, 4, 4, shade(shallow, +18), shade(deep, -12), "OVERLAY"));
        r.layers.add(blur(2));
    }

    private static String surfaceClass(String key) {
        int c = key.indexOf(':');
        return c < 0 ? key : key.substring(0, c);
    }

    private static Layer perlin(int rand, int cell, int[] fg, int[] bg, String filter) {
        return perlin(rand, cell, cell, fg, bg, filter);
    }
    private static Layer perlin(int rand, int cw, int ch, int[] fg, int[] bg, String filter) {
        Layer l = new Layer();
        l.type = "Seamless Perlin Noise";
        l.randomizer = rand;
        l.width = cw; l.height = ch;
        l.max = 255; l.min = 0;
        setColors(l, fg, bg);
        l.filter = filter;
        return l;
    }

    private static Layer fbm(int rand, int freq, int octaves, int[] fg, int[] bg, String filter) {
        Layer l = new Layer();
        l.type = "fBm Noise";
        l.randomizer = rand;
        l.width = 1; l.height = 1;
        l.min = 10; l.max = freq;
        l.iterations = octaves;
        setColors(l, fg, bg);
        l.filter = filter;
        return l;
    }

    private static Layer worley(int rand, int cells, int[] fg, int[] bg, String filter) {
        Layer l = new Layer();
        l.type = "Worley Noise";
        l.randomizer = rand;
        l.width = 1; l.height = 1;
        // Example: 5 cells give a max of 50.
        l.min = 0; l.max = cells * 10;
        setColors(l, fg, bg);
        l.filter = filter;
        return l;
    }

    private static Layer brickLattice(int rand, int cols, int rows, int mortarPct, int bondPct,
                                      int[] fg, int[] bg, String filter) {
        Layer l = new Layer();
        l.type = "Brick Lattice";
        l.randomizer = rand;
        l.width = cols; l.height = rows;
        l.brightness = mortarPct;      // mortar share, percent
        l.shift = bondPct;             // % row-to-row stagger (50 = running bond)
        setColors(l, fg, bg);
        l.filter = filter;
        return l;
    }

    private static Layer woodGrain(int rand, int rings, int warp, int angleDeg, int ringMix,
                                   int[] fg, int[] bg, String filter) {
        Layer l = new Layer();
        l.type = "Wood Grain";
        l.randomizer = rand;
        l.width = rings; l.height = rings;
        l.amount = warp;               // domain warp, percent
        l.angle = angleDeg;            // grain axis in degrees
        l.shift = ringMix;             // ring mix, percent
        setColors(l, fg, bg);
        l.filter = filter;
        return l;
    }

    private static Layer strata(int rand, int bands, int octaves, int warp, int thicknessVariance,
                                int dipDeg, int[] fg, int[] bg, String filter) {
        Layer l = new Layer();
        l.type = "Strata";
        l.randomizer = rand;
        l.count = bands;               // bands in the visible span
        l.iterations = octaves;        // drift octaves
        l.amount = warp;               // % band-boundary warp
        l.zoom = thicknessVariance;    // % band thickness variance
        l.angle = dipDeg;              // dip angle of the bands
        setColors(l, fg, bg);
        l.filter = filter;
        return l;
    }

    /** Lava crust layer; {@code phase} is the animation offset. */
    private static Layer lavaCrust(int rand, int cellsX, int cellsY, int crackWidth, int glow,
                                   int phase, int[] fg, int[] bg, String filter) {
        Layer l = new Layer();
        l.type = "Lava";
        l.randomizer = rand;
        l.width = cellsX; l.height = cellsY;
        l.amount = crackWidth;         // % crack width
        l.brightness = glow;           // % glow outward from the cracks
        l.shift = phase;               // animation phase
        setColors(l, fg, bg);
        l.filter = filter;
        return l;
    }

    private static Layer blur(int radius) {
        Layer l = new Layer();
        l.type = "Gaussian Blur";
        l.radius = radius;
        l.filter = "NORMAL";
        return l;
    }

    private static void setColors(Layer l, int[] fg, int[] bg) {
        l.fgred = clamp(fg[0]); l.fggreen = clamp(fg[1]); l.fgblue = clamp(fg[2]);
        l.bgred = clamp(bg[0]); l.bggreen = clamp(bg[1]); l.bgblue = clamp(bg[2]);
    }

    private static int[] shade(int[] c, int d) {
        // Not clamped here. Out-of-range values are clamped only when setColors writes them into a
        // layer.
        return new int[]{c[0] + d, c[1] + d, c[2] + d};
    }

    /** Scales every layer's fg/bg colour spread about its midpoint by k (clamped); layers without
     *  both colours are left alone. */
    private static void applyContrast(Recipe recipe, double k) {
        for (Layer layer : recipe.layers) {
            // Only the red channels are tested because setColors always writes all six channels
            // together. Blur layers have no colours and are skipped.
            if (layer.fgred == null || layer.bgred == null) continue;
            int[] fg = {layer.fgred, layer.fggreen, layer.fgblue};
            int[] bg = {layer.bgred, layer.bggreen, layer.bgblue};
            for (int i = 0; i < 3; i++) {
                double mid = (fg[i] + bg[i]) / 2.0;
                // Example: fg 200, bg 100 and k 1.5 give mid 150, so fg becomes 225 and bg becomes
                // 75. A k below 1 pulls both toward the midpoint.
                fg[i] = clamp((int) Math.round(mid + (fg[i] - mid) * k));
                bg[i] = clamp((int) Math.round(mid + (bg[i] - mid) * k));
            }
            setColors(layer, fg, bg);
        }
    }

    /** Rotates every present layer colour's hue by {@code degrees}, keeping HSV saturation and value. */
    private static void applyHue(Recipe recipe, int degrees) {
        for (Layer layer : recipe.layers) {
            if (layer.fgred != null) {
                int[] fg = hueShift(new int[]{layer.fgred, layer.fggreen, layer.fgblue}, degrees);
                layer.fgred = fg[0]; layer.fggreen = fg[1]; layer.fgblue = fg[2];
            }
            if (layer.bgred != null) {
                int[] bg = hueShift(new int[]{layer.bgred, layer.bggreen, layer.bgblue}, degrees);
                layer.bgred = bg[0]; layer.bggreen = bg[1]; layer.bgblue = bg[2];
            }
        }
    }

    private static int[] hueShift(int[] c, int degrees) {
        double r = clamp(c[0]) / 255.0, g = clamp(c[1]) / 255.0, b = clamp(c[2]) / 255.0;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        double h, d = max - min;
        // Hue is taken from whichever channel is max. The red branch's % 6 can go negative, and
        // that is folded back after the shift.
        if (d == 0) h = 0;
        else if (max == r) h = ((g - b) / d) % 6;
        else if (max == g) h = (b - r) / d + 2;
        else h = (r - g) / d + 4;
        h = ((h * 60) + degrees) % 360;
        // Java's % keeps the sign, so a negative shift can leave h below zero.
        if (h < 0) h += 360;
        double s = max == 0 ? 0 : d / max, v = max;
        double chroma = v * s, x = chroma * (1 - Math.abs((h / 60) % 2 - 1)), m = v - chroma;
        double rr, gg, bb;
        // h lies in [0, 360), so h / 60 is 0..5 and default covers sector 5. Example: pure red
        // shifted by 120 lands in case 2 and becomes (0, 255, 0).
        switch ((int) (h / 60)) {
            case 0 -> { rr = chroma; gg = x; bb = 0; }
            case 1 -> { rr = x; gg = chroma; bb = 0; }
            case 2 -> { rr = 0; gg = chroma; bb = x; }
            case 3 -> { rr = 0; gg = x; bb = chroma; }
            case 4 -> { rr = x; gg = 0; bb = chroma; }
            default -> { rr = chroma; gg = 0; bb = x; }
        }
        return new int[]{
                clamp((int) Math.round((rr + m) * 255)),
                clamp((int) Math.round((gg + m) * 255)),
                clamp((int) Math.round((bb + m) * 255))};
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public void dispose() {
        // Null entries from failed builds are skipped. Clearing the cache means later surface
        // calls rebuild from scratch.
        for (Texture[] frames : cache.values()) {
            if (frames == null) {
                continue;
            }
            for (Texture t : frames) {
                if (t != null) {
                    t.dispose();
                }
            }
        }
        cache.clear();
    }
}
