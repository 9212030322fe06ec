// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.character.Character;
import com.syvofen.gm.common.character.CharClass;
import com.syvofen.gm.common.character.DerivedStats;
import com.syvofen.gm.common.character.MovementStyle;
import com.syvofen.gm.common.character.Race;
import com.syvofen.gm.common.character.StatEngine;
import com.syvofen.gm.common.help.HelpTree;
import com.syvofen.gm.common.help.HelpTreeLoader;
import com.syvofen.gm.common.protocol.AuthError;
import com.syvofen.gm.common.protocol.CaptchaChallenge;
import com.syvofen.gm.common.protocol.CharacterCreateError;
import com.syvofen.gm.common.protocol.ChatChannel;
import com.syvofen.gm.common.protocol.ChatEvent;
import com.syvofen.gm.common.protocol.ChatMessage;
import com.syvofen.gm.common.protocol.ClientCommand;
import com.syvofen.gm.common.protocol.DoorSync;
import com.syvofen.gm.common.protocol.ExitView;
import com.syvofen.gm.common.protocol.HelpSync;
import com.syvofen.gm.common.protocol.LimboTokenSync;
import com.syvofen.gm.common.protocol.PlayerView;
import com.syvofen.gm.common.protocol.PresenceSync;
import com.syvofen.gm.common.protocol.ProtocolJson;
import com.syvofen.gm.common.protocol.ProtocolVersion;
import com.syvofen.gm.common.protocol.RoomView;
import com.syvofen.gm.common.protocol.ServerFlagsSync;
import com.syvofen.gm.common.protocol.SessionEntry;
import com.syvofen.gm.common.protocol.SessionListSync;
import com.syvofen.gm.common.protocol.SurfaceGroupsSync;
import com.syvofen.gm.common.protocol.UpdateRequired;
import com.syvofen.gm.common.protocol.VitalsSync;
import com.syvofen.gm.common.protocol.WorldTimeSync;
import com.syvofen.gm.common.world.Direction;
import com.syvofen.gm.common.world.WorldClock;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The stand-in game server: one WebSocket on this machine's loopback, JSON text frames in the
 * project's protocol, all state in memory. Settings (environment): GM_PORT (default 7000),
 * GM_ADMINS (comma list of usernames with builder rights), GM_CAPTCHA=1 (registration asks a
 * captcha), GM_ACCOUNTS (comma list of user:password:Character accounts made at start).
 * Commands this class does not handle go to PlayCommands, then AdminCommands.
 */
public class StubServer extends WebSocketServer {

	/** Session tokens stay valid for a week. */
	static final long TOKEN_MILLIS = 7L * 24 * 3600 * 1000;

	/** One connection and who is playing on it. */
	public static final class Session {
		public final WebSocket conn;
		public StubAccount account;
		public String token;
		public Character character;
		public int hp, mana, move;
		public boolean afk, sneaking, resting;
		public MovementStyle style = MovementStyle.WALK;
		/** Sent as LIMBO_TOKEN; a later HELLO carrying it takes this session up again. */
		String limboToken;

		Session(WebSocket conn) {
			this.conn = conn;
		}

		/** Fills health, mana and moves to their maxima. */
		void refill() {
			DerivedStats d = StatEngine.derive(character);
			hp = d.maxHp;
			mana = d.maxMana;
			move = d.maxMove;
		}

		public boolean inWorld() {
			return character != null;
		}

		public String roomId() {
			return character == null ? null : character.position.roomId;
		}
	}

	public final StubWorld world;
	public final HelpTree help;
	public final Set<String> admins;
	public final boolean captcha;
	public final long worldEpoch = System.currentTimeMillis();
	public final Map<String, StubAccount> accounts = new LinkedHashMap<>();
	/** Token → account, for RESUME and the session list. */
	public final Map<String, StubAccount> tokens = new LinkedHashMap<>();
	final Map<WebSocket, Session> sessions = new LinkedHashMap<>();
	/** Sessions whose connection dropped, by limbo token. */
	final Map<String, Session> limbo = new LinkedHashMap<>();
	final Map<String, Integer> captchas = new LinkedHashMap<>();
	/** Filed bug reports and client errors, as text. */
	public final List<String> reports = new ArrayList<>();
	private final CountDownLatch started = new CountDownLatch(1);
	private int nextId;

