package com.syvofen.gm.common.combat;

/**
 * What an ability does on resolution. DAMAGE/HEAL scale by level; BUFF/DEBUFF
 * grant an {@link ActiveEffect}; HOT/DOT are buff/debuff variants that also
 * carry a per-round HP tick.
 */
public enum AbilityKind {
    /**
     * Only BUFF and HOT produce a granted effect marked beneficial.
     */
    DAMAGE, HEAL, BUFF, DEBUFF, DOT, HOT
}
