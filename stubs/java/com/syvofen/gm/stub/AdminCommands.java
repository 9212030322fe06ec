// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.syvofen.gm.common.account.Account;
import com.syvofen.gm.common.ai.AiAsset;
import com.syvofen.gm.common.ai.AppearanceClassifier;
import com.syvofen.gm.common.ai.AppearancePrompt;
import com.syvofen.gm.common.ai.ArtVersion;
import com.syvofen.gm.common.ai.CellBoundsOverride;
import com.syvofen.gm.common.ai.CellBoundsSpec;
import com.syvofen.gm.common.ai.DefaultArtSlot;
import com.syvofen.gm.common.ai.MobAppearance;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.Character;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.Role;
import com.syvofen.gm.common.help.AdminHelp;
import com.syvofen.gm.common.protocol.*;
import com.syvofen.gm.common.world.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import static com.syvofen.gm.common.protocol.ClientCommand.*;

/**
 * The admin and builder commands: the ADMIN console verbs, room, area, mob and occupant edits,
 * the browsers and the atlas, texture templates and the art requests (answered by StubBuilder's
 * placeholder images). Each is allowed by BuildPermissions for the account (GM_ADMINS gives the
 * admin level); an edit changes the area's data, and its note names the fields the v2 writers
 * now write differently.
 */
final class AdminCommands {

	private static final Set<String> TYPES = Set.of(TYPE_ADMIN, TYPE_EDIT_ROOM, TYPE_DIG, TYPE_EDIT_AREA,
			TYPE_EDIT_AREA_SURFACE_GROUP, TYPE_RENAME_SURFACE_GROUP, TYPE_INSPECT_MOB, TYPE_EDIT_MOB, TYPE_EDIT_MOB_GEAR,
			TYPE_LIST_OBJECT_TEMPLATES, TYPE_EDIT_OCCUPANT, TYPE_DELETE_OCCUPANT, TYPE_GOTO_BROWSE, TYPE_MOB_BROWSE,
			TYPE_PLAYER_BROWSE, TYPE_AREA_ATLAS, TYPE_UPLOAD_TEXTURE_TEMPLATE, TYPE_FETCH_TEXTURE_TEMPLATE,
			TYPE_GENERATE_ASSET, TYPE_GENERATE_APPEARANCE, TYPE_ADJUST_SKYBOX,
			TYPE_FETCH_ASSET_ORIGINAL, TYPE_EDIT_ASSET_IMAGE);

	/** A refused command: its message becomes the note of the matching rejection. */
	private static final class Refused extends RuntimeException {
		Refused(String note) {
			super(note, null, false, false);
		}
	}

	private AdminCommands() {
	}

	/** Answers {@code c} for a session in the world; false when the type is not an admin command. */
	static boolean handle(StubServer server, StubServer.Session s, ClientCommand c) {
		if (!TYPES.contains(c.type)) return false;
		StubWorld w = server.world;
		try {
			// Players may ask for their own appearance and fetch templates; everything else is building.
			String deny = TYPE_GENERATE_APPEARANCE.equals(c.type) || TYPE_FETCH_TEXTURE_TEMPLATE.equals(c.type) ? null
					: BuildPermissions.denyReason(account(s), w.area, w.area.room(c.roomId != null ? c.roomId : s.roomId()));
			if (deny != null) throw new Refused(deny);
			switch (c.type) {
				case TYPE_ADMIN -> console(server, s, c.text == null ? "" : c.text.trim());
				case TYPE_EDIT_ROOM -> editRoom(server, c);
				case TYPE_DIG -> dig(server, c.roomId, c.dir);
				case TYPE_EDIT_AREA -> editArea(server, c.areaName, c.areaResetMsg, c.areaScale);
				case TYPE_EDIT_AREA_SURFACE_GROUP -> editSurfaceGroup(server, c.surfaceGroupTagId, c.surfaceGroupRecipe);
				case TYPE_RENAME_SURFACE_GROUP -> renameSurfaceGroup(server, c.surfaceGroupRenameFrom, c.surfaceGroupRenameTo);
				case TYPE_INSPECT_MOB -> server.send(s, inspect(w, npc(w, c.roomId, c.occupantRef), c.roomId, null));
				case TYPE_EDIT_MOB -> editMob(server, s, c);
				case TYPE_EDIT_MOB_GEAR -> editGear(server, s, c);
				case TYPE_LIST_OBJECT_TEMPLATES -> {
					List<ObjectTemplateListSync.Entry> list = new ArrayList<>();
					for (ObjectTemplate t : w.area.objectTemplates.values()) list.add(new ObjectTemplateListSync.Entry(t.slug, t.keywords, t.shortDescr));
					server.send(s, ObjectTemplateListSync.ok(w.area.slug, c.roomId, list));
				}
				case TYPE_EDIT_OCCUPANT -> editOccupant(server, c);
				case TYPE_DELETE_OCCUPANT -> {
					RoomView room = view(w, c.roomId);
					room.occupants.remove(occupant(room, c.occupantRef));
					server.everyone(OccupantSync.removed(c.roomId, c.occupantRef));
				}
				case TYPE_GOTO_BROWSE -> server.send(s, gotoBrowse(server, c.roomId));
				case TYPE_MOB_BROWSE -> server.send(s, mobBrowse(w));
				case TYPE_PLAYER_BROWSE -> server.send(s, playerBrowse(server, c.includeOffline));
				case TYPE_AREA_ATLAS -> {
					AreaAtlasSync atlas = new AreaAtlasSync();
					atlas.areaSlug = w.area.slug;
					atlas.anchorRoomId = s.roomId();
					atlas.rooms = Stitcher.stitch(w.rooms, s.roomId(), 64, 256);
					for (PlacedRoom p : atlas.rooms) p.room = w.room(p.roomId);
					server.send(s, atlas);
				}
				case TYPE_UPLOAD_TEXTURE_TEMPLATE -> server.send(s, uploadTemplate(server, c.templateId, c.recipeJson));
				case TYPE_FETCH_TEXTURE_TEMPLATE -> {
					TextureTemplateSync t = StubBuilder.of(server).templates.get(c.templateId);
					server.send(s, t != null ? t : TextureTemplateSync.notFound(c.templateId));
				}
				case TYPE_FETCH_ASSET_ORIGINAL -> server.send(s, StubBuilder.of(server).original(c.assetId));
				case TYPE_EDIT_ASSET_IMAGE -> editImage(server, s, c);
				default -> art(server, s, c);
			}
		} catch (Refused r) {
			server.send(s, rejected(c, r.getMessage()));
		}
		return true;
	}

