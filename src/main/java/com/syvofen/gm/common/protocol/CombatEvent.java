package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.combat.CombatArc;

/**
 * One event from the server's combat loop.
 *
 * <p>{@code attacker} / {@code defender} are display names. The {@code *Ref} fields carry
 * participant identities so the client can map a subject without name matching; they are
 * set on START and ROUND events.
 */
public class CombatEvent {
    public static final String TYPE = "COMBAT_EVENT";

    /**
     * kind values are plain strings compared as text.
     */
    public static final String START   = "START";
    public static final String ROUND   = "ROUND";
    public static final String FLEE    = "FLEE";
    public static final String DEATH   = "DEATH";
    public static final String END     = "END";
    public static final String CONSIDER = "CONSIDER";
    public static final String INFO    = "INFO";        // generic message
    public static final String ABILITY = "ABILITY";

    public String type = TYPE;
    /**
     * Defaults to INFO, so an event built without a factory reads as a generic message.
     */
    public String kind = INFO;
    public String roomId;
    public String attacker;
    public String defender;
    /** participant ref of the attacker (START/ROUND), or null */
    public String attackerRef;
    /** participant ref of the defender (START/ROUND), or null */
    public String defenderRef;
    public boolean hit;
    /**
     * hit and damage are set independently. Nothing here ties a miss to zero damage.
     */
    public int damage;
    /** defender's HP after this event applied to them. */
    public int defenderHp;
    public int defenderMaxHp;
    /** Who died, when kind == DEATH; null otherwise. */
    public String deadRef;
    /** XP awarded on a kill. */
    public long xpAwarded;
    /** Gold dropped on a kill. */
    public long goldDropped;
    /**
     * No factory here fills deadRef, xpAwarded, goldDropped, lootTier or xpLost. They stay null or
     * 0 unless set directly.
     */
    public int lootTier;
    /** XP lost on a death. */
    public long xpLost;
    /** Human-readable text, pre-formatted for display. */
    public String text;
    /** Attack arc; null for a frontal attack. */
    public CombatArc arc;

    /**
     * Only kind, roomId and text are set. Names, refs and numbers stay null, 0 or false.
     */
    public static CombatEvent info(String roomId, String text) {
        CombatEvent e = new CombatEvent();
        e.kind = INFO;
        e.roomId = roomId;
        e.text = text;
        return e;
    }

    /** START carries the two combatant refs. */
    public static CombatEvent start(String roomId, String attacker, String defender,
                                    String text, String attackerRef, String defenderRef) {
        // hit stays false and damage and the HP fields stay 0. Only names, text and refs are
        // filled.
        CombatEvent e = new CombatEvent();
        e.kind = START;
        e.roomId = roomId;
        e.attacker = attacker;
        e.defender = defender;
        e.text = text;
        e.attackerRef = attackerRef;
        e.defenderRef = defenderRef;
        return e;
    }

    public static CombatEvent round(String roomId, String attacker, String defender,
                                    boolean hit, int damage, int defenderHp, int defenderMaxHp,
                                    String text, String attackerRef, String defenderRef) {
        // The overload without an arc passes null, which round treats as frontal.
        return round(roomId, attacker, defender, hit, damage, defenderHp, defenderMaxHp, text, attackerRef, defenderRef, null);
    }

    public static CombatEvent round(String roomId, String attacker, String defender,
                                    boolean hit, int damage, int defenderHp, int defenderMaxHp,
                                    String text, String attackerRef, String defenderRef, CombatArc arc) {
        CombatEvent e = new CombatEvent();
        e.kind = ROUND;
        e.roomId = roomId;
        e.attacker = attacker;
        e.defender = defender;
        e.hit = hit;
        e.damage = damage;
        // HP values are copied as given, with no clamping to 0 or to defenderMaxHp.
        e.defenderHp = defenderHp;
        e.defenderMaxHp = defenderMaxHp;
        e.text = text;
        e.attackerRef = attackerRef;
        e.defenderRef = defenderRef;
        // FRONT is normalized to null, so a frontal attack is always sent as null. For example,
        // passing CombatArc.FRONT yields arc == null, so readers test for null rather than FRONT.
        e.arc = (arc == null || arc == CombatArc.FRONT) ? null : arc;
        return e;
    }
}
