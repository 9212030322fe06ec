package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Race;

import java.util.ArrayList;
import java.util.List;

/**
 * Server → client snapshot of a character's full sheet: identity, progression, vitals,
 * combat values, attributes and worn equipment.
 */
public class CharacterSheetSync {
    public static final String TYPE = "CHARACTER_SHEET_SYNC";

    public String type = TYPE;

    // --- Identity ---
    public String name;
    public Race race;
    /**
     * Race and CharClass are sent as their own types, not as display strings.
     */
    public CharClass charClass;
    public int level;
    public int alignment;

    // --- Progression & currency ---
    public long xp;
    /**
     * XP and gold are long, so totals beyond the int range still fit.
     */
    public long xpForNextLevel;
    public long gold;

    // --- Vitals ---
    public int hp;     public int maxHp;
    /**
     * Each current value is sent beside its maximum. Nothing here keeps it at or below that
     * maximum.
     */
    public int mana;   public int maxMana;
    public int move;   public int maxMove;
    public int hpRegen;
    public int manaRegen;
    public int moveRegen;

    // --- Combat ---
    public int attack;
    public int damage;
    public int defense;

    // --- Abilities ---
    /** effective attributes. */
    public int[] effective;
    /** base rolled attributes. */
    public int[] rolled;
    /** saving-throw bonus per attribute. */
    public int[] saveMods;

    // --- Equipment ---
    public List<InventorySync.WornItem> equipment = new ArrayList<>();

}
