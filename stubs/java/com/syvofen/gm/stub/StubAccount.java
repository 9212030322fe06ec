// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.character.Character;
import com.syvofen.gm.common.protocol.AccountSync;
import com.syvofen.gm.common.protocol.CharacterSummary;
import com.syvofen.gm.common.protocol.SessionEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One account of the stand-in: password, admin flag, characters and its issued session tokens. */
public class StubAccount {

	public final String username;
	public String password;
	public final boolean admin;
	public final boolean guest;
	public final List<Character> characters = new ArrayList<>();
	/** Issued tokens (key) and the session row each one shows in the account panel. */
	public final Map<String, SessionEntry> sessions = new LinkedHashMap<>();

	public StubAccount(String username, String password, boolean admin, boolean guest) {
		this.username = username;
		this.password = password;
		this.admin = admin;
		this.guest = guest;
	}

	public AccountSync sync(String token) {
		List<CharacterSummary> list = new ArrayList<>();
		for (Character c : characters) list.add(CharacterSummary.from(c));
		SessionEntry entry = sessions.get(token);
		AccountSync sync = new AccountSync(username, token, entry == null ? 0 : entry.expiresAtMs, list);
		sync.isAdmin = admin;
		sync.guest = guest;
		return sync;
	}
}