	public StubServer(int port, StubWorld world, HelpTree help, Set<String> admins, boolean captcha) {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
		this.world = world;
		this.help = help;
		this.admins = admins;
		this.captcha = captcha;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(env("GM_PORT", "7000"));
		Set<String> admins = Set.of(env("GM_ADMINS", "").toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
		StubServer server = new StubServer(port, StubWorld.loadDefault(),
				HelpTreeLoader.loadResource(HelpTreeLoader.DEFAULT_RESOURCE), admins, "1".equals(env("GM_CAPTCHA", "0")));
		for (String spec : env("GM_ACCOUNTS", "").split(",")) {
			String[] p = spec.trim().split(":");
			if (p.length >= 2) server.seedAccount(p[0], p[1], p.length > 2 ? p[2] : null);
		}
		server.startAndWait();
		System.out.println("Stand-in game server on ws://127.0.0.1:" + server.getPort() + "/ (area "
				+ server.world.area.name + ", " + server.world.rooms.size() + " rooms)");
	}

	private static String env(String name, String fallback) {
		String v = System.getenv(name);
		return v == null || v.isBlank() ? fallback : v;
	}

	public void startAndWait() throws InterruptedException {
		start();
		started.await();
	}

	/** Makes an account (and a character when {@code characterName} is set) before anyone connects. */
	public synchronized StubAccount seedAccount(String username, String password, String characterName) {
		StubAccount a = new StubAccount(username, password, isAdminName(username), false);
		accounts.put(username.toLowerCase(Locale.ROOT), a);
		if (characterName != null) a.characters.add(newCharacter(a, characterName, null, null));
		return a;
	}

	// ------------------------------------------------------------------ socket

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
		sessions.put(conn, new Session(conn));
	}