	private static Account account(StubServer.Session s) {
		Account a = new Account(s.account.username, s.account.username);
		a.level = s.account.admin ? BuildPermissions.ADMIN_LEVEL : 1;
		return a;
	}

	private static Object rejected(ClientCommand c, String note) {
		return switch (c.type) {
			case TYPE_ADMIN -> AdminSync.rejected(note);
			case TYPE_EDIT_ROOM, TYPE_DIG -> RoomEditSync.rejected(note);
			case TYPE_EDIT_AREA, TYPE_EDIT_AREA_SURFACE_GROUP, TYPE_RENAME_SURFACE_GROUP -> AreaEditSync.rejected(note);
			case TYPE_INSPECT_MOB, TYPE_EDIT_MOB, TYPE_EDIT_MOB_GEAR -> MobInspectSync.rejected(note);
			case TYPE_LIST_OBJECT_TEMPLATES -> ObjectTemplateListSync.rejected(note);
			case TYPE_EDIT_OCCUPANT, TYPE_DELETE_OCCUPANT -> OccupantSync.rejected(note);
			case TYPE_GOTO_BROWSE -> GotoBrowseSync.rejected(note);
			case TYPE_MOB_BROWSE -> MobBrowseSync.rejected(note);
			case TYPE_PLAYER_BROWSE -> PlayerBrowseSync.rejected(note);
			case TYPE_AREA_ATLAS -> AreaAtlasSync.rejected(note);
			case TYPE_UPLOAD_TEXTURE_TEMPLATE, TYPE_FETCH_TEXTURE_TEMPLATE -> TextureTemplateSync.rejected(c.templateId, note);
			case TYPE_FETCH_ASSET_ORIGINAL -> AssetOriginalData.unavailable(c.assetId);
			case TYPE_EDIT_ASSET_IMAGE -> SheetImageEditSync.rejected(note);
			default -> AssetSync.rejected(c.assetId, note);
		};
	}

	// ------------------------------------------------------------------ the ADMIN console

	private static void console(StubServer server, StubServer.Session s, String text) {
		String verb = word(text, 0).toLowerCase(Locale.ROOT), args = rest(text, 1);
		if (!AdminHelp.CONSOLE_VERBS.contains(verb)) {
			throw new Refused("Unknown admin command '" + verb + "'. Verbs: " + String.join(", ", AdminHelp.CONSOLE_VERBS) + ".");
		}
		StubWorld w = server.world;
		StubBuilder b = StubBuilder.of(server);
		List<String> lines = new ArrayList<>();
		switch (verb) {
			case "goto" -> {
				StubServer.Session other = server.sessionOf(args);
				String to = other != null ? other.roomId() : room(w, args).id;
				lines.add("You go to " + w.room(to).name + " (" + to + ").");
				server.send(s, AdminSync.ok(lines));
				server.moveTo(s, to, null);
				return;
			}
			case "stat" -> lines = stat(server, s, args);
			case "dig" -> {
				Room made = dig(server, s.roomId(), args);
				lines.add("Dug " + made.id + " to the " + args.toLowerCase(Locale.ROOT) + "; walk in to edit it.");
			}
			case "edit-room" -> {
				Room room = room(w, args.isEmpty() ? s.roomId() : args);
				RoomTextFormPayload form = new RoomTextFormPayload();
				form.roomId = room.id;
				form.name = room.name;
				form.description = room.description;
				form.sector = room.sector;
				for (ExtraDescription e : room.extraDescriptions) form.lookAt.add(new RoomLookAtView(e.keyword, e.text));
				form.ambient.addAll(room.ambientSents);
				server.send(s, AdminSync.roomForm(form));
				return;
			}
			case "sector" -> {
				ClientCommand edit = ClientCommand.editRoom(s.roomId(), null, null, args, null, null, null);
				lines.add(editRoom(server, edit));
			}
			case "area" -> {
				String field = word(args, 0).toLowerCase(Locale.ROOT), value = rest(args, 1);
				if (!field.isEmpty()) {
					lines.add(switch (field) {
						case "name" -> editArea(server, value, null, null);
						case "reset" -> editArea(server, null, value, null);
						case "scale" -> editArea(server, null, null, number(value));
						default -> throw new Refused("area [name <text> | reset <text> | scale <n>]");
					});
				}
				Area a = w.area;
				lines.add("Area " + a.name + " (" + a.slug + "), scale " + a.scale + ", " + a.rooms.size() + " rooms, "
						+ a.npcTemplates.size() + " mobs, " + a.objectTemplates.size() + " items; reset: " + a.resetMsg);
			}
			case "restore", "mute", "unmute" -> {
				StubServer.Session p = server.sessionOf(word(args, 0));
				if (p == null) throw new Refused("Nobody called '" + word(args, 0) + "' is online.");
				String name = p.character.name;
				if (verb.equals("restore")) {
					p.refill();
					server.sendVitals(p);
					server.system(p, "You feel fully restored.");
					lines.add(name + " is restored.");
				} else if (verb.equals("mute")) {
					// A blank length mutes until unmuted; the player list shows Long.MAX_VALUE as indefinite.
					boolean indefinite = rest(args, 1).isEmpty();
					String span = indefinite ? "until unmuted" : "for " + number(rest(args, 1)) + " minutes";
					b.mutedUntil.put(name, indefinite ? Long.MAX_VALUE : System.currentTimeMillis() + number(rest(args, 1)) * 60_000L);
					server.system(p, "You have been muted " + span + ".");
					lines.add(name + " is muted " + span + ".");
				} else {
					lines.add(b.mutedUntil.remove(name) != null ? name + " may speak again." : name + " was not muted.");
				}
			}
			case "reports" -> {
				lines.add(server.reports.size() + " report(s) filed.");
				lines.addAll(server.reports);
			}
			case "announce" -> {
				if (args.isEmpty()) throw new Refused("announce <text>");
				server.everyone(ChatEvent.system(ChatChannel.WORLD, "[Announcement] " + args));
				lines.add("Announced to " + server.online().size() + " player(s).");
			}
			case "restart" -> {
				int seconds = number(word(args, 0));
				String reason = rest(args, 1);
				server.everyone(ChatEvent.system(ChatChannel.WORLD, "The server restarts in " + seconds + " seconds"
						+ (reason.isEmpty() ? "." : ": " + reason)));
				lines.add("Restart announced; the stand-in keeps running (its world lives in memory only).");
			}
			case "reload" -> {
				if (args.equals("area list")) {
					for (AreaRegistry.Entry e : AreaRegistry.DEFAULT.liveAreas()) lines.add(e.code + "  " + e.name);
				} else if (args.startsWith("area") || args.equals("config")) {
					lines.add("Nothing reloaded: the stand-in's world (" + w.area.name + ", " + w.rooms.size()
							+ " rooms) lives in memory with your edits.");
				} else {
					throw new Refused("reload area [list | <code>] | config");
				}
			}
			case "mob" -> lines = mobVerb(server, args);
			case "generate" -> lines = generateVerb(server, args);
			case "art" -> {
				Character ch = server.findCharacter(word(args, 1));
				if (ch == null) throw new Refused("art player <name> <description> | art clear <name>");
				String desc = rest(args, 2);
				if (word(args, 0).equals("player")) {
					if (desc.isEmpty()) throw new Refused("Describe the portrait.");
					ch.baseSheetAssetId = b.generate(AiAsset.BASESHEET, "3:2", desc).id;
					ch.artVersion = ArtVersion.V3_BASE_SHEET;
					ch.appearanceText = desc;
					lines.add(ch.name + "'s portrait is " + ch.baseSheetAssetId + ".");
				} else if (word(args, 0).equals("clear")) {
					ch.baseSheetAssetId = null;
					ch.appearanceText = null;
					lines.add(ch.name + "'s portrait is cleared.");
				} else {
					throw new Refused("art player <name> <description> | art clear <name>");
				}
			}
			default -> lines = defaultArt(server, args);
		}
		server.send(s, AdminSync.ok(lines));
	}

