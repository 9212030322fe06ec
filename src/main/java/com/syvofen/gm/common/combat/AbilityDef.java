/*
 * Holds one ability's fixed definition and turns it into numbers at use time. Three public
 * constructors cover the catalog's entry shapes and all feed one private constructor. The
 * damage/heal form leaves the effect fields at zero, effectId null and saveThreat null. The effect
 * forms set both power terms to 0.0. power() scales the magnitude linearly with caster level, and
 * grantedEffect() builds a timed ActiveEffect from the effect fields.
 */
package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.character.CharClass;

public final class AbilityDef {

    public final String id;
    public final String displayName;
    public final CharClass charClass;
    public final int unlockLevel;
    public final AbilityResource resource;
    public final int cost;
    public final int cooldownSeconds;
    public final AbilityTargetRule targetRule;
    public final AbilityKind kind;
    /** Base effect magnitude before the per-level term (damage dealt or HP healed). */
    private final double basePower;
    /**
     * Added once per caster level on top of basePower; see power().
     */
    private final double powerPerLevel;
    /** Effect fields — only meaningful for BUFF/DEBUFF/DOT/HOT kinds. */
    public final String effectId;
    /**
     * Converted to milliseconds and added to the grant time in grantedEffect.
     */
    public final int effectDurationSeconds;
    public final int effectAttackDelta;
    public final int effectDefenseDelta;
    public final int effectDamageDelta;
    /**
     * Signed per-round HP change; negative for damage-over-time entries such as Burning Hands
     * (-6).
     */
    public final int effectHpPerRound;
    /** The condition this ability threatens the target with, or {@code null}
     *  for abilities that carry none; {@code saveDc} is the save's difficulty. */
    public final SaveThreat saveThreat;
    /**
     * Stays 0 when no save threat is set, as the first two constructors do.
     */
    public final int saveDc;

    public AbilityDef(String id, String displayName, CharClass charClass, int unlockLevel,
                      AbilityResource resource, int cost, int cooldownSeconds, AbilityTargetRule targetRule,
                      AbilityKind kind, double basePower, double powerPerLevel) {
        // Damage/heal form: every effect field is zero or null, so grantedEffect here would build
        // an effect with a null id and no deltas.
        this(id, displayName, charClass, unlockLevel, resource, cost, cooldownSeconds, targetRule, kind,
                basePower, powerPerLevel, null, 0, 0, 0, 0, 0, null, 0);
    }

    public AbilityDef(String id, String displayName, CharClass charClass, int unlockLevel,
                      AbilityResource resource, int cost, int cooldownSeconds, AbilityTargetRule targetRule,
                      AbilityKind kind, String effectId, int effectDurationSeconds,
                      int effectAttackDelta, int effectDefenseDelta, int effectDamageDelta,
                      int effectHpPerRound) {
        // Effect form with no save; it delegates with a null threat and DC 0.
        this(id, displayName, charClass, unlockLevel, resource, cost, cooldownSeconds, targetRule, kind,
                effectId, effectDurationSeconds, effectAttackDelta, effectDefenseDelta,
                effectDamageDelta, effectHpPerRound, null, 0);
    }

    public AbilityDef(String id, String displayName, CharClass charClass, int unlockLevel,
                      AbilityResource resource, int cost, int cooldownSeconds, AbilityTargetRule targetRule,
                      AbilityKind kind, String effectId, int effectDurationSeconds,
                      int effectAttackDelta, int effectDefenseDelta, int effectDamageDelta,
                      int effectHpPerRound, SaveThreat saveThreat, int saveDc) {
        // Passes 0.0 for both power terms, so power() returns 0 for any effect ability.
        this(id, displayName, charClass, unlockLevel, resource, cost, cooldownSeconds, targetRule, kind,
                0.0, 0.0, effectId, effectDurationSeconds, effectAttackDelta, effectDefenseDelta,
                effectDamageDelta, effectHpPerRound, saveThreat, saveDc);
    }

    private AbilityDef(String id, String displayName, CharClass charClass, int unlockLevel,
                       AbilityResource resource, int cost, int cooldownSeconds, AbilityTargetRule targetRule,
                       AbilityKind kind, double basePower, double powerPerLevel,
                       String effectId, int effectDurationSeconds,
                       int effectAttackDelta, int effectDefenseDelta, int effectDamageDelta,
                       int effectHpPerRound, SaveThreat saveThreat, int saveDc) {
        this.id = id;
        this.displayName = displayName;
        this.charClass = charClass;
        this.unlockLevel = unlockLevel;
        this.resource = resource;
        this.cost = cost;
        this.cooldownSeconds = cooldownSeconds;
        this.targetRule = targetRule;
        this.kind = kind;
        this.basePower = basePower;
        this.powerPerLevel = powerPerLevel;
        this.effectId = effectId;
        this.effectDurationSeconds = effectDurationSeconds;
        this.effectAttackDelta = effectAttackDelta;
        this.effectDefenseDelta = effectDefenseDelta;
        this.effectDamageDelta = effectDamageDelta;
        this.effectHpPerRound = effectHpPerRound;
        this.saveThreat = saveThreat;
        this.saveDc = saveDc;
    }

    /** Effect magnitude for a caster of the given level (levels below 1 count as 1). */
    public double power(int casterLevel) {
        // Level is clamped to at least 1, so level 0 or below scores like level 1. Magic Missile
        // (6.0, 1.5) gives 13.5 at level 5 and 7.5 at level 0.
        return basePower + powerPerLevel * Math.max(1, casterLevel);
    }

    /** A fresh {@link ActiveEffect} instance for this ability's effect, expiring {@code effectDurationSeconds} after {@code nowMillis}. */
    public ActiveEffect grantedEffect(long nowMillis) {
        // Only BUFF and HOT count as beneficial; DEBUFF, DOT, DAMAGE and HEAL do not.
        boolean beneficial = kind == AbilityKind.BUFF || kind == AbilityKind.HOT;
        // The 1000L literal makes the multiplication run in long arithmetic. Bless granted at
        // 1,000 ms expires at 61,000 ms.
        return new ActiveEffect(effectId, displayName,
                nowMillis + effectDurationSeconds * 1000L,
                effectAttackDelta, effectDefenseDelta, effectDamageDelta, effectHpPerRound, beneficial);
    }
}
