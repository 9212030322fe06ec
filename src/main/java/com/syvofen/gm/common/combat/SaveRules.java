package com.syvofen.gm.common.combat;

import java.util.Random;

/**
 * The saving d20 against a fixed DC: natural 1 always fails, natural 20
 * always succeeds. Outside the crits it passes when the d20 plus the save
 * modifier meets the DC, so a strictly better stat is a strictly better
 * gamble at every margin.
 */
public final class SaveRules {

    private SaveRules() {
    }

    /**
     * Resolve a saving d20 against a mod and a fixed DC. Natural 1 fails; natural 20 passes; otherwise
     * {@code d20 + mod} meets the DC.
     */
    public static boolean resolveSave(int saveMod, int dc, Random rng) {
        return resolveSaveResult(saveMod, dc, rng).success;
    }

    /** Resolve a save against a combatant's derived resistance for a concrete threat. */
    public static boolean resolveSave(Combatant combatant, SaveThreat threat, int dc, Random rng) {
        // The threat picks the axis; threats that share an axis get the same modifier.
        return resolveSave(combatant.stats.saveMod(threat.axis), dc, rng);
    }

    /**
     * The full save outcome — the d20 itself, the signed mod, the DC thrown
     * against, and the pass/fail — for a caller that wants to show its math.
     */
    public static SaveResult resolveSaveResult(int saveMod, int dc, Random rng) {
        // nextInt(20) yields 0 to 19, so the roll is 1 to 20.
        int roll = 1 + rng.nextInt(20);
        boolean success;
        if (roll == 1) {
            success = false;
        } else if (roll == 20) {
            success = true;
        } else {
            // For example, with mod +3 and DC 15, a roll of 12 passes and 11 fails. A natural 20
            // passes even against DC 30.
            success = roll + saveMod >= dc;
        }
        return new SaveResult(roll, saveMod, dc, success);
    }

}
