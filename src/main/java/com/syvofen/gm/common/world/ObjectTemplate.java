package com.syvofen.gm.common.world;

import com.syvofen.gm.common.ai.MobAppearance;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One object prototype. */
public class ObjectTemplate {
    /** Stable identifier. */
    public String id;
    public String slug;
    public String areaSlug;
    /** Space-separated targeting alias list. */
    public String keywords;
    public String shortDescr;
    /** Room description shown when on the floor. */
    public String longDescr;
    /** Long text of the item description; null when not authored. */
    public String description;
    /** Sentence shown to the user when it is used. */
    public String actionDescr;
    /** Legacy item type code; {@code -1} means none. */
    public int itemType = -1;
    public int cost;
    public ItemKind kind;
    /** Item kinds this container accepts. */
    public Set<ItemKind> accepts = EnumSet.noneOf(ItemKind.class);
    /** Per-kind value slots. */
    public Map<String, Object> values = new LinkedHashMap<>();
    /** Light-source emission color ({@code #RRGGBB}); null for non-lights and untinted lights. */
    public String lightColor;
    /** Light flicker rate in Hz; null = steady. */
    public Double lightFlickerHz;
    /** Light flicker depth; null = steady. */
    public Double lightFlickerDepth;
    public int decayTimer = -1;
    /** Bundle-relative art asset id; null means this object has no custom art. */
    public String assetId;
    /** Authored framing ratio for custom art; null = 1 x 1. */
    public String ratio;
    /** Bundle-relative {@code dark} art variant; null = none. */
    public String darkAssetId;
    /**
     * Both flag sets start empty. Resets.occupiedSlots calls extraFlags.contains with no null
     * check, so this field must not be set to null.
     */
    public EnumSet<ItemWearFlag> wearFlags = EnumSet.noneOf(ItemWearFlag.class);
    public EnumSet<ItemExtraFlag> extraFlags = EnumSet.noneOf(ItemExtraFlag.class);
    /** Stat adjustments keyed by {@link ItemApply}, kept in insertion order. */
    public Map<ItemApply, Integer> applies = new LinkedHashMap<>();
    /** Lua behavior hooks. */
    public List<EntityScript> luaHooks = new ArrayList<>();
    /** Interaction verb; null = plain entity. */
    public String interactVerb;
    /** Seconds before the interaction may be used again. */
    public int useCooldownSeconds;
    /**
     * Starts as an empty insertion-ordered map, so keys come back in the order they were put.
     */
    public Map<String, Object> raw = new LinkedHashMap<>();
    /** Appearance recipe; null when not authored. */
    public MobAppearance appearance;
}
