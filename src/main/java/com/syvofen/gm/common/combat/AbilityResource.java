package com.syvofen.gm.common.combat;

/** Which of the user's pools an ability spends. */
public enum AbilityResource {
    /**
     * Mage, cleric and psi abilities spend MANA; the other classes spend MOVE.
     */
    MANA, MOVE
}
