package com.syvofen.gm.common.combat;

/** Whether an ability must be aimed at another combatant or always lands on self. */
public enum AbilityTargetRule {
    /**
     * Every heal and buff in the catalog is SELF; every damage and debuff ability is ENEMY.
     */
    ENEMY, SELF
}
