package com.syvofen.gm.common.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The authored description of one surface's look: a material (or an authored
 * template name), a hue shift, roughness and scale, plus a shape tag with
 * rotation and pattern count.
 *
 * <p>{@code roughness} drives the contrast band half-width (higher = spottier); {@code scale}
 * drives the tile repeat.</p>
 */
public class SurfaceRecipe
{
    /** Locked material vocabulary. */
    public static final String[] MATERIALS = {"stone", "wood", "grass", "rock", "brick", "lava"};

    /**
     * Prefix marking {@code material} as a reference to an authored template by name
     * ({@code tpl:boards} → the template named {@code boards}) rather than one of the
     * {@link #MATERIALS}.
     */
    public static final String TEMPLATE_PREFIX = "tpl:";

    /**
     * Default and midpoint for roughness and scale; the factor methods map it to 1.0.
     */
    public static final int NEUTRAL = 50; // 0..100, neutral is mid
    /** Pattern-repeat bounds. */
    public static final int MIN_COUNT = 1;
    public static final int MAX_COUNT = 20;

    public String material;      // null = no material
    public int hue;             // 0..359 wrap hue shift, 0 = base
    public int roughness = NEUTRAL; // 0..100, contrast-band half-width (higher = spottier)
    public int scale = NEUTRAL;     // 0..100, tile repeat scale
    /** {@link SurfaceShape} id; null = the untagged flat face. */
    public String shapeId;
    /** Rotation, wrapped to 0..359. */
    public int rotation;
    /** Pattern-repeat count {@link #MIN_COUNT}..{@link #MAX_COUNT}. */
    public int count = 1;

    public SurfaceRecipe()
    {
    }

    /**
     * Every input is normalised. An unknown material becomes null, hue wraps, and roughness and
     * scale clamp to 0..100.
     */
    public SurfaceRecipe(String material, int hue, int roughness, int scale)
    {
        this.material = normalizeMaterial(material);
        this.hue = wrapHue(hue);
        this.roughness = clampField(roughness);
        this.scale = clampField(scale);
    }

    /** A copy of this recipe. */
    public SurfaceRecipe copy()
    {
        // Goes through the normalising constructor. shapeId, rotation and count are copied as
        // stored, without clamping.
        SurfaceRecipe r = new SurfaceRecipe(this.material, this.hue, this.roughness, this.scale);
        r.shapeId = this.shapeId;
        r.rotation = this.rotation;
        r.count = this.count;
        return r;
    }

    /**
     * True when this recipe carries no dressing at all — no material, no
     * hue/roughness/scale deviation, and untagged.
     */
    public boolean isNeutral()
    {
        return this.material == null
            && this.hue == 0
            && this.roughness == NEUTRAL
            && this.scale == NEUTRAL
            && this.shapeId == null
            && this.rotation == 0
            && this.count == 1;
    }

    /** True when {@code material} names an authored template ({@code tpl:<name>}). */
    public boolean isTemplate()
    {
        return this.material != null && this.material.startsWith(TEMPLATE_PREFIX);
    }

    /** The template name behind a {@code tpl:<name>} material, or null when not a template ref. */
    public String templateName()
    {
        return isTemplate() ? this.material.substring(TEMPLATE_PREFIX.length()) : null;
    }

    /** Contrast-band half-width factor from roughness: 50 (neutral) → 1.0, 0 → 0, 100 → 2.0. */
    public double contrastFactor()
    {
        return this.roughness / 50.0;
    }

    /** Tile repeat factor from scale: 50 (neutral) → 1.0; smaller scale repeats more. */
    public double tileFactor()
    {
        // A scale of 0 is treated as 1, giving 50.0. Scale 100 gives 0.5 and scale 25 gives 2.0.
        return 50.0 / Math.max(1, this.scale);
    }

    /** The cache-key fragment for this recipe: material, hue and roughness. */
    public String cacheSuffix()
    {
        // Scale, shape, rotation and count are not part of the key, so recipes differing only in
        // those give the same suffix.
        return "#" + (this.material == null ? "" : this.material) + ":" + this.hue + ":" + this.roughness;
    }

    // ── editing ─────────────────────────────────────────────────────────────

    /**
     * The ordered material cycle: {@code null} (no material), then the six locked materials,
     * then every authored template as a {@code tpl:<name>} entry. {@code current}'s template ref
     * is always included so a cycle can never drop an already-selected template.
     */
    public static List<String> materialCycleSlots(String current, List<String> templateNames)
    {
        List<String> slots = new ArrayList<>();
        // The null slot comes first, so cycling forward from no material reaches "stone".
        slots.add(null);
        for (String m : MATERIALS) slots.add(m);
        if (templateNames != null)
        {
            for (String name : templateNames)
            {
                String id = sanitizeTemplateId(name);
                if (!id.isEmpty())
                {
                    String ref = TEMPLATE_PREFIX + id;
                    // Duplicate template names, or names that sanitise to the same id, appear only
                    // once.
                    if (!slots.contains(ref)) slots.add(ref);
                }
            }
        }
        // A selected template missing from templateNames is appended last, so cycling away and
        // back can still reach it.
        if (current != null && current.startsWith(TEMPLATE_PREFIX))
        {
            String normalized = normalizeMaterial(current);
            if (normalized != null && !slots.contains(normalized)) slots.add(normalized);
        }
        return slots;
    }

