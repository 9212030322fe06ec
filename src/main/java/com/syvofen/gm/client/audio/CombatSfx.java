package com.syvofen.gm.client.audio;

import com.syvofen.gm.common.protocol.CombatEvent;

/**
 * Maps a {@link CombatEvent} onto an SFX key as a pure function.
 *
 * <p>{@code selfName} decides whether a death is the viewer's own, which
 * picks the player death sound instead of the mob one.
 */
public final class CombatSfx {

    private CombatSfx() {
    }

    /**
     * The SFX key this combat event should play, or null when it should stay
     * silent (only rounds and deaths have sounds).
     */
    public static String keyFor(CombatEvent event, String selfName) {
        if (event == null || event.kind == null) {
            return null;
        }
        if ("ROUND".equals(event.kind)) {
            // Only the hit flag decides between the two round sounds.
            return event.hit ? SfxRecipes.HIT.name() : SfxRecipes.SWING_MISS.name();
        }
        if ("DEATH".equals(event.kind)) {
            // Names compare case-insensitively. A null defender never matches, so it plays the mob
            // death.
            boolean self = selfName != null && selfName.equalsIgnoreCase(event.defender);
            return self ? SfxRecipes.DEATH_PLAYER.name() : SfxRecipes.DEATH_MOB.name();
        }
        return null;
    }
}