	@Override
	public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Session s = sessions.remove(conn);
		if (s == null) return;
		Character was = s.character;
		if (s.inWorld()) {
			leaveWorld(s);
			sendPresenceToAll();
		}
		// The limbo session keeps its character, so a HELLO with its token enters the world again.
		s.character = was;
		if (s.account != null && s.limboToken != null) limbo.put(s.limboToken, s);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.err.println("stand-in: " + ex);
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String json) {
		Session s = sessions.get(conn);
		if (s == null) return;
		String type = ProtocolJson.typeOf(json);
		if (type == null) return;
		try {
			if (ChatMessage.TYPE.equals(type)) {
				if (s.inWorld()) chat(s, ProtocolJson.decode(json, ChatMessage.class));
			} else {
				dispatch(s, ProtocolJson.decode(json, ClientCommand.class));
			}
		} catch (RuntimeException e) {
			System.err.println("stand-in: " + type + " failed: " + e);
		}
	}

	void dispatch(Session s, ClientCommand c) {
		switch (c.type) {
			case ClientCommand.TYPE_HELLO -> hello(s, c);
			case ClientCommand.TYPE_LOGIN -> login(s, c);
			case ClientCommand.TYPE_REGISTER -> register(s, c);
			case ClientCommand.TYPE_REQUEST_CAPTCHA -> requestCaptcha(s);
			case ClientCommand.TYPE_RESUME -> resume(s, c);
			case ClientCommand.TYPE_FETCH_ASSET -> send(s, StubBuilder.of(this).data(c.assetId));
			case ClientCommand.TYPE_FETCH_SONG -> send(s, world.song.data(c.areaSlug));
			default -> {
				if (s.account == null && ClientCommand.TYPE_LOGOUT.equals(c.type) && c.token != null) {
					// The launch screen forgets a saved account by its token alone, before any login.
					StubAccount owner = tokens.remove(c.token);
					if (owner != null) owner.sessions.remove(c.token);
				} else if (s.account == null) {
					send(s, new AuthError(AuthError.INVALID_INPUT, "Log in first."));
				} else if (!accountCommand(s, c) && s.inWorld() && !worldCommand(s, c)
						&& !SocialCommands.handle(this, s, c)
						&& !PlayCommands.handle(this, s, c) && !AdminCommands.handle(this, s, c)) {
					System.err.println("stand-in: no answer for " + c.type);
				}
			}
		}
	}

	// ------------------------------------------------------------------ helpers for every command class

	public void send(Session s, Object message) {
		if (s.conn.isOpen()) s.conn.send(ProtocolJson.encode(message));
	}

	/** A system chat line (no sender) to one session. */
	public void system(Session s, String text) {
		send(s, ChatEvent.system(ChatChannel.ROOM, text));
	}

	/** Every session with a character in the world. */
	public List<Session> online() {
		List<Session> out = new ArrayList<>();
		for (Session s : sessions.values()) if (s.inWorld()) out.add(s);
		return out;
	}

	public List<Session> sessionsIn(String roomId) {
		List<Session> out = new ArrayList<>();
		for (Session s : online()) if (s.roomId().equals(roomId)) out.add(s);
		return out;
	}

	/** To every player in the world (the stand-in has one area, and every client holds all of it). */
	public void everyone(Object message) {
		for (Session s : online()) send(s, message);
	}

	/** A system line to everyone in the room but {@code except}. */
	public void tellRoom(String roomId, Session except, String text) {
		for (Session s : sessionsIn(roomId)) if (s != except) system(s, text);
	}

	public Session sessionOf(String characterName) {
		for (Session s : online()) if (s.character.name.equalsIgnoreCase(characterName)) return s;
		return null;
	}

	/** Any character of any account with this name, online or not. */
	public Character findCharacter(String name) {
		for (StubAccount a : accounts.values())
			for (Character c : a.characters) if (c.name.equalsIgnoreCase(name)) return c;
		return null;
	}

	/** Sends ROOM_SYNC of the session's room: the whole area, door states and occupants. */
	public void sendRoom(Session s, Direction entrySide) {
		// A dark room is torch-lit while someone in it carries a lit light.
		for (RoomView r : world.rooms.values()) r.torchLit = false;
		for (Session o : online()) if (o.character.litItemSlug != null) world.room(o.roomId()).torchLit = true;
		send(s, world.roomSync(s.roomId(), entrySide));
	}

	/** Puts the character in {@code roomId}, sends its ROOM_SYNC and everyone's PRESENCE_SYNC. */
	public void moveTo(Session s, String roomId, Direction entrySide) {
		s.character.position.roomId = roomId;
		s.character.position.areaId = world.area.slug;
		s.resting = false;
		sendRoom(s, entrySide);
		sendPresenceToAll();
	}

	/** VITALS_SYNC with the lit item's name and the fullness cap. */
	public void sendVitals(Session s) {
		Character c = s.character;
		DerivedStats d = StatEngine.derive(c);
		VitalsSync v = new VitalsSync(s.hp, d.maxHp, s.mana, d.maxMana, s.move, d.maxMove, false, c.gold,
				c.litItemSlug != null, c.level, c.xp, StatEngine.xpForLevel(c.level + 1),
				c.hunger, Character.MAX_CONDITION, c.thirst, Character.MAX_CONDITION, c.fullness, Character.MAX_CONDITION);
		v.sneaking = s.sneaking;
		v.resting = s.resting;
		v.movementStyle = s.style.name();
		v.litItemRemainingHours = c.litItemRemainingHours;
		v.litItemName = c.litItemSlug == null ? null : PlayCommands.name(this, c.litItemSlug);
		v.fullnessCap = PlayCommands.CONSUME.fullnessCap();
		v.drunk = c.drunk;
		v.maxDrunk = Character.MAX_CONDITION;
		send(s, v);
	}

	public PresenceSync presence() {
		List<PlayerView> players = new ArrayList<>();
		for (Session s : online()) {
			PlayerView p = new PlayerView(s.character.name, s.roomId(), s.character.level, s.afk, false, s.account.guest);
			p.characterId = s.character.id;
			p.facing = s.character.position.facing;
			players.add(p);
		}
		return new PresenceSync(players);
	}

	public void sendPresenceToAll() {
		everyone(presence());
	}

	// ------------------------------------------------------------------ hello and accounts

	void hello(Session s, ClientCommand c) {
		if (ProtocolVersion.updateRequired(c.protocolVersion)) {
			send(s, UpdateRequired.forOutdatedClient());
			return;
		}
		send(s, new ServerFlagsSync(true, 1000, captcha, 2000, 500));
		send(s, new WorldTimeSync(worldEpoch, WorldClock.DEFAULT_DAY_MILLIS));
		Session old = c.reconnectToken == null ? null : limbo.remove(c.reconnectToken);
		s.limboToken = UUID.randomUUID().toString();
		send(s, new LimboTokenSync(s.limboToken));
		if (old != null && old.account != null && (old.token == null || tokens.containsKey(old.token))) {
			s.account = old.account;
			s.token = old.token;
			send(s, s.account.sync(s.token));
			if (old.character != null) enterWorld(s, old.character);
		}
	}

	boolean isAdminName(String username) {
		return admins.contains(username.toLowerCase(Locale.ROOT));
	}

	void login(Session s, ClientCommand c) {
		if (c.guest) {
			StubAccount guest = new StubAccount("Guest" + (1000 + (++nextId)), null, false, true);
			accounts.put(guest.username.toLowerCase(Locale.ROOT), guest);
			signIn(s, guest, c.deviceLabel);
			return;
		}
		StubAccount a = c.username == null ? null : accounts.get(c.username.toLowerCase(Locale.ROOT));
		if (c.password == null || c.password.isEmpty()) {
			send(s, new AuthError(AuthError.PASSWORD_REQUIRED, "Enter a password, or register a new account."));
		} else if (a == null || a.guest) {
			send(s, new AuthError(AuthError.BAD_CREDENTIALS, "No account named " + c.username + "."));
		} else if (!a.password.equals(c.password)) {
			send(s, new AuthError(AuthError.BAD_CREDENTIALS, "Wrong password."));
		} else {
			signIn(s, a, c.deviceLabel);
		}
	}

	void register(Session s, ClientCommand c) {
		String name = c.username == null ? "" : c.username.trim();
		if (name.isEmpty() || c.password == null || c.password.isEmpty()) {
			send(s, new AuthError(AuthError.INVALID_INPUT, "Enter a username and a password."));
		} else if (accounts.containsKey(name.toLowerCase(Locale.ROOT))) {
			send(s, new AuthError(AuthError.USERNAME_TAKEN, "The name " + name + " is taken."));
		} else if (captcha && !answered(c.captchaToken, c.captchaAnswer)) {
			send(s, new AuthError(AuthError.INVALID_INPUT, AuthError.CAPTCHA_FAILED_MESSAGE));
		} else {
			StubAccount a = new StubAccount(name, c.password, isAdminName(name), false);
			accounts.put(name.toLowerCase(Locale.ROOT), a);
			signIn(s, a, c.deviceLabel);
		}
	}

	void requestCaptcha(Session s) {
		int a = ThreadLocalRandom.current().nextInt(2, 10), b = ThreadLocalRandom.current().nextInt(2, 10);
		String token = UUID.randomUUID().toString();
		captchas.put(token, a + b);
		send(s, new CaptchaChallenge(token, "What is " + a + " + " + b + "?"));
	}

	private boolean answered(String token, String answer) {
		Integer sum = token == null ? null : captchas.remove(token);
		return sum != null && answer != null && answer.trim().equals(String.valueOf(sum));
	}

	void resume(Session s, ClientCommand c) {
		StubAccount a = c.token == null ? null : tokens.get(c.token);
		if (a == null) {
			send(s, new AuthError(AuthError.INVALID_TOKEN, "That session has expired; log in again."));
			return;
		}
		if (s.inWorld()) leaveWorld(s);
		s.account = a;
		s.token = c.token;
		send(s, a.sync(c.token));
	}

	/** Issues a token for a new session of {@code a} and sends ACCOUNT_SYNC. */
	void signIn(Session s, StubAccount a, String device) {
		if (s.inWorld()) leaveWorld(s);
		long now = System.currentTimeMillis();
		String token = UUID.randomUUID().toString();
		a.sessions.put(token, new SessionEntry("s" + (++nextId), device == null ? "unknown" : device, now, now + TOKEN_MILLIS, false));
		tokens.put(token, a);
		s.account = a;
		s.token = token;
		send(s, a.sync(token));
	}

	/** LOGOUT, LIST_SESSIONS, CHANGE_PASSWORD, CREATE_CHARACTER, SELECT_CHARACTER; false for any other type. */
	boolean accountCommand(Session s, ClientCommand c) {
		StubAccount a = s.account;
		switch (c.type) {
			case ClientCommand.TYPE_LOGOUT -> {
				List<String> gone = new ArrayList<>();
				for (Map.Entry<String, SessionEntry> e : a.sessions.entrySet()) {
					boolean match = c.sessionHandle != null ? c.sessionHandle.equals(e.getValue().handle)
							: e.getKey().equals(c.token != null ? c.token : s.token);
					if (match) gone.add(e.getKey());
				}
				for (String t : gone) {
					a.sessions.remove(t);
					tokens.remove(t);
				}
				if (gone.contains(s.token)) {
					if (s.inWorld()) {
						leaveWorld(s);
						sendPresenceToAll();
					}
					s.account = null;
					s.token = null;
				} else {
					send(s, sessionList(s));
				}
			}
			case ClientCommand.TYPE_LIST_SESSIONS -> send(s, sessionList(s));
			case ClientCommand.TYPE_CHANGE_PASSWORD -> {
				if (a.guest || a.password == null || !a.password.equals(c.password)) {
					send(s, new AuthError(AuthError.BAD_CREDENTIALS, "The current password is wrong."));
				} else if (c.newPassword == null || c.newPassword.isEmpty()) {
					send(s, new AuthError(AuthError.INVALID_INPUT, "The new password is empty."));
				} else {
					a.password = c.newPassword;
					send(s, a.sync(s.token));
				}
			}
			case ClientCommand.TYPE_CREATE_CHARACTER -> {
				String name = c.charName == null ? "" : c.charName.trim();
				if (name.isEmpty()) {
					send(s, new CharacterCreateError("Enter a name for your character."));
				} else if (!name.matches("[A-Za-z][A-Za-z' -]{1,19}")) {
					send(s, new CharacterCreateError("A name is 2 to 20 letters."));
				} else if (findCharacter(name) != null) {
					send(s, new CharacterCreateError("The name " + name + " is taken."));
				} else {
					a.characters.add(newCharacter(a, name, c.race, c.charClass));
					send(s, a.sync(s.token));
				}
			}
			case ClientCommand.TYPE_SELECT_CHARACTER -> {
				Character chosen = null;
				for (Character ch : a.characters) if (ch.id.equals(c.characterId)) chosen = ch;
				if (chosen == null) {
					send(s, new CharacterCreateError("No such character."));
					return true;
				}
				Session other = sessionOf(chosen.name);
				if (other != null) {
					leaveWorld(other);
					system(other, chosen.name + " was taken up by another session.");
				}
				if (s.inWorld()) leaveWorld(s);
				enterWorld(s, chosen);
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	Character newCharacter(StubAccount a, String name, Race race, CharClass charClass) {
		String proper = name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
		Character c = new Character("c" + (++nextId), a.username, proper,
				race == null ? Race.HUMAN : race, charClass == null ? CharClass.WARRIOR : charClass);
		c.gold = 20;
		c.position.roomId = world.startRoomId;
		return c;
	}

	SessionListSync sessionList(Session s) {
		List<SessionEntry> list = new ArrayList<>();
		for (Map.Entry<String, SessionEntry> e : s.account.sessions.entrySet()) {
			SessionEntry v = e.getValue();
			list.add(new SessionEntry(v.handle, v.deviceLabel, v.createdAtMs, v.expiresAtMs, e.getKey().equals(s.token)));
		}
		return new SessionListSync(list);
	}

	// ------------------------------------------------------------------ world

	void enterWorld(Session s, Character c) {
		s.character = c;
		if (world.room(c.position.roomId) == null) c.position.roomId = world.startRoomId;
		s.refill();
		moveTo(s, c.position.roomId, null);
		send(s, SurfaceGroupsSync.of(world.area.slug, world.area.surfaceGroups));
		sendVitals(s);
		PlayCommands.enterWorld(this, s);
		tellRoom(s.roomId(), s, c.name + " has entered the world.");
	}

	void leaveWorld(Session s) {
		String room = s.roomId();
		String name = s.character.name;
		s.character = null;
		s.afk = s.sneaking = s.resting = false;
		s.style = MovementStyle.WALK;
		tellRoom(room, s, name + " has left the world.");
	}

	/** TAKE_EXIT, TOGGLE_DOOR, RECALL, HELP; false for any other type. */
	boolean worldCommand(Session s, ClientCommand c) {
		switch (c.type) {
			case ClientCommand.TYPE_TAKE_EXIT -> {
				ExitView exit = exitOf(s, c);
				if (exit == null) {
					system(s, "You can't go that way.");
				} else if (exit.closed) {
					system(s, "The door is closed.");
				} else if (world.room(exit.toRoomId) == null) {
					system(s, "That way leads out of this area.");
				} else {
					String from = s.roomId();
					if (!s.sneaking) tellRoom(from, s, s.character.name + " leaves " + exit.side.name().toLowerCase(Locale.ROOT) + ".");
					s.character.position.facing = exit.side.isHorizontal() ? exit.side : s.character.position.facing;
					moveTo(s, exit.toRoomId, exit.side.opposite());
					if (!s.sneaking) tellRoom(exit.toRoomId, s, s.character.name + " arrives.");
				}
			}
			case ClientCommand.TYPE_TOGGLE_DOOR -> {
				ExitView exit = exitOf(s, c);
				if (exit == null || !exit.hasDoor) {
					system(s, "There is no door there.");
					return true;
				}
				String from = s.roomId();
				ExitView back = world.reverse(from, exit);
				exit.closed = !exit.closed;
				if (back != null) back.closed = exit.closed;
				List<Session> both = new ArrayList<>(sessionsIn(from));
				both.addAll(sessionsIn(exit.toRoomId));
				for (Session o : both) {
					send(o, doorSync(from, exit));
					if (back != null) send(o, doorSync(exit.toRoomId, back));
				}
				String verb = exit.closed ? "close" : "open";
				system(s, "You " + verb + " the door.");
				tellRoom(from, s, s.character.name + " " + verb + "s the door.");
				tellRoom(exit.toRoomId, s, "The door " + (exit.closed ? "closes." : "opens."));
			}
			case ClientCommand.TYPE_RECALL -> {
				system(s, "You pray, and the world blurs around you.");
				if (!s.sneaking) tellRoom(s.roomId(), s, s.character.name + " disappears.");
				moveTo(s, world.startRoomId, null);
			}
			case ClientCommand.TYPE_HELP -> send(s, HelpSync.of(help.walkVisible(s.account.admin,
					Set.of("recallEnabled", "hasVerticalExit"))));
			default -> {
				return false;
			}
		}
		return true;
	}

	private ExitView exitOf(Session s, ClientCommand c) {
		try {
			return c.dir == null ? null : world.exit(s.roomId(), Direction.valueOf(c.dir), c.offset);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static DoorSync doorSync(String roomId, ExitView exit) {
		DoorSync d = new DoorSync();
		d.roomId = roomId;
		d.dir = exit.side.name();
		d.offset = exit.offset;
		d.closed = exit.closed;
		return d;
	}

	/** CHAT: the line goes to everyone in the channel's scope, the sender included, but not to who ignores the sender; a muted player is refused. */
	void chat(Session s, ChatMessage m) {
		if (m.channel == null || m.body == null || m.body.isBlank()) return;
		String name = s.character.name;
		long mutedFor = StubBuilder.of(this).mutedUntil.getOrDefault(name, 0L) - System.currentTimeMillis();
		if (mutedFor > 0) {
			system(s, mutedFor > Long.MAX_VALUE / 2 ? "You are muted until unmuted."
					: "You are muted for " + (mutedFor + 59_999) / 60_000 + " more minute(s).");
			return;
		}
		List<Session> to = new ArrayList<>();
		switch (m.channel) {
			case ROOM, EMOTE -> to.addAll(sessionsIn(s.roomId()));
			case AREA, WORLD -> to.addAll(online());
			case PM, WHISPER -> {
				Session target = m.target == null ? null : sessionOf(m.target);
				if (target == null) {
					system(s, "Nobody called " + m.target + " is online.");
					return;
				}
				to.add(s);
				if (target != s) to.add(target);
			}
			default -> to.add(s);
		}
		ChatEvent event = new ChatEvent(m.channel, name, m.body, m.target);
		for (Session o : to) {
			if (o == s || o.character.ignoredNames.stream().noneMatch(n -> n.equalsIgnoreCase(name))) send(o, event);
		}
	}
}
