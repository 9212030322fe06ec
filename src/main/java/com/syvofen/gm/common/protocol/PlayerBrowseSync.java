package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of players for browsing, or a rejection with a note.
 */
public class PlayerBrowseSync {
	public static final String TYPE = "PLAYER_BROWSE_SYNC";

	public static final String OK = "OK";
	public static final String REJECTED = "REJECTED";

	public String type = TYPE;
	/**
	 * {@link #OK} or {@link #REJECTED} (default {@link #OK}). When REJECTED,
	 * {@link #players} is empty and {@link #note} holds the text to show.
	 */
	public String status = OK;
	/** Human-readable explanation when status is REJECTED; null on success. */
	public String note;
	/**
	 * Starts empty so that a rejection serializes an empty list, not null.
	 */
	public List<PlayerEntry> players = new ArrayList<>();

	/** A REJECTED response carrying a player-facing {@code note}; {@link #players} stays empty. */
	public static PlayerBrowseSync rejected(String note) {
		// players keeps its default empty list, as the REJECTED contract requires.
		PlayerBrowseSync s = new PlayerBrowseSync();
		s.status = REJECTED;
		s.note = note;
		return s;
	}

	/** An OK response carrying the player catalog; null means an empty list. */
	public static PlayerBrowseSync catalog(List<PlayerEntry> players) {
		PlayerBrowseSync s = new PlayerBrowseSync();
		// A non-null list is stored as given, not copied.
		s.players = players != null ? players : new java.util.ArrayList<>();
		return s;
	}

	public static class PlayerEntry {
		public String name;
		public int level;
		public String roomId;
		public String roomName;
		/** Whether the player is actively playing. */
		public boolean playing;
		/** Epoch-ms until which chat is muted (0 = not muted). */
		public long mutedUntilMs;
		/** Leader's display name of this player's party; null when not in a party. */
		public String partyLeader;
		/** This player's party members. Empty when not in a party. */
		public List<String> partyMembers = new java.util.ArrayList<>();
		/** Epoch ms the player was last seen; 0 when not known. */
		public long lastSeenMs;

		public PlayerEntry() {
		}

		public PlayerEntry(String name, int level, String roomId, String roomName, boolean playing,
				long mutedUntilMs, String partyLeader, List<String> partyMembers) {
			// Older signature. lastSeenMs is 0, meaning not known.
			this(name, level, roomId, roomName, playing, mutedUntilMs, partyLeader, partyMembers, 0L);
		}

		public PlayerEntry(String name, int level, String roomId, String roomName, boolean playing,
				long mutedUntilMs, String partyLeader, List<String> partyMembers, long lastSeenMs) {
			this.name = name;
			this.level = level;
			this.roomId = roomId;
			this.roomName = roomName;
			this.playing = playing;
			this.mutedUntilMs = mutedUntilMs;
			this.partyLeader = partyLeader;
			// Normalized so partyMembers is never null from this constructor.
			this.partyMembers = partyMembers != null ? partyMembers : new java.util.ArrayList<>();
			this.lastSeenMs = lastSeenMs;
		}

		/** Derived, not stored: true while now &lt; mutedUntilMs. */
		public boolean isMuted() {
			// Reads the clock on every call. Zero or any past time means not muted.
			return System.currentTimeMillis() < mutedUntilMs;
		}
	}
}
