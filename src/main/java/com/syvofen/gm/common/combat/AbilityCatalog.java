/*
 * Defines every class ability as an immutable AbilityDef and serves them by id or by class. The
 * map is built once, when the class is first initialised. The numeric ids in constants are the
 * keys of that map. Each catalog entry uses one of three AbilityDef constructors: damage and heal
 * entries give a base power and a per-level power, effect entries give an effect id, duration and
 * deltas, and two of them add a save threat with its DC. Because the map is a LinkedHashMap,
 * lookups over all abilities or one class return them in the order they were added.
 */
package com.syvofen.gm.common.combat;

import com.syvofen.gm.common.character.CharClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AbilityCatalog {

    /** Marker effect applied by the cleric {@code bless} ability — a clean
     *  +5 attack / +5 defense buff that expires after 60 seconds. */
    public static final String BLESS_EFFECT_ID = "fixture.bless";
    /**
     * Shown for the buff this effect grants; Bless passes it and the two bonuses below as its
     * effect fields, so changing them changes the catalog entry.
     */
    public static final String BLESS_EFFECT_NAME = "Blessed";
    public static final int BLESS_ATTACK_BONUS = 5;
    public static final int BLESS_DEFENSE_BONUS = 5;

    /**
     * Each id constant is the key that byId looks up and the id stored on the matching AbilityDef.
     */
    public static final String MAGIC_MISSILE = "magic_missile";
    public static final String BURNING_HANDS = "burning_hands";
    public static final String ARCANE_SHIELD = "arcane_shield";
    public static final String CURE_LIGHT = "cure_light";
    public static final String SMITE = "smite";
    public static final String BLESS = "bless";
    public static final String BASH = "bash";
    public static final String WAR_CRY = "war_cry";
    public static final String SHIELD_WALL = "shield_wall";
    public static final String STAB = "stab";
    public static final String EVASION = "evasion";
    public static final String HAMSTRING = "hamstring";
    public static final String PRECISE_SHOT = "precise_shot";
    public static final String MEND = "mend";
    public static final String MIND_SPIKE = "mind_spike";
    public static final String MENTAL_SHIELD = "mental_shield";
    public static final String CLEAVE = "cleave";
    public static final String RAGE = "rage";

    /**
     * Filled during class initialisation, so the catalog is complete before any static method here
     * can run.
     */
    private static final Map<String, AbilityDef> BY_ID = buildCatalog();

    /**
     * Only static access is allowed, so the constructor is private.
     */
    private AbilityCatalog() {
    }

    /** The ability with the given id, or {@code null} for an unknown id. */
    public static AbilityDef byId(String id) {
        // A null id short-circuits to null, which is the same answer an unknown id gets.
        return id == null ? null : BY_ID.get(id);
    }

    /** Every ability unlocked for the given class (any level). */
    public static List<AbilityDef> forClass(CharClass charClass) {
        // A fresh list each call, so callers may sort or change it without touching the catalog.
        List<AbilityDef> out = new ArrayList<>();
        // A linear scan over every entry; the results keep catalog order, for example warrior
        // gives Bash, War Cry, Shield Wall. A class with no entries gives an empty list.
        for (AbilityDef def : BY_ID.values()) {
            if (def.charClass == charClass) {
                out.add(def);
            }
        }
        return out;
    }

    public static Collection<AbilityDef> all() {
        // Returns the map's values view itself, in catalog order, not a copy.
        return BY_ID.values();
    }

    private static Map<String, AbilityDef> buildCatalog() {
        // Insertion order sets the order that forClass and all return.
        Map<String, AbilityDef> m = new LinkedHashMap<>();
        // Warrior — a hard hit, a shout, a wall.
        add(m, new AbilityDef(BASH, "Bash", CharClass.WARRIOR, 1,
                AbilityResource.MOVE, 8, 8, AbilityTargetRule.ENEMY, AbilityKind.DAMAGE, 5.0, 1.2));
        // The effect constructor takes effect id, seconds, then attack, defense, damage and
        // per-round HP deltas: War Cry gives +8 attack for 30 seconds.
        add(m, new AbilityDef(WAR_CRY, "War Cry", CharClass.WARRIOR, 5,
                AbilityResource.MOVE, 12, 20, AbilityTargetRule.SELF, AbilityKind.BUFF,
                "warrior.war_cry", 30, 8, 0, 0, 0));
        // Each entry also gives its unlock level, cost and cooldown in seconds: Shield Wall needs
        // level 8 and costs 15 move.
        add(m, new AbilityDef(SHIELD_WALL, "Shield Wall", CharClass.WARRIOR, 8,
                AbilityResource.MOVE, 15, 25, AbilityTargetRule.SELF, AbilityKind.BUFF,
                "warrior.shield_wall", 30, 0, 10, 0, 0));
        // Thief — stabs, evades, cripples.
        add(m, new AbilityDef(STAB, "Stab", CharClass.THIEF, 1,
                AbilityResource.MOVE, 8, 6, AbilityTargetRule.ENEMY, AbilityKind.DAMAGE, 5.0, 1.3));
        // Evasion is a BUFF, so its +12 defense is marked beneficial when granted.
        add(m, new AbilityDef(EVASION, "Evasion", CharClass.THIEF, 6,
                AbilityResource.MOVE, 10, 20, AbilityTargetRule.SELF, AbilityKind.BUFF,
                "thief.evasion", 25, 0, 12, 0, 0));
        // Hamstring: lowers the foe's defense and threatens an entangle, saved against DC 14.
        add(m, new AbilityDef(HAMSTRING, "Hamstring", CharClass.THIEF, 8,
                AbilityResource.MOVE, 12, 20, AbilityTargetRule.ENEMY, AbilityKind.DEBUFF,
                "thief.hamstring", 15, 0, -8, 0, 0, SaveThreat.ENTANGLE, 14));
        // Ranger — precision shots, nature's mending.
        add(m, new AbilityDef(PRECISE_SHOT, "Precise Shot", CharClass.RANGER, 1,
                AbilityResource.MOVE, 8, 6, AbilityTargetRule.ENEMY, AbilityKind.DAMAGE, 5.5, 1.3));
        // HOT kind with +4 HP per round; it sets no attack, defense or damage delta.
        add(m, new AbilityDef(MEND, "Mend", CharClass.RANGER, 5,
                AbilityResource.MOVE, 12, 15, AbilityTargetRule.SELF, AbilityKind.HOT,
                "ranger.mend", 15, 0, 0, 0, 4));
        // Mage — pure arcane offense, arcane wards.
        add(m, new AbilityDef(MAGIC_MISSILE, "Magic Missile", CharClass.MAGE, 1,
                AbilityResource.MANA, 8, 4, AbilityTargetRule.ENEMY, AbilityKind.DAMAGE, 6.0, 1.5));
        // Burning Hands: a burn that ticks each round, with a save vs poison at DC 13.
        add(m, new AbilityDef(BURNING_HANDS, "Burning Hands", CharClass.MAGE, 5,
                AbilityResource.MANA, 12, 12, AbilityTargetRule.ENEMY, AbilityKind.DOT,
                "mage.burning_hands", 15, 0, 0, 0, -6, SaveThreat.POISON, 13));
        // Effect entries pass no power terms, so power() is 0 for them at any level.
        add(m, new AbilityDef(ARCANE_SHIELD, "Arcane Shield", CharClass.MAGE, 8,
                AbilityResource.MANA, 15, 25, AbilityTargetRule.SELF, AbilityKind.BUFF,
                "mage.arcane_shield", 30, 0, 10, 0, 0));
        // Cleric — heal, smite evil, bless.
        add(m, new AbilityDef(CURE_LIGHT, "Cure Light Wounds", CharClass.CLERIC, 1,
                AbilityResource.MANA, 10, 6, AbilityTargetRule.SELF, AbilityKind.HEAL, 12.0, 2.0));
        // Smite at level 3 has power 7.0 + 1.4 × 3 = 11.2.
        add(m, new AbilityDef(SMITE, "Smite", CharClass.CLERIC, 3,
                AbilityResource.MANA, 10, 8, AbilityTargetRule.ENEMY, AbilityKind.DAMAGE, 7.0, 1.4));
        // Reuses the shared Bless constants so the catalog entry and the constants above cannot
        // drift apart.
        add(m, new AbilityDef(BLESS, "Bless", CharClass.CLERIC, 6,
                AbilityResource.MANA, 14, 30, AbilityTargetRule.SELF, AbilityKind.BUFF,
                BLESS_EFFECT_ID, 60, BLESS_ATTACK_BONUS, BLESS_DEFENSE_BONUS, 0, 0));
        // Psi — mind attacks and self-shields.
        add(m, new AbilityDef(MIND_SPIKE, "Mind Spike", CharClass.PSI, 1,
                AbilityResource.MANA, 8, 5, AbilityTargetRule.ENEMY, AbilityKind.DAMAGE, 6.0, 1.4));
        // Mental Shield spends mana, unlike the move-based warrior and thief buffs.
        add(m, new AbilityDef(MENTAL_SHIELD, "Mental Shield", CharClass.PSI, 5,
                AbilityResource.MANA, 12, 20, AbilityTargetRule.SELF, AbilityKind.BUFF,
                "psi.mental_shield", 25, 0, 10, 0, 0));
        // Barbarian — brutality and frenzy.
        add(m, new AbilityDef(CLEAVE, "Cleave", CharClass.BARBARIAN, 1,
                AbilityResource.MOVE, 10, 8, AbilityTargetRule.ENEMY, AbilityKind.DAMAGE, 6.0, 1.3));
        // Rage trades defense for damage: -5 defense and +8 damage for 20 seconds, still a
        // beneficial BUFF.
        add(m, new AbilityDef(RAGE, "Rage", CharClass.BARBARIAN, 6,
                AbilityResource.MOVE, 15, 25, AbilityTargetRule.SELF, AbilityKind.BUFF,
                "barbarian.rage", 20, 0, -5, 8, 0));
        // The map is returned as built.
        return m;
    }

    private static void add(Map<String, AbilityDef> m, AbilityDef def) {
        // Keys by the definition's own id; a repeated id would overwrite the earlier definition in
        // its original slot.
        m.put(def.id, def);
    }
}
