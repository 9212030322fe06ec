// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.character.Character;
import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.MovementStyle;
import com.syvofen.gm.common.character.StatEngine;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.OccupantView;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.WhereEntry;
import com.syvofen.gm.common.protocol.WhereSync;
import com.syvofen.gm.common.protocol.WhoEntry;
import com.syvofen.gm.common.protocol.WhoSync;
import com.syvofen.gm.common.world.ExtraDescription;
import com.syvofen.gm.common.world.NpcTemplate;
import com.syvofen.gm.common.world.ObjectTemplate;
import com.syvofen.gm.common.world.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

/** LOOK, SCORE, WHO, WHERE, AFK, SNEAK, MOVE_STYLE, REST, IGNORE, FRIEND, BUG_REPORT, REPORT_CLIENT_ERROR, LINK_AI_KEY. */
final class SocialCommands {

	private SocialCommands() {
	}

	static boolean handle(StubServer server, StubServer.Session s, ClientCommand c) {
		Character me = s.character;
		switch (c.type) {
			case ClientCommand.TYPE_LOOK -> {
				for (String line : c.lookKeyword == null ? lookRoom(server, s) : List.of(lookAt(server, s, c.lookKeyword)))
					server.system(s, line);
			}
			case ClientCommand.TYPE_SCORE -> {
				DerivedStats d = StatEngine.derive(me);
				server.system(s, me.name + ", level " + me.level + " " + me.race.name().toLowerCase(Locale.ROOT)
						+ " " + me.charClass.name().toLowerCase(Locale.ROOT) + ".");
				server.system(s, "HP " + s.hp + "/" + d.maxHp + "  Mana " + s.mana + "/" + d.maxMana
						+ "  Move " + s.move + "/" + d.maxMove + "  Gold " + me.gold + "  XP " + me.xp + ".");
			}
			case ClientCommand.TYPE_WHO -> {
				List<WhoEntry> who = new ArrayList<>();
				for (StubServer.Session o : server.online())
					who.add(new WhoEntry(o.character.name, o.character.race, o.character.charClass, o.character.level,
							server.world.area.name, o.afk));
				server.send(s, new WhoSync(who));
			}
			case ClientCommand.TYPE_WHERE -> {
				List<WhereEntry> where = new ArrayList<>();
				for (StubServer.Session o : server.online())
					if (o == s || !o.sneaking)
						where.add(new WhereEntry(o.character.name, server.world.room(o.roomId()).name, o.roomId()));
				server.send(s, new WhereSync(where));
			}
			case ClientCommand.TYPE_AFK -> {
				s.afk = !s.afk;
				server.system(s, s.afk ? "You are now away from the keyboard." : "You are back.");
				server.sendPresenceToAll();
			}
			case ClientCommand.TYPE_SNEAK -> {
				s.sneaking = !s.sneaking;
				server.system(s, s.sneaking ? "You move silently." : "You stop sneaking.");
				server.sendVitals(s);
			}
			case ClientCommand.TYPE_MOVE_STYLE -> {
				// The stand-in charges no moves for a step, so the style changes nothing but what VITALS_SYNC shows.
				s.style = MovementStyle.valueOf(c.movementStyle);
				server.system(s, s.style == MovementStyle.RUN ? "You start running." : "You slow to a walk.");
				server.sendVitals(s);
			}
			case ClientCommand.TYPE_REST -> {
				s.resting = !s.resting;
				server.system(s, s.resting ? "You sit down and rest." : "You stand up.");
				server.tellRoom(s.roomId(), s, me.name + (s.resting ? " sits down to rest." : " stands up."));
				server.sendVitals(s);
			}
			case ClientCommand.TYPE_IGNORE -> ignore(server, s, c.targetRef);
			case ClientCommand.TYPE_FRIEND -> friend(server, s, c.verb, c.targetRef);
			case ClientCommand.TYPE_REPORT -> {
				Character target = server.findCharacter(c.targetRef);
				if (target == null) {
					server.system(s, "There is no player named " + c.targetRef + ".");
				} else {
					server.reports.add("report by " + me.name + " on " + target.name + ": " + c.text);
					server.system(s, "Your report on " + target.name + " was filed (#" + server.reports.size() + ").");
				}
			}
			case ClientCommand.TYPE_BUG_REPORT -> {
				if (c.text == null || c.text.isBlank()) {
					server.system(s, "Describe the bug in a few words.");
				} else {
					server.reports.add("bug from " + me.name + " in " + s.roomId() + ": " + c.text);
					server.system(s, "Bug report #" + server.reports.size() + " filed. Thank you!");
				}
			}
			case ClientCommand.TYPE_REPORT_CLIENT_ERROR -> {
				server.reports.add("client error " + c.errorKey + " from " + me.name + ": " + c.text);
				server.system(s, "The server logged your client's error " + c.errorKey + ".");
			}
			case ClientCommand.TYPE_LINK_AI_KEY -> {
				String key = c.aiKey == null ? "" : c.aiKey.trim();
				server.system(s, key.isEmpty() ? "Your AI key was unlinked."
						: "AI key ending in " + key.substring(Math.max(0, key.length() - 4)) + " linked to " + s.account.username + ".");
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	private static List<String> lookRoom(StubServer server, StubServer.Session s) {
		RoomView room = server.world.room(s.roomId());
		List<String> lines = new ArrayList<>();
		lines.add(room.name + " [" + room.sector + "]");
		lines.add(room.description);
		StringJoiner exits = new StringJoiner(", ", "Exits: ", ".");
		for (ExitView e : room.exits)
			exits.add(e.side.name().toLowerCase(Locale.ROOT) + (e.hasDoor ? (e.closed ? " (closed door)" : " (open door)") : ""));
		lines.add(room.exits.isEmpty() ? "There are no exits." : exits.toString());
		for (OccupantView o : room.occupants) lines.add("You see " + o.label + ".");
		for (StubServer.Session o : server.sessionsIn(s.roomId()))
			if (o != s && !o.sneaking) lines.add(o.character.name + " is here" + (o.resting ? ", resting." : "."));
		return lines;
	}

	private static String lookAt(StubServer server, StubServer.Session s, String keyword) {
		String k = keyword.toLowerCase(Locale.ROOT);
		for (OccupantView o : server.world.room(s.roomId()).occupants) {
			NpcTemplate npc = server.world.area.npcTemplates.get(o.slug);
			ObjectTemplate obj = server.world.area.objectTemplates.get(o.slug);
			String words = npc != null ? npc.keywords : obj != null ? obj.keywords : o.label;
			if (matches(words, k) || (o.label != null && o.label.toLowerCase(Locale.ROOT).contains(k)))
				return o.description != null && !o.description.isEmpty() ? o.description : "You see " + o.label + ".";
		}
		for (String slug : s.character.heldItemSlugs) {
			ObjectTemplate obj = server.world.area.objectTemplates.get(slug);
			if (obj != null && matches(obj.keywords, k)) return "You carry " + obj.shortDescr + ". " + obj.longDescr;
		}
		Room data = server.world.area.room(s.roomId());
		for (ExtraDescription e : data.extraDescriptions) if (matches(e.keyword, k)) return e.text;
		StubServer.Session other = server.sessionOf(keyword);
		if (other != null && other.roomId().equals(s.roomId()))
			return other.character.name + " is a level " + other.character.level + " "
					+ other.character.race.name().toLowerCase(Locale.ROOT) + ".";
		return "You see no " + keyword + " here.";
	}

	private static boolean matches(String keywords, String k) {
		if (keywords == null) return false;
		for (String w : keywords.toLowerCase(Locale.ROOT).split("\\s+")) if (w.startsWith(k)) return true;
		return false;
	}

	private static void ignore(StubServer server, StubServer.Session s, String name) {
		List<String> ignored = s.character.ignoredNames;
		if (name == null || name.equalsIgnoreCase("list")) {
			server.system(s, ignored.isEmpty() ? "You ignore nobody." : "You ignore: " + String.join(", ", ignored) + ".");
			return;
		}
		Character target = server.findCharacter(name);
		if (target == null) {
			server.system(s, "There is no player named " + name + ".");
		} else if (target == s.character) {
			server.system(s, "You can't ignore yourself.");
		} else if (ignored.removeIf(n -> n.equalsIgnoreCase(target.name))) {
			server.system(s, "You stop ignoring " + target.name + ".");
		} else if (ignored.size() >= Character.MAX_IGNORED_NAMES) {
			server.system(s, "Your ignore list is full.");
		} else {
			ignored.add(target.name);
			server.system(s, "You now ignore " + target.name + ". You will not see their chat.");
		}
	}

	private static void friend(StubServer server, StubServer.Session s, String verb, String name) {
		Character me = s.character;
		if ("list".equals(verb)) {
			StringJoiner list = new StringJoiner(", ", "Friends: ", ".");
			for (String f : me.friendNames) list.add(f + (server.sessionOf(f) != null ? " (online)" : " (offline)"));
			server.system(s, me.friendNames.isEmpty() ? "Your friend list is empty." : list.toString());
			return;
		}
		if ("requests".equals(verb)) {
			server.system(s, me.pendingFriendRequests.isEmpty() ? "No friend requests are waiting."
					: "Friend requests from: " + String.join(", ", me.pendingFriendRequests) + ".");
			return;
		}
		Character other = name == null ? null : server.findCharacter(name);
		if (other == null || other == me) {
			server.system(s, other == me ? "You are already your own friend." : "There is no player named " + name + ".");
			return;
		}
		StubServer.Session theirs = server.sessionOf(other.name);
		switch (verb) {
			case "add" -> {
				if (me.friendNames.contains(other.name)) {
					server.system(s, other.name + " is already your friend.");
				} else if (me.pendingFriendRequests.contains(other.name)) {
					befriend(server, s, me, other, theirs);
				} else if (me.friendNames.size() >= Character.MAX_FRIENDS) {
					server.system(s, "Your friend list is full.");
				} else {
					if (!other.pendingFriendRequests.contains(me.name)) other.pendingFriendRequests.add(me.name);
					server.system(s, "Friend request sent to " + other.name + ".");
					if (theirs != null) server.system(theirs, me.name + " wants to be your friend: /friend accept " + me.name);
				}
			}
			case "accept" -> {
				if (me.pendingFriendRequests.contains(other.name)) befriend(server, s, me, other, theirs);
				else server.system(s, other.name + " has not asked to be your friend.");
			}
			case "decline" -> {
				if (me.pendingFriendRequests.remove(other.name)) server.system(s, "You decline " + other.name + "'s friend request.");
				else server.system(s, other.name + " has not asked to be your friend.");
			}
			case "remove" -> {
				if (me.friendNames.remove(other.name)) {
					other.friendNames.remove(me.name);
					server.system(s, other.name + " is no longer your friend.");
				} else {
					server.system(s, other.name + " is not on your friend list.");
				}
			}
		}
	}

	private static void befriend(StubServer server, StubServer.Session s, Character me, Character other, StubServer.Session theirs) {
		me.pendingFriendRequests.remove(other.name);
		other.pendingFriendRequests.remove(me.name);
		me.friendNames.add(other.name);
		other.friendNames.add(me.name);
		server.system(s, "You and " + other.name + " are now friends.");
		if (theirs != null) server.system(theirs, me.name + " accepted your friend request.");
	}
}
