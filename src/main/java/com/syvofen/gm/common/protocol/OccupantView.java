package com.syvofen.gm.common.protocol;

import com.syvofen.gm.common.ai.ArtVersion;
import com.syvofen.gm.common.ai.BodyPlan;
import com.syvofen.gm.common.ai.SizeClass;
import com.syvofen.gm.common.character.Equipment;
import com.syvofen.gm.common.character.WearVerb;
import com.syvofen.gm.common.world.Area;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.ItemKind;
import com.syvofen.gm.common.world.ItemWearFlag;
import com.syvofen.gm.common.world.NpcActivity;
import com.syvofen.gm.common.world.NpcBehavior;
import com.syvofen.gm.common.world.NpcTemplate;
import com.syvofen.gm.common.world.ObjectTemplate;
import com.syvofen.gm.common.world.Room;
import com.syvofen.gm.common.world.ScriptEvent;
import com.syvofen.gm.common.world.ScriptMigrator;
import com.syvofen.gm.common.world.SpawnDirective;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A presentable occupant of a room: an NPC, a player, or an object placed in
 * the room by a reset, a corpse or a ground item.
 */
public class OccupantView {
	public static final String NPC = "npc";
	public static final String OBJECT = "object";
	public static final String PLAYER = "player";

	public String kind;          // "npc" | "object" | "player"
	public String label;         // display name
	/** Slug of the occupant's template in the area file. */
	public String slug;
	/** The fullest description the template offers, or null. */
	public String description;

	public int tileX;
	public int tileY;
	public String typeKey;       // art key: "npc:<race>" | "object:<type>" | "player:ghost" | …
	public String assetId;       // catalog art asset
	/** Fallback art asset id. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String fallbackAssetId;
	/** Display ratio carried beside a generated catalog asset. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String ratio;
	/** Directional sprite-sheet asset. */
	public String sheetAssetId;
	/** Activity sprite-sheet asset. */
	public String activitySheetAssetId;
	/** The base facing sheet; set for version-3 NPC art. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String baseSheetAssetId;
	/** Optional overlay strips keyed by {@link NpcActivity} name. */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Map<String, String> activityAssets;
	/** Art version of the occupant's generated asset. */
	public int artVersion = 1;
	/**
	 * The entity's own identity. The assetId is shared by every copy of the
	 * same template, so it can't tell which one is meant.
	 */
	public String instanceId;
	/**
	 * The verb an interactive fixture answers to, only when the entity actually
	 * scripts its use. Passive scenery has no verb and simply describes.
	 */
	public String interactVerb;
	/** The fixture's item kind, or null when the occupant has no template kind. */
	public ItemKind itemKind;
	/** Body size class, or null. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public SizeClass size;
	/** Creature body plan, or null. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public BodyPlan bodyPlan;

	/** True when the fixture can be picked up (TAKE wear flag). */
	public boolean takeable;
	/** True when the item can be drunk ({@code ConsumeMode.DRINK}). */
	public boolean drinkable;
	/** How to wear this item, or null when the template is not wearable. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public WearVerb wearVerb;

	/** True when the fixture is a corpse the client may loot. */
	public boolean lootable;

	/** True when this NPC runs a shop. */
	public boolean shopkeeper;

	/** True when this NPC trains or practices. */
	public boolean trainer;

	/** True when this NPC presents a quest marker. */
	public boolean questGiver;

	/** Direction this NPC faces, or null for unoriented occupants. */
	public Direction facing;

	/** True when this occupant is in combat. */
	public boolean fighting;

	/** The NPC's current activity, or null. */
	public NpcActivity activity;

	/** Art and state for building an NPC occupant. */
	public static final class NpcArt {
		public String assetId;
		public String sheetAssetId;
		public String activitySheetAssetId;
		public String baseSheetAssetId;
		public Map<String, String> activityAssets;
		public Direction facing;
		public NpcActivity activity;
		public boolean questGiver;
		public SizeClass size;
		public BodyPlan bodyPlan;
	}

