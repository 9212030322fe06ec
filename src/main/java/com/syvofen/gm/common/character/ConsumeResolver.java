package com.syvofen.gm.common.character;

import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.ItemKind;
import com.syvofen.gm.common.world.LiquidTable;
import com.syvofen.gm.common.world.ObjectTemplate;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.SpawnDirective;

/**
 * Pure consume-verb resolution for eat/drink — everything here is computed off a Character
 * plus an Area's templates and room resets; nothing is stored.
 */
public final class ConsumeResolver {
    private ConsumeResolver() {
    }

    /** TOO_FULL is a distinct, expected outcome the caller maps to its own message, separate from NOT_FOUND. */
    public enum Refusal { NONE, NOT_FOUND, TOO_FULL }

    /**
     * All the configured thresholds a resolution needs, bundled so both resolve* calls take
     * one value instead of a long positional list.
     */
    public record ConsumeConfig(int fullnessCap, int eatHungerGainFlat, double hungerPerFoodHour,
                                int eatFullnessGain, int drinkThirstGain, int drinkFullnessGain,
                                double drunkPerProof, int drunkTipsyThresholdPct, int lowThresholdPct) {
    }

    public record EatOutcome(Refusal refusal, ObjectTemplate template,
                             int newHunger, int newFullness, boolean poisoned, boolean feelBetter,
                             boolean nowFull) {
        public boolean refused() {
            return refusal != Refusal.NONE;
        }
    }

    public record DrinkOutcome(Refusal refusal, ObjectTemplate template, boolean held,
                               int newThirst, int newFullness, int newDrunk,
                               boolean poisoned, boolean feelBetter, boolean nowFull,
                               boolean justTurnedTipsy, int healAmount) {
        public boolean refused() {
            return refusal != Refusal.NONE;
        }
    }

    /**
     * Records are immutable, so one shared instance serves every miss.
     */
    private static final EatOutcome NOT_FOUND_EAT =
            new EatOutcome(Refusal.NOT_FOUND, null, 0, 0, false, false, false);
    private static final DrinkOutcome NOT_FOUND_DRINK =
            new DrinkOutcome(Refusal.NOT_FOUND, null, false, 0, 0, 0, false, false, false, false, 0);

    /** Eats a held item. Refuses as too full only when hunger isn't low and fullness has reached the cap. */
    public static EatOutcome resolveEat(Character character, Area area, String itemArg, ConsumeConfig cfg) {
        ObjectTemplate row = HeldItemResolver.resolve(character, area, itemArg);
        // Only items whose kind consumes by eating qualify; anything else is NOT_FOUND.
        if (row == null || row.kind == null || row.kind.consumeMode() != ItemKind.ConsumeMode.EAT) {
            return NOT_FOUND_EAT;
        }
        // Low hunger overrides the cap, so a hungry character can eat even when fullness is at or
        // past fullnessCap.
        boolean alreadyNourished = !Sustenance.low(character.hunger, Character.MAX_CONDITION, cfg.lowThresholdPct());
        if (alreadyNourished && Sustenance.tooFull(character.fullness, cfg.fullnessCap())) {
            return new EatOutcome(Refusal.TOO_FULL, row, 0, 0, false, false, false);
        }
        // This is read before the gain, so feelBetter reports that hunger was empty before this
        // meal.
        boolean wasStarving = Sustenance.empty(character.hunger);
        int newHunger = Sustenance.gain(character.hunger, hungerGainFor(row, cfg), Character.MAX_CONDITION);
        // Fullness is clamped at MAX_CONDITION, not fullnessCap, so it may pass the cap; nowFull
        // reports when it does.
        int newFullness = Sustenance.gain(character.fullness, cfg.eatFullnessGain(), Character.MAX_CONDITION);
        return new EatOutcome(Refusal.NONE, row, newHunger, newFullness, isPoisoned(row), wasStarving,
                Sustenance.tooFull(newFullness, cfg.fullnessCap()));
    }

