// Stand-in of the game server (not the real one): a plain in-memory server for running the client here.
package com.syvofen.gm.stub;

import com.syvofen.gm.common.protocol.ClientCommand;

/** The admin and builder commands of issue 8 (ADMIN, DIG, EDIT_*, browsers, atlas, art) go here. */
final class AdminCommands {

	private AdminCommands() {
	}

	/** Answers {@code c} for a session in the world; false when the type is not an admin command. */
	static boolean handle(StubServer server, StubServer.Session s, ClientCommand c) {
		return false;
	}
}
