package com.syvofen.gm.common.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Player roster. An empty {@code players} list is a valid frame.
 */
public class PresenceSync {
	public static final String TYPE = "PRESENCE_SYNC";

	public String type = TYPE;
	/** The players in the roster. */
	public List<PlayerView> players = new ArrayList<>();

	public PresenceSync() {
	}

	/**
	 * The list is stored as given. Passing null replaces the default empty list, which is a valid
	 * frame.
	 */
	public PresenceSync(List<PlayerView> players) {
		this.players = players;
	}
}
