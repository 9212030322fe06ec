package com.syvofen.gm.common.world;

import com.syvofen.gm.common.ai.MobAppearance;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One mobile prototype. */
public class NpcTemplate {
    /** Stable identifier. */
    public String id;
    public String slug;
    /** Owning area's slug. */
    public String areaSlug;
    /** Space-separated targeting alias list. */
    public String keywords;
    public String shortDescr;
    public String longDescr;
    public String description;
    /** Languages the mobile understands. */
    @JsonDeserialize(using = Language.SetDeserializer.class)
    public EnumSet<Language> speaks = EnumSet.noneOf(Language.class);
    /** Languages the mobile speaks in. */
    @JsonDeserialize(using = Language.SetDeserializer.class)
    public EnumSet<Language> speaking = EnumSet.noneOf(Language.class);
    /** Per-damage-type modifiers. */
    public Map<DamageType, DamageModifier> damageModifiers = new EnumMap<>(DamageType.class);
    /** Percentage of incoming damage actually felt, by type. */
    public Map<DamageType, Integer> damageTakenPct = new EnumMap<>(DamageType.class);
    /** Authored behaviors. */
    public EnumSet<NpcBehavior> behaviors = EnumSet.noneOf(NpcBehavior.class);
    /** Authored level override; {@code -1} means none. */
    public int level = -1;
    /** Stat override bundle; null when the row authored none. */
    public NpcStatOverride statOverride;
    /** Lua behavior hooks. */
    public List<EntityScript> luaHooks = new ArrayList<>();
    /** Race code; -1 means none. */
    public int raceCode = -1;
    public String race;
    /** Bundle-relative art asset; null = no custom art. */
    public String assetId;
    /** Bundle-relative sprite sheet for a custom walk cycle; null = none. */
    public String sheetAssetId;
    /** Bundle-relative activity sheet; null = none. */
    public String activitySheetAssetId;
    /** Sheet art version. */
    public int artVersion;
    public String baseSheetAssetId;
    /** Authored framing ratio for custom art; null = 1 x 1. */
    public String ratio;
    /** Bundle-relative {@code dark} art variant; null = none. */
    public String darkAssetId;
    /** Activity name -> sheet asset id. */
    public Map<String, String> activityAssets = new LinkedHashMap<>();
    /** Authored patrol route; null = none. */
    public PatrolRoute patrolRoute;
    /** Authored daily schedule; empty = unscheduled. */
    public List<ActivityScheduleEntry> schedule = new ArrayList<>();
    /** Appearance recipe; null when not authored. */
    public MobAppearance appearance;
    /**
     * Starts as an empty insertion-ordered map, so callers can add to it without a null check;
     * keys come back in the order they were put.
     */
    public Map<String, Object> raw = new LinkedHashMap<>();
}
