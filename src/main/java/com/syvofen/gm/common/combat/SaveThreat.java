package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.character.StatAxis;

/**
 * Which resistance axis resolves a concrete save threat:
 * {@code Force: poison/disease/knockdown/exhaustion} /
 * {@code Athletics: entangle/drowning} /
 * {@code Precision: trap/area blast} /
 * {@code Cognition: illusion/curse} /
 * {@code Awareness: ambush/blind/interrupt} /
 * {@code Presence: intimidation/taunt} /
 * {@code Fate: charm/fear/instant death}.
 */
public enum SaveThreat {
    /**
     * Several threats share one axis and so one modifier. Gear save applies only reach FORCE,
     * ATHLETICS, PRECISION and FATE.
     */
    POISON(StatAxis.FORCE),
    DISEASE(StatAxis.FORCE),
    KNOCKDOWN(StatAxis.FORCE),
    EXHAUSTION_DAMAGE(StatAxis.FORCE),
    ENTANGLE(StatAxis.ATHLETICS),
    DROWNING(StatAxis.ATHLETICS),
    TRAP(StatAxis.PRECISION),
    AREA_BLAST(StatAxis.PRECISION),
    ILLUSION(StatAxis.COGNITION),
    CURSE(StatAxis.COGNITION),
    AMBUSH(StatAxis.AWARENESS),
    BLIND(StatAxis.AWARENESS),
    INTERRUPT(StatAxis.AWARENESS),
    INTIMIDATION(StatAxis.PRESENCE),
    TAUNT(StatAxis.PRESENCE),
    CHARM(StatAxis.FATE),
    FEAR(StatAxis.FATE),
    INSTANT_DEATH(StatAxis.FATE);

    public final StatAxis axis;

    SaveThreat(StatAxis axis) {
        this.axis = axis;
    }

}
