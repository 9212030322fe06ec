/*
 * Checks the flee rules in CombatRules. One test checks the chance in percent derived from the two
 * combatants' maximum move, and the other checks a flee attempt judged by a single roll of the
 * given Random.
 */
package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.character.DerivedStats;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class CombatRulesTest {

    private static Combatant mover(int maxMove) {
        // Only maxMove, the third DerivedStats value, differs between combatants, and the id
        // carries it too so failures are readable.
        return new Combatant("c" + maxMove, "c", false, 1, 1.0, new DerivedStats(30, 0, maxMove, 5, 5, 5, 1, 0, 1));
    }

    /** A Random whose every roll is {@code roll}. */
    private static Random rolling(int roll) {
        // Only nextInt is overridden, so the roll is fixed whatever bound is asked for.
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return roll;
            }
        };
    }

    @Test
    void fleeChanceFollowsTheMoveGapAndStaysWithinItsClamp() {
        // A gap of 60 minus 20 = 40 adds 40 / 4 = 10 to the base of 50, which gives 60.
        assertEquals(50 + 40 / 4, CombatRules.fleeChancePercent(mover(60), mover(20)));
        // Extreme gaps hit the clamp, so the chance never goes below 10 or above 90.
        assertEquals(10, CombatRules.fleeChancePercent(mover(10), mover(500)));
        assertEquals(90, CombatRules.fleeChancePercent(mover(500), mover(10)));
    }

    @Test
    void fleeSucceedsOnlyOnARollBelowTheChance() {
        assertTrue(CombatRules.attemptFlee(mover(60), mover(20), rolling(59)));
        // With a chance of 60, roll 59 flees and roll 60 fails, so success needs the roll to be
        // strictly below the chance.
        assertFalse(CombatRules.attemptFlee(mover(60), mover(20), rolling(60)));
    }
}