	/** An NPC without art. */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY) {
		// Delegates with both NPC flags false and no art, so every art field stays unset and
		// artVersion stays 1.
		return forNpc(instanceId, slug, label, tileX, tileY, false, false);
	}

	/** An NPC, flagged if it runs a shop or trains. */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY,
			boolean shopkeeper, boolean trainer) {
		return forNpc(instanceId, slug, label, tileX, tileY, shopkeeper, trainer, (NpcArt) null);
	}

	/** An NPC with its generated catalog asset. */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY,
			boolean shopkeeper, boolean trainer, String assetId) {
		// Only assetId is filled in; every other art field, including facing and questGiver, keeps
		// its default.
		NpcArt art = new NpcArt();
		art.assetId = assetId;
		return forNpc(instanceId, slug, label, tileX, tileY, shopkeeper, trainer, art);
	}

	/** A generated NPC carrying its directional sheet. */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY,
			boolean shopkeeper, boolean trainer, String assetId, String sheetAssetId) {
		NpcArt art = new NpcArt();
		art.assetId = assetId;
		art.sheetAssetId = sheetAssetId;
		return forNpc(instanceId, slug, label, tileX, tileY, shopkeeper, trainer, art);
	}

	/** A generated NPC in a specific facing direction. */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY,
			boolean shopkeeper, boolean trainer, String assetId, String sheetAssetId, Direction facing) {
		NpcArt art = new NpcArt();
		art.assetId = assetId;
		art.sheetAssetId = sheetAssetId;
		art.facing = facing;
		return forNpc(instanceId, slug, label, tileX, tileY, shopkeeper, trainer, art);
	}

	/** A generated NPC with its activity sheet, in a specific facing direction. */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY,
			boolean shopkeeper, boolean trainer, String assetId, String sheetAssetId, String activitySheetAssetId,
			Direction facing) {
		NpcArt art = new NpcArt();
		art.assetId = assetId;
		art.sheetAssetId = sheetAssetId;
		art.activitySheetAssetId = activitySheetAssetId;
		art.facing = facing;
		return forNpc(instanceId, slug, label, tileX, tileY, shopkeeper, trainer, art);
	}

	/** A generated NPC in a specific facing direction and activity. */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY,
			boolean shopkeeper, boolean trainer, String assetId, String sheetAssetId, String activitySheetAssetId,
			Direction facing, NpcActivity activity) {
		NpcArt art = new NpcArt();
		art.assetId = assetId;
		art.sheetAssetId = sheetAssetId;
		art.activitySheetAssetId = activitySheetAssetId;
		art.facing = facing;
		art.activity = activity;
		return forNpc(instanceId, slug, label, tileX, tileY, shopkeeper, trainer, art);
	}

	/** A generated NPC with facing, activity, and its quest marker. */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY,
			boolean shopkeeper, boolean trainer, String assetId, String sheetAssetId, String activitySheetAssetId,
			Direction facing, NpcActivity activity, boolean questGiver) {
		NpcArt art = new NpcArt();
		art.assetId = assetId;
		art.sheetAssetId = sheetAssetId;
		art.activitySheetAssetId = activitySheetAssetId;
		art.facing = facing;
		art.activity = activity;
		art.questGiver = questGiver;
		return forNpc(instanceId, slug, label, tileX, tileY, shopkeeper, trainer, art);
	}

	/**
	 * All NPC overloads end here. typeKey is always plain "npc", with no race suffix unlike
	 * from(). A null art leaves the art fields unset, and artVersion stays 1 on every path through
	 * here.
	 */
	public static OccupantView forNpc(String instanceId, String slug, String label, int tileX, int tileY,
			boolean shopkeeper, boolean trainer, NpcArt art) {
		OccupantView o = new OccupantView();
		o.kind = "npc";
		o.slug = slug;
		o.instanceId = instanceId;
		o.label = label;
		o.typeKey = "npc";
		o.tileX = tileX;
		o.tileY = tileY;
		o.shopkeeper = shopkeeper;
		o.trainer = trainer;
		if (art != null) {
			o.assetId = art.assetId;
			o.sheetAssetId = art.sheetAssetId;
			o.activitySheetAssetId = art.activitySheetAssetId;
			o.baseSheetAssetId = art.baseSheetAssetId;
			o.activityAssets = art.activityAssets;
			o.facing = art.facing;
			o.activity = art.activity;
			o.questGiver = art.questGiver;
			o.size = art.size;
			o.bodyPlan = art.bodyPlan;
		}
		return o;
	}

	/** Render one PC as an occupant using the generic player avatar. */
	public static OccupantView forPlayer(String instanceId, String name, int tileX, int tileY) {
		OccupantView o = new OccupantView();
		o.kind = "player";
		o.instanceId = instanceId;
		o.label = name;
		// Every player gets the same fixed key and no asset ids, so the client draws the generic
		// avatar.
		o.typeKey = "player:ghost";
		o.tileX = tileX;
		o.tileY = tileY;
		return o;
	}

	/** A corpse: a remains occupant without a sprite sheet. */
	public static OccupantView forCorpse(String instanceId, String label, int tileX, int tileY) {
		return forCorpse(instanceId, label, tileX, tileY, null);
	}

	/** A corpse carrying its sprite sheet, or null for none. */
	public static OccupantView forCorpse(String instanceId, String label, int tileX, int tileY, String sheetAssetId) {
		OccupantView o = new OccupantView();
		o.kind = "object";
		o.instanceId = instanceId;
		o.label = label;
		o.typeKey = "object:corpse";
		// itemKind is REMAINS, but lootable is not set here and stays false.
		o.itemKind = ItemKind.REMAINS;
		o.tileX = tileX;
		o.tileY = tileY;
		o.sheetAssetId = sheetAssetId;
		return o;
	}

	/** A ground item, built from its object template when one is given. */
	public static OccupantView forGroundItem(String instanceId, String slug, ObjectTemplate template, int tileX,
			int tileY) {
		OccupantView occupant = new OccupantView();
		occupant.kind = "object";
		occupant.instanceId = instanceId;
		occupant.slug = slug;
		// A template with itemType 5 gives "object:5". A negative type or a missing template gives
		// plain "object".
		occupant.typeKey = template != null && template.itemType >= 0 ? "object:" + template.itemType : "object";
		// Without a usable short description the label falls back to the slug, so a null slug
		// yields "object:null".
		occupant.label = template != null && template.shortDescr != null && !template.shortDescr.isBlank()
				? template.shortDescr : "object:" + slug;
		applyObjectTemplate(occupant, template);
		occupant.tileX = tileX;
		occupant.tileY = tileY;
		return occupant;
	}

	/** A furnishing / decoration: art and typeKey only, no interaction bits. */
	public static OccupantView forAsset(String assetId, String typeKey, int tileX, int tileY) {
		// No instanceId is set, so OccupantSync.live would carry a null reference for this
		// occupant.
		OccupantView o = new OccupantView();
		o.kind = "object";
		o.assetId = assetId;
		o.typeKey = typeKey;
		o.tileX = tileX;
		o.tileY = tileY;
		return o;
	}

	// ---- build --------------------------------------------------------

	/**
	 * Resolve a RESET against the area's templates into a presentable
	 * occupant, or {@code null} for unknown instructions.
	 */
	static OccupantView from(SpawnDirective reset, Area area, Room room, int placementIndex) {
		// reset and room must be non-null, because room is read in placeTile. area may be null, in
		// which case only the slug-based fallback keys and labels are produced.
		OccupantView o = new OccupantView();
		if ("M".equals(reset.command)) {
			o.kind = "npc";
			o.slug = reset.mobSlug;
			o.typeKey = npcKey(area, reset);
			o.label = npcName(area, reset);
			// Carry the template's art so the room view can render this NPC;
			// without it the client falls back to typeKey.
			NpcTemplate t = area != null && reset.mobSlug != null ? area.npcTemplates.get(reset.mobSlug) : null;
			if (t != null && t.assetId != null)
				o.assetId = t.assetId;
			if (t != null && t.sheetAssetId != null)
				o.sheetAssetId = t.sheetAssetId;
			if (t != null && t.activitySheetAssetId != null)
				o.activitySheetAssetId = t.activitySheetAssetId;
			if (t != null && t.ratio != null)
				o.ratio = t.ratio;
			if (t != null && t.appearance != null && t.appearance.size != null)
				o.size = t.appearance.size;
			if (t != null && t.appearance != null && t.appearance.bodyPlan != null)
				o.bodyPlan = t.appearance.bodyPlan;
			// Version-3 art also carries the base sheet and overlay set;
			// older records get only the version stamp.
			if (t != null) {
				// Without a template, artVersion keeps its default of 1 and no description is set.
				o.artVersion = ArtVersion.resolve(t);
				o.description = fullestDescription(t.longDescr, t.shortDescr);
				// Only version-3 art carries the base sheet and overlay map. For other versions
				// they stay null.
				if (o.artVersion == 3) {
					o.baseSheetAssetId = t.baseSheetAssetId;
					o.activityAssets = t.activityAssets;
				}
			}
			// False whenever there is no area.
			o.shopkeeper = area != null && area.shopFor(reset.mobSlug) != null;
			// A trainer is driven off the TRAIN/PRACTICE behavior flags.
			o.trainer = t != null && (t.behaviors.contains(NpcBehavior.TRAIN)
					|| t.behaviors.contains(NpcBehavior.PRACTICE));
		} else if ("O".equals(reset.command)) {
			o.kind = "object";
			o.slug = reset.objSlug;
			o.typeKey = objectKey(area, reset);
			o.label = objectName(area, reset);
			ObjectTemplate t = findObj(area, reset);
			applyObjectTemplate(o, t);
		} else {
			return null;
		}
		// Placement is resolved only after kind is settled, so rejected commands never reach it.
		int[] xy = placeTile(room, reset.tile, placementIndex);
		o.tileX = xy[0];
		o.tileY = xy[1];
		return o;
	}


	/** Stamp an item template's display/interaction fields onto an occupant (the
	 * shared tail of the {@link #forGroundItem} and {@link #from} paths). Null
	 * template → leaves the template-driven fields unset. */
	private static void applyObjectTemplate(OccupantView o, ObjectTemplate t) {
		// assetId and ratio are overwritten only when the template has them, so values already on
		// the occupant survive. A null template still sets interactVerb to null and takeable and
		// drinkable to false.
		if (t != null && t.assetId != null)
			o.assetId = t.assetId;
		if (t != null && t.ratio != null)
			o.ratio = t.ratio;
		if (t != null) {
			o.itemKind = t.kind;
			o.description = fullestDescription(t.longDescr, t.shortDescr);
		}
		o.interactVerb = interactVerbFor(t);
		// Assumes a non-null template has a non-null wearFlags set.
		o.takeable = t != null && t.wearFlags.contains(ItemWearFlag.TAKE);
		o.drinkable = t != null && t.kind != null && t.kind.consumeMode() == ItemKind.ConsumeMode.DRINK;
		o.wearVerb = Equipment.wearVerb(t);
	}

	/**
	 * Redact an occupant the viewer can't make out: a generic occupant that
	 * keeps only its position, identity, coarse shape and size, with a typeKey
	 * of {@code obscured:<shape>} and a generic label.
	 */
	public static OccupantView obscure(OccupantView real) {
		// real must be non-null. Facing, activity, fighting and NPC flags are dropped, and
		// artVersion falls back to its default of 1.
		OccupantShape shape = OccupantShape.classify(real);
		OccupantView out = new OccupantView();
		out.kind = real.kind;
		out.tileX = real.tileX;
		out.tileY = real.tileY;
		out.instanceId = real.instanceId;
		// HUMANOID yields "obscured:humanoid". Locale.ROOT keeps the lowercasing independent of
		// the JVM's default locale.
		out.typeKey = OBSCURED_PREFIX + shape.name().toLowerCase(Locale.ROOT);
		out.label = genericLabel(shape);
		// Body shape/size are what you'd actually perceive — carry them.
		out.itemKind = real.itemKind;
		out.size = real.size;
		// Everything identifying (art, description, interaction and NPC flags,
		// body plan, slug) is left unset.
		return out;
	}

	private static String genericLabel(OccupantShape shape) {
		// Any shape not listed here, including ones added later, falls through to "something
		// large".
		switch (shape) {
			case HUMANOID: return "a shadowy figure";
			case BEAST: return "a small shape";
			case AVIAN: return "something winged";
			case SERPENTINE: return "something slithering";
			case INSECTOID: return "a skittering shape";
			case AQUATIC: return "a gliding shape";
			case AMORPHOUS: return "a formless mass";
			case ELEMENTAL: return "a churning shape";
			case SWARM: return "a writhing mass";
			case INCORPOREAL: return "a faint shimmer";
			case CONSTRUCT: return "an angular hulk";
			case PLANT: return "a rooted shape";
			default: return "something large";
		}
	}

	/** Prefix marking an obscured occupant: the typeKey is
	 * {@code obscured:<shape>} instead of a real species key. */
	public static final String OBSCURED_PREFIX = "obscured:";

	/** The long description when it isn't blank, else the short one, else null. */
	private static String fullestDescription(String longDescr, String shortDescr) {
		// A blank long description counts as absent, so the short one is used. Both blank gives
		// null.
		if (longDescr != null && !longDescr.isBlank())
			return longDescr;
		return shortDescr != null && !shortDescr.isBlank() ? shortDescr : null;
	}

	private static NpcTemplate findNpc(Area area, SpawnDirective reset) {
		return area != null && reset.mobSlug != null ? area.npcTemplates.get(reset.mobSlug) : null;
	}

	/**
	 * The verb an interactive fixture answers to — only when its data actually
	 * scripts a use. {@code null} for passive scenery, which simply describes.
	 */
	private static String interactVerbFor(ObjectTemplate t) {
		// Assumes a non-null template has a non-null luaHooks list. An empty list means scenery.
		if (t == null || t.luaHooks.isEmpty())
			return null;
		// Only a hook that answers a use makes it interactive:
		// an examine/look-only script is still just scenery.
		boolean acts = t.luaHooks.stream()
				.anyMatch(h -> ScriptEvent.OBJ_USE == ScriptMigrator.eventFor(h.trigger));
		if (!acts)
			return null;
		// A template that scripts a use but names no verb answers to "use".
		return t.interactVerb != null ? t.interactVerb : "use";
	}

	private static ObjectTemplate findObj(Area area, SpawnDirective reset) {
		return area != null && reset.objSlug != null ? area.objectTemplates.get(reset.objSlug) : null;
	}

	private static String npcName(Area area, SpawnDirective reset) {
		NpcTemplate t = findNpc(area, reset);
		if (t != null && t.shortDescr != null && !t.shortDescr.isBlank())
			return t.shortDescr;
		// A null mobSlug yields "npc:null".
		return "npc:" + reset.mobSlug;
	}

	private static String objectName(Area area, SpawnDirective reset) {
		ObjectTemplate t = findObj(area, reset);
		if (t != null && t.shortDescr != null && !t.shortDescr.isBlank())
			return t.shortDescr;
		// Fallback: an unnamed fixture names itself by its slug.
		return "object:" + reset.objSlug;
	}

	private static String npcKey(Area area, SpawnDirective reset) {
		NpcTemplate t = findNpc(area, reset);
		// A negative raceCode means no race key. For example, raceCode 2 gives "npc:2".
		if (t != null && t.raceCode >= 0)
			return "npc:" + t.raceCode;
		return "npc";
	}

	private static String objectKey(Area area, SpawnDirective reset) {
		ObjectTemplate t = findObj(area, reset);
		if (t != null && t.itemType >= 0)
			return "object:" + t.itemType;
		return "object";
	}

	/** Center-first tile placement: an explicit in-range tile wins; otherwise the
	 *  tiles other than the center are ordered by distance from it and picked by
	 *  placement index. */
	static int[] placeTile(Room room, int explicitTile, int placementIndex) {
		// Width and length are clamped to at least 1, so a zero-sized room still has one tile and
		// the modulo and division below never divide by zero.
		int w = Math.max(1, room.width), l = Math.max(1, room.length);
		// Tiles are numbered row-major. With w = 4, tile 6 maps to (2, 1).
		if (explicitTile >= 0 && explicitTile < w * l)
			return new int[] { explicitTile % w, explicitTile / w };
		// The center rounds down: a 4×3 room has its center at (2, 1).
		int cx = w / 2, cy = l / 2;
		List<int[]> tiles = new ArrayList<>();
		// The center is skipped, so it is returned only for a 1×1 room.
		for (int t = 0; t < w * l; t++) {
			int x = t % w, y = t / w;
			if (x == cx && y == cy)
				continue;
			tiles.add(new int[] { x, y });
		}
		if (tiles.isEmpty())
			return new int[] { cx, cy };
		// Tiles are ordered by Manhattan distance from the center. List.sort is stable, so tiles
		// at equal distance keep row-major order.
		tiles.sort((p, q) -> Integer.compare(Math.abs(p[0] - cx) + Math.abs(p[1] - cy),
				Math.abs(q[0] - cx) + Math.abs(q[1] - cy)));
		// A floor modulo wraps any index, negative ones included. With 8 tiles, index -1 gives 7
		// and index 9 gives 1, so extra occupants share tiles.
		int want = ((placementIndex % tiles.size()) + tiles.size()) % tiles.size();
		return tiles.get(want);
	}
}
