package com.syvofen.gm.common.world;

import java.util.List;

/**
 * The Limbo area ({@code LMBO}): its identifiers, key rooms and flavor NPCs.
 */
public final class LimboArea {

    public static final String AREA_SLUG = "lmbo";
    public static final String CODE = "LMBO";
    public static final String NAME = "Limbo";

    /** The link-dead holding room. */
    public static final int LINK_DEAD_ID = 1;
    /**
     * A room slug is the area slug, a dot and the id. Keep each id and its slug in step.
     */
    public static final String LINK_DEAD_ROOM = "lmbo.1";

    /** The Hell-jail room. */
    public static final int HELL_JAIL_ID = 6;
    public static final String HELL_JAIL_ROOM = "lmbo.6";

    /** The supermob's legacy id. */
    public static final int SUPERMOB_ID = 3;

    private LimboArea() {
    }

    /** A Limbo flavor NPC. */
    public record FlavorNpc(int legacyId, String slug, String name, boolean scripted) {
    }

    public static FlavorNpc supermob() {
        // "lmbo.3" repeats SUPERMOB_ID and must change along with it.
        return new FlavorNpc(SUPERMOB_ID, "lmbo.3", "the supermob", false);
    }

    /** The Limbo flavor NPCs: currently only the supermob. */
    public static List<FlavorNpc> flavorNpcs() {
        return List.of(supermob());
    }
}