    /**
     * Three-tier resolution: a held item ("drink <item>"), then a slug authored as a room
     * O spawn in this exact room, then the first drinkable room fixture for a bare "drink".
     */
    public static DrinkOutcome resolveDrink(Character character, Area area, Room room, String itemArg,
                                            String targetRef, ConsumeConfig cfg) {
        ObjectTemplate row;
        boolean held;
        // A given itemArg wins outright. If that item isn't held, the result is NOT_FOUND with no
        // fallback to the room.
        if (itemArg != null) {
            row = HeldItemResolver.resolve(character, area, itemArg);
            held = true;
        } else if (targetRef != null) {
            // A null room makes both room tiers miss.
            row = room != null ? roomObjectByRef(area, room, targetRef) : null;
            held = false;
        } else {
            row = room != null ? drinkableFixtureInRoom(area, room) : null;
            held = false;
        }
        // Only items whose kind consumes by drinking qualify; anything else is NOT_FOUND.
        if (row == null || row.kind == null || row.kind.consumeMode() != ItemKind.ConsumeMode.DRINK) {
            return NOT_FOUND_DRINK;
        }
        // Refusal keys on fullness, not thirst.
        if (Sustenance.tooFull(character.fullness, cfg.fullnessCap())) {
            // A refusal carries zeros for the new values, so callers must check refused() before
            // writing them back.
            return new DrinkOutcome(Refusal.TOO_FULL, row, held, 0, 0, 0, false, false, false, false, 0);
        }
        boolean wasParched = Sustenance.empty(character.thirst);
        // This is captured before the gain, so justTurnedTipsy is true only on the drink that
        // crosses the threshold.
        boolean wasTipsy = Sustenance.high(character.drunk, Character.MAX_CONDITION, cfg.drunkTipsyThresholdPct());
        int newThirst = Sustenance.gain(character.thirst, cfg.drinkThirstGain(), Character.MAX_CONDITION);
        int newFullness = Sustenance.gain(character.fullness, cfg.drinkFullnessGain(), Character.MAX_CONDITION);
        // Drunkenness rises only for liquids with a positive proof.
        int proof = liquidProofFor(row);
        int newDrunk = proof > 0 ? Sustenance.gain(character.drunk, drunkGainFor(proof, cfg), Character.MAX_CONDITION)
                : character.drunk;
        boolean justTurnedTipsy = !wasTipsy
                && Sustenance.high(newDrunk, Character.MAX_CONDITION, cfg.drunkTipsyThresholdPct());
        return new DrinkOutcome(Refusal.NONE, row, held, newThirst, newFullness, newDrunk,
                isPoisoned(row), wasParched, Sustenance.tooFull(newFullness, cfg.fullnessCap()),
                justTurnedTipsy, healOnDrinkFor(row));
    }

    /**
     * Exact room-authored prop targeting ("drink keg") — only O resets authored in this room,
     * matched by slug. Returns the template only when the slug resolves in the area's object
     * templates.
     */
    private static ObjectTemplate roomObjectByRef(Area area, Room room, String slugOrRef) {
        for (SpawnDirective reset : room.resets) {
            // The first matching O reset wins, and the slug must match exactly, case included.
            if ("O".equals(reset.command) && slugOrRef.equals(reset.objSlug) && area.objectTemplates.get(reset.objSlug) != null) {
                return area.objectTemplates.get(reset.objSlug);
            }
        }
        return null;
    }

    /** The contained drink's proof, looked up in LiquidTable; a missing liquid index reads as -1. */
    private static int liquidProofFor(ObjectTemplate row) {
        Object liquid = row.values.get("liquid");
        // Only an Integer counts, so a Long, Double or String liquid value also reads as -1.
        int liquidIndex = liquid instanceof Integer ? (Integer) liquid : -1;
        return LiquidTable.forIndex(liquidIndex).proof();
    }

    /** Drunkenness gained from one swallow: proof scaled by drunkPerProof, rounded. */
    private static int drunkGainFor(int proof, ConsumeConfig cfg) {
        // Math.round rounds halves up. For example, proof 6 with drunkPerProof 0.25 gives 1.5,
        // which becomes 2.
        return (int) Math.round(proof * cfg.drunkPerProof());
    }

    /**
     * Scans a room's authored resets for the first "O"-command object whose kind consumes
     * by drinking.
     */
    private static ObjectTemplate drinkableFixtureInRoom(Area area, Room room) {
        // Resets are scanned in authored order, so the earliest drinkable O reset is the one used.
        for (SpawnDirective reset : room.resets) {
            if (!"O".equals(reset.command)) {
                continue;
            }
            ObjectTemplate row = area.objectTemplates.get(reset.objSlug);
            if (row != null && row.kind != null && row.kind.consumeMode() == ItemKind.ConsumeMode.DRINK) {
                return row;
            }
        }
        return null;
    }

    /** Hunger restored by eating: positive food-hours scale it, flat gain otherwise. */
    private static int hungerGainFor(ObjectTemplate row, ConsumeConfig cfg) {
        Object foodHours = row.values.get("foodHours");
        // For example, foodHours 3 with hungerPerFoodHour 4.0 gives 12. Zero, negative or
        // non-Integer values fall back to eatHungerGainFlat.
        if (foodHours instanceof Integer && (Integer) foodHours > 0) {
            return (int) Math.round((Integer) foodHours * cfg.hungerPerFoodHour());
        }
        return cfg.eatHungerGainFlat();
    }

    /** Whether the template is flagged as poisoned. */
    private static boolean isPoisoned(ObjectTemplate row) {
        // Only a Boolean true counts; a string "true" or any other value reads as not poisoned.
        return Boolean.TRUE.equals(row.values.get("poisoned"));
    }

    /** The authored heal-on-drink amount; absent or non-positive means 0. */
    private static int healOnDrinkFor(ObjectTemplate row) {
        Object heal = row.values.get("healOnDrink");
        if (heal instanceof Number amount) {
            // Any Number is accepted, and intValue truncates, so 2.9 becomes 2.
            int ticks = amount.intValue();
            return ticks > 0 ? ticks : 0;
        }
        return 0;
    }
}