	private static List<String> stat(StubServer server, StubServer.Session s, String args) {
		List<String> lines = new ArrayList<>();
		StubServer.Session p = args.isEmpty() || args.startsWith("room") ? null : server.sessionOf(args);
		if (p != null) {
			Character c = p.character;
			lines.add(c.name + ": level " + c.level + " " + c.race + " " + c.charClass + ", in " + p.roomId());
			lines.add("hp " + p.hp + ", mana " + p.mana + ", move " + p.move + ", gold " + c.gold + ", xp " + c.xp);
			return lines;
		}
		Room room = room(server.world, args.startsWith("room") && !rest(args, 1).isEmpty() ? rest(args, 1) : s.roomId());
		lines.add(room.id + ": " + room.name + (room.prototype ? " (dug, prototype)" : ""));
		lines.add("v2: " + roomJson(server.world, room));
		List<String> rules = new ArrayList<>();
		if (RoomRules.blocksCombat(room)) rules.add("no combat");
		if (RoomRules.blocksRecall(room)) rules.add("no recall");
		if (RoomRules.blocksMobEntry(room)) rules.add("no mobs");
		if (RoomRules.blocksDrop(room)) rules.add("no drop");
		if (RoomRules.blocksSummon(room)) rules.add("no summon");
		if (RoomRules.blocksMagic(room)) rules.add("no magic");
		lines.add("rules: " + (rules.isEmpty() ? "none" : String.join(", ", rules)));
		for (OccupantView o : server.world.room(room.id).occupants) lines.add("  " + o.kind + " " + o.label + " [" + o.instanceId + "]");
		return lines;
	}

	// ------------------------------------------------------------------ rooms

	private static Room room(StubWorld w, String id) {
		Room room = id == null ? null : w.area.room(id.contains(".") ? id : w.area.slug + "." + id);
		if (room == null) throw new Refused("No room '" + id + "'.");
		return room;
	}

	private static RoomView view(StubWorld w, String id) {
		return w.room(room(w, id).id);
	}

	private static JsonNode roomJson(StubWorld w, Room room) {
		return RoomV2Writer.writeAll(w.area, List.of(w.area.slug), w.area.slug.toUpperCase(Locale.ROOT))
				.get(room.id.substring(room.id.lastIndexOf('.') + 1));
	}

	/** The top-level fields that differ between two written forms. */
	static String changed(JsonNode before, JsonNode after) {
		Set<String> keys = new TreeSet<>();
		before.fieldNames().forEachRemaining(keys::add);
		after.fieldNames().forEachRemaining(keys::add);
		keys.removeIf(k -> Objects.equals(before.get(k), after.get(k)));
		return keys.isEmpty() ? "Nothing changed." : "Changed: " + String.join(", ", keys) + ".";
	}

	/** A fresh live view of {@code room}, keeping the live occupants, door states and sky of the old one. */
	private static RoomView refresh(StubWorld w, Room room) {
		RoomView old = w.room(room.id), v = RoomView.from(room, w.area);
		if (old != null) {
			v.occupants = old.occupants;
			v.skyboxAssetId = old.skyboxAssetId;
			v.skyRotationDeg = old.skyRotationDeg;
			v.skyYShift = old.skyYShift;
			for (ExitView e : v.exits) {
				ExitView was = w.exit(room.id, e.side, e.offset);
				if (was != null) e.closed = was.closed;
			}
		}
		w.rooms.put(room.id, v);
		return v;
	}

	private static String editRoom(StubServer server, ClientCommand c) {
		StubWorld w = server.world;
		Room room = room(w, c.roomId);
		if (c.roomName != null && (c.roomName.isBlank() || c.roomName.length() > RoomTextLimits.NAME_MAX_LEN))
			throw new Refused("A room name is 1 to " + RoomTextLimits.NAME_MAX_LEN + " characters.");
		if (c.roomDescription != null && c.roomDescription.length() > RoomTextLimits.DESCRIPTION_MAX_LEN)
			throw new Refused("A room description is at most " + RoomTextLimits.DESCRIPTION_MAX_LEN + " characters.");
		Sector sector = Sector.fromName(c.roomSector);
		if (c.roomSector != null && sector == null) throw new Refused("No sector '" + c.roomSector + "'.");
		if (c.roomWidth != null && c.roomWidth < 1 || c.roomLength != null && c.roomLength < 1)
			throw new Refused("A room is at least 1 tile wide and long.");
		if (c.roomRestBonus != null && !(c.roomRestBonus >= 0)) throw new Refused("The rest bonus is 0 or more.");
		JsonNode before = roomJson(w, room);
		if (c.roomName != null) room.name = c.roomName.trim();
		if (c.roomDescription != null) room.description = c.roomDescription;
		if (sector != null) {
			room.sector = sector.terrain();
			room.sectorType = sector;
		}
		if (c.roomWidth != null || c.roomLength != null)
			room.resize(c.roomWidth != null ? c.roomWidth : room.width, c.roomLength != null ? c.roomLength : room.length);
		if (c.roomShaped != null) room.shaped = c.roomShaped;
		if (c.roomExtraDescriptions != null) {
			room.extraDescriptions = new ArrayList<>();
			for (RoomLookAtView l : c.roomExtraDescriptions) room.extraDescriptions.add(new ExtraDescription(l.keyword, l.text));
		}
		if (c.roomAmbientSents != null) room.ambientSents = new ArrayList<>(c.roomAmbientSents);
		if (c.roomPickColor != null) room.pickColor = c.roomPickColor.isEmpty() ? null : c.roomPickColor;
		if (c.roomRestBonus != null) room.restBonus = c.roomRestBonus;
		if (c.surface != null) room.applySurface(c.surfaceTarget, c.surface);
		if (c.surfaceTag != null) room.applySurfaceTag(c.surfaceTarget, c.surfaceTag);
		RoomEditSync sync = RoomEditSync.edited(refresh(w, room));
		sync.note = changed(before, roomJson(w, room));
		server.everyone(sync);
		return room.name + ": " + sync.note;
	}

