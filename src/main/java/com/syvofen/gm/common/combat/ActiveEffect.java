package com.syvofen.gm.common.combat;

/**
 * A timed buff/debuff as it lives on a combatant or player, expiring at
 * {@link #expiresAtMillis}.
 */
public final class ActiveEffect {

    public final String id;
    public final String name;
    public final long expiresAtMillis;
    public final int attackDelta;
    public final int defenseDelta;
    public final int damageDelta;
    /** Per-round HP change while active: positive heals (HOT), negative damages (DOT). */
    public final int hpPerRound;
    public final boolean beneficial;

    /**
     * Values are stored without checks. expiresAtMillis must be on the same clock as the nowMillis
     * passed to expired().
     */
    public ActiveEffect(String id, String name, long expiresAtMillis,
                        int attackDelta, int defenseDelta, int damageDelta,
                        int hpPerRound, boolean beneficial) {
        this.id = id;
        this.name = name;
        this.expiresAtMillis = expiresAtMillis;
        this.attackDelta = attackDelta;
        this.defenseDelta = defenseDelta;
        this.damageDelta = damageDelta;
        this.hpPerRound = hpPerRound;
        this.beneficial = beneficial;
    }

    public boolean expired(long nowMillis) {
        // The check uses >=, so an effect is already expired at its exact expiry instant. An
        // effect with zero duration expires the moment it is granted.
        return nowMillis >= expiresAtMillis;
    }
}
