package com.syvofen.gm.common.character;

import com.syvofen.gm.common.world.Position;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A persisted player character.
 */
public class Character {
    /**
     * With the no-arg constructor a character starts as a level 1 HUMAN WARRIOR with empty
     * collections and a null id, account and name.
     */
    public String id;
    public String accountId;                        // owning account
    public String name;
    public Race race = Race.HUMAN;
    public CharClass charClass = CharClass.WARRIOR;
    public int alignment;
    public int level = 1;
    public long xp;
    public long gold;
    public Stats stats = new Stats();
    /** Slugs of carried items. */
    public List<String> heldItemSlugs = new ArrayList<>();
    /** Equipped gear — slot to item slug. */
    public Map<EquipSlot, String> equipment = new LinkedHashMap<>();
    /** Slugs of items on this character's corpse. */
    public List<String> corpseItemSlugs = new ArrayList<>();
    /** Limit for {@link #ignoredNames}. */
    public static final int MAX_IGNORED_NAMES = 50;
    /**
     * The list does not enforce MAX_IGNORED_NAMES, so callers must check the size before adding.
     * The same holds for friendNames and MAX_FRIENDS.
     */
    public List<String> ignoredNames = new ArrayList<>();
    /** The currently lit item's slug and its remaining hours. */
    public String litItemSlug;
    /**
     * Boxed so it can be null; unboxing it while null throws NullPointerException.
     */
    public Integer litItemRemainingHours;
    /** Limit for {@link #friendNames}; pending requests are kept in {@link #pendingFriendRequests}. */
    public static final int MAX_FRIENDS = 100;
    public List<String> friendNames = new ArrayList<>();
    public List<String> pendingFriendRequests = new ArrayList<>();
    /** Names of this character's recent kills. */
    public List<String> recentKills = new ArrayList<>();
    /** Quest progress keyed by quest id. */
    public Map<String, QuestProgress> quests = new LinkedHashMap<>();
    /** Ceiling of the survival gauges; hunger and thirst start full. */
    public static final int MAX_CONDITION = 100;
    /**
     * ConsumeResolver clamps hunger, thirst, fullness and drunk gains so they never rise above
     * MAX_CONDITION.
     */
    public int hunger = MAX_CONDITION;
    public int thirst = MAX_CONDITION;
    /** How full the character is; starts empty. */
    public int fullness;
    /** Drunkenness; starts at zero. */
    public int drunk;
    /** Where this character currently stands. */
    public Position position = new Position();
    /** Remaining movement points; null until first set. */
    public Integer move;
    /** Version counter of this character's art. */
    public int artVersion;
    /** Asset id of the character's base appearance sheet. */
    public String baseSheetAssetId;
    /** The sheet's ratio tag (e.g. "1:1"). */
    public String ratio;
    /** Appearance description text. */
    public String appearanceText;
    /** Appearance asset ids per activity tag. */
    public Map<String, String> activityAssets = new LinkedHashMap<>();
    /** Schemaless extra data. */
    public Map<String, Object> raw = new LinkedHashMap<>();
    /** Epoch millis when the character was last seen. */
    public long lastSeenMs;

    public Character() {
    }

    /**
     * Passing a null race or class replaces the HUMAN and WARRIOR defaults with null.
     */
    public Character(String id, String accountId, String name, Race race, CharClass charClass) {
        this.id = id;
        this.accountId = accountId;
        this.name = name;
        this.race = race;
        this.charClass = charClass;
    }
}