	private static Room dig(StubServer server, String roomId, String dir) {
		StubWorld w = server.world;
		Room from = room(w, roomId);
		Direction d;
		try {
			d = Direction.valueOf(dir.trim().toUpperCase(Locale.ROOT));
		} catch (RuntimeException e) {
			throw new Refused("dig <direction>, e.g. dig north");
		}
		Area area = w.area;
		if (area.idRangeHigh == 0) {
			// The area file sets no number band: the stand-in gives it 100 numbers from its lowest room.
			area.idRangeLow = area.rooms.keySet().stream().mapToInt(id -> Integer.parseInt(id.substring(id.lastIndexOf('.') + 1))).min().orElse(1);
			area.idRangeHigh = area.idRangeLow + 99;
		}
		Room made = WorldEditing.dig(area, from, d);
		if (made == null) throw new Refused(from.hasExit(d) ? "There is already an exit " + d + " here." : "No free room number left in this area.");
		server.everyone(RoomEditSync.dug(refresh(w, from), refresh(w, made)));
		return made;
	}

	// ------------------------------------------------------------------ area and surface groups

	private static String editArea(StubServer server, String name, String resetMsg, Integer scale) {
		Area area = server.world.area;
		if (name != null && (name.isBlank() || name.length() > AreaEditLimits.NAME_MAX_LEN))
			throw new Refused("An area name is 1 to " + AreaEditLimits.NAME_MAX_LEN + " characters.");
		if (resetMsg != null && resetMsg.length() > AreaEditLimits.RESET_MSG_MAX_LEN)
			throw new Refused("A reset message is at most " + AreaEditLimits.RESET_MSG_MAX_LEN + " characters.");
		if (scale != null && (scale < AreaEditLimits.SCALE_MIN || scale > AreaEditLimits.SCALE_MAX))
			throw new Refused("The scale is " + AreaEditLimits.SCALE_MIN + " to " + AreaEditLimits.SCALE_MAX + ".");
		JsonNode before = AreaV2Writer.write(area);
		if (name != null) area.name = name.trim();
		if (resetMsg != null) area.resetMsg = resetMsg;
		if (scale != null) area.scale = scale;
		AreaEditSync sync = AreaEditSync.edited(area);
		sync.note = changed(before, AreaV2Writer.write(area));
		server.everyone(sync);
		return area.name + ": " + sync.note;
	}

	private static String tag(String tagId) {
		String id = SurfaceRecipe.sanitizeTemplateId(tagId);
		if (id.isEmpty() || id.length() > AreaEditLimits.SURFACE_GROUP_TAG_ID_MAX_LEN)
			throw new Refused("A surface group name is 1 to " + AreaEditLimits.SURFACE_GROUP_TAG_ID_MAX_LEN + " characters.");
		return id;
	}

	private static void editSurfaceGroup(StubServer server, String tagId, SurfaceRecipe recipe) {
		Area area = server.world.area;
		String id = tag(tagId);
		if (area.surfaceGroups == null) area.surfaceGroups = new LinkedHashMap<>();
		if (recipe == null || recipe.isNeutral()) area.surfaceGroups.remove(id);
		else area.surfaceGroups.put(id, recipe.copy());
		server.everyone(SurfaceGroupsSync.of(area.slug, area.surfaceGroups));
	}

	/** Renames the group and re-tags every surface that used the old name. */
	private static void renameSurfaceGroup(StubServer server, String from, String to) {
		Area area = server.world.area;
		String old = tag(from), id = tag(to);
		if (area.surfaceGroups == null || !area.surfaceGroups.containsKey(old)) throw new Refused("No surface group '" + old + "'.");
		if (area.surfaceGroups.containsKey(id)) throw new Refused("There is already a surface group '" + id + "'.");
		Map<String, SurfaceRecipe> renamed = new LinkedHashMap<>();
		area.surfaceGroups.forEach((k, v) -> renamed.put(k.equals(old) ? id : k, v));
		area.surfaceGroups = renamed;
		RoomEditSync rooms = new RoomEditSync();
		for (Room room : area.rooms.values()) {
			if (room.surfaceTags == null || !room.surfaceTags.containsValue(old)) continue;
			room.surfaceTags.replaceAll((surface, t) -> t.equals(old) ? id : t);
			rooms.rooms.add(refresh(server.world, room));
		}
		server.everyone(SurfaceGroupsSync.of(area.slug, area.surfaceGroups));
		if (!rooms.rooms.isEmpty()) server.everyone(rooms);
	}

	// ------------------------------------------------------------------ mobs

	/** The mob template a reference names: an occupant's instanceId, a slug, {@code npc:<slug>} or a bare key. */
	private static NpcTemplate npc(StubWorld w, String roomId, String ref) {
		String r = ref == null ? "" : ref.startsWith("npc:") ? ref.substring(4) : ref;
		for (RoomView v : w.rooms.values())
			for (OccupantView o : v.occupants) if (r.equals(o.instanceId) && o.slug != null) r = o.slug;
		NpcTemplate t = w.area.npcTemplates.get(r);
		if (t == null) t = w.area.npcTemplates.get(w.area.slug.toUpperCase(Locale.ROOT) + "." + r);
		if (t == null) throw new Refused("No mob '" + ref + "'.");
		return t;
	}

	/** The room whose resets spawn {@code t}, preferring {@code roomId}. */
	private static Room home(StubWorld w, NpcTemplate t, String roomId) {
		Room here = roomId == null ? null : w.area.room(roomId);
		if (here != null && Resets.hasSpawnDirective(here, t.slug)) return here;
		for (Room room : w.area.rooms.values()) if (Resets.hasSpawnDirective(room, t.slug)) return room;
		return here;
	}