    /**
     * The next (or previous, {@code dir} negative) template name after {@code currentTemplateName}
     * in {@code names}, wrapping around. A null/unknown {@code currentTemplateName} starts from the
     * ends (next → first, prev → last). Returns null for null or empty {@code names}.
     */
    public static String nextTemplateName(String currentTemplateName, List<String> names, int dir)
    {
        if (names == null || names.isEmpty()) return null;
        int n = names.size();
        int cur = currentTemplateName != null ? names.indexOf(currentTemplateName) : -1;
        // With an unknown current name, cur becomes -1 for a forward step, landing on index 0, or
        // 0 for a backward step, wrapping to the last entry.
        if (cur < 0) cur = (dir >= 0) ? -1 : 0;
        // The double modulo keeps negative steps in range. With cur 0, dir -1 and n 3, the result
        // is 2.
        int next = ((cur + dir) % n + n) % n;
        return names.get(next);
    }

    /** Cycle {@code material} through {@code null} + the locked six. */
    public SurfaceRecipe cycleMaterial(int dir)
    {
        return cycleMaterial(dir, List.of());
    }

    /**
     * Cycle {@code material} through {@code null} + the six locked materials + every authored
     * template in {@code templateNames} as {@code tpl:<name>}; an existing {@code tpl:} material
     * stays in the cycle.
     */
    public SurfaceRecipe cycleMaterial(int dir, List<String> templateNames)
    {
        List<String> slots = materialCycleSlots(this.material, templateNames);
        // A material not found among the slots starts from index 0, the null slot.
        int cur = 0;
        for (int i = 0; i < slots.size(); i++)
        {
            if (Objects.equals(slots.get(i), this.material))
            {
                cur = i;
                break;
            }
        }
        int next = ((cur + dir) % slots.size() + slots.size()) % slots.size();
        this.material = slots.get(next);
        return this;
    }

    /**
     * Set {@code material} outright. A {@code tpl:<name>} reference is set sanitized; a known
     * material is set as-is; anything else becomes {@code null}. Never throws on a bad value.
     */
    public SurfaceRecipe setMaterial(String name)
    {
        this.material = normalizeMaterial(name);
        return this;
    }

    public SurfaceRecipe nudgeHue(int delta)
    {
        this.hue = wrapHue(this.hue + delta);
        return this;
    }

    public SurfaceRecipe nudgeRoughness(int delta)
    {
        this.roughness = clampField(this.roughness + delta);
        return this;
    }

    public SurfaceRecipe nudgeScale(int delta)
    {
        this.scale = clampField(this.scale + delta);
        return this;
    }

    // ── tag lane ─────────────────────────────────────────────────────────────

    /** The tagged shape; FLAT when untagged. */
    public SurfaceShape shape()
    {
        return SurfaceShape.fromId(this.shapeId);
    }

    /** Set the shape; FLAT (or null) stores a null id. */
    public SurfaceRecipe setShape(SurfaceShape shape)
    {
        // FLAT is stored as a null id so an untagged recipe still passes isNeutral.
        this.shapeId = (shape == null || shape == SurfaceShape.FLAT) ? null : shape.id;
        return this;
    }

    /** Cycle the shape through all shapes. */
    public SurfaceRecipe cycleShape(int dir)
    {
        SurfaceShape[] all = SurfaceShape.values();
        // An unknown stored id reads as FLAT, so cycling starts from ordinal 0.
        int idx = shape().ordinal();
        int next = ((idx + dir) % all.length + all.length) % all.length;
        return setShape(all[next]);
    }

    public SurfaceRecipe nudgeRotation(int delta)
    {
        // Rotation reuses the hue wrap, so it stays in 0..359.
        this.rotation = wrapHue(this.rotation + delta);
        return this;
    }

    public SurfaceRecipe nudgeCount(int delta)
    {
        this.count = clampCount(this.count + delta);
        return this;
    }

    private static String normalizeMaterial(String name)
    {
        if (name == null) return null;
        String key = name.trim().toLowerCase();
        if (key.startsWith(TEMPLATE_PREFIX))
        {
            String id = sanitizeTemplateId(key.substring(TEMPLATE_PREFIX.length()));
            // "tpl:" with an empty name, or one made only of dropped characters, becomes no
            // material.
            return id.isEmpty() ? null : TEMPLATE_PREFIX + id;
        }
        for (String m : MATERIALS) if (m.equals(key)) return m;
        return null; // unknown words become no material
    }

    /**
     * Canonical template-name id for a {@code tpl:<name>} material: lower-cased, spaces
     * turned into hyphens, and characters outside {@code [a-z0-9-_]} dropped.
     */
    public static String sanitizeTemplateId(String id)
    {
        if (id == null) return "";
        StringBuilder sb = new StringBuilder();
        // Trimmed first so edge spaces do not become hyphens. Each inner space maps to its own
        // hyphen: "Old  Boards!" gives "old--boards".
        for (char ch : id.trim().toLowerCase().toCharArray())
        {
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-' || ch == '_')
            {
                sb.append(ch);
            }
            else if (ch == ' ')
            {
                sb.append('-');
            }
        }
        return sb.toString();
    }

    private static int wrapHue(int h)
    {
        // Java's % keeps the sign of the dividend, so -30 gives -30 and is shifted to 330. 725
        // gives 5.
        int v = h % 360;
        return v < 0 ? v + 360 : v;
    }

    private static int clampField(int v)
    {
        return Math.max(0, Math.min(100, v));
    }

    private static int clampCount(int v)
    {
        return Math.max(MIN_COUNT, Math.min(MAX_COUNT, v));
    }
}
