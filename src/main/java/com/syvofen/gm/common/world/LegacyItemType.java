package com.syvofen.gm.common.world;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * {@code DEFINE_ITEM_*}: the set of item types a blueprint can reference.
 *
 * <p>The declaration order is the numeric code; {@link #label()} is the
 * readable form.
 *
 * <p>Most types map onto an item kind. Some also accept other kinds, and a few
 * have no kind at all and are discarded.
 */
public enum LegacyItemType {
    /**
     * Codes are ordinals, so adding, removing or reordering a constant renumbers every later one.
     * NONE is code 0 and has no kind. The last code is 64 (SHIELD), so code 65 is unknown.
     */
    NONE("none", null),
    LIGHT("light", ItemKind.LIGHT),
    SCROLL("scroll", ItemKind.SCROLL),
    WAND("wand", ItemKind.WAND),
    STAFF("staff", ItemKind.STAFF),
    WEAPON("weapon", ItemKind.WEAPON),
    /**
     * Several types share one kind (WEAPON here, and likewise ARMOR, WRITING, TOOL), so a kind
     * cannot be mapped back to a single type.
     */
    FIREWEAPON("fireweapon", ItemKind.WEAPON),
    MISSILE("missile", ItemKind.AMMUNITION),
    TREASURE("treasure", ItemKind.VALUABLE),
    ARMOR("armor", ItemKind.ARMOR),
    POTION("potion", ItemKind.POTION),
    WORN("worn", ItemKind.ARMOR),
    FURNITURE("furniture", ItemKind.FURNITURE),
    TRASH("trash", ItemKind.VALUABLE),
    OLDTRAP("oldtrap", ItemKind.TRAP),
    CONTAINER("container", ItemKind.CONTAINER),
    NOTE("note", ItemKind.WRITING),
    // {@code "drink con"}: a drinking container.
    DRINK_CON("drink con", ItemKind.DRINK_CONTAINER),
    KEY("key", ItemKind.KEY),
    FOOD("food", ItemKind.FOOD),
    MONEY("money", ItemKind.MONEY),
    PEN("pen", ItemKind.WRITING),
    BOAT("boat", ItemKind.FURNITURE),
    CORPSE_NPC("npc corpse", ItemKind.REMAINS),
    CORPSE_PC("pc corpse", ItemKind.REMAINS),
    FOUNTAIN("fountain", ItemKind.FOUNTAIN),
    PILL("pill", ItemKind.PILL),
    BLOOD("blood", ItemKind.REMAINS),
    BLOODSTAIN("bloodstain", ItemKind.REMAINS),
    SCRAPS("scraps", ItemKind.REMAINS),
    PIPE("pipe", ItemKind.SMOKING),
    // A container that also accepts herbs.
    HERB_CON("herb con", ItemKind.CONTAINER, ItemKind.HERB),
    HERB("herb", ItemKind.HERB),
    INCENSE("incense", ItemKind.SMOKING),
    FIRE("fire", ItemKind.TOOL),
    BOOK("book", ItemKind.WRITING),
    SWITCH("switch", ItemKind.INTERACTABLE),
    LEVER("lever", ItemKind.INTERACTABLE),
    PULLCHAIN("pullchain", ItemKind.INTERACTABLE),
    BUTTON("button", ItemKind.INTERACTABLE),
    DIAL("dial", ItemKind.INTERACTABLE),
    // No item kind: discarded.
    RUNE("rune", null),
    RUNEPOUCH("runepouch", ItemKind.CONTAINER),
    MATCH("match", ItemKind.TOOL),
    TRAP("trap", ItemKind.TRAP),
    MAP("map", ItemKind.WRITING),
    PORTAL("portal", ItemKind.PORTAL),
    PAPER("paper", ItemKind.WRITING),
    TINDER("tinder", ItemKind.TOOL),
    LOCKPICK("lockpick", ItemKind.KEY),
    SPIKE("spike", ItemKind.TOOL),
    DISEASE("disease", ItemKind.VALUABLE),
    OIL("oil", ItemKind.TOOL),
    FUEL("fuel", ItemKind.TOOL),
    /**
     * These two keep their positions so that every later type keeps its code, even though both are
     * dropped.
     */
    EMPTY1("empty1", null),
    EMPTY2("empty2", null),
    MISSILE_WEAPON("missile weapon", ItemKind.WEAPON),
    PROJECTILE("projectile", ItemKind.AMMUNITION),
    QUIVER("quiver", ItemKind.CONTAINER, ItemKind.AMMUNITION),
    SHOVEL("shovel", ItemKind.TOOL),
    SALVE("salve", ItemKind.HERB),
    COOK("cook", ItemKind.FOOD),
    // A container that also accepts keys.
    KEYRING("keyring", ItemKind.CONTAINER, ItemKind.KEY),
    ODOR("odor", ItemKind.SMOKING),
    SHIELD("shield", ItemKind.ARMOR);

    private final String label;
    private final ItemKind kind;
    private final Set<ItemKind> accepts;

    LegacyItemType(String label, ItemKind kind, ItemKind... accepts) {
        this.label = label;
        this.kind = kind;
        // EnumSet.copyOf on a plain collection throws when the collection is empty, so no-accepts
        // types take the empty set instead. A repeated kind collapses into one entry.
        this.accepts = accepts.length == 0
                ? Collections.emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(Arrays.asList(accepts)));
    }

    /** The readable label of this type. */
    public String label() {
        return label;
    }

    /** The numeric code: the ordinal. */
    public int code() {
        return ordinal();
    }

    /**
     * The item kind this type maps onto, or {@code null} when the type has no
     * item kind and is discarded.
     */
    public ItemKind kind() {
        return kind;
    }

    /** True for the types without an item kind: {@code none}, {@code rune}, {@code empty1/2}. */
    public boolean isDropped() {
        return kind == null;
    }

    /** The other item kinds this type also accepts. */
    public Set<ItemKind> defaultAccepts() {
        return accepts;
    }

    /** The type for a numeric code, or {@code null} when the code is unknown. */
    public static LegacyItemType fromCode(int code) {
        LegacyItemType[] all = values();
        return (code >= 0 && code < all.length) ? all[code] : null;
    }

    /**
     * Extra lowercased labels beyond the {@code DEFINE_ITEM_*} set, each mapped
     * to the closest existing type.
     */
    private static final Map<String, LegacyItemType> ROM_LABEL_ALIASES;
    static {
        Map<String, LegacyItemType> aliases = new HashMap<>();
        aliases.put("jewelry", TREASURE);
        aliases.put("gem", TREASURE);
        aliases.put("drink", DRINK_CON);
        ROM_LABEL_ALIASES = Collections.unmodifiableMap(aliases);
    }

    /**
     * The type named by a label (case-insensitive, surrounding whitespace
     * ignored), or {@code null} when none matches. The aliases never collide
     * with a real label.
     */
    public static LegacyItemType fromLabel(String label) {
        if (label == null) {
            return null;
        }
        String key = label.strip();
        if (key.isEmpty()) {
            return null;
        }
        // Real labels are checked before aliases, so an alias can never shadow a type. Inner
        // whitespace must match exactly: "drink con" matches, "drink  con" does not.
        for (LegacyItemType t : values()) {
            if (t.label.equalsIgnoreCase(key)) {
                return t;
            }
        }
        // Aliases are keyed lowercase under Locale.ROOT, so "GEM" and "Gem" both resolve to
        // TREASURE.
        return ROM_LABEL_ALIASES.get(key.toLowerCase(Locale.ROOT));
    }

    /** The item kind for a numeric code, or {@code null} for an unknown or discard code. */
    public static ItemKind kindForCode(int code) {
        LegacyItemType type = fromCode(code);
        // Null here means either an unknown code (65) or a dropped type (0). Use fromCode to tell
        // the two apart.
        return type == null ? null : type.kind;
    }
}
