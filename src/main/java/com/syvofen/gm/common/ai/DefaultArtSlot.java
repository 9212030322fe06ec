package com.syvofen.gm.common.ai;

import java.util.Locale;
import java.util.Objects;

/**
 * A {@link BodyPlan} default slot — the key that names one cell of the defaults matrix. A slot is a
 * (purpose x body plan [/ kind]) coordinate; the {@link DefaultArtResolver} maps a question onto one of
 * these and looks up the matching {@code slot -> asset id} entry in a defaults map.
 *
 * <p>The <b>purpose</b> separates the two art states: {@link Purpose#BLANK} is the figure rendered when
 * no real art exists; {@link Purpose#DARK} is the dark-state art. Both share the body-plan vocabulary, so
 * {@code "blank:humanoid"} fills the blank slot for humanoids and {@code "dark:serpentine"} fills the
 * dark slot for snakes.
 *
 * <p>The <b>kind</b> refines the lookup to NPC vs object. It is optional: when {@code null} the slot is
 * the coarse {@code (purpose, body_plan)} key; when set it is the fine {@code (purpose, body_plan, kind)}
 * key, and the resolver falls back from fine to coarse (see {@link DefaultArtResolver}).
 *
 * <p>Immutable value object. The text form is {@code "<purpose>:<body_plan>"} for the coarse
 * slot and {@code "<purpose>:<body_plan>:<kind>"} for the fine slot, both lowercase - e.g.
 * {@code "blank:humanoid"}, {@code "dark:serpentine"}, {@code "blank:humanoid:npc"} - parsed by
 * {@link #parse(String)}.
 */
public final class DefaultArtSlot {

    /** Separator between the tokens in the text form. */
    private static final String SEP = ":";

    /**
     * The state of the art the slot is for. The two purposes bucket on the same {@link BodyPlan}
     * vocabulary, so a per-purpose resolve never crosses states.
     */
    public enum Purpose {
        /** The figure rendered when no real art exists. */
        BLANK,
        /** The dark-state art. */
        DARK
    }

    /**
     * The kind of occupant a default targets, selecting the fine slot refinement. A fine slot is the
     * triple {@code (purpose, body_plan, kind)}; the resolver tries it before the coarse
     * {@code (purpose, body_plan)} slot, so an NPC-scoped default can be told apart from an
     * object-scoped one. See {@link DefaultArtSlot#coarse()}.
     */
    public enum Kind {
        /** An NPC. */
        NPC,
        /** A room object / prop. */
        OBJECT
    }

    private final Purpose purpose;
    private final BodyPlan bodyPlan;
    /** The NPC-vs-object refinement, or {@code null} for the coarse {@code (purpose, body_plan)} slot. */
    private final Kind kind;

    private DefaultArtSlot(Purpose purpose, BodyPlan bodyPlan, Kind kind) {
        // Purpose and body plan are required; a null kind alone marks the coarse slot.
        this.purpose = Objects.requireNonNull(purpose, "purpose");
        this.bodyPlan = Objects.requireNonNull(bodyPlan, "bodyPlan");
        this.kind = kind;
    }

    /** The coarse slot for {@code purpose} at {@code bodyPlan} (no kind refinement). */
    public static DefaultArtSlot of(Purpose purpose, BodyPlan bodyPlan) {
        return new DefaultArtSlot(purpose, bodyPlan, null);
    }

    /**
     * The fine slot for {@code purpose} at {@code bodyPlan}, refined by {@code kind}. The resolver
     * falls back fine -&gt; coarse, so a fine default shadows the coarse one for its kind only.
     */
    public static DefaultArtSlot of(Purpose purpose, BodyPlan bodyPlan, Kind kind) {
        return new DefaultArtSlot(purpose, bodyPlan, kind);
    }

    public Purpose purpose() {
        return purpose;
    }

    public BodyPlan bodyPlan() {
        return bodyPlan;
    }

    /** The NPC-vs-object refinement, or {@code null} for the coarse slot. */
    public Kind kind() {
        return kind;
    }

    /** {@code true} when this is the coarse {@code (purpose, body_plan)} slot (no kind refinement). */
    public boolean isCoarse() {
        return kind == null;
    }

    /** The coarse equivalent of this slot - itself when already coarse, else the kind-stripped base. */
    public DefaultArtSlot coarse() {
        // A coarse slot returns itself, so no new instance is allocated.
        return kind == null ? this : new DefaultArtSlot(purpose, bodyPlan, null);
    }

    /** The text form {@code "<purpose>:<body_plan>"}, or {@code "<purpose>:<body_plan>:<kind>"} for a fine slot. */
    public String format() {
        // Lowercasing with Locale.ROOT keeps the text identical to the map keys under every
        // default locale.
        String base = lower(purpose.name()) + SEP + lower(bodyPlan.name());
        return kind == null ? base : base + SEP + lower(kind.name());
    }

    /**
     * Parses a {@code "purpose:body_plan[:kind]"} token (case-insensitive) into a slot, or
     * {@code null} when the token is malformed or names no known purpose / body plan / kind. The coarse
     * 2-token form returns a coarse slot; the 3-token form returns a fine slot.
     */
    public static DefaultArtSlot parse(String key) {
        if (key == null) return null;
        // The limit of -1 keeps trailing empty tokens. "blank:humanoid:" therefore splits into
        // three parts with an empty kind and returns null, not a coarse slot. Only the whole key
        // is trimmed, so "blank: humanoid" matches no body plan.
        String[] parts = key.trim().split(SEP, -1);
        // Fewer than two or more than three tokens is malformed.
        if (parts.length < 2 || parts.length > 3) return null;
        Purpose p = lookup(Purpose.class, parts[0]);
        BodyPlan b = lookup(BodyPlan.class, parts[1]);
        if (p == null || b == null) return null;
        // With exactly two tokens, the kind is never looked up.
        if (parts.length == 2) return of(p, b);
        Kind k = lookup(Kind.class, parts[2]);
        return k == null ? null : of(p, b, k);
    }

    /**
     * This is a linear, case-insensitive scan over the enum constants. A token that matches
     * nothing gives null instead of an exception.
     */
    private static <E extends Enum<E>> E lookup(Class<E> type, String token) {
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(token)) return e;
        }
        return null;
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override 
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultArtSlot other)) return false;
        // Enums compare by identity. Two coarse slots match because both kinds are null.
        return purpose == other.purpose && bodyPlan == other.bodyPlan && kind == other.kind;
    }

    @Override 
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal slots hash alike as map keys.
        return Objects.hash(purpose, bodyPlan, kind);
    }

    @Override 
    public String toString() {
        // toString equals format(), so a slot prints as its map-key text.
        return format();
    }
}