	private static MobInspectSync inspect(StubWorld w, NpcTemplate t, String roomId, String note) {
		MobInspectSync sync = MobInspectSync.ok(MobTemplateView.of(t, w.area, home(w, t, roomId)));
		sync.note = note;
		return sync;
	}

	private static JsonNode mobJson(StubWorld w, NpcTemplate t) {
		String upper = w.area.slug.toUpperCase(Locale.ROOT);
		return MobV2Writer.writeAll(w.area, List.of(w.area.slug), upper).get(t.slug.substring(upper.length() + 1));
	}

	private static String limited(String value, int max, String what) {
		if (value != null && value.length() > max) throw new Refused(what + " is at most " + max + " characters.");
		return value;
	}

	private static <E extends Enum<E>> E pick(Class<E> type, String name) {
		try {
			return name.isEmpty() ? null : Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new Refused("No " + type.getSimpleName() + " '" + name + "'.");
		}
	}

	private static void editMob(StubServer server, StubServer.Session s, ClientCommand c) {
		StubWorld w = server.world;
		NpcTemplate t = npc(w, c.roomId, c.occupantRef);
		JsonNode before = mobJson(w, t);
		if (c.mobKeywords != null) t.keywords = limited(c.mobKeywords, EditMobLimits.MOB_KEYWORDS_MAX_LEN, "Keywords");
		if (c.mobShortDescr != null) t.shortDescr = limited(c.mobShortDescr, EditMobLimits.MOB_SHORT_DESCR_MAX_LEN, "The short description");
		if (c.mobLongDescr != null) t.longDescr = limited(c.mobLongDescr, EditMobLimits.MOB_LONG_DESCR_MAX_LEN, "The room description");
		if (c.mobDescription != null) t.description = limited(c.mobDescription, EditMobLimits.MOB_DESCRIPTION_MAX_LEN, "The description");
		if (c.mobDarkAssetId != null) {
			String dark = limited(c.mobDarkAssetId, EditMobLimits.MOB_DARK_ASSET_ID_MAX_LEN, "The dark art id");
			t.darkAssetId = dark.isBlank() ? null : dark;
		}
		if (c.ratio != null) t.ratio = c.ratio.isEmpty() ? null : c.ratio;
		if (c.mobRace != null || c.mobCharClass != null || c.mobRole != null || c.mobBossMultiplier != null) {
			NpcStatOverride o = t.statOverride != null ? t.statOverride : new NpcStatOverride();
			if (c.mobRace != null) o.race = pick(Race.class, c.mobRace);
			if (c.mobCharClass != null) o.charClass = pick(CharClass.class, c.mobCharClass);
			if (c.mobRole != null) o.role = pick(Role.class, c.mobRole);
			try {
				if (c.mobBossMultiplier != null) o.bossMultiplier = c.mobBossMultiplier.isEmpty() ? null : Double.valueOf(c.mobBossMultiplier);
			} catch (NumberFormatException e) {
				throw new Refused("The boss multiplier is a number.");
			}
			t.statOverride = o;
		}
		if (c.mobLevel != null) t.level = c.mobLevel;
		if (c.mobClearAppearance) t.appearance = null;
		else if (c.mobAppearance != null) t.appearance = c.mobAppearance;
		if (c.mobSchedule != null) t.schedule = new ArrayList<>(c.mobSchedule);
		if (c.mobPatrolRoute != null) t.patrolRoute = c.mobPatrolRoute.waypoints.size() < 2 ? null : c.mobPatrolRoute;
		if (c.mobProgramOp != null) {
			List<EntityScript> programs = t.luaHooks;
			if (c.mobProgramExpectedCount != programs.size())
				throw new Refused("The mob has " + programs.size() + " programs now, not " + c.mobProgramExpectedCount + "; reopen it.");
			boolean add = MOB_PROGRAM_OP_ADD.equals(c.mobProgramOp), delete = MOB_PROGRAM_OP_DELETE.equals(c.mobProgramOp);
			if (!add && (c.mobProgramIndex < 0 || c.mobProgramIndex >= programs.size())) throw new Refused("No program " + c.mobProgramIndex + ".");
			if (!delete && (c.mobProgramTrigger == null || c.mobProgramTrigger.isBlank())) throw new Refused("A program needs a trigger.");
			limited(c.mobProgramScript, EditMobLimits.MOB_PROGRAM_SCRIPT_MAX_LEN, "A program script");
			EntityScript p = new EntityScript(c.mobProgramTrigger, c.mobProgramArgument, c.mobProgramScript);
			if (add) programs.add(p);
			else if (delete) programs.remove(c.mobProgramIndex);
			else programs.set(c.mobProgramIndex, p);
		}
		syncLive(server, t);
		server.send(s, inspect(w, t, c.roomId, changed(before, mobJson(w, t))));
	}

	private static void editGear(StubServer server, StubServer.Session s, ClientCommand c) {
		StubWorld w = server.world;
		NpcTemplate t = npc(w, c.roomId, c.occupantRef);
		Room room = home(w, t, c.roomId);
		if (room == null || !Resets.hasSpawnDirective(room, t.slug)) throw new Refused(t.shortDescr + " has no spawn in any room.");
		if (MOB_GEAR_OP_ADD.equals(c.mobGearOp)) {
			if (c.itemSlug == null || !w.area.objectTemplates.containsKey(c.itemSlug)) throw new Refused("No object '" + c.itemSlug + "'.");
			SpawnDirective d = new SpawnDirective();
			d.kind = c.mobGearWearLoc >= 0 ? SpawnKind.EQUIP : SpawnKind.GIVE;
			d.command = String.valueOf(d.kind.letter());
			d.objSlug = c.itemSlug;
			d.wearLoc = c.mobGearWearLoc;
			room.resets.add(Resets.insertionIndex(room, t.slug), d);
		} else {
			int at = c.itemSlug == null ? -1 : Resets.indexOfGivenDirective(room, t.slug, c.itemSlug);
			if (at < 0) throw new Refused(t.shortDescr + " is not given '" + c.itemSlug + "'.");
			room.resets.remove(at);
		}
		server.send(s, inspect(w, t, room.id, null));
	}

	/** Sends every live occupant of {@code t} again with the template's current label and art. */
	private static void syncLive(StubServer server, NpcTemplate t) {
		List<OccupantSync> changes = new ArrayList<>();
		for (RoomView v : server.world.rooms.values()) {
			for (OccupantView o : v.occupants) {
				if (!t.slug.equals(o.slug) || !OccupantView.NPC.equals(o.kind)) continue;
				o.label = t.shortDescr;
				o.assetId = t.assetId;
				o.sheetAssetId = t.sheetAssetId;
				o.activitySheetAssetId = t.activitySheetAssetId;
				o.artVersion = ArtVersion.resolve(t);
				o.baseSheetAssetId = o.artVersion == ArtVersion.V3_BASE_SHEET ? t.baseSheetAssetId : null;
				o.activityAssets = o.artVersion == ArtVersion.V3_BASE_SHEET ? t.activityAssets : null;
				o.ratio = t.ratio;
				changes.add(OccupantSync.live(v.roomId, o));
			}
		}
		if (!changes.isEmpty()) server.everyone(OccupantSync.batch(changes));
	}

	private static List<String> mobVerb(StubServer server, String args) {
		StubWorld w = server.world;
		String sub = word(args, 0), ref = word(args, 1), more = rest(args, 2);
		List<String> lines = new ArrayList<>();
		if (sub.equals("activity")) {
			for (RoomView v : w.rooms.values()) {
				for (OccupantView o : v.occupants) {
					if (!ref.equals(o.instanceId)) continue;
					o.activity = pick(NpcActivity.class, more);
					server.everyone(OccupantSync.live(v.roomId, o));
					lines.add(o.label + " is now " + o.activity + ".");
					return lines;
				}
			}
			throw new Refused("No live mob '" + ref + "'.");
		}
		NpcTemplate t = npc(w, null, ref);
		switch (sub) {
			case "schedule" -> {
				if (more.equals("clear")) t.schedule = new ArrayList<>();
				else t.schedule.add(new ActivityScheduleEntry(hour(word(more, 0)), hour(word(more, 1)),
						pick(NpcActivity.class, word(more, 2)), word(more, 3).isEmpty() ? null : room(w, word(more, 3)).id));
				lines.add(t.shortDescr + " has " + t.schedule.size() + " schedule entries.");
				for (ActivityScheduleEntry e : t.schedule) lines.add("  " + e.startHour + "-" + e.endHour + " " + e.activity + (e.roomId == null ? "" : " in " + e.roomId));
			}
			case "dark" -> {
				if (!more.isEmpty()) t.darkAssetId = more.equals("clear") ? null : limited(more, EditMobLimits.MOB_DARK_ASSET_ID_MAX_LEN, "The dark art id");
				lines.add(t.shortDescr + " dark art: " + (t.darkAssetId == null ? "(none)" : t.darkAssetId));
			}
			case "appearance" -> {
				String op = word(more, 0);
				if (op.equals("clear")) t.appearance = null;
				else if (op.equals("suggest")) t.appearance = AppearanceClassifier.classify(t);
				else if (op.equals("set")) t.appearance = appearance(t.appearance, rest(more, 1));
				else if (!op.isEmpty() && !op.equals("preview")) throw new Refused("mob appearance <mob> [set prop=value,... | clear | preview | suggest]");
				MobAppearance a = t.appearance != null ? t.appearance : MobAppearance.humanoidDefault();
				lines.add(t.shortDescr + " appearance: " + (t.appearance == null ? "(none; default shown)" : ProtocolJson.encode(a)));
				if (op.equals("preview")) lines.add("prompt: " + AppearancePrompt.compose(a).positive());
				syncLive(server, t);
			}
			default -> throw new Refused("mob activity|schedule|dark|appearance <mob> ...");
		}
		return lines;
	}

	private static MobAppearance appearance(MobAppearance current, String props) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (String pair : props.split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) throw new Refused("set prop=value[,prop=value...]");
			String key = kv[0].trim(), value = kv[1].trim();
			values.put(key, key.equals("palette") || key.equals("texture") ? value
					: key.equals("features") || key.equals("effects") ? List.of(value.toUpperCase(Locale.ROOT).split("[+ ]+"))
					: value.toUpperCase(Locale.ROOT));
		}
		try {
			return ProtocolJson.mapper().updateValue(current != null ? current : new MobAppearance(), values);
		} catch (Exception e) {
			throw new Refused("Bad appearance: " + String.valueOf(e.getMessage()).lines().findFirst().orElse(""));
		}
	}

	// ------------------------------------------------------------------ occupants

	private static OccupantView occupant(RoomView room, String ref) {
		for (OccupantView o : room.occupants)
			if (ref != null && (ref.equals(o.assetId) || ref.equals(o.instanceId) || ref.equals(o.slug))) return o;
		throw new Refused("Nothing '" + ref + "' in " + room.name + ".");
	}

	private static void editOccupant(StubServer server, ClientCommand c) {
		RoomView room = view(server.world, c.roomId);
		OccupantView o = occupant(room, c.occupantRef);
		if (c.occupantLabel != null) {
			if (c.occupantLabel.isBlank() || c.occupantLabel.length() > EditMobLimits.MOB_SHORT_DESCR_MAX_LEN)
				throw new Refused("A label is 1 to " + EditMobLimits.MOB_SHORT_DESCR_MAX_LEN + " characters.");
			o.label = c.occupantLabel.trim();
		}
		if (c.tileX >= 0 && c.tileY >= 0) {
			if (c.tileX >= room.width || c.tileY >= room.length) throw new Refused("That tile is outside the room.");
			o.tileX = c.tileX;
			o.tileY = c.tileY;
		}
		if (c.regenerate != null) {
			String desc = c.regenerate.isBlank() ? o.label : c.regenerate;
			o.assetId = StubBuilder.of(server).generate(AiAsset.OBJECT, c.ratio, desc).id;
			o.ratio = c.ratio;
			o.artVersion = ArtVersion.V1_SINGLE;
		}
		server.everyone(OccupantSync.live(room.roomId, o));
	}

	private static void editImage(StubServer server, StubServer.Session s, ClientCommand c) {
		StubWorld w = server.world;
		NpcTemplate t = npc(w, c.roomId, c.occupantRef);
		if (c.sheetEditOps == null || c.sheetEditOps.isEmpty()) throw new Refused("No edit to apply.");
		StubBuilder b = StubBuilder.of(server);
		String id = b.edit(c.assetId, c.sheetEditOps);
		if (id == null) throw new Refused("The stand-in has no image '" + c.assetId + "'.");
		String kind = AiAsset.OBJECT;
		switch (c.artField == null ? "" : c.artField) {
			case ART_FIELD_SHEET_ASSET_ID -> { t.sheetAssetId = id; kind = AiAsset.SPRITESHEET; }
			case ART_FIELD_ACTIVITY_SHEET_ASSET_ID -> { t.activitySheetAssetId = id; kind = AiAsset.ACTIVITYSHEET; }
			case ART_FIELD_BASE_SHEET_ASSET_ID -> { t.baseSheetAssetId = id; kind = AiAsset.BASESHEET; }
			case ART_FIELD_ACTIVITY_ASSETS -> t.activityAssets.put(c.activityKey, id);
			default -> t.assetId = id;
		}
		syncLive(server, t);
		server.send(s, SheetImageEditSync.ok(id, MobTemplateView.of(t, w.area, home(w, t, c.roomId)), b.opaqueShare(id, kind)));
	}

	// ------------------------------------------------------------------ browsers

	private static GotoBrowseSync gotoBrowse(StubServer server, String roomId) {
		StubWorld w = server.world;
		if (roomId == null) {
			List<GotoBrowseSync.RoomEntry> rooms = new ArrayList<>();
			for (RoomView v : w.rooms.values()) rooms.add(new GotoBrowseSync.RoomEntry(v.roomId, v.name, w.area.slug, w.area.slug, w.area.name));
			return GotoBrowseSync.catalog(null, rooms);
		}
		RoomView v = view(w, roomId);
		GotoBrowseSync.RoomDetail d = new GotoBrowseSync.RoomDetail();
		d.roomId = v.roomId;
		d.name = v.name;
		d.description = v.description;
		d.sector = v.sector;
		for (OccupantView o : v.occupants) {
			(OccupantView.NPC.equals(o.kind) ? d.mobs : d.items).add(new GotoBrowseSync.ContentEntry(o.label, o.slug));
		}
		for (StubServer.Session p : server.sessionsIn(v.roomId)) d.players.add(new GotoBrowseSync.ContentEntry(p.character.name, null));
		return GotoBrowseSync.detail(d);
	}

	private static MobBrowseSync mobBrowse(StubWorld w) {
		List<MobBrowseSync.Entry> out = new ArrayList<>();
		for (NpcTemplate t : w.area.npcTemplates.values()) {
			Room home = home(w, t, null);
			out.add(new MobBrowseSync.Entry(MobBrowseSync.Kind.NPC, t.slug, t.slug, t.shortDescr, t.level,
					ArtVersion.resolve(t), null, home == null ? null : home.id, w.area.slug));
		}
		for (ObjectTemplate t : w.area.objectTemplates.values()) {
			out.add(new MobBrowseSync.Entry(MobBrowseSync.Kind.OBJECT, t.slug, t.slug, t.shortDescr, -1, -1, null, null, w.area.slug));
		}
		for (RoomView v : w.rooms.values()) {
			for (OccupantView o : v.occupants) {
				if (!OccupantView.NPC.equals(o.kind)) continue;
				NpcTemplate t = w.area.npcTemplates.get(o.slug);
				out.add(new MobBrowseSync.Entry(MobBrowseSync.Kind.LIVE, o.instanceId, o.slug, o.label, t == null ? -1 : t.level,
						o.artVersion, o.activity == null ? null : o.activity.name().toLowerCase(Locale.ROOT), v.roomId, w.area.slug));
			}
		}
		return MobBrowseSync.catalog(out);
	}

	private static PlayerBrowseSync playerBrowse(StubServer server, boolean includeOffline) {
		List<PlayerBrowseSync.PlayerEntry> out = new ArrayList<>();
		Map<String, Long> muted = StubBuilder.of(server).mutedUntil;
		for (StubAccount a : server.accounts.values()) {
			for (Character c : a.characters) {
				StubServer.Session on = server.sessionOf(c.name);
				if (on == null && !includeOffline) continue;
				RoomView room = server.world.room(c.position.roomId);
				out.add(new PlayerBrowseSync.PlayerEntry(c.name, c.level, c.position.roomId, room == null ? null : room.name,
						on != null, muted.getOrDefault(c.name, 0L), null, null));
			}
		}
		return PlayerBrowseSync.catalog(out);
	}

	// ------------------------------------------------------------------ texture templates and art

	private static TextureTemplateSync uploadTemplate(StubServer server, String id, String recipeJson) {
		if (id == null || id.isBlank() || id.length() > TextureTemplateLimits.ID_MAX_LEN)
			throw new Refused("A template id is 1 to " + TextureTemplateLimits.ID_MAX_LEN + " characters.");
		if (recipeJson == null || recipeJson.length() > TextureTemplateLimits.RECIPE_JSON_MAX_LEN)
			throw new Refused("A recipe is at most " + TextureTemplateLimits.RECIPE_JSON_MAX_LEN + " characters.");
		try {
			ProtocolJson.mapper().readTree(recipeJson);
		} catch (Exception e) {
			throw new Refused("The recipe is not JSON.");
		}
		Map<String, TextureTemplateSync> templates = StubBuilder.of(server).templates;
		TextureTemplateSync old = templates.get(id);
		TextureTemplateSync stored = TextureTemplateSync.ok(id, recipeJson, old == null ? 1 : old.version + 1);
		templates.put(id, stored);
		return stored;
	}

	private static String description(String text) {
		if (text == null || text.isBlank()) throw new Refused("Describe what to generate.");
		return text.trim();
	}

	/** GENERATE_ASSET (object or skybox), GENERATE_APPEARANCE, ADJUST_SKYBOX. */
	private static void art(StubServer server, StubServer.Session s, ClientCommand c) {
		StubWorld w = server.world;
		StubBuilder b = StubBuilder.of(server);
		switch (c.type) {
			case TYPE_GENERATE_ASSET -> {
				RoomView room = view(w, c.roomId);
				if (AiAsset.SKYBOX.equals(c.assetKind)) {
					AiAsset sky = b.generate(AiAsset.SKYBOX, null, description(c.description));
					for (RoomView v : c.areaScope ? w.rooms.values() : List.of(room)) {
						v.skyboxAssetId = sky.id;
						v.skyRotationDeg = v.skyYShift = 0;
					}
					if (c.areaScope) w.area.skyboxAssetId = sky.id;
					server.everyone(AssetSync.skybox(sky, room.roomId, 0, 0));
				} else {
					AiAsset asset = b.generate(AiAsset.OBJECT, c.ratio, description(c.description));
					boolean placed = c.tileX >= 0 && c.tileX < room.width && c.tileY >= 0 && c.tileY < room.length;
					OccupantView o = OccupantView.forAsset(asset.id, "object", placed ? c.tileX : room.width / 2, placed ? c.tileY : room.length / 2);
					o.instanceId = w.newInstanceId();
					o.label = asset.builderText.length() > 60 ? asset.builderText.substring(0, 60) : asset.builderText;
					o.ratio = c.ratio;
					room.occupants.add(o);
					server.everyone(AssetSync.approved(asset, room.roomId, o));
				}
			}
			case TYPE_ADJUST_SKYBOX -> {
				RoomView room = view(w, c.roomId);
				if (room.skyboxAssetId == null) throw new Refused("This room has no skybox.");
				for (RoomView v : c.areaScope ? w.rooms.values() : List.of(room)) {
					if (!room.skyboxAssetId.equals(v.skyboxAssetId)) continue;
					v.skyRotationDeg = c.skyRotationDeg;
					v.skyYShift = c.skyYShift;
				}
				server.everyone(AssetSync.skyboxAdjust(room.skyboxAssetId, room.roomId, c.skyRotationDeg, c.skyYShift));
			}
			default -> {
				AiAsset sheet = b.generate(AiAsset.BASESHEET, "3:2", description(c.description));
				Character ch = s.character;
				ch.baseSheetAssetId = sheet.id;
				ch.artVersion = ArtVersion.V3_BASE_SHEET;
				ch.appearanceText = sheet.builderText;
				server.send(s, AssetSync.approved(sheet, null, null));
			}
		}
	}

	/** generate sprite|sheet|activity|base|pose|basecell|playerpose|area ..., generate cellbounds <assetId> setall <cells> */
	private static List<String> generateVerb(StubServer server, String args) {
		StubWorld w = server.world;
		StubBuilder b = StubBuilder.of(server);
		String sub = word(args, 0);
		List<String> lines = new ArrayList<>();
		if (sub.equals("area")) {
			boolean force = word(args, 2).equals("force");
			for (NpcTemplate t : w.area.npcTemplates.values()) {
				if (t.assetId != null && !force) continue;
				t.assetId = b.generate(AiAsset.OBJECT, t.ratio != null ? t.ratio : "2:3", t.shortDescr).id;
				syncLive(server, t);
				lines.add("  " + t.shortDescr + " -> " + t.assetId);
			}
			lines.add(0, "Generated art for " + lines.size() + " mob(s) of " + w.area.name + ".");
			return lines;
		}
		if (sub.equals("playerpose")) {
			Character ch = server.findCharacter(word(args, 1));
			if (ch == null) throw new Refused("No player '" + word(args, 1) + "'.");
			// No activity asks for the combat set (attack, block, hit), as the client's pose picker offers first.
			lines.add(ch.name + " " + (rest(args, 2).isBlank() ? "combat set" : rest(args, 2)) + " pose: " + b.generate(AiAsset.POSE, "1:1", ch.name).id);
			return lines;
		}
		if (sub.equals("cellbounds")) {
			// The raw sheets' Save: the override rides on the asset's ASSET_DATA, as the client reads it back.
			CellBoundsOverride cells = new CellBoundsOverride();
			cells.cells = word(args, 2).equals("setall") ? CellBoundsSpec.parse(rest(args, 3).split("\\s+")) : null;
			if (cells.cells == null) throw new Refused("generate cellbounds <assetId> setall <x,y,w,h|grid ...>");
			b.cellBounds.put(word(args, 1), cells);
			lines.add("Saved the cell bounds of " + word(args, 1) + " (" + cells.cells.size() + " cells).");
			return lines;
		}
		NpcTemplate t = npc(w, null, word(args, 1));
		String text = rest(args, 2);
		switch (sub) {
			case "sprite" -> t.assetId = b.generate(AiAsset.OBJECT, t.ratio != null ? t.ratio : "2:3", description(text)).id;
			case "sheet" -> t.sheetAssetId = b.generate(AiAsset.SPRITESHEET, null, description(text)).id;
			case "activity" -> t.activitySheetAssetId = b.generate(AiAsset.ACTIVITYSHEET, null, description(text)).id;
			case "base", "basecell" -> {
				t.baseSheetAssetId = b.generate(AiAsset.BASESHEET, "3:2", description(sub.equals("base") ? text : t.shortDescr + " " + text)).id;
				t.artVersion = ArtVersion.V3_BASE_SHEET;
			}
			case "pose" -> t.activityAssets.put(description(text), b.generate(AiAsset.POSE, "1:1", t.shortDescr + " " + text).id);
			default -> throw new Refused("generate sprite|sheet|activity|base|pose|basecell|playerpose|area|cellbounds ...");
		}
		syncLive(server, t);
		lines.add("Generated " + sub + " art for " + t.shortDescr + ".");
		return lines;
	}

	/** defaultart [list] | generate|clear <purpose:body_plan[:kind]> [area <slug>] */
	private static List<String> defaultArt(StubServer server, String args) {
		Area area = server.world.area;
		String op = word(args, 0);
		if (op.equals("generate") || op.equals("clear")) {
			DefaultArtSlot slot = DefaultArtSlot.parse(word(args, 1));
			if (slot == null) throw new Refused("No default-art slot '" + word(args, 1) + "'.");
			Map<String, String> table = word(args, 2).equals("area") ? area.defaultAssets : StubBuilder.of(server).globalDefaults;
			if (op.equals("clear")) table.remove(slot.format());
			else table.put(slot.format(), StubBuilder.of(server).generate(AiAsset.OBJECT, "2:3", slot.format()).id);
		} else if (!op.isEmpty() && !op.equals("list")) {
			throw new Refused("defaultart [list] | generate|clear <slot> [area <slug>]");
		}
		List<String> lines = new ArrayList<>();
		lines.add("Global defaults");
		StubBuilder.of(server).globalDefaults.forEach((k, v) -> lines.add("  " + k + " -> " + v));
		lines.add("Area '" + area.slug + "' defaults");
		area.defaultAssets().forEach((k, v) -> lines.add("  " + k + " -> " + v));
		return lines;
	}

	// ------------------------------------------------------------------ words

	private static String word(String text, int index) {
		String[] words = text.trim().split("\\s+");
		return index < words.length ? words[index] : "";
	}

	private static String rest(String text, int from) {
		String[] parts = text.trim().split("\\s+", from + 1);
		return from < parts.length ? parts[from].trim() : "";
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			throw new Refused("'" + text + "' is not a number.");
		}
	}

	private static int hour(String text) {
		int h = number(text);
		if (h < 0 || h > 23) throw new Refused("An hour is 0 to 23.");
		return h;
	}
}
